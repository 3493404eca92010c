/*
 * Holds the screen state machine for a Canvas-based game, together with its resource handles and
 * fixed layout numbers. requestState and queueState only record a target state; advanceState later
 * makes it current in mode2 and keeps the previous one in priorState. advanceState then runs entry
 * work for the new state, unless the ready flag given with the request was false. A static
 * initializer fills a shared byte array from a packed resource and sets fixed suit tables before
 * any instance exists. All layout, position and size values are set once in the constructor.
 */
package game;

import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import com.dralatec.bin.ImageBin;
import com.dralatec.functions.GraphicsUtil;
import com.dralatec.group.LayerGroup;
import com.dralatec.group.SimpleGroups;
import com.dralatec.group.SpriteSet;
import com.dralatec.group.TileLayer;
import com.dralatec.map.MapState;
import com.dralatec.map.MoveController;
import com.dralatec.pub.GameScreen;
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
    /**
     * Current screen mode read by both update and render: 1 is live play, 2 is the staged loading
     * sequence, 3 pauses, 5 shows scrolling text and 6 plays a scene over the game view.
     */
    /**
     * updateGame returns at once unless this equals 1, and update runs the scroll, enemy and
     * object passes only while it equals 1.
     */
    /**
     * Timer mode; drawTimer subtracts elapsed seconds from secondsLeft only while this equals 1
     * and the player is not in state 10.
     */
    private int mode2;
    /**
     * State left by the latest advanceState; it starts at -1, so before the first transition there
     * is no previous state.
     */
    private int priorState;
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
    /**
     * Owning controller; it supplies the background, the overlay and ad screen drawn on top of
     * each menu, and the text lines used in shop messages.
     */
    GameController host;
    /**
     * Read when state 2 is entered; the value 0 makes that entry set inSequence.
     */
    /**
     * Chooses the sequence run in mode 2: 0 loads a stage, 1 records and releases a finished
     * stage, and 2 builds a tile group and then requests state 8.
     */
    private byte sequenceKind;
    /**
     * Decides whether the next applied transition runs its entry work; a skipped transition sets
     * it back to true, so only one transition is skipped per false request.
     */
    private boolean ready;
    public int scrollX;
    public int score;
    public int currentSlot;
    /**
     * Set to true by entering state 2 while sequenceKind is 0; loading step 10 clears it.
     */
    /**
     * While true, mode 2 with sequenceKind 0 runs one loading step per frame; step 10 clears it.
     */
    private boolean inSequence;
    private boolean dialogOpen;
    /**
     * Gameplay input writes this actor's state, form, facing, velocity and movement flags
     * directly, so their meanings must match the actor's own update code.
     */
    /**
     * Built in initPlayer on roleSprite; initPlayer also sets offsetX and offsetY from its kind.
     */
    /**
     * Actor tested against every object; its state, invincible flag, subSprites and spriteKind
     * decide which of the hit rules in updateSprites apply.
     */
    /**
     * Its x and y, less MapState.cameraX and map.cameraY, give the screen point that most scene
     * sprites and images are placed around; its phase gates the key check in bonus scene 2's &7
     * line.
     */
    private Actor player;
    /**
     * Enemy sprites, indexed in step with map.visibleEnemies and with the stored spawn coordinates
     * in enemyXs and enemyYs.
     */
    /**
     * Indexed in parallel with map.visibleEnemies; updateEnemies and the update loop go through
     * every slot, but only a slot whose flag is set is collided with and drawn.
     */
    private ActorSprite[] enemies;
    private StageActor enemy;
    /**
     * Starting x of each enemy, parallel to enemies, recorded by initEnemies once every setup call
     * has run.
     */
    private int[] enemyXs;
    /**
     * Starting y of each enemy, parallel to enemies and enemyXs.
     */
    private int[] enemyYs;
    /**
     * One object per map item cell, parallel to map.itemFlags; initItems marks some as type 90 or
     * 91 and links them to bonusItems or coinItems through setPoints.
     */
    /**
     * Non-enemy objects; entry i matches map.itemFlags[i], so this array needs at least
     * map.itemCount entries.
     */
    /**
     * Object slots indexed in step with map.itemFlags. updateSprites and the render loop of
     * paintGame use a slot only where map.itemFlags[i] is true, but the update loop, updateObjects
     * and the spark loop read every slot up to map.itemCount.
     */
    /**
     * Indexed in parallel with map.itemFlags, over the first map.itemCount entries.
     */
    private Enemy[] mapItems;
    /**
     * Single object checked after the slot loop; touching it heals the player once and clears
     * alive, so it cannot heal again.
     */
    private Enemy healDrop;
    /**
     * Indexed by the setPoints value stored on a type 90 entry of mapItems; entries stay null when
     * there are fewer bonus tiles than bonuses.
     */
    /**
     * In a bonus stage it stays null until the bonus item is spawned; a non-null value is what
     * stops updateGame from spawning it again.
     */
    /**
     * Items addressed by a type 90 object's getPoints(); an item cannot be collected while its
     * hitCount is still 0.
     */
    private Enemy[] bonusItems;
    /**
     * Indexed by the setPoints value stored on a type 91 entry of mapItems.
     */
    /**
     * Items addressed by a type 91 object's getPoints(), with the same hitCount rule as
     * bonusItems.
     */
    private Enemy[] coinItems;
    /**
     * Index into SUIT_PARAMS that picks the player's kind in initPlayer.
     */
    /**
     * Row highlighted in the pause menu; the bar is drawn 19 pixels lower per row.
     */
    /**
     * Copied into mode when bonus scene 2's &7 line ends on a key press.
     */
    private byte defaultMode;
    private byte mode;
    /**
     * While set, regular enemies, boss hit sparks and the HUD are not drawn, and the boss is
     * painted only in a few world/level pairs.
     */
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
    /**
     * Unlock flags read by the bonus checks in live play; index 3 is set when world 2 level 3
     * finishes while cleared[6] is still false.
     */
    /**
     * loadMap clears entry 4 when the tutorial level is entered.
     */
    /**
     * Unlock flags for the shop rows, addressed by unlock index: row 0 uses index 2, row 1 index
     * 4, row 2 index 1 and row 3 index 3.
     */
    /**
     * Reward flags set when a given dialogue line is passed: index 4 in bonus scene 2, 2 in world
     * 0 level 2, 0 in world 3 level 1 and 1 in world 3 level 3.
     */
    private boolean[] unlocked;
    public LayerGroup mainGroup;
    /**
     * Almost every use selects a group with selectGroup first, then reads getFrameWidth,
     * getAnchorX or getAnchorY and calls updateCurrent, all on the group just chosen; the walker
     * check in drawFrame reads getAnchorX before selecting, so it sees the previous group.
     */
    public SimpleGroups roleSprite;
    /**
     * The sprite set most commands animate, switching its group every few frames by dividing
     * lineFrames.
     */
    public SimpleGroups enemySprite;
    /**
     * In drawScene it draws the reward banner (group 25), the dropping item in the &4 lines
     * (groups 119 to 122) and the clipped panel of &21 (group 118).
     */
    public SimpleGroups guiSprite;
    /**
     * Per-level resource bins; syncSharedState copies them into SpriteSet, and unloadLevel clears
     * the caches of several of them while keeping the bins.
     */
    public ImageBin backgroundImage;
    /**
     * Image 0 of this bin is drawn from the top-left corner in line &11.
     */
    public ImageBin backdropImage;
    /**
     * Images 1 and 2 are shown in the first four frames of each &4 flash cycle.
     */
    public ImageBin buttonImage;
    public ImageBin ballImage;
    public ImageBin bgLayerFar;
    public ImageBin backgroundData;
    /**
     * Images 4, 5 and 6 are drawn above the player in bonus scene 2's &7 line.
     */
    public ImageBin cloudImage;
    public ImageBin headImage;
    public ImageBin imageBank;
    public ImageBin backgroundImages;
    /**
     * Images 21 to 25 play in &8, 26 appears at counter 2 of the projectile lines, and 28 to 30
     * play at the end of those lines.
     */
    public ImageBin bulletImage;
    public ImageBin effectBin;
    public ImageBin bombImage;
    public ImageBin cursorImage;
    /**
     * Images 104 and 111 are used here; each draw follows a getImage call and then reads
     * currentImage, so the image drawn is always the one requested just before.
     */
    public ImageBin bossData;
    // temporary bin that loadText opens to read the text resources and then releases
    public ImageBin rawBin;
    /**
     * The scene script: getLine(scriptLine) yields the line to play and lineCount is the bound that
     * ends the scene.
     */
    public TextResource screenPicA;
    public TextResource menuList;
    public TextResource bossMusic;
    public TextResource endMusic;
    private SoundPlayer music;
    private SoundPlayer musicAlt;
    public SoundPlayer moveSound;
    public SoundPlayer confirmSound;
    public SoundPlayer volumeSound;
    /**
     * Its moveDirection is set to 1 for leftward keys and 2 for rightward keys, each time
     * followed by mapCache.update().
     */
    /**
     * Every camera read and write here goes through MapState.cameraX (also read as map.cameraX)
     * and map.cameraY, not through the cameraX and cameraY fields of this class.
     */
    /**
     * Shared grid state: tiles is the live grid rewritten here, baseTiles holds the values copied
     * back into it, and gridTypes holds the per-cell values tested against the 80..93 band. All
     * three are indexed as row * gridCols + column.
     */
    /**
     * Supplies cameraX (static in MapState) and cameraY, which are subtracted from the player
     * coordinates to get screen positions, and the visible flags, of which bonus scene 1 sets
     * entry 10.
     */
    public MapState map;
    private MoveController mapCache;
    /**
     * Together with reachedLevel, this is the world and level the chapter menu compares against to
     * decide which level names appear and which show the locked label.
     */
    private int reachedWorld;
    private int reachedLevel;
    public boolean active;
    /**
     * In a registered trial build, lets every form except 3 pass the form gate whatever
     * unlocked holds.
     */
    public boolean allUnlocked;
    private int lives;
    private int runCount;
    /**
     * Amount passed to player.heal on healDrop contact. It persists between calls, so a healDrop
     * type other than 75 or 76 reuses whatever was last stored, including the 2 written by a coin
     * pickup in an earlier call.
     */
    /**
     * Passed to player.heal on the painted frame in which a coin's popup reaches frame 8, so each
     * coin popup heals once.
     */
    private int healAmount;
    /**
     * Seven flags, all false after construction.
     */
    /**
     * Indexed by world for the end-of-world text (0 to 4) and by 5 plus bonusTextIndex for the
     * two bonus texts; an entry is set once its text has run.
     */
    /**
     * loadMap clears entry 0 when the tutorial level is entered.
     */
    private boolean[] cleared;
    /**
     * These six fields hold the codes 0 to 3, 5 and 6 set in the constructor; advanceState compares
     * mode2 with the literal numbers, not with these fields.
     */
    private byte stateNone;
    private byte stateStart;
    private byte stateMenu;
    private byte stateGame;
    private byte stateOver;
    private byte stateExit;
    /**
     * In the bonus text chain this counts the texts shown, 0 then 1; sequenceKind 1 steps 1 and 5
     * skip their work while it is above 0.
     */
    private byte bonusTextIndex;
    /**
     * Static flag; when set, paintGame runs a four-frame horizontal shake of the map view and then
     * clears it.
     */
    public static boolean screenShake = false;
    private int dragStartX;
    /**
     * Set to true on every body-contact removal, healDrop contact and item pickup in
     * updateSprites; drawSpriteAnimation clears it after its fifth frame.
     */
    private boolean pickupSparkShown;
    private boolean flashActive;
    private int hitX;
    private int hitY;
    /**
     * Reset to 0 wherever pickupSparkShown is set to true, so drawSpriteAnimation starts from image 21.
     */
    /**
     * Zeroed when an &4 item-drop line finishes, just before the script moves on.
     */
    private int pickupSparkFrame;
    private int flashFrame;
    private int frameCounter;
    /**
     * Chooses between the two layer setups of the world 3 level 4 map in loadMap.
     */
    /**
     * In world 3 level 4, true turns every line into plain dialogue, '&' lines included.
     */
    private boolean secondPart;
    /**
     * Second argument to the LayerGroup constructor in the normal branch of loadMap, set per
     * world; a world outside 0..4 keeps the value from the previous call.
     */
    private int layerCapacity;
    private int fadeSpeed;
    private int shakeTicks;
    /**
     * Bonuses to place: 1 on the tutorial level, otherwise the number of uncollected ids in
     * MapState.cellNeighbors[world][level].
     */
    private int bonusCount;
    /**
     * Bonus ids to place, in MapState.cellNeighbors[world][level] order; bonusIds[i] becomes the
     * type of bonusItems[i].
     */
    /**
     * Parallel to bonusItems: bonusIds[i] is the collected index used for bonusItems[i] when
     * map.flagged is false.
     */
    private int[] bonusIds;
    /**
     * Drives the loading bar width at two pixels per call and the blink of its extra dots.
     */
    /**
     * Completion threshold for mode 2: a value above 50 ends the sequence, and in sequenceKind 0 it
     * also picks the loading step.
     */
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
    private int counterOffsetY;
    private int barOffsetX;
    /**
     * initPlayer sets it to -22 only for player kinds other than 1 and 3, which keep the old
     * value; a form change sets -2 or -22, and drawTopBar adds it to the y of bar image 2.
     */
    private int offsetX;
    private int barOffsetY;
    private int barInsetX;
    private int barInsetY;
    private int cellHeight;
    private int cellPadding;
    private int barEndX;
    private int offsetY;
    private int heartsX;
    private int heartsY;
    private int heartGap;
    /**
     * Drawn as a single glyph after the icon in the top bar, from cell livesLeft + 1 of the digit
     * strip.
     */
    public int livesLeft;
    public int coinCount;
    private int atkValue;
    /**
     * Grows by secondsLeft * 100 at each goal; finalScore is then taken as this total divided by
     * 100.
     */
    /**
     * Running total raised by getScoreValue() of each object removed by body contact; a removed
     * object cannot add again, because alive is false afterwards.
     */
    /**
     * Value drawn right-aligned by drawScore; every character is parsed as a digit, so it must be
     * non-negative.
     */
    private int stageScore;
    /**
     * Remaining time in whole seconds, counted down by drawTimer and clamped at zero.
     */
    public int secondsLeft;
    /**
     * Set equal to secondsLeft by loadMap, so both start at 200.
     */
    private int respawnTime;
    /**
     * Clock reading at the previous drawTimer call; together with leftoverMillis it keeps the
     * countdown in whole seconds without losing milliseconds.
     */
    public long startTime;
    public long clockNow;
    /**
     * Milliseconds left over after the last whole second was subtracted from secondsLeft, always
     * below 1000 after drawTimer runs.
     */
    public long leftoverMillis;
    /**
     * Vertical scroll of the item list, kept between 144 - totalHeight and 0.
     */
    private int scrollY;
    /**
     * Cached pixel height per suit index; a zero entry means the row has not been measured yet.
     */
    private int[] rowHeights;
    /**
     * While true, drawMenu and drawPauseMenu draw a dialog over the menu, and drawMenu reads
     * confirm or cancel keys instead of moving the highlight.
     */
    /**
     * While true, a scrollable message box is open and drawFrame returns before handling any shop
     * keys.
     */
    public boolean dialogShown;
    /**
     * Selects the text line from host.textData for drawDialog, and decides how that line is
     * combined with other text.
     */
    private int dialogType;
    private int fontSize;
    private int fontSizeBig;
    private int messageScroll;
    /**
     * Height of the last dialog text in pixels, used to size its scroll indicator.
     */
    private int messageHeight;
    private String lastOptionName;
    /**
     * Highlighted row of the four-entry menu, kept in 0..3 by wrap-around.
     */
    private int menuRow;
    private int clipRight;
    private int clipBottom;
    private int cameraX2;
    private int clipInsetX;
    private int clipTop;
    private int menuY;
    private int menuGapY;
    private int menuPad;
    private int menuBorder;
    private int menuTextX;
    /**
     * Vertical scroll offset of the entry list: 92 at the top, and down to 236 minus the content
     * height at the bottom.
     */
    private int entryScroll;
    private int menuRight;
    private int menuBottom;
    /**
     * Offset of the scrollbar's moving piece, 0 to 81, worked out from entryScroll.
     */
    private int entryThumbY;
    /**
     * Indexed by bonus ids from MapState.cellNeighbors[world][level]; initItems places no bonus
     * whose id is already true here.
     */
    /**
     * Indexed by MapState.cellNeighbors[world][level][0]; a true entry means that stage's bonus
     * item is already collected, so reaching the bonus stage ends it at once.
     */
    /**
     * Flags set when a bonus item is taken, indexed either by bonusIds[i] or, on flagged maps, by
     * the first MapState.cellNeighbors entry for the current world and level.
     */
    /**
     * One flag per list entry: a collected entry shows sprite group 75 plus its index and its
     * wrapped text, and an uncollected one shows image 51.
     */
    private boolean[] collected;
    /**
     * Wrapped line count of each entry, stored the first time the entry is drawn as collected; an
     * entry still at zero counts only its 47-pixel header toward the layout.
     */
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
    private int iconOffsetX;
    private int iconOffsetY;
    private int attackFrames;
    private int hurtFrames;
    /**
     * When bonusScene is not 0, 1 or 2, world and level together choose the scene; the &19
     * command zeroes both.
     */
    public int world;
    /**
     * Together with world, selects the MapState.cellNeighbors row used for flagged maps.
     */
    public int level;
    private int rightEdge;
    private int bottomEdge;
    /**
     * Set to -15, with bounceTimer set to 0, on one frame of the &14 command.
     */
    private int bounceOffset;
    private boolean inSubMenu;
    private boolean canDodge;
    private boolean inBonusChain;
    public int endCode;
    public int endSubCode;
    private int nameIndex;
    private int bounceTimer;
    private int colorIndex;
    /**
     * First shop row shown; the scroll keys keep the selected row within three rows starting here.
     */
    private int firstRow;
    private int terrainIndex;
    private int listX;
    private int listY;
    private int itemX;
    private int rowTopY;
    private int pointsBarX;
    private int pointsBarY;
    private int pipX;
    private int pipY;
    /**
     * Frame, 0 to 4, of the pip-flash animation over a newly bought pip.
     */
    private int pipFlashFrame;
    private int waterLine;
    private int gravity;
    private int wind;
    private int arrowY;
    private int arrowBaseY;
    private int arrowX;
    private int lightRadius;
    private int lightStrength;
    private int lightOffset;
    /**
     * Upgrade currency; 500, 1000 and 2000 are taken for raising a row from level 0, 1 and 2.
     */
    public int upgradePoints;
    private int creditsEarned;
    private int finalScore;
    private int arrowInsetRight;
    private int arrowInsetBottom;
    private int arrowBlink;
    private int walkerStartX;
    private int walkerBottom;
    /**
     * Walk step of the approaching sprite, which moves 5 pixels per step; the same value picks its
     * animation frame.
     */
    private int walkStep;
    /**
     * Slide step of the upgrade panel, which moves 20 pixels per step.
     */
    private int panelSlideStep;
    /**
     * Step of the confirmation animation, 0 to 6; it waits at 3 for a confirm or cancel key.
     */
    private int confirmStep;
    private boolean walkerArrived;
    private boolean shopOpen;
    /**
     * Set when a purchase succeeds, so the last filled pip of the selected row plays a five-frame
     * flash.
     */
    private boolean pipFlash;
    /**
     * True while the confirmation animation runs.
     */
    private boolean confirmRunning;
    /**
     * The answer given at confirmStep 3: true for confirm and false for cancel; it decides whether
     * the upgrade is applied when the animation ends.
     */
    private boolean confirmAccepted;
    private int frameIndex;
    private int frameCount2;
    private int hintX;
    private int hintY;
    private Image bannerImage;
    private int bannerState;
    private int bannerFrame;
    /**
     * Set when timed play starts and once the player is in state 10 and its phase reaches 3;
     * paintAnimation clears it when its banner has slid out.
     */
    private boolean animating;
    private boolean animDone;
    private int animPhase;
    private int bannerStep;
    private int animStartX;
    private int bannerY;
    private int animOffX;
    private int animOffY;
    private int resultPage;
    private int introDelay;
    /**
     * Flat table of best results indexed world * 5 + level, so each world has five level slots.
     */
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
    private int tallyLeft;
    private int tallyTop;
    private boolean heartShowing;
    private int heartFrame;
    private int priceY;
    private int priceMax;
    private int coinCount2;
    private int deathCount;
    private int coinY;
    private boolean needsRefresh;
    private int shopTab;
    private int shopTabNext;
    private int shopTabPrev;
    private int dialogSlideY;
    /**
     * Dialog countdown value: set to 5 when the walker arrives and to -5 when the shop opens; the
     * dialog is painted each frame until shopOpen is set and this reaches 0.
     */
    /**
     * Set to 5 on every frame a dialogue line is shown.
     */
    private int dialogSlideSpeed;
    private int speakerX;
    private int speakerY;
    private int dialogTick;
    private int lineIndex;
    private int dialogTextX;
    private int dialogTextY;
    private int playerRank;
    private int lineHeightRemain;
    /**
     * Drawn with its right edge 10 px left of the player point in bonus scene 0.
     */
    private Image iconImage;
    /**
     * Drawn with its left edge 10 px right of the player point in bonus scene 0.
     */
    private Image bgImage;
    /**
     * Counts completed &4 flash cycles; it picks the banner x (0 gives 80, 1 gives 160, 2 gives
     * 120) and ends the line on reaching 3.
     */
    private int flashCount;
    /**
     * Index of the script line being played in screenPicA.
     */
    private int scriptLine;
    /**
     * Frames spent on the current line; each command compares it with its own limit, then zeroes
     * it and increments scriptLine.
     */
    private int lineFrames;
    /**
     * Scene selector: 0, 1 and 2 are tested before world and level, so any of those values wins
     * over the world/level scenes.
     */
    private int bonusScene;
    /**
     * Set by paintDialog once its text has been paged to the end; a dialogue frame that finds it
     * true clears it and advances one line, so each true value moves the script by exactly one
     * line.
     */
    private boolean dialogFinished;
    /**
     * Set when the script runs past its last line or a command ends the scene early; drawScene
     * never clears it, update does when it acts on the exit.
     */
    private boolean exitRequested;
    private int textTop;
    private int textColumnWidth;
    private int lineSpacing;
    private boolean textScrolling;
    private boolean textFinished;
    private int textScroll;
    private int listTop;
    /**
     * Set to 300 (5 * 60) only when loadMap enables autoScroll.
     */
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
    /**
     * One entry per four payload bytes, holding a big-endian int as decimal text; paint later
     * replaces entries 0 to 19 with their unscrambleText result, and the check methods read
     * indices 3, 4 and 9.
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
    /** Reference to the midlet. */
    private static MIDlet midlet;
    /** The splash image decoded from the payload. */
    private Image cachedImage;
    /**
     * Starts at 2 for every new instance.
     */
    private byte phase = 2;
    /**
     * Fixed 256-byte array created with each instance; the reference never changes.
     */
    /**
     * Permutation of 0 to 255 for the keystream; hashA and hashB are its two running indices and
     * persist between calls.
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
    /** The counter for the begining string to unscrambel */
    private int counter;
    /**
     * finalizeDigest sets this and schedule to null, so every hash in unwrapPayload begins
     * with resetDigestState.
     */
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
        difficulty = new byte[4];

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
        this.priorState = -1;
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
        this.roleSprite = null;
        this.enemySprite = null;
        this.guiSprite = null;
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
        this.rawBin = null;
        this.screenPicA = null;
        this.menuList = null;
        this.bossMusic = null;
        this.endMusic = null;
        this.music = null;
        this.musicAlt = null;
        this.moveSound = null;
        this.confirmSound = null;
        this.volumeSound = null;
        this.map = null;
        this.mapCache = null;
        this.cleared = new boolean[7];
        // State codes 0 to 3, 5 and 6 for none, start, menu, game, over and exit; between them,
        // the pause screen's page count, 4.
        this.stateNone = 0;
        this.stateStart = 1;
        this.stateMenu = 2;
        this.stateGame = 3;
        this.pausePageCount = 4;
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
        this.counterOffsetY = 15;
        this.barOffsetX = 22;
        this.offsetX = -22;
        this.barInsetX = 25;
        this.barInsetY = 15;
        this.cellHeight = 10;
        this.cellPadding = 3;
        this.barEndX = 78;
        this.offsetY = -20;
        this.heartsX = 40;
        this.heartsY = 2;
        this.heartGap = 11;

        this.secondsLeft = 100;
        this.leftoverMillis = 0;

        this.fontSize = 32;
        this.fontSizeBig = 40;

        // Clip bounds and a second camera origin, starting at (0, 0).
        this.clipRight = 198;
        this.clipBottom = 250;
        this.cameraX2 = 0;
        this.clipInsetX = 0;
        this.clipTop = 88;

        this.menuY = 55;
        this.menuGapY = 45;
        this.menuPad = 10;
        this.menuBorder = 8;
        this.menuTextX = 25;
        this.entryScroll = 92;
        this.menuRight = 175;
        this.menuBottom = 97;
        this.entryThumbY = 0;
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
        this.iconOffsetX = 7;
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
        this.rowTopY = 30;

        this.pointsBarX = 42;
        this.pointsBarY = 168;
        this.pipX = 98;
        this.pipY = 42;
        this.waterLine = 175;
        this.gravity = 35;
        this.wind = 0;
        this.arrowY = 28;
        this.arrowBaseY = 152;
        this.arrowX = 120;
        this.lightRadius = 85;
        this.lightStrength = 158;
        this.lightOffset = 42;

        this.arrowInsetRight = 10;
        this.arrowInsetBottom = 50;
        this.walkerStartX = -10;
        this.walkerBottom = 16;
        this.walkerArrived = false;
        this.shopOpen = false;

        this.pipFlash = false;
        this.confirmRunning = false;
        this.confirmAccepted = false;
        this.frameCount2 = 2;
        this.hintX = 102;
        this.hintY = 80;
        this.bannerImage = null;
        this.bannerState = 0;
        this.bannerFrame = 1;
        this.animStartX = 300;
        this.bannerY = 67;
        this.animOffX = 0;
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
        this.tallyLeft = 18;
        this.tallyTop = 20;

        this.priceY = 22;
        this.priceMax = 250;
        this.coinY = 20;
        this.needsRefresh = false;
        // The tab codes 0, 1 and 2 start at fixed values; dialogSlideY starts at the top.
        this.shopTab = 0;
        this.shopTabNext = 1;
        this.shopTabPrev = 2;
        this.dialogSlideY = 0;
        this.speakerX = 73;
        this.speakerY = 13;
        this.lineIndex = 0;
        this.dialogTextX = 0;
        this.dialogTextY = 0;
        this.playerRank = 0;
        this.lineHeightRemain = 0;
        this.iconImage = null;
        this.bgImage = null;

        this.textTop = 30;
        this.textColumnWidth = 160;
        this.lineSpacing = 2;

        // Keeps the controller that created this canvas.
        this.host = host;
    }

    /**
     * Applies the queued state, if there is one. The steps are: record the old state in priorState,
     * make the queued state current, clear the queue, then run entry work for the new state unless
     * the request asked to skip it.
     */
    public void advanceState() {
        // Nothing queued: calling this every frame costs only this check.
        if (this.statePending < 0) {
            return;
        }
        // priorState must take mode2 before mode2 is overwritten, or the previous state would be
        // lost.
        this.priorState = this.mode2;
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
        // Called after priorState is set, so it dispatches on the state just left.
        applyPendingState();

        switch (this.mode2) {
            // Entering state 2: clear the scene, make sure the role image bin exists, then sync
            // shared state.
            case 2: {
                // Clears the scene before any loading, so nothing from the previous state stays on
                // screen.
                SceneUtil.stopSound();
                try {
                    // Built only on the first entry to state 2; later entries reuse the same bin.
                    if (this.backgroundImages == null) {
                        this.backgroundImages = new ImageBin("role_pic",
                                215, 215);
                        // The stream is closed right after the bin is built.
                        this.backgroundImages.closeStream();
                    }
                } catch (Exception e) {
                    System.out.println("create bin for role error!!!");
                    e.printStackTrace();
                }
                // Runs whether or not the image load succeeded.
                syncSharedState();
                // Only sequenceKind 0 changes anything; every other value falls through to the same
                // return.
                switch (this.sequenceKind) {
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
     * Switches on priorState, which advanceState has just set to the state being left.
     */
    private void applyPendingState() {
        switch (this.priorState) {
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

    /*
     * Routes the current key state to whichever mode2 is active: processInput reads
     * GameScreen.previousKey, heldKey and releasedKey, branches on the mode2 number, then either
     * changes the player actor, menu indices and dialog flags or moves to another mode2. Every mode2
     * change calls requestState followed by advanceState, and every entry to mode2 2 also zeroes
     * frameCounter and frameCount before setStage picks the stage. State crosses screens: world
     * chosen on the stage-select mode2 decides whether gameplay runs end in a slide, defaultMode is
     * saved before the form mode2 opens and restored when a choice is cancelled or refused, and
     * dialogShown with dialogType decide whether keys reach a dialog or the mode2 beneath it. Only one
     * form-mode2 branch writes back to the shared key fields.
     */
    public int status;
    public ImageBin alienImage;
    public static boolean debugVisible;
    public int coins;
    public long pauseTime;
    private int selectTick;
    private int subMenuTick;
    /**
     * Shared upgrade levels; entries 2 and 3 are added to the dash speed of forms 1 and 3.
     */
    /**
     * Indices 0, 1 and 3 are read in handleEnemyCollisions: index 0 picks the kind given to hit
     * enemies, and indices 1 and 3 set how many sub-sprite slots are tested.
     */
    /**
     * Read here only to size the sub-sprite loop: entry 1 for spriteKind 4 and entry 3 for
     * spriteKind 3, each plus one.
     */
    /**
     * Static settings array: index 0 chooses the boss's reaction to a state-9 touch, and indices 1
     * and 3 bound how many player sub-sprites are checked.
     */
    /**
     * Per-level icon counts read by drawItemList through a fixed index mapping.
     */
    /**
     * Upgrade level of each of the four shop rows, 0 to 3, which also sets how many of the row's
     * three pips are filled; being static, it is shared by every canvas.
     */
    /**
     * Entries take values 0 to 3 and are saved two bits each inside packedDifficulty.
     */
    public static byte[] difficulty;
    private int pausePageCount;
    private int endTimer;
    private int selectAnim;
    private int tick;

    /**
     * Dispatches one round of key input by mode2. It reads the three GameScreen key fields and
     * does not reset them, apart from one form-mode2 branch. Each case either edits fields in
     * place or leaves through the shared requestState-then-advanceState pair.
     */
    public void processInput() {
        switch (mode2) {
            case 0:
                // main menu
                if (dialogShown) {
                    switch (GameScreen.previousKey) {
                        case -7:
                            dialogShown = false;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            dialogShown = false;
                            // Entering mode2 2 always follows this order: requestState,
                            // advanceState, zero frameCounter and frameCount, then setStage with the
                            // stage number.
                            requestState(2);
                            advanceState();
                            frameCounter = 0;
                            frameCount = 0;
                            setStage((byte) 0);
                            resetGame();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (GameScreen.previousKey) {
                    case -7:
                        // Exit is prepared through GameController before the MIDlet is told to
                        // exit.
                        GameController.requestState(2);
                        this.host.resetAnimation();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // With a save, only a registered non-trial build can open stage select
                        // (mode2 4) from entry 0, and every other case starts stage 0. Without a
                        // save, entry 0 opens stage select and entry 1 raises dialog 1, whose
                        // confirm is handled at the top of this case.
                        if (active) {
                            if (MapState.registered && !MapState.trial) {
                                if (this.host.startMenuIndex == 0) {
                                    requestState(4);
                                    advanceState();
                                    // Selection counters are reset before initStageSelect so the
                                    // stage-select mode2 opens from its first frame.
                                    selectTick = 0;
                                    selectAnim = 0;
                                    initStageSelect();
                                    break;
                                }
                                requestState(2);
                                advanceState();
                                frameCounter = 0;
                                frameCount = 0;
                                setStage((byte) 0);
                                break;
                            }
                            requestState(2);
                            advanceState();
                            frameCounter = 0;
                            frameCount = 0;
                            setStage((byte) 0);
                            break;
                        }
                        if (this.host.startMenuIndex == 0) {
                            requestState(4);
                            advanceState();
                            selectTick = 0;
                            selectAnim = 0;
                            initStageSelect();
                            break;
                        }
                        setDialogType(1);
                        dialogShown = true;
                        break;
                    case -2:
                    case 56:
                        // Two entries wrap: from 1, pressing down gives 2, which is pulled back to
                        // 0. When a save exists, the index moves only in a registered non-trial
                        // build, so other builds keep whatever entry was already selected.
                        if (!active) {
                            this.host.startMenuIndex++;
                            if (this.host.startMenuIndex > 1) {
                                this.host.startMenuIndex -= 2;
                            }
                            break;
                        }
                        if (MapState.registered && !MapState.trial) {
                            this.host.startMenuIndex++;
                            if (this.host.startMenuIndex > 1) {
                                this.host.startMenuIndex -= 2;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        // Upward wrap mirrors the downward one: 0 becomes -1, which is pushed back
                        // to 1.
                        if (!active) {
                            this.host.startMenuIndex--;
                            if (this.host.startMenuIndex < 0) {
                                this.host.startMenuIndex += 2;
                            }
                            break;
                        }
                        if (MapState.registered && !MapState.trial) {
                            this.host.startMenuIndex--;
                            if (this.host.startMenuIndex < 0) {
                                this.host.startMenuIndex += 2;
                            }
                        }
                        break;
                    // 65280 and 65281 pick entry 0 or 1 directly: the first tap selects the entry,
                    // and a tap on the entry already selected acts on it.
                    case 65280:
                        if (this.host.startMenuIndex == 0) {
                            requestState(4);
                            advanceState();
                            selectTick = 0;
                            selectAnim = 0;
                            initStageSelect();
                            break;
                        }
                        this.host.startMenuIndex = 0;
                        break;
                    case 65281:
                        if (this.host.startMenuIndex == 1) {
                            if (active) {
                                requestState(2);
                                advanceState();
                                frameCounter = 0;
                                frameCount = 0;
                                setStage((byte) 0);
                                break;
                            }
                            setDialogType(1);
                            dialogShown = true;
                            break;
                        }
                        this.host.startMenuIndex = 1;
                        break;
                    // 65282 starts stage 0 whatever entry is selected and whether or not a save
                    // exists.
                    case 65282:
                        requestState(2);
                        advanceState();
                        frameCounter = 0;
                        frameCount = 0;
                        setStage((byte) 0);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // gameplay
                if (animating) {
                    return;
                }
                // Player states 6, 7, 8, 9, 10 and 99 ignore all input, so entering one of them,
                // for example the attack state 9 or the form-change state 7, freezes control until
                // the actor leaves it.
                if (player.state != 6 && player.state != Sprite.STATE_DEAD && player.state != 9 && player.state != 10 && player.state != 99 && player.state != 7) {
                    // During a dash, all further handling is skipped unless the key just released
                    // is the dash key for the current facing (51 for facing 0, 49 for facing 1).
                    // The dash therefore locks other input until that key comes up.
                    if (player.dashing) {
                        switch (player.facing) {
                            case Sprite.DIRECTION_RIGHT:
                                if (GameScreen.releasedKey != 51) {
                                    return;
                                }
                                break;
                            case Sprite.DIRECTION_LEFT:
                                if (GameScreen.releasedKey != 49) {
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // One-shot actions come from the key pressed this round. Held and released
                    // keys are then handled in the same round, so a press and a hold can both
                    // change velocity in one call.
                    switch (GameScreen.previousKey) {
                        // Pausing is allowed only in state 0; frameIndex restarts at 0 so the pause
                        // mode2 always opens on its first page.
                        case -6:
                            if (player.state == 0) {
                                requestState(10);
                                advanceState();
                                cursorRow = 0;
                                cursorCol = 0;
                                frameIndex = 0;
                            }
                            break;
                        case -5:
                        case 53:
                            // Only forms 2, 3 and 4 can attack, and not while attacking is still
                            // set. The attack starts state 9 from frame 0, and the state check
                            // above then blocks input until it ends.
                            if (player.spriteKind != 2 && player.spriteKind != 4 && player.spriteKind != 3 || player.attacking) {
                                break;
                            }
                            player.setState((byte) 9);
                            player.frame = 0;
                            player.attacking = true;
                            break;
                        case -2:
                        case 56:
                            // Form 2 dives while airborne by setting a downward speed of 20.
                            if (player.airborne && player.spriteKind == 2) {
                                player.diving = true;
                                player.velY = 20;
                            }
                            break;
                        case -1:
                        // On the ground this starts state 3. In the air, forms 3, 4 and 5 in state
                        // 2 without climbJump restart state 3 with zero velocity. From state 4 the
                        // player leaves with an upward speed of 30 and climbJump set, and
                        // climbJump then refuses the mid-air restart.
                        case 50:
                            if (player.grounded) {
                                player.setState((byte) 3);
                                player.frame = 0;
                                break;
                            }
                            if (player.airborne && !player.climbJump && player.state == 2 && (player.spriteKind == 5 || player.spriteKind == 4 || player.spriteKind == 3)) {
                                player.setState((byte) 3);
                                player.velX = 0;
                                player.velY = 0;
                                player.frame = 0;
                                break;
                            }
                            if (player.state == 4) {
                                player.setState((byte) 2);
                                player.grounded = false;
                                player.airborne = true;
                                player.climbJump = true;
                                player.velY = -30;
                            }
                            break;
                        case 35:
                            if (MapState.registered) {}
                            break;
                        case 42:
                            // Key 42 in a registered build puts the player into state 10 and
                            // clears animDone.
                            if (MapState.registered) {
                                player.setState((byte) 10);
                                animDone = false;
                            }
                            break;
                        case 48:
                            // The form mode2 opens only from state 0, and the cursor is saved
                            // first so cancel can restore it.
                            if (player.state == 0) {
                                mode = defaultMode;
                                requestState(3);
                                advanceState();
                                cursorRow = 0;
                                cursorCol = 0;
                            }
                            break;
                        // Key 49 turns to facing 1 unless clinging to a wall, then acts by
                        // situation: a side jump from the ground, a wall jump or a mid-air state-3
                        // restart in the air, or a climb jump from state 4 with velX -7.
                        case 49:
                            if (player.facing == Sprite.DIRECTION_RIGHT && !player.onWall) {
                                player.setDirection(Sprite.DIRECTION_LEFT);
                                player.velX = 0;
                            }
                            if (player.grounded) {
                                player.setState((byte) 3);
                                player.stateTimer = 0;
                                player.sideJump = true;
                            } else if (player.airborne) {
                                // On a wall facing 0, the player flips to facing 1 and is launched
                                // at (-10, -31). wallJumped then blocks the mid-air restart for
                                // forms 4 and 5 during that flight.
                                if (player.onWall) {
                                    if (player.facing == Sprite.DIRECTION_RIGHT) {
                                        player.setDirection(Sprite.DIRECTION_LEFT);
                                        player.wallJumped = true;
                                        player.onWall = false;
                                        player.velX = -10;
                                        player.velY = -31;
                                    }
                                } else if (!player.wallJumped && !player.climbJump && player.state == 2 && (player.spriteKind == 5 || player.spriteKind == 4)) {
                                    player.setState((byte) 3);
                                    player.velX = 0;
                                    player.velY = 0;
                                    player.frame = 0;
                                    player.sideJump = true;
                                }
                            } else if (player.state == 4) {
                                player.setState((byte) 2);
                                player.grounded = false;
                                player.airborne = true;
                                player.climbJump = true;
                                player.velY = -30;
                                player.velX = -7;
                            }
                            // The map is scrolled toward direction 1 whatever the branch above
                            // did, and the cache is updated at once.
                            map.moveDirection = 1;
                            mapCache.update();
                            break;
                        // Mirror of key 49 with directions and signs swapped: it turns to facing
                        // 0, wall-jumps at (10, -31), climb-jumps with velX 7, and scrolls
                        // toward direction 2.
                        case 51:
                            if (player.facing == Sprite.DIRECTION_LEFT && !player.onWall) {
                                player.setDirection(Sprite.DIRECTION_RIGHT);
                                player.velX = 0;
                            }
                            if (player.grounded) {
                                player.setState((byte) 3);
                                player.stateTimer = 0;
                                player.sideJump = true;
                            } else if (player.airborne) {
                                if (player.onWall) {
                                    if (player.facing == Sprite.DIRECTION_LEFT) {
                                        player.setDirection(Sprite.DIRECTION_RIGHT);
                                        player.wallJumped = true;
                                        player.onWall = false;
                                        player.velX = 10;
                                        player.velY = -31;
                                    }
                                } else if (!player.wallJumped && !player.climbJump && player.state == 2 && (player.spriteKind == 5 || player.spriteKind == 4)) {
                                    player.setState((byte) 3);
                                    player.velX = 0;
                                    player.velY = 0;
                                    player.frame = 0;
                                    player.sideJump = true;
                                }
                            } else if (player.state == 4) {
                                player.setState((byte) 2);
                                player.grounded = false;
                                player.airborne = true;
                                player.climbJump = true;
                                player.velY = -30;
                                player.velX = 7;
                            }
                            map.moveDirection = 2;
                            mapCache.update();
                            break;
                        default:
                            break;
                    }
                    // Held keys give continuous motion each round, in contrast to the one-shot
                    // pressed keys above.
                    switch (GameScreen.heldKey) {
                        case -4:
                        case 54:
                            // When still facing the other way, the first effect of holding right
                            // is only a turn with velocity zeroed; movement starts on a later
                            // round once facing is 0.
                            if (player.facing == Sprite.DIRECTION_LEFT) {
                                if (!player.onWall) {
                                    player.setDirection(Sprite.DIRECTION_RIGHT);
                                    player.velX = 0;
                                }
                            } else if (player.airborne) {
                                if (!player.onWall) {
                                    player.velX = 7;
                                }
                            } else if (player.state == 4) {
                                // In state 4 the tile at an offset of minus the player's height is
                                // sampled. Kind -1 stops the player and switches to state 5, while
                                // kind 31 moves it along at speed 10.
                                switch (tileAt(tileIndexAt(player, 0, -player.height))) {
                                    case -1:
                                        player.velX = 0;
                                        player.velY = 0;
                                        player.setState((byte) 5);
                                        break;
                                    case 31:
                                        player.velX = 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (player.state == 5) {
                                player.velX = 7;
                            } else {
                                // On other ground, the tile at the player's own position decides:
                                // kinds 1 and 98 give speed 10, kinds 2 to 7 go to alignToSlope, and
                                // kind 97 drops the player into state 5 with speed 5 and grounded
                                // cleared.
                                switch (tileAt(tileIndexAt(player, 0, 0))) {
                                    case 1:
                                    case 98:
                                        player.velX = 10;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        alignToSlope(player);
                                        break;
                                    case 97:
                                        player.velX = 5;
                                        player.velY = 0;
                                        player.setState((byte) 5);
                                        player.grounded = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The map scrolls only while the player isn't clinging to a wall.
                            if (!player.onWall) {
                                map.moveDirection = 2;
                                mapCache.update();
                            }
                            break;
                        case -3:
                        case 52:
                            if (player.facing == Sprite.DIRECTION_RIGHT) {
                                if (!player.onWall) {
                                    player.setDirection(Sprite.DIRECTION_LEFT);
                                    player.velX = 0;
                                }
                            } else if (player.airborne) {
                                if (!player.onWall) {
                                    player.velX = -7;
                                }
                            } else if (player.state == 4) {
                                switch (tileAt(tileIndexAt(player, 0, -player.height))) {
                                    case -1:
                                        player.velX = 0;
                                        player.velY = 0;
                                        player.setState((byte) 5);
                                        break;
                                    case 31:
                                        player.velX = -10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (player.state == 5) {
                                player.velX = -7;
                            } else {
                                // Tile kinds 97 and 98 swap roles compared with the rightward
                                // branch: here 97 gives full speed -10, and 98 switches to state 5
                                // at -5.
                                switch (tileAt(tileIndexAt(player, 0, 0))) {
                                    case 1:
                                    case 97:
                                        player.velX = -10;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        alignToSlope(player);
                                        break;
                                    case 98:
                                        player.velX = -5;
                                        player.velY = 0;
                                        player.setState((byte) 5);
                                        player.grounded = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (!player.onWall) {
                                map.moveDirection = 1;
                                mapCache.update();
                            }
                            break;
                        case 49:
                            // A dash needs an airborne player near the top of a jump (velY
                            // from 0 up to 4), dashUsed still clear, and form 1 or 3. For example,
                            // form 1 with difficulty[2] equal to 2 dashes left at velX -9.
                            if (player.airborne && !player.grounded && player.velY >= 0 && player.velY < 5 && !player.dashUsed && (player.spriteKind == 1 || player.spriteKind == 3)) {
                                player.dashing = true;
                                player.setState((byte) 11);
                                player.stateTimer = 0;
                                if (player.spriteKind == 1) {
                                    player.velX = -(7 + difficulty[2]);
                                } else {
                                    player.velX = -(7 + difficulty[3]);
                                }
                                player.running = false;
                            }
                            break;
                        case 51:
                            // Rightward dash mirrors the leftward one: form 3 with difficulty[3]
                            // equal to 1 gets velX 8.
                            if (player.airborne && !player.grounded && player.velY >= 0 && player.velY < 5 && !player.dashUsed && (player.spriteKind == 1 || player.spriteKind == 3)) {
                                player.dashing = true;
                                player.setState((byte) 11);
                                player.stateTimer = 0;
                                if (player.spriteKind == 1) {
                                    player.velX = 7 + difficulty[2];
                                } else {
                                    player.velX = 7 + difficulty[3];
                                }
                                player.running = false;
                            }
                            break;
                        default:
                            break;
                    }
                    // Released keys end movement actions started by held keys.
                    switch (GameScreen.releasedKey) {
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            if (world == 1) {
                                // a long enough run ends in a slide
                                if (Math.abs(player.x - player.runStartX) >= 72 && player.running && player.grounded && player.state != 12) {
                                    player.frame = 0;
                                    player.setState((byte) 12);
                                    if (Math.abs(player.x - player.runStartX) < 144) {
                                        player.slideLength = 5;
                                    } else if (Math.abs(player.x - player.runStartX) >= 192) {
                                        player.slideLength = 8;
                                    } else {
                                        player.slideLength = 7;
                                    }
                                }
                                player.running = false;
                            }
                            break;
                        case 49:
                        case 51:
                            // Releasing either dash key during a dash switches to state 5 and sets
                            // dashUsed, which the dash test above then refuses.
                            if (player.dashing) {
                                player.setState((byte) 5);
                                player.dashing = false;
                                player.dashUsed = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                return;
            case 3:
                // form selection
                switch (GameScreen.previousKey) {
                    // Cancel with a dialog up hides it, and only for dialog 22 also returns to
                    // gameplay. Without a dialog it restores the saved cursor and returns to
                    // gameplay.
                    case -7:
                        if (dialogShown) {
                            dialogShown = false;
                            switch (dialogType) {
                                case 22:
                                    defaultMode = mode;
                                    requestState(1);
                                    advanceState();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        defaultMode = mode;
                        requestState(1);
                        advanceState();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // With a dialog up, confirm closes only dialog 22. Any other dialog stays
                        // shown, and the key is used up either way.
                        if (dialogShown) {
                            switch (dialogType) {
                                case 22:
                                    dialogShown = false;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        // Form gate: the target must differ from the current form. A registered
                        // non-trial build allows any form. A registered trial build refuses form 3
                        // and allows the others when allUnlocked or unlocked says so. An
                        // unregistered build relies on unlocked alone.
                        if (player.spriteKind != SUIT_PARAMS[defaultMode] && (MapState.registered
                                ? !MapState.trial || SUIT_PARAMS[defaultMode] != 3 && (allUnlocked || unlocked[SUIT_PARAMS[defaultMode]]) : unlocked[SUIT_PARAMS[defaultMode]])) {
                            if (player.spriteKind != 1 && player.spriteKind != 3) {
                                if (SUIT_PARAMS[defaultMode] == 1 || SUIT_PARAMS[defaultMode] == 3) {
                                    offsetX = -2;
                                    offsetY = 0;
                                }
                            } else if (SUIT_PARAMS[defaultMode] == 2 || SUIT_PARAMS[defaultMode] == 0 || SUIT_PARAMS[defaultMode] == 5 || SUIT_PARAMS[defaultMode] == 4) {
                                offsetX = -22;
                                offsetY = -20;
                            }
                            // The form is set, the actor enters state 7 from timer 0, and
                            // loadFrameData runs after setKind so it works from the new form; state 7
                            // blocks gameplay input until the actor leaves it.
                            player.setKind(SUIT_PARAMS[defaultMode]);
                            player.setState((byte) 7);
                            player.stateTimer = 0;
                            player.loadFrameData();
                            // During the unlock sequence the confirm key leads to mode2 6 instead
                            // of gameplay, and picking form 4 also counts toward scriptLine.
                            if (cutscene) {
                                if (SUIT_PARAMS[defaultMode] == 4) {
                                    scriptLine++;
                                    lineFrames = 0;
                                    requestState(6);
                                    advanceState();
                                    // The stored pressed key is replaced with a value that no case
                                    // in this method matches.
                                    GameScreen.previousKey = 268435455;
                                    break;
                                }
                                requestState(6);
                                advanceState();
                                break;
                            }
                            requestState(1);
                            advanceState();
                            break;
                        }
                        // A refused choice names the form in lastOptionName, shows dialog 22 if the
                        // player already has that form or dialog 21 otherwise, and puts the cursor
                        // back.
                        lastOptionName = SUIT_NAMES[SUIT_PARAMS[defaultMode]];
                        if (player.spriteKind == SUIT_PARAMS[defaultMode]) {
                            setDialogType(22);
                        } else {
                            setDialogType(21);
                        }
                        defaultMode = mode;
                        dialogShown = true;
                        return;
                    case -2:
                    case 56:
                        defaultMode++;
                        break;
                    case -1:
                    case 50:
                        defaultMode--;
                        break;
                    case 65280:
                    case 65281:
                    case 65282:
                        // Direct keys 65280, 65281 and 65282 stand for cursor positions 0, 1 and
                        // 2. Tapping the position already under the cursor confirms it, and any
                        // other tap only moves the cursor. This confirm path always returns to
                        // gameplay, even during the unlock sequence.
                        if (defaultMode == (GameScreen.previousKey == 65280 ? 0
                                : GameScreen.previousKey == 65281 ? 1 : GameScreen.previousKey == 65282 ? 2 : 0)) {
                            if (player.spriteKind != SUIT_PARAMS[defaultMode] && (MapState.registered
                                    ? !MapState.trial || SUIT_PARAMS[defaultMode] != 3 && (allUnlocked || unlocked[SUIT_PARAMS[defaultMode]]) : unlocked[SUIT_PARAMS[defaultMode]])) {
                                if (player.spriteKind != 1 && player.spriteKind != 3) {
                                    if (SUIT_PARAMS[defaultMode] == 1 || SUIT_PARAMS[defaultMode] == 3) {
                                        offsetX = -2;
                                        offsetY = 0;
                                    }
                                } else if (SUIT_PARAMS[defaultMode] == 2 || SUIT_PARAMS[defaultMode] == 0 || SUIT_PARAMS[defaultMode] == 5 || SUIT_PARAMS[defaultMode] == 4) {
                                    offsetX = -22;
                                    offsetY = -20;
                                }
                                player.setKind(SUIT_PARAMS[defaultMode]);
                                player.setState((byte) 7);
                                player.stateTimer = 0;
                                player.loadFrameData();
                                requestState(1);
                                advanceState();
                                break;
                            }
                            lastOptionName = SUIT_NAMES[SUIT_PARAMS[defaultMode]];
                            if (player.spriteKind == SUIT_PARAMS[defaultMode]) {
                                setDialogType(22);
                            } else {
                                setDialogType(21);
                            }
                            defaultMode = mode;
                            dialogShown = true;
                            return;
                        }
                        defaultMode = (byte) (GameScreen.previousKey == 65280 ? 0
                                : GameScreen.previousKey == 65281 ? 1 : GameScreen.previousKey == 65282 ? 2 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // stage selection
                if (dialogShown) {
                    switch (GameScreen.heldKey) {
                        case -7:
                            dialogShown = false;
                            messageScroll = -25;
                            break;
                        case -2:
                        case 56:
                            messageScroll -= 5;
                            if (messageScroll + 25 + messageHeight < 105) {
                                if (messageHeight > 105) {
                                    messageScroll = 105 - messageHeight - 25;
                                    break;
                                }
                                messageScroll = -25;
                            }
                            break;
                        case -1:
                        case 50:
                            messageScroll += 5;
                            if (messageScroll > -25) {
                                messageScroll = -25;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (GameScreen.previousKey) {
                    case -7:
                        // Cancel closes an open submenu and resets its animation fields. With no
                        // submenu open, it exits the game.
                        if (inSubMenu) {
                            endCode = 0;
                            endSubCode = 0;
                            inSubMenu = false;
                            break;
                        }
                        GameController.requestState(2);
                        this.host.resetAnimation();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // A world of 5 skips the submenu and loads stage 2 directly.
                        if (world == 5) {
                            requestState(2);
                            advanceState();
                            frameCounter = 0;
                            frameCount = 0;
                            setStage((byte) 2);
                            break;
                        }
                        // The first confirm opens the submenu, starting its animation at 3 and its
                        // tick at 0. A confirm while it is open starts the chosen stage.
                        if (!inSubMenu) {
                            endCode = 3;
                            inSubMenu = true;
                            subMenuTick = 0;
                            break;
                        }
                        checkCheckpoint();
                        break;
                    case -2:
                    case 56:
                        // Submenu entries wrap over four positions (3 + 1 gives 0), and rows over
                        // three (2 + 1 gives 0).
                        if (inSubMenu) {
                            level++;
                            if (level >= 4) {
                                level -= 4;
                            }
                            break;
                        }
                        world++;
                        if (world >= 3) {
                            world -= 3;
                        }
                        break;
                    case -1:
                    case 50:
                        if (inSubMenu) {
                            level--;
                            if (level < 0) {
                                level += 4;
                            }
                            break;
                        }
                        world--;
                        if (world < 0) {
                            world += 3;
                        }
                        break;
                    // Direct keys 65280 to 65283 stand for positions 0 to 3. A tap on the current
                    // row opens the submenu without resetting endCode or subMenuTick, and a
                    // tap on the current submenu entry starts that stage.
                    case 65280:
                        if (inSubMenu) {
                            if (level == 0) {
                                checkCheckpoint();
                                break;
                            }
                            level = 0;
                            break;
                        }
                        if (world == 0) {
                            inSubMenu = true;
                            break;
                        }
                        world = 0;
                        break;
                    case 65281:
                        if (inSubMenu) {
                            if (level == 1) {
                                checkCheckpoint();
                                break;
                            }
                            level = 1;
                            break;
                        }
                        if (world == 1) {
                            inSubMenu = true;
                            break;
                        }
                        world = 1;
                        break;
                    case 65282:
                        if (inSubMenu) {
                            if (level == 2) {
                                checkCheckpoint();
                                break;
                            }
                            level = 2;
                            break;
                        }
                        if (world == 2) {
                            inSubMenu = true;
                            break;
                        }
                        world = 2;
                        break;
                    case 65283:
                        if (inSubMenu) {
                            if (level == 3) {
                                checkCheckpoint();
                                break;
                            }
                            level = 3;
                            break;
                        }
                        if (world == 3) {
                            inSubMenu = true;
                            break;
                        }
                        world = 3;
                        break;
                    default:
                        break;
                }
                break;
            // Confirm presses step through resultPage: the first sets endTimer to 3, the second sets
            // heartShowing, and any other step resets resultPage and loads stage 1.
            case 9:
                switch (GameScreen.previousKey) {
                    case -6:
                    case -5:
                    case 53:
                        if (resultPage == 0) {
                            resultPage++;
                            endTimer = 3;
                            break;
                        }
                        if (resultPage == 1) {
                            heartShowing = true;
                            break;
                        }
                        resultPage = 0;
                        requestState(2);
                        advanceState();
                        frameCounter = 0;
                        frameCount = 0;
                        setStage((byte) 1);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // pause mode2
                if (this.host.inputLocked) {
                    return;
                }
                switch (GameScreen.previousKey) {
                    case -7:
                        {
                            // Cancel is held back while a dialog is shown on page 1. Otherwise
                            // startTime is taken from readClock() before returning to gameplay.
                            if (dialogShown && frameIndex == 1) {
                                break;
                            }
                            Object record = null;
                            long stamp = 0L;
                            Object data = null;
                            startTime = readClock();
                            requestState(1);
                            advanceState();
                            break;
                        }
                    case -4:
                    case 54:
                        // Pages wrap both ways; with pausePageCount 4, page 3 plus one gives 0 and
                        // page 0 minus one gives 3.
                        frameIndex++;
                        if (frameIndex >= pausePageCount) {
                            frameIndex -= pausePageCount;
                        }
                        // Entering page 1, 2 or 3 resets that page's scroll; page 2 also puts its
                        // list top back at 92.
                        switch (frameIndex) {
                            case 1:
                                menuRow = 0;
                                break;
                            case 2:
                                entryScroll = 92;
                                entryThumbY = 0;
                                break;
                            case 3:
                                scrollY = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -3:
                    case 52:
                        frameIndex--;
                        if (frameIndex < 0) {
                            frameIndex += pausePageCount;
                        }
                        switch (frameIndex) {
                            case 1:
                                menuRow = 0;
                                break;
                            case 2:
                                entryScroll = 92;
                                entryThumbY = 0;
                                break;
                            case 3:
                                scrollY = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the stage-select screen on its world list: an open submenu is closed and its
     * animation reset, as the cancel key does there.
     */
    private void initStageSelect() {
        endCode = 0;
        endSubCode = 0;
        inSubMenu = false;
    }

    /*
     * Runs the game as a state machine keyed on mode2: update advances one frame of logic and render
     * draws the matching screen for the same value. Mode 1 is live play, where camera locks are set,
     * the player, enemies, mapItems, boss and items are stepped, and collision and clamping passes
     * follow. Mode 2 spreads loading, progress recording, saving and releasing of a level across many
     * frames, finishing once frameCount exceeds 50. Each state change is made by calling requestState
     * and then advanceState. Resource bins live in fields and are mirrored into SpriteSet's static
     * sheet slots by syncSharedState, so replacing a bin needs another sync.
     */
    public TextResource screenPicB;
    public SoundPlayer titleMusic;
    public SoundPlayer stageMusic;
    public SoundPlayer clearSound;
    public boolean specialCleared;
    private int idleTimer;
    public int viewWidth;
    public int viewHeight;
    public long endTime;
    public int stageWidth;
    private boolean bonusGranted;
    private int dialogStep;
    private int lastTick;

    /**
     * Advances one frame for the current mode2; afterwards, live play gets its scroll and clamp
     * passes, and the four cutscene stages are clamped in any mode.
     */
    public void update() {
        switch (mode2) {
            case 0:
            case 4:
            case 8:
                return;
            case 1:
                // A player in state 10 with its animation done hands off to state 9; state 8 waits
                // for the host fade before the turn advances and alternate mode starts.
                if (player.state == 10 && animDone) {
                    requestState(9);
                    advanceState();
                } else if (player.state == Sprite.STATE_DEAD && host.fadeDone) {
                    advanceTurn();
                    startAltMode();
                } else {
                    // Auto-scroll switches itself off once MapState.cameraX passes 320.
                    if (autoScroll && MapState.cameraX > 320) {
                        autoScroll = false;
                    }
                    // World 3 level 2 locks the camera once the player climbs above a fixed
                    // height; other stages lock it when the player passes the per-stage x in
                    // MapState.timings.
                    if (world == 3 && level == 2) {
                        if (player.y < 1290) {
                            map.startX = 65;
                            map.startY = 1276;
                            respawnTime = 133;
                        }
                    } else if (player.x >= MapState.timings[world][level]) {
                        map.startX = MapState.timings[world][level];
                        // The offset is map width minus tileHeight times the per-stage cost, less
                        // 8; for example a width of 2000, tileHeight 16 and cost 10 give 2000 -
                        // 160 - 8 = 1832.
                        map.startY = map.pixelHeight - map.tileHeight * MapState.costs[world][level] - 8;
                        respawnTime = 133;
                    }
                    // The modeB variant of world 0 level 0 uses its own lock at x 980 with a
                    // factor of 9; the startX check stops it from being set again every
                    // frame.
                    if (map.modeB && world == 0 && level == 0 && player.x >= 980 && map.startX != 980) {
                        map.startX = 980;
                        map.startY = map.pixelHeight - map.tileHeight * 9 - 8;
                        respawnTime = 133;
                    }
                    if ((world == 3) && (level == 1)) {
                        if (!map.visible[7] && (player.x <= 696 || player.x >= 864 || player.y <= 380) && player.x <= 760 && player.y <= 312) {
                        }
                        if (!map.visible[8] && (player.x < 1920 || player.x >= 2018 || player.y <= 288) && player.x <= 1920 && player.y <= 288) {
                        }
                    }
                    switch (world) {
                        case 0:
                            switch (level) {
                                case 0:
                                    // In modeB, entering this window of world 0 level 0 while
                                    // map.visible[10] is unset requests state 6.
                                    if (map.modeB && player.x > 456 && player.y < 312 && player.y > 264 && !map.visible[10]) {
                                        requestState(6);
                                        advanceState();
                                    } else if (bonusActive && player.x > 710 && player.attacking && map.modeB && !unlocked[4]) {
                                    }

                                    break;
                                case 2:
                                    if (bonusActive && player.x > 140 && player.attacking && !unlocked[2]) {
                                    }

                                    break;
                            }
                            break;

                        case 2:
                            if (player.state != 10) {
                            }
                            break;
                        case 3:

                            switch (level) {
                                case 1:
                                    if (bonusActive && player.x > 290 && (player.y < 340) && (player.attacking == true) && !unlocked[0]) {
                                    }
                                    break;

                                case 3:
                                    if (bonusActive && player.x > 80 && (player.attacking == true) && !animating && !unlocked[1]) {
                                    }
                                    break;
                            }
                        default:
                            break;
                    }
                    // Game logic runs before any actor moves; the enemy loop rechecks the player
                    // state on each pass, so it stops as soon as the player reaches state 10.
                    updateGame();

                    player.update();
                    for (int i = 0; i < map.spawnCount && player.state != 10; ++i) {
                        updateActor(enemies[i]);
                        enemies[i].update();
                    }
                    // A bullet updates only while dying, or while it is an effect type with health
                    // left; all others are skipped this frame.
                    for (int j = 0; j < map.itemCount; ++j) {
                        if (mapItems[j].usesBodyImages()) {
                            mapItems[j].update();
                        } else if (mapItems[j].isEffectType() && mapItems[j].playing) {
                            mapItems[j].update();
                        }
                    }
                    if (healDrop != null) {
                        healDrop.update();
                    }
                    // Both item arrays may be null, and a slot may be null, dead or out of health;
                    // only live items with health update.
                    if (bonusItems != null) {
                        for (int k = 0; k < bonusItems.length; ++k) {
                            if (bonusItems[k] != null && bonusItems[k].alive && bonusItems[k].playing) {
                                bonusItems[k].update();
                            }
                        }
                    }
                    if (coinItems != null) {
                        for (int l = 0; l < coinItems.length; ++l) {
                            if (coinItems[l] != null && coinItems[l].alive && coinItems[l].playing) {
                                coinItems[l].update();
                            }
                        }
                    }
                    // The player's position is published to MapState's static fields after all
                    // actors have moved, so the secondary enemy and the collision pass below read
                    // this frame's values.
                    MapState.sharedX = player.x;
                    MapState.sharedY = player.y;
                    // The secondary enemy is frozen while an intro animation plays.
                    if (enemy != null && !animating) {
                        updateBoss();
                        enemy.update();
                    }
                    updatePlayerAndCollisions();
                }
                break;
            case 2:
                switch (sequenceKind) {
                    case 0:
                        if (!inSequence) {
                            // Once frameCount passes 50 the load is complete: stage music starts,
                            // then level 0 starts timed play if the world is cleared or shows its
                            // text otherwise, world 3 level 4 (both parts) and the four cutscene
                            // stages enter their scene, and all other stages start timed play.
                            if (frameCount > 50) {
                                playStageMusic();
                                if (level == 0) {
                                    if (cleared[world]) {
                                        animating = true;
                                        startTime = readClock();
                                        requestState(1);
                                        advanceState();
                                    } else {
                                        requestState(5);
                                        advanceState();
                                    }
                                } else if (world == 3 && level == 4) {
                                    if (secondPart) {
                                    }
                                    cutscene = true;
                                    requestState(6);
                                    advanceState();
                                } else if ((world != 1 || level != 4) && (world != 2 || level != 4) && (world != 4 || level != 2) && (world != 4 || level != 4)) {
                                    animating = true;
                                    startTime = readClock();
                                    requestState(1);
                                    advanceState();
                                } else {
                                    cutscene = true;
                                    requestState(6);
                                    advanceState();
                                }
                                if (map.modeA || map.modeB) {
                                    if (map.modeA && enemy != null) {
                                        switch (enemy.getKind()) {
                                            default:
                                                break;
                                        }
                                    }
                                    if (map.modeB) {
                                    }
                                }
                                // Caches are dropped after the transition whichever branch was
                                // taken.
                                unloadLevel();
                            } else {
                                break;
                            }
                        } else {
                            // One loading step runs per frame, indexed by frameCount: 1 resources, 2
                            // map, 3 player, 4 enemies, 5 items, 6 animator, 7 release and 8 text;
                            // other values do nothing.
                            switch (frameCount) {
                                case 0:
                                    // Step 0 releases and saves the previous stage only when a
                                    // dialog had left it open; otherwise it just resets the dialog
                                    // step.
                                    if (dialogOpen) {
                                        dialogOpen = false;
                                        release();
                                        saveState();
                                    } else {
                                        dialogStep = 0;
                                    }
                                    break;
                                case 1:
                                    loadMapResources();
                                    break;
                                case 2:
                                    loadMap();
                                    // modeB maps republish the bins to SpriteSet straight after
                                    // the map loads.
                                    if (map.modeB) {
                                        syncSharedState();
                                    }
                                    break;
                                case 3:
                                    initPlayer();
                                    break;
                                case 4:
                                    initEnemies();
                                    break;
                                case 5:
                                    initItems();
                                    break;
                                case 6:
                                    // The secondary enemy is cleared on every load; modeA maps
                                    // then build the player animator, except in world 3, where
                                    // this happens only with secondPart set.
                                    enemy = null;
                                    if (map.modeA) {
                                        if (world == 3) {
                                            if (secondPart) {
                                                initPlayerAnimator();
                                            }
                                        } else {
                                            switch (world) {
                                                case 4:
                                                    if (level == 4) {
                                                    }

                                                    break;
                                            }
                                            initPlayerAnimator();
                                        }
                                    }
                                    break;
                                case 7:
                                    releaseResources();
                                    break;
                                case 8:
                                    loadText();
                                    break;
                                case 10:
                                    // Step 10 ends the per-step phase; later frames wait in the
                                    // branch above until frameCount passes 50.
                                    inSequence = false;
                                default:
                                    break;
                            }
                            // frameCounter counts frames here but does not select the step, which
                            // comes from frameCount.
                            ++frameCounter;
                            break;
                        }
                        break;
                    case 1:
                        // Finishing sequence keyed on frameCounter: 1 unloads map resources, 2
                        // records progress, 3 clears active, 4 saves and 5 releases the stage.
                        switch (frameCounter) {
                            case 1:
                                if (bonusTextIndex > 0) {
                                    break;
                                }

                                unloadMapResources();
                                break;
                            case 2:
                                // Progress moves only when the finished stage is the furthest one.
                                // For example (1,3) gives level 4, which wraps to (2,0). Finishing
                                // (2,3) wraps to world 3, which is pinned back to (2,3), sets
                                // allDone and loads sound "07". world and level follow only on a
                                // wrap, so the finished stage's slot of bestScores (five per world)
                                // is taken first.
                                int finishedSlot = world * 5 + level;
                                if (world == reachedWorld && level == reachedLevel) {
                                    canDodge = true;
                                    ++reachedLevel;
                                    if (reachedLevel >= 4) {
                                        ++reachedWorld;
                                        reachedLevel = 0;
                                        if (reachedWorld >= 3) {
                                            map.allDone = true;
                                            canDodge = false;
                                            reachedWorld = 2;
                                            reachedLevel = 3;
                                    try {
                                        musicAlt = new SoundPlayer("07");
                                    } catch (Exception e) {
                                        System.out.println("load sound error!!! @ create sound : 07");
                                        e.printStackTrace();
                                    }
                                        }
                                        world = reachedWorld;
                                        level = reachedLevel;
                                    }
                                }
                                // Finishing world 0 level 0 in modeB leaves modeB and marks the
                                // special stage cleared instead of recording a best value; with
                                // MapState.debugOn it also grants the bonus and sets a fixed score
                                // and messageScroll.
                                if (map.modeB && world == 0 && level == 0) {
                                    map.modeB = false;
                                    specialCleared = true;
                                    reachedLevel = 0;
                                    canDodge = false;
                                    if (MapState.debugOn) {
                                        bonusGranted = true;
                                        setDialogType(23);
                                        messageScroll = -25;
                                    }
                                } else if (bestScoreCur > bestScores[finishedSlot]) {
                                    bestScores[finishedSlot] = bestScoreCur;
                                }
                                if (map.modeA) {
                                    enemy = null;
                                }
                                break;
                            case 3:
                                if (active) {
                                    active = false;
                                }
                                break;
                            case 4:
                                saveState();
                                break;
                            case 5:
                                // A pending bonusTextIndex is consumed here instead of releasing the
                                // stage, matching step 1, which also skips unloading while it is
                                // set.
                                if (bonusTextIndex > 0) {
                                    bonusTextIndex = 0;
                                    break;
                                }

                                release();
                                break;
                        }
                        ++frameCounter;
                        // After the sequence, world 2 level 3 with cleared[6] unset starts the
                        // bonus text chain with the alternate music; every other stage opens the
                        // chapter menu with endCode 6.
                        if (frameCount > 50) {
                            if (world == 2 && level == 3 && !cleared[6]) {
                                inBonusChain = true;
                                if (!unlocked[3]) {
                                    unlocked[3] = true;
                                }
                                requestState(5);
                                advanceState();
                                GameScreen.playMusic(musicAlt);
                            } else {
                                inSubMenu = true;
                                endCode = 6;
                                requestState(4);
                                advanceState();
                            }
                            unloadLevel();
                        }
                        break;

                    case 2:
                        // Only step 3 does work: it loads resources, builds a LayerGroup on sheet
                        // index 7 and resets the camera to the top; an exception is printed and
                        // the sequence still ends by requesting state 8.
                        switch (frameCounter) {
                            case 3:
                                try {
                                    loadMapResources();
                                    mainGroup = new LayerGroup(4, 15, map);
                                    TileLayer.setSheetIndex(7);
                                    mainGroup.load();
                                    mainGroup.refreshView();
                                    map.cameraY = 0;
                                    mainGroup.scrollY(8);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                        }
                        ++frameCounter;
                        if (frameCount > 50) {
                            requestState(8);
                            advanceState();
                        }
                        break;
                }
                break;

            case 3:
                // Keeps defaultMode cycling within 0 to 2: -1 becomes 2 and 3 becomes 0.
                if (defaultMode < 0) {
                    defaultMode += 3;
                } else if (defaultMode >= 3) {
                    defaultMode -= 3;
                }
                break;


            case 5:
                // Runs once each time textFinished is set, when a text screen ends.
                if (textFinished) {
                    textFinished = false;
                    // Level 0 text in worlds 0, 1, 2 and 4, and any text outside the bonus chain,
                    // starts timed play and marks the world cleared.
                    if (level == 0 && (world == 0 || world == 1 || world == 2 || world == 4)) {
                        animating = true;
                        startTime = readClock();
                        requestState(1);
                        advanceState();
                        if (!cleared[world]) {
                            cleared[world] = true;
                        }
                    } else if (inBonusChain) {
                        // The bonus chain shows two texts: with bonusTextIndex 0 it marks cleared[5] and
                        // shows the next text; with bonusTextIndex 1 it marks cleared[6] and loads the
                        // stage with setStage 1.
                        if (bonusTextIndex == 0) {
                            if (!cleared[5 + bonusTextIndex]) {
                                cleared[5 + bonusTextIndex] = true;
                            }
                            ++bonusTextIndex;
                            requestState(5);
                            advanceState();
                        } else {
                            inBonusChain = false;
                            if (!cleared[5 + bonusTextIndex]) {
                                cleared[5 + bonusTextIndex] = true;
                            }
                            requestState(2);
                            advanceState();
                            frameCounter = 0;
                            frameCount = 0;
                            setStage((byte) 1);
                        }
                    } else {
                        animating = true;
                        startTime = readClock();
                        requestState(1);
                        advanceState();
                        if (!cleared[world]) {
                            cleared[world] = true;
                        }
                    }
                }
                break;
            case 6:
                // After the player has spent more than 4 frames in state 7 it returns to animation
                // 0.
                if (player != null && player.state == 7) {
                    ++player.stateTimer;
                    if (player.stateTimer > 4) {
                        player.setState((byte) 0);
                        idleTimer = 0;
                    }
                }
                if (exitRequested) {
                    // An exit at world 3 level 4 first loads the bonus part by setting secondPart
                    // and calling setStage 0; a second exit, with secondPart set, returns to normal
                    // mode. Other stages return directly.
                    if (world == 3 && level == 4) {
                        if (secondPart) {
                            exitRequested = false;
                            bonusActive = false;
                            startNormalMode();
                        } else {
                            exitRequested = false;
                            secondPart = true;
                            requestState(2);
                            advanceState();
                            frameCounter = 0;
                            frameCount = 0;
                            setStage((byte) 0);
                        }
                    } else {
                        exitRequested = false;
                        bonusActive = false;
                        startNormalMode();
                    }
                }
                // When the host fade ends the scene is over: alternate mode resumes, the stage
                // decides whether its intro animation plays, then timed play starts and the world
                // is marked cleared.
                if (host.fadeDone) {
                    if (cutscene) {
                        cutscene = false;
                    }
                    startAltMode();
                    switch(world) {
                        case 0:
                            if(level == 0) {
                                // For world 0 level 0 with bonusScene at 0, the background cache
                                // and both image references are dropped before the animation.
                                if(bonusScene == 0) {
                                    animating = true;
                                    backgroundImages.clearCache();
                                    iconImage = null;
                                    bgImage = null;
                                }
                                else if(bonusScene == 2) {
                                }
                            }
                            else if(level == 2) {
                            }
                            break;
                        case 1:
                        case 2:
                            if(level == 0 || level == 4) {
                                animating = true;
                            }
                            break;
                        case 3:
                            switch(level) {
                                case 4:
                                    if (secondPart) {
                                        animating = true;
                                    }
                                    break;
                                case 0:
                                    animating = true;
                                    break;
                            }
                            break;

                        case 4:
                            if(level == 0 || level == 2 || level == 4) {
                                animating = true;
                            }
                            break;
                    }
            startTime = readClock();
            requestState(1);
            advanceState();
            if (!cleared[world]) {
                cleared[world] = true;
            }
                    scriptLine = 0;

                }
                break;
        }
        // mode2 is read again after the switch, so these passes see the value left by any state
        // change made above.
        if (mode2 == 1) {
            nudgeScroll();
            clampScroll();
            clampPlayerToMap();
            updateEnemies();
            updateObjects();
        }
        // Cutscene stages have scroll and player clamped even outside live play.
        if (cutscene) {
            if (world == 1 && level == 4) {
                clampScroll();
                clampPlayerToMap();
            } else if (world == 2 && level == 4) {
                clampScroll();
                clampPlayerToMap();
            } else if (world == 4 && level == 2) {
                clampScroll();
                clampPlayerToMap();
            } else if (world == 4 && level == 4) {
                clampScroll();
                clampPlayerToMap();
            }
        }
    }

    /**
     * Draws the screen for mode2, putting menus and overlays over paintGame where play stays
     * visible, then the host fade, so the fade covers everything drawn before it.
     */
    public void render(Graphics g) {
        switch (mode2) {
            case 0:
                host.overlay.drawMainMenu(g);
                break;
            case 1:
                paintGame(g);
                if (animating) {
                    // The animation overlay uses variant 1 while the player is in state 10 and
                    // variant 0 otherwise.
                    if (player.state == 10) {
                        paintAnimation(g, 1);
                    } else {
                        paintAnimation(g, 0);
                    }

                }

                break;
            case 2:
                GameScreen.fillScreen(0);
                drawLoadingBar(g);
                break;
            case 3:
                paintGame(g);
                drawPauseMenu(g);
                break;
            case 4:
                if (inSubMenu) {
                    drawChapterMenu(g);
                } else {
                    drawSelector(g);
                }
                break;
            case 5:
                // The text index matches the cleared entry that update marks for the same screen:
                // 5 plus bonusTextIndex in the bonus chain, the world otherwise.
                if (inBonusChain) {
                    drawScrollingText(g, 5 + bonusTextIndex);
                } else {
                    drawScrollingText(g, world);
                }
                break;
            case 6:
                paintGame(g);
                drawScene(g);
                break;
            case 7:
                paintGame(g);
                break;
            case 8:
                drawFrame(g);
                break;
            case 9:
                paintGame(g);
                // With resultPage at 0 the status panel is shown; otherwise bars of variant 0 are
                // drawn.
                if (resultPage == 0) {
                    paintStatus(g);
                } else {
                    paintBars(g, 0);
                }
                break;
            case 10:
                paintPanel(g);
                break;
            case 11:
                drawContinuePrompt(g);
                break;
        }
        // fadeTarget 0 and 1 choose the fade drawn; any other value draws none.
        switch(host.fadeTarget) {
            case 0:
                host.fadeScreen(g,0);
                break;

            case 1:
                host.fadeScreen(g,1);
        }
    }

    /**
     * Runs the stage loaders in one call instead of across frames, and unlike the staged sequence
     * it builds the player animator whatever the map mode.
     */
    public void resetAll() {
        loadMap();
        loadMapResources();
        initPlayer();
        initEnemies();
        initItems();
        initPlayerAnimator();
    }

    /**
     * Drops every reference the stage holds, including the layer group, actors, map layers and
     * tables, boss image and media, then requests garbage collection; mainGroup must be non-null
     * because its view is released first.
     */
    private void release() {
        mainGroup.releaseView();
        mainGroup = null;
        player = null;
        clearEnemies();
        clearItems();
        healDrop = null;
        enemy = null;
        map.tileLayerA = null;
        map.tileLayerB = null;
        map.spriteLayer = null;
        map.collisionMap = null;
        map.collisionMapB = null;
        map.attrMap = null;
        map.stateMap = null;
        map.objectMap = null;
        map.enemyMap = null;
        // The boss image cache is cleared before the bin is released and nulled, so a second call
        // skips this block.
        if (rawBin != null) {
            rawBin.clearCache();
            rawBin.release();
            rawBin = null;
        }
        screenPicA = null;
        bossMusic = null;
        endMusic = null;
        System.gc();
    }

    /**
     * Copies bin references into SpriteSet's static sheet slots; these are separate references, so
     * they must be refreshed whenever a bin field changes.
     */
    public void syncSharedState() {
        SpriteSet.sheet81 = bulletImage;
        SpriteSet.sheet82 = effectBin;
        ScorePopup.effectArchive = bulletImage;
        ScorePopup.painter = enemySprite;
        SpriteSet.sheet83 = bombImage;
        SpriteSet.sheet84 = cursorImage;
        SpriteSet.sheet85 = bossData;
        SpriteSet.sheet71 = backgroundImage;
        SpriteSet.sheet72 = backdropImage;
        SpriteSet.sheet73 = buttonImage;
        SpriteSet.sheet74 = ballImage;
        SpriteSet.sheet75 = bgLayerFar;
        SpriteSet.sheet76 = backgroundData;
        SpriteSet.sheet77 = cloudImage;
        SpriteSet.sheet78 = headImage;
        SpriteSet.sheet79 = imageBank;
        SpriteSet.sheetZero = backgroundImages;
    }

    /**
     * Clears the image caches of the per-level bins while keeping the bins themselves, and
     * releases SpriteSet's sheets only when sheetZero is set.
     */
    public void unloadLevel() {
        if (bgLayerFar != null) {
            bgLayerFar.clearCache();
        }
        if (cloudImage != null) {
            cloudImage.clearCache();
        }
        if (headImage != null) {
            headImage.clearCache();
        }
        if (imageBank != null) {
            imageBank.clearCache();
        }
        if (bulletImage != null) {
            bulletImage.clearCache();
        }
        if (effectBin != null) {
            effectBin.clearCache();
        }
        if (backgroundImages != null) {
            backgroundImages.clearCache();
        }
        if (SpriteSet.sheetZero != null) {
            SpriteSet.releaseSheets();
        }
        // The sync runs after releaseSheets so the static slots point at the bins again.
        syncSharedState();
        System.gc();
    }

    /**
     * Restarts the current stage through the loading sequence when MapState.resetPending is set or
     * when the stage is at or before the progress point. With progress (1,2), stages (0,3) and
     * (1,2) restart, but (1,3) is left alone.
     */
    private void checkCheckpoint() {
        if (MapState.resetPending) {
            // Each restart zeroes frameCounter and frameCount so loading begins at step 0, clears
            // the end codes and the sub-menu, and at world 3 level 4 clears secondPart so the first
            // part loads again.
            requestState(2);
            advanceState();
            frameCounter = 0;
            frameCount = 0;
            setStage((byte) 0);
            endCode = 0;
            endSubCode = 0;
            inSubMenu = false;
            if (world == 3 && level == 4) {
                secondPart = false;
            }

            return;
        }
        if (world <= reachedWorld) {
            if(world == reachedWorld) {
                if(level <= reachedLevel) {
                    requestState(2);
                    advanceState();
                    frameCounter = 0;
                    frameCount = 0;
                    setStage((byte) 0);
                    endCode = 0;
                    endSubCode = 0;
                    inSubMenu = false;
                    if (world == 3 && level == 4) {
                        secondPart = false;
                    }
                }
            } else {
                requestState(2);
                advanceState();
                frameCounter = 0;
                frameCount = 0;
                setStage((byte) 0);
                endCode = 0;
                endSubCode = 0;
                inSubMenu = false;
                if (world == 3 && level == 4) {
                    secondPart = false;
                }
            }
        }
    }

    /*
     * Builds and tears down the playable state of one level, selected by the world and level fields.
     * It picks a layer group and tile sheet for the map, loads and releases the image sheets that
     * world needs, and spawns the player, enemies and item objects from cell indices held in the
     * shared MapState. initItems reads map.tutorial and map.bossLevel, so it must run after loadMap
     * has set them for the current level. Much of the state sits in statics of MapState, TileLayer and
     * Enemy, so only one level is set up at a time. The load and unload methods catch every exception,
     * print it and return normally.
     */
    /**
     * Count of effect-type items not of type 90 found by initItems; half of it, rounded down, is
     * the coin count.
     */
    private int numTiles;
    /**
     * Count of effect-type items of type 90 found by initItems, the tiles that can hold a bonus.
     */
    private int numBonus;

    // Setup routine to load up the map
    private void loadMap() {
        // Any exception is printed and the method returns, so the fields set before the failure
        // keep their new values and the rest keep the old ones.
        try {
            // These static flags are rewritten on every call, so a flag left over from an earlier
            // world never carries into the next one.
            if (world == 1)
                MapState.secondWorld = true;
            else
                MapState.secondWorld = false;

            if (world == 2)
                MapState.thirdWorld = true;
            else
                MapState.thirdWorld = false;

            // tutorial on the first level
            if (!allUnlocked && world == 0 && level == 0) {
                map.tutorial = true; // tutorial flag
                cleared[0] = false;
                unlocked[4] = false;
                collected[0] = false;
            } else
                map.tutorial = false; // not tutorial

            // special for boss level
            if (world == 3 && level == 4) {
                // The boss map of world 3 has two layer setups. Without secondPart it uses fixed
                // layer 12 and refreshView; with it, it uses the table layer and refresh(3 * 4 +
                // level + 1), which with level 4 is refresh(17).
                if (!secondPart) {
                    mainGroup = new LayerGroup(12, 15, map);
                    TileLayer.setSheetIndex(3);
                    mainGroup.load();
                    mainGroup.refreshView();
                    bonusScene = -1;
                    // layerCapacity is not touched on this branch; the LayerGroup gets a fixed 15
                    // instead.
                    map.visible[0] = true;
                } else {
                    mainGroup = new LayerGroup(MapState.layerIds[world][level], 15, map);
                    TileLayer.setSheetIndex(3);
                    mainGroup.load();
                    mainGroup.refresh(3 * 4 + level + 1);
                    bonusScene = -1;
                    map.visible[0] = true;
                }
            } else if (map.tutorial && world == 0 && level == 0) {
                mainGroup = new LayerGroup(0, 3, map);
                TileLayer.setSheetIndex(1);
                mainGroup.load();
                mainGroup.refresh(0);
                bonusScene = 0;
                // The tutorial starts with entries 0 to 4 and 10 of map.visible hidden; every
                // other branch sets only entry 0 to true.
                map.visible[0] = false;
                map.visible[1] = false;
                map.visible[2] = false;
                map.visible[3] = false;
                map.visible[4] = false;
                map.visible[10] = false;
            } else {
                // Sheet index per world: world 0 uses 2 and world 4 uses 6 (world + 2), while
                // worlds 1, 2 and 3 use 4, 5 and 3.
                switch (world) { // tile set and sheet per world
                case 0:
                    layerCapacity = 17;
                    TileLayer.setSheetIndex(world + 2);
                    break;
                case 1:
                    layerCapacity = 12;
                    TileLayer.setSheetIndex(4);
                    break;
                case 2:
                    layerCapacity = 13;
                    TileLayer.setSheetIndex(5);
                    break;
                case 3:
                    layerCapacity = 15;
                    TileLayer.setSheetIndex(3);
                    break;
                case 4:
                    layerCapacity = 14;
                    TileLayer.setSheetIndex(world + 2);
                    break;
                default:
                    break;
                }

                mainGroup = new LayerGroup(MapState.layerIds[world][level], layerCapacity, map);
                mainGroup.load();

                // Positions the view at the level's entry cell from the MapState tables; the boss
                // and tutorial branches skip this and use refreshView or refresh instead.
                mainGroup.loadAndShow(
                    MapState.entryX[world][level],
                    MapState.entryY[world][level]
                );

                bonusScene = -1;
                map.visible[0] = true;
            }

            // prepare movement controller
            mapCache = new MoveController(map, mainGroup);
            // Set after the layer setup, so every branch ends with the same speed and a bossLevel
            // flag computed fresh below.
            map.speed = 2;
            map.bossLevel = false; // boss

            // boss levels
            if (level == 4) {
                // Boss levels are level 4 in worlds 1 to 4, plus level 2 of world 4; level 4 of
                // world 0 is not one.
                if (world == 3 || world == 1 || world == 2 || world == 4)
                    map.bossLevel = true;
            } else if (level == 2 && world == 4)
                map.bossLevel = true;

            // Boss maps get half the view range of other maps, 30 against 60.
            if (map.bossLevel)
                map.viewRange = 30;
            else
                map.viewRange = 60;

            // move map to bottom
            map.startY = map.pixelHeight - map.tileHeight * MapState.costs[world][level] - 8;
            updateMapPosition();

            // enable auto-scrolling in some levels
            if ((world != 0 && world != 3) || map.bossLevel) {
                autoScroll = false;
            } else if (world == 3 && level == 2) {
                autoScroll = false;
            } else {
                countdown = 5 * 60;
                autoScroll = true;
            }

            secondsLeft = 200;
            respawnTime = secondsLeft;
        } catch (Exception e) {
            System.out.println("load map error!");
            e.printStackTrace();
        }
    }

    // Load images for a map
    private void loadMapResources() {
        // Each sheet is created and then has closeStream called right away. unloadMapResources
        // releases the same fields, so any sheet added here must also be released there.
        try { // load images for the map
            // Same condition that loadMap uses to enter the tutorial; here it loads only
            // sheet1 and tileSheet10, which unloadMapResources releases on its tutorial branch.
            if (!allUnlocked && world == 0 && level == 0) {
                TileLayer.sheet1 = new ImageBin("map_1", 3, 0);
                TileLayer.sheet1.closeStream();
                TileLayer.tileSheet10 = new ImageBin("map_pic_10", 18, 18);
                TileLayer.tileSheet10.closeStream();
            } else {
                switch (world) { // selected tiles for level
                case 0:
                    TileLayer.sheet2 = new ImageBin("map_2", 17, 0);
                    TileLayer.sheet2.closeStream();
                    TileLayer.tileSheet2 = new ImageBin("map_pic_02", 15, 15);
                    TileLayer.tileSheet2.closeStream();
                    TileLayer.tileSheet4 = new ImageBin("map_pic_04", 54, 54);
                    TileLayer.tileSheet4.closeStream();
                    TileLayer.tileSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.tileSheet10.closeStream();
                    System.out.println("1111111111");
                    break;
                case 1:
                    TileLayer.sheet4 = new ImageBin("map_4", 12, 0);
                    TileLayer.sheet4.closeStream();
                    TileLayer.tileSheet5 = new ImageBin("map_pic_05", 63, 63);
                    TileLayer.tileSheet5.closeStream();
                    TileLayer.tileSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.tileSheet10.closeStream();
                    break;
                case 2:
                    TileLayer.sheet5 = new ImageBin("map_5", 13, 0);
                    TileLayer.sheet5.closeStream();
                    TileLayer.tileSheet5 = new ImageBin("map_pic_05", 63, 63);
                    TileLayer.tileSheet5.closeStream();
                    TileLayer.tileSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.tileSheet10.closeStream();
                    break;
                case 3:
                    // loadMap selects sheet 3 for world 3.
                    TileLayer.sheet3 = new ImageBin("map_3", 15, 0);
                    TileLayer.sheet3.closeStream();
                    TileLayer.tileSheet8 = new ImageBin("map_pic_08", 1, 1);
                    TileLayer.tileSheet8.closeStream();
                    TileLayer.tileSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.tileSheet10.closeStream();
                    break;
                case 4:
                    TileLayer.sheet6 = new ImageBin("map_6", 14, 0);
                    TileLayer.sheet6.closeStream();
                    TileLayer.tileSheet3 = new ImageBin("map_pic_03", 58, 58);
                    TileLayer.tileSheet3.closeStream();
                    TileLayer.tileSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.tileSheet10.closeStream();
                    break;
                case 5:
                    // the world 5 sequence selects sheet 7
                    TileLayer.sheet7 = new ImageBin("map_7", 15, 0);
                    TileLayer.sheet7.closeStream();
                    TileLayer.tileSheet8 = new ImageBin("map_pic_08", 1, 1);
                    TileLayer.tileSheet8.closeStream();
                    break;
                default:
                    break;
                }

                if (level == 0 && world != 0) {}
            }

            // World 5 skips the shared tile and sprite sheets. unloadMapResources skips releasing
            // them under the same test, so load and unload stay paired.
            if (world != 5) {
                // instantiate tile map images
                TileLayer.attrSheet = new ImageBin("map_attr", 26, 0);
                TileLayer.attrSheet.closeStream();
                TileLayer.collisionSheet = new ImageBin("map_event", 26, 0);
                TileLayer.collisionSheet.closeStream();

                // instantiate sprite images
                cloudImage = new ImageBin("gui_pic_07", 11, 11);
                cloudImage.closeStream();
                headImage = new ImageBin("gui_pic_08", 37, 37);
                headImage.closeStream();
                bulletImage = new ImageBin("enemy_pic_01", 47, 0);
                bulletImage.closeStream();
                backdropImage = new ImageBin("gui_pic_02", 1, 1);
                backdropImage.closeStream();
                buttonImage = new ImageBin("gui_pic_03", 3, 3);
                buttonImage.closeStream();
                ballImage = new ImageBin("gui_pic_04", 1, 1);
                ballImage.closeStream();
                bgLayerFar = new ImageBin("gui_pic_05", 1, 1);
                bgLayerFar.closeStream();
                backgroundData = new ImageBin("gui_pic_06", 1, 1);
                backgroundData.closeStream();
                bombImage = new ImageBin("enemy_pic_03", 1, 1);
                bombImage.closeStream();
                cursorImage = new ImageBin("enemy_pic_04", 1, 1);
                cursorImage.closeStream();
                bossData = new ImageBin("enemy_pic_05", 112, 112);
                bossData.closeStream();
            }
        } catch (Exception e) {
            System.out.println("Load resource for map error!!!");
            e.printStackTrace();
        }
        // Runs even when loading threw, so shared state is updated whatever was loaded.
        syncSharedState();
    }

    // Free some resources between maps
    private void unloadMapResources() {
        // A failure on one release ends the whole try, so the sheets after it are not released or
        // nulled; syncSharedState and System.gc still run.
        try {
            // tutorial level
            if (map.tutorial && world == 0 && level == 0) {
                TileLayer.sheet1.clearCache();
                TileLayer.sheet1.release();
                TileLayer.sheet1 = null;
                TileLayer.tileSheet10.clearCache();
                TileLayer.tileSheet10.release();
                // Each field is nulled after release so the sheet is no longer referenced, which
                // lets the System.gc call at the end reclaim it.
                TileLayer.tileSheet10 = null;
            } else {
                switch (world) { // selected tiles for level
                case 0:
                    TileLayer.sheet2.clearCache();
                    TileLayer.sheet2.release();
                    TileLayer.sheet2 = null;
                    TileLayer.tileSheet2.clearCache();
                    TileLayer.tileSheet2.release();
                    TileLayer.tileSheet2 = null;
                    TileLayer.tileSheet4.clearCache();
                    TileLayer.tileSheet4.release();
                    TileLayer.tileSheet4 = null;
                    TileLayer.tileSheet10.clearCache();
                    TileLayer.tileSheet10.release();
                    TileLayer.tileSheet10 = null;
                    break;
                case 1:
                    TileLayer.sheet4.clearCache();
                    TileLayer.sheet4.release();
                    TileLayer.sheet4 = null;
                    TileLayer.tileSheet5.clearCache();
                    TileLayer.tileSheet5.release();
                    TileLayer.tileSheet5 = null;
                    TileLayer.tileSheet10.clearCache();
                    TileLayer.tileSheet10.release();
                    TileLayer.tileSheet10 = null;
                    break;
                case 2:
                    TileLayer.sheet5.clearCache();
                    TileLayer.sheet5.release();
                    TileLayer.sheet5 = null;
                    TileLayer.tileSheet5.clearCache();
                    TileLayer.tileSheet5.release();
                    TileLayer.tileSheet5 = null;
                    TileLayer.tileSheet10.clearCache();
                    TileLayer.tileSheet10.release();
                    TileLayer.tileSheet10 = null;
                    break;
                case 3:
                    TileLayer.sheet3.clearCache();
                    TileLayer.sheet3.release();
                    TileLayer.sheet3 = null;
                    TileLayer.tileSheet8.clearCache();
                    TileLayer.tileSheet8.release();
                    TileLayer.tileSheet8 = null;
                    TileLayer.tileSheet10.clearCache();
                    TileLayer.tileSheet10.release();
                    TileLayer.tileSheet10 = null;
                    break;
                case 4:
                    TileLayer.sheet6.clearCache();
                    TileLayer.sheet6.release();
                    TileLayer.sheet6 = null;
                    TileLayer.tileSheet3.clearCache();
                    TileLayer.tileSheet3.release();
                    TileLayer.tileSheet3 = null;
                    TileLayer.tileSheet10.clearCache();
                    TileLayer.tileSheet10.release();
                    TileLayer.tileSheet10 = null;
                    break;
                case 5:
                    TileLayer.sheet7.clearCache();
                    TileLayer.sheet7.release();
                    TileLayer.sheet7 = null;
                    TileLayer.tileSheet8.clearCache();
                    TileLayer.tileSheet8.release();
                    TileLayer.tileSheet8 = null;
                    break;
                default:
                    break;
                }

                if (level == 0 && world != 0) {}
            }

            // Mirrors the world 5 test in loadMapResources, so world 5 never touches the shared
            // sheets.
            if (world != 5) {
                // clear tile sheets
                TileLayer.attrSheet.clearCache();
                TileLayer.attrSheet.release();
                TileLayer.attrSheet = null;
                TileLayer.collisionSheet.clearCache();
                TileLayer.collisionSheet.release();
                TileLayer.collisionSheet = null;

                // clear sprite images
                cloudImage.clearCache();
                cloudImage.release();
                cloudImage = null;
                headImage.clearCache();
                headImage.release();
                headImage = null;
                bulletImage.clearCache();
                bulletImage.release();
                bulletImage = null;
                backdropImage.release();
                backdropImage = null;
                buttonImage.release();
                buttonImage = null;
                ballImage.release();
                ballImage = null;
                bgLayerFar.release();
                bgLayerFar = null;
                backgroundData.release();
                backgroundData = null;
                bombImage.release();
                bombImage = null;
                cursorImage.release();
                cursorImage = null;
                bossData.release();
                bossData = null;

                // release shared item images
                Enemy.releaseImages();
            }
        } catch (Exception e) {
            System.out.println("Clear resource for map error!!!");
            e.printStackTrace();
        }
        syncSharedState();
        // Runs after every reference has been dropped, so the released sheets are unreferenced
        // when collection is requested.
        System.gc();

    }

    // Create and position the player
    private void initPlayer() {
        // The player is shown through roleSprite, while enemies and effect items use
        // enemySprite.
        player = new Actor(roleSprite);
        player.setDirection(Sprite.DIRECTION_RIGHT);
        player.setPosition(MapState.spawnX, MapState.spawnY); // place at start position
        // The kind is set before loadFrameData is called and frame is set.
        player.setKind(SUIT_PARAMS[defaultMode]);
        player.loadFrameData(); // init frames
        player.frame = 0; // frame 0
        player.active = true;
        player.maxHealth = 10;
        // The player always starts at full health, 10 of 10, with energy 28.
        player.health = player.maxHealth;
        player.setEnergy(28);
        // For kinds 1 and 3, offsetX and offsetY are not assigned and keep whatever they held
        // before.
        if (player.spriteKind != 1 && player.spriteKind != 3) { // draw offset for the other sprite kinds
            offsetX = -22;
            offsetY = -20;
        }
    }

    // Spawn enemies for the map 
    private void initEnemies() {
        // All three arrays and map.visibleEnemies are sized by map.spawnCount and share one index.
        // map.visibleEnemies starts all false, Java's default for a new boolean array.
        enemies = new ActorSprite[map.spawnCount];
        enemyXs = new int[map.spawnCount];
        enemyYs = new int[map.spawnCount];
        map.visibleEnemies = new boolean[map.spawnCount]; // alive flags
        for (int i = 0; i < map.spawnCount; i++) { // load objects on layer
            enemies[i] = new ActorSprite(enemySprite);
            // Turns a flat cell index into a column and row. For example, with 20 columns, cell 47
            // gives col 7 and row (47 - 7) / 20 = 2; with 16-pixel tiles that is x 112 and y
            // 2 * 16 + 4 = 36.
            int col = map.spawnCells[i] % map.gridCols;
            int row = (map.spawnCells[i] - col) / map.gridCols;
            enemies[i].x = col * map.tileWidth;
            enemies[i].y = row * map.tileHeight + 4;

            // The kind is read from the map object at the enemy's own cell.
            enemies[i].setKind(objectAt(map.spawnCells[i]));
            enemies[i].setVariant(map.spawnKinds[i]);
            enemies[i].setDirection(Sprite.DIRECTION_LEFT);

            if (enemies[i].getKind() == 62) {
                // Kind 62 gets saveAnchorAndFall here, after its position is set.
                enemies[i].saveAnchorAndFall();
            } else if (enemies[i].getKind() == 52) {
                // Kind 52 gets a level four tiles above its position, plus 8. For example, y 36
                // with 16-pixel tiles gives 36 + 8 - 64 = -20.
                enemies[i].setLevel(enemies[i].y + 8 - 4 * map.tileHeight);
            }

            enemies[i].resetFrameDelay();
            enemies[i].loadFrameMetrics();
            enemies[i].frame = 1; // frame 1
            enemies[i].initSpeeds();
            // Recorded after every setup call, so these hold the position as left by
            // saveAnchorAndFall and the other calls, not the raw cell position.
            enemyXs[i] = enemies[i].x;
            enemyYs[i] = enemies[i].y;
        }
    }

    // Discard enemies for the map 
    private void clearEnemies() {      
        // A null array skips the loop; the fields are nulled either way, so calling this twice in
        // a row only nulls them again.
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++)
                if (enemies[i] != null) {
                    enemies[i] = null;
                }
        }
        enemyXs = null;
        enemyYs = null;
        enemies = null;
    }

    // Discard items other than enemies
    private void clearItems() {
        if (mapItems != null) {
            for (int i = 0; i < mapItems.length; i++)
                if (mapItems[i] != null) {
                    mapItems[i] = null;
                }
        }

        if (bonusItems != null) {
            for (int i = 0; i < bonusItems.length; i++)
                if (bonusItems[i] != null) {
                    bonusItems[i] = null;
                }
        }

        if (coinItems != null) {
            for (int i = 0; i < coinItems.length; i++)
                if (coinItems[i] != null) {
                    coinItems[i] = null;
                }
        }

        mapItems = null;
        bonusItems = null;
        coinItems = null;
    }

    // Initialize items for the map
    private void initItems() {
        // World 5 loads no item images and builds no items, so mapItems, bonusItems and coinItems
        // keep their previous values.
        if (world == 5)
            return;
        
        // Both flags are cleared before one is set, so the choice from the previous world does not
        // carry into loadImages.
        Enemy.useSetA = false; // variants
        Enemy.useSetB = false;
        if (world == 1) { // variants
            Enemy.useSetA = true;
        } else if (world == 2) {
            Enemy.useSetB = true;
        }
        Enemy.loadImages();

        mapItems = new Enemy[map.itemCount]; // tiles and items
        map.itemFlags = new boolean[map.itemCount];
        numTiles = 0;
        numBonus = 0;
        bonusCount = 0;
        // Builds every item at its cell the same way initEnemies does: column times tileWidth, and
        // row times tileHeight plus 4.
        for (int i = 0; i < map.itemCount; i++) { // load objects on layer
            mapItems[i] = new Enemy();
            int col = map.itemCells[i] % map.gridCols;
            int row = (map.itemCells[i] - col) / map.gridCols;
            mapItems[i].x = col * map.tileWidth;
            mapItems[i].y = row * map.tileHeight + 4;
            mapItems[i].setType(objectAt(map.itemCells[i]));

            // Dying items start at frame 0, except in world 4, where they are extended and
            // start at frame 4.
            if (mapItems[i].usesBodyImages()) {
                if (world == 4) {
                    mapItems[i].extended = true;
                    mapItems[i].frame = 4;
                } else {
                    mapItems[i].frame = 0;
                }
            }

            // Every effect-type item gets a random phase from randomInRange(0, 2). Type 90 items
            // count as bonus tiles; all others become type 92 and count as normal tiles.
            if (mapItems[i].isEffectType()) {
                mapItems[i].setView(enemySprite);
                mapItems[i].setPhase(randomInRange(0, 2));
                if (mapItems[i].getType() == 90) {
                    numBonus++;
                } else {
                    mapItems[i].setType(92);
                    numTiles++;
                }
            }
            mapItems[i].updateSize();
            // The collision box is placed by subtracting the box offset from the item position.
            mapItems[i].setHitBox(
                    mapItems[i].x - mapItems[i].offsetX,
                    mapItems[i].y - mapItems[i].offsetY,
                    mapItems[i].width, mapItems[i].height);
        }

        // create and shuffle data arrays
        int[] arrTiles = new int[numTiles]; // normal effect objects
        int[] arrBonus = new int[numBonus]; // bonuses
        int fillIndex = 0; // index of array entry
        // The tutorial always places exactly one bonus, with id 0, whatever collected holds.
        if (map.tutorial) { // special for tutorial level
            bonusCount = 1;
        } else {
            // Boss levels return here, before arrTiles and arrBonus are filled. Their type 90
            // tiles stay type 90, no bonus or coin objects are made, and bonusItems and coinItems
            // keep their old values.
            if (map.bossLevel) // make sure no bonus in boss level
                return;

            // find which bonuses are uncollected
            if (MapState.cellNeighbors[world][level].length > 0) {
                for (int i = 0; i < MapState.cellNeighbors[world][level].length; i++) {
                    if (!collected[MapState.cellNeighbors[world][level][i]])
                        bonusCount++;
                }
            }
        }

        // save the normal tiles indices
        fillIndex = 0;
        // This pass must run before the next one. Once the next pass retypes type 90 tiles to 92,
        // they would also match here and overflow arrTiles, which is sized to numTiles.
        for (int i = 0; i < mapItems.length; i++) {
            if (mapItems[i].isEffectType()) {
                if (mapItems[i].getType() != 90) {
                    arrTiles[fillIndex] = i;
                    fillIndex++;
                }
            }
        }

        // save the bonus tiles indices
        fillIndex = 0;
        for (int i = 0; i < mapItems.length; i++) {
            if (mapItems[i].isEffectType()) {
                // Every bonus tile is reset to 92 here. Only the tiles picked below become type 90
                // again.
                if (mapItems[i].getType() == 90) {
                    mapItems[i].setType(92);
                    arrBonus[fillIndex] = i;
                    fillIndex++;
                }
            }
        }

        // create bonus items
        if (bonusCount > 0) {
            bonusItems = new Enemy[bonusCount];
            bonusIds = new int[bonusCount];
            if (map.tutorial) { // special for tutorial level
                bonusIds[0] = 0;
            } else {
                int idIndex = 0; // array pointer
                for (int i = 0; i < MapState.cellNeighbors[world][level].length; i++) {
                    if (!collected[MapState.cellNeighbors[world][level][i]]) {
                        bonusIds[idIndex] = MapState.cellNeighbors[world][level][i];
                        idIndex++;
                    }
                }
            }
        }
        // Stops at whichever runs out first, bonuses or bonus tiles. When bonusCount exceeds
        // numBonus, the later bonusItems entries stay null.
        for (int i = 0; i < bonusCount && numBonus > i; i++) {
            // Partial shuffle: each pick comes from the still-unused front part of arrBonus, and
            // the chosen index is swapped to the end of that part. For example, with numBonus 3,
            // if the first pick is 1, entries 1 and 2 swap and the next pick's upper bound
            // drops to 1, so no tile is chosen twice.
            int pickIndex = randomInRange(0, numBonus - 1 - i); // index
            mapItems[arrBonus[pickIndex]].setType(90); // bonus item
            // The stored index links this tile to bonusItems[i].
            mapItems[arrBonus[pickIndex]].setPoints(i); // save bonus index

            // create bonuses
            bonusItems[i] = new Enemy();
            bonusItems[i].setType(bonusIds[i]);
            // The bonus object is drawn 22 pixels left of and 40 pixels above its tile, and uses
            // guiSprite rather than enemySprite.
            bonusItems[i].x = mapItems[arrBonus[pickIndex]].x - 10 - 12;
            bonusItems[i].y = mapItems[arrBonus[pickIndex]].y - 30 - 10;
            bonusItems[i].setView(guiSprite);
            bonusItems[i].frame = 0;
            bonusItems[i].updateSize();
            bonusItems[i].setHitBox(
                    bonusItems[i].x - bonusItems[i].offsetX,
                    bonusItems[i].y - bonusItems[i].offsetY,
                    bonusItems[i].width, bonusItems[i].height);
            // swap with the last unused for next random selection
            int temp = arrBonus[pickIndex];
            arrBonus[pickIndex] = arrBonus[numBonus - 1 - i];
            arrBonus[numBonus - 1 - i] = temp;
        }

        // The tutorial places no coins, so coinItems keeps its previous value.
        if (map.tutorial) // handle tutorial level
            return;

        // create coin items
        coinItems = new Enemy[numTiles / 2];
        for (int i = 0; i < coinItems.length; i++) {
            // Uses the same shrinking pick-and-swap as the bonus loop, so each coin gets a
            // distinct tile, retyped to 91.
            int pickIndex = randomInRange(0, numTiles - 1 - i); // index
            mapItems[arrTiles[pickIndex]].setType(91); // coin item
            mapItems[arrTiles[pickIndex]].setPoints(i); // save coin index

            // create coins
            coinItems[i] = new Enemy();
            coinItems[i].setType(77);
            // Coin type 77 sits 2 pixels left of and 10 pixels above its tile. setPoints(i) above
            // links the tile to coinItems[i].
            coinItems[i].x = mapItems[arrTiles[pickIndex]].x + 10 - 12;
            coinItems[i].y = mapItems[arrTiles[pickIndex]].y - 10;
            coinItems[i].frame = 0;
            coinItems[i].updateSize();
            coinItems[i].setHitBox(
                    coinItems[i].x - coinItems[i].offsetX,
                    coinItems[i].y - coinItems[i].offsetY,
                    coinItems[i].width, coinItems[i].height);
            // swap with the last unused for next random selection
            int temp = arrTiles[pickIndex];
            arrTiles[pickIndex] = arrTiles[numTiles - 1 - i];
            arrTiles[numTiles - 1 - i] = temp;
        }
    }

    /*
     * Runs the per-frame gameplay for one stage: it creates and places the stage actor for the current
     * world and level, checks each frame whether the player has reached the goal, collected the bonus
     * item or fallen out of view, and then advances the player's numbered state machine. Most helpers
     * work by rewriting velX and velY on the player or an actor from the tiles around it, so collision
     * and slope checks shape motion before it is applied. The camera lives in map.cameraX and
     * map.cameraY, and every change to them is mirrored into mainGroup by the same delta. All methods
     * share player, enemy, map and the scoring fields.
     */

    // Creates the stage actor for the current world/level and places it.
    private void initPlayerAnimator() {
        // World 4 picks its actor by level as well: level 4 uses bossData with kind 4, any other
        // level uses bombImage with kind 3.
        switch (world) {
            case 1:
                enemy = new StageActor(enemySprite, cursorImage);
                enemy.setKind( 1);
                break;
            case 2:
                enemy = new StageActor(enemySprite, bombImage);
                enemy.setKind(2);
                break;
            case 3:
                enemy = new StageActor(enemySprite, bombImage);
                enemy.setKind(0);
                break;
            case 4:
                if (level == 4) {
                    enemy = new StageActor(enemySprite, bossData);
                    enemy.setKind(4);
                } else {
                    enemy = new StageActor(enemySprite, bombImage);
                    enemy.setKind(3);
                }
                break;
            default:

        }
        // Placement below reads width and offsetX, so the sizing call has to run before it.
        enemy.setMode((byte) 1);
        enemy.loadSize();
        enemy.resetLimit();
        // Placement switches on the kind just set, not on the world, so worlds that share a kind
        // share a placement.
        switch (enemy.getKind()) {
            case 0:
                enemy.setVariant((byte) 0);
                // Example: width 40 and offsetX 20 give x = 169 - 40 + 20 = 149; kind 0 also
                // copies the player's current y, so player must be set before this method runs.
                enemy.x = 169 - enemy.width + enemy.offsetX;
                enemy.y = player.y;
                break;
            case 1:
                enemy.setVariant((byte) 0);
                enemy.x = 169 - enemy.width + enemy.offsetX;
                enemy.y = 280;
                break;
            case 2:
                enemy.setVariant((byte) 1);
                enemy.x = 169 - enemy.width + enemy.offsetX;
                enemy.y = 150;
                // Only kinds 2 and 4 get a starting velocity here; the others are left with
                // whatever velX they were created with.
                enemy.velX = -5;
                break;
            case 3:
                enemy.setVariant((byte) 0);
                enemy.x = 169 - enemy.width + enemy.offsetX;
                enemy.y = 280;
                break;
            case 4:
                enemy.setVariant((byte) 1);
                // Unlike the other kinds, offsetX is not added back, so with width 40 this actor
                // starts at x 129.
                enemy.x = 169 - enemy.width;
                enemy.y = 140;
                enemy.velX = -5;
                break;
            default:

        }
    }

    /**
     * Opens the raw bin, builds menuList from entry 19 only when it is still null, then closes and
     * releases the bin. An exception is printed and swallowed; if it comes before the release
     * calls, rawBin keeps the open bin and menuList stays as it was.
     */
    private void loadText() {
        
        try {
            // the text resource is entry 19 of the raw bin
            rawBin = new ImageBin("raw", 1, 0);
            // The guard lets repeated calls reuse the existing text, though the bin is still
            // opened and released each time.
            if( menuList == null )
            {
              menuList = new TextResource( rawBin.openEntry( 19 ) );
              
            }
            // the cut-scene script, the suit texts and the collection texts are entries 2, 3 and 4
            screenPicA = new TextResource( rawBin.openEntry( 2 ) );
            bossMusic = new TextResource( rawBin.openEntry( 3 ) );
            endMusic = new TextResource( rawBin.openEntry( 4 ) );
            // Close, clear and release run in this order and the field is nulled, so the temporary
            // bin holds nothing once loading succeeds.
            rawBin.closeStream();
          rawBin.clearCache();
          rawBin.release();
          rawBin = null;
        }
        catch( Exception e )
        {
          System.out.println( "load text error!" );
          e.printStackTrace();
        }
    }

    private void releaseResources() {
        
    }

    private void updateGame() {

        // Goal checks run first, then the bonus check, the fall check, the other object updates,
        // and last the player's state switch.
        if (mode2 != 1) {
            return;
        }
        // level exit checks
        if ((world == 3) && (level == 2)) {
            // The player must stand past x 300 at or above y 108. The state != 10 test makes the
            // goal fire once, because setting state 10 is what blocks the next frame.
            if ((player.x > 300) && (player.y <= 108) && player.standing && (player.state != 10)) {
                player.setState((byte) 10);
                animDone = false;
                // Example: stageScore 1250 and secondsLeft 3 give stageScore 1550 and finalScore 15.
                stageScore += (secondsLeft * 100);
                finalScore = stageScore / 100;
                updateRating();
                try {
                    // A failed sound is printed and ignored, so the goal still completes.
                    GameScreen.playSound(new SoundPlayer("05"), false);
                } catch (Exception exception) {
                    System.out.println("soundplay error!!! @ sound : 05");
                    exception.printStackTrace();
                }
            }
        } else if ((world == 2) && (level == 3)) {
            // Same goal sequence as above, but the player must pass x 310 at or above y 192.
            if ((player.x > 310) && (player.y <= 192) && player.standing && (player.state != 10)) {
                player.setState((byte) 10);
                animDone = false;
                stageScore += (secondsLeft * 100);
                finalScore = stageScore / 100;
                updateRating();
                try {
                    GameScreen.playSound(new SoundPlayer("05"), false);
                } catch (Exception exception) {
                    System.out.println("soundplay error!!! @ sound : 05");
                    exception.printStackTrace();
                }
            }
        } else if ((!map.bonusStage) && (player.x > map.pixelWidth - 50) && player.standing && (player.state != 10)) {
            // goal when the player reaches the right side of the map
            player.setState((byte) 10);
            animDone = false;
            stageScore += (secondsLeft * 100);
            finalScore = stageScore / 100;
            updateRating();
            try {
                GameScreen.playSound(new SoundPlayer("05"), false);
            } catch (Exception exception) {
                System.out.println("soundplay error!!! @ sound : 05");
                exception.printStackTrace();
            }
        }
        // In a bonus stage, the item appears once the stage actor has stopped bouncing and the
        // player stands, and only while no item exists yet.
        if (map.bonusStage && !enemy.bouncing && player.standing && (bonusItems == null)) {
            // spawn the bonus item above the player unless it was already collected
            if (!collected[MapState.cellNeighbors[world][level][0]]) {
                bonusItems = new Enemy[1];
                bonusItems[0] = new Enemy();
                bonusItems[0].setType(MapState.cellNeighbors[world][level][0]);
                // Example: y 200 and height 32 put the item at y 200 - 32 - 30 - 10 = 128, 12
                // px left of the player.
                bonusItems[0].x = player.x - 12;
                bonusItems[0].y = (player.y - player.height - 30) - 10;
                bonusItems[0].setView( guiSprite );
                bonusItems[0].state = 1;
                bonusItems[0].updateSize();
                // Bounds are taken from the top-left corner, found by moving left by offsetX and
                // up by offsetY from the anchor.
                bonusItems[0].setHitBox(bonusItems[0].x - bonusItems[0].offsetX, bonusItems[0].y - bonusItems[0].offsetY, bonusItems[0].width, bonusItems[0].height);
            } else if (player.state != 10) {
                player.setState((byte) 10);
                animDone = false;
                stageScore += (secondsLeft * 100);
                finalScore = stageScore / 100;
                try {
                    GameScreen.playSound(new SoundPlayer("05"), false);
                } catch (Exception exception) {
                    System.out.println("soundplay error!!! @ sound : 05");
                    exception.printStackTrace();
                }
            }
        }
        // player fell below the bottom of the screen
        if (((player.y - player.offsetY) - map.cameraY > 208) && (host.fadeTarget != 0)) {
            // The state 8 check plays the sound once, but velocity is zeroed and startNormalMode
            // is called on every frame the condition holds.
            if (player.state != Sprite.STATE_DEAD) {
                player.setState(Sprite.STATE_DEAD);
                try {
                    GameScreen.playSound(new SoundPlayer("06"), false);
                } catch (Exception exception) {
                    System.out.println("soundplay error!!! @ sound : 06");
                    exception.printStackTrace();
                }
            }
            player.velX = 0;
            player.velY = 0;
            startNormalMode();
        }
        // In world 1, the first time the player stands while inactive (and not in state 12), its
        // current x is copied into firstStandX.
        if ((world == 1) && !player.active && player.standing && (player.state != 12)) {
            player.active = true;
            player.firstStandX = player.x;
        }
        // Enemies, obstacles and objects update before the player's state switch, so they see the
        // state from before this frame's changes.
        updateEnemies();
        updateObstacles();
        updateObjects();
        // Each case reads and sets the flags for one player state; transitions happen through
        // setState and take effect on the next frame.
        switch (player.state) {
            case 0: // '\0'
                if (player.jumpHeld) {
                    player.jumpHeld = false;
                    player.jumpLocked = false;
                }
                if (player.stunned) {
                    player.stunned = false;
                }
                // Sprite kinds 3 and 4 stay safe while they still have sub-sprites; every other
                // kind loses safe as soon as it is back in state 0.
                if ((player.spriteKind == 4) || (player.spriteKind == 3)) {
                    if (player.subSprites == null) {
                        player.safe = false;
                    }
                } else {
                    player.safe = false;
                }
                // States 0 and 1 switch back and forth purely on whether velX is zero.
                if (player.velX != 0) {
                    player.setState(Sprite.STATE_ACTIVE);
                }
                break;
            case Sprite.STATE_ACTIVE:
                if (player.velX == 0) {
                    player.setState((byte) 0);
                }
                break;
            case 2: // '\002'
                // Landing moves to state 3 with the timer reset.
                if (player.standing) {
                    player.setState((byte) 3);
                    player.stateTimer = 0;
                    break;
                }
                if (player.crouching) {
                    // While crouching, the tile in the current row at the next x is tested; if
                    // solid, velY is set to land 8 px above the next row boundary. Example:
                    // tileHeight 16 and y 100 give (7 * 16) - 8 - 100 = 4.
                    if (isSolidTile(tileAt((player.y / map.tileHeight) * map.attrCols + (player.x + player.velX) / map.tileWidth))) {
                        player.velY = ((player.y / map.tileHeight + 1) * map.tileHeight) - 8 - player.y;
                        player.standing = true;
                        player.crouching = false;
                        player.sliding = false;
                        break;
                    }
                    // Otherwise the player slides down 3 px a frame, and after more than 10 frames
                    // stops crouching and drops into state 5.
                    player.velY = 3;
                    player.stateTimer++;
                    if (player.stateTimer > 10) {
                        player.crouching = false;
                        player.setState((byte) 5);
                    }
                } else if (player.shooting) {
                    player.velY += 5;
                } else {
                    player.velY += 5;
                }
                // Runs after velY is updated, so ceiling, wall and floor limits clip this frame's
                // velocity.
                resolveVerticalCollision();
                break;
            case 3: // '\003'
                // With jumpHeld set, nothing happens until phase reaches 1. Then a standing
                // shooter hops with velY -10, a standing non-shooter returns to state 0 and clears
                // both jump flags, and an airborne player jumps with velY -21 and jumpLocked set.
                if (player.jumpHeld) {
                    if (player.phase >= 1) {
                        if (player.standing) {
                            if (player.shooting) {
                                player.shooting = false;
                                player.standing = false;
                                player.setState((byte) 2);
                                player.flashPending = true;
                                player.velY = -10;
                            } else {
                                player.setState((byte) 0);
                                player.jumpHeld = false;
                                player.jumpLocked = false;
                            }
                        } else {
                            player.setState((byte) 2);
                            player.jumpLocked = true;
                            player.flashPending = true;
                            player.velY = -21;
                            // A stunned player also gets pushed 7 px a frame in its facing
                            // direction (facing 0 is +7), and the stun clears so the push starts
                            // only once.
                            if (player.stunned) {
                                switch (player.facing) {
                                    case Sprite.DIRECTION_RIGHT:
                                        player.velX = 7;
                                        break;

                                    case Sprite.DIRECTION_LEFT:
                                        player.velX = -7;
                                        break;
                                }
                                player.stunned = false;
                            }
                            resolveVerticalCollision();
                        }
                    }
                    break;
                }
                // Without jumpHeld, phase 1 starts the stronger jump at velY -25 and sets
                // jumpHeld, so the next pass through state 3 takes the branch above.
                if (player.phase >= 1) {
                    player.active = false;
                    player.setState((byte) 2);
                    player.standing = false;
                    player.jumpHeld = true;
                    player.velY = -25;
                    if (player.stunned) {
                        switch (player.facing) {
                            case Sprite.DIRECTION_RIGHT:
                                player.velX = 7;
                                break;

                            case Sprite.DIRECTION_LEFT:
                                player.velX = -7;
                                break;
                        }
                        player.stunned = false;
                    }
                    resolveVerticalCollision();
                    if (player.hurtActive) {
                        player.hurtActive = false;
                    }
                }
                break;
            case 5: // '\005'
                // Falls 5 px faster each frame until standing, then returns to state 0;
                // snapToGround runs after the velocity change.
                if (player.standing) {
                    player.setState((byte) 0);
                    break;
                }
                player.velY += 5;
                snapToGround(player);
                break;
            case 6: // '\006'
                // Entering state 6 clears every movement flag and promotes a pending hurt into
                // hurtActive.
                if (player.standing) {
                    player.standing = false;
                }
                if (player.hurtPending) {
                    player.hurtPending = false;
                    player.hurtActive = true;
                }
                if (player.jumpHeld) {
                    player.jumpHeld = false;
                    player.jumpLocked = false;
                }
                if (player.crouching) {
                    player.crouching = false;
                }
                if (player.sliding) {
                    player.sliding = false;
                }
                if (player.shooting) {
                    player.shooting = false;
                }
                // knock the player back and up on phases 0 and 2
                if (player.phase == 0) {
                    if (player.facing == Sprite.DIRECTION_RIGHT) {
                        player.x -= 10;
                    } else {
                        player.x += 10;
                    }
                    player.y -= 10;
                } else if (player.phase == 2) {
                    if (player.facing == Sprite.DIRECTION_RIGHT) {
                        player.x -= 10;
                    } else {
                        player.x += 10;
                    }
                    player.y -= 10;
                }
                // From phase 4 on, the player falls through state 5 starting from rest.
                if (player.phase >= 4) {
                    player.setState((byte) 5);
                    player.velY = 0;
                }
                break;
            case 7: // '\007'
                // Each frame adds idleTimer to both offsets; once stateTimer passes 4, that is
                // after five frames from 0, the state returns to 0 and idleTimer is zeroed.
                offsetX += idleTimer;
                offsetY += idleTimer;
                player.stateTimer++;
                if (player.stateTimer > 4) {
                    player.setState((byte) 0);
                    idleTimer = 0;
                }
                break;
            case Sprite.STATE_DEAD:
                // Gravity only, with no collision check, so a player in state 8 keeps falling.
                player.velY += 5;
                break;
            case 10: // '\n'
                if ((player.phase == 3) && !animating) {
                    animating = true;
                }
                break;
            case 12: // '\f'
                // Reads the tile at the player's anchor. Tile 1 pushes 10 px in the facing
                // direction (facing 0 goes right), tiles 2 to 7 are slopes handed to alignToSlope,
                // and 97 and 98 push 5 px right or left and drop into state 5.
                switch (tileAt(tileIndexAt(player, 0, 0))) {
                    default:
                        break;

                    case 1: // '\001'
                        player.velX = player.facing != Sprite.DIRECTION_RIGHT ? -10 : 10;
                        break;

                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                        alignToSlope(player);
                        break;

                    case 97: // '\141'
                        player.velX = 5;
                        player.velY = 0;
                        player.setState((byte) 5);
                        player.standing = false;
                        break;

                    case 98: // '\142'
                        player.velX = -5;
                        player.velY = 0;
                        player.setState((byte) 5);
                        player.standing = false;
                        break;
                }
                break;
        }
    }

    /**
     * Only states 1 and 8 act; every other actor state leaves velocity untouched.
     */
    private void updateActor(ActorSprite actor) {

        switch (actor.state) {
            default:
                break;
            case Sprite.STATE_ACTIVE:
                switch (actor.getKind()) {
                    default:
                        break;
                    case 53: // '5'
                        // Kind 53 walks at moveSpeed in its facing direction whatever the tile:
                        // facing 1 moves left, any other value right.
                        actor.velX = actor.facing != Sprite.DIRECTION_LEFT ? actor.moveSpeed : -actor.moveSpeed;
                        actor.velY = 0;
                        break;
                    case 54: // '6'
                    case 55: // '7'
                    case 57: // '9'
                    case 58: // ':'
                    case 60: // '<'
                    case 61: // '='

                        // These kinds follow the tile under their anchor: flat tile 1 walks,
                        // slopes 2 to 7 go through alignToSlope, and 97 and 98 walk and also apply
                        // gravity plus snapToGround only for the facing given in each case.
                        switch (tileAt(tileIndexAt(actor, 0, 0))) {
                            default:
                                break;
                            case 1: // '\001'
                                actor.velX = actor.facing != Sprite.DIRECTION_LEFT ? actor.moveSpeed : -actor.moveSpeed;
                                actor.velY = 0;
                                break;
                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                            case 5: // '\005'
                            case 6: // '\006'
                            case 7:
                                alignToSlope(actor);
                                break;
                            case 97: // '\141'
                                actor.velX = actor.facing != Sprite.DIRECTION_LEFT ? actor.moveSpeed : -actor.moveSpeed;
                                actor.velY = 0;
                                if (actor.facing == Sprite.DIRECTION_RIGHT) {
                                    actor.velY += 5;
                                    snapToGround(actor);
                                }
                                break;
                            case 98: // '\142'
                                actor.velX = actor.facing != Sprite.DIRECTION_LEFT ? actor.moveSpeed : -actor.moveSpeed;
                                actor.velY = 0;
                                if (actor.facing == Sprite.DIRECTION_LEFT) {
                                    actor.velY += 5;
                                    snapToGround(actor);
                                }
                                break;
                        }
                        break;
                    case 62: // '>'
                        actor.velX = 0;
                        // Kind 62 only bobs vertically by bobStep, upward while ascending is set.
                        actor.velY = actor.ascending ? -actor.bobStep : actor.bobStep;
                        break;
                    case 64: // '@'
                        // Kind 64 starts falling once the player is within 99 px horizontally; it
                        // is cleared only in state 8 below.
                        if (Math.abs(player.x - actor.x) < 100) {
                            actor.falling = true;
                        }
                        break;
                }
                break;
            case Sprite.STATE_DEAD:
                // A bouncing actor gains 5 px of fall speed a frame and drifts 3 px sideways by
                // direction. Once its top, y minus height, is 208 or more below cameraY, it
                // stops and its falling flag clears.
                if (actor.bouncing) {
                    actor.velY += 5;
                    switch (actor.facing) {
                        case Sprite.DIRECTION_RIGHT:
                            actor.velX = 3;
                            break;

                        case Sprite.DIRECTION_LEFT:
                            actor.velX = -3;
                            break;
                    }
                    if (actor.y - actor.height - map.cameraY >= 208) {
                        actor.bouncing = false;
                        actor.velX = 0;
                        actor.velY = 0;
                        if (actor.falling) {
                            actor.falling = false;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Moves the camera 5 px per call toward the player when the gap on the moving side is over 60.
     * Example for direction 1: cameraX 0 and x 100 give 176 - 100 = 76, so cameraX drops by 5.
     * Any other direction does nothing.
     */
    private void nudgeScroll() {
        switch (map.moveDirection) {
            default:
                break;
            case 1: // '\001'
                if ((map.cameraX + 176) - player.x > 60) {
                    map.cameraX -= 5;
                    mainGroup.scrollX(-5);
                }
                break;
            case 2: // '\002'
                if (player.x - map.cameraX > 60) {
                    map.cameraX += 5;
                    mainGroup.scrollX(5);
                }
                break;
        }
    }

    // Keeps the camera inside the map and at a fixed offset from the player.
    private void clampScroll() {
        // The old values are kept so that mainGroup is scrolled by the change alone, not by the
        // absolute camera position.
        int oldX = map.cameraX;
        int oldY = map.cameraY;
        switch (map.moveDirection) {
            default:
                break;
            case 1: // '\001'
                // Direction 1 keeps at least 60 px between x and cameraX + 176, then clamps to
                // 0 and pixelWidth - 176. Example: cameraX 100 and x 300 give 184; with
                // pixelWidth 320 that is clamped to 144.
                if ((map.cameraX + 176) - player.x < 60) {
                    map.cameraX = (60 + player.x) - 176;
                }
                if (map.cameraX < 0) {
                    map.cameraX = 0;
                }
                if (map.cameraX > map.pixelWidth - 176) {
                    map.cameraX = map.pixelWidth - 176;
                }
                mainGroup.scrollX(map.cameraX - oldX);
                break;

            case 2: // '\002'
                // Direction 2 keeps x at least 60 px past cameraX, with the same limits.
                if (player.x - map.cameraX < 60) {
                    map.cameraX = player.x - 60;
                }
                if (map.cameraX < 0) {
                    map.cameraX = 0;
                }
                if (map.cameraX > map.pixelWidth - 176) {
                    map.cameraX = map.pixelWidth - 176;
                }
                mainGroup.scrollX(map.cameraX - oldX);
                break;

            case 4: // '\004'
                // Directions 4 and 8 only clamp the vertical camera; their horizontal position is
                // left alone.
                if (map.cameraY < 0) {
                    map.cameraY = 0;
                }
                break;

            case 8: // '\b'
                if (map.cameraY > map.pixelHeight - 208) {
                    map.cameraY = map.pixelHeight - 208;
                }
                break;
        }
        // The vertical camera is always set so that cameraY + 208 - y equals tileHeight * 3 +
        // 8. Example: tileHeight 10 and y 150 give cameraY 38 + 150 - 208 = -20, which the next
        // check raises to 0.
        if ((map.cameraY + 208) - player.y != ((map.tileHeight * 3) + 8)) {
            map.cameraY = ((map.tileHeight * 3) + 8 + player.y) - 208;
        }
        if (map.cameraY < 0) {
            map.cameraY = 0;
        }
        if (map.cameraY > map.pixelHeight - 208) {
            map.cameraY = map.pixelHeight - 208;
        }
        // One vertical scroll covers both the direction-specific clamp and the recalculation
        // above, because oldY was taken before either.
        mainGroup.scrollY(map.cameraY - oldY);
    }

    private void clampPlayerToMap() {
        // A locked map leaves the player's x untouched; only directions 1 and 2 are bounded.
        if (map.scrollLocked) {
            return;
        }
        switch (map.moveDirection) {
            case 1: // '\001'
                snapPlayerToTile();
                // Direction 1 keeps x between width - offsetX and pixelWidth - offsetX;
                // direction 2 mirrors this. Example: width 24 and offsetX 12 give a range of 12
                // to pixelWidth - 12 either way.
                if (player.x - (player.width - player.offsetX) < 0) {
                    player.x = player.width - player.offsetX;
                }
                if (player.x + player.offsetX > map.pixelWidth) {
                    player.x = map.pixelWidth - player.offsetX;
                }
                break;
            case 2: // '\002'
                snapPlayerToTile();
                if (player.x > map.pixelWidth - (player.width - player.offsetX)) {
                    player.x = map.pixelWidth - (player.width - player.offsetX);
                }
                if (player.x - player.offsetX < 0) {
                    player.x = player.offsetX;
                }
                break;
        }
    }

    // Picks the slope alignment from the tile under the sprite and its facing.
    private void alignToSlope(Sprite sprite) {
        // Stays -1 for any tile outside 2 to 7 and is passed to alignToGrid unchanged. Example:
        // tile 4 gives 6 when facing 1 and 1 otherwise.
        int slopeKind = -1;
        switch (tileAt(tileIndexAt(sprite, 0, 0))) {
            case 2: // '\002'
                if (sprite.facing == Sprite.DIRECTION_LEFT) {
                    slopeKind = 2;
                } else {
                    slopeKind = 1;
                }
                break;
            case 3: // '\003'
                if (sprite.facing == Sprite.DIRECTION_LEFT) {
                    slopeKind = 4;
                } else {
                    slopeKind = 3;
                }
                break;
            case 4: // '\004'
                if (sprite.facing == Sprite.DIRECTION_LEFT) {
                    slopeKind = 6;
                } else {
                    slopeKind = 1;
                }
                break;
            case 5: // '\005'
                if (sprite.facing == Sprite.DIRECTION_LEFT) {
                    slopeKind = 2;
                } else {
                    slopeKind = 5;
                }
                break;
            case 6: // '\006'
                if (sprite.facing == Sprite.DIRECTION_LEFT) {
                    slopeKind = 5;
                } else {
                    slopeKind = 3;
                }
                break;
            case 7: // '\007'
                if (sprite.facing == Sprite.DIRECTION_LEFT) {
                    slopeKind = 4;
                } else {
                    slopeKind = 6;
                }
                break;
        }
        alignToGrid(slopeKind, sprite);
    }

    // Adjusts the player's velocity against wall (99) and floor tiles.
    private void resolveVerticalCollision() {
        // frontCol is the column the leading edge reaches after velX: the right edge for facing 0,
        // the left edge otherwise. Example: x 50, offsetX 8, width 16, velX 5 and tileWidth
        // 16 give (50 - 8 + 5 + 16) / 16 = 3.
        int frontCol;
        if (player.facing == Sprite.DIRECTION_RIGHT) {
            frontCol = ((player.x - player.offsetX + player.velX) + player.width) / map.tileWidth;
        } else {
            frontCol = (((player.x + player.offsetX) + player.velX) - player.width) / map.tileWidth;
        }
        // The body spans the rows from its top (y - height) down to its feet (y).
        int bottomRow = player.y / map.tileHeight;
        int topRow = (player.y - player.height) / map.tileHeight;
        // Cleared on every call; only the upward wall scan sets it, and only for a sprite kind
        // other than 0.
        player.grounded = false;
        if (player.velY < 0) {
            // moving up: check the wall ahead, then the ceiling
            int startRow = topRow;
            int endRow = (player.y - player.height + player.velY) / map.tileHeight;
            // Only the first tile 99 found in the leading column over the body's rows counts.
            for (int scanRow = topRow; scanRow <= bottomRow; scanRow++) {
                if (tileAt(scanRow * map.attrCols + frontCol) != 99) {
                    continue;
                }
                if (player.spriteKind == 0) {
                    if (!player.crouching) {
                        if (player.facing == Sprite.DIRECTION_RIGHT) {
                            // Places the edge flush with the wall. Example: frontCol 3, tileWidth
                            // 16, width 16, offsetX 8 and x 50 give 48 - 16 + 8 - 50 = -10,
                            // so the right edge ends at 48.
                            player.velX = ((frontCol * map.tileWidth) - player.width + player.offsetX) - player.x;
                        } else {
                            player.velX = (((frontCol + 1) * map.tileWidth) + player.width - player.offsetX) - player.x;
                        }
                        player.crouching = true;
                        player.stateTimer = 0;
                        player.sliding = false;
                    }
                } else {
                    player.grounded = true;
                }
                break;
            }

            // When a wall stopped the player, the ceiling is tested at the current x; otherwise at
            // the x after velX.
            int colStart;
            int colEnd;
            if (player.facing == Sprite.DIRECTION_RIGHT) {
                if (player.grounded || player.crouching) {
                    colStart = (player.x - player.offsetX) / map.tileWidth;
                    colEnd = ((player.x - player.offsetX) + player.width) / map.tileWidth;
                } else {
                    colStart = ((player.x - player.offsetX) + player.velX) / map.tileWidth;
                    colEnd = (((player.x - player.offsetX) + player.velX) + player.width) / map.tileWidth;
                }
            } else if (player.grounded || player.crouching) {
                colStart = (player.x + player.offsetX) / map.tileWidth;
                colEnd = ((player.x + player.offsetX) - player.width) / map.tileWidth;
            } else {
                colStart = ((player.x + player.offsetX) + player.velX) / map.tileWidth;
                colEnd = (((player.x + player.offsetX) + player.velX) - player.width) / map.tileWidth;
            }
            // Scans upward from the head row to the row the head reaches. The first 99 moves the
            // head to that tile's bottom, and a positive result becomes 0, so a ceiling never
            // pushes down. Example: tileHeight 16, y 100, height 32 and velY -10 hit row 3 and
            // give velY 64 - 68 = -4.
            for (int row = startRow; row >= endRow; row--) {
                if (player.facing == Sprite.DIRECTION_RIGHT) {
                    for (int col = colStart; col <= colEnd; col++) {
                        if (tileAt(row * map.attrCols + col) == 99) {
                            player.velY = ((row + 1) * map.tileHeight) - (player.y - player.height);
                            if (player.velY > 0) {
                                player.velY = 0;
                            }
                            return;
                        }
                    }

                } else {
                    for (int col = colEnd; col <= colStart; col++) {
                        if (tileAt(row * map.attrCols + col) == 99) {
                            player.velY = ((row + 1) * map.tileHeight) - (player.y - player.height);
                            if (player.velY > 0) {
                                player.velY = 0;
                            }
                            return;
                        }
                    }

                }
            }
            // Upward motion ends here, so the floor checks below only run when velY is zero or
            // positive.
            return;
        }

        // moving down: check the wall ahead, then the floor
        int startRow = bottomRow;
        int endRow = (player.y + player.velY) / map.tileHeight;
        // Moving down, a wall in the leading column zeroes velX; sprite kind 0, if not already
        // crouching, is then placed flush and starts crouching.
        for (int scanRow = topRow; scanRow <= bottomRow; scanRow++) {
            if (tileAt(scanRow * map.attrCols + frontCol) != 99) {
                continue;
            }
            player.velX = 0;
            if (player.spriteKind == 0 && !player.crouching) {
                if (player.facing == Sprite.DIRECTION_RIGHT) {
                    player.velX = ((frontCol * map.tileWidth) - player.width + player.offsetX) - player.x;
                } else {
                    player.velX = (((frontCol + 1) * map.tileWidth) + player.width - player.offsetX) - player.x;
                }
                player.crouching = true;
                player.stateTimer = 0;
                player.sliding = false;
            }
            break;
        }

        for (int row = startRow; row <= endRow; row++) {
            // The floor is tested in a single column at x + velX. A solid tile sets velY so
            // that y ends 8 px above the next row boundary. Example: y 100, velY 10 and
            // tileHeight 16 test row 6 and give 112 - 8 - 100 = 4.
            if (isSolidTile(tileAt(row * map.attrCols + (player.x + player.velX) / map.tileWidth))) {
                player.velY = ((row + 1) * map.tileHeight) - 8 - player.y;
                player.standing = true;
                player.crouching = false;
                player.sliding = false;
                break;
            }
            // While crouching, a probe 20 px ahead and 30 px above the scanned row that reads -1
            // ends the crouch; crouching rows skip the tile 31 check below.
            if (player.crouching) {
                if (tileAt(tileIndexAt(player, player.facing == Sprite.DIRECTION_RIGHT ? 20 : -20, (row - startRow) * map.tileHeight - 30)) == -1) {
                    player.crouching = false;
                }
                continue;
            }

            // For sprite kind 0, tile 31 at head height ahead lands the player on this row, enters
            // state 4 and clears both jump flags.
            if (tileAt(tileIndexAt(player, player.velX, (row - startRow) * map.tileHeight - player.height)) == 31 && player.spriteKind == 0) {
                player.velY = ((row + 1) * map.tileHeight) - 8 - player.y;
                player.setState((byte) 4);
                player.jumpHeld = false;
                player.jumpLocked = false;
                break;
            }
        }
    }

    /*
     * Runs the per-frame world logic for a tile-based side-scroller. The player, enemies and other
     * objects move over the tile grid in map.tiles. Movement helpers adjust sprite velocities against
     * wall, solid and slope tiles before positions are applied. The visibility passes flag which
     * enemies and objects overlap the 176x208 view, and the collision pass then acts only on flagged
     * enemies. Several helpers write map.tileX and map.tileY as scratch values, so those fields hold
     * whatever the last lookup left there.
     */
  private boolean showPauseMenu;
  public int timeLeft;
  
  // Stops horizontal motion at wall tiles (99) and lands the sprite on the first solid tile below it.
  private void snapToGround(Sprite s)
  {
    // frontCol is the column of the sprite's leading edge after this frame's horizontal move; which
    // side counts as leading depends on direction.
    int frontCol;
    if (s.facing == Sprite.DIRECTION_RIGHT)
    {
      frontCol = (s.x - s.offsetX + s.velX + s.width) / this.map.tileWidth;
    }
    else
    {
      frontCol = (s.x + s.offsetX + s.velX - s.width) / this.map.tileWidth;
    }
    int footRow = s.y / this.map.tileHeight;
    int headRow = (s.y - s.height) / this.map.tileHeight;
    int bottomRow = (s.y + s.velY) / this.map.tileHeight;
    // Every row the sprite spans, from head to feet, is checked in the leading column, so a wall
    // at any height stops horizontal motion.
    for (int row = headRow; row <= footRow; row++) {
      if (tileAt(row * this.map.attrCols + frontCol) == 99)
      {
        s.velX = 0;
        break;
      }
    }
    // Rows are scanned downward from the feet to the row the sprite would reach after velY, in the
    // column it would occupy after velX.
    int row = footRow;
    while (row <= bottomRow) {
      if (!isSolidTile(tileAt(row * this.map.attrCols + (s.x + s.velX) / this.map.tileWidth)))
      {
        row++;
      }
      else
      {
        // velY is trimmed so the sprite ends at 8 pixels above the bottom of the solid row.
        // Example with tileHeight 16, y=40, velY=20: row 3 is solid, so velY = 4*16-8-40 = 16 and
        // y becomes 56.
        s.velY = ((row + 1) * this.map.tileHeight - 8 - s.y);
        s.landed = true;
        s.jumping = false;
        s.falling = false;
        // The player's crouch and slide flags are cleared on any landing, whichever sprite was
        // passed in.
        if (this.player.crouching) {
          this.player.crouching = false;
        }
        if (this.player.sliding) {
          this.player.sliding = false;
        }
        break;
      }
    }
  }
  
  // Sets the velocity that carries a sprite along a slope tile; slopeKind (from alignToSlope) selects the slope.
  private void alignToGrid(int slopeKind, Sprite s)
  {
    // tileX and tileY are written into map as a side effect; gridX and gridY are the pixel origin
    // of that tile.
    this.map.tileX = (s.x / this.map.tileWidth);
    this.map.tileY = (s.y / this.map.tileHeight);
    int gridX = this.map.tileX * this.map.tileWidth;
    int gridY = this.map.tileY * this.map.tileHeight;
    int stepX;
    int stepY;
    // Sprites that are an Actor take a 7-pixel diagonal step, ActorSprite instances take 2, and
    // all others take 7.
    if ((s instanceof Actor))
    {
      stepX = 7;
      stepY = 7;
    }
    else
    {
      if ((s instanceof ActorSprite))
      {
        stepX = 2;
        stepY = 2;
      }
      else
      {
        stepX = 7;
        stepY = 7;
      }
    }
    switch (slopeKind)
    {
    case 5: 
      // y snaps to 8 above a multiple of tileHeight. With tileHeight 16, y=37 gives (2+1)*16-8=40,
      // and y=48 gives 40. Case 6 instead gives 56 for y=48.
      s.y = (s.y % this.map.tileHeight == 0 ? s.y - 8 : (s.y / this.map.tileHeight + 1) * this.map.tileHeight - 8);
      if ((s instanceof Actor))
      {
        // Actors move 10 pixels sideways here rather than stepX. Sprites that are neither Actor
        // nor ActorSprite keep their velocity.
        s.velX = (s.facing == Sprite.DIRECTION_LEFT ? -10 : 10);
        s.velY = 0;
      }
      else if ((s instanceof ActorSprite))
      {
        s.velX = (s.facing == Sprite.DIRECTION_LEFT ? -stepX : stepX);
        s.velY = 0;
      }
      break;
    case 6: 
      s.y = (s.y % this.map.tileHeight == 0 ? s.y + this.map.tileHeight - 8 : (s.y / this.map.tileHeight + 1) * this.map.tileHeight - 8);
      if ((s instanceof Actor))
      {
        s.velX = (s.facing == Sprite.DIRECTION_LEFT ? -10 : 10);
        s.velY = 0;
      }
      else if ((s instanceof ActorSprite))
      {
        s.velX = (s.facing == Sprite.DIRECTION_LEFT ? -stepX : stepX);
        s.velY = 0;
      }
      break;
    case 1: 
      // Case 1 measures from the tile's lower-left corner and moves up and to the right; the axis
      // farther from the diagonal gets the shorter step so the sprite comes back onto it.
      gridY += this.map.tileHeight;
      if (Math.abs(s.x - gridX) == Math.abs(s.y - gridY))
      {
        s.velX = stepX;
        s.velY = (-stepY);
      }
      else if (Math.abs(s.x - gridX) > Math.abs(s.y - gridY))
      {
        s.velX = (stepX - (Math.abs(s.x - gridX) - Math.abs(s.y - gridY)));
        s.velY = (-stepY);
      }
      else
      {
        // Example with gridX=32, gridY=64 after adjustment, x=36, y=58: dx=4 and dy=6, so velX=7
        // and velY=6-4-7=-5. The sprite reaches (43,53), where dx=dy=11.
        s.velX = stepX;
        s.velY = (Math.abs(s.y - gridY) - Math.abs(s.x - gridX) - stepY);
      }
      // If the step would land exactly on a tile corner, the sprite moves one more pixel along the
      // slope so it does not end on both tile boundaries at once. Cases 4 and 3 have no such
      // nudge.
      if ((s.x + s.velX) % this.map.tileWidth == 0)
      {
        if ((s.y + s.velY) % this.map.tileHeight == 0)
        {
          s.velX += 1;
          s.velY -= 1;
        }
      }
      break;
    case 2: 
      // Case 2 measures from the upper-right corner and moves down and to the left.
      gridX += this.map.tileWidth;
      if (Math.abs(s.x - gridX) == Math.abs(s.y - gridY))
      {
        s.velX = (-stepX);
        s.velY = stepY;
      }
      else if (Math.abs(s.x - gridX) > Math.abs(s.y - gridY))
      {
        s.velX = (Math.abs(s.x - gridX) - Math.abs(s.y - gridY) - stepX);
        s.velY = stepY;
      }
      else
      {
        s.velX = (-stepX);
        s.velY = (stepY - (Math.abs(s.y - gridY) - Math.abs(s.x - gridX)));
      }
      if ((s.x + s.velX) % this.map.tileWidth == 0)
      {
        if ((s.y + s.velY) % this.map.tileHeight == 0)
        {
          s.velX -= 1;
          s.velY += 1;
        }
      }
      break;
    case 4: 
      // Case 4 measures from the lower-right corner and moves up and to the left.
      gridX += this.map.tileWidth;
      gridY += this.map.tileHeight;
      if (Math.abs(s.x - gridX) == Math.abs(s.y - gridY))
      {
        s.velX = (-stepX);
        s.velY = (-stepY);
      }
      else if (Math.abs(s.x - gridX) > Math.abs(s.y - gridY))
      {
        s.velX = (Math.abs(s.x - gridX) - Math.abs(s.y - gridY) - stepX);
        s.velY = (-stepY);
      }
      else
      {
        s.velX = (-stepX);
        s.velY = (Math.abs(s.y - gridY) - Math.abs(s.x - gridX) - stepY);
      }
      break;
    case 3: 
      // Case 3 measures from the tile's own origin and moves down and to the right.
      if (Math.abs(s.x - gridX) == Math.abs(s.y - gridY))
      {
        s.velX = stepX;
        s.velY = stepY;
      }
      else if (Math.abs(s.x - gridX) > Math.abs(s.y - gridY))
      {
        s.velX = (stepX - (Math.abs(s.x - gridX) - Math.abs(s.y - gridY)));
        s.velY = stepY;
      }
      else
      {
        s.velX = stepX;
        s.velY = (stepY - (Math.abs(s.y - gridY) - Math.abs(s.x - gridX)));
      }
      break;
    }
  }
  
  // Pushes the player back out of wall tiles in front of it.
  private void snapPlayerToTile()
  {
    switch (this.player.facing)
    {
    case Sprite.DIRECTION_RIGHT: 
    {
      // dx reaches the player's front edge. The probe climbs one tile height at a time from the
      // feet until it has passed the player's height.
      int dx = this.player.width - this.player.offsetX;
      for (int dy = 0; Math.abs(dy) <= this.player.height; dy -= this.map.tileHeight) {
        if (tileAt(tileIndexAt(this.player, dx, dy)) == 99)
        {
          // The player is placed so its front edge sits on the last pixel before the wall column.
          // With tileWidth 16, x=100 and dx=10: 110/16=6, so x = 96-10-1 = 85 and the edge is at
          // 95.
          this.player.x = ((this.player.x + dx) / this.map.tileWidth * this.map.tileWidth - dx - 1);
          break;
        }
      }
      int dy = 0;
      // In state 6, unless the tile at the back edge is 1 or -1, the back edge is pushed to the
      // start of the next column.
      if (this.player.state == 6)
      {
        if ((tileAt(tileIndexAt(this.player, -this.player.offsetX, dy)) == 1) || 
          (tileAt(tileIndexAt(this.player, -this.player.offsetX, dy)) == -1)) {
          break;
        }
        this.player.x = ((this.player.x - this.player.offsetX) / this.map.tileWidth * this.map.tileWidth + this.map.tileWidth + this.player.offsetX);
        break;
      }
      // In state 11, any tile value other than -1 at the front edge forces the same push-back as a
      // wall.
      if ((this.player.state == 11) && 
        (tileAt(tileIndexAt(this.player, dx, dy)) != -1)) {
        this.player.x = ((this.player.x + dx) / this.map.tileWidth * this.map.tileWidth - dx - 1);
      }
      break;
    }
    case Sprite.DIRECTION_LEFT: 
    {
      int dx = this.player.offsetX - this.player.width;
      for (int dy = 0; Math.abs(dy) <= this.player.height; dy -= this.map.tileHeight) {
        if (tileAt(tileIndexAt(this.player, dx, dy)) == 99)
        {
          // The mirror of direction 0: the front edge moves to the first pixel after the wall
          // column.
          this.player.x = ((this.player.x + dx) / this.map.tileWidth * this.map.tileWidth + this.map.tileWidth - dx);
          break;
        }
      }
      int dy = 0;
      if (this.player.state == 6)
      {
        if ((tileAt(tileIndexAt(this.player, this.player.offsetX, dy)) == 1) || 
          (tileAt(tileIndexAt(this.player, this.player.offsetX, dy)) == -1)) {
          break;
        }
        this.player.x = ((this.player.x + this.player.offsetX) / this.map.tileWidth * this.map.tileWidth - this.player.offsetX - 1);
        break;
      }
      if ((this.player.state == 11) && 
        (tileAt(tileIndexAt(this.player, dx, dy)) != -1)) {
        this.player.x = ((this.player.x + dx) / this.map.tileWidth * this.map.tileWidth + this.map.tileWidth - dx);
      }
      break;
    }
    }
  }
  
  // Tile index under the given offset from the sprite, clamped to the map.
  private int tileIndexAt(Sprite s, int dx, int dy)
  {
    // Java division truncates toward zero, so offsets from -1 to -15 pixels still give column 0.
    // The clamps below then keep the index inside the map, so tileAt never sees an out-of-range
    // value from here.
    this.map.tileX = ((s.x + dx) / this.map.tileWidth);
    this.map.tileY = ((s.y + dy) / this.map.tileHeight);
    if (this.map.tileX < 0) {
      this.map.tileX = 0;
    } else if (this.map.tileX >= this.map.attrCols) {
      this.map.tileX = (this.map.attrCols - 1);
    }
    if (this.map.tileY < 0) {
      this.map.tileY = 0;
    } else if (this.map.tileY >= this.map.attrRows) {
      this.map.tileY = (this.map.attrRows - 1);
    }
    return this.map.tileY * this.map.attrCols + this.map.tileX;
  }
  
  /**
   * Returns -1 for any index outside the tile array, so out-of-range lookups never match a solid
   * or wall value.
   */
  private int tileAt(int index)
  {
    if (index < 0) {
      return -1;
    }
    if (index >= this.map.attrCols * this.map.attrRows) {
      return -1;
    }
    return this.map.tiles[index];
  }
  
  /**
   * Same bounds rule as tileAt, applied to map.gridTypes with its own gridCols by gridRows size.
   */
  private int objectAt(int index)
  {
    if (index < 0) {
      return -1;
    }
    if (index >= this.map.gridCols * this.map.gridRows) {
      return -1;
    }
    return this.map.gridTypes[index];
  }
  
  /**
   * Tile values 1 to 7, 97 and 98 stop falling. 99 is not listed here; the wall checks look for it
   * separately.
   */
  private boolean isSolidTile(int tile)
  {
    switch (tile)
    {
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 97: 
    case 98: 
      return true;
    }
    return false;
  }
  
  // Respawns enemies that are far from the player and marks those on screen.
  private void updateEnemies()
  {
    for (int i = 0; i < this.map.spawnCount; i++)
    {
      // Flags are cleared every frame, so an enemy is drawn and collided with only while it
      // overlaps the view.
      this.map.visibleEnemies[i] = false;
      // An enemy that is not spawned comes back only once the player is more than 352 pixels away
      // horizontally. It then returns to its stored start point in state 1.
      if ((!this.enemies[i].spawned) && (Math.abs(this.player.x - this.enemies[i].x) > 352))
      {
        this.enemies[i].spawned = true;
        this.enemies[i].x = this.enemyXs[i];
        this.enemies[i].y = this.enemyYs[i];
        this.enemies[i].state = Sprite.STATE_ACTIVE;
        this.enemies[i].reset();
      }
      if (isEnemyOnScreen(i)) {
        this.map.visibleEnemies[i] = true;
      }
    }
  }
  
  // The visible area is 176x208.
  private boolean isEnemyOnScreen(int i)
  {
    // The left edge mirrors the offset by direction, the same way the enemy's own hit box is built
    // (ActorSprite.placeHitBox).
    int left = this.enemies[i].facing == Sprite.DIRECTION_LEFT ? this.enemies[i].x - this.enemies[i].offsetX : this.enemies[i].x + this.enemies[i].offsetX - this.enemies[i].width;
    // Kind 62 takes its top edge from getAnchorY instead of y minus offsetY.
    int top = this.enemies[i].getKind() == 62 ? this.enemies[i].getAnchorY() : this.enemies[i].y - this.enemies[i].offsetY;
    // A strict rectangle-overlap test against the view, whose left edge is MapState.cameraX and top
    // is map.cameraY. An enemy that is not spawned never counts as visible.
    return (left < MapState.cameraX + 176) && (MapState.cameraX < left + this.enemies[i].width) && (top < this.map.cameraY + 208) && (this.map.cameraY < top + this.enemies[i].height) && (this.enemies[i].spawned);
  }
  
  private void updateObjects()
  {
    for (int i = 0; i < this.map.itemCount; i++)
    {
      this.map.itemFlags[i] = false;
      if (isObjectOnScreen(i)) {
        this.map.itemFlags[i] = true;
      }
    }
  }
  
  /**
   * Same overlap test as for enemies but with no direction mirroring and no spawned check.
   */
  private boolean isObjectOnScreen(int i)
  {
    int left = this.mapItems[i].x - this.mapItems[i].offsetX;
    int top = this.mapItems[i].y - this.mapItems[i].offsetY;
    return (left < MapState.cameraX + 176) && (MapState.cameraX < left + this.mapItems[i].width) && (top < this.map.cameraY + 208) && (this.map.cameraY < top + this.mapItems[i].height);
  }
  
  private void updatePlayerAndCollisions()
  {
    // The player's box is rebuilt from its anchor point before handleEnemyCollisions and
    // updateSprites run. For direction 0 the left edge is x minus offsetX; otherwise it is x minus
    // (width minus offsetX).
    this.player.setHitBox(this.player.x - (this.player.facing == Sprite.DIRECTION_RIGHT ? this.player.offsetX : this.player.width - this.player.offsetX), this.player.y - this.player.offsetY, this.player.width, this.player.height);
    handleEnemyCollisions();
    updateSprites();
    // checkPlayerCollisions runs only while map.showDebug is set.
    if (this.map.showDebug) {
      checkPlayerCollisions();
    }
  }
  
  // Resolves stomps, hits taken by the player, and hits from the player's shots and attacks.
  private void handleEnemyCollisions()
  {
    // A player in state 8 or 99 takes no part in enemy collisions this frame.
    if ((this.player.state == Sprite.STATE_DEAD) || (this.player.state == 99)) {
      return;
    }
    for (int i = 0; i < this.map.visibleEnemies.length; i++) {
      if (this.map.visibleEnemies[i])
      {
        this.enemies[i].placeHitBox();
        if (this.player.overlaps(this.enemies[i]))
        {
          // A kind-52 enemy whose top is below its getLevel value ends the whole pass, so enemies
          // later in the array are not checked this frame.
          if ((this.enemies[i].getKind() == 52) && (this.enemies[i].state != Sprite.STATE_DEAD) && (this.enemies[i].y - this.enemies[i].height > this.enemies[i].getLevel())) {
            return;
          }
          // It counts as a stomp when the enemy is not kind 56 and not in state 8, and the player
          // is falling. It also counts when the player is airborne and its feet are at least two
          // thirds of the enemy's height above the enemy's base; for height 30 that gap is 20
          // pixels.
          if ((this.enemies[i].getKind() != 56) && (this.enemies[i].state != Sprite.STATE_DEAD) && ((this.player.velY > 0) || ((this.player.velY <= 0) && (!this.player.landed) && (this.enemies[i].y - this.player.y >= this.enemies[i].height * 2 / 3))))
          {
            if ((this.player.shooting) && (this.player.spriteKind == 2)) {
              // With spriteKind 2 while shooting, difficulty[0] of 0 to 2 gives kinds 4 to 6, and
              // 3 gives 8.
              if (difficulty[0] == 3) {
                this.enemies[i].setKind(8);
              } else {
                this.enemies[i].setKind(4 + difficulty[0]);
              }
            } else if ((this.world == 0) && ((this.level == 0) || (this.level == 1))) {
              this.enemies[i].setKind(this.enemies[i].defaultKind);
            } else {
              this.enemies[i].setKind(2);
            }
            // setKind can move the enemy into state 8, which is tested right after. The enemy is
            // then thrown up and away from the player, an effect spawns, and stageScore grows by its
            // timer limit.
            if (this.enemies[i].state == Sprite.STATE_DEAD)
            {
              this.enemies[i].facing = (this.player.x > this.enemies[i].x ? Sprite.DIRECTION_LEFT : Sprite.DIRECTION_RIGHT);
              this.enemies[i].velY = -10;
              spawnHealDrop(this.enemies[i].x, this.enemies[i].y);
              this.stageScore += this.enemies[i].getScoreValue();
            }
            this.player.setKind((byte)99);
            
            this.player.hitTimer = 0;
            this.player.landed = false;
            this.player.jumping = true;
            this.flashActive = true;
            this.hitX = this.player.x;
            this.hitY = (this.enemies[i].y - this.enemies[i].height + 5);
            this.flashFrame = 0;
            
            // The player is set on the enemy's top and put into a jump, which gives the bounce.
            this.player.y = (this.enemies[i].y - this.enemies[i].height);
          }
          else if ((this.enemies[i].state != Sprite.STATE_DEAD) && (this.player.state != 6) && (!this.player.blocked) && (this.player.state != 7))
          {
            this.player.timer = 0;
            this.player.hitTimer = 0;
            
            // Kind-56 enemies pass 2 to damage and all others pass 1. If the result is state 8,
            // the player is knocked back; otherwise only its kind changes to 6.
            this.player.damage(this.enemies[i].getKind() == 56 ? 2 : 1);
            if (this.player.state == Sprite.STATE_DEAD)
            {
              this.player.velY = -10;
              this.player.velX = (this.player.facing == Sprite.DIRECTION_LEFT ? 2 : -2);
              // Any exception from the "06" SoundPlayer is caught and printed, so it never
              // interrupts the collision pass.
              try
              {
                GameScreen.playSound(new SoundPlayer("06"), false);
              }
              catch (Exception ex)
              {
                System.out.println("soundplay error!!! @ sound : 06");
                ex.printStackTrace();
              }
            }
            else
            {
              this.player.setKind((byte)6);
            }
          }
        }
        // Landing on an enemy that is in state 9 with timer above 1 hurts the player through
        // the same path, always with damage(2).
        if ((this.player.overlaps(this.enemies[i])) && (this.enemies[i].state == Sprite.STATE_ATTACK) && (this.enemies[i].timer > 1)) {
          if ((this.player.state != 6) && (!this.player.blocked) && (this.player.state != 7))
          {
            this.player.timer = 0;
            this.player.hitTimer = 0;
            this.player.damage(2);
            if (this.player.state == Sprite.STATE_DEAD)
            {
              this.player.velY = -10;
              this.player.velX = (this.player.facing == Sprite.DIRECTION_LEFT ? 2 : -2);
              try
              {
                GameScreen.playSound(new SoundPlayer("06"), false);
              }
              catch (Exception ex)
              {
                System.out.println("soundplay error!!! @ sound : 06");
                ex.printStackTrace();
              }
            }
            else
            {
              this.player.setKind((byte)6);
            }
          }
        }
        // An enemy's spawned effect sprite also hurts on landing and is consumed at once, so it
        // can hit only once.
        if ((this.enemies[i].effect != null) && (this.player.overlaps(this.enemies[i].effect)) && (this.enemies[i].effect.visible)) {
          if ((this.player.state != 6) && (!this.player.blocked) && (this.player.state != 7))
          {
            this.player.timer = 0;
            this.player.hitTimer = 0;
            this.enemies[i].effect.visible = false;
            this.player.damage(2);
            if (this.player.state == Sprite.STATE_DEAD)
            {
              this.player.velY = -10;
              this.player.velX = (this.player.facing == Sprite.DIRECTION_LEFT ? 2 : -2);
              try
              {
                GameScreen.playSound(new SoundPlayer("06"), false);
              }
              catch (Exception ex)
              {
                System.out.println("soundplay error!!! @ sound : 06");
                ex.printStackTrace();
              }
            }
            else
            {
              this.player.setKind((byte)6);
            }
          }
        }
        if (this.player.subSprites != null)
        {
          if ((this.enemies[i].getKind() == 52) && (this.enemies[i].state != Sprite.STATE_DEAD) && (this.enemies[i].y - this.enemies[i].height > this.enemies[i].getLevel())) {
            return;
          }
          // The number of sub-sprite slots tested is difficulty[1]+1 for spriteKind 4,
          // difficulty[3]+1 for spriteKind 3, and 0 otherwise. For example, difficulty[1]=2 tests
          // slots 0 to 2.
          for (int j = 0; j < (this.player.spriteKind == 4 ? difficulty[1] + 1 : this.player.spriteKind == 3 ? difficulty[3] + 1 : 0); j++) {
            if ((this.player.subSprites[j] != null) && (this.player.subSprites[j].overlaps(this.enemies[i])))
            {
              if ((this.enemies[i].state != Sprite.STATE_DEAD) && (this.player.subSprites[j].visible))
              {
                this.enemies[i].timer = 0;
                // The hit point goes into the first free of four slots; when all four are taken,
                // no position is recorded.
                for (int k = 0; k < 4; k++) {
                  if (!this.enemies[i].sparkActive[k])
                  {
                    this.enemies[i].sparkActive[k] = true;
                    this.enemies[i].sparkPos[k][0] = (this.player.subSprites[j].x + 10);
                    this.enemies[i].sparkPos[k][1] = (this.player.subSprites[j].y - 10);
                    break;
                  }
                }
                if ((this.world == 0) && ((this.level == 0) || (this.level == 1))) {
                  this.enemies[i].setKind(this.enemies[i].defaultKind);
                } else {
                  this.enemies[i].setKind(2);
                }
                if (this.enemies[i].state == Sprite.STATE_DEAD)
                {
                  this.enemies[i].facing = (this.player.x > this.enemies[i].x ? Sprite.DIRECTION_LEFT : Sprite.DIRECTION_RIGHT);
                  this.enemies[i].velY = -10;
                  spawnHealDrop(this.enemies[i].x, this.enemies[i].y);
                  this.stageScore += this.enemies[i].getScoreValue();
                }
                // The shot that hit is despawned and sent upward, so it strikes only one enemy.
                this.player.subSprites[j].visible = false;
                this.player.subSprites[j].velY = -10;
                
                this.player.subSprites[j].timer = 0;
              }
            }
          }
        }
        // In state 9, the player's own overlap damages enemies. difficulty[0] of 0 to 2 gives
        // kinds 2 to 4, and 3 gives 6.
        if ((this.player.strikes(this.enemies[i])) && (this.player.state == Sprite.STATE_ATTACK))
        {
          if (this.enemies[i].state != Sprite.STATE_DEAD)
          {
            if ((this.enemies[i].getKind() == 52) && (this.enemies[i].state != Sprite.STATE_DEAD) && (this.enemies[i].y - this.enemies[i].height > this.enemies[i].getLevel())) {
              return;
            }
            this.enemies[i].timer = 0;
            if (difficulty[0] == 3) {
              this.enemies[i].setKind(6);
            } else {
              this.enemies[i].setKind(2 + difficulty[0]);
            }
            if (this.enemies[i].state == Sprite.STATE_DEAD)
            {
              this.enemies[i].facing = (this.player.x > this.enemies[i].x ? Sprite.DIRECTION_LEFT : Sprite.DIRECTION_RIGHT);
              this.enemies[i].velY = -10;
              spawnHealDrop(this.enemies[i].x, this.enemies[i].y);
              this.stageScore += this.enemies[i].getScoreValue();
            }
          }
        }
      }
    }
  }

    /*
     * Runs one collision pass between the player and the map objects and applies the results to score,
     * tiles, health and pickups. Each enabled mapItems slot is tested against the player's body,
     * sub-hitbox and sub-sprites. A hit either removes the object for points, or sets its phase to 6
     * and rewrites the tiles around its cell from map.baseTiles, guided by map.gridTypes and 99 tiles
     * already present. Such hits raise hitCount on a bonus or coin item chosen by type and getPoints,
     * which makes that item collectable. Boss, bonus and coin checks follow the slot loop, so an item
     * unlocked now can be collected in the same call.
     */

    /**
     * Handles every enabled slot in three stages: body contact, then sub-hitbox or sub-sprite
     * contact, then damage to the player. After the loop come the boss and the item pickups. A
     * slot is skipped when its enable flag is false or its alive flag is already false at loop
     * entry. Body contact can clear alive partway through an iteration, yet the later checks in
     * that same iteration still run against the object.
     */
    private void updateSprites() {
        for (int i = 0; i < this.map.itemFlags.length; i++) {
            // The && short-circuit means mapItems[i] is dereferenced only for enabled slots, so
            // disabled slots may hold null.
            if (this.map.itemFlags[i] && this.mapItems[i].alive) {
                // Body contact removes only plain objects. Dying and effect-type objects are left
                // to the sub-hitbox branch and the player-damage checks further down.
                if (this.player.overlaps(this.mapItems[i]) && !this.mapItems[i].usesBodyImages() && !this.mapItems[i].isEffectType()) {
                    this.mapItems[i].alive = false;
                    this.pickupSparkShown = true;
                    this.pickupSparkFrame = 0;
                    this.stageScore += this.mapItems[i].getScoreValue();
                }
                // The sub-hitbox test excludes the sub-sprite branch: sub-sprites are checked only
                // when the player's own sub-hitbox misses the object.
                if (this.player.strikes(this.mapItems[i])) {
                    // A plain object touching the sub-hitbox does nothing here; only dying or
                    // effect-type objects are ended and cleared from the grid.
                    if (this.mapItems[i].usesBodyImages() || this.mapItems[i].isEffectType()) {
                        // Phase 6 is set before the rewrite, and the rewrite reads the object's
                        // current x and y, so those must still hold its position at this point.
                        this.mapItems[i].setPhase((byte) 6);
                        // Rebuild the map tiles around the object's cell
                        int tIdx = this.mapItems[i].y / this.map.tileHeight * this.map.gridCols + this.mapItems[i].x / this.map.tileWidth;
                        // The row just above, at this column and the one to its left, is always
                        // restored from baseTiles before any neighbour is examined.
                        this.map.tiles[tIdx - this.map.gridCols] = this.map.baseTiles[tIdx - this.map.gridCols];
                        this.map.tiles[tIdx - this.map.gridCols - 1] = this.map.baseTiles[tIdx - this.map.gridCols - 1];
                        // The lower half depends on the cell two rows below. If its cost is in the
                        // 80..93 band and its tile is 99, both own cells become 1 and the outer
                        // columns are patched. If it is in the band without a 99, the two own
                        // cells are chosen from the diagonal neighbours. Outside the band, both
                        // own cells simply take their base values.
                        if (this.map.gridTypes[tIdx + this.map.gridCols * 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2] <= 93) {
                            if (this.map.tiles[tIdx + this.map.gridCols * 2] == 99) {
                                // Example with gridCols 20 and tIdx 82: cell 122 is an in-band 99,
                                // so cells 82 and 81 are both set to 1.
                                this.map.tiles[tIdx] = 1;
                                this.map.tiles[tIdx - 1] = 1;
                                // The left outer cell tIdx-2 is left unchanged when it is an
                                // in-band 99 itself, or when the cell two rows below it
                                // (tIdx+2*gridCols-2) is an in-band 99. Otherwise it becomes 98 if
                                // both it and that lower cell are in the band. In every remaining
                                // case it takes its baseTiles value, and a base of -1 is replaced
                                // by 98.
                                if (this.map.gridTypes[tIdx - 2] >= 80 && this.map.gridTypes[tIdx - 2] <= 93) {
                                    if (this.map.tiles[tIdx - 2] != 99) {
                                        if (this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx + this.map.gridCols * 2 - 2] != 99) {
                                                this.map.tiles[tIdx - 2] = 98;
                                            }
                                        } else if (this.map.baseTiles[tIdx - 2] == -1) {
                                            this.map.tiles[tIdx - 2] = 98;
                                        } else {
                                            this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                        }
                                    }
                                } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] <= 93) {
                                    if (this.map.tiles[tIdx + this.map.gridCols * 2 - 2] != 99) {
                                        if (this.map.baseTiles[tIdx - 2] == -1) {
                                            this.map.tiles[tIdx - 2] = 98;
                                        } else {
                                            this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                        }
                                    }
                                } else if (this.map.baseTiles[tIdx - 2] == -1) {
                                    this.map.tiles[tIdx - 2] = 98;
                                } else {
                                    this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                }
                                // The right side follows the same rule as the left. It tests
                                // tIdx+2 and tIdx+2*gridCols+2 but writes tIdx+1, and it uses 97
                                // where the left side uses 98. Example: tIdx+2 is out of band, its
                                // lower cell is in band with no 99, and the base at tIdx+1 is -1,
                                // so tIdx+1 becomes 97.
                                if (this.map.gridTypes[tIdx + 2] >= 80 && this.map.gridTypes[tIdx + 2] <= 93) {
                                    if (this.map.tiles[tIdx + 2] != 99) {
                                        if (this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx + this.map.gridCols * 2 + 2] != 99) {
                                                this.map.tiles[tIdx + 1] = 97;
                                            }
                                        } else if (this.map.baseTiles[tIdx + 1] == -1) {
                                            this.map.tiles[tIdx + 1] = 97;
                                        } else {
                                            this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                        }
                                    }
                                } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] <= 93) {
                                    if (this.map.tiles[tIdx + this.map.gridCols * 2 + 2] != 99) {
                                        if (this.map.baseTiles[tIdx + 1] == -1) {
                                            this.map.tiles[tIdx + 1] = 97;
                                        } else {
                                            this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                        }
                                    }
                                } else if (this.map.baseTiles[tIdx + 1] == -1) {
                                    this.map.tiles[tIdx + 1] = 97;
                                } else {
                                    this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                }
                            } else {
                                // Cell tIdx-1 becomes -1 when tIdx-2 is an in-band 99. Failing
                                // that, if the cell two rows below tIdx-2 is in the band, tIdx-1
                                // becomes 97 when that cell holds 99 and -1 when it does not.
                                // Otherwise tIdx-1 takes its base value.
                                if (this.map.gridTypes[tIdx - 2] >= 80 && this.map.gridTypes[tIdx - 2] <= 93) {
                                    if (this.map.tiles[tIdx - 2] == 99) {
                                        this.map.tiles[tIdx - 1] = -1;
                                    } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.gridCols * 2 - 2] == 99) {
                                            this.map.tiles[tIdx - 1] = 97;
                                        } else {
                                            this.map.tiles[tIdx - 1] = -1;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                                    }
                                } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] <= 93) {
                                    if (this.map.tiles[tIdx + this.map.gridCols * 2 - 2] == 99) {
                                        this.map.tiles[tIdx - 1] = 97;
                                    } else {
                                        this.map.tiles[tIdx - 1] = -1;
                                    }
                                } else {
                                    this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                                }
                                // Cell tIdx mirrors the rule for tIdx-1 using tIdx+2 and
                                // tIdx+2*gridCols+2, with 98 in place of 97. Example: tIdx+2 is
                                // out of band and the lower-right cell is in band holding 99, so
                                // tIdx becomes 98.
                                if (this.map.gridTypes[tIdx + 2] >= 80 && this.map.gridTypes[tIdx + 2] <= 93) {
                                    if (this.map.tiles[tIdx + 2] == 99) {
                                        this.map.tiles[tIdx] = -1;
                                    } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.gridCols * 2 + 2] == 99) {
                                            this.map.tiles[tIdx] = 98;
                                        } else {
                                            this.map.tiles[tIdx] = -1;
                                        }
                                    } else {
                                        this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                    }
                                } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] <= 93) {
                                    if (this.map.tiles[tIdx + this.map.gridCols * 2 + 2] == 99) {
                                        this.map.tiles[tIdx] = 98;
                                    } else {
                                        this.map.tiles[tIdx] = -1;
                                    }
                                } else {
                                    this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                }
                            }
                        } else {
                            // With the cell two rows below outside the band, only the two own
                            // cells are restored, and the outer columns tIdx-2 and tIdx+1 keep
                            // their current tiles.
                            this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                            this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                        }
                        // The upper half runs unless the cell two rows above (tIdx-2*gridCols) is
                        // an in-band 99. The else branch repeats the same steps, so that cell's
                        // band membership matters only together with a 99 tile.
                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2] <= 93) {
                            if (this.map.tiles[tIdx - this.map.gridCols * 2] != 99) {
                                // Left pair in the row two above. If tIdx-2 is an in-band 99, only
                                // tIdx-2*gridCols-1 changes: it takes its base value when
                                // tIdx-2*gridCols-2 is also an in-band 99, and becomes 97
                                // otherwise. If tIdx-2 is not an in-band 99, tIdx-2*gridCols-1
                                // takes its base, and so does tIdx-2*gridCols-2, unless that cell
                                // is an in-band 99, which is kept.
                                if (this.map.gridTypes[tIdx - 2] >= 80 && this.map.gridTypes[tIdx - 2] <= 93) {
                                    if (this.map.tiles[tIdx - 2] == 99) {
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] == 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                            } else {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = 97;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = 97;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] != 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                        }
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                    if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] != 99) {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                    }
                                }
                                // The right pair mirrors the left. An in-band 99 at tIdx+2 sets
                                // tIdx-2*gridCols to its base or to 98, depending on whether
                                // tIdx-2*gridCols+2 is an in-band 99. Otherwise tIdx-2*gridCols
                                // takes its base, and tIdx-2*gridCols+1 does too, unless
                                // tIdx-2*gridCols+2 is an in-band 99. Here the kept 99 is tested
                                // one column beyond the cell that is written.
                                if (this.map.gridTypes[tIdx + 2] >= 80 && this.map.gridTypes[tIdx + 2] <= 93) {
                                    if (this.map.tiles[tIdx + 2] == 99) {
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] == 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                            } else {
                                                this.map.tiles[tIdx - this.map.gridCols * 2] = 98;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2] = 98;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] != 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                        }
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                    if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] != 99) {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                    }
                                }
                            }
                        } else {
                            // Reached when the cell two rows above is outside the band; the left
                            // and right rewrites are identical to the branch above and must be
                            // kept in step with it.
                            if (this.map.gridTypes[tIdx - 2] >= 80 && this.map.gridTypes[tIdx - 2] <= 93) {
                                if (this.map.tiles[tIdx - 2] == 99) {
                                    if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] == 99) {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = 97;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = 97;
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                    if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] != 99) {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                    }
                                }
                            } else {
                                this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                    if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] != 99) {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                }
                            }
                            if (this.map.gridTypes[tIdx + 2] >= 80 && this.map.gridTypes[tIdx + 2] <= 93) {
                                if (this.map.tiles[tIdx + 2] == 99) {
                                    if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] == 99) {
                                            this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2] = 98;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2] = 98;
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                    if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] != 99) {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                    }
                                }
                            } else {
                                this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                    if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] != 99) {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                }
                            }
                        }
                        // Only effect-type objects unlock items here. A dying object reaching this
                        // branch changes its phase and the tiles but credits nothing. hitCount
                        // goes from 0 to 1 once and is never raised further.
                        if (this.mapItems[i].isEffectType()) {
                            if (this.mapItems[i].hitCount == 0) {
                                this.mapItems[i].hitCount++;
                            }
                            // Type 90 selects bonusItems and type 91 selects coinItems, both
                            // indexed by getPoints(). The index is checked against the array
                            // length, and only a live item whose hitCount is still 0 is raised;
                            // that raise is what lets the pickup loops below accept it.
                            switch (this.mapItems[i].getType()) {
                                case 90:
                                    if (this.bonusItems != null && this.mapItems[i].getPoints() < this.bonusItems.length && this.bonusItems[this.mapItems[i].getPoints()] != null
                                            && this.bonusItems[this.mapItems[i].getPoints()].alive && this.bonusItems[this.mapItems[i].getPoints()].hitCount == 0) {
                                        this.bonusItems[this.mapItems[i].getPoints()].hitCount++;
                                    }
                                    break;
                                case 91:
                                    if (this.coinItems != null && this.mapItems[i].getPoints() < this.coinItems.length && this.coinItems[this.mapItems[i].getPoints()] != null
                                            && this.coinItems[this.mapItems[i].getPoints()].alive && this.coinItems[this.mapItems[i].getPoints()].hitCount == 0) {
                                        this.coinItems[this.mapItems[i].getPoints()].hitCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (this.player.subSprites != null && (this.mapItems[i].isEffectType() || this.mapItems[i].usesBodyImages())) {
                    // Reached only when the player's sub-hitbox missed and the player has
                    // subSprites. The loop bound comes from spriteKind: 4 uses difficulty[1]+1, 3
                    // uses difficulty[3]+1, and any other kind gives 0, so the loop is skipped.
                    // Example: spriteKind 3 with difficulty[3] = 2 checks sub-sprites 0, 1 and 2,
                    // so subSprites must hold at least that many entries.
                    for (int j = 0; j < (this.player.spriteKind == 4 ? difficulty[1] + 1 : this.player.spriteKind == 3 ? difficulty[3] + 1 : 0); j++) {
                        // A sub-sprite counts only if it is present, alive and overlapping, and
                        // sub-sprites ignore objects of kind 6 entirely.
                        if (this.player.subSprites[j] != null && this.player.subSprites[j].overlaps(this.mapItems[i]) && this.mapItems[i].getType() != 6 && this.player.subSprites[j].visible) {
                            // Stores the hit point in the first of four free slots, 10 to the
                            // right of and 10 above the sub-sprite. This method only ever marks
                            // slots as used, so once all four are taken, later hit points are
                            // dropped.
                            for (int k = 0; k < 4; k++) {
                                if (!this.mapItems[i].sparkActive[k]) {
                                    this.mapItems[i].sparkActive[k] = true;
                                    this.mapItems[i].sparkPos[k][0] = this.player.subSprites[j].x + 10;
                                    this.mapItems[i].sparkPos[k][1] = this.player.subSprites[j].y - 10;
                                    break;
                                }
                            }
                            // For spriteKind 4, a dying object only knocks out the sub-sprite and
                            // ends the sub-sprite loop. The object keeps its phase, the tiles stay
                            // as they are, and later sub-sprites are not tested against it.
                            if (this.mapItems[i].usesBodyImages() && this.player.spriteKind == 4) {
                                this.player.subSprites[j].visible = false;
                                this.player.subSprites[j].velY = -10;
                                this.player.subSprites[j].timer = 0;
                                break;
                            }
                            // In every other case the object ends the same way as on a sub-hitbox
                            // hit: phase 6, then the same tile rewrite around its cell.
                            this.mapItems[i].setPhase((byte) 6);
                            // Rebuild the map tiles around the object's cell
                            int tIdx = this.mapItems[i].y / this.map.tileHeight * this.map.gridCols + this.mapItems[i].x / this.map.tileWidth;
                            this.map.tiles[tIdx - this.map.gridCols] = this.map.baseTiles[tIdx - this.map.gridCols];
                            this.map.tiles[tIdx - this.map.gridCols - 1] = this.map.baseTiles[tIdx - this.map.gridCols - 1];
                            // This lower-half rewrite matches the sub-hitbox branch rule for rule,
                            // and any change to one copy must be made in the other.
                            if (this.map.gridTypes[tIdx + this.map.gridCols * 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2] <= 93) {
                                if (this.map.tiles[tIdx + this.map.gridCols * 2] == 99) {
                                    this.map.tiles[tIdx] = 1;
                                    this.map.tiles[tIdx - 1] = 1;
                                    if (this.map.gridTypes[tIdx - 2] >= 80 && this.map.gridTypes[tIdx - 2] <= 93) {
                                        if (this.map.tiles[tIdx - 2] != 99) {
                                            if (this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] <= 93) {
                                                if (this.map.tiles[tIdx + this.map.gridCols * 2 - 2] != 99) {
                                                    this.map.tiles[tIdx - 2] = 98;
                                                }
                                            } else if (this.map.baseTiles[tIdx - 2] == -1) {
                                                this.map.tiles[tIdx - 2] = 98;
                                            } else {
                                                this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                            }
                                        }
                                    } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.gridCols * 2 - 2] != 99) {
                                            if (this.map.baseTiles[tIdx - 2] == -1) {
                                                this.map.tiles[tIdx - 2] = 98;
                                            } else {
                                                this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                            }
                                        }
                                    } else if (this.map.baseTiles[tIdx - 2] == -1) {
                                        this.map.tiles[tIdx - 2] = 98;
                                    } else {
                                        this.map.tiles[tIdx - 2] = this.map.baseTiles[tIdx - 2];
                                    }
                                    if (this.map.gridTypes[tIdx + 2] >= 80 && this.map.gridTypes[tIdx + 2] <= 93) {
                                        if (this.map.tiles[tIdx + 2] != 99) {
                                            if (this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] <= 93) {
                                                if (this.map.tiles[tIdx + this.map.gridCols * 2 + 2] != 99) {
                                                    this.map.tiles[tIdx + 1] = 97;
                                                }
                                            } else if (this.map.baseTiles[tIdx + 1] == -1) {
                                                this.map.tiles[tIdx + 1] = 97;
                                            } else {
                                                this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                            }
                                        }
                                    } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.gridCols * 2 + 2] != 99) {
                                            if (this.map.baseTiles[tIdx + 1] == -1) {
                                                this.map.tiles[tIdx + 1] = 97;
                                            } else {
                                                this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                            }
                                        }
                                    } else if (this.map.baseTiles[tIdx + 1] == -1) {
                                        this.map.tiles[tIdx + 1] = 97;
                                    } else {
                                        this.map.tiles[tIdx + 1] = this.map.baseTiles[tIdx + 1];
                                    }
                                } else {
                                    if (this.map.gridTypes[tIdx - 2] >= 80 && this.map.gridTypes[tIdx - 2] <= 93) {
                                        if (this.map.tiles[tIdx - 2] == 99) {
                                            this.map.tiles[tIdx - 1] = -1;
                                        } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx + this.map.gridCols * 2 - 2] == 99) {
                                                this.map.tiles[tIdx - 1] = 97;
                                            } else {
                                                this.map.tiles[tIdx - 1] = -1;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                                        }
                                    } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.gridCols * 2 - 2] == 99) {
                                            this.map.tiles[tIdx - 1] = 97;
                                        } else {
                                            this.map.tiles[tIdx - 1] = -1;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                                    }
                                    if (this.map.gridTypes[tIdx + 2] >= 80 && this.map.gridTypes[tIdx + 2] <= 93) {
                                        if (this.map.tiles[tIdx + 2] == 99) {
                                            this.map.tiles[tIdx] = -1;
                                        } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx + this.map.gridCols * 2 + 2] == 99) {
                                                this.map.tiles[tIdx] = 98;
                                            } else {
                                                this.map.tiles[tIdx] = -1;
                                            }
                                        } else {
                                            this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                        }
                                    } else if (this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx + this.map.gridCols * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx + this.map.gridCols * 2 + 2] == 99) {
                                            this.map.tiles[tIdx] = 98;
                                        } else {
                                            this.map.tiles[tIdx] = -1;
                                        }
                                    } else {
                                        this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                    }
                                }
                            } else {
                                this.map.tiles[tIdx] = this.map.baseTiles[tIdx];
                                this.map.tiles[tIdx - 1] = this.map.baseTiles[tIdx - 1];
                            }
                            // Upper-half rewrite, identical to the sub-hitbox branch, including
                            // the skip when the cell two rows above is an in-band 99.
                            if (this.map.gridTypes[tIdx - this.map.gridCols * 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2] <= 93) {
                                if (this.map.tiles[tIdx - this.map.gridCols * 2] != 99) {
                                    if (this.map.gridTypes[tIdx - 2] >= 80 && this.map.gridTypes[tIdx - 2] <= 93) {
                                        if (this.map.tiles[tIdx - 2] == 99) {
                                            if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                                if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] == 99) {
                                                    this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                                } else {
                                                    this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = 97;
                                                }
                                            } else {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = 97;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                            if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                                if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] != 99) {
                                                    this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                                }
                                            } else {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                            }
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] != 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                        }
                                    }
                                    if (this.map.gridTypes[tIdx + 2] >= 80 && this.map.gridTypes[tIdx + 2] <= 93) {
                                        if (this.map.tiles[tIdx + 2] == 99) {
                                            if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                                if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] == 99) {
                                                    this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                                } else {
                                                    this.map.tiles[tIdx - this.map.gridCols * 2] = 98;
                                                }
                                            } else {
                                                this.map.tiles[tIdx - this.map.gridCols * 2] = 98;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                            if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                                if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] != 99) {
                                                    this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                                }
                                            } else {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                            }
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] != 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                        }
                                    }
                                }
                            } else {
                                if (this.map.gridTypes[tIdx - 2] >= 80 && this.map.gridTypes[tIdx - 2] <= 93) {
                                    if (this.map.tiles[tIdx - 2] == 99) {
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] == 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                            } else {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = 97;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = 97;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] != 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                        }
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.gridCols * 2 - 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 1];
                                    if (this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 - 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.gridCols * 2 - 2] != 99) {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 - 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2 - 2];
                                    }
                                }
                                if (this.map.gridTypes[tIdx + 2] >= 80 && this.map.gridTypes[tIdx + 2] <= 93) {
                                    if (this.map.tiles[tIdx + 2] == 99) {
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] == 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                            } else {
                                                this.map.tiles[tIdx - this.map.gridCols * 2] = 98;
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2] = 98;
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                        if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                            if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] != 99) {
                                                this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                            }
                                        } else {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                        }
                                    }
                                } else {
                                    this.map.tiles[tIdx - this.map.gridCols * 2] = this.map.baseTiles[tIdx - this.map.gridCols * 2];
                                    if (this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] >= 80 && this.map.gridTypes[tIdx - this.map.gridCols * 2 + 2] <= 93) {
                                        if (this.map.tiles[tIdx - this.map.gridCols * 2 + 2] != 99) {
                                            this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                        }
                                    } else {
                                        this.map.tiles[tIdx - this.map.gridCols * 2 + 1] = this.map.baseTiles[tIdx - this.map.gridCols * 2 + 1];
                                    }
                                }
                            }
                            // Unlike the sub-hitbox branch, hitCount and item unlocking here are
                            // not limited to effect-type objects. A dying object hit by a
                            // spriteKind 3 sub-sprite therefore also unlocks its bonus or coin
                            // item.
                            if (this.mapItems[i].hitCount == 0) {
                                this.mapItems[i].hitCount++;
                            }
                            // Applies the same type 90 and type 91 selection and hitCount 0 guard
                            // as the sub-hitbox branch.
                            switch (this.mapItems[i].getType()) {
                                case 90:
                                    if (this.bonusItems != null && this.mapItems[i].getPoints() < this.bonusItems.length && this.bonusItems[this.mapItems[i].getPoints()] != null
                                            && this.bonusItems[this.mapItems[i].getPoints()].alive && this.bonusItems[this.mapItems[i].getPoints()].hitCount == 0) {
                                        this.bonusItems[this.mapItems[i].getPoints()].hitCount++;
                                    }
                                    break;
                                case 91:
                                    if (this.coinItems != null && this.mapItems[i].getPoints() < this.coinItems.length && this.coinItems[this.mapItems[i].getPoints()] != null
                                            && this.coinItems[this.mapItems[i].getPoints()].alive && this.coinItems[this.mapItems[i].getPoints()].hitCount == 0) {
                                        this.coinItems[this.mapItems[i].getPoints()].hitCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The sub-sprite that made the hit is removed last, with the same
                            // velY of -10 and timer reset used in the spriteKind 4 case, and the
                            // loop then moves on to the next sub-sprite.
                            this.player.subSprites[j].visible = false;
                            this.player.subSprites[j].velY = -10;
                            this.player.subSprites[j].timer = 0;
                        }
                    }
                }
                // Only effect-type objects damage the player, through overlaps() on the object
                // itself or, if that misses, on its parts. Player state 6 and the invincible flag
                // both block the damage.
                if (this.player.overlaps(this.mapItems[i]) && this.mapItems[i].isEffectType()) {
                    // A hit clears timer and frame and deals 2 damage. In state 8 the player is
                    // bounced instead: velY -10, and velX +2 when facing is 1 and -2
                    // otherwise. In any other state the player enters state 6.
                    if (this.player.state != 6 && !this.player.invincible) {
                        this.player.timer = 0;
                        this.player.frame = 0;
                        this.player.damage(2);
                        if (this.player.state == Sprite.STATE_DEAD) {
                            this.player.velY = -10;
                            this.player.velX = this.player.facing == Sprite.DIRECTION_LEFT ? 2 : -2;
                        } else {
                            this.player.setState((byte) 6);
                        }
                    }
                } else if (this.mapItems[i].parts != null && this.mapItems[i].isEffectType()) {
                    // Parts are tested only when the object itself was not touched. The loop has
                    // no break, so several parts can hit in one pass, and the state and invincible
                    // tests are evaluated again for each part.
                    for (int j = 0; j < this.mapItems[i].parts.length; j++) {
                        if (this.mapItems[i].parts[j] != null && this.player.overlaps(this.mapItems[i].parts[j]) && this.mapItems[i].parts[j].visible && this.player.state != 6 && !this.player.invincible) {
                            this.player.timer = 0;
                            this.player.frame = 0;
                            // The touched part is switched off whatever the player's state, so it
                            // cannot hit again while alive stays false.
                            this.mapItems[i].parts[j].visible = false;
                            this.player.damage(2);
                            if (this.player.state == Sprite.STATE_DEAD) {
                                this.player.velY = -10;
                                this.player.velX = this.player.facing == Sprite.DIRECTION_LEFT ? 2 : -2;
                            } else {
                                this.player.setState((byte) 6);
                            }
                        }
                    }
                }
            }
        }
        // healDrop contact uses overlaps and does not depend on the slot loop. Type 75 heals 2 and
        // type 76 heals the player's maxHealth. Any other type heals by whatever healAmount last
        // held, for example 2 if a coin was collected in an earlier call.
        if (this.healDrop != null && this.healDrop.alive && this.player.overlaps(this.healDrop)) {
            switch (this.healDrop.getType()) {
                case 75:
                    this.healAmount = 2;
                    break;
                case 76:
                    this.healAmount = this.player.maxHealth;
                    break;
                default:
                    break;
            }
            // The heal is applied once, because alive is cleared right after and the guard above
            // then skips the healDrop in later calls.
            this.player.heal(this.healAmount);
            this.healDrop.alive = false;
            this.pickupSparkShown = true;
            this.pickupSparkFrame = 0;
        }
        // A bonus item can be collected only after a type 90 hit has raised its hitCount, either
        // in an earlier call or in this call's slot loop.
        if (this.bonusItems != null) {
            for (int i = 0; i < this.bonusItems.length; i++) {
                if (this.bonusItems[i] != null && this.bonusItems[i].alive && this.bonusItems[i].hitCount > 0 && this.player.overlaps(this.bonusItems[i])) {
                    this.bonusItems[i].alive = false;
                    this.pickupSparkShown = true;
                    this.pickupSparkFrame = 0;
                    // The popup receives the player's position together with MapState.cameraX and
                    // map.cameraY. The final false is the only argument that differs from the coin
                    // popup, which passes true.
                    this.bonusItems[i].spawnPopup(this.player.x, this.player.y, MapState.cameraX, this.map.cameraY, false);
                    // On flagged maps every bonus marks the same collected index, the first
                    // cellNeighbors entry for this world and level. Otherwise bonusIds gives item
                    // i its own index, so bonusIds must be as long as bonusItems.
                    if (this.map.flagged) {
                        this.collected[MapState.cellNeighbors[this.world][this.level][0]] = true;
                    } else {
                        this.collected[this.bonusIds[i]] = true;
                    }
                }
            }
        }
        // Coin items follow the same unlock rule, raised by type 91 hits instead of type 90.
        if (this.coinItems != null) {
            for (int i = 0; i < this.coinItems.length; i++) {
                if (this.coinItems[i] != null && this.coinItems[i].alive && this.coinItems[i].hitCount > 0 && this.player.overlaps(this.coinItems[i])) {
                    this.coinItems[i].alive = false;
                    this.pickupSparkShown = true;
                    this.pickupSparkFrame = 0;
                    this.coinItems[i].spawnPopup(this.player.x, this.player.y, MapState.cameraX, this.map.cameraY, true);
                    // A coin does not heal directly; it only stores 2 in healAmount. Because the
                    // boss check runs earlier in this method, that value is used by a boss contact
                    // in a later call, and only when the healDrop type is neither 75 nor 76.
                    this.healAmount = 2;
                }
            }
        }
    }

    /*
     * Runs one screen of a side-scrolling action game on a MIDP Canvas. Each frame it checks the
     * player against the enemy, the boss's attackEffect and children, lets the player's sub-sprites damage
     * the enemy, steers triggerable map obstacles and the boss's per-kind behaviour, and paints the
     * scene. The shared state is the map (camera offsets cameraX and cameraY, plus the active flags
     * for enemies and mapItems) together with the player, enemy, enemy and bullet objects. Hit sparks
     * use four slots per actor: collision code fills a free slot, and painting advances its timer and
     * frees it after five frames. Painting also changes game state: shown item popups add score or
     * heal, and a type-10 popup ends the level.
     */
    /**
     * Progress of the shake, from 0 to 3; it returns to 0 when the shake ends.
     */
    private int shakeStep;
    public int restartCount;
    /**
     * During the world 0, level 0 cutscene, the player is drawn only while this is nonzero.
     */
    private int cutsceneTimer;

    /**
     * Resolves one frame of contact between the player and the boss side. Contacts that hurt the
     * player reset its timers, deal damage (1 for plain body contact, 2 for the other hits) and
     * move it into state 6. Each check requires the player not to be in state 6 and not locked, so
     * a hit is not repeated while one is already in progress. Projectile hits also clear the
     * source's visible flag so that one object damages the player only once.
     */
    private void checkPlayerCollisions()
    {
        // With the player in state 8 or 99, no contact is checked this frame.
        if (player.state == Sprite.STATE_DEAD || player.state == 99) return;
        // Body contact with the boss hurts in any boss state, unlike the overlap check further
        // down.
        if (player.overlaps(enemy) && player.state != 6 && !player.locked)
        {
            player.stateTimer = 0;
            player.timer = 0;
            player.damage(1);
            if (player.state == Sprite.STATE_DEAD)
            {
                player.velY = -10;
                player.velX = player.facing == Sprite.DIRECTION_LEFT ? 2 : -2;
            }
            else
            {
                player.setState((byte) 6);
            }
        }
        // Runs on every frame that the touch lasts. With difficulty[0] equal to 3 the boss gets
        // damage 6; otherwise it gets damage 2 plus the value, so a value of 1 gives damage 3.
        if (player.strikes(enemy) && player.state == Sprite.STATE_ATTACK && enemy.state != Sprite.STATE_DEAD)
        {
            if (difficulty[0] == 3)
            {
                enemy.damage(6);
            }
            else
            {
                enemy.damage(2 + difficulty[0]);
            }
        }
        // An overlap only hurts while the boss is in state 9 and its frame has passed 1, so the
        // first two ticks of that state are harmless.
        if (player.overlaps(enemy) && enemy.state == Sprite.STATE_ATTACK && enemy.frame > 1 && player.state != 6 && !player.locked)
        {
            player.stateTimer = 0;
            player.timer = 0;
            player.damage(2);
            if (player.state == Sprite.STATE_DEAD)
            {
                player.velY = -10;
                player.velX = player.facing == Sprite.DIRECTION_LEFT ? 2 : -2;
            }
            else
            {
                player.setState((byte) 6);
            }
        }
        // The boss's single attackEffect hurts once per visible flag: clearing the flag here stops the same
        // effect from hitting again on the next frame.
        if (enemy.attackEffect != null && player.overlaps(enemy.attackEffect) && enemy.attackEffect.visible && player.state != 6 && !player.locked)
        {
            player.stateTimer = 0;
            player.timer = 0;
            enemy.attackEffect.visible = false;
            player.damage(2);
            if (player.state == Sprite.STATE_DEAD)
            {
                player.velY = -10;
                player.velX = player.facing == Sprite.DIRECTION_LEFT ? 2 : -2;
            }
            else
            {
                player.setState((byte) 6);
            }
        }
        // The same one-shot rule applies to each child; null entries are skipped.
        if (enemy.children != null)
        {
            for (int i = 0; i < enemy.children.length; i++)
            {
                if (enemy.children[i] != null && player.overlaps(enemy.children[i]) && enemy.children[i].visible && player.state != 6 && !player.locked)
                {
                    player.stateTimer = 0;
                    player.timer = 0;
                    enemy.children[i].visible = false;
                    player.damage(2);
                    if (player.state == Sprite.STATE_DEAD)
                    {
                        player.velY = -10;
                        player.velX = player.facing == Sprite.DIRECTION_LEFT ? 2 : -2;
                    }
                    else
                    {
                        player.setState((byte) 6);
                    }
                }
            }
        }
        if (player.subSprites != null)
        {
            // the number of active sub-sprites depends on the sprite kind and its level
            for (int i = 0; i < (player.spriteKind == 4 ? difficulty[1] + 1 : player.spriteKind == 3 ? difficulty[3] + 1 : 0); i++)
            {
                // A sub-sprite counts only while its visible flag is set and the boss is not in state
                // 8.
                if (player.subSprites[i] != null && player.subSprites[i].overlaps(enemy) && enemy.state != Sprite.STATE_DEAD && player.subSprites[i].visible)
                {
                    // Records a spark in the boss's first free slot of four, offset 10 right and
                    // 10 up from the sub-sprite. If all four slots are busy, no spark is shown but
                    // the hit still applies.
                    for (int j = 0; j < 4; j++)
                    {
                        if (!enemy.sparkActive[j])
                        {
                            enemy.sparkActive[j] = true;
                            enemy.sparkPos[j][0] = player.subSprites[i].x + 10;
                            enemy.sparkPos[j][1] = player.subSprites[i].y - 10;
                            break;
                        }
                    }

                    // If this damage leaves the boss in state 8, it is launched upward and faced
                    // using the player's side (1 when the player is to its right). Its attackEffect and
                    // children are dropped, so the checks above skip them from then on.
                    enemy.damage(2);
                    if (enemy.state == Sprite.STATE_DEAD)
                    {
                        enemy.facing = player.x > enemy.x ? Sprite.DIRECTION_LEFT : Sprite.DIRECTION_RIGHT;
                        enemy.velY = -10;
                        enemy.attackEffect = null;
                        enemy.children = null;
                    }
                    // Clearing visible makes each sub-sprite hit once; it then bounces up with
                    // speed -10 and restarts its state timer.
                    player.subSprites[i].visible = false;
                    player.subSprites[i].velY = -10;
                    player.subSprites[i].timer = 0;
                }
            }
        }
    }

    /**
     * Updates the triggerable obstacles among the active map enemies. Kinds 59 and 61 enter state
     * 9 whenever the player is on the side their direction selects, and fall back to state 1
     * otherwise. Kinds 54 and 60 shrink their hit box to a 15-pixel probe on one side, fire state
     * 9 once when the player overlaps it, and restore the full box when not triggered. The loop
     * runs over map.visibleEnemies.length, so enemies must be at least that long.
     */
    private void updateObstacles()
    {
        for (int i = 0; i < map.visibleEnemies.length; i++)
        {
            if (!map.visibleEnemies[i]) continue;
            if (enemies[i].getKind() == 59 || enemies[i].getKind() == 61)
            {
                switch (enemies[i].facing)
                {
                    case Sprite.DIRECTION_RIGHT:
                        // Direction 0 reacts to a player on the right. For example, enemy x 100
                        // and player x 130 give 30 > 0, so the enemy enters state 9 unless it is
                        // in state 8 or 9, locked, or carrying an effect. The break keeps it from
                        // falling through to state 1.
                        if (player.x - enemies[i].x > 0)
                        {
                            if (enemies[i].state != Sprite.STATE_DEAD
                                    && enemies[i].state != Sprite.STATE_ATTACK
                                    && !enemies[i].locked
                                    && enemies[i].effect == null)
                            {
                                enemies[i].setState(Sprite.STATE_ATTACK);
                                enemies[i].timer = 0;
                            }
                            break;
                        }
                        // State 8 is never overwritten by the fallback to state 1.
                        if (enemies[i].state != Sprite.STATE_DEAD) enemies[i].setState(Sprite.STATE_ACTIVE);
                        break;

                    case Sprite.DIRECTION_LEFT:
                        // Direction 1 mirrors the test above, reacting to a player on the left.
                        if (enemies[i].x - player.x > 0)
                        {
                            if (enemies[i].state != Sprite.STATE_DEAD
                                    && enemies[i].state != Sprite.STATE_ATTACK
                                    && !enemies[i].locked
                                    && enemies[i].effect == null)
                            {
                                enemies[i].setState(Sprite.STATE_ATTACK);
                                enemies[i].timer = 0;
                            }
                            break;
                        }
                        if (enemies[i].state != Sprite.STATE_DEAD) enemies[i].setState(Sprite.STATE_ACTIVE);
                        break;
                }
            }
            else if (enemies[i].getKind() == 54 || enemies[i].getKind() == 60)
            {
                switch (enemies[i].facing)
                {
                    case Sprite.DIRECTION_RIGHT:
                        // The probe starts at x + offsetX and is 15 wide. Its top is lowered by 10
                        // (kind 54) or 20 (kind 60), and its height shrinks by the same amount, so
                        // its bottom stays at y - offsetY + height, the same as the full box.
                        if (enemies[i].getKind() == 54)
                            enemies[i].setHitBox(enemies[i].x + enemies[i].offsetX, enemies[i].y - enemies[i].offsetY + 10, 15, enemies[i].height - 10);
                        else
                            enemies[i].setHitBox(enemies[i].x + enemies[i].offsetX, enemies[i].y - enemies[i].offsetY + 20, 15, enemies[i].height - 20);
                        if (player.overlaps(enemies[i]))
                        {
                            // triggered stays set after firing, so overlapping the probe starts
                            // state 9 only once per obstacle.
                            if (enemies[i].state != Sprite.STATE_DEAD && enemies[i].state != Sprite.STATE_ATTACK && !enemies[i].triggered)
                            {
                                enemies[i].setState(Sprite.STATE_ATTACK);
                                enemies[i].timer = 0;
                                enemies[i].triggered = true;
                                enemies[i].timer = 0;
                            }
                            break;
                        }
                        // Outside the probe, the full box is restored. For direction 0 it spans
                        // width to the left of x + offsetX, the side opposite the probe.
                        if (enemies[i].state != Sprite.STATE_DEAD && enemies[i].state != Sprite.STATE_ATTACK)
                        {
                            enemies[i].setState(Sprite.STATE_ACTIVE);
                            enemies[i].setHitBox(enemies[i].x + enemies[i].offsetX - enemies[i].width, enemies[i].y - enemies[i].offsetY, enemies[i].width, enemies[i].height);
                        }

                        break;

                    case Sprite.DIRECTION_LEFT:
                        // Mirror of the direction-0 probe: it ends at x - offsetX and extends 15
                        // pixels to the left.
                        if (enemies[i].getKind() == 54)
                            enemies[i].setHitBox(enemies[i].x - enemies[i].offsetX - 15, enemies[i].y - enemies[i].offsetY + 10, 15, enemies[i].height - 10);
                        else
                            enemies[i].setHitBox(enemies[i].x - enemies[i].offsetX - 15, enemies[i].y - enemies[i].offsetY + 20, 15, enemies[i].height - 20);
                        if (player.overlaps(enemies[i]))
                        {
                            if (enemies[i].state != Sprite.STATE_DEAD && enemies[i].state != Sprite.STATE_ATTACK && !enemies[i].triggered)
                            {
                                enemies[i].setState(Sprite.STATE_ATTACK);
                                enemies[i].timer = 0;
                                enemies[i].triggered = true;
                                enemies[i].timer = 0;
                            }
                            break;
                        }
                        // The restored box for direction 1 starts at x - offsetX and extends width
                        // to the right.
                        if (enemies[i].state != Sprite.STATE_DEAD && enemies[i].state != Sprite.STATE_ATTACK)
                        {
                            enemies[i].setState(Sprite.STATE_ACTIVE);
                            enemies[i].setHitBox(enemies[i].x - enemies[i].offsetX, enemies[i].y - enemies[i].offsetY, enemies[i].width, enemies[i].height);
                        }

                        break;
                }
            }
        }
    }

    /**
     * Per-frame boss behaviour, chosen by getKind(). A boss in state 8 only carries out its fall.
     * Kind 0 sits at one of two heights and either attacks or switches height, depending on the
     * player's zone. Kinds 1 and 3 walk toward the map edge and turn into a special state near it.
     * Kinds 2 and 4 bounce between fixed limits. Every kind starts an attack only when triggered
     * is clear and, except for kind 0, after stateTimer passes 10.
     */
    private void updateBoss()
    {
        if (enemy.state == Sprite.STATE_DEAD)
        {
            // defeated: fall off the screen
            if (enemy.falling)
            {
                // Gravity adds 5 per frame. Since facing was set toward the player's side on
                // defeat, facing 0 drifts right (+3) and facing 1 drifts left (-3), both away from
                // where the player was.
                enemy.velY += 5;
                switch (enemy.facing)
                {
                    case Sprite.DIRECTION_RIGHT:
                        enemy.velX = 3;
                        break;
                    case Sprite.DIRECTION_LEFT:
                        enemy.velX = -3;
                }
                // Once y - height, relative to the camera, reaches 208, motion stops and falling is
                // cleared. A clear boss falling flag is one of the conditions paintGame needs before
                // the type-10 popup can end the level.
                if (enemy.y - enemy.height - map.cameraY >= 208)
                {
                    enemy.falling = false;
                    enemy.velX = 0;
                    enemy.velY = 0;
                }
            }
            return;
        }
        switch (enemy.getKind())
        {
            case 0:
                // The branches for x < 72 and x > 104 act the same. A player on the boss's level
                // attacks it once (state 9, if it has no attackEffect); otherwise the boss changes
                // height through state 2, with variant 0 from y 280 or variant 1 from y 208. For
                // example, boss y 280 and player y 250 give an attack, while player y 150 gives
                // variant 0.
                if (player.x < 72)
                {
                    if (enemy.state == 0)
                    {
                        if (enemy.y == 280)
                        {
                            if (player.y > 208)
                            {
                                if (!enemy.done && enemy.attackEffect == null)
                                {
                                    enemy.done = true;
                                    enemy.setState(Sprite.STATE_ATTACK);
                                    enemy.frame = 0;
                                }
                            }
                            else
                            {
                                enemy.setVariant(0);
                                enemy.setState((byte) 2);
                                enemy.frame = 0;
                            }
                        }
                        else if (enemy.y == 208)
                        {
                            if (player.y > 208)
                            {
                                enemy.setVariant(1);
                                enemy.setState((byte) 2);
                                enemy.frame = 0;
                            }
                            else if (!enemy.done && enemy.attackEffect == null)
                            {
                                enemy.done = true;
                                enemy.setState(Sprite.STATE_ATTACK);
                                enemy.frame = 0;
                            }
                        }
                    }

                }
                else if (player.x > 104)
                {
                    if (enemy.state == 0)
                    {
                        if (enemy.y == 280)
                        {
                            if (player.y > 208)
                            {
                                if (!enemy.done && enemy.attackEffect == null)
                                {
                                    enemy.done = true;
                                    enemy.setState(Sprite.STATE_ATTACK);
                                    enemy.frame = 0;
                                }
                            }
                            else
                            {
                                enemy.setVariant(0);
                                enemy.setState((byte) 2);
                                enemy.frame = 0;
                            }
                        }
                        else if (enemy.y == 208)
                        {
                            if (player.y > 208)
                            {
                                enemy.setVariant(1);
                                enemy.setState((byte) 2);
                                enemy.frame = 0;
                            }
                            else if (!enemy.done && enemy.attackEffect == null)
                            {
                                enemy.done = true;
                                enemy.setState(Sprite.STATE_ATTACK);
                                enemy.frame = 0;
                            }
                        }
                    }
                }
                else if (!enemy.done && enemy.state == 0)
                {
                    // With the player in the middle band from 72 to 104, an idle boss at either
                    // height starts variant 2 once.
                    if (enemy.y == 208 || enemy.y == 280)
                    {
                        enemy.done = true;
                        enemy.setVariant(2);
                        enemy.setState((byte) 2);
                        enemy.frame = 0;
                    }
                }
                break;
            case 1:
                switch (enemy.facing)
                {
                    case Sprite.DIRECTION_RIGHT:
                        // For direction 0 the special state 13 starts when x + 40 exceeds pixelWidth
                        // - 108; with pixelWidth 500 that is any x above 352. An idle boss is also
                        // held at least 7 + width - offsetX from the left edge.
                        if (enemy.x + 40 > map.pixelWidth - 108 && enemy.state != 13)
                        {
                            enemy.done = true;
                            enemy.counter = 0;
                            enemy.frame = 0;
                            enemy.setState((byte) 13);
                        }
                        if (enemy.x < 7 + enemy.width - enemy.offsetX && enemy.state == 0)
                            enemy.x = 7 + enemy.width - enemy.offsetX;
                        break;
                    case Sprite.DIRECTION_LEFT:
                        // Mirror for direction 1: state 13 starts when x - 40 drops below 108, and
                        // an idle boss is held inside the right edge.
                        if (enemy.x - 40 < 108 && enemy.state != 13)
                        {
                            enemy.done = true;
                            enemy.counter = 0;
                            enemy.frame = 0;
                            enemy.setState((byte) 13);
                        }
                        if (enemy.x > map.pixelWidth - 7 - enemy.width + enemy.offsetX && enemy.state == 0)
                            enemy.x = map.pixelWidth - 7 - enemy.width + enemy.offsetX;
                        break;
                }
                if (enemy.state != 13)
                {
                    // Within 80 pixels of the player, the boss attacks in mode 1 once stateTimer
                    // passes 10. Farther away it walks at speed 5 in its direction. Once triggered
                    // is set, neither branch restarts anything in this method.
                    if (Math.abs(enemy.x - player.x) < 80)
                    {
                        if (!enemy.done && enemy.counter > 10)
                        {
                            enemy.done = true;
                            enemy.counter = 0;
                            enemy.frame = 0;
                            enemy.setState(Sprite.STATE_ATTACK);
                            enemy.setMode(1);
                        }
                    }
                    else
                    {
                        switch (enemy.facing)
                        {
                            case Sprite.DIRECTION_RIGHT:
                                if (!enemy.done && enemy.state != Sprite.STATE_ACTIVE)
                                {
                                    enemy.setState(Sprite.STATE_ACTIVE);
                                    enemy.velX = 5;
                                }
                                break;
                            case Sprite.DIRECTION_LEFT:
                                if (!enemy.done && enemy.state != Sprite.STATE_ACTIVE)
                                {
                                    enemy.setState(Sprite.STATE_ACTIVE);
                                    enemy.velX = -5;
                                }
                                break;
                        }
                    }
                }
                break;
            case 2:
                switch (enemy.facing)
                {
                    case Sprite.DIRECTION_RIGHT:
                        // Bounces between 7 + offsetX and 169 - width + offsetX, snapping to the
                        // limit and reversing both direction and speed when it passes one.
                        if (enemy.x > 169 - enemy.width + enemy.offsetX)
                        {
                            enemy.x = 169 - enemy.width + enemy.offsetX;
                            enemy.setDirection(Sprite.DIRECTION_LEFT);
                            enemy.velX = -5;
                        }
                        break;
                    case Sprite.DIRECTION_LEFT:
                        if (enemy.x < 7 + enemy.offsetX)
                        {
                            enemy.x = 7 + enemy.offsetX;
                            enemy.setDirection(Sprite.DIRECTION_RIGHT);
                            enemy.velX = 5;
                        }
                }

                if (!enemy.done && enemy.counter > 10)
                {
                    enemy.done = true;
                    enemy.counter = 0;
                    enemy.setState(Sprite.STATE_ATTACK);
                    // An even randomPercent() result picks mode 1 and an odd one picks mode 2.
                    // Mode 2 also faces the boss toward the player, using a point 45 pixels right
                    // of enemy.x (1 when that point is right of the player).
                    enemy.setMode(randomPercent() % 2 == 0 ? 1 : 2);
                    if (enemy.getMode() == 2) enemy.facing = enemy.x + 45 - player.x > 0 ? Sprite.DIRECTION_LEFT : Sprite.DIRECTION_RIGHT;
                }
                break;
            case 3:
                switch (enemy.facing)
                {
                    case Sprite.DIRECTION_RIGHT:
                        // Same edge handling as kind 1, but reaching the edge zone starts state 2
                        // instead of state 13.
                        if (enemy.x + 40 > map.pixelWidth - 108 && enemy.state != 2)
                        {
                            enemy.done = true;
                            enemy.counter = 0;
                            enemy.frame = 0;
                            enemy.setState((byte) 2);
                        }
                        if (enemy.x < 7 + enemy.width - enemy.offsetX && enemy.state == 0)
                            enemy.x = 7 + enemy.width - enemy.offsetX;
                        break;
                    case Sprite.DIRECTION_LEFT:
                        if (enemy.x - 40 < 108 && enemy.state != 2)
                        {
                            enemy.done = true;
                            enemy.counter = 0;
                            enemy.frame = 0;
                            enemy.setState((byte) 2);
                        }
                        if (enemy.x > map.pixelWidth - 7 - enemy.width + enemy.offsetX && enemy.state == 0)
                            enemy.x = map.pixelWidth - 7 - enemy.width + enemy.offsetX;
                        break;
                }
                if (enemy.state != 2)
                {
                    // Same as kind 1, but with a 110-pixel attack range and no attack mode set.
                    if (Math.abs(enemy.x - player.x) < 110)
                    {
                        if (!enemy.done && enemy.counter > 10)
                        {
                            enemy.done = true;
                            enemy.counter = 0;
                            enemy.frame = 0;
                            enemy.setState(Sprite.STATE_ATTACK);
                        }
                    }
                    else
                    {
                        switch (enemy.facing)
                        {
                            case Sprite.DIRECTION_RIGHT:
                                if (!enemy.done && enemy.state != Sprite.STATE_ACTIVE)
                                {
                                    enemy.setState(Sprite.STATE_ACTIVE);
                                    enemy.velX = 5;
                                }
                                break;
                            case Sprite.DIRECTION_LEFT:
                                if (!enemy.done && enemy.state != Sprite.STATE_ACTIVE)
                                {
                                    enemy.setState(Sprite.STATE_ACTIVE);
                                    enemy.velX = -5;
                                }
                                break;
                        }
                    }
                }
                break;
            case 4:
                switch (enemy.facing)
                {
                    case Sprite.DIRECTION_RIGHT:
                        // Bounces between the fixed x limits 7 and 109, reversing at each.
                        if (enemy.x > 109)
                        {
                            enemy.x = 109;
                            enemy.setDirection(Sprite.DIRECTION_LEFT);
                            enemy.velX = -5;
                        }
                        break;
                    case Sprite.DIRECTION_LEFT:
                        if (enemy.x < 7)
                        {
                            enemy.x = 7;
                            enemy.setDirection(Sprite.DIRECTION_RIGHT);
                            enemy.velX = 5;
                        }
                }

                if (!enemy.done && enemy.counter > 10)
                {
                    enemy.done = true;
                    enemy.counter = 0;
                    enemy.frame = 0;
                    enemy.setState(Sprite.STATE_ATTACK);

                    // The remainder of randomPercent() by 3 picks modes 1 to 3. Only mode 1 sets
                    // facing, using a point 30 pixels right of enemy.x.
                    switch (randomPercent() % 3)
                    {
                        case 0:
                            enemy.setMode(1);
                            enemy.facing = enemy.x + 30 - player.x > 0 ? Sprite.DIRECTION_LEFT : Sprite.DIRECTION_RIGHT;
                            break;
                        case 1:
                            enemy.setMode(2);
                            break;
                        case 2:
                            enemy.setMode(3);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Stops the player unless it is in state 2, 5, 8, 11 or 12, which keep their momentum. It does
     * nothing before a player exists.
     */
    private void clearPlayerMotion()
    {
        if (player == null) return;
        if (player.state != 2
                && player.state != 5
                && player.state != 11
                && player.state != Sprite.STATE_DEAD
                && player.state != 12)
            player.velX = player.velY = 0;
    }

    /**
     * Draws a 100x5 frame at (38, 104) and a fill that is 2 pixels wider per call, so the bar is
     * full after 50 calls. Each call advances frameCount.
     */
    private void drawLoadingBar(Graphics g)
    {
        g.setColor(0x8b411e);
        g.drawRect(38, 104, 100, 5);
        g.setColor(0xe6b86d);
        g.fillRect(38, 105, frameCount * 2, 4);

        String loadText = "\u52a0\u8f7d\u4e2d......";
        // Width is measured on the longer six-dot label. The three-dot label starts at 88 - w/2
        // anchored TOP|LEFT, and the blinking dots end at 88 + w/2 anchored TOP|RIGHT, so they
        // fill the rest of that width.
        int w = GameScreen.defaultFont.stringWidth(loadText);
        g.setColor(0xffffff);
        drawOutlinedText(g, "\u52a0\u8f7d\u4e2d...", 0x50200c, 0xe6b86d, 88 - (w >> 1), 124, Graphics.TOP | Graphics.LEFT);
        // blinking extra dots
        if (frameCount % 2 == 0) drawOutlinedText(g, "...", 0x50200c, 0xe6b86d, 88 + (w >> 1), 124, Graphics.TOP | Graphics.RIGHT);

        frameCount++;
    }

    /**
     * Paints one frame in back-to-front order: map layers, enemies, enemy, mapItems and their
     * sparks, boss, bonus items, coins, player, overlay animations, then the HUD. Later draws cover
     * earlier ones. Bonus item and coin popups also change score, level state and health here, so these
     * effects follow the paint rate.
     */
    private void paintGame(Graphics g)
    {
        // shakes the view horizontally over four frames
        if (screenShake)
        {
            switch (shakeStep)
            {
                // The offsets -5, +5, +5 and -5 add up to zero, so after four frames the view is
                // back where it started.
                case 0:
                    MapState.cameraX -= 5;
                    shakeStep++;
                    break;
                case 1:
                    MapState.cameraX += 5;
                    shakeStep++;
                    break;
                case 2:
                    MapState.cameraX += 5;
                    shakeStep++;
                    break;
                case 3:
                    MapState.cameraX -= 5;
                    screenShake = false;
                    shakeStep = 0;
                    break;
            }
        }

        mainGroup.paintAll();
        if (!cutscene)
        {
            // Enemies are drawn, and their spark slots advanced, only while on screen and spawned.
            for (int i = 0; i < map.spawnCount; i++)
            {
                if (!map.visibleEnemies[i]) continue;
                if (enemies[i].spawned)
                {
                    enemies[i].render(g, MapState.cameraX, map.cameraY);
                    for (int j = 0; j < 4; j++)
                    {
                        if (enemies[i].sparkActive[j])
                        {
                            // A spark's frame index is its timer value, from 0 to 4. World
                            // positions become screen positions by subtracting cameraX and
                            // cameraY. When the timer reaches 5 the slot is freed, so each spark
                            // lasts five painted frames.
                            drawFrame(g, enemies[i].sparkPos[j][0] - MapState.cameraX, enemies[i].sparkPos[j][1] - map.cameraY, enemies[i].sparkAge[j]);
                            enemies[i].sparkAge[j]++;
                            if (enemies[i].sparkAge[j] == 5)
                            {
                                enemies[i].sparkAge[j] = 0;
                                enemies[i].sparkActive[j] = false;
                            }
                        }
                    }
                }
            }
        }
        if (enemy != null)
        {
            if (cutscene)
            {
                // During cutscenes the boss is drawn only in world 3, level 4 (with secondPart),
                // and in world 4, levels 2 and 4.
                if (world == 3 && level == 4 && secondPart)
                    enemy.paint(g, MapState.cameraX, map.cameraY);
                else if (world == 4 && level == 2)
                    enemy.paint(g, MapState.cameraX, map.cameraY);
                else if (world == 4 && level == 4)
                    enemy.paint(g, MapState.cameraX, map.cameraY);
            }
            else
            {
                enemy.paint(g, MapState.cameraX, map.cameraY);
                for (int j = 0; j < 4; j++)
                {
                    if (enemy.sparkActive[j])
                    {
                        drawFrame(g, enemy.sparkPos[j][0] - MapState.cameraX, enemy.sparkPos[j][1] - map.cameraY, enemy.sparkAge[j]);
                        enemy.sparkAge[j]++;
                        if (enemy.sparkAge[j] == 5)
                        {
                            enemy.sparkAge[j] = 0;
                            enemy.sparkActive[j] = false;
                        }
                    }
                }
            }
        }

        // Bullets are drawn only while active.
        for (int i = 0; i < map.itemCount; i++)
        {
            if (map.itemFlags[i])
            {
                mapItems[i].render(g, MapState.cameraX, map.cameraY);
            }
        }

        // Spark slots advance for every bullet, active or not, so sparks finish even after their
        // bullet is gone.
        for (int i = 0; i < map.itemCount; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                if (mapItems[i].sparkActive[j])
                {
                    drawFrame(g, mapItems[i].sparkPos[j][0] - MapState.cameraX, mapItems[i].sparkPos[j][1] - map.cameraY, mapItems[i].sparkAge[j]);
                    mapItems[i].sparkAge[j]++;
                    if (mapItems[i].sparkAge[j] == 5)
                    {
                        mapItems[i].sparkAge[j] = 0;
                        mapItems[i].sparkActive[j] = false;
                    }
                }
            }
        }

        if (healDrop != null) healDrop.render(g, MapState.cameraX, map.cameraY);

        if (bonusItems != null)
        {
            for (int i = 0; i < bonusItems.length; i++)
            {
                // Items are drawn only while their timer is positive.
                if (bonusItems[i] != null && bonusItems[i].timer > 0)
                {
                    bonusItems[i].render(g, MapState.cameraX, map.cameraY);
                    // Score grows by getScoreValue() on every painted frame that the item's popup
                    // is of type 8.
                    if (bonusItems[i].popup != null && bonusItems[i].popup.frame == 8)
                    {
                        stageScore += bonusItems[i].getScoreValue();
                    }
                    // The level can end only when coins are enabled, the boss's falling flag is clear
                    // (cleared when its fall finishes) and the player can fire.
                    if (map.coinEnabled && !enemy.falling && player.canFire)
                    {
                        if (bonusItems[i].popup != null && bonusItems[i].popup.frame == 10)
                        {
                            player.setState((byte) 10);
                            animDone = false;
                            // Adds the secondsLeft bonus in hundreds; for example, stageScore 1250 with secondsLeft 3
                            // becomes 1550.
                            stageScore += secondsLeft * 100;
                            finalScore = stageScore / 100;
                            try
                            {
                                // Any exception from starting the sound is caught and printed, so
                                // painting goes on.
                                GameScreen.playSound(new SoundPlayer("05"), false);
                            }
                            catch (Exception e)
                            {
                                System.out.println("soundplay error!!! @ sound : 05");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        if (coinItems != null)
        {
            for (int i = 0; i < coinItems.length; i++)
            {
                if (coinItems[i] != null && coinItems[i].timer > 0)
                {
                    coinItems[i].render(g, MapState.cameraX, map.cameraY);
                    if (coinItems[i].popup != null && coinItems[i].popup.frame == 8)
                    {
                        player.heal(healAmount);
                    }
                }
            }
        }

        // The player is hidden only during the world 0, level 0 cutscene, and only while
        // cutsceneTimer is 0.
        if (!cutscene || world != 0 || level != 0 || cutsceneTimer != 0)
            player.draw(g, MapState.cameraX, map.cameraY);

        if (pickupSparkShown)
            drawSpriteAnimation(g, player.x - MapState.cameraX, player.y - map.cameraY);

        if (flashActive)
            drawStepAnimation(g, hitX - MapState.cameraX, hitY - map.cameraY);

        // The HUD is drawn last, over everything else, and is skipped during cutscenes.
        if (!cutscene) drawHud(g);
    }

    /*
     * Draws the in-game HUD and menus for a 176x208 MIDP screen, and handles the keys those menus
     * read. The HUD consists of an energy gauge, hearts, a counter, the score and a countdown timer.
     * drawHud composes the top bar, score and timer, and drawTimer also counts the remaining time down
     * and triggers the player's state change when it runs out. drawMenu, drawItemList and
     * drawPauseMenu are meant to be called once per frame. Each draws its screen and then reacts to
     * the key state held in GameScreen, so highlight, scroll and dialog fields persist between frames.
     * All image lookups go through ImageBin.getImage, which sets currentImage, so each draw must
     * follow its own getImage call.
     */
    private int timerDigitWidth;
    private int timerDigitHeight;
    private int timerDigitGap;
    private int digestE;

    /**
     * Draws the energy gauge, hearts and counter. The gauge is drawn inside a clip the size of
     * head image 2, so the empty-energy segments cannot spill past it. The clip is then reset to
     * the full screen before the rest is drawn.
     */
    private void drawTopBar(Graphics graphics) {
        headImage.getImage(2);
        graphics.setClip(originX + barInsetX + barOffsetX, iconPadding + barInsetY - 2,
                headImage.currentImage.getWidth(), headImage.currentImage.getHeight());
        graphics.drawImage(headImage.currentImage, originX + barInsetX + barOffsetX, iconPadding + barInsetY + offsetX, Graphics.TOP | Graphics.LEFT);
        // One 2-pixel segment per missing energy unit, laid right to left from barEndX. For
        // example, energy 20 gives 8 segments at barEndX, barEndX-2 … barEndX-14.
        for (int i = 0; i < 28 - player.getEnergy(); i++) {
            headImage.getImage(3);
            graphics.drawImage(headImage.currentImage, originX + barInsetX + barEndX - i * 2, iconPadding + barInsetY + offsetY, Graphics.TOP | Graphics.RIGHT);
        }

        graphics.setClip(0, 0, 176, 208);
        backgroundImages.getImage(130);
        graphics.drawImage(backgroundImages.currentImage, originX, iconPadding, Graphics.TOP | Graphics.LEFT);
        // 画心形 生命条
        for (int i = 0; i < player.health / 2; i++) {
            headImage.getImage(11);
            graphics.drawImage(headImage.currentImage, originX + heartsX + heartGap * i, iconPadding + heartsY, Graphics.TOP | Graphics.LEFT);
        }
        if (player.health % 2 > 0) {
            headImage.getImage(12);
            graphics.drawImage(headImage.currentImage, originX + heartsX + heartGap * (player.health / 2), iconPadding + heartsY, Graphics.TOP | Graphics.LEFT);
        }
        int x = originX + buttonWidth;
        // 画图标 及 数量
        int y = iconPadding + counterOffsetY;
        headImage.getImage(33);
        // Strip 33 holds digit-sized cells: cell 0 is the icon and cell n+1 is the digit n, hence
        // the +1 offset below.
        GameScreen.drawClippedImage(headImage.currentImage, x, y, 0, 0, digitWidth, digitHeight);
        GameScreen.drawClippedImage(headImage.currentImage, x + digitWidth + digitGap, y, (livesLeft + 1) * digitWidth, 0, digitWidth, digitHeight);

    }

    /**
     * Same hearts and counter as drawTopBar, shifted by (x, y), without the energy gauge and
     * without touching the clip.
     */
    private void drawBarAt(Graphics graphics, int x, int y) {
        backgroundImages.getImage(130);
        graphics.drawImage(backgroundImages.currentImage, x + originX, y + iconPadding, Graphics.TOP | Graphics.LEFT);
        // 画心形 生命条
        for (int i = 0; i < player.health / 2; i++) {
            headImage.getImage(11);
            graphics.drawImage(headImage.currentImage, x + originX + heartsX + heartGap * i, y + iconPadding + heartsY, Graphics.TOP | Graphics.LEFT);
        }
        if (player.health % 2 > 0) {
            headImage.getImage(12);
            graphics.drawImage(headImage.currentImage, x + originX + heartsX + heartGap * (player.health / 2), y + iconPadding + heartsY, Graphics.TOP | Graphics.LEFT);
        }
        int counterX = originX + buttonWidth;
        // 画图标 及 数量
        int counterY = iconPadding + counterOffsetY;
        headImage.getImage(33);
        GameScreen.drawClippedImage(headImage.currentImage, x + counterX, y + counterY, 0, 0, digitWidth, digitHeight);
        GameScreen.drawClippedImage(headImage.currentImage, x + counterX + digitWidth + digitGap, y + counterY, (livesLeft + 1) * digitWidth, 0, digitWidth, digitHeight);
    }

    /**
     * Draws stageScore right-aligned, ending at 176 - originX. It reads digits from the last one
     * backward so that each step moves left.
     */
    private void drawScore(Graphics graphics) {
        String scoreString = String.valueOf(stageScore);
        int x = 176 - originX - digitWidth;
        int step = digitWidth + digitGap;
        for (int i = 0; i < scoreString.length(); i++) {
            // 从末位往前取第 i 位数字
            int charValue = Integer.valueOf(scoreString.substring(scoreString.length() - 1 - i, scoreString.length() - i));
            headImage.getImage(33);
            GameScreen.drawClippedImage(headImage.currentImage, x - step * i, iconPadding, (charValue + 1) * digitWidth, 0, digitWidth, digitHeight);
        }
    }

    /**
     * Draws a number from a strip of ten equal digit cells 0-9, with a 1-pixel gap between glyphs.
     * When leftToRight is true, x is the left edge of the first digit. Otherwise x is the left
     * edge of the last digit and the others go leftward.
     */
    private void drawNumber(Graphics graphics, Image image, int number, int x, int y, boolean leftToRight) {
        String numberString = String.valueOf(number);
        int charWidth = image.getWidth() / 10;
        int charHeight = image.getHeight();
        int step = charWidth + 1;
        for (int i = 0; i < numberString.length(); i++) {
            if (leftToRight) {
                GameScreen.drawClippedImage(image, x + step * i, y,
                        Integer.valueOf(numberString.substring(i, i + 1)) * charWidth, 0, charWidth, charHeight);
            } else {
                GameScreen.drawClippedImage(image, x - step * i, y,
                        Integer.valueOf(numberString.substring(numberString
                                .length() - 1 - i, numberString.length() - i))
                                * charWidth, 0, charWidth, charHeight);
            }
        }
    }

    /**
     * Advances and draws the countdown. The time since the last call plus the carried remainder is
     * turned into whole seconds taken off secondsLeft. The sub-second rest is kept in leftoverMillis, and
     * startTime is moved to now.
     */
    private void drawTimer(Graphics graphics) {
        clockNow = readClock();
        if (mode2 == 1 && player.state != 10) {
            secondsLeft = (int) (secondsLeft - (clockNow - startTime + leftoverMillis) / 1000L);
        }
        if (secondsLeft < 0) {
            secondsLeft = 0;
            // The state check makes this fire only once. The player is set to kind 8, launched
            // upward with jumpSpeed -10, given a sideways speed whose sign follows facing, and
            // sound "06" is played. A sound failure is printed and ignored.
            if (player.state != Sprite.STATE_DEAD) {
                player.setKind((byte) 8);
                player.jumpSpeed = -10;
                player.moveSpeedX = player.facing == Sprite.DIRECTION_LEFT ? 2 : -2;
                try {
                    GameScreen.playSound(new SoundPlayer("06"), false);
                } catch (Exception e) {
                    System.out.println("soundplay error!!! @ sound : 06");
                    e.printStackTrace();
                }
            }
        }
        if (secondsLeft <= 10) {
            // At ten seconds or less, frames on which a second boundary is crossed use the larger
            // 11x17 glyph set from image 36. Other frames use the 9x13 set, so the digits pulse
            // once per second.
            if (clockNow - startTime + leftoverMillis >= 1000L) {
                headImage.getImage(36);
                timerDigitWidth = 11;
                timerDigitHeight = 17;
                timerDigitGap = 1;
            } else {
                headImage.getImage(35);
                timerDigitWidth = 9;
                timerDigitHeight = 13;
                timerDigitGap = 3;
            }
        } else {
            headImage.getImage(34);
            timerDigitWidth = 9;
            timerDigitHeight = 13;
            timerDigitGap = 3;
        }
        // The remainder is updated even when mode2 is not 1, so in other modes elapsed time is
        // dropped rather than saved up.
        leftoverMillis = (clockNow - startTime + leftoverMillis) % 1000L;
        startTime = clockNow;
        int minutes = secondsLeft / 60;
        int seconds = secondsLeft % 60;
        // timerDigitWidth, timerDigitHeight and timerDigitGap now hold the glyph width, height and gap of the
        // chosen set.
        int x = 176 - originX - timerDigitWidth;
        // 画时间 mm:ss
        int y = iconPadding + digitHeight + timerDigitGap + 5;
        int step = timerDigitWidth + timerDigitGap;
        // Drawn right to left: seconds units, seconds tens, the colon from cell 10, minutes units,
        // minutes tens. For example, secondsLeft 125 shows "02:05".
        GameScreen.drawClippedImage(headImage.currentImage, x, y, Integer.valueOf(String.valueOf(seconds % 10)) * timerDigitWidth, 0, timerDigitWidth, timerDigitHeight);
        GameScreen.drawClippedImage(headImage.currentImage, x - step, y, Integer.valueOf(String.valueOf(seconds / 10)) * timerDigitWidth, 0, timerDigitWidth, timerDigitHeight);
        GameScreen.drawClippedImage(headImage.currentImage, x - step * 2, y, 10 * timerDigitWidth, 0, timerDigitWidth, timerDigitHeight);
        GameScreen.drawClippedImage(headImage.currentImage, x - step * 3, y, Integer.valueOf(String.valueOf(minutes % 10)) * timerDigitWidth, 0, timerDigitWidth, timerDigitHeight);
        GameScreen.drawClippedImage(headImage.currentImage, x - step * 4, y, Integer.valueOf(String.valueOf(minutes / 10)) * timerDigitWidth, 0, timerDigitWidth, timerDigitHeight);
    }

    /**
     * Order matters only in that drawTopBar restores the full-screen clip before the score and
     * timer draw.
     */
    private void drawHud(Graphics graphics) {
        drawTopBar(graphics); // 血条
        drawScore(graphics); // 画分数
        drawTimer(graphics); // 画时间
    }

    /**
     * Draws up to three level rows inside a clipped window and then scrolls it with the up/down or
     * 2/8 keys. Row heights are measured and cached the first time each row is drawn, so the total
     * and the scroll range settle after that frame.
     */
    private void drawItemList(Graphics graphics, int x, int y) {
        int totalHeight = 0;
        if (rowHeights == null) {
            // One cached height per suit kind, the index that SUIT_PARAMS gives.
            rowHeights = new int[6];
        }
        setClipArea(graphics, x - 22, y - 92);
        for (int i = 0; i < 3; i++) {
            // With MapState.filterItems set, index 3 is always hidden and the others need
            // allUnlocked or their unlocked flag. Without it, only the unlocked flag counts.
            if (MapState.filterItems ? SUIT_PARAMS[i] != 3 && (allUnlocked || unlocked[SUIT_PARAMS[i]]) : unlocked[SUIT_PARAMS[i]]) {
                int offset = 0;
                // The offset sums cached heights of all earlier rows, visible or not. A row never
                // drawn still has height 0.
                for (int j = 0; j < i; j++) {
                    offset += rowHeights[SUIT_PARAMS[j]];
                }
                int rowY = offset + scrollY;
                guiSprite.selectGroup(39 + SUIT_PARAMS[i]);
                guiSprite.updateCurrent(x + 7, y - guiSprite.getAnchorY() + rowY, 0, false);
                guiSprite.selectGroup(36);
                guiSprite.updateCurrent(x + 5 - guiSprite.getAnchorX(), y + 25 - guiSprite.getAnchorY() + rowY, 0, false);
                guiSprite.selectGroup(30 + SUIT_PARAMS[i]);
                guiSprite.updateCurrent(x + 5 - guiSprite.getAnchorX(), y + 25 - guiSprite.getAnchorY() + rowY, 0, false);
                byte upgradeLevel;
                // Maps the level index to an entry of difficulty; index 0 and unknown indices draw
                // no icons.
                switch (SUIT_PARAMS[i]) {
                    case 0:
                    default:
                        upgradeLevel = 0;
                        break;
                    case 1:
                        upgradeLevel = difficulty[2];
                        break;
                    case 2:
                        upgradeLevel = difficulty[0];
                        break;
                    case 3:
                        upgradeLevel = difficulty[3];
                        break;
                    case 4:
                        upgradeLevel = difficulty[1];
                        break;
                }
                imageBank.getImage(60);
                for (int k = 0; k < upgradeLevel; k++) {
                    graphics.drawImage(imageBank.currentImage, x + 70 + k * 20, y + 38 + rowY, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(6559242);
                graphics.setFont(GameScreen.defaultFont);
                // The wrap width mirrors the x + 7 left margin on the right, less 10 pixels.
                String[] lines = GameController.wrapText(bossMusic.getLine(SUIT_PARAMS[i]), ' ', 176 - (x + 7) * 2 - 10);
                for (int k = 0; k < lines.length; k++) {
                    graphics.drawString(lines[k], x + 7, y + 70 + rowY + (GameScreen.fontHeight + 2) * k, Graphics.TOP | Graphics.LEFT);
                }
                if (rowHeights[SUIT_PARAMS[i]] == 0) {
                    // Example: fontHeight 12 and three wrapped lines give 70 + 42 = 112, plus a
                    // 5-pixel gap except after the third row, so 117.
                    rowHeights[SUIT_PARAMS[i]] = 70 + (GameScreen.fontHeight + 2) * lines.length;
                    rowHeights[SUIT_PARAMS[i]] += i == 2 ? 0 : 5;
                }
                totalHeight += rowHeights[SUIT_PARAMS[i]];
            }
        }
        if (totalHeight > 144) {
            // The indicator position is scaled to 0..81. With total 244 and scrollY -50, it is 50
            // * 81 / 100 = 40.
            drawScrollbar(graphics, x - 22 + menuRight, y - 92 + menuBottom, Math.abs(scrollY) * 81 / (totalHeight - 144));
        }
        graphics.setClip(0, 0, 176, 208);
        switch (GameScreen.heldKey) {
            case -2:
            case 56:
                scrollY -= 5;
                // The lower bound keeps the last row at the bottom of the 144-pixel window.
                // Content shorter than the window cannot scroll at all.
                if (totalHeight + scrollY < 144) {
                    if (totalHeight < 144) {
                        scrollY = 0;
                    } else {
                        scrollY = 144 - totalHeight;
                    }
                }
                break;
            case -1:
            case 50:
                scrollY += 5;
                if (scrollY > 0) {
                    scrollY = 0;
                }
                break;
        }
    }


    /**
     * Draws image 8 centred at (88, 84), since anchor 3 centres it both ways. It then wraps and
     * draws text inside a band 105 pixels tall, starting 20 pixels below the frame top, offset
     * vertically by messageScroll.
     */
    private void drawDialog(Graphics graphics, String content) {
        paintOverlay(graphics, 50);
        imageBank.getImage(8);
        graphics.drawImage(imageBank.currentImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
        int y = 84 - (imageBank.currentImage.getHeight() >> 1);
        int x = 88 - (imageBank.currentImage.getWidth() >> 1);
        String[] lines;
        // An empty content string means the text comes from host.textData, chosen by dialogType.
        if ("".equals(content)) {
            switch (dialogType) {
                case 2:
                    // Type 2 appends requiredCost and upgradeText, and passes '|' instead of a space as
                    // the break character, so a '|' in the built string marks the break before the
                    // hint.
                    lines = GameController.wrapText(new StringBuffer().append(host.textData.getLine(dialogType)).append(requiredCost).append(" 。|").append(upgradeText).toString(),
                            '|', 176 - (x + 27) * 2 - 10);
                    break;

                case 3:
                case 21:
                case 22:
                    // Types 3, 21 and 22 put lastOptionName in front of the text line.
                    lines = GameController.wrapText(new StringBuffer().append(lastOptionName).append(host.textData.getLine(dialogType)).toString(), ' ',
                            176 - (x + 27) * 2 - 10);
                    break;

                default:
                    lines = GameController.wrapText(host.textData.getLine(dialogType), ' ', 176 - (x + 27) * 2 - 10);
                    break;
            }
        } else {
            lines = GameController.wrapText(content, ' ', 176 - (x + 27) * 2 - 10);
        }
        graphics.setColor(6559242);
        graphics.setFont(GameScreen.defaultFont);
        graphics.setClip(0, y + 20, 176, 105);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x + 27, y + 20 + messageScroll + (GameScreen.fontHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
        }
        messageHeight = lines.length * (GameScreen.fontHeight + 2);
        if (messageHeight > 105) {
            // Scroll indicator scaled to 0..73 over the overflow beyond the 105-pixel band.
            drawScrollbar(graphics, 176 - (x + 27) - 5, y + 30, Math.abs(messageScroll) * 73 / (messageHeight - 105));
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the dialog first, then host.overlay's left hint when leftHint is set and its right
     * hint when rightHint is set.
     */
    public void showDialog(Graphics graphics, String content, boolean leftHint,
                           boolean rightHint) {
        drawDialog(graphics, content);
        if (leftHint) {
            host.overlay.drawLeftHint(graphics);
        }
        // 画图标及数量、心形血量
        if (rightHint) {
            host.overlay.drawRightHint(graphics);
        }
    }

    /**
     * Draws the four-entry menu with a highlight bar 23 pixels per row, then handles the previous
     * key. Either a confirm dialog is pending (dialogShown) or the highlight moves and entries
     * activate.
     */
    private void drawMenu(Graphics graphics, int x, int y) {
        graphics.setColor(9126174);
        graphics.fillRect(x - 47, y + 5 + menuRow * 23, 94, 25);
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    imageBank.getImage(122);
                    break;

                case 1:
                    imageBank.getImage(105);
                    break;

                case 2:
                    imageBank.getImage(95);
                    break;

                case 3:
                    imageBank.getImage(102);
                    break;
            }
            graphics.drawImage(imageBank.currentImage, x - 1, y + 8 + 23 * i, Graphics.TOP | Graphics.HCENTER);
        }
        if (dialogShown) {
            showDialog(graphics, "", true, true);
            switch (GameScreen.previousKey) {
                case -7:
                    dialogShown = false;
                    break;

                // On confirm, the order is: state 2 is requested, animation and scene are reset,
                // level, map and other resources are released, and only then is loadState called.
                case -6:
                case -5:
                case 53:
                    dialogShown = false;
                    GameController.requestState(2);
                    host.resetAnimation();
                    GameScreen.stopSound();
                    unloadLevel();
                    unloadMapResources();
                    release();
                    loadState();
                    break;
            }
        } else {
            switch (GameScreen.previousKey) {
                case -6:
                case -5:
                case 53:
                    switch (menuRow) {
                        case 0:
                            host.setMenuSelection(0);
                            host.inputLocked = true;
                            break;

                        case 1:
                            host.inputLocked = true;
                            host.overlay.updateVolumeIndex();
                            host.overlay.blinkCounter = 0;
                            GameScreen.stopSound();
                            break;

                        case 2:
                            host.setMenuSelection(1);
                            host.inputLocked = true;
                            break;

                        case 3:
                            // The last entry does not act at once. It sets score 4 and raises
                            // dialogShown, so the next frames show the confirm dialog.
                            setDialogType(4);
                            dialogShown = true;
                            break;
                    }

                    break;

                case -2:
                case 56:
                    // Wraps around. For example, menuRow 3 plus down gives 4, which becomes 0.
                    menuRow++;
                    if (menuRow >= 4) {
                        menuRow -= 4;
                    }
                    break;

                case -1:
                case 50:
                    menuRow--;
                    if (menuRow < 0) {
                        menuRow += 4;
                    }
                    break;

                // Codes 65280..65283 each refer to one row. The first press moves the highlight
                // there, and a press while that row is already highlighted activates it.
                case 65280:
                    if (menuRow == 0) {
                        host.setMenuSelection(0);
                        host.inputLocked = true;
                        GameScreen.resetState();
                    } else {
                        menuRow = 0;
                    }
                    break;

                case 65281:
                    if (menuRow == 1) {
                        host.inputLocked = true;
                        host.overlay.updateVolumeIndex();
                        host.overlay.blinkCounter = 0;
                        GameScreen.stopSound();
                    } else {
                        menuRow = 1;
                    }
                    break;

                case 65282:
                    if (menuRow == 2) {
                        host.setMenuSelection(1);
                        host.inputLocked = true;
                        GameScreen.resetState();
                    } else {
                        menuRow = 2;
                    }
                    break;

                case 65283:
                    if (menuRow == 3) {
                        setDialogType(4);
                        dialogShown = true;
                        GameScreen.resetState();
                    } else {
                        menuRow = 3;
                    }
                    break;
            }
        }
    }

    /**
     * Draws the bar at (x, y), then the coin icon 5 pixels right and 35 down. The count is drawn
     * left to right from strip 63, 35 pixels further right and 5 pixels lower.
     */
    private void drawCoins(Graphics graphics, int x, int y) {
        drawBarAt(graphics, x, y);
        int dx = 5;
        int dy = 35;
        imageBank.getImage(81);
        graphics.drawImage(imageBank.currentImage, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        imageBank.getImage(63);
        drawNumber(graphics, imageBank.currentImage, coinCount, x + dx + 35,
                y + dy + 5, true);
    }

    /**
     * Draws the pause list of three entries, each with an icon and an outlined name. It then has
     * host.overlay draw its left and right hints, and shows the dialog on top while dialogShown is
     * set.
     */
    private void drawPauseMenu(Graphics graphics) {
        if (cutscene) {
            // Alternates between sprite groups 132 and 133 every two counts of lineFrames. The
            // sprite is placed 80 pixels above the player's on-screen position, posY - cameraY.
            enemySprite.selectGroup(132 + lineFrames / 2 % 2);
            enemySprite.updateCurrent(
                    126 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(),
                    player.y - map.cameraY - enemySprite.getAnchorY() - 80,
                    2, false);
        }
        imageBank.getImage(8);
        graphics.drawImage(imageBank.currentImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
        int y = 84 - (imageBank.currentImage.getHeight() >> 1);
        int x = 88 - (imageBank.currentImage.getWidth() >> 1);
        graphics.setColor(9126174);
        graphics.fillRect(x + 40, y + 15 + 19 * defaultMode, 90, 18);
        for (int i = 0; i < 3; i++) {
            switch (SUIT_PARAMS[i]) {
                case 0:
                    headImage.getImage(7);
                    break;
                case 1:
                    headImage.getImage(10);
                    break;
                case 2:
                    headImage.getImage(8);
                    break;
                case 3:
                    headImage.getImage(5);
                    break;
                case 4:
                    headImage.getImage(9);
                    break;
                case 5:
                    headImage.getImage(6);
                    break;
                default:
                    break;
            }
            graphics.drawImage(headImage.currentImage, x + 60, y + 17 + 19 * i, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(graphics, SUIT_NAMES[SUIT_PARAMS[i]], 5251084,
                    16775168, x + 60 + 20, y + 15 + 19 * i, Graphics.TOP | Graphics.LEFT);
        }
        host.overlay.drawLeftHint(graphics);
        host.overlay.drawRightHint(graphics);
        if (dialogShown) {
            switch (dialogType) {
                case 22:
                    // Only dialog type 22 asks showDialog to draw the left hint as well.
                    showDialog(graphics, "", true, true);
                    break;
                default:
                    showDialog(graphics, "", false, true);
                    break;
            }
        }
    }

    /**
     * The clip is inset horizontally by clipInsetX on both sides. Vertically it starts at clipTop
     * and stops 18 pixels short of clipBottom, with both measured from the given origin.
     */
    private void setClipArea(Graphics graphics, int x, int y) {
        graphics.setClip(x + clipInsetX, y + clipTop, clipRight - clipInsetX * 2, clipBottom - clipTop - 18);
    }

    /*
     * Draws and drives several menu screens on a 176x208 canvas: a scrollable list of 20 collectible
     * entries, world and level choice menus, and a four-row upgrade shop. Each draw method paints
     * first and then reads GameScreen.heldKey or GameScreen.previousKey to update scroll and selection
     * fields, so a key press shows up on the next frame and the methods must run once per frame.
     * drawFrame runs the shop scene in stages: a sprite walks in, a dialog plays, the upgrade panel
     * slides down, and confirming a row plays a confirmation animation. When that animation ends, the
     * upgrade is applied. Upgrade levels are kept in the static difficulty array and are paid for from
     * upgradePoints.
     */
    public ImageBin tileImages;
    public ImageBin spriteImages;
    public ImageBin iconImages;
    public ImageBin effectImages;
    public ImageBin uiImages;
    private int requiredCost;
    private String upgradeText;
    /**
     * Index of the selected shop row, 0 to 3.
     */
    private int selectedRow;
    /**
     * Cycles 0 to 3, one step per panel draw; it sets the blink of the selected row and of the
     * arrows.
     */
    private int blinkFrame;

    /**
     * Draws the 20 entries as a vertical list offset by entryScroll, then its scrollbar, then applies
     * the up or down key to the scroll for the next frame.
     */
    private void drawTextPanel(final Graphics graphics, final int x, final int y) {
        int total_height = 0;
        if (this.lineCounts == null) {
            this.lineCounts = new byte[20];
        }
        // The clip set here limits the entries and scrollbar to the panel; it is reset to the full
        // screen after the scrollbar is drawn.
        this.setClipArea(graphics, x, y);
        graphics.setColor(6559242);
        graphics.setFont(GameScreen.defaultFont);
        for (int i = 0; i < 20; ++i) {
            int space = 0;
            // Each entry's top is the sum of the heights of the entries above it: a 47-pixel
            // header, its wrapped lines at fontHeight plus 2 each, and a 5-pixel gap.
            for (int j = 0; j < i; ++j) {
                space += 47 + this.lineCounts[j] * (GameScreen.fontHeight + 2) + 5;
            }
            final int entryTop = space + this.entryScroll;
            this.guiSprite.selectGroup(36);
            this.guiSprite.updateCurrent(x + this.menuTextX - this.guiSprite.getAnchorX(), y + entryTop - this.guiSprite.getAnchorY(), 0, false);
            if (this.collected[i]) {
                this.guiSprite.selectGroup(75 + i);
                this.guiSprite.updateCurrent(x + this.menuTextX - this.guiSprite.getAnchorX(), y + entryTop - this.guiSprite.getAnchorY(), 0, false);
            }
            else {
                this.imageBank.getImage(51);
                graphics.drawImage(this.imageBank.currentImage, x + this.menuTextX + this.iconOffsetX + 5, y + entryTop + this.iconOffsetY + 1, Graphics.TOP | Graphics.LEFT);
            }
            if (this.collected[i]) {
                // Wrap width leaves the same margin on both sides plus 10 pixels: with x plus
                // menuTextX equal to 20, lines wrap at 176 - 40 - 10 = 126 pixels.
                final String[] lines = GameController.wrapText(this.endMusic.getLine(i), ' ', 176 - (x + this.menuTextX) * 2 - 10);
                for (int k = 0; k < lines.length; ++k) {
                    graphics.drawString(lines[k], x + this.menuTextX, y + entryTop + 47 + (GameScreen.fontHeight + 2) * k, Graphics.TOP | Graphics.LEFT);
                }
                if (this.lineCounts[i] == 0) {
                    this.lineCounts[i] = (byte)lines.length;
                }
            }
            // total_height is the full content height with no gap after the last entry, and it
            // drives both the scroll limits and the scrollbar.
            total_height += 47 + this.lineCounts[i] * (GameScreen.fontHeight + 2);
            if (i != 19) {
                total_height += 5;
            }
        }
        this.drawScrollbar(graphics, x + this.menuRight, y + this.menuBottom, this.entryThumbY);
        graphics.setClip(0, 0, 176, 208);
        switch (GameScreen.heldKey) {
            case -1:
            case 50: {
                // Scrolling up moves 5 pixels per frame and stops at 92, the resting top position.
                this.entryScroll += 5;
                if (this.entryScroll > 92) {
                    this.entryScroll = 92;
                }
                // Maps the scroll distance onto the 0 to 81 scrollbar range: with total_height
                // 400, the bottom offset 236 - 400 = -164 gives 256 * 81 / 256 = 81.
                this.entryThumbY = Math.abs(this.entryScroll - 92) * 81 / (total_height - 144);
                break;
            }
            case -2:
            case 56: {
                this.entryScroll -= 5;
                // Content taller than the 144-pixel view stops where its bottom meets 92 + 144 =
                // 236; content shorter than the view stays at the top.
                if (total_height + (this.entryScroll - 92) < 144) {
                    if (total_height < 144) {
                        this.entryScroll = 92;
                    }
                    else {
                        this.entryScroll = 236 - total_height;
                    }
                }
                this.entryThumbY = Math.abs(this.entryScroll - 92) * 81 / (total_height - 144);
                break;
            }
        }
    }

    /**
     * Draws the scrollbar: group 96 at (x, y) and group 97 shifted 7 pixels left and hOff plus 1
     * pixels down, so hOff moves the second piece along the bar.
     */
    public void drawScrollbar(final Graphics g, final int x, final int y, final int hOff) {
        this.guiSprite.selectGroup(96);
        this.guiSprite.updateCurrent(x, y, 0, false);
        this.guiSprite.selectGroup(97);
        this.guiSprite.updateCurrent(x - 7, y + 1 + hOff, 0, false);
    }

    /**
     * Draws the world menu: a panel image centred at (88, 84), a highlight bar behind the current
     * world, three world images 28 pixels apart, and the controller's overlay last so it covers
     * the menu.
     */
    private void drawSelector(final Graphics g) {
        this.host.setBackground();
        this.imageBank.getImage(8);
        g.drawImage(this.imageBank.currentImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
        final int menu_top = 84 - (this.imageBank.currentImage.getHeight() >> 1);
        g.setColor(9126174);
        // The highlight starts 5 pixels above the first row and moves down 28 pixels per world,
        // matching the images below.
        g.fillRect(58, menu_top + 20 - 5 + this.world * 28, 60, 28);
        this.imageBank.getImage(103);
        g.drawImage(this.imageBank.currentImage, 88, menu_top + 20, Graphics.TOP | Graphics.HCENTER);
        this.imageBank.getImage(106);
        g.drawImage(this.imageBank.currentImage, 88, menu_top + 48, Graphics.TOP | Graphics.HCENTER);
        this.imageBank.getImage(107);
        g.drawImage(this.imageBank.currentImage, 88, menu_top + 76, Graphics.TOP | Graphics.HCENTER);
        this.host.overlay.drawLeftHint(g);
        this.host.overlay.drawRightHint(g);
    }

    /**
     * Draws the four level names of the current world, 22 pixels apart, with a highlight behind
     * the current level; unless MapState.levelsUnlocked is set, some names are replaced by the
     * locked label.
     */
    private void drawChapterMenu(final Graphics g) {
        final String locked = "锁定";
        this.host.setBackground();
        this.imageBank.getImage(8);
        g.drawImage(this.imageBank.currentImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
        final int menu_top = 84 - (this.imageBank.currentImage.getHeight() >> 1);
        for (int i = 0; i < 4; ++i) {
            final String levelName = "第 " + (i + 1) + " 关";
            if (i == this.level) {
                g.setColor(9126174);
                g.fillRect(58, menu_top + 20 + 22 * i - 3, 60, 25);
            }
            if (MapState.levelsUnlocked) {
                this.drawOutlinedText(g, levelName, 5251084, 16775168, 88, menu_top + 20 + 22 * i, Graphics.TOP | Graphics.HCENTER);
            }
            else if (this.world <= this.reachedWorld) {
                if (this.world == this.reachedWorld) {
                    if (i > this.reachedLevel) {
                        this.drawOutlinedText(g, locked, 5251084, 16775168, 88, menu_top + 20 + 22 * i, Graphics.TOP | Graphics.HCENTER);
                    }
                    else if (i == this.reachedLevel) {
                        this.drawOutlinedText(g, levelName, 5251084, 16775168, 88, menu_top + 20 + 22 * i, Graphics.TOP | Graphics.HCENTER);
                    }
                    else {
                        this.drawOutlinedText(g, levelName, 5251084, 16775168, 88, menu_top + 20 + 22 * i, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                else {
                    this.drawOutlinedText(g, levelName, 5251084, 16775168, 88, menu_top + 20 + 22 * i, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else {
                this.drawOutlinedText(g, locked, 5251084, 16775168, 88, menu_top + 20 + 22 * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
        this.host.overlay.drawLeftHint(g);
        this.host.overlay.drawRightHint(g);
    }

    /**
     * Draws text in borderColor shifted one pixel left, right, down and up, then in textColor at
     * the exact spot, so a one-pixel outline surrounds the text.
     */
    public void drawOutlinedText(final Graphics g, final String text, final int borderColor, final int textColor, final int x, final int y, final int anchor) {
        g.setColor(borderColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the shop panel at (x, y): up to three visible rows 45 pixels apart starting at
     * firstRow, each with a frame, an item icon or placeholder, and three level pips, then scroll
     * arrows, two bar images and the upgradePoints count.
     */
    private void drawUpgradePanel(final Graphics graphics, final int x, final int y) {
        // The clip starts 26 pixels below the panel top, so rows scrolled above or below the
        // window are cut off.
        graphics.setClip(x, y + 26, 198, 139);
        this.guiSprite.selectGroup(10);
        this.guiSprite.updateCurrent(x + this.listX, y + this.listY, 0, false);
        for (int i = this.firstRow; i < 4; ++i) {
            if (i == this.selectedRow) {
                // The selected row changes between groups 37 and 38 every two frames, since
                // blinkFrame runs 0 to 3.
                this.guiSprite.selectGroup((this.blinkFrame / 2 % 2 == 0) ? 37 : 38);
                this.guiSprite.updateCurrent(x + this.itemX - this.guiSprite.getAnchorX(), y + this.rowTopY + (i - this.firstRow) * 45 - this.guiSprite.getAnchorY(), 0, false);
                this.imageBank.getImage(36);
            }
            else {
                this.guiSprite.selectGroup(36);
                this.guiSprite.updateCurrent(x + this.itemX, y + this.rowTopY + (i - this.firstRow) * 45, 0, false);
            }
            switch (i) {
                case 0: {
                    // Rows 0 to 2 also show their icon when MapState.itemsUnlocked is set; row 3
                    // shows its icon only from its own flag.
                    if (MapState.itemsUnlocked || this.unlocked[2]) {
                        this.guiSprite.selectGroup(32);
                        this.guiSprite.updateCurrent(x + this.itemX - this.guiSprite.getAnchorX(), y + this.rowTopY + (i - this.firstRow) * 45 - this.guiSprite.getAnchorY(), 0, false);
                        break;
                    }
                    this.imageBank.getImage(51);
                    graphics.drawImage(this.imageBank.currentImage, x + this.itemX + this.iconOffsetX + 5, y + this.rowTopY + (i - this.firstRow) * 45 + this.iconOffsetY + 1, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1: {
                    if (MapState.itemsUnlocked || this.unlocked[4]) {
                        this.guiSprite.selectGroup(34);
                        this.guiSprite.updateCurrent(x + this.itemX - this.guiSprite.getAnchorX(), y + this.rowTopY + (i - this.firstRow) * 45 - this.guiSprite.getAnchorY(), 0, false);
                        break;
                    }
                    this.imageBank.getImage(51);
                    graphics.drawImage(this.imageBank.currentImage, x + this.itemX + this.iconOffsetX + 5, y + this.rowTopY + (i - this.firstRow) * 45 + this.iconOffsetY + 1, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 2: {
                    if (MapState.itemsUnlocked || this.unlocked[1]) {
                        this.guiSprite.selectGroup(31);
                        this.guiSprite.updateCurrent(x + this.itemX - this.guiSprite.getAnchorX(), y + this.rowTopY + (i - this.firstRow) * 45 - this.guiSprite.getAnchorY(), 0, false);
                        break;
                    }
                    this.imageBank.getImage(51);
                    graphics.drawImage(this.imageBank.currentImage, x + this.itemX + this.iconOffsetX + 5, y + this.rowTopY + (i - this.firstRow) * 45 + this.iconOffsetY + 1, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 3: {
                    if (this.unlocked[3]) {
                        this.guiSprite.selectGroup(33);
                        this.guiSprite.updateCurrent(x + this.itemX - this.guiSprite.getAnchorX(), y + this.rowTopY + (i - this.firstRow) * 45 - this.guiSprite.getAnchorY(), 0, false);
                        break;
                    }
                    this.imageBank.getImage(51);
                    graphics.drawImage(this.imageBank.currentImage, x + this.itemX + this.iconOffsetX + 5, y + this.rowTopY + (i - this.firstRow) * 45 + this.iconOffsetY + 1, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
            for (int j = 0; j < 3; ++j) {
                // Pips below the row's level use image 60 and the rest use image 61; for example,
                // level 2 fills the first two of the three pips.
                if (j < GameCanvas.difficulty[i]) {
                    this.imageBank.getImage(60);
                    graphics.drawImage(this.imageBank.currentImage, x + this.pipX + j * 20, y + this.pipY + (i - this.firstRow) * 45, Graphics.TOP | Graphics.LEFT);
                    // The flash runs images 45 to 49 over the newest pip of the selected row, one
                    // per frame, and then clears pipFlash.
                    if (this.pipFlash && i == this.selectedRow && j == GameCanvas.difficulty[i] - 1) {
                        this.imageBank.getImage(45 + this.pipFlashFrame);
                        graphics.drawImage(this.imageBank.currentImage, x + this.pipX + j * 20 + 8, y + this.pipY + (i - this.firstRow) * 45 + 7, Graphics.VCENTER | Graphics.HCENTER);
                        ++this.pipFlashFrame;
                        if (this.pipFlashFrame >= 5) {
                            this.pipFlashFrame = 0;
                            this.pipFlash = false;
                        }
                    }
                }
                else {
                    this.imageBank.getImage(61);
                    graphics.drawImage(this.imageBank.currentImage, x + this.pipX + j * 20, y + this.pipY + (i - this.firstRow) * 45, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        this.imageBank.getImage(36);
        // On blink frame 2 the two arrows, the second a rotated copy of image 36, each move one
        // pixel outward.
        if (this.blinkFrame == 2) {
            graphics.drawImage(this.imageBank.currentImage, x + this.arrowX, y + this.arrowY - 1, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawRotatedImage(this.imageBank.currentImage, x + this.arrowX, y + this.arrowBaseY + 1, Graphics.TOP | Graphics.LEFT, 3);
        }
        else {
            graphics.drawImage(this.imageBank.currentImage, x + this.arrowX, y + this.arrowY, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawRotatedImage(this.imageBank.currentImage, x + this.arrowX, y + this.arrowBaseY, Graphics.TOP | Graphics.LEFT, 3);
        }
        // Clipping is reset before the bar and count are drawn, because they lie outside the row
        // window.
        graphics.setClip(0, 0, 176, 208);
        this.imageBank.getImage(80);
        graphics.drawImage(this.imageBank.currentImage, x + this.pointsBarX, y + this.pointsBarY, Graphics.TOP | Graphics.LEFT);
        this.imageBank.getImage(86);
        graphics.drawImage(this.imageBank.currentImage, x + 28 + this.pointsBarX, y + this.pointsBarY, Graphics.TOP | Graphics.LEFT);
        this.imageBank.getImage(63);
        drawNumber(graphics, this.imageBank.currentImage, this.upgradePoints, x + this.pointsBarX + 80, y + this.pointsBarY + 5, true);
        ++this.blinkFrame;
        this.blinkFrame %= 4;
    }

    /**
     * Runs the shop scene each frame: paints the sprites, slides in the upgrade panel, walks the
     * sprite in and shows the dialog, runs the confirmation animation and purchase, shows any
     * message box, and then handles the last key.
     */
    private void drawFrame(final Graphics g) {
        this.mainGroup.paintAll();
        if (this.shopOpen) {
            this.guiSprite.selectGroup(118);
            // The panel starts one frame height above the screen and moves down 20 pixels per
            // panelSlideStep step; its clip hides the top 13 pixels of the frame.
            final int panelLeft = 88 - this.guiSprite.getAnchorX();
            final int panelStartTop = -this.guiSprite.getFrameHeight();
            g.setClip(panelLeft, panelStartTop + this.panelSlideStep * 20 + 13, this.guiSprite.getFrameWidth(), this.guiSprite.getFrameHeight() - 13);
            this.guiSprite.updateCurrent(panelLeft, panelStartTop + this.panelSlideStep * 20, 0, false);
            g.setClip(0, 0, 176, 208);
            this.drawUpgradePanel(g, panelLeft, panelStartTop + this.panelSlideStep * 20);
            // Sliding stops once the panel top reaches y 30; after that, the hint text is drawn
            // with a one-pixel outline like drawOutlinedText.
            if (panelStartTop + this.panelSlideStep * 20 < 30) {
                ++this.panelSlideStep;
            }
            else {
                g.setFont(GameScreen.defaultFont);
                g.setColor(1329533);
                g.drawString("按【确定】进行升级", 87, 5, Graphics.TOP | Graphics.HCENTER);
                g.drawString("按【确定】进行升级", 89, 5, Graphics.TOP | Graphics.HCENTER);
                g.drawString("按【确定】进行升级", 88, 6, Graphics.TOP | Graphics.HCENTER);
                g.drawString("按【确定】进行升级", 88, 4, Graphics.TOP | Graphics.HCENTER);
                g.setColor(3995903);
                g.drawString("按【确定】进行升级", 88, 5, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The arrow indicator changes between groups 132 and 133 every two frames and is placed
        // from the bottom-right corner inward by arrowInsetRight and arrowInsetBottom.
        this.enemySprite.selectGroup(132 + this.arrowBlink / 2 % 2);
        this.enemySprite.updateCurrent(176 - this.arrowInsetRight + this.enemySprite.getAnchorX() - this.enemySprite.getFrameWidth(), 208 - this.arrowInsetBottom - this.enemySprite.getAnchorY(), 2, false);
        ++this.arrowBlink;
        this.arrowBlink %= 4;
        // The walker moves 5 pixels per frame through groups 34 to 39; once its x reaches 10 it
        // switches to group 5, and the dialog countdown starts once.
        if (this.walkerStartX + this.walkStep * 5 - this.roleSprite.getAnchorX() >= 10) {
            this.roleSprite.selectGroup(5);
            if (!this.walkerArrived) {
                this.walkerArrived = true;
                this.dialogSlideSpeed = 5;
            }
        }
        else {
            this.roleSprite.selectGroup(34 + this.walkStep % 6);
            ++this.walkStep;
        }
        this.roleSprite.updateCurrent(this.walkerStartX + this.walkStep * 5 - this.roleSprite.getAnchorX(), 208 - this.walkerBottom - this.roleSprite.getAnchorY(), 0, false);
        if (this.walkerArrived) {
            // dialogFinished is cleared here, so the shop opens only once per entry.
            if (this.dialogFinished) {
                this.dialogFinished = false;
                this.dialogSlideSpeed = -5;
                this.shopOpen = true;
            }
            if (this.shopOpen && this.dialogSlideSpeed == 0) {
                this.dialogTextY = 0;
                this.lineIndex = 0;
            }
            else {
                this.paintDialog(g, "s:对自己的能力不满意了吗？我可以帮助你提升你的能力。");
            }
        }
        if (this.shopOpen) {
            this.host.overlay.drawLeftHint(g);
            this.host.overlay.drawRightHint(g);
        }
        if (this.confirmRunning) {
            this.paintOverlay(g, 50);
            this.guiSprite.selectGroup(9);
            // The confirmation sprite moves 73 pixels per step (219 / 3): steps 0, 1, 2 and 3 put
            // it at -98, -25, 48 and 121, and it waits at 3.
            this.guiSprite.updateCurrent(-98 + this.confirmStep * 219 / 3 - this.guiSprite.getAnchorX(), 104 - this.guiSprite.getAnchorY(), 0, false);
            if (this.confirmStep != 3) {
                ++this.confirmStep;
            }
            // After the answer moves confirmStep to 4, two more frames take it off screen, and at 6
            // the animation ends.
            if (this.confirmStep >= 6) {
                this.confirmRunning = false;
                // Apply the confirmed upgrade: each level costs more than the last
                if (this.confirmAccepted && GameCanvas.difficulty[this.selectedRow] < 3) {
                    // The cost is checked again here, and upgradePoints is only taken when it still
                    // covers the price.
                    switch (GameCanvas.difficulty[this.selectedRow]) {
                        case 0: {
                            if (this.upgradePoints >= 500) {
                                ++GameCanvas.difficulty[this.selectedRow];
                                this.pipFlash = true;
                                this.upgradePoints -= 500;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.upgradePoints >= 1000) {
                                ++GameCanvas.difficulty[this.selectedRow];
                                this.pipFlash = true;
                                this.upgradePoints -= 1000;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.upgradePoints >= 2000) {
                                ++GameCanvas.difficulty[this.selectedRow];
                                this.pipFlash = true;
                                this.upgradePoints -= 2000;
                                break;
                            }
                            break;
                        }
                    }
                    this.saveState();
                }
            }
        }
        if (this.dialogShown) {
            // The message box scrolls in 5-pixel steps between -25 at the top and 105 minus the
            // text height minus 25 at the bottom; for a text height of 200, that lower limit is
            // -120.
            this.showDialog(g, "", false, true);
            switch (GameScreen.heldKey) {
                case -2:
                case 56: {
                    this.messageScroll -= 5;
                    if (this.messageScroll + 25 + this.messageHeight < 105) {
                        this.messageScroll = 105 - this.messageHeight - 25;
                        break;
                    }
                    break;
                }
                case -1:
                case 50: {
                    this.messageScroll += 5;
                    if (this.messageScroll > -25) {
                        this.messageScroll = -25;
                        break;
                    }
                    break;
                }
                // Closing the box resets its scroll to the top, so the next message opens at its
                // start.
                case -7: {
                    this.dialogShown = false;
                    this.messageScroll = -25;
                    break;
                }
            }
            // Returning here keeps shop keys from acting while a message is open.
            return;
        }
        switch (GameScreen.previousKey) {
            case -6:
            case -5:
            case 53: {
                // Confirming works only when the panel has reached panelSlideStep 13, and starts a purchase
                // only when no confirmation animation is running.
                if (this.shopOpen && this.panelSlideStep == 13) {
                    if (!this.confirmRunning) {
                        if (GameCanvas.difficulty[this.selectedRow] < 3) {
                            int suitIndex = 0;
                            // Each row is mapped to its unlock index (0 to 2, 1 to 4, 2 to 1, 3 to
                            // 3), the same mapping drawUpgradePanel uses for row icons.
                            switch (this.selectedRow) {
                                case 0: {
                                    suitIndex = 2;
                                    this.lastOptionName = GameCanvas.SUIT_NAMES[suitIndex];
                                    break;
                                }
                                case 1: {
                                    suitIndex = 4;
                                    this.lastOptionName = GameCanvas.SUIT_NAMES[suitIndex];
                                    break;
                                }
                                case 2: {
                                    suitIndex = 1;
                                    this.lastOptionName = GameCanvas.SUIT_NAMES[suitIndex];
                                    break;
                                }
                                case 3: {
                                    suitIndex = 3;
                                    this.lastOptionName = GameCanvas.SUIT_NAMES[suitIndex];
                                    break;
                                }
                            }
                            // With MapState.itemsUnlocked set, a row is allowed when
                            // MapState.levelsUnlocked is false, or when it is not index 3 and
                            // either allUnlocked or its own flag is set; otherwise only its own
                            // flag counts.
                            if (MapState.itemsUnlocked ? (!MapState.levelsUnlocked || (suitIndex != 3 && (this.allUnlocked || this.unlocked[suitIndex]))) : this.unlocked[suitIndex]) {
                                switch (GameCanvas.difficulty[this.selectedRow]) {
                                    case 0: {
                                        if (this.upgradePoints >= 500) {
                                            this.confirmStep = 0;
                                            this.confirmRunning = true;
                                            break;
                                        }
                                        this.requiredCost = 500;
                                        this.upgradeText = this.host.textData.getLine(5 + this.selectedRow * 3);
                                        this.setDialogType(2);
                                        this.dialogShown = true;
                                        break;
                                    }
                                    case 1: {
                                        if (this.upgradePoints >= 1000) {
                                            this.confirmStep = 0;
                                            this.confirmRunning = true;
                                            break;
                                        }
                                        this.requiredCost = 1000;
                                        this.upgradeText = this.host.textData.getLine(6 + this.selectedRow * 3);
                                        this.setDialogType(2);
                                        this.dialogShown = true;
                                        break;
                                    }
                                    case 2: {
                                        if (this.upgradePoints >= 2000) {
                                            this.confirmStep = 0;
                                            this.confirmRunning = true;
                                            break;
                                        }
                                        this.requiredCost = 2000;
                                        this.upgradeText = this.host.textData.getLine(7 + this.selectedRow * 3);
                                        this.setDialogType(2);
                                        this.dialogShown = true;
                                        break;
                                    }
                                }
                            }
                            else {
                                // The row name is made non-null before the locked-item message is
                                // opened.
                                if (this.lastOptionName == null) {
                                    this.lastOptionName = "";
                                }
                                this.setDialogType(3);
                                this.dialogShown = true;
                            }
                        }
                    }
                    else if (this.confirmStep == 3) {
                        ++this.confirmStep;
                        this.confirmAccepted = true;
                    }
                }
                break;
            }
            case -7: {
                if (this.shopOpen) {
                    // During a confirmation, the cancel key only answers the waiting step;
                    // otherwise it leaves the shop, resetting the slide, walk and scene flags
                    // before unloading the map and level resources.
                    if (this.confirmRunning) {
                        if (this.confirmStep == 3) {
                            ++this.confirmStep;
                            this.confirmAccepted = false;
                        }
                        break;
                    }
                    this.requestState(4);
                    this.advanceState();
                    this.walkStep = 0;
                    this.panelSlideStep = 0;
                    this.walkerArrived = false;
                    this.shopOpen = false;
                    this.unloadMapResources();
                    this.release();
                    this.unloadLevel();
                    break;
                }
                break;
            }
            case -2:
            case 56: {
                if (this.shopOpen) {
                    // Moving down from row 3 wraps to row 0 and the top of the list; otherwise the
                    // window moves once the selection passes its third row.
                    ++this.selectedRow;
                    if (this.selectedRow >= 4) {
                        this.selectedRow -= 4;
                        this.firstRow = 0;
                    }
                    if (this.selectedRow > this.firstRow + 2) {
                        ++this.firstRow;
                    }
                    break;
                }
                break;
            }
            case -1:
            case 50: {
                if (this.shopOpen) {
                    // Moving up from row 0 wraps to row 3 and shows rows 1 to 3; otherwise the
                    // window moves up when the selection goes above it.
                    --this.selectedRow;
                    if (this.selectedRow < 0) {
                        this.selectedRow += 4;
                        this.firstRow = this.selectedRow - 2;
                    }
                    if (this.selectedRow < this.firstRow) {
                        --this.firstRow;
                    }
                    break;
                }
                break;
            }
        }
    }

    /*
     * Draws several screens of the game on a fixed 176 by 208 canvas: a tabbed panel, a sliding
     * banner, a rating and tally panel, and a speech dialog that slides open and pages through wrapped
     * text. Each paint method picks pictures from imageBank by index and then reads
     * imageBank.currentImage, so every draw must come right after its own getImage call. Frame
     * counters such as animPhase, heartFrame, dialogTick, dialogSlideY and lineIndex advance inside the
     * paint methods themselves, so each call moves its animation one step. Most screens finish by
     * drawing the controller's overlay on top.
     */
  
  /**
   * With input locked, this draws only the overlay (menuRow 1) or the help screen and returns.
   * Otherwise the panel image is centered at (88,84), and panelTop and panelLeft are worked out
   * as its top and left edges so tab content follows the image size. For example, a 120
   * by 100 image gives panelTop = 34 and panelLeft = 28.
   */
  private void paintPanel(Graphics graphics)
  {
    if (this.host.inputLocked)
    {
      if (this.menuRow == 1) {
        this.host.overlay.drawSoundSetting(graphics);
      } else {
        this.host.drawHelp(graphics);
      }
      return;
    }
    int panelTop;
    int panelLeft;
    this.host.setBackground();
    this.imageBank.getImage(8);
    graphics.drawImage(this.imageBank.currentImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
    // Anchor 3 centers the image, so half its height back from 84 is its top edge.
    panelTop = 84 - (this.imageBank.currentImage.getHeight() >> 1);
    panelLeft = 88 - (this.imageBank.currentImage.getWidth() >> 1);
    this.host.drawSideMarkers(21, panelTop + 17);
    // frameIndex picks the tab: a title image from index 98 to 101, anchored horizontally centered
    // at the top (17), then that tab's content. Any other value draws only the frame below.
    switch (this.frameIndex)
    {
    case 0: 
      this.imageBank.getImage(98);
      graphics.drawImage(this.imageBank.currentImage, 88, panelTop + 17, Graphics.TOP | Graphics.HCENTER);
      drawCoins(graphics, panelLeft + 27, panelTop + 40);
      break;
    case 1: 
      this.imageBank.getImage(101);
      graphics.drawImage(this.imageBank.currentImage, 88, panelTop + 17, Graphics.TOP | Graphics.HCENTER);
      drawMenu(graphics, 88, panelTop + 40);
      break;
    case 2: 
      this.imageBank.getImage(100);
      graphics.drawImage(this.imageBank.currentImage, 88, panelTop + 17, Graphics.TOP | Graphics.HCENTER);
      drawTextPanel(graphics, 21, 27);
      break;
    case 3: 
      this.imageBank.getImage(99);
      graphics.drawImage(this.imageBank.currentImage, 88, panelTop + 17, Graphics.TOP | Graphics.HCENTER);
      drawItemList(graphics, 43, 119);
      break;
    }
    // Only the menu tab gets the left hint. The right hint is drawn on every tab, last, so it sits
    // above the tab content.
    if (this.frameIndex == 1) {
      this.host.overlay.drawLeftHint(graphics);
    }
    this.host.overlay.drawRightHint(graphics);
  }
  
  /**
   * bannerIndex picks banner image 111 or 112, and any other value keeps the previous bannerImage.
   * animPhase then steps a state machine: slide in, a short shake, a hold, and slide out, one step
   * per call.
   */
  private void paintAnimation(Graphics graphics, int bannerIndex)
  {
    switch (bannerIndex)
    {
    case 0: 
      this.imageBank.getImage(111);
      this.bannerImage = this.imageBank.currentImage;
      break;
    case 1: 
      this.imageBank.getImage(112);
      this.bannerImage = this.imageBank.currentImage;
      break;
    }
    switch (this.animPhase)
    {
    case 0: 
      // bannerStep runs 0 to 3, so integer division moves the banner left by 0, 66, 132 and 198
      // pixels from animStartX.
      paintSprite(graphics, this.animStartX - 198 * this.bannerStep / 3, this.bannerY, this.bannerImage, this.animOffX, this.animOffY, false);
      this.bannerStep += 1;
      if (this.bannerStep > 3)
      {
        this.bannerStep = 0;
        this.animPhase += 1;
      }
      break;
    case 1: 
      // Phases 1, 2 and 4 last one frame each and shift the inner image by -12, then +5, which
      // makes the shake.
      paintSprite(graphics, 93, this.bannerY, this.bannerImage, this.animOffX - 12, this.animOffY, false);
      this.animPhase += 1;
      break;
    case 2: 
    case 4: 
      paintSprite(graphics, 88, this.bannerY, this.bannerImage, this.animOffX + 5, this.animOffY, false);
      this.animPhase += 1;
      break;
    // The hold lasts five calls, while bannerStep runs 0 to 4.
    case 3: 
      paintSprite(graphics, 88, this.bannerY, this.bannerImage, this.animOffX, this.animOffY, false);
      this.bannerStep += 1;
      if (this.bannerStep > 4)
      {
        this.bannerStep = 0;
        this.animPhase += 1;
      }
      break;
    case 5: 
      // The slide out starts at x 88 and steps through 88, 16, -56 and -128, leaving the screen.
      paintSprite(graphics, 88 - 216 * this.bannerStep / 3, this.bannerY, this.bannerImage, this.animOffX + 5, this.animOffY, false);
      this.bannerStep += 1;
      if (this.bannerStep > 3)
      {
        // Resetting both counters lets the next run start from phase 0. animating false and
        // animDone true report that the run has finished.
        this.animPhase = 0;
        this.bannerStep = 0;
        this.animating = false;
        this.animDone = true;
        if (this.map.loaded) {
          if (this.world == 0) {
            if ((this.level == 0) && (!this.map.visited[0])) {}
          }
        }
        // Only banner 0 calls clearCache on the image bank when it ends.
        if ((bannerIndex == 0) && (this.imageBank != null)) {
          this.imageBank.clearCache();
        }
      }
      break;
    }
  }
  
  /**
   * Draws panel 89 centered at (88,104) and icon 113, then effect group 59 - bestScoreCur, so
   * ratings 0 to 3 map to groups 59 down to 56. updateRating must have set bestScoreCur first.
   */
  private void paintStatus(Graphics graphics)
  {
    this.imageBank.getImage(89);
    graphics.drawImage(this.imageBank.currentImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
    int panelTop = 104 - (this.imageBank.currentImage.getHeight() >> 1);
    int panelLeft = 88 - (this.imageBank.currentImage.getWidth() >> 1);
    this.imageBank.getImage(113);
    graphics.drawImage(this.imageBank.currentImage, panelLeft + 30, 104, Graphics.VCENTER | Graphics.HCENTER);
    this.guiSprite.selectGroup(59 - this.bestScoreCur);
    this.guiSprite.updateCurrent(panelLeft + 65, panelTop + 28, 0, false);
    this.host.overlay.drawLeftHint(graphics);
  }
  
  /**
   * Rows are rowGap = 20 pixels apart and offset from the panel's top-left by tallyLeft and tallyTop.
   * Each row draws label 82 + i, then a number placed after the label width plus a 5 pixel gap:
   * stageScore on row 0 and coinCount on row 1.
   */
  private void paintBars(Graphics graphics, int numberOffset)
  {
    int rowGap = 20;
    this.imageBank.getImage(89);
    graphics.drawImage(this.imageBank.currentImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
    int panelTop = 104 - (this.imageBank.currentImage.getHeight() >> 1);
    int panelLeft = 88 - (this.imageBank.currentImage.getWidth() >> 1);
    for (int i = 0; i < 2; i++)
    {
      this.imageBank.getImage(82 + i);
      graphics.drawImage(this.imageBank.currentImage, panelLeft + this.tallyLeft, panelTop + this.tallyTop + rowGap * i, Graphics.TOP | Graphics.LEFT);
      // numberOffset is reused as the number's x offset from the row start.
      numberOffset = this.imageBank.currentImage.getWidth() + 5;
      switch (i)
      {
      case 2: 
        this.imageBank.getImage(86);
        graphics.drawImage(this.imageBank.currentImage, panelLeft + 55 + this.tallyLeft, panelTop + this.tallyTop + rowGap * i, Graphics.TOP | Graphics.LEFT);
        numberOffset += 48;
        break;
      case 3: 
        this.imageBank.getImage(86);
        graphics.drawImage(this.imageBank.currentImage, panelLeft + 41 + this.tallyLeft, panelTop + this.tallyTop + rowGap * i, Graphics.TOP | Graphics.LEFT);
        numberOffset += 48;
      }
      this.imageBank.getImage(63);
      switch (i)
      {
      case 0: 
        drawNumber(graphics, this.imageBank.currentImage, this.stageScore, panelLeft + this.tallyLeft + numberOffset, panelTop + this.tallyTop + rowGap * i + 3, true);
        break;
      case 1: 
        drawNumber(graphics, this.imageBank.currentImage, this.coinCount, panelLeft + this.tallyLeft + numberOffset, panelTop + this.tallyTop + rowGap * i + 3, true);
        break;
      case 2: 
        drawNumber(graphics, this.imageBank.currentImage, this.finalScore, panelLeft + this.tallyLeft + numberOffset, panelTop + this.tallyTop + rowGap * i + 4, true);
        break;
      case 3: 
        drawNumber(graphics, this.imageBank.currentImage, this.upgradePoints, panelLeft + this.tallyLeft + numberOffset, panelTop + this.tallyTop + rowGap * i + 4, true);
      }
    }
    // While heartShowing is set, frames 45 to 49 play one per call. After the fifth frame the
    // heart hides, resultPage rises by one and tallyStageScore runs once.
    if (this.heartShowing)
    {
      this.imageBank.getImage(45 + this.heartFrame);
      graphics.drawImage(this.imageBank.currentImage, panelLeft + this.tallyLeft + 80, panelTop + this.tallyTop + rowGap * 1 - 5, Graphics.VCENTER | Graphics.HCENTER);
      this.heartFrame += 1;
      if (this.heartFrame > 4)
      {
        this.heartFrame = 0;
        this.heartShowing = false;
        this.resultPage += 1;
        tallyStageScore();
      }
    }
    this.host.overlay.drawLeftHint(graphics);
  }
  
  /**
   * Every part is anchored horizontally centered at the top (17), so centerX is the center x.
   * The base image 87 goes 20 pixels below topY, image 6 goes at topY, and the given
   * image goes on the base shifted by (innerOffsetX, innerOffsetY).
   */
  private void paintSprite(Graphics graphics, int centerX, int topY, Image innerImage, int innerOffsetX, int innerOffsetY, boolean paramBoolean)
  {
    this.imageBank.getImage(87);
    graphics.drawImage(this.imageBank.currentImage, centerX, topY + 20, Graphics.TOP | Graphics.HCENTER);
    this.imageBank.getImage(6);
    graphics.drawImage(this.imageBank.currentImage, centerX, topY, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(innerImage, centerX + innerOffsetX, topY + 20 + innerOffsetY, Graphics.TOP | Graphics.HCENTER);
  }
  
  /**
   * Sums three parts, each scaled to 1000: stageScore out of 20000, secondsLeft out of 200, and a 1000 bonus
   * when deathCount is not positive. The sum is divided by 30. Example: stageScore 10000 gives 500, secondsLeft 100
   * gives 500, deathCount 0 gives 1000, and 2000/30 = 66, which is rating 2. A full 3000 gives 100.
   */
  private void updateRating()
  {
    int percent = (this.stageScore * 1000 / 20000 + this.secondsLeft * 1000 / 200 + (this.deathCount > 0 ? 0 : 1000)) / 30;
    if (percent >= 80) {
      this.bestScoreCur = 3;
    } else if (percent >= 60) {
      this.bestScoreCur = 2;
    } else if (percent >= 20) {
      this.bestScoreCur = 1;
    } else {
      this.bestScoreCur = 0;
    }
  }
  
  /**
   * Rolls 0 to 4 set up type 76 at (effectX, effectY), rolls 5 to 19 set up type 75, and any
   * other roll does nothing. An existing healDrop is changed only while its spawned flag is false.
   */
  private void spawnHealDrop(int effectX, int effectY)
  {
    int roll = randomPercent();
    if ((roll >= 0) && (roll < 5)) {
      if (this.healDrop != null)
      {
        if (!this.healDrop.spawned)
        {
          this.healDrop.setType(76);
          this.healDrop.x = effectX;
          this.healDrop.y = effectY;
          this.healDrop.state = 0;
          // updateSize runs after setType and before setBounds reads width, height and offsets.
          // The bounds' top-left is the position minus the offsets.
          this.healDrop.updateSize();
          this.healDrop.setHitBox(this.healDrop.x - this.healDrop.offsetX, this.healDrop.y - this.healDrop.offsetY, this.healDrop.width, this.healDrop.height);
          this.healDrop.spawned = true;
        }
      }
      else
      {
        // With no boss yet, a new Enemy gets the same setup.
        this.healDrop = new Enemy();
        this.healDrop.setType(76);
        this.healDrop.x = effectX;
        this.healDrop.y = effectY;
        this.healDrop.state = 0;
        this.healDrop.updateSize();
        this.healDrop.setHitBox(this.healDrop.x - this.healDrop.offsetX, this.healDrop.y - this.healDrop.offsetY, this.healDrop.width, this.healDrop.height);
        this.healDrop.spawned = true;
      }
    }
    else if ((roll >= 5) && (roll < 20)) {
      if (this.healDrop != null)
      {
        if (!this.healDrop.spawned)
        {
          this.healDrop.setType(75);
          this.healDrop.x = effectX;
          this.healDrop.y = effectY;
          this.healDrop.state = 0;
          this.healDrop.updateSize();
          this.healDrop.setHitBox(this.healDrop.x - this.healDrop.offsetX, this.healDrop.y - this.healDrop.offsetY, this.healDrop.width, this.healDrop.height);
          this.healDrop.spawned = true;
        }
      }
      else
      {
        this.healDrop = new Enemy();
        this.healDrop.setType(75);
        this.healDrop.x = effectX;
        this.healDrop.y = effectY;
        this.healDrop.state = 0;
        this.healDrop.updateSize();
        this.healDrop.setHitBox(this.healDrop.x - this.healDrop.offsetX, this.healDrop.y - this.healDrop.offsetY, this.healDrop.width, this.healDrop.height);
        this.healDrop.spawned = true;
      }
    }
  }
  
  /**
   * Levels outside 1 to 255 draw nothing, so 0 skips the fill.
   */
  private void paintOverlay(Graphics graphics, int alpha)
  {
    if ((alpha < 1) || (alpha > 255)) {
      return;
    }
    fillScreen(graphics, alpha, 7847675);
  }
  
  /**
   * Repeats the 1 to 255 guard, then passes color and alpha to
   * GraphicsUtil.fillRect over the whole 176 by 208 area.
   */
  private void fillScreen(Graphics graphics, int alpha, int color)
  {
    if ((alpha < 1) || (alpha > 255)) {
      return;
    }
    GraphicsUtil.fillRect(0, 0, 176, 208, color, alpha);
  }
  
  /**
   * The first letter picks the speaker: x is 0, s is 1 and b is 2. substring(2) drops that letter
   * and the character after it. Text with any other first letter draws nothing, but dialogTick
   * still advances.
   */
  private void paintDialog(Graphics graphics, String text)
  {
    if (text.startsWith("x"))
    {
      paintSpeaker(graphics, 0);
      paintText(graphics, text.substring(2));
    }
    else if (text.startsWith("s"))
    {
      paintSpeaker(graphics, 1);
      paintText(graphics, text.substring(2));
    }
    else if (text.startsWith("b"))
    {
      paintSpeaker(graphics, 2);
      paintText(graphics, text.substring(2));
    }
    // dialogTick cycles 0 to 3, and paintSpeaker shows the second half of image 1 only on tick 2,
    // so it changes one frame in four.
    this.dialogTick += 1;
    this.dialogTick %= 4;
  }
  
  /**
   * dialogSlideY is how far the box has slid down, and the strip above it is filled white
   * (16777215). Image 2 is drawn at the left edge and again through drawRotatedImage anchored
   * top-right at x 176. The speaker number sets where image 3 is placed.
   */
  private void paintSpeaker(Graphics graphics, int speaker)
  {
    if (this.dialogSlideY > 0)
    {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 176, this.dialogSlideY);
    }
    this.imageBank.getImage(2);
    graphics.drawImage(this.imageBank.currentImage, 0, this.dialogSlideY, Graphics.TOP | Graphics.LEFT);
    GameScreen.drawRotatedImage(this.imageBank.currentImage, 176, this.dialogSlideY, Graphics.TOP | Graphics.RIGHT, 2);
    switch (speaker)
    {
    case 0: 
      this.imageBank.getImage(3);
      graphics.drawImage(this.imageBank.currentImage, this.speakerX, this.dialogSlideY + this.speakerY, Graphics.TOP | Graphics.LEFT);
      this.imageBank.getImage(1);
      if (this.dialogTick == 2) {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 128, this.dialogSlideY, this.imageBank.currentImage.getWidth() >> 1, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      } else {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 128, this.dialogSlideY, 0, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      }
      break;
    case 1: 
      this.imageBank.getImage(3);
      GameScreen.drawRotatedImage(this.imageBank.currentImage, 176 - this.speakerX, this.dialogSlideY + this.speakerY, Graphics.TOP | Graphics.RIGHT, 2);
      this.imageBank.getImage(1);
      if (this.dialogTick == 2) {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 35, this.dialogSlideY, this.imageBank.currentImage.getWidth() >> 1, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      } else {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 35, this.dialogSlideY, 0, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      }
      break;
    case 2: 
      this.imageBank.getImage(3);
      graphics.drawImage(this.imageBank.currentImage, 88, this.dialogSlideY + this.speakerY + 9, Graphics.TOP | Graphics.RIGHT);
      GameScreen.drawRotatedImage(this.imageBank.currentImage, 88, this.dialogSlideY + this.speakerY + 9, Graphics.TOP | Graphics.LEFT, 2);
      graphics.drawImage(this.imageBank.currentImage, 27, this.dialogSlideY + this.speakerY - 3, Graphics.TOP | Graphics.RIGHT);
      graphics.drawImage(this.imageBank.currentImage, 32, this.dialogSlideY + this.speakerY + 2, Graphics.TOP | Graphics.LEFT);
      GameScreen.drawRotatedImage(this.imageBank.currentImage, 144, this.dialogSlideY + this.speakerY + 2, Graphics.TOP | Graphics.RIGHT, 2);
      GameScreen.drawRotatedImage(this.imageBank.currentImage, 149, this.dialogSlideY + this.speakerY - 3, Graphics.TOP | Graphics.LEFT, 2);
      this.imageBank.getImage(1);
      if (this.dialogTick == 2) {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 128, this.dialogSlideY, this.imageBank.currentImage.getWidth() >> 1, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      } else {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 128, this.dialogSlideY, 0, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      }
      break;
    }
    // dialogSlideY moves by dialogSlideSpeed each frame and is clamped between 0 and three line heights
    // (fontHeight + 2 each). Reaching either limit zeroes dialogSlideSpeed, which stops the motion. With
    // fontHeight 12 the limit is 42.
    this.dialogSlideY += this.dialogSlideSpeed;
    if (this.dialogSlideY > (GameScreen.fontHeight + 2) * 3)
    {
      this.dialogSlideY = ((GameScreen.fontHeight + 2) * 3);
      this.dialogSlideSpeed = 0;
    }
    else if (this.dialogSlideY < 0)
    {
      this.dialogSlideY = 0;
      this.dialogSlideSpeed = 0;
    }
  }
  
  /**
   * Text is wrapped to 176 pixels. Multi-line text is clipped to the open box, at most three lines
   * plus 2 pixels. Lines lineIndex-1 through lineIndex+2 are drawn at dialogTextY +
   * (fontHeight+2)*i, and line lineIndex-1 is drawn only while lineHeightRemain is below one line
   * height.
   */
  private void paintText(Graphics graphics, String dialogText)
  {
    String[] wrappedLines = GameController.wrapText(dialogText, ' ', 176);
    graphics.setColor(0);
    graphics.setFont(GameScreen.defaultFont);
    int i;
    if (wrappedLines.length > 1)
    {
      if (this.dialogSlideY > GameScreen.fontHeight * 3 + 2) {
        graphics.setClip(0, 0, 176, GameScreen.fontHeight * 3 + 2);
      } else {
        graphics.setClip(0, 0, 176, this.dialogSlideY);
      }
      for (i = 0; i < wrappedLines.length; i++) {
        if ((i >= this.lineIndex - 1) && ((i != this.lineIndex - 1) || (this.lineHeightRemain < GameScreen.fontHeight + 2)))
        {
          if (i > this.lineIndex + 3 - 1) {
            break;
          }
          graphics.drawString(wrappedLines[i], this.dialogTextX, this.dialogTextY + (GameScreen.fontHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    else
    {
      // A single line is drawn at the top-left with no clip and no paging offset.
      graphics.drawString(wrappedLines[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // The full-screen clip is restored so later drawing is not cut to the box.
    graphics.setClip(0, 0, 176, 208);
    // key 53 pages the text forward by three lines
    switch (GameScreen.previousKey)
    {
    case 53: 
      // Paging is ignored while the box is still sliding, that is while dialogSlideSpeed is not zero.
      if (this.dialogSlideSpeed != 0) {
        return;
      }
      this.lineIndex += 3;
      // The second test alone decides this, since lineIndex >= length also makes the first test
      // true. Example with 7 lines: lineIndex goes 0 to 3 to 6 and scrolls each time, then 9
      // reaches the end. At the end dialogFinished is set, and unless walkerArrived is set the text
      // rewinds to its first line.
      if ((this.lineIndex + 2 >= wrappedLines.length) && (this.lineIndex >= wrappedLines.length))
      {
        if (!this.walkerArrived)
        {
          this.dialogTextY = 0;
          this.lineIndex = 0;
        }
        this.dialogFinished = true;
      }
      else
      {
        // Moves the text up three line heights so the new lineIndex lines up with the top of the
        // box.
        this.dialogTextY -= (GameScreen.fontHeight + 2) * 3;
      }
      break;
    }
  }

    /*
     * Plays scripted cut-scenes one frame per call: the current line of the screenPicA script is
     * either shown as dialogue through paintDialog or run as a numbered '&' animation command, and
     * scriptLine moves to the next line once that line's frame limit, input or dialogFinished signal is
     * reached. bonusScene is tested first, then world and level, and the result picks which command
     * set applies. lineFrames counts frames within a line and is zeroed whenever scriptLine advances.
     * The scene reports back to the rest of the class through exitRequested, unlocked,
     * map.visible, world, level and the state calls. Most sprites are placed relative to the
     * player's position less the map offsets.
     */
    /**
     * Reset to 0 together with cursorRow when the &7 line of bonus scene 2 hands control back
     * through requestState(3).
     */
    private int cursorCol;

    private int cursorRow;

    /**
     * Draws one frame of the cut-scene and advances its script: reads line scriptLine, runs the branch
     * chosen by bonusScene or world and level, draws the sprites that stay on screen for ranges
     * of scriptLine, then either runs the '&' command or shows the text as dialogue. Each command ends
     * its line by zeroing lineFrames and incrementing scriptLine; dialogue ends on dialogFinished.
     * Meant to be called once per frame with scriptLine a valid line index.
     */
    private void drawScene(Graphics graphics) {
        // Read once at the top, so a line advance or skip made during this call only shows on the
        // next call.
        String text = screenPicA.getLine(scriptLine);

        // If no branch below matches, nothing is drawn and neither counter moves, so the scene
        // stays on the same frame.
        if (bonusScene == 0) {
            if (scriptLine < 13) {
                if (scriptLine != 5) {
                    // iconImage is anchored by its right edge 10 px left of the player point and
                    // bgImage by its left edge 10 px right, leaving a 20 px gap between them
                    // centred on the player.
                    graphics.drawImage(iconImage, player.x - MapState.cameraX - 10, player.y - map.cameraY, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(bgImage, player.x - MapState.cameraX + 10, player.y - map.cameraY, Graphics.LEFT | Graphics.BOTTOM);
                    roleSprite.selectGroup(5);
                    // The group's getAnchorX and getAnchorY are subtracted from the target point
                    // before updateCurrent; this pattern, with flag 0, repeats for every unflipped
                    // placement in the method.
                    roleSprite.updateCurrent(player.x - MapState.cameraX - roleSprite.getAnchorX(), player.y - map.cameraY - roleSprite.getAnchorY(), 0, false);
                }
            }
            
            if (scriptLine > 7 && scriptLine < 11) {
                enemySprite.selectGroup(54 + lineFrames / 2 % 3);
                enemySprite.updateCurrent(71 - enemySprite.getAnchorX(), 120 - enemySprite.getAnchorY(), 0, false);
            }
            
            if (scriptLine > 14 && scriptLine < 17) {
                bossData.getImage(111);
                graphics.drawImage(bossData.currentImage, player.x - MapState.cameraX, player.y - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                enemySprite.selectGroup(136 + lineFrames / 2 % 2);
                // The angle is fixed at 0, so the point does not move between frames; it is the
                // same formula &6 uses on its last frame, so the sprite stays where &6 left it.
                enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000, 2, false);
            }
            
            if (scriptLine > 18 && scriptLine != 20) {
                roleSprite.selectGroup(5);
                roleSprite.updateCurrent(player.x - MapState.cameraX - roleSprite.getAnchorX(), player.y - map.cameraY - roleSprite.getAnchorY(), 0, false);
                enemySprite.selectGroup(136 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000, 2, false);
            }
            
            // Script lines starting with '&' are animation commands, all others are dialogue.
            if (text.startsWith("&")) {
                // Three independent cycles run here on one counter, one each for iconImage,
                // bgImage and the cursor sprite, so their alternate poses fall on different
                // frames.
                if ("&1;".equals(text)) {
                    // lineFrames / 4 % 3 is 1 for counters 4-7, 16-19 and so on; those frames
                    // draw iconImage through drawRotatedImage with 2, the rest draw it plainly
                    // plus image 104 70 px up, centred over the icon's middle (half its width left
                    // of its right edge).
                    if (lineFrames / 4 % 3 == 1) {
                        GameScreen.drawRotatedImage(iconImage, player.x - MapState.cameraX - 10, player.y - map.cameraY, Graphics.RIGHT | Graphics.BOTTOM, 2);
                    } else {
                        graphics.drawImage(iconImage, player.x - MapState.cameraX - 10, player.y - map.cameraY, Graphics.RIGHT | Graphics.BOTTOM);
                        bossData.getImage(104);
                        graphics.drawImage(bossData.currentImage, player.x - MapState.cameraX - 10 - (iconImage.getWidth() >> 1), player.y - map.cameraY - 70, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    
                    // bgImage uses a 15-frame cycle (counters 10-14 give 2), so it changes pose
                    // out of step with iconImage.
                    if (lineFrames / 5 % 3 == 2) {
                        GameScreen.drawRotatedImage(bgImage, player.x - MapState.cameraX + 10, player.y - map.cameraY, Graphics.LEFT | Graphics.BOTTOM, 2);
                    } else {
                        graphics.drawImage(bgImage, player.x - MapState.cameraX + 10, player.y - map.cameraY, Graphics.LEFT | Graphics.BOTTOM);
                        bossData.getImage(104);
                        graphics.drawImage(bossData.currentImage, player.x - MapState.cameraX + 10 + (bgImage.getWidth() >> 1), player.y - map.cameraY - 70, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    
                    // The cursor cycle is 9 frames: counters 0-2, 9-11 and 18-20 draw it with flag
                    // 2 and x shifted by getAnchorX minus getFrameWidth; other frames draw it with
                    // flag 0 and image 104 at 5 px above y minus getAnchorY.
                    if (lineFrames / 3 % 3 == 0) {
                        roleSprite.selectGroup(5);
                        roleSprite.updateCurrent(player.x - MapState.cameraX + roleSprite.getAnchorX() - roleSprite.getFrameWidth(), player.y - map.cameraY - roleSprite.getAnchorY(), 2, false);
                    } else {
                        roleSprite.selectGroup(5);
                        roleSprite.updateCurrent(player.x - MapState.cameraX - roleSprite.getAnchorX(), player.y - map.cameraY - roleSprite.getAnchorY(), 0, false);
                        bossData.getImage(104);
                        graphics.drawImage(bossData.currentImage, player.x - MapState.cameraX, player.y - map.cameraY - roleSprite.getAnchorY() - 5, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    
                    // Ends at counter 21, so the line lasts 22 frames when it starts at 0 and 21
                    // when it starts at 1.
                    if (lineFrames > 20) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // The sprite moves left 10 px per frame from x 201 and cycles groups 54 to 56;
                    // on the last frame, counter 14, it is at x 61 before the group offset.
                    enemySprite.selectGroup(54 + lineFrames / 2 % 3);
                    enemySprite.updateCurrent(201 - lineFrames * 10 - enemySprite.getAnchorX(), 120 - enemySprite.getAnchorY(), 0, false);
                    
                    if(lineFrames > 13) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&3;".equals(text)) {
                    // Groups 35 to 39 cycle every two frames at fixed point 76,140; the line ends
                    // at counter 11.
                    enemySprite.selectGroup(35 + lineFrames / 2 % 5);
                    enemySprite.updateCurrent(76 - enemySprite.getAnchorX(), 140 - enemySprite.getAnchorY(), 0, false);
                    
                    if(lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // One flash cycle spans counters 0 to 12, read in pairs: 0-3 draw a button
                    // image, 6-7 and 10-11 fill the screen white, 4-5 and 8-9 draw nothing, and 12
                    // closes the cycle.
                    switch (lineFrames / 2) {
                        case 0:
                        case 1:
                            buttonImage.getImage(1 + lineFrames / 2);
                            // Counters 0-1 give image 1 and 2-3 give image 2; the x is chosen by
                            // flashCount, so each of the three cycles shows the banner at a
                            // different place along the top edge.
                            graphics.drawImage(buttonImage.currentImage, flashCount == 0 ? 80 : flashCount == 1 ? 160 : 120, 0, Graphics.TOP | Graphics.HCENTER);
                            break;
                        
                        case 3:
                            // White fill on counters 6 and 7.
                            GameScreen.fillScreen(0xffffff);
                            break;
                        
                        case 5:
                            // Second white fill on counters 10 and 11.
                            GameScreen.fillScreen(0xffffff);
                            break;
                        
                        case 6:
                            // Zeroing here and the increment after the command block make the next
                            // cycle start at counter 1, so its first button image shows for three
                            // frames, not four.
                            lineFrames = 0;
                            flashCount++;
                            
                            // After the third cycle the screen is filled black and the script
                            // moves on.
                            if (flashCount >= 3) {
                                GameScreen.fillScreen(0x00);
                                scriptLine++;
                                lineFrames = 0;
                            }
                            break;
                    }
                } else if ("&5;".equals(text)) {
                    // Keeps boss image 111 under the player and passes (12 - counter) * 8 to
                    // paintOverlay: 96 at counter 0, 8 at 11 and 0 at 12, the frame that ends the
                    // line.
                    bossData.getImage(111);
                    graphics.drawImage(bossData.currentImage, player.x - MapState.cameraX, player.y - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                    paintOverlay(graphics, (12 - lineFrames) * 8);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&6;".equals(text)) {
                    bossData.getImage(111);
                    graphics.drawImage(bossData.currentImage, player.x - MapState.cameraX, player.y - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                    // Groups 138 and 139 alternate every two frames while the sprite moves along
                    // an arc.
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    // The angle is 360 minus 15 per frame: 360 at counter 0, 180 at 12 and 0 at
                    // 24. Up to counter 12 the path has radius 60 around x 180; after that radius
                    // 30 around x 150, the centre the fixed-angle formula uses.
                    if(lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    // Ends at counter 24, when the angle is 0, so the last pose matches the
                    // fixed-angle pose drawn on later lines.
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&7;".equals(text)) {
                    // Draws the boss image and the hovering arrow sprite, then a projectile
                    // sequence keyed on exact counter values; counters 0 and 1 draw nothing more.
                    bossData.getImage(111);
                    graphics.drawImage(bossData.currentImage, player.x - MapState.cameraX, player.y - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                    enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                    // offsetX and offsetY give the hover point, worked out once here and used by
                    // every projectile position in this command.
                    int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
                    int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
                    enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
                    
                    // Counter 2 shows bullet image 26 at 40 px left and 30 px above the hover
                    // point.
                    if (lineFrames != 2) {
                        // Counters 3 to 20 move a projectile sprite along an arc.
                        if (lineFrames > 2 && lineFrames < 21) {
                            if (lineFrames < 5) {
                                // Counters 3 and 4 give groups 98 and 99 (95 + 3 + counter - 3
                                // equals 95 + counter); from 5 the group alternates between 100
                                // and 101 each frame.
                                enemySprite.selectGroup(98 + lineFrames - 3);
                            } else {
                                enemySprite.selectGroup(100 + (lineFrames - 5) % 2);
                            }

                            // The angle starts at 90 on counter 3 and gains 5 per frame, reaching
                            // 175 on counter 20; x is offsetX - 40 plus 50 times the sine and y is
                            // offsetY + 30 minus 60 times the cosine, each product divided by
                            // 1000. Flag 3 is passed here.
                            enemySprite.updateCurrent(offsetX - 40 + 50 * GameScreen.sine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000, 3, false);
                        } else if (lineFrames >= 21) {
                            if (lineFrames != 21) {
                                // Counters 22, 23 and 24 show bullet images 28, 29 and 30, 10 px
                                // right and 20 px lower than the arc's end point at angle 180.
                                bulletImage.getImage(28 + lineFrames - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 50 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                // On counter 24 the screen is filled white and the line ends.
                                if (lineFrames == 24) {
                                    GameScreen.fillScreen(0xffffff);
                                    scriptLine++;
                                    lineFrames = 0;
                                }
                            } else {
                                // Counter 21 holds group 100 at the arc's end point, angle 180.
                                enemySprite.selectGroup(100);
                                enemySprite.updateCurrent(offsetX - 40 + 50 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&8;".equals(text)) {
                    // Counters are read in threes: 0-8 show boss image 111 with bullet images 21,
                    // 22 and 23; 9-14 replace the boss with the cursor sprite and show images 24
                    // and 25.
                    switch (lineFrames / 3) {
                        case 0:
                        case 1:
                        case 2:
                            bossData.getImage(111);
                            graphics.drawImage(bossData.currentImage, player.x - MapState.cameraX, player.y - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                            bulletImage.getImage(21 + lineFrames / 3);
                            graphics.drawImage(bulletImage.currentImage, player.x - MapState.cameraX, player.y - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        
                        case 3:
                        case 4:
                            roleSprite.selectGroup(5);
                            roleSprite.updateCurrent(player.x - MapState.cameraX - roleSprite.getAnchorX(), player.y - map.cameraY - roleSprite.getAnchorY(), 0, false);
                            bulletImage.getImage(21 + lineFrames / 3);
                            graphics.drawImage(bulletImage.currentImage, player.x - MapState.cameraX, player.y - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                            
                            // Ends on counter 14, the last frame of the 9-14 group; no other case
                            // advances, so the counter must pass 14 for the line to end.
                            if (lineFrames == 14) {
                                scriptLine++;
                                lineFrames = 0;
                            }
                            break;
                    }
                    
                    // The hovering arrow sprite is drawn after the switch, so it lands on top of
                    // the bullet images.
                    enemySprite.selectGroup(136 + lineFrames / 2 % 2);
                    int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
                    int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
                    enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
                } else if ("&9;".equals(text)) {
                    // Uses the same 9-frame cursor cycle as &1 together with the fixed hovering
                    // arrow; ends at counter 21.
                    if (lineFrames / 3 % 3 == 0) {
                        roleSprite.selectGroup(5);
                        roleSprite.updateCurrent(player.x - MapState.cameraX + roleSprite.getAnchorX() - roleSprite.getFrameWidth(), player.y - map.cameraY - roleSprite.getAnchorY(), 2, false);
                    } else {
                        roleSprite.selectGroup(5);
                        roleSprite.updateCurrent(player.x - MapState.cameraX - roleSprite.getAnchorX(), player.y - map.cameraY - roleSprite.getAnchorY(), 0, false);
                        bossData.getImage(104);
                        graphics.drawImage(bossData.currentImage, player.x - MapState.cameraX, player.y - map.cameraY - roleSprite.getAnchorY() - 5, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    
                    enemySprite.selectGroup(136 + lineFrames / 2 % 2);
                    enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000, 2, false);
                    
                    if (lineFrames > 20) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&10;".equals(text)) {
                    // paintOverlay gets counter * 8, rising from 0 (or 8 when the line starts at
                    // counter 1) to 96 on counter 12, the frame that ends the line.
                    paintOverlay(graphics, lineFrames * 8);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&11;".equals(text)) {
                    // The backdrop is drawn first, then a solid band from y 124 down 84 px,
                    // reaching the bottom of the 176 by 208 area, and finally the overlay value
                    // falling from 96 to 0.
                    backdropImage.getImage(0);
                    graphics.drawImage(backdropImage.currentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    graphics.setColor(0x0297d1);
                    graphics.fillRect(0, 124, 176, 84);
                    paintOverlay(graphics, (12 - lineFrames) * 8);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&12;".equals(text)) {
                    // Counter / 2 equals 1 on counters 2-3 and 3 on counters 6-7, giving two white
                    // flashes; the line ends at counter 8.
                    if (lineFrames / 2 == 1) {
                        GameScreen.fillScreen(0xffffff);
                    }
                    
                    if (lineFrames / 2 == 3) {
                        GameScreen.fillScreen(0xffffff);
                    }
                    
                    if (lineFrames > 7) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&13;".equals(text)) {
                    enemySprite.selectGroup(54 + lineFrames / 2 % 3);
                    enemySprite.updateCurrent(71 - enemySprite.getAnchorX(), 0 + lineFrames * 10 - enemySprite.getAnchorY(), 0, false);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&14;".equals(text)) {
                    // Runs on counter 1 only. A line that follows an '&' command starts at 1 and
                    // one that follows dialogue passes 1 on its second frame, so the values are
                    // set exactly once per line.
                    if (lineFrames == 1) {
                        bounceOffset = -15;
                        bounceTimer = 0;
                    }
                    
                    // Ends at counter 7.
                    if (lineFrames > 6) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&15;".equals(text)) {
                    // Groups 90 and 91 alternate every three frames at fixed point 73,220; ends at
                    // counter 12.
                    enemySprite.selectGroup(90 + lineFrames / 3 % 2);
                    enemySprite.updateCurrent(73 - enemySprite.getAnchorX(), 220 - enemySprite.getAnchorY(), 0, false);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&16;".equals(text)) {
                    // Groups 33 and 34 alternate every three frames at fixed point 78,220; ends at
                    // counter 12.
                    enemySprite.selectGroup(33 + lineFrames / 3 % 2);
                    enemySprite.updateCurrent(78 - enemySprite.getAnchorX(), 220 - enemySprite.getAnchorY(), 0, false);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&17;".equals(text)) {
                    // Groups 10 to 12 cycle every two frames at fixed point 43,230; ends at
                    // counter 12.
                    enemySprite.selectGroup(10 + lineFrames / 2 % 3);
                    enemySprite.updateCurrent(43 - enemySprite.getAnchorX(), 230 - enemySprite.getAnchorY(), 0, false);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&18;".equals(text)) {
                    // Groups 79 to 82 cycle every two frames at fixed point 88,220; ends at
                    // counter 12.
                    enemySprite.selectGroup(79 + lineFrames / 2 % 4);
                    enemySprite.updateCurrent(88 - enemySprite.getAnchorX(), 220 - enemySprite.getAnchorY(), 0, false);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&19;".equals(text)) {
                    // The overlay value falls from 96 to 0 as in &5, with no boss image behind it.
                    paintOverlay(graphics, (12 - lineFrames) * 8);
                    
                    if (lineFrames > 11) {
                        // world and level are zeroed on the frame the line ends, before the next
                        // line is read.
                        world = 0;
                        level = 0;
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&20;".equals(text)) {
                    // Plays the same projectile schedule as &7, counter for counter, but with the
                    // cursor sprite at the player point in place of boss image 111.
                    roleSprite.selectGroup(5);
                    roleSprite.updateCurrent(player.x - MapState.cameraX - roleSprite.getAnchorX(), player.y - map.cameraY - roleSprite.getAnchorY(), 0, false);
                    enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                    
                    int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
                    int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
                    
                    enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
                    
                    if (lineFrames != 2) {
                        if (lineFrames > 2 && lineFrames < 21) {
                            if (lineFrames < 5) {
                                enemySprite.selectGroup(98 + lineFrames - 3);
                            } else {
                                enemySprite.selectGroup(100 + (lineFrames - 5) % 2);
                            }

                            enemySprite.updateCurrent(offsetX - 40 + 50 * GameScreen.sine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000, 3, false);
                        } else if (lineFrames >= 21) {
                            if (lineFrames != 21) {
                                bulletImage.getImage(28 + lineFrames - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 50 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                if (lineFrames == 24) {
                                    GameScreen.fillScreen(0xffffff);
                                    scriptLine++;
                                    lineFrames = 0;
                                }
                            } else {
                                enemySprite.selectGroup(100);
                                enemySprite.updateCurrent(offsetX - 40 + 50 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&21;".equals(text)) {
                    // Group 118 is drawn through a clip, then the clip is reset before
                    // drawUpgradePanel is called at the same point 21,35.
                    guiSprite.selectGroup(118);
                    // The clip starts 13 rows below the draw y of 35 and is getFrameHeight() minus
                    // the same 13 rows tall, with width getFrameWidth(), so only that part of the
                    // group shows.
                    graphics.setClip(21, 48, guiSprite.getFrameWidth(), guiSprite.getFrameHeight() - 13);
                    guiSprite.updateCurrent(21, 35, 0, false);
                    // Restores the full 176 by 208 clip so the panel and any later drawing are not
                    // cut to the group's box.
                    graphics.setClip(0, 0, 176, 208);
                    drawUpgradePanel(graphics, 21, 35);
                    
                    // Ends at counter 22.
                    if (lineFrames > 21) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                }

                // Shared increment for every command. When a command ends its line it zeroes
                // lineFrames first, so the next line starts at 1; an '&' line that matches no
                // command only reaches this increment and never advances.
                lineFrames++;
            } else {
                // A line not starting with '&' is dialogue: it is drawn every frame and stays on
                // screen until dialogFinished is set.
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                // The flag is consumed before scriptLine moves, so one signal advances one line; the
                // counter is zeroed after the increment, so the next line starts at 0.
                if (dialogFinished) {
                    dialogFinished = false;
                    scriptLine++;
                    lineFrames = 0;
                    // Only here, and in the few commands that check lineCount themselves, can the
                    // scene end; an '&' command on the last line does not set exitRequested.
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
            
            // Key 42 skips to the last script line.
            if (MapState.loaded) {
                if (!MapState.busy) {
                    // Key 42 moves scriptLine straight to the last line, but only while
                    // MapState.loaded is true and MapState.busy is false; lineFrames is left as
                    // it is and the jump shows from the next call.
                    if (GameScreen.heldKey == 42) {
                        scriptLine = screenPicA.lineCount - 1;
                    }
                }
            }
        } else if (bonusScene == 1) {
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (scriptLine >= 1 && scriptLine < 2) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0: radius 60 around x 180 until counter 12, then
                // radius 30 around x 150, ending at counter 24 with the angle at 0.
                if ("&1;".equals(text)) {
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Groups 134 and 135 alternate while the sprite flies left 10 px per frame
                    // from x 126; on counter 11 it is at x 16 and the line ends.
                    enemySprite.selectGroup(134 + lineFrames / 2 % 2);
                    enemySprite.updateCurrent(126 - lineFrames * 10 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80, 2, false);
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        // This command checks the end of the script itself; if it was the last
                        // line the scene exits and map.visible[10] is set.
                        if (scriptLine >= screenPicA.lineCount) {
                            exitRequested = true;
                            map.visible[10] = true;
                        }
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (bonusScene == 2) {
            // Bonus scene 2, an arc, a drop and a reward banner, then a wait for a key. The hover
            // point is worked out once per frame for all commands below.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            // The hovering arrow is drawn on every line after the first.
            if (scriptLine > 0) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0, ending at counter 24 with the angle at 0.
                if ("&1;".equals(text)) {
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same counter schedule as &7 of bonus scene 0, but the sine term is
                    // multiplied by 0, so the projectile moves only up and down (60 px cosine
                    // term), and counter 24 ends the line without the white fill.
                    if (lineFrames != 2) {
                        if (lineFrames > 2 && lineFrames < 21) {
                            if (lineFrames < 5) {
                                enemySprite.selectGroup(98 + lineFrames - 3);
                            } else {
                                enemySprite.selectGroup(100 + (lineFrames - 5) % 2);
                            }

                            enemySprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000, 3, false);
                        } else if (lineFrames >= 21) {
                            if (lineFrames != 21) {
                                bulletImage.getImage(28 + lineFrames - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                
                                if (lineFrames == 24) {
                                    scriptLine++;
                                    lineFrames = 0;
                                }
                            } else {
                                enemySprite.selectGroup(100);
                                enemySprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&3;".equals(text)) {
                    // The arrow sprite is held at x offsetX - 60 and y 208 - cameraY, group 95 for
                    // counters 0-4 and 96 after; bullet images 28 and 29 alternate every frame.
                    if (lineFrames < 5) {
                        enemySprite.selectGroup(95);
                        enemySprite.updateCurrent(offsetX - 60, 208 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    } else {
                        enemySprite.selectGroup(96);
                        enemySprite.updateCurrent(offsetX - 60, 208 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    }
                    
                    bulletImage.getImage(28 + lineFrames % 2);
                    // The bullet y uses the angle-180 point that &2 ended on, so the bullet stays
                    // where the projectile landed.
                    graphics.drawImage(bulletImage.currentImage, offsetX - 50, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // Group 119 (110 + 9) is thrown from the held arrow sprite, moving left 5 px
                    // per frame.
                    enemySprite.selectGroup(96);
                    enemySprite.updateCurrent(offsetX - 60, 208 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    
                    if (lineFrames < 5) {
                        guiSprite.selectGroup(119);
                        // For counters 0-4 y rises 5 px per frame from 188; from counter 5 it
                        // falls from 168 at the same rate. Counters 4 and 5 both give 168, 10
                        // gives 193, and counter 11 ends the line.
                        guiSprite.updateCurrent(offsetX - 60 - lineFrames * 5 - enemySprite.getAnchorX(), 188 - lineFrames * 5 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    } else {
                        guiSprite.selectGroup(119);
                        guiSprite.updateCurrent(offsetX - 60 - lineFrames * 5 - enemySprite.getAnchorX(), 168 + (lineFrames - 5) * 5 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    }
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        // pickupSparkFrame is zeroed as the line ends, before the next line is read.
                        pickupSparkFrame = 0;
                    }
                } else if ("&5;".equals(text)) {
                    // drawSpriteAnimation runs at the player point; the line ends at counter 4.
                    drawSpriteAnimation(graphics, player.x - MapState.cameraX, player.y - map.cameraY);
                    
                    if (lineFrames > 3) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&6;".equals(text)) {
                    // Reward banner: the fixed string is drawn 37 px under the banner sprite in
                    // font defaultFont and colour 0x64160a, and both follow a slide-in, hold and
                    // slide-out timeline.
                    String bonusText = "获得野人装！";
                    graphics.setFont(GameScreen.defaultFont);
                    graphics.setColor(0x64160a);
                    
                    if (lineFrames < 11) {
                        guiSprite.selectGroup(25);
                        // With C the value of getAnchorX(), the sprite x is 88 - 3C + C * counter
                        // / 5: counter 0 gives 88 - 3C and counter 10 gives 88 - C, the hold
                        // position. The text x runs from 88 - 2C to 88 the same way.
                        guiSprite.updateCurrent(88 - guiSprite.getAnchorX() * 3 + guiSprite.getAnchorX() * lineFrames / 5, 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88 - guiSprite.getAnchorX() * 2 + guiSprite.getAnchorX() * lineFrames / 5, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else if (lineFrames > 18) {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 + guiSprite.getAnchorX() * (lineFrames - 23) / 5, 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88 + guiSprite.getAnchorX() * (lineFrames - 18) / 5, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 - guiSprite.getAnchorX(), 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    // Ends at counter 31.
                    if (lineFrames > 30) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&7;".equals(text)) {
                    // Cloud images 4 and 5 alternate every two frames, 50 px above the player and
                    // rising 2 px on the odd pose; image 6 is drawn 6 px higher with the same bob.
                    cloudImage.getImage(4 + lineFrames / 2 % 2);
                    graphics.drawImage(cloudImage.currentImage, player.x - MapState.cameraX, player.y - map.cameraY - 50 - lineFrames / 2 % 2 * 2, Graphics.HCENTER | Graphics.BOTTOM);
                    cloudImage.getImage(6);
                    graphics.drawImage(cloudImage.currentImage, player.x - MapState.cameraX, player.y - map.cameraY - 50 - 6 - lineFrames / 2 % 2 * 2, Graphics.HCENTER | Graphics.BOTTOM);
                    
                    // This line has no frame limit: it waits until previousKey is 48 while
                    // player.phase is 0, then hands control back; until then scriptLine stays put.
                    if (GameScreen.previousKey == 48) {
                        if (player.phase == 0) {
                            // mode is restored and requestState(3) is called before
                            // advanceState(), in that order, then both cursor indexes are zeroed.
                            mode = defaultMode;
                            requestState(3);
                            advanceState();
                            cursorRow = 0;
                            cursorCol = 0;
                        }
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    
                    if (scriptLine == 7) {
                        unlocked[4] = true;
                    }
                    
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 0 && level == 2) {
            // World 0 level 2: the same command set as bonus scene 2 without the final key wait,
            // with a 36 px vertical arc, base y 184 and item group 120.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (scriptLine > 1) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0.
                if ("&1;".equals(text)) {
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same schedule as bonus scene 2's &2, but the vertical term is 36 times the
                    // cosine, so the arc is shallower.
                    if (lineFrames != 2) {
                        if (lineFrames > 2 && lineFrames < 21) {
                            if (lineFrames < 5) {
                                enemySprite.selectGroup(98 + lineFrames - 3);
                            } else {
                                enemySprite.selectGroup(100 + (lineFrames - 5) % 2);
                            }

                            enemySprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 36 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000, 3, false);
                        } else if (lineFrames >= 21) {
                            if (lineFrames != 21) {
                                bulletImage.getImage(28 + lineFrames - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 36 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                
                                if (lineFrames == 24) {
                                    scriptLine++;
                                    lineFrames = 0;
                                }
                            } else {
                                enemySprite.selectGroup(100);
                                enemySprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 36 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&3;".equals(text)) {
                    // The arrow sprite is held at y 184 - cameraY; the bullet keeps the 36 px arc
                    // end point.
                    if (lineFrames < 5) {
                        enemySprite.selectGroup(95);
                        enemySprite.updateCurrent(offsetX - 60, 184 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    } else {
                        enemySprite.selectGroup(96);
                        enemySprite.updateCurrent(offsetX - 60, 184 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    }
                    
                    bulletImage.getImage(28 + lineFrames % 2);
                    graphics.drawImage(bulletImage.currentImage, offsetX - 50, offsetY - 30 + 80 - 36 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // Group 120 rises 5 px per frame from 164 to 144 on counters 0-4, then falls
                    // from 144; x moves left 5 px per frame.
                    enemySprite.selectGroup(96);
                    enemySprite.updateCurrent(offsetX - 60, 184 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    
                    if (lineFrames < 5) {
                        guiSprite.selectGroup(120);
                        guiSprite.updateCurrent(offsetX - 60 - lineFrames * 5 - enemySprite.getAnchorX(), 164 - lineFrames * 5 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    } else {
                        guiSprite.selectGroup(120);
                        guiSprite.updateCurrent(offsetX - 60 - lineFrames * 5 - enemySprite.getAnchorX(), 144 + (lineFrames - 5) * 5 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    }
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        pickupSparkFrame = 0;
                    }
                } else if ("&5;".equals(text)) {
                    // The line ends at counter 4, as in bonus scene 2.
                    drawSpriteAnimation(graphics, player.x - MapState.cameraX, player.y - map.cameraY);
                    
                    if (lineFrames > 3) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&6;".equals(text)) {
                    // Same banner timeline as bonus scene 2; only the string differs.
                    String bonusText = "获得大象装！";
                    graphics.setFont(GameScreen.defaultFont);
                    graphics.setColor(0x64160a);
                    
                    if (lineFrames < 11) {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 - guiSprite.getAnchorX() * 3 + guiSprite.getAnchorX() * lineFrames / 5, 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88 - guiSprite.getAnchorX() * 2 + guiSprite.getAnchorX() * lineFrames / 5, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else if (lineFrames > 18) {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 + guiSprite.getAnchorX() * (lineFrames - 23) / 5, 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88 + guiSprite.getAnchorX() * (lineFrames - 18) / 5, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 - guiSprite.getAnchorX(), 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    if (lineFrames > 30) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    
                    if (scriptLine == 8) {
                        unlocked[2] = true;
                    }
                    
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 3 && level == 1) {
            // World 3 level 1: the bonus scene 2 command set with base y 328, item group 121 and
            // the item moving left 4 px per frame.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            // The hovering arrow is drawn on every line after the first.
            if (scriptLine > 0) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0.
                if ("&1;".equals(text)) {
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same schedule and 60 px vertical arc as bonus scene 2's &2.
                    if (lineFrames != 2) {
                        if (lineFrames > 2 && lineFrames < 21) {
                            if (lineFrames < 5) {
                                enemySprite.selectGroup(98 + lineFrames - 3);
                            } else {
                                enemySprite.selectGroup(100 + (lineFrames - 5) % 2);
                            }

                            enemySprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000, 3, false);
                        } else if (lineFrames >= 21) {
                            if (lineFrames != 21) {
                                bulletImage.getImage(28 + lineFrames - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                
                                if (lineFrames == 24) {
                                    scriptLine++;
                                    lineFrames = 0;
                                }
                            } else {
                                enemySprite.selectGroup(100);
                                enemySprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&3;".equals(text)) {
                    // The arrow sprite is held at y 328 - cameraY; group 95 then 96 from counter
                    // 5.
                    if (lineFrames < 5) {
                        enemySprite.selectGroup(95);
                        enemySprite.updateCurrent(offsetX - 60, 328 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    } else {
                        enemySprite.selectGroup(96);
                        enemySprite.updateCurrent(offsetX - 60, 328 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    }
                    
                    bulletImage.getImage(28 + lineFrames % 2);
                    graphics.drawImage(bulletImage.currentImage, offsetX - 50, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // Group 121 rises 5 px per frame from 308 to 288 on counters 0-4, then falls;
                    // x moves left 4 px per frame, not 5.
                    enemySprite.selectGroup(96);
                    enemySprite.updateCurrent(offsetX - 60, 328 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    
                    if (lineFrames < 5) {
                        guiSprite.selectGroup(121);
                        guiSprite.updateCurrent(offsetX - 60 - lineFrames * 4 - enemySprite.getAnchorX(), 308 - lineFrames * 5 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    } else {
                        guiSprite.selectGroup(121);
                        guiSprite.updateCurrent(offsetX - 60 - lineFrames * 4 - enemySprite.getAnchorX(), 288 + (lineFrames - 5) * 5 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    }
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        pickupSparkFrame = 0;
                    }
                } else if ("&5;".equals(text)) {
                    // The line ends at counter 4.
                    drawSpriteAnimation(graphics, player.x - MapState.cameraX, player.y - map.cameraY);
                    
                    if (lineFrames > 3) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&6;".equals(text)) {
                    // Same banner timeline as bonus scene 2; only the string differs.
                    String bonusText = "获得猴子装！";
                    graphics.setFont(GameScreen.defaultFont);
                    graphics.setColor(0x64160a);
                    
                    if (lineFrames < 11) {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 - guiSprite.getAnchorX() * 3 + guiSprite.getAnchorX() * lineFrames / 5, 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88 - guiSprite.getAnchorX() * 2 + guiSprite.getAnchorX() * lineFrames / 5, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else if (lineFrames > 18) {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 + guiSprite.getAnchorX() * (lineFrames - 23) / 5, 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88 + guiSprite.getAnchorX() * (lineFrames - 18) / 5, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 - guiSprite.getAnchorX(), 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    if (lineFrames > 30) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    
                    if (scriptLine == 7) {
                        unlocked[0] = true;
                    }
                    
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 3 && level == 3) {
            // World 3 level 3: same as world 3 level 1 but with base y 472 and item group 122.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            // The hovering arrow is drawn on every line after the first.
            if (scriptLine > 0) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0.
                if ("&1;".equals(text)) {
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same schedule and 60 px vertical arc as bonus scene 2's &2.
                    if (lineFrames != 2) {
                        if (lineFrames > 2 && lineFrames < 21) {
                            if (lineFrames < 5) {
                                enemySprite.selectGroup(98 + lineFrames - 3);
                            } else {
                                enemySprite.selectGroup(100 + (lineFrames - 5) % 2);
                            }

                            enemySprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (lineFrames - 3) * 5)) / 1000, 3, false);
                        } else if (lineFrames >= 21) {
                            if (lineFrames != 21) {
                                bulletImage.getImage(28 + lineFrames - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                
                                if (lineFrames == 24) {
                                    scriptLine++;
                                    lineFrames = 0;
                                }
                            } else {
                                enemySprite.selectGroup(100);
                                enemySprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&3;".equals(text)) {
                    // The arrow sprite is held at y 472 - cameraY.
                    if (lineFrames < 5) {
                        enemySprite.selectGroup(95);
                        enemySprite.updateCurrent(offsetX - 60, 472 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    } else {
                        enemySprite.selectGroup(96);
                        enemySprite.updateCurrent(offsetX - 60, 472 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    }
                    
                    bulletImage.getImage(28 + lineFrames % 2);
                    graphics.drawImage(bulletImage.currentImage, offsetX - 50, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                    
                    if (lineFrames > 11) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // Group 122 rises from 452 to 432 on counters 0-4, then falls 5 px per frame;
                    // x moves left 4 px per frame.
                    enemySprite.selectGroup(96);
                    enemySprite.updateCurrent(offsetX - 60, 472 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    
                    if (lineFrames < 5) {
                        guiSprite.selectGroup(122);
                        guiSprite.updateCurrent(offsetX - 60 - lineFrames * 4 - enemySprite.getAnchorX(), 452 - lineFrames * 5 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    } else {
                        guiSprite.selectGroup(122);
                        guiSprite.updateCurrent(offsetX - 60 - lineFrames * 4 - enemySprite.getAnchorX(), 432 + (lineFrames - 5) * 5 - map.cameraY - enemySprite.getAnchorY(), 0, false);
                    }
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        pickupSparkFrame = 0;
                    }
                } else if ("&5;".equals(text)) {
                    // The line ends at counter 4.
                    drawSpriteAnimation(graphics, player.x - MapState.cameraX, player.y - map.cameraY);
                    
                    if (lineFrames > 3) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&6;".equals(text)) {
                    // Same banner timeline as bonus scene 2; only the string differs.
                    String bonusText = "获得麻雀装！";
                    graphics.setFont(GameScreen.defaultFont);
                    graphics.setColor(0x64160a);
                    
                    if (lineFrames < 11) {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 - guiSprite.getAnchorX() * 3 + guiSprite.getAnchorX() * lineFrames / 5, 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88 - guiSprite.getAnchorX() * 2 + guiSprite.getAnchorX() * lineFrames / 5, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else if (lineFrames > 18) {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 + guiSprite.getAnchorX() * (lineFrames - 23) / 5, 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88 + guiSprite.getAnchorX() * (lineFrames - 18) / 5, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        guiSprite.selectGroup(25);
                        guiSprite.updateCurrent(88 - guiSprite.getAnchorX(), 104 - guiSprite.getAnchorY(), 0, false);
                        graphics.drawString(bonusText, 88, 104 - guiSprite.getAnchorY() + 37, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    if (lineFrames > 30) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    
                    if (scriptLine == 7) {
                        unlocked[1] = true;
                    }
                    
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 3 && level == 4) {
            // With secondPart set every line goes to paintDialog, '&' lines included, and advances
            // only on dialogFinished.
            if (secondPart) {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            } else {
                // Otherwise lines after the first keep the hovering arrow and two commands are
                // handled.
                int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
                int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
                
                if (scriptLine > 0) {
                    enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                    enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
                }
                
                if (text.startsWith("&")) {
                    // Same arc as &6 of bonus scene 0.
                    if ("&1;".equals(text)) {
                        enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                        
                        if (lineFrames <= 12) {
                            enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                        } else {
                            enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                        }
                        
                        if (lineFrames > 23) {
                            scriptLine++;
                            lineFrames = 0;
                        }
                    } else if ("&2;".equals(text)) {
                        // Ends the scene outright on counter 5 without checking lineCount, so any
                        // lines after it are never played.
                        if (lineFrames > 4) {
                            scriptLine++;
                            lineFrames = 0;
                            exitRequested = true;
                        }
                    }
                    
                    lineFrames++;
                } else {
                    dialogSlideSpeed = 5;
                    paintDialog(graphics, text);
                    lineFrames++;
                    
                    if (dialogFinished) {
                        dialogFinished = false;
                        scriptLine++;
                        lineFrames = 0;
                        if (scriptLine >= screenPicA.lineCount) {
                            exitRequested = true;
                        }
                    }
                }
            }
        } else if (world == 1 && level == 0) {
            // World 1 level 0: the arc and fly-off pair used by bonus scene 1, without setting
            // map.visible.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (scriptLine >= 1 && scriptLine < 2) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // The sprite flies left 10 px per frame from x 126; on counter 11 the line
                    // ends and, if it was the last, the scene exits.
                    enemySprite.selectGroup(134 + lineFrames / 2 % 2);
                    enemySprite.updateCurrent(126 - lineFrames * 10 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80, 2, false);
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        if (scriptLine >= screenPicA.lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 1 && level == 4) {
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (scriptLine >= 1 && scriptLine < 3) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same fly-off as in world 1 level 0, with the same end-of-script check.
                    enemySprite.selectGroup(134 + lineFrames / 2 % 2);
                    enemySprite.updateCurrent(126 - lineFrames * 10 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80, 2, false);
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        if (scriptLine >= screenPicA.lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 2 && level == 0) {
            // World 2 level 0: same commands and line-1 hover as world 1 level 0.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (scriptLine >= 1 && scriptLine < 2) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same fly-off and end-of-script check as in world 1 level 0.
                    enemySprite.selectGroup(134 + lineFrames / 2 % 2);
                    enemySprite.updateCurrent(126 - lineFrames * 10 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80, 2, false);
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        if (scriptLine >= screenPicA.lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 2 && level == 4) {
            // World 2 level 4: same commands and line-1 hover as world 1 level 0.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (scriptLine >= 1 && scriptLine < 2) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same fly-off and end-of-script check as in world 1 level 0.
                    enemySprite.selectGroup(134 + lineFrames / 2 % 2);
                    enemySprite.updateCurrent(126 - lineFrames * 10 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80, 2, false);
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        if (scriptLine >= screenPicA.lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 4 && level == 0) {
            // World 4 level 0: same commands and line-1 hover as world 1 level 0.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.y - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (scriptLine >= 1 && scriptLine < 2) {
                enemySprite.selectGroup(132 + lineFrames / 2 % 2);
                enemySprite.updateCurrent(offsetX + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), offsetY - enemySprite.getAnchorY(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    enemySprite.selectGroup(138 + lineFrames / 2 % 2);
                    
                    if (lineFrames <= 12) {
                        enemySprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    } else {
                        enemySprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - lineFrames * 15)) / 1000, 2, false);
                    }
                    
                    if (lineFrames > 23) {
                        scriptLine++;
                        lineFrames = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same fly-off and end-of-script check as in world 1 level 0.
                    enemySprite.selectGroup(134 + lineFrames / 2 % 2);
                    enemySprite.updateCurrent(126 - lineFrames * 10 + enemySprite.getAnchorX() - enemySprite.getFrameWidth(), player.y - map.cameraY - enemySprite.getAnchorY() - 80, 2, false);
                    
                    if (lineFrames > 10) {
                        scriptLine++;
                        lineFrames = 0;
                        if (scriptLine >= screenPicA.lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                lineFrames++;
            } else {
                dialogSlideSpeed = 5;
                paintDialog(graphics, text);
                lineFrames++;
                
                if (dialogFinished) {
                    dialogFinished = false;
                    scriptLine++;
                    lineFrames = 0;
                    if (scriptLine >= screenPicA.lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 4 && level == 2) {
            // World 4 level 2 has no command handling: every line, '&' lines included, is passed
            // to paintDialog and advances on dialogFinished.
            dialogSlideSpeed = 5;
            paintDialog(graphics, text);
            lineFrames++;
            
            if (dialogFinished) {
                dialogFinished = false;
                scriptLine++;
                lineFrames = 0;
                if (scriptLine >= screenPicA.lineCount) {
                    exitRequested = true;
                }
            }
        } else if (world == 4 && level == 4) {
            // World 4 level 4 is also dialogue only and ends once scriptLine passes the last line.
            dialogSlideSpeed = 5;
            paintDialog(graphics, text);
            lineFrames++;
            
            if (dialogFinished) {
                dialogFinished = false;
                scriptLine++;
                lineFrames = 0;
                if (scriptLine >= screenPicA.lineCount) {
                    exitRequested = true;
                }
            }
        }
    }

    /*
     * Holds the game's main canvas: it draws the text and prompt screens, runs the per-life respawn
     * and extra-life scoring, and picks each world's music. It also keeps the whole progress record
     * that is bit-packed into fixed save offsets and read back. The save path always packs the boolean
     * and two-bit arrays into the flag fields first, then writes every field through GameScreen. The
     * load path reads the fields, then unpacks them. At the end sit helpers that keep shared state
     * between calls: an RC4-style keystream in buffer with two running indices, and a SHA-1-style
     * digest state.
     */
    /**
     * packedDifficulty, flagB, packedCollected, packedCleared and packedTriggers are the packed forms of difficulty, unlocked,
     * collected, cleared and map.triggers, written to the save.
     */
    byte packedDifficulty;
    byte flagB;
    int packedCollected;
    byte packedCleared;
    int packedTriggers;
    private int hashA;
    private int hashB;
    /**
     * digestA to digestE are the five chaining words; byteCount and bufferPos track input length
     * and the fill level of buffer2.
     */
    // SHA-1 state
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    /**
     * processBlock adds 512 per block, so this counts message bits, not bytes.
     */
    private long byteCount;
    /**
     * Pending bytes in buffer2, kept between 0 and 63 between calls.
     */
    private int bufferPos;
    /**
     * Gates readClock and resourceStream; below 1 they return 0 and null.
     */
    /**
     * Stays 0 during the splash; nextState raises it once the run loop ends.
     */
    private static int enabledLevel;

    /**
     * Draws the wrapped text of menuList entry idx in two phases. While textScrolling is false the text
     * stands still and textScroll counts frames. Once it passes 20, the text scrolls up by
     * textScroll pixels per frame until the last line leaves the top, then resets and sets
     * textFinished.
     */
    private void drawScrollingText(Graphics g, int idx) {
        String[] lines = GameController.wrapText(menuList.getLine(idx), ' ', this.textColumnWidth);
        GameScreen.fillScreen(0);
        g.setColor(0xffffff);
        g.setFont(GameScreen.defaultFont);
        // Centres the column on the 176-pixel width: for a textColumnWidth of 160, x is 8.
        int x = (176 - textColumnWidth) >> 1;
        // Subtracts textTop twice, so the bottom margin equals the top margin; with textTop 20 the
        // clip is 168 pixels high.
        int clipH = 208 - textTop - this.textTop;
        g.setClip(x, textTop, textColumnWidth, clipH);
        int i = 0;
        while (i < lines.length) {
            if (this.textScrolling) {
                int y = (GameScreen.fontHeight + lineSpacing) * i + GameScreen.fontHeight;
                if (y - textScroll <= 0) {
                    if (i == lines.length - 1) {
                        textScroll = 0;
                        textScrolling = false;
                        this.textFinished = true;
                    }
                } else {
                    g.drawString(lines[i], x, textTop + (GameScreen.fontHeight + lineSpacing) * i - textScroll, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.drawString(lines[i], x, textTop + (GameScreen.fontHeight + lineSpacing) * i, Graphics.LEFT | Graphics.TOP);
            }
            ++i;
        }
        g.setClip(0, 0, 176, 208);
        // Switches from the still phase to scrolling after 21 frames, restarting textScroll from 0
        // as the scroll offset.
        if (!textScrolling && textScroll > 20) {
            textScroll = 0;
            textScrolling = true;
        }
        textScroll++;
        // Any held key other than this value adds 5, so scrolling runs at 6 pixels per frame
        // instead of 1.
        if (GameScreen.heldKey != 268435455) {
            textScroll += 5;
        }
    }

    /**
     * Redraws the frozen game under a dimmed overlay with the prompt and score each frame, then
     * acts on previousKey. Keys other than the listed ones do nothing, so the prompt simply stays
     * up.
     */
    private void drawContinuePrompt(Graphics g) {
        paintGame(g);
        paintOverlay(g, 50);
        drawOutlinedText(g, "是否继续游戏？", 3022616, 15714724, 88, 104, Graphics.TOP | Graphics.HCENTER);
        this.host.overlay.drawLeftAlt(g);
        this.host.overlay.drawRightAlt(g);
        switch (GameScreen.previousKey) {
            // Declines: restores livesLeft to 3, unloads the level and map, saves, and asks the
            // host for state 2.
            case -7: {
                livesLeft = 3;
                if (world == 3 && level == 4) {
                    secondPart = false;
                }
                dialogOpen = false;
                unloadLevel();
                unloadMapResources();
                release();
                saveState();
                host.requestState(2);
                host.resetAnimation();
                break;
            }
            // Accepts (53 is Canvas.KEY_NUM5): restores livesLeft to 3, clears the counters and
            // menu stage, and moves this canvas to state 2 without unloading.
            case -6:
            case -5:
            case 53: {
                livesLeft = 3;
                listTop = 0;
                resultPage = 0;
                requestState(2);
                advanceState();
                frameCounter = 0;
                frameCount = 0;
                setStage((byte) 0);
                if (world == 3 && level == 4) {
                    secondPart = false;
                }
                break;
            }
        }
    }

    /**
     * True only for mode2 values 1, 3, 5, 6 and 10.
     */
    public boolean isActiveState() {
        switch (mode2) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 10: {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays bulletImage frames 21 to 25, one per call, and clears pickupSparkShown after the fifth.
     * pickupSparkFrame is never reset here, so the caller must zero it before starting again.
     */
    private void drawSpriteAnimation(Graphics g, int x, int y) {
        bulletImage.getImage(21 + pickupSparkFrame);
        g.drawImage(bulletImage.currentImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        pickupSparkFrame++;
        if (pickupSparkFrame >= 5) {
            pickupSparkShown = false;
        }
    }

    /**
     * Plays imageBank frames from 45 onward. Right after the second frame it switches the player
     * to action 2 with velY -25, and after the fifth it clears flashActive. flashFrame is never
     * reset here.
     */
    private void drawStepAnimation(Graphics g, int x, int y) {
        imageBank.getImage(45 + flashFrame);
        g.drawImage(imageBank.currentImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        flashFrame++;
        switch (flashFrame) {
            case 2: {
                player.setState((byte) 2);
                player.velY = -25;
                break;
            }
            case 5: {
                flashActive = false;
                break;
            }
        }
    }

    /**
     * Draws a single frame of the same imageBank sequence without advancing any state.
     */
    private void drawFrame(Graphics g, int x, int y, int frame) {
        imageBank.getImage(45 + frame);
        g.drawImage(imageBank.currentImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void setStage(byte s) {
        this.sequenceKind = s;
    }

    /**
     * Stores v in dialogType; score itself is not touched.
     */
    public void setDialogType(int v) {
        this.dialogType = v;
    }

    /**
     * Clears the host's fade flag before choosing transition 0, so the new fade is not treated as
     * already done.
     */
    public void startNormalMode() {
        host.clearFadeDone();
        host.setTransition(0);
    }

    public void startAltMode() {
        host.clearFadeDone();
        host.setTransition(1);
    }

    /**
     * Puts the spawn at the map start. In world 3 level 4 without secondPart, it instead spawns
     * near the far end, at pixelHeight minus three view heights minus 8, with the camera at 0 and the
     * layers scrolled by 8.
     */
    public void updateMapPosition() {
        map.resetPosition();
        MapState.spawnX = map.startX;
        if (world == 3 && level == 4) {
            if (!secondPart) {
                map.cameraY = 0;
                mainGroup.scrollY(8);
                MapState.spawnY = map.pixelHeight - map.tileHeight * 3 - 8;
            } else {
                MapState.spawnY = map.startY;
            }
        } else {
            MapState.spawnY = map.startY;
        }
    }

    /**
     * Sets the spawn to the map start and places the camera relative to it. Horizontally it leads
     * by 30 pixels on narrow-scroll maps and by 60 otherwise. Vertically, with tileHeight 16 and
     * spawnY 300, cameraY is 48 + 8 + 300 - 208 = 148.
     */
    public void updateCamera() {
        MapState.spawnX = map.startX;
        MapState.spawnY = map.startY;
        if (map.narrowScroll) {
            MapState.cameraX = MapState.spawnX - 30;
        } else {
            MapState.cameraX = MapState.spawnX - 60;
        }
        map.cameraY = map.tileHeight * 3 + 8 + MapState.spawnY - 208;
    }

    /**
     * Spends one of livesLeft on a respawn. It clears every player state flag, and when none are
     * left it opens the continue dialog in state 11 and returns without saving. Otherwise it
     * saves, re-places the camera and player at the spawn, and resets the player's kind, speed and
     * health.
     */
    private void advanceTurn() {
        // Keeps the old camera so mainGroup can be scrolled by the difference below. If cameraX
        // goes from 500 to 100, the layers scroll by -400.
        int prevCameraX = MapState.cameraX;
        int prevCameraY = map.cameraY;
        player.controllable = true;
        player.jumping = false;
        player.falling = false;
        player.attacking = false;
        player.hurt = false;
        player.climbing = false;
        player.dashing = false;
        player.crouching = false;
        player.shooting = false;
        player.sliding = false;
        player.dead = false;
        player.flashing = false;
        if (world == 1) {
            player.mounted = false;
        }
        deathCount++;
        livesLeft--;
        if (livesLeft <= 0) {
            dialogOpen = true;
            requestState(11);
            advanceState();
            return;
        }
        saveState();
        updateCamera();
        player.setPosition(MapState.spawnX, MapState.spawnY);
        mainGroup.scrollX(MapState.cameraX - prevCameraX);
        mainGroup.scrollY(map.cameraY - prevCameraY);
        player.setDirection(Sprite.DIRECTION_RIGHT);
        player.setKind(SUIT_PARAMS[defaultMode]);
        player.loadFrameData();
        player.setState((byte) 0);
        player.velX = 0;
        player.velY = 0;
        player.health = player.maxHealth;
        secondsLeft = respawnTime;
        if (map.narrowScroll) {
            initPlayerAnimator();
        }
        playStageMusic();
        needsRefresh = false;
    }

    /**
     * Moves pending stageScore into coinCount and adds one to livesLeft per full 20000 gained since
     * atkValue, capped at 9. From coinCount 45000 and atkValue 0, it adds 2 and sets atkValue to
     * 40000, so the remaining 5000 counts toward the next one.
     */
    private void tallyStageScore() {
        coinCount += stageScore;
        stageScore = 0;
        if (coinCount - atkValue >= 20000) {
            livesLeft += (coinCount - atkValue) / 20000;
            atkValue += (coinCount - atkValue) / 20000 * 20000;
            if (livesLeft > 9) {
                livesLeft = 9;
            }
        }
        upgradePoints += finalScore;
        finalScore = 0;
    }

    /**
     * Only runs when sound is on. Worlds 0 to 2 each load their own track, and any other world
     * keeps the previous music. If loading throws, the error is printed and the previous player is
     * still shown. musicAlt is shown instead while inBonusChain is set.
     */
    public void playStageMusic() {
        if (GameScreen.soundLevel > 0) {
            try {
                switch (world) {
                    case 0: {
                        music = new SoundPlayer("l_1");
                        break;
                    }
                    case 1: {
                        music = new SoundPlayer("l_3");
                        break;
                    }
                    case 2: {
                        music = new SoundPlayer("l_4");
                        break;
                    }
                }
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("soundplay error!!! @ sound : l_").append(world + 1).toString());
                exception.printStackTrace();
            }
            if (inBonusChain) {
                GameScreen.playMusic(musicAlt);
            } else {
                GameScreen.playMusic(music);
            }
        }
    }

    private int randomPercent() {
        // Masking the sign bit keeps the remainder non-negative, so the result is 0 to 99.
        return (host.random.nextInt() & 0x7FFFFFFF) % 100;
    }

    /**
     * Returns a value from lo to hi inclusive, using the same sign masking; hi must not be below
     * lo.
     */
    private int randomInRange(int lo, int hi) {
        int r = host.random.nextInt();
        r = (r & 0x7FFFFFFF) % (hi - lo + 1);
        return r + lo;
    }

    /**
     * Sets up a brand-new game: livesLeft and lives at 3, zero scores, every unlocked entry true,
     * all other progress arrays cleared, and world and level at 0. It then saves straight away so
     * the record exists.
     */
    public void resetGame() {
        livesLeft = 3;
        lives = 3;
        coinCount = 0;
        atkValue = 0;
        if (MapState.startBonus) {
            upgradePoints = 20000;
        } else {
            upgradePoints = 0;
        }
        creditsEarned = 0;
        reachedWorld = 0;
        reachedLevel = 0;
        for (int i = 0; i < difficulty.length; i++) {
            difficulty[i] = 0;
        }
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = true;
        }
        for (int i = 0; i < collected.length; i++) {
            collected[i] = false;
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        for (int i = 0; i < cleared.length; i++) {
            cleared[i] = false;
        }
        for (int i = 0; i < map.triggers.length; i++) {
            map.triggers[i] = false;
        }
        allUnlocked = false;
        runCount = 0;
        active = true;
        world = reachedWorld;
        level = reachedLevel;
        defaultMode = 0;
        allUnlocked = true;
        this.saveState();
    }

    /**
     * Raises runCount to at least 1 so that loadState treats the record as existing. The pack
     * calls must run before the writes because the writes read the packed fields. Every offset
     * here must match the one used in loadState.
     */
    public void saveState() {
        if (runCount == 0) {
            runCount++;
        }
        packDifficultyBits();
        packFlagBits();
        packCollectedBits();
        packClearedBits();
        packTriggerBits();
        GameScreen.writeSaveByte((byte) livesLeft, 1);
        GameScreen.writeSaveBits(coinCount, 20, 0);
        GameScreen.writeSaveBits(atkValue, 84, 0);
        GameScreen.writeSaveBits(upgradePoints, 148, 0);
        GameScreen.writeSaveBits(creditsEarned, 212, 0);
        GameScreen.writeSaveByte((byte) reachedWorld, 273);
        GameScreen.writeSaveByte((byte) reachedLevel, 289);
        GameScreen.writeSaveByte(packedDifficulty, 305);
        GameScreen.writeSaveByte(flagB, 321);
        GameScreen.writeSaveBits(packedCollected, 340, 0);
        // Writes the 25 bestScores entries under offset 401, using the index as the second
        // argument.
        for (int i = 0; i < 25; i++) {
            GameScreen.writeSaveBits(bestScores[i], 401, i);
        }
        GameScreen.writeSaveByte(packedCleared, 801);
        GameScreen.writeSaveBits(packedTriggers, 820, 0);
        GameScreen.writeSaveByte((byte) (allUnlocked ? 1 : 0), 881);
        GameScreen.writeSaveByte((byte) lives, 897);
        GameScreen.writeSaveByte((byte) runCount, 913);
        GameScreen.writeSaveByte((byte) (active ? 1 : 0), 929);
        GameScreen.saveRecords();
    }

    /**
     * Reads each field from the same offsets saveState uses, then derives world and level from the
     * saved offsets and unpacks the bit fields. The unlocked entries are always reset to true
     * rather than read from flagB.
     */
    public void loadState() {
        livesLeft = GameScreen.readSaveByte(1);
        coinCount = GameScreen.readSaveBits(20, 0);
        atkValue = GameScreen.readSaveBits(84, 0);
        upgradePoints = GameScreen.readSaveBits(148, 0);
        creditsEarned = GameScreen.readSaveBits(212, 0);
        reachedWorld = GameScreen.readSaveByte(273);
        reachedLevel = GameScreen.readSaveByte(289);
        packedDifficulty = GameScreen.readSaveByte(305);
        flagB = GameScreen.readSaveByte(321);
        packedCollected = GameScreen.readSaveBits(340, 0);
        for (int i = 0; i < 25; i++) {
            bestScores[i] = (byte) GameScreen.readSaveBits(401, i);
        }
        packedCleared = GameScreen.readSaveByte(801);
        packedTriggers = GameScreen.readSaveBits(820, 0);
        allUnlocked = GameScreen.readSaveByte(881) == 1;
        lives = GameScreen.readSaveByte(897);
        runCount = GameScreen.readSaveByte(913);
        active = GameScreen.readSaveByte(929) == 1;
        world = reachedWorld;
        level = reachedLevel;
        unpackDifficultyBits();
        resetFlagBits();
        unpackCollectedBits();
        unpackClearedBits();
        unpackTriggerBits();
        // Gives the start-bonus upgradePoints of 20000 to a save that holds none.
        if (MapState.startBonus && upgradePoints == 0) {
            upgradePoints = 20000;
        }
        // A runCount of 0 means nothing was ever saved, so default lives and flags are set and
        // written back at once.
        if (runCount == 0) {
            active = true;
            livesLeft = 3;
            lives = 3;
            allUnlocked = true;
            saveState();
        }
        defaultMode = 0;
    }

    // Two bits per entry.
    private void packDifficultyBits() {
        packedDifficulty = 0;
        for (int i = 0; i < difficulty.length; i++) {
            // Entry i occupies bits 2i and 2i+1, so four entries fit in the byte; a value of 2 at
            // i = 1 sets bit 3.
            packedDifficulty |= difficulty[i] << (i * 2);
        }
    }

    private void unpackDifficultyBits() {
        for (int i = 0; i < difficulty.length; i++) {
            difficulty[i] = (byte) (packedDifficulty >> (i * 2) & 3);
        }
    }

    /**
     * Packs one bit per unlocked entry, with entry i in bit i.
     */
    private void packFlagBits() {
        flagB = 0;
        for (int i = 0; i < unlocked.length; i++) {
            flagB |= (unlocked[i] ? 1 : 0) << i;
        }
    }

    /**
     * Unlike the other unpack methods, this ignores flagB and marks everything unlocked.
     */
    private void resetFlagBits() {
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = true;
        }
    }

    /**
     * Packs collected into packedCollected with entry i in bit i; unpackCollectedBits reverses it.
     */
    private void packCollectedBits() {
        packedCollected = 0;
        for (int i = 0; i < collected.length; i++) {
            packedCollected |= (collected[i] ? 1 : 0) << i;
        }
    }

    private void unpackCollectedBits() {
        for (int i = 0; i < collected.length; i++) {
            collected[i] = (packedCollected >> i & 1) == 1;
        }
    }

    /**
     * Packs cleared into packedCleared, one bit per entry.
     */
    private void packClearedBits() {
        packedCleared = 0;
        for (int i = 0; i < cleared.length; i++) {
            packedCleared |= (cleared[i] ? 1 : 0) << i;
        }
    }

    private void unpackClearedBits() {
        for (int i = 0; i < cleared.length; i++) {
            cleared[i] = (packedCleared >> i & 1) == 1;
        }
    }

    /**
     * Packs map.triggers into packedTriggers, one bit per trigger.
     */
    private void packTriggerBits() {
        packedTriggers = 0;
        for (int i = 0; i < map.triggers.length; i++) {
            packedTriggers |= (map.triggers[i] ? 1 : 0) << i;
        }
    }

    private void unpackTriggerBits() {
        for (int i = 0; i < map.triggers.length; i++) {
            map.triggers[i] = (packedTriggers >> i & 1) == 1;
        }
    }

    // RC4 key schedule.
    private void initKeyStream(byte[] key) {
        for (int i = 0; i < 256; i++) {
            buffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The & applies after both additions, keeping j in 0 to 255; the key repeats
            // cyclically when it is shorter than 256 bytes.
            j = j + buffer[i] + key[i % key.length] & 0xFF;
            byte tmp = buffer[i];
            buffer[i] = buffer[j];
            buffer[j] = tmp;
        }
        // Resets the stream indices so the next applyKeyStream starts at the beginning of the
        // keystream.
        hashA = 0;
        hashB = 0;
    }

    /**
     * Folds the string's bytes from last to first into h, starting at 147: multiply by 147, then
     * XOR the byte. For "A" (byte 65) this is 21609 ^ 65 = 21544.
     */
    private static final int stringHash(String s) {
        byte[] bytes = s.getBytes();
        int h = 147;
        try {
            for (int i = bytes.length; i > 0; ) {
                i--;
                h = h * 147 ^ bytes[i];
            }
        } catch (Exception e) {
        }
        return h;
    }

    public static long readClock() {
        return enabledLevel >= 1 ? System.currentTimeMillis() : 0L;
    }

    /**
     * Loads relative to c when one is given. Otherwise a leading slash is added, so the path
     * always resolves from the classpath root through String's class.
     */
    public static InputStream resourceStream(Class c, String path) {
        if (enabledLevel >= 1) {
            if (null != c) {
                return c.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Subtracts 1 from each character, then XORs it with its position. For example, 'b' at index 0
     * becomes 'a', and 'c' at index 1 gives 98 ^ 1 = 'c'.
     */
    private String unscrambleText(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        for (int i = 0, shift = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ shift++);
        }
        return new String(chars);
    }

    // RC4 keystream XOR from in into out.
    private void applyKeyStream(byte[] in, int off, byte[] out, int outOff, int len) {
        // Starts from the stored indices and writes them back at the end, so consecutive calls
        // continue one keystream instead of restarting it.
        int h = hashA;
        int g = hashB;
        for (int i = 0; i < len; i++) {
            h = h + 1 & 0xFF;
            g = g + buffer[h] & 0xFF;
            byte tmp = buffer[h];
            buffer[h] = buffer[g];
            buffer[g] = tmp;
            out[outOff + i] = (byte) (in[off + i] ^ buffer[buffer[h] + buffer[g] & 0xFF]);
        }
        hashA = h;
        hashB = g;
    }

    // SHA-1 initial state.
    private final void resetDigestState() {
        digestA = 1732584193;
        digestB = -271733879;
        digestC = -1732584194;
        digestD = 271733878;
        digestE = 0;
        byteCount = 0L;
        bufferPos = 0;
        digestE = -1009589776;
        // SHA-1 works on 64-byte blocks and expands each block into 80 schedule words, hence these
        // sizes.
        buffer2 = new byte[64];
        schedule = new int[80];
    }

    /**
     * Writes val most significant byte first; 0x01020304 becomes 1, 2, 3, 4. The >>> shift is
     * used, though the cast keeps only the low eight bits either way.
     */
    private static void putIntBigEndian(byte[] out, int offset, int val) {
        out[offset] = (byte) (val >>> 24);
        out[offset + 1] = (byte) (val >>> 16);
        out[offset + 2] = (byte) (val >>> 8);
        out[offset + 3] = (byte) val;
    }

    /*
     * Shows a splash image for a fixed number of frames and then hands control to the midlet's menu.
     * Construction loads a payload, checks it against a SHA-1 tag, decrypts it with key-stream helpers
     * seeded from a SHA-1 digest, fills a string table from its first bytes and decodes the rest as
     * the image. run drives a frame clock, paint unscrambles one table entry per frame, and when the
     * clock reaches duration nextState raises enabledLevel, which paint and currentDisplayable depend
     * on. The static check methods compare hashes of table entries with stored values, offset by the
     * shared elapsed count.
     */

	private int bs;

	/** Frame delay in milli-seconds. */
	private int frameDelay;

	/** Total time the loop runs, in milli-seconds. */
	private long duration;

	/** Milli-seconds elapsed in the loop. */
	private static long elapsed;

	/**
	 * Required value of the payload's first byte, checked in unwrapPayload.
	 */
	private byte byteFlag = 2;

	private static long expected9 = -624049017L;

private static long expected3 = 3439392;
private static int expected4 = 19526;

	public GameCanvas(MIDlet dlet, int value) {
	this.counter = 0;
	this.frameDelay = 64;
	// 32 frames of 64 ms give a duration of 2048 ms.
	this.duration = 32L * (long)this.frameDelay;
	// elapsed is static, so this resets the clock that the check methods also read.
	this.elapsed = 0L;

	midlet = dlet;
	loadResources();
	this.setFullScreenMode(true);
	Display.getDisplay(midlet).setCurrent(this);
	}

	private void loadResources() {
	try {
		byte[] payload = this.loadPayload();
		data = payload;
		int offset = 0;

		for(int index = 0; index < stringTable.length; ++index) {
			// For example, bytes 00 00 01 00 become the string "256".
			stringTable[index] = "" + ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
					| (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff);
			offset += 4;
		}

		// The image starts at byte 80, right after the table when it has twenty entries (20 × 4).
		this.cachedImage = Image.createImage(data, 80, data.length - 80);
		data = null;
		if(this.cachedImage == null) {
			midlet.notifyDestroyed();
		}
	} catch (Exception e) {
		data = null;
		midlet.notifyDestroyed();
	}
	}

	private byte[] loadPayload() {
		try {
			byte[] key = new byte[16];
			// Each unscrambled string gives eight key bytes; a shorter result makes arraycopy
			// throw, and the catch returns null.
			System.arraycopy(unscrambleText(":4<c4dc3").getBytes(),0,key,0,8);
			System.arraycopy(unscrambleText("36;5=ga6").getBytes(),0,key,8,8);
			return unwrapPayload(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Input layout: a flag byte and seven seed bytes, then ciphertext that decrypts to a 4-byte
	 * size, a 4-byte index, the body and a 20-byte SHA-1 tag, so 36 bytes is the minimum with an
	 * empty body.
	 */
	private byte[] unwrapPayload(byte[] key, byte[] in) {
			final int len = in.length;
			if( len < 36 || in[0] != byteFlag) {
				throw new IllegalArgumentException();
			}
			resetDigestState();
			// The key-stream seed is SHA-1 over header bytes 1 to 7 followed by the key.
			updateDigest(in, 1, 7);
			updateDigest(key, 0, key.length);
			
			initKeyStream(digest());
			final byte[] second_in = new byte[len-8];
			applyKeyStream(in, 8, second_in, 0, (len-8) );
			
			resetDigestState();
			updateDigest(in, 0, 8);
			// The tag covers the plain 8-byte header plus the decrypted bytes before the tag; any
			// differing byte rejects the input.
			updateDigest(second_in, 0, (len-8-16-4));
			byte[] digest = digest();
			for(int i=0; i<20; i++) {
				if(digest[i] != second_in[(len-8-16-4)+i]) {
					throw new IllegalArgumentException();
				}
			}
			final int resultSize = readInt(second_in, 0);
			final int wrapperIdx = readInt(second_in, 4);

			final byte[] ret = new byte[resultSize];
			if(wrapperIdx == -1) {
				// Copies len-36 bytes; for len 100 that is 64 bytes from second_in[8..72). A
				// resultSize below len-36 makes arraycopy throw.
				System.arraycopy(second_in,8,ret,0,len-8-8-16-4);
			} else{
				throw new IllegalArgumentException();
			}
			return ret;
		}

	private static int readInt(byte[] in, int off) {
			return 	((in[off  ] & 0xff) << 24) |
					((in[off+1] & 0xff) << 16) |
					((in[off+2] & 0xff) <<  8) |
					((in[off+3] & 0xff));
	}

	//------------------------------------------------------------

	/**
	 * Loop the game..
	 */
	public void run() {
	// elapsed counts frames, not wall time, so the loop ends after 32 shown frames; while the
	// canvas is hidden it loops without progress.
	while (elapsed < duration) {

		// Game is only iterated if screen is shown.
		if (this.isShown()) {
			long start = System.currentTimeMillis();
			this.tick();
			this.repaint();
			this.serviceRepaints();
			int dt = (int)(System.currentTimeMillis() - start);
			// Sleeping pads a fast frame to 64 ms; a slow frame is still counted as 64 ms.
			if(dt < frameDelay) {
				try {
					Thread.sleep(frameDelay - dt);
				} catch(Exception e) {
					// Not much to do here :(
				}
				elapsed += frameDelay;
			} else {
				elapsed += frameDelay;
			}
		}
	}

	// Raising enabledLevel first means paint and currentDisplayable already see the post-splash
	// state when the menu opens.
	nextState();

	try {
		startGame();
	} catch (Exception e) {
		// Not much to do here :(
	}

	}

	/** Per-frame update; does nothing. */
	private void tick() {   }

	/** Hands control to the midlet once the loop has finished. */
	public void startGame() throws Exception {
		((STA) midlet).openMenu();
		((STA) midlet).reopenMenu();
	}

	/** Called to start the loop. */
	public void startThread() {
		Thread t = new Thread(this);
		t.start();
	}

	/** Paints the splash image while the loop runs. */
	public void paint(Graphics g) {
		// Only the splash state draws; after nextState paint draws nothing.
		if(enabledLevel < 1) {
			if(counter < 20) {
				// Unscrambles at most one entry per repaint, so the 32 frames cover all 20
				// entries.
				stringTable[counter] = unscrambleText(stringTable[counter]);
				counter++;
			}
			g.setColor(0x000000);
			g.fillRect(0,0,this.getWidth(),this.getHeight());
			g.setColor(0xffffff);

			if(cachedImage != null) {
				g.drawImage(cachedImage,this.getWidth()/2, this.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER );
			}
			return;
		}
	}

	/** SHA-1 compression of one 64-byte block. */
	private void processBlock(byte[] block, int offset) {
		int[] words = this.schedule;
		int index = 0;
		while (index < 16) {
			words[index] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
			index++;
			offset += 4;
		}
		for (int t = 16; t < 80; t++) {
			// Schedule expansion: XOR of four earlier words rotated left by one.
			int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
			words[t] = mixed << 1 | mixed >>> 31;
		}
		int a = this.digestA;
		int b = this.digestB;
		int c = this.digestC;
		int d = this.digestD;
		int e = this.digestE;
		int round;
		for (round = 0; round < 20; round++) {
			// Each round group uses its own mixing function: choose here, parity in rounds 20 to
			// 59 and 60 to 79, majority in rounds 40 to 59.
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; round < 40; round++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; round < 60; round++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; round < 80; round++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		this.digestA += a;
		this.digestB += b;
		this.digestC += c;
		this.digestD += d;
		this.digestE += e;
		this.byteCount += 512L;
	}

	private final void updateDigest(byte[] in, int off, int len) {
		// Tops up a partly filled buffer2 first, so blocks stay aligned across calls.
		if (this.bufferPos > 0) {
			int space = 64 - this.bufferPos;
			if (len >= space) {
				System.arraycopy(in, off, this.buffer2, this.bufferPos, space);
				this.processBlock(this.buffer2, 0);
				this.bufferPos = 0;
				off += space;
				len -= space;
			}
		}
		for (; len >= 64; len -= 64) {
			this.processBlock(in, off);
			off += 64;
		}
		// The remainder, always under 64 bytes, waits in buffer2 for the next call or for
		// finalizeDigest.
		System.arraycopy(in, off, this.buffer2, this.bufferPos, len);
		this.bufferPos += len;
	}

	private final byte[] digest() {
		byte[] out = new byte[20];
		finalizeDigest(out, 0);
		return out;
	}

	private final void finalizeDigest(byte[] out, int off) {
		byte[] block = this.buffer2;
		if(block != null) {
			int pos = this.bufferPos;
			// For 23 pending bytes and no full blocks, bitCount is 184.
			long bitCount = this.byteCount + ((long)pos << 3);
			block[pos++] = (byte)'\u0080';
			// Past byte 56 after the 0x80 marker, the 8-byte length does not fit, so one extra
			// padding block is processed.
			if(pos > 56) {
				while(pos < 64) {
					block[pos++] = 0;
				}

				this.processBlock(block, 0);
				pos = 0;
			}

			while(pos < 56) {
				block[pos++] = 0;
			}

			putIntBigEndian(block, 56, (int)(bitCount >> 32));
			putIntBigEndian(block, 60, (int)bitCount);
			this.processBlock(block, 0);
			this.buffer2 = null;
			this.schedule = null;
		}

		putIntBigEndian(out, off, this.digestA);
		putIntBigEndian(out, off + 4, this.digestB);
		putIntBigEndian(out, off + 8, this.digestC);
		putIntBigEndian(out, off + 12, this.digestD);
		putIntBigEndian(out, off + 16, this.digestE);
	}


/**
 * Draws the string in black at four one-pixel offsets and then in white on top, giving an outline;
 * anchor 20 is TOP|LEFT.
 */
private static final void drawOutlinedString(Graphics g, String s, int x, int y) {
	g.setColor(0);
	g.drawString(s, x, y - 1, 20);
	g.drawString(s, x - 1, y, 20);
	g.drawString(s, x + 1, y, 20);
	g.drawString(s, x, y + 1, 20);
	g.setColor(0xffffff);
	g.drawString(s, x, y, 20);
}

/**
 * Returns null while the splash is active or nothing is displayed.
 */
public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent()==null? null:
			enabledLevel < 1 ?
				null:Display.getDisplay(midlet).getCurrent();
}


private void nextState() {
	enabledLevel++;
}


			/**
			 * Returns true when the entry's hash minus elapsed differs from the stored value; each
			 * result depends on when it is called relative to the frame clock.
			 */
			public static boolean checkEntry4() {
				return expected4 != stringHash(stringTable[4]) - elapsed;
			}

			public static boolean checkEntry9() {
				return expected9 != stringHash(stringTable[9]) - elapsed;
			}

			public static boolean checkEntry3() {
				return expected3 != stringHash(stringTable[3]) - elapsed;
			}

}
