package game;

import com.dralatec.group.SimpleGroups;

/**
 * Base of the moving things of a stage (Actor, ActorSprite, Enemy, StageActor, Effect):
 * world position and velocity, facing, current state with its frame counter, the frame
 * metrics of the selected group frame, and the body (hit) and attack boxes.
 */
public class Sprite {
   /** Normal (walking, patrolling) state. */
   public static final byte STATE_ACTIVE = 1;
   /** Knocked off the stage: moves by velX/velY only, no more hits. */
   public static final byte STATE_DEAD = 8;
   /** Special move or attack state entered when triggered by the player. */
   public static final byte STATE_ATTACK = 9;

   /** Facing 0: moves toward increasing x. */
   public static final byte DIRECTION_RIGHT = 0;
   /** Facing 1: moves toward decreasing x. */
   public static final byte DIRECTION_LEFT = 1;
   public static final byte DIRECTION_UP = 2;
   public static final byte DIRECTION_DOWN = 3;

   /** Sprite group holding the frames of this sprite. */
   public SimpleGroups groups;
   public byte state;
   /** Animation step within the current state; setState restarts it. */
   public int frame;
   /** Frame count used by flashing, recoil and the per-state waits. */
   public int timer;
   /** Secondary step counter of a move (StageActor, Effect). */
   public int counter;
   /** World position of the anchor point (feet). */
   public int x;
   public int y;
   public int velX;
   public int velY;
   /** Facing: one of the DIRECTION_* values. */
   public byte facing;
   /** Size and anchor of the frame, from the group's getFrameWidth/Height and getAnchorX/Y. */
   public int width;
   public int height;
   public int offsetX;
   public int offsetY;
   /** Body box in world coordinates. */
   public int hitX;
   public int hitY;
   public int hitWidth;
   public int hitHeight;
   /** Attack box in world coordinates; zero size when no attack is out. */
   public int attackX;
   public int attackY;
   public int attackWidth;
   public int attackHeight;
   /** Side (0 or 1) a StageActor and its effects work from. */
   public int side;
   /** Upper bound of timer for a StageActor. */
   public int timerLimit;
   /** Frames between animation steps of an ActorSprite, and the current countdown. */
   public int baseDelay;
   public int animDelay;
   /** Blinks after being hit while timer counts up to 20. */
   public boolean flashing;
   /** Short knock-back after a hit while timer counts up to 5. */
   public boolean recoil;
   /** Enemy animation running; cleared when the animation ends. */
   public boolean playing;
   /** Actor: the current action still runs; cleared when its sub-sprites are gone. */
   public boolean running;
   /** Actor: the action repeats and returns to state 0 when done. */
   public boolean repeat;
   /** Actor: keeps running in state 5 after its sub-sprites are gone. */
   public boolean pinned;
   /** Actor: an action is held; energy does not recover meanwhile. */
   public boolean holding;
   /** Actor: the held action ran out of energy. */
   public boolean finished;
   /** StageActor: the current attack has been launched. */
   public boolean done;
   /** Ground contact flags kept by the canvas's tile collision (snapToGround). */
   public boolean landed;
   public boolean jumping;
   /** Falling: ActorSprite drops diagonally; StageActor falls off the stage after its last hit. */
   public boolean falling;
   /** Knocked off and falling, moved by the canvas until it comes to rest. */
   public boolean bouncing;
   /** Four hit-spark slots: shown flag, world position (x, y) and age in frames. */
   public boolean[] sparkActive = new boolean[4];
   public int[][] sparkPos = new int[4][2];
   public int[] sparkAge = new int[4];

   /** Enters a state and restarts its frame count; any attack box is withdrawn. */
   public void setState(byte newState) {
      this.state = newState;
      this.frame = 0;
      this.setAttackBox(0, 0, 0, 0);
   }

   public void setDirection(byte newDirection) {
      this.facing = newDirection;
   }

   public void setHitBox(int left, int top, int boxWidth, int boxHeight) {
      this.hitX = left;
      this.hitY = top;
      this.hitWidth = boxWidth;
      this.hitHeight = boxHeight;
   }

   public void setAttackBox(int left, int top, int boxWidth, int boxHeight) {
      this.attackX = left;
      this.attackY = top;
      this.attackWidth = boxWidth;
      this.attackHeight = boxHeight;
   }

   /** True when the body boxes of both sprites overlap. */
   public boolean overlaps(Sprite other) {
      return intersects(this.hitX, this.hitY, this.hitWidth, this.hitHeight,
            other.hitX, other.hitY, other.hitWidth, other.hitHeight);
   }

   /** True when this sprite's attack box overlaps the other's body box. */
   public boolean strikes(Sprite other) {
      return intersects(this.attackX, this.attackY, this.attackWidth, this.attackHeight,
            other.hitX, other.hitY, other.hitWidth, other.hitHeight);
   }

   private static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
      if(aw <= 0 || ah <= 0 || bw <= 0 || bh <= 0) {
         return false;
      }
      return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
   }
}
