package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.SimpleGroups;
import com.dralatec.map.MapState;
import javax.microedition.lcdui.Graphics;

public class StageActor extends Sprite {

	// Actor type (0-4); selects frames, behaviour and hit box.
	private int kind;

	private int variant;

	private int mode;

	private ImageBin binData;

	// Per-frame vertical offsets of the short hop.
	private static final byte[] bounceOffsets = { -25, -20, -15, -10, -5, -5, 8 };

	// Per-frame vertical offsets of the leap to the other side.
	private static final byte[] dropOffsets = { 0, 0, 0, 0, -30, -25, -20, -15, -10, -5, 5, 10, 15, 20, 25, 30 };

	public Effect target;

	public Effect[] children;

	public boolean allDone;

	public StageActor(SimpleGroups group, ImageBin binData) {
		this.group = group;
		this.binData = binData;
	}

	public void paint(Graphics g, int scrollX, int scrollY) {
		switch (this.kind) {
		case 0:
			switch (state) {
			case 0:
				this.group.selectGroup(90 + this.step / 3 % 2);
				break;
			case 2:
				if (this.variant != 2) {
					switch (this.step) {
					case 0:
						this.group.selectGroup(86);
						break;
					case 1:
						this.group.selectGroup(87);
						break;
					default:
						this.group.selectGroup(88);
						break;
					}
				} else {
					switch (this.step) {
					case 0:
						this.group.selectGroup(86);
						break;
					case 1:
						this.group.selectGroup(87);
						break;
					case 2:
						this.group.selectGroup(88);
						break;
					case 3:
						this.group.selectGroup(89);
						break;
					case 4:
						this.group.selectGroup(93);
						break;
					case 5:
						this.group.selectGroup(94);
					}
				}
				break;
			case 8:
				this.group.selectGroup(90);
				break;
			case 9:
				switch (this.step) {
				case 1:
					this.group.selectGroup(92);
					break;
				default:
					this.group.selectGroup(93 + (this.step - 2) / 3 % 2);
					break;
				}
				break;
			}
			break;
		case 1:
			switch (state) {
			case 0:
				this.group.selectGroup(33 + this.step / 3 % 2);
				break;
			case 1:
				this.group.selectGroup(27 + this.step);
				break;
			case 13:
				switch (this.step) {
				case 1:
					this.group.selectGroup(17);
					break;
				case 2:
					this.group.selectGroup(21);
					break;
				case 3:
					this.group.selectGroup(22);
					break;
				case 4:
					this.group.selectGroup(23 + this.counter / 2 % 4);
				}
				break;
			case 8:
				this.group.selectGroup(33);
				break;
			case 9:
				switch (this.mode) {
				case 1:
					this.group.selectGroup(13 + this.step / 2 % 4);
					break;
				case 2:
					this.group.selectGroup(17 + this.step / 2 % 4);
					break;
				}
				break;
			}
			break;
		case 2:
			switch (state) {
			case 1:
				this.group.selectGroup(10 + this.step / 2 % 3);
				break;
			case 8:
				this.group.selectGroup(10);
				break;
			case 9:
				if (this.counter < 3)
					this.group.selectGroup(4 + this.step / 2 % 3);
				else
					this.group.selectGroup(10 + this.step / 2 % 3);
				break;
			}

			break;
		case 3:
			switch (state) {
			case 0:
				this.group.selectGroup(79 + this.step / 2 % 4);
				break;
			case 1:
				switch (this.step / 4) {
				case 0:
				case 1:
				case 2:
					this.group.selectGroup(67 + this.step);
					break;
				case 3:
					this.group.selectGroup(67 + (this.step - 8));
				}
				break;
			case 2:
				if (this.step < 3)
					this.group.selectGroup(63 + this.step);
				else
					this.group.selectGroup(79 + this.step % 4);
				break;
			case 8:
				this.group.selectGroup(79);
				break;
			case 9:
				this.group.selectGroup(57 + (this.step < 2 ? this.step : this.step / 2 + 1));
				break;
			}
			break;
		case 4:
			switch (state) {
			case 1:
				this.group.selectGroup(54 + this.step / 2 % 3);
				break;
			case 8:
				this.group.selectGroup(54);
				break;
			case 9:
				switch (this.counter) {
				case 0:
					this.group.selectGroup(35 + this.step / 2 % 5);
					break;
				case 1:
					switch (this.mode) {
					case 1:
						this.group.selectGroup(40 + this.step / 2 % 3);
						break;
					case 2:
						this.group.selectGroup(43 + this.step / 2 % 4);
						break;
					case 3:
						this.group.selectGroup(54);
					}
					break;
				}
				break;
			}
			break;
		}
		drawAt(scrollX, scrollY);
		switch (this.kind) {
		case 0:
			if (this.target != null) {
				switch (this.target.facing) {
				case 0:
					if (this.target.x + this.target.anchorX - this.target.imageWidth - scrollX > 176
							&& this.children == null) {
						this.target = null;
						this.done = false;
						this.counter = 0;
					}
					break;
				case 1:
					if (this.target.x - this.target.anchorX + this.target.imageWidth - scrollX < 0
							&& this.children == null) {
						this.target = null;
						this.done = false;
						this.counter = 0;
					}
					break;
				}
				if (this.target != null && this.target.visible)
					this.target.paint(g, scrollX, scrollY);
			}
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++) {
					if (this.children[i] != null) {
						switch (this.children[i].facing) {
						case 0:
							if (this.children[i].x + this.children[i].anchorX - this.children[i].imageWidth
									- scrollX > 176)
								this.children[i] = null;
							break;
						case 1:
							if (this.children[i].x - this.children[i].anchorX + this.children[i].imageWidth
									- scrollX < 0)
								this.children[i] = null;
							break;
						}
						if (this.children[i] != null && this.children[i].y - this.children[i].anchorY - scrollY > 208)
							this.children[i] = null;
						if (this.children[i] != null && this.children[i].visible)
							this.children[i].paint(g, scrollX, scrollY);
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
			if (this.allDone && this.done && this.step > 4 && this.target == null) {
				this.children = null;
				this.done = false;
				this.counter = 0;
			}
			break;
		case 1:
			if (this.target != null) {
				if (this.target != null && this.target.visible) {
					if (this.target.step < 5) {
						this.target.paint(g, scrollX, scrollY);
					} else {
						this.target = null;
						this.done = false;
						this.counter = 0;
					}
				}
			}
			break;
		case 2:
			if (this.target != null) {
				switch (this.target.facing) {
				case 0:
					if (this.target.x + this.target.anchorX - this.target.imageWidth - scrollX > 176)
						this.target.visible = false;
					break;
				case 1:
					if (this.target.x - this.target.anchorX + this.target.imageWidth - scrollX < 0)
						this.target.visible = false;
					break;
				}
				if ((this.target != null) && (this.target.visible)) {
					if (this.target.y < 304) {
						this.target.paint(g, scrollX, scrollY);
					} else {
						this.target = null;
						break;
					}
				}
			}
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++) {
					if (this.children[i] != null) {
						switch (this.children[i].facing) {
						case 0:
							if (this.children[i].x + this.children[i].anchorX - this.children[i].imageWidth
									- scrollX > 176)
								this.children[i] = null;
							break;
						case 1:
							if (this.children[i].x - this.children[i].anchorX + this.children[i].imageWidth
									- scrollX < 0)
								this.children[i] = null;
							break;
						}
						if (this.children[i] != null && this.children[i].y - this.children[i].anchorY - scrollY > 208)
							this.children[i] = null;
						if (this.children[i] != null && this.children[i].visible)
							this.children[i].paint(g, scrollX, scrollY);
						if (this.mode == 2 && this.children[i] != null && this.children[i].step >= 10)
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
			if (this.allDone && this.done && this.state != 9) {
				this.children = null;
				this.done = false;
				this.counter = 0;
			}
			break;
		case 4:
			if (this.target != null) {
				if ((this.mode == 3) && (this.target.step >= 5)) {
					this.target = null;
					this.done = false;
					this.counter = 0;
					break;
				} else if (this.target != null) {
					if ((this.mode == 3) && (this.target.visible)) {
						this.target.paint(g, scrollX, scrollY);
					} else if (this.mode == 1) {
						this.target.paint(g, scrollX, scrollY);
					}
				}
			}
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++) {
					if (this.children[i] != null) {
						if (this.children[i] != null && this.children[i].y - scrollY > 208) {
							this.children[i] = null;
						}
						if (this.children[i] != null && this.children[i].visible) {
							this.children[i].paint(g, scrollX, scrollY);
						}
					}
				}
				this.allDone = true;
				for (int i = 0; i < this.children.length; i++) {
					if ((this.children[i] != null) && (this.children[i].step <= 4)) {
						this.allDone = false;
						break;
					}
				}
			}
			if (this.allDone && this.done && this.state != 9 && this.mode == 2) {
				this.children = null;
				this.done = false;
				this.counter = 0;
			}
			break;
		}
	}

	public void update() {
		switch (this.kind) {
		case 0:
			switch (state) {
			case 0:
				this.step += 1;
				this.step %= 6;
				break;
			case 9:
				this.step += 1;
				if (this.target == null && this.step > 1) {
					this.target = new Effect(this.group, (byte) 4);
					this.target.counter = 0;
					this.target.x = (this.facing == 1 ? this.x : this.x);
					this.target.y = (this.y - 20);
					this.target.velX = (this.facing == 1 ? -10 : 10);
					this.target.facing = this.facing;
					this.target.updateHitBox();
				}
				if (this.step > 7) {
					setState((byte) 0);
					this.step = 0;
				}
				break;
			case 2:
				if (this.variant != 2) {
					if (this.step < bounceOffsets.length) {
						if (this.variant == 0) {
							this.y += bounceOffsets[this.step];
							this.step += 1;
						} else {
							this.y -= bounceOffsets[(bounceOffsets.length - 1 - this.step)];
							this.step += 1;
						}
					} else {
						this.step = 0;
						setState((byte) 0);
					}
				} else {
					switch (this.step) {
					case 0:
						this.velX = (this.facing == 1 ? -10 : 10);
						this.velY = -35;
						this.step += 1;
						break;
					case 1:
					case 3:
						this.x += this.velX;
						this.y += this.velY;
						this.velY += 5;
						this.step += 1;
						break;
					case 2:
						this.x += this.velX;
						this.y += this.velY;
						this.velY += 5;
						if ((this.velY < 0) && (Math.abs(this.velY) <= 5)) {
							this.step += 1;
						}
						break;
					case 4:
						this.y += this.velY;
						this.velY += 5;
						if (this.children == null) {
							this.children = new Effect[3];
							this.children[0] = new Effect(this.group, (byte) 6);
							this.children[1] = new Effect(this.group, (byte) 5);
							this.children[2] = new Effect(this.group, (byte) 6);
							this.children[0].x = (this.facing == 1 ? this.x - 23 : this.x + 40 - 23);
							this.children[0].y = (this.y - 20);
							this.children[0].velX = -5;
							this.children[0].velY = 10;
							this.children[0].facing = 1;
							this.children[0].updateHitBox();
							this.children[1].x = (this.facing == 1 ? this.x : this.x + 40);
							this.children[1].y = (this.y - 20);
							this.children[1].velX = 0;
							this.children[1].velY = 10;
							this.children[1].facing = 3;
							this.children[1].updateHitBox();
							this.children[2].x = (this.facing == 1 ? this.x : this.x + 40);
							this.children[2].y = (this.y - 20);
							this.children[2].velX = 5;
							this.children[2].velY = 10;
							this.children[2].facing = 0;
							this.children[2].updateHitBox();
						}
						this.step += 1;
						break;
					case 5:
						this.x += this.velX;
						this.y += this.velY;
						this.velY += 5;
						if (this.velY > 35) {
							this.velY = 0;
							this.step = 0;
							setState((byte) 0);
							if (this.facing == 1) {
								setFacing((byte) 0);
							} else {
								setFacing((byte) 1);
							}
						}
					}
				}
				break;
			case 8:
				this.x += this.velX;
				this.y += this.velY;
				break;
			}
			if (this.target != null) {
				this.target.update();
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
				this.step += 1;
				this.step %= 6;
				this.counter += 1;
				break;
			case 1:
				this.step += 1;
				this.step %= 6;
				this.x += this.velX;
				this.counter += 1;
				break;
			case 9:
				switch (this.mode) {
				case 1:
					this.step += 1;
					if (this.step >= 8) {
						this.step = 0;
						this.counter = 0;
						setState((byte) 0);
						this.done = false;
					}
					if (this.step > 1) {
						if (this.facing == 1) {
							setAttackBox(this.x - this.anchorX - 30, this.y - this.anchorY, 30, this.imageHeight);
						} else
							setAttackBox(this.x + this.anchorX, this.y - this.anchorY, 30, this.imageHeight);
					}
					break;
				case 2:
					switch (this.counter) {
					case 0:
						this.step += 1;
						if (this.step >= 8) {
							this.step = 0;
							this.counter += 1;
						}
						break;
					case 1:
						if (this.target == null) {
							this.target = new Effect(this.group, (byte) 12, this.binData);
							this.target.x = MapState.cameraX;
							this.target.y = 0;
							this.target.velY = 20;
							this.target.updateHitBox();
						} else {
							this.step = 0;
							this.counter = 0;
							setState((byte) 0);
						}
					}
					break;
				}
				break;
			case 13:
				switch (this.step) {
				case 1:
				default:
					this.step += 1;
					break;
				case 2:
					this.counter += 1;
					if (this.counter > 5) {
						this.step += 1;
						this.counter = 0;
						this.velX = (this.facing == 1 ? -20 : 20);
					}
					break;
				case 3:
					this.x += this.velX;

					switch (this.facing) {
					case 0:
						if (this.x + 30 > 312) {
							this.step += 1;
							this.x = 272;
							this.velX = 0;
							if (this.target == null) {
								this.target = new Effect(this.group, (byte) 12, this.binData);
								this.target.x = MapState.cameraX;
								this.target.y = 0;
								this.target.velY = 20;
								this.target.updateHitBox();
							}
							GameCanvas.debugMode = true;
						}
						break;
					case 1:
						if (this.x - 30 < 0) {
							this.step += 1;
							this.x = 40;
							this.velX = 0;
							if (this.target == null) {
								this.target = new Effect(this.group, (byte) 12, this.binData);
								this.target.x = MapState.cameraX;
								this.target.y = 0;
								this.target.velY = 20;
								this.target.updateHitBox();
							}
							GameCanvas.debugMode = true;
						}
						break;
					}
					break;
				case 4:
					this.counter += 1;
					if (this.counter > 18) {
						switch (this.facing) {
						case 0:
							this.x = (305 - this.imageWidth + this.anchorX);
							setFacing((byte) 1);
							break;
						case 1:
							this.x = (7 + this.imageWidth - this.anchorX);
							setFacing((byte) 0);
							break;
						}

						setState((byte) 0);
						this.done = false;
						this.counter = 0;
					}
					break;
				}
				break;
			case 8:
				this.x += this.velX;
				this.y += this.velY;
				break;
			}

			if (this.target != null)
				this.target.update();
			break;
		case 2:
			switch (state) {
			case 1:
				this.step += 1;
				this.step %= 6;
				this.x += this.velX;
				this.counter += 1;
				break;
			case 9:
				this.step += 1;
				this.step %= 6;
				switch (this.mode) {
				case 1:
					if ((this.children == null) && (this.counter > 0)) {
						this.children = new Effect[3];
						this.children[0] = new Effect(this.group, (byte) 7, this.binData);
						this.children[1] = new Effect(this.group, (byte) 7, this.binData);
						this.children[2] = new Effect(this.group, (byte) 7, this.binData);
						this.children[0].x = (this.x + 45);
						this.children[0].y = (this.y - 33);
						this.children[0].velX = -5;
						this.children[0].velY = 10;
						this.children[0].facing = 1;
						this.children[0].updateHitBox();
						this.children[0].step = 0;
						this.children[1].x = (this.x + 45);
						this.children[1].y = (this.y - 33);
						this.children[1].velX = 0;
						this.children[1].velY = 10;
						this.children[1].facing = 3;
						this.children[1].updateHitBox();
						this.children[1].step = 1;
						this.children[2].x = (this.x + 45);
						this.children[2].y = (this.y - 33);
						this.children[2].velX = 5;
						this.children[2].velY = 10;
						this.children[2].facing = 0;
						this.children[2].updateHitBox();
						this.children[2].step = 2;
					}
					if (this.counter > 2)
						setState((byte) 1);
					this.counter += 1;
					break;
				case 2:
					if ((this.counter > 0) && (this.counter < 14)) {
						if (this.target == null) {
							this.target = new Effect(this.group, (byte) 7, this.binData);
							this.target.x = (this.x + 45);
							this.target.y = (this.y - 33);
							this.target.velY = 13;
							this.target.updateHitBox();
						}
					}
					if (this.children == null) {
						this.children = new Effect[4];
					}
					for (int i = 0; i < this.children.length; i++) {
						if ((this.children[i] == null) && (this.counter > i * 2 + 13)) {
							this.children[i] = new Effect(this.group, (byte) 8);
							this.children[i].x = (this.x + 33);
							this.children[i].facing = 1;
							this.children[i].updateHitBox();
							this.children[i].step = 0;
							this.children[i].side = this.side;
						}
						if ((i == this.children.length - 1) && (this.children[i] != null)) {
							setState((byte) 1);
						}
					}
					this.counter += 1;
				}
				break;
			case 8:
				this.x += this.velX;
				this.y += this.velY;
				break;
			}

			if (this.target != null)
				this.target.update();
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++)
					if (this.children[i] != null)
						this.children[i].update();
			}
			break;
		case 3:
			switch (state) {
			case 0:
				this.step += 1;
				this.step %= 8;
				this.counter += 1;
				break;
			case 1:
				this.step += 1;
				this.step %= 16;
				if (this.step % 4 == 0) {
					this.x += this.velX;
				}
				this.counter += 1;
				break;
			case 9:
				this.step += 1;
				if (this.step >= 10) {
					this.step = 0;
					this.counter = 0;
					setState((byte) 0);
					this.done = false;
				}
				if (this.step > 1) {
					if (this.facing == 1) {
						setAttackBox(this.x - this.anchorX - 30, this.y - this.anchorY, 30, this.imageHeight);
					} else
						setAttackBox(this.x + this.anchorX, this.y - this.anchorY, 30, this.imageHeight);
				}
				break;
			case 8:
				this.x += this.velX;
				this.y += this.velY;
				break;
			default:
				break;
			case 2:
				this.step += 1;
				if (this.step == dropOffsets.length) {
					setState((byte) 0);
					this.done = false;
					this.counter = 0;
					setFacing(this.facing == 1 ? (byte) 0 : (byte) 1);
				} else {
					this.y += dropOffsets[this.step];
					if (this.step > 3) {
						this.x += (this.facing == 1 ? -9 : 9);
					}
				}
			}
			break;
		case 4:
			switch (state) {
			case 1:
				this.step += 1;
				this.step %= 6;
				this.x += this.velX;
				this.counter += 1;
				break;
			case 9:
				switch (this.mode) {
				case 1:
					switch (this.counter) {
					case 0:
						this.step += 1;
						if (this.step > 9) {
							this.step = 0;
							this.counter += 1;
							this.velX = (this.side == 1 ? -5 : 5);
							if (this.velX > 0)
								setFacing((byte) 0);
							else
								setFacing((byte) 1);
						}
						break;
					case 1:
						this.x += this.velX;
						if (this.target == null) {
							this.target = new Effect(this.group, (byte) 9);
							this.target.x = (this.x + 27);
							this.target.y = (this.y + 17);
							this.target.updateHitBox();
						} else {
							this.target.x = (this.x + 27);
						}
						this.step += 1;
						if (this.step > 20) {
							this.step = 0;
							this.counter = 0;
							this.target = null;
							this.done = false;
							setState((byte) 1);
						}
						break;
					}
					break;
				case 2:
					switch (this.counter) {
					case 0:
						this.step += 1;
						if (this.step > 9) {
							this.step = 0;
							this.counter += 1;
						}
						break;
					case 1:
						if ((this.children == null) && (this.step == 6)) {
							this.children = new Effect[2];
							this.children[0] = new Effect(this.group, (byte) 10, this.binData);
							this.children[1] = new Effect(this.group, (byte) 10, this.binData);
							this.children[0].x = (this.x + 20);
							this.children[0].y = (this.y - 70);
							this.children[0].velX = -10;
							this.children[0].velY = 10;
							this.children[0].setFacing((byte) 1);
							this.children[0].updateHitBox();
							this.children[1].x = (this.x + 85);
							this.children[1].y = (this.y - 70);
							this.children[1].velX = 10;
							this.children[1].velY = 10;
							this.children[1].setFacing((byte) 0);
							this.children[1].updateHitBox();
						}
						this.step += 1;
						if (this.step > 7) {
							this.step = 0;
							this.counter = 0;
							setState((byte) 1);
						}
						break;
					}
					break;
				case 3:
					switch (this.counter) {
					case 0:
						this.step += 1;
						if (this.step > 9) {
							this.step = 0;
							this.counter += 1;
						}
						break;
					case 1:
						if (this.target == null) {
							this.target = new Effect(this.group, (byte) 11, this.binData);
							this.target.x = MapState.cameraX;
							this.target.y = 0;
							this.target.velY = 20;
							this.target.updateHitBox();
						} else {
							this.step = 0;
							this.counter = 0;
							setState((byte) 1);
						}
					}
					break;
				}
				break;
			case 8:
				this.x += this.velX;
				this.y += this.velY;
				break;
			}

			if (this.target != null)
				this.target.update();
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++)
					if (this.children[i] != null)
						this.children[i].update();
			}
			break;
		}
		updateHitBox();
	}

	private void drawAt(int scrollX, int scrollY) {
		int flip = 0;

		switch (this.kind) {
		case 0:
		case 1:
		case 3:
			if (this.facing == 0) {
				flip = 2;
			}
			this.group.updateCurrent(
					this.x - scrollX
							- (this.facing == 0 ? this.group.getCurrentA() - this.group.getCurrentC()
									: this.group.getCurrentC()),
					this.y - scrollY - this.group.getCurrentD(), flip, false);
			break;
		case 2:
			this.group.updateCurrent(this.x - scrollX - this.group.getCurrentC(),
					this.y - scrollY - this.group.getCurrentD(), flip, false);
			break;
		case 4:
			this.group.updateCurrent(this.x - scrollX, this.y - scrollY - this.group.getCurrentD(), flip, false);
		}
	}

	public void updateHitBox() {
		switch (this.kind) {
		case 0:
			if (this.facing == 1) {
				setHitBox(this.x - this.anchorX + 30, this.y - this.anchorY, this.imageWidth - 30, this.imageHeight);
			} else {
				setHitBox(this.x + this.anchorX - this.imageWidth, this.y - this.anchorY, this.imageWidth - 30,
						this.imageHeight);
			}
			break;
		case 1:
			if (this.facing == 1) {
				setHitBox(this.x - this.anchorX + 15, this.y - this.anchorY + 40, this.imageWidth - 30,
						this.imageHeight - 40);
			} else {
				setHitBox(this.x + this.anchorX - this.imageWidth + 15, this.y - this.anchorY + 40,
						this.imageWidth - 30, this.imageHeight - 40);
			}
			break;
		case 2:
			setHitBox(this.x - this.anchorX, this.y - this.anchorY, this.imageWidth, this.imageHeight);
			break;
		case 3:
			if (this.facing == 1) {
				setHitBox(this.x - this.anchorX + 25, this.y - this.anchorY, this.imageWidth - 25,
						this.imageHeight - 15);
			} else {
				setHitBox(this.x + this.anchorX - this.imageWidth, this.y - this.anchorY, this.imageWidth - 25,
						this.imageHeight - 15);
			}
			break;
		case 4:
			setHitBox(this.x - this.anchorX + 30, this.y - this.anchorY, this.imageWidth - 10, this.imageHeight - 30);
		}
	}

	public void resetLimit() {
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

		if ((this.timer <= 0) || (this.timer >= this.timerLimit))
			this.timer = this.timerLimit;
	}

	public void loadSize() {
		switch (this.kind) {
		case 0:
			this.group.selectGroup(90);
			break;
		case 1:
			this.group.selectGroup(33);
			break;
		case 2:
			this.group.selectGroup(10);
			break;
		case 3:
			this.group.selectGroup(79);
			break;
		case 4:
			this.group.selectGroup(54);
			break;
		}

		this.imageWidth = this.group.getCurrentA();
		this.imageHeight = this.group.getCurrentB();
		this.anchorX = this.group.getCurrentC();
		this.anchorY = this.group.getCurrentD();
	}

	public int getKind() {
		return this.kind;
	}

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
