/*
 * Runs the front end: an animated title sequence, then a six-entry main menu and its sub-screens.
 * paint and update both branch on selected, where -1 is the title, 0 the main menu, 1 music, 2 and
 * 5 help, 3 about and 4 exit. On the title, state and scrollOffset step the animation along.
 * update reads the GameCanvas key flags and clears them once handled. Images are loaded at
 * construction, and the references are dropped when a game starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import midlet.AppMid;

public final class MenuScreen {

	/**
	 * Stage of the title animation, from 0 to 4. It is read only while selected is -1.
	 */
	private byte state;

	/**
	 * Current screen. It starts at -1 for the title and returns to 0 from every sub-screen.
	 */
	private byte selected;

	/**
	 * Highlighted main-menu entry, from 0 to 5. It also picks the strip of menuLetterImage to
	 * show.
	 */
	private byte menuIndex;

	/**
	 * Animation offset shared by the title stages. Its meaning, and whether it is reset, depends
	 * on the stage.
	 */
	private int scrollOffset;

    private Image flagImage, cloudImage, letterImage, arrowImage, menuLetterImage, backgroundImage;

	private GameCanvas game;

	private MusicPlayer sound = null;

	public MenuScreen(GameCanvas game) {
		super();
		this.game = game;
		sound = MusicPlayer.getInstance();
		loadImages();
		selected = -1;
		state = 0;
	}

	/**
	 * Assumes a 240 x 320 screen. Centring uses (240 - w) >> 1, and text widths are estimated as
	 * GameData.charWidth times the character count.
	 */
	public final void paint(Graphics g) {
        switch (selected) {
			// 标题画面
			case -1:
				switch (state) {
					case 0:
						// The right edge is anchored at 240 + scrollOffset, so the background
						// slides right as the offset grows.
						g.drawImage(backgroundImage, 240 + scrollOffset, 0, Graphics.RIGHT | Graphics.TOP);
						break;
					case 1:
						// The background scrolls up until the offset reaches 100. Later stages
						// draw it fixed at y = -100, so the hand-off has no jump.
						g.drawImage(backgroundImage, 0, - scrollOffset, Graphics.LEFT | Graphics.TOP);
						break;
					case 2:
						g.drawImage(backgroundImage, 0, -100, Graphics.LEFT | Graphics.TOP);
						// The logo drops from y = -80 to 80, the y at which stages 3, 4 and the
						// main menu draw it.
						g.drawImage(letterImage, (240 - letterImage.getWidth()) >> 1, scrollOffset, Graphics.LEFT | Graphics.TOP);
						break;
					case 3:
						g.drawImage(backgroundImage, 0, -100, Graphics.LEFT | Graphics.TOP);
						g.drawImage(letterImage, (240 - letterImage.getWidth()) >> 1, 80, Graphics.LEFT | Graphics.TOP);
						// The flag slides left as scrollOffset grows. It also bobs by animFrame %
						// 3, which adds 0 to 2 pixels of vertical offset.
						g.drawImage(flagImage, 295 - scrollOffset, 65 + (GameCanvas.animFrame % 3), Graphics.RIGHT | Graphics.TOP);
						break;
					case 4:
						g.drawImage(backgroundImage, 0, -100, Graphics.LEFT | Graphics.TOP);
						g.drawImage(letterImage, (240 - letterImage.getWidth()) >> 1, 80, Graphics.LEFT | Graphics.TOP);
						g.drawImage(flagImage, 295 - scrollOffset, 65 + (GameCanvas.animFrame % 3), Graphics.RIGHT | Graphics.TOP);
						// The prompt is drawn only while the global animFrame is below 4, which
						// makes it blink.
						if (GameCanvas.animFrame < 4) {
	                    DrawUtil.drawOutlinedText(g, "任意键继续", (240 - (GameData.charWidth * 5)) >> 1, 295,
                                16768815, 12846855, 0);
						}
						break;
				}
				break;
			// 主菜单
			case 0:
				g.drawImage(backgroundImage, 0, -100, Graphics.LEFT | Graphics.TOP);
				g.drawImage(letterImage, (240 - letterImage.getWidth()) >> 1, 80, Graphics.LEFT | Graphics.TOP);
				g.drawImage(flagImage, 295 - scrollOffset, 65 + (GameCanvas.animFrame % 3), Graphics.RIGHT | Graphics.TOP);

				int menuW = menuLetterImage.getWidth();
				// menuLetterImage is a vertical strip of six equal labels, and menuH is the height
				// of one label. The menu sits 5 px above the bottom edge.
				int menuH = (menuLetterImage.getHeight() / 6);
				int menuX = (240 - menuW) >> 1;
                int menuY = ((320 - menuH) - 5);

				g.drawImage(cloudImage, (240 - cloudImage.getWidth()) >> 1, menuY - 6, Graphics.LEFT | Graphics.TOP);

				// The two arrows move outward as animFrame grows. The right arrow is the left one
				// mirrored.
				g.drawImage(arrowImage, menuX - 4 - GameCanvas.animFrame, menuY + 2, Graphics.RIGHT | Graphics.TOP);
				g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, menuX + menuW + 4 + GameCanvas.animFrame, menuY + 2, Graphics.LEFT | Graphics.TOP);
				// The clip exposes exactly one label. Shifting the strip up by menuH times
				// menuIndex brings that label into view: index 2 draws the strip at menuY - 2 *
				// menuH, showing the third label.
				g.setClip(menuX, menuY, menuW, menuH);
				g.drawImage(menuLetterImage, menuX, menuY - (menuH * menuIndex), Graphics.LEFT | Graphics.TOP);
				break;
			case 1:
				if (sound.isMusicOn()) {
					DrawUtil.drawOutlinedText(g, "音乐：开", (240 - (GameData.charWidth << 2)) >> 1, 80,
                            16768815, 12846855, 0);
				} else {
					DrawUtil.drawOutlinedText(g, "音乐：关", (240 - (GameData.charWidth << 2)) >> 1, 80,
                            16768815, 888064, 0);
				}
                DrawUtil.drawOutlinedText(g, "更改", 0, 320, 16768815,
                        4263, Graphics.BOTTOM | Graphics.LEFT);

				DrawUtil.drawOkButton(g);
				break;
			case 2:
				case 5:
                // Screens 2 and 5 share this text, scrolled by DrawUtil within
                // GameData.maxColumns. The last visible text row is 320 / fontHeight - 1.
                DrawUtil.drawScrollingText(g, "\u4ecb\u7ecd\uff1a\u6545\u4e8b\u8bb2\u8ff0\u7684\u662f\u5b59\u609f\u7a7a\u56e0\u95f9\u5929\u5bab\u800c\u88ab\u5982\u6765\u4f5b\u6253\u5165\u4eba\u95f4\uff0c\u538b\u5728\u4e94\u6307\u5c71\u4e2d......\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u64cd\u4f5c\uff1a\u6570\u5b57\u952e2\u30014\u30016\u30018\uff1a\u5bf9\u5e94\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\uff1b\u6570\u5b57\u952e5\uff1a\u666e\u901a\u653b\u51fb\u3001\u786e\u5b9a\uff1b\u6309\u4f4f\u53d8\u6210\u84c4\u529b\u653b\u51fb\uff1b\u6570\u5b57\u952e1\u30013\uff1a\u5bf9\u5e94\u5feb\u6377\u680f\u4e2d\u9053\u5177\uff1b7\u30019\u3001*\u3001#\u952e\uff1a\u4f7f\u7528\u7206\u53d1\u6280\u80fd\uff1b\u6570\u5b57\u952e0\uff1a\u5207\u6362\u84c4\u529b\u6280\u80fd\uff1b\u5de6\u8f6f\u952e\uff1a\u5f39\u51fa\u7cfb\u7edf\u83dc\u5355\uff1b\u53f3\u8f6f\u952e\uff1a\u5f39\u51fa\u5c5e\u6027\u83dc\u5355\u3002",
                        GameData.maxColumns, 0, 320 / GameData.fontHeight - 1);
                DrawUtil.drawOkButton(g);
				break;
			case 3:
				DrawUtil.drawOkButton(g);
                DrawUtil.drawOutlinedText(g, "关于", (240 - (GameData.charWidth << 1)) >> 1, 35,
                        16768815, 12846855, 0);
                DrawUtil.drawOutlinedText(g, "公司名称：", (240 - (GameData.charWidth * 5)) >> 1, 40 + GameData.fontHeight,
                        16768815, 12846855, 0);
                DrawUtil.drawOutlinedText(g, "示例演示游戏软件开发工作室", (240 - (GameData.charWidth * 13)) >> 1, 40 + (GameData.fontHeight << 1),
                        16768815, 12846855, 0);
                DrawUtil.drawOutlinedText(g, "客服电话：", (240 - (GameData.charWidth * 5)) >> 1, 40 + (GameData.fontHeight * 3),
                        16768815, 12846855, 0);
                DrawUtil.drawOutlinedText(g, "12345678901", (240 - (GameData.charWidth * 6)) >> 1, 40 + (GameData.fontHeight << 2),
                        16768815, 12846855, 0);
                DrawUtil.drawOutlinedText(g, "客服邮箱：", (240 - (GameData.charWidth * 5)) >> 1, 40 + (GameData.fontHeight * 5),
                        16768815, 12846855, 0);
                DrawUtil.drawOutlinedText(g, "service@mail.example", (240 - (GameData.charWidth * 10)) >> 1, 40 + (GameData.fontHeight * 6),
                        16768815, 12846855, 0);
				break;
			case 4:

                DrawUtil.drawWrappedText(g, "确认退出？", 5, 160);
                DrawUtil.drawButtons(g);
				break;
		}
	}

	/**
	 * Call once per frame. Consumed key flags are cleared so that one press acts only once.
	 */
	public final void update() {
		switch (selected) {
			// 标题画面
			case -1:
				switch (state) {
					case 0:
						// 3 px per frame gives 3, 6, …, 48 after 16 frames, which passes 47,
						// resets to 0 and starts stage 1.
						scrollOffset += 3;
						if (scrollOffset >= 47) {
							scrollOffset = 0;
							state = 1;
						}
						break;
					case 1:
						// 4 px per frame reaches 100 after 25 frames. The offset is then set to
						// -80 as the logo's starting y for stage 2.
						scrollOffset += 4;
						if (scrollOffset >= 100) {
							scrollOffset = -80;
							state = 2;
						}
						break;
					case 2:
						// 5 px per frame from -80 reaches 80 after 32 frames, at which point the
						// logo rests at y = 80.
						scrollOffset += 5;
						if (scrollOffset >= 80) {
							scrollOffset = 0;
							state = 3;
						}
						break;
					case 3:
						// The offset is not reset here, so it stops at 76 after 19 frames. That
						// leaves the flag at x = 295 - 76 = 219 for stage 4 and the main menu.
						scrollOffset += 4;
						if (scrollOffset >= 75) {
							state = 4;
						}
						break;
					case 4:
						// Any held key leaves the title for the main menu. Clearing the flags
						// stops the same press from also acting on the menu.
						if (GameCanvas.keyHeld) {
							selected = 0;
							game.clearInputFlags();
						}
						break;
				}
				break;
			// 主菜单
			case 0:
				if (GameCanvas.leftPressed) {
					GameCanvas.leftPressed = false;
					// Moving past either end wraps: 0 goes to 5 and 5 goes to 0. The break means
					// only one direction key is handled per frame.
					menuIndex = --menuIndex < 0? 5 : menuIndex;
					break;
				}

				if (GameCanvas.rightPressed) {
					GameCanvas.rightPressed = false;
					menuIndex = ++menuIndex > 5? 0 : menuIndex;
					break;
				}

				if (GameCanvas.leftSoftKey || GameCanvas.firePressed) {
					switch (menuIndex) {
						// Entry 1 sets loadRequested and then falls through into entry 0. Both
						// entries end in game.reloadGame.
						case 1:
                            GameCanvas.loadRequested = true;
                        case 0: {
							backgroundImage = null;
							flagImage = null;
							menuLetterImage = null;
							letterImage = null;
							cloudImage = null;
							arrowImage = null;
							// The image references are dropped before the game reloads, so
							// loadImages must run before this screen is painted again.
							System.gc();
							game.reloadGame();
							break;
						}
						case 2:
							case 3:
								case 4:
	                        case 5:
                                DrawUtil.resetScroll();
                                // Entries 2 to 5 open screens 1 to 4 (music, help, about, exit).
                                // The help scroll is reset so the text starts from the top.
                                selected = (byte) (menuIndex - 1);
                            break;
					}
					game.clearInputFlags();
				}
				break;
			case 1:
				if (GameCanvas.leftSoftKey) {
					GameCanvas.leftSoftKey = false;
					// Flips the music setting and saves it in one call. The right soft key goes
					// back to the main menu.
					sound.saveSetting(!sound.isMusicOn());
				} else if (GameCanvas.rightSoftKey) {
					GameCanvas.rightSoftKey = false;
					selected = 0;
				}
				break;
			case 2:
				if (GameCanvas.rightSoftKey) {
					GameCanvas.rightSoftKey = false;
					selected = 0;
				}
				break;
			case 3:
				if (GameCanvas.rightSoftKey) {
					GameCanvas.rightSoftKey = false;
					selected = 0;
				}
				break;
			case 4:
				if (GameCanvas.leftSoftKey) {
					// The player is released before the MIDlet quits.
					sound.release();
                    AppMid.quit();
				} else if (GameCanvas.rightSoftKey) {
					GameCanvas.rightSoftKey = false;
					selected = 0;
				}
				break;
            case 5:
                if (GameCanvas.rightSoftKey) {
                    selected = 0;
                    GameCanvas.rightSoftKey = false;
                    // Besides returning to the main menu, closing help opened through setState
                    // also sets GameCanvas.state to 7.
                    GameCanvas.state = 7;
                }
                break;

		}
	}

    /**
     * Skipped when backgroundImage is non-null, since all six images are loaded together and
     * cleared together in update.
     */
    public final void loadImages() {
        if (backgroundImage == null) {
            backgroundImage = DrawUtil.loadImage("/menu/main");
            arrowImage = DrawUtil.loadImage("/menu/arrow");
            cloudImage = DrawUtil.loadImage("/menu/cloud0");
            flagImage = DrawUtil.loadImage("/menu/flag");
            menuLetterImage = DrawUtil.loadImage("/menu/menu_letter");
            letterImage = DrawUtil.loadImage("/menu/letter");
        }
    }

    /**
     * Opens the help screen in its selected-5 form, whose close handler sets GameCanvas.state.
     */
    public final void setState(int state) {
		selected = 5;
	}
}
