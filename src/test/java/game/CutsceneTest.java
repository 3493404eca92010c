package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.dralatec.pub.GameScreen;

/**
 * Behind the splash: a boss stage enters its scene when loading ends; the scene's dialogue ends on
 * the confirm key, the fade follows and play starts, and world 3 level 4 first reloads for its second
 * part. The tile layers that paintGame draws call checkEntry, which stays closed here, so the scene is
 * drawn by drawScene and the fade by fadeScreen, the two parts of render in state 6 that follow
 * paintGame.
 */
public class CutsceneTest implements Runnable {
   @Test
   public void aBossStageEntersItsSceneAndEndsInPlay() throws Exception {
      BehindSplash.run(CutsceneTest.class);
   }

   @Test
   public void worldThreeLevelFourReloadsIntoItsSecondPart() throws Exception {
      BehindSplash.run(SecondPart.class);
   }

   public void run() {
      try {
         GameCanvas game = toScene(4, 4);
         playScene(game);
         assertEquals(0, game.host.fadeTarget);
         assertFalse(game.host.fadeDone);
         while (!game.host.fadeDone) {
            game.host.fadeScreen(GameScreen.screenGraphics, 0);
         }
         game.update();
         assertEquals(new Integer(1), BehindSplash.get(game, "mode2"));
         assertEquals(Boolean.FALSE, BehindSplash.get(game, "cutscene"));
         assertTrue(game.startTime > 0);
      } catch (Throwable e) {
         throw new RuntimeException(e);
      }
   }

   public static class SecondPart implements Runnable {
      public void run() {
         try {
            GameCanvas game = toScene(3, 4);
            assertEquals(Boolean.FALSE, BehindSplash.get(game, "secondPart"));
            playScene(game);
            assertEquals(new Integer(2), BehindSplash.get(game, "mode2"));
            assertEquals(Boolean.TRUE, BehindSplash.get(game, "secondPart"));
            load(game);
            assertEquals(new Integer(6), BehindSplash.get(game, "mode2"));
            assertEquals(Boolean.TRUE, BehindSplash.get(game, "cutscene"));
         } catch (Throwable e) {
            throw new RuntimeException(e);
         }
      }
   }

   /** The stage is loaded from the stage select; loading ends in its scene, with cutscene set. */
   static GameCanvas toScene(int world, int level) throws Exception {
      GameCanvas game = BehindSplash.start();
      BehindSplash.screen();
      BehindSplash.select(game, world, level);
      load(game);
      assertEquals(new Integer(6), BehindSplash.get(game, "mode2"));
      assertEquals(Boolean.TRUE, BehindSplash.get(game, "cutscene"));
      return game;
   }

   static void load(GameCanvas game) throws Exception {
      for (int i = 0; i < 100 && BehindSplash.get(game, "mode2").equals(new Integer(2)); i++) {
         game.render(GameScreen.screenGraphics);
         game.update();
      }
   }

   /** The confirm key is held through the scene until the scene ends: in the fade (fadeTarget 0) or a reload (state 2). */
   static void playScene(GameCanvas game) throws Throwable {
      Method drawScene = GameCanvas.class.getDeclaredMethod("drawScene", new Class[] {Graphics.class});
      drawScene.setAccessible(true);
      MethodHandle scene = MethodHandles.lookup().unreflect(drawScene);
      GameScreen.previousKey = 53;
      for (int i = 0; i < 50 && game.host.fadeTarget != 0 && BehindSplash.get(game, "mode2").equals(new Integer(6)); i++) {
         scene.invoke(game, GameScreen.screenGraphics);
         game.update();
      }
   }
}
