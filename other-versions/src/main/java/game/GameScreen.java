/*
 * Runs the game's front end as a state machine keyed by the static state field: the title, the
 * animated five-item main menu, two paged help and controls text views, debug screens, a
 * promotional text, a billing flow and the exit screens, while state 6 hands each frame to the
 * shared GameSession. Callers queue a target with requestState or setPending, and applyStateChange
 * later commits it, releases the overlay's resources, runs the new state's entry actions and asks
 * the overlay to load again. loadStep must have built gameData before any other code touches it.
 * Each frame, updateLogic handles music and timers, and renderState draws the current state, reads
 * GameCanvas.pressedKey or heldKey, and may queue the next state.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dralatec.bin.Archive;
import com.dralatec.bin.Palette;
import com.dralatec.functions.Functions;
import com.dralatec.map.GameMap;
import com.dralatec.pub.Billing;
import com.dralatec.pub.GameCanvas;
import com.dralatec.pub.ImageHolder;
import com.dralatec.pub.Music;
import com.dralatec.pub.Preloader;
import com.dralatec.pub.TextTable;

public class GameScreen {

    /**
     * Overlay shared by every state. applyStateChange releases it before the entry actions and
     * calls initLoad after them, and renderState calls updateScreen once per frame after the state
     * has drawn.
     */
    SoundMenu overlay;
    /**
     * Current screen id. It is static so the static transition helpers can reach it, and it is -1
     * until the first committed transition, which matches no case in updateLogic or renderState.
     */
    static int state;
    /**
     * Queued target written by setPending, where -1 means nothing is queued. Several requests in
     * one frame overwrite each other, so only the last one is committed.
     */
    static int nextState = -1;
    static int prevState = -1;

    /**
     * Shared frame counter, reset to 0 on each committed transition that has applyTransition set.
     * Each screen masks it to its own cycle: 0-7 on the title and 0-3 on the main menu.
     */
    public static int counter;
    public static int subType;
    private int selIndex;
    public GameCanvas context;

    /**
     * Session shared by all screens. It is created in loadStep group 0, so every other path that
     * dereferences it needs that group to have run first.
     */
    static GameSession gameData;

    public Archive resLoader;

    private int marginTop = 24;
    private int marginBottom = 33;
    private int markerPhase;
    public int tick;
    public Random rng;
    /**
     * When false, the next committed transition swaps state only. The same commit sets it back to
     * true, so the silent mode lasts for exactly one change.
     */
    private static boolean applyTransition = true;
    public static final Font smallFont;
    public static final Font mediumFont;
    public static final Font largeFont;
    private int barHeight = 0;
    private int fontIndex = 0;
    private int debugCounter = 0;
    private GameCanvas lastContext = null;

    private TextTable menuText;
    private TextTable controlText;
    public TextTable creditText;

    private int menuIndex;
    private int maxSel;

    private int boxCX = 82;
    private int boxCY = 80;
    private int boxHeight = 32;
    private int boxWidth = 60;
    private int textAreaHeight = 70;
    private int panelHeight = 140;
    private int rowOffset = 35;
    private int scrollY;
    private int textScroll;
    public boolean inputLocked;

    ImageHolder imageHolder = null;

    private String[] mainMenuItems = {
        "开始游戏",
        "游戏设置",
        "帮助关于",
        "退出游戏"
    };

    private final int centerX = 64;
    private final int centerY = 80;
    private int[] spriteX = new int[5];
    private int[] spriteY = new int[5];
    private int animTick;
    private int animStage;
    private int swingPhase;
    private boolean swinging = false;
    private boolean flash = false;
    private int cursorAnimStep;
    private int yTarget;
    private int baseY = -47;
    private int savedX;
    private int savedY;
    private int targetIndex;
    private boolean cursorReady = true;
    private boolean showingDialog;
    public int pendingTransition;
    public int fadeStep;
    public boolean fadeDone;
    /**
     * Scratch list for wrapText, created on demand and set to null again at the end of every call.
     * It is shared by all calls, so calls must not overlap.
     */
    public static Vector lineBuffer = null;
    private int offsetY;
    static Music titleMusic;
    public static int screenHeight = 160;
    public static int screenWidth = 128;
    public static int viewY = 0;
    private Image menuImage;
    private Image logoImage;
    private Image lastImage;

    public static byte pendingKey = -1;
    public static boolean exitRequested = false;
    Billing payment;
    public static byte saveSlot = 0;

    private String promoText;
    /**
     * Line table from computeLineBreaks. Slot 0 holds the line count and slot i the length of line
     * i, and drawWrappedText reads it.
     */
    private byte[] lineOffsets;
    private int scrollIndex;
    private int textScrollPos;
    /**
     * Number of copies of one wide glyph that fit across the 128 px screen. renderExitConfirm
     * splits a heading when the heading is longer than this.
     */
    static final int charsPerLine;
    /**
     * Set when state 125 is reached from the exit screen. openWebsite then ends the application
     * after its platform request.
     */
    private boolean exitOnRelease;
    public static int spareCounter = 0;

    /**
     * Ten palettes, each built from two int arrays. In every entry of the table the two arrays
     * have the same length.
     */
    public static Palette[] paletteTable;

    /**
     * Sets state to -1 and builds the overlay with a back reference to this screen. Resources are
     * not loaded here; loadStep loads them.
     */
    public GameScreen(GameCanvas context) {
        this.pendingTransition = -1;
        this.offsetY = -32;
        this.promoText = "哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用12元，一次激活终身使用（需要使用CMWAP 联网，如果您以前成功激活了本游戏，则本次激活不会收费)！";
        this.scrollIndex = 0;
        this.textScrollPos = 0;
        this.context = context;
        state = -1;
        this.overlay = new SoundMenu(this);
    }

    /**
     * Loads resources in groups chosen by step / 10. Steps 0-9 run group 0, 20-29 build the map,
     * 40-49 load the picture archives and sprite groups, and 50-59 run the final initialisation;
     * other steps do nothing. For example, step 43 selects group 4, and any step in a decade runs
     * its whole group again. While GameSession.isBlocked() is true the step is skipped.
     */
    public void loadStep(int step) throws Exception {
        if (GameSession.isBlocked()) {
            return;
        }
        switch (step / 10) {
            case 0:
                // Group 0 must come first. It creates gameData, which groups 2, 4 and 5 write
                // into, and it reads the three text tables and the config from entries 17, 1, 20
                // and 21 of the raw archive before closing that archive's stream.
                gameData = new GameSession(this);
                this.resLoader = new Archive("raw", 1, 0);
                this.menuText = new TextTable(this.resLoader.read(17));
                this.controlText = new TextTable(this.resLoader.read(1));
                this.creditText = new TextTable(this.resLoader.read(20));
                GameCanvas.loadConfig(this.resLoader.read(21));
                this.resLoader.closeStream();
                break;
            case 2:
                gameData.map = new GameMap();
                break;
            case 4:
                gameData.guiPics = new Archive("gui_pic_09", 123, 123);
                gameData.guiPics.closeStream();

                gameData.enemyPics = new Archive("enemy_pic_02", 80, 80);
                gameData.enemyPics.closeStream();

                // prepareImages is called only after both picture archives have been built and
                // closed.
                gameData.prepareImages();

                gameData.roleSprites = new com.dralatec.group.SpriteGroup("role", 141);
                gameData.enemySprites = new com.dralatec.group.SpriteGroup("enemy", 159);
                gameData.guiSprites = new com.dralatec.group.SpriteGroup("gui", 124);
                break;
            case 5:
                Functions.init();
                // titleMusic, which updateLogic and the splash entry play, exists only once group
                // 5 has run.
                titleMusic = new Music("01");
                Preloader.load();
                GameCanvas.initialize();
                gameData.initialize();
                // rng stays null until group 5 runs, and it is seeded from the session clock.
                this.rng = new Random(GameSession.currentTime());
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame logic apart from drawing. States 0 and 1 request the title music on every frame,
     * and state 6 fires the session timer when it is due.
     */
    public void updateLogic() {
        switch (state) {
            case 0:
            case 1:
                GameCanvas.playMusic(titleMusic);
                break;
            case 6:
                if (gameData.isTimerDue()) {
                    gameData.onTimer();
                    gameData.lastTime = GameSession.currentTime();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only sound is stopped; the state and any pending transition are left as they are.
     */
    public void pause() {
        GameCanvas.stopSound();
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void resume() {
    }

    /**
     * Commits the transition queued by setPending. It does nothing while GameSession.isBlocked()
     * is true, and in that case the request stays queued. It also does nothing when nextState is
     * negative.
     */
    public void applyStateChange() {
        if (GameSession.isBlocked()) {
            return;
        }
        if (nextState < 0) {
            return;
        }
        // prevState keeps the screen being left. nextState is cleared before any entry work, so a
        // request made during that work is kept for the next commit.
        prevState = state;
        state = nextState;
        nextState = -1;
        // A silent transition skips the counter reset, the resource release, every entry action
        // and overlay.initLoad.
        if (!applyTransition) {
            applyTransition = true;
            return;
        }
        // counter and subType restart from 0 for each screen entered this way.
        counter = 0;
        subType = 0;
        // The old state's overlay resources are freed before the new ones load, so two screens'
        // assets are never held at once.
        this.release();
        switch (state) {
            case 1:
                try {
                    // Entering the splash loads its 13 pictures and prepares the images. A load
                    // failure is only printed, and the music still starts.
                    gameData.splashPics = new Archive("gui_pic_01", 13, 13);
                    gameData.splashPics.closeStream();

                    gameData.prepareImages();
                } catch (Exception ex) {
                    System.out.println("Load resource for splash error!!!");
                    ex.printStackTrace();
                }
                GameCanvas.playMusic(titleMusic);
                break;
            case 2:
                // Entering the main menu selects item 0 and stops sound. The two images are loaded
                // only when null, so they are kept between visits until state 6 clears them.
                this.selIndex = 0;
                GameCanvas.stopSound();
                if (this.logoImage == null) {
                    try {
                        // A failed load leaves the image null. renderMainMenu skips a null logo,
                        // but slot 3 then draws the null menuImage.
                        this.logoImage = Image.createImage("/logo/hotG.png");
                    } catch (Exception ex) {
                    }
                }
                if (this.menuImage == null) {
                    try {
                        this.menuImage = Image.createImage("/menu.png");
                    } catch (Exception ex) {
                    }
                }
                break;
            case 3:
                // The number of help pages comes from the menu text table; state 14 uses the
                // controls table the same way.
                this.maxSel = this.menuText.count;
                break;
            case 6:
                // Entering play sets session mode 0, prepares the session and drops the three menu
                // images so they can be collected. State 2 and state 123 load them again the next
                // time they are shown.
                gameData.setMode(0);
                gameData.prepare();

                this.tick = 0;
                this.logoImage = null;
                this.lastImage = null;
                this.menuImage = null;
                break;
            case 7:
                this.selIndex = 0;
                break;
            case 14:
                this.maxSel = this.controlText.count;
                break;
            case 64:
                this.textScrollPos = 0;
                // Breaks the promo text for a 118 px column with at least 7 characters per line,
                // and starts the view at the top of the text.
                this.lineOffsets = this.computeLineBreaks(this.promoText, 118, 7);
                break;
            case 65:
                // Entering 65 refills the billing request from scratch, sends it, and restarts the
                // progress dots drawn by renderActivating.
                this.payment.clear();
                this.payment.put("sender", "202");
                this.payment.put("cpId", "YOUR_CP_ID");
                this.payment.put("cpServiceId", "YOUR_CP_SERVICE_ID");
                this.payment.put("channelId", "YOUR_CHANNEL_ID");
                if (12 != 12) {
                    this.payment.put("packageId", "YOUR_PACKAGE_ID");
                }
                this.payment.send();
                this.scrollIndex = 0;
                break;
            case 66:
                // The billing message is broken into lines on entry, and renderPayment later draws
                // the same message using this table.
                this.lineOffsets = this.computeLineBreaks(this.payment.getMessage(), 118, 7);
                break;
            case 123:
                // The exit screen hides the main-menu dialog, so renderState does not draw the
                // dialog over the exit picture.
                this.showingDialog = false;
                if (this.lastImage == null) {
                    try {
                        this.lastImage = Image.createImage("/logo/last.png");
                    } catch (Exception ex) {
                    }
                }
                break;
            case 124:
                // State 124 stops sound, and renderEmpty draws nothing for it.
                GameCanvas.stopSound();
                break;
            case 125:
                // Entering 125 sends the web request at once; renderState then shows the prompt
                // for that state, where any key returns to the main menu.
                this.openWebsite();
                break;
            default:
                break;
        }

        // The overlay loads after the entry actions, which matches the release done before them.
        this.overlay.initLoad();
    }

    private void release() {
        this.overlay.releaseResources();
    }

    /**
     * Queues a full transition: the counters reset, resources are swapped and entry actions run.
     */
    public static void requestState(int target) {
        setPending(target, true);
    }

    /**
     * Only records the request; nothing changes until applyStateChange runs. Passing apply as
     * false makes that commit a bare state swap.
     */
    public static void setPending(int target, boolean apply) {
        applyTransition = apply;
        nextState = target;
    }

    /**
     * Both label helpers draw on GameCanvas.graphics, not on the Graphics passed to the renderers.
     * They draw at y 146, either left-anchored at x 6 or right-anchored at x 122.
     */
    public static void drawLeftLabel(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 6, 146, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRightLabel(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 122, 146, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws one frame of the current state. Most screens also read the pressed key here and queue
     * the next state, so input, drawing and navigation happen in the same call. States without a
     * case draw nothing themselves.
     */
    public void renderState(Graphics g) {
        switch (state) {
            case 0:
                this.renderTitle();
                break;
            case 2:
                this.renderMainMenu(g);
                break;
            case 3:
                this.renderMenu(g);
                break;
            case 6:
                // In play, the session reads input, updates, then paints, in that order, so each
                // frame shows the result of its own input.
                gameData.handleInput();

                gameData.update();

                gameData.paint(g);
                break;
            case 9:
                this.renderDebugFont(g);
                break;
            case 10:
                this.renderMemory(g);
                break;
            case 11:
                this.renderKeyValue(g);
                break;
            case 12:
                this.renderCounter(g);
                break;
            case 14:
                this.renderSubMenu(g);
                break;
            case 64:
                this.renderPromo(g);
                break;
            case 65:
                this.renderActivating(g);
                break;
            case 66:
                this.renderPayment(g);
                break;
            case 123:
                this.renderExitConfirm(g);
                break;
            case 124:
                this.renderEmpty(g);
                break;
            case 125:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(16777215);
                g.drawString("按任意键返回", 64, 80, Graphics.TOP | Graphics.HCENTER);
                // Any pressedKey value other than 268435455 returns to the main menu, and
                // resetAnim makes the menu replay its slide-in.
                if (GameCanvas.pressedKey != 268435455) {
                    requestState(2);
                    this.resetAnim();
                }
                break;
            default:
                break;
        }

        // The overlay updates after the state has drawn. The main-menu dialog, when open, is drawn
        // last so it stays on top.
        this.overlay.updateScreen();
        if (this.showingDialog) {
            gameData.drawDialog(g, "", true, true);
        }

    }

    /**
     * Font test screen. The 2 and 8 digit keys shrink and grow the white bar, 4 and 6 step
     * fontIndex between 0 and 2, and 0 returns to the main menu.
     */
    private void renderDebugFont(Graphics g) {
        GameCanvas.fillBackground(0);

        int y = 0;
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        g.setColor(0xffffff);
        // Draws a white bar barHeight px high so the font heights printed above can be compared
        // to a measured height.
        g.fillRect(0, 0, 128, this.barHeight);
        g.setColor(16711680);
        g.drawString("字体高度:" + smallFont.getHeight() + "|" + mediumFont.getHeight() + "|" + largeFont.getHeight(), 64, y, Graphics.TOP | Graphics.HCENTER);
        y += 30;
        g.setColor(16777215);
        g.drawString("当前高度：" + this.barHeight, 64, y, Graphics.TOP | Graphics.HCENTER);
        switch (GameCanvas.pressedKey) {
            case 48:
                requestState(2);
                break;
            case 50:
                if (this.barHeight > 0) {
                    --this.barHeight;
                }
                break;
            case 52:
                if (this.fontIndex > 0) {
                    --this.fontIndex;
                    this.applyFont();
                }
                break;
            case 54:
                if (this.fontIndex < 2) {
                    ++this.fontIndex;
                    this.applyFont();
                }
                break;
            case 56:
                ++this.barHeight;
                break;
            default:
                break;
        }

        this.renderFooter(g);
    }

    /**
     * Sets the font on GameCanvas.graphics. Values outside 0 to 2 leave the font unchanged.
     */
    private void applyFont() {
        switch (this.fontIndex) {
            case 0:
                GameCanvas.graphics.setFont(smallFont);
                break;
            case 1:
                GameCanvas.graphics.setFont(mediumFont);
                break;
            case 2:
                GameCanvas.graphics.setFont(largeFont);
                break;
            default:
                break;
        }

    }

    /**
     * Prints the total heap, then requests a collection, then prints the used heap, so the second
     * figure is taken after the collection request. The 0 key returns to the main menu.
     */
    private void renderMemory(Graphics g) {
        GameCanvas.fillBackground(0);

        g.setColor(16777215);
        g.drawString("总内存：" + Runtime.getRuntime().totalMemory(), 64, 0, Graphics.TOP | Graphics.HCENTER);
        System.gc();

        g.drawString("已占用：" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), 64, 30, Graphics.TOP | Graphics.HCENTER);
        switch (GameCanvas.pressedKey) {
            case 48:
                requestState(2);
                break;
            default:
                break;
        }

        this.renderFooter(g);
    }

    /**
     * Shows the last held key code. While GameSession.isBlocked() is true, nothing is drawn and
     * the 0 key is not read.
     */
    private void renderKeyValue(Graphics g) {
        if (GameSession.isBlocked()) {
            return;
        }
        GameCanvas.fillBackground(0);

        g.setColor(16777215);
        g.drawString("键值：" + GameCanvas.heldKey, 64, 20, Graphics.TOP | Graphics.HCENTER);
        switch (GameCanvas.pressedKey) {
            case 48:
                requestState(2);
                break;
            default:
                break;
        }

        this.renderFooter(g);
    }

    /**
     * debugCounter rises by one for each frame this screen is shown, and it is not reset here.
     */
    private void renderCounter(Graphics g) {
        GameCanvas.fillBackground(0);

        g.setColor(16777215);
        g.drawString("请打电话或者发短信！", 64, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawString("计数器：" + this.debugCounter, 64, 30, Graphics.TOP | Graphics.HCENTER);
        ++this.debugCounter;
        switch (GameCanvas.pressedKey) {
            case 48:
                requestState(2);
                break;
            default:
                break;
        }

        this.renderFooter(g);
    }

    /**
     * Title screen. Any pressedKey value other than 268435455 queues the main menu and rewinds its
     * intro to stage 0, tick 0.
     */
    private void renderTitle() {
        if (GameCanvas.pressedKey != 268435455) {
            requestState(2);
            this.animStage = 0;
            this.animTick = 0;
        }

        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.fillRect(0, 0, 128, 160);
        this.overlay.drawSplash();
        // The prompt blinks. counter cycles 0 to 7 below, and the text shows for values 0 to 3,
        // which is half of each 8-frame cycle.
        if (counter < 4) {
            // Four black copies offset by one pixel in each direction, with the white text drawn
            // on top, give the prompt a 1 px outline.
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawString("按任意键开始", 63, 110, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.graphics.drawString("按任意键开始", 65, 110, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.graphics.drawString("按任意键开始", 64, 111, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.graphics.drawString("按任意键开始", 64, 109, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString("按任意键开始", 64, 110, Graphics.TOP | Graphics.HCENTER);
        }

        ++counter;
        counter &= 7;
    }

    /**
     * Help page view for state 3. It draws a frame picture, a page title and wrapped, clipped
     * text, then handles the page and scroll keys. Page 1 moving right leads to state 14 page 0,
     * and page 0 moving left leads to state 14 page 1; renderSubMenu mirrors this, so the two
     * screens form one ring of pages.
     */
    public void renderMenu(Graphics g) {
        int textHeight = 0;
        int top;
        int left;
        this.setBgColor();

        // guiPics.image is shared, so top and left below must be read from picture 8 before the
        // title picture replaces it.
        gameData.guiPics.loadImage(8);

        g.drawImage(gameData.guiPics.image, 64, 67, Graphics.VCENTER | Graphics.HCENTER);
        // Picture 8 is drawn centred on (64, 67), so its top-left corner is found by halving its
        // size. For example, a 110 by 100 picture gives top 17 and left 9; the title then sits at
        // y 34 and the text area starts at y 57.
        top = 67 - (gameData.guiPics.image.getHeight() >> 1);
        left = 64 - (gameData.guiPics.image.getWidth() >> 1);
        // While inputLocked is set, the side markers are hidden and the page keys are ignored; the
        // -7 key and scrolling still work.
        if (!this.inputLocked) {
            this.drawSideMarkers(-3, top + 17);
        }

        switch (this.menuIndex) {
            case 0:
                gameData.guiPics.loadImage(122);
                break;
            case 1:
                gameData.guiPics.loadImage(95);
                break;
            case 2:
                gameData.guiPics.loadImage(96);
                break;
            case 3:
                gameData.guiPics.loadImage(97);
                break;
            default:
                break;
        }

        g.drawImage(gameData.guiPics.image, 64, top + 17, Graphics.TOP | Graphics.HCENTER);
        g.setColor(6559242);

        g.setFont(GameCanvas.font);

        String[] lines;
        // Page 1 breaks lines only at '|', and other pages break at spaces. The width keeps 18 px
        // inside the frame on each side plus 10 px for the scroll bar; with left 9 that is 128 -
        // 54 - 10 = 64 px.
        if (this.menuIndex == 1) {
            lines = wrapText(this.menuText.get(this.menuIndex), '|', 128 - (left + 18) * 2 - 10);
        } else {
            lines = wrapText(this.menuText.get(this.menuIndex), ' ', 128 - (left + 18) * 2 - 10);
        }

        // Text outside the 70 px area below the title is clipped. textScroll, which is 0 or
        // negative, shifts all lines up.
        g.setClip(0, top + 40, 128, this.textAreaHeight);

        for (int line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], left + 18, top + 40 + this.textScroll + (GameCanvas.fontHeight + 2) * line, Graphics.TOP | Graphics.LEFT);
            // textHeight is the full height of the wrapped text. It decides whether a scroll bar
            // is drawn and how far scrolling may go.
            textHeight += GameCanvas.fontHeight + 2;
        }

        if (textHeight > this.textAreaHeight) {
            gameData.drawScrollBar(g, 128 - (left + 18) - 5, top + 40, this.scrollY);
        }

        g.setClip(0, 0, 128, 160);
        this.overlay.drawIconRightBottom(g);
        switch (GameCanvas.pressedKey) {
            // The -7 key first clears inputLocked; only a second press, with the lock off, returns
            // to the main menu. Both paths reset the scroll.
            case -7:
                if (this.inputLocked) {
                    this.inputLocked = false;
                    this.textScroll = 0;
                    this.scrollY = 0;
                } else {
                    requestState(2);
                    this.resetAnim();
                    this.textScroll = 0;
                    this.scrollY = 0;
                }
                break;
            // While locked, the right page key does nothing. Otherwise page 1 leaves for state 14,
            // and any other page moves through GameCanvas.next over maxSel, with wrapping.
            case -4:
            case 54:
                if (this.inputLocked) {
                    break;
                }

                if (this.menuIndex == 1) {
                    requestState(14);
                    this.menuIndex = 0;
                    this.textScroll = 0;
                    this.scrollY = 0;
                } else {
                    this.menuIndex = GameCanvas.next(this.menuIndex, this.maxSel, true);
                    this.textScroll = 0;
                    this.scrollY = 0;
                }
                break;
            case -3:
            case 52:
                if (this.inputLocked) {
                    break;
                }

                if (this.menuIndex == 0) {
                    requestState(14);
                    this.menuIndex = 1;
                    this.textScroll = 0;
                    this.scrollY = 0;
                } else {
                    this.menuIndex = GameCanvas.previous(this.menuIndex, this.maxSel, true);
                    this.textScroll = 0;
                    this.scrollY = 0;
                }
                break;
            default:
                break;
        }

        // Scrolling uses heldKey, so it repeats on every frame the key is held, at 5 px per frame.
        // Because it runs after drawing, the new offset shows on the next frame.
        switch (GameCanvas.heldKey) {
            case -2:
            case 56:
                this.textScroll -= 5;
                // Scrolling down stops when the last line reaches the bottom of the area.
                // textScroll is clamped to textAreaHeight - textHeight, or to 0 when the text
                // fits.
                if (textHeight + this.textScroll < this.textAreaHeight) {
                    if (textHeight < this.textAreaHeight) {
                        this.textScroll = 0;
                    } else {
                        this.textScroll = this.textAreaHeight - textHeight;
                    }
                }

                if (textHeight > this.textAreaHeight) {
                    // scrollY maps the scroll offset onto the bar's travel of 70 - 34 = 36 px. For
                    // example, with textHeight 106 the overflow is 36, so textScroll -18 gives
                    // scrollY 18, halfway down.
                    this.scrollY = Math.abs(this.textScroll) * (this.textAreaHeight - 32 - 2) / (textHeight - this.textAreaHeight);
                }
                break;
            case -1:
            case 50:
                this.textScroll += 5;
                if (this.textScroll > 0) {
                    this.textScroll = 0;
                }

                if (textHeight > this.textAreaHeight) {
                    this.scrollY = Math.abs(this.textScroll) * (this.textAreaHeight - 32 - 2) / (textHeight - this.textAreaHeight);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Lets other code pick the help page shown next; renderMenu and renderSubMenu both read
     * menuIndex.
     */
    public void setSelection(int index) {
        this.menuIndex = index;
    }

    /**
     * Controls page view for state 14. It is built like renderMenu but reads controlText, always
     * breaks lines at '|', and does not check inputLocked.
     */
    private void renderSubMenu(Graphics g) {
        int textHeight = 0;
        int top;
        int left;
        this.setBgColor();

        gameData.guiPics.loadImage(8);

        g.drawImage(gameData.guiPics.image, 64, 67, Graphics.VCENTER | Graphics.HCENTER);
        top = 67 - (gameData.guiPics.image.getHeight() >> 1);
        left = 64 - (gameData.guiPics.image.getWidth() >> 1);
        this.drawSideMarkers(-3, top + 17);
        // The title lookup is shifted by 2, so controls pages 0 and 1 show pictures 96 and 97.
        switch (this.menuIndex + 2) {
            case 0:
                gameData.guiPics.loadImage(122);
                break;
            case 1:
                gameData.guiPics.loadImage(95);
                break;
            case 2:
                gameData.guiPics.loadImage(96);
                break;
            case 3:
                gameData.guiPics.loadImage(97);
                break;
            default:
                break;
        }

        g.drawImage(gameData.guiPics.image, 64, top + 17, Graphics.TOP | Graphics.HCENTER);
        g.setColor(6559242);

        g.setFont(GameCanvas.font);

        String[] lines = wrapText(this.controlText.get(this.menuIndex), '|', 128 - (left + 18) * 2 - 10);
        g.setClip(0, top + 40, 128, this.textAreaHeight);

        for (int line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], left + 18, top + 40 + this.textScroll + (GameCanvas.fontHeight + 2) * line, Graphics.TOP | Graphics.LEFT);
            textHeight += GameCanvas.fontHeight + 2;
        }

        if (textHeight > this.textAreaHeight) {
            gameData.drawScrollBar(g, 128 - (left + 18) - 5, top + 40, this.scrollY);
        }

        g.setClip(0, 0, 128, 160);
        this.overlay.drawIconRightBottom(g);
        switch (GameCanvas.pressedKey) {
            case -7:
                requestState(2);
                this.resetAnim();
                this.textScroll = 0;
                this.scrollY = 0;
                break;
            case -4:
            case 54:
                // Page 1 moving right returns to help page 0, and page 0 moving left returns to
                // help page 1, which closes the ring with renderMenu.
                if (this.menuIndex == 1) {
                    requestState(3);
                    this.menuIndex = 0;
                    this.textScroll = 0;
                    this.scrollY = 0;
                } else {
                    this.menuIndex = GameCanvas.next(this.menuIndex, this.maxSel, true);
                    this.textScroll = 0;
                    this.scrollY = 0;
                }
                break;
            case -3:
            case 52:
                if (this.menuIndex == 0) {
                    requestState(3);
                    this.menuIndex = 1;
                    this.textScroll = 0;
                    this.scrollY = 0;
                } else {
                    this.menuIndex = GameCanvas.previous(this.menuIndex, this.maxSel, true);
                    this.textScroll = 0;
                    this.scrollY = 0;
                }
                break;
            default:
                break;
        }

        switch (GameCanvas.heldKey) {
            case -2:
            case 56:
                this.textScroll -= 5;
                if (textHeight + this.textScroll < this.textAreaHeight) {
                    if (textHeight < this.textAreaHeight) {
                        this.textScroll = 0;
                    } else {
                        this.textScroll = this.textAreaHeight - textHeight;
                    }
                }

                if (textHeight > this.textAreaHeight) {
                    this.scrollY = Math.abs(this.textScroll) * (this.textAreaHeight - 32 - 2) / (textHeight - this.textAreaHeight);
                }
                break;
            case -1:
            case 50:
                this.textScroll += 5;
                if (this.textScroll > 0) {
                    this.textScroll = 0;
                }

                if (textHeight > this.textAreaHeight) {
                    this.scrollY = Math.abs(this.textScroll) * (this.textAreaHeight - 32 - 2) / (textHeight - this.textAreaHeight);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Main menu for state 2. An intro slides five item pictures in from the left, one frame apart,
     * and drops a cursor character in. Once swinging is set, the selected item wobbles and the up
     * and down keys move the cursor with a short jump. A choice confirmed here is acted on later
     * in the same frame.
     */
    private void renderMainMenu(Graphics g) {
        int choice = -1;
        // Until the intro ends, swinging is false, so every key press on this screen is ignored.
        if (this.swinging) {
            if (this.showingDialog) {
                // While the item-4 dialog is open, -7 closes it and the confirm keys go to the
                // exit screen.
                switch (GameCanvas.pressedKey) {
                    case -7:
                        this.showingDialog = false;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        requestState(123);
                        break;
                    default:
                        break;
                }
            } else {
                switch (GameCanvas.pressedKey) {
                    case -6:
                    case -5:
                    case 53:
                        // Confirm copies the selected index into choice and sets cursorReady
                        // again.
                        choice = this.selIndex;
                        this.cursorReady = true;
                        try {
                            GameCanvas.playSound(gameData.confirmSound, false);
                        } catch (Exception ex) {
                            System.out.println("SoundPlay error!!! @ create sound : 04");
                            ex.printStackTrace();
                        }
                        break;
                    case -2:
                    case 56:
                        // cursorReady blocks a new move until the cursor step run by cursorAnimStep
                        // has finished, so held or repeated keys cannot stack moves.
                        if (this.cursorReady) {
                            this.targetIndex = GameCanvas.next(this.selIndex, 5, true);
                            ++this.cursorAnimStep;
                            this.cursorReady = false;

                            try {
                                GameCanvas.playSound(gameData.moveSound, false);
                            } catch (Exception ex) {
                                System.out.println("SoundPlay error!!! @ create sound : 03");
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.cursorReady) {
                            this.targetIndex = GameCanvas.previous(this.selIndex, 5, true);
                            ++this.cursorAnimStep;
                            this.cursorReady = false;

                            try {
                                GameCanvas.playSound(gameData.moveSound, false);
                            } catch (Exception ex) {
                                System.out.println("SoundPlay error!!! @ create sound : 03");
                                ex.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Item 0 starts play. Item 1 opens state 13 after the overlay refreshes its volume level.
        // Item 2 opens help page 0 with the marker phase reset, item 3 opens state 125, and item 4
        // opens session dialog 0 over this screen.
        switch (choice) {
            case 0:
                requestState(6);
                break;
            case 1:
                requestState(13);
                this.overlay.updateVolumeLevel();
                this.overlay.animStep = 0;
                GameCanvas.stopSound();
                break;
            case 2:
                requestState(3);
                this.markerPhase = 0;
                this.menuIndex = 0;
                break;
            case 3:
                requestState(125);
                break;
            case 4:
                gameData.openDialog(0);
                this.showingDialog = true;
                break;
            default:
                break;
        }

        this.setBgColor();
        int item;
        // Selected-item wobble. swingPhase runs 0 to 7, and each pair of phases is one step.
        // Phases 0-1 and 4-5 hold the item at x 64 and savedY; 2-3 move it 2 px left and 1 px up
        // per frame, ending at 60 and savedY - 2; 6-7 move it 2 px right and 1 px up, ending at 68
        // and savedY - 2.
        if (this.swinging) {
            for (item = 0; item < 5; ++item) {
                if (this.selIndex == item) {
                    switch (this.swingPhase / 2) {
                        case 0:
                        case 2:
                            this.spriteX[item] = 64;
                            this.spriteY[item] = this.savedY;
                            break;
                        case 1:
                            this.spriteX[item] -= 2;
                            --this.spriteY[item];
                            break;
                        case 3:
                            this.spriteX[item] += 2;
                            --this.spriteY[item];
                            break;
                        default:
                            break;
                    }
                }
            }

            ++this.swingPhase;
            this.swingPhase %= 8;
        } else if (this.animTick == 0) {
            for (item = 0; item < 5; ++item) {
                this.spriteX[item] = -64;
                this.spriteY[item] = 20 + this.baseY + 20 + item * 25;
            }
        } else {
            // Each later intro frame copies the x of the item above, so item i repeats item 0's
            // path i frames later.
            for (item = 4; item > 0; --item) {
                this.spriteX[item] = this.spriteX[item - 1];
            }
        }

        // Path of item 0. Stage 0 moves it by 64 * animTick / 5, reaching x 0 at tick 5 and 64 at
        // tick 10, then overshooting to 76 at tick 11. Stage 1 pulls it back to 52, and stage 2
        // holds it at 64. Stage 2 starts at tick 13, so by tick 17 item 4 also reads 64; only then
        // does swinging start, with the selected item's rest position saved.
        switch (this.animStage) {
            case 0:
                this.spriteX[0] = -64 + 64 * this.animTick / 5;
                if (this.animTick >= 11) {
                    this.flash = true;
                    ++this.animStage;
                }
                break;
            case 1:
                this.spriteX[0] = 52;
                ++this.animStage;
                break;
            case 2:
                this.spriteX[0] = 64;
                if (this.animTick == 17) {
                    this.swinging = true;
                    this.swingPhase = 0;
                    this.savedX = this.spriteX[this.selIndex];
                    this.savedY = this.spriteY[this.selIndex];
                    this.yTarget = this.savedY + 12;
                    ++this.animStage;
                }
                break;
            default:
                break;
        }

        // animTick is advanced before the flash code below, so that code sees the next tick value.
        ++this.animTick;
        ++counter;
        counter &= 3;

        // Items are drawn from 4 down to 0, so lower indices lie on top. Item 3 uses menuImage
        // instead of an archive picture.
        for (item = 4; item >= 0; --item) {
            switch (item) {
                case 0:
                    gameData.guiPics.loadImage(94);
                    break;
                case 1:
                    gameData.guiPics.loadImage(105);
                    break;
                case 2:
                    gameData.guiPics.loadImage(116);
                    break;
                case 3:
                    gameData.guiPics.image = this.menuImage;
                    break;
                case 4:
                    gameData.guiPics.loadImage(117);
                    break;
                default:
                    break;
            }

            g.drawImage(gameData.guiPics.image, this.spriteX[item], this.spriteY[item] + 19, Graphics.TOP | Graphics.HCENTER);
        }

        // Cursor drop during the intro. While animTick is at most 13, frame 142 falls 2 px per
        // tick from y 2; from tick 14 to 17, frames 143 down to 140 play at y 5. At tick 18 the
        // flash ends and animTick returns to 0, which does not restart the intro because swinging,
        // already set, takes the first branch above.
        if (this.flash) {
            if (this.animTick > 13) {
                if (this.animTick - 14 > 3) {
                    gameData.enemySprites.setFrame(140);
                } else {
                    gameData.enemySprites.setFrame(143 - (this.animTick - 14));
                }

                gameData.enemySprites.draw(-10, 5, 2, false);
                if (this.animTick > 17) {
                    this.flash = false;
                    this.animTick = 0;
                }
            } else {
                gameData.enemySprites.setFrame(142);
                gameData.enemySprites.draw(-10, (this.animTick - 11) * 2, 2, false);
            }
        }

        if (this.swinging) {
            // cursorAnimStep drives the cursor animation: frames 0-4 draw the jump out, at step 4
            // the cursor moves to targetIndex, steps 5-7 draw the landing, and step 8 returns to
            // rest and allows input again.
            switch (this.cursorAnimStep) {
                // Step 0 is the resting pose, drawn on each frame while no move is pending.
                case 0:
                    gameData.enemySprites.setFrame(140);
                    gameData.enemySprites.draw(-10, this.yTarget, 2, false);
                    break;
                case 1:
                case 8:
                    gameData.enemySprites.setFrame(141);
                    gameData.enemySprites.draw(-10, this.yTarget, 2, false);
                    if (this.cursorAnimStep == 1) {
                        ++this.cursorAnimStep;
                        break;
                    }

                    this.cursorAnimStep = 0;
                    this.cursorReady = true;
                    break;
                case 2:
                case 7:
                    gameData.enemySprites.setFrame(142);
                    gameData.enemySprites.draw(-10, this.yTarget, 2, false);
                    ++this.cursorAnimStep;
                    break;
                case 3:
                case 6:
                    gameData.enemySprites.setFrame(143);
                    gameData.enemySprites.draw(-10, this.yTarget, 2, false);
                    ++this.cursorAnimStep;
                    break;
                case 4:
                    gameData.enemySprites.setFrame(142);
                    gameData.enemySprites.draw(-10, this.yTarget, 2, false);
                    // Before the selection changes, the item being left is put back at its saved
                    // rest position, so the wobble does not leave it displaced. The new item's
                    // rest position is then saved, and the cursor aims 12 px below its y.
                    this.spriteX[this.selIndex] = this.savedX;
                    this.spriteY[this.selIndex] = this.savedY;
                    this.selIndex = this.targetIndex;
                    this.savedX = this.spriteX[this.selIndex];
                    this.savedY = this.spriteY[this.selIndex];
                    this.yTarget = this.savedY + 12;
                    ++this.cursorAnimStep;
                    break;
                case 5:
                    gameData.enemySprites.setFrame(142);
                    gameData.enemySprites.draw(-10, this.yTarget, 2, false);
                    ++this.cursorAnimStep;
                    break;
                default:
                    break;
            }
        }

        if (this.logoImage != null) {
            // Logo strip drawn beside item 3 from a 22 by 10 region whose source y is 0 or 10.
            // counter is masked to 0-3 above and raised once more here, so it advances by two per
            // frame. Starting from a reset counter it shows 1 and 3 in turn, and the source row
            // alternates between 0 and 10.
            GameCanvas.drawRegion(this.logoImage, this.spriteX[3] + 42, this.spriteY[3] + 22, 0, (counter % 5) / 3 * 10, 22, 10);
            ++counter;
        }

        // Banner picture 91 is anchored at its bottom centre (33 is BOTTOM | HCENTER) on y 155
        // whenever the map is not ready or the banner is forced.
        if (!GameMap.ready || GameMap.forceBanner) {
            gameData.guiPics.loadImage(91);

            GameCanvas.graphics.drawImage(gameData.guiPics.image, 64, 155, 33);
        }

    }

    /**
     * Rewinds the intro so the next main-menu frame slides the items in again. It is skipped while
     * GameSession.isResetBlocked() is true, and swingPhase and cursorAnimStep are left as they
     * are.
     */
    public void resetAnim() {
        if (GameSession.isResetBlocked()) {
            return;
        }
        this.animStage = 0;
        this.animTick = 0;
        this.swinging = false;
    }

    /**
     * With the callers' x of -3, the left marker normally sits at x 1 and the right one at 126
     * minus the sprite width. In phase 3 they shift to -1 and 128 minus the width.
     */
    public void drawSideMarkers(int x, int y) {
        if (this.markerPhase == 3) {
            gameData.guiSprites.setFrame(0);

            gameData.guiSprites.draw(x - 3 + 5, y, 0, false);
            gameData.guiSprites.setFrame(2);

            // The two marker sprites are mirrored about x 64. Every fourth frame (phase 3) both
            // move 2 px outward, which makes them pulse.
            gameData.guiSprites.draw(128 - x + 2 - 5 - gameData.guiSprites.getWidth(), y, 0, false);
        } else {
            gameData.guiSprites.setFrame(0);

            gameData.guiSprites.draw(x - 1 + 5, y, 0, false);
            gameData.guiSprites.setFrame(2);

            gameData.guiSprites.draw(128 - x - 5 - gameData.guiSprites.getWidth(), y, 0, false);
        }

        ++this.markerPhase;
        this.markerPhase %= 4;
    }

    /**
     * Draws black bars for the current fadeStep, then advances the step. Step 0 covers the whole
     * screen. Steps 1 to 5 draw matching top and bottom bars 80 * (6 - step) / 6 px high, from 66
     * px at step 1 down to 13 px at step 5; for example, step 3 gives 40 px each. Other steps draw
     * nothing.
     */
    public void fadeBars(Graphics g, int direction) {
        g.setColor(0);
        switch (this.fadeStep) {
            case 0:
                g.fillRect(0, 0, 128, 160);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                g.fillRect(0, 0, 128, 80 * (6 - this.fadeStep) / 6);
                g.fillRect(0, 160 - 80 * (6 - this.fadeStep) / 6, 128, 80 * (6 - this.fadeStep) / 6);
                break;
            default:
                break;
        }

        // Direction 0 fades toward the black screen and marks done when the step drops below 0.
        // Direction 1 opens up and clears pendingTransition after step 5, but never sets fadeDone.
        switch (direction) {
            case 0:
                --this.fadeStep;
                if (this.fadeStep < 0) {
                    this.pendingTransition = -1;
                    this.fadeDone = true;
                }
                break;
            case 1:
                ++this.fadeStep;
                if (this.fadeStep > 5) {
                    this.pendingTransition = -1;
                }
                break;
            default:
                break;
        }

    }

    /**
     * fadeDone stays true until it is cleared here, because fadeBars never resets it.
     */
    public void clearFade() {
        this.fadeDone = false;
    }

    /**
     * Fills the whole background with the menus' fixed colour. The help pages, the main menu and
     * the banner helper use it.
     */
    public void setBgColor() {
        GameCanvas.fillBackground(7847675);
    }

    /**
     * Uses the same banner test and picture as the end of renderMainMenu, drawn on a fresh
     * background.
     */
    public void drawBottomBanner() {
        this.setBgColor();
        if (!GameMap.ready || GameMap.forceBanner) {
            gameData.guiPics.loadImage(91);

            GameCanvas.graphics.drawImage(gameData.guiPics.image, 64, 155, 33);
        }

    }

    public void renderFooter(Graphics g) {
    }

    // Splits text at the separator, newlines and wherever a line would exceed maxWidth.
    public static String[] wrapText(String text, char separator, int maxWidth) {
        // Width is measured with GameCanvas.font, so the caller should draw with that same font.
        // The character that overflows starts the next line, while a separator or newline is
        // dropped and ends the line even when that line is empty. For example, "ab|c" with '|'
        // gives "ab" and "c". Empty text gives one empty line, and a first character already wider
        // than maxWidth gives an empty first line.
        int pos = 0;
        int start = 0;
        int length = text.length();
        int width = 0;
        if (lineBuffer == null) {
            lineBuffer = new Vector();
        }

        lineBuffer.removeAllElements();

        while (pos < length) {
            char ch = text.charAt(pos);
            width += GameCanvas.font.charWidth(ch);
            if (ch != separator && ch != '\n') {
                if (width > maxWidth) {
                    lineBuffer.addElement(text.substring(start, pos));
                    width = GameCanvas.font.charWidth(ch);
                    start = pos++;
                } else {
                    ++pos;
                }
            } else {
                lineBuffer.addElement(text.substring(start, pos));
                width = 0;
                start = ++pos;
            }
        }

        // The text after the last break is always added, so text that ends in a separator yields a
        // trailing empty line.
        lineBuffer.addElement(text.substring(start, pos));
        int count = lineBuffer.size();
        String[] lines = new String[count];

        for (pos = 0; pos < count; ++pos) {
            lines[pos] = (String) lineBuffer.elementAt(pos);
        }

        lineBuffer.removeAllElements();
        lineBuffer = null;
        System.gc();
        return lines;
    }

    /**
     * Transition 0 starts a fade from mostly open (step 5); transition 1 starts from fully black
     * (step 0).
     */
    public void setTransition(int transition) {
        // Any other value only stores pendingTransition and leaves fadeStep unchanged.
        this.pendingTransition = transition;
        switch (this.pendingTransition) {
            case 0:
                this.fadeStep = 5;
                break;
            case 1:
                this.fadeStep = 0;
                break;
            default:
                break;
        }

    }

    /**
     * Only action 2 is forwarded to the session, and other values are ignored. gameData must
     * already exist.
     */
    public static void dispatchAction(int action) {
        switch (action) {
            case 2:
                gameData.onAction();
                break;
            default:
                break;
        }

    }

    /**
     * Draws text line by line from lineOffsets, 13 px apart starting at y, so lineOffsets must
     * have been built from this same text. Each line starts at the sum of the earlier lengths, and
     * the last line runs to the end of the text. x and anchor apply to each line as given.
     */
    public void drawWrappedText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(GameCanvas.font);
        g.setColor(16777215);
        int begin = 0;

        for (int line = 0; line < this.lineOffsets[0]; ++line) {
            int lineX = x;
            if (line == 0) {
                begin = 0;
            } else {
                begin += this.lineOffsets[line];
            }

            int end;
            if (line + 1 >= this.lineOffsets[0]) {
                end = text.length();
            } else {
                end = begin + this.lineOffsets[line + 1];
            }

            // end is capped at the text length, and empty or inverted ranges are skipped.
            if (end >= text.length()) {
                end = text.length();
            }

            if (begin < end) {
                g.drawString(text.substring(begin, end), lineX, y + 13 * line, anchor);
            }
        }

    }

    // Returns [line count, length of line 1, length of line 2, ...].
    public byte[] computeLineBreaks(String text, int maxWidth, int minChars) {
        // Grows each line from minChars characters until one more character would make it wider
        // than maxWidth, then cuts it. Lines before the last are never shorter than minChars, even
        // if those characters overflow. Example with 20 glyphs of 12 px, maxWidth 118 and minChars
        // 7: 10 glyphs measure 120, so lines of 9, 9 and 2 are cut and the result is {3, 9, 9, 2}.
        int length = text.length();
        int lineLength = minChars;
        int start = 0;
        int lines = 0;
        // Every line except the last holds at least minChars characters, so length / minChars + 1
        // lines plus the count slot always fit. Counts and lengths are stored as bytes, so each
        // must stay within 127.
        byte[] result = new byte[length / minChars + 2];

        while (length > start + lineLength) {
            // The loop condition keeps start + lineLength + 1 within the text, so the measured
            // substring never runs past its end.
            if (GameCanvas.font.substringWidth(text, start, lineLength + 1) > maxWidth) {
                ++lines;
                result[lines] = (byte) lineLength;
                start += lineLength;
                lineLength = minChars;
            } else {
                ++lineLength;
            }
        }

        ++lines;
        result[lines] = (byte) (length - start);
        result[0] = (byte) lines;
        return result;
    }

    /**
     * Wait screen for state 65. The label's bottom sits on the vertical centre, and scrollIndex
     * cycles 0 to 29, so 0 to 5 dots appear, one more every 5 frames, 8 px apart starting at x 47.
     * For example, scrollIndex 17 draws 3 dots at 47, 55 and 63.
     */
    private void renderActivating(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);

        String label = "激活中";
        GameCanvas.font.stringWidth(label);
        int height = GameCanvas.font.getHeight();
        int x = 64;
        int y = 80 - height;
        g.drawString(label, x, y, 17);
        ++this.scrollIndex;
        this.scrollIndex %= 30;

        int spacing = 8;
        for (int dot = 0; dot < this.scrollIndex / 5; ++dot) {
            g.fillRect(x - 1 - 2 * spacing + dot * spacing, y + height + 5, 2, 2);
        }

    }

    /**
     * Promo screen for state 64. textHeight counts one spare row, and scrolling starts when it
     * exceeds 160, which happens from 12 lines.
     */
    private void renderPromo(Graphics g) {
        byte lineCount = this.lineOffsets[0];
        int textHeight = (lineCount + 1) * 13;
        int viewHeight = 134;
        // The viewport is trimmed to whole 13 px rows: 134 - 134 % 13 = 130, which is ten rows
        // starting at y 13.
        viewHeight -= viewHeight % 13;
        boolean scrollable = textHeight > 160;
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        if (!scrollable) {
            // Text that fits is centred around y 80 by moving up half the line count in rows; for
            // example, 10 lines start at y 15.
            this.drawWrappedText(g, this.promoText, 64, 80 - lineCount / 2 * 13, 17);
        } else {
            g.setClip(0, 13, 128, viewHeight);
            this.drawWrappedText(g, this.promoText, 64, 13 + this.textScrollPos, 17);
            g.setClip(0, 0, 128, 160);
            if (this.textScrollPos < 0) {
                g.fillTriangle(64, 2, 58, 6, 70, 6);
            }

            // The lowest allowed offset is viewHeight - lineCount * 13; with 12 lines that is -26,
            // two rows of scroll. Each arrow shows while the text can still move in its direction.
            if (this.textScrollPos > viewHeight - lineCount * 13) {
                g.fillTriangle(64, 158, 58, 154, 70, 154);
            }
        }

        drawLeftLabel("激活", 16777215);
        drawRightLabel("退出", 16777215);
        switch (GameCanvas.pressedKey) {
            // -7 exits the application. -6 calls GameCanvas.setActive(false) and requests state
            // 65, which sends the billing request. The 8 and 2 keys (or -2 and -1) scroll by one
            // row, clamped to the range above.
            case -7:
                GameCanvas.exit();
                break;
            case -6:
                GameCanvas.setActive(false);
                requestState(65);
                break;
            case -2:
            case 56:
                this.textScrollPos -= 13;
                if (this.textScrollPos < viewHeight - lineCount * 13) {
                    this.textScrollPos = viewHeight - lineCount * 13;
                }
                break;
            case -1:
            case 50:
                this.textScrollPos += 13;
                if (this.textScrollPos > 0) {
                    this.textScrollPos = 0;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Sends a platform request for a web page and ignores any exception. The application is ended
     * only when the exit screen has set exitOnRelease; reached from main menu item 3, it keeps
     * running and state 125 offers a way back.
     */
    private void openWebsite() {
        try {
            STA.instance.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
        } catch (Exception ex) {
        }

        if (this.exitOnRelease) {
            STA.instance.notifyDestroyed();
        }

    }

    private void renderEmpty(Graphics g) {
    }

    /**
     * Exit screen for state 123. It draws the optional picture, two headings and a web address;
     * then -7 exits, and the confirm keys go to state 125 with exitOnRelease set.
     */
    public void renderExitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        if (this.lastImage != null) {
            g.drawImage(this.lastImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(16777215);
        String firstLine = "更多精彩游戏";
        String secondLine = "尽在游戏频道";
        g.drawString("wap.gamesite.example", 64, 84, Graphics.TOP | Graphics.HCENTER);
        // A heading longer than charsPerLine is split after 4 characters into two rows around its
        // normal position. Both headings have 6 characters, so this happens only when charsPerLine
        // is 5 or less, that is, when one wide glyph is more than 21 px wide (128 / 22 = 5).
        if (secondLine.length() > charsPerLine) {
            g.drawString(secondLine.substring(0, 4), 64, 65, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(secondLine.substring(4, secondLine.length()), 64, 69, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(secondLine, 64, 61, Graphics.TOP | Graphics.HCENTER);
        }

        if (firstLine.length() > charsPerLine) {
            g.drawString(firstLine.substring(0, 4), 64, 52, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(firstLine.substring(4, firstLine.length()), 64, 56, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(firstLine, 64, 48, Graphics.TOP | Graphics.HCENTER);
        }

        drawLeftLabel("确认", 16777215);
        drawRightLabel("退出", 16777215);
        switch (GameCanvas.pressedKey) {
            case -7:
                GameCanvas.exit();
                break;
            case -6:
            case -5:
            case 53:
                requestState(125);
                this.exitOnRelease = true;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the billing message using the line table built on entry to state 66. On success only
     * the left label is drawn and -7 is ignored; otherwise -7 exits the application. No other key
     * is handled here.
     */
    private void renderPayment(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        this.drawWrappedText(g, this.payment.getMessage(), 64, 60, 17);
        if (Billing.success) {
            drawLeftLabel("继续", 16777215);
        } else {
            drawLeftLabel("返回", 16777215);
            drawRightLabel("退出", 16777215);
        }

        switch (GameCanvas.pressedKey) {
            case -7:
                if (!Billing.success) {
                    GameCanvas.exit();
                }
                break;
            default:
                break;
        }
    }

    static {
        // MIDP font requests with the system face and plain style; sizes 8, 0 and 16 are
        // SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE.
        smallFont = Font.getFont(0, 0, 8);
        mediumFont = Font.getFont(0, 0, 0);
        largeFont = Font.getFont(0, 0, 16);
        // GameCanvas.font must already exist when this class is first loaded, because charsPerLine
        // is fixed from it here.
        charsPerLine = 128 / GameCanvas.font.stringWidth("正");

        paletteTable = new Palette[]{
                new Palette(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
                new Palette(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
                new Palette(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
                new Palette(new int[]{10812, 4892}, new int[]{10812, 4892}),
                new Palette(
                        new int[]{13801612, 12615272, 10444872, 3350545, 2233356, 12744801, 5189145,
                                7356715, 16777215, 15587540, 14528425, 12476762, 12022878, 14596261, 9795156, 8415526,
                                13938587, 7347457, 12228214, 9339740},
                        new int[]{7853031, 5093082, 3052217, 468285, 334632, 3908550, 605535, 1466757, 16777215,
                                13430260, 10085100, 3985628, 3645126, 10865630, 5534613, 2506112, 10207444, 87152,
                                7772858, 6055822}),
                new Palette(new int[]{15990780, 13565948, 10746623}, new int[]{16770269, 16758912, 16687433}),
                new Palette(new int[]{14662778, 11829567, 8477741, 16114354},
                        new int[]{14414586, 5102569, 3451073, 16449277}),
                new Palette(new int[]{4797440, 16231256, 10713404, 10053415, 8609326, 7819559, 14927719},
                        new int[]{2257057, 11201267, 6472678, 5102567, 6538471, 864344, 15596025}),
                new Palette(new int[]{14662778, 11829567, 8477741, 16114354},
                        new int[]{14397096, 10044214, 5188884, 15785179}),
                new Palette(new int[]{4797440, 16231256, 10713404, 10053415, 8609326, 7819559, 14927719},
                        new int[]{8073763, 15971242, 15107426, 12937053, 15173219, 5780749, 16379373})
        };
    }

}
