/*
 * Forwards loading, scrolling and painting to the tile layer at layerIndex, and acts as the
 * Viewable that its ScrollBuffer draws from. load must run before the other forwarding methods,
 * because it creates that layer and gives it the map. When the buffer asks for a cell, the group
 * walks the main layer's cells and may draw a tile from a sub-layer held in the same layers array.
 */
package com.dralatec.group;

import com.dralatec.map.MapState;

import javax.microedition.lcdui.Graphics;

public class LayerGroup implements Viewable {

	protected TileLayer[] layers;
	protected boolean[] cellDone;
	protected int[] cellTimers;
	protected int[] cellStates;
	private int layerIndex;
	public int offsetX = 0;
	public int offsetY = 0;
	public int lastX = 0;
	public int cellTotal = 0;
	public static int frameA = 0;
	public static int mapEntryBase = 0;
	public static int attrEntryBase = 0;
	public static int collisionEntryBase = 0;
	private MapState map;
	public ScrollBuffer view;
	protected String name = "";
	protected static int zoomA = 1;
	protected static int zoomB = 1;
	protected static int zoomC = 1;

	/**
	 * The ScrollBuffer is built here, before any layer, because each TileLayer copies group.view
	 * in its constructor. capacity must exceed every layer index that a group cell refers to.
	 */
	public LayerGroup(int layerIndex, int capacity, MapState map) {
		this.layerIndex = layerIndex;
		this.layers = new TileLayer[capacity];
		this.map = map;
		this.view = new ScrollBuffer(this);
	}

	/**
	 * The main layer is created only on the first call. loadCells also creates and loads every
	 * sub-layer it refers to. The per-cell arrays are reallocated at the layer's cell count, so
	 * earlier contents are dropped.
	 */
	public void load() throws Exception {
		if(this.layers[this.layerIndex] == null) {
			this.layers[this.layerIndex] = new TileLayer(this.layerIndex, this);
		}

		this.setMap(this.map);
		this.layers[this.layerIndex].loadCells(this.layerIndex);
		this.layers[this.layerIndex].active = true;
		this.cellTotal = this.layers[this.layerIndex].cellCount;
		this.cellDone = new boolean[this.layers[this.layerIndex].cellCount];
		this.cellTimers = new int[this.layers[this.layerIndex].cellCount];
		this.cellStates = new int[this.layers[this.layerIndex].cellCount];
	}

	public void refresh(int attr) {
		this.layers[this.layerIndex].loadAndRefresh(attr);
	}

	public void loadAndShow(int attr, int coll) {
		this.layers[this.layerIndex].loadPair(attr, coll);
	}

	public void refreshView() {
		this.layers[this.layerIndex].refreshView();
	}

	public void releaseView() {
		this.layers[this.layerIndex].releaseView();
	}

	public void scrollX(int step) {
		this.layers[this.layerIndex].view.scrollHorizontal(step);
	}

	public void scrollY(int step) {
		this.layers[this.layerIndex].view.scrollVertical(step);
	}

	public void setMap(MapState map) {
		this.layers[this.layerIndex].map = map;
	}

	/**
	 * Cull values are cleared, then the whole 176 by 208 area is painted with origin zero.
	 */
	public void paintAll() {
		TileLayer.cullX = 0;
		TileLayer.cullY = 0;
		TileLayer.cullFlag = 0;
		this.layers[this.layerIndex].paintLayers(0, 0, 0, 0, 176, 208, true, 0, false, false);
	}

	/**
	 * Turns the buffer cell into a row and col of the main layer's grid (cols 10, cell 23 gives
	 * row 2, col 3). Walking cells from last to first, it draws the main layer's own tile only
	 * when the last cell is plain. Each group cell draws the tile of its sub-layer at the grid
	 * position shifted back by that cell's offset.
	 */
	public void draw(Graphics g, int x, int y, int cell) {
		int row = 0;
		int col = 0;

		for(int i = this.layers[this.layerIndex].cellCount - 1; i >= 0; --i) {
			row = cell / this.layers[this.layerIndex].cols;
			col = cell % this.layers[this.layerIndex].cols;
			switch(this.layers[this.layerIndex].cellTiles[i] >> 15) {
			case 0:
				if(i == this.layers[this.layerIndex].cellCount - 1) {
					this.layers[this.layerIndex].drawTile(g, x, y, this.layers[this.layerIndex].cellIndexAt(col * this.layers[this.layerIndex].cellWidth, row * this.layers[this.layerIndex].cellHeight));
				}
				break;
			case 1:
				this.layers[this.layers[this.layerIndex].cellTiles[i] & 1023].drawTile(g, x, y, this.layers[this.layers[this.layerIndex].cellTiles[i] & 1023].cellIndexAt(col * this.layers[this.layers[this.layerIndex].cellTiles[i] & 1023].cellWidth - this.layers[this.layerIndex].cellOffsetX[i], row * this.layers[this.layers[this.layerIndex].cellTiles[i] & 1023].cellHeight - this.layers[this.layerIndex].cellOffsetY[i]));
			}
		}

	}

	public int[] getBounds() {
		return new int[]{0, 0, 176, 208};
	}

	public int[] getCellInfo() {
		// Tile size is fixed at 24, so a 480 by 240 layer reports 10 rows and 20 columns.
		return new int[]{this.layers[this.layerIndex].backgroundColor, 24, 24, this.layers[this.layerIndex].height / 24, this.layers[this.layerIndex].width / 24};
	}

	/**
	 * X comes from the static MapState.cameraX, while Y is read from this group's map instance.
	 */
	public int getOriginX() {
		return MapState.cameraX;
	}

	public int getOriginY() {
		return this.map.cameraY;
	}
}
