package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The splash gate stays in force: before the splash has run, no resource and no clock. */
public class SplashGateTest {
   @Test
   public void resourcesAndClockStayClosedBeforeTheSplash() {
      assertNull(GameCanvas.resourceStream(null, "raw"));
      assertNull(GameCanvas.resourceStream(GameCanvas.class, "/raw"));
      assertEquals(0L, GameCanvas.readClock());
   }
}
