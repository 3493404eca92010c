/*
 * Holds the screen state machine for a Canvas-based game, together with its resource handles and
 * fixed layout numbers. requestState and queueState only record a target state; advanceState later
 * makes it current in mode2 and keeps the previous one in modeStep. advanceState then runs entry
 * work for the new state, unless the ready flag given with the request was false. A static
 * initializer fills a shared byte array from a packed resource and sets fixed suit tables before
 * any instance exists. All layout, position and size values are set once in the constructor.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.LayerGroup;
import com.dralatec.group.SimpleGroups;
import com.dralatec.map.MapState;
import com.dralatec.map.MoveController;
import com.dralatec.pub.SceneUtil;
import com.dralatec.pub.SoundPlayer;
import com.dralatec.pub.TextResource;

/**
 * Holds every game screen on one canvas; the int in mode2 picks which entry work advanceState does
 * when a state is applied.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Current state, written only by advanceState from statePending; values 2 and 4 have their own
     * entry work there.
     */
    private int mode2;
    /**
     * State left by the latest advanceState; it starts at -1, so before the first transition there
     * is no previous state.
     */
    private int modeStep;
    /**
     * Queued target state; any negative value, including the initial -1, means nothing is queued
     * and advanceState returns at once.
     */
    private int statePending;
    /**
     * Reset to zero, together with subStepCounter, on every transition that runs its entry work.
     */
    private int stepCounter;
    private int subStepCounter;
    private int stateTicks;
    GameController host;
    /**
     * Read when state 2 is entered; the value 0 makes that entry set inSequence.
     */
    private byte menuIndex;
    /**
     * Decides whether the next applied transition runs its entry work; a skipped transition sets
     * it back to true, so only one transition is skipped per false request.
     */
    private boolean ready;
    public int scrollX;
    public int score;
    public int currentSlot;
    /**
     * Set to true by entering state 2 while menuIndex is 0; nothing shown here clears it.
     */
    private boolean inSequence;
    private boolean dialogOpen;
    private Actor player;
    private Figure[] enemies;
    private StageActor enemy;
    private int[] enemyXs;
    private int[] enemyYs;
    private Enemy[] bullets;
    private Enemy boss;
    private Enemy[] bonusItems;
    private Enemy[] coinItems;
    private byte defaultMode;
    private byte mode;
    private boolean cutscene;
    private boolean bonusActive;
    /**
     * Three fixed bytes, set in the static initializer.
     */
    private static final byte[] SUIT_PARAMS;
    private static final String[] SUIT_NAMES;
    /**
     * Six flags, the same count as SUIT_NAMES; all start false.
     */
    private boolean[] unlocked;
    public LayerGroup mainGroup;
    public SimpleGroups cursorSprite;
    public SimpleGroups arrowSprite;
    public SimpleGroups effectGroup;
    public ImageBin backgroundImage;
    public ImageBin backdropImage;
    public ImageBin buttonImage;
    public ImageBin ballImage;
    public ImageBin bgLayerFar;
    public ImageBin backgroundData;
    public ImageBin cloudImage;
    public ImageBin headImage;
    public ImageBin imageBank;
    public ImageBin backgroundImages;
    public ImageBin bulletImage;
    public ImageBin effectBin;
    public ImageBin bombImage;
    public ImageBin cursorImage;
    public ImageBin bossData;
    public ImageBin bossPic;
    public TextResource screenPicA;
    public TextResource menuList;
    public TextResource bossMusic;
    public TextResource endMusic;
    private SoundPlayer music;
    private SoundPlayer musicAlt;
    public SoundPlayer dialogPub;
    public SoundPlayer bgmClip;
    public SoundPlayer hudPub;
    public MapState map;
    private MoveController mapCache;
    private int mapOffsetX;
    private int mapOffsetY;
    public boolean active;
    public boolean allUnlocked;
    private int lives;
    private int runCount;
    private int healAmount;
    /**
     * Seven flags, all false after construction.
     */
    private boolean[] cleared;
    /**
     * These seven fields hold the codes 0 to 6 set in the constructor; advanceState compares mode2
     * with the literal numbers, not with these fields.
     */
    private byte stateNone;
    private byte stateStart;
    private byte stateMenu;
    private byte stateGame;
    private byte statePause;
    private byte stateOver;
    private byte stateExit;
    private boolean inputLocked;
    private byte lastKey;
    public static boolean debugMode = false;
    private int dragStartX;
    private boolean changed;
    private boolean flashActive;
    private int hitX;
    private int hitY;
    private int animStep;
    private int animStep2;
    private int frameCounter;
    private boolean bonusFlag;
    private int fadeAlpha;
    private int fadeSpeed;
    private int shakeTicks;
    private int bonusCount;
    private int[] bonusIds;
    public int frameCount;
    private int panelX;
    private int bonusTicks;
    private int gridMarginX;
    private int gridMarginY;
    private int barX;
    private int barWidth;
    private int barHeight;
    private int barGap;
    private int barY;
    private int panelWidth;
    private int panelHeight;
    private int originX;
    private int iconPadding;
    private int digitWidth;
    private int digitHeight;
    private int digitGap;
    private int numberX;
    private int numberY;
    private int numberValue;
    private int lineHeight;
    private int rowSpacing;
    private int columnCount;
    private int columnSpacing;
    private int buttonHeight;
    private int buttonRows;
    private int buttonWidth;
    private int buttonGap;
    private int barOffsetX;
    private int offsetX;
    private int barOffsetY;
    private int barInsetX;
    private int barInsetY;
    private int cellHeight;
    private int cellPadding;
    private int barEndX;
    private int offsetY;
    private int dialogHeight;
    private int dialogRows;
    private int dialogGap;
    public int airborne;
    public int coinCount;
    private int atkValue;
    private int score2;
    public int age;
    private int cameraTarget;
    public long startTime;
    public long elapsedTime;
    public long elapsedTime2;
    private int scrollY;
    private int[] rowHeights;
    public boolean gameOver;
    private int dialogType;
    private int fontSize;
    private int fontSizeBig;
    private int levelCount;
    private int messageHeight;
    private int hudOffset;
    private String lastOptionName;
    private String hintText;
    private int animFrame;
    private int clipRight;
    private int clipBottom;
    private int cameraX2;
    private int cameraY2;
    private int clipTop;
    private int menuY;
    private int menuGapY;
    private int menuPad;
    private int menuBorder;
    private int menuTextX;
    private int animX;
    private int menuRight;
    private int menuBottom;
    private int animY;
    private boolean[] collected;
    private byte[] lineCounts;
    public int stateInit;
    public int cameraY;
    public int cameraX;
    public int hitCount;
    public int energy;
    public int bossStage;
    public int baseX;
    public int baseY;
    private int[] slotWidths;
    private int[] slotHeights;
    private int minX;
    private int groundY;
    private int skyY;
    private int horizonY;
    private int jumpHeight;
    private int jumpSpeed;
    private int[] jumpTable;
    private int[] jumpDistances;
    private int animFrames;
    private int iconOffsetY;
    private int attackFrames;
    private int hurtFrames;
    public int world;
    public int level;
    private int rightEdge;
    private int bottomEdge;
    private int bounceOffset;
    private boolean inSubMenu;
    private boolean canDodge;
    private boolean bonusFlag2;
    public int endCode;
    public int endSubCode;
    private int nameIndex;
    private int bounceTimer;
    /**
     * Static four-byte array, shared by all instances and allocated once in the static
     * initializer.
     */
    public static byte[] sharedBytes;
    private int colorIndex;
    private int firstRow;
    private int terrainIndex;
    private int listX;
    private int listY;
    private int itemX;
    private int dropRate;
    private int barX2;
    private int barY2;
    private int bigY;
    private int labelY;
    private int labelX;
    private int waterLine;
    private int gravity;
    private int wind;
    private int arrowY;
    private int arrowBaseY;
    private int arrowX;
    private int lightRadius;
    private int lightStrength;
    private int lightOffset;
    public int fatigue;
    private int creditsEarned;
    private int finalScore;
    private int fadeInStep;
    private int fadeOutStep;
    private int arrowBlink;
    private int recoilX;
    private int recoilY;
    private int glowX;
    private int glowY;
    private int glowPhase;
    private boolean bossDefeated;
    private boolean gameWon;
    private boolean pipFlash;
    private boolean helpShown;
    private boolean creditsShown;
    private int frameIndex;
    private int frameCount2;
    private int hintX;
    private int hintY;
    private Image bannerImage;
    private int bannerState;
    private int bannerFrame;
    private boolean animating;
    private boolean animDone;
    private int animPhase;
    private int animFrame2;
    private int animStartX;
    private int animY2;
    private int animOffX;
    private int animOffY;
    private int bubbleCount;
    private int introDelay;
    private byte[] bestScores;
    private byte bestScoreCur;
    private int noiseOffset;
    private int itemSize;
    private int itemRowX;
    private int itemRowY;
    private int itemGapX;
    private int itemWidth;
    private int itemBorder;
    private int itemPadY;
    private int descX;
    private int descY;
    private int descWidth;
    private int descHeight;
    private int nameY;
    private int nameLeft;
    private int nameGap;
    private boolean heartShowing;
    private int heartFrame;
    private int priceY;
    private int priceMax;
    private int coinCount2;
    private int coinX;
    private int coinY;
    private boolean needsRefresh;
    private int shopTab;
    private int shopTabNext;
    private int shopTabPrev;
    private int shopScroll;
    private int shopSelect;
    private int shopRowH;
    private int shopColW;
    private int dialogTick;
    private int lineIndex;
    private int playerXp;
    private int playerLevel;
    private int playerRank;
    private int lineHeightRemain;
    private Image iconImage;
    private Image bgImage;
    private int flashCount;
    private int frameY;
    private int frameCounter2;
    private int bonusCount2;
    private boolean frameVisible;
    private boolean exitRequested;
    private int textTop;
    private int listWidth;
    private int lineSpacing;
    private boolean listOpen;
    private boolean listDirty;
    private int listIndex;
    private int listTop;
    private int countdown;
    private boolean autoScroll;
    byte auxMode;
    byte auxSubMode;
    int auxValue;
    byte auxFlag;
    int auxCount;
    /**
     * Twenty empty slots allocated in the static initializer; nothing here fills them.
     */
    private static String[] stringTable;
    /**
     * Static 2995-byte array, filled from the /_bb resource when the class loads.
     */
    private static byte[] data;
    private int dataOffset = 0;
    private int tickCount;
    private long lastTime;
    private static long launchTime;
    private static MIDlet midlet;
    private Image cachedImage;
    /**
     * Starts at 2 for every new instance.
     */
    private byte phase = 2;
    /**
     * Fixed 256-byte array created with each instance; the reference never changes.
     */
    private final byte[] buffer = new byte[256];
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;
    private int cursor;
    private int limit;
    private int step;
    private long timestamp;
    private int counter;
    private byte[] buffer2;
    private int[] schedule;
    private static int sharedIndex;
    private static int seed0 = 1943667727;
    private static long seed1 = -150737126;
    private static int seed2 = -1013564045;
    private static long seed3 = 3439392;
    private static int seed4 = 19526;
    private static long seed5 = 825431059;
    private static int seed6 = -1626497651;
    private static long seed7 = 466586878;
    private static int seed8 = -2038479215;
    private static long seed9 = -624049017;
    private static int seed10 = 19526;
    private static long seed11 = 466586639;
    private static int seed12 = 247562608;
    private static long seed13 = -36140827;
    private static int seed14 = -1626497651;
    private static long seed15 = 163930757;
    private static int seed16 = 247562608;
    private static long seed17 = 19526;
    private static int seed18 = -2049230372;
    private static long seed19 = 456141970;

    static {

        // Allocates the shared tables first, so they exist even if the resource read below fails.
        stringTable = new String[20];
        data = new byte[2995];
        sharedIndex = 0;
        SUIT_PARAMS = new byte[]{5, 4, 1};
        // Six suit names; their order gives the index that matches unlocked.
        SUIT_NAMES = new String[]{"猴子装", "麻雀装", "大象装", "超人装", "野人装", "普通装"};
        sharedBytes = new byte[4];

        // Loads the packed /_bb resource into data
        InputStream in = null;
        byte[] buffer = new byte[2995];
        try {
            in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception e0) {
        }
    }


    /**
     * Sets every field to its starting value; host is stored last and is not used inside the
     * constructor.
     */
    public GameCanvas(GameController host) {

        // -1 marks both "no previous state" and "nothing queued"; advanceState tests statePending
        // for a negative value.
        this.modeStep = -1;
        this.statePending = -1;
        // Starting as true means the first transition runs its entry work unless a caller queues
        // it with false.
        this.ready = true;

        this.scrollX = 0;
        this.score = 0;
        this.currentSlot = 0;


        // All six suits start locked.
        this.unlocked = new boolean[6];
        this.mainGroup = null;
        this.cursorSprite = null;
        this.arrowSprite = null;
        this.effectGroup = null;
        this.backgroundImage = null;
        this.backdropImage = null;
        this.buttonImage = null;
        this.ballImage = null;
        this.bgLayerFar = null;
        this.backgroundData = null;
        this.cloudImage = null;
        this.headImage = null;
        this.imageBank = null;
        this.backgroundImages = null;
        this.bulletImage = null;
        this.effectBin = null;
        this.bombImage = null;
        this.cursorImage = null;
        this.bossData = null;
        this.bossPic = null;
        this.screenPicA = null;
        this.menuList = null;
        this.bossMusic = null;
        this.endMusic = null;
        this.music = null;
        this.musicAlt = null;
        this.dialogPub = null;
        this.bgmClip = null;
        this.hudPub = null;
        this.map = null;
        this.mapCache = null;
        this.cleared = new boolean[7];
        // State codes 0 to 6, in the order none, start, menu, game, pause, over, exit.
        this.stateNone = 0;
        this.stateStart = 1;
        this.stateMenu = 2;
        this.stateGame = 3;
        this.statePause = 4;
        this.stateOver = 5;
        this.stateExit = 6;

        // Fixed pixel positions and sizes used to lay out panels, bars, digits and buttons.
        this.panelX = 64;
        this.bonusTicks = 170;
        this.gridMarginX = 5;
        this.gridMarginY = 4;
        this.barX = 94;
        this.barWidth = 225;
        this.barHeight = 51;
        this.barGap = 5;
        this.barY = 108;
        this.panelWidth = 130;
        this.panelHeight = 20;
        this.originX = 0;
        this.iconPadding = 5;
        this.digitWidth = 7;
        this.digitHeight = 10;
        this.digitGap = 1;
        this.lineHeight = 9;
        this.rowSpacing = 13;
        this.columnCount = 3;
        this.columnSpacing = 11;
        this.buttonHeight = 17;
        this.buttonRows = 1;
        this.buttonWidth = 30;
        this.buttonGap = 15;
        this.barOffsetX = 22;
        this.offsetX = -22;
        this.barInsetX = 25;
        this.barInsetY = 15;
        this.cellHeight = 10;
        this.cellPadding = 3;
        this.barEndX = 78;
        this.offsetY = -20;
        this.dialogHeight = 40;
        this.dialogRows = 2;
        this.dialogGap = 11;

        this.age = 100;
        this.elapsedTime2 = 0;

        this.fontSize = 32;
        this.fontSizeBig = 40;

        // Clip bounds and a second camera origin, starting at (0, 0).
        this.clipRight = 198;
        this.clipBottom = 250;
        this.cameraX2 = 0;
        this.cameraY2 = 0;
        this.clipTop = 88;

        this.menuY = 55;
        this.menuGapY = 45;
        this.menuPad = 10;
        this.menuBorder = 8;
        this.menuTextX = 25;
        this.animX = 92;
        this.menuRight = 175;
        this.menuBottom = 97;
        this.animY = 0;
        this.collected = new boolean[20];

        this.stateInit = 0;
        this.cameraY = 3;
        this.cameraX = 1;
        this.hitCount = 2;
        this.energy = 4;
        this.bossStage = 5;

        this.baseX = 88;
        this.baseY = 104;
        // slotWidths and slotHeights pair by index; for example, slot 1 is 150 by 53 and slot 5 is
        // 88 by 55.
        this.slotWidths = new int[]{88, 150, 140, 88, 105, 88};
        this.slotHeights = new int[]{12, 53, 105, 130, 99, 55};
        this.minX = 0;

        this.groundY = 85;
        this.skyY = 100;
        this.horizonY = 60;

        this.jumpHeight = 10;
        this.jumpSpeed = 20;
        // jumpTable pairs by index with jumpDistances; the first two entries share distance 25 and
        // the last three share 80.
        this.jumpTable = new int[]{45, 105, 26, 76, 126};
        this.jumpDistances = new int[]{25, 25, 80, 80, 80};
        this.animFrames = 7;
        this.iconOffsetY = 7;
        this.attackFrames = 3;
        this.hurtFrames = 4;
        this.rightEdge = 270;
        this.bottomEdge = 270;

        this.colorIndex = 0;
        this.firstRow = 0;
        this.listX = 15;
        this.listY = 60;
        this.itemX = 48;
        this.dropRate = 30;

        this.barX2 = 42;
        this.barY2 = 168;
        this.bigY = 98;
        this.labelY = 42;
        this.waterLine = 175;
        this.gravity = 35;
        this.wind = 0;
        this.arrowY = 28;
        this.arrowBaseY = 152;
        this.arrowX = 120;
        this.lightRadius = 85;
        this.lightStrength = 158;
        this.lightOffset = 42;

        this.fadeInStep = 10;
        this.fadeOutStep = 50;
        this.recoilX = -10;
        this.recoilY = 16;
        this.bossDefeated = false;
        this.gameWon = false;

        this.pipFlash = false;
        this.helpShown = false;
        this.creditsShown = false;
        this.frameCount2 = 2;
        this.hintX = 102;
        this.hintY = 80;
        this.bannerImage = null;
        this.bannerState = (int) 0;
        this.bannerFrame = 1;
        this.animStartX = 300;
        this.animY2 = 67;
        this.animOffX = (int) 0;
        this.animOffY = 13;
        // Twenty-five bytes, zero at start.
        this.bestScores = new byte[25];
        this.noiseOffset = 0;
        this.itemSize = 18;
        this.itemRowX = 220;
        this.itemRowY = 60;
        this.itemGapX = 100;
        this.itemWidth = 144;
        this.itemBorder = 18;
        this.itemPadY = 35;
        this.descX = 155;
        this.descY = 50;
        this.descWidth = 70;
        this.descHeight = 65;
        this.nameY = 23;
        this.nameLeft = 18;
        this.nameGap = 20;

        this.priceY = 22;
        this.priceMax = 250;
        this.coinY = 20;
        this.needsRefresh = false;
        // The tab codes 0, 1 and 2 start at fixed values; shopScroll starts at the top.
        this.shopTab = (int) 0;
        this.shopTabNext = (int) 1;
        this.shopTabPrev = (int) 2;
        this.shopScroll = 0;
        this.shopRowH = 73;
        this.shopColW = 13;
        this.lineIndex = 0;
        this.playerXp = 0;
        this.playerLevel = 0;
        this.playerRank = 0;
        this.lineHeightRemain = 0;
        this.iconImage = null;
        this.bgImage = null;

        this.textTop = 30;
        this.listWidth = 160;
        this.lineSpacing = 2;

        // Keeps the controller that created this canvas.
        this.host = host;
    }

    /**
     * Applies the queued state, if there is one. The steps are: record the old state in modeStep,
     * make the queued state current, clear the queue, then run entry work for the new state unless
     * the request asked to skip it.
     */
    public void advanceState() {
        // Nothing queued: calling this every frame costs only this check.
        if (this.statePending < 0) {
            return;
        }
        // modeStep must take mode2 before mode2 is overwritten, or the previous state would be
        // lost.
        this.modeStep = this.mode2;
        this.mode2 = this.statePending;
        // Clearing the queue here stops a second call from applying the same state again.
        this.statePending = -1;
        // The state still changes, but the counters keep their values and no entry work runs.
        // Example: queueState(4, false) then advanceState leaves mode2 at 4 with bounceTimer
        // unchanged, and ready back at true.
        if (!this.ready) {
            this.ready = true;
            return;
        }
        // Both counters restart at zero, so per-state timing begins fresh in the new state.
        this.stepCounter = 0;
        this.subStepCounter = 0;
        // Called after modeStep is set, so it dispatches on the state just left.
        applyPendingState();

        switch (this.mode2) {
            // Entering state 2: clear the scene, make sure the role image bin exists, then sync
            // shared state.
            case 2: {
                // Clears the scene before any loading, so nothing from the previous state stays on
                // screen.
                SceneUtil.clearScene();
                try {
                    // Built only on the first entry to state 2; later entries reuse the same bin.
                    if (this.backgroundImages == null) {
                        this.backgroundImages = new ImageBin("role_pic",
                                215, 215);
                        // The stream is closed right after the bin is built.
                        this.backgroundImages.closeStream();
                    }
                } catch (Exception e4) {
                    System.out.println("create bin for role error!!!");
                    e4.printStackTrace();
                }
                // Runs whether or not the image load succeeded.
                syncSharedState();
                // Only menuIndex 0 changes anything; every other value falls through to the same
                // return.
                switch (this.menuIndex) {
                    case 0: {
                        this.inSequence = true;
                        return;
                    }
                    default: {
                    }
                }
                return;
            }
            // Entering state 4 restarts bounceTimer from zero.
            case 4: {
                this.bounceTimer = 0;
                break;
            }
        }
    }

    /**
     * Switches on modeStep, which advanceState has just set to the state being left.
     */
    private void applyPendingState() {
        switch (this.modeStep) {
        }
    }

    /**
     * Queues a state whose entry work will run when advanceState applies it.
     */
    public void requestState(int state) {
        queueState(state, true);
    }

    // Queues a state change; advanceState applies it
    public void queueState(int state, boolean ready) {
        // A second call before advanceState overwrites both values, so only the last request
        // counts. Example: queueState(4, false) then requestState(2) gives a full entry into state
        // 2.
        this.ready = ready;
        this.statePending = state;
    }

}
