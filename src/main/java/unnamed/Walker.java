/*
 * A wandering, chasing enemy and the base for Guard. Each tick, update plays scripted moves keyed
 * to stageProgress[0] while input is blocked. Otherwise it runs the current action (0 walks, 2
 * swings, 4 knocks back, 5 counts down to death) and then applies marker, hero, map, actor, prop
 * and bounds checks. setAction sets the animation for each action, and draw blinks a dying walker
 * and floats hurt labels. Defeating the last zOrder 10 walker or a zOrder 11 walker can advance
 * quest stages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class Walker extends Actor {
   /**
    * Pixels per walking tick, rolled in the constructor; Guard fixes it at 3.
    */
   int speed;
   /**
    * Ticks left, after a bump, before chasing may re-aim at the hero; a bump sets it to 10.
    */
   private int waitTimer;
   
   public Walker(String name, Image image, int tileX, int tileY, int width, int height, int zOrder, boolean canAct, int level) {
      super(name, image);
      // Tile coordinates become pixels at 16 per tile.
      this.x = tileX << 4;
      this.y = tileY << 4;
      this.width = width;
      this.height = height;
      this.canAct = canAct;
      this.zOrder = zOrder;
      this.attack = level;
      // At stage 84 walkers start facing the way the stage 96 and 97 scene moves them: zOrder
      // below 2 right, the rest left.
      if (GameCanvas.stageProgress[0] == 84) {
         if (this.zOrder < 2) {
            this.state = 3;
         } else {
            this.state = 2;
         }
      } else {
         this.state = DrawUtil.randomInt(4, true);
      }

      // Facing states 0 to 3 are up, down, left and right, each owning four frames from state
      // times 4.
      this.animFrame = this.state << 2;
      this.speed = DrawUtil.randomInt(2, true) + 2;
      // spawnIndex serves as the wander countdown before a random turn.
      this.spawnIndex = DrawUtil.randomInt(30, true);
      this.maxHp = DrawUtil.expForLevel(this.attack);
      this.hp = this.maxHp;
      this.xp = DrawUtil.scoreForLevel(this.attack);
      this.aggroRange = DrawUtil.randomInt(20, true) + this.attack;
      // zOrder 10 walkers get an aggro range of 300 plus a roll and start facing down.
      if (this.zOrder == 10) {
         this.aggroRange = DrawUtil.randomInt(50, true) + 300;
         this.state = 1;
         this.animFrame = 5;
      }

   }

   public void update(WorldMap map, Hero hero, Vector markers, Vector props, Vector actors, TiledLayer layer, Vector effects) {
      if (this.visible) {
         if (this.getAlertTimer() > 0) {
            return;
         }

         if (GameCanvas.inputBlocked) {
            // scripted movement during cutscenes
            switch (GameCanvas.stageProgress[0]) {
               case 48:
                  this.state = 1;
                  this.animFrame = this.state << 2;
                  break;
               case 51:
                  // Only zOrder 0 advances the stage, once it reaches y 176, so stage 52 begins
                  // with it standing on frame 5.
                  if (this.zOrder == 0) {
                     if (this.y >= 176) {
                        ++GameCanvas.stageProgress[0];
                        this.animFrame = 5;
                     } else {
                        this.y += 8;
                        ++this.animFrame;
                        this.animFrame = this.animFrame <= 7 ? this.animFrame : 4;
                     }
                  }
                  break;
               case 52:
               case 53:
               case 54:
               case 55:
                  if (this.y < 144) {
                     this.y += 8;
                     ++this.animFrame;
                     this.animFrame = this.animFrame <= 7 ? this.animFrame : 4;
                  } else {
                     this.animFrame = 5;
                  }
                  break;
               case 59:
               case 60:
               case 61:
               case 62:
                  // Stages 59 to 62 gather walkers by zOrder: 0 to 3 down to y 80, 4 and 5 up to y
                  // 176, 6 left to x 144, 7 right to x 80; other zOrders stay put.
                  switch (this.zOrder) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                        if (this.y < 80) {
                           this.y += 8;
                           ++this.animFrame;
                           this.animFrame = this.animFrame <= 7 ? this.animFrame : 4;
                        }
                        break;
                     case 4:
                     case 5:
                        if (this.y > 176) {
                           this.y -= 8;
                           ++this.animFrame;
                           this.animFrame = this.animFrame <= 3 ? this.animFrame : 0;
                        }
                        break;
                     case 6:
                        if (this.x > 144) {
                           this.x -= 8;
                           ++this.animFrame;
                           this.animFrame = this.animFrame <= 11 ? this.animFrame : 8;
                        }
                        break;
                     case 7:
                        if (this.x < 80) {
                           this.x += 8;
                           ++this.animFrame;
                           this.animFrame = this.animFrame <= 15 ? this.animFrame : 12;
                        }
                  }
                  break;
               case 96:
               case 97:
                  if (this.zOrder < 2) {
                     ++this.x;
                     ++this.animFrame;
                     this.animFrame = this.animFrame <= 15 ? this.animFrame : 12;
                  } else {
                     --this.x;
                     ++this.animFrame;
                     this.animFrame = this.animFrame <= 11 ? this.animFrame : 8;
                  }
            }

            switch (this.action) {
               // A walker that finishes dying during a scene is deactivated; before stage 59 it is
               // refilled to full hp and left visible, and from stage 59 on it is hidden. Both
               // paths then return, skipping every collision check.
               case 5:
                  --this.deathFrame;
                  if (this.deathFrame == 0) {
                     this.setActive(false);
                     if (GameCanvas.stageProgress[0] < 59) {
                        this.hp = this.maxHp;
                     } else {
                        this.visible = false;
                     }
                  }
               default:
                  return;
            }
         } else {
            this.savePosition();
            switch (this.action) {
               case 0:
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

                  // The || short-circuits, so checks after the first hit wait for the pass after
                  // the switch. A bump picks a random direction and holds it for 10 ticks before
                  // chasing resumes.
                  if (this.collideWithMap(layer) || this.collideWithProps(props) || this.collideWithMarkers(markers) || this.resolveCollision(actors)) {
                     this.waitTimer = 10;
                     this.state = DrawUtil.randomInt(4, true);
                  } else if (this.canAct && !this.isOutOfRange(hero)) {
                     // While chasing, the direction is re-aimed only once waitTimer has run out.
                     if (this.waitTimer > 0) {
                        --this.waitTimer;
                     }

                     if (this.waitTimer == 0) {
                        this.state = this.getDirectionTo(hero);
                     }
                  } else {
                     // Out of range or unable to act, the walker keeps its direction until
                     // spawnIndex runs out, then turns at random, rerolls the countdown, and
                     // setAction(0) snaps the frame to the new facing.
                     if (this.spawnIndex >= 0) {
                        --this.spawnIndex;
                        if (this.spawnIndex <= 0) {
                           this.state = DrawUtil.randomInt(4, true);
                           this.spawnIndex = DrawUtil.randomInt(30, true);
                           this.setAction((byte)0);
                        }
                     }
                  }
                  break;
               case 1:
               case 3:
               default:
                  break;
               case 2:
                  // setAction(2) started the swing at state times 3, so the second advance lands
                  // the hit and the third ends it: facing down, 3 goes to 4, then 5 deals xp as
                  // damage, then 6 returns to walking.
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
               // Knockback lasts one tick here, since clampToBounds resets action 4 to 0.
               case 4:
                  this.clampToBounds(map);
                  break;
               case 5:
                  --this.deathFrame;
                  // Once the walker is hidden, update does nothing on later ticks, so the checks
                  // below run once.
                  if (this.deathFrame <= 0) {
                     this.visible = false;
                     // The last special walker left (zOrder 10, no other one still visible)
                     // completes the quest at stage 22, replaces the hero's current quest and
                     // returns early.
                     boolean last = this.zOrder == 10;
                     // The loop stops at the first other zOrder 10 walker still visible; when this
                     // one is last but stage 22 is not current, the break skips the zOrder 11
                     // check, which cannot match anyway.
                     for (int i = 0; last && i < actors.size(); ++i) {
                        Actor other = (Actor)actors.elementAt(i);
                        last = other == this || other.getZOrder() != 10 || !other.isVisible();
                     }
                     if (last) {
                        if (GameCanvas.stageProgress[1] == 22) {
                           GameCanvas.setSavedFlag(false);
                           ++GameCanvas.stageProgress[1];
                           GameCanvas.showMessage("任务已完成");
                           hero.currentQuest = null;
                           hero.currentQuest = new Dialog(1, "讨伐黑风洞", "任务已完成，请回五指村找村长谈谈。");
                           return;
                        }
                        break;
                     }

                     // Defeating a zOrder 11 walker while stageProgress[2] is 14 loads map 23,
                     // calls followPlayer with 21 and 16, turns the hero to facing 1 and blocks
                     // input, returning before the checks below.
                     if (this.zOrder == 11 && GameCanvas.stageProgress[2] == 14) {
                        GameCanvas.setSavedFlag(false);
                        ++GameCanvas.stageProgress[2];
                        map.loadMap(23);
                        map.followPlayer(hero, 21, 16);
                        hero.setFacing(1);
                        GameCanvas.inputBlocked = true;
                        return;
                     }
                  }
            }

            // These run after every action that does not return, so a swinging, knocked-back or
            // dying walker still gets all six checks.
            this.collideWithMarkers(markers);
            this.hitPlayer(hero);
            this.collideWithMap(layer);
            this.resolveCollision(actors);
            this.collideWithProps(props);
            this.keepInBounds(map);
         }
      }
   }

   public void draw(Graphics graphics, WorldMap map) {
      if (this.visible && this.isOnScreen(map)) {
         int screenX = this.x - map.getCameraX();
         int screenY = this.y - map.getCameraY();
         // blink while dying
         if (this.action != 5 || GameCanvas.animFrame % 2 == 0) {
            this.drawFrame(graphics, screenX, screenY);
         }

         // hurtTimer both counts the label down and lifts it, since its y is offset by the
         // remaining count; frameOffsetY drives the second label once the first is done.
         if (this.hurtTimer > 0) {
            --this.hurtTimer;
            DrawUtil.drawOutlinedText(graphics, GameData.exclamations[0], screenX, screenY - 10 + this.hurtTimer, 12846855, 16768815, 36);
         } else if (this.frameOffsetY > 0) {
            --this.frameOffsetY;
            DrawUtil.drawOutlinedText(graphics, GameData.exclamations[1], screenX, screenY - 10 + this.frameOffsetY, 12846855, 16768815, 36);
         }

      }
   }

   /**
    * Each action picks its own start: 5 clears the alert and hurt timers and keeps the current
    * frame for the death blink; 2 selects animation 1 at state times 3; the rest select animation
    * 0 on the facing's first frame.
    */
   public void setAction(byte newAction) {
      this.action = newAction;
      if (this.action == 5) {
         this.setAlertTimer(0);
         this.resetHurtTimer(0);
      } else if (this.action == 2) {
         this.setAnimIndex(1);
         this.animFrame = this.state * 3;
      } else {
         // Entering knockback lets the walker act from then on and, when DrawUtil.chance(40)
         // passes, calls setDirection with a roll of 2.
         if (this.action == 4) {
            this.canAct = true;
            if (DrawUtil.chance(40)) {
               this.setDirection(DrawUtil.randomInt(2, true));
            }
         }

         this.setAnimIndex(0);
         this.animFrame = this.state << 2;
      }

   }

   // knocked back against the facing direction, kept inside the map
   public final void clampToBounds(WorldMap map) {
      int mapWidth = map.getMapPixelWidth();
      int mapHeight = map.getMapPixelHeight();
      // The push runs opposite the facing: facing up moves down, capped at map height minus 40;
      // facing left moves right, capped at width minus 32; the other two stop at 0, e.g. y 2
      // facing down becomes 0.
      switch (this.state) {
         case 0:
            this.y += 4;
            if (this.y > mapHeight - 40) {
               this.y = mapHeight - 40;
            }
            break;
         case 1:
            this.y = this.y - 4 < 0 ? 0 : this.y - 4;
            break;
         case 2:
            this.x += 4;
            if (this.x > mapWidth - 32) {
               this.x = mapWidth - 32;
            }
            break;
         case 3:
            this.x = this.x - 4 < 0 ? 0 : this.x - 4;
      }

      // A walker mid-swing keeps its action; any other returns to walking on its facing's first
      // frame.
      if (this.action != 2) {
         this.setAction((byte)0);
      }

   }
}
