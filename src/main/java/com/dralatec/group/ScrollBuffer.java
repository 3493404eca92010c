/*
 * Keeps an off-screen image exactly one view grid in size that wraps like a ring, so scrolling
 * redraws only the row or column that becomes exposed. setViewSize must run first to size the
 * image from the source's bounds and cell info. refresh then lines the grid up with the source
 * origin and fills every slot. The scroll methods move the offsets and fill new edges through
 * fillTiles and drawTile, which asks the source to draw each map cell into its slot. paint copies
 * the ring to the screen at the wrapped scroll position.
 */
package com.dralatec.group;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollBuffer {

	public Image buffer;
	private Graphics bufferGraphics;
	private int bufferW;
	private int bufferH;
	private int offsetX;
	private int offsetY;
	private int scrollX;
	private int scrollY;
	private int viewRows;
	private int viewCols;
	private int tileRow;
	private int tileCol;
	private int tileW;
	private int tileH;
	private int background;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int mapRows;
	private int mapCols;
	private Viewable source;

	public ScrollBuffer(Viewable source) {
		this.source = source;
	}

	/**
	 * The offsets start with the buffer centred over the view. With 9 columns of 24-pixel tiles
	 * the buffer is 216 wide, so a 176-wide view gives offsetX -20. With 10 rows the buffer is 240
	 * high, so a 208-high view gives offsetY -16.
	 */
	public void setViewSize(int rows, int cols) {
		int[] bounds = this.source.getBounds();
		this.viewX = bounds[0];
		this.viewY = bounds[1];
		this.viewWidth = bounds[2];
		this.viewHeight = bounds[3];
		int[] info = null;
		info = this.source.getCellInfo();
		this.background = info[0];
		this.tileW = info[1];
		this.tileH = info[2];
		this.mapRows = info[3];
		this.mapCols = info[4];
		info = null;
		this.viewRows = rows;
		this.viewCols = cols;
		this.bufferW = this.viewCols * this.tileW;
		this.bufferH = this.viewRows * this.tileH;
		this.offsetX = -1 * ((this.bufferW - this.viewWidth) / 2);
		this.offsetY = -1 * ((this.bufferH - this.viewHeight) / 2);
		this.scrollX = 0;
		this.scrollY = 0;
		this.tileRow = 0;
		this.tileCol = 0;
		this.buffer = Image.createImage(this.bufferW, this.bufferH);
		this.bufferGraphics = this.buffer.getGraphics();
		this.bufferGraphics.setColor(this.background);
		this.bufferGraphics.fillRect(0, 0, this.bufferW, this.bufferH);
	}

	public void release() {
		this.buffer = null;
		this.bufferGraphics = null;
	}

	public void paint(Graphics g) {
		g.setColor(this.background);
		g.fillRect(0, 0, 176, 208);
		// the buffer wraps around, so it is drawn four times to cover the view
		g.drawImage(this.buffer, this.offsetX - this.scrollX, this.offsetY - this.scrollY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.buffer, this.offsetX + this.bufferW - this.scrollX, this.offsetY - this.scrollY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.buffer, this.offsetX - this.scrollX, this.offsetY + this.bufferH - this.scrollY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.buffer, this.offsetX + this.bufferW - this.scrollX, this.offsetY + this.bufferH - this.scrollY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A positive delta lowers offsetX. While the buffer's right edge falls short of the view's
	 * right edge, the column just past the grid is drawn into the slot freed on the left, and
	 * scrollX advances one tile. For example, with bufferW 216 and tileW 24, scrollX 192 becomes
	 * (192 + 24) % 216 = 0.
	 */
	public void scrollHorizontal(int delta) {
		for(this.offsetX -= delta; this.offsetX + this.bufferW < this.viewX + this.viewWidth; ++this.tileCol) {
			this.fillTiles(this.tileRow, this.tileCol + this.viewCols, this.viewRows, 1);
			this.offsetX += this.tileW;
			this.scrollX += this.tileW;
			this.scrollX %= this.bufferW;
		}

		// Adding bufferW before the modulo keeps scrollX non-negative, because Java's % keeps the
		// sign of a negative operand.
		while(this.offsetX > this.viewX) {
			this.fillTiles(this.tileRow, this.tileCol - 1, this.viewRows, 1);
			this.offsetX -= this.tileW;
			--this.tileCol;
			this.scrollX -= this.tileW;
			this.scrollX += this.bufferW;
			this.scrollX %= this.bufferW;
		}

	}

	/**
	 * Follows the same scheme as scrollHorizontal on the vertical axis, filling whole rows of
	 * viewCols tiles.
	 */
	public void scrollVertical(int delta) {
		for(this.offsetY -= delta; this.offsetY + this.bufferH < this.viewY + this.viewHeight; ++this.tileRow) {
			this.fillTiles(this.tileRow + this.viewRows, this.tileCol, 1, this.viewCols);
			this.offsetY += this.tileH;
			this.scrollY += this.tileH;
			this.scrollY %= this.bufferH;
		}

		while(this.offsetY > this.viewY) {
			this.fillTiles(this.tileRow - 1, this.tileCol, 1, this.viewCols);
			this.offsetY -= this.tileH;
			--this.tileRow;
			this.scrollY -= this.tileH;
			this.scrollY += this.bufferH;
			this.scrollY %= this.bufferH;
		}

	}

	/**
	 * Cells outside the map rows or columns are skipped, so their slots keep whatever was last
	 * drawn there.
	 */
	private void fillTiles(int row, int col, int rows, int cols) {
		for(int m = row; m < row + rows; ++m) {
			if(m >= 0 && m < this.mapRows) {
				for(int n = col; n < col + cols; ++n) {
					if(n >= 0 && n < this.mapCols) {
						this.drawTile(m, n);
					}
				}
			}
		}

	}

	/**
	 * Gives a row-major map index. With tileW 24 and mapCols 20, the point (50, 30) gives 1 * 20 +
	 * 2 = 22.
	 */
	public int indexAt(int x, int y) {
		return y / this.tileH * this.mapCols + x / this.tileW;
	}

	/**
	 * Map cell (row, col) lands in slot (row mod viewRows, col mod viewCols), which is how the
	 * buffer wraps: with 9 view columns, column 9 reuses slot 0. The slot is clipped and cleared
	 * before the source draws into it.
	 */
	private void drawTile(int row, int col) {
		int drawX = col * this.tileW;
		int drawY = row * this.tileH;
		int bufferX = col % this.viewCols * this.tileW;
		int bufferY = row % this.viewRows * this.tileH;
		this.bufferGraphics.setClip(bufferX, bufferY, this.tileW, this.tileH);
		this.bufferGraphics.setColor(this.background);
		this.bufferGraphics.fillRect(bufferX, bufferY, this.tileW, this.tileH);
		int index = this.indexAt(drawX, drawY);
		if(index >= this.mapCols * this.mapRows) {
			return;
		}

		this.source.draw(this.bufferGraphics, bufferX, bufferY, index);
		this.bufferGraphics.setClip(0, 0, this.bufferW, this.bufferH);
	}

	/**
	 * With tileW 24 and origin X 50, tileCol is 2 and offsetX is -2. scrollX becomes 48 mod
	 * bufferW, which equals tileCol mod viewCols times tileW, so the scroll position matches the
	 * slot mapping in drawTile. The buffer is cleared and every visible tile is redrawn.
	 */
	public void refresh() {
		this.tileCol = (this.source.getOriginX() + this.viewX) / this.tileW;
		this.tileRow = (this.source.getOriginY() + this.viewY) / this.tileH;
		this.offsetX = this.tileCol * this.tileW - this.source.getOriginX();
		this.offsetY = this.tileRow * this.tileH - this.source.getOriginY();
		this.scrollX = this.tileCol * this.tileW;
		this.scrollY = this.tileRow * this.tileH;
		this.scrollX %= this.bufferW;
		this.scrollY %= this.bufferH;
		this.bufferGraphics.setColor(this.background);
		this.bufferGraphics.fillRect(0, 0, this.bufferW, this.bufferH);
		this.fillTiles(this.tileRow, this.tileCol, this.viewRows, this.viewCols);
	}
}
