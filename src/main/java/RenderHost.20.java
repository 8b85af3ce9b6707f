import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen handlers for the new game prompt, the select screen and the game
// screen. Each handler takes a step: 0 enters the screen, 1 updates it,
// 2 draws it and 3 leaves it.
public final class RenderHost extends Canvas implements Runnable
{
    public static Random random = new Random();
    public static long timestamp;
    public static int timeLimit = 22000;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static Image screenImage;
    public static int[] intBuffer;
    public static int tickCount;
    public static byte[] byteBuffer;
    public static int[] flagTable;
    public static int screenWidth;
    public static int[] intTable;
    public static final int[] lookupTable;
    public static final int[] offsetTable;
    // --- Sprite sheets (sprite IDs are array indices) ---
    public static SpriteSheet[] sprites;
    // --- Game text ---
    public static String[] texts;
    public static int stateFlag;
    public static int charX;
    public static boolean paused2;
    public static boolean settingEnabled;
    public static int gameMode;
    public static int level;
    public static byte difficulty;
    public static int barA;
    public static int barB;
    public static String headline;
    public static String infoText;
    public static int ammo;
    public static boolean key2Pressed;
    public static boolean hasNewUnlock;
    public static int stageIndex;
    public static boolean isContinue;
    public static boolean isGameOver;
    public static int coinCount;
    public static int chosen;
    public static int messageIndex;
    public static int coins;
    public static int bobOffset;
    public static final int[] itemSlots;
    public static int bonusCounter;
    public static int bonusFlag;
    public static int frameTicks;
    public static int bonus;
    public static int totalBonus;
    public static int subMenuIndex;
    public static int screenStep;
    public static boolean busy;
    public static int loadStep;
    public static int leftSoftKey;
    public static int[] menuActions;
    public static int[] menuValues;
    public static int menuCursor;
    public static int menuCount;
    public static int sequenceStep;
    public static long hintDelay;
    public static byte levelIndex;
    public static int bufferPos;
    public static int phase;
    public static int animationDelay;
    public static int animTicks;
    public static int retryStage;
    public static boolean hasBonus;
    public static int avatar;
    public static int rankIndex;
    public static int gameMode2;
    public static byte lives;
    public static int commentIndex;
    public static boolean animateFlag;
    public static boolean introPlaying;
    public static boolean nightMode;
    public static byte[] flags;
    public static byte playMode;
    public static byte stateE;
    public static byte[] cellValues;
    public static int[][] bitmapCache;
    public static final boolean[] locked;
    public static Graphics gGraphics;
    public static int keyRaw;
    public static int keyState;
    public static int heldKeys;
    public static int releasedKeys;
    public static boolean needsRedraw;
    public static int[] state;
    public static int shakeY;

    /**
     * New game prompt. state[0] is 0 while the two-item menu is shown and 1 once a new game has
     * been started. The update step clears all key fields on every call, so one press is never
     * handled twice.
     */
    public static final void handleTitleScreen(int dir)
    {
        if(dir == 0)
        {
            // Reallocated on each entry, so a new game always starts back at the menu view.
            state = new int[1];
            initMenu(-1, 1, 0);
            addMenuItem(texts[36], 0, true);
            addMenuItem(texts[37], 1, true);
            // The cursor starts on the second item (action 1), so confirming at once does not
            // reset progress.
            menuCursor = 1;
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if(dir == 1)
        {
            if(state[0] == 0)
            {
                if((keyState & 0x20100) != 0)
                {
                    selectNext();
                }
                else if((keyState & 0x4004) != 0)
                {
                    selectPrevious();
                }
                else if((keyState & 0x41020) != 0)
                {
                    switch(menuActions[menuCursor])
                    {
                        case 0:
                            // Starting a new game stops the player and wipes progress before the
                            // screen switches to the notice view.
                            stopPlayer();
                            nightMode = false;
                            resetProgress();
                            state[0] = 1;
                            // Only the left soft key stays in the notice view.
                            setSoftKeys(0, -1);
                            break;

                        case 1:
                            enqueueCommand(57);
                            hasQueuedCommands();
                            break;
                    }
                }
                else if((keyState & 0x2000) != 0)
                {
                    enqueueCommand(57);
                    hasQueuedCommands();
                }
            }
            else if((keyState & 0x41020) != 0)
            {
                enqueueCommand(57);
                hasQueuedCommands();
            }
            // Clearing the raw, held and released keys too keeps this press from showing up again
            // on the next update.
            keyState = keyRaw = heldKeys = releasedKeys = 0;
            needsRedraw = true;
        }
        // Drawing is skipped unless needsRedraw is set, but the update step sets it on every call.
        if(dir == 2 && needsRedraw)
        {
            drawBackground(gGraphics);
            drawTitle(gGraphics, texts[19]);
            if(state[0] == 0)
            {
                sprites[1].setCurrentIndex(0);
                sprites[1].drawWrappedText(gGraphics, texts[21], 120, 95, 215, -1, -1, 17, 0, true);
                drawMenu(gGraphics, sprites[1], 120, 215, 30);
            }
            else
            {
                sprites[1].setCurrentIndex(0);
                sprites[1].drawWrappedText(gGraphics, texts[23], 120, 160, 215, -1, -1, 17, 0, true);
            }
            drawSoftKeys(gGraphics, true);
        }
        if(dir == 3)
        {
            clearMenu();
        }
    }

    /**
     * Select screen with eight entries. The entry name comes from texts[103 + menuCursor] and its
     * description from texts[111 + menuCursor], so texts 103 to 118 must exist.
     */
    public static final void handleSelectScreen(int dir)
    {
        if(dir == 0)
        {
            state = new int[1];
            menuCursor = 0;
            // Slots 0 and 1 of sheet 8 are the left and right arrows drawn beside the name.
            sprites[8].initSprite(0, 3, true);
            sprites[8].initSprite(1, 4, true);
            setSoftKeys(-1, 1);
            needsRedraw = true;
        }
        if(dir == 1)
        {
            // The do-while only stops on an unlocked entry, so at least one of the eight entries
            // in locked[] must be false. Example: from cursor 0 with entry 7 locked, a left press
            // lands on 6.
            if((keyState & 0x8010) != 0)
            {
                // Step left, skipping locked entries
                do
                {
                    menuCursor--;
                    if(menuCursor < 0)
                    {
                        menuCursor = 7;
                    }
                } while(locked[menuCursor]);
            }
            else if((keyState & 0x10040) != 0)
            {
                // Step right, skipping locked entries
                do
                {
                    menuCursor++;
                    if(menuCursor >= 8)
                    {
                        menuCursor = 0;
                    }
                } while(locked[menuCursor]);
            }
            // The back key is checked on its own, so it still works in the same update as a left
            // or right press.
            if((keyState & 0x2000) != 0)
            {
                enqueueCommand(2);
                hasQueuedCommands();
            }
            keyState = keyRaw = heldKeys = releasedKeys = 0;
        }
        if(dir == 2)
        {
            sprites[1].setCurrentIndex(0);
            drawBackground(gGraphics);
            drawTitle(gGraphics, texts[14]);
            sprites[1].drawText(gGraphics, new StringBuffer().append("^1").append(texts[103 + menuCursor]).toString(), 120, 130, 3);
            sprites[8].drawSprite(gGraphics, 0, 20, 130, 0, 0, 0);
            sprites[8].advanceSprite(0, animateFlag);
            sprites[8].drawSprite(gGraphics, 1, 220, 130, 0, 0, 0);
            sprites[8].advanceSprite(1, animateFlag);
            sprites[2].setCurrentIndex(0);
            sprites[3].setCurrentIndex(0);
            // lineSpacing is set on a shared sheet and left in place after this call.
            sprites[3].lineSpacing = 5;
            sprites[3].drawWrappedText(gGraphics, texts[111 + menuCursor], 120, 230, 230, -1, -1, 3, 0, true);
            drawSoftKeys(gGraphics, true);
        }
        if(dir == 3)
        {
            // Dropping state on leave means the next entry builds a fresh one.
            state = null;
        }
    }

    /**
     * Game screen driven by phase. Phases 0 to 5 run the intro, 13 waits on the result, 14 and 15
     * follow a lives change, 16 is the retry menu and 18 shows the result pages. In phase 18, ammo
     * picks the page.
     */
    public static final void handleGameScreen(int dir)
    {
        if(dir == 0)
        {
            messageIndex = 0;
            System.currentTimeMillis();
            sprites[17].initSprite(0, 0, false);
            sprites[17].initSprite(1, 1, false);
            sprites[17].initSprite(2, 2, true);
            sprites[9].initSprite(4, 1, false);
            sprites[8].initSprite(5, 0, true);
            // phase is set to 0 before the check below, so when bufferPos is 12 it becomes 0 and
            // the screen opens in phase 12.
            phase = 0;
            if(introPlaying)
            {
                queueMusic(3, 0);
                animationDelay = 3000;
                hintDelay = System.currentTimeMillis();
            }
            if(bufferPos == 12)
            {
                bufferPos = phase;
                phase = 12;
            }
            setSoftKeys(2, -1);
            stageIndex = 0;
            key2Pressed = false;
            // coinCount is the index of the title text. It starts on the chosen entry's name, the
            // same texts[103 + n] range the select screen uses.
            coinCount = 103 + level;
            chosen = level;
            setSnow(true);
            // The character sheet is 25 + avatar, and the frame of sheet 23 follows avatar too.
            // Both are drawn on page 5.
            sprites[25 + avatar].initSprite(7, 1, true);
            sprites[23].initSprite(6, 1, true);
            sprites[23].setCurrentIndex(0 + avatar);
        }
        if(dir == 1)
        {
            // stageIndex counts updates only in phase 18. Each result page reveals its parts at
            // fixed counts of it.
            if(phase == 18)
            {
                stageIndex++;
            }
            switch(phase)
            {
                case 0:
                    boolean startGame = false;
                    if(introPlaying)
                    {
                        // The intro holds phase 0 until animationDelay goes negative. Without the
                        // intro, the switch happens on the first update.
                        animationDelay -= (int)(System.currentTimeMillis() - hintDelay);
                        if(animationDelay < 0)
                        {
                            startGame = true;
                        }
                    } 
                    else
                    {
                        startGame = true;
                    }
                    if(startGame)
                    {
                        // isContinue is checked before isGameOver, so if both are set it wins.
                        if(isContinue)
                        {
                            phase = 1;
                        } 
                        else if(isGameOver)
                        {
                            phase = 2;
                            queueMusic(16, 0);
                        } 
                        else
                        {
                            animationDelay = 1000;
                            phase = 3;
                        }
                        // Cleared here so a later entry skips the delay unless introPlaying is set
                        // again.
                        introPlaying = false;
                    }
                    break;

                case 1:
                case 2:
                    // Every branch of this expression yields track 2. The random draws only
                    // advance the generator.
                    queueMusic(phase == 1 ? (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 2 : 2
                            : (random.nextInt() & 0x7fffffff) % 2 + 0 == 1 ? 2 : 2, 0);
                    animTicks = 0;
                    phase = 13;
                    if(isContinue)
                    {
                        if(canContinue())
                        {
                            commentIndex = 84;
                            break;
                        }
                        // The mask clears the sign bit, so the remainder is 0 to 2 and the comment
                        // index is 75 to 77.
                        commentIndex = 75 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                        break;
                    }
                    if(isGameOver)
                    {
                        if(lives == 1)
                        {
                            commentIndex = 85;
                            break;
                        }
                        // Same masking as above, giving a comment index of 78 to 80. Exactly one
                        // life left uses comment 85.
                        commentIndex = 78 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                    }
                    break;

                case 3:
                    animTicks = 0;
                    phase = 4;
                    break;

                case 4:
                    // Post-increment compares the old value, so the change comes on the 17th
                    // update after animTicks is reset to 0.
                    if(animTicks++ >= 16)
                    {
                        animTicks = 0;
                        animationDelay = 800;
                        phase = 5;
                    }
                    break;

                case 5:
                    // Only animTicks decides when this phase ends; the delay drop has no effect on
                    // it.
                    animationDelay -= (int)(System.currentTimeMillis() - hintDelay);
                    if(animTicks++ >= 16)
                    {
                        sequenceStep = 0;
                        phase = 6;
                    }
                    break;

                case 13:
                    // The result stays up for 65 updates when canContinue() holds and 33
                    // otherwise, counting the post-increment.
                    if(animTicks++ >= (canContinue() ? 64 : 32))
                    {
                        // This case is taken only with gameMode 0, gameMode2 3 and bonusCounter 5,
                        // and it comes before the canContinue() check.
                        if(gameMode == 0 && gameMode2 == 3 && bonusCounter == 5)
                        {
                            if(isContinue)
                            {
                                phase = 18;
                                setSoftKeys(0, -1);
                                // The first time through, playMode becomes 1 and the records are
                                // saved, and the pages start at 6 (then 7, then 5). Later runs go
                                // straight to page 5.
                                if(playMode == 0)
                                {
                                    playMode = 1;
                                    stateE = 1;
                                    ammo = 6;
                                    saveRecords();
                                } 
                                else
                                {
                                    ammo = 5;
                                }
                            } 
                            else
                            {
                                phase = 16;
                                animateFlag = true;
                                initMenu(-1, 1, 0);
                                addMenuItem(texts[36], 0, true);
                                addMenuItem(texts[37], 1, true);
                                setSoftKeys(0, -1);
                                // Clearing the keys keeps the press that ended the wait from also
                                // picking a menu item.
                                keyState = keyRaw = heldKeys = releasedKeys = 0;
                            }
                        } 
                        else if(canContinue())
                        {
                            phase = 18;
                            setSoftKeys(0, -1);
                            ammo = 0;
                        } 
                        else if(isContinue)
                        {
                            // Lives are capped at 5. A continue at the cap moves to the next
                            // levelIndex and replays the intro from phase 3.
                            if(lives < 5)
                            {
                                lives++;
                                phase = 14;
                            } 
                            else 
                            {
                                levelIndex++;
                                animationDelay = 1000;
                                phase = 3;
                            }
                        } 
                        else
                        {
                            lives--;
                            phase = 15;
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Phase 15 follows the lives-- above, so reaching 0 there opens the retry menu
                    // and does not show results.
                    boolean outOfLives = phase == 15 && lives == 0;
                    if(outOfLives)
                    {
                        phase = 16;
                        animateFlag = true;
                        initMenu(-1, 1, 0);
                        addMenuItem(texts[36], 0, true);
                        addMenuItem(texts[37], 1, true);
                        setSoftKeys(0, -1);
                        keyState = keyRaw = heldKeys = releasedKeys = 0;
                    } 
                    else
                    {
                        phase = 18;
                        setSoftKeys(0, -1);
                        ammo = 0;
                    }
                    break;

                case 16:
                    if((keyState & 0x20100) != 0)
                    {
                        selectNext();
                    } 
                    else if((keyState & 0x4004) != 0)
                    {
                        selectPrevious();
                    } 
                    else if((keyState & 0x41020) != 0)
                    {
                        switch(menuActions[menuCursor])
                        {
                            case 0:
                                // Mode 0 passes difficulty as the second value; other modes pass
                                // levelIndex.
                                if(gameMode == 0)
                                {
                                    setSoftKeys(retryStage, difficulty);
                                } 
                                else 
                                {
                                    setSoftKeys(retryStage, levelIndex);
                                }
                                break;

                            case 1:
                                // Same setup and queue (commands 0 then 2) as nst 1 below.
                                stateFlag = 1;
                                paused2 = false;
                                charX = levelIndex;
                                enqueueCommand(0);
                                enqueueCommand(2);
                                hasQueuedCommands();
                                break;
                        }
                        // Reset after any confirm, whichever action ran.
                        animateFlag = false;
                    }
                    keyState = keyRaw = heldKeys = releasedKeys = 0;
                    break;

                // Each confirm press either jumps the current page's count to its end value, so
                // the reveal completes at once, or moves on. nst then picks the queued commands; 0
                // stays on this screen.
                case 18:
                    if((keyState & 0x41020) != 0)
                    {

                        int nst = 0;

                        switch(ammo)
                        {
                            case 0:
                            case 4:
                                // 105 is where page 0's reveal ends. An earlier press only jumps
                                // stageIndex there.
                                if(stageIndex >= 105)
                                {
                                    boolean handled = false;
                                    if(ammo == 0)
                                    {
                                        if(gameMode == 0)
                                        {
                                            advanceLevelStep();
                                        }
                                        if(gameMode != 0)
                                        {
                                            if(gameMode == 1)
                                            {
                                                handled = true;
                                                nst = 3;
                                            } 
                                            else 
                                            {
                                                handled = true;
                                                nst = 1;
                                            }
                                        } 
                                        else if(cellValues[chosen] == -3 || (chosen == 1 || chosen == 3 || chosen == 4 || chosen == 6) && flags[codeToIndex(chosen)] == 1)
                                        {
                                            handled = true;
                                            ammo = 4;
                                            coins = cellValues[chosen] != -3 ? 97 : 99;
                                        }
                                    } 
                                    else if(ammo == 4)
                                    {
                                        // Leaving page 4 marks the unlock as seen (-3 becomes -1,
                                        // flag 1 becomes 2) and saves, so it shows only once.
                                        if(cellValues[chosen] == -3)
                                        {
                                            cellValues[chosen] = -1;
                                        } 
                                        else
                                        {
                                            flags[codeToIndex(chosen)] = 2;
                                        }

                                        saveRecords();
                                    }
                                    // The page-4 path leaves handled false, so after the unlock
                                    // notice the flow goes on to the bonus check just as page 0
                                    // would.
                                    if(!handled)
                                    {
                                        if(bonusFlag == -1)
                                        {
                                            handled = true;
                                            ammo = 1;
                                            // The page-1 title is text 56 + bonusCounter.
                                            // stageIndex restarts because each page counts from 0.
                                            coinCount = 56 + bonusCounter;
                                            stageIndex = 0;
                                        } 
                                        else
                                        {
                                            handled = true;
                                            setSoftKeys(level + 5, difficulty);
                                        }
                                    }
                                }
                                else
                                {
                                    stageIndex = 105;
                                }
                                break;

                            case 1:
                                // 145 is where page 1's last count-up (130 + 15) ends.
                                if(stageIndex < 145)
                                {
                                    stageIndex = 145;
                                }
                                else if(bonusCounter < 5 || totalBonus < itemSlots[bonusCounter])
                                {
                                    nst = 2;
                                } 
                                else
                                {
                                    // This branch needs bonusCounter >= 5 and totalBonus >=
                                    // itemSlots[bonusCounter].
                                    hasNewUnlock = totalBonus >= itemSlots[bonusCounter];
                                    if(hasNewUnlock)
                                    {
                                        barA = 80;
                                        barB = 40;
                                    } 
                                    else
                                    {
                                        barA = 40;
                                        barB = 80;
                                    }
                                    headline = texts[366 + rankIndex];
                                    infoText = "KEEP IT UP";
                                    ammo = 2;
                                    coinCount = 62;
                                    stageIndex = 0;
                                    nst = 0;
                                }
                                break;

                            case 2:
                                // 40 is where a bar of height 80, growing 2 per update, is full.
                                if(stageIndex < 40)
                                {
                                    stageIndex = 40;
                                    break;
                                }
                                if(gameMode2 == 0)
                                {
                                    if(hasNewUnlock)
                                    {
                                        gameMode2 = 1;
                                        updateMode();
                                        infoText = new StringBuffer().append(texts[93]).append(" ").append(texts[100]).toString();
                                    }
                                } 
                                else
                                {
                                    if(hasNewUnlock)
                                    {
                                        gameMode2 = -1;
                                        gameMode2 = 3;
                                        rankIndex = 6;
                                        saveRecords();
                                        infoText = new StringBuffer().append(texts[93]).append(" ").append(texts[101]).append(texts[102]).toString();
                                    }
                                }
                                // finishLevel() runs here only for a new unlock that did not set
                                // gameMode2 to 3.
                                if(hasNewUnlock && gameMode2 != 3)
                                {
                                    finishLevel();
                                }
                                if(ammo != 6)
                                {
                                    ammo = 3;
                                    break;
                                }
                                break;

                            case 3:
                                if(gameMode2 == 3)
                                {
                                    setSoftKeys(level + 5, difficulty);
                                } 
                                else
                                {
                                    if(gameMode2 == 1)
                                    {
                                        nst = 2;
                                    } 
                                    else 
                                    {
                                        nst = 1;
                                    }
                                }
                                break;

                            case 5:
                                // With extras on, only command 53 is queued; command 0 is not.
                                if(AppHost.extrasEnabled)
                                {
                                    nst = 4;
                                } else {
                                    nst = 1;
                                }
                                gameMode2 = -1;
                                finishLevel();
                                break;

                            case 6:
                                // Pages 6 and 7 each advance one step per press, ending on page 5.
                                ammo = 7;
                                break;

                            case 7:
                                ammo = 5;
                                break;
                        }

                        // Every exit sets stateFlag, clears paused2 and copies levelIndex into
                        // charX before running the queue.
                        if(nst == 1)
                        {
                            stateFlag = 1;
                            paused2 = false;
                            charX = levelIndex;
                            enqueueCommand(0);
                            enqueueCommand(2);
                            hasQueuedCommands();
                        } 
                        else if(nst == 2)
                        {
                            stateFlag = 11;
                            paused2 = false;
                            charX = levelIndex;
                            enqueueCommand(0);
                            enqueueCommand(73);
                            subMenuIndex = 0;
                            hasQueuedCommands();
                        } 
                        else if(nst == 3)
                        {
                            stateFlag = 1;
                            paused2 = false;
                            charX = levelIndex;
                            enqueueCommand(0);
                            enqueueCommand(62);
                            hasQueuedCommands();
                        } 
                        else if(nst == 4)
                        {
                            stateFlag = 1;
                            paused2 = false;
                            charX = levelIndex;
                            enqueueCommand(53);
                            hasQueuedCommands();
                        }
                    }
                    break;

            }
            System.currentTimeMillis();
            updateState();
        }
        if(dir == 2)
        {
            // Phase 17 draws only when needsRedraw is set.
            if(phase != 17 || needsRedraw)
            {
                Object image = null;
                sprites[15].drawTileFrames(gGraphics, 0, 0, 0 + shakeY, 0, 0, 0);
                if(phase != 18)
                {
                    sprites[13].drawTileFrames(gGraphics, hasBonus ? 2 : 3, 120, 175, 0, 0, 0);
                    if(phase != 17)
                    {
                        // The low two bits of the clock give 0 to 3. XOR with 3 maps 0↔3 and 1↔2,
                        // so the two side sprites bob in opposite directions. Example: 1 on the
                        // left gives 2 on the right.
                        bobOffset = (int)System.currentTimeMillis() & 3;
                    }
                    else
                    {
                        bobOffset ^= 3;
                    }
                    sprites[17].drawSprite(gGraphics, 0, 0, 236 + (phase == 18 ? 0 : bobOffset), 0, 0, 0);
                    sprites[17].advanceSprite(0, animateFlag);
                    bobOffset ^= 3;
                    sprites[17].drawSprite(gGraphics, 1, 240, 236 + (phase == 18 ? 0 : bobOffset), 0, 0, 0);
                    sprites[17].advanceSprite(1, animateFlag);
                    // The middle sprite waits until the left one's animation is done.
                    if(sprites[17].isSpriteFinished(0) && phase != 18)
                    {
                        sprites[17].drawSprite(gGraphics, 2, 120, 236, 0, 0, 0);
                        sprites[17].advanceSprite(2, animateFlag);
                    }
                }
                // Pages 3 and 5 have no title.
                if(phase != 18 || (ammo != 3 && ammo != 5))
                {
                    drawTitle(gGraphics, texts[coinCount]);
                }
                if(phase != 18)
                {
                }
                else
                {
                    sprites[1].setCurrentIndex(0);
                    if(ammo == 0)
                    {
                        sprites[9].drawTileFrames(gGraphics, 0, 162, 164 + shakeY, 0, 0, 0);
                        if(stageIndex < 105)
                        {
                            sprites[9].drawSprite(gGraphics, 4, 162, 164 + shakeY, 0, 0, 0);
                            sprites[9].advanceSprite(4, animateFlag);
                        }
                        sprites[9].drawTileFrames(gGraphics, 6, 162, 164 + shakeY, 0, 0, 0);
                    }
                    if(ammo == 0)
                    {
                        int score = getTargetScore();
                        // Only chosen 7 doubles the target score.
                        if(chosen + 5 == 12)
                        {
                            score <<= 1;
                        }
                        sprites[1].measureText(new StringBuffer().append("  ").append(texts[139]).append("~").append(1).append(" X ").append(formatNumber(score, 3, ",")).toString());
                        // Reads the width left by the measureText call above and centres the label
                        // in a 205-pixel span. Example: width 105 gives labelX 50.
                        int labelX = (205 - SpriteSheet.maxLineWidth) / 2;
                        sprites[9].drawTileFrames(gGraphics, 2, labelX + 17, 80 + shakeY, 0, 0, 0);
                        if(stageIndex <= 5)
                        {
                        }
                        else
                        {
                            if(gameMode == 0)
                            {
                                int scoreCustomer = 0;
                                int scoreBonus = totalBonus;
                                if(stageIndex >= 25)
                                {
                                    sprites[1].measureText(new StringBuffer().append(texts[56 + bonusCounter]).append("~").append(1).append(" X ").append(formatNumber(scoreBonus, 3, ",")).toString());
                                    // Counts up from 0 over stageIndex 25 to 40. Multiplying
                                    // before dividing keeps the step. Example: bonus 300 at
                                    // stageIndex 30 shows 300 * 5 / 15 = 100.
                                    scoreBonus = stageIndex < 40 ? scoreBonus * (stageIndex - 25) / 15 : scoreBonus;
                                    sprites[1].setCurrentIndex(2);
                                    sprites[1].drawText(gGraphics, new StringBuffer().append(texts[56 + bonusCounter]).append("~").append(1).append(" X ").append(formatNumber(scoreBonus, 3, ",")).toString(), 120 - SpriteSheet.maxLineWidth / 2, 115 + shakeY, 6);
                                }
                            }
                            gGraphics.setColor(5801416);
                            gGraphics.fillRect(0, 97, 240, 2);
                            int scoreTotal = score;
                            // This branch needs stageIndex > 5, so the count runs from score / 15
                            // at 6 up to the full score at 20.
                            scoreTotal = stageIndex < 20 ? scoreTotal * (stageIndex - 5) / 15 : scoreTotal;
                            sprites[1].setCurrentIndex(2);
                            sprites[1].drawText(gGraphics, new StringBuffer().append("  ").append(texts[139]).append("~").append(1).append(" X ").append(formatNumber(scoreTotal, 3, ",")).toString(), labelX + 35, 80 + shakeY, 6);
                            sprites[1].setCurrentIndex(0);
                        }
                        drawMessage(gGraphics, 120, 180);
                    }
                    else if(ammo == 1)
                    {
                        if(stageIndex < 5)
                        {
                        }
                        else
                        {
                            int stageLen = texts[65].length();
                            sprites[1].setCurrentIndex(2);
                            sprites[1].measureText(texts[65]);
                            // Typewriter reveal of one character per update. stageIndex is at
                            // least 5 here, so the substring length is never negative, and at
                            // exactly 5 it is empty.
                            sprites[1].drawWrappedText(gGraphics, stageIndex < 5 + stageLen ? texts[65].substring(0, stageIndex - 5) : texts[65], 120 - SpriteSheet.maxLineWidth / 2, 70 + messageIndex + shakeY, 220, -1, -1, 6, 0, true);
                        }
                        if(stageIndex < 25)
                        {
                        }
                        else
                        {
                            int score = itemSlots[bonusCounter];
                            score = stageIndex < 40 ? score * (stageIndex - 25) / 15 : score;
                            sprites[1].setCurrentIndex(1);
                            sprites[1].drawText(gGraphics, formatNumber(score, 3, ","), 120, 93 + messageIndex + shakeY, 3);
                        }
                        if(stageIndex < 45)
                        {
                        }
                        else
                        {
                            int stageLen = texts[66].length();
                            sprites[1].setCurrentIndex(2);
                            sprites[1].measureText(texts[66]);
                            sprites[1].drawText(gGraphics, stageIndex < 45 + stageLen ? texts[66].substring(0, stageIndex - 45) : texts[66], 120 - SpriteSheet.maxLineWidth / 2, 125 + messageIndex + shakeY, 6);
                        }
                        if(stageIndex < 65)
                        {
                        }
                        else
                        {
                            int score = totalBonus;
                            score = stageIndex < 80 ? score * (stageIndex - 65) / 15 : score;
                            sprites[1].setCurrentIndex(1);
                            sprites[1].drawText(gGraphics, formatNumber(score, 3, ","), 120, 148 + messageIndex + shakeY, 3);
                        }
                        if(stageIndex < 100)
                        {
                        }
                        else
                        {
                            // The shake fires only when the count is exactly 100. A skip jumps
                            // stageIndex to 145, so no shake happens then.
                            if(totalBonus >= itemSlots[bonusCounter] && stageIndex == 100)
                            {
                                setShake(0, 8);
                            }
                            sprites[1].setCurrentIndex(0);
                            sprites[1].drawWrappedText(gGraphics, totalBonus >= itemSlots[bonusCounter] ? texts[67] : texts[68], 120, 198 + messageIndex + shakeY, 220, -1, -1, 3, 0, true);
                        }
                        if(stageIndex < 110)
                        {
                        }
                        else
                        {
                            int stageLen = texts[69].length();
                            sprites[1].setCurrentIndex(2);
                            sprites[1].measureText(texts[69]);
                            sprites[1].drawText(gGraphics, stageIndex < 110 + stageLen ? texts[69].substring(0, stageIndex - 110) : texts[69], 120 - SpriteSheet.maxLineWidth / 2, 243 + messageIndex + shakeY, 6);
                        }
                        if(stageIndex < 130)
                        {
                        }
                        else
                        {
                            int scoreTotal = bonus;
                            scoreTotal = stageIndex < 145 ? scoreTotal * (stageIndex - 130) / 15 : scoreTotal;
                            sprites[1].setCurrentIndex(1);
                            sprites[1].drawText(gGraphics, formatNumber(scoreTotal, 3, ","), 120, 266 + messageIndex + shakeY, 3);
                        }
                        if(stageIndex < 100 || totalBonus < itemSlots[bonusCounter])
                        {
                        }
                        else
                        {
                            moveSnow();
                            drawSnow(gGraphics);
                        }
                    }
                    else if(ammo == 2)
                    {
                        // Two growing bars compare the result against the target
                        sprites[1].setCurrentIndex(hasBonus ? 1 : 0);
                        // Bars grow 2 pixels per update up to barA and barB. Example: barA 80 is
                        // full at stageIndex 40.
                        int barHeightA = stageIndex * 2 >= barA ? barA : stageIndex * 2;
                        int barHeightB = stageIndex * 2 >= barB ? barB : stageIndex * 2;
                        sprites[1].drawText(gGraphics, texts[88], 90, 220 - barHeightA - 30, 3);
                        // The two labels and bars swap text and fill colours when hasBonus is set.
                        sprites[1].setCurrentIndex(hasBonus ? 0 : 1);
                        sprites[1].drawText(gGraphics, headline, 150, 220 - barHeightB - 30, 3);
                        gGraphics.setColor(hasBonus ? 16341080 : 5801416);
                        gGraphics.fillRect(75, 220 - barHeightA, 30, barHeightA);
                        gGraphics.setColor(hasBonus ? 5801416 : 16341080);
                        gGraphics.fillRect(135, 220 - barHeightB, 30, barHeightB);
                        gGraphics.setColor(0);
                        gGraphics.fillRect(50, 80, 2, 140);
                        gGraphics.fillRect(50, 220, 140, 2);
                        if(stageIndex < 40 || !hasNewUnlock)
                        {
                        }
                        else
                        {
                            moveSnow();
                            drawSnow(gGraphics);
                        }
                    }
                    else if(ammo == 3)
                    {
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(gGraphics, infoText, 120, 160, 240, -1, -1, 3, 0, true);
                        if(hasNewUnlock)
                        {
                            moveSnow();
                            drawSnow(gGraphics);
                        }
                    }
                    else if(ammo == 6)
                    {
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(gGraphics, texts[95], 120, 160, 240, -1, -1, 3, 0, true);
                        moveSnow();
                        drawSnow(gGraphics);
                    }
                    else if(ammo == 7)
                    {
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(gGraphics, texts[94], 120, 160, 240, -1, -1, 3, 0, true);
                        moveSnow();
                        drawSnow(gGraphics);
                    }
                    else if(ammo == 5)
                    {
                        sprites[25 + avatar].drawSprite(gGraphics, 7, 68, 301, 0, 0, 0);
                        sprites[25 + avatar].advanceSprite(7, animateFlag);
                        sprites[23].drawSprite(gGraphics, 6, 68, 301, 0, 0, 0);
                        sprites[23].advanceSprite(6, animateFlag);
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(gGraphics, texts[440], 120, 85, 240, -1, -1, 3, 0, true);
                        sprites[1].drawWrappedText(gGraphics, texts[441], 170, 180, 120, -1, -1, 3, 0, true);
                        moveSnow();
                        drawSnow(gGraphics);
                    }
                    else if(ammo == 4)
                    {
                        // lineSpacing is set to 2 for this block and put back to 0, because sheet
                        // 1 is shared with every other page.
                        sprites[1].lineSpacing = 2;
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(gGraphics, new StringBuffer().append(texts[96]).append(" ").append(texts[103 + chosen]).append(" ").append(texts[coins]).toString(), 120, 160, 236, -1, -1, 3, 0, true);
                        sprites[1].lineSpacing = 0;
                        moveSnow();
                        drawSnow(gGraphics);
                    }
                    sprites[3].setCurrentIndex(1);
                    // Blinking prompt
                    if(stageIndex % 12 > 1)
                    {
                        sprites[3].drawText(gGraphics, texts[365], 120, 301, 33);
                    }
                    gGraphics.setColor(17047);
                    gGraphics.fillRect(0, 305, 240, 15);
                }
            }
            drawScene(gGraphics);
        }
        if(dir == 3)
        {
            if(bitmapCache != null)
            {
                // The cache is released on leave and must be built again before it is used.
                bitmapCache = (int[][])null;
            }
            // Cleared so the next entry starts as neither a continue nor a game over.
            isContinue = false;
            isGameOver = false;
        }
    }

}
