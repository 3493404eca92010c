package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test body behind the splash, as the MIDlet runs on a phone: in MicroEmulator's relaxed MIDlet
 * class loader, which serves the resources to the game, with enabledLevel raised as the splash's
 * nextState leaves it. The body is a Runnable test class, loaded again by that loader.
 */
final class BehindSplash {
   static void run(Class body) throws Exception {
      org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
      MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
      config.setDelegationType("relaxed");
      MIDletClassLoader loader = new MIDletClassLoader(BehindSplash.class.getClassLoader());
      loader.configure(config, true);
      String[] own = {"org.microemu.Injected", "org.microemu.app.util.MIDletThread",
            "org.microemu.app.util.MIDletTimer", "org.microemu.app.util.MIDletTimerTask"};
      for (int i = 0; i < own.length; i++) {
         loader.disableClassPreporcessing(own[i]);
      }
      MIDletResourceLoader.classLoader = loader;
      Field enabled = loader.loadClass("game.GameCanvas").getDeclaredField("enabledLevel");
      enabled.setAccessible(true);
      enabled.setInt(null, 1);
      ((Runnable) loader.loadClass(body.getName()).newInstance()).run();
   }

   /** Inside a body: the start's loading steps 0, 2 and 4 (game state and texts, map state, bins and groups); the game state they made. */
   static GameCanvas start() {
      try {
         GameController controller = new GameController(null);
         for (int n = 0; n <= 40; n += 20) {
            controller.loadStage(n);
         }
         return GameController.gameState;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Inside a body: a 176x208 screen that the game draws on, as GameScreen.paint hands it on. */
   static Graphics screen() {
      Graphics g = Image.createImage(176, 208).getGraphics();
      com.dralatec.pub.GameScreen.screenGraphics = g;
      com.dralatec.pub.GameScreen.directGraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
      return g;
   }

   /** Inside a body: a stage starts loading as the stage select starts it (state 2, setStage 0). */
   static void select(GameCanvas game, int world, int level) {
      game.world = world;
      game.level = level;
      game.frameCount = 0;
      game.setStage((byte) 0);
      game.requestState(2);
      game.advanceState();
   }

   /** Inside a body: the value of a private field of the game. */
   static Object get(Object o, String name) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   /** Inside a body: sets a private field of the game, as the play before the step under test would leave it. */
   static void set(Object o, String name, Object value) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.set(o, value);
   }
}
