/*
 * JUnit tests for the kill quest offered by a sign on map 23: declining and accepting it, counting
 * kills of its enemy on map 15, and the reward at 20 kills. nearSign builds a save that puts the
 * hero just below the sign. touchSign steps back and walks up until the sign reacts. The tests run
 * in name order on the shared game.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11: the earth god's sign offers a kill quest, its enemy's kills count, 20 kills pay. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
    static Save nearSign() {
        Save s = new Save();
        // Progress 231 in slot 0 and 28 in slot 1 are the values at which the sign makes its
        // offer.
        s.progress = new short[] {231, 28, 0, 0};
        s.map = 23;
        s.x = 308;
        s.y = 270;
        return s;
    }

    /** Steps back from the sign, then walks up into it. */
    static void touchSign() throws Exception {
        Hero hero = Play.hero();
        // The hero first steps down to y 270 so that walking up touches the sign again. Old
        // messages are cleared so that only a new message counts as the sign reacting.
        Play.hold(Play.DOWN, "a step back", 5000, () -> hero.getY() >= 270);
        GameCanvas.clearMessages();
        Play.hold(Play.UP, "the sign", 5000, () -> GameCanvas.state != 2 || (Integer) Play.get(GameCanvas.class, "messageTimer") > 0);
    }

    @Test
    public void a_signOffersTheQuestToDeclineOrAccept() throws Exception {
        Hero hero = nearSign().load();
        touchSign();
        // The offer opens as state 11. Right soft declines and adds no quest, and left soft
        // accepts and starts the count at 0.
        assertEquals(11, GameCanvas.state);
        Play.press(-7);
        assertEquals(2, GameCanvas.state);
        assertEquals(0, hero.quests.size());
        touchSign();
        Play.press(-6);
        assertEquals(2, GameCanvas.state);
        assertEquals(0, hero.killCount);
        assertEquals(GameData.questInfo[0][0], ((Dialog) hero.quests.elementAt(0)).getTitle());
    }

    @Test
    public void b_killsOfTheQuestEnemyCount() throws Exception {
        Save s = new Save();
        s.map = 15;
        s.progress = new short[] {231, 28, 0, 0};
        s.quest = new String[] {"0", GameData.questInfo[0][0], GameData.questInfo[0][1]};
        s.killCount = 19;
        // Attack 5000 kills the enemy in few hits, and 19 kills put the 20th one kill away.
        s.attack = 5000;
        s.level = 5;
        s.x = 160;
        s.y = 300;
        Hero hero = s.load();
        Vector enemies = Play.list("sprites");
        Walker w = (Walker) enemies.elementAt(0);
        assertEquals(32, w.getZOrder()); // bandits are quest 0's enemy
        for (int i = 0; i < 10 && w.isVisible(); ++i) {
            // The enemy is moved just above the hero before each press, so every attack lands.
            w.setPosition(hero.getX(), hero.getY() - 20);
            Play.press(Play.FIRE);
        }
        Play.waitFor("the kill to count", 3000, () -> hero.killCount == 20);
    }

    @Test
    public void c_twentyKillsPayTheReward() throws Exception {
        Save s = nearSign();
        s.quest = new String[] {"0", GameData.questInfo[0][0], GameData.questInfo[0][1]};
        s.killCount = 19;
        Hero hero = s.load();
        touchSign();
        // At 19 kills the sign only shows its not-done message and pays nothing.
        assertEquals("尚未完成任务", Play.message());
        assertEquals(0, hero.money);
        hero.countKill();
        touchSign();
        assertEquals(500, hero.money);
        assertEquals(0, hero.quests.size());
        // After the reward of 500, the quest is removed, the kill count goes back to -1 (no quest)
        // and one quest counts as done.
        assertEquals(-1, hero.killCount);
        assertEquals(1, hero.getQuestsDone());
    }
}
