/*
 * Drives GameController through states 65 and 66 against a local ActivationServer and checks that
 * the unpaid answer leaves the game unactivated and unregistered.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import billing.ActivationServer;

import com.dralatec.map.MapState;
import com.dralatec.pub.OrderClient;

/** States 65 and 66 of the game: the order goes to the stand-in, which answers unpaid. */
public class ActivationTest {
   @Test
   public void anOrderAnsweredUnpaidKeepsTheTrial() throws Exception {
      // The headless emulator with an in-memory record store must run before the controller is
      // built.
      org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
      System.setProperty("order.url", "http://127.0.0.1:" + ActivationServer.start(0) + ActivationServer.PATH);
      try {
         GameController game = new GameController(null);
         GameController.requestState(65);
         game.enterState();
         // The answer arrives asynchronously, so this polls up to 100 times at 50 ms for state 66
         // to be requested.
         for (int i = 0; i < 100 && GameController.pendingState != 66; i++) {
            Thread.sleep(50);
         }
         assertEquals(66, GameController.pendingState);
         game.enterState();
         assertEquals(66, GameController.currentState);
         assertFalse(OrderClient.activated);
         assertFalse(MapState.registered);
         assertTrue(game.billing.getResult().endsWith("115"));
      } finally {
         System.clearProperty("order.url");
      }
   }
}
