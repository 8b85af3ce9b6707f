import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas and game loop host. Nearly all fight and bonus-round state lives in the static state
 * array, indexed by fixed slots shared by every method here. Fighter states are single bits, so
 * several states can be tested with one mask.
 */
public final class RenderHost extends Canvas implements Runnable {
    // Shared RNG for decision rolls.
    public static Random random = new Random();
    public static long frameTime;
    public static Graphics screenGraphics2;
    public static int[] intTableA;
    public static byte[] soundData;
    public static int counter;
    public static final int[] colorTable3;
    public static final int[] colors;
    public static boolean paused;
    public static boolean gameOver;
    public static SpriteSheet[] sprites;
    public static String[] texts;
    public static int stageIndex;
    public static int count;
    public static int hitCountRight;
    public static boolean hasNewUnlock;
    public static int messageIndex;
    public static int[] nextSlotTable;
    public static int textWidth;
    public static int scrollX;
    public static int langOffset;
    public static int keyState;
    public static int heldKeys;
    /**
     * Fighter 0 state is slot 2 and fighter 1 state is slot 3. Slots 50/51 hold each fighter's ±2
     * jitter, slots 45/46 fall by 8 or 10 per attack, and slots 6/7 are reduced by damage.
     */
    public static int[] state;
    public static boolean[] achievementFlags;

    public static final void updatePlayerState() {
        switch (state[2]) {
            case 1:
                // Slot 47 == 0 gates every attack; once slot 47 is 1 the fighter can only move or
                // idle (animation 27).
                if ((keyState & 32) != 0 || (keyState & 262144) != 0 || (keyState & 64) != 0) {
                    if (state[47] == 0) {
                        // Combo register: each attack shifts in a nibble of 5 and keeps only the
                        // last three nibbles (mask 4095). Three attacks in a row give 0x555 =
                        // 1365, which plays animation 1 and clears the register. Any other attack
                        // type must reset slot 11 to 0 or the count carries over.
                        state[11] <<= 4;
                        state[11] |= 5;
                        state[11] &= 4095;
                        state[12] = 1000;
                        state[2] = 8;
                        if (state[11] == 1365) {
                            setFighterAnim(0, 1, false);
                            state[11] = 0;
                            return;
                        } else {
                            setFighterAnim(0, 4, false);
                            return;
                        }
                    }
                }

                if ((keyState & 8) != 0 && state[47] == 0) {
                    state[13] |= 8;
                    state[2] = 8;
                    setFighterAnim(0, 1, false);
                    state[11] = 0;
                    return;
                } else if ((keyState & 512) != 0 && state[47] == 0) {
                    state[13] |= 512;
                    state[2] = 16;
                    setFighterAnim(0, 7, false);
                    state[11] = 0;
                    return;
                }

                // Direction inputs are read from heldKeys, not keyState, so holding the key keeps
                // the move alive. Slot 62 is cleared so a new move gets no leftover grace window.
                if ((heldKeys & 4) != 0 || (heldKeys & 16384) != 0) {
                    state[2] = 2;
                    setFighterAnim(0, 18, true);
                    state[11] = 0;
                    state[62] = 0;
                    return;
                } else if ((heldKeys & 256) != 0 || (heldKeys & 131072) != 0) {
                    state[2] = 4;
                    setFighterAnim(0, 20, true);
                    state[11] = 0;
                    state[62] = 0;
                    return;
                }

                if ((keyState & 16) != 0 || ((keyState & 32768) != 0 && state[47] == 0)) {
                    state[2] = 16384;
                    setFighterAnim(0, 33, false);
                    state[11] = 0;
                    return;
                } else if ((heldKeys & 1) != 0 && achievementFlags[0]) {
                    if (state[47] == 0) {
                        state[2] = 128;
                        langOffset = (langOffset == 0 ? 1 : 0);
                        setFighterAnim(0, 10, false);
                        state[11] = 0;
                        achievementFlags[0] = false;
                        state[14] = 1200;
                        state[72] = 2000;
                        stopPlayer();
                        queueMusic(6, 0);
                        return;
                    }
                }
                break;

            case 2:
                // Slot 62 counts down every tick. The move continues while the key is held or the
                // count is still positive. The mask 16388 covers both bits 4 and 16384.
                state[62]--;
                if ((heldKeys & 4) != 0 || (heldKeys & 16388) != 0 || state[62] > 0) {
                    // At relative frame 19 a grace window of 8 ticks opens. During that window an
                    // attack key resolves the hit at once instead of starting a normal attack.
                    if (getRelativeFrame(0) == 19) {
                        state[62] = 8;
                        if (state[1] % 2 == 0) {
                            state[50] = 2;
                        } else {
                            state[50] = -2;
                        }

                        if (sprites[71].isSpriteFinished(0)) {
                            state[50] = 0;
                            setFighterAnim(0, 18, true);
                            state[17] = 3000;
                        }
                    }

                    if (state[62] > 0) {
                        if ((heldKeys & 32) != 0 || (heldKeys & 262144) != 0) {
                            state[2] = 8;
                            setFighterAnim(0, 1, false);
                            stopPlayer();
                            queueMusic(16, 0);
                            applyHitToPlayer();
                            return;
                        }
                    }
                } else {
                    setFighterAnim(0, (state[47] == 1 ? 27 : 0), true);
                    state[2] = 1;
                }
                break;

            case 4:
                state[62]--;
                // Same as case 2, mirrored. The mask 131328 covers bits 256 and 131072, and the
                // window opens at relative frame 21.
                if ((heldKeys & 256) != 0 || (heldKeys & 131328) != 0 || state[62] > 0) {
                    if (getRelativeFrame(0) == 21) {
                        state[62] = 8;
                        if (state[1] % 2 == 0) {
                            state[50] = 2;
                        } else {
                            state[50] = -2;
                        }
                        if (sprites[71].isSpriteFinished(0)) {
                            state[50] = 0;
                            setFighterAnim(0, 20, true);
                        }
                    }
                    if (state[62] > 0) {
                        if ((heldKeys & 32) != 0 || (heldKeys & 262144) != 0) {
                            state[2] = 8;
                            setFighterAnim(0, 1, false);
                            stopPlayer();
                            queueMusic(16, 0);
                            applyHitToPlayer();
                            return;
                        }
                    }
                } else {
                    setFighterAnim(0, (state[47] == 1 ? 27 : 0), true);
                    state[2] = 1;
                }
                break;

            case 8:
            case 16:
            case 32:
                if (sprites[71].isSpriteFinished(0)) {
                    // These relative frames end an attack that connects. applyHitToPlayer changes
                    // both animations, so this branch does not run again on the same finish.
                    if (getRelativeFrame(0) == 1 || getRelativeFrame(0) == 4 || getRelativeFrame(0) == 7 || getRelativeFrame(0) == 14) {
                        applyHitToPlayer();
                        return;
                    }

                    state[2] = 1;
                    // A fighter whose slot 45 has fallen to 20 or below is switched to the slot-47
                    // = 1 variant, and its combo register is cleared.
                    if (state[45] <= 20) {
                        state[47] = 1;
                        state[11] = 0;
                    }
                    setFighterAnim(0, (state[47] == 1 ? 27 : 0), true);
                    return;
                }
                break;

            case 128:
                // Slot 58 rises by slot 59 up to 10, then slot 59 becomes -1 and it falls back. It
                // stops changing once it goes negative.
                if (state[58] >= 0) {
                    state[58] += state[59];
                }

                if (state[58] >= 10) {
                    state[59] = -1;
                }

                if (sprites[71].isSpriteFinished(0)) {
                    if (getRelativeFrame(0) != 10) {
                        state[2] = 1;
                        if (state[45] <= 20) {
                            state[47] = 1;
                            state[11] = 0;
                        }
                        setFighterAnim(0, (state[47] == 1 ? 27 : 0), true);
                        return;
                    }
                    applyHitToPlayer();
                    return;
                }
                break;

            case 256:
            case 512:
                if (sprites[71].isSpriteFinished(0)) {
                    state[50] = 0;
                    if (state[67] > 0) {
                        state[2] = 32768;
                        setFighterAnim(0, 24, true);
                    } else {
                        state[2] = 4096;
                        setFighterAnim(0, (state[47] == 1 ? 27 : 0), true);
                    }
                }

                // The jitter runs after the finish check on every tick. It overwrites the zero
                // that setFighterAnim just wrote.
                if (state[1] % 2 == 0) {
                    state[50] = 2;
                } else {
                    state[50] = -2;
                }
                break;

            case 1024:
                if (sprites[71].isSpriteFinished(0)) {
                    state[2] = 4096;
                    setFighterAnim(0, (state[47] == 1 ? 27 : 0), true);
                    return;
                }
                break;

            case 2048:
                if (sprites[71].isSpriteFinished(0)) {
                    state[2] = 32768;
                    if (state[6] > 0) {
                        setFighterAnim(0, 24, true);
                        return;
                    }
                }
                break;

            case 4096:
                if (state[16] <= 0) {
                    state[2] = 1;
                    setFighterAnim(0, (state[47] == 1 ? 27 : 0), true);
                }
                // Returns even while stunned, so no state after the switch is reached this tick.
                return;

            case 16384:
                if (sprites[71].isSpriteFinished(0)) {
                    setFighterAnim(0, 0, true);
                    state[2] = 1;
                }
                break;

            case 32768:
                if (state[6] <= 0) {
                    state[67] = -1;
                }

                if (state[67] <= 0) {
                    state[2] = 4096;
                    setFighterAnim(0, (state[47] == 1 ? 27 : 0), true);
                }
                break;
        }
    }

    public static final void updateEnemyState() {
        state[63]++;
        // Masking off the sign bit keeps the remainder non-negative, so n is always 1..100.
        // Compared with a slot value, it succeeds with that many percent.
        int n = ((random.nextInt() & 2147483647) % 100) + 1;
        switch (state[3]) {
            case 1:
                if (state[2] == 128) {
                    return;
                }

                // Slot 63 counts ticks since the last attack. Above 70 an attack is forced, and
                // startAttack resets the count.
                if (state[63] > 70) {
                    startAttack();
                    return;
                } else if ((state[2] & 4097) != 0) {
                    // Attack is checked first against the same n, so the move chance is only slot
                    // 34 minus slot 33 when the attack gate is open. When slot 46 < 50 and slot 8
                    // >= 8000, an attack roll can fall through to a move.
                    if (n <= state[33] && (state[46] >= 50 || state[8] < 8000)) {
                        startAttack();
                        return;
                    } else if (n <= state[34]) {
                        startMove();
                        return;
                    }
                } else if ((state[2] & 6) != 0) {
                    if (n <= state[35] && (state[46] >= 50 || state[8] < 8000)) {
                        startAttack();
                        return;
                    } else if (n <= state[36]) {
                        startMove();
                        return;
                    }
                } else if ((state[2] & 248) != 0) {
                    if (n <= state[37] && (state[46] >= 50 || state[8] < 8000)) {
                        startAttack();
                        return;
                    } else if (n <= state[38]) {
                        startMove();
                        return;
                    }
                }
                break;

            case 2:
                if (getRelativeFrame(1) != 18) {
                    if (state[1] % 2 == 0) {
                        state[51] = 2;
                    } else {
                        state[51] = -2;
                    }

                    if (sprites[71].isSpriteFinished(1)) {
                        state[51] = 0;
                        setFighterAnim(1, 18, true);
                    }
                } else if (state[15] <= 0 && state[2] != 128) {
                    if (n <= state[61]) {
                        startAttack();
                        return;
                    }
                    state[3] = 1;
                    setFighterAnim(1, (state[48] == 1 ? 27 : 0), true);
                }
                break;

            case 4:
                if (getRelativeFrame(1) != 20) {
                    if (state[1] % 2 == 0) {
                        state[51] = 2;
                    } else {
                        state[51] = -2;
                    }
                    if (sprites[71].isSpriteFinished(1)) {
                        state[51] = 0;
                        setFighterAnim(1, 20, true);
                    }
                } else if (state[15] <= 0 && state[2] != 128) {
                    if (n <= state[61]) {
                        startAttack();
                        return;
                    }

                    state[3] = 1;
                    setFighterAnim(1, (state[48] == 1 ? 27 : 0), true);
                }
                break;

            case 8:
            case 16:
            case 32:
                if (sprites[71].isSpriteFinished(1)) {
                    if (getRelativeFrame(1) == 1 || getRelativeFrame(1) == 7 || getRelativeFrame(1) == 14) {
                        applyHitToEnemy();
                        return;
                    }

                    state[3] = 1;
                    if (state[46] <= 20) {
                        state[48] = 1;
                        state[49] = 0;
                    }

                    setFighterAnim(1, (state[48] == 1 ? 27 : 0), true);
                    return;
                }
                break;

            case 128:
                if (sprites[71].isSpriteFinished(1)) {
                    if (getRelativeFrame(1) != 10) {
                        state[3] = 1;
                        if (state[46] <= 20) {
                            state[48] = 1;
                            state[49] = 0;
                        }

                        setFighterAnim(1, (state[48] == 1 ? 27 : 0), true);
                        // The second setFighterAnim call overrides the one above whenever slot 17
                        // is still positive.
                        if (state[17] > 0) {
                            setFighterAnim(1, 30, true);
                            state[3] = 4096;
                            return;
                        }
                    } else {
                        applyHitToEnemy();
                        return;
                    }
                }
                break;

            case 256:
            case 512:
                if (sprites[71].isSpriteFinished(1)) {
                    state[51] = 0;
                    if (state[67] > 0) {
                        state[3] = 32768;
                        setFighterAnim(1, 24, true);
                    } else {
                        state[3] = 4096;
                        // Clamps a negative slot 17 to 0. Case 1024 instead restarts it at 1750.
                        if (state[17] <= 0) {
                            state[17] = 0;
                        }

                        setFighterAnim(1, (state[48] == 1 ? 27 : 0), true);
                    }
                }

                if (state[1] % 2 == 0) {
                    state[51] = 2;
                } else {
                    state[51] = -2;
                }
                break;

            case 1024:
                if (sprites[71].isSpriteFinished(1)) {
                    state[3] = 4096;
                    if (state[17] <= 0) {
                        state[17] = 1750;
                    }

                    setFighterAnim(1, (state[48] == 1 ? 27 : 0), true);
                    return;
                }
                break;

            case 2048:
                if (sprites[71].isSpriteFinished(1)) {
                    state[3] = 32768;
                    if (state[7] > 0) {
                        setFighterAnim(1, 24, true);
                        return;
                    }
                }
                break;

            case 4096:
                if (state[17] <= 0) {
                    state[3] = 1;
                    setFighterAnim(1, (state[48] == 1 ? 27 : 0), true);
                }
                break;

            case 32768:
                if (state[7] <= 0) {
                    state[67] = -1;
                }

                if (state[67] <= 0) {
                    state[3] = 4096;
                    setFighterAnim(1, (state[48] == 1 ? 27 : 0), true);
                }
                break;
        }
    }

    public static final void startAttack() {
        state[63] = 0;
        int n = ((random.nextInt() & 2147483647) % 100) + 1;
        // The enemy special needs achievementFlags[1] and a finished sequence in sprite 8 slot 11.
        // The flag is consumed here.
        if (achievementFlags[1] && sprites[8].isSpriteFinished(11)) {
            achievementFlags[1] = false;
            state[3] = 128;
            langOffset = (langOffset == 0 ? 1 : 0);
            setFighterAnim(1, 10, false);
            state[15] = 1200;
            state[73] = 2000;
            stopPlayer();
            queueMusic(6, 0);
            return;
        }

        if (n <= state[39]) {
            setFighterAnim(1, 1, false);
            state[3] = 8;
            // Same combo register as the player's, kept in slot 49. The third consecutive light
            // attack becomes state 32 with animation 14.
            state[49] <<= 4;
            state[49] |= 5;
            state[49] &= 4095;
            if (state[49] == 1365) {
                state[3] = 32;
                setFighterAnim(1, 14, false);
                state[49] = 0;
            }
        } else {
            setFighterAnim(1, 7, false);
            state[3] = 16;
            state[49] = 0;
        }
    }

    public static final void startMove() {
        int i = ((random.nextInt() & 2147483647) % 100) + 1;
        // With probability slot 60 percent the move copies the player's posture (4 if the player
        // is in state 16, else 2). Otherwise it is a 60/40 split between 2 and 4.
        if (i <= state[60]) {
            state[3] = ((state[2] & 16) != 0 ? 4 : 2);
        } else {
            state[3] = (((random.nextInt() & 2147483647) % 100) + 1 <= 60 ? 2 : 4);
        }
        setFighterAnim(1, (state[3] == 4 ? 20 : 18), true);
        // Move duration is 250..1500 (0..1250 plus 250).
        state[15] = ((random.nextInt() & 2147483647) % 1251) + 250;
        state[49] = 0;
    }

    public static final void applyHitToPlayer() {
        int i = 0;

        state[49] = 0;
        if (state[67] <= 0) {
            // Slot 45 falls by 8 for attacks 8/16 (mask 24), else by 10, and only when slot 67 <=
            // 0. It is clamped at 0.
            state[45] -= ((state[2] & 24) != 0 ? 8 : 10);
        }

        if (state[45] < 0) {
            state[45] = 0;
        }

        // The enemy in state 2 counters every player attack except 16, and state 4 counters only
        // 16. A counter deals no damage and only sets slot 16 = 250.
        if (state[3] == 2 && state[2] != 16) {
            state[16] = 250;
            if (state[2] == 8) {
                setFighterAnim(0, (getRelativeFrame(0) == 4 ? 6 : 3), false);
                setFighterAnim(1, 19, false);
            } else if (state[2] == 32) {
                setShake(1, 0);
                setFighterAnim(0, 16, false);
                setFighterAnim(1, 19, false);
            } else if (state[2] == 128) {
                setFighterAnim(0, 12, false);
                setFighterAnim(1, 19, false);
            }

            stopPlayer();
            queueMusic(16, 0);
            return;
        }

        if (state[3] == 4 && state[2] == 16) {
            state[16] = 250;
            setFighterAnim(0, 9, false);
            setFighterAnim(1, 21, false);
            stopPlayer();
            queueMusic(16, 0);
            return;
        }

        // Slot 66 counts connected hits. On the ninth it resets and grants the player special
        // once.
        if (state[3] != 32768) {
            state[66]++;
        }

        if (state[66] > 8) {
            state[66] = 0;
            if (!achievementFlags[0]) {
                achievementFlags[0] = true;
                sprites[8].initSprite(10, 5, false);
            }
        }

        if (state[2] == 8) {
            i = 8;
            setFighterAnim(0, 2 + ((getRelativeFrame(0) == 4 ? 3 : 0)), false);
            setFighterAnim(1, 22, false);
            state[3] = 256;
        } else if (state[2] == 16) {
            i = 8;
            setFighterAnim(0, 8, false);
            setFighterAnim(1, 26, false);
            state[3] = 512;
        } else if (state[2] == 32) {
            setShake(5, 0);
            i = 20;
            setFighterAnim(0, 15, false);
            setFighterAnim(1, 25, false);
            state[3] = 1024;
            if (!achievementFlags[0]) {
                achievementFlags[0] = true;
                sprites[8].initSprite(10, 5, false);
            }
        } else if (state[2] == 128) {
            i = 20;
            setFighterAnim(0, 11, false);
            setFighterAnim(1, 23, false);
            state[3] = 2048;
            state[67] = 30;
        }

        // Base damage 8 or 20 is scaled by slot 45 as a percent. For example, 20 at 45 gives 9,
        // and integer division drops the remainder.
        i = (i * state[45]) / 100;
        if (state[3] == 2048 && state[2] != 128) {
            i /= 2;
        }

        int dmg = i;
        state[7] -= dmg;
        state[54] = dmg;
        stopPlayer();
        queueMusic(17, 0);
    }

    public static final void applyHitToEnemy() {
        int i = 0;
        state[11] = 0;
        // Mirror of applyHitToPlayer with the roles of slots 2/3, 45/46, 6/7 and 16/17 swapped.
        // Unlike the player side, slot 46 always falls, whatever slot 67 holds.
        state[46] -= ((state[3] & 24) != 0 ? 8 : 10);
        if (state[46] < 0) {
            state[46] = 0;
        }

        // A player in state 16384 takes no damage. Only the enemy's attack animation is switched.
        if (state[2] == 16384) {
            state[49] = 0;
            if (state[3] == 8) {
                setFighterAnim(1, 2, false);
            } else if (state[3] == 16) {
                setFighterAnim(1, 8, false);
            } else if (state[3] == 32) {
                setFighterAnim(1, 15, false);
            } else if (state[3] == 128) {
                setFighterAnim(1, 11, false);
            }

            stopPlayer();
            queueMusic(16, 0);
            return;
        }

        if (state[2] == 2 && state[3] != 16) {
            state[17] = 250;
            state[49] = 0;
            if (state[3] == 8) {
                setFighterAnim(1, 3, false);
                setFighterAnim(0, 19, false);
            } else if (state[3] == 32) {
                setShake(1, 0);
                setFighterAnim(1, 16, false);
                setFighterAnim(0, 19, false);
            } else if (state[3] == 128) {
                setFighterAnim(1, 12, false);
                setFighterAnim(0, 19, false);
            }

            stopPlayer();
            queueMusic(16, 0);
            return;
        }

        if (state[2] == 4 && state[3] == 16) {
            state[17] = 250;
            state[49] = 0;
            setFighterAnim(1, 9, false);
            setFighterAnim(0, 21, false);
            stopPlayer();
            queueMusic(16, 0);
            return;
        }

        if (state[3] == 8) {
            i = 8;
            setFighterAnim(1, 2, false);
            setFighterAnim(0, 22, false);
            state[2] = 256;
        } else if (state[3] == 16) {
            i = 8;
            setFighterAnim(1, 8, false);
            setFighterAnim(0, 26, false);
            state[2] = 512;
        } else if (state[3] == 32) {
            setShake(5, 0);
            i = 20;
            setFighterAnim(1, 15, false);
            setFighterAnim(0, 25, false);
            state[2] = 1024;
            if (!achievementFlags[1]) {
                achievementFlags[1] = true;
                sprites[8].initSprite(11, 6, false);
            }
        } else if (state[3] == 128) {
            i = 20;
            setFighterAnim(1, 11, false);
            setFighterAnim(0, 23, false);
            state[2] = 2048;
            state[67] = 30;
        }

        i = (i * state[46]) / 100;
        if (state[2] == 2048 && state[3] != 128) {
            i /= 2;
        }

        state[53] = i;
        state[6] -= i;
        stopPlayer();
        queueMusic(17, 0);
    }

    public static final void updateBonusWheel() {
        // Slot 7 returns to looping sequence 15 once another sequence finishes. Slot 8 returns to
        // looping sequence 4 the same way, which also clears paused.
        if ((sprites[21].getSpriteSequence(7) != 15) && sprites[21].isSpriteFinished(7)) {
            sprites[21].initSprite(7, 15, true);
        }

        if ((sprites[21].getSpriteSequence(8) != 4) && sprites[21].isSpriteFinished(8)) {
            sprites[21].initSprite(8, 4, true);
            paused = false;
        }

        if (state[28] > 0) {
            state[28] += 2;
        }

        // Slot 28 starts at 33 and climbs by 2 per tick. At 45 it exceeds 43 and is reset to 0, so
        // it runs for six ticks.
        if (state[28] > 43) {
            state[28] = 0;
        }

        if (state[27] > 0) {
            // With slot 24 == 0 every spawned target scores at once, without input.
            if (state[24] == 0) {
                state[23]++;
                sprites[21].initSprite(8, 14, false);
                state[27] = 0;
            } else if ((keyState & colors[state[52]]) != 0 && paused) {
                // The hit window is slot 25 in 100..140 and slot 26 in 240..280. The spawn point
                // (120, 260) lies inside it.
                if (state[25] >= 100 && state[25] <= 140 && state[26] >= 240 && state[26] <= 280) {
                    gameOver = true;
                    state[23]++;
                    sprites[21].initSprite(7, 16, false);
                    // A success picks 135..137 for slot 44. A miss always uses 138.
                    state[44] = 135 + (((random.nextInt() & 2147483647) % 3) + 0);
                    queueMusic(4, 0);
                } else {
                    sprites[21].initSprite(7, 17, false);
                    state[44] = 138;
                    paused = false;
                }
                state[28] = 33;
                sprites[21].initSprite(8, 10 + state[52], false);
            }
        }

        if (state[27] == 0) {
            if ((sprites[21].getSpriteSequence(8) != 4) && state[24] == 1) {
                return;
            }
            // A new target is allowed only while slot 21 / 1000 exceeds slot 22. For example, slot
            // 21 = 3500 permits spawns while slot 22 < 3. With slot 24 == 1, spawning also waits
            // for slot 12 to reach 0.
            if ((state[21] / 1000) <= state[22] || (state[24] == 1 && state[12] > 0)) {
                return;
            }
            state[22]++;
            state[25] = 120;
            state[26] = 260;
            if (state[24] == 1) {
                // Mode 3 starts at 240 and mode 4 at 0. Each steps 6 per tick for 27 ticks,
                // reaching 78 and 162, and stays in the window for 7 of them.
                state[27] = (((random.nextInt() & 2147483647) % 2) + 3);
                paused = true;
                gameOver = false;
                if (state[27] == 3) {
                    state[25] = 240;
                } else {
                    state[25] = 0;
                }
            } else {
                state[27] = 5;
            }

            // Slot 52 is 0..4. It picks both the required key mask from colors and the sprite
            // sequence, with 10..14 used on a press.
            state[52] = (((random.nextInt() & 2147483647) % 5) + 0);
            sprites[21].initSprite(8, 0 + state[52], true);
        } else if (state[27] == 2) {
            state[26] -= 6;
            if (state[26] < 221) {
                state[27] = 0;
            }
        } else if (state[27] == 3) {
            state[25] -= 6;
            if (state[25] < 81) {
                state[27] = 0;
            }
        } else if (state[27] == 4) {
            state[25] += 6;
            if (state[25] > 159) {
                state[27] = 0;
            }
        }

        // Slot 12 is refreshed to 400 every tick the marker is inside the window, which delays the
        // next spawn.
        if (state[25] >= 100 && state[25] <= 140 && state[26] >= 240 && state[26] <= 280) {
            state[12] = 400;
        }

        // The round ended without a success, so both sprites are reset. When input was expected,
        // the slot-28 countdown starts as it does on a press.
        if (state[27] == 0 && !gameOver) {
            sprites[21].initSprite(7, 17, false);
            sprites[21].initSprite(8, 0 + state[52], false);
            state[44] = 138;
            if (paused) {
                state[28] = 33;
            }
        }
    }

    /**
     * Fighter 0 drives sprite slots 0 and 2, and fighter 1 drives slots 1 and 3. The frame is
     * offset by the colorTable3 entry chosen by slot 31 or 32, and the fighter's jitter is reset.
     */
    public static final void setFighterAnim(int AI, int frame, boolean loop) {
        if (AI == 0) {
            sprites[71].initSprite(0, colorTable3[state[31]] + frame, loop);
            sprites[state[29]].initSprite(2, 7 + frame, loop);
            state[50] = 0;
            if (frame == 1 || frame == 7) {
                SpriteSheet.sizes[0] = 3;
                SpriteSheet.sizes[0] = 3;
                return;
            }
        } else {
            sprites[71].initSprite(1, colorTable3[state[32]] + frame, loop);
            sprites[state[30]].initSprite(3, 7 + frame, loop);
            state[51] = 0;
        }
    }

    public static final int getRelativeFrame(int type) {
        // Removes the per-fighter offset. The result is the frame passed to setFighterAnim plus
        // colorTable3[0].
        return sprites[71].getSpriteSequence(type) - ((type == 0 ? colorTable3[state[31]] : colorTable3[state[32]]) - colorTable3[0]);
    }

    /**
     * The bands are stacked at y, y+h1 and y+h1+h2. Each is 250 wide from x = -10, so it reaches
     * past the left edge.
     */
    public static final void drawThreeBands(Graphics graphics, int x, int y, int c1, int c2, int c3, int h1, int h2, int h3) {
        graphics.setColor(c1);
        graphics.fillRect(-10, y, 250, h1);
        graphics.setColor(c2);
        graphics.fillRect(-10, y + h1, 250, h2);
        graphics.setColor(c3);
        graphics.fillRect(-10, y + h1 + h2, 250, h3);
    }

    public static final void drawPlayfieldBands(Graphics graphics) {
        drawThreeBands(graphics, 0, 212, 16515115, 10420481, 5776661, 3, 2, 2);
        drawThreeBands(graphics, 0, 255, 16777215, 10332351, 7178930, 3, 2, 2);
    }

    public static final void drawProgressBar(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(174, 99, 12, 122);
        graphics.setColor(0);
        graphics.fillRect(175, 100, 10, 120);
        graphics.setColor(577568);
        // The bar height is slot 23 out of slot 41, scaled to 120 pixels, and it grows upward from
        // y = 220. For example, 3 of 10 gives 36, drawn from y = 184.
        int barH = (state[23] * 120) / state[41];
        graphics.fillRect(175, (120 - barH) + 100, 10, barH);
        sprites[2].setCurrentIndex(0);
        sprites[1].drawText(graphics, texts[362], 180, 232, 3);
    }
}
