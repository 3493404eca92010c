/*
 * Loads a table of text lines from a binary stream and hands them out by index. The stream holds
 * an unsigned-short line count, then one unsigned byte per line giving its length, then an
 * int-prefixed UTF-8 block. The constructor splits that block into separate strings at the summed
 * offsets. getLine returns an empty string for any index outside the table.
 */
package com.dralatec.pub;

import java.io.DataInputStream;
import java.util.Vector;

public class TextResource {
   public int lineCount;
   private String[] lines;
   public static Vector cache = null;
   private static String lineEndChars = ".,;\u3002\uff0c\uff1b\uff1f\uff01?!\u3001)]}>\uff09\'`\u201d";

   public TextResource(DataInputStream stream) throws Exception {
      this.lineCount = stream.readUnsignedShort();
      Logger.logTimed("lines", this.lineCount);
      // Line lengths are stored as byte deltas; accumulate them into start offsets
      int[] offsets = new int[this.lineCount + 1];

      // For example, lengths 3 and 5 give offsets 0, 3 and 8. Because each length is a single
      // unsigned byte, no line can exceed 255 characters.
      for(int i = 1; i <= this.lineCount; ++i) {
         offsets[i] = stream.readUnsignedByte() + offsets[i - 1];
      }

      int length = stream.readInt();
      byte[] bytes = new byte[length];
      stream.readFully(bytes, 0, length);
      String text = new String(bytes, 0, length, "UTF-8");
      this.lines = new String[this.lineCount];

      for(int i = 0; i < this.lineCount; ++i) {
         // The offsets are applied to the decoded string, so they count characters, not UTF-8
         // bytes.
         this.lines[i] = text.substring(offsets[i], offsets[i + 1]);
      }

      Logger.logPair("Load", "Text File End, Lines = " + this.lineCount);
      System.gc();
   }

   public String getLine(int index) {
      // A negative index or one at or past lineCount yields "" rather than throwing.
      return index >= 0 && index < this.lineCount?this.lines[index]:"";
   }
}
