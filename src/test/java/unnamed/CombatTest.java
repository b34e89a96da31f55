package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 7: attack, kill, drops, skills and their refusals, potions, level up, death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * The methods run in name order on one shared MIDlet, so each test starts from whatever state
     * the previous test left.
     */
    @Test
    public void a_attackKillsAnEnemyWhoseDropIsPickedUpAndLevelsTheHero() throws Exception {
        Save s = new Save();
        s.map = 2;
        s.x = 208;
        s.y = 200;
        // Exp one short of level 2 means a single kill is enough to level up.
        s.exp = Hero.expForLevel(2) - 1;
        Hero hero = s.load();
        assertEquals(2, Play.mapId());
        Vector enemies = Play.list("sprites");
        int count = enemies.size();
        Walker w = (Walker) enemies.elementAt(0);
        int money = hero.money;
        for (int i = 0; i < 40 && w.isVisible(); ++i) {
            // The enemy is put back 20 pixels above the hero before every press, so it stays
            // within reach of the attack.
            w.setPosition(hero.getX(), hero.getY() - 20);
            Play.press(Play.FIRE);
            // Only the 40th press really asserts anything. Earlier presses pass no matter what the
            // enemy's hp is.
            assertTrue(w.hp < w.maxHp || w.getAction() == 5 || i < 39);
        }
        // the first level up opens tutorial screen 12, left soft goes on to the status screen
        Play.waitFor("the level up", 3000, () -> GameCanvas.state == 12);
        assertEquals(2, hero.level);
        assertEquals(1, hero.statPoints);
        // -6 is the left soft key and -7 the right soft key.
        Play.press(-6);
        assertEquals(6, GameCanvas.state);
        Play.press(-7);
        // The enemy leaves the list only after its death action ends, and this can happen after
        // the level-up screens.
        Play.waitFor("the enemy to die", 3000, () -> enemies.size() == count - 1);
        Vector drops = Play.list("sparks");
        assertTrue(drops.size() > 0);
        Play.hold(Play.UP, "the drop to be picked up", 5000, () -> drops.size() == 0);
        assertTrue(hero.money > money);
    }

    @Test
    public void b_skillsRefusedWithoutSkillManaOrDuringCooldown() throws Exception {
        Hero hero = Play.hero();
        hero.skills[8].setLevel(0);
        // '7' is skill 8, '9' needs mana, and '#' starts a buff whose second press is refused
        // while it runs.
        Play.press('7');
        assertEquals("尚未修炼该技能", Play.message());
        hero.mana = 0;
        Play.press('9');
        assertEquals("没有足够的真气！", Play.message());
        hero.mana = hero.maxMana;
        Play.press('#');
        assertTrue(hero.getBuffTime() > 0);
        Play.press('#');
        assertEquals("还没有准备好！", Play.message());
        // skill 8 on 7: pressed again during its cooldown, on a frame whose number is not a
        // multiple of three, it does not start again
        hero.skills[8].setLevel(1);
        hero.skills[3].setLevel(0); // the cooldown takes its full 15 frames
        Play.canvas.keyPressed('7');
        Play.waitFor("the sweep", 1000, () -> hero.getAction() == 8);
        Play.canvas.keyReleased('7');
        // Waiting for frame 1 means the next press starts on a frame that is not a multiple of
        // three and stays held through frame 3.
        Play.waitFor("the sweep to end, then frame 1", 2000, () -> hero.getAction() == 0 && GameCanvas.animFrame == 1);
        Play.canvas.keyPressed('7');
        Play.waitFor("frame 3", 1000, () -> GameCanvas.animFrame == 3);
        Play.canvas.keyReleased('7');
        assertNotEquals(8, hero.getAction());
    }

    @Test
    public void c_potionsOnKeys1And3() throws Exception {
        Hero hero = Play.hero();
        hero.skills[0].setLevel(50); // dodges every hit, so the enemies left change nothing meanwhile
        hero.hp = 10;
        Play.press('1');
        assertEquals(310, hero.hp); // item 0 heals 300
        // One potion is used from equipped slot 4.
        assertEquals(4, hero.equipped[4].getCount());
        hero.mana = 0;
        Play.press('3');
        assertEquals(hero.maxMana, hero.mana); // item 3 gives 500 mana, up to the maximum
    }

    @Test
    public void d_deathOpensGameOverThenTheMenu() throws Exception {
        Hero hero = Play.hero();
        hero.skills[0].setLevel(-1); // no dodge
        hero.hp = 1;
        hero.takeDamage(100);
        // Death switches to game-over state 10 inside takeDamage, before any further frames run.
        assertEquals(10, GameCanvas.state);
        Play.press(-7);
        Play.waitFor("the menu", 5000, () -> GameCanvas.state == 1);
    }
}
