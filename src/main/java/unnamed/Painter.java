package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers over the 240x320 screen: shapes, images and image pieces,
 * digit strips, window frames, translucent fills, text through BitmapFont
 * and the full-screen fade.
 */
public final class Painter {
	// the game's flip bits (1 flip x, 2 flip y, 4 swap axes) as MIDP transforms
	private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
			Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270};
	private static final int FADE_STEPS = 8;
	private static Image alphaImage; // the last translucent fill, reused while it fits
	private static int alphaColour;
	private static int fadeMode; // 0 none, 1 out (to the backdrop colour), 2 in
	private static int fadeStep;
	private static int backdrop;

	public static void prepare(Graphics g) {
		// Resets the clip to the whole screen, whatever a window or nine-patch left behind.
		g.setClip(0, 0, 240, 320);
	}

	public static void fillScreen(Graphics g, int rgb) {
		g.setClip(0, 0, 240, 320);
		g.setColor(rgb);
		g.fillRect(0, 0, 240, 320);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
		g.setColor(rgb);
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawString(Graphics g, String s, int rgb, int x, int y, int anchor) {
		g.setColor(rgb);
		BitmapFont.drawAligned(g, s, x, y, anchor);
	}

	public static void drawCharAt(Graphics g, String s, int rgb, int x, int y, int start, int len) {
		g.setColor(rgb);
		BitmapFont.drawSubstring(g, s, start, len, x, y);
	}

	/**
	 * Draws the pixels whose alpha is not 0, as runs of one colour. (MicroEmulator's
	 * drawRGB stores the pixels as they are, without blending or clipping.)
	 */
	public static void drawPixels(Graphics g, int x, int y, int w, int h, int[] argb) {
		// Each row is cut into runs of equal ARGB, one fillRect per run. For example, three pixels
		// 0xFF112233 in a row make one 3-pixel fill. Any alpha other than 0 draws opaque, because
		// setColor keeps only the low 24 bits.
		for (int j = 0; j < h; j++) {
			int i = 0;
			while (i < w) {
				int c = argb[j * w + i];
				int start = i;
				while (i < w && argb[j * w + i] == c) {
					i++;
				}
				if (c >>> 24 != 0) {
					g.setColor(c);
					g.fillRect(x + start, y + j, i - start, 1);
				}
			}
		}
	}

	public static void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	// the w x h piece of img at (srcX, srcY), untransformed, at (x, y), whole whatever clip was left
	public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
		// Resets the clip first, so the piece is never cut. The clip stays at full screen
		// afterwards.
		prepare(g);
		g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws img transformed so that the point (srcX, srcY) of the transformed
	 * image lands on (x, y); the caller's clip is the piece to draw.
	 */
	public static void drawRegion(Graphics g, Image img, int x, int y, int transform, int srcX, int srcY) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		// An empty clip has nothing to draw.
		if (w <= 0 || h <= 0) {
			return;
		}
		// the clipped piece in transformed coordinates, taken back to the source image
		int tx = srcX + cx - x;
		int ty = srcY + cy - y;
		int iw = img.getWidth();
		int ih = img.getHeight();
		int sx = tx;
		int sy = ty;
		int sw = w;
		int sh = h;
		// Each case maps the clipped piece back onto the untransformed image. For a mirror (1)
		// with iw 100, tx 20 and w 30, sx is 50. The clip must lie inside the transformed image,
		// or the source region falls outside the image.
		switch (transform) {
		case 1:
			sx = iw - tx - w;
			break;
		case 2:
			sy = ih - ty - h;
			break;
		case 3:
			sx = iw - tx - w;
			sy = ih - ty - h;
			break;
		case 4:
			sx = ty;
			sy = ih - tx - w;
			break;
		case 5:
			sx = ty;
			sy = tx;
			break;
		case 6:
			sx = iw - ty - h;
			sy = ih - tx - w;
			break;
		case 7:
			sx = iw - ty - h;
			sy = tx;
			break;
		}
		// With the axes swapped, the source piece is h wide and w high.
		if ((transform & 4) != 0) {
			sw = h;
			sh = w;
		}
		// Drawn at the clip's corner, so only the clipped piece is copied.
		g.drawRegion(img, sx, sy, sw, sh, TRANSFORMS[transform], cx, cy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws value with a strip of ten digitW x digitH digits. align: 0 starts at x,
	 * 1 ends at x, 2 is centred on x; gap: pixels between digits (may be negative).
	 */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int digitW, int digitH, int align, int gap) {
		String s = String.valueOf(value);
		// Total width without a trailing gap. Value 305 with digitW 8 and gap 1 gives 3 * 9 - 1 =
		// 26. Only digits map onto the strip, so a '-' sign would give a negative offset.
		int width = s.length() * (digitW + gap) - gap;
		if (align == 1) {
			x -= width;
		} else if (align == 2) {
			// Integer halving: a width of 26 moves x back by 13, and an odd width leans one pixel
			// right.
			x -= width / 2;
		}
		for (int i = 0; i < s.length(); i++) {
			g.drawRegion(digits, (s.charAt(i) - '0') * digitW, 0, digitW, digitH, Sprite.TRANS_NONE,
					x + i * (digitW + gap), y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// a w x h window from a skin of 3 x 3 tiles: corners, repeated edges, filled centre
	public static void drawNinePatch(Graphics g, Image skin, int x, int y, int w, int h, int tileW, int tileH) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// Intersects with the caller's clip so tiles that overrun the window are cut at its edges.
		// The caller's clip is put back at the end.
		g.clipRect(x, y, w, h);
		int right = x + w - tileW;
		int bottom = y + h - tileH;
		// The centre is drawn first, then the edges, then the corners. A partial last tile is cut
		// by the clip or covered by the right or bottom edge. A window under two tiles wide has
		// its corners overlap.
		for (int py = y + tileH; py < bottom; py += tileH) {
			for (int px = x + tileW; px < right; px += tileW) {
				drawTile(g, skin, 1, 1, tileW, tileH, px, py);
			}
			drawTile(g, skin, 0, 1, tileW, tileH, x, py);
			drawTile(g, skin, 2, 1, tileW, tileH, right, py);
		}
		for (int px = x + tileW; px < right; px += tileW) {
			drawTile(g, skin, 1, 0, tileW, tileH, px, y);
			drawTile(g, skin, 1, 2, tileW, tileH, px, bottom);
		}
		drawTile(g, skin, 0, 0, tileW, tileH, x, y);
		drawTile(g, skin, 2, 0, tileW, tileH, right, y);
		drawTile(g, skin, 0, 2, tileW, tileH, x, bottom);
		drawTile(g, skin, 2, 2, tileW, tileH, right, bottom);
		g.setClip(cx, cy, cw, ch);
	}

	private static void drawTile(Graphics g, Image skin, int col, int row, int tileW, int tileH, int x, int y) {
		g.drawRegion(skin, col * tileW, row * tileH, tileW, tileH, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// blends argb over the rectangle through an image with alpha (drawRGB would not blend)
	public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// The image is rebuilt whenever the colour or size changes. A fade changes alpha every
		// step, so it builds a new 240x320 image each frame.
		if (alphaImage == null || alphaColour != argb || alphaImage.getWidth() != w || alphaImage.getHeight() != h) {
			int[] pixels = new int[w * h];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = argb;
			}
			alphaImage = Image.createRGBImage(pixels, w, h, true);
			alphaColour = argb;
		}
		g.drawImage(alphaImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// 1-pixel frames in colors[0..n-2] from the outside in, filled with colors[n-1]
	public static void fillFramedRect(Graphics g, int x, int y, int w, int h, int[] colors) {
		// colors needs at least one entry. With three colours and w 20, the frames are 20 and 18
		// wide, then a 16-wide fill at x + 2.
		int last = colors.length - 1;
		for (int i = 0; i < last; i++) {
			g.setColor(colors[i]);
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
		g.setColor(colors[last]);
		g.fillRect(x + last, y + last, w - 2 * last, h - 2 * last);
	}

	public static void startFadeOut() {
		fadeMode = 1;
		fadeStep = 0;
	}

	public static void startFadeIn() {
		fadeMode = 2;
		fadeStep = 0;
	}

	// the colour the fades go to and come from (0 = black)
	public static void setBackdrop(int rgb) {
		// The alpha bits are dropped so drawFade can OR in its own alpha.
		backdrop = rgb & 0xFFFFFF;
	}

	/**
	 * Draws the fade's current step over the screen and moves it on; true while
	 * it runs. A fade-out ends on an opaque screen, a fade-in on a clear one.
	 */
	public static boolean drawFade(Graphics g) {
		if (fadeMode == 0) {
			return false;
		}
		// Step 4 of 8 gives 127. Steps 0 to 8 make nine draws; the last is 255 for a fade-out and
		// 0 for a fade-in.
		int alpha = 255 * fadeStep / FADE_STEPS;
		if (fadeMode == 2) {
			alpha = 255 - alpha;
		}
		prepare(g);
		fillTranslucentRect(g, 0, 0, 240, 320, alpha << 24 | backdrop);
		// The final step is still drawn before the fade ends, so a fade-out leaves the screen
		// covered.
		if (fadeStep == FADE_STEPS) {
			fadeMode = 0;
			return false;
		}
		fadeStep++;
		return true;
	}
}
