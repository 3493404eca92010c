/*
 * Drives the game as a full-screen canvas. run() requests a repaint about every 70 ms until stop()
 * sets the exit flag, then calls notifyDestroyed on STA.instance. paint() sends each frame to one
 * of four places, chosen by the paused, focused and loading flags and the load state: the pause
 * screen, the controller's pause handler, the loader, or the controller's normal paint. Key
 * callbacks store codes in static fields that paint consumes once per frame, resetting them to the
 * noKey sentinel. Static helpers share the frame's Graphics for drawing, track one current sound,
 * give degree-based sine and cosine from a loaded table, and read and write a 59-byte save block
 * held in a record store.
 */
package com.dralatec.pub;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;
import game.GameController;
import game.STA;
import game.SoundSettingScreen;

public class GameScreen extends FullCanvas implements Runnable {
   private Image bufferImage;
   private Graphics bufferGraphics;
   private Graphics backGraphics;
   public static Font defaultFont;
   public static int fontHeight;
   private static GameController controller;
   public static int screenWidth;
   public static int screenHeight;
   public static int previousKey;
   public static int heldKey;
   public static int releasedKey;
   /**
    * Code of the latest press; each paint copies it into previousKey and clears it, so a press is
    * seen for exactly one frame.
    */
   private static int pendingKey;
   /**
    * Sentinel meaning "no key"; set in the static block so it is ready before the constructor
    * copies it into the key fields.
    */
   private static int noKey;
   public static int idleFrames;
   /**
    * Forty slots that resetState fills with noKey.
    */
   private static int[] pendingSlots;
   private static boolean exitRequested;
   public static int sceneTimer;
   public static int sceneFlag;
   public static Graphics screenGraphics;
   private static boolean paused;
   private static boolean focused;
   private static boolean loading;
   public static DirectGraphics directGraphics;
   public static SoundPlayer currentSound;
   private static boolean soundLooping;
   public static int soundLevel;
   private static Random rng;
   public static boolean cheatEnabled;
   public static boolean infiniteLives;
   /**
    * Holds 91 entries for 0 to 90 degrees; sine and cosine fold every quadrant back onto this
    * range.
    */
   private static int[] sineTable;
   /**
    * Holds 90 loaded values plus Integer.MAX_VALUE at index 90 as an end sentinel.
    */
   private static int[] arcTable;
   /**
    * Holds 59 bytes. Null until loadRecords runs, so every save accessor needs that call first.
    */
   private static byte[] saveData;
   public static int tickCount;

   public GameScreen() {
      this.bufferImage = null;
      this.bufferGraphics = null;
      this.backGraphics = null;
      controller = new GameController(this);
      previousKey = noKey;
      heldKey = noKey;
      releasedKey = noKey;
      pendingKey = noKey;
      idleFrames = 0;
      exitRequested = false;
      rng = new Random(GameCanvas.readClock());
      setActive(true);
      screenWidth = getWidth();
      screenHeight = getHeight();
   }

   public static void resetState() {
      for(int i = 0; i < 40; ++i) {
         pendingSlots[i] = noKey;
      }

      heldKey = noKey;
      previousKey = noKey;
      sceneFlag = 0;
      sceneTimer = 0;
   }

   public static void stop() {
      exitRequested = true;
   }

   /**
    * Sets each frame's deadline before repainting and busy-yields until it passes; repaint only
    * queues a paint, so frame pacing comes from this wait alone. An exception leaves the loop
    * silently, but notifyDestroyed still runs. Nothing runs unless GameCanvas.checkEntry9() is
    * false.
    */
   public synchronized void run() {
      Object spare = null;
      if(!GameCanvas.checkEntry9()) {
         try {
            while(!exitRequested) {
               Object spareFrame = null;
               long spareTime = 0L;
               Object spareRef = null;
               long frameEnd = GameCanvas.readClock() + 70L;
               this.repaint();

               // Wait out the rest of the 70 ms frame
               while(frameEnd > GameCanvas.readClock()) {
                  Thread.yield();
               }
            }
         } catch (Exception e) {
            ;
         }

         STA.instance.notifyDestroyed();
      }
   }

   public void showNotify() {
      Object spare = null;
      if(!GameCanvas.checkEntry9()) {
         // Clearing the cached graphics makes the next paint adopt its new Graphics and rebuild
         // the DirectGraphics wrapper from it.
         screenGraphics = null;
         directGraphics = null;
      }
   }

   /**
    * Clears the pause flag and lets the controller update its state. setActive calls this when the
    * canvas was paused.
    */
   protected static void resume() {
      paused = false;
      if(controller != null) {
         controller.updateState();
      }

   }

   public static void setActive(boolean active) {
      focused = active;
      if(paused) {
         resume();
      }

   }

   /**
    * Pausing stops any sound, so the current sound is null after the canvas is shown again.
    */
   public void hideNotify() {
      paused = true;
      stopSound();
      if(controller != null) {
         controller.initDisplay();
      }
   }

   protected void keyPressed(int keyCode) {
      pendingKey = keyCode;
      heldKey = keyCode;
      idleFrames = 0;
      controller.onKeyPressed(keyCode);
   }

   protected void keyReleased(int keyCode) {
      releasedKey = keyCode;
      controller.onKeyReleased(keyCode);
   }

   private void prepareFrame() {
   }

   private void finishFrame() {
   }

   /**
    * Caches g for the static drawing helpers. The clip is a fixed 176 by 208 area, whatever the
    * canvas size.
    */
   public void paint(Graphics g) {
      if(screenGraphics == null) {
         screenGraphics = g;
      }

      if(directGraphics == null) {
         directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
      }

      this.prepareFrame();
      screenGraphics.setClip(0, 0, 176, 208);
      screenGraphics.setFont(defaultFont);
      if(paused && focused) {
         SoundSettingScreen.drawPauseScreen();
         // While paused, key code -6 resumes. The key fields are all cleared afterwards, so input
         // during the pause never reaches the game.
         if(pendingKey == -6) {
            resume();
         }

         pendingKey = noKey;
         releasedKey = noKey;
         heldKey = noKey;
         this.finishFrame();
      } else if(loading) {
         previousKey = pendingKey;
         pendingKey = noKey;
         controller.onPause();
         ++idleFrames;
         // A release clears heldKey only after this frame has seen the press. A press and release
         // between two frames still shows up once in previousKey.
         if(releasedKey != noKey) {
            releasedKey = noKey;
            heldKey = noKey;
         }

         this.finishFrame();
      } else {
         // A negative load state means loading is finished and a normal frame is drawn. Otherwise
         // each frame advances loading one step and logs any failure together with the state.
         if(SoundSettingScreen.loadState < 0) {
            controller.enterState();
            previousKey = pendingKey;
            pendingKey = noKey;
            controller.paint(screenGraphics);
            ++idleFrames;
            if(releasedKey != noKey) {
               releasedKey = noKey;
               heldKey = noKey;
            }
         } else {
            previousKey = pendingKey;
            pendingKey = noKey;

            try {
               SoundSettingScreen.enterLoadState();
            } catch (Exception e) {
               Logger.logMessage("Loading Err @ " + SoundSettingScreen.loadState);
               Logger.logException(e);
            }

            if(releasedKey != noKey) {
               releasedKey = noKey;
               heldKey = noKey;
            }
         }

         this.finishFrame();
         // Only this branch drops the cached Graphics, so the next paint takes whatever Graphics
         // it is given.
         screenGraphics = null;
      }
   }

   public static void fillScreen(int color) {
      screenGraphics.setColor(color);
      screenGraphics.fillRect(0, 0, 176, 208);
   }

   /**
    * Offsets the whole image so that (srcX, srcY) lands on (x, y), then clips to width by height.
    * For example, with srcX 16 and x 10 the image is drawn at -6, so its column 16 appears at 10.
    * The full clip is restored afterwards.
    */
   public static void drawClippedImage(Image image, int x, int y, int srcX, int srcY, int width, int height) {
      screenGraphics.setClip(x, y, width, height);
      screenGraphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setClip(0, 0, 176, 208);
   }

   public static void drawRotatedImage(Image image, int x, int y, int anchor, int transform) {
      if(transform == 0) {
         screenGraphics.drawImage(image, x, y, anchor);
      } else {
         // Packed nibble table: low two bits give the quarter turns, bit 2 the horizontal flip
         int nokiaTransform = 1362568288 >> (transform << 2) & 15;
         // Bit 2 shifted left by 11 gives 8192, DirectGraphics.FLIP_HORIZONTAL. The two low bits
         // become degrees, so 2 gives 180.
         directGraphics.drawImage(image, x, y, anchor, ((nokiaTransform & 4) << 11) + (nokiaTransform & 3) * 90);
      }

   }

   public static void drawImage(Image image, int x, int y, int transform) {
      drawRotatedImage(image, x, y, Graphics.TOP | Graphics.LEFT, transform);
   }

   /**
    * Does nothing when soundLevel is 0. Any current sound is stopped first, and the player becomes
    * current only if it prepares and starts looping. Exceptions are swallowed and leave no current
    * sound.
    */
   public static void playMusic(SoundPlayer player) {
      if(soundLevel != 0) {
         stopSound();

         try {
            if(player == null) {
               return;
            }

            if(!player.prepare()) {
               return;
            }

            if(player.playLooped()) {
               currentSound = player;
               soundLooping = true;
            }
         } catch (Exception e) {
            ;
         }
      }

   }

   public static void playSound(SoundPlayer player, boolean keepPlaying) {
      if(soundLevel != 0) {
         // With keepPlaying true and a current sound that still has a player, the new sound is
         // dropped and the current one carries on.
         if(!keepPlaying || currentSound == null || currentSound.player == null) {
            stopSound();

            try {
               if(player == null) {
                  return;
               }

               if(!player.prepare()) {
                  return;
               }

               if(player.playOnce()) {
                  currentSound = player;
               }
            } catch (Exception e) {
               ;
            }

         }
      }
   }

   public static void stopSound() {
      if(currentSound != null) {
         try {
            currentSound.stopPlayback();
         } catch (Exception e) {
            ;
         }

         currentSound = null;
      }

      soundLooping = false;
   }

   /**
    * Reads big-endian unsigned shorts in a fixed order, first the sine table and then the arc
    * table. The stream must hold at least 181 shorts, or readUnsignedShort throws and the
    * exception passes to the caller.
    */
   public static void loadTriangleTables(DataInputStream stream) throws Exception {
      sineTable = new int[91];
      arcTable = new int[91];

      for(int i = 0; i < 91; ++i) {
         sineTable[i] = stream.readUnsignedShort();
      }

      for(int i = 0; i < 90; ++i) {
         arcTable[i] = stream.readUnsignedShort();
      }

      arcTable[90] = Integer.MAX_VALUE;
      Logger.logPair("Load", "Triangle Table End");
   }

   /**
    * Maps any angle into 0 to 359. For example, -450 becomes -90, then 270, and 725 becomes 5.
    */
   public static int normalizeAngle(int angle) {
      while(angle < 0) {
         angle += 360;
      }

      return angle % 360;
   }

   /**
    * Expects 0 to 359. For example, 200 is in quadrant 2 and gives -sineTable[20]. An angle of 360
    * or more returns 0. A negative angle above -90 still divides to 0 and indexes out of range, so
    * callers normalize first.
    */
   public static int sine(int angle) {
      switch(angle / 90) {
      case 0:
         return sineTable[angle];
      case 1:
         return sineTable[180 - angle];
      case 2:
         return -sineTable[angle - 180];
      case 3:
         return -sineTable[360 - angle];
      default:
         return 0;
      }
   }

   /**
    * Shifts the same table by 90 degrees. For example, 100 gives -sineTable[10].
    */
   public static int cosine(int angle) {
      switch(angle / 90) {
      case 0:
         return sineTable[90 - angle];
      case 1:
         return -sineTable[angle - 90];
      case 2:
         return -sineTable[270 - angle];
      case 3:
         return sineTable[angle - 270];
      default:
         return 0;
      }
   }

   /**
    * With count 5 and index 4, the result is 0 when wrap is set and 4 when it is not.
    * previousIndex mirrors this at 0.
    */
   public static int nextIndex(int index, int count, boolean wrap) {
      ++index;
      if(index >= count) {
         index = wrap?0:count - 1;
      }

      return index;
   }

   public static int previousIndex(int index, int count, boolean wrap) {
      --index;
      if(index < 0) {
         index = wrap?count - 1:0;
      }

      return index;
   }

   public static void saveRecords() {
      Logger.logMessage("RMS ---- SaveFile ");

      try {
         RecordStore store = RecordStore.openRecordStore("SuperIsland_v1", true);
         if(store == null) {
            return;
         }

         // Overwrites record 1, which loadRecords creates on first run. Calling this before
         // loadRecords fails on the null array, and the exception is only logged.
         store.setRecord(1, saveData, 0, saveData.length);
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         Logger.logException(e);
      }

      Logger.logMessage("RMS ---- SaveFile END");
   }

   public static void loadRecords() {
      Logger.logMessage("RMS ---- LoadData");

      try {
         RecordStore store = RecordStore.openRecordStore("SuperIsland_v1", true);
         if(store == null) {
            return;
         }

         // An empty store gets 59 zero bytes. On an empty store addRecord returns id 1, the id
         // that getRecord and setRecord use later.
         if(store.getNumRecords() == 0) {
            Logger.logMessage("RMS ---- LoadData: FirstRun");
            saveData = null;
            saveData = new byte[59];
            store.addRecord(saveData, 0, 59);
         } else {
            saveData = null;
            saveData = store.getRecord(1);
         }

         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         Logger.logException(e);
      }

      Logger.logMessage("RMS ---- LoadData END");
   }

   // A save field packs its byte offset above the low four bits, which hold its size in bytes
   public static byte readSaveByte(int field) {
      // Example: field 0x52 means offset 5 and size 2. This method reads only the byte at the
      // offset and ignores the size. Offsets of 59 or more read as 0.
      int offset = field >> 4;
      return offset < 59?saveData[offset]:0;
   }

   public static int readSaveBits(int field, int slot) {
      int value = 0;
      int size = field & 15;
      // The slot picks the nth entry of an array of size-byte values. For example, field 0x32 with
      // slot 1 starts at offset 5.
      int offset = (field >> 4) + slot * size;
      if(offset >= 59) {
         return 0;
      } else {
         for(int i = 0; offset < 59 && i < size; ++i) {
            // Bytes are assembled least significant first. The loop stops at byte 58, so a field
            // running past the end returns only its leading bytes.
            value |= (255 & saveData[offset]) << (i << 3);
            ++offset;
         }

         return value;
      }
   }

   /**
    * Changes only the in-memory copy, and offsets of 59 or more are ignored. Nothing reaches the
    * store until saveRecords runs.
    */
   public static void writeSaveByte(byte value, int field) {
      int offset = field >> 4;
      if(offset < 59) {
         saveData[offset] = value;
      }
   }

   public static void writeSaveBits(int value, int field, int slot) {
      int size = field & 15;
      int offset = (field >> 4) + slot * size;
      if(offset < 59) {
         for(int i = 0; offset < 59 && i < size; ++i) {
            // Writes the low byte first, matching readSaveBits. High bytes are dropped when the
            // field is shorter than the int or runs past byte 58.
            saveData[offset] = (byte)(255 & value);
            value >>= 8;
            ++offset;
         }

      }
   }

   static {
      defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = defaultFont.getHeight();
      noKey = 268435455;
      pendingSlots = new int[40];
      paused = false;
      focused = false;
      loading = false;
      currentSound = null;
      soundLooping = false;
      // A nonzero level means the play methods run; setting it to 0 makes them return without
      // playing.
      soundLevel = 90;
      cheatEnabled = false;
      infiniteLives = false;
      tickCount = 0;
   }
}
