/*
 * A fixed-stat enemy that reuses Walker's construction and setAction but drives its own tick. In
 * play it re-aims at the hero every tick it may act and is in range, attacks, and after each
 * action checks only the hero, map collision and bounds, not props, markers or other actors. While
 * input is blocked it runs a scripted exit for stages 82 and 83. If it is defeated at stage 79, a
 * cutscene starts instead of the death countdown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class Guard extends Walker {
   /**
    * Every argument is ignored: the guard always starts at tile 5,7, 24 by 44, zOrder 1, able to
    * act, at level 25 (kept in attack), with hp and xp derived from that level, aggro range 300,
    * speed 3, facing down on frame 5.
    */
   public Guard(String name, Image image, int tileX, int tileY, int width, int height, int zOrder, boolean canAct, int level) {
      super(name, image, 5, 7, 24, 44, 1, true, 25);
      this.maxHp = DrawUtil.expForLevel(this.attack);
      this.hp = this.maxHp;
      this.xp = DrawUtil.scoreForLevel(this.attack);
      this.state = 1;
      this.animFrame = 5;
      this.aggroRange = 300;
      this.speed = 3;
   }

   public final void update(WorldMap map, Hero hero, Vector markers, Vector props, Vector actors, TiledLayer layer, Vector effects) {
      if (this.visible) {
         if (this.getAlertTimer() > 0) {
            return;
         }

         if (GameCanvas.inputBlocked) {
            this.action = 0;
            // Only stages 82 and 83 move it; both fall into the default return, so no collision or
            // bounds checks run during the scene.
            switch (GameCanvas.stageProgress[0]) {
               case 82:
               case 83:
                  // Steps 8 pixels per tick vertically away from the hero, cycling up frames 1, 2,
                  // 3, 0 or down frames 5, 6, 7, 4.
                  if (this.y < hero.getY()) {
                     this.y -= 8;
                     if (this.animFrame > 3) {
                        this.animFrame = 0;
                     }

                     ++this.animFrame;
                     this.animFrame = this.animFrame <= 3 ? this.animFrame : 0;
                  } else {
                     this.y += 8;
                     if (this.animFrame < 4 || this.animFrame > 7) {
                        this.animFrame = 4;
                     }

                     ++this.animFrame;
                     this.animFrame = this.animFrame <= 7 ? this.animFrame : 4;
                  }

                  // leaves the map, ending the scene
                  if (this.y > map.getMapPixelHeight() || this.y < -50) {
                     this.visible = false;
                     GameCanvas.stageProgress[0] = 84;
                     GameCanvas.inputBlocked = false;
                  }
               default:
                  return;
            }
         } else {
            this.savePosition();
            switch (this.action) {
               case 0:
                  // Unlike Walker there is no wait after a bump; out of range it keeps walking its
                  // last direction.
                  if (this.canAct && !this.isOutOfRange(hero)) {
                     this.state = this.getDirectionTo(hero);
                  }

                  // States 0 to 3 are up, down, left and right; each owns four frames starting at
                  // state times 4, and stepping wraps inside that block, e.g. right runs 13, 14,
                  // 15, 12.
                  switch (this.state) {
                     case 0:
                        this.y -= this.speed;
                        if (this.animFrame > 3) {
                           this.animFrame = 0;
                        }

                        ++this.animFrame;
                        this.animFrame = this.animFrame <= 3 ? this.animFrame : 0;
                        break;
                     case 1:
                        this.y += this.speed;
                        if (this.animFrame < 4 || this.animFrame > 7) {
                           this.animFrame = 4;
                        }

                        ++this.animFrame;
                        this.animFrame = this.animFrame <= 7 ? this.animFrame : 4;
                        break;
                     case 2:
                        this.x -= this.speed;
                        if (this.animFrame < 8 || this.animFrame > 11) {
                           this.animFrame = 8;
                        }

                        ++this.animFrame;
                        this.animFrame = this.animFrame <= 11 ? this.animFrame : 8;
                        break;
                     case 3:
                        this.x += this.speed;
                        if (this.animFrame < 12 || this.animFrame > 15) {
                           this.animFrame = 12;
                        }

                        ++this.animFrame;
                        this.animFrame = this.animFrame <= 15 ? this.animFrame : 12;
                  }
                  break;
               case 1:
               case 3:
               default:
                  break;
               case 2:
                  // The attack advances only every third global frame, so the guard swings about
                  // three times slower than Walker; the frames between leave the swing as it is, so
                  // its hit lands once.
                  if (GameCanvas.animFrame % 3 != 0) {
                     break;
                  }
                  // setAction(2) starts the swing at state times 3, so the second advance lands
                  // the hit: facing left, 6 becomes 7, then 8 deals the guard's xp value as
                  // damage, then 9 returns it to walking.
                  ++this.animFrame;

                  switch (this.state) {
                     case 0:
                        if (this.animFrame == 2) {
                           hero.takeDamage(this.xp);
                        }

                        if (this.animFrame > 2) {
                           this.setAction((byte)0);
                        }
                        break;
                     case 1:
                        if (this.animFrame == 5) {
                           hero.takeDamage(this.xp);
                        }

                        if (this.animFrame > 5) {
                           this.setAction((byte)0);
                        }
                        break;
                     case 2:
                        if (this.animFrame == 8) {
                           hero.takeDamage(this.xp);
                        }

                        if (this.animFrame > 8) {
                           this.setAction((byte)0);
                        }
                        break;
                     case 3:
                        if (this.animFrame == 11) {
                           hero.takeDamage(this.xp);
                        }

                        if (this.animFrame > 11) {
                           this.setAction((byte)0);
                        }
                  }
                  break;
               case 4:
                  // Action 4 is a knockback: clampToBounds pushes the guard 4 pixels and resets
                  // the action to 0.
                  this.clampToBounds(map);
                  break;
               case 5:
                  // At stage 79 a defeat becomes a scene: input is blocked, the stage moves to 80,
                  // the guard stands on the second frame of its facing, the saved flag is cleared
                  // and the hero is stopped; deathFrame is untouched and the guard stays visible.
                  if (GameCanvas.stageProgress[0] == 79) {
                     GameCanvas.inputBlocked = true;
                     ++GameCanvas.stageProgress[0];
                     this.animFrame = (this.state << 2) + 1;
                     GameCanvas.setSavedFlag(false);
                     hero.setAction((byte)0);
                     return;
                  }

                  --this.deathFrame;
                  if (this.deathFrame == 0) {
                     this.visible = false;
                  }
            }

            // These run after every action that does not return, including the death countdown.
            this.hitPlayer(hero);
            this.collideWithMap(layer);
            this.keepInBounds(map);
         }
      }
   }

   public final void draw(Graphics graphics, WorldMap map) {
      if (this.visible && this.isOnScreen(map)) {
         int screenX = this.x - map.getCameraX();
         int screenY = this.y - map.getCameraY();
         if (this.action != 5 || GameCanvas.animFrame % 2 == 0) {
            this.drawFrame(graphics, screenX, screenY);
         }

         // The hurt label rises as hurtTimer counts down, since its y is offset by the remaining
         // count; the second label uses frameOffsetY the same way, only after the first is done.
         if (this.hurtTimer > 0) {
            --this.hurtTimer;
            DrawUtil.drawOutlinedText(graphics, GameData.exclamations[0], screenX, screenY - 10 + this.hurtTimer, 12846855, 16768815, 36);
         } else if (this.frameOffsetY > 0) {
            --this.frameOffsetY;
            DrawUtil.drawOutlinedText(graphics, GameData.exclamations[1], screenX, screenY - 10 + this.frameOffsetY, 12846855, 16768815, 36);
         }

      }
   }
}
