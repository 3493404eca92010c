package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.SimpleGroups;
import com.dralatec.pub.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScorePopup {
   public int drawX;
   public int drawY;
   private int value;
   public int anchorX;
   public int anchorY;
   private int startY;
   private int spreadX;
   private int offsetX;
   private int offsetY;
   private int angle = 270;
   public int frame;
   private boolean faceLeft;
   public static ImageBin effectArchive;
   public static SimpleGroups painter;

   public ScorePopup() {
   }

   /**
    * Create a floating score popup at a world position; its anchor is kept on the screen.
    *
    * @param worldX        world x coordinate where the popup starts
    * @param worldY        world y coordinate where the popup starts
    * @param startCameraX  horizontal camera offset when the popup starts
    * @param startCameraY  vertical camera offset when the popup starts
    * @param mirrored      true when popup should arc left
    */
   public ScorePopup(int worldX, int worldY, int startCameraX, int startCameraY, boolean mirrored) {
      this.drawX = worldX - 20;
      this.drawY = worldY - 60;
      this.anchorX = worldX - startCameraX;
      this.anchorY = worldY - startCameraY - 50;
      this.startY = this.anchorY;
      if (mirrored) {
         this.spreadX = this.anchorX - 40;
      } else {
         this.spreadX = 176 - this.anchorX - 40;
      }

      this.faceLeft = mirrored;
   }

   /**
    * Move the popup along its vertical arc and scrolling numbers column.
    */
   public void move() {
      this.drawY -= 5;
      if (this.frame > 0 && this.frame < 7) {
         if (this.faceLeft) {
            this.angle -= 15;
         } else {
            this.angle += 15;
         }

         this.offsetX = GameScreen.sine(GameScreen.normalizeAngle(this.angle)) * this.spreadX / 1000;
         this.offsetY = GameScreen.cosine(GameScreen.normalizeAngle(this.angle)) * this.startY / 1000;
      }

   }

   /**
    * Draw the score digits and arc label, animating through all frames.
    *
    * @param g        graphics context
    * @param cameraX  horizontal camera offset
    * @param cameraY  vertical camera offset
    */
   public void render(Graphics g, int cameraX, int cameraY) {
      this.move();
      if (this.frame < 6 && this.value > 0) {
         if (this.frame < 3) {
            effectArchive.getImage(37);
            this.drawNumber(g, effectArchive.currentImage, this.value, this.drawX - cameraX, this.drawY - cameraY, true);
         } else {
            effectArchive.getImage(38);
            this.drawNumber(g, effectArchive.currentImage, this.value, this.drawX + 12 - cameraX, this.drawY - cameraY, true);
         }
      }

      if (this.frame == 0) {
         effectArchive.getImage(26);
         g.drawImage(effectArchive.currentImage, this.anchorX, this.anchorY, Graphics.TOP | Graphics.HCENTER);
      } else if (this.frame > 0 && this.frame < 7) {
         if (this.frame < 3) {
            painter.selectGroup(98 + this.frame - 1);
         } else {
            painter.selectGroup(100 + (this.frame - 3) % 2);
         }

         if (this.faceLeft) {
            painter.updateCurrent(this.anchorX + this.offsetX, Math.abs(this.offsetY), 2, false);
         } else {
            painter.updateCurrent(this.anchorX + this.offsetX, Math.abs(this.offsetY), 0, false);
         }
      } else if (this.frame == 7) {
         painter.selectGroup(100);
         if (this.faceLeft) {
            painter.updateCurrent(40, 0, 2, false);
         } else {
            painter.updateCurrent(136, 0, 0, false);
         }
      } else {
         effectArchive.getImage(28 + this.frame - 8);
         g.drawImage(effectArchive.currentImage, this.anchorX + this.offsetX, Math.abs(this.offsetY), Graphics.TOP | Graphics.LEFT);
      }

      ++this.frame;
   }

   /**
    * Draw a numeric value by slicing digits from the popup font sprite sheet.
    *
    * @param g       graphics context
    * @param sheet   font spritesheet image with digits 0-9 followed by a prefix glyph
    * @param number  number to draw
    * @param x       origin x coordinate
    * @param y       origin y coordinate
    * @param forward true to draw digits left-to-right, false for mirrored order
    */
   private void drawNumber(Graphics g, Image sheet, int number, int x, int y, boolean forward) {
      String digits = String.valueOf(number);
      int glyphWidth = sheet.getWidth() / 11;
      int glyphHeight = sheet.getHeight();
      int stride = glyphWidth + 1;
      GameScreen.drawClippedImage(sheet, x, y, 10 * glyphWidth, 0, glyphWidth, glyphHeight);

      for(int i = 0; i < digits.length(); ++i) {
         if (forward) {
            GameScreen.drawClippedImage(sheet, x + stride * (i + 1), y, Integer.valueOf(digits.substring(i, i + 1)).intValue() * glyphWidth, 0, glyphWidth, glyphHeight);
         } else {
            GameScreen.drawClippedImage(sheet, x - stride * (i + 1), y, Integer.valueOf(digits.substring(digits.length() - 1 - i, digits.length() - i)).intValue() * glyphWidth, 0, glyphWidth, glyphHeight);
         }
      }

   }

   /**
    * Set the numeric value for this popup.
    *
    * @param val  value to display
    */
   public void setValue(int val) {
      this.value = val;
   }
}
