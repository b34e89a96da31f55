/*
 * JUnit tests that drive one emulated MIDlet by key presses, from start-up through the main menu
 * to quitting. The tests run in name order, and each starts from the screen the one before it
 * left. musicRecord reads the kept music setting straight from the record store, so the tests can
 * check what each answer writes.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 4: start, music question, title and main menu, the menu's screens and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Returns -1 while the store has no record, or else the first byte of record 1.
     */
    static byte musicRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("music", true);
        // Opening with true creates the store if it is missing, so a fresh emulator reports -1
        // instead of failing.
        byte b = rs.getNumRecords() == 0 ? -1 : rs.getRecord(1)[0];
        rs.closeRecordStore();
        return b;
    }

    @Test
    public void a_startShowsLogosThenMusicQuestion() throws Exception {
        GameCanvas c = Play.start();
        // Waits for intro stage 2 and then for state 5. The record is checked next, so the music
        // question must not have written anything yet.
        Play.waitFor("the third logo", 20000, () -> GameCanvas.state == 0 && ((Byte) Play.get(Play.get(c, "introScreen"), "stage")) == 2);
        Play.waitFor("the music question", 10000, () -> GameCanvas.state == 5);
        assertEquals(-1, musicRecord());
    }

    @Test
    public void b_leftSoftTurnsMusicOnAndKeepsIt() throws Exception {
        // Left soft (-6) answers yes. It should open state 1, write 1 to the store and switch the
        // music on.
        Play.press(-6);
        assertEquals(1, GameCanvas.state);
        assertEquals(1, musicRecord());
        assertTrue(MusicPlayer.getInstance().isMusicOn());
        assertTrue(MusicPlayer.getInstance().loadSetting());
    }

    @Test
    public void c_titleThenMenuCyclesSixEntries() throws Exception {
        Object menu = Play.get(Play.canvas, "menuScreen");
        Play.waitFor("the title animation", 10000, () -> (Byte) Play.get(menu, "state") == 4);
        // No entry is open at first (-1). Pressing '5' opens the menu cursor, so selected becomes
        // 0.
        assertEquals((byte) -1, Play.get(menu, "selected"));
        Play.press('5');
        assertEquals((byte) 0, Play.get(menu, "selected"));
        Play.press(Play.LEFT);
        // LEFT wraps round to index 5, and three RIGHT presses then go 5, 0, 1, 2, so the menu has
        // six entries.
        assertEquals((byte) 5, Play.get(menu, "menuIndex"));
        for (int i = 0; i < 3; ++i) {
            Play.press(Play.RIGHT);
        }
        assertEquals((byte) 2, Play.get(menu, "menuIndex"));
    }

    @Test
    public void d_menuScreens() throws Exception {
        Object menu = Play.get(Play.canvas, "menuScreen");
        // music entry: left soft toggles the kept setting, right soft goes back
        Play.press(Play.FIRE);
        // FIRE on index 2 opens the music entry, which shows as selected 1.
        assertEquals((byte) 1, Play.get(menu, "selected"));
        Play.press(-6);
        assertFalse(MusicPlayer.getInstance().isMusicOn());
        // Turning the music off also writes 0 to the store.
        assertEquals(0, musicRecord());
        Play.press(-7);
        assertEquals((byte) 0, Play.get(menu, "selected"));
        // help, then about
        for (int entry = 3; entry <= 4; ++entry) {
            Play.press(Play.RIGHT);
            Play.press(-6);
            // Each RIGHT moves to the next entry. The help and about screens show as selected 2
            // and 3, and right soft closes them.
            assertEquals((byte) (entry - 1), Play.get(menu, "selected"));
            Play.press(-7);
            assertEquals((byte) 0, Play.get(menu, "selected"));
        }
        // quit question: right soft goes back
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        // Index 5 opens the quit question, which shows as selected 4.
        assertEquals((byte) 4, Play.get(menu, "selected"));
        Play.press(-7);
        assertEquals((byte) 0, Play.get(menu, "selected"));
    }

    @Test
    public void e_quitEndsTheMidlet() throws Exception {
        MIDlet app = MIDletBridge.getCurrentMIDlet();
        assertEquals("midlet.AppMid", app.getClass().getName());
        // The cursor is still on the quit entry. FIRE asks the question and left soft confirms,
        // and the test passes once the host no longer reports the same MIDlet.
        Play.press(Play.FIRE);
        Play.press(-6);
        Play.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
