package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
	private static Random random = new Random();

	private static Image buttonImage;

	private static Image digitImage;

	private DrawUtil() {
	}

	public static final int expForLevel(int level) {
		// Level 120: (200 + 144000) >> 1 = 72100.
		return (200 + level * level * 10) >> 1;
	}

	public static final int scoreForLevel(int level) {
		// Level 10: (20 + 100) >> 2 = 30.
		return (20 + level * level) >> 2;
	}

	/**
	 * Splits text into rows of columns characters, one fontHeight apart starting at y. Full rows
	 * start at x from centring a full row; a shorter final row shares that left edge. Text shorter
	 * than columns is centred alone.
	 */
	public static final void drawWrappedText(Graphics g, String text, int columns, int y) {
		int length = text.length();
		int fullRows = text.length() / columns;
		// Centring offset: width 240, charWidth 6, columns 20 gives (240 - 120) >> 1 = 60.
		int left = 240 - GameData.charWidth * columns >> 1;
		int row = 0;
		if (length == 0) {
			return;
		}
		if (length < columns) {
			drawOutlineSubstring(g, text, 0, length, 240
					- GameData.charWidth * length >> 1, y, 0);
			return;
		}
		if (length % columns == 0) {
			while (row < fullRows) {
				drawOutlineSubstring(g, text, row * columns, columns, left, y + row
						* GameData.fontHeight, 0);
				++row;
			}
			return;
		}
		if (length % columns != 0) {
			for (row = 0; row < fullRows; ++row) {
				drawOutlineSubstring(g, text, row * columns, columns, left, y + row
						* GameData.fontHeight, 0);
			}
			drawOutlineSubstring(g, text, fullRows * columns, length - fullRows * columns, left, y + row
					* GameData.fontHeight, 0);
		}
	}

	private static int scrollOffset;

	public static final void resetScroll() {
		scrollOffset = 0;
	}

	/**
	 * Shows at most visibleRows rows starting at y. When the text needs more rows than visibleRows
	 * it scrolls upward one pixel per call, two while fire is held, and wraps back to start just
	 * below the window.
	 */
	public static final void drawScrollingText(Graphics g, String text, int columns,
			int y, int visibleRows) {
		int length = text.length();
		if (length == 0) {
			return;
		}
		int rows = length / columns;
		int left = 240 - GameData.charWidth * columns >> 1;
		int row = 0;
		if (length % columns != 0) {
			++rows;
		}
		if (visibleRows < rows) {
			if (scrollOffset < rows * GameData.fontHeight) {
				++scrollOffset;
				if (GameCanvas.firePressed) {
					++scrollOffset;
				}
			} else {
				// Starts the text visibleRows rows below the top so it scrolls in from the bottom of
				// the window.
				scrollOffset = -visibleRows * GameData.fontHeight;
			}
			// Clips to the window so scrolled rows outside it are not drawn.
			g.setClip(0, y, 240, visibleRows * GameData.fontHeight);
			if (length % columns == 0) {
				while (row < rows) {
					drawOutlineSubstring(g, text, row * columns, columns, left, y + row
							* GameData.fontHeight - scrollOffset, 0);
					++row;
				}
			} else if (length % columns != 0) {
				row = 0;
				while (row < rows - 1) {
					drawOutlineSubstring(g, text, row * columns, columns, left, y + row
							* GameData.fontHeight - scrollOffset, 0);
					++row;
				}
				drawOutlineSubstring(g, text, (rows - 1) * columns, length - (rows - 1) * columns,
						left, y + row * GameData.fontHeight - scrollOffset, 0);
			}
			// Restores the full 240x320 screen clip rather than the earlier clip.
			g.setClip(0, 0, 240, 320);
			return;
		}
		if (length < columns) {
			drawOutlineSubstring(g, text, 0, length, 240
					- GameData.charWidth * length >> 1, y, 0);
			return;
		}
		if (length % columns == 0) {
			while (row < rows) {
				drawOutlineSubstring(g, text, row * columns, columns, left, y + row
						* GameData.fontHeight, 0);
				++row;
			}
			return;
		}
		if (length % columns != 0) {
			for (row = 0; row < rows - 1; ++row) {
				drawOutlineSubstring(g, text, row * columns, columns, left, y + row
						* GameData.fontHeight, 0);
			}
			drawOutlineSubstring(g, text, (rows - 1) * columns, length - (rows - 1) * columns, left,
					y + row * GameData.fontHeight, 0);
		}
	}

	/**
	 * Draws text in colour outlineColor offset one pixel up, down, left and right, then in color on
	 * top, leaving a one-pixel outline.
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x,
			int y, int outlineColor, int color, int anchor) {
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	private static void drawOutlineSubstring(Graphics g, String text, int offset,
			int length, int x, int y, int anchor) {
		g.setColor(16768815);
		g.drawSubstring(text, offset, length, x, y - 1, 0);
		g.drawSubstring(text, offset, length, x, y + 1, 0);
		g.drawSubstring(text, offset, length, x - 1, y, 0);
		g.drawSubstring(text, offset, length, x + 1, y, 0);
		g.setColor(12846855);
		g.drawSubstring(text, offset, length, x, y, 0);
	}

	public static final int randomInt(int bound, boolean nonNegative) {
		if (bound > 0) {
			if (nonNegative) {
				// Dropping the sign bit keeps the result in 0..bound-1; without it the result ranges
				// from -(bound-1) to bound-1.
				return (random.nextInt() >>> 1) % bound;
			} else {
				return random.nextInt() % bound;
			}
		} else {
			return 0;
		}
	}

	public static final boolean chance(int percent) {
		// True for percent + 1 of the 100 values 0..99, so chance(20) is about 21%.
		if ((random.nextInt() >>> 1) % 100 <= percent) {
			return true;
		} else {
			return false;
		}
	}

	// integer square root, rounded to the nearest value
	public static final int sqrtRound(int value) {
		if (value <= 0) {
			return 0;
		}
		int root = 0;
		while (true) {
			root++;
			// Searches upward from 1 for root with root*root <= value <= (root+1)^2; the loop is
			// linear in the root.
			if ((root * root <= value) && (value <= (root + 1) * (root + 1))) {
				break;
			}
		}
		// Ties go to the larger root: value = 2 gives root = 1, distances 2 and 1, result 1;
		// value = 6 gives 3 and 2, result 2.
		if ((root + 1) * (root + 1) - value > value - root * root) {
			return root;
		} else {
			return root + 1;
		}
	}

	public static final int distance(int x1, int y1, int x2, int y2) {
		int dx;
		if ((dx = x1 - x2) < 0) {
			dx = -dx;
		}
		int dy;
		if ((dy = y1 - y2) < 0) {
			dy = -dy;
		}
		return sqrtRound(dx * dx + dy * dy);
	}

	public static final void drawPanel(Graphics g, int x, int y, int width,
			int height) {
		g.setColor(11971227);
		g.fillRect(x, y, width, height);
		g.setColor(16708565);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(8151643);
		g.drawRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(13079144);
		g.drawRect(x + 3, y + 3, width - 6, height - 6);
		g.setColor(16708565);
		g.drawRect(x + 4, y + 4, width - 8, height - 8);
	}

	public static final void drawDialog(Graphics g, String text, int y) {
		// Row count is length / maxColumns + 1, so text of exact multiple length gets one spare
		// row.
		int rows = text.length() / GameData.maxColumns + 1;
		drawPanel(g, 0, y - 5, 240, rows * GameData.fontHeight + 8);
		drawWrappedText(g, text, GameData.maxColumns, y);
	}

	static {
		buttonImage = loadImage("/tool/yes_no");
		digitImage = loadImage("/tool/bloodnum");
	}

	public static final void drawButtons(Graphics g) {
		drawImageClipped(g, buttonImage, 0, 308, 0, 0, 14, 12);
		drawImageClipped(g, buttonImage, 226, 308, 14, 0, 14, 12);
	}

	public static final void drawOkButton(Graphics g) {
		drawImageClipped(g, buttonImage, 226, 308, 14, 0, 14, 12);
	}
	
	public static final void drawImageClipped(Graphics g, Image image, int x,
			int y, int srcX, int srcY, int width, int height) {
		// Only the clip size is saved; the clip is restored at origin 0,0, so an offset clip is
		// not kept.
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		// Shifting the image by (srcX, srcY) places that source rectangle at (x, y) within the
		// clip.
		g.drawImage(image, x - srcX, y - srcY, 0);
		g.setClip(0, 0, clipWidth, clipHeight);
	}

	/**
	 * Digits are 7x9 cells spaced 8 pixels apart in the strip, drawn left to right from x. Zero or
	 * negative values draw nothing. Above 9999 the first cell receives value / 1000, which is more
	 * than one digit.
	 */
	public static final void drawNumber(Graphics g, int value, int x, int y) {
		if (value <= 0) {
			return;
		}
		if (value < 10) {
			drawImageClipped(g, digitImage, x, y, value << 3, 0, 7, 9);
		} else if (value < 100) {
			drawImageClipped(g, digitImage, x, y, value / 10 << 3, 0, 7, 9);
			drawImageClipped(g, digitImage, x + 7, y, value % 10 << 3, 0, 7, 9);
		} else if (value < 1000) {
			drawImageClipped(g, digitImage, x, y, value / 100 << 3, 0, 7, 9);
			drawImageClipped(g, digitImage, x + 7, y, value / 10 % 10 << 3, 0, 7,
					9);
			drawImageClipped(g, digitImage, x + 14, y, value % 10 << 3, 0, 7, 9);
		} else {
			drawImageClipped(g, digitImage, x, y, value / 1000 << 3, 0, 7, 9);
			drawImageClipped(g, digitImage, x + 7, y, value / 100 % 10 << 3, 0, 7,
					9);
			drawImageClipped(g, digitImage, x + 14, y, value / 10 % 10 << 3, 0, 7,
					9);
			drawImageClipped(g, digitImage, x + 21, y, value % 10 << 3, 0, 7, 9);
		}
	}

	/**
	 * Right-aligned: the last digit ends at x. Values are capped at 99999 to keep five 8-pixel
	 * cells.
	 */
	public static final void drawNumberImage(Graphics g, Image image, int value,
			int x, int y) {
		if (value > 99999) {
			value = 99999;
		}
		if (value < 10) {
			drawImageClipped(g, image, x - 8, y, value << 3, 0, 8, 12);
		} else if (value < 100) {
			drawImageClipped(g, image, x - 16, y, value / 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 8, y, value % 10 << 3, 0, 8, 12);
		} else if (value < 1000) {
			drawImageClipped(g, image, x - 24, y, value / 100 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 16, y, value / 10 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 8, y, value % 10 << 3, 0, 8, 12);
		} else if (value < 10000) {
			drawImageClipped(g, image, x - 32, y, value / 1000 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 24, y, value / 100 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 16, y, value / 10 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 8, y, value % 10 << 3, 0, 8, 12);
		} else {
			drawImageClipped(g, image, x - 40, y, value / 10000 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 32, y, value / 1000 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 24, y, value / 100 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 16, y, value / 10 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 8, y, value % 10 << 3, 0, 8, 12);
		}
	}

	public static final Image loadImage(String path) {
		Image image = null;
		try {
			// ".png" is appended, so callers pass paths without an extension.
			image = Image.createImage(path + ".png");
		} catch (IOException e) {
			// A failed load returns null; callers then draw with a null image.
			System.out.println("load image error!" + path + ".png");
		}
		return image;
	}

	public static final int mapIndex(int id) {
		switch (id) {
		case 0:
			return 2;
		case 8:
			return 3;
		case 4:
			return 0;
		case 1:
		case 2:
			return 1;
		case 3:
		case 7:
			return 4;
		case 6:
			return 5;
		case 5:
			return 6;
		case 32:
		case 33:
		case 34:
			return 7;
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
			return 8;
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
			return 9;
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			return 10;
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
			return 11;
		case 53:
		case 54:
		case 55:
		case 56:
			return 12;
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
			return 13;
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
			return 14;
		case 57:
		case 58:
		case 59:
		case 60:
			return 15;
		}
		// Any id not listed maps to -1.
		return -1;
	}

	public static final void drawRegionImage(Graphics g, Image image, int srcX,
			int srcY, int width, int height, int transform, int x, int y,
			int anchor, boolean b) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
	}

	public static final Image replaceColors(Image src, int[] fromColors,
			int[] toColors) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getRGB(pixels, 0, width, 0, 0, width, height);
		// Every from-colour is checked for each pixel, so a later match can overwrite an earlier
		// replacement.
		for (int length = pixels.length, i = 0; i < length; ++i) {
			for (int j = 0; j < fromColors.length; ++j) {
				if (pixels[i] == fromColors[j]) {
					pixels[i] = toColors[j];
				}
			}
		}
		// The result keeps alpha, so from/to values must include the alpha byte.
		return Image.createRGBImage(pixels, width, height, true);
	}
}
