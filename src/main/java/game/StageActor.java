/*
 * Drives one stage opponent of five kinds (0 to 4). update advances a per-kind state machine keyed
 * on state, frame and counter: it moves the actor, spawns Effect objects into attackEffect and the
 * children array, and finally rebuilds the hit box. paint picks the sprite group for the current
 * kind, state and frame, draws it through drawAt, and then culls, renders and retires those
 * effects. The two methods share done and counter, so an attack is only fully over once paint has
 * dropped its effects and cleared them. loadSize and resetLimit both branch on kind and belong
 * after setKind; loadSize fills the width, height and offsets that updateHitBox and the attack
 * boxes read.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.SimpleGroups;
import com.dralatec.map.MapState;
import javax.microedition.lcdui.Graphics;

public class StageActor extends Sprite {

	// Actor type (0-4); selects frames, behaviour and hit box.
	private int kind;

	/**
	 * Jump style for kind 0 in state 2: 2 selects the long leap with its falling spread, 0 the
	 * short hop upward, and any other value plays the same hop in reverse, downward.
	 */
	private int variant;

	/**
	 * Attack pattern used in STATE_ATTACK by kinds 1, 2 and 4, read as 1 to 3; paint also uses it
	 * to pick frames and to decide when effects are retired.
	 */
	private int mode;

	/**
	 * Image data handed to the Effect constructors that take a third argument (types 7, 10, 11 and
	 * 12 here).
	 */
	private ImageBin binData;

	// Per-frame vertical offsets of the short hop.
	private static final byte[] bounceOffsets = { -25, -20, -15, -10, -5, -5, 8 };

	// Per-frame vertical offsets of the leap to the other side.
	private static final byte[] leapOffsets = { 0, 0, 0, 0, -30, -25, -20, -15, -10, -5, 5, 10, 15, 20, 25, 30 };

	/**
	 * Single attached effect; update only creates one while this is null, so paint nulling it is
	 * what lets the next attack spawn a new one.
	 */
	public Effect attackEffect;

	/**
	 * Spread of effects fired together; slots are nulled one by one as they leave the view, and
	 * the whole array is dropped once the kind's completion test passes.
	 */
	public Effect[] children;

	/**
	 * Written by paint whenever children exists and left unchanged otherwise, so while children is
	 * null the value from the last pass that had children is still used.
	 */
	public boolean allDone;

	/**
	 * Only the sprite groups and image data are stored; kind, variant and mode stay 0 until their
	 * setters run, and width, height and offsets stay unset until loadSize.
	 */
	public StageActor(SimpleGroups groups, ImageBin binData) {
		this.groups = groups;
		this.binData = binData;
	}

	/**
	 * Selects a group for the kind and state, draws it, then maintains that kind's effects; the
	 * maintenance can null effects and reset done and counter, so it forms part of each attack's
	 * life cycle as well as drawing.
	 */
	public void paint(Graphics g, int scrollX, int scrollY) {
		switch (this.kind) {
		case 0:
			switch (state) {
			case 0:
				// update wraps frame at 6, so frames 0 to 2 show group 90 and frames 3 to 5 show
				// group 91.
				this.groups.selectGroup(90 + this.frame / 3 % 2);
				break;
			// State 2 is the hop or leap; the leap's frames 0 to 5 map directly to groups 86 to
			// 89, 93 and 94.
			case 2:
				if (this.variant != 2) {
					switch (this.frame) {
					case 0:
						this.groups.selectGroup(86);
						break;
					case 1:
						this.groups.selectGroup(87);
						break;
					default:
						this.groups.selectGroup(88);
						break;
					}
				} else {
					switch (this.frame) {
					case 0:
						this.groups.selectGroup(86);
						break;
					case 1:
						this.groups.selectGroup(87);
						break;
					case 2:
						this.groups.selectGroup(88);
						break;
					case 3:
						this.groups.selectGroup(89);
						break;
					case 4:
						this.groups.selectGroup(93);
						break;
					case 5:
						this.groups.selectGroup(94);
					}
				}
				break;
			case STATE_DEAD:
				this.groups.selectGroup(90);
				break;
			case STATE_ATTACK:
				switch (this.frame) {
				case 1:
					this.groups.selectGroup(92);
					break;
				default:
					// From frame 2 the groups alternate every three frames: frames 2 to 4 use 93
					// and frames 5 to 7 use 94.
					this.groups.selectGroup(93 + (this.frame - 2) / 3 % 2);
					break;
				}
				break;
			}
			break;
		case 1:
			switch (state) {
			case 0:
				this.groups.selectGroup(33 + this.frame / 3 % 2);
				break;
			case STATE_ACTIVE:
				// frame wraps at 6 in update, covering groups 27 to 32.
				this.groups.selectGroup(27 + this.frame);
				break;
			case 13:
				switch (this.frame) {
				case 1:
					this.groups.selectGroup(17);
					break;
				case 2:
					this.groups.selectGroup(21);
					break;
				case 3:
					this.groups.selectGroup(22);
					break;
				case 4:
					// In the final wait phase counter rises each tick, so the group steps every
					// two ticks through 23 to 26.
					this.groups.selectGroup(23 + this.counter / 2 % 4);
				}
				break;
			case STATE_DEAD:
				this.groups.selectGroup(33);
				break;
			case STATE_ATTACK:
				switch (this.mode) {
				case 1:
					this.groups.selectGroup(13 + this.frame / 2 % 4);
					break;
				case 2:
					this.groups.selectGroup(17 + this.frame / 2 % 4);
					break;
				}
				break;
			}
			break;
		case 2:
			switch (state) {
			case STATE_ACTIVE:
				this.groups.selectGroup(10 + this.frame / 2 % 3);
				break;
			case STATE_DEAD:
				this.groups.selectGroup(10);
				break;
			case STATE_ATTACK:
				// counter climbs by one per attack tick, so the first three ticks show the
				// throwing groups 4 to 6 and later ticks return to the walking groups 10 to 12.
				if (this.counter < 3)
					this.groups.selectGroup(4 + this.frame / 2 % 3);
				else
					this.groups.selectGroup(10 + this.frame / 2 % 3);
				break;
			}

			break;
		case 3:
			switch (state) {
			case 0:
				this.groups.selectGroup(79 + this.frame / 2 % 4);
				break;
			case STATE_ACTIVE:
				// frame wraps at 16. Quarters 0 to 2 show groups 67 to 78 in order, while the last
				// quarter subtracts 8, so frames 12 to 15 reuse groups 71 to 74.
				switch (this.frame / 4) {
				case 0:
				case 1:
				case 2:
					this.groups.selectGroup(67 + this.frame);
					break;
				case 3:
					this.groups.selectGroup(67 + (this.frame - 8));
				}
				break;
			case 2:
				// Frames 0 to 2 take groups 63 to 65, then frame modulo 4 cycles through the idle
				// groups 79 to 82.
				if (this.frame < 3)
					this.groups.selectGroup(63 + this.frame);
				else
					this.groups.selectGroup(79 + this.frame % 4);
				break;
			case STATE_DEAD:
				this.groups.selectGroup(79);
				break;
			case STATE_ATTACK:
				// Frames 0 and 1 map one to one, then two frames share each group: frames 2 and 3
				// give 59, frames 4 and 5 give 60, and so on up to frame 9, which gives 61.
				this.groups.selectGroup(57 + (this.frame < 2 ? this.frame : this.frame / 2 + 1));
				break;
			}
			break;
		case 4:
			switch (state) {
			case STATE_ACTIVE:
				this.groups.selectGroup(54 + this.frame / 2 % 3);
				break;
			case STATE_DEAD:
				this.groups.selectGroup(54);
				break;
			case STATE_ATTACK:
				// counter 0 is the wind-up, cycling groups 35 to 39; counter 1 shows the pose of
				// the chosen mode.
				switch (this.counter) {
				case 0:
					this.groups.selectGroup(35 + this.frame / 2 % 5);
					break;
				case 1:
					switch (this.mode) {
					case 1:
						this.groups.selectGroup(40 + this.frame / 2 % 3);
						break;
					case 2:
						this.groups.selectGroup(43 + this.frame / 2 % 4);
						break;
					case 3:
						this.groups.selectGroup(54);
					}
					break;
				}
				break;
			}
			break;
		}
		// The sprite is drawn before any effects, so effects are painted over it.
		drawAt(scrollX, scrollY);
		switch (this.kind) {
		case 0:
			if (this.attackEffect != null) {
				switch (this.attackEffect.facing) {
				case DIRECTION_RIGHT:
					// A rightward effect is dropped once its trailing edge is more than 176 past
					// scrollX, but only while no children are active; dropping it also ends the
					// attack by clearing done and counter.
					if (this.attackEffect.x + this.attackEffect.offsetX - this.attackEffect.width - scrollX > 176
							&& this.children == null) {
						this.attackEffect = null;
						this.done = false;
						this.counter = 0;
					}
					break;
				case DIRECTION_LEFT:
					if (this.attackEffect.x - this.attackEffect.offsetX + this.attackEffect.width - scrollX < 0
							&& this.children == null) {
						this.attackEffect = null;
						this.done = false;
						this.counter = 0;
					}
					break;
				}
				if (this.attackEffect != null && this.attackEffect.visible)
					this.attackEffect.render(g, scrollX, scrollY);
			}
			// A child leaves once it is more than 176 past the edge in its facing direction, or
			// more than 208 below scrollY after its offsetY; a child facing down gets only the
			// vertical test.
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++) {
					if (this.children[i] != null) {
						switch (this.children[i].facing) {
						case DIRECTION_RIGHT:
							if (this.children[i].x + this.children[i].offsetX - this.children[i].width
									- scrollX > 176)
								this.children[i] = null;
							break;
						case DIRECTION_LEFT:
							if (this.children[i].x - this.children[i].offsetX + this.children[i].width
									- scrollX < 0)
								this.children[i] = null;
							break;
						}
						if (this.children[i] != null && this.children[i].y - this.children[i].offsetY - scrollY > 208)
							this.children[i] = null;
						if (this.children[i] != null && this.children[i].visible)
							this.children[i].render(g, scrollX, scrollY);
					}
				}
				// allDone is true only when every slot has been nulled.
				this.allDone = true;
				for (int i = 0; i < this.children.length; i++) {
					if (this.children[i] != null) {
						this.allDone = false;
						break;
					}
				}
			}
			// Resets the attack only when the spread is finished, the actor is marked done, frame
			// is past 4 and the single effect is already gone.
			if (this.allDone && this.done && this.frame > 4 && this.attackEffect == null) {
				this.children = null;
				this.done = false;
				this.counter = 0;
			}
			break;
		case 1:
			// Kind 1's effect is drawn while its frame is below 5; at frame 5 it is dropped and
			// the attack bookkeeping is reset. An invisible effect is neither drawn nor dropped
			// here.
			if (this.attackEffect != null) {
				if (this.attackEffect != null && this.attackEffect.visible) {
					if (this.attackEffect.frame < 5) {
						this.attackEffect.render(g, scrollX, scrollY);
					} else {
						this.attackEffect = null;
						this.done = false;
						this.counter = 0;
					}
				}
			}
			break;
		case 2:
			// Off-screen, the effect is hidden rather than dropped; it is dropped only while
			// visible, once its y reaches 304.
			if (this.attackEffect != null) {
				switch (this.attackEffect.facing) {
				case DIRECTION_RIGHT:
					if (this.attackEffect.x + this.attackEffect.offsetX - this.attackEffect.width - scrollX > 176)
						this.attackEffect.visible = false;
					break;
				case DIRECTION_LEFT:
					if (this.attackEffect.x - this.attackEffect.offsetX + this.attackEffect.width - scrollX < 0)
						this.attackEffect.visible = false;
					break;
				}
				if ((this.attackEffect != null) && (this.attackEffect.visible)) {
					if (this.attackEffect.y < 304) {
						this.attackEffect.render(g, scrollX, scrollY);
					} else {
						this.attackEffect = null;
						// This break leaves the kind switch, so the children are neither culled
						// nor drawn on the pass where the effect is dropped.
						break;
					}
				}
			}
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++) {
					if (this.children[i] != null) {
						switch (this.children[i].facing) {
						case DIRECTION_RIGHT:
							if (this.children[i].x + this.children[i].offsetX - this.children[i].width
									- scrollX > 176)
								this.children[i] = null;
							break;
						case DIRECTION_LEFT:
							if (this.children[i].x - this.children[i].offsetX + this.children[i].width
									- scrollX < 0)
								this.children[i] = null;
							break;
						}
						if (this.children[i] != null && this.children[i].y - this.children[i].offsetY - scrollY > 208)
							this.children[i] = null;
						if (this.children[i] != null && this.children[i].visible)
							this.children[i].render(g, scrollX, scrollY);
						// In mode 2 a child is also retired once its own frame reaches 10, after
						// it has been drawn on this pass.
						if (this.mode == 2 && this.children[i] != null && this.children[i].frame >= 10)
							this.children[i] = null;
					}
				}
				this.allDone = true;
				for (int i = 0; i < this.children.length; i++) {
					if (this.children[i] != null) {
						this.allDone = false;
						break;
					}
				}
			}
			// Unlike kind 0, the reset waits until the actor has left STATE_ATTACK.
			if (this.allDone && this.done && this.state != STATE_ATTACK) {
				this.children = null;
				this.done = false;
				this.counter = 0;
			}
			break;
		case 4:
			if (this.attackEffect != null) {
				// Mode 3's effect is dropped at its frame 5, and the break skips the children for
				// this pass.
				if ((this.mode == 3) && (this.attackEffect.frame >= 5)) {
					this.attackEffect = null;
					this.done = false;
					this.counter = 0;
					break;
				} else if (this.attackEffect != null) {
					// Mode 3 draws only a visible effect, mode 1 draws it regardless of visible,
					// and other modes do not draw it here.
					if ((this.mode == 3) && (this.attackEffect.visible)) {
						this.attackEffect.render(g, scrollX, scrollY);
					} else if (this.mode == 1) {
						this.attackEffect.render(g, scrollX, scrollY);
					}
				}
			}
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++) {
					if (this.children[i] != null) {
						// Kind 4 checks y without subtracting offsetY, unlike kinds 0 and 2.
						if (this.children[i] != null && this.children[i].y - scrollY > 208) {
							this.children[i] = null;
						}
						if (this.children[i] != null && this.children[i].visible) {
							this.children[i].render(g, scrollX, scrollY);
						}
					}
				}
				// A child past its frame 4 counts as finished even while it is still drawn, so
				// only children at frame 4 or below hold the reset back.
				this.allDone = true;
				for (int i = 0; i < this.children.length; i++) {
					if ((this.children[i] != null) && (this.children[i].frame <= 4)) {
						this.allDone = false;
						break;
					}
				}
			}
			// Only mode 2, the one mode that fills children, clears them here; mode 1 ends its
			// attack in update and mode 3 ends it above.
			if (this.allDone && this.done && this.state != STATE_ATTACK && this.mode == 2) {
				this.children = null;
				this.done = false;
				this.counter = 0;
			}
			break;
		}
	}

	/**
	 * Advances one tick: the kind's state step, then its effects, then the hit box, which is
	 * rebuilt on every call from the new position and facing.
	 */
	public void update() {
		switch (this.kind) {
		case 0:
			switch (state) {
			case 0:
				this.frame += 1;
				// The idle frame runs 0 to 5 and drives paint's two-group blink.
				this.frame %= 6;
				break;
			case STATE_ATTACK:
				this.frame += 1;
				// The projectile appears on the second attack tick (frame 2), and only if the last
				// one is gone. It starts at the actor's x, 20 above, and moves 10 per tick in the
				// facing direction.
				if (this.attackEffect == null && this.frame > 1) {
					this.attackEffect = new Effect(this.groups, (byte) 4);
					this.attackEffect.counter = 0;
					this.attackEffect.x = (this.facing == DIRECTION_LEFT ? this.x : this.x);
					this.attackEffect.y = (this.y - 20);
					this.attackEffect.velX = (this.facing == DIRECTION_LEFT ? -10 : 10);
					this.attackEffect.facing = this.facing;
					this.attackEffect.start();
				}
				// frame reaches 8 on the eighth tick, which ends the attack; the projectile keeps
				// flying until paint retires it.
				if (this.frame > 7) {
					setState((byte) 0);
					this.frame = 0;
				}
				break;
			case 2:
				if (this.variant != 2) {
					// Variant 0 adds the offsets in order and rises a net 72 (-25-20-15-10-5-5+8).
					// Other variants subtract them back to front, moving 8 up first and 25 down
					// last, so they drop the same 72. The hop ends on the tick frame reaches 7.
					if (this.frame < bounceOffsets.length) {
						if (this.variant == 0) {
							this.y += bounceOffsets[this.frame];
							this.frame += 1;
						} else {
							this.y -= bounceOffsets[(bounceOffsets.length - 1 - this.frame)];
							this.frame += 1;
						}
					} else {
						this.frame = 0;
						setState((byte) 0);
					}
				} else {
					// Leap with velX 10 toward the facing side and velY starting at -35, rising by
					// 5 each tick. Traced, the actor climbs 140 in frames 1 to 3, stops sideways
					// for frame 4 and falls 140 in frame 5. That is 14 moving ticks, or 140 px
					// sideways, and it ends at its start height.
					switch (this.frame) {
					case 0:
						this.velX = (this.facing == DIRECTION_LEFT ? -10 : 10);
						this.velY = -35;
						this.frame += 1;
						break;
					case 1:
					case 3:
						this.x += this.velX;
						this.y += this.velY;
						this.velY += 5;
						this.frame += 1;
						break;
					case 2:
						this.x += this.velX;
						this.y += this.velY;
						this.velY += 5;
						// Stays in frame 2 until velY, after the add, is -5, which takes five
						// ticks from -30.
						if ((this.velY < 0) && (Math.abs(this.velY) <= 5)) {
							this.frame += 1;
						}
						break;
					case 4:
						this.y += this.velY;
						this.velY += 5;
						// At the apex three effects start 20 above the actor, falling 10 per tick:
						// one drifting left, one straight down and one right. They start at x when
						// facing left or 40 to the right of x otherwise, and the left one starts
						// 23 further left.
						if (this.children == null) {
							this.children = new Effect[3];
							this.children[0] = new Effect(this.groups, (byte) 6);
							this.children[1] = new Effect(this.groups, (byte) 5);
							this.children[2] = new Effect(this.groups, (byte) 6);
							this.children[0].x = (this.facing == DIRECTION_LEFT ? this.x - 23 : this.x + 40 - 23);
							this.children[0].y = (this.y - 20);
							this.children[0].velX = -5;
							this.children[0].velY = 10;
							this.children[0].facing = DIRECTION_LEFT;
							this.children[0].start();
							this.children[1].x = (this.facing == DIRECTION_LEFT ? this.x : this.x + 40);
							this.children[1].y = (this.y - 20);
							this.children[1].velX = 0;
							this.children[1].velY = 10;
							this.children[1].facing = DIRECTION_DOWN;
							this.children[1].start();
							this.children[2].x = (this.facing == DIRECTION_LEFT ? this.x : this.x + 40);
							this.children[2].y = (this.y - 20);
							this.children[2].velX = 5;
							this.children[2].velY = 10;
							this.children[2].facing = DIRECTION_RIGHT;
							this.children[2].start();
						}
						this.frame += 1;
						break;
					case 5:
						this.x += this.velX;
						this.y += this.velY;
						this.velY += 5;
						// velY passes 35 only after the fall has mirrored the climb; the actor
						// then turns to face back the way it came.
						if (this.velY > 35) {
							this.velY = 0;
							this.frame = 0;
							setState((byte) 0);
							if (this.facing == DIRECTION_LEFT) {
								setDirection(DIRECTION_RIGHT);
							} else {
								setDirection(DIRECTION_LEFT);
							}
						}
					}
				}
				break;
			case STATE_DEAD:
				// Dead actors drift by whatever velocity they hold, with no gravity added here.
				this.x += this.velX;
				this.y += this.velY;
				break;
			}
			// Effects keep updating in every state, including after the actor's own step has
			// finished the attack.
			if (this.attackEffect != null) {
				this.attackEffect.update();
			}
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++)
					if (this.children[i] != null)
						this.children[i].update();
			}
			break;
		case 1:
			switch (state) {
			case 0:
				this.frame += 1;
				this.frame %= 6;
				this.counter += 1;
				break;
			case STATE_ACTIVE:
				this.frame += 1;
				this.frame %= 6;
				this.x += this.velX;
				this.counter += 1;
				break;
			case STATE_ATTACK:
				switch (this.mode) {
				case 1:
					this.frame += 1;
					// The attack lasts eight ticks. From the second tick a 30-wide attack box sits
					// just outside the body edge the actor faces, at full body height; on the
					// reset tick frame is 0 and no box is set.
					if (this.frame >= 8) {
						this.frame = 0;
						this.counter = 0;
						setState((byte) 0);
						this.done = false;
					}
					if (this.frame > 1) {
						if (this.facing == DIRECTION_LEFT) {
							setAttackBox(this.x - this.offsetX - 30, this.y - this.offsetY, 30, this.height);
						} else
							setAttackBox(this.x + this.offsetX, this.y - this.offsetY, 30, this.height);
					}
					break;
				case 2:
					// Mode 2 winds up for eight frames, then spawns the type-12 effect at the
					// camera x and y 0, falling 20 per tick, and returns to state 0 on the
					// following tick.
					switch (this.counter) {
					case 0:
						this.frame += 1;
						if (this.frame >= 8) {
							this.frame = 0;
							this.counter += 1;
						}
						break;
					case 1:
						if (this.attackEffect == null) {
							this.attackEffect = new Effect(this.groups, (byte) 12, this.binData);
							this.attackEffect.x = MapState.cameraX;
							this.attackEffect.y = 0;
							this.attackEffect.velY = 20;
							this.attackEffect.start();
						} else {
							this.frame = 0;
							this.counter = 0;
							setState((byte) 0);
						}
					}
					break;
				}
				break;
			case 13:
				// State 13 is a charge. Frames 0 and 1 advance one per tick, frame 2 waits until
				// counter passes 5 and then sets a 20-per-tick dash, frame 3 moves until it hits a
				// wall, and frame 4 waits out 19 ticks.
				switch (this.frame) {
				case 1:
				default:
					this.frame += 1;
					break;
				case 2:
					this.counter += 1;
					if (this.counter > 5) {
						this.frame += 1;
						this.counter = 0;
						this.velX = (this.facing == DIRECTION_LEFT ? -20 : 20);
					}
					break;
				case 3:
					this.x += this.velX;

					switch (this.facing) {
					case DIRECTION_RIGHT:
						// Right wall: once x+30 passes 312 the actor snaps to 272, stops, drops
						// the falling effect if none exists and shakes the screen. The left wall
						// uses x-30 below 0 and snaps to 40.
						if (this.x + 30 > 312) {
							this.frame += 1;
							this.x = 272;
							this.velX = 0;
							if (this.attackEffect == null) {
								this.attackEffect = new Effect(this.groups, (byte) 12, this.binData);
								this.attackEffect.x = MapState.cameraX;
								this.attackEffect.y = 0;
								this.attackEffect.velY = 20;
								this.attackEffect.start();
							}
							GameCanvas.screenShake = true;
						}
						break;
					case DIRECTION_LEFT:
						if (this.x - 30 < 0) {
							this.frame += 1;
							this.x = 40;
							this.velX = 0;
							if (this.attackEffect == null) {
								this.attackEffect = new Effect(this.groups, (byte) 12, this.binData);
								this.attackEffect.x = MapState.cameraX;
								this.attackEffect.y = 0;
								this.attackEffect.velY = 20;
								this.attackEffect.start();
							}
							GameCanvas.screenShake = true;
						}
						break;
					}
					break;
				case 4:
					this.counter += 1;
					// After 19 ticks the actor is placed against the wall it hit, using its size
					// and anchor, and turned around; for example, with width 80 and offsetX 30 a
					// right-wall stop sets x to 305-80+30 = 255.
					if (this.counter > 18) {
						switch (this.facing) {
						case DIRECTION_RIGHT:
							this.x = (305 - this.width + this.offsetX);
							setDirection(DIRECTION_LEFT);
							break;
						case DIRECTION_LEFT:
							this.x = (7 + this.width - this.offsetX);
							setDirection(DIRECTION_RIGHT);
							break;
						}

						// State 0 with done cleared ends the charge, and counter starts again from
						// 0.
						setState((byte) 0);
						this.done = false;
						this.counter = 0;
					}
					break;
				}
				break;
			case STATE_DEAD:
				this.x += this.velX;
				this.y += this.velY;
				break;
			}

			if (this.attackEffect != null)
				this.attackEffect.update();
			break;
		case 2:
			switch (state) {
			case STATE_ACTIVE:
				this.frame += 1;
				this.frame %= 6;
				this.x += this.velX;
				this.counter += 1;
				break;
			case STATE_ATTACK:
				this.frame += 1;
				this.frame %= 6;
				switch (this.mode) {
				case 1:
					// Spawning waits for counter 1, so the three type-7 shots appear on the second
					// attack tick, 45 right of and 33 above the actor; their start frames 0, 1 and
					// 2 stagger their animation.
					if ((this.children == null) && (this.counter > 0)) {
						this.children = new Effect[3];
						this.children[0] = new Effect(this.groups, (byte) 7, this.binData);
						this.children[1] = new Effect(this.groups, (byte) 7, this.binData);
						this.children[2] = new Effect(this.groups, (byte) 7, this.binData);
						this.children[0].x = (this.x + 45);
						this.children[0].y = (this.y - 33);
						this.children[0].velX = -5;
						this.children[0].velY = 10;
						this.children[0].facing = DIRECTION_LEFT;
						this.children[0].start();
						this.children[0].frame = 0;
						this.children[1].x = (this.x + 45);
						this.children[1].y = (this.y - 33);
						this.children[1].velX = 0;
						this.children[1].velY = 10;
						this.children[1].facing = DIRECTION_DOWN;
						this.children[1].start();
						this.children[1].frame = 1;
						this.children[2].x = (this.x + 45);
						this.children[2].y = (this.y - 33);
						this.children[2].velX = 5;
						this.children[2].velY = 10;
						this.children[2].facing = DIRECTION_RIGHT;
						this.children[2].start();
						this.children[2].frame = 2;
					}
					// counter passes 2 on the fourth tick, returning the actor to walking while
					// the shots carry on.
					if (this.counter > 2)
						setState(STATE_ACTIVE);
					this.counter += 1;
					break;
				case 2:
					// While counter is between 1 and 13, one falling shot (velY 13) is created if
					// none exists.
					if ((this.counter > 0) && (this.counter < 14)) {
						if (this.attackEffect == null) {
							this.attackEffect = new Effect(this.groups, (byte) 7, this.binData);
							this.attackEffect.x = (this.x + 45);
							this.attackEffect.y = (this.y - 33);
							this.attackEffect.velY = 13;
							this.attackEffect.start();
						}
					}
					if (this.children == null) {
						this.children = new Effect[4];
					}
					for (int i = 0; i < this.children.length; i++) {
						// Child i is created once counter exceeds 2i+13, so the four type-8
						// effects appear at counters 14, 16, 18 and 20, each at x+33 and tagged
						// with the actor's side.
						if ((this.children[i] == null) && (this.counter > i * 2 + 13)) {
							this.children[i] = new Effect(this.groups, (byte) 8);
							this.children[i].x = (this.x + 33);
							this.children[i].facing = DIRECTION_LEFT;
							this.children[i].start();
							this.children[i].frame = 0;
							this.children[i].side = this.side;
						}
						// The actor returns to walking as soon as the last slot is filled.
						if ((i == this.children.length - 1) && (this.children[i] != null)) {
							setState(STATE_ACTIVE);
						}
					}
					this.counter += 1;
				}
				break;
			case STATE_DEAD:
				this.x += this.velX;
				this.y += this.velY;
				break;
			}

			if (this.attackEffect != null)
				this.attackEffect.update();
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++)
					if (this.children[i] != null)
						this.children[i].update();
			}
			break;
		case 3:
			switch (state) {
			case 0:
				this.frame += 1;
				this.frame %= 8;
				this.counter += 1;
				break;
			case STATE_ACTIVE:
				// frame wraps at 16, and the actor steps by velX only when frame is a multiple of
				// 4, so once every four ticks.
				this.frame += 1;
				this.frame %= 16;
				if (this.frame % 4 == 0) {
					this.x += this.velX;
				}
				this.counter += 1;
				break;
			case STATE_ATTACK:
				// Ten-tick attack; the attack box uses the same placement as kind 1 mode 1.
				this.frame += 1;
				if (this.frame >= 10) {
					this.frame = 0;
					this.counter = 0;
					setState((byte) 0);
					this.done = false;
				}
				if (this.frame > 1) {
					if (this.facing == DIRECTION_LEFT) {
						setAttackBox(this.x - this.offsetX - 30, this.y - this.offsetY, 30, this.height);
					} else
						setAttackBox(this.x + this.offsetX, this.y - this.offsetY, 30, this.height);
				}
				break;
			case STATE_DEAD:
				this.x += this.velX;
				this.y += this.velY;
				break;
			default:
				break;
			case 2:
				this.frame += 1;
				// frame is incremented before use, so entries 1 to 15 of leapOffsets apply, and
				// they sum to 0, returning the actor to its start height. From frame 4 it moves 9
				// per tick, 108 px over twelve ticks, then turns round when frame hits 16.
				if (this.frame == leapOffsets.length) {
					setState((byte) 0);
					this.done = false;
					this.counter = 0;
					setDirection(this.facing == DIRECTION_LEFT ? DIRECTION_RIGHT : DIRECTION_LEFT);
				} else {
					this.y += leapOffsets[this.frame];
					if (this.frame > 3) {
						this.x += (this.facing == DIRECTION_LEFT ? -9 : 9);
					}
				}
			}
			break;
		case 4:
			switch (state) {
			case STATE_ACTIVE:
				this.frame += 1;
				this.frame %= 6;
				this.x += this.velX;
				this.counter += 1;
				break;
			case STATE_ATTACK:
				switch (this.mode) {
				case 1:
					switch (this.counter) {
					case 0:
						this.frame += 1;
						// The wind-up ends when frame passes 9, after ten ticks. Side 1 sends the
						// charge left at 5 per tick and any other side sends it right, with facing
						// set to match.
						if (this.frame > 9) {
							this.frame = 0;
							this.counter += 1;
							this.velX = (this.side == 1 ? -5 : 5);
							if (this.velX > 0)
								setDirection(DIRECTION_RIGHT);
							else
								setDirection(DIRECTION_LEFT);
						}
						break;
					case 1:
						this.x += this.velX;
						// The type-9 effect is placed 27 right of and 17 below the actor when
						// created; after that only its x follows the actor. After 21 charge ticks
						// it is dropped and the actor walks again.
						if (this.attackEffect == null) {
							this.attackEffect = new Effect(this.groups, (byte) 9);
							this.attackEffect.x = (this.x + 27);
							this.attackEffect.y = (this.y + 17);
							this.attackEffect.start();
						} else {
							this.attackEffect.x = (this.x + 27);
						}
						this.frame += 1;
						if (this.frame > 20) {
							this.frame = 0;
							this.counter = 0;
							this.attackEffect = null;
							this.done = false;
							setState(STATE_ACTIVE);
						}
						break;
					}
					break;
				case 2:
					switch (this.counter) {
					case 0:
						this.frame += 1;
						if (this.frame > 9) {
							this.frame = 0;
							this.counter += 1;
						}
						break;
					case 1:
						// The two type-10 effects spawn on the seventh tick of this phase, when
						// frame is 6 before its increment. They start 70 above the actor at x+20
						// and x+85 and move diagonally apart and down at 10 per tick; the phase
						// lasts eight ticks.
						if ((this.children == null) && (this.frame == 6)) {
							this.children = new Effect[2];
							this.children[0] = new Effect(this.groups, (byte) 10, this.binData);
							this.children[1] = new Effect(this.groups, (byte) 10, this.binData);
							this.children[0].x = (this.x + 20);
							this.children[0].y = (this.y - 70);
							this.children[0].velX = -10;
							this.children[0].velY = 10;
							this.children[0].setDirection(DIRECTION_LEFT);
							this.children[0].start();
							this.children[1].x = (this.x + 85);
							this.children[1].y = (this.y - 70);
							this.children[1].velX = 10;
							this.children[1].velY = 10;
							this.children[1].setDirection(DIRECTION_RIGHT);
							this.children[1].start();
						}
						this.frame += 1;
						if (this.frame > 7) {
							this.frame = 0;
							this.counter = 0;
							setState(STATE_ACTIVE);
						}
						break;
					}
					break;
				case 3:
					switch (this.counter) {
					case 0:
						this.frame += 1;
						if (this.frame > 9) {
							this.frame = 0;
							this.counter += 1;
						}
						break;
					case 1:
						// Same pattern as kind 1's falling effect but with type 11; the actor
						// resumes walking on the tick after the effect is created, and paint
						// retires the effect.
						if (this.attackEffect == null) {
							this.attackEffect = new Effect(this.groups, (byte) 11, this.binData);
							this.attackEffect.x = MapState.cameraX;
							this.attackEffect.y = 0;
							this.attackEffect.velY = 20;
							this.attackEffect.start();
						} else {
							this.frame = 0;
							this.counter = 0;
							setState(STATE_ACTIVE);
						}
					}
					break;
				}
				break;
			case STATE_DEAD:
				this.x += this.velX;
				this.y += this.velY;
				break;
			}

			if (this.attackEffect != null)
				this.attackEffect.update();
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++)
					if (this.children[i] != null)
						this.children[i].update();
			}
			break;
		}
		// Runs after every kind's step, so the box always matches this tick's position and facing.
		updateHitBox();
	}

	/**
	 * For kinds 0, 1 and 3, facing right passes flip 2 and measures the anchor from the right
	 * edge. With frame width 60 and anchor 20, the left-facing image starts 20 left of x and the
	 * right-facing one 40 left, keeping the anchor column on x. Kind 2 never passes a flip, and
	 * kind 4 puts the image's left edge at x.
	 */
	private void drawAt(int scrollX, int scrollY) {
		int flip = 0;

		switch (this.kind) {
		case 0:
		case 1:
		case 3:
			if (this.facing == DIRECTION_RIGHT) {
				flip = 2;
			}
			this.groups.updateCurrent(
					this.x - scrollX
							- (this.facing == DIRECTION_RIGHT ? this.groups.getFrameWidth() - this.groups.getAnchorX()
									: this.groups.getAnchorX()),
					this.y - scrollY - this.groups.getAnchorY(), flip, false);
			break;
		case 2:
			this.groups.updateCurrent(this.x - scrollX - this.groups.getAnchorX(),
					this.y - scrollY - this.groups.getAnchorY(), flip, false);
			break;
		case 4:
			this.groups.updateCurrent(this.x - scrollX, this.y - scrollY - this.groups.getAnchorY(), flip, false);
		}
	}

	/**
	 * Boxes are derived from width, height and offsets, so loadSize must have run first. Kind 0
	 * drops a 30-px strip on the side it faces, kind 1 trims 15 from each side and 40 from the
	 * top, kind 3 trims 25 on the facing side and 15 off the bottom, and kind 2 uses the full
	 * frame.
	 */
	public void updateHitBox() {
		switch (this.kind) {
		case 0:
			if (this.facing == DIRECTION_LEFT) {
				setHitBox(this.x - this.offsetX + 30, this.y - this.offsetY, this.width - 30, this.height);
			} else {
				setHitBox(this.x + this.offsetX - this.width, this.y - this.offsetY, this.width - 30,
						this.height);
			}
			break;
		case 1:
			if (this.facing == DIRECTION_LEFT) {
				setHitBox(this.x - this.offsetX + 15, this.y - this.offsetY + 40, this.width - 30,
						this.height - 40);
			} else {
				setHitBox(this.x + this.offsetX - this.width + 15, this.y - this.offsetY + 40,
						this.width - 30, this.height - 40);
			}
			break;
		case 2:
			setHitBox(this.x - this.offsetX, this.y - this.offsetY, this.width, this.height);
			break;
		case 3:
			if (this.facing == DIRECTION_LEFT) {
				setHitBox(this.x - this.offsetX + 25, this.y - this.offsetY, this.width - 25,
						this.height - 15);
			} else {
				setHitBox(this.x + this.offsetX - this.width, this.y - this.offsetY, this.width - 25,
						this.height - 15);
			}
			break;
		case 4:
			// Kind 4's box starts 30 right of x-offsetX, is 10 narrower than the frame and has 30
			// cut off the bottom.
			setHitBox(this.x - this.offsetX + 30, this.y - this.offsetY, this.width - 10, this.height - 30);
		}
	}

	public void resetLimit() {
		// When GameCanvas.checkEntry9() is true, timerLimit and timer both stay as they are.
		if (GameCanvas.checkEntry9()) {
			return;
		}

		switch (this.kind) {
		case 0:
			this.timerLimit = 30;
			break;
		case 1:
			this.timerLimit = 40;
			break;
		case 2:
			this.timerLimit = 50;
			break;
		case 3:
			this.timerLimit = 60;
			break;
		case 4:
			this.timerLimit = 100;
		}

		// timer is refilled to the limit when empty and capped when above it; for example, kind 2
		// (limit 50) turns 0 or 70 into 50 and leaves 20 alone.
		if ((this.timer <= 0) || (this.timer >= this.timerLimit))
			this.timer = this.timerLimit;
	}

	public void loadSize() {
		// Each kind's size comes from the group it shows when dead, so hit boxes use that frame's
		// size whatever frame is being drawn.
		switch (this.kind) {
		case 0:
			this.groups.selectGroup(90);
			break;
		case 1:
			this.groups.selectGroup(33);
			break;
		case 2:
			this.groups.selectGroup(10);
			break;
		case 3:
			this.groups.selectGroup(79);
			break;
		case 4:
			this.groups.selectGroup(54);
			break;
		}

		this.width = this.groups.getFrameWidth();
		this.height = this.groups.getFrameHeight();
		this.offsetX = this.groups.getAnchorX();
		this.offsetY = this.groups.getAnchorY();
	}

	/**
	 * Takes a hit of the given strength from timer (its hit points). With none left it enters
	 * STATE_DEAD and starts falling off the stage; the canvas moves it from there.
	 */
	public void damage(int amount) {
		this.timer -= amount;
		if (this.timer <= 0) {
			// Clamped, so a hit past zero leaves timer at 0; for example, 5 minus 8 gives 0 rather
			// than -3.
			this.timer = 0;
			this.setState(STATE_DEAD);
			this.falling = true;
		}
	}

	public int getKind() {
		return this.kind;
	}

	/**
	 * Nothing is recomputed here; loadSize and resetLimit read kind and must be called afterwards
	 * for the new kind to affect size and limit.
	 */
	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setVariant(int variant) {
		this.variant = variant;
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
