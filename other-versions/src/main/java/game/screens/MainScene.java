/*
 * Drives the front end of a MIDP game on a 176 by 220 screen as a state machine. The static state
 * number picks what paint draws each frame, and most paint methods also read Engine.keyCode or
 * Engine.keyValue for that frame and queue the next screen through requestState or queueState. A
 * queued state waits in nextState until enterPendingState applies it: that call resets the frame
 * counters, unloads the SoundScreen overlay, loads what the new screen needs and then reloads the
 * overlay. Shared resources are built by loadStage in numbered phases, and phase 0 must come first
 * because later phases write into the gameData it creates. The main menu, the options and help
 * pages, a scrolling activation text and a fade helper keep their animation state in fields that
 * persist across frames.
 */
package game.screens;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dralatec.bin.Palette;
import com.dralatec.bin.ResourceFile;
import com.dralatec.functions.Functions;
import com.dralatec.group.SpriteGroup;
import com.dralatec.map.MapData;
import com.dralatec.pub.Engine;
import com.dralatec.pub.PaymentSession;
import com.dralatec.pub.SoundPlayer;
import com.dralatec.pub.SpriteHolder;
import com.dralatec.pub.TextTable;

public class MainScene {
   SoundScreen overlay;
   /**
    * Current screen number, which paint, onResume and enterPendingState switch on. The constructor
    * sets it to -1, so paint's switch falls to its default until the first queued state is
    * applied.
    */
   static int state;
   /**
    * Pending screen number, or -1 when nothing is queued; enterPendingState consumes it and puts
    * -1 back.
    */
   static int nextState = -1;
   static int prevState = -1;
   /**
    * Frame counter shared by screens: paintIntro keeps it in 0..7 for blinking, and paintMainMenu
    * masks it to 0..3 and steps it again for the logo. Every transition applied with
    * applyTransition true sets it to 0.
    */
   public static int globalCounter;
   public static int tickCounter;
   /**
    * Index 0..4 of the highlighted main menu entry; it is reset to 0 when the menu state is
    * entered.
    */
   private int selectedItem;
   public Engine engine;
   static GameData gameData;
   public ResourceFile resFile;
   private int menuSpacing = 24;
   private int menuHeight = 33;
   private int layoutPhase;
   public int stateTimer;
   public Random random;
   /**
    * When false, the next applied state change only swaps the state numbers and skips the counter
    * resets and all loading. It then sets itself back to true, so later changes load normally.
    */
   private static boolean applyTransition = true;
   public static final Font smallFont;
   public static final Font mediumFont;
   public static final Font largeFont;
   private int barHeight = 0;
   private int fontIndex = 0;
   private int debugCounter = 0;
   private Engine spareEngine = null;
   private TextTable textOptions;
   private TextTable textHelp;
   public TextTable textIntro;
   private int menuSelection;
   private int menuMax;
   private int layoutY1 = 82;
   private int layoutY2 = 80;
   private int layoutIndent = 32;
   private int layoutMargin = 60;
   private int textAreaHeight = 80;
   private int layoutWidth = 140;
   private int layoutStep = 35;
   /**
    * Scroll bar thumb offset in pixels, derived from textScroll in paintMenu and
    * paintHelpTextPage.
    */
   private int scrollBarPos;
   /**
    * Vertical offset of the options or help text: 0 at the top and negative as the text scrolls
    * up. Both pages clamp it and zero it whenever the page changes.
    */
   private int textScroll;
   /**
    * Public flag. While it is true, the options screen hides its side sprites and ignores page
    * keys, and key -7 closes the dialog instead of leaving the screen.
    */
   public boolean dialogOpen;
   SpriteHolder spriteLoader = null;
   private String[] menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
   /**
    * 88 and 110 are half of the 176 by 220 screen; the drawing code uses these values as literals.
    */
   private final int centerX = 88;
   private final int centerY = 110;
   /**
    * Draw positions of the five main menu entries. The selected entry is moved by the wobble and
    * restored from savedX and savedY.
    */
   private int[] itemX = new int[5];
   private int[] itemY = new int[5];
   private int animTick;
   private int animPhase;
   /**
    * Position in the 8-frame wobble of the selected main menu entry.
    */
   private int flipFrame;
   private boolean itemsShown = false;
   private boolean flashVisible = false;
   /**
    * Cursor animation step. It is 0 when idle, a move starts it at 1, it swaps the selection at
    * step 4, and it returns to 0 after step 8, which re-enables cursorReady.
    */
   private int selectAnim;
   private int selectedY;
   private int listOffsetY = -20;
   private int savedX;
   private int savedY;
   /**
    * Entry that a pending cursor move goes to; it becomes selectedItem at selectAnim step 4.
    */
   private int pendingIndex;
   /**
    * False while a cursor move animates, so further move keys are ignored until selectAnim
    * finishes.
    */
   private boolean cursorReady = true;
   /**
    * While true, paint draws the banner over the screen and the main menu routes its keys to the
    * banner.
    */
   private boolean showingBanner;
   private int scrollLimit = -32;
   private Image menuImage;
   private Image logoImage;
   private Image lastImage;
   private String activationText;
   /**
    * Line layout from computeLineBreaks, read by drawWrappedText; it must be computed from the
    * same string that is later drawn.
    */
   private byte[] textWrap;
   private int loadingTick = 0;
   /**
    * Scroll offset of the activation text in paintActivating: 0 at the top, negative further down,
    * stepped by 18.
    */
   private int textScrollY = 0;
   /**
    * Fade mode set by setTransition; drawFadeTransition puts -1 here when the fade completes.
    */
   public int pendingTransition;
   /**
    * Current bar step for drawFadeTransition, where 0 means fully black.
    */
   public int fadeStep;
   public boolean fadeDone;
   /**
    * Scratch list for wrapText; it is created on demand and set back to null at the end of each
    * call.
    */
   public static Vector lineBuffer = null;
   static SoundPlayer sound;
   public static int screenHeight = 220;
   public static int screenWidth = 176;
   public static int screenOffset = 0;
   public static byte resultCode = -1;
   public static boolean loadingFlag = false;
   PaymentSession paymentSession;
   public static byte clickSound = 0;
   /**
    * Number of glyphs as wide as the sample character that fit across 176 pixels. It is computed
    * once at class initialisation from whatever Engine.menuFont holds then, and paintAdvertisement
    * uses it to decide whether to split a string over two lines.
    */
   static final int charsPerLine = 176 / Engine.menuFont.stringWidth("\u6b63");
   public static int spareValue = 0;
   /**
    * Ten palettes, each built from two int arrays of equal length; the first four share the same
    * first array.
    */
   public static Palette[] colorPalettes = new Palette[]{new Palette(new int[]{10812, 4892}, new int[]{4194424, 1900854}), new Palette(new int[]{10812, 4892}, new int[]{7209472, 2098176}), new Palette(new int[]{10812, 4892}, new int[]{5719296, 2233344}), new Palette(new int[]{10812, 4892}, new int[]{10812, 4892}), new Palette(new int[]{13801612, 12615272, 10444872, 3350545, 2233356, 12744801, 5189145, 7356715, 16777215, 15587540, 14528425, 12476762, 12022878, 14596261, 9795156, 8415526, 13938587, 7347457, 12228214, 9339740}, new int[]{7853031, 5093082, 3052217, 468285, 334632, 3908550, 605535, 1466757, 16777215, 13430260, 10085100, 3985628, 3645126, 10865630, 5534613, 2506112, 10207444, 87152, 7772858, 6055822}), new Palette(new int[]{15990780, 13565948, 10746623}, new int[]{16770269, 16758912, 16687433}), new Palette(new int[]{14662778, 11829567, 8477741, 16114354}, new int[]{14414586, 5102569, 3451073, 16449277}), new Palette(new int[]{4797440, 16231256, 10713404, 10053415, 8609326, 7819559, 14927719}, new int[]{2257057, 11201267, 6472678, 5102567, 6538471, 864344, 15596025}), new Palette(new int[]{14662778, 11829567, 8477741, 16114354}, new int[]{14397096, 10044214, 5188884, 15785179}), new Palette(new int[]{4797440, 16231256, 10713404, 10053415, 8609326, 7819559, 14927719}, new int[]{8073763, 15971242, 15107426, 12937053, 15173219, 5780749, 16379373})};

   public MainScene(Engine engine) {
      // The int 12 is appended as its decimal digits between the two fixed pieces of the
      // activation text, which state 64 wraps and paintActivating shows.
      this.activationText = new StringBuffer()
            .append("\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528")
            .append(12)
            .append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP \u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39)\uff01")
            .toString();
      this.engine = engine;
      // -1 matches no screen case, so nothing screen-specific is drawn until a state is requested
      // and applied.
      state = -1;
      // The overlay is handed a reference back to this scene.
      this.overlay = new SoundScreen(this);
   }

   /**
    * Runs one loading step chosen by the tens digit of phase, so 0 to 9 share step 0 and 40 to 49
    * share step 4; tens digits 1, 3 and 6 or more do nothing. Java integer division truncates
    * toward zero, so phases -9 to -1 also run step 0. Step 0 creates gameData and steps 2, 4 and 5
    * write into it, so step 0 has to run first.
    */
   public void loadStage(int phase) throws Exception {
      switch(phase / 10) {
         case 0:
            gameData = new GameData(this);
            // Four tables are read by index from the same raw file before it is closed: the
            // options text, the help text, the intro text and the font data passed to
            // Engine.loadFonts.
            this.resFile = new ResourceFile("raw", 1, 0);
            this.textOptions = new TextTable(this.resFile.getData(17));
            this.textHelp = new TextTable(this.resFile.getData(1));
            this.textIntro = new TextTable(this.resFile.getData(20));
            Engine.loadFonts(this.resFile.getData(21));
            this.resFile.close();
            return;
         case 1:
         case 3:
         default:
            return;
         case 2:
            gameData.mapData = new MapData();
            return;
         case 4:
            // Both picture files are created and closed before prepareResources runs, and the
            // sprite groups are built afterwards.
            gameData.guiPicFile = new ResourceFile("gui_pic_09", 123, 123);
            gameData.guiPicFile.close();
            gameData.enemyPicFile = new ResourceFile("enemy_pic_02", 80, 80);
            gameData.enemyPicFile.close();
            gameData.prepareResources();
            gameData.roleGroup = new SpriteGroup("role", 141);
            gameData.enemyGroup = new SpriteGroup("enemy", 159);
            gameData.guiGroup = new SpriteGroup("gui", 124);
            return;
         case 5:
            Functions.init();
            // sound is static, so onResume and the splash state reuse this player.
            sound = new SoundPlayer("01");
            Engine.initEngine();
            gameData.initGameState();
            // The random generator is seeded only after initGameState has run.
            this.random = new Random(GameData.nextSeed());
            return;
      }
   }

   /**
    * Handles the app becoming visible again. On states 0 and 1, the music player is rebuilt if one
    * existed and is played again. In the game state, play resumes with a fresh random seed when
    * gameData allows it.
    */
   public void onResume() {
      switch(state) {
         case 0:
         case 1:
            if (sound != null) {
               // Nulled before the rebuild, so a failing constructor leaves sound null rather than
               // keeping the old player.
               sound = null;

               try {
                  sound = new SoundPlayer("01");
               } catch (Exception e) {
                  System.out.println("create sound error!!! @showNotify");
                  e.printStackTrace();
               }
            }

            Engine.playMusic(sound);
            break;
         case 6:
            if (gameData.canResume()) {
               gameData.resumeGame();
               gameData.randomSeed = GameData.nextSeed();
            }
            break;
         default:
      }
   }

   /**
    * Pausing is delegated entirely to Engine.pauseEngine.
    */
   public void onPause() {
      Engine.pauseEngine();
   }

   public void onKeyPressed(int key) {
   }

   public void onKeyReleased(int key) {
   }

   public void onIdle() {
   }

   /**
    * Applies a state queued by requestState or queueState, and returns at once when nothing is
    * queued. The old state is copied into prevState before nextState is consumed and reset to -1.
    */
   public void enterPendingState() {
      if (nextState >= 0) {
         prevState = state;
         state = nextState;
         nextState = -1;
         if (!applyTransition) {
            applyTransition = true;
         } else {
            // Counters restart for the new screen. The overlay is unloaded before the per-state
            // loading and reloaded by loadAssets at the end.
            globalCounter = 0;
            tickCounter = 0;
            this.releaseOverlay();
            switch(state) {
               case 0:
               default:
                  break;
               case 1:
                  try {
                     // The splash picture file is created and closed before prepareResources. A
                     // load failure is only logged, and the music still starts.
                     gameData.splashFile = new ResourceFile("gui_pic_01", 13, 13);
                     gameData.splashFile.close();
                     gameData.prepareResources();
                  } catch (Exception e) {
                     System.out.println("Load resource for splash error!!!");
                     e.printStackTrace();
                  }

                  Engine.playMusic(sound);
                  break;
               case 2:
                  this.selectedItem = 0;
                  Engine.pauseEngine();
                  // The logo and menu images are loaded once and kept until state 6 clears them. A
                  // failed load is ignored and leaves the field null.
                  if (this.logoImage == null) {
                     try {
                        this.logoImage = Image.createImage("/logo/hotG.png");
                     } catch (Exception e) {
                     }
                  }

                  if (this.menuImage == null) {
                     try {
                        this.menuImage = Image.createImage("/menu.png");
                     } catch (Exception e) {
                     }
                  }
                  break;
               case 3:
                  // Options pages are counted from the options table, while state 14 uses the help
                  // table, so menuMax follows whichever screen is entered.
                  this.menuMax = this.textOptions.count;
                  break;
               case 6:
                  // Entering the game resets the stage and game data. It also drops the cached
                  // logo, last and menu images, so they are reloaded on the next visit to state 2
                  // or 123.
                  gameData.setStage(0);
                  gameData.reset();
                  this.stateTimer = 0;
                  this.logoImage = null;
                  this.lastImage = null;
                  this.menuImage = null;
                  break;
               case 7:
                  this.selectedItem = 0;
                  break;
               case 14:
                  this.menuMax = this.textHelp.count;
                  break;
               case 64:
                  this.textScrollY = 0;
                  // Wraps the activation text to 166 pixels with an initial step of 7 characters
                  // per line, and scrolls it to the top.
                  this.textWrap = this.computeLineBreaks(this.activationText, 166, 7);
                  break;
               case 65:
                  // The session is filled between begin and send. loadingTick restarts the dot
                  // animation that paintActivation draws while state 65 is shown.
                  this.paymentSession.begin();
                  this.paymentSession.set("sender", "202");
                  this.paymentSession.set("cpId", "YOUR_CP_ID");
                  this.paymentSession.set("cpServiceId", "YOUR_CP_SERVICE_ID");
                  this.paymentSession.set("channelId", "1000");
                  if(12 != 12){
                  	this.paymentSession.set("packageId", "YOUR_PACKAGE_ID");
                  }
                  this.paymentSession.send();
                  this.loadingTick = 0;
                  break;
               case 66:
                  // The payment result is wrapped when state 66 is entered, and paintPayment draws
                  // the same string with this layout.
                  this.textWrap = this.computeLineBreaks(this.paymentSession.getResult(), 166, 7);
                  break;
               case 123:
                  // State 123 hides any banner left over from the main menu.
                  this.showingBanner = false;
                  if (this.lastImage == null) {
                     try {
                        this.lastImage = Image.createImage("/logo/last.png");
                     } catch (Exception e) {
                     }
                  }
                  break;
               case 124:
                  Engine.pauseEngine();
                  break;
               case 125:
                  // State 125 leaves the application through exitToPortal as soon as the state is
                  // applied.
                  exitToPortal();
                  break;
            }

            this.overlay.loadAssets();
         }
      }
   }

   private void releaseOverlay() {
      this.overlay.unload();
   }

   /**
    * Queues a state with the full transition; a second request made before enterPendingState runs
    * replaces the first.
    */
   public static void requestState(int newState) {
      queueState(newState, true);
   }

   /**
    * Passing false makes the next applied change skip the resets and loading; see applyTransition.
    */
   public static void queueState(int newState, boolean doTransition) {
      applyTransition = doTransition;
      nextState = newState;
   }

   /**
    * Softkey labels sit at y 201, the left one left-aligned at x 6 and the right one right-aligned
    * at x 170. They are drawn on Engine.canvas, not on the Graphics passed to paint.
    */
   public static void drawSoftkeyLeft(String text, int color) {
      Engine.canvas.setColor(color);
      Engine.canvas.drawString(text, 6, 201, Graphics.TOP | Graphics.LEFT);
   }

   public static void drawSoftkeyRight(String text, int color) {
      Engine.canvas.setColor(color);
      Engine.canvas.drawString(text, 170, 201, Graphics.TOP | Graphics.RIGHT);
   }

   /**
    * Draws the current screen once per call. Most screens also handle that frame's key here,
    * queueing a new state that takes effect only when enterPendingState runs. After the screen,
    * the overlay is updated, and the banner is drawn on top while showingBanner is set.
    */
   public void paint(Graphics g) {
      switch(state) {
         case 0:
            this.paintIntro();
            break;
         case 1:
         case 4:
         case 5:
         case 7:
         case 8:
         case 13:
         default:
            break;
         case 2:
            this.paintMainMenu(g);
            break;
         case 3:
            this.paintMenu(g);
            break;
         case 6:
            // In the game state, the game logic advances inside paint, in the order tick, advance,
            // drawScene.
            gameData.tick();
            gameData.advance();
            gameData.drawScene(g);
            break;
         case 9:
            this.paintFontDebug(g);
            break;
         case 10:
            this.paintMemoryDebug(g);
            break;
         case 11:
            this.paintKeyDebug(g);
            break;
         case 12:
            this.paintCounterDebug(g);
            break;
         case 14:
            this.paintHelpTextPage(g);
            break;
         case 64:
            this.paintActivating(g);
            break;
         case 65:
            this.paintActivation(g);
            break;
         case 66:
            this.paintPayment(g);
            break;
         case 123:
            this.paintAdvertisement(g);
            break;
         case 124:
            this.paintBlank(g);
            break;
         case 125:
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16777215);
            g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 88, 110, Graphics.TOP | Graphics.HCENTER);
            // Any key code other than 268435455 queues the main menu and restarts its slide-in
            // animation.
            if (Engine.keyCode != 268435455) {
               requestState(2);
               this.resetAnimation();
            }
         }

      // Runs on every call, including states whose case draws nothing.
      this.overlay.update();

      if (this.showingBanner) {
         gameData.drawBanner(g, "", true, true);
      }
   }

   /**
    * Debug screen showing the three system font heights and a white bar whose height can be
    * changed. Keys '2' and '8' shrink and grow the bar, '4' and '6' step the canvas font between
    * small, medium and large, and '0' returns to the main menu. Key codes 48 to 56 are the digit
    * characters, as MIDP uses for its number keys.
    */
   private void paintFontDebug(Graphics g) {
      Engine.setDrawColor(0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(16777215);
      int y = 0;
      g.setColor(16777215);
      g.fillRect(0, 0, 176, this.barHeight);
      g.setColor(16711680);
      g.drawString(new StringBuffer().append("\u5b57\u4f53\u9ad8\u5ea6:").append(smallFont.getHeight()).append("|").append(mediumFont.getHeight()).append("|").append(largeFont.getHeight()).toString(), 88, y, Graphics.TOP | Graphics.HCENTER);
      y += 30;
      g.setColor(16777215);
      g.drawString(new StringBuffer().append("\u5f53\u524d\u9ad8\u5ea6\uff1a").append(this.barHeight).toString(), 88, y, Graphics.TOP | Graphics.HCENTER);
      switch(Engine.keyCode) {
         case 48:
            requestState(2);
            break;
         case 50:
            // barHeight stops at 0 but has no upper limit.
            if (this.barHeight > 0) {
               --this.barHeight;
            }
            break;
         case 52:
            if (this.fontIndex > 0) {
               --this.fontIndex;
               this.updateFontSize();
            }
            break;
         case 54:
            // fontIndex stays within 0..2, the range updateFontSize handles.
            if (this.fontIndex < 2) {
               ++this.fontIndex;
               this.updateFontSize();
            }
            break;
         case 56:
            ++this.barHeight;
      }

      this.paintOverlay(g);
   }

   private void updateFontSize() {
      switch(this.fontIndex) {
         case 0:
            Engine.canvas.setFont(smallFont);
            break;
         case 1:
            Engine.canvas.setFont(mediumFont);
            break;
         case 2:
            Engine.canvas.setFont(largeFont);
      }

   }

   /**
    * Total memory is read before System.gc and used memory after it, so the two figures come from
    * different moments.
    */
   private void paintMemoryDebug(Graphics g) {
      if(GameData.isBlocked()) {
         return;
      }

      Engine.setDrawColor(0);
      g.setColor(16777215);
      g.drawString(new StringBuffer().append("\u603b\u5185\u5b58\uff1a").append(Runtime.getRuntime().totalMemory()).toString(), 88, 0, Graphics.TOP | Graphics.HCENTER);
      System.gc();
      g.drawString(new StringBuffer().append("\u5df2\u5360\u7528\uff1a").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toString(), 88, 30, Graphics.TOP | Graphics.HCENTER);
      // Case 48 falls through into default, so paintOverlay runs whether or not the menu was
      // requested.
      switch(Engine.keyCode) {
         case 48:
            requestState(2);
         default:
            this.paintOverlay(g);
      }
   }

   private void paintKeyDebug(Graphics g) {
      Engine.setDrawColor(0);
      g.setColor(16777215);
      g.drawString(new StringBuffer().append("\u952e\u503c\uff1a").append(Engine.keyValue).toString(), 88, 20, Graphics.TOP | Graphics.HCENTER);
      switch(Engine.keyCode) {
         case 48:
            requestState(2);
         default:
            this.paintOverlay(g);
      }
   }

   private void paintCounterDebug(Graphics g) {
      Engine.setDrawColor(0);
      g.setColor(16777215);
      g.drawString("\u8bf7\u6253\u7535\u8bdd\u6216\u8005\u53d1\u77ed\u4fe1\uff01", 88, 0, Graphics.TOP | Graphics.HCENTER);
      g.drawString(new StringBuffer().append("\u8ba1\u6570\u5668\uff1a").append(this.debugCounter).toString(), 88, 30, Graphics.TOP | Graphics.HCENTER);
      // debugCounter rises by one per call, so it shows how many frames this screen has drawn.
      ++this.debugCounter;
      switch(Engine.keyCode) {
         case 48:
            requestState(2);
         default:
            this.paintOverlay(g);
      }
   }

   /**
    * Title screen. A key press queues the main menu and resets its slide-in. The prompt is drawn
    * as four black copies offset by one pixel, forming an outline, with a white copy on top.
    */
   private void paintIntro() {
      if(Engine.keyCode != 268435455) {
         requestState(2);
         this.animPhase = 0;
         this.animTick = 0;
      }

      Engine.canvas.setColor(16777215);
      Engine.canvas.fillRect(0, 0, 176, 220);
      this.overlay.drawSplash();

      // blinking prompt: visible for half of every 8-frame cycle
      if(globalCounter < 4) {
         Engine.canvas.setColor(0);
         Engine.canvas.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 87, 170, Graphics.TOP | Graphics.HCENTER);
         Engine.canvas.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 89, 170, Graphics.TOP | Graphics.HCENTER);
         Engine.canvas.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 171, Graphics.TOP | Graphics.HCENTER);
         Engine.canvas.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 169, Graphics.TOP | Graphics.HCENTER);
         Engine.canvas.setColor(16777215);
         Engine.canvas.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 170, Graphics.TOP | Graphics.HCENTER);
      }

      // The counter wraps from 7 to 0; enterPendingState starts it at 0, so the prompt shows on
      // the first frame.
      globalCounter = (globalCounter + 1) & 7;
   }

   /**
    * Options screen. It draws GUI frame 8 centred at (88, 90) and derives the frame's top and left
    * edges from half its size. It then draws the header frame for menuSelection, the wrapped page
    * text clipped to textAreaHeight, and a scroll bar when the text is taller than that area. Left
    * and right change page or pass to the help screen, -7 closes a dialog or returns to the main
    * menu, and up and down scroll the text.
    */
   public void paintMenu(Graphics g) {
      int textHeight = 0;
      this.setBackgroundColor();
      gameData.guiPicFile.selectFrame(8);
      g.drawImage(gameData.guiPicFile.image, 88, 90, Graphics.VCENTER | Graphics.HCENTER);
      // Example: a 150 by 120 frame gives left = 88 - 75 = 13 and top = 90 - 60 = 30. The text
      // then starts at x 40 and y 70 and may be 176 - 80 - 10 = 86 pixels wide.
      int top = 90 - (gameData.guiPicFile.image.getHeight() >> 1);
      int left = 88 - (gameData.guiPicFile.image.getWidth() >> 1);

      // While a dialog is open, the side sprites are not drawn and the page keys below have no
      // effect.
      if (!this.dialogOpen) {
         this.drawAnimatedSprites(21, top + 17);
      }

      switch(this.menuSelection) {
         case 0:
            gameData.guiPicFile.selectFrame(122);
            break;
         case 1:
            gameData.guiPicFile.selectFrame(95);
            break;
         case 2:
            gameData.guiPicFile.selectFrame(96);
            break;
         case 3:
            gameData.guiPicFile.selectFrame(97);
      }

      g.drawImage(gameData.guiPicFile.image, 88, top + 17, Graphics.TOP | Graphics.HCENTER);
      g.setColor(6559242);
      g.setFont(Engine.menuFont);
      String[] lines;
      // Page 1 breaks lines only at '|' marks, while other pages break at spaces; both also break
      // at newlines and wherever the width is exceeded.
      if (this.menuSelection == 1) {
         lines = wrapText(this.textOptions.get(this.menuSelection), '|', 176 - (left + 27) * 2 - 10);
      } else {
         lines = wrapText(this.textOptions.get(this.menuSelection), ' ', 176 - (left + 27) * 2 - 10);
      }
      // The clip limits the text to textAreaHeight pixels below top + 40; it is reset to the full
      // screen after the scroll bar.
      g.setClip(0, top + 40, 176, this.textAreaHeight);

      for(int line = 0; line < lines.length; ++line) {
         g.drawString(lines[line], left + 27, top + 40 + this.textScroll + (Engine.lineHeight + 2) * line, Graphics.TOP | Graphics.LEFT);
         // textHeight is summed from the lines drawn this frame, and the scroll clamping below
         // uses it.
         textHeight += Engine.lineHeight + 2;
      }

      if (textHeight > this.textAreaHeight) {
         gameData.drawScrollBar(g, 176 - (left + 27) - 5, top + 40, this.scrollBarPos);
      }

      g.setClip(0, 0, 176, 220);
      this.overlay.drawRightButton(g);
      switch(Engine.keyCode) {
         // Key -7 closes an open dialog first, and only without a dialog returns to the main menu
         // and restarts the menu animation. Both paths reset scrolling.
         case -7:
            if (this.dialogOpen) {
               this.dialogOpen = false;
               this.textScroll = 0;
               this.scrollBarPos = 0;
            } else {
               requestState(2);
               this.resetAnimation();
               this.textScroll = 0;
               this.scrollBarPos = 0;
            }
            break;
         case -6:
         case -5:
         case 53:
         case 65280:
         case 65281:
         case 65282:
         case 65283:
         case 65284:
         default:
            break;
         case -4:
         case 54:
            if (!this.dialogOpen) {
               // Right from page 1 enters help page 0, and left from page 0 enters help page 1.
               // The help screen leads back to options pages 0 and 1 the same way. Other moves
               // step through Engine.stepForward and stepBack over menuMax.
               if (this.menuSelection == 1) {
                  requestState(14);
                  this.menuSelection = 0;
                  this.textScroll = 0;
                  this.scrollBarPos = 0;
               } else {
                  this.menuSelection = Engine.stepForward(this.menuSelection, this.menuMax, true);
                  this.textScroll = 0;
                  this.scrollBarPos = 0;
               }
            }
            break;
         case -3:
         case 52:
            if (!this.dialogOpen) {
               if (this.menuSelection == 0) {
                  requestState(14);
                  this.menuSelection = 1;
                  this.textScroll = 0;
                  this.scrollBarPos = 0;
               } else {
                  this.menuSelection = Engine.stepBack(this.menuSelection, this.menuMax, true);
                  this.textScroll = 0;
                  this.scrollBarPos = 0;
               }
            }
      }

      // Scrolling reads Engine.keyValue rather than keyCode and moves 5 pixels per frame. Down
      // raises the text only until its bottom meets the area's bottom, or keeps it at 0 if it
      // fits; up stops at 0.
      switch(Engine.keyValue) {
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
               // The thumb travels 80 - 32 - 2 = 46 pixels. For 120 pixels of text, textScroll
               // runs from 0 to -40, and at -20 the thumb sits at 20 * 46 / 40 = 23.
               this.scrollBarPos = Math.abs(this.textScroll) * (this.textAreaHeight - 32 - 2) / (textHeight - this.textAreaHeight);
            }
            break;
         case -1:
         case 50:
            this.textScroll += 5;
            if (this.textScroll > 0) {
               this.textScroll = 0;
            }
            if (textHeight > this.textAreaHeight) {
               this.scrollBarPos = Math.abs(this.textScroll) * (this.textAreaHeight - 32 - 2) / (textHeight - this.textAreaHeight);
            }
      }
   }

   public void setMenuSelection(int selection) {
      this.menuSelection = selection;
   }

   /**
    * Help screen, laid out like paintMenu but always breaking at '|' and reading the help table.
    * It offsets menuSelection by 2, so help pages 0 and 1 reuse the header frames of options
    * selections 2 and 3. Key -7 returns to the main menu, and stepping off either end of pages 0
    * and 1 goes back to the options screen.
    */
   private void paintHelpTextPage(Graphics g) {
      int textHeight = 0;
      this.setBackgroundColor();
      gameData.guiPicFile.selectFrame(8);
      g.drawImage(gameData.guiPicFile.image, 88, 90, Graphics.VCENTER | Graphics.HCENTER);
      int top = 90 - (gameData.guiPicFile.image.getHeight() >> 1);
      int left = 88 - (gameData.guiPicFile.image.getWidth() >> 1);
      this.drawAnimatedSprites(21, top + 17);
      switch(this.menuSelection + 2) {
         case 0:
            gameData.guiPicFile.selectFrame(122);
            break;
         case 1:
            gameData.guiPicFile.selectFrame(95);
            break;
         case 2:
            gameData.guiPicFile.selectFrame(96);
            break;
         case 3:
            gameData.guiPicFile.selectFrame(97);
      }

      g.drawImage(gameData.guiPicFile.image, 88, top + 17, Graphics.TOP | Graphics.HCENTER);
      g.setColor(6559242);
      g.setFont(Engine.menuFont);
      String[] lines = wrapText(this.textHelp.get(this.menuSelection), '|', 176 - (left + 27) * 2 - 10);
      g.setClip(0, top + 40, 176, this.textAreaHeight);

      for(int line = 0; line < lines.length; ++line) {
         g.drawString(lines[line], left + 27, top + 40 + this.textScroll + (Engine.lineHeight + 2) * line, Graphics.TOP | Graphics.LEFT);
         textHeight += Engine.lineHeight + 2;
      }
      if (textHeight > this.textAreaHeight) {
         gameData.drawScrollBar(g, 176 - (left + 27) - 5, top + 40, this.scrollBarPos);
      }
      g.setClip(0, 0, 176, 220);
      this.overlay.drawRightButton(g);
      switch(Engine.keyCode) {
         // Case -7 falls through into the cases below it, which only break.
         case -7:
            requestState(2);
            this.resetAnimation();
            this.textScroll = 0;
            this.scrollBarPos = 0;
         case -6:
         case -5:
         case 53:
         case 65280:
         case 65281:
         case 65282:
         case 65283:
         case 65284:
         default:
            break;
         case -4:
         case 54:
            // Right from help page 1 enters options page 0, and left from page 0 enters options
            // page 1. menuMax is reset from the options table when state 3 is applied.
            if (this.menuSelection == 1) {
               requestState(3);
               this.menuSelection = 0;
               this.textScroll = 0;
               this.scrollBarPos = 0;
            } else {
               this.menuSelection = Engine.stepForward(this.menuSelection, this.menuMax, true);
               this.textScroll = 0;
               this.scrollBarPos = 0;
            }
            break;
         case -3:
         case 52:
            if (this.menuSelection == 0) {
               requestState(3);
               this.menuSelection = 1;
               this.textScroll = 0;
               this.scrollBarPos = 0;
            } else {
               this.menuSelection = Engine.stepBack(this.menuSelection, this.menuMax, true);
               this.textScroll = 0;
               this.scrollBarPos = 0;
            }
      }

      switch(Engine.keyValue) {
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
               this.scrollBarPos = Math.abs(this.textScroll) * (this.textAreaHeight - 32 - 2) / (textHeight - this.textAreaHeight);
            }
            break;
         case -1:
         case 50:
            this.textScroll += 5;
            if (this.textScroll > 0) {
               this.textScroll = 0;
            }
            if (textHeight > this.textAreaHeight) {
               this.scrollBarPos = Math.abs(this.textScroll) * (this.textAreaHeight - 32 - 2) / (textHeight - this.textAreaHeight);
            }
      }
   }

   /**
    * Main menu of five entries. Until itemsShown is set it plays a slide-in: animPhase moves entry
    * 0, and each other entry copies the previous entry's x, so the entries trail one frame apart.
    * Once shown, keys move a cursor sprite through the 8-step selectAnim sequence, and a select
    * key, or the direct key of the current entry, sets chosen, which queues a screen or opens the
    * banner. Nothing is drawn or handled while GameData.isBlocked returns true.
    */
   private void paintMainMenu(Graphics g) {
      if(GameData.isBlocked()) {
         return;
      }
      // -1 means nothing was chosen this frame.
      int chosen = -1;
      if (this.itemsShown) {
         // While the banner is up, -7 closes it and the select keys queue state 123; all other
         // keys are ignored.
         if (this.showingBanner) {
            switch(Engine.keyCode) {
               case -7:
                  this.showingBanner = false;
                  break;
               case -6:
               case -5:
               case 53:
                  requestState(123);
            }
         } else {
            switch(Engine.keyCode) {
               case -6:
               case -5:
               case 53:
                  chosen = this.selectedItem;
                  this.cursorReady = true;
				  try {
						Engine.playSound(gameData.selectSound,false);
					} catch (Exception e) {
						System.out.println("SoundPlay error!!! @ create sound : 04");
						e.printStackTrace();
					}
                  break;
               case -2:
               case 56:
                  // A move is accepted only when cursorReady is set. The target index is computed
                  // now but applied at selectAnim step 4.
                  if (this.cursorReady) {
                     this.pendingIndex = Engine.stepForward(this.selectedItem, 5, true);
                     ++this.selectAnim;
                     this.cursorReady = false;
					try {
						Engine.playSound(gameData.moveSound,false);
					} catch (Exception e) {
						System.out.println("SoundPlay error!!! @ create sound : 03");
						e.printStackTrace();
					}
                  }
                  break;
               case -1:
               case 50:
                  if (this.cursorReady) {
                     this.pendingIndex = Engine.stepBack(this.selectedItem, 5, true);
                     ++this.selectAnim;
                     this.cursorReady = false;
					try {
						Engine.playSound(gameData.moveSound,false);
					} catch (Exception e) {
						System.out.println("SoundPlay error!!! @ create sound : 03");
						e.printStackTrace();
					}
                  }
                  break;
               case 65280:
               case 65281:
               case 65282:
               case 65283:
               case 65284:
                  // direct selection of one of the five items
                  if (this.cursorReady) {
                     // Key codes 65280 to 65284 map to entries 0 to 4. The code of the current
                     // entry selects it; any other code starts the cursor animation towards that
                     // entry.
                     this.pendingIndex = Engine.keyCode - 65280;
                     if (this.pendingIndex == this.selectedItem) {
                        chosen = this.selectedItem;
                        this.cursorReady = true;
					try {
						Engine.playSound(gameData.selectSound,false);
					} catch (Exception e) {
						System.out.println("SoundPlay error!!! @ create sound : 04");
						e.printStackTrace();
					}
                     } else {
                        ++this.selectAnim;
                        this.cursorReady = false;
					try {
						Engine.playSound(gameData.moveSound,false);
					} catch (Exception e) {
						System.out.println("SoundPlay error!!! @ create sound : 03");
						e.printStackTrace();
					}
                     }
                  }
            }
         }
      }

      // Entry 0 starts the game. Entry 1 goes to state 13 after releasing the overlay hook and
      // pausing the engine. Entry 2 opens the options screen at page 0, entry 3 goes to exit state
      // 125, and entry 4 sets view 0 and shows the banner.
      switch(chosen) {
         case 0:
            requestState(6);
            break;
         case 1:
            requestState(13);
            this.overlay.releaseOverlayHook();
            this.overlay.arrowPulse = 0;
            Engine.pauseEngine();
            break;
         case 2:
            requestState(3);
            this.layoutPhase = 0;
            this.menuSelection = 0;
            break;
         case 3:
            requestState(125);
            break;
         case 4:
            gameData.setView(0);
            this.showingBanner = true;
      }

      this.setBackgroundColor();
      if (this.itemsShown) {
         for (int i = 0; i < 5; ++i) {
            if (this.selectedItem == i) {
               // The selected entry wobbles over flipFrame 0..7. Frames 0, 1, 4 and 5 put it at
               // (88, savedY); frames 2 and 3 move it 2 left and 1 up each; frames 6 and 7 move it
               // 2 right and 1 up each.
               switch(this.flipFrame / 2) {
                  case 0:
                  case 2:
                     this.itemX[i] = 88;
                     this.itemY[i] = this.savedY;
                     break;
                  case 1:
                     this.itemX[i] -= 2;
                     this.itemY[i]--;
                     break;
                  case 3:
                     this.itemX[i] += 2;
                     this.itemY[i]--;
               }
            }
         }

         // Pre-increment followed by modulo keeps flipFrame in 0..7.
         this.flipFrame = ++this.flipFrame % 8;
      } else if (this.animTick == 0) {
         // At animTick 0, all entries start off-screen at x -88, with y = 20 + listOffsetY + 20 +
         // i * 35. With the default offset of -20 that gives 20, 55, 90, 125 and 160.
         for (int i = 0; i < 5; ++i) {
            this.itemX[i] = -88;
            this.itemY[i] = 20 + this.listOffsetY + 20 + i * 35;
         }
      } else {
         // Copying from the highest index down lets each entry take the previous entry's x from
         // the last frame.
         for (int i = 4; i > 0; --i) {
            this.itemX[i] = this.itemX[i - 1];
         }
      }

      // Entry 0 slides in as -88 + 88 * animTick / 5, reaching 0 at tick 5, 88 at tick 10 and 105
      // at tick 11. At tick 11 this phase ends and the flash sprite starts; the entry then steps
      // back to 71 for one frame and settles at 88.
      switch(this.animPhase) {
         case 0:
            this.itemX[0] = -88 + 88 * this.animTick / 5;
            if (this.animTick >= 11) {
               this.flashVisible = true;
               ++this.animPhase;
            }
            break;
         case 1:
            this.itemX[0] = 71;
            ++this.animPhase;
            break;
         case 2:
            this.itemX[0] = 88;
            // At tick 17 the list is marked shown. The selected entry's position is saved as the
            // base for the wobble and for the cursor sprite, which sits 12 pixels below it.
            if (this.animTick == 17) {
               this.itemsShown = true;
               this.flipFrame = 0;
               this.savedX = this.itemX[this.selectedItem];
               this.savedY = this.itemY[this.selectedItem];
               this.selectedY = this.savedY + 12;
               ++this.animPhase;
            }
      }

      ++this.animTick;

      // Masked to 0..3 here; the logo step below adds one more increment per frame.
      globalCounter = (globalCounter + 1) & 3;

      // Entries are drawn from 4 down to 0, so entry 0 ends up on top. Each gets plate frame 87
      // and then its label 19 pixels lower, with entry 3 using menuImage instead of a frame.
      for(int i = 4; i >= 0; --i) {
         gameData.guiPicFile.selectFrame(87);
         g.drawImage(gameData.guiPicFile.image, this.itemX[i], this.itemY[i], Graphics.TOP | Graphics.HCENTER);
         switch(i) {
            case 0:
               gameData.guiPicFile.selectFrame(94);
               break;
            case 1:
               gameData.guiPicFile.selectFrame(105);
               break;
            case 2:
               gameData.guiPicFile.selectFrame(116);
               break;
            case 3:
               gameData.guiPicFile.image = this.menuImage;
               break;
            case 4:
               gameData.guiPicFile.selectFrame(117);
         }

         g.drawImage(gameData.guiPicFile.image, this.itemX[i], this.itemY[i] + 19, Graphics.TOP | Graphics.HCENTER);
      }
      gameData.guiPicFile.selectFrame(6);
      // The title frame follows entry 0 during the slide-in and stays at x 88 once the list is
      // shown.
      g.drawImage(gameData.guiPicFile.image, this.itemsShown ? 88 : this.itemX[0], 20 + this.listOffsetY, Graphics.TOP | Graphics.HCENTER);
      // Flash sprite: frame 142 falls in at y 10 and then y 20, and frames 143 down to 140 play
      // over ticks 14 to 17. Once animTick passes 17, the flash ends and animTick goes back to 0.
      if (this.flashVisible) {
         if (this.animTick > 13) {
            if (this.animTick - 14 > 3) {
               gameData.enemyGroup.select(140);
            } else {
               gameData.enemyGroup.select(143 - (this.animTick - 14));
            }

            gameData.enemyGroup.draw(10, 32, 2, false);
            if (this.animTick > 17) {
               this.flashVisible = false;
               this.animTick = 0;
            }
         } else {
            gameData.enemyGroup.select(142);
            gameData.enemyGroup.draw(10, (this.animTick - 11) * 10, 2, false);
         }

      }
      if (this.itemsShown) {
         // Cursor sequence: steps 1 to 3 show frames 141, 142 and 143. Step 4 restores the old
         // entry's saved position and switches selectedItem to pendingIndex, which moves the
         // sprite to the new entry. Steps 5 to 8 play 142, 143, 142 and 141, and step 8 returns to
         // 0 with cursorReady true.
         switch(this.selectAnim) {
            case 0:
               gameData.enemyGroup.select(140);
               gameData.enemyGroup.draw(10, this.selectedY, 2, false);
               break;
            case 1:
            case 8:
               gameData.enemyGroup.select(141);
               gameData.enemyGroup.draw(10, this.selectedY, 2, false);
               if (this.selectAnim == 1) {
                  ++this.selectAnim;
               } else {
                  this.selectAnim = 0;
                  this.cursorReady = true;
               }
               break;
            case 2:
            case 7:
               gameData.enemyGroup.select(142);
               gameData.enemyGroup.draw(10, this.selectedY, 2, false);
               ++this.selectAnim;
               break;
            case 3:
            case 6:
               gameData.enemyGroup.select(143);
               gameData.enemyGroup.draw(10, this.selectedY, 2, false);
               ++this.selectAnim;
               break;
            case 4:
               gameData.enemyGroup.select(142);
               gameData.enemyGroup.draw(10, this.selectedY, 2, false);
               // Restoring the saved position undoes any wobble offset left on the entry being
               // left.
               this.itemX[this.selectedItem] = this.savedX;
               this.itemY[this.selectedItem] = this.savedY;
               this.selectedItem = this.pendingIndex;
               this.savedX = this.itemX[this.selectedItem];
               this.savedY = this.itemY[this.selectedItem];
               this.selectedY = this.savedY + 12;
               ++this.selectAnim;
               break;
            case 5:
               gameData.enemyGroup.select(142);
               gameData.enemyGroup.draw(10, this.selectedY, 2, false);
               ++this.selectAnim;
         }

      }

      if (this.logoImage != null) {
         // Draws a 22 by 10 region of the logo beside entry 3, at source y (globalCounter % 5) / 3
         // * 10. Starting from 0, the two increments per frame give counter values 1, 3, 1, 3
         // here, so the source row flips between 0 and 10 every frame.
         Engine.drawRegion(this.logoImage, this.itemX[3] + 42, this.itemY[3] + 22, 0, (globalCounter % 5) / 3 * 10, 22, 10);
         ++globalCounter;
      }

      // Frame 91 is drawn at the bottom centre (anchor 33 is BOTTOM | HCENTER) when the map data
      // is unlicensed or a trial.
      if (!MapData.licensed || MapData.trial) {
        gameData.guiPicFile.selectFrame(91);
          Engine.canvas.drawImage(gameData.guiPicFile.image, 88, 215, 33);
      }
   }

   /**
    * Restarts the slide-in from the beginning on the next paint; selectAnim and selectedItem are
    * left as they are.
    */
   public void resetAnimation() {
      this.animPhase = 0;
      this.animTick = 0;
      this.itemsShown = false;
   }

   /**
    * Draws guiGroup frames 0 and 2 as a mirrored pair, the right one at 176 - x - width. On one
    * call in four (layoutPhase 3), both move 2 pixels outward; layoutPhase advances once per call.
    */
   public void drawAnimatedSprites(int x, int y) {
     if(GameData.isBlocked()) {
         return;
      }

      if(this.layoutPhase == 3) {
         gameData.guiGroup.select(0);
         gameData.guiGroup.draw(x - 3, y, 0, false);
         gameData.guiGroup.select(2);
         gameData.guiGroup.draw(176 - x + 2 - gameData.guiGroup.width(), y, 0, false);
      } else {
         gameData.guiGroup.select(0);
         gameData.guiGroup.draw(x - 1, y, 0, false);
         gameData.guiGroup.select(2);
         gameData.guiGroup.draw(176 - x - gameData.guiGroup.width(), y, 0, false);
      }

      ++this.layoutPhase;
      this.layoutPhase %= 4;
   }

   /**
    * Black bars that close or open the screen. fadeStep 0 fills the screen, and steps 1 to 5 draw
    * top and bottom bars of 110 * (6 - step) / 6 pixels (91 at step 1, 18 at step 5); other values
    * draw nothing. Direction 0 counts down and sets fadeDone after the fully black frame;
    * direction 1 counts up and ends after step 5.
    */
   public void drawFadeTransition(Graphics g, int direction) {
      g.setColor(0);
      switch(this.fadeStep) {
         case 0:
            g.fillRect(0, 0, 176, 220);
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            g.fillRect(0, 0, 176, 110 * (6 - this.fadeStep) / 6);
            g.fillRect(0, 220 - 110 * (6 - this.fadeStep) / 6, 176, 110 * (6 - this.fadeStep) / 6);
            break;
         default:
            break;
      }

      switch(direction) {
         case 0:
            --this.fadeStep;
            if(this.fadeStep < 0) {
               this.pendingTransition = -1;
               this.fadeDone = true;
            }
            break;
         case 1:
            ++this.fadeStep;
            if(this.fadeStep > 5) {
               this.pendingTransition = -1;
            }
      }

   }

   /**
    * Clears fadeDone, which drawFadeTransition only ever sets.
    */
   public void clearFadeDone() {
      this.fadeDone = false;
   }

   public void setBackgroundColor() {
      Engine.setDrawColor(7847675);
   }

   /**
    * Same footer frame as the main menu, drawn after the background colour.
    */
   public void drawFooter() {
      this.setBackgroundColor();
     if (!MapData.licensed || MapData.trial) {
          gameData.guiPicFile.selectFrame(91);
          Engine.canvas.drawImage(gameData.guiPicFile.image, 88, 215, 33);
      }
   }

   public void paintOverlay(Graphics g) {
   }

   // Splits text at breakChar or '\n', and wherever a line grows wider than maxWidth.
   public static String[] wrapText(String text, char breakChar, int maxWidth) {
      // Break characters are dropped. A width overflow starts the next line with the overflowing
      // character, whose width seeds that line. With '|', "ab|c" gives "ab" and "c"; a text ending
      // in the break character yields a final empty string, and an empty text yields one empty
      // string.
      int lineStart = 0;
      int lineWidth = 0;
      int textLen = text.length();
      if(lineBuffer == null) {
         lineBuffer = new Vector();
      }

      lineBuffer.removeAllElements();

      int i = 0;
      while (i < textLen) {
         char ch = text.charAt(i);
         lineWidth += Engine.menuFont.charWidth(ch);
         if(ch == breakChar || ch == '\n') {
            lineBuffer.addElement(text.substring(lineStart, i));
            lineWidth = 0;
            ++i;
            lineStart = i;
         } else if(lineWidth > maxWidth) {
            lineBuffer.addElement(text.substring(lineStart, i));
            lineWidth = Engine.menuFont.charWidth(ch);
            lineStart = i++;
         } else {
            ++i;
         }
      }

      // The text after the last break is added even when it is empty.
      lineBuffer.addElement(text.substring(lineStart, i));
      int count = lineBuffer.size();
      String[] result = new String[count];

      for(int j = 0; j < count; ++j) {
         result[j] = (String)lineBuffer.elementAt(j);
      }

      // The static buffer is emptied and released after copying, and System.gc is requested, so
      // each call starts with a new Vector.
      lineBuffer.removeAllElements();
      lineBuffer = null;
      System.gc();
      return result;
   }

   /**
    * Sets the starting step for drawFadeTransition: mode 0 starts at 5 for a closing fade and mode
    * 1 at 0 for an opening one. Any other mode keeps the current step.
    */
   public void setTransition(int mode) {
      this.pendingTransition = mode;
      switch(mode) {
         case 0:
            this.fadeStep = 5;
            break;
         case 1:
            this.fadeStep = 0;
      }

   }

   /**
    * Only command 2 has an effect, starting the game through gameData; it falls through into
    * default, which returns.
    */
   public static void handleCommand(int command) {
      switch(command) {
         case 2:
            gameData.startGame();
         default:
            return;
      }
   }

   // Draws text split by the line lengths stored in textWrap, 18 pixels per line.
   public void drawWrappedText(Graphics g, String text, int x, int startY, int anchor) {
      // Line l starts at the sum of the stored lengths textWrap[1] to textWrap[l], and the last
      // line runs to the end of the text. End positions are clamped to the text length, and empty
      // ranges are skipped.
      g.setFont(Engine.menuFont);
      g.setColor(16777215);
      int lineStart = 0;

      for(int line = 0; line < this.textWrap[0]; ++line) {
         if(line == 0) {
            lineStart = 0;
         } else {
            lineStart += this.textWrap[line];
         }

         int lineEnd;
         if(line + 1 >= this.textWrap[0]) {
            lineEnd = text.length();
         } else {
            lineEnd = lineStart + this.textWrap[line + 1];
         }

         if(lineEnd >= text.length()) {
            lineEnd = text.length();
         }

         if(lineStart < lineEnd) {
            g.drawString(text.substring(lineStart, lineEnd), x, startY + line * 18, anchor);
         }
      }
   }

    // Result: [0] = number of lines, [1..] = character count of each line.
    public byte[] computeLineBreaks(String text, int maxWidth, int segmentStep) {
      // Each line first takes segmentStep characters without measuring, then grows one character
      // at a time while the longer substring still fits in maxWidth. Every line but the last has
      // at least segmentStep characters, so textLength / segmentStep + 2 slots hold the count and
      // all the lengths. Example with 12-pixel glyphs, maxWidth 166 and step 7: 13 characters
      // measure 156 and 14 would measure 168, so each line holds 13.
      int textLength = text.length();
      int step = segmentStep;
      int lineStart = 0;
      int lineIndex = 0;
      byte[] breakPositions = new byte[(textLength / segmentStep) + 2];

      while(true) {
         while(textLength > lineStart + step && Engine.menuFont.substringWidth(text, lineStart, step + 1) <= maxWidth) {
            ++step;
         }

         ++lineIndex;
         // The remaining length is written first, as if this were the last line, and is
         // overwritten with step below when more text follows.
         breakPositions[lineIndex] = (byte)(textLength - lineStart);

         if(textLength <= lineStart + step) {
            break;
         }

         breakPositions[lineIndex] = (byte)step;
         lineStart += step;
         step = segmentStep;
      }

      // Counts are stored as bytes, so the line count and each line length must stay at most 127.
      breakPositions[0] = (byte)lineIndex;
      return breakPositions;
   }

   /**
    * Shows the payment result using the layout made when state 66 was entered. When
    * PaymentSession.alreadyPaid is set, only the left label is shown and key -7 does nothing;
    * otherwise -7 calls Engine.goBack.
    */
   private void paintPayment(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(16777215);
      this.drawWrappedText(g, this.paymentSession.getResult(), 88, 90, 17);
      if(PaymentSession.alreadyPaid) {
         drawSoftkeyLeft("\u7ee7\u7eed", 16777215);
      } else {
         drawSoftkeyLeft("\u8fd4\u56de", 16777215);
         drawSoftkeyRight("\u9000\u51fa", 16777215);
      }

      switch(this.engine.keyCode) {
         case -7:
            if(!PaymentSession.alreadyPaid) {
               Engine.goBack();
            }
         default:
      }
   }

   /**
    * Shows a label above the screen centre (anchor 17 is TOP | HCENTER) and up to five dots below
    * it. loadingTick runs 0..29, and loadingTick / 5 dots are drawn 8 pixels apart starting at x
    * 71, so tick 12 gives dots at x 71 and 79.
    */
   private void paintActivation(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(16777215);
      String label = "\u6fc0\u6d3b\u4e2d";
      Engine.menuFont.stringWidth(label);
      int fontHeight = Engine.menuFont.getHeight();
      int x = 88;
      int y = 110 - fontHeight;
      g.drawString(label, x, y, 17);
      this.loadingTick = ++this.loadingTick % 30;
      int dotStep = 8;

      for(int i = 0; i < this.loadingTick / 5; ++i) {
         g.fillRect(x - 1 - 2 * dotStep + i * dotStep, y + fontHeight + 5, 2, 2);
      }

   }

   /**
    * Shows the wrapped activation text in 18-pixel lines. The text scrolls when (lines + 1) * 18
    * exceeds 220, which happens from 12 lines on; it is then clipped to a 180-pixel window
    * starting at y 18 (184 rounded down to whole lines), with arrows when text is hidden above or
    * below. Shorter text is drawn from y 110 - lines / 2 * 18. Key -6 turns sound off and queues
    * activation state 65, -7 goes back, and up and down scroll by one line.
    */
   private void paintActivating(Graphics g) {
      int lineCount = this.textWrap[0];
      int elemHeight = 18;
      int textHeight = (lineCount + 1) * elemHeight;
      int viewHeight = 184;
      int visibleHeight = viewHeight - viewHeight % elemHeight;
      boolean scrolling = textHeight > 220;
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(16777215);
      if(!scrolling) {
         this.drawWrappedText(g, this.activationText, 88, 110 - lineCount / 2 * elemHeight, 17);
      } else {
         g.setClip(0, elemHeight, 176, visibleHeight);
         this.drawWrappedText(g, this.activationText, 88, elemHeight + this.textScrollY, 17);
         g.setClip(0, 0, 176, 220);
         if(this.textScrollY < 0) {
            g.fillTriangle(88, 2, 82, 6, 94, 6);
         }

         if(this.textScrollY > visibleHeight - lineCount * elemHeight) {
            g.fillTriangle(88, 220 - 2, 82, 220 - 6, 94, 220 - 6);
         }
      }

      drawSoftkeyLeft("\u6fc0\u6d3b", 16777215);
      drawSoftkeyRight("\u9000\u51fa", 16777215);
      switch(this.engine.keyCode) {
         case -7:
            Engine.goBack();
            break;
         case -6:
            Engine.setSoundEnabled(false);
            requestState(65);
            break;
         case -2:
         case 56:
            this.textScrollY -= elemHeight;
            // Scrolling stops when the last line reaches the bottom of the window; with 14 lines
            // the lowest value is 180 - 252 = -72.
            if(this.textScrollY < visibleHeight - lineCount * elemHeight) {
               this.textScrollY = visibleHeight - lineCount * elemHeight;
            }
            break;
         case -1:
         case 50:
            this.textScrollY += elemHeight;
            if(this.textScrollY > 0) {
               this.textScrollY = 0;
            }
         default:
            break;
      }

   }

   /**
    * Passes a request to STA.instance.platformRequest and then calls notifyDestroyed. A failing
    * request is ignored, so the exit still happens.
    */
   private void exitToPortal() {
      try {
       STA.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
      } catch (Exception e) {
      }

        STA.instance.notifyDestroyed();
   }

   private void paintBlank(Graphics g) {
   }

    /**
     * Shows the last image if it loaded, plus two fixed lines of text and a site string. A line
     * longer than charsPerLine is split after four characters: the first part is bottom-anchored
     * above the line's y and the rest starts 4 pixels below it. Key -7 goes back, and the select
     * keys go to exit state 125.
     */
    public void paintAdvertisement(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      if (this.lastImage != null) {
         g.drawImage(this.lastImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(16777215);
      String headline = "更多精彩游戏";
      String subline = "尽在游戏频道";
      g.drawString("wap.games.example", 88, 111, Graphics.TOP | Graphics.HCENTER);
      if (subline.length() > charsPerLine) {
         g.drawString(subline.substring(0, 4), 88, 90, Graphics.BOTTOM | Graphics.HCENTER);
         g.drawString(subline.substring(4, subline.length()), 88, 90 + 4, Graphics.TOP | Graphics.HCENTER);
      } else {
         g.drawString(subline, 88, 83, Graphics.TOP | Graphics.HCENTER);
      }

      if (headline.length() > charsPerLine) {
         g.drawString(headline.substring(0, 4), 88, 72, Graphics.BOTTOM | Graphics.HCENTER);
         g.drawString(headline.substring(4, headline.length()), 88, 72 + 4, Graphics.TOP | Graphics.HCENTER);
      } else {
         g.drawString(headline, 88, 72 - 7, Graphics.TOP | Graphics.HCENTER);
      }

      drawSoftkeyLeft("确认", 16777215);
      drawSoftkeyRight("退出", 16777215);
      switch(this.engine.keyCode) {
         case -7:
            Engine.goBack();
            break;
         case -6:
         case -5:
         case 53:
            requestState(125);
            break;
         default:
      }

   }

   static {
      // Font.getFont with face 0 and style 0 gives the plain system face; sizes 8, 0 and 16 are
      // MIDP's small, medium and large.
      smallFont = Font.getFont(0, 0, 8);
      mediumFont = Font.getFont(0, 0, 0);
      largeFont = Font.getFont(0, 0, 16);
   }
}
