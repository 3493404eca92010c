/*
 * Each stage is loaded and checked in turn. A stage is chosen with BehindSplash.select, and update
 * and render are driven until frameCount reaches 12. The map, boss, button and screen resources
 * must then be present. The private unloadMapResources and release are run by reflection, and boss
 * data and tile sheet 10 must be null afterwards. World 5 is reached another way: state 4 is
 * requested and key code 53 is fed to processInput.
 */
package game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.dralatec.group.TileLayer;
import com.dralatec.pub.GameScreen;

/** Behind the splash: a stage of each world, and world 5, loads through the loading steps and unloads again. */
public class LevelLoadTest implements Runnable {
   @Test
   public void aStageOfEachWorldLoadsAndUnloads() throws Exception {
      BehindSplash.run(LevelLoadTest.class);
   }

   public void run() {
      try {
         GameCanvas game = BehindSplash.start();
         Graphics g = BehindSplash.screen();
         // Each pair is {world, level}, covering worlds 0 to 4.
         int[][] stages = {{0, 1}, {1, 3}, {2, 1}, {3, 4}, {4, 4}};
         for (int i = 0; i < stages.length; i++) {
            BehindSplash.select(game, stages[i][0], stages[i][1]);
            // The loop relies on select leaving frameCount below 12; otherwise no frame of this
            // stage runs.
            while (game.frameCount < 12) {
               game.update();
               game.render(g);
            }
            assertNotNull(game.mainGroup);
            assertNotNull(game.bossData);
            assertNotNull(game.buttonImage);
            assertNotNull(game.screenPicA.getLine(0));
            assertNotNull(ScorePopup.painter);
            call(game, "unloadMapResources");
            assertNull(TileLayer.tileSheet10);
            assertNull(game.bossData);
            call(game, "release");
         }
         // world 5 is loaded from the stage select, on sheet 7
         game.world = 5;
         game.requestState(4);
         game.advanceState();
         GameScreen.previousKey = 53;
         game.processInput();
         while (game.frameCount < 12) {
            game.update();
            game.render(g);
         }
         assertNotNull(game.mainGroup);
         assertNotNull(TileLayer.sheet7);
         call(game, "unloadMapResources");
         assertNull(TileLayer.sheet7);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * getDeclaredMethod looks only at the runtime class itself, so an inherited method throws
    * NoSuchMethodException, and the invoked method's own exceptions arrive wrapped in
    * InvocationTargetException.
    */
   static void call(Object o, String name) throws Exception {
      Method m = o.getClass().getDeclaredMethod(name);
      m.setAccessible(true);
      m.invoke(o);
   }
}
