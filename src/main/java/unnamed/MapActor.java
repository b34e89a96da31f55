/*
 * Drives one non-player map character, which either follows a scripted cutscene or wanders freely.
 * The constructor places it on a 16-pixel tile grid and uses the zOrder value to choose its
 * starting facing and frame. Each frame, update checks GameCanvas.inputBlocked. While input is
 * blocked, only the script branch for this zOrder runs, keyed on the shared
 * GameCanvas.stageProgress counters, and those branches advance the counters to move the script
 * on. Otherwise the actor saves its position, steps in its current direction, re-rolls that
 * direction on a countdown and undoes the step through the collision checks. draw offsets world
 * coordinates by the camera.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class MapActor extends Actor {

    /**
     * Pixels moved per frame during free wandering, and during the scripted leftward walks that
     * use x -= speed. It is fixed once in the constructor.
     */
    private int speed;

    /**
     * True while a scripted walk is under way. While it is set, each scripted frame steps the
     * actor by the branch chosen through state and then returns early.
     */
    private boolean moving;

    /**
     * col and row are tile indices, and width and height feed the hit box and drawing. zOrder
     * selects which scripted branches in update apply to this actor.
     */
    public MapActor(String identifier, Image image, int col, int row, int width, int height, int zOrder) {
        super(identifier, image);

        // Shifting left by 4 multiplies by 16, so tile (3, 2) lands at pixel (48, 32). Setting
        // savedX and savedY to the same values means a restorePosition before the first
        // savePosition returns the actor to its spawn point.
        this.savedX = this.x = (col << 4);
        this.savedY = this.y = (row << 4);
        this.width = width;
        this.height = height;
        speed = DrawUtil.randomInt(1, true) + 1;
        this.zOrder = zOrder;
        // state chooses among the direction branches of the free-movement switch: 0 up, 1 down, 2
        // left and 3 right. Each direction owns four frames: 0-3, 4-7, 8-11 and 12-15.
        this.state = (byte) DrawUtil.randomInt(4, true);
        // xp counts frames down until the next random change of direction.
        xp = DrawUtil.randomInt(20, true);
        switch (zOrder) {
            case 1: {
                // Unless script step 84 is current, the actor faces down with frame 5 and returns.
                // At step 84 control falls through into case 15 and takes frame 1 instead.
                if (GameCanvas.stageProgress[0] != 84) {
                    animFrame = 5;
                    return;
                }
            }
            case 15: {
                animFrame = 1;
                break;
            }
            // This kind starts with state 0, so when wandering it first walks up, with its frame
            // left at the default.
            case 7: {
                state = 0;
                break;
            }
            case 2:
            case 6:
            case 11:
            case 10: {
                // The zOrder 10 actor faces up (state 0, frame 1) only when step 238 is current.
                // Otherwise it faces and walks down. The other kinds in this group only take the
                // down-facing frame 5.
                if (zOrder == 10) {
                    switch(GameCanvas.stageProgress[0]){
                        case 238:
                        {
                            state = 0;
                            animFrame = 1;
                            break;
                        }
                        default: {
                            state = 1;
                            animFrame = 5;
                        }
                    }
                } else {
                    animFrame = 5;
                }
                break;
            }
        }
    }

    /**
     * map, hero, props and tileLayer are needed only by the free-movement path and a few script
     * steps. An invisible actor does nothing at all, including advancing any script counter.
     */
    public final void update(WorldMap map, Hero hero, Vector props, TiledLayer tileLayer) {
        if (!visible) {
            return;
        }
        // 剧情模式
        if (GameCanvas.inputBlocked) {
            // Each case reads the shared stageProgress counters and often increments them.
            // Incrementing inside a step makes one-shot steps run for a single frame and hands the
            // script to the next step.
            switch (zOrder) {
                case 2: {
                    switch (GameCanvas.stageProgress[0]) {
                        case 27: {
                            startFlash(0);
                            break;
                        }
                        case 43: {
                            moving = true;
                            state = 0;
                            break;
                        }
                    }

                    // This counter works apart from stageProgress[0]. At step 9 the actor walks up
                    // 4 px per frame, cycling frames 0-3. Once it is above y = -20 it hides and
                    // advances the counter, which ends the step.
                    switch (GameCanvas.stageProgress[1]) {
                        case 9: {
                            animFrame = ++animFrame > 3? 0 : animFrame;
                            y -= 4;
                            if (y < -20) {
                                visible = false;
                                GameCanvas.stageProgress[1]++;
                            }
                            break;
                        }
                    }

                    // The walk set up at step 43 moves the actor up 4 px per frame. Unlike the
                    // zOrder 1 actor, this branch never clears moving or hides the actor.
                    if (moving) {
                        switch (state) {
                            case 0: {
                                animFrame = ++animFrame > 3? 0 : animFrame;
                                y -= 4;
                                break;
                            }
                        }
                        return;
                    }
                    break;
                }
                case 1: {
                    switch (GameCanvas.stageProgress[0]) {
                        case 27: {
                            startFlash(0);
                            break;
                        }
                        case 41:
                        case 48:
                        case 73: {
                            moving = true;
                            state = 0;
                            break;
                        }
                        // The actor faces down once, and the increment moves the script to step 93
                        // so the step runs only once.
                        case 92: {
                            animFrame = 5;
                            GameCanvas.stageProgress[0]++;
                            break;
                        }
                        case 149:
                        case 150:
                        case 151:
                        case 152: {
                            // On even global frames y toggles between 80 and 74, making the actor
                            // bob. Step 153 pins it back at 80.
                            if (GameCanvas.animFrame % 2 == 0) {
                                y = (y == 80? 74 : 80);
                            }
                            break;
                        }
                        case 153: {
                            y = 80;
                            break;
                        }
                    }

                    if (moving) {
                        switch (state) {
                            case 0: {
                                animFrame = ++animFrame > 3? 0 : animFrame;
                                y -= 4;
                                if (y < -32) {
                                    moving = false;
                                    visible = false;
                                }
                                break;
                            }
                        }
                        return;
                    }
                    break;
                }
                case 10: {
                    // Any positive value of stageProgress[2] takes priority, so the
                    // stageProgress[0] steps below are skipped for as long as it stays above zero.
                    if (GameCanvas.stageProgress[2] > 0) {
                        switch (GameCanvas.stageProgress[2]) {
                            case 27: {
                                x -= speed;
                                // If the frame is outside the left-walk range 8-11, it is snapped
                                // to 8 and the increment then shows 9. A frame of 11 wraps back to
                                // 8. This branch hides the actor below x = 336 but leaves the
                                // counter alone.
                                if (animFrame < 8 || animFrame > 11) {
                                    animFrame = 8;
                                }
                                animFrame = ++animFrame > 11 ? 8 : animFrame;
                                if (x < 336) {
                                    visible = false;
                                }
                                break;
                            }
                        }
                    } else {
                        switch (GameCanvas.stageProgress[0]) {
                            // The counter moves to 178, 186 or 198, and the actor starts walking
                            // right. The state 3 branch below then stops it at the x limit set for
                            // that step.
                            case 177:
                            case 185:
                            case 197: {
                                GameCanvas.stageProgress[0]++;
                                moving = true;
                                state = 3;
                                animFrame = 13;
                                break;
                            }
                            case 180:
                            case 181: {
                                // A new random facing is chosen only when the global animFrame is
                                // 0. The pose is the second frame of that direction's group: state
                                // 2 gives (2 << 2) + 1 = 9.
                                if (GameCanvas.animFrame == 0) {
                                    state = (byte) DrawUtil.randomInt(4, true);
                                }
                                animFrame = (state << 2) + 1;
                                break;
                            }
                            // The actor faces right, starts flash timer 3 and moves to step 183.
                            // Step 183 waits until getFlashTimer(3) returns 0 before the script
                            // goes on.
                            case 182: {
                                animFrame = 13;
                                GameCanvas.stageProgress[0]++;
                                startFlash(3);
                                break;
                            }
                            case 183: {
                                if (getFlashTimer(3) == 0) {
                                    GameCanvas.stageProgress[0]++;
                                }
                                break;
                            }
                            case 191: {
                                x = 96;
                                break;
                            }
                            // Each of these steps lasts one frame. Running 199, 200, 201 and 202
                            // moves the actor up 6, down 6, up 6 and down 6, so it ends where it
                            // started, and the counter reaches 203.
                            case 199:
                            case 201: {
                                y -= 6;
                                GameCanvas.stageProgress[0]++;
                                break;
                            }
                            case 200:
                            case 202: {
                                y += 6;
                                GameCanvas.stageProgress[0]++;
                                break;
                            }
                            case 204: {
                                animFrame = 9;
                                break;
                            }
                            case 215: {
                                animFrame = 5;
                                break;
                            }
                            // The actor starts walking down with state 1. The moving branch
                            // carries it off the bottom of the map, where the next map is loaded.
                            case 217: {
                                GameCanvas.stageProgress[0]++;
                                moving = true;
                                state = 1;
                                animFrame = 5;
                                break;
                            }
                            case 221:
                            case 222: {
                                // Instead of moving x and y directly, this step sets the shared
                                // GameCanvas key flags. The actor's own step comes from the state
                                // 1 or state 3 branch of the moving switch below. It goes down
                                // until y reaches 160, then right until x reaches 176, and then
                                // releases the keys and advances.
                                moving = true;
                                // 向下移动至160
                                if (y < 160) {
                                    state = 1;
                                    GameCanvas.downPressed = true;
                                }
                                // 向右移动至176
                                else if (x < 176) {
                                    if (animFrame < 12) {
                                        animFrame = 12;
                                    }
                                    GameCanvas.downPressed = false;
                                    GameCanvas.rightPressed = true;
                                    // Once x passes 160 the right flag is released early, while
                                    // the actor itself keeps stepping until x reaches 176.
                                    if (x > 160) {
                                        GameCanvas.rightPressed = false;
                                    }
                                    state = 3;
                                } else {
                                    GameCanvas.downPressed = false;
                                    GameCanvas.stageProgress[0]++;
                                    moving = false;
                                }
                                break;
                            }
                            // The actor starts walking left and the counter moves to 229. At steps
                            // 229 and 230 the actor hides once its x reaches the hero's x.
                            case 228: {
                                moving = true;
                                state = 2;
                                GameCanvas.stageProgress[0]++;
                                animFrame = 9;
                                break;
                            }
                            case 229:
                            case 230: {
                                if (x <= hero.getX()) {
                                    visible = false;
                                    moving = false;
                                }
                                break;
                            }
                            // The actor walks right 4 px per frame toward the hero. When it
                            // reaches the hero it is deactivated, hidden and the step advanced,
                            // and the early return skips the moving switch.
                            case 237: {
                                x += 4;
                                if (animFrame < 12 || animFrame > 15) {
                                    animFrame = 12;
                                }
                                animFrame = ++animFrame > 15 ? 12 : animFrame;
                                if (x >= hero.getX()) {
                                    setActive(false);
                                    visible = false;
                                    GameCanvas.stageProgress[0]++;
                                    return;
                                }
                                break;
                            }
                        }
                    }

                    if (moving) {
                        switch (state) {
                            case 1: {
                                y += 4;
                                animFrame = ++animFrame > 7? 4 : animFrame;
                                // Walking past the bottom edge loads map 15 and places the hero at
                                // (80, 32) with the camera centred at (32, 32). It also clears
                                // downPressed, which was set during steps 221/222. The return
                                // stops the rest of this frame from running against the new map.
                                if (y > map.getMapPixelHeight()) {
                                    GameCanvas.stageProgress[0]++;
                                    map.loadMap(15);
                                    hero.setPosition(80, 32);
                                    map.centerCamera(32, 32);
                                    GameCanvas.downPressed = false;
                                    return;
                                }
                                break;
                            }
                            case 2: {
                                x -= speed;
                                animFrame = ++animFrame > 11? 8 : animFrame;
                                break;
                            }
                            case 3: {
                                x += 4;
                                animFrame = ++animFrame > 15? 12 : animFrame;
                                // The stop position depends on the step that started the walk.
                                // Step 178 stops past x = 96 and starts flash 1. Steps 186 and 198
                                // stop past x = 128 and face down. Each stop advances the counter.
                                switch (GameCanvas.stageProgress[0]) {
                                    case 178: {
                                        if (x > 96) {
                                            moving = false;
                                            startFlash(1);
                                            GameCanvas.stageProgress[0]++;
                                            return;
                                        }
                                        break;
                                    }
                                    case 186:
                                    case 198: {
                                        if (x > 128) {
                                            moving = false;
                                            GameCanvas.stageProgress[0]++;
                                            animFrame = 5;
                                        } else {
                                            return;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        return;
                    }

                    break;
                }
                case 11: {
                    switch (GameCanvas.stageProgress[0]) {
                        // The actor starts walking left at its speed, and the counter moves to 230
                        // so the next branch watches for it to reach the hero.
                        case 229: {
                            moving = true;
                            state = 2;
                            GameCanvas.stageProgress[0]++;
                            animFrame = 9;
                            break;
                        }
                        case 230: {
                            // When it reaches the hero's x, the cutscene ends. The actor hides,
                            // the hero's action and the escort quest are set, a message is shown,
                            // and inputBlocked is cleared so the next update takes the
                            // free-movement path.
                            if (x <= hero.getX()) {
                            	moving = false;
                                visible = false;
                                GameCanvas.stageProgress[0]++;
								hero.setAction((byte) 0);
								hero.showEscortQuest(0);
								GameCanvas.showMessage("点击右软件可察看任务说明");
                                GameCanvas.inputBlocked = false;
                            }
                            break;
                        }
                        // The actor moves diagonally, 5 px up and 2 px right per frame, cycling
                        // frames 0-3. Above y = 192 it hides, advances the step and re-centres the
                        // camera on (256, 320).
                        case 234: {
                            y -= 5;
                            x += 2;

                            if (animFrame > 3) {
                                animFrame = 0;
                            }

                            animFrame = ++animFrame > 3? 0 : animFrame;
                            if (y < 192) {
                                visible = false;
                                GameCanvas.stageProgress[0]++;
                                map.centerCamera(256, 320);
                            }
                            break;
                        }
                    }
                    if (moving) {
                        switch (state) {
                            case 2: {
                                x -= speed;
                                animFrame = ++animFrame > 11? 8 : animFrame;
                                break;
                            }
                        }
                        return;
                    }
                    break;
                }
                case 15: {
                    // Like the zOrder 10 actor at stageProgress[2] 27, this actor walks left. This
                    // one also closes the step below x = 336.
                    switch (GameCanvas.stageProgress[2]) {
                        case 27: {
                            x -= speed;
                            if (animFrame < 8 || animFrame > 11) {
                                animFrame = 8;
                            }

                            animFrame = ++animFrame > 11 ? 8 : animFrame;
                            if (x < 336) {
                                visible = false;
                                // The counter moves to 28 and input is unblocked. The hero gets a
                                // new quest Dialog and stageProgress[3] is set to 1.
                                GameCanvas.stageProgress[2]++;
                                GameCanvas.inputBlocked = false;
								GameCanvas.showMessage("任务：前往花果山！");
                                hero.currentQuest = null;
                                hero.currentQuest = new Dialog(3, "花果山", "前往花果山看个究竟！");
                                GameCanvas.stageProgress[3] = 1;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    // The switch picks one case per frame, so their order in the source does not
                    // matter. Step 87 starts flash 1 and moves to 88, and step 88 waits for that
                    // timer to reach 0.
                    switch (GameCanvas.stageProgress[0]) {
                        case 88: {
                            if (getFlashTimer(1)==0) {
								GameCanvas.stageProgress[0]++;
                            }
                            break;
                        }
						case 87: {
							GameCanvas.stageProgress[0]++;
							startFlash(1);

							break;
						}
                        // The actor walks right 4 px per frame and hides past x = 320. This branch
                        // never advances the counter.
                        case 101: {
                            if (animFrame < 12) {
                                animFrame = 12;
                            }

                            x += 4;
                            animFrame = ++animFrame > 15? 12 : animFrame;
                            if (x > 320) {
                                visible = false;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            // While input is blocked, none of the free-movement code runs: no wandering, no
            // collisions and no bounds clamp.
            return;
        }

        // 正常模式
        // A scripted walk off the map still under way when input unlocks ends as its script ends
        // it: the actor stops and hides, instead of wandering on off the map.
        if (moving) {
            moving = false;
            visible = false;
            return;
        }
        // Saving before the step lets the collision checks below call restorePosition and undo
        // just this frame's move.
        savePosition();

        switch (state) {
            case 0: {
                y -= speed;
                // Same normalisation as the other directions. A frame from another group, such as
                // 9, resets to 0 and the increment shows 1. Within the group, frame 3 wraps back
                // to 0.
                if (animFrame > 3) {
                    animFrame = 0;
                }
                animFrame = ++animFrame > 3? 0 : animFrame;
                break;
            }
            case 1: {
                y += speed;
                if (animFrame < 4 || animFrame > 7) {
                    animFrame = 4;
                }
                animFrame = ++animFrame > 7? 4 : animFrame;
                break;
            }
            case 2: {
                x -= speed;
                if (animFrame < 8 || animFrame > 11) {
                    animFrame = 8;
                }
                animFrame = ++animFrame > 11? 8 : animFrame;
                break;
            }
            case 3: {
                x += speed;
                if (animFrame < 12 || animFrame > 15) {
                    animFrame = 12;
                }
                animFrame = ++animFrame > 15? 12 : animFrame;
                break;
            }
        }

        // A countdown of 0 still re-rolls: it becomes -1, which passes the <= 0 test and sets a
        // new state and countdown.
        if (xp >= 0) {
            xp--;
            if (xp <= 0) {
                state = (byte) DrawUtil.randomInt(4, true);
                xp = DrawUtil.randomInt(20, true);
            }
        }

        // The hero check runs first, so the pre-move position it may restore is then tested
        // against tiles, props and the map edges in that order.
        checkHeroCollision(hero);
        collideWithMap(tileLayer);
        collideWithProps(props);
        keepInBounds(map);
    }

    /**
     * On overlap the actor steps back to its saved position and takes a new random direction. The
     * xp countdown is left running.
     */
    final void checkHeroCollision(Hero hero) {
        if (getHitBox().intersects(hero.getHitBox())) {
            restorePosition();
            state = (byte) DrawUtil.randomInt(4, true);
        }
    }

    /**
     * x and y are world pixels, so subtracting the camera gives the screen position. Actors that
     * are hidden or off screen are not drawn.
     */
    public final void draw(Graphics g, WorldMap map) {
        if (!visible || !isOnScreen(map)) {
            return;
        }
        int cx = map.getCameraX();
        int cy = map.getCameraY();

        drawFrame(g, x - cx, y - cy);
    }
}
