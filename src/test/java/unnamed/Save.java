/*
 * Test helper that builds a saved game field by field and writes it into the game's record store
 * "bxxy". It then loads the save the way a player does: back to the main menu if a game is
 * running, then the menu's load entry. The fields default to a level 1 hero on map 1 after the
 * opening, and tests change only what they need before calling load.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Test helper: a saved game in the game's own layout (store "bxxy": record 1 progress, record 2
 * map and camera, record 3 hero), loaded through the main menu's load entry as a player would.
 */
final class Save {
    /**
     * Slot 0 at 69 marks the opening as finished.
     */
    short[] progress = {69, 0, 0, 0};
    short[] counts = new short[20];
    int map = 1, camX = 0, camY = 0, x = 112, y = 124, facing = 0;
    int level = 1, hp = 350, maxHp = 350, mana = 350, maxMana = 350, attack = 80, spell = 10, defense = 7, exp = 0;
    int money = 0, points = 0;
    int[] souls = new int[3];
    int[] skills = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * The hero starts with 5 of item 3 and 5 of item 0, both equipped.
     */
    int[][] items = {{3, 5, 1}, {0, 5, 1}}; // item id, count, equipped
    String[] quest; // the first quest of the list: id, title, description
    /**
     * -1 means no kill quest is running.
     */
    int killCount = -1, questsDone = 0;

    private static void put(RecordStore rs, int id, ByteArrayOutputStream b) throws Exception {
        byte[] d = b.toByteArray();
        // When the store has fewer records than id, the record is added, so new ids come out right
        // only if put is called for 1, 2 and 3 in order.
        if (rs.getNumRecords() < id) {
            rs.addRecord(d, 0, d.length);
        } else {
            rs.setRecord(id, d, 0, d.length);
        }
    }

    void write() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("bxxy", true);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Each record starts with a false flag before its data, and the game reads the data in
        // exactly this order.
        o.writeBoolean(false);
        for (short s : progress) o.writeShort(s);
        for (short s : counts) o.writeShort(s);
        put(rs, 1, b);
        o = new DataOutputStream(b = new ByteArrayOutputStream());
        o.writeInt(camX);
        o.writeInt(camY);
        o.writeByte(map);
        o.writeBoolean(false);
        put(rs, 2, b);
        o = new DataOutputStream(b = new ByteArrayOutputStream());
        // After x and y, facing is written once as it is and once shifted left by 2. Four zeros
        // are written between exp and money.
        for (int v : new int[] {x, y, facing, facing << 2, level, hp, maxHp, mana, maxMana, attack, spell, defense, exp, 0, 0, 0, 0, money, points}) o.writeInt(v);
        for (int v : souls) o.writeInt(v);
        for (int v : skills) o.writeInt(v);
        o.writeInt(items.length);
        for (int[] it : items) {
            o.writeInt(it[0]);
            o.writeInt(it[1]);
            o.writeBoolean(it[2] != 0);
        }
        o.writeBoolean(false);
        // A flag tells whether the quest's id, title and description follow.
        o.writeBoolean(quest != null);
        if (quest != null) {
            o.writeInt(Integer.parseInt(quest[0]));
            o.writeUTF(quest[1]);
            o.writeUTF(quest[2]);
        }
        o.writeInt(killCount);
        o.writeInt(questsDone);
        put(rs, 3, b);
        rs.closeRecordStore();
    }

    /** Writes the save, then chooses load in the main menu (through the pause menu from a game). */
    Hero load() throws Exception {
        // If no canvas exists yet, the MIDlet is started and the main menu opened. Otherwise the
        // menu that is already there is used.
        Object menu = Play.canvas == null ? Play.toMenu() : Play.get(Play.canvas, "menuScreen");
        // From a running game, the pause menu is opened and the cursor moved up to entry 5, which
        // leads back to the main menu.
        if (GameCanvas.state == 2) {
            Play.press(-6);
            while ((Byte) Play.get(Play.canvas, "menuCursor") != 5) {
                Play.press(Play.UP);
            }
            Play.press(Play.FIRE);
        }
        Play.waitFor("the main menu", 5000, () -> GameCanvas.state == 1 && !ProgressBar.getInstance().isActive());
        // The save is written only once the main menu shows with no loading bar.
        write();
        // Index 1 of the main menu is the load entry.
        while ((Byte) Play.get(menu, "menuIndex") != 1) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.FIRE);
        Play.waitFor("the saved map", 10000, () -> GameCanvas.state == 2 && !ProgressBar.getInstance().isActive());
        return Play.hero();
    }
}
