package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Job 14: the last chapter, from the last cave's entrance through the boss to the ending. */
public class StoryTest {
    @Test
    public void lastCaveBossAndEnding() throws Exception {
        Save s = new Save();
        s.progress = new short[] {231, 28, 26, 20};
        s.map = 49;
        s.x = 7 << 4;
        s.y = 17 << 4;
        s.facing = 1;
        s.level = 50;
        s.attack = 80000;
        s.hp = s.maxHp = 99999;
        s.defense = 9999;
        Hero hero = s.load();
        Play.hold(Play.DOWN, "the boss scene", 5000, () -> Play.mapId() == 50);
        assertTrue(GameCanvas.inputBlocked);
        Vector enemies = Play.list("sprites");
        BossEnemy boss = (BossEnemy) enemies.elementAt(0);
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.state != 4 && System.currentTimeMillis() < end) {
            int step = GameCanvas.stageProgress[3];
            if (GameCanvas.dialogActive && step == 48) {
                // the last talk: let go as soon as the talk takes the key, so the ending screen
                // that follows does not take it too
                Play.canvas.keyPressed(Play.code(Play.FIRE));
                Play.waitFor("the talk to take the key", 2000, () -> !GameCanvas.firePressed);
                Play.canvas.keyReleased(Play.code(Play.FIRE));
                Play.frames(1);
            } else if (GameCanvas.dialogActive) {
                Play.press(Play.FIRE);
            } else if (!GameCanvas.inputBlocked && boss.isVisible()) {
                // the fight: minions first; the boss can be hit only while it casts
                Actor target = null;
                for (int i = 0; i < enemies.size(); ++i) {
                    Actor a = (Actor) enemies.elementAt(i);
                    if (a != boss && a.isVisible() && a.getAction() != 5) {
                        target = a;
                    }
                }
                if (target == null && boss.getAction() == 3) {
                    target = boss;
                }
                if (target != null) {
                    int[][] front = {{0, -20}, {0, 26}, {-18, 0}, {18, 0}};
                    target.setPosition(hero.getX() + front[hero.getState()][0], hero.getY() + front[hero.getState()][1]);
                    Play.press(Play.FIRE);
                } else {
                    Play.frames(1);
                }
            } else {
                Play.frames(1);
            }
        }
        assertEquals("chapter 4 step " + GameCanvas.stageProgress[3] + ", boss action " + boss.getAction() + ", enemies " + enemies.size() + Play.dump(), 4, GameCanvas.state);
        assertEquals(0, boss.hp);
        Play.press(Play.FIRE);
        Play.waitFor("the menu", 5000, () -> GameCanvas.state == 1);
    }
}
