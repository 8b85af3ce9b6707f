import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the game. Game data lives in static fields and in the flat int array state,
 * which is read and written at fixed positions.
 */
public final class RenderHost extends Canvas implements Runnable {

    public static final byte  STATE_PLAYER             = 0;
    public static final byte  STATE_START2             = 1;
    public static final byte  STATE_GOING_UP2          = 2;
    public static final byte  STATE_RECOVERY2          = 3;
    public static final byte  STATE_KICK2              = 5;
    public static final byte  STATE_RANDOM3            = 6;
    public static final byte  STATE_LEVEL_CLEAR        = 7;

    public static Random      random                   = new Random();
    public static long        frameTime;
    public static int         delay2                   = 22000;
    // graphics
    public static Graphics    screenGraphics2;
    public static Image       bufferImage;
    // sprites
    public static SpriteSheet sprites[];
    public static byte        levelData2[][][];
    public static int         stageIndex;
    public static boolean     isContinue;
    public static boolean     isGameOver;
    public static int         coinCount;
    public static int         coins;
    public static final int[] lookupTable;
    public static byte        levelIndex;
    public static int         avatar;
    public static int         bounceCount;
    public static int         offsetX;
    public static int         offsetY;
    public static boolean     isIntroShown;
    public static boolean     isCleared;
    public static boolean     isHolding;
    private static int        tickTimer;
    public static int         keyState;
    public static int         heldKeys;
    public static int[]       state;

    /**
     * Entity slots live at state[76 + slot]; each field is a column of 47 slots
     * (0 = status, 47 = type, 94 = life, 141 = direction, 188 = x, 235 = y,
     * 282 = destination x, 329 = destination y, 376 = sub state).
     */
    public final static void addEntity(int var_id, int var_current_x,
                                       int var_current_y,
                                       int var_destination_x,
                                       int var_destination_y) {
        // Takes the next slot, state[32], and advances it at the end, so slots are never reused.
        // The slot must stay below 47, or writes land in the next column. Its sprite on sheet 64
        // is slot + 13.
        state[76 + state[32] + 0] = 1;
        state[76 + state[32] + 47] = var_id;
        state[76 + state[32] + 188] = var_current_x;
        state[76 + state[32] + 235] = var_current_y;
        state[76 + state[32] + 282] = var_destination_x;
        state[76 + state[32] + 329] = var_destination_y;
        int aux_spriteID = state[32] + 13;
        switch (var_id) {
            case 2:
                state[76 + state[32] + 94] = 100;
                state[46] += state[76 + state[32] + 94]; //add to total life in zone
                sprites[64].initSprite(aux_spriteID, 2, true);
                break;

            case 3:
                state[76 + state[32] + 94] = 100;
                state[46] += state[76 + state[32] + 94]; //add to total life in zone
                state[76 + state[32] + 141] = (random
                        .nextInt() & 0x7fffffff) % 2 + 0 == 0 ? 6 : -6;
                sprites[64].initSprite(aux_spriteID,
                                       state[76 + state[32] + 141] < 0
                                       ? 48 : 50, true);
                break;

            case 4:
                state[76 + state[32] + 94] = 100;
                state[46] += state[76 + state[32] + 94]; //add to total life in zone
                sprites[64].initSprite(aux_spriteID, 8, true);
                break;

            case 5:
                state[76 + state[32] + 94] = 100;
                state[46] += state[76 + state[32] + 94]; //add to total life in zone
                state[76 + state[32] + 141] = (random
                        .nextInt() & 0x7fffffff) % 2 + 0 == 0 ? 6 : -6;
                sprites[64].initSprite(aux_spriteID,
                                       state[76 + state[32] + 141] < 0
                                       ? 56 : 58, true);
                break;

            case 6:
                // Type 6 gets status 3 and no life, so it adds nothing to state[46]. state[44]
                // counts these, and the k-th gets sequence 24 + 5k, the same 5-step spacing
                // updateOpponents uses.
                state[76 + state[32] + 0] = 3;
                state[76 + state[32] + 376] = 0;
                // Starts heading toward the walk row: +2 when at or above state[45], -2 below it.
                state[76 + state[32] + 141] = state[76 + state[32] + 235]
                        <= state[45] ? 2 : -2;
                sprites[64].initSprite(aux_spriteID, 24 + state[44] * 5, true);
                state[44]++;
                break;

            case 7:
                state[76 + state[32] + 94] = 100;
                state[46] += state[76 + state[32] + 94]; //add to total life in zone
                sprites[64].initSprite(aux_spriteID, 69, true);
                break;

            default:
                break;
        }
        state[32]++;
    }

    /**
     * Writes a slot in place without moving state[32] or touching life, direction or sub state.
     * updatePlayer2 keeps slot 0 at state[26] with a width of 70.
     */
    public final static void setEntity(int var_id, int var_spriteId,
                                       int var_current_x, int var_current_y,
                                       int var_destination_x,
                                       int var_destination_y) {
        state[76 + var_id + 0] = 1;
        state[76 + var_id + 47] = var_spriteId;
        state[76 + var_id + 188] = var_current_x;
        state[76 + var_id + 235] = var_current_y;
        state[76 + var_id + 282] = var_destination_x;
        state[76 + var_id + 329] = var_destination_y;
    }

    public final static void setupLevel() {
        int ki = 0;
        byte levW = levelData2[19 + levelIndex][0][0];
        byte levH = levelData2[19 + levelIndex][0][1];
        byte nX = levelData2[19 + levelIndex][0][2];
        byte nY = levelData2[19 + levelIndex][0][3];
        // Centres the cell grid in 239 by 355. Ten cells of 20 across give a left edge of (239 -
        // 200) / 2 = 19.
        int startX = (239 - levW * nX) / 2;
        int startY = (355 - levH * nY) / 2;
        int n = levelData2[19 + levelIndex][0].length - 4;
        // Cell i sits at column i % nX and row i / nX. An entity stands on the bottom edge of its
        // cell and spans the cell width minus one pixel.
        for (int i = 0; i < n; i++) {
            byte enID;
            if ((enID = levelData2[19 + levelIndex][0][i + 4]) > 0) {
                // A cell holding 5 creates no entity. Any other positive value v creates type v +
                // 1 and counts in state[40].
                if (enID == 5) {
                    // keep the lowest boundary row of the walk zone
                    if (state[45] < startY + (i / nX + 1) * levH) {
                        state[45] = startY + (i / nX + 1) * levH;
                    }
                    // drawHealthBars runs exactly once per call: at the first cell holding 5, or
                    // after the loop if there is none.
                    if (ki == 0) {
                        drawHealthBars();
                        ki = 1;
                    }
                } else {
                    addEntity(enID - 1 + 2,
                              startX + i % nX * levW,
                              startY + (i / nX + 1) * levH,
                              startX + (i % nX + 1) * levW - 1,
                              startY + (i / nX + 1) * levH);

                    state[40]++;
                }
            }
        }

        if (ki == 0) {
            drawHealthBars();
        }
        state[67] = 14;
        // pick three distinct random entity bits
        for (int i = 0; i < 3; i++) {
            int r;
            do {
                // Masking the sign bit keeps the remainder non-negative.
                r = (random
                      .nextInt() & 0x7fffffff) % ((9 < state[40] - 1 ? 9 : state[40] - 1) - 0 + 1) +
                        0;
            } while ((state[66] & 1 << r) != 0);
            state[66] |= 1 << r;
        }
    }


    /**
     * One frame of player handling keyed on state[19]. The blink, last-life sprite, game-over
     * check and countdowns after the switch run in every state.
     */
    public final static void updatePlayer2() {
        switch (state[19]) {
            case STATE_PLAYER:

                if (state[1] == 0) {
                    int by = 0, bx = 0;
                    if ((keyState & 0x40020) != 0) { // fire
                        // Firing needs state[1] at 0 and sets it, so there is no second shot until
                        // it is cleared. With state[49] at 12 the aim value is 36 and state[73] is
                        // 240 / 50 = 4.
                        state[1] = 1;
                        aimAtTarget(0, state[49] * 30 / 10,
                                    false);
                        state[73] = state[49] * 20 /
                                50;
                        state[74] = 5;

                        state[19] = STATE_GOING_UP2;

                        sprites[62].initSprite(0, 4, false);
                        state[75] = 2;
                        // Leaves state[55] non-negative and state[63] not below 0 for the
                        // countdowns at the end.
                        if (state[55] < 0) state[55] = -state[55];
                        if (state[63] < 0) state[63] = 0;
                    } else if ((heldKeys & 0x8010) != 0) { // left
                        state[26] -= state[22];
                        // Player x stays within -18 to 187, so with width 70 the right edge
                        // reaches at most 257.
                        if (state[26] < -18) state[26] = -18;
                        if (sprites[62].getSpriteSequence(0) !=
                                1)             //check if current anim is equal to this one
                            sprites[62].initSprite(0, 1, true);
                    } else if ((heldKeys & 0x10040) != 0) { // right
                        state[26] += state[22];
                        if (state[26] > 187) state[26] = 187;
                        if (sprites[62].getSpriteSequence(0) !=
                                2)             //check if current anim is equal to this one
                            sprites[62].initSprite(0, 2, true);
                    } else if (sprites[62].getSpriteSequence(0) !=
                            0)                       //IDLE
                        sprites[62].initSprite(0, 0, true);

                    setEntity(0, 0, state[26], state[27],
                              state[26] + 70, state[27]);
                    // 35 is half the width of 70, so this is 13 left of the player's centre.
                    setTilePosition(state[26] + 35 - 13,
                                    260, 0);

                    // Idle breaks before the acceleration below. Speed grows only while a
                    // direction is held, by state[25] a frame up to state[24], and is not lowered
                    // when idle.
                    if ((heldKeys & 0x8010) == 0 && (heldKeys & 0x10040) == 0) {
                        if (sprites[64].getSpriteSequence(3) !=
                                18)                       //IDLE
                            sprites[64].initSprite(3, 18, true);
                        break;
                    }
                    state[22] += state[25];
                    if (state[22] > state[24]) state[22] = state[24];
                    if (sprites[64].getSpriteSequence(3) !=
                            19)             //check if current anim is equal to this one
                        sprites[64].initSprite(3, 19, true);
                } else {
                    // While state[1] is set the player doesn't move here. A direction key switches
                    // to STATE_START2 with speed reset to state[23].
                    if ((heldKeys & 0x8010) != 0) {
                        state[19] =
                                STATE_START2;
                        state[22] = state[23];

                        sprites[62].initSprite(0, 7, true);
                    } else if ((heldKeys & 0x10040) != 0) {
                        state[19] =
                                STATE_START2;
                        state[22] = state[23];

                        sprites[62].initSprite(0, 8, true);
                    }
                }

                break;

            case STATE_START2:
                if ((heldKeys & 0x8010) != 0) {
                    state[26] -= state[22];
                    if (state[26] < -18) state[26] = -18;
                    if (sprites[62].getSpriteSequence(0) !=
                            7)
                        sprites[62].initSprite(0, 7, true);
                } else if ((heldKeys & 0x10040) != 0) {
                    state[26] += state[22];
                    if (state[26] > 187) state[26] = 187;
                    if (sprites[62].getSpriteSequence(0) !=
                            8)
                        sprites[62].initSprite(0, 8, true);
                } else {
                    // Releasing both directions returns to STATE_PLAYER. The resting sequence
                    // depends on state[1] and on the sequence playing before it is replaced.
                    state[19] = 0;
                    int animation = 0;
                    if (state[1] == 0) { //IDLE back to lineup
                        animation = 0;
                    } else {
                        animation = sprites[62].getSpriteSequence(0) ==
                                8
                                ? 13
                                : 14;
                    }
                    System.out.println(new StringBuffer().append("Cur anim = ").append(sprites[
                            62].
                            getSpriteSequence(
                            0)).toString());
                    sprites[62].initSprite(0, animation, true);
                }
                setEntity(0, 0, state[26], state[27],
                          state[26] + 70, state[27]);
                if ((heldKeys & 0x8010) == 0 && (heldKeys & 0x10040) == 0) {
                    break;
                }
                state[22] += state[25];
                if (state[22] > state[24]) state[22] = state[24];

                break;

            case STATE_GOING_UP2:

                // This runs before the key checks, so a direction held in the same frame still
                // wins with STATE_START2.
                if (sprites[62].isSpriteFinished(0)) {
                    state[19] = 0;
                    sprites[62].initSprite(0,
                                           (sprites[62].getSpriteSequence(0) ==
                                            3 ? 13 :
                                            14), true);
                }

                if ((heldKeys & 0x8010) != 0) {
                    state[19] =
                            STATE_START2;
                    state[22] = state[23];
                    sprites[62].initSprite(0, 7, true);

                } else if ((heldKeys & 0x10040) != 0) {
                    state[19] =
                            STATE_START2;
                    state[22] = state[23];

                    sprites[62].initSprite(0, 8, true);

                }
                break;

            case STATE_RECOVERY2:
                if ((--state[21]) <= 0) {
                    state[19] = 0;

                    // snap to the player entity's current x or destination x
                    if (sprites[62].getSpriteSequence(0) ==
                            7)
                        state[26] = state[264];
                    else
                        state[26] = state[358] - 70;

                    System.out.println(new StringBuffer().append(
                            "GET_CURRENT_ANIMATION_EXT(SPRITE_ITEM(RES.SPRITE_FOOTBALL_MC), FOOTBALL_ANI_ID_MC): ").
                                       append(sprites[62].getSpriteSequence(0)).
                                       toString());

                    // The sequence is read before initSprite replaces it, so 13 follows sequence 2
                    // and 14 follows anything else.
                    sprites[62].initSprite(0,
                                           (sprites[62].getSpriteSequence(0) ==
                                            2 ? 13 :
                                            14), true);
                    setEntity(0, 0, state[26], state[27],
                              state[26] + 70, state[27]);

                }
                break;


            case STATE_KICK2:
                // tickTimer is 0 on entry, becomes 15 and counts down. The life is taken when it
                // reaches 1, on the 15th frame, and it goes back to 0 so a later entry counts
                // afresh.
                if (tickTimer == 0)
                    tickTimer = 15;
                else if (tickTimer > 0)
                    tickTimer--;

                if (tickTimer == 1) {

                    state[20]--;
                    tickTimer = 0;
                    // With no lives left the state is left unchanged here, and the game-over check
                    // after the switch takes over.
                    if (state[20] >
                            0) { //lives left: respawn with the sprite idle
                        state[1] = 0;
                        resetGame();
                        if (state[55] != 0) state[55] = 0;
                        state[19] = 0;

                        sprites[62].initSprite(0, 0,
                                               true);
                    }
                }

                break;

            case STATE_RANDOM3:

                // state[72] counts frames in this state. After 70, state[70] drops by 10 a frame
                // and sequence 12 starts once, on frame 71.
                state[72]++;
                if (state[72] > 70) {
                    state[70] -= 10;
                    if (state[72] == 71)
                        sprites[62].initSprite(0, 12, true);

                    if (isHolding) {
                        sprites[62].initSprite(0, 18, false);
                    }

                } else if (sprites[62].getSpriteSequence(0) ==
                        12) //transition_anim
                    sprites[62].initSprite(0, 18, false);


                // Once state[70] is spent and isIntroShown is set, bounceCount rises by one a
                // frame to 6 and then holds for 20 frames counted in offsetY. After that it falls
                // back to 0 one a frame, and isCleared is set, which moves sequence 12 on to 15.
                if (state[70] <= 0 && !isCleared) {
                    if (isIntroShown) {
                        if (!isHolding) {
                            bounceCount++;
                        }

                        if (bounceCount == 6) {
                            if (!isHolding) {
                                isHolding = true;
                                offsetY = 0;
                            }

                            offsetY++;

                            if (offsetY >= 20) {
                                if (offsetY == 20) {
                                    sprites[62].initSprite(0, 12,
                                                           true); // transition_anim
                                }

                                offsetY = 0;
                                isIntroShown = false;
                                isHolding = false;
                            }
                        }

                    } else {
                        bounceCount--;
                        if (bounceCount ==
                                0) {
                            isIntroShown = true;
                            isCleared = true;
                        }

                    }
                }

                if (isCleared && sprites[62].getSpriteSequence(0) ==
                        12)
                    sprites[62].initSprite(0, 15, false);

                // The state ends only when sequence 15 has finished.
                if ((sprites[62].getSpriteSequence(0) ==
                        15) &&
                        (sprites[62].isSpriteFinished(0))) {
                    state[19] = 0;
                }


                break;

            case STATE_LEVEL_CLEAR:

                state[72]++;
                // Sequence 18 is held for the first 19 frames. From frame 20 bounceCount rises by
                // one a frame, and at 20 startGame(true) runs.
                if (state[72] >= 20) {

                    if (bounceCount < 20) {
                        bounceCount++;
                    }
                    // move offsetX in steps of 10 until state[26] + offsetX reaches 85
                    if ((state[26] + offsetX) < 85) {
                        if ((state[26] + offsetX + 10) > 85) {
                            offsetX = 85 - state[26];
                        } else
                            offsetX += 10;

                    } else if ((state[26] + offsetX) > 85) {
                        if ((state[26] + offsetX - 10) < 85) {
                            offsetX = 85 - state[26];
                        } else
                            offsetX -= 10;
                    }



                    if (state[72] == 20) {
                        sprites[62].initSprite(0, 12, true); // transition_anim
                    }
                } else {
                    sprites[62].initSprite(0, 18, false);
                }

                if (bounceCount >=
                        20) {
                    sprites[62].initSprite(0, 18, false);
                    startGame(true);
                }
                break;

            default:
                break;
        }
        // With state[72] % 6 below 3 frame set 6 shows, otherwise the avatar, three values each.
        // LEVEL_CLEAR and KICK2 always show the avatar.
        if ((state[19] != STATE_LEVEL_CLEAR) &&
                (state[19] != STATE_KICK2)) {
            switch (state[28]) {
                case 2:
                case 3:
                    // blink between frame set 6 and the avatar
                    if ((state[72] % 6) < 3) {
                        sprites[62].setCurrentIndex(6);
                        break;
                    }
                    sprites[62].setCurrentIndex(avatar);
                    break;

                default:
                    break;
            }
        } else
            sprites[62].setCurrentIndex(avatar);
        // Checking the current sequence first keeps it from restarting every frame: 47 on the last
        // life, 18 otherwise.
        if (state[20] == 1 && sprites[64].getSpriteSequence(1) != 47) {
            sprites[64].initSprite(1, 47, true);
        } else if (state[20] != 1 && sprites[64].getSpriteSequence(1) != 18) {
            sprites[64].initSprite(1, 18, true);
        }

        // state[41] latches so startGame(false) runs once. updateEntities2 sets the same latch on
        // level clear, so whichever comes first blocks the other.
        if ((state[20] <= 0) && state[41] == 0) {

            state[41] = 1;
            startGame(false);

            sprites[62].initSprite(0, 6, true);
        }

        // These counters run down to 0 and stop there, and negative values are left alone.
        if (state[63] > 0) state[63]--;
        if (state[55] > 0) state[55]--;
        if (state[65] > 0)
            state[65]--;
    }

    /**
     * Animates slots 4 to state[32] - 1, using state[33] as the cursor and sprite index slot + 13
     * as in addEntity. Slots 0 to 3 are skipped.
     */
    public final static void updateEntities2() {
        // state[47] is rebuilt every frame as the sum of positive lives, and updateOpponents
        // weighs it against state[46].
        state[47] = 0; //RESET LIFE
        state[33] = 4;
        int spriteIndex = state[33] + 13;
        for (; state[33] < state[32];
             state[33]++, spriteIndex++) {
            if (state[76 + state[33] + 0] == 1) {

                // The value at offset 423 is added to every base sequence of the slot.
                switch (state[76 + state[33] + 47]) {
                    case 2:

                        // Acts only once sequence 5 or 6 has finished, then loops 2 plus the
                        // offset.
                        if ((sprites[64].getSpriteSequence(spriteIndex) !=
                                5) && (sprites[64].getSpriteSequence(spriteIndex) !=
                                       6) || !sprites[64].isSpriteFinished(spriteIndex)) {
                            break;
                        }

                        sprites[64].initSprite(spriteIndex,
                                               2 + state[76 + state[33] + 423], true);

                        break;

                    case 3:
                        if ((sprites[64].getSpriteSequence(spriteIndex) !=
                                53) &&
                                (sprites[64].getSpriteSequence(spriteIndex) !=
                                 54)) {
                            // bounce off the screen edges
                            if ((state[76 + state[33] + 141] > 0 &&
                                    state[76 + state[33] + 282] +
                                    state[76 + state[33] + 141]
                                    >= 239) ||
                                    (state[76 + state[33] + 141] < 0 &&
                                    state[76 + state[33] + 188] +
                                    state[76 + state[33] + 141]
                                    <= 0)) {
                                state[76 + state[33] + 141] = -state[
                                        76 + state[33] + 141];
                                sprites[64].initSprite(spriteIndex,
                                                       (state[76 + state[33] + 141] < 0 ?
                                        (48 +
                                         state[76 + state[33] + 423]) :
                                        (50 +
                                         state[76 + state[33] + 423])), true);
                            }

                            state[76 + state[33] + 188] +=
                                    state[76 + state[33] + 141];
                            state[76 + state[33] + 282] +=
                                    state[76 + state[33] + 141];
                            break;
                        }

                        // After 53 or 54 finishes, offset 1 resumes walking at the speed stored at
                        // offset 376, halved after 53. Offset 2 switches to 52, and any other
                        // offset leaves the finished sequence.
                        if (sprites[64].isSpriteFinished(spriteIndex)) {

                            if (state[76 + state[33] + 423] ==
                                    1) {
                                if (sprites[64].getSpriteSequence(spriteIndex) ==
                                        53) {
                                    state[76 + state[33] + 141] = state[
                                            76 + state[33] + 376] / 2;
                                } else
                                    state[76 + state[33] + 141] = state[
                                            76 + state[33] + 376];

                                sprites[64].initSprite(spriteIndex,
                                                       (state[76 + state[33] + 141] < 0 ?
                                        (48 +
                                         state[76 + state[33] + 423]) :
                                        (50 +
                                         state[76 + state[33] + 423])), true);
                                break;
                            }
                            if (state[76 + state[33] + 423] == 2) {
                                sprites[64].initSprite(spriteIndex, 52, true);
                            }
                        }

                        break;

                    case 4:
                        if ((sprites[64].getSpriteSequence(spriteIndex) !=
                                15) &&
                                (sprites[64].getSpriteSequence(spriteIndex) != 16)) {
                            // When 13 + offset finishes, this sets state[1] and state[71] = 10 and
                            // plays 11 + offset once. That in turn falls back to looping 8 +
                            // offset, as does a finished 15 or 16.
                            if (sprites[64].getSpriteSequence(spriteIndex) ==
                                    13 + state[76 + state[33] + 423]) {

                                if (sprites[64].isSpriteFinished(spriteIndex)) {
                                    state[1] = 1;
                                    state[71] = 10;

                                    sprites[64].initSprite(spriteIndex,
                                                           11 + state[76 + state[33] + 423], false);
                                }
                                break;
                            }
                            if (sprites[64].getSpriteSequence(spriteIndex) ==
                                    11 + state[76 + state[33] + 423] &&
                                    sprites[64].isSpriteFinished(spriteIndex)) {
                                sprites[64].initSprite(spriteIndex,
                                                       8 + state[76 + state[33] + 423], true);
                            }
                            break;
                        }
                        if (sprites[64].isSpriteFinished(spriteIndex)) {
                            sprites[64].initSprite(spriteIndex,
                                                   8 + state[76 + state[33] + 423], true);
                        }


                        break;

                    case 5:
                        if ((sprites[64].getSpriteSequence(spriteIndex) !=
                                65) &&
                                (sprites[64].getSpriteSequence(spriteIndex) !=
                                 66)) {
                            // Same pattern as type 4 with bases 63 and 61, except that when 61 +
                            // offset finishes the slot resumes walking at the offset 376 speed.
                            if (sprites[64].getSpriteSequence(spriteIndex) ==
                                    63 + state[76 + state[33] + 423]) {
                                if (sprites[64].isSpriteFinished(spriteIndex)) {
                                    state[1] = 1;
                                    state[71] = 10;
                                    sprites[64].initSprite(spriteIndex,
                                                           61 + state[76 + state[33] + 423], false);
                                }
                                break;
                            }
                            if (sprites[64].getSpriteSequence(spriteIndex) ==
                                    61 + state[76 + state[33] + 423]) {
                                if (sprites[64].isSpriteFinished(spriteIndex)) {
                                    state[76 + state[33] + 141] =
                                            state[76 + state[33] + 376];
                                    sprites[64].initSprite(spriteIndex,
                                                           (state[76 + state[33] + 141] < 0 ?
                                            (56 +
                                             state[76 + state[33] + 423]) :
                                            (58 +
                                             state[76 + state[33] + 423])), true);
                                }
                                break;
                            }
                            // bounce off the screen edges
                            if ((state[76 + state[33] + 141] > 0 &&
                                    state[76 + state[33] + 282] +
                                    state[76 + state[33] + 141]
                                    >= 239) ||
                                    (state[76 + state[33] + 141] < 0 &&
                                    state[76 + state[33] + 188] +
                                    state[76 + state[33] + 141]
                                    <= 0)) {
                                state[76 + state[33] + 141] = -state[
                                        76 + state[33] + 141];
                                sprites[64].initSprite(spriteIndex,
                                                       (state[76 + state[33] + 141] < 0 ?
                                        (56 +
                                         state[76 + state[33] + 423]) :
                                        (58 +
                                         state[76 + state[33] + 423])), true);
                            }

                            state[76 + state[33] + 188] +=
                                    state[76 + state[33] + 141];
                            state[76 + state[33] + 282] +=
                                    state[76 + state[33] + 141];
                            break;
                        }
                        // Same as type 3 with 65, 56/58 and 60 in place of 53, 48/50 and 52.
                        if (sprites[64].isSpriteFinished(spriteIndex)) {

                            if (state[76 + state[33] + 423] ==
                                    1) {
                                if (sprites[64].getSpriteSequence(spriteIndex) ==
                                        65) {
                                    state[76 + state[33] + 141] = state[
                                            76 + state[33] + 376] / 2;
                                } else
                                    state[76 + state[33] + 141] = state[
                                            76 + state[33] + 376];

                                sprites[64].initSprite(spriteIndex,
                                                       (state[76 + state[33] + 141] < 0 ?
                                        (56 +
                                         state[76 + state[33] + 423]) :
                                        (58 +
                                         state[76 + state[33] + 423])), true);
                                break;
                            }
                            if (state[76 + state[33] + 423] == 2) {
                                sprites[64].initSprite(spriteIndex, 60, true);
                            }
                        }

                        break;

                    case 7:

                        if ((sprites[64].getSpriteSequence(spriteIndex) !=
                                72) && (sprites[64].getSpriteSequence(spriteIndex) !=
                                        73) || !sprites[64].isSpriteFinished(spriteIndex)) {
                            break;
                        }

                        sprites[64].initSprite(spriteIndex,
                                               69 + state[76 + state[33] + 423], true);

                        break;

                    default:
                        break;
                }
            } else if (state[76 + state[33] + 0] == 2 &&
                    (sprites[64].getSpriteSequence(spriteIndex) ==
                    5 + state[76 + state[33] + 423] ||
                    sprites[64].getSpriteSequence(spriteIndex) ==
                    53 + state[76 + state[33] + 423] ||
                    sprites[64].getSpriteSequence(spriteIndex) ==
                    15 + state[76 + state[33] + 423] ||
                    sprites[64].getSpriteSequence(spriteIndex) ==
                    65 + state[76 + state[33] + 423] ||
                    sprites[64].getSpriteSequence(spriteIndex) ==
                    72 + state[76 + state[33] + 423])
                    && sprites[64].isSpriteFinished(spriteIndex)) {
                sprites[64].initSprite(spriteIndex, 1, true);
            }



            if (state[76 + state[33] + 94] > 0)
                state[47] += state[76 + state[33] + 94];
        }
        // The level clears once state[40] is 0 or less, sharing latch state[41] with game over.
        if (state[40] <= 0 && state[41] == 0) {

            state[41] = 1;
            state[72] = 0;
            state[19] = STATE_LEVEL_CLEAR;

            state[608] = 0;
            sprites[62].initSprite(0, 12, true);

        }
    }

    /**
     * Updates the three opponents whose slots start at state[43].
     */
    public final static void updateOpponents() {
        // Nothing runs while state[45] is 0. setupLevel sets it only from cells holding 5.
        if (state[45] == 0) return;

        state[33] = state[43];
        int spriteIndex = state[33] + 13;

        // Releases one waiting opponent each time the zone's life drops by another share of its
        // total. With state[46] at 400 and state[44] at 3, the first is released when state[47]
        // falls below 300, the next below 200 and the last below 100. At state[44] of 0 the left
        // side is 0, and state[47] is never negative, so nothing is released.
        if (state[44] * state[46] > (state[47] * 4)) {
            state[44]--;

            int r;
            // Picks one of the three slots at random among those still in sub state 0. The loop
            // only ends if at least one of them still is.
            do {
                r = ((random
                      .nextInt() & 0x7fffffff) % 3) + 0;
            } while (state[76 + state[33] + r + 376] != 0);

            state[76 + state[33] + r + 376] = 1;

        }

        for (; state[33] < (state[43] + 3); state[33]++, spriteIndex++) {
            int d = state[33] - state[43];
            switch (state[76 + state[33] + 376]) {

                case 0:
                    // face the target row state[16]
                    if ((state[16]) < (state[76 + state[33] + 235] - 30)) {
                        if (sprites[64].getSpriteSequence(spriteIndex) !=
                                26 + d * 5) {
                            sprites[64].initSprite(spriteIndex, 26 + d * 5, true);
                        }
                        break;
                    }
                    if ((state[16]) >
                               (state[76 + state[33] + 235] + 30)) {
                        if (sprites[64].getSpriteSequence(spriteIndex) !=
                                24 + d * 5) {
                            sprites[64].initSprite(spriteIndex, 24 + d * 5, true);
                        }
                        break;
                    }
                    if (sprites[64].getSpriteSequence(spriteIndex) !=
                            25 + d * 5) {
                        sprites[64].initSprite(spriteIndex, 25 + d * 5, true);
                    }
                    break;

                case 1:
                {
                    // wait while another opponent is still moving near the left edge
                    boolean can_continue = true;
                    // Sub state 1 stays put while any opponent in sub state 3 is still left of x
                    // 50.
                    for (int j = 0; j < 3; j++) {
                        if (state[76 + state[43] + j + 376] == 3 &&
                                state[76 + state[43] + j + 188] < 50) {
                            can_continue = false;
                            break;
                        }
                    }

                    if (can_continue) {
                        state[76 + state[33] + 376] = 2;
                        sprites[64].initSprite(spriteIndex, 27 + d * 5, false);
                    }
                    break;
                }

                case 2:
                    if (sprites[64].getSpriteSequence(spriteIndex) ==
                            27 + d * 5) {

                        if (sprites[64].isSpriteFinished(spriteIndex)) {
                            sprites[64].initSprite(spriteIndex, 28 + d * 5, true);
                        }

                        break;
                    }

                    // Opponents move 2 pixels a frame toward the walk row, so a tolerance of 2
                    // means they can't step past it. Y and destination y then snap to it exactly,
                    // and the status changes from 3 to 1.
                    if (Math.abs(state[76 + state[33] + 235] - state[45]) <= 2) {
                        state[76 + state[33] + 376] = 3;
                        state[76 + state[33] + 235] =
                                state[76 + state[33] + 329] =
                                           state[45];
                        state[76 + state[33] + 141] = 2;
                        state[76 + state[33] + 0] = 1;
                        break;
                    }
                    state[76 + state[33] + 235] += state[76 + state[33] + 141];
                    state[76 + state[33] + 329] =
                                        state[76 + state[33] + 235];
                    break;

                case 3:
                    // Moves x and destination x together so the width is kept. There is no edge
                    // check here.
                    state[76 + state[33] + 188] += state[76 + state[33] + 141];
                    state[76 + state[33] + 282] += state[76 + state[33] + 141];
                    break;

                case 4:
                    // Returns to sub state 3 and moves in the same frame.
                    state[76 + state[33] + 376] = 3;
                    state[76 + state[33] + 188] += state[76 + state[33] + 141];
                    state[76 + state[33] + 282] += state[76 + state[33] + 141];
                    break;

                default:
                    break;
            }
        }
    }

}
