import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared game data lives in static fields. Most of it sits in the int array state, in fixed index
 * bands: per-object columns at 50 + obj + 50·k, three-int slot records at 947, two-int spots at
 * 953, and eight-int unit records at 969 + unit·8.
 */
public final class RenderHost extends Canvas implements Runnable {
    /**
     * This is the length of state as allocated at step 0; the highest unit field, 969 + 12·8 + 7 =
     * 1072, fits inside it.
     */
    public static final int STATE_FIELD_COUNT = 1450;

    public static Random random = new Random();
    public static long frameTime = 0L;
    public static int delay2 = 22000;
    public static Image bgImage;
    public static Graphics screenGraphics2;
    public static Image bufferImage;
    public static Graphics backGraphics;
    public static short[] shortTableA;
    public static short[] shortTableB;
    public static int[] intTable;
    public static int cursor;
    public static byte[][] byteTables;
    public static byte[] byteBuffer;
    public static int[] enemyData;
    public static int[] bulletData;
    public static final int[] constTable;
    public static int counter;
    public static SpriteSheet[] sprites;
    public static byte[][] levelData;
    public static String[] texts;
    public static byte[][][] levelData2;
    public static int[][] levelIntRecords;
    public static int pressedKeys;
    public static boolean hasSave;
    public static boolean optionFlag;
    public static int gameMode;
    public static int[] bulletSlots;
    public static boolean paused;
    public static byte byteFlag;
    public static int totalScore;
    public static int totalBonus;
    public static byte levelIndex;
    public static int phase;
    public static int pendingState;
    public static int avatar;
    public static int bonusFlag;
    public static boolean animateFlag;
    public static int[] bestScores;
    public static Graphics screenGraphics;
    public static boolean needsRedraw;
    public static int scrollStep;
    public static int[] state;

    /**
     * With useCurrent the unit in state[34] is snapped and unit is ignored. Both axes move to cell
     * centres, using state[1] as the cell width and state[2] as the cell height.
     */
    public static final void snapActorPosition(boolean useCurrent, int unit) {
        if (useCurrent) {
            state[969 + state[34] * 8 + 4] = snapToCell(state[969 + state[34] * 8 + 4], state[1]);
            state[969 + state[34] * 8 + 5] = snapToCell(state[969 + state[34] * 8 + 5], state[2]);
        } else {
            state[969 + unit * 8 + 4] = snapToCell(state[969 + unit * 8 + 4], state[1]);
            state[969 + unit * 8 + 5] = snapToCell(state[969 + unit * 8 + 5], state[2]);
        }
    }

    /**
     * Integer division truncates toward zero, so pos 37 with cellSize 16 gives 2·16 + 8 = 40, and
     * pos -5 gives 8. A cellSize of 0 throws ArithmeticException.
     */
    public static final int snapToCell(int pos, int cellSize) {
        return pos / cellSize * cellSize + (cellSize >> 1);
    }

    /** Collects a bit for each of the four directions (1, 2, 4, 8) whose check fails. */
    public static final int getClipCode(int x, int y, boolean flag1, boolean flag2) {
        int blocked = 0;
        if (!checkDirection(x, y, 1, flag1, flag2)) {
            // blocked is still 0 here, so the increment sets bit 1 just as the ORs below set
            // theirs.
            ++blocked;
        }

        if (!checkDirection(x, y, 2, flag1, flag2)) {
            blocked |= 2;
        }

        if (!checkDirection(x, y, 4, flag1, flag2)) {
            blocked |= 4;
        }

        if (!checkDirection(x, y, 8, flag1, flag2)) {
            blocked |= 8;
        }

        return blocked;
    }

    /**
     * Bit 8 or 4 says whether the target lies to the right or not, and bit 2 or 1 whether it lies
     * below or not. Exactly one bit of each pair is set.
     */
    public static final int computeSideCode(int x, int y, int targetX, int targetY, boolean invert) {
        int code = x < targetX ? 8 : 4;
        code = y < targetY ? code | 2 : code | 1;
        if (invert) {
            // XOR with 15 swaps both pairs, so 8|2 = 10 becomes 4|1 = 5, pointing away from the
            // target.
            code ^= 15;
        } else if ((random.nextInt() & 0x7fffffff) % 101 < 30) {
            code = 15;
        }

        return code;
    }

    /**
     * Only the low four bits, the direction flags, are counted; higher bits are ignored.
     */
    public static final int countSetBits(int mask) {
        int count = 0;

        for (int bit = 0; bit < 4; ++bit) {
            if ((mask & 1 << bit) != 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * A cell counts as taken by a kind-3 unit, an active slot, any spot, or the unit in state[34].
     * Spots carry no active flag, so every spot position is compared.
     */
    public static final boolean isOccupied(int x, int y) {
        for (int unit = 0; unit < 13; ++unit) {
            if (state[969 + unit * 8] == 3 && x == state[969 + unit * 8 + 4] && y == state[969 + unit * 8 + 5]) {
                return true;
            }
        }

        for (int slot = 0; slot < 2; ++slot) {
            if (state[947 + slot * 3] == 1 && x == state[947 + slot * 3 + 1] && y == state[947 + slot * 3 + 2]) {
                return true;
            }
        }

        for (int spot = 0; spot < 4; ++spot) {
            if (x == state[953 + spot * 2] && y == state[953 + spot * 2 + 1]) {
                return true;
            }
        }

        if (x == state[969 + state[34] * 8 + 4] && y == state[969 + state[34] * 8 + 5]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With respawn set, the board rebuild, item spawning and the reset of state[27] are skipped.
     * Only kind-4 units, the start unit and the per-round fields are set again.
     */
    public static final void loadLevel(boolean respawn) {
        if (!respawn) {
            clearBoard();

            int n;
            for (n = 0; n < 2; ++n) {
                // Records in levelData[4] take 46 bytes per level. A cell maps to its pixel
                // centre, so cell 3 with size 16 gives 8 + 48 = 56. A cell of -1 yields a negative
                // x, which marks the slot inactive below.
                state[947 + n * 3 + 1] = (state[1] >> 1) + state[1] * levelData[4][0 + n * 2 + 46 * levelIndex];
                state[947 + n * 3 + 2] = (state[2] >> 1) + state[2] * levelData[4][0 + n * 2 + 1 + 46 * levelIndex];
                if (state[947 + n * 3 + 1] < 0) {
                    state[947 + n * 3] = 0;
                } else {
                    state[947 + n * 3] = 1;
                }
            }

            state[26] = 0;

            // state[26] counts the pairs whose first byte is not -1.
            for (n = 0; n < 4; ++n) {
                state[961 + n * 2] = levelData[4][4 + n * 2 + 46 * levelIndex];
                state[961 + n * 2 + 1] = levelData[4][4 + n * 2 + 1 + 46 * levelIndex];
                if (state[961 + n * 2] != -1) {
                    ++state[26];
                }
            }

            for (n = 0; n < 4; ++n) {
                // The raw byte is stored first. Only non-negative entries are converted to pixel
                // centres and flagged in bit n of state[37], so an unused spot keeps its negative
                // byte.
                state[953 + n * 2] = levelData[4][22 + n * 2 + 46 * levelIndex];
                if (state[953 + n * 2] >= 0) {
                    state[37] |= 1 << n;
                    state[953 + n * 2 + 1] = levelData[4][22 + n * 2 + 1 + 46 * levelIndex];
                    state[953 + n * 2] = (1 + 2 * state[953 + n * 2]) * (state[1] >> 1);
                    state[953 + n * 2 + 1] = (1 + 2 * state[953 + n * 2 + 1]) * (state[2] >> 1);
                    sprites[43].initSprite(4 + n, 17, true);
                }
            }

            state[23] = levelData[4][12 + 46 * levelIndex];
            state[24] = 10 * levelData[4][13 + 46 * levelIndex];

            for (n = 0; n < 4; ++n) {
                int unit = findUnit(0);
                state[969 + unit * 8 + 2] = levelData[4][30 + n * 3 + 46 * levelIndex];
                if (state[969 + unit * 8 + 2] != -1) {
                    state[969 + unit * 8] = 3;
                    state[969 + unit * 8 + 1] = 2;
                    state[969 + n * 8 + 4] = (state[1] >> 1) + state[1] * levelData[4][30 + n * 3 + 1 + 46 * levelIndex];
                    state[969 + n * 8 + 5] = (state[2] >> 1) + state[2] * levelData[4][30 + n * 3 + 2 + 46 * levelIndex];
                    state[969 + unit * 8 + 7] = 308 + unit;
                    sprites[43].initSprite(state[969 + unit * 8 + 7], 5 + state[969 + n * 8 + 2], true);
                }
            }

            // Masking with 255 reads these bytes as 0..255 instead of -128..127.
            state[14] = levelData[4][415] & 255;
            state[15] = levelData[4][416] & 255;
            state[16] = levelData[4][417] & 255;
        }

        // This loop runs on every call, so kind-4 units are added again on respawn.
        for (int n = 0; n < 4; ++n) {
            int unit = findUnit(0);
            state[969 + unit * 8 + 2] = levelData[4][14 + n * 2 + 46 * levelIndex];
            if (state[969 + unit * 8 + 2] != -1) {
                state[969 + unit * 8] = 4;
                state[969 + unit * 8 + 1] = 1;
                state[969 + unit * 8 + 6] = levelData[4][14 + n * 2 + 1 + 46 * levelIndex];
                state[969 + unit * 8 + 7] = 308 + unit;
            }
        }

        state[35] = levelData[4][44 + 46 * levelIndex];
        state[36] = levelData[4][45 + 46 * levelIndex];
        state[34] = findUnit(0);
        state[969 + state[34] * 8] = 1;
        state[969 + state[34] * 8 + 1] = 2;
        // The start cell maps to its centre: cell 3 with size 16 gives 7·8 = 56.
        state[969 + state[34] * 8 + 4] = (1 + 2 * state[35]) * (state[1] >> 1);
        state[969 + state[34] * 8 + 5] = (1 + 2 * state[36]) * (state[2] >> 1);
        state[969 + state[34] * 8 + 6] = levelData[4][414] & 255;
        state[969 + state[34] * 8 + 3] = 1;
        state[969 + state[34] * 8 + 7] = 308 + state[34];
        state[13] = -1;
        if (!respawn) {
            spawnItems();
        }

        sprites[41].initSprite(state[969 + state[34] * 8 + 7], 29, true);
        state[0] = 0;
        state[10] = 0;
        state[18] = 0;
        state[17] = 0;
        state[25] = 20;
        if (!respawn) {
            // This is set only on a fresh load, so a respawn keeps the count that tickTimer has
            // lowered.
            state[27] = 3;
        }

    }

    /**
     * Each call uses up one of state[27]. At zero or below, state[0] becomes 3; otherwise the
     * start unit returns to its start cell and state[30] is set to 50.
     */
    public static final void tickTimer() {
        --state[27];
        if (state[27] <= 0) {
            state[0] = 3;
        } else {
            state[30] = 50;
            state[969 + state[34] * 8 + 1] = 2;
            state[969 + state[34] * 8 + 4] = (1 + 2 * state[35]) * (state[1] >> 1);
            state[969 + state[34] * 8 + 5] = (1 + 2 * state[36]) * (state[2] >> 1);
            state[969 + state[34] * 8 + 3] = 1;
            state[10] = 0;
            sprites[41].initSprite(state[969 + state[34] * 8 + 7], 30, false);
        }
    }

    /** Step 0 sets up, 1 updates, 2 paints, 8 records the level result and 3 releases the resources. */
    public static final void handleState(int stateID) {
        if (stateID == 0) {
            scrollStep = 8;
            // A new zeroed array is made on every setup, so nothing in state survives from an
            // earlier run. The images below persist until step 3.
            state = new int[STATE_FIELD_COUNT];
            state[31] = 320;
            state[30] = 0;
            if (bgImage == null) {
                bgImage = Image.createImage(state[31], state[31]);
                screenGraphics2 = bgImage.getGraphics();
            }

            if (bufferImage == null) {
                // This 120×30 banner is drawn once and later blitted, rotated according to
                // state[1].
                bufferImage = Image.createImage(120, 30);
                backGraphics = bufferImage.getGraphics();
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 120, 30);
                sprites[1].drawWrappedText(backGraphics, "~1" + texts[278], 60, 15, 120, -1, -1, 3, 0, true);
            }

            state[35] = levelData[5][0 + 3 * levelIndex] & 255;
            initLevel();
            state[7] = 5;
            state[5] = 0;
            // These bytes are scaled by 256, matching the >> 8 applied to state[5] when the view
            // advances.
            state[26] = (levelData[5][1 + 3 * levelIndex] & 255) << 8;
            state[27] = (levelData[5][2 + 3 * levelIndex] & 255) << 8;
            state[3] = 1;
            sprites[54].initSprite(4, 25, true);
            sprites[68].initSprite(1, 6, true);
            sprites[68].initSprite(2, 7, true);
            sprites[68].initSprite(3, 8, true);
            state[2] = 0;
            state[1] = 0;
            state[23] = 0;
            queueMusic(13, -1);
            pendingState = -1;
            phase = 7;
            sprites[49].setCurrentIndex(avatar);
            sprites[50].setCurrentIndex(bonusFlag);
            state[49] = 0;
        }
        if (stateID == 1) {
            if (phase != 17) {
                int obj;
                if (state[23] == 0) {
                    updateGame();
                    if (phase == 9 || phase == 8) {
                        state[20] = -1;
                        state[21] = -1;

                        for (obj = 0; obj < state[25]; ++obj) {
                            if (state[50 + obj + 0] == 0) {
                                // A dormant object wakes once its x comes within 60 pixels past
                                // the right edge of the view, state[4] + state[31].
                                if (state[4] + state[31] >= state[50 + obj + 200] - 60) {
                                    state[50 + obj + 0] = 1;
                                }
                            } else if (state[50 + obj + 0] == 1) {
                                updateObject(obj);
                                if (state[50 + obj + 0] == 1 && state[50 + obj + 200] - state[12] >= 0) {
                                    int next;
                                    // state[20] and state[21] track the nearest object at or ahead
                                    // of state[12] and its distance. Types 13 and 14 are never
                                    // chosen.
                                    if (state[20] == -1) {
                                        for (next = obj; next < state[25]; ++next) {
                                            if (state[50 + next + 50] != 13 && state[50 + next + 50] != 14) {
                                                state[20] = next;
                                                state[21] = state[50 + next + 200] - state[12];
                                                break;
                                            }
                                        }
                                    } else if (state[50 + obj + 200] - state[12] < state[21] && state[50 + obj + 50] != 13 && state[50 + obj + 50] != 14) {
                                        state[20] = obj;
                                        state[21] = state[50 + obj + 200] - state[12];
                                    }
                                }
                            }

                            // An object 60 pixels behind the left edge, with its column-100 value
                            // at 0 or less, is retired and counted in state[24]. In mode 2,
                            // spawnObstacle refills its slot.
                            if ((state[50 + obj + 0] == 1 || state[50 + obj + 0] == 2) && state[50 + obj + 200] <= state[4] - 60 && state[50 + obj + 100] <= 0) {
                                state[50 + obj + 0] = 3;
                                ++state[24];
                                if (gameMode == 2) {
                                    spawnObstacle(obj);
                                }
                            }
                        }

                        if (gameMode != 2 && state[23] == 0 && state[24] >= state[25] && state[24] >= state[25] + 1 && state[6] == 1) {
                            state[23] = 1;
                            startGame(true);
                            state[3] = 1;
                            state[5] = 0;
                        }
                    }

                    if (state[3] == 0) {
                        // When state[3] is 0, the view follows state[12] with offset state[16].
                        // When it is 1, the view moves by the 8-bit fixed-point speed in state[5],
                        // so a speed of 384 advances one pixel per tick.
                        state[4] = state[12] - state[16];
                    } else if (state[3] == 1) {
                        state[4] += state[5] >> 8;
                    }
                } else if (state[7] > 0) {
                    setScrollFromPixels(state[14] + state[8], state[15] + state[9]);
                } else if (state[6] == 13) {
                    for (obj = 3; obj < state[25]; ++obj) {
                        if (state[50 + obj + 50] == 7) {
                            state[50 + obj + 200] += state[50 + obj + 100];
                        }
                    }
                }

                state[10] = state[12];
                state[11] = state[13];
                if (state[29] != 0) {
                    // A nonzero state[29] flips sign on each update.
                    state[29] = -state[29];
                }
            }

            updateState();
        }

        if (stateID == 2) {
            // In phase 17 the scene is repainted only when needsRedraw is set; drawOverlay runs
            // either way.
            if (phase != 17 || needsRedraw) {
                drawScene(screenGraphics2);
                if ((phase == 8 || phase == 17 || phase == 6) && !sprites[49].isSpriteFinished(5)) {
                    screenGraphics2.setColor(0);
                    screenGraphics2.fillRect(0, 0, 240, 320);
                }

                if (state[6] != 3) {
                    sprites[49].drawTileFrames(screenGraphics2, 53, state[12] - state[4], 280 + state[30], 0, 0, 0);
                }

                // Draw order sets depth: markers first, then layer-0 objects, the sprite at
                // state[12] with its bar, layer-1 objects, and finally the sprites at object 0 on
                // top.
                for (int obj = 0; obj < 50; ++obj) {
                    if ((state[50 + obj + 0] == 1 || state[50 + obj + 0] == 2 || state[50 + obj + 0] == 4) && state[50 + obj + 50] == 4) {
                        sprites[49].drawTileFrames(screenGraphics2, 53, state[50 + obj + 200] - state[4], 280 + state[30], 0, 0, 0);
                    }
                }

                for (int obj = 0; obj < 50; ++obj) {
                    if (obj != 0 && obj != 1 && (state[50 + obj + 0] == 1 || state[50 + obj + 0] == 2 || state[50 + obj + 0] == 4) && state[50 + obj + 350] == 0) {
                        sprites[54].drawSprite(screenGraphics2, 5 + obj, state[50 + obj + 200] - state[4], state[50 + obj + 250] + state[30], 0, 0, 0);
                        sprites[54].advanceSprite(5 + obj, animateFlag);
                        if (state[50 + obj + 50] == 13) {
                            sprites[2].drawWrappedText(screenGraphics2, texts[279] + " 5", state[50 + obj + 200] - state[4], state[50 + obj + 250] - 10 + state[30], 240, -1, -1, 17, 0, true);
                        } else if (state[50 + obj + 50] == 14) {
                            sprites[2].drawWrappedText(screenGraphics2, texts[279] + " 5", state[50 + obj + 200] - state[4], state[50 + obj + 250] - 32 + state[30], 240, -1, -1, 17, 0, true);
                        }
                    }
                }

                int sequence = sprites[49].getSpriteSequence(0);
                int frame = SpriteSheet.spriteFrames[0];
                sprites[52].drawSpriteAt(screenGraphics2, sequence, frame, state[12] - state[4], state[13] + state[30], 0, 0, 0);
                sprites[49].drawSprite(screenGraphics2, 0, state[12] - state[4], state[13] + state[30], 0, 0, 0);
                sprites[49].advanceSprite(0, animateFlag);
                if (state[6] == 5 && phase == 9) {
                    sprites[49].drawTileFrames(screenGraphics2, 54, state[12] - state[4] - 25, state[13] - 46 + state[30], 0, 0, 0);
                    screenGraphics2.setColor(16711680);
                    // The bar is 42 pixels tall at 100 and grows upward. A state[22] of 50 gives
                    // 21 pixels, starting 21 pixels below the top.
                    int barHeight = 42 * state[22] / 100;
                    screenGraphics2.fillRect(state[12] - state[4] - 25, state[13] - 46 + 42 - barHeight + state[30], 4, barHeight);
                }

                for (int obj = 0; obj < 50; ++obj) {
                    if ((state[50 + obj + 0] == 1 || state[50 + obj + 0] == 2 || state[50 + obj + 0] == 4) && state[50 + obj + 350] == 1) {
                        sprites[54].drawSprite(screenGraphics2, 5 + obj, state[50 + obj + 200] - state[4], state[50 + obj + 250] + state[30], 0, 0, 0);
                        sprites[54].advanceSprite(5 + obj, animateFlag);
                    }
                }

                int companionSequence = sprites[49].getSpriteSequence(5);
                int companionFrame = SpriteSheet.spriteFrames[5];
                sprites[51].drawSpriteAt(screenGraphics2, 0, companionFrame, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                sprites[50].drawSpriteAt(screenGraphics2, 0, companionFrame, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                sprites[53].drawSpriteAt(screenGraphics2, 0, companionFrame, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                sprites[49].drawSprite(screenGraphics2, 5, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                sprites[49].advanceSprite(5, animateFlag);
                sprites[52].drawSpriteAt(screenGraphics2, companionSequence, companionFrame, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                if (state[4] < 1000) {
                    sprites[49].drawSprite(screenGraphics2, 6, state[251] - state[4], state[301] + state[30], 0, 0, 0);
                    sprites[49].advanceSprite(6, animateFlag);
                    sprites[55].drawSprite(screenGraphics2, 7, state[252] - state[4], state[302] + state[30], 0, 0, 0);
                    sprites[55].advanceSprite(7, animateFlag);
                }

                drawSceneFrame(screenGraphics);

                if (state[6] == 9 && state[22] == 0) {
                    screenGraphics.setColor(0);
                    if (state[1] == 2 || state[1] == 0) {
                        screenGraphics.fillRect(0, 145, 240, 30);
                        if (state[1] == 2) {
                            // The transform argument is a MIDP Sprite transform: 3 rotates 180°,
                            // while 5 and 6 rotate 90° and 270°, turning the banner into a 30×120
                            // strip for the vertical bar.
                            screenGraphics.drawRegion(bufferImage, 0, 0, 120, 30, 3, 60, 145, 0);
                        } else {
                            screenGraphics.drawRegion(bufferImage, 0, 0, 120, 30, 0, 60, 145, 0);
                        }
                    } else {
                        screenGraphics.fillRect(105, 0, 30, 320);
                        if (state[1] == 3) {
                            screenGraphics.drawRegion(bufferImage, 0, 0, 120, 30, 5, 105, 100, 0);
                        } else {
                            screenGraphics.drawRegion(bufferImage, 0, 0, 120, 30, 6, 105, 100, 0);
                        }
                    }
                }

                screenGraphics.setClip(0, 0, 240, 320);
                // Here state[34] counts down the frames a popup stays on screen. When it reaches
                // 0, the popup position is cleared.
                if (state[34] > 0 && phase == 8) {
                    --state[34];
                    if (state[47] > 0 && state[48] > 0) {
                        drawPopup(screenGraphics, texts[233 + state[33]], 2, true, state[47], state[48], 0, 86, 2);
                    }

                    if (state[34] == 0) {
                        state[47] = 0;
                        state[48] = 0;
                    }
                }

                if (gameMode == 2) {
                    // Distance in metres is (state[4] − 100) / 10, so 1350 shows 125; values at or
                    // below 100 show 0.
                    sprites[1].drawWrappedText(screenGraphics, "~1" + (state[4] > 100 ? (state[4] - 100) / 10 : 0) + "~" + 0 + " M / " + "~" + 2 + bestScores[1] + "~" + 0 + " M", 120, 310, 240, -1, -1, 3, 0, true);
                } else if (phase != 8 && phase != 6 && phase != 17) {
                    sprites[49].drawTileFrames(screenGraphics, 55, 15, 310, 0, 0, 0);
                    sprites[49].drawTileFrames(screenGraphics, 56, 219, 310, 0, 0, 0);
                    // The guard on state[37] avoids a division by zero. The marker moves across
                    // 200 pixels starting at x 19.
                    sprites[52].drawTileFrames(screenGraphics, 49, 19 + (state[37] > 0 ? (state[4] - state[36]) * 200 / state[37] : 0), 310, 0, 0, 0);
                }

                for (int life = 0; life < state[7]; ++life) {
                    sprites[54].drawSprite(screenGraphics, 4, 13 + life * 16, 7, 0, 0, 0);
                }

                sprites[54].advanceSprite(4, animateFlag);
                if (state[6] == 9 && state[22] == 1) {
                    sprites[68].drawSprite(screenGraphics, 3, 0, 0, 0, 0, 0);
                    sprites[68].advanceSprite(3, animateFlag);
                }

                sprites[68].drawSprite(screenGraphics, 1, 130, 7, 0, 0, 0);
                sprites[68].advanceSprite(1, animateFlag);
                sprites[68].drawSprite(screenGraphics, 2, 200, 7, 0, 0, 0);
                sprites[68].advanceSprite(2, animateFlag);
            }

            drawOverlay(screenGraphics);
        }

        if (stateID == 8 && gameMode != 2) {
            // 10 − (5 − lives) equals 5 + state[7], so 3 lives left selects level index 8.
            setLevelIndex(10 - (5 - state[7]));
            if (gameMode == 0) {
                totalScore += getTargetTime();
                totalBonus += getTargetScore();
            }
        }

        if (stateID == 3) {
            stopPlayer();
            // Dropping these references makes the next step 0 create the images again.
            state = null;
            screenGraphics2 = null;
            bgImage = null;
            backGraphics = null;
            bufferImage = null;
        }
    }

    public static final void initLevel() {
        int obj;
        if (gameMode == 2) {
            state[38] = -1;
            state[39] = -1;
            state[40] = 800;
            state[41] = 20;
            state[42] = 30;
            state[43] = 0;
            state[44] = 0;
            state[46] = (levelData[5][30] & 255) * 10;
            // 47 obstacles plus the three fixed objects fill all 50 entries of each column.
            state[25] = 47;

            for (obj = 0; obj < state[25]; ++obj) {
                spawnObstacle(obj + 3);
                // The 5000 offset places these objects beyond the start of the run, as with the
                // level positions below.
                state[50 + obj + 3 + 200] += 5000;
            }

            state[40] += 5000;
        } else {
            // The first four entries of each column are a header and are skipped. There must be at
            // most 47 level objects, or they spill into the next column band.
            state[25] = levelData2[9 + levelIndex][0].length - 4;
            int position = 5000;

            for (obj = 0; obj < state[25]; ++obj) {
                // Positions accumulate each gap times 10, so gaps of 3 and 5 give 5030 and 5080.
                position += levelData2[9 + levelIndex][1][obj + 4] * 10;
                if (gameMode == 1 && (levelData2[9 + levelIndex][0][obj + 4] == 13 || levelData2[9 + levelIndex][0][obj + 4] == 14)) {
                    // In mode 1, types 13 and 14 start retired and are already counted in
                    // state[24].
                    state[50 + obj + 3 + 0] = 3;
                    ++state[24];
                } else {
                    state[50 + obj + 3 + 0] = 0;
                }

                state[50 + obj + 3 + 50] = levelData2[9 + levelIndex][0][obj + 4];
                state[50 + obj + 3 + 200] = position;
                // Stored heights are measured upward from the baseline at 280.
                state[50 + obj + 3 + 250] = 280 - levelData2[9 + levelIndex][2][obj + 4];
                playCharacterAnim(state[50 + obj + 3 + 50], obj + 3);
            }

            state[37] = -position;
        }

        // Objects 0 to 2 are fixed and set up here; objects 1 and 2 start at x -300.
        state[50] = 2;
        state[100] = 2;
        state[250] = 120;
        state[300] = 143;
        state[8] = 0;
        setScrollFromUnits(-100, 280);
        state[6] = 5;
        state[19] = 0;
        sprites[49].initSprite(0, 4, true);
        sprites[49].initSprite(5, 20, false);
        state[51] = 1;
        state[101] = 11;
        state[151] = 0;
        state[251] = -300;
        state[301] = 280;
        sprites[49].initSprite(6, 21, true);
        state[52] = 1;
        state[102] = 11;
        state[152] = 0;
        state[252] = -300;
        state[302] = 100;
        sprites[55].initSprite(7, 0, true);
        // This counts the three fixed objects, since level objects sit at obj + 3.
        state[25] += 3;
    }
}
