/*
 * JUnit tests for the rules behind the play tests: rectangle overlap, the corner test against a
 * tile layer, the rounded square root, distance, hero damage and dodging, enemy damage and kill
 * experience, and the money limits. The hero is loaded once and shared, so each test sets the
 * fields it checks.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: overlap and tile checks, roots and distances, damage, money. */
public class RulesTest {
    static Hero hero;

    @BeforeClass
    public static void game() throws Exception {
        Save s = new Save();
        s.map = 0;
        s.progress = new short[] {231, 28, 0, 0};
        // Loads map 0 with the opening already passed, which gives the static hero that the tests
        // change.
        hero = s.load();
    }

    @Test
    public void rectOverlapNeedsMoreThanTouchingEdges() {
        Rect a = new Rect(0, 0, 20, 20, -1);
        // The rectangles share pixel (19, 19), so they overlap. Rectangles that only meet at x 20
        // or y 20 do not, and null never overlaps.
        assertTrue(a.intersects(new Rect(19, 19, 20, 20, -1)));
        assertFalse(a.intersects(new Rect(20, 0, 20, 20, -1)));
        assertFalse(a.intersects(new Rect(0, 20, 20, 20, -1)));
        assertFalse(a.intersects(null));
    }

    @Test
    public void rectTileCheckLooksAtItsFourCorners() {
        TiledLayer layer = new TiledLayer(4, 4, Image.createImage(16, 16), 16, 16);
        layer.setCell(2, 2, 1);
        assertTrue(new Rect(20, 20, 12, 12, -1).overlapsTiles(layer)); // corner (32, 32) is in cell (2, 2)
        // The corners of this layer are x + w and y + h. Here the far corner is (31, 31), inside
        // empty cell (1, 1).
        assertFalse(new Rect(0, 0, 31, 31, -1).overlapsTiles(layer));
        // The corner (32, 40) lies in cell (2, 2), the only filled cell.
        assertTrue(new Rect(0, 40, 32, 4, -1).overlapsTiles(layer));
    }

    @Test
    public void roundingRootAndDistance() {
        assertEquals(0, DrawUtil.sqrtRound(0));
        assertEquals(0, DrawUtil.sqrtRound(-5));
        // The root rounds to the nearest whole number: 2 gives 1 (1.41), 6 gives 2 (2.45) and 7
        // gives 3 (2.65). Zero and negative input give 0.
        assertEquals(1, DrawUtil.sqrtRound(2));
        assertEquals(2, DrawUtil.sqrtRound(6));
        assertEquals(3, DrawUtil.sqrtRound(7));
        assertEquals(10, DrawUtil.sqrtRound(100));
        assertEquals(5, DrawUtil.distance(3, 0, 0, 4));
        assertEquals(5, DrawUtil.distance(0, 4, 3, 0));
    }

    @Test
    public void heroDamageDodgeAndMinimumOfOne() {
        hero.hp = 100;
        hero.defense = 3;
        hero.skills[0].setLevel(-1); // never dodges
        hero.takeDamage(15); // (15 - 3) / 4, no random part below 16
        assertEquals(97, hero.hp);
        hero.defense = 100;
        // Defense 100 against a hit of 4 would give less than nothing, but the hero still loses 1,
        // so hp goes from 97 to 96.
        hero.takeDamage(4);
        assertEquals(96, hero.hp);
        hero.skills[0].setLevel(50); // always dodges
        hero.takeDamage(1000);
        assertEquals(96, hero.hp);
        // The dodge skill and the action are reset because the hero is shared with later tests.
        hero.skills[0].setLevel(1);
        hero.setAction((byte) 0);
    }

    @Test
    public void enemyDamageIsCappedAtHpLeftAndTheKillGivesExperience() throws Exception {
        Walker w = new Walker("/spx/bingjin.sprite", Image.createImage(16, 24), 3, 3, 16, 24, 1, true, 3);
        hero.level = 3;
        hero.expGained = 0;
        w.takeDamage(hero, 10);
        assertEquals(10, w.getLastDamage());
        assertEquals(w.maxHp - 10, w.hp);
        w.takeDamage(hero, 100000);
        // The second hit reports only the hp that was left, maxHp - 10, and action 5 starts the
        // death.
        assertEquals(w.maxHp - 10, w.getLastDamage());
        assertEquals(0, w.hp);
        assertEquals(5, w.getAction());
        assertEquals(20 + 9, hero.expGained); // 20 + attack squared
        hero.expGained = hero.expToNext - 1;
        Walker v = new Walker("/spx/bingjin.sprite", Image.createImage(16, 24), 3, 3, 16, 24, 1, true, 3);
        // With one point to go, this kill's 29 points reach level 4. The experience count then
        // starts again at 0, and the next goal is the amount for level 5.
        v.takeDamage(hero, 100000);
        assertEquals(4, hero.level);
        assertEquals(0, hero.expGained);
        assertEquals(Hero.expForLevel(5), hero.expToNext);
    }

    @Test
    public void moneyStaysWithinZeroAnd99999() {
        hero.money = 100;
        // A spend larger than the balance is refused and leaves the money unchanged. Spending it
        // exactly is allowed, and a gain above 99999 is capped but still returns true.
        assertFalse(hero.addMoney(-101));
        assertEquals(100, hero.money);
        assertTrue(hero.addMoney(-100));
        assertEquals(0, hero.money);
        assertTrue(hero.addMoney(200000));
        assertEquals(99999, hero.money);
    }
}
