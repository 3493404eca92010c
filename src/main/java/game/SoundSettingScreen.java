/*
 * Draws several front-end screens of a 176x208 game and handles their keys, chosen by
 * GameController.currentState in renderState: a splash that moves on to state 0, a yes/no sound
 * prompt, an intro that plays a blink animation or a loading bar, and an on/off sound setting. The
 * main menu, the corner hint icons and the pause screen are drawn when other code calls them.
 * prepareAnimation sets up state 5 before it is drawn, and releaseResources frees whatever the
 * state being left (previousState) held. Loading advances through updateProgress, which starts a
 * StateUpdater thread on every other progress value and waits for stopLoading before going on; the
 * fields shared with that thread are static.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.Logger;
import com.dralatec.pub.SoundPlayer;
import com.dralatec.pub.StateUpdater;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoundSettingScreen

{

	/**
	 * Static, so the controller from the most recently built instance is the one the static
	 * loading methods such as runLoadStep use.
	 */
	private static GameController game;
    
	public SoundSettingScreen(GameController parent)

	{game = parent;}

	
    /**
     * Loaded by prepareAnimation for state 5 and cleared by releaseResources on leaving it;
     * drawIntro reads frames from it only while subState is 0.
     */
    private static ImageBin animation = null;
	
    /**
     * Filled lazily by drawSoundPrompt and set back to null when state 4 is left, so the picture
     * is reloaded each time the prompt is entered.
     */
    private Image soundPic;

    //img offset
    private int edgeX = 5;
    /**
     * With edgeX, insets the hint icons from the bottom corners of the screen; for example the
     * right hint's bottom-right corner lands at (176-5, 208-10) = (171, 198).
     */
    private int edgeY = 10;
    private int selectedIndex = -1;
    private int offsetY = -7;
    private int marker = -1;
    private int slotOffset = -38;
    /**
     * 88 and 104 are half of 176 and 208, so centerX and centerY mark the screen centre that the
     * frame image and menu items are placed around.
     */
    private int centerX = 88;
    private int centerY = 104;
    private int pendingFlag = 55;
    private int bottomOffset = -130;
    private int spare = 0;
    private int stepCount = 3;
    private static int frameTick = 0;
    /**
     * Cycles 0..3 in drawMainMenu and is reset to 0 when loading finishes.
     */
    private static int animFrame = 0;
    /**
     * Negative values are black lead-in frames counted up to 0 before anything is drawn.
     */
    private int introFrame = 0;
    /**
     * 0 selects the blink animation in drawIntro and any other value selects the loading bar;
     * updateSplash also increments it.
     */
    private int subState = 0;
    // packed offsets: high 16 bits y, low 16 bits x
    private int[] blinkOffsetsA = {
            90<<16 | 49,
            35<<16 | 101,
            28<<16 | 32,
            65<<16 | 80
    };
    /**
     * Alternative part positions, used for part i when bit 8+i of the current blink pattern is
     * set.
     */
    private int[] blinkOffsetsB = {
            82<<16 | 52,
            37<<16 | 95,
            35<<16 | 36,
            65<<16 | 73
    };
    /**
     * enterLoadState sets -1 and finished loading sets -100; runLoadStep calls loadStage while
     * this is at least -1 and handleAction below that.
     */
    public static int loadState = 0;
    // per frame: visibility, image, offset set and palette bits for each of the four parts
    private int[] blinkPatterns = {
            0x00058001,
            0x00058003,
            0x0005B013,
            0x00053033,
            0x00053037,
            0x0005303F,
            0x000930FF,
            0x000FFFFF,
    };
    /**
     * Packed the same way as the blink offsets, with y high and x low; 0x003A0039 puts image 2 at
     * (26+57, 26+58) = (83, 84). Index 0 is used for image 2, 1 and 2 for images 3 and 4, and 3 or
     * 4 for images 5 and 6.
     */
    private int[] faceFrames = {
            0x003A0039,
            0x003C003C,
            0x004E003D,
            0x002A0049,
            0x00260048
    };
    /**
     * Holds four 4-bit palette numbers picked by a part's 2-bit slot; 0x3210 maps slot k to
     * palette k before extraCounter is added.
     */
    private int paletteKey = 0x00003210;
    public static String pendingText = "";

   
    private int idleTimer; private int hoverTimer;
    private int pressTimer; private int bounceTimer;
    private int cycleCounter;

    private int[] pitchTable = {0x9E, 0x9E, 0xAE, 0x9C, 0x8A, 0x91, 0x98, 0x88, 0x76, 0x5A};

    private int[] delayTable = {200, 200, 212, 238, 252, 260, 265, 280, 285, 300};
    
    private boolean isDirty = false;
    private boolean isLoading = false;
    private boolean isRunning = false;
    private boolean isClosed = false;



    /**
     * Set by updateVolumeIndex; the toggle on this screen leaves soundLevel at 0 or 90, which
     * gives -1 or 2.
     */
    public int volumeLevel;

    /**
     * Runs 0..3 and wraps; on 3 the setting arrows are drawn one pixel further from the value.
     */
    public int blinkCounter;

    private int[] stepOffsets = {0, 0, -1};
    
    /**
     * Indexed by startMenuIndex as the y offset of the 28-pixel highlight from centerY: 0 covers
     * -34..-6, centred on image 119 at -20, and 1 covers 6..34, centred on image 120 at +20.
     */
    private int[] selectionOffsets = {-34, 6, -7};

    // Loading variables.
    private static int loadArg = 0;
    /**
     * False while a load step thread runs; startLoadThread clears it, stopLoading sets it, and
     * updateProgress waits on it.
     */
    private static boolean loadDone = true;
    private static StateUpdater loadThread;
    /**
     * Starts at -1 and rises by 5, so its parity alternates: -1, 4, 9, 14 and so on. Even values
     * start a load step that gets the value as its argument, and odd values wait for that step to
     * finish.
     */
    private static int progress = 0;

    /**
     * Only state 5 needs setup: it loads the intro bin and resets the counters that drawIntro
     * reads.
     */
    public void prepareAnimation()
    {
        switch (GameController.currentState)
        {
        case 5:
            introFrame = 0;
            subState = 1;
            try
            {
                animation = new ImageBin("load", 8, 5);
                animation.closeStream();
            }
            catch (Exception ex)
            {
            }
            // -2 gives two black frames first, and subState 1 sends drawIntro straight to the
            // loading bar. The odd starting progress means the first update waits instead of
            // starting a thread.
            introFrame = -2;
            progress = -1;
            break;
        }
    }


    /**
     * Dispatches one frame of drawing by current state; other states draw nothing here.
     */
    public void renderState()
    {
        switch (GameController.currentState)
        {
            case 1:
                {
                    updateSplash();
                    break;
                }

                case 4:
            //sound prompt
                {
                    drawSoundPrompt(GameScreen.screenGraphics);
                    break;
                }
                case 5:
                {
                    drawIntro(GameScreen.screenGraphics);
                    break;
                }
                case 13:
                {
                    drawSoundSetting(GameScreen.screenGraphics);
                    break;
                }
        }
    }


    /**
     * Keyed on the state being left, so each branch frees only what that state loaded.
     */
    public void releaseResources()
    {
        switch (GameController.previousState)
        {
            case 0:
                {
                    try
                    {
                        // The null check loads the menu sounds only once, no matter how often
                        // state 0 is left.
                        if (GameController.gameState.moveSound == null)
                        {
                            GameController.gameState.moveSound = new SoundPlayer("03");
                            GameController.gameState.confirmSound = new SoundPlayer("04");
                        }
                    }
                    catch (Exception ex)
                    {
                        System.out.println("Load sound for main menu error!!!");
                        ex.printStackTrace();
                    }
                    // The background bin is cleared and dropped, so a later splash needs a fresh
                    // one before drawSplash can run again.
                    GameController.gameState.backgroundImage.clearCache();
                    GameController.gameState.backgroundImage.release();
                    GameController.gameState.backgroundImage = null;
                    GameController.gameState.syncSharedState();
                    System.gc();
                    break;
                }
            case 4:
                {
                    // Dropping the picture makes drawSoundPrompt reload it the next time the
                    // prompt is entered.
                    soundPic = null;
                    break;
                }
            case 5:
                {
                    animation.clearCache();
                    animation = null;
                    System.gc();
                    break;
                }
        }
    }




    private void drawIntro(Graphics g)

    {
    // Origin that every packed offset in the intro is added to.
    int baseX, baseY; baseX = 26; baseY = 26;
        int framesPerStep = 3;

        if (introFrame < 0)
        {
            GameScreen.fillScreen(0);
            introFrame++;
            return;
        }

        if (subState == 0)
        {
            GameScreen.fillScreen(0);
            // Eight patterns of 3 frames each would run to 24, but the bound of 22 shows the last
            // pattern (index 7) only on frame 21, leaving frame 22 for the white flash.
            if (introFrame < (8 * framesPerStep) - (framesPerStep - 1))
            {
                for (int i = 0; i < 4; i++)
                {
                    // Bit i makes part i visible. For pattern 0x00058001 only part 0 is shown,
                    // with image 0, offset set A, and slot 0 (bits 12-13), which is palette 0.
                    if (((blinkPatterns[introFrame / framesPerStep] >> i) & 1) != 0)
                    {
                        // The image is bit 4+i. The palette is the paletteKey nibble chosen by the
                        // 2-bit field at 12+2i, shifted by extraCounter.
                        animation.getImage(((blinkPatterns[introFrame / framesPerStep] >> 4 + i) & 1), (byte) ((paletteKey >> (4 * ((blinkPatterns[introFrame / framesPerStep] >> ((12 + (i << 1)))) & 3)) & 0xF) + GameController.extraCounter));
                        int offsets = ((blinkPatterns[introFrame / framesPerStep] >> (8 + i) & 1) == 0) ? blinkOffsetsA[i] : blinkOffsetsB[i];
                        // x is the low 16 bits and y the high 16 bits, so blinkOffsetsA[0] centres
                        // the part at (26+49, 26+90) = (75, 116).
                        g.drawImage(animation.currentImage, baseX + (offsets & 0xFFFF), baseY + ((offsets >> 16) & 0xFFFF), Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
            else
            {
                animation.getImage(2);
                g.drawImage(animation.currentImage, baseX + (faceFrames[0] & 0xFFFF), baseY + ((faceFrames[0] >> 16) & 0xFFFF), Graphics.VCENTER | Graphics.HCENTER);
                // On frame 22 alone, the white fill covers image 2 and produces a one-frame flash.
                if (introFrame <= ((8 * framesPerStep) - 2))
                    GameScreen.fillScreen(0xFFFFFF);

                if (introFrame > ((8 * framesPerStep) - 2))
                {
                    // Alternates every 3 frames: frame 23 gives 23/3 = 7, which is odd, so image
                    // 6; frames 24..26 give 8, which is even, so image 5.
                    int idx = (((introFrame / framesPerStep) % 2) == 0) ? 5 : 6;
                    animation.getImage(idx);
                    g.drawImage(animation.currentImage, baseX + (faceFrames[idx - 2] & 0xFFFF), baseY + ((faceFrames[idx - 2] >> 16) & 0xFFFF), Graphics.VCENTER | Graphics.HCENTER);
                    animation.getImage(3);
                    g.drawImage(animation.currentImage, baseX + (faceFrames[1] & 0xFFFF), baseY + ((faceFrames[1] >> 16) & 0xFFFF), Graphics.VCENTER | Graphics.HCENTER);
                    animation.getImage(4);
                    g.drawImage(animation.currentImage, baseX + (faceFrames[2] & 0xFFFF), baseY + ((faceFrames[2] >> 16) & 0xFFFF), Graphics.VCENTER | Graphics.HCENTER);
                }
            }

            introFrame++;
            // After frame 36 the counter restarts at 0 in subState 1, so later frames draw the
            // loading bar.
            if (introFrame > 12 * framesPerStep)
            {
                introFrame = 0;
                subState = 1;
            }
        }
        else
        {
            int barW = 100;
            // Places the 100-pixel bar at y 160 and x (176-100)/2 = 38.
            baseY += 134;

            GameScreen.screenGraphics.setColor(0x092329);
            GameScreen.screenGraphics.fillRect((176 - barW) >> 1, baseY, barW, 4);

            GameScreen.screenGraphics.setColor(0x044B74);
            GameScreen.screenGraphics.drawRect(((176 - barW) >> 1) - 1, baseY - 1, barW + 2, 6);

            GameScreen.screenGraphics.setColor(0x2EC9C2);
            // At least 1 and at most 100 percent, since progress starts at -1 and ends above 100;
            // progress 44 gives a 44-pixel fill.
            int pct = (progress > 0) ? progress : 1;
            if (pct > 100) pct = 100;
            GameScreen.screenGraphics.fillRect((176 - barW) >> 1, baseY, (barW * pct) / 100, 5);

            GameScreen.screenGraphics.setColor(0x13808D);
            GameScreen.screenGraphics.fillRect((176 - barW) >> 1, baseY + 3, (barW * pct) / 100, 2);

            // Advances loading after the bar is drawn, so the bar shows the value from before this
            // frame's step.
            updateProgress();
        }
    }



    /**
     * Paints a black screen with "game paused" centred near mid-height and a "continue game" left
     * soft key.
     */
    public static void drawPauseScreen()
    {
        GameScreen.screenGraphics.setColor(0x000000);
        GameScreen.screenGraphics.fillRect(0, 0, 176, 208);
        GameScreen.screenGraphics.setColor(0xFFFFFF);
        GameScreen.screenGraphics.drawString("游戏暂停中...", 176 / 2, 97, Graphics.TOP | Graphics.HCENTER);
        GameController.drawButtonLeft("继续游戏", 0x0FFFFF);
    }


    /**
     * drawSplash increments cycleCounter first, so the hand-off to state 0 happens on the frame
     * that counter reaches 30, which is 30 frames after resetTimers.
     */
    public void updateSplash()
    {
        int exitFlag = 0;
        drawSplash();
        if (cycleCounter == 30)
        {
            exitFlag = 1;
        }
        subState++;
        if (exitFlag != 0)
        {
            GameController.requestState(0);
        }
    }


    public void drawSplash()
    {
        GameScreen.fillScreen(0xFFFFFF);
        game.drawFrame();
        GameController.gameState.backgroundImage.getImage(7);
        GameScreen.screenGraphics.drawImage(GameController.gameState.backgroundImage.currentImage, 176 / 2, 39, Graphics.TOP | Graphics.HCENTER);
        GameController.gameState.backgroundImage.getImage(1);
        GameScreen.screenGraphics.drawImage(GameController.gameState.backgroundImage.currentImage, centerX - 30, centerY + 10, Graphics.BOTTOM | Graphics.RIGHT);
        GameController.gameState.backgroundImage.getImage(0);
        GameScreen.screenGraphics.drawImage(GameController.gameState.backgroundImage.currentImage, 176 / 2, 94, Graphics.TOP | Graphics.HCENTER);

        // Wraps the counter at 50.
        if (cycleCounter >= 50)
        {
            cycleCounter = 0;
        }
        cycleCounter++;
    }

    public void resetTimers()
    {
        // Zeroing cycleCounter here restarts the splash countdown when the prompt is answered.
        cycleCounter = bounceTimer = pressTimer = hoverTimer = idleTimer = 0;
    }







    /**
     * The key is handled before drawing, so the prompt is still painted on the frame it is
     * answered.
     */
    private void drawSoundPrompt(Graphics g)

    {   

    	
        GameScreen.fillScreen(0);

        switch (GameScreen.previousKey)
        {
            case -7:
                {
                    // -7 turns sound off (level 0); the other listed keys turn it on at 90, the
                    // same value the setting screen toggles to.
                    GameScreen.soundLevel = 0;
                    resetTimers();
                    GameController.requestState(1);
                    break;
                }

                case -6:
            // Left soft key
            case -5:
            // OK
            case 53:
            // key 5
                {
                    GameScreen.soundLevel = 90;

                    resetTimers();
                    
                    GameController.requestState(1);

                    break;
                }
        }

        

        if (soundPic == null)
        {
        	try

            {
                // A temporary bin: only image 7 is kept, and the rest is cleared at once.
                ImageBin bin = new ImageBin("load", 8, 0);
                bin.closeStream();
                soundPic = bin.getImage(7);
                bin.clearCache();
                bin = null;
                System.gc();
            }

            catch (Exception ce)
            {

                Logger.logMessage("err @ create sound pic : " + ce.getMessage());
            }

        }
        // The picture's bottom edge sits at the screen centre, and the question "enable sound?"
        // sits just below it at y 109, with yes and no buttons.
        g.drawImage(soundPic, 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xFFFFFF);

        g.drawString("开启声音？", 88, 109, Graphics.TOP | Graphics.HCENTER);
        GameController.drawButtonLeft("是", 0xFFFFFF);
        GameController.drawButtonRight("否", 0xFFFFFF);
    }





    public void drawSoundSetting(Graphics g)

    {
    	String soundOnText = null; String label = null;
        String soundOffText = null;

        
        // When checkEntry9 returns true, nothing is drawn or handled this frame.
        if (GameCanvas.checkEntry9())
            return;

        GameScreen.fillScreen(0xFFFFFF);
        // Loads the click sound "02" once and reuses it on later frames.
        if (GameController.gameState.volumeSound == null)
        {
            try
            {
                GameController.gameState.volumeSound = new SoundPlayer("02");
            }
            catch (Exception ex)
            {
                System.out.println("Load sound for setting error!!!");
                ex.printStackTrace();
            }
        }

        switch (GameScreen.previousKey)
        {
            case -7:
                {
                    // When input is locked, the first -7 only unlocks it and restarts the stage
                    // music; otherwise it leaves to state 2.
                    if (game.inputLocked)
                    {
                        game.inputLocked = false;
                        GameController.gameState.playStageMusic();
                    }
                    else
                    {
                        GameController.requestState(2);
                        game.resetAnimation();
                    }
                    break;
                }
                case -3:
            // LEFT
            case 52:
            // key 4
                {
                    // Together with the right branch, this only toggles between 0 and 90: 90
                    // becomes 0, and 0 becomes -90, which wraps to 90.
                    GameScreen.soundLevel -= 90;
                    if (GameScreen.soundLevel < 0)
                        GameScreen.soundLevel = 90;
                    updateVolumeIndex();
                    try
                    {
                        GameScreen.playSound(GameController.gameState.volumeSound, false);
                    }
                    catch (Exception ce)
                    {
                        System.out.println("SoundPlay error!!! @ create sound : 02");
                        ce.printStackTrace();
                    }
                    break;
                }
                case -4:
            // RIGHT
            case 54:
            // key 6
                {
                    // 0 becomes 90, and 90 becomes 180, which wraps to 0.
                    GameScreen.soundLevel += 90;
                    if (GameScreen.soundLevel > 90)
                        GameScreen.soundLevel = 0;
                    updateVolumeIndex();
                    try
                    {
                        GameScreen.playSound(GameController.gameState.volumeSound, false);
                    }
                    catch (Exception ex)
                    {
                        System.out.println("SoundPlay error!!! @ create sound : 02");
                        ex.printStackTrace();
                    }
                    break;
                }
        }

        game.setBackground();
        GameController.gameState.imageBank.getImage(89);
        g.drawImage(GameController.gameState.imageBank.currentImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        
        //背景框
        int baseY = (centerY) - (GameController.gameState.imageBank.currentImage.getHeight() >> 1);
        // Top-left corner of frame image 89, centred on the screen; the band, label and value are
        // all placed from it.
        int baseX = (centerX) - (GameController.gameState.imageBank.currentImage.getWidth() >> 1);
        soundOnText = "开";
        soundOffText = "关";
        label = "声音：";

        g.setColor(0x8B411E);

        //声音框区域
        g.fillRect(baseX + 20, baseY + 28, 120, 21);

        //声音
        GameController.gameState.drawOutlinedText(g, label, 0x50200C, 0xFFF800, baseX + 40, baseY + 30, Graphics.TOP | Graphics.LEFT);
        //开关
        GameController.gameState.drawOutlinedText(g, GameScreen.soundLevel > 0 ? soundOnText : soundOffText, 0x50200C, 0xFFF800, 
        		(176 - (baseX + 40)), baseY + 30,Graphics.TOP | Graphics.RIGHT);

        // The arrows sit 3 pixels from the value on the fourth frame and 2 pixels on the others,
        // making a small pulse. The gap for "<" is measured with the width of "开".
        if(blinkCounter ==3)	
        {GameController.gameState.drawOutlinedText(g, "<" , 0x50200C, 0xFFF800, 
        		(176 - (baseX + 40)) - GameScreen.defaultFont.stringWidth(soundOnText)-3, baseY + 30,Graphics.TOP | Graphics.RIGHT);
        GameController.gameState.drawOutlinedText(g, ">" , 0x50200C, 0xFFF800,
        		(176 - (baseX + 40))+3, baseY + 30,Graphics.TOP | Graphics.LEFT);}
        else
        	{		GameController.gameState.drawOutlinedText(g, "<" , 
        			0x50200C, 0xFFF800, (176 - (baseX + 40)) - GameScreen.defaultFont.stringWidth(soundOnText)-2, 	baseY + 30,Graphics.TOP | Graphics.RIGHT);
        	  GameController.gameState.drawOutlinedText(g, ">" , 0x50200C, 0xFFF800, (176 - (baseX + 40))+2, baseY + 30,Graphics.TOP | Graphics.LEFT);
        	 }


        blinkCounter++;
        // Keeps the counter in 0..3 so the pulse repeats every four frames.
        blinkCounter = (blinkCounter )%(4);
        
        this.drawRightHint(g);
    }
    
    
    
    
    
    
    /**
     * Maps 30, 60 and 90 to 0, 1 and 2; any other level, including 0, gives -1.
     */
    public void updateVolumeIndex()
    {
        switch (GameScreen.soundLevel)
        {
            case 30:
                volumeLevel = 0;
                break;
            case 60:
                volumeLevel = 1;
                break;
            case 90:
                volumeLevel = 2;
                break;
            default:
                volumeLevel = -1;
        }
    }


    public void drawMainMenu(Graphics g)

    {
        GameScreen.fillScreen(0xFFFFFF);
        game.setBackground();
        GameController.gameState.imageBank.getImage(89);
        g.drawImage(GameController.gameState.imageBank.currentImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

        // The single-item layout is used only when the game state is active and not both
        // registered and out of trial; every other case gets the two-item layout.
        if (GameController.gameState.active)
        {
            if ((MapState.registered) && (!MapState.trial))
            {
            	 g.setColor(0x8B411E);
                g.fillRect(centerX - 47, centerY + selectionOffsets[game.startMenuIndex], 47 * 2, 28);
                
            	GameController.gameState.imageBank.getImage(119);
                g.drawImage(GameController.gameState.imageBank.currentImage, centerX, (centerY - 20), Graphics.VCENTER | Graphics.HCENTER);
                GameController.gameState.imageBank.getImage(120);
                g.drawImage(GameController.gameState.imageBank.currentImage, centerX, centerY + 20, Graphics.VCENTER | Graphics.HCENTER);
              
            }
            else
            {
            	 g.setColor(0x8B411E);
                // A 28-pixel rectangle from centerY-14 is centred on the single item drawn at
                // centerY.
                g.fillRect(centerX - 47, centerY -14, 47 * 2, 28);
                
            	GameController.gameState.imageBank.getImage(120);
                g.drawImage(GameController.gameState.imageBank.currentImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
               
            }
        }
        else {
        	g.setColor(0x8B411E);
           g.fillRect(centerX - 47, centerY + selectionOffsets[game.startMenuIndex], 47 * 2, 28);
           
    	GameController.gameState.imageBank.getImage(119);
           g.drawImage(GameController.gameState.imageBank.currentImage, centerX, (centerY - 20), Graphics.VCENTER | Graphics.HCENTER);
           GameController.gameState.imageBank.getImage(120);
           g.drawImage(GameController.gameState.imageBank.currentImage, centerX, centerY + 20, Graphics.VCENTER | Graphics.HCENTER);
         
        }


        this.drawLeftHint(g);
        this.drawRightHint(g);



        // Any pending dialog is drawn last so it covers the menu.
        if(GameController.gameState.dialogShown)
            GameController.gameState.showDialog(g, "", true, true);
        ++animFrame;
        animFrame = animFrame%(4+0);
    }

    public void drawLeftHint(Graphics g)
    {
    	GameController.gameState.imageBank.getImage(43);
        g.drawImage(GameController.gameState.imageBank.currentImage, edgeX, 208 - edgeY, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void drawRightHint(Graphics g)
    {
    	GameController.gameState.imageBank.getImage(44);
        g.drawImage(GameController.gameState.imageBank.currentImage, 176 - edgeX, 208 - edgeY, Graphics.BOTTOM | Graphics.RIGHT);
    }




    public void drawLeftAlt(Graphics g)
    {
    	GameController.gameState.imageBank.getImage(41);
        g.drawImage(GameController.gameState.imageBank.currentImage, edgeX, 208 - edgeY, Graphics.BOTTOM | Graphics.LEFT);
    }

    
    
    
    
    /**
     * Draws nothing when checkEntry4 returns true.
     */
    public void drawRightAlt(Graphics g)
    {
        if (GameCanvas.checkEntry4())
            return;
        GameController.gameState.imageBank.getImage(42);
        g.drawImage(GameController.gameState.imageBank.currentImage, 176 - edgeX, 208 - edgeY, Graphics.BOTTOM | Graphics.RIGHT);
    }


    //start load progress threading    
    public static synchronized void startLoadThread(int i)

    {
        // loadDone is cleared before the thread starts, so updateProgress waits even if the thread
        // has not run yet. The argument is kept for runLoadStep.
        loadArg = i;
        loadDone = false;
        loadThread = new StateUpdater();
        new Thread(loadThread).start();
    }


    //end     
    public static synchronized void stopLoading()
    {
        // Marks the step finished and resets the argument so updateProgress can move on.
        loadDone = true;
        loadArg = -1;
        loadThread = null;
    }


    /**
     * Runs one load step with loadArg. During loading it calls loadStage, logging any exception
     * without rethrowing; after loading it passes the argument to handleAction.
     */
    public static final synchronized void runLoadStep()
    {
        if (loadState >= -1)
        {
            try
            {
                game.loadStage(loadArg);
            }
            catch (Exception ex)
            {
                Logger.logMessage("loading err in loadByThread!!!" + ex.getMessage());
            }
        }
        else
        {
            GameController.handleAction(loadArg);
        }
    }


    /**
     * Runs once per bar frame. Only even GameController.animFrame frames start threads or add to
     * progress, and an unfinished thread holds the whole step back.
     */
    private static void updateProgress()

    {
        if (GameController.animFrame % 2 == 0)
        {
            try
            {
                // In Java -1 % 2 is -1, so the starting value counts as odd and starts no thread.
                if (progress % 2 == 0)
                {
                    startLoadThread(progress);
                }
                else if (!loadDone)
                {
                    // Returning here also skips the completion check and the increment, so the bar
                    // holds still until the thread finishes.
                    return;
                }
            }
            catch (Exception e)
            {
                Logger.logPair("loading err:", e.getMessage());
            }
        }
        // Checked before the increment: 119 becomes 124 on an even frame, and a later frame sees
        // 124 and switches to state 1 with loadState -100.
        if (progress >= 120)
        {
            GameController.requestState(1);
            frameTick = 0;
            animFrame = 0;
            loadState = -100;
        }
        if (GameController.animFrame % 2 == 0)
        {
            progress += 5;
        }
    }


    /**
     * Clears the screen, requests state 5, and sets loadState to -1 so runLoadStep routes to
     * loadStage.
     */
    public static void enterLoadState()

    {
        GameScreen.fillScreen(0);
        try
        {
            GameController.requestState(5);
            loadState = -1;
        }
        catch (Exception ce)
        {
            Logger.logMessage("Loading Err @ " + loadState);
            Logger.logException(ce);
        }
    }
}
