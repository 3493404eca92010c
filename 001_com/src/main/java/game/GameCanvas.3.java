/*
 * Runs the game as a state machine keyed on mode2: update advances one frame of logic and render
 * draws the matching screen for the same value. Mode 1 is live play, where camera locks are set,
 * the player, enemies, bullets, boss and items are stepped, and collision and clamping passes
 * follow. Mode 2 spreads loading, progress recording, saving and releasing of a level across many
 * frames, finishing once airborne exceeds 50. Each state change is made by calling requestState
 * and then advanceState. Resource bins live in fields and are mirrored into SpriteSet's static
 * sheet slots by syncSharedState, so replacing a bin needs another sync.
 */
package game;

import com.dralatec.group.LayerGroup;
import com.dralatec.group.SimpleGroups;
import com.dralatec.group.SpriteSet;
import com.dralatec.group.TileLayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Current screen mode read by both update and render: 1 is live play, 2 is the staged loading
     * sequence, 3 pauses, 5 shows scrolling text and 6 plays a scene over the game view.
     */
    private int mode2;
    private int pendingMode;
    GameHost host;
    /**
     * Chooses the sequence run in mode 2: 0 loads a stage, 1 records and releases a finished
     * stage, and 2 builds a tile group and then requests state 8.
     */
    private byte menuIndex;
    public int tickCount;
    /**
     * While true, mode 2 with menuIndex 0 runs one loading step per frame; step 10 clears it.
     */
    private boolean inSequence;
    private boolean dialogOpen;
    private Actor player;
    private ActorSprite[] enemies;
    private StageActor enemy;
    private int[] enemyXs;
    private Enemy[] bullets;
    private Enemy boss;
    private Enemy[] bonusItems;
    private Enemy[] coinItems;
    private byte defaultMode;
    private boolean cutscene;
    private boolean bonusActive;
    /**
     * Unlock flags read by the bonus checks in live play; index 3 is set when world 2 level 3
     * finishes while cleared[6] is still false.
     */
    private boolean[] unlocked;
    public LayerGroup mainGroup;
    public SimpleGroups effectGroup;
    /**
     * Per-level resource bins; syncSharedState copies them into SpriteSet, and unloadLevel clears
     * the caches of several of them while keeping the bins.
     */
    public com.dralatec.bin.ResourceBin backgroundImage;
    public com.dralatec.bin.ResourceBin backdropImage;
    public com.dralatec.bin.ResourceBin buttonImage;
    public com.dralatec.bin.ResourceBin ballImage;
    public com.dralatec.bin.ResourceBin bgLayerFar;
    public com.dralatec.bin.ResourceBin backgroundData;
    public com.dralatec.bin.ResourceBin cloudImage;
    public com.dralatec.bin.ResourceBin headImage;
    public com.dralatec.bin.ResourceBin imageBank;
    public com.dralatec.bin.ResourceBin backgroundImages;
    public com.dralatec.bin.ResourceBin bulletImage;
    public com.dralatec.bin.ResourceBin effectBin;
    public com.dralatec.bin.ResourceBin bombImage;
    public com.dralatec.bin.ResourceBin cursorImage;
    public com.dralatec.bin.ResourceBin bossData;
    public com.dralatec.bin.ResourceBin bossPic;
    public com.dralatec.pub.Media screenPicA;
    public com.dralatec.pub.Media screenPicB;
    public com.dralatec.pub.Media bossMusic;
    public com.dralatec.pub.Media endMusic;
    private com.dralatec.pub.SoundPlayer musicAlt;
    public com.dralatec.pub.SoundPlayer titleMusic;
    public com.dralatec.pub.SoundPlayer stageMusic;
    public com.dralatec.pub.SoundPlayer clearSound;
    public com.dralatec.map.MapState map;
    /**
     * Together with scrollFrameY, this holds the furthest world and level reached; menuIndex 1
     * step 2 advances the pair only when the stage just finished equals it.
     */
    private int scrollFrameX;
    private int scrollFrameY;
    public boolean active;
    public boolean specialCleared;
    /**
     * Indexed by world for the end-of-world text (0 to 4) and by 5 plus lastKey for the two bonus
     * texts; an entry is set once its text has run.
     */
    private boolean[] cleared;
    private boolean bonusFlag2;
    /**
     * In the bonus text chain this counts the texts shown, 0 then 1; menuIndex 1 steps 1 and 5
     * skip their work while it is above 0.
     */
    private byte lastKey;
    public static boolean debugMode;
    private int frameCounter;
    private boolean bonusFlag;
    /**
     * Completion threshold for mode 2: a value above 50 ends the sequence, and in menuIndex 0 it
     * also picks the loading step.
     */
    public int airborne;
    private int idleTimer;
    public int viewWidth;
    public int viewHeight;
    private int cameraTarget;
    public long startTime;
    public long elapsedTime;
    public long endTime;
    public boolean gameOver;
    private int levelCount;
    public int score;
    public int coinCount;
    public int stageWidth;
    public int world;
    public int level;
    private boolean inSubMenu;
    private boolean canDodge;
    private boolean bonusGranted;
    public int endCode;
    public int endSubCode;
    private boolean animating;
    private boolean animDone;
    private int bubbleCount;
    /**
     * Flat table of best results indexed world * 4 + level, so each world has four level slots.
     */
    private byte[] bestScores;
    private byte bestScoreCur;
    private int dialogStep;
    private Image iconImage;
    private Image bgImage;
    private int frameY;
    private int bonusCount2;
    private boolean exitRequested;
    private boolean listDirty;
    private boolean autoScroll;
    private int lastTick;

    /**
     * Advances one frame for the current mode2; afterwards, live play gets its scroll and clamp
     * passes, and the four cutscene stages are clamped in any mode.
     */
    public void update() {
        switch (mode2) {
            case 0:
            case 4:
            case 8:
                return;
            case 1:
                // A player in state 10 with its animation done hands off to state 9; state 8 waits
                // for the host fade before the turn advances and alternate mode starts.
                if (player.state == 10 && animDone) {
                    requestState(9);
                    advanceState();
                } else if (player.state == 8 && host.fadeDone) {
                    advanceTurn();
                    startAltMode();
                } else {
                    // Auto-scroll switches itself off once the map's horizontal velocity passes
                    // 320.
                    if (autoScroll && map.velocityX > 320) {
                        autoScroll = false;
                    }
                    // World 3 level 2 locks the camera once the player climbs above a fixed
                    // height; other stages lock it when the player passes the per-stage x in
                    // MapState.timings.
                    if (world == 3 && level == 2) {
                        if (player.posY < 1290) {
                            map.scrollTarget = 65;
                            map.scrollOffset = 1276;
                            cameraTarget = 133;
                        }
                    } else if (player.posX >= com.dralatec.map.MapState.timings[world][level]) {
                        map.scrollTarget = com.dralatec.map.MapState.timings[world][level];
                        // The offset is map width minus viewHeight times the per-stage cost, less
                        // 8; for example a width of 2000, viewHeight 16 and cost 10 give 2000 -
                        // 160 - 8 = 1832.
                        map.scrollOffset = map.mapWidth - map.viewHeight * com.dralatec.map.MapState.costs[world][level] - 8;
                        cameraTarget = 133;
                    }
                    // The modeB variant of world 0 level 0 uses its own lock at x 980 with a
                    // factor of 9; the scrollTarget check stops it from being set again every
                    // frame.
                    if (map.modeB && world == 0 && level == 0 && player.posX >= 980 && map.scrollTarget != 980) {
                        map.scrollTarget = 980;
                        map.scrollOffset = map.mapWidth - map.viewHeight * 9 - 8;
                        cameraTarget = 133;
                    }
                    if ((world == 3) && (level == 1)) {
                        if (!map.itemFlags[7] && (player.posX <= 696 || player.posX >= 864 || player.posY <= 380) && player.posX <= 760 && player.posY <= 312) {
                        }
                        if (!map.itemFlags[8] && (player.posX < 1920 || player.posX >= 2018 || player.posY <= 288) && player.posX <= 1920 && player.posY <= 288) {
                        }
                    }
                    switch (world) {
                        case 0:
                            switch (level) {
                                case 0:
                                    // In modeB, entering this window of world 0 level 0 while
                                    // itemFlags[10] is unset requests state 6.
                                    if (map.modeB && player.posX > 456 && player.posY < 312 && player.posY > 264 && !map.itemFlags[10]) {
                                        requestState(6);
                                        advanceState();
                                    } else if (bonusActive && player.posX > 710 && player.attacking && map.modeB && !unlocked[4]) {
                                    }

                                    break;
                                case 2:
                                    if (bonusActive && player.posX > 140 && player.attacking && !unlocked[2]) {
                                    }

                                    break;
                            }
                            break;

                        case 2:
                            if (player.state != 10) {
                            }
                            break;
                        case 3:

                            switch (level) {
                                case 1:
                                    if (bonusActive && player.posX > 290 && (player.posY < 340) && (player.attacking == true) && !unlocked[0]) {
                                    }
                                    break;

                                case 3:
                                    if (bonusActive && player.posX > 80 && (player.attacking == true) && !animating && !unlocked[1]) {
                                    }
                                    break;
                            }
                        default:
                            break;
                    }
                    // Game logic runs before any actor moves; the enemy loop rechecks the player
                    // state on each pass, so it stops as soon as the player reaches state 10.
                    updateGame();

                    player.update();
                    for (int i = 0; i < map.enemyCount && player.state != 10; ++i) {
                        updateActor(enemies[i]);
                        enemies[i].update();
                    }
                    // A bullet updates only while dying, or while it is an effect type with health
                    // left; all others are skipped this frame.
                    for (int j = 0; j < map.bulletCount; ++j) {
                        if (bullets[j].isDying()) {
                            bullets[j].update();
                        } else if (bullets[j].isEffectType() && bullets[j].health > 0) {
                            bullets[j].update();
                        }
                    }
                    if (boss != null) {
                        boss.update();
                    }
                    // Both item arrays may be null, and a slot may be null, dead or out of health;
                    // only live items with health update.
                    if (bonusItems != null) {
                        for (int k = 0; k < bonusItems.length; ++k) {
                            if (bonusItems[k] != null && bonusItems[k].alive && bonusItems[k].health > 0) {
                                bonusItems[k].update();
                            }
                        }
                    }
                    if (coinItems != null) {
                        for (int l = 0; l < coinItems.length; ++l) {
                            if (coinItems[l] != null && coinItems[l].alive && coinItems[l].health > 0) {
                                coinItems[l].update();
                            }
                        }
                    }
                    // The player's position is published to MapState's static fields after all
                    // actors have moved, so the secondary enemy and the collision pass below read
                    // this frame's values.
                    com.dralatec.map.MapState.sharedX = player.posX;
                    com.dralatec.map.MapState.sharedY = player.posY;
                    // The secondary enemy is frozen while an intro animation plays.
                    if (enemy != null && !animating) {
                        updateEnemies2();
                        enemy.update();
                    }
                    updatePlayerAndCollisions();
                }
                break;
            case 2:
                switch (menuIndex) {
                    case 0:
                        if (!inSequence) {
                            // Once airborne passes 50 the load is complete: stage music starts,
                            // then level 0 starts timed play if the world is cleared or shows its
                            // text otherwise, and stages outside world 3 level 4 and the four
                            // cutscene stages start timed play.
                            if (airborne > 50) {
                                playStageMusic();
                                if (level == 0) {
                                    if (cleared[world]) {
                                        animating = true;
                                        startTime = readClock();
                                        requestState(1);
                                        advanceState();
                                    } else {
                                        requestState(5);
                                        advanceState();
                                    }
                                } else if (world == 3 && level == 4) {
                                    if (bonusFlag) {
                                    }
                                } else if ((world != 1 || level != 4) && (world != 2 || level != 4) && (world != 4 || level != 2) && (world != 4 || level != 4)) {
                                    animating = true;
                                    startTime = readClock();
                                    requestState(1);
                                    advanceState();
                                }
                                if (map.modeA || map.modeB) {
                                    if (map.modeA && enemy != null) {
                                        switch (enemy.getKind()) {
                                            default:
                                                break;
                                        }
                                    }
                                    if (map.modeB) {
                                    }
                                }
                                // Caches are dropped after the transition whichever branch was
                                // taken.
                                unloadLevel();
                            } else {
                                break;
                            }
                        } else {
                            // One loading step runs per frame, indexed by airborne: 1 resources, 2
                            // map, 3 player, 4 enemies, 5 items, 6 animator, 7 release and 8 text;
                            // other values do nothing.
                            switch (airborne) {
                                case 0:
                                    // Step 0 releases and saves the previous stage only when a
                                    // dialog had left it open; otherwise it just resets the dialog
                                    // step.
                                    if (dialogOpen) {
                                        dialogOpen = false;
                                        release();
                                        saveState();
                                    } else {
                                        dialogStep = 0;
                                    }
                                    break;
                                case 1:
                                    loadMapResources();
                                    break;
                                case 2:
                                    loadMap();
                                    // modeB maps republish the bins to SpriteSet straight after
                                    // the map loads.
                                    if (map.modeB) {
                                        syncSharedState();
                                    }
                                    break;
                                case 3:
                                    initPlayer();
                                    break;
                                case 4:
                                    initEnemies();
                                    break;
                                case 5:
                                    initItems();
                                    break;
                                case 6:
                                    // The secondary enemy is cleared on every load; modeA maps
                                    // then build the player animator, except in world 3, where
                                    // this happens only with bonusFlag set.
                                    enemy = null;
                                    if (map.modeA) {
                                        if (world == 3) {
                                            if (bonusFlag) {
                                                initPlayerAnimator();
                                            }
                                        } else {
                                            switch (world) {
                                                case 4:
                                                    if (level == 4) {
                                                    }

                                                    break;
                                            }
                                            initPlayerAnimator();
                                        }
                                    }
                                    break;
                                case 7:
                                    releaseResources();
                                    break;
                                case 8:
                                    loadText();
                                    break;
                                case 10:
                                    // Step 10 ends the per-step phase; later frames wait in the
                                    // branch above until airborne passes 50.
                                    inSequence = false;
                                default:
                                    break;
                            }
                            // frameCounter counts frames here but does not select the step, which
                            // comes from airborne.
                            ++frameCounter;
                            break;
                        }
                        break;
                    case 1:
                        // Finishing sequence keyed on frameCounter: 1 unloads map resources, 2
                        // records progress, 3 clears active, 4 saves and 5 releases the stage.
                        switch (frameCounter) {
                            case 1:
                                if (lastKey > 0) {
                                    break;
                                }

                                unloadMapResources();
                                break;
                            case 2:
                                // Progress moves only when the finished stage is the furthest one.
                                // For example (1,3) gives level 4, which wraps to (2,0). Finishing
                                // (2,3) wraps to world 3, which is pinned back to (2,3), sets
                                // allDone and loads sound "07". world and level follow only on a
                                // wrap.
                                if (world == scrollFrameX && level == scrollFrameY) {
                                    canDodge = true;
                                    ++scrollFrameY;
                                    if (scrollFrameY >= 4) {
                                        ++scrollFrameX;
                                        scrollFrameY = 0;
                                        if (scrollFrameX >= 3) {
                                            map.allDone = true;
                                            canDodge = false;
                                            scrollFrameX = 2;
                                            scrollFrameY = 3;
                                    try {
                                        musicAlt = new com.dralatec.pub.SoundPlayer("07");
                                    } catch (Exception e) {
                                        System.out.println("load sound error!!! @ create sound : 07");
                                        e.printStackTrace();
                                    }
                                        }
                                        world = scrollFrameX;
                                        level = scrollFrameY;
                                    }
                                }
                                // Finishing world 0 level 0 in modeB leaves modeB and marks the
                                // special stage cleared instead of recording a best value; with
                                // MapState.debugOn it also grants the bonus and sets a fixed score
                                // and levelCount.
                                if (map.modeB && world == 0 && level == 0) {
                                    map.modeB = false;
                                    specialCleared = true;
                                    scrollFrameY = 0;
                                    canDodge = false;
                                    if (com.dralatec.map.MapState.debugOn) {
                                        bonusGranted = true;
                                        setScore(23);
                                        levelCount = -25;
                                    }
                                } else if (bestScoreCur > bestScores[world * 4 + level]) {
                                    bestScores[world * 4 + level] = bestScoreCur;
                                }
                                if (map.modeA) {
                                    enemy = null;
                                }
                                break;
                            case 3:
                                if (active) {
                                    active = false;
                                }
                                break;
                            case 4:
                                saveState();
                                break;
                            case 5:
                                // A pending lastKey is consumed here instead of releasing the
                                // stage, matching step 1, which also skips unloading while it is
                                // set.
                                if (lastKey > 0) {
                                    lastKey = 0;
                                    break;
                                }

                                release();
                                break;
                        }
                        ++frameCounter;
                        // After the sequence, world 2 level 3 with cleared[6] unset starts the
                        // bonus text chain with the alternate music; every other stage opens the
                        // chapter menu with endCode 6.
                        if (airborne > 50) {
                            if (world == 2 && level == 3 && !cleared[6]) {
                                bonusFlag2 = true;
                                if (!unlocked[3]) {
                                    unlocked[3] = true;
                                }
                                requestState(5);
                                advanceState();
                                com.dralatec.pub.GameScreen.showScene(musicAlt);
                            } else {
                                inSubMenu = true;
                                endCode = 6;
                                requestState(4);
                                advanceState();
                            }
                            unloadLevel();
                        }
                        break;

                    case 2:
                        // Only step 3 does work: it loads resources, builds a LayerGroup on sheet
                        // index 7 and resets the camera to the top; an exception is printed and
                        // the sequence still ends by requesting state 8.
                        switch (frameCounter) {
                            case 3:
                                try {
                                    loadMapResources();
                                    mainGroup = new LayerGroup(4, 15, map);
                                    TileLayer.setSheetIndex(7);
                                    mainGroup.load();
                                    mainGroup.refreshView();
                                    map.cameraY = 0;
                                    mainGroup.scrollY(8);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                        }
                        ++frameCounter;
                        if (airborne > 50) {
                            requestState(8);
                            advanceState();
                        }
                        break;
                }
                break;

            case 3:
                // Keeps defaultMode cycling within 0 to 2: -1 becomes 2 and 3 becomes 0.
                if (defaultMode < 0) {
                    defaultMode += 3;
                } else if (defaultMode >= 3) {
                    defaultMode -= 3;
                }
                break;


            case 5:
                // Runs once each time listDirty is set, when a text screen ends.
                if (listDirty) {
                    listDirty = false;
                    // Level 0 text in worlds 0, 1, 2 and 4, and any text outside the bonus chain,
                    // starts timed play and marks the world cleared.
                    if (level == 0 && (world == 0 || world == 1 || world == 2 || world == 4)) {
                        animating = true;
                        startTime = readClock();
                        requestState(1);
                        advanceState();
                        if (!cleared[world]) {
                            cleared[world] = true;
                        }
                    } else if (bonusFlag2) {
                        // The bonus chain shows two texts: with lastKey 0 it marks cleared[5] and
                        // shows the next text; with lastKey 1 it marks cleared[6] and loads the
                        // stage with setStage 1.
                        if (lastKey == 0) {
                            if (!cleared[5 + lastKey]) {
                                cleared[5 + lastKey] = true;
                            }
                            ++lastKey;
                            requestState(5);
                            advanceState();
                        } else {
                            bonusFlag2 = false;
                            if (!cleared[5 + lastKey]) {
                                cleared[5 + lastKey] = true;
                            }
                            requestState(2);
                            advanceState();
                            frameCounter = 0;
                            airborne = 0;
                            setStage((byte) 1);
                        }
                    } else {
                        animating = true;
                        startTime = readClock();
                        requestState(1);
                        advanceState();
                        if (!cleared[world]) {
                            cleared[world] = true;
                        }
                    }
                }
                break;
            case 6:
                // After the player has spent more than 4 frames in state 7 it returns to animation
                // 0.
                if (player != null && player.state == 7) {
                    ++player.frameTimer;
                    if (player.frameTimer > 4) {
                        player.setAnimation((byte) 0);
                        idleTimer = 0;
                    }
                }
                if (exitRequested) {
                    // An exit at world 3 level 4 first loads the bonus part by setting bonusFlag
                    // and calling setStage 0; a second exit, with bonusFlag set, returns to normal
                    // mode. Other stages return directly.
                    if (world == 3 && level == 4) {
                        if (bonusFlag) {
                            exitRequested = false;
                            bonusActive = false;
                            startNormalMode();
                        } else {
                            exitRequested = false;
                            bonusFlag = true;
                            requestState(2);
                            advanceState();
                            frameCounter = 0;
                            airborne = 0;
                            setStage((byte) 0);
                        }
                    } else {
                        exitRequested = false;
                        bonusActive = false;
                        startNormalMode();
                    }
                }
                // When the host fade ends the scene is over: alternate mode resumes, the stage
                // decides whether its intro animation plays, then timed play starts and the world
                // is marked cleared.
                if (host.fadeDone) {
                    if (cutscene) {
                        cutscene = false;
                    }
                    startAltMode();
                    switch(world) {
                        case 0:
                            if(level == 0) {
                                // For world 0 level 0 with bonusCount2 at 0, the background cache
                                // and both image references are dropped before the animation.
                                if(bonusCount2 == 0) {
                                    animating = true;
                                    backgroundImages.clearCache();
                                    iconImage = null;
                                    bgImage = null;
                                }
                                else if(bonusCount2 == 2) {
                                }
                            }
                            else if(level == 2) {
                            }
                            break;
                        case 1:
                        case 2:
                            if(level == 0 || level == 4) {
                                animating = true;
                            }
                            break;
                        case 3:
                            switch(level) {
                                case 4:
                                    if (bonusFlag) {
                                        animating = true;
                                    }
                                    break;
                                case 0:
                                    animating = true;
                                    break;
                            }
                            break;

                        case 4:
                            if(level == 0 || level == 2 || level == 4) {
                                animating = true;
                            }
                            break;
                    }
            startTime = readClock();
            requestState(1);
            advanceState();
            if (!cleared[world]) {
                cleared[world] = true;
            }
                    frameY = 0;

                }
                break;
        }
        // mode2 is read again after the switch, so these passes see the value left by any state
        // change made above.
        if (mode2 == 1) {
            nudgeScrollLeft();
            clampScroll();
            clampPlayerToMap();
            updateEnemies();
            updateObjects();
        }
        // Cutscene stages have scroll and player clamped even outside live play.
        if (cutscene) {
            if (world == 1 && level == 4) {
                clampScroll();
                clampPlayerToMap();
            } else if (world == 2 && level == 4) {
                clampScroll();
                clampPlayerToMap();
            } else if (world == 4 && level == 2) {
                clampScroll();
                clampPlayerToMap();
            } else if (world == 4 && level == 4) {
                clampScroll();
                clampPlayerToMap();
            }
        }
    }

    /**
     * Draws the screen for mode2, putting menus and overlays over paintGame where play stays
     * visible, then the host fade, so the fade covers everything drawn before it.
     */
    public void render(Graphics g) {
        switch (mode2) {
            case 0:
                host.overlay.drawHelp(g);
                break;
            case 1:
                paintGame(g);
                if (animating) {
                    // The animation overlay uses variant 1 while the player is in state 10 and
                    // variant 0 otherwise.
                    if (player.state == 10) {
                        paintAnimation(g, 1);
                    } else {
                        paintAnimation(g, 0);
                    }

                }

                break;
            case 2:
                com.dralatec.pub.GameScreen.fillScreen(0);
                drawLoadingBar(g);
                break;
            case 3:
                paintGame(g);
                drawPauseMenu(g);
                break;
            case 4:
                if (inSubMenu) {
                    drawChapterMenu(g);
                } else {
                    drawSelector(g);
                }
                break;
            case 5:
                // The text index matches the cleared entry that update marks for the same screen:
                // 5 plus lastKey in the bonus chain, the world otherwise.
                if (bonusFlag2) {
                    drawScrollingText(g, 5 + lastKey);
                } else {
                    drawScrollingText(g, world);
                }
                break;
            case 6:
                paintGame(g);
                drawScene(g);
                break;
            case 7:
                paintGame(g);
                break;
            case 8:
                drawFrame(g);
                break;
            case 9:
                paintGame(g);
                // With bubbleCount at 0 the status panel is shown; otherwise bars of variant 0 are
                // drawn.
                if (bubbleCount == 0) {
                    paintStatus(g);
                } else {
                    paintBars(g, 0);
                }
                break;
            case 10:
                paintPanel(g);
                break;
            case 11:
                drawContinuePrompt(g);
                break;
        }
        // fadeTarget 0 and 1 choose the fade drawn; any other value draws none.
        switch(host.fadeTarget) {
            case 0:
                host.fadeScreen(g,0);
                break;

            case 1:
                host.fadeScreen(g,1);
        }
        updateScrollFlags();
    }

    /**
     * Runs the stage loaders in one call instead of across frames, and unlike the staged sequence
     * it builds the player animator whatever the map mode.
     */
    public void resetAll() {
        loadMap();
        loadMapResources();
        initPlayer();
        initEnemies();
        initItems();
        initPlayerAnimator();
    }

    /**
     * Drops every reference the stage holds, including the layer group, actors, map layers and
     * tables, boss image and media, then requests garbage collection; mainGroup must be non-null
     * because its view is released first.
     */
    private void release() {
        mainGroup.releaseView();
        mainGroup = null;
        player = null;
        clearEnemies();
        clearItems();
        boss = null;
        enemy = null;
        map.tileLayerA = null;
        map.tileLayerB = null;
        map.spriteLayer = null;
        map.collisionMap = null;
        map.collisionMapB = null;
        map.attrMap = null;
        map.stateMap = null;
        map.objectMap = null;
        map.enemyMap = null;
        // The boss image cache is cleared before the bin is released and nulled, so a second call
        // skips this block.
        if (bossPic != null) {
            bossPic.clearCache();
            bossPic.release();
            bossPic = null;
        }
        screenPicA = null;
        bossMusic = null;
        endMusic = null;
        System.gc();
    }

    /**
     * Copies bin references into SpriteSet's static sheet slots; these are separate references, so
     * they must be refreshed whenever a bin field changes.
     */
    public void syncSharedState() {
        SpriteSet.sheet81 = bulletImage;
        SpriteSet.sheet82 = effectBin;
        SpriteSet.sheet83 = bombImage;
        SpriteSet.sheet84 = cursorImage;
        SpriteSet.sheet85 = bossData;
        SpriteSet.sheet71 = backgroundImage;
        SpriteSet.sheet72 = backdropImage;
        SpriteSet.sheet73 = buttonImage;
        SpriteSet.sheet74 = ballImage;
        SpriteSet.sheet75 = bgLayerFar;
        SpriteSet.sheet76 = backgroundData;
        SpriteSet.sheet77 = cloudImage;
        SpriteSet.sheet78 = headImage;
        SpriteSet.sheet79 = imageBank;
        SpriteSet.sheetZero = backgroundImages;
    }

    /**
     * Clears the image caches of the per-level bins while keeping the bins themselves, and
     * releases SpriteSet's sheets only when sheetZero is set.
     */
    public void unloadLevel() {
        if (bgLayerFar != null) {
            bgLayerFar.clearCache();
        }
        if (cloudImage != null) {
            cloudImage.clearCache();
        }
        if (headImage != null) {
            headImage.clearCache();
        }
        if (imageBank != null) {
            imageBank.clearCache();
        }
        if (bulletImage != null) {
            bulletImage.clearCache();
        }
        if (effectBin != null) {
            effectBin.clearCache();
        }
        if (backgroundImages != null) {
            backgroundImages.clearCache();
        }
        if (SpriteSet.sheetZero != null) {
            SpriteSet.releaseSheets();
        }
        // The sync runs after releaseSheets so the static slots point at the bins again.
        syncSharedState();
        System.gc();
    }

    /**
     * Restarts the current stage through the loading sequence when MapState.resetPending is set or
     * when the stage is at or before the progress point. With progress (1,2), stages (0,3) and
     * (1,2) restart, but (1,3) is left alone.
     */
    private void checkCheckpoint() {
        if (com.dralatec.map.MapState.resetPending) {
            // Each restart zeroes frameCounter and airborne so loading begins at step 0, clears
            // the end codes and the sub-menu, and at world 3 level 4 clears bonusFlag so the first
            // part loads again.
            requestState(2);
            advanceState();
            frameCounter = 0;
            airborne = 0;
            setStage((byte) 0);
            endCode = 0;
            endSubCode = 0;
            inSubMenu = false;
            if (world == 3 && level == 4) {
                bonusFlag = false;
            }

            return;
        }
        if (world <= scrollFrameX) {
            if(world == scrollFrameX) {
                if(level <= scrollFrameY) {
                    requestState(2);
                    advanceState();
                    frameCounter = 0;
                    airborne = 0;
                    setStage((byte) 0);
                    endCode = 0;
                    endSubCode = 0;
                    inSubMenu = false;
                    if (world == 3 && level == 4) {
                        bonusFlag = false;
                    }
                }
            } else {
                requestState(2);
                advanceState();
                frameCounter = 0;
                airborne = 0;
                setStage((byte) 0);
                endCode = 0;
                endSubCode = 0;
                inSubMenu = false;
                if (world == 3 && level == 4) {
                    bonusFlag = false;
                }
            }
        }
    }
}
