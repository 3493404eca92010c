/*
 * Draws and drives several menu screens on a 176x208 canvas: a scrollable list of 20 collectible
 * entries, world and level choice menus, and a four-row upgrade shop. Each draw method paints
 * first and then reads GameScreen.heldKey or GameScreen.previousKey to update scroll and selection
 * fields, so a key press shows up on the next frame and the methods must run once per frame.
 * drawFrame runs the shop scene in stages: a sprite walks in, a dialog plays, the upgrade panel
 * slides down, and confirming a row plays a confirmation animation. When that animation ends, the
 * upgrade is applied. Upgrade levels are kept in the static difficulty array and are paid for from
 * fatigue.
 */
package game;

import com.dralatec.bin.ImageBank;
import com.dralatec.group.SpriteGroup;
import com.dralatec.group.SpriteManager;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.TextTable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Owning controller; it supplies the background, the overlay and ad screen drawn on top of
     * each menu, and the text lines used in shop messages.
     */
    GameController host;
    public int status;
    /**
     * Names looked up by the unlock index (1 to 4) of a shop row when that row is confirmed; the
     * chosen name is kept in lastOptionName.
     */
    private static final String[] armorNames;
    /**
     * Unlock flags for the shop rows, addressed by unlock index: row 0 uses index 2, row 1 index
     * 4, row 2 index 1 and row 3 index 3.
     */
    private boolean[] unlocked;
    public SpriteManager mainGroup;
    public SpriteGroup cursorSprite;
    public SpriteGroup arrowSprite;
    public SpriteGroup effectGroup;
    public ImageBank backgroundImages;
    public ImageBank tileImages;
    public ImageBank spriteImages;
    public ImageBank iconImages;
    public ImageBank effectImages;
    public ImageBank imageBank;
    public ImageBank uiImages;
    public TextTable endMusic;
    /**
     * Together with mapOffsetY, this is the world and level the chapter menu compares against to
     * decide which level names appear and which show the locked label.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    public boolean allUnlocked;
    /**
     * While true, a scrollable message box is open and drawFrame returns before handling any shop
     * keys.
     */
    public boolean gameOver;
    private int messageHeight;
    private int messageTextHeight;
    private int requiredCost;
    private String lastOptionName;
    private String bankCount;
    private int menuTextX;
    /**
     * Vertical scroll offset of the entry list: 92 at the top, and down to 236 minus the content
     * height at the bottom.
     */
    private int animX;
    private int menuRight;
    private int menuBottom;
    /**
     * Offset of the scrollbar's moving piece, 0 to 81, worked out from animX.
     */
    private int animY;
    /**
     * One flag per list entry: a collected entry shows sprite group 75 plus its index and its
     * wrapped text, and an uncollected one shows image 51.
     */
    private boolean[] collected;
    /**
     * Wrapped line count of each entry, stored the first time the entry is drawn as collected; an
     * entry still at zero counts only its 47-pixel header toward the layout.
     */
    private byte[] lineCounts;
    private int animFrames;
    private int iconOffsetY;
    public int world;
    public int level;
    /**
     * Upgrade level of each of the four shop rows, 0 to 3, which also sets how many of the row's
     * three pips are filled; being static, it is shared by every canvas.
     */
    public static byte[] difficulty;
    /**
     * Index of the selected shop row, 0 to 3.
     */
    private int scrollDelay;
    /**
     * First shop row shown; the scroll keys keep the selected row within three rows starting here.
     */
    private int firstRow;
    /**
     * Cycles 0 to 3, one step per panel draw; it sets the blink of the selected row and of the
     * arrows.
     */
    private int blinkFrame;
    private int listX;
    private int listY;
    private int itemX;
    private int dropRate;
    private int barX2;
    private int barY2;
    private int bigY;
    /**
     * Frame, 0 to 4, of the pip-flash animation over a newly bought pip.
     */
    private int labelY;
    private int labelX;
    private int arrowY;
    private int arrowBaseY;
    private int arrowX;
    /**
     * Upgrade currency; 500, 1000 and 2000 are taken for raising a row from level 0, 1 and 2.
     */
    public int fatigue;
    private int fadeInStep;
    private int fadeOutStep;
    private int arrowBlink;
    private int recoilX;
    private int recoilY;
    /**
     * Walk step of the approaching sprite, which moves 5 pixels per step; the same value picks its
     * animation frame.
     */
    private int glowX;
    /**
     * Slide step of the upgrade panel, which moves 20 pixels per step.
     */
    private int glowY;
    /**
     * Step of the confirmation animation, 0 to 6; it waits at 3 for a confirm or cancel key.
     */
    private int glowPhase;
    private boolean bossDefeated;
    private boolean gameWon;
    /**
     * Set when a purchase succeeds, so the last filled pip of the selected row plays a five-frame
     * flash.
     */
    private boolean pipFlash;
    /**
     * True while the confirmation animation runs.
     */
    private boolean helpShown;
    /**
     * The answer given at glowPhase 3: true for confirm and false for cancel; it decides whether
     * the upgrade is applied when the animation ends.
     */
    private boolean creditsShown;
    /**
     * Dialog countdown value: set to 5 when the walker arrives and to -5 when the shop opens; the
     * dialog is painted each frame until gameWon is set and this reaches 0.
     */
    private int shopSelect;
    private int lineIndex;
    private int playerLevel;
    private boolean frameVisible;

    /**
     * Draws the 20 entries as a vertical list offset by animX, then its scrollbar, then applies
     * the up or down key to the scroll for the next frame.
     */
    private void drawTextPanel(final Graphics graphics, final int x, final int y) {
        int total_height = 0;
        if (this.lineCounts == null) {
            this.lineCounts = new byte[20];
        }
        // The clip set here limits the entries and scrollbar to the panel; it is reset to the full
        // screen after the scrollbar is drawn.
        this.setClipArea(graphics, x, y);
        graphics.setColor(6559242);
        graphics.setFont(GameScreen.defaultFont);
        for (int i = 0; i < 20; ++i) {
            int space = 0;
            // Each entry's top is the sum of the heights of the entries above it: a 47-pixel
            // header, its wrapped lines at fontHeight plus 2 each, and a 5-pixel gap.
            for (int j = 0; j < i; ++j) {
                space += 47 + this.lineCounts[j] * (GameScreen.fontHeight + 2) + 5;
            }
            final int deltax = space + this.animX;
            this.effectGroup.selectGroup(36);
            this.effectGroup.updateCurrent(x + this.menuTextX - this.effectGroup.getOffsetX(), y + deltax - this.effectGroup.getOffsetY(), 0, false);
            if (this.collected[i]) {
                this.effectGroup.selectGroup(75 + i);
                this.effectGroup.updateCurrent(x + this.menuTextX - this.effectGroup.getOffsetX(), y + deltax - this.effectGroup.getOffsetY(), 0, false);
            }
            else {
                this.imageBank.getImage(51);
                graphics.drawImage(this.imageBank.currentImage, x + this.menuTextX + this.animFrames + 5, y + deltax + this.iconOffsetY + 1, 20);
            }
            if (this.collected[i]) {
                // Wrap width leaves the same margin on both sides plus 10 pixels: with x plus
                // menuTextX equal to 20, lines wrap at 176 - 40 - 10 = 126 pixels.
                final String[] lines = GameController.wrapText(this.endMusic.getLine(i), ' ', 176 - (x + this.menuTextX) * 2 - 10);
                for (int k = 0; k < lines.length; ++k) {
                    graphics.drawString(lines[k], x + this.menuTextX, y + deltax + 47 + (GameScreen.fontHeight + 2) * k, 20);
                }
                if (this.lineCounts[i] == 0) {
                    this.lineCounts[i] = (byte)lines.length;
                }
            }
            // total_height is the full content height with no gap after the last entry, and it
            // drives both the scroll limits and the scrollbar.
            total_height += 47 + this.lineCounts[i] * (GameScreen.fontHeight + 2);
            if (i != 19) {
                total_height += 5;
            }
        }
        this.drawCursor(graphics, x + this.menuRight, y + this.menuBottom, this.animY);
        graphics.setClip(0, 0, 176, 208);
        switch (GameScreen.heldKey) {
            case -1:
            case 50: {
                // Scrolling up moves 5 pixels per frame and stops at 92, the resting top position.
                this.animX += 5;
                if (this.animX > 92) {
                    this.animX = 92;
                }
                // Maps the scroll distance onto the 0 to 81 scrollbar range: with total_height
                // 400, the bottom offset 236 - 400 = -164 gives 256 * 81 / 256 = 81.
                this.animY = Math.abs(this.animX - 92) * 81 / (total_height - 144);
                break;
            }
            case -2:
            case 56: {
                this.animX -= 5;
                // Content taller than the 144-pixel view stops where its bottom meets 92 + 144 =
                // 236; content shorter than the view stays at the top.
                if (total_height + (this.animX - 92) < 144) {
                    if (total_height < 144) {
                        this.animX = 92;
                    }
                    else {
                        this.animX = 236 - total_height;
                    }
                }
                this.animY = Math.abs(this.animX - 92) * 81 / (total_height - 144);
                break;
            }
        }
    }

    /**
     * Draws the scrollbar: group 96 at (x, y) and group 97 shifted 7 pixels left and hOff plus 1
     * pixels down, so hOff moves the second piece along the bar.
     */
    public void drawCursor(final Graphics g, final int x, final int y, final int hOff) {
        final int w = -7;
        final int h = 1;
        this.effectGroup.selectGroup(96);
        this.effectGroup.updateCurrent(x, y, 0, false);
        this.effectGroup.selectGroup(97);
        this.effectGroup.updateCurrent(x + w, y + h + hOff, 0, false);
    }

    /**
     * Draws the world menu: a panel image centred at (88, 84), a highlight bar behind the current
     * world, three world images 28 pixels apart, and the controller's overlay last so it covers
     * the menu.
     */
    private void drawSelector(final Graphics g) {
        this.host.setBackground();
        this.imageBank.getImage(8);
        g.drawImage(this.imageBank.currentImage, 88, 84, 3);
        final int menu_top = 84 - (this.imageBank.currentImage.getHeight() >> 1);
        final int menu_left = 88 - (this.imageBank.currentImage.getWidth() >> 1);
        final int menu_width = this.imageBank.currentImage.getWidth();
        g.setColor(9126174);
        // The highlight starts 5 pixels above the first row and moves down 28 pixels per world,
        // matching the images below.
        g.fillRect(58, menu_top + 20 - 5 + this.world * 28, 60, 28);
        this.imageBank.getImage(103);
        g.drawImage(this.imageBank.currentImage, 88, menu_top + 20, 17);
        this.imageBank.getImage(106);
        g.drawImage(this.imageBank.currentImage, 88, menu_top + 48, 17);
        this.imageBank.getImage(107);
        g.drawImage(this.imageBank.currentImage, 88, menu_top + 76, 17);
        this.host.overlay.drawOverlay(g);
        this.host.overlay.drawAdScreen(g);
    }

    /**
     * Draws the four level names of the current world, 22 pixels apart, with a highlight behind
     * the current level; unless MapState.levelsUnlocked is set, some names are replaced by the
     * locked label.
     */
    private void drawChapterMenu(final Graphics g) {
        final String locked = "锁定";
        this.host.setBackground();
        this.imageBank.getImage(8);
        g.drawImage(this.imageBank.currentImage, 88, 84, 3);
        final int menu_top = 84 - (this.imageBank.currentImage.getHeight() >> 1);
        final int menu_left = 88 - (this.imageBank.currentImage.getWidth() >> 1);
        final int menu_width = this.imageBank.currentImage.getWidth();
        for (int i = 0; i < 4; ++i) {
            final String levelName = "第 " + (i + 1) + " 关";
            if (i == this.level) {
                g.setColor(9126174);
                g.fillRect(58, menu_top + 20 + 22 * i - 3, 60, 25);
            }
            if (MapState.levelsUnlocked) {
                this.drawOutlinedText(g, levelName, 5251084, 16775168, 88, menu_top + 20 + 22 * i, 17);
            }
            else if (this.world <= this.mapOffsetX) {
                if (this.world == this.mapOffsetX) {
                    if (i > this.mapOffsetY) {
                        this.drawOutlinedText(g, locked, 5251084, 16775168, 88, menu_top + 20 + 22 * i, 17);
                    }
                    else if (i == this.mapOffsetY) {
                        this.drawOutlinedText(g, levelName, 5251084, 16775168, 88, menu_top + 20 + 22 * i, 17);
                    }
                    else {
                        this.drawOutlinedText(g, levelName, 5251084, 16775168, 88, menu_top + 20 + 22 * i, 17);
                    }
                }
                else {
                    this.drawOutlinedText(g, levelName, 5251084, 16775168, 88, menu_top + 20 + 22 * i, 17);
                }
            }
            else {
                this.drawOutlinedText(g, locked, 5251084, 16775168, 88, menu_top + 20 + 22 * i, 17);
            }
        }
        this.host.overlay.drawOverlay(g);
        this.host.overlay.drawAdScreen(g);
    }

    /**
     * Draws text in borderColor shifted one pixel left, right, down and up, then in textColor at
     * the exact spot, so a one-pixel outline surrounds the text.
     */
    public void drawOutlinedText(final Graphics g, final String text, final int borderColor, final int textColor, final int x, final int y, final int anchor) {
        g.setColor(borderColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the shop panel at (x, y): up to three visible rows 45 pixels apart starting at
     * firstRow, each with a frame, an item icon or placeholder, and three level pips, then scroll
     * arrows, two bar images and the fatigue count.
     */
    private void drawUpgradePanel(final Graphics graphics, final int x, final int y) {
        // The clip starts 26 pixels below the panel top, so rows scrolled above or below the
        // window are cut off.
        graphics.setClip(x, y + 26, 198, 139);
        this.effectGroup.selectGroup(10);
        this.effectGroup.updateCurrent(x + this.listX, y + this.listY, 0, false);
        for (int i = this.firstRow; i < 4; ++i) {
            if (i == this.scrollDelay) {
                // The selected row changes between groups 37 and 38 every two frames, since
                // blinkFrame runs 0 to 3.
                this.effectGroup.selectGroup((this.blinkFrame / 2 % 2 == 0) ? 37 : 38);
                this.effectGroup.updateCurrent(x + this.itemX - this.effectGroup.getOffsetX(), y + this.dropRate + (i - this.firstRow) * 45 - this.effectGroup.getOffsetY(), 0, false);
                this.imageBank.getImage(36);
            }
            else {
                this.effectGroup.selectGroup(36);
                this.effectGroup.updateCurrent(x + this.itemX, y + this.dropRate + (i - this.firstRow) * 45, 0, false);
            }
            switch (i) {
                case 0: {
                    // Rows 0 to 2 also show their icon when MapState.itemsUnlocked is set; row 3
                    // shows its icon only from its own flag.
                    if (MapState.itemsUnlocked || this.unlocked[2]) {
                        this.effectGroup.selectGroup(32);
                        this.effectGroup.updateCurrent(x + this.itemX - this.effectGroup.getOffsetX(), y + this.dropRate + (i - this.firstRow) * 45 - this.effectGroup.getOffsetY(), 0, false);
                        break;
                    }
                    this.imageBank.getImage(51);
                    graphics.drawImage(this.imageBank.currentImage, x + this.itemX + this.animFrames + 5, y + this.dropRate + (i - this.firstRow) * 45 + this.iconOffsetY + 1, 20);
                    break;
                }
                case 1: {
                    if (MapState.itemsUnlocked || this.unlocked[4]) {
                        this.effectGroup.selectGroup(34);
                        this.effectGroup.updateCurrent(x + this.itemX - this.effectGroup.getOffsetX(), y + this.dropRate + (i - this.firstRow) * 45 - this.effectGroup.getOffsetY(), 0, false);
                        break;
                    }
                    this.imageBank.getImage(51);
                    graphics.drawImage(this.imageBank.currentImage, x + this.itemX + this.animFrames + 5, y + this.dropRate + (i - this.firstRow) * 45 + this.iconOffsetY + 1, 20);
                    break;
                }
                case 2: {
                    if (MapState.itemsUnlocked || this.unlocked[1]) {
                        this.effectGroup.selectGroup(31);
                        this.effectGroup.updateCurrent(x + this.itemX - this.effectGroup.getOffsetX(), y + this.dropRate + (i - this.firstRow) * 45 - this.effectGroup.getOffsetY(), 0, false);
                        break;
                    }
                    this.imageBank.getImage(51);
                    graphics.drawImage(this.imageBank.currentImage, x + this.itemX + this.animFrames + 5, y + this.dropRate + (i - this.firstRow) * 45 + this.iconOffsetY + 1, 20);
                    break;
                }
                case 3: {
                    if (this.unlocked[3]) {
                        this.effectGroup.selectGroup(33);
                        this.effectGroup.updateCurrent(x + this.itemX - this.effectGroup.getOffsetX(), y + this.dropRate + (i - this.firstRow) * 45 - this.effectGroup.getOffsetY(), 0, false);
                        break;
                    }
                    this.imageBank.getImage(51);
                    graphics.drawImage(this.imageBank.currentImage, x + this.itemX + this.animFrames + 5, y + this.dropRate + (i - this.firstRow) * 45 + this.iconOffsetY + 1, 20);
                    break;
                }
            }
            for (int j = 0; j < 3; ++j) {
                // Pips below the row's level use image 60 and the rest use image 61; for example,
                // level 2 fills the first two of the three pips.
                if (j < GameCanvas.difficulty[i]) {
                    this.imageBank.getImage(60);
                    graphics.drawImage(this.imageBank.currentImage, x + this.bigY + j * 20, y + this.labelY + (i - this.firstRow) * 45, 20);
                    // The flash runs images 45 to 49 over the newest pip of the selected row, one
                    // per frame, and then clears pipFlash.
                    if (this.pipFlash && i == this.scrollDelay && j == GameCanvas.difficulty[i] - 1) {
                        this.imageBank.getImage(45 + this.labelX);
                        graphics.drawImage(this.imageBank.currentImage, x + this.bigY + j * 20 + 8, y + this.labelY + (i - this.firstRow) * 45 + 7, 3);
                        ++this.labelX;
                        if (this.labelX >= 5) {
                            this.labelX = 0;
                            this.pipFlash = false;
                        }
                    }
                }
                else {
                    this.imageBank.getImage(61);
                    graphics.drawImage(this.imageBank.currentImage, x + this.bigY + j * 20, y + this.labelY + (i - this.firstRow) * 45, 20);
                }
            }
        }
        this.imageBank.getImage(36);
        // On blink frame 2 the two arrows, the second a rotated copy of image 36, each move one
        // pixel outward.
        if (this.blinkFrame == 2) {
            graphics.drawImage(this.imageBank.currentImage, x + this.arrowX, y + this.arrowY - 1, 20);
            GameScreen.drawRotatedImage(this.imageBank.currentImage, x + this.arrowX, y + this.arrowBaseY + 1, 20, 3);
        }
        else {
            graphics.drawImage(this.imageBank.currentImage, x + this.arrowX, y + this.arrowY, 20);
            GameScreen.drawRotatedImage(this.imageBank.currentImage, x + this.arrowX, y + this.arrowBaseY, 20, 3);
        }
        // Clipping is reset before the bar and count are drawn, because they lie outside the row
        // window.
        graphics.setClip(0, 0, 176, 208);
        this.imageBank.getImage(80);
        graphics.drawImage(this.imageBank.currentImage, x + this.barX2, y + this.barY2, 20);
        this.imageBank.getImage(86);
        graphics.drawImage(this.imageBank.currentImage, x + 28 + this.barX2, y + this.barY2, 20);
        this.imageBank.getImage(63);
        drawNumber(graphics, this.imageBank.currentImage, this.fatigue, x + this.barX2 + 80, y + this.barY2 + 5, true);
        ++this.blinkFrame;
        this.blinkFrame %= 4;
    }

    /**
     * Runs the shop scene each frame: paints the sprites, slides in the upgrade panel, walks the
     * sprite in and shows the dialog, runs the confirmation animation and purchase, shows any
     * message box, and then handles the last key.
     */
    private void drawFrame(final Graphics g) {
        this.mainGroup.paintAll();
        if (this.gameWon) {
            this.effectGroup.selectGroup(118);
            // The panel starts one frame height above the screen and moves down 20 pixels per
            // glowY step; its clip hides the top 13 pixels of the frame.
            final int vx = 88 - this.effectGroup.getOffsetX();
            final int vy = -this.effectGroup.getFrameHeight();
            g.setClip(vx, vy + this.glowY * 20 + 13, this.effectGroup.getFrameWidth(), this.effectGroup.getFrameHeight() - 13);
            this.effectGroup.updateCurrent(vx, vy + this.glowY * 20, 0, false);
            g.setClip(0, 0, 176, 208);
            this.drawUpgradePanel(g, vx, vy + this.glowY * 20);
            // Sliding stops once the panel top reaches y 30; after that, the hint text is drawn
            // with a one-pixel outline like drawOutlinedText.
            if (vy + this.glowY * 20 < 30) {
                ++this.glowY;
            }
            else {
                g.setFont(GameScreen.defaultFont);
                g.setColor(1329533);
                g.drawString("按【确定】进行升级", 87, 5, 17);
                g.drawString("按【确定】进行升级", 89, 5, 17);
                g.drawString("按【确定】进行升级", 88, 6, 17);
                g.drawString("按【确定】进行升级", 88, 4, 17);
                g.setColor(3995903);
                g.drawString("按【确定】进行升级", 88, 5, 17);
            }
        }
        // The arrow indicator changes between groups 132 and 133 every two frames and is placed
        // from the bottom-right corner inward by fadeInStep and fadeOutStep.
        this.arrowSprite.selectGroup(132 + this.arrowBlink / 2 % 2);
        this.arrowSprite.updateCurrent(176 - this.fadeInStep + this.arrowSprite.getOffsetX() - this.arrowSprite.getFrameWidth(), 208 - this.fadeOutStep - this.arrowSprite.getOffsetY(), 2, false);
        ++this.arrowBlink;
        this.arrowBlink %= 4;
        // The walker moves 5 pixels per frame through groups 34 to 39; once its x reaches 10 it
        // switches to group 5, and the dialog countdown starts once.
        if (this.recoilX + this.glowX * 5 - this.cursorSprite.getOffsetX() >= 10) {
            this.cursorSprite.selectGroup(5);
            if (!this.bossDefeated) {
                this.bossDefeated = true;
                this.shopSelect = 5;
            }
        }
        else {
            this.cursorSprite.selectGroup(34 + this.glowX % 6);
            ++this.glowX;
        }
        this.cursorSprite.updateCurrent(this.recoilX + this.glowX * 5 - this.cursorSprite.getOffsetX(), 208 - this.recoilY - this.cursorSprite.getOffsetY(), 0, false);
        if (this.bossDefeated) {
            // frameVisible is cleared here, so the shop opens only once per entry.
            if (this.frameVisible) {
                this.frameVisible = false;
                this.shopSelect = -5;
                this.gameWon = true;
            }
            if (this.gameWon && this.shopSelect == 0) {
                this.playerLevel = 0;
                this.lineIndex = 0;
            }
            else {
                this.paintDialog(g, "s:对自己的能力不满意了吗？我可以帮助你提升你的能力。");
            }
        }
        if (this.gameWon) {
            this.host.overlay.drawOverlay(g);
            this.host.overlay.drawAdScreen(g);
        }
        if (this.helpShown) {
            this.paintOverlay(g, 50);
            this.effectGroup.selectGroup(9);
            // The confirmation sprite moves 73 pixels per step (219 / 3): steps 0, 1, 2 and 3 put
            // it at -98, -25, 48 and 121, and it waits at 3.
            this.effectGroup.updateCurrent(-98 + this.glowPhase * 219 / 3 - this.effectGroup.getOffsetX(), 104 - this.effectGroup.getOffsetY(), 0, false);
            if (this.glowPhase != 3) {
                ++this.glowPhase;
            }
            // After the answer moves glowPhase to 4, two more frames take it off screen, and at 6
            // the animation ends.
            if (this.glowPhase >= 6) {
                this.helpShown = false;
                // Apply the confirmed upgrade: each level costs more than the last
                if (this.creditsShown && GameCanvas.difficulty[this.scrollDelay] < 3) {
                    // The cost is checked again here, and fatigue is only taken when it still
                    // covers the price.
                    switch (GameCanvas.difficulty[this.scrollDelay]) {
                        case 0: {
                            if (this.fatigue >= 500) {
                                ++GameCanvas.difficulty[this.scrollDelay];
                                this.pipFlash = true;
                                this.fatigue -= 500;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.fatigue >= 1000) {
                                ++GameCanvas.difficulty[this.scrollDelay];
                                this.pipFlash = true;
                                this.fatigue -= 1000;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.fatigue >= 2000) {
                                ++GameCanvas.difficulty[this.scrollDelay];
                                this.pipFlash = true;
                                this.fatigue -= 2000;
                                break;
                            }
                            break;
                        }
                    }
                    this.saveState();
                }
            }
        }
        if (this.gameOver) {
            // The message box scrolls in 5-pixel steps between -25 at the top and 105 minus the
            // text height minus 25 at the bottom; for a text height of 200, that lower limit is
            // -120.
            this.showDialog(g, "", false, true);
            switch (GameScreen.heldKey) {
                case -2:
                case 56: {
                    this.messageHeight -= 5;
                    if (this.messageHeight + 25 + this.messageTextHeight < 105) {
                        this.messageHeight = 105 - this.messageTextHeight - 25;
                        break;
                    }
                    break;
                }
                case -1:
                case 50: {
                    this.messageHeight += 5;
                    if (this.messageHeight > -25) {
                        this.messageHeight = -25;
                        break;
                    }
                    break;
                }
                // Closing the box resets its scroll to the top, so the next message opens at its
                // start.
                case -7: {
                    this.gameOver = false;
                    this.messageHeight = -25;
                    break;
                }
            }
            // Returning here keeps shop keys from acting while a message is open.
            return;
        }
        switch (GameScreen.previousKey) {
            case -6:
            case -5:
            case 53: {
                // Confirming works only when the panel has reached glowY 13, and starts a purchase
                // only when no confirmation animation is running.
                if (this.gameWon && this.glowY == 13) {
                    if (!this.helpShown) {
                        if (GameCanvas.difficulty[this.scrollDelay] < 3) {
                            int requiredBank = 0;
                            // Each row is mapped to its unlock index (0 to 2, 1 to 4, 2 to 1, 3 to
                            // 3), the same mapping drawUpgradePanel uses for row icons.
                            switch (this.scrollDelay) {
                                case 0: {
                                    requiredBank = 2;
                                    this.lastOptionName = GameCanvas.armorNames[requiredBank];
                                    break;
                                }
                                case 1: {
                                    requiredBank = 4;
                                    this.lastOptionName = GameCanvas.armorNames[requiredBank];
                                    break;
                                }
                                case 2: {
                                    requiredBank = 1;
                                    this.lastOptionName = GameCanvas.armorNames[requiredBank];
                                    break;
                                }
                                case 3: {
                                    requiredBank = 3;
                                    this.lastOptionName = GameCanvas.armorNames[requiredBank];
                                    break;
                                }
                            }
                            // With MapState.itemsUnlocked set, a row is allowed when
                            // MapState.levelsUnlocked is false, or when it is not index 3 and
                            // either allUnlocked or its own flag is set; otherwise only its own
                            // flag counts.
                            if (MapState.itemsUnlocked ? (!MapState.levelsUnlocked || (requiredBank != 3 && (this.allUnlocked || this.unlocked[requiredBank]))) : this.unlocked[requiredBank]) {
                                switch (GameCanvas.difficulty[this.scrollDelay]) {
                                    case 0: {
                                        if (this.fatigue >= 500) {
                                            this.glowPhase = 0;
                                            this.helpShown = true;
                                            break;
                                        }
                                        this.requiredCost = 500;
                                        this.bankCount = this.host.textData.getLine(5 + this.scrollDelay * 3);
                                        this.setScore(2);
                                        this.gameOver = true;
                                        break;
                                    }
                                    case 1: {
                                        if (this.fatigue >= 1000) {
                                            this.glowPhase = 0;
                                            this.helpShown = true;
                                            break;
                                        }
                                        this.requiredCost = 1000;
                                        this.bankCount = this.host.textData.getLine(6 + this.scrollDelay * 3);
                                        this.setScore(2);
                                        this.gameOver = true;
                                        break;
                                    }
                                    case 2: {
                                        if (this.fatigue >= 2000) {
                                            this.glowPhase = 0;
                                            this.helpShown = true;
                                            break;
                                        }
                                        this.requiredCost = 2000;
                                        this.bankCount = this.host.textData.getLine(7 + this.scrollDelay * 3);
                                        this.setScore(2);
                                        this.gameOver = true;
                                        break;
                                    }
                                }
                            }
                            else {
                                // The row name is made non-null before the locked-item message is
                                // opened.
                                if (this.lastOptionName == null) {
                                    this.lastOptionName = "";
                                }
                                this.setScore(3);
                                this.gameOver = true;
                            }
                        }
                    }
                    else if (this.glowPhase == 3) {
                        ++this.glowPhase;
                        this.creditsShown = true;
                    }
                }
                break;
            }
            case -7: {
                if (this.gameWon) {
                    // During a confirmation, the cancel key only answers the waiting step;
                    // otherwise it leaves the shop, resetting the slide, walk and scene flags
                    // before unloading the map and level resources.
                    if (this.helpShown) {
                        if (this.glowPhase == 3) {
                            ++this.glowPhase;
                            this.creditsShown = false;
                        }
                        break;
                    }
                    this.requestState(4);
                    this.advanceState();
                    this.glowX = 0;
                    this.glowY = 0;
                    this.bossDefeated = false;
                    this.gameWon = false;
                    this.unloadMapResources();
                    this.release();
                    this.unloadLevel();
                    break;
                }
                break;
            }
            case -2:
            case 56: {
                if (this.gameWon) {
                    // Moving down from row 3 wraps to row 0 and the top of the list; otherwise the
                    // window moves once the selection passes its third row.
                    ++this.scrollDelay;
                    if (this.scrollDelay >= 4) {
                        this.scrollDelay -= 4;
                        this.firstRow = 0;
                    }
                    if (this.scrollDelay > this.firstRow + 2) {
                        ++this.firstRow;
                    }
                    break;
                }
                break;
            }
            case -1:
            case 50: {
                if (this.gameWon) {
                    // Moving up from row 0 wraps to row 3 and shows rows 1 to 3; otherwise the
                    // window moves up when the selection goes above it.
                    --this.scrollDelay;
                    if (this.scrollDelay < 0) {
                        this.scrollDelay += 4;
                        this.firstRow = this.scrollDelay - 2;
                    }
                    if (this.scrollDelay < this.firstRow) {
                        --this.firstRow;
                    }
                    break;
                }
                break;
            }
        }
    }
}
