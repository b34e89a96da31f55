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
	 * Splits text into rows of n characters, one fontHeight apart starting at y. Full rows start
	 * at x from centring a full row; a shorter final row shares that left edge. Text shorter than
	 * n is centred alone.
	 */
	public static final void drawWrappedText(Graphics g, String text, int n, int y) {
		int l = text.length();
		int n2 = text.length() / n;
		// Centring offset: width 240, charWidth 6, n 20 gives (240 - 120) >> 1 = 60.
		int n3 = 240 - GameData.charWidth * n >> 1;
		int n4 = 0;
		if (l == 0) {
			return;
		}
		if (l < n) {
			drawOutlineSubstring(g, text, 0, l, 240
					- GameData.charWidth * l >> 1, y, 0);
			return;
		}
		if (l % n == 0) {
			while (n4 < n2) {
				drawOutlineSubstring(g, text, n4 * n, n, n3, y + n4
						* GameData.fontHeight, 0);
				++n4;
			}
			return;
		}
		if (l % n != 0) {
			for (n4 = 0; n4 < n2; ++n4) {
				drawOutlineSubstring(g, text, n4 * n, n, n3, y + n4
						* GameData.fontHeight, 0);
			}
			drawOutlineSubstring(g, text, n2 * n, l - n2 * n, n3, y + n4
					* GameData.fontHeight, 0);
		}
	}

	private static int scrollOffset;

	public static final void resetScroll() {
		scrollOffset = 0;
	}

	/**
	 * Shows at most n2 rows starting at y. When the text needs more rows than n2 it scrolls upward
	 * one pixel per call, two while fire is held, and wraps back to start just below the window.
	 */
	public static final void drawScrollingText(Graphics g, String text, int n,
			int y, int n2) {
		int l = text.length();
		if (l == 0) {
			return;
		}
		int n3 = l / n;
		int n4 = 240 - GameData.charWidth * n >> 1;
		int n5 = 0;
		if (l % n != 0) {
			++n3;
		}
		if (n2 < n3) {
			if (scrollOffset < n3 * GameData.fontHeight) {
				++scrollOffset;
				if (GameCanvas.firePressed) {
					++scrollOffset;
				}
			} else {
				// Starts the text n2 rows below the top so it scrolls in from the bottom of the
				// window.
				scrollOffset = -n2 * GameData.fontHeight;
			}
			// Clips to the window so scrolled rows outside it are not drawn.
			g.setClip(0, y, 240, n2 * GameData.fontHeight);
			if (l % n == 0) {
				while (n5 < n3) {
					drawOutlineSubstring(g, text, n5 * n, n, n4, y + n5
							* GameData.fontHeight - scrollOffset, 0);
					++n5;
				}
			} else if (l % n != 0) {
				n5 = 0;
				while (n5 < n3 - 1) {
					drawOutlineSubstring(g, text, n5 * n, n, n4, y + n5
							* GameData.fontHeight - scrollOffset, 0);
					++n5;
				}
				drawOutlineSubstring(g, text, (n3 - 1) * n, l - (n3 - 1) * n,
						n4, y + n5 * GameData.fontHeight - scrollOffset, 0);
			}
			// Restores the full 240x320 screen clip rather than the earlier clip.
			g.setClip(0, 0, 240, 320);
			return;
		}
		if (l < n) {
			drawOutlineSubstring(g, text, 0, l, 240
					- GameData.charWidth * l >> 1, y, 0);
			return;
		}
		if (l % n == 0) {
			while (n5 < n3) {
				drawOutlineSubstring(g, text, n5 * n, n, n4, y + n5
						* GameData.fontHeight, 0);
				++n5;
			}
			return;
		}
		if (l % n != 0) {
			for (n5 = 0; n5 < n3 - 1; ++n5) {
				drawOutlineSubstring(g, text, n5 * n, n, n4, y + n5
						* GameData.fontHeight, 0);
			}
			drawOutlineSubstring(g, text, (n3 - 1) * n, l - (n3 - 1) * n, n4,
					y + n5 * GameData.fontHeight, 0);
		}
	}

	/**
	 * Draws s in colour n3 offset one pixel up, down, left and right, then in n4 on top, leaving a
	 * one-pixel outline.
	 */
	public static final void drawOutlinedText(Graphics g, String s, int n,
			int n2, int n3, int n4, int n5) {
		g.setColor(n3);
		g.drawString(s, n, n2 - 1, n5);
		g.drawString(s, n, n2 + 1, n5);
		g.drawString(s, n - 1, n2, n5);
		g.drawString(s, n + 1, n2, n5);
		g.setColor(n4);
		g.drawString(s, n, n2, n5);
	}

	private static void drawOutlineSubstring(Graphics g, String s, int n,
			int n2, int n3, int n4, int n5) {
		g.setColor(16768815);
		g.drawSubstring(s, n, n2, n3, n4 - 1, 0);
		g.drawSubstring(s, n, n2, n3, n4 + 1, 0);
		g.drawSubstring(s, n, n2, n3 - 1, n4, 0);
		g.drawSubstring(s, n, n2, n3 + 1, n4, 0);
		g.setColor(12846855);
		g.drawSubstring(s, n, n2, n3, n4, 0);
	}

	public static final int randomInt(int n, boolean b) {
		if (n > 0) {
			if (b) {
				// Dropping the sign bit keeps the result in 0..n-1; without it the result ranges
				// from -(n-1) to n-1.
				return (random.nextInt() >>> 1) % n;
			} else {
				return random.nextInt() % n;
			}
		} else {
			return 0;
		}
	}

	public static final boolean chance(int n) {
		// True for n + 1 of the 100 values 0..99, so chance(20) is about 21%.
		if ((random.nextInt() >>> 1) % 100 <= n) {
			return true;
		} else {
			return false;
		}
	}

	// integer square root, rounded to the nearest value
	public static final int sqrtRound(int n) {
		if (n <= 0) {
			return 0;
		}
		int n2 = 0;
		while (true) {
			n2++;
			// Searches upward from 1 for n2 with n2*n2 <= n <= (n2+1)^2; the loop is linear in the
			// root.
			if ((n2 * n2 <= n) && (n <= (n2 + 1) * (n2 + 1))) {
				break;
			}
		}
		// Ties go to the larger root: n = 2 gives n2 = 1, distances 2 and 1, result 1; n = 6 gives
		// 3 and 2, result 2.
		if ((n2 + 1) * (n2 + 1) - n > n - n2 * n2) {
			return n2;
		} else {
			return n2 + 1;
		}
	}

	public static final int distance(int n, int n2, int n3, int n4) {
		int n5;
		if ((n5 = n - n3) < 0) {
			n5 = -n5;
		}
		int n6;
		if ((n6 = n2 - n4) < 0) {
			n6 = -n6;
		}
		return sqrtRound(n5 * n5 + n6 * n6);
	}

	public static final void drawPanel(Graphics g, int n, int n2, int n3,
			int n4) {
		g.setColor(11971227);
		g.fillRect(n, n2, n3, n4);
		g.setColor(16708565);
		g.drawRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
		g.setColor(8151643);
		g.drawRect(n + 2, n2 + 2, n3 - 4, n4 - 4);
		g.setColor(13079144);
		g.drawRect(n + 3, n2 + 3, n3 - 6, n4 - 6);
		g.setColor(16708565);
		g.drawRect(n + 4, n2 + 4, n3 - 8, n4 - 8);
	}

	public static final void drawDialog(Graphics g, String text, int y) {
		// Row count is length / maxColumns + 1, so text of exact multiple length gets one spare
		// row.
		int n = text.length() / GameData.maxColumns + 1;
		drawPanel(g, 0, y - 5, 240, n * GameData.fontHeight + 8);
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
			int y, int n, int n2, int width, int height) {
		// Only the clip size is saved; the clip is restored at origin 0,0, so an offset clip is
		// not kept.
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		// Shifting the image by (n, n2) places that source rectangle at (x, y) within the clip.
		g.drawImage(image, x - n, y - n2, 0);
		g.setClip(0, 0, clipWidth, clipHeight);
	}

	/**
	 * Digits are 7x9 cells spaced 8 pixels apart in the strip, drawn left to right from x. Zero or
	 * negative values draw nothing. Above 9999 the first cell receives n / 1000, which is more
	 * than one digit.
	 */
	public static final void drawNumber(Graphics g, int n, int x, int y) {
		if (n <= 0) {
			return;
		}
		if (n < 10) {
			drawImageClipped(g, digitImage, x, y, n << 3, 0, 7, 9);
		} else if (n < 100) {
			drawImageClipped(g, digitImage, x, y, n / 10 << 3, 0, 7, 9);
			drawImageClipped(g, digitImage, x + 7, y, n % 10 << 3, 0, 7, 9);
		} else if (n < 1000) {
			drawImageClipped(g, digitImage, x, y, n / 100 << 3, 0, 7, 9);
			drawImageClipped(g, digitImage, x + 7, y, n / 10 % 10 << 3, 0, 7,
					9);
			drawImageClipped(g, digitImage, x + 14, y, n % 10 << 3, 0, 7, 9);
		} else {
			drawImageClipped(g, digitImage, x, y, n / 1000 << 3, 0, 7, 9);
			drawImageClipped(g, digitImage, x + 7, y, n / 100 % 10 << 3, 0, 7,
					9);
			drawImageClipped(g, digitImage, x + 14, y, n / 10 % 10 << 3, 0, 7,
					9);
			drawImageClipped(g, digitImage, x + 21, y, n % 10 << 3, 0, 7, 9);
		}
	}

	/**
	 * Right-aligned: the last digit ends at x. Values are capped at 99999 to keep five 8-pixel
	 * cells.
	 */
	public static final void drawNumberImage(Graphics g, Image image, int n,
			int x, int y) {
		if (n > 99999) {
			n = 99999;
		}
		if (n < 10) {
			drawImageClipped(g, image, x - 8, y, n << 3, 0, 8, 12);
		} else if (n < 100) {
			drawImageClipped(g, image, x - 16, y, n / 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 8, y, n % 10 << 3, 0, 8, 12);
		} else if (n < 1000) {
			drawImageClipped(g, image, x - 24, y, n / 100 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 16, y, n / 10 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 8, y, n % 10 << 3, 0, 8, 12);
		} else if (n < 10000) {
			drawImageClipped(g, image, x - 32, y, n / 1000 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 24, y, n / 100 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 16, y, n / 10 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 8, y, n % 10 << 3, 0, 8, 12);
		} else {
			drawImageClipped(g, image, x - 40, y, n / 10000 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 32, y, n / 1000 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 24, y, n / 100 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 16, y, n / 10 % 10 << 3, 0, 8, 12);
			drawImageClipped(g, image, x - 8, y, n % 10 << 3, 0, 8, 12);
		}
	}

	public static final Image loadImage(String s) {
		Image image = null;
		try {
			// ".png" is appended, so callers pass paths without an extension.
			image = Image.createImage(s + ".png");
		} catch (IOException e) {
			// A failed load returns null; callers then draw with a null image.
			System.out.println("load image error!" + s + ".png");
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

	public static final void drawRegionImage(Graphics g, Image image, int n,
			int n2, int n3, int n4, int n5, int n6, int n7, int n8, boolean b) {
		g.drawRegion(image, n, n2, n3, n4, n5, n6, n7, 0);
	}

	public static final Image replaceColors(Image src, int[] fromColors,
			int[] toColors) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] n = new int[width * height];
		src.getRGB(n, 0, width, 0, 0, width, height);
		// Every from-colour is checked for each pixel, so a later match can overwrite an earlier
		// replacement.
		for (int length = n.length, i = 0; i < length; ++i) {
			for (int j = 0; j < fromColors.length; ++j) {
				if (n[i] == fromColors[j]) {
					n[i] = toColors[j];
				}
			}
		}
		// The result keeps alpha, so from/to values must include the alpha byte.
		return Image.createRGBImage(n, width, height, true);
	}
}
