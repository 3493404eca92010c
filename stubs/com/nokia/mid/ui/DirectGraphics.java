/*
 * Small replacement for the Nokia UI DirectGraphics, on MIDP 2.0 calls: only the image drawing with
 * flip and rotate manipulation that this project calls. Not the vendor's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
   int FLIP_HORIZONTAL = 8192;
   int FLIP_VERTICAL = 16384;

   // manipulation: FLIP_HORIZONTAL and/or FLIP_VERTICAL plus 0, 90, 180 or 270 degrees counter-clockwise
   void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
