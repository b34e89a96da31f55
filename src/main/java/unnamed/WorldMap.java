/*
 * Loads and runs one tile map at a time. loadMap reads a numbered .map resource into three
 * [row][col] byte grids, builds two TiledLayers, and spawns props, enemies, NPCs and boxes chosen
 * by map index and by the GameCanvas.stageProgress counters and flags. Each frame, updateScene
 * moves the hero, the camera pan and the shake, and turns event codes under the hero into jumps to
 * other maps. render draws everything and runs scripted scene steps. Both advance the shared
 * stageProgress values, so the order of loads and increments decides what spawns. Camera, map id
 * and a box flag persist in record 2 of the "bxxy" RecordStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

public final class WorldMap {
   /**
    * Map width in 16-pixel tiles, set from the column count of baseTiles in loadTileLayers; as a
    * byte it only holds column counts up to 127.
    */
   private byte mapWidth;
   /**
    * Map height in tiles, taken from the row count of baseTiles, with the same 127 limit.
    */
   private byte mapHeight;
   /**
    * Index of the loaded map; it selects the resource file, the spawn and exit tables, the banner
    * name and the drop sizes, and it is what saveGame stores.
    */
   private byte mapId;
   /**
    * Left edge of the 240-pixel-wide view in map pixels; the layers are positioned at its
    * negative, so map pixel x appears at screen x minus cameraX.
    */
   private int cameraX;
   /**
    * Top edge of the 320-pixel-tall view in map pixels, used the same way as cameraX.
    */
   private int cameraY;
   /**
    * Camera snapshot that restoreCamera returns to; followPlayer, centerCamera and loadGame
    * refresh it, and so does the start of each non-panning updateScene.
    */
   private int lastCameraX;
   private int lastCameraY;
   /**
    * Ground layer, painted first in render; its cells come from baseTiles.
    */
   private TiledLayer baseLayer;
   /**
    * Second layer, painted right after the ground and before any sprite; it is also passed to the
    * NPC, enemy and hero updates.
    */
   private TiledLayer topLayer;
   /**
    * Tile index per cell, indexed [row][col] as read from the map file; nulled at the start of
    * each load.
    */
   private byte[][] baseTiles;
   private byte[][] topTiles;
   /**
    * Event code per cell, [row][col]. A 0 means nothing, render draws an arrow for codes 1 to 5
    * and 7, and updateScene maps the codes to exits for each map.
    */
   private byte[][] eventData;
   private Image tileset;
   /**
    * Prop instances of the current map; rebuilt in loadMap and split around the hero by bottom
    * edge in render.
    */
   private Vector objects;
   /**
    * Enemy actors (Walker, Monster, Guard, BossEnemy) of the current map; render updates them and
    * removes the ones that stop being visible.
    */
   private Vector sprites;
   /**
    * Minion list, cleared on every load and updated, drawn and pruned in render like sprites, but
    * with its own drop rule.
    */
   private Vector monsters;
   private Hero player;
   private Vector npcs;
   private Vector npcSprites;
   /**
    * Marker boxes. Unlike the other lists it is not emptied on a map change, and render draws only
    * the markers whose getValue equals mapId.
    */
   private Vector boxes;
   /**
    * SkillEffect instances, emptied on every load and pruned in render once isAlive is false.
    */
   private Vector companions;
   /**
    * Saved flag set on the first load of map 2, after updateBoxes has run, which keeps the map-2
    * box from being added again.
    */
   private boolean boxCollected;
   /**
    * Weather image chosen per map group in loadTileLayers; while it is null, render skips the ten
    * particles.
    */
   private Image rainImage;
   /**
    * Ten particles created once in initEffects and redrawn each frame with rainImage.
    */
   private Sparkle[] effects;
   private Image faceImage;
   private Image starImage;
   private Image arrowImage;
   /**
    * FloatingItem drops spawned in render when enemies vanish, drawn there and collected by the
    * hero's pickUp in updateScene; cleared on each load.
    */
   private Vector sparks;
   private Image boxImage;
   /**
    * Four images loaded only by loadNpcs for map 8 and read, at indexes 0 to 3, by the map-8 stage
    * script in render.
    */
   private Image[] monkImages;
   /**
    * Two frames chosen by talkFrame in the talk scene. They are loaded for map 12, for map 41 at
    * stageProgress[3] 34, and for map 8 past stage 86.
    */
   private Image[] guanyinImages;
   /**
    * Image drawn at talkTargetX/Y in the talk scene; it is loaded only for map 8 past stage 86, so
    * elsewhere it stays null and is skipped.
    */
   private Image ruleiImage;
   /**
    * Byte counter reused as a timer by several stage steps in render; loadMap never resets it, so
    * each step starts from the value the previous step left.
    */
   private byte shakeCounter;
   /**
    * Map-pixel position of the guanyinImages frame; the initial 320 is where stage 120 starts its
    * climb.
    */
   private int talkX = 96;
   private int talkY = 320;
   /**
    * Index into guanyinImages, so it must stay 0 or 1.
    */
   private int talkFrame;
   /**
    * Map-pixel position of ruleiImage; -100 keeps it left of the map, so it stays off screen when
    * drawn.
    */
   private int talkTargetX = -100;
   private int talkTargetY = -100;
   /**
    * Frames left for the map-name banner; loadMap sets it to 30 and render counts it down.
    */
   private byte messageTimer;
   /**
    * True while a pan started by startCameraMove runs; updateScene then steps the pan and skips
    * pickups and exit checks.
    */
   private boolean cameraMoving;
   /**
    * Current pan point in map pixels; smoothCamera moves it 4 pixels per call toward moveToX/Y and
    * centers the camera on it.
    */
   private int moveFromX;
   private int moveFromY;
   /**
    * Pan target in map pixels, a tile coordinate times 16.
    */
   private int moveToX;
   private int moveToY;
   /**
    * Number of remaining updateScene calls that apply the layer shake.
    */
   private int shakeTimer;
   /**
    * Owning canvas; it is told about camera changes and is used for repaint flushing and the talk
    * icon.
    */
   private GameCanvas gameState;

   public final byte getMapId() {
      return this.mapId;
   }

   /**
    * Called once by the constructor. render walks effects.length, so the array size alone sets the
    * particle count.
    */
   private void initEffects() {
      this.effects = new Sparkle[10];

      for(int index = 0; index < 10; ++index) {
         this.effects[index] = new Sparkle();
      }

   }

   /**
    * Replaces all per-map state with map mapIndex in a fixed order: reset drops and the banner,
    * read the three grids, add props, build the layers, spawn enemies, then NPCs and boxes.
    * loadTileLayers needs the new grids, so the read must come first. Spawns read
    * GameCanvas.stageProgress and flags, so a caller that advances a stage after loadMap gets the
    * spawns for the old value. Camera fields are left unchanged; callers follow up with
    * followPlayer or centerCamera.
    */
   public final void loadMap(int mapIndex) {
      ProgressBar.getInstance().start(true, 15);
      this.gameState.flushRepaint();
      GameCanvas.clearInputFlags();
      this.sparks.removeAllElements();
      // The banner is shown for 30 render calls after each load.
      this.messageTimer = 30;
      this.mapId = (byte)mapIndex;
      // Dropping the old grids and asking for a collection before allocating the new ones avoids
      // holding two full sets at once.
      this.baseTiles = null;
      this.topTiles = null;
      this.eventData = null;
      System.gc();
      // The path is "/mapdata/" plus the decimal index plus ".map"; for example, index 12 gives
      // "/mapdata/12.map".
      InputStream in = this.getClass().getResourceAsStream((new StringBuffer("/mapdata/")).append(mapIndex).append(".map").toString());
      DataInputStream data = new DataInputStream(in);

      try {
         // The header is two ints, rows then columns. The body is three row-major planes of
         // rows×cols bytes each, so a 20-row, 15-column map is 8 + 3×300 = 908 bytes.
         int rows = data.readInt();
         int cols = data.readInt();
         this.baseTiles = new byte[rows][cols];
         this.topTiles = new byte[rows][cols];
         this.eventData = new byte[rows][cols];

         // First plane: base tile indexes.
         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               this.baseTiles[row][col] = data.readByte();
            }
         }

         // Second plane: top tile indexes, read in the same row-major order.
         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               this.topTiles[row][col] = data.readByte();
            }
         }

         // Third plane: the event codes used by render's arrows and updateScene's exits.
         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               this.eventData[row][col] = data.readByte();
            }
         }
      } catch (IOException ex) {
         System.out.println("load map error!@");
      } finally {
         try {
            // The stream is closed in finally, whether or not the read threw.
            data.close();
         } catch (IOException ex) {
            System.out.println("get map data error");
         }
      }

      // Props are rebuilt from scratch; maps with no case below get none.
      this.objects.removeAllElements();
      switch(mapIndex) {
         // Each case loads its image once and shares it among all of its Prop instances.
         case 0: {
            Image image = DrawUtil.loadImage("/obj/lu");
            this.objects.addElement(new Prop(image, 106, 208, 40, 20, false, true));
            break;
         }
         case 5: {
            Image image = DrawUtil.loadImage("/obj/lu");
            Image pillar = DrawUtil.loadImage("/obj/zhu");
            this.objects.addElement(new Prop(image, 138, 176, 40, 20, false, true));
            this.objects.addElement(new Prop(pillar, 48, 32, 24, 16, false, true));
            this.objects.addElement(new Prop(pillar, 48, 192, 24, 16, false, true));
            this.objects.addElement(new Prop(pillar, 240, 32, 24, 16, false, true));
            this.objects.addElement(new Prop(pillar, 240, 192, 24, 16, false, true));
            this.objects.addElement(new Prop(pillar, 48, 336, 24, 16, false, true));
            this.objects.addElement(new Prop(pillar, 240, 336, 24, 16, false, true));
            break;
         }
         case 6: {
            Image image = DrawUtil.loadImage("/obj/lu");
            this.objects.addElement(new Prop(image, 138, 144, 40, 20, false, true));
            this.objects.addElement(new Prop(image, 138, 256, 40, 20, false, true));
            this.objects.addElement(new Prop(image, 138, 368, 40, 20, false, true));
            break;
         }
         case 8: {
            Image image = DrawUtil.loadImage("/obj/zhu");
            this.objects.addElement(new Prop(image, 16, 128, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 192, 128, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 16, 208, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 192, 208, 24, 16, false, true));
            break;
         }
         case 12: {
            Image image = DrawUtil.loadImage("/obj/lu");
            this.objects.addElement(new Prop(image, 26, 80, 40, 20, false, true));
            this.objects.addElement(new Prop(image, 170, 80, 40, 20, false, true));
            break;
         }
         // Maps 16 and 18 share one layout of six props.
         case 16:
         case 18: {
            Image image = DrawUtil.loadImage("/obj/tree0");
            this.objects.addElement(new Prop(image, 32, 48, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 64, 112, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 96, 160, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 128, 224, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 224, 192, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 192, 224, 24, 32, true, true));
            break;
         }
         case 17: {
            Image image = DrawUtil.loadImage("/obj/tree0");
            this.objects.addElement(new Prop(image, 16, 16, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 288, 96, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 96, 48, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 144, 208, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 224, 208, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 240, 272, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 336, 16, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 400, 128, 24, 32, true, true));
            break;
         }
         case 19: {
            Image image = DrawUtil.loadImage("/obj/tree0");
            this.objects.addElement(new Prop(image, 16, 128, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 32, 144, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 80, 160, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 144, 176, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 240, 48, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 288, 208, 24, 32, true, true));
            break;
         }
         case 20: {
            Image image = DrawUtil.loadImage("/obj/tree0");
            this.objects.addElement(new Prop(image, 0, 0, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 32, 32, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 144, 16, 24, 32, true, true));
            this.objects.addElement(new Prop(image, 160, 64, 24, 32, true, true));
            break;
         }
         case 23: {
            Image image = DrawUtil.loadImage("/obj/house");
            this.objects.addElement(new Prop(image, 128, 32, 110, 64, true, true));
            this.objects.addElement(new Prop(image, 112, 176, 110, 64, true, true));
            this.objects.addElement(new Prop(image, 288, 112, 110, 64, true, true));
            break;
         }
         case 24: {
            Image light = DrawUtil.loadImage("/obj/light");
            this.objects.addElement(new Prop(light, 80, 256, 8, 8, false, true));
            this.objects.addElement(new Prop(light, 144, 256, 8, 8, false, true));
            Image bottle = DrawUtil.loadImage("/obj/bottle");
            this.objects.addElement(new Prop(bottle, 16, 128, 24, 20, false, true));
            this.objects.addElement(new Prop(bottle, 16, 176, 24, 20, false, true));
            Image flower = DrawUtil.loadImage("/obj/flower");
            this.objects.addElement(new Prop(flower, 48, 272, 16, 16, false, true));
            this.objects.addElement(new Prop(flower, 176, 272, 16, 16, false, true));
            Image cabinet = DrawUtil.loadImage("/obj/guizi");
            this.objects.addElement(new Prop(cabinet, 16, 48, 48, 32, false, true));
            this.objects.addElement(new Prop(cabinet, 192, 48, 48, 32, false, true));
            Image bed = DrawUtil.loadImage("/obj/bed");
            this.objects.addElement(new Prop(bed, 112, 0, 48, 112, false, true));
            Image screen = DrawUtil.loadImage("/obj/pingfeng");
            this.objects.addElement(new Prop(screen, 80, 80, 96, 24, false, true));
            break;
         }
         // The door props here and on maps 30, 47 and 48 are the only ones built with the last
         // flag false.
         case 28: {
            Image image = DrawUtil.loadImage("/obj/door0");
            this.objects.addElement(new Prop(image, 90, 0, 8, 8, true, false));
            break;
         }
         case 30: {
            Image image = DrawUtil.loadImage("/obj/door1");
            this.objects.addElement(new Prop(image, 72, 132, 8, 8, true, false));
            this.objects.addElement(new Prop(image, 296, 132, 8, 8, true, false));
            break;
         }
         case 34: {
            Image image = DrawUtil.loadImage("/obj/tree1");
            this.objects.addElement(new Prop(image, 176, 32, 24, 16, false, true));
            break;
         }
         case 35: {
            Image image = DrawUtil.loadImage("/obj/tree1");
            this.objects.addElement(new Prop(image, 176, 240, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 144, 128, 24, 16, false, true));
            break;
         }
         case 36: {
            Image image = DrawUtil.loadImage("/obj/tree1");
            this.objects.addElement(new Prop(image, 192, 240, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 128, 192, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 160, 32, 24, 16, false, true));
            break;
         }
         case 37: {
            Image image = DrawUtil.loadImage("/obj/tree1");
            this.objects.addElement(new Prop(image, 144, 16, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 144, 128, 24, 16, false, true));
            break;
         }
         case 38: {
            Image image = DrawUtil.loadImage("/obj/tree1");
            this.objects.addElement(new Prop(image, 64, 240, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 144, 128, 24, 16, false, true));
            break;
         }
         case 39: {
            Image image = DrawUtil.loadImage("/obj/tree1");
            this.objects.addElement(new Prop(image, 0, 0, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 32, 32, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 144, 288, 24, 16, false, true));
            break;
         }
         case 40: {
            Image image = DrawUtil.loadImage("/obj/tree1");
            this.objects.addElement(new Prop(image, 112, 224, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 208, 224, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 0, 64, 16, 24, false, true));
            break;
         }
         case 41: {
            Image image = DrawUtil.loadImage("/obj/tree1");
            this.objects.addElement(new Prop(image, 0, 0, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 0, 400, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 0, 256, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 96, 288, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 256, 240, 16, 24, false, true));
            this.objects.addElement(new Prop(image, 64, 96, 24, 16, false, true));
            this.objects.addElement(new Prop(image, 256, 32, 16, 24, false, true));
            break;
         }
         case 47: {
            Image image = DrawUtil.loadImage("/obj/door0");
            this.objects.addElement(new Prop(image, 259, 0, 8, 8, true, false));
            Image sideDoor = DrawUtil.loadImage("/obj/door1");
            this.objects.addElement(new Prop(sideDoor, 8, 148, 8, 8, true, false));
            this.objects.addElement(new Prop(sideDoor, 232, 148, 8, 8, true, false));
            break;
         }
         case 48: {
            Image image = DrawUtil.loadImage("/obj/door1");
            this.objects.addElement(new Prop(image, 296, 148, 8, 8, true, false));
            break;
         }
         default:
            break;
      }

      // The layers are built only now, after the grids above, because loadTileLayers sizes them
      // from baseTiles.
      this.loadTileLayers(mapIndex);
      // Enemies, skill effects and minions of the previous map are discarded before spawning.
      this.sprites.removeAllElements();
      this.companions.removeAllElements();
      this.monsters.removeAllElements();
      System.gc();
      switch(mapIndex) {
         case 1:
            // Map 1 spawns its eight Walkers only while stageProgress[0] is below 67.
            if (GameCanvas.stageProgress[0] < 67) {
               Image image = DrawUtil.loadImage("/spx/bingjin");
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 4, 5, 16, 24, 1, false, 1));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 6, 5, 16, 24, 2, false, 1));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 8, 5, 16, 24, 3, false, 1));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 10, 5, 16, 24, 4, false, 1));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 7, 4, 16, 24, 0, false, 1));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, -8, 5, 16, 24, 5, false, 1));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, -10, 5, 16, 24, 6, false, 1));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, -7, 4, 16, 24, 7, false, 1));
            }
            break;
         case 2: {
            Image image = DrawUtil.loadImage("/spx/bingjin");
            // Walker arguments follow one pattern across maps: sprite file, image, two position
            // values, frame size, then values that differ per map. The final value grows on later
            // maps, from 1 on map 1 to 80 on map 48.
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 13, 24, 16, 24, 1, true, 2));
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 6, 20, 16, 24, 1, true, 2));
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 5, 23, 16, 24, 1, true, 2));
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 24, 12, 16, 24, 1, true, 2));
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 17, 13, 16, 24, 1, true, 2));
            Image archer = DrawUtil.loadImage("/spx/bingyuan");
            Image arrow = DrawUtil.loadImage("/spx/arrow");
            // Monster instances also take the arrow image, loaded once per case and shared.
            this.sprites.addElement(new Monster("/spx/bingyuan.sprite", archer, arrow, 19, 22, 16, 24, 1, true, 2));
            this.sprites.addElement(new Monster("/spx/bingyuan.sprite", archer, arrow, 20, 25, 16, 24, 1, true, 2));
            break;
         }
         case 5: {
            Image image = DrawUtil.loadImage("/spx/bingjin");
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 13, 19, 16, 24, 1, true, 5));
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 13, 8, 16, 24, 1, true, 5));
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 1, 13, 16, 24, 1, true, 5));
            Image archer = DrawUtil.loadImage("/spx/bingyuan");
            Image arrow = DrawUtil.loadImage("/spx/arrow");
            this.sprites.addElement(new Monster("/spx/bingyuan.sprite", archer, arrow, 5, 17, 16, 24, 1, true, 6));
            this.sprites.addElement(new Monster("/spx/bingyuan.sprite", archer, arrow, 1, 23, 16, 24, 1, true, 6));
            this.sprites.addElement(new Monster("/spx/bingyuan.sprite", archer, arrow, 2, 27, 16, 24, 1, true, 6));
            this.sprites.addElement(new Monster("/spx/bingyuan.sprite", archer, arrow, 15, 2, 16, 24, 1, true, 6));
            break;
         }
         case 6: {
            Image image = DrawUtil.loadImage("/spx/bingjin");
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 1, 23, 16, 24, 1, true, 10));
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 16, 22, 16, 24, 1, true, 10));
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 2, 9, 16, 24, 1, true, 10));
            this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 15, 17, 16, 24, 1, true, 10));
            Image archer = DrawUtil.loadImage("/spx/bingyuan");
            Image arrow = DrawUtil.loadImage("/spx/arrow");
            this.sprites.addElement(new Monster("/spx/bingyuan.sprite", archer, arrow, 17, 16, 16, 24, 1, true, 12));
            this.sprites.addElement(new Monster("/spx/bingyuan.sprite", archer, arrow, 4, 16, 16, 24, 1, true, 12));
            this.sprites.addElement(new Monster("/spx/bingyuan.sprite", archer, arrow, 2, 4, 16, 24, 1, true, 12));
            break;
         }
         case 7:
            // Map 7 has four Walkers, except at stageProgress[0] 69 or with savedFlag set, when a
            // single Guard stands there instead.
            if (GameCanvas.stageProgress[0] != 69 && !GameCanvas.savedFlag) {
               Image image = DrawUtil.loadImage("/spx/bingjin");
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 4, 9, 16, 24, 0, true, 13));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 10, 9, 16, 24, 1, true, 13));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 4, 12, 16, 24, 2, true, 13));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 10, 12, 16, 24, 3, true, 13));
            } else {
               Image image = DrawUtil.loadImage("/spx/zeng");
               this.sprites.addElement(new Guard("/spx/zeng.sprite", image, 5, 7, 24, 44, 1, true, 25));
            }
            break;
         case 8:
            // Map 8 spawns enemies only at exactly stage 84.
            if (GameCanvas.stageProgress[0] == 84) {
               Image image = DrawUtil.loadImage("/spx/bingjin");
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 4, 8, 16, 24, 0, true, 9));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 10, 8, 16, 24, 2, true, 9));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 4, 11, 16, 24, 1, true, 9));
               this.sprites.addElement(new Walker("/spx/bingjin.sprite", image, 10, 11, 16, 24, 3, true, 9));
            }
            break;
         case 14:
            // Map 14 gets its Walker when stageProgress[2] is 14 or savedFlag is set.
            if (GameCanvas.stageProgress[2] == 14 || GameCanvas.savedFlag) {
               Image image = DrawUtil.loadImage("/spx/baiwu");
               this.sprites.addElement(new Walker("/spx/baiwu.sprite", image, 2, 10, 16, 32, 11, true, 30));
            }
            break;
         case 15:
            // Map 15 gets enemies only while input is not blocked.
            if (!GameCanvas.inputBlocked) {
               Image image = DrawUtil.loadImage("/spx/shanzei");
               this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 2, 10, 16, 24, 32, true, 13));
               this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 6, 10, 16, 24, 32, true, 13));
               this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 3, 15, 16, 24, 32, true, 13));
               this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 17, 15, 16, 24, 32, true, 13));
            }
            break;
         case 16:
         case 18: {
            Image image = DrawUtil.loadImage("/spx/shanzei");
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 8, 5, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 12, 6, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 11, 15, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 16, 18, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 5, 13, 16, 24, 32, true, 15));
            break;
         }
         case 17: {
            Image image = DrawUtil.loadImage("/spx/shanzei");
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 6, 16, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 5, 2, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 10, 7, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 19, 13, 16, 24, 32, true, 15));
            break;
         }
         case 19: {
            Image image = DrawUtil.loadImage("/spx/shanzei");
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 5, 16, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 9, 7, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 4, 2, 16, 24, 32, true, 15));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 18, 2, 16, 24, 32, true, 15));
            break;
         }
         case 20: {
            Image image = DrawUtil.loadImage("/spx/shanzei");
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 1, 6, 16, 24, 32, true, 17));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 5, 7, 16, 24, 32, true, 17));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 13, 3, 16, 24, 32, true, 17));
            break;
         }
         case 26: {
            Image image = DrawUtil.loadImage("/spx/kulou");
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 15, 8, 16, 28, 33, true, 30));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 14, 1, 16, 28, 33, true, 30));
            break;
         }
         case 27: {
            Image image = DrawUtil.loadImage("/spx/kulou");
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 17, 16, 16, 28, 33, true, 30));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 12, 9, 16, 28, 33, true, 30));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 8, 1, 16, 28, 33, true, 30));
            break;
         }
         case 28: {
            Image image = DrawUtil.loadImage("/spx/kulou");
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 12, 9, 16, 28, 33, true, 30));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 8, 10, 16, 28, 33, true, 30));
            break;
         }
         case 29: {
            Image image = DrawUtil.loadImage("/spx/kulou");
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 12, 9, 16, 28, 33, true, 30));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 8, 10, 16, 28, 33, true, 30));
            break;
         }
         case 30: {
            Image image = DrawUtil.loadImage("/spx/kulou");
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 6, 5, 16, 28, 33, true, 35));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 14, 19, 16, 28, 33, true, 35));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 16, 6, 16, 28, 33, true, 35));
            break;
         }
         case 31: {
            Image image = DrawUtil.loadImage("/spx/kulou");
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 12, 9, 16, 28, 33, true, 30));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 8, 5, 16, 28, 33, true, 30));
            break;
         }
         case 32: {
            Image image = DrawUtil.loadImage("/spx/beer");
            this.sprites.addElement(new Walker("/spx/beer.sprite", image, 6, 4, 16, 28, 10, true, 50));
            this.sprites.addElement(new Walker("/spx/beer.sprite", image, 8, 4, 16, 28, 10, true, 50));
            break;
         }
         case 33: {
            Image image = DrawUtil.loadImage("/spx/xiabing");
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 14, 6, 16, 24, 34, true, 50));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 17, 8, 16, 24, 34, true, 50));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 6, 3, 16, 24, 34, true, 50));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 5, 8, 16, 24, 34, true, 50));
            break;
         }
         case 34: {
            Image image = DrawUtil.loadImage("/spx/xiabing");
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 9, 3, 16, 24, 34, true, 50));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 15, 3, 16, 24, 34, true, 50));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 10, 7, 16, 24, 34, true, 50));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 16, 11, 16, 24, 34, true, 50));
            break;
         }
         case 35: {
            Image image = DrawUtil.loadImage("/spx/xiabing");
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 1, 4, 16, 24, 34, true, 55));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 10, 4, 16, 24, 34, true, 55));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 10, 13, 16, 24, 34, true, 55));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 6, 3, 16, 24, 34, true, 55));
            break;
         }
         case 36: {
            Image image = DrawUtil.loadImage("/spx/xiabing");
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 6, 3, 16, 24, 34, true, 55));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 6, 6, 16, 24, 34, true, 55));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 14, 11, 16, 24, 34, true, 55));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 9, 7, 16, 24, 34, true, 55));
            break;
         }
         case 37: {
            Image image = DrawUtil.loadImage("/spx/xiabing");
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 10, 12, 16, 24, 34, true, 55));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 6, 2, 16, 24, 34, true, 55));
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 6, 5, 16, 24, 34, true, 55));
            break;
         }
         case 38: {
            Image image = DrawUtil.loadImage("/spx/xiabing");
            this.sprites.addElement(new Walker("/spx/xiabing.sprite", image, 6, 9, 16, 24, 34, true, 60));
            break;
         }
         case 39: {
            Image image = DrawUtil.loadImage("/spx/shanzei");
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 8, 6, 16, 24, 34, true, 60));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 11, 15, 16, 24, 34, true, 60));
            break;
         }
         case 40: {
            Image image = DrawUtil.loadImage("/spx/shanzei");
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 2, 3, 16, 24, 34, true, 60));
            this.sprites.addElement(new Walker("/spx/shanzei.sprite", image, 4, 6, 16, 24, 34, true, 60));
            break;
         }
         case 42: {
            Image image = DrawUtil.loadImage("/spx/beer");
            this.sprites.addElement(new Walker("/spx/beer.sprite", image, 7, 10, 16, 28, 36, true, 70));
            break;
         }
         case 43: {
            Image image = DrawUtil.loadImage("/spx/beer");
            this.sprites.addElement(new Walker("/spx/beer.sprite", image, 9, 4, 16, 28, 36, true, 70));
            this.sprites.addElement(new Walker("/spx/beer.sprite", image, 14, 5, 16, 28, 36, true, 70));
            this.sprites.addElement(new Walker("/spx/beer.sprite", image, 1, 18, 16, 28, 36, true, 70));
            this.sprites.addElement(new Walker("/spx/beer.sprite", image, 17, 26, 16, 28, 36, true, 70));
            break;
         }
         case 44: {
            Image image = DrawUtil.loadImage("/spx/kulou");
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 11, 13, 16, 28, 33, true, 70));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 5, 11, 16, 28, 33, true, 70));
            break;
         }
         case 46: {
            Image image = DrawUtil.loadImage("/spx/kulou");
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 8, 21, 16, 28, 33, true, 75));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 1, 18, 16, 28, 33, true, 75));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 11, 8, 16, 28, 33, true, 75));
            break;
         }
         case 47: {
            Image image = DrawUtil.loadImage("/spx/kulou");
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 21, 7, 16, 28, 33, true, 75));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 5, 6, 16, 28, 33, true, 75));
            this.sprites.addElement(new Walker("/spx/kulou.sprite", image, 1, 6, 16, 28, 33, true, 75));
            break;
         }
         case 48: {
            Image image = DrawUtil.loadImage("/spx/beer");
            this.sprites.addElement(new Walker("/spx/beer.sprite", image, 9, 4, 16, 28, 36, true, 80));
            this.sprites.addElement(new Walker("/spx/beer.sprite", image, 14, 5, 16, 28, 36, true, 80));
            break;
         }
         // Map 50 is the only map with a BossEnemy, built with just a position and one value.
         case 50: {
            Image image = DrawUtil.loadImage("/spx/lvniang");
            this.sprites.addElement(new BossEnemy("/spx/lvniang.sprite", image, 9, 8, 7));
            break;
         }
         default:
            break;
      }

      // NPCs and boxes come last. boxCollected is set after updateBoxes, so the first load of map
      // 2 still adds the box and later loads do not; saveGame keeps the flag across sessions.
      this.loadNpcs(mapIndex);
      this.updateBoxes(mapIndex);
      if (mapIndex == 2) {
         this.boxCollected = true;
      }

   }

   /**
    * Prunes boxes whose isActive is true, then adds the boxes of the new map. Only map 2 has one,
    * and only while boxCollected is false.
    */
   private void updateBoxes(int mapIndex) {
      for(int index = 0; index < this.boxes.size(); ++index) {
         Marker marker;
         if ((marker = (Marker)this.boxes.elementAt(index)).isActive()) {
            this.boxes.removeElement(marker);
         }
      }

      // The box image is loaded on first use and kept across maps.
      if (this.boxImage == null) {
         this.boxImage = DrawUtil.loadImage("/obj/box");
      }

      switch(mapIndex) {
         case 2:
            if (!this.boxCollected) {
               // boxes survives map changes, so render's comparison of getValue with mapId decides
               // on which map a marker shows.
               this.boxes.addElement(new Marker(this.boxImage, 21, 20, 8, mapIndex));
            }
            break;
         default:
            break;
      }

   }

   /**
    * Rebuilds the static NPC list (SaleSign) and the animated NPC list (MapActor) for mapIndex,
    * and reloads the scene images only where a map needs them. Which NPCs appear depends on
    * GameCanvas.inputBlocked and the stageProgress counters at the moment loadMap runs.
    */
   private void loadNpcs(int mapIndex) {
      this.npcs.removeAllElements();
      this.npcSprites.removeAllElements();
      // The three scene images are dropped on every load, so render's talk scene finds them null
      // on maps that do not reload them.
      this.monkImages = null;
      this.guanyinImages = null;
      this.ruleiImage = null;
      System.gc();
      switch(mapIndex) {
         case 0:
            // Map 0 adds its two MapActors only while input is blocked.
            if (GameCanvas.inputBlocked) {
               Image image = DrawUtil.loadImage("/spx/lvniang");
               this.npcSprites.addElement(new MapActor("/spx/lvniang.sprite", image, 6, 8, 16, 24, 2));
               Image elder = DrawUtil.loadImage("/dynamic_npc/taishang");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/taishang.sprite", elder, 8, 9, 16, 24, 1));
            }
            break;
         case 1: {
            // On map 1 the MapActor needs blocked input, but the SaleSign is always added.
            if (GameCanvas.inputBlocked) {
               Image elder = DrawUtil.loadImage("/dynamic_npc/taishang");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/taishang.sprite", elder, 7, 1, 16, 24, 1));
            }

            Image image = DrawUtil.loadImage("/static_npc/1");
            this.npcs.addElement(new SaleSign(image, 4, 3, 20, 28, 0, false));
            break;
         }
         case 7: {
            // Stage 69 is also the value at which loadMap puts the Guard on map 7, so both appear
            // together.
            if (GameCanvas.stageProgress[0] == 69) {
               Image elder = DrawUtil.loadImage("/dynamic_npc/taishang");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/taishang.sprite", elder, 8, 8, 16, 24, 1));
            }

            Image road = DrawUtil.loadImage("/obj/road");
            this.npcs.addElement(new SaleSign(road, 6, 2, 16, 16, 20, false));
            break;
         }
         case 8: {
            Image image = DrawUtil.loadImage("/static_npc/1");
            this.npcs.addElement(new SaleSign(image, 4, 1, 20, 28, -1, false));
            this.npcs.addElement(new SaleSign(image, 10, 1, 20, 28, -1, false));
            Image emperor = DrawUtil.loadImage("/static_npc/yudi");
            this.npcs.addElement(new SaleSign(emperor, 7, 0, 20, 28, 2, false));
            Image elder = DrawUtil.loadImage("/dynamic_npc/taishang");
            this.npcSprites.addElement(new MapActor("/dynamic_npc/taishang.sprite", elder, 4, 5, 16, 24, 1));
            // Stages up to 86 add the extra MapActor, and stages above 86 load the scene images
            // instead, so exactly one of the two applies.
            if (GameCanvas.stageProgress[0] <= 86) {
               Image venus = DrawUtil.loadImage("/dynamic_npc/taibai");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/taibai.sprite", venus, 10, 5, 16, 24, 6));
            }

            // Map 8 always loads all four monk images, because the stage script in render reads
            // indexes 0 to 3 without a null check.
            this.monkImages = new Image[4];

            for(int index = 0; index < 4; ++index) {
               this.monkImages[index] = DrawUtil.loadImage((new StringBuffer("/static_npc/t")).append(index).toString());
            }

            if (GameCanvas.stageProgress[0] > 86) {
               this.guanyinImages = new Image[2];

               for(int index = 0; index < 2; ++index) {
                  this.guanyinImages[index] = DrawUtil.loadImage((new StringBuffer("/static_npc/guanyin")).append(index).toString());
               }

               this.ruleiImage = DrawUtil.loadImage("/static_npc/rulai");
            }
            break;
         }
         case 12: {
            Image image = DrawUtil.loadImage("/static_npc/rulai");
            this.npcs.addElement(new SaleSign(image, 7, 1, 20, 28, -1, false));
            Image arhat = DrawUtil.loadImage("/static_npc/luohan");
            this.npcs.addElement(new SaleSign(arhat, 4, 7, 20, 28, -1, false));
            this.npcs.addElement(new SaleSign(arhat, 4, 10, 20, 28, -1, false));
            this.npcs.addElement(new SaleSign(arhat, 10, 7, 20, 28, -1, true));
            this.npcs.addElement(new SaleSign(arhat, 10, 10, 20, 28, -1, true));
            // Map 12 loads only guanyinImages; ruleiImage stays null, so the talk scene there
            // draws one image.
            this.guanyinImages = new Image[2];

            for(int index = 0; index < 2; ++index) {
               this.guanyinImages[index] = DrawUtil.loadImage((new StringBuffer("/static_npc/guanyin")).append(index).toString());
            }
            break;
         }
         case 14:
            if (GameCanvas.inputBlocked) {
               Image image = DrawUtil.loadImage("/dynamic_npc/tangseng");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/tangseng.sprite", image, -1, 2, 16, 24, 10));
            }
            break;
         case 15: {
            if (GameCanvas.inputBlocked) {
               Image monk = DrawUtil.loadImage("/dynamic_npc/tangseng");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/tangseng.sprite", monk, 6, 2, 16, 24, 10));
               Image child = DrawUtil.loadImage("/dynamic_npc/child");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/child.sprite", child, 12, 10, 16, 20, 11));
            }

            Image road = DrawUtil.loadImage("/obj/road");
            this.npcs.addElement(new SaleSign(road, 15, 9, 16, 16, 2, false));
            break;
         }
         case 17: {
            Image road = DrawUtil.loadImage("/obj/road");
            this.npcs.addElement(new SaleSign(road, 14, 8, 16, 16, 3, false));
            break;
         }
         case 22: {
            Image road = DrawUtil.loadImage("/obj/road");
            this.npcs.addElement(new SaleSign(road, 7, 12, 16, 16, 21, false));
            break;
         }
         case 23: {
            Image chicken = DrawUtil.loadImage("/dynamic_npc/chicken");
            this.npcSprites.addElement(new MapActor("/dynamic_npc/chicken.sprite", chicken, 4, 17, 8, 8, -5));
            this.npcSprites.addElement(new MapActor("/dynamic_npc/chicken.sprite", chicken, 26, 15, 8, 8, -5));
            Image dog = DrawUtil.loadImage("/dynamic_npc/dog");
            this.npcSprites.addElement(new MapActor("/dynamic_npc/dog.sprite", dog, 5, 13, 12, 12, -6));
            this.npcSprites.addElement(new MapActor("/dynamic_npc/dog.sprite", dog, 24, 4, 12, 12, -6));
            Image fisher = DrawUtil.loadImage("/dynamic_npc/laoyu");
            this.npcSprites.addElement(new MapActor("/dynamic_npc/laoyu.sprite", fisher, 20, 3, 16, 28, 9));
            Image villager = DrawUtil.loadImage("/static_npc/3");
            this.npcs.addElement(new SaleSign(villager, 10, 17, 20, 28, 1, false));
            // At stage 231, map 23 gets two MapActors; otherwise a horse MapActor appears while
            // stageProgress[2] is 1 to 27. The separate check below adds a further MapActor at
            // stageProgress[2] 15, which falls in that range, so both appear then.
            if (GameCanvas.stageProgress[0] == 231) {
               Image monk = DrawUtil.loadImage("/dynamic_npc/tangseng");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/tangseng.sprite", monk, 14, 20, 16, 24, 10));
               Image child = DrawUtil.loadImage("/dynamic_npc/child");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/child.sprite", child, 18, 20, 16, 20, 11));
            } else if (GameCanvas.stageProgress[2] > 0 && GameCanvas.stageProgress[2] < 28) {
               Image horse = DrawUtil.loadImage("/dynamic_npc/horse");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/horse.sprite", horse, 23, 17, 16, 24, 15));
            }

            if (GameCanvas.stageProgress[2] == 15) {
               Image monk = DrawUtil.loadImage("/dynamic_npc/tangseng");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/tangseng.sprite", monk, 22, 16, 16, 24, 10));
            }

            Image earthGod = DrawUtil.loadImage("/static_npc/tu");
            this.npcs.addElement(new SaleSign(earthGod, 19, 14, 24, 28, 32, false));
            break;
         }
         case 24: {
            Image chief = DrawUtil.loadImage("/static_npc/cunzhang");
            this.npcs.addElement(new SaleSign(chief, 8, 10, 16, 24, 4, false));
            Image baby = DrawUtil.loadImage("/static_npc/xiaobao");
            this.npcs.addElement(new SaleSign(baby, 10, 11, 16, 16, 5, false));
            // The MapActor on map 24 is present only while stageProgress[1] is below 23;
            // updateScene blocks input on entry at exactly 23.
            if (GameCanvas.stageProgress[1] < 23) {
               Image monk = DrawUtil.loadImage("/dynamic_npc/tangseng");
               this.npcSprites.addElement(new MapActor("/dynamic_npc/tangseng.sprite", monk, 9, 14, 16, 24, 10));
            }
            break;
         }
         case 32:
            // Map 32's MapActor appears at stageProgress[1] 1, the value updateScene checks before
            // it advances the counter on the way in.
            if (GameCanvas.stageProgress[1] == 1) {
               Image image = DrawUtil.loadImage("/spx/lvniang");
               this.npcSprites.addElement(new MapActor("/spx/lvniang.sprite", image, 10, 4, 16, 24, 2));
            }
            break;
         case 33: {
            Image road = DrawUtil.loadImage("/obj/road");
            this.npcs.addElement(new SaleSign(road, 2, 15, 16, 16, 6, false));
            this.npcs.addElement(new SaleSign(road, 7, 13, 16, 16, 7, false));
            break;
         }
         case 38: {
            Image road = DrawUtil.loadImage("/obj/road");
            this.npcs.addElement(new SaleSign(road, 3, 11, 16, 16, 8, false));
            this.npcs.addElement(new SaleSign(road, 9, 11, 16, 16, 9, false));
            break;
         }
         case 40: {
            Image road = DrawUtil.loadImage("/obj/road");
            this.npcs.addElement(new SaleSign(road, 9, 12, 16, 16, 10, false));
            break;
         }
         case 41: {
            Image npc5 = DrawUtil.loadImage("/static_npc/5");
            this.npcs.addElement(new SaleSign(npc5, 3, 16, 16, 20, 11, false));
            Image npc6 = DrawUtil.loadImage("/static_npc/6");
            this.npcs.addElement(new SaleSign(npc6, 3, 14, 16, 20, 12, false));
            Image npc7 = DrawUtil.loadImage("/static_npc/7");
            this.npcs.addElement(new SaleSign(npc7, 4, 15, 16, 20, 13, false));
            Image npc8 = DrawUtil.loadImage("/static_npc/8");
            this.npcs.addElement(new SaleSign(npc8, 2, 15, 16, 20, 14, false));
            Image npc9 = DrawUtil.loadImage("/static_npc/9");
            this.npcs.addElement(new SaleSign(npc9, 10, 4, 16, 20, 15, false));
            this.npcs.addElement(new SaleSign(npc6, 15, 26, 16, 20, 16, false));
            this.npcs.addElement(new SaleSign(npc6, 15, 16, 16, 20, 17, false));
            this.npcs.addElement(new SaleSign(npc6, 8, 14, 16, 20, 18, false));
            this.npcs.addElement(new SaleSign(npc6, 11, 14, 16, 20, 19, false));
            Image earthGod = DrawUtil.loadImage("/static_npc/tu");
            this.npcs.addElement(new SaleSign(earthGod, 5, 25, 24, 28, 32, false));
            // At stageProgress[3] 34, map 41 loads guanyinImages. render's talk scene also runs on
            // map 41, and because the counter exceeds 33 it pins the image to the camera.
            if (GameCanvas.stageProgress[3] == 34) {
               this.guanyinImages = new Image[2];

               for(int index = 0; index < 2; ++index) {
                  this.guanyinImages[index] = DrawUtil.loadImage((new StringBuffer("/static_npc/guanyin")).append(index).toString());
               }
            }
            break;
         }
         default:
            break;
      }

      System.gc();
   }

   /**
    * Chooses the tileset and weather image by map group, builds both layers from baseTiles and
    * topTiles, then drops the tileset field. Every index from 0 to 50 falls in a case. Any other
    * index leaves tileset null, and TiledLayer's constructor throws NullPointerException on a null
    * image.
    */
   private void loadTileLayers(int mapIndex) {
      // Old references are cleared and collected before the new tileset is loaded.
      this.tileset = null;
      this.baseLayer = null;
      this.topLayer = null;
      this.rainImage = null;
      System.gc();
      switch(mapIndex) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 9:
         case 10:
         case 11:
         case 13:
            this.tileset = DrawUtil.loadImage("/maptile/7");
            this.rainImage = DrawUtil.loadImage("/rain/hb1");
            break;
         case 5:
         case 6:
         case 7:
         case 8:
         case 12:
            this.tileset = DrawUtil.loadImage("/maptile/6");
            this.rainImage = DrawUtil.loadImage("/rain/hb0");
            break;
         case 14:
         case 15:
         case 20:
         case 21:
         case 22:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
            this.tileset = DrawUtil.loadImage("/maptile/5");
            this.rainImage = DrawUtil.loadImage("/rain/hb2");
            break;
         case 16:
         case 17:
         case 18:
         case 19:
         case 23:
            this.tileset = DrawUtil.loadImage("/maptile/4");
            this.rainImage = DrawUtil.loadImage("/rain/hb0");
            break;
         // Map 24 has no weather image, so render draws no particles there.
         case 24:
            this.tileset = DrawUtil.loadImage("/maptile/1");
            break;
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
            this.tileset = DrawUtil.loadImage("/maptile/3");
            this.rainImage = DrawUtil.loadImage("/rain/hb2");
            break;
         default:
            break;
      }

      // Width comes from the length of row 0; this matches the loader, which allocates every row
      // with the same column count.
      this.mapWidth = (byte)this.baseTiles[0].length;
      this.mapHeight = (byte)this.baseTiles.length;
      // Both layers use 16×16 cells from the same tileset, matching the <<4 and >>4 conversions
      // used throughout.
      this.baseLayer = new TiledLayer(this.mapWidth, this.mapHeight, this.tileset, 16, 16);
      this.topLayer = new TiledLayer(this.mapWidth, this.mapHeight, this.tileset, 16, 16);

      // This must run after the .map file has filled baseTiles and topTiles. Layer cells are
      // addressed (col, row), while the arrays are indexed [row][col].
      for(int col = 0; col < this.mapWidth; ++col) {
         for(int row = 0; row < this.mapHeight; ++row) {
            // TiledLayer treats 0 as an empty cell, positive values as static tiles of the
            // tileset, and negative values as animated tiles.
            this.baseLayer.setCell(col, row, this.baseTiles[row][col]);
            this.topLayer.setCell(col, row, this.topTiles[row][col]);
         }
      }

      // The layers keep their own reference to the image, so only this field is released.
      this.tileset = null;
      System.gc();
   }

   /**
    * Puts the hero at tile (tileX, tileY) and centers the view on that point, clamped to the map.
    * For example, tile (8,16) gives hero pixel (128,256) and camera (8,96); on a 15×20-tile map
    * (240×320 pixels) the right and bottom clamps pull the camera to (0,0).
    */
   public final void followPlayer(Hero hero, int tileX, int tileY) {
      int pixelWidth = this.mapWidth << 4;
      int pixelHeight = this.mapHeight << 4;
      int x = tileX << 4;
      int y = tileY << 4;
      hero.setPosition(x, y);
      // 120 and 160 are half of the 240×320 view, so the hero's top-left corner lands at the view
      // center.
      x -= 120;
      y -= 160;
      // The left and top clamps come first, so on a map smaller than the view the right and bottom
      // clamps win and the camera goes negative; for example, 12 columns give 192 − 240 = −48.
      if (x < 0) {
         x = 0;
      }

      if (y < 0) {
         y = 0;
      }

      if (x + 240 > pixelWidth) {
         x = pixelWidth - 240;
      }

      if (y + 320 > pixelHeight) {
         y = pixelHeight - 320;
      }

      this.cameraX = x;
      this.cameraY = y;
      this.baseLayer.setPosition(-this.cameraX, -this.cameraY);
      this.topLayer.setPosition(-this.cameraX, -this.cameraY);
      // Updating lastCamera here makes a later restoreCamera return to this view rather than the
      // previous map's.
      this.lastCameraX = this.cameraX;
      this.lastCameraY = this.cameraY;
      this.gameState.updateScrollOffsets();
   }

   /**
    * Uses the same clamping as followPlayer, but starts from a pixel point and leaves the hero
    * where it is. smoothCamera calls it on every pan step, and scripted transitions use it to
    * frame a scene.
    */
   public final void centerCamera(int x, int y) {
      int pixelWidth = this.mapWidth << 4;
      int pixelHeight = this.mapHeight << 4;
      x -= 120;
      y -= 160;
      if (x < 0) {
         x = 0;
      }

      if (y < 0) {
         y = 0;
      }

      if (x + 240 > pixelWidth) {
         x = pixelWidth - 240;
      }

      if (y + 320 > pixelHeight) {
         y = pixelHeight - 320;
      }

      this.cameraX = x;
      this.cameraY = y;
      this.baseLayer.setPosition(-this.cameraX, -this.cameraY);
      this.topLayer.setPosition(-this.cameraX, -this.cameraY);
      this.lastCameraX = this.cameraX;
      this.lastCameraY = this.cameraY;
      this.gameState.updateScrollOffsets();
   }

   /**
    * Draws one frame in fixed order: tile layers, exit arrows, drops, boxes, NPCs, enemies, props
    * behind the hero, the hero, props in front, map-8 and talk-scene images, skill effects, HP
    * bars, minions, particles and the banner. It also advances NPC, enemy, effect and minion logic
    * and several stageProgress steps. It may call loadMap mid-frame, after which the rest of the
    * frame draws with the new map's data. skillIcons is passed only to the drawEmotes calls of
    * enemies and minions.
    */
   public final void render(Graphics g, Image[] skillIcons) {
      this.baseLayer.paint(g);
      this.topLayer.paint(g);
      // The visible range is 15 by 20 tiles plus one to cover a partly shown tile, clamped to the
      // map; with cameraX 40, startCol is 2 and endCol 18.
      int startCol = this.cameraX >> 4;
      int startRow = this.cameraY >> 4;
      int endCol = startCol + 15 + 1;
      int endRow = startRow + 20 + 1;
      if (endCol > this.mapWidth) {
         endCol = this.mapWidth;
      }

      if (endRow > this.mapHeight) {
         endRow = this.mapHeight;
      }

      g.setColor(16711680);

      // bobbing arrows over the visible exit cells
      for(int col = startCol; col < endCol; ++col) {
         // eventData is [row][col], so row indexes the outer array here.
         for(int row = startRow; row < endRow; ++row) {
            int event;
            if ((event = this.eventData[row][col]) != 0) {
               // The 2-pixel inset places the 11-pixel arrow inside the 16-pixel cell.
               int x = (col << 4) - this.cameraX + 2;
               int y = (row << 4) - this.cameraY + 2;
               // Codes 1, 5 and 7 use the first 11×11 frame of the arrow strip and bob downward
               // with animFrame. Code 2 uses the frame at x 11 and bobs up, code 3 the frame at x
               // 22 moving right, and code 4 the frame at x 33 moving left. Other codes draw
               // nothing.
               switch(event) {
                  case 1:
                  case 5:
                  case 7:
                     DrawUtil.drawImageClipped(g, this.arrowImage, x, y + GameCanvas.animFrame, 0, 0, 11, 11);
                     break;
                  case 2:
                     DrawUtil.drawImageClipped(g, this.arrowImage, x, y - GameCanvas.animFrame, 11, 0, 11, 11);
                     break;
                  case 3:
                     DrawUtil.drawImageClipped(g, this.arrowImage, x + GameCanvas.animFrame, y, 22, 0, 11, 11);
                     break;
                  case 4:
                     DrawUtil.drawImageClipped(g, this.arrowImage, x - GameCanvas.animFrame, y, 33, 0, 11, 11);
                     break;
                  default:
                     break;
               }
            }
         }
      }

      FloatingItem spark;
      // Drops are only drawn here; updateScene collects them.
      if (this.sparks.size() > 0) {
         for(int index = 0; index < this.sparks.size(); ++index) {
            (spark = (FloatingItem)this.sparks.elementAt(index)).draw(g, this);
         }
      }

      Marker marker;
      int boxCount = this.boxes.size();
      if (boxCount > 0) {
         for(int index = 0; index < boxCount; ++index) {
            // Boxes outlive map changes, so each is drawn only when its value matches the current
            // map.
            if ((marker = (Marker)this.boxes.elementAt(index)).getValue() == this.mapId) {
               marker.draw(g, this);
            }
         }
      }

      SaleSign sign;
      int npcCount = this.npcs.size();
      if (npcCount > 0) {
         // Each sign draws itself and then its cell flashes, using faceImage.
         for(int index = 0; index < npcCount; ++index) {
            (sign = (SaleSign)this.npcs.elementAt(index)).draw(g, this);
            sign.drawCellFlashes(this, g, this.faceImage);
         }
      }

      MapActor actor;
      int actorCount = this.npcSprites.size();
      if (actorCount > 0) {
         // Animated NPCs are updated during render with the hero, props and topLayer, then drawn
         // with their flash.
         for(int index = 0; index < actorCount; ++index) {
            (actor = (MapActor)this.npcSprites.elementAt(index)).update(this, this.player, this.objects, this.topLayer);
            actor.draw(g, this);
            actor.drawFlash(this, g, this.faceImage);
         }
      }

      Actor sprite;
      int spriteCount = this.sprites.size();
      if (spriteCount > 0) {
         // Each enemy gets the full set of lists, so its update can act on the hero, boxes, props,
         // other enemies, topLayer and skill effects before it is drawn.
         for(int index = 0; index < spriteCount; ++index) {
            (sprite = (Actor)this.sprites.elementAt(index)).update(this, this.player, this.boxes, this.objects, this.sprites, this.topLayer, this.companions);
            sprite.draw(g, this);
            sprite.drawEmotes(this, g, skillIcons);
         }

         // This pass reads size() on each step because it removes elements. An enemy no longer
         // visible leaves a drop of randomInt((mapId×2)+10, true) + mapId, for example
         // randomInt(50, true) + 20 on map 20. A second drop follows when chance(40 + mapId)
         // passes. No drops are made while input is blocked.
         for(int index = 0; index < this.sprites.size(); ++index) {
            if (!(sprite = (Actor)this.sprites.elementAt(index)).isVisible()) {
               if (!GameCanvas.inputBlocked) {
                  int amount = DrawUtil.randomInt((this.mapId << 1) + 10, true) + this.mapId;
                  this.sparks.addElement(new FloatingItem(this.starImage, sprite.getX() + 4, sprite.getY() + 8, amount, 0));
                  if (DrawUtil.chance(40 + this.mapId)) {
                     this.sparks.addElement(new FloatingItem(this.starImage, sprite.getX() + 4, sprite.getY() + 8, 1, DrawUtil.randomInt(3, true) + 1));
                  }
               }

               this.sprites.removeElementAt(index);
               // Counts toward the hero's kill tally only for enemies whose Z order equals the
               // accepted kill quest's number plus 32.
               if (sprite.getZOrder() == this.player.getQuestsDone() + 32) {
                  this.player.countKill();
               }
            }
         }
      }

      // Props are split around the hero by their bottom edge. A prop whose bottom lies above the
      // hero's foot line is drawn first and appears behind; one whose bottom is equal or lower is
      // drawn after and covers the hero. With foot Y 200, a bottom of 180 is behind and a bottom
      // of 200 is in front.
      int objectCount = this.objects.size();

      Prop prop;
      for(int index = 0; index < objectCount; ++index) {
         if ((prop = (Prop)this.objects.elementAt(index)).getBottom() < this.player.getFootY()) {
            prop.draw(g, this);
         }
      }

      this.player.draw(g, this);

      for(int index = 0; index < objectCount; ++index) {
         if ((prop = (Prop)this.objects.elementAt(index)).getBottom() >= this.player.getFootY()) {
            prop.draw(g, this);
         }
      }

      // The hero's flash comes after the props, so the props never cover it.
      this.player.drawFlash(this, g, this.faceImage);
      // On map 8, stageProgress[0] drives a scripted scene with the four monk images; values not
      // listed draw none of them.
      if (this.mapId == 8) {
         switch(GameCanvas.stageProgress[0]) {
            case 102:
            case 103:
            case 104:
            case 110:
               // Stage 110 counts shakeCounter up each frame and advances once the counter passes
               // 10, which takes 11 frames when the counter starts at 0.
               if (GameCanvas.stageProgress[0] == 110) {
                  ++this.shakeCounter;
                  if (this.shakeCounter > 10) {
                     ++GameCanvas.stageProgress[0];
                  }
               }

               // Drawing only on odd animFrame values makes the images blink.
               if (GameCanvas.animFrame % 2 != 0) {
                  for(int index = 0; index < 4; ++index) {
                     // (3 + 2i) × 16 places the four images at x 48, 80, 112 and 144, y 224, in
                     // map pixels.
                     g.drawImage(this.monkImages[index], (3 + (index << 1) << 4) - this.cameraX, 224 - this.cameraY, 0);
                  }
               }
               break;
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
               // Stages 105 to 109 show the same four images steadily at the same spots.
               for(int index = 0; index < 4; ++index) {
                  g.drawImage(this.monkImages[index], (3 + (index << 1) << 4) - this.cameraX, 224 - this.cameraY, 0);
               }
               break;
            case 111:
               for(int index = 0; index < 3; ++index) {
                  // (i + 5) × 16 − 8 places three images at x 72, 88 and 104, y 144; image 3 stays
                  // at (144, 224).
                  g.drawImage(this.monkImages[index], (index + 5 << 4) - this.cameraX - 8, 144 - this.cameraY, 0);
               }

               g.drawImage(this.monkImages[3], 144 - this.cameraX, 224 - this.cameraY, 0);
               // Stage 111 counts shakeCounter down from what stage 110 left (11 from a start of
               // 0) and draws a 17×18 cut of faceImage above each of the three images. The frame
               // in which the counter drops below 0 advances the stage, so in that case the stage
               // lasts 12 frames.
               if (this.shakeCounter >= 0) {
                  --this.shakeCounter;

                  for(int index = 0; index < 3; ++index) {
                     DrawUtil.drawImageClipped(g, this.faceImage, (index + 5 << 4) - this.cameraX + 16 - 8, 144 - this.cameraY - 15, 0, 0, 17, 18);
                  }

                  if (this.shakeCounter < 0) {
                     ++GameCanvas.stageProgress[0];
                  }
               }
               break;
            case 112:
            case 113:
            case 114:
               // Stages 112 to 114 hold the layout of stage 111 without the faceImage cuts.
               for(int index = 0; index < 3; ++index) {
                  g.drawImage(this.monkImages[index], (index + 5 << 4) - this.cameraX - 8, 144 - this.cameraY, 0);
               }

               g.drawImage(this.monkImages[3], 144 - this.cameraX, 224 - this.cameraY, 0);
               break;
            case 115:
               // Stage 115 counts up again from the −1 left by stage 111, so it advances after 12
               // frames; image 3 blinks meanwhile.
               ++this.shakeCounter;
               if (this.shakeCounter > 10) {
                  ++GameCanvas.stageProgress[0];
               }

               for(int index = 0; index < 3; ++index) {
                  g.drawImage(this.monkImages[index], (index + 5 << 4) - this.cameraX - 8, 144 - this.cameraY, 0);
               }

               if (GameCanvas.animFrame % 2 != 0) {
                  g.drawImage(this.monkImages[3], 144 - this.cameraX, 224 - this.cameraY, 0);
               }
               break;
            case 116:
            case 117:
            case 118:
               // From stage 116 all four images stand in one row at y 144, x 72 to 120.
               for(int index = 0; index < 4; ++index) {
                  g.drawImage(this.monkImages[index], (index + 5 << 4) - this.cameraX - 8, 144 - this.cameraY, 0);
               }
               break;
            case 119:
               // Stage 119 jitters the four images by randomInt(15, false) while shakeCounter
               // counts down. Below 0 it deactivates the hero, loads map 12, frames (128, 96) and
               // advances the stage, all within this render call.
               for(int index = 0; index < 4; ++index) {
                  g.drawImage(this.monkImages[index], (index + 5 << 4) - this.cameraX - 8 + DrawUtil.randomInt(15, false), 144 - this.cameraY, 0);
               }

               if (this.shakeCounter >= 0) {
                  --this.shakeCounter;
               }

               if (this.shakeCounter < 0) {
                  this.player.setActive(false);
                  this.loadMap(12);
                  this.centerCamera(128, 96);
                  ++GameCanvas.stageProgress[0];
               }
               break;
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
               // Stages 135 to 139 show the same jitter without a timer, so they advance only
               // through code outside render.
               for(int index = 0; index < 4; ++index) {
                  g.drawImage(this.monkImages[index], (index + 5 << 4) - this.cameraX - 8 + DrawUtil.randomInt(15, false), 144 - this.cameraY, 0);
               }
               break;
            case 140:
            case 141:
            case 142:
               // Stages 140 to 142 line the four images up at x 48 to 144, y 176.
               for(int index = 0; index < 4; ++index) {
                  g.drawImage(this.monkImages[index], (3 + (index << 1) << 4) - this.cameraX, 176 - this.cameraY, 0);
               }
               break;
            default:
               break;
         }
      }

      talkScene: {
         // The talk scene runs on map 12, on map 41, and on map 8 once stageProgress[0] is past
         // 154.
         if (this.mapId != 12 && (this.mapId != 8 || GameCanvas.stageProgress[0] <= 154) && this.mapId != 41) {
            break talkScene;
         }

         // Once stageProgress[3] exceeds 33, the guanyinImages frame is pinned to the camera's
         // top-left corner with frame 1, and the stage steps below are skipped.
         if (GameCanvas.stageProgress[3] > 33) {
            this.talkX = this.cameraX;
            this.talkY = this.cameraY;
            this.talkFrame = 1;
         } else {
            switch(GameCanvas.stageProgress[0]) {
               case 120:
                  // Stage 120 raises the image 6 pixels per frame. From the initial talkY of 320
                  // it reaches 128 after 32 frames; 128 is not above 128, so the stage advances.
                  if (this.talkY > 128) {
                     this.talkY -= 6;
                  } else {
                     ++GameCanvas.stageProgress[0];
                  }
                  break;
               // Stage 134 lowers the image 6 pixels per frame until talkY reaches the map's pixel
               // height. It then reloads map 8, reactivates the hero and frames (112, 0). Breaking
               // out of the block skips drawing for this frame, since loadNpcs has just replaced
               // the images.
               case 134:
                  this.talkFrame = 1;
                  if (this.talkY < this.mapHeight << 4) {
                     this.talkY += 6;
                     break;
                  }

                  ++GameCanvas.stageProgress[0];
                  this.loadMap(8);
                  this.player.setActive(true);
                  this.centerCamera(112, 0);
                  break talkScene;
               case 156:
                  // Stage 156 blinks both images. Odd frames place them at (80, 48) and (112, 80)
                  // and count shakeCounter up, and even frames move both x values to −100. The
                  // stage advances once the counter passes 5.
                  if (GameCanvas.animFrame % 2 != 0) {
                     this.talkX = 80;
                     this.talkY = 48;
                     this.talkFrame = 1;
                     this.talkTargetX = 112;
                     this.talkTargetY = 80;
                     ++this.shakeCounter;
                     if (this.shakeCounter > 5) {
                        ++GameCanvas.stageProgress[0];
                     }
                  } else {
                     this.talkX = -100;
                     this.talkTargetX = -100;
                  }
                  break;
               case 164:
                  // Stage 164 toggles ruleiImage between y 96 and 80 on odd frames, pushing the
                  // hero down 2 pixels on each move to 96. It counts shakeCounter down and
                  // advances when the counter drops below 0.
                  if (GameCanvas.animFrame % 2 != 0) {
                     if (this.talkTargetY < 96) {
                        this.talkTargetY = 96;
                        this.player.setY(this.player.getY() + 2);
                     } else {
                        this.talkTargetY = 80;
                        --this.shakeCounter;
                        if (this.shakeCounter < 0) {
                           ++GameCanvas.stageProgress[0];
                        }
                     }
                  }
                  break;
               case 172:
                  // Stage 172 drops ruleiImage 8 pixels per frame. From 80 it passes 104 on the
                  // fourth frame (112); then the hero gets animation 4, the stage advances and y
                  // returns to 80.
                  this.talkTargetY += 8;
                  if (this.talkTargetY > 104) {
                     this.player.setAnimIndex(4);
                     ++GameCanvas.stageProgress[0];
                     this.talkTargetY = 80;
                  }
                  break;
               default:
                  break;
            }
         }

         // Both images bob by half of animFrame, and each is drawn only when its map loaded it.
         if (this.ruleiImage != null) {
            g.drawImage(this.ruleiImage, this.talkTargetX - this.cameraX, this.talkTargetY - this.cameraY + (GameCanvas.animFrame >> 1), 0);
         }

         if (this.guanyinImages != null) {
            g.drawImage(this.guanyinImages[this.talkFrame], this.talkX - this.cameraX, this.talkY - this.cameraY + (GameCanvas.animFrame >> 1), 0);
         }
      }

      SkillEffect effect;
      int effectCount = this.companions.size();
      if (effectCount > 0) {
         // Skill effects act on the hero, enemies and minions before they are drawn. The second
         // pass removes the effects no longer alive and reads size() on each step because it
         // removes.
         for(int index = 0; index < effectCount; ++index) {
            (effect = (SkillEffect)this.companions.elementAt(index)).update(this.player, this.sprites, this.monsters);
            effect.draw(g, this);
         }

         for(int index = 0; index < this.companions.size(); ++index) {
            if (!(effect = (SkillEffect)this.companions.elementAt(index)).isAlive()) {
               this.companions.removeElementAt(index);
            }
         }
      }

      Actor hpSprite;
      int hpCount = this.sprites.size();
      if (hpCount > 0) {
         // HP bars and damage effects are drawn after props and skill effects so they stay on top;
         // each enemy passes its own getLastDamage value.
         for(int index = 0; index < hpCount; ++index) {
            (hpSprite = (Actor)this.sprites.elementAt(index)).drawHpBar(g, this);
            hpSprite.drawEffect(g, this, hpSprite.getLastDamage());
         }
      }

      Minion minion;
      int minionCount = this.monsters.size();
      if (minionCount > 0) {
         // Minions follow the enemy pattern with smaller drops: randomInt((mapId×2)+10, true)
         // without the added mapId, and a fixed chance(25) for the second drop.
         for(int index = 0; index < minionCount; ++index) {
            (minion = (Minion)this.monsters.elementAt(index)).update(this, this.player);
            minion.draw(g, this);
            minion.drawEmotes(this, g, skillIcons);
         }

         for(int index = 0; index < this.monsters.size(); ++index) {
            if (!(minion = (Minion)this.monsters.elementAt(index)).isVisible()) {
               if (!GameCanvas.inputBlocked) {
                  int amount = DrawUtil.randomInt((this.mapId << 1) + 10, true);
                  this.sparks.addElement(new FloatingItem(this.starImage, minion.getX() + 4, minion.getY() + 8, amount, 0));
                  if (DrawUtil.chance(25)) {
                     this.sparks.addElement(new FloatingItem(this.starImage, minion.getX() + 4, minion.getY() + 8, 1, DrawUtil.randomInt(3, true) + 1));
                  }
               }

               this.monsters.removeElementAt(index);
               if (minion.getZOrder() == this.player.getQuestsDone() + 32) {
                  this.player.countKill();
               }
            }
         }
      }

      // Particles run only on maps with a weather image, and they are updated here, once per
      // render.
      if (this.rainImage != null) {
         for(int index = 0; index < this.effects.length; ++index) {
            this.effects[index].update();
            this.effects[index].draw(g, this.rainImage);
         }
      }

      if (this.messageTimer > 0) {
         --this.messageTimer;
         // The banner is right-aligned to the 240-pixel view. Its width is name length × charWidth
         // + 6, so a 4-character name with charWidth 12 gives 54 and the panel starts at x 186,
         // with 3 pixels of padding around the text.
         int panelWidth = GameData.mapNames[this.mapId].length() * GameData.charWidth + 6;
         DrawUtil.drawPanel(g, 240 - panelWidth, 0, panelWidth, GameData.fontHeight + 6);
         DrawUtil.drawOutlinedText(g, GameData.mapNames[this.mapId], 240 - panelWidth + 3, 3, 16768815, 12846855, 0);
      }

      // On map 14 the canvas draws a talk icon at map pixel (160, 32) until stageProgress[0]
      // reaches 196.
      if (this.mapId == 14 && GameCanvas.stageProgress[0] < 196) {
         this.gameState.drawTalkIcon(g, 160 - this.cameraX, 32 - this.cameraY);
      }

   }

   /**
    * Converts a map-pixel point to a cell and returns its event code. Only the row is clamped: a
    * point below the last row reads the last row, so y 330 on a 20-row map gives row 20, clamped
    * to 19. The x value is not clamped.
    */
   private int getEventAt(int x, int y) {
      x >>= 4;
      y >>= 4;
      if (y > this.mapHeight - 1) {
         y = this.mapHeight - 1;
      }

      return this.eventData[y][x];
   }

   /**
    * Returns the camera to the last snapshot and repositions both layers; unlike setCameraX/Y, it
    * takes effect at once.
    */
   public final void restoreCamera() {
      this.cameraX = this.lastCameraX;
      this.cameraY = this.lastCameraY;
      this.baseLayer.setPosition(-this.cameraX, -this.cameraY);
      this.topLayer.setPosition(-this.cameraX, -this.cameraY);
   }

   /**
    * Advances the world by one frame. During a pan it steps the camera and updates only the hero.
    * Otherwise it snapshots the camera, updates the hero, collects drops and applies the camera to
    * both layers. Unless input is blocked or savedFlag is set, it then checks the event codes
    * under the hero's leading edge and jumps to the mapped destination. The layer shake is applied
    * last in both modes, so it overrides the layer position set earlier.
    */
   public final void updateScene() {
      if (this.cameraMoving) {
         this.smoothCamera();
         this.player.update(this, this.sprites, this.monsters, this.companions, this.topLayer, this.objects, this.boxes, this.npcs, this.npcSprites);
      } else {
         // The snapshot is taken before the hero update, so restoreCamera undoes any camera change
         // made during that update.
         this.lastCameraX = this.cameraX;
         this.lastCameraY = this.cameraY;
         this.player.update(this, this.sprites, this.monsters, this.companions, this.topLayer, this.objects, this.boxes, this.npcs, this.npcSprites);
         this.player.pickUp(this.sparks);
         // Camera values changed through setCameraX/Y reach the layers only here.
         this.baseLayer.setPosition(-this.cameraX, -this.cameraY);
         this.topLayer.setPosition(-this.cameraX, -this.cameraY);
         Hero hero = this.player;
         if (!GameCanvas.inputBlocked && !GameCanvas.savedFlag) {
            int first = 0;
            int second = 0;
            int middle = 0;
            int width = hero.getWidth();
            int height = hero.getHeight();
            switch(hero.getState()) {
               case 0:
                  first = this.getEventAt(hero.getX() + 4, hero.getY() + 8);
                  second = this.getEventAt(hero.getX() + width - 4, hero.getY() + 8);
                  middle = this.getEventAt(hero.getX() + (width >> 1), hero.getY() + 8);
                  break;
               case 1:
                  first = this.getEventAt(hero.getX() + 4, hero.getY() + height);
                  second = this.getEventAt(hero.getX() + width - 4, hero.getY() + height);
                  middle = this.getEventAt(hero.getX() + (width >> 1), hero.getY() + height);
                  break;
               case 2:
                  first = this.getEventAt(hero.getX(), hero.getY() + 8);
                  second = this.getEventAt(hero.getX(), hero.getY() + 8);
                  middle = this.getEventAt(hero.getX(), hero.getY() + height - 4);
                  break;
               case 3:
                  first = this.getEventAt(hero.getX() + width - 4, hero.getY() + 8);
                  second = this.getEventAt(hero.getX() + width - 4, hero.getY() + 8);
                  middle = this.getEventAt(hero.getX() + width - 4, hero.getY() + height - 4);
                  break;
               default:
                  break;
            }

            // the highest event code under the hero's leading edge picks the exit
            int exit = first > second ? (first > middle ? first : middle) : (second > middle ? second : middle);
            // For example, first 0, second 3 and middle 0 give exit 3. The switch below is a table
            // from current map and exit code to a destination; pairs not listed do nothing, so the
            // hero can stand on such a cell.
            if (exit != 0) {
               switch(this.mapId) {
                  case 0:
                     switch(exit) {
                        case 1:
                           this.loadMap(1);
                           // Each jump calls loadMap before followPlayer, because followPlayer
                           // clamps against the new map's size; here the hero also gets animation
                           // frame 7.
                           this.followPlayer(hero, 8, 16);
                           hero.setAnimFrame(7);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 1:
                     switch(exit) {
                        case 1:
                           this.loadMap(5);
                           this.followPlayer(hero, 8, 26);
                           break;
                        case 2:
                           this.loadMap(0);
                           this.followPlayer(hero, 7, 1);
                           break;
                        case 3:
                           this.loadMap(2);
                           this.followPlayer(hero, 27, 23);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 2:
                     switch(exit) {
                        case 4:
                           this.loadMap(1);
                           this.followPlayer(hero, 1, 6);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 5:
                     switch(exit) {
                        case 1:
                           this.loadMap(6);
                           this.followPlayer(hero, 9, 27);
                           break;
                        case 2:
                           this.loadMap(1);
                           this.followPlayer(hero, 7, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 6:
                     switch(exit) {
                        case 1:
                           this.loadMap(7);
                           // At stage 69, the jump to map 7 sets savedFlag, blocks input, places
                           // the hero at (7, 12) and moves to stage 70. loadMap(7) has already run
                           // with 69, so map 7 gets its Guard and the extra MapActor.
                           if (GameCanvas.stageProgress[0] == 69) {
                              GameCanvas.setSavedFlag(true);
                              this.followPlayer(hero, 7, 12);
                              GameCanvas.inputBlocked = true;
                              ++GameCanvas.stageProgress[0];
                              break;
                           }

                           this.followPlayer(hero, 7, 17);
                           break;
                        case 2:
                           this.loadMap(5);
                           this.followPlayer(hero, 9, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 7:
                     switch(exit) {
                        case 1:
                           // Map 8 is gated on hero.level: below 10, only a message is shown and
                           // the hero stays.
                           if (hero.level < 10) {
                              GameCanvas.showMessage("\u3000\u3000\u3000\u3000\u5371\u9669\u3000\u3000\u3000\u3000\u3000\u6ee1\u5341\u7ea7\u8005\u65b9\u53ef\u5165\u5185");
                              break;
                           }

                           this.loadMap(8);
                           // Entry to map 8 sets a pixel position directly and blocks input
                           // without moving the camera.
                           hero.setPosition(112, 272);
                           GameCanvas.inputBlocked = true;
                           break;
                        case 2:
                           this.loadMap(6);
                           this.followPlayer(hero, 9, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 14:
                     if (exit == 2) {
                        this.loadMap(15);
                        this.followPlayer(hero, 5, 1);
                     }
                     break;
                  case 15:
                     switch(exit) {
                        case 1:
                           this.loadMap(14);
                           this.followPlayer(hero, 7, 17);
                           break;
                        case 4:
                           this.loadMap(16);
                           this.followPlayer(hero, 1, 15);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 16:
                     switch(exit) {
                        case 3:
                           this.loadMap(15);
                           this.followPlayer(hero, 18, 8);
                           break;
                        case 4:
                           this.loadMap(17);
                           this.followPlayer(hero, 1, 11);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 17:
                     switch(exit) {
                        case 1:
                           this.loadMap(19);
                           this.followPlayer(hero, 3, 19);
                           break;
                        case 2:
                           this.loadMap(20);
                           this.followPlayer(hero, 7, 1);
                           break;
                        case 3:
                           this.loadMap(16);
                           this.followPlayer(hero, 20, 3);
                           break;
                        case 4:
                           this.loadMap(18);
                           this.followPlayer(hero, 1, 16);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 18:
                     switch(exit) {
                        case 3:
                           this.loadMap(17);
                           this.followPlayer(hero, 28, 20);
                           break;
                        case 4:
                           this.loadMap(22);
                           this.followPlayer(hero, 1, 13);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 19:
                     switch(exit) {
                        case 1:
                           // At stage 231, input is blocked and loadMap(23) runs before the
                           // increment, so map 23 still sees 231 and adds its two MapActors.
                           if (GameCanvas.stageProgress[0] == 231) {
                              GameCanvas.inputBlocked = true;
                              this.loadMap(23);
                              ++GameCanvas.stageProgress[0];
                              this.followPlayer(hero, 16, 20);
                              break;
                           }

                           this.loadMap(23);
                           this.followPlayer(hero, 14, 22);
                           break;
                        case 2:
                           this.loadMap(17);
                           this.followPlayer(hero, 15, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 20:
                     switch(exit) {
                        case 1:
                           this.loadMap(17);
                           this.followPlayer(hero, 5, 22);
                           break;
                        case 2:
                           this.loadMap(21);
                           this.followPlayer(hero, 4, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 21:
                     if (exit == 1) {
                        this.loadMap(20);
                        this.followPlayer(hero, 5, 22);
                     }
                     break;
                  case 22:
                     if (exit == 3) {
                        this.loadMap(18);
                        this.followPlayer(hero, 20, 4);
                        break;
                     }

                     if (exit == 7) {
                        // The way to map 25 opens only once stageProgress[1] is above 0; otherwise
                        // a message is shown.
                        if (GameCanvas.stageProgress[1] > 0) {
                           this.loadMap(25);
                           this.followPlayer(hero, 7, 17);
                           break;
                        }

                        GameCanvas.showMessage("\u5148\u53bb\u4e94\u6307\u6751\u5427");
                     }
                     break;
                  case 23:
                     switch(exit) {
                        case 1:
                           // Exits 1 and 2 of map 23 are gated in opposite ways by
                           // stageProgress[3]. A value above 0 opens exit 1 and closes exit 2, 0
                           // does the reverse, and either closed exit shows the same message.
                           if (GameCanvas.stageProgress[3] > 0) {
                              this.loadMap(33);
                              this.followPlayer(hero, 4, 17);
                              break;
                           }

                           GameCanvas.showMessage("\u609f\u7a7a\u4f60\u771f\u8c03\u76ae\u554a\uff01");
                           break;
                        case 2:
                           if (GameCanvas.stageProgress[3] > 0) {
                              GameCanvas.showMessage("\u609f\u7a7a\u4f60\u771f\u8c03\u76ae\u554a\uff01");
                              break;
                           }

                           this.loadMap(19);
                           this.followPlayer(hero, 13, 1);
                           break;
                        case 5:
                           // Input is blocked at stageProgress[1] 23, the value at which loadNpcs
                           // stops adding map 24's MapActor.
                           if (GameCanvas.stageProgress[1] == 23) {
                              GameCanvas.inputBlocked = true;
                           }

                           this.loadMap(24);
                           this.followPlayer(hero, 7, 15);
                           hero.setFacing(0);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 24:
                     if (exit == 2) {
                        this.loadMap(23);
                        this.followPlayer(hero, 21, 14);
                     }
                     break;
                  case 25:
                     switch(exit) {
                        case 1:
                           this.loadMap(26);
                           this.followPlayer(hero, 9, 17);
                           break;
                        case 2:
                           this.loadMap(22);
                           this.followPlayer(hero, 10, 10);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 26:
                     switch(exit) {
                        case 2:
                           this.loadMap(25);
                           this.followPlayer(hero, 7, 1);
                           break;
                        case 4:
                           this.loadMap(27);
                           this.followPlayer(hero, 1, 17);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 27:
                     switch(exit) {
                        case 1:
                           this.loadMap(28);
                           this.followPlayer(hero, 7, 17);
                           break;
                        case 3:
                           this.loadMap(26);
                           this.followPlayer(hero, 18, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 28:
                     switch(exit) {
                        case 1:
                           this.loadMap(29);
                           this.followPlayer(hero, 7, 17);
                           break;
                        case 2:
                           this.loadMap(27);
                           this.followPlayer(hero, 15, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 29:
                     switch(exit) {
                        case 2:
                           this.loadMap(28);
                           this.followPlayer(hero, 7, 5);
                           break;
                        case 4:
                           this.loadMap(30);
                           this.followPlayer(hero, 1, 16);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 30:
                     switch(exit) {
                        case 3:
                           this.loadMap(29);
                           this.followPlayer(hero, 13, 7);
                           break;
                        case 4:
                           this.loadMap(31);
                           this.followPlayer(hero, 14, 27);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 31:
                     switch(exit) {
                        case 1:
                           this.loadMap(32);
                           // At stageProgress[1] 1, the load runs first so that loadNpcs adds the
                           // MapActor; then the counter moves to 2 and the hero goes to pixel
                           // (128, 272). The camera then pans from tile (8, 17) to (8, 5), that is
                           // from y 272 to 80 in 48 steps of 4 pixels.
                           if (GameCanvas.stageProgress[1] == 1) {
                              GameCanvas.setSavedFlag(true);
                              GameCanvas.inputBlocked = true;
                              ++GameCanvas.stageProgress[1];
                              hero.setPosition(128, 272);
                              this.centerCamera(128, 272);
                              this.startCameraMove(8, 17, 8, 5);
                              break;
                           }

                           this.followPlayer(hero, 8, 17);
                           break;
                        case 2:
                           this.loadMap(30);
                           this.followPlayer(hero, 23, 15);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 32:
                     if (exit == 2) {
                        this.loadMap(31);
                        this.followPlayer(hero, 14, 1);
                     }
                     break;
                  case 33:
                     switch(exit) {
                        case 1:
                           this.loadMap(34);
                           this.followPlayer(hero, 17, 17);
                           break;
                        case 2:
                           this.loadMap(23);
                           this.followPlayer(hero, 2, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 34:
                     switch(exit) {
                        case 1:
                           this.loadMap(35);
                           this.followPlayer(hero, 7, 17);
                           break;
                        case 2:
                           this.loadMap(33);
                           this.followPlayer(hero, 9, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 35:
                     switch(exit) {
                        case 1:
                           this.loadMap(36);
                           this.followPlayer(hero, 8, 17);
                           break;
                        case 2:
                           this.loadMap(34);
                           this.followPlayer(hero, 10, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 36:
                     switch(exit) {
                        case 2:
                           this.loadMap(35);
                           this.followPlayer(hero, 12, 1);
                           break;
                        case 4:
                           this.loadMap(37);
                           this.followPlayer(hero, 1, 4);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 37:
                     switch(exit) {
                        case 3:
                           this.loadMap(36);
                           this.followPlayer(hero, 18, 5);
                           break;
                        case 4:
                           this.loadMap(38);
                           this.followPlayer(hero, 1, 13);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 38:
                     switch(exit) {
                        case 1:
                           this.loadMap(41);
                           this.followPlayer(hero, 9, 26);
                           // Map 41 is built before stageProgress[3] moves from 1 to 2, so
                           // loadNpcs sees 1. Exit 2 below requires the counter to be past 1.
                           if (GameCanvas.stageProgress[3] == 1) {
                              GameCanvas.inputBlocked = true;
                              ++GameCanvas.stageProgress[3];
                           }
                           break;
                        case 2:
                           if (GameCanvas.stageProgress[3] > 1) {
                              this.loadMap(39);
                              this.followPlayer(hero, 7, 1);
                              break;
                           }

                           GameCanvas.showMessage("\u53bb\u82b1\u679c\u5c71\u5f80\u4e0a\u8d70");
                           break;
                        case 3:
                           this.loadMap(37);
                           this.followPlayer(hero, 13, 13);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 39:
                     switch(exit) {
                        case 1:
                           this.loadMap(38);
                           this.followPlayer(hero, 12, 17);
                           break;
                        case 4:
                           this.loadMap(40);
                           this.followPlayer(hero, 1, 13);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 40:
                     switch(exit) {
                        case 3:
                           this.loadMap(39);
                           this.followPlayer(hero, 13, 21);
                           break;
                        case 7:
                           this.loadMap(42);
                           this.followPlayer(hero, 7, 17);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 41:
                     if (exit == 2) {
                        this.loadMap(38);
                        this.followPlayer(hero, 12, 1);
                     }
                     break;
                  case 42:
                     switch(exit) {
                        case 1:
                           this.loadMap(43);
                           this.followPlayer(hero, 1, 27);
                           break;
                        case 2:
                           this.loadMap(40);
                           this.followPlayer(hero, 10, 9);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 43:
                     switch(exit) {
                        case 2:
                           this.loadMap(42);
                           this.followPlayer(hero, 7, 1);
                           break;
                        case 4:
                           this.loadMap(44);
                           this.followPlayer(hero, 1, 16);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 44:
                     switch(exit) {
                        case 2:
                           this.loadMap(45);
                           this.followPlayer(hero, 1, 1);
                           break;
                        case 3:
                           this.loadMap(43);
                           this.followPlayer(hero, 28, 18);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 45:
                     switch(exit) {
                        case 1:
                           this.loadMap(44);
                           this.followPlayer(hero, 12, 17);
                           break;
                        case 2:
                           this.loadMap(46);
                           this.followPlayer(hero, 2, 1);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 46:
                     switch(exit) {
                        case 1:
                           this.loadMap(45);
                           this.followPlayer(hero, 13, 17);
                           break;
                        case 2:
                           this.loadMap(47);
                           this.followPlayer(hero, 18, 5);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 47:
                     switch(exit) {
                        case 1:
                           this.loadMap(46);
                           this.followPlayer(hero, 22, 22);
                           break;
                        case 4:
                           this.loadMap(48);
                           this.followPlayer(hero, 1, 16);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 48:
                     switch(exit) {
                        case 2:
                           this.loadMap(49);
                           this.followPlayer(hero, 7, 1);
                           break;
                        case 3:
                           this.loadMap(47);
                           this.followPlayer(hero, 23, 16);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 49:
                     switch(exit) {
                        case 1:
                           this.loadMap(48);
                           this.followPlayer(hero, 12, 22);
                           break;
                        case 2:
                           // This jump blocks input and sets savedFlag before loading map 50. It
                           // places the hero at pixel (144, 80), frames (144, 112) and advances
                           // stageProgress[3].
                           GameCanvas.inputBlocked = true;
                           GameCanvas.setSavedFlag(true);
                           this.loadMap(50);
                           hero.setPosition(144, 80);
                           this.centerCamera(144, 112);
                           ++GameCanvas.stageProgress[3];
                           break;
                        default:
                           break;
                     }
                     break;
                  case 50:
                     if (exit == 1) {
                        this.loadMap(49);
                        this.followPlayer(hero, 7, 17);
                     }
                     break;
                  default:
                     break;
               }
            }
         }
      }

      // The shake offsets only the two layers, by one pixel chosen by animFrame 0 to 5, so sprites
      // drawn from cameraX/Y do not move. animFrame values outside 0–5 keep the position set
      // earlier in this call.
      if (this.shakeTimer > 0) {
         --this.shakeTimer;
         switch(GameCanvas.animFrame) {
            case 0:
               this.baseLayer.setPosition(-this.cameraX + 1, -this.cameraY);
               this.topLayer.setPosition(-this.cameraX + 1, -this.cameraY);
               break;
            case 1:
               this.baseLayer.setPosition(-this.cameraX, -this.cameraY);
               this.topLayer.setPosition(-this.cameraX, -this.cameraY);
               break;
            case 2:
               this.baseLayer.setPosition(-this.cameraX - 1, -this.cameraY);
               this.topLayer.setPosition(-this.cameraX - 1, -this.cameraY);
               break;
            case 3:
               this.baseLayer.setPosition(-this.cameraX, -this.cameraY - 1);
               this.topLayer.setPosition(-this.cameraX, -this.cameraY - 1);
               break;
            case 4:
               this.baseLayer.setPosition(-this.cameraX, -this.cameraY);
               this.topLayer.setPosition(-this.cameraX, -this.cameraY);
               break;
            case 5:
               this.baseLayer.setPosition(-this.cameraX, -this.cameraY + 1);
               this.topLayer.setPosition(-this.cameraX, -this.cameraY + 1);
               break;
            default:
               break;
         }

         // The last shake frame at stageProgress[0] 26 moves the counter to 27.
         if (this.shakeTimer == 0 && GameCanvas.stageProgress[0] == 26) {
            GameCanvas.stageProgress[0] = 27;
         }
      }

   }

   public final int getCameraX() {
      return this.cameraX;
   }

   public final int getCameraY() {
      return this.cameraY;
   }

   /**
    * Setting the camera does not move the layers; the next non-panning updateScene or a
    * restoreCamera call applies it.
    */
   public final void setCameraX(int x) {
      this.cameraX = x;
   }

   public final void setCameraY(int y) {
      this.cameraY = y;
   }

   /**
    * Steps the pan point 4 pixels per axis per call and centers the camera on it. The call after
    * the point reaches the target clears cameraMoving and, at stageProgress[0] 0, 46, 49 or 103,
    * advances the counter. startCameraMove sets both ends from tiles × 16, so each axis difference
    * is a multiple of 4 and the point lands exactly on the target. The constructor's pan from y 64
    * to 224 takes 40 steps; the 41st call ends it and moves stage 0 to 1.
    */
   private void smoothCamera() {
      if (this.moveFromX == this.moveToX && this.moveFromY == this.moveToY) {
         this.cameraMoving = false;
         switch(GameCanvas.stageProgress[0]) {
            case 0:
            case 46:
            case 49:
            case 103:
               ++GameCanvas.stageProgress[0];
               break;
            default:
               break;
         }
      } else {
         this.cameraMoving = true;
         if (this.moveFromX < this.moveToX) {
            this.moveFromX += 4;
         } else if (this.moveFromX > this.moveToX) {
            this.moveFromX -= 4;
         }

         if (this.moveFromY > this.moveToY) {
            this.moveFromY -= 4;
         } else if (this.moveFromY < this.moveToY) {
            this.moveFromY += 4;
         }
      }

      this.centerCamera(this.moveFromX, this.moveFromY);
   }

   /**
    * Converts tile coordinates to pixels and takes the first step in the same frame. With equal
    * start and end, the pan ends at once and may advance the stage.
    */
   public final void startCameraMove(int fromTileX, int fromTileY, int toTileX, int toTileY) {
      this.cameraMoving = true;
      this.moveFromX = fromTileX << 4;
      this.moveFromY = fromTileY << 4;
      this.moveToX = toTileX << 4;
      this.moveToY = toTileY << 4;
      this.smoothCamera();
   }

   /**
    * Any call restarts the shake at 10 updateScene calls.
    */
   public final void startShake(int strength) {
      this.shakeTimer = 10;
   }

   /**
    * Tiles × 16, the same scale as the layer cells.
    */
   public final int getMapPixelHeight() {
      return this.mapHeight << 4;
   }

   public final int getMapPixelWidth() {
      return this.mapWidth << 4;
   }

   /**
    * The hero and canvas are stored first, because loadMap calls the canvas and render uses the
    * hero. The constructor then allocates every list and loads the images shared by all maps. It
    * either restores the saved map, keeping the cameraX/Y read by loadGame since loadMap does not
    * change them, or starts a new game on map 0 with a pan from tile (8, 4) to (8, 14). The
    * rainImage loaded here is replaced by loadTileLayers during the first load.
    */
   public WorldMap(Hero hero, GameCanvas canvas) {
      this.player = hero;
      this.gameState = canvas;
      this.objects = new Vector(10, 2);
      this.npcs = new Vector(10, 2);
      this.boxes = new Vector(4, 1);
      this.companions = new Vector(10, 5);
      this.sprites = new Vector(10, 2);
      this.monsters = new Vector(5, 1);
      this.npcSprites = new Vector(10, 5);
      this.sparks = new Vector(5, 2);
      this.initEffects();
      this.faceImage = DrawUtil.loadImage("/ui/face");
      this.starImage = DrawUtil.loadImage("/obj/star");
      this.rainImage = DrawUtil.loadImage("/rain/hb1");
      this.arrowImage = DrawUtil.loadImage("/gameui/arrow");
      if (this.loadGame(GameCanvas.loadRequested)) {
         this.loadMap(this.mapId);
         int savedX = this.cameraX;
         this.cameraX = savedX;
         int savedY = this.cameraY;
         this.cameraY = savedY;
      } else {
         this.loadMap(0);
         this.startCameraMove(8, 4, 8, 14);
      }

      System.out.println("map single");
   }

   /**
    * Writes cameraX and cameraY (ints), mapId (byte) and boxCollected (boolean), 10 bytes in all,
    * as record 2 of the "bxxy" store, in the order loadGame reads them. Any exception prints a
    * message and hands the store to GameCanvas.closeStore.
    */
   public final void saveGame() {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("bxxy", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(this.cameraX);
         out.writeInt(this.cameraY);
         out.writeByte(this.mapId);
         out.writeBoolean(this.boxCollected);
         byte[] record = bytes.toByteArray();
         // With fewer than two records the data is appended; RMS record ids start at 1 and grow by
         // one, so with one record present the new one gets id 2.
         if (store.getNumRecords() < 2) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(2, record, 0, record.length);
         }

         bytes.close();
         out.close();
         store.closeRecordStore();
      } catch (Exception ex) {
         System.out.println("save map rms error");
         GameCanvas.closeStore(store);
      }

   }

   /**
    * Returns false without touching state when no load is requested, when the store is empty, or
    * on any exception. Otherwise it reads record 2 in saveGame's order and returns true; it also
    * sets lastCamera, so restoreCamera matches the saved view.
    */
   private boolean loadGame(boolean requested) {
      if (!requested) {
         return false;
      } else {
         RecordStore store = null;
         try {
            // An empty store is closed before returning false, so nothing is left open.
            if ((store = RecordStore.openRecordStore("bxxy", true)).getNumRecords() == 0) {
               store.closeRecordStore();
               return false;
            } else {
               byte[] record = store.getRecord(2);
               ByteArrayInputStream bytes = new ByteArrayInputStream(record);
               DataInputStream in = new DataInputStream(bytes);
               this.lastCameraX = this.cameraX = in.readInt();
               this.lastCameraY = this.cameraY = in.readInt();
               this.mapId = in.readByte();
               this.boxCollected = in.readBoolean();
               bytes.close();
               in.close();
               store.closeRecordStore();
               return true;
            }
         } catch (Exception ex) {
            System.out.println("load map rms error");
            GameCanvas.closeStore(store);
            return false;
         }
      }
   }
}
