/*
 * A state-driven sprite. draw maps the inherited state, spriteKind, frame and timer, plus flags
 * such as crouching, sliding and shooting, to an animation group in the shared SimpleGroups. It
 * then renders that group mirrored by facing. update moves the actor and steps its frame for each
 * state, and refills energy. In the attack state, kinds 3 and 4 spawn child Effect projectiles.
 * update advances these children, and draw drops any that leave the visible area. Once every child
 * is gone, draw releases the array and may clear running. selectGroup must always come before
 * drawSprite, because drawSprite reads the anchor and frame width of whichever group is current.
 */
package game;

import javax.microedition.lcdui.Graphics;

import com.dralatec.group.SimpleGroups;

public class Actor extends Sprite {
   /**
    * Chooses the animation groups. Kind 0 is special-cased: it has a 4-frame cycle in state
    * STATE_ACTIVE and takes its size from group 5.
    */
   public byte spriteKind;
   /**
    * Child projectiles. Attack-state kinds 3 and 4 create this array, sized from
    * GameCanvas.difficulty. It is null when there are none.
    */
   public Effect[] subSprites;
   /**
    * Recomputed only by draw while subSprites is non-null. When subSprites is null it keeps its
    * last value, so the cleanup at the end of draw can still run.
    */
   public boolean childrenDone;
   /**
    * One-shot overlay: draw renders group 53 over the body once, then clears the flag.
    */
   public boolean flashPending = false;
   public boolean stunned = false;
   public boolean crouching = false;
   public boolean sliding = false;
   public boolean dead = false;
   public boolean shooting = false;
   public boolean grounded;
   public boolean active;
   /**
    * State 12 ends once frame exceeds this.
    */
   public int maxFrames;
   public int firstStandX;
   /**
    * Loses one point per update in state 11 and gains one per update while holding is false, up to
    * 28. In state 11 with holding false, the loss and gain cancel out, so the drain only makes
    * progress while holding is set.
    */
   private int energy;
   /** Hit points (two per heart) and their maximum. */
   public int health;
   /**
    * damage clamps health at 0 and heal clamps it at this value.
    */
   public int maxHealth;
   /** Frames spent in the current state; reset by the canvas on state changes. */
   public int stateTimer;
   /** Frames since the last hit taken. */
   public int hitTimer;
   /** Step of the player's scripted (intro/exit) animation. */
   public int phase;
   public int jumpSpeed;
   public int moveSpeedX;
   /** x where the current run started, and the slide length it earns. */
   public int runStartX;
   public int slideLength;
   public boolean airborne;
   public boolean standing;
   public boolean onWall;
   public boolean wallJumped;
   public boolean sideJump;
   public boolean climbJump;
   public boolean climbing;
   public boolean dashing;
   public boolean dashUsed;
   public boolean diving;
   public boolean attacking;
   public boolean mounted;
   public boolean jumpHeld;
   public boolean jumpLocked;
   public boolean hurt;
   public boolean hurtActive;
   public boolean hurtPending;
   public boolean invincible;
   public boolean safe;
   public boolean locked;
   public boolean blocked;
   public boolean controllable;
   public boolean canFire;
   private final byte maxEnergy = 20;

   /**
    * The groups instance is shared with child Effects, which are created from it. Call setKind and
    * then loadFrameData before drawing.
    */
   public Actor(SimpleGroups groups) {
      this.groups = groups;
   }

   /**
    * If a state has no case below, draw returns immediately, so nothing is drawn and no child is
    * culled or rendered.
    */
   public void draw(Graphics graphics, int cameraX, int cameraY) {
      switch(this.state) {
      case 0:
         this.groups.selectGroup(this.spriteKind);
         break;
      case STATE_ACTIVE:
         // Kind 0 uses groups 6 to 9. Kind k above 0 starts at 6 + (k-1)*6 + 4. For example, kind
         // 2 at frame 3 gives 6 + 10 + 3 = 19.
         this.groups.selectGroup(6 + (this.spriteKind > 0?(this.spriteKind - 1) * 6 + 4:0) + this.frame);
         break;
      case 2:
         // The crouch and slide groups depend only on whether kind is 0.
         if(this.crouching) {
            if(this.spriteKind == 0) {
               this.groups.selectGroup(68);
            } else {
               this.groups.selectGroup(70);
            }
         } else if(this.sliding) {
            if(this.spriteKind == 0) {
               this.groups.selectGroup(69);
            } else {
               this.groups.selectGroup(71);
            }
         } else if(this.shooting) {
            if(this.spriteKind == 2) {
               this.groups.selectGroup(139);
            } else {
               this.groups.selectGroup(140);
            }
         } else {
            // State 3 uses 40 + kind*2, so the two groups for a kind sit next to each other; kind
            // 1 gets 42 and 43.
            this.groups.selectGroup(41 + this.spriteKind * 2);
         }
         break;
      case 3:
      case 99:
         this.groups.selectGroup(40 + this.spriteKind * 2);
         // The body is drawn here and the overlay group 52 is drawn by the common call below. Both
         // happen when repeat is false, or when repeat is true and shooting is set; otherwise only
         // the body is drawn.
         if(!this.repeat) {
            this.drawSprite(cameraX, cameraY);
            this.groups.selectGroup(52);
         } else if(this.shooting) {
            this.drawSprite(cameraX, cameraY);
            this.groups.selectGroup(52);
         }
         break;
      case 4:
         // frame % 6 cycles six groups; update advances frame only while velX is non-zero.
         if(this.spriteKind == 0) {
            this.groups.selectGroup(55 + this.frame % 6);
         } else {
            this.groups.selectGroup(61 + this.frame % 6);
         }
         break;
      case 5:
         this.groups.selectGroup(41 + this.spriteKind * 2);
         break;
      case 6:
         // For kind 1, frames 0 and 1 show 75 and 77, and from frame 2 onward the even and odd
         // frames alternate between 76 and 77.
         if(this.frame < 2) {
            if(this.frame % 2 == 0) {
               this.groups.selectGroup(72 + this.spriteKind * 3);
            } else {
               this.groups.selectGroup(74 + this.spriteKind * 3);
            }
         } else if(this.frame % 2 == 0) {
            this.groups.selectGroup(73 + this.spriteKind * 3);
         } else {
            this.groups.selectGroup(74 + this.spriteKind * 3);
         }
         break;
      case 7:
         // When timer is outside 1 to 4, no group is selected, so the group left selected earlier
         // is drawn again.
         switch(this.timer) {
         case 1:
            this.groups.selectGroup(90);
            break;
         case 2:
            this.groups.selectGroup(91);
            break;
         case 3:
            this.groups.selectGroup(92);
            break;
         case 4:
            this.groups.selectGroup(this.spriteKind);
            this.drawSprite(cameraX, cameraY);
            // Timer value 4 draws the kind's base group first and then overlays group 93.
            this.groups.selectGroup(93);
         }
         break;
      case STATE_DEAD:
         this.groups.selectGroup(73 + this.spriteKind * 3);
         break;
      case STATE_ATTACK:
         // Kinds other than 2, 3 and 4 select nothing here, so the previously selected group is
         // drawn.
         switch(this.spriteKind) {
         case 2:
            if(this.frame == 1) {
               this.groups.selectGroup(94);
            } else {
               this.groups.selectGroup(95);
               // Frames 2 and 3 layer an extra group (96 or 97) on top of 95; frame 1 shows 94
               // alone.
               if(this.frame == 2) {
                  this.drawSprite(cameraX, cameraY);
                  this.groups.selectGroup(96);
               } else if(this.frame == 3) {
                  this.drawSprite(cameraX, cameraY);
                  this.groups.selectGroup(97);
               }
            }
            break;
         case 3:
            if(this.frame == 1) {
               this.groups.selectGroup(98);
            } else {
               this.groups.selectGroup(99);
            }
            break;
         case 4:
            if(this.frame == 1) {
               this.groups.selectGroup(101);
            } else {
               this.groups.selectGroup(102);
            }
         }
         break;
      case 10:
         // frame / 2 % 2 switches every two frames: frames 0 and 1 pick the first group, frames 2
         // and 3 the second.
         this.groups.selectGroup(122 + this.spriteKind * 2 + this.frame / 2 % 2);
         break;
      case 11:
         switch(this.spriteKind) {
         case 1:
            this.groups.selectGroup(134 + this.frame / 2 % 2);
            break;
         case 3:
            this.groups.selectGroup(136 + this.frame / 2 % 2);
         }
         break;
      case 12:
         // Three consecutive groups per kind, cycled by frame % 3.
         this.groups.selectGroup(104 + this.spriteKind * 3 + this.frame % 3);
         break;
      default:
         return;
      }

      this.drawSprite(cameraX, cameraY);
      // The overlay is drawn at the same position as the body, using the anchor of group 53.
      if(this.flashPending) {
         this.groups.selectGroup(53);
         this.drawSprite(cameraX, cameraY);
         this.flashPending = false;
      }

      // Each child is culled only along the side it is moving toward: past 176 to the right of
      // cameraX for right-facing children, or left of cameraX for left-facing ones. Any child more
      // than 208 below cameraY is also culled.
      if(this.subSprites != null) {
         int index;
         for(index = 0; index < this.subSprites.length; ++index) {
            if(this.subSprites[index] != null) {
               // Drop child sprites that have left the screen
               switch(this.subSprites[index].facing) {
               case DIRECTION_RIGHT:
                  // A child facing any other direction is never culled horizontally.
                  if(this.subSprites[index].x - this.subSprites[index].offsetX - cameraX > 176) {
                     this.subSprites[index] = null;
                  }
                  break;
               case DIRECTION_LEFT:
                  if(this.subSprites[index].x + this.subSprites[index].offsetX - cameraX < 0) {
                     this.subSprites[index] = null;
                  }
                  break;
               default:
                  break;
               }

               if(this.subSprites[index] != null && this.subSprites[index].y - this.subSprites[index].offsetY - cameraY > 208) {
                  this.subSprites[index] = null;
               }

               if(this.subSprites[index] != null) {
                  this.subSprites[index].render(graphics, cameraX, cameraY);
               }
            }
         }

         // childrenDone becomes true only when every slot is empty after culling.
         this.childrenDone = true;

         for(index = 0; index < this.subSprites.length; ++index) {
            if(this.subSprites[index] != null) {
               this.childrenDone = false;
               break;
            }
         }
      }

      // The array is kept during STATE_ATTACK. Otherwise update would allocate a fresh one and
      // spawn every slot whose frame test already passes a second time.
      if(this.childrenDone && this.state != STATE_ATTACK) {
         this.subSprites = null;
         // running is cleared when repeat is set, in state 2, or in state 5 when pinned is false.
         if(this.repeat) {
            this.running = false;
         } else if(this.state == 2) {
            this.running = false;
         } else if(this.state == 5 && !this.pinned) {
            this.running = false;
         }
      }

   }

   /**
    * The inherited velocities are added to x and y only in the states that move. After the
    * per-state step come, in order, the energy refill, the flashing countdown and the child
    * updates.
    */
   public void update() {
      switch(this.state) {
      case STATE_ACTIVE:
         ++this.frame;
         // This matches draw: kind 0 has four walk groups and every other kind has six.
         this.frame %= this.spriteKind == 0?4:6;
         this.x += this.velX;
         this.y += this.velY;
         break;
      case 2:
         // Horizontal motion stops while grounded, but vertical motion still applies.
         if(!this.grounded) {
            this.x += this.velX;
         }

         this.y += this.velY;
         if(this.shooting) {
            if(this.facing == DIRECTION_RIGHT) {
               // The box is 5 high and as wide as the frame. Facing right it starts at x -
               // offsetX; facing left it ends at x + offsetX.
               this.setAttackBox(this.x - this.offsetX, this.y, this.width, 5);
            } else {
               this.setAttackBox(this.x + this.offsetX - this.width, this.y, this.width, 5);
            }
         }
         break;
      case 3:
      case 99:
         ++this.frame;
         break;
      case 4:
         this.x += this.velX;
         this.y += this.velY;
         if(this.velX != 0) {
            ++this.frame;
            this.frame %= 6;
         }
         break;
      case 5:
         this.x += this.velX;
         this.y += this.velY;
         ++this.frame;
         break;
      case 6:
         ++this.frame;
         break;
      case STATE_DEAD:
         // Frame is held at 0, so the dead group in draw never animates.
         this.frame = 0;
         this.x += this.velX;
         this.y += this.velY;
         break;
      case STATE_ATTACK:
         ++this.frame;
         switch(this.spriteKind) {
         case 2:
            // The hit box exists only on frames 2 to 4. At frame 5 the state changes and no box is
            // set.
            if(this.frame > 4) {
               if(this.repeat) {
                  this.setState((byte)0);
                  this.running = false;
               } else {
                  this.setState((byte)5);
               }
            }

            if(this.frame > 1 && this.frame <= 4) {
               if(this.facing == DIRECTION_RIGHT) {
                  // The box is 20 by 40, spanning 43 to 3 above y, with its far edge 55 from the
                  // frame's back edge on either side.
                  this.setAttackBox(this.x - this.offsetX + 55 - 20, this.y - 43, 20, 40);
               } else {
                  this.setAttackBox(this.x + this.offsetX - 55, this.y - 43, 20, 40);
               }
            }
            break;
         case 3:
            // Releases one projectile every second frame
            if(this.frame > 1 && this.frame <= GameCanvas.difficulty[3] * 2 + 4) {
               // For example, with difficulty[3] = 2 there are 3 slots; slot i fires once frame >
               // 2i + 1, which is frames 2, 4 and 6. The window ends at frame 8, and frame 9 ends
               // the state.
               if(this.subSprites == null) {
                  this.subSprites = new Effect[GameCanvas.difficulty[3] + 1];
               }

               for(int index = 0; index < this.subSprites.length; ++index) {
                  if(this.subSprites[index] == null && this.frame > index * 2 + 1) {
                     // Inside case 3 spriteKind is 3, so this always creates effect type 3; case 4
                     // below always creates type 2.
                     this.subSprites[index] = new Effect(this.groups, this.spriteKind == 4?(byte)2:(byte)3);
                     // The child starts at the leading edge of the actor's frame, 30 above y,
                     // moving at 10 in x toward facing, with velY of -10.
                     this.subSprites[index].x = this.facing == DIRECTION_RIGHT?this.x - this.offsetX + this.width:this.x + this.offsetX - this.width;
                     this.subSprites[index].y = this.y - 30;
                     if(this.facing == DIRECTION_RIGHT) {
                        this.subSprites[index].facing = DIRECTION_RIGHT;
                        this.subSprites[index].velX = 10;
                     } else {
                        this.subSprites[index].facing = DIRECTION_LEFT;
                        this.subSprites[index].velX = -10;
                     }

                     this.subSprites[index].velY = -10;
                     this.subSprites[index].start();
                  }
               }
            } else if(this.frame > GameCanvas.difficulty[3] * 2 + 4) {
               if(this.repeat) {
                  this.setState((byte)0);
               } else {
                  this.setState((byte)5);
               }
            }
            break;
         case 4:
            // Same spawning pattern as kind 3, but the count and window come from difficulty[1].
            if(this.frame > 1 && this.frame <= GameCanvas.difficulty[1] * 2 + 4) {
               if(this.subSprites == null) {
                  this.subSprites = new Effect[GameCanvas.difficulty[1] + 1];
               }

               for(int index = 0; index < this.subSprites.length; ++index) {
                  if(this.subSprites[index] == null && this.frame > index * 2 + 1) {
                     this.subSprites[index] = new Effect(this.groups, this.spriteKind == 4?(byte)2:(byte)3);
                     this.subSprites[index].x = this.facing == DIRECTION_RIGHT?this.x - this.offsetX + this.width:this.x + this.offsetX - this.width;
                     this.subSprites[index].y = this.y - 30;
                     if(this.facing == DIRECTION_RIGHT) {
                        this.subSprites[index].facing = DIRECTION_RIGHT;
                        this.subSprites[index].velX = 10;
                     } else {
                        this.subSprites[index].facing = DIRECTION_LEFT;
                        this.subSprites[index].velX = -10;
                     }

                     this.subSprites[index].velY = -10;
                     this.subSprites[index].start();
                  }
               }
            } else if(this.frame > GameCanvas.difficulty[1] * 2 + 4) {
               if(this.repeat) {
                  this.setState((byte)0);
               } else {
                  this.setState((byte)5);
               }
            }
         }
         break;
      case 10:
         ++this.frame;
         this.frame %= 4;
         break;
      case 11:
         System.out.println("x === " + this.x);
         System.out.println("vx === " + this.velX);
         this.x += this.velX;
         ++this.frame;
         this.frame %= 4;
         // Running out ends the state: the actor goes to state 5, holding is released and finished
         // is set.
         --this.energy;
         if(this.energy <= 0) {
            this.setState((byte)5);
            this.holding = false;
            this.finished = true;
         }

         ++this.timer;
         break;
      case 12:
         this.x += this.velX;
         this.y += this.velY;
         ++this.frame;
         // A timed one-shot: after frame exceeds maxFrames the actor returns to state 0 and active
         // is cleared.
         if(this.frame > this.maxFrames) {
            this.setState((byte)0);
            this.active = false;
         }
      }

      // Energy recovers while not held
      if(!this.holding && this.energy < 28) {
         // This caps only the refill; setEnergy can still store larger values.
         ++this.energy;
      }

      // timer is shared with states 7 and 11. In state 11 it rises twice per update while
      // flashing, so the flash ends sooner there.
      if(this.flashing) {
         ++this.timer;
         if(this.timer > 20) {
            this.flashing = false;
         }
      }

      if(this.subSprites != null) {
         for(int index = 0; index < this.subSprites.length; ++index) {
            if(this.subSprites[index] != null) {
               this.subSprites[index].update();
               // Children without keepAlive are released once their timer passes 5.
               if(!this.subSprites[index].keepAlive && this.subSprites[index].timer > 5) {
                  this.subSprites[index] = null;
               }
            }
         }
      }

   }

   // Draws the selected frame at the actor's position, mirrored by direction (reversed while sliding)
   private void drawSprite(int cameraX, int cameraY) {
      // The body ignores transform here. With no mirroring the anchor is measured from the left
      // edge; when mirrored it is measured from frameWidth - anchorX, which keeps the anchor point
      // at x either way. While sliding, the facing used for mirroring is reversed.
      int transform = 0;
      if(this.sliding) {
         if(this.facing == DIRECTION_RIGHT) {
            transform = 2;
         }

         this.groups.updateCurrent(this.x - cameraX - (this.facing == DIRECTION_LEFT?this.groups.getAnchorX():this.groups.getFrameWidth() - this.groups.getAnchorX()), this.y - cameraY - this.groups.getAnchorY(), transform, false);
      } else {
         if(this.facing == DIRECTION_LEFT) {
            transform = 2;
         }

         this.groups.updateCurrent(this.x - cameraX - (this.facing == DIRECTION_RIGHT?this.groups.getAnchorX():this.groups.getFrameWidth() - this.groups.getAnchorX()), this.y - cameraY - this.groups.getAnchorY(), transform, false);
      }

   }

   /**
    * This does not refresh the size or anchor; call loadFrameData after changing the kind.
    */
   public void setKind(byte kind) {
      this.spriteKind = kind;
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Kind 0 takes its size from group 5 and other kinds from the group numbered like the kind. The
    * group stays selected afterward.
    */
   public void loadFrameData() {
      switch(this.spriteKind) {
      case 0:
         this.groups.selectGroup(5);
         break;
      default:
         this.groups.selectGroup(this.spriteKind);
      }

      this.width = this.groups.getFrameWidth();
      this.height = this.groups.getFrameHeight();
      this.offsetX = this.groups.getAnchorX();
      this.offsetY = this.groups.getAnchorY();
   }

   /** Takes damage; with no health left the actor enters STATE_DEAD. */
   public void damage(int amount) {
      // Every call that leaves health at or below 0 calls setState(STATE_DEAD), even if the actor
      // is already dead.
      this.health -= amount;
      if(this.health <= 0) {
         this.health = 0;
         this.setState(STATE_DEAD);
      }
   }

   /** Restores health, up to maxHealth. */
   public void heal(int amount) {
      // For example, health 5 with maxHealth 6 healed by 2 becomes 7 and is clamped to 6.
      this.health += amount;
      if(this.health > this.maxHealth) {
         this.health = this.maxHealth;
      }
   }

   public int getEnergy() {
      return this.energy;
   }

   /**
    * The value is stored without any clamp.
    */
   public void setEnergy(int value) {
      this.energy = value;
   }
}
