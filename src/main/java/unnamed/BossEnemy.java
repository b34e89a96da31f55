/*
 * Runs a boss that waits while its minions live, then summons a new wave. update drives a per-tick
 * state machine on the inherited action: action 0 waits until no actor with z-order 6 is left for
 * more than 10 ticks, then moves to an attack point and enters action 3. Action 3 spawns up to
 * four Walker minions and returns to 0. Action 5 counts deathFrame down until the boss hides.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class BossEnemy extends Actor {
	/**
	 * Ticks with no minions left; it peaks at 11 because the boss then leaves action 0, and action
	 * 3 resets it. draw skips the sprite while it is odd, so the boss blinks.
	 */
	private byte idleTicks;

	private int[][] attackPoints = { { 144, 48 }, { 240, 192 }, { 32, 192 } };

	private int[][] patrolPoints = { { 48, 48 }, { 208, 48 }, { 96, 224 },
			{ 176, 224 }, { 144, 192 } };

	private Image bossImage;

	public BossEnemy(String spriteFile, Image image, int n, int n2, int n3) {
		super(spriteFile, image);
		x = 144;
		y = 128;
		zOrder = 7;
		state = 1;
		animFrame = 5;
		width = 16;
		height = 32;
		// (200 + 120*120*10) >> 1 gives 72100 hit points.
		hp = maxHp = DrawUtil.expForLevel(120);
		setAnimIndex(0);
	}

	/**
	 * Action 4 leaves the current action untouched; any other value restarts the frame counter.
	 */
	public final void setAction(byte action) {
		if (action == 4) {
			return;
		}
		super.action = action;
		super.animFrame = 0;
		switch (action) {
		case 0:
			setAnimIndex(1);
			return;
		case 3:
			setAnimIndex(2);
			return;
		case 5:
			setAlertTimer(0);
			resetHurtTimer(0);
			setAnimIndex(0);
			super.animFrame = 5;
			GameCanvas.inputBlocked = true;
			GameCanvas.stageProgress[3]++;
			return;
		}
	}

	public final void update(WorldMap map, Hero hero, Vector markers, Vector props,
			Vector actors, TiledLayer tiledLayer, Vector effects) {
		if (!visible) {
			return;
		}
		// While input is blocked, the boss only reacts at step 24 of stageProgress[3] (holds frame
		// 1) and step 33 (counts deathFrame down without resetting the hero).
		if (GameCanvas.inputBlocked) {
			switch (GameCanvas.stageProgress[3]) {
			case 24:
				super.animFrame = 1;
				return;
			case 33:
				super.deathFrame--;
				if (super.deathFrame == 0) {
					visible = false;
					GameCanvas.setSavedFlag(false);
				}
				return;
			}
		} else {
			this.savePosition();
			switch (super.action) {
			case 0:
				if (GameCanvas.animFrame % 2 == 0) {
					super.animFrame++;
					super.animFrame = ((super.animFrame > 2) ? 0
							: super.animFrame);
				}
				// count the summoned minions still present
				int size = actors.size();
				int enemyCount = 0;
				for (int i = 0; i < size; i++) {
					if (((Actor) actors.elementAt(i)).getZOrder() == 6) {
						enemyCount++;
					}
				}
				if (enemyCount == 0) {
					idleTicks++;
					if (idleTicks > 10) {
						int heroX = hero.getX();
						int heroY = hero.getY();
						int distance = DrawUtil
								.distance(attackPoints[0][0],
										attackPoints[0][1], heroX, heroY);
						int distance2 = DrawUtil.distance(attackPoints[1][0],
								attackPoints[1][1], heroX, heroY);
						int distance3 = DrawUtil.distance(attackPoints[2][0],
								attackPoints[2][1], heroX, heroY);
						// Picks the largest distance; a hero at (144,192) gives 144, 96 and 112,
						// so the boss moves to (144,48).
						int farthest = (distance > distance2) ? ((distance > distance3) ? 0
								: 2) : ((distance2 > distance3) ? 1 : 2);
						setPosition(attackPoints[farthest][0], attackPoints[farthest][1]);
						setAction((byte) 3);
						return;
					}
					break;
				} else {
					break;
				}
			case 3:
				idleTicks = 0;
				// Frames advance only when the global counter is 0, and then only on
				// DrawUtil.chance(20), about 21%, so the wind-up length varies.
				if (GameCanvas.animFrame == 0 && DrawUtil.chance(20)) {
					super.animFrame++;
				}
				if (super.animFrame > 4) {
					if (bossImage == null) {
						bossImage = DrawUtil.loadImage("/spx/kulou");
					}
					int heroX = hero.getX();
					int heroY = hero.getY();
					int summoned = 0;
					for (int i = 0; i < 5; ++i) {
						// Points within 20 pixels horizontally and 32 vertically of the hero are
						// skipped; coordinates go in shifted right by 4, so 48 becomes 3.
						if (Math.abs(patrolPoints[i][0] - heroX) > 20
								|| Math.abs(patrolPoints[i][1] - heroY) > 32) {
							actors.addElement(new Walker("/spx/kulou.sprite",
									bossImage, patrolPoints[i][0] >> 4,
									patrolPoints[i][1] >> 4, 16, 24, 6, true,
									100));
							++summoned;
							if (summoned == 4) {
								break;
							}
						}
					}
					setAction((byte) 0);
					return;
				}
				break;
			case 5:
				super.deathFrame--;
				if (super.deathFrame == 0) {
					visible = false;
					GameCanvas.setSavedFlag(false);
					hero.setAction((byte) 0);
				}
				break;
			}
		}
	}

	public final void draw(Graphics g, WorldMap map) {
		if (!visible || !isOnScreen(map)) {
			return;
		}
		int cameraX = map.getCameraX();
		int cameraY = map.getCameraY();
		if (idleTicks % 2 == 0) {
			// A dying boss is also hidden on odd global frames.
			if (super.action == 5 && GameCanvas.animFrame % 2 != 0) {
				return;
			}
			drawFrame(g, x - cameraX, y - cameraY);
		}
	}
}
