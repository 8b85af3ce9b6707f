import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderHost extends Canvas implements Runnable {
   public static Random random = new Random();
   public static long frameTime;
   public static Image bgImage;
   public static Graphics screenGraphics2;
   public static short[] shortTable;
   public static int[] intTableA;
   public static int[] indexTable2;
   public static byte[] byteBuffer;
   public static int[] flagTable;
   public static int counter;
   public static int[] cellValues;
   public static final int colorTable2[];
   public static final int colorTable3[];
   public static SpriteSheet[] sprites;
   public static String[] texts;
   public static byte[][][] levelData2;
   public static int cameraX;
   public static int cameraY;
   public static boolean paused2;
   public static boolean isPaused;
   public static int gameMode;
   public static boolean cheatEnabled;
   public static long lastUpdateTime;
   public static int level;
   public static byte difficulty;
   public static int barB;
   public static boolean paused4;
   public static boolean dirty;
   public static boolean isContinue;
   public static int coinCount;
   public static int chosen;
   public static int counterAm;
   public static int coins;
   public static int ammo;
   public static final int[] itemSlots;
   public static int bonusCounter;
   public static byte defaultLevel;
   public static int frameCounter;
   public static int bonus;
   public static int totalBonus;
   public static int animTimer;
   public static int[] itemPrices;
   public static int[] itemLevels;
   public static byte[] audioData;
   public static int[] bonusValues;
   public static int[] enemyCounts;
   public static byte[] laneColors;
   public static int count;
   public static int hitCountRight;
   public static boolean hasNewUnlock;
   public static int messageIndex;
   public static int[] nextSlotTable;
   public static int textWidth;
   public static int scrollX;
   public static int flash;
   public static int pendingAction;
   public static int[] cursorOrder;
   public static String[] menuLabels;
   public static int menuCursor;
   public static int itemCount;
   public static int counterAR;
   public static int counterAS;
   public static int counterAT;
   public static int counterAU;
   public static int counterAV;
   public static int counterAX;
   public static long lastCheck;
   public static byte levelIndex;
   public static int buttonCount;
   public static int phase;
   public static int pendingState;
   public static int bonusFlag;
   public static int gameMode2;
   public static boolean needsReturn;
   public static boolean hasItemA;
   public static boolean hasItemB;
   public static boolean hasItemC;
   public static boolean animateFlag;
   public static int commandBase;
   public static int pendingCommand;
   public static int savedCommand;
   public static boolean isLoaderMode;
   public static int[] levelCosts;
   public static byte[] bufferSix;
   public static byte[] bufferEight;
   public static int[][] bitmapCache;
   public static long lastPaintTime;
   public static Graphics screenGraphics;
   public static int flags2;
   public static long frameStart;
   public static long lastTick;
   public static long frameDelta;
   public static int[] cheatCodes;
   public static int cheatIndex;
   public static boolean cheatActive;
   public static int frameCounter2;
   public static int levelKind;
   public static int queueTail;
   public static boolean queueDirty;
   public static boolean needsInit;
   public static int[] commandQueue;
   public static int heldFrames;
   public static int keyState;
   public static int releasedKeys;
   public static int heldKeys;
   public static int keyReleasedMask;
   public static boolean needsRedraw;
   public static boolean menuRefresh;
   public static boolean pendingRefresh;
   public static int menuChoice;
   public static int[] state;
   public static boolean[] achievementFlags;
   public static int languageCode;
   public static int menuCursor2;
   public static int lastOption;
   public static boolean musicMuted;
   String statusText = "";
   public static int shakeX;
   public static int shakeY;
   public static int fadeTicks;


   /**
    * Six slots, with state in bufferSix. -2 and -3 cannot be confirmed. -3 plays sprite 0 and then
    * turns into -1. advanceLevelStep sets 0 on first entry and 1 once cleared. count 0 is the slot
    * grid and 1 the detail view.
    */
   public static final void handleLevelScreen(int stage) {
      int slot;
      if(stage == 0) {
         sprites[3].setCurrentIndex(0);
         initMenu(1, 3, 3);
         scrollX = 0;
         gameMode = 0;
         bonusCounter = 0;
         frameCounter = -1;
         totalBonus = 0;
         animTimer = 0;
         hitCountRight = 0;
         hasNewUnlock = false;
         setSnow(true);

         // The cursor starts on the highest slot in state -1, 0 or -3; if there is none it stays
         // at 0 from the reset above.
         for(slot = 0; slot <= 5; ++slot) {
            if(bufferSix[slot] == -3) {
               sprites[12].initSprite(0, 4 + slot, false);
            }

            if(bufferSix[slot] == -1 || bufferSix[slot] == 0 || bufferSix[slot] == -3) {
               hitCountRight = slot;
            }

            if(bufferSix[slot] == -1) {
               sprites[12].initSprite(1, 16 + slot, true);
            }
         }

         setSoftKeys(0, 1);
         needsRedraw = true;
      }

      if(stage == 1) {
         ++animTimer;
         // With cheats enabled, '*' (2048) sets the selected slot back to 0 in both buffers.
         if(cheatEnabled && (keyState & 2048) != 0) {
            bufferSix[hitCountRight] = 0;
            bufferEight[hitCountRight] = 0;
         }

         if((keyState & 16388) != 0) {
            if(count == 0) {
               // nextSlotTable holds four neighbours per slot: entry 0 for 16388, 1 for 131328, 3
               // for 65600 and 2 for 32784. Moving works only in the grid view.
               hitCountRight = nextSlotTable[hitCountRight * 4 + 0];
            }
         } else if((keyState & 131328) != 0) {
            if(count == 0) {
               hitCountRight = nextSlotTable[hitCountRight * 4 + 1];
            }
         } else if((keyState & 65600) != 0) {
            if(count == 0) {
               hitCountRight = nextSlotTable[hitCountRight * 4 + 3];
            }
         } else if((keyState & 32784) != 0) {
            if(count == 0) {
               hitCountRight = nextSlotTable[hitCountRight * 4 + 2];
            }
         } else if((keyState & 266272) != 0 && bufferSix[hitCountRight] != -2 && bufferSix[hitCountRight] != -3) {
            if(count == 0) {
               count = 1;
               bonusCounter = hitCountRight;
               // nextInt() & MAX_VALUE is never negative, so this picks one of two texts per slot,
               // e.g. 424 or 425 for slot 2.
               messageIndex = 420 + bonusCounter * 2 + ((random.nextInt() & Integer.MAX_VALUE) % 2 + 0);
               initMenu(-1, 1, 0);
               advanceLevelStep();
            } else {
               if(gameMode2 == 3 && bonusCounter == itemPrices.length - 1) {
                  bonusFlag = 6;
               }

               // advanceLevelStep stores level as the itemLevels value minus 5, so adding 5
               // restores it.
               beginLevel(level + 5, defaultLevel);
            }
         } else if((keyState & 8192) != 0) {
            if(count == 0) {
               cameraX = 1;
               paused2 = false;
               cameraY = levelIndex;
               // Screen 0 becomes current at the switch; 2 stays queued until screen 0 switches
               // again.
               enqueueCommand(0);
               enqueueCommand(2);
               hasQueuedCommands();
            } else {
               count = 0;
               initMenu(1, 3, 3);

               for(slot = 0; slot <= 5; ++slot) {
                  if(bufferSix[slot] == -1) {
                     sprites[12].initSprite(1, 16 + slot, true);
                  }
               }

               hasNewUnlock = false;
               gameMode = 0;
               bonusCounter = 0;
               frameCounter = -1;
               totalBonus = 0;
            }
         }

         if(bufferSix[hitCountRight] != -2 && bufferSix[hitCountRight] != -3) {
            setSoftKeys(0, 1);
         } else {
            setSoftKeys(-1, 1);
         }

         // Clearing every key mask makes each press act only once.
         keyState = heldFrames = releasedKeys = heldKeys = 0;
         needsRedraw = true;
      }

      if(stage == 2 && needsRedraw) {
         screenGraphics.setClip(0, 0, 240, 320);
         drawBackground(screenGraphics);
         if(count == 0) {
            drawSlots(screenGraphics);
            drawTitle(screenGraphics, texts[gameMode2 == 0?53:50]);
            sprites[13].drawTileFrames(screenGraphics, 17, 0, 275, 0, 0, 0);
            sprites[1].setCurrentIndex(1);
            String bonusText = formatNumber(bonus, 3, texts[525]);
            sprites[1].measureText(texts[69] + " " + bonusText);
            textWidth = SpriteSheet.maxLineWidth;
            // too wide for the screen: scroll the line
            if(textWidth > 240) {
               // Wider than 240 px, the line scrolls left 2 px per frame and restarts at the right
               // edge (240) once its whole width has left the screen.
               sprites[1].drawText(screenGraphics, texts[69] + "    " + formatNumber(bonus, 3, texts[525]), scrollX, 281, 20);
               scrollX -= 2;
               if(-scrollX > textWidth) {
                  scrollX = 240;
               }
            } else {
               sprites[1].drawText(screenGraphics, texts[69], 2, 281, 20);
               sprites[1].drawText(screenGraphics, formatNumber(bonus, 3, texts[525]), 238, 281, 24);
            }

            String label = texts[434];
            String valueText = "-";
            String hintText = "";
            if(bufferSix[hitCountRight] != -2 && bufferSix[hitCountRight] != -3) {
               if(bufferSix[hitCountRight] >= 1) {
                  // Six entries per difficulty: difficulty 1, slot 4 reads index 10.
                  valueText = formatNumber(levelCosts[difficulty * 6 + hitCountRight], 3, texts[525]) + " " + texts[139];
               }
            } else {
               label = texts[432];
               // A slot in state -2 or -3 shows the previous slot's itemSlots value, so slot 0
               // must never be in either state.
               valueText = formatNumber(itemSlots[hitCountRight - 1], 3, texts[525]) + " " + texts[433];
               hintText = texts[56 + hitCountRight - 1];
            }

            sprites[3].drawText(screenGraphics, label, 120, 223, 3);
            sprites[3].drawText(screenGraphics, valueText, 120, 243, 3);
            sprites[3].drawText(screenGraphics, hintText, 120, 263, 3);
            sprites[1].setCurrentIndex(3);
            sprites[1].drawText(screenGraphics, texts[56 + hitCountRight], 120, 203, 3);
            if(hasNewUnlock && animTimer >= 0 && animTimer < 65) {
               moveSnow();
               drawSnow(screenGraphics);
            }
         } else {
            drawTitle(screenGraphics, texts[63]);
            sprites[1].setCurrentIndex(0);
            sprites[1].drawWrappedText(screenGraphics, texts[56 + bonusCounter], 120, 56, 220, -1, -1, 3, 0, true);
            screenGraphics.setColor(8487297);
            screenGraphics.fillRect(62, 74, 127, 96);
            screenGraphics.setColor(16299043);
            screenGraphics.fillRect(58, 70, 125, 94);
            screenGraphics.setColor(16299043);
            screenGraphics.fillRect(60, 72, 121, 90);
            sprites[19].drawTileFrames(screenGraphics, bonusCounter, 120, 74, 0, 0, 0);
            sprites[3].setCurrentIndex(0);
            sprites[3].drawWrappedText(screenGraphics, texts[messageIndex], 120, 199, 230, -1, -1, 3, 0, true);
            sprites[1].drawWrappedText(screenGraphics, texts[64], 120, 240, 220, -1, -1, 3, 0, true);
            sprites[1].setCurrentIndex(1);
            sprites[1].drawText(screenGraphics, formatNumber(itemSlots[bonusCounter], 3, texts[525]) + " " + texts[139], 120, 260, 3);
            // The prompt is hidden on 2 of every 12 frames, which makes it blink.
            if(animTimer % 12 > 1) {
               sprites[3].setCurrentIndex(1);
               sprites[3].drawText(screenGraphics, texts[365], 120, 301, 33);
            }
         }

         if(bufferSix[hitCountRight] != -2 && bufferSix[hitCountRight] != -3) {
            flash = 0;
         } else {
            flash = -1;
         }

         drawSoftKeys(screenGraphics, true);
      }

      if(stage == 3) {
         saveRecords();
         System.gc();
         if(bitmapCache != null) {
            bitmapCache = (int[][])null;
         }
      }

   }

   /**
    * frameCounter starts at -1, so the first call gives step 0. Steps 0 to itemPrices[slot] - 1
    * take levels from itemLevels, step itemPrices[slot] is level 7, and the step after that ends
    * the slot.
    */
   public static final void advanceLevelStep() {
      ++frameCounter;
      // In mode 3 the last slot skips straight to its end.
      if(gameMode2 == 3 && bonusCounter == itemPrices.length - 1) {
         frameCounter = itemPrices[bonusCounter] + 1;
      }

      if(frameCounter > itemPrices[bonusCounter]) {
         frameCounter = -1;
         // The slot is cleared only when totalBonus reaches its itemSlots threshold. That also
         // turns the next slot from -2 into -3 so its unlock animation plays.
         if(bonusCounter <= 5 && totalBonus >= itemSlots[bonusCounter]) {
            bufferSix[bonusCounter] = 1;
            addPartScore(bonusCounter, totalBonus);
            if(bonusCounter < 5 && bufferSix[bonusCounter + 1] == -2) {
               bufferSix[bonusCounter + 1] = -3;
            }

            updateRecord(bonusCounter, difficulty, totalBonus);
         }

         if(bonusCounter == itemPrices.length - 1) {
            level = 7;
            defaultLevel = 8;
         }

      } else {
         // The first step of a slot not cleared before marks it 0 and saves.
         if(bufferSix[bonusCounter] < 1) {
            bufferSix[bonusCounter] = 0;
            saveRecords();
         }

         if(frameCounter == itemPrices[bonusCounter]) {
            level = 7;
            // laneColors has three entries per slot, one per difficulty.
            defaultLevel = (byte)(laneColors[bonusCounter * 3 + difficulty] - 1);
         } else {
            // The entries of all slots sit back to back. With itemPrices {3, 4}, slot 1 step 2
            // reads itemLevels[5] and audioData[5 * 3 + difficulty].
            int offset = 0;

            for(int i = 0; i < bonusCounter; ++i) {
               offset += itemPrices[i];
            }

            // Past the end of itemLevels, paused4 is set and level is left as it was.
            if(offset + frameCounter >= itemLevels.length) {
               paused4 = true;
            }

            if(frameCounter != -1 && !paused4) {
               level = itemLevels[offset + frameCounter] - 5;
               defaultLevel = (byte)(audioData[(offset + frameCounter) * 3 + difficulty] - 1);
            }

         }
      }
   }

   public static final void drawSlots(Graphics g) {
      sprites[20].setCurrentIndex(2);
      sprites[20].drawTileFrames(g, 6, 0, 34, 0, 0, 0);
      sprites[18].setCurrentIndex(1);
      sprites[18].drawTileFrames(g, 6, 0, 34, 0, 0, 0);

      int slot;
      for(slot = 0; slot <= 5; ++slot) {
         if(bufferSix[slot] == -2) {
            sprites[12].drawTileFrames(g, 7 + slot, 0, 34, 0, 0, 0);
         } else {
            sprites[18].setCurrentIndex(0);
            if(bufferSix[slot] >= 1 || bufferSix[slot] == 0 || bufferSix[slot] == -1) {
               sprites[18].drawTileFrames(g, slot, 0, 34, 0, 0, 0);
            }

            if(bufferSix[slot] >= 1) {
               sprites[12].drawTileFrames(g, 16 + slot, 0, 34, 0, 0, 0);
            }
         }

         if(bufferSix[slot] == -1) {
            sprites[12].drawSprite(g, 1, 100, 34, 0, 0, 0);
            sprites[12].advanceSprite(1, animateFlag);
         }

         if(bufferSix[slot] == -3) {
            if(!sprites[12].isSpriteFinished(0)) {
               sprites[12].drawSprite(g, 0, 100, 34, 0, 0, 0);
               sprites[12].advanceSprite(0, animateFlag);
            }

            // When the unlock animation ends, the slot becomes -1 and is saved at once.
            if(sprites[12].isSpriteFinished(0)) {
               hasNewUnlock = true;
               bufferSix[slot] = -1;
               saveRecords();
               sprites[12].initSprite(1, 16 + slot, true);
            }
         }
      }

      for(slot = 0; slot <= 5; ++slot) {
         if(slot == hitCountRight) {
            // The cursor frame alternates every three frames.
            sprites[20].setCurrentIndex(frameCounter2 / 3 % 2 == 0?1:0);
            sprites[20].drawTileFrames(g, slot, 0, 34, 0, 0, 0);
         }
      }

   }

   public static final void handleTextScreen(int stage) {
      if(stage == 0) {
         menuCursor2 = 0;
         initMenu(3, 1, 0);
         addMenuItem(texts[417], 0, true);
         addMenuItem(texts[418], 1, true);
         addMenuItem(texts[419], 2, true);
         if(menuChoice == 57) {
            setSoftKeys(0, 1);
         } else {
            setSoftKeys(0, -1);
         }

         needsRedraw = true;
      }

      if(stage == 1) {
         if((keyState & 131328) != 0) {
            selectNext();
            menuCursor2 = (menuCursor2 + 1) % itemCount;
            needsRedraw = true;
         } else if((keyState & 16388) != 0) {
            selectPrevious();
            // Adding itemCount - 1 instead of subtracting 1 keeps the result non-negative: cursor
            // 0 of 3 goes to 2.
            menuCursor2 = (menuCursor2 + itemCount - 1) % itemCount;
            needsRedraw = true;
         } else if((keyState & 266272) != 0) {
            // The menu position is stored as languageCode, which loadTexts maps 0 to /TEXTS, 1 to
            // /TEXTS1 and anything else to /TEXTS2.
            languageCode = menuCursor2;
            saveRecords();
            loadTexts();
            // When opened from screen 57 it returns there; otherwise menuChoice is reset and only
            // an already queued switch happens.
            if(menuChoice == 57) {
               enqueueCommand(57);
               hasQueuedCommands();
            } else {
               menuChoice = -1;
               hasQueuedCommands();
            }

            needsRedraw = false;
         } else if((keyState & 8192) != 0) {
            // Back works only when opened from screen 57, the only case where the right soft key
            // is shown.
            if(menuChoice == 57) {
               menuChoice = -1;
               needsRedraw = false;
               enqueueCommand(57);
               hasQueuedCommands();
            }

            needsRedraw = false;
         }

         keyState = heldFrames = releasedKeys = heldKeys = 0;
      }

      if(stage == 2 && needsRedraw) {
         drawBackground(screenGraphics);
         drawTitle(screenGraphics, texts[416]);
         drawMenu(screenGraphics, sprites[1], 120, 185, 30);
         drawSoftKeys(screenGraphics, true);
      }

      if(stage == 3) {
         clearMenu();
         state = null;
      }

   }

   /**
    * Reads exactly 526 UTF strings. If reading fails part way, the later entries stay null and the
    * error is only printed.
    */
   public static final void loadTexts() {
      if(languageCode == 0) {
         try {
            openResource("/TEXTS");
            if(texts != null) {
               texts = null;
            }

            texts = new String[526];

            for(int i = 0; i < 526; ++i) {
               texts[i] = readUtf();
            }
         } catch (Exception error) {
            Exception caught = error;
            error.printStackTrace();
         }

         lastOption = 0;
      } else if(languageCode == 1) {
         try {
            openResource("/TEXTS1");
            if(texts != null) {
               texts = null;
            }

            texts = new String[526];

            for(int i = 0; i < 526; ++i) {
               texts[i] = readUtf();
            }
         } catch (Exception error) {
            Exception caught = error;
            error.printStackTrace();
         }

         lastOption = 2;
      } else {
         try {
            openResource("/TEXTS2");
            if(texts != null) {
               texts = null;
            }

            texts = new String[526];

            for(int i = 0; i < 526; ++i) {
               texts[i] = readUtf();
            }
         } catch (Exception error) {
            Exception caught = error;
            error.printStackTrace();
         }

         lastOption = 1;
      }

   }

   // runs the given stage (0 init, 1 update, 2 draw, 3 exit) of the current screen
   public static final void dispatchCommand(int stage) {
      // This is reset on every stage call, so any other drawMode on sprite sheet 2 lasts only
      // until the next dispatch.
      if(sprites[2] != null && sprites[2].drawMode != 2) {
         sprites[2].drawMode = 2;
      }

      // The command at the queue head selects the screen. A value not listed, such as the -1 of an
      // unused entry, runs no stage.
      if(commandQueue[levelKind] == 6) {
         runPhase3(stage);
      } else if(commandQueue[levelKind] == 5) {
         onEvent(stage);
      } else if(commandQueue[levelKind] == 7) {
         updateState(stage);
      } else if(commandQueue[levelKind] == 8) {
         handleState(stage);
      } else if(commandQueue[levelKind] == 9) {
         runPhase(stage);
      } else if(commandQueue[levelKind] == 10) {
         processPhase(stage);
      } else if(commandQueue[levelKind] == 11) {
         handleState2(stage);
      } else if(commandQueue[levelKind] == 12) {
         runPhase2(stage);
      } else if(commandQueue[levelKind] == 0) {
         handleGameScreen2(stage);
      } else if(commandQueue[levelKind] == 1) {
         handleLoadingScreen(stage);
      } else if(commandQueue[levelKind] == 2) {
         handleOptionsMenu(stage);
      } else if(commandQueue[levelKind] == 3) {
         handleCreditsScreen(stage);
      } else if(commandQueue[levelKind] == 62) {
         mainMenu(stage);
      } else if(commandQueue[levelKind] == 72) {
         shopMenu(stage);
      } else if(commandQueue[levelKind] == 52) {
         loadScreen(stage);
      } else if(commandQueue[levelKind] == 53) {
         optionsMenu(stage);
      } else if(commandQueue[levelKind] == 54) {
         aboutScreen(stage);
      } else if(commandQueue[levelKind] == 55) {
         toggleMenu(stage);
      } else if(commandQueue[levelKind] == 56) {
         flagMenu(stage);
      } else if(commandQueue[levelKind] == 57) {
         soundMenu(stage);
      } else if(commandQueue[levelKind] == 58) {
         listMenu(stage);
      } else if(commandQueue[levelKind] == 59) {
         stripeMenu(stage);
      } else if(commandQueue[levelKind] == 60) {
         slotMenu(stage);
      } else if(commandQueue[levelKind] == 50) {
         handleSelectScreen(stage);
      } else if(commandQueue[levelKind] == 51) {
         handleGameScreen(stage);
      } else if(commandQueue[levelKind] == 63) {
         handleTitleScreen(stage);
      } else if(commandQueue[levelKind] == 83) {
         handleTeamSelect(stage);
      } else if(commandQueue[levelKind] == 84) {
         handleMainMenu(stage);
      } else if(commandQueue[levelKind] == 73) {
         handleLevelScreen(stage);
      } else if(commandQueue[levelKind] == 86) {
         handleTextScreen(stage);
      }

   }

   public static final void pauseGame() {
      // The flag makes repeated hide events leave the saved state alone. pendingCommand keeps
      // commandBase so resumeGame can restart it.
      if(!musicMuted) {
         musicMuted = true;
         frameTime = frameStart;
         if(phase != 17) {
            lastPaintTime = System.currentTimeMillis();
         }

         flags2 |= 2;
         pendingCommand = commandBase;
         stopPlayer();
         keyState = heldFrames = releasedKeys = heldKeys = 0;
      }
   }

   public static final void resumeGame() {
      if(musicMuted) {
         musicMuted = false;
         flags2 &= ~2;
         menuRefresh = true;
         needsRedraw = true;
         pendingRefresh = true;
         // On screens 5 to 12 and 51, when flash or pendingAction is 2, the screen is forced into
         // phase 17. The previous phase is kept in buttonCount and the loop drops to 12 frames per
         // second.
         if(commandQueue[levelKind] >= 5 && commandQueue[levelKind] <= 12 || commandQueue[levelKind] == 51) {
            if(flash != 2 && pendingAction != 2) {
               if(phase == 17) {
                  if(hasItemA || hasItemB || hasItemC) {
                     menuCursor = 1;
                  }
               } else if(phase == 16 || phase == 11) {
                  menuCursor = 0;
               }
            } else {
               setSoftKeys(0, 1);
               savedCommand = pendingCommand;
               setSoftKeys(0, 1);
               needsReturn = true;
               needsRedraw = true;
               fadeTicks = 12;
               buttonCount = phase;
               phase = 17;
               animateFlag = true;
               needsReturn = true;
            }
         } else if(commandQueue[levelKind] == 55 || commandQueue[levelKind] == 56 || commandQueue[levelKind] == 63 || counter == 1) {
            menuCursor = 1;
         }

         // Only pendingCommand 0 or 1 is restarted, after a 500 ms wait, and never while screen 0
         // is current. The -1 below marks nothing pending.
         if(pendingCommand == 0 || pendingCommand == 1) {
            try {
               Thread.sleep(500L);
            } catch (Exception ignored) {
               ;
            }

            if(commandQueue[levelKind] != 0) {
               queueMusic(pendingCommand, 0);
            }
         }

         pendingCommand = -1;
         keyState = heldFrames = releasedKeys = heldKeys = 0;
      }
   }

   public static final void releaseResources() {
      stopMusic();
      state = null;
      achievementFlags = null;
      System.gc();
   }

   // adds a screen command to the ring buffer of eight entries; false when full
   public static final boolean enqueueCommand(int command) {
      // One slot always stays empty so that head == tail means an empty queue, so at most seven
      // commands can wait. The & 7 wraps the index, e.g. tail 7 + 1 gives 0.
      if((queueTail + 1 & 7) == levelKind) {
         return false;
      } else {
         commandQueue[queueTail] = command;
         queueTail = ++queueTail & 7;
         return true;
      }
   }

   public static final int peekPrevCommand() {
      // Subtraction binds before &, so this reads entry (levelKind - 1) & 7; at head 0 that is
      // entry 7.
      return commandQueue[levelKind - 1 & 7];
   }

   public static final boolean hasQueuedCommands() {
      if(levelKind != queueTail) {
         // This only flags the switch. paintFrame runs the current screen's exit stage after this
         // frame's draw, then moves the head one entry.
         queueDirty = true;
         return true;
      } else {
         return false;
      }
   }

   public final void paintFrame(Graphics g) {
      // While bit 2 (paused) is set, nothing updates, key state included.
      if((flags2 & 2) == 0) {
         screenGraphics = g;

         try {
            this.updateKeyState();
            if(menuRefresh) {
               menuRefresh = false;
               needsRedraw = true;
            }

            // Two-step refresh: pendingRefresh becomes menuRefresh on the next frame, which then
            // forces needsRedraw, so a resume redraws on consecutive frames.
            if(pendingRefresh) {
               pendingRefresh = false;
               menuRefresh = true;
            }

            if(needsInit) {
               dispatchCommand(0);
               needsInit = false;
            }

            dispatchCommand(1);
            // Bit 1 is the run-loop flag. Once it is cleared for exit, update still runs but
            // nothing is drawn.
            if((flags2 & 1) == 0) {
               needsRedraw = false;
               return;
            }

            dispatchCommand(2);
            // Order matters: exit (3) of the old screen, then advance the head; needsInit makes
            // the next frame run init (0) of the new screen before its first update.
            if(queueDirty) {
               dispatchCommand(3);
               System.gc();
               queueDirty = false;
               needsInit = true;
               // The head moves one entry per switch, so commands queued together run one after
               // another, each needing its own hasQueuedCommands call.
               if(levelKind != queueTail) {
                  levelKind = ++levelKind & 7;
               }
            }

            ++frameCounter2;
            needsRedraw = false;
            this.clearKeyEdge();
            decayShake();
         } catch (Exception error) {
            System.out.println("--Err --- " + error);
            error.printStackTrace();
         }

         if(this.statusText.equals("")) {
            ;
         }
      }

   }

   public static final void setShake(int x, int y) {
      shakeX = x;
      shakeY = y;
   }

   // shake offsets flip sign each frame and shrink toward zero
   public static final void decayShake() {
      // Worked values: 3 becomes -2, then 1, then 0; -4 becomes 3, -2, 1, 0.
      if(shakeX != 0) {
         if(shakeX > 0) {
            shakeX = -1 * (shakeX - 1);
         } else {
            shakeX = -1 * (shakeX + 1);
         }
      }

      if(shakeY != 0) {
         if(shakeY > 0) {
            shakeY = -1 * (shakeY - 1);
         } else {
            shakeY = -1 * (shakeY + 1);
         }
      }

   }

   public RenderHost() {
      this.setFullScreenMode(true);
      levelKind = queueTail = 0;
      queueDirty = false;
      needsInit = true;
      commandQueue = new int[8];

      for(int i = 0; i < 8; ++i) {
         commandQueue[i] = -1;
      }

      lastTick = System.currentTimeMillis();
      frameCounter2 = 0;
      cameraX = 0;
      paused2 = false;
      cameraY = levelIndex;
      // Screen 0 runs first with 1 queued behind it; needsInit makes the first frame call its init
      // stage.
      enqueueCommand(0);
      enqueueCommand(1);
      loadConfig();
   }

   public final void run() {
      // In loader mode this thread runs musicLoop instead of the frame loop.
      if(isLoaderMode) {
         musicLoop();
      } else {
         flags2 |= 1;

         while((flags2 & 1) != 0) {
            frameStart = System.currentTimeMillis();
            // Bit 2 is set by pauseGame. It skips repainting but keeps the pacing and the exit
            // check running.
            if((flags2 & 2) == 0) {
               try {
                  this.repaint();
                  this.serviceRepaints();
               } catch (Throwable error) {
                  Throwable caught = error;
                  error.printStackTrace();
               }
            }

            try {
               lastTick = System.currentTimeMillis();
               frameDelta = lastTick - frameStart;
               // Paces frames to 1000 / fadeTicks ms. At 12 that is 83 ms, so a frame that took 30
               // ms sleeps 53 ms. A negative delta (clock stepped back) skips the sleep.
               if(frameDelta < (long)(1000 / fadeTicks) && frameDelta >= 0L) {
                  Thread.sleep((long)(1000 / fadeTicks) - frameDelta);
               }
            } catch (Exception ignored) {
               ;
            }

            if(AppHost.exitRequest != null) {
               // Bit 1 was set before the loop, so toggling clears it; paintFrame tests the same
               // bit.
               flags2 ^= 1;
               break;
            }
         }

         System.out.println("midlet_instance(run): " + GloftBFWH.instance);
         // The MIDlet is destroyed if an instance exists; otherwise the VM exits directly.
         if(GloftBFWH.instance != null) {
            GloftBFWH.instance.destroyApp(true);
         } else {
            System.exit(0);
         }

      }
   }

   public final void paint(Graphics g) {
      this.paintFrame(g);
   }

   public final void showNotify() {
      resumeGame();
   }

   public final void hideNotify() {
      // Sets the loop back to 12 frames per second (1000 / 12 ms each in run) before pausing.
      fadeTicks = 12;
      pauseGame();
   }

   protected final void keyPressed(int keyCode) {
      // A new press replaces both masks, so only the latest key counts as pressed.
      heldFrames = releasedKeys = this.mapKeyCode(keyCode);
      if(cheatEnabled) {
         // A wrong key restarts the sequence at the first code and is not rechecked as a first
         // code. Completing the sequence toggles cheatActive.
         if(cheatCodes[cheatIndex] == heldFrames) {
            ++cheatIndex;
            if(cheatIndex >= cheatCodes.length) {
               cheatIndex = 0;
               cheatActive = !cheatActive;
            }
         } else {
            cheatIndex = 0;
         }
      }

   }

   protected final void keyRepeated(int keyCode) {
      // -6 and -7 map to the soft-key bits 4096 and 8192. They are left out so that holding one
      // does not repeat its action.
      if(keyCode != -6 && keyCode != -7) {
         releasedKeys |= this.mapKeyCode(keyCode);
      }

   }

   protected final void keyReleased(int keyCode) {
      keyReleasedMask |= this.mapKeyCode(keyCode);
   }

   private void updateKeyState() {
      // Snapshot for this frame: heldKeys takes the repeat mask and keyState the press mask. Keys
      // released since the last frame are then removed from the live masks.
      heldKeys = releasedKeys;
      keyState = heldFrames;
      if(keyReleasedMask != 0) {
         heldFrames = releasedKeys &= ~keyReleasedMask;
      }

      keyReleasedMask = 0;
   }

   private void clearKeyEdge() {
      // A press is reported in only one frame: once the snapshot has seen its bits, the live press
      // mask is cleared.
      if((keyState & heldFrames) != 0) {
         heldFrames = 0;
      }

   }

   // maps a device key code to its input bit mask
   protected final int mapKeyCode(int keyCode) {
      // 48 to 57, 42 and 35 are the Canvas digit, star and pound key codes. Screens test unions of
      // these bits, e.g. 16388 = 16384 | 4 (code -1 or '2'), and 266272 = 262144 | 4096 | 32 (code
      // -5, -6 or '5').
      switch(keyCode) {
      case -7:
         return 8192;
      case -6:
         return 4096;
      case -5:
         return 262144;
      case -4:
         return 65536;
      case -3:
         return 32768;
      case -2:
         return 131072;
      case -1:
         return 16384;
      case 23:
         return 524288;
      case 24:
         return 1048576;
      case 35:
         return 1024;
      case 42:
         return 2048;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         return 0;
      }
   }

   static DataInputStream dataStream;
   static int bitCount;
   static int bytePos;
   static int bitPos;
   static int cacheA;
   static int cacheB;
   static int cacheC;
   static int cacheD;
   static int cacheE;

   /**
    * Closes any previous stream first. The leading slash makes the path absolute from the resource
    * root.
    */
   static final void openResource(String path) {
      try {
         if(dataStream != null) {
            dataStream.close();
         }

         dataStream = new DataInputStream("".getClass().getResourceAsStream(path));
      } catch (Exception ignored) {
         ;
      }

   }

   static final void closeDataFile() {
      // Resets the bit-reader state (bitCount -1) even if closing then fails.
      cacheA = cacheB = cacheC = cacheD = cacheE = 0;
      bitCount = -1;
      bytePos = bitPos = 0;
      if(dataStream != null) {
         try {
            dataStream.close();
            dataStream = null;
         } catch (IOException error) {
            IOException caught = error;
            error.printStackTrace();
         }

      }
   }
}
