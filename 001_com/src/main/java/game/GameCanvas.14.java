/*
 * Shows a splash image for a fixed number of frames and then hands control to the midlet's menu.
 * Construction loads a payload, checks it against a SHA-1 tag, decrypts it with key-stream helpers
 * seeded from a SHA-1 digest, fills a string table from its first bytes and decodes the rest as
 * the image. run drives a frame clock, paint unscrambles one table entry per frame, and when the
 * clock reaches duration nextState raises enabledLevel, which paint and currentDisplayable depend
 * on. The static check methods compare hashes of table entries with stored values, offset by the
 * shared elapsed count.
 */
package game;

import com.dralatec.bin.ImageBin;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable{
	public ImageBin ballImage;

	private int bs;

	/** The counter for the begining string to unscrambel */
	private int counter;

	/** Frame delay in milli-seconds. */
	private int frameDelay;

	/** Total time the loop runs, in milli-seconds. */
	private long duration;

	/** Milli-seconds elapsed in the loop. */
	private static long elapsed;

	/** Reference to the midlet. */
	private static MIDlet midlet;

	/** The splash image decoded from the payload. */
	private Image cachedImage=null;

	/**
	 * One entry per four payload bytes, holding a big-endian int as decimal text; paint later
	 * replaces entries 0 to 19 with their unscrambleText result, and the check methods read
	 * indices 3, 4 and 9.
	 */
	private static String[] stringTable;

	private static byte[] data;

	/**
	 * Stays 0 during the splash; nextState raises it once the run loop ends.
	 */
	private static int enabledLevel;

	/**
	 * Required value of the payload's first byte, checked in unwrapPayload.
	 */
	private byte byteFlag = 2;

		private final byte[] buffer = new byte[256];

		private int hashA;

		private int hashB;

		// SHA-1 state
		private int digestA;

		private int digestB;

		private int digestC;

		private int digestD;

		private int digestE;

		/**
		 * processBlock adds 512 per block, so this counts message bits, not bytes.
		 */
		private long byteCount;

		/**
		 * Pending bytes in buffer2, kept between 0 and 63 between calls.
		 */
		private int bufferPos;

		/**
		 * finalizeDigest sets this and schedule to null, so every hash in unwrapPayload begins
		 * with resetDigestState.
		 */
		private byte[] buffer2;

		private int[] schedule;

	public GameCanvas(MIDlet dlet, int value) {
	this.counter = 0;
	this.frameDelay = 64;
	// 32 frames of 64 ms give a duration of 2048 ms.
	this.duration = 32L * (long)this.frameDelay;
	// elapsed is static, so this resets the clock that the check methods also read.
	this.elapsed = 0L;

	midlet = dlet;
	loadResources();
	this.setFullScreenMode(true);
	Display.getDisplay(midlet).setCurrent(this);
	}

	private void loadResources() {
	try {
		byte[] payload = this.loadPayload();
		data = payload;
		int offset = 0;

		for(int index = 0; index < stringTable.length; ++index) {
			// For example, bytes 00 00 01 00 become the string "256".
			stringTable[index] = "" + ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
					| (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff);
			offset += 4;
		}

		// The image starts at byte 80, right after the table when it has twenty entries (20 × 4).
		this.cachedImage = Image.createImage(data, 80, data.length - 80);
		data = null;
		if(this.cachedImage == null) {
			midlet.notifyDestroyed();
		}
	} catch (Exception e) {
		data = null;
		midlet.notifyDestroyed();
	}
	}

	private byte[] loadPayload() {
		try {
			byte[] key = new byte[16];
			// Each unscrambled string gives eight key bytes; a shorter result makes arraycopy
			// throw, and the catch returns null.
			System.arraycopy(unscrambleText(":4<c4dc3").getBytes(),0,key,0,8);
			System.arraycopy(unscrambleText("36;5=ga6").getBytes(),0,key,8,8);
			return unwrapPayload(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Input layout: a flag byte and seven seed bytes, then ciphertext that decrypts to a 4-byte
	 * size, a 4-byte index, the body and a 20-byte SHA-1 tag, so 36 bytes is the minimum with an
	 * empty body.
	 */
	private byte[] unwrapPayload(byte[] key, byte[] in) {
			final int len = in.length;
			if( len < 36 || in[0] != byteFlag) {
				throw new IllegalArgumentException();
			}
			resetDigestState();
			// The key-stream seed is SHA-1 over header bytes 1 to 7 followed by the key.
			updateDigest(in, 1, 7);
			updateDigest(key, 0, key.length);
			
			initKeyStream(digest());
			final byte[] second_in = new byte[len-8];
			applyKeyStream(in, 8, second_in, 0, (len-8) );
			
			resetDigestState();
			updateDigest(in, 0, 8);
			// The tag covers the plain 8-byte header plus the decrypted bytes before the tag; any
			// differing byte rejects the input.
			updateDigest(second_in, 0, (len-8-16-4));
			byte[] digest = digest();
			for(int i=0; i<20; i++) {
				if(digest[i] != second_in[(len-8-16-4)+i]) {
					throw new IllegalArgumentException();
				}
			}
			final int resultSize = readInt(second_in, 0);
			final int wrapperIdx = readInt(second_in, 4);

			final byte[] ret = new byte[resultSize];
			if(wrapperIdx == -1) {
				// Copies len-36 bytes; for len 100 that is 64 bytes from second_in[8..72). A
				// resultSize below len-36 makes arraycopy throw.
				System.arraycopy(second_in,8,ret,0,len-8-8-16-4);
			} else{
				throw new IllegalArgumentException();
			}
			return ret;
		}

	private static int readInt(byte[] in, int off) {
			return 	((in[off  ] & 0xff) << 24) |
					((in[off+1] & 0xff) << 16) |
					((in[off+2] & 0xff) <<  8) |
					((in[off+3] & 0xff));
	}

	//------------------------------------------------------------

	/**
	 * Loop the game..
	 */
	public void run() {
	// elapsed counts frames, not wall time, so the loop ends after 32 shown frames; while the
	// canvas is hidden it loops without progress.
	while (elapsed < duration) {

		// Game is only iterated if screen is shown.
		if (this.isShown()) {
			long start = System.currentTimeMillis();
			this.tick();
			this.repaint();
			this.serviceRepaints();
			int dt = (int)(System.currentTimeMillis() - start);
			// Sleeping pads a fast frame to 64 ms; a slow frame is still counted as 64 ms.
			if(dt < frameDelay) {
				try {
					Thread.sleep(frameDelay - dt);
				} catch(Exception e) {
					// Not much to do here :(
				}
				elapsed += frameDelay;
			} else {
				elapsed += frameDelay;
			}
		}
	}

	// Raising enabledLevel first means paint and currentDisplayable already see the post-splash
	// state when the menu opens.
	nextState();

	try {
		startGame();
	} catch (Exception e) {
		// Not much to do here :(
	}

	}

	/** Per-frame update; does nothing. */
	private void tick() {   }

	/** Hands control to the midlet once the loop has finished. */
	public void startGame() throws Exception {
		((STA) midlet).openMenu();
		((STA) midlet).reopenMenu();
	}

	/** Called to start the loop. */
	public void startThread() {
		Thread t = new Thread(this);
		t.start();
	}

	/** Paints the splash image while the loop runs. */
	public void paint(Graphics g) {
		// Only the splash state draws; after nextState paint draws nothing.
		if(enabledLevel < 1) {
			if(counter < 20) {
				// Unscrambles at most one entry per repaint, so the 32 frames cover all 20
				// entries.
				stringTable[counter] = unscrambleText(stringTable[counter]);
				counter++;
			}
			g.setColor(0x000000);
			g.fillRect(0,0,this.getWidth(),this.getHeight());
			g.setColor(0xffffff);

			if(cachedImage != null) {
				g.drawImage(cachedImage,this.getWidth()/2, this.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER );
			}
			return;
		}
	}

	/** SHA-1 compression of one 64-byte block. */
	private void processBlock(byte[] block, int offset) {
		int[] words = this.schedule;
		int index = 0;
		while (index < 16) {
			words[index] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
			index++;
			offset += 4;
		}
		for (int t = 16; t < 80; t++) {
			// Schedule expansion: XOR of four earlier words rotated left by one.
			int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
			words[t] = mixed << 1 | mixed >>> 31;
		}
		int a = this.digestA;
		int b = this.digestB;
		int c = this.digestC;
		int d = this.digestD;
		int e = this.digestE;
		int round;
		for (round = 0; round < 20; round++) {
			// Each round group uses its own mixing function: choose here, parity in rounds 20 to
			// 59 and 60 to 79, majority in rounds 40 to 59.
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; round < 40; round++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; round < 60; round++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; round < 80; round++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		this.digestA += a;
		this.digestB += b;
		this.digestC += c;
		this.digestD += d;
		this.digestE += e;
		this.byteCount += 512L;
	}

	private final void updateDigest(byte[] in, int off, int len) {
		// Tops up a partly filled buffer2 first, so blocks stay aligned across calls.
		if (this.bufferPos > 0) {
			int space = 64 - this.bufferPos;
			if (len >= space) {
				System.arraycopy(in, off, this.buffer2, this.bufferPos, space);
				this.processBlock(this.buffer2, 0);
				this.bufferPos = 0;
				off += space;
				len -= space;
			}
		}
		for (; len >= 64; len -= 64) {
			this.processBlock(in, off);
			off += 64;
		}
		// The remainder, always under 64 bytes, waits in buffer2 for the next call or for
		// finalizeDigest.
		System.arraycopy(in, off, this.buffer2, this.bufferPos, len);
		this.bufferPos += len;
	}

	private final byte[] digest() {
		byte[] out = new byte[20];
		finalizeDigest(out, 0);
		return out;
	}

	private final void finalizeDigest(byte[] out, int off) {
		byte[] block = this.buffer2;
		if(block != null) {
			int pos = this.bufferPos;
			// For 23 pending bytes and no full blocks, bitCount is 184.
			long bitCount = this.byteCount + ((long)pos << 3);
			block[pos++] = (byte)'\u0080';
			// Past byte 56 after the 0x80 marker, the 8-byte length does not fit, so one extra
			// padding block is processed.
			if(pos > 56) {
				while(pos < 64) {
					block[pos++] = 0;
				}

				this.processBlock(block, 0);
				pos = 0;
			}

			while(pos < 56) {
				block[pos++] = 0;
			}

			putIntBigEndian(block, 56, (int)(bitCount >> 32));
			putIntBigEndian(block, 60, (int)bitCount);
			this.processBlock(block, 0);
			this.buffer2 = null;
			this.schedule = null;
		}

		putIntBigEndian(out, off, this.digestA);
		putIntBigEndian(out, off + 4, this.digestB);
		putIntBigEndian(out, off + 8, this.digestC);
		putIntBigEndian(out, off + 12, this.digestD);
		putIntBigEndian(out, off + 16, this.digestE);
	}


/**
 * Draws the string in black at four one-pixel offsets and then in white on top, giving an outline;
 * anchor 20 is TOP|LEFT.
 */
private static final void DrawEffect(Graphics g, String s, int x, int y) {
	g.setColor(0);
	g.drawString(s, x, y - 1, 20);
	g.drawString(s, x - 1, y, 20);
	g.drawString(s, x + 1, y, 20);
	g.drawString(s, x, y + 1, 20);
	g.setColor(0xffffff);
	g.drawString(s, x, y, 20);
}

/**
 * Returns null while the splash is active or nothing is displayed.
 */
public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent()==null? null:
			enabledLevel < 1 ?
				null:Display.getDisplay(midlet).getCurrent();
}


private void nextState() {
	enabledLevel++;
}


			/**
			 * Returns true when the entry's hash minus elapsed differs from the stored value; each
			 * result depends on when it is called relative to the frame clock.
			 */
			public static boolean checkEntry4() {
				return expected4 != stringHash(stringTable[4]) - elapsed;
			}

			public static boolean checkEntry9() {
				return expected9 != stringHash(stringTable[9]) - elapsed;
			}

			public static boolean checkEntry3() {
				return expected3 != stringHash(stringTable[3]) - elapsed;
			}

	private static long expected9 = -624049017L;

private static long expected3 = 3439392;
private static int expected4 = 19526;

}
