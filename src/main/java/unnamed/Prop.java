/*
 * Places a static image in world coordinates and may carry a Rect label positioned from the
 * image's bottom edge. A mirrored prop is drawn twice side by side, the second copy flipped, so it
 * spans twice the image width. draw skips props outside the camera's 240 by 320 view and converts
 * world to screen coordinates by subtracting the camera position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * ************************************************
 * 场景道具,一个道具图片可放在某个图层上，可绘出对应的label
 *
 * *************************************************
 */
public final class Prop {

    private int x; // 横坐标
    private int y; // 纵坐标
    private int width; // 图片宽度
    private int height; // 图片高度
    private int clipWidth; // label宽度
    private int labelOffsetY; // label偏移量
    private Rect label; // label
    private Image image; // 图片
    private boolean mirrored; // 是否可以镜像翻转
    private boolean hasLabel; // 是否有label

    /**
     * 创建一个新的道具
     *
     * @param image 道具图片
     * @param x 横坐标
     * @param y 纵坐标
     * @param clipWidth label宽度
     * @param labelOffsetY label偏移值
     * @param mirrored 是否可镜像翻转
     * @param hasLabel 是否绘制label
     */
    public Prop(Image image, int x, int y, int clipWidth, int labelOffsetY,
            boolean mirrored, boolean hasLabel) {
        this.x = x;
        this.y = y;
        this.clipWidth = clipWidth;
        this.labelOffsetY = labelOffsetY;
        this.mirrored = mirrored;
        this.hasLabel = hasLabel;
        this.image = image;
        width = this.image.getWidth();
        height = this.image.getHeight();
        if (this.hasLabel) {
            // Without hasLabel the label stays null and getLabel returns null. With it, the
            // position is only filled in by getLabel.
            label = new Rect(clipWidth, this.labelOffsetY, -1);
        }
    }

    /**
     * 获得label
     *
     * @return label
     */
    public final Rect getLabel() {
        if (label == null) {
            return null;
        }

        // A mirrored prop spans 2 * width, so the label is centred over both copies. With width 32
        // and clipWidth 20 it starts at x + 22 mirrored and x + 6 unmirrored, labelOffsetY above
        // the image bottom.
        if (mirrored) {
            label.setX(x + ((width << 1) - clipWidth) / 2);
            label.setY(y + height - labelOffsetY);
        } else {
            label.setX(x + (width - clipWidth) / 2);
            label.setY(y + height - labelOffsetY);
        }
        return label;
    }

    /**
     * 绘制道具
     *
     * @param g 图形上下文
     * @param map 地图
     */
    public final void draw(Graphics g, WorldMap map) {
        boolean draw = false;
        // top and bottom hold the camera's x and y. The prop is drawn unless it lies wholly left
        // of or above the camera, or starts past the 240 by 320 view.
        int top = map.getCameraX();
        int bottom = map.getCameraY();

        if (mirrored) {
            if ((x + (width << 1)) < top || (y + height) < bottom
                    || x > top + 240 || y > bottom + 320) {
            } else {
                draw = true;
            }
        } else {
            if ((x + width) < top || (y + height) < bottom || x > top + 240
                    || y > bottom + 320) {
            } else {
                draw = true;
            }
        }

        if (draw) {
            int destX = map.getCameraX();
            int destY = map.getCameraY();
            if (mirrored) {
                g.drawImage(image, x - destX, y - destY, 0);
                // The flipped copy is placed directly after the original, at x + width, using
                // Sprite.TRANS_MIRROR.
                DrawUtil.drawRegionImage(g, image, 0, 0, width, height,
                        Sprite.TRANS_MIRROR, x + width - destX, y - destY,
                        0, false);
            } else {
                g.drawImage(image, x - destX, y - destY, 0);
            }
        }
    }

    /**
     * 获得图片的底部 y坐标
     *
     * @return 底部y坐标
     */
    public final int getBottom() {
        return y + height;
    }
}
