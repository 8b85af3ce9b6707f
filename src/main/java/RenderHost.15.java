import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that keeps all game state in static fields. handleState2 drives one mode through step
 * codes: 0 builds the state, 1 advances a frame, 2 paints, 8 picks the result entry and 3 releases
 * the state.
 */
public final class RenderHost extends Canvas implements Runnable {

    public static Random random = new Random();

    public static long frameTime;

    public static int delay2 = 22000;

    public static Image bgImage;

    public static Image bufferImage;

    public static Graphics backGraphics;

    public static int[] intTableA;

    public static int[] bulletData;

    public static short[][] enemies;

    public static int[] flagTable;

    public static byte[] soundData;

    public static int[] cellValues;

    public static final int[] colorTable2;

    public static SpriteSheet[] sprites;

    public static byte[][] levelData;

    public static String[] texts;

    public static int healthPoints;

    public static int gameMode;

    public static int level;

    public static int barB;

    public static boolean paused4;

    public static int bonusCounter;

    public static byte defaultLevel;

    public static int frameCounter;

    public static int totalScore;

    public static int bonus;

    public static int totalBonus;

    public static int animTimer;

    public static int[] itemPrices;

    public static int[] itemLevels;

    public static byte[] audioData;

    public static int[] bonusValues;

    public static int[] enemyCounts;

    public static byte[] laneColors;

    public static byte levelIndex;

    public static int phase;

    public static int avatar;

    public static boolean animateFlag;

    public static int[] bestScores;

    public static int[][] bitmapCache;

    public static int stripeIndex;

    public static int stripeStep;

    public static int stripeHeight;

    public static int stripeStart;

    public static Graphics screenGraphics;

    public static int frameCounter2;

    public static boolean needsRedraw;

    public static int[] state;

    /**
     * Fills the three history rows at 608..610 (flag) and 611..613 (index). num1 starts at 0, so
     * the wrap test is always num3 == 1 and num2 rises every pass, giving 611=0, 612=1, 613=2.
     */
    public static final void initCounters() {
        int num0 = 0;
        int num1 = 0;
        int num2 = 0;
        int num3 = 0;
        for (int i = 0; i < 3; i++) {
            state[(76 + i + 517 + 15) + 0] = 0;
            state[(76 + i + 517 + 15) + 3] = num2;
            num3++;
            if (num3 == ((1 + ((num1 > 0) ? 1 : 0)))) {
                num2++;
                num3 = 0;
                num1--;
            }
        }
    }

    /**
     * Keeps a three-row history in columns 608+i, 614+i, 617+i and 620+i. With true, rows shift
     * down one place and row 0 takes flag 1 plus state[15..17]. With false, only the
     * highest-indexed row whose flag is 1 is cleared.
     */
    public static final void updateHistory(boolean flag) {
        if (flag) {
            // This runs from the top down so that each row is copied before it is overwritten.
            for (int i = 2; i > 0; i--) {
                state[(76 + i + 517 + 15) + 0] = state[(76 + (i - 1) + 517 + 15) + 0];
                state[(76 + i + 517 + 15) + 6] = state[(76 + (i - 1) + 517 + 15) + 6];
                state[(76 + i + 517 + 15) + 9] = state[(76 + (i - 1) + 517 + 15) + 9];
                state[(76 + i + 517 + 15) + 12] = state[(76 + (i - 1) + 517 + 15) + 12];
            }
            state[608] = 1;
            state[614] = state[15];
            state[617] = state[16];
            state[620] = state[17];
        } else {
            for (int i = 2; i >= 0; i--) {
                if (state[(76 + i + 517 + 15) + 0] == 1) {
                    state[(76 + i + 517 + 15) + 0] = 0;
                    return;
                }
            }
        }
    }

    /**
     * state[60] is a countdown that drops on every call. When it reaches zero, either a new event
     * starts (30 frames) or the running one ends with a pause of 10..100 frames.
     */
    public static final void updateRandomEvent() {
        if (state[60] <= 0) {
            if (state[58] == 0) {
                long mask = 0L;
                // Only entries 4 up to state[32]-1 can be chosen. An entry qualifies when its flag
                // is 1 and its value 47 places later is not 6.
                for (int i = 4; i < state[32]; i++) {
                    if (state[76 + i + 0] == 1 && state[(76 + i + 47)] != 6) {
                        mask |= (long) (1 << i);
                    }
                }
                // If nothing qualifies, no event starts and the countdown just keeps falling below
                // zero, so the check runs again on the next call.
                if (mask > 0L) {
                    state[57] = randomSetBit(mask);
                    state[58] = 1;
                    int ord = 0;
                    // This picks 0..2 and retries until the pick differs from the previous pick
                    // modulo 3, so the same variant never comes twice in a row.
                    do {
                        // The mask keeps nextInt non-negative before the modulo; (x % (hi-lo+1)) +
                        // lo gives lo..hi inclusive, here 0..2.
                        ord = (random.nextInt() & 0x7FFFFFFF) % ((2 - 0) + 1) + 0;
                    } while (state[59] % 3 == ord);
                    state[59] = ord + 3 * avatar;
                    state[60] = 30;
                }
            } else {
                state[58] = 0;
                state[60] = (random.nextInt() & 0x7FFFFFFF) % ((100 - 10) + 1) + 10;
            }
        } else if (state[58] == 1) {
            // If the chosen entry's flag drops during an event, the event ends at once with a new
            // 10..100 frame pause.
            if (!(state[76 + state[57] + 0] == 1)) {
                state[58] = 0;
                state[60] = (random.nextInt() & 0x7FFFFFFF) % ((100 - 10) + 1) + 10;
            }
        }
        state[60]--;
    }

    /**
     * Fills the 240x320 screen with horizontal bands. While phase is 17, the saved start index and
     * the last height and step are reused, so the same pattern repeats instead of flickering.
     * colors must hold at least 15 entries.
     */
    public static final void drawStripes(Graphics graphics, int[] colors) {
        if (phase != 17) {
            stripeHeight = (random.nextInt() & 0x7FFFFFFF) % ((12 - 5) + 1) + 5;
            // The step is -3..3, and a 0 is turned into 1 below so that consecutive bands always
            // change colour.
            stripeStep = (random.nextInt() & 0x7FFFFFFF) % ((3 - (-3)) + 1) - 3;
            stripeStart = stripeIndex;
        } else {
            stripeIndex = stripeStart;
        }
        for (int y = 0; y < 320; y += stripeHeight) {
            stripeStep = stripeStep == 0 ? 1 : stripeStep;
            stripeIndex += stripeStep;
            // colour index wraps around within 0..14
            if (stripeIndex < 0) {
                stripeIndex = 14;
            } else if (stripeIndex > 14) {
                stripeIndex = 0;
            }
            graphics.setColor(colors[stripeIndex < 0 ? 0 : stripeIndex]);
            // The last band is cut to end exactly at 320.
            if (y + stripeHeight > 320) {
                stripeHeight = 320 - y;
            }
            graphics.fillRect(0, y, 240, stripeHeight);
        }
    }

    public static final void handleState2(int step) {
        if (step == 0) {
            state = new int[53];
            if (gameMode == 2) {
                state[32] = 0;
                loadLevelParams();
                state[12] = 4;
            } else {
                // Each level has a 16-byte record in levelData[8]. The & 0xff reads the bytes as
                // unsigned 0..255.
                state[4] = levelData[8][9 + 16 * levelIndex] & 0xff;
                state[5] = levelData[8][0 + 16 * levelIndex] & 0xff;
                // The spawn jitter range is a third of the base interval. For example, state[5]=30
                // gives state[6]=10, so waits run 30..40 frames.
                state[6] = state[5] / 3;
                state[17] = levelData[8][3 + 16 * levelIndex] & 0xff;
                state[16] = levelData[8][4 + 16 * levelIndex] & 0xff;
                state[18] = levelData[8][5 + 16 * levelIndex] & 0xff;
                state[19] = levelData[8][6 + 16 * levelIndex] & 0xff;
                state[22] = levelData[8][7 + 16 * levelIndex] & 0xff;
                state[25] = levelData[8][8 + 16 * levelIndex] & 0xff;
                // state[22] must not be 4 here. For example, state[22]=14 gives 100/10+1 = 11.
                state[11] = (100 / (state[22] - 4)) + 1;
                state[12] = 4;
            }
            state[0] = 0;
            sprites[66].initSprite(0, 0, true);
            sprites[66].initSprite(3, 9, true);
            sprites[66].initSprite(6, 20, true);
            sprites[67].initSprite(10, 66, true);
            state[14] = 0;
            state[43] = avatar * 15;
            state[15] = 0;
            sprites[66].initSprite(4, 22 + state[15] + state[43], true);
            sprites[66].initSprite(2, 1, true);
            sprites[66].initSprite(5, 10, true);
            state[40] = 240;
            sprites[67].initSprite(8, 64, true);
            for (int slot = 0; slot < 3; slot++) {
                sprites[67].initSprite(12 + slot, 58, true);
            }
            sprites[67].initSprite(7, 57, true);
            sprites[67].initSprite(9, 57, true);
            state[20] = 1;
            state[33] = 0;
            state[42] = 3 + levelIndex % 3;
            clearEnemies();
            setModeParams(5, -1);
            state[24] = 0;
            sprites[66].setCurrentIndex(avatar);
            setSnow(true);
            phase = 7;
        }
        if (step == 1) {
            if (phase == 9) {
                switch (state[0]) {
                    case 0:
                        clearEnemies();
                        resetBullets();
                        setHoldTrack(-1, -1);
                        state[21] = 0;
                        // The three lane timers start staggered: the second lane is delayed by a
                        // third of state[5] and the third by two thirds, so the lanes do not all
                        // spawn on the same frame.
                        state[7] = (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0;
                        state[8] = (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0 + state[5] / 3;
                        state[9] = (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0 + 2 * state[5] / 3;
                        state[13] = state[24];
                        if (gameMode == 2) {
                            state[13] = 100;
                            state[24] = 100;
                        }
                        state[0] = 1;
                        sprites[66].initSprite(0, 0, true);
                        sprites[66].initSprite(3, 9, true);
                        break;
                    case 1:
                        scrollBackground();
                        updateBullets();
                        spawnEnemies2();
                        updateTracks();
                        updatePlayer4();
                        // state[24] only climbs toward state[13], one per frame. When state[13] is
                        // lower, diff is 0 and it stays put.
                        if (state[24] != state[13]) {
                            int diff = (state[13] > state[24] ? 1 : 0);
                            state[24] += 1 * diff;
                        }
                        state[28]--;
                        break;
                    case 2:
                        if (gameMode == 2) {
                            startGame(raiseLimit(3, state[33]));
                        } else {
                            startGame(state[24] >= 100 && state[12] > 0);
                        }
                        break;
                }
            }
            updateMusicState();
            updateState();
        }
        if (step == 2) {
            // While phase is 17, the scene is repainted only when needsRedraw is set.
            if (!(phase == 17) || needsRedraw) {
                screenGraphics.setClip(0, 0, 240, 320);
                paintBackground(screenGraphics);
                paintScenery(screenGraphics);
                drawBackground(screenGraphics, 150);
                if (state[37] > 0 && !animateFlag) {
                    state[37]--;
                    drawPopup(screenGraphics, texts[state[38]], 2, true, (state[39]), 80, 0, 111, 16);
                }
                // Painting runs back to front: lanes 0-1 at y 115, then the player, then lanes 2-3
                // at 172, then lanes 4-5 at 225.
                for (int m = 0; m < 2; m++) {
                    if (enemies[m][0] != -1) {
                        paintTrack(screenGraphics, m, 115, false);
                    }
                }
                sprites[67].drawSprite(screenGraphics, 10, 97, 222, 0, 0, 0);
                sprites[67].advanceSprite(10, animateFlag);
                sprites[66].drawSprite(screenGraphics, 6, 120, 247, 0, 0, 0);
                sprites[66].advanceSprite(6, animateFlag);
                // The fallback body frame is drawn only if every drawn limb sprite reports false
                // from isInSoundRange.
                boolean doIdle = true;
                int rightSeq = sprites[66].getSpriteSequence(3);
                boolean idle1 = false;
                boolean idle2 = false;
                int leftSeq = sprites[66].getSpriteSequence(0);
                boolean idle3 = false;
                int leftTile = sprites[66].getSpriteSequence(0);
                int rightTile = sprites[66].getSpriteSequence(3);
                if (sprites[66].getSpriteSequence(0) < 5) {
                    sprites[66].drawSprite(screenGraphics, 3, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(3, animateFlag);
                    int ok1 = !isInSoundRange(3) ? 1 : 0;
                    sprites[66].drawSprite(screenGraphics, 4, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(4, animateFlag);
                    int ok2 = ok1 != 0 && !isInSoundRange(4) ? 1 : 0;
                    sprites[66].drawSprite(screenGraphics, 5, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(5, animateFlag);
                    doIdle = ok2 != 0 && !isInSoundRange(5);
                }
                if (sprites[66].getSpriteSequence(3) < 14) {
                    sprites[66].drawSprite(screenGraphics, 0, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(0, animateFlag);
                    boolean ok3 = doIdle && !isInSoundRange(0);
                    sprites[66].drawSprite(screenGraphics, 2, 120, 247,
                            (sprites[66].getSpriteSequence(2) > 21 ? 1 : 0), 0, 0);
                    sprites[66].advanceSprite(2, animateFlag);
                    doIdle = ok3 && !isInSoundRange(2);
                }
                if (doIdle) {
                    if (leftSeq < 5) {
                        if (rightSeq == 7 && (rightTile == 42 || rightTile == 43)) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 107, 247, 1, 0, 0);
                        } else if (rightSeq == 16 && (rightTile == 42 || rightTile == 43)) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 133, 247, 0, 0, 0);
                        } else if (rightSeq < 9) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 1, 0, 0);
                        } else {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 0, 0, 0);
                        }
                    }
                    if (rightSeq < 14) {
                        if (leftSeq == 7 && (leftTile == 42 || leftTile == 43)) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 107, 247, 1, 0, 0);
                        } else if (leftSeq == 16 && (leftTile == 42 || leftTile == 43)) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 133, 247, 0, 0, 0);
                        } else if (leftSeq < 9) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 1, 0, 0);
                        } else {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 0, 0, 0);
                        }
                    }
                }
                if (sprites[66].getSpriteSequence(0) >= 5 && sprites[66].getSpriteSequence(3) >= 14) {
                    sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 0, 0, 0);
                    sprites[66].drawSpriteAt(screenGraphics, 18, 0, 120, 247, 0, 0, 0);
                }
                if (sprites[66].getSpriteSequence(3) == 18) {
                    sprites[66].drawSprite(screenGraphics, 5, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(5, animateFlag);
                }
                for (int m = 2; m < 4; m++) {
                    if (enemies[m][0] != -1) {
                        paintTrack(screenGraphics, m, 172, (enemies[m][2] == 1));
                    }
                }
                sprites[67].drawSprite(screenGraphics, 10, 70, 265, 0, 0, 0);
                sprites[67].advanceSprite(10, animateFlag);
                if (state[40] < 240) {
                    sprites[67].drawSprite(screenGraphics, 8, (state[40]), 280, 0, 0, 0);
                    sprites[67].advanceSprite(8, animateFlag);
                    if (phase != 17) {
                        state[40] += 5;
                    }
                }
                for (int m = 4; m < 6; m++) {
                    if (enemies[m][0] != -1) {
                        paintTrack(screenGraphics, m, 225, false);
                    }
                }
                if (state[24] >= 100 && gameMode != 2) {
                    drawSnow(screenGraphics);
                }
                drawBullets();
                // Every fifth count of state[34], the banner replaces the progress bar and the
                // icon row while sprite 8 is on screen.
                if (state[40] < 240 && state[34] != 0 && state[34] % 5 == 0) {
                    sprites[1].drawWrappedText(screenGraphics,
                            new StringBuffer().append("").append(state[34]).append(" ").append(texts[346]).toString(),
                            120, 17, 240, -1, -1, 3, 0, true);
                } else {
                    if (gameMode != 2) {
                        paintProgressBar(screenGraphics);
                    }
                    sprites[1].measureText(" ");
                    for (int k = 0; k < state[12]; k++) {
                        int y = 17;
                        if (gameMode == 2) {
                            y = 15 - SpriteSheet.textHeight / 2;
                        } else {
                            y += 18;
                        }
                        sprites[67].drawTileFrames(screenGraphics, 130, 19 + k * 16 + 1, y, 0, 0, 0);
                    }
                    if (gameMode == 2) {
                        sprites[1].drawText(screenGraphics,
                                new StringBuffer().append("~0").append(texts[123]).append(" ~").append(2).append(state[35]).append("~").append(0).append("/").append("~").append(1).append(bestScores[codeToIndex(level)]).toString(),
                                230, 15, 10);
                    }
                }
            }
            drawScene(screenGraphics);
        }
        if (step == 8) {
            if (gameMode != 2) {
                // Remaining state[12] maps to a result entry: 4→10, 3→9, 2→8, 1→7, and anything ≤0
                // →5.
                if (state[12] <= 0) {
                    setLevelIndex(5);
                } else if (state[12] == 4) {
                    setLevelIndex(10);
                } else if (state[12] == 3) {
                    setLevelIndex(9);
                } else if (state[12] == 2) {
                    setLevelIndex(8);
                } else if (state[12] == 1) {
                    setLevelIndex(7);
                } else {
                    setLevelIndex(6);
                }
                if (gameMode == 0) {
                    totalScore += getTargetTime();
                    totalBonus += getTargetScore();
                }
            }
        }
        if (step == 3) {
            stopPlayer();
            // The cache is dropped together with state so that both can be rebuilt on the next
            // step 0.
            state = (int[]) null;
            if (bitmapCache != null) {
                bitmapCache = (int[][]) null;
            }
        }
    }

    /**
     * Draws 7 tiles 48 px wide from scroll offset state[3]. A second run starts 366 px on when the
     * first would leave the right edge uncovered.
     */
    public static final void drawBackground(Graphics graphics, int offset) {
        for (int i = 0; i < 7; i++) {
            sprites[68].drawTileFrames(graphics, 7, state[3] + i * 48, offset, 0, 0, 0);
        }
        if (state[3] + 366 < 240) {
            for (int i = 0; i < 7; i++) {
                sprites[68].drawTileFrames(graphics, 7, state[3] + 366 + i * 48, offset, 0, 0,
                        0);
            }
        }
    }

    /**
     * Marks all six enemy slots free (-1). It also resets the five pick flags, leaves no current
     * target (state[1] = -1) and restores five remaining picks in state[10].
     */
    public static final void clearEnemies() {
        for (int i = 0; i < 6; i++) {
            enemies[i][0] = -1;
            for (int j = 3; j < 15; j++) {
                enemies[i][j] = -1;
            }
        }
        state[1] = -1;
        for (int i = 0; i < 5; i++) {
            soundData[i] = 0;
        }
        state[10] = 5;
    }

    /**
     * A timer of -1 keeps a shot inactive. Clearing state[26] lets initBullets fire a new volley.
     */
    public static final void resetBullets() {
        for (int i = 0; i < 3; i++) {
            state[(44 + i * 3 + 0)] = -1;
        }
        state[26] = 0;
    }

    /**
     * state[1] must point to a live enemy slot. The timers 10, 12 and 14 make shots 1 and 2 appear
     * 2 and 4 frames after shot 0, starting 49 px above the enemy's row.
     */
    public static final void initBullets() {
        if (state[26] == 0) {
            for (int i = 0; i < 3; i++) {
                state[(44 + i * 3 + 0)] = 10 + i * 2;
                state[(44 + i * 3 + 1)] = enemies[state[1]][5];
                state[(44 + i * 3 + 2)] = enemies[state[1]][6] - 49;
            }
            state[26] = 1;
        }
    }

    public static final void updateBullets() {
        // The *100/100 cancels out, so the target x is 12 + state[24].
        int target = 12 + state[24] * 100 / 100;
        for (int i = 0; i < 3; i++) {
            if (state[(44 + i * 3 + 0)] <= 0) {
                // The volley counts as finished only when the last-launched shot (index 2) runs
                // out.
                if (i == 2) {
                    state[26] = 0;
                }
            } else if (state[(44 + i * 3 + 0)] <= 10) {
                // Each visible frame a shot rises 18 px and covers 1/timer of the remaining
                // horizontal gap, so it lands on target x on its last frame. For example, x=100,
                // target 62 and timer 10 give x += -38/10 = -3.
                state[(44 + i * 3 + 2)] -= 18;
                state[(44 + i * 3 + 1)] += (target - state[(44 + i * 3 + 1)]) / state[
                        44 + i * 3 + 0];
                state[(44 + i * 3 + 0)]--;
            } else {
                state[(44 + i * 3 + 0)]--;
            }
        }
    }

    public static final void drawBullets() {
        for (int i = 0; i < 3; i++) {
            if (state[(44 + i * 3 + 0)] > 0 && state[44 + i * 3 + 0] <= 10) {
                sprites[67].drawSprite(screenGraphics, 12 + i, state[(44 + i * 3 + 1)], state[(
                        44 + i * 3 + 2)], 0, 0, 0);
                sprites[67].advanceSprite(12 + i, animateFlag);
            }
        }
    }

    public static final void spawnEnemies2() {
        int slot;
        // Once the meter is full outside mode 2, snow takes over and no enemies spawn.
        if (state[24] >= 100 && gameMode != 2) {
            moveSnow();
            return;
        }
        if (--state[7] <= 0) {
            // This takes the first free slot of the lane. If none is free, the timer stays ≤0 and
            // spawning is retried on the next frame.
            for (int i = slot = 0; i < 2; i++) {
                if (enemies[i][0] == -1) {
                    slot = i;
                    break;
                }
            }
            if (enemies[slot][0] == -1) {
                if (spawnEnemy(slot, -1, 240, 190)) {
                    return;
                }
                // spawnEnemy as shown returns false on every path, so the lane timer is always
                // re-armed after an attempt.
                state[7] = state[5] + (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0;
            }
        }
        // state[25] decides which lanes are open: 2 or more opens the lane at 300, and 3 or more
        // also opens 247.
        if (state[25] >= 3) {
            if (--state[8] <= 0) {
                for (int i = slot = 2; i < 4; i++) {
                    if (enemies[i][0] == -1) {
                        slot = i;
                        break;
                    }
                }
                if (enemies[slot][0] == -1) {
                    if (spawnEnemy(slot, -1, 240, 247)) {
                        return;
                    }
                    state[8] = state[5] + (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0;
                }
            }
        }
        if (state[25] >= 2 &&
                --state[9] <= 0) {
            for (int i = slot = 4; i < 6; i++) {
                if (enemies[i][0] == -1) {
                    slot = i;
                    break;
                }
            }
            if (enemies[slot][0] == -1) {
                if (spawnEnemy(slot, -1, 240, 300)) {
                    return;
                }
                state[9] = state[5] + (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0;
            }
        }
    }

    // Fills an enemy slot; on lane 247 the entry side alternates with the frame counter.
    public static final boolean spawnEnemy(int slot, int x, int y, int kind) {
        // No picks are left, so the slot stays free. This also guards the divisions by state[10]
        // below.
        if (state[10] <= 0) {
            return false;
        }
        enemies[slot][0] = 0;
        if (kind == 247) {
            enemies[slot][1] = (short)((random.nextInt() & 0x7FFFFFFF) % ((5 - 4) + 1) + 4);
        } else {
            enemies[slot][1] = (short)((random.nextInt() & 0x7FFFFFFF) % ((3 - 0) + 1) + 0);
        }
        setTrackFrame(slot, enemies[slot][1] * 5, true);
        if (kind == 247) {
            // Lane 247 ignores x and y. Even frames enter at x 0 moving +1, and odd frames enter
            // at 240 moving -1.
            enemies[slot][4] = (short)((frameCounter2 % 2 == 0) ? 1 : -1);
            enemies[slot][5] = (short)((frameCounter2 % 2 == 0) ? 0 : 240);
        } else {
            enemies[slot][4] = (short) x;
            enemies[slot][5] = (short) y;
        }
        enemies[slot][6] = (short) kind;
        // Type 1 is lane 300, or lane 247 moving right. Everything else is type 2, which
        // updatePlayer4 is able to aim at.
        if (enemies[slot][6] == 300 ||
                enemies[slot][6] == 247 &&
                enemies[slot][4] == 1) {
            enemies[slot][2] = 1;
        } else {
            enemies[slot][2] = 2;
        }
        int length;
        if (kind == 247) {
            length = (random.nextInt() & 0x7FFFFFFF) % ((state[19] - state[18]) + 1) + state[
                    18];
        } else {
            length = (random.nextInt() & 0x7FFFFFFF) % ((state[16] - state[17]) + 1) + state[
                    17];
        }
        // The length is stored in pixels at 21 px per unit.
        enemies[slot][7] = (short)(length * 21);
        int roll = (random.nextInt() & 0x7FFFFFFF) % 100 + 1;
        int share = 100 / state[10];
        int tries = 1;
        // This picks uniformly among the free flags. The thresholds grow by 100/remaining per free
        // flag, and the last free one is forced when tries reaches state[10]. With 5 left, the
        // thresholds are 20, 40, 60, 80 and then forced.
        for (int j = 0; j < 5; j++) {
            if (soundData[j] == 0) {
                if (roll <= share || tries == state[10]) {
                    state[10]--;
                    soundData[j] = 1;
                    enemies[slot][8] = (short) j;
                    sprites[67].initSprite(21 + slot * 7, 59 + j, true);
                    break;
                }
                tries++;
                share += 100 / state[10];
            }
        }
        // Extra units fill columns 9 onward with values 0..4. Each slot owns 7 sprite indices from
        // 21+slot*7, so length must stay within 7 to keep clear of the next slot.
        for (int j = 1; j < length; j++) {
            enemies[slot][8 + j] = (short)((random.nextInt() & 0x7FFFFFFF) % ((4 - 0) + 1) + 0);
            sprites[67].initSprite(21 + slot * 7 + j, 35 + enemies[slot][8 + j], true);
        }
        // After state[22] spawns in mode 2, the tier in state[32] steps 0→3→6→9, the count
        // restarts and the parameters reload.
        if (++state[21] == state[22]) {
            if (gameMode == 2) {
                if (state[32] == 0) {
                    state[32] = 3;
                } else if (state[32] == 3) {
                    state[32] = 6;
                } else if (state[32] == 6) {
                    state[32] = 9;
                }
                state[21] = 0;
                loadLevelParams();
                return false;
            }
            return false;
        }
        return false;
    }

    public static final void updatePlayer4() {
        // A finished left sequence re-arms the idle pair and sets state[20]. state[41]==1 picks
        // the alternate right-side sequences and holds sprite 2 on sequence 0.
        if (sprites[66].isSpriteFinished(0)) {
            state[20] = 1;
            sprites[66].initSprite(0, 0, true);
            sprites[66].initSprite(2, 1, true);
        } else if (sprites[66].isSpriteFinished(2)) {
            sprites[66].initSprite(2, 1, true);
        }
        if (sprites[66].isSpriteFinished(3)) {
            state[20] = 1;
            if (state[41] == 1) {
                sprites[66].initSprite(3, 18, true);
                sprites[66].initSprite(5, 36 + state[43], true);
            } else {
                sprites[66].initSprite(3, 9, true);
                sprites[66].initSprite(5, 10, true);
            }
        } else if (sprites[66].isSpriteFinished(5)) {
            sprites[66].initSprite(5, 10, true);
        }
        if (state[41] == 1) {
            sprites[66].initSprite(2, 0, true);
        }
        int spare1 = 0;
        int seq3 = sprites[66].getSpriteSequence(3);
        int spare2 = 0;
        int seq5 = sprites[66].getSpriteSequence(5);
        // From right sequence 14 upward, aiming is off (state[15] = -1) and sprite 4 is held on
        // sequence 21.
        if (seq3 >= 14) {
            state[15] = -1;
            sprites[66].initSprite(4, 21, true);
        } else if (sprites[66].isSpriteFinished(4)) {
            if (seq5 == 10) {
                state[15] = 0;
                sprites[66].initSprite(4, 22 + state[43], true);
            }
        } else if (sprites[66].getSpriteSequence(4) <= 24 + state[43]) {
            int target;
            if (state[1] >= 0 && enemies[state[1]][2] == 2) {
                if (enemies[state[1]][6] == 190) {
                    int pos;
                    // Uses the enemy's centre, which is x minus half its length in the direction
                    // of travel. Centres below 80 aim at 2, below 160 at 1, and the rest at 0,
                    // splitting the 240 px width into thirds.
                    if ((pos = enemies[state[1]][5] - enemies[state[1]][4] * enemies[state[1]][7] / 2) <
                            80) {
                        target = 2;
                    } else if (pos < 160) {
                        target = 1;
                    } else {
                        target = 0;
                    }
                } else {
                    target = 0;
                }
            } else {
                target = 0;
            }
            // Sprite 4 is restarted only when the aim changes, so the animation is not reset on
            // every frame.
            if (state[15] != target) {
                state[15] = target;
                sprites[66].initSprite(4, 22 + state[15] + state[43], true);
            }
        }
    }
}
