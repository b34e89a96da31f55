package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host (system class loader, so
 * the tests see the host's GameCanvas) and presses keys through GameCanvas.keyPressed/keyReleased.
 */
final class Play {
    static GameCanvas canvas;

    /**
     * Starts the host only once. It then polls AppMid.instance up to 200 times, 50 ms apart (10
     * s), and returns null if the canvas never appears.
     */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "midlet.AppMid"});
            Class app = Class.forName("midlet.AppMid");
            for (int i = 0; i < 200 && canvas == null; ++i) {
                Thread.sleep(50);
                Field f = app.getDeclaredField("instance");
                f.setAccessible(true);
                Object mid = f.get(null);
                if (mid != null) {
                    canvas = (GameCanvas) get(mid, "canvas");
                }
            }
        }
        return canvas;
    }

    /** Starts the MIDlet, answers the music question with music off and opens the main menu. */
    static Object toMenu() throws Exception {
        start();
        waitFor("the music question", 20000, () -> GameCanvas.state == 5);
        // Right soft answers the music question with no.
        press(-7);
        Object menu = get(canvas, "menuScreen");
        waitFor("the title", 10000, () -> (Byte) get(menu, "state") == 4);
        press('5');
        return menu;
    }

    static Hero hero() throws Exception {
        return (Hero) get(canvas, "player");
    }

    static WorldMap map() throws Exception {
        return (WorldMap) get(canvas, "stageMap");
    }

    static int mapId() throws Exception {
        // mapId is a byte field, unboxed here.
        return (Byte) get(map(), "mapId");
    }

    /** Holds a key until the condition holds, then lets it go. */
    static void hold(int gameAction, String what, long ms, Cond c) throws Exception {
        // the canvas drops keys while a loading bar shows
        waitFor("the loading bar to close", 5000, () -> !ProgressBar.getInstance().isActive());
        // The key is always released, even when waiting for the condition times out.
        canvas.keyPressed(code(gameAction));
        try {
            waitFor(what, ms, c);
        } finally {
            canvas.keyReleased(code(gameAction));
        }
        frames(2);
    }

    /** The text of the message box the game shows. */
    static String message() throws Exception {
        return get(GameCanvas.class, "messageText").toString();
    }

    static java.util.Vector list(String name) throws Exception {
        return (java.util.Vector) get(map(), name);
    }

    /**
     * Walks up the superclasses to find the field. If given a Class, it reads a static field. If
     * no class declares the name, it throws NoSuchFieldException naming it.
     */
    static Object get(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static final int FIRE = Canvas.FIRE, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN;

    /** Presses and releases a key code (-6, -7, '1' ...) or, for 1..8, that game action's key. */
    static void press(int key) throws Exception {
        // Values 1-8 are the Canvas game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), so a raw
        // key code in that range can't be pressed through this method.
        int k = key > 0 && key < 9 ? code(key) : key;
        canvas.keyPressed(k);
        // The key is held for 3 frames, and 2 more frames pass after release before the next step.
        frames(3);
        canvas.keyReleased(k);
        frames(2);
    }

    static void frames(int n) throws Exception {
        // A frame is taken as 70 ms of sleep. This is not synchronised with the game loop.
        Thread.sleep(70L * n);
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static String dump() throws Exception {
        Hero h = hero();
        return h == null ? " (state " + GameCanvas.state + ")" : " (map " + mapId() + ", hero " + h.getX() + "," + h.getY() + " action " + h.getAction() + ", state " + GameCanvas.state + ", step " + GameCanvas.stageProgress[0] + ", blocked " + GameCanvas.inputBlocked + ", saved " + GameCanvas.savedFlag + ")";
    }

    /**
     * Polls every 30 ms. On timeout it throws an AssertionError whose message ends with the dump
     * of game state.
     */
    static void waitFor(String what, long ms, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + dump());
            }
            Thread.sleep(30);
        }
    }
}
