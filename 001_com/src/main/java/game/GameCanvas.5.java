/*
 * Runs the per-frame gameplay for one stage: it creates and places the stage actor for the current
 * world and level, checks each frame whether the player has reached the goal, collected the bonus
 * item or fallen out of view, and then advances the player's numbered state machine. Most helpers
 * work by rewriting velX and velY on the player or an actor from the tiles around it, so collision
 * and slope checks shape motion before it is applied. The camera lives in map.cameraX and
 * map.cameraY, and every change to them is mirrored into mainGroup by the same delta. All methods
 * share player, enemy, map and the scoring fields.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.LayerGroup;
import com.dralatec.group.SimpleGroups;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.SoundPlayer;
import com.dralatec.pub.TextResource;
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * updateGame does nothing unless this equals 1, so any other value freezes the whole frame,
     * enemy and obstacle updates included.
     */
    private int mode2;
    GameController host;
    public int score;
    private Actor player;
    private StageActor enemy;
    /**
     * Stays null until the bonus item is spawned; a non-null value is what stops updateGame from
     * spawning it again.
     */
    private Enemy[] bonusItems;
    public LayerGroup mainGroup;
    public SimpleGroups arrowSprite;
    public SimpleGroups effectGroup;
    public ImageBin backgroundImage;
    public ImageBin backdropImage;
    public ImageBin buttonImage;
    public ImageBin bgLayerFar;
    public ImageBin backgroundData;
    public ImageBin cloudImage;
    public ImageBin headImage;
    public ImageBin backgroundImages;
    public ImageBin bulletImage;
    public ImageBin effectBin;
    public ImageBin bombImage;
    public ImageBin cursorImage;
    public ImageBin bossData;
    // temporary bin, also used while loading the text resource
    public ImageBin bossPic;
    public TextResource menuList;
    public TextResource bossMusic;
    public TextResource endMusic;
    public SoundPlayer dialogPub;
    public SoundPlayer bgmClip;
    public SoundPlayer hudPub;
    /**
     * Every camera read and write here goes through map.cameraX and map.cameraY, not through the
     * cameraY field of this class.
     */
    public MapState map;
    public boolean active;
    public boolean allUnlocked;
    public static boolean debugMode;
    public int frameCount;
    private int offsetX;
    private int idleTimer;
    private int offsetY;
    public int airborne;
    public int coinCount;
    /**
     * Grows by age * 100 at each goal; finalScore is then taken as this total divided by 100.
     */
    private int score2;
    public int age;
    public long startTime;
    public long elapsedTime;
    public long elapsedTime2;
    public boolean gameOver;
    /**
     * Indexed by MapState.cellNeighbors[world][level][0]; a true entry means that stage's bonus
     * item is already collected, so reaching the bonus stage ends it at once.
     */
    private boolean[] collected;
    public int cameraY;
    public int world;
    public int level;
    private int finalScore;
    /**
     * Set once the player is in state 10 and its phase reaches 3; nothing in these methods clears
     * it.
     */
    private boolean animating;
    private boolean animDone;

    // Creates the stage actor for the current world/level and places it.
    private void initPlayerAnimator() {
        // World 4 picks its actor by level as well: level 4 uses bossData with kind 4, any other
        // level uses bombImage with kind 3.
        switch (world) {
            case 1:
                enemy = new StageActor(arrowSprite, cursorImage);
                enemy.setKind( 1);
                break;
            case 2:
                enemy = new StageActor(arrowSprite, bombImage);
                enemy.setKind(2);
                break;
            case 3:
                enemy = new StageActor(arrowSprite, bombImage);
                enemy.setKind(0);
                break;
            case 4:
                if (level == 4) {
                    enemy = new StageActor(arrowSprite, bossData);
                    enemy.setKind(4);
                } else {
                    enemy = new StageActor(arrowSprite, bombImage);
                    enemy.setKind(3);
                }
                break;
            default:

        }
        // Placement below reads width and halfWidth, so the sizing call has to run before it.
        enemy.setMode((byte) 1);
        enemy.loadSize();
        enemy.resetLimit();
        // Placement switches on the kind just set, not on the world, so worlds that share a kind
        // share a placement.
        switch (enemy.getKind()) {
            case 0:
                enemy.setVariant((byte) 0);
                // Example: width 40 and halfWidth 20 give posX = 169 - 40 + 20 = 149; kind 0 also
                // copies the player's current posY, so player must be set before this method runs.
                enemy.posX = 169 - enemy.width + enemy.halfWidth;
                enemy.posY = player.posY;
                break;
            case 1:
                enemy.setVariant((byte) 0);
                enemy.posX = 169 - enemy.width + enemy.halfWidth;
                enemy.posY = 280;
                break;
            case 2:
                enemy.setVariant((byte) 1);
                enemy.posX = 169 - enemy.width + enemy.halfWidth;
                enemy.posY = 150;
                // Only kinds 2 and 4 get a starting velocity here; the others are left with
                // whatever velX they were created with.
                enemy.velX = -5;
                break;
            case 3:
                enemy.setVariant((byte) 0);
                enemy.posX = 169 - enemy.width + enemy.halfWidth;
                enemy.posY = 280;
                break;
            case 4:
                enemy.setVariant((byte) 1);
                // Unlike the other kinds, halfWidth is not added back, so with width 40 this actor
                // starts at posX 129.
                enemy.posX = 169 - enemy.width;
                enemy.posY = 140;
                enemy.velX = -5;
                break;
            default:

        }
    }

    /**
     * Opens the raw bin, builds menuList from entry 19 only when it is still null, then closes and
     * releases the bin. An exception is printed and swallowed; if it comes before the release
     * calls, bossPic keeps the open bin and menuList stays as it was.
     */
    private void loadText() {
        
        try {
            // the text resource is entry 19 of the raw bin
            bossPic = new com.dralatec.bin.ImageBin("raw", 1, 0);
            // The guard lets repeated calls reuse the existing text, though the bin is still
            // opened and released each time.
            if( menuList == null )
            {
              menuList = new com.dralatec.pub.TextResource( bossPic.openEntry( 19 ) );
              
            }
            // Close, clear and release run in this order and the field is nulled, so the temporary
            // bin holds nothing once loading succeeds.
            bossPic.closeStream();
          bossPic.clearCache();
          bossPic.release();
          bossPic = null;
        }
        catch( Exception e )
        {
          System.out.println( "load text error!" );
          e.printStackTrace();
        }
    }

    private void releaseResources() {
        
    }

    private void updateGame() {

        // Goal checks run first, then the bonus check, the fall check, the other object updates,
        // and last the player's state switch.
        if (mode2 != 1) {
            return;
        }
        // level exit checks
        if ((world == 3) && (level == 2)) {
            // The player must stand past x 300 at or above y 108. The state != 10 test makes the
            // goal fire once, because setting state 10 is what blocks the next frame.
            if ((player.posX > 300) && (player.posY <= 108) && player.standing && (player.state != 10)) {
                player.setState((byte) 10);
                animDone = false;
                // Example: score2 1250 and age 3 give score2 1550 and finalScore 15.
                score2 += (age * 100);
                finalScore = score2 / 100;
                updateRating();
                try {
                    // A failed sound is printed and ignored, so the goal still completes.
                    GameScreen.showSceneOptional(new SoundPlayer((new String[]{"05"})[0]), false);
                } catch (Exception exception) {
                    System.out.println("soundplay error!!! @ sound : " + (new String[]{"05"})[0]);
                    exception.printStackTrace();
                }
            }
        } else if ((world == 2) && (level == 3)) {
            // Same goal sequence as above, but the player must pass x 310 at or above y 192.
            if ((player.posX > 310) && (player.posY <= 192) && player.standing && (player.state != 10)) {
                player.setState((byte) 10);
                animDone = false;
                score2 += (age * 100);
                finalScore = score2 / 100;
                updateRating();
                try {
                    GameScreen.showSceneOptional(new SoundPlayer((new String[]{"05"})[0]), false);
                } catch (Exception exception) {
                    System.out.println("soundplay error!!! @ sound : " + (new String[]{"05"})[0]);
                    exception.printStackTrace();
                }
            }
        } else if ((!map.bonusStage) && (player.posX > map.mapLength - 50) && player.standing && (player.state != 10)) {
            // goal when the player reaches the right side of the map
            player.setState((byte) 10);
            animDone = false;
            score2 += (age * 100);
            finalScore = score2 / 100;
            updateRating();
            try {
                GameScreen.showSceneOptional(new SoundPlayer((new String[]{"05"})[0]), false);
            } catch (Exception exception) {
                System.out.println("soundplay error!!! @ sound : " + (new String[]{"05"})[0]);
                exception.printStackTrace();
            }
        }
        // In a bonus stage, the item appears once the stage actor has stopped bouncing and the
        // player stands, and only while no item exists yet.
        if (map.bonusStage && !enemy.bouncing && player.standing && (bonusItems == null)) {
            // spawn the bonus item above the player unless it was already collected
            if (!collected[MapState.cellNeighbors[world][level][0]]) {
                bonusItems = new Enemy[1];
                bonusItems[0] = new Enemy();
                bonusItems[0].setType(MapState.cellNeighbors[world][level][0]);
                // Example: posY 200 and height 32 put the item at y 200 - 32 - 30 - 10 = 128, 12
                // px left of the player.
                bonusItems[0].posX = player.posX - 12;
                bonusItems[0].posY = (player.posY - player.height - 30) - 10;
                bonusItems[0].setView( effectGroup );
                bonusItems[0].spawnState = 1;
                bonusItems[0].updateSize();
                // Bounds are taken from the top-left corner, found by moving left by halfWidth and
                // up by headOffset from the anchor.
                bonusItems[0].setBounds(bonusItems[0].posX - bonusItems[0].halfWidth, bonusItems[0].posY - bonusItems[0].headOffset, bonusItems[0].width, bonusItems[0].height);
            } else if (player.state != 10) {
                player.setState((byte) 10);
                animDone = false;
                score2 += (age * 100);
                finalScore = score2 / 100;
                try {
                    GameScreen.showSceneOptional(new SoundPlayer((new String[]{"05"})[0]), false);
                } catch (Exception exception) {
                    System.out.println("soundplay error!!! @ sound : " + (new String[]{"05"})[0]);
                    exception.printStackTrace();
                }
            }
        }
        // player fell below the bottom of the screen
        if (((player.posY - player.headOffset) - map.cameraY > 208) && (host.fadeTarget != 0)) {
            // The state 8 check plays the sound once, but velocity is zeroed and startNormalMode
            // is called on every frame the condition holds.
            if (player.state != 8) {
                player.setState((byte) 8);
                try {
                    GameScreen.showSceneOptional(new SoundPlayer((new String[]{"06"})[0]), false);
                } catch (Exception exception) {
                    System.out.println("soundplay error!!! @ sound : " + (new String[]{"06"})[0]);
                    exception.printStackTrace();
                }
            }
            player.velX = 0;
            player.velY = 0;
            startNormalMode();
        }
        // In world 1, the first time the player stands while inactive (and not in state 12), its
        // current posX is copied into lifeFrames.
        if ((world == 1) && !player.active && player.standing && (player.state != 12)) {
            player.active = true;
            player.lifeFrames = player.posX;
        }
        // Enemies, obstacles and objects update before the player's state switch, so they see the
        // state from before this frame's changes.
        updateEnemies();
        updateObstacles();
        updateObjects();
        // Each case reads and sets the flags for one player state; transitions happen through
        // setState and take effect on the next frame.
        switch (player.state) {
            case 0: // '\0'
                if (player.jumpHeld) {
                    player.jumpHeld = false;
                    player.jumpLocked = false;
                }
                if (player.stunned) {
                    player.stunned = false;
                }
                // Sprite kinds 3 and 4 stay safe while they still have sub-sprites; every other
                // kind loses safe as soon as it is back in state 0.
                if ((player.spriteKind == 4) || (player.spriteKind == 3)) {
                    if (player.subSprites == null) {
                        player.safe = false;
                    }
                } else {
                    player.safe = false;
                }
                // States 0 and 1 switch back and forth purely on whether velX is zero.
                if (player.velX != 0) {
                    player.setState((byte) 1);
                }
                break;
            case 1: // '\001'
                if (player.velX == 0) {
                    player.setState((byte) 0);
                }
                break;
            case 2: // '\002'
                // Landing moves to state 3 with the timer reset.
                if (player.standing) {
                    player.setState((byte) 3);
                    player.stateTimer = 0;
                    break;
                }
                if (player.crouching) {
                    // While crouching, the tile in the current row at the next x is tested; if
                    // solid, velY is set to land 8 px above the next row boundary. Example:
                    // tileHeight 16 and posY 100 give (7 * 16) - 8 - 100 = 4.
                    if (isSolidTile(tileAt((player.posY / map.tileHeight) * map.rowStride + (player.posX + player.velX) / map.tileWidth))) {
                        player.velY = ((player.posY / map.tileHeight + 1) * map.tileHeight) - 8 - player.posY;
                        player.standing = true;
                        player.crouching = false;
                        player.sliding = false;
                        break;
                    }
                    // Otherwise the player slides down 3 px a frame, and after more than 10 frames
                    // stops crouching and drops into state 5.
                    player.velY = 3;
                    player.stateTimer++;
                    if (player.stateTimer > 10) {
                        player.crouching = false;
                        player.setState((byte) 5);
                    }
                } else if (player.shooting) {
                    player.velY += 5;
                } else {
                    player.velY += 5;
                }
                // Runs after velY is updated, so ceiling, wall and floor limits clip this frame's
                // velocity.
                resolveVerticalCollision();
                break;
            case 3: // '\003'
                // With jumpHeld set, nothing happens until phase reaches 1. Then a standing
                // shooter hops with velY -10, a standing non-shooter returns to state 0 and clears
                // both jump flags, and an airborne player jumps with velY -21 and jumpLocked set.
                if (player.jumpHeld) {
                    if (player.phase >= 1) {
                        if (player.standing) {
                            if (player.shooting) {
                                player.shooting = false;
                                player.standing = false;
                                player.setState((byte) 2);
                                player.flashPending = true;
                                player.velY = -10;
                            } else {
                                player.setState((byte) 0);
                                player.jumpHeld = false;
                                player.jumpLocked = false;
                            }
                        } else {
                            player.setState((byte) 2);
                            player.jumpLocked = true;
                            player.flashPending = true;
                            player.velY = -21;
                            // A stunned player also gets pushed 7 px a frame in its facing
                            // direction (facing 0 is +7), and the stun clears so the push starts
                            // only once.
                            if (player.stunned) {
                                switch (player.facing) {
                                    case 0: // '\0'
                                        player.velX = 7;
                                        break;

                                    case 1: // '\001'
                                        player.velX = -7;
                                        break;
                                }
                                player.stunned = false;
                            }
                            resolveVerticalCollision();
                        }
                    }
                    break;
                }
                // Without jumpHeld, phase 1 starts the stronger jump at velY -25 and sets
                // jumpHeld, so the next pass through state 3 takes the branch above.
                if (player.phase >= 1) {
                    player.active = false;
                    player.setState((byte) 2);
                    player.standing = false;
                    player.jumpHeld = true;
                    player.velY = -25;
                    if (player.stunned) {
                        switch (player.facing) {
                            case 0: // '\0'
                                player.velX = 7;
                                break;

                            case 1: // '\001'
                                player.velX = -7;
                                break;
                        }
                        player.stunned = false;
                    }
                    resolveVerticalCollision();
                    if (player.hurtActive) {
                        player.hurtActive = false;
                    }
                }
                break;
            case 5: // '\005'
                // Falls 5 px faster each frame until standing, then returns to state 0;
                // snapToGround runs after the velocity change.
                if (player.standing) {
                    player.setState((byte) 0);
                    break;
                }
                player.velY += 5;
                snapToGround(player);
                break;
            case 6: // '\006'
                // Entering state 6 clears every movement flag and promotes a pending hurt into
                // hurtActive.
                if (player.standing) {
                    player.standing = false;
                }
                if (player.hurtPending) {
                    player.hurtPending = false;
                    player.hurtActive = true;
                }
                if (player.jumpHeld) {
                    player.jumpHeld = false;
                    player.jumpLocked = false;
                }
                if (player.crouching) {
                    player.crouching = false;
                }
                if (player.sliding) {
                    player.sliding = false;
                }
                if (player.shooting) {
                    player.shooting = false;
                }
                // knock the player back and up on phases 0 and 2
                if (player.phase == 0) {
                    if (player.facing == 0) {
                        player.posX -= 10;
                    } else {
                        player.posX += 10;
                    }
                    player.posY -= 10;
                } else if (player.phase == 2) {
                    if (player.facing == 0) {
                        player.posX -= 10;
                    } else {
                        player.posX += 10;
                    }
                    player.posY -= 10;
                }
                // From phase 4 on, the player falls through state 5 starting from rest.
                if (player.phase >= 4) {
                    player.setState((byte) 5);
                    player.velY = 0;
                }
                break;
            case 7: // '\007'
                // Each frame adds idleTimer to both offsets; once stateTimer passes 4, that is
                // after five frames from 0, the state returns to 0 and idleTimer is zeroed.
                offsetX += idleTimer;
                offsetY += idleTimer;
                player.stateTimer++;
                if (player.stateTimer > 4) {
                    player.setState((byte) 0);
                    idleTimer = 0;
                }
                break;
            case 8: // '\b'
                // Gravity only, with no collision check, so a player in state 8 keeps falling.
                player.velY += 5;
                break;
            case 10: // '\n'
                if ((player.phase == 3) && !animating) {
                    animating = true;
                }
                break;
            case 12: // '\f'
                // Reads the tile at the player's anchor. Tile 1 pushes 10 px in the facing
                // direction (facing 0 goes right), tiles 2 to 7 are slopes handed to updateWalker,
                // and 97 and 98 push 5 px right or left and drop into state 5.
                switch (tileAt(tileIndexAt(player, 0, 0))) {
                    default:
                        break;

                    case 1: // '\001'
                        player.velX = player.facing != 0 ? -10 : 10;
                        break;

                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                        updateWalker(player);
                        break;

                    case 97: // '\141'
                        player.velX = 5;
                        player.velY = 0;
                        player.setState((byte) 5);
                        player.standing = false;
                        break;

                    case 98: // '\142'
                        player.velX = -5;
                        player.velY = 0;
                        player.setState((byte) 5);
                        player.standing = false;
                        break;
                }
                break;
        }
    }

    /**
     * Only states 1 and 8 act; every other actor state leaves velocity untouched.
     */
    private void updateActor(ActorSprite actor) {

        switch (actor.state) {
            default:
                break;
            case 1: // '\001'
                switch (actor.getKind()) {
                    default:
                        break;
                    case 53: // '5'
                        // Kind 53 walks at moveSpeed in its facing direction whatever the tile:
                        // facing 1 moves left, any other value right.
                        actor.velX = actor.facing != 1 ? actor.moveSpeed : -actor.moveSpeed;
                        actor.velY = 0;
                        break;
                    case 54: // '6'
                    case 55: // '7'
                    case 57: // '9'
                    case 58: // ':'
                    case 60: // '<'
                    case 61: // '='

                        // These kinds follow the tile under their anchor: flat tile 1 walks,
                        // slopes 2 to 7 go through updateWalker, and 97 and 98 walk and also apply
                        // gravity plus snapToGround only for the facing given in each case.
                        switch (tileAt(tileIndexAt(actor, 0, 0))) {
                            default:
                                break;
                            case 1: // '\001'
                                actor.velX = actor.facing != 1 ? actor.moveSpeed : -actor.moveSpeed;
                                actor.velY = 0;
                                break;
                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                            case 5: // '\005'
                            case 6: // '\006'
                            case 7:
                                updateWalker(actor);
                                break;
                            case 97: // '\141'
                                actor.velX = actor.facing != 1 ? actor.moveSpeed : -actor.moveSpeed;
                                actor.velY = 0;
                                if (actor.facing == 0) {
                                    actor.velY += 5;
                                    snapToGround(actor);
                                }
                                break;
                            case 98: // '\142'
                                actor.velX = actor.facing != 1 ? actor.moveSpeed : -actor.moveSpeed;
                                actor.velY = 0;
                                if (actor.facing == 1) {
                                    actor.velY += 5;
                                    snapToGround(actor);
                                }
                                break;
                        }
                        break;
                    case 62: // '>'
                        actor.velX = 0;
                        // Kind 62 only bobs vertically by bobStep, upward while movingUp is set.
                        actor.velY = actor.movingUp ? -actor.bobStep : actor.bobStep;
                        break;
                    case 64: // '@'
                        // Kind 64 starts falling once the player is within 99 px horizontally; it
                        // is cleared only in state 8 below.
                        if (Math.abs(player.posX - actor.posX) < 100) {
                            actor.falling = true;
                        }
                        break;
                }
                break;
            case 8: // '\b'
                // A bouncing actor gains 5 px of fall speed a frame and drifts 3 px sideways by
                // direction. Once its top, posY minus height, is 208 or more below cameraY, it
                // stops and its falling flag clears.
                if (actor.bouncing) {
                    actor.velY += 5;
                    switch (actor.direction) {
                        case 0: // '\0'
                            actor.velX = 3;
                            break;

                        case 1: // '\001'
                            actor.velX = -3;
                            break;
                    }
                    if (actor.posY - actor.height - map.cameraY >= 208) {
                        actor.bouncing = false;
                        actor.velX = 0;
                        actor.velY = 0;
                        if (actor.falling) {
                            actor.falling = false;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Moves the camera 5 px per call toward the player when the gap on the moving side is over 60.
     * Example for direction 1: cameraX 0 and posX 100 give 176 - 100 = 76, so cameraX drops by 5.
     * Any other direction does nothing.
     */
    private void nudgeScrollLeft() {
        switch (map.moveDirection) {
            default:
                break;
            case 1: // '\001'
                if ((map.cameraX + 176) - player.posX > 60) {
                    map.cameraX -= 5;
                    mainGroup.scrollX(-5);
                }
                break;
            case 2: // '\002'
                if (player.posX - map.cameraX > 60) {
                    map.cameraX += 5;
                    mainGroup.scrollX(5);
                }
                break;
        }
    }

    // Keeps the camera inside the map and at a fixed offset from the player.
    private void clampScroll() {
        // The old values are kept so that mainGroup is scrolled by the change alone, not by the
        // absolute camera position.
        int oldX = map.cameraX;
        int oldY = map.cameraY;
        switch (map.moveDirection) {
            default:
                break;
            case 1: // '\001'
                // Direction 1 keeps at least 60 px between posX and cameraX + 176, then clamps to
                // 0 and mapLength - 176. Example: cameraX 100 and posX 300 give 184; with
                // mapLength 320 that is clamped to 144.
                if ((map.cameraX + 176) - player.posX < 60) {
                    map.cameraX = (60 + player.posX) - 176;
                }
                if (map.cameraX < 0) {
                    map.cameraX = 0;
                }
                if (map.cameraX > map.mapLength - 176) {
                    map.cameraX = map.mapLength - 176;
                }
                mainGroup.scrollX(map.cameraX - oldX);
                break;

            case 2: // '\002'
                // Direction 2 keeps posX at least 60 px past cameraX, with the same limits.
                if (player.posX - map.cameraX < 60) {
                    map.cameraX = player.posX - 60;
                }
                if (map.cameraX < 0) {
                    map.cameraX = 0;
                }
                if (map.cameraX > map.mapLength - 176) {
                    map.cameraX = map.mapLength - 176;
                }
                mainGroup.scrollX(map.cameraX - oldX);
                break;

            case 4: // '\004'
                // Directions 4 and 8 only clamp the vertical camera; their horizontal position is
                // left alone.
                if (map.cameraY < 0) {
                    map.cameraY = 0;
                }
                break;

            case 8: // '\b'
                if (map.cameraY > map.mapWidth - 208) {
                    map.cameraY = map.mapWidth - 208;
                }
                break;
        }
        // The vertical camera is always set so that cameraY + 208 - posY equals viewHeight * 3 +
        // 8. Example: viewHeight 10 and posY 150 give cameraY 38 + 150 - 208 = -20, which the next
        // check raises to 0.
        if ((map.cameraY + 208) - player.posY != ((map.viewHeight * 3) + Math.abs(-8))) {
            map.cameraY = ((map.viewHeight * 3) + Math.abs(-8) + player.posY) - 208;
        }
        if (map.cameraY < 0) {
            map.cameraY = 0;
        }
        if (map.cameraY > map.mapWidth - 208) {
            map.cameraY = map.mapWidth - 208;
        }
        // One vertical scroll covers both the direction-specific clamp and the recalculation
        // above, because oldY was taken before either.
        mainGroup.scrollY(map.cameraY - oldY);
    }

    private void clampPlayerToMap() {
        // A locked map leaves the player's x untouched; only directions 1 and 2 are bounded.
        if (map.scrollLocked) {
            return;
        }
        switch (map.moveDirection) {
            case 1: // '\001'
                snapPlayerToTile();
                // Direction 1 keeps posX between width - halfWidth and mapLength - halfWidth;
                // direction 2 mirrors this. Example: width 24 and halfWidth 12 give a range of 12
                // to mapLength - 12 either way.
                if (player.posX - (player.width - player.halfWidth) < 0) {
                    player.posX = player.width - player.halfWidth;
                }
                if (player.posX + player.halfWidth > map.mapLength) {
                    player.posX = map.mapLength - player.halfWidth;
                }
                break;
            case 2: // '\002'
                snapPlayerToTile();
                if (player.posX > map.mapLength - (player.width - player.halfWidth)) {
                    player.posX = map.mapLength - (player.width - player.halfWidth);
                }
                if (player.posX - player.halfWidth < 0) {
                    player.posX = player.halfWidth;
                }
                break;
        }
    }

    // Picks the slope alignment from the tile under the sprite and its facing.
    private void updateWalker(Sprite sprite) {
        // Stays -1 for any tile outside 2 to 7 and is passed to alignToGrid unchanged. Example:
        // tile 4 gives 6 when facing 1 and 1 otherwise.
        int newState = -1;
        switch (tileAt(tileIndexAt(sprite, 0, 0))) {
            case 2: // '\002'
                if (sprite.facing == 1) {
                    newState = 2;
                } else {
                    newState = 1;
                }
                break;
            case 3: // '\003'
                if (sprite.facing == 1) {
                    newState = 4;
                } else {
                    newState = 3;
                }
                break;
            case 4: // '\004'
                if (sprite.facing == 1) {
                    newState = 6;
                } else {
                    newState = 1;
                }
                break;
            case 5: // '\005'
                if (sprite.facing == 1) {
                    newState = 2;
                } else {
                    newState = 5;
                }
                break;
            case 6: // '\006'
                if (sprite.facing == 1) {
                    newState = 5;
                } else {
                    newState = 3;
                }
                break;
            case 7: // '\007'
                if (sprite.facing == 1) {
                    newState = 4;
                } else {
                    newState = 6;
                }
                break;
        }
        alignToGrid(newState, sprite);
    }

    // Adjusts the player's velocity against wall (99) and floor tiles.
    private void resolveVerticalCollision() {
        // footCol is the column the leading edge reaches after velX: the right edge for facing 0,
        // the left edge otherwise. Example: posX 50, halfWidth 8, width 16, velX 5 and tileWidth
        // 16 give (50 - 8 + 5 + 16) / 16 = 3.
        int footCol;
        if (player.facing == 0) {
            int leftCol = (player.posX - player.halfWidth + player.velX) / map.tileWidth;
            footCol = ((player.posX - player.halfWidth + player.velX) + player.width) / map.tileWidth;
        } else {
            int leftCol = ((player.posX + player.halfWidth) + player.velX) / map.tileWidth;
            footCol = (((player.posX + player.halfWidth) + player.velX) - player.width) / map.tileWidth;
        }
        // The body spans the rows from its top (posY - height) down to its feet (posY).
        int bottomRow = player.posY / map.tileHeight;
        int topRow = (player.posY - player.height) / map.tileHeight;
        // Cleared on every call; only the upward wall scan sets it, and only for a sprite kind
        // other than 0.
        player.grounded = false;
        if (player.velY < 0) {
            // moving up: check the wall ahead, then the ceiling
            int startRow = topRow;
            int endRow = (player.posY - player.height + player.velY) / map.tileHeight;
            // Only the first tile 99 found in the leading column over the body's rows counts.
            for (int scanRow = topRow; scanRow <= bottomRow; scanRow++) {
                if (tileAt(scanRow * map.rowStride + footCol) != 99) {
                    continue;
                }
                if (player.spriteKind == 0) {
                    if (!player.crouching) {
                        if (player.facing == 0) {
                            // Places the edge flush with the wall. Example: footCol 3, tileWidth
                            // 16, width 16, halfWidth 8 and posX 50 give 48 - 16 + 8 - 50 = -10,
                            // so the right edge ends at 48.
                            player.velX = ((footCol * map.tileWidth) - player.width + player.halfWidth) - player.posX;
                        } else {
                            player.velX = (((footCol + 1) * map.tileWidth) + player.width - player.halfWidth) - player.posX;
                        }
                        player.crouching = true;
                        player.stateTimer = 0;
                        player.sliding = false;
                    }
                } else {
                    player.grounded = true;
                }
                break;
            }

            // When a wall stopped the player, the ceiling is tested at the current x; otherwise at
            // the x after velX.
            int colStart;
            int colEnd;
            if (player.facing == 0) {
                if (player.grounded || player.crouching) {
                    colStart = (player.posX - player.halfWidth) / map.tileWidth;
                    colEnd = ((player.posX - player.halfWidth) + player.width) / map.tileWidth;
                } else {
                    colStart = ((player.posX - player.halfWidth) + player.velX) / map.tileWidth;
                    colEnd = (((player.posX - player.halfWidth) + player.velX) + player.width) / map.tileWidth;
                }
            } else if (player.grounded || player.crouching) {
                colStart = (player.posX + player.halfWidth) / map.tileWidth;
                colEnd = ((player.posX + player.halfWidth) - player.width) / map.tileWidth;
            } else {
                colStart = ((player.posX + player.halfWidth) + player.velX) / map.tileWidth;
                colEnd = (((player.posX + player.halfWidth) + player.velX) - player.width) / map.tileWidth;
            }
            // Scans upward from the head row to the row the head reaches. The first 99 moves the
            // head to that tile's bottom, and a positive result becomes 0, so a ceiling never
            // pushes down. Example: tileHeight 16, posY 100, height 32 and velY -10 hit row 3 and
            // give velY 64 - 68 = -4.
            for (int row = startRow; row >= endRow; row--) {
                if (player.facing == 0) {
                    for (int col = colStart; col <= colEnd; col++) {
                        if (tileAt(row * map.rowStride + col) == 99) {
                            player.velY = ((row + 1) * map.tileHeight) - (player.posY - player.height);
                            if (player.velY > 0) {
                                player.velY = 0;
                            }
                            return;
                        }
                    }

                } else {
                    for (int col = colEnd; col <= colStart; col++) {
                        if (tileAt(row * map.rowStride + col) == 99) {
                            player.velY = ((row + 1) * map.tileHeight) - (player.posY - player.height);
                            if (player.velY > 0) {
                                player.velY = 0;
                            }
                            return;
                        }
                    }

                }
            }
            // Upward motion ends here, so the floor checks below only run when velY is zero or
            // positive.
            return;
        }

        // moving down: check the wall ahead, then the floor
        int startRow = bottomRow;
        int endRow = (player.posY + player.velY) / map.tileHeight;
        // Moving down, a wall in the leading column zeroes velX; sprite kind 0, if not already
        // crouching, is then placed flush and starts crouching.
        for (int scanRow = topRow; scanRow <= bottomRow; scanRow++) {
            if (tileAt(scanRow * map.rowStride + footCol) != 99) {
                continue;
            }
            player.velX = 0;
            if (player.spriteKind == 0 && !player.crouching) {
                if (player.facing == 0) {
                    player.velX = ((footCol * map.tileWidth) - player.width + player.halfWidth) - player.posX;
                } else {
                    player.velX = (((footCol + 1) * map.tileWidth) + player.width - player.halfWidth) - player.posX;
                }
                player.crouching = true;
                player.stateTimer = 0;
                player.sliding = false;
            }
            break;
        }

        for (int row = startRow; row <= endRow; row++) {
            // The floor is tested in a single column at posX + velX. A solid tile sets velY so
            // that posY ends 8 px above the next row boundary. Example: posY 100, velY 10 and
            // tileHeight 16 test row 6 and give 112 - 8 - 100 = 4.
            if (isSolidTile(tileAt(row * map.rowStride + (player.posX + player.velX) / map.tileWidth))) {
                player.velY = ((row + 1) * map.tileHeight) - 8 - player.posY;
                player.standing = true;
                player.crouching = false;
                player.sliding = false;
                break;
            }
            // While crouching, a probe 20 px ahead and 30 px above the scanned row that reads -1
            // ends the crouch; crouching rows skip the tile 31 check below.
            if (player.crouching) {
                if (tileAt(tileIndexAt(player, player.facing == 0 ? 20 : -20, (row - startRow) * map.tileHeight - 30)) == -1) {
                    player.crouching = false;
                }
                continue;
            }

            // For sprite kind 0, tile 31 at head height ahead lands the player on this row, enters
            // state 4 and clears both jump flags.
            if (tileAt(tileIndexAt(player, player.velX, (row - startRow) * map.tileHeight - player.height)) == 31 && player.spriteKind == 0) {
                player.velY = ((row + 1) * map.tileHeight) - 8 - player.posY;
                player.setState((byte) 4);
                player.jumpHeld = false;
                player.jumpLocked = false;
                break;
            }
        }
    }

}
