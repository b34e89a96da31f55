/*
 * Shows a marker at the fixed map spot (336,320), drawn as a 21x20 region from (0,4) until
 * activated, then as the 21x24 region from (21,0).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Marker {
	private Rect hitbox;
	private Image image;
	private int x;
	private int y;
	private int timer;
	private int value;
	private boolean active;

	public Marker(Image image, int n, int n2, int n3, int value) {
		this.image = image;
		this.x = 336;
		this.y = 320;
		timer = 8;
		this.value = value;
		hitbox = new Rect(this.x, this.y, 21, 24, -1);
	}

	public final void draw(Graphics g, WorldMap map) {
		if (!this.isOnScreen(map)) {
			return;
		}
		int cameraX = map.getCameraX();
		int cameraY = map.getCameraY();
		if (active) {
			DrawUtil.drawImageClipped(g, image, x - cameraX, y - cameraY, 21, 0, 21, 24);
		} else {
			DrawUtil.drawImageClipped(g, image, x - cameraX, y - cameraY, 0, 4, 21, 20);
		}
	}

	private boolean isOnScreen(WorldMap map) {
		int cameraX = map.getCameraX();
		int cameraY = map.getCameraY();
		// True when the 21x24 box overlaps the 240x320 view.
		return x + 21 >= cameraX && y + 24 >= cameraY && x <= cameraX + 240
				&& y <= cameraY + 320;
	}

	public final Rect getHitbox() {
		return hitbox;
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * Activation is one-way: active stays true and timer goes from its initial 8 to -1.
	 */
	public final void activate(boolean b) {
		active = true;
		timer = -1;
	}

	public final int getTimer() {
		return timer;
	}

	public final int getValue() {
		return value;
	}
}
