import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderHost extends Canvas implements Runnable {
    public static Random random = new Random();
    public static long frameTime;
    public static int delay2 = 0x55f0;
    public static Image bgImage;
    public static Graphics screenGraphics2;
    public static Image bufferImage;
    public static Graphics backGraphics;
    public static short[] shortTable;
    public static int[] intTableA;
    public static int[] indexTable2;
    public static int[] columnHeights;
    public static int count2;
    public static byte[][] levelData3;
    public static final int[] colors;
    public static boolean paused;
    public static boolean gameOver;
    public static int cursor;
    public static SpriteSheet[] sprites;
    public static byte[][] levelData;
    public static byte[][] byteTableB;
    public static String[] texts;
    public static boolean cheatEnabled;
    public static int timer;
    public static long lastUpdateTime;
    public static int level;
    public static int hitCount;
    public static int[] bulletSlots;
    public static boolean hasBonus;
    public static boolean animateFlag;
    public static Graphics screenGraphics;
    public static int keyState;
    // Game state; the unit records start at index 969, 8 ints per unit, state[34] is the player's record.
    public static int[] state;

    public static final boolean checkHit() {
        boolean flag = false;
        // Returns early once state[18] is 4, so that state is set only once.
        if (state[18] == 4) {
            return flag;
        }
        if (nearPlayer(state[969 + state[34] * 8 + 4], state[969 + state[34] * 8 + 5])) {
            if (state[969 + state[34] * 8 + 1] == 4) {
                state[18] = 4;
                sprites[43].initSprite(2, 18, false);
            } else if (isPlayerVulnerable(false)) {
                state[969 + state[34] * 8 + 1] = 8;
                state[969 + state[34] * 8 + 3] = state[19];
                sprites[41].initSprite(state[969 + state[34] * 8 + 7], 24 + dirIndex(state[969 + state[34] * 8 + 3]), false);
            }
            // Reports true whenever the box is near the player, even if neither branch changed
            // anything.
            flag = true;
        }
        return flag;
    }

    /**
     * The box is off when state[18] is 0. Facing 1 or 2 gives a 10 by 18 range, other facings 29
     * by 11; both bounds are strict.
     */
    public static final boolean nearPlayer(int x, int y) {
        if (state[18] == 0) {
            return false;
        }
        int rangeX = 0;
        int rangeY = 0;
        if (state[19] == 1 || state[19] == 2) {
            rangeX = 10;
            rangeY = 18;
        } else {
            rangeX = 0x1d;
            rangeY = 11;
        }
        return Math.abs(x - state[20]) < rangeX && Math.abs(y - state[21]) < rangeY;
    }

    /**
     * Rounds x down to a multiple of 4, then adds the direction index 0..3, so the animation group
     * is kept and only the facing changes. Sequence 13 with direction 8 becomes 12 + 3 = 15.
     */
    public static final int alignX(int x, int dir) {
        return (x >> 2 << 2) + dirIndex(dir);
    }

    /**
     * Maps the single-bit directions 1, 2, 4, 8 to 0..3. Any other value gives -1, which puts base
     * + index into the previous group of four.
     */
    public static final int dirIndex(int dir) {
        if (dir == 1) {
            return 0;
        }
        if (dir == 2) {
            return 1;
        }
        if (dir == 4) {
            return 2;
        }
        if (dir == 8) {
            return 3;
        }
        return -1;
    }

    public static final int directionFromKeys(int direction) {
        int result = direction;
        // The first matching key mask wins, which sets priority when several keys are held. With
        // no match the given direction is returned unchanged.
        if ((keyState & 0x4004) != 0) {
            result = 1;
        } else if ((keyState & 0x20100) != 0) {
            result = 2;
        } else if ((keyState & 0x8010) != 0) {
            result = 4;
        } else if ((keyState & 0x10040) != 0) {
            result = 8;
        }
        return result;
    }

    public static final void trackTarget() {
        boolean flag = false;
        for (int i = 0; i < 4; ++i) {
            // Markers are the set bits of state[37], with positions at state[953 + i*2]. Contact
            // means a Manhattan distance under 6 from the player.
            if ((state[37] & 1 << i) == 0 || Math.abs(state[953 + i * 2 + 0] - state[969 + state[34] * 8 + 4]) + Math.abs(state[953 + i * 2 + 1] - state[969 + state[34] * 8 + 5]) >= 6) continue;
            flag = true;
            // state[41] latches the contact, so the player is switched only on the first frame of
            // touching. It is cleared below once no marker is near, and touching again
            // re-triggers.
            if (state[41] != 0) break;
            // Keeps the player's previous state and sequence in state[38] and state[39] before
            // switching to state 7.
            state[38] = state[969 + state[34] * 8 + 1];
            state[39] = sprites[41].getSpriteSequence(state[969 + state[34] * 8 + 7]);
            state[969 + state[34] * 8 + 1] = 7;
            sprites[41].initSprite(state[969 + state[34] * 8 + 7], 38, false);
            int bulletsLeft = state[37] & ~(1 << i);
            state[40] = randomSetBit((long)bulletsLeft);
            state[41] = 1;
            break;
        }
        if (!flag) {
            state[41] = 0;
        }
    }

    public static final void drawMarkers(Graphics graphics, int offsetX, int offsetY) {
        for (int index = 0; index < 4; ++index) {
            if ((state[37] & 1 << index) == 0) continue;
            sprites[43].drawSprite(graphics, 4 + index, state[31] + state[953 + index * 2 + 0] + offsetX, state[32] + state[953 + index * 2 + 1] + offsetY, 0, 0, 0);
            sprites[43].advanceSprite(4 + index, animateFlag);
        }
    }

    /**
     * Acts on the first qualifying unit only and then returns. state[13] is set to 150 for the
     * timed effect.
     */
    public static final void attackNearby() {
        for (int i = 0; i < 13; ++i) {
            if (state[969 + i * 8 + 0] != 3 || state[969 + i * 8 + 1] != 2 || Math.abs(state[969 + i * 8 + 4] - state[969 + state[34] * 8 + 4]) + Math.abs(state[969 + i * 8 + 5] - state[969 + state[34] * 8 + 5]) >= 6) continue;
            state[969 + i * 8 + 1] = 1;
            // Sequence 0x20 + kind; kind 1 uses 0x24 instead while hasBonus is set.
            int cardToAdd = 0x20 + state[969 + i * 8 + 2];
            if (state[969 + i * 8 + 2] == 1 && hasBonus) {
                cardToAdd = 0x24;
            }
            sprites[41].initSprite(state[969 + state[34] * 8 + 7], cardToAdd, false);
            state[969 + state[34] * 8 + 1] = 4;
            state[13] = 150;
            return;
        }
    }

    public static final void updateUnits() {
        for (int index = 0; index < 13; ++index) {
            if (state[969 + index * 8 + 0] != 4) continue;
            int sprite = RenderHost.spriteBankFor(state[969 + index * 8 + 2]);
            int xTile = state[969 + index * 8 + 4] / state[1];
            int yTile = state[969 + index * 8 + 5] / state[2];
            if (state[969 + index * 8 + 1] == 3) {
                if (!RenderHost.sprites[sprite].isSpriteFinished(state[969 + index * 8 + 7])) continue;
                state[969 + index * 8 + 1] = 2;
                state[969 + index * 8 + 3] = RenderHost.randomBit(RenderHost.getClipCode(xTile, yTile, true, false));
                RenderHost.sprites[sprite].initSprite(state[969 + index * 8 + 7], (state[13] > 0 ? 4 : 0) + RenderHost.dirIndex(state[969 + index * 8 + 3]), true);
                continue;
            }
            if (state[969 + index * 8 + 1] == 2) {
                if (RenderHost.tryCapture(sprite, index) || RenderHost.tryChase(sprite, index)) continue;
                boolean isTelerporting = false;
                isTelerporting = state[969 + index * 8 + 2] == 2 && RenderHost.sprites[sprite].getSpriteSequence(state[969 + index * 8 + 7]) >= 22 && RenderHost.sprites[sprite].getSpriteSequence(state[969 + index * 8 + 7]) <= 25;
                int speed = state[969 + index * 8 + 6];
                // Integer halving: speed 3 becomes 1, and speed 1 becomes 0, which stops the unit.
                if (state[969 + state[34] * 8 + 1] == 6 || state[969 + state[34] * 8 + 1] == 4) {
                    speed >>= 1;
                }
                if (isTelerporting) {
                    if (RenderHost.sprites[46].isSpriteFinished(state[969 + index * 8 + 7])) {
                        RenderHost.sprites[sprite].initSprite(state[969 + index * 8 + 7], 0 + RenderHost.dirIndex(state[969 + index * 8 + 3]), true);
                        // A teleport moves one whole tile: state[2] (tile height) for vertical
                        // directions and state[1] (tile width) for horizontal ones.
                        RenderHost.moveUnit(index, state[969 + index * 8 + 3] != 4 && state[969 + index * 8 + 3] != 8 ? state[2] : state[1]);
                    }
                } else if (RenderHost.isAligned(state[969 + index * 8 + 4], state[969 + index * 8 + 5], speed)) {
                    int directionFlag = 0;
                    directionFlag = state[969 + index * 8 + 2] == 2 && (RenderHost.random.nextInt() & Integer.MAX_VALUE) % 101 + 0 < state[14] ? RenderHost.getClipCode(xTile, yTile, true, true) : RenderHost.getClipCode(xTile, yTile, true, false);
                    // Kind 0 never reverses while another exit is open.
                    if (state[969 + index * 8 + 2] == 0 && RenderHost.countSetBits(directionFlag) > 1) {
                        directionFlag &= ~RenderHost.opposite(state[969 + index * 8 + 3]);
                    }
                    int preferredDirection = 0;
                    // A single exit is taken as is. Otherwise, while state[30] is non-negative
                    // every direction (15) is allowed; if not, computeSideCode chooses.
                    preferredDirection = RenderHost.countSetBits(directionFlag) == 1 ? directionFlag : (state[30] >= 0 ? 15 : RenderHost.computeSideCode(state[969 + index * 8 + 4], state[969 + index * 8 + 5], state[969 + state[34] * 8 + 4], state[969 + state[34] * 8 + 5], state[969 + state[34] * 8 + 1] == 4));
                    // If the preferred directions and the open exits do not overlap, any open exit
                    // is used.
                    int targetDirectionFlag = (directionFlag & preferredDirection) != 0 ? directionFlag & preferredDirection : directionFlag;
                    int newDirection = RenderHost.randomBit(targetDirectionFlag);
                    RenderHost.assignFrame(newDirection, index, RenderHost.canMove(xTile, yTile, newDirection, false, false));
                }
                RenderHost.moveUnit(index, speed);
                RenderHost.resetSprite(index);
                continue;
            }
            if (state[969 + index * 8 + 1] == 4) {
                if (!RenderHost.sprites[sprite].isSpriteFinished(state[969 + index * 8 + 7])) continue;
                state[969 + index * 8 + 1] = 2;
                RenderHost.sprites[sprite].initSprite(state[969 + index * 8 + 7], 0 + RenderHost.dirIndex(state[969 + index * 8 + 3]), true);
                RenderHost.tickTimer();
                continue;
            }
            if (state[969 + index * 8 + 1] == 5 || state[969 + index * 8 + 1] == 6) {
                if (RenderHost.sprites[sprite].getSpriteSequence(state[969 + index * 8 + 7]) >= 16 && RenderHost.sprites[sprite].getSpriteSequence(state[969 + index * 8 + 7]) <= 19) {
                    // Moves 8 times the normal speed only during sequences 16..19.
                    RenderHost.moveUnit(index, state[969 + index * 8 + 6] << 3);
                }
                if (!RenderHost.sprites[sprite].isSpriteFinished(state[969 + index * 8 + 7])) continue;
                state[969 + index * 8 + 1] = 1;
                // The unit leaves its capture states here, and state[17] is set to a quarter of
                // state[16].
                state[17] = state[16] >> 2;
            }
        }
    }

    public static final void resetSprite(int bulletIndex) {
        int sprite = RenderHost.spriteBankFor(state[969 + bulletIndex * 8 + 2]);
        int seq = RenderHost.sprites[sprite].getSpriteSequence(state[969 + bulletIndex * 8 + 7]);
        if (state[13] > 0) {
            // Restarts the sequence only when the unit is not already in the target group of four,
            // so a running animation is not reset every frame.
            if (state[969 + state[34] * 8 + 1] == 4 && (seq < 4 || seq > 7)) {
                RenderHost.sprites[sprite].initSprite(state[969 + bulletIndex * 8 + 7], 4 + RenderHost.dirIndex(state[969 + bulletIndex * 8 + 3]), true);
            } else if (state[969 + state[34] * 8 + 1] == 6 && (seq < 8 || seq > 11)) {
                RenderHost.sprites[sprite].initSprite(state[969 + bulletIndex * 8 + 7], 8 + RenderHost.dirIndex(state[969 + bulletIndex * 8 + 3]), true);
            }
        } else if (state[13] == 0) {
            RenderHost.sprites[sprite].initSprite(state[969 + bulletIndex * 8 + 7], 0 + RenderHost.dirIndex(state[969 + bulletIndex * 8 + 3]), true);
        }
    }

    /**
     * Checks range against the box at (state[20], state[21]), not against the player's record.
     */
    public static final boolean tryCapture(int sprite, int bulletIndex) {
        boolean flag = false;
        if (RenderHost.nearPlayer(state[969 + bulletIndex * 8 + 4], state[969 + bulletIndex * 8 + 5])) {
            state[969 + bulletIndex * 8 + 1] = 6;
            RenderHost.sprites[sprite].initSprite(state[969 + bulletIndex * 8 + 7], 12 + RenderHost.dirIndex(state[969 + bulletIndex * 8 + 3]), false);
            flag = true;
        }
        return flag;
    }

    public static final boolean tryChase(int sprite, int bulletIndex) {
        boolean flag = false;
        // Player state 4 or 5 sends this unit into state 5 and counts it in state[44]. Otherwise,
        // a vulnerable player is caught: the unit takes the player's position and the player goes
        // to state 8.
        if (Math.abs(state[969 + bulletIndex * 8 + 4] - state[969 + state[34] * 8 + 4]) + Math.abs(state[969 + bulletIndex * 8 + 5] - state[969 + state[34] * 8 + 5]) < 6) {
            if (state[969 + state[34] * 8 + 1] == 4 || state[969 + state[34] * 8 + 1] == 5) {
                ++state[44];
                state[969 + bulletIndex * 8 + 1] = 5;
                state[969 + bulletIndex * 8 + 3] = state[969 + state[34] * 8 + 3];
                int offset2 = state[969 + state[34] * 8 + 1] == 4 ? 16 : 12;
                RenderHost.sprites[sprite].initSprite(state[969 + bulletIndex * 8 + 7], offset2 + RenderHost.dirIndex(state[969 + bulletIndex * 8 + 3]), false);
                if (state[969 + state[34] * 8 + 1] == 4) {
                    state[42] = state[969 + state[34] * 8 + 4];
                    state[43] = state[969 + state[34] * 8 + 5];
                    RenderHost.sprites[41].initSprite(1, 40, false);
                }
                flag = true;
            } else if (RenderHost.isPlayerVulnerable(false)) {
                state[969 + bulletIndex * 8 + 1] = 4;
                state[969 + bulletIndex * 8 + 4] = state[969 + state[34] * 8 + 4];
                state[969 + bulletIndex * 8 + 5] = state[969 + state[34] * 8 + 5];
                RenderHost.snapActorPosition(false, bulletIndex);
                RenderHost.sprites[sprite].initSprite(state[969 + bulletIndex * 8 + 7], 21, false);
                state[969 + state[34] * 8 + 1] = 8;
                RenderHost.sprites[41].initSprite(state[969 + state[34] * 8 + 7], 41, false);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Direction 1 moves up, 2 down and 4 left; any other value, including invalid ones, moves
     * right.
     */
    public static final void moveUnit(int bulletIndex, int amount) {
        if (state[969 + bulletIndex * 8 + 3] == 1) {
            state[969 + bulletIndex * 8 + 5] = state[969 + bulletIndex * 8 + 5] - amount;
        } else if (state[969 + bulletIndex * 8 + 3] == 2) {
            state[969 + bulletIndex * 8 + 5] = state[969 + bulletIndex * 8 + 5] + amount;
        } else if (state[969 + bulletIndex * 8 + 3] == 4) {
            state[969 + bulletIndex * 8 + 4] = state[969 + bulletIndex * 8 + 4] - amount;
        } else {
            state[969 + bulletIndex * 8 + 4] = state[969 + bulletIndex * 8 + 4] + amount;
        }
    }

    /**
     * Exchange sort by y (field 5), swapping all 8 fields so each record stays whole; this gives
     * back-to-front draw order. Records move, so state[34] has to be looked up again afterwards.
     * If no record has type 1, state[34] keeps its old value.
     */
    public static final void sortAndFindPlayer() {
        int m;
        int index;
        int j;
        for (index = 0; index < 13; ++index) {
            for (j = index + 1; j < 13; ++j) {
                if (state[969 + j * 8 + 5] >= state[969 + index * 8 + 5]) continue;
                for (m = 0; m < 8; ++m) {
                    RenderHost.swapUnitField(index, j, m);
                }
            }
        }
        for (index = 0; index < 13; ++index) {
            if (state[969 + index * 8 + 0] != 1) continue;
            state[34] = index;
            break;
        }
    }

    public static final void swapUnitField(int a, int b, int m) {
        int temp = state[969 + a * 8 + m];
        state[969 + a * 8 + m] = state[969 + b * 8 + m];
        state[969 + b * 8 + m] = temp;
    }

    /**
     * Units in states 5 or 6 and a player in state 8 are drawn before drawVisible, so everything
     * else appears over them.
     */
    public static final void drawUnits(Graphics graphics, int offsetX, int offsetY) {
        int m;
        int index;
        for (index = 0; index < 13; ++index) {
            if (state[969 + index * 8 + 0] == 4 && (state[969 + index * 8 + 1] == 5 || state[969 + index * 8 + 1] == 6)) {
                m = RenderHost.spriteBankFor(state[969 + index * 8 + 2]);
                RenderHost.sprites[m].drawSprite(graphics, state[969 + index * 8 + 7], state[31] + state[969 + index * 8 + 4] + offsetX, state[32] + state[969 + index * 8 + 5] + offsetY, 0, 0, 0);
                RenderHost.sprites[m].advanceSprite(state[969 + index * 8 + 7], animateFlag);
                continue;
            }
            if (state[969 + index * 8 + 0] != 1 || state[969 + index * 8 + 1] != 8) continue;
            int seq = RenderHost.sprites[41].getSpriteSequence(state[969 + index * 8 + 7]);
            int frame = SpriteSheet.spriteFrames[state[969 + index * 8 + 7]];
            int temp2 = 0;
            RenderHost.sprites[41].drawSprite(graphics, state[969 + index * 8 + 7], state[31] + state[969 + index * 8 + 4] + offsetX, state[32] + state[969 + index * 8 + 5] + offsetY, 0, 0, 0);
            RenderHost.sprites[41].advanceSprite(state[969 + index * 8 + 7], animateFlag);
            RenderHost.sprites[42].drawSpriteAt(screenGraphics, seq, frame, state[31] + state[969 + index * 8 + 4] + offsetX, state[32] + state[969 + index * 8 + 5] + offsetY, 0, 0, 0);
        }
    }

    public static final void drawVisible(Graphics graphics, int minY, int maxY, int offsetX, int offsetY) {
        int activeBullets = 0;
        // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is never negative.
        // The roll is 1..1000 and the test passes above 800, a 20% chance. A new pick is only
        // taken when the popup timer has run out or has not started counting down from 30.
        if ((random.nextInt() & Integer.MAX_VALUE) % 1000 + 1 > 800 && (state[45] <= 0 || state[45] == 30)) {
            activeBullets = (random.nextInt() & Integer.MAX_VALUE) % 14 + 0;
            state[46] = activeBullets;
            state[45] = 30;
        }
        // Speech popup over the chosen unit while it is far enough from the player.
        for (activeBullets = 0; activeBullets < 13; ++activeBullets) {
            if (state[969 + activeBullets * 8 + 5] <= minY || state[969 + activeBullets * 8 + 5] > maxY || state[969 + activeBullets * 8 + 0] != 4 || state[969 + activeBullets * 8 + 1] < 2 || state[969 + activeBullets * 8 + 1] > 4 || state[45] <= 0 || state[46] != activeBullets) continue;
            int x = state[31] + state[969 + activeBullets * 8 + 4] + offsetX;
            int y = state[32] + state[969 + activeBullets * 8 + 5] + offsetY;
            // The popup timer counts down only on calls where the chosen unit is inside this y
            // band.
            --state[45];
            // Only kind 0 units get the popup, and only when they are outside the window from 60
            // left to 80 right and 105 up to 50 down of the player.
            if ((state[969 + state[34] * 8 + 4] - state[969 + activeBullets * 8 + 4] > 80 || state[969 + state[34] * 8 + 4] - state[969 + activeBullets * 8 + 4] < -60 || state[969 + state[34] * 8 + 5] - state[969 + activeBullets * 8 + 5] > 50 || state[969 + state[34] * 8 + 5] - state[969 + activeBullets * 8 + 5] < -105) && state[969 + activeBullets * 8 + 2] == 0) {
                RenderHost.drawPopup(graphics, texts[272], 2, true, x - 5, y - 30, 0, 60, x - 5 > 120 ? 1 : 2);
            }
        }
        for (activeBullets = 0; activeBullets < 13; ++activeBullets) {
            int y;
            if (state[969 + activeBullets * 8 + 5] <= minY || state[969 + activeBullets * 8 + 5] > maxY) continue;
            if (state[969 + activeBullets * 8 + 0] == 4 && state[969 + activeBullets * 8 + 1] >= 2 && state[969 + activeBullets * 8 + 1] <= 4) {
                sprites[43].drawTileFrames(graphics, 38, state[31] + state[969 + activeBullets * 8 + 4] + offsetX, state[32] + state[969 + activeBullets * 8 + 5] + offsetY, 0, 0, 0);
                int seq = RenderHost.spriteBankFor(state[969 + activeBullets * 8 + 2]);
                int frame = state[31] + state[969 + activeBullets * 8 + 4] + offsetX;
                y = state[32] + state[969 + activeBullets * 8 + 5] + offsetY;
                RenderHost.sprites[seq].drawSprite(graphics, state[969 + activeBullets * 8 + 7], frame, y, 0, 0, 0);
                RenderHost.sprites[seq].advanceSprite(state[969 + activeBullets * 8 + 7], animateFlag);
                continue;
            }
            if (state[969 + activeBullets * 8 + 0] == 1 && state[969 + activeBullets * 8 + 1] != 8) {
                // While state[30] is non-negative the player is drawn on two of every four values
                // of state[30] and skipped on the other two. When state[0] is 2 the player is
                // always drawn.
                if (state[30] < 0 || state[30] % 4 < 2 || state[0] == 2) {
                    int seq = RenderHost.sprites[41].getSpriteSequence(state[969 + activeBullets * 8 + 7]);
                    int frame = SpriteSheet.spriteFrames[state[969 + activeBullets * 8 + 7]];
                    y = 0;
                    RenderHost.sprites[41].drawSprite(graphics, state[969 + activeBullets * 8 + 7], state[31] + state[969 + activeBullets * 8 + 4] + offsetX, state[32] + state[969 + activeBullets * 8 + 5] + offsetY, 0, 0, 0);
                    RenderHost.sprites[41].advanceSprite(state[969 + activeBullets * 8 + 7], animateFlag);
                    RenderHost.sprites[42].drawSpriteAt(screenGraphics, seq, frame, state[31] + state[969 + activeBullets * 8 + 4] + offsetX, state[32] + state[969 + activeBullets * 8 + 5] + offsetY, 0, 0, 0);
                    if (state[0] == 0) {
                        RenderHost.drawPopup(graphics, texts[271], 2, true, state[31] + state[969 + activeBullets * 8 + 4] + offsetX - 5, state[32] + state[969 + activeBullets * 8 + 5] + offsetY - 29, 0, 60, 1);
                    }
                }
                continue;
            }
            if (state[969 + activeBullets * 8 + 0] != 3 || state[969 + activeBullets * 8 + 1] != 2) continue;
            sprites[43].drawSprite(graphics, state[969 + activeBullets * 8 + 7], state[31] + state[969 + activeBullets * 8 + 4] + offsetX, state[32] + state[969 + activeBullets * 8 + 5] + offsetY, 0, 0, 0);
            sprites[43].advanceSprite(state[969 + activeBullets * 8 + 7], animateFlag);
        }
    }

    public static final void renderScene(Graphics graphics, int offsetX, int offsetY) {
        RenderHost.sortAndFindPlayer();
        RenderHost.drawUnits(graphics, offsetX, offsetY);
        if (state[18] == 0) {
            RenderHost.drawVisible(graphics, -1, state[2] * state[4], offsetX, offsetY);
            return;
        }
        // The object at (state[20], state[21]) is drawn between two bands. Units above its y are
        // drawn behind it and units below in front. minY is exclusive and maxY inclusive, so each
        // unit is drawn exactly once.
        RenderHost.drawVisible(graphics, -1, state[21], offsetX, offsetY);
        sprites[43].drawSprite(graphics, 2, state[31] + state[20] + offsetX, state[32] + state[21] + offsetY, 0, 0, 0);
        sprites[43].advanceSprite(2, animateFlag);
        RenderHost.drawVisible(graphics, state[21], state[2] * state[4], offsetX, offsetY);
    }

    /**
     * Type 0 matches in any state; other types match only in state 1. Returns -1 when none is
     * found.
     */
    public static final int findUnit(int type) {
        int index = -1;
        for (int i = 0; i < 13; ++i) {
            if (state[969 + i * 8 + 0] != type || type != 0 && state[969 + i * 8 + 1] != 1) continue;
            index = i;
            break;
        }
        return index;
    }

    /**
     * Kinds 0, 1 and 2 map to banks 44, 45 and 46. Any other kind gives -1, and indexing sprites
     * with it throws ArrayIndexOutOfBoundsException.
     */
    public static final int spriteBankFor(int kind) {
        int sprite = -1;
        if (kind == 0) {
            sprite = 44;
        } else if (kind == 1) {
            sprite = 45;
        } else if (kind == 2) {
            sprite = 46;
        }
        return sprite;
    }

    /**
     * Kind 2 starts its teleport sequence whenever it can move, even when the direction is
     * unchanged. Other kinds do nothing if the direction is unchanged.
     */
    public static final void assignFrame(int dir, int bulletIndex, boolean canMove) {
        if (state[969 + bulletIndex * 8 + 2] == 2 && canMove) {
            state[969 + bulletIndex * 8 + 3] = dir;
            RenderHost.snapActorPosition(false, bulletIndex);
            sprites[46].initSprite(state[969 + bulletIndex * 8 + 7], 22 + dirIndex(state[969 + bulletIndex * 8 + 3]), false);
            return;
        }
        if (state[969 + bulletIndex * 8 + 3] == dir) {
            return;
        }
        state[969 + bulletIndex * 8 + 3] = dir;
        RenderHost.snapActorPosition(false, bulletIndex);
        int sprite = spriteBankFor(state[969 + bulletIndex * 8 + 2]);
        int seq = RenderHost.sprites[sprite].getSpriteSequence(state[969 + bulletIndex * 8 + 7]);
        sprites[sprite].initSprite(state[969 + bulletIndex * 8 + 7], alignX(seq, state[969 + bulletIndex * 8 + 3]), true);
    }

    /**
     * Swaps 1 with 2 and 4 with 8; any other value gives 0.
     */
    public static final int opposite(int dir) {
        int opposite = 0;
        if (dir == 1) {
            opposite = 2;
        } else if (dir == 2) {
            opposite = 1;
        } else if (dir == 4) {
            opposite = 8;
        } else if (dir == 8) {
            opposite = 4;
        }
        return opposite;
    }

    /**
     * Picks one set bit of mask at random, uniformly: pick runs from 0 to countSetBits(mask)-1 and
     * the loop returns the pick-th set bit among bits 0..3. Mask 10 (bits 2 and 8) gives pick 0 or
     * 1, so 2 or 8. If countSetBits returns 0, the modulo divides by zero and throws
     * ArithmeticException.
     */
    public static final int randomBit(int mask) {
        int temp = countSetBits(mask);
        int pick = (random.nextInt() & Integer.MAX_VALUE) % (temp - 1 - 0 + 1) + 0;
        int jj = -1;
        for (int i = 0; i < 4; ++i) {
            if ((1 << i & mask) == 0) continue;
            ++jj;
            if (jj != pick) continue;
            return 1 << i;
        }
        return -1;
    }

    public static final boolean isAligned(int x, int y, int tolerance) {
        boolean aligned = false;
        // The tile centre is half a tile in. With a tile width of 16 the centre is 8, and
        // tolerance 2 accepts x % 16 of 7, 8 or 9.
        if (Math.abs(x % state[1] - (state[1] >> 1)) < tolerance && Math.abs(y % state[2] - (state[2] >> 1)) < tolerance) {
            aligned = true;
        }
        return aligned;
    }

    public static final boolean canMove(int xTile, int yTile, int direction, boolean flag, boolean flag2) {
        int tempX = xTile;
        int tempY = yTile;
        if (direction == 1) {
            tempY = yTile - 1;
        } else if (direction == 2) {
            tempY = yTile + 1;
        } else if (direction == 4) {
            tempX = xTile - 1;
        } else if (direction == 8) {
            tempX = xTile + 1;
        }
        // The map wraps around at its edges.
        if (tempX == -1) {
            tempX = state[3] - 1;
        } else if (tempX == state[3]) {
            tempX = 0;
        }
        if (tempY == -1) {
            tempY = state[4] - 1;
        } else if (tempY == state[4]) {
            tempY = 0;
        }
        // The cell byte is signed, so values of 0x80 and above read as negative and block
        // movement. When flag is set, cells on the map border always count as open.
        boolean flag3 = flag ? (tempX == 0 || tempX == state[3] - 1 || tempY == 0 || tempY == state[4] - 1 || RenderHost.levelData3[0][4 + tempY * state[3] + tempX] >= 0) : RenderHost.levelData3[0][4 + tempY * state[3] + tempX] >= 0;
        // flag2 also requires the next cell on in the same direction to be open, checking two
        // steps.
        if (flag2) {
            boolean flag4 = RenderHost.canMove(tempX, tempY, direction, flag, false);
            return flag3 && flag4;
        }
        return flag3;
    }
}
