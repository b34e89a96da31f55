/*
 * Drives one falling particle: update moves it by a fixed velocity and steps a three-frame
 * animation; draw slices the image into three equal-width frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sparkle {
	private int x;

	private int y;

	private int frame;

	private int dx;

	private int dy;

	private int mode;

	private int period;

	public Sparkle() {
		randomize();
	}

	/**
	 * Respawns above the screen with x 0..239, y -100..-1, dx -3..3 (signed randomInt), dy 1..4.
	 * Mode 0 steps frames forward and 1 backward, every period (1..3) global ticks.
	 */
	private void randomize() {
		x = DrawUtil.randomInt(240, true);
		y = DrawUtil.randomInt(100, true) - 100;
		dx = DrawUtil.randomInt(4, false);
		dy = DrawUtil.randomInt(4, true) + 1;
		mode = DrawUtil.randomInt(2, true);
		period = DrawUtil.randomInt(3, true) + 1;
	}

	public final void update() {
		x += dx;
		y += dy;
		switch (mode) {
		case 0:
			if (GameCanvas.animFrame % period == 0) {
				++frame;
				frame = ((frame > 2) ? 0 : frame);
			}
			break;
		case 1:
			if (GameCanvas.animFrame % period == 0) {
				--frame;
				frame = ((frame < 0) ? 2 : frame);
			}
			break;
		}
		if (y > 320) {
			randomize();
		}
	}

	public final void draw(Graphics g, Image image) {
		int frameWidth = image.getWidth() / 3;
		int height = image.getHeight();
		DrawUtil.drawImageClipped(g, image, x, y, frame * frameWidth, 0, frameWidth, height);
	}
}
