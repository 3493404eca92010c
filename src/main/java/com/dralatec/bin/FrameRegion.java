/*
 * Holds one colour pair or parallel colour arrays; state defaults to -1, and the array constructor
 * sets 1.
 */
package com.dralatec.bin;

public class FrameRegion
{
  public int srcColor;
  public int dstColor;
  public int[] srcColors;
  public int[] dstColors;
  public int state = -1;
  
  public FrameRegion(int[] srcColors, int[] dstColors) {
    this.state = 1;
    this.srcColors = srcColors;
    this.dstColors = dstColors;
  }
}
