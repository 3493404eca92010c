/*
 * Draws images with transform codes 0 to 7 through GameScreen. drawTransformed takes the image
 * size, swapping width and height for rotation codes 4 to 7, merges the rotation and mirror codes
 * into one code with combineTransforms, and moves the draw point inside a srcWidth by srcHeight
 * frame according to the mirror code before drawing. combineTransforms is a composition table in
 * which 0 is the identity. drawImage sends code 0 straight to screenGraphics and other codes to
 * GameScreen, and fillRect fills on the same Graphics.
 */
package com.dralatec.functions;

import com.dralatec.pub.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil
{
  private static Image[] imageCache = null;
  
  private static int[] bufferA = null;
  private static int[] bufferB = null; private static int[] bufferC = null;
  private static int indexA = -1; private static int indexB = -1;
  
  private static int mode = 0;
  
  private static byte[] transformTable = new byte[] { 
      0, 0, 0, 0, 0, 0, 1, 0, 1, 2, 
      0, 1, 2, 0, 2, 3, 0, 2, 4, 1, 
      3, 5, 1, 4, 5, 1, 4, 6, 1, 5, 
      7, 1, 5, 8, 2, 6, 8, 2, 7, 9, 
      2, 7, 10, 2, 8, 11, 3, 9, 12, 3, 
      9, 12, 4, 8, 13, 4, 8, 14, 4, 8, 
      15, 4, 8, 16, 5, 8, 16, 5, 8, 17, 
      5, 8, 18, 5, 8, 19, 6, 7, 20, 6, 
      7, 20, 6, 7, 21, 6, 7, 22, 7, 7, 
      23, 7, 7, 24, 7, 7, 25, 7, 7, 25, 
      8, 6, 26, 8, 6, 27, 8, 6, 28, 8, 
      6, 29, 9, 6, 29, 9, 6, 30, 9, 6, 
      31, 9, 6, 32, 10, 5, 33, 10, 5, 33, 
      10, 5, 34, 11, 5, 35, 11, 5, 36, 11, 
      5, 37, 11, 5, 37, 12, 5, 38, 12, 4, 
      39, 12, 4, 40, 12, 4, 41, 13, 4, 41, 
      13, 4, 42, 13, 4, 43, 13, 4, 44, 14, 
      4, 45, 14, 3, 45, 14, 3, 46, 14, 3, 
      47, 15, 3, 48, 15, 3, 49, 15, 3, 50, 
      15, 3, 50, 16, 3, 51, 16, 2, 52, 16, 
      2, 53, 16, 2, 54, 17, 2, 54, 17, 2, 
      55, 17, 2, 56, 17, 2, 57, 18, 1, 58, 
      18, 1, 58, 18, 1, 59, 18, 1, 60, 19, 
      1, 61, 19, 1, 62, 19, 1, 63, 20, 0, 
      63, 21, 0, 63, 21, 0, 63, 22, 0, 63, 
      22, 0, 63, 23, 0, 63, 24, 0, 63, 24, 
      0, 63, 25, 0, 63, 25, 0, 63, 26, 0, 
      63, 26, 0, 63, 27, 0, 63, 27, 0, 63, 
      28, 0, 63, 28, 0, 63, 29, 0, 63, 29, 
      0, 63, 30, 0, 63, 30, 0, 63, 31, 0, 
      63, 31, 0, 63, 32, 0, 63, 32, 0, 63, 
      33, 0, 63, 33, 0, 63, 34, 0, 63, 34, 
      0, 63, 35, 0, 63, 35, 0, 63, 36, 0, 
      63, 36, 0, 63, 37, 0, 63, 38, 0, 63, 
      38, 0, 63, 39, 0, 63, 39, 0, 63, 40, 
      0, 63, 40, 0, 63, 41, 0, 63, 41, 0, 
      63, 42, 0, 63, 42, 0, 63, 43, 0, 63, 
      43, 0, 63, 44, 0, 63, 44, 0, 63, 45, 
      0, 63, 45, 0, 63, 46, 0, 63, 46, 0, 
      63, 47, 0, 63, 47, 0, 63, 48, 0, 63, 
      48, 0, 63, 49, 0, 63, 49, 0, 63, 50, 
      0, 63, 50, 0, 63, 51, 0, 63, 52, 0, 
      63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 
      52, 0, 63, 53, 0, 63, 53, 0, 63, 53, 
      0, 63, 53, 0, 63, 54, 0, 63, 54, 0, 
      63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 
      55, 0, 63, 55, 0, 63, 55, 0, 63, 55, 
      0, 63, 56, 0, 63, 56, 0, 63, 56, 0, 
      63, 56, 0, 63, 57, 0, 63, 57, 0, 63, 
      57, 0, 63, 57, 0, 63, 57, 0, 63, 58, 
      0, 63, 58, 0, 63, 58, 0, 63, 58, 0, 
      63, 59, 0, 63, 59, 0, 63, 59, 0, 63, 
      59, 0, 63, 60, 0, 63, 60, 0, 63, 60, 
      0, 63, 60, 0, 63, 60, 0, 63, 61, 0, 
      63, 61, 0, 63, 61, 0, 63, 61, 0, 63, 
      62, 0, 63, 62, 0, 63, 62, 0, 63, 62, 
      0, 63, 63, 0, 63, 63, 1, 63, 63, 2, 
      63, 63, 3, 63, 63, 4, 63, 63, 5, 63, 
      63, 6, 63, 63, 7, 63, 63, 8, 63, 63, 
      9, 63, 63, 10, 63, 63, 10, 63, 63, 11, 
      63, 63, 12, 63, 63, 13, 63, 63, 14, 63, 
      63, 15, 63, 63, 16, 63, 63, 17, 63, 63, 
      18, 63, 63, 19, 63, 63, 20, 63, 63, 21, 
      63, 63, 21, 63, 63, 22, 63, 63, 23, 63, 
      63, 24, 63, 63, 25, 63, 63, 26, 63, 63, 
      27, 63, 63, 28, 63, 63, 29, 63, 63, 30, 
      63, 63, 31, 63, 63, 31, 63, 63, 32, 63, 
      63, 33, 63, 63, 34, 63, 63, 35, 63, 63, 
      36, 63, 63, 37, 63, 63, 38, 63, 63, 39, 
      63, 63, 40, 63, 63, 41, 63, 63, 42, 63, 
      63, 42, 63, 63, 43, 63, 63, 44, 63, 63, 
      45, 63, 63, 46, 63, 63, 47, 63, 63, 48, 
      63, 63, 49, 63, 63, 50, 63, 63, 51, 63, 
      63, 52, 63, 63, 52, 63, 63, 53, 63, 63, 
      54, 63, 63, 55, 63, 63, 56, 63, 63, 57, 
      63, 63, 58, 63, 63, 59, 63, 63, 60, 63, 
      63, 61, 63, 63, 62, 63, 63, 63 };
  private static boolean ready = true;
  
  /**
   * x and y place the image inside the frame and offsetX and offsetY place the frame on screen;
   * with mirror 0 the image is drawn at offset plus x and y.
   */
  public static void drawTransformed(Image image, int x, int y, int offsetX, int offsetY, int srcWidth, int srcHeight, int rotation, int mirror) {
    int destX = offsetX + x;
    int destY = offsetY + y;
    int width = image.getWidth();
    int height = image.getHeight();
    switch (rotation) {
      case 4:
      case 5:
      case 6:
      case 7:
        // swap width and height
        height = width + height - (width = height);
        break;
    } 
    // The merged code is what gets drawn, while the position below depends on the mirror code
    // alone and on the rotation only through the swapped size.
    int transform = combineTransforms(rotation, mirror);
    switch (mirror) {
      case 1:
        // Reflects y inside the frame: srcHeight 32, y 4 and height 10 give destY = offsetY + 18,
        // so the image's bottom sits 4 pixels above the frame's bottom.
        destY = offsetY + srcHeight - y - height;
        break;
      case 2:
        destX = offsetX + srcWidth - x - width;
        break;
      case 3:
        destX = offsetX + srcWidth - x - width;
        destY = offsetY + srcHeight - y - height;
        break;
      // Codes 4 to 7 swap the axes, so x and y change roles and the reflected cases measure
      // against srcHeight horizontally and srcWidth vertically.
      case 4:
        destX = offsetX + y;
        destY = offsetY + x;
        break;
      case 5:
        destX = offsetX + srcHeight - y - height;
        destY = offsetY + x;
        break;
      case 6:
        destX = offsetX + y;
        destY = offsetY + srcWidth - width - x;
        break;
      case 7:
        destX = offsetX + srcHeight - y - height;
        destY = offsetY + srcWidth - x - width;
        break;
    } 
    // Unlike drawImage, this always goes through GameScreen.drawImage, even when the merged code
    // is 0.
    GameScreen.drawImage(image, destX, destY, transform);
  }
  
  /**
   * Composes two codes by table: 0 is the identity, codes 1, 2, 3, 4 and 7 each undo themselves,
   * and 5 and 6 undo each other; for example 1 then 2 gives 3, and 3 then 3 gives 0.
   */
  public static int combineTransforms(int mode1, int mode2) {
    if (mode1 == 0) return mode2; 
    if (mode2 == 0) return mode1; 
    switch (mode1) {
      case 1:
        switch (mode2) {
          case 1:
            return 0;
          case 2:
            return 3;
          case 3:
            return 2;
          case 4:
            return 5;
          case 5:
            return 4;
          case 6:
            return 7;
          case 7:
            return 6;
        } 

        
        // Reached only when mode2 lies outside 1 to 7; the plain sum is then returned as the code.
        return mode1 + mode2;

      
      case 2:
        switch (mode2) {
          case 1:
            return 3;
          case 2:
            return 0;
          case 3:
            return 1;
          case 4:
            return 6;
          case 5:
            return 7;
          case 6:
            return 4;
          case 7:
            return 5;
        } 

        
        return mode1 + mode2;

      
      case 3:
        switch (mode2) {
          case 1:
            return 2;
          case 2:
            return 1;
          case 3:
            return 0;
          case 4:
            return 7;
          case 5:
            return 6;
          case 6:
            return 5;
          case 7:
            return 4;
        } 

        
        return mode1 + mode2;

      
      // Order matters: 4 followed by 5 gives 2, but 5 followed by 4 gives 1.
      case 4:
        switch (mode2) {
          case 1:
            return 6;
          case 2:
            return 5;
          case 3:
            return 7;
          case 4:
            return 0;
          case 5:
            return 2;
          case 6:
            return 1;
          case 7:
            return 3;
        } 

        
        return mode1 + mode2;

      
      case 5:
        switch (mode2) {
          case 1:
            return 7;
          case 2:
            return 4;
          case 3:
            return 6;
          case 4:
            return 1;
          case 5:
            return 3;
          case 6:
            return 0;
          case 7:
            return 2;
        } 

        
        return mode1 + mode2;

      
      case 6:
        switch (mode2) {
          case 1:
            return 4;
          case 2:
            return 7;
          case 3:
            return 5;
          case 4:
            return 2;
          case 5:
            return 0;
          case 6:
            return 3;
          case 7:
            return 1;
        } 

        
        return mode1 + mode2;

      
      case 7:
        switch (mode2) {
          case 1:
            return 5;
          case 2:
            return 6;
          case 3:
            return 4;
          case 4:
            return 3;
          case 5:
            return 1;
          case 6:
            return 2;
          case 7:
            return 0;
        } 

        
        return mode1 + mode2;
    } 

    
    // The plain sum is also the result for any mode1 outside 1 to 7.
    return mode1 + mode2;
  }

  
  public static void drawImage(Image image, int x, int y, int transform) {
    // Code 0 is drawn straight onto screenGraphics, anchored at its top-left corner, while other
    // codes go through GameScreen.drawImage.
    if (transform == 0) { GameScreen.screenGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT); }
    else { GameScreen.drawImage(image, x, y, transform); }
  
  }
  
  public static Image scaleImage(Image source, int ratio) {
    return null;
  }
  
  public static void reset() {}
  
  public static void fillRect(int x, int y, int w, int h, int color, int alpha) {
    // The colour stays set on screenGraphics after the fill.
    GameScreen.screenGraphics.setColor(color);
    GameScreen.screenGraphics.fillRect(x, y, w, h);
  }
}
