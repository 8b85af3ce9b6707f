import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose game state lives in static fields. Each screen handler takes mode 0 to set up, 1 to
 * handle keyState, 2 to draw, and 3 to release what it set up.
 */
public final class RenderHost extends Canvas implements Runnable
{
    public static Random random = new Random();
    public static long frameTime;
    public static int delay2 = 22000;
    public static Image bgImage;
    public static Image bufferImage;
    public static short[] shortTableA;
    public static short[] shortTable;
    public static int[] intTableA;
    public static int[] intTable;
    public static int count2;
    public static byte[][] levelData3;
    public static int[] enemyData;
    public static short[][] enemies;
    public static byte[] soundData;
    public static int counter;
    public static int[] cellValues;
    public static final int[] colorTable2;
    public static int cursor;
    public static SpriteSheet[] sprites;
    public static String[] texts;
    public static int cameraX;
    public static int cameraY;
    public static boolean paused2;
    public static boolean isPaused;
    public static boolean paused3;
    public static int healthPoints;
    public static int gameMode;
    public static boolean showIntro;
    public static boolean cheatEnabled;
    public static int timer;
    public static long lastUpdateTime;
    public static int level;
    public static boolean isContinue;
    public static boolean isGameOver;
    public static int coinCount;
    public static int chosen;
    public static int counterAm;
    public static int coins;
    public static int ammo;
    public static int lives;
    public static int flash;
    public static int[] menuActions;
    public static String[] menuLabels;
    public static int menuCursor;
    public static int counterAS;
    public static int counterAT;
    public static byte levelIndex;
    public static int buttonCount;
    public static int phase;
    public static boolean hasBonus;
    public static int avatar;
    public static int bonusFlag;
    public static int lastLevel;
    public static int gameMode2;
    public static boolean animateFlag;
    public static int creditsOffset;
    public static Graphics screenGraphics;
    public static long startTime2;
    public static int frameCounter2;
    public static int heldFrames;
    public static int keyState;
    public static int releasedKeys;
    public static int heldKeys;
    public static boolean needsRedraw;
    public static int menuChoice;
    public static int[] state;
    public static int languageCode;
    public static int shakeX;
    public static int shakeY;
    public static int fadeTicks;
    static int bytePos;

    public static final void drawHealthBars(Graphics g)
    {
        // When state[6] is below 20 and state[1] is odd, the left bar is skipped, so a low bar
        // blinks. It never blinks while phase is 17.
        if(state[6] < 20 && (state[1] & 1) != 0 && phase != 17) {
		//nothing
        } else if( state[6] > 0 ) {
		sprites[70].drawFrame(g, 0, 0, 3, 0, 0, 0);
		g.setColor( 0 );
		// Black covers the emptied right part of the left bar. For example, state[6]=50 fills 40
		// px, so black starts at x=42 with width 41.
		g.fillRect( 0 + (state[6] * 81) / 100 + 2, 5, 81 - (state[6] * 81) / 100 , 14 );
        }

        if(state[7] >= 20 || (state[1] & 1) == 0 || phase == 17) {
            // This is the right bar's fill in pixels out of 81, e.g. 50 gives 40. The black rect
            // covers the left part, so this bar drains toward its right edge, mirroring the left
            // one.
            int k = (state[7] * 81) / 100;
            if(state[7] > 0) {
                sprites[70].drawFrame(g, 1, 80 + 75, 3, 0, 0, 0);
                g.setColor( 0 );
                g.fillRect(75 + 80 + 2, 5, 81 - k, 14);
            }
        }
        // The flash strips and empty bars are handled only outside phase 17, or when a redraw is
        // pending.
        if(phase != 17 || needsRedraw) {
            if(state[53] > 0 && state[6] > 0) {
                if(state[55] <= 5) {
                    g.setColor(0xffff44);
                    // The yellow strip sits just right of the left fill, marking the amount in
                    // state[53]. state[55] counts the frames shown. It draws for six passes (0 to
                    // 5), and the seventh pass clears both counters.
                    g.fillRect(0 + (state[6] * 81) / 100 + 2, 5, (state[53] * 81) / 100 + 1, 14);
                    state[55]++;
                } else {
                    state[55] = 0;
                    state[53] = 0;
                }
            }
            if(state[54] > 0 && state[7] > 0) {
                if(state[56] <= 5) {
                    g.setColor( 0xffff44);
                    // The flash starts where the remaining right fill begins, minus the lost
                    // amount. For example, state[7]=50 and state[54]=10 give x=238-48=190 and
                    // width 9, just left of the fill at 198.
                    g.fillRect(80 + 158 - ((state[7] + state[54]) * 81) / 100, 5, (state[54] * 81) / 100 + 1, 14);
                    state[56]++;
                } else {
                    state[56] = 0;
                    state[54] = 0;
                }
            }
            // At zero or below, the branches above draw nothing, so here the frame is drawn and
            // fully blacked out.
            if(state[7] <= 0) {
                sprites[70].drawFrame(g, 1, 80 + 75, 3, 0, 0, 0);
                g.setColor( 0 );
                g.fillRect(75 + 80 + 2, 5, 81, 14);
            }
            if(state[6] <= 0) {
                sprites[70].drawFrame(g, 0, 0, 3, 0, 0, 0);
                g.setColor(0);
                g.fillRect(2, 5, 81, 14);
            }
        }
    }

    public static final void handleTeamSelect(int mode)
    {
        if(mode == 0) {
            hasBonus = false;
            state = new int[1];
            avatar = 0;
            sprites[25].setAnimation(0, 1, true);
            sprites[23].setAnimation(1, 1, true);
            sprites[6].setAnimation(2, 12, true);
            sprites[23].buildCache(avatar, 0, -1, -1);
            setSoftKeys(0, 1);
        }
        if(mode == 1) {
            if((keyState & 0x8010) != 0) {
                // The current avatar's cached frames are dropped before switching, so only one
                // avatar's cache is held at a time.
                for(int l1 = 0; l1 < sprites[23].cacheCount; l1++) {
                    if(sprites[23].cache[avatar][l1] != null) {
                        sprites[23].cache[avatar][l1] = null;
                    }
                }

                // Moving left wraps from 0 to 5. The six avatars are indices 0 to 5.
                avatar--;
                if(avatar < 0) {
                    avatar = 5;
                }
                sprites[23].buildCache(avatar, 0, -1, -1);
                // The music is requeued only if more than 36 s have passed since lastUpdateTime.
                if(System.currentTimeMillis() - lastUpdateTime > 36000L) {
                    queueMusic(4, 0);
                }
                refreshSelection();
            } else if((keyState & 0x10040) != 0) {
                for(int i2 = 0; i2 < sprites[23].cacheCount; i2++) {
                    if(sprites[23].cache[avatar][i2] != null) {
                        sprites[23].cache[avatar][i2] = null;
                    }
                }

                avatar++;
                avatar %= 6;
                sprites[23].buildCache(avatar, 0, -1, -1);
                if(System.currentTimeMillis() - lastUpdateTime > 36000L) {
                    queueMusic(4, 0);
                }
                refreshSelection();
            } else if((keyState & 0x41020) != 0 && isUnlocked(avatar)) {
                hasBonus = isSpecialLevel(avatar);
                if(gameMode == 1) {
                    // Masking the sign bit keeps the remainder at 0 to 4. A draw equal to avatar
                    // is bumped by one, so bonusFlag never equals avatar and can reach 5, e.g.
                    // avatar 4 drawn as 4 becomes 5.
                    bonusFlag = (random.nextInt() & 0x7fffffff) % 5 + 0;
                    if(bonusFlag == avatar) {
                        bonusFlag++;
                    }
                    enqueueCommand(62);
                } else if(gameMode == 2) {
                    bonusFlag = (random.nextInt() & 0x7fffffff) % 5 + 0;
                    if(bonusFlag == avatar) {
                        bonusFlag++;
                    }
                    enqueueCommand(72);
                } else {
                    updateMode();
                    lastLevel = avatar;
                    enqueueCommand(59);
                }
                hasQueuedCommands();
            } else if((keyState & 0x2000) != 0) {
                if(gameMode == 0) {
                    resetLevel();
                    counter = 2;
                    enqueueCommand(84);
                } else {
                    enqueueCommand(2);
                }
                hasQueuedCommands();
            }
        }
        if(mode == 2) {
            screenGraphics.setClip(0, 0, 240, 320);
            sprites[14].drawFrame( screenGraphics, 0, 120, 0, 0, 0, 0);
            if(hasBonus) {
                sprites[13].drawFrame(screenGraphics, 2, 120+50, 67, 0, 0, 0);
            } else {
                sprites[13].drawFrame(screenGraphics, 3, 120+50, 67, 0, 0, 0);
            }
            if(gameMode == 0) {
                // Each avatar has two best-time slots, avatar*2 and avatar*2+1; avatar 3 uses
                // slots 6 and 7.
                int j2 = getBestTime(avatar * 2);
                int k2 = getBestTime(avatar * 2 + 1);
                if(j2 > 0) {
                    sprites[13].drawFrame(screenGraphics, 9, 0, 24, 0, 0, 0);
                }
                if(k2 > 0) {
                    sprites[13].drawFrame(
                        screenGraphics,
                        10,
                        j2 <= 0 ? 0 : 24,
                        24,
                        0, 0, 0);
                }
                sprites[2].drawText(screenGraphics,
                    texts[52] + " " + (j2 <= 0 ? "-" : formatNumber( j2, 3, "," ) + " " + texts[139]),
                    3, 6, 6);
                sprites[2].drawText(screenGraphics,
                    texts[51] + " " + (k2 <= 0 ? "-" : formatNumber( k2, 3, "," ) + " " + texts[139]),
                    3, 16, 6);
            }
            if(isUnlocked(avatar)) {
                // Avatar sprites occupy slots 25 to 30, one per avatar index.
                sprites[25 + avatar].setPalette(0);
                sprites[25 + avatar].drawAnimation(screenGraphics, 0, 57 + shakeX, 180 + 10 + shakeY, 0, 0, 0);
                sprites[25 + avatar].updateAnimation(0, animateFlag);
                sprites[23].setPalette(0 + avatar);
                sprites[23].drawAnimation(screenGraphics, 1, 57 + shakeX, 180 + 10 + shakeY, 0, 0, 0);
                sprites[23].updateAnimation(1, animateFlag);
            }
            sprites[1].setPalette(3);
            sprites[1].drawText(screenGraphics, texts[366 + avatar], 180, 151, 3);
            screenGraphics.setColor(0x141c5d);
            screenGraphics.fillRect(3, 200 + 4, 234, 111);
            sprites[13].drawFrame(screenGraphics, 1, 120, 320, 0, 0, 0);
            screenGraphics.setColor(0xe3eef6);
            screenGraphics.fillRect(12, 179, 218, 105);
            sprites[13].drawFrame( screenGraphics, 6, 130, 236, 0, 0, 0);
            sprites[2].setPalette(1);
            sprites[2].lineSpacing = 0;
            sprites[2].drawText( screenGraphics, texts[372], 81, 185, 10);
            // Each avatar owns four description texts starting at 376+avatar*4; avatar 2 uses 384
            // to 387. The name is at 366+avatar.
            String s = texts[376 + avatar * 4];
            // The value returned by each wrapped block, plus 3 px, pushes the next heading and
            // block down.
            int k3 = 0 + sprites[2].drawWrappedText(screenGraphics, s, 84, 180, 152, -1, -1, 20, 0, true);
            k3 += 3;
            sprites[2].drawText( screenGraphics, texts[373], 81, 185 + k3, 10);
            s = texts[377 + avatar * 4];
            int k4 = k3 + sprites[2].drawWrappedText( screenGraphics, s, 84, 180 + k3, 152, -1, -1, 20, 0, true);
            k4 += 3;
            sprites[2].drawText( screenGraphics, texts[374], 81, 185 + k4, 10);
            s = texts[378 + avatar * 4];
            int k5 = k4 + sprites[2].drawWrappedText(screenGraphics, s, 84, 180 + k4, 152, -1, -1, 20, 0, true);
            k5 += 3;
            sprites[2].drawText( screenGraphics, texts[375], 81, 185 + k5, 10);
            s = texts[379 + avatar * 4];
            sprites[2].drawWrappedText( screenGraphics, s, 84, 180 + k5, 152, -1, -1, 20, 0, true);
            sprites[6].updateAnimation(2, animateFlag);
            sprites[6].drawAnimation(screenGraphics, 2, 230, 119, 0, 0, 0);
            sprites[6].drawAnimation(screenGraphics, 2, 10, 119, 1, 0, 0);
            drawSoftKeys(screenGraphics, true);
        }
        // Leaving the screen drops the shown avatar's cache and the state array before collecting
        // garbage.
        if(mode == 3) {
            for( int l = 0; l < sprites[23].cacheCount; l++ )
                if( sprites[23].cache[ avatar ][ l ] != null )
                    sprites[23].cache[ avatar ][ l ] = null;
            state = null;
            System.gc();
        }
    }

    public static final void refreshSelection()
    {
        sprites[23].setAnimation(1, 1, true);
        sprites[25 + avatar].setAnimation(0, 1, true);
        // Avatars 1, 4 and 5 set hasBonus and use animation 13; all others use 12, matching the
        // setup for avatar 0 in handleTeamSelect.
        if(avatar != 1 && avatar != 4 && avatar != 5) {
            hasBonus = false;
            sprites[6].setAnimation(2, 12, true);
        } else {
            hasBonus = true;
            sprites[6].setAnimation(2, 13, true);
        }
    }

    public static final boolean isUnlocked(int l)
    {
        // Every avatar counts as unlocked, so the isUnlocked checks in handleTeamSelect always
        // pass.
        return true ;
    }

    public static final void handleMainMenu(int mode)
    {
        if(mode == 0) {
            initMenu(2, 1, 0);
            if(counter == 0) {
                addMenuItem(texts[26], 0, true);
                addMenuItem(texts[25], 1, true);
            } else if(counter == 2) {
                addMenuItem(texts[49], 0, true);
                addMenuItem(texts[50], 1, true);
            }
            setSoftKeys(0, 1);
            sprites[3].lineSpacing = 5;
            needsRedraw = true;
        }
        if(mode == 1) {
            if((keyState & 0x20100) != 0) {
                selectNext();
            } else if((keyState & 0x4004) != 0) {
                selectPrevious();
            } else if((keyState & 0x41020) != 0) {
                // counter selects the submenu: 0 is the first two-item menu, 1 the confirmation,
                // and 2 the follow-up choice.
                if(counter == 0) {
                    if(menuActions[menuCursor] == 0) {
                        avatar = lastLevel;
                        hasBonus = isSpecialLevel(avatar);
                        updateMode();
                        cameraX = 11;
                        paused2 = false;
                        cameraY = levelIndex;
                        enqueueCommand(0);
                        enqueueCommand(73);
                        lives = 0;
                        hasQueuedCommands();
                    } else {
                        initMenu(-1, 1, 0);
                        addMenuItem(texts[36], 0, true);
                        addMenuItem(texts[37], 1, true);
                        // The confirmation opens on its second entry, whose action 1 returns to
                        // the first menu.
                        menuCursor = 1;
                        setSoftKeys(0, -1);
                        counter = 1;
                    }
                } else if(counter == 2) {
                    if(menuActions[menuCursor] == 0) {
                        gameMode2 = 0;
                    } else {
                        gameMode2 = 2;
                    }
                    enqueueCommand(83);
                    hasQueuedCommands();
                } else if(counter == 1) {
                    switch(menuActions[menuCursor]) {
                    case 0:
                        initMenu(4, 1, 0);
                        addMenuItem(texts[49], 0, true);
                        addMenuItem(texts[50], 1, true);
                        setSoftKeys(0, 1);
                        counter = 2;
                        resetLevel();
                        break;

                    case 1:
                        initMenu(4, 1, 0);
                        addMenuItem(texts[26], 0, true);
                        addMenuItem(texts[25], 1, true);
                        setSoftKeys(0, 1);
                        counter = 0;
                        break;
                    }
                }
            } else if((keyState & 0x2000) != 0 && counter != 1) {
                enqueueCommand(2);
                hasQueuedCommands();
            }
            // Key state is cleared after every input pass, so one press acts only once.
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
            needsRedraw = true;
        }
        if(mode == 2 && needsRedraw) {
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[7]);
            int i = 150;
            if(counter == 1) {
                i = 220;
                sprites[1].setPalette(0);
                sprites[1].drawWrappedText(screenGraphics, texts[22], 120, 100, 240, -1, -1, 17, 0, true);
            } else if(counter == 2) {
                sprites[3].setPalette(0);
                sprites[3].drawWrappedText(screenGraphics, texts[menuCursor != 0 ? 55 : 54], 120, 240, 230, -1, -1, 3, 0, true);
            }
            drawMenu(screenGraphics, sprites[1], 120, i, 30);
            drawSoftKeys(screenGraphics, true);
        }
        if(mode == 3) {
            clearMenu();
            state = null;
        }
    }
 
    public static final void handleGameScreen2(int i)
    {
        if(i == 0) {
            fadeTicks = 12;
            setSoftKeys(-1, -1);
            cursor = 0;
            stopPlayer();
            bytePos = 0;
            if(cameraX != 0 && menuChoice != 52) {
                sprites[6].setAnimation(0, 14, true);
            }
            state = null;
            stopMusic();
            System.gc();
        }
        if(i == 1) 
        {
            if(isPaused) {
                if(unloadStep()) {
                    startLoader();
                    hasQueuedCommands();
                }
                paused3 = false;
            } else if(cursor < 31) {
                int j1 = 0;
                boolean flag5 = unloadStep();
                if(cameraX == 0 && flag5) {
                    cursor = 31;
                } else {
					cursor++;
                }
            } else if(!paused2 || (keyState & 0x41020) != 0) {
                startLoader();
                hasQueuedCommands();
            }
        }
        if(i == 2) 
        {
            if(menuChoice == 52) 
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                AppHost.drawProgress( screenGraphics, 160, 180, cursor, 30 );
                if(AppHost.statusText != null) {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.setFont(Font.getFont(0, 0, 8));
                    screenGraphics.drawString(AppHost.statusText, 120, 120 + 35, 33);
                }
            } else if(menuChoice != 1) 
            {
                int k = 8947848;
                screenGraphics.setColor( k );
                if( sprites[ 15 ] != null && cameraX != 0 )
                    sprites[ 15 ].drawFrame( screenGraphics, 0, 0, 0, 0, 0, 0 );
				
                if(paused3 && cameraX != 0 && (cursor < 31 || !paused2)) 
                {
                    sprites[1].setPalette(0);
                    sprites[1].drawText(screenGraphics, texts[71], 120, 100, 3);
                    String s = null;
                    String s1 = null;
                    String s2;
                    String s3;
                    if(paused2) {
                        if(gameMode == 0) {
                            s2 = texts[6];
                            s3 = texts[103 + level];
                        } else if(gameMode == 1) {
                            s2 = texts[9];
                            s3 = texts[103 + level];
                        } else {
                            s2 = texts[10];
                            s3 = texts[103 + level];
                        }
                } else {
						s2 = texts[90];
						s3 = texts[91];
                    }
                    if(sprites[1] != null) {
                        sprites[1].setPalette(2);
                    }
                    int i2 = 0;
                    if(sprites[1] != null) {
                        sprites[1].drawText(screenGraphics, s2, 120, 140, 3);
                    }
                    if(cursor <= 15) 
                    {
                        // The icon sweeps left to right while cursor is 0 to 15: x runs from -20
                        // to 250 in 18 px steps. The clip hides the banner left of the icon.
                        int j2 = 0 + 18 * cursor - 20;
                        screenGraphics.setClip(j2, 129, 240 - j2, 22);
                        sprites[15].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        screenGraphics.setClip(0, 0, 240, 320);
                        sprites[6].drawAnimation(screenGraphics, 0, j2, 140, 0, 0, 0);
                        sprites[6].updateAnimation(0, animateFlag);
                        screenGraphics.setClip(0, 0, 240, 320);
                    } else 
                    {
                        sprites[1].setPalette(1);
                        sprites[1].drawText(screenGraphics, s3, 120, 180, 3);
                        int k2;
                        // For cursor 16 to 30 the sweep runs back: x goes from 232 down to -20.
                        // The banner is redrawn only while x is positive.
                        if((k2 = 0 + 18 * (30 - cursor) - 20) > 0) 
                        {
                            screenGraphics.setClip(0, 149 + 20, k2, 22);
                            sprites[15].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        }
                        screenGraphics.setClip(0, 0, 240, 320);
                        sprites[6].drawAnimation(screenGraphics, 0, k2, 180, 1, 0, 0);
                        sprites[6].updateAnimation(0, animateFlag);
                    }
                    if(sprites[1] != null) {
                        sprites[1].setPalette(0);
                    }
                }
                if(cursor >= 31 && paused2) {
                    drawTitle(screenGraphics, texts[103 + level]);
                    sprites[3].lineSpacing = 5;
                    sprites[3].setPalette(0);
                    sprites[3].drawWrappedText(screenGraphics, texts[111 + level], 120, 170, 230, -1, -1, 3, 0, true);
                }
                // The prompt is hidden for 2 of every 12 frames, so it blinks.
                if(cursor >= 31 && paused2 && frameCounter2 % 12 > 1) {
                    setSoftKeys(0, -1);
                    sprites[3].setPalette(1);
                    sprites[3].drawText(screenGraphics, texts[365], 120, 301, 33);
                }
                if(cursor >= 30 && paused2) {
                    drawSoftKeys(screenGraphics, false);
                }
                // paused3 is set only after a full draw, so the level banner above first shows on
                // the following frame. The input pass clears it while isPaused.
                paused3 = true;
            } else 
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                if(sprites[74] != null) {
                    sprites[74].drawFrame(screenGraphics, 0, 120, 158, 0, 0, 0);
                }
                screenGraphics.setColor(0xff);
                screenGraphics.fillRect(0, 302, 240, 12);
                screenGraphics.setColor(0xff0000);
                // The bar fills in 30 steps: cursor 15 gives 120 px of 240.
                screenGraphics.fillRect(0, 302, 240 * cursor / 30, 12);
            }
        }
        if(i == 3) 
		{
            if(AppHost.statusText != null) {
                AppHost.statusText = null;
            }
            menuChoice = -1;
            System.gc();
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
            fadeTicks = 12;
        }
    }

    public static final void handleLoadingScreen(int i)
    {
        if(i == 0) {
            healthPoints = 0;
            startTime2 = System.currentTimeMillis();
            sprites[74].setAnimation(0, 0, false);
            sprites[6].setAnimation(1, 14, true);
            System.currentTimeMillis(); 
        }
        // The screen leaves only after the animation ends and more than 6 s have passed since
        // entry.
        if(i == 1 && sprites[74].isAnimationDone(0) && System.currentTimeMillis() - startTime2 > 6000L) 
		{
            cameraX = 1;
            paused2 = false;
            cameraY = levelIndex;
            menuChoice = 1;
            enqueueCommand(0);
            initBuffers();
            loadRecords();
            // A languageCode of -1 queues command 86 instead of loading texts. The matching
            // loadTexts2() call runs on leaving.
            if( languageCode == -1 ) {
                menuChoice = 1;
                enqueueCommand(86);
            } else {
                loadTexts();
            }
            enqueueCommand(55); 
            enqueueCommand(3);
            enqueueCommand(2);
            hasQueuedCommands();
        }
        if(i == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            // The reveal widens to the full 240 px after 30 frames; 15 frames give 120. The clip
            // is capped at 240. healthPoints serves only as this screen's frame counter.
            int j = (240 * healthPoints) / 30;
            screenGraphics.setClip(0, 0, j > 240 ? 240 : j, 320);
            sprites[74].drawAnimation(screenGraphics, 0, 120, 158, 0, 0, 0);
            sprites[74].updateAnimation(0, animateFlag);
            screenGraphics.setClip(0, 0, 240, 320);
            sprites[6].drawAnimation(screenGraphics, 1, j, 158, 0, 0, 0);
            sprites[6].updateAnimation(1, animateFlag);
            healthPoints++;
        }
        if(i == 3) {
            if( languageCode == -1 ) {
                loadTexts2();
            }
            AppHost.init(GloftBFWH.instance);
        }
    }

    public static final void handleCreditsScreen(int mode)
    {
        if(mode == 0) {
            setScrollText(texts[89], 0xf0, 0x128, 0x888888, creditsOffset);
            setSoftKeys(-1, 3);
        }
        // The screen leaves on the back key or once scrollText(2) returns true. Keys are cleared
        // so the press does not carry over.
        if(mode == 1 && ((keyState & 0x2000) != 0 || scrollText(2))) {
            hasQueuedCommands();
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
        }
        if(mode == 2) {
            screenGraphics.setColor(8947848);
            screenGraphics.fillRect(0, 0, 240, 320);
            sprites[15].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            screenGraphics.setClip(0, 10, 240, 296);
            drawScrollText(screenGraphics, 120, 10, creditsOffset);
            screenGraphics.setClip(0, 0, 240, 320);
            drawSoftKeys(screenGraphics, false);
        }
        if(mode == 3) {
            collectGarbage();
        }
    }

    public static final void handleOptionsMenu(int mode)
    {
        if(mode == 0) {
            state = new int[3];
            initMenu(10, 1, 0);
            // The entry with action 73 is offered only when lastLevel is not -1, since choosing it
            // sets avatar from lastLevel.
            if( lastLevel != -1 )
                addMenuItem(texts[26], 73, true);
            addMenuItem(texts[6], 84, true);
            if(anyFlagSet() || cheatEnabled) {
                addMenuItem(texts[10], 72, true);
            }
            if(anyUnlocked() || cheatEnabled) {
                addMenuItem(texts[9], 71, true);
            }
            if( AppHost.featureEnabled ) 
			{
                addSpecialMenuItem(texts[13], 52, 3);
                sprites[12].setAnimation(132 + 264, 2, true);
            }
            addMenuItem(texts[12], 57, true);
            addMenuItem(texts[11], 58, true);
			addMenuItem(texts[14], 50, true);
			addMenuItem(texts[15], 54, true);
			addMenuItem(texts[16], 56, true);
            if(showIntro) {
                // state[0] is 0 while the intro shows and 1 once the menu is armed. state[1] and
                // state[2] hold the matching layout values.
                state[0] = 0;
                state[1] = 70;
                state[2] = 0;
            } else {
                state[0] = 1;
                state[1] = 120;
                state[2] = 120 + 60;
            }
            // The music restarts, and lastUpdateTime resets, only when the previous command is
            // none of the listed ones. Returning from those screens keeps the music running.
            if(peekPrevCommand() != 54 && peekPrevCommand() != 56 && peekPrevCommand() != 57 && peekPrevCommand() != 50 && peekPrevCommand() != 73 && peekPrevCommand() != 71 && peekPrevCommand() != 84 && peekPrevCommand() != 58 &&peekPrevCommand() != 83) {
                queueMusic(0, 0);
                lastUpdateTime = System.currentTimeMillis();
            }
            setSoftKeys(showIntro ? -1 : 0, -1);
            sprites[3].lineSpacing = 5;
            needsRedraw = true;
        }
        if(mode == 1) {
            // While the intro shows, any key dismisses it; nothing else is handled in that pass.
            if(showIntro) {
                // Masking with ~0 keeps every bit, so any key counts.
                if((keyState & ~0) != 0) {
                    showIntro = false;
                }
            } else 
			{
                // The first input pass after the intro only arms the menu and shows the soft key.
                // Navigation starts on the following pass.
                if( state[ 0 ] == 0 )
                {
                    state[ 0 ] = 1;
                    setSoftKeys( 0, -1 );
                }
                else
                {
                    // a fixed six-key sequence toggles cheat mode
                    if((keyState & 8) != 0 && timer == 0 || (keyState & 0x80) != 0 && timer == 1 || (keyState & 4) != 0 && timer == 2 || (keyState & 8) != 0 && timer == 3 || (keyState & 0x80) != 0 && timer == 4 || (keyState & 4) != 0 && timer == 5) {
                        
                        // timer counts the matched steps of the sequence. Any other key (below)
                        // resets it to 0, so the six keys must come in order.
                        timer++;
                        if(timer == 6) {
                            cheatEnabled = !cheatEnabled;
                            enqueueCommand(2);
                            hasQueuedCommands();
                            timer = 0;
                        }
                        
                    } else if((keyState & ~0) != 0) {
                        timer = 0;
                    }
                    if((keyState & 0x20100) != 0) {
                        selectNext();
                    } else if((keyState & 0x4004) != 0) {
                        selectPrevious();
                    } else if((keyState & 0x41020) != 0) {
                        menuChoice = menuActions[menuCursor];
                        // Besides queuing the command, this sets counter for handleMainMenu: 0
                        // when a lastLevel is stored, 2 when it is -1.
                        if(menuActions[menuCursor] == 84) 
						{
                            gameMode = 0;
                            enqueueCommand(menuActions[menuCursor]);
                            if( lastLevel != -1 )
                                counter = 0;
                            else
                                counter = 2;
                        } else if(menuActions[menuCursor] == 73) 
						{
                            gameMode = 0;
                            avatar = lastLevel;
                            hasBonus = isSpecialLevel(avatar);
                            updateMode();
                            lives = 0;
                            cameraX = 11;
                            paused2 = false;
                            cameraY = levelIndex;
                            enqueueCommand(0);
                            enqueueCommand(menuActions[menuCursor]);
                        } else {
                            if(menuActions[menuCursor] == 52) {
                                stopPlayer();
                            } 
                            if(menuActions[menuCursor] == 71) 
							{
                                gameMode = 1;
                                // Entries 71 and 72 are rewritten to 83 in menuActions. gameMode
                                // alone then tells which mode command 83 starts.
                                menuActions[menuCursor] = 83;
                                avatar = 0;
                            } else if(menuActions[menuCursor] == 72) 
							{
                                gameMode = 2;
                                menuActions[menuCursor] = 83;
                                avatar = 0;
                            }
                            enqueueCommand(menuActions[menuCursor]);
                        }
                        hasQueuedCommands();
                    }
                }
            }
            
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
            needsRedraw = true;
        }
        if(mode == 2 && needsRedraw) {
            screenGraphics.setColor(0xdfe4f1);
            screenGraphics.fillRect(0, 0, 240, 320);
            sprites[7].drawFrame( screenGraphics, 7, 120, 120 + 40 + (showIntro ? 0 : 27), 0, 0, 0);
            if(!showIntro) {
                drawRgbBlock(screenGraphics, 0, 27, 240, 293, 0x7fffffff);
                drawTitle( screenGraphics, texts[ 35 ] );
            }
            sprites[7].drawFrame(screenGraphics, 0, 120, 25, 0, 0, 0);
            // The intro prompt shows on 5 of every 10 frames.
            if(showIntro && frameCounter2 % 10 < 5) {
                sprites[1].setPalette(0);
                sprites[1].drawWrappedText(screenGraphics, texts[70], 120, 320 - 29, 240, -1, -1, 3, 0, true);
            }
            if(!showIntro) {
                drawMenu(screenGraphics, sprites[1], 120, 176, 24);
            }
            if(cheatEnabled) {
                sprites[1].drawText(screenGraphics, "CHEAT MODE", 5, 47, 20);
            }
            drawSoftKeys(screenGraphics, true);
        }
        if(mode == 3) {
            state = null;
            clearMenu();
        }
    }
 
}
