/*
 * Recolours a palette-based PNG held in a byte array by editing its PLTE chunk in place, then
 * decodes it with Image.createImage. Each public method runs the same sequence. locatePalette
 * fills paletteRef with the palette's data start, CRC position and colour count. One palette edit
 * then changes the RGB triples, and writeChunkCrc rewrites the chunk CRC so the decoder accepts
 * the edited bytes. The caller's array is modified, and a decode error is printed and gives null.
 */
package com.dralatec.functions;

import javax.microedition.lcdui.Image;

public class PngEditor
{
  public static Image getGrayImage(byte[] imageData) {
    Image image = null;
    int[] paletteRef = new int[] { 0, 0, 0 };
    locatePalette(imageData, paletteRef);
    toGrayscale(imageData, paletteRef);
    writeChunkCrc(imageData, paletteRef);
    try {
      image = Image.createImage(imageData, 0, imageData.length);
    } catch (Exception e) {
      System.out.println("getGrayImage  &&  " + e.toString());
    }  return image;
  }
  
  public static Image getRecoloredImage(byte[] imageData, int color) {
    Image image = null;
    int[] paletteRef = new int[] { 0, 0, 0 };
    locatePalette(imageData, paletteRef);
    recolorPalette(imageData, paletteRef, color);
    writeChunkCrc(imageData, paletteRef);
    try {
      image = Image.createImage(imageData, 0, imageData.length);
    } catch (Exception e) {
      System.out.println("getGrayImage  &&  " + e.toString());
    }  return image;
  }
  
  public static Image getPalettedImage(byte[] imageData, int[] srcColors, int[] dstColors) {
    Image image = null;
    int[] paletteRef = new int[] { 0, 0, 0 };
    locatePalette(imageData, paletteRef);
    // Pairs are applied in order, so a later pair can match a colour an earlier pair wrote;
    // dstColors needs at least as many entries as srcColors.
    for (int i = 0; i < srcColors.length; i++) {
      replacePaletteColor(imageData, paletteRef, srcColors[i], dstColors[i]);
    }
    writeChunkCrc(imageData, paletteRef);
    try {
      image = Image.createImage(imageData, 0, imageData.length);
    } catch (Exception e) {
      System.out.println("getPalettedImage  &&  " + e.toString());
    }  return image;
  }
  
  public static Image getPalettedImage(byte[] imageData, int srcColor, int dstColor) {
    Image image = null;
    int[] paletteRef = new int[] { 0, 0, 0 };
    locatePalette(imageData, paletteRef);
    replacePaletteColor(imageData, paletteRef, srcColor, dstColor);
    writeChunkCrc(imageData, paletteRef);
    try {
      image = Image.createImage(imageData, 0, imageData.length);
    } catch (Exception e) {
      System.out.println("getPalettedImage  &&  " + e.toString());
    }  return image;
  }
  
  // Walks the PNG chunks until the "PLTE" chunk; stores its data start, CRC position and colour count.
  private static void locatePalette(byte[] imageData, int[] paletteRef) {
    // Starts after the 8-byte PNG signature; each chunk spans 4 length bytes, 4 type bytes, its
    // data and a 4-byte CRC, hence the jump of 12 plus the length.
    int cursor = 8;
    
    // Without a PLTE chunk the walk runs past the array and throws ArrayIndexOutOfBoundsException,
    // which the public methods do not catch.
    while (imageData[cursor + 4] != 80 || imageData[cursor + 5] != 76 || 
      imageData[cursor + 6] != 84 || imageData[cursor + 7] != 69) {
      int chunkLength = readBigEndianInt(imageData, cursor);
      cursor += 8 + chunkLength + 4;
    } 
    
    int paletteSize = readBigEndianInt(imageData, cursor);
    // Example: a 13-byte IHDR puts PLTE at 33, and a length of 48 then gives 16 colours, data at
    // 41 and the CRC at 89.
    paletteRef[2] = paletteSize / 3;
    paletteRef[0] = cursor + 8;
    paletteRef[1] = cursor + 8 + paletteSize;
  }
  
  private static int readBigEndianInt(byte[] imageData, int offset) {
    // Masks each byte so sign extension cannot spill into the higher bits.
    return (imageData[offset] & 0xFF) << 24 | (imageData[offset + 1] & 0xFF) << 16 | (imageData[offset + 2] & 0xFF) << 8 | imageData[offset + 3] & 0xFF;
  }


  
  private static void toGrayscale(byte[] imageData, int[] paletteRef) {
    byte avg = 0;
    int offset = paletteRef[0];
    
    for (int i = 0; i < paletteRef[2]; i++) {
      // Integer mean of the channels: 200, 100 and 50 give 116.
      avg = (byte)(((imageData[offset] & 0xFF) + (imageData[offset + 1] & 0xFF) + (imageData[offset + 2] & 0xFF)) / 3 & 0xFF);
      
      imageData[offset] = avg;
      imageData[offset + 1] = avg;
      imageData[offset + 2] = avg;
      offset += 3;
    } 
  }
  
  private static void recolorPalette(byte[] imageData, int[] paletteRef, int color) {
    int offset = paletteRef[0];
    
    for (int i = 0; i < paletteRef[2]; i++) {
      imageData[offset] = (byte)(color >> 16 & 0xFF);
      imageData[offset + 1] = (byte)(color >> 8 & 0xFF);
      imageData[offset + 2] = (byte)(color >> 0 & 0xFF);
      offset += 3;
    } 
  }
  
  private static void replacePaletteColor(byte[] imageData, int[] paletteRef, int srcColor, int dstColor) {
    byte r = (byte)(srcColor >> 16 & 0xFF);
    byte g = (byte)(srcColor >> 8 & 0xFF);
    byte b = (byte)(srcColor & 0xFF);
    int offset = paletteRef[0];
    
    for (int i = 0; i < paletteRef[2]; i++) {
      // Only the first matching entry is replaced, because the loop stops there.
      if (r == imageData[offset] && g == imageData[offset + 1] && b == imageData[offset + 2]) {
        imageData[offset] = (byte)(dstColor >> 16 & 0xFF);
        imageData[offset + 1] = (byte)(dstColor >> 8 & 0xFF);
        imageData[offset + 2] = (byte)(dstColor & 0xFF);
        break;
      } 
      offset += 3;
    } 
  }

  
  // Recomputes the CRC of the PLTE chunk (type and data) and writes it after the palette.
  private static void writeChunkCrc(byte[] imageData, int[] paletteRef) {
    int crc = crc32(imageData, paletteRef[0] - 4, paletteRef[2] * 3 + 4);
    imageData[paletteRef[1]] = (byte)(crc >> 24 & 0xFF);
    imageData[paletteRef[1] + 1] = (byte)(crc >> 16 & 0xFF);
    imageData[paletteRef[1] + 2] = (byte)(crc >> 8 & 0xFF);
    imageData[paletteRef[1] + 3] = (byte)(crc & 0xFF);
  }
  
  private static int crc32(byte[] data, int start, int length) {
    int crc = -1;
    int[] crcTable = new int[256];
    
    for (int i = 0; i < 256; i++) {
      int k = i;
      for (int j = 0; j < 8; j++) {
        if ((k & 0x1) == 1) {
          // -306674912 is the reflected CRC-32 polynomial used by PNG; the table is rebuilt on
          // every call.
          k = -306674912 ^ k >>> 1;
        } else {
          k >>>= 1;
        } 
      } 
      crcTable[i] = k;
    } 
    
    for (int idx = start; idx < length + start; idx++) {
      crc = crcTable[(crc ^ (data[idx])) & 0xFF] ^ crc >>> 8;
    }
    // The final XOR with all ones completes the standard CRC-32.
    return crc ^ 0xFFFFFFFF;
  }
}
