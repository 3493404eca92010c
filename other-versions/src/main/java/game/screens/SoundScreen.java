/*
 * Draws the pre-game screens of a J2ME game on a 176x220 canvas, chosen each frame by
 * MainScene.state: a splash in state 1, a sound on/off prompt in state 4, a loading animation with
 * progress bar in state 5 and a sound setting panel in state 13. loadAssets must run on entering
 * state 5 to load the loading sprites, and unload frees whatever the screen left in
 * MainScene.prevState held. Engine.panX carries the sound choice as 0 or 90. Loading is driven by
 * static progress, loadIndex, threadIdle and loadState, which the synchronized thread methods
 * share with code outside this class.
 */
package game.screens;

import com.dralatec.bin.ResourceFile;
import com.dralatec.map.MapData;
import com.dralatec.pub.Engine;
import com.dralatec.pub.LoadThread;
import com.dralatec.pub.Log;
import com.dralatec.pub.SoundPlayer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoundScreen {
	/**
	 * Static, so the scene passed to the most recent constructor is the one every instance uses.
	 */
	private static MainScene game;
	private static ResourceFile spriteSet = null;

	private Image soundIcon;
	private int edgeMargin = 5;
	private int bottomMargin = 10;
	private int optionIndex = -1;
	private int rightSoftKey = -7;
	private int selectedIndex = -1;
	private int offsetY = -38;
	private int centerX = 88;
	private int centerY = 110;
	private int soundFlag = 55;
	private int offsetX = -130;
	private int pauseFlag = 0;
	private int stepCount = 3;
	private static int pendingTimer = 0;
	private static int animFrame = 0;
	private int animStep = 0;
	private int phase = 0;
	/**
	 * Read by runLoad: -1 or more sends loads to a worker thread; updateProgress sets it to -100
	 * once loading ends, after which runLoad calls MainScene.handleCommand directly.
	 */
	public static int loadState = 0;
	// packed positions: low 16 bits hold x, high bits hold y
	private int[] positionsA = new int[]{ 5898289, 2293861, 1835040, 4259920 };
	private int[] positionsB = new int[]{ 5374004, 2424927, 2293796, 4259913 };
	private int[] frameCodes = new int[]{ 360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575 };
	private int[] anchorPositions = new int[]{ 3801145, 3932220, 5111869, 2752585, 2490440 };
	private int paletteCode = 12816;
	public static String label = "";
	private int fadeTimer = 0;
	private int delayTimer = 0;
	private int pauseTimer = 0;
	private int blinkTimer = 0;
	private int blinkFrame = 0;
	private int[] heightTable = new int[]{ 158, 158, 174, 156, 138, 145, 152, 136, 118, 90 };
	private int[] widthTable = new int[]{ 200, 200, 212, 238, 252, 260, 265, 280, 285, 300 };
	private boolean soundLoaded = false;
	private boolean inputLocked = false;
	private boolean animating = false;
	private boolean finished = false;
	public int volumeLevel;
	public int arrowPulse;
	private int[] extraOffsets = new int[]{ 0, 0, -1 };
	private int[] optionYOffsets = new int[]{ -34, 6, -7 };
	private static int loadIndex = 0;
	private static boolean threadIdle = true;
	private static LoadThread loadThread;
	/**
	 * Loading percentage drawn by the bar; starts at -1 and rises by 5, so it alternates even and
	 * odd (-1, 4, 9, 14...).
	 */
	private static int progress = 0;

	public SoundScreen(MainScene scene) {
		game = scene;
	}

	/**
	 * Only state 5 does anything: it loads the "load" sprite set and sets phase 1 with animStep
	 * -2, so drawLoading clears two frames and then goes straight to the progress bar. Load errors
	 * are ignored.
	 */
	public void loadAssets() {
		switch (MainScene.state) {
			case 5:
				animStep = 0;
				phase = 1;

				try {
					spriteSet = new ResourceFile("load", 8, 5);
					spriteSet.load();
				} catch (Exception ignored) {
					;
				}

				animStep = -2;
				progress = -1;
			default:
		}
	}

	public void update() {
		switch (MainScene.state) {
			case 1:
				tick();
			break;
			case 4:
				drawSoundPrompt(Engine.screen);
			break;
			case 5:
				drawLoading(Engine.screen);
			break;
			case 13:
				drawSoundSettings(Engine.screen);
			default:
		}
	}

	/**
	 * Nothing is freed while GameData.isBusy() is true.
	 */
	public void unload() {
		Object unused = null;
		if(GameData.isBusy()) {
			;
		} else {
			switch(MainScene.prevState) {
				case 0:
					try {
						if(MainScene.gameData.sound03 == null) {
							MainScene.gameData.sound03 = new SoundPlayer("03");
							MainScene.gameData.sound04 = new SoundPlayer("04");
						}
					} catch (Exception e) {
						System.out.println("Load sound for main menu error!!!");
						e.printStackTrace();
					}

					// drawSplash reads gameData.resources, so it must not run again until that
					// field is set anew.
					MainScene.gameData.resources.release();
					MainScene.gameData.resources.unload();
					MainScene.gameData.resources = null;
					MainScene.gameData.release();
					System.gc();
				break;
				case 4:
					soundIcon = null;
				break;
				case 5:
					// spriteSet is nulled here, so loadAssets has to run again before drawLoading
					// is next used.
					spriteSet.release();
					spriteSet = null;
					System.gc();
				default:
			}

		}
	}

	private void drawLoading(Graphics g) {
		int originX = 26;
		int originY = 32;
		int value;
		// A negative animStep counts blank frames up to 0 before any drawing.
		if(animStep < 0) {
			Engine.clear(0);
			++animStep;
		} else {
			int index;
			if(phase == 0) {
				Engine.clear(0);
				// Each frameCodes entry is shown for 3 steps, so steps 0 to 21 use entries 0 to 7.
				// In an entry, bits 0-3 pick which of four sprites appear, bits 4-7 pick each
				// sprite's frame, bits 8-11 choose positionsB over positionsA and two bits per
				// sprite from bit 12 select a nibble of paletteCode. For example 360449 has only
				// bit 0 of the low nibble set, so just sprite 0 is drawn, at positionsA[0] (x 49,
				// y 90 before the origin offset).
				if(animStep < 8 * 3 - 2) {
					for(index = 0; index < 4; ++index) {
						if((frameCodes[animStep / 3] >> index & 1) != 0) {
							spriteSet.setFrame(frameCodes[animStep / 3] >> 4 + index & 1, (byte)((paletteCode >> (frameCodes[animStep / 3] >> 12 + (index << 1) & 3) * 4 & 15) + MainScene.globalCounter));
							if((frameCodes[animStep / 3] >> 8 + index & 1) == 0) {
								value = positionsA[index];
							} else {
								value = positionsB[index];
							}

							g.drawImage(spriteSet.image, originX + (value & '\uffff'), originY + (value >> 16) & '\uffff', Graphics.VCENTER | Graphics.HCENTER);
						}
					}
				} else {
					spriteSet.frame(2);
					g.drawImage(spriteSet.image, originX + (anchorPositions[0] & '\uffff'), originY + (anchorPositions[0] >> 16 & '\uffff'), Graphics.VCENTER | Graphics.HCENTER);
					// Only at step 22 exactly, so the white fill flashes for a single frame.
					if(animStep <= 8 * 3 - 2) {
						Engine.clear(16777215);
					}

					if(animStep > 8 * 3 - 2) {
						// Alternates frame 5 and 6 every 3 steps, drawn at anchorPositions[3] or
						// [4].
						index = animStep / 3 % 2 == 0?5:6;
						spriteSet.frame(index + 0);
						g.drawImage(spriteSet.image, originX + (anchorPositions[index - 2] & '\uffff'), originY + (anchorPositions[index - 2] >> 16 & '\uffff'), Graphics.VCENTER | Graphics.HCENTER);
						spriteSet.frame(3);
						g.drawImage(spriteSet.image, originX + (anchorPositions[1] & '\uffff'), originY + (anchorPositions[1] >> 16 & '\uffff'), Graphics.VCENTER | Graphics.HCENTER);
						spriteSet.frame(4);
						g.drawImage(spriteSet.image, originX + (anchorPositions[2] & '\uffff'), originY + (anchorPositions[2] >> 16 & '\uffff'), Graphics.VCENTER | Graphics.HCENTER);
					}
				}

				++animStep;
				// After step 36 the animation gives way to the progress bar.
				if(animStep > 12 * 3) {
					animStep = 0;
					phase = 1;
				}
			} else {
				int barWidth = 100;
				originY += 134;
				Engine.screen.setColor(598825);
				// The 100-pixel bar is centred: (176 - 100) / 2 = 38.
				Engine.screen.fillRect((176 - barWidth) / 2, originY, barWidth, 4);
				Engine.screen.setColor(281460);
				Engine.screen.drawRect((176 - barWidth) / 2 - 1, originY - 1, barWidth + 2, 6);
				Engine.screen.setColor(3066306);
				// Clamped to 1..100, so the starting progress of -1 still shows a 1-pixel fill and
				// values up to 120 never overflow the frame.
				value = progress <= 0?1:progress;
				if(value > 100) {
					value = 100;
				}

				Engine.screen.fillRect((176 - barWidth) / 2, originY, barWidth * value / 100, 5);
				Engine.screen.setColor(1278093);
				Engine.screen.fillRect((176 - barWidth) / 2, originY + 3, barWidth * value / 100, 2);
				updateProgress();
			}
		}

	}

	/**
	 * Fills the whole screen black, writes "game paused" and a left softkey labelled "continue
	 * game".
	 */
	public static void drawPaused() {
		Engine.screen.setColor(0);
		Engine.screen.fillRect(0, 0, 176, 220);
		Engine.screen.setColor(16777215);
		Engine.screen.drawString("游戏暂停中...", 88, 101, Graphics.TOP | Graphics.HCENTER);
		MainScene.drawSoftkeyLeft("继续游戏", 1048575);
	}

	/**
	 * drawSplash leaves blinkFrame between 1 and 50; after resetTimers zeroes it, the 30th call
	 * here requests state 0.
	 */
	public void tick() {
		boolean done = false;
		this.drawSplash();
		if(this.blinkFrame == 30) {
			done = true;
		}

		++this.phase;
		if(done) {
			MainScene.requestState(0);
		}

	}

	public void drawSplash() {
		Engine.clear(16777215);
		game.drawFooter();
		MainScene.gameData.resources.frame(7);
		Engine.screen.drawImage(MainScene.gameData.resources.image, 88, 45, Graphics.TOP | Graphics.HCENTER);
		MainScene.gameData.resources.frame(1);
		Engine.screen.drawImage(MainScene.gameData.resources.image, this.centerX - 30, 120, Graphics.BOTTOM | Graphics.RIGHT);
		MainScene.gameData.resources.frame(0);
		Engine.screen.drawImage(MainScene.gameData.resources.image, 88, 100, Graphics.TOP | Graphics.HCENTER);
		if(this.blinkFrame >= 50) {
			this.blinkFrame = 0;
		}

		++this.blinkFrame;
	}

	public void resetTimers() {
		this.blinkFrame = 0;
		this.blinkTimer = 0;
		this.pauseTimer = 0;
		this.delayTimer = 0;
		this.fadeTimer = 0;
	}

	/**
	 * Keys are handled before drawing, so this frame still draws the prompt. The right softkey
	 * (-7, labelled "no") sets panX 0; -6, -5 and 53 answer "yes" with panX 90. Both reset the
	 * splash timers before switching to state 1.
	 */
	private void drawSoundPrompt(Graphics g) {
		Engine.clear(0);
		switch(Engine.keyCode) {
			case -7:
				Engine.panX = 0;
				resetTimers();
				MainScene.requestState(1);
			break;
			case -6:
			case -5:
			case 53:
				Engine.panX = 90;
				resetTimers();
				MainScene.requestState(1);
			default:
		}

		// The icon is loaded once; the loader is released at once, keeping only the image returned
		// by frame(7).
		if(this.soundIcon == null) {
			try {
				ResourceFile loader = new ResourceFile("load", 8, 0);
				loader.load();
				this.soundIcon = loader.frame(7);
				loader.release();
				loader = null;
				System.gc();
			} catch (Exception e) {
				Log.log(new StringBuffer().append("err @ create sound pic : ").append(e.getMessage()).toString());
			}
		}

		g.drawImage(this.soundIcon, 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(16777215);
		g.drawString("开启声音？", 88, 115, Graphics.TOP | Graphics.HCENTER);
		MainScene.drawSoftkeyLeft("是", 16777215);
		MainScene.drawSoftkeyRight("否", 16777215);
	}

	public void drawSoundSettings(Graphics g) {
		Engine.clear(16777215);
		if(MainScene.gameData.sound02 == null) {
			try {
				MainScene.gameData.sound02 = new SoundPlayer("02");
			} catch (Exception e) {
				System.out.println("Load sound for setting error!!!");
				e.printStackTrace();
			}
		}

		switch(Engine.keyCode) {
			case -7:
				// The right softkey first closes an open dialog and toggles sound; only with no
				// dialog does it leave for state 2.
				if(game.dialogOpen) {
					game.dialogOpen = false;
					MainScene.gameData.toggleSound();
				} else {
					MainScene.requestState(2);
					game.resetAnimation();
				}
			break;
			case -4:
			case 54:
				// Cycles panX between its two values: 90 + 90 = 180 exceeds 90 and wraps to 0.
				Engine.panX += 90;
				if(Engine.panX > 90) {
					Engine.panX = 0;
				}

				this.updateVolumeLevel();

				try {
					Engine.play(MainScene.gameData.sound02, false);
				} catch (Exception e) {
					System.out.println("SoundPlay error!!! @ create sound : 02");
					e.printStackTrace();
				}
			break;
			case -3:
			case 52:
				// 0 - 90 = -90 wraps to 90, so left and right both just flip the setting.
				Engine.panX -= 90;
				if(Engine.panX < 0) {
					Engine.panX = 90;
				}

				this.updateVolumeLevel();

				try {
					Engine.play(MainScene.gameData.sound02, false);
				} catch (Exception e) {
					System.out.println("SoundPlay error!!! @ create sound : 02");
					e.printStackTrace();
				}
			default:
		}

		game.refresh();
		MainScene.gameData.sprites.frame(89);
		g.drawImage(MainScene.gameData.sprites.image, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
		int top = this.centerY - (MainScene.gameData.sprites.image.getHeight() >> 1);
		int left = this.centerX - (MainScene.gameData.sprites.image.getWidth() >> 1);
		String soundText = "声音：";
		String onText = "开";
		String offText = "关";
		g.setColor(9126174);
		g.fillRect(left + 20, top + 28, 120, 21);
		MainScene.gameData.drawLabel(g, soundText, 5251084, 16775168, left + 40, top + 30, Graphics.TOP | Graphics.LEFT);
		// The value's right edge mirrors the label's left edge: with left at 10, the label starts
		// at 50 and the value ends at 176 - 50 = 126.
		MainScene.gameData.drawLabel(g, Engine.panX > 0?onText:offText, 5251084, 16775168, 176 - (left + 40), top + 30, Graphics.TOP | Graphics.RIGHT);
		// arrowPulse cycles 0 to 3, so on every fourth frame the arrows sit one pixel further out,
		// giving a small pulse.
		if(this.arrowPulse == 3) {
			MainScene.gameData.drawLabel(g, "<", 5251084, 16775168, 176 - (left + 40) - Engine.font.stringWidth(onText) - 3, top + 30, Graphics.TOP | Graphics.RIGHT);
			MainScene.gameData.drawLabel(g, ">", 5251084, 16775168, 176 - (left + 40) + 3, top + 30, Graphics.TOP | Graphics.LEFT);
		} else {
			MainScene.gameData.drawLabel(g, "<", 5251084, 16775168, 176 - (left + 40) - Engine.font.stringWidth(onText) - 2, top + 30, Graphics.TOP | Graphics.RIGHT);
			MainScene.gameData.drawLabel(g, ">", 5251084, 16775168, 176 - (left + 40) + 2, top + 30, Graphics.TOP | Graphics.LEFT);
		}

		++this.arrowPulse;
		this.arrowPulse %= 4;
		this.drawRightButton(g);
	}

	/**
	 * Maps panX 30, 60 and 90 to levels 0, 1 and 2, any other value to -1; the settings panel only
	 * produces 0 or 90, giving -1 or 2.
	 */
	public void updateVolumeLevel() {
		switch(Engine.panX) {
			case 30:
				this.volumeLevel = 0;
			break;
			case 60:
				this.volumeLevel = 1;
			break;
			case 90:
				this.volumeLevel = 2;
			break;
			default:
				this.volumeLevel = -1;
		}

	}

	public void drawMainMenu(Graphics g) {
		Object unused = null;
		// Nothing is drawn while GameData.isIdle() is true.
		if(GameData.isIdle()) {
			;
		} else {
			Engine.clear(16777215);
			game.refresh();
			MainScene.gameData.sprites.frame(89);
			g.drawImage(MainScene.gameData.sprites.image, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
			if(MainScene.gameData.soundOn) {
				// Two options (frames 119 and 120) appear unless sound is on and the map is
				// disabled or hidden, in which case only frame 120 is centred under a fixed
				// highlight.
				if(MapData.enabled && !MapData.hidden) {
					g.setColor(9126174);
					// game.stateTimer indexes optionYOffsets, so it must stay in 0..2.
					g.fillRect(this.centerX - 47, this.centerY + this.optionYOffsets[game.stateTimer], 94, 28);
					MainScene.gameData.sprites.frame(119);
					g.drawImage(MainScene.gameData.sprites.image, this.centerX, this.centerY - 20, Graphics.VCENTER | Graphics.HCENTER);
					MainScene.gameData.sprites.frame(120);
					g.drawImage(MainScene.gameData.sprites.image, this.centerX, this.centerY + 20, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					g.setColor(9126174);
					g.fillRect(this.centerX - 47, this.centerY - 14, 94, 28);
					MainScene.gameData.sprites.frame(120);
					g.drawImage(MainScene.gameData.sprites.image, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
				}
			} else {
				g.setColor(9126174);
				g.fillRect(this.centerX - 47, this.centerY + this.optionYOffsets[game.stateTimer], 94, 28);
				MainScene.gameData.sprites.frame(119);
				g.drawImage(MainScene.gameData.sprites.image, this.centerX, this.centerY - 20, Graphics.VCENTER | Graphics.HCENTER);
				MainScene.gameData.sprites.frame(120);
				g.drawImage(MainScene.gameData.sprites.image, this.centerX, this.centerY + 20, Graphics.VCENTER | Graphics.HCENTER);
			}

			this.drawLeftButton(g);
			this.drawRightButton(g);
			if(MainScene.gameData.hintVisible) {
				MainScene.gameData.drawText(g, "", true, true);
			}

			++animFrame;
			animFrame %= 4;
		}
	}

	/**
	 * The button sprites sit in the bottom corners, inset 5 pixels from the side and 10 from the
	 * bottom edge.
	 */
	public void drawLeftButton(Graphics g) {
		MainScene.gameData.sprites.frame(43);
		g.drawImage(MainScene.gameData.sprites.image, this.edgeMargin, 220 - this.bottomMargin, Graphics.BOTTOM | Graphics.LEFT);
	}

	public void drawRightButton(Graphics g) {
		MainScene.gameData.sprites.frame(44);
		g.drawImage(MainScene.gameData.sprites.image, 176 - this.edgeMargin, 220 - this.bottomMargin, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void drawLeftHint(Graphics g) {
		MainScene.gameData.sprites.frame(41);
		g.drawImage(MainScene.gameData.sprites.image, this.edgeMargin, 220 - this.bottomMargin, Graphics.BOTTOM | Graphics.LEFT);
	}

	public void drawRightHint(Graphics g) {
		MainScene.gameData.sprites.frame(42);
		g.drawImage(MainScene.gameData.sprites.image, 176 - this.edgeMargin, 220 - this.bottomMargin, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Each call creates a new LoadThread and marks the loader busy until stopLoadThread sets
	 * threadIdle back to true.
	 */
	public static synchronized void startLoadThread(int index) {
		loadIndex = index;
		threadIdle = false;
		loadThread = new LoadThread();
		(new Thread(loadThread)).start();
	}

	public static synchronized void stopLoadThread() {
		threadIdle = true;
		loadIndex = -1;
		loadThread = null;
	}

	/**
	 * After loading has finished (loadState -100) commands go straight to MainScene.handleCommand
	 * instead of a thread.
	 */
	public static final synchronized void runLoad() {
		if(loadState >= -1) {
			try {
				startLoadThread(loadIndex);
			} catch (Exception e) {
				Log.log(new StringBuffer().append("loading err in loadByThread!!!").append(e.getMessage()).toString());
			}
		} else {
			MainScene.handleCommand(loadIndex);
		}

	}

	/**
	 * On even MainScene.animFrame values an even progress starts a load thread for that index; an
	 * odd progress returns early while the thread is still busy, holding the bar until
	 * stopLoadThread runs. Starting at -1, progress passes 119 and reaches 124, which ends loading
	 * on the next call.
	 */
	private static void updateProgress() {
		if(MainScene.animFrame % 2 == 0) {
			try {
				if(progress % 2 == 0) {
					startLoadThread(progress);
				} else if(!threadIdle) {
					return;
				}
			} catch (Exception e) {
				Log.log("loading err:", e.getMessage());
			}
		}

		// The state switch happens at most 5 points past 100, so the clamped bar sits full for a
		// few frames first.
		if(progress >= 120) {
			MainScene.requestState(1);
			pendingTimer = 0;
			animFrame = 0;
			loadState = -100;
		}

		if(MainScene.animFrame % 2 == 0) {
			progress += 5;
		}

	}

	/**
	 * Setting loadState to -1 makes runLoad use worker threads during the loading screen.
	 */
	public static void beginGameLoad() {
		Engine.clear(0);

		try {
			MainScene.requestState(5);
			loadState = -1;
		} catch (Exception e) {
			Log.log(new StringBuffer().append("Loading Err @ ").append(loadState).toString());
			Log.log(e);
		}

	}
}
