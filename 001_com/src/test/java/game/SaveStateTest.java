package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dralatec.pub.GameScreen;

/** Behind the splash: the upgrade levels and the coins come back from the record store. */
public class SaveStateTest implements Runnable {
   @Test
   public void aSaveIsReloaded() throws Exception {
      BehindSplash.run(SaveStateTest.class);
   }

   public void run() {
      GameCanvas game = BehindSplash.start();
      GameScreen.loadRecords();
      game.loadState();
      GameCanvas.difficulty = new byte[] {1, 2, 3, 0};
      game.coinCount = 1234;
      game.saveState();
      GameCanvas.difficulty = new byte[4];
      game.coinCount = 0;
      GameScreen.loadRecords();
      game.loadState();
      assertArrayEquals(new byte[] {1, 2, 3, 0}, GameCanvas.difficulty);
      assertEquals(1234, game.coinCount);
   }
}
