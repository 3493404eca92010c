/*
 * Entry point of the MIDlet. The first startApp builds a GameCanvas and starts its thread. Each
 * later call, such as a resume after a pause, only re-displays the menu. pauseApp forwards
 * hideNotify to whichever screen MenuScreen.shown says is active. startGame drops the menu,
 * publishes instance, and runs a new GameScreen on its own thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.dralatec.pub.GameScreen;
import com.dralatec.pub.Logger;

public class STA extends MIDlet {
   public static STA instance;
   MenuScreen menuScreen;
   GameScreen gameScreen;
   /**
    * This is static and only increments, so every startApp after the first takes the resume path.
    */
   public static int launchCount = 0;

   public void startApp() {
      if(launchCount == 0) {
         GameCanvas canvas = new GameCanvas(this, 0);
         canvas.startThread();
         ++launchCount;
      } else {
         this.showMenu();
      }
   }

   public void pauseApp() {
      Logger.logMessage("pauseApp!");
      if(MenuScreen.shown) {
         if(this.menuScreen != null) {
            this.menuScreen.hideNotify();
         }
      } else if(this.gameScreen != null) {
         this.gameScreen.hideNotify();
      }
   }

   public void destroyApp(boolean unconditional) {
   }

   public void startGame() {
      this.menuScreen = null;
      // instance is assigned only here, so it stays null until a game has started.
      instance = this;
      this.gameScreen = new GameScreen();
      Display.getDisplay(this).setCurrent(this.gameScreen);
      new Thread(this.gameScreen).start();
   }

   public void createMenu() {
      this.menuScreen = new MenuScreen(this);
   }

   public void showMenu() {
      // createMenu or openMenu must have run first; otherwise menuScreen is still null when it is
      // set as current.
      if(MenuScreen.shown) {
         Display.getDisplay(this).setCurrent(this.menuScreen);
      }
   }

   public void openMenu() {
      this.createMenu();
   }

   public void reopenMenu() {
      this.showMenu();
   }
}
