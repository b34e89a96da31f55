/*
 * Serves as the MIDlet entry point. Only the first instance constructed is stored in the static
 * field and does setup: it creates the GameCanvas and makes it the current display.
 */
package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class AppMid extends MIDlet {
    private static AppMid instance = null;
    private Display display = null;
    private GameCanvas canvas = null;

    public AppMid() {
        if (instance == null) {
            System.out.println("midlet single");
            instance = this;
            canvas = new GameCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean conditional) {
        notifyDestroyed();
    }

    /**
     * Calls destroyApp on the stored instance, so the constructor must have run before quit is
     * used.
     */
    public static void quit() {
        instance.destroyApp(true);
    }
}
