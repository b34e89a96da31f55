/*
 * Moves one map enemy each frame and draws it relative to the camera. update takes one of three
 * branches by action: action 4 shoves the enemy 4 pixels in its facing and returns it to action 0,
 * actions 0 and 2 face the hero or wander, and action 5 counts down to hiding. After the branch,
 * closeness to the hero slows the hero and keepInBounds runs. draw blinks a dying enemy and adds
 * its hp bar and last-damage effect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Minion
        extends Actor {
    public Minion(String resourceName, Image actorSheet) {
        super(resourceName, actorSheet);
    }

    public final void update(WorldMap camera, Hero player) {
        // An invisible enemy or one whose alert timer still runs does nothing this frame, not even
        // the contact check below.
        if (!this.visible || this.getAlertTimer() > 0) return;
        // The position is saved before any move in this frame.
        this.savePosition();
        switch (this.action) {
            case 4: {
                int mapWidth = camera.getMapPixelWidth();
                int mapHeight = camera.getMapPixelHeight();
                switch (this.state) {
                    case 0: {
                        // Facing 0 moves down, 1 up, 2 right and 3 left. Each step is clamped so
                        // the enemy stays inside the map, with room for 40 pixels below and 32 to
                        // the right. For example, y 590 on a 640-pixel map stops at 600, not 594.
                        this.y = this.y + 4 > mapHeight - 40 ? mapHeight - 40 : this.y + 4;
                        break;
                    }
                    case 1: {
                        this.y = this.y - 4 < 0 ? 0 : this.y - 4;
                        break;
                    }
                    case 2: {
                        this.x = this.x + 4 > mapWidth - 32 ? mapWidth - 32 : this.x + 4;
                        break;
                    }
                    case 3: {
                        this.x = this.x - 4 < 0 ? 0 : this.x - 4;
                        break;
                    }
                }
                // The shove lasts one frame before the enemy returns to action 0.
                this.setAction((byte) 0);
                break;
            }
            case 0: 
            case 2: {
                // In range, the enemy turns toward the hero. Out of range, xp is used as a
                // countdown of frames; when it runs out, a random facing and a new random count
                // are drawn.
                if (!this.isOutOfRange(player)) {
                    this.state = this.getDirectionTo(player);
                } else if (this.xp >= 0) {
                    --this.xp;
                    if (this.xp <= 0) {
                        this.state = (byte) DrawUtil.randomInt(4, true);
                        this.xp = DrawUtil.randomInt(20, true);
                    }
                }
                // The walk frame advances on every third global frame and cycles 0, 1, 2.
                if (GameCanvas.animFrame % 3 == 0) {
                    this.animFrame = ++this.animFrame > 2 ? 0 : this.animFrame;
                }
                switch (this.state) {
                    case 2: {
                        this.x = this.x;
                        break;
                    }
                    case 3: {
                        this.x = this.x;
                        break;
                    }
                    case 0: {
                        this.y = this.y;
                        break;
                    }
                    case 1: {
                        this.y = this.y;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // deathFrame counts down once per update, and the enemy is hidden when it reaches
                // zero.
                --this.deathFrame;
                if (this.deathFrame != 0) break;
                this.visible = false;
                break;
            }
        }
        // Coming within 8 pixels of the hero, even while dying, sets the hero's speed to 2 and its
        // alert timer to 15.
        if (DrawUtil.distance(player.getX(), player.getY(), this.x, this.y) < 8) {
            player.speed = 2;
            player.setAlertTimer(15);
        }
        this.keepInBounds(camera);
    }

    public final void draw(Graphics graphics, WorldMap camera) {
        if (!this.visible) return;
        if (!this.isOnScreen(camera)) return;
        int camX = camera.getCameraX();
        int camY = camera.getCameraY();
        // While dying, the sprite is drawn only on even global frames, so it blinks, but the hp
        // bar and effect still draw on every frame.
        if (this.action != 5 || GameCanvas.animFrame % 2 == 0) {
            this.drawFrame(graphics, this.x - camX, this.y - camY);
        }
        this.drawHpBar(graphics, camera);
        this.drawEffect(graphics, camera, this.lastDamage);
    }
}
