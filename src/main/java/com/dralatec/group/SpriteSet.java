/*
 * Holds one sprite frame made of parts read from a packed byte array, and draws those parts from
 * image sheets kept in static fields. readSprites fills parallel arrays of part ids, sheet kinds
 * and positions. drawSprites then picks a sheet for each part by its kind and draws through
 * GraphicsUtil. reset clears the parts so a frame can be read again.
 */
package com.dralatec.group;

import com.dralatec.bin.ImageBin;
import com.dralatec.functions.GraphicsUtil;
import com.dralatec.pub.Logger;

public class SpriteSet {

	private int spriteCount;
	protected int frameWidth;
	protected int frameHeight;
	protected int anchorX;
	protected int anchorY;
	/**
	 * The low 12 bits select the image in the sheet, and bits 12 to 14 give that part's own
	 * transform.
	 */
	private int[] spriteIds;
	private int[] spriteX;
	private int[] spriteY;
	private int[] spriteKinds;
	protected int index = 0;
	private ImageBin currentSheet = null;
	public static ImageBin sheetZero;
	public static ImageBin sheet81;
	public static ImageBin sheet82;
	public static ImageBin sheet83;
	public static ImageBin sheet84;
	public static ImageBin sheet85;
	public static ImageBin sheet71;
	public static ImageBin sheet72;
	public static ImageBin sheet73;
	public static ImageBin sheet74;
	public static ImageBin sheet75;
	public static ImageBin sheet76;
	public static ImageBin sheet77;
	public static ImageBin sheet78;
	public static ImageBin sheet79;
	public static ImageBin sheet70;

	protected SpriteSet(int index) {
		this.index = index;
	}

	protected void reset() {
		this.spriteCount = 0;
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.spriteIds = null;
		this.spriteX = null;
		this.spriteY = null;
		this.currentSheet = null;
		this.spriteKinds = null;
	}

	/**
	 * Parts are drawn from last to first, so the first part read is painted on top. A kind with no
	 * matching case keeps the sheet chosen for the previous part.
	 */
	protected void drawSprites(int x, int y, int transform, boolean clip) {
		int spriteId = 0;

		for(int i = this.spriteCount - 1; i >= 0; --i) {
			spriteId = this.spriteIds[i] & 4095;
			switch(this.spriteKinds[i]) {
			case 0:
				this.currentSheet = sheetZero;
				break;
			case 70:
				this.currentSheet = sheet70;
				break;
			case 71:
				this.currentSheet = sheet71;
				break;
			case 72:
				this.currentSheet = sheet72;
				break;
			case 73:
				this.currentSheet = sheet73;
				break;
			case 74:
				this.currentSheet = sheet74;
				break;
			case 75:
				this.currentSheet = sheet75;
				break;
			case 76:
				this.currentSheet = sheet76;
				break;
			case 77:
				this.currentSheet = sheet77;
				break;
			case 78:
				this.currentSheet = sheet78;
				break;
			case 79:
				this.currentSheet = sheet79;
				break;
			case 81:
				this.currentSheet = sheet81;
				break;
			case 82:
				this.currentSheet = sheet82;
				break;
			case 83:
				this.currentSheet = sheet83;
				break;
			case 84:
				this.currentSheet = sheet84;
				break;
			case 85:
				this.currentSheet = sheet85;
			}

			// getImage loads the image into the sheet's currentImage, which the draw call below
			// reads.
			this.currentSheet.getImage(spriteId);
			if(clip) {
				GraphicsUtil.drawTransformed(this.currentSheet.currentImage, this.spriteX[i], this.spriteY[i], x, y, this.frameWidth, this.frameHeight, this.spriteIds[i] >> 12 & 7, transform);
			} else {
				GraphicsUtil.drawTransformed(this.currentSheet.currentImage, this.spriteX[i], this.spriteY[i], x, y, this.frameWidth, this.frameHeight, this.spriteIds[i] >> 12 & 7, transform);
			}
		}

	}

	/**
	 * Reads big-endian data: a count (u8), frame width and height (u16), and anchor X and Y (s16).
	 * Then come 7 bytes per part: id (u16), kind (u8), and x and y (s16). A count of 2 therefore
	 * needs 9 + 14 = 23 bytes from offset. If the array is too short the read throws, the message
	 * is logged, and fields set before the failure keep their values.
	 */
	protected void readSprites(byte[] bin, int offset) {
		try {
			this.spriteCount = readU8(bin, offset);
			++offset;
			this.frameWidth = readU16(bin, offset);
			offset += 2;
			this.frameHeight = readU16(bin, offset);
			offset += 2;
			this.anchorX = readS16(bin, offset);
			offset += 2;
			this.anchorY = readS16(bin, offset);
			offset += 2;
			this.spriteIds = new int[this.spriteCount];
			this.spriteX = new int[this.spriteCount];
			this.spriteY = new int[this.spriteCount];
			this.spriteKinds = new int[this.spriteCount];

			for(int i = 0; i < this.spriteCount; ++i) {
				this.spriteIds[i] = readU16(bin, offset);
				offset += 2;
				this.spriteKinds[i] = readU8(bin, offset);
				++offset;
				this.spriteX[i] = readS16(bin, offset);
				offset += 2;
				this.spriteY[i] = readS16(bin, offset);
				offset += 2;
			}
		} catch (Exception e) {
			Logger.logMessage(e.getMessage());
		}

	}

	public static int readU8(byte[] data, int position) {
		return data[position] & 0xff;
	}

	/**
	 * The high byte keeps its sign and the low byte is masked, so bytes 0xFF, 0xFE give -2.
	 */
	public static short readS16(byte[] data, int position) {
		int high = data[position];
		int low = data[position + 1] & 255;
		return (short)(high << 8 | low);
	}

	/**
	 * Masking the sign-extended short gives a value from 0 to 65535, so the same bytes give 65534.
	 */
	public static int readU16(byte[] data, int position) {
		return readS16(data, position) & 0xffff;
	}

	/**
	 * Only sheetZero's cache is cleared here.
	 */
	public static void releaseSheets() {
		sheetZero.clearCache();
	}
}
