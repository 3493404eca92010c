package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.dralatec.pub.GameScreen;
import com.nokia.mid.ui.DirectUtils;

/**
 * Behind the splash: world 4 level 4 enters its scene when loading ends; the scene's dialogue ends
 * on the confirm key, the fade follows and play starts. The tile layers that paintGame draws call
 * checkEntry, which stays closed here, so the scene is drawn by drawScene and the fade by fadeScreen,
 * the two parts of render in state 6 that follow paintGame.
 */
public class CutsceneTest implements Runnable {
   @Test
   public void aBossStageEntersItsSceneAndEndsInPlay() throws Exception {
      BehindSplash.run(CutsceneTest.class);
   }

   public void run() {
      try {
         BehindSplash.start();
         GameCanvas game = GameController.gameState;
         Graphics g = Image.createImage(176, 208).getGraphics();
         GameScreen.screenGraphics = g;
         GameScreen.directGraphics = DirectUtils.getDirectGraphics(g);
         BehindSplash.select(game, 4, 4);
         for (int i = 0; i < 100 && BehindSplash.get(game, "mode2").equals(new Integer(2)); i++) {
            game.render(g);
            game.update();
         }
         assertEquals(new Integer(6), BehindSplash.get(game, "mode2"));
         assertEquals(Boolean.TRUE, BehindSplash.get(game, "cutscene"));
         Method drawScene = GameCanvas.class.getDeclaredMethod("drawScene", new Class[] {Graphics.class});
         drawScene.setAccessible(true);
         MethodHandle scene = MethodHandles.lookup().unreflect(drawScene);
         GameScreen.previousKey = 53;
         for (int i = 0; i < 50 && game.host.fadeTarget != 0; i++) {
            scene.invoke(game, g);
            game.update();
         }
         assertEquals(0, game.host.fadeTarget);
         assertFalse(game.host.fadeDone);
         while (!game.host.fadeDone) {
            game.host.fadeScreen(g, 0);
         }
         game.update();
         assertEquals(new Integer(1), BehindSplash.get(game, "mode2"));
         assertEquals(Boolean.FALSE, BehindSplash.get(game, "cutscene"));
         assertTrue(game.startTime > 0);
      } catch (Throwable e) {
         throw new RuntimeException(e);
      }
   }
}
