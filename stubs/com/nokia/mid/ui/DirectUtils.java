/*
 * Small replacement for the Nokia UI DirectUtils, on MIDP 2.0 calls: hands out a DirectGraphics that
 * draws through Graphics.drawRegion with the matching Sprite transform. Not the vendor's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
   // MIDP transform for {mirrored?}{clockwise quarter turns}
   private static final int[][] TRANSFORMS = {
      {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
      {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
   };

   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(manipulation), x, y, anchor);
         }
      };
   }

   static int toTransform(int manipulation) {
      int mirror = 0;
      int turns = 0;
      if((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) {
         mirror = 1;
      }
      if((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
         // a vertical flip is a horizontal flip turned half way round
         mirror ^= 1;
         turns += 2;
      }
      // the flips come first, then the counter-clockwise rotation
      int degrees = manipulation & 4095;
      turns += 4 - (degrees / 90) % 4;
      return TRANSFORMS[mirror][turns % 4];
   }
}
