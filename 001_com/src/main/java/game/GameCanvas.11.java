/*
 * Draws several screens of the game on a fixed 176 by 208 canvas: a tabbed panel, a sliding
 * banner, a rating and tally panel, and a speech dialog that slides open and pages through wrapped
 * text. Each paint method picks pictures from imageBank by index and then reads
 * imageBank.currentImage, so every draw must come right after its own getImage call. Frame
 * counters such as animPhase, heartFrame, dialogTick, shopScroll and lineIndex advance inside the
 * paint methods themselves, so each call moves its animation one step. Most screens finish by
 * drawing the controller's overlay on top.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.functions.GraphicsUtil;
import com.dralatec.group.SimpleGroups;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends Canvas
  implements Runnable
{
  GameController host;
  public ImageBin ballImage;
  public ImageBin bgLayerFar;
  public ImageBin cloudImage;
  public ImageBin imageBank;
  public ImageBin bulletImage;
  public ImageBin effectBin;
  public ImageBin bombImage;
  public ImageBin cursorImage;
  public ImageBin bossData;
  public ImageBin bossPic;
  public MapState map;
  
  
  public static boolean debugMode;
  public int coinCount;
  private int score2;
  public int age;
  public long elapsedTime2;
  private int animFrame;
  public int score;
  public int cameraY;
  public int hitCount;
  public int energy;
  public int world;
  public int level;
  private Enemy boss;
  public int fatigue;
  private int finalScore;
  private boolean bossDefeated;
  public SimpleGroups effectGroup;
  private int frameIndex;
  private Image bannerImage;
  private boolean animating;
  private boolean animDone;
  private int animPhase;
  private int animFrame2;
  private int animStartX;
  private int animY2;
  private int animOffX;
  private int animOffY;
  private int bubbleCount;
  private byte bestScoreCur;
  private int nameLeft;
  private int nameGap;
  private boolean heartShowing;
  private int heartFrame;
  private int coinX;
  private int shopScroll;
  private int shopSelect;
  private int shopRowH;
  private int shopColW;
  private int dialogTick;
  private int lineIndex;
  private int playerXp;
  private int playerLevel;
  private int lineHeightRemain;
  private boolean frameVisible;
  
  /**
   * With input locked, this draws only the overlay (animFrame 1) or the help screen and returns.
   * Otherwise the panel image is centered at (88,84), and j and i are worked out as its top and
   * left edges so tab content follows the image size. For example, a 120 by 100 image gives j = 34
   * and i = 28.
   */
  private void paintPanel(javax.microedition.lcdui.Graphics graphics)
  {
    if (this.host.inputLocked)
    {
      if (this.animFrame == 1) {
        this.host.overlay.paint(graphics);
      } else {
        this.host.drawHelp(graphics);
      }
      return;
    }
    int j;
    int i;
    this.host.setBackground();
    this.imageBank.getImage(8);
    graphics.drawImage(this.imageBank.currentImage, 88, 84, 3);
    // Anchor 3 centers the image, so half its height back from 84 is its top edge.
    j = 84 - (this.imageBank.currentImage.getHeight() >> 1);
    i = 88 - (this.imageBank.currentImage.getWidth() >> 1);
    this.host.drawSideMarkers(21, j + 17);
    // frameIndex picks the tab: a title image from index 98 to 101, anchored horizontally centered
    // at the top (17), then that tab's content. Any other value draws only the frame below.
    switch (this.frameIndex)
    {
    case 0: 
      this.imageBank.getImage(98);
      graphics.drawImage(this.imageBank.currentImage, 88, j + 17, 17);
      drawCoins(graphics, i + 27, j + 40);
      break;
    case 1: 
      this.imageBank.getImage(101);
      graphics.drawImage(this.imageBank.currentImage, 88, j + 17, 17);
      drawMenu(graphics, 88, j + 40);
      break;
    case 2: 
      this.imageBank.getImage(100);
      graphics.drawImage(this.imageBank.currentImage, 88, j + 17, 17);
      drawTextPanel(graphics, 21, 27);
      break;
    case 3: 
      this.imageBank.getImage(99);
      graphics.drawImage(this.imageBank.currentImage, 88, j + 17, 17);
      drawItemList(graphics, 43, 119);
      break;
    }
    // Only the menu tab gets drawOverlay. drawFrame always runs last so it sits above the tab
    // content.
    if (this.frameIndex == 1) {
      this.host.overlay.drawOverlay(graphics);
    }
    this.host.overlay.drawFrame(graphics);
  }
  
  /**
   * paramInt picks banner image 111 or 112, and any other value keeps the previous bannerImage.
   * animPhase then steps a state machine: slide in, a short shake, a hold, and slide out, one step
   * per call.
   */
  private void paintAnimation(javax.microedition.lcdui.Graphics graphics, int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      this.imageBank.getImage(111);
      this.bannerImage = this.imageBank.currentImage;
      break;
    case 1: 
      this.imageBank.getImage(112);
      this.bannerImage = this.imageBank.currentImage;
      break;
    }
    switch (this.animPhase)
    {
    case 0: 
      // animFrame2 runs 0 to 3, so integer division moves the banner left by 0, 66, 132 and 198
      // pixels from animStartX.
      paintSprite(graphics, this.animStartX - 198 * this.animFrame2 / 3, this.animY2, this.bannerImage, this.animOffX, this.animOffY, false);
      this.animFrame2 += 1;
      if (this.animFrame2 > 3)
      {
        this.animFrame2 = 0;
        this.animPhase += 1;
      }
      break;
    case 1: 
      // Phases 1, 2 and 4 last one frame each and shift the inner image by -12, then +5, which
      // makes the shake.
      paintSprite(graphics, 93, this.animY2, this.bannerImage, this.animOffX - 12, this.animOffY, false);
      this.animPhase += 1;
      break;
    case 2: 
    case 4: 
      paintSprite(graphics, 88, this.animY2, this.bannerImage, this.animOffX + 5, this.animOffY, false);
      this.animPhase += 1;
      break;
    // The hold lasts five calls, while animFrame2 runs 0 to 4.
    case 3: 
      paintSprite(graphics, 88, this.animY2, this.bannerImage, this.animOffX, this.animOffY, false);
      this.animFrame2 += 1;
      if (this.animFrame2 > 4)
      {
        this.animFrame2 = 0;
        this.animPhase += 1;
      }
      break;
    case 5: 
      // The slide out starts at x 88 and steps through 88, 16, -56 and -128, leaving the screen.
      paintSprite(graphics, 88 - 216 * this.animFrame2 / 3, this.animY2, this.bannerImage, this.animOffX + 5, this.animOffY, false);
      this.animFrame2 += 1;
      if (this.animFrame2 > 3)
      {
        // Resetting both counters lets the next run start from phase 0. animating false and
        // animDone true report that the run has finished.
        this.animPhase = 0;
        this.animFrame2 = 0;
        this.animating = false;
        this.animDone = true;
        if (this.map.loaded) {
          if (this.world == 0) {
            if ((this.level == 0) && (!this.map.visited[0])) {}
          }
        }
        // Only banner 0 calls clearCache on the image bank when it ends.
        if ((paramInt == 0) && (this.imageBank != null)) {
          this.imageBank.clearCache();
        }
      }
      break;
    }
  }
  
  /**
   * Draws panel 89 centered at (88,104) and icon 113, then effect group 59 - bestScoreCur, so
   * ratings 0 to 3 map to groups 59 down to 56. updateRating must have set bestScoreCur first.
   */
  private void paintStatus(javax.microedition.lcdui.Graphics graphics)
  {
    this.imageBank.getImage(89);
    graphics.drawImage(this.imageBank.currentImage, 88, 104, 3);
    int j = 104 - (this.imageBank.currentImage.getHeight() >> 1);
    int i = 88 - (this.imageBank.currentImage.getWidth() >> 1);
    this.imageBank.getImage(113);
    graphics.drawImage(this.imageBank.currentImage, i + 30, 104, 3);
    this.effectGroup.selectGroup(59 - this.bestScoreCur);
    this.effectGroup.updateCurrent(i + 65, j + 28, 0, false);
    this.host.overlay.drawOverlay(graphics);
  }
  
  /**
   * Rows are j = 20 pixels apart and offset from the panel's top-left by nameLeft and nameGap.
   * Each row draws label 82 + i, then a number placed after the label width plus a 5 pixel gap:
   * score2 on row 0 and coinCount on row 1.
   */
  private void paintBars(javax.microedition.lcdui.Graphics graphics, int paramInt)
  {
    int j = 20;
    this.imageBank.getImage(89);
    graphics.drawImage(this.imageBank.currentImage, 88, 104, 3);
    int k = 104 - (this.imageBank.currentImage.getHeight() >> 1);
    int m = 88 - (this.imageBank.currentImage.getWidth() >> 1);
    for (int i = 0; i < 2; i++)
    {
      this.imageBank.getImage(82 + i);
      graphics.drawImage(this.imageBank.currentImage, m + this.nameLeft, k + this.nameGap + j * i, 20);
      // paramInt is reused as the number's x offset from the row start.
      paramInt = this.imageBank.currentImage.getWidth() + 5;
      switch (i)
      {
      case 2: 
        this.imageBank.getImage(86);
        graphics.drawImage(this.imageBank.currentImage, m + 55 + this.nameLeft, k + this.nameGap + j * i, 20);
        paramInt += 48;
        break;
      case 3: 
        this.imageBank.getImage(86);
        graphics.drawImage(this.imageBank.currentImage, m + 41 + this.nameLeft, k + this.nameGap + j * i, 20);
        paramInt += 48;
      }
      this.imageBank.getImage(63);
      switch (i)
      {
      case 0: 
        drawNumber(graphics, this.imageBank.currentImage, this.score2, m + this.nameLeft + paramInt, k + this.nameGap + j * i + 3, true);
        break;
      case 1: 
        drawNumber(graphics, this.imageBank.currentImage, this.coinCount, m + this.nameLeft + paramInt, k + this.nameGap + j * i + 3, true);
        break;
      case 2: 
        drawNumber(graphics, this.imageBank.currentImage, this.finalScore, m + this.nameLeft + paramInt, k + this.nameGap + j * i + 4, true);
        break;
      case 3: 
        drawNumber(graphics, this.imageBank.currentImage, this.fatigue, m + this.nameLeft + paramInt, k + this.nameGap + j * i + 4, true);
      }
    }
    // While heartShowing is set, frames 45 to 49 play one per call. After the fifth frame the
    // heart hides, bubbleCount rises by one and updateTimers runs once.
    if (this.heartShowing)
    {
      this.imageBank.getImage(45 + this.heartFrame);
      graphics.drawImage(this.imageBank.currentImage, m + this.nameLeft + 80, k + this.nameGap + j * 1 - 5, 3);
      this.heartFrame += 1;
      if (this.heartFrame > 4)
      {
        this.heartFrame = 0;
        this.heartShowing = false;
        this.bubbleCount += 1;
        updateTimers();
      }
    }
    this.host.overlay.drawOverlay(graphics);
  }
  
  /**
   * Every part is anchored horizontally centered at the top (17), so paramInt1 is the center x.
   * The base image 87 goes 20 pixels below paramInt2, image 6 goes at paramInt2, and the given
   * image goes on the base shifted by (paramInt3, paramInt4).
   */
  private void paintSprite(javax.microedition.lcdui.Graphics graphics, int paramInt1, int paramInt2, javax.microedition.lcdui.Image paramImage, int paramInt3, int paramInt4, boolean paramBoolean)
  {
    this.imageBank.getImage(87);
    graphics.drawImage(this.imageBank.currentImage, paramInt1, paramInt2 + 20, 17);
    this.imageBank.getImage(6);
    graphics.drawImage(this.imageBank.currentImage, paramInt1, paramInt2, 17);
    graphics.drawImage(paramImage, paramInt1 + paramInt3, paramInt2 + 20 + paramInt4, 17);
  }
  
  /**
   * Sums three parts, each scaled to 1000: score2 out of 20000, age out of 200, and a 1000 bonus
   * when coinX is not positive. The sum is divided by 30. Example: score2 10000 gives 500, age 100
   * gives 500, coinX 0 gives 1000, and 2000/30 = 66, which is rating 2. A full 3000 gives 100.
   */
  private void updateRating()
  {
    int i = (this.score2 * 1000 / 20000 + this.age * 1000 / 200 + (this.coinX > 0 ? 0 : 1000)) / 30;
    if (i >= 80) {
      this.bestScoreCur = ((byte)3);
    } else if (i >= 60) {
      this.bestScoreCur = ((byte)2);
    } else if (i >= 20) {
      this.bestScoreCur = ((byte)1);
    } else {
      this.bestScoreCur = ((byte)0);
    }
  }
  
  /**
   * Rolls 0 to 4 set up type 76 at (paramInt1, paramInt2), rolls 5 to 19 set up type 75, and any
   * other roll does nothing. An existing boss is changed only while its spawned flag is false.
   */
  private void spawnEffect(int paramInt1, int paramInt2)
  {
    int i = randomPercent();
    if ((i >= 0) && (i < 5)) {
      if (this.boss != null)
      {
        if (!this.boss.spawned)
        {
          this.boss.setType(76);
          this.boss.x = paramInt1;
          this.boss.y = paramInt2;
          this.boss.state = 0;
          // updateSize runs after setType and before setBounds reads width, height and offsets.
          // The bounds' top-left is the position minus the offsets.
          this.boss.updateSize();
          this.boss.setBounds(this.boss.x - this.boss.offsetX, this.boss.y - this.boss.offsetY, this.boss.width, this.boss.height);
          this.boss.spawned = true;
        }
      }
      else
      {
        // With no boss yet, a new Enemy gets the same setup.
        this.boss = new Enemy();
        this.boss.setType(76);
        this.boss.x = paramInt1;
        this.boss.y = paramInt2;
        this.boss.state = 0;
        this.boss.updateSize();
        this.boss.setBounds(this.boss.x - this.boss.offsetX, this.boss.y - this.boss.offsetY, this.boss.width, this.boss.height);
      }
    }
    else if ((i >= 5) && (i < 20)) {
      if (this.boss != null)
      {
        if (!this.boss.spawned)
        {
          this.boss.setType(75);
          this.boss.x = paramInt1;
          this.boss.y = paramInt2;
          this.boss.state = 0;
          this.boss.updateSize();
          this.boss.setBounds(this.boss.x - this.boss.offsetX, this.boss.y - this.boss.offsetY, this.boss.width, this.boss.height);
          this.boss.spawned = true;
        }
      }
      else
      {
        this.boss = new Enemy();
        this.boss.setType(75);
        this.boss.x = paramInt1;
        this.boss.y = paramInt2;
        this.boss.state = 0;
        this.boss.updateSize();
        this.boss.setBounds(this.boss.x - this.boss.offsetX, this.boss.y - this.boss.offsetY, this.boss.width, this.boss.height);
      }
    }
  }
  
  /**
   * Levels outside 1 to 255 draw nothing, so 0 skips the fill.
   */
  private void paintOverlay(javax.microedition.lcdui.Graphics graphics, int paramInt)
  {
    if ((paramInt < 1) || (paramInt > 255)) {
      return;
    }
    fillScreen(graphics, paramInt, 7847675);
  }
  
  /**
   * Repeats the 1 to 255 guard, then passes paramInt1 with the colour paramInt2 to
   * GraphicsUtil.fillRect over the whole 176 by 208 area.
   */
  private void fillScreen(javax.microedition.lcdui.Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if ((paramInt1 < 1) || (paramInt1 > 255)) {
      return;
    }
    GraphicsUtil.fillRect(0, 0, 176, 208, paramInt2, paramInt1);
  }
  
  /**
   * The first letter picks the speaker: x is 0, s is 1 and b is 2. substring(2) drops that letter
   * and the character after it. Text with any other first letter draws nothing, but dialogTick
   * still advances.
   */
  private void paintDialog(javax.microedition.lcdui.Graphics graphics, String text)
  {
    if (text.startsWith("x"))
    {
      paintSpeaker(graphics, 0);
      paintText(graphics, text.substring(2));
    }
    else if (text.startsWith("s"))
    {
      paintSpeaker(graphics, 1);
      paintText(graphics, text.substring(2));
    }
    else if (text.startsWith("b"))
    {
      paintSpeaker(graphics, 2);
      paintText(graphics, text.substring(2));
    }
    // dialogTick cycles 0 to 3, and paintSpeaker shows the second half of image 1 only on tick 2,
    // so it changes one frame in four.
    this.dialogTick += 1;
    this.dialogTick %= 4;
  }
  
  /**
   * shopScroll is how far the box has slid down, and the strip above it is filled white
   * (16777215). Image 2 is drawn at the left edge and again through drawRotatedImage anchored
   * top-right at x 176. The speaker number sets where image 3 is placed.
   */
  private void paintSpeaker(javax.microedition.lcdui.Graphics graphics, int paramInt)
  {
    if (this.shopScroll > 0)
    {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 176, this.shopScroll);
    }
    this.imageBank.getImage(2);
    graphics.drawImage(this.imageBank.currentImage, 0, this.shopScroll, 20);
    GameScreen.drawRotatedImage(this.imageBank.currentImage, 176, this.shopScroll, 24, 2);
    switch (paramInt)
    {
    case 0: 
      this.imageBank.getImage(3);
      graphics.drawImage(this.imageBank.currentImage, this.shopRowH, this.shopScroll + this.shopColW, 20);
      this.imageBank.getImage(1);
      if (this.dialogTick == 2) {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 128, this.shopScroll, this.imageBank.currentImage.getWidth() >> 1, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      } else {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 128, this.shopScroll, 0, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      }
      break;
    case 1: 
      this.imageBank.getImage(3);
      GameScreen.drawRotatedImage(this.imageBank.currentImage, 176 - this.shopRowH, this.shopScroll + this.shopColW, 24, 2);
      this.imageBank.getImage(1);
      if (this.dialogTick == 2) {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 35, this.shopScroll, this.imageBank.currentImage.getWidth() >> 1, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      } else {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 35, this.shopScroll, 0, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      }
      break;
    case 2: 
      this.imageBank.getImage(3);
      graphics.drawImage(this.imageBank.currentImage, 88, this.shopScroll + this.shopColW + 9, 24);
      GameScreen.drawRotatedImage(this.imageBank.currentImage, 88, this.shopScroll + this.shopColW + 9, 20, 2);
      graphics.drawImage(this.imageBank.currentImage, 27, this.shopScroll + this.shopColW - 3, 24);
      graphics.drawImage(this.imageBank.currentImage, 32, this.shopScroll + this.shopColW + 2, 20);
      GameScreen.drawRotatedImage(this.imageBank.currentImage, 144, this.shopScroll + this.shopColW + 2, 24, 2);
      GameScreen.drawRotatedImage(this.imageBank.currentImage, 149, this.shopScroll + this.shopColW - 3, 20, 2);
      this.imageBank.getImage(1);
      if (this.dialogTick == 2) {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 128, this.shopScroll, this.imageBank.currentImage.getWidth() >> 1, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      } else {
        GameScreen.drawClippedImage(this.imageBank.currentImage, 128, this.shopScroll, 0, 0, this.imageBank.currentImage.getWidth() >> 1, this.imageBank.currentImage.getHeight());
      }
      break;
    }
    // shopScroll moves by shopSelect each frame and is clamped between 0 and three line heights
    // (fontHeight + 2 each). Reaching either limit zeroes shopSelect, which stops the motion. With
    // fontHeight 12 the limit is 42.
    this.shopScroll += this.shopSelect;
    if (this.shopScroll > (GameScreen.fontHeight + 2) * 3)
    {
      this.shopScroll = ((GameScreen.fontHeight + 2) * 3);
      this.shopSelect = 0;
    }
    else if (this.shopScroll < 0)
    {
      this.shopScroll = 0;
      this.shopSelect = 0;
    }
  }
  
  /**
   * Text is wrapped to 176 pixels. Multi-line text is clipped to the open box, at most three lines
   * plus 2 pixels. Lines lineIndex-1 through lineIndex+2 are drawn at playerLevel +
   * (fontHeight+2)*i, and line lineIndex-1 is drawn only while lineHeightRemain is below one line
   * height.
   */
  private void paintText(javax.microedition.lcdui.Graphics graphics, String paramString)
  {
    String[] arrayOfString = GameController.wrapText(paramString, ' ', 176);
    graphics.setColor(0);
    graphics.setFont(GameScreen.defaultFont);
    int i;
    if (arrayOfString.length > 1)
    {
      if (this.shopScroll > GameScreen.fontHeight * 3 + 2) {
        graphics.setClip(0, 0, 176, GameScreen.fontHeight * 3 + 2);
      } else {
        graphics.setClip(0, 0, 176, this.shopScroll);
      }
      for (i = 0; i < arrayOfString.length; i++) {
        if ((i >= this.lineIndex - 1) && ((i != this.lineIndex - 1) || (this.lineHeightRemain < GameScreen.fontHeight + 2)))
        {
          if (i > this.lineIndex + 3 - 1) {
            break;
          }
          graphics.drawString(arrayOfString[i], this.playerXp, this.playerLevel + (GameScreen.fontHeight + 2) * i, 20);
        }
      }
    }
    else
    {
      // A single line is drawn at the top-left with no clip and no paging offset.
      graphics.drawString(arrayOfString[0], 0, 0, 20);
    }
    // The full-screen clip is restored so later drawing is not cut to the box.
    graphics.setClip(0, 0, 176, 208);
    // key 53 pages the text forward by three lines
    switch (GameScreen.previousKey)
    {
    case 53: 
      // Paging is ignored while the box is still sliding, that is while shopSelect is not zero.
      if (this.shopSelect != 0) {
        return;
      }
      this.lineIndex += 3;
      // The second test alone decides this, since lineIndex >= length also makes the first test
      // true. Example with 7 lines: lineIndex goes 0 to 3 to 6 and scrolls each time, then 9
      // reaches the end. At the end frameVisible is set, and unless bossDefeated is set the text
      // rewinds to its first line.
      if ((this.lineIndex + 2 >= arrayOfString.length) && (this.lineIndex >= arrayOfString.length))
      {
        if (!this.bossDefeated)
        {
          this.playerLevel = 0;
          this.lineIndex = 0;
        }
        this.frameVisible = true;
      }
      else
      {
        // Moves the text up three line heights so the new lineIndex lines up with the top of the
        // box.
        this.playerLevel -= (GameScreen.fontHeight + 2) * 3;
      }
      break;
    }
  }
}
