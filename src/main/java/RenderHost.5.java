import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderHost extends Canvas implements Runnable
{
    public static Random random = new Random();

    public static long frameTime;

    public static Graphics screenGraphics2;
    public static Image bufferImage;

    public static Graphics backGraphics;

    public static short[] shortTableA;

    public static short[] shortTable;

    public static int[] intTableA;

    public static int[] indexTable2;

    public static int[] columnHeights;

    public static int count2;

    public static int count3;

    public static byte[][] levelData3;

    public static boolean paused;

    public static boolean gameOver;

    public static int cursor;
    public static SpriteSheet[] sprites;

    public static byte[][] byteRows;

    public static byte[][] byteRows2;

    public static String[] texts;

    public static int gameMode;

    public static boolean animateFlag;

    public static byte[][] colorTable;

    public static byte[] soundOnHit;

    public static byte[] soundOnFire;

    public static byte[] soundOnDeath;

    public static byte[] scoreValues;

    public static byte[][] entityHeights;

    public static byte[] halfWidths;

    public static short[] jumpHeights;

    public static byte[][] entityOffsets;

    // Entities occupy 12 ints each in state, starting at index 116.
    public static int[] state;

    public static final void spawnEnemies() {
        if (gameMode != 2) {
            // Outside mode 2, no waves once the spawn point, 520 past the camera, comes within 320
            // of the end state[7].
            if (state[2] + 320 + 200 > state[7] - 320) {
                return;
            }
        }
        // A wave spawns each time the camera has advanced more than state[24] since the last wave
        // at state[25].
        if (state[2] - state[25] > state[24]) {
            state[25] = state[2];
            state[53]--;
            boolean land = true;
            int asteroidCount;
            if (state[53] == 0) {
                // Picks a count uniformly from v-1 to v+1, with v = state[73 + state[11]]; for v =
                // 4 the span is 4+1-3+1 = 3 values, giving 3 to 5. Masking with 0x7FFFFFFF keeps
                // nextInt non-negative, so % never yields a negative offset.
                state[53] = (random.nextInt() & 0x7FFFFFFF) % (state[73 + state[11]] + 1 - (state[73 + state[11]] - 1) + 1) + (state[73 + state[11]] - 1);
                land = false;
                // The count grows with progress state[15]/state[7] from state[28] to state[29];
                // with 2 and 4 at halfway, 2 + 3*1/2 = 3. The +1 lets the maximum appear before
                // the end, and clamp cuts the max+1 reached at state[7].
                asteroidCount = clamp(state[28] + (state[29] - state[28] + 1) * state[15] / state[7], state[28], state[29]);
            } else {
                asteroidCount = clamp(state[26] + (state[27] - state[26] + 1) * state[15] / state[7], state[26], state[27]);
            }
            int spawnX = state[2] + 320 + 200;
            // asteroidCount must be at least 1 here, or this division throws. With state[6] = 240
            // and 3 entities the zones are 80 high and centred 40, 120 and 200 past the terrain
            // height, each then jittered by 15 to 30 either way.
            int zoneHeight = state[6] / asteroidCount;
            int y = terrainHeightAt(spawnX);
            y += zoneHeight >> 1;
            int[] zoneUsed = new int[asteroidCount];
            for (int i = 0; i < asteroidCount; i++) {
                int freeSlot = findFreeSlot();

                // The wave is left short; state[25] and state[53] are already updated, so it is
                // not retried.
                if (freeSlot == -1) {
                    return;
                }
                state[116 + freeSlot * 12 + 0] = 1;
                if (land) {
                    state[116 + freeSlot * 12 + 1] = 0;
                    state[116 + freeSlot * 12 + 2] = 36;
                    state[116 + freeSlot * 12 + 11] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 1 ? 0 : 1;
                    state[116 + freeSlot * 12 + 3] = 1 + (random.nextInt() & 0x7FFFFFFF) % (5 - 1);
                    // At most three subtype-0 land entities per run, counted in state[61]. One
                    // needs progress past a quarter of state[7] for the first, or more than a
                    // sixth of state[7] since the last one at state[62], and then a 1-in-16 roll.
                    if (state[61] < 3 && gameMode != 2) {
                        if ((state[61] == 0 && state[15] > state[7] / 4) || state[15] - state[62] > state[7] / 6) {
                            if ((random.nextInt() & 0x7FFFFFFF) % 16 == 0) {
                                state[116 + freeSlot * 12 + 3] = 0;
                                state[62] = state[15];
                                state[61]++;
                            }
                        }
                    }
                    if (state[116 + freeSlot * 12 + 3] == 0) {
                        state[116 + freeSlot * 12 + 2] = 33;
                    }
                } else {
                    state[116 + freeSlot * 12 + 1] = 1;
                    state[116 + freeSlot * 12 + 2] = 37;
                    state[116 + freeSlot * 12 + 3] = randomSetBit((long) state[35]);
                }
                state[116 + freeSlot * 12 + 10] = 0;
                state[116 + freeSlot * 12 + 5] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 1 ? 1 : -1;
                state[116 + freeSlot * 12 + 6] = y + i * zoneHeight + state[116 + freeSlot * 12 + 5] * (15 + (random.nextInt() & 0x7FFFFFFF) % 16);
                state[116 + freeSlot * 12 + 7] = spawnX + state[116 + freeSlot * 12 + 5] * (15 + (random.nextInt() & 0x7FFFFFFF) % 16);
                int hillHeight = terrainHeightAt(state[116 + freeSlot * 12 + 7]);
                // Keeps the entity at least 40 inside both edges of the band from terrainHeightAt
                // to that plus state[6], measured at its own [7].
                state[116 + freeSlot * 12 + 6] = clamp(state[116 + freeSlot * 12 + 6], hillHeight + 40, hillHeight + state[6] - 40);
                byte initialSize = colorTable[state[116 + freeSlot * 12 + 1]][state[116 + freeSlot * 12 + 3]];
                // Entity slots use animation slots 9 to 48, leaving lower ones such as the
                // player's 1 and 2 on sprite 34.
                sprites[state[116 + freeSlot * 12 + 2]].initSprite(freeSlot + 9, initialSize, true);
                zoneUsed[i] = freeSlot + 1;
            }
        }
    }

    /**
     * Returns the first free slot of 40, or -1 when all are taken.
     */
    public static final int findFreeSlot() {
        for (int i = 0; i < 40; i++) {
            if (state[116 + i * 12 + 0] == 0) {
                return i;
            }
        }

        return -1;
    }

    public static final void updateEntities() {
        for (int i = 0; i < 40; i++) {
            // Every slot is snapshotted before any entity moves, so a rollback restores the
            // position from before this frame; snapshotting inside the update loop would leave a
            // later slot's [8] and [9] holding the frame before.
            state[116 + i * 12 + 8] = state[116 + i * 12 + 6];
            state[116 + i * 12 + 9] = state[116 + i * 12 + 7];
        }
        for (int i = 0; i < 40; i++) {
            if (state[116 + i * 12 + 0] == 1 || state[116 + i * 12 + 0] == 2 || state[116 + i * 12 + 0] == 3) {
                updateEntity(i);

                if (state[0] == 1) {
                    handlePlayerHit(i);
                }

                // handlePlayerHit may have set status 4; dying entities skip collision and bounds.
                if (state[116 + i * 12 + 0] != 4) {
                    resolveEntityCollisions(i);
                    reverseAtBounds(i);
                }
            }
        }
    }

    public static final void updateEntity(int slot) {
        // Also true for any entity behind the player, since the difference is then negative.
        int nearPlayer = state[116 + slot * 12 + 7] - state[15] < 180 ? 1 : 0;

        if (state[116 + slot * 12 + 1] == 0 && state[116 + slot * 12 + 0] == 1) {
            if (nearPlayer != 0) {
                state[116 + slot * 12 + 0] = 2;
                sprites[state[116 + slot * 12 + 2]].initSprite(slot + 9, soundOnHit[state[116 + slot * 12 + 3]], false);
            }
        }

        if (state[116 + slot * 12 + 0] == 2) {
            if (sprites[state[116 + slot * 12 + 2]].isSpriteFinished(slot + 9)) {
                state[116 + slot * 12 + 0] = 3;
                state[116 + slot * 12 + 5] = (state[116 + slot * 12 + 6] > state[14] ? 1 : -1);
                sprites[state[116 + slot * 12 + 2]].initSprite(slot + 9, soundOnFire[state[116 + slot * 12 + 3]], true);
            }
        }

        byte speed = entityOffsets[state[116 + slot * 12 + 1]][state[116 + slot * 12 + 3]];

        // Status 2 holds the entity still until its one-shot animation ends and it becomes status
        // 3.
        if (state[116 + slot * 12 + 0] == 2) {
            return;
        }

        if (state[116 + slot * 12 + 1] == 0) {
            switch (state[116 + slot * 12 + 3]) {
                case 4:
                case 2:
                    if (state[116 + slot * 12 + 0] == 3) {
                        state[116 + slot * 12 + 7] += speed;
                    }
                    break;
            }
        } else {
            switch (state[116 + slot * 12 + 3]) {
                case 2:
                    state[116 + slot * 12 + 6] += state[116 + slot * 12 + 5] * speed;
                    break;
            }
        }
    }

    public static final void handlePlayerHit(int slot) {
        if (checkCollision(slot, -1)) {
            boolean handled = false;
            int targetSlot;

            if (state[116 + slot * 12 + 1] == 1) {
                targetSlot = 0;
                launchTowardTarget(slot);
            } else {
                changeScore(true, scoreValues[state[116 + slot * 12 + 3]]);
                state[116 + slot * 12 + 0] = 4;
                if (state[116 + slot * 12 + 3] != 0) {
                    // Non-zero subtypes are stored relative to the player from here on, because
                    // drawing status 4 adds state[14] and state[15] back, so the dying animation
                    // follows the player.
                    state[116 + slot * 12 + 6] -= state[14];
                    state[116 + slot * 12 + 7] -= state[15];
                }
                sprites[state[116 + slot * 12 + 2]].initSprite(slot + 9, soundOnDeath[state[116 + slot * 12 + 3]], false);
                state[5] = 5;
                state[4] = scoreValues[state[116 + slot * 12 + 3]];
            }
        }
    }

    public static final void resolveEntityCollisions(int slot) {
        for (int other = slot + 1; other < 40; other++) {
            if (state[116 + other * 12 + 0] == 1 || state[116 + other * 12 + 0] == 2 || state[116 + other * 12 + 0] == 3) {
                if (checkCollision(slot, other)) {
                    // The second comparison runs after slot has already been rolled back, so it
                    // sees slot's restored [6]; whichever of the pair lies at the lower [6] gets
                    // direction -1, pushing them apart.
                    restorePreviousPosition(slot, other, state[116 + slot * 12 + 6] < state[116 + other * 12 + 6]);
                    restorePreviousPosition(other, slot, state[116 + other * 12 + 6] < state[116 + slot * 12 + 6]);
                }
            }
        }
    }

    public static final void reverseAtBounds(int slot) {
        int hillHeight = terrainHeightAt(state[116 + slot * 12 + 7]);
        byte radius = entityHeights[state[116 + slot * 12 + 1]][state[116 + slot * 12 + 3]];
        if (state[116 + slot * 12 + 6] - radius - 40 < hillHeight || state[116 + slot * 12 + 6] + radius + 40 > hillHeight + state[6]) {
            if (state[116 + slot * 12 + 1] == 0) {
                return;
            }
            state[116 + slot * 12 + 5] = -state[116 + slot * 12 + 5];
        }
    }

    public static final void restorePreviousPosition(int slot, int other, boolean moveLeft) {
        state[116 + slot * 12 + 5] = moveLeft ? -1 : 1;
        state[116 + slot * 12 + 6] = state[116 + slot * 12 + 8];
        state[116 + slot * 12 + 7] = state[116 + slot * 12 + 9];
    }

    // A negative other slot means the player.
    public static final boolean checkCollision(int slot, int other) {
        if (other < 0) {
            if (isPlayerShip(slot)) {
                return checkBoxCollision(slot, other);
            }
        } else if (isPlayerShip(slot) || isPlayerShip(other)) {
            return checkBoxCollision(slot, other);
        }

        byte radius = entityHeights[state[116 + slot * 12 + 1]][state[116 + slot * 12 + 3]];
        int x = state[116 + slot * 12 + 6];
        int y = state[116 + slot * 12 + 7] - radius;
        byte otherRadius;
        int otherX;
        int otherY;
        if (other < 0) {
            otherRadius = halfWidths[state[11]];
            otherX = state[14];
            otherY = state[15] - otherRadius;
        } else {
            otherRadius = entityHeights[state[116 + other * 12 + 1]][state[116 + other * 12 + 3]];
            otherX = state[116 + other * 12 + 6];
            otherY = state[116 + other * 12 + 7] - otherRadius;
        }

        if (other < 0) {
            // Against the player, the entity's base [7] must also lie past the player's circle
            // centre.
            if (y + radius > otherY && distance(x, y, otherX, otherY) <= radius + otherRadius) {
                return true;
            }
            return false;
        }

        // Entities keep an extra 10 units of gap from each other.
        if (distance(x, y, otherX, otherY) <= radius + otherRadius + 10) {
            return true;
        }

        return false;
    }

    public static final boolean checkBoxCollision(int slot, int other) {
        int playerTop = 0;
        int spriteId = state[116 + slot * 12 + 2];
        int animSlot = 9 + slot;
        int x = state[116 + slot * 12 + 6];
        int y = state[116 + slot * 12 + 7];

        int otherSpriteId;
        int otherAnimSlot;
        int otherX;
        int otherY;

        if (other < 0) {
            otherSpriteId = 34;
            otherAnimSlot = 1;
            otherX = state[14];
            otherY = state[15];
            playerTop = state[17];
        } else {
            otherSpriteId = state[116 + other * 12 + 2];
            otherAnimSlot = 9 + other;
            otherX = state[116 + other * 12 + 6];
            otherY = state[116 + other * 12 + 7];
        }

        int frame = sprites[spriteId].getFrameTile(animSlot);
        int otherFrame = sprites[otherSpriteId].getFrameTile(otherAnimSlot);

        if (other < 0) {
            boolean hit = false;
            // tileExtras holds four values per frame: x offset, y offset, width and height of the
            // box. The player counts as a point horizontally and as the span from state[17] to
            // state[15] vertically.
            hit = otherX > x + sprites[spriteId].tileExtras[frame * 4 + 0]
                    && otherX < x + sprites[spriteId].tileExtras[frame * 4 + 0] + sprites[spriteId].tileExtras[frame * 4 + 2]
                    && otherY > y + sprites[spriteId].tileExtras[frame * 4 + 1]
                    && playerTop < y + sprites[spriteId].tileExtras[frame * 4 + 1] + sprites[spriteId].tileExtras[frame * 4 + 3];


            if (hit) {
                // This test is not pure: a hit sets state[0] to 4, restarts the player's
                // animations 1 and 2 on sprite 34 and records the slot in state[49].
                state[0] = 4;
                sprites[34].initSprite(1, 13 + state[11], false);
                sprites[34].initSprite(2, 12, false);
                state[49] = slot;
            }
            return hit;
        } else {
            // Between entities the first box is widened by 5 on each side horizontally and 10
            // vertically.
            return checkBoxCollision_rect(
                    x + sprites[spriteId].tileExtras[frame * 4 + 0] - 5, y + sprites[spriteId].tileExtras[frame * 4 + 1] - 10,
                    x + sprites[spriteId].tileExtras[frame * 4 + 0] + sprites[spriteId].tileExtras[frame * 4 + 2] + 5,
                    y + sprites[spriteId].tileExtras[frame * 4 + 1] + sprites[spriteId].tileExtras[frame * 4 + 3] + 10,

                    otherX + sprites[otherSpriteId].tileExtras[otherFrame * 4 + 0],
                    otherY + sprites[otherSpriteId].tileExtras[otherFrame * 4 + 1],
                    otherX + sprites[otherSpriteId].tileExtras[otherFrame * 4 + 0] + sprites[otherSpriteId].tileExtras[otherFrame * 4 + 2],
                    otherY + sprites[otherSpriteId].tileExtras[otherFrame * 4 + 1] + sprites[otherSpriteId].tileExtras[otherFrame * 4 + 3]
            );
        }
    }

    public static final void scrollCamera() {
        if (state[0] == 2) {
            return;
        }

        // state[12] is shifted right by 9 in all; a value of 1024 moves the camera by 2.
        state[1] += state[12] >> 1 >> 8;
        // Keeps the player within 30 of the screen's horizontal centre at 120.
        state[1] = clamp(state[1], state[14] - 30 - 120, state[14] + 30 - 120);
        int hillHeight = terrainHeightAt(state[15]);

        // Only when the band plus 30 is wider than the 240 screen is the camera held within 15 of
        // the band's edges.
        if (state[6] + 30 > 240) {
            state[1] = clamp(state[1], hillHeight - 15, hillHeight + state[6] + 15 - 240);
        }

        int previousSegment = findSegmentIndex(state[2]);
        state[3] = state[2];

        if (state[0] == 4) {
            state[2] += 5;
        } else {
            state[2] = state[15] - jumpHeights[state[11]];
        }

        if (gameMode != 2) {
            // Outside mode 2 the camera stops one 320 screen before the end state[7].
            state[2] = clamp(state[2], 0, state[7] - 320);
        }

        int segment;
        // The second test catches the wrap from segment 9 to 0 of the ten-segment ring. The index
        // passed trails two behind, so it is -1 or -2 for segments 1 and 0.
        if ((segment = findSegmentIndex(state[2])) == previousSegment + 1 || segment + 10 == previousSegment + 1) {
            generateSegment(segment - 2);
        }
    }

    public static final void buildRenderList() {
        for (int i = 0; i < 40; i++) {
            // The render list lives at state[596..635], just after slot 39's last field at 116 +
            // 39*12 + 11 = 595.
            state[596 + i] = -1;
        }

        // state[55] counts occupied slots; the draw loops read only that many list entries.
        state[55] = 0;

        for (int i = 0; i < 40; i++) {
            if (state[116 + i * 12 + 0] != 0) {
                state[55]++;
                insertIntoRenderList(i);
            }
        }
    }

    public static final void insertIntoRenderList(int slot) {
        int pos = -1;

        for (int i = 0; i < 40; i++) {
            // Keeps the list sorted by [7] ascending; the strict > puts an equal key after those
            // already placed. Keys 50 and 80 with a new 60 give 50, 60, 80.
            if (state[596 + i] == -1 || state[116 + state[596 + i] * 12 + 7] > state[116 + slot * 12 + 7]) {
                pos = i;
                break;
            }
        }

        if (pos == 40 - 1) {
            state[596 + pos] = slot;
            return;
        }

        for (int i = 40 - 1; i > pos; i--) {
            state[596 + i] = state[596 + i - 1];
        }

        state[596 + pos] = slot;
    }

    public static final void drawEntities(Graphics graphics, int drawMode) {
        boolean visible;
        int slot = 0;
        int screenY = 0;
        boolean animate = state[0] == 1 ? true : false;
        for (int i = 0; i < state[55]; i++) {
            visible = false;
            if ((slot = state[596 + i]) < 0 || state[116 + slot * 12 + 0] == 0) {
                continue;
            }

            if (drawMode == 0) {
                // Mode 0 draws only the player ship, mode 1 other live entities before state[15],
                // mode 2 those at or past it plus dying ones, so each entity is drawn in one pass
                // and animated at most once.
                visible = isPlayerShip(slot);
            } else if (isPlayerShip(slot)) {
                visible = false;
            } else if (state[116 + slot * 12 + 0] == 4) {
                visible = drawMode == 2;
            } else if (
                    (drawMode == 2 && state[116 + slot * 12 + 7] >= state[15]) ||
                            (drawMode == 1 && state[116 + slot * 12 + 7] < state[15])
            ) {
                visible = true;
            }

            if (visible) {
                if (state[116 + slot * 12 + 0] != 0) {
                    if (state[116 + slot * 12 + 2] == 36) {
                        // Sprite 36 is shared by all slots, so its index is set from [11] before
                        // each draw.
                        sprites[state[116 + slot * 12 + 2]].setCurrentIndex(state[116 + slot * 12 + 11]);
                    }
                    if (state[116 + slot * 12 + 0] == 4) {
                        sprites[state[116 + slot * 12 + 2]].drawSprite(graphics, 9 + slot,
                                state[116 + slot * 12 + 6] + state[14] - state[1] + state[39],
                                state[116 + slot * 12 + 7] + state[15] - state[2] + state[39],
                                state[116 + slot * 12 + 5] == 1 ? 1 : 0, 0, 0);
                        if (animate) {
                            sprites[state[116 + slot * 12 + 2]].advanceSprite(9 + slot, animateFlag);
                        }
                    } else {
                        screenY = state[116 + slot * 12 + 7] - state[2];
                        sprites[state[116 + slot * 12 + 2]].drawSprite(graphics, 9 + slot,
                                state[116 + slot * 12 + 6] - state[1] + state[39],
                                screenY + state[39],
                                state[116 + slot * 12 + 5] == 1 ? 1 : 0, 0, 0);
                        if (animate) {
                            sprites[state[116 + slot * 12 + 2]].advanceSprite(9 + slot, animateFlag);
                        }

                        if (state[116 + slot * 12 + 1] == 1) {
                            if (isPlayerShip(slot)) {
                                sprites[40].drawTileFrames(graphics, 2,
                                        state[116 + slot * 12 + 6] - state[1] + state[39],
                                        screenY + state[39] - 10, 0, 0, 0);
                            } else {
                                sprites[40].drawTileFrames(graphics, 2,
                                        state[116 + slot * 12 + 6] - state[1] + state[39],
                                        screenY + state[39] - 2 * entityHeights[state[116 + slot * 12 + 1]][state[116 + slot * 12 + 3]], 0, 0, 0);
                            }

                            // An entity more than 50 below the 320-high view gets a marker on the
                            // bottom row at 313.
                            if (screenY - 320 > 50) {
                                sprites[40].drawTileFrames(graphics, 3,
                                        state[116 + slot * 12 + 6] - state[1],
                                        313, 0, 0, 0);
                            }
                        }
                    }
                }

                // Slots are freed only in the pass that draws them; the list is not rebuilt, so
                // freed slots are skipped by the status check above.
                if (state[116 + slot * 12 + 0] == 4) {
                    if (sprites[state[116 + slot * 12 + 2]].isSpriteFinished(9 + slot)) {
                        state[116 + slot * 12 + 0] = 0;
                    }
                } else {
                    if (state[116 + slot * 12 + 0] != 0 && state[2] - state[116 + slot * 12 + 7] > 320) {
                        state[116 + slot * 12 + 0] = 0;
                    }
                }
            }
        }
    }

    public static final void changeScore(boolean add, int amount) {
        // 99 marks an entry that changes no score.
        if (amount == 99) {
            return;
        }

        if (state[0] == 2) {
            return;
        }

        int previousLevel = state[11];
        if (add) {
            state[10] += amount;
        } else {
            int oldScore = state[10];
            // A penalty keeps 80 percent of the score but not below state[65]: 1000 becomes 800,
            // or 900 if state[65] is 900, leaving state[4] at -100.
            state[10] = state[10] * 8 / 10;

            if (state[10] < state[65]) {
                state[10] = state[65];
            }

            state[4] = state[10] - oldScore;
            state[5] = 5;
        }

        int level = 1;
        // Thresholds state[66] and state[67] give levels 0 to 2; with 500 and 1500 a score of 800
        // gives level 1.
        while (level < 3 && state[10] >= state[65 + level]) {
            level++;
        }

        state[11] = level - 1;

        if (previousLevel != state[11]) {
            sprites[34].initSprite(1, 0 + state[11], false);
        }
    }

    public static final void updateCountdown(boolean setFinishFlag) {
        if (gameMode == 0 || gameMode == 1) {
            // In modes 0 and 1 the countdown freezes within 40 of the end.
            if (state[15] >= state[7] - 40) {
                return;
            }
        }

        if (state[0] != 2) {
            state[40]--;
            // Only an exact zero ends the count, setting state[0] to 6 with state[41] raised, or
            // to 3.
            if (state[40] == 0) {
                if (setFinishFlag) {
                    state[41] = 1;
                    state[0] = 6;
                } else {
                    state[0] = 3;
                }

                sprites[38].initSprite(4, 2, false);
            } else {
                state[54] = 2;
            }
        }
    }

    public static final boolean isPlayerShip(int slot) {
        if (state[116 + slot * 12 + 1] == 1 && state[116 + slot * 12 + 3] == 0) {
            return true;
        }
        return false;
    }

    public static final void drawMinimap(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawRect(6, 30, 40, 45);
        graphics.setClip(7, 31, 39, 44);

        int col;
        int row;
        for (row = 31; row < 75; row += 20) {
            for (col = 7; col < 46; col += 20) {
                sprites[11].drawTileFrames(graphics, 2, col, row, 0, 0, 0);
            }
        }

        // The map scale is 1/12; this origin puts the player at x 6 + 240/12 = 26, inside the
        // 40-wide box.
        int originX = state[14] - 240;

        int originY = state[2];
        if (gameMode != 2) {
            originY = clamp(originY, 0, state[7] - 320 * 2);
        }

        int markX;
        int markY;

        graphics.setColor(0);

        markX = 6 + (state[14] - originX) / 12;
        markY = 30 + (state[15] - originY) / 12;

        graphics.fillRect(markX - 1, markY - 1, 3, 3);
        graphics.drawLine(markX, markY - 2, markX, markY + 2);
        graphics.drawLine(markX - 2, markY, markX + 2, markY);

        int slot = 0;
        int barHalfWidth = 6;
        for (int i = 0; i < state[55]; i++) {
            if ((slot = state[596 + i]) < 0 || state[116 + slot * 12 + 0] == 0 || state[116 + slot * 12 + 0] == 4) {
                continue;
            }

            markX = 6 + (state[116 + slot * 12 + 6] - originX) / 12;
            markY = 30 + (state[116 + slot * 12 + 7] - originY) / 12;

            if (state[116 + slot * 12 + 1] == 0) {
                // Colours are RGB ints: 255 blue, 65280 green, 16711680 red.
                graphics.setColor(state[116 + slot * 12 + 3] == 0 ? 255 : 65280);
                graphics.fillRect(markX, markY, 3, 3);
            } else {
                graphics.setColor(16711680);
                if (isPlayerShip(slot)) {
                    graphics.drawLine(markX - barHalfWidth, markY - 1, markX + barHalfWidth, markY - 1);
                    graphics.drawLine(markX - barHalfWidth - 1, markY, markX + barHalfWidth + 1, markY);
                    graphics.drawLine(markX - barHalfWidth, markY + 1, markX + barHalfWidth, markY + 1);
                } else {
                    graphics.drawLine(markX, markY - 2, markX, markY - 2);
                    graphics.drawLine(markX - 1, markY - 1, markX + 1, markY - 1);
                    graphics.drawLine(markX - 2, markY, markX + 2, markY);
                    graphics.drawLine(markX - 2, markY + 1, markX + 2, markY + 1);
                }
            }
        }

        // Track edges, drawn between consecutive points of the ring of 10 track points.
        graphics.setColor(16711680);
        for (int segment = 0; segment < 10; segment++) {
            int next = segment + 1;
            if (next >= 10) {
                next -= 10;
            }

            if (state[76 + next * 4 + 3] > state[76 + segment * 4 + 3]) {
                graphics.drawLine(4 + (state[76 + segment * 4 + 2] - originX) / 12, 30 + (state[76 + segment * 4 + 3] - originY) / 12,
                        4 + (state[76 + next * 4 + 2] - originX) / 12, 30 + (state[76 + next * 4 + 3] - originY) / 12);

                graphics.drawLine(8 + (state[76 + segment * 4 + 2] + state[6] - originX) / 12, 30 + (state[76 + segment * 4 + 3] - originY) / 12,
                        8 + (state[76 + next * 4 + 2] + state[6] - originX) / 12, 30 + (state[76 + next * 4 + 3] - originY) / 12);
            }
        }
    }

    public static int[] lanePositions;

    public static final void initTrailBuffer() {
        // 160 records of four ints: position state[15] and state[14], then the previously recorded
        // pair state[64] and state[63].
        lanePositions = new int[40 * 4 * 4];

        for (int i = 0; i < 40 * 4 * 4; i++) {
            lanePositions[i] = -1;
        }
    }

    public static final void recordTrailPoint() {
        // A point is recorded only after more than 8 units of advance; once all 160 records are
        // used, nothing is stored and state[64] stops moving.
        if (state[15] - state[64] > 8) {
            for (int i = 0; i < 40 * 4 * 4; i += 4) {
                if (lanePositions[i] == -1 && lanePositions[i + 1] == -1) {
                    lanePositions[i] = state[15];
                    lanePositions[i + 1] = state[14];
                    lanePositions[i + 2] = state[64];
                    lanePositions[i + 3] = state[63];
                    state[64] = state[15];
                    state[63] = state[14];
                    return;
                }
            }
        }
    }
}
