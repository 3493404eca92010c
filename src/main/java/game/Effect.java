package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.SimpleGroups;

/**
 * A short-lived sub-sprite (shot, blast, falling piece) created by an actor. The creator
 * places it, gives it a velocity and a direction and calls start(); the creator then calls
 * update() and render() every frame and drops it when it leaves the screen or its time is up.
 */
public class Effect extends Sprite {
   /**
    * Group of each kind in its creator's SimpleGroups (kind 12 is drawn from its ImageBin):
    * 0, 1 enemy throws of ActorSprite kinds 59 and 61; 2, 3 player shots of spriteKinds 4 and 3;
    * 4-11 StageActor kinds 0, 2 and 4; 13, 14 Enemy pieces. All are groups that no code selects.
    */
   private static final short[] GROUPS = {124, 154, 103, 100, 83, 84, 85, 7, 8, 47, 48, 49, -1, 128, 129};
   /** What the effect is; fixed by the creator. */
   public byte kind;
   /** Sub-type chosen by the creator (Enemy pieces). */
   public int variant;
   /** Drawn (and able to hit) while set; cleared once off screen or spent. */
   public boolean visible;
   /** Survives past the creator's short time limit. */
   public boolean keepAlive;
   /** Image archive of the creator, for kinds drawn from images. */
   private ImageBin images;

   public Effect(SimpleGroups groups, byte kind) {
      this.groups = groups;
      this.kind = kind;
   }

   public Effect(SimpleGroups groups, byte kind, ImageBin images) {
      this(groups, kind);
      this.images = images;
   }

   /** Takes the frame size, places the body box and shows the effect. */
   public void start() {
      int group = this.frameGroup();
      if(group >= 0) {
         this.groups.selectGroup(group);
         this.width = this.groups.getFrameWidth();
         this.height = this.groups.getFrameHeight();
         this.offsetX = this.groups.getAnchorX();
         this.offsetY = this.groups.getAnchorY();
      } else if(this.picture() != null) {
         this.width = this.images.currentImage.getWidth();
         this.height = this.images.currentImage.getHeight();
      }

      this.timer = 0;
      this.visible = true;
      this.placeHitBox();
   }

   public void update() {
      this.x += this.velX;
      this.y += this.velY;
      ++this.frame;
      ++this.timer;
      this.placeHitBox();
   }

   public void render(Graphics g, int cameraX, int cameraY) {
      if(!this.visible) {
         return;
      }

      int group = this.frameGroup();
      if(group < 0) {
         if(this.picture() != null) {
            g.drawImage(this.images.currentImage, this.x - cameraX, this.y - cameraY, Graphics.TOP | Graphics.LEFT);
         }
         return;
      }

      this.groups.selectGroup(group);
      this.groups.updateCurrent(this.x - cameraX - (this.facing == DIRECTION_LEFT ? this.groups.getFrameWidth() - this.groups.getAnchorX() : this.groups.getAnchorX()), this.y - cameraY - this.groups.getAnchorY(), this.facing == DIRECTION_LEFT ? 2 : 0, false);
   }

   private void placeHitBox() {
      this.setHitBox(this.x - this.offsetX, this.y - this.offsetY, this.width, this.height);
   }

   /** Group that shows this kind, or -1 for a kind drawn from the image archive. */
   private int frameGroup() {
      return this.kind >= 0 && this.kind < GROUPS.length ? GROUPS[this.kind] : -1;
   }

   /** Image of kind 12 from the creator's archive (its first entry), or null when there is none. */
   private Image picture() {
      return this.kind == 12 && this.images != null ? this.images.getImage(0) : null;
   }
}
