/*
 * Runs one enemy whose behaviour is picked by the integer kind. update advances a per-kind state
 * machine each tick: it moves the actor, cycles its frame, turns it at patrol limits, spawns an
 * attack Effect, and times out recoil and flashing. render then maps kind, state and frame to a
 * group in the shared SimpleGroups, draws it, and culls or drops the Effect. The movement helpers
 * share the counter, offset, ascending and timer fields. setKind must come before
 * loadFrameMetrics, initSpeeds, resetFrameDelay and reset, which all switch on kind, and
 * placeHitBox uses the size and anchor that loadFrameMetrics stores.
 */
package game;

import com.dralatec.group.SimpleGroups;
import javax.microedition.lcdui.Graphics;

public class ActorSprite extends Sprite {

    private int kind;      // enemy type id (50-65)
    private int variant;   // type variant
    public int moveSpeed; // patrol speed
    public int bobStep;   // vertical bob step
    /**
     * Besides patrol distance, it counts completed hops in stepBounce, fall ticks in fallStep and
     * idle ticks in flipAfterDelay; reset sets it to 0.
     */
    private int counter = 0; // patrol distance tracker
    /**
     * Direction of the current vertical leg: true means y is decreasing in patrolBounce, hover and
     * leapAndWait. Kind 52 also uses it to pick its facing, and reset starts kind 62 with false.
     */
    public boolean ascending = true;
    /**
     * patrolBounce keeps it signed, swinging between plus and minus the bob range. hover and
     * bounceVertical instead treat it as the distance covered since the last turn and zero it at
     * each turn.
     */
    private int offset = 0; // movement offset accumulator
    /**
     * Set by saveAnchorAndFall; render draws the kind 62 line from this point to the current
     * position.
     */
    private int anchorX; // x saved before falling
    private int anchorY; // y saved before falling
    /** Shown on screen and taking part in collisions. */
    public boolean spawned;
    /** Obstacle: its attack has been started and is not started again. */
    public boolean triggered;
    /** Obstacle: held in place; the player cannot start it. */
    public boolean locked;
    /** Kind given at spawn; restored after a temporary change of kind. */
    public int defaultKind = -1;
    /**
     * For kind 52, render clips the screen at this y after subtracting cameraY, so nothing is
     * drawn below this line.
     */
    private int level; // map Y position in world coords
    /**
     * Created by the attack state of kinds 59 and 61, and only while null. It is advanced in
     * update and hidden or dropped by render once it is off screen or its timer passes 30.
     */
    public Effect effect;

    /**
     * All group selection, frame metrics and drawing go through this shared groups instance, so
     * each selectGroup call changes what later metric reads return.
     */
    public ActorSprite(SimpleGroups sg) {
        this.groups = sg;
    }

    /**
     * Selects the group for this kind, state and frame, draws it through drawCurrentFrame, then
     * culls, drops or draws the effect.
     */
    public void render(Graphics g, int cameraX, int cameraY) {
        // Set sprite group
        switch (kind) {
            case 50:
                // frame runs 0-5 for this kind, so frames 0-2 use group 0 and frames 3-5 use group
                // 1.
                groups.selectGroup(0 + (frame < 3 ? 0 : 1));
                break;
            case 51:
            case 65:
                // stepBounce walks frame 0 to 7. Frame 3 lasts for the whole airborne part of a
                // hop, so group 142 shows in the air and group 143 shows on frames 2 and 4 around
                // it.
                switch (frame) {
                    case 0:
                    case 6:
                        groups.selectGroup(141);
                        break;
                    case 1:
                    case 3:
                    case 5:
                        groups.selectGroup(142);
                        break;
                    case 2:
                    case 4:
                        groups.selectGroup(143);
                        break;
                    case 7:
                        groups.selectGroup(140);
                        break;
                }
                break;
            case 52:
                groups.selectGroup(102);
                // Clip height is level minus cameraY, so rows at or below the level line are cut.
                // For example, level 300 with cameraY 200 leaves a clip 100 pixels high.
                g.setClip(0, 0, 176, this.getLevel() - cameraY);
                break;
            case 53:
            case 63:
            case 64:
                groups.selectGroup(2 + (frame < 3 ? 0 : 1));
                break;
            case 54:
                if (this.state == Sprite.STATE_ATTACK) {
                    // Attack frames run 0 to 10. Frame 7 gives 7 % 10 / 2 = 3, which is group 107,
                    // and frame 10 gives group 104 again.
                    groups.selectGroup(104 + frame % 10 / 2);
                } else {
                    // Walking frames run 0-7, so frame/2 is 0-3 and the cycle is 103, 109, 103,
                    // 110.
                    switch (frame / 2) {
                        case 0:
                        case 2:
                            groups.selectGroup(103);
                            break;
                        case 1:
                            groups.selectGroup(109);
                            break;
                        case 3:
                            groups.selectGroup(110);
                            break;
                    }
                }
                break;
            case 55:
                // frame runs 0-5 here, giving groups 111 to 113.
                groups.selectGroup(111 + (frame / 2));
                break;
            case 56:
                // frame runs 0-7 here, giving groups 114 to 117.
                groups.selectGroup(114 + frame / 2);
                break;
            case 57:
                groups.selectGroup(118 + (frame < 3 ? 0 : 1));
                break;
            case 58:
                groups.selectGroup(120 + (frame < 3 ? 0 : 1));
                break;
            case 59:
                if (this.state == Sprite.STATE_ATTACK) {
                    // While attacking, frames 2-3 show 122 and frames 4-5 show 123. All other
                    // frames, including 0-1 and 6 onward, show 126.
                    switch (frame / 2) {
                        case 1:
                            groups.selectGroup(122);
                            break;
                        case 2:
                            groups.selectGroup(123);
                            break;
                        default:
                            groups.selectGroup(126);
                            break;
                    }
                } else {
                    groups.selectGroup(126 + (frame < 3 ? 0 : 1));
                }
                break;
            case 60:
                if (this.state == Sprite.STATE_ATTACK) {
                    // Attack frames run 0-8 before the state returns to active. Frame 8 gives 8 %
                    // 8 / 2 = 0, so the cycle ends on 144 again.
                    groups.selectGroup(144 + frame % 8 / 2);
                } else if (this.recoil || this.state == Sprite.STATE_DEAD) {
                    groups.selectGroup(148);
                } else {
                    switch (frame / 2) {
                        case 0:
                        case 2:
                            groups.selectGroup(149);
                            break;
                        case 1:
                            groups.selectGroup(150);
                            break;
                        case 3:
                            groups.selectGroup(151);
                            break;
                    }
                }
                break;
            case 61:
                if (this.state == Sprite.STATE_ATTACK) {
                    // While attacking, recoil shows 155. Otherwise frames 2-3 show 152, frames 4-5
                    // show 153 and all other frames show 156.
                    if (this.recoil || this.state == Sprite.STATE_DEAD) {
                        groups.selectGroup(155);
                    } else {
                        switch (frame / 2) {
                            case 1:
                                groups.selectGroup(152);
                                break;
                            case 2:
                                groups.selectGroup(153);
                                break;
                            default:
                                groups.selectGroup(156);
                                break;
                        }
                    }
                } else if (this.recoil || this.state == Sprite.STATE_DEAD) {
                    groups.selectGroup(155);
                } else {
                    switch (frame / 2) {
                        case 0:
                        case 2:
                            groups.selectGroup(156);
                            break;
                        case 1:
                            groups.selectGroup(157);
                            break;
                        case 3:
                            groups.selectGroup(158);
                            break;
                    }
                }
                break;
            case 62:
                groups.selectGroup(131);
                // While alive, a white line joins the point saved by saveAnchorAndFall to the
                // current position, both shifted into screen space. The line is drawn before the
                // sprite.
                if (this.state != Sprite.STATE_DEAD) {
                    g.setColor(0xFFFFFF);
                    g.drawLine(anchorX - cameraX - 1, anchorY - cameraY,
                            x - cameraX - 1, y - cameraY);
                }
                break;
        }


        // For kind 52 the clip set above still applies to this draw.
        drawCurrentFrame(cameraX, cameraY);
        
        // Restores the full 176 by 208 clip so that later drawing with this Graphics is not cut at
        // the level line.
        if (this.kind ==  52) {
        	g.setClip(0, 0, 176, 208);
        }
        

        // Culling uses the effect's own facing. A right-facing effect is hidden once x minus
        // offsetX, in screen space, exceeds 176. A left-facing one is hidden once x plus offsetX
        // drops below 0.
        if (effect != null) {
            switch (effect.facing) {
                case Sprite.DIRECTION_RIGHT: {
                    if (effect.x - effect.offsetX - cameraX > 176) {
                        effect.visible = false;
                    }
                    break;
                }
                case Sprite.DIRECTION_LEFT: {
                    if (effect.x + effect.offsetX - cameraX < 0) {
                        effect.visible = false;
                    }
                    break;
                }
            }
            // Passing below the 208-pixel bottom hides it in either direction.
            if (effect.y - effect.offsetY - cameraY > 208) {
                effect.visible = false;
            }
            // Past 30 timer ticks the effect is discarded and frame is reset. A kind 59 or 61
            // still attacking then counts frame up again and spawns a new effect once frame passes
            // 3.
            if (effect.timer > 30) {
                effect = null;
                frame = 0;
            }
            // The null check is needed because the effect may have just been dropped. Hidden
            // effects are kept and still updated in update, but they are not drawn.
            if (effect != null && effect.visible) {
                effect.render(g, cameraX, cameraY);
            }


        }
    }

    /**
     * Advances one tick. The per-kind branch moves and animates according to state, then recoil is
     * timed out and the effect is advanced. In every branch here, a dead actor keeps frame 0 and
     * drifts by velX and velY.
     */
    public void update() {
        switch (kind) {
            case 50: {
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        // Frame wraps at 6 to match the two three-frame groups that render
                        // selects.
                        frame++;
                        frame %= 6;
                        patrolBounce();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            }

            case 51:
            case 65:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        stepBounce();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            // Facing follows the leap: ascending switches facing to down, and descending switches
            // it to up. drawCurrentFrame draws facing up with transform 3.
            case 52:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        if (this.facing == Sprite.DIRECTION_DOWN) {
                            if (!ascending) {
                                setDirection(Sprite.DIRECTION_UP);
                            }
                        } else {
                            if (ascending) {
                                setDirection(Sprite.DIRECTION_DOWN);
                            }
                        }
                        leapAndWait();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            case 53:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 6;
                        // Position is applied before walkPatrol so that the distance it counts is
                        // the distance just moved.
                        x += velX;
                        y += velY;
                        walkPatrol();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            case 54:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 8;
                        x += velX;
                        y += velY;
                        walkPatrol();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                    case Sprite.STATE_ATTACK: {
                        frame++;
                        // Once frame passes 10 the attack ends, frame restarts at 0 and the actor
                        // returns to active.
                        if (frame > 10) {
                            frame = 0;
                            this.setState(Sprite.STATE_ACTIVE);
                        }
                        break;
                    }
                }
                // Flashing ends once timer passes 20. timer is the same field that the recoil
                // handling below advances.
                if (flashing) {
                    timer++;
                    if (timer > 20) {
                        flashing = false;
                    }
                }
                break;
            case 55:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 6;
                        x += velX;
                        y += velY;
                        walkPatrol();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            case 56:
                switch (this.state) {
                    // Kind 56 only animates while active; nothing here moves or turns it.
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 8;
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            case 57:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 6;
                        x += velX;
                        y += velY;
                        walkPatrol();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            case 58:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 6;
                        x += velX;
                        y += velY;
                        walkPatrol();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            case 59:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 6;
                        // Kind 59 stays in place and only turns every 20 ticks.
                        flipAfterDelay();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                    case Sprite.STATE_ATTACK: {
                        frame++;
                        // The effect spawns once frame passes 3, and only while no effect exists.
                        // For example, an actor facing left at x 100 spawns it at x 70 with velX
                        // -10 and the same facing.
                        if (this.effect == null && frame > 3) {
                            this.effect = new Effect(groups, (byte) 0);
                            this.effect.timer = 0;
                            this.effect.x = (this.facing == Sprite.DIRECTION_LEFT) ? this.x - 30 : this.x + 30;
                            this.effect.y = this.y;
                            this.effect.velX = (this.facing == DIRECTION_LEFT) ? -10 : 10;
                            this.effect.facing = this.facing;
                            this.effect.start();
                        }
                        break;
                    }
                }
                break;
            case 60: {
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 8;
                        // During recoil velX is forced to 0, so the actor stays put and walkPatrol
                        // counts no distance. The recoil handling below restores velX.
                        if (this.recoil) {
                            this.velX = 0;
                        }
                        x += velX;
                        y += velY;
                        walkPatrol();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                    case Sprite.STATE_ATTACK: {
                        frame++;
                        if (frame > 8) {
                            frame = 0;
                            this.setState(Sprite.STATE_ACTIVE);
                        }
                        break;
                    }
                }
                if (flashing) {
                    timer++;
                    if (timer > 20) {
                        flashing = false;
                    }
                }
                break;
            }
            case 61: {
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 6;
                        if (this.recoil) {
                            this.velX = 0;
                        }
                        x += velX;
                        y += velY;
                        walkPatrol();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                    case Sprite.STATE_ATTACK: {
                        frame++;
                        if (this.effect == null && frame > 3) {
                            // Same attack as kind 59, but with effect type 1.
                            this.effect = new Effect(groups, (byte) 1);
                            this.effect.timer = 0;
                            this.effect.x = (this.facing == Sprite.DIRECTION_LEFT) ? this.x - 30 : this.x + 30;
                            this.effect.y = this.y;
                            this.effect.velX = (this.facing == DIRECTION_LEFT) ? -10 : 10;
                            this.effect.facing = this.facing;
                            this.effect.start();
                        }
                        break;
                    }
                }
                break;
            }
            case 62: {
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        // Only y moves here. bounceVertical toggles ascending after every 100
                        // pixels of travel but leaves velY unchanged.
                        y += velY;
                        bounceVertical();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            }
            case 63:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 6;
                        hover();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
            case 64:
                switch (this.state) {
                    case Sprite.STATE_ACTIVE: {
                        frame++;
                        frame %= 6;
                        // fallStep moves the actor only while the inherited falling flag is set.
                        fallStep();
                        break;
                    }
                    case Sprite.STATE_DEAD: {
                        frame = 0;
                        x += velX;
                        y += velY;
                        break;
                    }
                }
                break;
        }

        // Handle recoil state
        if (recoil) {
            // With timer starting at 0, recoil ends on the sixth tick, and timer goes back to 0.
            timer++;
            if (timer > 5) {
                timer = 0;
                recoil = false;
                // Kinds 60 and 61 had velX zeroed during recoil, so it is rebuilt from moveSpeed
                // in the facing direction. For example, moveSpeed 3 facing left gives velX -3.
                if (this.kind == 60 || this.kind == 61) {
                    switch (facing) {
                        case Sprite.DIRECTION_RIGHT: {
                            velX = moveSpeed;
                            break;
                        }
                        case Sprite.DIRECTION_LEFT: {
                            velX = -moveSpeed;
                            break;
                        }
                    }
                }
            }
        }

        // The effect is advanced after the actor's own step; render later decides whether it is
        // drawn or dropped.
        if (effect != null) {
            effect.update();
        }
    }

    /**
     * Counts distance from the absolute value of velX without moving the actor, and turns when the
     * count reaches getRange. For example, with a velX of 3 and range 100, the 34th tick brings
     * counter to 102 and turns the actor.
     */
    private void walkPatrol() {
        switch (this.facing) {
            case Sprite.DIRECTION_RIGHT: {
                counter += Math.abs(velX);
                if (counter >= getRange()) {
                    setDirection(Sprite.DIRECTION_LEFT);
                    counter = 0;
                }
                break;
            }
            case Sprite.DIRECTION_LEFT: {
                counter += Math.abs(velX);
                if (counter >= getRange()) {
                    setDirection(Sprite.DIRECTION_RIGHT);
                    counter = 0;
                }
                break;
            }
        }
    }

    /**
     * Moves kind 50 sideways by moveSpeed itself and bobs it vertically. With moveSpeed 3 and
     * range 240, each horizontal leg lasts 80 ticks.
     */
    private void patrolBounce() {
        switch (facing) {
            case Sprite.DIRECTION_RIGHT: {
                x += moveSpeed;
                counter += moveSpeed;
                if (counter >= getRange()) {
                    setDirection(Sprite.DIRECTION_LEFT);
                    counter = 0;
                }
                break;
            }
            case Sprite.DIRECTION_LEFT: {
                x -= moveSpeed;
                counter += moveSpeed;
                if (counter >= getRange()) {
                    setDirection(Sprite.DIRECTION_RIGHT);
                    counter = 0;
                }
                break;
            }
        }

        // offset swings between the bob range and its negative. With bobStep 3 and range 40, the
        // first rise stops at 42 after 14 ticks, and later legs run 28 ticks between 42 and -42.
        if (ascending) {
            y -= bobStep;
            offset += bobStep;
            if (offset >= getBobRange()) {
                this.ascending = false;
            }
        } else {
            y += bobStep;
            this.offset -= bobStep;
            if (this.offset <= -getBobRange()) {
                this.ascending = true;
            }
        }
    }

    /**
     * Runs a hop cycle through frames 0-7, applying velocity before changing it. Frame 2 launches
     * and frame 3 holds while 4 is added to velY per tick, landing when velY reaches the launch
     * speed again. From -18, the applied values -18, -14 ... 18 sum to 0, so a hop ends at its
     * start height after 10 airborne ticks and 50 pixels across.
     */
    private void stepBounce() {
        x += velX;
        y += velY;
        switch (frame) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6: {
                frame++;
                break;
            }
            case 2: { // Jump
                // Kind 65's third hop (counter 2) launches at -26, which takes 14 airborne ticks
                // and covers 70 pixels. All other hops use -18.
                velY = (kind == 65 && counter == 2) ? -26 : -18;
                velX = (this.facing == Sprite.DIRECTION_RIGHT) ? 5 : -5;
                frame++;
                break;
            }
            case 3: {
                if (velY < ((kind == 65 && counter == 2) ? 26 : 18)) {
                    velY += 4;
                } else {
                    velY = 0;
                    velX = 0;
                    frame++;
                }
                break;
            }
            // counter counts finished hops. After three hops it is reset and facing is flipped
            // directly rather than through setDirection.
            case 7: {
                frame = 0;
                counter++;
                if (counter > 2) {
                    counter = 0;
                    facing = (facing == Sprite.DIRECTION_RIGHT)
                            ? Sprite.DIRECTION_LEFT : Sprite.DIRECTION_RIGHT;
                }
                break;
            }
            default: {
                frame++;
                break;
            }
        }
    }

    /**
     * While falling, the actor drops 10 and moves 10 sideways each tick. Once counter reaches 5
     * the drop is cancelled, so with counter starting at 0 it sinks 40 pixels over four ticks and
     * then moves level.
     */
    private void fallStep() {
        if (falling) {
            this.y += 10;
            switch (facing) {
                case Sprite.DIRECTION_RIGHT:
                    x += 10;
                    counter++;
                    if (counter >= 5) {
                        y -= 10;
                    }
                    break;
                case Sprite.DIRECTION_LEFT:
                    x -= 10;
                    counter++;
                    if (counter >= 5) {
                        y -= 10;
                    }
                    break;
            }
        }
    }

    /**
     * Moves by bobStep and counts the distance in offset in both directions, reversing once it
     * reaches the bob range. For kind 63, with bobStep 3 and range 100, each leg is 34 ticks and
     * 102 pixels.
     */
    private void hover() {
        if (this.ascending) {
            y -= bobStep;
            offset += bobStep;
            if (offset >= getBobRange()) {
                offset = 0;
                this.ascending = false;
            }
        } else {
            y += bobStep;
            offset += bobStep;
            if (offset >= getBobRange()) {
                offset = 0;
                this.ascending = true;
            }
        }
    }

    /**
     * Does not move the actor. It adds the absolute value of velY to offset and toggles ascending
     * each time the total reaches the bob range, then resets offset to 0.
     */
    private void bounceVertical() {
        if (this.ascending) {
            this.offset += Math.abs(velY);
            if (this.offset >= getBobRange()) {
                this.ascending = false;
                offset = 0;
            }
        } else {
            this.offset += Math.abs(velY);
            if (this.offset >= getBobRange()) {
                this.ascending = true;
                offset = 0;
            }
        }
    }

    /**
     * velY is applied before it changes. Frame 0 launches at -25 and frame 1 adds 2 per tick, so
     * the moves -25, -23 ... 25 sum to 0 and the leap lands where it began after 26 ticks. Frame 2
     * then waits until timer passes 20.
     */
    private void leapAndWait() {
        this.y += velY;
        switch (frame) {
            case 0: {
                velY = -25;
                this.ascending = true;
                frame++;
                break;
            }
            case 1: {
                if (velY < 25) {
                    velY += 2;
                } else {
                    velY = 0;
                    frame++;
                    timer = 0;
                }
                // ascending turns false on the first tick with positive velY, which is velY 1
                // after 13 increments. update then flips facing.
                if (velY > 0 && ascending) {
                    ascending = false;
                }
                break;
            }
            // The wait lasts 21 ticks, because timer was zeroed on landing.
            case 2: {
                timer++;
                if (timer > 20) {
                    frame = 0;
                }
                break;
            }
            default: {
                frame++;
                break;
            }
        }
    }

    /**
     * Turns the actor every 20 ticks without moving it.
     */
    private void flipAfterDelay() {
        switch (facing) {
            case Sprite.DIRECTION_RIGHT: {
                counter++;
                if (counter >= 20) {
                    setDirection(Sprite.DIRECTION_LEFT);
                    counter = 0;
                }
                break;
            }
            case Sprite.DIRECTION_LEFT: {
                counter++;
                if (counter >= 20) {
                    setDirection(Sprite.DIRECTION_RIGHT);
                    counter = 0;
                }
                break;
            }
        }
    }

    /**
     * Chooses a transform from facing, state and kind, then passes the screen position, with the
     * anchor applied, to groups.updateCurrent.
     */
    private void drawCurrentFrame(int cameraX, int cameraY) {
        // transform stays 0 when facing left and alive, for kinds 60 and 61 facing left and dead,
        // and when facing neither left nor right.
        int transform = 0;

        if (this.facing == Sprite.DIRECTION_RIGHT) {// pick the draw transform from direction and state
            if (this.state == Sprite.STATE_DEAD) {
                if (this.kind != 60 && this.kind != 61) {
                    transform = 1;
                } else {
                    transform = 2;
                }
            } else {
                transform = 2;
            }
        } else if (this.facing == Sprite.DIRECTION_LEFT) {
            if (this.state == Sprite.STATE_DEAD) {
                if (this.kind != 60 && this.kind != 61) {
                    transform = 3;
                }
            }
        }
        // Kind 52 uses up and down facing, so facing up takes transform 3 and measures the x
        // anchor from the frame's far edge.
        if (kind == 52) {
        	if (facing == Sprite.DIRECTION_UP) {
        		transform = 3;
        	}
        	groups.updateCurrent(x - cameraX - (facing == Sprite.DIRECTION_UP
                    ? groups.getFrameWidth() - groups.getAnchorX()
                    : groups.getAnchorX()), y - cameraY - groups.getAnchorY(), transform, false);

        } else {
        	// When facing right, the x anchor is taken as width minus anchorX instead of anchorX.
        	groups.updateCurrent(x - cameraX - (facing == Sprite.DIRECTION_RIGHT
                    ? groups.getFrameWidth() - groups.getAnchorX()
                    : groups.getAnchorX()), y - cameraY - groups.getAnchorY(), transform, false);	
        }

    }

    /**
     * Patrol length in pixels before a turn, read by walkPatrol and patrolBounce. Any kind not
     * listed returns 0.
     */
    private int getRange() {
        switch (kind) {
            case 50:
                return 240;
            case 53:
                return 100;
            case 54:
                return 120;
            case 55:
                return 120;
            case 57:
                return 192;
            case 58:
                return 96;
            case 60:
                return 144;
            case 61:
                return 192;
            default:
                return 0;
        }
    }

    /**
     * Vertical travel before a reversal, read by patrolBounce, hover and bounceVertical. Kinds not
     * listed return 0.
     */
    private int getBobRange() {
        switch (kind) {
            case 50:
                return 40;
            case 52:
                return 240;
            case 62:
                return 100;
            case 63:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * In this class, moveSpeed is read by patrolBounce and by the recoil restore for kinds 60 and
     * 61, which both get the default of 3.
     */
    public void initSpeeds() {
        switch (kind) {
            case 52:
            case 56:
            case 59:
            case 62:
            case 63:
                this.moveSpeed = 0;
                break;
            case 57:
                this.moveSpeed = 4;
                break;
            case 58:
                this.moveSpeed = 2;
                break;
            default:
                this.moveSpeed = 3;
                break;
        }

        // bobStep is read here by patrolBounce and hover.
        switch (kind) {
            case 50:
            case 62:
            case 63:
            case 64:
                this.bobStep = 3;
                break;
            default:
                this.bobStep = 0;
                break;
        }
    }

    /**
     * Sets baseDelay from kind, so it must run after setKind. Kinds not listed get 4.
     */
    public void resetFrameDelay() {
        switch (kind) {
            case 50:
                this.baseDelay = 4;
                break;
            case 51:
                this.baseDelay = 4;
                break;
            case 52:
                this.baseDelay = 2;
                break;
            case 53:
                this.baseDelay = 6;
                break;
            case 54:
                this.baseDelay = 6;
                break;
            case 55:
                this.baseDelay = 6;
                break;
            case 56:
                this.baseDelay = 6;
                break;
            case 57:
                this.baseDelay = 8;
                break;
            case 58:
                this.baseDelay = 6;
                break;
            case 59:
                this.baseDelay = 6;
                break;
            case 60:
                this.baseDelay = 8;
                break;
            case 61:
                this.baseDelay = 8;
                break;
            case 62:
                this.baseDelay = 2;
                break;
            case 63:
                this.baseDelay = 6;
                break;
            case 64:
                this.baseDelay = 2;
                break;
            case 65:
                this.baseDelay = 6;
                break;
            default:
                this.baseDelay = 4;
                break;
        }
        // animDelay starts equal to the newly chosen baseDelay.
        this.animDelay = this.baseDelay;
    }

    /**
     * Score per kind; any other kind returns 100.
     */
    public int getScoreValue() {
        switch (kind) {
            case 50:
                return 200;
            case 51:
                return 200;
            case 52:
                return 100;
            case 53:
                return 300;
            case 54:
                return 300;
            case 55:
                return 300;
            case 56:
                return 300;
            case 57:
                return 400;
            case 58:
                return 300;
            case 59:
                return 300;
            case 60:
                return 400;
            case 61:
                return 400;
            case 62:
                return 100;
            case 63:
                return 300;
            case 64:
                return 100;
            case 65:
                return 300;
            default:
                return 100;
        }
    }

    public int getKind() {
        return kind;
    }

    /**
     * Only the first call records defaultKind, because it stays at -1 until then. Later calls
     * change kind alone.
     */
    public void setKind(int kind) {
        if (this.defaultKind < 0) this.defaultKind = kind;
        this.kind = kind;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    /**
     * Stores the current position as the anchor read by render and getAnchorY, then moves down 10
     * and marks the actor as descending.
     */
    public void saveAnchorAndFall() {
        anchorX = x;
        anchorY = y;
        y += 10;
        ascending = false;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getAnchorY() {
        return anchorY;
    }

    /**
     * Selects the base group for the kind and copies its frame size and anchor into width, height,
     * offsetX and offsetY for placeHitBox. render may select other groups per frame, but these
     * stored values do not change.
     */
    public void loadFrameMetrics() {
        switch (kind) {
            case 50:
                groups.selectGroup(0);
                break;
            case 51:
            case 65:
                groups.selectGroup(140);
                break;
            case 52:
                groups.selectGroup(102);
                break;
            case 53:
            case 63:
            case 64:
                groups.selectGroup(2);
                break;
            case 54:
                groups.selectGroup(103);
                break;
            case 55:
                groups.selectGroup(111);
                break;
            case 56:
                groups.selectGroup(114);
                break;
            case 57:
                groups.selectGroup(118);
                break;
            case 58:
                groups.selectGroup(120);
                break;
            case 59:
                groups.selectGroup(126);
                break;
            case 60:
                groups.selectGroup(149);
                break;
            case 61:
                groups.selectGroup(156);
                break;
            case 62:
                groups.selectGroup(131);
                break;
        }
        width = groups.getFrameWidth();
        height = groups.getFrameHeight();
        offsetX = groups.getAnchorX();
        offsetY = groups.getAnchorY();
    }

    /**
     * Places the box left of x by offsetX when facing left, and by width minus offsetX otherwise,
     * trimming the top for some kinds. For example, kind 60 with height 50 gets a 30-pixel box
     * starting 20 below the frame top.
     */
    public void placeHitBox() {
        switch (kind) {
            case 50:
                this.setHitBox(x - ((facing == Sprite.DIRECTION_LEFT)
                        ? offsetX : width - offsetX), y - offsetY + 10, width, height - 10);
                break;
            case 53:
            case 63:
            case 64:
                this.setHitBox(x - ((facing == Sprite.DIRECTION_LEFT)
                        ? offsetX : width - offsetX), y - offsetY + 5, width, height - 5);
                break;
            case 54:
                this.setHitBox(x - ((facing == Sprite.DIRECTION_LEFT)
                        ? offsetX : width - offsetX), y - offsetY + 10, width, height - 10);
                break;
            // Kind 56 starts 10 lower and loses 20 in height, trimming 10 from both top and
            // bottom.
            case 56:
                this.setHitBox(x - ((facing == Sprite.DIRECTION_LEFT)
                        ? offsetX : width - offsetX), y - offsetY + 10, width, height - 20);
                break;
            case 60:
            case 61:
                this.setHitBox(x - ((facing == Sprite.DIRECTION_LEFT)
                        ? offsetX : width - offsetX), y - offsetY + 20, width, height - 20);
                break;
            default:
                this.setHitBox(x - ((facing == Sprite.DIRECTION_LEFT)
                        ? offsetX : width - offsetX), y - offsetY, width, height);
                break;
        }
    }

    /**
     * Returns the actor to its start: facing left, velocity zero, frame and travel counters
     * zeroed, and base delay reloaded. timer, effect, recoil and the anchor are left as they are.
     */
    public void reset() {
        this.resetFrameDelay();
        this.setDirection(Sprite.DIRECTION_LEFT);
        this.velY = 0;
        this.velX = 0;
        this.frame = 0;
        this.offset = 0;
        this.counter = 0;
        // Kind 62 starts descending; every other kind starts ascending.
        if (this.kind == 62) {
            this.ascending = false;
        } else {
            this.ascending = true;
        }
    }
}
