package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen between the splash and the game. STA shows it while shown is set; a press of the
 * fire key starts the game.
 */
public class MenuScreen extends Canvas {
   /** Set while the menu, not the game, is the current screen. */
   public static boolean shown = false;
   private STA midlet;

   public MenuScreen(STA midlet) {
      this.midlet = midlet;
      shown = true;
   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
   }

   protected void keyPressed(int keyCode) {
      if(this.getGameAction(keyCode) == FIRE) {
         shown = false;
         this.midlet.startGame();
      }
   }

   public void hideNotify() {
   }
}
