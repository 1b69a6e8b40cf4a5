/*
 * Runs a side-scrolling platform game on a Nokia full-screen canvas, from loading and menus
 * through stages to the high-score table. The run loop takes a snapshot of the key bits that
 * keyPressed and keyReleased maintain, calls update to advance the mode held in state, calls
 * drawScreen to paint the off-screen image, and then sleeps to hold the frame rate. Most game data
 * lives in static fields and parallel arrays indexed by actor, with slot 0 the player and later
 * slots the enemies; loadMap, the image loaders and initStage rebuild it for each stage in that
 * order. Text, tuning values and map layouts come from text bundles, images from packed resource
 * files, and progress and high scores from one record in a record store. Drawing reaches the
 * display only through flush, which lets paint copy the off-screen image and add the actors on
 * top.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and shared by the single running game; a few instance fields hold the
 * sounds, menu labels, save store, lives and the high-score lists.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    // Game
    public static String locale;
    /**
     * Localized strings, loaded once in run and kept for the whole session; every on-screen
     * message is looked up here by key.
     */
    public static TextBundle text;
    /**
     * Tuning bundle; loadConfig clears and drops it right after parsing, so it is null during
     * play.
     */
    public static TextBundle data;
    /**
     * Per-stage layout bundle that loadMap reads and releases as soon as its values are parsed.
     */
    public static TextBundle map;
    /**
     * True when the record store held no record at start-up, which makes run write a default
     * profile before anything else reads it.
     */
    public static boolean noSaveData;
    /**
     * Ten high-score names, kept parallel to scores with the best first; saveGame writes both
     * lists and the name-entry mode shifts them together.
     */
    public String[] nicks;
    /**
     * Scores kept as decimal strings so they go to and from the save record as text lines;
     * comparisons parse them with Integer.parseInt.
     */
    public String[] scores;
    public RecordStore saveStore = null;
    /**
     * Lives kept between stages and in the save; during play the running count is stats[10], and
     * saveGame copies it back here before writing.
     */
    public byte lives;
    /**
     * Off-screen strip for the status bar, created on the first playing frame and redrawn only on
     * every fourth frame to save drawing time.
     */
    public static Image hudImage;
    /**
     * First and last visible tile column and row, recomputed by drawPlayfield from the camera and
     * read by drawTileMap and drawActors to clip their loops.
     */
    public static int firstTileX, firstTileY;
    /**
     * initStage sets these to -10 so drawPlayfield can tell the first frame of a stage; afterwards
     * they hold the first visible tile.
     */
    public static int prevFirstTileX, prevFirstTileY;
    public static int lastTileX, lastTileY;
    /**
     * Extra tiles added past the right and bottom edge of the visible range that drawPlayfield
     * computes.
     */
    public static int tileMarginX, tileMarginY;
    /**
     * Current mode, changed through setMode: 0 loading, 1 main menu, 2 high scores, 3
     * instructions, 4 continue menu, 5 stage start, 6 stage load, 7 intro dialog, 8 game finished,
     * 9 name entry, 50 playing, 51 pause menu.
     */
    public static int state = -1;
    /**
     * Highlighted row of the menu now shown; update wraps it within menuItemCount(state).
     */
    public static int menuIndex;
    /**
     * Zero-based stage, stored in the save record; it picks the m(stage+1) map files and the
     * intro(stage+1) text list.
     */
    public static int stage;
    public static int score;
    /**
     * maxStage is the stage count, reached when stage equals it; firstBossStage is the first
     * character pack that loadCharSprites loads per stage rather than for every stage.
     */
    public static int maxStage, firstBossStage;
    /**
     * When set, the exit trigger refuses to end a stage while the last enemy in enemyData still
     * has hit points.
     */
    public static boolean killBoss;
    /**
     * Cleared by drawBox while a message is frozen on screen, so paint does not draw the actors
     * over it.
     */
    public static boolean drawWorld = true;
    /**
     * Loading bar position in steps; loading fills it to 160, steps above 140 reveal menu rows and
     * the loading text disappears there.
     */
    public static int loadProgress = 0;
    /**
     * Star positions for the menu backdrop; an x of 0 marks a free slot that drawBackground
     * refills at a random point above the screen.
     */
    public static short starX[];
    public static short starY[];
    public static Random rng;
    /**
     * One label list for all menus: 0 to 4 main menu, 5 and 6 the sound on/off suffix, 7 to 9
     * continue menu, 10 and 11 pause menu, as drawScreen indexes it.
     */
    public String[] menuText;
    /**
     * Number of lines in the stage intro list; introLineIndex is the line shown and advances by
     * one per accepted key press.
     */
    public static int introLineCount;
    public static int introLineIndex;
    /**
     * Layout positions computed once in run from the screen height and shared by the menu, loading
     * and dialog screens.
     */
    public static int logoY;
    public static int menuY;
    public static int loadY;
    /**
     * Height of one menu row in pixels; menu boxes are drawn three pixels shorter to leave a gap.
     */
    public static int rowHeight;
    /**
     * Set only while waitForKeys draws the screen with the chosen row held.
     */
    public static boolean waitingKeys;
    /**
     * Instruction text wrapped once during loading; dialogScroll is the index of the first of the
     * seven lines shown.
     */
    public static String[] dialogLines;

    public static int dialogScroll = 0;
    /**
     * Wrap width for the instructions, set during loading from the screen width.
     */
    public static int dialogWidth;
    /**
     * Tile size in pixels from the tuning bundle; map coordinates convert to pixels by multiplying
     * with these.
     */
    public static int tileW;
    public static int tileH;
    /**
     * Map size in tiles for the current stage, from the map bundle; it sizes tileFg and tileBg and
     * bounds the camera.
     */
    public static int mapTilesX;
    public static int mapTilesY;
    /**
     * Two tile layers indexed [row][col], read from the stage binary; 0 marks an empty cell and
     * other values index tileImages.
     */
    public static byte[][] tileFg;
    public static byte[][] tileBg;
    /**
     * Tile id lists that tileMatches tests against both layers: hBlockTiles stop sideways motion,
     * vBlockTiles stop falling, stairTiles allow climbing, killTiles mark deadly ground.
     */
    public static byte[] hBlockTiles;
    public static byte[] vBlockTiles;
    public static byte[] stairTiles;
    public static byte[] killTiles;
    /**
     * killState is added to death state 21 when the player dies in the kill zone; killRow is the
     * tile row from which that zone is checked.
     */
    public static int killState;
    public static int killRow;
    /**
     * Camera offset in pixels, zero or negative, added to map coordinates when drawing; camTargetX
     * and camTargetY are where scrollCamera eases it.
     */
    public static int camX;
    public static int camY;
    public static int camTargetX;
    public static int camTargetY;
    /**
     * Vertical pixel offset between actor coordinates and the spot where sprites, items and
     * bullets are drawn or hit.
     */
    public static int mapCharOffY;
    /**
     * Per-actor arrays with 20 slots: index 0 is the player and index 1 + k is enemy k of
     * enemyData. Positions are sprite centres in map pixels.
     */
    public static int[] actorX = new int[20];
    public static int[] actorY = new int[20];
    /**
     * Frame at which the player last stood ready on the ground; a fall lasting longer than fallT
     * frames past it becomes fatal.
     */
    public static int[] actorStamp = new int[20];
    /**
     * Animation and behaviour state of each actor; the byte tables below group these values by
     * facing and by kind.
     */
    public static byte[] actorState = new byte[20];
    public static int[] actorVelX = new int[20];
    public static int[] actorVelY = new int[20];
    /**
     * Vertical muzzle offset per actorKind, replaced from the tuning bundle, that spawnBullet adds
     * to a bullet's start y.
     */
    public static byte[] shootOffY = new byte[20];
    /**
     * Player start point in pixels and start state for the current stage, from loadMap; initStage
     * copies them on every respawn.
     */
    public static int startX, startY;
    public static byte startState;
    /**
     * Odd states face right and even states face left; walking alternates 5 and 7, or 6 and 8, on
     * each frame to animate.
     */
    public static final byte[] facingRight = {3, 5, 7, 9, 11, 13, 15, 17};
    public static final byte[] facingLeft = {4, 6, 8, 10, 12, 14, 16, 18};
    public static final byte[] standStates = {3, 4};
    public static final byte[] walkStates = {5, 6, 7, 8};
    public static final byte[] airStates = {11, 12, 13, 14};
    /**
     * State 2 marks a fatal fall in progress; the player enters it after falling too long or
     * touching the kill zone, and becomes 21 on landing.
     */
    public static final byte[] deathStates = {2};
    public static final byte[] wallStates = {9, 10};
    public static final byte[] hurtStates = {17, 18};
    /**
     * Actors in these states are ignored by bullets and skipped by the enemy update; the player
     * enters 21 plus killState on death.
     */
    public static final byte[] deadStates = {21, 22, 23};

    // Config
    public static boolean walkFromStairs;
    /**
     * Movement speeds in pixels per frame and timings in frames, all read by loadConfig from the
     * tuning bundle.
     */
    public static int walkVX;
    public static int enemyVX;
    public static int walkT;
    public static int fallT;
    public static int fallMaxT;
    public static int jumpVX;
    public static int jumpVY;
    public static int stairVY1;
    public static int stairVY2;
    public static int gravity;
    /**
     * Maps an actor state to a column of charSprites, one table for the player and one for
     * enemies.
     */
    public static byte[] charImageIndex;
    public static byte[] enemyImageIndex;
    /**
     * Indexed by an enemy's sprite set; a value of 1 lets that set shoot. Its length also sizes
     * the rows of charSprites.
     */
    public static byte[] shootEnemyTypes;
    /**
     * States from which the player may jump or sit, and states in which fire starts a shot and the
     * hitbox narrows.
     */
    public static byte[] canJumpStates;
    public static byte[] canFireStates;
    /**
     * Six bytes per enemy: behaviour type, sprite set, patrol range, hit points, start column,
     * start row. enemyLayout is the stage template; enemyData is the working copy that loses hit
     * points.
     */
    public static byte[] enemyData, enemyLayout;
    /**
     * Maps an item or stat number to an image in spriteImages; the HUD uses the same table for its
     * stat icons.
     */
    public static byte[] itemImageIndex;
    /**
     * Limit used when a key is picked up: counting held keys from stat 9 down, each key stat
     * reached once the count hits this limit is cleared.
     */
    public static byte maxKeys;
    /**
     * Three bytes per item: column, row and type; a type of -1 marks an item already taken.
     * itemLayout stays untouched for the next start.
     */
    public static byte[] itemStates, itemLayout;
    /**
     * Stat indices shown with icon and value in the HUD's stats view.
     */
    public static byte[] statsShown;
    /**
     * Stat index that receives one extra point at stage start when it is positive.
     */
    public static byte iniKey;
    /**
     * Player stats by index: 0 health, 1 ammo, 2 shield, 3 jump bonus, 5 time left, 6 to 9 keys,
     * 10 lives. initStage rebuilds it from statInit.
     */
    public static byte[] stats = new byte[20];
    /**
     * Start values, caps and pickup increments per stat, aligned with stats and with item types.
     */
    public static byte[] statInit;
    public static byte[] statMax;
    public static byte[] statInc;
    /**
     * Eight bytes per trigger: type, three parameters, then a box as column, row, width and height
     * in tiles. A type of -1 disables the trigger.
     */
    public static byte[] triggers;
    public static byte[] specialLayout;
    /**
     * Bullet speed in pixels per frame; with engageRangeX it sets how many frames a bullet lives.
     */
    public static int bulletVX;
    /**
     * Horizontal distance within which enemies turn to shoot, set in run to 70 percent of the
     * screen width, e.g. 123 on a 176-pixel screen.
     */
    public static int engageRangeX;
    /**
     * Damage carried by each bullet; enemy contact deals a third of it.
     */
    public static int bulletDamage;
    /**
     * Damage taken on touching the kill zone at the bottom of the map.
     */
    public static int killDamage;
    /**
     * Live bullets, each a short[7]: owner actor, damage, life, x, y, x speed, y speed.
     */
    public static Vector projectiles;
    /**
     * Frame of each actor's last shot, checked by spawnBullet for the firing cooldown.
     */
    public static int[] lastShotTime = new int[20];

    // Assets
    public static Image[] uiImages;
    /**
     * Tile images indexed by tile id, up to 100 entries, from t.bin.
     */
    public static Image[] tileImages;
    /**
     * Shared sprites from common.bin: bullets at 0 and 1, text box corners at 2 to 5, speech
     * pointers at 6 and 7, plus item icons chosen through itemImageIndex.
     */
    public static Image[] spriteImages = new Image[20];
    /**
     * One row per sprite set, row 0 the player, and one column per frame picked through
     * charImageIndex or enemyImageIndex.
     */
    public static Image[][] charSprites;

    // Input & Timing
    public static int keyState;
    /**
     * Frame of the last accepted menu input or warp; tickDue and the warp trigger measure
     * intervals from it.
     */
    public static int lastTickStamp;
    /**
     * End time of the previous frame in milliseconds, used by waitFrame to pace the loop.
     */
    public static long lastFrameTime;
    public static long frameNow;
    /**
     * Frames since start; timers, animations, HUD refresh and firing cooldowns all compare against
     * it.
     */
    public static int frameCounter = 0;
    /**
     * Seed of the last backdrop drawn, reused when menus redraw the backdrop after a mode change.
     */
    public static int lastDrawFrame = 0;
    /**
     * Incremented every 66 frames; its parity picks which of two HUD views is shown.
     */
    public static int blinkCounter = 0;
    /**
     * Graphics of the off-screen image that all drawing targets; paint copies that image to the
     * display.
     */
    public static Graphics backBuffer;
    public static int screenW, screenH;
    public static int playW, playH;
    /**
     * Height of the status bar at the screen bottom; the play area is the rest.
     */
    public static int hudH;

    // Colors
    public final static int colorWhite = rgb(255, 255, 255);
    public final static int colorRed = rgb(255, 0, 0);
    public final static int colorDarkRed = rgb(200, 0, 0);
    public final static int colorHudFill = rgb(100, 0, 0);
    public final static int colorSelectedDim = rgb(132, 0, 0);
    public final static int colorSelected = rgb(224, 0, 0);

    // Bitmap Font
    public static boolean useFontImage;
    public static Image fontImage;
    /**
     * Glyph count of the bitmap font; drawBitmapText treats a character missing from the charset
     * as a blank advance.
     */
    public final static int charsetLength = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.!?:/*#& <%".length();
    /**
     * Extra pixels between bitmap glyphs, set from the screen width during loading.
     */
    public static int charSpacing;

    // High Score
    public static String nameEntry;
    /**
     * Index into the 28-character selection string: 0 to 25 letters, 26 delete, 27 done.
     */
    public static int nameCursor = 0;
    public static int maxNameLength = 6;

    // Sound
    public Sound[] sounds = new Sound[5];
    /**
     * Sound setting saved in the profile; when off, playSound and stopSound return at once.
     */
    public boolean soundOn;
    public static int currentSound = -1;

    // Misc
    public int drawPass;

    // Java
    public static boolean canPaint = true;
    public static Command commandOk = null;
    public static Command commandBack = null;

    // Input
    public static int keyBits;
    /**
     * Screen-sized off-screen image, created once by getBackBuffer and copied to the display by
     * paint.
     */
    private static Image backImage;

    // Cheat
    public final static int[] cheatCode = {
            Canvas.KEY_POUND, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_STAR
    };
    /**
     * Position reached in cheatCode; a wrong key sets it back to 0, and a full match sets
     * cheatActive, which updateGame acts on.
     */
    public static int cheatIndex = 0;
    public static boolean cheatActive = false;

    /**
     * Game thread body: sets up locale, text, tuning, layout and the save profile, then loops
     * forever reading keys, updating, drawing and pacing frames.
     */
    public void run() {
        // Find system locale
        locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            // Keeps only the two-letter language, so "en-US" becomes "en" and loadTextBundle looks
            // for text__en.txt.
            locale = locale.substring(0, 2).toLowerCase();
        } else {
            locale = "";
        }

        // Load text bundles
        loadTextBundle(locale);

        // Load game config
        if (!loadConfig()) {
            // Without valid tuning values the thread ends here and no frame is drawn.
            return;
        }

        screenW = getWidth();
        screenH = getHeight();

        // Set HUD height based on screen size
        hudH = 15 + (screenH - 120) / 20 - 2;
        // The play area is the screen minus the HUD; hudH = 15 + (screenH - 120) / 20 - 2 gives a
        // 208-pixel screen a 17-pixel HUD and a 191-pixel play area.
        playW = screenW;
        playH = screenH - hudH;

        // Shooting range in pixels
        engageRangeX = screenW * 7 / 10;

        // Prepare graphics
        backBuffer = getBackBuffer();

        // Load player profile
        noSaveData = isSaveMissing();
        // A first run writes a default profile at once, with names and scores from the text
        // bundle, so later loads find a complete record.
        if (noSaveData) {
            // Prepare default config
            soundOn = true;
            stage = 0;
            lives = 2;
            nicks = text.getList("nicks");
            scores = text.getList("scores");

            // Create empty profile and save it
            saveGame();
        } else {
            // Load existing profile
            loadSave();
        }

        // Set menu layout
        logoY = screenH / 24 + 1;
        // Menu rows are 17 pixels apart; the five-row block sits at the screen bottom.
        rowHeight = 17;
        // For a 208-pixel screen menuY = 208 - 85 - 6 = 117; screens of 140 pixels or less leave
        // only a 1-pixel margin.
        menuY = screenH - 5 * rowHeight - (screenH > 140 ? screenH / 32 : 1);
        // On small screens the loading message sits near the top instead of over the menu block.
        loadY = screenH <= 140 ? screenH / 8 : menuY;

        // Prepare variables
        rng = new Random();

        // Load menu items
        menuText = text.getList("menu");

        // Prepare states
        initScreen();
        // Loading draws with uiImages and the star arrays, so initScreen has to run before mode 0
        // starts.
        setMode(0);

        // GAME LOOP
        while (true) {
            // One snapshot per frame; the event methods may change keyBits at any time, but this
            // frame works with the copy.
            keyState = readKeys();
            // Update
            try {
                // Exceptions from a frame are printed with the mode and dropped, so the loop
                // carries on with the next frame.
                update();
            } catch (Exception ex) {
                System.out.println("ex process: " + ex.getMessage());
                System.out.println("mode: " + state);
            }

            // Draw
            try {
                drawScreen();
            } catch (Exception ex) {
                System.out.println("ex draw: " + ex.getMessage());
                System.out.println("mode: " + state);
            }

            // Sync
            waitFrame(state == 1 ? 100 : 60);

            // Update time
            if (state == 51 && Math.abs(frameCounter - lastTickStamp) > 6)
                continue;

            // In the pause menu the continue above skips this increment once more than 6 frames
            // pass after the last accepted key, so counters and blinking stand still while paused.
            frameCounter++;
            // blinkCounter changes every 66 frames, flipping the HUD view and pacing other slow
            // effects.
            if (frameCounter % 66 == 0)
                blinkCounter++;
        }
    }

    /**
     * Prepares for menu screens: frees stage tiles and sprites, loads intro.bin only when its
     * first image is missing, and makes one star per 7 pixels of width, e.g. 25 for 176. New star
     * arrays hold zeros, so each star is placed afresh.
     */
    public void initScreen() {
        // Free memory for sprites, tiles and map
        releaseSprites();

        // Load intro-related sprites
        if (uiImages == null || uiImages[0] == null) {
            uiImages = new Image[10];
            loadImages(uiImages, "/intro.bin");
        }

        starX = new short[screenW / 7];
        starY = new short[screenW / 7];
    }

    /**
     * Frees the intro images and stars before a stage loads; initScreen reloads them when the
     * menus return.
     */
    public void releaseScreen() {
        // Clear intro data
        starX = null;
        starY = null;
        releaseImages(uiImages);
    }

    /**
     * Drops map layers and tile and character images and asks for garbage collection, so the next
     * stage or the menu can load.
     */
    public void releaseSprites() {
        tileFg = null;
        tileBg = null;
        releaseImages(tileImages);
        releaseImageGrid(charSprites);
    }

    /**
     * Clearing keys on each mode change means a key held across the change must be pressed again
     * before the new mode reacts.
     */
    public void setMode(int mode) {
        clearKeys();
        System.gc();
        state = mode;
    }

    /**
     * Sleeps only the part of the frame budget not yet used: previous end at 1000 ms, now 1030 and
     * frameMs 60 gives a 30 ms sleep. A late frame does not sleep.
     */
    public void waitFrame(long frameMs) {
        frameNow = System.currentTimeMillis();
        if (frameNow < lastFrameTime + frameMs) {
            try {
                Thread.sleep(lastFrameTime + frameMs - frameNow);
            } catch (Exception ex) {
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Called when the canvas is hidden; keys are cleared because their release events may never
     * arrive.
     */
    public void hideNotify() {
        clearKeys();

        // Pause when app did not request to pause
        if (state == 50) {
            // A hidden canvas during play opens the pause menu, so the game does not run unseen.
            showPause();
        }
    }

    /**
     * Paints the actors into the back buffer first, because paint adds them only in mode 50 and
     * the pause menu is drawn over this frozen frame.
     */
    public void showPause() {
        drawActors(backBuffer);
        setMode(51);
        stopAllSounds();
    }

    /**
     * Stops all tunes before handing the quit to the host.
     */
    public void exitApp() {
        stopAllSounds();
        AppHost.getInstance().quit();
    }

    /**
     * Advances the current mode by one step; menu modes act only when tickDue accepts a key, while
     * loading, stage start, stage load and game finished run through in one call.
     */
    public void update() {
        switch (state) {
            // Loading
            case 0:
                // Each advanceLoad step also draws and flushes, so the loading bar moves while
                // work continues.
                advanceLoad(1);

                // Init font
                try {
                    fontImage = Image.createImage("/font.png");
                } catch (Exception ex) {
                    System.out.println("Font image not found");
                    // Without the font the mode stays 0, so the next frame repeats these loading
                    // steps.
                    return;
                }
                // Glyph spacing grows with width: 176 pixels give 1, 128 give 0, 240 give 2.
                charSpacing = (screenW - 40) / 100;
                useFontImage = true;
                advanceLoad(1);

                // Init dialog text
                dialogWidth = screenW - (screenW - 96) / 5;
                // The wrap width is screenW - (screenW - 96) / 5, e.g. 160 for 176; the
                // two-character backslash-n sequence joined here is the line break that wrapText
                // recognises.
                dialogLines = wrapText(text.get("instr.title") + "\\n\\n" + text.get("instr.text"), dialogWidth);
                advanceLoad(1);

                // Each sound and each image loaded advances the bar by one step inside its loader.
                loadAllSounds();
                loadImages(spriteImages, "/common.bin");
                playSound(0, true);

                // Fill up the loading bar
                for (int i = loadProgress; i < 160; i++) {
                    // Tops the bar up to 160 so the logo and menu rows are fully revealed whatever
                    // the loaders added.
                    advanceLoad(1);
                }

                // Init backdrop
                lastDrawFrame = loadProgress;
                // Seeds the backdrop from the bar so the menu continues the loading animation; a
                // bar of 160 gives frameCounter 1600.
                frameCounter = loadProgress * 10;

                menuIndex = 0;
                setMode(1);
                break;

            // Main menu, continue menu, pause menu
            case 1:
            case 4:
            case 51:
                // With no key held tickDue refuses, so menus react only to a held key, and at most
                // once every three frames.
                if (!tickDue(3)) {
                    break;
                }

                // Move in menu
                if (isKeyDown(17)) {
                    // Moving past the first or last row wraps to the other end.
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = menuItemCount(state) - 1;
                    }
                } else if (isKeyDown(19)) {
                    menuIndex++;
                    if (menuIndex >= menuItemCount(state)) {
                        menuIndex = 0;
                    }
                }

                // Activate button
                if (state == 1 && isKeyDown(20)) {
                    // Waits for fire to be released first, so the same press does not act again in
                    // the next mode.
                    waitForKeys();

                    if (menuIndex == 0) {
                        // Stage 0 in the profile means no game in progress, so a new game starts
                        // at once; a saved later stage opens the continue menu.
                        if (stage == 0) {
                            stage = 0;
                            score = 0;
                            lives = 2;
                            setMode(5);
                        } else {
                            menuIndex = 0;
                            setMode(4);
                            drawBackground(lastDrawFrame);
                        }
                    } else if (menuIndex == 1) {
                        // Stops tunes while sound is still on, because stopSound does nothing once
                        // soundOn is false.
                        if (soundOn) {
                            stopAllSounds();
                        }
                        soundOn = !soundOn;
                        if (soundOn) {
                            playSound(0, true);
                        }
                    } else if (menuIndex == 2) {
                        frameCounter = 0;
                        setMode(2);
                        drawBackground(lastDrawFrame);
                    } else if (menuIndex == 3) {
                        dialogScroll = 0;
                        setMode(3);
                        syncRedraw();
                    } else if (menuIndex == 4) {
                        // Prepare to close
                        drawScreen();
                        // Shows the final frame and saves the profile before leaving.
                        flush();
                        saveGame();
                        exitApp();
                    }
                } else if (state == 4 && isKeyDown(20)) {
                    // Continue menu
                    waitForKeys();

                    if (menuIndex == 0) {
                        // Continue resumes at the saved stage; the next option resets stage, score
                        // and lives first.
                        setMode(5);
                    } else if (menuIndex == 1) {
                        stage = 0;
                        score = 0;
                        lives = 2;
                        setMode(5);
                    } else if (menuIndex == 2) {
                        menuIndex = 0;
                        setMode(1);
                        drawBackground(lastDrawFrame);
                    }
                } else if (state == 51 && isKeyDown(20)) {
                    // Menu at pause
                    waitForKeys();

                    if (menuIndex == 0) {
                        // Resume goes straight back to play and restarts the play tune stopped by
                        // showPause.
                        setMode(50);
                        playSound(1, true);
                    } else if (menuIndex == 1) {
                        // Saves progress, then rebuilds the menu images and backdrop before
                        // showing the main menu.
                        saveGame();
                        initScreen();
                        drawBackground(lastDrawFrame);
                        setMode(1);
                    }
                }

                // Clearing keys makes a held key act once; it must be pressed again for the next
                // step.
                clearKeys();
                break;

            // High scores
            case 2:
                if (!tickDue(3)) {
                    break;
                }

                // Any accepted key leaves the high-score screen.
                drawBackground(lastDrawFrame);
                setMode(1);

                break;

            // Instructions
            case 3:
                if (!tickDue(1)) {
                    break;
                }

                // Up and down scroll; any other key returns to the main menu.
                if (isKeyDown(17) || isKeyDown(19)) {
                    // Scroll
                    if (isKeyDown(17)) {
                        if (dialogScroll > 0)
                            dialogScroll--;
                    } else if (isKeyDown(19)) {
                        final int visibleLines = 7;
                        // Scrolling stops when the last line reaches the bottom of the seven-line
                        // window; 12 lines allow a scroll of at most 5.
                        if (dialogScroll < dialogLines.length - visibleLines)
                            dialogScroll++;
                    }
                } else if (keyState != 0) {
                    drawBackground(lastDrawFrame);
                    setMode(1);
                }
                break;

            // Stage start
            case 5:
                // The intro for stage k is the list intro(k+1), shown one line per key press.
                introLineCount = text.getList("intro" + (stage + 1)).length;
                introLineIndex = 0;
                setMode(7);
                if (state == 7)
                    initScreen();
                break;

            // Stage load
            case 6:
                // Free old memory
                flush();
                // Menu and stage images are both freed before the new stage loads so memory can
                // hold its assets.
                releaseSprites();
                releaseScreen();

                // Load stage
                loadMap(stage);

                // The back buffer is fetched again once the map is in memory and the menu images
                // are freed.
                backBuffer = getBackBuffer();
                loadTileImages(stage);
                loadCharSprites(stage);
                // initStage comes after the sprites because it places enemies using actorHeight,
                // which reads charSprites.
                initStage(stage);
                setMode(50);
                playSound(1, true);
                break;

            // Intro dialog
            case 7:
                if (!tickDue(2)) {
                    break;
                }

                // Wait for other keys released
                for (int i = readKeys(); i != 0; i = readKeys()) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }
                }

                // After the last line the stage loads, or, when stage has reached maxStage, the
                // game ends as completed.
                introLineIndex++;
                if (introLineIndex >= introLineCount) {
                    if (stage < maxStage) {
                        setMode(6);
                    } else {
                        // Game completed
                        gameOver();
                    }
                }
                break;

            // Game finished
            case 8:
                // Draws the wipe of mode 8 before deciding whether a new high score was reached.
                drawScreen();
                flush();
                initScreen();
                // Only a score above the tenth entry opens name entry.
                if (score > Integer.parseInt(scores[9])) {
                    // Enter new hi-score name
                    nameEntry = "";
                    setMode(9);
                    playSound(0, true);
                } else {
                    initScreen();
                    drawBackground(lastDrawFrame);
                    setMode(1);
                    playSound(0, true);
                }
                break;

            // High score name entry
            case 9:
                if (!tickDue(3)) {
                    break;
                }

                // Keyboard
                if (isKeyDown(18)) {
                    // Key Right
                    nameCursor++;
                    // Left and right walk the 28 positions and wrap at either end.
                    if (nameCursor == "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length()) {
                        nameCursor = 0;
                    }
                } else if (isKeyDown(16)) {
                    // Key Left
                    nameCursor--;
                    if (nameCursor < 0) {
                        nameCursor = "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 1;
                    }
                } else if (isKeyDown(19)) {
                    // Key Down
                    if (nameCursor == "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 1) {
                        // Down moves one grid row of 8; from letters near the bottom it lands on
                        // delete, from delete on done, and from done back to A. E.g. 20 + 8 = 28
                        // is past 27, so the cursor goes to 26.
                        nameCursor = 0;
                    } else if (nameCursor == "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 2) {
                        nameCursor = nameCursor + 1;
                    } else if (nameCursor + 8 >= "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 1) {
                        nameCursor = "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 2;
                    } else {
                        nameCursor = nameCursor + 8;
                    }
                } else if (isKeyDown(17)) {
                    // Key UP
                    if (nameCursor - 8 < 0) {
                        // Up from the first row wraps to the bottom: 2 + 24 = 26 is delete and 3 +
                        // 24 = 27 is done; 5 + 24 = 29 is out of range, so 5 goes to 21 instead.
                        if (nameCursor + 24 < "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length()) {
                            nameCursor = nameCursor + 24;
                        } else {
                            nameCursor = nameCursor + 16;
                        }
                    } else {
                        nameCursor = nameCursor - 8;
                    }
                } else if (isKeyDown(20)) {
                    // Key Select
                    final int nameLength = nameEntry.length();

                    // Once the name holds maxNameLength characters only delete and done still
                    // work.
                    if (nameCursor >= "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 2 || nameLength < maxNameLength) {
                        if (nameCursor == "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 2) {
                            // Backspace
                            if (nameLength > 0) {
                                nameEntry = nameEntry.substring(0, nameLength - 1);
                            }
                        } else if (nameCursor == "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 1) {
                            // Done
                            // Add to table
                            int i;
                            // Finds the insert slot from the bottom: scores 300, 200, 100 at slots
                            // 7 to 9 and a score of 250 stop at i = 8.
                            for (i = 10; Integer.parseInt(scores[i - 1]) < score; ) {
                                i--;
                                if (i == 0) {
                                    break;
                                }
                            }

                            // Modify records...
                            for (int j = 9; j > i; j--) {
                                nicks[j] = nicks[j - 1];
                                scores[j] = scores[j - 1];
                            }
                            // i stays 10 only when the score does not beat the tenth entry, and
                            // then nothing is inserted.
                            if (i != 10) {
                                nicks[i] = nameEntry;
                                scores[i] = "" + score;
                            }

                            // Store and return to menu
                            saveGame();

                            initScreen();
                            drawBackground(lastDrawFrame);
                            setMode(1);
                        } else {
                            // Regular key
                            nameEntry = nameEntry + "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".charAt(nameCursor);
                        }
                    }
                }
                break;

            // Playing
            case 50:
                // All play logic runs in updateGame; drawing follows in drawScreen.
                updateGame();
                break;

            default:
                break;
        }
    }

    /**
     * Loads character packs: every pack below firstBossStage plus the one for this stage, e.g.
     * firstBossStage 4 and stage 1 load packs 0 to 3 and 5. Load errors are ignored and leave
     * images null.
     */
    public void loadCharSprites(int index) {
        try {
            advanceLoad(1);
            if (charSprites == null) {
                // Prepare array
                charSprites = new Image[1 + shootEnemyTypes.length][20];
            }

            for (int i = 0; i < 7; i++) {
                if (i < firstBossStage || i == firstBossStage + index) {
                    loadImages(charSprites[i], "/char" + i + ".bin");
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each stage reads the same t.bin tile pack into a fresh 100-slot array.
     */
    public void loadTileImages(int index) {
        tileImages = new Image[100];
        loadImages(tileImages, "/t.bin");
    }

    /**
     * Row counts for the main, continue and pause menus; these must match the labels drawScreen
     * takes from menuText.
     */
    public int menuItemCount(int mode) {
        if (mode == 1)
            return 5;
        else if (mode == 4)
            return 3;
        else
            return 2;
    }

    /**
     * Accepts input only when a key is held and at least interval frames passed since the last
     * accepted tick, then records this frame.
     */
    public boolean tickDue(int interval) {
        if (keyState == 0 || Math.abs(frameCounter - lastTickStamp) < interval) {
            return false;
        }
        lastTickStamp = frameCounter;
        return true;
    }

    /**
     * Draws the chosen row with fire held, then spins until fire is released, polling keyBits
     * every 10 ms, and clears keys.
     */
    public void waitForKeys() {
        waitingKeys = true;
        drawScreen();
        flush();
        waitingKeys = false;

        for (; isKeyDown(20); ) {
            keyState = readKeys();
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            }
        }
        clearKeys();
    }

    /**
     * Nulls each slot so the images can be collected; the array itself stays allocated for reuse.
     */
    public void releaseImages(Image[] images) {
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }

    /**
     * Frees each row of a two-dimensional image table through releaseImages.
     */
    public void releaseImageGrid(Image[][] images) {
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.length; i++) {
            releaseImages(images[i]);
        }
    }

    /**
     * Runs one playing frame: reads keys, counts down time, moves the player by state, applies
     * gravity and tile collisions, then handles items, shots, bullets, enemies, triggers, death,
     * the cheat and the camera.
     */
    public void updateGame() {
        // Soft keys and key 0 open the pause menu
        if (isKeyDown(0)
                || isKeyDown(21)
                || isKeyDown(22)) {
            showPause();
            return;
        }

        boolean upHeld, downHeld, leftHeld, rightHeld;
        // Number keys act as diagonals: 1, 2 and 3 count as up, 7, 8 and 9 as down, 1, 4 and 7 as
        // left, 3, 6 and 9 as right.
        upHeld = isKeyDown(17) || isKeyDown(1)
                || isKeyDown(2) || isKeyDown(3);
        downHeld = isKeyDown(19) || isKeyDown(7)
                || isKeyDown(8) || isKeyDown(9);
        leftHeld = isKeyDown(16) || isKeyDown(1)
                || isKeyDown(4) || isKeyDown(7);
        rightHeld = isKeyDown(18) || isKeyDown(3)
                || isKeyDown(6) || isKeyDown(9);

        // Get collision info
        final int legsOffY = actorHeight(0) / 2 + tileH / 2 + 2;

        // Check for ladder collision
        boolean playerIsClimbing = tileMatches(actorX[0], actorY[0] + legsOffY + 6, stairTiles)
                || tileMatches(actorX[0], actorY[0] + legsOffY - 8, stairTiles);
        // Climbing is detected by probes 6 below and 8 above the legs point; a separate probe just
        // above the legs tells whether the player stands on a ladder tile.
        boolean playerIsOverLadder = tileMatches(actorX[0], actorY[0] + legsOffY - 2, stairTiles);

        // Jumping up off the stairs keeps the facing direction
        if (upHeld && !playerIsClimbing) {
            // Adds the facing side to an up press off a ladder unless the opposite side is held.
            if (actorInState(0, facingLeft) && !rightHeld) {
                leftHeld = true;
            } else if (actorInState(0, facingRight) && !leftHeld) {
                rightHeld = true;
            }
        }

        // Count time
        if (frameCounter % 24 == 0) {
            // Update time
            stats[5]--;
            // Time drops one unit every 24 frames; with a start of 100 the warning shows at 25,
            // and going below 0 ends the frame early.
            if (stats[5] < 0) {
                // Time out
                stats[5] = 0;
                return;
            } else if (stats[5] == statInit[5] / 4) {
                // 25%
                blinkCounter = 1;
                // Show warning
                drawBox(backBuffer, text.get("game.timewarn"), 800);
            }
        }

        // Update X velocity
        if (actorInState(0, walkStates)) {
            // Walking keeps moving and animating while its direction is held and drops to a
            // standing state on release.
            if (actorInState(0, facingLeft)) {
                if (leftHeld) {
                    // Move
                    actorState[0] = (actorState[0] == 6) ? (byte) 8 : (byte) 6;
                    actorVelX[0] = -walkVX;
                } else {
                    // Stop
                    actorVelX[0] = 0;
                    actorState[0] = (actorInState(0, facingLeft)) ? (byte) 4 : (byte) 3;
                }
            } else if (actorInState(0, facingRight)) {
                if (rightHeld) {
                    // Move
                    actorState[0] = (actorState[0] == 5) ? (byte) 7 : (byte) 5;
                    actorVelX[0] = walkVX;
                } else {
                    // Stop
                    actorVelX[0] = 0;
                    actorState[0] = (actorInState(0, facingLeft)) ? (byte) 4 : (byte) 3;
                }
            }
        } else if (!actorInState(0, airStates)
                && !(actorInState(0, standStates) && actorVelY[0] > tileH / 2 - 1)
                && actorInState(0, hurtStates)) {
            // Hurt knockback decays by one per frame: a push of -7 in state 17 reaches 0 after
            // seven frames, then the player stands in state 3.
            if (actorInState(0, facingRight)) {
                actorVelX[0]++;
                if (actorVelX[0] >= 0) {
                    actorState[0] = 3;
                    actorVelX[0] = 0;
                }
            } else {
                actorVelX[0]--;
                if (actorVelX[0] <= 0) {
                    actorState[0] = 3;
                    actorVelX[0] = 0;
                }
            }
        } else if (actorInState(0, airStates) || (actorInState(0, standStates) && actorVelY[0] > tileH / 2 - 1)) {
            // Check for too long fall
            if (frameCounter > actorStamp[0] + fallT) {
                // Falling longer than fallT frames since the last grounded frame turns the fall
                // fatal: state 2 with no sideways speed.
                actorVelX[0] = 0;
                actorStamp[0] = frameCounter;
                actorState[0] = 2;
            } else {
                if (actorInState(0, facingLeft)) {
                    actorState[0] = (actorState[0] == 12) ? (byte) 14 : (byte) 12;
                } else if (actorInState(0, facingRight)) {
                    actorState[0] = (actorState[0] == 11) ? (byte) 13 : (byte) 11;
                }
            }
        }

        // Check for ladder up/down moves
        if (playerIsClimbing) {
            // On a ladder movement is direct: velocity is cleared and position changes by stair
            // speeds instead of gravity.
            actorVelX[0] = 0;
            actorVelY[0] = 0;
            if (upHeld || downHeld) {
                // Move up/down
                actorX[0] = actorX[0] / tileW * tileW + tileW / 2;
                actorY[0] += upHeld ? -stairVY1 : stairVY2;
                actorState[0] = (actorState[0] == 19) ? (byte) 20 : (byte) 19;
            } else if (leftHeld || rightHeld) {
                // walkFromStairs decides whether the player may walk off while standing on a
                // ladder tile.
                if (!walkFromStairs && playerIsOverLadder) {
                    // Prevent from walking
                } else {
                    actorState[0] = (leftHeld) ? (byte) 6 : (byte) 5;
                    actorVelX[0] = (leftHeld) ? -walkVX : walkVX;
                }
            } else if (actorInState(0, airStates)) {
                actorState[0] = 19;
            }

        } else if (actorInState(0, wallStates)) {
            // Sitting
            actorVelX[0] = 0;

            if (upHeld || leftHeld || rightHeld) {
                // Standing up needs a free tile above the head, measured with the height of the
                // state-4 sprite.
                final int charH = charSprites[0][charImageIndex[4]].getHeight();
                if (!tileMatches(actorX[0], actorY[0] - charH / 2, vBlockTiles)) {
                    // Stand up when there is room above
                    actorState[0] = (actorState[0] == 10) ? (byte) 4 : (byte) 3;
                } else {
                    // Crawl
                    if ((leftHeld || rightHeld)) {
                        actorVelX[0] = (leftHeld) ? -1 : 1;
                    }
                }
            }
        } else if (actorInState(0, airStates)) {
            // Airborne
            // Make player slightly accelerate in fall
            if (frameCounter % 2 == 0) {
                // Air control nudges speed by one on every second frame, capped at jumpVX either
                // way.
                if (leftHeld && actorVelX[0] > -jumpVX) {
                    actorVelX[0]--;
                }
                if (rightHeld && actorVelX[0] < jumpVX) {
                    actorVelX[0]++;
                }
            }

        } else if (!actorInState(0, airStates) && !actorInState(0, deathStates) && !actorInState(0, hurtStates)) {
            // Ready to jump
            actorStamp[0] = frameCounter;
            // Jump speed grows with the jump stat: jumpVY 10 and stats[3] 2 give a start speed of
            // -16.
            if ((upHeld) && actorInState(0, canJumpStates)) {
                if (leftHeld) {
                    // Jumping left
                    actorState[0] = 12;
                    actorVelX[0] = -jumpVX;
                    actorVelY[0] = -jumpVY - stats[3] * 3;
                } else if (rightHeld) {
                    // Jumping right
                    actorState[0] = 11;
                    actorVelX[0] = jumpVX;
                    actorVelY[0] = -jumpVY - stats[3] * 3;
                } else {
                    // Jumping without x velocity
                    actorState[0] = (actorInState(0, facingLeft)) ? (byte) 12 : (byte) 11;
                    actorVelY[0] = -jumpVY - stats[3] * 3;
                }
            } else if ((downHeld) && actorInState(0, canJumpStates)) {
                // Sit down
                if (actorInState(0, facingLeft)) {
                    // Down while able to jump switches to the sitting state that matches the
                    // facing.
                    actorState[0] = 10;
                }
                if (actorInState(0, facingRight)) {
                    actorState[0] = 9;
                }
            } else if (leftHeld || rightHeld) {
                if (!actorInState(0, walkStates)) {
                    actorState[0] = (leftHeld) ? (byte) 6 : (byte) 5;
                    actorVelX[0] = (leftHeld) ? -walkVX : walkVX;
                }
            }
        }

        // Fall speed is capped at half a tile per frame, so a one-tile floor cannot be passed in a
        // single step.
        if (!playerIsClimbing) {
            // Apply gravity if not on stairs
            actorVelY[0] += gravity;

            // Check for maximum fall speed
            if (actorVelY[0] > tileH / 2) {
                actorVelY[0] = tileH / 2;
            }
        }

        // Next actor position
        int nextX = actorX[0] + actorVelX[0];
        // Collision uses the proposed position; it is committed only after walls and ground adjust
        // it.
        int nextY = actorY[0] + actorVelY[0];

        // Collision detection
        final int actorW = actorWidth(0);
        final int actorH = actorHeight(0);
        // Side probes sit two pixels inside the sprite edges at feet height on the current row.
        final boolean wallOnLeft = tileMatches(nextX - actorW / 2 + 2, actorY[0] + actorH / 2, hBlockTiles);
        final boolean wallOnRight = tileMatches(nextX + actorW / 2 - 2, actorY[0] + actorH / 2, hBlockTiles);
        // Ground is checked at the proposed feet point, and not at all while climbing.
        boolean groundCollision = !playerIsClimbing
                && tileMatches(nextX, nextY + actorH / 2, vBlockTiles);

        // Check for map bottom
        boolean bottomCollision = (nextY + actorH) / tileH >= killRow;

        // Check for kill collision
        if (bottomCollision) {
            // Below killRow the sprite's bottom and top points are tested against killTiles;
            // tileMatches reports them only when they lie outside the map bounds.
            bottomCollision = tileMatches(nextX, nextY + actorH, killTiles)
                    || tileMatches(nextX, nextY, killTiles)
                    || tileMatches(nextX, nextY, killTiles)
                    || tileMatches(nextX, nextY, killTiles)
                    || tileMatches(nextX, nextY + actorH, killTiles)
                    || tileMatches(nextX, nextY, killTiles)
                    || tileMatches(nextX, nextY, killTiles)
                    || tileMatches(nextX, nextY, killTiles);
        }

        // A kill-zone hit stops sideways motion, starts the fatal state and applies killDamage.
        if (bottomCollision) {
            if (tileMatches(nextX, nextY + actorH / 2, killTiles)) {
                groundCollision = true;
            }
            actorVelX[0] = 0;
            actorState[0] = 2;
            damagePlayer(killDamage);
        }

        // Block movement if necessary
        if (actorVelX[0] != 0) {
            // A blocked side move cancels the step, keeping the old x.
            if (actorVelX[0] > 0 && wallOnRight) {
                actorVelX[0] = 0;
                nextX = actorX[0];
            } else if (actorVelX[0] < 0 && wallOnLeft) {
                actorVelX[0] = 0;
                nextX = actorX[0];
            }
        }

        // Landing clears vertical speed and airborne drift, then lifts the player out of the
        // ground.
        if (actorVelY[0] > 0 && groundCollision) {
            // Landing stops horizontal flight
            if (actorInState(0, airStates)) {
                actorVelX[0] = 0;
            }

            // Push the actor up out of the ground
            actorVelY[0] = 0;
            int n = 0;
            // Lifts at most one tile height, one pixel at a time, until the feet point is clear.
            while (n < tileH && tileMatches(nextX, nextY + actorH / 2, vBlockTiles)) {
                nextY--;
                n++;
            }

            // Landing state
            if (actorInState(0, airStates) && actorInState(0, facingLeft)) {
                actorState[0] = 4;
            } else if (actorInState(0, airStates) && actorInState(0, facingRight)) {
                actorState[0] = 3;
            } else if (actorInState(0, deathStates)) {
                // Landing from a fatal fall zeroes shield and health, so the death check below
                // runs in this same frame.
                actorState[0] = 21;

                // Landed after a deadly fall
                stats[2] = 0;
                stats[0] = 0;
                vibrate(20);
            }
        } else if (actorVelY[0] > 0 && actorInState(0, walkStates) && !bottomCollision) {
            // Check for fall
            if (actorInState(0, facingLeft)) {
                // Walking off a ledge with nothing underfoot starts a fall in the facing
                // direction.
                actorState[0] = 12;
            } else {
                actorState[0] = 11;
            }
        }

        // Commit changes to public vars
        actorX[0] = nextX;
        // Position is committed before items, bullets and triggers test against it.
        actorY[0] = nextY;

        // Check for item collisions
        for (int n = 0; n < itemStates.length; n += 3) {
            // Check if item is present
            final byte itemType = itemStates[n + 2];
            // Removed items keep their slot with type -1 and are skipped.
            if (itemType == -1) {
                continue;
            }

            // The item box is 1.5 times the icon width, starting one pixel left of the item
            // column's edge.
            boolean collision = actorHitsBox(
                    0,
                    itemStates[n + 0] * tileW - 1,
                    itemStates[n + 1] * tileH,
                    spriteImages[itemImageIndex[itemType]].getWidth() * 3 / 2,
                    spriteImages[itemImageIndex[itemType]].getHeight()
            );

            if (collision) {
                // Apply stat change
                if (itemType >= 6 && itemType <= 9) {
                    // Counts held keys from stat 9 down; once the running total reaches maxKeys,
                    // that key stat is cleared. With maxKeys 2 and one each of keys 9 and 8, key 8
                    // is cleared.
                    int numKeys = 0;
                    score += 15;
                    for (int i = 9; i >= 6; i--) {
                        numKeys += stats[i];
                        if (numKeys >= maxKeys) {
                            stats[i] = 0;
                        }
                    }
                }
                // Every pickup scores 10; keys score 15 more above.
                score += 10;
                stats[itemType] += statInc[itemType];

                // Clamp to maximum
                if (stats[itemType] > statMax[itemType] || stats[itemType] < 0) {
                    // A byte stat that wraps negative past 127 is reset to its maximum like one
                    // above the cap.
                    stats[itemType] = statMax[itemType];
                }

                // Remove item
                itemStates[n + 2] = -1;
                // Resetting blinkCounter switches the HUD to the stats view so the change is seen.
                blinkCounter = 0;
            }
        }

        // Check for fire mode
        if (actorInState(0, canFireStates)
                && (isKeyDown(20) || isKeyDown(5))) {
            // Fire, or key 5, shoots only in canFireStates; spawnBullet applies the cooldown and
            // ammo rules.
            fireShot(0);
        }

        // Update bullets and check for collisions
        for (int n = 0; n < projectiles.size(); n++) {
            // Bullets are updated in place; removing one steps n back so the next is not skipped.
            final short[] b = (short[]) projectiles.elementAt(n);
            b[2]--; // life

            // Life counts down each frame: reaching 0 removes a spent bullet, while a hit sets -1
            // and the hit image shows until life drops below -5, five frames later.
            if (b[2] < -5 || b[2] == 0) {
                // Remove bullet
                projectiles.removeElementAt(n--);
            } else {
                if (b[2] > 0) {
                    // Update coords
                    b[3] += b[5];
                    b[4] += b[6];

                    // Check for horisontal collisions
                    boolean wallHit = tileMatches(b[3], b[4], hBlockTiles);
                    if (wallHit) {
                        // Make it "wall contact"
                        b[2] = -1;
                    }

                    // Check for actor collisions
                    boolean objHit = false;
                    // Checks the player and all enemies except the shooter and actors already in
                    // dead states.
                    for (int m = 0; m < 1 + enemyData.length / 6; m++) {
                        // Skip same character, skip while dying
                        if (m == b[0] || actorInState(m, deadStates)) {
                            continue;
                        }

                        // Check bullet collision
                        objHit = actorHitsBox(
                                m,
                                b[3],
                                b[4] - actorHeight(m) / 2 - mapCharOffY - tileH + 2,
                                actorWidth(m),
                                actorHeight(m)
                        );

                        if (objHit) {
                            // Make it "character contact"
                            if (m == 0) {
                                // I am hit!
                                damagePlayer(b[1]);
                            } else {
                                // Enemy I hit
                                enemyData[(m - 1) * 6 + 3] -= b[1];

                                // Check for kill
                                if (enemyData[(m - 1) * 6 + 3] <= 0) {
                                    // A killed enemy enters state 21 and scores 15; the last enemy
                                    // counts as boss for 50 more, and 150 more on the final stage.
                                    actorState[m] = 21;
                                    score += 15;

                                    // Check if boss was shot
                                    if (m == enemyData.length / 6) {
                                        score += 50;
                                        if (stage == maxStage - 1) {
                                            score += 150;
                                        }
                                    }
                                }
                            }

                            // Make it "gone by collision"
                            b[2] = -1;
                            break;
                        }
                    }
                }

                // Store bullet
                projectiles.setElementAt(b, n);
            }
        }

        // Update enemies movements and collisions
        for (int n = 0; n < enemyData.length; n += 6) {
            // Enemy k of enemyData is actor 1 + k.
            final int objIndex = 1 + n / 6;
            if (actorInState(objIndex, deadStates)) {
                // skip
                continue;
            } else {
                // Check for player collision
                final boolean collision = actorHitsBox(
                        0,
                        actorX[objIndex] - 4,
                        actorY[objIndex] + 3,
                        actorWidth(objIndex),
                        actorHeight(objIndex) / 3);

                // Touching an enemy's lower third within three tiles vertically knocks the player
                // away at 7 pixels per frame.
                if (collision && Math.abs(actorY[objIndex] - actorY[0]) < tileH * 3) {
                    final boolean playerRight = actorX[0] < actorX[objIndex];
                    actorState[0] = (playerRight ? (byte) 17 : (byte) 18);
                    actorVelX[0] = (playerRight ? -7 : 7);
                    actorVelY[0] = 1;

                    // Contact damage is a third of bulletDamage: 9 gives 3.
                    damagePlayer(bulletDamage / 3);
                }

                // Type 0 patrols and stops to face and shoot a close player; type 2 shoots while
                // patrolling; other types stand still.
                switch (enemyData[n + 0]) {
                    case 0:
                        // Check if player not that close
                        if (Math.abs(actorX[0] - actorX[objIndex]) >= engageRangeX
                                || Math.abs(actorY[0] - actorY[objIndex]) >= actorHeight(0)
                                || shootEnemyTypes[enemyData[n + 1]] != 1) {
                            // Patrol continues while the player is out of range horizontally, more
                            // than a player height away vertically, or the enemy's sprite set
                            // cannot shoot.
                            if (actorInState(objIndex, facingLeft)) {
                                // Moving
                                actorX[objIndex] -= enemyVX;
                                actorState[objIndex] = (actorState[objIndex] == 6)
                                        ? (byte) 8 : (byte) 6;

                                // Check left boundary
                                if (actorX[objIndex] < enemyData[n + 4] * tileW - enemyData[n + 2]) {
                                    // Passing a patrol bound turns the enemy around by setting the
                                    // opposite facing state.
                                    actorState[objIndex] = 5;
                                }
                            } else if (actorInState(objIndex, facingRight)) {
                                // Moving other way
                                actorX[objIndex] += enemyVX;
                                actorState[objIndex] = (actorState[objIndex] == 5) ? (byte) 7 : (byte) 5;

                                // Check right boundary
                                if (actorX[objIndex] > (enemyData[n + 4] + enemyData[n + 2]) * tileW) {
                                    actorState[objIndex] = 6;
                                }
                            }
                        } else {
                            // Turn face to player
                            if ((actorX[0] - actorX[objIndex] < 0 && actorInState(objIndex, facingLeft))
                                    || (actorX[0] - actorX[objIndex] >= 0 && actorInState(objIndex, facingRight))) {
                                // Shoot the player
                                fireShot(objIndex);
                            } else {
                                // An enemy facing away first turns toward the player; shooting
                                // starts on a later frame.
                                actorState[objIndex] = (actorX[0] - actorX[objIndex] > 0)
                                        ? (byte) 5 : (byte) 6;
                            }
                        }
                        break;

                    case 2:
                        if (actorInState(objIndex, deadStates)) // skip
                            break;
                        // Consider shooting if close to player
                        final boolean canShootPlayer
                                = (Math.abs(actorX[0] - actorX[objIndex]) < engageRangeX)
                                && (Math.abs(actorY[0] - actorY[objIndex]) < actorHeight(0))
                                && (shootEnemyTypes[enemyData[n + 1]] == 1);
                        // Type 2 fires whenever in range; spawnBullet's cooldown limits the rate.
                        if (canShootPlayer) {
                            spawnBullet(objIndex, ((actorX[0] - actorX[objIndex] > 0) ? 1 : -1));
                        }
                        if (actorInState(objIndex, facingLeft)) {
                            // Moving
                            actorX[objIndex] -= enemyVX;

                            // Check left boundary
                            if (actorX[objIndex] < enemyData[n + 4] * tileW - enemyData[n + 2]) {
                                actorState[objIndex] = 5;
                            } else {
                                actorState[objIndex] = (actorState[objIndex] == 6)
                                        ? (byte) 8 : (byte) 6;
                            }
                        } else if (actorInState(objIndex, facingRight)) {
                            // Moving other way
                            actorX[objIndex] += enemyVX;

                            // Check right boundary
                            if (actorX[objIndex] > (enemyData[n + 4] + enemyData[n + 2]) * tileW) {
                                actorState[objIndex] = 6;
                            } else {
                                actorState[objIndex] = (actorState[objIndex] == 5)
                                        ? (byte) 7 : (byte) 5;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Check for special triggers
        for (int n = 0; n < triggers.length; n += 8) {
            // Triggers are blocked during the first frames
            if (frameCounter >= 0 && frameCounter < 10) {
                // skip
                continue;
            }

            // Triggers are inactive until the timer has started running
            if (stats[5] >= statMax[5] - 1) {
                // Before this point the timer has not moved from its start, so triggers stay idle.
                continue;
            }

            // Check if pointer stands on trigger
            boolean onTrigger = actorHitsBox(
                    0,
                    triggers[n + 4] * tileW,
                    triggers[n + 5] * tileH,
                    triggers[n + 6] * tileW,
                    triggers[n + 7] * tileH
            );
            // The player's hitbox must overlap the trigger box given in tiles.
            if (!onTrigger) {
                // skip
                continue;
            }

            // Apply trigger effect
            switch (triggers[n]) {
                // Hint triggers fire once: the type is set to -1 before the message shows.
                case 0:
                    // Disable trigger
                    triggers[n + 0] = -1;
                    // Display text
                    drawBox(backBuffer, text.get("hints." + triggers[n + 1]), 2000);
                    continue;

                // Warp triggers need up or down, a 12-frame gap since the last warp or menu tick,
                // and the required key if parameter 3 names one.
                case 1:
                    // Check for keyboard input
                    if (!isKeyDown(17) && !isKeyDown(19)) {
                        // Ignore when away
                        continue;
                    }

                    // Check for recent warp
                    if (Math.abs(lastTickStamp - frameCounter) < 12) {
                        // skip
                        continue;
                    }

                    // Check for required key before warp
                    if (triggers[n + 3] > 0 && stats[triggers[n + 3]] == 0) {
                        // skip
                        drawBox(backBuffer,
                                text.get("game.need") + " " + text.getList("itemNames")[(triggers[n + 3] - 6)] + "?",
                                2000);
                        // Key stats start at 6, so the key index minus 6 picks its name from
                        // itemNames.
                        continue;
                    }

                    // Check for warp destination
                    if (onTrigger) {
                        // Warp!
                        actorX[0] = triggers[n + 1] * tileW;
                        // Warps place the player at the destination tile and record the frame so
                        // the same trigger cannot fire again at once.
                        actorY[0] = triggers[n + 2] * tileH;
                        actorVelX[0] = 0;
                        actorVelY[0] = 0;
                        actorState[0] = 0;
                        clearKeys();
                        lastTickStamp = frameCounter;
                    }
                    break;

                // Exit triggers need up or down, a dead boss when killBoss is set, and enough of
                // the key stat named by parameter 1.
                case 2:
                    if (!isKeyDown(17) && !isKeyDown(19)) {
                        // Ignore when away
                        continue;
                    }

                    // Check if boss needs to die
                    if (killBoss && enemyData[enemyData.length - 6 + 3] > 0) {
                        // skip
                        drawBox(backBuffer, text.get("game.killboss"), 2000);
                        continue;
                    }

                    // Check for key
                    if (triggers[n + 1] >= 6 && stats[triggers[n + 1]] < triggers[n + 2]) {
                        // Shows which key is still needed; the count needed is parameter 2.
                        drawBox(backBuffer, text.get("game.need") + " "
                                + text.getList("itemNames")[triggers[n + 1] - 6], 2000);
                        continue;
                    }

                    // Next level
                    stageClear();
                    // stageClear has already switched to mode 5, so the rest of this frame's play
                    // logic is skipped.
                    return;

                default:
                    break;
            }
        }

        // Check for death
        if (stats[0] <= 0 || stats[5] <= 0) {
            // Play death sound and vibrate
            stopSound(1);
            // Death stops the play tune and plays the death sound once.
            playSound(2, false);
            vibrate(20);

            // Exhausted stats
            final int loseState = (bottomCollision) ? killState : 0;
            // A kill-zone death picks state 21 plus killState; other deaths use 21.
            actorState[0] = (byte) (21 + loseState);

            // Draw character animation
            drawScreen();
            flush();

            // Check for lives end
            stats[10]--;
            // Lives count down in stats[10]; going below 0 ends the game.
            if (stats[10] < 0) {
                // Lives end
                drawBox(backBuffer, text.get("game.gameover"), 4000);
                gameOver();
            } else {
                // Respawn
                drawBox(backBuffer, text.get("game.lives1") + " " + (stats[10] + 1) + " " + text.get("game.lives2"), 2000);
                // initStage rebuilds stats from statInit, so lives are saved in the field first
                // and copied back after.
                lives = stats[10];
                initStage(stage);
                stats[10] = lives;
                playWipe(backBuffer);
                playSound(1, true);

                // Spend life
                lives--;
                saveGame();
            }
            return;
        }

        // Check for cheat code and fly to the end...
        if (cheatActive) {
            // The cheat clears the stage with a score of zero, then resets the key sequence so it
            // fires only once.
            score = 0;
            stageClear();
            resetCheat();
        }

        // Adjust camera and exit
        scrollCamera(16);
    }

    /**
     * Plays the clear sound, shows two blocking message boxes, adds the time bonus, advances and
     * saves the stage, then wipes the screen and returns to the stage start mode.
     */
    public void stageClear() {
        stopSound(1);
        playSound(3, false);

        // Move on to the next stage
        drawBox(backBuffer, text.get("game.clear"), 3000);

        // Draw score
        final String tab = ":\\n" + ((screenW > 150) ? "      " : "   ");
        // The bonus is three points per time unit left: 420 points with 37 units left give 111
        // bonus and 531 total.
        final int bonus = stats[5] * 3;
        final int total = score + bonus;
        drawBox(
                backBuffer,
                text.get("game.score") + tab + score + "\\n"
                        + text.get("game.bonus") + tab + (bonus) + "\\n"
                        + text.get("game.total") + tab + (total),
                5000
        );

        // Update score
        score += bonus;

        // Stage is incremented before saving so a later continue starts at the next stage.
        stage++;
        saveGame();

        playWipe(backBuffer);
        setMode(5);
        playSound(0, true);
    }

    /**
     * Clears saved progress so the main menu starts a new game, then goes to the game-finished
     * mode.
     */
    public void gameOver() {
        stage = 0;
        lives = 2;
        saveGame();
        setMode(8);
    }

    /**
     * Damage goes to the shield first and then to health, which stops at 0; updateGame's death
     * check reads health later in the frame. Resetting blinkCounter switches the HUD to the stats
     * view.
     */
    public void damagePlayer(int damage) {
        blinkCounter = 0;
        if (stats[2] > 0) {
            // The shield takes the hit first. For example, shield 5 and damage 8 leave stats[2] at
            // -3, so the 3 points the shield could not take reach health and the shield ends at 0.
            stats[2] -= damage;
            if (stats[2] > 0) {
                // Shield absorbed the damage
                return;
            } else {
                // Rest of the damage goes through
                damage = -stats[2];
                stats[2] = 0;
            }
        }
        vibrate(20);
        // Subtract damage
        stats[0] -= damage;

        // Check for death
        if (stats[0] < 0) {
            stats[0] = 0;
        }
    }

    /**
     * Fires in the facing direction: right for facingRight states, left otherwise.
     */
    public void fireShot(int index) {
        final int xVector = (actorInState(index, facingRight)) ? 1 : -1;
        spawnBullet(index, xVector);
    }

    /**
     * Creates a bullet for an actor in the given direction, unless that actor fired within 12
     * frames for the player or 20 for an enemy, or the player has no ammo.
     */
    public void spawnBullet(int index, int xVector) {
        // Check shooting interval
        if (Math.abs(frameCounter - lastShotTime[index]) < ((index == 0) ? 12 : 20)) {
            return;
        }

        // Check if pointer has ammo enough
        if (index == 0 && stats[1] <= 0) {
            drawBox(backBuffer, text.get("game.noammo"), 1400);
            return;
        } else if (index > 2 && actorState[index] < 2) {
            // These enemies do not shoot in states 0 and 1
            return;
        }

        // Fire
        lastShotTime[index] = frameCounter;
        final short[] b = new short[7];
        b[0] = (short) (index);
        b[1] = (short) (bulletDamage);
        // On a 176-pixel screen engageRangeX is 123, so a bulletVX of 8 gives a life of 15 frames.
        b[2] = (short) (engageRangeX / bulletVX); // life - time to reach engage range
        // The bullet starts at the sprite's front edge, half the actor width from its centre in
        // the firing direction.
        b[3] = (short) (actorX[index] + actorWidth(index) / 2 * xVector);
        b[4] = (short) (actorY[index] - mapCharOffY + shootOffY[actorKind(index)]);
        b[5] = (short) (bulletVX * xVector);
        b[6] = 0;

        // Add to bullet list
        projectiles.addElement(b);

        // Decrease ammo
        if (index == 0) {
            // Only the player spends ammo; enemies shoot freely.
            stats[1]--;
        }
    }

    /**
     * Eases the camera toward a point ahead of the player, clamped to the map edges; speed is the
     * percent of the gap closed per call, with 100 jumping straight to the target.
     */
    public void scrollCamera(int speed) {
        // Set new map shift from pointer position
        int dir = 0;
        if (actorInState(0, facingRight)) {
            dir = -playW / 5;
        }
        if (actorInState(0, facingLeft)) {
            dir = playW / 5;
        }
        // The target leads the player by a fifth of the play width: x 500, facing right, on a
        // 176-pixel screen gives -500 - 35 + 88 = -447.
        camTargetX = -actorX[0] + dir + screenW / 2;
        camTargetY = -actorY[0] + playH * 2 / 4;

        // Check for map edges and correct X, Y coords when necessary
        if (camTargetX > 0) {
            camTargetX = 0;
        }
        if (camTargetY > 0) {
            camTargetY = 0;
        }
        // The right and bottom limits stop the view half a tile past the map's last column and
        // row.
        if (camTargetX < -mapTilesX * tileW + playW + tileW / 2) {
            camTargetX = -mapTilesX * tileW + playW + tileW / 2;
        }
        if (camTargetY < -mapTilesY * tileH + playH + tileH / 2) {
            camTargetY = -mapTilesY * tileH + playH + tileH / 2;
        }

        // Scroll prev -> target slowly
        final int oldCamX = camX;
        final int oldCamY = camY;
        // Moves speed percent of the way: camX 0, target -200 and speed 16 give -32.
        camX = (100 * camX - speed * camX + speed * camTargetX) / 100;
        camY = (100 * camY - speed * camY + speed * camTargetY) / 100;

        // A jump to the target skips the step limit below, as initStage needs for a stage start.
        if (speed == 100) {
            return;
        }

        // Check for sensible bounds
        if (camX > oldCamX + tileW - 1) {
            // Each axis moves less than one tile per frame, so -32 with tileW 16 becomes -15.
            camX = oldCamX + tileW - 1;
        }
        if (camX < oldCamX - tileW + 1) {
            camX = oldCamX - tileW + 1;
        }
        if (camY > oldCamY + tileH - 1) {
            camY = oldCamY + tileH - 1;
        }
        if (camY < oldCamY - tileH + 1) {
            camY = oldCamY - tileH + 1;
        }
    }

    /**
     * True when the actor's state equals any value in the list.
     */
    public boolean actorInState(int actIndex, byte states[]) {
        for (int n = 0; n < states.length; n++) {
            if (actorState[actIndex] == states[n]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the state into standing 0, walking 1, airborne 2 and wall 3 for shootOffY; other
     * states count as standing.
     */
    public int actorKind(int index) {
        int kind;
        if (actorInState(index, standStates)) {
            kind = 0;
        } else if (actorInState(index, walkStates)) {
            kind = 1;
        } else if (actorInState(index, airStates)) {
            kind = 2;
        } else if (actorInState(index, wallStates)) {
            kind = 3;
        } else {
            kind = 0;
        }
        return kind;
    }

    /**
     * Overlap test with strict comparisons: one rectangle's left edge must lie strictly inside the
     * other's span on x, and likewise on y, so rectangles with equal left or top edges report no
     * overlap.
     */
    public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (((x2 > x1 && x2 < x1 + w1) || (x1 > x2 && x1 < x2 + w2))
                && ((y2 > y1 && y2 < y1 + h1) || (y1 > y2 && y1 < y2 + h2))) {
            return true;
        }
        return false;
    }

    /**
     * Uses a hitbox two thirds of the sprite width starting a tile above the actor's y; in firing
     * states it is halved and moved half its width toward the back, then tested with rectsOverlap.
     */
    public boolean actorHitsBox(int index, int x, int y, int width, int height) {
        int hX, hY, hW, hH;
        hW = actorWidth(index) * 2 / 3;
        hH = actorHeight(index);
        hX = actorX[index] + hW / 3;
        hY = actorY[index] - tileH;
        if (actorInState(index, canFireStates)) {
            if (actorInState(index, facingRight)) {
                hX -= hW / 2;
            } else if (actorInState(index, facingLeft)) {
                hX += hW / 2;
            }
            hW -= hW / 2;
        }
        return rectsOverlap(hX, hY, hW, hH, x, y, width, height);
    }

    /**
     * Converts a pixel point to a tile and checks both layers against the list. Points outside
     * inMapBounds match any list, and for killTiles that out-of-bounds case is the only match.
     */
    public boolean tileMatches(int x, int y, byte[] values) {
        int col = x / tileW;
        int row = y / tileH;
        if (!inMapBounds(col, row)) {
            // Outside map is sensible too :)
            return true;
        } else if (values == killTiles) {
            return false;
        }
        for (int a = 0; a < values.length; a++) {
            if (tileFg[row][col] == values[a]) {
                return true;
            } else if (tileBg[row][col] == values[a]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The outer ring of cells, plus a second column at the right edge, counts as outside, so
     * probes there act as solid.
     */
    public boolean inMapBounds(int col, int row) {
        if (col < 1 || row < 1) {
            return false;
        } else if (row >= (tileFg.length - 1)) {
            return false;
        } else if (col >= tileFg[row].length - 2) {
            return false;
        }
        return true;
    }

    /**
     * Reads the current sprite's width, using sprite set 0 for the player and the enemy's set
     * otherwise; missing data falls back to the tile width.
     */
    public int actorWidth(int index) {
        int w;
        byte ti, si;

        // Handle wrong actors
        try {
            ti = (index == 0) ? 0 : enemyData[(index - 1) * 6 + 1];
            si = (index == 0) ? charImageIndex[actorState[index]] : enemyImageIndex[actorState[index]];
            w = charSprites[ti][si].getWidth();
        } catch (Exception ex) {
            w = tileW;
        }

        return w;
    }

    /**
     * Same lookup as actorWidth for the height; the fallback also uses the tile width and prints
     * the stack trace.
     */
    public int actorHeight(int index) {
        int h;
        byte ti, si;

        // Handle wrong actors
        try {
            ti = (index == 0) ? 0 : enemyData[(index - 1) * 6 + 1];
            si = (index == 0) ? charImageIndex[actorState[index]] : enemyImageIndex[actorState[index]];
            h = charSprites[ti][si].getHeight();
        } catch (Exception ex) {
            ex.printStackTrace();
            h = tileW;
        }

        return h;
    }

    /**
     * Prefers the bundle for the device language and falls back to text.txt; with neither, the app
     * quits.
     */
    public void loadTextBundle(String locale) {
        // Load texts
        try {
            text = new TextBundle("text__" + locale + ".txt");
        } catch (Exception ex) {
            try {
                // Use default language
                text = new TextBundle("text.txt");
            } catch (Exception ex2) {
                System.out.println("text bundle not found");
                exitApp();
            }
        }
    }

    /**
     * Reads an image pack: an int count, then for each image an int length and that many encoded
     * bytes. Images fill list from 0, and in loading mode each advances the bar.
     */
    public void loadImages(Image[] list, String file) {
        DataInputStream dn = null;
        int n = 0;

        try {
            // Open image pack for reading
            dn = new DataInputStream(getClass().getResourceAsStream(file));
            final int num = dn.readInt();

            for (n = 0; n < num; n++) {
                // Create new array for image data
                byte[] b = new byte[dn.readInt()];
                dn.readFully(b);

                // Append image to sprite array
                list[n] = Image.createImage(b, 0, b.length);

                // Update loading bar
                if (state == 0) {
                    advanceLoad(1);
                }
            }
        } catch (Exception ex) {
            // Problem reading image
            ex.printStackTrace();
            // A read error stops the pack; images loaded before it stay in the list.
            System.out.println("ex loading image #" + n + " from " + file);
        }

        // Close file
        try {
            dn.close();
        } catch (Exception ex) {
            ;
        }
        dn = null;

        System.gc();
    }

    /**
     * Moves the bar by dy, then draws and flushes at once, so each call costs a full frame.
     */
    public void advanceLoad(int dy) {
        loadProgress += dy;
        drawScreen();
        flush();
    }

    /**
     * Parses every tuning value from data.txt; a missing file or any bad value returns false,
     * which ends run.
     */
    public boolean loadConfig() {
        // Open properties file
        try {
            data = new TextBundle("data.txt");
        } catch (Exception ex) {
            System.out.println("data.txt not found");
            return false;
        }

        // Retrieve data
        try {
            maxStage = Integer.parseInt(data.get("var.maxstage"));
            firstBossStage = Integer.parseInt(data.get("var.FIRST_BOSS"));
            killBoss = Integer.parseInt(data.get("var.KILL_BOSS")) == 1;
            walkFromStairs = Integer.parseInt(data.get("var.walkFromStairs")) == 1;
            shootOffY = parseByteList(data.get("var.shootOffY"));
            walkVX = Integer.parseInt(data.get("var.WALK_VX"));
            enemyVX = Integer.parseInt(data.get("var.ENEMY_VX"));
            walkT = Integer.parseInt(data.get("var.WALK_T"));
            fallT = Integer.parseInt(data.get("var.FALL_T"));
            fallMaxT = Integer.parseInt(data.get("var.FALL_MAXT"));
            jumpVX = Integer.parseInt(data.get("var.JUMP_VX"));
            jumpVY = Integer.parseInt(data.get("var.JUMP_VY"));
            stairVY1 = Integer.parseInt(data.get("var.STAIR_VY1"));
            stairVY2 = Integer.parseInt(data.get("var.STAIR_VY2"));
            bulletVX = Integer.parseInt(data.get("var.BULLET_VX"));
            bulletDamage = Integer.parseInt(data.get("var.BULLET_DAMAGE"));
            killDamage = Integer.parseInt(data.get("var.KILL_DAMAGE"));
            gravity = Integer.parseInt(data.get("var.GRAVITY"));
            tileW = Integer.parseInt(data.get("var.tileSizeX"));
            tileH = Integer.parseInt(data.get("var.tileSizeY"));
            maxKeys = Byte.parseByte(data.get("var.maxKeys"));
            charImageIndex = parseByteList(data.get("var.charImages"));
            enemyImageIndex = parseByteList(data.get("var.enemyImages"));
            shootEnemyTypes = parseByteList(data.get("var.shootEnemies"));
            canJumpStates = parseByteList(data.get("var.charCanJump"));
            canFireStates = parseByteList(data.get("var.charCanFire"));
            itemImageIndex = parseByteList(data.get("var.itemImages"));
            statsShown = parseByteList(data.get("var.showStats"));
            statInit = parseByteList(data.get("var.stat_ini"));
            statMax = parseByteList(data.get("var.stat_max"));
            statInc = parseByteList(data.get("var.stat_inc"));
        } catch (Exception ex) {
            System.out.println("Invalid game properties: " + ex.getMessage());
            return false;
        }

        // Clear memory
        data.entries.clear();
        // The parsed values live in fields, so the bundle is released.
        data = null;
        System.gc();

        return true;
    }

    /**
     * Reads the stage bundle for sizes, start point and tile and layout lists, then the stage
     * binary with both tile layers; errors are printed or skipped.
     */
    public void loadMap(int level) {
        // Open resources
        try {
            map = new TextBundle("m" + (level + 1) + ".txt");
        } catch (Exception ex) {
            System.out.println("m" + level + ".txt not found");
        }

        // Retrieve map info
        final String mS = "map.";
        try {
            mapTilesX = Integer.parseInt(map.get(mS + "tilesX"));
            mapTilesY = Integer.parseInt(map.get(mS + "tilesY"));
            mapCharOffY = Integer.parseInt(map.get(mS + "mapCharOffY"));
            startX = Integer.parseInt(map.get(mS + "charX")) * tileW;
            // Tile coordinates become pixels; the start y is raised half a tile above the given
            // row.
            startY = Integer.parseInt(map.get(mS + "charY")) * tileH - tileH / 2;
            startState = Byte.parseByte(map.get(mS + "charS"));
            iniKey = Byte.parseByte(map.get(mS + "iniKey"));
            vBlockTiles = parseByteList(map.get(mS + "vBlockTiles"));
            hBlockTiles = parseByteList(map.get(mS + "hBlockTiles"));
            killTiles = parseByteList(map.get(mS + "killTiles"));
            killRow = Integer.parseInt(map.get(mS + "killRow"));
            killState = Integer.parseInt(map.get(mS + "killState"));
            stairTiles = parseByteList(map.get(mS + "stairTiles"));
            itemLayout = parseByteList(map.get(mS + "items"));
            enemyLayout = parseByteList(map.get(mS + "enemies"));
            specialLayout = parseByteList(map.get(mS + "special"));
        } catch (Exception ex) {
            System.out.println("Invalid map format: " + ex.getMessage());
        }

        // Clear memory
        map.entries.clear();
        map = null;
        System.gc();
        InputStream mapStream;

        // Open map file and parse header
        try {
            mapStream = getClass().getResourceAsStream("/m" + (level + 1) + ".bin");
            DataInputStream dn = new DataInputStream(mapStream);
            // The binary starts with two header bytes that are not used here.
            dn.skip(1);
            dn.skip(1);

            // Allocate arrays
            tileFg = new byte[mapTilesY][mapTilesX];
            tileBg = new byte[mapTilesY][mapTilesX];

            // Read map data
            for (int i = 0; i < mapTilesY; i++) {
                // Rows alternate: a foreground row of mapTilesX bytes, then the background row for
                // the same y.
                dn.readFully(tileFg[i]);
                dn.readFully(tileBg[i]);
            }
            dn.close();
        } catch (Exception ex) {
            // Skip errors
        }
    }

    /**
     * Resets a stage for start or respawn: places the player and enemies, copies items, triggers
     * and stats from their templates, sets lives and jumps the camera to the player.
     */
    public void initStage(int mapIndex) {
        // Free old memory
        try {
            stats = null;
            triggers = null;
            itemStates = null;
            enemyData = null;
            if (projectiles != null) {
                projectiles.removeAllElements();
                projectiles = null;
            }

            System.gc();

            // Init pointer
            actorX[0] = startX;
            actorY[0] = startY;
            actorState[0] = startState;
            actorStamp[0] = 0;
            actorVelX[0] = 0;
            actorVelY[0] = 0;

            // Init enemies
            enemyData = copyBytes(enemyLayout);
            for (int n = 0; n < enemyData.length / 6; n++) {
                // Enemies start facing right in state 3 at their tile column, with feet on the
                // bottom edge of their start row.
                actorX[n + 1] = enemyData[n * 6 + 4] * tileW;
                actorState[n + 1] = 3;
                actorY[n + 1] = enemyData[n * 6 + 5] * tileH
                        - actorHeight(n + 1) / 2 + tileH;
            }

            // Init arrays
            projectiles = new Vector(2, 2);
            itemStates = copyBytes(itemLayout);
            triggers = copyBytes(specialLayout);
            stats = copyBytes(statInit);
            // Lives come from the lives field, not from statInit.
            stats[10] = lives;

            // iniKey
            if (iniKey > 0) {
                // The stat named by iniKey gets one extra point, which allows a stage to begin
                // with a key already held.
                stats[iniKey]++;
            }

            // Speed 100 puts the camera on its target at once instead of easing from the last
            // stage.
            scrollCamera(100);
            // Negative values tell drawPlayfield that this is the first frame of a stage.
            prevFirstTileX = -10;
            prevFirstTileY = -10;
        } catch (Exception ex) {
            System.out.println("ex initStage");
        }
    }

    /**
     * Fresh copy so the working arrays can change while the templates stay intact for the next
     * start.
     */
    public byte[] copyBytes(byte[] src) {
        byte[] result = new byte[src.length];
        System.arraycopy(src, 0, result, 0, src.length);
        return result;
    }

    /**
     * Parses numbers separated by commas or spaces into a byte array: "3, 5,12" gives {3, 5, 12}.
     * Up to 512 values are held; a value above 127 wraps, so 200 becomes -56.
     */
    public byte[] parseByteList(String data) {
        int len = 0;
        byte[] values = new byte[512];
        int i = 0;
        while (i < data.length()) {
            // Skip separators
            while (data.charAt(i) == ',' || data.charAt(i) == ' ') {
                i++;
            }

            // Parse the next number
            values[len] = (byte) (parseNumberAt(data, i));
            // parseNumberAt found the number; the loop below moves i past it to the next
            // separator.
            len++;

            // Skip to the end of the number
            while (i < data.length() && data.charAt(i) != ',' && data.charAt(i) != ' ') {
                i++;
            }
        }

        byte[] result = new byte[len];
        System.arraycopy(values, 0, result, 0, len);

        // Clear memory
        values = null;
        System.gc();

        return result;
    }

    /**
     * Skips characters that are not digits, including a minus sign, then reads the run of digits
     * there.
     */
    public int parseNumberAt(String source, int index) {
        StringBuffer sb = new StringBuffer(3);

        // Skip non numbers
        while (source.charAt(index) < '0' || source.charAt(index) > '9') {
            index++;
        }

        // Append digits
        while (index < source.length() && source.charAt(index) >= '0' && source.charAt(index) <= '9') {
            sb.append(source.charAt(index++));
        }

        // Return number
        return Integer.parseInt(sb.toString());
    }

    /**
     * Reads a whole resource into memory in 1 KB chunks, as the Sound constructor needs a byte
     * array.
     */
    private byte[] readResourceBytes(String file) throws IOException {
        InputStream in = getClass().getResourceAsStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int bufSize = 1024;
        byte[] buf = new byte[bufSize];
        int n = -1;

        do {
            n = in.read(buf);
            if (n != -1) {
                out.write(buf, 0, n);
            }
        } while (n != -1);

        in.close();
        return out.toByteArray();
    }

    /**
     * Draws the current mode into the back buffer and flushes it to the display.
     */
    public void drawScreen() {
        switch (state) {
            case 0:
                drawBackground(loadProgress);
                // Past step 140 the logo and menu rows appear one by one above the loading
                // backdrop.
                if (loadProgress > 140) {
                    if (loadProgress > 160) {
                        loadProgress = 160;
                    }
                    // Draw logo
                    drawImageSafe(backBuffer, uiImages[3], screenW / 2, menuY + 2, Graphics.HCENTER | Graphics.TOP);

                    final int barSize = 5;
                    // Rows revealed grow with the bar: step 152 gives (12 * 5) / 20 = 3 rows.
                    int n = ((loadProgress - 140) * barSize) / 20;
                    if (n > 5) {
                        n = 5;
                    }
                    final int r = (loadProgress - 140) % 4;
                    for (int i = 0; i < n; i++) {
                        // The newest row shows as white stripes on two of every four steps.
                        if (i == n - 1 && r * 2 < 4) {
                            // Animating load bar
                            backBuffer.setColor(colorWhite);
                            backBuffer.fillRect(1, menuY + 4 + i * rowHeight, screenW - 2, 1);
                            backBuffer.fillRect(1, menuY + 7 + i * rowHeight, screenW - 2, 3);
                        } else {
                            // Draw load bar
                            backBuffer.setColor(0);
                            backBuffer.fillRect(1, menuY + 1 + i * rowHeight, screenW - 2, rowHeight - 4);
                            backBuffer.setColor(colorDarkRed);
                            backBuffer.drawRect(0, menuY + i * rowHeight, screenW, rowHeight - 3);
                            backBuffer.setColor(colorWhite);
                            // The sound row joins its label with the on or off suffix from
                            // menuText 5 or 6.
                            drawText(backBuffer, ((i == 1)
                                            ? menuText[i] + " " + menuText[5 + ((soundOn) ? 0 : 1)]
                                            : menuText[i]),
                                    screenW / 2, menuY + 2 + i * rowHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
                // Pause
                waitFrame(70);
                break;

            case 1:
            case 4:
            case 51:
                // The continue menu sits half a row lower; the pause menu is centred.
                int menuTop = menuY;
                if (state == 4) {
                    menuTop += rowHeight / 2;
                }

                // Center menu
                if (state == 51) {
                    // A 208-pixel screen puts the two pause rows at (208 - 34) / 2 = 87.
                    menuTop = (screenH - 2 * rowHeight) / 2;
                }

                // Draw backdrop
                if (state != 51) {
                    // The pause menu draws over the frozen play frame, so the backdrop is skipped.
                    syncRedraw();
                }

                // Draw menu rows
                for (int n = 0; n < menuItemCount(state); n++) {
                    // The chosen row is bright red while fire is held and dark red otherwise;
                    // other rows are black.
                    backBuffer.setColor((n == menuIndex) ? ((isKeyDown(20)) ? colorSelected : colorSelectedDim) : 0);
                    backBuffer.fillRect(1, menuTop + 1 + n * rowHeight, screenW - 2, rowHeight - 4);
                    backBuffer.setColor(colorDarkRed);
                    backBuffer.drawRect(0, menuTop + n * rowHeight, screenW, rowHeight - 3);

                    // Draw items
                    backBuffer.setColor(colorWhite);
                    if (state == 1) {
                        drawText(backBuffer, ((n == 1)
                                        ? menuText[n] + " " + menuText[5 + ((soundOn) ? 0 : 1)]
                                        : menuText[n]),
                                screenW / 2, menuTop + 2 + n * rowHeight, Graphics.HCENTER | Graphics.TOP);
                    } else if (state == 4) {
                        // Continue labels start at menuText 7, pause labels at 10.
                        drawText(backBuffer,
                                menuText[(n + 7)],
                                screenW / 2,
                                menuTop + 2 + n * rowHeight,
                                Graphics.HCENTER | Graphics.TOP
                        );
                    } else {
                        drawText(backBuffer,
                                menuText[(n + 10)],
                                screenW / 2,
                                menuTop + 2 + n * rowHeight,
                                Graphics.HCENTER | Graphics.TOP
                        );
                    }
                }
                break;

            case 2:
                syncRedraw();

                // Draw hiscores in 2 columns
                final int colW = 45;
                // Shows places 1 to 5 for 30 frames and 6 to 10 for the next 30.
                final int firstPlace = (frameCounter % 60 < 30) ? 0 : 5;
                // Spaces the two 45-pixel columns evenly across the width.
                final int ofsX = (screenW - 2 * colW) / 3;
                for (int i = 0; i < 5; i++) {
                    drawText(backBuffer, nicks[(i + firstPlace)], ofsX, menuY + i * 13, Graphics.TOP | Graphics.LEFT);
                    drawText(backBuffer, scores[(i + firstPlace)], screenW - ofsX, menuY + i * 13, Graphics.TOP | Graphics.RIGHT);
                }
                break;

            case 3:
                syncRedraw();

                final int lineH = 14;
                final int boxHeight = lineH * 7;
                // A seven-line window 98 pixels tall, ending 16 pixels above the screen bottom.
                final int boxY = screenH - boxHeight - 16;

                // Draw text lines
                for (int n = 0; n < 7; n++) {
                    if (dialogScroll + n < dialogLines.length) {
                        backBuffer.setColor(colorWhite);
                        drawText(
                                backBuffer,
                                dialogLines[dialogScroll + n],
                                screenW / 2,
                                boxY + 8 + n * lineH,
                                Graphics.TOP | Graphics.HCENTER
                        );
                    }
                }

                // Scroll arrows
                backBuffer.drawLine(screenW / 2 - 2, boxY + 2 - 2, screenW / 2 + 3, boxY + 2 - 2);
                // Three shrinking lines draw a small up arrow above the text and a down arrow
                // below it.
                backBuffer.drawLine(screenW / 2 - 1, boxY + 2 - 3, screenW / 2 + 2, boxY + 2 - 3);
                backBuffer.drawLine(screenW / 2, boxY + 2 - 4, screenW / 2 + 1, boxY + 2 - 4);
                backBuffer.drawLine(screenW / 2 - 2, boxY + boxHeight + 11, screenW / 2 + 3, boxY + boxHeight + 11);
                backBuffer.drawLine(screenW / 2 - 1, boxY + boxHeight + 12, screenW / 2 + 2, boxY + boxHeight + 12);
                backBuffer.drawLine(screenW / 2, boxY + boxHeight + 13, screenW / 2 + 1, boxY + boxHeight + 13);
                break;

            case 5:
                drawBackground(lastDrawFrame);
                break;

            case 6:
                drawBackground(lastDrawFrame);
                // Shows the stage name from the stage list while mode 6 loads.
                drawTextBox(backBuffer, text.get("game.load") + " " + text.getList("stage")[stage] + "..", screenW / 16, loadY, -1);
                break;

            case 7:
                drawBackground(lastDrawFrame);

                // The two figures stand either side of the centre, a twelfth of the screen plus
                // one image width away.
                final int offx = screenW / 12 + uiImages[5].getWidth();
                final int offy = screenH * 11 / 12 - uiImages[5].getHeight();

                // Draw pointers
                drawImageSafe(backBuffer, uiImages[5], screenW / 2 - offx, offy, Graphics.HCENTER | Graphics.TOP);
                drawImageSafe(backBuffer, uiImages[6], screenW / 2 + offx, offy, Graphics.HCENTER | Graphics.TOP);

                // Draw dialog box
                final String intro = text.getList("intro" + (stage + 1))[introLineIndex];
                // The wrap width matches drawTextBox's, screenW - 2 * (screenW / 16) - screenW /
                // 10, so the line count fits the drawn box.
                final int lines = wrapText(intro, screenW - 2 * screenW / 16 - screenW / 10).length;
                // The box sits above the figures; even lines point at the left figure and odd
                // lines at the right.
                drawTextBox(backBuffer, intro, screenW / 16, offy - 12 - (lines * 12 + 8), introLineIndex % 2);
                break;

            case 8:
                // Mode 8 wipes the screen to black before the next mode.
                playWipe(backBuffer);
                break;

            case 9:
                syncRedraw();
                final int baseY = menuY;
                // Centres a grid of 8 letters on 14-pixel columns.
                final int baseX = (screenW - 16 * 7) / 2;

                // Draw characters
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 8; x++) {
                        // The last two of the 28 positions are drawn as text commands below the
                        // grid.
                        if (y * 8 + x >= "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 2) {
                            continue;
                        }

                        drawText(backBuffer,
                                "" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".charAt(y * 8 + x),
                                baseX + 14 * x + 4,
                                baseY + 14 * y,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }

                // Draw commands
                drawText(backBuffer,
                        text.get("hiscore.delete"),
                        baseX,
                        baseY + 4 + 14 * 4,
                        Graphics.TOP | Graphics.LEFT);
                drawText(backBuffer,
                        text.get("hiscore.done"),
                        baseX,
                        baseY + 4 + 14 * 5,
                        Graphics.TOP | Graphics.LEFT);

                // Draw cursor
                backBuffer.setColor(255, 100, 100);
                if (nameCursor < "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 2) {
                    // The cursor frames the letter cell at column nameCursor % 8 and row
                    // nameCursor / 8, or one of the two commands.
                    backBuffer.drawRect(
                            baseX + 5 + 14 * (nameCursor % 8) - 6,
                            baseY + 14 * (nameCursor / 8) - 2, 11, 10);
                } else if (nameCursor == "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 2) {
                    backBuffer.drawRect(
                            baseX,
                            baseY + 4 + 14 * 4,
                            textWidth(text.get("hiscore.delete")) + 2, 10);
                } else if (nameCursor == "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%".length() - 1) {
                    backBuffer.drawRect(
                            baseX,
                            baseY + 4 + 14 * 5,
                            textWidth(text.get("hiscore.done")) + 2, 10);
                }

                // The typed name is drawn below the grid.
                drawText(backBuffer,
                        nameEntry,
                        baseX + 14 * 8 - 56,
                        baseY + 42,
                        Graphics.TOP | Graphics.LEFT);
                break;

            case 50:
                drawPlayfield();
                break;

            default:
                break;
        }

        // Every drawScreen ends with a flush, so callers see the frame at once.
        flush();
    }

    /**
     * Blacks out the screen in ten passes, each drawing every tenth line, with 40 ms per pass,
     * blocking the game thread for about 400 ms.
     */
    public void playWipe(Graphics g) {
        g.setColor(0);
        // The order 0, 3, 6, 9, 1, 4, 7, 2, 5, 8 spreads the lines so the fade looks even.
        final int[] offsets = {0, 3, 6, 9, 1, 4, 7, 2, 5, 8};
        for (int off = 0; off < 10; off++) {
            for (int y = 0; y < screenH; y += 10) {
                g.drawLine(0, y + offsets[off], screenW, y + offsets[off]);
            }
            flush();
            try {
                Thread.sleep(40);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Redraws the backdrop when frameCounter / 14 differs from lastDrawFrame, then stores
     * frameCounter * 14 as lastDrawFrame and uses it as the seed.
     */
    public void syncRedraw() {
        if (frameCounter / 14 != lastDrawFrame) {
            lastDrawFrame = frameCounter * 14;
            drawBackground(lastDrawFrame);
        }
    }

    /**
     * Draws the menu backdrop: a filled screen with a red border, the logo, the loading text and
     * falling stars. It does nothing until intro images are loaded.
     */
    public void drawBackground(int seed) {
        if (uiImages == null || uiImages[0] == null) {
            return;
        }
        int color = 0;
        // During loading the background flashes white on steps 105, 112, 119, 126 and 133, the
        // multiples of 7 between 99 and 139.
        if (seed > 98 && seed < 140 && (seed % 7 == 0)) {
            color = colorWhite;
        }

        backBuffer.setColor(color);
        backBuffer.fillRect(0, 0, screenW, screenH);

        // Draw borders
        backBuffer.setColor(colorRed);
        backBuffer.drawRect(0, 0, screenW - 1, screenH - 1);

        // Stage start, load and intro show the large logo centred higher instead of the top logo.
        if (state == 5 || state == 7 || state == 6) {
            // Center big logo
            drawImageSafe(backBuffer, uiImages[1], screenW / 2, 2 * screenH / 5, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // Draw logo
            drawImageSafe(backBuffer, uiImages[(color == 0) ? 1 : 2],
                    screenW / 2, logoY, Graphics.HCENTER | Graphics.TOP);

            // The loading text shows only before step 140; wide screens add dots.
            if (state == 0 && useFontImage && seed < 140) {
                final String s = text.get("game.loading") + ((screenW > 140) ? "..." : "");
                drawText(backBuffer, s, screenW / 2, (menuY + screenH - 9) / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // Draw stars
        for (int n = 0; n < starX.length; n++) {
            if (starX[n] == 0) {
                // A free star gets a random x from -5 to screenW + 4 and a y above the top edge,
                // so it drifts in from above.
                starX[n] = (short) (Math.abs(rng.nextInt() % (screenW + 10)) - 5);
                starY[n] = (short) (Math.abs(rng.nextInt() % screenH) - screenH - uiImages[0].getHeight());
            }

            // Stars fall two pixels per call and are freed once below the screen.
            starY[n] += 2;
            drawImageSafe(
                    backBuffer,
                    uiImages[0],
                    starX[n], starY[n],
                    Graphics.TOP | Graphics.LEFT);

            // Wrap star to top
            if (starY[n] > screenH) {
                starX[n] = 0;
            }
        }
    }

    /*basic map screen update routine*/
    public void drawPlayfield() {
        // Draws the visible tiles for the camera, then the HUD strip below them; actors are added
        // later by paint.
        drawPass = 0;

        // Visible tile range
        firstTileX = -camX / tileW;
        firstTileY = -camY / tileH;

        // E.g. camX -100, playW 176 and tileW 16 give (100 + 176) / 16 + 1 = 18 plus the margin.
        lastTileX = (-camX + playW) / tileW + 1 + tileMarginX;
        lastTileY = (-camY + playH) / tileH + 1 + tileMarginY;

        if (firstTileX < 0) firstTileX = 0;
        if (firstTileY < 0) firstTileY = 0;

        if (lastTileX > mapTilesX - 1) lastTileX = mapTilesX - 1;
        if (lastTileY > mapTilesY - 1) lastTileY = mapTilesY - 1;

        // On the first frame of a stage the map is drawn one extra time before the first visible
        // tiles are recorded.
        if (prevFirstTileX < 0) {
            // First frame after stage start, store old tile positions
            drawTileMap(backBuffer, camX, camY);

            prevFirstTileX = firstTileX;
            prevFirstTileY = firstTileY;
        }

        drawTileMap(backBuffer, camX, camY);

        // Check for HUD image
        if (hudImage == null) {
            // Created once at the screen width and HUD height, then reused.
            hudImage = Image.createImage(screenW, hudH);
        }

        // Update HUD sometimes
        if (frameCounter % 4 == 1) {
            // The HUD is redrawn on every fourth frame only; other frames reuse the image.
            drawHud(hudImage.getGraphics(), 0, 0);
        }

        // Draw HUD image
        drawImageSafe(backBuffer, hudImage, 0, screenH - hudH, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws items, actors and bullets at map position plus camera; paint calls it on the display
     * graphics in play mode, and drawBox and showPause call it into the back buffer.
     */
    public void drawActors(Graphics g) {
        if (!drawWorld) {
            return;
        }

        // Draw items
        for (int n = 0; n < itemStates.length; n += 3) {
            // Clip to view
            if (itemStates[n + 0] < firstTileX - 1
                    || itemStates[n + 0] > lastTileX + 1
                    || itemStates[n + 1] < firstTileY - 1
                    || itemStates[n + 1] > lastTileY + 1) {
                continue;
            } else if (itemStates[n + 2] == -1) {
                continue;
            }

            final byte imageIndex = itemImageIndex[itemStates[n + 2]];

            // Check image and clip
            if (imageIndex == 0 || imageIndex > spriteImages.length) {
                // Image slot 0 is the bullet, so item types mapped to 0 are not drawn.
                continue;
            }

            // Draw item
            drawImageSafe(
                    g,
                    spriteImages[imageIndex],
                    itemStates[n + 0] * tileW
                            - spriteImages[imageIndex].getWidth() / 2
                            + camX,
                    itemStates[n + 1] * tileH
                            + mapCharOffY
                            + camY,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Draw enemies
        for (int i = 0; i < 1 + enemyData.length / 6; i++) {
            // Slot 0 uses the player's sprite set and charImageIndex; enemies use their set from
            // enemyData and enemyImageIndex.
            final byte typeIndex = (i == 0) ? 0 : enemyData[(i - 1) * 6 + 1];
            final byte spriteIndex = (i == 0) ? charImageIndex[actorState[0]] : enemyImageIndex[actorState[i]];

            // Draw shadow for plants
            if (i > 0 && spriteIndex == 4) {
                // An enemy whose frame index is 4 is drawn with shared sprite 17 instead of its
                // set.
                drawImageSafe(
                        g,
                        spriteImages[17],
                        actorX[i]
                                - spriteImages[17].getWidth() / 2
                                + camX,
                        actorY[i]
                                + camY + 3,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageSafe(
                        g,
                        charSprites[typeIndex][spriteIndex],
                        actorX[i]
                                - charSprites[typeIndex][spriteIndex].getWidth() / 2
                                + camX,
                        actorY[i]
                                - charSprites[typeIndex][spriteIndex].getHeight() / 2
                                + mapCharOffY
                                + camY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // Draw bullets
        for (int i = 0; i < projectiles.size(); i++) {
            final short[] b = (short[]) projectiles.elementAt(i);

            // Non-negative life draws the flying bullet; negative life draws the hit image.
            if (b[2] >= 0) {
                // Flying
                drawImageSafe(
                        g,
                        spriteImages[0],
                        b[3] - spriteImages[0].getWidth() / 2
                                + camX,
                        b[4]
                                + camY,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Hit
                drawImageSafe(
                        g,
                        spriteImages[1],
                        b[3] - spriteImages[0].getWidth() / 2
                                + camX,
                        b[4]
                                + camY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Fills the status bar and draws one of two views: stat icons with values and held keys, or
     * time and score.
     */
    public void drawHud(Graphics g, int x, int y) {
        int iconX, iconY;

        // Icons start at (screenW - 100) / 10 across and (screenH - 64) / 30 - 1 down: 7 and 3 on
        // a 176 by 208 screen.
        iconX = x + (screenW - 100) / 10;
        iconY = y + (screenH - 64) / 30 - 1;

        // Set gap in symbols between icon & digits
        final int symsGap = 3;

        // Base width of stats pictures
        final int width = spriteImages[itemImageIndex[0]].getWidth();

        // Fill background
        g.setColor(colorHudFill);
        g.fillRect(x, y, screenW, hudH);
        g.setColor(colorDarkRed);
        g.drawRect(x, y, screenW - 1, hudH - 1);

        // Even blinkCounter shows the stats view, but only while more than three time units are
        // left; otherwise time and score show.
        if (blinkCounter % 2 == 0 && stats[5] > 3) {
            for (int n = 0; n < statsShown.length; n++) {
                // Draw icon
                drawImageSafe(g, spriteImages[itemImageIndex[statsShown[n]]],
                        iconX, iconY, Graphics.TOP | Graphics.LEFT);

                // Draw stat value
                iconX += width + symsGap;
                drawText(g, "" + stats[statsShown[n]], iconX, iconY + 2, Graphics.TOP | Graphics.LEFT);
                iconX += textWidth("" + stats[statsShown[n]]) + symsGap * 2;
            }
            // Held keys, stats 6 to 9, follow the stats as icons without numbers.
            for (int n = 6; n <= 9; n++) {
                // Draw for collected keys
                if (stats[n] <= 0) {
                    continue;
                }

                // Draw key icon
                drawImageSafe(g, spriteImages[itemImageIndex[n]], iconX, iconY, Graphics.TOP | Graphics.LEFT);
                iconX += width + symsGap;
            }
        } else {
            // Time
            drawImageSafe(g, spriteImages[itemImageIndex[5]], iconX, iconY, Graphics.TOP | Graphics.LEFT);
            iconX += width + symsGap;
            drawText(g, "" + stats[5], iconX, iconY + 2, Graphics.TOP | Graphics.LEFT);
            iconX += textWidth("" + stats[5]) + symsGap * 3;

            // Score
            drawText(g, ((screenW > 160) ? text.get("game.score") : "S") + ":" + score,
                    iconX, iconY + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* update part of offscreen buffer */
    public void drawTileMap(Graphics g, int tileOffsetX, int tileOffsetY) {
        // Clears the visible tile area to black, then draws each tile in it at its pixel position
        // plus the offset.
        g.setColor(0);
        g.fillRect(firstTileX * tileW + tileOffsetX, firstTileY * tileH + tileOffsetY, tileW * (lastTileX - firstTileX + 1), tileH * (lastTileY - firstTileY + 1));

        for (int col = firstTileX; col <= lastTileX; col++) {
            for (int row = firstTileY; row <= lastTileY; row++) {
                drawTile(g, col, row, col * tileW + tileOffsetX, row * tileH + tileOffsetY);
            }
        }
    }

    /**
     * Draws one cell; cells past the layer sizes are skipped, as is a cell where either layer's id
     * has no image.
     */
    public void drawTile(Graphics g, int col, int row, int tilePosX, int tilePosY) {
        // Check map size
        if (row >= tileFg.length)
            return;
        if (col >= tileFg[row].length)
            return;

        // Check misformatted maps
        if (tileImages[tileFg[row][col]] == null)
            return;
        if (tileImages[tileBg[row][col]] == null)
            return;

        // Draw foreground
        if (tileFg[row][col] != 0) {
            // Id 0 is empty and draws nothing; the background layer is drawn after the foreground,
            // so it lands on top.
            drawImageSafe(g, tileImages[tileFg[row][col]], tilePosX, tilePosY, Graphics.TOP | Graphics.LEFT);
        }

        // Draw background
        if (tileBg[row][col] != 0) {
            drawImageSafe(g, tileImages[tileBg[row][col]], tilePosX, tilePosY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * This blocks the game thread for millis milliseconds with the message on screen. Nothing is
     * updated or animated during that time.
     */
    public void drawBox(Graphics g, String s, int millis) {
        // The box's left edge is (screenW - 94) / 3: 27 on a 176-pixel screen.
        final int boxX = (screenW - 47 * 2) / 3;

        // Make sure original map is displayed during the pause
        drawActors(g);

        // Actors were just drawn into the buffer, so paint must not redraw them over the box.
        drawWorld = false;
        drawTextBox(g, s, boxX, (playH - 40) / 3, -1);
        flush();
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
        // Keys pressed during the wait are dropped.
        clearKeys();
        drawWorld = true;
    }

    /**
     * pointer picks the speech pointer under the box: 0 at a third of the width, 1 at two thirds,
     * any other value none. The intro alternates between them by line.
     */
    public void drawTextBox(Graphics g, String s, int x, int y, int pointer) {
        final int boxW = screenW - 2 * x;
        // Text wraps a tenth of the screen narrower than the box to leave padding.
        String[] lines = wrapText(s, boxW - screenW / 10);

        final int lh = 12;
        // Twelve pixels per line plus eight: three lines give a 44-pixel box.
        final int boxHeight = lines.length * lh + 8;

        g.setColor(colorWhite);

        // Two overlapping white rectangles make a cross shape whose corners the corner images then
        // round off.
        g.fillRect(x - 2, y + 4, boxW + 4, boxHeight - 8);
        g.fillRect(x + 4, y - 2, boxW - 8, boxHeight + 4);

        g.setColor(0);
        g.drawRect(x, y, boxW, boxHeight);
        final int bd = 2;
        drawImageSafe(g, spriteImages[2], x - bd, y - bd, Graphics.TOP | Graphics.LEFT);
        drawImageSafe(g, spriteImages[3], x + boxW + bd - 1, y - bd, Graphics.TOP | Graphics.RIGHT);
        drawImageSafe(g, spriteImages[5], x - bd, y + boxHeight + bd - 1, Graphics.BOTTOM | Graphics.LEFT);
        drawImageSafe(g, spriteImages[4], x + boxW + bd - 1, y + boxHeight + bd - 1, Graphics.BOTTOM | Graphics.RIGHT);

        if (pointer == 0) {
            drawImageSafe(g, spriteImages[6], x + boxW / 3, y + boxHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (pointer == 1) {
            drawImageSafe(g, spriteImages[7], x + boxW * 2 / 3, y + boxHeight, Graphics.TOP | Graphics.HCENTER);
        }

        for (int n = 0; n < lines.length; n++) {
            drawText(g, lines[n], x + 8, y + 6 + n * lh, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads /sid.ott as a tone sequence; on failure the slot stays null and playing it later only
     * prints an error.
     */
    public void loadSound(int sid) {
        try {
            sounds[sid] = new Sound(readResourceBytes("/" + sid + ".ott"), Sound.FORMAT_TONE);
            advanceLoad(1);
        } catch (Exception ex) {
            System.out.println("ex init #" + sid);
        }
    }

    /**
     * Loads all five slots in order; each loaded sound moves the loading bar.
     */
    public void loadAllSounds() {
        for (int n = 0; n < sounds.length; n++) {
            loadSound(n);
        }
    }

    /**
     * Stops each slot in turn; stopSound returns early when sound is off.
     */
    public void stopAllSounds() {
        for (int n = 0; n < sounds.length; n++) {
            stopSound(n);
        }
    }

    /**
     * Stops one tune; errors, e.g. an unloaded slot, are printed and ignored.
     */
    public void stopSound(int id) {
        if (!soundOn) {
            return;
        }

        try {
            sounds[id].stop();
        } catch (Exception ex) {
            System.out.println("ex stop sound");
        }
    }

    /**
     * Plays one tune at a time: everything is stopped first, and currentSound records the last one
     * started.
     */
    public void playSound(int id, boolean loop) {
        if (!soundOn) {
            return;
        }

        stopAllSounds();

        try {
            if (loop) {
                // A loop count of 0 is passed for looping tunes and 1 for single plays.
                sounds[id].play(0);
            } else {
                sounds[id].play(1);
            }
            currentSound = id;
        } catch (Exception ex) {
            System.out.println("ex playing #" + id);
            ex.printStackTrace();
        }
    }

    /**
     * Vibrates with a level of 50 for the given milliseconds; devices without support throw, which
     * is ignored.
     */
    public void vibrate(int duration) {
        try {
            DeviceControl.startVibra(50, duration);
        } catch (Exception ex) {
        }
    }

    /**
     * Bitmap text width: each character takes 9 plus charSpacing pixels, and a single trailing
     * space is not counted.
     */
    public int textWidth(String s) {
        int len = s.length();
        if (len > 1 && s.charAt(len - 1) == ' ')
            --len;
        return len * (9 + charSpacing);
    }

    /**
     * Draws text glyph by glyph from the font sheet, clipping each glyph to its cell and restoring
     * the caller's clip afterwards.
     */
    public void drawBitmapText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0)
            x -= textWidth(s) / 2;
        if ((anchor & Graphics.RIGHT) != 0)
            x -= textWidth(s);

        char[] cs = s.toCharArray();
        for (int n = 0; n < cs.length; n++) {
            // Starting char pos
            int fontIndex = 0;

            // Find position
            while ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.!?:/*#& <%".charAt(fontIndex) != cs[n]) {
                // Linear search through the charset; an unknown character ends at charsetLength.
                fontIndex++;
                if (fontIndex == charsetLength) {
                    break;
                }
            }

            // Set char width
            int charW = 5;

            // Increase for normal chars
            if (fontIndex < charsetLength) {
                // Known glyphs take 9 pixels, unknown ones a 5-pixel gap.
                charW += 4;
            }

            // Drawing clip
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            // Correct a fixed clip height
            if (clipH == 144) {
                clipH = 208;
            }

            // The glyph clip is intersected with the current clip so glyphs never draw outside the
            // caller's area.
            int nx = x;
            int ny = y;
            int nw = x + charW;
            int nh = y + 9;

            if (nx < clipX) nx = clipX;
            if (ny < clipY) ny = clipY;
            if (nw > clipX + clipW) nw = clipX + clipW;
            if (nh > clipY + clipH) nh = clipY + clipH;

            // Check clip bounds
            g.setClip(nx, ny, nw - nx, nh - ny);

            // Draw char
            if (fontIndex < charsetLength) {
                // The sheet has 13 glyphs per 9-pixel row; 'O' at index 14 is column 1, row 1, so
                // the sheet is drawn 9 pixels left and up.
                g.drawImage(fontImage, x - 9 * (fontIndex % 13), y - 9 * (fontIndex / 13), Graphics.TOP | Graphics.LEFT);
            }

            // Move coords
            x += charW + charSpacing;

            // Clear clip rectangle
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Splits text into lines that fit width, breaking at the two-character backslash-n sequence
     * and moving a word cut at the edge to the next line.
     */
    public String[] wrapText(String text, int width) {
        // Short text skips wrapping: a width of 150 returns strings shorter than 8 characters as
        // one line.
        if (text.length() < width / 20 + 1) {
            return new String[]{text};
        }

        int from = 0;
        final int to = text.length() - 1;

        Vector v = new Vector(10);

        while (from <= to) {
            StringBuffer line = new StringBuffer();
            int paragraphWidth = 0;
            int lastSpace = 0;
            char cc = 0;

            do {
                cc = text.charAt(from);

                // Check current char width
                if (useFontImage) {
                    // With the bitmap font every character has the same width; otherwise the
                    // device font measures it.
                    paragraphWidth += 9 + charSpacing;
                } else {
                    paragraphWidth += backBuffer.getFont().stringWidth("" + cc);
                }

                // Check for line breaker
                if (cc == '\\' && text.charAt(from + 1) == 'n') {
                    // A backslash-n ends the line and is consumed without being copied.
                    cc = ' ';
                    from += 2;
                    break;
                }

                if (paragraphWidth >= width) {
                    // Word wrap needed
                    break;
                }

                // Remember last space occurance
                if (cc == ' ') {
                    lastSpace = line.length();
                }

                // Next char
                line.append(cc);
                from++;
            } while (from <= to);

            // Get current line
            String s = line.toString();

            // Word wrap - move text back to last full word
            if (from <= to && cc != ' ' && text.charAt(from - 1) != ' ' && lastSpace > 0) {
                // With width 50 and 10-pixel glyphs, "AB CD" stops at D with line "AB C"; the line
                // is cut to "AB " and from steps back to C.
                s = s.substring(0, lastSpace + 1);
                from = from - (line.length() - lastSpace - 1);
            }

            // Remove first space - to fix dialog padding
            if (s.length() > 0 && s.charAt(0) == ' ') {
                // A leading space from the wrap is dropped so lines start flush with the box.
                v.addElement(s.substring(1, s.length()));
            } else {
                v.addElement(s);
            }
        }

        String[] result = new String[v.size()];
        v.copyInto(result);

        return result;
    }

    /**
     * Skips null images, which failed or skipped loads leave in the image arrays.
     */
    public void drawImageSafe(Graphics g, Image i, int x, int y, int anchor) {
        if (i == null) {
            return;
        }
        g.drawImage(i, x, y, anchor);
    }

    /**
     * The bitmap font has only upper-case glyphs, so text is upper-cased for it.
     */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        boolean useFont = useFontImage && fontImage != null;

        if (useFont) {
            drawBitmapText(g, s.toUpperCase(), x, y, anchor);
        } else {
            g.drawString(s, x, y, anchor);
        }
    }

    /**
     * Tests bit n of keyState; the extra checks below map other keys onto the directions and fire.
     */
    public boolean isKeyDown(int n) {
        if ((1 << n & keyState) != 0) {
            return true;
        }

        // Number keys and soft keys also act as directions and fire
        if (n == 20
                && ((0x20 & keyState) != 0)) return true;
        // Fire also answers to key code -6 at bit 21 and -7 at bit 22, besides key 5 above.
        if (n == 20
                && ((0x200000 & keyState) != 0)) return true;
        if (n == 20
                && ((0x400000 & keyState) != 0)) return true;
        // Keys 2, 8, 4 and 6 double as up, down, left and right.
        if (n == 17
                && ((4 & keyState) != 0)) return true;
        if (n == 19
                && ((0x100 & keyState) != 0)) return true;
        if (n == 16
                && ((0x10 & keyState) != 0)) return true;
        if (n == 18
                && ((0x40 & keyState) != 0)) return true;
        return false;
    }

    /**
     * Packs channels as 0xRRGGBB, masking each to 8 bits: rgb(200, 0, 0) is 0xC80000.
     */
    public static int rgb(int r, int g, int b) {
        // Limit color component width to 255
        return ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
    }

    // Check save data, return true if no save
    public boolean isSaveMissing() {
        // Opens or creates the store and reports a missing save when it holds no records or any
        // step throws.
        try {
            // Open existing store
            saveStore = RecordStore.openRecordStore("xp", true);

            if (saveStore.getNumRecords() == 0) {
                // Empty record store
                saveStore.closeRecordStore();
                return true;
            }

            // Load from store
            saveStore.getRecord(1);
            saveStore.closeRecordStore();
            return false;
        } catch (Exception ex) {
            // Unable to find record store or list empty...
            try {
                if (saveStore != null) {
                    saveStore.closeRecordStore();
                }
            } catch (Exception ex2) {
            }
            return true;
        }
    }

    // Load save record
    public void loadSave() {
        // The buffer matches the 512-byte record that saveGame writes.
        byte[] buffer = new byte[512];

        try {
            // Open or reopen existing store and read data
            saveStore = RecordStore.openRecordStore("xp", true);
            // If the read fails the buffer stays zero-filled.
            saveStore.getRecord(1, buffer, 0);
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            // Make soft defaults
        }

        // Use loaded data
        soundOn = (buffer[0] == 1);
        stage = buffer[2];
        // Lives and stats[10] are set only while a stage is in memory; at start-up stats is null,
        // so lives keeps its field value.
        if (stats != null) {
            lives = buffer[3];
        }

        nicks = new String[10];
        scores = new String[10];

        // Apply pointer data when game is running
        if (stats != null) {
            stats[10] = buffer[3];
        }

        // Load hiscores
        int indexStart = 10;
        int indexEnd = 10;

        // Nicknames
        for (int i = 0; i < 10; i++) {
            // Each entry runs up to the next newline byte, 10; ten names come first, then ten
            // scores.
            while (buffer[indexEnd] != 10) {
                indexEnd++;
            }

            nicks[i] = new String(buffer, indexStart, indexEnd - indexStart);
            indexStart = (++indexEnd);
        }

        // Scores
        for (int i = 0; i < 10; i++) {
            while (buffer[indexEnd] != 10) {
                indexEnd++;
            }

            scores[i] = new String(buffer, indexStart, indexEnd - indexStart);
            indexStart = (++indexEnd);
        }

        // Release memory
        buffer = null;
        System.gc();
    }

    /**
     * The record is 512 bytes. Byte 0 is the sound flag, byte 2 the stage and byte 3 the lives.
     * From byte 10 come the ten names, then the ten scores, each ending in '\n'.
     */
    public void saveGame() {
        byte[] buffer = new byte[512];
        buffer[0] = (soundOn) ? (byte) 1 : (byte) 0;
        buffer[2] = (byte) stage;

        // During play the running count in stats[10] is what gets saved.
        if (stats != null) {
            lives = stats[10];
        } else {
            lives = 2;
        }
        buffer[3] = lives;

        // Store hiscores
        String nickLines = "";
        String scoreLines = "";

        // Build nicknames list
        for (int i = 0; i < 10; i++) {
            nickLines = nickLines + nicks[i] + "\n";
        }
        // Build scores list
        for (int i = 0; i < 10; i++) {
            scoreLines = scoreLines + scores[i] + "\n";
        }

        // Convert to chars and store
        byte[] table = (nickLines + scoreLines).getBytes();
        buffer[10] = (byte) (table.length);
        // The name and score lines fill the record from byte 10, cut to the 502 bytes left.
        System.arraycopy(table, 0, buffer, 10, Math.min(table.length, 502));
        table = null;

        try {
            // Reopen save
            RecordStore saveStore = RecordStore.openRecordStore("xp", true);

            // The first save adds record 1; later saves overwrite it.
            if (saveStore.getNumRecords() == 0) {
                // Create new record with data
                saveStore.addRecord(buffer, 0, buffer.length);
            } else {
                // Save current changes
                saveStore.setRecord(1, buffer, 0, buffer.length);
            }
            saveStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the back image to the screen and, in play mode, draws the actors on top, so actors
     * are not kept in the back buffer.
     */
    public void paint(Graphics g) {
        if (backImage == null) {
            return;
        }
        // Only repaints requested by flush draw; canPaint is false only during them.
        if (canPaint) {
            return;
        }
        g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (state == 50) {
            drawActors(g);
        }
    }

    /**
     * Clears canPaint, requests a repaint and waits for paint to finish with serviceRepaints
     * before setting it again.
     */
    public void flush() {
        canPaint = false;
        repaint();
        serviceRepaints();
        canPaint = true;
    }

    /**
     * Returns the live key bits; run copies them into keyState once per frame.
     */
    public final int readKeys() {
        return keyBits;
    }

    /**
     * Clears both the snapshot and the live bits, so a held key counts again only after a new
     * press.
     */
    public final void clearKeys() {
        keyState = 0;
        keyBits = 0;
    }

    /**
     * Creates the back image once at the screen size and returns a new Graphics for it on each
     * call.
     */
    public final Graphics getBackBuffer() {
        if (backImage == null) {
            backImage = Image.createImage(screenW, screenH);
        }
        return backImage.getGraphics();
    }

    /**
     * Clears the cheat so updateGame stops acting on it and the sequence must be entered again.
     */
    public void resetCheat() {
        cheatActive = false;
        cheatIndex = 0;
    }

    /**
     * Tracks the cheat sequence before recording the key, so a matching key still also works as
     * normal input.
     */
    public final void keyPressed(int keyCode) {
        // Check for cheat code
        if (!cheatActive && keyCode == cheatCode[cheatIndex]) {
            if (++cheatIndex == cheatCode.length) {
                // Activate
                cheatActive = true;
            }
        } else {
            cheatIndex = 0;
        }

        // The press is recorded in keyBits for the game loop to pick up.
        setKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    /**
     * Sets or clears the bit for a key: number keys, star, pound and codes -6 and -7 map directly,
     * and other codes are mapped through their game action.
     */
    private void setKey(int keyCode, boolean keyDown) {
        // Alphanumeric keyboard
        switch (keyCode) {
            case KEY_NUM0:
                if (keyDown) keyBits |= 1;
                else keyBits &= ~1;
                return;
            case KEY_NUM1:
                if (keyDown) keyBits |= 2;
                else keyBits &= ~2;
                return;
            case KEY_NUM2:
                if (keyDown) keyBits |= 4;
                else keyBits &= ~4;
                return;
            case KEY_NUM3:
                if (keyDown) keyBits |= 8;
                else keyBits &= ~8;
                return;
            case KEY_NUM4:
                if (keyDown) keyBits |= 0x10;
                else keyBits &= ~0x10;
                return;
            case KEY_NUM5:
                if (keyDown) keyBits |= 0x20;
                else keyBits &= ~0x20;
                return;
            case KEY_NUM6:
                if (keyDown) keyBits |= 0x40;
                else keyBits &= ~0x40;
                return;
            case KEY_NUM7:
                if (keyDown) keyBits |= 0x80;
                else keyBits &= ~0x80;
                return;
            case KEY_NUM8:
                if (keyDown) keyBits |= 0x100;
                else keyBits &= ~0x100;
                return;
            case KEY_NUM9:
                if (keyDown) keyBits |= 0x200;
                else keyBits &= ~0x200;
                return;
            case KEY_STAR:
                if (keyDown) keyBits |= 0x400;
                else keyBits &= ~0x400;
                return;
            case KEY_POUND:
                if (keyDown) keyBits |= 0x800;
                else keyBits &= ~0x800;
                return;
            // Codes -6 and -7 get bits 21 and 22, which updateGame reads as pause and isKeyDown
            // also treats as fire.
            case -6:
                if (keyDown) keyBits |= 0x200000;
                else keyBits &= ~0x200000;
                return;
            case -7:
                if (keyDown) keyBits |= 0x400000;
                else keyBits &= ~0x400000;
                return;
            default:
                break;
        }
        // Game Action
        int gameAction = 0;
        // getGameAction may throw for codes without an action; the action then stays 0 and no bit
        // changes.
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {

        }
        // Direction and fire actions get bits 16 to 20, matching the indexes isKeyDown is called
        // with.
        switch (gameAction) {
            case UP:
                if (keyDown) keyBits |= 0x20000;
                else keyBits &= ~0x20000;
                return;
            case DOWN:
                if (keyDown) keyBits |= 0x80000;
                else keyBits &= ~0x80000;
                return;
            case LEFT:
                if (keyDown) keyBits |= 0x10000;
                else keyBits &= ~0x10000;
                return;
            case RIGHT:
                if (keyDown) keyBits |= 0x40000;
                else keyBits &= ~0x40000;
                return;
            case FIRE:
                if (keyDown) keyBits |= 0x100000;
                else keyBits &= ~0x100000;
                return;
            default:
                return;
        }
    }

}
