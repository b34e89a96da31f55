/*
 * Moves, collides and draws one skill projectile or aura, where the type chosen at construction
 * decides both who gets hit and how the image sheet is cut. Each update first moves the effect,
 * then applies damage, then counts down its life; draw and isAlive then read the resulting state.
 * Types below 5 hurt the player, while types 5 and up use a hit rectangle against the actor and
 * monster lists. Type 6 orbits the player instead of travelling.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SkillEffect {
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    private boolean alive = true;
    private int variant;
    private int power;
    private int life;
    private int type;
    private Image image;
    private Rect hitArea;
    private int frame;

    public SkillEffect(Image image, int posX, int posY, int velX, int velY, int variant, int power, int type, int life) {
        this.image = image;
        this.posX = posX;
        this.posY = posY;
        this.velX = velX;
        this.velY = velY;
        this.variant = variant;
        this.power = power;
        this.life = life;
        this.type = type;
        // Only types 9 and 5 get a hit rectangle here, so other types of 5 or more built by this
        // constructor never damage anything.
        switch (this.type) {
            case 9:
                this.hitArea = new Rect(40, 40, -1);
                break;
            case 5:
                this.hitArea = new Rect(24, 18, -1);
                break;
        }
    }

    //  Type 6: circles around the player along a fixed offset table; the type argument is ignored
    public SkillEffect(Image image, int life, int power, int type, int frame) {
        this.image = image;
        // Velocity stays zero and the position is only set on the first update, which derives it
        // from the player and frame.
        this.type = 6;
        this.power = power;
        this.frame = frame;
        this.life = life;
        this.hitArea = new Rect(20, 20, -1);
    }

    /**
     * The actor and monster lists are only read when the type is 5 or more, and the player is used
     * by every type.
     */
    public final void update(Hero player, Vector actors, Vector monsters) {
        if (!this.alive) {
            return;
        }

        if (this.type != 6) {
            this.posX += this.velX;
            this.posY += this.velY;
        } else {
            // Steps through the 12 offset rows and wraps, e.g. frame 11 becomes 12, which is then
            // reset to 0.
            this.frame = (++this.frame > 11) ? 0 : this.frame;
            this.posX = player.getX() + 8 + GameData.knightOffsets[this.frame][0];
            this.posY = player.getY() + 12 + GameData.knightOffsets[this.frame][1];
        }

        if (this.type < 5) {
            //  Types below 5 hit the player
            int px = player.getX();
            int py = player.getY();
            // The bounds are strict: the effect must lie right of the player by 1 to 19 pixels and
            // vertically between py-3 and py+27.
            if ((px < this.posX) && ((this.posX - px) < 20) && ((py - 4) < this.posY) && ((this.posY - py) < 28)) {
                this.alive = false;
                switch (this.type) {
                    case 3: {
                        // Unary minus binds before the shift, so the drain rounds toward negative
                        // infinity; power 20 gives -20>>3 = -3 mana.
                        player.changeMana(-this.power >> 3);
                        break;
                    }
                    case 4: {
                        // Power 20 drains -20>>2 = -5 mana; both draining types also take full
                        // health damage below.
                        player.changeMana(-this.power >> 2);
                        break;
                    }
                }

                // Every type below 5 that lands deals its power as damage, after any mana drain.
                player.takeDamage(this.power);
            }
        } else {
            if (this.hitArea != null) {
                if (this.type != 6) {
                    this.hitArea.setX(this.posX + 2);
                    this.hitArea.setY(this.posY + 2);
                } else {
                    // The -12 shift centres the box on the orbit point and matches the -12 drawing
                    // offset used for type 6.
                    this.hitArea.setX(this.posX - 12);
                    this.hitArea.setY(this.posY - 12);
                }
            }

            if (this.hitArea != null) {
                int actorCount = actors.size();
                // Damage is computed once per update so every target struck in this step takes the
                // same amount; with power 40 the random part is requested with bound 40>>2 = 10.
                int damage = (GameCanvas.inputBlocked) ? 1000 : (this.power + DrawUtil.randomInt(this.power >> 2, false));
                if (actorCount > 0) {
                    int index;
                    for (index = 0; index < actorCount; ++index) {
                        Actor actor = (Actor) actors.elementAt(index);
                        if ((actor.isActive()) && (this.hitArea.intersects(actor.getHitBox())) && (actor.getAction() != 5)) {
                            // An actor with z-order 7 that is in action 0 only triggers a notice
                            // instead of damage, unless input is blocked.
                            if (!GameCanvas.inputBlocked && actor.getZOrder() == 7 && actor.getAction() == 0) {
                                GameCanvas.showMessage("对方为无敌状态");
                            } else if (GameCanvas.animFrame % 2 == 0) {
                                actor.setAction((byte) 4);
                                actor.effectFrame = 8;
                                actor.takeDamage(player, damage);
                            }
                        }
                    }
                }

                int monsterCount = monsters.size();
                if (monsterCount > 0) {
                    int index;
                    for (index = 0; index < monsterCount; ++index) {
                        Monster monster = (Monster) monsters.elementAt(index);
                        // Unlike actors, monsters are not checked for being active and are hit on
                        // every update while overlapping.
                        if ((this.hitArea.intersects(monster.getHitBox())) && (monster.getAction() != 5)) {
                            monster.setAction((byte) 4);
                            monster.effectFrame = 8;
                            monster.takeDamage(player, damage);
                        }
                    }
                }
            }
        }

        // Life counts down on every live update, including the one in which a player hit has
        // already cleared alive.
        --this.life;
        if (this.life <= 0) {
            this.alive = false;
        }
    }

    public final void draw(Graphics graphics, WorldMap camera) {
        if (!this.alive) {
            return;
        }

        int width = this.image.getWidth();
        int height = this.image.getHeight();
        int camX = camera.getCameraX();
        int camY = camera.getCameraY();
        int dx = this.posX - camX;
        int dy = this.posY - camY;

        switch (this.type) {
            case 0: {
                // A variant outside 0 to 3 draws nothing for type 0.
                switch (this.variant) {
                    default:
                        return;
                    case 0: {
                        graphics.drawImage(this.image, dx, dy, 0);
                        return;
                    }
                    case 1: {
                        DrawUtil.drawRegionImage(graphics, this.image, 0, 0, width, height, Sprite.TRANS_ROT180, dx, dy, 0, false);
                        return;
                    }
                    case 2: {
                        DrawUtil.drawRegionImage(graphics, this.image, 0, 0, width, height, Sprite.TRANS_ROT270, dx, dy, 0, false);
                        return;
                    }
                    case 3: {
                        DrawUtil.drawRegionImage(graphics, this.image, 0, 0, width, height, Sprite.TRANS_ROT90, dx, dy, 0, false);
                        return;
                    }
                }
            }
            case 1: {
                graphics.drawImage(this.image, dx, dy, 0);
                return;
            }
            case 2: {
                // The sheet is three columns by two rows, and each column is shown for two frames:
                // animFrame 3 with width 96 selects x = (3>>1)*96/3 = 32 in the top row.
                DrawUtil.drawImageClipped(graphics, this.image, dx, dy, (GameCanvas.animFrame >> 1) * width / 3, 0, width / 3, height >> 1);
                return;
            }
            case 3: {
                DrawUtil.drawImageClipped(graphics, this.image, dx, dy, (GameCanvas.animFrame >> 1) * width / 3, height >> 1, width / 3, height >> 1);
                return;
            }
            case 4: {
                // The row follows animFrame parity while the column follows animFrame>>1.
                DrawUtil.drawImageClipped(graphics, this.image, dx, dy, (GameCanvas.animFrame >> 1) * width / 3, GameCanvas.animFrame % 2 * (height >> 1), width / 3, height >> 1);
                return;
            }
            case 5: {
                // Two columns alternate by animFrame parity across the full image height.
                DrawUtil.drawImageClipped(graphics, this.image, dx, dy, GameCanvas.animFrame % 2 * (width >> 1), 0, width >> 1, height);
                return;
            }
            case 6: {
                DrawUtil.drawImageClipped(graphics, this.image, dx - 12, dy - 12, GameCanvas.animFrame % 2 * (width >> 1), 0, width >> 1, height);
                return;
            }
            case 9: {
                DrawUtil.drawImageClipped(graphics, this.image, dx, dy, (GameCanvas.animFrame >> 1) * width / 3, 0, width / 3, height);
                return;
            }
            // Types 7 and 8, and any other unlisted type, are not drawn.
            default: {
                return;
            }
        }
    }

    public final boolean isAlive() {
        return this.alive;
    }

    public final int getType() {
        return this.type;
    }
}
