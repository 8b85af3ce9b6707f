import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main application shell that owns the Canvas/Runnable surface and the top-level state machine.
public final class RenderHost extends Canvas implements Runnable
{
    public static Random random = new Random();
    public static long startTime;
    public static int timeLimit = 22000;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image backgroundImage;
    public static Graphics backgroundGraphics;
    public static int[] intTableA;
    public static byte[][] levelData3;
    public static int tickCount;
    public static int[] workValues;
    public static final int[] offsetTable;
    public static final int[] stepTable;
    public static final int[] limitTable;
    public static boolean inputBlocked;
    public static int selectedIndex;
    public static Sprite[] sprites;
    public static byte[][][] levelData2;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean gamePaused;
    public static int menuIndex;
    public static int gameMode;
    public static boolean redrawNeeded;
    public static boolean running;
    public static int keyCode;
    public static long lastFrameTime;
    public static int frameDelay;
    public static int[] highScores;
    public static int totalScore;
    public static int totalBonus;
    public static byte levelIndex;
    public static int phase;
    public static boolean hasBonus;
    public static int avatar;
    public static boolean animationFlag;
    public static int lastEventId;
    public static Graphics screenGraphics;
    public static int intCounter3;
    public static boolean flagR;
    public static int[] state;

    public static final void drawObjects(Graphics g)
    {
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        int rectX = 0;
        int rectY = 0;
        int rectWidth = 0;
        int rectHeight = 0;
        int step = 0;
        for(int slot = 0; slot < 12; slot++)
        {
            // Each of the 12 slots is 8 ints from state[67]: field 0 nonzero means active, field 1
            // is direction (0 right, 1 left, 2 down, 3 up), 3 is head distance, 5 tail distance, 6
            // tail frame base or -1 for none, and 7 colour index.
            if(state[(67 + slot * 8) + 0] == 0)
                continue;
            // Every object extends from x 120, the middle of the 240-pixel screen, at y state[39].
            int headX = 120;
            int tailX = 120;
            int headY;
            int tailY = headY = state[39];
            boolean hasTail = state[(67 + slot * 8) + 6] != -1;
            if(state[(67 + slot * 8) + 1] == 0)
            {
                headX = 120 + state[(67 + slot * 8) + 3];
                if(hasTail)
                {
                    tailX = 120 + state[(67 + slot * 8) + 5];
                    rectX = headX;
                    // Bars are 26 pixels thick and centred on the line, hence the 13 offset;
                    // vertical bars use x 107, which is 120 - 13.
                    rectY = headY - 13;
                    rectWidth = tailX - headX;
                    rectHeight = 26;
                }
            } else
            if(state[(67 + slot * 8) + 1] == 1)
            {
                headX = 120 - state[(67 + slot * 8) + 3];
                if(hasTail)
                {
                    rectX = tailX = 120 - state[(67 + slot * 8) + 5];
                    rectY = tailY - 13;
                    rectWidth = headX - tailX;
                    rectHeight = 26;
                }
            } else
            if(state[(67 + slot * 8) + 1] == 2)
            {
                headY += state[(67 + slot * 8) + 3];
                if(hasTail)
                {
                    tailY += state[(67 + slot * 8) + 5];
                    rectX = 107;
                    rectY = headY;
                    rectWidth = 26;
                    rectHeight = tailY - headY;
                }
            } else
            if(state[(67 + slot * 8) + 1] == 3)
            {
                headY -= state[(67 + slot * 8) + 3];
                if(hasTail)
                {
                    tailY -= state[(67 + slot * 8) + 5];
                    rectX = 107;
                    rectY = tailY;
                    rectWidth = 26;
                    rectHeight = headY - tailY;
                }
            }
            if(hasTail)
            {
                // While state[22] is 1, every bar alternates white and dark blue on intCounter3
                // parity. Kind 3 instead alternates with the colour five entries further on in
                // intTableA.
                if(state[22] == 1)
                {
                    if(intCounter3 % 2 == 0)
                        screenGraphics.setColor(0xffffff);
                    else
                        screenGraphics.setColor(0x1a1364);
                } else
                if(state[(67 + slot * 8) + 0] == 3 && intCounter3 % 2 == 0)
                    screenGraphics.setColor(intTableA[5 + state[(67 + slot * 8) + 7]]);
                else
                    screenGraphics.setColor(intTableA[state[(67 + slot * 8) + 7]]);
                // A bar starting at or right of x 240 is off the screen and only its end frame is
                // drawn.
                if(rectX < 240)
                    screenGraphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                if(state[22] == 1)
                {
                    if(intCounter3 % 2 == 0)
                        sprites[21].drawFrame(screenGraphics, state[(67 + slot * 8) + 6] + 5, tailX, tailY, 0, 0, 0);
                    else
                        sprites[21].drawFrame(screenGraphics, 48 + state[(67 + slot * 8) + 1], tailX, tailY, 0, 0, 0);
                } else
                if(state[(67 + slot * 8) + 0] == 3 && intCounter3 % 2 == 0)
                    sprites[21].drawFrame(screenGraphics, state[(67 + slot * 8) + 6] + 5, tailX, tailY, 0, 0, 0);
                else
                    sprites[21].drawFrame(screenGraphics, state[(67 + slot * 8) + 6] + state[(67 + slot * 8) + 7], tailX, tailY, 0, 0, 0);
            }
            sprites[21].drawAnimation(screenGraphics, 15 + slot, headX, headY, 0, 0, 0);
            sprites[21].updateAnimation(15 + slot, animationFlag);
        }

    }

    public static final boolean trySpawnEvent(int baseEvent)
    {
        // An event can start only while state[53] and state[66] are both negative. Setting
        // state[53] to 35 below blocks further events until it is brought below zero again.
        if(state[53] < 0 && state[66] < 0)
        {
            // % 101 gives 0 to 100, so 30 of 101 outcomes, about 30%, start an event.
            if((random.nextInt() & 0x7fffffff) % 101 + 0 < 30)
            {
                // The reroll always ends, since every base allows at least two offsets and only
                // one can equal the previous event.
                int tries = 0;
                int offset;
                // pick a new event that differs from the previous one
                do
                    if(baseEvent == 159)
                        offset = (random.nextInt() & 0x7fffffff) % 6 + 0;
                    else
                    if(baseEvent == 165)
                        offset = (random.nextInt() & 0x7fffffff) % 4 + 0;
                    else
                        offset = (random.nextInt() & 0x7fffffff) % 2 + 0;
                while(lastEventId - 12 * avatar == baseEvent + offset);
                state[52] = baseEvent + offset;
                // Stored ids are shifted by 12 per avatar, and the loop removes that shift before
                // comparing. For base 165, offset 2 and avatar 1 the id is 179.
                state[52] += 12 * avatar;
                lastEventId = state[52];
                state[53] = 35;
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public static final void setFaceFrame(int mode)
    {
        if(mode == 0)
            state[37] = 8;
        else
            state[37] = 7;
    }

    public static final void drawIcon(Graphics g, int x, int y)
    {
        sprites[22].drawFrame(g, state[37], x, y, 0, 0, 0);
    }

    public static final void playEffect(int effect)
    {
        if(effect != 3 && effect != 4)
            sprites[24].setAnimation(1, 0, true);
        else
            sprites[24].setAnimation(1, 1, true);
        // Effect 0 is replaced by a random 0, 1 or 2 before use.
        if(effect == 0 || effect == 0)
            effect = 0 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
        // Only effects 4 and 11 add the avatar to the frame.
        sprites[23].setAnimation(6, effect + (effect != 4 && effect != 11 ? 0 : avatar), false);
        // Effects 10 and 11 map to 5 and 6 for the animation on sprites[state[62]].
        if(effect == 10)
            effect = 5;
        else
        if(effect == 11)
            effect = 6;
        sprites[state[62]].setAnimation(7, effect, false);
    }

    public static final void updateState(int step)
    {
        if(step == 0)
        {
            // Layout includes items at 47 + i*3, objects at 67 + i*8, spawn points at 947, targets
            // at 953, lanes at 961 and 8-int units at 969, leaving room for 13 units.
            state = new int[1073];
            resetLevel(false);
            state[42] = -100;
            state[43] = -100;
            sprites[41].setAnimation(1, 40, false);
            queueMusic(13, -1);
            sprites[41].setPalette(avatar);
            phase = 7;
        }
        if(step == 1)
        {
            if(phase == 9)
            {
                if(state[0] == 0)
                    updatePlayer();
                else
                if(state[0] == 1)
                {
                    spawnEnemy();
                    collectItems();
                    updateUnits();
                    trackTarget();
                    updateEffects();
                    updatePlayer();
                    updateSpawner();
                    // All items are collected when the collected count state[12] reaches the
                    // placed count state[11].
                    if(state[11] == state[12])
                    {
                        state[0] = 4;
                        // For the exit phase, tiles 83 and 84 become 85 and 86, and tile 78 is
                        // cleared to empty (-1).
                        for(int row = 0; row < state[4]; row++)
                        {
                            for(int col = 0; col < state[3]; col++)
                            {
                                byte tile;
                                if((tile = levelData3[0][4 + row * state[3] + col]) == 83)
                                    levelData3[0][4 + row * state[3] + col] = 85;
                                else
                                if(tile == 84)
                                    levelData3[0][4 + row * state[3] + col] = 86;
                                else
                                if(tile == 78)
                                    levelData3[0][4 + row * state[3] + col] = -1;
                            }

                        }
                        sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 37, true);
                    }
                } else
                if(state[0] == 4)
                {
                    state[30] = -1;
                    int anim = sprites[41].getAnimation(state[969 + state[34] * 8 + 7]);
                    // Exit walk moves the unit horizontally to x 126, clamped so it never
                    // overshoots, then walks up. Once y is 50 or less, play state 2 ends the
                    // level.
                    if(state[969 + state[34] * 8 + 4] < 126)
                    {
                        state[969 + state[34] * 8 + 3] = 8;
                        state[969 + state[34] * 8 + 4] += state[969 + state[34] * 8 + 6];
                        if(anim != 3)
                            sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 3, true);
                        if(state[969 + state[34] * 8 + 4] > 126)
                            state[969 + state[34] * 8 + 4] = 126;
                    } else
                    if(state[969 + state[34] * 8 + 4] > 126)
                    {
                        state[969 + state[34] * 8 + 3] = 4;
                        state[969 + state[34] * 8 + 4] -= state[969 + state[34] * 8 + 6];
                        if(anim != 2)
                            sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 2, true);
                        if(state[969 + state[34] * 8 + 4] < 126)
                            state[969 + state[34] * 8 + 4] = 126;
                    } else
                    {
                        state[969 + state[34] * 8 + 3] = 1;
                        state[969 + state[34] * 8 + 5] -= state[969 + state[34] * 8 + 6];
                        if(anim != 0)
                            sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 0, true);
                        if(state[969 + state[34] * 8 + 5] <= 50)
                        {
                            state[0] = 2;
                            sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 29, true);
                        }
                    }
                } else
                if(state[0] == 2)
                    startGame(true);
                else
                if(state[0] == 3)
                    if(sprites[41].isAnimationDone(state[969 + state[34] * 8 + 7]))
                        startGame(false);
            }
            tickFrame();
        }
        if(step == 2)
        {
            // The scene is redrawn unless phase is 17 without flagR; drawScene runs either way.
            if(phase != 17 || flagR)
            {
                Graphics g = screenGraphics;
                int offsetX = 0;
                int offsetY = 0;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawMap(g, 0, 0);
                drawMarkers(g, 0, 0);
                drawItems(g, 0, 0);
                renderScene(g, 0, 0);
                if(!sprites[41].isAnimationDone(1))
                {
                    sprites[41].drawAnimation(screenGraphics, 1, state[31] + state[42] + 0, state[32] + state[43] + 0, 0, 0, 0);
                    sprites[41].updateAnimation(1, animationFlag);
                }
                sprites[43].drawFrame(g, 39, 120, 294, 0, 0, 0);
                sprites[43].drawFrame(g, 23, 30, 307, 0, 0, 0);
                sprites[1].setPalette(2);
                // HUD shows the collected count, then "/" and the total padded to three digits,
                // then one life icon per state[27], 16 pixels apart from x 180.
                sprites[1].drawString(screenGraphics, padLeftZeros(state[12], 0), 80, 307, 10);
                sprites[1].setPalette(0);
                sprites[1].drawString(screenGraphics, (new StringBuffer()).append("/").append(padLeftZeros(state[11], 3)).toString(), 80, 307, 6);
                for(int life = 0; life < state[27]; life++)
                {
                    sprites[43].drawFrame(g, 22, 180 + life * 16, 307, 0, 0, 0);
                }

            }
            drawScene(screenGraphics);
        }
        if(step == 8)
        {
            // Rank runs from 5 to 10. Collecting every item gives 7 or higher, raised to 8, 9 and
            // 10 as state[44] reaches 2, 4 and 5; otherwise state[44] of at least 1 gives 6.
            if(state[12] == state[11] && state[44] >= 5)
                setLevelIndex(10);
            else
            if(state[12] == state[11] && state[44] >= 4)
                setLevelIndex(9);
            else
            if(state[12] == state[11] && state[44] >= 2)
                setLevelIndex(8);
            else
            if(state[12] == state[11])
                setLevelIndex(7);
            else
            if(state[44] >= 1)
                setLevelIndex(6);
            else
                setLevelIndex(5);
            // Totals accumulate only in game mode 0.
            if(gameMode == 0)
            {
                totalScore += getTargetTime();
                totalBonus += getTargetScore();
            }
        }
        if(step == 3)
        {
            stopPlayer();
            // After this, any update or draw before step 0 runs again throws NullPointerException.
            state = null;
            levelData3 = (byte[][])null;
        }
    }

    public static final void loadLevel()
    {
        levelData3 = levelData2[0 + levelIndex];
        // Level header bytes 0 to 3 are tile width, tile height, columns and rows; cell data
        // starts at index 4.
        state[1] = levelData3[0][0];
        state[2] = levelData3[0][1];
        state[3] = levelData3[0][2];
        state[4] = levelData3[0][3];
        int offsetX = 0;
        int offsetY = 0;
        // Centres the map horizontally. Shift binds looser than minus, so this is (240 -
        // width*cols) >> 1; with 8-pixel tiles and 28 columns that is (240 - 224) >> 1 = 8.
        state[31] = 240 - state[1] * state[3] >> 1;
        state[32] = 0;
    }

    public static final void drawMap(Graphics g, int offsetX, int offsetY)
    {
        // First visible column and row come from the negated scroll origin. Two extra tiles cover
        // partly visible cells; with 16-pixel tiles that is 320/16 + 2 = 22 rows.
        int firstCol = -(state[31] + offsetX) / state[1];
        int firstRow = -(state[32] + offsetY) / state[2];
        int drawY = state[32] + offsetY + firstRow * state[2];
        int endRow = firstRow + 320 / state[2] + 2;
        int endCol = firstCol + 240 / state[1] + 2;
        int rowOffset = firstRow * state[3];
        for(int row = firstRow; row < endRow && row < state[4]; row++)
        {
            int drawX = state[31] + offsetX + firstCol * state[1];
            for(int col = firstCol; col < endCol && col < state[3]; col++)
            {
                // low 7 bits select the tile, the high bit selects the flipped variant
                byte tile;
                // Layer 1 is drawn first, so layer 0 appears on top; -1 marks an empty cell.
                if((tile = levelData3[1][4 + rowOffset + col]) != -1)
                    sprites[47].drawTile(g, tile & 0x7f, drawX, drawY, (tile & 0x80) != 0 ? 1 : 0);
                if((tile = levelData3[0][4 + rowOffset + col]) != -1)
                    sprites[48].drawTile(g, tile & 0x7f, drawX, drawY, (tile & 0x80) != 0 ? 1 : 0);
                drawX += state[1];
            }

            rowOffset += state[3];
            drawY += state[2];
        }

    }

    public static final void spawnItems()
    {
        state[11] = 0;
        for(int row = 0; row < state[4]; row++)
        {
            for(int col = 0; col < state[3]; col++)
            {
                byte tile;
                if((tile = levelData3[0][4 + row * state[3] + col]) != -1)
                    continue;
                // Items go only on empty layer-0 cells not already occupied, centred in the cell.
                // Their start frame cycles 0 to 3 by cell index.
                int frame = 0 + (row * state[3] + col) % 4;
                int itemX = col * state[1] + (state[1] >> 1);
                int itemY = row * state[2] + (state[2] >> 1);
                if(!isOccupied(itemX, itemY))
                {
                    sprites[43].setAnimation(8 + state[11], frame, true);
                    // Item status is 0 present, 1 playing the pickup animation, or 2 gone.
                    state[47 + state[11] * 3 + 0] = 0;
                    state[47 + state[11] * 3 + 1] = itemX;
                    state[47 + state[11] * 3 + 2] = itemY;
                    state[11]++;
                }
            }

        }

    }

    public static final void collectItems()
    {
        for(int item = 0; item < state[11]; item++)
            if(state[47 + item * 3 + 0] == 0)
            {
                // An item is picked up when its Manhattan distance to the player is under 6
                // pixels.
                if(Math.abs(state[47 + item * 3 + 1] - state[969 + state[34] * 8 + 4]) + Math.abs(state[47 + item * 3 + 2] - state[969 + state[34] * 8 + 5]) < 6)
                {
                    sprites[43].setAnimation(8 + item, 4, false);
                    state[47 + item * 3 + 0] = 1;
                    state[12]++;
                }
            } else
            if(state[47 + item * 3 + 0] == 1 && sprites[43].isAnimationDone(8 + item))
                state[47 + item * 3 + 0] = 2;

    }

    public static final void drawItems(Graphics g, int offsetX, int offsetY)
    {
        for(int item = 0; item < state[11]; item++)
        {
            // Status 1 items are still drawn so the pickup animation plays out.
            if(state[47 + item * 3 + 0] == 2)
                continue;
            sprites[43].drawAnimation(g, 8 + item, state[31] + state[47 + item * 3 + 1] + offsetX, state[32] + state[47 + item * 3 + 2] + offsetY, 0, 0, 0);
            sprites[43].updateAnimation(8 + item, animationFlag);
        }

    }

    public static final void spawnEnemy()
    {
        int unit;
        // The post-decrement spawns only on the tick state[17] reads 0 and findUnit(4) returns a
        // unit; the counter is then reloaded from state[15].
        if(state[17]-- == 0 && (unit = findUnit(4)) >= 0)
        {
            // There are two spawn points of 3 ints from state[947]; fields 1 and 2 are x and y.
            int spawnPoint = (random.nextInt() & 0x7fffffff) % 2 + 0;
            state[969 + unit * 8 + 4] = state[947 + spawnPoint * 3 + 1];
            state[969 + unit * 8 + 5] = state[947 + spawnPoint * 3 + 2];
            state[969 + unit * 8 + 1] = 3;
            int bank = spriteBankFor(state[969 + unit * 8 + 2]);
            sprites[bank].setAnimation(state[969 + unit * 8 + 7], 20, false);
            state[17] = state[15];
        }
    }

    public static final boolean canMove(boolean strict)
    {
        // Movement is allowed only in play state 1 once cooldown state[30] has run out; unit modes
        // 4, 7 and 8 refuse it in both cases.
        if(state[30] <= 0 && state[0] == 1)
        {
            if(strict)
            {
                if(state[969 + state[34] * 8 + 1] != 4 && state[969 + state[34] * 8 + 1] != 7 && state[969 + state[34] * 8 + 1] != 8)
                    return true;
            } else
            if(state[969 + state[34] * 8 + 1] != 4 && state[969 + state[34] * 8 + 1] != 7 && state[969 + state[34] * 8 + 1] != 8 && state[969 + state[34] * 8 + 1] != 8)
                return true;
            return false;
        } else
        {
            return false;
        }
    }

    public static final void updatePlayer()
    {
        // state[30] counts down every tick and is set to 50 after mode 7 finishes.
        state[30]--;
        state[10] = directionFromKeys(state[10]);
        int anim;
        anim = sprites[41].getAnimation(state[969 + state[34] * 8 + 7]);
        // With a bonus, animations 8 to 11 and 33 count as their variants 12 higher.
        if((anim >= 8 && anim <= 11 || anim == 33) && hasBonus)
            anim += 12;
        boolean animDone = sprites[41].isAnimationDone(state[969 + state[34] * 8 + 7]);
        // Mode 7 plays animation 38, then places the unit at target state[40] (x, y pairs from
        // state[953]). When 39 ends, animation state[39] and mode state[38] are restored.
        if(state[969 + state[34] * 8 + 1] == 7)
        {
            if(anim == 38)
            {
                if(animDone)
                {
                    state[969 + state[34] * 8 + 4] = state[953 + state[40] * 2 + 0];
                    state[969 + state[34] * 8 + 5] = state[953 + state[40] * 2 + 1];
                    sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 39, false);
                }
            } else
            if(anim == 39 && animDone)
            {
                sprites[41].setAnimation(state[969 + state[34] * 8 + 7], state[39], true);
                state[969 + state[34] * 8 + 1] = state[38];
                state[30] = 50;
            }
        } else
        if(state[969 + state[34] * 8 + 1] == 8)
        {
            if(animDone)
                tickTimer();
        } else
        {
            if(anim >= 0 && anim <= 23)
            {
                // Modes 3 and 5 move at double speed; spawner state 4 freezes movement.
                int speed = state[969 + state[34] * 8 + 1] == 3 || state[969 + state[34] * 8 + 1] == 5 ? state[969 + state[34] * 8 + 6] << 1 : state[969 + state[34] * 8 + 6];
                if(state[18] == 4)
                    speed = 0;
                boolean aligned;
                // Turns and wall checks happen only when aligned to the grid, so direction changes
                // only at cell positions.
                if(aligned = isAligned(state[969 + state[34] * 8 + 4], state[969 + state[34] * 8 + 5], speed))
                {
                    int exits;
                    // The buffered direction is taken only if its bit is set in the cell's clip
                    // code and it differs from the heading. The buffer is then cleared.
                    if(((exits = getClipCode(state[969 + state[34] * 8 + 4] / state[1], state[969 + state[34] * 8 + 5] / state[2], false, false)) & state[10]) != 0 && state[969 + state[34] * 8 + 3] != state[10])
                    {
                        state[969 + state[34] * 8 + 3] = state[10];
                        state[10] = 0;
                        snapActorPosition(true, 0);
                        sprites[41].setAnimation(state[969 + state[34] * 8 + 7], alignX(anim, state[969 + state[34] * 8 + 3]), true);
                    }
                }
                if(aligned && isBlocked(state[969 + state[34] * 8 + 4] / state[1], state[969 + state[34] * 8 + 5] / state[2], state[969 + state[34] * 8 + 3], false, false))
                    snapActorPosition(true, 0);
                else
                {
                    // Direction codes are 1 up, 2 down, 4 left, and anything else right.
                    if(state[969 + state[34] * 8 + 3] == 1)
                        state[969 + state[34] * 8 + 5] -= speed;
                    else
                    if(state[969 + state[34] * 8 + 3] == 2)
                        state[969 + state[34] * 8 + 5] += speed;
                    else
                    if(state[969 + state[34] * 8 + 3] == 4)
                        state[969 + state[34] * 8 + 4] -= speed;
                    else
                        state[969 + state[34] * 8 + 4] += speed;
                    // wrap around the map edges
                    if(state[969 + state[34] * 8 + 4] < 0)
                        state[969 + state[34] * 8 + 4] = state[1] * state[3] + state[969 + state[34] * 8 + 4];
                    else
                    if(state[969 + state[34] * 8 + 4] >= state[1] * state[3])
                        state[969 + state[34] * 8 + 4] = state[969 + state[34] * 8 + 4] - state[1] * state[3];
                    // Y wraps the same way as x. With a 224-pixel-wide map, x of -2 becomes 222.
                    if(state[969 + state[34] * 8 + 5] < 0)
                        state[969 + state[34] * 8 + 5] = state[2] * state[4] + state[969 + state[34] * 8 + 5];
                    else
                    if(state[969 + state[34] * 8 + 5] >= state[2] * state[4])
                        state[969 + state[34] * 8 + 5] = state[969 + state[34] * 8 + 5] - state[2] * state[4];
                }
            } else
            if(anim >= 32 && anim <= 36)
            {
                // Animations 32 to 36 are one-shots, after which walk animation 4 + (anim - 32)*4
                // + direction index follows; 33 with index 2 gives 10.
                if(animDone)
                    sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 4 + (anim - 32) * 4 + dirIndex(state[969 + state[34] * 8 + 3]), true);
            } else
            if(anim == 29)
            {
                // From idle animation 29, the first direction key starts play.
                if(state[10] != 0)
                {
                    state[969 + state[34] * 8 + 3] = state[10];
                    state[0] = 1;
                    sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 0 + dirIndex(state[969 + state[34] * 8 + 3]), true);
                    // The recursive call moves the player on the same tick the key is pressed.
                    // Animation is now 0 to 3, so it recurses only once, but state[30] and
                    // state[13] are decremented twice on this tick.
                    updatePlayer();
                }
            } else
            if(anim == 30 && animDone)
                sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 29, true);
            // state[13] counts down except while the spawner is in state 4. Only exactly 0
            // switches the unit to mode 2, so it fires once.
            if(state[18] != 4)
                state[13]--;
            if(state[13] == 0)
            {
                state[969 + state[34] * 8 + 1] = 2;
                sprites[41].setAnimation(state[969 + state[34] * 8 + 7], 0 + dirIndex(state[969 + state[34] * 8 + 3]), true);
            }
        }
    }

    public static final void updateSpawner()
    {
        // With no lanes, the spawner does nothing.
        if(state[26] == 0)
            return;
        if(state[18] == 0)
        {
            state[25]--;
            if(state[25] < 0)
            {
                state[18] = 1;
                // Lane is 0 to state[26]-1. Each lane is 2 ints from state[961]: orientation (0
                // horizontal) and the row or column, so four fit before the units at 969.
                int lane = (random.nextInt() & 0x7fffffff) % (state[26] - 1 - 0 + 1) + 0;
                if(state[961 + lane * 2 + 0] == 0)
                {
                    if((random.nextInt() & 0x7fffffff) % 2 + 0 == 0)
                    {
                        state[19] = 8;
                        // The sweeper starts 20 pixels beyond the map edge, centred on the lane's
                        // cells.
                        state[20] = -20;
                    } else
                    {
                        state[19] = 4;
                        state[20] = state[1] * state[3] + 20;
                    }
                    state[21] = (state[2] >> 1) + state[2] * state[961 + lane * 2 + 1];
                } else
                {
                    if((random.nextInt() & 0x7fffffff) % 2 + 0 == 0)
                    {
                        state[19] = 2;
                        state[21] = -20;
                    } else
                    {
                        state[19] = 1;
                        state[21] = state[2] * state[4] + 20;
                    }
                    state[20] = (state[1] >> 1) + state[1] * state[961 + lane * 2 + 1];
                }
                sprites[43].setAnimation(2, 9 + dirIndex(state[19]), true);
            }
        } else
        if(state[18] == 1)
        {
            // The hit check runs before each move.
            checkHit();
            boolean offscreen = false;
            if(state[19] == 1)
            {
                state[21] -= state[23];
                offscreen = state[21] < -20;
            } else
            if(state[19] == 2)
            {
                state[21] += state[23];
                offscreen = state[21] > state[2] * state[4] + 20;
            } else
            if(state[19] == 4)
            {
                state[20] -= state[23];
                offscreen = state[20] < -20;
            } else
            {
                state[20] += state[23];
                offscreen = state[20] > state[1] * state[3] + 20;
            }
            // Once 20 pixels past the far edge, it waits state[24] ticks before the next run.
            if(offscreen)
            {
                state[18] = 0;
                state[25] = state[24];
            }
        } else
        if(state[18] == 4 && sprites[43].isAnimationDone(2))
        {
            state[18] = 0;
            state[25] = state[24];
        }
    }

}
