/*
 * Runs one screen of a side-scrolling action game on a MIDP Canvas. Each frame it checks the
 * player against the boss, the boss's target and children, lets the player's sub-sprites damage
 * the boss, steers triggerable map obstacles and the boss's per-kind behaviour, and paints the
 * scene. The shared state is the map (camera offsets velocityX and cameraY, plus the active flags
 * for enemies and bullets) together with the player, boss, enemy and bullet objects. Hit sparks
 * use four slots per actor: collision code fills a free slot, and painting advances its timer and
 * frees it after five frames. Painting also changes game state: shown item popups add score or
 * heal, and a type-10 popup ends the level.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.LayerGroup;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.SoundPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
    GameController host;
    public int screenState;

    private Actor player;
    /**
     * Indexed in parallel with map.activeEnemy; a slot is only touched while its active flag is
     * set.
     */
    private AuxEntry[] enemies;
    private StageActor boss;
    /**
     * Indexed in parallel with map.bulletActive, over the first map.bulletCount entries.
     */
    private Combatant[] bullets;
    private Combatant tiger;
    private Combatant[] item;
    private Combatant[] moon;
    /**
     * While set, regular enemies, boss hit sparks and the HUD are not drawn, and the boss is
     * painted only in a few world/level pairs.
     */
    private boolean cutscene;
    public LayerGroup mainGroup;

    public ImageBin backgroundImage;
    public ImageBin backdropImage;
    public MapState map;
    /**
     * Passed to player.heal on every painted frame in which a moon popup of type 8 is showing, so
     * healing repeats for as long as the popup lasts.
     */
    private int healAmount;

    /**
     * Static flag; when set, paintGame runs a four-frame horizontal shake of the map view and then
     * clears it.
     */
    public static boolean debugMode;
    /**
     * Progress of the shake, from 0 to 3; it returns to 0 when the shake ends.
     */
    private int shakeStep;
    /**
     * While true, a sprite animation is drawn at the player's screen position on top of the
     * player.
     */
    private boolean end_random;
    /**
     * While true, a step animation is drawn at world position (end_temp, shakeH), converted to
     * screen coordinates by the camera offsets.
     */
    private boolean flipped;
    private int end_temp;
    private int shakeH;
    /**
     * Part of the condition that paints the boss during the world 3, level 4 cutscene.
     */
    private boolean start_random;
    /**
     * Drives the loading bar width at two pixels per call and the blink of its extra dots.
     */
    public int frameCount;
    private int score;
    /**
     * Multiplied by 100 and added to score when the level-end popup fires.
     */
    public int api;
    public long elapsedTime;
    public long elapsedTime2;
    public boolean gameOver;
    public int restartCount;
    public int energy;
    public int world;
    public int level;
    /**
     * Static settings array: index 0 chooses the boss's reaction to a state-9 touch, and indices 1
     * and 3 bound how many player sub-sprites are checked.
     */
    public static byte[] difficulty;
    /**
     * Set to score / 100 at level end; for example, a score of 1550 gives 15.
     */
    private int scoreHundreds;
    private boolean levelActive;
    /**
     * During the world 0, level 0 cutscene, the player is drawn only while this is nonzero.
     */
    private int cutsceneTimer;

    /**
     * Resolves one frame of contact between the player and the boss side. Contacts that hurt the
     * player reset its timers, set an action (1 for plain body contact, 2 for the other hits) and
     * move it into state 6. Each check requires the player not to be in state 6 and not locked, so
     * a hit is not repeated while one is already in progress. Projectile hits also clear the
     * source's hitFlag so that one object damages the player only once.
     */
    private void checkPlayerCollisions()
    {
        // With the player in state 8 or 99, no contact is checked this frame.
        if (player.state == 8 || player.state == 99) return;
        // Body contact with the boss hurts in any boss state, unlike the overlap check further
        // down.
        if (player.hitsTarget(boss) && player.state != 6 && !player.locked)
        {
            player.stateTimer = 0;
            player.timer = 0;
            player.setAction(1);
            if (player.state == 8)
            {
                player.speedY = -10;
                player.speedX = player.direction == 1 ? 2 : -2;
            }
            else
            {
                player.setState((byte) 6);
            }
        }
        // Runs on every frame that the touch lasts. With difficulty[0] equal to 3 the boss gets
        // action 6; otherwise it gets action 2 plus the value, so a value of 1 gives action 3.
        if (player.touchesTarget(boss) && player.state == 9 && boss.state != 8)
        {
            if (difficulty[0] == 3)
            {
                boss.setAction(6);
            }
            else
            {
                boss.setAction(2 + difficulty[0]);
            }
        }
        // An overlap only hurts while the boss is in state 9 and its timer has passed 1, so the
        // first two ticks of that state are harmless.
        if (player.overlapsTarget(boss) && boss.state == 9 && boss.timer > 1 && player.state != 6 && !player.locked)
        {
            player.stateTimer = 0;
            player.timer = 0;
            player.setAction(2);
            if (player.state == 8)
            {
                player.speedY = -10;
                player.speedX = player.direction == 1 ? 2 : -2;
            }
            else
            {
                player.setState((byte) 6);
            }
        }
        // The boss's single target hurts once per hitFlag: clearing the flag here stops the same
        // target from hitting again on the next frame.
        if (boss.target != null && player.overlapsTarget(boss.target) && boss.target.hitFlag && player.state != 6 && !player.locked)
        {
            player.stateTimer = 0;
            player.timer = 0;
            boss.target.hitFlag = false;
            player.setAction(2);
            if (player.state == 8)
            {
                player.speedY = -10;
                player.speedX = player.direction == 1 ? 2 : -2;
            }
            else
            {
                player.setState((byte) 6);
            }
        }
        // The same one-shot rule applies to each child; null entries are skipped.
        if (boss.children != null)
        {
            for (int i = 0; i < boss.children.length; i++)
            {
                if (boss.children[i] != null && player.overlapsTarget(boss.children[i]) && boss.children[i].hitFlag && player.state != 6 && !player.locked)
                {
                    player.stateTimer = 0;
                    player.timer = 0;
                    boss.children[i].hitFlag = false;
                    player.setAction(2);
                    if (player.state == 8)
                    {
                        player.speedY = -10;
                        player.speedX = player.direction == 1 ? 2 : -2;
                    }
                    else
                    {
                        player.setState((byte) 6);
                    }
                }
            }
        }
        if (player.subSprites != null)
        {
            // the number of active sub-sprites depends on the sprite kind and its level
            for (int i = 0; i < (player.spriteKind == 4 ? difficulty[1] + 1 : player.spriteKind == 3 ? difficulty[3] + 1 : 0); i++)
            {
                // A sub-sprite counts only while its hitFlag is set and the boss is not in state
                // 8.
                if (player.subSprites[i] != null && player.subSprites[i].touchesTarget(boss) && boss.state != 8 && player.subSprites[i].hitFlag)
                {
                    // Records a spark in the boss's first free slot of four, offset 10 right and
                    // 10 up from the sub-sprite. If all four slots are busy, no spark is shown but
                    // the hit still applies.
                    for (int j = 0; j < 4; j++)
                    {
                        if (!boss.hitActive[j])
                        {
                            boss.hitActive[j] = true;
                            boss.hitPos[j][0] = player.subSprites[i].x + 10;
                            boss.hitPos[j][1] = player.subSprites[i].y - 10;
                            break;
                        }
                    }

                    // If this action leaves the boss in state 8, it is launched upward and faced
                    // using the player's side (1 when the player is to its right). Its target and
                    // children are dropped, so the checks above skip them from then on.
                    boss.setAction(2);
                    if (boss.state == 8)
                    {
                        boss.facing = player.x > boss.x ? (byte) 1 : (byte) 0;
                        boss.speedY = -10;
                        boss.target = null;
                        boss.children = null;
                    }
                    // Clearing hitFlag makes each sub-sprite hit once; it then bounces up with
                    // speed -10 and restarts its state timer.
                    player.subSprites[i].hitFlag = false;
                    player.subSprites[i].speedY = -10;
                    player.subSprites[i].stateTimer = 0;
                }
            }
        }
    }

    /**
     * Updates the triggerable obstacles among the active map enemies. Kinds 59 and 61 enter state
     * 9 whenever the player is on the side their direction selects, and fall back to state 1
     * otherwise. Kinds 54 and 60 shrink their hit box to a 15-pixel probe on one side, fire state
     * 9 once when the player overlaps it, and restore the full box when not triggered. The loop
     * runs over map.activeEnemy.length, so enemies must be at least that long.
     */
    private void updateObstacles()
    {
        for (int i = 0; i < map.activeEnemy.length; i++)
        {
            if (!map.activeEnemy[i]) continue;
            if (enemies[i].getKind() == 59 || enemies[i].getKind() == 61)
            {
                switch (enemies[i].direction)
                {
                    case 0:
                        // Direction 0 reacts to a player on the right. For example, enemy x 100
                        // and player x 130 give 30 > 0, so the enemy enters state 9 unless it is
                        // in state 8 or 9, locked, or carrying an effect. The break keeps it from
                        // falling through to state 1.
                        if (player.x - enemies[i].x > 0)
                        {
                            if (enemies[i].state != 8
                                    && enemies[i].state != 9
                                    && !enemies[i].locked
                                    && enemies[i].effect == null)
                            {
                                enemies[i].setState((byte) 9);
                                enemies[i].timer = 0;
                            }
                            break;
                        }
                        // State 8 is never overwritten by the fallback to state 1.
                        if (enemies[i].state != 8) enemies[i].setState((byte) 1);
                        break;

                    case 1:
                        // Direction 1 mirrors the test above, reacting to a player on the left.
                        if (enemies[i].x - player.x > 0)
                        {
                            if (enemies[i].state != 8
                                    && enemies[i].state != 9
                                    && !enemies[i].locked
                                    && enemies[i].effect == null)
                            {
                                enemies[i].setState((byte) 9);
                                enemies[i].timer = 0;
                            }
                            break;
                        }
                        if (enemies[i].state != 8) enemies[i].setState((byte) 1);
                        break;
                }
            }
            else if (enemies[i].getKind() == 54 || enemies[i].getKind() == 60)
            {
                switch (enemies[i].direction)
                {
                    case 0:
                        // The probe starts at x + offsetX and is 15 wide. Its top is lowered by 10
                        // (kind 54) or 20 (kind 60), and its height shrinks by the same amount, so
                        // its bottom stays at y - offsetY + boxH, the same as the full box.
                        if (enemies[i].getKind() == 54)
                            enemies[i].setHitBox(enemies[i].x + enemies[i].offsetX, enemies[i].y - enemies[i].offsetY + 10, 15, enemies[i].boxH - 10);
                        else
                            enemies[i].setHitBox(enemies[i].x + enemies[i].offsetX, enemies[i].y - enemies[i].offsetY + 20, 15, enemies[i].boxH - 20);
                        if (player.overlapsTarget(enemies[i]))
                        {
                            // triggered stays set after firing, so overlapping the probe starts
                            // state 9 only once per obstacle.
                            if (enemies[i].state != 8 && enemies[i].state != 9 && !enemies[i].triggered)
                            {
                                enemies[i].setState((byte) 9);
                                enemies[i].timer = 0;
                                enemies[i].triggered = true;
                                enemies[i].stateTimer = 0;
                            }
                            break;
                        }
                        // Outside the probe, the full box is restored. For direction 0 it spans
                        // boxW to the left of x + offsetX, the side opposite the probe.
                        if (enemies[i].state != 8 && enemies[i].state != 9)
                        {
                            enemies[i].setState((byte) 1);
                            enemies[i].setHitBox(enemies[i].x + enemies[i].offsetX - enemies[i].boxW, enemies[i].y - enemies[i].offsetY, enemies[i].boxW, enemies[i].boxH);
                        }

                        break;

                    case 1:
                        // Mirror of the direction-0 probe: it ends at x - offsetX and extends 15
                        // pixels to the left.
                        if (enemies[i].getKind() == 54)
                            enemies[i].setHitBox(enemies[i].x - enemies[i].offsetX - 15, enemies[i].y - enemies[i].offsetY + 10, 15, enemies[i].boxH - 10);
                        else
                            enemies[i].setHitBox(enemies[i].x - enemies[i].offsetX - 15, enemies[i].y - enemies[i].offsetY + 20, 15, enemies[i].boxH - 20);
                        if (player.overlapsTarget(enemies[i]))
                        {
                            if (enemies[i].state != 8 && enemies[i].state != 9 && !enemies[i].triggered)
                            {
                                enemies[i].setState((byte) 9);
                                enemies[i].timer = 0;
                                enemies[i].triggered = true;
                                enemies[i].stateTimer = 0;
                            }
                            break;
                        }
                        // The restored box for direction 1 starts at x - offsetX and extends boxW
                        // to the right.
                        if (enemies[i].state != 8 && enemies[i].state != 9)
                        {
                            enemies[i].setState((byte) 1);
                            enemies[i].setHitBox(enemies[i].x - enemies[i].offsetX, enemies[i].y - enemies[i].offsetY, enemies[i].boxW, enemies[i].boxH);
                        }

                        break;
                }
            }
        }
    }

    /**
     * Per-frame boss behaviour, chosen by getKind(). A boss in state 8 only carries out its fall.
     * Kind 0 sits at one of two heights and either attacks or switches height, depending on the
     * player's zone. Kinds 1 and 3 walk toward the map edge and turn into a special state near it.
     * Kinds 2 and 4 bounce between fixed limits. Every kind starts an attack only when triggered
     * is clear and, except for kind 0, after stateTimer passes 10.
     */
    private void updateEnemies2()
    {
        if (boss.state == 8)
        {
            // defeated: fall off the screen
            if (boss.hitFlag)
            {
                // Gravity adds 5 per frame. Since facing was set toward the player's side on
                // defeat, facing 0 drifts right (+3) and facing 1 drifts left (-3), both away from
                // where the player was.
                boss.speedY += 5;
                switch (boss.facing)
                {
                    case 0:
                        boss.speedX = 3;
                        break;
                    case 1:
                        boss.speedX = -3;
                }
                // Once y - boxH, relative to the camera, reaches 208, motion stops and hitFlag is
                // cleared. A clear boss hitFlag is one of the conditions paintGame needs before
                // the type-10 popup can end the level.
                if (boss.y - boss.boxH - map.cameraY >= 208)
                {
                    boss.hitFlag = false;
                    boss.speedX = 0;
                    boss.speedY = 0;
                }
            }
            return;
        }
        switch (boss.getKind())
        {
            case 0:
                // The branches for x < 72 and x > 104 act the same. A player on the boss's level
                // attacks it once (state 9, if it has no target); otherwise the boss changes
                // height through state 2, with variant 0 from y 280 or variant 1 from y 208. For
                // example, boss y 280 and player y 250 give an attack, while player y 150 gives
                // variant 0.
                if (player.x < 72)
                {
                    if (boss.state == 0)
                    {
                        if (boss.y == 280)
                        {
                            if (player.y > 208)
                            {
                                if (!boss.triggered && boss.target == null)
                                {
                                    boss.triggered = true;
                                    boss.setState((byte) 9);
                                    boss.timer = 0;
                                }
                            }
                            else
                            {
                                boss.setVariant(0);
                                boss.setState((byte) 2);
                                boss.timer = 0;
                            }
                        }
                        else if (boss.y == 208)
                        {
                            if (player.y > 208)
                            {
                                boss.setVariant(1);
                                boss.setState((byte) 2);
                                boss.timer = 0;
                            }
                            else if (!boss.triggered && boss.target == null)
                            {
                                boss.triggered = true;
                                boss.setState((byte) 9);
                                boss.timer = 0;
                            }
                        }
                    }

                }
                else if (player.x > 104)
                {
                    if (boss.state == 0)
                    {
                        if (boss.y == 280)
                        {
                            if (player.y > 208)
                            {
                                if (!boss.triggered && boss.target == null)
                                {
                                    boss.triggered = true;
                                    boss.setState((byte) 9);
                                    boss.timer = 0;
                                }
                            }
                            else
                            {
                                boss.setVariant(0);
                                boss.setState((byte) 2);
                                boss.timer = 0;
                            }
                        }
                        else if (boss.y == 208)
                        {
                            if (player.y > 208)
                            {
                                boss.setVariant(1);
                                boss.setState((byte) 2);
                                boss.timer = 0;
                            }
                            else if (!boss.triggered && boss.target == null)
                            {
                                boss.triggered = true;
                                boss.setState((byte) 9);
                                boss.timer = 0;
                            }
                        }
                    }
                }
                else if (!boss.triggered && boss.state == 0)
                {
                    // With the player in the middle band from 72 to 104, an idle boss at either
                    // height starts variant 2 once.
                    if (boss.y == 208 || boss.y == 280)
                    {
                        boss.triggered = true;
                        boss.setVariant(2);
                        boss.setState((byte) 2);
                        boss.timer = 0;
                    }
                }
                break;
            case 1:
                switch (boss.direction)
                {
                    case 0:
                        // For direction 0 the special state 13 starts when x + 40 exceeds mapWidth
                        // - 108; with mapWidth 500 that is any x above 352. An idle boss is also
                        // held at least 7 + boxW - offsetX from the left edge.
                        if (boss.x + 40 > map.mapWidth - 108 && boss.state != 13)
                        {
                            boss.triggered = true;
                            boss.stateTimer = 0;
                            boss.timer = 0;
                            boss.setState((byte) 13);
                        }
                        if (boss.x < 7 + boss.boxW - boss.offsetX && boss.state == 0)
                            boss.x = 7 + boss.boxW - boss.offsetX;
                        break;
                    case 1:
                        // Mirror for direction 1: state 13 starts when x - 40 drops below 108, and
                        // an idle boss is held inside the right edge.
                        if (boss.x - 40 < 108 && boss.state != 13)
                        {
                            boss.triggered = true;
                            boss.stateTimer = 0;
                            boss.timer = 0;
                            boss.setState((byte) 13);
                        }
                        if (boss.x > map.mapWidth - 7 - boss.boxW + boss.offsetX && boss.state == 0)
                            boss.x = map.mapWidth - 7 - boss.boxW + boss.offsetX;
                        break;
                }
                if (boss.state != 13)
                {
                    // Within 80 pixels of the player, the boss attacks in mode 1 once stateTimer
                    // passes 10. Farther away it walks at speed 5 in its direction. Once triggered
                    // is set, neither branch restarts anything in this method.
                    if (Math.abs(boss.x - player.x) < 80)
                    {
                        if (!boss.triggered && boss.stateTimer > 10)
                        {
                            boss.triggered = true;
                            boss.stateTimer = 0;
                            boss.timer = 0;
                            boss.setState((byte) 9);
                            boss.setMode(1);
                        }
                    }
                    else
                    {
                        switch (boss.direction)
                        {
                            case 0:
                                if (!boss.triggered && boss.state != 1)
                                {
                                    boss.setState((byte) 1);
                                    boss.speedX = 5;
                                }
                                break;
                            case 1:
                                if (!boss.triggered && boss.state != 1)
                                {
                                    boss.setState((byte) 1);
                                    boss.speedX = -5;
                                }
                                break;
                        }
                    }
                }
                break;
            case 2:
                switch (boss.direction)
                {
                    case 0:
                        // Bounces between 7 + offsetX and 169 - boxW + offsetX, snapping to the
                        // limit and reversing both direction and speed when it passes one.
                        if (boss.x > 169 - boss.boxW + boss.offsetX)
                        {
                            boss.x = 169 - boss.boxW + boss.offsetX;
                            boss.setDirection((byte) 1);
                            boss.speedX = -5;
                        }
                        break;
                    case 1:
                        if (boss.x < 7 + boss.offsetX)
                        {
                            boss.x = 7 + boss.offsetX;
                            boss.setDirection((byte) 0);
                            boss.speedX = 5;
                        }
                }

                if (!boss.triggered && boss.stateTimer > 10)
                {
                    boss.triggered = true;
                    boss.stateTimer = 0;
                    boss.setState((byte) 9);
                    // An even randomPercent() result picks mode 1 and an odd one picks mode 2.
                    // Mode 2 also faces the boss toward the player, using a point 45 pixels right
                    // of boss.x (1 when that point is right of the player).
                    boss.setMode(randomPercent() % 2 == 0 ? 1 : 2);
                    if (boss.getMode() == 2) boss.facing = boss.x + 45 - player.x > 0 ? (byte) 1 : (byte) 0;
                }
                break;
            case 3:
                switch (boss.direction)
                {
                    case 0:
                        // Same edge handling as kind 1, but reaching the edge zone starts state 2
                        // instead of state 13.
                        if (boss.x + 40 > map.mapWidth - 108 && boss.state != 2)
                        {
                            boss.triggered = true;
                            boss.stateTimer = 0;
                            boss.timer = 0;
                            boss.setState((byte) 2);
                        }
                        if (boss.x < 7 + boss.boxW - boss.offsetX && boss.state == 0)
                            boss.x = 7 + boss.boxW - boss.offsetX;
                        break;
                    case 1:
                        if (boss.x - 40 < 108 && boss.state != 2)
                        {
                            boss.triggered = true;
                            boss.stateTimer = 0;
                            boss.timer = 0;
                            boss.setState((byte) 2);
                        }
                        if (boss.x > map.mapWidth - 7 - boss.boxW + boss.offsetX && boss.state == 0)
                            boss.x = map.mapWidth - 7 - boss.boxW + boss.offsetX;
                        break;
                }
                if (boss.state != 2)
                {
                    // Same as kind 1, but with a 110-pixel attack range and no attack mode set.
                    if (Math.abs(boss.x - player.x) < 110)
                    {
                        if (!boss.triggered && boss.stateTimer > 10)
                        {
                            boss.triggered = true;
                            boss.stateTimer = 0;
                            boss.timer = 0;
                            boss.setState((byte) 9);
                        }
                    }
                    else
                    {
                        switch (boss.direction)
                        {
                            case 0:
                                if (!boss.triggered && boss.state != 1)
                                {
                                    boss.setState((byte) 1);
                                    boss.speedX = 5;
                                }
                                break;
                            case 1:
                                if (!boss.triggered && boss.state != 1)
                                {
                                    boss.setState((byte) 1);
                                    boss.speedX = -5;
                                }
                                break;
                        }
                    }
                }
                break;
            case 4:
                switch (boss.direction)
                {
                    case 0:
                        // Bounces between the fixed x limits 7 and 109, reversing at each.
                        if (boss.x > 109)
                        {
                            boss.x = 109;
                            boss.setDirection((byte) 1);
                            boss.speedX = -5;
                        }
                        break;
                    case 1:
                        if (boss.x < 7)
                        {
                            boss.x = 7;
                            boss.setDirection((byte) 0);
                            boss.speedX = 5;
                        }
                }

                if (!boss.triggered && boss.stateTimer > 10)
                {
                    boss.triggered = true;
                    boss.stateTimer = 0;
                    boss.timer = 0;
                    boss.setState((byte) 9);

                    // The remainder of randomPercent() by 3 picks modes 1 to 3. Only mode 1 sets
                    // facing, using a point 30 pixels right of boss.x.
                    switch (randomPercent() % 3)
                    {
                        case 0:
                            boss.setMode(1);
                            boss.facing = boss.x + 30 - player.x > 0 ? (byte) 1 : (byte) 0;
                            break;
                        case 1:
                            boss.setMode(2);
                            break;
                        case 2:
                            boss.setMode(3);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Stops the player unless it is in state 2, 5, 8, 11 or 12, which keep their momentum. It does
     * nothing before a player exists.
     */
    private void clearPlayerMotion()
    {
        if (player == null) return;
        if (player.state != 2
                && player.state != 5
                && player.state != 11
                && player.state != 8
                && player.state != 12)
            player.speedX = player.speedY = 0;
    }

    /**
     * Draws a 100x5 frame at (38, 104) and a fill that is 2 pixels wider per call, so the bar is
     * full after 50 calls. Each call advances frameCount.
     */
    private void drawLoadingBar(Graphics g)
    {
        g.setColor(0x8b411e);
        g.drawRect(38, 104, 100, 5);
        g.setColor(0xe6b86d);
        g.fillRect(38, 105, frameCount * 2, 4);

        String loadText = "\u52a0\u8f7d\u4e2d......";
        // Width is measured on the longer six-dot label. The three-dot label starts at 88 - w/2
        // with anchor 20, and the blinking dots end at 88 + w/2 with anchor 24. In MIDP these are
        // TOP|LEFT and TOP|RIGHT, so the blinking dots fill the rest of that width.
        int w = GameScreen.defaultFont.stringWidth(loadText);
        g.setColor(0xffffff);
        drawOutlinedText(g, "\u52a0\u8f7d\u4e2d...", 0x50200c, 0xe6b86d, 88 - (w >> 1), 124, 20);
        // blinking extra dots
        if (frameCount % 2 == 0) drawOutlinedText(g, "...", 0x50200c, 0xe6b86d, 88 + (w >> 1), 124, 24);

        frameCount++;
    }

    /**
     * Paints one frame in back-to-front order: map layers, enemies, boss, bullets and their
     * sparks, tiger, items, moon, player, overlay animations, then the HUD. Later draws cover
     * earlier ones. Item and moon popups also change score, level state and health here, so these
     * effects follow the paint rate.
     */
    private void paintGame(Graphics g)
    {
        // shakes the view horizontally over four frames
        if (debugMode)
        {
            switch (shakeStep)
            {
                // The offsets -5, +5, +5 and -5 add up to zero, so after four frames the view is
                // back where it started.
                case 0:
                    map.velocityX -= 5;
                    shakeStep++;
                    break;
                case 1:
                    map.velocityX += 5;
                    shakeStep++;
                    break;
                case 2:
                    map.velocityX += 5;
                    shakeStep++;
                    break;
                case 3:
                    map.velocityX -= 5;
                    debugMode = false;
                    shakeStep = 0;
                    break;
            }
        }

        mainGroup.paintAll();
        if (!cutscene)
        {
            // Enemies are drawn, and their spark slots advanced, only while their hitFlag is set.
            for (int i = 0; i < map.enemyCount; i++)
            {
                if (!map.activeEnemy[i]) continue;
                if (enemies[i].hitFlag)
                {
                    enemies[i].render(g, map.velocityX, map.cameraY);
                    for (int j = 0; j < 4; j++)
                    {
                        if (enemies[i].hitActive[j])
                        {
                            // A spark's frame index is its timer value, from 0 to 4. World
                            // positions become screen positions by subtracting velocityX and
                            // cameraY. When the timer reaches 5 the slot is freed, so each spark
                            // lasts five painted frames.
                            drawFrame(g, enemies[i].hitPos[j][0] - map.velocityX, enemies[i].hitPos[j][1] - map.cameraY, enemies[i].hitTimer[j]);
                            enemies[i].hitTimer[j]++;
                            if (enemies[i].hitTimer[j] == 5)
                            {
                                enemies[i].hitTimer[j] = 0;
                                enemies[i].hitActive[j] = false;
                            }
                        }
                    }
                }
            }
        }
        if (boss != null)
        {
            if (cutscene)
            {
                // During cutscenes the boss is drawn only in world 3, level 4 (with start_random),
                // and in world 4, levels 2 and 4.
                if (world == 3 && level == 4 && start_random)
                    boss.paint(g, map.velocityX, map.cameraY);
                else if (world == 4 && level == 2)
                    boss.paint(g, map.velocityX, map.cameraY);
                else if (world == 4 && level == 4)
                    boss.paint(g, map.velocityX, map.cameraY);
            }
            else
            {
                boss.paint(g, map.velocityX, map.cameraY);
                for (int j = 0; j < 4; j++)
                {
                    if (boss.hitActive[j])
                    {
                        drawFrame(g, boss.hitPos[j][0] - map.velocityX, boss.hitPos[j][1] - map.cameraY, boss.hitTimer[j]);
                        boss.hitTimer[j]++;
                        if (boss.hitTimer[j] == 5)
                        {
                            boss.hitTimer[j] = 0;
                            boss.hitActive[j] = false;
                        }
                    }
                }
            }
        }

        // Bullets are drawn only while active.
        for (int i = 0; i < map.bulletCount; i++)
        {
            if (map.bulletActive[i])
            {
                bullets[i].render(g, map.velocityX, map.cameraY);
            }
        }

        // Spark slots advance for every bullet, active or not, so sparks finish even after their
        // bullet is gone.
        for (int i = 0; i < map.bulletCount; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                if (bullets[i].hitActive[j])
                {
                    drawFrame(g, bullets[i].hitPos[j][0] - map.velocityX, bullets[i].hitPos[j][1] - map.cameraY, bullets[i].hitTimer[j]);
                    bullets[i].hitTimer[j]++;
                    if (bullets[i].hitTimer[j] == 5)
                    {
                        bullets[i].hitTimer[j] = 0;
                        bullets[i].hitActive[j] = false;
                    }
                }
            }
        }

        if (tiger != null) tiger.render(g, map.velocityX, map.cameraY);

        if (item != null)
        {
            for (int i = 0; i < item.length; i++)
            {
                // Items are drawn only while their timer is positive.
                if (item[i] != null && item[i].timer > 0)
                {
                    item[i].render(g, map.velocityX, map.cameraY);
                    // Score grows by getScoreValue() on every painted frame that the item's popup
                    // is of type 8.
                    if (item[i].popup != null && item[i].popup.type == 8)
                    {
                        score += item[i].getScoreValue();
                    }
                    // The level can end only when coins are enabled, the boss's hitFlag is clear
                    // (cleared when its fall finishes) and the player can fire.
                    if (map.coinEnabled && !boss.hitFlag && player.canFire)
                    {
                        if (item[i].popup != null && item[i].popup.type == 10)
                        {
                            player.setState((byte) 10);
                            levelActive = false;
                            // Adds the api bonus in hundreds; for example, score 1250 with api 3
                            // becomes 1550.
                            score += api * 100;
                            scoreHundreds = score / 100;
                            try
                            {
                                // Any exception from starting the sound is caught and printed, so
                                // painting goes on.
                                GameScreen.showSceneOptional(new SoundPlayer("05"), false);
                            }
                            catch (Exception e)
                            {
                                System.out.println("soundplay error!!! @ sound : 05");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        if (moon != null)
        {
            for (int i = 0; i < moon.length; i++)
            {
                if (moon[i] != null && moon[i].timer > 0)
                {
                    moon[i].render(g, map.velocityX, map.cameraY);
                    if (moon[i].popup != null && moon[i].popup.type == 8)
                    {
                        player.heal(healAmount);
                    }
                }
            }
        }

        // The player is hidden only during the world 0, level 0 cutscene, and only while
        // cutsceneTimer is 0.
        if (!cutscene || world != 0 || level != 0 || cutsceneTimer != 0)
            player.draw(g, map.velocityX, map.cameraY);

        if (end_random)
            drawSpriteAnimation(g, player.x - map.velocityX, player.y - map.cameraY);

        if (flipped)
            drawStepAnimation(g, end_temp - map.velocityX, shakeH - map.cameraY);

        // The HUD is drawn last, over everything else, and is skipped during cutscenes.
        if (!cutscene) drawHud(g);
    }

}
