import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose drawing helpers assume a fixed 240x320 screen, with all shared state kept in static
 * fields.
 */
public final class RenderHost extends Canvas implements Runnable {
  public static Random random = new Random();
  public static long musicStartTime;
  public static long frameTime;
  public static int delay2 = 22000;
  public static Image bgImage;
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
  public static byte[] byteBuffer;
  public static int[] enemyData;
  public static int[] bulletData;
  public static short[][] enemies;
  public static int[] flagTable;
  public static byte[] soundData;
  public static int counter;
  public static int[] cellValues;
  public static final int[] colorTable2;
  public static final int[] colorTable3;
  public static final int[] colors;
  public static boolean paused;
  public static boolean vibrationEnabled;
  public static int cursor;
  public static SpriteSheet[] sprites;
  public static byte[][] levelData;
  public static byte[][] byteTableB;
  public static String[] texts;
  public static byte[][][] levelData2;
  public static int[][] levelIntRecords;
  public static int loaderState;
  public static int loaderLevel;
  public static boolean loadingGame;
  public static boolean isPaused;
  public static boolean loaderDrawn;
  public static int splashFrames;
  public static int gameMode;
  public static boolean showIntro;
  public static boolean cheatEnabled;
  public static int timer;
  public static long lastUpdateTime;
  public static int level;
  public static int hitCount;
  public static int[] bulletSlots;
  public static boolean hasSave;
  public static byte difficulty;
  public static int barA;
  public static int barB;
  public static String headline;
  public static String infoText;
  public static int resultsPage;
  public static boolean key2Pressed;
  public static boolean recordSaved;
  public static int stageIndex;
  public static boolean isContinue;
  public static boolean isGameOver;
  public static int coinCount;
  public static int chosen;
  public static int resultsOffsetY;
  public static int coins;
  public static int ammo;
  public static final int[] itemSlots;
  public static int bonusCounter;
  public static byte defaultLevel;
  public static int frameCounter;
  public static int totalScore;
  public static int bonus;
  public static int totalBonus;
  public static int animTimer;
  public static int[] itemPrices;
  public static int[] stepGames;
  public static byte[] stepLevels;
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
  public static int leftSoftKey;
  public static int rightSoftKey;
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
  public static int delay;
  public static long lastCheck;
  public static byte levelIndex;
  public static int matchCount;
  public static int chainCount;
  public static int dropCount;
  public static int fallSpeed;
  public static int swapX1;
  public static int swapY1;
  public static int swapX2;
  public static int swapY2;
  public static boolean hasBonus;
  public static int swapFrame;
  public static int selectX;
  public static int selectY;
  public static int selectTimer;
  public static byte lives;
  public static boolean rebuildPauseMenu;
  public static boolean quitConfirmOpen;
  public static boolean exitConfirmOpen;
  public static boolean restartConfirmOpen;
  public static boolean showingHelp;
  public static int bubbleFrame;
  public static boolean animateFlag;
  public static boolean levelStarted;
  public static short[] pathPoints;
  public static int[] targetTimes;
  public static int[] targetScores;
  public static Player musicPlayer;
  public static int pendingTrack;
  public static int pendingLoops;
  public static int commandBase;
  public static int pendingCommand;
  public static int savedCommand;
  public static boolean isLoaderMode;
  public static boolean musicOn;
  public static String scrollText;
  public static int scrollX2;
  public static int scrollY;
  public static int scrollLength;
  public static int scrollCharWidth;
  public static int scrollOffset;
  public static int scrollDrawOffset;
  public static int scrollCharIndex;
  public static int scrollHeight;
  public static int[] scrollFontTable;
  public static int particleCount;
  public static int creditsOffset;
  public static int dialogIndex;
  public static int[] bestScores;
  public static byte[] flags;
  public static int[] levelCosts;
  public static int[] partScores;
  public static int[] bestTimes;
  public static byte playMode;
  public static byte stateE;
  public static byte[] bufferSix;
  public static byte[] bufferEight;
  public static byte[] bufferThree;
  public static byte stateC;
  public static byte initState;
  public static byte stateB;
  public static int[] rowBuffer;
  public static int lastColor;
  public static int snowCount;
  public static int[][] bitmapCache;
  public static int speedRange;
  public static byte[][] colorTable;
  public static byte[] soundOnHit;
  public static byte[] soundOnFire;
  public static byte[] soundOnDeath;
  public static byte[] scoreValues;
  public static byte[][] entityHeights;
  public static byte[] popupHeights;
  public static byte[] halfWidths;
  public static short[] jumpHeights;
  public static byte[][] entityOffsets;
  public static int[] statValues;
  public static int statIndex;
  public static long totalPlayTime;
  public static long sessionTime;
  public static long pauseStart;
  public static boolean hitFlag;
  public static boolean prevHitFlag;
  public static long lastUpdate;
  public static long currentTime;
  public static long elapsedTime;
  public static int frameCount;
  public static int fps;
  public static short[] levelObjects;
  public static short[] trackPatternB;
  public static int bounceCount;
  public static int offsetX;
  public static int offsetY;
  public static boolean isIntroShown;
  public static boolean isCleared;
  public static boolean isHolding;
  private static int tickTimer;
  public static final int[] backdropColors;
  public static final int[] paletteAlt;
  public static int colorIndex;
  public static int colorTimer;
  public static int colorCycle;
  public static int flashTimer;
  public static int flashCount;
  public static final boolean[] locked;
  public static Graphics screenGraphics;
  public static int flags2;
  public static long loopStart;
  public static long loopEnd;
  public static long sleepTime;
  public static long lastKeyTime;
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
  static DataInputStream dataStream;
  static String[] configNames;
  static int[] configValues;
  static int[] entryTable;
  static int entryCount;
  static int bitCount;
  static int bytePos;
  static int bitPos;
  static int cacheA;
  static int cacheB;
  static int cacheC;
  static int cacheD;
  static int cacheE;
  public static int counterAT;
  public static int bufferPos;
  public static int pausedPhase;
  public static int phase;
  public static int pendingState;
  public static int animationDelay;
  public static int animTicks;
  public static int levelSlot;
  public static int levelNo;
  public static int bonusFlag;
  public static int gameMode2;
  public static int scrollFontSaved;
  public static long startTime;
  public static long lastPaintTime;
  public static long frameStart;
	public static int avatar;
	public static int lastLevel;
    public static int introVariant;
    public static int[] lanePositions;
	public static long timerStart;
	public static int[] coordTable;
	public static int subState;
	public static boolean soundEnabled;
	public static int tickCount;
	public static long lastTime;
	public static long durationTime;
	private static final int LANE_PTS = 640;
    public static boolean inputBlocked;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean gamePaused;
    public static int menuIndex;
    public static boolean redrawNeeded;
    public static boolean running;
    public static int keyCode;
    public static long lastFrameTime;
    public static int frameDelay;
    public static int[] highScores;
    public static int lastEventId;
    /**
     * This is the length of state as allocated at step 0; the highest unit field, 969 + 12·8 + 7 =
     * 1072, fits inside it.
     */
    public static final int STATE_FIELD_COUNT = 1450;
    public static int[] intTable;
    public static int pressedKeys;
    public static boolean optionFlag;
    public static byte byteFlag;
    public static int scrollStep;
  public static long idleFrame;
  public static int idleDelay = 22000;
    public static int difficulty2;
    public static boolean paused4;
    public static boolean dirty;
    public static int lastCameraY;
    public static long timestamp;
    public static final byte  STATE_IDLE               = 0;
    public static final byte  STATE_WALKING            = 1;
    public static final byte  STATE_KICKING            = 2;
    public static final byte  STATE_RECOVERING         = 3;
    public static final byte  STATE_BALL_LOST          = 5;
    public static final byte  STATE_INTRO              = 6;
    public static final byte  STATE_LEVEL_CLEAR        = 7;
	public static int[] valueTable;
	public static int gaugeValue;
	public static int gaugeMax;
	public static int gaugeStep;
	public static int gaugeTimer;
    public static int stripeIndex;
    public static int stripeStep;
    public static int stripeHeight;
    public static int stripeStart;
    public static int langOffset;
    public static int counterAS;
    public static long splashStart;
	public static int stripeThickness;
	public static int stripeStyle;
    public static int[] intBuffer;
    public static boolean settingEnabled;
    public static int frameTicks;
    public static int screenStep;
    public static int loadStep;
    public static int[] menuValues;
    public static int menuCount;
   public static int counterAR;
   public static int counterAU;
   public static int counterAV;
   public static int counterAX;
   public static long lastTick;
   public static long frameDelta;
	public static Graphics bufferGraphics;
	public static int tableIndex;
	public static int[] auxTable;
	public static int auxX;
	public static int auxY;
	public static int auxZ;
	public static byte stateByte;
	public static int stateValue;
	public static int stateLimit;


  static {
    int[] barLayout = {16719971, 0, 308, 240, 1, 16777215, 0, 309, 240, 1, 16628713, 0, 310, 38, 6, 16743340, 38, 310, 202,
            6, 16743340, 0, 316, 38, 1, 16719971, 38, 316, 202, 1, 16628713, 0, 317, 38, 1, 16719971, 38, 317, 202,
            1, 16743340, 0, 318, 38, 2, 16743340, 38, 318, 202, 2};
    shortTableA = new short[]{84, 170, 110, 167, 129, 175, 150, 177, 164, 209, 162, 230, 162, 267, 139, 286, 71, 282, 41, 283,
            35, 260, 36, 230, 40, 198, 55, 162};
    shortTable = new short[]{37, 0, 49, 0, 112, 0, 119, 0, 194, 0, 212, 0, 239, 55, 239, 68, 239, 149, 239, 180, 239, 222,
            239, 229, 239, 302, 222, 319, 164, 319, 155, 319, 39, 319, 26, 319, 0, 311, 0, 304, 0, 271, 0, 266, 0,
            232, 0, 219, 0, 169, 0, 160, 0, 100, 0, 28};
    intTableA = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
    indexTable2 = new int[]{25, 31, 13, 19};
    columnHeights = new int[]{16388, 131328, 32784, 65600, 262176};
    count2 = -1;
    count3 = 0;
    enemies = new short[6][15];
    flagTable = new int[]{16388, 131328, 32784, 65600, 262176};
    soundData = new byte[5];
    colorTable2 = new int[]{25, 26, 27, 28, 29, 30, 31};
    colorTable3 = new int[]{0, 37, 74, 0, 0, 37, 0};
    int[] frameFlips = {0, 1, 0, 1, 0, 1, 1};
    colors = new int[]{16388, 131328, 32784, 65600, 262176};
    vibrationEnabled = false;
    sprites = new SpriteSheet[75];
    levelData = new byte[11][];
    byteTableB = new byte[18][];
    levelData2 = new byte[28][][];
    levelIntRecords = new int[9][];
    showIntro = true;
    cheatEnabled = false;
    timer = 0;
    bulletSlots = new int[]{1, 3, 4, 6};
    hasSave = false;
    key2Pressed = false;
    recordSaved = false;
    resultsOffsetY = 0;
    itemSlots = new int[]{200000, 250000, 300000, 350000, 400000, 500000};
    totalScore = 0;
    bonus = 0;
    totalBonus = 0;
    animTimer = 0;
    itemPrices = new int[]{3, 3, 3, 3, 4, 5};
    stepGames = new int[]{10, 11, 5, 7, 9, 6, 8, 7, 5, 11, 9, 8, 6, 10, 11, 7, 8, 9, 6, 10, 5};
    stepLevels = new byte[]{1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5,
            6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9};
    bonusValues = new int[]{2, 4, 2, 3, 3, 4, 3, 1};
    enemyCounts = new int[]{5, 5, 5, 4};
    laneColors = new byte[]{1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6, 6, 7, 8, 7, 8, 9};
    nextSlotTable = new int[]{2, 2, 1, 5, 3, 3, 4, 0, 0, 0, 3, 5, 1, 1, 4, 2, 3, 3, 5, 1, 3, 3, 0, 4};
    tableValues = new int[]{16341080, 16777215, 5801416};
    titleOffset = 83;
    transitionStep = 3;
    short[] scrollSteps = {80, 0, -10, 0};
    pathPoints = new short[]{-120, 0, -60, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -80, 0, -160, 0, -320};
    targetTimes = new int[]{0, 1500000, 2500000, 3500000, 4500000, 5000000};
    targetScores = new int[]{5000, 25000, 50000, 100000, 150000, 200000};
    musicPlayer = null;
    pendingTrack = -1;
    pendingLoops = -1;
    commandBase = -1;
    pendingCommand = -1;
    savedCommand = -1;
    isLoaderMode = false;
    scrollFontTable = new int[150];
    creditsOffset = 1;
    dialogIndex = 1;
    initState = 0;
    stateB = 0;
    snowCount = 60;
    speedRange = 2;
    colorTable = new byte[][]{{1, 7, 15, 11, 19, 19, 23, 27}, {2, 0, 1}};
    soundOnHit = new byte[]{1, 9, 17, 13, 21, 21, 25, 29};
    soundOnFire = new byte[]{1, 10, 18, 14, 22, 21, 25, 29};
    soundOnDeath = new byte[]{1, 8, 16, 12, 20, 20, 24, 28};
    scoreValues = new byte[]{99, 1, 2, 1, 2, 2, 1, 1};
    byte[][] menuFrameSizes = {{8, 8, 8, 8, 8, -1, 8, 8}, {8, 8, 8}};
    entityHeights = new byte[][]{{8, 14, 16, 14, 0, 0, 0, 0}, {63, 26, 30}};
    popupHeights = new byte[]{63, 90, 103};
    halfWidths = new byte[]{32, 48, 64};
    jumpHeights = new short[]{133, 161, 175};
    entityOffsets = new byte[][]{{0, 8, 8, 2, 6, 2, 2, 2}, {0, 0, 5}};
    statIndex = 0;
    totalPlayTime = 0L;
    sessionTime = 0L;
    pauseStart = 0L;
    hitFlag = false;
    prevHitFlag = false;
    frameCount = 0;
    fps = 0;
    levelObjects = new short[]{0, 0, 547, 296, 1, 2, 372, 212, 104, 5, 5, 820, 207, 138, 20, 4, 1109, 202, 193, 20};
    trackPatternB = new short[]{3};
    bounceCount = 0;
    offsetX = 0;
    offsetY = 0;
    isIntroShown = true;
    isCleared = false;
    isHolding = false;
    tickTimer = 0;
    backdropColors = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
            3333617, 7598335, 5434879, 2280929, 11204351};
    paletteAlt = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792,
            16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
    colorIndex = 0;
    colorCycle = 7;
    flashCount = 0;
    locked = new boolean[]{false, false, false, false, false, false, false, false, true, false, false, true};
    cheatCodes = new int[]{1024, 8, 128, 128};
    cheatIndex = 0;
    cheatActive = false;
    menuChoice = -1;
    languageCode = 0;
    menuCursor2 = 0;
    lastOption = 0;
    fadeTicks = 12;
    bitCount = -1;
    bytePos = 1;
    bitPos = 0;
    cacheA = 0;
    cacheB = 0;
    cacheC = 0;
    cacheD = 0;
    cacheE = 0;
  }


  public static final void setSoftKeys(int leftIcon, int rightIcon) {
    if (leftSoftKey == leftIcon && rightSoftKey == rightIcon) return;
    leftSoftKey = leftIcon;
    rightSoftKey = rightIcon;
  }


  public static final void drawSoftKeys(Graphics g, boolean showButtons) {
    // A value of -1 or less hides the key. The left icon goes at x 0 and the right at x 230, both
    // at y 308 near the screen bottom.
    if (leftSoftKey > -1) sprites[4].drawTileFrames(g, leftSoftKey, 0, 308, 0, 0, 0);
    if (rightSoftKey > -1) sprites[4].drawTileFrames(g, rightSoftKey, 230, 308, 0, 0, 0);
  }


  // Cosine of an angle in degrees, times 4096, read from a quarter-wave table of 16-bit values in
  // levelData[0]; the sine of a is lookupCos(90 - a).
  public static final int lookupCos(int angle) {
    int degrees;

    // Java's % keeps the sign of the dividend, so -30 % 360 is -30; adding 360 turns it into 330.
    if ((degrees = angle % 360) < 0) degrees += 360;
    // Each entry is two bytes, high byte first. The & 0xff stops the low byte from sign-extending,
    // and the short cast makes the pair a signed 16-bit value.
    if (degrees <= 90) return (short) (((levelData[0][degrees << 1] & 0xff) << 8) | levelData[0][(degrees << 1) + 1] & 0xff);
    else if (degrees <= 180) return -(short) (((levelData[0][(180 - degrees) << 1] & 0xff) << 8) | levelData[0][((180 - degrees) << 1) + 1] & 0xff);
    else if (degrees <= 270) return -(short) (((levelData[0][(degrees - 180) << 1] & 0xff) << 8) | levelData[0][((degrees - 180) << 1) + 1] & 0xff);

    // This covers 271..359, read from the entry for 360 minus the angle; for example, 300 reads
    // entry 60.
    return (short) (((levelData[0][(360 - degrees) << 1] & 0xff) << 8) | levelData[0][((360 - degrees) << 1) + 1] & 0xff);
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
    sprites[8].initSprite(399, 0, true);
    sprites[8].initSprite(398, 1, true);
    sprites[8].initSprite(397, 2, true);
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

      if (i == menuScroll + 2 && commandQueue[levelKind] == 57) ss.drawText(g, menuLabels[i], x, y + offset, 3);
      else ss.drawText(g, menuLabels[i], x, y + offset, 3);

      // The flag picks the icon right of the label: 2 and 1 draw fixed frames, and 3 draws
      // animation 396 only while initState is 0.
      if (cursorOrder[i] == 2) {
        sprites[12].drawTileFrames(g, 3, x + SpriteSheet.maxLineWidth / 2 + 16, y + offset + 0, 0, 0, 0);
      } else if (cursorOrder[i] == 1) {
        sprites[12].drawTileFrames(g, 0, x + SpriteSheet.maxLineWidth / 2 + 15, y + offset + 0, 0, 0, 0);
      } else if (cursorOrder[i] == 3 && initState == 0) {
        sprites[12].drawSprite(g, 396, x + SpriteSheet.maxLineWidth / 2 + 16, y + offset + 0, 0, 0, 0);
        sprites[12].advanceSprite(396, animateFlag);
      }

      // State 73 shows no cursor markers and no scroll arrows.
      if (i == menuCursor && commandQueue[levelKind] != 73) {
        sprites[16].drawTileFrames(g, 0, x - SpriteSheet.maxLineWidth / 2 - 18, y + offset + 0, 0, 0, 0);

        // The right-hand marker is left out in state 59 for items not flagged 0, and for items
        // flagged 3 while their animated icon is shown.
        if ((commandQueue[levelKind] != 59 || cursorOrder[i] == 0) && (cursorOrder[i] != 3 || initState != 0)) {
          sprites[16].drawTileFrames(g, 0, x + SpriteSheet.maxLineWidth / 2 + 18, y + offset + 0, 0, 0, 0);
        }
      }
      offset += menuTextDistance;
    }

    if (commandQueue[levelKind] != 73) {
      // State 60 always shows both arrows. Otherwise the up arrow needs rows hidden above and the
      // down arrow needs rows hidden below.
      if (commandQueue[levelKind] == 60) {
        sprites[8].drawSprite(g, 398, 120, y - lines * menuTextDistance / 2 - 2, 0, 0, 0);
        sprites[8].advanceSprite(398, animateFlag);

        sprites[8].drawSprite(g, 397, 120, y + lines * menuTextDistance / 2 + 2, 0, 0, 0);
        sprites[8].advanceSprite(397, animateFlag);
      } else {
        if (menuScroll > 0) {
          sprites[8].drawSprite(g, 398, 120, y - lines * menuTextDistance / 2 - 2, 0, 0, 0);
          sprites[8].advanceSprite(398, animateFlag);
        }

        if (menuScroll + lines < itemCount && menuScroll != -1) {
          sprites[8].drawSprite(g, 397, 120, y + lines * menuTextDistance / 2 + 2, 0, 0, 0);
          sprites[8].advanceSprite(397, animateFlag);
        }
      }
    }

    ss.setCurrentIndex(colObjIndex);
  }


  public static final void drawTitle(Graphics g, String title) {
    // shakeY shifts every title element vertically by the same amount.
    sprites[13].drawTileFrames(g, 7, 0, 0 + shakeY, 0, 0, 0);

    sprites[1].setCurrentIndex(1);
    sprites[1].drawWrappedText(g, title, 120, 27 + shakeY, 240, -1, -1, 3, 0, true);

    // The ornaments sit 24 pixels beyond half of SpriteSheet.maxLineWidth on each side of the
    // centre at x 120.
    sprites[16].drawTileFrames(g, 3, 120 - SpriteSheet.maxLineWidth / 2 - 24, 25 + shakeY, 0, 0, 0);
    sprites[16].drawTileFrames(g, 3, 120 + SpriteSheet.maxLineWidth / 2 + 24, 25 + shakeY, 0, 0, 0);
  }


  public static final void drawBackground(Graphics g) {
    sprites[15].drawTileFrames(g, 0, 0, 0, 0, 0, 0);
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


  // Stripes of 18 pixels slide in from alternating sides as delay grows.
  public static final void drawTransition(Graphics g) {
    // Once delay reaches 20, nothing more is drawn; from 10 on, sx is at least 255, so every
    // stripe already covers the full width.
    if (delay >= 20) return;

    // delay runs 0..19, and sx = 5 + 25 * delay (0 gives 5, 9 gives 230, 19 gives 480).
    // The loop draws 18 stripes of 18 pixels down the 320-pixel screen.
    for (int i = 0, sx = 5 + delay * 25, y = 0; y < 320; y += 18, ++i) {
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

    sprites[8].drawTileFrames(g, 2, il, y + 9, 0, 0, 0);
  }


  public static final void updateState() {
    // Cheat keys work in phases 8 to 10. startGame sets phase 10, so the second switch runs that
    // phase in the same call. If both bits are held, 0x800 wins.
    switch (phase) {
      case 8:
      case 9:
      case 10:
        if (cheatEnabled) {
          if ((keyState & 0x800) != 0) {
            startGame(true);
            break;
          } 
          if ((keyState & 0x400) != 0)
            startGame(false); 
        } 
        break;
    } 
    switch (phase) {
      case 6:
        delay++;
        if (delay == 10) {
          setSoftKeys(-1, -1);
          enqueueCommand(levelNo);
          hasQueuedCommands();
          break;
        } 
        if (delay >= 20)
          if (pendingState != 0) {
            phase = 8;
          } else {
            phase = 9;
          } 
        break;
      case 7:
        setSoftKeys(2, -1);
        phase = 6;
        break;
      case 8:
        // pendingState counts down by the real milliseconds between ticks, measured from
        // lastCheck, which every call resets at its end. A gap of 500 ms or more, such as time
        // spent in the pause menu, is not charged. With pendingState 100 and 40 ms between ticks
        // it drops to 60.
        if (pendingState >= 0 && System.currentTimeMillis() - lastCheck < 500L) {
          pendingState -= (int)(System.currentTimeMillis() - lastCheck);
          if (pendingState < 0) {
            pendingState = 0;
            phase = 9;
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
          } 
        } 
        break;
      case 9:
        lastCheck = System.currentTimeMillis();
        break;
      case 10:
        // Because of the post-increment, the branch fires on the 33rd tick after startGame zeroed
        // animTicks.
        if (animTicks++ >= 32) {
          if (gameMode == 2) {
            initMenu(-1, 1, 0);
            addMenuItem(texts[36], 0, true);
            addMenuItem(texts[37], 1, true);
            setSoftKeys(0, -1);
            stopPlayer();
            phase = 11;
            animateFlag = true;
          } else {
            dispatchCommand(8);
            if (gameMode == 0)
              markTarget(bonusCounter, levelNo - 5); 
            delay = 0;
            phase = 12;
            heldFrames = 0;
            releasedKeys = 0;
            keyState = 0;
            heldKeys = 0;
          } 
        } 
        lastCheck = System.currentTimeMillis();
        break;
      case 11:
        stopPlayer();
        if ((keyState & 0x20100) != 0) {
          selectNext();
        } else if ((keyState & 0x4004) != 0) {
          selectPrevious();
        } else if ((keyState & 0x41020) != 0) {
          switch (menuActions[menuCursor]) {
            case 0:
              dispatchCommand(0);
              if (pendingState != 0) {
                phase = 8;
              } else {
                phase = 9;
              } 
              setSoftKeys(2, -1);
              break;
            case 1:
              dispatchCommand(8);
              loaderState = 1;
              loadingGame = false;
              loaderLevel = levelIndex;
              enqueueCommand(0);
              enqueueCommand(72);
              hasQueuedCommands();
              break;
          } 
          animateFlag = false;
        } 
        // Key state is cleared every tick so one press acts only once.
        heldFrames = 0;
        releasedKeys = 0;
        keyState = 0;
        heldKeys = 0;
        break;
      case 12:
        stopPlayer();
        delay++;
        // Tick 10 of the 20-tick wait enqueues the commands once. bufferPos takes the phase as it
        // stands after hasQueuedCommands, and that phase is restored at tick 20.
        if (delay == 10) {
          pendingState = 0;
          // Reached only when gameMode is neither 0 nor 2, and not gameMode 1 at levelIndex 8,
          // since canContinue covers those cases.
          if (!canContinue() && isContinue && gameMode != 2) {
            loaderState = 2 + levelNo - 5;
            loadingGame = true;
            loaderLevel = levelIndex + ((gameMode == 0) ? 0 : 1);
            isPaused = true;
            enqueueCommand(0);
          } 
          enqueueCommand(51);
          hasQueuedCommands();
          bufferPos = phase;
          setSoftKeys(-1, -1);
          break;
        } 
        if (delay >= 20)
          phase = bufferPos; 
        break;
      case 17:
        // The player keeps running only while track 4, the one queued by the toggle below, or no
        // track is current.
        if (commandBase != 4 && commandBase != -1 && commandBase != 4)
          stopPlayer(); 
        if ((keyState & 0x41020) != 0) {
          switch (menuActions[menuCursor]) {
            case 0:
              exitLevel();
              break;
            case 1:
              // Each yes/no dialog starts with the cursor on its second item. That item only
              // closes the dialog and sets rebuildPauseMenu to rebuild the main pause menu.
              initMenu(-1, 1, 0);
              addMenuItem(texts[36], 12, true);
              addMenuItem(texts[37], 13, true);
              menuCursor = 1;
              restartConfirmOpen = true;
              break;
            case 2:
              // Toggling changes whether queueMusic hands tracks to musicLoop. Track 4 is queued
              // right away, so turning it on starts playback, and the item label is swapped to
              // match.
              musicOn = !musicOn;
              queueMusic(4, 0);
              menuLabels[menuCursor] = musicOn ? texts[29] : texts[30];
              break;
            case 5:
              if (!showingHelp) {
                showingHelp = true;
                setSoftKeys(-1, 1);
                needsRedraw = true;
              } 
              break;
            case 6:
              initMenu(-1, 1, 0);
              addMenuItem(texts[36], 7, true);
              addMenuItem(texts[37], 8, true);
              menuCursor = 1;
              quitConfirmOpen = true;
              break;
            case 7:
              pendingState = 0;
              if (hasSave)
                hasSave = false; 
              loaderState = 1;
              loadingGame = false;
              loaderLevel = levelIndex;
              enqueueCommand(0);
              enqueueCommand(2);
              hasQueuedCommands();
              animateFlag = false;
              break;
            case 8:
              quitConfirmOpen = false;
              rebuildPauseMenu = true;
              break;
            case 9:
              initMenu(-1, 1, 0);
              addMenuItem(texts[36], 10, true);
              addMenuItem(texts[37], 11, true);
              menuCursor = 1;
              exitConfirmOpen = true;
              break;
            case 10:
              flags2 ^= 0x1;
              break;
            case 11:
              exitConfirmOpen = false;
              rebuildPauseMenu = true;
              break;
            case 12:
              dispatchCommand(0);
              if (pendingState != 0) {
                phase = 8;
              } else {
                phase = 9;
              } 
              animateFlag = false;
              restartConfirmOpen = false;
              setSoftKeys(2, -1);
              break;
            case 13:
              restartConfirmOpen = false;
              rebuildPauseMenu = true;
              break;
          } 
        } else if ((keyState & 0x2000) != 0) {
          // The back key unwinds one level at a time: first the confirm screen, then the open
          // yes/no dialog, and only then the menu itself through exitLevel.
          if (showingHelp) {
            showingHelp = false;
            rebuildPauseMenu = true;
            setSoftKeys(0, 1);
          } else if (restartConfirmOpen) {
            restartConfirmOpen = false;
            rebuildPauseMenu = true;
          } else if (quitConfirmOpen) {
            quitConfirmOpen = false;
            rebuildPauseMenu = true;
          } else if (exitConfirmOpen) {
            exitConfirmOpen = false;
            rebuildPauseMenu = true;
          } else {
            exitLevel();
          } 
        } else if ((keyState & 0x20100) != 0 && !showingHelp) {
          selectNext();
        } else if ((keyState & 0x4004) != 0 && !showingHelp) {
          selectPrevious();
        } 
        heldFrames = 0;
        releasedKeys = 0;
        keyState = 0;
        heldKeys = 0;
        releasedKeys = 0;
        heldFrames = 0;
        break;
    } 
    lastCheck = System.currentTimeMillis();
    if ((keyState & 0x1000) != 0) {
      try {
        Thread.sleep(200L);
      } catch (Exception exception) {}
      // The pause menu never opens from phases 11, 16, 17 or 18. It also stays shut on the tick
      // where phase 6 or 12 enqueues its commands (delay 10), or while menuChoice is 8 with
      // state[29] nonzero.
      if (phase != 17 && phase != 16 && (phase != 12 || delay != 10) && (phase != 6 || delay != 10) && phase != 11 && phase != 18 && (menuChoice != 8 || state[29] == 0)) {
        setSoftKeys(0, 1);
        // pausedPhase and savedCommand keep the phase and track to return to. exitLevel restores
        // the phase and requeues the music from them.
        pausedPhase = phase;
        phase = 17;
        frameTime = frameStart;
        animateFlag = true;
        rebuildPauseMenu = true;
        needsRedraw = true;
        savedCommand = commandBase;
        stopPlayer();
        lastPaintTime = System.currentTimeMillis();
        heldFrames = 0;
        releasedKeys = 0;
        keyState = 0;
        heldKeys = 0;
        fadeTicks = 12;
      } 
    } 
    // Rebuild the main pause menu. The action ids given here are the cases handled in phase 17.
    // Item 1 appears only for commandQueue[levelKind] in 5..12, and only when the paused phase is
    // not 6, 10 or 12.
    if (rebuildPauseMenu) {
      initMenu(-1, 1, 0);
      addMenuItem(texts[27], 0, true);
      addMenuItem(musicOn ? texts[29] : texts[30], 2, true);
      addMenuItem(texts[14], 5, true);
      if (commandQueue[levelKind] >= 5 && commandQueue[levelKind] <= 12 && pausedPhase != 10 && pausedPhase != 12 && pausedPhase != 6)
        addMenuItem(texts[34], 1, true); 
      addMenuItem(texts[35], 6, true);
      addMenuItem(texts[16], 9, true);
      showingHelp = false;
      restartConfirmOpen = false;
      quitConfirmOpen = false;
      exitConfirmOpen = false;
      rebuildPauseMenu = false;
    } 
  }


  public static final void drawScene(Graphics g) {
    g.setClip(0, 0, 240, 320);
    sprites[1].setCurrentIndex(0);
    switch (phase) {
      case 0:
      case 1:
      case 2:
      case 14:
      case 15:
        drawLevelTitle(g);
        break;
      case 3:
        drawLevelTitle(g);
        break;
      case 4:
        drawLevelTitle(g);
        int posX;
        int posY;
        // pathPoints holds x,y pairs as offsets from (120, 200). Phase 4 walks the pairs in the
        // first half of the array, then holds at (120, 200). The first sprite and the text box are
        // mirrored about x = 120. With 40 entries, ticks 0 to 9 use pairs 0 to 9.
        if (animTicks < pathPoints.length >> 2) {
          posX = 120 + pathPoints[animTicks * 2];
          posY = 200 + pathPoints[animTicks * 2 + 1];
        } else {
          posX = 120;
          posY = 200;
        } 
        sprites[5].drawTileFrames(g, 2, 240 - posX, posY, 0, 0, 0);
        sprites[5].drawTileFrames(g, 3, posX, posY, 0, 0, 0);
        sprites[1].setCurrentIndex(1);
        sprites[1].drawWrappedText(g, texts[119], 240 - posX, posY, 200, -1, -1, 3, 0, true);
        break;
      case 5:
        drawLevelTitle(g);
        // Phase 5 continues from the middle of the array, and the length - 1 bound keeps the y
        // read in range. With 40 entries, tick 9 reads entries 38 and 39, and tick 10 holds at the
        // last pair.
        if ((pathPoints.length >> 1) + animTicks * 2 < pathPoints.length - 1) {
          posX = 120 + pathPoints[(pathPoints.length >> 1) + animTicks * 2];
          posY = 200 + pathPoints[(pathPoints.length >> 1) + animTicks * 2 + 1];
        } else {
          posX = 120 + pathPoints[pathPoints.length - 2];
          posY = 200 + pathPoints[pathPoints.length - 1];
        } 
        sprites[5].drawTileFrames(g, 2, 240 - posX, posY, 0, 0, 0);
        sprites[5].drawTileFrames(g, 3, posX, posY, 0, 0, 0);
        sprites[1].setCurrentIndex(1);
        sprites[1].drawWrappedText(g, texts[120], 240 - posX, posY, 200, -1, -1, 3, 0, true);
        break;
      case 6:
        drawTransition(g);
        break;
      case 10:
        int textId = isContinue ? ((gameMode == 2) ? 72 : 73) : 74;
        // textX is 40, 80 and 120 for ticks 1 to 3, but show stays false until textX passes 120 at
        // tick 4. From then on the text sits at 120 and is drawn on ticks where animTicks % 4 is 0
        // or 1.
        int textX = 40 * animTicks;
        boolean show = false;
        if (textX > 120) {
          textX = 120;
          // blink once the text has slid to the centre
          if (animTicks % 4 < 2)
            show = true; 
        } 
        if (show) {
          sprites[1].setCurrentIndex(isContinue ? 1 : 0);
          sprites[1].drawWrappedText(g, texts[textId], textX, 160, 200, -1, -1, 3, 0, true);
        } 
        break;
      case 11:
      case 16:
        drawBand(g, 70, 190, needsRedraw);
        if (gameMode2 == 3 && gameMode == 0 && bonusCounter == 5) {
          sprites[1].drawWrappedText(g, texts[442], 120, 81, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 215, 30);
        } else {
          sprites[1].drawWrappedText(g, texts[39], 120, 100, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 195, 30);
        } 
        break;
      case 12:
        drawTransition(g);
        break;
      case 13:
        drawLevelTitle(g);
        sprites[5].drawTileFrames(g, 2, 120, 200, 0, 0, 0);
        sprites[5].drawTileFrames(g, 3, 120, 200, 0, 0, 0);
        sprites[1].setCurrentIndex(1);
        sprites[1].drawWrappedText(g, texts[bubbleFrame], 120, 200, 120, -1, -1, 3, 0, true);
        break;
      case 17:
        // When paused from phase 6 or 12, the menu band is drawn over the transition those phases
        // show.
        if (pausedPhase == 6 || pausedPhase == 12)
          drawTransition(g); 
        drawBand(g, 70, 190, needsRedraw);
        if (showingHelp) {
          sprites[1].drawText(g, "^1" + texts[103 + levelNo - 5], 120, 96, 3);
          sprites[3].setCurrentIndex(0);
          sprites[3].drawWrappedText(g, texts[111 + levelNo - 5], 120, 177, 230, -1, -1, 3, 0, true);
          setSoftKeys(-1, 1);
          break;
        } 
        if (restartConfirmOpen) {
          sprites[1].drawWrappedText(g, texts[40], 120, 100, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 195, 30);
        } else if (quitConfirmOpen) {
          sprites[1].drawWrappedText(g, texts[38], 120, 100, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 195, 30);
        } else if (exitConfirmOpen) {
          sprites[1].drawWrappedText(g, texts[41], 120, 100, 240, -1, -1, 17, 0, true);
          drawMenu(g, sprites[1], 120, 195, 30);
        } else {
          drawMenu(g, sprites[1], 120, 165, 30);
        } 
        break;
    } 
    drawSoftKeys(g, false);
  }


  /**
   * True only when isContinue is set and either gameMode is 0, or gameMode is 1 at levelIndex 8.
   */
  public static final boolean canContinue() {
    if (isContinue && (gameMode == 0 || (gameMode == 1 && levelIndex == 8)))
      return true; 
    return false;
  }


  public static final void exitLevel() {
    setSoftKeys(2, -1);
    if (savedCommand == 5 || (savedCommand == 11 && commandQueue[levelKind] != 10) || savedCommand == 13 || savedCommand == 9 || savedCommand == 10 || savedCommand == 0 || savedCommand == 1) {
      queueMusic(savedCommand, -1);
    } else if (savedCommand == 11 && commandQueue[levelKind] == 10 && frameTime - musicStartTime < delay2) {
      queueMusic(savedCommand, 1);
    } 
    phase = pausedPhase;
    animateFlag = false;
    // Shift startTime forward by the time spent in the pause menu so elapsed time leaves it out.
    // lastPaintTime is stamped when the menu opens, so a 3000 ms pause moves startTime 3000 ms
    // later.
    startTime += System.currentTimeMillis() - lastPaintTime;
    if (commandQueue[levelKind] == 12)
      state[9] = (int)System.currentTimeMillis(); 
  }


  public static final void drawLevelTitle(Graphics g) {
    drawTitle(g, texts[103 + level]);
    sprites[3].setCurrentIndex(1);
    if (gameMode == 0) {
      if (gameMode2 != 3 || bonusCounter != 5)
        sprites[3].drawText(g, texts[56 + bonusCounter], 120, 65, 3); 
      if (gameMode2 == 3 && bonusFlag == 6) {
        sprites[3].drawWrappedText(g, texts[436] + "|" + texts[437], 120, 73, 240, -1, -1, 3, 0, true);
      } else {
        // Both counts are shown one-based: frameCounter 0 with itemPrices[bonusCounter] 4 reads
        // "1/5".
        sprites[3].drawText(g, texts[87] + "  " + (frameCounter + 1) + "/" + (itemPrices[bonusCounter] + 1), 120, 83, 3);
      } 
    } else if (gameMode == 2) {
      sprites[1].drawText(g, texts[10], 120, 65, 3);
    } else if (gameMode == 1) {
      if (bonusFlag == 6 && level == 7) {
        sprites[3].drawWrappedText(g, texts[436] + "|" + texts[437], 120, 73, 240, -1, -1, 3, 0, true);
      } else {
        sprites[3].drawText(g, texts[46] + " " + (levelIndex + 1), 120, 65, 3);
        // These frames sit 18 pixels beyond each half of SpriteSheet.maxLineWidth, read after the
        // drawString above, so keep this order.
        sprites[16].drawTileFrames(g, 0, 120 - SpriteSheet.maxLineWidth / 2 - 18, 65, 0, 0, 0);
        sprites[16].drawTileFrames(g, 0, 120 + SpriteSheet.maxLineWidth / 2 + 18, 65, 0, 0, 0);
      } 
    } 
    sprites[3].setCurrentIndex(0);
  }


  public static final void drawPanel(Graphics g, int posX, int posY) {
    g.setColor(16052850);
    // The fill spans posX - 96 to posX + 96 and posY - 18 to posY + 19.
    g.fillRect(posX - 96, posY - 18, 193, 38);
    sprites[73].drawTileFrames(g, 0, posX, posY, 0, 0, 0);
  }


  public static final void startGame(boolean flag) {
    animTicks = 0;
    phase = 10;
    isContinue = flag;
    isGameOver = !flag;
    stopPlayer();
    // A flag of true plays track 6 and marks a continue; false plays track 7 and marks game over.
    queueMusic(flag ? 6 : 7, 0);
    commandBase = -1;
  }


  public static final void setLevelIndex(int idx) {
    // Clamp to 5..10 so levelSlot stays within 0..5, the six entries read from targetScores,
    // targetTimes and texts[146 + levelSlot]. An input of 3 gives slot 0 and 12 gives slot 5.
    if (idx < 5) {
      idx = 5;
    } else if (idx > 10) {
      idx = 10;
    } 
    levelSlot = idx - 5;
  }


  public static final int getTargetScore() {
    return targetScores[levelSlot];
  }


  public static final int getTargetTime() {
    return targetTimes[levelSlot];
  }


  public static final void drawMessage(Graphics g, int posX, int posY) {
    int len = texts[145].length();
    // the lines are typed out one character per tick
    if (stageIndex > 45) {
      sprites[1].measureText(texts[145]);
      // The first line starts after tick 45. At stageIndex 50 a 10-character line shows 5
      // characters, and the full line shows from tick 55.
      String line0 = (stageIndex >= 45 + len) ? texts[145] : texts[145].substring(0, stageIndex - 45);
      sprites[1].drawText(g, line0, 120 - SpriteSheet.maxLineWidth / 2, posY - 22 + shakeY, 6);
    } 
    if (stageIndex > 70) {
      // The shake starts only on the exact tick 71, so it fires once as long as stageIndex steps
      // by one.
      if (stageIndex == 71)
        setShake(0, 8); 
      sprites[13].drawTileFrames(g, 11 + levelSlot, posX - 13, posY + 0 + shakeY, 0, 0, 0);
    } 
    if (stageIndex > 85) {
      len = texts[146 + levelSlot].length();
      sprites[1].measureText(texts[146 + levelSlot]);
      String line1 = (stageIndex >= 85 + len) ? texts[146 + levelSlot] : texts[146 + levelSlot].substring(0, stageIndex - 85);
      sprites[1].drawText(g, line1, 120 - SpriteSheet.maxLineWidth / 2, posY + 48 + shakeY, 6);
    } 
  }


  public static final void beginLevel(int level, byte levelIndex) {
    isContinue = false;
    isGameOver = false;
    levelStarted = true;
    // In gameMode 0 the levelIndex argument is ignored and defaultLevel is used instead.
    if (gameMode == 0) {
      RenderHost.levelIndex = defaultLevel;
    } else {
      RenderHost.levelIndex = levelIndex;
    } 
    if (gameMode == 2) {
      lives = 1;
    } else {
      lives = 3;
    } 
    // This works out to level - 3, so level 5 gives 2.
    loaderState = 2 + level - 5;
    loadingGame = true;
    loaderLevel = RenderHost.levelIndex;
    enqueueCommand(0);
    levelNo = level;
    enqueueCommand(51);
    hasQueuedCommands();
  }


  public static final void startLoader() {
    // isLoaderMode is never cleared here, so the worker thread is started at most once.
    if (!isLoaderMode) {
      isLoaderMode = true;
      new Thread(GloftBFWH.screen).start();
    } 
  }


  public static final void stopMusic() {
    if (musicPlayer != null) {
      musicPlayer.close();
      musicPlayer = null;
      System.gc();
    } 
  }


  public static final void queueMusic(int cmd, int loops) {
    if (cmd < 0)
      return; 
    // With musicOn off, a track is only recorded in commandBase and nothing plays. With it on,
    // the track is handed to musicLoop.
    if (!musicOn) {
      commandBase = cmd;
      return;
    } 
    pendingTrack = cmd;
    pendingLoops = loops;
  }


  public static final void stopPlayer() {
    // The player is closed only while a track is recorded in commandBase. commandBase always ends
    // at -1.
    if (commandBase >= 0 && musicPlayer != null) {
      try {
        Thread.sleep(10L);
      } catch (Exception exception) {}
      try {
        musicPlayer.close();
        musicPlayer = null;
      } catch (Exception err) {
        err.printStackTrace();
      } 
    } 
    commandBase = -1;
  }


  public static final void musicLoop() {
    // Runs only while bit 0 of flags2 is set. Pause-menu action 10 toggles that bit, so clearing
    // it ends this loop and its thread.
    while ((flags2 & 0x1) != 0) {
      try {
        Thread.sleep(5L);
        // pendingTrack is a single slot, so a second queueMusic call before this poll replaces the
        // first. It is cleared on success and on failure, so a track that fails to load is not
        // retried on every poll.
        if (pendingTrack >= 0) {
          stopPlayer();
          try {
            // pick the content type from the header: "MThd" is MIDI, "RIFF" is WAV, anything else AMR
            if (byteTableB[pendingTrack] != null)
              if (byteTableB[pendingTrack][0] == 77 && byteTableB[pendingTrack][1] == 84 && byteTableB[pendingTrack][2] == 104 && byteTableB[pendingTrack][3] == 100) {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(byteTableB[pendingTrack]), "audio/midi");
              } else if (byteTableB[pendingTrack][0] == 82 && byteTableB[pendingTrack][1] == 73 && byteTableB[pendingTrack][2] == 70 && byteTableB[pendingTrack][3] == 70) {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(byteTableB[pendingTrack]), "audio/x-wav");
              } else {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(byteTableB[pendingTrack]), "audio/amr");
              }  
            if (musicPlayer != null) {
              musicPlayer.realize();
              // A count of 0 is skipped because Player.setLoopCount rejects it, and the player
              // then keeps its default of playing once.
              if (pendingLoops != 0)
                musicPlayer.setLoopCount(pendingLoops); 
              if (!musicMuted)
                musicPlayer.start(); 
            } 
            // commandBase records the track even when its table entry is null and no player was
            // made.
            commandBase = pendingTrack;
            if (commandBase == 11 && commandQueue[levelKind] == 10)
              musicStartTime = System.currentTimeMillis(); 
          } catch (Exception err) {
            err.printStackTrace();
            // stopPlayer closes only a player whose track is recorded.
            commandBase = pendingTrack;
            stopPlayer();
            musicPlayer = null;
            commandBase = -1;
          } 
          pendingTrack = -1;
        } 
        Thread.sleep(5L);
      } catch (Exception err) {
        err.printStackTrace();
        pendingTrack = -1;
      } 
    } 
  }


  public static final void setScrollText(String str, int width, int posX, int posY, int sheetIndex) {
    scrollText = str;
    scrollX2 = width;
    scrollY = posX;
    scrollOffset = 0;
    scrollCharWidth = sprites[sheetIndex].fontHeight + sprites[sheetIndex].getSpacing(0);
    // scrollCharWidth is the line pitch, and scrollY is the lead-in before the first line.
    // scrollHeight is the number of lines drawn per frame: a lead-in of 200 with pitch 20 gives
    // 12.
    scrollHeight = scrollY / scrollCharWidth + 2;
    // The measuring call's return value plus the lead-in gives the full scroll distance before
    // wrap-around.
    scrollLength = sprites[sheetIndex].drawWrappedText(null, scrollText, 0, 0, scrollX2, -1, -1, 20, 1, true) + scrollY;
    scrollFontSaved = SpriteSheet.lineCount;
    // The line-break table is copied because SpriteSheet.lineBreaks is shared by other text
    // layout. scrollFontTable must already hold at least as many entries.
    int[] fontTable = SpriteSheet.lineBreaks;
    for (int i = 0; i < fontTable.length; i++)
      scrollFontTable[i] = fontTable[i]; 
  }


  public static final boolean scrollText(int speed) {
    boolean res = false;
    scrollOffset += speed;
    // Past the end the offset wraps, and true is returned once per wrap. With length 500, offset
    // 495 plus speed 10 becomes 5.
    if (scrollOffset > scrollLength) {
      scrollOffset -= scrollLength;
      res = true;
    } else if (scrollOffset < 0) {
      scrollOffset = 0;
    } 
    if (scrollOffset < scrollY) {
      scrollCharIndex = 0;
      scrollDrawOffset = scrollY - scrollOffset;
    } else {
      scrollCharIndex = (scrollOffset - scrollY) / scrollCharWidth;
      scrollDrawOffset = (scrollOffset - scrollY) / scrollCharWidth * scrollCharWidth - scrollOffset + scrollY;
    } 
    return res;
  }


  public static final void drawScrollText(Graphics g, int posX, int posY, int sheetIndex) {
    // Swap in the layout saved by setScrollText, and restore the shared one afterwards so other
    // text keeps its own line breaks.
    int savedCount = SpriteSheet.lineCount;
    int[] savedTable = SpriteSheet.lineBreaks;
    SpriteSheet.lineCount = scrollFontSaved;
    SpriteSheet.lineBreaks = scrollFontTable;
    sprites[sheetIndex].drawWrappedText(g, scrollText, posX, posY + scrollDrawOffset, scrollX2, scrollCharIndex, scrollHeight, 17, 2, false);
    SpriteSheet.lineCount = savedCount;
    SpriteSheet.lineBreaks = savedTable;
  }


  public static final void collectGarbage() {
    System.gc();
  }


  public static final void initBuffers() {
    bufferSix = new byte[6];
    bufferEight = new byte[8];
    bufferThree = new byte[3];
    bestScores = new int[4];
    flags = new byte[4];
    levelCosts = new int[18];
    partScores = new int[6];
    bestTimes = new int[12];
  }


	/* --- RenderHost.writeState */
	public static final void writeState(byte[] data) {
		int pos = 0;
		data[pos++] = initState;
		data[pos++] = stateB;
		data[pos++] = difficulty;
		data[pos++] = (byte) lastLevel;
		data[pos++] = (byte) gameMode2;
		data[pos++] = (byte) (hasBonus ? 1 : 0);
		data[pos++] = (byte) ((bonus & 0xff000000) >> 24);
		data[pos++] = (byte) ((bonus & 0xff0000) >> 16);
		data[pos++] = (byte) ((bonus & 0xff00) >> 8);
		data[pos++] = (byte) (bonus & 0xff);

		int i;
		for (i = 0; i < 6; ++i) {
			data[pos++] = bufferSix[i];
		}

		for (i = 0; i < 8; ++i) {
			data[pos++] = bufferEight[i];
		}

		for (i = 0; i < 3; ++i) {
			data[pos++] = bufferThree[i];
		}

		for (i = 0; i < 4; ++i) {
			data[pos++] = (byte) ((bestScores[i] & 0xff000000) >> 24);
			data[pos++] = (byte) ((bestScores[i] & 0xff0000) >> 16);
			data[pos++] = (byte) ((bestScores[i] & 0xff00) >> 8);
			data[pos++] = (byte) (bestScores[i] & 0xff);
		}

		for (i = 0; i < 4; ++i) {
			data[pos++] = flags[i];
		}

		for (i = 0; i < 18; ++i) {
			data[pos++] = (byte) ((levelCosts[i] & 0xff000000) >> 24);
			data[pos++] = (byte) ((levelCosts[i] & 0xff0000) >> 16);
			data[pos++] = (byte) ((levelCosts[i] & 0xff00) >> 8);
			data[pos++] = (byte) (levelCosts[i] & 0xff);
		}

		for (i = 0; i < 6; ++i) {
			data[pos++] = (byte) ((partScores[i] & 0xff000000) >> 24);
			data[pos++] = (byte) ((partScores[i] & 0xff0000) >> 16);
			data[pos++] = (byte) ((partScores[i] & 0xff00) >> 8);
			data[pos++] = (byte) (partScores[i] & 0xff);
		}

		for (i = 0; i < 12; ++i) {
			data[pos++] = (byte) ((bestTimes[i] & 0xff000000) >> 24);
			data[pos++] = (byte) ((bestTimes[i] & 0xff0000) >> 16);
			data[pos++] = (byte) ((bestTimes[i] & 0xff00) >> 8);
			data[pos++] = (byte) (bestTimes[i] & 0xff);
		}

		data[pos++] = stateC;
		data[pos++] = playMode;
		data[pos++] = stateE;
		data[pos] = (byte) languageCode;
	}


	/* --- RenderHost.readState */
	public static final void readState(byte[] data) {
		int pos = 0;
		int next = pos + 1;
		initState = data[pos];
		pos = next + 1;
		stateB = data[next];
		next = pos + 1;
		difficulty = data[pos];
		pos = next + 1;
		lastLevel = data[next];
		next = pos + 1;
		gameMode2 = data[pos];
		pos = next + 1;
		hasBonus = data[next] == 1;
		bonus = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
		pos += 4;

		int i;
		for (i = 0; i < 6; ++i) {
			bufferSix[i] = data[pos++];
		}

		for (i = 0; i < 8; ++i) {
			bufferEight[i] = data[pos++];
		}

		for (i = 0; i < 3; ++i) {
			bufferThree[i] = data[pos++];
		}

		for (i = 0; i < 4; ++i) {
			bestScores[i] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
			pos += 4;
		}

		for (i = 0; i < 4; ++i) {
			flags[i] = data[pos++];
		}

		for (i = 0; i < 18; ++i) {
			levelCosts[i] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
			pos += 4;
		}

		for (i = 0; i < 6; ++i) {
			partScores[i] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
			pos += 4;
		}

		for (i = 0; i < 12; ++i) {
			bestTimes[i] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
			pos += 4;
		}

		stateC = data[pos++];
		playMode = data[pos++];
		stateE = data[pos++];
		languageCode = data[pos];
	}


	/* --- RenderHost.resetProgress */
	public static final void resetProgress() {
		stateB = 0;
		difficulty = 0;
		lastLevel = -1;
		gameMode2 = -1;
		hasBonus = false;
		totalScore = 0;
		bonus = 0;

		// Slot 0 of bufferSix starts at 0 and the rest at -2. anyUnlocked counts a bufferEight
		// entry as set once it is -1 or above.
		int i;
		for (i = 0; i < 6; ++i) {
			bufferSix[i] = -2;
		}

		bufferSix[0] = 0;

		for (i = 0; i < 8; ++i) {
			bufferEight[i] = -2;
		}

		for (i = 0; i < 3; ++i) {
			bufferThree[i] = 1;
		}

		bestScores[0] = 40;
		bestScores[1] = 1000;
		bestScores[2] = 70000;
		bestScores[3] = 10;

		for (i = 0; i < 4; ++i) {
			flags[i] = 0;
		}

		for (i = 0; i < 18; ++i) {
			levelCosts[i] = 0;
		}

		for (i = 0; i < 6; ++i) {
			partScores[i] = 0;
		}

		for (i = 0; i < 12; ++i) {
			bestTimes[i] = 0;
		}

		stateC = 0;
		playMode = 0;
		stateE = 0;
		saveRecords();
	}


	/* --- RenderHost.resetLevel */
	public static final void resetLevel() {
		stateB = 0;
		difficulty = 0;
		lastLevel = -1;
		gameMode2 = -1;
		totalScore = 0;
		bonus = 0;

		int i;
		for (i = 0; i < 6; ++i) {
			bufferSix[i] = -2;
		}

		bufferSix[0] = 0;

		for (i = 0; i < 6; ++i) {
			partScores[i] = 0;
		}

		saveRecords();
	}


	/* --- RenderHost.finishLevel */
	public static final void finishLevel() {
		recalcScore();
		if (gameMode2 == -1) {
			updateBestTime(avatar * 2 + 1, bonus);
		} else {
			updateBestTime(avatar * 2, bonus);
		}

		stateB = 0;
		if (gameMode2 == -1) {
			lastLevel = -1;
		}

		totalScore = 0;
		bonus = 0;

		int i;
		for (i = 0; i < 6; ++i) {
			bufferSix[i] = -2;
		}

		bufferSix[0] = 0;

		for (i = 0; i < 6; ++i) {
			partScores[i] = 0;
		}

		saveRecords();
	}


	/* --- RenderHost.markTarget */
	public static final void markTarget(int value, int index) {
		// Only a -2 entry moves to -3, so marking is one-way and repeat calls are harmless.
		if (bufferEight[index] == -2 && bonusValues[index] == value) {
			bufferEight[index] = -3;
		}

		if ((index == 1 || index == 3 || index == 4 || index == 6) && flags[codeToIndex(index)] == 0 && enemyCounts[codeToIndex(index)] == value) {
			flags[codeToIndex(index)] = 1;
		}

		saveRecords();
	}


	/* --- RenderHost.raiseLimit */
	public static final boolean raiseLimit(int index, int value) {
		if (value > bestScores[index]) {
			bestScores[index] = value;
			saveRecords();
			return true;
		} else {
			return false;
		}
	}


	/* --- RenderHost.anyFlagSet */
	public static final boolean anyFlagSet() {
		for (int i = 0; i < 4; ++i) {
			if (flags[i] >= 1) {
				return true;
			}
		}

		return false;
	}


	/* --- RenderHost.updateRecord */
	public static final boolean updateRecord(int column, int row, int value) {
		// 18 entries, so row is 0..2 and column 0..5.
		if (value > levelCosts[row * 6 + column]) {
			levelCosts[row * 6 + column] = value;
			saveRecords();
			return true;
		} else {
			return false;
		}
	}


	/* --- RenderHost.addPartScore */
	public static final void addPartScore(int index, int value) {
		if (value > partScores[index]) {
			// bonus grows by the improvement only, so it stays the sum of partScores that
			// recalcScore recomputes.
			bonus += value - partScores[index];
			partScores[index] = value;
			saveRecords();
		}

	}


	/* --- RenderHost.recalcScore */
	public static final void recalcScore() {
		bonus = 0;

		for (int i = 0; i < 6; ++i) {
			bonus += partScores[i];
		}

	}


	/* --- RenderHost.updateBestTime */
	public static final void updateBestTime(int index, int value) {
		if (value > bestTimes[index]) {
			bestTimes[index] = value;
		}

	}


	/* --- RenderHost.getBestTime */
	public static final int getBestTime(int index) {
		return bestTimes[index];
	}


	/* --- RenderHost.anyUnlocked */
	public static final boolean anyUnlocked() {
		for (int i = 0; i < 8; ++i) {
			if (bufferEight[i] >= -1) {
				return true;
			}
		}

		return false;
	}


	/* --- RenderHost.saveRecords */
	public static final void saveRecords() {
		// The record is a fixed 250 bytes, though writeState fills only the first 195; the zero
		// tail keeps the size that loadRecords checks for.
		byte[] data = new byte[250];
		writeState(data);

		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore("FT_GL", true)).getNumRecords() == 0) {
				store.addRecord(data, 0, 250);
			} else {
				// Record id 1 is the one added first by the branch above, so the store always
				// holds a single record.
				store.setRecord(1, data, 0, 250);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write (a full store, say) still closes the store.
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception ignored) {
			}
		}

	}


	/* --- RenderHost.loadRecords */
	public static final void loadRecords() {
		boolean needsReset = false;

		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("FT_GL", true)).getNumRecords() == 0) {
				needsReset = true;
			} else {
				byte[] record;
				// A record of any other length is treated as absent and progress is reset.
				if ((record = store.getRecord(1)).length != 250) {
					needsReset = true;
				} else {
					readState(record);
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (needsReset) {
			String locale = null;

			try {
				locale = System.getProperty("microedition.locale");
			} catch (Exception e) {
			}

			System.out.println(new StringBuffer().append("langCode: ").append(locale).toString());
			if (locale != null) {
				locale = locale.substring(0, 2);
			}

			if (locale == null) {
				languageCode = -1;
			} else if (!locale.equals("EN") && !locale.equals("en")) {
				if (!locale.equals("ES") && !locale.equals("es")) {
					if (!locale.equals("FR") && !locale.equals("fr")) {
						languageCode = -1;
					} else {
						languageCode = 1;
					}
				} else {
					languageCode = 2;
				}
			} else {
				languageCode = 0;
			}

			// languageCode is set before this call, and resetProgress leaves it untouched, so the
			// detected language is what gets saved.
			resetProgress();
		}

	}


	/* --- RenderHost.rectsOverlap */
	public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Edges are inclusive, so touching rectangles count as overlapping.
		return bottom1 >= top2 && top1 <= bottom2 && left1 <= right2 && right1 >= left2;
	}


	/* --- RenderHost.bitCount */
	public static final int bitCount(long bits) {
		// Each pass clears the lowest set bit, so the loop runs once per set bit.
		int count;
		for (count = 0; bits != 0L; ++count) {
			bits &= bits - 1L;
		}

		return count;
	}


	/* --- RenderHost.randomSetBit */
	public static final int randomSetBit(long bits) {
		int bitIndex = -1;
		int setCount;
		if ((setCount = bitCount(bits)) > 0) {
			int seen = -1;

			int target;
			// The loop stops on the iteration that counts the target bit, and bitIndex, starting
			// at -1, ends on that bit's position.
			for (target = (random.nextInt() & 2147483647) % (setCount - 1 - 0 + 1) + 0; seen < target; ++bitIndex) {
				if ((bits & 1L) == 1L) {
					++seen;
				}

				bits >>= 1;
			}
		}

		return bitIndex;
	}


	/* --- RenderHost.isqrt */
	// Integer square root: an initial guess from a nibble table, refined by Newton iterations.
	public static final int isqrt(long value) {
		if (value <= 0L) {
			return 0;
		} else {
			long top = value;
			byte shift = 0;

			while (top > 15L) {
				top >>= 4;
				shift += 4;
			}

			// shift is a multiple of 4 that brings the top nibble into 0..15; the packed constant
			// supplies the guess exponent per nibble.
			long guess = value >> ((byte) (int) (4919131752702878224L >> (byte) (int) (top * 4L) & 7L) + shift >> 1);

			while (true) {
				long nextGuess = guess + value / guess >> 1;
				// Stops when successive guesses differ by at most 1, so the result can be one off
				// the exact floor.
				if ((guess - nextGuess <= 1L) && (nextGuess - guess <= 1L)) {
					return (int) nextGuess;
				}

				guess = nextGuess;
			}
		}
	}


	/* --- RenderHost.drawGradientRect */
	public static final void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int step, boolean horizontal) {
		// Assumes colors carry no alpha byte, because the shift keeps the top bits in red.
		int startRed = startColor >> 16;
		int startGreen = (startColor & '\uff00') >> 8;
		int startBlue = startColor & 255;
		int endRed = endColor >> 16;
		int endGreen = (endColor & '\uff00') >> 8;
		int endBlue = endColor & 255;
		int offset;
		int green;
		int red;
		if (horizontal) {
			for (offset = 0; offset < width; offset += step) {
				// Interpolates from startColor at offset 0 towards endColor. Example: red 255 to 0
				// over width 100 gives 127 at offset 50. step must be positive, and the last band
				// can overrun width by up to step - 1 pixels.
				red = ((startRed - endRed) * (width - offset) / width + endRed & 255) << 16;
				green = ((startGreen - endGreen) * (width - offset) / width + endGreen & 255) << 8;
				int blue = (startBlue - endBlue) * (width - offset) / width + endBlue & 255;
				graphics.setColor(red | green | blue);
				graphics.fillRect(x + offset, y, step, height);
			}
		} else {
			for (offset = 0; offset < height; offset += step) {
				red = ((startRed - endRed) * (height - offset) / height + endRed & 255) << 16;
				green = ((startGreen - endGreen) * (height - offset) / height + endGreen & 255) << 8;
				int blue = (startBlue - endBlue) * (height - offset) / height + endBlue & 255;
				graphics.setColor(red | green | blue);
				graphics.fillRect(x, y + offset, width, step);
			}
		}

	}


	/* --- RenderHost.clamp */
	public static final int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		} else {
			return value > max ? max : value;
		}
	}


	/* --- RenderHost.approxDistance */
	// Fast distance estimate: the larger axis delta plus a correction from the smaller one.
	public static final int approxDistance(int x1, int y1, int x2, int y2) {
		x1 -= x2;
		y1 -= y2;
		if (x1 < 0) {
			x1 = -x1;
		}

		if (y1 < 0) {
			y1 = -y1;
		}

		if (y1 >= x1) {
			// 110/256 is about 0.43. Example: deltas 100 and 100 give 100 + (11000 >> 8) = 142,
			// against a true 141.4. The squared product stays within int only while the smaller
			// delta is under about 4400.
			return y1 == 0 ? 0 : y1 + (x1 * x1 * 110 / y1 >> 8);
		} else {
			return x1 == 0 ? 0 : x1 + (y1 * y1 * 110 / x1 >> 8);
		}
	}


	/* --- RenderHost.drawPopup */
	public static final void drawPopup(Graphics graphics, String text, int fontIndex, boolean above, int anchorX, int anchorY, int gap, int maxWidth, int options) {
		int boxWidth;
		// A measuring call with no Graphics. A result of 1 shrinks the box to the measured line;
		// otherwise the full maxWidth is used, plus 8 of padding.
		if (sprites[fontIndex].drawWrappedText(null, text, 0, 0, maxWidth, -1, -1, 20, 3, true) == 1) {
			sprites[fontIndex].measureText(text);
			boxWidth = SpriteSheet.maxLineWidth + 8;
		} else {
			boxWidth = maxWidth + 8;
		}

		int boxHeight = sprites[fontIndex].drawWrappedText(null, text, 0, 0, maxWidth, -1, -1, 20, 1, true) + 7;
		boolean placeLeft;
		int boxY;
		int position;
		if (above) {
			position = anchorY - (boxHeight + 6);
			// Leaves 6 pixels for the pointer tile between the box and the anchor on a 320-high
			// screen.
			boxY = clamp(position, 0, 314 - boxHeight);
		} else {
			position = anchorY + 6;
			boxY = clamp(position, 6, 320 - boxHeight);
		}

		// Bit 8 forces left and 16 forces right. Bit 1 prefers left when it fits; otherwise the
		// box goes left only if it would pass x 236.
		if ((options & 8) != 0) {
			placeLeft = true;
		} else if ((options & 16) != 0) {
			placeLeft = false;
		} else if ((options & 1) != 0) {
			placeLeft = anchorX - gap - boxWidth > 0;
		} else if ((options & 2) != 0) {
			placeLeft = anchorX + gap + boxWidth > 236;
		} else {
			placeLeft = anchorX + gap + boxWidth > 236;
		}

		position = placeLeft ? anchorX - gap - boxWidth : anchorX + gap;
		graphics.setColor(16777215);
		graphics.fillRect(position, boxY, boxWidth, boxHeight);
		graphics.setColor(0);
		graphics.drawRect(position, boxY, boxWidth, boxHeight);
		// Bit 4 suppresses the pointer tile.
		if ((options & 4) == 0) {
			sprites[5].drawTileFrames(graphics, above ? 0 : 1, placeLeft ? position + boxWidth : position, above ? boxY + boxHeight : boxY, placeLeft ? 1 : 0, 0, 0);
		}

		if (fontIndex == 2) {
			sprites[fontIndex].setCurrentIndex(0);
		}

		sprites[fontIndex].drawWrappedText(graphics, text, position + (boxWidth + 1 >> 1) + 0, boxY + (boxHeight >> 1) + 1, boxWidth - 8, -1, -1, 3, 0, true);
	}


	/* --- RenderHost.padLeftZeros */
	public static final String padLeftZeros(int value, int digits) {
		String result;
		int length = (result = "" + value).length();
		for (; length++ < digits; result = "0" + result) {
		}

		return result;
	}


	/* --- RenderHost.formatNumber */
	public static final String formatNumber(int value, int groupDigits, String unused) {
		String separator = texts[525];
		int groupSize = 1;

		for (int i = 0; i < groupDigits; ++i) {
			groupSize *= 10;
		}

		String tail = "";

		// Example: 1234567 with groupDigits 3 gives "1", separator, "234", separator, "567". Only
		// the leading group keeps a minus sign. groupDigits must be at least 1, or a nonzero value
		// never shrinks.
		for (; value / groupSize != 0; value /= groupSize) {
			tail = separator + padLeftZeros(Math.abs(value) % groupSize, groupDigits) + tail;
		}

		return new StringBuffer().append("").append(value).append(tail).toString();
	}


	/* --- RenderHost.isSpecialLevel */
	public static final boolean isSpecialLevel(int level) {
		return level == 1 || level == 4 || level == 5 || level == 6;
	}


	/* --- RenderHost.updateMode */
	public static final void updateMode() {
		hasBonus = isSpecialLevel(avatar);

		if (gameMode2 == 0) {
			if (hasBonus) {
				if (avatar == 1) {
					bonusFlag = 5;
				} else {
					bonusFlag = 1;
				}
			} else if (avatar == 2) {
				bonusFlag = 0;
			} else {
				bonusFlag = 2;
			}

		} else if (hasBonus) {
			bonusFlag = 2;
		} else {
			bonusFlag = 1;
		}
	}


	/* --- RenderHost.drawRgbBlock */
	public static final void drawRgbBlock(Graphics graphics, int x, int y, int width, int height, int color) {
		// The buffer is refilled only when the color changes.
		if (color != lastColor || rowBuffer == null) {
			if (rowBuffer == null) {
				rowBuffer = new int[1920];
			}

			for (int i = 0; i < 1920; ++i) {
				rowBuffer[i] = color;
			}

			lastColor = color;
		}

		int strips = (height + 8 - 1) / 8;

		for (int strip = 0; strip < strips; ++strip) {
			int stripHeight = 8;
			if ((strip + 1) * 8 > height) {
				stripHeight = height - 8 * strip;
			}

			// rowBuffer holds 240 by 8 pixels, so width must be at most 240. Height 20 draws
			// strips of 8, 8 and 4.
			graphics.drawRGB(rowBuffer, 0, 240, x, y + strip * 8, width, stripHeight, true);
		}

	}


	/* --- RenderHost.setSnow */
	public static final void setSnow(boolean enabled) {
		if (enabled) {
			if (bitmapCache == null) {
				bitmapCache = new int[snowCount][];

				for (int i = 0; i < snowCount; ++i) {
					bitmapCache[i] = new int[4];
					// Slot 0 is x in 0..239, 1 is y in 0..319, 2 is size 1..4, 3 is color; abs
					// undoes a negative remainder.
					bitmapCache[i][0] = Math.abs(random.nextInt() % 100 * 240 / 100);
					bitmapCache[i][1] = Math.abs(random.nextInt() % 100 * 320 / 100);
					bitmapCache[i][2] = Math.abs(random.nextInt() % 4) + 1;
					bitmapCache[i][3] = random.nextInt() % 16777215;
				}
			}
		} else {
			for (int i = 0; i < snowCount; ++i) {
				bitmapCache[i] = null;
			}

			bitmapCache = (int[][]) null;
		}

	}


	/* --- RenderHost.moveSnow */
	public static final void moveSnow() {
		for (int i = 0; i < snowCount; ++i) {
			// Flakes drift -3..+3 horizontally and fall 1..speedRange pixels, so speedRange must
			// be at least 1.
			bitmapCache[i][0] += (random.nextInt() & 2147483647) % 7 - 3;
			bitmapCache[i][1] += (random.nextInt() & 2147483647) % (speedRange - 1 + 1) + 1;
			// A flake past the bottom respawns at a random position.
			if (bitmapCache[i][1] > 320) {
				bitmapCache[i][0] = Math.abs(random.nextInt() % 100 * 240 / 100);
				bitmapCache[i][1] = Math.abs(random.nextInt() % 100 * 320 / 100);
			}
		}

	}


	/* --- RenderHost.drawSnow */
	public static final void drawSnow(Graphics graphics) {
		int flakeX = 0;
		int layerOffsetY = 0;

		// Each flake is drawn in four copies, shifted 60 across and 80 down per layer and wrapped
		// to 240 by 320.
		for (int layer = 0; layer < 4; ++layer) {
			layerOffsetY = layer * 80;

			for (int i = 0; i < snowCount; ++i) {
				graphics.setColor(bitmapCache[i][3]);
				if ((flakeX = bitmapCache[i][0] + layer * 60) < 0) {
					flakeX += 240;
				}

				graphics.fillRect(flakeX % 240, (bitmapCache[i][1] + layerOffsetY) % 320, bitmapCache[i][2], bitmapCache[i][2]);
			}
		}

	}


    // event: 0 init, 1 update, 2 paint, 8 level result, 3 dispose
    public static final void ballGame(int event) {
        if (event == 0) {
            state = new int[1636];
            // Each level has a 37-byte record in levelData[3]: width, length and segment length
            // range are stored scaled down by 10, 1000 and 10.
            state[6] = 10 * (levelData[3][0 + 37 * levelIndex] & 0xff);
            state[7] = 1000 * (levelData[3][1 + 37 * levelIndex] & 0xff);
            state[8] = 10 * (levelData[3][2 + 37 * levelIndex] & 0xff);
            state[9] = 10 * (levelData[3][3 + 37 * levelIndex] & 0xff);
            state[61] = 0;
            state[62] = 0;
            state[64] = 0;
            state[63] = state[6] >> 1;
            initTrailBuffer();
            state[19] = (levelData[3][4 + 37 * levelIndex] & 0xff) << 8;
            state[20] = levelData[3][5 + 37 * levelIndex] & 0xff;
            state[21] = (levelData[3][6 + 37 * levelIndex] & 0xff) << 8;
            state[22] = (levelData[3][7 + 37 * levelIndex] & 0xff) << 8;
            for (int n = 0; n < 3; n++) {
                state[65 + n] = levelData[3][8 + n + 37 * levelIndex] & 0xff;
            }
            state[23] = levelData[3][11 + 37 * levelIndex] & 0xff;
            state[24] = levelData[3][12 + 37 * levelIndex] & 0xff;
            state[26] = levelData[3][13 + 37 * levelIndex] & 0xff;
            state[27] = levelData[3][14 + 37 * levelIndex] & 0xff;
            state[28] = levelData[3][15 + 37 * levelIndex] & 0xff;
            state[29] = levelData[3][16 + 37 * levelIndex] & 0xff;
            for (int n = 0; n < 3; n++) {
                state[73 + n] = levelData[3][17 + n + 37 * levelIndex] & 0xff;
            }
            state[53] = state[73];
            for (int n = 0; n < 5; n++) {
                if ((levelData[3][20 + n + 37 * levelIndex] & 0xff) == 1) {
                    // |= works because the array was just allocated with zeros. Only a byte equal
                    // to exactly 1 sets a flag.
                    state[34] |= 1 << n;
                }
            }
            for (int n = 0; n < 3; n++) {
                if ((levelData[3][28 + n + 37 * levelIndex] & 0xff) == 1) {
                    state[35] |= 1 << n;
                }
            }
            // These two bytes are read at fixed offsets, not per level; they are the horizontal
            // acceleration and friction in 8.8 fixed point.
            state[36] = (levelData[3][364] & 0xff) << 8;
            state[37] = (levelData[3][365] & 0xff) << 8;
            initTerrain();
            sprites[33].initSprite(6, 0, true);
            state[57] = 0;
            sprites[34].initSprite(7, 16, true);
            state[60] = 0;
            // Masking the sign bit keeps the remainder non-negative, so the value is 0 or 1 as
            // setPalette(1 - introVariant) needs.
            introVariant = (random.nextInt() & 0x7fffffff) % 2 + 0;
            sprites[36].initSprite(8, 31, true);
            sprites[36].initSprite(10, 32, true);
            state[10] = 0;
            sprites[34].initSprite(1, 17, false);
            state[14] = state[6] >> 1;
            state[15] = jumpHeights[state[11]];
            // Camera x puts the centred player at screen x 120 on the 240 px screen.
            state[1] = state[14] - 120;
            state[2] = 0;
            state[13] = state[19];
            state[25] = state[2];
            state[0] = 0;
            state[38] = -1;
            state[40] = 5;
            queueMusic(9, -1);
            sprites[38].initSprite(3, 4, false);
            sprites[34].setCurrentIndex(avatar);
            sprites[38].setCurrentIndex(avatar);
            // Update logic below runs only in phase 9, which this init does not set.
            phase = 7;
        }
        if (event == 1) {
            if (phase == 9) {
                state[59]++;
                // intro sequence
                if (state[0] == 0) {
                    if (state[59] == 2) {
                        state[51] = 152;
                        state[50] = 62;
                    } else if (state[59] == 36) {
                        state[51] = 153;
                        state[50] = 62;
                    } else if (state[59] == 70) {
                        sprites[34].initSprite(1, 0, false);
                    } else if (state[59] == 71) {
                        state[0] = 1;
                        state[51] = 154 + ((random.nextInt() & 0x7fffffff) % 5 + 0);
                    }
                }
                if (state[0] != 1 && state[0] != 4) {
                    if (state[0] == 7) {
                        // Post-decrement: a count of N waits N+1 frames before play resumes.
                        if (state[54]-- == 0) {
                            state[0] = 1;
                        }
                    } else if (state[0] != 2 && state[0] != 5) {
                        if (state[0] == 3) {
                            int frame = sprites[38].getSpriteSequence(4);
                            boolean done = sprites[38].isSpriteFinished(4);
                            // Frame 2 finishing switches to animation 3 and shows frame 18. Frame
                            // 3 finishing ends the level as a failure.
                            if (frame == 2 && done) {
                                sprites[38].initSprite(4, 3, false);
                                state[56] = 1;
                            } else if (frame == 3 && done) {
                                state[41] = 1;
                                state[0] = 6;
                            }
                        } else if (state[0] == 6) {
                            if (gameMode == 2) {
                                startGame(raiseLimit(0, state[10]));
                            } else {
                                startGame(state[41] == 0);
                            }
                        }
                    } else {
                        // state[41] is 0 for a successful finish (state 2) and 1 otherwise;
                        // finishLevel receives true only for 0.
                        state[41] = state[0] == 2 ? 0 : 1;
                        state[0] = 6;
                    }
                } else {
                    if (state[0] == 1) {
                        updateBall();
                    }
                    checkWallCollision();
                    updateEntities();
                    spawnEnemies();
                    scrollCamera();
                    if (state[0] == 4 && sprites[34].isSpriteFinished(1)) {
                        // After the state 4 animation, the player y is re-placed relative to the
                        // camera before play resumes.
                        state[15] = state[2] + jumpHeights[state[11]];
                        state[0] = 1;
                        updateCountdown(true);
                        changeScore(false, 0);
                    }
                    // These timers fall every frame without a floor. Checks elsewhere rely on
                    // negative values meaning "expired", so they must not be clamped at zero.
                    state[38]--;
                    state[42]--;
                    state[43]--;
                    state[5]--;
                    // screen shake
                    if (state[38] > 0) {
                        // Shake alternates +4/-4 px each frame. Setting state[38] to 10 gives nine
                        // shaking frames.
                        state[39] = 4 * (state[38] % 2 == 0 ? 1 : -1);
                    } else {
                        state[39] = 0;
                    }
                }
            }
            updateState();
        }
        if (event == 2) {
            if (phase != 17 || needsRedraw) {
                Graphics graphics = screenGraphics;
                // In state 7 everything is still drawn but no animation advances.
                int animate = state[0] != 7 ? 1 : 0;
                graphics.setColor(13887473);
                graphics.fillRect(0, 0, 240, 320);
                int bgX = -(state[1] % 112);
                int bgY = -(state[2] % 96);
                // Tiles are 112x96. Pulling the start left whenever it is above -4 keeps the 4 px
                // shake from uncovering the left or top edge. A negative camera makes % negative
                // and is handled here too; e.g. camera 0 starts at -112.
                if (bgX > -4) {
                    bgX -= 112;
                }
                if (bgY > -4) {
                    bgY -= 96;
                }
                for (int y = bgY; y < 416; y += 96) {
                    for (int x = bgX; x < 352; x += 112) {
                        sprites[33].drawTileFrames(graphics, 2, x + state[39], y + state[39], 0, 0, 0);
                    }
                }
                drawLanes(graphics);
                buildRenderList();
                drawEntities(graphics, 0);
                drawEntities(graphics, 1);
                drawWalls(graphics, false);
                int playerX = state[14] - state[1];
                int playerY = state[15] - state[2];
                if (state[0] == 1 || state[0] == 4 || state[0] == 7 || state[0] == 0) {
                    int frame = sprites[34].getSpriteSequence(1);
                    int timer = SpriteSheet.spriteFrames[1];
                    sprites[35].drawSpriteAt(graphics, frame, timer, playerX + state[39], playerY + state[39], 0, 0, 0);
                    sprites[34].drawSprite(graphics, 1, playerX + state[39], playerY + state[39], 0, 0, 0);
                    if (animate != 0) {
                        sprites[34].advanceSprite(1, animateFlag);
                    }
                    // The effect shows on 4 of 11 frames once the collected count passes
                    // state[65].
                    if (state[10] > state[65] && state[0] != 4 && (random.nextInt() & 0x7fffffff) % 11 + 0 > 6) {
                        sprites[34].drawSprite(graphics, 7, playerX + state[39] + state[58],
                                playerY + state[39] - (popupHeights[state[11]] - 0) + state[57], 0, 0, 0);
                        sprites[34].advanceSprite(7, animateFlag);
                    }
                    if (state[5] > 0 && state[4] != 0) {
                        // A popup value of 99 grants a life instead of showing text.
                        if (state[4] == 99) {
                            state[40]++;
                            state[4] = 0;
                        }
                        // The sign is written separately so a negative value never prints as "--".
                        String text = state[4] > 0 ? new StringBuffer().append("+").append(state[4]).toString()
                                : new StringBuffer().append("-").append(-state[4]).toString();
                        if (state[4] != 0) {
                            sprites[1].setCurrentIndex(2);
                            sprites[1].drawText(graphics, text, playerX,
                                    playerY - halfWidths[state[11]] - (5 - state[5]) * 3, 3);
                        }
                    }
                    if (state[0] == 4) {
                        sprites[34].drawSprite(graphics, 2, playerX + state[39], playerY + state[39], 0, 0, 0);
                        if (animate != 0) {
                            sprites[34].advanceSprite(2, animateFlag);
                        }
                        // Entities use 12 ints each from state[116]; fields 6 and 7 hold x and y.
                        sprites[37].drawTileFrames(graphics, 4, state[116 + state[49] * 12 + 6] - state[1] + state[39],
                                state[116 + state[49] * 12 + 7] - state[2] + state[39], 0, 0, 0);
                    }
                    if (state[2] < state[87] && state[0] != 4 && state[59] < 101 && state[59] > 71) {
                        sprites[40].drawTileFrames(graphics, 1, playerX + state[39] - halfWidths[state[11]] + 3,
                                playerY + state[39] - (halfWidths[state[11]] >> 1), 0, 0, 0);
                        sprites[40].drawTileFrames(graphics, 0, playerX + state[39] + halfWidths[state[11]] + 3,
                                playerY + state[39] - (halfWidths[state[11]] >> 1), 0, 0, 0);
                    }
                }
                drawEntities(graphics, 2);
                drawWalls(graphics, true);
                if (state[0] == 0) {
                    sprites[36].setCurrentIndex(introVariant);
                    // After frame 1 the intro figures slide down 10 px per frame.
                    sprites[36].drawSprite(graphics, 8, 120, 150 + (state[59] > 1 ? 10 * (state[59] - 1) : 0), 0, 0, 0);
                    sprites[36].advanceSprite(8, animateFlag);
                    sprites[36].setCurrentIndex(1 - introVariant);
                    sprites[36].drawSprite(graphics, 10, 120, 150 + (state[59] > 1 ? 10 * (state[59] - 1) : 0), 0, 0, 0);
                    sprites[36].advanceSprite(10, animateFlag);
                }
                if (!sprites[38].isSpriteFinished(3)) {
                    sprites[38].drawSprite(graphics, 3, state[47] - state[1] + state[39], state[48] - state[2] + state[39], 0, 0, 0);
                    if (animate != 0) {
                        sprites[38].advanceSprite(3, animateFlag);
                    }
                }
                if (state[0] == 3) {
                    int frame = sprites[38].getSpriteSequence(4);
                    int timer = SpriteSheet.spriteFrames[4];
                    sprites[39].drawSpriteAt(graphics, frame, timer, playerX + state[39], playerY + state[39], 0, 0, 0);
                    sprites[38].drawSprite(graphics, 4, playerX + state[39], playerY + state[39], 0, 0, 0);
                    if (animate != 0) {
                        sprites[38].advanceSprite(4, animateFlag);
                    }
                }
                if (state[56] == 1) {
                    sprites[38].drawTileFrames(graphics, 18, playerX + state[39], playerY + state[39], 0, 0, 0);
                }
                // lives
                if (state[40] == 1) {
                    sprites[33].drawSprite(graphics, 6, 5, 5, 0, 0, 0);
                    if (animate != 0) {
                        sprites[33].advanceSprite(6, animateFlag);
                    }
                } else {
                    for (int n = 0; n < state[40]; n++) {
                        sprites[33].drawTileFrames(graphics, 3, 5 + 16 * n, 5, 0, 0, 0);
                    }
                }
                if (gameMode == 2) {
                    sprites[1].drawText(screenGraphics,
                            new StringBuffer().append("~1").append(state[10]).append("~").append(0).append("/").append("~")
                            .append(2).append(bestScores[0]).toString(), 230, 15, 10);
                } else {
                    sprites[1].drawText(screenGraphics,
                            new StringBuffer().append("~0").append(texts[123]).append(" ~").append(2).append(state[10])
                            .append("~").append(0).append("/").append("~").append(1).append(state[23]).toString(), 230, 15,
                            10);
                }
                // progress bar
                if (gameMode != 2) {
                    graphics.setColor(0);
                    graphics.drawRect(221, 50, 5, 250);
                    graphics.setColor(16776960);
                    graphics.fillRect(222, 51, 4, 249);
                    int markerY;
                    // The player can go up to 160 px past the level length, so the marker is
                    // clamped to the bottom of the 250 px bar. For example, halfway down gives 50
                    // + 125 = 175.
                    if ((markerY = 50 + state[15] * 250 / state[7]) > 300) {
                        markerY = 300;
                    }
                    sprites[38].drawTileFrames(graphics, 20, 223, 300, 0, 0, 0);
                    sprites[38].drawTileFrames(graphics, 21 + state[11], 223, markerY, 0, 0, 0);
                }
                if (state[0] == 1 || state[0] == 0) {
                    state[50]--;
                    if (state[50] < 0 && state[0] != 0) {
                        state[50] = 62;
                        int textId;
                        // The next text is re-rolled until it differs from the current one, out of
                        // 5 choices.
                        do {
                            textId = 154 + ((random.nextInt() & 0x7fffffff) % 5 + 0);
                        } while (state[51] == textId);
                        state[51] = textId;
                    }
                    // The bubble shows only in the first half of its 62-frame cycle and not within
                    // the last screen of the level.
                    if (state[2] < state[7] - 320 && state[50] > 31) {
                        drawPopup(graphics, texts[state[51]], 2, false, playerX,
                                playerY - 2 * halfWidths[state[11]] - 5, 10, 70, 0);
                    }
                }
                drawMinimap(graphics);
            }
            drawScene(screenGraphics);
        }
        if (event == 8 && gameMode != 2) {
            // The player has not passed the finish line (length + 160), so the lowest result is
            // shown. Otherwise thresholds in bytes 31-35 are tried from the best result down, and
            // the first one met wins.
            if (state[15] <= state[7] + 160) {
                setLevelIndex(5);
            } else if (state[10] >= (levelData[3][31 + 37 * levelIndex] & 0xff)) {
                setLevelIndex(10);
            } else if (state[10] >= (levelData[3][32 + 37 * levelIndex] & 0xff)) {
                setLevelIndex(9);
            } else if (state[10] >= (levelData[3][33 + 37 * levelIndex] & 0xff)) {
                setLevelIndex(8);
            } else if (state[10] >= (levelData[3][34 + 37 * levelIndex] & 0xff)) {
                setLevelIndex(7);
            } else if (state[10] >= (levelData[3][35 + 37 * levelIndex] & 0xff)) {
                setLevelIndex(6);
            } else {
                setLevelIndex(5);
            }
            if (gameMode == 0) {
                // Running totals are kept only in mode 0.
                totalScore += getTargetTime();
                totalBonus += getTargetScore();
            }
        }
        if (event == 3) {
            stopPlayer();
            // After dispose, any event other than 0 fails until init runs again.
            state = null;
        }
    }


    public static final void updateBall() {
        // Random offset in 0..height-16. A character height of 15 makes the divisor zero, so
        // heights must be at least 16.
        state[57] = (random.nextInt() & 0x7fffffff) % (popupHeights[state[11]] - 0 - 16 - 0 + 1) + 0;
        // Random offset in -(h/2-5)..(h/2-5), e.g. h = 30 gives -10..10.
        state[58] = (random.nextInt() & 0x7fffffff) % (popupHeights[state[11]] / 2 - 5 - -(popupHeights[state[11]] / 2 - 5) + 1) + -(popupHeights[state[11]] / 2 - 5);
        state[16] = state[14];
        state[17] = state[15];
        // While finishing, stunned by a hit (state[42]) or with state[60] set, all key flags are
        // cleared so the player cannot steer.
        if (state[0] == 2 || state[42] > 0 || state[60] != 0) {
            keyState = 0;
            releasedKeys = 0;
            heldFrames = 0;
            heldKeys = 0;
        }
        int accel = 0;
        // left / right keys
        if ((heldKeys & 0x8010) != 0 && state[12] > -state[21]) {
            accel = -state[36];
        } else if ((heldKeys & 0x10040) != 0 && state[12] < state[21]) {
            accel = state[36];
        }
        if (accel != 0) {
            // When the key pushes the same way the player already moves, the step is tripled; from
            // rest or against the motion it is applied once, so turning is slower than speeding
            // up.
            state[12] += state[12] * accel > 0 ? accel * 3 : accel;
        } else if (state[12] != 0) {
            state[12] += (state[12] > 0 ? -1 : 1) * state[37];
        }
        if (state[12] > state[21]) {
            state[12] = state[21];
        } else if (state[12] < -state[21]) {
            state[12] = -state[21];
        }
        int wallX = terrainLeftAt(state[7]);
        if (state[60] != 0) {
            // With state[60] set, the speed is forced full toward the channel centre measured at
            // the level end. It flips once the offset reaches the max speed in pixels.
            if (state[14] - wallX - (state[6] >> 1) >= state[21] >> 8) {
                state[12] = -state[21];
            } else if (state[14] - wallX - (state[6] >> 1) <= -state[21] >> 8) {
                state[12] = state[21];
            }
        }
        // Gravity is quadrupled while moving up (negative speed), so rises die out faster than
        // falls build. state[20] is not shifted, so it adds raw 1/256 px units per frame.
        state[13] += state[13] < 0 ? state[20] << 2 : state[20];
        if (state[13] > state[22]) {
            state[13] = state[22];
        }
        // Speeds are 8.8 fixed point; shifting by 8 turns them into whole pixels, rounding toward
        // minus infinity.
        state[14] += state[12] >> 8;
        // Vertical movement stops once past the finish line, except in mode 2, which has no
        // finish.
        if (state[15] <= state[7] + 160 || gameMode == 2) {
            state[15] += state[13] >> 8;
        }
        recordTrailPoint();
        if (sprites[34].isSpriteFinished(1)) {
            if (state[12] == 0) {
                // Animation sets start at 0 (still), 3 (hit), 6 (right) and 9 (left), each with
                // one entry per character. state[11] must stay below 3 or it reads the next set.
                sprites[34].initSprite(1, 0 + state[11], false);
            } else if (state[12] < 0) {
                sprites[34].initSprite(1, 9 + state[11], false);
            } else {
                sprites[34].initSprite(1, 6 + state[11], false);
            }
        }
        // Crossing the finish line ends the run as state 2 if the collected count reaches the
        // target in state[23], else as state 5.
        if (gameMode != 2 && state[15] > state[7] + 160) {
            state[0] = state[10] >= state[23] ? 2 : 5;
        }
    }


    public static final void initTerrain() {
        state[76] = 1;
        // Segment 0 is flat (slope 1) at x 0, y 0, with a random length; segments 1-9 are built
        // from it.
        state[77] = (random.nextInt() & 0x7fffffff) % (state[9] - state[8] + 1) + state[8];
        state[78] = 0;
        state[79] = 0;
        for (int segment = 1; segment < 10; segment++) {
            generateTerrainSegment(segment);
        }
        state[46] = 0;
    }


    // each of the 10 ring-buffered segments: slope, length, x, start y
    public static final void generateTerrainSegment(int segment) {
        // Wraps indexes down to -10 so callers can pass segment - 1.
        if (segment < 0) {
            segment += 10;
        }
        int previous;
        if ((previous = segment - 1) < 0) {
            previous += 10;
        }
        // Slope is 0, 1 or 2, so slope - 1 is -1, 0 or 1. The next segment's x moves by half its
        // length that way, e.g. slope 2 and length 100 move it +50.
        state[76 + segment * 4 + 0] = (random.nextInt() & 0x7fffffff) % 3 + 0;
        state[76 + segment * 4 + 1] = (random.nextInt() & 0x7fffffff) % (state[9] - state[8] + 1) + state[8];
        state[76 + segment * 4 + 2] = state[76 + previous * 4 + 2] + (state[76 + previous * 4 + 0] - 1) * state[76 + previous * 4 + 1] * 20 / 40;
        // Segments are stacked end to end: each starts where the previous one's y range stops.
        state[76 + segment * 4 + 3] = state[76 + previous * 4 + 3] + state[76 + previous * 4 + 1];
    }


    public static final void checkWallCollision() {
        int wallX = terrainLeftAt(state[15] - halfWidths[state[11]]);
        int hit = 0;
        // The wall is tested at the player's top edge. The player is put back 10 px inside and
        // sent away at full speed, so he does not stick to the wall.
        if (state[14] - halfWidths[state[11]] < wallX) {
            hit = 1;
            state[14] = wallX + halfWidths[state[11]] + 10;
            state[12] = state[21];
            state[47] = wallX;
        } else if (state[14] + halfWidths[state[11]] > wallX + state[6]) {
            hit = 1;
            state[14] = wallX + state[6] - halfWidths[state[11]] - 10;
            state[12] = -state[21];
            state[47] = wallX + state[6];
        }
        if (hit != 0) {
            sprites[34].initSprite(1, 3 + state[11], false);
            // A wall hit halves vertical speed, starts 10 frames of shake and input lock, and
            // allows the hit sound at most once per 25 frames.
            state[13] = state[13] >> 1;
            state[38] = 10;
            state[42] = 10;
            if (state[43] < 0) {
                updateCountdown(false);
                state[43] = 25;
            }
            state[48] = state[15] - halfWidths[state[11]];
            sprites[38].initSprite(3, 4, false);
        }
    }


    public static final int findSegment(int y) {
        for (int segment = 0; segment < 10; segment++) {
            int next;
            if ((next = segment + 1) >= 10) {
                next -= 10;
            }
            if (y >= state[76 + segment * 4 + 3] && y < state[76 + next * 4 + 3]) {
                return segment;
            }
        }
        return -1;
    }


    public static final int terrainLeftAt(int y) {
        int segment = findSegment(y);
        // Wall x is interpolated inside the segment, e.g. start x 40, start y 1000, slope 0, y
        // 1100 gives 40 - 50 = -10. y must lie inside one of the ten buffered segments.
        return state[76 + segment * 4 + 2] + (y - state[76 + segment * 4 + 3]) * (state[76 + segment * 4 + 0] - 1) * 20 / 40;
    }


    public static final boolean bounceOffEntity(int entity) {
        // Bounces need state[43] below -1, i.e. at least two frames after the 25-frame cooldown
        // ran out. They never happen during state 4.
        if (state[0] != 4 && state[43] < -1) {
            byte radius = halfWidths[state[11]];
            byte height = entityHeights[state[116 + entity * 12 + 1]][state[116 + entity * 12 + 3]];
            int targetX = state[116 + entity * 12 + 6];
            int targetY = state[116 + entity * 12 + 7] - height;
            int angle = angleTo(state[14], state[15], targetX, targetY);
            // The velocity is reflected about the direction to the target. The constants 90 and
            // 180 imply angles in degrees, and sin results are shifted by 12, i.e. scaled by 4096.
            int bounceAngle = 2 * angle + 180 - angleTo(0, 0, state[12], state[13]);
            int speed = isqrt((long) (state[12] * state[12] + state[13] * state[13]));
            // The reflected speed keeps 160% sideways and 60% vertically.
            state[12] = (speed * lookupCos(bounceAngle) >> 12) * 160 / 100;
            state[13] = (speed * lookupCos(90 - bounceAngle) >> 12) * 60 / 100;
            if (state[43] < 0) {
                updateCountdown(false);
            }
            state[38] = 10;
            state[42] = 10;
            state[43] = 25;
            sprites[34].initSprite(1, 3 + state[11], false);
            state[47] = state[14] + (radius * lookupCos(angle) >> 12);
            state[48] = state[15] + (radius * lookupCos(90 - angle) >> 12);
            sprites[38].initSprite(3, 4, false);
            return true;
        }
        // A contact seen on the exact frame the cooldown reaches -1 pushes it to 4 instead of
        // bouncing. A touch that lasts through the cooldown therefore waits five more frames each
        // time.
        if (state[43] == -1) {
            state[43] += 5;
        }
        return false;
    }


    public static final void drawWalls(Graphics graphics, boolean front) {
        for (int rowY = state[2] - state[2] % 40; rowY < state[2] + 320 + 40; rowY += 40) {
            // Rows above the player are drawn before him and the others after, so nearer wall rows
            // overlap the sprite.
            if (front && rowY >= state[15] || !front && rowY < state[15]) {
                // Alternate rows are shifted ±5 px to stagger the wall tiles.
                int shift = 5 * ((rowY / 40 & 1) == 1 ? -1 : 1);
                int wallX;
                for (int x = (wallX = terrainLeftAt(rowY)) - state[1] - 40; x > -70; x -= 70) {
                    sprites[33].drawTileFrames(graphics, 0, x + shift + state[39], rowY - state[2] + state[39], 0, 0, 0);
                }
                for (int x = wallX + state[6] - state[1] + 40; x < 310; x += 70) {
                    sprites[33].drawTileFrames(graphics, 0, x + shift + state[39], rowY - state[2] + state[39], 1, 0, 0);
                }
            }
        }
    }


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
            int y = terrainLeftAt(spawnX);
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
                int hillHeight = terrainLeftAt(state[116 + freeSlot * 12 + 7]);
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
            int targetSlot;

            if (state[116 + slot * 12 + 1] == 1) {
                targetSlot = 0;
                bounceOffEntity(slot);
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
        int hillHeight = terrainLeftAt(state[116 + slot * 12 + 7]);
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
            if (y + radius > otherY && approxDistance(x, y, otherX, otherY) <= radius + otherRadius) {
                return true;
            }
            return false;
        }

        // Entities keep an extra 10 units of gap from each other.
        if (approxDistance(x, y, otherX, otherY) <= radius + otherRadius + 10) {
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
            return rectsOverlap(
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
        int hillHeight = terrainLeftAt(state[15]);

        // Only when the band plus 30 is wider than the 240 screen is the camera held within 15 of
        // the band's edges.
        if (state[6] + 30 > 240) {
            state[1] = clamp(state[1], hillHeight - 15, hillHeight + state[6] + 15 - 240);
        }

        int previousSegment = findSegment(state[2]);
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
        if ((segment = findSegment(state[2])) == previousSegment + 1 || segment + 10 == previousSegment + 1) {
            generateTerrainSegment(segment - 2);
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


	public static final void drawLanes(Graphics g) {

		for (int i = 0; i < LANE_PTS; i += 4) {

			if (lanePositions[i] == -1)
				continue;

			if (lanePositions[i] > state[2] - 20) {
				if (lanePositions[i] <= state[15] - 10) {
					final int topx = lanePositions[i] - state[2];
					final int topy = lanePositions[i + 1] - state[1];
					final int bottomx = lanePositions[i + 2] - state[2];
					int bottomy = lanePositions[i + 3] - state[1];

					if ((topx - bottomx) > 0) {
						// The loop steps x by 2 toward topx. The divisor topx minus the current x
						// stays positive, so it is never zero. Example: from (0,0) to (10,10), the
						// first step raises y by 2.
						for (int k = 0; (bottomx + k * 2) < topx; ++k) {
							sprites[34].drawTileFrames(g, 61, bottomy, bottomx + k * 2,
									0, 0, 0);
							bottomy += ((topy - bottomy) * 2)
									/ (topx - (bottomx + k * 2));
						}
					}
				}
			} else {
				// Segments scrolled more than 20 px left of state[2] are freed by marking all four
				// ints -1.
				lanePositions[i] = -1;
				lanePositions[i + 1] = -1;
				lanePositions[i + 2] = -1;
				lanePositions[i + 3] = -1;
			}
		}
	}

	
	public static final void rhythmGame(int id) {
		if (id == 0) {
			// Twelve note slots of 8 ints start at state[67], so the last slot field is state[162]
			// and 163 is the smallest size that holds it.
			state = new int[163];

			// Each level owns a 15-byte record in levelData[2]. Masking with 0xff reads the bytes
			// as 0..255, and fields 2..4 are scaled by 100.
			state[8] = levelData[2][0 + 15 * levelIndex] & 0xff;
			state[10] = levelData[2][1 + 15 * levelIndex] & 0xff;
			state[14] = 100 * (levelData[2][2 + 15 * levelIndex] & 0xff);
			state[15] = 100 * (levelData[2][3 + 15 * levelIndex] & 0xff);
			state[16] = 100 * (levelData[2][4 + 15 * levelIndex] & 0xff);
			state[28] = levelData[2][5 + 15 * levelIndex] & 0xff;

			state[17] = levelData[2][6 + 15 * levelIndex] & 0xff;

			state[45] = levelData[2][7 + 15 * levelIndex] & 0xff;
			state[18] = levelData[2][8 + 15 * levelIndex] & 0xff;

			state[66] = -1;
			state[49] = 5;

			// 12 note slots, 8 ints each, starting at state[67]
			for (int i = 0; i < 12; ++i)
				state[67 + i * 8 + 0] = 0;

			clearFlag(1);
			setFlag(16);
			state[31] = levelData[2][0 + 15 * levelIndex] & 0xff;
			state[29] = -1;
			// levelIntRecords holds 3 ints per note: spawn time, index and size, so this is the
			// note count.
			state[32] = levelIntRecords[levelIndex].length / 3;
			state[35] = 0;
			state[40] = -1;
			state[47] = 1;
			state[54] = 0;
			state[55] = 2;
			state[56] = -1;
			count3 = 0;
			state[58] = 0;

			lastTime = 0;
			elapsedTime = 0;
			// The run lasts until the last note's spawn time plus 3500 ms, so durationTime is
			// never below 3500 and the progress division cannot hit zero.
			durationTime = levelIntRecords[levelIndex][(state[32] - 1) * 3]
					+ 3500;

			sprites[23].setCurrentIndex(0 + avatar);
			sprites[32].initSprite(5, 0, true);
			state[62] = 25 + avatar;

			playEffect(0);

			sprites[22].initSprite(13, 0, true);
			sprites[22].initSprite(11, 2, true);

			if (state[8] > 1) {
				setFaceFrame(0);
				state[38] = 313;
				state[39] = 138;
				state[41] = 90;
			} else {
				setFaceFrame(1);
				state[38] = 313;
				state[39] = 261;
				state[41] = 90;
			}

			state[6] = 0;
			state[22] = 0;
			state[1] = 0;
			state[4] = 0;
			state[36] = 50;
			state[25] = 5;
			sprites[21].initSprite(14, 15, true);

			phase = 7;
		}

		if (id == 1) {
			long currentTime = System.currentTimeMillis();
			long deltaTime = currentTime - lastTime;

			// lastTime is 0 on the first tick, so that huge gap, any gap over 2 s, and paused or
			// failed states add nothing to elapsedTime.
			if (deltaTime > 2000 || phase == 17 || state[0] == 2)
				deltaTime = 0;

			elapsedTime += deltaTime;

			// Clamping keeps the progress bar at or below its 217 px width.
			if (elapsedTime >= durationTime) {
				elapsedTime = durationTime;
			}

			lastTime = System.currentTimeMillis();

			if (phase == 9) {
				if (hasFlag(16)) {
					// state[10] is the per-tick scroll step and must be non-zero here, in
					// spawnNote and in the end countdown.
					state[42] = 11700 / state[10];
					state[34] = levelIntRecords[levelIndex][0];
					startTime = System.currentTimeMillis();
					lastUpdate = System.currentTimeMillis();
					state[43] = 0;
					state[43] = state[34];
					state[59] = state[43] + state[42] - state[34];
					clearFlag(16);
				} else {

					
					int dt = (int) (System.currentTimeMillis() - lastUpdate);
					lastUpdate = System.currentTimeMillis();

					// A long stall advances song time by a fixed 90 ms instead of jumping over
					// notes.
					if (dt > 200)
						dt = 90;

					state[43] += dt;

					if (!hasFlag(1)) {
						state[56] = 100;
						queueMusic(state[49], -1);
						setFlag(1);
					}

					if (state[0] == 0) {
						// state[40] stays negative until spawnNote arms it after the last note, so
						// only that armed countdown can reach 0 and end the run. The run counts as
						// cleared only with health state[36] above 0.
						--state[40];
						if (state[40] == 0) {
							if (state[36] > 0)
								state[0] = 1;
							else
								state[0] = 2;
							startGame(state[36] > 0);
							return;
						}

						spawnNote();
						boolean isAttacking = false;
						boolean check = false;
						prevHitFlag = hitFlag;

						// Slot states: 0 free, 1 scrolling, 2 hit and waiting for its sprite, 3
						// hold being pressed, 4 missed and drifting off.
						for (int i = 0; i < 12; ++i) {
							if (state[67 + i * 8 + 0] != 0) {
								if (state[67 + i * 8 + 0] == 1) {
									state[67 + i * 8 + 5] -= state[10];
									if (state[67 + i * 8 + 0] != 3)
										state[67 + i * 8 + 3] -= state[10];
									if (isInHitZone(i)) {
										if ((keyState & columnHeights[state[67 + i * 8 + 7]]) != 0) {
											if (state[67 + i * 8 + 6] == -1) {
												state[67 + i * 8 + 0] = 2;
												sprites[21]
														.initSprite(
																15 + i,
																10 + state[67 + i
																		* 8 + 7],
																false);
												hitFlag = true;
												onHitOrMiss(hitFlag);
												updateFace();
											} else {
												state[67 + i * 8 + 0] = 3;
												// Entering a hold rebases the tail against the head,
												// which is set to 0, so the hold ends when the tail
												// offset scrolls down to 0.
												state[67 + i * 8 + 5] -= state[67 + i * 8 + 3];
												state[67 + i * 8 + 3] = 0;
												sprites[21]
														.initSprite(
																14,
																16,
																true);
												sprites[21]
														.initSprite(
																15 + i,
																10 + state[67 + i
																		* 8 + 7],
																true);
											}
										} else if ((keyState & 0x7c174) != 0) {
											if (state[67 + i * 8 + 6] == -1) {
												check = true;
												state[67 + i * 8 + 0] = 4;
											}
										}
									} else if (isMissed(i, false)) {
										check = true;
										state[67 + i * 8 + 0] = 0;
									}
								} else if (state[67 + i * 8 + 0] == 4) {
									if (state[67 + i * 8 + 3] < -20) {
										state[67 + i * 8 + 0] = 0;
									} else {
										state[67 + i * 8 + 3] -= state[10];
									}
								} else if (state[67 + i * 8 + 0] == 2) {
									if (sprites[21].isSpriteFinished(15 + i))
										state[67 + i * 8 + 0] = 0;
								} else if (state[67 + i * 8 + 0] == 3) {
									state[67 + i * 8 + 5] -= state[10];
									if ((heldKeys & columnHeights[state[67 + i * 8 + 7]]) != 0) {
										// Releasing the key before the tail arrives counts as a
										// miss.
										if (state[67 + i * 8 + 5] == state[67 + i * 8 + 3]) {
											state[67 + i * 8 + 0] = 0;
											hitFlag = true;
											onHitOrMiss(hitFlag);
											updateFace();
										} else {
											updateScrollText(getComboValue(state[3]) * 10);
										}
									} else {
										check = true;
										state[67 + i * 8 + 0] = 0;
									}
								}
								if (isInHitZone(i))
									isAttacking = true;
							}
						}
						// A press while no note is inside the hit zone is also a miss.
						if (isAttacking == false && ((keyState & 0x7c174) != 0)) {
							check = true;
						}
						if (check) {
							++state[65];
							hitFlag = false;
							onHitOrMiss(hitFlag);
							updateFace();
						}

						if (state[3] >= 4) {
							if (state[54] == 0)
								state[54] = 1;
							if (state[22] == 1)
								trySpawnEvent(169);
							else
								trySpawnEvent(159);
						} else {
							state[54] = 0;
						}
						
						updateBoost();
						updateFace();
						checkProgress();
					}
				}
			}
			state[7]--;
			state[47]++;
			updateState();
		}

		if (id == 2) {
			if (phase != 17 || needsRedraw) {

				Graphics g = screenGraphics;

				g.setColor(0);
				g.fillRect(0, 0, 240, 320);

				g.setColor(285060);
				g.fillArc(-120, 185, 480, 135, 0, 360);

				g.setColor(16777215);
				g.drawArc(-120, 185, 480, 135, 0, 360);
				
				sprites[22].drawTileFrames(g, 0, 120 + shakeX, 160 + shakeY, 0, 0,
						0);
				sprites[51].drawTileFrames(g, 1, 120 + shakeX, 160 + shakeY, 0, 0, 0);
				sprites[22].drawSprite(g, 11, 120 + shakeX, 160 + shakeY, 0, 0, 0);
				sprites[22].advanceSprite(11, animateFlag);
				sprites[24].advanceSprite(1, animateFlag);
				sprites[24].drawSprite(g, 1, 65 + shakeX,
						221 + shakeY, 0, 0, 0);
				sprites[24].drawSprite(g, 1, 175 + shakeX,
						221 + shakeY, 0, 0, 0);

				sprites[state[62]].drawSprite(g, 7, 120 + shakeX, 240 + shakeY, 0,
						0, 0);
				sprites[state[62]].advanceSprite(7, animateFlag);
				sprites[23].drawSprite(g, 6, 120 + shakeX, 240 + shakeY, 0, 0, 0);
				sprites[23].advanceSprite(6, animateFlag);

				g.setColor(1986444);
				
				g.setColor(0x00);
                g.fillRect(0, state[38], 240, 320 - state[38]);
                
				sprites[22].drawSprite(g, 13, 120 + shakeX, state[38] + shakeY, 0, 0, 0);
				sprites[22].advanceSprite(13, animateFlag);
				
				drawIcon(g, 120, state[39]);
				

				g.setClip(0, 0, 240, 320);
				sprites[1].drawText(g, texts[140], 26, 4, 20);
				sprites[32].drawTileFrames(screenGraphics, 10, 120, 20, 0, 0, 0);

				g.setColor(16711680);

				// Long arithmetic avoids overflow. Example: 10000 ms of 20000 gives 108 px.
				final int progress = (int) ((elapsedTime * 217) / durationTime);

				g.fillRect(13, 23, progress, 10);

				g.setClip(13, 23, 217, 10);
				sprites[32].drawTileFrames(screenGraphics, 7, progress + 10, 20, 0, 0, 0);

				g.setClip(0, 0, 240, 320);
				sprites[32].drawTileFrames(screenGraphics, 8, progress + 14, 22, 0, 0,
						0);

				sprites[21].drawSprite(g, 14, 120, state[39], 0, 0, 0);
				sprites[21].advanceSprite(14, animateFlag);
				
				if ((sprites[21].getSpriteSequence(14) != 15 && sprites[21]
						.isSpriteFinished(14))) {
					sprites[21].initSprite(14, 15, true);
				}

				if (state[22] == 1 || state[4] == 100) {
					sprites[32].drawSprite(g, 5, 127 + shakeX,
								295 + shakeY, 0, 0, 0);
						sprites[32].advanceSprite(5, animateFlag);
				}
				
				state[63] = ((state[4] * 86) / 100);
				sprites[32].drawTileFrames(g, 3, 127 + shakeX,
						295 + shakeY, 0, 0, 0);
				
				// The boost meter shows 0..6 icons. For example, state[4] of 50 gives 3.
				int numNotes = (6 * state[4]) / 100;
				
				for (int k = 0; k < numNotes; ++k)
					sprites[32].drawTileFrames(g, 6, 136 + shakeX + k * 16,
							297 + shakeY, 0, 0, 0);
				
				sprites[1].drawText(g, texts[144], 150 + shakeX,
							279 + shakeY, 20);
	
				// count3 counts down the 5 frames a hit or miss caption stays up. count2 selects
				// hit (1) or miss (2) styling.
				if (count3 > 0 && count2 != -1) {

					if (count2 == 1) {
						sprites[1].setCurrentIndex(0);
						if (state[57] == 134) {
							sprites[1].drawText(g, texts[state[57]]
									+ state[3], 135, state[23] - 20, 20);
						} else {
							sprites[1].drawText(g, texts[state[57]], 135,
									state[23] - 20, 20);
						}
					} else if (count2 == 2) {
						sprites[1].setCurrentIndex(2);
						sprites[1].drawText(g, texts[state[57]], 135,
								state[23] - 20, 20);
					}

					sprites[1].setCurrentIndex(0);
					count3--;

					if (count3 == 0)
						count2 = -1;

				}

				state[23] -= 2;

				state[63] = ((state[36] * 86) / 100);

				sprites[1].setCurrentIndex(0);
				sprites[1].drawText(g, texts[139], 24 + shakeX,
							279 + shakeY, 20);
				sprites[32].drawTileFrames(g, 4, 1 + shakeX,
						295 + shakeY, 0, 0, 0);
				
				g.setColor(0x00ff0000);
						
				// Full health (100) fills 105 px.
				g.fillRect(4 + shakeX, 298 + shakeY, (105 * state[36]) / 100, 10);
				
				g.setClip(4, 0, 125, 320);
				
				sprites[32].drawTileFrames(g, 7, (4 + shakeX) + (105 * state[36]) / 100,
						295 + shakeY, 0, 0, 0);
				g.setClip(0, 0, 240, 320);
				sprites[32].drawTileFrames(g, 8, 4 + shakeX + (105 * state[36]) / 100,
						295 + shakeY, 0, 0, 0);
				
				if (state[22] != 1 && state[4] == 100 && state[0] == 0) {
					if ((frameCounter2 & 0x04) == 0) {
						drawPopup(screenGraphics, texts[361], 1, true, 100
								+ shakeX, 147 + state[41] + shakeY, 0, 240, 1);
					}
				}

				state[66]--;

				if (state[53] > 0) {
					state[53]--;

					if (progress > 120) {
						drawPopup(screenGraphics, texts[state[52]], 2, true, 100
								+ shakeX, 120 + shakeY, 0, 0x55, 8);
					} else {
						drawPopup(screenGraphics, texts[state[52]], 2, true, 140
								+ shakeX, 120 + shakeY, 0, 0x55, 16);
					}
				} else if (state[53] == 0) {
					state[53] = -1;
					state[52] = -1;
					// Masking the sign bit keeps the remainder non-negative, so the next delay is
					// 30..70.
					state[66] = (random.nextInt() & 0x7fffffff) % 41 + 30;
				}
				
				drawObjects(g);
			}
			
			drawScene(screenGraphics);
		}
		if (id == 8) {
			if (state[0] == 2) {
				setLevelIndex(5);
			} else if (state[65] <= (levelData[2][9 + 15 * levelIndex] & 0xff)) {
				setLevelIndex(10);
			} else if (state[65] <= (levelData[2][10 + 15 * levelIndex] & 0xff)) {
				setLevelIndex(9);
			} else if (state[65] <= (levelData[2][11 + 15 * levelIndex] & 0xff)) {
				setLevelIndex(8);
			} else if (state[65] <= (levelData[2][12 + 15 * levelIndex] & 0xff)) {
				setLevelIndex(7);
			} else {
				setLevelIndex(6);
			}
			if (gameMode == 0) {
				totalScore += getTargetTime();
				totalBonus += getTargetScore();
			}
		}
		if (id == 3) {
			stopPlayer();
			state = null;
		}
	}


	/**
	 * state[4] is the boost meter, 0..100. With the meter full, key bit 1 starts boost. While
	 * boosting it drains one point every third tick.
	 */
	public static final void updateBoost() {
		if (state[22] == 1) {

			// This test uses the value from the previous tick, so the boost ends one tick after
			// the meter reaches 0.
			if (state[4] <= 0) {
				state[22] = 0;
				state[4] = 0;
				sprites[22].initSprite(13, 0, true);
				setHitSprites(false);
			} else if (state[7] % 3 == 0) {
				state[4]--;
			}
		}

		if (state[4] == 100) {
			if ((keyState & 0x00000001) != 0) {
				setShake(5, 0);
				state[22] = 1;
				playEffect(10);
				sprites[22].initSprite(13, 1, true);
				setHitSprites(true);
			}
		}

	}


	/**
	 * Boost sprites are the normal lane sequence plus 5. Only scrolling notes are switched.
	 */
	public static final void setHitSprites(boolean mode) {
		for (int i = 0; i < 12; ++i)
			if (state[67 + i * 8 + 0] == 1) {
				sprites[21].initSprite(15 + i,
						(mode ? 5 : 0) + state[67 + i * 8 + 7], true);
			}
	}


	public static final void updateFace() {
		// The face effect is replayed only when its animation has ended or the hit or miss result
		// has flipped.
		if (sprites[23].isSpriteFinished(6) || hitFlag != prevHitFlag) {

			if (state[22] == 1) {
				if (hitFlag)
					playEffect(11);
				else
					playEffect(4);
			} else if (state[3] > 4) {
				playEffect(0);
			} else if (hasFlag(2)) {
				playEffect(3);
			} else {
				playEffect(0);
			}
		}
	}


	public static final void checkProgress() {
		// Only the score raises the medal level here. It is never lowered.
		if (state[1] >= state[15]) {
			state[6] = 2;
		} else if (state[1] >= state[14])
			state[6] = 1;

		if (state[36] <= 0) {
			state[0] = 2;
			startGame(false);
		}
	}


	/**
	 * state[25] becomes the index of the first of the 5 padded digits that changed, or 5 if none
	 * changed. For example, 00190 to 00210 gives 2.
	 */
	public static final void updateScrollText(final int targetPoint) {
		final String oldValue = padLeftZeros(state[1], 5);
		state[1] += targetPoint;
		final String newValue = padLeftZeros(state[1], 5);

		int k = 0;

		for (; k < 5; ++k) {
			if (oldValue.charAt(k) != newValue.charAt(k))
				break;
		}
		state[25] = k;

	}


	public static final void onHitOrMiss(final boolean isHit) {

		if (isHit) {
			state[58] = 0;
			clearFlag(2);
			// state[2] is the current streak. A miss resets it to 0.
			++state[2];
			updateScrollText(getComboValue(state[3]) * 10);
			state[36] += state[45];
			if (state[36] >= 100)
				state[36] = 100;

			if (state[22] != 1)
				state[4] += state[17];

			if (state[4] >= 100)
				state[4] = 100;
			sprites[21].initSprite(14, 16, false);

			// Checkpoints fall at streaks 4 and 8, since the streak is already at least 1 here.
			if (isCheckpoint(state[2]))
				state[7] = 8;
			
			count2 = 1;
			count3 = 5;
			state[3] = getTargetCount(state[2]);

			// The combo caption (text 134, with the multiplier appended) shows only when the
			// multiplier changes. Otherwise one of texts 135..137 is picked at random.
			if (state[3] != 0 && state[5] != state[3]) {
				state[5] = state[3];
				state[57] = 134;
			} else {
				state[57] = 135 + ((random.nextInt() & 0x7fffffff) % 3);
			}

			state[23] = (state[39] - 20);

			state[56] = 100;
		} else {
			++state[58];
			// Cycles 0, 1, 2.
			state[55] = (state[55] + 1) % 3;
			trySpawnEvent(165);
			setFlag(2);

			state[2] = 0;

			// While boosting, misses cost no health.
			if (state[22] != 1) {
				state[36] -= state[18];
				if (state[36] < 0)
					state[36] = 0;

			}

			sprites[21].initSprite(14, 17, false);

			count2 = 2;
			count3 = 5;
			state[57] = 138;
			state[23] = (state[39] - 20);

			state[56] = 0;
			state[3] = getTargetCount(state[2]);
		}
	}


	/**
	 * At most one note spawns per tick, once song time state[43] reaches the next record's time
	 * state[34]. state[29] indexes the last consumed record and starts at -1.
	 */
	public static final void spawnNote() {
		if (state[43] >= state[34]) {
			if (state[29] <= state[32] - 2) {
				++state[29];

				int i;
				for (i = 0; i < 12; ++i) {
					if (state[67 + i * 8 + 0] == 0) {
						state[67 + i * 8 + 0] = 1;
						state[67 + i * 8 + 1] = levelIntRecords[levelIndex][state[29] * 3 + 1];
						// New notes start 130 units from the hit line.
						state[67 + i * 8 + 3] = 130;
						state[67 + i * 8 + 2] = levelIntRecords[levelIndex][state[29] * 3 + 1];
						// The lane is random, 0..4.
						state[67 + i * 8 + 7] = (random.nextInt() & 0x7fffffff) % 5;
						int size = levelIntRecords[levelIndex][state[29] * 3 + 2];

						// Sizes over 63 make hold notes. The tail lies state[10] * (size / 90)
						// behind the head. For example, size 180 at step 4 gives a tail at 138.
						if (size > 63) {
							state[67 + i * 8 + 5] = state[67 + i * 8 + 3] + state[10]
									* (size / 90);
							state[67 + i * 8 + 6] = indexTable2[state[67 + i * 8 + 1]];
						} else {
							state[67 + i * 8 + 6] = -1;
						}

						sprites[21].initSprite(15 + i,
								((state[22] == 1) ? 5 : 0)
										+ state[67 + i * 8 + 7], true);

						break;
					}
				}

				// The record is consumed even if all 12 slots are busy.
				if (state[29] < state[32] - 1)
					state[34] = levelIntRecords[levelIndex][(state[29] + 1) * 3];
				else {
					if (i == 12 || state[67 + i * 8 + 6] == -1) {
						// End countdown: the ticks for the last note (or, with every slot busy, a
						// new one) to reach offset 0, or its tail to, plus 12 ticks. For example,
						// 130 at step 5 gives 38.
						state[40] = 12 + 130 / state[10];
					} else {
						state[40] = 12 + state[67 + i * 8 + 5] / state[10];
					}
				}
			}
		}
	}


	public static final boolean isInHitZone(final int id) {
		// The hit window is offset -20..20 inclusive. Below -20 the note is missed.
		int off = state[67 + id * 8 + 3];
		if (off <= 20 && off >= -20)
			return true;
		return false;
	}


	public static final boolean isMissed(final int id, final boolean b) {
		if (state[67 + id * 8 + 3] < -20)
			return true;
		return false;
	}


	public static final int getComboValue(final int comboCount) {

		if (comboCount == 0)
			return 1;

		return 1 * comboCount;
	}


	/**
	 * The streak is capped at 8. Streaks 0-3 give 0, 4-7 give 2 and 8 or more gives 4, doubled
	 * while boosting.
	 */
	public static final int getTargetCount(final int score) {
		final int target_score = (score > 8) ? 8 : score;
		return target_score / 4 * 2 * (state[22] == 1 ? 2 : 1);
	}


	public static final boolean isCheckpoint(final int score) {
		if (score > 8)
			return false;

		if (score % 4 == 0)
			return true;
		return false;
	}


    public static final void drawObjects(Graphics g)
    {
        int rectX = 0;
        int rectY = 0;
        int rectWidth = 0;
        int rectHeight = 0;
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
                    if(frameCounter2 % 2 == 0)
                        screenGraphics.setColor(0xffffff);
                    else
                        screenGraphics.setColor(0x1a1364);
                } else
                if(state[(67 + slot * 8) + 0] == 3 && frameCounter2 % 2 == 0)
                    screenGraphics.setColor(intTableA[5 + state[(67 + slot * 8) + 7]]);
                else
                    screenGraphics.setColor(intTableA[state[(67 + slot * 8) + 7]]);
                // A bar starting at or right of x 240 is off the screen and only its end frame is
                // drawn.
                if(rectX < 240)
                    screenGraphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                if(state[22] == 1)
                {
                    if(frameCounter2 % 2 == 0)
                        sprites[21].drawTileFrames(screenGraphics, state[(67 + slot * 8) + 6] + 5, tailX, tailY, 0, 0, 0);
                    else
                        sprites[21].drawTileFrames(screenGraphics, 48 + state[(67 + slot * 8) + 1], tailX, tailY, 0, 0, 0);
                } else
                if(state[(67 + slot * 8) + 0] == 3 && frameCounter2 % 2 == 0)
                    sprites[21].drawTileFrames(screenGraphics, state[(67 + slot * 8) + 6] + 5, tailX, tailY, 0, 0, 0);
                else
                    sprites[21].drawTileFrames(screenGraphics, state[(67 + slot * 8) + 6] + state[(67 + slot * 8) + 7], tailX, tailY, 0, 0, 0);
            }
            sprites[21].drawSprite(screenGraphics, 15 + slot, headX, headY, 0, 0, 0);
            sprites[21].advanceSprite(15 + slot, animateFlag);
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
        sprites[22].drawTileFrames(g, state[37], x, y, 0, 0, 0);
    }


    public static final void playEffect(int effect)
    {
        if(effect != 3 && effect != 4)
            sprites[24].initSprite(1, 0, true);
        else
            sprites[24].initSprite(1, 1, true);
        // Effect 0 is replaced by a random 0, 1 or 2 before use.
        if(effect == 0 || effect == 0)
            effect = 0 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
        // Only effects 4 and 11 add the avatar to the frame.
        sprites[23].initSprite(6, effect + (effect != 4 && effect != 11 ? 0 : avatar), false);
        // Effects 10 and 11 map to 5 and 6 for the animation on sprites[state[62]].
        if(effect == 10)
            effect = 5;
        else
        if(effect == 11)
            effect = 6;
        sprites[state[62]].initSprite(7, effect, false);
    }


    public static final void mazeGame(int step)
    {
        if(step == 0)
        {
            // Layout includes items at 47 + i*3, objects at 67 + i*8, spawn points at 947, targets
            // at 953, lanes at 961 and 8-int units at 969, leaving room for 13 units.
            state = new int[1073];
            loadLevel(false);
            state[42] = -100;
            state[43] = -100;
            sprites[41].initSprite(1, 40, false);
            queueMusic(13, -1);
            sprites[41].setCurrentIndex(avatar);
            phase = 7;
        }
        if(step == 1)
        {
            if(phase == 9)
            {
                if(state[0] == 0)
                    updateMazePlayer();
                else
                if(state[0] == 1)
                {
                    spawnEnemy();
                    collectItems();
                    updateUnits();
                    trackTarget();
                    attackNearby();
                    updateMazePlayer();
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
                        sprites[41].initSprite(state[969 + state[34] * 8 + 7], 37, true);
                    }
                } else
                if(state[0] == 4)
                {
                    state[30] = -1;
                    int anim = sprites[41].getSpriteSequence(state[969 + state[34] * 8 + 7]);
                    // Exit walk moves the unit horizontally to x 126, clamped so it never
                    // overshoots, then walks up. Once y is 50 or less, play state 2 ends the
                    // level.
                    if(state[969 + state[34] * 8 + 4] < 126)
                    {
                        state[969 + state[34] * 8 + 3] = 8;
                        state[969 + state[34] * 8 + 4] += state[969 + state[34] * 8 + 6];
                        if(anim != 3)
                            sprites[41].initSprite(state[969 + state[34] * 8 + 7], 3, true);
                        if(state[969 + state[34] * 8 + 4] > 126)
                            state[969 + state[34] * 8 + 4] = 126;
                    } else
                    if(state[969 + state[34] * 8 + 4] > 126)
                    {
                        state[969 + state[34] * 8 + 3] = 4;
                        state[969 + state[34] * 8 + 4] -= state[969 + state[34] * 8 + 6];
                        if(anim != 2)
                            sprites[41].initSprite(state[969 + state[34] * 8 + 7], 2, true);
                        if(state[969 + state[34] * 8 + 4] < 126)
                            state[969 + state[34] * 8 + 4] = 126;
                    } else
                    {
                        state[969 + state[34] * 8 + 3] = 1;
                        state[969 + state[34] * 8 + 5] -= state[969 + state[34] * 8 + 6];
                        if(anim != 0)
                            sprites[41].initSprite(state[969 + state[34] * 8 + 7], 0, true);
                        if(state[969 + state[34] * 8 + 5] <= 50)
                        {
                            state[0] = 2;
                            sprites[41].initSprite(state[969 + state[34] * 8 + 7], 29, true);
                        }
                    }
                } else
                if(state[0] == 2)
                    startGame(true);
                else
                if(state[0] == 3)
                    if(sprites[41].isSpriteFinished(state[969 + state[34] * 8 + 7]))
                        startGame(false);
            }
            updateState();
        }
        if(step == 2)
        {
            // The scene is redrawn unless phase is 17 without flagR; drawScene runs either way.
            if(phase != 17 || needsRedraw)
            {
                Graphics g = screenGraphics;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawMap(g, 0, 0);
                drawMarkers(g, 0, 0);
                drawItems(g, 0, 0);
                renderScene(g, 0, 0);
                if(!sprites[41].isSpriteFinished(1))
                {
                    sprites[41].drawSprite(screenGraphics, 1, state[31] + state[42] + 0, state[32] + state[43] + 0, 0, 0, 0);
                    sprites[41].advanceSprite(1, animateFlag);
                }
                sprites[43].drawTileFrames(g, 39, 120, 294, 0, 0, 0);
                sprites[43].drawTileFrames(g, 23, 30, 307, 0, 0, 0);
                sprites[1].setCurrentIndex(2);
                // HUD shows the collected count, then "/" and the total padded to three digits,
                // then one life icon per state[27], 16 pixels apart from x 180.
                sprites[1].drawText(screenGraphics, padLeftZeros(state[12], 0), 80, 307, 10);
                sprites[1].setCurrentIndex(0);
                sprites[1].drawText(screenGraphics, (new StringBuffer()).append("/").append(padLeftZeros(state[11], 3)).toString(), 80, 307, 6);
                for(int life = 0; life < state[27]; life++)
                {
                    sprites[43].drawTileFrames(g, 22, 180 + life * 16, 307, 0, 0, 0);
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
        if(firstCol < 0)
            firstCol = 0;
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
                    sprites[43].initSprite(8 + state[11], frame, true);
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
                    sprites[43].initSprite(8 + item, 4, false);
                    state[47 + item * 3 + 0] = 1;
                    state[12]++;
                }
            } else
            if(state[47 + item * 3 + 0] == 1 && sprites[43].isSpriteFinished(8 + item))
                state[47 + item * 3 + 0] = 2;

    }


    public static final void drawItems(Graphics g, int offsetX, int offsetY)
    {
        for(int item = 0; item < state[11]; item++)
        {
            // Status 1 items are still drawn so the pickup animation plays out.
            if(state[47 + item * 3 + 0] == 2)
                continue;
            sprites[43].drawSprite(g, 8 + item, state[31] + state[47 + item * 3 + 1] + offsetX, state[32] + state[47 + item * 3 + 2] + offsetY, 0, 0, 0);
            sprites[43].advanceSprite(8 + item, animateFlag);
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
            sprites[bank].initSprite(state[969 + unit * 8 + 7], 20, false);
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


    public static final void updateMazePlayer()
    {
        // state[30] counts down every tick and is set to 50 after mode 7 finishes.
        state[30]--;
        state[10] = directionFromKeys(state[10]);
        int anim;
        anim = sprites[41].getSpriteSequence(state[969 + state[34] * 8 + 7]);
        // With a bonus, animations 8 to 11 and 33 count as their variants 12 higher.
        if((anim >= 8 && anim <= 11 || anim == 33) && hasBonus)
            anim += 12;
        boolean animDone = sprites[41].isSpriteFinished(state[969 + state[34] * 8 + 7]);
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
                    sprites[41].initSprite(state[969 + state[34] * 8 + 7], 39, false);
                }
            } else
            if(anim == 39 && animDone)
            {
                sprites[41].initSprite(state[969 + state[34] * 8 + 7], state[39], true);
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
                        sprites[41].initSprite(state[969 + state[34] * 8 + 7], alignX(anim, state[969 + state[34] * 8 + 3]), true);
                    }
                }
                if(aligned && canMove(state[969 + state[34] * 8 + 4] / state[1], state[969 + state[34] * 8 + 5] / state[2], state[969 + state[34] * 8 + 3], false, false))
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
                    sprites[41].initSprite(state[969 + state[34] * 8 + 7], 4 + (anim - 32) * 4 + dirIndex(state[969 + state[34] * 8 + 3]), true);
            } else
            if(anim == 29)
            {
                // From idle animation 29, the first direction key starts play.
                if(state[10] != 0)
                {
                    state[969 + state[34] * 8 + 3] = state[10];
                    state[0] = 1;
                    sprites[41].initSprite(state[969 + state[34] * 8 + 7], 0 + dirIndex(state[969 + state[34] * 8 + 3]), true);
                    // The recursive call moves the player on the same tick the key is pressed.
                    // Animation is now 0 to 3, so it recurses only once, but state[30] and
                    // state[13] are decremented twice on this tick.
                    updateMazePlayer();
                }
            } else
            if(anim == 30 && animDone)
                sprites[41].initSprite(state[969 + state[34] * 8 + 7], 29, true);
            // state[13] counts down except while the spawner is in state 4. Only exactly 0
            // switches the unit to mode 2, so it fires once.
            if(state[18] != 4)
                state[13]--;
            if(state[13] == 0)
            {
                state[969 + state[34] * 8 + 1] = 2;
                sprites[41].initSprite(state[969 + state[34] * 8 + 7], 0 + dirIndex(state[969 + state[34] * 8 + 3]), true);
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
                sprites[43].initSprite(2, 9 + dirIndex(state[19]), true);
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
        if(state[18] == 4 && sprites[43].isSpriteFinished(2))
        {
            state[18] = 0;
            state[25] = state[24];
        }
    }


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
            } else if (canMove(false)) {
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
            } else if (RenderHost.canMove(false)) {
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


    /**
     * With useCurrent the unit in state[34] is snapped and unit is ignored. Both axes move to cell
     * centres, using state[1] as the cell width and state[2] as the cell height.
     */
    public static final void snapActorPosition(boolean useCurrent, int unit) {
        if (useCurrent) {
            state[969 + state[34] * 8 + 4] = snapToCell(state[969 + state[34] * 8 + 4], state[1]);
            state[969 + state[34] * 8 + 5] = snapToCell(state[969 + state[34] * 8 + 5], state[2]);
        } else {
            state[969 + unit * 8 + 4] = snapToCell(state[969 + unit * 8 + 4], state[1]);
            state[969 + unit * 8 + 5] = snapToCell(state[969 + unit * 8 + 5], state[2]);
        }
    }


    /**
     * Integer division truncates toward zero, so pos 37 with cellSize 16 gives 2·16 + 8 = 40, and
     * pos -5 gives 8. A cellSize of 0 throws ArithmeticException.
     */
    public static final int snapToCell(int pos, int cellSize) {
        return pos / cellSize * cellSize + (cellSize >> 1);
    }


    /** Collects a bit for each of the four directions (1, 2, 4, 8) whose check fails. */
    public static final int getClipCode(int x, int y, boolean flag1, boolean flag2) {
        int blocked = 0;
        if (!canMove(x, y, 1, flag1, flag2)) {
            // blocked is still 0 here, so the increment sets bit 1 just as the ORs below set
            // theirs.
            ++blocked;
        }

        if (!canMove(x, y, 2, flag1, flag2)) {
            blocked |= 2;
        }

        if (!canMove(x, y, 4, flag1, flag2)) {
            blocked |= 4;
        }

        if (!canMove(x, y, 8, flag1, flag2)) {
            blocked |= 8;
        }

        return blocked;
    }


    /**
     * Bit 8 or 4 says whether the target lies to the right or not, and bit 2 or 1 whether it lies
     * below or not. Exactly one bit of each pair is set.
     */
    public static final int computeSideCode(int x, int y, int targetX, int targetY, boolean invert) {
        int code = x < targetX ? 8 : 4;
        code = y < targetY ? code | 2 : code | 1;
        if (invert) {
            // XOR with 15 swaps both pairs, so 8|2 = 10 becomes 4|1 = 5, pointing away from the
            // target.
            code ^= 15;
        } else if ((random.nextInt() & 0x7fffffff) % 101 < 30) {
            code = 15;
        }

        return code;
    }


    /**
     * Only the low four bits, the direction flags, are counted; higher bits are ignored.
     */
    public static final int countSetBits(int mask) {
        int count = 0;

        for (int bit = 0; bit < 4; ++bit) {
            if ((mask & 1 << bit) != 0) {
                ++count;
            }
        }

        return count;
    }


    /**
     * A cell counts as taken by a kind-3 unit, an active slot, any spot, or the unit in state[34].
     * Spots carry no active flag, so every spot position is compared.
     */
    public static final boolean isOccupied(int x, int y) {
        for (int unit = 0; unit < 13; ++unit) {
            if (state[969 + unit * 8] == 3 && x == state[969 + unit * 8 + 4] && y == state[969 + unit * 8 + 5]) {
                return true;
            }
        }

        for (int slot = 0; slot < 2; ++slot) {
            if (state[947 + slot * 3] == 1 && x == state[947 + slot * 3 + 1] && y == state[947 + slot * 3 + 2]) {
                return true;
            }
        }

        for (int spot = 0; spot < 4; ++spot) {
            if (x == state[953 + spot * 2] && y == state[953 + spot * 2 + 1]) {
                return true;
            }
        }

        if (x == state[969 + state[34] * 8 + 4] && y == state[969 + state[34] * 8 + 5]) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * With respawn set, the board rebuild, item spawning and the reset of state[27] are skipped.
     * Only kind-4 units, the start unit and the per-round fields are set again.
     */
    public static final void loadLevel(boolean respawn) {
        if (!respawn) {
            loadLevel();

            int n;
            for (n = 0; n < 2; ++n) {
                // Records in levelData[4] take 46 bytes per level. A cell maps to its pixel
                // centre, so cell 3 with size 16 gives 8 + 48 = 56. A cell of -1 yields a negative
                // x, which marks the slot inactive below.
                state[947 + n * 3 + 1] = (state[1] >> 1) + state[1] * levelData[4][0 + n * 2 + 46 * levelIndex];
                state[947 + n * 3 + 2] = (state[2] >> 1) + state[2] * levelData[4][0 + n * 2 + 1 + 46 * levelIndex];
                if (state[947 + n * 3 + 1] < 0) {
                    state[947 + n * 3] = 0;
                } else {
                    state[947 + n * 3] = 1;
                }
            }

            state[26] = 0;

            // state[26] counts the pairs whose first byte is not -1.
            for (n = 0; n < 4; ++n) {
                state[961 + n * 2] = levelData[4][4 + n * 2 + 46 * levelIndex];
                state[961 + n * 2 + 1] = levelData[4][4 + n * 2 + 1 + 46 * levelIndex];
                if (state[961 + n * 2] != -1) {
                    ++state[26];
                }
            }

            for (n = 0; n < 4; ++n) {
                // The raw byte is stored first. Only non-negative entries are converted to pixel
                // centres and flagged in bit n of state[37], so an unused spot keeps its negative
                // byte.
                state[953 + n * 2] = levelData[4][22 + n * 2 + 46 * levelIndex];
                if (state[953 + n * 2] >= 0) {
                    state[37] |= 1 << n;
                    state[953 + n * 2 + 1] = levelData[4][22 + n * 2 + 1 + 46 * levelIndex];
                    state[953 + n * 2] = (1 + 2 * state[953 + n * 2]) * (state[1] >> 1);
                    state[953 + n * 2 + 1] = (1 + 2 * state[953 + n * 2 + 1]) * (state[2] >> 1);
                    sprites[43].initSprite(4 + n, 17, true);
                }
            }

            state[23] = levelData[4][12 + 46 * levelIndex];
            state[24] = 10 * levelData[4][13 + 46 * levelIndex];

            for (n = 0; n < 4; ++n) {
                int unit = findUnit(0);
                state[969 + unit * 8 + 2] = levelData[4][30 + n * 3 + 46 * levelIndex];
                if (state[969 + unit * 8 + 2] != -1) {
                    state[969 + unit * 8] = 3;
                    state[969 + unit * 8 + 1] = 2;
                    state[969 + unit * 8 + 4] = (state[1] >> 1) + state[1] * levelData[4][30 + n * 3 + 1 + 46 * levelIndex];
                    state[969 + unit * 8 + 5] = (state[2] >> 1) + state[2] * levelData[4][30 + n * 3 + 2 + 46 * levelIndex];
                    state[969 + unit * 8 + 7] = 308 + unit;
                    sprites[43].initSprite(state[969 + unit * 8 + 7], 5 + state[969 + unit * 8 + 2], true);
                }
            }

            // Masking with 255 reads these bytes as 0..255 instead of -128..127.
            state[14] = levelData[4][415] & 255;
            state[15] = levelData[4][416] & 255;
            state[16] = levelData[4][417] & 255;
        }

        // This loop runs on every call, so kind-4 units are added again on respawn.
        for (int n = 0; n < 4; ++n) {
            int unit = findUnit(0);
            state[969 + unit * 8 + 2] = levelData[4][14 + n * 2 + 46 * levelIndex];
            if (state[969 + unit * 8 + 2] != -1) {
                state[969 + unit * 8] = 4;
                state[969 + unit * 8 + 1] = 1;
                state[969 + unit * 8 + 6] = levelData[4][14 + n * 2 + 1 + 46 * levelIndex];
                state[969 + unit * 8 + 7] = 308 + unit;
            }
        }

        state[35] = levelData[4][44 + 46 * levelIndex];
        state[36] = levelData[4][45 + 46 * levelIndex];
        state[34] = findUnit(0);
        state[969 + state[34] * 8] = 1;
        state[969 + state[34] * 8 + 1] = 2;
        // The start cell maps to its centre: cell 3 with size 16 gives 7·8 = 56.
        state[969 + state[34] * 8 + 4] = (1 + 2 * state[35]) * (state[1] >> 1);
        state[969 + state[34] * 8 + 5] = (1 + 2 * state[36]) * (state[2] >> 1);
        state[969 + state[34] * 8 + 6] = levelData[4][414] & 255;
        state[969 + state[34] * 8 + 3] = 1;
        state[969 + state[34] * 8 + 7] = 308 + state[34];
        state[13] = -1;
        if (!respawn) {
            spawnItems();
        }

        sprites[41].initSprite(state[969 + state[34] * 8 + 7], 29, true);
        state[0] = 0;
        state[10] = 0;
        state[18] = 0;
        state[17] = 0;
        state[25] = 20;
        if (!respawn) {
            // This is set only on a fresh load, so a respawn keeps the count that tickTimer has
            // lowered.
            state[27] = 3;
        }

    }


    /**
     * Each call uses up one of state[27]. At zero or below, state[0] becomes 3; otherwise the
     * start unit returns to its start cell and state[30] is set to 50.
     */
    public static final void tickTimer() {
        --state[27];
        if (state[27] <= 0) {
            state[0] = 3;
        } else {
            state[30] = 50;
            state[969 + state[34] * 8 + 1] = 2;
            state[969 + state[34] * 8 + 4] = (1 + 2 * state[35]) * (state[1] >> 1);
            state[969 + state[34] * 8 + 5] = (1 + 2 * state[36]) * (state[2] >> 1);
            state[969 + state[34] * 8 + 3] = 1;
            state[10] = 0;
            sprites[41].initSprite(state[969 + state[34] * 8 + 7], 30, false);
        }
    }


    /** Step 0 sets up, 1 updates, 2 paints, 8 records the level result and 3 releases the resources. */
    public static final void runnerGame(int stateID) {
        if (stateID == 0) {
            scrollStep = 8;
            // A new zeroed array is made on every setup, so nothing in state survives from an
            // earlier run. The images below persist until step 3.
            state = new int[STATE_FIELD_COUNT];
            state[31] = 320;
            state[30] = 0;
            if (bgImage == null) {
                bgImage = Image.createImage(state[31], state[31]);
                screenGraphics2 = bgImage.getGraphics();
            }

            if (bufferImage == null) {
                // This 120×30 banner is drawn once and later blitted, rotated according to
                // state[1].
                bufferImage = Image.createImage(120, 30);
                backGraphics = bufferImage.getGraphics();
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 120, 30);
                sprites[1].drawWrappedText(backGraphics, "~1" + texts[278], 60, 15, 120, -1, -1, 3, 0, true);
            }

            state[35] = levelData[5][0 + 3 * levelIndex] & 255;
            initLevel();
            state[7] = 5;
            state[5] = 0;
            // These bytes are scaled by 256, matching the >> 8 applied to state[5] when the view
            // advances.
            state[26] = (levelData[5][1 + 3 * levelIndex] & 255) << 8;
            state[27] = (levelData[5][2 + 3 * levelIndex] & 255) << 8;
            state[3] = 1;
            sprites[54].initSprite(4, 25, true);
            sprites[68].initSprite(1, 6, true);
            sprites[68].initSprite(2, 7, true);
            sprites[68].initSprite(3, 8, true);
            state[2] = 0;
            state[1] = 0;
            state[23] = 0;
            queueMusic(13, -1);
            pendingState = -1;
            phase = 7;
            sprites[49].setCurrentIndex(avatar);
            sprites[50].setCurrentIndex(bonusFlag);
            state[49] = 0;
        }
        if (stateID == 1) {
            if (phase != 17) {
                int obj;
                if (state[23] == 0) {
                    updateGame();
                    if (phase == 9 || phase == 8) {
                        state[20] = -1;
                        state[21] = -1;

                        for (obj = 0; obj < state[25]; ++obj) {
                            if (state[50 + obj + 0] == 0) {
                                // A dormant object wakes once its x comes within 60 pixels past
                                // the right edge of the view, state[4] + state[31].
                                if (state[4] + state[31] >= state[50 + obj + 200] - 60) {
                                    state[50 + obj + 0] = 1;
                                }
                            } else if (state[50 + obj + 0] == 1) {
                                updateObject(obj);
                                if (state[50 + obj + 0] == 1 && state[50 + obj + 200] - state[12] >= 0) {
                                    int next;
                                    // state[20] and state[21] track the nearest object at or ahead
                                    // of state[12] and its distance. Types 13 and 14 are never
                                    // chosen.
                                    if (state[20] == -1) {
                                        for (next = obj; next < state[25]; ++next) {
                                            if (state[50 + next + 50] != 13 && state[50 + next + 50] != 14) {
                                                state[20] = next;
                                                state[21] = state[50 + next + 200] - state[12];
                                                break;
                                            }
                                        }
                                    } else if (state[50 + obj + 200] - state[12] < state[21] && state[50 + obj + 50] != 13 && state[50 + obj + 50] != 14) {
                                        state[20] = obj;
                                        state[21] = state[50 + obj + 200] - state[12];
                                    }
                                }
                            }

                            // An object 60 pixels behind the left edge, with its column-100 value
                            // at 0 or less, is retired and counted in state[24]. In mode 2,
                            // spawnObstacle refills its slot.
                            if ((state[50 + obj + 0] == 1 || state[50 + obj + 0] == 2) && state[50 + obj + 200] <= state[4] - 60 && state[50 + obj + 100] <= 0) {
                                state[50 + obj + 0] = 3;
                                ++state[24];
                                if (gameMode == 2) {
                                    spawnObstacle(obj);
                                }
                            }
                        }

                        // The run is won once every object has retired: objects 1 and 2 retire on
                        // the first frame of phase 8, where they wait at x -300 with no speed, and
                        // object 1 once more after the hand-over, so that is state[25] + 1.
                        if (gameMode != 2 && state[23] == 0 && state[24] >= state[25] && state[24] >= state[25] + 1 && state[6] == 1) {
                            state[23] = 1;
                            startGame(true);
                            state[3] = 1;
                            state[5] = 0;
                        }
                    }

                    if (state[3] == 0) {
                        // When state[3] is 0, the view follows state[12] with offset state[16].
                        // When it is 1, the view moves by the 8-bit fixed-point speed in state[5],
                        // so a speed of 384 advances one pixel per tick.
                        state[4] = state[12] - state[16];
                    } else if (state[3] == 1) {
                        state[4] += state[5] >> 8;
                    }
                } else if (state[7] > 0) {
                    setScrollFromPixels(state[14] + state[8], state[15] + state[9]);
                } else if (state[6] == 13) {
                    for (obj = 3; obj < state[25]; ++obj) {
                        if (state[50 + obj + 50] == 7) {
                            state[50 + obj + 200] += state[50 + obj + 100];
                        }
                    }
                }

                state[10] = state[12];
                state[11] = state[13];
                if (state[29] != 0) {
                    // A nonzero state[29] flips sign on each update.
                    state[29] = -state[29];
                }
            }

            updateState();
        }

        if (stateID == 2) {
            // In phase 17 the scene is repainted only when needsRedraw is set; drawOverlay runs
            // either way.
            if (phase != 17 || needsRedraw) {
                drawRunnerBackground(screenGraphics2);
                if ((phase == 8 || phase == 17 || phase == 6) && !sprites[49].isSpriteFinished(5)) {
                    screenGraphics2.setColor(0);
                    screenGraphics2.fillRect(0, 0, 240, 320);
                }

                if (state[6] != 3) {
                    sprites[49].drawTileFrames(screenGraphics2, 53, state[12] - state[4], 280 + state[30], 0, 0, 0);
                }

                // Draw order sets depth: markers first, then layer-0 objects, the sprite at
                // state[12] with its bar, layer-1 objects, and finally the sprites at object 0 on
                // top.
                for (int obj = 0; obj < 50; ++obj) {
                    if ((state[50 + obj + 0] == 1 || state[50 + obj + 0] == 2 || state[50 + obj + 0] == 4) && state[50 + obj + 50] == 4) {
                        sprites[49].drawTileFrames(screenGraphics2, 53, state[50 + obj + 200] - state[4], 280 + state[30], 0, 0, 0);
                    }
                }

                for (int obj = 0; obj < 50; ++obj) {
                    if (obj != 0 && obj != 1 && (state[50 + obj + 0] == 1 || state[50 + obj + 0] == 2 || state[50 + obj + 0] == 4) && state[50 + obj + 350] == 0) {
                        sprites[54].drawSprite(screenGraphics2, 5 + obj, state[50 + obj + 200] - state[4], state[50 + obj + 250] + state[30], 0, 0, 0);
                        sprites[54].advanceSprite(5 + obj, animateFlag);
                        if (state[50 + obj + 50] == 13) {
                            sprites[2].drawWrappedText(screenGraphics2, texts[279] + " 5", state[50 + obj + 200] - state[4], state[50 + obj + 250] - 10 + state[30], 240, -1, -1, 17, 0, true);
                        } else if (state[50 + obj + 50] == 14) {
                            sprites[2].drawWrappedText(screenGraphics2, texts[279] + " 5", state[50 + obj + 200] - state[4], state[50 + obj + 250] - 32 + state[30], 240, -1, -1, 17, 0, true);
                        }
                    }
                }

                int sequence = sprites[49].getSpriteSequence(0);
                int frame = SpriteSheet.spriteFrames[0];
                sprites[52].drawSpriteAt(screenGraphics2, sequence, frame, state[12] - state[4], state[13] + state[30], 0, 0, 0);
                sprites[49].drawSprite(screenGraphics2, 0, state[12] - state[4], state[13] + state[30], 0, 0, 0);
                sprites[49].advanceSprite(0, animateFlag);
                if (state[6] == 5 && phase == 9) {
                    sprites[49].drawTileFrames(screenGraphics2, 54, state[12] - state[4] - 25, state[13] - 46 + state[30], 0, 0, 0);
                    screenGraphics2.setColor(16711680);
                    // The bar is 42 pixels tall at 100 and grows upward. A state[22] of 50 gives
                    // 21 pixels, starting 21 pixels below the top.
                    int barHeight = 42 * state[22] / 100;
                    screenGraphics2.fillRect(state[12] - state[4] - 25, state[13] - 46 + 42 - barHeight + state[30], 4, barHeight);
                }

                for (int obj = 0; obj < 50; ++obj) {
                    if ((state[50 + obj + 0] == 1 || state[50 + obj + 0] == 2 || state[50 + obj + 0] == 4) && state[50 + obj + 350] == 1) {
                        sprites[54].drawSprite(screenGraphics2, 5 + obj, state[50 + obj + 200] - state[4], state[50 + obj + 250] + state[30], 0, 0, 0);
                        sprites[54].advanceSprite(5 + obj, animateFlag);
                    }
                }

                int companionSequence = sprites[49].getSpriteSequence(5);
                int companionFrame = SpriteSheet.spriteFrames[5];
                sprites[51].drawSpriteAt(screenGraphics2, 0, companionFrame, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                sprites[50].drawSpriteAt(screenGraphics2, 0, companionFrame, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                sprites[53].drawSpriteAt(screenGraphics2, 0, companionFrame, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                sprites[49].drawSprite(screenGraphics2, 5, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                sprites[49].advanceSprite(5, animateFlag);
                sprites[52].drawSpriteAt(screenGraphics2, companionSequence, companionFrame, state[250] - state[4], state[300] + state[30], 0, 0, 0);
                if (state[4] < 1000) {
                    sprites[49].drawSprite(screenGraphics2, 6, state[251] - state[4], state[301] + state[30], 0, 0, 0);
                    sprites[49].advanceSprite(6, animateFlag);
                    sprites[55].drawSprite(screenGraphics2, 7, state[252] - state[4], state[302] + state[30], 0, 0, 0);
                    sprites[55].advanceSprite(7, animateFlag);
                }

                drawSceneFrame(screenGraphics);

                if (state[6] == 9 && state[22] == 0) {
                    screenGraphics.setColor(0);
                    if (state[1] == 2 || state[1] == 0) {
                        screenGraphics.fillRect(0, 145, 240, 30);
                        if (state[1] == 2) {
                            // The transform argument is a MIDP Sprite transform: 3 rotates 180°,
                            // while 5 and 6 rotate 90° and 270°, turning the banner into a 30×120
                            // strip for the vertical bar.
                            screenGraphics.drawRegion(bufferImage, 0, 0, 120, 30, 3, 60, 145, 0);
                        } else {
                            screenGraphics.drawRegion(bufferImage, 0, 0, 120, 30, 0, 60, 145, 0);
                        }
                    } else {
                        screenGraphics.fillRect(105, 0, 30, 320);
                        if (state[1] == 3) {
                            screenGraphics.drawRegion(bufferImage, 0, 0, 120, 30, 5, 105, 100, 0);
                        } else {
                            screenGraphics.drawRegion(bufferImage, 0, 0, 120, 30, 6, 105, 100, 0);
                        }
                    }
                }

                screenGraphics.setClip(0, 0, 240, 320);
                // Here state[34] counts down the frames a popup stays on screen. When it reaches
                // 0, the popup position is cleared.
                if (state[34] > 0 && phase == 8) {
                    --state[34];
                    if (state[47] > 0 && state[48] > 0) {
                        drawPopup(screenGraphics, texts[233 + state[33]], 2, true, state[47], state[48], 0, 86, 2);
                    }

                    if (state[34] == 0) {
                        state[47] = 0;
                        state[48] = 0;
                    }
                }

                if (gameMode == 2) {
                    // Distance in metres is (state[4] − 100) / 10, so 1350 shows 125; values at or
                    // below 100 show 0.
                    sprites[1].drawWrappedText(screenGraphics, "~1" + (state[4] > 100 ? (state[4] - 100) / 10 : 0) + "~" + 0 + " M / " + "~" + 2 + bestScores[1] + "~" + 0 + " M", 120, 310, 240, -1, -1, 3, 0, true);
                } else if (phase != 8 && phase != 6 && phase != 17) {
                    sprites[49].drawTileFrames(screenGraphics, 55, 15, 310, 0, 0, 0);
                    sprites[49].drawTileFrames(screenGraphics, 56, 219, 310, 0, 0, 0);
                    // The guard on state[37] avoids a division by zero. The marker moves across
                    // 200 pixels starting at x 19.
                    sprites[52].drawTileFrames(screenGraphics, 49, 19 + (state[37] > 0 ? (state[4] - state[36]) * 200 / state[37] : 0), 310, 0, 0, 0);
                }

                for (int life = 0; life < state[7]; ++life) {
                    sprites[54].drawSprite(screenGraphics, 4, 13 + life * 16, 7, 0, 0, 0);
                }

                sprites[54].advanceSprite(4, animateFlag);
                if (state[6] == 9 && state[22] == 1) {
                    sprites[68].drawSprite(screenGraphics, 3, 0, 0, 0, 0, 0);
                    sprites[68].advanceSprite(3, animateFlag);
                }

                sprites[68].drawSprite(screenGraphics, 1, 130, 7, 0, 0, 0);
                sprites[68].advanceSprite(1, animateFlag);
                sprites[68].drawSprite(screenGraphics, 2, 200, 7, 0, 0, 0);
                sprites[68].advanceSprite(2, animateFlag);
            }

            drawScene(screenGraphics);
        }

        if (stateID == 8 && gameMode != 2) {
            // 10 − (5 − lives) equals 5 + state[7], so 3 lives left selects level index 8.
            setLevelIndex(10 - (5 - state[7]));
            if (gameMode == 0) {
                totalScore += getTargetTime();
                totalBonus += getTargetScore();
            }
        }

        if (stateID == 3) {
            stopPlayer();
            // Dropping these references makes the next step 0 create the images again.
            state = null;
            screenGraphics2 = null;
            bgImage = null;
            backGraphics = null;
            bufferImage = null;
        }
    }


    public static final void initLevel() {
        int obj;
        if (gameMode == 2) {
            state[38] = -1;
            state[39] = -1;
            state[40] = 800;
            state[41] = 20;
            state[42] = 30;
            state[43] = 0;
            state[44] = 0;
            state[46] = (levelData[5][30] & 255) * 10;
            // 47 obstacles plus the three fixed objects fill all 50 entries of each column.
            state[25] = 47;

            for (obj = 0; obj < state[25]; ++obj) {
                spawnObstacle(obj + 3);
                // The 5000 offset places these objects beyond the start of the run, as with the
                // level positions below.
                state[50 + obj + 3 + 200] += 5000;
            }

            state[40] += 5000;
        } else {
            // The first four entries of each column are a header and are skipped. There must be at
            // most 47 level objects, or they spill into the next column band.
            state[25] = levelData2[9 + levelIndex][0].length - 4;
            int position = 5000;

            for (obj = 0; obj < state[25]; ++obj) {
                // Positions accumulate each gap times 10, so gaps of 3 and 5 give 5030 and 5080.
                position += levelData2[9 + levelIndex][1][obj + 4] * 10;
                if (gameMode == 1 && (levelData2[9 + levelIndex][0][obj + 4] == 13 || levelData2[9 + levelIndex][0][obj + 4] == 14)) {
                    // In mode 1, types 13 and 14 start retired and are already counted in
                    // state[24].
                    state[50 + obj + 3 + 0] = 3;
                    ++state[24];
                } else {
                    state[50 + obj + 3 + 0] = 0;
                }

                state[50 + obj + 3 + 50] = levelData2[9 + levelIndex][0][obj + 4];
                state[50 + obj + 3 + 200] = position;
                // Stored heights are measured upward from the baseline at 280.
                state[50 + obj + 3 + 250] = 280 - levelData2[9 + levelIndex][2][obj + 4];
                playCharacterAnim(state[50 + obj + 3 + 50], obj + 3);
            }

            state[37] = -position;
        }

        // Objects 0 to 2 are fixed and set up here; objects 1 and 2 start at x -300.
        state[50] = 2;
        state[100] = 2;
        state[250] = 120;
        state[300] = 143;
        state[8] = 0;
        setScrollFromUnits(-100, 280);
        state[6] = 5;
        state[19] = 0;
        sprites[49].initSprite(0, 4, true);
        sprites[49].initSprite(5, 20, false);
        state[51] = 1;
        state[101] = 11;
        state[151] = 0;
        state[251] = -300;
        state[301] = 280;
        sprites[49].initSprite(6, 21, true);
        state[52] = 1;
        state[102] = 11;
        state[152] = 0;
        state[252] = -300;
        state[302] = 100;
        sprites[55].initSprite(7, 0, true);
        // This counts the three fixed objects, since level objects sit at obj + 3.
        state[25] += 3;
    }


  /**
   * Sets the resting sequence of object j's sprite by type i; types without a case keep their
   * sprite.
   */
  public static final void playCharacterAnim(int i, int j)
  {
    switch(i)
    {
    case 0: // '\0'
      sprites[54].initSprite(j + 5, 0, true);
      break;

    case 1: // '\001'
      sprites[54].initSprite(j + 5, 3, true);
      break;

    case 2: // '\002'
      sprites[54].initSprite(j + 5, 4, true);
      break;

    case 3: // '\003'
      sprites[54].initSprite(j + 5, 17, true);
      break;

    case 4: // '\004'
      sprites[54].initSprite(j + 5, 7, true);
      break;

    case 5: // '\005'
      sprites[54].initSprite(j + 5, 27, true);
      break;

    case 6: // '\006'
      sprites[54].initSprite(j + 5, 28, true);
      break;

    case 7: // '\007'
      sprites[54].initSprite(j + 5, 24, true);
      break;

    case 8: // '\b'
      sprites[54].initSprite(j + 5, 33, true);
      break;

    case 9: // '\t'
      sprites[54].initSprite(j + 5, 31, true);
      break;

    case 10: // '\n'
      sprites[54].initSprite(j + 5, 35, true);
      break;

    case 11: // '\013'
      sprites[54].initSprite(j + 5, 12, true);
      break;

    case 12: // '\f'
      sprites[54].initSprite(j + 5, 1, true);
      break;

    case 13: // '\r'
      sprites[54].initSprite(j + 5, 29, true);
      break;

    case 14: // '\016'
      sprites[54].initSprite(j + 5, 30, true);
      break;

    case 15: // '\017'
      sprites[54].initSprite(j + 5, 31, true);
      break;

    case 20: // '\024'
    case 21: // '\025'
    case 22: // '\026'
    case 23: // '\027'
    case 30: // '\036'
    case 31: // '\037'
      sprites[54].initSprite(j + 5, 37, true);
      break;
    }
  }


  public static final void updateGame()
  {
label0:
    {
      if(phase != 9 && phase != 8)
        break label0;
      switch(state[6])
      {
      case 1: // '\001'
        if(phase == 8)
        {
          // By the field layout, 250..252 are the x of objects 0..2 and 151/152 the x speeds of
          // objects 1 and 2, moved here directly in phase 8.
          state[251] += state[151];
          state[252] += state[152];
          // Running starts at 1536 (6 units per frame) once the player is 160 past state[4]; 20
          // frames later the speed becomes state[35] whole units.
          if(state[12] - state[4] > 160 && state[5] == 0)
            state[5] = 1536;
          if(state[5] > 0)
          {
            if(state[49] > 20)
            {
              state[17] = 80;
              state[5] = state[35] << 8;
            }
            state[49]++;
          }
        } else
        if((keyState & 0x40020) != 0 && state[20] >= 0)
        {
          // state[20] picks the object whose type decides the action; the key test accepts either
          // bit of 0x40020.
          switch(state[50 + state[20] + 50])
          {
          case 0: // '\0'
          case 1: // '\001'
          case 5: // '\005'
          case 6: // '\006'
          case 7: // '\007'
          case 8: // '\b'
          case 9: // '\t'
          case 10: // '\n'
          case 12: // '\f'
          case 15: // '\017'
            state[6] = 2;
            if(state[50 + state[20] + 50] == 7)
              state[9] = -9472;
            else
              state[9] = -8960;
            sprites[49].initSprite(0, 2, false);
            break;

          case 3: // '\003'
            if(state[50 + state[20] + 200] - state[12] < 50)
              state[6] = 7;
            break;

          default:
            break;
          }
        }
        break;

      case 3: // '\003'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            setScrollFromUnits(state[12] + 35, state[13]);
            sprites[49].initSprite(0, 0, true);
          }
        }
        break;

      case 4: // '\004'
        if(sprites[49].isSpriteFinished(0) && state[13] == 280)
          if(state[50 + state[19] + 50] == 9)
          {
            if(state[12] - state[50 + state[19] + 200] >= 30)
            {
              state[8] = 0;
              state[9] = 0;
              state[6] = 6;
              sprites[49].initSprite(0, 12, false);
              sprites[54].initSprite(5 + state[19], 32, false);
            }
          } else
          if(state[50 + state[19] + 50] == 15)
          {
            if(state[12] - state[50 + state[19] + 200] >= 30)
            {
              state[8] = 0;
              state[9] = 0;
              state[6] = 14;
              sprites[49].initSprite(0, 12, false);
              sprites[54].initSprite(5 + state[19], 32, false);
            }
          } else
          {
            state[7]--;
            if(state[7] > 0)
            {
              state[6] = 1;
              state[8] = state[5];
              sprites[49].initSprite(0, 0, true);
            }
          }
        break;

      case 5: // '\005'
        if(phase == 8)
        {
          if(sprites[49].isSpriteFinished(5) && state[250] != -1000)
          {
            // Writing -1000 into object 0's x keeps this reset from running again while that value
            // stays.
            state[250] = -1000;
            state[6] = 1;
            state[4] = 100;
            state[8] = 1536;
            state[18] = 2;
            state[17] = -1000;
            setScrollFromUnits(60, 280);
            sprites[49].initSprite(0, 0, true);
            state[19] = -1;
            state[251] = -80;
            state[151] = 6;
            state[252] = -20;
            state[152] = 6;
          } else
          if(SpriteSheet.spriteFrames[5] == 13)
          {
            System.out.println("dialog: ");
            state[34] = 60;
            state[33] = -1;
            state[47] = 140;
            state[48] = 205;
          }
        } else
        {
          // The meter starts at 50; idle drains 4 per frame and pressing nets +12. From 50, 13
          // idle frames reach -2 and fail, 5 pressed frames reach 110 and escape.
          state[22] -= 4;
          if((keyState & 0x40020) != 0)
            state[22] += 16;
          if(state[22] < 0)
          {
            state[6] = 6;
            state[50 + state[19] + 350] = 1;
            if(state[50 + state[19] + 50] == 2)
            {
              sprites[49].initSprite(0, 11, false);
              sprites[54].initSprite(5 + state[19], 6, true);
            } else
            {
              sprites[49].initSprite(0, 11, false);
              sprites[54].initSprite(5 + state[19], 15, true);
            }
          }
          if(state[22] > 100)
          {
            state[6] = 1;
            state[8] = state[5];
            sprites[49].initSprite(0, 0, true);
            if(state[50 + state[19] + 50] == 2)
              sprites[54].initSprite(5 + state[19], 4, true);
            else
              sprites[54].initSprite(5 + state[19], 12, true);
            state[19] = -1;
          }
        }
        break;

      case 6: // '\006'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            if(state[50 + state[19] + 50] == 2)
              sprites[54].initSprite(5 + state[19], 4, true);
            else
            if(state[50 + state[19] + 50] == 4)
              sprites[54].initSprite(5 + state[19], 7, true);
            else
            if(state[50 + state[19] + 50] == 8)
              sprites[54].initSprite(5 + state[19], 33, true);
            else
            if(state[50 + state[19] + 50] == 9)
              sprites[54].initSprite(5 + state[19], 31, true);
            else
            if(state[50 + state[19] + 50] == 11)
              sprites[54].initSprite(5 + state[19], 12, true);
            sprites[49].initSprite(0, 0, true);
            state[50 + state[19] + 350] = 0;
            state[19] = -1;
          } else
          if(state[50 + state[19] + 50] != 8 && state[50 + state[19] + 50] != 4)
            sprites[49].initSprite(0, 9, true);
        }
        break;

      case 7: // '\007'
        if(sprites[49].isSpriteFinished(0))
        {
          state[6] = 1;
          state[8] = state[5];
          sprites[49].initSprite(0, 0, true);
        }
        break;

      case 8: // '\b'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            state[50 + state[19] + 350] = 0;
            sprites[49].initSprite(0, 0, true);
            sprites[54].initSprite(5 + state[19], 17, true);
            state[19] = -1;
          }
        }
        break;

      case 9: // '\t'
        state[28]--;
        // state[28] spaces the stages 10 frames apart: stage 0 to 1, then 1 to 2, which applies
        // the pickup and frees state[19], then back to mode 1.
        if(state[28] <= 0)
          if(state[22] == 0)
          {
            state[28] = 10;
            state[22] = 1;
          } else
          if(state[22] == 1)
          {
            state[28] = 10;
            state[22] = 2;
            // The >= 30 test must come first, since types 30 and 31 also pass >= 20. Type 31 sets
            // state[2] to 1; type 22 sets state[1] to 2.
            if(state[50 + state[19] + 50] >= 30)
              state[2] = state[50 + state[19] + 50] - 30;
            else
            if(state[50 + state[19] + 50] >= 20)
              state[1] = state[50 + state[19] + 50] - 20;
            state[50 + state[19] + 0] = 2;
            state[19] = -1;
          } else
          {
            state[29] = 0;
            state[6] = 1;
          }
        break;

      case 10: // '\n'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            sprites[49].initSprite(0, 0, true);
          }
        }
        break;

      case 11: // '\013'
        if((keyState & 0x40020) != 0)
        {
          state[6] = 2;
          // Shift binds looser than minus, so the gap from this object to the next is scaled to
          // 8.8 before dividing by twice the run speed plus 435, truncating. Example: gap 100,
          // state[5] 1536: 25600 / 3942 = 6, so the jump speed is -11232.
          if(state[50 + state[19] + 1 + 50] == 7)
            state[9] = -1872 * ((state[50 + (state[19] + 1) + 200] - state[50 + state[19] + 200] << 8) / (2 * (state[5] + 435)));
          else
            state[9] = -8960;
          sprites[49].initSprite(0, 2, false);
          state[19] = -1;
        }
        break;

      case 13: // '\r'
        if(sprites[49].isSpriteFinished(0) && state[13] == 280)
        {
          state[7] = 0;
          sprites[49].initSprite(0, 16, true);
        }
        break;

      case 14: // '\016'
        if(sprites[49].isSpriteFinished(0))
        {
          state[7]--;
          if(state[7] > 0)
          {
            state[6] = 1;
            state[8] = state[5];
            if(state[50 + state[19] + 50] == 15)
              sprites[54].initSprite(5 + state[19], 31, true);
            sprites[49].initSprite(0, 0, true);
            state[50 + state[19] + 350] = 0;
            state[19] = -1;
          } else
          if(state[50 + state[19] + 50] != 8)
            sprites[49].initSprite(0, 9, true);
        }
        break;

      case 2: // '\002'
      case 12: // '\f'
      default:
        break;
      }
      // state[18] 1 moves the player forward until x reaches state[4] + state[17], 2 back until it
      // falls to it; arrival snaps x, restores run speed and clears the move.
      if(state[18] == 1)
      {
        if(state[12] >= state[4] + state[17])
        {
          state[8] = state[5];
          state[12] = state[4] + state[17];
          state[18] = 0;
        }
      } else
      if(state[18] == 2 && state[12] <= state[4] + state[17])
      {
        state[8] = state[5];
        state[12] = state[4] + state[17];
        state[18] = 0;
        state[16] = state[17];
        state[3] = 0;
        if(phase == 8)
        {
          System.out.println("deactive");
          // state[51] and state[151] are the status and x speed of object 1.
          state[51] = 2;
          state[151] = 0;
          // Objects from 3 up are shifted by state[4] - 5000; objects 0..2 are left out.
          for(int j = 3; j < state[25]; j++)
            state[50 + j + 200] = -5000 + state[50 + j + 200] + state[4];

          if(gameMode == 2)
            state[40] = -5000 + state[40] + state[4];
          state[37] = -state[37] - 5000 + state[4];
          pendingState = 0;
        }
      }
    }
    // Runs every frame whatever the phase; the state machine above only runs in phases 8 and 9.
    if(state[7] <= 0)
    {
      state[23] = 1;
      // Distance past 100 in tenths: state[4] of 350 passes 25.
      if(gameMode == 2)
        startGame(raiseLimit(1, (state[4] - 100) / 10));
      else
        startGame(false);
    } else
    {
      setScrollFromPixels(state[14] + state[8], state[15] + state[9]);
      // state[8] and state[9] are 8.8 fixed point; 1872 per frame is gravity for the airborne
      // modes 2, 4 and 13. A -8960 jump rises for about 5 frames.
      if(state[6] == 2 || state[6] == 4 || state[6] == 13)
        state[9] += 1872;
      // 280 is the ground line: y is clamped there and a plain jump lands back in mode 1; modes 4
      // and 13 instead wait for their sprite and y 280 in cases 4 and 13.
      if(state[13] > 280)
      {
        state[9] = 0;
        setScrollFromUnits(state[12], 280);
        if(state[6] == 2)
        {
          state[6] = 1;
          sprites[49].initSprite(0, 0, true);
        }
      }
    }
  }


  /**
   * Per-object fields live in state at 50 + i + offset: 0 status, 50 type, 100 x speed, 150 y
   * speed, 200 x, 250 y, 300 and 350 extra. Fields step by 50, so i must stay below 50 or it reads
   * into the next field. Object i's sprite is slot i + 5 of sprites[54].
   */
  public static final void updateObject(int i)
  {
    int type;
    switch(type = state[50 + i + 50])
    {
    case 6: // '\006'
      if(hitsObstacle(i))
      {
        state[50 + i + 0] = 3;
        // Status 3 marks the object used up and state[24] counts it; in game mode 2 the slot is
        // refilled.
        state[24]++;
        if(gameMode == 2)
          spawnObstacle(i);
        // Type 6 raises state[7] to at least 5; type 5 below adds one, up to 6.
        if(state[7] < 5)
          state[7] = 5;
      }
      break;

    case 5: // '\005'
      if(hitsObstacle(i))
      {
        state[50 + i + 0] = 3;
        state[24]++;
        if(gameMode == 2)
          spawnObstacle(i);
        if(state[7] <= 5)
          state[7]++;
      }
      break;

    case 0: // '\0'
    case 12: // '\f'
      if(hitsObstacle(i) && state[6] != 4)
      {
        state[50 + i + 0] = 2;
        state[9] = 0;
        state[6] = 4;
        sprites[49].initSprite(0, 14, false);
        if(type == 12)
          sprites[54].initSprite(i + 5, 2, true);
        if(state[19] > 0 && state[50 + state[19] + 0] == 1 && state[50 + state[19] + 50] == 4)
        {
          // Plus binds tighter than shift: (1536 + 768) >> 8 = 9.
          state[50 + state[19] + 100] = state[5] + 768 >> 8;
          // Snaps the gap to a 33-unit grid, one step ahead: x - state[4] of 100 gives 20 + 2*33 +
          // 33 = 119.
          state[50 + state[19] + 300] = 20 + ((state[50 + state[19] + 200] - state[4]) - 20) / 33 * 33 + 33;
        }
      }
      break;

    case 2: // '\002'
    case 11: // '\013'
      if(hitsObstacle(i))
      {
        state[50 + i + 0] = 2;
        state[8] = 0;
        setScrollFromUnits(state[50 + i + 200], state[50 + i + 250]);
        state[6] = 5;
        state[19] = i;
        state[22] = 50;
        sprites[49].initSprite(0, 4, true);
        if(type == 2)
          sprites[54].initSprite(i + 5, 5, true);
        else
          sprites[54].initSprite(i + 5, 14, true);
      }
      break;

    case 3: // '\003'
      // Sequence 17 waits on the ground; it switches to hopping when the previous object sits
      // 1..39 units behind.
      if(sprites[54].getSpriteSequence(i + 5) == 17)
      {
        if(hitsObstacle(i))
          if(state[6] == 7)
          {
            state[50 + i + 100] = 0;
            sprites[49].initSprite(0, 6, false);
            state[8] = 0;
            sprites[54].initSprite(i + 5, 20, false);
          } else
          {
            state[8] = 0;
            state[19] = i;
            state[6] = 8;
            state[50 + i + 100] = 0;
            state[50 + i + 200] = state[12];
            state[50 + i + 350] = 1;
            state[50 + i + 0] = 2;
            sprites[49].initSprite(0, 8, false);
            sprites[54].initSprite(i + 5, 21, false);
          }
        else
        if(i > 0 && state[50 + i + 200] - state[50 + (i - 1) + 200] > 0 && state[50 + i + 200] - state[50 + (i - 1) + 200] < 40)
          sprites[54].initSprite(i + 5, 19, false);
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 20)
      {
        // A thrown object is cleared and counted only once its animation ended, it still moves and
        // it is 60 past state[4] + state[31].
        if(sprites[54].isSpriteFinished(i + 5) && state[50 + i + 100] != 0 && state[50 + i + 200] > (state[4] + state[31]) + 60)
        {
          state[50 + i + 250] = 0;
          state[50 + i + 200] = 0;
          state[50 + i + 150] = 0;
          state[50 + i + 100] = 0;
          state[50 + i + 0] = 3;
          state[24]++;
          if(gameMode == 2)
            spawnObstacle(i);
        }
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 19 && state[50 + i + 250] + state[50 + i + 150] > 280)
      {
        state[50 + i + 150] = 0;
        state[50 + i + 250] = 280;
        sprites[54].initSprite(i + 5, 17, true);
      }
      break;

    case 4: // '\004'
      // Object speed is held to the player's whole-unit speed only while it is more than its
      // state[300] gap past state[4].
      if(state[50 + i + 100] > state[5] >> 8 && state[50 + i + 200] - state[4] > state[50 + i + 300])
        state[50 + i + 100] = state[5] >> 8;
      if(sprites[54].getSpriteSequence(i + 5) == 7)
      {
        if(state[50 + i + 200] - state[12] < 80)
          sprites[54].initSprite(i + 5, 8, false);
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 8)
      {
        // Once the object is within 20 of state[4], the player is pushed ahead at 768 above run
        // speed until x reaches state[4] + 120.
        if(state[50 + i + 200] < state[4] + 20)
        {
          state[22] = 0;
          state[19] = i;
          state[8] = state[5] + 768;
          state[18] = 1;
          state[17] = 120;
          state[3] = 1;
          state[50 + i + 200] = state[4] + 20;
          state[50 + i + 100] = state[5] >> 8;
          sprites[54].initSprite(i + 5, 10, true);
        }
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 10)
      {
        if(state[6] == 3)
        {
          state[19] = -1;
          state[50 + i + 0] = 2;
          state[50 + i + 100] = 0;
          sprites[54].initSprite(i + 5, 7, true);
        } else
        {
          // Any active or used object 1..39 units ahead of this one makes it hop with y speed -32.
          for(int j = 0; j < state[25]; j++)
            if((state[50 + j + 0] == 1 || state[50 + j + 0] == 2) && state[50 + j + 200] - state[50 + i + 200] > 0 && state[50 + j + 200] - state[50 + i + 200] < 40)
            {
              state[50 + i + 150] = -32;
              sprites[54].initSprite(i + 5, 11, false);
              break;
            }

          if(state[50 + i + 200] + state[50 + i + 100] >= state[12] && state[6] == 1)
          {
            state[8] = 0;
            state[19] = i;
            state[6] = 6;
            state[50 + i + 100] = 0;
            state[50 + i + 150] = 0;
            state[50 + i + 200] = state[12];
            state[50 + i + 350] = 1;
            state[50 + i + 0] = 2;
            state[16] = 80;
            state[3] = 0;
            sprites[49].initSprite(0, 19, false);
            sprites[54].initSprite(i + 5, 9, true);
          }
        }
      } else
      if(sprites[54].getSpriteSequence(i + 5) == 11)
      {
        // Hops fall back with +7 per frame; each landing at 280 counts in state[22], and the sixth
        // frees the player, slowed by 768 and sent back to state[4] + 80.
        state[50 + i + 150] += 7;
        if(state[50 + i + 250] + state[50 + i + 150] > 280)
        {
          state[22]++;
          state[50 + i + 150] = 0;
          state[50 + i + 250] = 280;
          if(state[22] >= 6)
          {
            state[19] = -1;
            state[8] = state[5] - 768;
            state[18] = 2;
            state[17] = 80;
            state[50 + i + 0] = 2;
            state[50 + i + 100] = 0;
            sprites[54].initSprite(i + 5, 7, true);
          } else
          {
            sprites[54].initSprite(i + 5, 10, true);
          }
        }
      }
      break;

    case 8: // '\b'
      if(hitsObstacle(i))
      {
        state[8] = 0;
        state[9] = 0;
        setScrollFromUnits(state[12], state[50 + i + 250]);
        state[19] = i;
        state[6] = 6;
        state[50 + i + 100] = 0;
        state[50 + i + 200] = state[12];
        state[50 + i + 350] = 1;
        state[50 + i + 0] = 2;
        sprites[49].initSprite(0, 10, false);
        sprites[54].initSprite(i + 5, 34, false);
      }
      break;

    case 9: // '\t'
      if(hitsObstacle(i))
      {
        state[9] = 0;
        state[19] = i;
        state[6] = 4;
        state[50 + i + 0] = 2;
        sprites[49].initSprite(0, 14, false);
      }
      break;

    case 10: // '\n'
      if(sprites[54].getSpriteSequence(i + 5) == 35)
      {
        if(state[50 + i + 200] - state[12] < 50)
          sprites[54].initSprite(i + 5, 36, false);
      } else
      if(hitsObstacle(i))
      {
        // -4096 knocks the player back 16 units per frame.
        state[8] = -4096;
        state[9] = 0;
        state[6] = 10;
        setScrollFromUnits(state[12], state[50 + i + 250]);
        state[50 + i + 0] = 2;
        sprites[49].initSprite(0, 17, false);
      }
      break;

    case 7: // '\007'
      if(sprites[54].getSpriteSequence(i + 5) == 24)
      {
        int k = sprites[54].getFrameTile(i + 5);
        // Landing needs y to cross 230 downward this frame (state[11] below it, state[13] at or
        // past it), with x between the tile's left offset and that offset plus its width.
        if(state[6] == 11 && state[19] == i)
        {
          if(state[12] > sprites[54].tileExtras[k * 4 + 2] + sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200])
          {
            state[6] = 4;
            sprites[49].initSprite(0, 14, false);
            state[19] = -1;
          }
        } else
        if(state[11] < 230 && state[13] >= 230 && state[12] >= sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200] && state[12] <= sprites[54].tileExtras[k * 4 + 2] + sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200])
        {
          state[19] = i;
          state[9] = 0;
          state[6] = 11;
          setScrollFromUnits(state[12], 230);
          sprites[49].initSprite(0, 0, true);
        }
        // Reaching the platform from the side, up to 38 units before its left edge, stops the
        // player in mode 13.
        if(state[6] != 11 && state[6] != 13 && state[13] >= 230 && state[12] >= (sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200]) - 38 && state[12] <= sprites[54].tileExtras[k * 4 + 2] + sprites[54].tileExtras[k * 4 + 0] + state[50 + i + 200])
        {
          for(int j = 3; j < state[25]; j++)
            if(state[50 + j + 50] == 7)
            {
              // state[8] is read here before it is cleared below; every type 7 object takes the
              // player's whole-unit speed reversed, e.g. 1536 gives -6.
              state[50 + j + 100] = -(state[8] >> 8);
              state[50 + j + 350] = 1;
            }

          state[8] = 0;
          state[9] = 0;
          state[6] = 13;
          sprites[49].initSprite(0, 18, false);
        }
      }
      break;

    case 15: // '\017'
      if(hitsObstacle(i))
      {
        state[9] = 0;
        state[19] = i;
        state[6] = 4;
        state[50 + i + 0] = 2;
        sprites[49].initSprite(0, 14, false);
      } else
      if(state[12] - state[50 + i + 200] > 50 && state[50 + i + 100] == 0)
      {
        state[50 + i + 100] = state[35];
        sprites[54].initSprite(i + 5, 17, true);
      }
      break;

    case 20: // '\024'
    case 21: // '\025'
    case 22: // '\026'
    case 23: // '\027'
    case 30: // '\036'
    case 31: // '\037'
      if(hitsObstacle(i))
      {
        state[19] = i;
        state[50 + i + 0] = 4;
        state[29] = 10;
        state[28] = 10;
        state[6] = 9;
        state[22] = 0;
      }
      break;
    }
    // Speed is applied after the switch on every call, so a speed zeroed above already stops the
    // object this frame.
    state[50 + i + 200] += state[50 + i + 100];
    state[50 + i + 250] += state[50 + i + 150];
  }


    public static final boolean hitsObstacle(int slot) {
        // While state[6] is 3 no obstacle can be hit.
        if (state[6] == 3) {
            return false;
        }
        int tileA = sprites[49].getFrameTile(0);
        int tileB = sprites[54].getFrameTile(5 + slot);
        // tileExtras holds four values per tile. The first two are added to the position and the
        // last two are added on top of those, so each rectangle is passed as near edges followed
        // by far edges, for the player at state[12]/state[13] and the obstacle slot at its
        // +200/+250 fields.
        if (!rectsOverlap(sprites[49].tileExtras[tileA * 4 + 0] + state[12], sprites[49].tileExtras[tileA * 4 + 1] + state[13], sprites[49].tileExtras[tileA * 4 + 2] + sprites[49].tileExtras[tileA * 4 + 0] + state[12], sprites[49].tileExtras[tileA * 4 + 3] + sprites[49].tileExtras[tileA * 4 + 1] + state[13], sprites[54].tileExtras[tileB * 4 + 0] + state[50 + slot + 200], sprites[54].tileExtras[tileB * 4 + 1] + state[50 + slot + 250], sprites[54].tileExtras[tileB * 4 + 2] + sprites[54].tileExtras[tileB * 4 + 0] + state[50 + slot + 200], sprites[54].tileExtras[tileB * 4 + 3] + sprites[54].tileExtras[tileB * 4 + 1] + state[50 + slot + 250])) {
            return false;
        }
        return true;
    }


    // state[14] / state[15] hold 8.8 fixed-point copies of state[12] / state[13]
    public static final void setScrollFromPixels(int pixelX, int pixelY) {
        state[14] = pixelX;
        state[15] = pixelY;
        // An arithmetic shift drops the fraction and rounds toward negative infinity: 0x1280 gives
        // 18, and -1 gives -1.
        state[12] = state[14] >> 8;
        state[13] = state[15] >> 8;
    }


    public static final void setScrollFromUnits(int unitX, int unitY) {
        state[12] = unitX;
        state[13] = unitY;
        // The fraction becomes zero: 18 becomes 4608.
        state[14] = state[12] << 8;
        state[15] = state[13] << 8;
    }



    public static final void drawRunnerBackground(Graphics graphics) {
        drawGradientRect(graphics, 0, 0, state[31], 216 + state[30], 0x0c93ff, 0x67cdff, 1, false);
        graphics.setColor(0xC8BFBE);
        graphics.fillRect(0, state[31] - 41 - 54, state[31], 41);
        graphics.setColor(0xDED7D6);
        graphics.fillRect(0, state[31] - 54, state[31], 54);

        int offset = 0;
        for (int layer = 0; layer < 2; layer++) {
            offset = state[4] * state[27] / (state[35] << 8);
            // offset / 389 * 389 - offset is -(offset % 389) for non-negative offsets. Two copies
            // 389 apart cover the strip: offset 500 draws at -111 and 278.
            sprites[68].drawTileFrames(graphics, 1, offset / 389 * 389 - offset + layer * 389, state[30], 0, 0, 0);
        }
        for (int layer = 0; layer < 2; layer++) {
            offset = state[4] * state[26] / (state[35] << 8);
            sprites[68].drawTileFrames(graphics, 3, offset / 389 * 389 - offset + layer * 389, state[30] + 70, 0, 0, 0);
            sprites[68].drawTileFrames(graphics, 6, offset / 389 * 389 - offset + layer * 389, state[30] + 70, 0, 0, 0);

            sprites[69].drawTileFrames(graphics, 0, offset / 389 * 389 - offset + layer * 389 - 30, state[30] + 70, 0, 0, 0);

            // The popup anchor sits at 380 - offset % 389 on screen. state[32] latches so a
            // message is chosen once while the anchor is between 0 and 200, and it is re-armed
            // only after the anchor passes off the left edge.
            if (state[32] == 0 && 380 - offset % 389 >= 0 && 380 - offset % 389 <= 200) {

                state[32] = 1;
                state[34] = 20;
                int pick;

                // pick a message whose parity differs from the previous one
                do {
                    pick = (random.nextInt() & 0x7fffffff) % 2 + 0;
                } while (state[33] % 2 == pick);
                // Because 2 * avatar is even, state[33] % 2 equals pick, which is what the loop
                // above compares against next time. While state[33] is still 0 from launchGame(0),
                // the first pick is always 1.
                state[33] = 2 * avatar + pick;

            } else if (state[32] == 1 && 380 - offset % 389 < 0) {
                state[32] = 0;
            }
        }
        if (state[34] > 0 && state[2] == 0) {
            state[34]--;
            // A positive state[47]/state[48] pair pins the popup to that point. launchGame(0) sets
            // it to 70, 40, and it is cleared when the countdown ends so later popups follow the
            // anchor.
            if (state[47] > 0 && state[48] > 0) {
                drawPopup(graphics, texts[233 + state[33]], 2, true, state[47], state[48], 0, 86, 2);
            } else {
                drawPopup(graphics, texts[233 + state[33]], 2, true, 380 - offset % 389, 195 + state[30], 0, 86, 8);
            }
            if (state[34] == 0) {
                state[47] = 0;
                state[48] = 0;
            }
        }
    }


    public static final void drawSceneFrame(Graphics graphics) {

        if (state[1] == 1) {
            // The transform values are the MIDP Sprite constants. state[1] picks ROT270, ROT180,
            // ROT90 or none, and a non-zero state[2] switches to the mirrored form of the same
            // turn. Quarter turns take a 320x240 region so the result is 240x320, and state[29]
            // shifts along x for them and along y otherwise.
            graphics.drawRegion(bgImage, 0, 80, 320, 240, state[2] == 0 ? 6 : 4, state[29], 0, 0);
            return;
        } else if (state[1] == 2) {
            graphics.drawRegion(bgImage, 0, 0, 240, 320, state[2] == 0 ? 3 : 1, 0, state[29], 0);
            return;
        } else if (state[1] == 3) {
            graphics.drawRegion(bgImage, 0, 80, 320, 240, state[2] == 0 ? 5 : 7, state[29], 0, 0);
            return;
        } else {
            graphics.drawRegion(bgImage, 0, 0, 240, 320, state[2] == 0 ? 0 : 2, 0, state[29], 0);
            return;
        }
    }


    public static final void spawnObstacle(int slot) {
        if (slot < 3) {
            return;
        }
        int count = levelData2[9 + levelIndex][0].length - 4;
        int index;
        int kind;
        // Repeats take the previous index and kind without calling isSpawnBlocked, so a run of the
        // same kind is allowed only by this path.
        if (state[43] > 0) {
            state[43]--;
            index = state[38];
            kind = state[39];
        } else {
            do {
                index = (random.nextInt() & 0x7fffffff) % (count - 1 - 0 + 1) + 0;
            } while (isSpawnBlocked((kind = (levelData2[9 + levelIndex][0][index + 4]))));
            // Sets how many further spawns reuse this index and kind: a random count from row 1
            // minus 1 to row 2 minus 1 inclusive. With row 1 = 2 and row 2 = 4 it gives 1, 2 or 3.
            state[43] = (random.nextInt() & 0x7fffffff) % (((levelData2[9 + levelIndex][2][index + 4]) - 1) - (((levelData2[9 + levelIndex][1][index + 4]) - 1)) + 1) + (((levelData2[9 + levelIndex][1][index + 4]) - 1));
        }
        int base = state[40];
        int value;
        // Two kind 7 obstacles in a row are always placed exactly 130 apart.
        if (kind == 7 && kind == state[39]) {
            value = base + 0x82;
        } else {
            // state[39] and state[38] still refer to the previous spawn here. The gap is 10 times
            // row 4 of the previous entry plus 10 times row 3 of this one, plus state[46]. With 3,
            // 2 and 20 the new x is 90 past the previous x.
            value = base + (((state[39] == -1 ? 0 : levelData2[9 + levelIndex][4][state[38] + 4] * 10 + levelData2[9 + levelIndex][3][index + 4] * 10) + state[46]));
        }
        // Each obstacle slot keeps its fields at strides of 50 from 50+slot: +0 and +100 reset to
        // 0, +50 kind, +200 x, +250 y. hitsObstacle reads x and y back from +200 and +250.
        state[50 + slot + 0] = 0;
        state[50 + slot + 50] = kind;
        state[50 + slot + 200] = value;
        state[50 + slot + 250] = 0x118;
        state[50 + slot + 100] = 0;

        playCharacterAnim(state[50 + slot + 50], slot);

        state[38] = index;
        state[39] = kind;
        state[40] = value;
        state[44]++;

        // Kinds 30 and up are remembered in state[42] and kinds 20 to 29 in state[41]. Either one
        // restarts the state[44] count of spawns since the last such kind.
        if (kind >= 0x1e) {
            state[42] = kind;
            state[44] = 0;
        } else if (kind >= 0x14) {
            state[41] = kind;
            state[44] = 0;

        }
        state[45]++;
        // Every Nth spawn, with N from levelData[5][32], state[46] shrinks by ten times
        // levelData[5][31] and stops at 0. Once it is 0 the modulo is no longer evaluated.
        if (state[46] != 0 && state[45] % (levelData[5][32] & 0xff) == 0) {

            state[46] -= ((levelData[5][31] & 0xff) * 10);
            if (state[46] < 0) {
                state[46] = 0;

            }
        }
    }


    /**
     * Kinds below 20 pass unless they match the previous kind or the last kinds stored in
     * state[41]/state[42]. Kinds 20 and up also need more than 10 spawns since the last one. With
     * no previous kind (-1), only kinds below 20 pass.
     */
    public static final boolean isSpawnBlocked(int kind) {
        boolean result = true;
        if (state[39] == -1) {
            if (kind < 20) {
                result = false;
            }
        } else if (state[39] != kind && state[41] != kind && state[42] != kind) {
            if (kind < 20) {
                result = false;
            } else if (state[44] > 10) {
                result = false;
            }
        }
        return result;
    }


    /**
     * Mode 0 builds the state, 1 updates, 2 draws, 8 grades the run and 3 tears it down. After
     * mode 3 the state array is null, so mode 0 must run again before any other mode.
     */
    public static final void launchGame(int mode) {
        if (mode == 0) {
            state = new int[70];
            byteBuffer = new byte[5];
            enemyData = new int[50];
            // Each level has 22 config bytes in levelData[6], read unsigned.
            state[3] = levelData[6][0 + 22 * levelIndex] & 0xff;
            state[4] = levelData[6][1 + 22 * levelIndex] & 0xff;
            state[6] = levelData[6][3 + 22 * levelIndex] & 0xff;
            state[7] = levelData[6][4 + 22 * levelIndex] & 0xff;
            state[35] = 1000 * (levelData[6][5 + 22 * levelIndex] & 0xff);
            state[13] = levelData[6][13 + 22 * levelIndex] & 0xff;
            state[15] = levelData[6][14 + 22 * levelIndex] & 0xff;
            state[24] = 100 * (levelData[6][6 + 22 * levelIndex] & 0xff);
            state[26] = levelData[6][7 + 22 * levelIndex] & 0xff;
            state[27] = 3500;

            state[12] = 0;
            state[8] = 70;
            state[9] = 40;
            // Starts at 420 and 240. Distance checks later subtract 420 from state[10], and
            // updateMotion treats state[11] == 240 as still at the start.
            state[10] = state[8] * 6;
            state[11] = state[9] * 6;
            state[18] = 0;
            state[19] = 320;
            state[16] = 1;
            state[20] = 3;
            state[22] = 1;
            state[23] = 1;
            // For example, byte 6 = 5 and byte 7 = 40 give a spawn step of 500 and state[25] =
            // 200.
            state[25] = state[24] * state[26] / 100;
            state[28] = 0;
            state[14] = 0;
            state[37] = 5;
            state[38] = 3;
            state[41] = -1;
            state[44] = 1;
            state[45] = 0;

            state[47] = 70;
            state[48] = 40;

            state[51] = 1;
            state[52] = 400;
            state[55] = 400;
            state[53] = state[37];
            state[54] = state[38];
            state[56] = levelData[6][15 + 22 * levelIndex] & 0xff;
            bulletData = new int[(state[56]) * 5];

            state[0] = 7;
            state[65] = 70;

            for (int step = 0; step < 5; step++) {
                byteBuffer[step] = (byte) ((levelData[6][8 + step + 22 * levelIndex]) & 0xff);
            }
            // One spawnEnemy call per multiple of state[24] below 3500: a step of 500 gives six
            // calls, from 500 to 3000.
            for (int step = (state[24]); step < 3500; step += (state[24])) {
                spawnEnemy(step);
            }
            // With state[35] = 60000 and 5 rows the spacing is 1000, so rows start at 5000, 6000
            // and so on up to 9000. Their y is random in 1100 to 1500 inclusive.
            int spacing = ((state[35]) - 30000) / 6 / (state[56]);

            for (int row = 0; row < (state[56]); row++) {
                bulletData[row * 5 + 0] = 18;
                // Sprite slots run as follows: 19 plus one per five-short levelObjects record,
                // then one marker slot, then trackPatternB, then 19 + n + 11 for the throw
                // animation and 19 + n + 12 here. From index 10 on, trackPatternB entries share
                // slots with the ones after them.
                bulletData[row * 5 + 1] = 19 + levelObjects.length / 5 + 1 + 10 + 1;
                bulletData[row * 5 + 2] = 5000 + row * spacing;
                bulletData[row * 5 + 3] = (random.nextInt() & 0x7fffffff) % 401 + 1100;
                bulletData[row * 5 + 4] = 0;
            }

            // sprites init
            sprites[56].initSprite(0, 0, true);
            sprites[56].initSprite(1, 16, false);
            sprites[58].initSprite(2, 7, false);
            sprites[56].initSprite(4, 17, false);

            sprites[59].initSprite(5, 21, true);
            sprites[59].initSprite(6, 22, true);
            sprites[56].initSprite(7, 16, false);
            sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10 + 1, 18, true);

            sprites[59].initSprite(8, 23, true);
            for (int row = 0; row < levelObjects.length / 5; row++) {
                sprites[60].initSprite(19 + row, levelObjects[row * 5 + 0], true);
            }
            for (int row = 0; row < trackPatternB.length; row++) {
                sprites[60].initSprite(19 + levelObjects.length / 5 + 1 + row, trackPatternB[row], true);
            }

            sprites[60].initSprite(19 + levelObjects.length / 5, 1, true);


            queueMusic(0xa, -1);
            sprites[56].setCurrentIndex(avatar);

            phase = 7;

        }
        if (mode == 1) {

            if (phase == 9) {

                switch (state[0]) {

                    case 0:
                        if ((keyState & 0x40020) != 0) {

                            // The strong-launch flag needs an angle of 30 to 60 and power of at
                            // least 90 of 100.
                            if (state[14] >= 0x1e && state[14] <= 0x3c && state[12] >= 90) {
                                setFlag(0x4);
                            } else {
                                clearFlag(0x4);
                            }

                            state[0] = 2;
                            computeVelocity();
                            if (hasBonus) {
                                state[49] = 0;
                            } else {
                                state[49] = 3;
                            }
                            sprites[58].initSprite(2, state[49], false);
                            break;
                        }
                        state[12] += (state[16] * state[34]);
                        if (state[12] > 0x64) {
                            state[16] = -1;
                            state[12] = 0x64;
                        } else if (state[12] < 0) {
                            state[16] = 1;
                            state[12] = 0;
                        }
                        // Every other frame the power speed grows by 2 while rising and shrinks
                        // while falling, but never below state[13].
                        if (frameCounter2 % 2 == 0 && state[34] + state[16] >= state[13]) {
                            state[34] += state[16] * 2;

                        }
                        break;
                    case 1:
                        fadeTicks = 25;
                        if ((keyState & 0x40020) != 0) {
                            fadeTicks = 12;
                            state[0] = 0;
                            state[16] = 1;
                            state[34] = state[13];
                            break;
                        }
                        int angle;
                        // The angle bounces between 0 and 90 by state[15] per frame. Overshooting
                        // to 95 reflects to 85, and going below 0 to -4 reflects to 4.
                        if ((angle = state[14] + state[16] * state[15]) > 90) {
                            state[14] = (90 - (angle % 90));
                            state[16] = -1;
                            break;
                        } else if (angle < 0) {
                            state[14] = -angle;
                            state[16] = 1;
                            break;
                        }
                        state[14] += ((state[16]) * (state[15]));
                        break;
                    case 2:
                        if (hasFlag(0x4)) {
                            state[62] = (frameCounter2 % 2 == 0 ? 0xcff : 0xff0fd5);
                        } else {
                            state[62] = (frameCounter2 % 2 == 0 ? 0xfffa78 : 0xff6c00);
                        }
                        if (((state[49]) - (0)) % 3 == 0
                                && sprites[58].isSpriteFinished(2)) {

                            setFlag(0x80);
                            setShake(5, 0);
                            sprites[58].initSprite(2, ++state[49], false);
                        }
                        if (((state[49]) - (0)) % 3 == 1) {
                            if (sprites[58].isSpriteFinished(2)) {
                                sprites[58].initSprite(2, ++state[49], false);
                                clearFlag(0x40);
                                // 24 is 8 | 16, the two throw flags that setFlag(state[59]) raises
                                // below, so this clears whichever throw is active.
                                clearFlag(24);
                                clearFlag(0x80);
                                state[0] = 3;
                                state[16] = 1;
                                state[59] = 0;
                                sprites[56].initSprite(0, 1, true);
                                break;

                            }
                            setFlag(0x40);

                        }
                        break;
                    case 3:
                        // With state[40] == 1 updates and drawing each run only on alternate
                        // frames.
                        if (state[40] == 1 && frameCounter2 % 2 != 0) {
                            return;
                        }
                        if (hasFlag(1)) {
                            state[0] = 5;

                            break;
                        }
                        if (state[59] != 0 && sprites[59].isSpriteFinished(19 + levelObjects.length / 5 + 1 + 10)) {
                            int frame = sprites[59].getSpriteSequence(19 + levelObjects.length / 5 + 1 + 10);

                            sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10, frame + 1, false);
                            setFlag(state[59]);
                            setFlag(0x1000);
                            if (state[2] < 0) {
                                state[2] *= -1;
                            }
                            addVelocity(0, 80);

                            if (state[59] == 8) {
                                addVelocity(1, 80);
                            } else {
                                addVelocity(1, -80);
                            }
                            state[59] = 0;
                            state[60] = (state[8]);
                            state[61] = (state[9]);
                        }
                        if (hasFlag(8)) {
                            if (sprites[59].isSpriteFinished(19 + levelObjects.length / 5 + 1 + 10)) {
                                setAimPoint(0x7f, 0x2);
                                clearFlag(24);
                                clearFlag(0x1000);
                                sprites[56].initSprite(19 + levelObjects.length / 5 + 1 + 10, 16, false);
                                sprites[56].initSprite(0, 1, true);
                            }
                        } else if (hasFlag(16)) {
                            if (sprites[59].isSpriteFinished(19 + levelObjects.length / 5 + 1 + 10)) {
                                setAimPoint(0x80, 0x2);
                                clearFlag(24);
                                clearFlag(0x1000);
                                sprites[56].initSprite(19 + levelObjects.length / 5 + 1 + 10, 16, false);
                            }

                        }

                        clearFlag(0x800);
                        clearFlag(0x400);
                        // This band is tested first, so the branch for above 820 only covers 821
                        // to 1099 and above 1400.
                        if ((state[9]) >= 1100 && (state[9]) <= 1400) {
                            // no throw is offered in this height band
                        } else if ((state[9]) < 605 && (state[9]) > 124) {
                            if (state[2] > 0 && state[38] > 0 && (state[9]) < 372) {

                                setFlag(0x800);
                                if (((keyState & 0x40020)) != 0 && !hasFlag(24)
                                        && state[59] == 0) {
                                    state[59] = 0x10;
                                    // A timer is restarted only once it has reached 400, its
                                    // starting value, so a running one is not cut short.
                                    if (state[55] >= 400) {
                                        state[55] = 0;
                                    }
                                    state[38]--;

                                    sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10, 12, false);
                                }
                            } else if (state[2] <= 0 && state[37] > 0) {
                                setFlag(0x400);
                                if (((keyState & 0x40020)) != 0 && !hasFlag(24)
                                        && state[59] == 0) {
                                    state[59] = 0x8;
                                    if (state[52] >= 400) {
                                        state[52] = 0;
                                    }
                                    state[37]--;

                                    sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10, 10, false);

                                }
                            }
                        } else if ((state[9]) > 820 && state[37] > 0) {
                            setFlag(0x400);
                            if (((keyState & 0x40020)) != 0 && !hasFlag(24)
                                    && state[59] == 0) {
                                state[59] = 0x8;
                                if (state[52] >= 400) {
                                    state[52] = 0;
                                }
                                state[37]--;
                                int sprite;
                                if ((state[9]) > 1400) {
                                    sprite = 19;
                                } else {
                                    sprite = 14;
                                }
                                sprites[59].initSprite(19 + levelObjects.length / 5 + 1 + 10, sprite, false);
                            }
                        }

                        if (state[11] == 240 && ((keyState & 0x40020)) != 0 && state[1] > 60) {
                            state[2] = 50;
                            state[20] = 3;
                        }
                        // Motion freezes while flag 0x80 or 0x1 is set, but objects, pickups and
                        // progress still update.
                        if (!hasFlag(0x80) && !hasFlag(0x1)) {
                            updateMotion();

                            updateFlight();

                            updateLevelState();

                        }
                        updateObjects();

                        updatePickups();

                        updateProgress();

                        break;
                    case 4:
                        // Moves toward state[63] by at most 10 per frame and moves state[18] by
                        // the same amount, so the view keeps pace.
                        if (state[63] - state[8] < 10) {
                            state[18] += state[63] - state[8];
                            state[8] = state[63];
                        } else {
                            state[8] += 10;
                            state[18] += 10;
                        }
                        if (state[9] - 40 < state[64]) {
                            state[9] = 40;
                        } else {
                            state[9] -= state[64];
                        }
                        if (state[19] - state[9] > 280) {
                            state[19] = state[9] + 320 - 40;
                        }
                        if (state[9] != 40 && sprites[56].getSpriteSequence(0) != 1) {
                            sprites[56].initSprite(0, 1, false);
                        }
                        if (state[8] == state[63] && state[9] == 40 && sprites[56].getSpriteSequence(0) != 20) {
                            sprites[56].initSprite(0, 20, false);
                        }
                        if (sprites[56].getSpriteSequence(0) == 20 && sprites[56].isSpriteFinished(0)) {
                            startGame(true);
                        }
                        if (state[9] >= lastCameraY) {
                            state[9] = state[9] - state[64] < 40 ? 40 : state[9] - state[64];
                        }
                        lastCameraY = state[9];
                        break;

                    case 5:
                        if (sprites[56].isSpriteFinished(0)) {

                            if (gameMode == 2) {
                                // state[10] - 420 is the distance from the start, capped at
                                // 9999999 before raiseLimit.
                                if (state[10] - 420 < 9999999) {
                                    startGame(raiseLimit(2, state[10] - 420));
                                } else {
                                    startGame(raiseLimit(2, 9999999));
                                }
                                return;
                            }

                            if (state[10] > state[35] + 420) {
                                int frame = sprites[56].getSpriteSequence(0);
                                state[0] = 6;
                                sprites[56].initSprite(7, frame == 8 ? 19 : 18, false);
                            } else {
                                startGame(false);
                            }
                        }
                        break;
                    case 6:
                        if (sprites[56].isSpriteFinished(7)) {

                            if (gameMode == 2) {
                                if (state[10] - 420 < 9999999) {
                                    startGame(raiseLimit(2, state[10] - 420));
                                } else {
                                    startGame(raiseLimit(2, 9999999));
                                }
                            } else {
                                startGame(state[10] > state[35] + 420);
                            }
                        }
                        break;
                    default:
                        break;

                }
            }
            updateState();
        }
        if (mode == 2) {

            // The scene is still drawn when this frame's rendering is skipped.
            if (phase == 17 && !needsRedraw) {
            } else {
                if ((state[40]) == 1) {
                    if (frameCounter2 % 2 == 0) {

                        return;
                    }
                }

                renderFrame(screenGraphics);
                renderObjects(screenGraphics);
                if (state[0] == 4) {
                    sprites[69].drawTileFrames(screenGraphics, 1, state[63] - state[18] - 120, state[19] - 94, 0, 0, 0);
                }
                renderActors(screenGraphics);
                switch (state[0]) {
                    case 0:
                    case 1:
                        screenGraphics.setClip(0, 0, 240, 320);

                        sprites[61].drawTileFrames(screenGraphics, 2, 120, 270, 0, 0, 0);
                        if (state[0] == 0) {
                            sprites[1].setCurrentIndex(1);
                            sprites[1].drawText(screenGraphics, texts[143], 151, 191, 3);
                        } else {
                            sprites[1].setCurrentIndex(0);
                            sprites[1].drawText(screenGraphics, texts[142], 151, 191, 3);
                        }
                        // The gauge fills upward from y 270: power 50 clips a 30 pixel band
                        // starting at y 240.
                        int fill = 60 * (state[12] - 0) / 100;
                        screenGraphics.setClip(0, 270 - fill, 240, fill);
                        sprites[61].drawTileFrames(screenGraphics, 0, 120, 270, 0, 0, 0);

                        screenGraphics.setClip(0, 0, 240, 320);
                        sprites[61].drawTileFrames(screenGraphics, 1, 120, 270, 0, 0, 0);
                        // x uses the angle and y uses 90 minus it, so 0 points straight up and 90
                        // to the right. The products are shifted right 12 for a 68 pixel line.
                        int aimX = 120 + (68 * lookupCos(state[14]) >> 12);
                        int aimY = 270 - (68 * lookupCos(90 - state[14]) >> 12);
                        screenGraphics.setColor(0);
                        // The two offset black lines outline the white one.
                        screenGraphics.drawLine(119, 269, aimX - 1, aimY - 1);
                        screenGraphics.drawLine(121, 271, aimX + 1, aimY + 1);
                        screenGraphics.setColor(0xffffff);
                        screenGraphics.drawLine(120, 270, aimX, aimY);

                        break;
                    case 2:

                        drawPopup(screenGraphics, texts[274], 2, true, 50, 200, 0, 75, 2);

                        if (hasFlag(0x40)) {
                            if (hasFlag(0x4)) {
                                sprites[1].drawText(screenGraphics, texts[126], 84, 232, 20);
                            }
                        }

                        break;
                    case 7:
                        // The intro popup shows for state[65] frames (70 from launchGame(0)) before
                        // the angle step starts.
                        if (--state[65] < 0) {
                            state[0] = 1;
                        } else {

                            drawPopup(screenGraphics, texts[273], 2, true, 100, 200, 0, 75, 2);
                        }
                        break;
                    default:
                        break;
                }
                drawFinishBanner(screenGraphics);
                drawHud(screenGraphics);
            }

            drawScene(screenGraphics);

        }
        if (mode == 8) {

            if (gameMode != 2) {
                // The thresholds are byte values times 1000, tested from the highest down: the
                // first one met gives index 10 to 6, and none gives 5.
                if (state[10] >= ((levelData[6][16 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(10);
                } else if (state[10] >= ((levelData[6][17 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(9);
                } else if (state[10] >= ((levelData[6][18 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(8);
                } else if (state[10] >= ((levelData[6][19 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(7);
                } else if (state[10] >= ((levelData[6][20 + 22 * levelIndex] & 0xff)) * 1000) {
                    setLevelIndex(6);
                } else {
                    setLevelIndex(5);
                }
                if (gameMode == 0) {
                    totalScore += getTargetTime();
                    totalBonus += getTargetScore();
                }
            }
        }
        if (mode == 3) {
            stopPlayer();
            state = null;
        }
    }


    public static final void updateMotion() {
        int delta = -state[6];
        int drift = 0;
        int seq = sprites[56].getSpriteSequence(0);
        if (state[11] == 240) {
            // At the start height the fall is zero and state[1] drifts down by 1 once every
            // state[7] frames.
            if (frameCounter2 % state[7] == 0) {

                drift = -1;
            }
            delta = 0;
        }
        // Crossing from positive to non-positive state[2] above height 1061 starts sequence 6
        // instead. state[2] is held at 0 and stays frozen while sequence 6 or 7 runs.
        if (state[2] > 0 && state[2] + delta <= 0 && state[9] > 1061 && seq != 6 && seq != 7) {
            setFlag(0x4000);
            sprites[56].initSprite(0, 6, false);
            seq = 6;
            state[50] = 0;
            state[2] = 0;
        }
        state[1] += drift;
        if (seq != 6 && seq != 7) {
            state[2] += delta;
        }
        // Values below twice state[4] snap to 0.
        if (state[1] < state[4] * 2) {
            state[1] = 0;
        }
        if (seq == 1) {
            int dist;
            if ((dist = distance(state[1], state[2])) > state[3]) {
                dist = state[3];
            }
            // Gives 1 to 3 in thirds of state[3]: with state[3] = 300, a distance of 150 gives 1,
            // 250 gives 2, and anything over 300 is capped to give 3.
            state[44] = (dist * 3 / state[3]);
            if (state[44] <= 0) {
                state[44] = 1;
            }
        }
    }

    
    public static final void updateFlight(){
        if( hasFlag(4096) ){
            state[51] = 5;
        }else if( hasFlag(32768) ){
            state[51] = 10;
        }else{
            state[51] = 1;
        }
        
        if( sprites[56].getSpriteSequence( 0 ) == 6 ){
            if( (keyState & 0x8010) !=0 || (keyState & 0x10040) !=0 ){
                state[11] += 60;
            }
        }
        
        // Positions are kept at 6x precision. state[51] slows motion during flag 4096 (divide by
        // 5) or flag 32768 (divide by 10). Example: state[10] = 1200 gives screen x state[8] =
        // 200.
        state[10] += state[1] / state[51];
        state[11] += state[2] / state[51];
        state[27] += state[1] / state[51];
        state[8] = state[10] / 6;
        if( state[10] > state[35] + 420 && gameMode != 2 ){
            state[0] = 4;
            state[63] = state[8] + 240;
            state[64] = ( state[9] - 40 ) / 24;
            // A small lift still needs steps. state[9] = 50 gives (50-40)/24 = 0, forced to 2.
            // Only a player exactly on the ground keeps 0.
            if( state[64] == 0 && state[9] != 40 )
                state[64] = 2;
            System.out.println( "FLYIN_VAR_POSY: " +state[9] );
            System.out.println( "FLYIN_VAR_WINING_STEP_Y: " +state[64] );
            return;
        }
        // Above fine 4920 (screen 820), height grows at half rate and stays continuous: state[11]
        // = 5520 gives a2 = 300 and state[9] = 870.
        if( state[11] > 4920 ){
            int a2 = ( state[11] - 4920 ) / 2;
            state[9] = 820 + a2 / 6;
        }else
            state[9] = state[11] / 6;
        
        // Ground is screen y 40. state[11] = 240 = 40*6 keeps the fine and screen values in step.
        // With state[20] = 2 the first bounce halves the speed and switches to the 3/4 rebound.
        if( state[9] < 40 ){
            state[9] = 40;
            state[11] = 240;
            if( state[20] == 0 ){
                state[2] = 0;
            }else{
                if( state[20] == 2 ){
                    state[20] = 1;
                    state[2] = -state[2] / 2;
                }else
                    state[2] = -state[2] * 3 / 4;
                
                if( state[2] > 60 ){
                    state[49] = 6;
                    state[47] = state[8];
                    state[48] = state[9];
                    sprites[58].initSprite( 2, state[49], false );
                    sprites[56].initSprite( 0, 12, false );
                }
            }
        }else if( state[9] == 40 && state[1] == 0 ){
            sprites[56].initSprite(0, 13, false);
            setFlag( 1 );
        }
        
        // The camera keeps the player at the horizontal centre of the 240-wide screen, clamped at
        // 0. state[19] is the world y at the screen top, and screen y = state[19] - world y.
        state[18] = state[8] - 120;
        // Rising keeps the player at least 106 px below the top. Falling lets the player sit at
        // most 240 px below it.
        if( state[2] >= 0){//height
            if( state[19] - state[9] < 106 )
                state[19] = state[9] + 106;
            
            if( sprites[56].getSpriteSequence( 1 ) != 15 && state[9] > 901 )
                sprites[56].initSprite( 1, 15, false );
        }else if( state[2] < 0 ){//depth
            if( state[19] - state[9] > 240 )
                state[19] = state[9] + 240;
            
            if( state[9] < 605 && sprites[56].getSpriteSequence( 1 ) == 15 )
                sprites[56].initSprite( 1, 14, false );
        }else{
            if( state[19] - state[9] > 240 )
                state[19] = state[9] + 240;
        }
        
        if( state[18] < 0 )
            state[18] = 0;
        
        // The top never drops below 320, so the 320-high view never shows world y below 0.
        if( state[19] < 320 ){
            state[19] = 320;
        }
    }

    
    
    public static final void computeVelocity(){
        // Blends state[4] at state[12] = 0 up to state[3] at 100. Example: 100 and 300 with
        // state[12] = 50 give 200.
        int a = state[4] + ( state[3] - state[4] ) * ( state[12] - 0 ) / 100;
        // The >>12 treats lookupCos as 12-bit fixed point. 90 - angle gives the other component.
        // Each positive component is capped at 2/3 of state[3], while negative values pass
        // uncapped.
        state[1] = a * lookupCos( state[14] ) >> 12;
        if( state[1] > state[3] * 2 / 3  )
            state[1] = state[3] * 2 / 3;
        
        state[2] = a * lookupCos( 90 - state[14] ) >> 12;
        if( state[2] > state[3] * 2 / 3  )
            state[2] = state[3] * 2 / 3;
    }

    
    public static final void addVelocity( int axis, int value ){
        int a;
        int b;
        int c;
        int dist;
        if( axis == 0 ){
            state[1] += value;
            
            if( state[1] > state[3]  )
                state[1] = state[3];
        }else if( axis == 1 ){
            state[2] += value;
        }else if( axis == 2 ){//diagonal
            a = state[1];
            b = state[2];
            dist = distance( state[1], state[2] );
            c = dist + value;
            state[1] = ( c * a ) / dist;
            state[2] = ( c * b ) / dist;
        }
        // Vertical speed is capped at state[3] whatever axis was changed.
        if( state[2] > state[3]  )
                state[2] = state[3];
    }

    
    public static final void handleObjectHit( int index, int type ){
        switch( type ){
            case 1:
                clearFlag( 4096 );
                clearFlag( 512 );
                // Status -1 marks the record as resolved. Clearing 4096 and 512 ends the slowed
                // boost state used by updateFlight.
                enemyData[ (index % 10) * 5 + 4 ] = -1;
                return;
            case 2:
                enemyData[ (index % 10) * 5 + 4 ] = -1;
                clearFlag( 4096 );
                clearFlag( 512 );
                sprites[56].initSprite(0, 1, true );
            return;
            case 3:
                clearFlag( 4096 );
                clearFlag( 512 );
                enemyData[ (index % 10) * 5 + 4 ] = -1;
                sprites[56].initSprite(0, 1, true );
            return;
            case 4:
                enemyData[ (index % 10) * 5 + 4 ] = -1;
                clearFlag( 4096 );
                clearFlag( 512 );
                sprites[56].initSprite(0, 1, true );
            break;
            default:
            break;
        }
    }

    
    // enemy records are 5 ints each, kept in a ring of 10
    public static final void updateObjects(){
        // Records are 5 ints (type, sprite column, x, y, status) in a ring of 10 slots. state[22]
        // is the oldest live record and state[23] the next to spawn, so at most 10 may be live.
        // (state[23]-1)%10 needs state[23] >= 1, because Java's % keeps the sign.
        int a1;
        int id;
        int col;
        
        // x is stored in screen units, so *6 brings it to the fine units of state[27]. A new
        // record spawns once the travel since the newest record exceeds state[24] + state[25].
        if( (a1 = state[27] - enemyData[ ((state[23] - 1) % 10) * 5 + 2 ] * 6 ) > ( state[24] + state[25] ) )
            spawnEnemy( state[27] );
        
        // Records spawn in rising x, so those left of the camera are the oldest. Each one bumps
        // state[22], and any still-active one is resolved before it drops out.
        for ( id = state[22]; id < state[23]; id ++)
	{
            if (  enemyData[ (id % 10) * 5 + 2 ] < state[18] )
            {
                if( isEnemyActive( id ) )
                    handleObjectHit( id , enemyData[ (id % 10) * 5 + 0 ]  );
                state[22]++;
            }
	}
        for (id = state[22]; id < state[23]; id ++)
	{
            col = enemyData[ (id % 10) * 5 + 1 ];
            a1 = enemyData[ (id % 10) * 5 + 0 ];
            if( isEnemyActive( id ) ){
                switch( a1 ){
                    case 0://Block
                        if( sprites[59].getSpriteSequence(col) != 5 ){
                            enemyData[ (id % 10) * 5 + 4 ] = -1;
                            // Stops the player dead on the ground.
                            setAimPoint( 133, 1);
                            setShake(5,0);
                            sprites[59].initSprite( col, 5, false );
                            sprites[56].initSprite( 0, 8, false );
                            setFlag( 1 );
                            state[1] = 0;
                            state[2] = 0;
                            state[9] = 40;
                        }
                    break;
                    case 1://spike
                        if( sprites[59].getSpriteSequence(col) != 6 )
                        {
                            // Status 1 stops the same record from triggering again.
                            enemyData[ (id % 10) * 5 + 4 ] = 1;
                            
                            // Downward speed is turned upward first, so the boost adds to the
                            // rise.
                            if( state[2] < 0)
                                state[2] = -state[2];
                            
                            addVelocity( 1, 55 );
                            addVelocity( 0, 55 );
                            
                            setAimPoint( 130, 1);
                            setFlag( 4096 );
                            setFlag( 512 );
                            sprites[59].initSprite( col, 6, false );
                        }else if( sprites[59].isSpriteFinished(col))
                            handleObjectHit( id, a1 );
                        
                    break;
                    case 2://jump
                        // Boost pickups do nothing while a boost (flag 4096) is running, apart
                        // from being resolved once their animation ends.
                        if( hasFlag( 4096 ) ){
                            if( sprites[59].isSpriteFinished(col))
                                handleObjectHit( id, a1 );
                        }else{
                            if( enemyData[ (id % 10) * 5 + 4 ] == 0 ){
                                setAimPoint( 129, 1);
                                sprites[59].initSprite( col, 8, false );
                                
                                setFlag( 4096 );
                                setFlag( 512 );
                                if( state[2] < 0)
                                    state[2] = -state[2];
                                
                                a1 = 0;
                                addVelocity( 1, 80 );
                                
                                enemyData[ (id % 10) * 5 + 4 ] = 1;
                                sprites[56].initSprite( 0, 10, false );
                            }
                        }
                    break;
                    case 3://speed
                        if( hasFlag( 4096 ) ){
                            if( sprites[59].isSpriteFinished(col))
                                handleObjectHit( id, a1 );
                        }else{
                            if( enemyData[ (id % 10) * 5 + 4 ] == 0 ){
                                a1 = 0;
                                addVelocity( 0, 80 );
                                setAimPoint( 131, 1);
                                sprites[59].initSprite( col, 9, false );
        
                                setFlag( 4096 );
                                setFlag( 512 );
                                enemyData[ (id % 10) * 5 + 4 ] = 1;
                                sprites[56].initSprite( 0, 11, false );
                            }
                        }
                    break;
                    case 4://breacable spike
                        if( sprites[59].getSpriteSequence(col) != 7 ){
                            enemyData[ (id % 10) * 5 + 4 ] = 1;
                            
                            // Cuts both speeds to 40%. Tiny speeds become 0, and a nearly still
                            // vertical speed puts the player on the ground.
                            if( state[1] < 10 )
                                state[1] = 0;
                            else
                                state[1] = ( state[1] * 4 ) / 10;
                            
                            if( Math.abs( state[2] ) < 10 ){
                                sprites[56].initSprite( 0, 12, false );
                                
                                state[9] = 40;
                                state[11]  = 240;
                                state[2] = 0;
                            }else
                                state[2] = ( state[2] * 4 ) / 10;
                            
                            setAimPoint( 132, 1);
                            setFlag( 4096 );
                            setFlag( 512 );
                            sprites[59].initSprite( col, 7, false );
                            sprites[56].initSprite( 0, 9, false );
                        }else if(sprites[59].isSpriteFinished(col))
                            handleObjectHit( id,a1  );
                    break;
                    default:
                    break;
                }
            }
        }
    }

    
    
    public static final void updatePickups(){
        int id;
        int offX;
        int offY;
        
        // Pickups drift by 1/8 of horizontal speed. For 15 steps after a collect they drift at a
        // tenth of that.
        state[57] = state[1] / 8;
        
        // When the countdown runs out, flag 32768 drops and the updateFlight divisor returns to 1.
        if( state[58] <= 0 )
            clearFlag( 32768 );
        
        for (id = 0; id < state[56]; id++ ){
            offX = bulletData[id * 5 + 2] - state[18];
            offY = bulletData[id * 5 + 3] - ( state[19] - 320 );
            
            // Only pickups inside the 240x320 view are tested and moved.
            if( offX <= 240 && offX >= 0 && offY >= 0  && offY <= 320 )
	    {
                if( checkBulletCollision( id ) && bulletData[id * 5 + 4] == 0 ){
                    setFlag( 16 );
                    setFlag( 32768 );
                    state[58] = 15;
                    bulletData[id * 5 + 4] = 1;
                    sprites[56].initSprite( 0, 5, true );
                }
                
                if( state[58] >= 0 ){
                    bulletData[id*5 + 2] += state[57] / 10;
                    // Decremented once per visible pickup, so several on screen run the countdown
                    // faster. It can reach -1.
                    --state[58];
                }else
                    bulletData[id*5 + 2] += state[57];
            }
        }
    }

    
    public static final void updateProgress(){
        if( state[37] < 5 ){
            // Each counter reaches 400, then raises its stage once and stops at 401. Stages cap at
            // 5 and 3.
            if( state[52] < 400 ){
                state[52]++;
            }else if( state[52] == 400 ){
                state[52]++;
                state[37]++;
            }
        }
        
        if( state[38] < 3 ){
            if( state[55] < 400 )
                state[55]++;
            else if( state[55] == 400 ){
                state[55]++;
                state[38]++;
            }
        }
    }

    
    public static final void renderActors(Graphics g){
        // In phase 17 the player frame is neither advanced nor animated.
        final int playerClipHeight = phase == 17 ? 0 : 1;
        int a1;
        
        g.setClip( 0 , 0, 240, 320 );
        int a = sprites[56].getSpriteSequence( 0 );
        
        if( state[0] == 3 ){
            if( hasFlag( 24 ) )
            {
                // Sprite ids past the level objects (19 .. 19+n-1): +0 finish banner, +1 sun, +11
                // effect, +12 pickup.
                sprites[59].drawSprite( g, 19 +levelObjects.length/5+1+10, state[60]-state[18],
                    state[19]-state[61] ,0,0,0);
                sprites[59].advanceSprite( 19 +levelObjects.length/5+1+10, animateFlag );
            }
            else if( state[59] != 0 ){
                sprites[59].drawSprite( g, 19 +levelObjects.length/5+1+10, state[8]-state[18]+shakeX,
                    state[19]-state[9]+shakeY ,0,0,0);
                sprites[59].advanceSprite(  19 +levelObjects.length/5+1+10, animateFlag );
            }else{
                sprites[56].drawSprite( g, 1, state[8]-state[18]+shakeX,
                    state[19]-state[9]+shakeY ,0,0,0);
                sprites[56].advanceSprite( 1, animateFlag );
            }
        }
        
        if( hasFlag( 256 )  ){
	    if( sprites[56].isSpriteFinished( 4  ) )
				sprites[56].initSprite( 4, 16, false );
                
	    sprites[56].drawSprite( g, 4, 120 ,
	    state[19]-1061 ,0,0,0 );
            sprites[56].advanceSprite( 4,animateFlag );
	}
        
        if( hasFlag( 128 ) ){
            a = sprites[56].getSpriteSequence( 0 );
            a1 = SpriteSheet.spriteFrames[0];
            
            sprites[57].drawSpriteAt( g, a,a1, state[8]-state[18]+shakeX,
                state[19]-state[9]+shakeY ,0,0,0);
	    sprites[56].drawSprite( g, 0, state[8]-state[18]+shakeX,
                    state[19]-state[9]+shakeY ,0,0,0);
        }else if( a == 1  ){
            sprites[56].drawSpriteAt( g, a, state[45] , state[8]-state[18]+shakeX,
                state[19]-state[9]+shakeY ,0,0,0);
	    sprites[57].drawSpriteAt( g, a,state[45] , state[8]-state[18]+shakeX,
                state[19]-state[9]+shakeY ,0,0,0);
            // Frames cycle through 0..11 in steps of state[44].
            if( playerClipHeight != 0 ) state[45] = (state[45] + state[44])%12;
        }else{
	    a = sprites[56].getSpriteSequence( 0 );
            a1 = SpriteSheet.spriteFrames[0];
            
	    sprites[57].drawSpriteAt( g, a,a1, state[8]-state[18]+shakeX,
                state[19]-state[9]+shakeY ,0,0,0);
	    sprites[56].drawSprite( g, 0, state[8]-state[18]+shakeX,
                    state[19]-state[9]+shakeY ,0,0,0);
            if( playerClipHeight != 0 )
                sprites[56].advanceSprite( 0,animateFlag );
        }
        
        sprites[56].drawSprite( g, 7, state[8]-state[18]+shakeX,
            state[19]-state[9]+shakeY ,0,0,0);
            sprites[56].advanceSprite( 7, animateFlag );
        
        if( (state[0] == 3) && state[41] != -1 ){
            sprites[1].setCurrentIndex(state[42]);
            sprites[1].drawText( g, texts[ state[41] ],
            state[8]-state[18]+shakeX,
            state[19]-state[9]+shakeY - 35 , Graphics.HCENTER | Graphics.BOTTOM );
            // Text shows 35 px above the player until state[43] counts down to 0.
            if( --state[43] == 0 ) state[41] = -1;
        }
    }

    
    public static final void drawSkyGradient(Graphics g){
	final int INC_LINE = 10;
	int i;
	int top;
	int bottom;
        int rEnd;
        int gEnd;
        int bEnd;
	
	// Nothing is drawn once the view bottom is above 628.
	if( state[19] - 320 > 628 ) return;
	
	// Bands are 10 px, aligned to the grid through world y 628. Colour runs from (39,0,232) at 628
	// to (160,247,254) at 174, over 628-174 = 454.
	top = state[19] > 628 ? 628 : state[19] + (628 - state[19])%INC_LINE;
	bottom = state[19] - 320 > 174 ? state[19] - 320 + (628 - state[19] + 320)%INC_LINE : 184;
	for(i = top; i>=bottom; i -= INC_LINE)
	{
            rEnd = 39 + ( (628 - i)*121 )/ 454;
            gEnd = 0 + ( (628 - i)*247 )/ 454;
            bEnd = 232 + ( (628 - i)*22 )/ 454;
            g.setColor( (rEnd <<16 ) + (gEnd <<8 )+bEnd );
            g.fillRect( 0, state[19] - i , 240, INC_LINE );
	}
	
    }

    
    public static final void drawBackgroundLayer(Graphics g){
	final int INC_LINE = 10;
	int i;
	int top;
	int bottom;
        int rEnd;
        int gEnd;
        int bEnd;
	
	int offX;
	int time;
	
	// The layer spans world y 650..1314 (664 px), fading from (46,24,213) at 650 to black at 1314.
	if( state[19] < 650 ) return;
	
	if( state[19] > 1314 )
	{
		offX = computeScreenY( 20, 202 );
		
		if( (time=state[19]+320) <= 1314 )
		{
			sprites[60].drawTileFrames( g, 6, offX, state[19]-1314,0,0,0  );
			sprites[60].drawTileFrames( g, 6, offX+202, state[19]-1314,0,0,0  );
		}
		else
		{
			// Above 1314 the tile repeats every 320 px vertically, drawn twice down and twice
			// across, 202 apart.
			time = 320 + time % 320;
			sprites[60].drawTileFrames( g, 6, offX, time,0,0,0  );
			sprites[60].drawTileFrames( g, 6, offX+202, time,0,0,0  );
			sprites[60].drawTileFrames( g, 6, offX, time-320,0,0,0  );
			sprites[60].drawTileFrames( g, 6, offX+202, time-320,0,0,0  );
		}
		
	}
	
	if( state[19] - 320 > 1314 ) return;
	
	if( (top = state[19] + (1314 - state[19])%INC_LINE) > 1314 ) top = 1314;
	bottom = state[19] - 320 > 650 ? state[19] - 320 + (1314 - state[19] + 320)%INC_LINE : 660;
	for(i = top; i>=bottom; i -= INC_LINE)
	{
            rEnd = 0 + ( (1314 - i)*46 )/664;
            gEnd = 0 + ( (1314 - i)*24 )/664;
            bEnd = 0 + ( (1314 - i)*213 )/664;
            g.setColor( ( rEnd<<16 ) + (gEnd<<8)+bEnd );
            g.fillRect( 0, state[19] - i , 240, INC_LINE );
	}
	
    }

    
    public final static void renderFrame(Graphics g){
        g.setClip( 0 , 0, 240, 320 );
        
        if( hasFlag(64) ){
            g.setColor( state[62] );
            g.fillRect( 0, 0, 240, 320 );
            
            g.setColor( 0xBC7C32 );
            
            // Wireframe mode: shortTableA holds (x,y) points, and point i joins shortTable points
            // 2i and 2i+1, so shortTable must be twice as long.
            for( int i = 0; i < shortTableA.length /2; i++  ){
                g.drawLine( shortTableA[i*2+0], shortTableA[i*2+1], shortTable[(i*2+0)*2+0], shortTable[(i*2+0)*2+1] );
                g.drawLine( shortTableA[i*2+0], shortTableA[i*2+1], shortTable[(i*2+1)*2+0], shortTable[(i*2+1)*2+1] );
            }
            
        }else{
            // Layers are drawn back to front: sky, background, sun, then level objects.
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, 240, 320 );
            
            drawSkyGradient( g );
            drawBackgroundLayer( g );
            drawSun( g );
            for (int i = 0; i < levelObjects.length / 5; i++)
            {
                drawPairedSprites( g, levelObjects[i * 5 + 1] + levelObjects[i * 5 + 3],
                        levelObjects[i * 5 + 2],
                        levelObjects[i * 5 + 1],
                        19 + i, // sprite id
                        levelObjects[i * 5 + 4]);
            }
            
        }
        
        sprites[58].drawSprite( g, 2, state[47]-state[18]+shakeX  ,
        state[19]-state[48] +shakeY ,0,0,0);
        sprites[58].advanceSprite( 2, animateFlag );
        
    }

    
    public final static void drawSun(Graphics g){
        final int CYCLE_DIV = 50;
        final int CYCLE = 1;
        final int END = 1000;
        
        int cycle = 0;
        int a = 0;
        int b = 240 / 2;
        // The sun moves at 1/50 of camera speed and is centred when the screen centre is at 1000.
        // Example: state[18] = 380 gives x 130.
        int d = END - (state[18] + b );
        
        cycle = d * CYCLE / CYCLE_DIV ;
        a = b + cycle;
        
        // Shown only above world y 1061. From 1062 it stays pinned at screen y 1, which matches
        // the value the formula gives there.
        if( state[19] > 1061 ){
            if( state[19] > 1062 ){
                sprites[60].drawSprite( g, 19 +levelObjects.length/5+1, a+shakeX, 1,0,0,0);
                sprites[60].advanceSprite( 19 +levelObjects.length/5+1, animateFlag );
            }else{
                sprites[60].drawSprite( g, 19 +levelObjects.length/5+1, a+shakeX, state[19] - 1061+shakeY ,0,0,0);
                sprites[60].advanceSprite( 19 +levelObjects.length/5+1, animateFlag );
            }
        }
	
    }

    
    public final static void drawFinishBanner( Graphics g ){
        g.setClip( 0 , 0, 240, 320 );
        g.setColor( 0xFFFFFF );
        // White band 138 px high whose top is at world y 767.
        g.fillRect( 0, state[19] - 767 ,240, 138 );
        
        
        drawPairedSprites(g,768+60,240,445,19+levelObjects.length/5+0,1);
        
    }

    
    public static final void drawPairedSprites(Graphics g,int posSumX, int visTimes,
        int posY, int sprite , int id)
	{
            int sx;
            // Culled when the top (y + height) is below the view or the base is above it. The
            // second copy, visTimes to the right, tiles the sprite across.
            if( posSumX > state[19] - 320 )
            {
                if(posY < state[19] )
                {
                    sx = computeScreenY( id, visTimes ) ;
                    sprites[60].drawSprite( g, sprite, sx+shakeX, state[19] -posY+shakeY ,0,0,0);
                    sprites[60].advanceSprite( sprite, animateFlag );
                    sprites[60].drawSprite( g, sprite, sx+visTimes+shakeX, state[19] -posY+shakeY ,0,0,0);
                    sprites[60].advanceSprite( sprite, animateFlag );
                }
            }
	
	}

    
    
    public final static void renderObjects(Graphics g)
	{
		int x,y,id;
    	
        g.setClip( 0 , 0, 240, 320 );
		
		// Ground tile under the player at world y 40, drawn only while the view top is at most
		// 360.
		if( state[19] <= 360 && state[0] < 5   )
				sprites[56].drawTileFrames( g, 99, state[8]-state[18],
                    state[19]-40,0,0,0);
			
                // Obstacles are hidden during the state 4 finish. Records with y 0 are never
                // drawn.
                if( state[0] != 4 )
                    for ( id = state[22]; id < state[23]; id ++)
                        {
                            if ( enemyData[ (id % 10) * 5 + 3 ] != 0 )
                            {
                                x = enemyData[ (id % 10) * 5 + 2 ] - state[18];
                                y = state[19] - enemyData[ (id % 10) * 5 + 3 ];
                                sprites[59].drawSprite( g, enemyData[ (id % 10) * 5 + 1 ],  x+shakeX, y+shakeY ,0,0,0);
                                sprites[59].advanceSprite( enemyData[ (id % 10) * 5 + 1 ], animateFlag );
                            }
                        }
                    
                    for (id = 0; id <  state[56] ; id ++)
                    {
                        x = bulletData[id * 5 + 2] - state[18];
                        y = state[19] - bulletData[id * 5 + 3];
                        
                        if( x <= 240 && x >= 0 && y >= 0  && y <= 320 )
                        {
                            sprites[59].drawSprite( g, 19+levelObjects.length/5+1+10+1, x+shakeX, y+shakeY ,0,0,0);
                        }
                    }
			
	}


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
     * updateKickerPlayer keeps slot 0 at state[26] with a width of 70.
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
    public final static void updateKickerPlayer() {
        switch (state[19]) {
            case STATE_IDLE:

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

                        state[19] = STATE_KICKING;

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
                    // to STATE_WALKING with speed reset to state[23].
                    if ((heldKeys & 0x8010) != 0) {
                        state[19] =
                                STATE_WALKING;
                        state[22] = state[23];

                        sprites[62].initSprite(0, 7, true);
                    } else if ((heldKeys & 0x10040) != 0) {
                        state[19] =
                                STATE_WALKING;
                        state[22] = state[23];

                        sprites[62].initSprite(0, 8, true);
                    }
                }

                break;

            case STATE_WALKING:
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
                    // Releasing both directions returns to STATE_IDLE. The resting sequence
                    // depends on state[1] and on the sequence playing before it is replaced.
                    state[19] = STATE_IDLE;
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

            case STATE_KICKING:

                // This runs before the key checks, so a direction held in the same frame still
                // wins with STATE_WALKING.
                if (sprites[62].isSpriteFinished(0)) {
                    state[19] = STATE_IDLE;
                    sprites[62].initSprite(0,
                                           (sprites[62].getSpriteSequence(0) ==
                                            3 ? 13 :
                                            14), true);
                }

                if ((heldKeys & 0x8010) != 0) {
                    state[19] =
                            STATE_WALKING;
                    state[22] = state[23];
                    sprites[62].initSprite(0, 7, true);

                } else if ((heldKeys & 0x10040) != 0) {
                    state[19] =
                            STATE_WALKING;
                    state[22] = state[23];

                    sprites[62].initSprite(0, 8, true);

                }
                break;

            case STATE_RECOVERING:
                if ((--state[21]) <= 0) {
                    state[19] = STATE_IDLE;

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


            case STATE_BALL_LOST:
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
                        state[19] = STATE_IDLE;

                        sprites[62].initSprite(0, 0,
                                               true);
                    }
                }

                break;

            case STATE_INTRO:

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
                    state[19] = STATE_IDLE;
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
        // LEVEL_CLEAR and BALL_LOST always show the avatar.
        if ((state[19] != STATE_LEVEL_CLEAR) &&
                (state[19] != STATE_BALL_LOST)) {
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

        // state[41] latches so startGame(false) runs once. animateOpponents sets the same latch on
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
    public final static void animateOpponents() {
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


	public static final void updateKickerBall() {
		// state[75] freezes movement for that many frames after a kick.
		if (state[75] > 0) {
			state[75]--;
			return;
		}
		switch (state[1]) {
		case 1:
			if (state[71] > 0)
				state[71]--; // ★ 取消弹跳
			updateHistory(true);
			if (state[74] > 0) {
				state[4] -= state[73];
				state[74]--;
			}
			if (state[4] < 2048)
				state[4] = 2048;
			state[6] = state[4];
			// state[6] is the travel budget for this frame. Each pass moves once, takes the
			// nearest wall crossed, spends the distance up to it, reflects and goes again until
			// nothing is hit.
			for (; state[6] > 0; ) {
				state[37] = 0;
				state[10] = 0;
				state[9] = 0;
				state[36] = -1;
				state[7] = state[12];
				state[8] = state[13];
				// clampStep keeps any nonzero displacement at least 1048576, so after >>12 the
				// step is at least 256, one pixel once >>8 is applied; without it slow speeds
				// could stall the loop.
				state[12] += clampStep(state[6] * lookupCos(state[3])) >> 12;
				// Minus sin(90 - a) is minus cos a, so y decreases as the angle nears 0.
				state[13] += clampStep(-state[6] * lookupCos(90 - state[3])) >> 12;
				if (state[68] == 1) {
					// Homing. Once the budget in pixels reaches the distance to the target's
					// midpoint, snap onto it and clear the flag.
					if (state[6] >> 8 >= approxDistance(state[15], state[16],
							(state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2,
							state[76 + state[69] + 235])) {
						state[12] = (state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2 << 8;
						state[13] = state[76 + state[69] + 235] << 8;
						state[68] = 0;
					}
				}
				for (state[33] = 0; state[33] < state[32]; state[33]++) {
					// Units whose bit is in state[38] were touched at the start of this pass and
					// are skipped, so the piece does not hit the wall it has just left again.
					if (state[76 + state[33] + 0] == 1 && (state[38] & 1 << state[33]) == 0
							&& boxOverlaps(state[33])) {
						int x2 = state[76 + state[33] + 188];
						int y2 = state[76 + state[33] + 235];
						int x3 = state[76 + state[33] + 282];
						int y3 = state[76 + state[33] + 329];
						int x0 = state[7] >> 8;
						int y0 = state[8] >> 8;
						int x1 = state[12] >> 8;
						int y1 = state[13] >> 8;
						// The lines are intersected as infinite lines, so the point in
						// state[34]/state[35] only counts if it lies inside both segments'
						// bounding boxes, that is between the larger of the minima and the smaller
						// of the maxima on each axis.
						if (segmentsIntersect(x2, y2, x3, y3, x0, y0, x1, y1)
								&& state[34] >= (((x2 < x3) ? x2 : x3) > ((x0 < x1) ? x0 : x1) ? ((x2 < x3) ? x2
								: x3) : ((x0 < x1) ? x0 : x1))
								&& state[34] <= (((x2 > x3) ? x2 : x3) < ((x0 > x1) ? x0 : x1) ? ((x2 > x3) ? x2
								: x3) : ((x0 > x1) ? x0 : x1))
								&& state[35] >= (((y2 < y3) ? y2 : y3) > ((y0 < y1) ? y0 : y1) ? ((y2 < y3) ? y2
								: y3) : ((y0 < y1) ? y0 : y1))
								&& state[35] <= (((y2 > y3) ? y2 : y3) < ((y0 > y1) ? y0 : y1) ? ((y2 > y3) ? y2
								: y3) : ((y0 > y1) ? y0 : y1))) {
							int dist = approxDistance(x0, y0, state[34], state[35]);
							// Keeps the crossing closest to the start of the step. state[11] is in
							// pixels, hence << 8 when it is spent below.
							if (state[36] == -1 || state[36] != -1 && dist < state[11]) {
								state[36] = state[33];
								state[9] = state[34];
								state[10] = state[35];
								state[11] = dist;
							}
						}
					}
				}
				if (state[36] < 0) {
					state[6] = 0;
				} else {
					markCollisions();
					state[6] -= state[11] << 8;
					steerUnit(state[36]);
					state[12] = state[9] << 8;
					state[13] = state[10] << 8;
					if (!updateUnit(state[36])) {
						// updateUnit returns false after it has switched state[1], so the rest of
						// the budget is dropped.
						break;
					}
				}
			}
			state[14] += state[5];
			// Height uses 512 of gravity per frame. On landing it restarts with state[56], which
			// case 1 of updateUnit lowers.
			state[5] -= 512;
			if (state[14] <= 0) {
				state[14] = 0;
				state[5] = state[56];
			}
			setPosition(state[12], state[13], state[14]);
			// Keeps x inside 1..238.
			if (state[15] <= 0) {
				state[15] = 1;
			} else if (state[15] >= 239) {
				state[15] = 238;
			}
			setTilePosition(state[15], state[16], state[17]);
			if (state[68] == 1) {
				state[3] = angleBetween(state[15], -state[16],
						(state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2,
						-state[76 + state[69] + 235]);
			}

			if (state[19] != STATE_BALL_LOST) {
				// Triggers once, when the piece is 40 pixels below unit 0's y1.
				if (state[16] > state[311] + 40) { // 掉下去了
					state[19] = STATE_BALL_LOST;
					sprites[62].initSprite(0, 6, true);
				}
			}
			break;
		default:
			updateHistory(false);
		}
	}


	public static final void updateProjectiles() {
		for (int i = 0; i < 3; i++) {
			if (state[76 + i + 517 + 0] == 1) {
				// state[264], state[311] and state[358] are unit 0's x1, y1 and x2. A drop is
				// caught when this step carries it across unit 0's line within its x span.
				if (state[76 + i + 517 + 9] < state[311] &&
					state[76 + i + 517 + 9] + state[76 + i + 517 + 12] >= state[311] &&
					state[76 + i + 517 + 6] >= state[264] && state[76 + i + 517 + 6] <= state[358]) {
					state[76 + i + 517 + 0] = 0;
					state[62] = 268 + state[76 + i + 517 + 3] - 1;
					state[63] = 30;
					if (state[76 + i + 517 + 3] == 1) {
						state[20]++;
					} else {
						state[28] = state[76 + i + 517 + 3];
					}
				} else {
					state[76 + i + 517 + 9] += state[76 + i + 517 + 12];
					if (state[76 + i + 517 + 9] > state[311] + 40) {
						state[76 + i + 517 + 0] = 0;
					}
				}
			}
		}
	}


	public static final void launchShot(int unit) {
		// Called once per spent unit. state[31] advances on every call, so bit N of state[66]
		// decides whether the Nth shot releases a drop.
		state[40]--;
		state[76 + unit + 0] = 2;
		if ((state[66] & 1 << state[31]) != 0) {
			for (int i = 0; i < 3; i++) {
				if (state[76 + i + 517 + 0] == 0) {
					state[76 + i + 517 + 0] = 1;
					state[76 + i + 517 + 3] = randomSetBit(state[67]);
					// The chosen kind is cleared from state[67] so it is not picked again.
					state[67] &= ~(1 << state[76 + i + 517 + 3]);
					state[76 + i + 517 + 6] = (state[76 + unit + 188] + state[76 + unit + 282]) / 2;
					state[76 + i + 517 + 9] = state[76 + unit + 235];
					state[76 + i + 517 + 12] = 5;
					sprites[64].initSprite(6 + i, 21 + state[76 + i + 517 + 3] - 1, true);
					break;
				}
			}
		}
		state[31]++;
	}


	public static final void resetGame() {
		setTilePosition(state[26] + 35 - 13, 260, 0);
		sprites[64].initSprite(3, 18, true);
		// Bit 0 marks unit 0 as already touched, so the first pass cannot bounce off it.
		state[38] = 1;
		state[37] = 0;
		state[28] = 0;
		state[18] = 0;
		sprites[62].setCurrentIndex(avatar);
		initCounters();
	}


	public static final void aimAtTarget(int kind, int speed, boolean randomAim) {
		if (randomAim) {
			if (kind == 0 || kind == 1) {
				state[3] = (180 - state[30]) / 2
						+ ((random.nextInt() & 0x7FFFFFFF) % (state[30] - 0 + 1) + 0);
				if (kind == 1) {
					state[3] += 180;
				}
				state[4] = speed;
				state[5] = state[56] = state[50];
				setTilePosition(state[15], state[16], 0);
				sprites[64].initSprite(3, 19, true);
			}
		} else if (kind == 0 || kind == 1) {
			// Maps the x position across unit 0 onto an arc of state[29] degrees. With state[29] =
			// 120, the x2 end gives 30 and the x1 end 150. state[358] must differ from state[264].
			state[3] = (180 - state[29]) / 2
					+ (state[358] - state[15]) * state[29] / (state[358] - state[264]);
			// Adds plus or minus 5 degrees at random.
			state[3] += ((random.nextInt() & 0x7FFFFFFF) % ((1) - (0) + 1) + (0)) == 0 ? 5 : -5;
			if (kind == 1) {
				state[3] += 180;
			}
			state[4] = speed;
			state[5] = state[56] = state[50];
			setTilePosition(state[15], state[16], 0);
			sprites[64].initSprite(3, 19, true);
		}
	}


	public static final boolean updateUnit(int unit) {
		boolean keepGoing = true;
		int animId = unit + 13;
		switch (state[76 + unit + 47]) {
		case 0:
			// With one shot left, aim at the first active unit from index 4 on, if it is of a
			// shootable type.
			if (state[40] == 1) {
				int firstActive = 0;
				for (int j = 4; j < state[32]; j++) {
					if (state[76 + j + 0] == 1) {
						firstActive = j;
						break;
					}
				}
				if (firstActive > 0 && (state[76 + firstActive + 47] == 2 ||
					state[76 + firstActive + 47] == 3 || state[76 + firstActive + 47] == 4 ||
					state[76 + firstActive + 47] == 5 || state[76 + firstActive + 47] == 7)) {
					state[68] = 1;
					state[69] = firstActive;
					state[3] = angleBetween(state[9], -state[10],
						(state[76 + firstActive + 188] + state[76 + firstActive + 282]) / 2,
						-state[76 + firstActive + 235]);
				}
			}
			state[19] = STATE_KICKING;
			int kickSeq = sprites[62].getSpriteSequence(0) == 14 ? 4 : 3;

			System.out.println("kickAnim: " + kickSeq);

			sprites[62].initSprite(0, kickSeq, false);
			state[75] = 2;
			state[5] = state[56] = state[50];
			if (state[18] == 3 && state[61] == 1) {
				state[18] = 0;
			}
			// Example: with state[49] = 1000, the speed starts at 3000 and drops by 400 for 5
			// frames in updateKickerBall, then the 2048 floor applies.
			state[4] = state[49] * 30 / 10;
			state[73] = state[49] * 20 / 50;
			state[74] = 5;
			if (state[28] == 2 || state[28] == 3) {
				state[4] = state[48] * 30 / 10;
				state[73] = state[48] * 20 / 50;
				state[74] = 5;
				state[18] = state[28];
				state[28] = 0;
				state[61] = 0;
				sprites[62].setCurrentIndex(avatar);
				for (int k = 0; k < 4; k++) {
					sprites[64].initSprite(9 + k, (state[18] == 2 ? 39 : 43) + k, true);
				}
				state[64] = state[18];
				state[65] = 30;
			}
			break;
		case 1:
			state[56] -= state[54];
			if (state[56] < 0) {
				state[56] = 0;
			}
			if (state[5] > 0) {
				state[5] = 0;
			}
			break;
		case 2:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else {
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 5 + state[76 + unit + 423], false);
			}
			break;
		case 3:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else {
				state[76 + unit + 376] = state[76 + unit + 141];
				state[76 + unit + 141] = 0;
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 53 + state[76 + unit + 423], false);
			}
			break;
		case 4:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else if (state[8] >= state[13] && state[76 + unit + 470] == 0 && state[76 + unit + 423] != 2) {
				state[76 + unit + 470] = 1;
				keepGoing = false;
				state[1] = 2;
				setTilePosition(state[15], state[16] - 33, 0);
				aimAtTarget(1, state[51], true);
				sprites[64].initSprite(animId, 13 + state[76 + unit + 423], false);
			} else {
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 15 + state[76 + unit + 423], false);
			}
			break;
		case 5:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else if (state[8] >= state[13] && state[76 + unit + 470] == 0 && state[76 + unit + 423] != 2) {
				state[76 + unit + 470] = 1;
				keepGoing = false;
				state[1] = 2;
				state[76 + unit + 376] = state[76 + unit + 141];
				state[76 + unit + 141] = 0;
				setTilePosition(state[15], state[16] - 33, 0);
				aimAtTarget(1, state[51], true);
				sprites[64].initSprite(animId, 63 + state[76 + unit + 423], false);
			} else {
				if (sprites[64].getSpriteSequence(animId) != 61 + state[76 + unit + 423]) {
					state[76 + unit + 376] = state[76 + unit + 141];
				}
				state[76 + unit + 141] = 0;
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 65 + state[76 + unit + 423], false);
			}
			break;
		case 6:
			if (state[18] == 2) {
				state[18] = 0;
			}
			state[76 + unit + 376] = 4;
			break;
		case 7:
			if (state[18] == 2 || state[18] == 3) {
				if (state[18] == 2) {
					state[18] = 0;
					state[4] = state[49];
				} else {
					state[61] = 1;
				}
				state[76 + unit + 94] = 0;
				sprites[64].initSprite(animId, 0, false);
			} else {
				state[76 + unit + 94] -= state[2];
				sprites[64].initSprite(animId, 72 + state[76 + unit + 423], false);
			}
			break;
		}
		if (keepGoing) {
			if (state[76 + unit + 47] == 2 || state[76 + unit + 47] == 3
					|| state[76 + unit + 47] == 4 || state[76 + unit + 47] == 5
					|| state[76 + unit + 47] == 7) {
				// Stage at +423 goes from 0 to 1, and to 2 once the counter is within one hit
				// (state[2]) of the end.
				if (state[76 + unit + 94] <= state[2]) {
					state[76 + unit + 423] = 2;
				} else if (state[76 + unit + 423] == 0) {
					state[76 + unit + 423] = 1;
				}
				if (state[76 + unit + 94] <= 0) {
					launchShot(unit);
				}
			}
			if (state[76 + unit + 47] == 1) {
				state[4] -= state[53];
			} else {
				state[4] -= state[52];
			}
			if (state[4] < 2048) {
				state[4] = 2048;
			}
		}
		return keepGoing;
	}


	// 改变方向
	public static final void steerUnit(int unit) {
		int savedAngle = state[3];
		// Touching more than one new wall at once, as in a corner, reverses the heading.
		if (bitCount(state[37]) > 1) {
			state[3] = (state[3] + 180) % 360;
		} else if (unit == 0 && bitCount(state[38]) == 1) {
			state[3] = (180 - state[29]) / 2
					+ (state[76 + unit + 282] - state[9]) * state[29] / (state[76 + unit + 282] - state[76 + unit + 188]);
		} else {
			int pivotX;
			int pivotY;
			if (state[76 + unit + 188] != state[76 + unit + 282]) {
				pivotY = ((pivotX = state[9] > state[7] >> 8
						? ((state[76 + unit + 188] > state[76 + unit + 282]) ? state[76 + unit + 188] : state[76 + unit + 282])
						: ((state[76 + unit + 188] < state[76 + unit + 282]) ? state[76 + unit + 188] : state[76 + unit + 282])) == state[76 + unit + 188]) ? state[76 + unit + 235] : state[76 + unit + 329];
			} else {
				pivotX = ((pivotY = state[10] > state[8] >> 8
						? ((state[76 + unit + 235] > state[76 + unit + 329]) ? state[76 + unit + 235] : state[76 + unit + 329])
						: ((state[76 + unit + 235] < state[76 + unit + 329]) ? state[76 + unit + 235] : state[76 + unit + 329])) == state[76 + unit + 235]) ? state[76 + unit + 188]
						: state[76 + unit + 282];
			}
			int otherX;
			int otherY;
			if (pivotX == state[76 + unit + 188] && pivotY == state[76 + unit + 235]) {
				otherX = state[76 + unit + 282];
				otherY = state[76 + unit + 329];
			} else {
				otherX = state[76 + unit + 188];
				otherY = state[76 + unit + 235];
			}
			int bisector = angleBetween(otherX, otherY, pivotX, pivotY);
			// Mirrors the heading about the wall's angle: the new heading is 2 * wall - old.
			state[3] = (bisector + (bisector - state[3])) % 360;
		}
		state[3] = state[3] % 360;
		if (state[3] < 0) {
			state[3] += 360;
		}
		// Pushes headings near 90 and 270 five degrees off the vertical. 90 becomes 95 and 85
		// becomes 80.
		if ((state[3] >= 90 && state[3] < 100) || (state[3] >= 270 && state[3] < 280)) {
			state[3] += 5;
		}
		if (((state[3] > 80 && state[3] < 90) || (state[3] > 260 && state[3] < 270))) {
			state[3] -= 5;
		}
		// With state[18] == 3, a single hit on a unit of type 2, 3, 4, 5 or 7 keeps the old
		// heading, so the piece passes through.
		if (state[18] == 3 && bitCount(state[38]) == 1) {
			if (state[76 + state[36] + 47] == 2 || state[76 + state[36] + 47] == 3
					|| state[76 + state[36] + 47] == 4 || state[76 + state[36] + 47] == 5
					|| state[76 + state[36] + 47] == 7) {
				state[3] = savedAngle;
			}
		}
	}


	public static final int angleBetween(int x1, int y1, int x2, int y2) {
		int dist = approxDistance(x1, y1, x2, y2);
		int angle;
		if (x2 >= x1) {
			int dx;
			int ratio = ((dx = x2 - x1) << 12) / dist;
			if (y2 >= y1) {
				angle = findAngleIndex(ratio);
			} else {
				angle = 360 - findAngleIndex(ratio);
			}
		} else {
			int dx;
			int ratio = ((dx = x1 - x2) << 12) / dist;
			if (y1 >= y2) {
				angle = 180 + findAngleIndex(ratio);
			} else {
				angle = 180 - findAngleIndex(ratio);
			}
		}
		return angle;
	}


	public static final int findAngleIndex(int value) {
		int result = 0;
		for (int deg = 0; deg < 90; deg++) {
			// Returns 0 when no bracket is found.
			if (value <= lookupCos(deg) && value >= lookupCos(deg + 1)) {
				result = deg;
				break;
			}
		}
		return result;
	}


	public static final boolean pointOnSegment(int px, int py, int x1, int y1, int x2, int y2) {
		boolean onSegment = false;
		// The cross product must be exactly 0, so only integer points exactly on the line count.
		if ((px - x1) * (y2 - y1) - (x2 - x1) * (py - y1) == 0
				&& (x1 < x2 ? x1 : x2) <= px && px <= (x1 > x2 ? x1 : x2)
				&& (y1 < y2 ? y1 : y2) <= py && py <= (y1 > y2 ? y1 : y2)) {
			onSegment = true;
		}
		return onSegment;
	}


	public static final boolean boxOverlaps(int unit) {
		return rectsOverlap(
			state[76 + unit + 188] < state[76 + unit + 282] ? state[76 + unit + 188] : state[76 + unit + 282],
			state[76 + unit + 235] < state[76 + unit + 329] ? state[76 + unit + 235] : state[76 + unit + 329],
			state[76 + unit + 188] > state[76 + unit + 282] ? state[76 + unit + 188] : state[76 + unit + 282],
			state[76 + unit + 235] > state[76 + unit + 329] ? state[76 + unit + 235] : state[76 + unit + 329],
			(state[7] >> 8) < (state[12] >> 8) ? (state[7] >> 8) : (state[12] >> 8),
			(state[8] >> 8) < (state[13] >> 8) ? (state[8] >> 8) : (state[13] >> 8),
			(state[7] >> 8) > (state[12] >> 8) ? (state[7] >> 8) : (state[12] >> 8),
		 	(state[8] >> 8) > (state[13] >> 8) ? (state[8] >> 8) : (state[13] >> 8));
	}


	public static final int clampStep(int value) {
		// Zero passes through unchanged.
		if (value > 0 && value < 1048576) { return 1048576; }
		if (value < 0 && value > -1048576) { return -1048576; }
		return value;
	}


	public static final boolean segmentsIntersect(int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4) {
		// While state[71] counts down, no wall is hit.
		if (state[71] > 0) return false;
		boolean hit = false;
		int ix = 0;
		int iy = 0;
		if (x1 == x2) {
			if (x3 != x4) {
				hit = true;
				ix = x1;
				iy = ((y4 - y3) * ix + (x4 * y3 - x3 * y4)) / (x4 - x3);
			}
		} else if (x3 != x4) {
			hit = true;
			ix = ((x4 * y3 - x3 * y4) * (x2 - x1) - (x2 * y1 - x1 * y2) * (x4 - x3))
					/ ((y2 - y1) * (x4 - x3) - (y4 - y3) * (x2 - x1));
			iy = ((y2 - y1) * ix + (x2 * y1 - x1 * y2)) / (x2 - x1);
		} else {
			hit = true;
			ix = x3;
			iy = ((y2 - y1) * ix + (x2 * y1 - x1 * y2)) / (x2 - x1);
		}
		state[34] = ix;
		state[35] = iy;
		return hit;
	}


	public static final void markCollisions() {
		int mask = 0;
		for (state[33] = 0; state[33] < state[32]; state[33]++) {
			if (state[76 + state[33] + 0] == 1) {
				if (pointOnSegment(state[9], state[10], state[76 + state[33] + 188],
						state[76 + state[33] + 235], state[76 + state[33] + 282],
						state[76 + state[33] + 329])) {
					if ((state[38] & 1 << state[33]) == 0) {
						// state[37] collects only walls that were not touched in the previous
						// pass. state[38] becomes every wall touched now.
						state[37] |= 1 << state[33];
					}
					mask |= 1 << state[33];
				}
			}
		}
		state[38] = mask;
	}


	public static final void drawHealthBars() {
		int[] coords = { -20, 235, -20, 250, -20, 270 };
		int barW = levelData2[19 + levelIndex][0][0] / 2;

		for (int i = 0; i < 3; i++) {
			if (i == 0)
				state[43] = state[32];
			// Each pair is a centre x and y. The segment spans barW to each side.
			addEntity(6, coords[i * 2] - barW, coords[i * 2 + 1], coords[i * 2] + barW, coords[i * 2 + 1]);
		}

	}


    /**
     * Fills the three history rows at 608..610 (flag) and 611..613 (index). num1 starts at 0, so
     * the wrap test is always num3 == 1 and num2 rises every pass, giving 611=0, 612=1, 613=2.
     */
    public static final void initCounters() {
        int num1 = 0;
        int num2 = 0;
        int num3 = 0;
        for (int i = 0; i < 3; i++) {
            state[(76 + i + 517 + 15) + 0] = 0;
            state[(76 + i + 517 + 15) + 3] = num2;
            num3++;
            if (num3 == ((1 + ((num1 > 0) ? 1 : 0)))) {
                num2++;
                num3 = 0;
                num1--;
            }
        }
    }


    /**
     * Keeps a three-row history in columns 608+i, 614+i, 617+i and 620+i. With true, rows shift
     * down one place and row 0 takes flag 1 plus state[15..17]. With false, only the
     * highest-indexed row whose flag is 1 is cleared.
     */
    public static final void updateHistory(boolean flag) {
        if (flag) {
            // This runs from the top down so that each row is copied before it is overwritten.
            for (int i = 2; i > 0; i--) {
                state[(76 + i + 517 + 15) + 0] = state[(76 + (i - 1) + 517 + 15) + 0];
                state[(76 + i + 517 + 15) + 6] = state[(76 + (i - 1) + 517 + 15) + 6];
                state[(76 + i + 517 + 15) + 9] = state[(76 + (i - 1) + 517 + 15) + 9];
                state[(76 + i + 517 + 15) + 12] = state[(76 + (i - 1) + 517 + 15) + 12];
            }
            state[608] = 1;
            state[614] = state[15];
            state[617] = state[16];
            state[620] = state[17];
        } else {
            for (int i = 2; i >= 0; i--) {
                if (state[(76 + i + 517 + 15) + 0] == 1) {
                    state[(76 + i + 517 + 15) + 0] = 0;
                    return;
                }
            }
        }
    }


    /**
     * state[60] is a countdown that drops on every call. When it reaches zero, either a new event
     * starts (30 frames) or the running one ends with a pause of 10..100 frames.
     */
    public static final void updateRandomEvent() {
        if (state[60] <= 0) {
            if (state[58] == 0) {
                long mask = 0L;
                // Only entries 4 up to state[32]-1 can be chosen. An entry qualifies when its flag
                // is 1 and its value 47 places later is not 6.
                for (int i = 4; i < state[32]; i++) {
                    if (state[76 + i + 0] == 1 && state[(76 + i + 47)] != 6) {
                        mask |= (long) (1 << i);
                    }
                }
                // If nothing qualifies, no event starts and the countdown just keeps falling below
                // zero, so the check runs again on the next call.
                if (mask > 0L) {
                    state[57] = randomSetBit(mask);
                    state[58] = 1;
                    int ord = 0;
                    // This picks 0..2 and retries until the pick differs from the previous pick
                    // modulo 3, so the same variant never comes twice in a row.
                    do {
                        // The mask keeps nextInt non-negative before the modulo; (x % (hi-lo+1)) +
                        // lo gives lo..hi inclusive, here 0..2.
                        ord = (random.nextInt() & 0x7FFFFFFF) % ((2 - 0) + 1) + 0;
                    } while (state[59] % 3 == ord);
                    state[59] = ord + 3 * avatar;
                    state[60] = 30;
                }
            } else {
                state[58] = 0;
                state[60] = (random.nextInt() & 0x7FFFFFFF) % ((100 - 10) + 1) + 10;
            }
        } else if (state[58] == 1) {
            // If the chosen entry's flag drops during an event, the event ends at once with a new
            // 10..100 frame pause.
            if (!(state[76 + state[57] + 0] == 1)) {
                state[58] = 0;
                state[60] = (random.nextInt() & 0x7FFFFFFF) % ((100 - 10) + 1) + 10;
            }
        }
        state[60]--;
    }


    /**
     * Fills the 240x320 screen with horizontal bands. While phase is 17, the saved start index and
     * the last height and step are reused, so the same pattern repeats instead of flickering.
     * colors must hold at least 15 entries.
     */
    public static final void drawStripes(Graphics graphics, int[] colors) {
        if (phase != 17) {
            stripeHeight = (random.nextInt() & 0x7FFFFFFF) % ((12 - 5) + 1) + 5;
            // The step is -3..3, and a 0 is turned into 1 below so that consecutive bands always
            // change colour.
            stripeStep = (random.nextInt() & 0x7FFFFFFF) % ((3 - (-3)) + 1) - 3;
            stripeStart = stripeIndex;
        } else {
            stripeIndex = stripeStart;
        }
        for (int y = 0; y < 320; y += stripeHeight) {
            stripeStep = stripeStep == 0 ? 1 : stripeStep;
            stripeIndex += stripeStep;
            // colour index wraps around within 0..14
            if (stripeIndex < 0) {
                stripeIndex = 14;
            } else if (stripeIndex > 14) {
                stripeIndex = 0;
            }
            graphics.setColor(colors[stripeIndex < 0 ? 0 : stripeIndex]);
            // The last band is cut to end exactly at 320; stripeHeight itself is kept for phase 17.
            graphics.fillRect(0, y, 240, y + stripeHeight > 320 ? 320 - y : stripeHeight);
        }
    }


    public static final void tracksGame(int step) {
        if (step == 0) {
            state = new int[53];
            if (gameMode == 2) {
                state[32] = 0;
                loadLevelParams();
                state[12] = 4;
            } else {
                // Each level has a 16-byte record in levelData[8]. The & 0xff reads the bytes as
                // unsigned 0..255.
                state[4] = levelData[8][9 + 16 * levelIndex] & 0xff;
                state[5] = levelData[8][0 + 16 * levelIndex] & 0xff;
                // The spawn jitter range is a third of the base interval. For example, state[5]=30
                // gives state[6]=10, so waits run 30..40 frames.
                state[6] = state[5] / 3;
                state[17] = levelData[8][3 + 16 * levelIndex] & 0xff;
                state[16] = levelData[8][4 + 16 * levelIndex] & 0xff;
                state[18] = levelData[8][5 + 16 * levelIndex] & 0xff;
                state[19] = levelData[8][6 + 16 * levelIndex] & 0xff;
                state[22] = levelData[8][7 + 16 * levelIndex] & 0xff;
                state[25] = levelData[8][8 + 16 * levelIndex] & 0xff;
                // state[22] must not be 4 here. For example, state[22]=14 gives 100/10+1 = 11.
                state[11] = (100 / (state[22] - 4)) + 1;
                state[12] = 4;
            }
            state[0] = 0;
            sprites[66].initSprite(0, 0, true);
            sprites[66].initSprite(3, 9, true);
            sprites[66].initSprite(6, 20, true);
            sprites[67].initSprite(10, 66, true);
            state[14] = 0;
            state[43] = avatar * 15;
            state[15] = 0;
            sprites[66].initSprite(4, 22 + state[15] + state[43], true);
            sprites[66].initSprite(2, 1, true);
            sprites[66].initSprite(5, 10, true);
            state[40] = 240;
            sprites[67].initSprite(8, 64, true);
            for (int slot = 0; slot < 3; slot++) {
                sprites[67].initSprite(12 + slot, 58, true);
            }
            sprites[67].initSprite(7, 57, true);
            sprites[67].initSprite(9, 57, true);
            state[20] = 1;
            state[33] = 0;
            state[42] = 3 + levelIndex % 3;
            clearEnemies();
            queueMusic(5, -1);
            state[24] = 0;
            sprites[66].setCurrentIndex(avatar);
            setSnow(true);
            phase = 7;
        }
        if (step == 1) {
            if (phase == 9) {
                switch (state[0]) {
                    case 0:
                        clearEnemies();
                        resetBullets();
                        setHoldTrack(-1, -1);
                        state[21] = 0;
                        // The three lane timers start staggered: the second lane is delayed by a
                        // third of state[5] and the third by two thirds, so the lanes do not all
                        // spawn on the same frame.
                        state[7] = (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0;
                        state[8] = (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0 + state[5] / 3;
                        state[9] = (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0 + 2 * state[5] / 3;
                        state[13] = state[24];
                        if (gameMode == 2) {
                            state[13] = 100;
                            state[24] = 100;
                        }
                        state[0] = 1;
                        sprites[66].initSprite(0, 0, true);
                        sprites[66].initSprite(3, 9, true);
                        break;
                    case 1:
                        scrollBackground();
                        updateBullets();
                        spawnTrains();
                        updateTracks();
                        updateTracksPlayer();
                        // state[24] only climbs toward state[13], one per frame. When state[13] is
                        // lower, diff is 0 and it stays put.
                        if (state[24] != state[13]) {
                            int diff = (state[13] > state[24] ? 1 : 0);
                            state[24] += 1 * diff;
                        }
                        state[28]--;
                        break;
                    case 2:
                        if (gameMode == 2) {
                            startGame(raiseLimit(3, state[33]));
                        } else {
                            startGame(state[24] >= 100 && state[12] > 0);
                        }
                        break;
                }
            }
            updateMusicState();
            updateState();
        }
        if (step == 2) {
            // While phase is 17, the scene is repainted only when needsRedraw is set.
            if (!(phase == 17) || needsRedraw) {
                screenGraphics.setClip(0, 0, 240, 320);
                paintBackground(screenGraphics);
                paintScenery(screenGraphics);
                drawBackground(screenGraphics, 150);
                if (state[37] > 0 && !animateFlag) {
                    state[37]--;
                    drawPopup(screenGraphics, texts[state[38]], 2, true, (state[39]), 80, 0, 111, 16);
                }
                // Painting runs back to front: lanes 0-1 at y 115, then the player, then lanes 2-3
                // at 172, then lanes 4-5 at 225.
                for (int m = 0; m < 2; m++) {
                    if (enemies[m][0] != -1) {
                        paintTrack(screenGraphics, m, 115, false);
                    }
                }
                sprites[67].drawSprite(screenGraphics, 10, 97, 222, 0, 0, 0);
                sprites[67].advanceSprite(10, animateFlag);
                sprites[66].drawSprite(screenGraphics, 6, 120, 247, 0, 0, 0);
                sprites[66].advanceSprite(6, animateFlag);
                // The fallback body frame is drawn only if every drawn limb sprite reports false
                // from isInSoundRange.
                boolean doIdle = true;
                int rightSeq = sprites[66].getSpriteSequence(3);
                int leftSeq = sprites[66].getSpriteSequence(0);
                int leftTile = sprites[66].getFrameTile(0);
                int rightTile = sprites[66].getFrameTile(3);
                if (sprites[66].getSpriteSequence(0) < 5) {
                    sprites[66].drawSprite(screenGraphics, 3, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(3, animateFlag);
                    int ok1 = !isInSoundRange(3) ? 1 : 0;
                    sprites[66].drawSprite(screenGraphics, 4, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(4, animateFlag);
                    int ok2 = ok1 != 0 && !isInSoundRange(4) ? 1 : 0;
                    sprites[66].drawSprite(screenGraphics, 5, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(5, animateFlag);
                    doIdle = ok2 != 0 && !isInSoundRange(5);
                }
                if (sprites[66].getSpriteSequence(3) < 14) {
                    sprites[66].drawSprite(screenGraphics, 0, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(0, animateFlag);
                    boolean ok3 = doIdle && !isInSoundRange(0);
                    sprites[66].drawSprite(screenGraphics, 2, 120, 247,
                            (sprites[66].getSpriteSequence(2) > 21 ? 1 : 0), 0, 0);
                    sprites[66].advanceSprite(2, animateFlag);
                    doIdle = ok3 && !isInSoundRange(2);
                }
                if (doIdle) {
                    if (leftSeq < 5) {
                        if (rightSeq == 7 && (rightTile == 42 || rightTile == 43)) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 107, 247, 1, 0, 0);
                        } else if (rightSeq == 16 && (rightTile == 42 || rightTile == 43)) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 133, 247, 0, 0, 0);
                        } else if (rightSeq < 9) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 1, 0, 0);
                        } else {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 0, 0, 0);
                        }
                    }
                    if (rightSeq < 14) {
                        if (leftSeq == 7 && (leftTile == 42 || leftTile == 43)) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 107, 247, 1, 0, 0);
                        } else if (leftSeq == 16 && (leftTile == 42 || leftTile == 43)) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 133, 247, 0, 0, 0);
                        } else if (leftSeq < 9) {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 1, 0, 0);
                        } else {
                            sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 0, 0, 0);
                        }
                    }
                }
                if (sprites[66].getSpriteSequence(0) >= 5 && sprites[66].getSpriteSequence(3) >= 14) {
                    sprites[66].drawSpriteAt(screenGraphics, 35 + state[43], 0, 120, 247, 0, 0, 0);
                    sprites[66].drawSpriteAt(screenGraphics, 18, 0, 120, 247, 0, 0, 0);
                }
                if (sprites[66].getSpriteSequence(3) == 18) {
                    sprites[66].drawSprite(screenGraphics, 5, 120, 247, 0, 0, 0);
                    sprites[66].advanceSprite(5, animateFlag);
                }
                for (int m = 2; m < 4; m++) {
                    if (enemies[m][0] != -1) {
                        paintTrack(screenGraphics, m, 172, (enemies[m][2] == 1));
                    }
                }
                sprites[67].drawSprite(screenGraphics, 10, 70, 265, 0, 0, 0);
                sprites[67].advanceSprite(10, animateFlag);
                if (state[40] < 240) {
                    sprites[67].drawSprite(screenGraphics, 8, (state[40]), 280, 0, 0, 0);
                    sprites[67].advanceSprite(8, animateFlag);
                    if (phase != 17) {
                        state[40] += 5;
                    }
                }
                for (int m = 4; m < 6; m++) {
                    if (enemies[m][0] != -1) {
                        paintTrack(screenGraphics, m, 225, false);
                    }
                }
                if (state[24] >= 100 && gameMode != 2) {
                    drawSnow(screenGraphics);
                }
                drawBullets();
                // Every fifth count of state[34], the banner replaces the progress bar and the
                // icon row while sprite 8 is on screen.
                if (state[40] < 240 && state[34] != 0 && state[34] % 5 == 0) {
                    sprites[1].drawWrappedText(screenGraphics,
                            new StringBuffer().append("").append(state[34]).append(" ").append(texts[346]).toString(),
                            120, 17, 240, -1, -1, 3, 0, true);
                } else {
                    if (gameMode != 2) {
                        paintProgressBar(screenGraphics);
                    }
                    sprites[1].measureText(" ");
                    for (int k = 0; k < state[12]; k++) {
                        int y = 17;
                        if (gameMode == 2) {
                            y = 15 - SpriteSheet.textHeight / 2;
                        } else {
                            y += 18;
                        }
                        sprites[67].drawTileFrames(screenGraphics, 130, 19 + k * 16 + 1, y, 0, 0, 0);
                    }
                    if (gameMode == 2) {
                        sprites[1].drawText(screenGraphics,
                                new StringBuffer().append("~0").append(texts[123]).append(" ~").append(2).append(state[35]).append("~").append(0).append("/").append("~").append(1).append(bestScores[codeToIndex(level)]).toString(),
                                230, 15, 10);
                    }
                }
            }
            drawScene(screenGraphics);
        }
        if (step == 8) {
            if (gameMode != 2) {
                // Remaining state[12] maps to a result entry: 4→10, 3→9, 2→8, 1→7, and anything ≤0
                // →5.
                if (state[12] <= 0) {
                    setLevelIndex(5);
                } else if (state[12] == 4) {
                    setLevelIndex(10);
                } else if (state[12] == 3) {
                    setLevelIndex(9);
                } else if (state[12] == 2) {
                    setLevelIndex(8);
                } else if (state[12] == 1) {
                    setLevelIndex(7);
                } else {
                    setLevelIndex(6);
                }
                if (gameMode == 0) {
                    totalScore += getTargetTime();
                    totalBonus += getTargetScore();
                }
            }
        }
        if (step == 3) {
            stopPlayer();
            // The cache is dropped together with state so that both can be rebuilt on the next
            // step 0.
            state = (int[]) null;
            if (bitmapCache != null) {
                bitmapCache = (int[][]) null;
            }
        }
    }


    /**
     * Draws 7 tiles 48 px wide from scroll offset state[3]. A second run starts 366 px on when the
     * first would leave the right edge uncovered.
     */
    public static final void drawBackground(Graphics graphics, int offset) {
        for (int i = 0; i < 7; i++) {
            sprites[68].drawTileFrames(graphics, 7, state[3] + i * 48, offset, 0, 0, 0);
        }
        if (state[3] + 366 < 240) {
            for (int i = 0; i < 7; i++) {
                sprites[68].drawTileFrames(graphics, 7, state[3] + 366 + i * 48, offset, 0, 0,
                        0);
            }
        }
    }


    /**
     * Marks all six enemy slots free (-1). It also resets the five pick flags, leaves no current
     * target (state[1] = -1) and restores five remaining picks in state[10].
     */
    public static final void clearEnemies() {
        for (int i = 0; i < 6; i++) {
            enemies[i][0] = -1;
            for (int j = 3; j < 15; j++) {
                enemies[i][j] = -1;
            }
        }
        state[1] = -1;
        for (int i = 0; i < 5; i++) {
            soundData[i] = 0;
        }
        state[10] = 5;
    }


    /**
     * A timer of -1 keeps a shot inactive. Clearing state[26] lets initBullets fire a new volley.
     */
    public static final void resetBullets() {
        for (int i = 0; i < 3; i++) {
            state[(44 + i * 3 + 0)] = -1;
        }
        state[26] = 0;
    }


    /**
     * state[1] must point to a live enemy slot. The timers 10, 12 and 14 make shots 1 and 2 appear
     * 2 and 4 frames after shot 0, starting 49 px above the enemy's row.
     */
    public static final void initBullets() {
        if (state[26] == 0) {
            for (int i = 0; i < 3; i++) {
                state[(44 + i * 3 + 0)] = 10 + i * 2;
                state[(44 + i * 3 + 1)] = enemies[state[1]][5];
                state[(44 + i * 3 + 2)] = enemies[state[1]][6] - 49;
            }
            state[26] = 1;
        }
    }


    public static final void updateBullets() {
        // The *100/100 cancels out, so the target x is 12 + state[24].
        int target = 12 + state[24] * 100 / 100;
        for (int i = 0; i < 3; i++) {
            if (state[(44 + i * 3 + 0)] <= 0) {
                // The volley counts as finished only when the last-launched shot (index 2) runs
                // out.
                if (i == 2) {
                    state[26] = 0;
                }
            } else if (state[(44 + i * 3 + 0)] <= 10) {
                // Each visible frame a shot rises 18 px and covers 1/timer of the remaining
                // horizontal gap, so it lands on target x on its last frame. For example, x=100,
                // target 62 and timer 10 give x += -38/10 = -3.
                state[(44 + i * 3 + 2)] -= 18;
                state[(44 + i * 3 + 1)] += (target - state[(44 + i * 3 + 1)]) / state[
                        44 + i * 3 + 0];
                state[(44 + i * 3 + 0)]--;
            } else {
                state[(44 + i * 3 + 0)]--;
            }
        }
    }


    public static final void drawBullets() {
        for (int i = 0; i < 3; i++) {
            if (state[(44 + i * 3 + 0)] > 0 && state[44 + i * 3 + 0] <= 10) {
                sprites[67].drawSprite(screenGraphics, 12 + i, state[(44 + i * 3 + 1)], state[(
                        44 + i * 3 + 2)], 0, 0, 0);
                sprites[67].advanceSprite(12 + i, animateFlag);
            }
        }
    }


    public static final void spawnTrains() {
        int slot;
        // Once the meter is full outside mode 2, snow takes over and no enemies spawn.
        if (state[24] >= 100 && gameMode != 2) {
            moveSnow();
            return;
        }
        if (--state[7] <= 0) {
            // This takes the first free slot of the lane. If none is free, the timer stays ≤0 and
            // spawning is retried on the next frame.
            for (int i = slot = 0; i < 2; i++) {
                if (enemies[i][0] == -1) {
                    slot = i;
                    break;
                }
            }
            if (enemies[slot][0] == -1) {
                if (spawnEnemy(slot, -1, 240, 190)) {
                    return;
                }
                // spawnEnemy as shown returns false on every path, so the lane timer is always
                // re-armed after an attempt.
                state[7] = state[5] + (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0;
            }
        }
        // state[25] decides which lanes are open: 2 or more opens the lane at 300, and 3 or more
        // also opens 247.
        if (state[25] >= 3) {
            if (--state[8] <= 0) {
                for (int i = slot = 2; i < 4; i++) {
                    if (enemies[i][0] == -1) {
                        slot = i;
                        break;
                    }
                }
                if (enemies[slot][0] == -1) {
                    if (spawnEnemy(slot, -1, 240, 247)) {
                        return;
                    }
                    state[8] = state[5] + (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0;
                }
            }
        }
        if (state[25] >= 2 &&
                --state[9] <= 0) {
            for (int i = slot = 4; i < 6; i++) {
                if (enemies[i][0] == -1) {
                    slot = i;
                    break;
                }
            }
            if (enemies[slot][0] == -1) {
                if (spawnEnemy(slot, -1, 240, 300)) {
                    return;
                }
                state[9] = state[5] + (random.nextInt() & 0x7FFFFFFF) % ((state[6] - 0) + 1) + 0;
            }
        }
    }


    // Fills an enemy slot; on lane 247 the entry side alternates with the frame counter.
    public static final boolean spawnEnemy(int slot, int x, int y, int kind) {
        // No picks are left, so the slot stays free. This also guards the divisions by state[10]
        // below.
        if (state[10] <= 0) {
            return false;
        }
        enemies[slot][0] = 0;
        if (kind == 247) {
            enemies[slot][1] = (short)((random.nextInt() & 0x7FFFFFFF) % ((5 - 4) + 1) + 4);
        } else {
            enemies[slot][1] = (short)((random.nextInt() & 0x7FFFFFFF) % ((3 - 0) + 1) + 0);
        }
        setTrackFrame(slot, enemies[slot][1] * 5, true);
        if (kind == 247) {
            // Lane 247 ignores x and y. Even frames enter at x 0 moving +1, and odd frames enter
            // at 240 moving -1.
            enemies[slot][4] = (short)((frameCounter2 % 2 == 0) ? 1 : -1);
            enemies[slot][5] = (short)((frameCounter2 % 2 == 0) ? 0 : 240);
        } else {
            enemies[slot][4] = (short) x;
            enemies[slot][5] = (short) y;
        }
        enemies[slot][6] = (short) kind;
        // Type 1 is lane 300, or lane 247 moving right. Everything else is type 2, which
        // updateTracksPlayer is able to aim at.
        if (enemies[slot][6] == 300 ||
                enemies[slot][6] == 247 &&
                enemies[slot][4] == 1) {
            enemies[slot][2] = 1;
        } else {
            enemies[slot][2] = 2;
        }
        int length;
        if (kind == 247) {
            length = (random.nextInt() & 0x7FFFFFFF) % ((state[19] - state[18]) + 1) + state[
                    18];
        } else {
            length = (random.nextInt() & 0x7FFFFFFF) % ((state[16] - state[17]) + 1) + state[
                    17];
        }
        // The length is stored in pixels at 21 px per unit.
        enemies[slot][7] = (short)(length * 21);
        int roll = (random.nextInt() & 0x7FFFFFFF) % 100 + 1;
        int share = 100 / state[10];
        int tries = 1;
        // This picks uniformly among the free flags. The thresholds grow by 100/remaining per free
        // flag, and the last free one is forced when tries reaches state[10]. With 5 left, the
        // thresholds are 20, 40, 60, 80 and then forced.
        for (int j = 0; j < 5; j++) {
            if (soundData[j] == 0) {
                if (roll <= share || tries == state[10]) {
                    state[10]--;
                    soundData[j] = 1;
                    enemies[slot][8] = (short) j;
                    sprites[67].initSprite(21 + slot * 7, 59 + j, true);
                    break;
                }
                tries++;
                share += 100 / state[10];
            }
        }
        // Extra units fill columns 9 onward with values 0..4. Each slot owns 7 sprite indices from
        // 21+slot*7, so length must stay within 7 to keep clear of the next slot.
        for (int j = 1; j < length; j++) {
            enemies[slot][8 + j] = (short)((random.nextInt() & 0x7FFFFFFF) % ((4 - 0) + 1) + 0);
            sprites[67].initSprite(21 + slot * 7 + j, 35 + enemies[slot][8 + j], true);
        }
        // After state[22] spawns in mode 2, the tier in state[32] steps 0→3→6→9, the count
        // restarts and the parameters reload.
        if (++state[21] == state[22]) {
            if (gameMode == 2) {
                if (state[32] == 0) {
                    state[32] = 3;
                } else if (state[32] == 3) {
                    state[32] = 6;
                } else if (state[32] == 6) {
                    state[32] = 9;
                }
                state[21] = 0;
                loadLevelParams();
                return false;
            }
            return false;
        }
        return false;
    }


    public static final void updateTracksPlayer() {
        // A finished left sequence re-arms the idle pair and sets state[20]. state[41]==1 picks
        // the alternate right-side sequences and holds sprite 2 on sequence 0.
        if (sprites[66].isSpriteFinished(0)) {
            state[20] = 1;
            sprites[66].initSprite(0, 0, true);
            sprites[66].initSprite(2, 1, true);
        } else if (sprites[66].isSpriteFinished(2)) {
            sprites[66].initSprite(2, 1, true);
        }
        if (sprites[66].isSpriteFinished(3)) {
            state[20] = 1;
            if (state[41] == 1) {
                sprites[66].initSprite(3, 18, true);
                sprites[66].initSprite(5, 36 + state[43], true);
            } else {
                sprites[66].initSprite(3, 9, true);
                sprites[66].initSprite(5, 10, true);
            }
        } else if (sprites[66].isSpriteFinished(5)) {
            sprites[66].initSprite(5, 10, true);
        }
        if (state[41] == 1) {
            sprites[66].initSprite(2, 0, true);
        }
        int seq3 = sprites[66].getSpriteSequence(3);
        int seq5 = sprites[66].getSpriteSequence(5);
        // From right sequence 14 upward, aiming is off (state[15] = -1) and sprite 4 is held on
        // sequence 21.
        if (seq3 >= 14) {
            state[15] = -1;
            sprites[66].initSprite(4, 21, true);
        } else if (sprites[66].isSpriteFinished(4)) {
            if (seq5 == 10) {
                state[15] = 0;
                sprites[66].initSprite(4, 22 + state[43], true);
            }
        } else if (sprites[66].getSpriteSequence(4) <= 24 + state[43]) {
            int target;
            if (state[1] >= 0 && enemies[state[1]][2] == 2) {
                if (enemies[state[1]][6] == 190) {
                    int pos;
                    // Uses the enemy's centre, which is x minus half its length in the direction
                    // of travel. Centres below 80 aim at 2, below 160 at 1, and the rest at 0,
                    // splitting the 240 px width into thirds.
                    if ((pos = enemies[state[1]][5] - enemies[state[1]][4] * enemies[state[1]][7] / 2) <
                            80) {
                        target = 2;
                    } else if (pos < 160) {
                        target = 1;
                    } else {
                        target = 0;
                    }
                } else {
                    target = 0;
                }
            } else {
                target = 0;
            }
            // Sprite 4 is restarted only when the aim changes, so the animation is not reset on
            // every frame.
            if (state[15] != target) {
                state[15] = target;
                sprites[66].initSprite(4, 22 + state[15] + state[43], true);
            }
        }
    }


    // 0: set up, 1: update, 2: draw, 8: score the result, 3: release
    public static final void boxingGame(int n) {
        if (n == 0) {
            state = new int[74];
            achievementFlags = new boolean[2];
            // Each level has 17 bytes in levelData[9], starting at 17 * levelIndex, read unsigned
            // (0..255). Bytes 0..9 are read here, 10 at 357 and 11..14 when scoring. Slots 34, 36
            // and 38 are start plus length, e.g. bytes 10 and 5 give 10 and 15.
            state[33] = levelData[9][0 + 17 * RenderHost.levelIndex] & 0xFF;
            state[34] = state[33] + (levelData[9][1 + 17 * RenderHost.levelIndex] & 0xFF);
            state[35] = levelData[9][2 + 17 * RenderHost.levelIndex] & 0xFF;
            state[36] = state[35] + (levelData[9][3 + 17 * RenderHost.levelIndex] & 0xFF);
            state[37] = levelData[9][4 + 17 * RenderHost.levelIndex] & 0xFF;
            state[38] = state[37] + (levelData[9][5 + 17 * RenderHost.levelIndex] & 0xFF);
            state[60] = levelData[9][7 + 17 * RenderHost.levelIndex] & 0xFF;
            state[61] = levelData[9][8 + 17 * RenderHost.levelIndex] & 0xFF;
            state[39] = levelData[9][6 + 17 * RenderHost.levelIndex] & 0xFF;
            state[40] = levelData[9][9 + 17 * RenderHost.levelIndex] & 0xFF;
            state[1] = 1;
            state[4] = 1;
            // Times are kept as truncated ints. Elapsed values are differences of two such ints,
            // which stay correct across the wrap as long as the interval fits in an int.
            state[9] = (int) System.currentTimeMillis();
            state[19] = 0;
            state[20] = 0;
            state[31] = RenderHost.avatar;
            state[32] = RenderHost.bonusFlag;
            state[64] = state[31];
            state[65] = state[32];
            // state[29] and state[30] index sprites through colorTable2, so every avatar and
            // bonusFlag value must map to a valid sprite.
            state[29] = colorTable2[state[31]];
            state[30] = colorTable2[state[32]];
            sprites[22].initSprite(5, 2, true);
            sprites[22].initSprite(6, 1, true);
            RenderHost.setFighterAnim(0, 0, true);
            RenderHost.setFighterAnim(1, 0, true);
            sprites[21].initSprite(7, 15, true);
            sprites[21].initSprite(8, 4, true);
            sprites[0].initSprite(9, 0, true);
            sprites[state[29]].setCurrentIndex(0);
            sprites[state[30]].setCurrentIndex(0);
            sprites[1].measureText(texts[279]);
            // One int per pixel of the measured label, row-major with scan length maxLineWidth.
            RenderHost.cellValues = new int[SpriteSheet.maxLineWidth * SpriteSheet.textHeight];
            Image image2 = Image.createImage(SpriteSheet.maxLineWidth, SpriteSheet.textHeight);
            Graphics graphics2 = image2.getGraphics();
            graphics2.setColor(12246187);
            graphics2.fillRect(0, 0, SpriteSheet.maxLineWidth, SpriteSheet.textHeight);
            sprites[1].setCurrentIndex(2);
            sprites[1].drawText(graphics2, texts[279], 0, 0, 20);
            image2.getRGB(RenderHost.cellValues, 0, SpriteSheet.maxLineWidth, 0, 0, SpriteSheet.maxLineWidth, SpriteSheet.textHeight);
            // background pixels become transparent, text pixels half transparent
            for (int i = 0; i < RenderHost.cellValues.length; ++i) {
                // This is the fill color 12246187 (0xBADCAB) as getRGB returns it with full alpha,
                // 0xFFBADCAB. Change the fill at 133 and this test together.
                if (RenderHost.cellValues[i] == -4531029) {
                    RenderHost.cellValues[i] = 0;
                    continue;
                }
                // e.g. 0xFF336699 becomes 0x80336699.
                RenderHost.cellValues[i] &= 0xFFFFFF;
                RenderHost.cellValues[i] |= 0x80000000;
            }
            RenderHost.phase = 7;
        }
        if (n == 1) {
            // The state machine advances only in phase 7 or 9; state[1] and updateState still run
            // on every update.
            if (RenderHost.phase == 9 || RenderHost.phase == 7) {
                // State values are single bits so the draw code can test groups with one mask,
                // e.g. 0xA0 = 32|128, 0x900 = 256|2048, 0x618 = 8|16|512|1024 and 6 = 2|4. A new
                // state needs an unused bit and must be added to the matching masks.
                switch (state[4]) {
                    case 1: {
                        state[5] = 1;
                        state[71] = 1;
                        state[6] = 100;
                        state[7] = 100;
                        state[45] = 100;
                        state[46] = 100;
                        state[47] = 0;
                        state[48] = 0;
                        state[2] = 1;
                        state[3] = 1;
                        state[8] = 30999;
                        state[12] = 1000;
                        state[11] = 0;
                        state[68] = 39;
                        state[69] = 201;
                        state[42] = 241;
                        state[43] = 0;
                        state[4] = 2;
                        RenderHost.setFighterAnim(0, 31, true);
                        RenderHost.setFighterAnim(1, 31, true);
                        state[53] = 0;
                        state[54] = 0;
                        state[55] = 0;
                        state[56] = 0;
                        state[57] = 0;
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(6, 0);
                        state[9] = (int) System.currentTimeMillis();
                        break;
                    }
                    case 2: {
                        int elapsed = (int) System.currentTimeMillis() - state[9];
                        state[42] = 6;
                        if (elapsed > 5000) {
                            state[57]++;
                        }
                        // Leaves the wait after 15000 ms or on any key in mask 0x40020. Past 5000
                        // ms state[57] keeps growing, which switches the caption at 718.
                        if (elapsed <= 15000 && (RenderHost.keyState & 0x40020) == 0) break;
                        state[4] = 4;
                        state[42] = 241;
                        state[57] = 0;
                        state[9] = (int) System.currentTimeMillis();
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(6, 0);
                        break;
                    }
                    case 4: {
                        int elapsed = (int) System.currentTimeMillis() - state[9];
                        state[42] = 6;
                        if (elapsed > 5000) {
                            state[57]++;
                        }
                        if (elapsed <= 15000 && (RenderHost.keyState & 0x40020) == 0) break;
                        state[4] = 8;
                        state[42] = -120;
                        state[57] = 0;
                        state[9] = (int) System.currentTimeMillis();
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(15, 0);
                        break;
                    }
                    case 8: {
                        state[2] = 1;
                        state[3] = 1;
                        state[63] = 0;
                        state[66] = 0;
                        state[67] = 0;
                        state[70] = 0;
                        RenderHost.setFighterAnim(0, 0, true);
                        RenderHost.setFighterAnim(1, 0, true);
                        state[42] += 40;
                        state[10] = (int) System.currentTimeMillis();
                        // state[42] steps by 40 from -120 to 120, then is clamped to 121 on the
                        // seventh update. Until then state[0] is refreshed, so the 2000 ms wait
                        // starts only once the slide has finished.
                        if (state[42] > 120) {
                            state[42] = 121;
                        } else {
                            state[0] = state[10];
                        }
                        if (state[10] - state[0] >= 2000) {
                            state[8] = 30999;
                            state[12] = 1000;
                            state[11] = 0;
                            state[4] = 16;
                            state[13] = 0;
                            state[9] = state[10];
                            // Between rounds each side regains 35 of state[6]/state[7] and 70 of
                            // state[45]/state[46], capped at 100. So 50 becomes 85 and 80 becomes
                            // 100. On the first pass all are already 100.
                            state[7] = 100 < state[7] + 35 ? 100 : state[7] + 35;
                            state[6] = 100 < state[6] + 35 ? 100 : state[6] + 35;
                            state[46] = 100 < state[46] + 70 ? 100 : state[46] + 70;
                            state[45] = 100 < state[45] + 70 ? 100 : state[45] + 70;
                            state[47] = 0;
                            state[48] = 0;
                            // state[71] holds the round number shown by the intro; it only ever
                            // raises state[5].
                            if (state[71] > state[5]) {
                                state[5] = state[71];
                            }
                            sprites[22].initSprite(6, 0, true);
                        }
                        break;
                    }
                    case 16: {
                        state[10] = (int) System.currentTimeMillis();
                        int elapsed = state[10] - state[9];
                        // While either side is in state 128 the elapsed time is discarded, not
                        // deferred. state[9] still moves to now below, so the timers simply pause.
                        if (state[2] == 128 || state[3] == 128) {
                            elapsed = 0;
                        }
                        state[8] -= elapsed;
                        state[12] -= elapsed;
                        state[14] -= elapsed;
                        state[15] -= elapsed;
                        state[72] -= elapsed;
                        state[73] -= elapsed;
                        if (state[72] <= 0) {
                            state[72] = 0;
                        }
                        if (state[73] <= 0) {
                            state[73] = 0;
                        }
                        if (state[14] <= 0) {
                            state[14] = 0;
                        }
                        if (state[15] <= 0) {
                            state[15] = 0;
                        }
                        state[17] -= elapsed;
                        state[16] -= elapsed;
                        if (state[17] <= 0) {
                            state[17] = 0;
                        }
                        if (state[16] <= 0) {
                            state[16] = 0;
                        }
                        state[9] = state[10];
                        // If no held key lies outside 0x3C00, state[13] is cleared. Otherwise each
                        // group, 0x4004 and 0x20100, is cleared only once none of its keys is
                        // held.
                        if ((RenderHost.heldKeys & ~0x3C00) == 0) {
                            state[13] = 0;
                        } else {
                            if ((RenderHost.heldKeys & 0x4004) == 0) {
                                state[13] &= ~0x4004;
                            }
                            if ((RenderHost.heldKeys & 0x20100) == 0) {
                                state[13] &= ~0x20100;
                            }
                        }
                        state[67]--;
                        state[70] = state[6] - state[7];
                        // Both positions shift by 29% of the difference. State[6] = 80 and
                        // state[7] = 40 give 11, so 50 and 212. With the difference in -100..100
                        // they stay within 10..68 and 172..230; once either leaves the guarded
                        // range they stop following.
                        if (state[68] >= 10 && state[69] <= 230) {
                            state[68] = 39 + state[70] * 29 / 100;
                            state[69] = 201 + state[70] * 29 / 100;
                        }
                        RenderHost.updatePlayerState();
                        RenderHost.updateEnemyState();
                        // state[8] and state[12] are clamped only here, after updateHealth and
                        // updateHitCounts. Those calls may therefore see them below 0.
                        if (state[12] <= 0) {
                            state[12] = 0;
                            state[11] = 0;
                        }
                        if (state[8] <= 0) {
                            state[8] = 0;
                            // Time ran out. After round 4 the match ends and state[24] records the
                            // winner by state[6] > state[7]; a tie gives 1. Earlier rounds store
                            // the next round number in state[71] for case 8 to adopt.
                            if (1 + state[5] > 4) {
                                state[4] = 2048;
                                state[0] = (int) System.currentTimeMillis();
                                state[24] = state[6] > state[7] ? 0 : 1;
                            } else {
                                state[71] = state[5] + 1;
                                state[4] = 1024;
                            }
                        }
                        // state[1] counts every update (467), so these regain 1 point every second
                        // update, capped at 100.
                        if (state[1] % 2 == 0) {
                            state[45] = 100 < state[45] + 1 ? 100 : state[45] + 1;
                            state[46] = 100 < state[46] + 1 ? 100 : state[46] + 1;
                        }
                        if (state[45] >= 30 && state[47] == 1 && state[2] == 1) {
                            state[47] = 0;
                            RenderHost.setFighterAnim(0, 0, true);
                        }
                        if (state[46] >= 30 && state[48] == 1 && state[3] == 1) {
                            state[48] = 0;
                            RenderHost.setFighterAnim(1, 0, true);
                        }
                        if ((state[6] < 20 || state[7] < 20) && sprites[22].getSpriteSequence(6) != 1) {
                            sprites[22].initSprite(6, 1, true);
                        }
                        // && binds tighter than ||. A side is down when state[6] <= 0 with
                        // state[2] <= 4, or state[7] <= 0 with state[3] <= 4. Three falls of one
                        // side end the match through state 256.
                        if (state[6] <= 0 && state[2] <= 4 || state[7] <= 0 && state[3] <= 4) {
                            state[23] = 0;
                            state[22] = 0;
                            state[4] = 32;
                            // If both sides are down at once, the state[7] side is the one
                            // counted.
                            if (state[7] <= 0) {
                                state[24] = 0;
                                state[20]++;
                                if (state[20] >= 3) {
                                    state[4] = 256;
                                    break;
                                }
                                // (nextInt() & Integer.MAX_VALUE) clears the sign bit, so the
                                // remainder is never negative. The roll is 1..100 and succeeds
                                // with state[40] percent chance. The first fall of this side is
                                // forced through when bonusFlag is 6.
                                if (RenderHost.bonusFlag == 6 && state[20] == 1
                                        || (random.nextInt() & Integer.MAX_VALUE) % 100 + 1 <= state[40]) {
                                    // Count is random in 2..max(2, (99 - state[40]) / 10 + 1).
                                    // Example: state[40] = 39 gives 60 / 10 + 1 = 7, so 2..7. A
                                    // state[40] of 80 or more always gives 2.
                                    state[41] = (random.nextInt() & Integer.MAX_VALUE)
                                            % ((2 > (99 - state[40]) / 10 + 1 ? 2 : (99 - state[40]) / 10 + 1) - 2 + 1)
                                            + 2;
                                    break;
                                }
                                state[41] = 16;
                                break;
                            }
                            state[24] = 1;
                            state[19]++;
                            if (state[19] >= 3) {
                                state[4] = 256;
                                break;
                            }
                            // Count for the other side is (100 - min(90, level byte 10)) / 10.
                            // Byte 45 gives 5, and any byte of 90 or more gives 1, so it is never
                            // below 1.
                            state[41] = (100 - (90 < (RenderHost.levelData[9][10 + 17 * RenderHost.levelIndex] & 255) ? 90 : RenderHost.levelData[9][10 + 17 * RenderHost.levelIndex] & 255)) / 10;
                        }
                        break;
                    }
                    case 32: {
                        if (state[24] == 0) {
                            RenderHost.setFighterAnim(0, 31, true);
                            RenderHost.setFighterAnim(1, 27, true);
                            RenderHost.stopPlayer();
                            RenderHost.queueMusic(6, 0);
                        } else {
                            RenderHost.setFighterAnim(0, 27, true);
                            RenderHost.setFighterAnim(1, 31, true);
                            RenderHost.stopPlayer();
                            RenderHost.queueMusic(7, 0);
                        }
                        sprites[21].initSprite(8, 4, true);
                        state[72] = 0;
                        state[73] = 0;
                        state[21] = 0;
                        state[22] = 0;
                        state[23] = 0;
                        state[28] = 0;
                        state[4] = 128;
                        state[9] = (int) System.currentTimeMillis();
                        state[27] = 0;
                        break;
                    }
                    case 128: {
                        state[10] = (int) System.currentTimeMillis();
                        int elapsed = state[10] - state[9];
                        state[21] += elapsed;
                        state[12] -= elapsed;
                        state[9] = state[10];
                        RenderHost.updateBonusWheel();
                        // The fallen side recovers when state[23] has reached state[41] and
                        // state[27] is set. Both sides are restored as between rounds, and the
                        // fight resumes through state 512.
                        if (state[23] >= state[41] && state[27] > 0) {
                            state[27] = 0;
                            state[7] = 100 < state[7] + 35 ? 100 : state[7] + 35;
                            state[6] = 100 < state[6] + 35 ? 100 : state[6] + 35;
                            state[46] = 100 < state[46] + 70 ? 100 : state[46] + 70;
                            state[45] = 100 < state[45] + 70 ? 100 : state[45] + 70;
                            state[47] = 0;
                            state[48] = 0;
                            state[12] = 1000;
                            state[11] = 0;
                            state[13] = 0;
                            state[0] = (int) System.currentTimeMillis();
                            state[4] = 512;
                            state[23] = 0;
                            state[2] = 1;
                            state[3] = 1;
                            RenderHost.setFighterAnim(0, 0, true);
                            RenderHost.setFighterAnim(1, 0, true);
                            if (state[24] == 0) {
                                // Each recovery of the state[7] side lowers state[40] by 15,
                                // floored at 0. Later rolls at 341 then succeed less often and
                                // allow larger counts.
                                state[40] -= 15;
                                if (state[40] < 0) {
                                    state[40] = 0;
                                }
                            }
                            RenderHost.stopPlayer();
                            RenderHost.queueMusic(6, 0);
                            break;
                        }
                        // state[22] above 10 ends the match instead.
                        if (state[22] > 10) {
                            state[4] = 256;
                        }
                        break;
                    }
                    case 256: {
                        state[0] = (int) System.currentTimeMillis();
                        state[4] = 2048;
                        RenderHost.setFighterAnim(0, 31, true);
                        RenderHost.setFighterAnim(1, 31, true);
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(6, 0);
                        break;
                    }
                    case 512: {
                        state[10] = (int) System.currentTimeMillis();
                        // Pause after a recovery. state[9] is reset on leaving so the wait is not
                        // charged to the timers in case 16.
                        if (state[10] - state[0] >= 2000) {
                            sprites[22].initSprite(6, 0, true);
                            state[4] = 16;
                            state[9] = state[10];
                        }
                        break;
                    }
                    case 1024: {
                        state[4] = 8;
                        state[42] = -120;
                        state[72] = 0;
                        state[73] = 0;
                        RenderHost.stopPlayer();
                        RenderHost.queueMusic(15, 0);
                        break;
                    }
                    case 2048: {
                        state[10] = (int) System.currentTimeMillis();
                        // The final screen stays 7000 ms before startGame is told whether state[6]
                        // ended above state[7].
                        if (state[10] - state[0] >= 7000) {
                            state[4] = 4096;
                        }
                        break;
                    }
                    case 4096: {
                        RenderHost.startGame(state[6] > state[7]);
                        break;
                    }
                    default:
                        break;
                }
            }
            state[1]++;
            RenderHost.updateState();
        }
        if (n == 2) {
            // In phase 17 the offsets are reset and the frame body is redrawn only when
            // needsRedraw is set; drawScene still runs.
            if (RenderHost.phase == 17) {
                state[58] = 0;
                RenderHost.shakeX = 0;
                RenderHost.shakeY = 0;
            }
            // graphics at 478 is the same object as screenGraphics, so all translates below add
            // up. The shake is undone at 730 and the state[58] shift at 732, both after drawScene,
            // so drawScene sees both offsets.
            RenderHost.screenGraphics.translate(RenderHost.shakeX, RenderHost.shakeY);
            if (RenderHost.phase != 17 || RenderHost.needsRedraw) {
                Graphics graphics = RenderHost.screenGraphics;
                // The arena background is drawn unless either side is in state 64 or 128. States
                // 256 and 2048 (0x900) always get it.
                if (state[2] != 64 && state[2] != 128 && state[3] != 64 && state[3] != 128 || (state[4] & 0x900) != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 155, 240, 165);
                    graphics.setColor(14084605);
                    graphics.fillArc(-120, 185, 480, 135, 0, 360);
                    graphics.setColor(16777215);
                    graphics.drawArc(-120, 185, 480, 135, 0, 360);
                    sprites[51].drawTileFrames(graphics, 1, 120, 160, 0, 0, 0);
                    sprites[22].drawTileFrames(graphics, 0, 120, 160, 0, 0, 0);
                    // 0x9A6 = 2|4|32|128|256|2048, the states that show animation 5.
                    if ((state[4] & 0x9A6) != 0) {
                        sprites[22].drawSprite(graphics, 5, 120, 160, 0, 0, 0);
                        sprites[22].advanceSprite(5, RenderHost.animateFlag);
                    }
                    RenderHost.drawThreeBands(graphics, 21, 140, 16515115, 10420481, 5776661, 2, 2, 1);
                    RenderHost.drawThreeBands(graphics, 21, 156, 16777215, 10332351, 7178930, 2, 2, 1);
                    RenderHost.drawThreeBands(graphics, 21, 175, 3174895, 2050995, 3425906, 2, 2, 1);
                    sprites[22].drawTileFrames(graphics, 12, 120, 160, 0, 0, 0);
                } else {
                    RenderHost.drawStripes(graphics, RenderHost.backdropColors);
                }
                // From here the frame is shifted left by state[58]. The right fighter below
                // cancels it while it is drawn.
                if (state[58] != 0) {
                    RenderHost.screenGraphics.translate(-state[58], 0);
                }
                // The header is skipped in states 1, 2 and 4. Round and seconds are also hidden in
                // states 32 and 128. state[8] / 1000 shows 30 at the start, since state[8] begins
                // at 30999.
                if ((state[4] & 7) == 0) {
                    RenderHost.drawHealthBars(graphics);
                    sprites[1].setCurrentIndex(2);
                    sprites[1].drawText(graphics, texts[141], 120, 12, 3);
                    if ((state[4] & 0xA0) == 0) {
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawText(graphics, new StringBuffer().append(texts[347]).append(" ").append(state[5]).toString(), 120, 40, 3);
                        sprites[1].setCurrentIndex(1);
                        sprites[1].drawText(graphics, Integer.toString(state[8] / 1000), 120, 62, 3);
                    }
                }
                if ((state[4] & 0x618) != 0) {
                    // the left fighter is drawn last while the right one is in one of these states
                    boolean leftOnTop = (state[3] & 0x1F07) != 0;
                    if (!leftOnTop) {
                        if ((state[4] & 0x10) != 0 && (state[2] & 0xD00) != 0) {
                            sprites[state[29]].setCurrentIndex(1);
                        } else {
                            sprites[state[29]].setCurrentIndex(0);
                        }
                        sprites[state[29]].drawSprite(graphics, 2, state[68] + state[50], 140, 0, 0, 0);
                        sprites[state[29]].advanceSprite(2, RenderHost.animateFlag);
                        sprites[71].setCurrentIndex(state[64]);
                        sprites[71].drawSprite(graphics, 0, state[68] + state[50], 140, 0, 0, 0);
                        sprites[71].advanceSprite(0, RenderHost.animateFlag);
                    }
                    if (state[58] != 0) {
                        graphics.translate(state[58], 0);
                    }
                    if ((state[4] & 0x10) != 0 && (state[3] & 0xD00) != 0) {
                        sprites[state[30]].setCurrentIndex(1);
                    } else {
                        sprites[state[30]].setCurrentIndex(0);
                    }
                    sprites[state[30]].drawSprite(graphics, 3, state[69] + state[51], 140, 1, 0, 0);
                    sprites[state[30]].advanceSprite(3, RenderHost.animateFlag);
                    sprites[71].setCurrentIndex(state[65]);
                    sprites[71].drawSprite(graphics, 1, state[69] + state[51], 140, 1, 0, 0);
                    sprites[71].advanceSprite(1, RenderHost.animateFlag);
                    if (state[58] != 0) {
                        graphics.translate(-state[58], 0);
                    }
                    if (leftOnTop) {
                        if ((state[4] & 0x10) != 0 && (state[2] & 0xD00) != 0) {
                            sprites[state[29]].setCurrentIndex(1);
                        } else {
                            sprites[state[29]].setCurrentIndex(0);
                        }
                        sprites[state[29]].drawSprite(graphics, 2, state[68] + state[50], 140, 0, 0, 0);
                        sprites[state[29]].advanceSprite(2, RenderHost.animateFlag);
                        sprites[71].setCurrentIndex(state[64]);
                        sprites[71].drawSprite(graphics, 0, state[68] + state[50], 140, 0, 0, 0);
                        sprites[71].advanceSprite(0, RenderHost.animateFlag);
                    }
                    RenderHost.drawPlayfieldBands(graphics);
                    graphics.setColor(2164796);
                    graphics.fillRect(0, 290, 240, 30);
                    sprites[22].drawSprite(graphics, 6, 120, 290, 0, 0, 0);
                    sprites[22].advanceSprite(6, RenderHost.animateFlag);
                    if ((state[4] & 8) != 0) {
                        // The two halves slide toward each other as state[42] rises. At -120 they
                        // sit at 360 and -120; at 121 they sit at 119 and 121.
                        sprites[5].drawTileFrames(RenderHost.screenGraphics, 2, 240 - state[42], 180, 0, 0, 0);
                        sprites[5].drawTileFrames(RenderHost.screenGraphics, 3, state[42], 180, 0, 0, 0);
                        sprites[1].setCurrentIndex(1);
                        sprites[1].drawText(graphics, new StringBuffer().append(texts[347]).append(" ").append(state[71]).toString(), 240 - state[42], 180, 3);
                    } else if ((state[4] & 0x200) != 0) {
                        sprites[0].drawSprite(graphics, 9, 120, 180, 0, 0, 0);
                        sprites[0].advanceSprite(9, RenderHost.animateFlag);
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawText(graphics, texts[351], 120, 180, 3);
                    }
                    // A badge plays its animation at the centre once, then stays as a static frame
                    // in its corner.
                    if (achievementFlags[0] && (state[4] & 8) == 0) {
                        if (sprites[8].isSpriteFinished(10)) {
                            sprites[8].drawTileFrames(graphics, 2, 20, 26, 0, 0, 0);
                            sprites[1].setCurrentIndex(0);
                            RenderHost.drawPopup(graphics, texts[361], 1, false, 2, 30, 0, 75, 6);
                        } else {
                            sprites[8].drawSprite(graphics, 10, 120, 160, 0, 0, 0);
                        }
                        sprites[8].advanceSprite(10, RenderHost.animateFlag);
                    }
                    if (achievementFlags[1]) {
                        if (sprites[8].isSpriteFinished(11)) {
                            sprites[8].drawTileFrames(graphics, 2, 220, 26, 0, 0, 0);
                        } else {
                            sprites[8].drawSprite(graphics, 11, 120, 160, 0, 0, 0);
                        }
                        sprites[8].advanceSprite(11, RenderHost.animateFlag);
                    }
                    // The state[72] popup wins; the state[73] one shows only once state[72] has
                    // run out. Neither shows during the intro slide (state 8).
                    if (state[72] > 0 && (state[4] & 8) == 0) {
                        sprites[2].setCurrentIndex(0);
                        // Texts come in pairs per id from 402, offset by langOffset. Avatar 3 with
                        // langOffset 0 reads texts[408].
                        RenderHost.drawPopup(RenderHost.screenGraphics, texts[402 + 2 * RenderHost.avatar + RenderHost.langOffset], 2, true, state[68] + 45, 95, 0, 75, 1);
                    } else if (state[72] <= 0 && state[73] > 0 && (state[4] & 8) == 0) {
                        sprites[2].setCurrentIndex(0);
                        RenderHost.drawPopup(RenderHost.screenGraphics, texts[402 + 2 * RenderHost.bonusFlag + RenderHost.langOffset], 2, true, state[69] - 45, 95, 0, 75, 2);
                    }
                } else if ((state[4] & 0xA0) != 0) {
                    // Vertical offset of the fallen side shrinks as state[23] counts up. With
                    // state[41] = 5 it is 24, 18, 12, 6, 0 for state[23] = 0..4. The division
                    // relies on state[41] being at least 1, which every path into state 32 sets.
                    int drop = (state[41] - state[23] - 1) * 30 / state[41];
                    if (state[24] == 0) {
                        sprites[71].setCurrentIndex(state[64]);
                        sprites[state[29]].drawSprite(graphics, 2, state[68], 140, 0, 0, 0);
                        sprites[state[29]].advanceSprite(2, RenderHost.animateFlag);
                        sprites[71].drawSprite(graphics, 0, state[68], 140, 0, 0, 0);
                        sprites[71].advanceSprite(0, RenderHost.animateFlag);
                        sprites[71].setCurrentIndex(state[65]);
                        sprites[state[30]].drawSprite(graphics, 3, state[69], 140 + drop, 1, 0, 0);
                        sprites[state[30]].advanceSprite(3, RenderHost.animateFlag);
                        sprites[71].drawSprite(graphics, 1, state[69], 140 + drop, 1, 0, 0);
                        sprites[71].advanceSprite(1, RenderHost.animateFlag);
                    } else {
                        sprites[71].setCurrentIndex(state[65]);
                        sprites[state[30]].drawSprite(graphics, 3, state[69], 140, 1, 0, 0);
                        sprites[state[30]].advanceSprite(3, RenderHost.animateFlag);
                        sprites[71].drawSprite(graphics, 1, state[69], 140, 1, 0, 0);
                        sprites[71].advanceSprite(1, RenderHost.animateFlag);
                        sprites[71].setCurrentIndex(state[64]);
                        sprites[state[29]].drawSprite(graphics, 2, state[68], 140 + drop, 0, 0, 0);
                        sprites[state[29]].advanceSprite(2, RenderHost.animateFlag);
                        sprites[71].drawSprite(graphics, 0, state[68], 140 + drop, 0, 0, 0);
                        sprites[71].advanceSprite(0, RenderHost.animateFlag);
                    }
                    RenderHost.drawPlayfieldBands(graphics);
                    graphics.setColor(2164796);
                    graphics.fillRect(0, 230, 240, 90);
                    sprites[22].drawSprite(graphics, 6, 120, 230, 0, 0, 0);
                    sprites[22].advanceSprite(6, RenderHost.animateFlag);
                    sprites[22].drawSprite(graphics, 6, 120, 290, 0, 0, 0);
                    if (state[22] > 0 && state[12] > 0) {
                        // The frame index is state[22] - 1, so a count of 1 shows frame 0. Nothing
                        // is drawn at 0 or once state[12] has run out.
                        sprites[72].drawTileFrames(graphics, 0 + state[22] - 1, 120, 86, 0, 0, 0);
                    }
                    RenderHost.drawProgressBar(graphics);
                    if (state[24] == 1) {
                        sprites[21].drawSprite(graphics, 7, 120, 260, 0, 0, 0);
                        sprites[21].advanceSprite(7, RenderHost.animateFlag);
                        if (state[4] == 128 && state[22] > 0 && (state[27] > 0 || sprites[21].getSpriteSequence(8) != 4 && !sprites[21].isSpriteFinished(8))) {
                            // Animation 8 is drawn only while paused but advances either way.
                            if (RenderHost.paused) {
                                sprites[21].drawSprite(graphics, 8, state[25], state[26], 0, 0, 0);
                                sprites[21].advanceSprite(8, RenderHost.animateFlag);
                            } else {
                                sprites[21].advanceSprite(8, RenderHost.animateFlag);
                            }
                        }
                        if (state[28] > 0) {
                            sprites[1].setCurrentIndex(state[44] == 138 ? 1 : 2);
                            sprites[1].drawText(graphics, texts[state[44]], 60, 260 - state[28], 3);
                        }
                        // Inside the 100..140 by 240..280 box while paused, the label is drawn
                        // normally. Otherwise the half-transparent copy from setup is centred on
                        // (120, 290); with a width of 60 it starts at x 90.
                        if (state[25] >= 100 && state[25] <= 140 && state[26] >= 240 && state[26] <= 280 && RenderHost.paused) {
                            sprites[1].setCurrentIndex(2);
                            sprites[1].drawText(graphics, texts[279], 120, 290, 3);
                        } else {
                            // drawRGB takes its size and scan length from SpriteSheet.maxLineWidth
                            // and textHeight, which must match the cellValues buffer. The same
                            // label is measured first, as in setup.
                            sprites[1].measureText(texts[279]);
                            graphics.drawRGB(RenderHost.cellValues, 0, SpriteSheet.maxLineWidth, 120 - (SpriteSheet.maxLineWidth >> 1), 290 - (SpriteSheet.textHeight >> 1), SpriteSheet.maxLineWidth, SpriteSheet.textHeight, true);
                        }
                    }
                } else if ((state[4] & 0x900) != 0) {
                    if (state[24] == 0) {
                        sprites[71].setCurrentIndex(state[64]);
                        sprites[state[29]].drawSprite(graphics, 2, 94, 140, 0, 0, 0);
                        sprites[state[29]].advanceSprite(2, RenderHost.animateFlag);
                        sprites[71].drawSprite(graphics, 0, 94, 140, 0, 0, 0);
                        sprites[71].advanceSprite(0, RenderHost.animateFlag);
                    } else {
                        sprites[71].setCurrentIndex(state[65]);
                        sprites[state[30]].drawSprite(graphics, 3, 146, 140, 1, 0, 0);
                        sprites[state[30]].advanceSprite(3, RenderHost.animateFlag);
                        sprites[71].drawSprite(graphics, 1, 146, 140, 1, 0, 0);
                        sprites[71].advanceSprite(1, RenderHost.animateFlag);
                    }
                    RenderHost.drawPlayfieldBands(graphics);
                    graphics.setColor(2164796);
                    graphics.fillRect(0, 290, 240, 30);
                    sprites[22].drawSprite(graphics, 6, 120, 290, 0, 0, 0);
                    sprites[22].advanceSprite(6, RenderHost.animateFlag);
                    RenderHost.drawPanel(graphics, 120, 180);
                    sprites[1].setCurrentIndex(0);
                    // 348 once either side has fallen three times, else 349 when state[22] passed
                    // 10, else 350.
                    int textIndex = state[20] >= 3 || state[19] >= 3 ? 348 : (state[22] > 10 ? 349 : 350);
                    sprites[1].drawText(graphics, texts[textIndex], 240 - state[42], 180, 3);
                } else if ((state[4] & 6) != 0) {
                    String string;
                    String string2;
                    if (state[4] == 2) {
                        sprites[71].setCurrentIndex(state[64]);
                        sprites[state[29]].drawSprite(graphics, 2, 94, 140, 0, 0, 0);
                        sprites[state[29]].advanceSprite(2, RenderHost.animateFlag);
                        sprites[71].drawSprite(graphics, 0, 94, 140, 0, 0, 0);
                        sprites[71].advanceSprite(0, RenderHost.animateFlag);
                        // State 2 introduces the state[31] side and state 4 the state[32] side.
                        // hasBonus swaps which of texts 359 and 360 each gets, and the strip
                        // colors below. Texts from 376 hold four entries per id.
                        string2 = new StringBuffer().append(texts[RenderHost.hasBonus ? 359 : 360]).append(" ").append(texts[376 + state[31] * 4]).toString();
                        string = texts[352 + state[31]];
                    } else {
                        sprites[71].setCurrentIndex(state[65]);
                        sprites[state[30]].setCurrentIndex(0);
                        sprites[state[30]].drawSprite(graphics, 3, 146, 140, 1, 0, 0);
                        sprites[state[30]].advanceSprite(3, RenderHost.animateFlag);
                        sprites[71].drawSprite(graphics, 1, 146, 140, 1, 0, 0);
                        sprites[71].advanceSprite(1, RenderHost.animateFlag);
                        string2 = new StringBuffer().append(texts[RenderHost.hasBonus ? 360 : 359]).append(" ").append(texts[376 + state[32] * 4]).toString();
                        string = texts[352 + state[32]];
                    }
                    RenderHost.drawPlayfieldBands(graphics);
                    graphics.setColor(2164796);
                    graphics.fillRect(0, 290, 240, 30);
                    sprites[22].drawSprite(graphics, 6, 120, 290, 0, 0, 0);
                    sprites[22].advanceSprite(6, RenderHost.animateFlag);
                    if (state[4] == 2) {
                        graphics.setColor(RenderHost.hasBonus ? 16766166 : 10405887);
                    } else {
                        graphics.setColor(RenderHost.hasBonus ? 10405887 : 16766166);
                    }
                    graphics.fillRect(0, 10, 240, 30);
                    if (state[4] == 2) {
                        graphics.setColor(RenderHost.hasBonus ? 8851731 : 1250303);
                    } else {
                        graphics.setColor(RenderHost.isSpecialLevel(state[32]) ? 8851731 : 1250303);
                    }
                    graphics.fillRect(0, 8, 240, 2);
                    graphics.fillRect(0, 40, 240, 2);
                    sprites[2].setCurrentIndex(1);
                    // The second caption replaces the first once state[57] has started counting
                    // past 5000 ms.
                    if (state[57] < 1) {
                        sprites[2].drawText(graphics, string2, state[42], 25, 6);
                    } else {
                        sprites[2].drawText(graphics, string, state[42], 25, 6);
                    }
                    state[43] = SpriteSheet.maxLineWidth;
                    // Bit 3 of frameCounter2 blinks the prompt: 8 frames shown, 8 hidden.
                    if ((RenderHost.frameCounter2 & 8) == 0) {
                        RenderHost.drawPopup(graphics, texts[365], 1, true, 120, 290, 0, 75, 0);
                    }
                }
            }
            RenderHost.drawScene(RenderHost.screenGraphics);
            RenderHost.screenGraphics.translate(-RenderHost.shakeX, -RenderHost.shakeY);
            if (state[58] != 0) {
                RenderHost.screenGraphics.translate(state[58], 0);
            }
        }
        // applyResult(7) is always applied first, then one of 5..10 on top.
        if (n == 8) {
            RenderHost.setLevelIndex(7);
            // Total elapsed seconds over all rounds, each 30 s. Round 2 with state[8] = 12500
            // gives 30 - 12 + 30 = 48.
            int seconds = 30 - state[8] / 1000 + (state[5] - 1) * 30;
            // A tie, or state[6] below state[7], gets result 5 whatever the time. Otherwise the
            // first of level bytes 11..14 not below the time picks 10 down to 7, and slower than
            // all gives 6.
            if (state[6] <= state[7]) {
                RenderHost.setLevelIndex(5);
            } else if (seconds <= (RenderHost.levelData[9][11 + 17 * RenderHost.levelIndex] & 255)) {
                RenderHost.setLevelIndex(10);
            } else if (seconds <= (RenderHost.levelData[9][12 + 17 * RenderHost.levelIndex] & 255)) {
                RenderHost.setLevelIndex(9);
            } else if (seconds <= (RenderHost.levelData[9][13 + 17 * RenderHost.levelIndex] & 255)) {
                RenderHost.setLevelIndex(8);
            } else if (seconds <= (RenderHost.levelData[9][14 + 17 * RenderHost.levelIndex] & 255)) {
                RenderHost.setLevelIndex(7);
            } else {
                RenderHost.setLevelIndex(6);
            }
            if (RenderHost.gameMode == 0) {
                // Only in gameMode 0; both totals get twice the target values.
                RenderHost.totalScore += RenderHost.getTargetTime() << 1;
                RenderHost.totalBonus += RenderHost.getTargetScore() << 1;
            }
        }
        if (n == 3) {
            // After release, setup (0) must run again before update or draw, since both index
            // these arrays.
            state = null;
            achievementFlags = null;
            RenderHost.cellValues = null;
        }
    }


    public static final void updatePlayerState() {
        switch (state[2]) {
            case 1:
                // Slot 47 == 0 gates every attack; once slot 47 is 1 the fighter can only move or
                // idle (animation 27).
                if ((keyState & 32) != 0 || (keyState & 262144) != 0 || (keyState & 64) != 0) {
                    if (state[47] == 0) {
                        // Combo register: each attack shifts in a nibble of 5 and keeps only the
                        // last three nibbles (mask 4095). Three attacks in a row give 0x555 =
                        // 1365, which becomes state 32 with animation 14, as for the enemy, and
                        // clears the register. Any other attack type must reset slot 11 to 0 or
                        // the count carries over.
                        state[11] <<= 4;
                        state[11] |= 5;
                        state[11] &= 4095;
                        state[12] = 1000;
                        state[2] = 8;
                        if (state[11] == 1365) {
                            state[2] = 32;
                            setFighterAnim(0, 14, false);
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
                    vibrationEnabled = true;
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
                vibrationEnabled = false;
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
        if (state[27] == 0 && !vibrationEnabled) {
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
                SpriteSheet.spriteFrames[0] = 3;
                SpriteSheet.spriteFrames[0] = 3;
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


    public static final void drawHealthBars(Graphics g)
    {
        // When state[6] is below 20 and state[1] is odd, the left bar is skipped, so a low bar
        // blinks. It never blinks while phase is 17.
        if(state[6] < 20 && (state[1] & 1) != 0 && phase != 17) {
		//nothing
        } else if( state[6] > 0 ) {
		sprites[70].drawTileFrames(g, 0, 0, 3, 0, 0, 0);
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
                sprites[70].drawTileFrames(g, 1, 80 + 75, 3, 0, 0, 0);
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
                sprites[70].drawTileFrames(g, 1, 80 + 75, 3, 0, 0, 0);
                g.setColor( 0 );
                g.fillRect(75 + 80 + 2, 5, 81, 14);
            }
            if(state[6] <= 0) {
                sprites[70].drawTileFrames(g, 0, 0, 3, 0, 0, 0);
                g.setColor(0);
                g.fillRect(2, 5, 81, 14);
            }
        }
    }


    public static final void characterSelect(int mode)
    {
        if(mode == 0) {
            hasBonus = false;
            state = new int[1];
            avatar = 0;
            sprites[25].initSprite(0, 1, true);
            sprites[23].initSprite(1, 1, true);
            sprites[6].initSprite(2, 12, true);
            sprites[23].buildImages(avatar, 0, -1, -1);
            setSoftKeys(0, 1);
        }
        if(mode == 1) {
            if((keyState & 0x8010) != 0) {
                // The current avatar's cached frames are dropped before switching, so only one
                // avatar's cache is held at a time.
                for(int l1 = 0; l1 < sprites[23].moduleCount; l1++) {
                    if(sprites[23].frameImages[avatar][l1] != null) {
                        sprites[23].frameImages[avatar][l1] = null;
                    }
                }

                // Moving left wraps from 0 to 5. The six avatars are indices 0 to 5.
                avatar--;
                if(avatar < 0) {
                    avatar = 5;
                }
                sprites[23].buildImages(avatar, 0, -1, -1);
                // The music is requeued only if more than 36 s have passed since lastUpdateTime.
                if(System.currentTimeMillis() - lastUpdateTime > 36000L) {
                    queueMusic(4, 0);
                }
                refreshSelection();
            } else if((keyState & 0x10040) != 0) {
                for(int i2 = 0; i2 < sprites[23].moduleCount; i2++) {
                    if(sprites[23].frameImages[avatar][i2] != null) {
                        sprites[23].frameImages[avatar][i2] = null;
                    }
                }

                avatar++;
                avatar %= 6;
                sprites[23].buildImages(avatar, 0, -1, -1);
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
            sprites[14].drawTileFrames( screenGraphics, 0, 120, 0, 0, 0, 0);
            if(hasBonus) {
                sprites[13].drawTileFrames(screenGraphics, 2, 120+50, 67, 0, 0, 0);
            } else {
                sprites[13].drawTileFrames(screenGraphics, 3, 120+50, 67, 0, 0, 0);
            }
            if(gameMode == 0) {
                // Each avatar has two best-time slots, avatar*2 and avatar*2+1; avatar 3 uses
                // slots 6 and 7.
                int j2 = getBestTime(avatar * 2);
                int k2 = getBestTime(avatar * 2 + 1);
                if(j2 > 0) {
                    sprites[13].drawTileFrames(screenGraphics, 9, 0, 24, 0, 0, 0);
                }
                if(k2 > 0) {
                    sprites[13].drawTileFrames(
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
                sprites[25 + avatar].setCurrentIndex(0);
                sprites[25 + avatar].drawSprite(screenGraphics, 0, 57 + shakeX, 180 + 10 + shakeY, 0, 0, 0);
                sprites[25 + avatar].advanceSprite(0, animateFlag);
                sprites[23].setCurrentIndex(0 + avatar);
                sprites[23].drawSprite(screenGraphics, 1, 57 + shakeX, 180 + 10 + shakeY, 0, 0, 0);
                sprites[23].advanceSprite(1, animateFlag);
            }
            sprites[1].setCurrentIndex(3);
            sprites[1].drawText(screenGraphics, texts[366 + avatar], 180, 151, 3);
            screenGraphics.setColor(0x141c5d);
            screenGraphics.fillRect(3, 200 + 4, 234, 111);
            sprites[13].drawTileFrames(screenGraphics, 1, 120, 320, 0, 0, 0);
            screenGraphics.setColor(0xe3eef6);
            screenGraphics.fillRect(12, 179, 218, 105);
            sprites[13].drawTileFrames( screenGraphics, 6, 130, 236, 0, 0, 0);
            sprites[2].setCurrentIndex(1);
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
            sprites[6].advanceSprite(2, animateFlag);
            sprites[6].drawSprite(screenGraphics, 2, 230, 119, 0, 0, 0);
            sprites[6].drawSprite(screenGraphics, 2, 10, 119, 1, 0, 0);
            drawSoftKeys(screenGraphics, true);
        }
        // Leaving the screen drops the shown avatar's cache and the state array before collecting
        // garbage.
        if(mode == 3) {
            for( int l = 0; l < sprites[23].moduleCount; l++ )
                if( sprites[23].frameImages[ avatar ][ l ] != null )
                    sprites[23].frameImages[ avatar ][ l ] = null;
            state = null;
            System.gc();
        }
    }


    public static final void refreshSelection()
    {
        sprites[23].initSprite(1, 1, true);
        sprites[25 + avatar].initSprite(0, 1, true);
        // Avatars 1, 4 and 5 set hasBonus and use animation 13; all others use 12, matching the
        // setup for avatar 0 in characterSelect.
        if(avatar != 1 && avatar != 4 && avatar != 5) {
            hasBonus = false;
            sprites[6].initSprite(2, 12, true);
        } else {
            hasBonus = true;
            sprites[6].initSprite(2, 13, true);
        }
    }


    public static final boolean isUnlocked(int l)
    {
        // Every avatar counts as unlocked, so the isUnlocked checks in characterSelect always
        // pass.
        return true ;
    }


    public static final void campaignMenu(int mode)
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
                        loaderState = 11;
                        loadingGame = false;
                        loaderLevel = levelIndex;
                        enqueueCommand(0);
                        enqueueCommand(73);
                        count = 0;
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
                sprites[1].setCurrentIndex(0);
                sprites[1].drawWrappedText(screenGraphics, texts[22], 120, 100, 240, -1, -1, 17, 0, true);
            } else if(counter == 2) {
                sprites[3].setCurrentIndex(0);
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

 
    public static final void loaderScreen(int i)
    {
        if(i == 0) {
            fadeTicks = 12;
            setSoftKeys(-1, -1);
            cursor = 0;
            stopPlayer();
            bytePos = 0;
            if(loaderState != 0 && menuChoice != 52) {
                sprites[6].initSprite(0, 14, true);
            }
            state = null;
            stopMusic();
            System.gc();
        }
        if(i == 1) 
        {
            if(isPaused) {
                if(loaderStep()) {
                    startLoader();
                    hasQueuedCommands();
                }
                loaderDrawn = false;
            } else if(cursor < 31) {
                boolean flag5 = loaderStep();
                if(loaderState == 0 && flag5) {
                    cursor = 31;
                } else {
					cursor++;
                }
            } else if(!loadingGame || (keyState & 0x41020) != 0) {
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
                if( sprites[ 15 ] != null && loaderState != 0 )
                    sprites[ 15 ].drawTileFrames( screenGraphics, 0, 0, 0, 0, 0, 0 );
				
                if(loaderDrawn && loaderState != 0 && (cursor < 31 || !loadingGame)) 
                {
                    sprites[1].setCurrentIndex(0);
                    sprites[1].drawText(screenGraphics, texts[71], 120, 100, 3);
                    String s2;
                    String s3;
                    if(loadingGame) {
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
                        sprites[1].setCurrentIndex(2);
                    }
                    if(sprites[1] != null) {
                        sprites[1].drawText(screenGraphics, s2, 120, 140, 3);
                    }
                    if(cursor <= 15) 
                    {
                        // The icon sweeps left to right while cursor is 0 to 15: x runs from -20
                        // to 250 in 18 px steps. The clip hides the banner left of the icon.
                        int j2 = 0 + 18 * cursor - 20;
                        screenGraphics.setClip(j2, 129, 240 - j2, 22);
                        sprites[15].drawTileFrames(screenGraphics, 0, 0, 0, 0, 0, 0);
                        screenGraphics.setClip(0, 0, 240, 320);
                        sprites[6].drawSprite(screenGraphics, 0, j2, 140, 0, 0, 0);
                        sprites[6].advanceSprite(0, animateFlag);
                        screenGraphics.setClip(0, 0, 240, 320);
                    } else 
                    {
                        sprites[1].setCurrentIndex(1);
                        sprites[1].drawText(screenGraphics, s3, 120, 180, 3);
                        int k2;
                        // For cursor 16 to 30 the sweep runs back: x goes from 232 down to -20.
                        // The banner is redrawn only while x is positive.
                        if((k2 = 0 + 18 * (30 - cursor) - 20) > 0) 
                        {
                            screenGraphics.setClip(0, 149 + 20, k2, 22);
                            sprites[15].drawTileFrames(screenGraphics, 0, 0, 0, 0, 0, 0);
                        }
                        screenGraphics.setClip(0, 0, 240, 320);
                        sprites[6].drawSprite(screenGraphics, 0, k2, 180, 1, 0, 0);
                        sprites[6].advanceSprite(0, animateFlag);
                    }
                    if(sprites[1] != null) {
                        sprites[1].setCurrentIndex(0);
                    }
                }
                if(cursor >= 31 && loadingGame) {
                    drawTitle(screenGraphics, texts[103 + level]);
                    sprites[3].lineSpacing = 5;
                    sprites[3].setCurrentIndex(0);
                    sprites[3].drawWrappedText(screenGraphics, texts[111 + level], 120, 170, 230, -1, -1, 3, 0, true);
                }
                // The prompt is hidden for 2 of every 12 frames, so it blinks.
                if(cursor >= 31 && loadingGame && frameCounter2 % 12 > 1) {
                    setSoftKeys(0, -1);
                    sprites[3].setCurrentIndex(1);
                    sprites[3].drawText(screenGraphics, texts[365], 120, 301, 33);
                }
                if(cursor >= 30 && loadingGame) {
                    drawSoftKeys(screenGraphics, false);
                }
                // loaderDrawn is set only after a full draw, so the level banner above first shows on
                // the following frame. The input pass clears it while isPaused.
                loaderDrawn = true;
            } else 
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                if(sprites[74] != null) {
                    sprites[74].drawTileFrames(screenGraphics, 0, 120, 158, 0, 0, 0);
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


    public static final void splashScreen(int i)
    {
        if(i == 0) {
            splashFrames = 0;
            splashStart = System.currentTimeMillis();
            sprites[74].initSprite(0, 0, false);
            sprites[6].initSprite(1, 14, true);
            System.currentTimeMillis(); 
        }
        // The screen leaves only after the animation ends and more than 6 s have passed since
        // entry.
        if(i == 1 && sprites[74].isSpriteFinished(0) && System.currentTimeMillis() - splashStart > 6000L) 
		{
            loaderState = 1;
            loadingGame = false;
            loaderLevel = levelIndex;
            menuChoice = 1;
            enqueueCommand(0);
            initBuffers();
            loadRecords();
            // A languageCode of -1 queues command 86 instead of loading texts. The matching
            // loadDefaultTexts() call runs on leaving.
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
            // is capped at 240.
            int j = (240 * splashFrames) / 30;
            screenGraphics.setClip(0, 0, j > 240 ? 240 : j, 320);
            sprites[74].drawSprite(screenGraphics, 0, 120, 158, 0, 0, 0);
            sprites[74].advanceSprite(0, animateFlag);
            screenGraphics.setClip(0, 0, 240, 320);
            sprites[6].drawSprite(screenGraphics, 1, j, 158, 0, 0, 0);
            sprites[6].advanceSprite(1, animateFlag);
            splashFrames++;
        }
        if(i == 3) {
            if( languageCode == -1 ) {
                loadDefaultTexts();
            }
            AppHost.init(GloftBFWH.instance);
        }
    }


    public static final void welcomeScreen(int mode)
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
            sprites[15].drawTileFrames(screenGraphics, 0, 0, 0, 0, 0, 0);
            screenGraphics.setClip(0, 10, 240, 296);
            drawScrollText(screenGraphics, 120, 10, creditsOffset);
            screenGraphics.setClip(0, 0, 240, 320);
            drawSoftKeys(screenGraphics, false);
        }
        if(mode == 3) {
            collectGarbage();
        }
    }


    public static final void titleMenu(int mode)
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
                addMenuItem(texts[13], 52, 3);
                sprites[12].initSprite(132 + 264, 2, true);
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
                        // Besides queuing the command, this sets counter for campaignMenu: 0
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
                            count = 0;
                            loaderState = 11;
                            loadingGame = false;
                            loaderLevel = levelIndex;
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
            sprites[7].drawTileFrames( screenGraphics, 7, 120, 120 + 40 + (showIntro ? 0 : 27), 0, 0, 0);
            if(!showIntro) {
                drawRgbBlock(screenGraphics, 0, 27, 240, 293, 0x7fffffff);
                drawTitle( screenGraphics, texts[ 35 ] );
            }
            sprites[7].drawTileFrames(screenGraphics, 0, 120, 25, 0, 0, 0);
            // The intro prompt shows on 5 of every 10 frames.
            if(showIntro && frameCounter2 % 10 < 5) {
                sprites[1].setCurrentIndex(0);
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


	public static final void freePlayMenu(int eventType) {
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
                addMenuItem(texts[103 + i], i, type);
            }
            hitCount = 8;
            // A ninth entry appears once stateE is nonzero or cheats are on. hitCount grows to 9
            // so the cursor wraps over it. The entry shows type 2 only while stateE is 1.
            if ((stateE != 0) || cheatEnabled) {
                hitCount++;
                addMenuItem(texts[439], 8, (stateE == 1 ? 2 : 0));
            }
            refreshMenu(menuCursor);
            sprites[8].initSprite(0, 3, true);
            sprites[8].initSprite(1, 4, true);
            sprites[12].initSprite(396, 2, true);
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
            sprites[1].setCurrentIndex(0);
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[9]);
            // Entry 8 uses text 439 and description 118. The others use 103 and 111 plus the
            // cursor.
            sprites[1].drawText(screenGraphics, new StringBuffer().append("^1").append(texts[menuCursor == 8 ? 439 : (103 + menuCursor)]).toString(), 120, 130, 3);
            if (cursorOrder[menuCursor] == 2) {
                sprites[12].drawSprite(screenGraphics, 396, 120, 151, 0, 0, 0);
                sprites[12].advanceSprite(396, animateFlag);
            } else if (cursorOrder[menuCursor] == 1) {
                sprites[12].drawTileFrames(screenGraphics, 0, 120, 151, 0, 0, 0);
                setSoftKeys(-1, 1);
            }
            sprites[3].lineSpacing = 1;
            sprites[3].setCurrentIndex(0);
            sprites[3].drawWrappedText(screenGraphics, texts[menuCursor == 8 ? 118 : (111 + menuCursor)], 120, 230, 230, -1, -1, 3, 0, true);
            sprites[8].drawSprite(screenGraphics, 0, 20, 130, 0, 0, 0);
            sprites[8].advanceSprite(0, animateFlag);
            sprites[8].drawSprite(screenGraphics, 1, 220, 130, 0, 0, 0);
            sprites[8].advanceSprite(1, animateFlag);
            // Restores the full 240 by 320 clip.
            screenGraphics.setClip(0, 0, 240, 320);
            sprites[1].setCurrentIndex(1);
            sprites[1].setCurrentIndex(0);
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
        // With the array of 10 made by freePlayMenu there is room for six entries.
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


	public static final void arcadeMenu(int eventType) {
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
                addMenuItem(texts[103 + bulletSlots[i]], i, type);
            }
            refreshMenu(menuCursor);
            needsRedraw = true;
            sprites[8].initSprite(0, 3, true);
            sprites[8].initSprite(1, 4, true);
            sprites[12].initSprite(396, 2, true);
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
            sprites[1].setCurrentIndex(0);
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[10]);
            sprites[1].drawText(screenGraphics, new StringBuffer().append("^1").append(texts[103 + bulletSlots[menuCursor]]).toString(), 120, 150, 3);
            if (cursorOrder[menuCursor] == 2) {
                sprites[12].drawSprite(screenGraphics, 396, 120, 171, 0, 0, 0);
                sprites[12].advanceSprite(396, animateFlag);
            } else if (cursorOrder[menuCursor] == 1) {
                sprites[12].drawTileFrames(screenGraphics, 0, 120, 171, 0, 0, 0);
                setSoftKeys(-1, 1);
            }
            sprites[1].drawText(screenGraphics, new StringBuffer().append("~1").append(texts[8]).toString(), 120, 90, 3);
            // Entry 2 shows its stored best divided by 10, so 1234 shows as 123. Entries 1 and 2
            // also get the " M" suffix.
            String scoreStr = formatNumber(menuCursor == 2 ? bestScores[menuCursor] / 10 : bestScores[menuCursor], 3, texts[525]);
            scoreStr = new StringBuffer().append("~2").append(scoreStr).append("~").append(0).append((menuCursor != 3) && (menuCursor != 0) ? " M" : "").toString();
            sprites[1].drawText(screenGraphics, scoreStr, 120, 115, 3);
            sprites[3].setCurrentIndex(0);
            sprites[3].drawWrappedText(screenGraphics, texts[111 + bulletSlots[menuCursor]], 120, 230, 230, -1, -1, 3, 0, true);
            sprites[8].drawSprite(screenGraphics, 0, 20, 150, 0, 0, 0);
            sprites[8].advanceSprite(0, animateFlag);
            sprites[8].drawSprite(screenGraphics, 1, 220, 150, 0, 0, 0);
            sprites[8].advanceSprite(1, animateFlag);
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


	public static final void appHostScreen(int eventType) {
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


	public static final void appHostPrompt(int eventType) {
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
            sprites[1].drawWrappedText(screenGraphics, texts[363], 120, 65, 215, -1, -1, 3, 0, true);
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
            sprites[dialogIndex].setCurrentIndex(0);
            drawScrollText(screenGraphics, 120, 37, dialogIndex);
            screenGraphics.setClip(0, 0, 240, 320);
            drawSoftKeys(screenGraphics, false);
        }
        if (eventType == 3) {
            collectGarbage();
        }
    }


	public static final void soundPrompt(int eventType) {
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
                        musicOn = true;
                        hasQueuedCommands();
                        break;
                    case 1:
                        musicOn = false;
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
            sprites[15].drawTileFrames(screenGraphics, 0, 0, 0, 0, 0, 0);
            sprites[1].setCurrentIndex(0);
            sprites[1].drawText(screenGraphics, texts[42], 120, 120, 17);
            drawMenu(screenGraphics, sprites[1], 120, 190, 30);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            clearMenu();
        }
    }


	public static final void exitConfirm(int eventType) {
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
                        // Flips bit 0 of flags2; the input reset below keeps a repaint before the
                        // run loop stops from flipping it back.
                        break;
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
            sprites[1].setCurrentIndex(0);
            sprites[1].drawWrappedText(screenGraphics, texts[41], 120, 95, 215, -1, -1, 17, 0, true);
            drawMenu(screenGraphics, sprites[1], 120, 185, 30);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            clearMenu();
        }
    }


	public static final void optionsMenu(int eventType) {
        if (eventType == 0) {
            initMenu(-1, 1, 0);
            addMenuItem(musicOn ? texts[29] : texts[30], 0, true);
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
                        musicOn = !musicOn;
                        stopPlayer();
                        queueMusic(4, 0);
                        // Relabels the entry in place so the change shows without rebuilding the
                        // menu.
                        menuLabels[menuCursor] = musicOn ? texts[29] : texts[30];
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


	public static final void recordsScreen(int eventType) {
        if (eventType == 0) {
            state = new int[11];
            sprites[8].initSprite(0, 1, true);
            sprites[8].initSprite(1, 2, true);
            sprites[8].initSprite(2, 3, true);
            sprites[8].initSprite(3, 4, true);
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
            sprites[1].setCurrentIndex(0);
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[11]);
            int top = 1;
            if (state[0] == 3) {
                drawSubtitle(screenGraphics, texts[10]);
                // On page 3 the offset is always 0, so all four rows are drawn.
                for (int i = 0; (i < (4 - state[1])) && (i < 4); i++) {
                    sprites[1].setCurrentIndex(0);
                    sprites[1].drawText(screenGraphics, texts[103 + bulletSlots[(i + state[1])]], 120, 132 + i * 42, 3);
                    String str = "";
                    if ((bulletSlots[(i + state[1])] == 4) || (bulletSlots[i + state[1]] == 3))
                        str = " ~0M";
                    int score = bestScores[(i + state[1])];
                    // Slot value 4 shows its best divided by 10. Values 3 and 4 get the " M"
                    // suffix.
                    if (bulletSlots[(i + state[1])] == 4)
                        score /= 10;
                    str = new StringBuffer().append("").append(formatNumber(score, 3, texts[525])).append(str).toString();
                    sprites[1].setCurrentIndex(2);
                    sprites[1].drawText(screenGraphics, str, 120, (132 + i * 42 + 19), 3);
                }
                // Since page 3 always shows all four rows at once, its down marker is never drawn.
                if ((state[1] + 4) >= 4)
                    top = 0;
            } else {
                drawSubtitle(screenGraphics, texts[43 + state[0]]);
                for (int i = 0; (i < 6 - state[1]) && (i < 4); i++) {
                    sprites[1].setCurrentIndex(0);
                    sprites[1].drawText(screenGraphics, texts[56 + i + state[1]], 120, 132 + i * 42, 3);
                    sprites[1].setCurrentIndex(2);
                    // Each of pages 0 to 2 owns six costs. For example, page 2 at offset 1, row 3
                    // reads levelCosts[2*6+3+1] = levelCosts[16].
                    sprites[1].drawText(screenGraphics, formatNumber(levelCosts[(state[0] * 6 + i + state[1])], 3, texts[525]), 120, (132 + i * 42 + 19), 3);
                }
                if ((state[1] + 4) >= 6)
                    top = 0;
            }
            // The up marker shows while scrolled. Both animations advance even when hidden, which
            // keeps them in step.
            if (state[1] > 0)
                sprites[8].drawSprite(screenGraphics, 0, 120, 122, 0, 0, 0);
            sprites[8].advanceSprite(0, animateFlag);
            if (top != 0)
                sprites[8].drawSprite(screenGraphics, 1, 120, 286, 0, 0, 0);
            sprites[8].advanceSprite(1, animateFlag);
            drawSoftKeys(screenGraphics, true);
        }
        if (eventType == 3) {
            sprites[1].setCurrentIndex(0);
            state = null;
        }
    }


	/**
	 * Draws a subtitle at y 95 between two marker animations at x 20 and 220, advancing both.
	 */
	public static final void drawSubtitle(Graphics g, String str) {
        sprites[1].setCurrentIndex(1);
        sprites[1].drawText(g, str, 120, 95, 3);
        sprites[8].drawSprite(g, 2, 20, 95, 0, 0, 0);
        sprites[8].advanceSprite(2, animateFlag);
        sprites[8].drawSprite(g, 3, 220, 95, 0, 0, 0);
        sprites[8].advanceSprite(3, animateFlag);
    }


	public static final void difficultyMenu(int eventType) {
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
            addMenuItem(texts[45], 2, unavailableFlag);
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
                    loaderState = 11;
                    loadingGame = false;
                    loaderLevel = levelIndex;
                    enqueueCommand(0);
                    enqueueCommand(73);
                    count = 0;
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


	public static final void levelSelectMenu(int eventType) {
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


    /**
     * New game prompt. state[0] is 0 while the two-item menu is shown and 1 once a new game has
     * been started. The update step clears all key fields on every call, so one press is never
     * handled twice.
     */
    public static final void resetConfirm(int dir)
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
                            musicOn = false;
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
            keyState = heldFrames = heldKeys = releasedKeys = 0;
            needsRedraw = true;
        }
        // Drawing is skipped unless needsRedraw is set, but the update step sets it on every call.
        if(dir == 2 && needsRedraw)
        {
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[19]);
            if(state[0] == 0)
            {
                sprites[1].setCurrentIndex(0);
                sprites[1].drawWrappedText(screenGraphics, texts[21], 120, 95, 215, -1, -1, 17, 0, true);
                drawMenu(screenGraphics, sprites[1], 120, 215, 30);
            }
            else
            {
                sprites[1].setCurrentIndex(0);
                sprites[1].drawWrappedText(screenGraphics, texts[23], 120, 160, 215, -1, -1, 17, 0, true);
            }
            drawSoftKeys(screenGraphics, true);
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
    public static final void helpScreen(int dir)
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
            keyState = heldFrames = heldKeys = releasedKeys = 0;
        }
        if(dir == 2)
        {
            sprites[1].setCurrentIndex(0);
            drawBackground(screenGraphics);
            drawTitle(screenGraphics, texts[14]);
            sprites[1].drawText(screenGraphics, new StringBuffer().append("^1").append(texts[103 + menuCursor]).toString(), 120, 130, 3);
            sprites[8].drawSprite(screenGraphics, 0, 20, 130, 0, 0, 0);
            sprites[8].advanceSprite(0, animateFlag);
            sprites[8].drawSprite(screenGraphics, 1, 220, 130, 0, 0, 0);
            sprites[8].advanceSprite(1, animateFlag);
            sprites[2].setCurrentIndex(0);
            sprites[3].setCurrentIndex(0);
            // lineSpacing is set on a shared sheet and left in place after this call.
            sprites[3].lineSpacing = 5;
            sprites[3].drawWrappedText(screenGraphics, texts[111 + menuCursor], 120, 230, 230, -1, -1, 3, 0, true);
            drawSoftKeys(screenGraphics, true);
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
    public static final void introAndResultsScreen(int dir)
    {
        if(dir == 0)
        {
            resultsOffsetY = 0;
            System.currentTimeMillis();
            sprites[17].initSprite(0, 0, false);
            sprites[17].initSprite(1, 1, false);
            sprites[17].initSprite(2, 2, true);
            sprites[9].initSprite(4, 1, false);
            sprites[8].initSprite(5, 0, true);
            // phase is set to 0 before the check below, so when bufferPos is 12 it becomes 0 and
            // the screen opens in phase 12.
            phase = 0;
            if(levelStarted)
            {
                queueMusic(3, 0);
                animationDelay = 3000;
                lastCheck = System.currentTimeMillis();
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
                    if(levelStarted)
                    {
                        // The intro holds phase 0 until animationDelay goes negative. Without the
                        // intro, the switch happens on the first update.
                        animationDelay -= (int)(System.currentTimeMillis() - lastCheck);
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
                        levelStarted = false;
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
                            bubbleFrame = 84;
                            break;
                        }
                        // The mask clears the sign bit, so the remainder is 0 to 2 and the comment
                        // index is 75 to 77.
                        bubbleFrame = 75 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
                        break;
                    }
                    if(isGameOver)
                    {
                        if(lives == 1)
                        {
                            bubbleFrame = 85;
                            break;
                        }
                        // Same masking as above, giving a comment index of 78 to 80. Exactly one
                        // life left uses comment 85.
                        bubbleFrame = 78 + ((random.nextInt() & 0x7fffffff) % 3 + 0);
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
                    animationDelay -= (int)(System.currentTimeMillis() - lastCheck);
                    if(animTicks++ >= 16)
                    {
                        delay = 0;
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
                                    resultsPage = 6;
                                    saveRecords();
                                } 
                                else
                                {
                                    resultsPage = 5;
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
                                keyState = heldFrames = heldKeys = releasedKeys = 0;
                            }
                        } 
                        else if(canContinue())
                        {
                            phase = 18;
                            setSoftKeys(0, -1);
                            resultsPage = 0;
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
                        keyState = heldFrames = heldKeys = releasedKeys = 0;
                    } 
                    else
                    {
                        phase = 18;
                        setSoftKeys(0, -1);
                        resultsPage = 0;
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
                                    beginLevel(levelNo, difficulty);
                                } 
                                else 
                                {
                                    beginLevel(levelNo, levelIndex);
                                }
                                break;

                            case 1:
                                // Same setup and queue (commands 0 then 2) as nst 1 below.
                                loaderState = 1;
                                loadingGame = false;
                                loaderLevel = levelIndex;
                                enqueueCommand(0);
                                enqueueCommand(2);
                                hasQueuedCommands();
                                break;
                        }
                        // Reset after any confirm, whichever action ran.
                        animateFlag = false;
                    }
                    keyState = heldFrames = heldKeys = releasedKeys = 0;
                    break;

                // Each confirm press either jumps the current page's count to its end value, so
                // the reveal completes at once, or moves on. nst then picks the queued commands; 0
                // stays on this screen.
                case 18:
                    if((keyState & 0x41020) != 0)
                    {

                        int nst = 0;

                        switch(resultsPage)
                        {
                            case 0:
                            case 4:
                                // 105 is where page 0's reveal ends. An earlier press only jumps
                                // stageIndex there.
                                if(stageIndex >= 105)
                                {
                                    boolean handled = false;
                                    if(resultsPage == 0)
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
                                        else if(bufferEight[chosen] == -3 || (chosen == 1 || chosen == 3 || chosen == 4 || chosen == 6) && flags[codeToIndex(chosen)] == 1)
                                        {
                                            handled = true;
                                            resultsPage = 4;
                                            coins = bufferEight[chosen] != -3 ? 97 : 99;
                                        }
                                    } 
                                    else if(resultsPage == 4)
                                    {
                                        // Leaving page 4 marks the unlock as seen (-3 becomes -1,
                                        // flag 1 becomes 2) and saves, so it shows only once.
                                        if(bufferEight[chosen] == -3)
                                        {
                                            bufferEight[chosen] = -1;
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
                                        if(frameCounter == -1)
                                        {
                                            handled = true;
                                            resultsPage = 1;
                                            // The page-1 title is text 56 + bonusCounter.
                                            // stageIndex restarts because each page counts from 0.
                                            coinCount = 56 + bonusCounter;
                                            stageIndex = 0;
                                        } 
                                        else
                                        {
                                            handled = true;
                                            beginLevel(level + 5, difficulty);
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
                                    recordSaved = totalBonus >= itemSlots[bonusCounter];
                                    if(recordSaved)
                                    {
                                        barA = 80;
                                        barB = 40;
                                    } 
                                    else
                                    {
                                        barA = 40;
                                        barB = 80;
                                    }
                                    headline = texts[366 + bonusFlag];
                                    infoText = "KEEP IT UP";
                                    resultsPage = 2;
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
                                    if(recordSaved)
                                    {
                                        gameMode2 = 1;
                                        updateMode();
                                        infoText = new StringBuffer().append(texts[93]).append(" ").append(texts[100]).toString();
                                    }
                                } 
                                else
                                {
                                    if(recordSaved)
                                    {
                                        gameMode2 = -1;
                                        gameMode2 = 3;
                                        bonusFlag = 6;
                                        saveRecords();
                                        infoText = new StringBuffer().append(texts[93]).append(" ").append(texts[101]).append(texts[102]).toString();
                                    }
                                }
                                // finishLevel() runs here only for a new unlock that did not set
                                // gameMode2 to 3.
                                if(recordSaved && gameMode2 != 3)
                                {
                                    finishLevel();
                                }
                                if(resultsPage != 6)
                                {
                                    resultsPage = 3;
                                    break;
                                }
                                break;

                            case 3:
                                if(gameMode2 == 3)
                                {
                                    beginLevel(level + 5, difficulty);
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
                                resultsPage = 7;
                                break;

                            case 7:
                                resultsPage = 5;
                                break;
                        }

                        // Every exit sets loaderState, clears loadingGame and copies levelIndex into
                        // loaderLevel before running the queue.
                        if(nst == 1)
                        {
                            loaderState = 1;
                            loadingGame = false;
                            loaderLevel = levelIndex;
                            enqueueCommand(0);
                            enqueueCommand(2);
                            hasQueuedCommands();
                        } 
                        else if(nst == 2)
                        {
                            loaderState = 11;
                            loadingGame = false;
                            loaderLevel = levelIndex;
                            enqueueCommand(0);
                            enqueueCommand(73);
                            count = 0;
                            hasQueuedCommands();
                        } 
                        else if(nst == 3)
                        {
                            loaderState = 1;
                            loadingGame = false;
                            loaderLevel = levelIndex;
                            enqueueCommand(0);
                            enqueueCommand(62);
                            hasQueuedCommands();
                        } 
                        else if(nst == 4)
                        {
                            loaderState = 1;
                            loadingGame = false;
                            loaderLevel = levelIndex;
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
                sprites[15].drawTileFrames(screenGraphics, 0, 0, 0 + shakeY, 0, 0, 0);
                if(phase != 18)
                {
                    sprites[13].drawTileFrames(screenGraphics, hasBonus ? 2 : 3, 120, 175, 0, 0, 0);
                    if(phase != 17)
                    {
                        // The low two bits of the clock give 0 to 3. XOR with 3 maps 0↔3 and 1↔2,
                        // so the two side sprites bob in opposite directions. Example: 1 on the
                        // left gives 2 on the right.
                        ammo = (int)System.currentTimeMillis() & 3;
                    }
                    else
                    {
                        ammo ^= 3;
                    }
                    sprites[17].drawSprite(screenGraphics, 0, 0, 236 + (phase == 18 ? 0 : ammo), 0, 0, 0);
                    sprites[17].advanceSprite(0, animateFlag);
                    ammo ^= 3;
                    sprites[17].drawSprite(screenGraphics, 1, 240, 236 + (phase == 18 ? 0 : ammo), 0, 0, 0);
                    sprites[17].advanceSprite(1, animateFlag);
                    // The middle sprite waits until the left one's animation is done.
                    if(sprites[17].isSpriteFinished(0) && phase != 18)
                    {
                        sprites[17].drawSprite(screenGraphics, 2, 120, 236, 0, 0, 0);
                        sprites[17].advanceSprite(2, animateFlag);
                    }
                }
                // Pages 3 and 5 have no title.
                if(phase != 18 || (resultsPage != 3 && resultsPage != 5))
                {
                    drawTitle(screenGraphics, texts[coinCount]);
                }
                if(phase != 18)
                {
                }
                else
                {
                    sprites[1].setCurrentIndex(0);
                    if(resultsPage == 0)
                    {
                        sprites[9].drawTileFrames(screenGraphics, 0, 162, 164 + shakeY, 0, 0, 0);
                        if(stageIndex < 105)
                        {
                            sprites[9].drawSprite(screenGraphics, 4, 162, 164 + shakeY, 0, 0, 0);
                            sprites[9].advanceSprite(4, animateFlag);
                        }
                        sprites[9].drawTileFrames(screenGraphics, 6, 162, 164 + shakeY, 0, 0, 0);
                    }
                    if(resultsPage == 0)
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
                        sprites[9].drawTileFrames(screenGraphics, 2, labelX + 17, 80 + shakeY, 0, 0, 0);
                        if(stageIndex <= 5)
                        {
                        }
                        else
                        {
                            if(gameMode == 0)
                            {
                                int scoreBonus = totalBonus;
                                if(stageIndex >= 25)
                                {
                                    sprites[1].measureText(new StringBuffer().append(texts[56 + bonusCounter]).append("~").append(1).append(" X ").append(formatNumber(scoreBonus, 3, ",")).toString());
                                    // Counts up from 0 over stageIndex 25 to 40. Multiplying
                                    // before dividing keeps the step. Example: bonus 300 at
                                    // stageIndex 30 shows 300 * 5 / 15 = 100.
                                    scoreBonus = stageIndex < 40 ? scoreBonus * (stageIndex - 25) / 15 : scoreBonus;
                                    sprites[1].setCurrentIndex(2);
                                    sprites[1].drawText(screenGraphics, new StringBuffer().append(texts[56 + bonusCounter]).append("~").append(1).append(" X ").append(formatNumber(scoreBonus, 3, ",")).toString(), 120 - SpriteSheet.maxLineWidth / 2, 115 + shakeY, 6);
                                }
                            }
                            screenGraphics.setColor(5801416);
                            screenGraphics.fillRect(0, 97, 240, 2);
                            int scoreTotal = score;
                            // This branch needs stageIndex > 5, so the count runs from score / 15
                            // at 6 up to the full score at 20.
                            scoreTotal = stageIndex < 20 ? scoreTotal * (stageIndex - 5) / 15 : scoreTotal;
                            sprites[1].setCurrentIndex(2);
                            sprites[1].drawText(screenGraphics, new StringBuffer().append("  ").append(texts[139]).append("~").append(1).append(" X ").append(formatNumber(scoreTotal, 3, ",")).toString(), labelX + 35, 80 + shakeY, 6);
                            sprites[1].setCurrentIndex(0);
                        }
                        drawMessage(screenGraphics, 120, 180);
                    }
                    else if(resultsPage == 1)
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
                            sprites[1].drawWrappedText(screenGraphics, stageIndex < 5 + stageLen ? texts[65].substring(0, stageIndex - 5) : texts[65], 120 - SpriteSheet.maxLineWidth / 2, 70 + resultsOffsetY + shakeY, 220, -1, -1, 6, 0, true);
                        }
                        if(stageIndex < 25)
                        {
                        }
                        else
                        {
                            int score = itemSlots[bonusCounter];
                            score = stageIndex < 40 ? score * (stageIndex - 25) / 15 : score;
                            sprites[1].setCurrentIndex(1);
                            sprites[1].drawText(screenGraphics, formatNumber(score, 3, ","), 120, 93 + resultsOffsetY + shakeY, 3);
                        }
                        if(stageIndex < 45)
                        {
                        }
                        else
                        {
                            int stageLen = texts[66].length();
                            sprites[1].setCurrentIndex(2);
                            sprites[1].measureText(texts[66]);
                            sprites[1].drawText(screenGraphics, stageIndex < 45 + stageLen ? texts[66].substring(0, stageIndex - 45) : texts[66], 120 - SpriteSheet.maxLineWidth / 2, 125 + resultsOffsetY + shakeY, 6);
                        }
                        if(stageIndex < 65)
                        {
                        }
                        else
                        {
                            int score = totalBonus;
                            score = stageIndex < 80 ? score * (stageIndex - 65) / 15 : score;
                            sprites[1].setCurrentIndex(1);
                            sprites[1].drawText(screenGraphics, formatNumber(score, 3, ","), 120, 148 + resultsOffsetY + shakeY, 3);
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
                            sprites[1].drawWrappedText(screenGraphics, totalBonus >= itemSlots[bonusCounter] ? texts[67] : texts[68], 120, 198 + resultsOffsetY + shakeY, 220, -1, -1, 3, 0, true);
                        }
                        if(stageIndex < 110)
                        {
                        }
                        else
                        {
                            int stageLen = texts[69].length();
                            sprites[1].setCurrentIndex(2);
                            sprites[1].measureText(texts[69]);
                            sprites[1].drawText(screenGraphics, stageIndex < 110 + stageLen ? texts[69].substring(0, stageIndex - 110) : texts[69], 120 - SpriteSheet.maxLineWidth / 2, 243 + resultsOffsetY + shakeY, 6);
                        }
                        if(stageIndex < 130)
                        {
                        }
                        else
                        {
                            int scoreTotal = bonus;
                            scoreTotal = stageIndex < 145 ? scoreTotal * (stageIndex - 130) / 15 : scoreTotal;
                            sprites[1].setCurrentIndex(1);
                            sprites[1].drawText(screenGraphics, formatNumber(scoreTotal, 3, ","), 120, 266 + resultsOffsetY + shakeY, 3);
                        }
                        if(stageIndex < 100 || totalBonus < itemSlots[bonusCounter])
                        {
                        }
                        else
                        {
                            moveSnow();
                            drawSnow(screenGraphics);
                        }
                    }
                    else if(resultsPage == 2)
                    {
                        // Two growing bars compare the result against the target
                        sprites[1].setCurrentIndex(hasBonus ? 1 : 0);
                        // Bars grow 2 pixels per update up to barA and barB. Example: barA 80 is
                        // full at stageIndex 40.
                        int barHeightA = stageIndex * 2 >= barA ? barA : stageIndex * 2;
                        int barHeightB = stageIndex * 2 >= barB ? barB : stageIndex * 2;
                        sprites[1].drawText(screenGraphics, texts[88], 90, 220 - barHeightA - 30, 3);
                        // The two labels and bars swap text and fill colours when hasBonus is set.
                        sprites[1].setCurrentIndex(hasBonus ? 0 : 1);
                        sprites[1].drawText(screenGraphics, headline, 150, 220 - barHeightB - 30, 3);
                        screenGraphics.setColor(hasBonus ? 16341080 : 5801416);
                        screenGraphics.fillRect(75, 220 - barHeightA, 30, barHeightA);
                        screenGraphics.setColor(hasBonus ? 5801416 : 16341080);
                        screenGraphics.fillRect(135, 220 - barHeightB, 30, barHeightB);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(50, 80, 2, 140);
                        screenGraphics.fillRect(50, 220, 140, 2);
                        if(stageIndex < 40 || !recordSaved)
                        {
                        }
                        else
                        {
                            moveSnow();
                            drawSnow(screenGraphics);
                        }
                    }
                    else if(resultsPage == 3)
                    {
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(screenGraphics, infoText, 120, 160, 240, -1, -1, 3, 0, true);
                        if(recordSaved)
                        {
                            moveSnow();
                            drawSnow(screenGraphics);
                        }
                    }
                    else if(resultsPage == 6)
                    {
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(screenGraphics, texts[95], 120, 160, 240, -1, -1, 3, 0, true);
                        moveSnow();
                        drawSnow(screenGraphics);
                    }
                    else if(resultsPage == 7)
                    {
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(screenGraphics, texts[94], 120, 160, 240, -1, -1, 3, 0, true);
                        moveSnow();
                        drawSnow(screenGraphics);
                    }
                    else if(resultsPage == 5)
                    {
                        sprites[25 + avatar].drawSprite(screenGraphics, 7, 68, 301, 0, 0, 0);
                        sprites[25 + avatar].advanceSprite(7, animateFlag);
                        sprites[23].drawSprite(screenGraphics, 6, 68, 301, 0, 0, 0);
                        sprites[23].advanceSprite(6, animateFlag);
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(screenGraphics, texts[440], 120, 85, 240, -1, -1, 3, 0, true);
                        sprites[1].drawWrappedText(screenGraphics, texts[441], 170, 180, 120, -1, -1, 3, 0, true);
                        moveSnow();
                        drawSnow(screenGraphics);
                    }
                    else if(resultsPage == 4)
                    {
                        // lineSpacing is set to 2 for this block and put back to 0, because sheet
                        // 1 is shared with every other page.
                        sprites[1].lineSpacing = 2;
                        sprites[1].setCurrentIndex(0);
                        sprites[1].drawWrappedText(screenGraphics, new StringBuffer().append(texts[96]).append(" ").append(texts[103 + chosen]).append(" ").append(texts[coins]).toString(), 120, 160, 236, -1, -1, 3, 0, true);
                        sprites[1].lineSpacing = 0;
                        moveSnow();
                        drawSnow(screenGraphics);
                    }
                    sprites[3].setCurrentIndex(1);
                    // Blinking prompt
                    if(stageIndex % 12 > 1)
                    {
                        sprites[3].drawText(screenGraphics, texts[365], 120, 301, 33);
                    }
                    screenGraphics.setColor(17047);
                    screenGraphics.fillRect(0, 305, 240, 15);
                }
            }
            drawScene(screenGraphics);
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



   /**
    * Six slots, with state in bufferSix. -2 and -3 cannot be confirmed. -3 plays sprite 0 and then
    * turns into -1. advanceLevelStep sets 0 on first entry and 1 once cleared. count 0 is the slot
    * grid and 1 the detail view.
    */
   public static final void campaignMap(int stage) {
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

               // advanceLevelStep stores level as the stepGames value minus 5, so adding 5
               // restores it.
               beginLevel(level + 5, defaultLevel);
            }
         } else if((keyState & 8192) != 0) {
            if(count == 0) {
               loaderState = 1;
               loadingGame = false;
               loaderLevel = levelIndex;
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
            leftSoftKey = 0;
         } else {
            leftSoftKey = -1;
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
    * take levels from stepGames, step itemPrices[slot] is level 7, and the step after that ends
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
            // reads stepGames[5] and stepLevels[5 * 3 + difficulty].
            int offset = 0;

            for(int i = 0; i < bonusCounter; ++i) {
               offset += itemPrices[i];
            }

            // Past the end of stepGames, paused4 is set and level is left as it was.
            if(offset + frameCounter >= stepGames.length) {
               paused4 = true;
            }

            if(frameCounter != -1 && !paused4) {
               level = stepGames[offset + frameCounter] - 5;
               defaultLevel = (byte)(stepLevels[(offset + frameCounter) * 3 + difficulty] - 1);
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


   public static final void languageMenu(int stage) {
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
         ballGame(stage);
      } else if(commandQueue[levelKind] == 5) {
         rhythmGame(stage);
      } else if(commandQueue[levelKind] == 7) {
         mazeGame(stage);
      } else if(commandQueue[levelKind] == 8) {
         runnerGame(stage);
      } else if(commandQueue[levelKind] == 9) {
         launchGame(stage);
      } else if(commandQueue[levelKind] == 10) {
         kickerGame(stage);
      } else if(commandQueue[levelKind] == 11) {
         tracksGame(stage);
      } else if(commandQueue[levelKind] == 12) {
         boxingGame(stage);
      } else if(commandQueue[levelKind] == 0) {
         loaderScreen(stage);
      } else if(commandQueue[levelKind] == 1) {
         splashScreen(stage);
      } else if(commandQueue[levelKind] == 2) {
         titleMenu(stage);
      } else if(commandQueue[levelKind] == 3) {
         welcomeScreen(stage);
      } else if(commandQueue[levelKind] == 62) {
         freePlayMenu(stage);
      } else if(commandQueue[levelKind] == 72) {
         arcadeMenu(stage);
      } else if(commandQueue[levelKind] == 52) {
         appHostScreen(stage);
      } else if(commandQueue[levelKind] == 53) {
         appHostPrompt(stage);
      } else if(commandQueue[levelKind] == 54) {
         aboutScreen(stage);
      } else if(commandQueue[levelKind] == 55) {
         soundPrompt(stage);
      } else if(commandQueue[levelKind] == 56) {
         exitConfirm(stage);
      } else if(commandQueue[levelKind] == 57) {
         optionsMenu(stage);
      } else if(commandQueue[levelKind] == 58) {
         recordsScreen(stage);
      } else if(commandQueue[levelKind] == 59) {
         difficultyMenu(stage);
      } else if(commandQueue[levelKind] == 60) {
         levelSelectMenu(stage);
      } else if(commandQueue[levelKind] == 50) {
         helpScreen(stage);
      } else if(commandQueue[levelKind] == 51) {
         introAndResultsScreen(stage);
      } else if(commandQueue[levelKind] == 63) {
         resetConfirm(stage);
      } else if(commandQueue[levelKind] == 83) {
         characterSelect(stage);
      } else if(commandQueue[levelKind] == 84) {
         campaignMenu(stage);
      } else if(commandQueue[levelKind] == 73) {
         campaignMap(stage);
      } else if(commandQueue[levelKind] == 86) {
         languageMenu(stage);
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
         // On screens 5 to 12 and 51, when leftSoftKey or rightSoftKey is 2, the screen is forced into
         // phase 17. The previous phase is kept in pausedPhase and the loop drops to 12 frames per
         // second.
         if(commandQueue[levelKind] >= 5 && commandQueue[levelKind] <= 12 || commandQueue[levelKind] == 51) {
            if(leftSoftKey != 2 && rightSoftKey != 2) {
               if(phase == 17) {
                  if(exitConfirmOpen || quitConfirmOpen || restartConfirmOpen) {
                     menuCursor = 1;
                  }
               } else if(phase == 16 || phase == 11) {
                  menuCursor = 0;
               }
            } else {
               setSoftKeys(0, 1);
               savedCommand = pendingCommand;
               setSoftKeys(0, 1);
               rebuildPauseMenu = true;
               needsRedraw = true;
               fadeTicks = 12;
               pausedPhase = phase;
               phase = 17;
               animateFlag = true;
               rebuildPauseMenu = true;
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
      loaderState = 0;
      loadingGame = false;
      loaderLevel = levelIndex;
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
            error.printStackTrace();
         }

      }
   }


	static final void skipBytes(int remaining) throws Exception {
		int n;
		for (; remaining > 0; remaining -= n) {
			// Skipping in chunks of at most 5120 bytes keeps each temporary buffer small.
			n = remaining > 5120 ? 5120 : remaining;
			byte[] buffer = new byte[n];
			dataStream.readFully(buffer);
		}
	}


	static final byte readByte() throws Exception {
		return dataStream.readByte();
	}


	static final void readFully(byte[] buffer) throws Exception {
		dataStream.readFully(buffer);
	}


	static final String readUtf() throws Exception {
		return dataStream.readUTF();
	}


	static final short readShort() throws Exception {
		return dataStream.readShort();
	}


	static final int readInt() throws Exception {
		return dataStream.readInt();
	}


	/**
	 * Reads CONFIG and fills configNames/configValues/entryTable.
	 */
	static final void loadConfig() {
		try {
			openResource("/CONFIG");
			// The count is a signed byte, so at most 127 names can be read.
			byte count = readByte();
			configNames = new String[count];
			configValues = new int[count];
			for (int i = 0; i < count; i++) {
				configNames[i] = readUtf();
			}
			for (int i = 0; i < count; i++) {
				configValues[i] = readInt();
			}
			entryCount = readShort();
			// Each entry uses four ints: type and flags, state mask, file index and sub-state
			// mask, and offset.
			entryTable = new int[entryCount * 4];
			for (int i = 0; i < entryTable.length; i++) {
				entryTable[i] = readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	static final void loadDefaultTexts() {
		try {
			openResource("/TEXTS");
			if (texts != null) {
				texts = null;
			}
			// The text file must hold at least 526 strings. Otherwise readUtf throws and later
			// slots stay null.
			texts = new String[526];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = readUtf();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/** True when the entry at index is loaded but not needed for the given state. */
	static final boolean canRelease(int index, int targetX, boolean deep) {
		// Sprite slots 25..30 map to the values 0..5 compared with avatar and bonusFlag. The check
		// uses the current cacheA whatever the entry's type.
		if (cacheA >= 25 && cacheA <= 30) {
			if (9 == loaderState) {
				if (cacheA - 25 != avatar && cacheA - 25 != bonusFlag) {
					return true;
				}
			} else if (loaderState >= 2 && loaderState < 9 && cacheA - 25 != avatar) {
				return true;
			}
		}
		// Bit 0x100 of word 0 marks an entry as loaded. Word 1 is a mask of states indexed by
		// loaderState. Word 2 holds a loaderLevel mask starting at bit 16.
		if ((entryTable[(index + 0)] & 0x100) != 0) {
			if ((entryTable[(index + 1)] & 1 << targetX) == 0 ||
			    (deep && (entryTable[(index + 2)] & 1 << loaderLevel + 16) == 0)) {
				return true;
			}
		}
		return false;
	}


	/** True when the entry at index is not loaded yet but is needed for the given state. */
	static final boolean needsLoading(int index, int targetX, boolean deep) {
		if ((entryTable[(index + 0)] & 0x100) == 0) {
			if ((entryTable[(index + 1)] & 1 << targetX) == 0 ||
			    (deep && (entryTable[(index + 2)] & 1 << loaderLevel + 16) == 0)) {
				return false;
			}
		} else {
			return false;
		}
		if (cacheA >= 25 && cacheA <= 30) {
			if (loaderState >= 2 && loaderState < 9 && cacheA - 25 != avatar) {
				return false;
			}
			if (9 == loaderState && cacheA - 25 != avatar && cacheA - 25 != bonusFlag) {
				return false;
			}
		}
		return true;
	}


	static final boolean releaseUnused() {
		int entry = 0;
		int groupMask = 0;
		cacheA = 0;
		cacheB = 0;
		cacheC = 0;
		cacheD = 0;
		cacheE = 0;
		entry = 0;
		while (entry < entryCount) {
			int base = entry * 4;
			// Type 0 starts a sprite group, and the type 1 entries that follow are its extra
			// frames.
			if ((entryTable[(base + 0)] & 0xff) == 0) {
				int next = entry;
				groupMask = 0;
				do {
					if (sprites[cacheA] != null && sprites[cacheA].frameImages != null) {
						sprites[cacheA].frameImages[next - entry] = null;
					}
					int current = next;
					// Masking with 255 keeps the type in the low byte and clears the loaded flag.
					entryTable[(current * 4 + 0)] &= 255;
					next++;
				} while (next < entryCount && (entryTable[(next * 4 + 0)] & 0xff) == 1);
				entry = next;
				if (sprites[cacheA] != null) {
					sprites[cacheA] = null;
				}
				cacheA++;
			} else if ((entryTable[(base + 0)] & 0xff) == 2) {
				byteTableB[cacheB] = null;
				entryTable[(base + 0)] &= 255;
				entry++;
				cacheB++;
			} else if ((entryTable[(base + 0)] & 0xff) == 3) {
				levelData[cacheC] = null;
				entryTable[(base + 0)] &= 255;
				entry++;
				cacheC++;
			} else if ((entryTable[(base + 0)] & 0xff) == 4) {
				levelData2[cacheD] = null;
				entryTable[(base + 0)] &= 255;
				entry++;
				cacheD++;
			} else if ((entryTable[(base + 0)] & 0xff) == 5) {
				levelIntRecords[cacheE] = null;
				entryTable[(base + 0)] &= 255;
				entry++;
				cacheE++;
			}
		}
		return true;
	}


	/**
	 * One incremental step over the entry table. The first call (bytePos == 0) releases
	 * the entries not needed for the current state; each later call loads the next needed
	 * entry. Returns true, and clears isPaused, once the whole table has been processed.
	 */
	static final boolean loaderStep() {
		int state = loaderState;
		boolean filtered = loadingGame;
		int subState = loaderLevel;
		int entry;
		int slot;
		int base;
		int frameMask;
		int next;
		if (bytePos == 0) {
			cacheA = 0;
			cacheB = 0;
			cacheC = 0;
			cacheD = 0;
			cacheE = 0;
			entry = 0;
			while (entry < entryCount) {
				base = entry * 4;
				if ((entryTable[(base + 0)] & 0xff) == 0) {
					next = entry;
					frameMask = 0;
					do {
						int entryBase = next * 4;
						if (canRelease(entryBase, state, filtered)) {
							// When menuChoice is 1, sprite slot 74 keeps its frames, and below it
							// is never dropped as a whole.
							if (cacheA == 74 && menuChoice == 1) {
								next++;
								continue;
							}
							if (sprites[cacheA] != null && sprites[cacheA].frameImages != null) {
								sprites[cacheA].frameImages[next - entry] = null;
							}
							entryTable[(entryBase + 0)] &= 255;
						} else if ((entryTable[(entryBase + 1)] & 1 << state) != 0) {
							if (!filtered || (entryTable[(entryBase + 2)] & 1 << subState + 16) != 0) {
								frameMask |= 1 << next - entry;
							}
						}
						next++;
					} while (next < entryCount && (entryTable[(next * 4 + 0)] & 0xff) == 1);
					entry = next;
					// A sprite sheet is dropped only when none of its frames is needed for the
					// current state.
					if (sprites[cacheA] != null && frameMask == 0 && cacheA != 74) {
						sprites[cacheA] = null;
					}
					cacheA++;
				} else if ((entryTable[(base + 0)] & 0xff) == 2) {
					if (canRelease(base, state, filtered)) {
						byteTableB[cacheB] = null;
						entryTable[(base + 0)] &= 255;
					}
					cacheB++;
					entry++;
				} else if ((entryTable[(base + 0)] & 0xff) == 3) {
					if (canRelease(base, state, filtered)) {
						levelData[cacheC] = null;
						entryTable[(base + 0)] &= 255;
					}
					cacheC++;
					entry++;
				} else if ((entryTable[(base + 0)] & 0xff) == 4) {
					if (canRelease(base, state, filtered)) {
						levelData2[cacheD] = null;
						entryTable[(base + 0)] &= 255;
					}
					cacheD++;
					entry++;
				} else if ((entryTable[(base + 0)] & 0xff) == 5) {
					if (canRelease(base, state, filtered)) {
						levelIntRecords[cacheE] = null;
						entryTable[(base + 0)] &= 255;
					}
					cacheE++;
					entry++;
				}
			}
			// The counters are reset here so that the load passes start their slot indexes from
			// the first entry again.
			System.gc();
			cacheA = 0;
			cacheB = 0;
			cacheC = 0;
			cacheD = 0;
			cacheE = 0;
			bytePos++;
			return false;
		}
		// bytePos holds the entry to resume from, plus one, so that 0 can mark the release pass.
		// The cacheA..cacheE counters also carry over between calls, so each one must advance once
		// for every entry of its type, whether or not that entry loads.
		entry = bytePos - 1;
		boolean searching = entry < entryCount;
		while (searching) {
			base = entry * 4;
			if ((entryTable[(base + 0)] & 0xff) == 0) {
				next = entry;
				frameMask = 0;
				do {
					slot = next * 4;
					if (needsLoading(slot, state, filtered)) {
						// Each frame of a sprite group maps to one mask bit, so a group can have
						// at most 32 frames.
						frameMask |= 1 << next - entry;
						int flagIndex = next * 4;
						entryTable[(flagIndex + 0)] |= 256;
					}
					next++;
				} while (next < entryCount && (entryTable[(next * 4 + 0)] & 0xff) == 1);
				if (frameMask != 0) {
					loadEntry(entry, frameMask, next);
					// Only one entry is loaded per call. entry already points past it, and the
					// next call resumes from there.
					searching = false;
				}
				entry = next;
				cacheA++;
			} else {
				slot = base;
				if (needsLoading(slot, state, filtered)) {
					loadEntry(entry, 0, entry + 1);
					int flagIndex = slot;
					entryTable[(flagIndex + 0)] |= 256;
					searching = false;
				}
				entry++;
				if ((entryTable[(slot + 0)] & 0xff) == 2) {
					cacheB++;
				} else if ((entryTable[(slot + 0)] & 0xff) == 3) {
					cacheC++;
				} else if ((entryTable[(slot + 0)] & 0xff) == 4) {
					cacheD++;
				} else if ((entryTable[(slot + 0)] & 0xff) == 5) {
					cacheE++;
				}
			}
			if (entry >= entryCount) {
				searching = false;
			}
		}
		if (entry < entryCount) {
			bytePos = entry + 1;
			return false;
		}
		closeDataFile();
		isPaused = false;
		return true;
	}


	/** Loads one resource chunk at index (or [index, next) in sprites[] frame mode). */
	static final void loadEntry(int index, int mask, int next) {
		boolean lastInFile = false;
		if (next == entryCount) {
			lastInFile = true;
		} else if (entryTable[(next * 4 + 3)] == 0) {
			lastInFile = true;
		}
		int size;
		int base = index * 4;
		if (lastInFile) {
			// When this is the last entry of its file (no next entry, or the next one starts a new
			// file at offset 0), the size runs to the file's length in configValues. For example,
			// a length of 1000 and an offset of 600 give 400 bytes.
			size = configValues[(entryTable[(base + 2)] & 0xffff)] - entryTable[(base + 3)];
		} else {
			size = entryTable[(next * 4 + 3)] - entryTable[(base + 3)];
		}
		try {
			// bitCount holds the index of the file that is currently open. Moving to another file
			// reopens it and restarts the position at 0.
			if ((entryTable[(base + 2)] & 0xffff) != bitCount) {
				bitCount = (entryTable[(base + 2)] & 0xffff);
				openResource(new StringBuffer().append("/").append(configNames[bitCount]).toString());
				bitPos = 0;
			}
			if ((entryTable[(base + 0)] & 0xff) == 0) {
				if (sprites[cacheA] == null) {
					sprites[cacheA] = new SpriteSheet();
					sprites[cacheA].loadData(readBytes(entryTable[(base + 3)], size), 0);
				}
				for (int frame = 0; frame < sprites[cacheA].imageCount; frame++) {
					if (loaderState >= 2 && loaderState <= 9 && cacheA == 23 && avatar != frame) {
						continue;
					}
					if (9 == loaderState && cacheA == 71 && avatar != frame && bonusFlag != frame) {
						continue;
					}
					if ((mask & 1 << frame) != 0) {
						boolean build = false;
						switch (cacheA) {
						case 13:
						case 15:
						case 17:
						case 23:
						case 49:
						case 55:
							break;
						default:
							if (cacheA >= 25 && cacheA <= 30) {
								break;
							}
							build = true;
							break;
						case 34:
						case 38:
						case 41:
						case 56:
						case 62:
						case 66:
							build = avatar == frame || frame == 6;
							break;
						}
						if (build) {
							sprites[cacheA].buildImages(frame, 0, -1, -1);
						}
					}
				}
			} else if ((entryTable[(base + 0)] & 0xff) == 2) {
				byteTableB[cacheB] = readBytes(entryTable[(base + 3)], size);
			} else if ((entryTable[(base + 0)] & 0xff) == 3) {
				levelData[cacheC] = readBytes(entryTable[(base + 3)], size);
			} else if ((entryTable[(base + 0)] & 0xff) == 4) {
				int pos = 0;
				byte[] data = readBytes(entryTable[(base + 3)], size);
				// Layout: a part count byte, then for each part a 16-bit big-endian length and its
				// bytes. For example, 01 00 02 AA BB gives one part holding AA BB.
				levelData2[cacheD] = new byte[data[(pos++)]][];
				for (int part = 0; part < levelData2[cacheD].length; part++) {
					levelData2[cacheD][part] = new byte[((data[(pos++)]&0xff) << 8) + (data[(pos++)]&0xff)];
					System.arraycopy(data, pos, levelData2[cacheD][part], 0, levelData2[cacheD][part].length);
					pos += levelData2[cacheD][part].length;
				}
			} else if ((entryTable[(base + 0)] & 0xff) == 5) {
				int count = 0;
				int pos = 0;
				byte[] data = readBytes(entryTable[(base + 3)], size);
				// 16-bit little-endian record count, then little-endian ints
				count = (data[(pos++)]&0xff) | (data[(pos++)]&0xff)<<8;
				levelIntRecords[cacheE] = new int[count];
				for (int i = 0; i < count; i++) {
					// For example, the bytes 78 56 34 12 give 0x12345678.
					levelIntRecords[cacheE][i] = (data[(pos++)] & 0xff) | ((data[(pos++)] & 0xff) << 8) | ((data[(pos++)] & 0xff) << 16) | (data[(pos++)] & 0xff) << 24;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/** Seeks the data stream to offset (skipping forward), reads count bytes, and updates bitPos. */
	static final byte[] readBytes(int offset, int count) throws Exception {
		// The stream only moves forward, so entries in one file must be read in ascending offset
		// order. bitPos tracks the current position and is reset only when loadEntry opens another
		// file.
		int skip = offset - bitPos;
		if (skip > 0) {
			skipBytes(skip);
			bitPos += skip;
		}
		byte[] data = new byte[count];
		readFully(data);
		bitPos += count;
		return data;
	}


    public static final void drawHud(Graphics screenGraphics2) {
        int baseX2 = 0;
        int baseY2 = 0;
        // The clip covers the full 240x320 screen.
        screenGraphics2.setClip(baseX2, baseY2, 240, 320);
        sprites[1].setCurrentIndex(0);
        int yPosition = 4;
        int xPosition = 2;
        if (gameMode == 2) {
        	int bestScore = bestScores[2] / 10;
            sprites[1].drawText(screenGraphics2, texts[124] + "~" + xPosition + " " + formatNumber(bestScore, 3, texts[525]) + "~" + 0 + " M", 80, yPosition, 20);
        } else {
        	int score = state[35] / 10;
            sprites[1].drawText(screenGraphics2, texts[123] + "~" + xPosition + " " + formatNumber(score, 3, texts[525]) + "~" + 0 + " M", 80, yPosition, 20);
        }
        xPosition = 1;
        yPosition = 28;
        int distance = state[10] - 420;
        // 9999999 / 10 equals the 999999 cap, so the shown value never jumps at the limit.
        if (distance < 9999999) {
            int distanceKm = distance / 10;
            sprites[1].drawText(screenGraphics2, texts[125] + "~" + xPosition + " " + formatNumber(distanceKm, 3, texts[525]) + "~" + 0 + " M", 80, yPosition, 20);
        } else {
            int maxDistanceKm = 999999;
            sprites[1].drawText(screenGraphics2, texts[125] + "~" + xPosition + " " + formatNumber(maxDistanceKm, 3, texts[525]) + "~" + 0 + " M", 80, yPosition, 20);
        }

        sprites[3].setCurrentIndex(1);

        if (hasFlag(1024) && state[0] < 4) {
            sprites[59].drawSprite(screenGraphics2, 5, 2, 3, baseX2, baseY2, 0);
            sprites[59].advanceSprite(5, animateFlag);
            drawPopup(screenGraphics2, texts[279] + " " + 5, 2, false, 16, 45, 0, 240, 2);
        }
        // The frame is picked by state[52] against the thresholds 100, 200, 300 and 400.
        if (state[52] < 100) {
            sprites[59].drawTileFrames(screenGraphics2, 46, 2, 3, baseX2, baseY2, 0);
        } else if (state[52] < 200) {
            sprites[59].drawTileFrames(screenGraphics2, 47, 2, 3, baseX2, baseY2, 0);
        } else if (state[52] < 300) {
            sprites[59].drawTileFrames(screenGraphics2, 48, 2, 3, baseX2, baseY2, 0);
        } else if (state[52] < 400) {
            sprites[59].drawTileFrames(screenGraphics2, 49, 2, 3, baseX2, baseY2, 0);
        } else if (state[52] >= 400) {
            sprites[59].drawTileFrames(screenGraphics2, 50, 2, 3, baseX2, baseY2, 0);
        }
        sprites[3].drawText(screenGraphics2, " X" + state[37], 26, 6, 20);
        if (hasFlag(2048) && state[0] < 4) {
            sprites[59].drawSprite(screenGraphics2, 6, 2, 27, baseX2, baseY2, 0);
            sprites[59].advanceSprite(6, animateFlag);
            drawPopup(screenGraphics2, texts[279] + " " + 5, 2, false, 16, 45, 0, 240, 2);
        }
        if (state[55] < 100) {
            sprites[59].drawTileFrames(screenGraphics2, 41, 2, 27, baseX2, baseY2, 0);
        } else if (state[55] < 200) {
            sprites[59].drawTileFrames(screenGraphics2, 42, 2, 27, baseX2, baseY2, 0);
        } else if (state[55] < 300) {
            sprites[59].drawTileFrames(screenGraphics2, 43, 2, 27, baseX2, baseY2, 0);
        } else if (state[55] < 400) {
            sprites[59].drawTileFrames(screenGraphics2, 44, 2, 27, baseX2, baseY2, 0);
        } else if (state[55] >= 400) {
            sprites[59].drawTileFrames(screenGraphics2, 45, 2, 27, baseX2, baseY2, 0);
        }
        sprites[3].drawText(screenGraphics2, " X" + state[38], 26, 30, 20);

        // Two copies of a 252-pixel wide strip along the bottom edge
        int stripX = computeScreenY(1, 252);
        sprites[59].drawTileFrames(screenGraphics2, 20, stripX, 320, 0, 0, 0);
        sprites[59].drawTileFrames(screenGraphics2, 20, stripX + 252, 320, 0, 0, 0);

        screenGraphics2.setClip(baseX2, baseY2, 240, 320);
        int lastY = state[8] + 583;
        for (int index = state[22]; index < state[23]; ++index) {
            int enemyY;
            // enemyData is a ring of 10 slots of 5 ints: type, sprite slot, position, height,
            // state. Indices from state[22] up to state[23] map through % 10, so an index ten
            // behind state[23] shares a slot with a newer one.
            if ((enemyY = enemyData[index % 10 * 5 + 2]) > state[18] && enemyY < lastY) {
                // Enemy positions from state[8] to state[8] + 583 map onto x 38 to 240. The
                // multiply comes before the divide to keep precision. For example, an offset of
                // 291 gives 38 + 58782 / 583 = 138.
                int markerX = 38 + 202 * (enemyY - state[8]) / 583;
                sprites[59].drawTileFrames(screenGraphics2, 15 + enemyData[index % 10 * 5 + 0], markerX, 316, baseX2, baseY2, 0);
            }
        }

        if (hasFlag(512)) {
            sprites[59].drawTileFrames(screenGraphics2, 59, 38, 316, baseX2, baseY2, 0);
        }
    }


    public static final boolean checkEnemyCollision(int enemy_index, boolean check_y_boundary) {
        int playerFrame = sprites[56].getFrameTile(0);
        int enemyFrame = sprites[59].getFrameTile(enemyData[enemy_index % 10 * 5 + 1]);

        if (check_y_boundary) {
            // This returns false when state[8] plus half the player frame's width passes the
            // enemy's stored position. Only type 0 enemies are tested this way (see
            // isEnemyActive).
            int playerTopY = state[8] + sprites[56].tileExtras[playerFrame * 4 + 2] / 2;
            if (playerTopY > enemyData[enemy_index % 10 * 5 + 2]) {
                return false;
            }
        }

        int enemyOffsetX = enemyData[enemy_index % 10 * 5 + 2] - state[18];
        // The second axis is flipped. It is state[19] minus the stored value, so larger stored
        // values sit higher relative to the player.
        int enemyOffsetY = state[19] - enemyData[enemy_index % 10 * 5 + 3];

        // Tọa độ thực tế của khung player
        int playerX1 = sprites[56].tileExtras[playerFrame * 4 + 0] + (state[8] - state[18]);
        int playerY1 = sprites[56].tileExtras[playerFrame * 4 + 1] + (state[19] - state[9]);
        int playerX2 =
                sprites[56].tileExtras[playerFrame * 4 + 2] + playerX1;
        int playerY2 =
                sprites[56].tileExtras[playerFrame * 4 + 3] + playerY1;

        // Tọa độ thực tế của khung enemy
        int enemyX1 = sprites[59].tileExtras[enemyFrame * 4 + 0] + enemyOffsetX;
        int enemyY1 = sprites[59].tileExtras[enemyFrame * 4 + 1] + enemyOffsetY;
        int enemyX2 =
                sprites[59].tileExtras[enemyFrame * 4 + 2] + enemyX1;
        int enemyY2 =
                sprites[59].tileExtras[enemyFrame * 4 + 3] + enemyY1;

        return rectsOverlap(playerX1, playerY1, playerX2, playerY2,
                enemyX1, enemyY1, enemyX2, enemyY2);
    }


    public static final boolean checkBulletCollision(int bullet_index) {
        int playerFrame = sprites[56].getFrameTile(0);
        // Bullets always take their box from whatever frame sprite slot 18 shows.
        int bulletFrame = sprites[59].getFrameTile(18);

        // bulletData uses 5 ints per bullet with no wrap, so bullet_index must stay below
        // bulletData.length / 5.
        int bulletOffsetX = bulletData[bullet_index * 5 + 2] - state[18];
        int bulletOffsetY = state[19] - bulletData[bullet_index * 5 + 3];

        // Tọa độ thực tế của khung player
        int playerX1 = sprites[56].tileExtras[playerFrame * 4 + 0] + (state[8] - state[18]);
        int playerY1 = sprites[56].tileExtras[playerFrame * 4 + 1] + (state[19] - state[9]);
        int playerX2 =
                sprites[56].tileExtras[playerFrame * 4 + 2] + playerX1;
        int playerY2 =
                sprites[56].tileExtras[playerFrame * 4 + 3] + playerY1;

        // Tọa độ thực tế của khung bullet
        int bulletX1 = sprites[59].tileExtras[bulletFrame * 4 + 0] + bulletOffsetX;
        int bulletY1 = sprites[59].tileExtras[bulletFrame * 4 + 1] + bulletOffsetY;
        int bulletX2 =
                sprites[59].tileExtras[bulletFrame * 4 + 2] + bulletX1;
        int bulletY2 =
                sprites[59].tileExtras[bulletFrame * 4 + 3] + bulletY1;

        return rectsOverlap(
                playerX1, playerY1, playerX2, playerY2,
                bulletX1, bulletY1, bulletX2, bulletY2
        );
    }


    public static final void setAimPoint(int x, int y) {
        state[41] = x;
        state[42] = y;
        // Each call resets state[43] to 15.
        state[43] = 15;
    }


    public static final void spawnEnemy(int y) {
        // Masking the sign bit keeps the remainder non-negative, so roll is 0 to 100 inclusive.
        // The first of the five byteBuffer thresholds above roll picks the type. If roll reaches
        // every threshold, nothing is spawned, but state[25] is still re-rolled.
        int roll = (random.nextInt() & 0x7fffffff) % 101 + 0;

        // Spawns only when the roll falls below one of the type thresholds
        for (int peopleType = 0; peopleType < 5; peopleType++) {
            if (roll >= byteBuffer[peopleType]) {
                continue;
            }
            // Sprite slots cycle through 9 to 18 on sprites[59], so an eleventh live enemy reuses
            // the slot of the oldest.
            state[28] = (state[28] + 1) % 10;
            sprites[59].initSprite(9 + state[28], peopleType, true);
            enemyData[state[23] % 10 * 5 + 2] = y / 6;
            enemyData[state[23] % 10 * 5 + 3] = 40;
            enemyData[state[23] % 10 * 5 + 0] = peopleType;
            enemyData[state[23] % 10 * 5 + 4] = 0;
            enemyData[state[23] % 10 * 5 + 1] = 9 + state[28];
            ++state[23];
            if (state[23] == state[22]) {
            }
            break;
        }
        int spread = state[24] * state[26] / 100;
        // state[25] falls in [-spread, spread]. With state[24] = 40 and state[26] = 85, spread is
        // 34 and there are 69 possible values.
        state[25] = (random.nextInt() & 0x7fffffff) % (spread + spread + 1) + -spread;
    }


    public static final int distance(int a, int b) {
        long lengthNs = a * a + b * b;
        return isqrt(lengthNs);
    }


    public static final boolean isEnemyActive(int index) {
        // A negative state field means inactive and a positive one means active without a test.
        // Only zero falls through to the collision check.
        if (enemyData[index % 10 * 5 + 4] < 0) {
            return false;
        }
        if (enemyData[index % 10 * 5 + 4] > 0) {
            return true;
        }
        return checkEnemyCollision(index, enemyData[index % 10 * 5 + 0] == 0);
    }


    public static final boolean hasFlag(int flag) {
        // state[46] is a bit set, and every flag helper reads or writes only that slot.
        if ((state[46] & flag) != 0) {
            return true;
        }
        return false;
    }


    public static final void setFlag(int flag) {
        state[46] |= flag;
    }


    public static final void clearFlag(int flag) {
        state[46] &= ~flag;
    }


    public static final void updateLevelState() {
        int currentSequence = sprites[56].getSpriteSequence(0);
        boolean sequenceDone = sprites[56].isSpriteFinished(0);

        // The branches select behaviour by bands of state[9]: below 660, below 900, below 1061,
        // and above.
        if (currentSequence == 12 && sequenceDone && !hasFlag(1)) {
            sprites[56].initSprite(0, 1, true);
        } else if (state[9] < 660) {
            if (currentSequence == 3 && sequenceDone) {
                sprites[56].initSprite(0, 1, true);
            } else if (state[2] < 0 && currentSequence == 2) {
                sprites[56].initSprite(0, 3, false);
            }
        } else if (state[9] < 900) {
            if (state[2] < 0 && currentSequence == 5 && state[9] < 627) {
                sprites[56].initSprite(0, 4, true);
            }
            if (state[2] > 0 && currentSequence != 2) {
                sprites[56].initSprite(0, 2, true);
            }
        } else if (state[9] < 1061) {
            if (currentSequence == 3 && sequenceDone) {
                sprites[56].initSprite(0, 1, true);
            } else if (state[2] > 0 && currentSequence == 2) {
                sprites[56].initSprite(0, 3, false);
            } else if (state[2] < 0 && currentSequence == 4) {
                sprites[56].initSprite(0, 1, true);
            }
        } else {
            if (state[2] > 0 && state[9] < 1109) {
                setFlag(256);
            }
            if (currentSequence == 3 && sequenceDone) {
                sprites[56].initSprite(0, 1, true);
            } else if (currentSequence == 6 && !sequenceDone) {
                // A window opens while sequence 6 runs. Matching input swaps flag 16384 for 8192
                // and zeroes state[2], so at 309 the sequence replays instead of moving on to 7.
                if (hasFlag(16384)
                        && ((keyState & 0x8010) != 0 || (keyState & 0x10040) != 0)) {
                    clearFlag(16384);
                    setFlag(8192);
                    state[2] = 0;
                }
            } else if (currentSequence == 6 && sequenceDone) {
                if (hasFlag(8192)) {
                    sprites[56].initSprite(0, 6, false);
                    clearFlag(8192);
                } else {
                    sprites[56].initSprite(0, 7, false);
                }
            } else if (currentSequence == 7 && sequenceDone) {
                state[50] = 19;
                sprites[56].initSprite(0, 1, true);
            } else {
                // Pre-decrement means only the exact transition to zero starts sequence 5. After
                // being set to 19 at 316, it fires on the 19th later call. Once below zero, it
                // stays silent until state[50] is set again.
                if (--state[50] == 0) {
                    sprites[56].initSprite(0, 5, true);
                }
            }
        }
    }


    public static final int computeScreenY(int positionVariable, int height) {
        int e = 120;
        int scaledHeight = height * positionVariable;
        int offset = (1 - positionVariable) * 240 / 2;
        int baseEAdjusted = state[18] + e;

        int topY = baseEAdjusted - positionVariable * 240 / 2;

        // Snap to the next multiple of the scaled height
        int alignedY = e + (topY + (scaledHeight - (topY - offset) % scaledHeight) - baseEAdjusted) / positionVariable;

        return alignedY - height;
    }


    public static final void kickerGame(int action) {
        if (action == 0) {
            bounceCount = 0;
            offsetX = 0;
            isIntroShown = true;
            isCleared = false;
            isHolding = false;
            offsetY = 0;
            if (!hasBonus) {
                // Without a bonus, frames 124 and 125 take the images of 126 and 127. With a
                // bonus, 126 and 127 are cleared instead.
                sprites[64].frameImages[0][124] = sprites[64].frameImages[0][126];
                sprites[64].frameImages[0][125] = sprites[64].frameImages[0][127];
            } else {
                sprites[64].frameImages[0][126] = null;
                sprites[64].frameImages[0][127] = null;
            }

            // The state array is replaced with 623 zeroed ints. Anything written to state before
            // this line is lost, including the flag bits in state[46]. Every level field below
            // must be assigned after it.
            state = new int[623];

            // levelData[7] holds one 12-byte record per levelIndex. Bytes 3 to 9 are stored
            // shifted left by 8, so a byte of 3 becomes 768. Bytes 108 and 109 are shared by all
            // levels and sit just past nine records (12 * 9 = 108).
            state[23] = levelData[7][0 + 12 * levelIndex] & 0xff;
            state[24] = levelData[7][1 + 12 * levelIndex] & 0xff;
            state[25] = levelData[7][2 + 12 * levelIndex] & 0xff;
            state[48] = (levelData[7][3 + 12 * levelIndex] & 0xff) << 8;
            state[49] = (levelData[7][4 + 12 * levelIndex] & 0xff) << 8;
            state[50] = (levelData[7][5 + 12 * levelIndex] & 0xff) << 8;
            state[51] = (levelData[7][6 + 12 * levelIndex] & 0xff) << 8;
            state[52] = (levelData[7][7 + 12 * levelIndex] & 0xff) << 8;
            state[53] = (levelData[7][8 + 12 * levelIndex] & 0xff) << 8;
            state[54] = (levelData[7][9 + 12 * levelIndex] & 0xff) << 8;
            state[2] = levelData[7][10 + 12 * levelIndex] & 0xff;

            state[29] = levelData[7][108] & 0xff;
            state[30] = levelData[7][109] & 0xff;
            state[19] = STATE_INTRO;
            state[70] = 240;
            state[20] = 5;
            state[26] = 85;
            state[27] = 270;

            state[41] = 0;
            state[55] = -50;
            state[62] = 267;
            state[63] = -1;

            resetGame();

            addEntity(0,
                    state[26], state[27],
                    state[26] + 70, state[27]);
            addEntity(1, 0, 85, 239, 85);
            addEntity(1, 0, 85, 0, 320);
            addEntity(1, 239, 85, 239, 320);

            setupLevel();

            sprites[62].setCurrentIndex(avatar);

            sprites[62].initSprite(0, 18, true);
            sprites[64].initSprite(1, 18, true);
            sprites[64].initSprite(2, 20, true);
            sprites[64].initSprite(3, 18, true);
            for (int i = 0; i < 4; i++) {
                sprites[64].initSprite(9 + i, 39 + i, true);
            }

            // state[60] starts between 10 and 100 inclusive.
            state[60] = 10 + (((random.nextInt() & 0x7fffffff) % 91));

            queueMusic(11, 1);

            sprites[64].initSprite(5, 68, true);

            state[72] = 0;

            phase = 7;
        }

        if (action == 1) {
            if (phase == 9) {
                updateKickerPlayer();
            }

            // Phase 17 freezes entities and opponents. Player logic runs only in phase 9.
            if (phase != 17) {
                animateOpponents();
                updateOpponents();
            }
            if (phase == 9 && state[19] != STATE_LEVEL_CLEAR) {
                updateKickerBall();
                updateProjectiles();
                updateRandomEvent();
                state[72]++;
            }
            updateState();
        }

        if (action == 2) {
            if (phase != 17
                    || needsRedraw) {
                int i;
                if (state[65] > 0
                        && state[19] != STATE_LEVEL_CLEAR
                        && state[19] != STATE_BALL_LOST)
                    drawStripes(screenGraphics, state[64] == 2 ? backdropColors : paletteAlt);
                else {
                    // A negative state[70] is treated as 0, so the backdrop never moves down.
                    sprites[65].drawTileFrames(screenGraphics,
                            0,
                            0,
                            state[70] < 0 ? 0 : -state[70] + 0, 0, 0, 0);
                }

                if (state[19] != STATE_INTRO
                        && state[19] != STATE_LEVEL_CLEAR) {
                    sprites[64].drawSprite(screenGraphics,
                            2, state[15], state[16], 0, 0, 0);
                    sprites[64].advanceSprite(2, animateFlag);
                }

                // Entity fields are parallel arrays at state[76 + index + k*47]: type at +0, then
                // +47, +188 (left x), +235 (y), +282 (right x) and +376. Entries below 4 are
                // skipped here. Entry n uses sprite slot n + 13 of sprites[64].
                for (state[33] = 4, i = 4 + 13; state[33] < state[32]; state[33]++, i++) {
                    if (state[76 + state[33] + 0] == 3) {
                        sprites[64].drawSprite(screenGraphics,
                                i,
                                (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2,
                                state[76 + state[33] + 235], 0, 0, 0);

                        sprites[64].advanceSprite(i, animateFlag);
                    }
                }

                // Items above the player's line; the index carries on into the loop below
                for (state[33] = 4, i = 4 + 13; state[33] < state[32] && state[76 + state[33] + 235] <= state[16]; state[33]++, i++) {
                    if (state[76 + state[33] + 0] == 1
                            || state[76 + state[33] + 0] == 2) {
                        int rnd = (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2;
                        if (state[70] >= 0
                                && state[76 + state[33] + 47] != 3
                                && state[76 + state[33] + 47] != 5
                        ) {
                            // When state[70] is non-negative, x is pushed away from the centre
                            // line at 120 by state[70] * 120 / 90, and y is lifted by state[70].
                            // For example, state[70] = 45 moves x by 60.
                            if (rnd > 120) {
                                rnd += state[70] * 120 / 90;
                            } else {
                                rnd -= state[70] * 120 / 90;
                            }
                        }
                        sprites[64].drawSprite(screenGraphics,
                                i,
                                rnd,
                                state[76 + state[33] + 235] - (state[70] < 0 ? 0 : state[70]), 0, 0, 0);
                        sprites[64].advanceSprite(i, animateFlag);

                        if (state[70] >= 0) {
                            sprites[64].drawSprite(screenGraphics,
                                    5,
                                    rnd,
                                    state[76 + state[33] + 235] - (state[70] < 0 ? 0 : state[70]), 0, 0, 0);
                            sprites[64].advanceSprite(5, animateFlag);
                        }

                        if (state[76 + state[33] + 47] == 6
                                && state[76 + state[33] + 376] == 4) {
                            sprites[64].drawTileFrames(screenGraphics,
                                    138,
                                    (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2,
                                    state[76 + state[33] + 235], 0, 0, 0);
                        }
                    }
                }

                if (state[18] != 2
                        && state[18] != 3) {
                    if (state[19] != STATE_INTRO && state[19] != STATE_LEVEL_CLEAR) {
                        sprites[64].drawSprite(screenGraphics, 3, state[15], state[16] - state[17], 0, 0, 0);
                        sprites[64].advanceSprite(3, animateFlag);
                    }
                    for (int j = 0; j < 3; j++) {
                        if (state[76 + j + 517 + 15 + 0] == 1 && state[19] != STATE_LEVEL_CLEAR) {
                            sprites[64].drawTileFrames(screenGraphics,
                                    135 + state[76 + j + 517 + 15 + 3],
                                    state[76 + j + 517 + 15 + 6],
                                    state[76 + j + 517 + 15 + 9] - state[76 + j + 517 + 15 + 12],
                                    0, 0, 0);
                        }
                    }
                } else if (state[19] != STATE_LEVEL_CLEAR) {
                    // Drawn from j = 2 down to 0, so lower slots end up on top.
                    for (int j = 2; j >= 0; j--) {
                        if (state[76 + j + 517 + 15 + 0] == 1) {
                            sprites[64].drawSprite(screenGraphics, 9 + j + 1,
                                    state[76 + j + 517 + 15 + 6], state[76 + j + 517 + 15 + 9], 0, 0, 0);
                            sprites[64].advanceSprite(9 + j + 1, animateFlag);
                        }
                    }

                    sprites[64].drawSprite(screenGraphics, 9, state[15], state[16], 0, 0, 0);
                    sprites[64].advanceSprite(9, animateFlag);
                }

                for (; state[33] < state[32]; state[33]++, i++) {
                    if (state[76 + state[33] + 0] == 1
                            || state[76 + state[33] + 0] == 2) {
                        sprites[64].drawSprite(screenGraphics,
                                i,
                                (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2,
                                state[76 + state[33] + 235], 0, 0, 0);
                        sprites[64].advanceSprite(i, animateFlag);

                        if (state[76 + state[33] + 47] == 6
                                && state[76 + state[33] + 376] == 4) {
                            sprites[64].drawTileFrames(screenGraphics,
                                    138,
                                    (state[76 + state[33] + 188] + state[76 + state[33] + 282]) / 2,
                                    state[76 + state[33] + 235], 0, 0, 0);
                        }
                    }
                }
                if (state[19] != STATE_LEVEL_CLEAR) {
                    for (int j = 0; j < 3; j++) {
                        if (state[76 + j + 517 + 0] == 1) {
                            sprites[64].drawSprite(screenGraphics,
                                    6 + j,
                                    state[76 + j + 517 + 6],
                                    state[76 + j + 517 + 9], 0, 0, 0);
                            sprites[64].advanceSprite(6 + j,
                                    animateFlag);
                        }
                    }
                }

                if (state[19] != 6
                        && state[19] != 7) {
                    if (state[58] == 1) {
                        drawPopup(screenGraphics,
                                texts[249 + state[59]],
                                2,
                                true,
                                (state[76 + state[57] + 188] + state[76 + state[57] + 282]) / 2,
                                state[76 + state[57] + 235] - 40,
                                10,
                                90, 0);
                    }
                    if (state[63] != 0) {
                        drawPopup(screenGraphics,
                                texts[state[62]],
                                2,
                                true,
                                (state[264] + state[358]) / 2,
                                state[311] - 40,
                                10,
                                70, 0);
                    }
                    if (state[55] != 0) {
                        sprites[40].drawTileFrames(screenGraphics,
                                1, state[264], state[311], 0, 0, 0);
                        sprites[40].drawTileFrames(screenGraphics,
                                0, state[358], state[311], 0, 0, 0);
                    }
                }

                if (state[19] == 6) {
                    String s = null;
                    // state[72] counts updated frames of phase 9. Frames 10 to 39 show texts[245]
                    // and 40 to 69 show texts[246].
                    if (state[72] >= 10 && state[72] < 40) {
                        s = texts[245];
                    } else if (state[72] >= 40 && state[72] < 70) {
                        s = texts[246];
                    } else if (isHolding) {
                        s = texts[247];
                    }
                    if (s != null) {
                        drawPopup(screenGraphics,
                                s,
                                2,
                                true,
                                (state[264] + state[358]) / 2,
                                state[311] - 40 - bounceCount * 10,
                                10,
                                70, 0);
                    }
                }

                if (state[19] == 7
                        && state[72] <= 20) {
                    drawPopup(screenGraphics,
                            texts[248],
                            2,
                            true,
                            (state[264] + state[358]) / 2,
                            state[311] - 40,
                            10,
                            70, 0);
                }
                // i is reused to hold the sequence. frameResult[0] is read straight after
                // getSpriteSequence on sprites[62], so keep the two calls together.
                i = sprites[62].getSpriteSequence(0);
                int e = SpriteSheet.spriteFrames[0];
                sprites[63].drawSpriteAt(screenGraphics, i, e,
                        (state[264] + state[358]) / 2 + offsetX,
                        state[311] + 33 - bounceCount * 10,
                        0, 0, 0);
                sprites[62].drawSprite(screenGraphics,
                        0, ((state[264] + state[358]) / 2) + offsetX, (state[311]) + 33 - bounceCount * 10, 0, 0,
                        0);
                sprites[62].advanceSprite(0, animateFlag);
                sprites[65].drawTileFrames(screenGraphics,
                        1, 0, state[70] < 0 ? 0 : -state[70] + 0, 0, 0, 0);

                // One icon is drawn per life, right to left from x 225 in steps of 15. The
                // starting 5 lives span x 225 down to 165.
                for (i = 0; i < state[20]; i++) {
                    sprites[64].drawSprite(screenGraphics,
                            1,
                            225 - i * 15,
                            308,
                            0, 0, 0);
                }
                sprites[64].advanceSprite(1, animateFlag);
            }

            drawScene(screenGraphics);
        }

        if (action == 8) {
            // The level becomes 5 + lives: 10 with all 5 lives left, 5 with none.
            setLevelIndex(10 - (5 - state[20]));
            if (gameMode == 0) {
                totalScore += getTargetTime();
                totalBonus += getTargetScore();
            }
        }
        if (action == 3) {
            stopPlayer();
            // After teardown, every static method that reads state fails until action 0 runs
            // again.
            state = null;
        }
    }


    public static final void setPosition(int x, int y, int z) {
        state[12] =  x;
        state[13] =  y;
        state[14] = z;
        // state[12] and state[13] are 8-bit fixed point, so 0x1280 gives 18 in state[15].
        state[15] = state[12] >> 8;
        state[16] = state[13] >> 8;
        state[17] = state[14] >> 8;
    }


    public static final void setTilePosition(int x, int y, int z) {
        state[15] =  x;
        state[16] =  y;
        state[17] = z;
        // This is the reverse of setPosition: whole units are shifted left 8 into fixed point.
        state[12] = state[15] << 8;
        state[13] = state[16] << 8;
        state[14] = state[17] << 8;
    }

  /** Angle in degrees, 0..359, of (x2 - x1, y2 - y1): 0 is +x and 90 is +y, as lookupCos reads it. */
  public static final int angleTo(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1, dy = y2 - y1;
    if (dx == 0 && dy == 0) return 0;
    int c = (Math.abs(dx) << 12) / isqrt((long) dx * dx + (long) dy * dy);
    int a = 0;
    while (a < 90 && lookupCos(a) > c) a++;
    if (dx < 0) a = 180 - a;
    return dy < 0 ? (360 - a) % 360 : a;
  }

  /**
   * Game 11's play, once a frame: trains move by the level's speed and leave; LEFT/'4' and
   * RIGHT/'6' pick the target among the trains, FIRE/'5' throws at it once the arm is ready.
   * A train hit while its middle is within 60 px of the player (x 120) fills the meter; a throw
   * that misses, or a train that leaves unhit, costs a life. A train that leaves frees its pick
   * for the next spawn. The game ends when the meter is full (not in arcade) or no life is left.
   */
  public static final void updateTracks() {
    boolean live = false;
    for (int s = 0; s < 6; s++) {
      if (enemies[s][0] == -1) continue;
      enemies[s][5] += enemies[s][4] * state[4];
      int tail = enemies[s][5] - enemies[s][4] * enemies[s][7];
      if (enemies[s][4] < 0 ? tail < 0 : tail > 240) {
        if (enemies[s][0] == 0) trackMissed();
        enemies[s][0] = -1;
        soundData[enemies[s][8]] = 0;
        state[10]++;
        if (state[1] == s) setHoldTrack(-1, -1);
      } else {
        live = true;
      }
    }
    if (state[1] < 0 || (keyState & 0x18050) != 0) {
      // The target steps through the unhit trains in slot order, left and right wrapping.
      int step = (keyState & 0x8010) != 0 ? 5 : 1;
      for (int k = 1; k <= 6; k++) {
        int s = ((state[1] < 0 ? 5 : state[1]) + k * step) % 6;
        if (enemies[s][0] == 0) {
          setHoldTrack(s, 0);
          break;
        }
      }
    }
    if ((keyState & 0x40020) != 0 && state[20] == 1) {
      state[20] = 0;
      sprites[66].initSprite(0, 1 + (state[1] < 0 ? 0 : (enemies[state[1]][6] - 190) / 55), false);
      int s = state[1];
      if (s >= 0 && Math.abs(enemies[s][5] - enemies[s][4] * enemies[s][7] / 2 - 120) <= 60) {
        enemies[s][0] = 1;
        setTrackFrame(s, enemies[s][1] * 5 + 1, false);
        state[13] = Math.min(100, state[13] + state[11]);
        state[33]++;
        state[35]++;
        initBullets();
        state[37] = 20;
        state[38] = 135;
        state[39] = 120;
        if (++state[34] % 5 == 0) state[40] = 0;
        setHoldTrack(-1, -1);
      } else {
        trackMissed();
      }
    }
    if (state[12] <= 0 || gameMode != 2 && state[24] >= 100 && !live) {
      state[0] = 2;
    }
  }

  /** A failure: one life and the combo go. */
  static final void trackMissed() {
    state[12]--;
    state[34] = 0;
  }

  /** Draws track s at lane top y: its vehicle at the head, then its units behind it. */
  public static final void paintTrack(Graphics g, int s, int y, boolean flip) {
    int transform = flip ? 1 : 0;
    sprites[67].drawSprite(g, 15 + s, enemies[s][5], y, transform, 0, 0);
    sprites[67].advanceSprite(15 + s, animateFlag);
    for (int j = 0; j * 21 < enemies[s][7]; j++) {
      sprites[67].drawSprite(g, 21 + s * 7 + j, enemies[s][5] - enemies[s][4] * 21 * j, y, transform, 0, 0);
      sprites[67].advanceSprite(21 + s * 7 + j, animateFlag);
    }
  }

  /** Arcade: reads tier state[32]'s record of levelData[8] as tracksGame reads a level's. */
  public static final void loadLevelParams() {
    int base = 16 * state[32];
    state[4] = levelData[8][9 + base] & 0xff;
    state[5] = levelData[8][0 + base] & 0xff;
    state[6] = state[5] / 3;
    state[17] = levelData[8][3 + base] & 0xff;
    state[16] = levelData[8][4 + base] & 0xff;
    state[18] = levelData[8][5 + base] & 0xff;
    state[19] = levelData[8][6 + base] & 0xff;
    state[22] = levelData[8][7 + base] & 0xff;
    state[25] = levelData[8][8 + base] & 0xff;
    state[11] = (100 / (state[22] - 4)) + 1;
  }

  /** Whether sheet 66's slot shows the body in its frame; the placeholder limbs never do. */
  public static final boolean isInSoundRange(int slot) {
    return false;
  }

  public static final void paintBackground(Graphics g) {
    g.setColor(0x87ceeb);
    g.fillRect(0, 0, 240, 320);
    sprites[68].drawTileFrames(g, state[42], 0, 0, 0, 0, 0);
  }

  /** The meter state[24] of 100 at the top left, where the reward particles fly to. */
  public static final void paintProgressBar(Graphics g) {
    g.setColor(0);
    g.drawRect(11, 12, 101, 9);
    g.setColor(0xffd040);
    g.fillRect(12, 13, state[24], 8);
  }

  public static final void paintScenery(Graphics g) {
    sprites[67].drawSprite(g, 7, 40, 150, 0, 0, 0);
    sprites[67].advanceSprite(7, animateFlag);
    sprites[67].drawSprite(g, 9, 200, 150, 1, 0, 0);
    sprites[67].advanceSprite(9, animateFlag);
  }

  /** Moves the strip at y 150 left, wrapping it into (-366, 0]. */
  public static final void scrollBackground() {
    if (--state[3] <= -366) state[3] += 366;
  }

  /** The target train (-1 none) and its unit. */
  public static final void setHoldTrack(int track, int unit) {
    state[1] = track;
    state[2] = unit;
  }

  /** The vehicle of track s, on sheet 67 slots 15..20. */
  public static final void setTrackFrame(int s, int anim, boolean loop) {
    sprites[67].initSprite(15 + s, anim, loop);
  }

  /**
   * Nothing to keep up: track 5 loops by itself (queueMusic(5, -1)), startGame swaps it for the
   * ending tune, and phase 12 stops that.
   */
  public static final void updateMusicState() {
  }
}
