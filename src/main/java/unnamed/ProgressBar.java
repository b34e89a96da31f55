/*
 * Keeps one shared progress bar. start marks it active and sets how many steps fill the bar. Each
 * drawProgress call adds one step, draws the blinking message and the bar, and once the count
 * equals the total it resets the count and deactivates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * *************************************************************
 *
 * 进度条
 *
 * **************************************************************
 */
public final class ProgressBar {

    private static ProgressBar instance = null;
    private byte total = 10;
    private byte done = 0;
    private byte frame;
    private boolean active = false;

    private ProgressBar(byte total) {
        this.total = 10;
    }

    /**
     * 获得进度条
     *
     * @return 进度条
     */
    public static ProgressBar getInstance() {
        if (instance == null) {
            instance = new ProgressBar((byte)10);
        }
        return instance;
    }

    /**
     * 绘制进度条
     *
     * @param g 图形上下文
     * @param message 进度标题
     * @param total 进度总数
     */
    public final void drawProgress(Graphics g, String message, int total) {
        // frame alternates between 0 and 1 on each call, swapping the two text colours so the
        // message blinks.
        frame = ++frame > 1 ? (byte) 0 : frame;
        this.done++;

        if (frame > 0) {
            DrawUtil.drawOutlinedText(g, message, 90, 240, 0,
                    0xfef5dd, 0);
        } else {
            DrawUtil.drawOutlinedText(g, message, 90, 240, 0xfef5dd,
                    0, 0);
        }

        g.setColor(0xffdf2f);
        // The division is done first: with a total of 10, each step adds 15 pixels, so 10 steps
        // fill the 150-pixel frame.
        g.fillRoundRect(45, 260, 150 / this.total * done, 4, 4, 4);
        g.setColor(0xc40707);
        g.drawRoundRect(45, 260, 150, 4, 4, 4);

        if (this.total == done) {
            done = 0;
            active = false;
        }
    }

    /**
     * 检查进度条是否激活
     *
     * @return 进度条是否正在显示
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * 启动进度条
     */
    public final void start(boolean running, int total) {
        active = true;
        this.total = (byte) total;
    }
}
