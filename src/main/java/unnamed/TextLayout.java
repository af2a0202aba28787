/*
 * Wraps marked-up text into lines, groups them into pages, and draws them either at once or with a
 * typewriter reveal. Markup is "0xRRGGBB" to switch color, '^' to return to the default color, '|'
 * or newline to end a line, form feed to force a page break, and tab for two full-width spaces.
 * drawPage builds the page table on its first call after resetScroll, then on each call draws the
 * revealed part and advances charPos by one visible character; skipToPageEnd, nextPage and
 * advancePage move through that shared static state. BitmapFont must be loaded first because
 * lineHeight is used as a divisor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    /**
     * Color code open at the current wrap point, reinserted at the start of each following line so
     * a line drawn on its own starts in the right color.
     */
    private static String colorCode = null;
    /**
     * Characters of the current line already revealed, counted in raw string characters including
     * markup.
     */
    private static int charPos;
    private static byte lineIndex;
    private static byte pageIndex;
    /**
     * Cache for drawLines, kept until resetLines.
     */
    private static String[] lines;
    /**
     * Page table for drawPage; null means it is rebuilt on the next call.
     */
    private static String[][] pages;
    /**
     * Set by resetScroll(true) so the first page of the next text appears complete.
     */
    private static boolean finishPending;

    public static int[] drawPage(Graphics graphics, String str, int color, int x, int y, int textWidth, int pageHeight) {
        if (pages == null) {
            colorCode = null;
            // With pageHeight -1 the text is paged once at 80/lineHeight lines just to count its
            // lines, then paged again with that count, so everything lands on one page except
            // where form-feed markers break it; lineHeight 16 and 12 lines give pages of up to 12
            // lines.
            if (pageHeight == -1) {
                String[][] pages = splitPages(wrapText(str, textWidth), 80 / BitmapFont.lineHeight);
                int count = 0;
                for (int k = 0; k < pages.length; k++) {
                    for (int m = 0; m < pages[k].length; m++) {
                        count++;
                    }
                }
                TextLayout.pages = splitPages(wrapText(str, textWidth), count);
            } else {
                // pageHeight must be at least lineHeight, since a line count of zero would divide
                // by zero in splitPages.
                TextLayout.pages = splitPages(wrapText(str, textWidth), pageHeight / BitmapFont.lineHeight);
            }
            pageIndex = 0;
            lineIndex = 0;
            charPos = 0;
            if (finishPending) {
                skipToPageEnd();
            }
            finishPending = false;
        }
        int start = charPos;
        // Returned as the box size: the given width and the height of all lines on the current
        // page.
        int[] result = {textWidth, BitmapFont.lineHeight * pages[pageIndex].length};
        Painter.prepare(graphics);
        graphics.setFont(BitmapFont.font);
        // This is the default color; drawColoredLine takes glyph colors from the Graphics, so a
        // code met on one line also tints the lines drawn after it in this call.
        graphics.setColor(color);
        for (int i = 0; i < pages[pageIndex].length; i++) {
            // Lines before lineIndex are already revealed and are drawn in full (maxChars -1).
            if (i < lineIndex) {
                drawColoredLine(graphics, pages[pageIndex][i], x, y + BitmapFont.lineHeight * i, color, -1);
            }
        }
        if (lineIndex < pages[pageIndex].length) {
            // When start is 0 the current line has nothing revealed yet and is not drawn.
            if (start > 0) {
                drawColoredLine(graphics, pages[pageIndex][lineIndex], x, y + BitmapFont.lineHeight * lineIndex, color, start);
            }
            if (start < pages[pageIndex][lineIndex].length()) {
                // 颜色代码 "0xRRGGBB" 一次跳过，'^' 连同其后一个字符一起跳过
                if (pages[pageIndex][lineIndex].charAt(start) == 48) {
                    if (start + 1 <= pages[pageIndex][lineIndex].length() - 1) {
                        if (pages[pageIndex][lineIndex].charAt(start + 1) == 120) {
                            // Skipping 9 passes the 8-character code and the character after it,
                            // so with "0xFF0000AB" and charPos 0 the next call shows the color
                            // change and 'A' together.
                            charPos += 9;
                        } else {
                            charPos++;
                        }
                    } else {
                        charPos++;
                    }
                } else if (pages[pageIndex][lineIndex].charAt(start) == 94) {
                    charPos += 2;
                } else {
                    charPos++;
                }
            } else {
                // The call that finds the line fully revealed only moves to the next line; an
                // empty line is passed over this way without drawing.
                charPos = 0;
                lineIndex++;
            }
        }
        return result;
    }

    /**
     * Draws up to maxChars raw characters of str, or all of it when maxChars is negative,
     * following the color markup as it goes.
     */
    private static void drawColoredLine(Graphics graphics, String str, int x, int y, int defaultColor, int maxChars) {
        int offsetX = 0;
        int lineLength = str.length();
        if (maxChars >= 0 && maxChars < lineLength) {
            lineLength = maxChars;
        }
        int cursor = 0;
        while (cursor < lineLength) {
            // "0xRRGGBB" 切换颜色，'^' 恢复默认颜色
            if (cursor < lineLength - 2 && str.substring(cursor, cursor + 2).equals("0x")) {
                graphics.setColor(Integer.parseInt(str.substring(cursor + 2, cursor + 2 + 6), 16));
                cursor += 7;
            } else if (str.charAt(cursor) == 94) {
                graphics.setColor(defaultColor);
            } else {
                // Each glyph uses the Graphics' current color, which the codes above set.
                Painter.drawCharAt(graphics, str, graphics.getColor(), x + offsetX, y, cursor, 1);
                offsetX += BitmapFont.charWidthOf(str.charAt(cursor));
            }
            cursor++;
        }
    }

    public static final String[] wrapText(String str, int maxWidth) {
        if (str == null) {
            return null;
        }
        colorCode = null; // a colour left open by an earlier text is not this text's
        // The width floor is one full-width character, so every character fits on a line by itself
        // and the wrap branch below can never emit empty lines forever.
        if (maxWidth < BitmapFont.charWidthOf('哈')) {
            maxWidth = BitmapFont.charWidthOf('哈');
        }
        int cursor = 0;
        int currentWidth = 0;
        String processed = str;
        Vector lines = new Vector();
        // The string is rewritten while it is scanned: removed or replaced characters shift the
        // rest, and each finished line is cut off the front so cursor restarts at 0.
        while (processed.length() > cursor) {
            switch (processed.charAt(cursor)) {
            // Backspace and carriage return are dropped and cursor stays put to examine the
            // shifted character.
            case 8: {
                StringBuffer sb = new StringBuffer(processed);
                sb.deleteCharAt(cursor);
                processed = sb.toString();
                break;
            }
            // Tab becomes two full-width spaces (U+3000), each then measured at full width.
            case 9: {
                StringBuffer sb = new StringBuffer(processed);
                sb.deleteCharAt(cursor);
                sb.insert(cursor, "　　");
                processed = sb.toString();
                break;
            }
            // Newline and '|' end the line and are consumed; the open color code is prefixed to
            // the rest.
            case 10:
                lines.addElement(processed.substring(0, cursor));
                processed = processed.substring(cursor + 1);
                currentWidth = 0;
                cursor = 0;
                if (colorCode != null) {
                    StringBuffer sb = new StringBuffer(processed);
                    sb.insert(0, colorCode);
                    processed = sb.toString();
                }
                break;
            // Form feed is dropped and a "下一页" marker line is added before the line still being
            // built, so text AB, form feed, CD yields the marker followed by the line ABCD;
            // splitPages turns the marker into a page break.
            case 12: {
                StringBuffer sb = new StringBuffer(processed);
                sb.deleteCharAt(cursor);
                processed = sb.toString();
                lines.addElement("下一页");
                break;
            }
            case 13: {
                StringBuffer sb = new StringBuffer(processed);
                sb.deleteCharAt(cursor);
                processed = sb.toString();
                break;
            }
            case 124:
                lines.addElement(processed.substring(0, cursor));
                processed = processed.substring(cursor + 1);
                currentWidth = 0;
                cursor = 0;
                if (colorCode != null) {
                    StringBuffer sb = new StringBuffer(processed);
                    sb.insert(0, colorCode);
                    processed = sb.toString();
                }
                break;
            default:
                // Width is checked before markup is recognised, with '^' or a code's leading '0'
                // counted at half width; with charWidth 16 and maxWidth 40, ABCDEF breaks after E,
                // since F would make 48.
                if (currentWidth + BitmapFont.charWidthOf(processed.charAt(cursor)) > maxWidth) {
                    lines.addElement(processed.substring(0, cursor));
                    // Unlike a newline or '|', the overflowing character is kept as the start of
                    // the next line.
                    processed = processed.substring(cursor);
                    currentWidth = 0;
                    cursor = 0;
                    if (colorCode != null) {
                        StringBuffer sb = new StringBuffer(processed);
                        sb.insert(0, colorCode);
                        processed = sb.toString();
                    }
                    break;
                }
                // '^' closes the open color and takes no width.
                if (processed.charAt(cursor) == 94) {
                    colorCode = null;
                    cursor++;
                    break;
                }
                if (processed.charAt(cursor) == 48) {
                    if (cursor + 1 <= processed.length() - 1) {
                        // A code needs six more characters after "0x" or charAt throws; it is
                        // recorded in colorCode and skipped without width, and a code reinserted
                        // at a line start is met again here and recaptured.
                        if (processed.charAt(cursor + 1) == 'x') {
                            colorCode = "0x" + processed.charAt(cursor + 2) + processed.charAt(cursor + 3) + processed.charAt(cursor + 4) + processed.charAt(cursor + 5) + processed.charAt(cursor + 6) + processed.charAt(cursor + 7);
                            cursor += 8;
                            break;
                        } else {
                            currentWidth += BitmapFont.charWidthOf(processed.charAt(cursor));
                            cursor++;
                            break;
                        }
                    } else {
                        currentWidth += BitmapFont.charWidthOf(processed.charAt(cursor));
                        cursor++;
                        break;
                    }
                }
                currentWidth += BitmapFont.charWidthOf(processed.charAt(cursor));
                cursor++;
            }
        }
        // The remainder becomes the last line, so the result always holds at least one line, ""
        // for empty input.
        lines.addElement(processed);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawLines(Graphics graphics, String str, int color, int x, int y, int width, boolean centered) {
        // The wrapped lines are cached, so later calls draw the first text's lines whatever str
        // and width they pass, until resetLines clears the cache.
        if (lines == null) {
            lines = wrapText(str, width);
        }
        byte lineCount = (byte) lines.length;
        for (int i = 0; i < lines.length; i++) {
            if (i >= lineCount) continue;
            // Centering shifts by half the spare width: width 100 and a 60-pixel line start at x +
            // 20.
            int lineX = centered ? x + ((width - BitmapFont.stringWidth(lines[i])) >> 1) : x;
            Painter.drawString(graphics, lines[i], color, lineX, y + BitmapFont.lineHeight * i, 20);
        }
    }

    public static void resetLines() {
        lines = null;
    }

    public static void skipToPageEnd() {
        // Marks every line of the current page as revealed; drawPage must already have built
        // pages.
        lineIndex = (byte) pages[pageIndex].length;
    }

    public static boolean isPageDone() {
        return lineIndex >= pages[pageIndex].length;
    }

    public static boolean nextPage() {
        // On the last page this returns false and keeps the position; otherwise the new page
        // reveals from its first character.
        if (pageIndex < pages.length - 1) {
            pageIndex = (byte) (pageIndex + 1);
            charPos = 0;
            lineIndex = 0;
            return true;
        }
        return false;
    }

    public static void previousPage() {
        if (pageIndex > 0) {
            pageIndex = (byte) (pageIndex - 1);
            charPos = 0;
            lineIndex = 0;
        }
    }

    public static boolean isLastPage() {
        // True only when the current page is fully revealed and no page follows it.
        return isPageDone() && !(pageIndex < pages.length - 1);
    }

    public static void resetScroll(boolean finishPage) {
        TextLayout.pages = null;
        finishPending = finishPage;
    }

    public static boolean advancePage() {
        // Each call takes one step: it completes a page still being revealed, otherwise moves to
        // the following page, and on the finished last page clears the table and returns true to
        // report the text is done.
        if (isPageDone()) {
            if (!nextPage()) {
                resetScroll(false);
                return true;
            }
            return false;
        }
        skipToPageEnd();
        return false;
    }

    private static String[][] splitPages(String[] lines, int linesPerPage) {
        // Two passes apply the same rules: the first counts pages to size the array, the second
        // fills it.
        int totalPages = 0;
        int i = 0;
        for (int j = 0; j < lines.length; j++) {
            // A marker closes the current page only if that page already has a line; markers at
            // the start or in a row are dropped and never stored.
            if (lines[j].equals("下一页")) {
                if (i == 0) continue;
            } else {
                i++;
                // A page also closes at linesPerPage lines or at the last line; linesPerPage 3 and
                // lines a, b, c, d, marker, e give pages [a, b, c], [d] and [e].
                if (i % linesPerPage != 0 && j != lines.length - 1) continue;
            }
            totalPages++;
            i = 0;
        }
        if (totalPages == 0) {
            totalPages = 1;
        }
        Vector pageBuffer = new Vector();
        String[][] pages = new String[totalPages][];
        int pageIdx = i = 0;
        for (int j = 0; j < lines.length; j++) {
            if (lines[j].equals("下一页")) {
                if (i == 0) continue;
            } else {
                i++;
                pageBuffer.addElement(lines[j]);
                if (i % linesPerPage != 0 && j != lines.length - 1) continue;
            }
            pages[pageIdx] = new String[pageBuffer.size()];
            pageBuffer.copyInto(pages[pageIdx]);
            pageBuffer.removeAllElements();
            pageIdx++;
            i = 0;
        }
        return pages;
    }

    public static void drawHeaderFooter(Graphics graphics, String headerText, String footerText) {
        if (headerText != null) {
            // The header sits at x 3 and the footer right-aligned two pixels in from x 240, both
            // one line height above y 320.
            TextLayout.drawOutlinedText(graphics, headerText, 3, 320 - BitmapFont.lineHeight, 15597476, 6362880, 20);
        }
        if (footerText != null) {
            TextLayout.drawOutlinedText(graphics, footerText, 240 - BitmapFont.stringWidth(footerText) - 2, 320 - BitmapFont.lineHeight, 15597476, 6362880, 20);
        }
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int textColor, int outlineColor, int anchor) {
        // An x of -1 centers the text across a 240-pixel width.
        if (x == -1) {
            x = (240 - BitmapFont.stringWidth(text)) / 2;
        }
        Painter.prepare(graphics);
        // A negative outline color skips the four one-pixel offset copies; the text is drawn last
        // so it sits on top of them.
        if (outlineColor >= 0) {
            Painter.drawString(graphics, text, outlineColor, x + 1, y, anchor);
            Painter.drawString(graphics, text, outlineColor, x - 1, y, anchor);
            Painter.drawString(graphics, text, outlineColor, x, y + 1, anchor);
            Painter.drawString(graphics, text, outlineColor, x, y - 1, anchor);
        }
        Painter.drawString(graphics, text, textColor, x, y, anchor);
    }

    public static void drawShadowText(Graphics graphics, String text, int x, int y, int textColor, int shadowColor, int anchor) {
        Painter.prepare(graphics);
        // Same four one-pixel offsets as drawOutlinedText, without the -1 centering.
        if (shadowColor >= 0) {
            Painter.drawString(graphics, text, shadowColor, x + 1, y, anchor);
            Painter.drawString(graphics, text, shadowColor, x - 1, y, anchor);
            Painter.drawString(graphics, text, shadowColor, x, y + 1, anchor);
            Painter.drawString(graphics, text, shadowColor, x, y - 1, anchor);
        }
        Painter.drawString(graphics, text, textColor, x, y, anchor);
    }

    public static final String[] splitString(String text, String delimiter) {
        Vector tokens = new Vector();
        String remaining = text;
        int segStart = 0;
        int cursor = 0;
        int totalLen = remaining.length();
        // Empty tokens are kept between adjacent delimiters and after a trailing one: "a,,b" gives
        // a, "", b and "a," gives a, "". The delimiter must be non-empty because the cursor
        // advances by its length.
        while (cursor <= totalLen) {
            if (cursor + delimiter.length() > totalLen) {
                tokens.addElement(remaining.substring(segStart));
                break;
            }
            if (remaining.substring(cursor, cursor + delimiter.length()).equals(delimiter)) {
                tokens.addElement(remaining.substring(segStart, cursor));
                segStart = cursor + delimiter.length();
                cursor += delimiter.length();
                continue;
            }
            cursor++;
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }
}
