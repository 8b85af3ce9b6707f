import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas whose drawing helpers assume a fixed 240x320 screen, with all shared state kept in static
 * fields.
 */
public final class RenderHost extends Canvas implements Runnable
{
  public static Random random = new Random();
  public static long gameStartTime;
  public static long lastFrameTime;
  public static int timeLimit = 22000;
  public static Image bufferImage;
  public static Graphics bufferGraphics;
  public static Image backImage;
  public static Graphics backGraphics;
  public static short[] shapeOutline;
  public static short[] borderPoints;
  public static int[] particleColors;
  public static int[] frameOffsets;
  public static int[] directionKeyMasks;
  public static int selectedIndex;
  public static int pendingKey;
  public static byte[][] levelData;
  public static byte[] levelBytes;
  public static int[] tileX;
  public static int[] tileY;
  public static short[][] scoreTable;
  public static int[] keyMasks;
  public static byte[] keyStates;
  public static int keyCount;
  public static int[] heldKeys;
  public static final int[] frameSequence;
  public static final int[] frameOffsetsX;
  public static final int[] actionKeyMasks;
  public static boolean paused;
  public static boolean vibrationEnabled;
  public static int gameState;
  public static SpriteSheet[] sprites;
  public static byte[][] tables;
  public static byte[][] levelTables;
  public static String[] texts;
  public static byte[][][] animationData;
  public static int[][] paletteData;
  public static int ticks;
  public static int level;
  public static boolean loaded;
  public static boolean running;
  public static boolean initialized;
  public static int cursorX;
  public static int cursorY;
  public static boolean firstRun;
  public static boolean gameOver;
  public static int score;
  public static long pauseTime;
  public static int lives;
  public static int stage;
  public static int[] bonusSteps;
  public static boolean bonusActive;
  public static byte difficulty;
  public static int comboCount;
  public static int comboTimer;
  public static String playerName;
  public static String messageText;
  public static int messageTimer;
  public static boolean newRecord;
  public static boolean recordSaved;
  public static int selectedSlot;
  public static boolean musicOn;
  public static boolean soundOn;
  public static int scrollX;
  public static int scrollY;
  public static int animationFrame;
  public static int targetX;
  public static int targetY;
  public static final int[] scoreThresholds;
  public static int thresholdIndex;
  public static byte mode;
  public static int timeLeft;
  public static int bonusScore;
  public static int timeBonus;
  public static int lifeBonus;
  public static int totalBonus;
  public static int[] colorsPerLevel;
  public static int[] spawnOrder;
  public static byte[] gemPattern;
  public static int[] rowSteps;
  public static int[] columnCounts;
  public static byte[] levelGemTypes;
  public static int boardWidth;
  public static int boardHeight;
  public static boolean boardReady;
  public static int hintTimer;
  public static int[] hintPositions;
  public static int hintX;
  public static int hintY;
  public static int pendingAction;
  public static int pendingState;
  public static int[] menuActions;
  public static int[] cursorOrder;
  public static String[] menuLabels;
  public static int menuCursor;
  public static int itemCount;
  public static int menuVisibleCount;
  public static int menuScroll;
  public static int menuLastEnabled;
  public static int menuNormalIndex;
  public static int menuSelectIndex;
  public static int[] tableValues;
  public static int titleOffset;
  public static int transitionStep;
  public static int lastCheck;
  public static long transitionStart;
  public static byte transitionType;
  public static int matchCount;
  public static int chainCount;
  public static int dropCount;
  public static int fallSpeed;
  public static int swapX1;
  public static int swapY1;
  public static int swapX2;
  public static int swapY2;
  public static boolean swapping;
  public static int swapFrame;
  public static int selectX;
  public static int selectY;
  public static int selectTimer;
  public static byte selectState;
  public static boolean hasSelection;
  public static boolean checkMatches;
  public static boolean removing;
  public static boolean refilling;
  public static boolean shuffling;
  public static int shuffleTimer;
  public static boolean bufferThree;
  public static boolean soundPlaying;
  public static short[] scrollOffsets;
  public static int[] levelScoreTargets;
  public static int[] bonusValues;
  public static Player player;
  public static int currentSound;
  public static int nextSound;
  public static int loopSound;
  public static int lastSound;
  public static int queuedSound;
  public static boolean soundLoaded;
  public static boolean musicPaused;
  public static String soundName;
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static int textHeight;
  public static int textSpeed;
  public static int textTimer;
  public static int textLine;
  public static int textLines;
  public static int[] particles;
  public static int particleCount;
  public static int zoomLevel;
  public static int zoomStep;
  public static int[] effectX;
  public static byte[] effectTypes;
  public static int[] effectY;
  public static int[] effectTimers;
  public static int[] effectColors;
  public static byte effectCount;
  public static byte effectMax;
  public static byte[] boardCells;
  public static byte[] boardFlags;
  public static byte[] boardMarks;
  public static byte boardState;
  public static byte initState;
  public static byte boardPhase;
  public static int[] columnHeights;
  public static int frameCounter;
  public static int tickRate;
  public static int[][] gridValues;
  public static int gridScale;
  public static byte[][] menuLayout;
  public static byte[] menuTopFrames;
  public static byte[] menuPressedFrames;
  public static byte[] menuDisabledFrames;
  public static byte[] menuFrameCounts;
  public static byte[][] menuSpacing;
  public static byte[] popupHeights;
  public static byte[] popupWidths;
  public static short[] popupY;
  public static byte[][] menuPadding;
  public static int[] statValues;
  public static int statIndex;
  public static long totalPlayTime;
  public static long sessionTime;
  public static long pauseStart;
  public static boolean timerRunning;
  public static boolean timerExpired;
  public static long lastUpdate;
  public static long currentTime;
  public static long elapsedTime;
  public static int frameCount;
  public static int fps;
  public static short[] tutorialData;
  public static short[] tutorialSteps;
  public static int tutorialPage;
  public static int tutorialStep;
  public static int tutorialTimer;
  public static boolean showTutorial;
  public static boolean tutorialDone;
  public static boolean tutorialSkipped;
  private static int tutorialCounter;
  public static final int[] coolColors;
  public static final int[] warmColors;
  public static int colorIndex;
  public static int colorTimer;
  public static int colorCycle;
  public static int flashTimer;
  public static int flashCount;
  public static final boolean[] stateFlags;
  public static Graphics screenGraphics;
  public static int repaintCount;
  public static long loopStart;
  public static long loopEnd;
  public static long sleepTime;
  public static long lastKeyTime;
  public static int[] storeSizes;
  public static int storeIndex;
  public static boolean storeLoaded;
  public static int previousState;
  public static int stateIndex;
  public static int nextState;
  public static boolean stateChanged;
  public static boolean stateEntered;
  public static int[] stateStack;
  public static int pressedKey;
  public static int releasedKey;
  public static int repeatKey;
  public static int repeatTimer;
  public static int keyHoldTime;
  public static boolean keyPressed;
  public static boolean keyReleased;
  public static boolean keyRepeat;
  public static int lastKey;
  public static int[] keyBuffer;
  public static boolean[] keyDown;
  public static int keyBufferHead;
  public static int keyBufferTail;
  public static int keyBufferSize;
  public static boolean inputLocked;
  String statusText = "";
  public static int shakeTimer;
  public static int shakeY;
  public static int shakeAmount;
  static DataInputStream input;
  static String[] lines;
  static int[] lineStarts;
  static int[] lineLengths;
  static int lineCount;
  static int currentLine;
  static int lineStep;
  static int readOffset;
  static int readLength;
  static int readPosition;
  static int wordStart;
  static int wordEnd;
  static int wordWidth;

  static {
    int[] barLayout = {16719971, 0, 308, 240, 1, 16777215, 0, 309, 240, 1, 16628713, 0, 310, 38, 6, 16743340, 38, 310, 202,
            6, 16743340, 0, 316, 38, 1, 16719971, 38, 316, 202, 1, 16628713, 0, 317, 38, 1, 16719971, 38, 317, 202,
            1, 16743340, 0, 318, 38, 2, 16743340, 38, 318, 202, 2};
    shapeOutline = new short[]{84, 170, 110, 167, 129, 175, 150, 177, 164, 209, 162, 230, 162, 267, 139, 286, 71, 282, 41, 283,
            35, 260, 36, 230, 40, 198, 55, 162};
    borderPoints = new short[]{37, 0, 49, 0, 112, 0, 119, 0, 194, 0, 212, 0, 239, 55, 239, 68, 239, 149, 239, 180, 239, 222,
            239, 229, 239, 302, 222, 319, 164, 319, 155, 319, 39, 319, 26, 319, 0, 311, 0, 304, 0, 271, 0, 266, 0,
            232, 0, 219, 0, 169, 0, 160, 0, 100, 0, 28};
    particleColors = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
    frameOffsets = new int[]{25, 31, 13, 19};
    directionKeyMasks = new int[]{16388, 131328, 32784, 65600, 262176};
    selectedIndex = -1;
    pendingKey = 0;
    scoreTable = new short[6][15];
    keyMasks = new int[]{16388, 131328, 32784, 65600, 262176};
    keyStates = new byte[5];
    frameSequence = new int[]{25, 26, 27, 28, 29, 30, 31};
    frameOffsetsX = new int[]{0, 37, 74, 0, 0, 37, 0};
    int[] frameFlips = {0, 1, 0, 1, 0, 1, 1};
    actionKeyMasks = new int[]{16388, 131328, 32784, 65600, 262176};
    vibrationEnabled = false;
    sprites = new SpriteSheet[75];
    tables = new byte[11][];
    levelTables = new byte[18][];
    animationData = new byte[28][][];
    paletteData = new int[9][];
    firstRun = true;
    gameOver = false;
    score = 0;
    bonusSteps = new int[]{1, 3, 4, 6};
    bonusActive = false;
    newRecord = false;
    recordSaved = false;
    animationFrame = 0;
    scoreThresholds = new int[]{200000, 250000, 300000, 350000, 400000, 500000};
    bonusScore = 0;
    timeBonus = 0;
    lifeBonus = 0;
    totalBonus = 0;
    colorsPerLevel = new int[]{3, 3, 3, 3, 4, 5};
    spawnOrder = new int[]{10, 11, 5, 7, 9, 6, 8, 7, 5, 11, 9, 8, 6, 10, 11, 7, 8, 9, 6, 10, 5};
    gemPattern = new byte[]{1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5,
            6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9};
    rowSteps = new int[]{2, 4, 2, 3, 3, 4, 3, 1};
    columnCounts = new int[]{5, 5, 5, 4};
    levelGemTypes = new byte[]{1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6, 6, 7, 8, 7, 8, 9};
    hintPositions = new int[]{2, 2, 1, 5, 3, 3, 4, 0, 0, 0, 3, 5, 1, 1, 4, 2, 3, 3, 5, 1, 3, 3, 0, 4};
    tableValues = new int[]{16341080, 16777215, 5801416};
    titleOffset = 83;
    transitionStep = 3;
    short[] scrollSteps = {80, 0, -10, 0};
    scrollOffsets = new short[]{-120, 0, -60, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -80, 0, -160, 0, -320};
    levelScoreTargets = new int[]{0, 1500000, 2500000, 3500000, 4500000, 5000000};
    bonusValues = new int[]{5000, 25000, 50000, 100000, 150000, 200000};
    player = null;
    currentSound = -1;
    nextSound = -1;
    loopSound = -1;
    lastSound = -1;
    queuedSound = -1;
    soundLoaded = false;
    particles = new int[150];
    zoomLevel = 1;
    zoomStep = 1;
    initState = 0;
    boardPhase = 0;
    tickRate = 60;
    gridScale = 2;
    menuLayout = new byte[][]{{1, 7, 15, 11, 19, 19, 23, 27}, {2, 0, 1}};
    menuTopFrames = new byte[]{1, 9, 17, 13, 21, 21, 25, 29};
    menuPressedFrames = new byte[]{1, 10, 18, 14, 22, 21, 25, 29};
    menuDisabledFrames = new byte[]{1, 8, 16, 12, 20, 20, 24, 28};
    menuFrameCounts = new byte[]{99, 1, 2, 1, 2, 2, 1, 1};
    byte[][] menuFrameSizes = {{8, 8, 8, 8, 8, -1, 8, 8}, {8, 8, 8}};
    menuSpacing = new byte[][]{{8, 14, 16, 14, 0, 0, 0, 0}, {63, 26, 30}};
    popupHeights = new byte[]{63, 90, 103};
    popupWidths = new byte[]{32, 48, 64};
    popupY = new short[]{133, 161, 175};
    menuPadding = new byte[][]{{0, 8, 8, 2, 6, 2, 2, 2}, {0, 0, 5}};
    statIndex = 0;
    totalPlayTime = 0L;
    sessionTime = 0L;
    pauseStart = 0L;
    timerRunning = false;
    timerExpired = false;
    frameCount = 0;
    fps = 0;
    tutorialData = new short[]{0, 0, 547, 296, 1, 2, 372, 212, 104, 5, 5, 820, 207, 138, 20, 4, 1109, 202, 193, 20};
    tutorialSteps = new short[]{3};
    tutorialPage = 0;
    tutorialStep = 0;
    tutorialTimer = 0;
    showTutorial = true;
    tutorialDone = false;
    tutorialSkipped = false;
    tutorialCounter = 0;
    coolColors = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
            3333617, 7598335, 5434879, 2280929, 11204351};
    warmColors = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792,
            16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
    colorIndex = 0;
    colorCycle = 7;
    flashCount = 0;
    stateFlags = new boolean[]{false, false, false, false, false, false, false, false, true, false, false, true};
    storeSizes = new int[]{1024, 8, 128, 128};
    storeIndex = 0;
    storeLoaded = false;
    lastKey = -1;
    keyBufferHead = 0;
    keyBufferTail = 0;
    keyBufferSize = 0;
    shakeAmount = 12;
    currentLine = -1;
    lineStep = 1;
    readOffset = 0;
    readLength = 0;
    readPosition = 0;
    wordStart = 0;
    wordEnd = 0;
    wordWidth = 0;
  }

  public static final void setSoftKeys(int leftIcon, int rightIcon) {
    if (pendingAction == leftIcon && pendingState == rightIcon) return;
    pendingAction = leftIcon;
    pendingState = rightIcon;
  }

  public static final void drawSoftKeys(Graphics g, boolean showButtons) {
    // A value of -1 or less hides the key. The left icon goes at x 0 and the right at x 230, both
    // at y 308 near the screen bottom.
    if (pendingAction > -1) sprites[4].drawFrame(g, pendingAction, 0, 308, 0, 0, 0);
    if (pendingState > -1) sprites[4].drawFrame(g, pendingState, 230, 308, 0, 0, 0);
  }

  // Sine of an angle in degrees, read from a quarter-wave table of 16-bit values in tables[0].
  public static final int lookupSin(int angle) {
    int value2;

    // Java's % keeps the sign of the dividend, so -30 % 360 is -30; adding 360 turns it into 330.
    if ((value2 = angle % 360) < 0) value2 += 360;
    // Each entry is two bytes, high byte first. The & 0xff stops the low byte from sign-extending,
    // and the short cast makes the pair a signed 16-bit value.
    if (value2 <= 90) return (short) (((int) (tables[0][value2 << 1] & 0xff) << 8) | tables[0][(value2 << 1) + 1] & 0xff);
    else if (value2 <= 180) return -(short) (((int) (tables[0][(180 - value2) << 1] & 0xff) << 8) | tables[0][((180 - value2) << 1) + 1] & 0xff);
    else if (value2 <= 270) return -(short) (((int) (tables[0][(value2 - 180) << 1] & 0xff) << 8) | tables[0][((value2 - 180) << 1) + 1] & 0xff);

    // This covers 271..359, read from the entry for 360 minus the angle; for example, 300 reads
    // entry 60.
    return (short) (((int) (tables[0][(360 - value2) << 1] & 0xff) << 8) | tables[0][((360 - value2) << 1) + 1] & 0xff);
  }

  /**
   * clearMenu runs first, so any earlier menu is dropped before the arrays are allocated again.
   */
  public static final void initMenu(int maxVisible, int picSelectIndex, int picNormalIndex) {
    clearMenu();

    menuActions = new int[20];
    cursorOrder = new int[20];
    menuLabels = new String[20];
    menuCursor = 0;
    itemCount = 0;
    menuVisibleCount = maxVisible;
    menuScroll = 0;
    menuNormalIndex = picNormalIndex;
    menuSelectIndex = picSelectIndex;

    // Animations 398 and 397 are the up and down scroll arrows drawn by drawMenu.
    sprites[8].setAnimation(399, 0, true);
    sprites[8].setAnimation(398, 1, true);
    sprites[8].setAnimation(397, 2, true);
  }

  public static final void clearMenu() {
    itemCount = 0;
    menuActions = null;
    cursorOrder = null;
    menuActions = null;

    // Requests collection of the released menu arrays.
    System.gc();
  }

  public static final void addMenuItem(String label, int action, boolean enabled) {
    // A boolean maps true to flag 0 and false to flag 2.
    addMenuItem(label, action, enabled ? 0 : 2);
  }

  public static final void addMenuItem(String label, int action, int enabled) {
    // The arrays hold 20 entries and are only allocated by initMenu, so items must be added after
    // initMenu and no more than 20 of them.
    menuLabels[itemCount] = label;
    menuActions[itemCount] = action;
    cursorOrder[itemCount] = enabled;
    ++itemCount;

    // menuLastEnabled ends up as one past the last item whose flag is not 1; selectPrevious
    // scrolls by it.
    if (enabled != 1) menuLastEnabled = itemCount;
  }

  public static final void selectPrevious() {
    if (itemCount <= 1) return;

    // Adding itemCount before the modulo keeps the result non-negative; with 5 items, cursor 0
    // goes to 4.
    menuCursor = (menuCursor + itemCount - 1) % itemCount;
    if (menuVisibleCount > 0 && menuVisibleCount < itemCount) {
      // Landing on the last item not flagged 1 scrolls so the window ends on it. Otherwise one row
      // above the cursor stays visible.
      if (menuCursor == menuLastEnabled - 1) menuScroll = menuLastEnabled - menuVisibleCount;
      else if (menuCursor < menuScroll + 1) menuScroll = menuCursor - 1;
      if (menuScroll < 0) menuScroll = 0;
    }
  }

  public static final void selectNext() {
    if (itemCount <= 1) return;

    // The modulo wraps the cursor from the last item back to 0.
    menuCursor = (menuCursor + 1) % itemCount;
    // Scrolling applies only when a window size is set and the list is longer than it.
    if (menuVisibleCount <= 0 || menuVisibleCount >= itemCount) return;

    if (menuCursor == 0) menuScroll = 0;
    else if (menuCursor > menuScroll + menuVisibleCount - 2) menuScroll = (menuCursor - menuVisibleCount + 2);
    // This clamps so the window never runs past the last item.
    if (menuScroll > itemCount - menuVisibleCount) menuScroll = itemCount - menuVisibleCount;
  }

  public static final void drawMenu(Graphics g, SpriteSheet ss, int x, int y, int menuTextDistance) {
    // The sheet's current index is changed per row and restored at the end, so the caller's
    // setting is kept.
    int colObjIndex = ss.getCurrentIndex();
    int lines = itemCount;
    if (menuVisibleCount > 0 && menuVisibleCount < itemCount) lines = menuVisibleCount;
    // This centres the visible rows around y. For example, 3 rows 20 apart start at offset -20,
    // giving y-20, y and y+20 (integer division).
    int offset = -(lines - 1) * menuTextDistance / 2;

    for (int i = menuScroll; i < menuScroll + lines; ++i) {
      if (i == menuCursor) ss.setCurrentIndex(menuSelectIndex);
      else ss.setCurrentIndex(menuNormalIndex);
      // Items flagged 3 always use index 2, whatever the cursor position.
      if (cursorOrder[i] == 3) ss.setCurrentIndex(2);

      ss.measureText(menuLabels[i]);

      if (i == menuScroll + 2 && stateStack[stateIndex] == 57) ss.drawText(g, menuLabels[i], x, y + offset, 3);
      else ss.drawText(g, menuLabels[i], x, y + offset, 3);

      // The flag picks the icon right of the label: 2 and 1 draw fixed frames, and 3 draws
      // animation 396 only while initState is 0.
      if (cursorOrder[i] == 2) {
        sprites[12].drawFrame(g, 3, x + SpriteSheet.maxLineWidth / 2 + 16, y + offset + 0, 0, 0, 0);
      } else if (cursorOrder[i] == 1) {
        sprites[12].drawFrame(g, 0, x + SpriteSheet.maxLineWidth / 2 + 15, y + offset + 0, 0, 0, 0);
      } else if (cursorOrder[i] == 3 && initState == 0) {
        sprites[12].drawAnimation(g, 396, x + SpriteSheet.maxLineWidth / 2 + 16, y + offset + 0, 0, 0, 0);
        sprites[12].updateAnimation(396, bufferThree);
      }

      // State 73 shows no cursor markers and no scroll arrows.
      if (i == menuCursor && stateStack[stateIndex] != 73) {
        sprites[16].drawFrame(g, 0, x - SpriteSheet.maxLineWidth / 2 - 18, y + offset + 0, 0, 0, 0);

        // The right-hand marker is left out in state 59 for items not flagged 0, and for items
        // flagged 3 while their animated icon is shown.
        if ((stateStack[stateIndex] != 59 || cursorOrder[i] == 0) && (cursorOrder[i] != 3 || initState != 0)) {
          sprites[16].drawFrame(g, 0, x + SpriteSheet.maxLineWidth / 2 + 18, y + offset + 0, 0, 0, 0);
        }
      }
      offset += menuTextDistance;
    }

    if (stateStack[stateIndex] != 73) {
      // State 60 always shows both arrows. Otherwise the up arrow needs rows hidden above and the
      // down arrow needs rows hidden below.
      if (stateStack[stateIndex] == 60) {
        sprites[8].drawAnimation(g, 398, 120, y - lines * menuTextDistance / 2 - 2, 0, 0, 0);
        sprites[8].updateAnimation(398, bufferThree);

        sprites[8].drawAnimation(g, 397, 120, y + lines * menuTextDistance / 2 + 2, 0, 0, 0);
        sprites[8].updateAnimation(397, bufferThree);
      } else {
        if (menuScroll > 0) {
          sprites[8].drawAnimation(g, 398, 120, y - lines * menuTextDistance / 2 - 2, 0, 0, 0);
          sprites[8].updateAnimation(398, bufferThree);
        }

        if (menuScroll + lines < itemCount && menuScroll != -1) {
          sprites[8].drawAnimation(g, 397, 120, y + lines * menuTextDistance / 2 + 2, 0, 0, 0);
          sprites[8].updateAnimation(397, bufferThree);
        }
      }
    }

    ss.setCurrentIndex(colObjIndex);
  }

  public static final void drawTitle(Graphics g, String title) {
    // shakeY shifts every title element vertically by the same amount.
    sprites[13].drawFrame(g, 7, 0, 0 + shakeY, 0, 0, 0);

    sprites[1].setCurrentIndex(1);
    sprites[1].drawTextBox(g, title, 120, 27 + shakeY, 240, -1, -1, 3, 0, true);

    // The ornaments sit 24 pixels beyond half of SpriteSheet.maxLineWidth on each side of the
    // centre at x 120.
    sprites[16].drawFrame(g, 3, 120 - SpriteSheet.maxLineWidth / 2 - 24, 25 + shakeY, 0, 0, 0);
    sprites[16].drawFrame(g, 3, 120 + SpriteSheet.maxLineWidth / 2 + 24, 25 + shakeY, 0, 0, 0);
  }

  public static final void drawBackground(Graphics g) {
    sprites[15].drawFrame(g, 0, 0, 0, 0, 0, 0);
  }

  public static final void drawBand(Graphics g, int y, int ys, boolean fillBlack) {
    // The clip confines the full-screen background to the band. Afterwards the clip is reset to
    // the whole 240x320 screen, not to whatever clip was set before.
    g.setClip(0, y, 240, ys);

    drawBackground(g);
    g.setColor(0);
    // These are black 5-pixel lines on the band's top and bottom edges; a band under 10 pixels
    // tall makes them overlap.
    g.fillRect(0, y, 240, 5);
    g.fillRect(0, y + ys - 5, 240, 5);

    g.setClip(0, 0, 240, 320);
  }

  // Stripes of 18 pixels slide in from alternating sides as lastCheck grows.
  public static final void drawTransition(Graphics g) {
    // Once lastCheck reaches 20, nothing more is drawn; from 10 on, sx is at least 255, so every
    // stripe already covers the full width.
    if (lastCheck >= 20) return;

    // lastCheck runs 0..19, and sx = 5 + 25 * lastCheck (0 gives 5, 9 gives 230, 19 gives 480).
    // The loop draws 18 stripes of 18 pixels down the 320-pixel screen.
    for (int i = 0, sx = 5 + lastCheck * 25, y = 0; y < 320; y += 18, ++i) {
      // Even stripes end at sx, sliding in from the left; odd stripes start at 240 - sx, sliding
      // in from the right. Colours cycle through the three tableValues entries.
      drawHeaderBar(g, i % 3, (i & 1) == 0 ? sx - 240 : 240 - sx, y, 240,
              (i & 1) == 0 ? sx : 240 - sx);
    }
  }

  /**
   * col must be 0..2 because tableValues has three colours. The icon is drawn at x = il, at the
   * bar's vertical middle (18 / 2 = 9).
   */
  public static final void drawHeaderBar(Graphics g, int col, int x, int y, int lx, int il) {
    g.setColor(tableValues[col]);
    g.fillRect(x, y, lx, 18);

    sprites[8].drawFrame(g, 2, il, y + 9, 0, 0, 0);
  }
}
