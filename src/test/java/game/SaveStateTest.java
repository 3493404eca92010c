package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.dralatec.pub.GameScreen;

/**
 * Behind the splash: the upgrade levels and the coins come back from the record store; a new game
 * leaves nothing of the progress that was loaded before it; a finished stage keeps its best result in
 * its own slot of the five per world.
 */
public class SaveStateTest implements Runnable {
   @Test
   public void aSaveIsReloaded() throws Exception {
      BehindSplash.run(SaveStateTest.class);
   }

   @Test
   public void aNewGameClearsTheLoadedProgress() throws Exception {
      BehindSplash.run(NewGame.class);
   }

   @Test
   public void aFinishedStageKeepsItsBestResultInItsOwnSlot() throws Exception {
      BehindSplash.run(BestResults.class);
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

   public static class NewGame implements Runnable {
      public void run() {
         try {
            GameCanvas game = BehindSplash.start();
            GameScreen.loadRecords();
            game.loadState();
            GameCanvas.difficulty[1] = 3;
            ((boolean[]) BehindSplash.get(game, "collected"))[2] = true;
            ((boolean[]) BehindSplash.get(game, "cleared"))[1] = true;
            game.map.triggers[3] = true;
            game.saveState();
            GameScreen.loadRecords();
            game.loadState();
            game.resetGame();
            GameScreen.loadRecords();
            game.loadState();
            assertArrayEquals(new byte[4], GameCanvas.difficulty);
            assertArrayEquals(new boolean[20], (boolean[]) BehindSplash.get(game, "collected"));
            assertArrayEquals(new boolean[7], (boolean[]) BehindSplash.get(game, "cleared"));
            assertArrayEquals(new boolean[11], game.map.triggers);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }

   public static class BestResults implements Runnable {
      public void run() {
         try {
            GameCanvas game = BehindSplash.start();
            BehindSplash.screen();
            GameScreen.loadRecords();
            game.resetGame();
            BehindSplash.set(game, "reachedLevel", new Integer(3));
            finish(game, 0, 3, 2); // the furthest stage: progress moves on to world 1
            assertEquals(new Integer(1), BehindSplash.get(game, "reachedWorld"));
            finish(game, 1, 4, 3);
            byte[] best = (byte[]) BehindSplash.get(game, "bestScores");
            assertArrayEquals(new byte[] {0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 0}, Arrays.copyOf(best, 11));
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * The stage loads from the stage select and is played to its end screen (state 9) with the given
    * rating, a boss stage's scene ended as its fade ends it (cutscene cleared); the third confirm there
    * runs the finishing steps.
    */
   static void finish(GameCanvas game, int world, int level, int rating) throws Exception {
      BehindSplash.select(game, world, level);
      CutsceneTest.load(game);
      BehindSplash.set(game, "cutscene", Boolean.FALSE);
      BehindSplash.set(game, "bestScoreCur", new Byte((byte) rating));
      BehindSplash.set(game, "resultPage", new Integer(2));
      game.requestState(9);
      game.advanceState();
      GameScreen.previousKey = 53;
      game.processInput();
      CutsceneTest.load(game);
   }
}
