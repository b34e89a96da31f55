/*
 * Shows three logo images in turn, centred on a 240 by 320 screen. paint counts frames and draws
 * the current image, and update moves on once the count passes holdFrames. After the third image
 * it drops the logo and sets GameCanvas.state from MusicPlayer.loadSetting: 1 if it returns true,
 * 5 otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    private byte stage;
    private Image logo = null;
    private int logoWidth;
    private int logoHeight;
    private MusicPlayer saveData = null;
    private byte frameCount;
    private byte holdFrames = 40;

    public SplashScreen() {
        logo = DrawUtil.loadImage("/logo/logo0");
        logoWidth = logo.getWidth();
        logoHeight = logo.getHeight();
        saveData = MusicPlayer.getInstance();
        stage = 0;
    }

    public final void paint(Graphics g) {
        // The count only advances here, so update can change stage only while paint keeps being
        // called.
        frameCount++;
        // Centres the image: a 200 by 100 logo lands at (20, 110).
        int x = (240 - logoWidth) >> 1;
        int y = (320 - logoHeight) >> 1;
        switch (stage) {
            case 0:
                g.drawImage(logo, x, y, 0);
                return;
            case 1:
                g.drawImage(logo, x, y, 0);
                return;
            case 2:
                g.drawImage(logo, x, y, 0);
                break;
        }
    }

    public final void update() {
        switch (stage) {
            case 0:
                if (frameCount > holdFrames) {
                    // Each stage change clears keyHeld, loads and measures the next image, and
                    // restarts the count, so each logo stays up for about holdFrames frames.
                    GameCanvas.keyHeld = false;
                    ++stage;
                    logo = DrawUtil.loadImage("/logo/logo1");
                    logoWidth = logo.getWidth();
                    logoHeight = logo.getHeight();
                    frameCount = 0;
                }
                break;
            case 1:
                if (frameCount > holdFrames) {
                    GameCanvas.keyHeld = false;
                    ++stage;
                    logo = DrawUtil.loadImage("/logo/logo2");
                    logoWidth = logo.getWidth();
                    logoHeight = logo.getHeight();
                    frameCount = 0;
                }
                break;
            case 2:
                if (frameCount > holdFrames) {
                    logo = null;
                    if (saveData.loadSetting()) {
                        GameCanvas.state = 1;
                    } else {
                        GameCanvas.state = 5;
                    }
                    GameCanvas.clearInputFlags();
                }
                break;
        }
    }
}
