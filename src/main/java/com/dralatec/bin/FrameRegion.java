package com.dralatec.bin;

public class FrameRegion
{
  public int originX;
  public int originY;
  public int[] xValues;
  public int[] yValues;
  public int state = -1;
  
  public FrameRegion(int[] xArr, int[] yArr) {
    this.state = 1;
    this.xValues = xArr;
    this.yValues = yArr;
  }
}
