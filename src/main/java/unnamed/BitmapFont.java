/*
 * Loads a square one-bit glyph set from a resource and draws text with it, one glyph per
 * character. loadFontFile must run first: it fills the glyph table and sets lineHeight and
 * charWidth, which every width and drawing method reads. Each character goes through drawGlyph,
 * which expands its bitmap into an ARGB pixel buffer for Painter.drawPixels. charWidthOf supplies
 * the advance, so stringWidth and the draw loops always agree on positions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 自定义位图字体渲染器。
 * 从资源文件中加载字形位图数据，
 * 并绘制单个位图字形以及整个字符串。
 * 提供文本对齐功能和精确宽度测量功能。
 */
public final class BitmapFont {
    /**
     * TextLayout sets this MIDP font on the Graphics before drawing pages; the glyph bitmaps do
     * not depend on it.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight;
    /**
     * Full advance in pixels, equal to glyphSize after loading; it and lineHeight stay 0 until a
     * font is loaded.
     */
    public static int charWidth;
    private static int glyphSize;
    private static String glyphChars;
    /**
     * One bitmap per character of glyphChars, at the same index.
     */
    private static byte[][] glyphBitmaps;

    public static void loadFontFile(String resPath) {
        byte[] resData = readResource(resPath);
        if (resData != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(resData);
            DataInputStream dataInput = new DataInputStream(byteStream);
            try {
                // Resource layout is an int glyph size, a modified-UTF-8 string of the covered
                // characters, then glyphSize*glyphSize/8 bytes per character in that order; size
                // 16 gives 32 bytes each.
                glyphSize = dataInput.readInt();
                glyphChars = dataInput.readUTF();
                glyphBitmaps = new byte[glyphChars.length()][];
                for (int i = 0; i < glyphChars.length(); i++) {
                    glyphBitmaps[i] = new byte[glyphSize * glyphSize / 8];
                    dataInput.read(glyphBitmaps[i]);
                }
            } catch (Exception ex) {
            }
            // Set even when parsing stopped part way, from whatever glyphSize then holds.
            lineHeight = glyphSize;
            charWidth = glyphSize;
        }
    }

    private static byte[] readResource(String resPath) {
        byte[] data = null;
        try {
            InputStream inputStream = ResourceLoader.openResource(resPath);
            int fileSize = inputStream.available();
            // When available() reports 0, the stream is read to its end to count the bytes and
            // then reopened, because the counting pass consumes it.
            if (inputStream != null && fileSize == 0) {
                while (inputStream.read() != -1) {
                    fileSize++;
                }
                inputStream.close();
                inputStream = ResourceLoader.openResource(resPath);
            }
            data = new byte[fileSize];
            new DataInputStream(inputStream).readFully(data);
            inputStream.close();
        } catch (Exception ex) {
            // On any failure null is returned, and loadFontFile then leaves the font as it was.
            System.out.println(new StringBuffer().append("读取字体资源出错:  ").append(resPath).toString());
        }
        return data;
    }

    public static void drawSubstring(Graphics graphics, String text, int startIndex, int length, int x, int y) {
        int currentX = 0;
        // Draws text from startIndex for length characters; the range must lie inside text or
        // charAt throws.
        for (int i = startIndex; i < startIndex + length; i++) {
            char c = text.charAt(i);
            drawGlyph(graphics, c, x + currentX, y);
            currentX += charWidthOf(c);
        }
    }

    public static void drawAligned(Graphics graphics, String text, int x, int y, int alignment) {
        int currentX = 0;
        // The flag bits match Graphics.HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM (32);
        // HCENTER on a 40-pixel string moves x left by 20, and with no flags x,y is the top-left
        // corner.
        if ((alignment & 1) != 0) {
            x -= stringWidth(text) / 2;
        }
        if ((alignment & 2) != 0) {
            y -= lineHeight / 2;
        }
        if ((alignment & 8) != 0) {
            x -= stringWidth(text);
        }
        if ((alignment & 32) != 0) {
            y -= lineHeight;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            drawGlyph(graphics, c, x + currentX, y);
            currentX += charWidthOf(c);
        }
    }

    public static int stringWidth(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidthOf(text.charAt(i));
        }
        return width;
    }

    public static int charWidthOf(char c) {
        // Printable ASCII from '!' to '~' is half width; space, CJK and every other character take
        // the full width, so with charWidth 16 "A中" measures 8 + 16 = 24.
        if (c >= '!' && c <= '~') {
            return charWidth / 2;
        }
        return charWidth;
    }

    private static void drawGlyph(Graphics graphics, char c, int x, int y) {
        int index = glyphChars.indexOf(c);
        // A character missing from the font draws nothing, but callers still advance by
        // charWidthOf, leaving a gap.
        if (index == -1) {
            return;
        }
        int totalPixels = glyphSize * glyphSize;
        int[] pixelBuffer = new int[totalPixels];
        int currentBit = 0;
        int bitGroup = 0;
        int bitMask = 128;
        int currentByte = 0;
        // Adds an opaque alpha byte to the current RGB color; unset bits get 0x00FFFFFF, whose
        // alpha byte is zero.
        int color = -16777216 + graphics.getColor();
        // Bits are read most significant first and run on across rows, so a row need not start on
        // a byte: at size 12 each row spans 1.5 bytes and a glyph takes 18 bytes.
        for (int j = 0; j < glyphSize; j++) {
            for (int k = 0; k < glyphSize; k++) {
                bitGroup = currentBit % 8;
                if ((glyphBitmaps[index][currentByte] & (bitMask >> bitGroup)) != 0) {
                    pixelBuffer[currentBit] = color;
                } else {
                    pixelBuffer[currentBit] = 16777215;
                }
                currentBit++;
                if (currentBit % 8 == 0) {
                    currentByte++;
                }
            }
        }
        Painter.drawPixels(graphics, x, y, glyphSize, glyphSize, pixelBuffer);
    }
}
