package game;

import javax.microedition.lcdui.Graphics;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.SimpleGroups;

/**
 * A short-lived sub-sprite (shot, blast, falling piece) created by an actor. The creator
 * places it, gives it a velocity and a direction and calls start(); the creator then calls
 * update() and render() every frame and drops it when it leaves the screen or its time is up.
 */
public class Effect extends Sprite {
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
         this.width = this.groups.getCurrentA();
         this.height = this.groups.getCurrentB();
         this.offsetX = this.groups.getCurrentC();
         this.offsetY = this.groups.getCurrentD();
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
         return;
      }

      this.groups.selectGroup(group);
      this.groups.updateCurrent(this.x - cameraX - (this.facing == DIRECTION_RIGHT ? this.groups.getCurrentA() - this.groups.getCurrentC() : this.groups.getCurrentC()), this.y - cameraY - this.groups.getCurrentD(), this.facing == DIRECTION_RIGHT ? 2 : 0, false);
   }

   private void placeHitBox() {
      this.setHitBox(this.x - this.offsetX, this.y - this.offsetY, this.width, this.height);
   }

   /**
    * Group frame that shows this kind at the current frame. The frame numbers of the effect
    * kinds are not known yet (see issue 4 report); until they are, nothing is drawn.
    */
   private int frameGroup() {
      return -1;
   }
}
