package com.dralatec.pub;

/** Scene helpers for callers outside GameScreen. */
public class SceneUtil {
   /** Stops the playing sound; see GameScreen.stopSound. */
   public static void stopSound() {
      GameScreen.stopSound();
   }
}
