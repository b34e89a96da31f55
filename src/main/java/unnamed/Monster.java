/*
 * Drives one enemy each frame, but only while it is visible and its alert timer has run out. The
 * action code picks the branch (0 moving, 2 attacking, 4 preparing, 5 dead). The facing in state
 * (0 up, 1 down, 2 left, 3 right) picks the band of animation frames. Moving takes random steps
 * and sometimes turns to the hero and starts an attack that spawns a SkillEffect. After each step
 * the inherited collision and bounds checks run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class Monster extends Walker {

    private Image image;

    public Monster(String name, Image image, Image defaultImage,
            int levelWidth, int levelHeight, int sortorder,
            int maxHP, int power, boolean leader, int indx) {
        super(name, image, levelWidth, levelHeight, 16, 24, 1, true, indx);
        this.image = defaultImage;
        // Each monster gets its own aggroRange, 50 plus DrawUtil.randomInt(20, true).
        this.aggroRange = 50 + DrawUtil.randomInt(20, true);
    }

    public final void update(WorldMap map, Hero player,
            Vector markers, Vector props, Vector actors,
            TiledLayer tiledLayer, Vector effects) {
        // While the monster is hidden or its alert timer is positive, nothing runs, not even the
        // collision calls.
        if (visible && getAlertTimer() <= 0) {
            savePosition();

            switch (action) {
                case 0: // 正在移动
                    // When it can act and the hero is in range, a DrawUtil.chance(5) roll turns it
                    // toward the hero and starts an attack. It then returns at once, skipping
                    // movement and all collision calls for this frame.
                    if (canAct && !isOutOfRange(player) && DrawUtil.chance(5)) { // 攻击行动
                        state = getDirectionTo(player);
                        setAction((byte) 2);
                        return;
                    }

                    // Each direction owns four walk frames (up 0-3, down 4-7, left 8-11, right
                    // 12-15). The frame is first forced into its band, then advanced and wrapped,
                    // so walking left at frame 11 goes back to 8.
                    switch (state) {
                        case 0: // 向上走
                            y -= speed;
                            if (animFrame > 3) {
                                animFrame = 0;
                            }
                            animFrame = (++animFrame > 3) ? 0 : animFrame;
                            break;
                        case 1: // 向下走
                            y += speed;
                            if (animFrame < 4 || animFrame > 7) {
                                animFrame = 4;
                            }
                            animFrame = (++animFrame > 7) ? 4 : animFrame;
                            break;
                        case 2: // 向左走
                            x -= speed;
                            if (animFrame < 8 || animFrame > 11) {
                                animFrame = 8;
                            }
                            animFrame = (++animFrame > 11) ? 8 : animFrame;
                            break;
                        case 3: // 向右走
                            x += speed;
                            if (animFrame < 12 || animFrame > 15) {
                                animFrame = 12;
                            }
                            animFrame = (++animFrame > 15) ? 12 : animFrame;
                            break;
                    }

                    // While xp is non-negative it counts the steps left in the current direction.
                    // On reaching zero it picks a random facing and a new count from randomInt(10,
                    // true).
                    if (xp >= 0) {
                        --xp;
                        if (xp <= 0) {
                            state = (byte) DrawUtil.randomInt(4, true);
                            xp = (byte) DrawUtil.randomInt(10, true);
                        }
                    }
                    break;
                case 2: // 正在攻击
                    // Attack frames advance only when GameCanvas.animFrame is a multiple of 3, so
                    // an attack plays at a third of the walk rate.
                    if (GameCanvas.animFrame % 3 == 0) {
                        animFrame++;
                    }
                    // setAction(2) starts animFrame at state * 3, so each facing has three attack
                    // frames. The effect spawns on the last one (2, 5, 8 or 11), and the next
                    // advance past it returns to moving. Vertical attacks pass a random value and
                    // then -4 or 4 as the two numbers after the position; horizontal attacks swap
                    // that order.
                    switch (state) {
                        case 0: // 向上
                            if (animFrame == 2 && GameCanvas.animFrame % 3 == 0) {
                                effects.addElement(new SkillEffect(
                                        image,
                                        x + 4, y,
                                        DrawUtil.randomInt(3, false),
                                        -4, state, spawnIndex, 0, 30));
                            }

                            if (animFrame > 2) {
                                setAction((byte) 0);
                            }
                            break;
                        case 1: // 向下
                            if (animFrame == 5 && GameCanvas.animFrame % 3 == 0) {
                                effects.addElement(new SkillEffect(
                                        image,
                                        x, y + 8,
                                        DrawUtil.randomInt(3, false),
                                        4, state, spawnIndex, 0, 30));
                            }
                            if (animFrame > 5) {
                                setAction((byte) 0);
                            }
                            break;
                        case 2: // 向左
                            if (animFrame == 8 && GameCanvas.animFrame % 3 == 0) {
                                effects.addElement(new SkillEffect(
                                        image,
                                        x - 4, y + 8,
                                        -4,
                                        DrawUtil.randomInt(3, false),
                                        state, spawnIndex, 0, 30));
                            }
                            if (animFrame > 8) {
                                setAction((byte) 0);
                            }
                            break;
                        case 3: // 向右
                            if (animFrame == 11 && GameCanvas.animFrame % 3 == 0) {
                                effects.addElement(new SkillEffect(
                                        image,
                                        x, y + 8,
                                        4, DrawUtil.randomInt(3, false),
                                        state, spawnIndex, 0, 30));
                            }
                            if (animFrame > 11) {
                                setAction((byte) 0);
                            }
                            break;
                    }
                    break;
                case 4: // 准备行动
                    // Preparing only clamps the monster into the map and switches to moving;
                    // setAction(0) then gives it a random facing.
                    clampToBounds(map);
                    setAction((byte) 0);
                    break;
                case 5: // 已经死亡
                    // The monster hides once the countdown reaches exactly zero, and update skips
                    // it from then on.
                    deathFrame--;
                    if (deathFrame == 0) {
                        visible = false;
                    }
                    break;
            }
            // These run in this order after every branch except the attack start, which returned
            // earlier.
            collideWithMarkers(markers);
            hitPlayer(player);
            collideWithMap(tiledLayer);
            collideWithProps(props);
            resolveCollision(actors);
            keepInBounds(map);
        }
    }

    /**
     * Besides storing the action, sets up its animation. Death zeroes both timers. An attack
     * selects animation set 1 and starts at state * 3 in the current facing. Any other action
     * selects set 0, a random facing and the first frame of its walk band (state << 2, so right
     * gives 12).
     */
    public final void setAction(byte action) {
        this.action = action;

        if (action == 5) {
            setAlertTimer(0);
            resetHurtTimer(0);
        } else {

            if (action == 2) {
                setAnimIndex(1);
                animFrame = state * 3;
            } else {
                // Preparing also turns canAct back on, and on a DrawUtil.chance(40) roll calls
                // setDirection with randomInt(2, true).
                if (action == 4) {
                    canAct = true;
                    if (DrawUtil.chance(40)) {
                        setDirection((byte) DrawUtil.randomInt(2, true));
                    }
                }
                setAnimIndex(0);
                state = (byte) DrawUtil.randomInt(4, true);
                animFrame = state << 2;
            }
        }
    }

    /**
     * 判断应该朝着玩家的哪个位置移动
     *
     * @param player 玩家
     * @return 移动方向
     */
    public final byte getDirectionTo(Hero player) {
        byte temp;
        int px = player.getX();
        int py = player.getY();

        // Horizontal wins ties: with the hero 10 to the right and 10 below, it returns 3 (right).
        // Vertical is chosen only when |dy| is larger or x equals px, and 1 (down) is also the
        // result when both positions match.
        if ((x < px) && (Math.abs(px - x)) >= (Math.abs(py - y))) {
            temp = 3;
        } else if ((x > px) && (Math.abs(px - x)) >= (Math.abs(py - y))) {
            temp = 2;
        } else if ((y > py) && (Math.abs(py - y)) >= (Math.abs(px - x))) {
            temp = 0;
        } else {
            temp = 1;
        }

        return temp;
    }
}
