/*
 * Runs the game's front end as a numbered state machine around a shared GameCanvas. loadStage
 * builds the resources in steps chosen by a progress value, and step 0 must come first because it
 * creates gameState, which later steps and most draw methods dereference. requestState only queues
 * a state number; enterState applies it, does that state's entry work and resets the shared frame
 * counters. paint then dispatches on currentState to a draw method that both renders and reads
 * GameScreen.previousKey or heldKey to request the next state, so a key press takes effect on the
 * following enterState. The activation path runs 64 (text) to 65 (order sent through OrderClient)
 * to 66 (answer), with update() as the callback between 65 and 66.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dralatec.bin.FrameRegion;
import com.dralatec.bin.ImageBin;
import com.dralatec.functions.GraphicsUtil;
import com.dralatec.group.SimpleGroups;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.OrderClient;
import com.dralatec.pub.SoundPlayer;
import com.dralatec.pub.StageView;
import com.dralatec.pub.TextResource;
import com.dralatec.pub.Updatable;

/**
 * OrderClient receives this object as its Updatable, and update() below is the method it calls
 * back with the order answer.
 */
public class GameController implements Updatable {
	SoundSettingScreen overlay;
    /**
     * Starts at -1 in the constructor, which matches no case in paint or updateState, so nothing
     * state-specific is drawn until a state has been requested and entered.
     */
    static int currentState;
    /**
     * A single slot, where -1 means nothing is queued; a second request before enterState runs
     * overwrites the first, so the last request wins.
     */
    static int pendingState = -1;
    static int previousState = -1;
    /**
     * Shared frame counter that is reset to 0 on each full state entry; drawPressAnyKey masks it
     * to 0..7 and drawTitleMenu to 0..3, so its range depends on the active state.
     */
    public static int animFrame;
    public static int subFrame;
    /**
     * Index 0..4 of the highlighted title menu item, reset to 0 when state 2 or 7 is entered.
     */
    private int cursor;

    public GameScreen canvas;

    /**
     * Created by loadStage step 0; paint, enterState and the menu drawers dereference it, so they
     * rely on that step having run first.
     */
    static GameCanvas gameState;
    public ImageBin dataFile; 
    private int menuTop = 24;
    private int menuSpacing = 33;
    private int blinkPhase;
    public int startMenuIndex;
    public Random random;

    /**
     * When false, the next enterState still swaps currentState but returns before the counter
     * reset, overlay release and per-state entry work, then sets this back to true, so exactly one
     * entry is skipped; requestState always passes true.
     */
    private static boolean skipTransition = true;
    
    /**
     * MIDP font constants: face 0 is the system face and style 0 is plain, while sizes 8, 0 and 16
     * are small, medium and large.
     */
    public static final Font fontSmall = Font.getFont(0, 0, 8);
    public static final Font fontMedium = Font.getFont(0, 0, 0);
    public static final Font fontLarge = Font.getFont(0, 0, 16);
    
    /**
     * Height of the white bar drawn in the font test state 9, raised by key code 56 and lowered by
     * 50 while staying at or above 0.
     */
    private int debugHeight = 0;

    /**
     * Kept within 0..2 by drawFontTest, and applyFont maps it onto the three fonts above.
     */
    private int fontIndex = 0;
    private int debugCounter = 0;
    private GameScreen pendingCanvas = null;
    private TextResource introText;
    private TextResource helpText;
    public TextResource textData;
    /**
     * Page index inside help states 3 and 14; it picks both the header image and the text line to
     * show.
     */
    private int menuSelection;
    /**
     * Set to the line count of introText or helpText on entering state 3 or 14, and passed as the
     * bound to GameScreen.previousIndex and nextIndex.
     */
    private int menuMax;
    private int logoY = 82;
    private int logoX = 80;
    private int buttonWidth = 32;
    private int buttonHeight = 60;
    /**
     * Visible height in pixels of the clipped help text box; both the scroll clamp and the scroll
     * bar size are derived from it.
     */
    private int textAreaHeight = 80;
    private int helpHeight = 140;
    private int lineSpacing = 35;
    /**
     * Thumb offset for drawScrollBar, recomputed only while a scroll key is held and reset to 0 on
     * every page change.
     */
    private int scrollBarPos;
    /**
     * Vertical offset of the help text, kept between textAreaHeight minus the text height and 0,
     * so it is never positive.
     */
    private int textScrollY;
    /**
     * While true, drawHelp hides the side markers and ignores paging keys, and the right soft key
     * (-7) clears it instead of leaving the screen.
     */
    public boolean inputLocked;
    StageView spriteSheet = null;
    private String []menuItems = {"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9\u5173\u4e8e",
            "\u9000\u51fa\u6e38\u620f"};
    
    private final int centerX;
    private final int baseY;
    /**
     * Current x and y of the five title menu entries; drawTitleMenu both animates and draws from
     * these arrays.
     */
    private int []itemX;
    private int []itemY;
    /**
     * Frame count for the title intro and banner; the banner logic resets it to 0 once its
     * sequence ends.
     */
    private int animStep;
    /**
     * Intro phase: 0 slides in, 1 overshoots back, 2 settles and waits, and 3 means done, which
     * matches no case.
     */
    private int introStep;
    /**
     * Cycles 0..7 while selection is active; bounceFrame / 2 picks one of four hop phases for the
     * highlighted item.
     */
    private int bounceFrame;
    /**
     * False during the intro; once true, drawTitleMenu accepts input and stops moving the
     * non-highlighted items.
     */
    private boolean selectionActive;
    private boolean showingBanner;
    /**
     * 0 means idle, and 1..8 runs one frame each as the cursor-move animation; the cursor itself
     * changes at step 4 and step 8 returns to 0.
     */
    private int selectAnimStep;
    private int selectY;
    private int titleOffset;
    /**
     * Rest position of the highlighted item, restored before the cursor moves so the hop animation
     * leaves no offset behind.
     */
    private int savedX;
    private int savedY;
    /**
     * Target index of a pending cursor move, applied at selectAnimStep 4.
     */
    private int chosenIndex;
    /**
     * Cleared when a move starts and set again when the move animation finishes, so key presses
     * during a move are ignored.
     */
    private boolean cursorReady;
    /**
     * While true, the title menu only reacts to -7 (close) or the select keys (go to state 123),
     * and paint draws a dialog over the frame.
     */
    private boolean showingAd;
    /**
     * -1 means no fade is running; setTransition sets it and fadeScreen clears it when the level
     * passes either end.
     */
    public int fadeTarget;
    /**
     * 0 is full black, and 1..5 are two black bars that get thinner as the level rises; fadeScreen
     * draws nothing for other values.
     */
    public int fadeLevel;
    public boolean fadeDone;
    /**
     * Scratch list used by wrapText, which creates it when null and sets it back to null before
     * returning.
     */
    public static Vector lineBuffer = null;
    private int scrollLimit;
    static SoundPlayer titleMusic;
    public static int screenHeight = 208;
    public static int screenWidth = 176;
    public static int screenOffset = 0;
    private Image menuImage;
    private Image logoImage;
    private Image lastImage;
    public static byte musicId = -1;
    public static boolean soundReady = false;
    OrderClient billing;
    public static byte soundId = 0;
    
    /**
     * Built from two escaped strings with the integer 12 concatenated between them; state 64 shows
     * it after wrapLines measures it.
     */
    private String activationText;
    
    /**
     * Layout produced by wrapLines: element 0 is the line count and element i is the length of
     * line i. drawWrappedText reads it and must get the same text it was built from.
     */
    private byte[]wrappedLines;
    /**
     * Runs 0..29 in drawActivating; loadingFrame / 5 gives the number of dots, 0 to 5.
     */
    private int loadingFrame;
    /**
     * Scroll offset of the activation text, moved in 14 pixel steps and kept between area - lines
     * * 14 and 0.
     */
    private int textOffset;
    
    /**
     * The screen width divided by the width of one wide glyph; with a 12 pixel glyph it would be
     * 176 / 12 = 14. drawAdScreen splits a string onto two lines when it is longer than this.
     */
    static final int charsPerLine = 176 / GameScreen.defaultFont.stringWidth("正");

    public static int extraCounter = 0;

    /**
     * Ten FrameRegion entries, each built from two int arrays of equal length; the first four
     * share the same first array.
     */
    public static FrameRegion[]palettes = {new FrameRegion(new int[]{10812, 4892},
            new int[]{4194424, 1900854}),
            new FrameRegion(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new FrameRegion(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new FrameRegion(new int[]{10812, 4892}, new int[]{10812, 4892}),
            new FrameRegion(new int[]{13801612, 12615272, 10444872, 3350545, 2233356, 12744801, 5189145,
            7356715, 16777215, 15587540, 14528425, 12476762, 12022878, 14596261, 9795156, 8415526, 13938587, 7347457,
            12228214, 9339740},
            new int[]{7853031, 5093082, 3052217, 468285, 334632, 3908550, 605535, 1466757, 16777215, 13430260, 10085100,
            3985628, 3645126, 10865630, 5534613, 2506112, 10207444, 87152, 7772858, 6055822}),
            new FrameRegion(new int[]{15990780, 13565948, 10746623}, new int[]{16770269, 16758912, 16687433}),
            new FrameRegion(new int[]{14662778, 11829567, 8477741, 16114354},
            new int[]{14414586, 5102569, 3451073, 16449277}),
            new FrameRegion(new int[]{4797440, 16231256, 10713404, 10053415, 8609326, 7819559, 14927719},
            new int[]{2257057, 11201267, 6472678, 5102567, 6538471, 864344, 15596025}),
            new FrameRegion(new int[]{14662778, 11829567, 8477741, 16114354},
            new int[]{14397096, 10044214, 5188884, 15785179}),
            new FrameRegion(new int[]{4797440, 16231256, 10713404, 10053415, 8609326, 7819559, 14927719},
            new int[]{8073763, 15971242, 15107426, 12937053, 15173219, 5780749, 16379373})};

    /**
     * Keeps no screen state of its own beyond the fields set here; the OrderClient gets this
     * controller as its callback and the overlay gets it as its owner, so both must be created
     * before any state is entered.
     */
    public GameController(GameScreen canvas) {
        this.centerX = 88;
        this.baseY = 104;
        this.itemX = new int[5];
        this.itemY = new int[5];
        this.selectionActive = false;
        this.showingBanner = false;
        this.titleOffset = -20;
        this.cursorReady = true;
        this.fadeTarget = -1;
        this.scrollLimit = -32;
        this.activationText = "\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528"
                + 12
                + "\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP \u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39)\uff01";
        this.loadingFrame = 0;
        this.textOffset = 0;
        this.canvas = canvas;
        this.billing = new OrderClient(this);
        currentState = -1;
		this.overlay = new SoundSettingScreen(this);
    }

    /**
     * Maps a progress value to a loading step by its tens digit, so 0..9 runs step 0, 20..29 step
     * 2, 40..49 step 4 and 50..59 step 5, and other values do nothing. For example, 45 / 10 = 4
     * runs step 4. Every value within a matching decade repeats that step, and any exception from
     * a loader propagates to the caller.
     */
    public void loadStage(int progress) throws Exception {
        switch (progress / 10) {
            case 0: {
                GameController.gameState = new GameCanvas(this);
                // All four entries are read from the "raw" bin before its stream is closed.
                this.dataFile = new ImageBin("raw", 1, 0);
                this.introText = new TextResource(this.dataFile.openEntry(17));
                this.helpText = new TextResource(this.dataFile.openEntry(1));
                this.textData = new TextResource(this.dataFile.openEntry(20));
                GameScreen.loadTriangleTables(this.dataFile.openEntry(21));
                this.dataFile.closeStream();
                break;
            }
            case 2: {
                gameState.map = new MapState();
                break;
            }
            case 4: {
                // Each bin is closed right after loading, and syncSharedState runs only once both
                // are assigned.
                gameState.imageBank = new ImageBin("gui_pic_09", 123, 123);
                gameState.imageBank.closeStream();
                gameState.effectBin = new ImageBin("enemy_pic_02", 80, 80);
                gameState.effectBin.closeStream();
                gameState.syncSharedState();
                gameState.roleSprite = new SimpleGroups("role", 141);
                gameState.enemySprite = new SimpleGroups("enemy", 159);
                gameState.guiSprite = new SimpleGroups("gui", 124);
                break;
            }
            case 5: {
 				GraphicsUtil.reset();
                titleMusic = new SoundPlayer("01");
                GameScreen.loadRecords();
                gameState.loadState();
                // Seeds the random generator from the game clock, so each run gets a different
                // sequence.
                random = new Random(GameCanvas.readClock());
                break;
            }
        }
    }

    /**
     * Re-establishes the sound for the current state: state 0 falls through into state 1 because
     * its block has no break.
     */
    public void updateState() {
        switch (currentState) {
            case 0: {
            }
            case 1: {
                // Cleared first so that, if creating the player throws, null rather than an older
                // player is passed to playMusic.
                titleMusic = null;
                try {
                    titleMusic = new SoundPlayer("01");
                }
                catch (Exception ex) {
                }
                GameScreen.playMusic(titleMusic);
                break;
            }
            case 6: {
                // Stage music and the start time are restarted only when GameCanvas reports an
                // active state; otherwise state 6 does nothing here.
                if (gameState.isActiveState()) {
                    gameState.playStageMusic();
                    gameState.startTime = GameCanvas.readClock();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Stops sound and sets both key fields to the no-key value, so a key held before this call is
     * not acted on by the next frame.
     */
    public void initDisplay() {
        GameScreen.stopSound();
        GameScreen.previousKey = 0x0FFFFFFF;
        GameScreen.heldKey = 0x0FFFFFFF;
    }

    public void onKeyPressed(final int keyCode) {
    }

    public void onKeyReleased(final int keyCode) {
    }

    public void onPause() {
    }


    /**
     * Applies a queued state: it records the previous state, takes the pending one and clears the
     * slot. Unless skipTransition was false, it also resets the frame counters, releases the
     * overlay and runs the entry work for the new state, then prepares the overlay animation. With
     * nothing queued it returns at once.
     */
    public void enterState() {
        if (GameController.pendingState < 0) {
            return;
        }
        GameController.previousState = GameController.currentState;
        GameController.currentState = GameController.pendingState;
        GameController.pendingState = -1;
        if (!GameController.skipTransition){
            GameController.skipTransition = true;
            return;
        }
        GameController.animFrame = 0;
        GameController.subFrame = 0;
        // Releases the overlay's resources before the new state's entry work; prepareAnimation at
        // the end rebuilds what the new state needs.
        this.resetOverlay();
        switch (GameController.currentState) {
            case 1: {
                try {
                    // A load failure is only logged, so the splash still starts the title music,
                    // and paint then runs without a new background image.
                    gameState.backgroundImage = new ImageBin("gui_pic_01", 13, 13);
                    gameState.backgroundImage.closeStream();
                    gameState.syncSharedState();
                }
                catch (Exception ex) {
                    System.out.println("Load resource for splash error!!!");
                    ex.printStackTrace();
                }
                GameScreen.playMusic(GameController.titleMusic);
                break;
            }
            case 2: {
                this.cursor = 0;
                GameScreen.stopSound();
                // Title images are loaded once and kept; a failed load leaves them null, and
                // drawTitleMenu skips the logo when it is null.
                if(logoImage == null){
                    try{
                        logoImage = Image.createImage("/logo/hotG.png");
                    }catch(Exception e){
                    }
                }
                if(menuImage == null){
                    try{
                        menuImage = Image.createImage("/menu.png");
                    }catch(Exception e){
                    }
                }
                break;
            }
            case 3: {
                this.menuMax = this.introText.lineCount;
                break;
            }
            case 6: {
                // Hands control to GameCanvas and drops the three title images so that their
                // memory can be reclaimed during play.
                gameState.requestState(0);
                gameState.advanceState();
                this.startMenuIndex = 0;  
                logoImage = null;
                lastImage = null;
                menuImage = null;
                break;
            }
            case 7: {
                this.cursor = 0;
                break;
            }
            case 14: {
                this.menuMax = this.helpText.lineCount;
                break;
            }
            case 64: {
                this.textOffset = 0;
                // Measures lines up to 166 pixels wide, each at least 7 characters, before
                // drawActivationText first reads wrappedLines.
                wrappedLines = wrapLines(activationText, 166, 7);
                break;
            }
            case 65: {
                // Parameters are cleared and rebuilt on each entry so that a repeated order sends
                // no values left from an earlier request.
                billing.clearParams();
				billing.addParam("sender", "202");
				billing.addParam("cpId", "YOUR_CP_ID");
				billing.addParam("cpServiceId", "YOUR_CP_SERVICE_ID");
				billing.addParam("channelId", "YOUR_CHANNEL_ID");
				if(12!=12)
				billing.addParam("packageId", "YOUR_PACKAGE_ID");
				// The answer arrives later through update(), which requests state 66; loadingFrame
				// restarts so the waiting dots begin empty.
				billing.startRequest();
				loadingFrame = 0;
                break;
            }
            case 66: {
                // Wraps the order answer so that drawBillingPrompt can lay it out with
                // drawWrappedText.
                wrappedLines = wrapLines(billing.getResult(),166,7);
                break;
            }
            case 123: {
            	showingAd = false;
            	if(lastImage == null){
                    try{
                        lastImage = Image.createImage("/logo/last.png");
                    }catch(Exception e){
                    }
                }
                break;
			}
        	case 124: {
        		GameScreen.stopSound();
        		break;
        	}
            case 125: {
            	openPortal();
            	break;
        	}
        }
        // Runs after the entry work of every state, including states with no case above.
        this.overlay.prepareAnimation();
    }

    // OrderClient calls this when the order (state 65) has its answer: the answer decides
    // MapState.registered, and state 66 shows it.
    public void update() {
        MapState.registered = OrderClient.activated;
        // Turns the screen back on, since drawActivationText turned it off when it requested state
        // 65.
        GameScreen.setActive(true);
        requestState(66);
    }

    private void resetOverlay(){
        this.overlay.releaseResources();
    }

    /**
     * Always queues with skipTransition true, so the state's full entry work runs on the next
     * enterState.
     */
    public static void requestState(final int state) {
        setPendingState(state, true);
    }

    /**
     * Writes both statics directly; passing false makes the next enterState switch states without
     * running that state's entry work.
     */
    public static void setPendingState(final int pendingState, final boolean skipTransition) {
        GameController.skipTransition = skipTransition;
        GameController.pendingState = pendingState;
    }
   
    /**
     * Soft key labels are drawn on the shared screen graphics at y 193, the left label anchored at
     * x 6 and the right one right-anchored at x 170.
     */
    public static void drawButtonLeft(String str, int color){
    	GameScreen.screenGraphics.setColor(color);
    	GameScreen.screenGraphics.drawString(str, 6, 193, Graphics.TOP | Graphics.LEFT);
    }
    public static void drawButtonRight(String str, int color){
		GameScreen.screenGraphics.setColor(color);
    	GameScreen.screenGraphics.drawString(str, 170, 193, Graphics.TOP | Graphics.RIGHT);
    }    

    /**
     * Skips the whole frame, overlay included, when GameCanvas.checkEntry9 returns true. Otherwise
     * it draws the current state; states without a case here, such as 1, 13 and 125, get only what
     * overlay.renderState draws.
     */
    public void paint(final Graphics g) {
        if (GameCanvas.checkEntry9()) {
            return;
        }
        switch (GameController.currentState) { 
            case 0: {
                this.drawPressAnyKey();
                break;
            }
            case 2: {
                this.drawTitleMenu(g);
                break;
            }  
            case 3: {
                this.drawHelp(g);
                break;
            }
            case 6: {
                // The game loop runs inside paint: input, then update, then render, in that order
                // each frame.
                gameState.processInput();
                gameState.update();
                gameState.render(g);
                break;
            }
            case 9: {
            	this.drawFontTest(g);
            	break;
            }
            case 10: {
            	this.drawMemory(g);
            	break;
            }
            case 11: {
            	this.drawKeyValue(g);
            	break;
            }
            case 12: {
            	this.drawCounter(g);
            	break;
            }
            case 14: {
            	this.drawHelpTextPage(g);
            	break;
            }
            case 64: {
                this.drawActivationText(g);
                break;
            }
            case 65: {
                this.drawActivating(g);
                break;
            }
            case 66: {
                drawBillingPrompt(g);
                break;
            }
            case 123: {
            	drawAdScreen(g);
            	break;
            }
            case 124: {
            	drawEmpty(g);
            	break;
            }
        }
        
        this.overlay.renderState();
        // The dialog is drawn last so that it sits on top of both the state drawing and the
        // overlay.
        if (showingAd){
        	gameState.showDialog(g, "", true, true);
        }
    }
    
    /**
     * Debug screen that shows the three font heights. Key codes 48, 52, 54, 56 and 50 are the MIDP
     * keys 0, 4, 6, 8 and 2: 0 returns to the title, 4 and 6 step the font index within 0..2, and
     * 8 and 2 change the bar height, which stays at 0 or more.
     */
    private void drawFontTest(Graphics g){
    	GameScreen.fillScreen(0);
	     g.fillRect(0, 0, 176, 208);

	     int offset = 0;
	    	g.setColor(0xffffff);
	    	g.setColor(0xffffff);
	        g.fillRect(0, offset, 176, debugHeight);
	    	g.setColor(0xff0000);
	    	g.drawString("字体高度:" + fontSmall.getHeight() + "|"+ fontMedium.getHeight() + "|"+ fontLarge.getHeight(), 88, offset, Graphics.TOP | Graphics.HCENTER);
	    	offset += 30;
	    	g.setColor(0xffffff);
	    	g.drawString("当前高度：" + debugHeight, 88, offset, Graphics.TOP | Graphics.HCENTER);
	        switch (GameScreen.previousKey) {
	            case 48: {
	                GameController.requestState(2);
	                break;
	            }
	            case 52:{
	            	if(fontIndex > 0){
	            		fontIndex --;
	            		applyFont();
	            	}
	            	break;
	            }
	            case 54:{
	            	if(fontIndex < 2){
	            		fontIndex ++;
	            		applyFont();
	            	}
	            	break;
	            }
	            case 56:{
	            	debugHeight ++;
	            	break;
	            }
	            case 50:{
	            	if(debugHeight > 0){
	            		debugHeight --;
	            	}
	            	break;
	            }
	        }
        this.drawOverlay(g);
    }

    /**
     * Applies the font to GameScreen.screenGraphics rather than to the Graphics passed into paint.
     */
    private void applyFont(){
    	switch(fontIndex){
    	case 0:GameScreen.screenGraphics.setFont(fontSmall);break;
    	case 1:GameScreen.screenGraphics.setFont(fontMedium);break;
    	case 2:GameScreen.screenGraphics.setFont(fontLarge);break;
    	}
    }
    
    private void drawMemory(Graphics g){
    	GameScreen.fillScreen(0);
    	g.setColor(0xffffff);
    	g.drawString("总内存：" + Runtime.getRuntime().totalMemory(), 88, 0, Graphics.TOP | Graphics.HCENTER);
    	// Collects garbage between the two readings, so the used figure reflects memory after
    	// collection.
    	System.gc();
    	g.drawString("已占用：" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), 88, 30, Graphics.TOP | Graphics.HCENTER);
        switch (GameScreen.previousKey) {
            case 48: {
                GameController.requestState(2);
                break;
            }
        }
        this.drawOverlay(g);
    }
    
    private void drawKeyValue(Graphics g){
    	GameScreen.fillScreen(0);
    	g.setColor(0xffffff);
    	g.drawString("键值：" + GameScreen.heldKey, 88, 20, Graphics.TOP | Graphics.HCENTER);
        switch (GameScreen.previousKey) {
            case 48: {
                GameController.requestState(2);
                break;
            }
        }
        this.drawOverlay(g);
    }
    
    /**
     * The counter increases by one on each paint, so it shows how many frames have been drawn in
     * this state.
     */
    private void drawCounter(Graphics g){
    	GameScreen.fillScreen(0);
    	g.setColor(0xffffff);
    	g.drawString("请打电话或者发短信！", 88, 0, Graphics.TOP | Graphics.HCENTER);
    	g.drawString("计数器：" + debugCounter, 88, 30, Graphics.TOP | Graphics.HCENTER);
        debugCounter ++;
        switch (GameScreen.previousKey) {
            case 48: {
                GameController.requestState(2);
                break;
            }
        }
        this.drawOverlay(g);
    }

    private void drawPressAnyKey() {

        // 0x0FFFFFFF marks "no key"
        if (GameScreen.previousKey != 0x0FFFFFFF) {
        	// Resets the intro counters so the title menu plays its slide-in from the start.
        	requestState(2);
        	introStep = 0;
            animStep = 0;
        }
        
        GameScreen.screenGraphics.setColor(0xffffff);
        GameScreen.screenGraphics.fillRect(0,0, 176, 208);
        overlay.drawSplash();
        if(animFrame < 4){
          	// Four black copies offset by one pixel, followed by a white copy on top, give the
          	// prompt a black outline.
          	GameScreen.screenGraphics.setColor(0);
          	GameScreen.screenGraphics.drawString("按任意键开始", 87, 158, Graphics.TOP | Graphics.HCENTER);
          	GameScreen.screenGraphics.drawString("按任意键开始", 89, 158, Graphics.TOP | Graphics.HCENTER);
          	GameScreen.screenGraphics.drawString("按任意键开始", 88, 159, Graphics.TOP | Graphics.HCENTER);
          	GameScreen.screenGraphics.drawString("按任意键开始", 88, 157, Graphics.TOP | Graphics.HCENTER);
        	GameScreen.screenGraphics.setColor(0xffffff);
        	GameScreen.screenGraphics.drawString("按任意键开始", 88, 158, Graphics.TOP | Graphics.HCENTER);
        }
         // Masking with 0x7 keeps animFrame in 0..7, and the prompt shows only for values below 4,
         // so it blinks four frames on and four frames off.
         animFrame ++;
         animFrame &= 0x7;
    }
    
    
    
    /**
     * Help screen for state 3. It draws a centred panel, a header image picked by menuSelection
     * and the wrapped intro text for that page, clipped to textAreaHeight. It then handles paging
     * on the left and right keys and scrolling on held up and down keys.
     */
    public void drawHelp(final Graphics g) {

        this.setBackground();
        int height  = 0;
        gameState.imageBank.getImage(8);
        g.drawImage(gameState.imageBank.currentImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
        // Top-left corner of the panel image, which was drawn centred on (88, 84); the text
        // margins and the scroll bar position are derived from it.
        int y = (84 - (gameState.imageBank.currentImage.getHeight() >> 1));
        int x = (88 - (gameState.imageBank.currentImage.getWidth() >> 1));
        if(!inputLocked){
            drawSideMarkers(23 - 2, y + 17);
        }

        // Pages 0..3 map to images 122, 95, 96 and 97; any other value leaves image 8 as the
        // current image.
        switch (menuSelection) {
            case 0: {
                gameState.imageBank.getImage(122);
                break;
            }
            case 1: {
                gameState.imageBank.getImage(95);
                break;
            }
            case 2: {
                gameState.imageBank.getImage(96);
                break;
            }
            case 3: {
                gameState.imageBank.getImage(97);
                break;
            }
        }
        g.drawImage(gameState.imageBank.currentImage, 88, y + 17, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x64160a);
        g.setFont(GameScreen.defaultFont);
        String[] str;
        if(menuSelection == 1){
        	// Page 1 breaks lines only at '|' and the other pages at spaces. The width leaves the
        	// same margin on both sides, minus 10 pixels for the scroll bar.
        	str = wrapText(introText.getLine(menuSelection), '|', 176 - (x + 27) * 2 - 10);
        }else{
        	str = wrapText(introText.getLine(menuSelection), ' ', 176 - (x + 27) * 2 - 10);
        }
        g.setClip(0, y + 40, 176, textAreaHeight);
        for(int i = 0; i < str.length; i ++){
        	g.drawString(str[i], x + 27, y + 40 + textScrollY + (GameScreen.fontHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
        	// Total text height in pixels, at fontHeight + 2 per line; the scroll clamp and the
        	// scroll bar compare it with textAreaHeight.
        	height += GameScreen.fontHeight + 2; 
        }
        if(height > textAreaHeight){
        	drawScrollBar(g, 176 - (x + 27) - 5, y + 40, scrollBarPos); 
        }
        g.setClip(0, 0, 176, 208);
        overlay.drawRightHint(g);
        switch (GameScreen.previousKey) {
            case -7: {
                if (inputLocked) {
                    inputLocked = false;
                    textScrollY = 0;
                    scrollBarPos = 0;
                }
                else {
                    GameController.requestState(2);
                    resetAnimation();
                    textScrollY = 0;
                    scrollBarPos = 0;
                }
                break;
            }
            case -3:
            case 52: {
                if (inputLocked) {
                    break;
                }
                // At page 0 the left key crosses to state 14 and shows its page 1, and at page 1
                // the right key crosses to state 14 page 0, so the two help states form one ring
                // of pages.
                if (menuSelection == 0) {
                    GameController.requestState(14);
                    menuSelection = 1;
                    textScrollY = 0;
                    scrollBarPos = 0;
                    break;
                }
                menuSelection = GameScreen.previousIndex(menuSelection, menuMax, true);
                textScrollY = 0;
                scrollBarPos = 0;
                break;
            }
            case -4:
            case 54: {
                if (inputLocked) {
                    break;
                }
                if (menuSelection == 1) {
                    GameController.requestState(14);
                    menuSelection = 0;
                    textScrollY = 0;
                    scrollBarPos = 0;
                    break;
                }
                menuSelection = GameScreen.nextIndex(menuSelection, menuMax, true);
                textScrollY = 0;
                scrollBarPos = 0;
                break;
            }
        }
        // Scrolling reads heldKey, so it moves 5 pixels on every frame for as long as the key
        // stays down.
        switch(GameScreen.heldKey){
        	case -2:
        	case 56:{
        		textScrollY -= 5;
                if (height + textScrollY < textAreaHeight) {
                    if (height < textAreaHeight) {
                    	textScrollY = 0;
                    }
                    else {
                    	// Clamps so the last line sits at the bottom of the box. For example, with
                    	// a height of 120 and an area of 80, the lowest offset is -40.
                    	textScrollY = textAreaHeight - height;
                    }
                }
                if(height > textAreaHeight){
                	// Scales the offset to the thumb's range of 80 - 32 - 2 = 46 pixels; at the
                	// lowest offset, -40 with a height of 120, this gives 40 * 46 / 40 = 46, the
                	// bottom of the track.
                	scrollBarPos = Math.abs(textScrollY) * (textAreaHeight - 32 - 2) / (height - textAreaHeight); 
                }
        		break;
        	}
            case -1:
        	case 50:{
        		textScrollY += 5;
        		if(textScrollY > 0){
        			textScrollY = 0;
        		}
                if(height > textAreaHeight){
                	scrollBarPos = Math.abs(textScrollY) * (textAreaHeight - 32 - 2) / (height - textAreaHeight); 
                }
        		break;
        	}
        }
    }
    /**
     * Scroll bar beside a text box of textAreaHeight pixels: a 5 pixel wide frame and a 32 pixel
     * thumb placed pos pixels below its top. Callers compute pos from the text offset, from 0 to
     * textAreaHeight - 32 - 2, so the thumb stays inside the frame.
     */
    private void drawScrollBar(final Graphics g, final int x, final int y, final int pos) {
        g.setColor(0x8b411e);
        g.drawRect(x, y, 4, textAreaHeight - 1);
        g.setColor(0xe6b86d);
        g.fillRect(x + 1, y + 1 + pos, 3, 32);
    }

    public void setMenuSelection(int s){
    	menuSelection = s;
    }
    
    /**
     * Help screen for state 14, built like drawHelp but from helpText, always broken at '|' and
     * with markers drawn on every frame. There is no input lock, and -7 always returns to the
     * title.
     */
    private void drawHelpTextPage(final Graphics g) {
        this.setBackground();
        int height  = 0;
        gameState.imageBank.getImage(8);
        g.drawImage(gameState.imageBank.currentImage, 88, 84, Graphics.VCENTER | Graphics.HCENTER);
        int y = (84 - (gameState.imageBank.currentImage.getHeight() >> 1));
        int x = (88 - (gameState.imageBank.currentImage.getWidth() >> 1));
        drawSideMarkers(23 - 2, y + 17);
        // The offset of 2 makes pages 0 and 1 here use images 96 and 97, continuing after the two
        // pages of state 3.
        switch (menuSelection + 2) {
            case 0: {
                gameState.imageBank.getImage(122);
                break;
            }
            case 1: {
                gameState.imageBank.getImage(95);
                break;
            }
            case 2: {
                gameState.imageBank.getImage(96);
                break;
            }
            case 3: {
                gameState.imageBank.getImage(97);
                break;
            }
        }
        g.drawImage(gameState.imageBank.currentImage, 88, y + 17, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x64160a);
        g.setFont(GameScreen.defaultFont);
        String[] str = wrapText(helpText.getLine(menuSelection), '|', 176 - (x + 27) * 2 - 10);        
        g.setClip(0, y + 40, 176, textAreaHeight);
        for(int i = 0; i < str.length; i ++){
        	g.drawString(str[i], x + 27, y + 40 + textScrollY + (GameScreen.fontHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
        	height += GameScreen.fontHeight + 2; 
        }
        if(height > textAreaHeight){
        	drawScrollBar(g, 176 - (x + 27) - 5, y + 40, scrollBarPos); 
        }
        g.setClip(0, 0, 176, 208);
        overlay.drawRightHint(g);
        switch (GameScreen.previousKey) {
            case -7: {
                GameController.requestState(2);
                resetAnimation();
                textScrollY = 0;
                scrollBarPos = 0;
                break;
            }
            case -3:
            case 52: {
                // The mirror of drawHelp's crossing: left at page 0 goes to state 3 page 1, and
                // right at page 1 goes to state 3 page 0.
                if (menuSelection == 0) {
                    GameController.requestState(3);
                    menuSelection = 1;
                    textScrollY = 0;
                    scrollBarPos = 0;
                    break;
                }
                menuSelection = GameScreen.previousIndex(menuSelection, menuMax, true);
                textScrollY = 0;
                scrollBarPos = 0;
                break;
            }
            case -4:
            case 54: {
                if (menuSelection == 1) {
                    GameController.requestState(3);
                    menuSelection = 0;
                    textScrollY = 0;
                    scrollBarPos = 0;
                    break;
                }
                menuSelection = GameScreen.nextIndex(menuSelection, menuMax, true);
                textScrollY = 0;
                scrollBarPos = 0;
                break;
            }
        }
        switch(GameScreen.heldKey){
        	case -2:
        	case 56:{
        		textScrollY -= 5;
                if (height + textScrollY < textAreaHeight) {
                    if (height < textAreaHeight) {
                    	textScrollY = 0;
                    }
                    else {
                    	textScrollY = textAreaHeight - height;
                    }
                }
                if(height > textAreaHeight){
                	scrollBarPos = Math.abs(textScrollY) * (textAreaHeight - 32 - 2) / (height - textAreaHeight); 
                }
        		break;
        	}
            case -1:
        	case 50:{
        		textScrollY += 5;
        		if(textScrollY > 0){
        			textScrollY = 0;
        		}
                if(height > textAreaHeight){
                	scrollBarPos = Math.abs(textScrollY) * (textAreaHeight - 32 - 2) / (height - textAreaHeight); 
                }
        		break;
        	}
        }
    }


    /**
     * Title menu for state 2, run once per frame: it reads input first, turns a confirmed item
     * into a state request, then advances the intro, hop and cursor animations and draws the five
     * entries, the title and the sprites. All animation is counted in frames, so its speed follows
     * the paint rate.
     */
    private void drawTitleMenu(final Graphics g) {
    	int selectedItem = -1;
		if(selectionActive){
			if(showingAd){
				switch(GameScreen.previousKey){
	            case -7: 
	            	showingAd = false;
	            	break;
	            case -6:
	            case -5:
	            case 53:
	            	requestState(123);
	            	break;
				}
			}else{
				switch(GameScreen.previousKey){
				case -6:
				case -5:
				case 53 : {
					// The select keys confirm the highlighted item; the switch below turns
					// selectedItem into an action on this same frame.
					selectedItem = cursor;
					cursorReady = true;
				    try{
				    	GameScreen.playSound(gameState.confirmSound, false);
				    }catch(Exception e){
				    	System.out.println("SoundPlay error!!! @ create sound : 04");
				    	e.printStackTrace();
				    }
					break;
				}
				case -2:
				case 56 : {
					if(cursorReady){
						// Starts a move to the next item out of 5, with wrapping; the cursor
						// itself changes only when the move animation reaches step 4.
						chosenIndex = GameScreen.nextIndex(cursor, 5, true);
						selectAnimStep ++;
						cursorReady = false;
						try{
							GameScreen.playSound(gameState.moveSound, false);
						}catch(Exception e){
							System.out.println("SoundPlay error!!! @ create sound : 03");
							e.printStackTrace();
						}
					}
					break;
				}
				case -1:
				case 50 : {
					if(cursorReady){
						chosenIndex = GameScreen.previousIndex(cursor, 5, true);
						selectAnimStep ++;
						cursorReady = false;
						try{
							GameScreen.playSound(gameState.moveSound, false);
						}catch(Exception e){
							System.out.println("SoundPlay error!!! @ create sound : 03");
							e.printStackTrace();
						}
					}
					break;
				}
				case 65280 :
				case 65281 :
				case 65282 :
				case 65283 :
				case 65284 : {
					if(cursorReady){
						// direct selection: key code minus 65280 is the item index
						chosenIndex = GameScreen.previousKey - 65280;
						// Pressing the code of the item already highlighted selects it at once,
						// without an animation.
						if(chosenIndex == cursor){
							selectedItem = cursor;
							cursorReady = true;
						    try{
						    	GameScreen.playSound(gameState.confirmSound, false);
						    }catch(Exception e){
						    	System.out.println("SoundPlay error!!! @ create sound : 04");
						    	e.printStackTrace();
						    }
							break;
						}
						selectAnimStep ++;
						cursorReady = false;
						try{
							GameScreen.playSound(gameState.moveSound, false);
						}catch(Exception e){
							System.out.println("SoundPlay error!!! @ create sound : 03");
							e.printStackTrace();
						}
					}
					break;
				}
				}
			}
		}
		
		
        // Items 0..3 request states 6, 13, 3 and 125, and item 4 opens a dialog instead of
        // changing state; -1 means nothing was chosen this frame.
        switch(selectedItem){
        case 0:{
            GameController.requestState(6);
            break;
        }
        case 1:{
        	GameController.requestState(13);
        	// Prepares the overlay's volume screen and stops the title music before state 13 is
        	// entered.
        	overlay.updateVolumeIndex();
        	overlay.blinkCounter = 0;
        	GameScreen.stopSound();
        	break;
        }
        case 2:{
        	GameController.requestState(3);
        	// The help screen always opens at page 0, with its side markers starting from phase 0.
        	blinkPhase = 0;
        	menuSelection = 0;
        	break;
        }
        case 3:{
			GameController.requestState(125);
        	break;
        }
        case 4:{
        	gameState.setDialogType(0);
        	showingAd = true;
        	break;
        }
        }
    	this.setBackground();
        if (selectionActive) {
            for (int j = 0; j < 5; ++j) {
                if (cursor == j) {
                    // Hop of the highlighted item over 8 frames: phases 0 and 2 reset it to (88,
                    // savedY), phase 1 moves it 2 pixels left and 1 up per frame, and phase 3
                    // moves it 2 right and 1 up, so it hops left and then right.
                    switch (bounceFrame / 2) {
                        case 0:
                        case 2: {
                            itemX[j] = 88;
                            itemY[j] = savedY;
                            break;
                        }
                        case 1:{
                            itemX[j] -= 2;
                            itemY[j] -= 1;
                            break;
                        }
                        case 3:{
                            itemX[j] += 2;
                            itemY[j] -= 1;
                            break;
                        }
                    }
                }
            }
            ++bounceFrame;
            bounceFrame %= 8;
        }
        else if (introStep == 0) {
            // Before the intro every item is parked off-screen at x = -88. Rows are spaced
            // lineSpacing apart starting at 40 + titleOffset, so item 2 sits at 20 + 70 = 90.
            for (int k = 0; k < 5; ++k) {
                itemX[k] = -88;
                itemY[k] = 20 + titleOffset + 20 + k * lineSpacing;
            }
        }
        else {
            // Each item copies the x its predecessor had on the previous frame, so item k trails
            // item 0 by k frames and the items slide in one after another.
            for (int l = 4; l > 0; --l) {
                itemX[l] = itemX[l - 1];
            }
        }
        switch (introStep) {
            case 0: {
                // Item 0 moves in steps of 88 / 5 per frame: at animStep 5 it is at 0, at 10 at
                // 88, and at 11 at 105, an overshoot that phase 1 pulls back to 71 before phase 2
                // settles it at 88.
                itemX[0] = -88 + 88 * animStep / 5;
                if (animStep >= 11) {
                    showingBanner = true;
                    ++introStep;
                    break;
                }
                break;
            }
            case 1: {
                itemX[0] = 71;
                ++introStep;
                break;
            }
            case 2: {
                itemX[0] = 88;
                // Phase 2 starts at animStep 13 and waits until 17; by then the trailing items
                // have also reached x 88, so their positions are final when selection turns on.
                if (animStep == 17) {
                    selectionActive = true;
                    bounceFrame = 0;
                    savedX = itemX[cursor];
                    savedY = itemY[cursor];
                    selectY = savedY + 12;
                    ++introStep;
                    break;
                }
                break;
            }
        }
        ++animStep;
        ++animFrame;
        animFrame &= 0x3;
        // Drawn from item 4 down to item 0 so that the upper items overlap the lower ones; each
        // entry is a backing image with its label 19 pixels below.
        for(int o = 4; o >= 0; o --){
        	gameState.imageBank.getImage(87);
        	g.drawImage(gameState.imageBank.currentImage, itemX[o], itemY[o] , Graphics.TOP | Graphics.HCENTER);
            switch(o){
            case 0:{
                gameState.imageBank.getImage(94);
            	break;
            }
            case 1:{
                gameState.imageBank.getImage(105);
            	break;
            }
            case 2:{
                gameState.imageBank.getImage(116);
            	break;
            }
            case 3:{
            	// Item 3's label comes from the menu.png image loaded in enterState rather than
            	// from the image bank.
            	gameState.imageBank.currentImage = menuImage;
            	break;
            }
            case 4:{
                gameState.imageBank.getImage(117);
            	break;
            }
            }
            g.drawImage(gameState.imageBank.currentImage, itemX[o], itemY[o] + 19, Graphics.TOP | Graphics.HCENTER);
        }

        gameState.imageBank.getImage(6);
        // The title follows item 0 during the intro and is pinned to the centre once selection is
        // active.
        g.drawImage(gameState.imageBank.currentImage, selectionActive ? 88 : itemX[0], 20 + titleOffset, Graphics.TOP | Graphics.HCENTER);

        if (showingBanner) {
            // The banner sprite drops 10 pixels per frame from animStep 11, then plays groups 143,
            // 142, 141 and 140 for animSteps 14 to 17. Past 17 it hides and resets animStep, which
            // the intro no longer uses after phase 2.
            if (animStep > 13) {
                if (animStep - 14 > 3) {
                    gameState.enemySprite.selectGroup(140);
                }
                else {
                    gameState.enemySprite.selectGroup(143 - (animStep - 14));
                }
                gameState.enemySprite.updateCurrent(10, 32, 2, false);
                if (animStep > 17) {
                    showingBanner = false;
                    animStep = 0;
                }
            }
            else {
                gameState.enemySprite.selectGroup(142);
                gameState.enemySprite.updateCurrent(10, (animStep - 11) * 10, 2, false);
            }
        }
        if (selectionActive) {
            // Sprite groups for steps 1 to 8 are 141, 142, 143, 142, 142, 143, 142 and 141, one
            // step per frame. Step 4 restores the old item to its rest position before moving the
            // cursor and saving the new item's rest position, and step 8 returns to idle and
            // allows input again.
            switch (selectAnimStep) {
                case 0: {
                    gameState.enemySprite.selectGroup(140);
                    gameState.enemySprite.updateCurrent(10, selectY, 2, false);
                    break;
                }
                case 1:
                case 8:{
                	gameState.enemySprite.selectGroup(141);
                	gameState.enemySprite.updateCurrent(10, selectY, 2, false);
                	if(selectAnimStep == 1){
                		++ selectAnimStep;
                		break;
                	}
                	selectAnimStep = 0;
                	cursorReady = true;
                	break;
                }
                case 2:
                case 7:{
                	gameState.enemySprite.selectGroup(142);
                	gameState.enemySprite.updateCurrent(10, selectY, 2, false);
                	++ selectAnimStep;
                	break;
                }
                case 3:
                case 6:{
                	gameState.enemySprite.selectGroup(143);
                	gameState.enemySprite.updateCurrent(10, selectY, 2, false);
                	++ selectAnimStep;
                	break;
                }
                case 4:{
                	gameState.enemySprite.selectGroup(142);
                	gameState.enemySprite.updateCurrent(10, selectY, 2, false);
                	itemX[cursor] = savedX;
                	itemY[cursor] = savedY;
                	cursor = chosenIndex;
                	savedX = itemX[cursor];
                	savedY = itemY[cursor];
                	selectY = savedY + 12;
                	++ selectAnimStep;
                	break;
                }
                case 5:{
                	gameState.enemySprite.selectGroup(142);
                	gameState.enemySprite.updateCurrent(10, selectY, 2, false);
        			++ selectAnimStep;
                	break;
                }
            }
        }
        if(logoImage != null){
            // Together with the mask above, this extra increment makes animFrame alternate between
            // 1 and 3 at this call, so the source row switches between 0 and 10 on each frame: 1 %
            // 5 / 3 is 0, while 3 % 5 / 3 is 1.
            GameScreen.drawClippedImage(logoImage, itemX[3] + 42, itemY[3] + 22, 0, (animFrame % 5 / 3) * 10, 22, 10);
        	animFrame ++;
        }
        // Anchor 33 is BOTTOM | HCENTER, placing image 91 bottom-centred at y 203 whenever the
        // game is unregistered or in trial mode.
        if(!MapState.registered || MapState.trial){
        	gameState.imageBank.getImage(91);
        	GameScreen.screenGraphics.drawImage(gameState.imageBank.currentImage, 88, 203, 33);
        }
        
    }

    /**
     * Makes the next title frame replay the slide-in from the start; the cursor itself is reset
     * only when state 2 or 7 is entered.
     */
    public void resetAnimation() {
        introStep = 0;
        animStep = 0;
        selectionActive = false;
    }

    /**
     * Draws a marker on each side of a row, mirrored around the 176 pixel width. On every fourth
     * call, when blinkPhase is 3, both markers sit 2 pixels further out, which makes them pulse.
     */
    public void drawSideMarkers(final int edgeX, final int markerY) {
    	if(blinkPhase == 3){
	        gameState.guiSprite.selectGroup(0);
	        gameState.guiSprite.updateCurrent(edgeX - 3, markerY, 0, false);
	        gameState.guiSprite.selectGroup(2);
	        gameState.guiSprite.updateCurrent(176 - edgeX + 2 - gameState.guiSprite.getFrameWidth(), markerY, 0, false);
    	}
    	else{
    		gameState.guiSprite.selectGroup(0);
    		gameState.guiSprite.updateCurrent(edgeX - 1, markerY, 0, false);
    		gameState.guiSprite.selectGroup(2);
    		gameState.guiSprite.updateCurrent(176 - edgeX - gameState.guiSprite.getFrameWidth(), markerY, 0, false);
    	}
    	blinkPhase ++;
    	blinkPhase %= 4;
    }

    /**
     * Level 0 fills the screen black. Levels 1..5 draw a top bar and a bottom bar, each 104 * (6 -
     * level) / 6 pixels tall: 86 at level 1 and 17 at level 5. Direction 0 lowers the level and
     * direction 1 raises it, and any other direction leaves it unchanged.
     */
    public void fadeScreen(final Graphics g, final int direction) {
        g.setColor(0);
        switch(fadeLevel){
        case 0:
            g.fillRect(0, 0, 176, 208);
        	break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:{
            g.fillRect(0, 0, 176, 104 * (6 - fadeLevel) / 6);
            g.fillRect(0, 208 - 104 * (6 - fadeLevel) / 6, 176, 104 * (6 - fadeLevel) / 6);
            break;
        }
        }
        switch(direction){
        case 0:{
        	// Going down from 5 draws six frames (5, 4, 3, 2, 1 and 0); after 0 the level becomes
        	// -1, the fade ends and fadeDone stays set until clearFadeDone is called.
        	-- fadeLevel;
        	if(fadeLevel < 0){
        		fadeTarget = -1;
        		fadeDone = true;
        	}
        	break;
        }
        case 1:{
        	++ fadeLevel;
        	// Going up ends once the level passes 5; this direction clears fadeTarget but never
        	// sets fadeDone.
        	if(fadeLevel > 5){
        		fadeTarget = -1;
        	}
        	break;
        }
        }
    }

    public void clearFadeDone(){
    	fadeDone = false;
    }
    public void setBackground() {
        GameScreen.fillScreen(0x77befb);
    }

    /**
     * Draws only the sky background and the trial marker, and like paint it draws nothing at all
     * when GameCanvas.checkEntry9 returns true.
     */
    public void drawFrame() {
        if (GameCanvas.checkEntry9()) {
            return;
        }

        this.setBackground();
        if(!MapState.registered || MapState.trial){
        	gameState.imageBank.getImage(91);
        	GameScreen.screenGraphics.drawImage(gameState.imageBank.currentImage, 88, 203, 33);
        }
    }

    public void drawOverlay(final Graphics g) {
    }
    
    /**
     * Splits str into lines at the separator or '\n', which are dropped, or wherever the summed
     * character width would pass maxWidth. The character that overflows starts the next line. For
     * example, with 6 pixel characters and a maxWidth of 20, "abcd" gives "abc" and "d". A
     * trailing separator yields an empty last line, and an empty string yields one empty line.
     */
    public static String[] wrapText(final String str, final char separator, final int maxWidth) {
        String[] strings = null;
        int i = 0;
        int lineStart = 0;
        int lineWidth = 0;
        final int length = str.length();
        char ch = '\0';
        if (GameController.lineBuffer == null) {
            GameController.lineBuffer = new Vector();
        }
        GameController.lineBuffer.removeAllElements();
        while (true) {
            if (i >= length) {
                // The last line is always added, even when empty, before the list is copied into
                // an exact-size array.
                GameController.lineBuffer.addElement(str.substring(lineStart, i));
                final int size = GameController.lineBuffer.size();
                strings = new String[size];
                for (int j = 0; j < size; ++j) {
                    strings[j] = (String) GameController.lineBuffer.elementAt(j);
                }
                GameController.lineBuffer.removeAllElements();
                GameController.lineBuffer = null;
                System.gc();
                return strings;
            }
            ch = str.charAt(i);
            lineWidth += GameScreen.defaultFont.charWidth(ch);
            if (ch == separator || ch == '\n') {
                GameController.lineBuffer.addElement(str.substring(lineStart, i));
                lineWidth = 0;
                i++;
                lineStart = i;
            } else {
                if (lineWidth > maxWidth) {
                    GameController.lineBuffer.addElement(str.substring(lineStart, i));
                    lineWidth = GameScreen.defaultFont.charWidth( ch);
                    // The overflowing character is not consumed twice: lineStart takes its index,
                    // i moves past it and the width restarts from that character alone.
                    lineStart = i++;
                    continue;
                }
                i++;
            }
        }
    }

    /**
     * Fade target 0 starts from level 5 for a closing fade and target 1 from level 0 for an
     * opening fade; other values leave fadeLevel as it was.
     */
    public void setTransition(final int fadeTarget) {
        this.fadeTarget = fadeTarget;
        switch (fadeTarget) {
            case 0:{
            	fadeLevel = 5;
                break;
            }
            case 1: {
                fadeLevel = 0;
                break;
            }
        }
    }

    /**
     * Only progress value 2 has an effect, resetting all game state through GameCanvas.
     */
    public static void handleAction(final int progress) {
        switch (progress) {
            case 2:{
                gameState.resetAll();
                break;
            }
        }
    }
    
    public void drawWrappedText(Graphics g, String text, int x ,int y ,int anchor){
        g.setFont(GameScreen.defaultFont);
        g.setColor(0xffffff);
    	int lineStart = 0;
    	int lineEnd = 0;
    	for(int i = 0; i < wrappedLines[0]; i ++){
    		if(i == 0){
    			lineStart = 0;
    		}else{
    			lineStart += wrappedLines[i];
    		}
    		if(i + 1 >= wrappedLines[0]){
    			lineEnd = text.length();
    		}else{
    			lineEnd = lineStart + wrappedLines[i + 1];
    		}
    		if(lineEnd >= text.length()){
    			lineEnd = text.length();
    		}
    		if(lineStart < lineEnd){
    			g.drawString(text.substring(lineStart, lineEnd),x,y + 14 * i,anchor);
    		}
    	}
    }
    
    // element 0 holds the line count, the rest the character count of each line
    public byte[] wrapLines(String str, int wrapWidth, int minWidth){
    	// Grows each line from minWidth characters until one more character would pass wrapWidth
    	// pixels. With 12 pixel glyphs and a width of 166, 14 characters measure 168, so the line
    	// stops at 13. Every line except the last has at least minWidth characters, so len /
    	// minWidth + 1 lines plus the count slot always fit in the array. An empty string gives
    	// one line of length 0.
    	int lineLength = minWidth;
    	int len = str.length();
    	int startCharIdx = 0;
    	int lineCount = 0;
    	byte[] lineLengths = new byte[len / minWidth + 2];
    	while(true){
    		// The remainder fits within the current line length, so it becomes the last line
    		// whatever its width.
    		if(len <= startCharIdx + lineLength){
    			lineCount ++;
    			lineLengths[lineCount] = (byte)(len - startCharIdx);
    			break;
    		}
    		
    		if(GameScreen.defaultFont.substringWidth(str, startCharIdx, lineLength + 1) > wrapWidth){
    			lineCount ++;
    			lineLengths[lineCount] = (byte)(lineLength);
    			startCharIdx += lineLength;
    			lineLength = minWidth;
    			continue;
    		}
    		lineLength ++;
    	}
    	lineLengths[0] = (byte)lineCount;
    	return lineLengths;
    }



    /**
     * Answer screen for state 66: it lays out the order result with the wrapping computed on
     * entry. When the order is not activated, the -7 key stops the game.
     */
    private void drawBillingPrompt(Graphics g){
    	g.setColor(0);
    	g.fillRect(0, 0, 176, 208);
    	g.setColor(0xffffff);
    	drawWrappedText(g, billing.getResult(), 88, 84, 17);
    	if(OrderClient.activated == true){
            drawButtonLeft("继续", 0xffffff);
    	}else{
            drawButtonLeft("返回", 0xffffff);
        	drawButtonRight("退出", 0xffffff);
    	}
        switch (GameScreen.previousKey) {
            case -7: {
            	if(!OrderClient.activated){
					GameScreen.stop();
            	}
                break;
            }
        }	
    }
    
    private void drawActivating(Graphics g){
    	g.setColor(0);
    	g.fillRect(0, 0, 176, 208);
    	g.setColor(0xffffff);
    	String tip = "激活中";
    	GameScreen.defaultFont.stringWidth(tip);
    	// The label is centred with its top one font height above the screen middle, and the dots
    	// sit 5 pixels below it.
    	int c = GameScreen.defaultFont.getHeight();
    	int x = 88;
    	int y = 104 - c;
    	g.drawString(tip, x, y, 17);
    	loadingFrame ++;
    	loadingFrame %= 30;
    	int l = 8;
    	// Shows loadingFrame / 5 dots, 8 pixels apart from x - 17. With loadingFrame 17, for
    	// example, that is three dots at x 71, 79 and 87.
    	for(int i = 0; i < (loadingFrame / 5); i ++){
    		g.fillRect(x - 1 - 2 * l + ( i * l), y + c + 5, 2, 2);
    	}
    }
    
    private void drawActivationText(Graphics g){
    	byte lines = wrappedLines[0];
    	// Lines are 14 pixels apart; the scroll area is 180 rounded down to a multiple of 14,
    	// which is 168 pixels or 12 lines. Scrolling is enabled once (lines + 1) * 14 passes 208,
    	// meaning 14 or more lines.
    	int allHeight = (lines + 1) * 14;
    	int area = (180 - 180 % 14);
    	boolean enableRoll = (allHeight > 208? true : false);
    	
    	g.setColor(0);
    	g.fillRect(0, 0, 176, 208);
    	g.setColor(0xffffff);
    	if(!enableRoll){
    		// Without scrolling, the text is centred by starting (lines / 2) * 14 pixels above the
    		// middle; 13 lines, for example, start at y 20.
    		drawWrappedText(g, activationText, 88, 104 - (lines / 2) * 14, 17);
    	}else{
    		g.setClip(0, 14, 176, area);
    		drawWrappedText(g, activationText, 88, 14 + textOffset, 17);
    		g.setClip(0, 0, 176, 208);
    		// The arrows show that text is hidden above (offset below 0) or below (offset above
    		// its lowest value).
    		if(textOffset < 0){
        		g.fillTriangle(88, 2, 82, 6, 94, 6);
        	}
        	if(textOffset > area - lines * 14){
        		g.fillTriangle(88, 206, 82, 202, 94, 202);
        	}
    	}
        drawButtonLeft("激活", 0xffffff);
    	drawButtonRight("退出", 0xffffff);
        switch (GameScreen.previousKey) {
            case -7: {
				GameScreen.stop();
                break;
            }
            case -6: {
            	// The screen is turned off while the order is in progress; update() turns it back
            	// on when the answer arrives.
            	GameScreen.setActive(false);
				requestState(65);
                break;
            }
            case -2:
            case 56:{
            	textOffset -= 14;
            	// The lowest offset brings the last line to the bottom of the scroll area. For 16
            	// lines it is 168 - 224 = -56.
            	if(textOffset < area - lines * 14){
            		textOffset = area - lines * 14;
            	}
            	break;
            }
            case -1:
            case 50:{
            	textOffset += 14;
            	if(textOffset > 0){
            		textOffset = 0;
            	}
            	break;
            }
        }	
    }
    
    /**
     * Asks the platform to open the portal address and then tells the application manager the
     * MIDlet is destroyed. If platformRequest throws, the exception is ignored and the application
     * keeps running.
     */
    private void openPortal(){
    	try{
    		STA.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url="+"http://gamepie.i139.cn/wap/s.do?j=3channel");
            STA.instance.notifyDestroyed();
    	}catch(Exception e){
    	}
    }
    private void drawEmpty(Graphics g){}
    
    /**
     * Closing screen for state 123: it draws the stored image if it loaded, the two slogan lines
     * and an address line, then handles the keys. -7 stops the game, and the select keys request
     * state 125, which opens the portal.
     */
    public void drawAdScreen(Graphics g){
    	g.setColor(0);
    	g.fillRect(0, 0, 176, 208);
    	if(lastImage != null){
    		g.drawImage(lastImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    	}
    	
    	g.setColor(0xffffff);
    	String moreGamesText = "更多精彩游戏";
    	String channelText = "尽在游戏频道";
    	g.drawString("wap.portal.example", 88, 107, Graphics.TOP | Graphics.HCENTER);
    	// A string longer than charsPerLine is split after its fourth character into two lines
    	// that meet at y 88 to 92; otherwise it is drawn as a single line.
    	if(channelText.length() > charsPerLine){
    		g.drawString(channelText.substring(0,4), 88, 88, Graphics.BOTTOM | Graphics.HCENTER);
    		g.drawString(channelText.substring(4,channelText.length()), 88, 92, Graphics.TOP | Graphics.HCENTER);
    	}else{
    		g.drawString(channelText, 88, 83, Graphics.TOP | Graphics.HCENTER);
    	}
		if(moreGamesText.length() > charsPerLine){
    		g.drawString(moreGamesText.substring(0,4), 88, 74, Graphics.BOTTOM | Graphics.HCENTER);
    		g.drawString(moreGamesText.substring(4,moreGamesText.length()), 88, 78, Graphics.TOP | Graphics.HCENTER);    		
		}else{
	    	g.drawString(moreGamesText, 88, 69, Graphics.TOP | Graphics.HCENTER);	
		}
		
        drawButtonLeft("确认", 0xffffff);
    	drawButtonRight("退出", 0xffffff);
    	switch(GameScreen.previousKey){
        case -7:{
			GameScreen.stop();
			break;
		}
        case -6:
        case -5:
        case 53:
        {
			requestState(125);
			break;
		}
    	}
    	
    }
}
