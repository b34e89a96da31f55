/*
 * Runs a four-tab shop screen. update reads the GameCanvas key flags to switch tabs, move the
 * cursor, and open or answer a buy confirmation. paint draws the tabs, a four-row list of icons,
 * names and prices, the selected item's description and the confirm dialog. A tab and row map to a
 * global item index through the offsets 0, 27, 42 and 57, which index GameData.itemPrices and
 * itemInfo. Leaving sets GameCanvas.state to 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu {

    private String[] itemNames = {"\u98df\u54c1", "\u5934\u9970", "\u670d\u88c5", "\u978b\u5b50"};
    private Image background;
    private int cursor; // 当前光标选项
    private boolean buying; // 购买状态
    private int tab; // 当前选中的道具栏

    public ShopMenu(Image background) {
        this.background = background;
    }

    /**
     * Works in browsing or confirming mode, and every path ends by clearing the input flags so
     * each key press is used by one frame only.
     */
    public final void update(Hero player) {
        if (buying) {
            if (GameCanvas.leftSoftKey) {
                // A purchase needs bag space and a successful addMoney(-price). addItem then gets
                // 10 on tab 0 and 1 on other tabs. The confirmation closes whatever the outcome.
                int index = selectedIndex();
                short price = GameData.itemPrices[index];
                if (!player.isBagFull()) {
                    if (player.addMoney(-price)) {
                        GameCanvas.showMessage("\u8d2d\u4e70\u6210\u529f");
                        player.addItem(new Equipment(index), tab == 0 ? 10 : 1);
                    } else {
                        GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u94b1");
                    }
                } else {
                    GameCanvas.showMessage("\u9053\u5177\u680f\u5df2\u6ee1\uff0c\u5356\u6389\u90e8\u5206\u7269\u54c1\u540e\u518d\u4e70\u65b0\u7269\u54c1");
                }
                buying = false;
            } else if (GameCanvas.rightSoftKey) {
                buying = false;
            }
        } else {
            // Tabs wrap around 0 to 3 and reset the cursor; every move also calls
            // DrawUtil.resetScroll.
            if (GameCanvas.leftPressed) {
                DrawUtil.resetScroll();
                tab = --tab < 0 ? 3 : tab;
                cursor = 0;
            } else if (GameCanvas.rightPressed) {
                DrawUtil.resetScroll();
                tab = ++tab > 3 ? 0 : tab;
                cursor = 0;
            } else if (GameCanvas.upPressed) {
                DrawUtil.resetScroll();
                // The cursor is clamped, not wrapped. Tab 0 keeps rows 0 to 8 and the other tabs
                // keep 0 to 14, so tab 1 covers indices 27-41, tab 2 covers 42-56 and tab 3 covers
                // 57-71.
                cursor = --cursor < 0 ? 0 : cursor;
            } else if (GameCanvas.downPressed) {
                DrawUtil.resetScroll();
                switch (tab) {
                    case 0: // 食物
                        cursor = ++cursor > 8 ? 8 : cursor;
                        break;
                    default: // 其他
                        cursor = ++cursor > 14 ? 14 : cursor;
                        break;
                }
            } else if (GameCanvas.firePressed || GameCanvas.leftSoftKey) {
                // This only opens the confirmation; the purchase happens on a later left soft key
                // press while buying.
                buying = true;
            } else if (GameCanvas.rightSoftKey) {
                // Outside a confirmation, the right soft key resets tab and cursor and leaves the
                // shop.
                tab = 0;
                cursor = 0;
                buying = false;
                GameCanvas.state = 2;
            }
        }
        GameCanvas.clearInputFlags();
    }

    public final void paint(Graphics g, Image[] itemIcons) {
        int charWidth = GameData.charWidth;
        int fontHeight = GameData.fontHeight;

        g.drawImage(background, 0, 0, 0);

        g.setColor(0xffffffff);

        if (tab == 0) {
            // The marker at x 194 moves 4 pixels per row on tab 0 and 3 elsewhere, with lengths 36
            // and 26. On the last row both end 68 pixels below y 95.
            g.fillRect(194, 56 + 39 + (cursor << 2), 3, 36);
        } else {
            g.fillRect(194, 56 + 39 + cursor * 3, 3, 26);
        }

        // Spreads the four tab labels over 156 pixels less one two-character label: charWidth 12
        // gives (156 - 24) / 3 = 44.
        int gap = (156 - (charWidth << 1)) / 3;
        int selectedItem = 0;
        int dropY = 56;

        for (int i = 0; i < 4; i++) {
            DrawUtil.drawOutlinedText(g, itemNames[i], 10 + i * gap + 32, 59,
                    0xc40707, 0xffdf2f, 0);
        }
        // The two rectangles swap the same pair of colours when GameCanvas.animFrame reaches 3,
        // making the current tab's frame blink.
        if (GameCanvas.animFrame < 3) {
            g.setColor(0xffdf2f);
        } else {
            g.setColor(0xc40707);
        }
        g.drawRect(10 + tab * gap + 32, 58, (charWidth << 1), fontHeight);

        if (GameCanvas.animFrame < 3) {
            g.setColor(0xc40707);
        } else {
            g.setColor(0xffdf2f);
        }
        g.drawRect(9 + tab * gap + 32, 57, (charWidth << 1) + 2, fontHeight + 2);

        // 绘制道具
        int start = cursor > 3 ? cursor - 3 : 0;
        // Once the cursor passes row 3, the window starts at cursor - 3 so the cursor stays on the
        // last visible row: cursor 5 shows rows 2 to 5.
        int end = start + 4;

        for (int i = start; i < end; i++) {
            int itemIndex = itemAt(i);
            g.drawImage(itemIcons[DrawUtil.mapIndex(itemIndex)], 48, 30 + ((i - start) * 23) + dropY, 0);
            // Indices below 27 get "10" appended to the name and start at x 72; the others show
            // the name alone at x 77.
            if (itemIndex < 27) {
                DrawUtil.drawOutlinedText(g, GameData.itemInfo[itemIndex][0] + "10", 72, 29 + ((i - start) * 23) + dropY,
                        0xffdf2f, 0xc40707, 0);
            } else {
                DrawUtil.drawOutlinedText(g, GameData.itemInfo[itemIndex][0], 77, 29 + ((i - start) * 23) + dropY,
                        0xffdf2f, 0xc40707, 0);
            }
            DrawUtil.drawOutlinedText(g, "" + GameData.itemPrices[itemIndex], 153, 29 + ((i - start) * 23) + dropY,
                    0xffdf2f, 0xc40707, 0);
        }

        // Defence rises by step within each band: 5 per index from 27 to 41, 25 from 42 to 56 and
        // 20 from 57. So index 44 gives (44 - 41) * 25 = 75.
        if ((selectedItem = selectedIndex()) > 26) { // 装备显示防御力
            int defence;
            if (selectedItem < 42) {
                defence = (selectedItem - 26) * 5;
            } else if (selectedItem < 57) {
                defence = (selectedItem - 41) * 25;
            } else {
                defence = (selectedItem - 56) * 20;
            }

            DrawUtil.drawScrollingText(g, "\u9632\u5fa1\u529b" + defence, 6, 179, 3);
        }

        // 绘制道具描述
        DrawUtil.drawScrollingText(g, GameData.itemInfo[itemAt(cursor)][1], 176 / charWidth - 1, 199, 3);

        if (GameCanvas.animFrame < 3) {
            g.setColor(0xfef3d5);
        } else {
            g.setColor(0x3e6a65);
        }
        // The cursor box sits on the cursor's row inside the visible window, (cursor - start) * 23
        // pixels down the list.
        g.drawRect(48, 29 + ((cursor - start) * 23) + dropY, 17, 15);
        if (GameCanvas.animFrame < 3) {
            g.setColor(0x3e6a65);
        } else {
            g.setColor(0xfef3d5);
        }
        g.drawRect(47, 28 + ((cursor - start) * 23) + dropY, 19, 17);

        DrawUtil.drawButtons(g);

        // The dialog is drawn last so it covers the list.
        if (buying) {
            DrawUtil.drawDialog(g, "\u786e\u8ba4\u4e70\u5165", 160);
        }
    }

    // 获得当前选项的索引值
    private int selectedIndex() {
        switch (tab) {
            case 0:
                return cursor;
            case 1:
                return (cursor + 27);
            case 2:
                return (cursor + 42);
            case 3:
                return (cursor + 57);
            default:
                return -1;
        }
    }

    // 获得索引index对应的道具
    private int itemAt(int index) {
        // Uses the same offsets as selectedIndex but for any row, so paint can fill the rows other
        // than the cursor's.
        switch (tab) {
            case 0:
                return index;
            case 1:
                return index + 27;
            case 2:
                return index + 42;
            case 3:
                return index + 57;
            default:
                return -1;
        }
    }
}
