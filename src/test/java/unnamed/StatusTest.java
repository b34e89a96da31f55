package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Job 10: the status screens: stat points, skill upgrades for souls, the bag, the quest list. */
public class StatusTest {
    @Test
    public void statusScreens() throws Exception {
        Save s = new Save();
        s.points = 1;
        s.souls[0] = 10;
        // Items 27 and 28 are carried but not worn. Item 42 is worn.
        s.items = new int[][] {{3, 5, 1}, {0, 5, 1}, {27, 1, 0}, {28, 1, 0}, {42, 1, 1}};
        s.defense = 7 + 25; // item 42 is worn
        // Only the id is parsed. The title and description are free text.
        s.quest = new String[] {"0", "t", "d"};
        s.killCount = 3;
        Hero hero = s.load();
        // -7 from the game opens the status screen, state 6.
        Play.press(-7);
        Play.waitFor("the status screen", 5000, () -> GameCanvas.state == 6 && !ProgressBar.getInstance().isActive());
        // page 0: a point on growth path 0 gives agility 2, so attack 80 + 10 * 2, and luck 4,
        // which adds to the defence that the worn armour gives
        Play.press(Play.FIRE);
        assertEquals(0, hero.statPoints);
        assertEquals(100, hero.attackPower);
        assertEquals(7 + 25 + 4, hero.defense);
        Play.press(Play.FIRE);
        assertEquals("点数为零，通过升级可以得到点数", Play.message());
        // page 1: skill 0 costs 2 + 2 * level souls of its row, and stops at its maximum
        Play.press(-6);
        // At level 1 the skill costs 2 + 2 * 1 = 4 souls, so 10 leaves 6.
        Play.press(Play.FIRE);
        assertEquals(2, hero.skills[0].getLevel());
        assertEquals(6, hero.soulCounts[0]);
        // With no souls left the upgrade is refused and the level stays 2.
        hero.soulCounts[0] = 0;
        Play.press(Play.FIRE);
        assertEquals("没有足够的魂数", Play.message());
        assertEquals(2, hero.skills[0].getLevel());
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals("技能满级", Play.message()); // skill 2's maximum is level 1
        // page 2: equip item 27 (defence +5), swap it for 28 (+10), then sell that (a fifth of
        // its price)
        Play.press(-6);
        // Defence before any change on this page.
        int defence = hero.defense;
        Vector bag = (Vector) Play.get(hero, "items");
        // Two steps right reach item 27 at bag index 2.
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(defence + 5, hero.defense);
        assertSame(bag.elementAt(2), hero.equipped[0]);
        Play.press(Play.RIGHT);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        // Equipping 28 gives +10, not +15, so 27's bonus is removed when it is swapped out.
        assertEquals(defence + 10, hero.defense);
        assertSame(bag.elementAt(3), hero.equipped[0]);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        // The sale drops the bag from 5 items to 4, empties the slot and removes the bonus.
        assertEquals(4, bag.size());
        assertNull(hero.equipped[0]);
        assertEquals(defence, hero.defense);
        // Money was 0, so it now equals the integer fifth of item 28's price.
        assertEquals(GameData.itemPrices[28] / 5, hero.money);
        // page 3: abandon the listed quest
        Play.press(-6);
        assertEquals(1, hero.quests.size());
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(0, hero.quests.size());
        // Abandoning resets killCount to -1.
        assertEquals(-1, hero.killCount);
        Play.press(-7);
        assertEquals(2, GameCanvas.state);
    }
}
