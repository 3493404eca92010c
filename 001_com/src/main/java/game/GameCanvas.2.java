/*
 * Routes the current key state to whichever screen is active: processInput reads
 * GameScreen.keyPressed, keyHeld and keyReleased, branches on the screen number, then either
 * changes the player actor, menu indices and dialog flags or moves to another screen. Every screen
 * change calls setScreen followed by advanceState, and every entry to screen 2 also zeroes
 * loadStep and loadProgress before setStage picks the stage. State crosses screens: modeIndex
 * chosen on the stage-select screen decides whether gameplay runs end in a slide, formCursor is
 * saved before the form screen opens and restored when a choice is cancelled or refused, and
 * dialogShown with dialogId decide whether keys reach a dialog or the screen beneath it. Only one
 * form-screen branch writes back to the shared key fields.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.LayerGroup;
import com.dralatec.map.MapState;
import com.dralatec.map.MoveController;
import com.dralatec.pub.GameScreen;
import javax.microedition.lcdui.Canvas;

/**
 * Keeps per-screen state in the fields below, so each call to processInput continues from what
 * earlier calls left behind.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Number of the active screen; processInput switches on it and setScreen changes it. Screens
     * 0, 1, 3, 4, 9 and 10 take keys here, while 2 and 6 are only ever entered from here.
     */
    private int screen;
    /**
     * Zeroed together with screenTick whenever the pause or form screen is entered from gameplay.
     */
    private int screenFrame;
    private int screenTick;
    /**
     * Supplies menuIndex for the main menu, the suspended flag checked on the pause screen, and
     * exit().
     */
    GameController parentMIDlet;
    public int status;
    /**
     * Gameplay input writes this actor's state, form, facing, velocity and movement flags
     * directly, so their meanings must match the actor's own update code.
     */
    private Actor player;
    /**
     * Index into FORM_ORDER on the form screen; it is mapped to a form number before any lookup in
     * formUnlocked or FORM_NAMES.
     */
    private byte formCursor;
    /**
     * Copy of formCursor taken when the form screen opens, written back on cancel or after a
     * refused choice so the cursor returns to where it started.
     */
    private byte savedFormCursor;
    /**
     * When set, a confirmed form change made with the confirm key goes to screen 6 instead of back
     * to gameplay.
     */
    private boolean unlockSequence;
    // maps a cursor position on the form screen to a player form
    private static final byte[] FORM_ORDER;
    /**
     * Indexed by form number (a FORM_ORDER value), not by cursor position; the chosen entry is
     * copied into dialogText when a form choice is refused.
     */
    private static final String[] FORM_NAMES;
    /**
     * Indexed by form number and read by the form gate for unregistered builds and for registered
     * trial builds.
     */
    private boolean[] formUnlocked;
    public LayerGroup mainGroup;
    public ImageBin backgroundImage;
    public ImageBin backdropImage;
    public ImageBin buttonImage;
    public ImageBin ballImage;
    public ImageBin alienImage;
    public ImageBin bgLayerFar;
    public ImageBin backgroundData;
    public ImageBin headImage;
    public ImageBin bulletImage;
    public ImageBin cursorImage;
    /**
     * Its scrollDirection is set to 1 for leftward keys and 2 for rightward keys, each time
     * followed by mapCache.update().
     */
    public MapState map;
    private MoveController mapCache;
    public boolean hasSaveGame;
    /**
     * In a registered trial build, lets every form except 3 pass the form gate whatever
     * formUnlocked holds.
     */
    public boolean allUnlocked;
    public static boolean debugVisible;
    /**
     * Zeroed with loadProgress each time screen 2 is entered, before setStage runs.
     */
    private int loadStep;
    public int loadProgress;
    /**
     * Position nudge set with formOffsetY when the form changes: (-22, -20) when leaving form 1 or
     * 3 for form 0, 2, 4 or 5, (-2, 0) when entering form 1 or 3 from another form, and left
     * unchanged otherwise.
     */
    private int formOffsetX;
    private int formOffsetY;
    public int score;
    public int coins;
    public int lives;
    /**
     * Set from currentTime() when play resumes from the pause screen.
     */
    public long resumeTime;
    public long pauseTime;
    private int helpScroll;
    /**
     * While true, main-menu keys go only to the dialog, and form-screen confirm and cancel keys
     * are taken by the dialog first.
     */
    public boolean dialogShown;
    /**
     * Decides which dialog the cancel and confirm keys close on the form screen; only 22 is closed
     * by confirm.
     */
    private int dialogId;
    /**
     * Stage-select text offset, kept between -25 (the top) and 105 - textHeight - 25 when the text
     * is taller than 105.
     */
    private int textScroll;
    private int textHeight;
    private String dialogText;
    private int pageScroll;
    private int listTop;
    private int listScroll;
    /**
     * Row chosen on the stage-select screen; up and down wrap it over 0 to 2. Gameplay also reads
     * it, and only a value of 1 turns long runs into slides.
     */
    public int modeIndex;
    /**
     * Submenu entry on the stage-select screen, wrapped over 0 to 3 by the up and down keys.
     */
    public int subIndex;
    private boolean subMenuOpen;
    private boolean textView;
    public int subMenuAnim;
    public int subMenuStep;
    private int selectTick;
    private int subMenuTick;
    /**
     * Shared upgrade levels; entries 2 and 3 are added to the dash speed of forms 1 and 3.
     */
    public static byte[] upgrades;
    /**
     * Pause page, cycled modulo pausePageCount by the left and right keys.
     */
    private int pausePage;
    private int pausePageCount;
    /**
     * When set, gameplay keys are dropped before any state is touched.
     */
    private boolean inputLocked;
    /**
     * Cleared when key 42 puts a registered build's player into state 10.
     */
    private boolean specialReady;
    /**
     * Progress through the confirm presses on screen 9: 0 on the first press, then 1; any other
     * value reloads stage 1.
     */
    private int endStep;
    private int endTimer;
    private boolean endConfirmed;
    private int selectAnim;
    /**
     * Counted up, with specialFormTimer zeroed, each time form 4 is picked during the unlock
     * sequence.
     */
    private int specialFormCount;
    private int specialFormTimer;
    private int tick;

    /**
     * Dispatches one round of key input by screen. It reads the three GameScreen key fields and
     * does not reset them, apart from one form-screen branch. Each case either edits fields in
     * place or leaves through the shared setScreen-then-advanceState pair.
     */
    public void processInput() {
        switch (screen) {
            case 0:
                // main menu
                if (dialogShown) {
                    switch (GameScreen.keyPressed) {
                        case -7:
                            dialogShown = false;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            dialogShown = false;
                            // Entering screen 2 always follows this order: setScreen,
                            // advanceState, zero loadStep and loadProgress, then setStage with the
                            // stage number.
                            setScreen(2);
                            advanceState();
                            loadStep = 0;
                            loadProgress = 0;
                            setStage((byte) 0);
                            resetSaveData();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (GameScreen.keyPressed) {
                    case -7:
                        // Exit is prepared through GameController before the MIDlet is told to
                        // exit.
                        GameController.prepareExit(2);
                        this.parentMIDlet.exit();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // With a save, only a registered non-trial build can open stage select
                        // (screen 4) from entry 0, and every other case starts stage 0. Without a
                        // save, entry 0 opens stage select and entry 1 raises dialog 1, whose
                        // confirm is handled at the top of this case.
                        if (hasSaveGame) {
                            if (MapState.registered && !MapState.trial) {
                                if (this.parentMIDlet.menuIndex == 0) {
                                    setScreen(4);
                                    advanceState();
                                    // Selection counters are reset before initStageSelect so the
                                    // stage-select screen opens from its first frame.
                                    selectTick = 0;
                                    selectAnim = 0;
                                    initStageSelect();
                                    break;
                                }
                                setScreen(2);
                                advanceState();
                                loadStep = 0;
                                loadProgress = 0;
                                setStage((byte) 0);
                                break;
                            }
                            setScreen(2);
                            advanceState();
                            loadStep = 0;
                            loadProgress = 0;
                            setStage((byte) 0);
                            break;
                        }
                        if (this.parentMIDlet.menuIndex == 0) {
                            setScreen(4);
                            advanceState();
                            selectTick = 0;
                            selectAnim = 0;
                            initStageSelect();
                            break;
                        }
                        showDialog(1);
                        dialogShown = true;
                        break;
                    case -2:
                    case 56:
                        // Two entries wrap: from 1, pressing down gives 2, which is pulled back to
                        // 0. When a save exists, the index moves only in a registered non-trial
                        // build, so other builds keep whatever entry was already selected.
                        if (!hasSaveGame) {
                            this.parentMIDlet.menuIndex++;
                            if (this.parentMIDlet.menuIndex > 1) {
                                this.parentMIDlet.menuIndex -= 2;
                            }
                            break;
                        }
                        if (MapState.registered && !MapState.trial) {
                            this.parentMIDlet.menuIndex++;
                            if (this.parentMIDlet.menuIndex > 1) {
                                this.parentMIDlet.menuIndex -= 2;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        // Upward wrap mirrors the downward one: 0 becomes -1, which is pushed back
                        // to 1.
                        if (!hasSaveGame) {
                            this.parentMIDlet.menuIndex--;
                            if (this.parentMIDlet.menuIndex < 0) {
                                this.parentMIDlet.menuIndex += 2;
                            }
                            break;
                        }
                        if (MapState.registered && !MapState.trial) {
                            this.parentMIDlet.menuIndex--;
                            if (this.parentMIDlet.menuIndex < 0) {
                                this.parentMIDlet.menuIndex += 2;
                            }
                        }
                        break;
                    // 65280 and 65281 pick entry 0 or 1 directly: the first tap selects the entry,
                    // and a tap on the entry already selected acts on it.
                    case 65280:
                        if (this.parentMIDlet.menuIndex == 0) {
                            setScreen(4);
                            advanceState();
                            selectTick = 0;
                            selectAnim = 0;
                            initStageSelect();
                            break;
                        }
                        this.parentMIDlet.menuIndex = 0;
                        break;
                    case 65281:
                        if (this.parentMIDlet.menuIndex == 1) {
                            if (hasSaveGame) {
                                setScreen(2);
                                advanceState();
                                loadStep = 0;
                                loadProgress = 0;
                                setStage((byte) 0);
                                break;
                            }
                            showDialog(1);
                            dialogShown = true;
                            break;
                        }
                        this.parentMIDlet.menuIndex = 1;
                        break;
                    // 65282 starts stage 0 whatever entry is selected and whether or not a save
                    // exists.
                    case 65282:
                        setScreen(2);
                        advanceState();
                        loadStep = 0;
                        loadProgress = 0;
                        setStage((byte) 0);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // gameplay
                if (inputLocked) {
                    return;
                }
                // Player states 6, 7, 8, 9, 10 and 99 ignore all input, so entering one of them,
                // for example the attack state 9 or the form-change state 7, freezes control until
                // the actor leaves it.
                if (player.state != 6 && player.state != 8 && player.state != 9 && player.state != 10 && player.state != 99 && player.state != 7) {
                    // During a dash, all further handling is skipped unless the key just released
                    // is the dash key for the current facing (51 for facing 0, 49 for facing 1).
                    // The dash therefore locks other input until that key comes up.
                    if (player.dashing) {
                        switch (player.facing) {
                            case 0:
                                if (GameScreen.keyReleased != 51) {
                                    return;
                                }
                                break;
                            case 1:
                                if (GameScreen.keyReleased != 49) {
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // One-shot actions come from the key pressed this round. Held and released
                    // keys are then handled in the same round, so a press and a hold can both
                    // change velocity in one call.
                    switch (GameScreen.keyPressed) {
                        // Pausing is allowed only in state 0; pausePage restarts at 0 so the pause
                        // screen always opens on its first page.
                        case -6:
                            if (player.state == 0) {
                                setScreen(10);
                                advanceState();
                                screenTick = 0;
                                screenFrame = 0;
                                pausePage = 0;
                            }
                            break;
                        case -5:
                        case 53:
                            // Only forms 2, 3 and 4 can attack, and not while attacking is still
                            // set. The attack starts state 9 from frame 0, and the state check
                            // above then blocks input until it ends.
                            if (player.form != 2 && player.form != 4 && player.form != 3 || player.attacking) {
                                break;
                            }
                            player.setState((byte) 9);
                            player.frame = 0;
                            player.attacking = true;
                            break;
                        case -2:
                        case 56:
                            // Form 2 dives while airborne by setting a downward speed of 20.
                            if (player.airborne && player.form == 2) {
                                player.diving = true;
                                player.velocityY = 20;
                            }
                            break;
                        case -1:
                        // On the ground this starts state 3. In the air, forms 3, 4 and 5 in state
                        // 2 without climbJump restart state 3 with zero velocity. From state 4 the
                        // player leaves with an upward speed of 30 and climbJump set, and
                        // climbJump then refuses the mid-air restart.
                        case 50:
                            if (player.grounded) {
                                player.setState((byte) 3);
                                player.frame = 0;
                                break;
                            }
                            if (player.airborne && !player.climbJump && player.state == 2 && (player.form == 5 || player.form == 4 || player.form == 3)) {
                                player.setState((byte) 3);
                                player.velocityX = 0;
                                player.velocityY = 0;
                                player.frame = 0;
                                break;
                            }
                            if (player.state == 4) {
                                player.setState((byte) 2);
                                player.grounded = false;
                                player.airborne = true;
                                player.climbJump = true;
                                player.velocityY = -30;
                            }
                            break;
                        case 35:
                            if (MapState.registered) {}
                            break;
                        case 42:
                            // Key 42 in a registered build puts the player into state 10 and
                            // clears specialReady.
                            if (MapState.registered) {
                                player.setState((byte) 10);
                                specialReady = false;
                            }
                            break;
                        case 48:
                            // The form screen opens only from state 0, and the cursor is saved
                            // first so cancel can restore it.
                            if (player.state == 0) {
                                savedFormCursor = formCursor;
                                setScreen(3);
                                advanceState();
                                screenTick = 0;
                                screenFrame = 0;
                            }
                            break;
                        // Key 49 turns to facing 1 unless clinging to a wall, then acts by
                        // situation: a side jump from the ground, a wall jump or a mid-air state-3
                        // restart in the air, or a climb jump from state 4 with velocityX -7.
                        case 49:
                            if (player.facing == 0 && !player.onWall) {
                                player.setFacing((byte) 1);
                                player.velocityX = 0;
                            }
                            if (player.grounded) {
                                player.setState((byte) 3);
                                player.actionTimer = 0;
                                player.sideJump = true;
                            } else if (player.airborne) {
                                // On a wall facing 0, the player flips to facing 1 and is launched
                                // at (-10, -31). wallJumped then blocks the mid-air restart for
                                // forms 4 and 5 during that flight.
                                if (player.onWall) {
                                    if (player.facing == 0) {
                                        player.setFacing((byte) 1);
                                        player.wallJumped = true;
                                        player.onWall = false;
                                        player.velocityX = -10;
                                        player.velocityY = -31;
                                    }
                                } else if (!player.wallJumped && !player.climbJump && player.state == 2 && (player.form == 5 || player.form == 4)) {
                                    player.setState((byte) 3);
                                    player.velocityX = 0;
                                    player.velocityY = 0;
                                    player.frame = 0;
                                    player.sideJump = true;
                                }
                            } else if (player.state == 4) {
                                player.setState((byte) 2);
                                player.grounded = false;
                                player.airborne = true;
                                player.climbJump = true;
                                player.velocityY = -30;
                                player.velocityX = -7;
                            }
                            // The map is scrolled toward direction 1 whatever the branch above
                            // did, and the cache is updated at once.
                            map.scrollDirection = 1;
                            mapCache.update();
                            break;
                        // Mirror of key 49 with directions and signs swapped: it turns to facing
                        // 0, wall-jumps at (10, -31), climb-jumps with velocityX 7, and scrolls
                        // toward direction 2.
                        case 51:
                            if (player.facing == 1 && !player.onWall) {
                                player.setFacing((byte) 0);
                                player.velocityX = 0;
                            }
                            if (player.grounded) {
                                player.setState((byte) 3);
                                player.actionTimer = 0;
                                player.sideJump = true;
                            } else if (player.airborne) {
                                if (player.onWall) {
                                    if (player.facing == 1) {
                                        player.setFacing((byte) 0);
                                        player.wallJumped = true;
                                        player.onWall = false;
                                        player.velocityX = 10;
                                        player.velocityY = -31;
                                    }
                                } else if (!player.wallJumped && !player.climbJump && player.state == 2 && (player.form == 5 || player.form == 4)) {
                                    player.setState((byte) 3);
                                    player.velocityX = 0;
                                    player.velocityY = 0;
                                    player.frame = 0;
                                    player.sideJump = true;
                                }
                            } else if (player.state == 4) {
                                player.setState((byte) 2);
                                player.grounded = false;
                                player.airborne = true;
                                player.climbJump = true;
                                player.velocityY = -30;
                                player.velocityX = 7;
                            }
                            map.scrollDirection = 2;
                            mapCache.update();
                            break;
                        default:
                            break;
                    }
                    // Held keys give continuous motion each round, in contrast to the one-shot
                    // pressed keys above.
                    switch (GameScreen.keyHeld) {
                        case -4:
                        case 54:
                            // When still facing the other way, the first effect of holding right
                            // is only a turn with velocity zeroed; movement starts on a later
                            // round once facing is 0.
                            if (player.facing == 1) {
                                if (!player.onWall) {
                                    player.setFacing((byte) 0);
                                    player.velocityX = 0;
                                }
                            } else if (player.airborne) {
                                if (!player.onWall) {
                                    player.velocityX = 7;
                                }
                            } else if (player.state == 4) {
                                // In state 4 the tile at an offset of minus the player's height is
                                // sampled. Kind -1 stops the player and switches to state 5, while
                                // kind 31 moves it along at speed 10.
                                switch (tileKind(tileAt(player, 0, -player.height))) {
                                    case -1:
                                        player.velocityX = 0;
                                        player.velocityY = 0;
                                        player.setState((byte) 5);
                                        break;
                                    case 31:
                                        player.velocityX = 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (player.state == 5) {
                                player.velocityX = 7;
                            } else {
                                // On other ground, the tile at the player's own position decides:
                                // kinds 1 and 98 give speed 10, kinds 2 to 7 go to touchTile, and
                                // kind 97 drops the player into state 5 with speed 5 and grounded
                                // cleared.
                                switch (tileKind(tileAt(player, 0, 0))) {
                                    case 1:
                                    case 98:
                                        player.velocityX = 10;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        touchTile(player);
                                        break;
                                    case 97:
                                        player.velocityX = 5;
                                        player.velocityY = 0;
                                        player.setState((byte) 5);
                                        player.grounded = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The map scrolls only while the player isn't clinging to a wall.
                            if (!player.onWall) {
                                map.scrollDirection = 2;
                                mapCache.update();
                            }
                            break;
                        case -3:
                        case 52:
                            if (player.facing == 0) {
                                if (!player.onWall) {
                                    player.setFacing((byte) 1);
                                    player.velocityX = 0;
                                }
                            } else if (player.airborne) {
                                if (!player.onWall) {
                                    player.velocityX = -7;
                                }
                            } else if (player.state == 4) {
                                switch (tileKind(tileAt(player, 0, -player.height))) {
                                    case -1:
                                        player.velocityX = 0;
                                        player.velocityY = 0;
                                        player.setState((byte) 5);
                                        break;
                                    case 31:
                                        player.velocityX = -10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (player.state == 5) {
                                player.velocityX = -7;
                            } else {
                                // Tile kinds 97 and 98 swap roles compared with the rightward
                                // branch: here 97 gives full speed -10, and 98 switches to state 5
                                // at -5.
                                switch (tileKind(tileAt(player, 0, 0))) {
                                    case 1:
                                    case 97:
                                        player.velocityX = -10;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        touchTile(player);
                                        break;
                                    case 98:
                                        player.velocityX = -5;
                                        player.velocityY = 0;
                                        player.setState((byte) 5);
                                        player.grounded = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (!player.onWall) {
                                map.scrollDirection = 1;
                                mapCache.update();
                            }
                            break;
                        case 49:
                            // A dash needs an airborne player near the top of a jump (velocityY
                            // from 0 up to 4), dashUsed still clear, and form 1 or 3. For example,
                            // form 1 with upgrades[2] equal to 2 dashes left at velocityX -9.
                            if (player.airborne && !player.grounded && player.velocityY >= 0 && player.velocityY < 5 && !player.dashUsed && (player.form == 1 || player.form == 3)) {
                                player.dashing = true;
                                player.setState((byte) 11);
                                player.actionTimer = 0;
                                if (player.form == 1) {
                                    player.velocityX = -(7 + upgrades[2]);
                                } else {
                                    player.velocityX = -(7 + upgrades[3]);
                                }
                                player.running = false;
                            }
                            break;
                        case 51:
                            // Rightward dash mirrors the leftward one: form 3 with upgrades[3]
                            // equal to 1 gets velocityX 8.
                            if (player.airborne && !player.grounded && player.velocityY >= 0 && player.velocityY < 5 && !player.dashUsed && (player.form == 1 || player.form == 3)) {
                                player.dashing = true;
                                player.setState((byte) 11);
                                player.actionTimer = 0;
                                if (player.form == 1) {
                                    player.velocityX = 7 + upgrades[2];
                                } else {
                                    player.velocityX = 7 + upgrades[3];
                                }
                                player.running = false;
                            }
                            break;
                        default:
                            break;
                    }
                    // Released keys end movement actions started by held keys.
                    switch (GameScreen.keyReleased) {
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            if (modeIndex == 1) {
                                // a long enough run ends in a slide
                                if (Math.abs(player.x - player.runStartX) >= 72 && player.running && player.grounded && player.state != 12) {
                                    player.frame = 0;
                                    player.setState((byte) 12);
                                    if (Math.abs(player.x - player.runStartX) < 144) {
                                        player.slideLength = 5;
                                    } else if (Math.abs(player.x - player.runStartX) >= 192) {
                                        player.slideLength = 8;
                                    } else {
                                        player.slideLength = 7;
                                    }
                                }
                                player.running = false;
                            }
                            break;
                        case 49:
                        case 51:
                            // Releasing either dash key during a dash switches to state 5 and sets
                            // dashUsed, which the dash test above then refuses.
                            if (player.dashing) {
                                player.setState((byte) 5);
                                player.dashing = false;
                                player.dashUsed = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                return;
            case 3:
                // form selection
                switch (GameScreen.keyPressed) {
                    // Cancel with a dialog up hides it, and only for dialog 22 also returns to
                    // gameplay. Without a dialog it restores the saved cursor and returns to
                    // gameplay.
                    case -7:
                        if (dialogShown) {
                            dialogShown = false;
                            switch (dialogId) {
                                case 22:
                                    formCursor = savedFormCursor;
                                    setScreen(1);
                                    advanceState();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        formCursor = savedFormCursor;
                        setScreen(1);
                        advanceState();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // With a dialog up, confirm closes only dialog 22. Any other dialog stays
                        // shown, and the key is used up either way.
                        if (dialogShown) {
                            switch (dialogId) {
                                case 22:
                                    dialogShown = false;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        // Form gate: the target must differ from the current form. A registered
                        // non-trial build allows any form. A registered trial build refuses form 3
                        // and allows the others when allUnlocked or formUnlocked says so. An
                        // unregistered build relies on formUnlocked alone.
                        if (player.form != FORM_ORDER[formCursor] && (MapState.registered
                                ? !MapState.trial || FORM_ORDER[formCursor] != 3 && (allUnlocked || formUnlocked[FORM_ORDER[formCursor]]) : formUnlocked[FORM_ORDER[formCursor]])) {
                            if (player.form != 1 && player.form != 3) {
                                if (FORM_ORDER[formCursor] == 1 || FORM_ORDER[formCursor] == 3) {
                                    formOffsetX = -2;
                                    formOffsetY = 0;
                                }
                            } else if (FORM_ORDER[formCursor] == 2 || FORM_ORDER[formCursor] == 0 || FORM_ORDER[formCursor] == 5 || FORM_ORDER[formCursor] == 4) {
                                formOffsetX = -22;
                                formOffsetY = -20;
                            }
                            // The form is set, the actor enters state 7 from timer 0, and
                            // applyForm runs after setForm so it works from the new form; state 7
                            // blocks gameplay input until the actor leaves it.
                            player.setForm(FORM_ORDER[formCursor]);
                            player.setState((byte) 7);
                            player.actionTimer = 0;
                            player.applyForm();
                            // During the unlock sequence the confirm key leads to screen 6 instead
                            // of gameplay, and picking form 4 also counts toward specialFormCount.
                            if (unlockSequence) {
                                if (FORM_ORDER[formCursor] == 4) {
                                    specialFormCount++;
                                    specialFormTimer = 0;
                                    setScreen(6);
                                    advanceState();
                                    // The stored pressed key is replaced with a value that no case
                                    // in this method matches.
                                    GameScreen.keyPressed = 268435455;
                                    break;
                                }
                                setScreen(6);
                                advanceState();
                                break;
                            }
                            setScreen(1);
                            advanceState();
                            break;
                        }
                        // A refused choice names the form in dialogText, shows dialog 22 if the
                        // player already has that form or dialog 21 otherwise, and puts the cursor
                        // back.
                        dialogText = FORM_NAMES[FORM_ORDER[formCursor]];
                        if (player.form == FORM_ORDER[formCursor]) {
                            showDialog(22);
                        } else {
                            showDialog(21);
                        }
                        formCursor = savedFormCursor;
                        dialogShown = true;
                        return;
                    case -2:
                    case 56:
                        formCursor++;
                        break;
                    case -1:
                    case 50:
                        formCursor--;
                        break;
                    case 65280:
                    case 65281:
                    case 65282:
                        // Direct keys 65280, 65281 and 65282 stand for cursor positions 0, 1 and
                        // 2. Tapping the position already under the cursor confirms it, and any
                        // other tap only moves the cursor. This confirm path always returns to
                        // gameplay, even during the unlock sequence.
                        if (formCursor == (GameScreen.keyPressed == 65280 ? 0
                                : GameScreen.keyPressed == 65281 ? 1 : GameScreen.keyPressed == 65282 ? 2 : 0)) {
                            if (player.form != FORM_ORDER[formCursor] && (MapState.registered
                                    ? !MapState.trial || FORM_ORDER[formCursor] != 3 && (allUnlocked || formUnlocked[FORM_ORDER[formCursor]]) : formUnlocked[FORM_ORDER[formCursor]])) {
                                if (player.form != 1 && player.form != 3) {
                                    if (FORM_ORDER[formCursor] == 1 || FORM_ORDER[formCursor] == 3) {
                                        formOffsetX = -2;
                                        formOffsetY = 0;
                                    }
                                } else if (FORM_ORDER[formCursor] == 2 || FORM_ORDER[formCursor] == 0 || FORM_ORDER[formCursor] == 5 || FORM_ORDER[formCursor] == 4) {
                                    formOffsetX = -22;
                                    formOffsetY = -20;
                                }
                                player.setForm(FORM_ORDER[formCursor]);
                                player.setState((byte) 7);
                                player.actionTimer = 0;
                                player.applyForm();
                                setScreen(1);
                                advanceState();
                                break;
                            }
                            dialogText = FORM_NAMES[FORM_ORDER[formCursor]];
                            if (player.form == FORM_ORDER[formCursor]) {
                                showDialog(22);
                            } else {
                                showDialog(21);
                            }
                            formCursor = savedFormCursor;
                            dialogShown = true;
                            return;
                        }
                        formCursor = (byte) (GameScreen.keyPressed == 65280 ? 0
                                : GameScreen.keyPressed == 65281 ? 1 : GameScreen.keyPressed == 65282 ? 2 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // stage selection
                if (textView) {
                    switch (GameScreen.keyHeld) {
                        case -7:
                            textView = false;
                            textScroll = -25;
                            break;
                        case -2:
                        case 56:
                            textScroll -= 5;
                            if (textScroll + 25 + textHeight < 105) {
                                if (textHeight > 105) {
                                    textScroll = 105 - textHeight - 25;
                                    break;
                                }
                                textScroll = -25;
                            }
                            break;
                        case -1:
                        case 50:
                            textScroll += 5;
                            if (textScroll > -25) {
                                textScroll = -25;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (GameScreen.keyPressed) {
                    case -7:
                        // Cancel closes an open submenu and resets its animation fields. With no
                        // submenu open, it exits the game.
                        if (subMenuOpen) {
                            subMenuAnim = 0;
                            subMenuStep = 0;
                            subMenuOpen = false;
                            break;
                        }
                        GameController.prepareExit(2);
                        this.parentMIDlet.exit();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // A modeIndex of 5 skips the submenu and loads stage 2 directly.
                        if (modeIndex == 5) {
                            setScreen(2);
                            advanceState();
                            loadStep = 0;
                            loadProgress = 0;
                            setStage((byte) 2);
                            break;
                        }
                        // The first confirm opens the submenu, starting its animation at 3 and its
                        // tick at 0. A confirm while it is open starts the chosen stage.
                        if (!subMenuOpen) {
                            subMenuAnim = 3;
                            subMenuOpen = true;
                            subMenuTick = 0;
                            break;
                        }
                        startSelectedStage();
                        break;
                    case -2:
                    case 56:
                        // Submenu entries wrap over four positions (3 + 1 gives 0), and rows over
                        // three (2 + 1 gives 0).
                        if (subMenuOpen) {
                            subIndex++;
                            if (subIndex >= 4) {
                                subIndex -= 4;
                            }
                            break;
                        }
                        modeIndex++;
                        if (modeIndex >= 3) {
                            modeIndex -= 3;
                        }
                        break;
                    case -1:
                    case 50:
                        if (subMenuOpen) {
                            subIndex--;
                            if (subIndex < 0) {
                                subIndex += 4;
                            }
                            break;
                        }
                        modeIndex--;
                        if (modeIndex < 0) {
                            modeIndex += 3;
                        }
                        break;
                    // Direct keys 65280 to 65283 stand for positions 0 to 3. A tap on the current
                    // row opens the submenu without resetting subMenuAnim or subMenuTick, and a
                    // tap on the current submenu entry starts that stage.
                    case 65280:
                        if (subMenuOpen) {
                            if (subIndex == 0) {
                                startSelectedStage();
                                break;
                            }
                            subIndex = 0;
                            break;
                        }
                        if (modeIndex == 0) {
                            subMenuOpen = true;
                            break;
                        }
                        modeIndex = 0;
                        break;
                    case 65281:
                        if (subMenuOpen) {
                            if (subIndex == 1) {
                                startSelectedStage();
                                break;
                            }
                            subIndex = 1;
                            break;
                        }
                        if (modeIndex == 1) {
                            subMenuOpen = true;
                            break;
                        }
                        modeIndex = 1;
                        break;
                    case 65282:
                        if (subMenuOpen) {
                            if (subIndex == 2) {
                                startSelectedStage();
                                break;
                            }
                            subIndex = 2;
                            break;
                        }
                        if (modeIndex == 2) {
                            subMenuOpen = true;
                            break;
                        }
                        modeIndex = 2;
                        break;
                    case 65283:
                        if (subMenuOpen) {
                            if (subIndex == 3) {
                                startSelectedStage();
                                break;
                            }
                            subIndex = 3;
                            break;
                        }
                        if (modeIndex == 3) {
                            subMenuOpen = true;
                            break;
                        }
                        modeIndex = 3;
                        break;
                    default:
                        break;
                }
                break;
            // Confirm presses step through endStep: the first sets endTimer to 3, the second sets
            // endConfirmed, and any other step resets endStep and loads stage 1.
            case 9:
                switch (GameScreen.keyPressed) {
                    case -6:
                    case -5:
                    case 53:
                        if (endStep == 0) {
                            endStep++;
                            endTimer = 3;
                            break;
                        }
                        if (endStep == 1) {
                            endConfirmed = true;
                            break;
                        }
                        endStep = 0;
                        setScreen(2);
                        advanceState();
                        loadStep = 0;
                        loadProgress = 0;
                        setStage((byte) 1);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // pause screen
                if (this.parentMIDlet.suspended) {
                    return;
                }
                switch (GameScreen.keyPressed) {
                    case -7:
                        {
                            // Cancel is held back while a dialog is shown on page 1. Otherwise
                            // resumeTime is taken from currentTime() before returning to gameplay.
                            if (dialogShown && pausePage == 1) {
                                break;
                            }
                            Object record = null;
                            long stamp = 0L;
                            Object data = null;
                            resumeTime = currentTime();
                            setScreen(1);
                            advanceState();
                            break;
                        }
                    case -4:
                    case 54:
                        // Pages wrap both ways; with pausePageCount 4, page 3 plus one gives 0 and
                        // page 0 minus one gives 3.
                        pausePage++;
                        if (pausePage >= pausePageCount) {
                            pausePage -= pausePageCount;
                        }
                        // Entering page 1, 2 or 3 resets that page's scroll; page 2 also puts its
                        // list top back at 92.
                        switch (pausePage) {
                            case 1:
                                pageScroll = 0;
                                break;
                            case 2:
                                listTop = 92;
                                listScroll = 0;
                                break;
                            case 3:
                                helpScroll = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -3:
                    case 52:
                        pausePage--;
                        if (pausePage < 0) {
                            pausePage += pausePageCount;
                        }
                        switch (pausePage) {
                            case 1:
                                pageScroll = 0;
                                break;
                            case 2:
                                listTop = 92;
                                listScroll = 0;
                                break;
                            case 3:
                                helpScroll = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
