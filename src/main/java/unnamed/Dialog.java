package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A quest record: its id, title and description, shown on status page 3 between the quest tabs
 * (y 116) and the kill count (y 234).
 */
public final class Dialog {
    private int id;
    private String title;
    private String description;

    public Dialog(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public final int getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getDescription() {
        return this.description;
    }

    /**
     * The title starts at y 136 and the description one font height plus 6 lower, so with a
     * 14-pixel font the description starts at y 156.
     */
    public final void draw(Graphics g) {
        DrawUtil.drawWrappedText(g, this.title, GameData.maxColumns, 136);
        DrawUtil.drawWrappedText(g, this.description, GameData.maxColumns, 136 + GameData.fontHeight + 6);
    }
}
