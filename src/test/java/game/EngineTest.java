package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.ScrollBuffer;
import com.dralatec.group.Viewable;
import com.dralatec.pub.GameScreen;

/**
 * Behind the splash, the engine parts that the stages rest on: a bin whose bytes are shifted by its
 * key is read back plain, also into a cache with nothing preloaded; the view at the right edge of a
 * map draws only that map's own cells; sine and cosine follow the circle in all four quadrants.
 */
public class EngineTest {
   @Test
   public void aKeyedBinIsReadPlain() throws Exception {
      BehindSplash.run(KeyedBin.class);
   }

   @Test
   public void theViewAtTheRightEdgeDrawsOnlyTheMapsCells() throws Exception {
      BehindSplash.run(RightEdge.class);
   }

   @Test
   public void sineAndCosineFollowTheCircle() throws Exception {
      BehindSplash.run(Circle.class);
   }

   /** The test bin "keyed": key 5, one entry "abc", stored as "fgh". */
   public static class KeyedBin implements Runnable {
      public void run() {
         try {
            assertEquals("abc", new String(new ImageBin("keyed").getData()));
            ImageBin cached = new ImageBin("keyed", 0, 2);
            cached.getImage(0);
            cached.release();
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }

   /** A map of 10 rows by 30 columns of 24-pixel cells, seen from its right edge. */
   public static class RightEdge implements Runnable {
      public void run() {
         final Vector cells = new Vector();
         ScrollBuffer view = new ScrollBuffer(new Viewable() {
            public int[] getBounds() {
               return new int[] {0, 0, 176, 208};
            }

            public int[] getCellInfo() {
               return new int[] {0, 24, 24, 10, 30};
            }

            public int getOriginX() {
               return 30 * 24 - 176;
            }

            public int getOriginY() {
               return 0;
            }

            public void draw(Graphics g, int x, int y, int cell) {
               cells.addElement(new Integer(cell));
            }
         });
         view.setViewSize(10, 9);
         view.refresh();
         assertEquals(10 * 8, cells.size());
         for (int i = 0; i < cells.size(); i++) {
            assertTrue(((Integer) cells.elementAt(i)).intValue() % 30 >= (30 * 24 - 176) / 24);
         }
      }
   }

   /** The tables are loaded by the start's loading step 0. */
   public static class Circle implements Runnable {
      public void run() {
         BehindSplash.start();
         for (int angle = 0; angle < 360; angle++) {
            assertEquals(1000 * Math.sin(Math.toRadians(angle)), GameScreen.sine(angle), 1);
            assertEquals(1000 * Math.cos(Math.toRadians(angle)), GameScreen.cosine(angle), 1);
         }
      }
   }
}
