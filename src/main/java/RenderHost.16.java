import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderHost extends Canvas implements Runnable {

    public static Random random = new Random();

    public static long frameTime;

    public static int delay2 = 22000;

    public static Image bgImage;

    public static Graphics screenGraphics2;

    public static Image bufferImage;

    public static Graphics backGraphics;

    public static int[] intTableA;

    public static byte[] soundData;

    public static int counter;

    public static int[] cellValues;

    public static final int[] colorTable2;

    public static boolean paused;

    public static SpriteSheet[] sprites;

    public static byte[][] levelData;

    public static String[] texts;

    public static boolean paused3;

    public static int healthPoints;

    public static int gameMode;

    public static boolean dirty;

    public static int totalScore;

    public static int totalBonus;

    public static int count;

    public static int hitCountRight;

    public static int scrollX;

    public static byte levelIndex;

    public static int phase;

    public static boolean hasBonus;

    public static int avatar;

    public static int bonusFlag;

    public static boolean animateFlag;

    public static final int[] backdropColors;

    public static int langOffset;

    public static Graphics screenGraphics;

    public static int frameCounter2;

    public static int keyState;

    public static int heldKeys;

    public static boolean needsRedraw;

    public static int[] state;

    public static boolean[] achievementFlags;

    public static int shakeX;

    public static int shakeY;

    // 0: set up, 1: update, 2: draw, 8: score the result, 3: release
    public static final void runPhase(int n) {
        if (n == 0) {
            state = new int[74];
            achievementFlags = new boolean[2];
            // Each level has 17 bytes in levelData[9], starting at 17 * levelIndex, read unsigned
            // (0..255). Bytes 0..9 are read here, 10 at 357 and 11..14 when scoring. Slots 34, 36
            // and 38 are start plus length, e.g. bytes 10 and 5 give 10 and 15.
            state[33] = levelData[9][0 + 17 * RenderHost.levelIndex] & 0xFF;
            state[34] = state[33] + (levelData[9][1 + 17 * RenderHost.levelIndex] & 0xFF);
            state[35] = levelData[9][2 + 17 * RenderHost.levelIndex] & 0xFF;
            state[36] = state[35] + (levelData[9][3 + 17 * RenderHost.levelIndex] & 0xFF);
            state[37] = levelData[9][4 + 17 * RenderHost.levelIndex] & 0xFF;
            state[38] = state[37] + (levelData[9][5 + 17 * RenderHost.levelIndex] & 0xFF);
            state[60] = levelData[9][7 + 17 * RenderHost.levelIndex] & 0xFF;
            state[61] = levelData[9][8 + 17 * RenderHost.levelIndex] & 0xFF;
            state[39] = levelData[9][6 + 17 * RenderHost.levelIndex] & 0xFF;
            state[40] = levelData[9][9 + 17 * RenderHost.levelIndex] & 0xFF;
            state[1] = 1;
            state[4] = 1;
            // Times are kept as truncated ints. Elapsed values are differences of two such ints,
            // which stay correct across the wrap as long as the interval fits in an int.
            state[9] = (int) System.currentTimeMillis();
            state[19] = 0;
            state[20] = 0;
            state[31] = RenderHost.avatar;
            state[32] = RenderHost.bonusFlag;
            state[64] = state[31];
            state[65] = state[32];
            // state[29] and state[30] index sprites through colorTable2, so every avatar and
            // bonusFlag value must map to a valid sprite.
            state[29] = colorTable2[state[31]];
            state[30] = colorTable2[state[32]];
            sprites[22].setAnimation(5, 2, true);
            sprites[22].setAnimation(6, 1, true);
            RenderHost.setPlayerFrame(0, 0, true);
            RenderHost.setPlayerFrame(1, 0, true);
            sprites[21].setAnimation(7, 15, true);
            sprites[21].setAnimation(8, 4, true);
            sprites[0].setAnimation(9, 0, true);
            sprites[state[29]].setPalette(0);
            sprites[state[30]].setPalette(0);
            sprites[1].measureText(texts[279]);
            // One int per pixel of the measured label, row-major with scan length maxLineWidth.
            RenderHost.cellValues = new int[SpriteSheet.maxLineWidth * SpriteSheet.textHeight];
            Image image2 = Image.createImage(SpriteSheet.maxLineWidth, SpriteSheet.textHeight);
            Graphics graphics2 = image2.getGraphics();
            graphics2.setColor(12246187);
            graphics2.fillRect(0, 0, SpriteSheet.maxLineWidth, SpriteSheet.textHeight);
            sprites[1].setPalette(2);
            sprites[1].drawText(graphics2, texts[279], 0, 0, 20);
            image2.getRGB(RenderHost.cellValues, 0, SpriteSheet.maxLineWidth, 0, 0, SpriteSheet.maxLineWidth, SpriteSheet.textHeight);
            // background pixels become transparent, text pixels half transparent
            for (int i = 0; i < RenderHost.cellValues.length; ++i) {
                // This is the fill color 12246187 (0xBADCAB) as getRGB returns it with full alpha,
                // 0xFFBADCAB. Change the fill at 133 and this test together.
                if (RenderHost.cellValues[i] == -4531029) {
                    RenderHost.cellValues[i] = 0;
                    continue;
                }
                // e.g. 0xFF336699 becomes 0x80336699.
                RenderHost.cellValues[i] &= 0xFFFFFF;
                RenderHost.cellValues[i] |= 0x80000000;
            }
            RenderHost.phase = 7;
        }
        if (n == 1) {
            // The state machine advances only in phase 7 or 9; state[1] and updateState still run
            // on every update.
            if (RenderHost.phase == 9 || RenderHost.phase == 7) {
                // State values are single bits so the draw code can test groups with one mask,
                // e.g. 0xA0 = 32|128, 0x900 = 256|2048, 0x618 = 8|16|512|1024 and 6 = 2|4. A new
                // state needs an unused bit and must be added to the matching masks.
                switch (state[4]) {
                    case 1: {
                        state[5] = 1;
                        state[71] = 1;
                        state[6] = 100;
                        state[7] = 100;
                        state[45] = 100;
                        state[46] = 100;
                        state[47] = 0;
                        state[48] = 0;
                        state[2] = 1;
                        state[3] = 1;
                        state[8] = 30999;
                        state[12] = 1000;
                        state[11] = 0;
                        state[68] = 39;
                        state[69] = 201;
                        state[42] = 241;
                        state[43] = 0;
                        state[4] = 2;
                        RenderHost.setPlayerFrame(0, 31, true);
                        RenderHost.setPlayerFrame(1, 31, true);
                        state[53] = 0;
                        state[54] = 0;
                        state[55] = 0;
                        state[56] = 0;
                        state[57] = 0;
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(6, 0);
                        state[9] = (int) System.currentTimeMillis();
                        break;
                    }
                    case 2: {
                        int elapsed = (int) System.currentTimeMillis() - state[9];
                        state[42] = 6;
                        if (elapsed > 5000) {
                            state[57]++;
                        }
                        // Leaves the wait after 15000 ms or on any key in mask 0x40020. Past 5000
                        // ms state[57] keeps growing, which switches the caption at 718.
                        if (elapsed <= 15000 && (RenderHost.keyState & 0x40020) == 0) break;
                        state[4] = 4;
                        state[42] = 241;
                        state[57] = 0;
                        state[9] = (int) System.currentTimeMillis();
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(6, 0);
                        break;
                    }
                    case 4: {
                        int elapsed = (int) System.currentTimeMillis() - state[9];
                        state[42] = 6;
                        if (elapsed > 5000) {
                            state[57]++;
                        }
                        if (elapsed <= 15000 && (RenderHost.keyState & 0x40020) == 0) break;
                        state[4] = 8;
                        state[42] = -120;
                        state[57] = 0;
                        state[9] = (int) System.currentTimeMillis();
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(15, 0);
                        break;
                    }
                    case 8: {
                        state[2] = 1;
                        state[3] = 1;
                        state[63] = 0;
                        state[66] = 0;
                        state[67] = 0;
                        state[70] = 0;
                        RenderHost.setPlayerFrame(0, 0, true);
                        RenderHost.setPlayerFrame(1, 0, true);
                        state[42] += 40;
                        state[10] = (int) System.currentTimeMillis();
                        // state[42] steps by 40 from -120 to 120, then is clamped to 121 on the
                        // seventh update. Until then state[0] is refreshed, so the 2000 ms wait
                        // starts only once the slide has finished.
                        if (state[42] > 120) {
                            state[42] = 121;
                        } else {
                            state[0] = state[10];
                        }
                        if (state[10] - state[0] >= 2000) {
                            state[8] = 30999;
                            state[12] = 1000;
                            state[11] = 0;
                            state[4] = 16;
                            state[13] = 0;
                            state[9] = state[10];
                            // Between rounds each side regains 35 of state[6]/state[7] and 70 of
                            // state[45]/state[46], capped at 100. So 50 becomes 85 and 80 becomes
                            // 100. On the first pass all are already 100.
                            state[7] = 100 < state[7] + 35 ? 100 : state[7] + 35;
                            state[6] = 100 < state[6] + 35 ? 100 : state[6] + 35;
                            state[46] = 100 < state[46] + 70 ? 100 : state[46] + 70;
                            state[45] = 100 < state[45] + 70 ? 100 : state[45] + 70;
                            state[47] = 0;
                            state[48] = 0;
                            // state[71] holds the round number shown by the intro; it only ever
                            // raises state[5].
                            if (state[71] > state[5]) {
                                state[5] = state[71];
                            }
                            sprites[22].setAnimation(6, 0, true);
                        }
                        break;
                    }
                    case 16: {
                        state[10] = (int) System.currentTimeMillis();
                        int elapsed = state[10] - state[9];
                        // While either side is in state 128 the elapsed time is discarded, not
                        // deferred. state[9] still moves to now below, so the timers simply pause.
                        if (state[2] == 128 || state[3] == 128) {
                            elapsed = 0;
                        }
                        state[8] -= elapsed;
                        state[12] -= elapsed;
                        state[14] -= elapsed;
                        state[15] -= elapsed;
                        state[72] -= elapsed;
                        state[73] -= elapsed;
                        if (state[72] <= 0) {
                            state[72] = 0;
                        }
                        if (state[73] <= 0) {
                            state[73] = 0;
                        }
                        if (state[14] <= 0) {
                            state[14] = 0;
                        }
                        if (state[15] <= 0) {
                            state[15] = 0;
                        }
                        state[17] -= elapsed;
                        state[16] -= elapsed;
                        if (state[17] <= 0) {
                            state[17] = 0;
                        }
                        if (state[16] <= 0) {
                            state[16] = 0;
                        }
                        state[9] = state[10];
                        // If no held key lies outside 0x3C00, state[13] is cleared. Otherwise each
                        // group, 0x4004 and 0x20100, is cleared only once none of its keys is
                        // held.
                        if ((RenderHost.heldKeys & ~0x3C00) == 0) {
                            state[13] = 0;
                        } else {
                            if ((RenderHost.heldKeys & 0x4004) == 0) {
                                state[13] &= ~0x4004;
                            }
                            if ((RenderHost.heldKeys & 0x20100) == 0) {
                                state[13] &= ~0x20100;
                            }
                        }
                        state[67]--;
                        state[70] = state[6] - state[7];
                        // Both positions shift by 29% of the difference. State[6] = 80 and
                        // state[7] = 40 give 11, so 50 and 212. With the difference in -100..100
                        // they stay within 10..68 and 172..230; once either leaves the guarded
                        // range they stop following.
                        if (state[68] >= 10 && state[69] <= 230) {
                            state[68] = 39 + state[70] * 29 / 100;
                            state[69] = 201 + state[70] * 29 / 100;
                        }
                        RenderHost.updateHealth();
                        RenderHost.updateHitCounts();
                        // state[8] and state[12] are clamped only here, after updateHealth and
                        // updateHitCounts. Those calls may therefore see them below 0.
                        if (state[12] <= 0) {
                            state[12] = 0;
                            state[11] = 0;
                        }
                        if (state[8] <= 0) {
                            state[8] = 0;
                            // Time ran out. After round 4 the match ends and state[24] records the
                            // winner by state[6] > state[7]; a tie gives 1. Earlier rounds store
                            // the next round number in state[71] for case 8 to adopt.
                            if (1 + state[5] > 4) {
                                state[4] = 2048;
                                state[0] = (int) System.currentTimeMillis();
                                state[24] = state[6] > state[7] ? 0 : 1;
                            } else {
                                state[71] = state[5] + 1;
                                state[4] = 1024;
                            }
                        }
                        // state[1] counts every update (467), so these regain 1 point every second
                        // update, capped at 100.
                        if (state[1] % 2 == 0) {
                            state[45] = 100 < state[45] + 1 ? 100 : state[45] + 1;
                            state[46] = 100 < state[46] + 1 ? 100 : state[46] + 1;
                        }
                        if (state[45] >= 30 && state[47] == 1 && state[2] == 1) {
                            state[47] = 0;
                            RenderHost.setPlayerFrame(0, 0, true);
                        }
                        if (state[46] >= 30 && state[48] == 1 && state[3] == 1) {
                            state[48] = 0;
                            RenderHost.setPlayerFrame(1, 0, true);
                        }
                        if ((state[6] < 20 || state[7] < 20) && sprites[22].getAnimation(6) != 1) {
                            sprites[22].setAnimation(6, 1, true);
                        }
                        // && binds tighter than ||. A side is down when state[6] <= 0 with
                        // state[2] <= 4, or state[7] <= 0 with state[3] <= 4. Three falls of one
                        // side end the match through state 256.
                        if (state[6] <= 0 && state[2] <= 4 || state[7] <= 0 && state[3] <= 4) {
                            state[23] = 0;
                            state[22] = 0;
                            state[4] = 32;
                            // If both sides are down at once, the state[7] side is the one
                            // counted.
                            if (state[7] <= 0) {
                                state[24] = 0;
                                state[20]++;
                                if (state[20] >= 3) {
                                    state[4] = 256;
                                    break;
                                }
                                // (nextInt() & Integer.MAX_VALUE) clears the sign bit, so the
                                // remainder is never negative. The roll is 1..100 and succeeds
                                // with state[40] percent chance. The first fall of this side is
                                // forced through when bonusFlag is 6.
                                if (RenderHost.bonusFlag == 6 && state[20] == 1
                                        || (random.nextInt() & Integer.MAX_VALUE) % 100 + 1 <= state[40]) {
                                    // Count is random in 2..max(2, (99 - state[40]) / 10 + 1).
                                    // Example: state[40] = 39 gives 60 / 10 + 1 = 7, so 2..7. A
                                    // state[40] of 80 or more always gives 2.
                                    state[41] = (random.nextInt() & Integer.MAX_VALUE)
                                            % ((2 > (99 - state[40]) / 10 + 1 ? 2 : (99 - state[40]) / 10 + 1) - 2 + 1)
                                            + 2;
                                    break;
                                }
                                state[41] = 16;
                                break;
                            }
                            state[24] = 1;
                            state[19]++;
                            if (state[19] >= 3) {
                                state[4] = 256;
                                break;
                            }
                            // Count for the other side is (100 - min(90, level byte 10)) / 10.
                            // Byte 45 gives 5, and any byte of 90 or more gives 1, so it is never
                            // below 1.
                            state[41] = (100 - (90 < (RenderHost.levelData[9][10 + 17 * RenderHost.levelIndex] & 255) ? 90 : RenderHost.levelData[9][10 + 17 * RenderHost.levelIndex] & 255)) / 10;
                        }
                        break;
                    }
                    case 32: {
                        if (state[24] == 0) {
                            RenderHost.setPlayerFrame(0, 31, true);
                            RenderHost.setPlayerFrame(1, 27, true);
                            RenderHost.stopPlayer();
                            RenderHost.queueMusic(6, 0);
                        } else {
                            RenderHost.setPlayerFrame(0, 27, true);
                            RenderHost.setPlayerFrame(1, 31, true);
                            RenderHost.stopPlayer();
                            RenderHost.queueMusic(7, 0);
                        }
                        sprites[21].setAnimation(8, 4, true);
                        state[72] = 0;
                        state[73] = 0;
                        state[21] = 0;
                        state[22] = 0;
                        state[23] = 0;
                        state[28] = 0;
                        state[4] = 128;
                        state[9] = (int) System.currentTimeMillis();
                        state[27] = 0;
                        break;
                    }
                    case 128: {
                        state[10] = (int) System.currentTimeMillis();
                        int elapsed = state[10] - state[9];
                        state[21] += elapsed;
                        state[12] -= elapsed;
                        state[9] = state[10];
                        RenderHost.advanceScroll();
                        // The fallen side recovers when state[23] has reached state[41] and
                        // state[27] is set. Both sides are restored as between rounds, and the
                        // fight resumes through state 512.
                        if (state[23] >= state[41] && state[27] > 0) {
                            state[27] = 0;
                            state[7] = 100 < state[7] + 35 ? 100 : state[7] + 35;
                            state[6] = 100 < state[6] + 35 ? 100 : state[6] + 35;
                            state[46] = 100 < state[46] + 70 ? 100 : state[46] + 70;
                            state[45] = 100 < state[45] + 70 ? 100 : state[45] + 70;
                            state[47] = 0;
                            state[48] = 0;
                            state[12] = 1000;
                            state[11] = 0;
                            state[13] = 0;
                            state[0] = (int) System.currentTimeMillis();
                            state[4] = 512;
                            state[23] = 0;
                            state[2] = 1;
                            state[3] = 1;
                            RenderHost.setPlayerFrame(0, 0, true);
                            RenderHost.setPlayerFrame(1, 0, true);
                            if (state[24] == 0) {
                                // Each recovery of the state[7] side lowers state[40] by 15,
                                // floored at 0. Later rolls at 341 then succeed less often and
                                // allow larger counts.
                                state[40] -= 15;
                                if (state[40] < 0) {
                                    state[40] = 0;
                                }
                            }
                            RenderHost.stopPlayer();
                            RenderHost.queueMusic(6, 0);
                            break;
                        }
                        // state[22] above 10 ends the match instead.
                        if (state[22] > 10) {
                            state[4] = 256;
                        }
                        break;
                    }
                    case 256: {
                        state[0] = (int) System.currentTimeMillis();
                        state[4] = 2048;
                        RenderHost.setPlayerFrame(0, 31, true);
                        RenderHost.setPlayerFrame(1, 31, true);
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(6, 0);
                        break;
                    }
                    case 512: {
                        state[10] = (int) System.currentTimeMillis();
                        // Pause after a recovery. state[9] is reset on leaving so the wait is not
                        // charged to the timers in case 16.
                        if (state[10] - state[0] >= 2000) {
                            sprites[22].setAnimation(6, 0, true);
                            state[4] = 16;
                            state[9] = state[10];
                        }
                        break;
                    }
                    case 1024: {
                        state[4] = 8;
                        state[42] = -120;
                        state[72] = 0;
                        state[73] = 0;
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(15, 0);
                        break;
                    }
                    case 2048: {
                        state[10] = (int) System.currentTimeMillis();
                        // The final screen stays 7000 ms before startGame is told whether state[6]
                        // ended above state[7].
                        if (state[10] - state[0] >= 7000) {
                            state[4] = 4096;
                        }
                        break;
                    }
                    case 4096: {
                        RenderHost.startGame(state[6] > state[7]);
                        break;
                    }
                    default:
                        break;
                }
            }
            state[1]++;
            RenderHost.updateState();
        }
        if (n == 2) {
            // In phase 17 the offsets are reset and the frame body is redrawn only when
            // needsRedraw is set; drawScene still runs.
            if (RenderHost.phase == 17) {
                state[58] = 0;
                RenderHost.shakeX = 0;
                RenderHost.shakeY = 0;
            }
            // graphics at 478 is the same object as screenGraphics, so all translates below add
            // up. The shake is undone at 730 and the state[58] shift at 732, both after drawScene,
            // so drawScene sees both offsets.
            RenderHost.screenGraphics.translate(RenderHost.shakeX, RenderHost.shakeY);
            if (RenderHost.phase != 17 || RenderHost.needsRedraw) {
                Graphics graphics = RenderHost.screenGraphics;
                // The arena background is drawn unless either side is in state 64 or 128. States
                // 256 and 2048 (0x900) always get it.
                if (state[2] != 64 && state[2] != 128 && state[3] != 64 && state[3] != 128 || (state[4] & 0x900) != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 155, 240, 165);
                    graphics.setColor(14084605);
                    graphics.fillArc(-120, 185, 480, 135, 0, 360);
                    graphics.setColor(16777215);
                    graphics.drawArc(-120, 185, 480, 135, 0, 360);
                    sprites[51].drawFrame(graphics, 1, 120, 160, 0, 0, 0);
                    sprites[22].drawFrame(graphics, 0, 120, 160, 0, 0, 0);
                    // 0x9A6 = 2|4|32|128|256|2048, the states that show animation 5.
                    if ((state[4] & 0x9A6) != 0) {
                        sprites[22].drawAnimation(graphics, 5, 120, 160, 0, 0, 0);
                        sprites[22].updateAnimation(5, RenderHost.animateFlag);
                    }
                    RenderHost.drawBar(graphics, 21, 140, 16515115, 10420481, 5776661, 2, 2, 1);
                    RenderHost.drawBar(graphics, 21, 156, 16777215, 10332351, 7178930, 2, 2, 1);
                    RenderHost.drawBar(graphics, 21, 175, 3174895, 2050995, 3425906, 2, 2, 1);
                    sprites[22].drawFrame(graphics, 12, 120, 160, 0, 0, 0);
                } else {
                    RenderHost.drawStripes(graphics, RenderHost.backdropColors);
                }
                // From here the frame is shifted left by state[58]. The right fighter below
                // cancels it while it is drawn.
                if (state[58] != 0) {
                    RenderHost.screenGraphics.translate(-state[58], 0);
                }
                // The header is skipped in states 1, 2 and 4. Round and seconds are also hidden in
                // states 32 and 128. state[8] / 1000 shows 30 at the start, since state[8] begins
                // at 30999.
                if ((state[4] & 7) == 0) {
                    RenderHost.drawHealthBars(graphics);
                    sprites[1].setPalette(2);
                    sprites[1].drawText(graphics, texts[141], 120, 12, 3);
                    if ((state[4] & 0xA0) == 0) {
                        sprites[1].setPalette(0);
                        sprites[1].drawText(graphics, new StringBuffer().append(texts[347]).append(" ").append(state[5]).toString(), 120, 40, 3);
                        sprites[1].setPalette(1);
                        sprites[1].drawText(graphics, Integer.toString(state[8] / 1000), 120, 62, 3);
                    }
                }
                if ((state[4] & 0x618) != 0) {
                    // the left fighter is drawn last while the right one is in one of these states
                    boolean leftOnTop = (state[3] & 0x1F07) != 0;
                    if (!leftOnTop) {
                        if ((state[4] & 0x10) != 0 && (state[2] & 0xD00) != 0) {
                            sprites[state[29]].setPalette(1);
                        } else {
                            sprites[state[29]].setPalette(0);
                        }
                        sprites[state[29]].drawAnimation(graphics, 2, state[68] + state[50], 140, 0, 0, 0);
                        sprites[state[29]].updateAnimation(2, RenderHost.animateFlag);
                        sprites[71].setPalette(state[64]);
                        sprites[71].drawAnimation(graphics, 0, state[68] + state[50], 140, 0, 0, 0);
                        sprites[71].updateAnimation(0, RenderHost.animateFlag);
                    }
                    if (state[58] != 0) {
                        graphics.translate(state[58], 0);
                    }
                    if ((state[4] & 0x10) != 0 && (state[3] & 0xD00) != 0) {
                        sprites[state[30]].setPalette(1);
                    } else {
                        sprites[state[30]].setPalette(0);
                    }
                    sprites[state[30]].drawAnimation(graphics, 3, state[69] + state[51], 140, 1, 0, 0);
                    sprites[state[30]].updateAnimation(3, RenderHost.animateFlag);
                    sprites[71].setPalette(state[65]);
                    sprites[71].drawAnimation(graphics, 1, state[69] + state[51], 140, 1, 0, 0);
                    sprites[71].updateAnimation(1, RenderHost.animateFlag);
                    if (state[58] != 0) {
                        graphics.translate(-state[58], 0);
                    }
                    if (leftOnTop) {
                        if ((state[4] & 0x10) != 0 && (state[2] & 0xD00) != 0) {
                            sprites[state[29]].setPalette(1);
                        } else {
                            sprites[state[29]].setPalette(0);
                        }
                        sprites[state[29]].drawAnimation(graphics, 2, state[68] + state[50], 140, 0, 0, 0);
                        sprites[state[29]].updateAnimation(2, RenderHost.animateFlag);
                        sprites[71].setPalette(state[64]);
                        sprites[71].drawAnimation(graphics, 0, state[68] + state[50], 140, 0, 0, 0);
                        sprites[71].updateAnimation(0, RenderHost.animateFlag);
                    }
                    RenderHost.drawTopPanel(graphics);
                    graphics.setColor(2164796);
                    graphics.fillRect(0, 290, 240, 30);
                    sprites[22].drawAnimation(graphics, 6, 120, 290, 0, 0, 0);
                    sprites[22].updateAnimation(6, RenderHost.animateFlag);
                    if ((state[4] & 8) != 0) {
                        // The two halves slide toward each other as state[42] rises. At -120 they
                        // sit at 360 and -120; at 121 they sit at 119 and 121.
                        sprites[5].drawFrame(RenderHost.screenGraphics, 2, 240 - state[42], 180, 0, 0, 0);
                        sprites[5].drawFrame(RenderHost.screenGraphics, 3, state[42], 180, 0, 0, 0);
                        sprites[1].setPalette(1);
                        sprites[1].drawText(graphics, new StringBuffer().append(texts[347]).append(" ").append(state[71]).toString(), 240 - state[42], 180, 3);
                    } else if ((state[4] & 0x200) != 0) {
                        sprites[0].drawAnimation(graphics, 9, 120, 180, 0, 0, 0);
                        sprites[0].updateAnimation(9, RenderHost.animateFlag);
                        sprites[1].setPalette(0);
                        sprites[1].drawText(graphics, texts[351], 120, 180, 3);
                    }
                    // A badge plays its animation at the centre once, then stays as a static frame
                    // in its corner.
                    if (achievementFlags[0] && (state[4] & 8) == 0) {
                        if (sprites[8].isAnimationDone(10)) {
                            sprites[8].drawFrame(graphics, 2, 20, 26, 0, 0, 0);
                            sprites[1].setPalette(0);
                            RenderHost.drawPopup(graphics, texts[361], 1, false, 2, 30, 0, 75, 6);
                        } else {
                            sprites[8].drawAnimation(graphics, 10, 120, 160, 0, 0, 0);
                        }
                        sprites[8].updateAnimation(10, RenderHost.animateFlag);
                    }
                    if (achievementFlags[1]) {
                        if (sprites[8].isAnimationDone(11)) {
                            sprites[8].drawFrame(graphics, 2, 220, 26, 0, 0, 0);
                        } else {
                            sprites[8].drawAnimation(graphics, 11, 120, 160, 0, 0, 0);
                        }
                        sprites[8].updateAnimation(11, RenderHost.animateFlag);
                    }
                    // The state[72] popup wins; the state[73] one shows only once state[72] has
                    // run out. Neither shows during the intro slide (state 8).
                    if (state[72] > 0 && (state[4] & 8) == 0) {
                        sprites[2].setPalette(0);
                        // Texts come in pairs per id from 402, offset by langOffset. Avatar 3 with
                        // langOffset 0 reads texts[408].
                        RenderHost.drawPopup(RenderHost.screenGraphics, texts[402 + 2 * RenderHost.avatar + RenderHost.langOffset], 2, true, state[68] + 45, 95, 0, 75, 1);
                    } else if (state[72] <= 0 && state[73] > 0 && (state[4] & 8) == 0) {
                        sprites[2].setPalette(0);
                        RenderHost.drawPopup(RenderHost.screenGraphics, texts[402 + 2 * RenderHost.bonusFlag + RenderHost.langOffset], 2, true, state[69] - 45, 95, 0, 75, 2);
                    }
                } else if ((state[4] & 0xA0) != 0) {
                    // Vertical offset of the fallen side shrinks as state[23] counts up. With
                    // state[41] = 5 it is 24, 18, 12, 6, 0 for state[23] = 0..4. The division
                    // relies on state[41] being at least 1, which every path into state 32 sets.
                    int drop = (state[41] - state[23] - 1) * 30 / state[41];
                    if (state[24] == 0) {
                        sprites[71].setPalette(state[64]);
                        sprites[state[29]].drawAnimation(graphics, 2, state[68], 140, 0, 0, 0);
                        sprites[state[29]].updateAnimation(2, RenderHost.animateFlag);
                        sprites[71].drawAnimation(graphics, 0, state[68], 140, 0, 0, 0);
                        sprites[71].updateAnimation(0, RenderHost.animateFlag);
                        sprites[71].setPalette(state[65]);
                        sprites[state[30]].drawAnimation(graphics, 3, state[69], 140 + drop, 1, 0, 0);
                        sprites[state[30]].updateAnimation(3, RenderHost.animateFlag);
                        sprites[71].drawAnimation(graphics, 1, state[69], 140 + drop, 1, 0, 0);
                        sprites[71].updateAnimation(1, RenderHost.animateFlag);
                    } else {
                        sprites[71].setPalette(state[65]);
                        sprites[state[30]].drawAnimation(graphics, 3, state[69], 140, 1, 0, 0);
                        sprites[state[30]].updateAnimation(3, RenderHost.animateFlag);
                        sprites[71].drawAnimation(graphics, 1, state[69], 140, 1, 0, 0);
                        sprites[71].updateAnimation(1, RenderHost.animateFlag);
                        sprites[71].setPalette(state[64]);
                        sprites[state[29]].drawAnimation(graphics, 2, state[68], 140 + drop, 0, 0, 0);
                        sprites[state[29]].updateAnimation(2, RenderHost.animateFlag);
                        sprites[71].drawAnimation(graphics, 0, state[68], 140 + drop, 0, 0, 0);
                        sprites[71].updateAnimation(0, RenderHost.animateFlag);
                    }
                    RenderHost.drawTopPanel(graphics);
                    graphics.setColor(2164796);
                    graphics.fillRect(0, 230, 240, 90);
                    sprites[22].drawAnimation(graphics, 6, 120, 230, 0, 0, 0);
                    sprites[22].updateAnimation(6, RenderHost.animateFlag);
                    sprites[22].drawAnimation(graphics, 6, 120, 290, 0, 0, 0);
                    if (state[22] > 0 && state[12] > 0) {
                        // The frame index is state[22] - 1, so a count of 1 shows frame 0. Nothing
                        // is drawn at 0 or once state[12] has run out.
                        sprites[72].drawFrame(graphics, 0 + state[22] - 1, 120, 86, 0, 0, 0);
                    }
                    RenderHost.drawLowerPanel(graphics);
                    if (state[24] == 1) {
                        sprites[21].drawAnimation(graphics, 7, 120, 260, 0, 0, 0);
                        sprites[21].updateAnimation(7, RenderHost.animateFlag);
                        if (state[4] == 128 && state[22] > 0 && (state[27] > 0 || sprites[21].getAnimation(8) != 4 && !sprites[21].isAnimationDone(8))) {
                            // Animation 8 is drawn only while paused but advances either way.
                            if (RenderHost.paused) {
                                sprites[21].drawAnimation(graphics, 8, state[25], state[26], 0, 0, 0);
                                sprites[21].updateAnimation(8, RenderHost.animateFlag);
                            } else {
                                sprites[21].updateAnimation(8, RenderHost.animateFlag);
                            }
                        }
                        if (state[28] > 0) {
                            sprites[1].setPalette(state[44] == 138 ? 1 : 2);
                            sprites[1].drawText(graphics, texts[state[44]], 60, 260 - state[28], 3);
                        }
                        // Inside the 100..140 by 240..280 box while paused, the label is drawn
                        // normally. Otherwise the half-transparent copy from setup is centred on
                        // (120, 290); with a width of 60 it starts at x 90.
                        if (state[25] >= 100 && state[25] <= 140 && state[26] >= 240 && state[26] <= 280 && RenderHost.paused) {
                            sprites[1].setPalette(2);
                            sprites[1].drawText(graphics, texts[279], 120, 290, 3);
                        } else {
                            // drawRGB takes its size and scan length from SpriteSheet.maxLineWidth
                            // and textHeight, which must match the cellValues buffer. The same
                            // label is measured first, as in setup.
                            sprites[1].measureText(texts[279]);
                            graphics.drawRGB(RenderHost.cellValues, 0, SpriteSheet.maxLineWidth, 120 - (SpriteSheet.maxLineWidth >> 1), 290 - (SpriteSheet.textHeight >> 1), SpriteSheet.maxLineWidth, SpriteSheet.textHeight, true);
                        }
                    }
                } else if ((state[4] & 0x900) != 0) {
                    if (state[24] == 0) {
                        sprites[71].setPalette(state[64]);
                        sprites[state[29]].drawAnimation(graphics, 2, 94, 140, 0, 0, 0);
                        sprites[state[29]].updateAnimation(2, RenderHost.animateFlag);
                        sprites[71].drawAnimation(graphics, 0, 94, 140, 0, 0, 0);
                        sprites[71].updateAnimation(0, RenderHost.animateFlag);
                    } else {
                        sprites[71].setPalette(state[65]);
                        sprites[state[30]].drawAnimation(graphics, 3, 146, 140, 1, 0, 0);
                        sprites[state[30]].updateAnimation(3, RenderHost.animateFlag);
                        sprites[71].drawAnimation(graphics, 1, 146, 140, 1, 0, 0);
                        sprites[71].updateAnimation(1, RenderHost.animateFlag);
                    }
                    RenderHost.drawTopPanel(graphics);
                    graphics.setColor(2164796);
                    graphics.fillRect(0, 290, 240, 30);
                    sprites[22].drawAnimation(graphics, 6, 120, 290, 0, 0, 0);
                    sprites[22].updateAnimation(6, RenderHost.animateFlag);
                    RenderHost.drawPanel(graphics, 120, 180);
                    sprites[1].setPalette(0);
                    // 348 once either side has fallen three times, else 349 when state[22] passed
                    // 10, else 350.
                    int textIndex = state[20] >= 3 || state[19] >= 3 ? 348 : (state[22] > 10 ? 349 : 350);
                    sprites[1].drawText(graphics, texts[textIndex], 240 - state[42], 180, 3);
                } else if ((state[4] & 6) != 0) {
                    String string;
                    String string2;
                    if (state[4] == 2) {
                        sprites[71].setPalette(state[64]);
                        sprites[state[29]].drawAnimation(graphics, 2, 94, 140, 0, 0, 0);
                        sprites[state[29]].updateAnimation(2, RenderHost.animateFlag);
                        sprites[71].drawAnimation(graphics, 0, 94, 140, 0, 0, 0);
                        sprites[71].updateAnimation(0, RenderHost.animateFlag);
                        // State 2 introduces the state[31] side and state 4 the state[32] side.
                        // hasBonus swaps which of texts 359 and 360 each gets, and the strip
                        // colors below. Texts from 376 hold four entries per id.
                        string2 = new StringBuffer().append(texts[RenderHost.hasBonus ? 359 : 360]).append(" ").append(texts[376 + state[31] * 4]).toString();
                        string = texts[352 + state[31]];
                    } else {
                        sprites[71].setPalette(state[65]);
                        sprites[state[30]].setPalette(0);
                        sprites[state[30]].drawAnimation(graphics, 3, 146, 140, 1, 0, 0);
                        sprites[state[30]].updateAnimation(3, RenderHost.animateFlag);
                        sprites[71].drawAnimation(graphics, 1, 146, 140, 1, 0, 0);
                        sprites[71].updateAnimation(1, RenderHost.animateFlag);
                        string2 = new StringBuffer().append(texts[RenderHost.hasBonus ? 360 : 359]).append(" ").append(texts[376 + state[32] * 4]).toString();
                        string = texts[352 + state[32]];
                    }
                    RenderHost.drawTopPanel(graphics);
                    graphics.setColor(2164796);
                    graphics.fillRect(0, 290, 240, 30);
                    sprites[22].drawAnimation(graphics, 6, 120, 290, 0, 0, 0);
                    sprites[22].updateAnimation(6, RenderHost.animateFlag);
                    if (state[4] == 2) {
                        graphics.setColor(RenderHost.hasBonus ? 16766166 : 10405887);
                    } else {
                        graphics.setColor(RenderHost.hasBonus ? 10405887 : 16766166);
                    }
                    graphics.fillRect(0, 10, 240, 30);
                    if (state[4] == 2) {
                        graphics.setColor(RenderHost.hasBonus ? 8851731 : 1250303);
                    } else {
                        graphics.setColor(RenderHost.isSpecialLevel(state[32]) ? 8851731 : 1250303);
                    }
                    graphics.fillRect(0, 8, 240, 2);
                    graphics.fillRect(0, 40, 240, 2);
                    sprites[2].setPalette(1);
                    // The second caption replaces the first once state[57] has started counting
                    // past 5000 ms.
                    if (state[57] < 1) {
                        sprites[2].drawText(graphics, string2, state[42], 25, 6);
                    } else {
                        sprites[2].drawText(graphics, string, state[42], 25, 6);
                    }
                    state[43] = SpriteSheet.maxLineWidth;
                    // Bit 3 of frameCounter2 blinks the prompt: 8 frames shown, 8 hidden.
                    if ((RenderHost.frameCounter2 & 8) == 0) {
                        RenderHost.drawPopup(graphics, texts[365], 1, true, 120, 290, 0, 75, 0);
                    }
                }
            }
            RenderHost.drawScene(RenderHost.screenGraphics);
            RenderHost.screenGraphics.translate(-RenderHost.shakeX, -RenderHost.shakeY);
            if (state[58] != 0) {
                RenderHost.screenGraphics.translate(state[58], 0);
            }
        }
        // applyResult(7) is always applied first, then one of 5..10 on top.
        if (n == 8) {
            RenderHost.applyResult(7);
            // Total elapsed seconds over all rounds, each 30 s. Round 2 with state[8] = 12500
            // gives 30 - 12 + 30 = 48.
            int seconds = 30 - state[8] / 1000 + (state[5] - 1) * 30;
            // A tie, or state[6] below state[7], gets result 5 whatever the time. Otherwise the
            // first of level bytes 11..14 not below the time picks 10 down to 7, and slower than
            // all gives 6.
            if (state[6] <= state[7]) {
                RenderHost.applyResult(5);
            } else if (seconds <= (RenderHost.levelData[9][11 + 17 * RenderHost.levelIndex] & 255)) {
                RenderHost.applyResult(10);
            } else if (seconds <= (RenderHost.levelData[9][12 + 17 * RenderHost.levelIndex] & 255)) {
                RenderHost.applyResult(9);
            } else if (seconds <= (RenderHost.levelData[9][13 + 17 * RenderHost.levelIndex] & 255)) {
                RenderHost.applyResult(8);
            } else if (seconds <= (RenderHost.levelData[9][14 + 17 * RenderHost.levelIndex] & 255)) {
                RenderHost.applyResult(7);
            } else {
                RenderHost.applyResult(6);
            }
            if (RenderHost.gameMode == 0) {
                // Only in gameMode 0; both totals get twice the target values.
                RenderHost.totalScore += RenderHost.getTargetTime() << 1;
                RenderHost.totalBonus += RenderHost.getTargetScore() << 1;
            }
        }
        if (n == 3) {
            // After release, setup (0) must run again before update or draw, since both index
            // these arrays.
            state = null;
            achievementFlags = null;
            RenderHost.cellValues = null;
        }
    }
}
