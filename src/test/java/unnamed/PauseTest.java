/*
 * JUnit tests for the pause menu, for saving and loading from the pause menu and from the main
 * menu, and for the host hiding and showing the MIDlet. The tests share the running game and run
 * in name order. cursorTo moves the pause cursor by reading its field after each DOWN press. The
 * first test's save fixes the position, money, quest and kill count that the second test checks
 * after each load.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 12, 13 and 15: the pause menu, save and load, and the host hiding the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Presses DOWN until the menuCursor field equals entry, so it relies on DOWN reaching every
     * entry.
     */
    static void cursorTo(int entry) throws Exception {
        while ((Byte) Play.get(Play.canvas, "menuCursor") != entry) {
            Play.press(Play.DOWN);
        }
    }

    @Test
    public void a_pauseMenuEntries() throws Exception {
        Save s = new Save();
        s.map = 5;
        s.x = 200;
        s.y = 400;
        s.camY = 192;
        s.money = 123;
        s.quest = new String[] {"1", "q", "d"};
        s.killCount = 7;
        s.load();
        assertEquals(5, Play.mapId());
        assertEquals(192, Play.map().getCameraY());
        // Left soft pauses into state 7, and FIRE on entry 0 returns to play (state 2).
        Play.press(-6);
        assertEquals(7, GameCanvas.state);
        cursorTo(0); // continue
        Play.press(Play.FIRE);
        assertEquals(2, GameCanvas.state);
        Play.press(-6);
        cursorTo(3); // music
        boolean music = MusicPlayer.getInstance().isMusicOn();
        Play.press(Play.FIRE);
        // The music entry only flips the setting and leaves the pause menu open.
        assertEquals(!music, MusicPlayer.getInstance().isMusicOn());
        cursorTo(4); // help, whose right soft comes back here
        Play.press(Play.FIRE);
        // Help runs as state 1, and right soft goes back to the pause menu, then to play.
        assertEquals(1, GameCanvas.state);
        Play.press(-7);
        assertEquals(7, GameCanvas.state);
        Play.press(-7);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void b_saveThenLoadFromPauseAndMainMenu() throws Exception {
        Hero hero = Play.hero();
        // Money rises from 123 to 223, an item with id 42 is added and progress slot 1 is set to
        // 3. The loads below must bring back these values, not the earlier save's.
        hero.addMoney(100);
        hero.addItem(new Equipment(42), 1);
        GameCanvas.stageProgress[1] = 3;
        Play.press(-6);
        cursorTo(1);
        Play.press(Play.FIRE);
        assertEquals("保存成功", Play.message());
        RecordStore rs = RecordStore.openRecordStore("bxxy", false);
        // The game writes the same three records that the Save helper lays out.
        assertEquals(3, rs.getNumRecords());
        rs.closeRecordStore();
        Play.press(-7);
        // The hero walks left so that its position no longer matches the save.
        Play.hold(Play.LEFT, "a few steps", 3000, () -> Play.hero().getX() < 180);
        int camX = Play.map().getCameraX();
        // Money and progress are cleared, so the asserts pass only if the load restores them.
        Play.hero().money = 0;
        GameCanvas.stageProgress[1] = 0;
        // Pass 0 loads from the pause menu. Pass 1 goes to the main menu through pause entry 5 and
        // uses that menu's load entry, where the cursor still rests.
        for (int from = 0; from < 2; ++from) {
            if (from == 0) {
                Play.press(-6);
                cursorTo(2); // load in the pause menu
                Play.press(Play.FIRE);
            } else {
                Play.press(-6);
                cursorTo(5); // back to the main menu, then its load entry
                Play.press(Play.FIRE);
                Play.waitFor("the main menu", 5000, () -> GameCanvas.state == 1 && !ProgressBar.getInstance().isActive());
                Play.press(Play.FIRE);
            }
            Play.waitFor("the saved game", 10000, () -> GameCanvas.state == 2 && !ProgressBar.getInstance().isActive() && Play.hero() != null);
            hero = Play.hero();
            assertEquals(5, Play.mapId());
            assertEquals(200, hero.getX());
            assertEquals(192, Play.map().getCameraY());
            assertEquals(camX, Play.map().getCameraX());
            assertEquals(223, hero.money);
            assertEquals(3, GameCanvas.stageProgress[1]);
            assertEquals("q", ((Dialog) hero.quests.elementAt(0)).getTitle());
            assertEquals(7, hero.killCount);
            // The added item is read back as the last element of the private items Vector.
            assertEquals(42, ((Equipment) ((java.util.Vector) Play.get(hero, "items")).lastElement()).getItemId());
        }
    }

    /** The host hides the MIDlet behind another screen, then shows it again. */
    static void hideAndShow() throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Form hides the canvas, which is expected to move the game to state 3.
        display.setCurrent(new Form("other"));
        Play.waitFor("the pause screen", 3000, () -> GameCanvas.state == 3);
        display.setCurrent(Play.canvas);
        Play.frames(3);
    }

    @Test
    public void c_hidingPausesAndShowingOffersResumeOrQuit() throws Exception {
        hideAndShow();
        // From state 3, left soft resumes play.
        Play.press(-6);
        assertEquals(2, GameCanvas.state);
        hideAndShow();
        // Right soft leads instead to state 8, and a second right soft goes back to play.
        Play.press(-7);
        assertEquals(8, GameCanvas.state);
        Play.press(-7);
        assertEquals(2, GameCanvas.state);
    }
}
