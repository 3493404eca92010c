package com.dralatec.map;

import javax.microedition.lcdui.Image;

public class MapState {

        public static boolean stageClear=false;
	public static boolean bossDefeated=false;
	public static boolean cheatsOn = false;

        public int moveDirection=0;

	/** Tile images are taken with palette 4 or 5 (TileLayer). */
	public static boolean fourBitMode = false;
	public static boolean fiveBitMode = false;

	/** Ad banner hidden / shown anyway (GameController). */
	public static boolean adHidden = false;
	public static boolean adForced = false;

	/** Menu flags read by SoundSettingScreen. */
	public static boolean mapFlagA = false;
	public static boolean mapFlagB = false;

	/** Licence state read by GameCanvas; nothing here sets it. */
	public static boolean registered = false;
	public static boolean trial = false;

	/** Left edge of the view in world pixels (read by TileLayer, StageActor, GameCanvas). */
	public static int cameraX = 0;

	/** Map size in pixels and tiles, set by TileLayer.syncMap. */
	public int pixelWidth;
	public int tileWidth;
	public int tileRows;
	public int tileCols;

	/** Attribute grid, set by TileLayer.loadAttributes. */
	public int attrCellWidth;
	public int attrCellHeight;
	public int attrRows;
	public int attrCols;
	public int[] tiles;
	public int[] baseTiles;

	/** Collision grid and the spawn and item cells found in it (TileLayer.loadCollision). */
	public int gridCellWidth;
	public int gridCellHeight;
	public int gridRows;
	public int gridCols;
	public int[] gridTypes;
	public int[] spawnCells;
	public int[] spawnKinds;
	public int[] itemCells;
	public int itemCount=0;
	/** Cell being read by TileLayer.loadCollision: position, type and sub value. */
	public int cellPos;
	public int cellType;
	public int cellSub;

        public boolean onGround;
        public boolean facingLeft;


	public static final int[][] spawnPoints = {
	    {2,4,7,10,13},{1,3,5,7,9},{1,3,5,7,10},{0,3,5,8,10},{1,3,6,9,12}
	};

	public static final int[][] itemSets = {
	    {1,2,3,4,5},{11,12,13,14,15},{16,17,18,19,20},{},{}
	};

	public static final int[][] itemSetsAlt = {
	    {1,2,3,4,5},{11,12,13,14,15},{16,17,18,19,20},{},{}
	};

	public static final int[][][] cellNeighbors = {
	    {{},{},{13},{},{}},
	    {{14},{1},{},{2},{18}},
	    {{},{},{3,4},{15},{10}},
	    {{},{16},{5},{},{11}},
	    {{},{6,7,8,17},{12},{9},{19}}
	};

	public static final byte[][] tileLinks = {
	    {3,-1,6,-1,-1},{-1,7,-1,8,9},{10,-1,-1,-1,11},{12,-1,-1,-1,13},{14,-1,15,-1,16}
	};

	public static final byte[][] tileTypes = {
	    {3,3,9,3,3},{3,4,3,3,2},{3,3,3,2,1},{3,4,2,3,2},{3,3,2,3,2}
	};

	public static final int[][] timings = {
	    {60,1440,1780,1490,1150},{1100,1240,1490,1080,30},{1190,1430,1130,60,30},{1050,1410,60,1390,30},{1740,1560,30,1640,30}
	};

	public static final byte[][] costs = {
	    {3,6,6,6,8},{4,3,7,8,2},{9,11,11,2,1},{1,4,2,12,2},{20,12,2,3,2}
	};

        public boolean[] keyHeld=new boolean[11];

        public int tileOffset=0;

        public int pixelHeight=0;
        public int mapHeight=0;
        public int tileHeight=0;
        public int scrollSpeed=0;
        public int jumpTimer=0;
        public int cameraY=0;
        public int  scrollAccum=0;
        public int targetX=0,targetY=0;
        public int lastTileX=0,lastTileY=0;
        public int baseLine=0;
        public int playerX=0;
        public int playerY=0;

        public int[] enemyPositions;
        public int[] coinPositions;

        public int ceilingY=0,floorY=0;
        public int enemyCount=0;
        public int phase=0;
        public int mode=0;
        public int difficulty=0;

        public int[] tileMap;

	public static boolean stopWorld;
	public static boolean resumeAfterPause;

        public int pauseTimer;
        public int gravity;

	public static int targetFps = 60;

	public static int frameCounter = 0;


    public int hp=0;
    public int score=0;
    public int lives=0;
    public int frameTick=0;
    public int stageTime=0;
    public int bossPhase=0;
    public int hitStun=0;
    public int animIndex=0;
    public int spawnCount=0;
    public int bonusTimer=0;
    public int comboCount=0;


    public boolean fastMode=false;
    public boolean slowMode=false;
    public boolean invincible=false;
    public boolean hasKey=false;
    public boolean wasOnGround=false;
    public boolean isFalling=false;
    public boolean initialized;


    public boolean hitFlash=false;
    public boolean dead=false;


    public int startX,startY;
    public int goalX;

    public int rotationTable[];
    public int[] spawnTable;
    public boolean[] visited;
    public int visitCount=0;

    public int[] ropeX;
    public int[] ropeY;
    public boolean[] ropeActive;
    public int ropeIndex=0;

    public Image backBuffer=null;


	/* Fields read and written by GameCanvas. */
	/** Level flags set by GameCanvas loadMap and read by the stage logic. */
	public boolean tutorial, bossLevel, bonusStage, scrollLocked, narrowScroll;
	public boolean modeA, modeB, allDone, showDebug, flagged, coinEnabled;
	public int speed, viewRange;
	/** Scratch cell of the last tile lookup (GameCanvas tileIndexAt, alignToGrid). */
	public int tileX, tileY;
	/** Per enemy / per item cell "on screen" flags; GameCanvas initEnemies / initItems allocate them. */
	public boolean[] visibleEnemies;
	public boolean[] itemFlags;
	/** Event flags: indices 0..4, 7, 8 and 10 are used by GameCanvas, so 11 entries. */
	public boolean[] visible = new boolean[11];
	/** Saved as one bit each (GameCanvas save); the code gives no size, 11 like visible. */
	public boolean[] triggers = new boolean[11];
	/** Only ever set to null by GameCanvas release(); nothing assigns them. */
	public Object tileLayerA, tileLayerB, spriteLayer, collisionMap, collisionMapB, attrMap, stateMap, objectMap, enemyMap;

	public static boolean secondWorld, thirdWorld, debugOn, resetPending, filterItems;
	public static boolean itemsUnlocked, levelsUnlocked, loaded, busy, startBonus;
	/** Spawn point (GameCanvas updateMapPosition/updateCamera) and the player position published each frame. */
	public static int spawnX, spawnY, sharedX, sharedY;

	/*
	 * [world][level] tables read by GameCanvas loadMap: layerIds is the layer index of the map bin,
	 * entryX / entryY the map_attr and map_event entries passed to LayerGroup.loadAndShow.
	 * All are zero (layer 0, entry 0 for every level), which loads on the generated resources,
	 * where every entry holds the same level.
	 */
	public static final int[][] layerIds = new int[5][5];
	public static final int[][] entryX = new int[5][5];
	public static final int[][] entryY = new int[5][5];

	public void resetPosition()
  {
    cameraX = 0;
		cameraY = pixelHeight - tileHeight - 208;
  }
}
