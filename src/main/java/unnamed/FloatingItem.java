/*
 * Models a pickup that hops when created and then rests, drawn from a strip of 17-pixel frames.
 * Its hitbox is built once from the starting position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatingItem {
	private Rect hitbox;

	private Image image;

	private int x;

	private int y;

	private int kind;

	private int direction; // positive: drifts right while bouncing

	private byte timer = 6;

	public FloatingItem(Image image, int x, int y, int kind, int direction) {
		this.x = x;
		this.y = y;

		this.direction = direction;
		this.image = image;
		this.kind = kind;

		hitbox = new Rect(x, y, 17, 17, this.direction);
	}

	public final int getKind() {
		return kind;
	}

	public final Rect getHitbox() {
		return hitbox;
	}

	/**
	 * Motion happens inside draw over the first six calls: timer runs from 5 down to 0, with 3 and
	 * 0 static. Right-drifting items end 11 pixels higher and 4 right; others rise 12 and fall
	 * back.
	 */
	public final void draw(Graphics g, WorldMap map) {
		if (timer > 0) {
			timer--;
			if (direction > 0) {
				switch (timer) {
				case 5:
					y -= 6;
					x++;
					break;
				case 4:
					y -= 4;
					x++;
					break;
				case 2:
					y -= 2;
					x++;
					break;
				case 1:
					y++;
					x++;
					break;
				}
			} else {
				switch (timer) {
				case 5:
					y -= 8;
					break;
				case 4:
					y -= 4;
					break;
				case 2:
					y += 4;
					break;
				case 1:
					y += 8;
					break;
				}
			}
		}
		if (this.isOnScreen(map)) {
			// Column is the global frame count halved, times 17.
			DrawUtil.drawImageClipped(g, image, this.x - map.getCameraX(), y
					- map.getCameraY(), (GameCanvas.animFrame >> 1) * 17, 0, 17, 17);
		}
	}

	private boolean isOnScreen(WorldMap map) {
		int cameraX = map.getCameraX();
		int cameraY = map.getCameraY();
		return x + 17 >= cameraX && y + 17 >= cameraY && x <= cameraX + 240
				&& y <= cameraY + 320;
	}

	public final int getDirection() {
		return direction;
	}
}
