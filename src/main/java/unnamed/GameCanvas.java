/*
 * Runs the whole game on one canvas. A loop thread, started by the constructor, runs a fixed-rate
 * loop: it updates the screen picked by the static state byte, then asks for a repaint, and paint
 * draws that same screen. The key callbacks set static flags that the loop and other classes read
 * and clear. Story progress lives in four counters in stageProgress; while input is locked or a
 * dialog runs, the loop moves the active counter one step at a time and loads script lines whose
 * positions come from eventCounts. Both arrays and savedFlag are written to one record-store
 * record and read back from it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import midlet.AppMid;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * When this is set before reloadGame runs, progress is read from the record store instead of
    * starting fresh; reloadGame clears it again at its end.
    */
   public static boolean loadRequested;
   /**
    * Minimum length of one loop iteration in milliseconds; run busy-waits with yields until this
    * much time has passed since the frame started.
    */
   private static int frameDelay = 60;
   /**
    * While true, run skips every state update and only polls the two soft keys to answer the
    * prompt; paint draws the prompt panel over whatever screen is current.
    */
   private static boolean choiceOpen;
   /**
    * Screen selector shared by paint and run: 0 intro, 1 main menu, 2 play, 3 pause (entered from
    * hideNotify), 4 scrolling ending text, 5 music prompt, 6 character menus, 7 in-game menu, 8
    * quit confirmation, 9 shop, 10 defeat text, 11 quest offer, 12 help text.
    */
   public static byte state;
   /**
    * The screen that was active when hideNotify paused the game, so that the pause screen and the
    * quit confirmation can return to it.
    */
   private static byte prevState;
   /**
    * Page of the character menu shown in state 6, cycled 0..3; it also picks the background image,
    * which is loaded from "/ui/" followed by this number.
    */
   private byte menuPage = 0;
   private Image background;
   private Image selectFrame;
   private Image bottomBar;
   private Image slotFrame;
   private Image numberFont1;
   private Image numberFont2;
   private Image numberFont3;
   private Image extraImage;
   Image panelImage;
   private MenuScreen menuScreen;
   private SplashScreen introScreen;
   private static MusicPlayer audio;
   private Hero player;
   private WorldMap stageMap;
   private ShopMenu shopScreen;
   /**
    * Twelve 15x15 icons cut from the skill sheet, indexed row*4+col, so each index matches the
    * same index in hero.skills and in the skill grid drawn on menu page 1.
    */
   private Image[] skillIcons;
   private Image skillSheet;
   private Image heroSkillImage;
   /**
    * One 15x15 icon per item, taken from the item strip; DrawUtil.mapIndex turns an item id into
    * an index here.
    */
   private Image[] itemIcons;
   private Image itemSheet;
   private Image soulImage;
   private Image hpBar;
   private Image mpBar;
   private Image uiFrame;
   private Image talkImage;
   /**
    * Per-script read positions: slot n counts the lines already used from script n.s, and the last
    * slot serves the shared 100.s. Each loadScript caller passes the current value and
    * post-increments it, so the next event reads the next line.
    */
   private static short[] eventCounts;
   /**
    * Four story counters. The story step in run checks index 3 first, then 2, then 1, and uses
    * index 0 only when the other three are zero, so the highest nonzero index drives the events.
    */
   public static short[] stageProgress;
   private static StringBuffer messageText;
   private static StringBuffer hintText;
   private static StringBuffer choiceText;
   /**
    * Frames left for the message box. showMessage sets it to twice the text length, and paint
    * counts it down once per paint call.
    */
   private static int messageTimer;
   /**
    * Frames left for the floating hint above the hero. showHint sets it to 15, and paint counts it
    * down and uses it to lift the text.
    */
   private static int hintTimer;
   /**
    * Set while a scripted sequence runs. While it is set, the direction flags are not raised,
    * updateScrollOffsets hides the HUD, and in play run steps the story instead of opening menus.
    */
   public static boolean inputBlocked = false;
   /**
    * Saved with the progress record and restored by reloadGame through setSavedFlag; the choice
    * prompt sets it when the player accepts.
    */
   static boolean savedFlag;
   /**
    * Each key flag below is raised in keyPressed. It is cleared on release, by clearInputFlags, or
    * by the code that consumes the press.
    */
   public static boolean leftPressed;
   public static boolean rightPressed;
   public static boolean upPressed;
   public static boolean downPressed;
   public static boolean firePressed;
   /**
    * True from any accepted press until the next accepted release; the ending screen (state 4)
    * leaves on it. clearInputFlags does not touch it.
    */
   public static boolean keyHeld;
   public static boolean leftSoftKey;
   public static boolean rightSoftKey;
   public static boolean starKey;
   public static boolean hashKey;
   public static boolean key1;
   public static boolean key3;
   public static boolean key7;
   public static boolean key9;
   /**
    * Follows the fire key like firePressed, but clearInputFlags does not reset it, so it still
    * reports a held key after the one-shot flag has been consumed.
    */
   public static boolean fireHeld;
   /**
    * Cycles 0..5, one step per loop iteration. Values below 3 versus 3 and up make the blinking on
    * several screens, and the value also sets the number of talk-icon dots and the bob of the
    * bottom bar.
    */
   public static byte animFrame = 0;
   // stat gains per allocated point: rows are the four stats, columns the chosen growth path
   private static final byte[][] statIncrements = new byte[][]{{2, 1, 5}, {4, 1, 2}, {2, 3, 2}, {2, 5, 1}};
   /**
    * The six in-game menu entries, selected by menuCursor 0..5 in state 7; paint appends the music
    * on/off label beside entry 3.
    */
   private String[] menuItems = new String[]{"继续游戏", "存储进度", "读取进度", "音乐： ", "游戏帮助", "回主菜单"};
   private byte menuCursor;
   /**
    * Target position of the bottom HUD. paint moves bottomPanelOffset 4 px per frame toward 0 when
    * this is true and toward 52 when it is false.
    */
   protected static boolean bottomPanelShown = false;
   /**
    * How many pixels the bottom HUD is pushed below the screen, from 0 (fully visible) to 52
    * (fully hidden).
    */
   private int bottomPanelOffset = 52;
   /**
    * Target position of the top HUD. paint slides topPanelOffset toward 0 when this is true and
    * toward 20 when it is false.
    */
   protected static boolean topPanelShown = false;
   /**
    * How many pixels the top HUD is pushed above the screen, from 0 to 20.
    */
   private int topPanelOffset = 20;
   /**
    * Time at which the current loop iteration began, and how long it has taken so far; both are
    * used only for frame pacing in run.
    */
   private long frameStart;
   private long frameElapsed;
   /**
    * Number of characters of dialogText revealed so far. It is an absolute index into the text and
    * is not reset when the dialog moves to the next page.
    */
   private static int charsShown;
   /**
    * Lines completed in the current two-line window, 0..2. Typing stops at 2 until fire turns the
    * page.
    */
   private static int linesShown = 0;
   private static StringBuffer dialogText;
   /**
    * Number of maxColumns-wide lines in the dialog text, rounded up. loadScript computes it.
    */
   private static int pageCount;
   /**
    * Index of the first line in the current window. Each page shows two lines, so fire advances it
    * by 2.
    */
   private static int currentPage;
   /**
    * True while paint is still revealing characters; keyPressed and keyReleased ignore every key
    * in play until it clears.
    */
   private boolean isTyping;
   public static boolean dialogActive;
   /**
    * Read from the head of each script. 100 shows the hero's name plate, -2 opens the shop when
    * the dialog closes, other negative values show no name plate, and any other value indexes
    * GameData.npcNames.
    */
   private static int speakerId;

   /**
    * Builds the shared screens, the HUD images and the empty progress arrays, then starts the loop
    * thread. Everything paint and run touch is created before that thread starts.
    */
   public GameCanvas() {
      // The progress bar is flushed to the screen before the slow image loading, so the loading
      // screen shows at once; paint draws only the bar while it is active.
      ProgressBar.getInstance().start(true, 30);
      this.flushRepaint();
      // All drawing assumes a full 240x320 surface, so full-screen mode is set before anything is
      // painted.
      super.setFullScreenMode(true);
      audio = MusicPlayer.getInstance();
      this.introScreen = new SplashScreen();
      this.menuScreen = new MenuScreen(this);
      dialogText = new StringBuffer();
      this.shopScreen = new ShopMenu(DrawUtil.loadImage("/ui/shop"));
      this.loadImages();
      messageText = new StringBuffer();
      hintText = new StringBuffer();
      choiceText = new StringBuffer();
      stageProgress = new short[4];
      // The sizes of stageProgress and eventCounts fix the record layout: one boolean and 4 + 20
      // shorts, 49 bytes, in the order saveGame writes and reloadGame reads. The loop thread is
      // started only after every buffer exists.
      eventCounts = new short[20];
      (new Thread(this)).start();
   }

   /**
    * Restarts play. It drops the old hero and map, zeroes all progress, loads the saved record
    * when loadRequested is set, then builds a new Hero and WorldMap and enters state 2. The
    * in-game menu's load entry calls it after setting loadRequested.
    */
   public final void reloadGame() {
      ProgressBar.getInstance().start(true, 30);
      this.flushRepaint();
      this.introScreen = null;
      this.player = null;
      this.stageMap = null;
      // The old hero and map are released and collected before the new ones are built, so the two
      // never use memory at the same time.
      System.gc();
      savedFlag = false;

      // Both arrays are cleared so a fresh start or a short record never keeps progress from the
      // previous session.
      for(int i = 0; i < stageProgress.length; ++i) {
         stageProgress[i] = 0;
      }

      for(int i = 0; i < eventCounts.length; ++i) {
         eventCounts[i] = 0;
      }

      // A fresh start locks input, so run steps the scripted opening instead of opening the menus.
      if(!(loadRequested)) {
         inputBlocked = true;
      } else {
         RecordStore store = null;
         try {
            // The store is created if it is missing; a store with no records is treated like a
            // fresh start.
            if((store = RecordStore.openRecordStore("bxxy", true)).getNumRecords() != 0) {
               // record layout: saved flag, stage progress, event counters
               byte[] record = store.getRecord(1);
               // Fields are read in exactly the order saveGame writes them; any change to one side
               // must be made on the other.
               ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
               DataInputStream dataStream;
               savedFlag = (dataStream = new DataInputStream(byteStream)).readBoolean();

               for(int i = 0; i < stageProgress.length; ++i) {
                  stageProgress[i] = dataStream.readShort();
               }

               for(int i = 0; i < eventCounts.length; ++i) {
                  eventCounts[i] = dataStream.readShort();
               }

               byteStream.close();
               dataStream.close();
               store.closeRecordStore();
            } else {
               // With no saved record the request is dropped and the game starts fresh with input
               // locked, like a new game.
               loadRequested = false;
               inputBlocked = true;
               store.closeRecordStore();
            }
         } catch (Exception e) {
            System.out.println("load main rms error!");
            closeStore(store);
         }
      }

      // Also starts the music through audio.play.
      setSavedFlag(savedFlag);
      // The hero is built first because the WorldMap constructor takes it; both get this canvas.
      this.player = new Hero("/hero/hero.sprite", DrawUtil.loadImage("/hero/hero"), this);
      this.stageMap = new WorldMap(this.player, this);
      state = 2;
      loadRequested = false;
   }

   /**
    * Stores the flag and starts playback. audio is set in the constructor, so this must not run
    * before a GameCanvas exists.
    */
   public static void setSavedFlag(boolean flag) {
      savedFlag = flag;
      audio.play();
   }

   /**
    * Cuts the two icon sheets into single images and loads the fixed HUD and menu images. Each
    * sheet reference is dropped after slicing so that only the icons stay referenced, and a
    * collection runs at the end.
    */
   private void loadImages() {
      this.skillIcons = new Image[12];
      this.skillSheet = DrawUtil.loadImage("/ui/skill");

      // The skill sheet is 4 columns by 3 rows of 15 px cells. For example row 2, column 1 becomes
      // index 9, cut at (15, 30).
      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < 4; ++col) {
            this.skillIcons[col + (row << 2)] = Image.createImage(this.skillSheet, col * 15, row * 15, 15, 15, 0);
         }
      }

      this.skillSheet = null;
      this.itemSheet = DrawUtil.loadImage("/ui/obj");
      // The item strip is one row of square 15 px cells, so width divided by height gives the
      // count; a 150x15 strip gives 10 icons.
      int itemCount = this.itemSheet.getWidth() / this.itemSheet.getHeight();
      this.itemIcons = new Image[itemCount];

      for(int i = 0; i < itemCount; ++i) {
         this.itemIcons[i] = Image.createImage(this.itemSheet, i * 15, 0, 15, 15, 0);
      }

      this.itemSheet = null;
      this.soulImage = DrawUtil.loadImage("/ui/hun");
      this.selectFrame = DrawUtil.loadImage("/ui/a");
      this.bottomBar = DrawUtil.loadImage("/ui/b");
      this.slotFrame = DrawUtil.loadImage("/ui/c");
      this.numberFont1 = DrawUtil.loadImage("/ui/d");
      this.numberFont2 = DrawUtil.loadImage("/ui/e");
      this.numberFont3 = DrawUtil.loadImage("/ui/f");
      this.panelImage = DrawUtil.loadImage("/ui/h");
      this.extraImage = DrawUtil.loadImage("/ui/i");
      this.background = DrawUtil.loadImage("/ui/0");
      this.hpBar = DrawUtil.loadImage("/gameui/hp");
      this.mpBar = DrawUtil.loadImage("/gameui/mp");
      this.uiFrame = DrawUtil.loadImage("/gameui/ui");
      this.talkImage = DrawUtil.loadImage("/static_npc/talk");
      this.heroSkillImage = DrawUtil.loadImage("/hero/skill2");
      System.gc();
   }

   /**
    * Clears every one-shot key flag so that a press is acted on only once. keyHeld and fireHeld
    * are left alone.
    */
   public static final void clearInputFlags() {
      key9 = false;
      key7 = false;
      key3 = false;
      key1 = false;
      hashKey = false;
      starKey = false;
      rightSoftKey = false;
      leftSoftKey = false;
      firePressed = false;
      downPressed = false;
      upPressed = false;
      rightPressed = false;
      leftPressed = false;
   }

   /**
    * Turns a key press into flags. In play, every key is ignored while the loading bar shows or
    * dialog text is still typing.
    */
   public final void keyPressed(int keyCode) {
      if(!(state == 2 && (ProgressBar.getInstance().isActive() || isTyping))) {
         keyHeld = true;
         // Soft and number keys are taken only when no dialog runs, or in states 3 and 8, whose
         // prompts are answered with the soft keys.
         if(!dialogActive || state == 3 || state == 8) {
            switch(keyCode) {
            // The code treats -7 as the right soft key and -6 as the left soft key.
            case -7:
               rightSoftKey = true;
               break;
            case -6:
               leftSoftKey = true;
               break;
            case KEY_POUND:
               hashKey = true;
               break;
            case KEY_STAR:
               starKey = true;
               break;
            case KEY_NUM1:
               key1 = true;
               break;
            case KEY_NUM3:
               key3 = true;
               break;
            case KEY_NUM7:
               key7 = true;
               break;
            case KEY_NUM9:
               key9 = true;
            }
         }

         int gameAction = this.getGameAction(keyCode);
         // During a dialog in play only fire gets through, so the player can turn pages without
         // moving.
         if(state != 2 || !dialogActive || FIRE == gameAction) {
            switch(gameAction) {
            case UP:
               if(!inputBlocked) {
                  upPressed = true;
               }
               break;
            case LEFT:
               if(!inputBlocked) {
                  leftPressed = true;
               }
               break;
            case RIGHT:
               if(!inputBlocked) {
                  rightPressed = true;
               }
               break;
            case DOWN:
               if(!inputBlocked) {
                  downPressed = true;
               }
               break;
            case FIRE:
               // Directions are dropped while input is locked. Fire is always recorded, and when
               // input is free it first clears the other flags so it never combines with stale
               // presses.
               if(!inputBlocked) {
                  clearInputFlags();
               }

               firePressed = true;
               fireHeld = true;
            }

         }
      }
   }

   /**
    * Mirrors keyPressed with the same gating, but releases do not check inputBlocked, so direction
    * flags are still lowered while input is locked.
    */
   public final void keyReleased(int keyCode) {
      if(!(state == 2 && (ProgressBar.getInstance().isActive() || isTyping))) {
         keyHeld = false;
         if(!dialogActive) {
            switch(keyCode) {
            case -7:
               rightSoftKey = false;
               break;
            case -6:
               leftSoftKey = false;
               break;
            case KEY_POUND:
               hashKey = false;
               break;
            case KEY_STAR:
               starKey = false;
               break;
            case KEY_NUM1:
               key1 = false;
               break;
            case KEY_NUM3:
               key3 = false;
               break;
            case KEY_NUM7:
               key7 = false;
               break;
            case KEY_NUM9:
               key9 = false;
            }
         }

         int gameAction = this.getGameAction(keyCode);
         if(state != 2 || !dialogActive || FIRE == gameAction) {
            switch(gameAction) {
            case UP:
               upPressed = false;
               break;
            case LEFT:
               leftPressed = false;
               break;
            case RIGHT:
               rightPressed = false;
               break;
            case DOWN:
               downPressed = false;
               break;
            case FIRE:
               firePressed = false;
               fireHeld = false;
            }

         }
      }
   }

   /**
    * Draws one frame for the current state onto a black 240x320 background, then the overlays.
    * While the progress bar is active only the bar is drawn.
    */
   public final void paint(Graphics g) {
      g.setFont(GameData.font);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      if(ProgressBar.getInstance().isActive()) {
         ProgressBar.getInstance().drawProgress(g, "请稍候...", 240);
         return;
      } else {
         // Each case draws one screen; the message, hint and choice overlays after the switch are
         // drawn over any of them.
         switch(state) {
         case 0:
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            this.introScreen.paint(g);
            break;
         case 1:
            this.menuScreen.paint(g);
            break;
         case 2:
            // The map draws first and the HUD goes on top. Both HUD halves slide a few pixels each
            // frame toward their target.
            this.stageMap.render(g, this.skillIcons);
            if(topPanelShown) {
               // The top HUD moves 4 px per frame, so going from 20 to 0 takes five frames.
               this.topPanelOffset = this.topPanelOffset - 4 >= 0? this.topPanelOffset - 4:0;
            } else {
               this.topPanelOffset = this.topPanelOffset + 4 >= 20?20:this.topPanelOffset + 4;
            }

            // Three soul counters. Each icon is a 15 px cell of the soul image, taken from columns
            // 15, 30 and 0, with its digits beside it. All y values subtract the offset so a
            // hidden HUD sits above the screen.
            DrawUtil.drawImageClipped(g, this.soulImage, 5, 5 - this.topPanelOffset, 15, 0, 15, 15);
            DrawUtil.drawNumberImage(g, this.numberFont3, this.player.soulCounts[0], 45, 5 - this.topPanelOffset);
            DrawUtil.drawImageClipped(g, this.soulImage, 50, 5 - this.topPanelOffset, 30, 0, 15, 15);
            DrawUtil.drawNumberImage(g, this.numberFont3, this.player.soulCounts[1], 90, 5 - this.topPanelOffset);
            DrawUtil.drawImageClipped(g, this.soulImage, 95, 5 - this.topPanelOffset, 0, 0, 15, 15);
            DrawUtil.drawNumberImage(g, this.numberFont3, this.player.soulCounts[2], 135, 5 - this.topPanelOffset);
            if(bottomPanelShown) {
               // The bottom HUD moves 4 px per frame, so a full slide of 52 px takes thirteen
               // frames.
               this.bottomPanelOffset = this.bottomPanelOffset - 4 >= 0?this.bottomPanelOffset - 4:0;
            } else {
               this.bottomPanelOffset = this.bottomPanelOffset + 4 >= 52?52:this.bottomPanelOffset + 4;
            }

            // Skill 11's slot shows the left cell of heroSkillImage once the skill has a level and
            // the right cell while it does not.
            if(this.player.skills[11].getLevel() > 0) {
               DrawUtil.drawImageClipped(g, this.heroSkillImage, 211, 291 + this.bottomPanelOffset, 0, 0, 15, 15);
            } else {
               DrawUtil.drawImageClipped(g, this.heroSkillImage, 211, 291 + this.bottomPanelOffset, 15, 0, 15, 15);
            }

            // The frame is anchored at its bottom edge, so adding the offset pushes it off the
            // bottom of the screen.
            g.drawImage(this.uiFrame, 0, 320 + this.bottomPanelOffset, Graphics.BOTTOM | Graphics.LEFT);
            // Equipment slots 3 and 4 show their item cards when something is equipped; slot 3
            // also shows its count.
            if(this.player.equipped[3] != null) {
               this.player.equipped[3].drawCard(g, this.numberFont3, this.itemIcons[DrawUtil.mapIndex(this.player.equipped[3].getItemId())], 225, 274 + this.bottomPanelOffset, false);
               DrawUtil.drawNumberImage(g, this.numberFont3, this.player.equipped[3].getCount(), 225, 270 + this.bottomPanelOffset);
            }

            if(this.player.equipped[4] != null) {
               this.player.equipped[4].drawCard(g, this.numberFont3, this.itemIcons[DrawUtil.mapIndex(this.player.equipped[4].getItemId())], 3, 280 + this.bottomPanelOffset, true);
            }

            // the bars are clipped from the bottom up to the current fill level
            int hpHeight = this.hpBar.getHeight() * this.player.hp / this.player.maxHp;
            // Example: a 40 px bar with hp 30 of 120 gives 10 px, clipped from y 320 to 330 (plus
            // the offset), so only the bottom quarter shows. maxHp and maxMana must be nonzero
            // here.
            g.setClip(9, 290 + this.hpBar.getHeight() - hpHeight + this.bottomPanelOffset, this.hpBar.getWidth(), hpHeight);
            g.drawImage(this.hpBar, 9, 290 + this.bottomPanelOffset, 0);
            int manaHeight = this.mpBar.getHeight() * this.player.mana / this.player.maxMana;
            // The mana bar is anchored at its top-right corner at x 231, so the clip starts at 231
            // minus the bar's width.
            g.setClip(231 - this.mpBar.getWidth(), 285 + this.mpBar.getHeight() - manaHeight + this.bottomPanelOffset, this.mpBar.getWidth(), manaHeight);
            g.drawImage(this.mpBar, 231, 285 + this.bottomPanelOffset, Graphics.TOP | Graphics.RIGHT);
            // The clip is reset to the whole screen before anything else is drawn.
            g.setClip(0, 0, 240, 320);
            g.setColor(65314);
            // The experience bar is 100 px wide at full. For example 30 of 120 draws 25 px.
            // expToNext must be nonzero.
            g.fillRect(70, 314 + this.bottomPanelOffset, 100 * this.player.expGained / this.player.expToNext, 3);
            // The quick-slot icons for skills 8, 9, 7 and 6 are shown only once each skill has a
            // level.
            if(this.player.skills[8].getLevel() > 0) {
               g.drawImage(this.skillIcons[8], 59, 292 + this.bottomPanelOffset, 0);
            }

            if(this.player.skills[9].getLevel() > 0) {
               g.drawImage(this.skillIcons[9], 84, 292 + this.bottomPanelOffset, 0);
            }

            if(this.player.skills[7].getLevel() > 0) {
               g.drawImage(this.skillIcons[7], 148, 295 + this.bottomPanelOffset, 0);
            }

            if(this.player.skills[6].getLevel() > 0) {
               g.drawImage(this.skillIcons[6], 172, 295 + this.bottomPanelOffset, 0);
            }

            // The cooldown shade is a black box, 15 px wide and as tall as the skill timer, drawn
            // down from the top of the icon.
            g.setColor(0);
            int timer;
            if((timer = this.player.getSkillTimer(8)) > 0) {
               g.fillRect(59, 292 + this.bottomPanelOffset, 15, timer);
            }

            if((timer = this.player.getSkillTimer(9)) > 0) {
               g.fillRect(84, 292 + this.bottomPanelOffset, 15, timer);
            }

            if((timer = this.player.getSkillTimer(7)) > 0) {
               g.fillRect(148, 295 + this.bottomPanelOffset, 15, timer);
            }

            if((timer = this.player.getSkillTimer(6)) > 0) {
               g.fillRect(172, 295 + this.bottomPanelOffset, 15, timer);
            }

            // While a buff runs, skill icon 6 floats 20 px above the hero; world coordinates minus
            // the camera give screen coordinates.
            if(this.player.getBuffTime() > 0) {
               g.drawImage(this.skillIcons[6], this.player.getX() - this.stageMap.getCameraX(), this.player.getY() - this.stageMap.getCameraY() - 20, 0);
            }

            // Tutorial outlines blink between white and a second colour every three frames. At
            // step 55 they outline the four quick slots; at steps 60 to 62 they outline the slot
            // at x 211.
            if(inputBlocked) {
               if(animFrame < 3) {
                  g.setColor(16777215);
               } else {
                  g.setColor(12846855);
               }

               switch(stageProgress[0]) {
               case 55:
                  g.drawRect(59, 292 + this.bottomPanelOffset, 14, 14);
                  g.drawRect(84, 292 + this.bottomPanelOffset, 14, 14);
                  g.drawRect(148, 295 + this.bottomPanelOffset, 14, 14);
                  g.drawRect(172, 295 + this.bottomPanelOffset, 14, 14);
                  break;
               case 60:
               case 61:
               case 62:
                  g.drawRect(211, 291 + this.bottomPanelOffset, 14, 14);
               }
            }

            // The dialog box fills the bottom 50 px, and the speaker's name plate sits above it,
            // sized to the name length.
            if(dialogActive) {
               int cameraX = this.stageMap.getCameraX();
               int cameraY = this.stageMap.getCameraY();
               DrawUtil.drawPanel(g, 0, 270, 240, 50);
               if(speakerId >= 0) {
                  if(speakerId == 100) {
                     DrawUtil.drawPanel(g, 0, 270 - GameData.fontHeight - 10, this.player.playerName.length() * GameData.charWidth + 10, GameData.fontHeight + 10);
                     DrawUtil.drawOutlinedText(g, this.player.playerName, 5, 270 - GameData.fontHeight - 5, 16768815, 888064, 0);
                  } else {
                     DrawUtil.drawPanel(g, 0, 270 - GameData.fontHeight - 10, GameData.npcNames[speakerId].length() * GameData.charWidth + 10, GameData.fontHeight + 10);
                     DrawUtil.drawOutlinedText(g, GameData.npcNames[speakerId], 5, 270 - GameData.fontHeight - 5, 16768815, 12846855, 0);
                  }
               }

               // fire advances the dialog by two lines; past the last page the dialog closes
               if(firePressed) {
                  this.isTyping = false;
                  firePressed = false;
                  // Fire also cancels the reveal. The window moves two lines on, and linesShown
                  // restarts so the next two lines can type out.
                  currentPage += 2;
                  linesShown = 0;
                  // Once the window starts past the last line the dialog ends and its text is
                  // cleared. The break leaves the whole state-2 case, so that frame draws no text
                  // and no talk icon.
                  if(currentPage >= pageCount) {
                     dialogActive = false;
                     currentPage = 0;
                     charsShown = 0;
                     dialogText.delete(0, dialogText.length());
                     if(speakerId == -2) {
                        state = 9;
                     }
                     break;
                  }
               }

               // First line of the window: from maxColumns*currentPage up to charsShown or the end
               // of that line. For example, with 12 columns and currentPage 2, charsShown 30 draws
               // characters 24..29 and charsShown 40 draws 24..35.
               DrawUtil.drawOutlinedText(g, dialogText.toString().substring(GameData.maxColumns * currentPage, charsShown - GameData.maxColumns * currentPage > GameData.maxColumns?GameData.maxColumns + GameData.maxColumns * currentPage:charsShown), 8, 276, 12846855, 16768815, 0);
               // The second line starts one line later and runs to charsShown; it is drawn only
               // after the first line has filled.
               if(linesShown > 0) {
                  DrawUtil.drawOutlinedText(g, dialogText.toString().substring(GameData.maxColumns * currentPage + GameData.maxColumns, charsShown), 8, 296, 12846855, 16768815, 0);
               }

               // reveal one more character per frame until two lines are shown
               if(charsShown < dialogText.length() && linesShown < 2) {
                  this.isTyping = true;
                  ++charsShown;
                  // A line counts as full when charsShown reaches a multiple of maxColumns. After
                  // two lines the reveal pauses until fire.
                  if(charsShown % GameData.maxColumns == 0 && linesShown < 2) {
                     ++linesShown;
                  }
               } else {
                  this.isTyping = false;
               }

               // On map 0 the talk icon follows the opening story: one spot before step 13,
               // another at 13 and a third at 14, each given in world coordinates and shifted by
               // the camera.
               if(this.stageMap.getMapId() == 0) {
                  if(stageProgress[0] < 13) {
                     this.drawTalkIcon(g, 128 - cameraX, 192 - cameraY);
                  } else if(stageProgress[0] == 13) {
                     this.drawTalkIcon(g, 128 - cameraX, 128 - cameraY);
                  } else if(stageProgress[0] == 14) {
                     this.drawTalkIcon(g, 96 - cameraX, 112 - cameraY);
                  }
               }
            }
            break;
         case 3:
            // Pause screen. The two soft-key labels use anchors 36 and 40, that is BOTTOM|LEFT and
            // BOTTOM|RIGHT, so they sit in the bottom corners.
            DrawUtil.drawWrappedText(g, "暂停中", 3, 160);
            DrawUtil.drawOutlinedText(g, "继续", 0, 320, 16768815, 12846855, 36);
            DrawUtil.drawOutlinedText(g, "退出", 240, 320, 16768815, 12846855, 40);
            break;
         case 4:
            DrawUtil.drawPanel(g, 0, 0, 240, 320);
            // Ending text, scrolled one line width at a time, with one line fewer than fits on the
            // screen.
            DrawUtil.drawScrollingText(g, "　　于是,师徒三人继续踏上了西天的旅程。到底他们能否顺利找到其他两名同伴？在接下来的旅途中又将遇到怎样的强敌？到底龙蛇妖拥有怎样的神力？想知后事如何，更多精彩内容尽情期待续集……", GameData.maxColumns, 5, 320 / GameData.fontHeight - 1);
            break;
         case 5:
            MusicPlayer.drawMusicPrompt(g);
            break;
         case 6:
            g.drawImage(this.background, 0, 0, 0);
            switch(this.menuPage) {
            case 0:
               // Page 0 shows the hero's level, name, money, the current/max triples for hp, mana
               // and experience, the four stats and the unspent points.
               DrawUtil.drawNumberImage(g, this.numberFont3, this.player.level, 87, 151);
               DrawUtil.drawOutlinedText(g, this.player.playerName, 37, 164, 0, 16709085, 0);
               DrawUtil.drawNumberImage(g, this.numberFont3, this.player.money, 87, 183);
               DrawUtil.drawNumberImage(g, this.numberFont1, this.player.maxHp, 197, 89);
               // Each current value is moved left by the width of its maximum, so the three
               // columns line up. For example maxHp 850 is 24 px wide, which puts hpX at 165.
               int hpX = 165 - digitWidth(this.player.maxHp) - 8 + 32;
               int manaX = 165 - digitWidth(this.player.maxMana) - 8 + 32;
               int expX = 165 - digitWidth(this.player.expToNext) - 8 + 32;
               // The 8x12 glyph taken from column 80 of each digit strip is drawn at the x of the
               // current value.
               DrawUtil.drawImageClipped(g, this.numberFont1, hpX, 89, 80, 0, 8, 12);
               DrawUtil.drawImageClipped(g, this.numberFont2, manaX, 104, 80, 0, 8, 12);
               DrawUtil.drawImageClipped(g, this.numberFont3, expX, 119, 80, 0, 8, 12);
               DrawUtil.drawNumberImage(g, this.numberFont1, this.player.hp, hpX, 89);
               DrawUtil.drawNumberImage(g, this.numberFont2, this.player.mana, manaX, 104);
               DrawUtil.drawNumberImage(g, this.numberFont2, this.player.maxMana, 197, 104);
               DrawUtil.drawNumberImage(g, this.numberFont3, this.player.expGained, expX, 119);
               DrawUtil.drawNumberImage(g, this.numberFont3, this.player.expToNext, 197, 119);
               DrawUtil.drawNumberImage(g, this.numberFont3, this.player.agility, 167, 138);
               DrawUtil.drawNumberImage(g, this.numberFont3, this.player.luck, 167, 153);
               DrawUtil.drawNumberImage(g, this.numberFont3, this.player.intellect, 167, 168);
               DrawUtil.drawNumberImage(g, this.numberFont3, this.player.spirit, 167, 183);
               // The count of unallocated stat points blinks while any remain.
               if(this.player.statPoints > 0) {
                  DrawUtil.drawDialog(g, "点数尚未分配", 20);
                  // blink the unallocated point count
                  if(animFrame < 3) {
                     DrawUtil.drawNumberImage(g, this.numberFont3, this.player.statPoints, 192, 201);
                  }
               } else {
                  DrawUtil.drawNumberImage(g, this.numberFont3, this.player.statPoints, 192, 201);
               }

               // One row per stat shows what a point adds on the chosen growth path; the 8x12
               // glyph from column 88 of the strip is drawn before each value.
               for(int i = 0; i < 4; ++i) {
                  DrawUtil.drawImageClipped(g, this.numberFont1, 182, 82 + i * 15 + 56, 88, 0, 8, 12);
                  // growthPath selects the growth path column, 0..2; it must stay within that
                  // range to index statIncrements and pathDescriptions.
                  DrawUtil.drawNumberImage(g, this.numberFont1, statIncrements[i][this.player.growthPath], 197, 82 + i * 15 + 56);
               }

               // The text for the chosen path scrolls in a box about 176 px wide, two lines tall.
               DrawUtil.drawScrollingText(g, GameData.pathDescriptions[this.player.growthPath], 176 / GameData.charWidth - 1, 219, 2);
               // The cursor moves 27 px per path, starting at x 71 for path 0.
               Hero.drawCursor(g, this.slotFrame, this.selectFrame, 39 + 27 * this.player.growthPath + 32, 202, animFrame);
               break;
            case 1:
               // Page 1 is a 4x3 skill grid on a 19 px pitch. row is the index shifted right by 2
               // and col is the index mod 4, matching skillIcons.
               Hero hero = this.player;

               for(int i = 0; i < hero.skills.length; ++i) {
                  int row = i >> 2;
                  int col = i % 4;
                  byte level = hero.skills[i].getLevel();
                  byte maxLevel = hero.skills[i].getMaxLevel();
                  // slots 4 and 5 of the grid are unused
                  if(level != 0 && i != 4 && i != 5) {
                     Item.drawAt(this.skillIcons[i], g, 87 + col * 19 + 32, 33 + row * 19 + 56);
                     DrawUtil.drawNumberImage(g, this.numberFont3, level, 80 + col * 19 + 23 + 32, 40 + row * 19 - 2 + 56);
                  }

                  // Details for the skill under the cursor: its icon, its name centred, the
                  // upgrade preview and its description.
                  if(hero.skillCursor == i) {
                     g.drawImage(this.skillIcons[i], 91, 149, 0);
                     String name = hero.skills[i].getName();
                     // The name is centred in a 66 px field. For example 4 characters 12 px wide
                     // give (66-48)>>1 = 9, so it starts at x 131.
                     DrawUtil.drawOutlinedText(g, name, 90 + (66 - GameData.charWidth * name.length() >> 1) + 32, 149, 6316128, 16768815, 0);
                     // A skill below its maximum shows level → level+1 and its soul price; a maxed
                     // skill shows only its level and a max label.
                     if(level < maxLevel) {
                        DrawUtil.drawNumberImage(g, this.numberFont3, level, 156, 194);
                        DrawUtil.drawNumberImage(g, this.numberFont3, level + 1, 188, 194);
                        g.drawImage(this.slotFrame, 157, 194, 0);
                        g.drawImage(this.slotFrame, 163, 194, 0);
                        // The soul type for a skill is its row (skillCursor>>2). getPrice gives
                        // the number of souls needed for the next level.
                        DrawUtil.drawOutlinedText(g, new StringBuffer(String.valueOf(GameData.spiritNames[hero.skillCursor >> 2])).append(hero.skills[i].getPrice()).toString(), 42, 193, 16768815, 12846855, 0);
                     } else {
                        DrawUtil.drawNumberImage(g, this.numberFont3, level, 162, 194);
                        DrawUtil.drawOutlinedText(g, "满级", 47, 193, 16768815, 12846855, 0);
                     }

                     DrawUtil.drawScrollingText(g, GameData.skillDescriptions[i], 176 / GameData.charWidth - 1, 209, 2);
                  }
               }

               // The three soul counts sit 48 px apart starting at x 94, so the player can check
               // prices against them.
               for(int i = 0; i < 3; ++i) {
                  DrawUtil.drawNumberImage(g, this.numberFont3, hero.soulCounts[i], i * 48 + 62 + 32, 172);
               }

               Hero.drawCursor(g, this.slotFrame, this.selectFrame, 80 + this.player.skillCursor % 4 * 19 + 32, 35 + (this.player.skillCursor >> 2) * 19 + 56, animFrame);
               break;
            case 2:
               // Pages 2 and 3 are drawn by the hero itself.
               this.player.drawItemMenu(g, this.extraImage, this.numberFont3, this.itemIcons, this.slotFrame, this.selectFrame, animFrame);
               break;
            case 3:
               this.player.drawQuestMenu(g, this.panelImage, this.slotFrame, this.selectFrame, animFrame);
            }

            // The bottom bar rises by animFrame pixels, 0..5, so it bobs as the frame counter
            // cycles.
            g.drawImage(this.bottomBar, 0, 320 - animFrame, Graphics.BOTTOM | Graphics.LEFT);
            DrawUtil.drawOkButton(g);
            break;
         case 7:
            DrawUtil.drawPanel(g, 0, 0, 240, 320);
            // Six rows centred on the screen. For example with a 16 px font the top is (320-96)>>1
            // = 112, and the highlight box sits on menuCursor's row, five characters wide.
            int menuTop = 320 - GameData.fontHeight * 6 >> 1;
            DrawUtil.drawPanel(g, 240 - 5 * GameData.charWidth >> 1, menuTop - 2 + this.menuCursor * GameData.fontHeight, 5 * GameData.charWidth, GameData.fontHeight + 4);

            for(int i = 0; i < 6; ++i) {
               DrawUtil.drawWrappedText(g, this.menuItems[i], 4, menuTop + i * GameData.fontHeight);
            }

            // The music on/off label is drawn on row 3, after the music entry's text.
            if(audio.isMusicOn()) {
               DrawUtil.drawOutlinedText(g, "开", 120 + GameData.charWidth, menuTop + 3 * GameData.fontHeight, 16768815, 12846855, 0);
            } else {
               DrawUtil.drawOutlinedText(g, "关", 120 + GameData.charWidth, menuTop + 3 * GameData.fontHeight, 16768815, 12846855, 0);
            }

            DrawUtil.drawButtons(g);
            break;
         case 8:
            DrawUtil.drawWrappedText(g, "确认退出？", 5, 160);
            DrawUtil.drawButtons(g);
            break;
         case 9:
            this.shopScreen.paint(g, this.itemIcons);
            break;
         case 10:
            // Pending message and hint timers are cleared so no overlay shows over the defeat
            // screen.
            hintTimer = 0;
            messageTimer = 0;
            DrawUtil.drawPanel(g, 0, 0, 240, 320);
            DrawUtil.drawScrollingText(g, "您挂了！！", GameData.maxColumns, 5, 320 / GameData.fontHeight - 1);
            DrawUtil.drawOkButton(g);
            break;
         case 11:
            // The quest offered is the one at the index of quests already done; that index must
            // exist in GameData.questInfo.
            int quest = player.getQuestsDone();
            DrawUtil.drawPanel(g, 0, 0, 240, 320);
            DrawUtil.drawWrappedText(g, GameData.questInfo[quest][0], GameData.maxColumns, 4);
            DrawUtil.drawScrollingText(g, GameData.questInfo[quest][1], GameData.maxColumns, 4 + GameData.fontHeight, 320 / GameData.fontHeight - 3);
            DrawUtil.drawWrappedText(g, "接受？", 3, 298);
            DrawUtil.drawButtons(g);
            break;
         case 12:
            DrawUtil.drawPanel(g, 0, 0, 240, 320);
            DrawUtil.drawScrollingText(g, "　　怪物会掉落三种不同类型的魂，魂可以升级技能，按右软键进入属性界面，按左软键切换各界面。", GameData.maxColumns, 5, 320 / GameData.fontHeight - 2);
            DrawUtil.drawOutlinedText(g, "进入", 4, 320, 16768815, 12846855, 36);
         }
      }

      // The overlays are drawn after the state switch. Their timers count down in paint, so how
      // long they last depends on paint calls, not loop steps.
      if(messageTimer > 0) {
         --messageTimer;
         // message box holds ten characters per line
         int lines = messageText.length() % 10 != 0?messageText.length() / 10 + 1:messageText.length() / 10;
         int boxHeight = lines * GameData.fontHeight;
         int boxTop = 320 - boxHeight >> 2;
         DrawUtil.drawPanel(g, 0, boxTop - 5, 240, boxHeight + 8);
         DrawUtil.drawWrappedText(g, messageText.toString(), 10, boxTop);
      }

      if(hintTimer > 0) {
         --hintTimer;
         // The hint rises as hintTimer falls from 15, so the text climbs 14 px above the hero
         // while it shows. This needs the hero and the map to exist.
         DrawUtil.drawOutlinedText(g, hintText.toString(), this.player.getX() - this.stageMap.getCameraX(), this.player.getY() - 25 + hintTimer - this.stageMap.getCameraY(), 16768815, 12846855, 0);
      }

      if(choiceOpen) {
         // The choice prompt takes the lower half of the screen; run answers it with the soft
         // keys.
         DrawUtil.drawPanel(g, 0, 160, 240, 160);
         DrawUtil.drawWrappedText(g, choiceText.toString(), GameData.maxColumns, 164);
         DrawUtil.drawButtons(g);
      }

   }

   /**
    * Called when the canvas leaves the screen. It remembers the current state, frees audio when
    * music is on, shows the pause screen and drops pending messages. Pause and the quit
    * confirmation are left alone so prevState keeps the real screen.
    */
   protected final void hideNotify() {
      if(state != 3 && state != 8) {
         prevState = state;
         if(audio.isMusicOn()) {
            audio.release();
         }

         state = 3;
         clearMessages();
      }
   }

   /**
    * Width in pixels of a number drawn with the 8 px digit fonts, capped at five digits. For
    * example 7 gives 8, 350 gives 24, and 123456 gives 40.
    */
   private static int digitWidth(int value) {
      if(value > 99999) {
         value = 99999;
      }

      return value < 10?8:(value < 100?16:(value < 1000?24:(value < 10000?32:40)));
   }

   /**
    * Sets the HUD position right away, with no slide. It is hidden while input is locked, and
    * otherwise hidden on the side the hero is close to.
    */
   protected final void updateScrollOffsets() {
      if(inputBlocked) {
         topPanelShown = false;
         topPanelOffset = 20;
         bottomPanelShown = false;
         bottomPanelOffset = 52;
      } else if(player.getY() - stageMap.getCameraY() < 20) {
         topPanelShown = false;
         topPanelOffset = 20;
         bottomPanelShown = true;
         bottomPanelOffset = 0;
      } else if(player.getY() + player.getHeight() - stageMap.getCameraY() > 270) {
         topPanelShown = true;
         topPanelOffset = 0;
         bottomPanelShown = false;
         bottomPanelOffset = 52;
      } else {
         topPanelShown = true;
         bottomPanelShown = true;
         topPanelOffset = 0;
         bottomPanelOffset = 0;
      }

   }

   /**
    * The main loop. It advances the blink counter, updates the choice prompt or the current state
    * unless the progress bar is active, requests a repaint, then waits out the rest of frameDelay.
    */
   public final void run() {
      while(true) {
         // Pre-increment and then reset past 5, so the counter runs 0..5 and repeats every six
         // frames.
         animFrame = ++animFrame > 5?(byte)0:animFrame;
         frameStart = System.currentTimeMillis();
         if(!ProgressBar.getInstance().isActive()) {
            // The prompt reacts only while stageProgress[2] is 12 or 13. Other soft-key presses
            // are consumed and do nothing.
            if(choiceOpen) {
               if(leftSoftKey) {
                  leftSoftKey = false;
                  switch(stageProgress[2]) {
                  case 12:
                  case 13:
                     // Accepting marks the save flag, frees input, sets the chapter counter to 14,
                     // loads map 14 and places the hero there facing direction 0.
                     savedFlag = true;
                     inputBlocked = false;
                     stageProgress[2] = 14;
                     choiceOpen = false;
                     this.stageMap.loadMap(14);
                     this.stageMap.followPlayer(this.player, 4, 10);
                     this.player.setFacing(0);
                  default:
                     break;
                  }
               } else if(rightSoftKey) {
                  rightSoftKey = false;
                  switch(stageProgress[2]) {
                  case 12:
                  case 13:
                     // Declining closes the prompt and leaves the counter at 13, whose story step
                     // frees input.
                     choiceOpen = false;
                     stageProgress[2] = 13;
                  default:
                     break;
                  }
               }
            } else {
               switch(state) {
               case 0:
                  this.introScreen.update();
                  break;
               case 1:
                  this.menuScreen.update();
                  break;
               case 2:
                  // The menus open only in free play, with no locked input and no dialog.
                  if(!inputBlocked && !dialogActive) {
                     // The right soft key opens the character menus. The progress bar is flushed
                     // first because the page-0 background may have to be reloaded.
                     if(rightSoftKey) {
                        clearMessages();
                        rightSoftKey = false;
                        ProgressBar.getInstance().start(true, 5);
                        this.flushRepaint();
                        if(this.background == null) {
                           this.background = DrawUtil.loadImage("/ui/0");
                        }

                        state = 6;
                        DrawUtil.resetScroll();
                        break;
                     }

                     // The left soft key opens the in-game menu and stops the music; resuming from
                     // that menu starts it again.
                     if(leftSoftKey) {
                        clearMessages();
                        leftSoftKey = false;
                        state = 7;
                        audio.stop();
                        break;
                     }
                  } else {
                     // scripted story events, one step per frame while no dialog or message is showing
                     if(!dialogActive && messageTimer == 0) {
                        // Index 3 outranks all other counters. Each step either loads the next
                        // script line, moves the counter on, or runs a one-off action.
                        if(stageProgress[3] > 0) {
                           switch(stageProgress[3]) {
                           case 2:
                           case 3:
                           case 4:
                           case 8:
                           case 10:
                           case 12:
                           case 14:
                           case 16:
                           case 18:
                           case 23:
                           case 25:
                           case 27:
                           case 32:
                           case 35:
                           case 37:
                           case 39:
                           case 41:
                           case 43:
                           case 45:
                           case 47:
                              // Shared lines come from 100.s; its read position is the last slot
                              // of eventCounts.
                              this.loadScript("100.s", eventCounts[eventCounts.length - 1]++);
                              ++stageProgress[3];
                              break;
                           case 5:
                           case 34:
                           case 48:
                              ++stageProgress[3];
                              break;
                           case 6:
                              // Step 6 only centres the camera on the hero and does not move the
                              // counter here.
                              this.stageMap.centerCamera(this.player.getX(), this.player.getY());
                              break;
                           case 7:
                           case 9:
                           case 11:
                           case 13:
                           case 15:
                           case 17:
                              this.loadScript("16.s", eventCounts[16]++);
                              ++stageProgress[3];
                              break;
                           case 19:
                              // Replaces the current main quest, then frees input so the player
                              // can play it.
                              this.player.currentQuest = null;
                              this.player.currentQuest = new Dialog(3, "水帘洞", "去水帘洞，保护花果山，打败敌人！");
                              inputBlocked = false;
                              ++stageProgress[3];
                              break;
                           case 21:
                           case 22:
                           case 24:
                           case 26:
                           case 28:
                              this.loadScript("2.s", eventCounts[2]++);
                              ++stageProgress[3];
                              break;
                           case 29:
                              inputBlocked = false;
                              ++stageProgress[3];
                              break;
                           case 31:
                              this.loadScript("2.s", eventCounts[2]++);
                              ++stageProgress[3];
                              this.player.setAction((byte)0);
                              break;
                           case 33:
                              ++stageProgress[3];
                              this.stageMap.loadMap(41);
                              this.stageMap.followPlayer(this.player, 11, 5);
                              this.player.setFacing(0);
                              break;
                           case 36:
                           case 38:
                           case 40:
                           case 42:
                           case 44:
                           case 46:
                              this.loadScript("7.s", eventCounts[7]++);
                              ++stageProgress[3];
                              break;
                           case 49:
                              // The last step shows the ending text; any key then returns to the
                              // main menu.
                              state = 4;
                              inputBlocked = false;
                              break;
                           default:
                              break;
                           }
                        } else if(stageProgress[2] > 0) {
                           switch(stageProgress[2]) {
                           case 1:
                           case 15:
                           case 26:
                              ++stageProgress[2];
                              break;
                           case 2:
                           case 4:
                           case 6:
                           case 7:
                           case 9:
                           case 16:
                           case 19:
                           case 23:
                              this.loadScript("15.s", eventCounts[15]++);
                              ++stageProgress[2];
                              break;
                           case 3:
                           case 5:
                           case 8:
                           case 18:
                           case 21:
                           case 24:
                              this.loadScript("100.s", eventCounts[eventCounts.length - 1]++);
                              ++stageProgress[2];
                              break;
                           case 10:
                              // Step 10 announces and sets a new main quest.
                              showMessage("新的主线任务");
                              this.player.currentQuest = null;
                              this.player.currentQuest = new Dialog(2, "救师傅", "找白龙马，开启金斗云，追白无常，救师傅！");
                              ++stageProgress[2];
                              break;
                           case 11:
                              // Step 11 opens the choice prompt and moves to 12; from then on run
                              // handles the prompt instead of this switch.
                              showChoice("是否开启筋斗云追百无常？");
                              ++stageProgress[2];
                              break;
                           case 13:
                              // Step 13 keeps input free and stays at 13, frame after frame, until
                              // the counter is changed from somewhere else.
                              inputBlocked = false;
                              break;
                           case 17:
                           case 20:
                           case 22:
                           case 25:
                              this.loadScript("10.s", eventCounts[10]++);
                              ++stageProgress[2];
                              break;
                           default:
                              break;
                           }
                        } else if(stageProgress[1] > 0) {
                           switch(stageProgress[1]) {
                           case 2:
                           case 10:
                           case 14:
                           case 16:
                           case 18:
                           case 20:
                           case 26:
                              this.loadScript("100.s", eventCounts[eventCounts.length - 1]++);
                              ++stageProgress[1];
                              break;
                           case 3:
                           case 5:
                           case 7:
                              this.loadScript("2.s", eventCounts[2]++);
                              ++stageProgress[1];
                              break;
                           case 4:
                           case 6:
                           case 13:
                           case 15:
                           case 17:
                           case 19:
                           case 21:
                              this.loadScript("14.s", eventCounts[14]++);
                              ++stageProgress[1];
                              break;
                           case 8:
                           case 11:
                           case 24:
                           case 27:
                              ++stageProgress[1];
                              break;
                           case 22:
                              // Step 22 frees input and stays on that step.
                              inputBlocked = false;
                              break;
                           case 23:
                              this.loadScript("12.s", eventCounts[12]++);
                              ++stageProgress[1];
                              break;
                           case 28:
                              // Step 28 starts counter 2 at 1 and moves to map 23. Because counter
                              // 2 is checked before counter 1, from the next frame the counter-2
                              // branch runs.
                              stageProgress[2] = 1;
                              this.stageMap.loadMap(23);
                              this.stageMap.followPlayer(this.player, 22, 15);
                              this.player.setFacing(1);
                              break;
                           default:
                              break;
                           }
                        } else if(stageProgress[0] < 231) {
                           switch(stageProgress[0]) {
                           case 1:
                           case 3:
                           case 4:
                           case 6:
                           case 8:
                           case 9:
                           case 10:
                           case 17:
                           case 19:
                           case 21:
                           case 23:
                           case 44:
                              this.loadScript("0.s", eventCounts[0]++);
                              ++stageProgress[0];
                              break;
                           case 2:
                           case 5:
                           case 7:
                           case 11:
                           case 16:
                           case 22:
                           case 24:
                           case 35:
                           case 37:
                           case 42:
                           case 65:
                           case 67:
                           case 72:
                           case 74:
                           case 76:
                           case 81:
                           case 89:
                           case 107:
                           case 136:
                           case 141:
                           case 144:
                           case 152:
                           case 154:
                           case 161:
                           case 165:
                           case 169:
                           case 174:
                           case 180:
                           case 189:
                           case 191:
                           case 193:
                           case 195:
                           case 206:
                           case 208:
                           case 210:
                           case 212:
                              this.loadScript("100.s", eventCounts[eventCounts.length - 1]++);
                              ++stageProgress[0];
                              break;
                           case 12:
                           case 14:
                           case 25:
                           case 34:
                           case 36:
                           case 39:
                           case 47:
                           case 70:
                           case 85:
                           case 90:
                           case 93:
                           case 100:
                           case 145:
                           case 147:
                           case 151:
                              this.loadScript("1.s", eventCounts[1]++);
                              ++stageProgress[0];
                              break;
                           case 13:
                           case 15:
                           case 38:
                           case 41:
                              this.loadScript("2.s", eventCounts[2]++);
                              ++stageProgress[0];
                              break;
                           case 18:
                              showMessage("获得技能");
                              ++stageProgress[0];
                              break;
                           case 20:
                              showMessage("获得方巾，获得布衣，获得潘桃五个，获得雪蛤膏五个");
                              ++stageProgress[0];
                              break;
                           case 26:
                           case 203:
                              this.stageMap.startShake(10);
                              ++stageProgress[0];
                              break;
                           case 27:
                              // Step 27 places the hero, sets its action and facing, then jumps to
                              // 34, skipping steps 28 to 33.
                              this.player.setActive(true);
                              this.player.setPosition(128, 176);
                              this.player.setAction((byte)6);
                              this.player.setFacing(0);
                              stageProgress[0] = 34;
                              break;
                           case 40:
                           case 60:
                           case 61:
                           case 62:
                           case 86:
                           case 91:
                           case 95:
                           case 101:
                           case 105:
                           case 109:
                           case 118:
                           case 133:
                           case 135:
                           case 137:
                           case 140:
                           case 148:
                           case 149:
                           case 155:
                           case 163:
                           case 171:
                           case 175:
                           case 181:
                           case 196:
                           case 220:
                           case 227:
                              ++stageProgress[0];
                              break;
                           case 45:
                              // Step 45 loads map 1, centres the camera, places the hero, and
                              // starts a camera pan from (7,15) to (7,4).
                              this.stageMap.loadMap(1);
                              this.stageMap.centerCamera(7, 4);
                              this.player.setPosition(112, 272);
                              ++stageProgress[0];
                              this.player.setActive(true);
                              this.stageMap.startCameraMove(7, 15, 7, 4);
                              break;
                           case 48:
                              this.stageMap.startCameraMove(7, 4, 7, 15);
                              ++stageProgress[0];
                              break;
                           case 50:
                           // Steps 50 and 57 raise the up flag every frame and do not move the
                           // counter here.
                           case 57:
                              upPressed = true;
                              break;
                           case 53:
                              showMessage("7 9 * # 对应下边四个爆发法术技能键快捷栏");
                              // Start the bottom HUD fully down and show it; step 54 waits until
                              // it has slid up to 0.
                              bottomPanelShown = true;
                              this.bottomPanelOffset = 52;
                              ++stageProgress[0];
                              break;
                           case 54:
                              // Waits here until paint has slid the bottom HUD fully into view.
                              if(this.bottomPanelOffset == 0) {
                                 ++stageProgress[0];
                              }
                              break;
                           case 59:
                              showMessage("按住5键开始念咒。念咒槽满，施放该技能。");
                              ++stageProgress[0];
                              break;
                           case 66:
                              showMessage("由于悟空在暴走状态下发动法术，出现了异常状态。因此法术全无。");
                              ++stageProgress[0];
                              break;
                           case 68:
                           case 78:
                              ++stageProgress[0];
                              inputBlocked = false;
                              topPanelShown = true;
                              // Input is unlocked here. topPanelShown is set with the offset at
                              // 20, so paint slides the top HUD in over 5 frames.
                              this.topPanelOffset = 20;
                              break;
                           case 71:
                           case 73:
                           case 75:
                           case 77:
                           case 80:
                           case 112:
                           case 114:
                              this.loadScript("3.s", eventCounts[3]++);
                              ++stageProgress[0];
                              break;
                           case 94:
                           case 98:
                           case 113:
                           case 116:
                           case 143:
                           case 146:
                           case 150:
                           case 159:
                           case 167:
                              this.loadScript("4.s", eventCounts[4]++);
                              ++stageProgress[0];
                              break;
                           case 99:
                              this.loadScript("6.s", eventCounts[6]++);
                              ++stageProgress[0];
                              break;
                           case 102:
                              this.stageMap.startCameraMove(7, 7, 7, 14);
                              ++stageProgress[0];
                              break;
                           case 104:
                              // Step 104 starts a flash on the hero and turns it to face direction
                              // 1.
                              this.player.startFlash(2);
                              this.player.setFacing(1);
                              ++stageProgress[0];
                              break;
                           case 106:
                           case 108:
                           case 117:
                              this.loadScript("5.s", eventCounts[5]++);
                              ++stageProgress[0];
                              break;
                           case 121:
                           case 123:
                           case 125:
                           case 127:
                           case 129:
                           case 131:
                           case 153:
                           case 157:
                           case 160:
                           case 162:
                           case 166:
                           case 168:
                           case 170:
                              this.loadScript("8.s", eventCounts[8]++);
                              ++stageProgress[0];
                              break;
                           case 122:
                           case 124:
                           case 126:
                           case 128:
                           case 130:
                           case 132:
                           case 158:
                              this.loadScript("7.s", eventCounts[7]++);
                              ++stageProgress[0];
                              break;
                           case 142:
                           case 214:
                              this.loadScript("9.s", eventCounts[9]++);
                              ++stageProgress[0];
                              break;
                           case 176:
                              ++stageProgress[0];
                              // Step 176 moves to map 14 and shows a message, before the
                              // counter-10 scripts that follow.
                              this.stageMap.loadMap(14);
                              this.stageMap.followPlayer(this.player, 4, 2);
                              showMessage("五百年后");
                              break;
                           case 179:
                           case 184:
                           case 187:
                           case 188:
                           case 190:
                           case 192:
                           case 194:
                           case 205:
                           case 207:
                           case 209:
                           case 211:
                           case 213:
                           case 215:
                           case 219:
                           case 223:
                           case 225:
                              this.loadScript("10.s", eventCounts[10]++);
                              ++stageProgress[0];
                              break;
                           case 204:
                              this.player.setActive(true);
                              this.player.setPosition(96, 32);
                              this.player.setAction((byte)6);
                              this.player.setFacing(3);
                              ++stageProgress[0];
                              break;
                           case 216:
                              this.stageMap.startCameraMove(0, 4, 0, 10);
                              ++stageProgress[0];
                              break;
                           case 221:
                              this.stageMap.startCameraMove(4, 4, 11, 11);
                              ++stageProgress[0];
                              break;
                           case 224:
                           case 226:
                              this.loadScript("11.s", eventCounts[11]++);
                              ++stageProgress[0];
                              break;
                           default:
                              break;
                           }
                        } else {
                           // Steps from 231 up. 231 itself has no case and waits to be moved on
                           // from elsewhere.
                           switch(stageProgress[0]) {
                           case 232:
                              this.loadScript("11.s", eventCounts[11]++);
                              ++stageProgress[0];
                              break;
                           case 233:
                           case 236:
                           case 240:
                           case 251:
                           case 254:
                           case 256:
                           case 263:
                           case 266:
                              ++stageProgress[0];
                              break;
                           case 235:
                           case 243:
                           case 247:
                           case 249:
                              this.loadScript("10.s", eventCounts[10]++);
                              ++stageProgress[0];
                              break;
                           case 239:
                           case 242:
                           case 244:
                           case 246:
                           case 265:
                              this.loadScript("12.s", eventCounts[12]++);
                              ++stageProgress[0];
                              break;
                           case 245:
                           case 248:
                           case 250:
                           case 253:
                           case 258:
                           case 260:
                           case 262:
                              this.loadScript("100.s", eventCounts[eventCounts.length - 1]++);
                              ++stageProgress[0];
                              break;
                           case 255:
                              this.stageMap.loadMap(23);
                              this.stageMap.followPlayer(this.player, 22, 15);
                              this.player.setFacing(2);
                              ++stageProgress[0];
                              break;
                           case 257:
                           case 259:
                           case 261:
                              this.loadScript("13.s", eventCounts[13]++);
                              ++stageProgress[0];
                              break;
                           case 264:
                              // Step 264 frees input and starts counter 1 at 1; from the next
                              // frame counter 1 outranks counter 0.
                              inputBlocked = false;
                              stageProgress[1] = 1;
                              break;
                           default:
                              break;
                           }
                        }
                     }
                  }

                  // The scene updates every play frame, after the menu or story step, even while a
                  // dialog runs.
                  this.stageMap.updateScene();
                  break;
               case 3:
                  // Resuming restores the saved screen; music restarts only for play and the
                  // character menus.
                  if(leftSoftKey) {
                     leftSoftKey = false;
                     state = prevState;
                     if(state == 2 || state == 6) {
                        audio.play();
                     }
                  } else if(rightSoftKey) {
                     rightSoftKey = false;
                     state = 8;
                  }
                  break;
               case 4:
                  // Any accepted press on the ending screen returns to the main menu.
                  if(keyHeld) {
                     this.returnToMenu();
                     clearInputFlags();
                  }
                  break;
               case 5:
                  audio.handleMenuInput();
                  break;
               case 6:
                  // The left soft key moves to the next page, wrapping 3 → 0. The old background
                  // is released and collected before the next one loads, so only one is in memory
                  // at a time.
                  if(leftSoftKey) {
                     DrawUtil.resetScroll();
                     clearMessages();
                     leftSoftKey = false;
                     this.player.resetMenu();
                     this.menuPage = ++this.menuPage > 3?(byte)0:this.menuPage;
                     this.background = null;
                     System.gc();
                     this.background = DrawUtil.loadImage(new StringBuffer("/ui/").append(this.menuPage).toString());
                     // On the quest page the selection starts at -1 when a current quest exists,
                     // and at 0 otherwise.
                     if(this.menuPage == 3) {
                        if(this.player.currentQuest != null) {
                           this.player.questIndex = -1;
                        } else {
                           this.player.questIndex = 0;
                        }
                     }
                  } else if(rightSoftKey) {
                     // The right soft key closes the menus back to play and drops the page
                     // background.
                     rightSoftKey = false;
                     this.player.resetMenu();
                     this.menuPage = 0;
                     this.background = null;
                     state = 2;
                     System.gc();
                     break;
                  }

                  switch(this.menuPage) {
                  case 0:
                     if(leftPressed) {
                        leftPressed = false;
                        // Left and right cycle the growth path 0..2 with wrap-around, keeping it a
                        // valid column of statIncrements.
                        this.player.growthPath = --this.player.growthPath < 0?2:this.player.growthPath;
                     } else if(rightPressed) {
                        rightPressed = false;
                        this.player.growthPath = ++this.player.growthPath > 2?0:this.player.growthPath;
                     } else if(firePressed) {
                        firePressed = false;
                        // Spending a point adds one column of statIncrements, then recomputes the
                        // derived stats from the totals. For example, agility 12 gives attackPower
                        // = 80+120 = 200. Defense takes only the luck step, so worn armour keeps its
                        // bonus.
                        if(this.player.statPoints > 0) {
                           --this.player.statPoints;
                           this.player.agility += statIncrements[0][this.player.growthPath];
                           this.player.luck += statIncrements[1][this.player.growthPath];
                           this.player.intellect += statIncrements[2][this.player.growthPath];
                           this.player.spirit += statIncrements[3][this.player.growthPath];
                           this.player.attackPower = 80 + 10 * this.player.agility;
                           if(this.player.attackPower > 9999) {
                              this.player.attackPower = 9999;
                           }

                           this.player.defense += statIncrements[1][this.player.growthPath];
                           if(this.player.defense > 9999) {
                              this.player.defense = 9999;
                           }

                           // Example: luck 10 gives maxHp 350 + 500 = 850, capped at 99999.
                           this.player.maxHp = 350 + this.player.luck * 50;
                           if(this.player.maxHp > 99999) {
                              this.player.maxHp = 99999;
                           }

                           // Example: spirit 8 gives spellPower 10 + 16 = 26, capped at 9999.
                           this.player.spellPower = 10 + (this.player.spirit << 1);
                           if(this.player.spellPower > 9999) {
                              this.player.spellPower = 9999;
                           }
                        } else {
                           showMessage("点数为零，通过升级可以得到点数");
                        }
                     }
                     break;
                  case 1:
                     Hero hero = this.player;
                     if(firePressed) {
                        // Upgrading pays getPrice souls of the type in the cursor's row. For
                        // example cursor 9 pays from soulCounts[2]. A maxed skill and a shortfall
                        // each get their own message.
                        int price = hero.skills[hero.skillCursor].getPrice();
                        if(hero.soulCounts[hero.skillCursor >> 2] >= price && hero.skills[hero.skillCursor].getLevel() < hero.skills[hero.skillCursor].getMaxLevel()) {
                           hero.soulCounts[hero.skillCursor >> 2] -= price;
                           hero.skills[hero.skillCursor].setLevel(hero.skills[hero.skillCursor].getLevel() + 1);
                           showMessage("升级成功");
                        } else if(hero.skills[hero.skillCursor].getLevel() == hero.skills[hero.skillCursor].getMaxLevel()) {
                           showMessage("技能满级");
                        } else {
                           showMessage("没有足够的魂数");
                        }
                     } else if(upPressed) {
                        // cursor moves on a 4x3 grid, skipping the unused slots 4 and 5
                        DrawUtil.resetScroll();
                        // Up from 1 wraps to 9; up from 8 lands on 4, which is skipped to 0.
                        hero.skillCursor = hero.skillCursor - 4 < 0?hero.skillCursor + 8:hero.skillCursor - 4;
                        if(hero.skillCursor == 4 || hero.skillCursor == 5) {
                           hero.skillCursor -= 4;
                        }
                     } else if(downPressed) {
                        DrawUtil.resetScroll();
                        // Down from 0 lands on 4, which is skipped to 8; down from 8 wraps to 0.
                        hero.skillCursor = hero.skillCursor + 4 > 11?hero.skillCursor - 8:hero.skillCursor + 4;
                        if(hero.skillCursor == 4 || hero.skillCursor == 5) {
                           hero.skillCursor += 4;
                        }
                     } else if(leftPressed) {
                        DrawUtil.resetScroll();
                        // Left wraps within the row: from 0 to 3, from 8 to 11. In row 1, from 6
                        // it lands on 5 and jumps to 7.
                        --hero.skillCursor;
                        if((hero.skillCursor + 1) % 4 == 0) {
                           hero.skillCursor += 4;
                        }

                        if(hero.skillCursor == 4 || hero.skillCursor == 5) {
                           hero.skillCursor = 7;
                        }
                     } else if(rightPressed) {
                        DrawUtil.resetScroll();
                        // Right wraps within the row: from 3 to 0. From 7 it wraps to 4 and then
                        // jumps to 6.
                        ++hero.skillCursor;
                        if(hero.skillCursor % 4 == 0) {
                           hero.skillCursor -= 4;
                        }

                        if(hero.skillCursor == 4 || hero.skillCursor == 5) {
                           hero.skillCursor = 6;
                        }
                     }

                     // All flags are cleared every frame on this page, so each press moves the
                     // cursor or buys exactly once.
                     clearInputFlags();
                     break;
                  case 2:
                     this.player.updateItemMenu();
                     break;
                  case 3:
                     this.player.updateQuestMenu();
                  }
                  break;
               case 7:
                  // Up and down wrap the cursor over the six entries. The right soft key resumes
                  // play; the left soft key or fire runs the selected entry.
                  if(upPressed) {
                     upPressed = false;
                     this.menuCursor = --this.menuCursor < 0?(byte)5:this.menuCursor;
                  } else if(downPressed) {
                     downPressed = false;
                     this.menuCursor = ++this.menuCursor > 5?(byte)0:this.menuCursor;
                  } else if(rightSoftKey) {
                     rightSoftKey = false;
                     state = 2;
                     audio.play();
                  } else if(leftSoftKey || firePressed) {
                     clearMessages();
                     firePressed = false;
                     leftSoftKey = false;
                     switch(this.menuCursor) {
                     case 0:
                        state = 2;
                        audio.play();
                        break;
                     case 1:
                        // Saving writes this record, then the map's and the hero's own saves.
                        saveGame();
                        this.stageMap.saveGame();
                        this.player.saveGame();
                        break;
                     case 2:
                        // Loading rebuilds the whole game from the saved record through
                        // reloadGame.
                        loadRequested = true;
                        this.reloadGame();
                        break;
                     case 3:
                        // Flips the music setting; paint shows the new label on the next frame.
                        audio.saveSetting(!audio.isMusicOn());
                        break;
                     case 4:
                        // Help goes to the main menu screen in its state 5.
                        DrawUtil.resetScroll();
                        state = 1;
                        this.menuScreen.setState(5);
                        break;
                     case 5:
                        this.returnToMenu();
                     }
                  }
                  break;
               case 8:
                  if(leftSoftKey) {
                     // The left soft key quits the application; the right soft key returns to the
                     // screen saved by hideNotify.
                     AppMid.quit();
                  } else if(rightSoftKey) {
                     state = prevState;
                     audio.play();
                  }

                  clearInputFlags();
                  break;
               case 9:
                  this.shopScreen.update(this.player);
                  break;
               case 10:
                  if(rightSoftKey) {
                     rightSoftKey = false;
                     this.returnToMenu();
                  }
                  break;
               case 11:
                  // Accepting resets the hero's kill count and adds the offered quest, built from
                  // the same questInfo entry that paint showed.
                  if(leftSoftKey) {
                     showMessage("接受新任务");
                     leftSoftKey = false;
                     this.player.killCount = 0;
                     state = 2;
                     int questId = this.player.getQuestsDone();
                     this.player.quests.addElement(new Dialog(questId, GameData.questInfo[questId][0], GameData.questInfo[questId][1]));
                  } else if(rightSoftKey) {
                     rightSoftKey = false;
                     state = 2;
                  }
                  break;
               case 12:
                  // Leaving the help text opens the character menus, reloading the page-0
                  // background behind the progress bar when needed.
                  if(leftSoftKey) {
                     leftSoftKey = false;
                     ProgressBar.getInstance().start(true, 5);
                     this.flushRepaint();
                     if(this.background == null) {
                        this.background = DrawUtil.loadImage("/ui/0");
                     }

                     state = 6;
                  }
               }
            }
         }

         // repaint only requests a paint. The loop then busy-waits with yields until frameDelay ms
         // have passed since frameStart; a frame that ran longer starts the next one at once.
         this.repaint();
         frameElapsed = System.currentTimeMillis() - frameStart;

         while(frameElapsed < frameDelay) {
            frameElapsed = System.currentTimeMillis() - frameStart;
            Thread.yield();
         }
      }
   }

   /**
    * Loads one line of script name as the current dialog and starts typing it. Callers pass the
    * line index from eventCounts. Nothing happens while a dialog is already active.
    */
   public final void loadScript(String name, int index) {
      if(!dialogActive) {
         clearInputFlags();
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer("/script/").append(name).toString()));
         String text = null;

         try {
            // script file: speaker id followed by UTF lines; skip to the requested line
            speakerId = stream.readInt();

            for(int i = 0; i < index; ++i) {
               stream.readUTF();
            }

            text = stream.readUTF();
            stream.close();
         } catch (IOException e) {
            System.out.println("load utf error!");
         }

         // Fire is cleared so the press that triggered the event does not skip the first page.
         firePressed = false;
         dialogText.delete(0, dialogText.length());
         dialogText.append(text);
         // Example: 25 characters at 12 columns give 2 full lines plus a remainder, so pageCount
         // is 3.
         pageCount = (byte)(dialogText.length() / GameData.maxColumns);
         if(dialogText.length() % GameData.maxColumns != 0) {
            ++pageCount;
         }

         currentPage = 0;
         dialogActive = true;
      }
   }

   /**
    * Draws the talk bubble at screen position (x, y) with 1 to 3 dots above it, 4 px apart,
    * growing with animFrame.
    */
   public final void drawTalkIcon(Graphics g, int x, int y) {
      g.setColor(0);
      g.drawImage(this.talkImage, x, y, 0);

      for(int i = 0; i <= animFrame >> 1; ++i) {
         g.drawChar('.', x + 3 + (i << 2), y - 5, 0);
      }

   }

   /**
    * Replaces the message and shows it for twice its length in paint frames. For example 10
    * characters last 20 frames.
    */
   public static void showMessage(String text) {
      messageText.delete(0, messageText.length());
      messageText.append(text);
      messageTimer = messageText.length() << 1;
   }

   /**
    * Replaces the hint and floats it above the hero for 15 paint frames.
    */
   public static void showHint(String text) {
      hintText.delete(0, hintText.length());
      hintText.append(text);
      hintTimer = 15;
   }

   /**
    * serviceRepaints waits until the pending paint has run, so the progress bar is on screen
    * before the slow work that follows.
    */
   public final void flushRepaint() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Opens the prompt; run then answers it with the soft keys, according to stageProgress[2].
    */
   public static void showChoice(String text) {
      choiceText.delete(0, choiceText.length());
      choiceText.append(text);
      choiceOpen = true;
   }

   /**
    * Writes savedFlag, the four story counters and the twenty script positions to one record, in
    * the order reloadGame reads them. The first save adds the record; later saves overwrite record
    * 1.
    */
   private static void saveGame() {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("bxxy", true);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream;
         (dataStream = new DataOutputStream(byteStream)).writeBoolean(savedFlag);

         for(int i = 0; i < stageProgress.length; ++i) {
            dataStream.writeShort(stageProgress[i]);
         }

         for(int i = 0; i < eventCounts.length; ++i) {
            dataStream.writeShort(eventCounts[i]);
         }

         byte[] data = byteStream.toByteArray();
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         byteStream.close();
         dataStream.close();
         store.closeRecordStore();
      } catch (Exception e) {
         // A failed save prints the error and closes the store.
         System.out.println("save main rms error");
         closeStore(store);
      }

   }

   /**
    * Returns to the main menu behind the progress bar. It drops the hero and map, clears overlays,
    * reloads the menu images and stops the music if it is playing.
    */
   private void returnToMenu() {
      ProgressBar.getInstance().start(true, 30);
      this.flushRepaint();
      this.player = null;
      this.stageMap = null;
      System.gc();
      clearMessages();
      this.menuScreen.loadImages();
      state = 1;
      if(audio.isMusicOn()) {
         audio.stop();
      }

   }

   /**
    * Closes a store that a failed read or write left open; a store that is not open stays as it is.
    */
   static void closeStore(RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Hides the message and hint by zeroing their timers; the text buffers keep their contents
    * until the next showMessage or showHint.
    */
   public static final void clearMessages() {
      hintTimer = 0;
      messageTimer = 0;
   }
}
