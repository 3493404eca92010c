/*
 * Reads a resource file of concatenated images whose header, offset table and data bytes are all
 * shifted by a key byte, and decodes entries from an in-memory copy of the data. The one-argument
 * constructor loads every entry and closes the stream. The three-argument constructor keeps the
 * stream open and, only when preloadIndex or cacheSize is positive, loads the bytes before
 * offsets[preloadIndex] and sets up a least-recently-used image cache. getImage goes through
 * fetchImage, which uses the cache when present, and decodeImage, which builds the image directly
 * or after PngEditor recolours a copy of its bytes. openEntry reopens the file positioned at one
 * entry.
 */
package com.dralatec.bin;

import com.dralatec.functions.GraphicsUtil;
import com.dralatec.functions.PngEditor;
import com.dralatec.pub.Logger;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import game.GameCanvas;
import game.GameController;

public class ImageBin
{
  private String fileName;
  private int entryCount = 0;
  
  private int preloadIndex = 0;
  private byte[] data;
  private int[] offsets;
  public Image currentImage;
  private DataInputStream stream;
  private int currentIndex;
  /**
   * Header key: subtracted from the entry count, from each offset as key times index, and from
   * every data byte.
   */
  private int keyOffset = 0;
  
  private short cacheSize = 0;
  private Image[] cachedImages;
  private short[] cachedKeys;
  /**
   * Recency rank per slot, kept as a permutation of 0..cacheSize-1; the rank-0 slot is evicted
   * next and the latest hit holds cacheSize-1.
   */
  private short[] lruRank;
  private byte[] cachedTypes;
  
  public ImageBin(String fileName, int preloadIndex, int cacheSize) throws Exception {
    this.fileName = fileName;
    this.preloadIndex = preloadIndex;
    this.cacheSize = (short)cacheSize;
    this.stream = new DataInputStream(GameCanvas.resourceStream("".getClass(), "/" + fileName));
    readHeader();
    Logger.logPair("Open", "Bin Files " + fileName + " OK");
  }
  
  public ImageBin(String fileName) throws Exception {
    this.fileName = fileName;
    this.preloadIndex = 0;
    this.cacheSize = 0;
    this.stream = new DataInputStream(GameCanvas.resourceStream("".getClass(), "/" + fileName));
    readHeader();
    // The last offset is the end of the data, so only indices 0 to entryCount - 2 are decodable,
    // since decodeImage reads offsets[index + 1].
    this.data = new byte[this.offsets[this.entryCount - 1]];
    this.stream.readFully(this.data);
    // The byte cast wraps: with key 5 a stored 3 becomes -2, which is 254 unsigned.
    for (int j = 0; j < this.data.length; j++) {
      this.data[j] = (byte)(this.data[j] - this.keyOffset);
    }
    this.currentIndex = 0;
    this.stream.close();
    Logger.logPair("Open", "Bin Files " + fileName + " OK");
  }
  
  public int getOffset(int index) {
    return (index >= 0 && index < this.entryCount) ? this.offsets[index] : -1;
  }
  
  public byte[] getData() {
    return this.data;
  }
  
  public void release() {
    clearCache();
    this.data = null;
    this.offsets = null;
  }
  
  // Header: key byte, entry count (shifted by the key) and offsets (shifted by key * index);
  // preloaded data bytes are shifted by the key as well.
  private void readHeader() throws Exception {
    this.currentIndex = 0;
    this.keyOffset = this.stream.readUnsignedByte();
    // Example: key 5 and a stored count of 10 give 5 entries; a stored offset of 130 at index 2
    // becomes 130 - 2 * 5 = 120.
    this.entryCount = this.stream.readUnsignedShort() - this.keyOffset;
    this.offsets = new int[this.entryCount];
    for (int i = 0; i < this.entryCount; i++) {
      this.offsets[i] = this.stream.readInt() - i * this.keyOffset;
    }
    // With neither preloading nor caching, data stays null and the stream stays positioned at the
    // first data byte.
    if (this.preloadIndex <= 0 && this.cacheSize <= 0)
      return; 
    // Only entries ending at or before offsets[preloadIndex] can be decoded later; with
    // preloadIndex 0 this reads offsets[0] bytes.
    this.data = new byte[this.offsets[this.preloadIndex]];
    this.stream.readFully(this.data);
    for (int j = 0; j < this.data.length; j++) {
      this.data[j] = (byte)(this.data[j] - this.keyOffset);
    }
    if (this.cacheSize > 0) {
      this.cachedImages = new Image[this.cacheSize];
      this.cachedKeys = new short[this.cacheSize];
      this.lruRank = new short[this.cacheSize];
      this.cachedTypes = new byte[this.cacheSize];
      clearCache();
    } 
    this.currentIndex = this.preloadIndex;
  }
  
  public DataInputStream openEntry(int index) throws Exception {
    closeStream();
    this.stream = new DataInputStream(GameCanvas.resourceStream("".getClass(), "/" + this.fileName));
    // Skips the 3 header bytes (key byte and count), 4 bytes per offset, then the entry's offset:
    // 5 entries at offset 120 skip 3 + 20 + 120 = 143 bytes. Bytes read from the returned stream
    // still carry the key shift.
    this.stream.skip(3 + (this.entryCount << 2) + this.offsets[index]);
    this.currentIndex = index;
    return this.stream;
  }
  
  public void closeStream() {
    try {
      this.stream.close();
    } catch (Exception exception) {}
    this.stream = null;
  }
  
  // Returns the cache slot holding the image, decoding it into the least recently used slot if absent.
  private short cacheImage(int index, byte paletteIdx, int scale) {
    short i;
    for (i = 0; i < this.cacheSize; i = (short)(i + 1)) {
      if (this.cachedKeys[i] == index && this.cachedTypes[i] == paletteIdx) {
        return i;
      }
    } 
    
    // On a miss, fetchImage keeps the ranks a permutation, so the loop always finds a rank-0 slot
    // to replace.
    i = 0;
    for (short s = 0; s < this.cacheSize; s = (short)(s + 1)) {
      if (this.lruRank[s] == 0) {
        i = s;
        break;
      } 
    } 
    // A null result is cached too, so later hits on this key return null without decoding again.
    this.cachedImages[i] = decodeImage(index, paletteIdx, scale);
    this.cachedKeys[i] = (short)index;
    this.cachedTypes[i] = paletteIdx;
    return i;
  }
  
  public void clearCache() {
    this.currentImage = null;
    for (short s = 0; s < this.cacheSize; s = (short)(s + 1)) {
      this.cachedKeys[s] = -1;
      this.lruRank[s] = s;
      this.cachedTypes[s] = -1;
      this.cachedImages[s] = null;
    } 
  }
  
  public Image getImage(int index, byte paletteIdx) {
    return getImage(index, paletteIdx, 100);
  }
  
  public Image getImage(int index, byte paletteIdx, int scale) {
    return fetchImage(index, paletteIdx, scale);
  }
  
  public Image getImage(int index) {
    return fetchImage(index, (byte)-1, 100);
  }
  
  private Image fetchImage(int index, byte paletteIdx, int scale) {
    this.currentImage = null;
    if (this.cacheSize > 0) {
      short slot = cacheImage(index, paletteIdx, scale);
      // Moves the slot to the top: ranks [0,1,2] with a hit on slot 0 become [3,1,2], then every
      // rank above 0 drops by one, giving [2,0,1], so slot 1 is evicted next.
      short oldRank = this.lruRank[slot];
      this.lruRank[slot] = this.cacheSize;
      for (short i = 0; i < this.cacheSize; i = (short)(i + 1)) {
        if (this.lruRank[i] > oldRank) {
          this.lruRank[i] = (short)(this.lruRank[i] - 1);
        } 
      } 
      this.currentImage = this.cachedImages[slot];
    } else {
      this.currentImage = decodeImage(index, paletteIdx, scale);
    }  return this.currentImage;
  }
  
  private Image decodeImage(int index, byte paletteIdx, int scale) {
    Image image = null;
    try {
      int offset = this.offsets[index];
      int length = this.offsets[index + 1] - this.offsets[index];
      if (length == 0) return null; 
      if (paletteIdx < 0) {
        image = Image.createImage(this.data, offset, length);
      } else {
        // PngEditor rewrites the palette in place, so it works on a copy and the shared data stays
        // unchanged for later decodes.
        try { byte[] pngBytes = new byte[length];
          System.arraycopy(this.data, offset, pngBytes, 0, length);
          if (paletteIdx == 100) {
            image = PngEditor.getGrayImage(pngBytes);
          } else {
            // State 0 swaps one colour, 1 swaps each pair of the arrays, 2 paints the whole
            // palette with dstColor; any other state leaves image null.
            switch (GameController.palettes[paletteIdx].state) {
              case 0:
                image = PngEditor.getPalettedImage(pngBytes, GameController.palettes[paletteIdx].srcColor, GameController.palettes[paletteIdx].dstColor);
                break;
              case 1:
                image = PngEditor.getPalettedImage(pngBytes, GameController.palettes[paletteIdx].srcColors, GameController.palettes[paletteIdx].dstColors);
                break;
              case 2:
                image = PngEditor.getRecoloredImage(pngBytes, GameController.palettes[paletteIdx].dstColor);
                break;
            } 
          } 
        } catch (Exception exception) {
          // On any recolouring failure the plain image is returned through getImage(index), which
          // also resets currentImage and uses the cache under palette -1.
          return getImage(index);
        } 
      } 
      if (scale != 100) image = GraphicsUtil.scaleImage(image, scale);
    } catch (Exception exception) {
      Logger.logPair("ERR " + this.fileName, "createRawTemp @ " + index);
    } 
    return image;
  }
}
