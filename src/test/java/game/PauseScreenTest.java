/*
 * A stage is played to frame 12 with records loaded and the game reset. State 1 is entered, and
 * key code -6 must switch mode2 to 10. Key code -4 is then pressed four times; before each press
 * frameIndex must equal the page number and that page is rendered. The fourth press must wrap
 * frameIndex back to 0.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.dralatec.pub.GameScreen;

/** Behind the splash: the pause key opens the pause screen from play; the right key pages through its four pages and back to the first. */
public class PauseScreenTest implements Runnable {
   @Test
   public void thePausePagesWrapAndEachRenders() throws Exception {
      BehindSplash.run(PauseScreenTest.class);
   }

   public void run() {
      try {
         GameCanvas game = BehindSplash.start();
         Graphics g = BehindSplash.screen();
         GameScreen.loadRecords();
         game.resetGame();
         BehindSplash.select(game, 0, 1);
         while (game.frameCount < 12) {
            game.update();
            game.render(g);
         }
         game.requestState(1);
         game.advanceState();
         GameScreen.previousKey = -6;
         game.processInput();
         assertEquals(new Integer(10), BehindSplash.get(game, "mode2"));
         // Pages 0 to 3 are checked before each press, so a fifth page or a missing wrap fails
         // here or at the final check.
         for (int page = 0; page < 4; page++) {
            assertEquals(new Integer(page), BehindSplash.get(game, "frameIndex"));
            game.render(g);
            GameScreen.previousKey = -4;
            game.processInput();
         }
         assertEquals(new Integer(0), BehindSplash.get(game, "frameIndex"));
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
