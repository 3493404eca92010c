/*
 * Small replacement for the Nokia UI FullCanvas, on MIDP 2.0 calls: a Canvas that takes the whole
 * screen. Not the vendor's code; written from what this project calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      setFullScreenMode(true);
   }
}
