/*
 * Draws and handles input for a set of GameScreen states: the splash (state 1), the sound-on
 * prompt (4), the loading screen (5) and the sound setting page (13). updateScreen chooses the
 * routine from GameScreen.state, initLoad prepares state 5, and releaseResources frees what the
 * previous state used. Loading starts at beginGameLoad and goes through drawLoading to
 * updateProgress, which raises the static progress counter and starts LoadTask threads. When
 * progress reaches 120 it requests state 1. The GameScreen reference, the loader pack and the
 * progress and load flags are static, so every instance shares them.
 */
package game;

import com.dralatec.bin.ImagePack;
import com.dralatec.map.MapState;
import com.dralatec.pub.LoadTask;
import com.dralatec.pub.Log;
import com.dralatec.pub.MainCanvas;
import com.dralatec.pub.Sound;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoundMenu {

   /**
    * Static and assigned by every constructor, so the most recently built instance decides which
    * GameScreen the static methods use.
    */
   private static GameScreen game;
   private static ImagePack loader = null;
   private Image picture;
   private int offsetX;
   private int offsetY;
   private int selectedIndex;
   private int shiftK;
   private int shiftL;
   private int shiftM;
   private int centerX;
   private int centerY;
   private int soundOn;
   private int shiftQ;
   private int shiftR;
   private int shiftS;
   private static int loadTick;
   private static int animFrame;
   private int phaseTick;
   private int phase;
   /**
    * Read by runLoadStep to pick a path. beginGameLoad sets it to -1 and updateProgress sets it to
    * -100 when loading ends.
    */
   public static int loadState;
   private int[] palette;
   private int[] palette2;
   private int[] paletteTable;
   // packed offsets: x in the low 16 bits, y in the high 16 bits
   private int[] frameOffsets;
   private int baseValue;
   public static String statusText;
   private int elapsedA;
   private int elapsedB;
   private int elapsedC;
   private int elapsedD;
   private int blinkTimer;
   private int[] widths;
   private int[] positions;
   private boolean soundEnabled;
   private boolean musicEnabled;
   private boolean paused;
   private boolean loaded;
   public int volumeLevel;
   public int animStep;
   private int[] zeroOffsets;
   private int[] selectionOffsets;
   private static int loadTarget;
   /**
    * Cleared when startLoadThread starts a task and set again by stopLoadThread. While it is
    * false, updateProgress holds progress at an odd value.
    */
   private static boolean loadDone;
   private static LoadTask loadThread;
   private static int progress;

   /**
    * centerX 64 and centerY 80 are half of the 128x160 area that drawPause fills, so centred
    * drawing uses the middle of the screen. offsetY copies offsetX, so the corner icons sit 5
    * pixels in from both edges.
    */
   public SoundMenu(GameScreen game) {
      this.offsetX = 5;
      this.offsetY = this.offsetX;
      this.selectedIndex = -1;
      this.shiftK = -7;
      this.shiftL = -1;
      this.shiftM = -38;
      this.centerX = 64;
      this.centerY = 80;
      this.soundOn = 55;
      this.shiftQ = -130;
      this.shiftR = 0;
      this.shiftS = 3;
      this.phaseTick = 0;
      this.phase = 0;
      this.palette = new int[]{5898289, 2293861, 1835040, 4259920};
      this.palette2 = new int[]{5374004, 2424927, 2293796, 4259913};
      this.paletteTable = new int[]{360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575};
      this.frameOffsets = new int[]{3801145, 3932220, 5111869, 2752585, 2490440};
      this.baseValue = 12816;
      this.widths = new int[]{158, 158, 174, 156, 138, 145, 152, 136, 118, 90};
      this.positions = new int[]{200, 200, 212, 238, 252, 260, 265, 280, 285, 300};
      this.soundEnabled = false;
      this.musicEnabled = false;
      this.paused = false;
      this.loaded = false;
      this.zeroOffsets = new int[]{0, 0, -1};
      this.selectionOffsets = new int[]{-34, 6, -7};
      SoundMenu.game = game;
   }

   /**
    * Acts only for state 5; case 5 falls through into the empty case 4/default. A failed pack load
    * is ignored, so loader may be left unloaded.
    */
   public void initLoad() {
      switch(GameScreen.state) {
      case 5:
         this.phaseTick = 0;
         this.phase = 1;

         try {
            loader = new ImagePack("load", 6, 5);
            loader.load();
         } catch (Exception ex) {
            ;
         }

         // Starting phaseTick at -2 makes drawLoading clear the screen to black for two frames
         // before drawing the bar.
         this.phaseTick = -2;
         // -1 is odd, so the first even frame in updateProgress starts no thread and only checks
         // loadDone.
         progress = -1;
      case 4:
      default:
      }
   }

   /**
    * Per-frame dispatch. States not listed here draw nothing from this class.
    */
   public void updateScreen() {
      switch(GameScreen.state) {
      case 1:
         this.updateFrame();
         break;
      case 4:
         this.drawSoundPrompt(MainCanvas.graphics);
         break;
      case 5:
         this.drawLoading(MainCanvas.graphics);
         break;
      case 13:
         this.drawSoundSetting(MainCanvas.graphics);
         break;
      }

   }

   /**
    * Chooses cleanup from the state being left. Case 4 clears picture so drawSoundPrompt loads it
    * again next time, and case 5 drops the shared loader.
    */
   public void releaseResources() {
      switch(GameScreen.prevState) {
      case 0:
         try {
            // Checking only menuSound makes both sounds load once, together.
            if(game.gameData.menuSound == null) {
               game.gameData.menuSound = new Sound("03");
               game.gameData.menuConfirmSound = new Sound("04");
            }
         } catch (Exception ex) {
            System.out.println("Load sound for main menu error!!!");
            ex.printStackTrace();
         }

         game.gameData.splashPack.release();
         game.gameData.splashPack.dispose();
         game.gameData.splashPack = null;
         game.gameData.initMenu();
         System.gc();
         break;
      case 4:
         this.picture = null;
         break;
      case 5:
         loader.release();
         loader = null;
         System.gc();
      }

   }

   /**
    * Phase 0 plays a short intro animation from loader and phase 1 draws the progress bar.
    * initLoad sets phase 1, so when entered through it the intro is skipped.
    */
   private void drawLoading(Graphics g) {
      byte baseX = 2;
      byte baseY = 2;
      byte frameDelay = 3;
      if(this.phaseTick < 0) {
         MainCanvas.fillScreen(0);
         ++this.phaseTick;
      } else {
         if(this.phase == 0) {
            MainCanvas.fillScreen(0);
            // With frameDelay 3, the threshold is 8*3-2 = 22, so nothing but black is drawn for
            // phaseTick 0 to 21.
            if(this.phaseTick >= 8 * frameDelay - (frameDelay - 1)) {
               loader.selectFrame(0);
               // Each frameOffsets entry packs x in the low 16 bits and y in the high 16 bits;
               // 3801145 unpacks to x 57, y 58, which are added to baseX/baseY and drawn with
               // the anchor Graphics.VCENTER | Graphics.HCENTER.
               g.drawImage(loader.image, baseX + (this.frameOffsets[0] & '\uffff'), baseY + (this.frameOffsets[0] >> 16 & '\uffff'), Graphics.VCENTER | Graphics.HCENTER);
               // True only at phaseTick 22, where the white fill hides the frame just drawn and
               // gives a one-frame flash.
               if(this.phaseTick <= 8 * frameDelay - 2) {
                  MainCanvas.fillScreen(16777215);
               }

               if(this.phaseTick > 8 * frameDelay - 2) {
                  // The frame flips every frameDelay ticks. At phaseTick 24, 24/3 = 8 is even, so
                  // frame 5 is chosen and pack image 3 is drawn with frameOffsets[3].
                  int frame = this.phaseTick / frameDelay % 2 == 0?5:6;
                  loader.selectFrame(frame - 2);
                  g.drawImage(loader.image, baseX + (this.frameOffsets[frame - 2] & '\uffff'), baseY + (this.frameOffsets[frame - 2] >> 16 & '\uffff'), Graphics.VCENTER | Graphics.HCENTER);
                  loader.selectFrame(1);
                  g.drawImage(loader.image, baseX + (this.frameOffsets[1] & '\uffff'), baseY + (this.frameOffsets[1] >> 16 & '\uffff'), Graphics.VCENTER | Graphics.HCENTER);
                  loader.selectFrame(2);
                  g.drawImage(loader.image, baseX + (this.frameOffsets[2] & '\uffff'), baseY + (this.frameOffsets[2] >> 16 & '\uffff'), Graphics.VCENTER | Graphics.HCENTER);
               }
            }

            ++this.phaseTick;
            // The intro ends once phaseTick passes 36, and phase 1 starts from tick 0.
            if(this.phaseTick > 12 * frameDelay) {
               this.phaseTick = 0;
               this.phase = 1;
            }
         } else {
            int barWidth = 100;
            baseY += 134;
            byte barY = 120;
            MainCanvas.graphics.setColor(598825);
            // Because - binds before >>, this is (128-100)>>1 = 14, which centres the 100-pixel
            // bar.
            MainCanvas.graphics.fillRect(128 - barWidth >> 1, barY, barWidth, 4);
            MainCanvas.graphics.setColor(281460);
            MainCanvas.graphics.drawRect((128 - barWidth >> 1) - 1, barY - 1, barWidth + 2, 6);
            MainCanvas.graphics.setColor(3066306);
            // Clamped to 1..100, so the bar never draws empty and stays full while progress runs
            // on from 100 to 120.
            int percent = progress;
            if(percent <= 0) {
               percent = 1;
            }

            if(percent > 100) {
               percent = 100;
            }

            // Width scales with percent, so progress 50 gives 100*50/100 = 50 pixels.
            MainCanvas.graphics.fillRect(128 - barWidth >> 1, barY, barWidth * percent / 100, 5);
            MainCanvas.graphics.setColor(1278093);
            MainCanvas.graphics.fillRect(128 - barWidth >> 1, barY + 3, barWidth * percent / 100, 2);
            updateProgress();
         }

      }
   }

   /**
    * Blanks the whole 128x160 screen and centres the pause text at x 64.
    */
   public static void drawPause() {
      MainCanvas.graphics.setColor(0);
      MainCanvas.graphics.fillRect(0, 0, 128, 160);
      MainCanvas.graphics.setColor(16777215);
      MainCanvas.graphics.drawString("游戏暂停中...", 64, 74, Graphics.TOP | Graphics.HCENTER);
      GameScreen.drawLeftLabel("继续游戏", 1048575);
   }

   /**
    * blinkTimer is read after drawSplash has incremented it, so the move to state 0 happens on the
    * frame where it reaches 30, counted from resetTimers.
    */
   public void updateFrame() {
      boolean exit = false;
      this.drawSplash();
      if(this.blinkTimer == 30) {
         exit = true;
      }

      ++this.phase;
      if(exit) {
         game.requestState(0);
      }

   }

   public void drawSplash() {
      MainCanvas.fillScreen(16777215);
      game.prepareFrame();
      game.gameData.splashPack.selectFrame(0);
      MainCanvas.graphics.drawImage(game.gameData.splashPack.image, 64, 70, Graphics.VCENTER | Graphics.HCENTER);
      // Wraps the counter so it runs from 1 to 50.
      if(this.blinkTimer >= 50) {
         this.blinkTimer = 0;
      }

      ++this.blinkTimer;
   }

   public void resetTimers() {
      this.blinkTimer = 0;
      this.elapsedD = 0;
      this.elapsedC = 0;
      this.elapsedB = 0;
      this.elapsedA = 0;
   }

   /**
    * Keys are handled before drawing. -7 sets volume 0, while -6, -5 and 53 (the MIDP code for the
    * 5 key) set volume 90, and both go to state 1 with fresh timers.
    */
   private void drawSoundPrompt(Graphics g) {
      MainCanvas.fillScreen(0);
      switch(MainCanvas.keyCode) {
      case -7:
         MainCanvas.volume = 0;
         this.resetTimers();
         game.requestState(1);
         break;
      case -6:
      case -5:
      case 53:
         MainCanvas.volume = 90;
         this.resetTimers();
         game.requestState(1);
         break;
      default:
         break;
      }

      // The picture is loaded once, as frame 5 of the pack. The pack is released right away, and
      // only the selected image is kept.
      if(this.picture == null) {
         try {
            ImagePack pack = new ImagePack("load", 6, 0);
            pack.load();
            this.picture = pack.selectFrame(5);
            pack.release();
            pack = null;
            System.gc();
         } catch (Exception ex) {
            Log.info("err @ create sound pic : " + ex.getMessage());
         }
      }

      // Graphics.BOTTOM | Graphics.HCENTER puts the picture's bottom-centre at (centerX, centerY), so
      // the text drawn just below sits under it.
      g.drawImage(this.picture, this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(16777215);
      g.drawString("开启声音？", this.centerX, this.centerY + 5, Graphics.TOP | Graphics.HCENTER);
      GameScreen.drawLeftLabel("是", 16777215);
      game.drawRightLabel("否", 16777215);
   }

   /**
    * Loads the setting sound on first use, handles a key, then redraws the panel.
    */
   public void drawSoundSetting(Graphics g) {
      MainCanvas.fillScreen(16777215);
      if(game.gameData.settingSound == null) {
         try {
            game.gameData.settingSound = new Sound("02");
         } catch (Exception ex) {
            System.out.println("Load sound for setting error!!!");
            ex.printStackTrace();
         }
      }

      // -7 closes an open popup first and leaves for state 2 only when no popup is open.
      switch(MainCanvas.keyCode) {
      case -7:
         if(game.popupOpen) {
            game.popupOpen = false;
            game.gameData.closePopup();
         } else {
            game.requestState(2);
            game.resetAnim();
         }
         break;
      case -4:
      case 54:
         // Volume only moves between 0 and 90, so both directions toggle: 0+90 = 90, and 90+90 =
         // 180 wraps to 0. Likewise 90-90 = 0, and 0-90 = -90 wraps to 90.
         MainCanvas.volume = MainCanvas.volume + 90;
         if(MainCanvas.volume > 90) {
            MainCanvas.volume = 0;
         }

         updateVolumeLevel();

         try {
            MainCanvas.playSound(game.gameData.settingSound, false);
         } catch (Exception ex) {
            System.out.println("SoundPlay error!!! @ create sound : 02");
            ex.printStackTrace();
         }
         break;
      case -3:
      case 52:
         MainCanvas.volume = MainCanvas.volume - 90;
         if(MainCanvas.volume < 0) {
            MainCanvas.volume = 90;
         }

         updateVolumeLevel();

         try {
            MainCanvas.playSound(game.gameData.settingSound, false);
         } catch (Exception ex) {
            System.out.println("SoundPlay error!!! @ create sound : 02");
            ex.printStackTrace();
         }
      }

      game.setBgColor();
      game.gameData.uiPack.selectFrame(89);
      g.drawImage(game.gameData.uiPack.image, this.centerX, this.centerY - 10, Graphics.VCENTER | Graphics.HCENTER);
      byte textInset = 20;
      String onText = "开";
      String offText = "关";
      byte boxInset = 10;
      // The panel is drawn VCENTER at centerY-10, so subtracting half its height gives its top
      // edge, and the row below is placed from there.
      int boxY = this.centerY - 10 - (game.gameData.uiPack.image.getHeight() >> 1);
      int boxX = this.centerX - (game.gameData.uiPack.image.getWidth() >> 1);
      g.setColor(9126174);
      // The width 128 - 2*(boxX+10) mirrors the left inset on the right. For a 100-pixel-wide
      // panel, boxX is 14, so the bar spans x 24 to 104.
      g.fillRect(boxX + boxInset, boxY + 28, 128 - (boxX + boxInset) * 2, MainCanvas.fontHeight + 4);
      game.gameData.drawOutlinedText(g, "声音：", 5251084, 16775168, boxX + textInset, boxY + 30, Graphics.TOP | Graphics.LEFT);
      game.gameData.drawOutlinedText(g, MainCanvas.volume > 0?onText:offText, 5251084, 16775168, 128 - (boxX + textInset), boxY + 30, Graphics.TOP | Graphics.RIGHT);
      // On one frame of every four the arrows sit one pixel further out, which makes them pulse.
      if(this.animStep == 3) {
         game.gameData.drawOutlinedText(g, "<", 5251084, 16775168, 128 - (boxX + textInset) - MainCanvas.font.stringWidth(onText) - 3, boxY + 30, Graphics.TOP | Graphics.RIGHT);
         game.gameData.drawOutlinedText(g, ">", 5251084, 16775168, 128 - (boxX + textInset) + 3, boxY + 30, Graphics.TOP | Graphics.LEFT);
      } else {
         game.gameData.drawOutlinedText(g, "<", 5251084, 16775168, 128 - (boxX + textInset) - MainCanvas.font.stringWidth(onText) - 2, boxY + 30, Graphics.TOP | Graphics.RIGHT);
         game.gameData.drawOutlinedText(g, ">", 5251084, 16775168, 128 - (boxX + textInset) + 2, boxY + 30, Graphics.TOP | Graphics.LEFT);
      }

      ++this.animStep;
      this.animStep %= 4;
      this.drawIconRightBottom(g);
   }

   /**
    * Maps 30, 60 and 90 to levels 0, 1 and 2, and anything else, such as the 0 this file sets, to
    * -1.
    */
   public void updateVolumeLevel() {
      switch(MainCanvas.volume) {
      case 30:
         this.volumeLevel = 0;
         break;
      case 60:
         this.volumeLevel = 1;
         break;
      case 90:
         this.volumeLevel = 2;
         break;
      default:
         this.volumeLevel = -1;
      }

   }

   /**
    * Draws a highlight bar 94 pixels wide centred on centerX behind the selected entry.
    */
   public void drawMenu(Graphics g) {
      MainCanvas.fillScreen(16777215);
      game.setBgColor();
      game.gameData.uiPack.selectFrame(89);
      g.drawImage(game.gameData.uiPack.image, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
      // A started game with no active or unfinished map shows only entry 120, centred with a fixed
      // highlight at centerY-14. Otherwise both entries are drawn 20 pixels above and below the
      // centre.
      if(game.gameData.gameStarted) {
         if(MapState.active && !MapState.finished) {
            g.setColor(9126174);
            // selectionOffsets is indexed by game.tick, so game.tick must stay within 0..2 here.
            g.fillRect(this.centerX - 47, this.centerY + this.selectionOffsets[game.tick], 94, 28);
            game.gameData.uiPack.selectFrame(119);
            g.drawImage(game.gameData.uiPack.image, this.centerX, this.centerY - 20, Graphics.VCENTER | Graphics.HCENTER);
            game.gameData.uiPack.selectFrame(120);
            g.drawImage(game.gameData.uiPack.image, this.centerX, this.centerY + 20, Graphics.VCENTER | Graphics.HCENTER);
         } else {
            g.setColor(9126174);
            g.fillRect(this.centerX - 47, this.centerY - 14, 94, 28);
            game.gameData.uiPack.selectFrame(120);
            g.drawImage(game.gameData.uiPack.image, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
         }
      } else {
         g.setColor(9126174);
         g.fillRect(this.centerX - 47, this.centerY + this.selectionOffsets[game.tick], 94, 28);
         game.gameData.uiPack.selectFrame(119);
         g.drawImage(game.gameData.uiPack.image, this.centerX, this.centerY - 20, Graphics.VCENTER | Graphics.HCENTER);
         game.gameData.uiPack.selectFrame(120);
         g.drawImage(game.gameData.uiPack.image, this.centerX, this.centerY + 20, Graphics.VCENTER | Graphics.HCENTER);
      }

      this.drawIconRightBottom(g);
      if(game.gameData.tipVisible) {
         game.gameData.drawTip(g, "", true, true);
      }

      // animFrame is static and cycles 0 to 3.
      ++animFrame;
      animFrame %= 4;
   }

   /**
    * Each corner icon is anchored at its BOTTOM corner, offsetX and offsetY pixels in from the
    * 128x160 screen edges.
    */
   public void drawIconLeftBottom(Graphics g) {
      game.gameData.uiPack.selectFrame(43);
      g.drawImage(game.gameData.uiPack.image, this.offsetX, 160 - this.offsetY, Graphics.BOTTOM | Graphics.LEFT);
   }

   public void drawIconRightBottom(Graphics g) {
      Object released = null;
      // The right icon is skipped whenever GameSession reports it hidden.
      if(!GameSession.isRightIconHidden()) {
         game.gameData.uiPack.selectFrame(44);
         g.drawImage(game.gameData.uiPack.image, 128 - this.offsetX, 160 - this.offsetY, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   public void drawIconLeftMid(Graphics g) {
      game.gameData.uiPack.selectFrame(41);
      g.drawImage(game.gameData.uiPack.image, this.offsetX, 160 - this.offsetY, Graphics.BOTTOM | Graphics.LEFT);
   }

   public void drawIconRightMid(Graphics g) {
      game.gameData.uiPack.selectFrame(42);
      g.drawImage(game.gameData.uiPack.image, 128 - this.offsetX, 160 - this.offsetY, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Clears loadDone before the thread starts, so updateProgress stops advancing at the next odd
    * progress value until stopLoadThread sets it again.
    */
   public static synchronized void startLoadThread(int target) {
      loadTarget = target;
      loadDone = false;
      loadThread = new LoadTask();
      (new Thread(loadThread)).start();
   }

   /**
    * Sets loadDone, which lets updateProgress advance again, and resets loadTarget to -1.
    */
   public static synchronized void stopLoadThread() {
      loadDone = true;
      loadTarget = -1;
      loadThread = null;
   }

   /**
    * Any loadState of -1 or more, such as the -1 set by beginGameLoad, goes to GameScreen's
    * startLoadThread. After loading ends at -100, loadTarget is passed to dispatchAction instead.
    */
   public static final synchronized void runLoadStep() {
      if(loadState >= -1) {
         try {
            game.startLoadThread(loadTarget);
         } catch (Exception ex) {
            Log.info("loading err in loadByThread!!!" + ex.getMessage());
         }
      } else {
         GameScreen.dispatchAction(loadTarget);
      }

   }

   /**
    * Acts only on even frames. Since progress goes up by the odd step 5, its parity alternates:
    * -1, 4, 9, 14 and so on. Even values start a load thread, and odd values wait for loadDone.
    */
   private static void updateProgress() {
      if(GameScreen.frame % 2 == 0) {
         try {
            if(progress % 2 == 0) {
               startLoadThread(progress);
            } else if(!loadDone) {
               // Returning early skips the increment, so progress holds until the started thread
               // has been stopped.
               return;
            }
         } catch (Exception ex) {
            Log.error("loading err:", ex.getMessage());
         }
      }

      // At 120 it returns to state 1, resets the shared animation counters and sets loadState to
      // -100 for runLoadStep.
      if(progress >= 120) {
         game.requestState(1);
         loadTick = 0;
         animFrame = 0;
         loadState = -100;
      }

      if(GameScreen.frame % 2 == 0) {
         progress += 5;
      }

   }

   /**
    * Blanks the screen and enters state 5, setting loadState to -1 only if requestState does not
    * throw.
    */
   public static void beginGameLoad() {
      MainCanvas.fillScreen(0);

      try {
         game.requestState(5);
         loadState = -1;
      } catch (Exception ex) {
         Log.info("Loading Err @ " + loadState);
         Log.trace(ex);
      }

   }

   static {
      loadState = 0;
      statusText = "";
      loadTick = 0;
      animFrame = 0;
      loadTarget = 0;
      // Starting true means the first odd progress value, -1, does not block updateProgress.
      loadDone = true;
      progress = 0;
   }

}
