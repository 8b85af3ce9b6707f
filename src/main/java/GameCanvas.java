import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    public static long frameTime = 0L;
    public static int delay2 = 22000;
    public static Graphics graphics;
    public static Image bufferImage;
    public static Graphics backGraphics;
    public static int[] intTableA;
    public static byte[] byteBuffer;
    public static int[] enemyData;
    public static int[] bulletData;
    public static byte[] soundData;
    public static int counter;
    public static int[] cellValues;
    public static final int[] colorTable2;
    public static SpriteSheet[] sprites;
    public static byte[][] levelData;
    public static String[] texts;
    public static boolean paused3;
    public static int healthPoints;
    public static int gameMode;
    public static boolean paused1;
    public static boolean cheatEnabled;
    public static int timer;
    public static long lastUpdateTime;
    public static boolean dirty;
    public static int stageIndex;
    public static boolean isContinue;
    public static boolean isGameOver;
    public static int coinCount;
    public static int chosen;
    public static int counterAm;
    public static int coins;
    public static byte defaultLevel;
    public static int totalScore;
    public static int totalBonus;
    public static byte levelIndex;
    public static int phase;
    public static boolean hasBonus;
    public static int avatar;
    public static boolean animateFlag;
    public static int[] bestScores;
    public static int bounceCount;
    public static int offsetX;
    public static int offsetY;
    public static boolean isIntroShown;
    public static boolean isCleared;
    public static boolean isHolding;
    public static final int[] backdropColors;
    public static final int[] paletteAlt;
    public static Graphics screenGraphics;
    public static int inputMask;
    public static boolean needsRedraw;
    public static int[] state;

    public static final void drawHud(Graphics graphics) {
        int baseX2 = 0;
        int baseY2 = 0;
        // The clip covers the full 240x320 screen.
        graphics.setClip(baseX2, baseY2, 240, 320);
        sprites[1].setCurrentIndex(0);
        int yPosition = 4;
        int xPosition = 2;
        if (gameMode == 2) {
        	int bestScore = bestScores[2] / 10;
            sprites[1].drawText(graphics, texts[124] + "~" + xPosition + " " + formatNumber(bestScore, 3, texts[525]) + "~" + 0 + " M", 80, yPosition, 20);
        } else {
        	int score = state[35] / 10;
            sprites[1].drawText(graphics, texts[123] + "~" + xPosition + " " + formatNumber(score, 3, texts[525]) + "~" + 0 + " M", 80, yPosition, 20);
        }
        xPosition = 1;
        yPosition = 28;
        int distance = state[10] - 420;
        // 9999999 / 10 equals the 999999 cap, so the shown value never jumps at the limit.
        if (distance < 9999999) {
            int distanceKm = distance / 10;
            sprites[1].drawText(graphics, texts[125] + "~" + xPosition + " " + formatNumber(distanceKm, 3, texts[525]) + "~" + 0 + " M", 80, yPosition, 20);
        } else {
            int maxDistanceKm = 999999;
            sprites[1].drawText(graphics, texts[125] + "~" + xPosition + " " + formatNumber(maxDistanceKm, 3, texts[525]) + "~" + 0 + " M", 80, yPosition, 20);
        }

        sprites[3].setCurrentIndex(1);

        if (hasFlag(1024) && state[0] < 4) {
            sprites[59].drawSprite(graphics, 5, 2, 3, baseX2, baseY2, 0);
            sprites[59].advanceSprite(5, animateFlag);
            drawPopup(graphics, texts[279] + " " + 5, 2, false, 16, 45, 0, 240, 2);
        }
        // The frame is picked by state[52] against the thresholds 100, 300 and 400.
        if (state[52] < 100) {
            sprites[59].drawTileFrames(graphics, 46, 2, 3, baseX2, baseY2, 0);
        } else if (state[52] < 100) {
            sprites[59].drawTileFrames(graphics, 47, 2, 3, baseX2, baseY2, 0);
        } else if (state[52] < 300) {
            sprites[59].drawTileFrames(graphics, 48, 2, 3, baseX2, baseY2, 0);
        } else if (state[52] < 400) {
            sprites[59].drawTileFrames(graphics, 49, 2, 3, baseX2, baseY2, 0);
        } else if (state[52] >= 400) {
            sprites[59].drawTileFrames(graphics, 50, 2, 3, baseX2, baseY2, 0);
        }
        sprites[3].drawText(graphics, " X" + state[37], 26, 6, 20);
        if (hasFlag(2048) && state[0] < 4) {
            sprites[59].drawSprite(graphics, 6, 2, 27, baseX2, baseY2, 0);
            sprites[59].advanceSprite(6, animateFlag);
            drawPopup(graphics, texts[279] + " " + 5, 2, false, 16, 45, 0, 240, 2);
        }
        if (state[55] < 100) {
            sprites[59].drawTileFrames(graphics, 41, 2, 27, baseX2, baseY2, 0);
        } else if (state[55] < 100) {
            sprites[59].drawTileFrames(graphics, 42, 2, 27, baseX2, baseY2, 0);
        } else if (state[55] < 300) {
            sprites[59].drawTileFrames(graphics, 43, 2, 27, baseX2, baseY2, 0);
        } else if (state[55] < 400) {
            sprites[59].drawTileFrames(graphics, 44, 2, 27, baseX2, baseY2, 0);
        } else if (state[55] >= 400) {
            sprites[59].drawTileFrames(graphics, 45, 2, 27, baseX2, baseY2, 0);
        }
        sprites[3].drawText(graphics, " X" + state[38], 26, 30, 20);

        // Two copies of a 252-pixel wide strip along the bottom edge
        int stripX = computeScreenY(1, 252);
        sprites[59].drawTileFrames(graphics, 20, stripX, 320, 0, 0, 0);
        sprites[59].drawTileFrames(graphics, 20, stripX + 252, 320, 0, 0, 0);

        graphics.setClip(baseX2, baseY2, 240, 320);
        int lastY = state[8] + 583;
        for (int index = state[22]; index < state[23]; ++index) {
            int enemyY;
            // enemyData is a ring of 10 slots of 5 ints: type, sprite slot, position, height,
            // state. Indices from state[22] up to state[23] map through % 10, so an index ten
            // behind state[23] shares a slot with a newer one.
            if ((enemyY = enemyData[index % 10 * 5 + 2]) > state[18] && enemyY < lastY) {
                // Enemy positions from state[8] to state[8] + 583 map onto x 38 to 240. The
                // multiply comes before the divide to keep precision. For example, an offset of
                // 291 gives 38 + 58782 / 583 = 138.
                int markerX = 38 + 202 * (enemyY - state[8]) / 583;
                sprites[59].drawTileFrames(graphics, 15 + enemyData[index % 10 * 5 + 0], markerX, 316, baseX2, baseY2, 0);
            }
        }

        if (hasFlag(512)) {
            sprites[59].drawTileFrames(graphics, 59, 38, 316, baseX2, baseY2, 0);
        }
    }

    public static final boolean checkEnemyCollision(int enemy_index, boolean check_y_boundary) {
        int playerFrame = sprites[56].getFrameTile(0);
        int enemyFrame = sprites[59].getFrameTile(enemyData[enemy_index % 10 * 5 + 1]);

        if (check_y_boundary) {
            // This returns false when state[8] plus half the player frame's width passes the
            // enemy's stored position. Only type 0 enemies are tested this way (see
            // isEnemyActive).
            int playerTopY = state[8] + sprites[56].tileExtras[playerFrame * 4 + 2] / 2;
            if (playerTopY > enemyData[enemy_index % 10 * 5 + 2]) {
                return false;
            }
        }

        int enemyOffsetX = enemyData[enemy_index % 10 * 5 + 2] - state[18];
        // The second axis is flipped. It is state[19] minus the stored value, so larger stored
        // values sit higher relative to the player.
        int enemyOffsetY = state[19] - enemyData[enemy_index % 10 * 5 + 3];

        // Tọa độ thực tế của khung player
        int playerX1 = sprites[56].tileExtras[playerFrame * 4 + 0] + (state[8] - state[18]);
        int playerY1 = sprites[56].tileExtras[playerFrame * 4 + 1] + (state[19] - state[9]);
        int playerX2 =
                sprites[56].tileExtras[playerFrame * 4 + 2] + playerX1;
        int playerY2 =
                sprites[56].tileExtras[playerFrame * 4 + 3] + playerY1;

        // Tọa độ thực tế của khung enemy
        int enemyX1 = sprites[59].tileExtras[enemyFrame * 4 + 0] + enemyOffsetX;
        int enemyY1 = sprites[59].tileExtras[enemyFrame * 4 + 1] + enemyOffsetY;
        int enemyX2 =
                sprites[59].tileExtras[enemyFrame * 4 + 2] + enemyX1;
        int enemyY2 =
                sprites[59].tileExtras[enemyFrame * 4 + 3] + enemyY1;

        return rectsOverlap(playerX1, playerY1, playerX2, playerY2,
                enemyX1, enemyY1, enemyX2, enemyY2);
    }

    public static final boolean checkBulletCollision(int bullet_index) {
        int playerFrame = sprites[56].getFrameTile(0);
        // Bullets always take their box from whatever frame sprite slot 18 shows.
        int bulletFrame = sprites[59].getFrameTile(18);

        // bulletData uses 5 ints per bullet with no wrap, so bullet_index must stay below
        // bulletData.length / 5.
        int bulletOffsetX = bulletData[bullet_index * 5 + 2] - state[18];
        int bulletOffsetY = state[19] - bulletData[bullet_index * 5 + 3];

        // Tọa độ thực tế của khung player
        int playerX1 = sprites[56].tileExtras[playerFrame * 4 + 0] + (state[8] - state[18]);
        int playerY1 = sprites[56].tileExtras[playerFrame * 4 + 1] + (state[19] - state[9]);
        int playerX2 =
                sprites[56].tileExtras[playerFrame * 4 + 2] + playerX1;
        int playerY2 =
                sprites[56].tileExtras[playerFrame * 4 + 3] + playerY1;

        // Tọa độ thực tế của khung bullet
        int bulletX1 = sprites[59].tileExtras[bulletFrame * 4 + 0] + bulletOffsetX;
        int bulletY1 = sprites[59].tileExtras[bulletFrame * 4 + 1] + bulletOffsetY;
        int bulletX2 =
                sprites[59].tileExtras[bulletFrame * 4 + 2] + bulletX1;
        int bulletY2 =
                sprites[59].tileExtras[bulletFrame * 4 + 3] + bulletY1;

        return rectsOverlap(
                playerX1, playerY1, playerX2, playerY2,
                bulletX1, bulletY1, bulletX2, bulletY2
        );
    }

    public static final void setAimPoint(int x, int y) {
        state[41] = x;
        state[42] = y;
        // Each call resets state[43] to 15.
        state[43] = 15;
    }

    public static final void spawnEnemy(int y) {
        // Masking the sign bit keeps the remainder non-negative, so roll is 0 to 100 inclusive.
        // The first of the five byteBuffer thresholds above roll picks the type. If roll reaches
        // every threshold, nothing is spawned, but state[25] is still re-rolled.
        int roll = (random.nextInt() & 0x7fffffff) % 101 + 0;

        // Spawns only when the roll falls below one of the type thresholds
        for (int peopleType = 0; peopleType < 5; peopleType++) {
            if (roll >= byteBuffer[peopleType]) {
                continue;
            }
            // Sprite slots cycle through 9 to 18 on sprites[59], so an eleventh live enemy reuses
            // the slot of the oldest.
            state[28] = (state[28] + 1) % 10;
            sprites[59].initSprite(9 + state[28], peopleType, true);
            enemyData[state[23] % 10 * 5 + 2] = y / 6;
            enemyData[state[23] % 10 * 5 + 3] = 40;
            enemyData[state[23] % 10 * 5 + 0] = peopleType;
            enemyData[state[23] % 10 * 5 + 4] = 0;
            enemyData[state[23] % 10 * 5 + 1] = 9 + state[28];
            ++state[23];
            if (state[23] == state[22]) {
            }
            break;
        }
        int spread = state[24] * state[26] / 100;
        // state[25] falls in [-spread, spread]. With state[24] = 40 and state[26] = 85, spread is
        // 34 and there are 69 possible values.
        state[25] = (random.nextInt() & 0x7fffffff) % (spread + spread + 1) + -spread;
    }

    public static final int distance(int a, int b) {
        long lengthNs = a * a + b * b;
        return isqrt(lengthNs);
    }

    public static final boolean isEnemyActive(int index) {
        // A negative state field means inactive and a positive one means active without a test.
        // Only zero falls through to the collision check.
        if (enemyData[index % 10 * 5 + 4] < 0) {
            return false;
        }
        if (enemyData[index % 10 * 5 + 4] > 0) {
            return true;
        }
        return checkEnemyCollision(index, enemyData[index % 10 * 5 + 0] == 0);
    }

    public static final boolean hasFlag(int flag) {
        // state[46] is a bit set, and every flag helper reads or writes only that slot.
        if ((state[46] & flag) != 0) {
            return true;
        }
        return false;
    }

    public static final void setFlag(int flag) {
        state[46] |= flag;
    }

    public static final void clearFlag(int flag) {
        state[46] &= ~flag;
    }

    public static final void updateLevelState() {
        int currentSequence = sprites[56].getSpriteSequence(0);
        boolean sequenceDone = sprites[56].isSpriteFinished(0);

        // The branches select behaviour by bands of state[9]: below 660, below 900, below 1061,
        // and above.
        if (currentSequence == 12 && sequenceDone && !hasFlag(1)) {
            sprites[56].initSprite(0, 1, true);
        } else if (state[9] < 660) {
            if (currentSequence == 3 && sequenceDone) {
                sprites[56].initSprite(0, 1, true);
            } else if (state[2] < 0 && currentSequence == 2) {
                sprites[56].initSprite(0, 3, false);
            }
        } else if (state[9] < 900) {
            if (state[2] < 0 && currentSequence == 5 && state[9] < 627) {
                sprites[56].initSprite(0, 4, true);
            }
            if (state[2] > 0 && currentSequence != 2) {
                sprites[56].initSprite(0, 2, true);
            }
        } else if (state[9] < 1061) {
            if (currentSequence == 3 && sequenceDone) {
                sprites[56].initSprite(0, 1, true);
            } else if (state[2] > 0 && currentSequence == 2) {
                sprites[56].initSprite(0, 3, false);
            } else if (state[2] < 0 && currentSequence == 4) {
                sprites[56].initSprite(0, 1, true);
            }
        } else {
            if (state[2] > 0 && state[9] < 1109) {
                setFlag(256);
            }
            if (currentSequence == 3 && sequenceDone) {
                sprites[56].initSprite(0, 1, true);
            } else if (currentSequence == 6 && !sequenceDone) {
                // A window opens while sequence 6 runs. Matching input swaps flag 16384 for 8192
                // and zeroes state[2], so at 309 the sequence replays instead of moving on to 7.
                if (hasFlag(16384)
                        && ((inputMask & 0x8010) != 0 || (inputMask & 0x10040) != 0)) {
                    clearFlag(16384);
                    setFlag(8192);
                    state[2] = 0;
                }
            } else if (currentSequence == 6 && sequenceDone) {
                if (hasFlag(8192)) {
                    sprites[56].initSprite(0, 6, false);
                    clearFlag(8192);
                } else {
                    sprites[56].initSprite(0, 7, false);
                }
            } else if (currentSequence == 7 && sequenceDone) {
                state[50] = 19;
                sprites[56].initSprite(0, 1, true);
            } else {
                // Pre-decrement means only the exact transition to zero starts sequence 5. After
                // being set to 19 at 316, it fires on the 19th later call. Once below zero, it
                // stays silent until state[50] is set again.
                if (--state[50] == 0) {
                    sprites[56].initSprite(0, 5, true);
                }
            }
        }
    }

    public static final int computeScreenY(int positionVariable, int height) {
        int e = 120;
        int scaledHeight = height * positionVariable;
        int offset = (1 - positionVariable) * 240 / 2;
        int baseEAdjusted = state[18] + e;

        int topY = baseEAdjusted - positionVariable * 240 / 2;

        // Snap to the next multiple of the scaled height
        int alignedY = e + (topY + (scaledHeight - (topY - offset) % scaledHeight) - baseEAdjusted) / positionVariable;

        return alignedY - height;
    }

    public static final void processPhase(int action) {
        if (action == 0) {
            bounceCount = 0;
            offsetX = 0;
            isIntroShown = true;
            isCleared = false;
            isHolding = false;
            offsetY = 0;
            if (!hasBonus) {
                // Without a bonus, frames 124 and 125 take the images of 126 and 127. With a
                // bonus, 126 and 127 are cleared instead.
                sprites[64].frameImages[0][124] = sprites[64].frameImages[0][126];
                sprites[64].frameImages[0][125] = sprites[64].frameImages[0][127];
            } else {
                sprites[64].frameImages[0][126] = null;
                sprites[64].frameImages[0][127] = null;
            }

            // The state array is replaced with 623 zeroed ints. Anything written to state before
            // this line is lost, including the flag bits in state[46]. Every level field below
            // must be assigned after it.
            state = new int[623];

            // levelData[7] holds one 12-byte record per levelIndex. Bytes 3 to 9 are stored
            // shifted left by 8, so a byte of 3 becomes 768. Bytes 108 and 109 are shared by all
            // levels and sit just past nine records (12 * 9 = 108).
            state[23] = levelData[7][0 + 12 * levelIndex] & 0xff;
            state[24] = levelData[7][1 + 12 * levelIndex] & 0xff;
            state[25] = levelData[7][2 + 12 * levelIndex] & 0xff;
            state[48] = (levelData[7][3 + 12 * levelIndex] & 0xff) << 8;
            state[49] = (levelData[7][4 + 12 * levelIndex] & 0xff) << 8;
            state[50] = (levelData[7][5 + 12 * levelIndex] & 0xff) << 8;
            state[51] = (levelData[7][6 + 12 * levelIndex] & 0xff) << 8;
            state[52] = (levelData[7][7 + 12 * levelIndex] & 0xff) << 8;
            state[53] = (levelData[7][8 + 12 * levelIndex] & 0xff) << 8;
            state[54] = (levelData[7][9 + 12 * levelIndex] & 0xff) << 8;
            state[2] = levelData[7][10 + 12 * levelIndex] & 0xff;

            state[29] = levelData[7][108] & 0xff;
            state[30] = levelData[7][109] & 0xff;
            state[19] = 6;
            state[70] = 240;
            state[20] = 5;
            state[26] = 85;
            state[27] = 270;

            state[41] = 0;
            state[55] = -50;
            state[62] = 267;
            state[63] = -1;

            resetGame();

            addEntity(0,
                    state[26], state[27],
                    state[26] + 70, state[27]);
            addEntity(1, 0, 85, 239, 85);
            addEntity(1, 0, 85, 0, 320);
            addEntity(1, 239, 85, 239, 320);

            setupLevel();

            sprites[62].setCurrentIndex(avatar);

            sprites[62].initSprite(0, 18, true);
            sprites[64].initSprite(1, 18, true);
            sprites[64].initSprite(2, 20, true);
            sprites[64].initSprite(3, 18, true);
            for (int i = 0; i < 4; i++) {
                sprites[64].initSprite(9 + i, 39 + i, true);
            }

            // state[60] starts between 10 and 100 inclusive.
            state[60] = 10 + (((random.nextInt() & 0x7fffffff) % 91));

            queueMusic(11, 1);

            sprites[64].initSprite(5, 68, true);

            state[72] = 0;

            phase = 7;
        }

        if (action == 1) {
            if (phase == 9) {
                updatePlayer2();
            }

            // Phase 17 freezes entities and opponents. Player logic runs only in phase 9.
            if (phase != 17) {
                updateEntities2();
                updateOpponents();
            }
            if (phase == 9 && state[19] != 7) {
                updatePlayer3();
                updateProjectiles();
                updateRandomEvent();
                state[72]++;
            }
            updateState();
        }

        if (action == 2) {
            if (phase != 17
                    || needsRedraw) {
                int i;
                if (state[65] > 0
                        && state[19] != 7
                        && state[19] != 5)
                    drawStripes(screenGraphics, state[64] == 2 ? backdropColors : paletteAlt);
                else {
                    // A negative state[70] is treated as 0, so the backdrop never moves down.
                    sprites[65].drawTileFrames(screenGraphics,
                            0,
                            0,
                            state[70] < 0 ? 0 : -state[70] + 0, 0, 0, 0);
                }

                if (state[19] != 6
                        && state[19] != 7) {
                    sprites[64].drawSprite(screenGraphics,
                            2, state[15], state[16], 0, 0, 0);
                    sprites[64].advanceSprite(2, animateFlag);
                }

                // Entity fields are parallel arrays at state[76 + index + k*47]: type at +0, then
                // +47, +188 (left x), +235 (y), +282 (right x) and +376. Entries below 4 are
                // skipped here. Entry n uses sprite slot n + 13 of sprites[64].
                for (state[33] = 4, i = 4 + 13; state[33] < state[32]; state[33]++, i++) {
                    if (state[76 + state[33] + 0] == 3) {
                        sprites[64].drawSprite(screenGraphics,
                                i,
                                (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2,
                                state[76 + state[33] + 235], 0, 0, 0);

                        sprites[64].advanceSprite(i, animateFlag);
                    }
                }

                // Items above the player's line; the index carries on into the loop below
                for (state[33] = 4, i = 4 + 13; state[33] < state[32] && state[76 + state[33] + 235] <= state[16]; state[33]++, i++) {
                    if (state[76 + state[33] + 0] == 1
                            || state[76 + state[33] + 0] == 2) {
                        int rnd = (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2;
                        if (state[70] >= 0
                                && state[76 + state[33] + 47] != 3
                                && state[76 + state[33] + 47] != 5
                        ) {
                            // When state[70] is non-negative, x is pushed away from the centre
                            // line at 120 by state[70] * 120 / 90, and y is lifted by state[70].
                            // For example, state[70] = 45 moves x by 60.
                            if (rnd > 120) {
                                rnd += state[70] * 120 / 90;
                            } else {
                                rnd -= state[70] * 120 / 90;
                            }
                        }
                        sprites[64].drawSprite(screenGraphics,
                                i,
                                rnd,
                                state[76 + state[33] + 235] - (state[70] < 0 ? 0 : state[70]), 0, 0, 0);
                        sprites[64].advanceSprite(i, animateFlag);

                        if (state[70] >= 0) {
                            sprites[64].drawSprite(screenGraphics,
                                    5,
                                    rnd,
                                    state[76 + state[33] + 235] - (state[70] < 0 ? 0 : state[70]), 0, 0, 0);
                            sprites[64].advanceSprite(5, animateFlag);
                        }

                        if (state[76 + state[33] + 47] == 6
                                && state[76 + state[33] + 376] == 4) {
                            sprites[64].drawTileFrames(screenGraphics,
                                    138,
                                    (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2,
                                    state[76 + state[33] + 235], 0, 0, 0);
                        }
                    }
                }

                if (state[18] != 2
                        && state[18] != 3) {
                    if (state[19] != 6 && state[19] != 7) {
                        sprites[64].drawSprite(screenGraphics, 3, state[15], state[16] - state[17], 0, 0, 0);
                        sprites[64].advanceSprite(3, animateFlag);
                    }
                    for (int j = 0; j < 3; j++) {
                        if (state[76 + j + 517 + 15 + 0] == 1 && state[19] != 7) {
                            sprites[64].drawTileFrames(screenGraphics,
                                    135 + state[76 + j + 517 + 15 + 3],
                                    state[76 + j + 517 + 15 + 6],
                                    state[76 + j + 517 + 15 + 9] - state[76 + j + 517 + 15 + 12],
                                    0, 0, 0);
                        }
                    }
                } else if (state[19] != 7) {
                    // Drawn from j = 2 down to 0, so lower slots end up on top.
                    for (int j = 2; j >= 0; j--) {
                        if (state[76 + j + 517 + 15 + 0] == 1) {
                            sprites[64].drawSprite(screenGraphics, 9 + j + 1,
                                    state[76 + j + 517 + 15 + 6], state[76 + j + 517 + 15 + 9], 0, 0, 0);
                            sprites[64].advanceSprite(9 + j + 1, animateFlag);
                        }
                    }

                    sprites[64].drawSprite(screenGraphics, 9, state[15], state[16], 0, 0, 0);
                    sprites[64].advanceSprite(9, animateFlag);
                }

                for (; state[33] < state[32]; state[33]++, i++) {
                    if (state[76 + state[33] + 0] == 1
                            || state[76 + state[33] + 0] == 2) {
                        sprites[64].drawSprite(screenGraphics,
                                i,
                                (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2,
                                state[76 + state[33] + 235], 0, 0, 0);
                        sprites[64].advanceSprite(i, animateFlag);

                        if (state[76 + state[33] + 47] == 6
                                && state[76 + state[33] + 376] == 4) {
                            sprites[64].drawTileFrames(screenGraphics,
                                    138,
                                    (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2,
                                    state[76 + state[33] + 235], 0, 0, 0);
                        }
                    }
                }
                if (state[19] != 7) {
                    for (int j = 0; j < 3; j++) {
                        if (state[76 + j + 517 + 0] == 1) {
                            sprites[64].drawSprite(screenGraphics,
                                    6 + j,
                                    state[76 + j + 517 + 6],
                                    state[76 + j + 517 + 9], 0, 0, 0);
                            sprites[64].advanceSprite(6 + j,
                                    animateFlag);
                        }
                    }
                }

                if (state[19] != 6
                        && state[19] != 7) {
                    if (state[58] == 1) {
                        drawPopup(screenGraphics,
                                texts[249 + state[59]],
                                2,
                                true,
                                (state[76 + state[57] + 188] + state[76 + state[57] + 282]) / 2,
                                state[76 + state[57] + 235] - 40,
                                10,
                                90, 0);
                    }
                    if (state[63] != 0) {
                        drawPopup(screenGraphics,
                                texts[state[62]],
                                2,
                                true,
                                (state[264] + state[358]) / 2,
                                state[311] - 40,
                                10,
                                70, 0);
                    }
                    if (state[55] != 0) {
                        sprites[40].drawTileFrames(screenGraphics,
                                1, state[264], state[311], 0, 0, 0);
                        sprites[40].drawTileFrames(screenGraphics,
                                0, state[358], state[311], 0, 0, 0);
                    }
                }

                if (state[19] == 6) {
                    String s = null;
                    // state[72] counts updated frames of phase 9. Frames 10 to 39 show texts[245]
                    // and 40 to 69 show texts[246].
                    if (state[72] >= 10 && state[72] < 40) {
                        s = texts[245];
                    } else if (state[72] >= 40 && state[72] < 70) {
                        s = texts[246];
                    } else if (isHolding) {
                        s = texts[247];
                    }
                    if (s != null) {
                        drawPopup(screenGraphics,
                                s,
                                2,
                                true,
                                (state[264] + state[358]) / 2,
                                state[311] - 40 - bounceCount * 10,
                                10,
                                70, 0);
                    }
                }

                if (state[19] == 7
                        && state[72] <= 20) {
                    drawPopup(screenGraphics,
                            texts[248],
                            2,
                            true,
                            (state[264] + state[358]) / 2,
                            state[311] - 40,
                            10,
                            70, 0);
                }
                // i is reused to hold the sequence. frameResult[0] is read straight after
                // getSpriteSequence on sprites[62], so keep the two calls together.
                i = sprites[62].getSpriteSequence(0);
                int e = SpriteSheet.frameResult[0];
                sprites[63].drawSpriteAt(screenGraphics, i, e,
                        (state[264] + state[358]) / 2 + offsetX,
                        state[311] + 33 - bounceCount * 10,
                        0, 0, 0);
                sprites[62].drawSprite(screenGraphics,
                        0, ((state[264] + state[358]) / 2) + offsetX, (state[311]) + 33 - bounceCount * 10, 0, 0,
                        0);
                sprites[62].advanceSprite(0, animateFlag);
                sprites[65].drawTileFrames(screenGraphics,
                        1, 0, state[70] < 0 ? 0 : -state[70] + 0, 0, 0, 0);

                // One icon is drawn per life, right to left from x 225 in steps of 15. The
                // starting 5 lives span x 225 down to 165.
                for (i = 0; i < state[20]; i++) {
                    sprites[64].drawSprite(screenGraphics,
                            1,
                            225 - i * 15,
                            308,
                            0, 0, 0);
                }
                sprites[64].advanceSprite(1, animateFlag);
            }

            drawScene(screenGraphics);
        }

        if (action == 8) {
            // The level becomes 5 + lives: 10 with all 5 lives left, 5 with none.
            setLevelIndex(10 - (5 - state[20]));
            if (gameMode == 0) {
                totalScore += getTargetTime();
                totalBonus += getTargetScore();
            }
        }
        if (action == 3) {
            stopPlayer();
            // After teardown, every static method that reads state fails until action 0 runs
            // again.
            state = null;
        }
    }

    public static final void setPosition(int x, int y, int z) {
        state[12] =  x;
        state[13] =  y;
        state[14] = state[17] << 8;
        // state[12] and state[13] are 8-bit fixed point, so 0x1280 gives 18 in state[15].
        state[15] = state[12] >> 8;
        state[16] = state[13] >> 8;
        state[17] = state[14] >> 8;
    }

    public static final void setTilePosition(int x, int y, int z) {
        state[15] =  x;
        state[16] =  y;
        state[17] = state[17];
        // This is the reverse of setPosition: whole units are shifted left 8 into fixed point.
        state[12] = state[15] << 8;
        state[13] = state[16] << 8;
        state[14] = state[17] << 8;
    }
}
