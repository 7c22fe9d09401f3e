package com.renrelix.sospded2yyy;

import app.game.ui.Image;
import app.game.ui.TextMeasurer;

/**
 * Nearly all state is static, so every instance shares one game. Only pendingAction, pendingTarget
 * and dirty belong to a single instance.
 */
public class BattleScreen implements Runnable {

    public static GameCanvas canvas;
    public static Config config = null;
    public static Layer titleLayer = null;
    public static Layer menuLayer = null;
    public static Layer battleLayer = null;
    public static Layer mapLayer = null;
    public static Layer textLayer = null;
    public static Layer statusLayer = null;
    public static Layer effectLayer = null;
    public static Layer shopLayer = null;
    public static Layer innLayer = null;
    public static Layer dialogLayer = null;
    public static SceneData sceneData = null;
    public static Image hudLayer = null;
    public static Image digitFont = null;
    public static Image battleImage = null;
    /**
     * Starts at 1 rather than 0.
     */
    public static int bonus = 1;
    public static boolean paused = false;
    public static boolean finished = false;
    public static Item[] items = null;
    public static Image heroImage = null;
    public static Image backLayer = null;
    public static Image backdrop = null;
    /**
     * Fixed at four slots. Any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static Sprite[] arrowImages = new Sprite[4];
    public static Sprite effectTimeline = null;
    public static Sprite battleMap = null;
    public static Sprite attackSequence = null;

    public static int gold = 0;
    /**
     * Starts at 35, not zero.
     */
    public static int encounterTimer = 35;
    /**
     * The party holds at most three monsters. Unused slots stay null until filled, so readers must
     * check each slot for null.
     */
    public static Monster[] party = new Monster[3];
    /**
     * Storage has twenty slots, separate from the three party slots. Empty slots are null.
     */
    public static Monster[] storage = new Monster[20];
    /**
     * Expected to index party, so it must stay within 0 to 2.
     */
    public static int activeIndex = 0;

    /**
     * Built once when the class loads and shared by every caller.
     */
    public static final TextMeasurer bannerFont = TextMeasurer.create(0, 0, 8);
    public static short[] partyStats;
    public static boolean[] dirtyFlags;
    public static int lastAction;
    public static int dungeonDepth;
    public static int menuIndex;
    public static byte[] saveBuffer;
    public static Sprite cursorSprite;

    public static short screenWidth;
    public static short screenHeight;
    public static short maxX;
    public static short maxY;
    public static short quitFlag;
    public static short mapId;
    public static int cursorY;
    public static int frameTime;
    public static int scrollX;
    public static int scrollY;
    public static int tickCount;
    public static Image coverImageBackup;
    public static final String[] labels;

    public static int[] attackBonuses;
    public static int[] defenseBonuses;
    public static int[] hpBarWidth;
    public static int[] mpBarWidth;
    public static int[] spellLevels;
    public static int currentIndex;
    private static Image fontLayer;
    private static Image effectPlayer;
    private static final byte[] packedData;
    private static final String[] messages;
    private static int curseTurns;
    private static long lastTickTime;
    public static byte[] mapData;
    public static byte[] tileData;
    public static byte[] eventData;

    /**
     * These lookup tables are final, so the array reference can never be reassigned. Their
     * elements can still be written, and any write changes the value for every reader.
     */
    public static final int[] critRates;
    public static final int[] cosTable;
    public static final int[] sinTable;
    public static final int[] hitRates;
    public static final int[] expTable;
    public static final int[] priceTable;
    static boolean isPaused;
    static boolean isMuted;
    static boolean isGameOver;
    static boolean debugMode;
    public static final int[] bossIdsA;
    public static final int[] bossIdsB;
    public static final int[] bossIdsC;
    public static boolean isDebugMode;
    public static final int[] damageTable;
    public static final int[] healthTable;
    public static boolean isShopOpen;
    static boolean darkMode;
    static boolean soundEnabled;
    public static Image backgroundTop;
    public static Image backgroundBottom;
    public static Image gameLayer;
    public static Image buttonImage;
    public static Image bannerImage;
    private static Sprite overlaySprite;
    private static Image splashImage;
    public static int shakeOffset;
    public static int activeLevel;
    public static int selectedOption;
    private static final String[] menuLabels;
    private static final String[] hintTexts;
    public static boolean choosing;
    public static final String[] itemNames;
    public static final int[] itemPrices;
    public static final String[] descriptions;
    public static final int[] itemEffects;
    /**
     * Instance fields, unlike the static state above. Each BattleScreen carries its own pending
     * action and target.
     */
    private int pendingAction;
    private int pendingTarget;
    boolean dirty = false;
}
