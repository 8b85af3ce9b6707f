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
    public static short[] shortTableA;
    public static short[] shortTable;

    public static int[] intTableA;
    public static int count2;
    public static byte[][] levelData3;

    public static byte[] byteBuffer;
    public static int[] enemyData;
    public static int[] bulletData;
    public static short[][] enemies;
    public static byte[] soundData;
    public static int counter;
    public static final int[] colorTable3;
    public static SpriteSheet[] sprites;
    public static byte[][] levelData;
    public static String[] texts;
    public static byte[][][] levelData2;
    public static int cameraX;
    public static int cameraY;

    public static boolean paused2;
    public static boolean isPaused;
    public static int healthPoints;
    public static int gameMode;

    public static boolean flagActive;
    public static boolean cheatEnabled;
    public static int timer;
    public static int barA;

    public static int barB;
    public static String headline;
    public static String infoText;

    public static int difficulty2;
    public static boolean paused4;
    public static boolean dirty;
    public static int totalScore;
    public static int totalBonus;
    public static byte levelIndex;
    public static int phase;
    public static boolean hasBonus;

    public static int avatar;

    public static int lastCameraY;
    public static short[] levelObjects;
    public static short[] trackPatternB;
    public static Graphics screenGraphics;
    public static int frameCounter2;
    public static int keyState;
    public static boolean needsRedraw;
    public static int[] state;
    public static int fadeTicks;

    public static final boolean hitsObstacle(int slot) {
        // While state[6] is 3 no obstacle can be hit.
        if (state[6] == 3) {
            return false;
        }
        int tileA = sprites[49].getFrameTile(0);
        int tileB = sprites[54].getFrameTile(5 + slot);
        // tileExtras holds four values per tile. The first two are added to the position and the
        // last two are added on top of those, so each rectangle is passed as near edges followed
        // by far edges, for the player at state[12]/state[13] and the obstacle slot at its
        // +200/+250 fields.
        if (!rectsOverlap(sprites[49].tileExtras[tileA * 4 + 0] + state[12], sprites[49].tileExtras[tileA * 4 + 1] + state[13], sprites[49].tileExtras[tileA * 4 + 2] + sprites[49].tileExtras[tileA * 4 + 0] + state[12], sprites[49].tileExtras[tileA * 4 + 3] + sprites[49].tileExtras[tileA * 4 + 1] + state[13], sprites[54].tileExtras[tileB * 4 + 0] + state[50 + slot + 200], sprites[54].tileExtras[tileB * 4 + 1] + state[50 + slot + 250], sprites[54].tileExtras[tileB * 4 + 2] + sprites[54].tileExtras[tileB * 4 + 0] + state[50 + slot + 200], sprites[54].tileExtras[tileB * 4 + 3] + sprites[54].tileExtras[tileB * 4 + 1] + state[50 + slot + 250])) {
            return false;
        }
        return true;
    }

    // state[14] / state[15] hold 8.8 fixed-point copies of state[12] / state[13]
    public static final void setScrollFromPixels(int pixelX, int pixelY) {
        state[14] = pixelX;
        state[15] = pixelY;
        // An arithmetic shift drops the fraction and rounds toward negative infinity: 0x1280 gives
        // 18, and -1 gives -1.
        state[12] = state[14] >> 8;
        state[13] = state[15] >> 8;
    }

    public static final void setScrollFromUnits(int unitX, int unitY) {
        state[12] = unitX;
        state[13] = unitY;
        // The fraction becomes zero: 18 becomes 4608.
        state[14] = state[12] << 8;
        state[15] = state[13] << 8;
    }


    public static final void drawBackground2(Graphics graphics) {
        drawGradientRect(graphics, 0, 0, state[31], 216 + state[30], 0x0c93ff, 0x67cdff, 1, false);
        graphics.setColor(0xC8BFBE);
        graphics.fillRect(0, state[31] - 41 - 54, state[31], 41);
        graphics.setColor(0xDED7D6);
        graphics.fillRect(0, state[31] - 54, state[31], 54);

        int offset = 0;
        for (int layer = 0; layer < 2; layer++) {
            offset = state[4] * state[27] / (state[35] << 8);
            // offset / 389 * 389 - offset is -(offset % 389) for non-negative offsets. Two copies
            // 389 apart cover the strip: offset 500 draws at -111 and 278.
            sprites[68].drawTileFrames(graphics, 1, offset / 389 * 389 - offset + layer * 389, state[30], 0, 0, 0);
        }
        for (int layer = 0; layer < 2; layer++) {
            offset = state[4] * state[26] / (state[35] << 8);
            sprites[68].drawTileFrames(graphics, 3, offset / 389 * 389 - offset + layer * 389, state[30] + 70, 0, 0, 0);
            sprites[68].drawTileFrames(graphics, 6, offset / 389 * 389 - offset + layer * 389, state[30] + 70, 0, 0, 0);

            sprites[69].drawTileFrames(graphics, 0, offset / 389 * 389 - offset + layer * 389 - 30, state[30] + 70, 0, 0, 0);

            // The popup anchor sits at 380 - offset % 389 on screen. state[32] latches so a
            // message is chosen once while the anchor is between 0 and 200, and it is re-armed
            // only after the anchor passes off the left edge.
            if (state[32] == 0 && 380 - offset % 389 >= 0 && 380 - offset % 389 <= 200) {

                state[32] = 1;
                state[34] = 20;
                int spare = 0;
                int pick;

                // pick a message whose parity differs from the previous one
                do {
                    pick = (random.nextInt() & 0x7fffffff) % 2 + 0;
                } while (state[33] % 2 == pick);
                // Because 2 * avatar is even, state[33] % 2 equals pick, which is what the loop
                // above compares against next time. While state[33] is still 0 from runPhase(0),
                // the first pick is always 1.
                state[33] = 2 * avatar + pick;

            } else if (state[32] == 1 && 380 - offset % 389 < 0) {
                state[32] = 0;
            }
        }
        if (state[34] > 0 && state[2] == 0) {
            state[34]--;
            // A positive state[47]/state[48] pair pins the popup to that point. runPhase(0) sets
            // it to 70, 40, and it is cleared when the countdown ends so later popups follow the
            // anchor.
            if (state[47] > 0 && state[48] > 0) {
                drawPopup(graphics, texts[233 + state[33]], 2, true, state[47], state[48], 0, 86, 2);
            } else {
                drawPopup(graphics, texts[233 + state[33]], 2, true, 380 - offset % 389, 195 + state[30], 0, 86, 8);
            }
            if (state[34] == 0) {
                state[47] = 0;
                state[48] = 0;
            }
        }
    }

    public static final void drawSceneFrame(Graphics graphics) {

        if (state[1] == 1) {
            // The transform values are the MIDP Sprite constants. state[1] picks ROT270, ROT180,
            // ROT90 or none, and a non-zero state[2] switches to the mirrored form of the same
            // turn. Quarter turns take a 320x240 region so the result is 240x320, and state[29]
            // shifts along x for them and along y otherwise.
            graphics.drawRegion(bgImage, 0, 80, 320, 240, state[2] == 0 ? 6 : 4, state[29], 0, 0);
            return;
        } else if (state[1] == 2) {
            graphics.drawRegion(bgImage, 0, 0, 240, 320, state[2] == 0 ? 3 : 1, 0, state[29], 0);
            return;
        } else if (state[1] == 3) {
            graphics.drawRegion(bgImage, 0, 80, 320, 240, state[2] == 0 ? 5 : 7, state[29], 0, 0);
            return;
        } else {
            graphics.drawRegion(bgImage, 0, 0, 240, 320, state[2] == 0 ? 0 : 2, 0, state[29], 0);
            return;
        }
    }

    public static final void spawnObstacle(int slot) {
        if (slot < 3) {
            return;
        }
        int count = levelData2[9 + levelIndex][0].length - 4;
        int spareA = 0;
        int spareB = 0;
        int index;
        int kind;
        // Repeats take the previous index and kind without calling isSpawnBlocked, so a run of the
        // same kind is allowed only by this path.
        if (state[43] > 0) {
            state[43]--;
            index = state[38];
            kind = state[39];
        } else {
            do {
                index = (random.nextInt() & 0x7fffffff) % (count - 1 - 0 + 1) + 0;
            } while (isSpawnBlocked((kind = (levelData2[9 + levelIndex][0][index + 4]))));
            // Sets how many further spawns reuse this index and kind: a random count from row 1
            // minus 1 to row 2 minus 1 inclusive. With row 1 = 2 and row 2 = 4 it gives 1, 2 or 3.
            state[43] = (random.nextInt() & 0x7fffffff) % (((levelData2[9 + levelIndex][2][index + 4]) - 1) - (((levelData2[9 + levelIndex][1][index + 4]) - 1)) + 1) + (((levelData2[9 + levelIndex][1][index + 4]) - 1));
        }
        int base = state[40];
        int value;
        // Two kind 7 obstacles in a row are always placed exactly 130 apart.
        if (kind == 7 && kind == state[39]) {
            value = base + 0x82;
        } else {
            // state[39] and state[38] still refer to the previous spawn here. The gap is 10 times
            // row 4 of the previous entry plus 10 times row 3 of this one, plus state[46]. With 3,
            // 2 and 20 the new x is 90 past the previous x.
            value = base + (((state[39] == -1 ? 0 : levelData2[9 + levelIndex][4][state[38] + 4] * 10 + levelData2[9 + levelIndex][3][index + 4] * 10) + state[46]));
        }
        // Each obstacle slot keeps its fields at strides of 50 from 50+slot: +0 and +100 reset to
        // 0, +50 kind, +200 x, +250 y. hitsObstacle reads x and y back from +200 and +250.
        state[50 + slot + 0] = 0;
        state[50 + slot + 50] = kind;
        state[50 + slot + 200] = value;
        state[50 + slot + 250] = 0x118;
        state[50 + slot + 100] = 0;

        playCharacterAnim(state[50 + slot + 50], slot);

        state[38] = index;
        state[39] = kind;
        state[40] = value;
        state[44]++;

        // Kinds 30 and up are remembered in state[42] and kinds 20 to 29 in state[41]. Either one
        // restarts the state[44] count of spawns since the last such kind.
        if (kind >= 0x1e) {
            state[42] = kind;
            state[44] = 0;
        } else if (kind >= 0x14) {
            state[41] = kind;
            state[44] = 0;

        }
        state[45]++;
        // Every Nth spawn, with N from levelData[5][32], state[46] shrinks by ten times
        // levelData[5][31] and stops at 0. Once it is 0 the modulo is no longer evaluated.
        if (state[46] != 0 && state[45] % (levelData[5][32] & 0xff) == 0) {

            state[46] -= ((levelData[5][31] & 0xff) * 10);
            if (state[46] < 0) {
                state[46] = 0;

            }
        }
    }

    /**
     * Kinds below 20 pass unless they match the previous kind or the last kinds stored in
     * state[41]/state[42]. Kinds 20 and up also need more than 10 spawns since the last one. With
     * no previous kind (-1), only kinds below 20 pass.
     */
    public static final boolean isSpawnBlocked(int kind) {
        boolean result = true;
        if (state[39] == -1) {
            if (kind < 20) {
                result = false;
            }
        } else if (state[39] != kind && state[41] != kind && state[42] != kind) {
            if (kind < 20) {
                result = false;
            } else if (state[44] > 10) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Mode 0 builds the state, 1 updates, 2 draws, 8 grades the run and 3 tears it down. After
     * mode 3 the state array is null, so mode 0 must run again before any other mode.
     */
    public static final void runPhase(int mode) {
        if (mode == 0) {
            state = new int[70];
            byteBuffer = new byte[5];
            enemyData = new int[50];
            // Each level has 22 config bytes in levelData[6], read unsigned.
            state[3] = levelData[6][0 + 22 * levelIndex] & 0xff;
            state[4] = levelData[6][1 + 22 * levelIndex] & 0xff;
            state[6] = levelData[6][3 + 22 * levelIndex] & 0xff;
            state[7] = levelData[6][4 + 22 * levelIndex] & 0xff;
            state[35] = 1000 * (levelData[6][5 + 22 * levelIndex] & 0xff);
            state[13] = levelData[6][13 + 22 * levelIndex] & 0xff;
            state[15] = levelData[6][14 + 22 * levelIndex] & 0xff;
            state[24] = 100 * (levelData[6][6 + 22 * levelIndex] & 0xff);
            state[26] = levelData[6][7 + 22 * levelIndex] & 0xff;
            state[27] = 3500;

            state[12] = 0;
            state[8] = 70;
            state[9] = 40;
            // Starts at 420 and 240. Distance checks later subtract 420 from state[10], and
            // updateMotion treats state[11] == 240 as still at the start.
            state[10] = state[8] * 6;
            state[11] = state[9] * 6;
            state[18] = 0;
            state[19] = 320;
            state[16] = 1;
            state[20] = 3;
            state[22] = 1;
            state[23] = 1;
            // For example, byte 6 = 5 and byte 7 = 40 give a spawn step of 500 and state[25] =
            // 200.
            state[25] = state[24] * state[26] / 100;
            state[28] = 0;
            state[14] = 0;
            state[37] = 5;
            state[38] = 3;
            state[44] = 1;
            state[45] = 0;

            state[47] = 70;
            state[48] = 40;

            state[51] = 1;
            state[52] = 400;
            state[55] = 400;
            state[53] = state[37];
            state[54] = state[38];
            state[56] = levelData[6][15 + 22 * levelIndex] & 0xff;
            bulletData = new int[(state[56]) * 5];

            state[0] = 7;
            state[65] = 70;

            for (int step = 0; step < 5; step++) {
                byteBuffer[step] = (byte) ((levelData[6][8 + step + 22 * levelIndex]) & 0xff);
            }
            // One spawnEnemy call per multiple of state[24] below 3500: a step of 500 gives six
            // calls, from 500 to 3000.
            for (int step = (state[24]); step < 3500; step += (state[24])) {
                spawnEnemy(step);
            }
            // With state[35] = 60000 and 5 rows the spacing is 1000, so rows start at 5000, 6000
            // and so on up to 9000. Their y is random in 1100 to 1500 inclusive.
            int spacing = ((state[35]) - 30000) / 6 / (state[56]);

            for (int row = 0; row < (state[56]); row++) {
                bulletData[row * 5 + 0] = 18;
                // Sprite slots run as follows: 19 plus one per five-short levelObjects record,
                // then one marker slot, then trackPatternB, then 19 + n + 11 for the throw
                // animation and 19 + n + 12 here. From index 10 on, trackPatternB entries share
                // slots with the ones after them.
                bulletData[row * 5 + 1] = 19 + levelObjects.length / 5 + 1 + 10 + 1;
                bulletData[row * 5 + 2] = 5000 + row * spacing;
                bulletData[row * 5 + 3] = (random.nextInt() & 0x7fffffff) % 401 + 1100;
                bulletData[row * 5 + 4] = 0;
            }

            // sprites init
            sprites[56].initSprite(0, 0, true);
            sprites[56].initSprite(1, 16, false);
            sprites[58].initSprite(2, 7, false);
            sprites[56].initSprite(4, 17, false);

            sprites[59].initSprite(5, 21, true);
            sprites[59].initSprite(6, 22, true);
            sprites[56].initSprite(7, 16, false);
            sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10 + 1, 18, true);

            sprites[59].initSprite(8, 23, true);
            for (int row = 0; row < levelObjects.length / 5; row++) {
                sprites[60].initSprite(19 + row, levelObjects[row * 5 + 0], true);
            }
            for (int row = 0; row < trackPatternB.length; row++) {
                sprites[60].initSprite(19 + levelObjects.length / 5 + 1 + row, trackPatternB[row], true);
            }

            sprites[60].initSprite(19 + levelObjects.length / 5, 1, true);


            queueMusic(0xa, -1);
            sprites[56].setCurrentIndex(avatar);

            phase = 7;

        }
        if (mode == 1) {

            if (phase == 9) {

                switch (state[0]) {

                    case 0:
                        if ((keyState & 0x40020) != 0) {

                            // The strong-launch flag needs an angle of 30 to 60 and power of at
                            // least 90 of 100.
                            if (state[14] >= 0x1e && state[14] <= 0x3c && state[12] >= 90) {
                                setFlag(0x4);
                            } else {
                                clearFlag(0x4);
                            }

                            state[0] = 2;
                            computeVelocity();
                            if (hasBonus) {
                                state[49] = 0;
                            } else {
                                state[49] = 3;
                            }
                            sprites[58].initSprite(2, state[49], false);
                            break;
                        }
                        state[12] += (state[16] * state[34]);
                        if (state[12] > 0x64) {
                            state[16] = -1;
                            state[12] = 0x64;
                        } else if (state[12] < 0) {
                            state[16] = 1;
                            state[12] = 0;
                        }
                        // Every other frame the power speed grows by 2 while rising and shrinks
                        // while falling, but never below state[13].
                        if (frameCounter2 % 2 == 0 && state[34] + state[16] >= state[13]) {
                            state[34] += state[16] * 2;

                        }
                        break;
                    case 1:
                        fadeTicks = 25;
                        if ((keyState & 0x40020) != 0) {
                            fadeTicks = 12;
                            state[0] = 0;
                            state[16] = 1;
                            state[34] = state[13];
                            break;
                        }
                        int angle;
                        // The angle bounces between 0 and 90 by state[15] per frame. Overshooting
                        // to 95 reflects to 85, and going below 0 to -4 reflects to 4.
                        if ((angle = state[14] + state[16] * state[15]) > 90) {
                            state[14] = (90 - (angle % 90));
                            state[16] = -1;
                            break;
                        } else if (angle < 0) {
                            state[14] = -angle;
                            state[16] = 1;
                            break;
                        }
                        state[14] += ((state[16]) * (state[15]));
                        break;
                    case 2:
                        if (isFlagSet(0x4)) {
                            state[62] = (frameCounter2 % 2 == 0 ? 0xcff : 0xff0fd5);
                        } else {
                            state[62] = (frameCounter2 % 2 == 0 ? 0xfffa78 : 0xff6c00);
                        }
                        if (((state[49]) - (0)) % 3 == 0
                                && sprites[58].isSpriteFinished(2)) {

                            setFlag(0x80);
                            setShake(5, 0);
                            sprites[58].initSprite(2, ++state[49], false);
                        }
                        if (((state[49]) - (0)) % 3 == 1) {
                            if (sprites[58].isSpriteFinished(2)) {
                                sprites[58].initSprite(2, ++state[49], false);
                                clearFlag(0x40);
                                // 24 is 8 | 16, the two throw flags that setFlag(state[59]) raises
                                // below, so this clears whichever throw is active.
                                clearFlag(24);
                                clearFlag(0x80);
                                state[0] = 3;
                                state[16] = 1;
                                state[59] = 0;
                                sprites[56].initSprite(0, 1, true);
                                break;

                            }
                            setFlag(0x40);

                        }
                        break;
                    case 3:
                        // With state[40] == 1 updates and drawing each run only on alternate
                        // frames.
                        if (state[40] == 1 && frameCounter2 % 2 != 0) {
                            return;
                        }
                        if (isFlagSet(1)) {
                            state[0] = 5;

                            break;
                        }
                        if (state[59] != 0 && sprites[59].isSpriteFinished(19 + levelObjects.length / 5 + 1 + 10)) {
                            int frame = sprites[59].getSpriteSequence(19 + levelObjects.length / 5 + 1 + 10);

                            sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10, frame + 1, false);
                            setFlag(state[59]);
                            setFlag(0x1000);
                            if (state[2] < 0) {
                                state[2] *= -1;
                            }
                            addVelocity(0, 80);

                            if (state[59] == 8) {
                                addVelocity(1, 80);
                            } else {
                                addVelocity(1, -80);
                            }
                            state[59] = 0;
                            state[60] = (state[8]);
                            state[61] = (state[9]);
                        }
                        if (isFlagSet(8)) {
                            if (sprites[59].isSpriteFinished(19 + levelObjects.length / 5 + 1 + 10)) {
                                setAimPoint(0x7f, 0x2);
                                clearFlag(24);
                                clearFlag(0x1000);
                                sprites[56].initSprite(19 + levelObjects.length / 5 + 1 + 10, 16, false);
                                sprites[56].initSprite(0, 1, true);
                            }
                        } else if (isFlagSet(16)) {
                            if (sprites[59].isSpriteFinished(19 + levelObjects.length / 5 + 1 + 10)) {
                                setAimPoint(0x80, 0x2);
                                clearFlag(24);
                                clearFlag(0x1000);
                                sprites[56].initSprite(19 + levelObjects.length / 5 + 1 + 10, 16, false);
                            }

                        }

                        clearFlag(0x800);
                        clearFlag(0x400);
                        // This band is tested first, so the branch for above 820 only covers 821
                        // to 1099 and above 1400.
                        if ((state[9]) >= 1100 && (state[9]) <= 1400) {
                            // no throw is offered in this height band
                        } else if ((state[9]) < 605 && (state[9]) > 124) {
                            if (state[2] > 0 && state[38] > 0 && (state[9]) < 372) {

                                setFlag(0x800);
                                if (((keyState & 0x40020)) != 0 && !isFlagSet(24)
                                        && state[59] == 0) {
                                    state[59] = 0x10;
                                    // A timer is restarted only once it has reached 400, its
                                    // starting value, so a running one is not cut short.
                                    if (state[55] >= 400) {
                                        state[55] = 0;
                                    }
                                    state[38]--;

                                    sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10, 12, false);
                                }
                            } else if (state[2] <= 0 && state[37] > 0) {
                                setFlag(0x400);
                                if (((keyState & 0x40020)) != 0 && !isFlagSet(24)
                                        && state[59] == 0) {
                                    state[59] = 0x8;
                                    if (state[52] >= 400) {
                                        state[52] = 0;
                                    }
                                    state[37]--;

                                    sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10, 10, false);

                                }
                            }
                        } else if ((state[9]) > 820 && state[37] > 0) {
                            setFlag(0x400);
                            if (((keyState & 0x40020)) != 0 && !isFlagSet(24)
                                    && state[59] == 0) {
                                state[59] = 0x8;
                                if (state[52] >= 400) {
                                    state[52] = 0;
                                }
                                state[37]--;
                                int sprite;
                                if ((state[9]) > 1400) {
                                    sprite = 19;
                                } else {
                                    sprite = 14;
                                }
                                sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10, sprite, false);
                            }
                        }

                        if (state[11] == 240 && ((keyState & 0x40020)) != 0 && state[1] > 60) {
                            state[2] = 50;
                            state[20] = 3;
                        }
                        // Motion freezes while flag 0x80 or 0x1 is set, but objects, pickups and
                        // progress still update.
                        if (!isFlagSet(0x80) && !isFlagSet(0x1)) {
                            updateMotion();

                            updateFlight();

                            updateLevelState();

                        }
                        updateObjects();

                        updatePickups();

                        updateProgress();

                        break;
                    case 4:
                        // Moves toward state[63] by at most 10 per frame and moves state[18] by
                        // the same amount, so the view keeps pace.
                        if (state[63] - state[8] < 10) {
                            state[18] += state[63] - state[8];
                            state[8] = state[63];
                        } else {
                            state[8] += 10;
                            state[18] += 10;
                        }
                        if (state[9] - 40 < state[64]) {
                            state[9] = 40;
                        } else {
                            state[9] -= state[64];
                        }
                        if (state[19] - state[9] > 280) {
                            state[19] = state[9] + 320 - 40;
                        }
                        if (state[9] != 40 && sprites[56].getSpriteSequence(0) != 1) {
                            sprites[56].initSprite(0, 1, false);
                        }
                        if (state[8] == state[63] && state[9] == 40 && sprites[56].getSpriteSequence(0) != 20) {
                            sprites[56].initSprite(0, 20, false);
                        }
                        if (sprites[56].getSpriteSequence(0) == 20 && sprites[56].isSpriteFinished(0)) {
                            startGame(true);
                        }
                        if (state[9] >= lastCameraY) {
                            state[9] = state[9] - state[64] < 40 ? 40 : state[9] - state[64];
                        }
                        lastCameraY = state[9];
                        break;

                    case 5:
                        if (sprites[56].isSpriteFinished(0)) {

                            if (gameMode == 2) {
                                // state[10] - 420 is the distance from the start, capped at
                                // 9999999 before raiseLimit.
                                if (state[10] - 420 < 9999999) {
                                    startGame(raiseLimit(2, state[10] - 420));
                                } else {
                                    startGame(raiseLimit(2, 9999999));
                                }
                                return;
                            }

                            if (state[10] > state[35] + 420) {
                                int frame = sprites[56].getSpriteSequence(0);
                                state[0] = 6;
                                sprites[56].initSprite(7, frame == 8 ? 19 : 18, false);
                            } else {
                                startGame(false);
                            }
                        }
                        break;
                    case 6:
                        if (sprites[56].isSpriteFinished(7)) {

                            if (gameMode == 2) {
                                if (state[10] - 420 < 9999999) {
                                    startGame(raiseLimit(2, state[10] - 420));
                                } else {
                                    startGame(raiseLimit(2, 9999999));
                                }
                            } else {
                                startGame(state[10] > state[35] + 420);
                            }
                        }
                        break;
                    default:
                        break;

                }
            }
            updateState();
        }
        if (mode == 2) {

            // The scene is still drawn when this frame's rendering is skipped.
            if (phase == 17 && !needsRedraw) {
            } else {
                if ((state[40]) == 1) {
                    if (frameCounter2 % 2 == 0) {

                        return;
                    }
                }

                renderFrame(screenGraphics);
                renderObjects(screenGraphics);
                if (state[0] == 4) {
                    sprites[69].drawTileFrames(screenGraphics, 1, state[63] - state[18] - 120, state[19] - 94, 0, 0, 0);
                }
                renderActors(screenGraphics);
                switch (state[0]) {
                    case 0:
                    case 1:
                        screenGraphics.setClip(0, 0, 240, 320);

                        sprites[61].drawTileFrames(screenGraphics, 2, 120, 270, 0, 0, 0);
                        if (state[0] == 0) {
                            sprites[1].setCurrentIndex(1);
                            sprites[1].drawText(screenGraphics, texts[143], 151, 191, 3);
                        } else {
                            sprites[1].setCurrentIndex(0);
                            sprites[1].drawText(screenGraphics, texts[142], 151, 191, 3);
                        }
                        // The gauge fills upward from y 270: power 50 clips a 30 pixel band
                        // starting at y 240.
                        int fill = 60 * (state[12] - 0) / 100;
                        screenGraphics.setClip(0, 270 - fill, 240, fill);
                        sprites[61].drawTileFrames(screenGraphics, 0, 120, 270, 0, 0, 0);

                        screenGraphics.setClip(0, 0, 240, 320);
                        sprites[61].drawTileFrames(screenGraphics, 1, 120, 270, 0, 0, 0);
                        // x uses the angle and y uses 90 minus it, so 0 points straight up and 90
                        // to the right. The products are shifted right 12 for a 68 pixel line.
                        int aimX = 120 + (68 * lookupSin(state[14]) >> 12);
                        int aimY = 270 - (68 * lookupSin(90 - state[14]) >> 12);
                        screenGraphics.setColor(0);
                        // The two offset black lines outline the white one.
                        screenGraphics.drawLine(119, 269, aimX - 1, aimY - 1);
                        screenGraphics.drawLine(121, 271, aimX + 1, aimY + 1);
                        screenGraphics.setColor(0xffffff);
                        screenGraphics.drawLine(120, 270, aimX, aimY);

                        break;
                    case 2:

                        drawPopup(screenGraphics, texts[274], 2, true, 50, 200, 0, 75, 2);

                        if (isFlagSet(0x40)) {
                            if (isFlagSet(0x4)) {
                                sprites[1].drawText(screenGraphics, texts[126], 84, 232, 20);
                            }
                        }

                        break;
                    case 7:
                        // The intro popup shows for state[65] frames (70 from runPhase(0)) before
                        // the angle step starts.
                        if (--state[65] < 0) {
                            state[0] = 1;
                        } else {

                            drawPopup(screenGraphics, texts[273], 2, true, 100, 200, 0, 75, 2);
                        }
                        break;
                    default:
                        break;
                }
                drawFinishBanner(screenGraphics);
                drawHud(screenGraphics);
            }

            drawScene(screenGraphics);

        }
        if (mode == 8) {

            if (gameMode != 2) {
                // The thresholds are byte values times 1000, tested from the highest down: the
                // first one met gives index 10 to 6, and none gives 5.
                if (state[10] >= ((levelData[6][16 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(10);
                } else if (state[10] >= ((levelData[6][17 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(9);
                } else if (state[10] >= ((levelData[6][18 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(8);
                } else if (state[10] >= ((levelData[6][19 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(7);
                } else if (state[10] >= ((levelData[6][20 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(6);
                } else {
                    setLevelIndex(5);
                }
                if (gameMode == 0) {
                    totalScore += getTargetTime();
                    totalBonus += getTargetScore();
                }
            }
        }
        if (mode == 3) {
            stopPlayer();
            state = null;
        }
    }

    public static final void updateMotion() {
        int delta = -state[6];
        int drift = 0;
        int seq = sprites[56].getSpriteSequence(0);
        if (state[11] == 240) {
            // At the start height the fall is zero and state[1] drifts down by 1 once every
            // state[7] frames.
            if (frameCounter2 % state[7] == 0) {

                drift = -1;
            }
            delta = 0;
        }
        // Crossing from positive to non-positive state[2] above height 1061 starts sequence 6
        // instead. state[2] is held at 0 and stays frozen while sequence 6 or 7 runs.
        if (state[2] > 0 && state[2] + delta <= 0 && state[9] > 1061 && seq != 6 && seq != 7) {
            setFlag(0x4000);
            sprites[56].initSprite(0, 6, false);
            seq = 6;
            state[50] = 0;
            state[2] = 0;
        }
        state[1] += drift;
        if (seq != 6 && seq != 7) {
            state[2] += delta;
        }
        // Values below twice state[4] snap to 0.
        if (state[1] < state[4] * 2) {
            state[1] = 0;
        }
        if (seq == 1) {
            int dist;
            if ((dist = distance(state[1], state[2])) > state[3]) {
                dist = state[3];
            }
            // Gives 1 to 3 in thirds of state[3]: with state[3] = 300, a distance of 150 gives 1,
            // 250 gives 2, and anything over 300 is capped to give 3.
            state[44] = (dist * 3 / state[3]);
            if (state[44] <= 0) {
                state[44] = 1;
            }
        }
    }
}
