/*
 * JUnit tests that start a new game with music on and play the scripted opening to its end by
 * pressing the keys each lesson asks for. They then walk the hero between linked maps through
 * their exits. The second test depends on the first, which leaves the game in free play on map 1.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 and 6: a new game plays its opening into free play on map 1, and the exits link maps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpeningTest {
    @Test
    public void a_newGameRunsTheOpeningIntoFreePlay() throws Exception {
        Play.toMenu();
        // Music is stored as on after toMenu turned it off, so the opening's player should be in
        // the STARTED state.
        MusicPlayer.getInstance().saveSetting(true);
        Play.press(Play.FIRE);
        Play.waitFor("the map", 10000, () -> GameCanvas.state == 2);
        assertEquals(0, Play.mapId());
        assertTrue(GameCanvas.inputBlocked);
        assertEquals(Player.STARTED, ((Player) Play.get(MusicPlayer.getInstance(), "player")).getState());
        boolean talked = false;
        long end = System.currentTimeMillis() + 150000;
        // The loop runs until the opening unblocks input, or stops after 150 seconds. It reads
        // stageProgress[0] as the step, and waits one frame when the step asks for no key.
        while (GameCanvas.inputBlocked && System.currentTimeMillis() < end) {
            int step = GameCanvas.stageProgress[0];
            talked |= GameCanvas.dialogActive;
            if (GameCanvas.dialogActive || step == 52) {
                Play.press(Play.FIRE); // page the talk; step 52 is the attack lesson
            } else if (step == 55) {
                Play.press('9'); // the skill lesson
            } else if (step == 63) {
                // Fire is held down across the wait, because a press released after a few frames
                // would not charge the burst.
                Play.canvas.keyPressed(Play.code(Play.FIRE)); // the charge lesson: hold fire
                Play.waitFor("the charged burst", 5000, () -> GameCanvas.stageProgress[0] > 63);
                Play.canvas.keyReleased(Play.code(Play.FIRE));
            } else {
                Play.frames(1);
            }
        }
        assertTrue(talked);
        assertFalse(GameCanvas.inputBlocked);
        // The opening ends at step 69, which is Save's default progress for a game already past
        // it.
        assertEquals(69, GameCanvas.stageProgress[0]);
        assertEquals(1, Play.mapId());
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void b_exitsLeadToTheLinkedMapAndBack() throws Exception {
        Hero hero = Play.hero();
        int camY = Play.map().getCameraY();
        // Holding UP leaves map 1 for map 5, where the hero arrives at column 8, that is x 8 << 4
        // = 128.
        Play.hold(Play.UP, "map 5", 20000, () -> Play.mapId() == 5 && hero.getX() == 8 << 4);
        assertEquals(8 << 4, hero.getX());
        assertEquals(26 << 4, hero.getY(), 8); // the arrival tile, less the steps taken since
        // The camera should move down map 5 to show the hero arriving near its lower edge.
        assertTrue(Play.map().getCameraY() > camY);
        // Going back down leads to map 1 at column 7 (x 112) and row 1, within 8 pixels.
        Play.hold(Play.DOWN, "map 1", 20000, () -> Play.mapId() == 1 && hero.getX() == 7 << 4);
        assertEquals(7 << 4, hero.getX());
        assertEquals(1 << 4, hero.getY(), 8);
    }
}
