package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/**
 * Behind the splash: a player's shot (Actor state 9, spriteKind 3) hits an enemy in front of the
 * player; the heal that a defeated enemy drops stays where it fell when later enemies fall.
 */
public class EffectTest implements Runnable {
   @Test
   public void theShotOfThePlayerHitsTheEnemyInFront() throws Exception {
      BehindSplash.run(EffectTest.class);
   }

   @Test
   public void aDroppedHealStaysWhereItFell() throws Exception {
      BehindSplash.run(HealDrop.class);
   }

   public void run() {
      Actor player = new Actor(BehindSplash.start().roleSprite);
      player.setKind((byte) 3);
      player.loadFrameData();
      player.setPosition(40, 150);
      player.setState((byte) 9);
      ActorSprite enemy = new ActorSprite(GameController.gameState.enemySprite);
      enemy.setKind(50);
      enemy.loadFrameMetrics();
      enemy.x = 90;
      enemy.y = 100;
      enemy.placeHitBox();
      boolean hit = false;
      for (int i = 0; i < 5; i++) {
         player.update();
         hit |= player.subSprites != null && player.subSprites[0] != null && player.subSprites[0].overlaps(enemy);
      }
      assertTrue(hit);
   }

   /** spawnHealDrop runs where an enemy is defeated; one in five rolls drops a heal. */
   public static class HealDrop implements Runnable {
      public void run() {
         try {
            GameCanvas game = BehindSplash.start();
            game.host.random = new Random(); // as loadStage 50 makes it, past the sound that this machine can't play
            Method spawnHealDrop = GameCanvas.class.getDeclaredMethod("spawnHealDrop", new Class[] {int.class, int.class});
            spawnHealDrop.setAccessible(true);
            MethodHandle defeated = MethodHandles.lookup().unreflect(spawnHealDrop);
            for (int i = 0; i < 200 && BehindSplash.get(game, "healDrop") == null; i++) {
               defeated.invoke(game, 60, 100);
            }
            Enemy heal = (Enemy) BehindSplash.get(game, "healDrop");
            assertNotNull(heal);
            for (int i = 0; i < 200; i++) {
               defeated.invoke(game, 300, 40);
            }
            assertEquals(60, heal.x);
            assertEquals(100, heal.y);
         } catch (Throwable e) {
            throw new RuntimeException(e);
         }
      }
   }
}
