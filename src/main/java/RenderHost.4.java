import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderHost extends Canvas implements Runnable {
    public static Random random = new Random();
    public static long frameTime;
    public static int timeLimit = 22000;
    public static Graphics screenGraphics;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static short[] frameOffsetsX;
    public static short[] frameOffsetsY;
    public static int[] colorTable;
    public static final int[] gameKeyCodes;
    public static final int[] gameKeyMasks;
    public static final int[] softKeyCodes;
    public static boolean paused;
    public static int frameCounter;
    public static ScreenSprite[] sprites;
    public static byte[][] levelData;
    public static byte[][] resourceData;
    public static String[] texts;
    public static int gameMode;
    public static int totalScore;
    public static int totalBonus;
    public static byte currentLevel;
    public static int phase;
    public static int selectedCharacter;
    public static boolean animationTick;
    public static int[] bestScores;
    public static byte[][] entityHeights;
    public static byte[] characterHeights;
    public static byte[] characterRadii;
    public static short[] characterOffsets;
    public static int introVariant;
    public static Graphics gameGraphics;
    public static int keyPressedFlags;
    public static int keyReleasedFlags;
    public static int keyRepeatFlags;
    public static int keyStateFlags;
    public static boolean forceRedraw;
    public static int[] state;

    // event: 0 init, 1 update, 2 paint, 8 level result, 3 dispose
    public static final void gameScreen(int event) {
        if (event == 0) {
            state = new int[1636];
            // Each level has a 37-byte record in levelData[3]: width, length and segment length
            // range are stored scaled down by 10, 1000 and 10.
            state[6] = 10 * (levelData[3][0 + 37 * currentLevel] & 0xff);
            state[7] = 1000 * (levelData[3][1 + 37 * currentLevel] & 0xff);
            state[8] = 10 * (levelData[3][2 + 37 * currentLevel] & 0xff);
            state[9] = 10 * (levelData[3][3 + 37 * currentLevel] & 0xff);
            state[61] = 0;
            state[62] = 0;
            state[64] = 0;
            state[63] = state[6] >> 1;
            prepareLevel();
            state[19] = (levelData[3][4 + 37 * currentLevel] & 0xff) << 8;
            state[20] = levelData[3][5 + 37 * currentLevel] & 0xff;
            state[21] = (levelData[3][6 + 37 * currentLevel] & 0xff) << 8;
            state[22] = (levelData[3][7 + 37 * currentLevel] & 0xff) << 8;
            for (int n = 0; n < 3; n++) {
                state[65 + n] = levelData[3][8 + n + 37 * currentLevel] & 0xff;
            }
            state[23] = levelData[3][11 + 37 * currentLevel] & 0xff;
            state[24] = levelData[3][12 + 37 * currentLevel] & 0xff;
            state[26] = levelData[3][13 + 37 * currentLevel] & 0xff;
            state[27] = levelData[3][14 + 37 * currentLevel] & 0xff;
            state[28] = levelData[3][15 + 37 * currentLevel] & 0xff;
            state[29] = levelData[3][16 + 37 * currentLevel] & 0xff;
            for (int n = 0; n < 3; n++) {
                state[73 + n] = levelData[3][17 + n + 37 * currentLevel] & 0xff;
            }
            state[53] = state[73];
            for (int n = 0; n < 5; n++) {
                if ((levelData[3][20 + n + 37 * currentLevel] & 0xff) == 1) {
                    // |= works because the array was just allocated with zeros. Only a byte equal
                    // to exactly 1 sets a flag.
                    state[34] |= 1 << n;
                }
            }
            for (int n = 0; n < 3; n++) {
                if ((levelData[3][28 + n + 37 * currentLevel] & 0xff) == 1) {
                    state[35] |= 1 << n;
                }
            }
            // These two bytes are read at fixed offsets, not per level; they are the horizontal
            // acceleration and friction in 8.8 fixed point.
            state[36] = (levelData[3][364] & 0xff) << 8;
            state[37] = (levelData[3][365] & 0xff) << 8;
            initTerrain();
            sprites[33].setAnimation(6, 0, true);
            state[57] = 0;
            sprites[34].setAnimation(7, 16, true);
            state[60] = 0;
            // Masking the sign bit keeps the remainder non-negative, so the value is 0 or 1 as
            // setPalette(1 - introVariant) needs.
            introVariant = (random.nextInt() & 0x7fffffff) % 2 + 0;
            sprites[36].setAnimation(8, 31, true);
            sprites[36].setAnimation(10, 32, true);
            state[10] = 0;
            sprites[34].setAnimation(1, 17, false);
            state[14] = state[6] >> 1;
            state[15] = characterOffsets[state[11]];
            // Camera x puts the centred player at screen x 120 on the 240 px screen.
            state[1] = state[14] - 120;
            state[2] = 0;
            state[13] = state[19];
            state[25] = state[2];
            state[0] = 0;
            state[38] = -1;
            state[40] = 5;
            playMusic(9, -1);
            sprites[38].setAnimation(3, 4, false);
            sprites[34].setPalette(selectedCharacter);
            sprites[38].setPalette(selectedCharacter);
            // Update logic below runs only in phase 9, which this init does not set.
            phase = 7;
        }
        if (event == 1) {
            if (phase == 9) {
                state[59]++;
                // intro sequence
                if (state[0] == 0) {
                    if (state[59] == 2) {
                        state[51] = 152;
                        state[50] = 62;
                    } else if (state[59] == 36) {
                        state[51] = 153;
                        state[50] = 62;
                    } else if (state[59] == 70) {
                        sprites[34].setAnimation(1, 0, false);
                    } else if (state[59] == 71) {
                        state[0] = 1;
                        state[51] = 154 + ((random.nextInt() & 0x7fffffff) % 5 + 0);
                    }
                }
                if (state[0] != 1 && state[0] != 4) {
                    if (state[0] == 7) {
                        // Post-decrement: a count of N waits N+1 frames before play resumes.
                        if (state[54]-- == 0) {
                            state[0] = 1;
                        }
                    } else if (state[0] != 2 && state[0] != 5) {
                        if (state[0] == 3) {
                            int frame = sprites[38].getCurrentFrame(4);
                            boolean done = sprites[38].isAnimationDone(4);
                            // Frame 2 finishing switches to animation 3 and shows frame 18. Frame
                            // 3 finishing ends the level as a failure.
                            if (frame == 2 && done) {
                                sprites[38].setAnimation(4, 3, false);
                                state[56] = 1;
                            } else if (frame == 3 && done) {
                                state[41] = 1;
                                state[0] = 6;
                            }
                        } else if (state[0] == 6) {
                            if (gameMode == 2) {
                                finishLevel(updateRecord(0, state[10]));
                            } else {
                                finishLevel(state[41] == 0);
                            }
                        }
                    } else {
                        // state[41] is 0 for a successful finish (state 2) and 1 otherwise;
                        // finishLevel receives true only for 0.
                        state[41] = state[0] == 2 ? 0 : 1;
                        state[0] = 6;
                    }
                } else {
                    if (state[0] == 1) {
                        updatePlayer();
                    }
                    checkWallCollision();
                    updateObstacles();
                    updateCollectibles();
                    updateCamera();
                    if (state[0] == 4 && sprites[34].isAnimationDone(1)) {
                        // After the state 4 animation, the player y is re-placed relative to the
                        // camera before play resumes.
                        state[15] = state[2] + characterOffsets[state[11]];
                        state[0] = 1;
                        playHitEffect(true);
                        setCombo(false, 0);
                    }
                    // These timers fall every frame without a floor. Checks elsewhere rely on
                    // negative values meaning "expired", so they must not be clamped at zero.
                    state[38]--;
                    state[42]--;
                    state[43]--;
                    state[5]--;
                    // screen shake
                    if (state[38] > 0) {
                        // Shake alternates +4/-4 px each frame. Setting state[38] to 10 gives nine
                        // shaking frames.
                        state[39] = 4 * (state[38] % 2 == 0 ? 1 : -1);
                    } else {
                        state[39] = 0;
                    }
                }
            }
            finishUpdate();
        }
        if (event == 2) {
            if (phase != 17 || forceRedraw) {
                Graphics graphics = gameGraphics;
                // In state 7 everything is still drawn but no animation advances.
                int animate = state[0] != 7 ? 1 : 0;
                graphics.setColor(13887473);
                graphics.fillRect(0, 0, 240, 320);
                int bgX = -(state[1] % 112);
                int bgY = -(state[2] % 96);
                // Tiles are 112x96. Pulling the start left whenever it is above -4 keeps the 4 px
                // shake from uncovering the left or top edge. A negative camera makes % negative
                // and is handled here too; e.g. camera 0 starts at -112.
                if (bgX > -4) {
                    bgX -= 112;
                }
                if (bgY > -4) {
                    bgY -= 96;
                }
                for (int y = bgY; y < 416; y += 96) {
                    for (int x = bgX; x < 352; x += 112) {
                        sprites[33].drawFrame(graphics, 2, x + state[39], y + state[39], 0, 0, 0);
                    }
                }
                drawDecorations(graphics);
                updateEffects();
                drawLayer(graphics, 0);
                drawLayer(graphics, 1);
                drawWalls(graphics, false);
                int playerX = state[14] - state[1];
                int playerY = state[15] - state[2];
                if (state[0] == 1 || state[0] == 4 || state[0] == 7 || state[0] == 0) {
                    int frame = sprites[34].getCurrentFrame(1);
                    int timer = ScreenSprite.frameTimers[1];
                    sprites[35].drawAnimationFrame(graphics, frame, timer, playerX + state[39], playerY + state[39], 0, 0, 0);
                    sprites[34].drawAnimation(graphics, 1, playerX + state[39], playerY + state[39], 0, 0, 0);
                    if (animate != 0) {
                        sprites[34].animate(1, animationTick);
                    }
                    // The effect shows on 4 of 11 frames once the collected count passes
                    // state[65].
                    if (state[10] > state[65] && state[0] != 4 && (random.nextInt() & 0x7fffffff) % 11 + 0 > 6) {
                        sprites[34].drawAnimation(graphics, 7, playerX + state[39] + state[58],
                                playerY + state[39] - (characterHeights[state[11]] - 0) + state[57], 0, 0, 0);
                        sprites[34].animate(7, animationTick);
                    }
                    if (state[5] > 0 && state[4] != 0) {
                        // A popup value of 99 grants a life instead of showing text.
                        if (state[4] == 99) {
                            state[40]++;
                            state[4] = 0;
                        }
                        // The sign is written separately so a negative value never prints as "--".
                        String text = state[4] > 0 ? new StringBuffer().append("+").append(state[4]).toString()
                                : new StringBuffer().append("-").append(-state[4]).toString();
                        if (state[4] != 0) {
                            sprites[1].setPalette(2);
                            sprites[1].drawText(graphics, text, playerX,
                                    playerY - characterRadii[state[11]] - (5 - state[5]) * 3, 3);
                        }
                    }
                    if (state[0] == 4) {
                        sprites[34].drawAnimation(graphics, 2, playerX + state[39], playerY + state[39], 0, 0, 0);
                        if (animate != 0) {
                            sprites[34].animate(2, animationTick);
                        }
                        // Entities use 12 ints each from state[116]; fields 6 and 7 hold x and y.
                        sprites[37].drawFrame(graphics, 4, state[116 + state[49] * 12 + 6] - state[1] + state[39],
                                state[116 + state[49] * 12 + 7] - state[2] + state[39], 0, 0, 0);
                    }
                    if (state[2] < state[87] && state[0] != 4 && state[59] < 101 && state[59] > 71) {
                        sprites[40].drawFrame(graphics, 1, playerX + state[39] - characterRadii[state[11]] + 3,
                                playerY + state[39] - (characterRadii[state[11]] >> 1), 0, 0, 0);
                        sprites[40].drawFrame(graphics, 0, playerX + state[39] + characterRadii[state[11]] + 3,
                                playerY + state[39] - (characterRadii[state[11]] >> 1), 0, 0, 0);
                    }
                }
                drawLayer(graphics, 2);
                drawWalls(graphics, true);
                if (state[0] == 0) {
                    sprites[36].setPalette(introVariant);
                    // After frame 1 the intro figures slide down 10 px per frame.
                    sprites[36].drawAnimation(graphics, 8, 120, 150 + (state[59] > 1 ? 10 * (state[59] - 1) : 0), 0, 0, 0);
                    sprites[36].animate(8, animationTick);
                    sprites[36].setPalette(1 - introVariant);
                    sprites[36].drawAnimation(graphics, 10, 120, 150 + (state[59] > 1 ? 10 * (state[59] - 1) : 0), 0, 0, 0);
                    sprites[36].animate(10, animationTick);
                }
                if (!sprites[38].isAnimationDone(3)) {
                    sprites[38].drawAnimation(graphics, 3, state[47] - state[1] + state[39], state[48] - state[2] + state[39], 0, 0, 0);
                    if (animate != 0) {
                        sprites[38].animate(3, animationTick);
                    }
                }
                if (state[0] == 3) {
                    int frame = sprites[38].getCurrentFrame(4);
                    int timer = ScreenSprite.frameTimers[4];
                    sprites[39].drawAnimationFrame(graphics, frame, timer, playerX + state[39], playerY + state[39], 0, 0, 0);
                    sprites[38].drawAnimation(graphics, 4, playerX + state[39], playerY + state[39], 0, 0, 0);
                    if (animate != 0) {
                        sprites[38].animate(4, animationTick);
                    }
                }
                if (state[56] == 1) {
                    sprites[38].drawFrame(graphics, 18, playerX + state[39], playerY + state[39], 0, 0, 0);
                }
                // lives
                if (state[40] == 1) {
                    sprites[33].drawAnimation(graphics, 6, 5, 5, 0, 0, 0);
                    if (animate != 0) {
                        sprites[33].animate(6, animationTick);
                    }
                } else {
                    for (int n = 0; n < state[40]; n++) {
                        sprites[33].drawFrame(graphics, 3, 5 + 16 * n, 5, 0, 0, 0);
                    }
                }
                if (gameMode == 2) {
                    sprites[1].drawText(gameGraphics,
                            new StringBuffer().append("~1").append(state[10]).append("~").append(0).append("/").append("~")
                            .append(2).append(bestScores[0]).toString(), 230, 15, 10);
                } else {
                    sprites[1].drawText(gameGraphics,
                            new StringBuffer().append("~0").append(texts[123]).append(" ~").append(2).append(state[10])
                            .append("~").append(0).append("/").append("~").append(1).append(state[23]).toString(), 230, 15,
                            10);
                }
                // progress bar
                if (gameMode != 2) {
                    graphics.setColor(0);
                    graphics.drawRect(221, 50, 5, 250);
                    graphics.setColor(16776960);
                    graphics.fillRect(222, 51, 4, 249);
                    int markerY;
                    // The player can go up to 160 px past the level length, so the marker is
                    // clamped to the bottom of the 250 px bar. For example, halfway down gives 50
                    // + 125 = 175.
                    if ((markerY = 50 + state[15] * 250 / state[7]) > 300) {
                        markerY = 300;
                    }
                    sprites[38].drawFrame(graphics, 20, 223, 300, 0, 0, 0);
                    sprites[38].drawFrame(graphics, 21 + state[11], 223, markerY, 0, 0, 0);
                }
                if (state[0] == 1 || state[0] == 0) {
                    state[50]--;
                    if (state[50] < 0 && state[0] != 0) {
                        state[50] = 62;
                        int textId;
                        // The next text is re-rolled until it differs from the current one, out of
                        // 5 choices.
                        do {
                            textId = 154 + ((random.nextInt() & 0x7fffffff) % 5 + 0);
                        } while (state[51] == textId);
                        state[51] = textId;
                    }
                    // The bubble shows only in the first half of its 62-frame cycle and not within
                    // the last screen of the level.
                    if (state[2] < state[7] - 320 && state[50] > 31) {
                        drawSpeechBubble(graphics, texts[state[51]], 2, false, playerX,
                                playerY - 2 * characterRadii[state[11]] - 5, 10, 70, 0);
                    }
                }
                drawOverlay(graphics);
            }
            flushScreen(gameGraphics);
        }
        if (event == 8 && gameMode != 2) {
            // The player has not passed the finish line (length + 160), so the lowest result is
            // shown. Otherwise thresholds in bytes 31-35 are tried from the best result down, and
            // the first one met wins.
            if (state[15] <= state[7] + 160) {
                showResult(5);
            } else if (state[10] >= (levelData[3][31 + 37 * currentLevel] & 0xff)) {
                showResult(10);
            } else if (state[10] >= (levelData[3][32 + 37 * currentLevel] & 0xff)) {
                showResult(9);
            } else if (state[10] >= (levelData[3][33 + 37 * currentLevel] & 0xff)) {
                showResult(8);
            } else if (state[10] >= (levelData[3][34 + 37 * currentLevel] & 0xff)) {
                showResult(7);
            } else if (state[10] >= (levelData[3][35 + 37 * currentLevel] & 0xff)) {
                showResult(6);
            } else {
                showResult(5);
            }
            if (gameMode == 0) {
                // Running totals are kept only in mode 0.
                totalScore += levelScore();
                totalBonus += levelBonus();
            }
        }
        if (event == 3) {
            unloadResources();
            // After dispose, any event other than 0 fails until init runs again.
            state = null;
        }
    }

    public static final void updatePlayer() {
        // Random offset in 0..height-16. A character height of 15 makes the divisor zero, so
        // heights must be at least 16.
        state[57] = (random.nextInt() & 0x7fffffff) % (characterHeights[state[11]] - 0 - 16 - 0 + 1) + 0;
        // Random offset in -(h/2-5)..(h/2-5), e.g. h = 30 gives -10..10.
        state[58] = (random.nextInt() & 0x7fffffff) % (characterHeights[state[11]] / 2 - 5 - -(characterHeights[state[11]] / 2 - 5) + 1) + -(characterHeights[state[11]] / 2 - 5);
        state[16] = state[14];
        state[17] = state[15];
        // While finishing, stunned by a hit (state[42]) or with state[60] set, all key flags are
        // cleared so the player cannot steer.
        if (state[0] == 2 || state[42] > 0 || state[60] != 0) {
            keyPressedFlags = 0;
            keyRepeatFlags = 0;
            keyReleasedFlags = 0;
            keyStateFlags = 0;
        }
        int accel = 0;
        // left / right keys
        if ((keyStateFlags & 0x8010) != 0 && state[12] > -state[21]) {
            accel = -state[36];
        } else if ((keyStateFlags & 0x10040) != 0 && state[12] < state[21]) {
            accel = state[36];
        }
        if (accel != 0) {
            // When the key pushes the same way the player already moves, the step is tripled; from
            // rest or against the motion it is applied once, so turning is slower than speeding
            // up.
            state[12] += state[12] * accel > 0 ? accel * 3 : accel;
        } else if (state[12] != 0) {
            state[12] += (state[12] > 0 ? -1 : 1) * state[37];
        }
        if (state[12] > state[21]) {
            state[12] = state[21];
        } else if (state[12] < -state[21]) {
            state[12] = -state[21];
        }
        int wallX = terrainLeftAt(state[7]);
        if (state[60] != 0) {
            // With state[60] set, the speed is forced full toward the channel centre measured at
            // the level end. It flips once the offset reaches the max speed in pixels.
            if (state[14] - wallX - (state[6] >> 1) >= state[21] >> 8) {
                state[12] = -state[21];
            } else if (state[14] - wallX - (state[6] >> 1) <= -state[21] >> 8) {
                state[12] = state[21];
            }
        }
        // Gravity is quadrupled while moving up (negative speed), so rises die out faster than
        // falls build. state[20] is not shifted, so it adds raw 1/256 px units per frame.
        state[13] += state[13] < 0 ? state[20] << 2 : state[20];
        if (state[13] > state[22]) {
            state[13] = state[22];
        }
        // Speeds are 8.8 fixed point; shifting by 8 turns them into whole pixels, rounding toward
        // minus infinity.
        state[14] += state[12] >> 8;
        // Vertical movement stops once past the finish line, except in mode 2, which has no
        // finish.
        if (state[15] <= state[7] + 160 || gameMode == 2) {
            state[15] += state[13] >> 8;
        }
        collideWithEntities();
        int animation = 0;
        if (sprites[34].isAnimationDone(1)) {
            if (state[12] == 0) {
                // Animation sets start at 0 (still), 3 (hit), 6 (right) and 9 (left), each with
                // one entry per character. state[11] must stay below 3 or it reads the next set.
                sprites[34].setAnimation(1, 0 + state[11], false);
            } else if (state[12] < 0) {
                sprites[34].setAnimation(1, 9 + state[11], false);
            } else {
                sprites[34].setAnimation(1, 6 + state[11], false);
            }
        }
        // Crossing the finish line ends the run as state 2 if the collected count reaches the
        // target in state[23], else as state 5.
        if (gameMode != 2 && state[15] > state[7] + 160) {
            state[0] = state[10] >= state[23] ? 2 : 5;
        }
    }

    public static final void initTerrain() {
        int index = 0;
        state[76] = 1;
        // Segment 0 is flat (slope 1) at x 0, y 0, with a random length; segments 1-9 are built
        // from it.
        state[77] = (random.nextInt() & 0x7fffffff) % (state[9] - state[8] + 1) + state[8];
        state[78] = 0;
        state[79] = 0;
        for (int segment = 1; segment < 10; segment++) {
            generateTerrainSegment(segment);
        }
        state[46] = 0;
    }

    // each of the 10 ring-buffered segments: slope, length, x, start y
    public static final void generateTerrainSegment(int segment) {
        // Wraps indexes down to -10 so callers can pass segment - 1.
        if (segment < 0) {
            segment += 10;
        }
        int previous;
        if ((previous = segment - 1) < 0) {
            previous += 10;
        }
        // Slope is 0, 1 or 2, so slope - 1 is -1, 0 or 1. The next segment's x moves by half its
        // length that way, e.g. slope 2 and length 100 move it +50.
        state[76 + segment * 4 + 0] = (random.nextInt() & 0x7fffffff) % 3 + 0;
        state[76 + segment * 4 + 1] = (random.nextInt() & 0x7fffffff) % (state[9] - state[8] + 1) + state[8];
        state[76 + segment * 4 + 2] = state[76 + previous * 4 + 2] + (state[76 + previous * 4 + 0] - 1) * state[76 + previous * 4 + 1] * 20 / 40;
        // Segments are stacked end to end: each starts where the previous one's y range stops.
        state[76 + segment * 4 + 3] = state[76 + previous * 4 + 3] + state[76 + previous * 4 + 1];
    }

    public static final void checkWallCollision() {
        int wallX = terrainLeftAt(state[15] - characterRadii[state[11]]);
        int hit = 0;
        // The wall is tested at the player's top edge. The player is put back 10 px inside and
        // sent away at full speed, so he does not stick to the wall.
        if (state[14] - characterRadii[state[11]] < wallX) {
            hit = 1;
            state[14] = wallX + characterRadii[state[11]] + 10;
            state[12] = state[21];
            state[47] = wallX;
        } else if (state[14] + characterRadii[state[11]] > wallX + state[6]) {
            hit = 1;
            state[14] = wallX + state[6] - characterRadii[state[11]] - 10;
            state[12] = -state[21];
            state[47] = wallX + state[6];
        }
        if (hit != 0) {
            sprites[34].setAnimation(1, 3 + state[11], false);
            // A wall hit halves vertical speed, starts 10 frames of shake and input lock, and
            // allows the hit sound at most once per 25 frames.
            state[13] = state[13] >> 1;
            state[38] = 10;
            state[42] = 10;
            if (state[43] < 0) {
                playHitEffect(false);
                state[43] = 25;
            }
            state[48] = state[15] - characterRadii[state[11]];
            sprites[38].setAnimation(3, 4, false);
        }
    }

    public static final int findSegment(int y) {
        for (int segment = 0; segment < 10; segment++) {
            int next;
            if ((next = segment + 1) >= 10) {
                next -= 10;
            }
            if (y >= state[76 + segment * 4 + 3] && y < state[76 + next * 4 + 3]) {
                return segment;
            }
        }
        return -1;
    }

    public static final int terrainLeftAt(int y) {
        int segment = findSegment(y);
        // Wall x is interpolated inside the segment, e.g. start x 40, start y 1000, slope 0, y
        // 1100 gives 40 - 50 = -10. y must lie inside one of the ten buffered segments.
        return state[76 + segment * 4 + 2] + (y - state[76 + segment * 4 + 3]) * (state[76 + segment * 4 + 0] - 1) * 20 / 40;
    }

    public static final boolean bounceOffEntity(int entity) {
        // Bounces need state[43] below -1, i.e. at least two frames after the 25-frame cooldown
        // ran out. They never happen during state 4.
        if (state[0] != 4 && state[43] < -1) {
            byte radius = characterRadii[state[11]];
            byte height = entityHeights[state[116 + entity * 12 + 1]][state[116 + entity * 12 + 3]];
            int targetX = state[116 + entity * 12 + 6];
            int targetY = state[116 + entity * 12 + 7] - height;
            int angle = angleTo(state[14], state[15], targetX, targetY);
            // The velocity is reflected about the direction to the target. The constants 90 and
            // 180 imply angles in degrees, and sin results are shifted by 12, i.e. scaled by 4096.
            int bounceAngle = 2 * angle + 180 - angleTo(0, 0, state[12], state[13]);
            int speed = isqrt((long) (state[12] * state[12] + state[13] * state[13]));
            // The reflected speed keeps 160% sideways and 60% vertically.
            state[12] = (speed * sin(bounceAngle) >> 12) * 160 / 100;
            state[13] = (speed * sin(90 - bounceAngle) >> 12) * 60 / 100;
            if (state[43] < 0) {
                playHitEffect(false);
            }
            state[38] = 10;
            state[42] = 10;
            state[43] = 25;
            sprites[34].setAnimation(1, 3 + state[11], false);
            state[47] = state[14] + (radius * sin(angle) >> 12);
            state[48] = state[15] + (radius * sin(90 - angle) >> 12);
            sprites[38].setAnimation(3, 4, false);
            return true;
        }
        // A contact seen on the exact frame the cooldown reaches -1 pushes it to 4 instead of
        // bouncing. A touch that lasts through the cooldown therefore waits five more frames each
        // time.
        if (state[43] == -1) {
            state[43] += 5;
        }
        return false;
    }

    public static final void drawWalls(Graphics graphics, boolean front) {
        int count = 0;
        for (int rowY = state[2] - state[2] % 40; rowY < state[2] + 320 + 40; rowY += 40) {
            // Rows above the player are drawn before him and the others after, so nearer wall rows
            // overlap the sprite.
            if (front && rowY >= state[15] || !front && rowY < state[15]) {
                // Alternate rows are shifted ±5 px to stagger the wall tiles.
                int shift = 5 * ((rowY / 40 & 1) == 1 ? -1 : 1);
                int wallX;
                for (int x = (wallX = terrainLeftAt(rowY)) - state[1] - 40; x > -70; x -= 70) {
                    sprites[33].drawFrame(graphics, 0, x + shift + state[39], rowY - state[2] + state[39], 0, 0, 0);
                }
                for (int x = wallX + state[6] - state[1] + 40; x < 310; x += 70) {
                    sprites[33].drawFrame(graphics, 0, x + shift + state[39], rowY - state[2] + state[39], 1, 0, 0);
                }
            }
        }
    }
}
