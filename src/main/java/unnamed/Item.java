/*
 * Models one skill of a given kind, taking its name and level cap from the GameData tables at that
 * kind's index. Its price and mana cost are derived from the kind and the current level.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item {

    private byte kind; // 种类
    private byte maxLevel; // 最高等级
    private byte level = 1; // 默认为１级
    private String name; // 技能名称
    private static int baseValue = 2; // 基础技能点数

    public Item(byte index) {
        this.kind = index;
        this.name = GameData.skillNames[index];
        this.maxLevel = GameData.skillMaxLevels[index];
    }

    public final int getPrice() {
        // The price grows by 2 per level and 1 per two kinds; kind 3 at level 2 gives 2 + 4 + 1 =
        // 7.
        return baseValue + (level << 1) + (kind >> 1);
    }

    public static void drawAt(Image image, Graphics g, int x, int y) {
        g.drawImage(image, x, y, 0);
    }

    public final byte getLevel() {
        return level;
    }

    /**
     * Stores the value as a byte without comparing it to maxLevel, so callers keep it within the
     * skill's range.
     */
    public final void setLevel(int level) {
        this.level = (byte) level;
    }

    public final String getName() {
        return name;
    }

    public final byte getMaxLevel() {
        return maxLevel;
    }

    /**
     * Because * binds before <<, the cost is 50 plus kind times level times 8: kind 2 at level 3
     * gives 50 + 48 = 98.
     */
    public final int getManaCost() {
        return 50 + (kind * level << 3);
    }
}
