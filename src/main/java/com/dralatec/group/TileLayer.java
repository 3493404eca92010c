/*
 * Loads one tile layer and its map data from entries in static ImageBin sheets, and paints it.
 * loadCells reads the cell list, where each cell is either an image from a tile sheet or a
 * reference to another layer of the same LayerGroup. It also reads an optional tile grid that the
 * ScrollBuffer draws through drawTile, and it loads the referenced layers recursively.
 * loadAttributes and loadCollision fill tile, type, spawn and item arrays on the shared MapState,
 * and syncMap copies grid sizes there before the view is resized and refreshed. paintLayers copies
 * the scroll buffer to the screen and then draws the cells over it relative to the camera.
 */
package com.dralatec.group;

import com.dralatec.bin.ImageBin;
import com.dralatec.functions.GraphicsUtil;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.Logger;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;

public class TileLayer {

	protected int cellCount;
	protected boolean hasAttributes;
	protected boolean hasCollision;
	protected int width;
	protected int height;
	protected int backgroundColor;
	protected int[] cellOffsetX;
	protected int[] cellOffsetY;
	protected int[] cellKinds;
	/**
	 * When bit 15 is set, the cell stands for layer (value & 1023). Otherwise the low 10 bits
	 * index the image, and bits 12 to 14 give its transform.
	 */
	protected int[] cellTiles;
	private LayerGroup group;
	private int layerIndex;
	/**
	 * Holds, in read order, the indices of cells whose group id is not -1.
	 */
	protected int[] attrCells;
	protected int attrCount;
	private int[] cellGroupIds;
	private int[] cellSubIds;
	private int[] cellStates;
	private int[] cellFrames;
	protected int rows;
	protected int cols;
	protected int attrRows;
	protected int attrCols;
	protected int attrTotal;
	protected byte cellWidth;
	protected byte cellHeight;
	private int attrCellWidth;
	private int attrCellHeight;
	/**
	 * A value of -1 marks an empty grid slot. Any other value is a 12-bit image index, with its
	 * rotation in mapRotations and its sheet code in mapFlags.
	 */
	private int[] mapTiles;
	private int[] mapFlags;
	private int[] mapRotations;
	protected int gridRows;
	protected int gridCols;
	protected int gridTotal;
	private int gridCellWidth;
	private int gridCellHeight;
	protected boolean active = false;
	public MapState map;
	public ScrollBuffer view;
	private ImageBin currentSheet;
	public int selected = -1;
	public int shiftX = 0;
	public int shiftY = 0;
	int cellIndex;
	int cellValue;
	private static int sheetIndex;
	public static ImageBin activeSheet;
	public static ImageBin sheet1;
	public static ImageBin sheet2;
	public static ImageBin sheet3;
	public static ImageBin sheet4;
	public static ImageBin sheet5;
	public static ImageBin sheet6;
	public static ImageBin sheet7;
	public static ImageBin tileSheet1;
	public static ImageBin tileSheet2;
	public static ImageBin tileSheet3;
	public static ImageBin tileSheet4;
	public static ImageBin tileSheet5;
	public static ImageBin tileSheet6;
	public static ImageBin tileSheet7;
	public static ImageBin tileSheet8;
	public static ImageBin tileSheet9;
	public static ImageBin tileSheet10;
	public static ImageBin attrSheet;
	public static ImageBin collisionSheet;
	protected static int loadCount = 0;
	protected static int cullX = 0;
	protected static int cullY = 0;
	protected static int cullFlag = 0;
	private static int sheetLimit = 7;
	private static int attrBase = 65;
	private static int attrLimit = 35;
	/**
	 * Holds the screen Graphics while drawTile has it swapped out.
	 */
	Graphics graphics;

	/**
	 * The layer shares the group's ScrollBuffer, so the group's view must already exist, as the
	 * LayerGroup constructor ensures.
	 */
	protected TileLayer(int index, LayerGroup group) {
		this.attrCount = 0;
		this.layerIndex = 0;
		this.layerIndex = index;
		this.group = group;
		this.view = group.view;
	}

	/**
	 * Codes 101 to 110 pick tileSheet1 to tileSheet10. Any other code leaves currentSheet as the
	 * previous call set it.
	 */
	protected void selectSheet(int sheet) {
		switch(sheet) {
		case 101:
			this.currentSheet = tileSheet1;
			break;
		case 102:
			this.currentSheet = tileSheet2;
			break;
		case 103:
			this.currentSheet = tileSheet3;
			break;
		case 104:
			this.currentSheet = tileSheet4;
			break;
		case 105:
			this.currentSheet = tileSheet5;
			break;
		case 106:
			this.currentSheet = tileSheet6;
			break;
		case 107:
			this.currentSheet = tileSheet7;
			break;
		case 108:
			this.currentSheet = tileSheet8;
			break;
		case 109:
			this.currentSheet = tileSheet9;
			break;
		case 110:
			this.currentSheet = tileSheet10;
		}

	}

	/**
	 * Picks the sheet from the cell kind and loads the image in 4-bit, 5-bit or default form,
	 * according to MapState's mode flags. Visibility is tested with the cell offset and the loaded
	 * image's size. The image is drawn at base plus offset, using the transform in bits 12 to 14.
	 */
	protected void drawCell(int baseX, int baseY, int cellIndex) {
		int tileIndex = this.cellTiles[cellIndex] & 1023;
		this.selectSheet(this.cellKinds[cellIndex]);
		if(MapState.fourBitMode) {
			this.currentSheet.getImage(tileIndex, (byte)4);
		} else if(MapState.fiveBitMode) {
			this.currentSheet.getImage(tileIndex, (byte)5);
		} else {
			this.currentSheet.getImage(tileIndex);
		}

		if(this.isVisible(this.cellOffsetX[cellIndex], this.cellOffsetY[cellIndex], this.currentSheet.currentImage.getWidth(), this.currentSheet.currentImage.getHeight())) {
			GraphicsUtil.drawImage(this.currentSheet.currentImage, baseX + this.cellOffsetX[cellIndex], baseY + this.cellOffsetY[cellIndex], this.cellTiles[cellIndex] >> 12 & 7);
		}

	}

	/**
	 * Draws every cell of the referenced layer at the same base, from last to first. Nested
	 * references are not followed, because drawCell treats every cell of the sub-layer as an
	 * image.
	 */
	protected void drawCellLayers(int baseX, int baseY, int cellIndex) {
		int tileIndex = this.cellTiles[cellIndex] & 1023;
		for(int i = this.group.layers[tileIndex].cellCount - 1; i >= 0; --i) {
			this.group.layers[tileIndex].drawCell(baseX, baseY, i);
		}

	}

	/**
	 * Returns false whenever GameCanvas.checkEntry9 is true. Otherwise the rectangle must overlap
	 * the 176 by 208 camera window. For example, with cameraX 100, offsetX 90 and width 24, the
	 * right edge reaches 113, so the rectangle counts if its vertical span meets cameraY through
	 * cameraY + 207.
	 */
	protected boolean isVisible(int offsetX, int offsetY, int width, int height) {
		if(GameCanvas.checkEntry9()) {
			return false;
		} else {
			if(offsetX < MapState.cameraX) {
				if(offsetX + width - 1 >= MapState.cameraX && offsetY <= this.map.cameraY + 208 - 1 && offsetY + height - 1 >= this.map.cameraY) {
					return true;
				}
			} else if(offsetX <= MapState.cameraX + 176 - 1 && offsetY <= this.map.cameraY + 208 - 1 && offsetY + height - 1 >= this.map.cameraY) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Map tile size is fixed at 24 whatever cellWidth is, so a width of 480 gives 20 columns.
	 * Attribute and grid cell sizes are copied as they were last loaded, so this should follow
	 * loadAttributes and loadCollision. resetPosition runs last, on the updated sizes.
	 */
	protected void syncMap() {
		this.map.pixelWidth = this.width;
		this.map.pixelHeight = this.height;
		this.map.tileWidth = 24;
		this.map.tileHeight = 24;
		this.map.tileRows = this.map.pixelHeight / this.map.tileHeight;
		this.map.tileCols = this.map.pixelWidth / this.map.tileWidth;
		this.map.attrCellWidth = this.attrCellWidth;
		this.map.attrCellHeight = this.attrCellHeight;
		this.map.attrRows = this.attrRows;
		this.map.attrCols = this.attrCols;
		this.map.gridCellWidth = this.gridCellWidth;
		this.map.gridCellHeight = this.gridCellHeight;
		this.map.gridRows = this.gridRows;
		this.map.gridCols = this.gridCols;
		this.map.resetPosition();
	}

	/**
	 * Copies the scroll buffer to the screen first, then draws cells from last to first so cell 0
	 * lands on top. A group cell adds its own offset to the base, so its sub-layer's cells are
	 * placed relative to that point.
	 */
	protected void paintLayers(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean fullRedraw, int layerDepth, boolean flipX, boolean flipY) {
		this.view.paint(GameScreen.screenGraphics);
		for(int i = this.cellCount - 1; i >= 0; --i) {
			switch(this.cellTiles[i] >> 15) {
			case 0:
				this.drawCell(x - MapState.cameraX, y - this.map.cameraY, i);
				break;
			case 1:
				this.drawCellLayers(x + this.cellOffsetX[i] - MapState.cameraX, y + this.cellOffsetY[i] - this.map.cameraY, i);
			}
		}

	}

	/**
	 * Reads a flag byte, then grid rows, grid cols and entry count (u16). Each entry then gives a
	 * position (u16), a type (u16) and a sub value (u8). Every grid slot starts at -1 and is set
	 * to its entry's type. The spawn and item lists are filled starting at spawnCount and
	 * itemCount, which callers set to zero beforehand.
	 */
	protected void loadCollision(int index) {
		try {
			DataInputStream stream = collisionSheet.openEntry(LayerGroup.collisionEntryBase + index);
			this.hasCollision = stream.readByte() > 0;
			if(!this.hasCollision) {
				stream.close();
				return;
			}

			this.gridRows = stream.readUnsignedShort();
			this.gridCols = stream.readUnsignedShort();
			this.gridTotal = stream.readUnsignedShort();
			// Grid cell size divides the pixel size set earlier by loadCells. A zero row or column
			// count throws here, and the exception is caught and printed below.
			this.gridCellWidth = this.width / this.gridCols;
			this.gridCellHeight = this.height / this.gridRows;
			this.map.gridTypes = new int[this.gridRows * this.gridCols];
			this.map.spawnCells = new int[this.gridTotal];
			this.map.spawnKinds = new int[this.gridTotal];
			this.map.itemCells = new int[this.gridTotal];

			int idx;
			for(idx = 0; idx < this.map.gridTypes.length; ++idx) {
				this.map.gridTypes[idx] = -1;
			}

			for(idx = 0; idx < this.gridTotal; ++idx) {
				this.map.cellPos = stream.readUnsignedShort();
				this.map.cellType = stream.readUnsignedShort();
				this.map.cellSub = stream.readUnsignedByte();
				this.map.gridTypes[this.map.cellPos] = this.map.cellType;
				// Each entry resets only its own slot to -1. The running spawn and item counts
				// never exceed idx, so a slot already written is never cleared later, and unused
				// trailing slots stay -1.
				this.map.spawnCells[idx] = -1;
				this.map.spawnKinds[idx] = -1;
				this.map.itemCells[idx] = -1;
				// Types 50 to 69 become spawns together with their sub value, and types 71 to 99
				// become items. Type 70 is neither.
				if(this.map.cellType >= 50 && this.map.cellType < 70) {
					this.map.spawnCells[this.map.spawnCount] = this.map.cellPos;
					this.map.spawnKinds[this.map.spawnCount] = this.map.cellSub;
					++this.map.spawnCount;
				} else if(this.map.cellType > 70 && this.map.cellType <= 99) {
					this.map.itemCells[this.map.itemCount] = this.map.cellPos;
					++this.map.itemCount;
					// For types 80 to 93, the entry and its left, upper and upper-left neighbours
					// in map.tiles are set to 99. If the slot two rows up is not such a type, that
					// row's pair is set to 1. Unless the type is 83, the slot left of the pair
					// becomes 98 and the slot right of it becomes 97, each only when the grid slot
					// two columns over on that side is not such a type and the target is not
					// already 99.
					if(this.map.cellType >= 80 && this.map.cellType <= 93) {
						this.map.tiles[this.map.cellPos] = 99;
						this.map.tiles[this.map.cellPos - 1] = 99;
						this.map.tiles[this.map.cellPos - this.gridCols] = 99;
						this.map.tiles[this.map.cellPos - this.gridCols - 1] = 99;
						if(this.map.gridTypes[this.map.cellPos - this.gridCols * 2] < 80 || this.map.gridTypes[this.map.cellPos - this.gridCols * 2] > 93) {
							this.map.tiles[this.map.cellPos - this.gridCols * 2] = 1;
							this.map.tiles[this.map.cellPos - this.gridCols * 2 - 1] = 1;
							if(this.map.cellType != 83) {
								if((this.map.gridTypes[this.map.cellPos - 2] < 80 || this.map.gridTypes[this.map.cellPos - 2] > 93) && this.map.tiles[this.map.cellPos - this.gridCols * 2 - 2] != 99) {
									this.map.tiles[this.map.cellPos - this.gridCols * 2 - 2] = 98;
								}

								if((this.map.gridTypes[this.map.cellPos + 2] < 80 || this.map.gridTypes[this.map.cellPos + 2] > 93) && this.map.tiles[this.map.cellPos - this.gridCols * 2 + 1] != 99) {
									this.map.tiles[this.map.cellPos - this.gridCols * 2 + 1] = 97;
								}
							}
						}
					}
				}
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads a flag byte, then rows, cols and entry count, then for each entry a cell index (u16)
	 * and a value (u8). tiles and baseTiles both start at -1 and receive the same values, and
	 * loadCollision later changes only tiles. A zero flag leaves the map untouched.
	 */
	protected void loadAttributes(int index) {
		try {
			DataInputStream stream = attrSheet.openEntry(LayerGroup.attrEntryBase + index);
			this.hasAttributes = stream.readUnsignedByte() > 0;
			if(!this.hasAttributes) {
				stream.close();
				return;
			}

			this.attrRows = stream.readUnsignedShort();
			this.attrCols = stream.readUnsignedShort();
			this.attrTotal = stream.readUnsignedShort();
			this.attrCellWidth = this.width / this.attrCols;
			this.attrCellHeight = this.height / this.attrRows;
			System.out.println("AttrCellW == " + this.attrCellWidth);
			System.out.println("this.width == " + this.width);
			System.out.println("AttrCellCols == " + this.attrCols);
			this.map.tiles = new int[this.attrRows * this.attrCols];
			this.map.baseTiles = new int[this.attrRows * this.attrCols];

			for(int i = 0; i < this.map.tiles.length; ++i) {
				this.map.tiles[i] = -1;
				this.map.baseTiles[i] = -1;
			}

			for(int i = 0; i < this.attrTotal; ++i) {
				this.cellIndex = stream.readUnsignedShort();
				this.cellValue = stream.readUnsignedByte();
				this.map.tiles[this.cellIndex] = this.cellValue;
				this.map.baseTiles[this.cellIndex] = this.cellValue;
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads entry mapEntryBase + index from the sheet that sheetIndex picks. The layout is a cell
	 * count (u8), width and height (u16), and a colour int masked to 24 bits. Each cell then gives
	 * a tile code (u16), a kind (u8), a signed group id, a sub id byte only when the group id is
	 * not -1, and x and y offsets (s16). A failure inside the try is logged and printed, not
	 * rethrown.
	 */
	protected void loadCells(int index) throws Exception {
		System.out.println("index == " + index);
		int cursor = 0;
		int cell = 0;
		++loadCount;
		this.chooseSheet();

		try {
			DataInputStream stream = activeSheet.openEntry(LayerGroup.mapEntryBase + index);
			this.cellCount = stream.readUnsignedByte();
			this.width = stream.readUnsignedShort();
			this.height = stream.readUnsignedShort();
			this.backgroundColor = stream.readInt() & 16777215;
			this.cellTiles = new int[this.cellCount];
			this.cellKinds = new int[this.cellCount];
			this.cellGroupIds = new int[this.cellCount];
			this.cellFrames = new int[this.cellCount];
			this.cellStates = new int[this.cellCount];
			this.cellOffsetX = new int[this.cellCount];
			this.cellOffsetY = new int[this.cellCount];
			this.cellSubIds = new int[this.cellCount];

			int entryCount;
			for(cell = 0; cell < this.cellCount; ++cell) {
				this.cellTiles[cell] = stream.readUnsignedShort();
				this.cellKinds[cell] = stream.readUnsignedByte();
				this.cellGroupIds[cell] = stream.readByte();
				this.cellSubIds[cell] = -1;
				this.cellStates[cell] = 0;
				if(this.cellGroupIds[cell] != -1) {
					this.cellSubIds[cell] = stream.readByte();
					++this.attrCount;
				}

				this.cellOffsetX[cell] = stream.readShort();
				this.cellOffsetY[cell] = stream.readShort();
				this.cellFrames[cell] = 0;
			}

			// A positive count means a sparse tile grid with its own cell size follows. A count of
			// zero leaves mapTiles null with 24-pixel cells, so drawTile draws nothing.
			entryCount = stream.readUnsignedShort();
			this.mapTiles = null;
			if(entryCount > 0) {
				this.cellWidth = stream.readByte();
				this.cellHeight = stream.readByte();
				cursor = 0;
				// Column and row counts round up so a partial edge cell still gets a slot. For
				// example, a width of 100 with 24-pixel cells gives 4 + 1 = 5 columns.
				this.cols = this.width / this.cellWidth;
				if(this.width % this.cellWidth != 0) {
					++this.cols;
				}

				this.rows = this.height / this.cellHeight;
				if(this.height % this.cellHeight != 0) {
					++this.rows;
				}

				this.mapTiles = new int[this.rows * this.cols];
				this.mapFlags = new int[this.mapTiles.length];
				this.mapRotations = new int[this.mapTiles.length];

				int entry;
				for(entry = 0; entry < this.mapTiles.length; ++entry) {
					this.mapTiles[entry] = -1;
				}

				// each entry: cell position, tile (low 12 bits) with rotation (high 4 bits), sheet
				for(entry = 0; entry < entryCount; ++entry) {
					// The position is read as a signed short, so it must lie between 0 and rows *
					// cols - 1.
					cursor = stream.readShort();
					this.mapTiles[cursor] = stream.readShort();
					// For example, the value 0x3005 splits into rotation 3 and tile 5.
					this.mapRotations[cursor] = this.mapTiles[cursor] >> 12 & 15;
					this.mapTiles[cursor] &= 4095;
					this.mapFlags[cursor] = stream.readUnsignedByte();
				}
			} else {
				this.cellWidth = 24;
				this.cellHeight = 24;
				this.cols = this.width / this.cellWidth;
				if(this.width % this.cellWidth != 0) {
					++this.cols;
				}

				this.rows = this.height / this.cellHeight;
				if(this.height % this.cellHeight != 0) {
					++this.rows;
				}
			}

			stream.close();
			int next = 0;
			this.attrCells = new int[this.attrCount];

			for(cell = 0; cell < this.cellCount; ++cell) {
				if(this.cellGroupIds[cell] != -1) {
					this.attrCells[next] = cell;
					++next;
				}
			}

			stream.close();
			activeSheet.closeStream();
			stream = null;
		} catch (Exception e) {
			Logger.logMessage(e.getMessage() + " index:" + index);
			e.printStackTrace();
		}

		// load the sub-layers referenced by group cells
		for(cell = 0; cell < this.cellCount; ++cell) {
			int tileCode = this.cellTiles[cell];
			if(tileCode >> 15 == 1) {
				int sub = tileCode & 1023;
				// A slot already filled is never reloaded, so a layer referenced by several cells
				// is read only once. The new sub-layer receives this layer's map only after its
				// cells are read.
				if(this.group.layers[sub] == null) {
					this.group.layers[sub] = new TileLayer(sub, this.group);
					this.group.layers[sub].loadCells(sub);
					this.group.layers[sub].map = this.map;
				}
			}
		}

	}

	/**
	 * Spawn and item counts are cleared because loadCollision appends at those counts. Attributes
	 * load before collision because collision writes into map.tiles. The buffer is then sized to
	 * 10 rows by 9 columns and fully redrawn.
	 */
	protected void loadAndRefresh(int index) {
		System.out.println("attr == " + index);
		this.map.spawnCount = 0;
		this.map.itemCount = 0;
		this.loadAttributes(index);
		this.loadCollision(index);
		this.syncMap();
		this.view.setViewSize(10, 9);
		this.view.refresh();
	}

	/**
	 * Runs the same sequence as loadAndRefresh, but attribute and collision entries may come from
	 * different indices.
	 */
	protected void loadPair(int attrIndex, int collisionIndex) {
		this.map.spawnCount = 0;
		this.map.itemCount = 0;
		this.loadAttributes(attrIndex);
		this.loadCollision(collisionIndex);
		this.syncMap();
		this.view.setViewSize(10, 9);
		this.view.refresh();
	}

	/**
	 * Resizes and redraws the view from map data already loaded, without reading any entry.
	 */
	protected void refreshView() {
		this.map.spawnCount = 0;
		this.map.itemCount = 0;
		this.syncMap();
		this.view.setViewSize(10, 9);
		this.view.refresh();
	}

	protected void releaseView() {
		this.view.release();
	}

	/**
	 * Reached from the ScrollBuffer through LayerGroup.draw with an index into this layer's grid.
	 * A null grid, an out-of-range cell or an empty slot draws nothing.
	 */
	public void drawTile(Graphics g, int x, int y, int cell) {
		if(this.mapTiles == null) {
			return;
		}

		if(cell >= 0 && cell < this.mapTiles.length) {
			if(this.mapTiles[cell] < 0) {
				return;
			}

			this.selectSheet(this.mapFlags[cell]);
			if(MapState.fourBitMode) {
				this.currentSheet.getImage(this.mapTiles[cell], (byte)4);
			} else if(MapState.fiveBitMode) {
				this.currentSheet.getImage(this.mapTiles[cell], (byte)5);
			} else {
				this.currentSheet.getImage(this.mapTiles[cell]);
			}

			// draw onto the given graphics, then restore the screen's graphics
			DirectGraphics savedDirect = GameScreen.directGraphics;
			GameScreen.directGraphics = DirectUtils.getDirectGraphics(g);
			this.graphics = GameScreen.screenGraphics;
			GameScreen.screenGraphics = g;
			GameScreen.drawImage(this.currentSheet.currentImage, x, y, this.mapRotations[cell]);
			GameScreen.directGraphics = savedDirect;
			GameScreen.screenGraphics = this.graphics;
		}
	}

	/**
	 * Returns -1 outside the grid. Division truncates toward zero, so x from -23 to -1 still maps
	 * to column 0.
	 */
	public int cellIndexAt(int x, int y) {
		int row = y / this.cellHeight;
		int col = x / this.cellWidth;
		return row >= 0 && row < this.rows && col >= 0 && col < this.cols?row * this.cols + col:-1;
	}

	/**
	 * Values 1 to 7 pick sheet1 to sheet7. Any other value leaves activeSheet as it was.
	 */
	private void chooseSheet() {
		switch(sheetIndex) {
		case 1:
			activeSheet = sheet1;
			break;
		case 2:
			activeSheet = sheet2;
			break;
		case 3:
			activeSheet = sheet3;
			break;
		case 4:
			activeSheet = sheet4;
			break;
		case 5:
			activeSheet = sheet5;
			break;
		case 6:
			activeSheet = sheet6;
			break;
		case 7:
			activeSheet = sheet7;
		}

	}

	/**
	 * The index is static, so it applies to every later loadCells in every layer.
	 */
	public static void setSheetIndex(int sheet) {
		sheetIndex = sheet;
	}

}
