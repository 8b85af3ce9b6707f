import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Menu screens and their input handlers, together with the static state they use.
// Each screen method takes an event type: 0 = enter, 1 = handle input, 2 = draw, 3 = leave.
public final class RenderHost extends Canvas implements Runnable {

	public static long frameTime;
	public static Image bufferImage;
	public static int[] intTableA;
	public static int[] columnHeights;
	public static int[] enemyData;
	public static int[] flagTable;
	public static int counter;
	public static SpriteSheet[] sprites;
	public static String[] texts;
	public static int cameraX;
	public static int cameraY;
	public static boolean paused2;
	public static int gameMode;
	public static boolean cheatEnabled;
	public static long lastUpdateTime;
	public static int level;
	public static int hitCount;
	public static int[] bulletSlots;
	public static boolean hasSave;
	public static byte difficulty;
	public static final int[] itemSlots;
	public static int count;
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
	public static int bonusCounter;
	public static int flash;
	public static int pendingAction;
	public static int[] menuActions;
	public static int[] cursorOrder;
	public static String[] menuLabels;
	public static int menuCursor;
	public static int counterAT;
	public static int stripeThickness;
	public static int stripeStyle;
	public static byte levelIndex;
	public static int bufferPos;
	public static int bonusFlag;
	public static int lastLevel;
	public static boolean animateFlag;
	public static int commandBase;
	public static boolean nightMode;
	public static int dialogIndex;
	public static int[] bestScores;
	public static byte[] flags;
	public static int[] levelCosts;
	public static byte playMode;
	public static byte stateE;
	public static byte[] bufferEight;
	public static byte initState;
	public static Graphics screenGraphics;
	public static int flags2;
	public static int heldFrames;
	public static int keyState;
	public static int releasedKeys;
	public static int heldKeys;
	public static boolean needsRedraw;
	public static int menuChoice;
	/**
	 * Scratch array owned by the current screen and nulled when that screen is left. mainMenu uses
	 * state[0] as progress from 0 to 100, state[1] as a countdown, state[2] as the last popped
	 * code, state[3] as stack depth and state[4] onward as the stack. listMenu uses only state[0]
	 * and state[1].
	 */
	public static int[] state;
	public static int lastOption;

	public static final void mainMenu(int eventType) {
        if (eventType == 0) {
            // Music is queued again only if more than 36000 ms, that is 36 seconds, have passed
            // since lastUpdateTime.
            if (System.currentTimeMillis() - lastUpdateTime > 36000L){
                queueMusic(1, 0);
            }
            state = new int[10];
            level = 0;
            refreshMenu(level);
            resetStack();
            popState();
            initMenu(-1, 1, 0);
            for (int i = 0; i < 8; i++) {
                int type = 0;
                // bufferEight values -2 and -4 give type 1, -1 and -3 give type 2, and anything
                // else gives type 0.
                if ((bufferEight[i] == -2) || (bufferEight[i] == -4)){
                    type = 1;
                } else if ((bufferEight[i] == -1) || (bufferEight[i] == -3)){
                    type = 2;
                }
                addStatusItem(texts[103 + i], i, type);
            }
            hitCount = 8;
            // A ninth entry appears once stateE is nonzero or cheats are on. hitCount grows to 9
            // so the cursor wraps over it. The entry shows type 2 only while stateE is 1.
            if ((stateE != 0) || cheatEnabled) {
                hitCount++;
                addStatusItem(texts[439], 8, (stateE == 1 ? 2 : 0));
            }
            refreshMenu(menuCursor);
            sprites[8].setAnim(0, 3, true);
            sprites[8].setAnim(1, 4, true);
            sprites[12].setAnim(396, 2, true);
            needsRedraw = true;
        }
        if (eventType == 1) {
            // While code 5 is on top, progress rises by 20 each frame, so it goes from 0 to 100 in
            // five frames. It is then clamped at 100 and the next code is popped.
            if (state[2] == 5) {
                state[0] += 20;
                if (state[0] >= 100)
                    {
                        state[0] = 100;
                        popState();
                    }
            }
            // keyState is tested against bit masks and the first matching branch wins. Any bit of
            // 0x8010 steps back, 0x10040 steps forward, 0x41020 selects and 0x2000 goes back.
            if ((keyState & 0x8010) != 0) {
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = hitCount - 1;
                refreshMenu(menuCursor);
            } else if ((keyState & 0x10040) != 0) {
                menuCursor++;
                if (menuCursor >= hitCount)
                    menuCursor = 0;
                refreshMenu(menuCursor);
            } else if ((keyState & 0x41020) != 0) {
                level = menuCursor;
                // The ninth entry maps onto level 7 and begins with slot 8, giving beginLevel(12,
                // 8). A stateE of 1 is advanced to 2 and saved, so its type-2 marker is gone on
                // the next visit.
                if (menuCursor == 8) {
                    if (stateE == 1) {
                        stateE = 2;
                        saveRecords();
                    }
                    level = 7;
                    bonusFlag = 6;
                    beginLevel((level + 5), (byte) 8);
                } else if (gameMode == 1) {
                    if (level == 3){
                        updateMode();
                    }
                    // A first selection turns -1 into 0 and saves it before the check below.
                    if (bufferEight[level] == -1) {
                        bufferEight[level] = 0;
                        saveRecords();
                    }
                    // Values below -1 other than -3 are refused unless cheats are on. This
                    // includes the -2 and -4 entries listed with type 1.
                    if ((bufferEight[level] >= -1) || (bufferEight[level] == -3) || cheatEnabled)
                        {
                            enqueueCommand(60);
                            hasQueuedCommands();
                        }
                }
            } else if (cheatEnabled&& ((keyState & 0x800) != 0)) {
                level = menuCursor;
            } else if ((keyState & 0x2000) != 0) {
                stopPlayer();
                saveRecords();
                enqueueCommand(2);
                hasQueuedCommands();
            }
            // Counts down from the 40 set by popState, once per handled frame.
            state[1]--;
            needsRedraw = true;
            // Input is zeroed after every handled frame so that one press acts only once.
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
        }
        if ((eventType == 2) && needsRedraw) {
            sprites[1].setPalette(0);
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[9]);
            // Entry 8 uses text 439 and description 118. The others use 103 and 111 plus the
            // cursor.
            sprites[1].drawString(screenGraphics, new StringBuffer().append("^1").append(texts[menuCursor == 8 ? 439 : (103 + menuCursor)]).toString(), 120, 130, 3);
            if (cursorOrder[menuCursor] == 2) {
                sprites[12].drawAnim(screenGraphics, 396, 120, 151, 0, 0, 0);
                sprites[12].updateAnim(396, animateFlag);
            } else if (cursorOrder[menuCursor] == 1) {
                sprites[12].drawFrame(screenGraphics, 0, 120, 151, 0, 0, 0);
                setSoftKeys(-1, 1);
            }
            sprites[3].lineSpacing = 1;
            sprites[3].setPalette(0);
            sprites[3].drawWrappedString(screenGraphics, texts[menuCursor == 8 ? 118 : (111 + menuCursor)], 120, 230, 230, -1, -1, 3, 0, true);
            sprites[8].drawAnim(screenGraphics, 0, 20, 130, 0, 0, 0);
            sprites[8].updateAnim(0, animateFlag);
            sprites[8].drawAnim(screenGraphics, 1, 220, 130, 0, 0, 0);
            sprites[8].updateAnim(1, animateFlag);
            // Restores the full 240 by 320 clip.
            screenGraphics.setClip(0, 0, 240, 320);
            sprites[1].setPalette(1);
            sprites[1].setPalette(0);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            // Frees the per-screen array. pushState and popState must not run after leave until
            // enter allocates it again.
            state = null;
            clearMenu();
        }
    }

	/**
	 * Empties the stack and seeds it with code 4, so the next popState always lands on that bottom
	 * entry.
	 */
	public static final void resetStack() {
        state[0] = 0;
        state[3] = 0;
        pushState(4);
    }

	// state[3] holds the stack depth; the stack itself starts at state[4]
	public static final void pushState(int nextStateCode1) {
        // The depth in state[3] is used and then incremented, so the first push lands in state[4].
        // With the array of 10 made by mainMenu there is room for six entries.
        state[(4 + state[3]++)] = nextStateCode1;
    }

	/**
	 * Pops the top code into state[2] and restarts the state[1] countdown at 40. Code 4 is the
	 * bottom entry seeded by resetStack. Popping it while a save exists queues 53, then 52 in game
	 * or 2 otherwise, and stops the player. Code 4 then refreshes the menu and skips the soft-key
	 * reset.
	 */
	public static final void popState() {
        state[1] = 40;
        int delta = 0;
        // The pre-decrement pairs with the post-increment in pushState, so this reads the entry
        // pushed most recently. The stack must hold at least one entry.
        state[2] = state[(4 + --state[3])];
        if ((state[2] == 4) && hasSave) {
            enqueueCommand(53);
            if (AppHost.inGame)
                enqueueCommand(52);
            else
                enqueueCommand(2);
            hasQueuedCommands();
            stopPlayer();
        }
        if (state[2] == 4) {
            refreshMenu(level);
            return;
        }
        setSoftKeys(-1, -1);
    }

	/**
	 * The argument is not used; every call sets the same soft keys.
	 */
	public static final void refreshMenu(int nextStateCode1) {
        setSoftKeys(0, 1);
    }

	public static final void shopMenu(int eventType) {
        if (eventType == 0) {
            if (System.currentTimeMillis() - lastUpdateTime > 36000L)
                queueMusic(1, 0);
            initMenu(-1, 1, 0);
            for (int i = 0; i < 4; i++) {
                int type = 0;
                // flags 0 and -1 give type 1, and 1 and 2 give type 2. Every other value,
                // including 3, gives type 0.
                if ((flags[i] == 0) || (flags[i] == -1))
                    type = 1;
                else if ((flags[i] == 1) || (flags[i] == 2))
                    type = 2;
                addStatusItem(texts[103 + bulletSlots[i]], i, type);
            }
            refreshMenu(menuCursor);
            needsRedraw = true;
            sprites[8].setAnim(0, 3, true);
            sprites[8].setAnim(1, 4, true);
            sprites[12].setAnim(396, 2, true);
        }
        if (eventType == 1) {
            // With cheats on, a bit in 0x800 marks the current entry as flag 2 with the animated
            // marker.
            if (cheatEnabled && ((keyState & 0x800) != 0)) {
                flags[menuCursor] = 2;
                cursorOrder[menuCursor] = 2;
            }
            if ((keyState & 0x8010) != 0) {
                menuCursor--;
                // The shop always has four entries, wrapping between 0 and 3.
                if (menuCursor < 0)
                    menuCursor = 3;
                refreshMenu(menuCursor);
            } else if ((keyState & 0x10040) != 0) {
                menuCursor++;
                if (menuCursor >= 4)
                    menuCursor = 0;
                refreshMenu(menuCursor);
            } else if ((keyState & 0x41020) != 0) {
                // An entry with flag 0 cannot be started unless cheats are on. A flag of 1 or 2
                // moves to 3 and is saved on the first start.
                if ((flags[menuCursor] != 0) || cheatEnabled) {
                    if ((flags[menuCursor] == 1) || (flags[menuCursor] == 2)) {
                        flags[menuCursor] = 3;
                        saveRecords();
                    }
                    stopPlayer();
                    queueMusic(4, 0);
                    level = bulletSlots[menuCursor];
                    if (level == 3)
                        updateMode();
                    // Level codes start at 5, so slot value n begins code n+5 with slot 9.
                    beginLevel((bulletSlots[menuCursor] + 5), (byte) 9);
                }
            } else if ((keyState & 0x2000) != 0) {
                enqueueCommand(2);
                hasQueuedCommands();
            }
            needsRedraw = true;
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
        }
        if ((eventType == 2) && needsRedraw) {
            sprites[1].setPalette(0);
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[10]);
            sprites[1].drawString(screenGraphics, new StringBuffer().append("^1").append(texts[103 + bulletSlots[menuCursor]]).toString(), 120, 150, 3);
            if (cursorOrder[menuCursor] == 2) {
                sprites[12].drawAnim(screenGraphics, 396, 120, 171, 0, 0, 0);
                sprites[12].updateAnim(396, animateFlag);
            } else if (cursorOrder[menuCursor] == 1) {
                sprites[12].drawFrame(screenGraphics, 0, 120, 171, 0, 0, 0);
                setSoftKeys(-1, 1);
            }
            sprites[1].drawString(screenGraphics, new StringBuffer().append("~1").append(texts[8]).toString(), 120, 90, 3);
            // Entry 2 shows its stored best divided by 10, so 1234 shows as 123. Entries 1 and 2
            // also get the " M" suffix.
            String scoreStr = formatNumber(menuCursor == 2 ? bestScores[menuCursor] / 10 : bestScores[menuCursor], 3, texts[525]);
            scoreStr = new StringBuffer().append("~2").append(scoreStr).append("~").append(0).append((menuCursor != 3) && (menuCursor != 0) ? " M" : "").toString();
            sprites[1].drawString(screenGraphics, scoreStr, 120, 115, 3);
            sprites[3].setPalette(0);
            sprites[3].drawWrappedString(screenGraphics, texts[111 + bulletSlots[menuCursor]], 120, 230, 230, -1, -1, 3, 0, true);
            sprites[8].drawAnim(screenGraphics, 0, 20, 150, 0, 0, 0);
            sprites[8].updateAnim(0, animateFlag);
            sprites[8].drawAnim(screenGraphics, 1, 220, 150, 0, 0, 0);
            sprites[8].updateAnim(1, animateFlag);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            clearMenu();
        }
    }

	/**
	 * Maps codes 1, 3, 4 and 6 to indices 0 to 3. Any other code gives -1.
	 */
	public static final int codeToIndex(int nextStateCode1) {
        if (nextStateCode1 == 1)
            return 0;
        if (nextStateCode1 == 3)
            return 1;
        if (nextStateCode1 == 4)
            return 2;
        if (nextStateCode1 == 6)
            return 3;
        return -1;
    }

	public static final void loadScreen(int eventType) {
        if (eventType == 0) {
            // The player is stopped only when commandBase is not -1. Unused resources are released
            // and a collection is requested before AppHost.start runs.
            if (commandBase != -1)
                stopPlayer();
            releaseUnused();
            System.gc();
            AppHost.start(texts[71], lastOption);
            // initState moves from 0 to 1 once and is saved, so this save happens only on the
            // first visit.
            if (initState == 0) {
                initState = 1;
                saveRecords();
            }
        }
        if (eventType == 1) {
            // Masks are translated to codes by priority, so with several bits set only the first
            // match counts. With none set, handleKey receives 0.
            int keys = 0;
            if ((keyState & 0x4004) != 0)
                keys = 21;
            else if ((keyState & 0x20100) != 0)
                keys = 32;
            else if ((keyState & 0x8010) != 0)
                keys = 23;
            else if ((keyState & 0x10040) != 0)
                keys = 24;
            else if ((keyState & 0x2000) != 0)
                keys = 26;
            else if ((keyState & 0x41020) != 0)
                keys = 25;
            else if ((keyState & 0x400) != 0)
                keys = 11;
            boolean returnedToMainMenu = AppHost.handleKey(keys);
            // A true result leaves through commands 0 then 2, with menuChoice set to 52.
            if (returnedToMainMenu) {
                menuChoice = 52;
                enqueueCommand(0);
                enqueueCommand(2);
                hasQueuedCommands();
            }
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
        }
        if (eventType == 2)
            AppHost.paint(screenGraphics);
    }

	public static final void optionsMenu(int eventType) {
        if (eventType == 0) {
            initMenu(-1, 1, 0);
            addMenuItem(texts[36], 0, true);
            addMenuItem(texts[37], 1, true);
            menuCursor = 0;
            setSoftKeys(0, -1);
            needsRedraw = true;
        }
        if (eventType == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNext();
            } else if ((keyState & 0x4004) != 0) {
                selectPrevious();
            } else if ((keyState & 0x41020) != 0) {
                switch (menuActions[menuCursor]) {
                    case 0:
                        // Selecting entry 0 always leaves hasSave false before 52 is queued.
                        if (hasSave) {
                            hasSave = false;
                        }
                        enqueueCommand(52);
                        break;
                    case 1:
                        enqueueCommand(0);
                        enqueueCommand(2);
                        break;
                    default:
                        break;
                }
                // Runs even when the action matched no case.
                hasQueuedCommands();
            }
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
            needsRedraw = true;
        }
        if ((eventType == 2) && needsRedraw) {
            drawBackground(screenGraphics);
            sprites[1].drawWrappedString(screenGraphics, texts[363], 120, 65, 215, -1, -1, 3, 0, true);
            drawMenu(screenGraphics, sprites[1], 120, 220, 30);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            clearMenu();
        }
    }

	public static final void aboutScreen(int eventType) {
        if (eventType == 0) {
            String text = new StringBuffer().append("~1").append(texts[90]).append("|").append("~").append(1).append(texts[91]).append("~").append(0).append(texts[92]).toString();
            // The placeholder is five characters long, matching the +5 skip below. The text always
            // begins with "~1", so a match is never at index 0.
            int versionPos = text.indexOf("X.X.X");
            // Replace the version placeholder with the MIDlet's own version
            if (versionPos > 0) {
                // getAppProperty returns null for a missing attribute, and StringBuffer appends
                // that as the text "null".
                String version = ((MIDlet) GloftBFWH.instance).getAppProperty("MIDlet-Version");
                text = new StringBuffer().append(text.substring(0, versionPos)).append(version).append(text.substring(versionPos + 5, text.length())).toString();
            }
            setScrollText(text, 240, 250, 8947848, dialogIndex);
            setSoftKeys(-1, 1);
        }
        if (eventType == 1) {
            // Op 3 scrolls the text on every frame in which back is not pressed. Input is cleared
            // only when leaving.
            int op = 0;
            if ((keyState & 0x2000) != 0) {
                enqueueCommand(2);
                hasQueuedCommands();
                heldFrames = 0;
                releasedKeys = 0;
                keyState = 0;
                heldKeys = 0;
            } else
                op = 3;
            scrollText(op);
        }
        if (eventType == 2) {
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[15]);
            // Clips to y 50 to 300 so scrolled lines stay inside the text box.
            screenGraphics.setClip(0, 50, 240, 250);
            sprites[dialogIndex].setPalette(0);
            drawScrollText(screenGraphics, 120, 37, dialogIndex);
            screenGraphics.setClip(0, 0, 240, 320);
            drawSoftKeys(screenGraphics, false);
        }
        if (eventType == 3) {
            collectGarbage();
        }
    }

	public static final void toggleMenu(int eventType) {
        if (eventType == 0) {
            initMenu(-1, 1, 0);
            addMenuItem(texts[36], 0, true);
            addMenuItem(texts[37], 1, true);
            // The cursor starts on the second entry.
            menuCursor = 1;
            setSoftKeys(0, -1);
            needsRedraw = true;
        }
        if (eventType == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNext();
            } else if ((keyState & 0x4004) != 0) {
                selectPrevious();
            } else if ((keyState & 0x41020) != 0) {
                switch (menuActions[menuCursor]) {
                    case 0:
                        nightMode = true;
                        hasQueuedCommands();
                        break;
                    case 1:
                        nightMode = false;
                        hasQueuedCommands();
                        break;
                    default:
                }
            }
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
            needsRedraw = true;
        }
        if ((eventType == 2) && needsRedraw) {
            sprites[15].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            sprites[1].setPalette(0);
            sprites[1].drawString(screenGraphics, texts[42], 120, 120, 17);
            drawMenu(screenGraphics, sprites[1], 120, 190, 30);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            clearMenu();
        }
    }

	public static final void flagMenu(int eventType) {
        if (eventType == 0) {
            initMenu(-1, 1, 0);
            addMenuItem(texts[36], 0, true);
            addMenuItem(texts[37], 1, true);
            menuCursor = 1;
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (eventType == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNext();
            } else if ((keyState & 0x4004) != 0) {
                selectPrevious();
            } else if ((keyState & 0x41020) != 0) {
                switch (menuActions[menuCursor]) {
                    case 0:
                        flags2 ^= 1;
                        menuCursor = 0;
                        // Flips bit 0 of flags2 and returns at once, before the input reset and
                        // the redraw flag below.
                        return;
                    case 1:
                        enqueueCommand(2);
                        hasQueuedCommands();
                        break;
                    default:
                }
            } else if ((keyState & 0x2000) != 0) {
                enqueueCommand(2);
                hasQueuedCommands();
            }
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
            needsRedraw = true;
        }
        if ((eventType == 2) && needsRedraw) {
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[16]);
            sprites[1].setPalette(0);
            sprites[1].drawWrappedString(screenGraphics, texts[41], 120, 95, 215, -1, -1, 17, 0, true);
            drawMenu(screenGraphics, sprites[1], 120, 185, 30);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            clearMenu();
        }
    }

	public static final void soundMenu(int eventType) {
        if (eventType == 0) {
            initMenu(-1, 1, 0);
            addMenuItem(nightMode ? texts[29] : texts[30], 0, true);
            addMenuItem(texts[416], 2, true);
            addMenuItem(texts[19], 3, true);
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (eventType == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNext();
            } else if ((keyState & 0x4004) != 0) {
                selectPrevious();
            } else if ((keyState & 0x41020) != 0) {
                // Switches on action ids rather than positions; ids 0, 2 and 3 are registered on
                // enter.
                switch (menuActions[menuCursor]) {
                    case 0:
                        nightMode = !nightMode;
                        stopPlayer();
                        queueMusic(4, 0);
                        // Relabels the entry in place so the change shows without rebuilding the
                        // menu.
                        menuLabels[menuCursor] = nightMode ? texts[29] : texts[30];
                        break;
                    case 2:
                        menuChoice = 57;
                        enqueueCommand(86);
                        hasQueuedCommands();
                        break;
                    case 3:
                        enqueueCommand(63);
                        hasQueuedCommands();
                        break;
                }
            } else if ((keyState & 0x2000) != 0) {
                enqueueCommand(2);
                hasQueuedCommands();
            }
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
            needsRedraw = true;
        }
        if ((eventType == 2) && needsRedraw) {
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[12]);
            drawMenu(screenGraphics, sprites[1], 120, 185, 30);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            clearMenu();
        }
    }

	public static final void listMenu(int eventType) {
        if (eventType == 0) {
            state = new int[11];
            sprites[8].setAnim(0, 1, true);
            sprites[8].setAnim(1, 2, true);
            sprites[8].setAnim(2, 3, true);
            sprites[8].setAnim(3, 4, true);
            state[0] = 0;
            setSoftKeys(-1, 1);
            needsRedraw = true;
        }
        if (eventType == 1) {
            // state[0] is the selected page, state[1] the scroll offset within it
            if ((keyState & 0x2000) != 0) {
                enqueueCommand(2);
                hasQueuedCommands();
            } else if ((keyState & 0x8010) != 0) {
                state[1] = 0;
                state[0]--;
                if (state[0] < 0) {
                    // Page 3 is reachable only while anyFlagSet is true. Stepping back from page 0
                    // lands on 3, or on 2 when no flag is set.
                    if (anyFlagSet())
                        state[0] = 3;
                    else
                        state[0] = 2;
                }
                needsRedraw = true;
            } else if ((keyState & 0x10040) != 0) {
                state[1] = 0;
                state[0]++;
                // Stepping forward from page 2 skips page 3 when no flag is set and wraps to 0.
                if ((state[0] == 3) && !anyFlagSet())
                    state[0] = 0;
                if (state[0] > 3)
                    state[0] = 0;
                needsRedraw = true;
            } else if ((keyState & 0x4004) != 0) {
                state[1]--;
                if (state[1] < 0)
                    state[1] = 0;
                needsRedraw = true;
            } else if ((keyState & 0x20100) != 0) {
                state[1]++;
                // Pages 0 to 2 list six rows, four at a time, so their offset runs 0 to 2. Page 3
                // has four rows and never scrolls.
                if (state[0] == 3) {
                    if (state[1] > 0)
                        state[1] = 0;
                } else if (state[1] > 2)
                    state[1] = 2;
                needsRedraw = true;
            }
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
        }
        if (eventType == 2) {
            sprites[1].setPalette(0);
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[11]);
            int top = 1;
            if (state[0] == 3) {
                drawTitle2(screenGraphics, texts[10]);
                // On page 3 the offset is always 0, so all four rows are drawn.
                for (int i = 0; (i < (4 - state[1])) && (i < 4); i++) {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(screenGraphics, texts[103 + bulletSlots[(i + state[1])]], 120, 132 + i * 42, 3);
                    String str = "";
                    if ((bulletSlots[(i + state[1])] == 4) || (bulletSlots[i + state[1]] == 3))
                        str = " ~0M";
                    int score = bestScores[(i + state[1])];
                    // Slot value 4 shows its best divided by 10. Values 3 and 4 get the " M"
                    // suffix.
                    if (bulletSlots[(i + state[1])] == 4)
                        score /= 10;
                    str = new StringBuffer().append("").append(formatNumber(score, 3, texts[525])).append(str).toString();
                    sprites[1].setPalette(2);
                    sprites[1].drawString(screenGraphics, str, 120, (132 + i * 42 + 19), 3);
                }
                // Since page 3 always shows all four rows at once, its down marker is never drawn.
                if ((state[1] + 4) >= 4)
                    top = 0;
            } else {
                drawTitle2(screenGraphics, texts[43 + state[0]]);
                for (int i = 0; (i < 6 - state[1]) && (i < 4); i++) {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(screenGraphics, texts[56 + i + state[1]], 120, 132 + i * 42, 3);
                    sprites[1].setPalette(2);
                    // Each of pages 0 to 2 owns six costs. For example, page 2 at offset 1, row 3
                    // reads levelCosts[2*6+3+1] = levelCosts[16].
                    sprites[1].drawString(screenGraphics, formatNumber(levelCosts[(state[0] * 6 + i + state[1])], 3, texts[525]), 120, (132 + i * 42 + 19), 3);
                }
                if ((state[1] + 4) >= 6)
                    top = 0;
            }
            // The up marker shows while scrolled. Both animations advance even when hidden, which
            // keeps them in step.
            if (state[1] > 0)
                sprites[8].drawAnim(screenGraphics, 0, 120, 122, 0, 0, 0);
            sprites[8].updateAnim(0, animateFlag);
            if (top != 0)
                sprites[8].drawAnim(screenGraphics, 1, 120, 286, 0, 0, 0);
            sprites[8].updateAnim(1, animateFlag);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            sprites[1].setPalette(0);
            state = null;
        }
    }

	/**
	 * Draws a subtitle at y 95 between two marker animations at x 20 and 220, advancing both.
	 */
	public static final void drawTitle2(Graphics g, String str) {
        sprites[1].setPalette(1);
        sprites[1].drawString(g, str, 120, 95, 3);
        sprites[8].drawAnim(g, 2, 20, 95, 0, 0, 0);
        sprites[8].updateAnim(2, animateFlag);
        sprites[8].drawAnim(g, 3, 220, 95, 0, 0, 0);
        sprites[8].updateAnim(3, animateFlag);
    }

	public static final void stripeMenu(int eventType) {
        if (eventType == 0) {
            initMenu(6, 1, 0);
            addMenuItem(texts[43], 0, true);
            addMenuItem(texts[44], 1, true);
            int unavailableFlag = 0;
            // The third entry gets type 1 when playMode is 0 and type 2 when it is 1. It cannot be
            // chosen while playMode is 0.
            if (playMode == 0)
                unavailableFlag = 1;
            else if (playMode == 1)
                unavailableFlag = 2;
            addStatusItem(texts[45], 2, unavailableFlag);
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (eventType == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNext();
                updateItem(menuCursor);
            } else if ((keyState & 0x4004) != 0) {
                selectPrevious();
                updateItem(menuCursor);
            } else if ((keyState & 0x41020) != 0) {
                // The locked third entry is ignored here, but records are still saved below.
                if ((playMode != 0) || (menuCursor != 2)) {
                    difficulty = (byte)menuCursor;
                    // Choosing the third difficulty in playMode 1 raises playMode to 2.
                    if ((difficulty == 2) && (playMode == 1))
                        playMode = 2;
                    cameraX = 11;
                    paused2 = false;
                    cameraY = levelIndex;
                    enqueueCommand(0);
                    enqueueCommand(73);
                    bonusCounter = 0;
                    hasQueuedCommands();
                }
                saveRecords();
            } else if ((keyState & 0x2000) != 0) {
                // Back sets lastLevel to -1 and saves before queuing 83.
                lastLevel = -1;
                saveRecords();
                enqueueCommand(83);
                hasQueuedCommands();
            } else if ((keyState & 0x10) != 0) {
                stripeThickness--;
                // Thickness never drops below 1; increases have no upper bound.
                if (stripeThickness <= 0)
                    stripeThickness = 1;
                System.out.println(new StringBuffer().append("stripeThickness: ").append(stripeThickness).toString());
            } else if ((keyState & 0x40) != 0) {
                stripeThickness++;
                System.out.println(new StringBuffer().append("stripeThickness: ").append(stripeThickness).toString());
            } else if ((keyState & 0x1) != 0) {
                stripeStyle--;
                // Style wraps from below 0 to 3. This branch only decreases it.
                if (stripeStyle < 0)
                    stripeStyle = 3;
                System.out.println(new StringBuffer().append("stripeThickness: ").append(stripeThickness).append(" stripeStyle: ").append(stripeStyle).toString());
            }
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
            needsRedraw = true;
        }
        if ((eventType == 2) && needsRedraw) {
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[17]);
            drawMenu(screenGraphics, sprites[1], 120, 185, 30);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            clearMenu();
            state = null;
        }
    }

	public static final void updateItem(int i) {
        // Passes -1 for the first soft key while the cursor sits on the locked third entry.
        if ((2 == i) && (playMode == 0))
            setSoftKeys(-1, 1);
        else
            setSoftKeys(0, 1);
    }

	public static final void slotMenu(int eventType) {
        if (eventType == 0) {
            initMenu(6, 1, 0);
            // Shows nine numbered entries; the cursor value 0 to 8 is passed on as the slot byte.
            for (int i = 0; i < 9; i++)
                addMenuItem(new StringBuffer().append(texts[46]).append(" ").append(i + 1).toString(), i, true);
            setSoftKeys(0, 1);
            needsRedraw = true;
        }
        if (eventType == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNext();
            } else if ((keyState & 0x4004) != 0) {
                selectPrevious();
            } else if ((keyState & 0x41020) != 0) {
                int slot = menuCursor;
                // Level 8 is the ninth main-menu entry and shares level 7's code, so the highest
                // code begun here is 12.
                if (level == 8)
                    level = 7;
                beginLevel(level + 5, (byte) slot);
            } else if ((keyState & 0x2000) != 0) {
                enqueueCommand(62);
                hasQueuedCommands();
            }
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
            needsRedraw = true;
        }
        if ((eventType == 2) && needsRedraw) {
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[103 + level]);
            drawMenu(screenGraphics, sprites[1], 120, 185, 30);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            // Records are saved every time this screen is left.
            saveRecords();
            clearMenu();
            state = null;
        }
    }
}
