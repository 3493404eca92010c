/*
 * Plays scripted cut-scenes one frame per call: the current line of the screenPicA script is
 * either shown as dialogue through paintDialog or run as a numbered '&' animation command, and
 * frameY moves to the next line once that line's frame limit, input or frameVisible signal is
 * reached. bonusCount2 is tested first, then world and level, and the result picks which command
 * set applies. frameCounter2 counts frames within a line and is zeroed whenever frameY advances.
 * The scene reports back to the rest of the class through exitRequested, unlocked,
 * map.unlockFlags, world, level and the state calls. Most sprites are placed relative to the
 * player's position less the map offsets.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.dralatec.bin.ImageBin;
import com.dralatec.group.SimpleGroups;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.TextResource;

// Cut-scene playback of GameCanvas: draws the dialogue, sprite animations and item banners of
// each scene and advances the script line and frame counters.
// Used here, declared in other parts:
//   public void advanceState()
//   public void requestState(int state)
//   private void paintOverlay(Graphics graphics, int value)
//   private void paintDialog(Graphics graphics, String text)
//   private void drawUpgradePanel(Graphics graphics, int x, int y)
//   private void drawSpriteAnimation(Graphics graphics, int x, int y)
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Reset to 0 together with cursorRow when the &7 line of bonus scene 2 hands control back
     * through requestState(3).
     */
    private int cursorCol;

    private int cursorRow;

    GameController host;

    public int score;

    /**
     * Its posX and posY, less map.velocityX and map.cameraY, give the screen point that most scene
     * sprites and images are placed around; its phase gates the key check in bonus scene 2's &7
     * line.
     */
    private Actor player;

    /**
     * Copied into mode when bonus scene 2's &7 line ends on a key press.
     */
    private byte defaultMode;

    private byte mode;

    /**
     * Reward flags set when a given dialogue line is passed: index 4 in bonus scene 2, 2 in world
     * 0 level 2, 0 in world 3 level 1 and 1 in world 3 level 3.
     */
    private boolean[] unlocked;

    /**
     * Every use selects a group with selectGroup first, then reads getCurrentA, getCurrentC or
     * getCurrentD and calls updateCurrent, all on the group just chosen; keep that order when
     * adding frames.
     */
    public SimpleGroups cursorSprite;

    /**
     * The sprite set most commands animate, switching its group every few frames by dividing
     * frameCounter2.
     */
    public SimpleGroups arrowSprite;

    /**
     * Used for the reward banner (group 25), the dropping item in the &4 lines (groups 119 to 122)
     * and the clipped panel of &21 (group 118).
     */
    public SimpleGroups effectGroup;

    public ImageBin backgroundImage;

    /**
     * Image 0 of this bin is drawn from the top-left corner in line &11.
     */
    public ImageBin backdropImage;

    /**
     * Images 1 and 2 are shown in the first four frames of each &4 flash cycle.
     */
    public ImageBin buttonImage;

    /**
     * Images 4, 5 and 6 are drawn above the player in bonus scene 2's &7 line.
     */
    public ImageBin cloudImage;

    public ImageBin backgroundData;

    /**
     * Images 104 and 111 are used here; each draw follows a getImage call and then reads
     * currentImage, so the image drawn is always the one requested just before.
     */
    public ImageBin bossData;

    /**
     * Images 21 to 25 play in &8, 26 appears at counter 2 of the projectile lines, and 28 to 30
     * play at the end of those lines.
     */
    public ImageBin bulletImage;

    public ImageBin effectBin;

    public ImageBin cursorImage;

    public ImageBin backgroundImages;

    /**
     * The scene script: getLine(frameY) yields the line to play and lineCount is the bound that
     * ends the scene.
     */
    public TextResource screenPicA;

    /**
     * Supplies velocityX and cameraY, which are subtracted from the player coordinates to get
     * screen positions, and unlockFlags, set by bonus scene 1.
     */
    public MapState map;

    /**
     * Zeroed when an &4 item-drop line finishes, just before the script moves on.
     */
    private int animStep;

    /**
     * In world 3 level 4, true turns every line into plain dialogue, '&' lines included.
     */
    private boolean bonusFlag;

    /**
     * When bonusCount2 is not 0, 1 or 2, world and level together choose the scene; the &19
     * command zeroes both.
     */
    public int world;

    public int level;

    /**
     * Set to -15, with bounceTimer set to 0, on one frame of the &14 command.
     */
    private int bounceOffset;

    private int bounceTimer;

    /**
     * Set to 5 on every frame a dialogue line is shown.
     */
    private int shopSelect;

    /**
     * Drawn with its right edge 10 px left of the player point in bonus scene 0.
     */
    private Image iconImage;

    /**
     * Drawn with its left edge 10 px right of the player point in bonus scene 0.
     */
    private Image bgImage;

    /**
     * Counts completed &4 flash cycles; it picks the banner x (0 gives 80, 1 gives 160, 2 gives
     * 120) and ends the line on reaching 3.
     */
    private int flashCount;

    /**
     * Index of the script line being played in screenPicA.
     */
    private int frameY;

    /**
     * Frames spent on the current line; each command compares it with its own limit, then zeroes
     * it and increments frameY.
     */
    private int frameCounter2;

    /**
     * Scene selector: 0, 1 and 2 are tested before world and level, so any of those values wins
     * over the world/level scenes.
     */
    private int bonusCount2;

    /**
     * Set elsewhere; a dialogue frame that finds it true clears it and advances one line, so each
     * true value moves the script by exactly one line.
     */
    private boolean frameVisible;

    /**
     * Set when the script runs past its last line or a command ends the scene early; nothing here
     * clears it.
     */
    private boolean exitRequested;

    /**
     * Draws one frame of the cut-scene and advances its script: reads line frameY, runs the branch
     * chosen by bonusCount2 or world and level, draws the sprites that stay on screen for ranges
     * of frameY, then either runs the '&' command or shows the text as dialogue. Each command ends
     * its line by zeroing frameCounter2 and incrementing frameY; dialogue ends on frameVisible.
     * Meant to be called once per frame with frameY a valid line index.
     */
    private void drawScene(Graphics graphics) {
        // Read once at the top, so a line advance or skip made during this call only shows on the
        // next call.
        String text = screenPicA.getLine(frameY);

        // If no branch below matches, nothing is drawn and neither counter moves, so the scene
        // stays on the same frame.
        if (bonusCount2 == 0) {
            if (frameY < 13) {
                if (frameY != 5) {
                    // iconImage is anchored by its right edge 10 px left of the player point and
                    // bgImage by its left edge 10 px right, leaving a 20 px gap between them
                    // centred on the player.
                    graphics.drawImage(iconImage, player.posX - map.velocityX - 10, player.posY - map.cameraY, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(bgImage, player.posX - map.velocityX + 10, player.posY - map.cameraY, Graphics.LEFT | Graphics.BOTTOM);
                    cursorSprite.selectGroup(5);
                    // The group's getCurrentC and getCurrentD are subtracted from the target point
                    // before updateCurrent; this pattern, with flag 0, repeats for every unflipped
                    // placement in the method.
                    cursorSprite.updateCurrent(player.posX - map.velocityX - cursorSprite.getCurrentC(), player.posY - map.cameraY - cursorSprite.getCurrentD(), 0, false);
                }
            }
            
            if (frameY > 7 && frameY < 11) {
                arrowSprite.selectGroup(54 + frameCounter2 / 2 % 3);
                arrowSprite.updateCurrent(71 - arrowSprite.getCurrentC(), 120 - arrowSprite.getCurrentD(), 0, false);
            }
            
            if (frameY > 14 && frameY < 17) {
                bossData.getImage(111);
                graphics.drawImage(bossData.currentImage, player.posX - map.velocityX, player.posY - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                arrowSprite.selectGroup(136 + frameCounter2 / 2 % 2);
                // The angle is fixed at 0, so the point does not move between frames; it is the
                // same formula &6 uses on its last frame, so the sprite stays where &6 left it.
                arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000, 2, false);
            }
            
            if (frameY > 18 && frameY != 20) {
                cursorSprite.selectGroup(5);
                cursorSprite.updateCurrent(player.posX - map.velocityX - cursorSprite.getCurrentC(), player.posY - map.cameraY - cursorSprite.getCurrentD(), 0, false);
                arrowSprite.selectGroup(136 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000, 2, false);
            }
            
            // Script lines starting with '&' are animation commands, all others are dialogue.
            if (text.startsWith("&")) {
                // Three independent cycles run here on one counter, one each for iconImage,
                // bgImage and the cursor sprite, so their alternate poses fall on different
                // frames.
                if ("&1;".equals(text)) {
                    // frameCounter2 / 4 % 3 is 1 for counters 4-7, 16-19 and so on; those frames
                    // draw iconImage through drawRotatedImage with 2, the rest draw it plainly
                    // plus image 104 70 px up, centred over the icon's middle (half its width left
                    // of its right edge).
                    if (0 + frameCounter2 / 4 % 3 == (0 + 1)) {
                        GameScreen.drawRotatedImage(iconImage, player.posX - map.velocityX - 10, player.posY - map.cameraY, Graphics.RIGHT | Graphics.BOTTOM, 2);
                    } else {
                        graphics.drawImage(iconImage, player.posX - map.velocityX - 10, player.posY - map.cameraY, Graphics.RIGHT | Graphics.BOTTOM);
                        bossData.getImage(104);
                        graphics.drawImage(bossData.currentImage, player.posX - map.velocityX - 10 - (iconImage.getWidth() >> 1), player.posY - map.cameraY - 70, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    
                    // bgImage uses a 15-frame cycle (counters 10-14 give 2), so it changes pose
                    // out of step with iconImage.
                    if (0 + frameCounter2 / 5 % 3 == (0 + 2)) {
                        GameScreen.drawRotatedImage(bgImage, player.posX - map.velocityX + 10, player.posY - map.cameraY, Graphics.LEFT | Graphics.BOTTOM, 2);
                    } else {
                        graphics.drawImage(bgImage, player.posX - map.velocityX + 10, player.posY - map.cameraY, Graphics.LEFT | Graphics.BOTTOM);
                        bossData.getImage(104);
                        graphics.drawImage(bossData.currentImage, player.posX - map.velocityX + 10 + (bgImage.getWidth() >> 1), player.posY - map.cameraY - 70, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    
                    // The cursor cycle is 9 frames: counters 0-2, 9-11 and 18-20 draw it with flag
                    // 2 and x shifted by getCurrentC minus getCurrentA; other frames draw it with
                    // flag 0 and image 104 at 5 px above y minus getCurrentD.
                    if (0 + frameCounter2 / 3 % 3 == (0 + 0)) {
                        cursorSprite.selectGroup(5);
                        cursorSprite.updateCurrent(player.posX - map.velocityX + cursorSprite.getCurrentC() - cursorSprite.getCurrentA(), player.posY - map.cameraY - cursorSprite.getCurrentD(), 2, false);
                    } else {
                        cursorSprite.selectGroup(5);
                        cursorSprite.updateCurrent(player.posX - map.velocityX - cursorSprite.getCurrentC(), player.posY - map.cameraY - cursorSprite.getCurrentD(), 0, false);
                        bossData.getImage(104);
                        graphics.drawImage(bossData.currentImage, player.posX - map.velocityX, player.posY - map.cameraY - cursorSprite.getCurrentD() - 5, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    
                    // Ends at counter 21, so the line lasts 22 frames when it starts at 0 and 21
                    // when it starts at 1.
                    if (frameCounter2 > 20) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // The sprite moves left 10 px per frame from x 201 and cycles groups 54 to 56;
                    // on the last frame, counter 14, it is at x 61 before the group offset.
                    arrowSprite.selectGroup(54 + frameCounter2 / 2 % 3);
                    arrowSprite.updateCurrent(201 - frameCounter2 * 10 - arrowSprite.getCurrentC(), 120 - arrowSprite.getCurrentD(), 0, false);
                    
                    if(frameCounter2 > 13) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&3;".equals(text)) {
                    // Groups 35 to 39 cycle every two frames at fixed point 76,140; the line ends
                    // at counter 11.
                    arrowSprite.selectGroup(35 + frameCounter2 / 2 % 5);
                    arrowSprite.updateCurrent(76 - arrowSprite.getCurrentC(), 140 - arrowSprite.getCurrentD(), 0, false);
                    
                    if(frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // One flash cycle spans counters 0 to 12, read in pairs: 0-3 draw a button
                    // image, 6-7 and 10-11 fill the screen white, 4-5 and 8-9 draw nothing, and 12
                    // closes the cycle.
                    switch (frameCounter2 / 2) {
                        case 0:
                        case 1:
                            buttonImage.getImage(1 + frameCounter2 / 2);
                            // Counters 0-1 give image 1 and 2-3 give image 2; the x is chosen by
                            // flashCount, so each of the three cycles shows the banner at a
                            // different place along the top edge.
                            graphics.drawImage(buttonImage.currentImage, flashCount == 0 ? 80 : flashCount == 1 ? 160 : 120, 0, Graphics.TOP | Graphics.HCENTER);
                            break;
                        
                        case 3:
                            // White fill on counters 6 and 7.
                            GameScreen.fillScreen(0xffffff);
                            break;
                        
                        case 5:
                            // Second white fill on counters 10 and 11.
                            GameScreen.fillScreen(0xffffff);
                            break;
                        
                        case 6:
                            // Zeroing here and the increment after the command block make the next
                            // cycle start at counter 1, so its first button image shows for three
                            // frames, not four.
                            frameCounter2 = 0;
                            flashCount++;
                            
                            // After the third cycle the screen is filled black and the script
                            // moves on.
                            if (flashCount >= 3) {
                                GameScreen.fillScreen(0x00);
                                frameY++;
                                frameCounter2 = 0;
                            }
                            break;
                    }
                } else if ("&5;".equals(text)) {
                    // Keeps boss image 111 under the player and passes (12 - counter) * 8 to
                    // paintOverlay: 96 at counter 0, 8 at 11 and 0 at 12, the frame that ends the
                    // line.
                    bossData.getImage(111);
                    graphics.drawImage(bossData.currentImage, player.posX - map.velocityX, player.posY - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                    paintOverlay(graphics, (12 - frameCounter2) * 8);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&6;".equals(text)) {
                    bossData.getImage(111);
                    graphics.drawImage(bossData.currentImage, player.posX - map.velocityX, player.posY - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                    // Groups 138 and 139 alternate every two frames while the sprite moves along
                    // an arc.
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    // The angle is 360 minus 15 per frame: 360 at counter 0, 180 at 12 and 0 at
                    // 24. Up to counter 12 the path has radius 60 around x 180; after that radius
                    // 30 around x 150, the centre the fixed-angle formula uses.
                    if(frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    // Ends at counter 24, when the angle is 0, so the last pose matches the
                    // fixed-angle pose drawn on later lines.
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&7;".equals(text)) {
                    // Draws the boss image and the hovering arrow sprite, then a projectile
                    // sequence keyed on exact counter values; counters 0 and 1 draw nothing more.
                    bossData.getImage(111);
                    graphics.drawImage(bossData.currentImage, player.posX - map.velocityX, player.posY - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                    arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                    // offsetX and offsetY give the hover point, worked out once here and used by
                    // every projectile position in this command.
                    int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
                    int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
                    arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
                    
                    // Counter 2 shows bullet image 26 at 40 px left and 30 px above the hover
                    // point.
                    if (frameCounter2 != 2) {
                        // Counters 3 to 20 move a projectile sprite along an arc.
                        if (frameCounter2 > 2 && frameCounter2 < 21) {
                            if (frameCounter2 < 5) {
                                // Counters 3 and 4 give groups 98 and 99 (95 + 3 + counter - 3
                                // equals 95 + counter); from 5 the group alternates between 100
                                // and 101 each frame.
                                arrowSprite.selectGroup(95 + (98 - 95) + frameCounter2 - 3);
                            } else {
                                arrowSprite.selectGroup(100 + (frameCounter2 - 5) % 2);
                            }

                            // The angle starts at 90 on counter 3 and gains 5 per frame, reaching
                            // 175 on counter 20; x is offsetX - 40 plus 50 times the sine and y is
                            // offsetY + 30 minus 60 times the cosine, each product divided by
                            // 1000. Flag 3 is passed here.
                            arrowSprite.updateCurrent(offsetX - 40 + 50 * GameScreen.sine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000, 3, false);
                        } else if (frameCounter2 >= 21) {
                            if (frameCounter2 != 21) {
                                // Counters 22, 23 and 24 show bullet images 28, 29 and 30, 10 px
                                // right and 20 px lower than the arc's end point at angle 180.
                                bulletImage.getImage(28 + frameCounter2 - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 50 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                // On counter 24 the screen is filled white and the line ends.
                                if (frameCounter2 == 24) {
                                    GameScreen.fillScreen(0xffffff);
                                    frameY++;
                                    frameCounter2 = 0;
                                }
                            } else {
                                // Counter 21 holds group 100 at the arc's end point, angle 180.
                                arrowSprite.selectGroup(95 + (100 - 95));
                                arrowSprite.updateCurrent(offsetX - 40 + 50 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&8;".equals(text)) {
                    // Counters are read in threes: 0-8 show boss image 111 with bullet images 21,
                    // 22 and 23; 9-14 replace the boss with the cursor sprite and show images 24
                    // and 25.
                    switch (frameCounter2 / 3) {
                        case 0:
                        case 1:
                        case 2:
                            bossData.getImage(111);
                            graphics.drawImage(bossData.currentImage, player.posX - map.velocityX, player.posY - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                            bulletImage.getImage(21 + frameCounter2 / 3);
                            graphics.drawImage(bulletImage.currentImage, player.posX - map.velocityX, player.posY - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        
                        case 3:
                        case 4:
                            cursorSprite.selectGroup(5);
                            cursorSprite.updateCurrent(player.posX - map.velocityX - cursorSprite.getCurrentC(), player.posY - map.cameraY - cursorSprite.getCurrentD(), 0, false);
                            bulletImage.getImage(21 + frameCounter2 / 3);
                            graphics.drawImage(bulletImage.currentImage, player.posX - map.velocityX, player.posY - map.cameraY + 10, Graphics.HCENTER | Graphics.BOTTOM);
                            
                            // Ends on counter 14, the last frame of the 9-14 group; no other case
                            // advances, so the counter must pass 14 for the line to end.
                            if (frameCounter2 == 14) {
                                frameY++;
                                frameCounter2 = 0;
                            }
                            break;
                    }
                    
                    // The hovering arrow sprite is drawn after the switch, so it lands on top of
                    // the bullet images.
                    arrowSprite.selectGroup(136 + frameCounter2 / 2 % 2);
                    int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
                    int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
                    arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
                } else if ("&9;".equals(text)) {
                    // Uses the same 9-frame cursor cycle as &1 together with the fixed hovering
                    // arrow; ends at counter 21.
                    if (0 + frameCounter2 / 3 % 3 == (0 + 0)) {
                        cursorSprite.selectGroup(5);
                        cursorSprite.updateCurrent(player.posX - map.velocityX + cursorSprite.getCurrentC() - cursorSprite.getCurrentA(), player.posY - map.cameraY - cursorSprite.getCurrentD(), 2, false);
                    } else {
                        cursorSprite.selectGroup(5);
                        cursorSprite.updateCurrent(player.posX - map.velocityX - cursorSprite.getCurrentC(), player.posY - map.cameraY - cursorSprite.getCurrentD(), 0, false);
                        bossData.getImage(104);
                        graphics.drawImage(bossData.currentImage, player.posX - map.velocityX, player.posY - map.cameraY - cursorSprite.getCurrentD() - 5, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    
                    arrowSprite.selectGroup(136 + frameCounter2 / 2 % 2);
                    arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000, 2, false);
                    
                    if (frameCounter2 > 20) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&10;".equals(text)) {
                    // paintOverlay gets counter * 8, rising from 0 (or 8 when the line starts at
                    // counter 1) to 96 on counter 12, the frame that ends the line.
                    paintOverlay(graphics, frameCounter2 * 8);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&11;".equals(text)) {
                    // The backdrop is drawn first, then a solid band from y 124 down 84 px,
                    // reaching the bottom of the 176 by 208 area, and finally the overlay value
                    // falling from 96 to 0.
                    backdropImage.getImage(0);
                    graphics.drawImage(backdropImage.currentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    graphics.setColor(0x0297d1);
                    graphics.fillRect(0, 124, 176, 84);
                    paintOverlay(graphics, (12 - frameCounter2) * 8);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&12;".equals(text)) {
                    // Counter / 2 equals 1 on counters 2-3 and 3 on counters 6-7, giving two white
                    // flashes; the line ends at counter 8.
                    if (0 + frameCounter2 / 2 == (0 + 1)) {
                        GameScreen.fillScreen(0xffffff);
                    }
                    
                    if (0 + frameCounter2 / 2 == (0 + 3)) {
                        GameScreen.fillScreen(0xffffff);
                    }
                    
                    if (frameCounter2 > 7) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&13;".equals(text)) {
                    arrowSprite.selectGroup(54 + frameCounter2 / 2 % 3);
                    arrowSprite.updateCurrent(71 - arrowSprite.getCurrentC(), 0 + frameCounter2 * 10 - arrowSprite.getCurrentD(), 0, false);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&14;".equals(text)) {
                    // Runs on counter 1 only. A line that follows an '&' command starts at 1 and
                    // one that follows dialogue passes 1 on its second frame, so the values are
                    // set exactly once per line.
                    if (frameCounter2 == 0 + 1) {
                        bounceOffset = 0 - 15;
                        bounceTimer = 0;
                    }
                    
                    // Ends at counter 7.
                    if (frameCounter2 > 6) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&15;".equals(text)) {
                    // Groups 90 and 91 alternate every three frames at fixed point 73,220; ends at
                    // counter 12.
                    arrowSprite.selectGroup(90 + frameCounter2 / 3 % 2);
                    arrowSprite.updateCurrent(73 - arrowSprite.getCurrentC(), 220 - arrowSprite.getCurrentD(), 0, false);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&16;".equals(text)) {
                    // Groups 33 and 34 alternate every three frames at fixed point 78,220; ends at
                    // counter 12.
                    arrowSprite.selectGroup(33 + frameCounter2 / 3 % 2);
                    arrowSprite.updateCurrent(78 - arrowSprite.getCurrentC(), 220 - arrowSprite.getCurrentD(), 0, false);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&17;".equals(text)) {
                    // Groups 10 to 12 cycle every two frames at fixed point 43,230; ends at
                    // counter 12.
                    arrowSprite.selectGroup(10 + frameCounter2 / 2 % 3);
                    arrowSprite.updateCurrent(43 - arrowSprite.getCurrentC(), 230 - arrowSprite.getCurrentD(), 0, false);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&18;".equals(text)) {
                    // Groups 79 to 82 cycle every two frames at fixed point 88,220; ends at
                    // counter 12.
                    arrowSprite.selectGroup(79 + frameCounter2 / 2 % 4);
                    arrowSprite.updateCurrent(88 - arrowSprite.getCurrentC(), 220 - arrowSprite.getCurrentD(), 0, false);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&19;".equals(text)) {
                    // The overlay value falls from 96 to 0 as in &5, with no boss image behind it.
                    paintOverlay(graphics, (12 - frameCounter2) * 8);
                    
                    if (frameCounter2 > 11) {
                        // world and level are zeroed on the frame the line ends, before the next
                        // line is read.
                        world = 0;
                        level = 0;
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&20;".equals(text)) {
                    // Plays the same projectile schedule as &7, counter for counter, but with the
                    // cursor sprite at the player point in place of boss image 111.
                    cursorSprite.selectGroup(5);
                    cursorSprite.updateCurrent(player.posX - map.velocityX - cursorSprite.getCurrentC(), player.posY - map.cameraY - cursorSprite.getCurrentD(), 0, false);
                    arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                    
                    int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
                    int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
                    
                    arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
                    
                    if (frameCounter2 != 2) {
                        if (frameCounter2 > 2 && frameCounter2 < 21) {
                            if (frameCounter2 < 5) {
                                arrowSprite.selectGroup(95 + (98 - 95) + frameCounter2 - 3);
                            } else {
                                arrowSprite.selectGroup(100 + (frameCounter2 - 5) % 2);
                            }

                            arrowSprite.updateCurrent(offsetX - 40 + 50 * GameScreen.sine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000, 3, false);
                        } else if (frameCounter2 >= 21) {
                            if (frameCounter2 != 21) {
                                bulletImage.getImage(28 + frameCounter2 - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 50 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                if (frameCounter2 == 24) {
                                    GameScreen.fillScreen(0xffffff);
                                    frameY++;
                                    frameCounter2 = 0;
                                }
                            } else {
                                arrowSprite.selectGroup(95 + (100 - 95));
                                arrowSprite.updateCurrent(offsetX - 40 + 50 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&21;".equals(text)) {
                    // Group 118 is drawn through a clip, then the clip is reset before
                    // drawUpgradePanel is called at the same point 21,35.
                    effectGroup.selectGroup(118);
                    // The clip starts 13 rows below the draw y of 35 and is getCurrentB() minus
                    // the same 13 rows tall, with width getCurrentA(), so only that part of the
                    // group shows.
                    graphics.setClip(21, 48, effectGroup.getCurrentA(), effectGroup.getCurrentB() - 13);
                    effectGroup.updateCurrent(21, 35, 0, false);
                    // Restores the full 176 by 208 clip so the panel and any later drawing are not
                    // cut to the group's box.
                    graphics.setClip(0, 0, 176, 208);
                    drawUpgradePanel(graphics, 21, 35);
                    
                    // Ends at counter 22.
                    if (frameCounter2 > 21) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                }

                // Shared increment for every command. When a command ends its line it zeroes
                // frameCounter2 first, so the next line starts at 1; an '&' line that matches no
                // command only reaches this increment and never advances.
                frameCounter2++;
            } else {
                // A line not starting with '&' is dialogue: it is drawn every frame and stays on
                // screen until frameVisible is set.
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                // The flag is consumed before frameY moves, so one signal advances one line; the
                // counter is zeroed after the increment, so the next line starts at 0.
                if (frameVisible) {
                    frameVisible = false;
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    // Only here, and in the few commands that check lineCount themselves, can the
                    // scene end; an '&' command on the last line does not set exitRequested.
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
            
            // Key 42 skips to the last script line.
            if (MapState.loaded) {
                if (!MapState.busy) {
                    // Key 42 moves frameY straight to the last line, but only while
                    // MapState.loaded is true and MapState.busy is false; frameCounter2 is left as
                    // it is and the jump shows from the next call.
                    if (GameScreen.heldKey == 42) {
                        frameY = screenPicA.lineCount - 1;
                    }
                }
            }
        } else if (bonusCount2 == 1) {
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (frameY >= 1 && frameY < 2) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0: radius 60 around x 180 until counter 12, then
                // radius 30 around x 150, ending at counter 24 with the angle at 0.
                if ("&1;".equals(text)) {
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Groups 134 and 135 alternate while the sprite flies left 10 px per frame
                    // from x 126; on counter 11 it is at x 16 and the line ends.
                    arrowSprite.selectGroup(134 + frameCounter2 / 2 % 2);
                    arrowSprite.updateCurrent(126 - frameCounter2 * 10 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80, 2, false);
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        int lineCount = screenPicA.lineCount;
                        // This command checks the end of the script itself; if it was the last
                        // line the scene exits and map.unlockFlags[10] is set.
                        if (frameY >= lineCount) {
                            exitRequested = true;
                            map.unlockFlags[10] = true;
                        }
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (bonusCount2 == 2) {
            // Bonus scene 2, an arc, a drop and a reward banner, then a wait for a key. The hover
            // point is worked out once per frame for all commands below.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            // The hovering arrow is drawn on every line after the first.
            if (frameY > 0) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0, ending at counter 24 with the angle at 0.
                if ("&1;".equals(text)) {
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same counter schedule as &7 of bonus scene 0, but the sine term is
                    // multiplied by 0, so the projectile moves only up and down (60 px cosine
                    // term), and counter 24 ends the line without the white fill.
                    if (frameCounter2 != 2) {
                        if (frameCounter2 > 2 && frameCounter2 < 21) {
                            if (frameCounter2 < 5) {
                                arrowSprite.selectGroup(95 + (98 - 95) + frameCounter2 - 3);
                            } else {
                                arrowSprite.selectGroup(100 + (frameCounter2 - 5) % 2);
                            }

                            arrowSprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000, 3, false);
                        } else if (frameCounter2 >= 21) {
                            if (frameCounter2 != 21) {
                                bulletImage.getImage(28 + frameCounter2 - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                
                                if (frameCounter2 == 24) {
                                    frameY++;
                                    frameCounter2 = 0;
                                }
                            } else {
                                arrowSprite.selectGroup(95 + (100 - 95));
                                arrowSprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&3;".equals(text)) {
                    // The arrow sprite is held at x offsetX - 60 and y 208 - cameraY, group 95 for
                    // counters 0-4 and 96 after; bullet images 28 and 29 alternate every frame.
                    if (frameCounter2 < 5) {
                        arrowSprite.selectGroup(95);
                        arrowSprite.updateCurrent(offsetX - 60, 208 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    } else {
                        arrowSprite.selectGroup(96);
                        arrowSprite.updateCurrent(offsetX - 60, 208 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    }
                    
                    bulletImage.getImage(28 + frameCounter2 % 2);
                    // The bullet y uses the angle-180 point that &2 ended on, so the bullet stays
                    // where the projectile landed.
                    graphics.drawImage(bulletImage.currentImage, offsetX - 50, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // Group 119 (110 + 9) is thrown from the held arrow sprite, moving left 5 px
                    // per frame.
                    arrowSprite.selectGroup(96);
                    arrowSprite.updateCurrent(offsetX - 60, 208 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    
                    if (frameCounter2 < 5) {
                        effectGroup.selectGroup(110 + (119 - 110));
                        // For counters 0-4 y rises 5 px per frame from 188; from counter 5 it
                        // falls from 168 at the same rate. Counters 4 and 5 both give 168, 10
                        // gives 193, and counter 11 ends the line.
                        effectGroup.updateCurrent(offsetX - 60 - frameCounter2 * 5 - arrowSprite.getCurrentC(), 188 - frameCounter2 * 5 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    } else {
                        effectGroup.selectGroup(110 + (119 - 110));
                        effectGroup.updateCurrent(offsetX - 60 - frameCounter2 * 5 - arrowSprite.getCurrentC(), 168 + (frameCounter2 - 5) * 5 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    }
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        // animStep is zeroed as the line ends, before the next line is read.
                        animStep = 0;
                    }
                } else if ("&5;".equals(text)) {
                    // drawSpriteAnimation runs at the player point; the line ends at counter 4.
                    drawSpriteAnimation(graphics, player.posX - map.velocityX, player.posY - map.cameraY);
                    
                    if (frameCounter2 > 3) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&6;".equals(text)) {
                    // Reward banner: the fixed string is drawn 37 px under the banner sprite in
                    // font defaultFont and colour 0x64160a, and both follow a slide-in, hold and
                    // slide-out timeline.
                    String bonusText = "获得野人装！";
                    graphics.setFont(GameScreen.defaultFont);
                    graphics.setColor(0x64160a);
                    
                    if (frameCounter2 < 11) {
                        effectGroup.selectGroup(25);
                        // With C the value of getCurrentC(), the sprite x is 88 - 3C + C * counter
                        // / 5: counter 0 gives 88 - 3C and counter 10 gives 88 - C, the hold
                        // position. The text x runs from 88 - 2C to 88 the same way.
                        effectGroup.updateCurrent(88 - effectGroup.getCurrentC() * 3 + effectGroup.getCurrentC() * frameCounter2 / 5, 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88 - effectGroup.getCurrentC() * 2 + effectGroup.getCurrentC() * frameCounter2 / 5, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else if (frameCounter2 > 18) {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 + effectGroup.getCurrentC() * (frameCounter2 - 23) / 5, 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88 + effectGroup.getCurrentC() * (frameCounter2 - 18) / 5, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 - effectGroup.getCurrentC(), 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    // Ends at counter 31.
                    if (frameCounter2 > 30) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&7;".equals(text)) {
                    // Cloud images 4 and 5 alternate every two frames, 50 px above the player and
                    // rising 2 px on the odd pose; image 6 is drawn 6 px higher with the same bob.
                    cloudImage.getImage(4 + frameCounter2 / 2 % 2);
                    graphics.drawImage(cloudImage.currentImage, player.posX - map.velocityX, player.posY - map.cameraY - 50 - frameCounter2 / 2 % 2 * 2, Graphics.HCENTER | Graphics.BOTTOM);
                    cloudImage.getImage(6);
                    graphics.drawImage(cloudImage.currentImage, player.posX - map.velocityX, player.posY - map.cameraY - 50 - 6 - frameCounter2 / 2 % 2 * 2, Graphics.HCENTER | Graphics.BOTTOM);
                    
                    // This line has no frame limit: it waits until previousKey is 48 while
                    // player.phase is 0, then hands control back; until then frameY stays put.
                    if (GameScreen.previousKey == 48) {
                        if (player.phase == 0) {
                            // mode is restored and requestState(3) is called before
                            // advanceState(), in that order, then both cursor indexes are zeroed.
                            mode = defaultMode;
                            requestState(3);
                            advanceState();
                            cursorRow = 0;
                            cursorCol = 0;
                        }
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    
                    if (frameY == 7) {
                        unlocked[4] = true;
                    }
                    
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 0 && level == 2) {
            // World 0 level 2: the same command set as bonus scene 2 without the final key wait,
            // with a 36 px vertical arc, base y 184 and item group 120.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (frameY > 1) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0.
                if ("&1;".equals(text)) {
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same schedule as bonus scene 2's &2, but the vertical term is 36 times the
                    // cosine, so the arc is shallower.
                    if (frameCounter2 != 2) {
                        if (frameCounter2 > 2 && frameCounter2 < 21) {
                            if (frameCounter2 < 5) {
                                arrowSprite.selectGroup(95 + (98 - 95) + frameCounter2 - 3);
                            } else {
                                arrowSprite.selectGroup(100 + (frameCounter2 - 5) % 2);
                            }

                            arrowSprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 36 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000, 3, false);
                        } else if (frameCounter2 >= 21) {
                            if (frameCounter2 != 21) {
                                bulletImage.getImage(28 + frameCounter2 - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 36 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                
                                if (frameCounter2 == 24) {
                                    frameY++;
                                    frameCounter2 = 0;
                                }
                            } else {
                                arrowSprite.selectGroup(95 + (100 - 95));
                                arrowSprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 36 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&3;".equals(text)) {
                    // The arrow sprite is held at y 184 - cameraY; the bullet keeps the 36 px arc
                    // end point.
                    if (frameCounter2 < 5) {
                        arrowSprite.selectGroup(95);
                        arrowSprite.updateCurrent(offsetX - 60, 184 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    } else {
                        arrowSprite.selectGroup(96);
                        arrowSprite.updateCurrent(offsetX - 60, 184 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    }
                    
                    bulletImage.getImage(28 + frameCounter2 % 2);
                    graphics.drawImage(bulletImage.currentImage, offsetX - 50, offsetY - 30 + 80 - 36 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // Group 120 rises 5 px per frame from 164 to 144 on counters 0-4, then falls
                    // from 144; x moves left 5 px per frame.
                    arrowSprite.selectGroup(96);
                    arrowSprite.updateCurrent(offsetX - 60, 184 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    
                    if (frameCounter2 < 5) {
                        effectGroup.selectGroup(110 + (120 - 110));
                        effectGroup.updateCurrent(offsetX - 60 - frameCounter2 * 5 - arrowSprite.getCurrentC(), 164 - frameCounter2 * 5 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    } else {
                        effectGroup.selectGroup(110 + (120 - 110));
                        effectGroup.updateCurrent(offsetX - 60 - frameCounter2 * 5 - arrowSprite.getCurrentC(), 144 + (frameCounter2 - 5) * 5 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    }
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        animStep = 0;
                    }
                } else if ("&5;".equals(text)) {
                    // The line ends at counter 4, as in bonus scene 2.
                    drawSpriteAnimation(graphics, player.posX - map.velocityX, player.posY - map.cameraY);
                    
                    if (frameCounter2 > 3) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&6;".equals(text)) {
                    // Same banner timeline as bonus scene 2; only the string differs.
                    String bonusText = "获得大象装！";
                    graphics.setFont(GameScreen.defaultFont);
                    graphics.setColor(0x64160a);
                    
                    if (frameCounter2 < 11) {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 - effectGroup.getCurrentC() * 3 + effectGroup.getCurrentC() * frameCounter2 / 5, 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88 - effectGroup.getCurrentC() * 2 + effectGroup.getCurrentC() * frameCounter2 / 5, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else if (frameCounter2 > 18) {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 + effectGroup.getCurrentC() * (frameCounter2 - 23) / 5, 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88 + effectGroup.getCurrentC() * (frameCounter2 - 18) / 5, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 - effectGroup.getCurrentC(), 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    if (frameCounter2 > 30) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    
                    if (frameY == 8) {
                        unlocked[2] = true;
                    }
                    
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 3 && level == 1) {
            // World 3 level 1: the bonus scene 2 command set with base y 328, item group 121 and
            // the item moving left 4 px per frame.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            // The hovering arrow is drawn on every line after the first.
            if (frameY > 0) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0.
                if ("&1;".equals(text)) {
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same schedule and 60 px vertical arc as bonus scene 2's &2.
                    if (frameCounter2 != 2) {
                        if (frameCounter2 > 2 && frameCounter2 < 21) {
                            if (frameCounter2 < 5) {
                                arrowSprite.selectGroup(95 + (98 - 95) + frameCounter2 - 3);
                            } else {
                                arrowSprite.selectGroup(100 + (frameCounter2 - 5) % 2);
                            }

                            arrowSprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000, 3, false);
                        } else if (frameCounter2 >= 21) {
                            if (frameCounter2 != 21) {
                                bulletImage.getImage(28 + frameCounter2 - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                
                                if (frameCounter2 == 24) {
                                    frameY++;
                                    frameCounter2 = 0;
                                }
                            } else {
                                arrowSprite.selectGroup(95 + (100 - 95));
                                arrowSprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&3;".equals(text)) {
                    // The arrow sprite is held at y 328 - cameraY; group 95 then 96 from counter
                    // 5.
                    if (frameCounter2 < 5) {
                        arrowSprite.selectGroup(95);
                        arrowSprite.updateCurrent(offsetX - 60, 328 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    } else {
                        arrowSprite.selectGroup(96);
                        arrowSprite.updateCurrent(offsetX - 60, 328 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    }
                    
                    bulletImage.getImage(28 + frameCounter2 % 2);
                    graphics.drawImage(bulletImage.currentImage, offsetX - 50, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // Group 121 rises 5 px per frame from 308 to 288 on counters 0-4, then falls;
                    // x moves left 4 px per frame, not 5.
                    arrowSprite.selectGroup(96);
                    arrowSprite.updateCurrent(offsetX - 60, 328 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    
                    if (frameCounter2 < 5) {
                        effectGroup.selectGroup(110 + (121 - 110));
                        effectGroup.updateCurrent(offsetX - 60 - frameCounter2 * 4 - arrowSprite.getCurrentC(), 308 - frameCounter2 * 5 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    } else {
                        effectGroup.selectGroup(110 + (121 - 110));
                        effectGroup.updateCurrent(offsetX - 60 - frameCounter2 * 4 - arrowSprite.getCurrentC(), 288 + (frameCounter2 - 5) * 5 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    }
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        animStep = 0;
                    }
                } else if ("&5;".equals(text)) {
                    // The line ends at counter 4.
                    drawSpriteAnimation(graphics, player.posX - map.velocityX, player.posY - map.cameraY);
                    
                    if (frameCounter2 > 3) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&6;".equals(text)) {
                    // Same banner timeline as bonus scene 2; only the string differs.
                    String bonusText = "获得猴子装！";
                    graphics.setFont(GameScreen.defaultFont);
                    graphics.setColor(0x64160a);
                    
                    if (frameCounter2 < 11) {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 - effectGroup.getCurrentC() * 3 + effectGroup.getCurrentC() * frameCounter2 / 5, 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88 - effectGroup.getCurrentC() * 2 + effectGroup.getCurrentC() * frameCounter2 / 5, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else if (frameCounter2 > 18) {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 + effectGroup.getCurrentC() * (frameCounter2 - 23) / 5, 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88 + effectGroup.getCurrentC() * (frameCounter2 - 18) / 5, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 - effectGroup.getCurrentC(), 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    if (frameCounter2 > 30) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    
                    if (frameY == 7) {
                        unlocked[0] = true;
                    }
                    
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 3 && level == 3) {
            // World 3 level 3: same as world 3 level 1 but with base y 472 and item group 122.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            // The hovering arrow is drawn on every line after the first.
            if (frameY > 0) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                // Same arc as &6 of bonus scene 0.
                if ("&1;".equals(text)) {
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same schedule and 60 px vertical arc as bonus scene 2's &2.
                    if (frameCounter2 != 2) {
                        if (frameCounter2 > 2 && frameCounter2 < 21) {
                            if (frameCounter2 < 5) {
                                arrowSprite.selectGroup(95 + (98 - 95) + frameCounter2 - 3);
                            } else {
                                arrowSprite.selectGroup(100 + (frameCounter2 - 5) % 2);
                            }

                            arrowSprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(90 + (frameCounter2 - 3) * 5)) / 1000, 3, false);
                        } else if (frameCounter2 >= 21) {
                            if (frameCounter2 != 21) {
                                bulletImage.getImage(28 + frameCounter2 - 22);
                                graphics.drawImage(bulletImage.currentImage, offsetX - 30 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                                
                                if (frameCounter2 == 24) {
                                    frameY++;
                                    frameCounter2 = 0;
                                }
                            } else {
                                arrowSprite.selectGroup(95 + (100 - 95));
                                arrowSprite.updateCurrent(offsetX - 40 + 0 * GameScreen.sine(GameScreen.normalizeAngle(180)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - 30 + 60 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, 3, false);
                            }
                        }
                    } else {
                        bulletImage.getImage(26);
                        graphics.drawImage(bulletImage.currentImage, offsetX - 40, offsetY - 30, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if ("&3;".equals(text)) {
                    // The arrow sprite is held at y 472 - cameraY.
                    if (frameCounter2 < 5) {
                        arrowSprite.selectGroup(95);
                        arrowSprite.updateCurrent(offsetX - 60, 472 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    } else {
                        arrowSprite.selectGroup(96);
                        arrowSprite.updateCurrent(offsetX - 60, 472 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    }
                    
                    bulletImage.getImage(28 + frameCounter2 % 2);
                    graphics.drawImage(bulletImage.currentImage, offsetX - 50, offsetY - 30 + 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(180)) / 1000, Graphics.TOP | Graphics.HCENTER);
                    
                    if (frameCounter2 > 11) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&4;".equals(text)) {
                    // Group 122 rises from 452 to 432 on counters 0-4, then falls 5 px per frame;
                    // x moves left 4 px per frame.
                    arrowSprite.selectGroup(96);
                    arrowSprite.updateCurrent(offsetX - 60, 472 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    
                    if (frameCounter2 < 5) {
                        effectGroup.selectGroup(110 + (122 - 110));
                        effectGroup.updateCurrent(offsetX - 60 - frameCounter2 * 4 - arrowSprite.getCurrentC(), 452 - frameCounter2 * 5 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    } else {
                        effectGroup.selectGroup(110 + (122 - 110));
                        effectGroup.updateCurrent(offsetX - 60 - frameCounter2 * 4 - arrowSprite.getCurrentC(), 432 + (frameCounter2 - 5) * 5 - map.cameraY - arrowSprite.getCurrentD(), 0, false);
                    }
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        animStep = 0;
                    }
                } else if ("&5;".equals(text)) {
                    // The line ends at counter 4.
                    drawSpriteAnimation(graphics, player.posX - map.velocityX, player.posY - map.cameraY);
                    
                    if (frameCounter2 > 3) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&6;".equals(text)) {
                    // Same banner timeline as bonus scene 2; only the string differs.
                    String bonusText = "获得麻雀装！";
                    graphics.setFont(GameScreen.defaultFont);
                    graphics.setColor(0x64160a);
                    
                    if (frameCounter2 < 11) {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 - effectGroup.getCurrentC() * 3 + effectGroup.getCurrentC() * frameCounter2 / 5, 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88 - effectGroup.getCurrentC() * 2 + effectGroup.getCurrentC() * frameCounter2 / 5, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else if (frameCounter2 > 18) {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 + effectGroup.getCurrentC() * (frameCounter2 - 23) / 5, 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88 + effectGroup.getCurrentC() * (frameCounter2 - 18) / 5, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        effectGroup.selectGroup(25);
                        effectGroup.updateCurrent(88 - effectGroup.getCurrentC(), 104 - effectGroup.getCurrentD(), 0, false);
                        graphics.drawString(bonusText, 88, 104 - effectGroup.getCurrentD() + 37, Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    if (frameCounter2 > 30) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    
                    if (frameY == 7) {
                        unlocked[1] = true;
                    }
                    
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 3 && level == 4) {
            // With bonusFlag set every line goes to paintDialog, '&' lines included, and advances
            // only on frameVisible.
            if (bonusFlag) {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            } else {
                // Otherwise lines after the first keep the hovering arrow and two commands are
                // handled.
                int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
                int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
                
                if (frameY > 0) {
                    arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                    arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
                }
                
                if (text.startsWith("&")) {
                    // Same arc as &6 of bonus scene 0.
                    if ("&1;".equals(text)) {
                        arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                        
                        if (frameCounter2 <= 12) {
                            arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                        } else {
                            arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                        }
                        
                        if (frameCounter2 > 23) {
                            frameY++;
                            frameCounter2 = 0;
                        }
                    } else if ("&2;".equals(text)) {
                        // Ends the scene outright on counter 5 without checking lineCount, so any
                        // lines after it are never played.
                        if (frameCounter2 > 4) {
                            frameY++;
                            frameCounter2 = 0;
                            exitRequested = true;
                        }
                    }
                    
                    frameCounter2++;
                } else {
                    shopSelect = 5;
                    paintDialog(graphics, text);
                    frameCounter2++;
                    
                    if (frameVisible) {
                        frameVisible = false;
                        frameY++;
                        frameCounter2 = 0;
                        int lineCount = screenPicA.lineCount;
                        
                        if (frameY >= lineCount) {
                            exitRequested = true;
                        }
                    }
                }
            }
        } else if (world == 1 && level == 0) {
            // World 1 level 0: the arc and fly-off pair used by bonus scene 1, without setting
            // map.unlockFlags.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (frameY >= 1 && frameY < 2) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // The sprite flies left 10 px per frame from x 126; on counter 11 the line
                    // ends and, if it was the last, the scene exits.
                    arrowSprite.selectGroup(134 + frameCounter2 / 2 % 2);
                    arrowSprite.updateCurrent(126 - frameCounter2 * 10 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80, 2, false);
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        int lineCount = screenPicA.lineCount;
                        
                        if (frameY >= lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 1 && level == 4) {
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (frameY >= 1 && frameY < 3) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same fly-off as in world 1 level 0, with the same end-of-script check.
                    arrowSprite.selectGroup(134 + frameCounter2 / 2 % 2);
                    arrowSprite.updateCurrent(126 - frameCounter2 * 10 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80, 2, false);
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        int lineCount = screenPicA.lineCount;
                        
                        if (frameY >= lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 2 && level == 0) {
            // World 2 level 0: same commands and line-1 hover as world 1 level 0.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (frameY >= 1 && frameY < 2) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same fly-off and end-of-script check as in world 1 level 0.
                    arrowSprite.selectGroup(134 + frameCounter2 / 2 % 2);
                    arrowSprite.updateCurrent(126 - frameCounter2 * 10 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80, 2, false);
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        int lineCount = screenPicA.lineCount;
                        
                        if (frameY >= lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 2 && level == 4) {
            // World 2 level 4: same commands and line-1 hover as world 1 level 0.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (frameY >= 1 && frameY < 2) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same fly-off and end-of-script check as in world 1 level 0.
                    arrowSprite.selectGroup(134 + frameCounter2 / 2 % 2);
                    arrowSprite.updateCurrent(126 - frameCounter2 * 10 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80, 2, false);
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        int lineCount = screenPicA.lineCount;
                        
                        if (frameY >= lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 4 && level == 0) {
            // World 4 level 0: same commands and line-1 hover as world 1 level 0.
            int offsetX = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
            int offsetY = player.posY - map.cameraY - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000;
            
            if (frameY >= 1 && frameY < 2) {
                arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
                arrowSprite.updateCurrent(offsetX + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), offsetY - arrowSprite.getCurrentD(), 2, false);
            }
            
            if (text.startsWith("&")) {
                if ("&1;".equals(text)) {
                    // Same arc as &6 of bonus scene 0.
                    arrowSprite.selectGroup(138 + frameCounter2 / 2 % 2);
                    
                    if (frameCounter2 <= 12) {
                        arrowSprite.updateCurrent(180 + 60 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 60 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    } else {
                        arrowSprite.updateCurrent(150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(360 - frameCounter2 * 15)) / 1000, 2, false);
                    }
                    
                    if (frameCounter2 > 23) {
                        frameY++;
                        frameCounter2 = 0;
                    }
                } else if ("&2;".equals(text)) {
                    // Same fly-off and end-of-script check as in world 1 level 0.
                    arrowSprite.selectGroup(134 + frameCounter2 / 2 % 2);
                    arrowSprite.updateCurrent(126 - frameCounter2 * 10 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(), player.posY - map.cameraY - arrowSprite.getCurrentD() - 80, 2, false);
                    
                    if (frameCounter2 > 10) {
                        frameY++;
                        frameCounter2 = 0;
                        int lineCount = screenPicA.lineCount;
                        
                        if (frameY >= lineCount) {
                            exitRequested = true;
                        }
                    }
                }
                
                frameCounter2++;
            } else {
                shopSelect = 5;
                paintDialog(graphics, text);
                frameCounter2++;
                
                if (frameVisible) {
                    frameVisible = false;
                    frameY++;
                    frameCounter2 = 0;
                    int lineCount = screenPicA.lineCount;
                    
                    if (frameY >= lineCount) {
                        exitRequested = true;
                    }
                }
            }
        } else if (world == 4 && level == 2) {
            // World 4 level 2 has no command handling: every line, '&' lines included, is passed
            // to paintDialog and advances on frameVisible.
            shopSelect = 5;
            paintDialog(graphics, text);
            frameCounter2++;
            
            if (frameVisible) {
                frameVisible = false;
                frameY++;
                frameCounter2 = 0;
                int lineCount = screenPicA.lineCount;
                
                if (frameY >= lineCount) {
                    exitRequested = true;
                }
            }
        } else if (world == 4 && level == 4) {
            // World 4 level 4 is also dialogue only and ends once frameY passes the last line.
            shopSelect = 5;
            paintDialog(graphics, text);
            frameCounter2++;
            
            if (frameVisible) {
                frameVisible = false;
                frameY++;
                frameCounter2 = 0;
                int lineCount = screenPicA.lineCount;
                
                if (frameY >= lineCount) {
                    exitRequested = true;
                }
            }
        }
    }
}
