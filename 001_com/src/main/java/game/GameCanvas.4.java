/*
 * Builds and tears down the playable state of one level, selected by the world and level fields.
 * It picks a layer group and tile sheet for the map, loads and releases the image sheets that
 * world needs, and spawns the player, enemies and item objects from cell indices held in the
 * shared MapState. initItems reads map.tutorial and map.bossLevel, so it must run after loadMap
 * has set them for the current level. Much of the state sits in statics of MapState, TileLayer and
 * Enemy, so only one level is set up at a time. The load and unload methods catch every exception,
 * print it and return normally.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.LayerGroup;
import com.dralatec.group.SimpleGroups;
import com.dralatec.group.TileLayer;
import com.dralatec.map.MapState;
import com.dralatec.map.MoveController;
import com.dralatec.pub.TextResource;
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Built in initPlayer on cursorSprite; its draw offset is kept in offsetX and offsetY.
     */
    private Actor player; // reference to player
    private ActorSprite[] enemies; // reference to enemies
    /**
     * Starting x of each enemy, parallel to enemies, recorded by initEnemies once every setup call
     * has run.
     */
    private int[] enemyXs;
    /**
     * Starting y of each enemy, parallel to enemies and enemyXs.
     */
    private int[] enemyYs;
    /**
     * One object per map item cell, parallel to map.itemFlags; initItems marks some as type 90 or
     * 91 and links them to bonusItems or coinItems through setPoints.
     */
    private Enemy[] bullets;
    /**
     * Indexed by the setPoints value stored on a type 90 entry of bullets; entries stay null when
     * there are fewer bonus tiles than bonuses.
     */
    private Enemy[] bonusItems;
    /**
     * Indexed by the setPoints value stored on a type 91 entry of bullets.
     */
    private Enemy[] coinItems;
    /**
     * Index into levelIndexes that picks the player's kind in initPlayer.
     */
    private byte defaultMode;

    /**
     * Read only as levelIndexes[defaultMode], giving the kind passed to player.setKind.
     */
    private static final byte[] levelIndexes;

    public LayerGroup mainGroup;
    public SimpleGroups cursorSprite;
    public SimpleGroups arrowSprite;
    public SimpleGroups effectGroup;

    public ImageBin backdropImage;
    public ImageBin cloudImage;
    public ImageBin headImage;
    public ImageBin bulletImage;
    public ImageBin effectBin;
    public ImageBin bombImage;
    public ImageBin cursorImage;
    public ImageBin bossData;
    public ImageBin bossPic;

    public TextResource screenPicA;
    public TextResource menuList;
    public MapState map;
    private MoveController mapCache;
    /**
     * loadMap clears entry 4 when the tutorial level is entered.
     */
    private boolean[] unlocked; // map flags
    /**
     * loadMap clears entry 0 when the tutorial level is entered.
     */
    private boolean[] cleared;
    /**
     * Chooses between the two layer setups of the world 3 level 4 map in loadMap.
     */
    private boolean bonusFlag;
    /**
     * Second argument to the LayerGroup constructor in the normal branch of loadMap, set per
     * world; a world outside 0..4 keeps the value from the previous call.
     */
    private int fadeAlpha;
    /**
     * Count of effect-type items not of type 90 found by initItems; half of it, rounded down, is
     * the coin count.
     */
    private int numTiles;
    /**
     * Count of effect-type items of type 90 found by initItems, the tiles that can hold a bonus.
     */
    private int numBonus;
    /**
     * Bonuses to place: 1 on the tutorial level, otherwise the number of uncollected ids in
     * MapState.levelBonuses for this level.
     */
    private int bonusCount;
    /**
     * Bonus ids to place, in levelBonuses order; bonusIds[i] becomes the type of bonusItems[i].
     */
    private int[] bonusIds;
    public boolean allUnlocked;
    /**
     * Set to -22 only for player kinds other than 1 and 3; for those two kinds it keeps its old
     * value.
     */
    private int offsetX;
    private int offsetY;
    public int age;
    /**
     * Set equal to age by loadMap, so both start at 200.
     */
    private int cameraTarget;
    /**
     * Indexed by bonus ids from MapState.levelBonuses; initItems places no bonus whose id is
     * already true here.
     */
    private boolean[] collected; // gems and bonuses collected
    public int world;
    public int level;
    /**
     * -1 on every map except the tutorial, where loadMap sets it to 0.
     */
    private int tutorialStep;
    /**
     * Set to 300 (5 * 60) only when loadMap enables autoScroll.
     */
    private int countdown;
    private boolean autoScroll;

    // Setup routine to load up the map
    private void loadMap() {
        // Any exception is printed and the method returns, so the fields set before the failure
        // keep their new values and the rest keep the old ones.
        try {
            // These static flags are rewritten on every call, so a flag left over from an earlier
            // world never carries into the next one.
            if (world == 1)
                MapState.secondWorld = true;
            else
                MapState.secondWorld = false;

            if (world == 2)
                MapState.thirdWorld = true;
            else
                MapState.thirdWorld = false;

            // tutorial on the first level
            if (!allUnlocked && world == 0 && level == 0) {
                map.tutorial = true; // tutorial flag
                cleared[0] = false;
                unlocked[4] = false;
                collected[0] = false;
            } else
                map.tutorial = false; // not tutorial

            // special for boss level
            if (world == 3 && level == 4) {
                // The boss map of world 3 has two layer setups. Without bonusFlag it uses fixed
                // layer 12 and refreshView; with it, it uses the table layer and refresh(3 * 4 +
                // level + 1), which with level 4 is refresh(17).
                if (!bonusFlag) {
                    mainGroup = new LayerGroup(12, 15, map);
                    TileLayer.setSheetIndex(world + 2);
                    mainGroup.load();
                    mainGroup.refreshView();
                    tutorialStep = -1;
                    // fadeAlpha is not touched on this branch; the LayerGroup gets a fixed 15
                    // instead.
                    map.visible[0] = true;
                } else {
                    mainGroup = new LayerGroup(MapState.layerIds[world][level], 15, map);
                    TileLayer.setSheetIndex(world + 2);
                    mainGroup.load();
                    mainGroup.refresh(3 * 4 + level + 1);
                    tutorialStep = -1;
                    map.visible[0] = true;
                }
            } else if (map.tutorial && world == 0 && level == 0) {
                mainGroup = new LayerGroup(0, 3, map);
                TileLayer.setSheetIndex(1);
                mainGroup.load();
                mainGroup.refresh(0);
                tutorialStep = 0;
                // The tutorial starts with entries 0 to 4 and 10 of map.visible hidden; every
                // other branch sets only entry 0 to true.
                map.visible[0] = false;
                map.visible[1] = false;
                map.visible[2] = false;
                map.visible[3] = false;
                map.visible[4] = false;
                map.visible[10] = false;
            } else {
                // Sheet index per world: world 0 uses 2 and world 4 uses 6 (world + 2), while
                // worlds 1, 2 and 3 use 4, 5 and 3.
                switch (world) { // tile set and sheet per world
                case 0:
                    fadeAlpha = 17;
                    TileLayer.setSheetIndex(world + 2);
                    break;
                case 1:
                    fadeAlpha = 12;
                    TileLayer.setSheetIndex(4);
                    break;
                case 2:
                    fadeAlpha = 13;
                    TileLayer.setSheetIndex(5);
                    break;
                case 3:
                    fadeAlpha = 15;
                    TileLayer.setSheetIndex(3);
                    break;
                case 4:
                    fadeAlpha = 14;
                    TileLayer.setSheetIndex(world + 2);
                    break;
                default:
                    break;
                }

                mainGroup = new LayerGroup(MapState.layerIds[world][level], fadeAlpha, map);
                mainGroup.load();

                // Positions the view at the level's entry cell from the MapState tables; the boss
                // and tutorial branches skip this and use refreshView or refresh instead.
                mainGroup.loadAndShow(
                    MapState.entryX[world][level],
                    MapState.entryY[world][level]
                );

                tutorialStep = -1;
                map.visible[0] = true;
            }

            // prepare movement controller
            mapCache = new MoveController(map, mainGroup);
            // Set after the layer setup, so every branch ends with the same speed and a bossLevel
            // flag computed fresh below.
            map.speed = 2;
            map.bossLevel = false; // boss

            // boss levels
            if (level == 4) {
                // Boss levels are level 4 in worlds 1 to 4, plus level 2 of world 4; level 4 of
                // world 0 is not one.
                if (world == 3 || world == 1 || world == 2 || world == 4)
                    map.bossLevel = true;
            } else if (level == 2 && world == 4)
                map.bossLevel = true;

            // Boss maps get half the view range of other maps, 30 against 60.
            if (map.bossLevel)
                map.viewRange = 30;
            else
                map.viewRange = 60;

            // move map to bottom
            map.viewY = map.totalHeight - map.rowHeight * MapState.bottomRows[world][level] - 8;
            updateMapPosition();

            // enable auto-scrolling in some levels
            if ((world != 0 && world != 3) || map.bossLevel) {
                autoScroll = false;
            } else if (world == 3 && level == 2) {
                autoScroll = false;
            } else {
                countdown = 5 * 60;
                autoScroll = true;
            }

            age = 200;
            cameraTarget = age;
        } catch (Exception e) {
            System.out.println("load map error!");
            e.printStackTrace();
        }
    }

    // Load images for a map
    private void loadMapResources() {
        // Each sheet is created and then has closeStream called right away. unloadMapResources
        // releases the same fields, so any sheet added here must also be released there.
        try { // load images for the map
            // Same condition that loadMap uses to enter the tutorial; here it loads only
            // effectSheet10, which unloadMapResources releases on its tutorial branch.
            if (!allUnlocked && world == 0 && level == 0) {
                TileLayer.effectSheet10 = new ImageBin("map_pic_10", 18, 18);
                TileLayer.effectSheet10.closeStream();
            } else {
                switch (world) { // selected tiles for level
                case 0:
                    TileLayer.sheet2 = new ImageBin("map_2", 17, 0);
                    TileLayer.sheet2.closeStream();
                    TileLayer.effectSheet2 = new ImageBin("map_pic_02", 15, 15);
                    TileLayer.effectSheet2.closeStream();
                    TileLayer.effectSheet4 = new ImageBin("map_pic_04", 54, 54);
                    TileLayer.effectSheet4.closeStream();
                    TileLayer.effectSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.effectSheet10.closeStream();
                    System.out.println("1111111111");
                    break;
                case 1:
                    TileLayer.sheet4 = new ImageBin("map_4", 12, 0);
                    TileLayer.sheet4.closeStream();
                    TileLayer.effectSheet5 = new ImageBin("map_pic_05", 63, 63);
                    TileLayer.effectSheet5.closeStream();
                    TileLayer.effectSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.effectSheet10.closeStream();
                    break;
                case 2:
                    TileLayer.sheet5 = new ImageBin("map_5", 13, 0);
                    TileLayer.sheet5.closeStream();
                    TileLayer.effectSheet5 = new ImageBin("map_pic_05", 63, 63);
                    TileLayer.effectSheet5.closeStream();
                    TileLayer.effectSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.effectSheet10.closeStream();
                    break;
                case 3:
                    // World 3 loads only the shared effectSheet10 here; its base sheet is chosen
                    // by index in loadMap.
                    TileLayer.effectSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.effectSheet10.closeStream();
                    break;
                case 4:
                    TileLayer.effectSheet3 = new ImageBin("map_pic_03", 58, 58);
                    TileLayer.effectSheet3.closeStream();
                    TileLayer.effectSheet10 = new ImageBin("map_pic_10", 18, 18);
                    TileLayer.effectSheet10.closeStream();
                    break;
                default:
                    break;
                }

                if (level == 0 && world != 0) {}
            }

            // World 5 skips the shared tile and sprite sheets. unloadMapResources skips releasing
            // them under the same test, so load and unload stay paired.
            if (world != 5) {
                // instantiate tile map images
                TileLayer.attrSheet = new ImageBin("map_attr", 26, 0);
                TileLayer.attrSheet.closeStream();
                TileLayer.collisionSheet = new ImageBin("map_event", 26, 0);
                TileLayer.collisionSheet.closeStream();

                // instantiate sprite images
                cloudImage = new ImageBin("gui_pic_07", 11, 11);
                cloudImage.closeStream();
                headImage = new ImageBin("gui_pic_08", 37, 37);
                headImage.closeStream();
                bulletImage = new ImageBin("enemy_pic_01", 47, 0);
                bulletImage.closeStream();
            }
        } catch (Exception e) {
            System.out.println("Load resource for map error!!!");
            e.printStackTrace();
        }
        // Runs even when loading threw, so shared state is updated whatever was loaded.
        syncSharedState();
    }

    // Free some resources between maps
    private void unloadMapResources() {
        // A failure on one release ends the whole try, so the sheets after it are not released or
        // nulled; syncSharedState and System.gc still run.
        try {
            // tutorial level
            if (map.tutorial && world == 0 && level == 0) {
                TileLayer.effectSheet10.clearCache();
                TileLayer.effectSheet10.release();
                // Each field is nulled after release so the sheet is no longer referenced, which
                // lets the System.gc call at the end reclaim it.
                TileLayer.effectSheet10 = null;
            } else {
                switch (world) { // selected tiles for level
                case 0:
                    TileLayer.sheet2.clearCache();
                    TileLayer.sheet2.release();
                    TileLayer.sheet2 = null;
                    TileLayer.effectSheet2.clearCache();
                    TileLayer.effectSheet2.release();
                    TileLayer.effectSheet2 = null;
                    TileLayer.effectSheet4.clearCache();
                    TileLayer.effectSheet4.release();
                    TileLayer.effectSheet4 = null;
                    TileLayer.effectSheet10.clearCache();
                    TileLayer.effectSheet10.release();
                    TileLayer.effectSheet10 = null;
                    break;
                case 1:
                    TileLayer.sheet4.clearCache();
                    TileLayer.sheet4.release();
                    TileLayer.sheet4 = null;
                    TileLayer.effectSheet5.clearCache();
                    TileLayer.effectSheet5.release();
                    TileLayer.effectSheet5 = null;
                    TileLayer.effectSheet10.clearCache();
                    TileLayer.effectSheet10.release();
                    TileLayer.effectSheet10 = null;
                    break;
                case 2:
                    TileLayer.sheet5.clearCache();
                    TileLayer.sheet5.release();
                    TileLayer.sheet5 = null;
                    TileLayer.effectSheet5.clearCache();
                    TileLayer.effectSheet5.release();
                    TileLayer.effectSheet5 = null;
                    TileLayer.effectSheet10.clearCache();
                    TileLayer.effectSheet10.release();
                    TileLayer.effectSheet10 = null;
                    break;
                case 3:
                    TileLayer.effectSheet8.clearCache();
                    TileLayer.effectSheet8.release();
                    TileLayer.effectSheet8 = null;
                    TileLayer.effectSheet10.clearCache();
                    TileLayer.effectSheet10.release();
                    TileLayer.effectSheet10 = null;
                    break;
                case 4:
                    TileLayer.effectSheet3.clearCache();
                    TileLayer.effectSheet3.release();
                    TileLayer.effectSheet3 = null;
                    TileLayer.effectSheet10.clearCache();
                    TileLayer.effectSheet10.release();
                    TileLayer.effectSheet10 = null;
                    break;
                case 5:
                    TileLayer.effectSheet8.clearCache();
                    TileLayer.effectSheet8.release();
                    TileLayer.effectSheet8 = null;
                    break;
                default:
                    break;
                }

                if (level == 0 && world != 0) {}
            }

            // Mirrors the world 5 test in loadMapResources, so world 5 never touches the shared
            // sheets.
            if (world != 5) {
                // clear tile sheets
                TileLayer.attrSheet.clearCache();
                TileLayer.attrSheet.release();
                TileLayer.attrSheet = null;
                TileLayer.collisionSheet.clearCache();
                TileLayer.collisionSheet.release();
                TileLayer.collisionSheet = null;

                // clear sprite images
                cloudImage.clearCache();
                cloudImage.release();
                cloudImage = null;
                headImage.clearCache();
                headImage.release();
                headImage = null;
                bulletImage.clearCache();
                bulletImage.release();
                bulletImage = null;

                // release shared item images
                Enemy.releaseImages();
            }
        } catch (Exception e) {
            System.out.println("Clear resource for map error!!!");
            e.printStackTrace();
        }
        syncSharedState();
        // Runs after every reference has been dropped, so the released sheets are unreferenced
        // when collection is requested.
        System.gc();

    }

    // Create and position the player
    private void initPlayer() {
        // The player is shown through cursorSprite, while enemies and effect items use
        // arrowSprite.
        player = new Actor(cursorSprite);
        player.changeDirection((byte)0);
        player.setPosition(MapState.startX, MapState.startY); // place at start position
        // The kind is set before loadFrameData and setFrame are called.
        player.setKind(levelIndexes[defaultMode]);
        player.loadFrameData(); // init frames
        player.setFrame((byte)0); // frame 0
        player.active = true;
        player.maxHp = 10;
        // The player always starts at full health, 10 of 10, with energy 28.
        player.hp = player.maxHp;
        player.setEnergy(28);
        // For kinds 1 and 3, offsetX and offsetY are not assigned and keep whatever they held
        // before.
        if (player.spriteKind != 1 && player.spriteKind != 3) { // draw offset for the other sprite kinds
            offsetX = -22;
            offsetY = -20;
        }
    }

    // Spawn enemies for the map 
    private void initEnemies() {
        // All three arrays and map.enemyAlive are sized by map.enemyCount and share one index.
        // enemyAlive starts all false, Java's default for a new boolean array.
        enemies = new ActorSprite[map.enemyCount];
        enemyXs = new int[map.enemyCount];
        enemyYs = new int[map.enemyCount];
        map.enemyAlive = new boolean[map.enemyCount]; // alive flags
        for (int i = 0; i < map.enemyCount; i++) { // load objects on layer
            enemies[i] = new ActorSprite(arrowSprite);
            // Turns a flat cell index into a column and row. For example, with 20 columns, cell 47
            // gives col 7 and row (47 - 7) / 20 = 2; with 16-pixel tiles that is posX 112 and posY
            // 2 * 16 + 4 = 36.
            int col = map.enemyCells[i] % map.columns;
            int row = (map.enemyCells[i] - col) / map.columns;
            enemies[i].posX = col * map.tileWidth;
            enemies[i].posY = row * map.tileHeight + 4;

            // The kind is read from the map object at the enemy's own cell.
            enemies[i].setKind(objectAt(map.enemyCells[i]));
            enemies[i].setVariant(map.enemyVariants[i]);
            enemies[i].changeDirection((byte)1);

            if (enemies[i].getKind() == 62) {
                // Kind 62 gets saveAnchorAndFall here, after its position is set.
                enemies[i].saveAnchorAndFall();
            } else if (enemies[i].getKind() == 52) {
                // Kind 52 gets a level four tiles above its position, plus 8. For example, posY 36
                // with 16-pixel tiles gives 36 + 8 - 64 = -20.
                enemies[i].setLevel(enemies[i].posY + 8 - 4 * map.tileHeight);
            }

            enemies[i].resetFrameDelay();
            enemies[i].loadFrameMetrics();
            enemies[i].setFrame((byte)1); // frame 1
            enemies[i].configureSpeeds();
            // Recorded after every setup call, so these hold the position as left by
            // saveAnchorAndFall and the other calls, not the raw cell position.
            enemyXs[i] = enemies[i].posX;
            enemyYs[i] = enemies[i].posY;
        }
    }

    // Discard enemies for the map 
    private void clearEnemies() {      
        // A null array skips the loop; the fields are nulled either way, so calling this twice in
        // a row only nulls them again.
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++)
                if (enemies[i] != null) {
                    enemies[i] = null;
                }
        }
        enemyXs = null;
        enemyYs = null;
        enemies = null;
    }

    // Discard items other than enemies
    private void clearItems() {
        if (bullets != null) {
            for (int i = 0; i < bullets.length; i++)
                if (bullets[i] != null) {
                    bullets[i] = null;
                }
        }

        if (bonusItems != null) {
            for (int i = 0; i < bonusItems.length; i++)
                if (bonusItems[i] != null) {
                    bonusItems[i] = null;
                }
        }

        if (coinItems != null) {
            for (int i = 0; i < coinItems.length; i++)
                if (coinItems[i] != null) {
                    coinItems[i] = null;
                }
        }

        bullets = null;
        bonusItems = null;
        coinItems = null;
    }

    // Initialize items for the map
    private void initItems() {
        // World 5 loads no item images and builds no items, so bullets, bonusItems and coinItems
        // keep their previous values.
        if (world == 5)
            return;
        
        // Both flags are cleared before one is set, so the choice from the previous world does not
        // carry into loadImages.
        Enemy.useSetA = false; // variants
        Enemy.useSetB = false;
        if (world == 1) { // variants
            Enemy.useSetA = true;
        } else if (world == 2) {
            Enemy.useSetB = true;
        }
        Enemy.loadImages();

        bullets = new Enemy[map.itemCount]; // tiles and items
        map.itemFlags = new boolean[map.itemCount];
        numTiles = 0;
        numBonus = 0;
        bonusCount = 0;
        // Builds every item at its cell the same way initEnemies does: column times tileWidth, and
        // row times tileHeight plus 4.
        for (int i = 0; i < map.itemCount; i++) { // load objects on layer
            bullets[i] = new Enemy();
            int col = map.itemCells[i] % map.columns;
            int row = (map.itemCells[i] - col) / map.columns;
            bullets[i].posX = col * map.tileWidth;
            bullets[i].posY = row * map.tileHeight + 4;
            bullets[i].setType(objectAt(map.itemCells[i]));

            // Dying items start at animState 0, except in world 4, where they are extended and
            // start at animState 4.
            if (bullets[i].isDying()) {
                if (world == 4) {
                    bullets[i].extended = true;
                    bullets[i].animState = 4;
                } else {
                    bullets[i].animState = 0;
                }
            }

            // Every effect-type item gets a random phase from randomInRange(0, 2). Type 90 items
            // count as bonus tiles; all others become type 92 and count as normal tiles.
            if (bullets[i].isEffectType()) {
                bullets[i].setView(arrowSprite);
                int num = randomInRange(0, 2);
                bullets[i].setPhase(num);
                if (bullets[i].getType() == 90) {
                    numBonus++;
                } else {
                    bullets[i].setType(92);
                    numTiles++;
                }
            }
            bullets[i].updateSize();
            // The collision box is placed by subtracting the box offset from the item position.
            bullets[i].setBounds(
                    bullets[i].posX - bullets[i].boxOffsetX,
                    bullets[i].posY - bullets[i].boxOffsetY,
                    bullets[i].boxWidth, bullets[i].boxHeight);
        }

        // create and shuffle data arrays
        int[] arrTiles = new int[numTiles]; // normal effect objects
        int[] arrBonus = new int[numBonus]; // bonuses
        int p1 = 0; // index of array entry
        // The tutorial always places exactly one bonus, with id 0, whatever collected holds.
        if (map.tutorial) { // special for tutorial level
            bonusCount = 1;
        } else {
            // Boss levels return here, before arrTiles and arrBonus are filled. Their type 90
            // tiles stay type 90, no bonus or coin objects are made, and bonusItems and coinItems
            // keep their old values.
            if (map.bossLevel) // make sure no bonus in boss level
                return;

            // find which bonuses are uncollected
            if (MapState.levelBonuses[world][level].length > 0) {
                for (int i = 0; i < MapState.levelBonuses[world][level].length; i++) {
                    if (!collected[MapState.levelBonuses[world][level][i]])
                        bonusCount++;
                }
            }
        }

        // save the normal tiles indices
        p1 = 0;
        // This pass must run before the next one. Once the next pass retypes type 90 tiles to 92,
        // they would also match here and overflow arrTiles, which is sized to numTiles.
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].isEffectType()) {
                if (bullets[i].getType() != 90) {
                    arrTiles[p1] = i;
                    p1++;
                }
            }
        }

        // save the bonus tiles indices
        p1 = 0;
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].isEffectType()) {
                // Every bonus tile is reset to 92 here. Only the tiles picked below become type 90
                // again.
                if (bullets[i].getType() == 90) {
                    bullets[i].setType(92);
                    arrBonus[p1] = i;
                    p1++;
                }
            }
        }

        // create bonus items
        if (bonusCount > 0) {
            bonusItems = new Enemy[bonusCount];
            bonusIds = new int[bonusCount];
            if (map.tutorial) { // special for tutorial level
                bonusIds[0] = 0;
            } else {
                int p2 = 0; // array pointer
                for (int i = 0; i < MapState.levelBonuses[world][level].length; i++) {
                    if (!collected[MapState.levelBonuses[world][level][i]]) {
                        bonusIds[p2] = MapState.levelBonuses[world][level][i];
                        p2++;
                    }
                }
            }
        }
        // Stops at whichever runs out first, bonuses or bonus tiles. When bonusCount exceeds
        // numBonus, the later bonusItems entries stay null.
        for (int i = 0; i < bonusCount && numBonus > i; i++) {
            // Partial shuffle: each pick comes from the still-unused front part of arrBonus, and
            // the chosen index is swapped to the end of that part. For example, with numBonus 3,
            // if the first pick is n = 1, entries 1 and 2 swap and the next pick's upper bound
            // drops to 1, so no tile is chosen twice.
            int n = randomInRange(0, numBonus - 1 - i); // index
            bullets[arrBonus[n]].setType(90); // bonus item
            // The stored index links this tile to bonusItems[i].
            bullets[arrBonus[n]].setPoints(i); // save bonus index

            // create bonuses
            bonusItems[i] = new Enemy();
            bonusItems[i].setType(bonusIds[i]);
            // The bonus object is drawn 22 pixels left of and 40 pixels above its tile, and uses
            // effectGroup rather than arrowSprite.
            bonusItems[i].posX = bullets[arrBonus[n]].posX - 10 - 12;
            bonusItems[i].posY = bullets[arrBonus[n]].posY - 30 - 10;
            bonusItems[i].setView(effectGroup);
            bonusItems[i].animState = 0;
            bonusItems[i].updateSize();
            bonusItems[i].setBounds(
                    bonusItems[i].posX - bonusItems[i].boxOffsetX,
                    bonusItems[i].posY - bonusItems[i].boxOffsetY,
                    bonusItems[i].boxWidth, bonusItems[i].boxHeight);
            // swap with the last unused for next random selection
            int temp = arrBonus[n];
            arrBonus[n] = arrBonus[numBonus - 1 - i];
            arrBonus[numBonus - 1 - i] = temp;
        }

        // The tutorial places no coins, so coinItems keeps its previous value.
        if (map.tutorial) // handle tutorial level
            return;

        // create coin items
        coinItems = new Enemy[numTiles / 2];
        for (int i = 0; i < coinItems.length; i++) {
            // Uses the same shrinking pick-and-swap as the bonus loop, so each coin gets a
            // distinct tile, retyped to 91.
            int n = randomInRange(0, numTiles - 1 - i); // index
            bullets[arrTiles[n]].setType(91); // coin item
            bullets[arrTiles[n]].setPoints(i); // save coin index

            // create coins
            coinItems[i] = new Enemy();
            coinItems[i].setType(77);
            // Coin type 77 sits 2 pixels left of and 10 pixels above its tile. setPoints(i) above
            // links the tile to coinItems[i].
            coinItems[i].posX = bullets[arrTiles[n]].posX + 10 - 12;
            coinItems[i].posY = bullets[arrTiles[n]].posY - 10;
            coinItems[i].animState = 0;
            coinItems[i].updateSize();
            coinItems[i].setBounds(
                    coinItems[i].posX - coinItems[i].boxOffsetX,
                    coinItems[i].posY - coinItems[i].boxOffsetY,
                    coinItems[i].boxWidth, coinItems[i].boxHeight);
            // swap with the last unused for next random selection
            int temp = arrTiles[n];
            arrTiles[n] = arrTiles[numTiles - 1 - i];
            arrTiles[numTiles - 1 - i] = temp;
        }
    }
}
