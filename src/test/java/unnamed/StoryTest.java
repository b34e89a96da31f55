package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 14: story chapters: map 7's guard fight, map 32's bears, the last cave's boss and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /** Pages the talk as soon as it is typed out, and lets go as soon as it takes the key. */
    static void page() throws Exception {
        // Waits for the typing to finish, so the press pages the talk instead of being lost on the
        // typing.
        Play.waitFor("the talk to be typed", 2000, () -> !(Boolean) Play.get(Play.canvas, "isTyping"));
        Play.canvas.keyPressed(Play.code(Play.FIRE));
        // Releases only after the game clears firePressed, so the press is seen once and does not
        // carry over to the next screen.
        Play.waitFor("the talk to take the key", 2000, () -> !GameCanvas.firePressed);
        Play.canvas.keyReleased(Play.code(Play.FIRE));
    }

    /** Puts the enemy right in front of the hero and swings. */
    static void hit(Hero hero, Actor target) throws Exception {
        // One offset pair for each value of hero.getState(), 0 to 3. Any other value throws.
        int[][] front = {{0, -20}, {0, 26}, {-18, 0}, {18, 0}};
        target.setPosition(hero.getX() + front[hero.getState()][0], hero.getY() + front[hero.getState()][1]);
        Play.press(Play.FIRE);
    }

    /** Paused, the guard is stepped once a frame through one swing, which hits the hero once. */
    static void guardSwing(Hero hero, Guard guard) throws Exception {
        // -6 pauses (state 7), so only the explicit update calls below move the guard.
        Play.press(-6);
        assertEquals(7, GameCanvas.state);
        hero.skills[0].setLevel(-1); // no dodge; the hero's defence makes each hit 1 hp
        guard.setPosition(hero.getX() + 80, hero.getY()); // out of reach: no new swing starts
        // Action 2 is the swing. The loop below ends when the guard leaves it.
        guard.setAction((byte) 2);
        int hp = hero.hp;
        TiledLayer layer = (TiledLayer) Play.get(Play.map(), "topLayer");
        Vector none = new Vector();
        while (guard.getAction() == 2) {
            // Waits for the frame to change, so each update lines up with one game frame.
            byte frame = GameCanvas.animFrame;
            Play.waitFor("the next frame", 1000, () -> GameCanvas.animFrame != frame);
            // Empty lists leave only the hero and the map layer for the update to act on.
            guard.update(Play.map(), hero, none, none, none, layer, none);
        }
        // One swing hits exactly once.
        assertEquals(hp - 1, hero.hp);
        // -7 resumes the game.
        Play.press(-7);
    }

    /**
     * Enough attack to kill in one hit, and enough hp and defence that every hit costs only 1 hp.
     */
    static Save strong(Save s) {
        s.level = 50;
        s.attack = 80000;
        s.hp = s.maxHp = 99999;
        s.defense = 9999;
        return s;
    }

    @Test
    public void a_oneSwingKillingBothBearsCompletesTheQuest() throws Exception {
        Save s = strong(new Save());
        s.progress = new short[] {264, 22, 0, 0};
        s.counts = new short[] {12, 15, 4, 7, 9, 3, 1, 7, 13, 2, 20, 3, 4, 3, 0, 0, 0, 0, 0, 43};
        s.map = 32;
        // Tile (8, 17) in pixels, 16 per tile.
        s.x = 8 << 4;
        s.y = 17 << 4;
        Hero hero = s.load();
        // chapter 2 step 22: both bears stand in front of the hero, and one swing kills both
        Vector bears = Play.list("sprites");
        for (int i = 0; i < 2; ++i) {
            Walker bear = (Walker) bears.elementAt(i);
            bear.speed = 0; // holds still, clear of the hero
            // Both bears stand 30 pixels above the hero and 16 apart, inside a single swing's
            // reach.
            bear.setPosition(hero.getX() - 2 + 16 * i, hero.getY() - 30);
        }
        Play.press(Play.FIRE);
        // Success is chapter 2's step advancing from 22 to 23.
        Play.waitFor("the quest to complete", 3000, () -> GameCanvas.stageProgress[1] == 23);
    }

    @Test
    public void b_lastCaveBossAndEnding() throws Exception {
        Save s = strong(new Save());
        s.progress = new short[] {231, 28, 26, 20};
        s.map = 49;
        s.x = 7 << 4;
        s.y = 17 << 4;
        s.facing = 1;
        Hero hero = s.load();
        // Walking down from map 49 enters map 50, where the boss scene blocks input.
        Play.hold(Play.DOWN, "the boss scene", 5000, () -> Play.mapId() == 50);
        assertTrue(GameCanvas.inputBlocked);
        Vector enemies = Play.list("sprites");
        BossEnemy boss = (BossEnemy) enemies.elementAt(0);
        // A two-minute cap. On timeout the assert message reports the step, the boss action and a
        // dump.
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.state != 4 && System.currentTimeMillis() < end) {
            int step = GameCanvas.stageProgress[3];
            if (GameCanvas.dialogActive && step == 48) {
                // the last talk: let go as soon as the talk takes the key, so the ending screen
                // that follows does not take it too
                page();
            } else if (GameCanvas.dialogActive) {
                Play.press(Play.FIRE);
            } else if (!GameCanvas.inputBlocked && boss.isVisible()) {
                // the fight: minions first; the boss can be hit only while it casts
                Actor target = null;
                for (int i = 0; i < enemies.size(); ++i) {
                    Actor a = (Actor) enemies.elementAt(i);
                    // Enemies in action 5 are skipped. The last match in the list wins.
                    if (a != boss && a.isVisible() && a.getAction() != 5) {
                        target = a;
                    }
                }
                if (target == null && boss.getAction() == 3) {
                    target = boss;
                }
                if (target != null) {
                    hit(hero, target);
                } else {
                    Play.frames(1);
                }
            } else {
                Play.frames(1);
            }
        }
        assertEquals("chapter 4 step " + GameCanvas.stageProgress[3] + ", boss action " + boss.getAction() + ", enemies " + enemies.size() + Play.dump(), 4, GameCanvas.state);
        assertEquals(0, boss.hp);
        // FIRE leaves the ending screen and returns to the menu, state 1.
        Play.press(Play.FIRE);
        Play.waitFor("the menu", 5000, () -> GameCanvas.state == 1);
    }

    @Test
    public void c_mapSevenTalksPagedQuicklyStillReachTheGuardFight() throws Exception {
        Save s = strong(new Save());
        s.counts[0] = 12;
        s.counts[1] = 7;
        s.counts[2] = 4;
        s.counts[19] = 12;
        s.map = 6;
        s.x = 9 << 4;
        // Tile (9, 1), near map 6's top edge, so holding UP reaches map 7.
        s.y = 1 << 4;
        Hero hero = s.load();
        Play.hold(Play.UP, "map 7 and its elder", 5000, () -> Play.mapId() == 7 && Play.list("npcSprites").size() > 0);
        Actor elder = (Actor) Play.list("npcSprites").elementAt(0);
        // each talk is paged as soon as it shows, so input unlocks while the elder still walks off
        long end = System.currentTimeMillis() + 60000;
        boolean swung = false;
        // Stops once chapter 1 reaches step 80 or the minute runs out.
        while (GameCanvas.stageProgress[0] < 80 && System.currentTimeMillis() < end) {
            if (GameCanvas.dialogActive) {
                page();
            } else if (GameCanvas.stageProgress[0] == 79 && !GameCanvas.inputBlocked) {
                // The guard is looked up only after the elder has left.
                Play.waitFor("the elder's walk to end", 2000, () -> !elder.isVisible());
                Guard guard = (Guard) Play.list("sprites").elementAt(0);
                // The single-swing check runs once. After that the loop only hits the guard.
                if (!swung) {
                    guardSwing(hero, guard);
                    swung = true;
                }
                hit(hero, guard);
            } else {
                Play.frames(1);
            }
        }
        assertTrue("the guard fight is won" + Play.dump(), GameCanvas.stageProgress[0] >= 80);
    }
}
