/*
 * Models the player character of a game built on the MIDP lcdui and rms APIs. It walks, fights,
 * casts four key-bound skills and a charged skill, keeps a 30-slot item bag with five equipment
 * slots, tracks kill quests and a story quest, and saves or restores all of this in a record
 * store. update holds the per-frame logic. Under GameCanvas.inputBlocked it plays scripted stages
 * keyed by GameCanvas.stageProgress; otherwise it reads player input, clamps movement to the map,
 * undoes blocked steps and runs the attack and skill state machine. draw renders the sprite and
 * overlays and also counts down the buff and hit timers. The quest and item menus share
 * actionOpen, confirmOpen and their cursors, which resetMenu clears, and saveGame and loadGame
 * must keep their fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

/**
 * Actor subclass. x, y, state, action, animFrame, hp and maxHp are inherited. The movement code
 * uses state as the facing (0 up, 1 down, 2 left, 3 right), and many frame and box formulas below
 * are built from it.
 */
public final class Hero
extends Actor {
    /**
     * Countdown for the floating damage number. takeDamage sets it to 8 and draw lowers it by one
     * per call. While it is above zero the number is drawn along a fixed path, and once it drops
     * below 6 the hurt action is ended.
     */
    private int hitFrame;
    /**
     * Amount shown by the damage number. takeDamage clamps it to the hp the hero had left, so the
     * shown value is also exactly what was subtracted.
     */
    private int hitDamage;
    /**
     * Pixels moved per update step. The end of update resets it to 4 whenever the inherited alert
     * timer is zero, so any other value only lasts while that timer counts down.
     */
    public int speed = 4;
    public int level;
    public int maxMana;
    public int mana;
    public int attackPower;
    public int spellPower;
    public int defense;
    public int luck;
    public int agility;
    public int intellect;
    public int spirit;
    /**
     * Not saved. It is recomputed from level with expForLevel both in the constructor and after
     * loading, so only expGained carries progress across saves.
     */
    public int expToNext;
    public int expGained;
    public String playerName = "\u609f\u7a7a";
    public int money;
    /**
     * Three pickup counters, indexed by a floating item's direction minus one. pickUp caps each at
     * 999, and soulNames holds their labels in the same order.
     */
    public int[] soulCounts;
    public int growthPath;
    private String[] soulNames = new String[]{"\u4f5b\u9b42", "\u4ed9\u9b42", "\u5996\u9b42"};
    public int statPoints;
    public int skillCursor;
    /**
     * Twelve skill entries whose array index is the skill id used across this class. 8, 9, 7 and 6
     * are cast with key 7, key 9, star and hash. 11 is the charged fire skill, and 0, 2, 3 and 10
     * only modify dodge, charge speed, cooldown speed and attack reach.
     */
    public Item[] skills;
    /**
     * Accepted kill quests as Dialog entries. Completing one at the quest sign removes element 0,
     * abandoning one removes the selected entry, and saveGame writes only element 0.
     */
    public Vector quests;
    /**
     * Quest-menu selection. -1 selects currentQuest; 0 and up select entries of quests.
     * updateQuestMenu only lets it reach -1 while currentQuest is set.
     */
    public int questIndex;
    /**
     * The bag. Equipped items stay in it and are marked selected rather than moved out. The menu
     * grid, the cursor range and isBagFull all assume at most 30 entries.
     */
    private Vector items;
    /**
     * Item grid cursor from 0 to 29, in rows of three. It can rest on an empty slot past the last
     * item, so every use first checks it against the item count.
     */
    private int itemCursor;
    /**
     * Five slots indexed by Equipment category. Slots 0 to 2 are drawn in the gear column and
     * carry defense bonuses. Slots 3 and 4 are quick-use stacks consumed by keys 3 and 1 and
     * cleared when their count reaches zero.
     */
    public Equipment[] equipped;
    /**
     * Story quest shown at quest-menu index -1. Script stages set and clear it, sign kind 4
     * branches on its id, and saveGame stores it separately from the quests vector.
     */
    public Dialog currentQuest;
    /**
     * Shared box reused by getHitBox, which moves and resizes it on each call instead of
     * allocating. A caller holding it across two calls sees the second result.
     */
    private Rect attackBox;
    /**
     * Shared box reused by getSkillBox for the current attack's reach; attack reads it right after
     * building it.
     */
    private Rect skillBox;
    /**
     * Projectile image for the key-9 skill and the scripted volley. ballImage is the orbiting ball
     * for the star-key skill. Both are loaded once in the constructor.
     */
    private Image flyingImage;
    private Image ballImage;
    private GameCanvas screen;
    /**
     * Kill count of the running kill quest. -1 means none is running, so countKill ignores kills.
     * The quest sign completes the quest at 20 or more and sets it back to -1, as does abandoning
     * a quest.
     */
    public int killCount = -1;
    /**
     * Completed kill quests. Each one raises the next reward by 500, and once it passes 4 the
     * quest sign offers no more.
     */
    private int questsDone;
    /**
     * Cooldown counters in update steps for skills 8, 9, 7 and 6. Casting sets them to 15.
     * updateCooldowns lowers them, and while one is above zero it clears the matching key flag so
     * the skill cannot be cast again.
     */
    private int skill8Time;
    private int skill9Time;
    private int skill7Time;
    private int skill6Time;
    /**
     * Steps left of the hash-key buff, lowered in draw. While positive, a normal attack adds a
     * share of its damage that grows with skill 6's level.
     */
    private int buffTime;
    private Rect bodyBox = null;
    /**
     * Steps fire has been held for the charged skill. It also sets the white charge bar's width in
     * draw, which stays within the 22 px frame because the count resets once it passes 20.
     */
    private int chargeCount;
    /**
     * Steps left in the pause action (action 4); setAction(4) sets it to 2.
     */
    private int pauseCount;
    /**
     * Menu state shared by the quest and item menus: actionOpen shows the action panel,
     * confirmOpen the yes/no box, and the two cursors select within each. resetMenu clears all
     * four.
     */
    private boolean actionOpen;
    private byte actionCursor;
    private boolean confirmOpen;
    private byte confirmCursor;
    /**
     * Item action labels, drawn top to bottom in the order updateItemMenu handles actionCursor: 0
     * equips, 1 closes and 2 opens the sell confirmation.
     */
    private String[] menuLabels = new String[]{"\u88c5\u3000\u5907", "\u8fd4\u3000\u56de", "\u5356\u3000\u51fa"};
    /**
     * Steps to blink the first panel icon above the hero; showEscortQuest sets it to 20. draw
     * checks it before alertTime, so while it runs the second icon is not shown.
     */
    private int messageTime;
    private int alertTime;

    /**
     * Builds a level 1 hero with fixed starting stats, an inactive sprite, skill entries and empty
     * containers, and then calls loadGame. When GameCanvas.loadRequested is set, the starter
     * potions and bag items are skipped because loadGame refills items and equipped from the
     * record store. The containers must exist before loadGame writes into them.
     */
    public Hero(String spriteFile, Image image, GameCanvas gameCanvas) {
        super(spriteFile, image);
        this.screen = gameCanvas;
        this.width = 16;
        this.height = 24;
        this.level = 1;
        this.hp = 350;
        this.maxHp = 350;
        this.mana = 350;
        this.maxMana = 350;
        this.attackPower = 80;
        this.spellPower = 10;
        this.defense = 7;
        // Starting at level 1, this asks for level 2, which is 100 + 8 = 108.
        this.expToNext = Hero.expForLevel(this.level + 1);
        this.expGained = 0;
        this.agility = 0;
        this.luck = 0;
        this.intellect = 0;
        this.spirit = 0;
        this.money = 0;
        this.soulCounts = new int[3];
        // Starts in the walking action with the hero inactive, so update returns at once until
        // something activates it. loadGame activates it after reading the saved position.
        this.setAction((byte) 0);
        this.setActive(false);
        this.equipped = new Equipment[5];
        // Starter kit for a new game: two quick-slot potions of five uses each, equipped in slots
        // 3 and 4, plus two unequipped bag items. They are added to items as well so the bag shows
        // and saves them.
        if (!GameCanvas.loadRequested) {
            // The count is the stack count for quick-slot items: each use decrements it, and the
            // item is dropped at 0.
            this.equipped[3] = new Equipment(3);
            this.equipped[3].setCount(5);
            this.equipped[3].setSelected(true);
            this.equipped[4] = new Equipment(0);
            this.equipped[4].setCount(5);
            this.equipped[4].setSelected(true);
        }
        // Capacity 30 matches the 30-slot grid and isBagFull.
        this.items = new Vector(30);
        if (!GameCanvas.loadRequested) {
            this.items.addElement(this.equipped[3]);
            this.items.addElement(this.equipped[4]);
            this.items.addElement(new Equipment(27));
            this.items.addElement(new Equipment(42));
        }
        this.skills = new Item[12];
        // One Item per skill id 0 to 11; saveGame and loadGame loop over the same length.
        for (byte i = 0; i < 12; ++i) {
            this.skills[i] = new Item(i);
        }
        this.quests = new Vector(7);
        this.attackBox = new Rect(20, 16, -1);
        this.skillBox = new Rect(20, 16, -1);
        // Loads the two projectile images used by the skill code in update.
        if (this.flyingImage == null) {
            this.flyingImage = DrawUtil.loadImage("/hero/feilong");
            this.ballImage = DrawUtil.loadImage("/hero/qiu");
        }
        // Runs last, because it fills skills, items, equipped and quests, which must already
        // exist.
        this.loadGame(GameCanvas.loadRequested);
    }

    /**
     * Kills count only while a kill quest is running (killCount at 0 or above).
     */
    public final void countKill() {
        if (this.killCount >= 0) {
            ++this.killCount;
        }
    }

    public final int getQuestsDone() {
        return this.questsDone;
    }

    /**
     * Returns the remaining cooldown for skills 6 to 9 and 0 for any other id.
     */
    public final int getSkillTimer(int skill) {
        switch (skill) {
            case 6: {
                return this.skill6Time;
            }
            case 7: {
                return this.skill7Time;
            }
            case 8: {
                return this.skill8Time;
            }
            case 9: {
                return this.skill9Time;
            }
        }
        return 0;
    }

    /**
     * Movement and contact box: a 16 by 16 square at the hero's x, starting 12 px below y.
     * Pickups, blocking actors, signs, map actors, props and markers are all tested against it.
     */
    public final Rect getHitBox() {
        this.attackBox.setX(super.x);
        this.attackBox.setY(super.y + 12);
        this.attackBox.setHeight(16);
        this.attackBox.setWidth(16);
        return this.attackBox;
    }

    /**
     * Larger 28 by 32 box, created on first use and then only moved: 6 px left of x and aligned
     * with y.
     */
    public final Rect getBodyBox() {
        if (this.bodyBox == null) {
            this.bodyBox = new Rect(0, 0, 28, 32, 0);
        }
        this.bodyBox.setX(super.x - 6);
        this.bodyBox.setY(super.y);
        return this.bodyBox;
    }

    /**
     * Collects every floating item whose box touches the hero's hit box and removes it from drops.
     * Direction 0 is money, worth the item's kind; directions 1 to 3 each add one to soulCounts at
     * direction minus one.
     */
    public final void pickUp(Vector drops) {
        if (drops.size() > 0) {
            for (int i = 0; i < drops.size(); ++i) {
                FloatingItem floatingItem = (FloatingItem)drops.elementAt(i);
                if (!this.getHitBox().intersects(floatingItem.getHitbox())) continue;
                int direction = floatingItem.getDirection();
                switch (direction) {
                    case 0: {
                        // For money drops the kind is the amount; a kind of 25 adds 25 gold
                        // through addMoney, which clamps at 99999.
                        int amount = floatingItem.getKind();
                        this.addMoney(amount);
                        GameCanvas.showHint(new StringBuffer("\u91d1+").append(amount).toString());
                        break;
                    }
                    default: {
                        // For example direction 3 adds one to soulCounts[2].
                        this.soulCounts[direction - 1] = this.soulCounts[direction - 1] + 1;
                        // At the cap the count is held at 999 and the method returns at once, so
                        // the item stays in drops and later items are not checked this frame.
                        if (this.soulCounts[direction - 1] > 999) {
                            this.soulCounts[direction - 1] = 999;
                            GameCanvas.showMessage(new StringBuffer(String.valueOf(this.soulNames[direction - 1])).append("\u8fbe\u5230\u4e0a\u9650").toString());
                            return;
                        }
                        GameCanvas.showHint(new StringBuffer(String.valueOf(this.soulNames[direction - 1])).append("+1").toString());
                    }
                }
                // the next item moves into slot i, so i is checked again
                drops.removeElementAt(i--);
            }
        }
    }

    /**
     * Heals by item id. Fixed amounts and fractions of the maximum are clamped by changeHp and
     * changeMana. With maxHp 350, id 1 heals 35, id 2 heals 175 and id 8 heals 87. Ids above 8 do
     * nothing, yet the caller still uses up one charge.
     */
    private void applyPotion(int itemId) {
        switch (itemId) {
            case 0: {
                this.changeHp(300);
                break;
            }
            case 1: {
                this.changeHp(this.maxHp / 10);
                break;
            }
            case 2: {
                this.changeHp(this.maxHp >> 1);
                break;
            }
            case 3: {
                this.changeMana(500);
                break;
            }
            case 4: {
                this.changeMana(this.maxMana / 10);
                break;
            }
            case 5: {
                this.changeMana(this.maxMana >> 1);
                break;
            }
            case 6: {
                this.changeHp(500);
                this.changeMana(300);
                break;
            }
            case 7: {
                this.changeHp(this.maxHp / 10);
                this.changeMana(this.maxMana / 10);
                break;
            }
            case 8: {
                this.changeHp(this.maxHp >> 2);
                this.changeMana(this.maxMana >> 2);
            }
        }
    }

    /**
     * Adds or removes the defense bonus of armour ids in three bands: 27 to 41 give (id-26)*5, 42
     * to 56 give (id-41)*25, and 57 to 71 give (id-56)*20. For example id 27 gives 5, id 42 gives
     * 25 and id 60 gives 80. Removal uses the same formula, so equipping then unequipping leaves
     * defense unchanged; ids outside the bands change nothing.
     */
    private void applyEquipBonus(int itemId, boolean equip) {
        if (equip) {
            if (itemId > 26 && itemId < 42) {
                this.defense += (itemId - 26) * 5;
            } else if (itemId > 41 && itemId < 57) {
                this.defense += (itemId - 41) * 25;
            } else if (itemId > 56 && itemId < 72) {
                this.defense += (itemId - 56) * 20;
            }
        } else if (itemId > 26 && itemId < 42) {
            this.defense -= (itemId - 26) * 5;
        } else if (itemId > 41 && itemId < 57) {
            this.defense -= (itemId - 41) * 25;
        } else if (itemId > 56 && itemId < 72) {
            this.defense -= (itemId - 56) * 20;
        }
    }

    /**
     * Per-step hero logic. With GameCanvas.inputBlocked set, a script section drives the hero by
     * setting key flags and stage counters, then a reduced action machine runs with no map
     * clamping or collision. Otherwise cooldowns and charging run first, keys choose attacks,
     * skills or potions, and movement is clamped, checked against obstacles and undone when
     * blocked. Both paths finish by counting down the alert timer.
     */
    public final void update(WorldMap worldMap, Vector actors, Vector minions, Vector effects, TiledLayer tiledLayer, Vector props, Vector markers, Vector signs, Vector mapActors) {
        if (!this.isActive()) {
            return;
        }
        // Camera and map size are read before any movement, so the scroll checks and the later
        // restore test compare against the camera as it was at the start of the step.
        int camX = worldMap.getCameraX();
        int camY = worldMap.getCameraY();
        int mapWidth = worldMap.getMapPixelWidth();
        int mapHeight = worldMap.getMapPixelHeight();
        if (GameCanvas.inputBlocked) {
            // scripted sequences while the player has no control
            script: {
                // Stage sets are checked in priority order: stageProgress[3] first, then
                // stageProgress[1] when positive, and stageProgress[0] only when both are
                // inactive.
                if (GameCanvas.stageProgress[3] > 0) {
                    switch (GameCanvas.stageProgress[3]) {
                        case 6: {
                            // The script walks the hero by faking an up key press; the action 0
                            // code below then moves it, and the flag is cleared once the hero
                            // passes y 96.
                            GameCanvas.upPressed = true;
                            if (super.y < 96) {
                                GameCanvas.upPressed = false;
                                ++GameCanvas.stageProgress[3];
                            }
                            break;
                        }
                    }
                } else if (GameCanvas.stageProgress[1] <= 0) {
                    switch (GameCanvas.stageProgress[0]) {
                        case 43: {
                            // The walk waits while a dialog is open. Once the hero is above y -20,
                            // it is deactivated and the stage advances.
                            if (!GameCanvas.dialogActive) {
                                GameCanvas.upPressed = true;
                            }
                            if (super.y < -20) {
                                ++GameCanvas.stageProgress[0];
                                this.setActive(false);
                                GameCanvas.upPressed = false;
                            }
                            break script;
                        }
                        case 50: {
                            // The hero stops above y 208; the stage advances, a prompt is shown
                            // and the return skips this step's movement.
                            if (super.y < 208) {
                                GameCanvas.upPressed = false;
                                ++GameCanvas.stageProgress[0];
                                GameCanvas.showMessage("\u63095\u952e\u666e\u901a\u653b\u51fb");
                                return;
                            }
                            break script;
                        }
                        case 52: {
                            // Waits for the fire key, then starts a normal attack and advances to
                            // the next tutorial step.
                            if (GameCanvas.firePressed) {
                                GameCanvas.clearMessages();
                                ++GameCanvas.stageProgress[0];
                                this.setAction((byte) 2);
                            }
                            break script;
                        }
                        case 55: {
                            if (GameCanvas.key9) {
                                GameCanvas.clearMessages();
                                ++GameCanvas.stageProgress[0];
                                // The four projectiles match the key-9 skill at levels 3 and 4,
                                // but use attackPower as damage. Stage 56 waits for all effects to
                                // be gone.
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 20, super.y - 16, 0, -4, 0, this.attackPower, 5, 15));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 4, super.y - 16, 0, -4, 0, this.attackPower, 5, 15));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 28, super.y - 16, -2, -4, 0, this.attackPower, 5, 15));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 12, super.y - 16, 2, -4, 0, this.attackPower, 5, 15));
                            }
                            break script;
                        }
                        case 56: {
                            if (effects.size() == 0) {
                                ++GameCanvas.stageProgress[0];
                            }
                            break script;
                        }
                        case 57: {
                            if (super.y < 128) {
                                ++GameCanvas.stageProgress[0];
                                GameCanvas.upPressed = false;
                            }
                            break script;
                        }
                        case 58: {
                            // Activates every actor and puts it in its walking action, then places
                            // each one at a fixed spot chosen by its z-order, several at negative
                            // coordinates, with a starting frame. Z-orders other than 0 to 7 are
                            // activated but not moved.
                            for (int i = 0; i < actors.size(); ++i) {
                                Actor actor = (Actor)actors.elementAt(i);
                                actor.setActive(true);
                                actor.setAction((byte) 0);
                                switch (actor.getZOrder()) {
                                    case 0: {
                                        actor.setPosition(96, -30);
                                        actor.setAnimFrame(5);
                                        break;
                                    }
                                    case 1: {
                                        actor.setPosition(128, -30);
                                        actor.setAnimFrame(5);
                                        break;
                                    }
                                    case 2: {
                                        actor.setPosition(64, -30);
                                        actor.setAnimFrame(5);
                                        break;
                                    }
                                    case 3: {
                                        actor.setPosition(160, -30);
                                        actor.setAnimFrame(5);
                                        break;
                                    }
                                    case 4: {
                                        actor.setPosition(96, 304);
                                        actor.setAnimFrame(0);
                                        break;
                                    }
                                    case 5: {
                                        actor.setPosition(128, 304);
                                        actor.setAnimFrame(0);
                                        break;
                                    }
                                    case 6: {
                                        actor.setPosition(256, 128);
                                        actor.setAnimFrame(8);
                                        break;
                                    }
                                    case 7: {
                                        actor.setPosition(-30, 128);
                                        actor.setAnimFrame(12);
                                    }
                                }
                            }
                            ++GameCanvas.stageProgress[0];
                            break script;
                        }
                        case 63: {
                            // Charging practice: cooldowns run so holding fire builds a charge,
                            // and mana is refilled each step so the charged skill never fails for
                            // lack of mana.
                            this.updateCooldowns();
                            if (this.mana < this.maxMana) {
                                this.mana = this.maxMana;
                            }
                            break script;
                        }
                        case 64: {
                            // Waits until no actors remain. This case and the next use a plain
                            // break, which leaves only the switch and so reaches the skill reset
                            // below.
                            if (actors.size() == 0) {
                                ++GameCanvas.stageProgress[0];
                            }
                            break;
                        }
                        case 65: {
                            break;
                        }
                        case 84: {
                            // Walks up with both panels hidden while the camera is centred 100 px
                            // above the hero, and stops once y is below 144.
                            GameCanvas.upPressed = true;
                            GameCanvas.topPanelShown = false;
                            GameCanvas.bottomPanelShown = false;
                            worldMap.centerCamera(super.x, super.y - 100);
                            if (super.y < 144) {
                                GameCanvas.upPressed = false;
                                ++GameCanvas.stageProgress[0];
                            }
                            break script;
                        }
                        case 96: 
                        case 138: {
                            // Starts the charged skill animation and advances the stage at once.
                            // The scripted action 7 advances the stage again when its second burst
                            // fires, so the stage moves on by two in total.
                            ++GameCanvas.stageProgress[0];
                            this.setAction((byte) 7);
                            break script;
                        }
                        case 97: {
                            // Waits for all actors to be gone, then faces the hero up.
                            if (actors.size() == 0) {
                                ++GameCanvas.stageProgress[0];
                                this.state = 0;
                            }
                            break script;
                        }
                        case 173: {
                            // Drops the hero 8 px per step until it is below the map's bottom,
                            // then deactivates it and returns, so no action code runs that step.
                            super.y += 8;
                            if (super.y > worldMap.getMapPixelHeight()) {
                                ++GameCanvas.stageProgress[0];
                                this.setActive(false);
                                return;
                            }
                            break script;
                        }
                        case 214: {
                            // Faces the hero down; the next listed stage makes it walk down until
                            // the script elsewhere moves on.
                            this.state = 1;
                            break script;
                        }
                        case 218: {
                            GameCanvas.downPressed = true;
                            break script;
                        }
                        case 238: {
                            // Moves 2 px right and 3 px up per step with the up-walk frames until
                            // y reaches 192; for example from y 210 it takes six steps. Then map
                            // 24 is loaded with the camera following the hero.
                            if (super.y > 192) {
                                super.x += 2;
                                super.y -= 3;
                                this.animFrame = ++this.animFrame > 3 ? 0 : this.animFrame;
                                return;
                            }
                            worldMap.loadMap(24);
                            worldMap.followPlayer(this, 7, 14);
                            ++GameCanvas.stageProgress[0];
                            break script;
                        }
                        case 241: {
                            // One-off money reward, followed by a message and the next stage.
                            this.addMoney(500);
                            GameCanvas.showMessage("\u83b7\u5f97\u7eb9\u94f6\u4e94\u767e\u4e24");
                            ++GameCanvas.stageProgress[0];
                            break script;
                        }
                        case 252: {
                            GameCanvas.showMessage("\u63a5\u53d7\u65b0\u4efb\u52a1");
                            // Sets the story quest with id 1, the id that sign kind 4 checks to
                            // choose its script.
                            this.currentQuest = null;
                            this.currentQuest = new Dialog(1, "\u8ba8\u4f10\u9ed1\u98ce\u6d1e", "\u524d\u5f80\u9ed1\u98ce\u6d1e\uff0c\u6551\u51fa\u6751\u6c11\u3002\u6d88\u706d\u5934\u9886\u3002");
                            ++GameCanvas.stageProgress[0];
                            break script;
                        }
                        case 267: {
                            // Ends the story quest with a money reward and hands control back by
                            // clearing inputBlocked.
                            this.currentQuest = null;
                            this.addMoney(5000);
                            GameCanvas.showMessage("\u83b7\u5f97\u7eb9\u94f6\u4e94\u5343\u4e24");
                            ++GameCanvas.stageProgress[0];
                            GameCanvas.inputBlocked = false;
                            break script;
                        }
                        default: {
                            break script;
                        }
                    }
                    // stages 64 and 65 clear all learned skills
                    for (int i = 0; i < 12; ++i) {
                        this.skills[i].setLevel(0);
                    }
                } else {
                    // Second story line, used while stageProgress[1] is positive.
                    switch (GameCanvas.stageProgress[1]) {
                        case 12: {
                            GameCanvas.upPressed = true;
                            if (super.y < 112) {
                                GameCanvas.upPressed = false;
                                ++GameCanvas.stageProgress[1];
                            }
                            break;
                        }
                        case 25: {
                            this.addMoney(5000);
                            GameCanvas.showMessage("\u83b7\u5f97\u7eb9\u94f6\u4e94\u5343\u4e24");
                            ++GameCanvas.stageProgress[1];
                            break;
                        }
                    }
                }
            }
            // Reduced action machine for scripted play. Walking handles up, down and right only,
            // with no map clamping or collision. The attack and charged skill use the same frame
            // rules as free play.
            switch (this.action) {
                case 0: {
                    if (GameCanvas.upPressed) {
                        this.state = 0;
                        // Up walk frames are 0 to 3, so any other frame is reset first and the
                        // cycle wraps from 3 to 0.
                        if (this.animFrame > 3) {
                            this.animFrame = 0;
                        }
                        this.animFrame = ++this.animFrame > 3 ? 0 : this.animFrame;
                        super.y -= this.speed;
                        // During scripted walks the camera follows only at stages 50 and 57. It
                        // keeps the hero at least 160 px below the view's top and stops at 0.
                        switch (GameCanvas.stageProgress[0]) {
                            case 50: 
                            case 57: {
                                if (super.y - camY >= 160) break;
                                worldMap.setCameraY(worldMap.getCameraY() - this.speed < 0 ? 0 : worldMap.getCameraY() - this.speed);
                            }
                        }
                        break;
                    }
                    if (GameCanvas.downPressed) {
                        this.state = 1;
                        if (this.animFrame < 4 || this.animFrame > 7) {
                            this.animFrame = 4;
                        }
                        this.animFrame = ++this.animFrame > 7 ? 4 : this.animFrame;
                        super.y += this.speed;
                        break;
                    }
                    if (GameCanvas.rightPressed) {
                        this.state = 3;
                        if (this.animFrame < 12 || this.animFrame > 15) {
                            this.animFrame = 12;
                        }
                        this.animFrame = ++this.animFrame > 15 ? 12 : this.animFrame;
                        super.x += this.speed;
                        break;
                    }
                    // Idle frame is the second frame of the facing's group: state*4+1, for example
                    // 5 when facing down.
                    this.animFrame = (this.state << 2) + 1;
                    break;
                }
                case 2: {
                    // setAction(2) starts at frame state*3. Here the frame is checked before it is
                    // raised, so the hit lands on the third step; facing down that is frame 5, and
                    // the attack ends when the frame reaches 6.
                    if (this.animFrame == (this.state + 1) * 3 - 1) {
                        this.attack(actors, minions);
                    }
                    ++this.animFrame;
                    if (this.animFrame <= (this.state + 1) * 3 - 1) break;
                    this.setAction((byte) 0);
                    return;
                }
                case 3: {
                    // Charge pose alternates frames 0 and 1 on even GameCanvas.animFrame values;
                    // letting go of fire returns the hero to walking, facing down.
                    if (GameCanvas.animFrame % 2 == 0) {
                        this.animFrame = ++this.animFrame > 1 ? 0 : this.animFrame;
                    }
                    if (GameCanvas.fireHeld) break;
                    this.state = 1;
                    this.setAction((byte) 0);
                    return;
                }
                case 6: {
                    // Two-frame action: the frame advances when GameCanvas.animFrame is a multiple
                    // of 3, and the walking action resumes once it passes 1.
                    if (GameCanvas.animFrame % 3 == 0) {
                        ++this.animFrame;
                    }
                    if (this.animFrame <= 1) break;
                    this.setAction((byte) 0);
                    break;
                }
                case 7: {
                    // Charged release advances one frame on even GameCanvas.animFrame values.
                    // Frame 11 fires four shots along the even entries of GameData.eightDirOffsets
                    // at double speed. Frame 14 fires the odd entries at base speed and ends the
                    // action.
                    if (GameCanvas.animFrame % 2 != 0) break;
                    ++this.animFrame;
                    if (this.animFrame > 14) {
                        this.state = 1;
                        this.setAction((byte) 0);
                        return;
                    }
                    if (this.animFrame == 11) {
                        Image image = DrawUtil.loadImage("/hero/fire1");
                        for (int i = 0; i < 4; ++i) {
                            effects.addElement(new SkillEffect(image, super.x - 10, super.y - 15, GameData.eightDirOffsets[i << 1][0] << 1, GameData.eightDirOffsets[i << 1][1] << 1, 0, this.spellPower, 9, 15));
                        }
                        break;
                    }
                    if (this.animFrame == 14) {
                        Image image = DrawUtil.loadImage("/hero/fire1");
                        for (int i = 0; i < 4; ++i) {
                            effects.addElement(new SkillEffect(image, super.x - 10, super.y - 15, GameData.eightDirOffsets[(i << 1) + 1][0], GameData.eightDirOffsets[(i << 1) + 1][1], 0, this.spellPower, 9, 15));
                        }
                        // This second burst also advances the story stage, which the scripted
                        // stage waited for.
                        ++GameCanvas.stageProgress[0];
                        this.state = 0;
                        this.setAction((byte) 0);
                        return;
                    }
                    break;
                }
            }
        } else {
            // Runs before the key checks below, so a skill still on cooldown has its key flag
            // cleared and is not cast; holding fire may switch the action to charging here.
            this.updateCooldowns();
            switch (this.action) {
                case 0: {
                    // When a dialog is open, attacks, skills and potions are ignored, but walking
                    // and collision below still run.
                    if (!GameCanvas.dialogActive) {
                        if (GameCanvas.firePressed) {
                            // Consuming the flag means one press gives one attack.
                            GameCanvas.firePressed = false;
                            this.setAction((byte) 2);
                            return;
                        }
                        if (GameCanvas.key7) {
                            // The flag is cleared before the learned and mana checks, so a refused
                            // press is not retried on the next step.
                            GameCanvas.key7 = false;
                            if (this.skills[8].getLevel() == 0) {
                                GameCanvas.showMessage("\u5c1a\u672a\u4fee\u70bc\u8be5\u6280\u80fd");
                                return;
                            }
                            // The mana cost is only compared against current mana here; casting
                            // starts action 8, which also starts this skill's cooldown in
                            // setAction.
                            int cost = this.skills[8].getManaCost();
                            if (cost <= this.mana) {
                                this.setAction((byte) 8);
                                return;
                            }
                            GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
                        } else if (GameCanvas.key9) {
                            GameCanvas.key9 = false;
                            if (this.skills[9].getLevel() == 0) {
                                GameCanvas.showMessage("\u5c1a\u672a\u4fee\u70bc\u8be5\u6280\u80fd");
                                return;
                            }
                            int cost = this.skills[9].getManaCost();
                            if (cost <= this.mana) {
                                this.setAction((byte) 9);
                                return;
                            }
                            GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
                        } else if (GameCanvas.starKey) {
                            GameCanvas.starKey = false;
                            if (this.skills[7].getLevel() == 0) {
                                GameCanvas.showMessage("\u5c1a\u672a\u4fee\u70bc\u8be5\u6280\u80fd");
                                return;
                            }
                            int cost = this.skills[7].getManaCost();
                            if (cost <= this.mana) {
                                // Starts the star-key cooldown; the orbit effects are created
                                // directly rather than through an action.
                                this.skill7Time = 15;
                                // Orbit parameters: life = level*4 + 30 and power =
                                // level*spellPower plus a random bonus up to spellPower/4. For
                                // example, level 3 gives life = 42.
                                int life = (this.skills[7].getLevel() << 2) + 30;
                                int power = this.skills[7].getLevel() * this.spellPower + DrawUtil.randomInt(this.spellPower >> 2, false);
                                // only one set of orbiting balls at a time
                                for (int i = 0; i < effects.size(); ++i) {
                                    SkillEffect skillEffect = (SkillEffect)effects.elementAt(i);
                                    if (skillEffect.getType() == 6) {
                                        effects.removeElementAt(i);
                                        --i;
                                    }
                                }
                                // Level sets the count and look: level 1 gives one ball, 2 gives
                                // two, 3 gives three, 4 gives two recoloured and 5 gives three
                                // recoloured. The last constructor argument spaces them apart (0
                                // and 6, or 0, 4 and 8). Other levels add nothing.
                                switch (this.skills[7].getLevel()) {
                                    case 1: {
                                        effects.addElement(new SkillEffect(this.ballImage, life, power, 6, 0));
                                        return;
                                    }
                                    case 2: {
                                        effects.addElement(new SkillEffect(this.ballImage, life, power, 6, 0));
                                        effects.addElement(new SkillEffect(this.ballImage, life, power, 6, 6));
                                        return;
                                    }
                                    case 3: {
                                        effects.addElement(new SkillEffect(this.ballImage, life, power, 6, 0));
                                        effects.addElement(new SkillEffect(this.ballImage, life, power, 6, 4));
                                        effects.addElement(new SkillEffect(this.ballImage, life, power, 6, 8));
                                        return;
                                    }
                                    case 4: {
                                        // Recolours the ball image using two entries of
                                        // GameData.colorTable for the higher levels.
                                        Image image = DrawUtil.replaceColors(this.ballImage, GameData.colorTable[2], GameData.colorTable[3]);
                                        effects.addElement(new SkillEffect(image, life, power, 6, 0));
                                        effects.addElement(new SkillEffect(image, life, power, 6, 6));
                                        return;
                                    }
                                    case 5: {
                                        Image image = DrawUtil.replaceColors(this.ballImage, GameData.colorTable[2], GameData.colorTable[3]);
                                        effects.addElement(new SkillEffect(image, life, power, 6, 0));
                                        effects.addElement(new SkillEffect(image, life, power, 6, 4));
                                        effects.addElement(new SkillEffect(image, life, power, 6, 8));
                                    }
                                }
                                return;
                            }
                            GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
                        } else if (GameCanvas.hashKey) {
                            GameCanvas.hashKey = false;
                            if (this.skills[6].getLevel() == 0) {
                                GameCanvas.showMessage("\u5c1a\u672a\u4fee\u70bc\u8be5\u6280\u80fd");
                                return;
                            }
                            int cost = this.skills[6].getManaCost();
                            if (cost <= this.mana) {
                                // Starts the cooldown and the damage buff; for example skill 6 at
                                // level 3 gives buffTime 206.
                                this.skill6Time = 15;
                                this.buffTime = 200 + (this.skills[6].getLevel() << 1);
                                return;
                            }
                            GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
                        } else if (GameCanvas.key1) {
                            GameCanvas.key1 = false;
                            // Key 1 uses quick slot 4. Each use applies the potion, lowers the
                            // stack by one, and at zero removes it from the bag and empties the
                            // slot; the starter potion lasts five presses.
                            if (this.equipped[4] != null) {
                                this.applyPotion(this.equipped[4].getItemId());
                                this.equipped[4].setCount(this.equipped[4].getCount() - 1);
                                if (this.equipped[4].getCount() == 0) {
                                    this.items.removeElement(this.equipped[4]);
                                    this.equipped[4] = null;
                                }
                            } else {
                                GameCanvas.showMessage("\u8bf7\u53ca\u65f6\u88c5\u5907\u9053\u5177");
                            }
                        } else if (GameCanvas.key3) {
                            GameCanvas.key3 = false;
                            // Key 3 does the same for quick slot 3.
                            if (this.equipped[3] != null) {
                                this.applyPotion(this.equipped[3].getItemId());
                                this.equipped[3].setCount(this.equipped[3].getCount() - 1);
                                if (this.equipped[3].getCount() == 0) {
                                    this.items.removeElement(this.equipped[3]);
                                    this.equipped[3] = null;
                                }
                            } else {
                                GameCanvas.showMessage("\u8bf7\u53ca\u65f6\u88c5\u5907\u9053\u5177");
                            }
                        }
                    }
                    // Stores the position before moving so restorePosition can undo the step if
                    // the new spot is blocked.
                    this.savePosition();
                    if (GameCanvas.upPressed) {
                        this.state = 0;
                        if (this.animFrame > 3) {
                            this.animFrame = 0;
                        }
                        this.animFrame = ++this.animFrame > 3 ? 0 : this.animFrame;
                        // Up movement stops at y 0. The camera scrolls up with the hero once it is
                        // less than 160 px below the view's top, also stopping at 0.
                        super.y = super.y - this.speed < 0 ? 0 : super.y - this.speed;
                        if (super.y - camY < 160) {
                            worldMap.setCameraY(worldMap.getCameraY() - this.speed < 0 ? 0 : worldMap.getCameraY() - this.speed);
                        }
                        // The bottom panel is shown once the hero leaves the bottom 76 px of the
                        // map (52 plus the 24 px sprite height). The top panel slides off once the
                        // hero is within 20 px of the screen's top.
                        if (!GameCanvas.bottomPanelShown && super.y < worldMap.getMapPixelHeight() - 52 - 24) {
                            GameCanvas.bottomPanelShown = true;
                        }
                        if (GameCanvas.topPanelShown && super.y - worldMap.getCameraY() < 20) {
                            GameCanvas.topPanelShown = false;
                        }
                    } else if (GameCanvas.downPressed) {
                        this.state = 1;
                        if (this.animFrame < 4 || this.animFrame > 7) {
                            this.animFrame = 4;
                        }
                        this.animFrame = ++this.animFrame > 7 ? 4 : this.animFrame;
                        // Down movement keeps y + height + 8 within the map; on a 480 px map with
                        // height 24, y stops at 448. The camera follows past the 160 px line and
                        // is clamped to mapHeight - 320.
                        super.y = super.y + this.speed + this.height + 8 > worldMap.getMapPixelHeight() ? worldMap.getMapPixelHeight() - this.height - 8 : super.y + this.speed;
                        if (super.y - camY > 160) {
                            worldMap.setCameraY(worldMap.getCameraY() + this.speed > mapHeight - 320 ? mapHeight - 320 : worldMap.getCameraY() + this.speed);
                        }
                        // Mirror of the up case: the bottom panel hides once the hero enters the
                        // bottom 76 px, and the top panel returns once the hero is more than 20 px
                        // below the view's top.
                        if (GameCanvas.bottomPanelShown && super.y > worldMap.getMapPixelHeight() - 52 - 24) {
                            GameCanvas.bottomPanelShown = false;
                        }
                        if (!GameCanvas.topPanelShown && super.y - worldMap.getCameraY() > 20) {
                            GameCanvas.topPanelShown = true;
                        }
                    } else if (GameCanvas.leftPressed) {
                        this.state = 2;
                        if (this.animFrame < 8 || this.animFrame > 11) {
                            this.animFrame = 8;
                        }
                        this.animFrame = ++this.animFrame > 11 ? 8 : this.animFrame;
                        // Left movement stops at x 0; the camera scrolls once the hero is less
                        // than 120 px from the view's left edge.
                        super.x = super.x - this.speed < 0 ? 0 : super.x - this.speed;
                        if (super.x - camX < 120) {
                            worldMap.setCameraX(worldMap.getCameraX() - this.speed < 0 ? 0 : worldMap.getCameraX() - this.speed);
                        }
                    } else if (GameCanvas.rightPressed) {
                        this.state = 3;
                        if (this.animFrame < 12 || this.animFrame > 15) {
                            this.animFrame = 12;
                        }
                        this.animFrame = ++this.animFrame > 15 ? 12 : this.animFrame;
                        // Right movement keeps x + width + 4 within the map, and the camera is
                        // clamped to mapWidth - 240. For example, on a 400 px map x stops at 380.
                        super.x = super.x + this.speed + this.width + 4 > worldMap.getMapPixelWidth() ? worldMap.getMapPixelWidth() - this.width - 4 : super.x + this.speed;
                        if (super.x - camX > 120) {
                            worldMap.setCameraX(worldMap.getCameraX() + this.speed > mapWidth - 240 ? mapWidth - 240 : worldMap.getCameraX() + this.speed);
                        }
                    } else {
                        this.animFrame = (this.state << 2) + 1;
                    }
                    // blocked is set to true when something blocks the new position. Each check
                    // below runs only if nothing has blocked so far.
                    boolean blocked = false;
                    // An overlapping actor blocks the step. Only the first match matters, so the
                    // loop stops there.
                    int count = actors.size();
                    if (count > 0) {
                        for (int i = 0; i < count; ++i) {
                            Actor actor = (Actor)actors.elementAt(i);
                            if (!this.getHitBox().intersects(actor.getHitBox())) continue;
                            blocked = true;
                            break;
                        }
                    }
                    if (!blocked) {
                        blocking: {
                            // Touching a sign blocks the step and, unless a dialog is already
                            // open, triggers its content by kind: a script file and entry through
                            // GameCanvas.loadScript, a message, or a change of GameCanvas.state.
                            // Kinds not listed only block.
                            count = signs.size();
                            if (count > 0) {
                                for (int i = 0; i < count; ++i) {
                                    SaleSign saleSign = (SaleSign)signs.elementAt(i);
                                    if (!this.getHitBox().intersects(saleSign.getBounds())) continue;
                                    if (!GameCanvas.dialogActive) {
                                        switch (saleSign.getKind()) {
                                            case 0: {
                                                this.screen.loadScript("-2.s", 0);
                                                break;
                                            }
                                            case 1: {
                                                this.screen.loadScript("-2.s", 1);
                                                break;
                                            }
                                            case 2: {
                                                GameCanvas.showMessage("\u5f80\u5317\u2014\u2014\u3009\u4e94\u6307\u5c71\uff1b \u4e1c\u5317\u2014\u2014\u3009\u4e94\u6307\u6751");
                                                break;
                                            }
                                            case 3: {
                                                GameCanvas.showMessage("\u5317 \u4e94\u6307\u6751      \u897f \u4e94\u6307\u5c71      \u4e1c \u9ed1\u98ce\u6d1e");
                                                break;
                                            }
                                            case 4: {
                                                // Sign kind 4 plays a different script entry while
                                                // the story quest with id 1 is active.
                                                if (this.currentQuest != null && this.currentQuest.getId() == 1) {
                                                    this.screen.loadScript("-1.s", 7);
                                                    break;
                                                }
                                                this.screen.loadScript("-1.s", 9);
                                                break;
                                            }
                                            case 5: {
                                                this.screen.loadScript("-1.s", 8);
                                                break;
                                            }
                                            case 6: {
                                                GameCanvas.showMessage("\u4e25\u7981\u5782\u9493 \u5982\u4e0d\u542c\u529d \u4f1a\u906d\u62a5\u5e94 \u540e\u679c\u81ea\u8d1f");
                                                break;
                                            }
                                            case 7: {
                                                GameCanvas.showMessage("\u4e1c\u5317 \u82b1\u679c\u5c71    \u5357   \u4e94\u6307\u6751");
                                                break;
                                            }
                                            case 8: {
                                                GameCanvas.showMessage("    \u5371\u9669    \u5c71\u4e0a\u6709\u98df\u4eba\u7334\u51fa\u6ca1  \u6e38\u5ba2\u6b62\u6b65");
                                                break;
                                            }
                                            case 9: {
                                                GameCanvas.showMessage("\u5317   \u82b1\u679c\u5c71   \u897f\u5357  \u4e94\u6307\u6751   \u4e1c\u5317   \u6c34\u5e18\u6d1e");
                                                break;
                                            }
                                            case 10: {
                                                GameCanvas.showMessage("\u6c34\u5e18\u6d1e\u5165\u53e3");
                                                break;
                                            }
                                            case 11: {
                                                this.screen.loadScript("-1.s", 10);
                                                break;
                                            }
                                            case 12: {
                                                this.screen.loadScript("-1.s", 11);
                                                break;
                                            }
                                            case 13: {
                                                this.screen.loadScript("-1.s", 12);
                                                break;
                                            }
                                            case 14: {
                                                this.screen.loadScript("-1.s", 13);
                                                break;
                                            }
                                            case 16: {
                                                GameCanvas.state = 9;
                                                break;
                                            }
                                            case 17: {
                                                this.screen.loadScript("-1.s", 14);
                                                break;
                                            }
                                            case 18: {
                                                this.screen.loadScript("-1.s", 15);
                                                break;
                                            }
                                            case 19: {
                                                this.screen.loadScript("-1.s", 16);
                                                break;
                                            }
                                            case 20: {
                                                GameCanvas.showMessage("\u3000\u3000\u3000\u3000\u5371\u9669\u3000\u3000\u3000\u3000\u3000\u6ee1\u5341\u7ea7\u8005\u65b9\u53ef\u5165\u5185");
                                                break;
                                            }
                                            case 21: {
                                                GameCanvas.showMessage("\u3000\u3000\u3000\u9ed1\u98ce\u6d1e\u53e3\u3000\u3000\u3000");
                                                break;
                                            }
                                            case 32: {
                                                // Kill-quest sign. After five completed quests it
                                                // only shows a message. With no quest running it
                                                // switches GameCanvas.state to 11, and below 20
                                                // kills it reports the quest unfinished. At 20 or
                                                // more it pays 500 + 500*questsDone, for example
                                                // 1500 on the third completion, counts the quest,
                                                // stops counting kills and drops quest 0.
                                                if (this.questsDone > 4) {
                                                    GameCanvas.showMessage("\u6682\u65f6\u6ca1\u6709\u4efb\u52a1\u4e86");
                                                    break;
                                                }
                                                if (this.killCount < 0) {
                                                    GameCanvas.state = 11;
                                                    break;
                                                }
                                                if (this.killCount < 20) {
                                                    GameCanvas.showMessage("\u5c1a\u672a\u5b8c\u6210\u4efb\u52a1");
                                                    break;
                                                }
                                                GameCanvas.showMessage("\u83b7\u5f97\u5956\u52b1");
                                                this.addMoney(500 + this.questsDone * 500);
                                                ++this.questsDone;
                                                this.killCount = -1;
                                                this.quests.removeElementAt(0);
                                                break;
                                            }
                                        }
                                    }
                                    blocked = true;
                                    break blocking;
                                }
                            }
                            // A visible map actor under the hero blocks the step; z-orders -6, -5
                            // and 9 start scripts, and 15 asks a yes/no question. Only the first
                            // such actor is handled.
                            count = mapActors.size();
                            if (count > 0) {
                                for (int i = 0; i < count; ++i) {
                                    MapActor mapActor = (MapActor)mapActors.elementAt(i);
                                    if (!mapActor.isVisible() || !this.getHitBox().intersects(mapActor.getHitBox())) continue;
                                    switch (mapActor.getZOrder()) {
                                        case -6: 
                                        case -5: {
                                            this.screen.loadScript("-1.s", 3);
                                            break;
                                        }
                                        case 9: {
                                            this.screen.loadScript("-1.s", 5);
                                            break;
                                        }
                                        case 15: {
                                            GameCanvas.showChoice("\u662f\u5426\u5f00\u542f\u7b4b\u6597\u4e91\u8ffd\u767e\u65e0\u5e38\uff1f");
                                            // Moves the z-order 15 actor back to its stored
                                            // position after asking.
                                            mapActor.restorePosition();
                                        }
                                    }
                                    blocked = true;
                                    break blocking;
                                }
                            }
                        }
                        // Blocking tiles also count as blocked, but through this condition
                        // failing, which falls through to the position restore below.
                        if (!blocked && !this.getHitBox().overlapsTiles(tiledLayer)) {
                            count = props.size();
                            if (count > 0) {
                                for (int i = 0; i < count; ++i) {
                                    Prop prop = (Prop)props.elementAt(i);
                                    // Props block by their label rectangle.
                                    if (!this.getHitBox().intersects(prop.getLabel())) continue;
                                    blocked = true;
                                    break;
                                }
                            }
                            if (!blocked) {
                                count = markers.size();
                                if (count > 0) {
                                    for (int i = 0; i < count; ++i) {
                                        Marker marker = (Marker)markers.elementAt(i);
                                        if (!this.getHitBox().intersects(marker.getHitbox())) continue;
                                        // Only the first marker touching the hero is checked. If
                                        // it belongs to the current map it blocks, and on first
                                        // contact it may grant an item and is marked active so the
                                        // grant happens once. A marker for another map neither
                                        // blocks nor grants.
                                        if (marker.getValue() == worldMap.getMapId()) {
                                            if (!marker.isActive()) {
                                                switch (marker.getTimer()) {
                                                    case 8: {
                                                        // Marker timer 8 gives three of item 8. addItem does
                                                        // not check bag space.
                                                        this.addItem(new Equipment(8), 3);
                                                        GameCanvas.showMessage("\u83b7\u5f97\u82b1\u9732\u6c34");
                                                    }
                                                }
                                                marker.activate(true);
                                            }
                                            blocked = true;
                                        }
                                        break;
                                    }
                                }
                                // nothing in the way: keep the new position
                                if (!blocked) break;
                            }
                        }
                    }
                    // Reached only when the step was blocked, whether by actors, signs, map
                    // actors, tiles, props or a marker. The hero returns to the position saved
                    // before moving.
                    switch (this.state) {
                        case 0: 
                        case 1: {
                            // The camera is restored only when it is away from the clamped edges
                            // on the moving axis, for example camY neither 0 nor mapHeight - 320
                            // for vertical moves.
                            if (camY != 0 && camY != worldMap.getMapPixelHeight() - 320) {
                                worldMap.restoreCamera();
                            }
                            this.restorePosition();
                            break;
                        }
                        case 2: 
                        case 3: {
                            if (camX != 0 && camX != worldMap.getMapPixelWidth() - 240) {
                                worldMap.restoreCamera();
                            }
                            this.restorePosition();
                        }
                    }
                    break;
                }
                case 2: {
                    // Free-play attack raises the frame before checking, so the hit lands on the
                    // second step; facing up that is frame 2, and frame 3 ends the attack.
                    ++this.animFrame;
                    if (this.animFrame == (this.state + 1) * 3 - 1) {
                        this.attack(actors, minions);
                    }
                    if (this.animFrame <= (this.state + 1) * 3 - 1) break;
                    this.setAction((byte) 0);
                    return;
                }
                case 3: {
                    if (GameCanvas.animFrame % 2 == 0) {
                        this.animFrame = ++this.animFrame > 1 ? 0 : this.animFrame;
                    }
                    if (GameCanvas.fireHeld) break;
                    this.state = 1;
                    this.setAction((byte) 0);
                    return;
                }
                // Pause action: after two steps the walking action resumes.
                case 4: {
                    --this.pauseCount;
                    if (this.pauseCount != 0) break;
                    this.setAction((byte) 0);
                    break;
                }
                case 6: {
                    // Two-frame action, advancing on even GameCanvas.animFrame values; it returns
                    // right away when finished.
                    if (GameCanvas.animFrame % 2 == 0) {
                        ++this.animFrame;
                    }
                    if (this.animFrame <= 1) break;
                    this.setAction((byte) 0);
                    return;
                }
                case 7: {
                    if (GameCanvas.animFrame % 2 != 0) break;
                    ++this.animFrame;
                    if (this.animFrame > 14) {
                        this.state = 1;
                        this.setAction((byte) 0);
                        return;
                    }
                    // Charged release in free play. Shots live skill 11 level + 15. The first
                    // burst deals level*spellPower, and the second deals twice that, plus a random
                    // part up to spellPower/4 each. For example level 2 with spellPower 10 gives
                    // 20, then 40, with life 17.
                    int life = this.skills[11].getLevel() + 15;
                    if (this.animFrame == 11) {
                        int power = this.skills[11].getLevel() * this.spellPower + DrawUtil.randomInt(this.spellPower >> 2, false);
                        Image image = DrawUtil.loadImage("/hero/fire1");
                        for (int i = 0; i < 4; ++i) {
                            effects.addElement(new SkillEffect(image, super.x - 10, super.y - 15, GameData.eightDirOffsets[i << 1][0] << 1, GameData.eightDirOffsets[i << 1][1] << 1, 0, power, 9, life));
                        }
                        break;
                    }
                    if (this.animFrame == 14) {
                        int power = (this.skills[11].getLevel() * this.spellPower << 1) + DrawUtil.randomInt(this.spellPower >> 2, false);
                        Image image = DrawUtil.loadImage("/hero/fire1");
                        for (int i = 0; i < 4; ++i) {
                            effects.addElement(new SkillEffect(image, super.x - 10, super.y - 15, GameData.eightDirOffsets[(i << 1) + 1][0], GameData.eightDirOffsets[(i << 1) + 1][1], 0, power, 9, life));
                        }
                    }
                    break;
                }
                case 8: {
                    // Skill 8 hits on every step of its animation. It starts at frame state*8 and
                    // ends after frame state*8 + 2 + level, so it hits level + 3 times; for
                    // example four hits at level 1.
                    this.attack(actors, minions);
                    ++this.animFrame;
                    if (this.animFrame <= (this.state << 3) + 2 + this.skills[8].getLevel()) break;
                    this.setAction((byte) 0);
                    break;
                }
                case 9: {
                    // Projectile life for skill 9 is taken from skill 11's level (2*level + 15).
                    int life = (this.skills[11].getLevel() << 1) + 15;
                    // Skill 9 fires once, on its third step (frame state*3+2). Levels 1 to 4 fire
                    // a straight pair and levels 3 and up add a diagonal pair. Level 5 and up also
                    // fires a recoloured straight pair at double power in place of the plain one.
                    // So levels 1 to 2 give two shots and levels 3 and up give four.
                    if (this.skills[9].getLevel() < 5 && this.animFrame == this.state * 3 + 2) {
                        // Power is level*spellPower plus up to spellPower/4 at random; at level 3
                        // with spellPower 10 that is 30 plus up to 2.
                        int power = this.skills[9].getLevel() * this.spellPower + DrawUtil.randomInt(this.spellPower >> 2, false);
                        switch (this.state) {
                            case 0: {
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 20, super.y - 16, 0, -4, 0, power, 5, life));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 4, super.y - 16, 0, -4, 0, power, 5, life));
                                break;
                            }
                            case 1: {
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 20, super.y + 24, 0, 4, 0, power, 5, life));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 4, super.y + 24, 0, 4, 0, power, 5, life));
                                break;
                            }
                            case 2: {
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 24, super.y - 12, -4, 0, 0, power, 5, life));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 24, super.y + 12, -4, 0, 0, power, 5, life));
                                break;
                            }
                            case 3: {
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 16, super.y - 12, 4, 0, 0, power, 5, life));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 16, super.y + 12, 4, 0, 0, power, 5, life));
                            }
                        }
                    }
                    if (this.skills[9].getLevel() > 2 && this.animFrame == this.state * 3 + 2) {
                        int power = this.skills[9].getLevel() * this.spellPower + DrawUtil.randomInt(this.spellPower >> 2, false);
                        switch (this.state) {
                            case 0: {
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 28, super.y - 16, -2, -4, 0, power, 5, life));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 12, super.y - 16, 2, -4, 0, power, 5, life));
                                break;
                            }
                            case 1: {
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 28, super.y + 24, -2, 4, 0, power, 5, life));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 12, super.y + 24, 2, 4, 0, power, 5, life));
                                break;
                            }
                            case 2: {
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 24, super.y - 20, -4, -2, 0, power, 5, life));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x - 24, super.y + 20, -4, 2, 0, power, 5, life));
                                break;
                            }
                            case 3: {
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 16, super.y - 20, 4, -2, 0, power, 5, life));
                                effects.addElement(new SkillEffect(this.flyingImage, super.x + 16, super.y + 20, 4, 2, 0, power, 5, life));
                            }
                        }
                    }
                    if (this.skills[9].getLevel() > 4 && this.animFrame == this.state * 3 + 2) {
                        int power = this.skills[9].getLevel() * this.spellPower + DrawUtil.randomInt(this.spellPower >> 2, false);
                        Image image = DrawUtil.replaceColors(this.flyingImage, GameData.colorTable[0], GameData.colorTable[1]);
                        switch (this.state) {
                            case 0: {
                                effects.addElement(new SkillEffect(image, super.x - 20, super.y - 16, 0, -4, 0, power << 1, 5, life));
                                effects.addElement(new SkillEffect(image, super.x + 4, super.y - 16, 0, -4, 0, power << 1, 5, life));
                                break;
                            }
                            case 1: {
                                effects.addElement(new SkillEffect(image, super.x - 20, super.y + 24, 0, 4, 0, power << 1, 5, life));
                                effects.addElement(new SkillEffect(image, super.x + 4, super.y + 24, 0, 4, 0, power << 1, 5, life));
                                break;
                            }
                            case 2: {
                                effects.addElement(new SkillEffect(image, super.x - 24, super.y - 12, -4, 0, 0, power << 1, 5, life));
                                effects.addElement(new SkillEffect(image, super.x - 24, super.y + 12, -4, 0, 0, power << 1, 5, life));
                                break;
                            }
                            case 3: {
                                effects.addElement(new SkillEffect(image, super.x + 16, super.y - 12, 4, 0, 0, power << 1, 5, life));
                                effects.addElement(new SkillEffect(image, super.x + 16, super.y + 12, 4, 0, 0, power << 1, 5, life));
                            }
                        }
                    }
                    // The frame is raised after the firing check, so the action ends on the step
                    // after the shots.
                    ++this.animFrame;
                    if (this.animFrame <= this.state * 3 + 2) break;
                    this.setAction((byte) 0);
                }
            }
        }
        // Counts down the inherited alert timer; once it reaches zero, speed is reset to the
        // normal 4.
        int timer = this.getAlertTimer();
        if (timer > 0) {
            this.setAlertTimer(timer - 1);
        } else {
            this.speed = 4;
        }
    }

    /**
     * Handles fire-key charging and the four skill cooldowns. Charging needs skill 11, gains one
     * per step and one more on every third GameCanvas.animFrame when skill 2 is learned, enters
     * the charge pose after 10 and releases after 20. Each cooldown drops by one per step, and by
     * one more on every third animFrame when skill 3 is learned; while it runs, its key flag is
     * cleared.
     */
    private void updateCooldowns() {
        if (GameCanvas.fireHeld && !GameCanvas.dialogActive) {
            if (this.skills[11].getLevel() == 0) {
                return;
            }
            ++this.chargeCount;
            if (this.skills[2].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
                ++this.chargeCount;
            }
            // For example, without skill 2 the charge pose starts on the 11th held step and the
            // release on the 21st. If mana is below skill 11's cost at the pose threshold,
            // charging is cancelled and the fire hold is forgotten.
            if (this.chargeCount > 10 && this.action != 3) {
                int cost = this.skills[11].getManaCost();
                if (this.mana < cost) {
                    GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
                    this.chargeCount = 0;
                    GameCanvas.fireHeld = false;
                    return;
                }
                this.setAction((byte) 3);
            }
            // Releasing clears the count and the hold flag, so a new charge starts from zero.
            if (this.chargeCount > 20) {
                this.chargeCount = 0;
                GameCanvas.fireHeld = false;
                this.setAction((byte) 7);
            }
        } else {
            this.chargeCount = 0;
        }
        // A 15-step cooldown lasts 15 steps, or about 12 with skill 3, since every three steps
        // remove four. A press during the cooldown shows a message and is then discarded.
        if (this.skill8Time > 0) {
            if (GameCanvas.key7) {
                GameCanvas.showMessage("\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff01");
            }
            --this.skill8Time;
            if (this.skill8Time > 0 && this.skills[3].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
                --this.skill8Time;
            }
            GameCanvas.key7 = false;
        }
        if (this.skill9Time > 0) {
            if (GameCanvas.key9) {
                GameCanvas.showMessage("\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff01");
            }
            --this.skill9Time;
            if (this.skill9Time > 0 && this.skills[3].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
                --this.skill9Time;
            }
            GameCanvas.key9 = false;
        }
        if (this.skill7Time > 0) {
            if (GameCanvas.starKey) {
                GameCanvas.showMessage("\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff01");
            }
            --this.skill7Time;
            if (this.skill7Time > 0 && this.skills[3].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
                --this.skill7Time;
            }
            GameCanvas.starKey = false;
        }
        if (this.skill6Time > 0) {
            if (GameCanvas.hashKey) {
                GameCanvas.showMessage("\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff01");
            }
            --this.skill6Time;
            if (this.skill6Time > 0 && this.skills[3].getLevel() > 0 && GameCanvas.animFrame % 3 == 0) {
                --this.skill6Time;
            }
            GameCanvas.hashKey = false;
        }
    }

    /**
     * Deals melee damage to every actor and minion whose hit box meets the current attack box.
     * Action 2 uses the normal attack box and attackPower, with the buff bonus while buffTime is
     * positive. Action 8 uses skill 8's box and spellPower*level. Scripted play uses a flat 1000
     * base. A random part up to a quarter is added once, so all targets in one hit take the same
     * amount.
     */
    private void attack(Vector actors, Vector minions) {
        int count = actors.size();
        Rect rect = null;
        int damage = GameCanvas.inputBlocked ? 1000 : this.attackPower;
        switch (this.action) {
            case 2: {
                // Normal reach is 32 px plus 8 per level of skill 10, for example 48 at level 2,
                // across a 32 px width.
                rect = this.getSkillBox(32, 32 + (this.skills[10].getLevel() << 3));
                if (this.buffTime <= 0) break;
                // Buff bonus is level*damage/4; with attackPower 80 and skill 6 at level 2 that
                // adds 40 for a base of 120.
                damage += this.skills[6].getLevel() * damage >> 2;
                break;
            }
            case 8: {
                byte level = this.skills[8].getLevel();
                // Skill 8 reaches 32 + 12*level px across 24 px; at level 2 that is 56 px reach
                // and spellPower*2 damage.
                rect = this.getSkillBox(24, 32 + level * 12);
                damage = this.spellPower * level;
            }
        }
        // For example a base of 120 becomes 120 plus up to 30.
        damage += DrawUtil.randomInt(damage >> 2, false);
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                Actor actor = (Actor)actors.elementAt(i);
                if (!rect.intersects(actor.getHitBox())) continue;
                // Actors in action 5 are skipped.
                if (actor.getAction() == 5) continue;
                // Outside scripts, an actor with z-order 7 in action 0 is not hit; a message is
                // shown instead.
                if (!GameCanvas.inputBlocked && actor.getZOrder() == 7 && actor.getAction() == 0) {
                    GameCanvas.showMessage("\u5bf9\u65b9\u4e3a\u65e0\u654c\u72b6\u6001");
                    continue;
                }
                // Each struck target is switched to action 4 and has triggerEffect called before
                // the damage is applied.
                actor.setAction((byte) 4);
                actor.triggerEffect();
                actor.takeDamage(this, damage);
            }
        }
        // Minions are hit by the same rules, without the z-order 7 exception.
        if ((count = minions.size()) > 0) {
            for (int i = 0; i < count; ++i) {
                Minion minion = (Minion)minions.elementAt(i);
                if (!rect.intersects(minion.getHitBox()) || minion.getAction() == 5) continue;
                minion.setAction((byte) 4);
                minion.triggerEffect();
                minion.takeDamage(this, damage);
            }
        }
    }

    /**
     * Builds the attack area next to the hero in the facing direction: width across the facing and
     * reach along it; the box is swapped for horizontal facings.
     */
    private Rect getSkillBox(int width, int reach) {
        // Facing up the box spans from y - reach to y. Facing down it starts 24 px below y, at the
        // sprite's foot. Facing left it ends at x, and facing right it starts at x + 16, at the
        // sprite's right edge. For example, reach 32 facing right covers x+16 to x+48.
        switch (this.state) {
            case 0: {
                this.skillBox.setX(super.x - 4);
                this.skillBox.setY(super.y - reach);
                this.skillBox.setHeight(reach);
                this.skillBox.setWidth(width);
                break;
            }
            case 1: {
                this.skillBox.setX(super.x - 4);
                this.skillBox.setY(super.y + 24);
                this.skillBox.setHeight(reach);
                this.skillBox.setWidth(width);
                break;
            }
            case 2: {
                this.skillBox.setX(super.x - reach);
                this.skillBox.setY(super.y - 4);
                this.skillBox.setHeight(width);
                this.skillBox.setWidth(reach);
                break;
            }
            case 3: {
                this.skillBox.setX(super.x + 16);
                this.skillBox.setY(super.y - 4);
                this.skillBox.setHeight(width);
                this.skillBox.setWidth(reach);
                break;
            }
        }
        return this.skillBox;
    }

    /**
     * Draws a two-part cursor: a sprite at (x+offset, y) and its 8x11 top-left region rotated to
     * the mirrored position at x+21-offset. As offset changes, the two halves pinch in and out.
     */
    public static void drawCursor(Graphics graphics, Image pointer, Image frame, int x, int y, int offset) {
        graphics.drawImage(frame, x + 3, y - 5, 0);
        graphics.drawImage(pointer, x + offset, y, 0);
        graphics.drawRegion(pointer, 0, 0, 8, 11, Sprite.TRANS_ROT180, x + 21 - offset, y, 0);
    }

    /**
     * Draws the quest page. With neither a story quest nor kill quests it shows only a message.
     * Otherwise it draws one tab per entry, the selected entry's text and, for kill quests, the
     * kill count or a done mark at 20. It then draws either the pinching tab cursor or the action
     * panel, and the confirm box on top when open.
     */
    public final void drawQuestMenu(Graphics graphics, Image tabImage, Image pointer, Image frame, byte cursorOffset) {
        int textX;
        int count = this.quests.size();
        if (this.currentQuest == null && count == 0) {
            DrawUtil.drawWrappedText(graphics, "\u6ca1\u6709\u4efb\u52a1\u53ef\u505a", 38, 184);
            return;
        }
        if (this.currentQuest != null) {
            // The story quest tab sits at x 47, and kill quest tabs follow 19 px apart from x 66,
            // each using a different 14 px part of tabImage.
            DrawUtil.drawImageClipped(graphics, tabImage, 47, 116, 0, 0, 14, 12);
        }
        for (int i = 0; i < count; ++i) {
            DrawUtil.drawImageClipped(graphics, tabImage, 34 + i * 19 + 32, 116, 14, 0, 14, 12);
        }
        if (this.questIndex < 0) {
            this.currentQuest.draw(graphics);
        } else {
            Dialog dialog = (Dialog)this.quests.elementAt(this.questIndex);
            dialog.draw(graphics);
            // The kill count is drawn below 20 and a done label at 20 and above, matching the
            // sign's completion rule.
            if (this.killCount < 20) {
                DrawUtil.drawWrappedText(graphics, new StringBuffer("\u6740\u602a\uff1a").append(this.killCount).toString(), 8, 234);
            } else {
                DrawUtil.drawWrappedText(graphics, "\u5b8c\u6210", 8, 239);
            }
        }
        if (!this.actionOpen) {
            // The cursor's x is the tab's x minus 8: 39 for index -1 and 58 for index 0.
            Hero.drawCursor(graphics, pointer, frame, this.questIndex * 19 + 26 + 32, 116, cursorOffset);
        } else {
            // Panels are 10 px taller than a text line. The close option is always shown at y 151,
            // and the abandon option at y 181 only for a kill quest, 30 px apart like the pointer
            // steps.
            int panelHeight = GameData.fontHeight + 10;
            Hero.drawCursor(graphics, pointer, frame, this.questIndex * 19 + 26 + 32, 116, 3);
            DrawUtil.drawPanel(graphics, 42, 151, 70, panelHeight);
            // Centres a three-character label in a 70 px panel; with 12 px characters that is 10 +
            // 17 = 27, plus the 32 px page offset.
            textX = 10 + (70 - GameData.charWidth * 3 >> 1);
            DrawUtil.drawOutlinedText(graphics, "\u8fd4\u3000\u56de", textX + 32, 156, 6316128, 16768815, 0);
            if (this.questIndex > -1) {
                DrawUtil.drawPanel(graphics, 42, 181, 70, panelHeight);
                textX = 10 + (70 - (GameData.charWidth << 2) >> 1);
                DrawUtil.drawOutlinedText(graphics, "\u653e\u5f03\u4efb\u52a1", textX + 32, 186, 6316128, 16768815, 0);
            }
            // The pointer and its mirrored copy bracket the chosen option, moving 30 px per
            // actionCursor step and pinching with cursorOffset.
            graphics.drawImage(pointer, cursorOffset + 8 + 32, 159 + this.actionCursor * 30, 0);
            graphics.drawRegion(pointer, 0, 0, 8, 11, Sprite.TRANS_MIRROR, 75 - cursorOffset + 32, 159 + this.actionCursor * 30, 0);
        }
        if (this.confirmOpen) {
            this.drawConfirm(graphics, pointer, false);
        }
    }

    /**
     * Shared yes/no box for abandoning a quest or selling an item; selling only changes the
     * question text. The pointer steps 20 px, matching the two answer rows.
     */
    private void drawConfirm(Graphics graphics, Image pointer, boolean selling) {
        DrawUtil.drawPanel(graphics, 2, 160, 236, 156);
        if (selling) {
            DrawUtil.drawWrappedText(graphics, "\u786e\u8ba4\u5356\u51fa\uff1f", 5, 170);
        } else {
            DrawUtil.drawWrappedText(graphics, "\u786e\u8ba4\u653e\u5f03\uff1f", 5, 170);
        }
        DrawUtil.drawWrappedText(graphics, "\u662f", 1, 190);
        DrawUtil.drawWrappedText(graphics, "\u5426", 1, 210);
        graphics.drawImage(pointer, 100, 193 + this.confirmCursor * 20, 0);
    }

    /**
     * Closes both menu layers and resets both cursors to their first entry; it is called after
     * every completed menu choice.
     */
    public final void resetMenu() {
        this.actionOpen = false;
        this.confirmOpen = false;
        this.actionCursor = 0;
        this.confirmCursor = 0;
    }

    /**
     * Quest menu input. Without a currentQuest the index wraps over 0 to count-1; with one it
     * wraps over -1 to count-1. Entry -1 has only a close action.
     */
    public final void updateQuestMenu() {
        // Kill-quest input. Without a story quest the index wraps 0 to count-1; with one it wraps
        // -1 to count-1. For example, with two quests, right from 1 goes to -1 and left from -1
        // goes to 1. Fire opens the action panel, and clearInputFlags at the end makes each press
        // act once.
        int count = this.quests.size();
        if (count == 0 && this.currentQuest == null) {
            return;
        }
        if (!this.confirmOpen) {
            if (!this.actionOpen) {
                if (this.currentQuest == null) {
                    if (GameCanvas.leftPressed) {
                        this.questIndex = --this.questIndex < 0 ? count - 1 : this.questIndex;
                    } else if (GameCanvas.rightPressed) {
                        this.questIndex = ++this.questIndex > count - 1 ? 0 : this.questIndex;
                    } else if (GameCanvas.firePressed) {
                        this.actionOpen = true;
                    }
                } else if (GameCanvas.leftPressed) {
                    this.questIndex = --this.questIndex < -1 ? count - 1 : this.questIndex;
                } else if (GameCanvas.rightPressed) {
                    this.questIndex = ++this.questIndex > count - 1 ? -1 : this.questIndex;
                } else if (GameCanvas.firePressed) {
                    this.actionOpen = true;
                }
            } else {
                // The story quest entry has only a close action, so fire just closes the panel.
                switch (this.questIndex) {
                    case -1: {
                        if (!GameCanvas.firePressed) break;
                        this.actionOpen = false;
                        break;
                    }
                    default: {
                        if (GameCanvas.upPressed) {
                            // Two actions, wrapping: 0 closes the panel and 1 asks to abandon.
                            this.actionCursor = --this.actionCursor < 0 ? 1 : this.actionCursor;
                            break;
                        }
                        if (GameCanvas.downPressed) {
                            this.actionCursor = ++this.actionCursor > 1 ? 0 : this.actionCursor;
                            break;
                        }
                        if (!GameCanvas.firePressed) break;
                        switch (this.actionCursor) {
                            case 0: {
                                this.resetMenu();
                                break;
                            }
                            case 1: {
                                this.confirmOpen = true;
                            }
                        }
                    }
                }
            }
        } else if (GameCanvas.upPressed) {
            this.confirmCursor = --this.confirmCursor < 0 ? 1 : this.confirmCursor;
        } else if (GameCanvas.downPressed) {
            this.confirmCursor = ++this.confirmCursor > 1 ? 0 : this.confirmCursor;
        } else if (GameCanvas.firePressed) {
            switch (this.confirmCursor) {
                case 0: {
                    // Abandoning removes the selected quest, moves the selection one entry left
                    // and stops kill counting. The case then falls through to close the menu, and
                    // when no quests remain the index is set to -1.
                    this.quests.removeElementAt(this.questIndex--);
                    this.killCount = -1;
                }
                case 1: {
                    this.resetMenu();
                    if (this.quests.size() != 0) break;
                    this.questIndex = -1;
                    break;
                }
                default: {
                    GameCanvas.clearInputFlags();
                    return;
                }
            }
        }
        GameCanvas.clearInputFlags();
    }

    /**
     * Item-menu input in three layers checked in order: the sell confirmation, then the action
     * panel (equip, close, sell), then grid navigation. Each layer clears the input flags and
     * returns, so a press acts on one layer only.
     */
    public final void updateItemMenu() {
        int count = this.items.size();
        if (this.confirmOpen) {
            if (GameCanvas.downPressed) {
                this.confirmCursor = ++this.confirmCursor > 1 ? 0 : this.confirmCursor;
            } else if (GameCanvas.upPressed) {
                this.confirmCursor = --this.confirmCursor < 0 ? 1 : this.confirmCursor;
            } else if (GameCanvas.firePressed) {
                // The fire flag is consumed at once so the same press cannot reach another layer.
                GameCanvas.firePressed = false;
                switch (this.confirmCursor) {
                    case 0: {
                        byte itemId;
                        // Selling an equipped item removes its defense bonus and empties its slot
                        // before the item leaves the bag.
                        Equipment equipment = (Equipment)this.items.elementAt(this.itemCursor);
                        // Selling an equipped item empties its slot and takes off its bonus
                        // first, so nothing keeps showing it as equipped.
                        if (equipment.isSelected()) {
                            this.applyEquipBonus(equipment.getItemId(), false);
                            this.equipped[equipment.getCategory()] = null;
                        }
                        this.items.removeElementAt(this.itemCursor);
                        // Ids below 12 sell for 1 gold; others sell for a fifth of
                        // GameData.itemPrices, for example 50 gold for a price of 250.
                        if ((itemId = equipment.getItemId()) < 12) {
                            this.addMoney(1);
                            this.resetMenu();
                            break;
                        }
                        this.addMoney(GameData.itemPrices[itemId] / 5);
                        this.resetMenu();
                        break;
                    }
                    case 1: {
                        this.resetMenu();
                    }
                }
            }
            GameCanvas.clearInputFlags();
            return;
        }
        if (this.actionOpen) {
            if (GameCanvas.downPressed) {
                // Three actions, wrapping 0 to 2 in both directions.
                this.actionCursor = ++this.actionCursor > 2 ? 0 : this.actionCursor;
            } else if (GameCanvas.upPressed) {
                this.actionCursor = --this.actionCursor < 0 ? 2 : this.actionCursor;
            } else if (GameCanvas.firePressed) {
                GameCanvas.firePressed = false;
                switch (this.actionCursor) {
                    case 0: {
                        Equipment equipment = (Equipment)this.items.elementAt(this.itemCursor);
                        // Equipping puts the item in the slot for its category. Any item already
                        // there is unequipped and its bonus removed first. Choosing the item that
                        // is already equipped removes and re-adds the same bonus, so defense is
                        // unchanged.
                        int category = equipment.getCategory();
                        if (this.equipped[category] != null) {
                            this.applyEquipBonus(this.equipped[category].getItemId(), false);
                            this.equipped[category].setSelected(false);
                            this.equipped[category] = null;
                        }
                        this.equipped[category] = equipment;
                        equipment.setSelected(true);
                        this.applyEquipBonus(this.equipped[category].getItemId(), true);
                        this.resetMenu();
                        break;
                    }
                    case 1: {
                        this.resetMenu();
                        break;
                    }
                    case 2: {
                        this.confirmOpen = true;
                    }
                }
            }
            GameCanvas.clearInputFlags();
            return;
        }
        if (count > 0) {
            if (GameCanvas.downPressed) {
                DrawUtil.resetScroll();
                // Down moves one row and wraps to the top row of the same column; for example 28
                // goes to 1.
                this.itemCursor = this.itemCursor + 3 > 29 ? this.itemCursor % 3 : this.itemCursor + 3;
            } else if (GameCanvas.upPressed) {
                DrawUtil.resetScroll();
                // Up wraps to the bottom row of the same column; for example 1 goes to 28.
                this.itemCursor = this.itemCursor - 3 < 0 ? this.itemCursor + 30 - 3 : this.itemCursor - 3;
            } else if (GameCanvas.rightPressed) {
                DrawUtil.resetScroll();
                // Right wraps within the row; for example 2 becomes 3, which starts a new row, so
                // it goes back to 0.
                if (++this.itemCursor % 3 == 0) {
                    this.itemCursor -= 3;
                }
            } else if (GameCanvas.leftPressed) {
                DrawUtil.resetScroll();
                // Left wraps within the row. From 3 the cursor becomes 2, whose remainder is 2, so
                // it moves to 5. From 0 it becomes -1, whose Java remainder is -1 rather than 2,
                // so the second check is needed to reach 2.
                if (--this.itemCursor % 3 == 2 || this.itemCursor < 0) {
                    this.itemCursor += 3;
                }
            } else if (GameCanvas.firePressed && this.itemCursor < count) {
                this.actionOpen = true;
            }
        }
        GameCanvas.clearInputFlags();
    }

    /**
     * Draws the three item actions in panels 30 px apart from y 220, with the label centred as in
     * the quest panel and the pointer pair on the chosen row.
     */
    private void drawMenuOptions(Graphics graphics, Image pointer, byte cursorOffset) {
        int textX = 10 + (70 - GameData.charWidth * 3 >> 1);
        int panelHeight = GameData.fontHeight + 10;
        for (int i = 0; i < 3; ++i) {
            DrawUtil.drawPanel(graphics, 10, 220 + i * 30, 70, panelHeight);
            DrawUtil.drawOutlinedText(graphics, this.menuLabels[i], textX, 220 + i * 30 + 5, 6316128, 16768815, 0);
        }
        graphics.drawImage(pointer, cursorOffset + 8, 228 + this.actionCursor * 30, 0);
        graphics.drawRegion(pointer, 0, 0, 8, 11, Sprite.TRANS_MIRROR, 75 - cursorOffset, 228 + this.actionCursor * 30, 0);
    }

    /**
     * Draws a nine-slot window of the 30-slot bag, a scroll mark, the chosen item's card, name and
     * scrolling text, the equipped gear and quick slots, and the action or confirm layers when
     * open. Slots past the item count are left empty.
     */
    public final void drawItemMenu(Graphics graphics, Image scrollMark, Image digits, Image[] itemIcons, Image pointer, Image frame, byte cursorOffset) {
        int itemId;
        int slot;
        int count = this.items.size();
        // The scroll mark moves 3 px per row; cursor 10 is in row 3, giving y 39 + 9 + 56 = 104.
        int markY = 39 + this.itemCursor / 3 * 3 + 56;
        if (count > 0) {
            graphics.drawImage(scrollMark, 105, markY, 0);
            // The window shows rows 0 to 2 for cursors below 3, rows 7 to 9 for cursors above 26,
            // and otherwise starts one row above the cursor's row.
            if (this.itemCursor < 3) {
                for (slot = 0; slot < count && slot < 9; ++slot) {
                    Equipment equipment = (Equipment)this.items.elementAt(slot);
                    // Slot cards are placed on a 19 px grid starting at x 46 and y 91, by column
                    // slot % 3 and row slot / 3.
                    equipment.drawCard(graphics, digits, itemIcons[DrawUtil.mapIndex(equipment.getItemId())], 14 + slot % 3 * 19 + 32, 35 + slot / 3 * 19 + 56, true);
                    if (slot != this.itemCursor) continue;
                    itemId = equipment.getItemId();
                    equipment.drawDefense(graphics);
                    // The chosen item also gets an enlarged card at (43, 154), its name centred in
                    // a 70 px area and its description scrolled in lines of about 176 px.
                    equipment.drawCard(graphics, digits, itemIcons[DrawUtil.mapIndex(itemId)], 43, 154, false);
                    DrawUtil.drawOutlinedText(graphics, GameData.itemInfo[itemId][0], 35 + (70 - GameData.itemInfo[itemId][0].length() * GameData.charWidth >> 1) + 32, 153, 13079144, 12846855, 0);
                    DrawUtil.drawScrollingText(graphics, GameData.itemInfo[itemId][1], 176 / GameData.charWidth - 1, 204, 3);
                }
                if (!this.actionOpen) {
                    Hero.drawCursor(graphics, pointer, frame, 14 + this.itemCursor % 3 * 19 - 7 + 32, 35 + this.itemCursor / 3 * 19 + 2 + 56, cursorOffset);
                } else {
                    Hero.drawCursor(graphics, pointer, frame, 14 + this.itemCursor % 3 * 19 - 7 + 32, 35 + this.itemCursor / 3 * 19 + 2 + 56, 3);
                    this.drawMenuOptions(graphics, pointer, cursorOffset);
                }
            } else if (this.itemCursor > 26) {
                for (slot = 21; slot < count && slot < 30; ++slot) {
                    Equipment equipment = (Equipment)this.items.elementAt(slot);
                    equipment.drawCard(graphics, digits, itemIcons[DrawUtil.mapIndex(equipment.getItemId())], 14 + slot % 3 * 19 + 32, 35 + (slot - 21) / 3 * 19 + 56, true);
                    if (slot != this.itemCursor) continue;
                    itemId = equipment.getItemId();
                    equipment.drawDefense(graphics);
                    equipment.drawCard(graphics, digits, itemIcons[DrawUtil.mapIndex(itemId)], 43, 154, false);
                    DrawUtil.drawOutlinedText(graphics, GameData.itemInfo[itemId][0], 35 + (70 - GameData.itemInfo[itemId][0].length() * GameData.charWidth >> 1) + 32, 153, 13079144, 12846855, 0);
                    DrawUtil.drawScrollingText(graphics, GameData.itemInfo[itemId][1], 176 / GameData.charWidth - 1, 204, 3);
                }
                if (!this.actionOpen) {
                    Hero.drawCursor(graphics, pointer, frame, 14 + this.itemCursor % 3 * 19 - 7 + 32, 35 + (this.itemCursor - 21) / 3 * 19 + 2 + 56, cursorOffset);
                } else {
                    Hero.drawCursor(graphics, pointer, frame, 14 + this.itemCursor % 3 * 19 - 7 + 32, 35 + (this.itemCursor - 21) / 3 * 19 + 2 + 56, 3);
                    this.drawMenuOptions(graphics, pointer, cursorOffset);
                }
            } else {
                // Middle window: for cursor 10, start is 6, so slots 6 to 14 are drawn and the
                // cursor sits in the window's middle row.
                int start = (this.itemCursor - 3) / 3 * 3;
                for (slot = start; slot < count && slot < start + 9; ++slot) {
                    Equipment equipment = (Equipment)this.items.elementAt(slot);
                    equipment.drawCard(graphics, digits, itemIcons[DrawUtil.mapIndex(equipment.getItemId())], 14 + slot % 3 * 19 + 32, 35 + (slot - start) / 3 * 19 + 56, true);
                    if (slot != this.itemCursor) continue;
                    itemId = equipment.getItemId();
                    equipment.drawDefense(graphics);
                    equipment.drawCard(graphics, digits, itemIcons[DrawUtil.mapIndex(itemId)], 43, 154, false);
                    DrawUtil.drawOutlinedText(graphics, GameData.itemInfo[itemId][0], 35 + (70 - GameData.itemInfo[itemId][0].length() * GameData.charWidth >> 1) + 32, 153, 13079144, 12846855, 0);
                    DrawUtil.drawScrollingText(graphics, GameData.itemInfo[itemId][1], 176 / GameData.charWidth - 1, 204, 3);
                }
                if (!this.actionOpen) {
                    Hero.drawCursor(graphics, pointer, frame, 14 + this.itemCursor % 3 * 19 - 7 + 32, 35 + (this.itemCursor - start) / 3 * 19 + 2 + 56, cursorOffset);
                } else {
                    Hero.drawCursor(graphics, pointer, frame, 14 + this.itemCursor % 3 * 19 - 7 + 32, 35 + (this.itemCursor - start) / 3 * 19 + 2 + 56, 3);
                    this.drawMenuOptions(graphics, pointer, cursorOffset);
                }
            }
        }
        // Gear slots 0 to 2 are drawn in a column at x 120, 20 px apart; quick slots 4 and 3 are
        // drawn at x 183.
        for (slot = 0; slot < 3; ++slot) {
            if (this.equipped[slot] == null) continue;
            this.equipped[slot].drawCard(graphics, digits, itemIcons[DrawUtil.mapIndex(this.equipped[slot].getItemId())], 120, 34 + slot * 20 + 56, true);
        }
        if (this.equipped[3] != null) {
            this.equipped[3].drawCard(graphics, digits, itemIcons[DrawUtil.mapIndex(this.equipped[3].getItemId())], 183, 109, true);
        }
        if (this.equipped[4] != null) {
            this.equipped[4].drawCard(graphics, digits, itemIcons[DrawUtil.mapIndex(this.equipped[4].getItemId())], 183, 89, true);
        }
        if (this.confirmOpen) {
            this.drawConfirm(graphics, pointer, true);
        }
    }

    /**
     * count becomes the item's stack count. The bag size is not checked here; callers use
     * isBagFull.
     */
    public final void addItem(Equipment equipment, int count) {
        // The stack count is set after the item is added. Items are never merged with an existing
        // stack.
        this.items.addElement(equipment);
        equipment.setCount(count);
    }

    /**
     * Full at 30 entries, the size of the menu grid.
     */
    public final boolean isBagFull() {
        if (this.items.size() < 30) {
            return false;
        }
        return true;
    }

    /**
     * y of the sprite's bottom edge.
     */
    public final int getFootY() {
        return super.y + this.getHeight();
    }

    /**
     * Experience needed for a level is 100 + level³; for example, level 2 needs 108 and level 3
     * needs 127.
     */
    public static int expForLevel(int level) {
        return 100 + level * level * level;
    }

    /**
     * Adds or, for a negative amount, removes mana, clamped to 0 to maxMana; for example mana 340
     * plus 50 with maxMana 350 gives 350.
     */
    public final void changeMana(int amount) {
        this.mana += amount;
        if (this.mana < 0) {
            this.mana = 0;
        } else {
            if (this.mana > this.maxMana) {
                this.mana = this.maxMana;
            }
        }
    }

    /**
     * Same clamping for hp, 0 to maxHp.
     */
    private void changeHp(int amount) {
        this.hp += amount;
        if (this.hp < 0) {
            this.hp = 0;
        } else {
            if (this.hp > this.maxHp) {
                this.hp = this.maxHp;
            }
        }
    }

    /**
     * Sets the facing used by movement frames, attack boxes and projectile directions.
     */
    public final void setFacing(int facing) {
        this.state = facing;
    }

    /**
     * Blinks the first panel icon over the hero for 20 steps. At story stage 231 it also sets the
     * escort story quest, id 0; at other stages only the blink happens.
     */
    public final void showEscortQuest(int n) {
        this.messageTime = 20;
        switch (GameCanvas.stageProgress[0]) {
            case 231: {
                this.currentQuest = new Dialog(0, "\u62a4\u9001\u5c0f\u5b9d", "\u671d\u4e1c\u5317\u65b9\u5411\u884c\u8fdb\uff0c\u627e\u5230\u4e94\u6307\u6751\uff0c\u5c06\u5b9d\u513f\u9001\u56de\u5bb6\u3002");
            }
        }
    }

    /**
     * Switches action and sets the animation strip and start frame from the facing. Walking starts
     * at state*4. Attack, key-9 and action 10 start at state*3, and skill 8 at state*8, for
     * example 16 facing left. The charge pose and the release both start at 0. Starting skill 8, 9
     * or action 10 also starts the matching 15-step cooldown, and the pause action arms a 2-step
     * count.
     */
    public final void setAction(byte action) {
        this.action = action;
        switch (action) {
            case 0: {
                this.setAnimIndex(0);
                this.animFrame = this.state << 2;
                break;
            }
            case 2: {
                this.setAnimIndex(2);
                this.animFrame = this.state * 3;
                break;
            }
            case 3: 
            case 7: {
                this.animFrame = 0;
                this.setAnimIndex(3);
                break;
            }
            case 4: {
                this.pauseCount = 2;
                break;
            }
            case 6: {
                this.animFrame = 0;
                this.setAnimIndex(5);
                break;
            }
            case 8: {
                this.setAnimIndex(6);
                this.animFrame = this.state << 3;
                this.skill8Time = 15;
                break;
            }
            case 9: {
                this.setAnimIndex(2);
                this.animFrame = this.state * 3;
                this.skill9Time = 15;
                break;
            }
            case 10: {
                this.setAnimIndex(2);
                this.animFrame = this.state * 3;
                this.skill7Time = 15;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Adds money, capped at 99999 with a message. If the result would be negative the change is
     * undone, a message is shown and false is returned: with 100 gold, adding -150 leaves 100.
     * Callers can charge a price only when this returns true.
     */
    public final boolean addMoney(int amount) {
        this.money += amount;
        if (this.money > 99999) {
            this.money = 99999;
            GameCanvas.showMessage("\u91d1\u94b1\u6570\u91cf\u8fbe\u5230\u4e0a\u9650");
        } else if (this.money < 0) {
            this.money -= amount;
            GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1");
            return false;
        }
        return true;
    }

    /**
     * Skill 0 gives a dodge chance of 2*level (units as taken by DrawUtil.chance). Damage is
     * (power - defense)/4 plus a random part up to power/8, with a minimum of 1. For example,
     * power = 100 and defense 7 give 23 plus up to 12.
     */
    public final void takeDamage(int power) {
        if (DrawUtil.chance(this.skills[0].getLevel() << 1)) {
            GameCanvas.showHint("\u95ea\u907f");
            return;
        }
        // Switching to action 4 makes draw blink the sprite while the hurt action lasts.
        this.setAction((byte) 4);
        int damage = (power - this.defense >> 2) + DrawUtil.randomInt(power >> 3, false);
        if (damage < 1) {
            damage = 1;
        }
        // Damage is capped at the hp left, so hp reaches exactly 0 rather than going negative.
        if (damage > this.hp) {
            this.hitDamage = this.hp;
        } else {
            this.hitDamage = damage;
        }
        this.hp -= this.hitDamage;
        // At zero hp the hero returns to walking and GameCanvas.state becomes 10; hitFrame is not
        // set, so no number is shown.
        if (this.hp <= 0) {
            this.setAction((byte) 0);
            GameCanvas.state = 10;
            return;
        }
        // Starts the 8-step damage number in draw, which also ends the hurt action after three
        // draws.
        this.hitFrame = 8;
    }

    /**
     * Draws the hero relative to the camera plus its overlays: charge bar, floating damage number,
     * blinking icons and tutorial key prompts. It also counts down buffTime, hitFrame and the icon
     * timers, so those durations are measured in draw calls.
     */
    public final void draw(Graphics graphics, WorldMap worldMap) {
        int camX = worldMap.getCameraX();
        int camY = worldMap.getCameraY();
        // While hurt, the sprite is drawn only on even GameCanvas.animFrame values, which makes it
        // blink.
        if (this.action != 4 || GameCanvas.animFrame % 2 == 0) {
            this.drawFrame(graphics, super.x - camX, super.y - camY);
        }
        if (this.buffTime > 0) {
            --this.buffTime;
        }
        // The bar appears after 3 charge steps: a 22 by 4 black frame 10 px above the hero, filled
        // white 1 px per charge step.
        if (this.chargeCount > 3) {
            int barX = super.x - worldMap.getCameraX();
            int barY = super.y - worldMap.getCameraY();
            graphics.setColor(0);
            graphics.fillRect(barX, barY - 10, 22, 4);
            graphics.setColor(-1);
            graphics.fillRect(barX + 1, barY - 9, this.chargeCount, 2);
        }
        if (this.hitFrame > 0) {
            int damage = this.hitDamage;
            int screenX = super.x - worldMap.getCameraX();
            int screenY = super.y - worldMap.getCameraY();
            // The number starts at (+10, -8), rises to (+20, -30) and drifts right and down to
            // (+28, -13) as hitFrame counts from 8 to 1.
            switch (this.hitFrame) {
                case 1: 
                case 2: {
                    DrawUtil.drawNumber(graphics, damage, screenX + 28, screenY - 13);
                    break;
                }
                case 3: 
                case 4: {
                    DrawUtil.drawNumber(graphics, damage, screenX + 24, screenY - 22);
                    break;
                }
                case 5: 
                case 6: {
                    DrawUtil.drawNumber(graphics, damage, screenX + 20, screenY - 30);
                    break;
                }
                case 7: {
                    DrawUtil.drawNumber(graphics, damage, screenX + 16, screenY - 20);
                    break;
                }
                case 8: {
                    DrawUtil.drawNumber(graphics, damage, screenX + 10, screenY - 8);
                }
            }
            --this.hitFrame;
            // Hurt ends once hitFrame drops below 6: after the draws at 8, 7 and 6.
            if (this.hitFrame < 6) {
                this.setAction((byte) 0);
            }
        }
        // The message blink takes precedence; the alert icon only counts and blinks while
        // messageTime is zero. Both draw a 14 by 12 part of GameCanvas.panelImage 15 px above the
        // hero.
        if (this.messageTime > 0) {
            --this.messageTime;
            if (GameCanvas.animFrame % 2 != 0) {
                DrawUtil.drawImageClipped(graphics, this.screen.panelImage, super.x - camX, super.y - 15 - camY, 0, 0, 14, 12);
            }
        } else if (this.alertTime > 0) {
            --this.alertTime;
            if (GameCanvas.animFrame % 2 != 0) {
                DrawUtil.drawImageClipped(graphics, this.screen.panelImage, super.x - camX, super.y - 15 - camY, 14, 0, 14, 12);
            }
        }
        // Tutorial key prompts under the hero at stages 52, 55 and 63, with outline and fill
        // colours swapped while GameCanvas.animFrame is below 3 so the prompt flashes.
        if (GameCanvas.stageProgress[0] < 64) {
            switch (GameCanvas.stageProgress[0]) {
                case 52: {
                    if (GameCanvas.animFrame < 3) {
                        DrawUtil.drawOutlinedText(graphics, "\u63095\u952e", super.x - camX + 7, super.y - camY + this.height, -1, 12846855, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    DrawUtil.drawOutlinedText(graphics, "\u63095\u952e", super.x - camX + 7, super.y - camY + this.height, 12846855, -1, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 55: {
                    if (GameCanvas.animFrame < 3) {
                        DrawUtil.drawOutlinedText(graphics, "\u63099\u952e", super.x - camX + 7, super.y - camY + this.height, -1, 12846855, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    DrawUtil.drawOutlinedText(graphics, "\u63099\u952e", super.x - camX + 7, super.y - camY + this.height, 12846855, -1, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 63: {
                    if (GameCanvas.animFrame < 3) {
                        DrawUtil.drawOutlinedText(graphics, "\u6309\u4f4f5\u952e", super.x - camX + 7, super.y - camY + this.height, -1, 12846855, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    DrawUtil.drawOutlinedText(graphics, "\u6309\u4f4f5\u952e", super.x - camX + 7, super.y - camY + this.height, 12846855, -1, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
            }
        }
    }

    public final int getBuffTime() {
        return this.buffTime;
    }

    /**
     * Serialises the hero with DataOutputStream into the "bxxy" record store and shows a success
     * or failure message. The field order here is the format loadGame reads back, so both must
     * change together.
     */
    public final void saveGame() {
        RecordStore recordStore = null;
        try {
            // The store is created if it does not exist yet.
            recordStore = RecordStore.openRecordStore("bxxy", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(super.x);
            dataOutputStream.writeInt(super.y);
            dataOutputStream.writeInt(this.state);
            dataOutputStream.writeInt(this.animFrame);
            dataOutputStream.writeInt(this.level);
            dataOutputStream.writeInt(this.hp);
            dataOutputStream.writeInt(this.maxHp);
            dataOutputStream.writeInt(this.mana);
            dataOutputStream.writeInt(this.maxMana);
            dataOutputStream.writeInt(this.attackPower);
            dataOutputStream.writeInt(this.spellPower);
            dataOutputStream.writeInt(this.defense);
            dataOutputStream.writeInt(this.expGained);
            dataOutputStream.writeInt(this.agility);
            dataOutputStream.writeInt(this.luck);
            dataOutputStream.writeInt(this.intellect);
            dataOutputStream.writeInt(this.spirit);
            dataOutputStream.writeInt(this.money);
            dataOutputStream.writeInt(this.statPoints);
            dataOutputStream.writeInt(this.soulCounts[0]);
            dataOutputStream.writeInt(this.soulCounts[1]);
            dataOutputStream.writeInt(this.soulCounts[2]);
            // One int per skill level, twelve in all, in index order.
            for (int i = 0; i < this.skills.length; ++i) {
                dataOutputStream.writeInt(this.skills[i].getLevel());
            }
            // The item count is followed by id, stack count and equipped flag for each item.
            // Equipped slots are not written separately; loading rebuilds them from the flags.
            int count = this.items.size();
            dataOutputStream.writeInt(count);
            for (int i = 0; i < count; ++i) {
                Equipment equipment = (Equipment)this.items.elementAt(i);
                dataOutputStream.writeInt(equipment.getItemId());
                dataOutputStream.writeInt(equipment.getCount());
                if (equipment.isSelected()) {
                    dataOutputStream.writeBoolean(true);
                    continue;
                }
                dataOutputStream.writeBoolean(false);
            }
            // Each quest is a present flag followed by id, title and description; only the first
            // kill quest is written.
            if (this.currentQuest != null) {
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeInt(this.currentQuest.getId());
                dataOutputStream.writeUTF(this.currentQuest.getTitle());
                dataOutputStream.writeUTF(this.currentQuest.getDescription());
            } else {
                dataOutputStream.writeBoolean(false);
            }
            if (this.quests.size() > 0) {
                Dialog dialog = (Dialog)this.quests.elementAt(0);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeInt(dialog.getId());
                dataOutputStream.writeUTF(dialog.getTitle());
                dataOutputStream.writeUTF(dialog.getDescription());
            } else {
                dataOutputStream.writeBoolean(false);
            }
            // Kill progress and completed quests come last and are read last.
            dataOutputStream.writeInt(this.killCount);
            dataOutputStream.writeInt(this.questsDone);
            byte[] data = byteArrayOutputStream.toByteArray();
            // the hero is kept in record 3
            if (recordStore.getNumRecords() < 3) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(3, data, 0, data.length);
            }
            // The streams and the store are closed only on success; on any exception the catch
            // closes the store through GameCanvas.closeStore instead.
            byteArrayOutputStream.close();
            dataOutputStream.close();
            recordStore.closeRecordStore();
            GameCanvas.showMessage("\u4fdd\u5b58\u6210\u529f");
        }
        catch (Exception exception) {
            System.out.println("save hero rms error");
            GameCanvas.closeStore(recordStore);
            GameCanvas.showMessage("\u4fdd\u5b58\u5931\u8d25");
        }
    }

    /**
     * Restores what saveGame wrote when load is true. An empty store leaves the constructor
     * defaults. Any read or store error is logged and the store is closed, keeping whatever fields
     * were already read.
     */
    private void loadGame(boolean load) {
        if (!load) {
            return;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("bxxy", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return;
            }
            // Reads the hero's record, number 3.
            byte[] data = recordStore.getRecord(3);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // The saved position is also copied into savedX and savedY, so a restorePosition
            // before the first move returns the hero to the loaded spot.
            super.x = dataInputStream.readInt();
            this.savedX = super.x;
            super.y = dataInputStream.readInt();
            this.savedY = super.y;
            // Activates the hero and enters walking before the saved facing and frame are read;
            // the saved frame then overwrites the one setAction chose.
            this.setActive(true);
            this.setAction((byte) 0);
            this.state = dataInputStream.readInt();
            this.animFrame = dataInputStream.readInt();
            this.level = dataInputStream.readInt();
            this.hp = dataInputStream.readInt();
            this.maxHp = dataInputStream.readInt();
            this.mana = dataInputStream.readInt();
            this.maxMana = dataInputStream.readInt();
            this.attackPower = dataInputStream.readInt();
            this.spellPower = dataInputStream.readInt();
            this.defense = dataInputStream.readInt();
            this.expGained = dataInputStream.readInt();
            // expToNext is not stored; it is derived again from the loaded level.
            this.expToNext = Hero.expForLevel(this.level + 1);
            this.agility = dataInputStream.readInt();
            this.luck = dataInputStream.readInt();
            this.intellect = dataInputStream.readInt();
            this.spirit = dataInputStream.readInt();
            this.money = dataInputStream.readInt();
            this.statPoints = dataInputStream.readInt();
            this.soulCounts[0] = dataInputStream.readInt();
            this.soulCounts[1] = dataInputStream.readInt();
            this.soulCounts[2] = dataInputStream.readInt();
            for (int i = 0; i < this.skills.length; ++i) {
                this.skills[i].setLevel(dataInputStream.readInt());
            }
            // Rebuilds the bag in saved order and puts each flagged item back in the slot for its
            // category. applyEquipBonus is not called because the saved defense already includes
            // the bonuses.
            int count = dataInputStream.readInt();
            for (int i = 0; i < count; ++i) {
                Equipment equipment = new Equipment(dataInputStream.readInt());
                equipment.setCount(dataInputStream.readInt());
                equipment.setSelected(dataInputStream.readBoolean());
                this.items.addElement(equipment);
                if (!equipment.isSelected()) continue;
                this.equipped[equipment.getCategory()] = equipment;
            }
            // Each quest is read only if its present flag was written as true, in the same order
            // as saveGame.
            if (dataInputStream.readBoolean()) {
                this.currentQuest = new Dialog(dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF());
            }
            if (dataInputStream.readBoolean()) {
                this.quests.addElement(new Dialog(dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF()));
            }
            this.killCount = dataInputStream.readInt();
            this.questsDone = dataInputStream.readInt();
            byteArrayInputStream.close();
            dataInputStream.close();
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            System.out.println("load hero rms error");
            GameCanvas.closeStore(recordStore);
        }
    }
}
