package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Behind the splash: a player's shot (Actor state 9, spriteKind 3) hits an enemy in front of the player. */
public class EffectTest implements Runnable {
   @Test
   public void theShotOfThePlayerHitsTheEnemyInFront() throws Exception {
      BehindSplash.run(EffectTest.class);
   }

   public void run() {
      Actor player = new Actor(BehindSplash.start().cursorSprite);
      player.setKind((byte) 3);
      player.loadFrameData();
      player.setPosition(40, 150);
      player.setState((byte) 9);
      ActorSprite enemy = new ActorSprite(GameController.gameState.arrowSprite);
      enemy.setKind(50);
      enemy.loadFrameMetrics();
      enemy.x = 90;
      enemy.y = 100;
      enemy.renderFrame();
      boolean hit = false;
      for (int i = 0; i < 5; i++) {
         player.update();
         hit |= player.subSprites != null && player.subSprites[0] != null && player.subSprites[0].overlaps(enemy);
      }
      assertTrue(hit);
   }
}
