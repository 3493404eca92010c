/*
 * Runs the per-frame world logic for a tile-based side-scroller. The player, enemies and other
 * objects move over the tile grid in map.tiles. Movement helpers adjust sprite velocities against
 * wall, solid and slope tiles before positions are applied. The visibility passes flag which
 * enemies and objects overlap the 176x208 view, and the collision pass then acts only on flagged
 * enemies. Several helpers write map.tileX and map.tileY as scratch values, so those fields hold
 * whatever the last lookup left there.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.LayerGroup;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.SoundPlayer;
import com.dralatec.pub.TextResource;
import javax.microedition.lcdui.Canvas;

/**
 * Canvas that holds the world state and implements Runnable; the game loop is not among the
 * methods here.
 */
public class GameCanvas
  extends Canvas
  implements Runnable
{
  GameController host;
  public int score;
  private boolean showPauseMenu;
  private Actor player;
  /**
   * Enemy sprites, indexed in step with map.visibleEnemies and with the stored spawn coordinates
   * in enemyXs and enemyYs.
   */
  private ActorSprite[] enemies;
  private int[] enemyXs;
  private int[] enemyYs;
  /**
   * Non-enemy objects; entry i matches map.visibleObjects[i], so this array needs at least
   * map.objectCount entries.
   */
  private Enemy[] bullets;
  public LayerGroup mainGroup;
  public ImageBin backgroundImage;
  public ImageBin backdropImage;
  public ImageBin buttonImage;
  public ImageBin backgroundData;
  public ImageBin cloudImage;
  public ImageBin imageBank;
  public ImageBin backgroundImages;
  public ImageBin bulletImage;
  public ImageBin effectBin;
  public ImageBin bombImage;
  public ImageBin cursorImage;
  public ImageBin bossData;
  public TextResource endMusic;
  public SoundPlayer dialogPub;
  public SoundPlayer bgmClip;
  public SoundPlayer hudPub;
  public MapState map;
  public boolean active;
  public boolean allUnlocked;
  public static boolean debugMode;
  /**
   * While stompEffectActive is set, hitX and hitY hold the position where the player bounced off
   * an enemy, and animStep2 restarts at 0 for that effect.
   */
  private boolean stompEffectActive;
  private int hitX;
  private int hitY;
  private int animStep2;
  public int frameCount;
  public int airborne;
  public int coinCount;
  private int score2;
  public int age;
  public long startTime;
  public long elapsedTime;
  public long elapsedTime2;
  public int timeLeft;
  public int cameraY;
  public int cameraX;
  public int world;
  public int level;
  /**
   * Indices 0, 1 and 3 are read in handleEnemyCollisions: index 0 picks the kind given to hit
   * enemies, and indices 1 and 3 set how many sub-sprite slots are tested.
   */
  public static byte[] difficulty;
  
  // Stops horizontal motion at wall tiles (99) and lands the sprite on the first solid tile below it.
  private void snapToGround(Sprite s)
  {
    // footCol is the column of the sprite's leading edge after this frame's horizontal move; which
    // side counts as leading depends on direction.
    int footCol;
    if (s.direction == 0)
    {
      int sideCol = (s.x - s.offsetX + s.velX) / this.map.tileWidth;
      footCol = (s.x - s.offsetX + s.velX + s.width) / this.map.tileWidth;
    }
    else
    {
      int sideCol = (s.x + s.offsetX + s.velX) / this.map.tileWidth;
      footCol = (s.x + s.offsetX + s.velX - s.width) / this.map.tileWidth;
    }
    int footRow = s.y / this.map.tileHeight;
    int headRow = (s.y - s.height) / this.map.tileHeight;
    int rowStart = footRow;
    int bottomRow = (s.y + s.velY) / this.map.tileHeight;
    // Every row the sprite spans, from head to feet, is checked in the leading column, so a wall
    // at any height stops horizontal motion.
    for (int row = headRow; row <= footRow; row++) {
      if (tileAt(row * this.map.mapCols + footCol) == 99)
      {
        s.velX = 0;
        break;
      }
    }
    // Rows are scanned downward from the feet to the row the sprite would reach after velY, in the
    // column it would occupy after velX.
    int row = rowStart;
    while (row <= bottomRow) {
      if (!isSolidTile(tileAt(row * this.map.mapCols + (s.x + s.velX) / this.map.tileWidth)))
      {
        row++;
      }
      else
      {
        // velY is trimmed so the sprite ends at 8 pixels above the bottom of the solid row.
        // Example with tileHeight 16, y=40, velY=20: row 3 is solid, so velY = 4*16-8-40 = 16 and
        // y becomes 56.
        s.velY = ((row + 1) * this.map.tileHeight - 8 - s.y);
        s.landed = true;
        s.jumping = false;
        s.falling = false;
        // The player's crouch and slide flags are cleared on any landing, whichever sprite was
        // passed in.
        if (this.player.crouching) {
          this.player.crouching = false;
        }
        if (this.player.sliding) {
          this.player.sliding = false;
        }
        break;
      }
    }
  }
  
  // Sets the velocity that carries a sprite along a slope tile; the direction selects the slope kind.
  private void alignToGrid(int direction, Sprite s)
  {
    // tileX and tileY are written into map as a side effect; gridX and gridY are the pixel origin
    // of that tile.
    this.map.tileX = (s.x / this.map.tileWidth);
    this.map.tileY = (s.y / this.map.tileHeight);
    int gridX = this.map.tileX * this.map.tileWidth;
    int gridY = this.map.tileY * this.map.tileHeight;
    int stepX;
    int stepY;
    // Sprites that are an Actor take a 7-pixel diagonal step, ActorSprite instances take 2, and
    // all others take 7.
    if ((s instanceof Actor))
    {
      stepX = 7;
      stepY = 7;
    }
    else
    {
      if ((s instanceof ActorSprite))
      {
        stepX = 2;
        stepY = 2;
      }
      else
      {
        stepX = 7;
        stepY = 7;
      }
    }
    switch (direction)
    {
    case 5: 
      // y snaps to 8 above a multiple of viewHeight. With viewHeight 16, y=37 gives (2+1)*16-8=40,
      // and y=48 gives 40. Case 6 instead gives 56 for y=48.
      s.y = (s.y % this.map.viewHeight == 0 ? s.y - 8 : (s.y / this.map.viewHeight + 1) * this.map.viewHeight - 8);
      if ((s instanceof Actor))
      {
        // Actors move 10 pixels sideways here rather than stepX. Sprites that are neither Actor
        // nor ActorSprite keep their velocity.
        s.velX = (s.direction == 1 ? -10 : 10);
        s.velY = 0;
      }
      else if ((s instanceof ActorSprite))
      {
        s.velX = (s.direction == 1 ? -stepX : stepX);
        s.velY = 0;
      }
      break;
    case 6: 
      s.y = (s.y % this.map.viewHeight == 0 ? s.y + this.map.viewHeight - 8 : (s.y / this.map.viewHeight + 1) * this.map.viewHeight - 8);
      if ((s instanceof Actor))
      {
        s.velX = (s.direction == 1 ? -10 : 10);
        s.velY = 0;
      }
      else if ((s instanceof ActorSprite))
      {
        s.velX = (s.direction == 1 ? -stepX : stepX);
        s.velY = 0;
      }
      break;
    case 1: 
      // Case 1 measures from the tile's lower-left corner and moves up and to the right; the axis
      // farther from the diagonal gets the shorter step so the sprite comes back onto it.
      gridY += this.map.tileHeight;
      if (Math.abs(s.x - gridX) == Math.abs(s.y - gridY))
      {
        s.velX = stepX;
        s.velY = (-stepY);
      }
      else if (Math.abs(s.x - gridX) > Math.abs(s.y - gridY))
      {
        s.velX = (stepX - (Math.abs(s.x - gridX) - Math.abs(s.y - gridY)));
        s.velY = (-stepY);
      }
      else
      {
        // Example with gridX=32, gridY=64 after adjustment, x=36, y=58: dx=4 and dy=6, so velX=7
        // and velY=6-4-7=-5. The sprite reaches (43,53), where dx=dy=11.
        s.velX = stepX;
        s.velY = (Math.abs(s.y - gridY) - Math.abs(s.x - gridX) - stepY);
      }
      // If the step would land exactly on a tile corner, the sprite moves one more pixel along the
      // slope so it does not end on both tile boundaries at once. Cases 4 and 3 have no such
      // nudge.
      if ((s.x + s.velX) % this.map.tileWidth == 0)
      {
        if ((s.y + s.velY) % this.map.tileHeight == 0)
        {
          s.velX += 1;
          s.velY -= 1;
        }
      }
      break;
    case 2: 
      // Case 2 measures from the upper-right corner and moves down and to the left.
      gridX += this.map.tileWidth;
      if (Math.abs(s.x - gridX) == Math.abs(s.y - gridY))
      {
        s.velX = (-stepX);
        s.velY = stepY;
      }
      else if (Math.abs(s.x - gridX) > Math.abs(s.y - gridY))
      {
        s.velX = (Math.abs(s.x - gridX) - Math.abs(s.y - gridY) - stepX);
        s.velY = stepY;
      }
      else
      {
        s.velX = (-stepX);
        s.velY = (stepY - (Math.abs(s.y - gridY) - Math.abs(s.x - gridX)));
      }
      if ((s.x + s.velX) % this.map.tileWidth == 0)
      {
        if ((s.y + s.velY) % this.map.tileHeight == 0)
        {
          s.velX -= 1;
          s.velY += 1;
        }
      }
      break;
    case 4: 
      // Case 4 measures from the lower-right corner and moves up and to the left.
      gridX += this.map.tileWidth;
      gridY += this.map.tileHeight;
      if (Math.abs(s.x - gridX) == Math.abs(s.y - gridY))
      {
        s.velX = (-stepX);
        s.velY = (-stepY);
      }
      else if (Math.abs(s.x - gridX) > Math.abs(s.y - gridY))
      {
        s.velX = (Math.abs(s.x - gridX) - Math.abs(s.y - gridY) - stepX);
        s.velY = (-stepY);
      }
      else
      {
        s.velX = (-stepX);
        s.velY = (Math.abs(s.y - gridY) - Math.abs(s.x - gridX) - stepY);
      }
      break;
    case 3: 
      // Case 3 measures from the tile's own origin and moves down and to the right.
      if (Math.abs(s.x - gridX) == Math.abs(s.y - gridY))
      {
        s.velX = stepX;
        s.velY = stepY;
      }
      else if (Math.abs(s.x - gridX) > Math.abs(s.y - gridY))
      {
        s.velX = (stepX - (Math.abs(s.x - gridX) - Math.abs(s.y - gridY)));
        s.velY = stepY;
      }
      else
      {
        s.velX = stepX;
        s.velY = (stepY - (Math.abs(s.y - gridY) - Math.abs(s.x - gridX)));
      }
      break;
    }
  }
  
  // Pushes the player back out of wall tiles in front of it.
  private void snapPlayerToTile()
  {
    switch (this.player.direction)
    {
    case 0: 
    {
      // dx reaches the player's front edge. The probe climbs one tile height at a time from the
      // feet until it has passed the player's height.
      int dx = this.player.width - this.player.offsetX;
      for (int dy = 0; Math.abs(dy) <= this.player.height; dy -= this.map.tileHeight) {
        if (tileAt(tileIndexAt(this.player, dx, dy)) == 99)
        {
          // The player is placed so its front edge sits on the last pixel before the wall column.
          // With tileWidth 16, x=100 and dx=10: 110/16=6, so x = 96-10-1 = 85 and the edge is at
          // 95.
          this.player.x = ((this.player.x + dx) / this.map.tileWidth * this.map.tileWidth - dx - 1);
          break;
        }
      }
      int dy = 0;
      // In state 6, unless the tile at the back edge is 1 or -1, the back edge is pushed to the
      // start of the next column.
      if (this.player.state == 6)
      {
        if ((tileAt(tileIndexAt(this.player, -this.player.offsetX, dy)) == 1) || 
          (tileAt(tileIndexAt(this.player, -this.player.offsetX, dy)) == -1)) {
          break;
        }
        this.player.x = ((this.player.x - this.player.offsetX) / this.map.tileWidth * this.map.tileWidth + this.map.tileWidth + this.player.offsetX);
        break;
      }
      // In state 11, any tile value other than -1 at the front edge forces the same push-back as a
      // wall.
      if ((this.player.state == 11) && 
        (tileAt(tileIndexAt(this.player, dx, dy)) != -1)) {
        this.player.x = ((this.player.x + dx) / this.map.tileWidth * this.map.tileWidth - dx - 1);
      }
      break;
    }
    case 1: 
    {
      int dx = this.player.offsetX - this.player.width;
      for (int dy = 0; Math.abs(dy) <= this.player.height; dy -= this.map.tileHeight) {
        if (tileAt(tileIndexAt(this.player, dx, dy)) == 99)
        {
          // The mirror of direction 0: the front edge moves to the first pixel after the wall
          // column.
          this.player.x = ((this.player.x + dx) / this.map.tileWidth * this.map.tileWidth + this.map.tileWidth - dx);
          break;
        }
      }
      int dy = 0;
      if (this.player.state == 6)
      {
        if ((tileAt(tileIndexAt(this.player, this.player.offsetX, dy)) == 1) || 
          (tileAt(tileIndexAt(this.player, this.player.offsetX, dy)) == -1)) {
          break;
        }
        this.player.x = ((this.player.x + this.player.offsetX) / this.map.tileWidth * this.map.tileWidth - this.player.offsetX - 1);
        break;
      }
      if ((this.player.state == 11) && 
        (tileAt(tileIndexAt(this.player, dx, dy)) != -1)) {
        this.player.x = ((this.player.x + dx) / this.map.tileWidth * this.map.tileWidth + this.map.tileWidth - dx);
      }
      break;
    }
    }
  }
  
  // Tile index under the given offset from the sprite, clamped to the map.
  private int tileIndexAt(Sprite s, int dx, int dy)
  {
    // Java division truncates toward zero, so offsets from -1 to -15 pixels still give column 0.
    // The clamps below then keep the index inside the map, so tileAt never sees an out-of-range
    // value from here.
    this.map.tileX = ((s.x + dx) / this.map.tileWidth);
    this.map.tileY = ((s.y + dy) / this.map.tileHeight);
    if (this.map.tileX < 0) {
      this.map.tileX = 0;
    } else if (this.map.tileX >= this.map.mapCols) {
      this.map.tileX = (this.map.mapCols - 1);
    }
    if (this.map.tileY < 0) {
      this.map.tileY = 0;
    } else if (this.map.tileY >= this.map.mapRows) {
      this.map.tileY = (this.map.mapRows - 1);
    }
    return this.map.tileY * this.map.mapCols + this.map.tileX;
  }
  
  /**
   * Returns -1 for any index outside the tile array, so out-of-range lookups never match a solid
   * or wall value.
   */
  private int tileAt(int index)
  {
    if (index < 0) {
      return -1;
    }
    if (index >= this.map.mapCols * this.map.mapRows) {
      return -1;
    }
    return this.map.tiles[index];
  }
  
  /**
   * Same bounds rule as tileAt, applied to map.costs with its own costCols by costRows size.
   */
  private int objectAt(int index)
  {
    if (index < 0) {
      return -1;
    }
    if (index >= this.map.costCols * this.map.costRows) {
      return -1;
    }
    return this.map.costs[index];
  }
  
  /**
   * Tile values 1 to 7, 97 and 98 stop falling. 99 is not listed here; the wall checks look for it
   * separately.
   */
  private boolean isSolidTile(int tile)
  {
    switch (tile)
    {
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 97: 
    case 98: 
      return true;
    }
    return false;
  }
  
  // Respawns enemies that are far from the player and marks those on screen.
  private void updateEnemies()
  {
    for (int i = 0; i < this.map.enemyCount; i++)
    {
      // Flags are cleared every frame, so an enemy is drawn and collided with only while it
      // overlaps the view.
      this.map.visibleEnemies[i] = false;
      // An enemy that is not spawned comes back only once the player is more than 352 pixels away
      // horizontally. It then returns to its stored start point in state 1.
      if ((!this.enemies[i].spawned) && (Math.abs(this.player.x - this.enemies[i].x) > 352))
      {
        this.enemies[i].spawned = true;
        this.enemies[i].x = this.enemyXs[i];
        this.enemies[i].y = this.enemyYs[i];
        this.enemies[i].state = 1;
        this.enemies[i].reset();
      }
      if (isEnemyOnScreen(i)) {
        this.map.visibleEnemies[i] = true;
      }
    }
  }
  
  // The visible area is 176x208.
  private boolean isEnemyOnScreen(int i)
  {
    // The left edge mirrors the offset by direction, the same way the player's bounds are built.
    int left = this.enemies[i].direction == 1 ? this.enemies[i].x - this.enemies[i].offsetX : this.enemies[i].x + this.enemies[i].offsetX - this.enemies[i].width;
    // Kind 62 takes its top edge from getAnchorY instead of y minus offsetY.
    int top = this.enemies[i].getKind() == 62 ? this.enemies[i].getAnchorY() : this.enemies[i].y - this.enemies[i].offsetY;
    // A strict rectangle-overlap test against the view, whose left edge is map.velocityX and top
    // is map.cameraY. An enemy that is not spawned never counts as visible.
    return (left < this.map.velocityX + 176) && (this.map.velocityX < left + this.enemies[i].width) && (top < this.map.cameraY + 208) && (this.map.cameraY < top + this.enemies[i].height) && (this.enemies[i].spawned);
  }
  
  private void updateObjects()
  {
    for (int i = 0; i < this.map.objectCount; i++)
    {
      this.map.visibleObjects[i] = false;
      if (isObjectOnScreen(i)) {
        this.map.visibleObjects[i] = true;
      }
    }
  }
  
  /**
   * Same overlap test as for enemies but with no direction mirroring and no spawned check.
   */
  private boolean isObjectOnScreen(int i)
  {
    int left = this.bullets[i].x - this.bullets[i].offsetX;
    int top = this.bullets[i].y - this.bullets[i].offsetY;
    return (left < this.map.velocityX + 176) && (this.map.velocityX < left + this.bullets[i].width) && (top < this.map.cameraY + 208) && (this.map.cameraY < top + this.bullets[i].height);
  }
  
  private void updatePlayerAndCollisions()
  {
    // The player's box is rebuilt from its anchor point before handleEnemyCollisions and
    // updateSprites run. For direction 0 the left edge is x minus offsetX; otherwise it is x minus
    // (width minus offsetX).
    this.player.setBounds(this.player.x - (this.player.direction == 0 ? this.player.offsetX : this.player.width - this.player.offsetX), this.player.y - this.player.offsetY, this.player.width, this.player.height);
    handleEnemyCollisions();
    updateSprites();
    // checkPlayerCollisions runs only while map.showDebug is set.
    if (this.map.showDebug) {
      checkPlayerCollisions();
    }
  }
  
  // Resolves stomps, hits taken by the player, and hits from the player's shots and attacks.
  private void handleEnemyCollisions()
  {
    // A player in state 8 or 99 takes no part in enemy collisions this frame.
    if ((this.player.state == 8) || (this.player.state == 99)) {
      return;
    }
    for (int i = 0; i < this.map.visibleEnemies.length; i++) {
      if (this.map.visibleEnemies[i])
      {
        this.enemies[i].renderFrame();
        if (this.player.hitsSprite(this.enemies[i]))
        {
          // A kind-52 enemy whose top is below its getLevel value ends the whole pass, so enemies
          // later in the array are not checked this frame.
          if ((this.enemies[i].getKind() == 52) && (this.enemies[i].state != 8) && (this.enemies[i].y - this.enemies[i].height > this.enemies[i].getLevel())) {
            return;
          }
          // It counts as a stomp when the enemy is not kind 56 and not in state 8, and the player
          // is falling. It also counts when the player is airborne and its feet are at least two
          // thirds of the enemy's height above the enemy's base; for height 30 that gap is 20
          // pixels.
          if ((this.enemies[i].getKind() != 56) && (this.enemies[i].state != 8) && ((this.player.velY > 0) || ((this.player.velY <= 0) && (!this.player.landed) && (this.enemies[i].y - this.player.y >= this.enemies[i].height * 2 / 3))))
          {
            if ((this.player.shooting) && (this.player.spriteKind == 2)) {
              // With spriteKind 2 while shooting, difficulty[0] of 0 to 2 gives kinds 4 to 6, and
              // 3 gives 8.
              if (difficulty[0] == 3) {
                this.enemies[i].setKind(8);
              } else {
                this.enemies[i].setKind(4 + difficulty[0]);
              }
            } else if ((this.world == 0) && ((this.level == 0) || (this.level == 1))) {
              this.enemies[i].setKind(this.enemies[i].defaultKind);
            } else {
              this.enemies[i].setKind(2);
            }
            // setKind can move the enemy into state 8, which is tested right after. The enemy is
            // then thrown up and away from the player, an effect spawns, and score2 grows by its
            // timer limit.
            if (this.enemies[i].state == 8)
            {
              this.enemies[i].facing = (this.player.x > this.enemies[i].x ? (byte)1 : (byte)0);
              this.enemies[i].velY = -10;
              spawnEffect(this.enemies[i].x, this.enemies[i].y);
              this.score2 += this.enemies[i].getTimerLimit();
            }
            this.player.setKind((byte)99);
            
            this.player.hitTimer = 0;
            this.player.landed = false;
            this.player.jumping = true;
            this.stompEffectActive = true;
            this.hitX = this.player.x;
            this.hitY = (this.enemies[i].y - this.enemies[i].height + 5);
            this.animStep2 = 0;
            
            // The player is set on the enemy's top and put into a jump, which gives the bounce.
            this.player.y = (this.enemies[i].y - this.enemies[i].height);
          }
          else if ((this.enemies[i].state != 8) && (this.player.state != 6) && (!this.player.blocked) && (this.player.state != 7))
          {
            this.player.timer = 0;
            this.player.hitTimer = 0;
            
            // Kind-56 enemies pass 2 to setState and all others pass 1. If the result is state 8,
            // the player is knocked back; otherwise only its kind changes to 6.
            this.player.setState(this.enemies[i].getKind() == 56 ? 2 : 1);
            if (this.player.state == 8)
            {
              this.player.velY = -10;
              this.player.velX = (this.player.direction == 1 ? 2 : -2);
              // Any exception from the "06" SoundPlayer is caught and printed, so it never
              // interrupts the collision pass.
              try
              {
                GameScreen.showSceneOptional(new SoundPlayer("06"), false);
              }
              catch (Exception ex)
              {
                System.out.println("soundplay error!!! @ sound : 06");
                ex.printStackTrace();
              }
            }
            else
            {
              this.player.setKind((byte)6);
            }
          }
        }
        // Landing on an enemy that is in state 9 with hitTimer above 1 hurts the player through
        // the same path, always with setState(2).
        if ((this.player.landsOn(this.enemies[i])) && (this.enemies[i].state == 9) && (this.enemies[i].hitTimer > 1)) {
          if ((this.player.state != 6) && (!this.player.blocked) && (this.player.state != 7))
          {
            this.player.timer = 0;
            this.player.hitTimer = 0;
            this.player.setState(2);
            if (this.player.state == 8)
            {
              this.player.velY = -10;
              this.player.velX = (this.player.direction == 1 ? 2 : -2);
              try
              {
                GameScreen.showSceneOptional(new SoundPlayer("06"), false);
              }
              catch (Exception ex)
              {
                System.out.println("soundplay error!!! @ sound : 06");
                ex.printStackTrace();
              }
            }
            else
            {
              this.player.setKind((byte)6);
            }
          }
        }
        // An enemy's spawned effect sprite also hurts on landing and is consumed at once, so it
        // can hit only once.
        if ((this.enemies[i].effect != null) && (this.player.landsOn(this.enemies[i].effect)) && (this.enemies[i].effect.spawned)) {
          if ((this.player.state != 6) && (!this.player.blocked) && (this.player.state != 7))
          {
            this.player.timer = 0;
            this.player.hitTimer = 0;
            this.enemies[i].effect.spawned = false;
            this.player.setState(2);
            if (this.player.state == 8)
            {
              this.player.velY = -10;
              this.player.velX = (this.player.direction == 1 ? 2 : -2);
              try
              {
                GameScreen.showSceneOptional(new SoundPlayer("06"), false);
              }
              catch (Exception ex)
              {
                System.out.println("soundplay error!!! @ sound : 06");
                ex.printStackTrace();
              }
            }
            else
            {
              this.player.setKind((byte)6);
            }
          }
        }
        if (this.player.subSprites != null)
        {
          if ((this.enemies[i].getKind() == 52) && (this.enemies[i].state != 8) && (this.enemies[i].y - this.enemies[i].height > this.enemies[i].getLevel())) {
            return;
          }
          // The number of sub-sprite slots tested is difficulty[1]+1 for spriteKind 4,
          // difficulty[3]+1 for spriteKind 3, and 0 otherwise. For example, difficulty[1]=2 tests
          // slots 0 to 2.
          for (int j = 0; j < (this.player.spriteKind == 4 ? difficulty[1] + 1 : this.player.spriteKind == 3 ? difficulty[3] + 1 : 0); j++) {
            if ((this.player.subSprites[j] != null) && (this.player.subSprites[j].overlapsSprite(this.enemies[i])))
            {
              if ((this.enemies[i].state != 8) && (this.player.subSprites[j].spawned))
              {
                this.enemies[i].timer = 0;
                // The hit point goes into the first free of four slots; when all four are taken,
                // no position is recorded.
                for (int k = 0; k < 4; k++) {
                  if (!this.enemies[i].hitFlags[k])
                  {
                    this.enemies[i].hitFlags[k] = true;
                    this.enemies[i].hitPositions[k][0] = (this.player.subSprites[j].x + 10);
                    this.enemies[i].hitPositions[k][1] = (this.player.subSprites[j].y - 10);
                    break;
                  }
                }
                if ((this.world == 0) && ((this.level == 0) || (this.level == 1))) {
                  this.enemies[i].setKind(this.enemies[i].defaultKind);
                } else {
                  this.enemies[i].setKind(2);
                }
                if (this.enemies[i].state == 8)
                {
                  this.enemies[i].facing = (this.player.x > this.enemies[i].x ? (byte)1 : (byte)0);
                  this.enemies[i].velY = -10;
                  spawnEffect(this.enemies[i].x, this.enemies[i].y);
                  this.score2 += this.enemies[i].getTimerLimit();
                }
                // The shot that hit is despawned and sent upward, so it strikes only one enemy.
                this.player.subSprites[j].spawned = false;
                this.player.subSprites[j].velY = -10;
                
                this.player.subSprites[j].timer = 0;
              }
            }
          }
        }
        // In state 9, the player's own overlap damages enemies. difficulty[0] of 0 to 2 gives
        // kinds 2 to 4, and 3 gives 6.
        if ((this.player.overlapsSprite(this.enemies[i])) && (this.player.state == 9))
        {
          if (this.enemies[i].state != 8)
          {
            if ((this.enemies[i].getKind() == 52) && (this.enemies[i].state != 8) && (this.enemies[i].y - this.enemies[i].height > this.enemies[i].getLevel())) {
              return;
            }
            this.enemies[i].timer = 0;
            if (difficulty[0] == 3) {
              this.enemies[i].setKind(6);
            } else {
              this.enemies[i].setKind(2 + difficulty[0]);
            }
            if (this.enemies[i].state == 8)
            {
              this.enemies[i].facing = (this.player.x > this.enemies[i].x ? (byte)1 : (byte)0);
              this.enemies[i].velY = -10;
              spawnEffect(this.enemies[i].x, this.enemies[i].y);
              this.score2 += this.enemies[i].getTimerLimit();
            }
          }
        }
      }
    }
  }
}
