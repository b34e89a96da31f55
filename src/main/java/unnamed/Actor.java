/*
 * Base class for game characters. It loads a sprite from a binary resource into three int tables:
 * image regions, frames built from parts, boxes and points, and animations that list frames. It
 * draws the current animation frame from a shared sheet image. Movement follows a save, move,
 * check order: callers call savePosition, change x and y, then run the collide and keepInBounds
 * checks, each of which calls restorePosition on a hit. Combat state lives in hp, action and the
 * timers; takeDamage lowers hp, switches to action 5 at zero and awards the hero experience.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public abstract class Actor
{

  /**
   * One row per animation: [0] row length, [1] frame count, [2] type, [3] an extra int, then frame
   * entries from index 4, two ints each for type 1 and one int otherwise.
   */
  private int[][] animTable;
  private int animCount;
  /**
   * One row per frame: [0] row length, [1] parts, [2] boxes, [3] points, [4..7] four header ints,
   * then four ints per part, four per box and two per point, in that order.
   */
  private int[][] frameTable;
  private int frameCount;
  /**
   * One row per image region: source x, y, width and height in the sheet.
   */
  private int[][] regionTable;
  private int regionCount;
  private int animIndex;
  protected int animFrame;
  protected int state;

  private Image sheet;
  protected int x;
  protected int y;
  /**
   * Position recorded by savePosition; every collision check rolls back to it, so it must be taken
   * before each move.
   */
  protected int savedX;
  protected int savedY;
  protected int width;
  protected int height;
  private boolean active = true;
  protected int attack;
  boolean canAct = true;
  protected byte action;
  protected int hurtTimer;
  protected int frameOffsetY;
  private int alertTimer;
  public int hp;
  public int maxHp;
  protected int lastDamage;
  protected int spawnIndex;
  protected boolean visible = true;
  public int xp;
  /**
   * Five countdowns, one per flash icon; startFlash sets a slot to 20 and drawFlash lowers it once
   * per draw.
   */
  private byte[] flashTimers;
  protected int zOrder;
  /**
   * setDirection keeps one of facingA and facingB at 8 and the other at 0.
   */
  byte facingA;
  byte facingB;
  private Rect hitBox;
  /**
   * Countdown from 8 for the floating damage number; drawEffect lowers it and picks the text
   * position from it.
   */
  byte effectFrame;
  byte deathFrame;
  /**
   * Distance limit compared by isOutOfRange.
   */
  int aggroRange;

  /**
   * Direction 0 puts 8 in facingA; any other value puts it in facingB, so each call leaves exactly
   * one of the pair set.
   */
  public final void setDirection(int direction)
  {
    if (direction == 0) {
      this.facingA = 8;
      this.facingB = 0;
    } else {
      this.facingB = 8;
      this.facingA = 0;
    }
  }

  public final int getZOrder()
  {
    return this.zOrder;
  }

  public final int getState()
  {
    return this.state;
  }

  public Actor(String resourceName, Image actorSheet)
  {
    // sprite file layout: image regions, then frames, then animations
    try { DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourceName));
      // The leading int and two bytes are read only to skip them; the rest of the resource must
      // follow in the order read here.
      in.readInt();
      in.readByte();
      in.readByte();

      this.regionCount = in.readInt();
      this.regionTable = new int[this.regionCount][4];
      for (int i = 0; i < this.regionCount; ++i) {
        this.regionTable[i][0] = in.readInt();
        this.regionTable[i][1] = in.readInt();
        this.regionTable[i][2] = in.readInt();
        this.regionTable[i][3] = in.readInt();
      }

      this.frameCount = in.readInt();
      this.frameTable = new int[this.frameCount][];
      for (int i = 0; i < this.frameCount; ++i) {
        int parts = in.readInt();
        int boxes = in.readInt();
        int points = in.readInt();
        // Row length is 8 header ints plus 4 per part, 4 per box and 2 per point; 2 parts, 1 box
        // and 1 point give 8 + 8 + 4 + 2 = 22.
        int size = 8 + (parts << 2) + (boxes << 2) + (points << 1);
        this.frameTable[i] = new int[size];
        this.frameTable[i][0] = size;
        this.frameTable[i][1] = parts;
        this.frameTable[i][2] = boxes;
        this.frameTable[i][3] = points;
        this.frameTable[i][4] = in.readInt();
        this.frameTable[i][5] = in.readInt();
        this.frameTable[i][6] = in.readInt();
        this.frameTable[i][7] = in.readInt();

        int offset = 8;
        for (int j = 0; j < parts; ++j) {
          this.frameTable[i][offset + 0] = in.readInt();
          this.frameTable[i][offset + 1] = in.readInt();
          this.frameTable[i][offset + 2] = in.readInt();
          this.frameTable[i][offset + 3] = in.readInt();
          offset += 4;
        }

        for (int j = 0; j < boxes; ++j) {
          this.frameTable[i][offset + 0] = in.readInt();
          this.frameTable[i][offset + 1] = in.readInt();
          this.frameTable[i][offset + 2] = in.readInt();
          this.frameTable[i][offset + 3] = in.readInt();
          offset += 4;
        }

        for (int j = 0; j < points; ++j) {
          this.frameTable[i][offset + 0] = in.readInt();
          this.frameTable[i][offset + 1] = in.readInt();
          offset += 2;
        }
      }

      this.animCount = in.readInt();
      this.animTable = new int[this.animCount][];
      for (int i = 0; i < this.animCount; ++i) {
        int frames = in.readInt();
        int type = in.readByte();
        // Type 1 stores two ints per frame, so 5 frames take 4 + 10 = 14 ints; any other type
        // takes 4 + 5 = 9.
        int size = (type == 1) ? (4 + (frames << 1)) : (4 + frames);
        this.animTable[i] = new int[size];
        this.animTable[i][0] = size;
        this.animTable[i][1] = frames;
        this.animTable[i][2] = type;
        this.animTable[i][3] = in.readInt();

        int offset = 4;
        if (type == 1) {
          for (int j = 0; j < frames; ++j) {
            this.animTable[i][offset] = in.readInt();
            this.animTable[i][(offset + 1)] = in.readInt();
            offset += 2;
          }
        } else {
          for (int j = 0; j < frames; ++j) {
            this.animTable[i][offset] = in.readInt();
            ++offset;
          }
        }
      }

      this.sheet = actorSheet;
      this.active = true;
      in.close();
      // On a read error the trace is printed and the tables stay null; flashTimers is set after
      // the try, so it exists either way.
      System.gc(); } catch (Exception ex) {
      ex.printStackTrace();
    }
    this.flashTimers = new byte[5];
  }

  /**
   * Index must be 0 to 4; the icon then shows for the next 20 drawFlash calls.
   */
  public final void startFlash(int index)
  {
    this.flashTimers[index] = 20;
  }

  public final int getFlashTimer(int index)
  {
    return this.flashTimers[index];
  }

  /**
   * Slot i draws the 17 by 18 cell at source x i * 17 (slot 3 reads from x 51), 20 px above the
   * actor, and counts down; several active slots draw at the same spot.
   */
  public final void drawFlash(WorldMap camera, Graphics g, Image sheet)
  {
    if (!this.active) return;
    int camX = camera.getCameraX();
    int camY = camera.getCameraY();
    for (int i = 0; i < 5; ++i) {
      if (this.flashTimers[i] > 0) {
        --this.flashTimers[i];
        int srcX = i * 17;
        DrawUtil.drawImageClipped(g, sheet, this.x - camX, this.y - camY - 20, srcX, 0, 17, 18);
      }
    }
  }

  /**
   * The box is inset 2 px on every side: it is created once with width - 4 and height - 4, then
   * moved to x + 2, y + 2 on each call. Its size is fixed at the first call, and the same instance
   * is moved every time, so a caller must not keep it across a move.
   */
  public Rect getHitBox()
  {
    if (this.hitBox == null)
      this.hitBox = new Rect(this.x, this.y, this.width - 4, this.height - 4, -1);
    this.hitBox.setX(this.x + 2);
    this.hitBox.setY(this.y + 2);
    return this.hitBox;
  }

  public final void savePosition() {
    this.savedX = this.x;
    this.savedY = this.y;
  }

  public final void restorePosition() {
    this.x = this.savedX;
    this.y = this.savedY;
  }

  public final void setPosition(int newX, int newY) {
    this.x = newX;
    this.y = newY;
  }

  public final int getX() {
    return this.x;
  }

  public final int getY() {
    return this.y;
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  public final void setActive(boolean isActive) {
    this.active = isActive;
  }

  public void update(WorldMap worldMap, Hero hero, Vector markers, Vector props, Vector actors, TiledLayer tiledLayer, Vector effects)
  {
  }

  public abstract void draw(Graphics g, WorldMap camera);

  /**
   * Stops at the first other actor whose hit box overlaps and rolls both actors back to their
   * saved positions; the list may hold this actor, which is skipped. With fewer than two elements
   * nothing is checked.
   */
  protected final boolean resolveCollision(Vector actors)
  {
    int count = actors.size();
    if (count > 1) {
      for (int i = 0; i < count; ++i) {
        Actor other = (Actor)actors.elementAt(i);
        if ((this != other) && (getHitBox().intersects(other.getHitBox()))) {
          restorePosition();
          other.restorePosition();
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Rolls back when any corner of the hit box lies on a nonzero cell.
   */
  final boolean collideWithMap(TiledLayer tiledLayer)
  {
    if (getHitBox().overlapsTiles(tiledLayer)) {
      restorePosition();
      return true;
    }
    return false;
  }

  /**
   * Skipped once action is 5. On contact the actor is rolled back, and if canAct it has a 15
   * chance per call to enter action 2. Damage then applies only when the hero's skills[1] passes
   * its level-times-two chance, which sets action 4, starts the damage number and calls
   * takeDamage.
   */
  void hitPlayer(Hero player)
  {
    if (this.action == 5) return;

    if (getHitBox().intersects(player.getBodyBox())) {
      restorePosition();
      if ((this.canAct) && (DrawUtil.chance(15))) {
        setAction((byte)2);
        byte skillLevel = player.skills[1].getLevel();
        // The damage is attackPower plus a random bonus drawn from attackPower >> 2; attackPower 40
        // gives a bonus range based on 10.
        int damage = player.attackPower + DrawUtil.randomInt(player.attackPower >> 2, false);
        if ((skillLevel > 0) && (DrawUtil.chance(skillLevel << 1)))
        {
          setAction((byte)4);
          triggerEffect();
          takeDamage(player, damage);
        }
      }
    }
  }

  /**
   * Rolls back on the first marker whose hitbox overlaps.
   */
  final boolean collideWithMarkers(Vector markers)
  {
    int count = markers.size();
    if (count > 0) {
      for (int i = 0; i < count; ++i) {
        Marker marker = (Marker)markers.elementAt(i);
        if (getHitBox().intersects(marker.getHitbox())) {
          restorePosition();
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Props are tested by the rectangle that getLabel returns.
   */
  final boolean collideWithProps(Vector props)
  {
    int count = props.size();
    if (count > 0) {
      for (int i = 0; i < count; ++i) {
        Prop prop = (Prop)props.elementAt(i);
        if (getHitBox().intersects(prop.getLabel())) {
          restorePosition();
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Keeps a 2 px margin on the left and top and 6 px on the right and bottom; on a 320 px wide map
   * a 16 px actor is rolled back once x exceeds 298.
   */
  final void keepInBounds(WorldMap worldMap)
  {
    int mapWidth = worldMap.getMapPixelWidth();
    int mapHeight = worldMap.getMapPixelHeight();
    if ((this.x - 2 < 0) || (this.y - 2 < 0) || (this.x + this.width > mapWidth - 6) || (this.y + this.height > mapHeight - 6))
      restorePosition();
  }

  /**
   * Action 5 clears both timers and returns; action 4 has a 40 chance of turning the actor through
   * setDirection.
   */
  public void setAction(byte value)
  {
    this.action = value;
    if (value == 5) {
      setAlertTimer(0);
      resetHurtTimer(0);
      return;
    }
    if ((value == 4) && (DrawUtil.chance(40))) {
      setDirection(DrawUtil.randomInt(2, true));
    }
  }

  /**
   * Returns 0 for hero above, 1 below, 2 left and 3 right, judged by the dominant axis, but a
   * difference of more than 2 px on the other axis wins. A hero 20 px below and 5 px left passes
   * the first test, then x - heroX = 5 > 2 gives 2. Equal distances count as below, and a hero on
   * the same spot gets 3.
   */
  public byte getDirectionTo(Hero hero) {
    int heroX = hero.x;
    int heroY = hero.y;
    if ((heroY > this.y) && (heroY - this.y >= Math.abs(this.x - heroX))) {
      if (this.x - heroX > 2)
        return 2;
      if (this.x - heroX < -2)
        return 3;
      return 1;
    }

    if ((this.y > heroY) && (this.y - heroY > Math.abs(this.x - heroX))) {
      if (this.x - heroX > 2)
        return 2;
      if (heroX - this.x > 2)
        return 3;
      return 0;
    }

    if ((this.x > heroX) && (this.x - heroX > Math.abs(this.y - heroY))) {
      if (this.y - heroY > 2)
        return 0;
      if (heroY - this.y > 2)
        return 1;
      return 2;
    }
    if (this.y - heroY > 2)
      return 0;
    if (heroY - this.y > 2) {
      return 1;
    }
    return 3;
  }

  public final boolean isVisible()
  {
    return this.visible;
  }

  public final byte getAction()
  {
    return this.action;
  }

  /**
   * The bar is 30 px scaled by hp / maxHp; hp 5 of 200 gives 150 / 200 = 0, widened to 1 px so a
   * living actor never shows an empty bar. Nothing is drawn off screen or in action 5.
   */
  public final void drawHpBar(Graphics g, WorldMap worldMap) {
    if ((!isOnScreen(worldMap)) || (this.action == 5)) return;
    int camX = worldMap.getCameraX();
    int camY = worldMap.getCameraY();
    int barWidth = 30 * this.hp / this.maxHp;
    g.setColor(16768815);
    g.fillRect(this.x - camX, this.y - camY - 7, 30, 2);
    g.setColor(16711872);
    g.fillRect(this.x - camX, this.y - camY - 7, (barWidth == 0) && (this.hp > 0) ? 1 : barWidth, 2);
    g.setColor(-1);
    g.drawRect(this.x - camX - 1, this.y - camY - 8, 31, 3);
  }

  public final int getLastDamage()
  {
    return this.lastDamage;
  }

  /**
   * Assumes a 240 by 320 view at the camera; a partial overlap counts as on screen.
   */
  public final boolean isOnScreen(WorldMap worldMap) {
    int camX = worldMap.getCameraX();
    int camY = worldMap.getCameraY();
    return (this.x + this.width >= camX) && (this.y + this.height >= camY) && (this.x <= camX + 240) && (this.y <= camY + 320);
  }

  /**
   * The argument is ignored and the timer is always set to zero, a dead actor's too.
   */
  public final void resetHurtTimer(int value)
  {
    this.hurtTimer = 0;
  }

  /**
   * A dead actor takes no new alert, but its timer can still be cleared.
   */
  public final void setAlertTimer(int value)
  {
    if (this.hp > 0 || value == 0)
      this.alertTimer = value;
  }

  public final int getAlertTimer()
  {
    return this.alertTimer;
  }

  public final void triggerEffect()
  {
    this.effectFrame = 8;
  }

  /**
   * Both timers count down once per call; emote 4 shows while alertTimer runs and emote 5 while
   * hurtTimer runs, each hidden on even GameCanvas.animFrame values during its last 10 ticks.
   */
  public final void drawEmotes(WorldMap camera, Graphics g, Image[] emotes)
  {
    int camX = camera.getCameraX();
    int camY = camera.getCameraY();
    if (this.alertTimer > 0) {
      this.alertTimer -= 1;
      if ((this.alertTimer > 10) || (GameCanvas.animFrame % 2 != 0)) {
        g.drawImage(emotes[4], this.x - camX, this.y - 10 - camY, Graphics.BOTTOM | Graphics.LEFT);
      }
    }

    if (this.hurtTimer > 0) {
      this.hurtTimer -= 1;
      if ((this.hurtTimer > 10) || (GameCanvas.animFrame % 2 != 0))
        g.drawImage(emotes[5], this.x - camX, this.y - 10 - camY, Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  /**
   * Frame 8 draws the number at (+10, -8), it rises to -30 in frames 6 and 5, then drifts left and
   * down to (-8, -13) in frames 2 and 1. Once the count drops below 6 the actor may act again
   * unless it is in action 5.
   */
  public final void drawEffect(Graphics g, WorldMap camera, int damage)
  {
    int camX = camera.getCameraX();
    int camY = camera.getCameraY();
    int drawX = this.x - camX;
    int drawY = this.y - camY;

    if (this.effectFrame > 0) {
      switch (this.effectFrame) {
      case 8:
        DrawUtil.drawNumber(g, damage, drawX + 10, drawY - 8);
        break;
      case 7:
        DrawUtil.drawNumber(g, damage, drawX + 4, drawY - 20);
        break;
      case 6:
      case 5:
        DrawUtil.drawNumber(g, damage, drawX, drawY - 30);
        break;
      case 4:
      case 3:
        DrawUtil.drawNumber(g, damage, drawX - 4, drawY - 22);
        break;
      case 2:
      case 1:
        DrawUtil.drawNumber(g, damage, drawX - 8, drawY - 13);
      }

      --this.effectFrame;

      if ((this.effectFrame < 6) && (this.action != 5))
        this.canAct = true;
    }
  }

  /**
   * Damage is clamped to the remaining hp, so hp 30 hit for 50 records lastDamage 30 and ends at
   * 0.
   */
  public final void takeDamage(Hero player, int damage) {
    if (damage >= this.hp)
      this.lastDamage = this.hp;
    else {
      this.lastDamage = damage;
    }
    this.hp -= this.lastDamage;
    if (this.hp <= 0) {
      this.hp = 0;
      this.deathFrame = 8;
      setAction((byte)5);

      // experience for the kill; a full bar levels the hero up
      int xpReward = 20 + this.attack * this.attack;
      // The reward is 20 + attack squared, so attack 5 gives 45; no experience is added while
      // GameCanvas.inputBlocked is set.
      if (!GameCanvas.inputBlocked) {
        // The gain is capped at expToNext, so one kill raises at most one level and any surplus is
        // dropped.
        if (player.expGained + xpReward >= player.expToNext) {
          player.expGained = player.expToNext;
        } else {
          player.expGained += xpReward;
        }
        if (player.expGained == player.expToNext) {
          // At level 99 the bar stays full and no further level is given.
          if (player.level >= 99)
            return;
          player.statPoints += 1;
          player.level += 1;
          GameCanvas.showHint("升级！");
          // Reaching level 2 switches GameCanvas to state 12 and clears input flags and messages.
          if (player.level == 2) {
            GameCanvas.state = 12;
            GameCanvas.clearInputFlags();
            GameCanvas.clearMessages();
          }
          player.expGained = 0;
          player.expToNext = Hero.expForLevel(player.level + 1);
        }
      }
    }
  }

  // true when the hero is farther away than aggroRange
  final boolean isOutOfRange(Hero hero)
  {
    int dx = Math.abs(this.x - hero.x);
    int dy = Math.abs(this.y - hero.y);
    // dx 30 and dy 40 pass 900 + 1600 = 2500 to DrawUtil.sqrtRound.
    int distance = DrawUtil.sqrtRound(dx * dx + dy * dy);
    return distance > this.aggroRange;
  }

  public final boolean isActive()
  {
    return this.active;
  }

  public final void setY(int newY)
  {
    this.y = newY;
  }

  /**
   * An index outside the loaded animations throws; setAnimFrame has no check, so the frame must
   * fit the animation row.
   */
  public final void setAnimIndex(int index)
  {
    if ((index < 0) || (index >= this.animCount)) throw new IndexOutOfBoundsException();
    this.animIndex = index;
  }

  public final void setAnimFrame(int index) {
    this.animFrame = index;
  }

  /**
   * Reads the frame index from entry 4 + animFrame of the current animation row, then draws each
   * part. A part holds a region index and two offsets that are added to the given origin; its
   * fourth int is not used here.
   */
  protected final void drawFrame(Graphics g, int camX, int camY)
  {
    if (!this.active) return;

    int frameIndex = this.animTable[this.animIndex][(4 + this.animFrame)];
    int parts = this.frameTable[frameIndex][1];
    int offset = 8;

    for (int i = 0; i < parts; ++i) {
      int regionIdx = this.frameTable[frameIndex][(offset + 0)];
      int x = this.frameTable[frameIndex][(offset + 1)] + camX;
      int y = this.frameTable[frameIndex][(offset + 2)] + camY;
      int srcX = this.regionTable[regionIdx][0];
      int srcY = this.regionTable[regionIdx][1];
      int w = this.regionTable[regionIdx][2];
      int h = this.regionTable[regionIdx][3];
      DrawUtil.drawImageClipped(g, this.sheet, x, y, srcX, srcY, w, h);
      offset += 4;
    }
  }
}
