/*
 * Holds the game's main canvas: it draws the text and prompt screens, runs the per-life respawn
 * and extra-life scoring, and picks each world's music. It also keeps the whole progress record
 * that is bit-packed into fixed save offsets and read back. The save path always packs the boolean
 * and two-bit arrays into the flag fields first, then writes every field through GameScreen. The
 * load path reads the fields, then unpacks them. At the end sit helpers that keep shared state
 * between calls: an RC4-style keystream in buffer with two running indices, and a SHA-1-style
 * digest state.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.dralatec.bin.ImageBin;
import com.dralatec.group.LayerGroup;
import com.dralatec.group.SimpleGroups;
import com.dralatec.map.MapState;
import com.dralatec.pub.GameScreen;
import com.dralatec.pub.SoundPlayer;
import com.dralatec.pub.TextResource;

/**
 * Works closely with GameController host, which supplies the random source, the overlay, the state
 * requests and the transitions. The fixed 176 and 208 numbers used throughout are the canvas width
 * and height this code assumes.
 */
public class GameCanvas extends Canvas implements Runnable {
    private int mode2;
    GameController host;
    private byte menuIndex;
    public int score;
    private boolean dialogOpen;
    private Actor player;
    private byte defaultMode;
    /**
     * Indexed by defaultMode to pick the player's kind on every respawn.
     */
    private static final byte[] levelIndexes;
    private boolean[] unlocked;
    public LayerGroup mainGroup;
    public SimpleGroups effectGroup;
    public ImageBin backgroundImage;
    public ImageBin backdropImage;
    public ImageBin buttonImage;
    public ImageBin ballImage;
    public ImageBin bgLayerFar;
    public ImageBin backgroundData;
    public ImageBin cloudImage;
    public ImageBin headImage;
    public ImageBin imageBank;
    public ImageBin bulletImage;
    public ImageBin bombImage;
    public ImageBin cursorImage;
    public ImageBin bossData;
    public TextResource menuList;
    public TextResource bossMusic;
    private SoundPlayer music;
    private SoundPlayer musicAlt;
    public MapState map;
    private int mapOffsetX;
    private int mapOffsetY;
    public boolean active;
    public boolean allUnlocked;
    private int lives;
    private int runCount;
    private boolean[] cleared;
    private boolean inputLocked;
    private boolean changed;
    private boolean flashActive;
    private int animStep;
    private int animStep2;
    private int frameCounter;
    private boolean bonusFlag;
    public int frameCount;
    private int bonusTicks;
    public int airborne;
    public int coinCount;
    private int atkValue;
    private int score2;
    public int age;
    private int cameraTarget;
    public long startTime;
    public boolean gameOver;
    private int dialogType;
    private int clipRight;
    private boolean[] collected;
    public int tick;
    public int cameraY;
    public int cameraX;
    public int hitCount;
    public int energy;
    public int bossStage;
    public int baseX;
    public int baseY;
    public int world;
    public int level;
    public int endCode;
    public int endSubCode;
    /**
     * Entries take values 0 to 3 and are saved two bits each inside flagA.
     */
    public static byte[] difficulty;
    public int fatigue;
    private int creditsEarned;
    private int finalScore;
    private int bubbleCount;
    private byte[] bestScores;
    private int coinX;
    private boolean needsRefresh;
    private int textTop;
    private int listWidth;
    private int lineSpacing;
    private boolean listOpen;
    private boolean listDirty;
    private int listIndex;
    private int listTop;
    /**
     * flagA, flagB, countA, flagC and countB are the packed forms of difficulty, unlocked,
     * collected, cleared and map.triggers, written to the save.
     */
    byte flagA;
    byte flagB;
    int countA;
    byte flagC;
    int countB;
    /**
     * Permutation of 0 to 255 for the keystream; hashA and hashB are its two running indices and
     * persist between calls.
     */
    private final byte[] buffer = new byte[256];
    private int hashA;
    private int hashB;
    /**
     * digestA to digestE are the five chaining words; byteCount and bufferPos track input length
     * and the fill level of buffer2.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long byteCount;
    private int bufferPos;
    private byte[] buffer2;
    private int[] schedule;
    /**
     * Gates readClock and resourceStream; below 1 they return 0 and null.
     */
    private static int enabledLevel;

    /**
     * Draws the wrapped text of menuList entry idx in two phases. While listOpen is false the text
     * stands still and listIndex counts frames. Once it passes 20, the text scrolls up by
     * listIndex pixels per frame until the last line leaves the top, then resets and sets
     * listDirty.
     */
    private void drawScrollingText(Graphics g, int idx) {
        String line = menuList.getLine(idx);
        String[] lines = GameController.wrapText(line, ' ', this.listWidth);
        GameScreen.fillScreen(0);
        g.setColor(0xffffff);
        g.setFont(GameScreen.defaultFont);
        // Centres the column on the 176-pixel width: for a listWidth of 160, x is 8.
        int x = (176 - listWidth) >> 1;
        // Subtracts textTop twice, so the bottom margin equals the top margin; with textTop 20 the
        // clip is 168 pixels high.
        int clipH = 208 - textTop - this.textTop;
        g.setClip(x, textTop, listWidth, clipH);
        int i = 0;
        while (i < lines.length) {
            if (this.listOpen) {
                int y = (GameScreen.fontHeight + lineSpacing) * i + GameScreen.fontHeight;
                if (y - listIndex <= 0) {
                    if (i == lines.length - 1) {
                        listIndex = 0;
                        listOpen = false;
                        this.listDirty = true;
                    }
                } else {
                    g.drawString(lines[i], x, textTop + (GameScreen.fontHeight + lineSpacing) * i - listIndex, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.drawString(lines[i], x, textTop + (GameScreen.fontHeight + lineSpacing) * i, Graphics.LEFT | Graphics.TOP);
            }
            ++i;
        }
        g.setClip(0, 0, 176, 208);
        // Switches from the still phase to scrolling after 21 frames, restarting listIndex from 0
        // as the scroll offset.
        if (!listOpen && listIndex > 20) {
            listIndex = 0;
            listOpen = true;
        }
        listIndex++;
        // Any held key other than this value adds 5, so scrolling runs at 6 pixels per frame
        // instead of 1.
        if (GameScreen.heldKey != 268435455) {
            listIndex += 5;
        }
    }

    /**
     * Redraws the frozen game under a dimmed overlay with the prompt and score each frame, then
     * acts on previousKey. Keys other than the listed ones do nothing, so the prompt simply stays
     * up.
     */
    private void drawContinuePrompt(Graphics g) {
        int x = 150 + 30 * GameScreen.sine(GameScreen.normalizeAngle(0)) / 1000;
        int y = 184 - 30 * GameScreen.cosine(GameScreen.normalizeAngle(0)) / 1000 - 60;
        paintGame(g);
        paintOverlay(g, 50);
        drawOutlinedString(g, "是否继续游戏？", 15714724, 3022616, 88, 104, 17);
        this.host.overlay.drawScore(g);
        this.host.overlay.drawTimer(g);
        switch (GameScreen.previousKey) {
            // Declines: restores airborne to 3, unloads the level and map, saves, and asks the
            // host for state 2.
            case -7: {
                airborne = 3;
                if (world == 3 && level == 4) {
                    bonusFlag = false;
                }
                dialogOpen = false;
                unloadLevel();
                unloadMapResources();
                release();
                saveState();
                host.requestState(2);
                host.resetAnimation();
                break;
            }
            // Accepts (53 is Canvas.KEY_NUM5): restores airborne to 3, clears the counters and
            // menu stage, and moves this canvas to state 2 without unloading.
            case -6:
            case -5:
            case 53: {
                airborne = 3;
                listTop = 0;
                bubbleCount = 0;
                requestState(2);
                advanceState();
                frameCounter = 0;
                frameCount = 0;
                setStage((byte) 0);
                if (world == 3 && level == 4) {
                    bonusFlag = false;
                }
                break;
            }
        }
    }

    /**
     * True only for mode2 values 1, 3, 5, 6 and 10.
     */
    public boolean isActiveState() {
        switch (mode2) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 10: {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays bulletImage frames 21 to 25, one per call, and clears changed after the fifth.
     * animStep is never reset here, so the caller must zero it before starting again.
     */
    private void drawSpriteAnimation(Graphics g, int x, int y) {
        bulletImage.getImage(21 + animStep);
        g.drawImage(bulletImage.currentImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        animStep++;
        if (animStep >= 5) {
            changed = false;
        }
    }

    /**
     * Plays imageBank frames from 45 onward. Right after the second frame it switches the player
     * to action 2 with speedY -25, and after the fifth it clears flashActive. animStep2 is never
     * reset here.
     */
    private void drawStepAnimation(Graphics g, int x, int y) {
        imageBank.getImage(45 + animStep2);
        g.drawImage(imageBank.currentImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        animStep2++;
        switch (animStep2) {
            case 2: {
                player.setAction((byte) 2);
                player.speedY = -25;
                break;
            }
            case 5: {
                flashActive = false;
                break;
            }
        }
    }

    /**
     * Draws a single frame of the same imageBank sequence without advancing any state.
     */
    private void drawFrame(Graphics g, int x, int y, int frame) {
        imageBank.getImage(45 + frame);
        g.drawImage(imageBank.currentImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void setStage(byte s) {
        this.menuIndex = s;
    }

    /**
     * Stores v in dialogType; score itself is not touched.
     */
    public void setScore(int v) {
        this.dialogType = v;
    }

    /**
     * Clears the host's fade flag before choosing transition 0, so the new fade is not treated as
     * already done.
     */
    public void startNormalMode() {
        host.clearFadeDone();
        host.setTransition(0);
    }

    public void startAltMode() {
        host.clearFadeDone();
        host.setTransition(1);
    }

    /**
     * Puts the spawn at the map start. In world 3 level 4 without bonusFlag, it instead spawns
     * near the far end, at mapWidth minus three view heights minus 8, with the camera at 0 and the
     * layers scrolled by 8.
     */
    public void updateMapPosition() {
        map.resetPosition();
        MapState mapState = map;
        MapState.spawnX = map.startX;
        if (world == 3 && level == 4) {
            if (!bonusFlag) {
                map.cameraY = 0;
                mainGroup.scrollY(8);
                MapState mapState2 = map;
                MapState.spawnY = map.mapWidth - map.viewHeight * 3 - 8;
            } else {
                MapState mapState2 = map;
                MapState.spawnY = map.startY;
            }
        } else {
            MapState mapState2 = map;
            MapState.spawnY = map.startY;
        }
    }

    /**
     * Sets the spawn to the map start and places the camera relative to it. Horizontally it leads
     * by 30 pixels on narrow-scroll maps and by 60 otherwise. Vertically, with viewHeight 16 and
     * spawnY 300, cameraY is 48 + 8 + 300 - 208 = 148.
     */
    public void updateCamera() {
        MapState mapState = map;
        MapState.spawnX = map.startX;
        MapState mapState2 = map;
        MapState.spawnY = map.startY;
        if (map.narrowScroll) {
            MapState mapState3 = map;
            MapState mapState4 = map;
            mapState3.velocityX = MapState.spawnX - 30;
        } else {
            MapState mapState3 = map;
            MapState mapState4 = map;
            mapState3.velocityX = MapState.spawnX - 60;
        }
        MapState mapState3 = map;
        int n = map.viewHeight * 3 + Math.abs(-8);
        MapState mapState4 = map;
        mapState3.cameraY = n + MapState.spawnY - 208;
    }

    /**
     * Spends one of airborne on a respawn. It clears every player state flag, and when none are
     * left it opens the continue dialog in state 11 and returns without saving. Otherwise it
     * saves, re-places the camera and player at the spawn, and resets the player's kind, speed and
     * health.
     */
    private void advanceTurn() {
        // Keeps the old camera so mainGroup can be scrolled by the difference below. If velocityX
        // goes from 500 to 100, the layers scroll by -400.
        int prevVelocityX = map.velocityX;
        int prevCameraY = map.cameraY;
        player.controllable = true;
        player.jumping = false;
        player.falling = false;
        player.attacking = false;
        player.hurt = false;
        player.climbing = false;
        player.dashing = false;
        player.crouching = false;
        player.firing = false;
        player.sliding = false;
        player.dying = false;
        player.blinking = false;
        if (world == 1) {
            player.mounted = false;
        }
        coinX++;
        airborne--;
        if (airborne <= 0) {
            dialogOpen = true;
            requestState(11);
            advanceState();
            return;
        }
        saveState();
        updateCamera();
        Actor actor = player;
        MapState mapState = map;
        int n = MapState.spawnX;
        MapState mapState2 = map;
        actor.setPosition(n, MapState.spawnY);
        mainGroup.scrollX(map.velocityX - prevVelocityX);
        mainGroup.scrollY(map.cameraY - prevCameraY);
        player.setFacing((byte) 0);
        player.setKind(levelIndexes[defaultMode]);
        player.resetFrame();
        player.setAction((byte) 0);
        player.speedX = 0;
        player.speedY = 0;
        player.health = player.maxHealth;
        age = cameraTarget;
        if (map.narrowScroll) {
            initPlayerAnimator();
        }
        playStageMusic();
        needsRefresh = false;
    }

    /**
     * Moves pending score2 into coinCount and grants one airborne per full 20000 gained since
     * atkValue, capped at 9. From coinCount 45000 and atkValue 0, it adds 2 and sets atkValue to
     * 40000, so the remaining 5000 counts toward the next one.
     */
    private void updateTimers() {
        coinCount += score2;
        score2 = 0;
        if (coinCount - atkValue >= 20000) {
            airborne += (coinCount - atkValue) / 20000;
            atkValue += (coinCount - atkValue) / 20000 * 20000;
            if (airborne > 9) {
                airborne = 9;
            }
        }
        fatigue += finalScore;
        finalScore = 0;
    }

    /**
     * Only runs when sound is on. Worlds 0 to 2 each load their own track, and any other world
     * keeps the previous music. If loading throws, the error is printed and the previous player is
     * still shown. musicAlt is shown instead while inputLocked is set.
     */
    public void playStageMusic() {
        if (GameScreen.soundLevel > 0) {
            try {
                switch (world) {
                    case 0: {
                        music = new SoundPlayer("l_1");
                        break;
                    }
                    case 1: {
                        music = new SoundPlayer("l_3");
                        break;
                    }
                    case 2: {
                        music = new SoundPlayer("l_4");
                        break;
                    }
                }
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("soundplay error!!! @ sound : l_").append(world + 1).toString());
                exception.printStackTrace();
            }
            if (inputLocked) {
                GameScreen.showScene(musicAlt);
            } else {
                GameScreen.showScene(music);
            }
        }
    }

    private int randomPercent() {
        int r = host.random.nextInt();
        // Masking the sign bit keeps the remainder non-negative, so the result is 0 to 99.
        return (r & 0x7FFFFFFF) % 100 + 0;
    }

    /**
     * Returns a value from lo to hi inclusive, using the same sign masking; hi must not be below
     * lo.
     */
    private int randomInRange(int lo, int hi) {
        int r = host.random.nextInt();
        r = (r & 0x7FFFFFFF) % (hi - lo + 1);
        return r + lo;
    }

    /**
     * Sets up a brand-new game: 3 airborne and 3 lives, zero scores, every unlocked entry true,
     * all other progress arrays cleared, and world and level at 0. It then saves straight away so
     * the record exists.
     */
    public void resetGame() {
        airborne = 3;
        lives = 3;
        coinCount = 0;
        atkValue = 0;
        if (MapState.startBonus) {
            fatigue = 20000;
        } else {
            fatigue = 0;
        }
        creditsEarned = 0;
        mapOffsetX = 0;
        mapOffsetY = 0;
        for (int i = 0; i < difficulty.length; i++) {
            difficulty[i] = 0;
        }
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = true;
        }
        for (int i = 0; i < collected.length; i++) {
            collected[i] = false;
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        for (int i = 0; i < cleared.length; i++) {
            cleared[i] = false;
        }
        for (int i = 0; i < map.triggers.length; i++) {
            map.triggers[i] = false;
        }
        allUnlocked = false;
        runCount = 0;
        active = true;
        world = mapOffsetX;
        level = mapOffsetY;
        defaultMode = 0;
        allUnlocked = true;
        this.saveState();
    }

    /**
     * Raises runCount to at least 1 so that loadState treats the record as existing. The pack
     * calls must run before the writes because the writes read the packed fields. Every offset
     * here must match the one used in loadState.
     */
    public void saveState() {
        if (runCount == 0) {
            runCount++;
        }
        packAdBits();
        packFlagBits();
        packStateBits();
        packTileBits();
        packMapBits();
        GameScreen.writeSaveByte((byte) airborne, 1);
        GameScreen.writeSaveBits(coinCount, 20, 0);
        GameScreen.writeSaveBits(atkValue, 84, 0);
        GameScreen.writeSaveBits(fatigue, 148, 0);
        GameScreen.writeSaveBits(creditsEarned, 212, 0);
        GameScreen.writeSaveByte((byte) mapOffsetX, 273);
        GameScreen.writeSaveByte((byte) mapOffsetY, 289);
        GameScreen.writeSaveByte(flagA, 305);
        GameScreen.writeSaveByte(flagB, 321);
        GameScreen.writeSaveBits(countA, 340, 0);
        // Writes the 25 bestScores entries under offset 401, using the index as the second
        // argument.
        for (int i = 0; i < 25; i++) {
            GameScreen.writeSaveBits(bestScores[i], 401, i);
        }
        GameScreen.writeSaveByte(flagC, 801);
        GameScreen.writeSaveBits(countB, 820, 0);
        GameScreen.writeSaveByte((byte) (allUnlocked ? 1 : 0), 881);
        GameScreen.writeSaveByte((byte) lives, 897);
        GameScreen.writeSaveByte((byte) runCount, 913);
        GameScreen.writeSaveByte((byte) (active ? 1 : 0), 929);
        GameScreen.saveRecords();
    }

    /**
     * Reads each field from the same offsets saveState uses, then derives world and level from the
     * saved offsets and unpacks the bit fields. The unlocked entries are always reset to true
     * rather than read from flagB.
     */
    public void loadState() {
        airborne = GameScreen.readSaveByte(1);
        coinCount = GameScreen.readSaveBits(20, 0);
        atkValue = GameScreen.readSaveBits(84, 0);
        fatigue = GameScreen.readSaveBits(148, 0);
        creditsEarned = GameScreen.readSaveBits(212, 0);
        mapOffsetX = GameScreen.readSaveByte(273);
        mapOffsetY = GameScreen.readSaveByte(289);
        flagA = GameScreen.readSaveByte(305);
        flagB = GameScreen.readSaveByte(321);
        countA = GameScreen.readSaveBits(340, 0);
        for (int i = 0; i < 25; i++) {
            bestScores[i] = (byte) GameScreen.readSaveBits(401, i);
        }
        flagC = GameScreen.readSaveByte(801);
        countB = GameScreen.readSaveBits(820, 0);
        allUnlocked = GameScreen.readSaveByte(881) == 1;
        lives = GameScreen.readSaveByte(897);
        runCount = GameScreen.readSaveByte(913);
        active = GameScreen.readSaveByte(929) == 1;
        world = mapOffsetX;
        level = mapOffsetY;
        unpackAdBits();
        resetFlagBits();
        unpackStateBits();
        unpackTileBits();
        unpackMapBits();
        // Gives the start-bonus fatigue of 20000 to a save that holds none.
        if (MapState.startBonus && fatigue == 0) {
            fatigue = 20000;
        }
        // A runCount of 0 means nothing was ever saved, so default lives and flags are set and
        // written back at once.
        if (runCount == 0) {
            active = true;
            airborne = 3;
            lives = 3;
            allUnlocked = true;
            saveState();
        }
        defaultMode = 0;
    }

    // Two bits per entry.
    private void packAdBits() {
        for (int i = 0; i < difficulty.length; i++) {
            // Entry i occupies bits 2i and 2i+1, so four entries fit in the byte; a value of 2 at
            // i = 1 sets bit 3.
            flagA |= difficulty[i] << (i * 2);
        }
    }

    private void unpackAdBits() {
        for (int i = 0; i < difficulty.length; i++) {
            difficulty[i] = (byte) (flagA >> (i * 2) & 3);
        }
    }

    /**
     * Packs one bit per unlocked entry, with entry i in bit i.
     */
    private void packFlagBits() {
        for (int i = 0; i < unlocked.length; i++) {
            flagB |= (unlocked[i] ? 1 : 0) << i;
        }
    }

    /**
     * Unlike the other unpack methods, this ignores flagB and marks everything unlocked.
     */
    private void resetFlagBits() {
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = true;
        }
    }

    /**
     * Packs collected into countA with entry i in bit i; unpackStateBits reverses it.
     */
    private void packStateBits() {
        for (int i = 0; i < collected.length; i++) {
            countA |= (collected[i] ? 1 : 0) << i;
        }
    }

    private void unpackStateBits() {
        for (int i = 0; i < collected.length; i++) {
            collected[i] = (countA >> i & 1) == 1;
        }
    }

    /**
     * Packs cleared into flagC, one bit per entry.
     */
    private void packTileBits() {
        for (int i = 0; i < cleared.length; i++) {
            flagC |= (cleared[i] ? 1 : 0) << i;
        }
    }

    private void unpackTileBits() {
        for (int i = 0; i < cleared.length; i++) {
            cleared[i] = (flagC >> i & 1) == 1;
        }
    }

    /**
     * Packs map.triggers into countB, one bit per trigger.
     */
    private void packMapBits() {
        for (int i = 0; i < map.triggers.length; i++) {
            countB |= (map.triggers[i] ? 1 : 0) << i;
        }
    }

    private void unpackMapBits() {
        for (int i = 0; i < map.triggers.length; i++) {
            map.triggers[i] = (countB >> i & 1) == 1;
        }
    }

    // RC4 key schedule.
    private void initKeyStream(byte[] key) {
        for (int i = 0; i < 256; i++) {
            buffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The & applies after both additions, keeping j in 0 to 255; the key repeats
            // cyclically when it is shorter than 256 bytes.
            j = j + buffer[i] + key[i % key.length] & 0xFF;
            byte tmp = buffer[i];
            buffer[i] = buffer[j];
            buffer[j] = tmp;
        }
        // Resets the stream indices so the next applyKeyStream starts at the beginning of the
        // keystream.
        hashA = 0;
        hashB = 0;
    }

    /**
     * Folds the string's bytes from last to first into h, starting at 147: multiply by 147, then
     * XOR the byte. For "A" (byte 65) this is 21609 ^ 65 = 21544.
     */
    private static final int stringHash(String s) {
        byte[] bytes = s.getBytes();
        int h = 147;
        try {
            for (int i = bytes.length; i > 0; ) {
                i--;
                h = h * 147 ^ bytes[i];
            }
        } catch (Exception e) {
        }
        return h;
    }

    public static long readClock() {
        return enabledLevel >= 1 ? System.currentTimeMillis() : 0L;
    }

    /**
     * Loads relative to c when one is given. Otherwise a leading slash is added, so the path
     * always resolves from the classpath root through String's class.
     */
    public static InputStream resourceStream(Class c, String path) {
        if (enabledLevel >= 1) {
            if (null != c) {
                return c.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Subtracts 1 from each character, then XORs it with its position. For example, 'b' at index 0
     * becomes 'a', and 'c' at index 1 gives 98 ^ 1 = 'c'.
     */
    private String unscrambleText(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        for (int i = 0, shift = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ shift++);
        }
        return new String(chars);
    }

    // RC4 keystream XOR from in into out.
    private void applyKeyStream(byte[] in, int off, byte[] out, int outOff, int len) {
        // Starts from the stored indices and writes them back at the end, so consecutive calls
        // continue one keystream instead of restarting it.
        int h = hashA;
        int g = hashB;
        for (int i = 0; i < len; i++) {
            h = h + 1 & 0xFF;
            g = g + buffer[h] & 0xFF;
            byte tmp = buffer[h];
            buffer[h] = buffer[g];
            buffer[g] = tmp;
            out[outOff + i] = (byte) (in[off + i] ^ buffer[buffer[h] + buffer[g] & 0xFF]);
        }
        hashA = h;
        hashB = g;
    }

    // SHA-1 initial state.
    private final void resetDigestState() {
        digestA = 1732584193;
        digestB = -271733879;
        digestC = -1732584194;
        digestD = 271733878;
        digestE = 0;
        byteCount = 0L;
        bufferPos = 0;
        digestE = -1009589776;
        // SHA-1 works on 64-byte blocks and expands each block into 80 schedule words, hence these
        // sizes.
        buffer2 = new byte[64];
        schedule = new int[80];
    }

    /**
     * Writes val most significant byte first; 0x01020304 becomes 1, 2, 3, 4. The >>> shift is
     * used, though the cast keeps only the low eight bits either way.
     */
    private static void putIntBigEndian(byte[] out, int offset, int val) {
        out[offset] = (byte) (val >>> 24);
        out[offset + 1] = (byte) (val >>> 16);
        out[offset + 2] = (byte) (val >>> 8);
        out[offset + 3] = (byte) val;
    }

}
