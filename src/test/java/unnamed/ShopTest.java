/*
 * Two tests that run in name order and share one game session: the first walks the hero into the
 * shop sign and pages the talk until the shop opens, and the second buys from that open shop with
 * too little money, enough money, and a full bag.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 and 9: a sign's talk opens the shop; buying checks money and a full bag. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @Test
    public void a_touchingTheShopSignTalksThenOpensTheShop() throws Exception {
        Save s = new Save();
        s.x = 66;
        s.y = 110;
        Hero hero = s.load();
        Play.hold(Play.UP, "the shop keeper's talk", 5000, () -> GameCanvas.dialogActive);
        int y = hero.getY();
        assertTrue(y > 60); // the sign blocks the way
        // FIRE pages the talk one screen at a time; once it ends the game should be in state 9,
        // the shop.
        while (GameCanvas.dialogActive) {
            Play.press(Play.FIRE);
        }
        assertEquals(9, GameCanvas.state);
    }

    /**
     * Relies on test a having left the shop open.
     */
    @Test
    public void b_buyingChecksMoneyAndAFullBag() throws Exception {
        Hero hero = Play.hero();
        Vector bag = (Vector) Play.get(hero, "items");
        int size = bag.size();
        Play.press(Play.FIRE);
        Play.press(-6);
        assertEquals("没有足够的钱", Play.message());
        assertEquals(size, bag.size());
        hero.money = 1000;
        Play.press(Play.FIRE);
        Play.press(-6);
        assertEquals(800, hero.money); // food 0 costs 200
        assertEquals(size + 1, bag.size());
        assertEquals(10, ((Equipment) bag.lastElement()).getCount());
        // The bag counts as full at 30 entries, as the size check below shows.
        while (!hero.isBagFull()) {
            hero.addItem(new Equipment(27), 1);
        }
        Play.press(Play.FIRE);
        Play.press(-6);
        assertEquals("道具栏已满，卖掉部分物品后再买新物品", Play.message());
        assertEquals(800, hero.money);
        assertEquals(30, bag.size());
        // The -7 key leaves the shop and returns to state 2.
        Play.press(-7);
        assertEquals(2, GameCanvas.state);
    }
}
