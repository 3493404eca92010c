/*
 * Draws the in-game HUD and menus for a 176x208 MIDP screen, and handles the keys those menus
 * read. The HUD consists of an energy gauge, hearts, a counter, the score and a countdown timer.
 * drawHud composes the top bar, score and timer, and drawTimer also counts the remaining time down
 * and triggers the player's state change when it runs out. drawMenu, drawItemList and
 * drawPauseMenu are meant to be called once per frame. Each draws its screen and then reacts to
 * the key state held in GameScreen, so highlight, scroll and dialog fields persist between frames.
 * All image lookups go through ImageBin.getImage, which sets currentImage, so each draw must
 * follow its own getImage call.
 */
package game;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.LayerGroup;
import com.dralatec.group.SimpleGroups;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.SoundPlayer;
import com.dralatec.pub.TextResource;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Timer mode; drawTimer subtracts elapsed seconds from age only while this equals 1.
     */
    private int mode2;
    GameController host;
    public int score;
    public int currentSlot;
    private Actor player;
    /**
     * Row highlighted in the pause menu; the bar is drawn 19 pixels lower per row.
     */
    private byte defaultMode;
    private boolean cutscene;
    /**
     * Three entries mapping a list row to the index used for armorNames, unlocked, rowHeights,
     * group numbers and icons.
     */
    private static final byte[] levelIndexes;
    private static final String[] armorNames;
    private boolean[] unlocked;
    public LayerGroup mainGroup;
    public SimpleGroups arrowSprite;
    public SimpleGroups effectGroup;
    public ImageBin cloudImage;
    public ImageBin headImage;
    public ImageBin imageBank;
    public ImageBin backgroundImages;
    public ImageBin effectBin;
    public ImageBin bombImage;
    public ImageBin bossData;
    public TextResource bossMusic;
    public MapState map;
    public boolean allUnlocked;
    private int originX;
    private int iconPadding;
    private int digitWidth;
    private int digitHeight;
    private int digitGap;
    private int listStepY;
    private int listStepX;
    private int listScroll;
    private int buttonWidth;
    private int buttonGap;
    private int barOffsetX;
    private int offsetX;
    private int barInsetX;
    private int barInsetY;
    private int barEndX;
    private int offsetY;
    private int dialogHeight;
    private int dialogRows;
    private int dialogGap;
    /**
     * Drawn as a single glyph after the icon in the top bar, from cell airborne + 1 of the digit
     * strip.
     */
    public int airborne;
    public int coinCount;
    /**
     * Value drawn right-aligned by drawScore; every character is parsed as a digit, so it must be
     * non-negative.
     */
    private int score2;
    /**
     * Remaining time in whole seconds, counted down by drawTimer and clamped at zero.
     */
    public int age;
    /**
     * Clock reading at the previous drawTimer call; together with elapsedTime2 it keeps the
     * countdown in whole seconds without losing milliseconds.
     */
    public long startTime;
    public long elapsedTime;
    /**
     * Milliseconds left over after the last whole second was subtracted from age, always below
     * 1000 after drawTimer runs.
     */
    public long elapsedTime2;
    /**
     * Vertical scroll of the item list, kept between 144 - totalHeight and 0.
     */
    private int scrollY;
    /**
     * Cached pixel height per level index; a zero entry means the row has not been measured yet.
     */
    private int[] rowHeights;
    /**
     * While true, drawMenu and drawPauseMenu draw a dialog over the menu, and drawMenu reads
     * confirm or cancel keys instead of moving the highlight.
     */
    public boolean gameOver;
    /**
     * Selects the text line from host.textData for drawDialog, and decides how that line is
     * combined with other text.
     */
    private int dialogType;
    private int levelCount;
    /**
     * Height of the last dialog text in pixels, used to size its scroll indicator.
     */
    private int messageHeight;
    private int hudOffset;
    private String lastOptionName;
    private String hintText;
    /**
     * Highlighted row of the four-entry menu, kept in 0..3 by wrap-around.
     */
    private int animFrame;
    private int clipRight;
    private int clipBottom;
    private int cameraY2;
    private int clipTop;
    private int menuRight;
    private int menuBottom;
    /**
     * Per-level icon counts read by drawItemList through a fixed index mapping.
     */
    public static byte[] difficulty;
    private int frameCounter2;
    private int digestE;

    /**
     * Draws the energy gauge, hearts and counter. The gauge is drawn inside a clip the size of
     * head image 2, so the empty-energy segments cannot spill past it. The clip is then reset to
     * the full screen before the rest is drawn.
     */
    private void drawTopBar(Graphics graphics) {
        headImage.getImage(2);
        graphics.setClip(originX + barInsetX + barOffsetX, iconPadding + barInsetY - 2,
                headImage.currentImage.getWidth(), headImage.currentImage.getHeight());
        graphics.drawImage(headImage.currentImage, originX + barInsetX + barOffsetX, iconPadding + barInsetY + offsetX, 20);
        // One 2-pixel segment per missing energy unit, laid right to left from barEndX. For
        // example, energy 20 gives 8 segments at barEndX, barEndX-2 … barEndX-14.
        for (int i = 0; i < 28 - player.getEnergy(); i++) {
            headImage.getImage(3);
            graphics.drawImage(headImage.currentImage, originX + barInsetX + barEndX - i * 2, iconPadding + barInsetY + offsetY, 24);
        }

        graphics.setClip(0, 0, 176, 208);
        backgroundImages.getImage(130);
        graphics.drawImage(backgroundImages.currentImage, originX, iconPadding, 20);
        // 画心形 生命条
        for (int i = 0; i < player.healthUnits / 2; i++) {
            headImage.getImage(11);
            graphics.drawImage(headImage.currentImage, originX + dialogHeight + dialogGap * i, iconPadding + dialogRows, 20);
        }
        if (player.healthUnits % 2 > 0) {
            headImage.getImage(12);
            graphics.drawImage(headImage.currentImage, originX + dialogHeight + dialogGap * (player.healthUnits / 2), iconPadding + dialogRows, 20);
        }
        int x = originX + buttonWidth;
        // 画图标 及 数量
        int y = iconPadding + buttonGap;
        headImage.getImage(33);
        // Strip 33 holds digit-sized cells: cell 0 is the icon and cell n+1 is the digit n, hence
        // the +1 offset below.
        GameScreen.drawClippedImage(headImage.currentImage, x, y, 0, 0, digitWidth, digitHeight);
        GameScreen.drawClippedImage(headImage.currentImage, x + digitWidth + digitGap, y, (airborne + 1) * digitWidth, 0, digitWidth, digitHeight);

    }

    /**
     * Same hearts and counter as drawTopBar, shifted by (x, y), without the energy gauge and
     * without touching the clip.
     */
    private void drawBarAt(Graphics graphics, int x, int y) {
        backgroundImages.getImage(130);
        graphics.drawImage(backgroundImages.currentImage, x + originX, y + iconPadding, 20);
        // 画心形 生命条
        for (int i = 0; i < player.healthUnits / 2; i++) {
            headImage.getImage(11);
            graphics.drawImage(headImage.currentImage, x + originX + dialogHeight + dialogGap * i, y + iconPadding + dialogRows, 20);
        }
        if (player.healthUnits % 2 > 0) {
            headImage.getImage(12);
            graphics.drawImage(headImage.currentImage, x + originX + dialogHeight + dialogGap * (player.healthUnits / 2), y + iconPadding + dialogRows, 20);
        }
        int x2 = originX + buttonWidth;
        // 画图标 及 数量
        int y2 = iconPadding + buttonGap;
        headImage.getImage(33);
        GameScreen.drawClippedImage(headImage.currentImage, x + x2, y + y2, 0, 0, digitWidth, digitHeight);
        GameScreen.drawClippedImage(headImage.currentImage, x + x2 + digitWidth + digitGap, y + y2, (airborne + 1) * digitWidth, 0, digitWidth, digitHeight);
    }

    /**
     * Draws score2 right-aligned, ending at 176 - originX. It reads digits from the last one
     * backward so that each step moves left.
     */
    private void drawScore(Graphics graphics) {
        String scoreString = String.valueOf(score2);
        int x = 176 - originX - digitWidth;
        int step = digitWidth + digitGap;
        for (int i = 0; i < scoreString.length(); i++) {
            // 从末位往前取第 i 位数字
            int charValue = Integer.valueOf(scoreString.substring(scoreString.length() - 1 - i, scoreString.length() - i));
            headImage.getImage(33);
            GameScreen.drawClippedImage(headImage.currentImage, x - step * i, iconPadding, (charValue + 1) * digitWidth, 0, digitWidth, digitHeight);
        }
    }

    /**
     * Draws a number from a strip of ten equal digit cells 0-9, with a 1-pixel gap between glyphs.
     * When leftToRight is true, x is the left edge of the first digit. Otherwise x is the left
     * edge of the last digit and the others go leftward.
     */
    private void drawNumber(Graphics graphics, Image image, int number, int x, int y, boolean leftToRight) {
        String numberString = String.valueOf(number);
        int charWidth = image.getWidth() / 10;
        int charHeight = image.getHeight();
        int step = charWidth + 1;
        for (int i = 0; i < numberString.length(); i++) {
            if (leftToRight) {
                GameScreen.drawClippedImage(image, x + step * i, y,
                        Integer.valueOf(numberString.substring(i, i + 1)) * charWidth, 0, charWidth, charHeight);
            } else {
                GameScreen.drawClippedImage(image, x - step * i, y,
                        Integer.valueOf(numberString.substring(numberString
                                .length() - 1 - i, numberString.length() - i))
                                * charWidth, 0, charWidth, charHeight);
            }
        }
    }

    /**
     * Advances and draws the countdown. The time since the last call plus the carried remainder is
     * turned into whole seconds taken off age. The sub-second rest is kept in elapsedTime2, and
     * startTime is moved to now.
     */
    private void drawTimer(Graphics graphics) {
        Object secondsText = null;
        long elapsedMillis = 0L;
        Object minutesText = null;
        elapsedTime = readClock();
        if (mode2 == 1 && player.state != 10) {
            age = (int) (age - (elapsedTime - startTime + elapsedTime2) / 1000L);
        }
        if (age < 0) {
            age = 0;
            // The state check makes this fire only once. The player is set to kind 8, launched
            // upward with jumpSpeed -10, given a sideways speed whose sign follows facing, and
            // sound "06" is played. A sound failure is printed and ignored.
            if (player.state != 8) {
                player.setKind((byte) 8);
                player.jumpSpeed = -10;
                player.moveSpeedX = player.facing == 1 ? 2 : -2;
                try {
                    GameScreen.showSceneOptional(new SoundPlayer("06"), false);
                } catch (Exception e) {
                    System.out.println("soundplay error!!! @ sound : 06");
                    e.printStackTrace();
                }
            }
        }
        if (age <= 10) {
            // At ten seconds or less, frames on which a second boundary is crossed use the larger
            // 11x17 glyph set from image 36. Other frames use the 9x13 set, so the digits pulse
            // once per second.
            if (elapsedTime - startTime + elapsedTime2 >= 1000L) {
                headImage.getImage(36);
                listStepY = 11;
                listStepX = 17;
                listScroll = 1;
            } else {
                headImage.getImage(35);
                listStepY = 9;
                listStepX = 13;
                listScroll = 3;
            }
        } else {
            headImage.getImage(34);
            listStepY = 9;
            listStepX = 13;
            listScroll = 3;
        }
        // The remainder is updated even when mode2 is not 1, so in other modes elapsed time is
        // dropped rather than saved up.
        elapsedTime2 = (elapsedTime - startTime + elapsedTime2) % 1000L;
        startTime = elapsedTime;
        int minutes = age / 60;
        int seconds = age % 60;
        // listStepY, listStepX and listScroll now hold the glyph width, height and gap of the
        // chosen set.
        int x = 176 - originX - listStepY;
        // 画时间 mm:ss
        int y = iconPadding + digitHeight + listScroll + 5;
        int step = listStepY + listScroll;
        // Drawn right to left: seconds units, seconds tens, the colon from cell 10, minutes units,
        // minutes tens. For example, age 125 shows "02:05".
        GameScreen.drawClippedImage(headImage.currentImage, x, y, Integer.valueOf(String.valueOf(seconds % 10)) * listStepY, 0, listStepY, listStepX);
        GameScreen.drawClippedImage(headImage.currentImage, x - step, y, Integer.valueOf(String.valueOf(seconds / 10)) * listStepY, 0, listStepY, listStepX);
        GameScreen.drawClippedImage(headImage.currentImage, x - step * 2, y, 10 * listStepY, 0, listStepY, listStepX);
        GameScreen.drawClippedImage(headImage.currentImage, x - step * 3, y, Integer.valueOf(String.valueOf(minutes % 10)) * listStepY, 0, listStepY, listStepX);
        GameScreen.drawClippedImage(headImage.currentImage, x - step * 4, y, Integer.valueOf(String.valueOf(minutes / 10)) * listStepY, 0, listStepY, listStepX);
    }

    /**
     * Order matters only in that drawTopBar restores the full-screen clip before the score and
     * timer draw.
     */
    private void drawHud(Graphics graphics) {
        drawTopBar(graphics); // 血条
        drawScore(graphics); // 画分数
        drawTimer(graphics); // 画时间
    }

    /**
     * Draws up to three level rows inside a clipped window and then scrolls it with the up/down or
     * 2/8 keys. Row heights are measured and cached the first time each row is drawn, so the total
     * and the scroll range settle after that frame.
     */
    private void drawItemList(Graphics graphics, int x, int y) {
        int totalHeight = 0;
        if (rowHeights == null) {
            rowHeights = new int[3];
        }
        setClipArea(graphics, x - 22, y - 92);
        for (int i = 0; i < 3; i++) {
            // With MapState.filterItems set, index 3 is always hidden and the others need
            // allUnlocked or their unlocked flag. Without it, only the unlocked flag counts.
            if (MapState.filterItems ? levelIndexes[i] != 3 && (allUnlocked || unlocked[levelIndexes[i]]) : unlocked[levelIndexes[i]]) {
                int offset = 0;
                // The offset sums cached heights of all earlier rows, visible or not. A row never
                // drawn still has height 0.
                for (int j = 0; j < i; j++) {
                    offset += rowHeights[levelIndexes[j]];
                }
                int rowY = offset + scrollY;
                effectGroup.selectGroup(39 + levelIndexes[i]);
                effectGroup.updateCurrent(x + 7, y - effectGroup.getCurrentD() + rowY, 0, false);
                effectGroup.selectGroup(36);
                effectGroup.updateCurrent(x + 5 - effectGroup.getCurrentC(), y + 25 - effectGroup.getCurrentD() + rowY, 0, false);
                effectGroup.selectGroup(30 + levelIndexes[i]);
                effectGroup.updateCurrent(x + 5 - effectGroup.getCurrentC(), y + 25 - effectGroup.getCurrentD() + rowY, 0, false);
                byte height;
                // Maps the level index to an entry of difficulty; index 0 and unknown indices draw
                // no icons.
                switch (levelIndexes[i]) {
                    case 0:
                    default:
                        height = 0;
                        break;
                    case 1:
                        height = difficulty[2];
                        break;
                    case 2:
                        height = difficulty[0];
                        break;
                    case 3:
                        height = difficulty[3];
                        break;
                    case 4:
                        height = difficulty[1];
                        break;
                }
                imageBank.getImage(60);
                for (int k = 0; k < height; k++) {
                    graphics.drawImage(imageBank.currentImage, x + 70 + k * 20, y + 38 + rowY, 20);
                }
                graphics.setColor(6559242);
                graphics.setFont(GameScreen.defaultFont);
                // The wrap width mirrors the x + 7 left margin on the right, less 10 pixels.
                String[] lines = GameController.wrapText(bossMusic.getLine(levelIndexes[i]), ' ', 176 - (x + 7) * 2 - 10);
                for (int k = 0; k < lines.length; k++) {
                    graphics.drawString(lines[k], x + 7, y + 70 + rowY + (GameScreen.fontHeight + 2) * k, 20);
                }
                if (rowHeights[levelIndexes[i]] == 0) {
                    // Example: fontHeight 12 and three wrapped lines give 70 + 42 = 112, plus a
                    // 5-pixel gap except after the third row, so 117.
                    rowHeights[levelIndexes[i]] = 70 + (GameScreen.fontHeight + 2) * lines.length;
                    rowHeights[levelIndexes[i]] += i == 2 ? 0 : 5;
                }
                totalHeight += rowHeights[levelIndexes[i]];
            }
        }
        if (totalHeight > 144) {
            // The indicator position is scaled to 0..81. With total 244 and scrollY -50, it is 50
            // * 81 / 100 = 40.
            drawCursor(graphics, x - 22 + menuRight, y - 92 + menuBottom, Math.abs(scrollY) * 81 / (totalHeight - 144));
        }
        graphics.setClip(0, 0, 176, 208);
        switch (GameScreen.heldKey) {
            case -2:
            case 56:
                scrollY -= 5;
                // The lower bound keeps the last row at the bottom of the 144-pixel window.
                // Content shorter than the window cannot scroll at all.
                if (totalHeight + scrollY < 144) {
                    if (totalHeight < 144) {
                        scrollY = 0;
                    } else {
                        scrollY = 144 - totalHeight;
                    }
                }
                break;
            case -1:
            case 50:
                scrollY += 5;
                if (scrollY > 0) {
                    scrollY = 0;
                }
                break;
        }
    }


    /**
     * Draws image 8 centred at (88, 84), since anchor 3 centres it both ways. It then wraps and
     * draws text inside a band 105 pixels tall, starting 20 pixels below the frame top, offset
     * vertically by levelCount.
     */
    private void drawDialog(Graphics graphics, String content) {
        paintOverlay(graphics, 50);
        imageBank.getImage(8);
        graphics.drawImage(imageBank.currentImage, 88, 84, 3);
        int y = 84 - (imageBank.currentImage.getHeight() >> 1);
        int x = 88 - (imageBank.currentImage.getWidth() >> 1);
        String[] lines;
        // An empty content string means the text comes from host.textData, chosen by dialogType.
        if ("".equals(content)) {
            switch (dialogType) {
                case 2:
                    // Type 2 appends hudOffset and hintText, and passes '|' instead of a space as
                    // the break character, so a '|' in the built string marks the break before the
                    // hint.
                    lines = GameController.wrapText(new StringBuffer().append(host.textData.getLine(dialogType)).append(hudOffset).append(" 。|").append(hintText).toString(),
                            '|', 176 - (x + 27) * 2 - 10);
                    break;

                case 3:
                case 21:
                case 22:
                    // Types 3, 21 and 22 put lastOptionName in front of the text line.
                    lines = GameController.wrapText(new StringBuffer().append(lastOptionName).append(host.textData.getLine(dialogType)).toString(), ' ',
                            176 - (x + 27) * 2 - 10);
                    break;

                default:
                    lines = GameController.wrapText(host.textData.getLine(dialogType), ' ', 176 - (x + 27) * 2 - 10);
                    break;
            }
        } else {
            lines = GameController.wrapText(content, ' ', 176 - (x + 27) * 2 - 10);
        }
        graphics.setColor(6559242);
        graphics.setFont(GameScreen.defaultFont);
        graphics.setClip(0, y + 20, 176, 105);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x + 27, y + 20 + levelCount + (GameScreen.fontHeight + 2) * i, 20);
        }
        messageHeight = lines.length * (GameScreen.fontHeight + 2);
        if (messageHeight > 105) {
            // Scroll indicator scaled to 0..73 over the overflow beyond the 105-pixel band.
            drawCursor(graphics, 176 - (x + 27) - 5, y + 30, Math.abs(levelCount) * 73 / (messageHeight - 105));
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the dialog first. host.overlay then paints the game and, if forward is set, its top
     * bar, both drawn after the dialog.
     */
    public void showDialog(Graphics graphics, String content, boolean transparent,
                           boolean forward) {
        drawDialog(graphics, content);
        if (transparent) {
            host.overlay.paintGame(graphics);
        }
        // 画图标及数量、心形血量
        if (forward) {
            host.overlay.drawTopBar(graphics);
        }
    }

    /**
     * Draws the four-entry menu with a highlight bar 23 pixels per row, then handles the previous
     * key. Either a confirm dialog is pending (gameOver) or the highlight moves and entries
     * activate.
     */
    private void drawMenu(Graphics graphics, int x, int y) {
        graphics.setColor(9126174);
        graphics.fillRect(x - 47, y + 5 + animFrame * 23, 94, 25);
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    imageBank.getImage(122);
                    break;

                case 1:
                    imageBank.getImage(105);
                    break;

                case 2:
                    imageBank.getImage(95);
                    break;

                case 3:
                    imageBank.getImage(102);
                    break;
            }
            graphics.drawImage(imageBank.currentImage, x - 1, y + 8 + 23 * i, 17);
        }
        if (gameOver) {
            showDialog(graphics, "", true, true);
            switch (GameScreen.previousKey) {
                case -7:
                    gameOver = false;
                    break;

                // On confirm, the order is: state 2 is requested, animation and scene are reset,
                // level, map and other resources are released, and only then is loadState called.
                case -6:
                case -5:
                case 53:
                    gameOver = false;
                    GameController.requestState(2);
                    host.resetAnimation();
                    GameScreen.clearScene();
                    unloadLevel();
                    unloadMapResources();
                    release();
                    loadState();
                    break;
            }
        } else {
            switch (GameScreen.previousKey) {
                case -6:
                case -5:
                case 53:
                    switch (animFrame) {
                        case 0:
                            host.setMenuSelection(0);
                            host.inputLocked = true;
                            break;

                        case 1:
                            host.inputLocked = true;
                            host.overlay.startNormalMode();
                            host.overlay.currentSlot = 0;
                            GameScreen.clearScene();
                            break;

                        case 2:
                            host.setMenuSelection(1);
                            host.inputLocked = true;
                            break;

                        case 3:
                            // The last entry does not act at once. It sets score 4 and raises
                            // gameOver, so the next frames show the confirm dialog.
                            setScore(4);
                            gameOver = true;
                            break;
                    }

                    break;

                case -2:
                case 56:
                    // Wraps around. For example, animFrame 3 plus down gives 4, which becomes 0.
                    animFrame++;
                    if (animFrame >= 4) {
                        animFrame -= 4;
                    }
                    break;

                case -1:
                case 50:
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame += 4;
                    }
                    break;

                // Codes 65280..65283 each refer to one row. The first press moves the highlight
                // there, and a press while that row is already highlighted activates it.
                case 65280:
                    if (animFrame == 0) {
                        host.setMenuSelection(0);
                        host.inputLocked = true;
                        GameScreen.resetState();
                    } else {
                        animFrame = 0;
                    }
                    break;

                case 65281:
                    if (animFrame == 1) {
                        host.inputLocked = true;
                        host.overlay.startNormalMode();
                        host.overlay.currentSlot = 0;
                        GameScreen.clearScene();
                    } else {
                        animFrame = 1;
                    }
                    break;

                case 65282:
                    if (animFrame == 2) {
                        host.setMenuSelection(1);
                        host.inputLocked = true;
                        GameScreen.resetState();
                    } else {
                        animFrame = 2;
                    }
                    break;

                case 65283:
                    if (animFrame == 3) {
                        setScore(4);
                        gameOver = true;
                        GameScreen.resetState();
                    } else {
                        animFrame = 3;
                    }
                    break;
            }
        }
    }

    /**
     * Draws the bar at (x, y), then the coin icon 5 pixels right and 35 down. The count is drawn
     * left to right from strip 63, 35 pixels further right and 5 pixels lower.
     */
    private void drawCoins(Graphics graphics, int x, int y) {
        drawBarAt(graphics, x, y);
        int dx = 5;
        int dy = 35;
        imageBank.getImage(81);
        graphics.drawImage(imageBank.currentImage, x + dx, y + dy, 20);
        imageBank.getImage(63);
        drawNumber(graphics, imageBank.currentImage, coinCount, x + dx + 35,
                y + dy + 5, true);
    }

    /**
     * Draws the pause list of three entries, each with an icon and an outlined name. It then has
     * host.overlay paint the game and its top bar, and shows the dialog on top while gameOver is
     * set.
     */
    private void drawPauseMenu(Graphics graphics) {
        if (cutscene) {
            // Alternates between sprite groups 132 and 133 every two counts of frameCounter2. The
            // sprite is placed 80 pixels above the player's on-screen position, posY - cameraY.
            arrowSprite.selectGroup(132 + frameCounter2 / 2 % 2);
            arrowSprite.updateCurrent(
                    126 + arrowSprite.getCurrentC() - arrowSprite.getCurrentA(),
                    player.posY - map.cameraY - arrowSprite.getCurrentD() - 80,
                    2, false);
        }
        imageBank.getImage(8);
        graphics.drawImage(imageBank.currentImage, 88, 84, 3);
        int y = 84 - (imageBank.currentImage.getHeight() >> 1);
        int x = 88 - (imageBank.currentImage.getWidth() >> 1);
        imageBank.currentImage.getWidth();
        graphics.setColor(9126174);
        graphics.fillRect(x + 40, y + 15 + 19 * defaultMode, 90, 18);
        for (int i = 0; i < 3; i++) {
            switch (levelIndexes[i]) {
                case 0:
                    headImage.getImage(7);
                    break;
                case 1:
                    headImage.getImage(10);
                    break;
                case 2:
                    headImage.getImage(8);
                    break;
                case 3:
                    headImage.getImage(5);
                    break;
                case 4:
                    headImage.getImage(9);
                    break;
                case 5:
                    headImage.getImage(6);
                    break;
                default:
                    break;
            }
            graphics.drawImage(headImage.currentImage, x + 60, y + 17 + 19 * i, 17);
            drawOutlinedText(graphics, armorNames[levelIndexes[i]], 5251084,
                    16775168, x + 60 + 20, y + 15 + 19 * i, 20);
        }
        host.overlay.paintGame(graphics);
        host.overlay.drawTopBar(graphics);
        if (gameOver) {
            switch (dialogType) {
                case 22:
                    // Only dialog type 22 asks showDialog to repaint the game over the dialog.
                    showDialog(graphics, "", true, true);
                    break;
                default:
                    showDialog(graphics, "", false, true);
                    break;
            }
        }
    }

    /**
     * The clip is inset horizontally by cameraY2 on both sides. Vertically it starts at clipTop
     * and stops 18 pixels short of clipBottom, with both measured from the given origin.
     */
    private void setClipArea(Graphics graphics, int x, int y) {
        graphics.setClip(x + cameraY2, y + clipTop, clipRight - cameraY2 * 2, clipBottom - clipTop - 18);
    }
}
