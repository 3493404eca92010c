/*
 * Draws and animates one on-stage object whose integer kind selects its behaviour. Kinds 0 to 19
 * are animated through the shared sprite groups. Kinds 71 to 77 and 80 to 83 are drawn from static
 * images that loadImages caches. Kinds 90 to 93 are effect animations. update advances frame, y
 * and the hit or attack box, render paints the current frame and any attached score popup, and
 * updateSize supplies the width and anchor that update uses for the hit box. loadImages and
 * setView must have run before render or updateSize touch the cached images or groups.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.SimpleGroups;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends Sprite {
   /**
    * Chooses the branch taken in render, update, updateSize and getScoreValue; kinds outside the
    * listed cases fall through most switches untouched.
    */
   private int kind;
   private static ImageBin picArchive;
   /**
    * Six images filled once by loadImages; kinds 75 and 77 share index 4.
    */
   private static Image[] fixedImages;
   private Image currentImage;
   /**
    * Eight images indexed directly by frame for kinds 80 to 83, so update must keep frame within 0
    * to 7 for these kinds.
    */
   private static Image[] bodyImages;
   /**
    * When set, kinds 80 to 83 run frames up to 7 instead of up to 3.
    */
   public boolean extended;
   /** Selects alternate image set A for the first body images */
   public static boolean useSetA = false;
   /** Selects alternate image set B for the first body images */
   public static boolean useSetB = false;
   /**
    * Read only by kind 92, in both update and render.
    */
   private int phase = 0;
   private int points;
   /**
    * Three effects created by kind 92 in phase 0 at frame 1, then updated and drawn on the
    * following frames.
    */
   public Effect[] parts;
   /**
    * Drawn and aged by render, which drops it once its own frame counter passes 10.
    */
   public ScorePopup popup;
   /** Still in play: cleared once collected or destroyed. */
   public boolean alive = true;
   /** Boss placed on the stage (created once). */
   public boolean spawned;
   /** Times this object has been hit; items can be collected once it is above 0. */
   public int hitCount;

   /**
    * Render enemy graphics including active effects and any visible popup.
    *
    * @param g        graphics context to paint
    * @param cameraX  horizontal camera offset
    * @param cameraY  vertical camera offset
    */
   public void render(Graphics g, int cameraX, int cameraY) {
      // World coordinates become screen coordinates by subtracting the camera; group-drawn kinds
      // also subtract the group's anchor.
      if (!this.isEffectType()) {
         if (this.isWalker()) {
            // Frame 0 is never drawn for these kinds, and update does not advance it from 0, so
            // their animation starts only when frame is set to 1 elsewhere.
            if (this.playing && this.frame > 0) {
               groups.selectGroup(75 + this.kind);
               // The group is 75 plus kind, for example group 78 for kind 3, matching the group
               // that updateSize measures.
               groups.updateCurrent(this.x - cameraX - groups.getAnchorX(), this.y - cameraY - groups.getAnchorY(), 0, false);
            }
         } else {
            switch (this.kind) {
               // Kinds not listed here leave currentImage as it was from an earlier call.
               case 71:
                  this.currentImage = fixedImages[0];
                  break;
               case 72:
                  this.currentImage = fixedImages[1];
                  break;
               case 73:
                  this.currentImage = fixedImages[2];
                  break;
               case 74:
                  this.currentImage = fixedImages[3];
                  break;
               case 75:
               case 77:
                  this.currentImage = fixedImages[4];
                  break;
               case 76:
                  this.currentImage = fixedImages[5];
                  break;
               case 80:
               case 81:
               case 82:
               case 83:
                  // The frame index is used directly; update keeps it in 0 to 3, or in 4 to 7 when
                  // extended.
                  this.currentImage = bodyImages[this.frame];
            }

            if (this.playing) {
               // Bottom-centre anchoring matches updateSize, which sets offsetX to half the width
               // and offsetY to the full height.
               g.drawImage(this.currentImage, this.x - cameraX, this.y - cameraY, Graphics.BOTTOM | Graphics.HCENTER);
            }
         }
      } else if (this.playing) {
         // Frames 0 and 1 draw groups 95 and 96 for every effect kind; only kinds 90 and 92 draw
         // anything from frame 2 onward.
         if (this.frame < 2) {
            groups.selectGroup(95 + this.frame);
            groups.updateCurrent(this.x - cameraX - groups.getAnchorX(), this.y - cameraY - groups.getAnchorY(), 0, false);
         } else {
            switch (this.kind) {
               case 90:
                  groups.selectGroup(95 + this.frame);
                  groups.updateCurrent(this.x - cameraX - groups.getAnchorX(), this.y - cameraY - groups.getAnchorY(), 0, false);
                  break;
               // In phase 0, frame 2 draws group 97 and frames 3 and 4 fall back to group 96,
               // while the effects spawned by update are drawn over it.
               case 92:
                  switch (this.phase) {
                     case 0:
                        if (this.frame == 2) {
                           groups.selectGroup(95 + this.frame);
                           groups.updateCurrent(this.x - cameraX - groups.getAnchorX(), this.y - cameraY - groups.getAnchorY(), 0, false);
                        } else {
                           groups.selectGroup(96);
                           groups.updateCurrent(this.x - cameraX - groups.getAnchorX(), this.y - cameraY - groups.getAnchorY(), 0, false);
                        }

                        // parts is null until update reaches frame 1 in phase 0, hence the guard.
                        if (this.parts != null) {
                           for (int i = 0; i < this.parts.length; ++i) {
                              this.parts[i].render(g, cameraX, cameraY);
                           }
                        }
                        break;
                     case 1:
                        // Frames 2 to 4 pick archive images 14 to 16, and frame 5 picks 17, drawn
                        // 13 pixels right of and 30 pixels above the object.
                        picArchive.getImage(14 + this.frame - 2);
                        g.drawImage(picArchive.currentImage, this.x - cameraX + 13, this.y - cameraY - 30, this.frame - 2 > 3 ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.VCENTER | Graphics.HCENTER);
                        break;
                     case 2:
                        // Frames 2 to 4 pick images 18 to 20; frame 5 maps to offset -1 and so
                        // picks image 17.
                        picArchive.getImage(18 + (this.frame < 5 ? this.frame - 2 : -1));
                        g.drawImage(picArchive.currentImage, this.x - cameraX + 13, this.y - cameraY - 30, this.frame - 2 > 3 ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.VCENTER | Graphics.HCENTER);
                        // An overlay from images 6 to 9 is drawn at the same point, centred, on
                        // top of the first image.
                        picArchive.getImage(6 + this.frame - 2);
                        g.drawImage(picArchive.currentImage, this.x - cameraX + 13, this.y - cameraY - 30, Graphics.VCENTER | Graphics.HCENTER);
                  }
            }
         }
      }

      if (this.popup != null) {
         this.popup.render(g, cameraX, cameraY);
         // ScorePopup.render increments its frame on each call, so a popup is drawn on 11
         // consecutive renders, frames 0 to 10, before being released.
         if (this.popup.frame > 10) {
            this.popup = null;
         }
      }

   }

   /**
    * Update enemy logic for the current animation frame and state.
    */
   public void update() {
      // Each branch advances frame by one per call until its sequence ends, after which frame
      // stays put or playing is cleared.
      switch (this.kind) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 77:
            // The sequence runs from frame 1 to frame 8: frames 2 and 3 lift y by 10 and 5, frames
            // 5, 6 and 7 drop it by 5, 10 and 10, so the object ends 10 pixels below where it
            // started. Frame 0 and frames from 8 on make no change.
            switch (this.frame) {
               case 1:
               case 4:
                  ++this.frame;
                  break;
               case 2:
                  this.y -= 10;
                  ++this.frame;
                  break;
               case 3:
                  this.y -= 5;
                  ++this.frame;
                  break;
               case 5:
                  this.y += 5;
                  ++this.frame;
                  break;
               case 6:
               case 7:
                  this.y += 10;
                  ++this.frame;
            }

            // The hit box is rebuilt from the moved y every tick; width and the offsets must
            // already come from updateSize.
            this.setHitBox(this.x - this.offsetX, this.y - this.offsetY, this.width, this.height);
            break;
         case 75:
         case 76:
            // Unlike the sequence above, this one starts at frame 0 and stops at 6; it rises 15
            // and falls 15, so y ends where it began.
            switch (this.frame) {
               case 0:
               case 3:
                  ++this.frame;
                  break;
               case 1:
                  this.y -= 10;
                  ++this.frame;
                  break;
               case 2:
                  this.y -= 5;
                  ++this.frame;
                  break;
               case 4:
                  this.y += 5;
                  ++this.frame;
                  break;
               case 5:
                  this.y += 10;
                  ++this.frame;
            }

            this.setHitBox(this.x - this.offsetX, this.y - this.offsetY, this.width, this.height);
            break;
         case 80:
         case 81:
         case 82:
         case 83:
            // Frames advance only while the inherited state equals 6.
            if (this.state == 6) {
               ++this.frame;
               // The extended run stops after frame 7 and rests on frame 4; the short run stops
               // after frame 3 and rests on frame 0, so bodyImages is never indexed past 7.
               if (this.extended) {
                  if (this.frame > 7) {
                     this.playing = false;
                     this.frame = 4;
                  }
               } else if (this.frame > 3) {
                  this.playing = false;
                  this.frame = 0;
               }
            }
            break;
         case 90:
         case 91:
            // Plays frames 0 to 3, then clears playing on the next call once frame reaches 3.
            if (this.frame < 3) {
               ++this.frame;
            } else {
               this.playing = false;
            }
            break;
         case 92:
            // Frames 0 to 4 do work and frame 5 clears playing, so render can still see frame 5
            // once.
            if (this.frame < 5) {
               if (this.phase == 0) {
                  if (this.frame == 1) {
                     // All three effects start at 13 pixels right of and 13 above the object,
                     // rising at -10 with horizontal speeds of -5, 0 and 5 to fan out. Each frame
                     // field is set after start().
                     this.parts = new Effect[3];
                     this.parts[0] = new Effect(groups, (byte)14, picArchive);
                     this.parts[1] = new Effect(groups, (byte)13, picArchive);
                     this.parts[2] = new Effect(groups, (byte)14, picArchive);
                     this.parts[0].x = this.x + 13;
                     this.parts[0].y = this.y - 13;
                     this.parts[0].velX = -5;
                     this.parts[0].velY = -10;
                     this.parts[0].variant = 1;
                     this.parts[0].start();
                     this.parts[0].frame = 0;
                     this.parts[1].x = this.x + 13;
                     this.parts[1].y = this.y - 13;
                     this.parts[1].velX = 0;
                     this.parts[1].velY = -10;
                     this.parts[1].variant = 3;
                     this.parts[1].start();
                     this.parts[1].frame = 1;
                     this.parts[2].x = this.x + 13;
                     this.parts[2].y = this.y - 13;
                     this.parts[2].velX = 5;
                     this.parts[2].velY = -10;
                     this.parts[2].variant = 0;
                     this.parts[2].start();
                     this.parts[2].frame = 2;
                  } else {
                     // Reached on frames 2 to 4, after frame 1 has filled parts; entering phase 0
                     // after frame 1 would find parts still null.
                     for (int i = 0; i < this.parts.length; ++i) {
                        this.parts[i].update();
                     }
                  }
               } else {
                  // In other phases the 60 by 60 attack box spans x-30 to x+30 and y-60 to y, so
                  // it sits centred above the object and is refreshed on each of frames 0 to 4.
                  this.setAttackBox(this.x - 30, this.y - 30 - 30, 60, 60);
               }

               ++this.frame;
            } else {
               this.playing = false;
            }
      }

   }

   /**
    * Attach a score popup with given spawn offsets and orientation.
    *
    * @param spawnX    x position to spawn popup
    * @param spawnY    y position to spawn popup
    * @param xOffset   horizontal offset to apply
    * @param yOffset   vertical offset to apply
    * @param flipped   true if popup should face left
    */
   public void spawnPopup(int spawnX, int spawnY, int xOffset, int yOffset, boolean flipped) {
      this.popup = new ScorePopup(spawnX, spawnY, xOffset, yOffset, flipped);
      // The shown value comes from getScoreValue, not from the points field.
      this.popup.setValue(this.getScoreValue());
   }

   /**
    * Update width, height, and anchor values based on the enemy kind.
    */
   public void updateSize() {
      // Effect kinds are all measured from group 95, the group drawn at frame 0.
      if (this.isEffectType()) {
         groups.selectGroup(95);
         this.width = groups.getFrameWidth();
         this.height = groups.getFrameHeight();
         this.offsetX = groups.getAnchorX();
         this.offsetY = groups.getAnchorY();
      } else if (this.isWalker()) {
         groups.selectGroup(75 + this.kind);
         this.width = groups.getFrameWidth();
         this.height = groups.getFrameHeight();
         this.offsetX = groups.getAnchorX();
         this.offsetY = groups.getAnchorY();
      } else {
         // Fixed sizes apply to the statically drawn kinds; kinds outside these cases keep their
         // old width and height but still get new offsets.
         switch (this.kind) {
            case 71:
               this.width = 15;
               this.height = 17;
               break;
            case 72:
               this.width = 14;
               this.height = 17;
               break;
            case 73:
               this.width = 19;
               this.height = 19;
               break;
            case 74:
               this.width = 22;
               this.height = 15;
               break;
            case 75:
            case 77:
               this.width = 19;
               this.height = 17;
               break;
            case 76:
               this.width = 25;
               this.height = 25;
               break;
            case 80:
            case 81:
            case 82:
            case 83:
               this.width = 24;
               this.height = 24;
         }

         // Bottom-centre anchor, for example kind 73 with width 19 gives offsetX 9 and offsetY 19,
         // so the hit box from update spans x-9 to x+10 and y-19 to y.
         this.offsetX = this.width >> 1;
         this.offsetY = this.height;
      }

   }

   /**
    * Determine whether this enemy uses the staged body images.
    *
    * @return true for kinds 80 to 83
    */
   public boolean usesBodyImages() {
      switch (this.kind) {
         case 80:
         case 81:
         case 82:
         case 83:
            return true;
         default:
            return false;
      }
   }

   /**
    * Check if this enemy uses the effect sprite groups.
    *
    * @return true for kinds 90 to 93
    */
   public boolean isEffectType() {
      switch (this.kind) {
         case 90:
         case 91:
         case 92:
         case 93:
            return true;
         default:
            return false;
      }
   }

   /**
    * Evaluate whether the current enemy type is animated through the sprite groups.
    *
    * @return true for kinds 0 to 19
    */
   public boolean isWalker() {
      switch (this.kind) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            return true;
         default:
            return false;
      }
   }

   /**
    * Load shared enemy artwork from the binary archive, honoring the alternate image set flags.
    */
   public static void loadImages() {
      try {
         picArchive = new ImageBin("enemy_pic_01", 47, 0);
         picArchive.closeStream();
         // A new archive is opened on every call, but fixedImages is filled only while it is null,
         // that is on the first call or after releaseImages.
         if (fixedImages == null) {
            fixedImages = new Image[6];
            fixedImages[0] = picArchive.getImage(31);
            fixedImages[1] = picArchive.getImage(32);
            fixedImages[2] = picArchive.getImage(33);
            fixedImages[3] = picArchive.getImage(34);
            fixedImages[4] = picArchive.getImage(35);
            fixedImages[5] = picArchive.getImage(36);
         }

         // Entries 0 to 3 come from images 39 to 42 with byte argument 6 then 7 for set A, or 8
         // then 9 for set B; entries 4 to 7 always come from images 43 to 46 without it. Set A
         // wins when both flags are set.
         if (bodyImages == null) {
            bodyImages = new Image[8];

            for(int t = 0; t < bodyImages.length; ++t) {
               if (t < 4) {
                  if (useSetA) {
                     if (t == 0) {
                        bodyImages[t] = picArchive.getImage(39 + t, (byte)6);
                     } else {
                        bodyImages[t] = picArchive.getImage(39 + t, (byte)7);
                     }
                  } else if (useSetB) {
                     if (t == 0) {
                        bodyImages[t] = picArchive.getImage(39 + t, (byte)8);
                     } else {
                        bodyImages[t] = picArchive.getImage(39 + t, (byte)9);
                     }
                  } else {
                     bodyImages[t] = picArchive.getImage(39 + t);
                  }
               } else {
                  bodyImages[t] = picArchive.getImage(39 + t);
               }
            }
         } else {
            // On a reload only entries 0 to 3 are replaced when a set flag is on, and entries 4 to
            // 7 are kept.
            int i;
            if (useSetA) {
               for(i = 0; i < 4; ++i) {
                  if (i == 0) {
                     bodyImages[i] = picArchive.getImage(39 + i, (byte)6);
                  } else {
                     bodyImages[i] = picArchive.getImage(39 + i, (byte)7);
                  }
               }
            } else if (useSetB) {
               for(i = 0; i < 4; ++i) {
                  if (i == 0) {
                     bodyImages[i] = picArchive.getImage(39 + i, (byte)8);
                  } else {
                     bodyImages[i] = picArchive.getImage(39 + i, (byte)9);
                  }
               }
            } else {
               // With neither flag set all eight entries are reloaded, which restores the default
               // first four after a set was used.
               for(i = 0; i < bodyImages.length; ++i) {
                  bodyImages[i] = picArchive.getImage(39 + i);
               }
            }
         }

         // Runs only after every needed image has been copied into the static arrays.
         picArchive.clearCache();
      } catch (Exception exception) {
         // Failures are printed and swallowed, so callers cannot tell whether the arrays were
         // filled.
         exception.printStackTrace();
      }

   }

   /**
    * Lookup score contribution by enemy type.
    *
    * @return point value for current kind, 0 for non-scoring variants
    */
   public int getScoreValue() {
      Object marker = null;
      // While GameCanvas.checkEntry9() returns true every kind scores 0.
      if (GameCanvas.checkEntry9()) {
         return 0;
      } else {
         int score;
         // Kinds 0 to 9 give 1000, 10 to 19 give 2000, and 71 to 74 give 100, 200, 400 and 600;
         // all other kinds, including 75 to 77, 80 to 83 and the effect kinds, give 0.
         switch (this.kind) {
            case 0:
               score = 1000;
               break;
            case 1:
               score = 1000;
               break;
            case 2:
               score = 1000;
               break;
            case 3:
               score = 1000;
               break;
            case 4:
               score = 1000;
               break;
            case 5:
               score = 1000;
               break;
            case 6:
               score = 1000;
               break;
            case 7:
               score = 1000;
               break;
            case 8:
               score = 1000;
               break;
            case 9:
               score = 1000;
               break;
            case 10:
               score = 2000;
               break;
            case 11:
               score = 2000;
               break;
            case 12:
               score = 2000;
               break;
            case 13:
               score = 2000;
               break;
            case 14:
               score = 2000;
               break;
            case 15:
               score = 2000;
               break;
            case 16:
               score = 2000;
               break;
            case 17:
               score = 2000;
               break;
            case 18:
               score = 2000;
               break;
            case 19:
               score = 2000;
               break;
            case 71:
               score = 100;
               break;
            case 72:
               score = 200;
               break;
            case 73:
               score = 400;
               break;
            case 74:
               score = 600;
               break;
            default:
               score = 0;
         }

         return score;
      }
   }

   /**
    * Retrieve the configured enemy type identifier.
    *
    * @return current kind constant
    */
   public int getType() {
      return this.kind;
   }

   /**
    * Assign the enemy type, controlling sprite groups and animation rules.
    *
    * @param type  enemy kind
    */
   public void setType(int type) {
      this.kind = type;
   }

   /**
    * Switch the animation phase used by kind 92.
    *
    * @param newPhase phase number
    */
   public void setPhase(int newPhase) {
      Object marker = null;
      // The phase stays unchanged while GameCanvas.checkEntry9() returns true.
      if (GameCanvas.checkEntry9()) {
         return;
      }

      this.phase = newPhase;
   }

   /**
    * Provide access to the sprite groups driving animations for this enemy.
    *
    * @param view  shared groups reference used by the renderer
    */
   public void setView(SimpleGroups view) {
      Object marker = null;
      // The groups reference also stays unchanged under that condition, so render and updateSize
      // keep using the previous one.
      if (GameCanvas.checkEntry9()) {
         return;
      }

      groups = view;
   }

   /**
    * Get the stored points value.
    *
    * @return stored points
    */
   public int getPoints() {
      // This value is stored separately and is not read by getScoreValue or spawnPopup.
      return this.points;
   }

   /**
    * Set the stored points value.
    *
    * @param points new points value
    */
   public void setPoints(int points) {
      this.points = points;
   }

   /**
    * Free cached enemy art to reclaim memory between stages.
    */
   public static void releaseImages() {
      // Clearing both arrays makes the next loadImages rebuild all of them; picArchive itself is
      // kept.
      fixedImages = null;
      bodyImages = null;
   }
}
