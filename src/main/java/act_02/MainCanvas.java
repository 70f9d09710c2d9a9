/*
 * Runs the whole game on one full-screen MIDP Canvas. The constructor starts run() on its own
 * thread. Each pass of run() reads the key state that keyPressed and keyReleased record,
 * dispatches it by uiState (splash, title, menus, loading, pause, mosaic transition, play) and,
 * during play, by gameState. It then updates actors and the EventScheduler, repaints synchronously
 * and sleeps to hold roughly 50 ms frames. paint() picks what to draw from the same two state
 * bytes. A stage load runs requestTransition, then the loading screen (uiState 15), then, once
 * resources are in and the bar is full, run() builds the actor arrays, calls enterStage, saves and
 * enters gameState 0.
 */
package act_02;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.sprite.Door;
import game.sprite.Platform;
import game.sprite.Sprite;
import game.sprite.Trap;

/**
 * Runnable lets the constructor start the frame loop on a thread of its own. Most drawing and
 * camera math assume a 320x240 screen through the constants 320, 240, 160 and 120; screenWidth and
 * screenHeight are used only for some centred text and images.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Which page of the system tab of the in-game menu is showing: 4 is the list itself, and
     * confirming a row copies selectedRow here, so 0 resumes play, 1 opens music options, 2 the
     * paged help and 3 returns to the title screen.
     */
    private byte subMenuState = 4;
    /**
     * Progress flags, -1 meaning unset. resetGameData refills every entry with -1; checkExits and
     * checkObjects write 0 into particular entries when certain stages are left, and flagIndex
     * marks the slot last advanced that way.
     */
    static byte[] flags = {-1, -1, -1, -1, -1, -1, -1, -1};
    static int flagIndex = 0;
    /**
     * Bit flag from getKeyCode for the most recent press, or 0. The input pass in run() reads it
     * and then clears it through keyReleased(0), so a press normally acts on a single frame.
     */
    public static int currentKey;
    /**
     * OR of the bit flags of every key currently held: keyPressed sets a bit, keyReleased clears
     * it, pauseGame wipes them all. isKeyHeld reads it for actions that repeat while a key stays
     * down, such as feeding in the food tab.
     */
    private static int keyMask;
    /**
     * Raw device key code of the last press; keyReleased clears it only when keyRepeat has already
     * dropped below zero.
     */
    public static int lastKey;
    /**
     * Camera x that the eased scroll is measured from: while scrollingToTarget, cameraX is
     * scrollBase plus scrollOffset, and when an extra clamp is active it follows the clamped
     * camera.
     */
    private int scrollBase;
    /**
     * Number of enabled wave enemies, recounted every free-play frame by updateEnemyCount just
     * before the scheduler's trigger check.
     */
    int enemyCount;
    // wave enemies set up by event 22; above 0 while the wave runs
    int waveEnemyCount;
    /**
     * Title-menu row remembered while a title sub-screen (uiState 4 to 7) is open, and restored
     * when setUiState returns to uiState 3.
     */
    private int savedMenuRow;
    int scrollOffset;
    /**
     * Set to 10 by drawLoadingBar once the bar is full; run() moves into play only when this is 10
     * and resourcesLoaded is true, then zeroes it again.
     */
    private int loadingDone;
    /**
     * Frame counter of the current state, zeroed by changeState and by setUiState except for the
     * pause state. On the loading screen it doubles as the bar's fill width in pixels.
     */
    private int stateTimer;
    /**
     * Number of dialogue characters revealed so far. Also reused as a plain counter: the mosaic
     * square size during uiState 18, which counts up to 8, and the blink step on the credits
     * screen.
     */
    private int textIndex;
    private int scrollTick;
    /**
     * General frame counter reused by the dialogue reset, the page arrows of the paged screens and
     * resetScroll.
     */
    private int frameCounter;
    /**
     * World coordinates of the top-left corner of the 320x240 view; world-to-screen placement and
     * the culling rectangles are built from them.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Set together with the camera when stage 31 is entered.
     */
    public int originX;
    public int originY;
    /**
     * Horizontal cursor of menus (tab in the in-game menu, page on the help and about screens),
     * which wraps at both ends in updateCursor; selectedRow is the vertical cursor, which stops at
     * the ends instead.
     */
    int selectedIndex;
    int selectedRow;
    /**
     * Step through PetRenderer.colors while displayModes[1] is 1; drawGame advances it one entry
     * per frame and restarts at 0 past the end.
     */
    private int fadeIndex;
    /**
     * Script line last given to loadScript; drawGame draws dialogue only while this is not -1 and
     * textActive holds.
     */
    private short pendingTextId;
    /**
     * Countdown indexes into the PetRenderer shake tables, -1 meaning no shake. applyMoveOffset
     * and stepCameraY apply one table entry per frame, counting down until -1.
     */
    private short moveStepX = -1;
    private short moveStepY = -1;
    /**
     * Distance in pixels between the camera edge and the followed actor. updateScroll raises it by
     * 8 per frame up to 160, the screen centre; flipLayout mirrors it to 320 minus itself, so 160
     * stays 160 while 40 becomes 280.
     */
    private short slideOffset;
    /**
     * Y of the first credits line. The credits state lowers it by menuScrollSpeed each frame and
     * returns to the title once it is below -50.
     */
    private short menuScroll = 240;
    private short menuScrollSpeed = 2;
    /**
     * Index of the last character the current reveal window may show, kept so a finished window
     * can be drawn in full by setting textIndex to textEnd + 1.
     */
    private short textEnd;
    /**
     * Extra horizontal camera limits, -1 when not in use; updateScroll applies them when either is
     * set, before the map-edge clamp. enterStage clears both, and stage 4 sets clampMaxX.
     */
    static short clampMinX = -1;
    static short clampMaxX = -1;
    /**
     * Canvas size, read once in the constructor after full-screen mode is switched on.
     */
    short screenWidth;
    short screenHeight;
    /**
     * Per background layer, filled by loadTileTable: image width for wrapping, a draw x cursor
     * that drawTiles rebuilds every frame, base y, current scroll, speed (-1 meaning a fixed
     * image) and animation mode.
     */
    short[] tileImageWidths;
    short[] tileWidths;
    short[] tileBaseY;
    short[] tileShiftX;
    short[] tileSpeed;
    byte[] tileAnimMode;
    /**
     * Tile map in row-major order with mapCols cells per row. A cell value c refers to record c -
     * 1 of the two-byte records in tileAttributes; a negative value uses record |c| - 1 and
     * negates the tile id it yields.
     */
    short[] mapTiles;
    short layerRow;
    short cameraTargetY;
    short mapRows;
    short mapCols;
    /**
     * Taken by loadScript from the first two letters of a script line: index into nameColors and
     * into characterTitles respectively.
     */
    private byte nameColorIndex;
    private byte speakerIndex;
    private String textBody = null;
    /**
     * Row of PetRenderer.shakeOffsetsX and shakeOffsetsY used by the running shake, chosen by
     * setMoveOffset.
     */
    private byte moveTableX;
    private byte moveTableY;
    /**
     * queueEvent stores the requested type in both. run() consumes pendingTransition once the
     * player's actionTimer is 0 and resets it to -1, while the scheduler is handed eventType
     * through event 8.
     */
    private byte eventType = -1;
    private byte pendingTransition = -1;
    /**
     * Action and actor index handed to toggleObject when the queued transition is consumed.
     */
    private byte eventParamA;
    private byte eventParamB;
    /**
     * Game and UI state saved by pauseGame and put back directly, without setUiState or
     * changeState, by any key on the pause screen.
     */
    private byte savedGameState = 0;
    private byte savedUiState = 0;
    /**
     * Size of the wave enemy pool built when a stage has wave pools.
     */
    private byte maxCharacters = 8;
    /**
     * Open tab of the in-game menu (gameState 7): 0 system, 3 quests (drawQuests), 4 pet
     * (drawFeed), 5 stats (drawCharacterStats), 6 skills (drawStatus), 7 the held-key food meter.
     * Set through setSubMode from selectedIndex.
     */
    private byte subMode;
    /**
     * Mode to enter after a transition. For the mosaic (uiState 18) it is the uiState switched to
     * afterwards; for the loading screen it is the load mode passed to ResourceLoader.startLoad,
     * where 0 builds a stage.
     */
    private byte nextMode;
    static byte waveStartMode;
    static byte waveSet;
    /**
     * Index into PetRenderer.areaStates of the entry that enterStage and resetLevelFlags set back
     * to -1 unless it holds 2; enterStage sets it to 0.
     */
    static byte slotIndex;
    /**
     * Pairs of tile ids drawn on top of each other for map cells whose id is at or below
     * -tileFrames.length; see drawMap.
     */
    byte[][] tileCombos;
    /**
     * Maps a tile id to a 1-based frame number in the tileset grid.
     */
    byte[] tileFrames;
    /**
     * Two bytes per cell type: the even byte is the tile id drawMap draws, the odd byte the
     * collision attribute getTileAttribute returns.
     */
    byte[] tileAttributes;
    /**
     * Per layer: the right shift applied to cameraX for parallax, or, for animated layers, the
     * pixels added per frame.
     */
    byte[] tileScrollShift;
    /**
     * Screen effect switches, all cleared on stage entry: [0] == 1 runs PetRenderer.fadeScreen,
     * [1] is 1 for the colour cycle or 2 for solid black, [3] is set to 1 by enterStage.
     */
    byte[] displayModes = new byte[4];
    /**
     * Script of the current stage from PetRenderer.stageScripts; while it is not -1, every
     * free-play frame enqueues event 17 with it. endDialog sets it back to -1.
     */
    byte stageScript = -1;
    /**
     * Stage chosen by an exit. While it is not -1, checkPendingStage requests a load every frame;
     * it is reset only after the new stage has been built.
     */
    byte pendingStage = -1;
    public static byte currentStage = -1;
    /**
     * Index into ResourceLoader.spawnPoints of where the player appears in the stage being loaded.
     */
    private byte pendingStageIndex = -1;
    byte gameState;
    /**
     * Frames per row of the 16-pixel tileset image, used to turn a frame number into a source x
     * and y.
     */
    byte tilesPerRow;
    byte uiState;
    /**
     * Width of one fixed glyph and the font height, measured once in the constructor for layout.
     */
    byte charWidth;
    byte fontHeight;
    /**
     * Ends the frame loop; set when setUiState enters state 8.
     */
    private boolean stopped = false;
    /**
     * While true, updateScroll eases the camera 4 px per frame toward the followed actor instead
     * of snapping to it.
     */
    boolean scrollingToTarget = false;
    /**
     * run() updates and repaints when either is true; continuousUpdate is private and only ever
     * true, so every loop pass updates.
     */
    private boolean keyEvent = true;
    private boolean continuousUpdate = true;
    /**
     * While true, updateScroll leaves the camera where it is, except in stage 3 whose branch
     * ignores the flag. Set on entering stages 3 and 31 and cleared by endDialog.
     */
    static boolean cutsceneActive = false;
    /**
     * Read by the loading screen and by run(); cleared in run() once the new stage has been built.
     */
    static boolean resourcesLoaded = false;
    /**
     * Whether music is playing; the music toggles check it before calling playMusic or stopMusic
     * so neither is called twice.
     */
    boolean musicOn = false;
    /**
     * Once set during a dialogue state, drawGame's fade block counts fadeCounter down by 10 per
     * frame and calls handleBack when it reaches 0.
     */
    boolean confirmPressed;
    /**
     * Passed to PetRenderer.fadeScreen while displayModes[0] is 1; cleared by resetLevelFlags.
     */
    boolean screenFlash = false;
    /**
     * True when the title's continue row found saved data; createPlayer then fills the new Hero
     * from the save.
     */
    private boolean continueGame = false;
    private static Font font;
    /**
     * The single canvas, also published to Actor.game in the constructor so actors can reach it.
     */
    private static MainCanvas instance;
    /**
     * Actors of the stage in a fixed order: bosses first, then the enemy spawns, with the hero
     * always appended last when the stage is built.
     */
    CharacterActor[] sprites;
    /**
     * After a stage is built, player and hero name the same Hero: createPlayer makes hero and the
     * stage build points player at it.
     */
    public Hero player;
    /**
     * Actor the camera follows. The stage build sets it to the hero; enterStage sets it to the
     * player again except in stages 3, 5 and 7 to 14, and endDialog restores the player.
     */
    private CharacterActor cameraTarget;
    public Hero hero;
    /**
     * Reusable wave enemy pool, created with maxCharacters entries only when the stage has wave
     * pools.
     */
    Enemy[] enemies;
    public DemoActor[] npcs;
    private PetRenderer renderer;
    /**
     * Event queue this canvas feeds through EventScheduler.enqueue and runs once per play frame.
     */
    EventScheduler eventQueue;
    private ResourceLoader stageLoader;
    /**
     * Fixed pools of 20 effects, 10 player shots and 40 enemy shots, refilled with new objects
     * each time a stage is built.
     */
    Missile[] effects = new Missile[20];
    Projectile[] bullets = new Projectile[10];
    Projectile[] enemyShots = new Projectile[40];
    /**
     * Built from ResourceLoader spawn tables when a stage loads, or null when a table is absent,
     * so the loops over them check for null first.
     */
    Pickup[] triggers;
    private Pickup[] boxes;
    Pickup[] traps;
    PathActor[] hotspots;
    PathActor[] items;
    public Sprite[] objects;
    /**
     * Pool of 20 drops that spawnDrop takes free entries from; refilled on every stage build.
     */
    private Boss[] enemyDrops = new Boss[20];
    private SlotScreen slotScreen;
    private UpgradeScreen upgradeScreen;
    Boss[] stageDrops;
    Image[] extraImages = new Image[3];
    Image[] smallImages = new Image[2];
    Image[] panelImages = new Image[2];
    Image[] ringImages = new Image[4];
    Image[] spriteImages = new Image[117];
    Image[] singleImages = new Image[1];
    Image[] buttonImages = new Image[2];
    Image[] backgroundImages = new Image[49];
    Image[] hudImages = new Image[9];
    /**
     * Parallax layer images of the current stage, and the tileset of 16-pixel frames drawMap takes
     * its tiles from.
     */
    Image[] tileImages;
    Image extraImage;
    Image tileset;
    /**
     * Set by left or right in the in-game menu and cleared in the same input pass, once the tab's
     * subMode has been switched.
     */
    private boolean tabNext;
    private boolean tabPrev;
    /**
     * Speaker name colours as 0xRRGGBB, indexed by nameColorIndex; drawTextBox uses a fixed colour
     * instead when the index is 25.
     */
    private static int[] nameColors = {10079487, 16737792, 8421376, 13434828, 16751052, 16751052, 13056, 14588035,
            3368703, 8388608, 16777011, 14060376, 14060376, 14060376};
    /**
     * Colours of the empty part of the HP bar. pulseIndex steps one entry per frame and then holds
     * on the final 0, black, so moving pulseIndex back replays the pulse.
     */
    private static int[] pulseColors = {3080192, 4653056, 6225920, 7798784, 14614528, 13041664, 11468800, 7798784,
            6225920, 4653056, 3080192, 0};
    /**
     * Speaker titles indexed by speakerIndex; their pixel width both shifts the first dialogue
     * line right and shortens how many characters it holds.
     */
    private static String[] characterTitles = {"\u5973\u5b50\uff1a", "\u7ae5\u7b71\u7389\uff1a", "\u6155\u4e91\u9e64\uff1a",
            "\u96f7\u8000\u5929\uff1a", "\u5927\u5e08\u5144\uff1a", "\u517d\u4eba\uff1a", "\u5996\u72d0\uff1a",
            "\u96ea\u72fc\uff1a", "\u4e8c\u5e08\u5144\uff1a", "\u53e4\u74ee\u8001\u602a\uff1a", "", "",
            "\u6b66\u5668\u5546\u4eba\uff1a", "", "\u5ba0\u7269\u5546\u4eba\uff1a"};
    /**
     * Names shown in the level-up notice of the pet tab, indexed by UpgradeScreen.selectedSlot.
     */
    private static String[] elementNames = {"\u5f69\u51e4\u5143\u795e", "\u51b0\u9e3d\u5143\u795e", "\u4e94\u6bd2\u5143\u795e"};
    /**
     * Four rows of the system tab; the selected row index becomes subMenuState on confirm.
     */
    private static String[] systemMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
            "\u7ed3\u675f\u6e38\u620f"};
    /**
     * Message strings; entries 6 and 7 are the messages of gameStates 25 and 24.
     */
    static final String[] dialogLabels = {"\u662f\u5426\u8fdb\u5165\u6559\u5b66\u5173\uff1f",
            "\u662f\u5426\u8fd4\u56de\u4e3b\u754c\u9762\uff1f", "\u662f", "\u5426", "\u786e\u5b9a", "\u53d6\u6d88",
            "\u83b7\u5f97\u5c0f\u6e38\u620f\u7684\u5165\u573a\u7968", "\u83b7\u5f97\u65b0\u7684\u5ba0\u7269\uff01"};
    // words highlighted in the paged help text
    private static String[] keywords = {"\u6e38\u620f\u63cf\u8ff0", "\u64cd\u4f5c\u8bf4\u660e", "\u4eba\u7269\u4ecb\u7ecd",
            "\u5173\u4e8e\u5185\u5bb9"};
    /**
     * Two rows of the music settings: row 0 matches music on, row 1 music off.
     */
    private static String[] musicOptions = {"\u97f3\u4e50\u5f00\u542f", "\u97f3\u4e50\u5173\u95ed"};
    static final String[] weaponNames = {"\u843d\u971e\u5251", "\u9752\u950b\u5f13"};
    /**
     * Hints: entries 0 to 2 form the town tutorial chain of drawHint kind 2, entry 4 is shown at
     * one spot in stage 9.
     */
    private static String[] hintTexts = {"\u8bf7\u4e0e\u5de6\u4e0a\u89d2\u7684\u6b66\u5668\u5e08\u5bf9\u8bdd",
            "\u8bf7\u4e0e\u5de6\u4e0b\u89d2\u7684\u6e38\u620f\u5e08\u5bf9\u8bdd",
            "\u8bf7\u5728\u5730\u56fe\u53f3\u9762\u63095\u952e\u53ef\u4ee5\u51fa\u57ce",
            "\u8bf7\u7528\u6b66\u5668\u8fde\u7eed\u653b\u51fb\u673a\u5173",
            "\u8e72\u4e0b\u540e\u53ef\u901a\u8fc7\u4f4e\u77ee\u7684\u8def\u5f84"};
    /**
     * Messages; entries 3 and 4 label the two rows of the game-over menu.
     */
    static final String[] systemMessages = {"\u7ea7\u522b\u5df2\u5347\u6ee1", "\u5df2\u5347\u81f3", "\u7ea7",
            "\u518d\u6b21\u6311\u6218", "\u9000\u51fa\u6e38\u620f", "\u5730\u56fe",
            "\u9009\u62e9\u4e86\u8be5\u5ba0\u7269", "\u4eba\u7269\u7b49\u7ea7\u63d0\u5347\u81f3",
            "\u65b0\u590d\u6d3b\u70b9\u5f00\u542f", "\u83b7\u5f97\u5ba0\u7269\u98df\u7269"};
    static boolean gameStarted;
    /**
     * Dialogue script lines; loadScript reads two leading letters as speaker and colour indices
     * and shows the rest.
     */
    static String[] scriptLines;
    private static String currentLine = null;
    // per stage: layer y, layer speed shift, start x, speed, animation mode
    private static short[][] stageTable = {{0, 148, 0, 0, 0, 0, 2, 3, 2, 1, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, -1, -1},
            {140, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {140, 87, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, -1, -1, -1},
            {0, 72, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1}};
    /**
     * Set to 1 on each press and decremented on each release, including the keyReleased(0) that
     * run() issues after each input pass.
     */
    private int keyRepeat;
    /**
     * Index of the last wrapped line drawTextBox computed for the revealed text; paging in run()
     * compares it with textPage.
     */
    private byte textLastLine;
    private byte textLineIndex = 0;
    /**
     * First wrapped line on show; two lines are visible, so paging continues while textPage + 1 is
     * below textLastLine.
     */
    private byte textPage;
    private boolean textActive = false;
    /**
     * True once the current reveal window is fully shown; paging clears it to start revealing the
     * next window.
     */
    private boolean textDone = false;
    /**
     * What gameState 3 does once its dialogue closes: 7 leads to free play or the slot screen, 9
     * to the weapon screen, 11 back to free play.
     */
    byte afterDialogAction;
    private boolean startMenuOpen;
    /**
     * True while the title shows the overwrite confirmation; confirm then starts a new game and
     * back cancels.
     */
    private boolean confirmRestart;
    /**
     * Skill-grid row and column on the skills tab; on other pages cursorRow is the music option
     * row and cursorCol the help page.
     */
    private int cursorRow;
    private int cursorCol;
    private int skillGridIndex = 0;
    /**
     * Per feeding row, the level 0 to 4 that picks the threshold in foodThresholds; foodProgress
     * holds the amount fed toward it.
     */
    private int[] foodLevels = {0, 0, 0, 0};
    private boolean skillEditing = false;
    /**
     * Navigation order of the skill panel as (row, column) pairs into skillIconPositions,
     * skillDescriptions and Hero.skillLevels.
     */
    private int[][] skillGrid = {{0, 0}, {1, 0}, {1, 1}, {2, 0}, {2, 1}, {2, 2}, {2, 3}, {0, 1}};
    private int animTick = 0;
    /**
     * Camera speed in pixels per frame of the stage 3 chase, reset to 2 by resetScrollEnd.
     */
    static byte autoScrollSpeed;
    static boolean returningHome = false;
    /**
     * Camera x bounds of the stage 3 speed bands: below 432 the speed is fixed at 2, up to 1744 it
     * may climb to 6, past that to 10.
     */
    private static short[] scrollThresholds = {432, 1744};
    /**
     * Six title rows; run() moves over them with updateCursor max 5 and dispatches the confirmed
     * row by index.
     */
    private String[] startMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Cycles 0 to 14 while the title waits for a first key; the prompt shows when blinkTick % 5 is
     * 0, 1 or 2.
     */
    private int blinkTick = 0;
    /**
     * Opening step of the title menu: 0, then 5, then 10, one step per frame; reaching 10 sets
     * startMenuDone, after which run() accepts menu keys.
     */
    private int fadeStep = 0;
    private boolean startMenuShown = false;
    private boolean startMenuDone = false;
    /**
     * View rectangle taken once at the start of drawGame and used for culling by the draw helpers.
     */
    private int[] viewRect;
    /**
     * Rise in pixels of the floating bonus text, plus 2 per frame until it reaches 50.
     */
    static int floatOffset;
    static int blinkCounter;
    /**
     * Town tutorial progress: 0 not started, 1 in progress, 2 done; drawHint kind 2 picks the hint
     * from them.
     */
    static byte[] hintFlags = new byte[3];
    /**
     * Reward counter of drawGame: once rewardCount stays the same for 15 frames it is handed to
     * the scheduler as event 32 and reset.
     */
    private int lastRewardCount = 0;
    private int rewardTicks;
    private byte rewardPhase = 0;
    int rewardCount = 0;
    private int rewardEffectIndex = 0;
    /**
     * Five reward effects, each created lazily by findFreeEffect on first use.
     */
    private Boss[] effectsPool = new Boss[5];
    private int arrowFrame = 0;
    /**
     * Inset per frame of the pulsing rings round the selected skill, paired with shakeColors
     * through shakeIndex.
     */
    private int[] shakeOffsets = {0, 1, 2, 1};
    private static int[] shakeColors = {16773120, 65280, 65535, 65280};
    private int shakeIndex = 0;
    /**
     * 165 x 91 = 15015 ARGB pixels of the shade drawn over the skill details when not editing;
     * setSubMode fills it.
     */
    private int[] skillShadePixels = new int[15015];
    /**
     * Marquee offset of the skill description; it moves 2 px left per frame after a short delay
     * and restarts at 127 once the text has scrolled out.
     */
    private int scrollTextX = 0;
    private int scrollTextTick = 0;
    /**
     * Source rectangles x, y, w, h within buttonImages[0] for drawSkillSlot; the width of entry 6
     * also spaces its second copy.
     */
    private static short[][] spriteRects = {{0, 0, 141, 35}, {0, 35, 15, 15}, {15, 35, 15, 15}, {30, 35, 15, 15},
            {45, 35, 10, 8}, {45, 42, 10, 8}, {141, 0, 13, 54}};
    private static String[][][] skillDescriptions = {{{"\u70c8\u7130\u51b2\u5929",
            "\u7fa4\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u6307\u5b9a\u4f4d\u7f6e\u82e5\u5e72\u8303\u56f4\u5185\u7684\u82e5\u5e72\u4e2a\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"},
            {"\u72c2\u66b4",
            "\u88ab\u52a8\u6280\u80fd\uff0c\u63d0\u5347\u4eba\u7269\u653b\u51fb\u529b\u3002\u6bcf\u7ea7\u63d0\u5347\u57fa\u7840\u653b\u51fb1\u70b9\u3002"}},
            {{"\u51b0\u9b44\u7bad",
            "\u5355\u4f53\u8fdc\u7a0b\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u8fdc\u5904\u7684\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"},
            {"\u96ea\u5973\u72c2\u821e",
            "\u7fa4\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u5c4f\u5e55\u5185\u6240\u6709\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"}},
            {{"\u91d1\u8eab\u4e0d\u7834",
            "\u88ab\u52a8\u6280\u80fd\uff0c\u63d0\u5347\u4eba\u7269\u9632\u5fa1\u529b\u3002\u6bcf\u7ea7\u63d0\u5347\u9632\u5fa11\u70b9\u3002"},
            {"\u771f\u5143\u8c03\u548c",
            "\u88ab\u52a8\u6280\u80fd\uff0c\u81ea\u52a8\u56de\u590d\u751f\u547d\u503c\u3002\u6bcf\u7ea7\u63d0\u5347\u6062\u590d\u91cf1\u70b9\u3002"},
            {"\u8ffd\u9b42\u6740",
            "\u7fa4\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u524d\u65b9\u8303\u56f4\u5185\u6240\u6709\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"},
            {"\u5929\u96f7\u795e\u52a9",
            "\u7fa4\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u653b\u51fb\u5c4f\u5e55\u5185\u6240\u6709\u654c\u4eba\uff0c\u5e26\u6709\u4e00\u5b9a\u7684\u9b54\u6cd5\u653b\u51fb\u529b\u3002\u63d0\u9ad8\u7b49\u7ea7\u53ef\u964d\u4f4e\u51b7\u5374\u65f6\u95f45%\u3002"}}};
    // per skill: icon x, icon y, icon frame
    private int[][][] skillIconPositions = {{{97, 9, 0}, {62, 2, 2}}, {{119, 28, 1}, {67, 28, 12}},
            {{0, 34, 7}, {38, 26, 8}, {19, 11, 9}, {32, 0, 3}}};
    // seven-segment layout of the digits 0-9
    private static byte[][] digitSegments = {{0, 1, 2, 4, 5, 6}, {2, 5}, {0, 2, 3, 4, 6}, {0, 2, 3, 5, 6}, {1, 2, 3, 5},
            {0, 1, 3, 5, 6}, {0, 1, 3, 4, 5, 6}, {0, 2, 5}, {0, 1, 2, 3, 4, 5, 6}, {0, 1, 2, 3, 5, 6}};
    /**
     * Marquee offset and delay counter of the selected quest title.
     */
    private int questScrollX = 0;
    private int questScrollTick = 0;
    /**
     * Quest row before a move, restored when the move lands on a blank, locked quest.
     */
    private int previousRow = 0;
    /**
     * Per quest: entry 0 is the title listed on the left, later entries are detail lines shown on
     * the right while the quest is selected.
     */
    private static String[][] questLines = {{"\u4e0d\u660e\u5973\u5b50\u7684\u547c\u6551", "\u53bb\u4e07\u4f5b\u6da7",
            "\u67e5\u627e\u4e0d\u660e", "\u5973\u5b50\u7684\u547c", "\u6551\u539f\u56e0\u3002"},
            {"\u5929\u6cc9\u5c71\u9664\u5996", "\u968f\u7ae5\u7b71\u7389", "\u53bb\u5929\u6cc9\u5c71",
            "\u6536\u670d\u5996\u602a\u3002"},
            {"\u6536\u4f0f\u7384\u6b66\u517d", "\u53bb\u7384\u6b66\u6797", "\u5bfb\u627e\u7ae5\u7b71",
            "\u7389\u5e76\u4e14\u6536", "\u670d\u7384\u6b66\u517d\u3002"},
            {"\u5bfb\u627e\u5996\u72d0", "\u53bb\u706d\u795e\u7a9f", "\u627e\u5230\u5996\u72d0,",
            "\u4ece\u5176\u624b\u4e2d", "\u593a\u56de\u5b9d\u73e0\u3002"},
            {"\u5bfb\u627e\u7ae5\u7b71\u7389", "\u53bb\u5f80\u5bd2\u96bc", "\u5cad\u5bfb\u627e\u7ae5",
            "\u7b71\u7389\u3002"},
            {"\u6d88\u706d\u5996\u72d0", "\u5996\u72d0\u5728\u9b4d", "\u9b49\u5c71\u5c45\u4f4f,",
            "\u6253\u8d25\u5996\u72d0,", "\u593a\u56de\u5b9d\u73e0\u3002"},
            {"\u65a9\u6740\u53e4\u7fc1\u8001\u602a", "\u7a7f\u8fc7\u9b4d\u9b49", "\u5c71,\u53bb\u5f80\u7edd",
            "\u4ed9\u6bbf\u6d88\u706d", "\u53e4\u7fc1\u8001\u602a\u3002"}};
    /**
     * Working copies of questLines, rebuilt each frame by drawQuests so locked quests can be
     * blanked without touching the originals.
     */
    private StringBuffer[][] questBuffers = new StringBuffer[questLines.length][];
    /**
     * Five thresholds per feeding row; every value is a multiple of 10, which the exact-equality
     * check in the food tab relies on since progress grows in steps of 10.
     */
    private static int[][] foodThresholds = {{100, 160, 240, 320, 400}, {1000, 1600, 2400, 3200, 4000},
            {1000, 1600, 2400, 3200, 4000}};
    private int[] foodProgress = {0, 0, 0};
    /**
     * A Hero kept apart from the player and used for display: the loading animation and the
     * stats-page portrait.
     */
    private Hero previewSprite = new Hero();
    int feedScrollX = 0;
    int feedScrollTick = 0;
    /**
     * Indexed by the pet's actionType minus 12, so it expects action types 12 to 15.
     */
    private String[] skillNames = {"\u6700\u5feb\u7684\u751f\u547d\u548c\u9b54\u6cd5\u6062\u590d\u901f\u5ea6",
            "\u589e\u52a0\u4e3b\u89d2\u653b\u51fb\u529b", "\u4e2d\u6bd2\u63a5\u89e6\u5230\u7684\u654c\u4eba",
            "\u4e2d\u6bd2\u63a5\u89e6\u5230\u7684\u654c\u4eba"};
    /**
     * Slows the loading bar to one step in ten once it nears the end before loading has finished.
     */
    private int loadTick;
    /**
     * Random index into ResourceLoader.loadingTips picked each time the loading screen starts.
     */
    private byte tipIndex;
    /**
     * Lines per page on the help and about screens.
     */
    private int itemsPerPage = 7;
    /**
     * Nine-step blink of the credits prompt, visible on the five 1 entries.
     */
    private static final byte[] blinkPattern;
    /**
     * Counts 0 to 30 by sixes during dialogue scenes and back down by tens once confirmPressed is
     * set; see the fade block of drawGame.
     */
    private int fadeCounter;
    /**
     * Step through pulseColors, advanced once per HUD frame and held at the last entry.
     */
    static int pulseIndex;
    static int effectTimer;
    /**
     * Gradual heal, -1 when idle. While negative, each HUD frame adds 2 to healTimer and 2 HP;
     * when it reaches 0 or more the HP is set to healTarget. From -6: -4 (+2 HP), -2 (+2 HP), 0
     * (HP becomes healTarget).
     */
    static short healTimer;
    static short healTarget;
    /**
     * Alternates 0 and 1 each frame while MP is full, picking the flashing bar colour.
     */
    private static int mpBlinkIndex;
    static byte hudRightWidth;
    /**
     * Extra HP-bar length in pixels; drawGame adds 1 per frame, together with Hero.hpBarWidth,
     * until it equals UpgradeScreen.bonusTotal.
     */
    static int hudBarLength;
    private int[] barColors = {6293241, 3592191};
    /**
     * Per hotbar slot, the source x and y of its 20x20 icon in hudImages[4]; hotbarX holds the
     * slot's screen x.
     */
    private int[][] hotbarPos = {{0, 0}, {60, 0}, {40, 20}, {20, 20}, {20, 20}};
    private static short[] hotbarX;
    /**
     * Set while the player stands on an exit in town with the tutorial far enough along; drawHint
     * kind 0 then shows the key banner.
     */
    private boolean showPressHint = false;
    /**
     * Hits on breakable objects since the last health step; shared by all objects, so three hits
     * spread over several objects also count.
     */
    private int hitCount = 0;
    /**
     * Lets knockEnemies deal its mode-2 damage once; it clears the flag after that hit.
     */
    boolean pushReady = true;

    static {
        byte[] stageListA = {6, 17, 24, 33, 31, 49, 59};
        byte[] stageListB = {10, 17, 24, 31, 49, 59};
        blinkPattern = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 1};
        healTimer = -1;
        // Screen x of the five hotbar slots; slots 3 and 4 share x 292.
        hotbarX = new short[]{138, 166, 194, 292, 292};
    }

    /**
     * Order matters: instance and the Actor statics are set before any actor exists, and the font
     * is measured before layout. setUiState(0, 0) creates the effect pool and loads image group 0
     * before the thread starts; the string and draw data load afterwards while the splash runs its
     * 50-odd frames, and the splash paints only backgroundImages.
     */
    MainCanvas() {
        setFullScreenMode(true);
        instance = this;
        this.stageLoader = new ResourceLoader();
        this.renderer = new PetRenderer();
        upgradeScreen = new UpgradeScreen();
        eventQueue = new EventScheduler(this);
        slotScreen = new SlotScreen();
        Actor.game = instance;
        Actor.gameView = this.renderer;
        Actor.gameData = this.stageLoader;
        // Font.getFont(0, 0, 8) is FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
        font = Font.getFont(0, 0, 8);
        charWidth = (byte) font.stringWidth("\u5218");
        fontHeight = (byte) font.getHeight();
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        currentKey = 0;
        setUiState((byte) 0, (byte) 0);
        new Thread(this).start();
        ResourceLoader.loadStringData();
        this.stageLoader.loadDrawData(true);
        this.stageLoader.loadOtherData(true);
    }

    static MainCanvas getInstance() {
        return instance;
    }

    /**
     * Returns the first element whose inUse is false, or null when all are in use; every element
     * must be non-null.
     */
    static Actor findInactive(Actor[] array) {
        for (int i = 0; i < array.length; i++) {
            if (!array[i].inUse) {
                return array[i];
            }
        }
        return null;
    }

    /**
     * Strict overlap of two x, y, w, h rectangles: shared edges do not count. For a = {0,0,10,10}
     * and b = {10,0,5,5}, a[0] + a[2] = 10 is not greater than b[0] = 10, so the result is false.
     * A null argument gives false.
     */
    public static boolean intersects(int[] a, int[] b) {
        if (a != null && b != null) {
            if (a[0] < b[0] + b[2] && a[0] + a[2] > b[0] && a[1] < b[1] + b[3] && a[1] + a[3] > b[1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A new array on each call, so callers may keep or change it.
     */
    public final int[] getViewRect() {
        return new int[]{cameraX, cameraY, 320, 240};
    }

    /**
     * The view grown by 100 px on every side: 320 + 200 = 520 wide, 240 + 200 = 440 tall.
     */
    public final int[] getExtendedViewRect() {
        return new int[]{cameraX - 100, cameraY - 100, 520, 440};
    }

    public static int[] makeRect(int x, int y, int w, int h) {
        return new int[]{x, y, w, h};
    }

    /**
     * Switches gameState after resetting shared counters and doing the setup the new state needs.
     * gameState is assigned last, so for 18 it follows requestTransition: loading runs in uiState
     * 15, and when it ends uiState 9 finds gameState already 18 and shows the map.
     */
    final void changeState(byte state) {
        textIndex = 0;
        stateTimer = 0;
        switch (state) {
            case 0:
                moveStepX = -1;
                moveStepY = -1;
                break;
            case 1:
                menuScroll = 245;
                menuScrollSpeed = 1;
                break;
            case 2:
                selectedRow = 0;
                ResourceLoader.loadGroupImages(2, true);
                break;
            case 3:
                player.changeState((byte) 0);
                ResourceLoader.loadGroupImages(3, true);
                break;
            case 4:
                player.startAction(stageScript);
                break;
            case 5:
                ResourceLoader.loadGroupImages(5, true);
                break;
            case 7:
                ResourceLoader.loadGroupImages(7, true);
                // The menu portrait copies the hero's action type; tab and cursors start at the
                // first entry.
                previewSprite.changeState((byte) 0);
                previewSprite.actionType = hero.actionType;
                subMode = 0;
                selectedRow = 0;
                selectedIndex = 0;
                break;
            case 8:
                fadeIndex = 0;
                player.changeState((byte) 0);
                break;
            case 14:
                slotScreen.initGame();
                break;
            case 18:
                // A place entered from the map starts at spawn 0, as new game and continue do.
                pendingStageIndex = 0;
                requestTransition((byte) 18, (byte) 15);
                UpgradeScreen.resetMap();
                break;
            case 20:
                UpgradeScreen.reset();
                break;
            case 23:
                UpgradeScreen.applyReward();
                break;
            case 24:
                UpgradeScreen.busy = false;
                UpgradeScreen.counter = 0;
                break;
            case 25:
                SlotScreen.winFlag = false;
                break;
            case 26:
                Hero.saveNoticeTimer = 0;
                Hero.hasPickedUp = false;
                break;
            case 27:
                Hero.bonusFlag = false;
                break;
            default:
                break;
        }
        gameState = state;
    }

    /**
     * Starts dialogue line id. The first two characters are letters counted from 'a': a line
     * beginning "ab" gives speaker 0 and colour 1, and the shown text starts at character 2. Every
     * reveal and paging counter restarts.
     */
    final void loadScript(int id) {
        pendingTextId = (short) id;
        currentLine = scriptLines[id];
        // the first two characters select speaker and name colour
        speakerIndex = (byte) (currentLine.charAt(0) - 97);
        nameColorIndex = (byte) (currentLine.charAt(1) - 97);
        textBody = currentLine.substring(2);
        textActive = true;
        textLastLine = 0;
        textDone = false;
        frameCounter = 0;
        textIndex = 0;
        textLineIndex = 0;
        textPage = 0;
    }

    final void resetFade() {
        fadeIndex = 0;
    }

    /**
     * Sets the current and the pending position to the same value, so the next update starts from
     * there.
     */
    final void setPlayerLocation(int x, int y) {
        player.nextX = x;
        player.posX = x;
        player.nextY = y;
        player.posY = y;
    }

    /**
     * Disables every wave enemy and clears timers for a restart of the area; the area state at
     * slotIndex returns to -1 unless it holds 2, which is kept.
     */
    final void resetLevelFlags() {
        cameraTargetY = 0;
        frameCounter = 0;
        eventQueue.idleTicks = 0;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].enabled) {
                    enemies[i].enabled = false;
                }
            }
        }
        screenFlash = false;
        if (PetRenderer.areaStates[slotIndex] != 2) {
            PetRenderer.areaStates[slotIndex] = -1;
        }
    }

    /**
     * Resets per-stage state, places the camera on the followed actor, then runs setup keyed by
     * stage id. Must run after the actor arrays and map size are known, since it reads player,
     * sprites, npcs, mapCols and mapRows.
     */
    private void enterStage(int stage) {
        // Clears scroll, cutscene, shake, clamp, reward and fade state left over from the previous
        // stage.
        scrollingToTarget = false;
        cutsceneActive = stage == 3;
        returningHome = false;
        showPressHint = false;
        Hero.activeScript = null;
        floatOffset = 0;
        blinkCounter = 0;
        moveStepX = -1;
        moveStepY = -1;
        clampMinX = -1;
        clampMaxX = -1;
        cameraTargetY = 0;
        slotIndex = 0;
        fadeCounter = 0;
        eventQueue.wave = 0;
        fadeIndex = 0;
        UpgradeScreen.levelUpDelay = 0;
        UpgradeScreen.counter = 0;
        rewardCount = 0;
        lastRewardCount = 0;
        rewardPhase = 0;
        PetRenderer.fadeAlpha = 0;
        scrollOffset = 0;
        eventQueue.idleTicks = 0;
        player.setBounds((Sprite) null);
        if (PetRenderer.areaStates[slotIndex] != 2) {
            PetRenderer.areaStates[slotIndex] = -1;
        }
        if (tileShiftX != null) {
            for (int i = 0; i < tileShiftX.length; i++) {
                tileShiftX[i] = 0;
            }
        }
        for (int i = 0; i < displayModes.length; i++) {
            displayModes[i] = 0;
        }
        PetRenderer.initParticles();
        switch (stage) {
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                break;
            default:
                cameraTarget = player;
                break;
        }
        // Start with the actor centred: with slideOffset 160 both branches give posX - 160. For
        // posX 100 that is -60, clamped to 0; on a 40-column map (640 px) posX 600 gives 440, and
        // 440 + 320 > 640 clamps it to 320.
        slideOffset = 160;
        if (cameraTarget.facing == 1) {
            cameraX = cameraTarget.posX + slideOffset - 320;
        } else {
            cameraX = cameraTarget.posX - slideOffset;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + 320 > mapCols << 4) {
            cameraX = (mapCols << 4) - 320;
        }
        // Vertical follow keeps the actor 120 px below the top edge, held between 0 and the map
        // height minus 240.
        cameraY = cameraTarget.posY - 120;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > (mapRows << 4) - 240) {
            cameraY = (mapRows << 4) - 240;
        }
        // Stage entry starts with displayModes[3] on and PetRenderer.fadeAlpha at its maximum,
        // 255.
        displayModes[3] = 1;
        PetRenderer.fadeAlpha = 255;
        // Stage-specific setup after the generic camera placement; most cases only pick the
        // stage's script.
        switch (stage) {
            case 0:
                player.properties[0].value = player.properties[0].max;
                stageScript = PetRenderer.stageScripts[stage];
                // On a first visit, before script 0 has played, the player starts at 352, 133 with
                // facing 1.
                if (PetRenderer.scriptsPlayed[0] == 0) {
                    setPlayerLocation(352, 133);
                    player.facing = 1;
                }
                break;
            case 1:
                stageScript = PetRenderer.stageScripts[stage];
                UpgradeScreen.hasPermit = true;
                Hero.skillLevels = new byte[][]{{1, 0}, {1, 1}, {0, 0, 1, 1}};
                break;
            case 2:
                stageScript = PetRenderer.stageScripts[stage];
                break;
            case 3:
                stageScript = PetRenderer.stageScripts[stage];
                // Replaces the clamped x with posX - 160 without clamping; the stage 3 branch of
                // updateScroll clamps it on the next frame.
                cameraX = player.posX + 160 - 320;
                hero.setProValue(0, hero.properties[0].max);
                break;
            case 4:
                stageScript = PetRenderer.stageScripts[stage];
                // Before the stage script has played, sprites[0] stays hidden; afterwards it is
                // shown, npc 0 is hidden, the camera is limited by clampMaxX 240 and player and
                // pet start at 32, 512.
                if (PetRenderer.scriptsPlayed[stageScript] == 0) {
                    sprites[0].visible = false;
                    break;
                }
                sprites[0].visible = true;
                npcs[0].visible = false;
                clampMaxX = 240;
                setPlayerLocation(32, 512);
                hero.placePet(32, 512);
                break;
            case 5:
            case 6:
            case 7:
            case 24:
            case 30:
                stageScript = PetRenderer.stageScripts[stage];
                if (PetRenderer.scriptsPlayed[stageScript] == 1) {
                    npcs[0].visible = false;
                }
                break;
            case 23:
                stageScript = PetRenderer.stageScripts[stage];
                if (PetRenderer.scriptsPlayed[stageScript] == 1) {
                    sprites[1].visible = false;
                }
                break;
            // Stage 31 pins the camera at 0, 32, turns on cutscene mode and falls through to
            // default to pick its script.
            case 31:
                cameraX = 0;
                originX = 0;
                cameraY = 32;
                originY = 32;
                cutsceneActive = true;
            default:
                stageScript = PetRenderer.stageScripts[stage];
                break;
        }
        ResourceLoader.loadWater();
    }

    /**
     * Copies stage row index into the per-layer arrays; the row holds five groups of five values,
     * so at most five layers. For row 0, layer 1: base y [1] = 148, shift [6] = 2, width [11] = 0,
     * speed [16] = -1 (fixed image), mode [21] = 0. tileWidths is only a start value, since
     * drawTiles overwrites it each frame as its draw cursor.
     */
    final void loadTileTable(int index) {
        for (int i = 0; i < tileImages.length; i++) {
            tileScrollShift[i] = (byte) stageTable[index][i + 5];
            tileWidths[i] = stageTable[index][i + 10];
            tileSpeed[i] = stageTable[index][i + 15];
            tileAnimMode[i] = (byte) stageTable[index][i + 20];
            tileBaseY[i] = stageTable[index][i];
            tileImageWidths[i] = (short) tileImages[i].getWidth();
        }
    }

    /**
     * Closes dialogue and cutscene mode, returns the camera to the player and clears stageScript
     * so event 17 stops being queued.
     */
    final void endDialog() {
        textActive = false;
        confirmPressed = false;
        cutsceneActive = false;
        cameraTarget = player;
        stageScript = -1;
    }

    /**
     * One actor per spawn row for triggers, boxes and traps (Pickup kinds 2, 3 and 6), and for
     * stage drops, whose init takes x, y and type from the row with mode 2; spawnDrop uses mode 1
     * for enemy drops.
     */
    private void createTriggers() {
        if (ResourceLoader.triggerSpawns != null) {
            triggers = new Pickup[ResourceLoader.triggerSpawns.length];
            for (int i = 0; i < triggers.length; i++) {
                triggers[i] = new Pickup(i, 2);
            }
        } else {
            triggers = null;
        }
        if (ResourceLoader.boxSpawns != null) {
            boxes = new Pickup[ResourceLoader.boxSpawns.length];
            for (int i = 0; i < boxes.length; i++) {
                boxes[i] = new Pickup(i, 3);
            }
        } else {
            boxes = null;
        }
        if (ResourceLoader.stageDropSpawns != null) {
            stageDrops = new Boss[ResourceLoader.stageDropSpawns.length];
            for (int i = 0; i < stageDrops.length; i++) {
                stageDrops[i] = new Boss();
                stageDrops[i].init(ResourceLoader.stageDropSpawns[i][0], ResourceLoader.stageDropSpawns[i][1],
                        ResourceLoader.stageDropSpawns[i][2], 2);
            }
        } else {
            stageDrops = null;
        }
        if (ResourceLoader.trapSpawns != null) {
            traps = new Pickup[ResourceLoader.trapSpawns.length];
            for (int i = 0; i < traps.length; i++) {
                traps[i] = new Pickup(i, 6);
            }
            return;
        }
        traps = null;
    }

    /**
     * Column 3 of each object spawn row picks its class: 9 door, 10 pickup, 12 or 16 platform, 13
     * trap. Items and hotspots become PathActors of kinds 0 and 100.
     */
    private void createObjects() {
        if (ResourceLoader.objectSpawns != null) {
            objects = new Sprite[ResourceLoader.objectSpawns.length];
            for (int i = 0; i < ResourceLoader.objectSpawns.length; i++) {
                switch (ResourceLoader.objectSpawns[i][3]) {
                    case 9:
                        objects[i] = new Door();
                        break;
                    case 10:
                        objects[i] = new game.sprite.Pickup();
                        break;
                    case 12:
                    case 16:
                        objects[i] = new Platform();
                        break;
                    case 13:
                        objects[i] = new Trap();
                        break;
                    default:
                        break;
                }
                objects[i].init(i);
            }
        } else {
            objects = null;
        }
        if (ResourceLoader.itemSpawns != null) {
            items = new PathActor[ResourceLoader.itemSpawns.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new PathActor(i, 0);
            }
        } else {
            items = null;
        }
        if (ResourceLoader.hotspotSpawns != null) {
            hotspots = new PathActor[ResourceLoader.hotspotSpawns.length];
            for (int i = 0; i < hotspots.length; i++) {
                hotspots[i] = new PathActor(i, 100);
            }
            return;
        }
        hotspots = null;
    }

    /**
     * New shot pools on each stage build, so nothing in flight carries over from the previous
     * stage.
     */
    private void createBullets() {
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Projectile();
        }
        for (int i = 0; i < enemyShots.length; i++) {
            enemyShots[i] = new Projectile();
        }
    }

    private void createEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Missile();
        }
    }

    /**
     * The enemy drop pool is likewise rebuilt on each stage build.
     */
    private void createHitEffects() {
        for (int i = 0; i < enemyDrops.length; i++) {
            enemyDrops[i] = new Boss();
        }
    }

    /**
     * Switches uiState. The pause state 16 keeps frameCounter, textIndex and stateTimer so
     * resuming continues where it stopped; every other state starts them at 0.
     */
    final void setUiState(byte state, byte next) {
        if (state != 16) {
            frameCounter = 0;
            textIndex = 0;
            stateTimer = 0;
        }
        switch (state) {
            case 0:
                createEffects();
                stageLoader.loadStageImages(0, true);
                break;
            case 2:
                stageLoader.loadStageImages(2, true);
                break;
            // The row is zeroed for the image load and then restored from savedMenuRow, so
            // returning from a sub-screen keeps the title cursor where it was.
            case 3:
                selectedRow = 0;
                confirmRestart = false;
                stageLoader.loadStageImages(3, true);
                selectedRow = savedMenuRow;
                break;
            // Opening a title sub-screen remembers the title row and starts its own cursors and
            // the credits scroll fresh.
            case 4:
            case 5:
            case 6:
            case 7:
                savedMenuRow = selectedRow;
                selectedIndex = 0;
                selectedRow = 0;
                menuScroll = 240;
                break;
            // Exit: the run loop ends after this pass and the application is destroyed.
            case 8:
                stopped = true;
                break;
            // Loading screen: the bar starts 9 px wide, a random tip is chosen and the preview
            // sprite is put into state 51.
            case 15:
                stateTimer = 9;
                loadTick = 0;
                previewSprite.changeState((byte) 51);
                tipIndex = (byte) PetRenderer.randomBelow(ResourceLoader.loadingTips.length);
                stageLoader.loadStageImages(15, true);
                break;
            // Mosaic transition; nextMode is the uiState entered after it.
            case 18:
                this.nextMode = next;
                break;
            default:
                break;
        }
        uiState = state;
    }

    /**
     * Called by MIDP when the canvas leaves the screen.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * The uiState 16 guard keeps a second pause from overwriting the saved states with the pause
     * state itself. All key state is cleared so no key is still held on resume.
     */
    final void pauseGame() {
        if (musicOn) {
            ResourceLoader.stopMusic(false);
        }
        if (uiState != 16) {
            savedGameState = gameState;
            savedUiState = uiState;
            keyMask = 0;
            lastKey = 0;
            currentKey = 0;
            setUiState((byte) 16, (byte) 16);
        }
    }

    static boolean isKeyHeld(int key) {
        if ((keyMask & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Records the press as a bit flag. For key 53, the '5' number key (MIDP KEY_NUM5), getKeyCode
     * gives 16, so currentKey becomes 16 and bit 16 is set in keyMask.
     */
    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        int gameKey;
        currentKey = gameKey = getKeyCode(keyCode);
        keyMask |= gameKey;
        keyRepeat = 1;
        keyEvent = true;
    }

    /**
     * Clears the key's held bit and the pending press. run() also calls this with 0, which leaves
     * keyMask alone since getKeyCode(0) is 0, but still clears currentKey.
     */
    public final void keyReleased(int keyCode) {
        int gameKey = getKeyCode(keyCode);
        keyMask &= ~gameKey;
        currentKey = 0;
        if (keyRepeat < 0) {
            lastKey = 0;
        }
        keyRepeat--;
    }

    /**
     * Maps device key codes to one-bit game keys. 48 to 57 are the MIDP codes of number keys '0'
     * to '9', 42 is '*' and 35 is '#', each with a letter alias too. By updateCursor's use, 1 is
     * up (key 2), 2 down (key 8), 4 left (key 4), 8 right (key 6); 16 (key 5) confirms, menus
     * treat 4096 as confirm and 8192 as back. Unknown codes give 0.
     */
    public final int getKeyCode(int key) {
        switch (key) {
            case -22:
            case -7:
            case 22:
                return 8192;
            case -21:
            case -6:
            case 21:
                return 4096;
            case -5:
            case 53:
            case 103:
                return 16;
            case -4:
            case 54:
            case 104:
                return 8;
            case -3:
            case 52:
            case 102:
                return 4;
            case -2:
            case 56:
            case 98:
                return 2;
            case -1:
            case 50:
            case 116:
                return 1;
            case 35:
            case 106:
                return 2048;
            case 42:
            case 117:
                return 1024;
            case 48:
            case 109:
                return 32;
            case 49:
            case 114:
                return 64;
            case 51:
            case 121:
                return 128;
            case 55:
            case 118:
                return 256;
            case 57:
            case 110:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Wipes story progress for a new game: pet engagement, hints, flags, owned upgrades, unlock
     * and quest marks, played scripts and upgrade progress. It reads hero.pet, so createPlayer
     * must run first, as both new-game paths in run() do.
     */
    private void resetGameData() {
        flagIndex = 0;
        hero.pet.engaged = false;
        for (int i = 0; i < hintFlags.length; i++) {
            hintFlags[i] = 0;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = -1;
        }
        for (int i = 0; i < UpgradeScreen.owned.length; i++) {
            UpgradeScreen.owned[i] = false;
        }
        // slotMarks starts with entry 0 at 2 and the rest at 0; drawQuests blanks quest i - 1
        // while slotMarks[i] is 0.
        UpgradeScreen.unlocked = new byte[]{0, 0, 0, 0, 0, 0};
        UpgradeScreen.slotMarks = new byte[]{2, 0, 0, 0, 0, 0, 0, 0};
        Monster.attackBonus = 0;
        for (int i = 0; i < PetRenderer.scriptsPlayed.length; i++) {
            PetRenderer.scriptsPlayed[i] = 0;
        }
        for (int i = 0; i < UpgradeScreen.upgradeProgress.length; i++) {
            UpgradeScreen.upgradeProgress[i] = 0;
        }
    }

    public static void resetSlots() {
        for (int i = 0; i < PetRenderer.areaStates.length; i++) {
            PetRenderer.areaStates[i] = -1;
        }
    }

    /**
     * Returns to the title: drops loaded images, loads the title group and runs the mosaic into
     * uiState 3.
     */
    private void openTitleMenu() {
        stageLoader.unloadImages();
        stageLoader.loadStageImages(3, true);
        setUiState((byte) 18, (byte) 3);
    }

    /**
     * Leaves a dialogue or cutscene state (4, 5, 8 or 9) for free play; any other state is left as
     * it is.
     */
    private void handleBack(byte flag) {
        switch (gameState) {
            case 4:
            case 5:
            case 8:
            case 9:
                confirmPressed = false;
                changeState((byte) 0);
                player.actionTimer = 0;
                endDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Leaves a system-tab page: back to subMode 0 with the given row selected, so the cursor
     * returns to the row that opened the page.
     */
    private void resetScroll(int unused, int row) {
        subMode = 0;
        this.selectedRow = row;
        selectedIndex = 0;
        frameCounter = 0;
    }

    /**
     * Opening the skills tab puts the cursor on the first skill and fills the shade with
     * 0x55000000, black at alpha 0x55, which drawStatus draws with alpha processing.
     */
    private void setSubMode(int mode) {
        subMode = (byte) mode;
        switch (subMode) {
            case 6:
                cursorCol = 0;
                cursorRow = 0;
                // translucent shade over the skill panel
                for (int i = 0; i < skillShadePixels.length; i++) {
                    skillShadePixels[i] = 1426063360;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rows (keys 1 and 2) stop at 0 and at max; columns (keys 4 and 8) wrap. With max 4,
     * selectedIndex 0 moving left becomes 4 and 4 moving right becomes 0, while selectedRow 0
     * moving up stays 0.
     */
    public final void updateCursor(int unused, int max, int key) {
        switch (key) {
            case 1: {
                int row;
                if (selectedRow > 0) {
                    selectedRow = row = selectedRow - 1;
                } else {
                    row = 0;
                }
                selectedRow = row;
                return;
            }
            case 2: {
                int row;
                if (selectedRow < max) {
                    selectedRow = row = selectedRow + 1;
                } else {
                    row = max;
                }
                selectedRow = row;
                return;
            }
            case 4: {
                int index;
                if (selectedIndex > 0) {
                    selectedIndex = index = selectedIndex - 1;
                } else {
                    index = max;
                }
                selectedIndex = index;
                return;
            }
            case 8: {
                int index;
                if (selectedIndex < max) {
                    selectedIndex = index = selectedIndex + 1;
                } else {
                    index = 0;
                }
                selectedIndex = index;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Always builds a new Hero; on continue it is filled from the save, and in stage 1 it gets the
     * fixed skill set that stage uses.
     */
    private void createPlayer() {
        if (!continueGame) {
            hero = new Hero();
            return;
        }
        hero = new Hero();
        ResourceLoader.loadPersonInfo(hero);
        if (currentStage == 1) {
            Hero.skillLevels = new byte[][]{{1, 0}, {1, 1}, {0, 0, 1, 1}};
        }
    }

    /**
     * Vertical camera follow plus one vertical shake step; returns true only when no vertical
     * shake is left.
     */
    public final boolean stepCameraY() {
        cameraY = cameraTarget.posY - 120;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > (mapRows << 4) - 240) {
            cameraY = (mapRows << 4) - 240;
        }
        if (moveStepY >= 0) {
            cameraY -= PetRenderer.shakeOffsetsY[moveTableY][moveStepY];
            player.nextY -= PetRenderer.shakeOffsetsY[moveTableY][moveStepY];
            moveStepY--;
            return false;
        }
        return true;
    }

    private void updatePet() {
        if (hero.pet != null && hero.pet.visible) {
            hero.pet.update();
        }
    }

    /**
     * While an exit has set pendingStage, asks for a stage load (mode 0); the loading state takes
     * over from the next pass.
     */
    private void checkPendingStage() {
        if (pendingStage != -1) {
            requestTransition((byte) 0, (byte) 15);
        }
    }

    /**
     * Updates each non-null element in use; a null array is skipped.
     */
    private static void updateAll(Actor[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null && array[i].inUse) {
                    array[i].update();
                }
            }
        }
    }

    /**
     * Unlike updateAll, this needs every element to be non-null.
     */
    private void updateObjects() {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].inUse) {
                    objects[i].update();
                }
            }
        }
    }

    final void flipLayout() {
        slideOffset = (short) (320 - slideOffset);
    }

    /**
     * Places the camera for the frame. Stage 3 scrolls on its own, stage 31 only clamps, and every
     * other stage follows cameraTarget, optionally easing and clamping. Each branch ends with the
     * map-edge clamp and applyMoveOffset, so a shake is added after the clamp.
     */
    private void updateScroll() {
        if (currentStage == 3) {
            // auto-scrolling chase stage
            if (gameState != 4) {
                if (player.animId == 14 || player.animId == 22) {
                    return;
                }
                // Speed bands: fixed 2 below the first threshold; below the second it grows by 1
                // on every tenth frame up to 6; beyond that up to 10.
                if (cameraX < scrollThresholds[0]) {
                    autoScrollSpeed = 2;
                    cameraX += autoScrollSpeed;
                } else if (cameraX < scrollThresholds[1]) {
                    if (scrollTick++ % 10 == 0 && autoScrollSpeed < 6) {
                        autoScrollSpeed++;
                    }
                    cameraX += autoScrollSpeed;
                } else {
                    if (scrollTick++ % 10 == 0 && autoScrollSpeed < 10) {
                        autoScrollSpeed++;
                    }
                    cameraX += autoScrollSpeed;
                }
                // The scrolling left edge pushes the player: normally the hero is kept 16 px
                // inside it; once returningHome is set, the player is instead stopped and put in
                // state 14 when the edge passes posX + 16. The right edge keeps the hero 16 px
                // inside as well.
                if (player.posX - 16 <= cameraX) {
                    if (!returningHome) {
                        hero.posX = cameraX + 16;
                    } else if (cameraX >= player.posX + 16) {
                        player.setVelocity(0, 0);
                        player.changeState((byte) 14);
                    }
                } else if (player.posX + 16 >= cameraX + 320) {
                    hero.posX = cameraX + 320 - 16;
                }
            }
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX + 320 > mapCols << 4) {
                cameraX = (mapCols << 4) - 320;
            }
            cameraY = cameraTarget.posY - 120;
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY + 240 > mapRows << 4) {
                cameraY = (mapRows << 4) - 240;
            }
            applyMoveOffset();
            return;
        }
        // Stage 31 does not follow horizontally; outside its cutscene only the clamps apply.
        if (currentStage == 31) {
            if (cutsceneActive) {
                return;
            }
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX + 320 > mapCols << 4) {
                cameraX = (mapCols << 4) - 320;
            }
            cameraY = cameraTarget.posY - 120;
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY + 240 > mapRows << 4) {
                cameraY = (mapRows << 4) - 240;
            }
            applyMoveOffset();
            return;
        }
        if (cutsceneActive) {
            return;
        }
        // Eases the lead back toward the centre after flipLayout has moved it.
        slideOffset += 8;
        if (slideOffset >= 160) {
            slideOffset = 160;
        }
        if (!scrollingToTarget) {
            cameraX = cameraTarget.facing == 1 ? cameraTarget.posX + slideOffset - 320 : cameraTarget.posX - slideOffset;
        } else {
            int target;
            if ((target = cameraTarget.facing == 1 ? cameraTarget.posX + slideOffset - 320 - scrollBase
                    : cameraTarget.posX - slideOffset - scrollBase) > 0) {
                if (scrollOffset < target) {
                    scrollOffset += 4;
                } else {
                    scrollingToTarget = false;
                    scrollOffset = target;
                }
            } else if (scrollOffset > target) {
                scrollOffset -= 4;
            } else {
                scrollingToTarget = false;
                scrollOffset = target;
            }
            cameraX = scrollBase + scrollOffset;
        }
        // Extra limits: the camera is kept at least 16 px right of clampMinX and its right edge at
        // clampMaxX, and scrollBase follows. In stage 4 with clampMinX -1 and clampMaxX 240,
        // cameraX + 320 >= 240 for any x from -80 up, so cameraX becomes -80 and the map clamp
        // below sets 0.
        if (clampMinX != -1 || clampMaxX != -1) {
            if (cameraX < clampMinX + 16) {
                scrollBase = cameraX = clampMinX + 16;
            } else {
                scrollBase = cameraX;
            }
            if (cameraX + 320 >= clampMaxX) {
                scrollBase = cameraX = clampMaxX - 320;
            } else {
                scrollBase = cameraX;
            }
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + 320 > mapCols << 4) {
            cameraX = (mapCols << 4) - 320;
        }
        cameraY = cameraTarget.posY - 120;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + 240 > mapRows << 4) {
            cameraY = (mapRows << 4) - 240;
        }
        applyMoveOffset();
    }

    /**
     * Restarts the stage 3 chase from the map's left edge at the base speed.
     */
    final void resetScrollEnd() {
        if (currentStage == 3) {
            cameraX = 0;
            autoScrollSpeed = 2;
            scrollTick = 0;
            hero.velX = autoScrollSpeed;
            returningHome = false;
        }
    }

    /**
     * Animated layers (mode not 0) slide by tileScrollShift pixels per frame and wrap at their
     * image width; others follow the camera scaled by a right shift, so cameraX 400 with shift 2
     * gives 100, a quarter-speed parallax.
     */
    private void updateTiles() {
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileAnimMode[i] != 0) {
                    tileShiftX[i] += tileScrollShift[i];
                    if (tileShiftX[i] >= tileImageWidths[i]) {
                        tileShiftX[i] = 0;
                    }
                } else {
                    tileShiftX[i] = (short) (cameraX >> tileScrollShift[i]);
                }
            }
        }
    }

    /**
     * Starts a shake: the steps count down from stepX and stepY to 0, so stepX + 1 horizontal
     * offsets are applied, one per frame.
     */
    public final void setMoveOffset(int tableX, int tableY, int stepX, int stepY) {
        moveTableX = (byte) tableX;
        moveTableY = (byte) tableY;
        moveStepX = (short) stepX;
        moveStepY = (short) stepY;
    }

    /**
     * Moves the camera and the player's pending position by the same table entry, one entry per
     * frame on each axis.
     */
    private void applyMoveOffset() {
        if (moveStepY >= 0) {
            cameraY -= PetRenderer.shakeOffsetsY[moveTableY][moveStepY];
            player.nextY -= PetRenderer.shakeOffsetsY[moveTableY][moveStepY];
            moveStepY--;
        }
        if (moveStepX >= 0) {
            cameraX -= PetRenderer.shakeOffsetsX[moveTableX][moveStepX];
            player.nextX -= PetRenderer.shakeOffsetsX[moveTableX][moveStepX];
            moveStepX--;
        }
    }

    /**
     * run() consumes this once the player's actionTimer is 0: eventType becomes type - 1; 99
     * enters state 8 directly, 100 enters nothing, any other value enters state 8 only when
     * ResourceLoader.mapTable[type - 1][0] equals type. toggleObject(paramA, paramB) then runs.
     * Event 8 is queued right away.
     */
    public final void queueEvent(int type, int paramA, int paramB) {
        pendingTransition = eventType = (byte) type;
        eventParamA = (byte) paramA;
        eventParamB = (byte) paramB;
        EventScheduler.enqueue(8, eventType, 0);
    }

    /**
     * Counts enabled wave enemies before eventQueue.checkTrigger, so the trigger sees this frame's
     * count.
     */
    private void updateEnemyCount() {
        enemyCount = 0;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].enabled) {
                    enemyCount++;
                }
            }
        }
        eventQueue.checkTrigger();
    }

    /**
     * Fires scheduler events for dormant actors: items entering the view (23), items with moveType
     * 11 (24) and hotspots on screen (25); traps in view simply become active. Each check repeats
     * every frame until the actor is in use.
     */
    private void checkTriggers() {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (!items[i].inUse && intersects(items[i].getBox(), getViewRect())) {
                    EventScheduler.enqueue(23, i, 0);
                }
            }
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (!items[i].inUse && items[i].moveType == 11) {
                    EventScheduler.enqueue(24, i, 0);
                }
            }
        }
        if (hotspots != null) {
            for (int i = 0; i < hotspots.length; i++) {
                int[] box;
                if (!hotspots[i].inUse && Actor.isOnScreen((box = hotspots[i].getBox())[0], box[1], box[2], box[3],
                        cameraX, cameraY, 320, 240)) {
                    EventScheduler.enqueue(25, i, 0);
                }
            }
        }
        if (traps != null) {
            for (int i = 0; i < traps.length; i++) {
                if (!traps[i].inUse && intersects(traps[i].getBox(), getViewRect())) {
                    traps[i].inUse = true;
                }
            }
        }
    }

    /**
     * Draws the screen for uiState and, in play, for gameState. Any exception is caught and
     * printed, leaving the frame as drawn so far, so it never reaches the repaint caller.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(font);
            paintState: switch (uiState) {
                case 0:
                    g.setColor(16777215);
                    g.fillRect(0, 0, 320, 240);
                    // Splash: the first image for the first 26 frames (stateTimer 0 to 25), then
                    // the second; anchor 3 centres each image.
                    if (stateTimer <= 25) {
                        g.drawImage(backgroundImages[0], screenWidth / 2, screenHeight / 2, 3);
                        return;
                    }
                    g.drawImage(backgroundImages[1], screenWidth / 2, screenHeight / 2, 3);
                    break;
                // Title prompt: centred lines and two corner labels for the two keys run() accepts
                // here.
                case 2: {
                    PetRenderer.clipToScreen(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    PetRenderer.clipToScreen(g);
                    drawShadowText(g, ResourceLoader.uiTexts[17], screenWidth / 2, screenHeight / 2 - 27, 17, 16777215,
                            5645229);
                    drawShadowText(g, "(" + ResourceLoader.uiTexts[45], screenWidth / 2, screenHeight / 2 - 5, 17,
                            16777215, 5645229);
                    drawShadowText(g, ResourceLoader.uiTexts[46] + ")", screenWidth / 2, screenHeight / 2 + 15, 17,
                            16777215, 5645229);
                    drawShadowText(g, ResourceLoader.uiTexts[18], 10, 210, 20, 16777215, 5645229);
                    String s = ResourceLoader.uiTexts[19];
                    drawShadowText(g, s, 320 - font.stringWidth(s) - 10, 210, 20, 16777215, 5645229);
                    break;
                }
                case 3:
                    updateTiles();
                    drawTiles(g);
                    PetRenderer.renderParticles(g);
                    // The overwrite confirmation is drawn over the title menu: a band, the 160x35
                    // panel region at x 0 and again at x 160 with transform 1, the warning line
                    // and the two choices.
                    if (!confirmRestart) {
                        drawMainMenu(g);
                        break;
                    }
                    drawMainMenu(g);
                    PetRenderer.clipToScreen(g);
                    g.setClip(0, 0, 320, 240);
                    g.setColor(4601897);
                    g.fillRect(0, 105, 320, 60);
                    g.setColor(7899236);
                    g.drawRect(1, 104, 318, 61);
                    PetRenderer.clipToScreen(g);
                    g.drawImage(panelImages[0], 0, 240 - panelImages[0].getHeight(), 20);
                    PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, 240 - panelImages[0].getHeight(), 1,
                            panelImages[0]);
                    PetRenderer.clipToScreen(g);
                    g.setColor(16777215);
                    g.setColor(15067600);
                    g.drawString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u4f1a\u8986\u76d6\u539f\u6709\u8bb0\u5f55",
                            getWidth() / 2, 125, 17);
                    g.setColor(16777215);
                    g.drawString("\u786e\u5b9a", 5, 240 - font.getHeight() - 5, 20);
                    g.drawString("\u53d6\u6d88", 320 - (font.stringWidth("\u5218") << 1) - 5,
                            240 - font.getHeight() - 5, 20);
                    break;
                case 4:
                    g.setColor(4274261);
                    g.fillRect(0, 0, 320, 240);
                    PetRenderer.clipToScreen(g);
                    g.setColor(8026746);
                    g.drawString(ResourceLoader.uiTexts[30], screenWidth / 2, screenHeight / 2, 17);
                    drawBackButton(g);
                    break;
                case 5:
                    g.setColor(4274261);
                    g.fillRect(0, 0, 320, 240);
                    PetRenderer.clipToScreen(g);
                    drawSettings(g);
                    break;
                case 6:
                    drawListPage(g, ResourceLoader.helpPages);
                    break;
                case 7: {
                    String[] texts = ResourceLoader.aboutPages;
                    g.setColor(4274261);
                    g.fillRect(0, 0, 320, 240);
                    PetRenderer.clipToScreen(g);
                    drawShadowText(g, ResourceLoader.uiTexts[48], screenWidth / 2, 8, 17, 16777215, 4997748);
                    drawPagedList(g, texts, selectedIndex);
                    g.setColor(16777215);
                    g.drawString(String.valueOf(selectedIndex + 1), 148, 217, 20);
                    g.drawString("/", 160, 217, 20);
                    // Page count is the ceiling of texts.length / itemsPerPage: 15 texts at 7 per
                    // page give 3.
                    g.drawString(String.valueOf(texts.length % itemsPerPage != 0 ? texts.length / itemsPerPage + 1
                            : texts.length / itemsPerPage), 170, 217, 20);
                    // arrowShift runs 0, 1, 2 and back to 0, nudging the page arrows outward.
                    int arrowShift;
                    if (frameCounter <= 2) {
                        arrowShift = frameCounter++;
                    } else {
                        arrowShift = 0;
                        frameCounter = 0;
                    }
                    PetRenderer.drawArrow(g, 86 - arrowShift + 40, 225, 2, 16777215);
                    g.setClip(0, 0, 320, 240);
                    PetRenderer.drawArrow(g, arrowShift + 156 + 40, 225, 3, 16777215);
                    drawBackButton(g);
                    break;
                }
                case 9:
                    switch (gameState) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                        case 9:
                            drawGame(g);
                            // While an active script of type 108 waits for a key, a banner names
                            // the key from PetRenderer.keypadKeys[script[4]]; in stage 1 it sits
                            // 40 px higher.
                            if (Hero.activeScript != null && Hero.activeScript[0] == 108
                                    && Hero.activeScript[1] != 0) {
                                PetRenderer.clipToScreen(g);
                                int shift = 0;
                                if (currentStage == 1) {
                                    shift = 40;
                                }
                                g.drawImage(panelImages[0], 0, screenHeight / 2 - 40 - shift, 20);
                                PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40 - shift, 1,
                                        panelImages[0]);
                                PetRenderer.clipToScreen(g);
                                g.setColor(16777215);
                                g.drawString("\u8bf7\u6309" + PetRenderer.keypadKeys[Hero.activeScript[4]] + "\u952e",
                                        screenWidth / 2, screenHeight / 2 + 8 - 40 - shift, 17);
                            }
                            break;
                        case 1:
                            drawCredits(g);
                            break;
                        // Game-over menu over the frozen scene; the highlight bar moves 30 px per
                        // row.
                        case 2:
                            drawGame(g);
                            PetRenderer.clipToScreen(g);
                            g.setColor(0);
                            g.fillRect(87, 59, 144, 122);
                            g.setColor(16777215);
                            g.drawRect(86, 58, 146, 124);
                            g.setColor(30968);
                            g.fillRect(95, 145 + selectedRow * 30 - 43, 126, 21);
                            g.setColor(16777215);
                            g.drawString(systemMessages[3], 160, 105, 17);
                            g.drawString(systemMessages[4], 160, 135, 17);
                            break;
                        // In-game menu: frame, tab title and bobbing arrows, then the open tab.
                        case 7:
                            drawGame(g);
                            g.setClip(0, 0, 320, 240);
                            drawFrame(g);
                            drawOutlinedText(g, PetRenderer.categoryNames[selectedIndex], 160, 32, 17, 5260129, 16777215);
                            upgradeScreen.drawIcon(g, 8, 0, 90 + PetRenderer.nextFrame(11, 11) + 35, 38, 20);
                            upgradeScreen.drawIcon(g, 9, 0, 145 + PetRenderer.nextFrame(12, 12) + 40, 38, 20);
                            switch (subMode) {
                                case 0:
                                    switch (subMenuState) {
                                        case 1:
                                            drawOptions(g);
                                            break;
                                        case 2:
                                            drawListPage(g, ResourceLoader.helpPages);
                                            return;
                                        case 4:
                                            drawSystemMenu(g);
                                            break;
                                        default:
                                            return;
                                    }
                                    break;
                                case 3:
                                    drawQuests(g);
                                    return;
                                case 4:
                                    drawFeed(g);
                                    PetRenderer.clipToScreen(g);
                                    // Pet tab notices: state 1 shows a level-up notice and leaves
                                    // through the paintState label, state 2 shows the max-level
                                    // notice.
                                    switch (UpgradeScreen.state) {
                                        case 1:
                                            UpgradeScreen.drawLevelUpNotice(g, elementNames[UpgradeScreen.selectedSlot],
                                                    Hero.petLevels[UpgradeScreen.selectedSlot]);
                                            break paintState;
                                        case 2:
                                            UpgradeScreen.drawMaxLevelNotice(g);
                                            return;
                                        default:
                                            return;
                                    }
                                case 5:
                                    drawCharacterStats(g);
                                    break;
                                case 6:
                                    drawStatus(g);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 14:
                            drawGame(g);
                            slotScreen.render(g);
                            break;
                        case 18:
                            upgradeScreen.paintMap(g);
                            break;
                        case 20:
                            drawGame(g);
                            upgradeScreen.paint(g);
                            break;
                        case 23:
                            drawGame(g);
                            UpgradeScreen.drawItemCountMessage(g);
                            break;
                        case 24:
                            drawGame(g);
                            UpgradeScreen.drawMessage(g, dialogLabels[7]);
                            break;
                        case 25:
                            drawGame(g);
                            UpgradeScreen.drawMessage(g, dialogLabels[6]);
                            break;
                        case 26:
                            UpgradeScreen.drawHintMessage(g);
                            break;
                        case 27:
                            UpgradeScreen.drawTipMessage(g);
                            return;
                        default:
                            return;
                    }
                    break;
                case 15:
                    drawLoadingBar(g);
                    break;
                // Pause screen, shown until any key is pressed.
                case 16:
                    PetRenderer.clipToScreen(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    g.setColor(16777215);
                    g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth >> 1, screenHeight >> 1, 17);
                    break;
                case 18:
                    drawTileGrid(g);
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
            System.out.println("paint error " + e + " state = " + uiState + ",gameState = " + gameState);
        }
    }

    // mosaic transition
    private void drawTileGrid(Graphics g) {
        // Blacks out a 21 x 16 grid of squares centred at 8 + 16k, each 2 * textIndex wide. At
        // textIndex 8 the square of column c spans x 16c to 16c + 16, so the whole screen is
        // covered just as run() switches state.
        g.setColor(0);
        for (int col = 0; col <= 20; col++) {
            for (int row = 0; row <= 15; row++) {
                g.fillRect(8 + (col << 4) - textIndex, 8 + (row << 4) - textIndex, 2 * textIndex, 2 * textIndex);
            }
        }
    }

    /**
     * The highlighted row is derived from musicOn every frame, so it always shows the actual music
     * state.
     */
    private void drawSettings(Graphics g) {
        PetRenderer.clipToScreen(g);
        selectedRow = musicOn ? 0 : 1;
        for (int i = 0; i < musicOptions.length; i++) {
            int color = i == selectedRow ? 16777215 : 6908779;
            drawShadowText(g, musicOptions[i], screenWidth / 2, 80 + i * 36, 17, 0, color);
        }
        g.drawImage(ringImages[2], 60, 129 + 36 * selectedRow - 42, 20);
        drawBackButton(g);
    }

    /**
     * Music options inside the in-game menu, driven by cursorRow instead of selectedRow.
     */
    private void drawOptions(Graphics g) {
        PetRenderer.clipToScreen(g);
        for (int i = 0; i < musicOptions.length; i++) {
            int color = i == cursorRow ? 16777215 : 6908779;
            drawShadowText(g, musicOptions[i], screenWidth / 2, 94 + i * 36, 17, 0, color);
        }
        g.drawImage(ringImages[2], 110, 138 + 36 * cursorRow - 36, 20);
    }

    static int measureText(String text) {
        return font.stringWidth(text);
    }

    /**
     * Before a key, a blinking prompt; after it, a panel made of four copies of one 89x111 region
     * with transforms 0 to 3, six rows 30 px apart and a cursor ring. startMenuOpen steps fadeStep
     * 0, 5, 10 over two frames, then sets startMenuDone.
     */
    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, 320, 240);
        if (!startMenuShown) {
            if (blinkTick < 14) {
                blinkTick++;
            } else {
                blinkTick = 0;
            }
        }
        PetRenderer.clipToScreen(g);
        int menuWidth = ringImages[3].getWidth() << 1;
        int menuHeight = ringImages[3].getHeight() << 1;
        // Left and top that centre the doubled ring image: (320 - menuWidth) / 2, since the shift
        // binds looser than the minus.
        int left = 320 - menuWidth >> 1;
        int top = 240 - menuHeight >> 1;
        if (startMenuShown) {
            PetRenderer.drawRegionTransformed(g, 0, 0, 89, 111, left, top, 0, ringImages[3]);
            PetRenderer.drawRegionTransformed(g, 0, 0, 89, 111, left + menuWidth / 2, top, 1, ringImages[3]);
            PetRenderer.drawRegionTransformed(g, 0, 0, 89, 111, left, top + menuHeight / 2, 2, ringImages[3]);
            PetRenderer.drawRegionTransformed(g, 0, 0, 89, 111, left + menuWidth / 2, top + menuHeight / 2, 3,
                    ringImages[3]);
            PetRenderer.clipToScreen(g);
            for (int i = 0; i < startMenuItems.length; i++) {
                drawShadowText(g, startMenuItems[i], 320 - font.stringWidth(startMenuItems[i]) >> 1, top + 25 + i * 30,
                        20, 16777215, 4997748);
            }
            PetRenderer.clipToScreen(g);
            g.drawImage(ringImages[2], 102, top + 25 + 5 + selectedRow * 30, 20);
        }
        PetRenderer.nextSeqIndex(0, 1);
        if (!startMenuShown) {
            g.drawImage(ringImages[1], 247, 40, 20);
            g.drawImage(ringImages[0], 217, 30, 20);
            PetRenderer.clipToScreen(g);
            if (blinkTick % 5 <= 2) {
                PetRenderer.clipToScreen(g);
                drawShadowText(g, "\u6309\u4efb\u610f\u952e\u8fdb\u5165", 160, 200, 17, 13044138, 16777215);
            }
        }
        if (startMenuOpen && !startMenuDone) {
            int step;
            if (fadeStep < 10) {
                fadeStep = step = fadeStep + 5;
            } else {
                step = 10;
            }
            fadeStep = step;
            if (fadeStep == 10) {
                startMenuDone = true;
            }
        }
    }

    // splits text at '&'; text after the last '&' is dropped
    private static String[] splitLines(String text) {
        // Example: "ab&cd&" gives {"ab", "cd"}, while "ab&cd" gives only {"ab"} and text with no
        // '&' gives an empty array.
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void drawCredits(Graphics g) {
        if (menuScroll <= 220 && stateTimer++ >= 56) {
            stateTimer = 56;
        }
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        PetRenderer.clipToScreen(g);
        g.setColor(16777215);
        for (int i = 0; i < ResourceLoader.creditLines.length; i++) {
            g.drawString(ResourceLoader.creditLines[i], screenWidth / 2, i * 20 + menuScroll, 17);
        }
        g.setColor(0);
        g.fillRect(0, 0, 320, 80);
        g.setColor(0);
        g.fillRect(0, 160, 320, 80);
        g.setColor(16711680);
        g.fillRect(0, 159, 320, 1);
        g.fillRect(0, 80, 320, 1);
        g.setColor(16777215);
        if (textIndex < blinkPattern.length - 1) {
            textIndex++;
        } else {
            textIndex = 0;
        }
        if (blinkPattern[textIndex] == 1) {
            String s = ResourceLoader.uiTexts[25];
            g.drawString(s, 320 - font.stringWidth(s) - 10, 217, 20);
        }
    }

    /**
     * Draws one frame of play from back to front: background layers, tile map, particles, actors,
     * screen effects, HUD, dialogue and the reward counter. debug records the last section reached
     * so the catch can report where drawing stopped.
     */
    private void drawGame(Graphics g) {
        int debug = 0;
        try {
            debug = 2000;
            viewRect = getViewRect();
            debug = 2001;
            // Stage 0 draws no tile map; stage 31 draws its boxes before the map as well as after
            // it with the others.
            switch (currentStage) {
                case 0:
                    updateTiles();
                    drawTiles(g);
                    PetRenderer.renderParticles(g);
                    break;
                case 31:
                    updateTiles();
                    drawTiles(g);
                    drawVisibleSprites(g, boxes);
                    drawMap(g);
                    PetRenderer.renderParticles(g);
                    break;
                default:
                    updateTiles();
                    if (currentStage == 4) {
                        g.setColor(15329245);
                        PetRenderer.clipToScreen(g);
                        g.fillRect(0, 0, 320, 240);
                    }
                    drawTiles(g);
                    drawMap(g);
                    PetRenderer.renderParticles(g);
                    break;
            }
            debug = 1;
            drawVisibleSprites(g, boxes);
            debug = 2;
            drawSpriteList(g, stageDrops);
            drawSpriteList(g, effectsPool);
            debug = 3;
            drawSpriteList(g, hotspots);
            debug = 3334;
            if (currentStage != 31) {
                drawSpriteList(g, items);
            }
            debug = 4;
            drawSpriteList(g, traps);
            debug = 6;
            DemoActor[] npcList = this.npcs;
            if (npcList != null) {
                for (int i = 0; i < npcList.length; i++) {
                    if (npcList[i].inUse && intersects(npcList[i].getBoxAt(false), viewRect)) {
                        npcList[i].draw(g);
                    }
                }
            }
            debug = 17;
            if (objects != null) {
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i].inUse && intersects(objects[i].getBox(), getViewRect())) {
                        objects[i].draw(g);
                    }
                }
            }
            debug = 8;
            // Colour cycle, one PetRenderer.colors entry per frame, or solid black.
            if (displayModes[1] == 1 || displayModes[1] == 2) {
                g.setClip(0, 0, 320, 240);
                if (displayModes[1] == 1) {
                    if (fadeIndex <= PetRenderer.colors.length - 1) {
                        g.setColor(PetRenderer.colors[fadeIndex]);
                        g.fillRect(0, 0, 320, 240);
                        fadeIndex++;
                    } else {
                        fadeIndex = 0;
                    }
                } else if (displayModes[1] == 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                }
            }
            if (displayModes[0] == 1) {
                PetRenderer.fadeScreen(g, screenFlash, 25);
            }
            // Effects of kind 27 are drawn here, behind the actors; all other kinds after the
            // shots further down.
            Missile[] effectList = this.effects;
            if (effectList != null) {
                for (int i = 0; i < effectList.length; i++) {
                    if (effectList[i].inUse && effectList[i].kind == 27 && intersects(effectList[i].getBox(), viewRect)) {
                        effectList[i].draw(g);
                    }
                }
            }
            debug = 11;
            if (enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].enabled && enemies[i].visible
                            && intersects(enemies[i].getBoxAt(true), viewRect)) {
                        enemies[i].draw(g);
                    }
                }
            }
            debug = 12;
            // Enemies count as visible when either their body box or their hit box meets the view.
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i].enabled && sprites[i].visible) {
                    if (sprites[i] instanceof Enemy) {
                        if (intersects(sprites[i].getBoxAt(false), viewRect)
                                || intersects(((Enemy) sprites[i]).getHitBox(), viewRect)) {
                            sprites[i].draw(g);
                        }
                    } else if (intersects(sprites[i].getBoxAt(false), viewRect)) {
                        sprites[i].draw(g);
                    }
                }
            }
            debug = 13;
            // Pets are drawn above all other actors.
            if (hero.pet.visible) {
                hero.pet.draw(g);
            }
            if (hero.extraPet.visible) {
                hero.extraPet.draw(g);
            }
            drawHint(g, 0);
            drawHint(g, 4);
            drawHint(g, 5);
            drawHint(g, 7);
            drawHint(g, 8);
            debug = 13;
            // Enemy shots use a wider rectangle, starting 100 px beyond the left and top edges and
            // 420x340 in size.
            Projectile[] shotList = this.enemyShots;
            if (shotList != null) {
                for (int i = 0; i < shotList.length; i++) {
                    if (shotList[i].inUse && intersects(shotList[i].getBox(),
                            makeRect(cameraX - 100, cameraY - 100, 420, 340))) {
                        shotList[i].draw(g);
                    }
                }
            }
            debug = 14;
            drawSpriteList(g, bullets);
            debug = 15;
            drawSpriteList(g, enemyDrops);
            debug = 9;
            if (effectList != null) {
                for (int i = 0; i < effectList.length; i++) {
                    if (effectList[i].inUse && effectList[i].kind != 27 && intersects(effectList[i].getBox(), viewRect)) {
                        effectList[i].draw(g);
                    }
                }
            }
            debug = 10;
            if (currentStage != 31) {
                // status bar
                g.setFont(font);
                PetRenderer.clipToScreen(g);
                PetRenderer.drawRegionTransformed(g, 0, 0, 85, 66, 0, 0, 0, hudImages[0]);
                PetRenderer.drawRegionTransformed(g, 0, 66, 76, 21, 85 + hudBarLength, 0, 0, hudImages[0]);
                PetRenderer.drawRegionTransformed(g, 0, 87, 56, 12, 85, 17, 0, hudImages[0]);
                for (int i = 0; i < hudBarLength; i++) {
                    PetRenderer.drawRegionTransformed(g, 84, 7, 1, 11, i + 85, 7, 0, hudImages[0]);
                }
                // The HP bar grows 1 px per frame until it matches UpgradeScreen.bonusTotal,
                // widening Hero.hpBarWidth alongside.
                if (hudBarLength < UpgradeScreen.bonusTotal) {
                    hudBarLength++;
                    Hero.hpBarWidth++;
                }
                PetRenderer.clipToScreen(g);
                hudRightWidth = 50;
                PetRenderer.drawPetPart(g, 320 - hudRightWidth, 3, 4, 4);
                PetRenderer.drawNumber(g, hudImages[2], 320 - hudRightWidth + 30, 7, 7, 8, player.properties[6].value, 1);
                PetRenderer.nextSeqIndex(5, 5);
                PetRenderer.drawPetPart(g, 320 - hudRightWidth, 20, 5, 5);
                PetRenderer.drawNumber(g, hudImages[2], 320 - hudRightWidth + 30, 33, 7, 8, player.properties[20].value, 1);
                PetRenderer.clipToScreen(g);
                // Filled HP as five colour stripes at y 9 to 15, width value * hpBarWidth / max:
                // 50 of 200 HP with hpBarWidth 100 gives 25 px. max must not be 0.
                g.setColor(11287608);
                g.fillRect(59, 9, player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 1);
                g.setColor(15611454);
                g.fillRect(59, 10, player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 1);
                g.setColor(16711680);
                g.fillRect(59, 11, player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 3);
                g.setColor(15611454);
                g.fillRect(59, 14, player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 1);
                g.setColor(11287608);
                g.fillRect(59, 15, player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 1);
                PetRenderer.clipToScreen(g);
                // MP bar, 74 px at full; at or above max it flashes between the two barColors.
                int mpWidth;
                if ((mpWidth = player.properties[1].value * 74 / player.properties[1].max) > 0) {
                    if (player.properties[1].value >= player.properties[1].max) {
                        mpBlinkIndex = mpBlinkIndex > 0 ? 0 : mpBlinkIndex + 1;
                        g.setColor(barColors[mpBlinkIndex]);
                        g.fillRect(59, 20, mpWidth, 5);
                    } else {
                        g.setColor(6293241);
                        g.fillRect(59, 20, mpWidth, 5);
                    }
                }
                if (pulseIndex >= pulseColors.length - 1) {
                    pulseIndex = pulseColors.length - 1;
                } else {
                    pulseIndex++;
                }
                g.setColor(pulseColors[pulseIndex]);
                // The heal step runs after the stripes above and before the empty part below, so
                // this frame's empty part already uses the healed value.
                if (healTimer != -1) {
                    if ((healTimer += 2) < 0) {
                        player.properties[0].value += 2;
                    } else {
                        player.properties[0].value = healTarget;
                        healTimer = -1;
                    }
                    if (player.properties[0].value >= player.properties[0].max) {
                        player.properties[0].value = player.properties[0].max;
                    }
                }
                // Empty part of the HP bar, from the end of the fill to hpBarWidth, in the current
                // pulse colour.
                g.fillRect(59 + player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 10,
                        Hero.hpBarWidth - player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 1);
                g.fillRect(59 + player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 11,
                        Hero.hpBarWidth - player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 5);
                g.fillRect(59 + player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 16,
                        Hero.hpBarWidth - player.properties[0].value * Hero.hpBarWidth / player.properties[0].max, 1);
                // Each hotbar slot shows its icon once Hero.isTriggered(i), otherwise a black
                // square.
                for (int i = 0; i < hotbarPos.length; i++) {
                    if (Hero.isTriggered(i)) {
                        PetRenderer.drawRegionTransformed(g, hotbarPos[i][0], hotbarPos[i][1], 20, 20, hotbarX[i], 215, 0,
                                hudImages[4]);
                    } else {
                        g.setColor(0);
                        g.setClip(hotbarX[i], 215, 20, 20);
                        g.fillRect(hotbarX[i], 215, 20, 20);
                    }
                }
                PetRenderer.clipToScreen(g);
                // Slot frames sit 3 px left of each slot's x.
                g.drawImage(hudImages[3], 135, 240 - hudImages[3].getHeight() - 2, 20);
                g.drawImage(hudImages[3], 163, 240 - hudImages[3].getHeight() - 2, 20);
                g.drawImage(hudImages[3], 191, 240 - hudImages[3].getHeight() - 2, 20);
                g.drawImage(hudImages[3], 289, 240 - hudImages[3].getHeight() - 2, 20);
                drawShadowText(g, "\u83dc\u5355", 2, 240 - fontHeight - 3, 20, 16711680, 16777215);
                // cooldown shading over the skill slots
                for (int i = 0; i < Hero.slotStates.length; i++) {
                    // Cooldown shade over each triggered slot whose state is not 2: the top
                    // Hero.maxStack - getTuning(i) - stacks[i] rows of hudImages[1].
                    if (Hero.slotStates[i] != 2 && Hero.isTriggered(i)) {
                        PetRenderer.drawRegionTransformed(g, 0, 0, hudImages[1].getWidth(),
                                Hero.maxStack - Hero.getTuning(i) - Hero.stacks[i], hotbarX[i], 215, 0,
                                hudImages[1]);
                    }
                }
                PetRenderer.clipToScreen(g);
                g.drawImage(hudImages[6], 320 - hudImages[6].getWidth() - 3, 240 - hudImages[6].getHeight() - 2, 20);
                // Boss stages get a vertical health bar per living enemy, 30 px apart, filling 146
                // px from the bottom: 73 of 146 HP fills 73 px starting at y 66 + 146 - 73 = 139
                // for the first bar.
                if (isBossStage()) {
                    PetRenderer.clipToScreen(g);
                    // Skips the last entry, which is always the player, since hero is appended
                    // after enemies when the stage loads.
                    for (int i = 0; i < sprites.length - 1; i++) {
                        if (sprites[i] instanceof Enemy && sprites[i].properties[0].value > 0) {
                            // In stage 23 only the first enemy's bar is drawn.
                            if (currentStage == 23 && i == 1) {
                                break;
                            }
                            g.setColor(15461355);
                            g.drawRect(304, 64 + i * 30, 10, 148);
                            g.setColor(0);
                            g.fillRect(305, 64 + i * 30 + 1, 9, 147);
                            g.setColor(30968);
                            g.fillRect(305, 66 + i * 30 + 146
                                    - sprites[i].properties[0].value * 146 / sprites[i].properties[0].max, 9,
                                    sprites[i].properties[0].value * 146 / sprites[i].properties[0].max);
                        }
                    }
                }
            }
            debug = 22;
            int step = 0;
            // Only the counter runs here. fadeCounter climbs 6 per frame (6, 12, ..., 30) while
            // the scene waits, and after confirmPressed falls 30, 20, 10, 0; at 0 handleBack ends
            // the scene. Stages 0, 1 and 2 skip this, stage 3 runs it only in gameState 4, others
            // in 4 and 5.
            fade: {
                try {
                    if (currentStage != 1 && currentStage != 2 && currentStage != 0) {
                        if (currentStage == 3) {
                            step = 1;
                            if (gameState == 4) {
                                if (confirmPressed) {
                                    step = 2;
                                    if (fadeCounter == 0) {
                                        step = 3;
                                        handleBack((byte) 0);
                                        break fade;
                                    }
                                    step = 4;
                                    fadeCounter -= 10;
                                }
                                if (fadeCounter != 30 && !confirmPressed) {
                                    step = 5;
                                    fadeCounter += 6;
                                }
                            }
                        } else if (gameState == 4 || gameState == 5) {
                            step = 6;
                            g.setColor(16777215);
                            g.setClip(0, 0, 320, 240);
                            if (confirmPressed) {
                                if (fadeCounter == 0) {
                                    step = 7;
                                    handleBack((byte) 0);
                                    break fade;
                                }
                                step = 8;
                                fadeCounter -= 10;
                            }
                            if (fadeCounter != 30 && !confirmPressed) {
                                step = 9;
                                fadeCounter += 6;
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("drawDemoEffect error =  " + e + "debug = " + step);
                }
            }
            // Typewriter reveal: the window ends at 32 + 16 * textLineIndex, capped at the last
            // character, and textIndex grows one per frame to one past it. For a 40-character
            // body, page 0 stops at 33 characters; after one page textLineIndex 1 gives 48, capped
            // at 39, so all 40 show.
            if (textActive && pendingTextId != -1) {
                String body = textBody;
                if (textDone) {
                    textIndex = textEnd + 1;
                } else {
                    int lastChar;
                    if ((lastChar = 32 + (textLineIndex << 4)) >= body.length()) {
                        lastChar = body.length() - 1;
                    }
                    if (textIndex <= lastChar) {
                        textIndex++;
                    } else {
                        textDone = true;
                    }
                    textEnd = (short) lastChar;
                }
                drawTextBox(g, 2, 188, body.substring(0, textIndex), 2, 23);
            }
            debug = 24;
            // Reward counter: drawn with its icon blinking during the first seven frames the count
            // stays unchanged, then steadily. After 15 unchanged frames an effect starts near the
            // counter (except in stage 31), event 32 carries the count to the scheduler and the
            // count resets. Any change restarts the wait.
            if (rewardCount != 0) {
                g.setClip(0, 0, 320, 240);
                byte[] blinkFrames = {12, 12, 14, 14, 14, 12, 12};
                if (rewardTicks < blinkFrames.length) {
                    byte phase;
                    if (rewardPhase < blinkFrames.length) {
                        rewardPhase = (byte) ((phase = rewardPhase) + 1);
                    } else {
                        phase = 0;
                        rewardPhase = 0;
                    }
                    if (blinkFrames[phase] == 12) {
                        PetRenderer.drawNumber(g, hudImages[8], 220, 45, 16, 16, rewardCount, 17);
                        g.drawImage(hudImages[7], 243, 39, 20);
                    } else {
                        PetRenderer.drawNumber(g, hudImages[8], 220, 45, 16, 16, rewardCount, 17);
                    }
                } else {
                    PetRenderer.drawNumber(g, hudImages[8], 220, 45, 16, 16, rewardCount, 17);
                    g.drawImage(hudImages[7], 243, 39, 20);
                }
                if (lastRewardCount == rewardCount) {
                    rewardTicks++;
                    if (rewardTicks >= 15) {
                        rewardEffectIndex = findFreeEffect();
                        if (currentStage != 31) {
                            // The effect is placed at screen 190, 50, turned into world
                            // coordinates by adding the camera.
                            effectsPool[rewardEffectIndex].init(190 + cameraX, 50 + cameraY, 1, 2);
                        }
                        int index = rewardEffectIndex;
                        EventScheduler.enqueue(32, 6, rewardCount);
                        effectsPool[index].setPhase(3);
                        rewardTicks = 0;
                        rewardCount = 0;
                    }
                } else {
                    rewardTicks = 0;
                }
            }
            // This frame's count is kept so the next frame can tell whether it changed.
            lastRewardCount = rewardCount;
            drawHint(g, 2);
            PetRenderer.renderBackground(g);
            return;
        } catch (Exception e) {
            System.out.println("drawGaming error" + e + " debug =  " + debug);
            return;
        }
    }

    /**
     * Overlay hints by kind: 0 exit banner, 2 town tutorial chain, 4 floating bonus text, 5
     * skill-locked notice, 7 nothing, 8 one spot in stage 9.
     */
    private void drawHint(Graphics g, int kind) {
        switch (kind) {
            case 0:
                if (showPressHint) {
                    // The banner sits 46 px above the screen middle: a 30 px black strip framed by
                    // alternating coloured and black lines.
                    int top = screenHeight / 2 + 8 - 48 - 6;
                    int height = 30;
                    g.setClip(0, 0, 320, 240);
                    g.setColor(13549893);
                    g.drawLine(0, top, 320, top);
                    g.setColor(0);
                    g.drawLine(0, top + 1, 320, top + 1);
                    g.setColor(13549893);
                    g.drawLine(0, top + 2, 320, top + 2);
                    g.setColor(0);
                    g.fillRect(0, top + 3, 320, height);
                    g.setColor(13549893);
                    g.drawLine(0, top + height + 3, 320, top + height + 3);
                    g.setColor(0);
                    g.drawLine(0, top + height + 4, 320, top + height + 4);
                    g.setColor(13549893);
                    g.drawLine(0, top + height + 5, 320, top + height + 5);
                    g.setClip(0, 0, 320, 240);
                    PetRenderer.clipToScreen(g);
                    g.setColor(16777215);
                    g.drawString("\u63095\u952e", screenWidth / 2, screenHeight / 2 + 8 - 48, 17);
                    return;
                }
                break;
            case 2:
                // Town tutorial chain: hint 0 while hintFlags[0] is 0, hint 1 while [0] is 2 and
                // [1] is not, hint 2 while [1] is 2 and [2] is 0; run() and checkExits advance the
                // flags.
                if (currentStage == 0 && gameState == 0) {
                    if (UpgradeScreen.slotMarks[1] == 1 && hintFlags[0] == 0) {
                        PetRenderer.clipToScreen(g);
                        g.drawImage(panelImages[0], 0, screenHeight / 2 - 40 - 48, 20);
                        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40 - 48, 1,
                                panelImages[0]);
                        PetRenderer.clipToScreen(g);
                        g.setColor(16777215);
                        g.drawString(hintTexts[0], screenWidth / 2, screenHeight / 2 + 8 - 40 - 48, 17);
                    }
                    if (hintFlags[0] == 2 && hintFlags[1] != 2) {
                        PetRenderer.clipToScreen(g);
                        g.drawImage(panelImages[0], 0, screenHeight / 2 - 40 - 48, 20);
                        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40 - 48, 1,
                                panelImages[0]);
                        PetRenderer.clipToScreen(g);
                        g.setColor(16777215);
                        g.drawString(hintTexts[1], screenWidth / 2, screenHeight / 2 + 8 - 40 - 48, 17);
                    }
                    if (hintFlags[1] == 2 && hintFlags[2] == 0) {
                        PetRenderer.clipToScreen(g);
                        g.drawImage(panelImages[0], 0, screenHeight / 2 - 40 - 48, 20);
                        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40 - 48, 1,
                                panelImages[0]);
                        PetRenderer.clipToScreen(g);
                        g.setColor(16777215);
                        g.drawString(hintTexts[2], screenWidth / 2, screenHeight / 2 + 8 - 40 - 48, 17);
                    }
                    return;
                }
                break;
            case 4:
                // The text floats up 2 px per frame for 26 frames, alternating red and white, then
                // the flag is cleared.
                if (Hero.bonusFlag) {
                    PetRenderer.clipToScreen(g);
                    if (blinkCounter++ % 2 == 0) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(16777215);
                    }
                    g.drawString("\u83b7\u5f97\u5ba0\u7269\u98df\u7269", player.posX - 50 - cameraX,
                            player.posY - 60 - floatOffset - cameraY, 20);
                    if (floatOffset >= 50) {
                        Hero.bonusFlag = false;
                        blinkCounter = 0;
                        floatOffset = 0;
                        return;
                    }
                    floatOffset += 2;
                    return;
                }
                break;
            case 5:
                // Shown for 11 frames, idleCounter 0 to 10, after which firstPress is set.
                if (!Hero.firstPress) {
                    PetRenderer.clipToScreen(g);
                    g.drawImage(panelImages[0], 0, screenHeight / 2 - 40, 20);
                    PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40, 1, panelImages[0]);
                    PetRenderer.clipToScreen(g);
                    g.setColor(16777215);
                    g.drawString("\u6280\u80fd\u672a\u5f00\u542f", getWidth() / 2, getHeight() / 2 - 40 + 7, 17);
                    if (Hero.idleCounter++ >= 10) {
                        Hero.firstPress = true;
                        Hero.idleCounter = 0;
                        return;
                    }
                }
                break;
            case 7:
                return;
            case 8:
                // Only while the player is within x 888 to 957 and y 246 to 320 in stage 9.
                if (currentStage == 9 && player.posX > 887 && player.posY <= 320 && player.posX < 958 && player.posY > 245) {
                    PetRenderer.clipToScreen(g);
                    g.drawImage(panelImages[0], 0, screenHeight / 2 - 40, 20);
                    PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, screenHeight / 2 - 40, 1, panelImages[0]);
                    PetRenderer.clipToScreen(g);
                    g.setColor(16777215);
                    g.drawString(hintTexts[4], screenWidth / 2, screenHeight / 2 + 8 - 40, 17);
                }
                break;
            default:
                break;
        }
    }

    /**
     * First free slot: an empty one gets a new Boss, otherwise the first not in use; -1 when all
     * five are busy.
     */
    private int findFreeEffect() {
        for (int i = 0; i < effectsPool.length; i++) {
            if (effectsPool[i] == null) {
                effectsPool[i] = new Boss();
                return i;
            }
            if (!effectsPool[i].inUse) {
                return i;
            }
        }
        return -1;
    }

    /**
     * System tab list: two markers flank the selected row, and the four rows are drawn 24 px apart
     * from y 80.
     */
    private void drawSystemMenu(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(3025715);
        for (int i = 0; i < 2; i++) {
            g.fillArc(70 + i * 92 + 34, 127 + 28 * selectedRow - 44, 5, 5, 20, 360);
        }
        g.setColor(16777215);
        for (int i = 0; i < 2; i++) {
            g.drawArc(70 + i * 92 + 34, 127 + 28 * selectedRow - 44, 6, 6, 20, 360);
        }
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < 4; i++) {
            int color = i == selectedRow ? 16777215 : 8817045;
            drawShadowText(g, systemMenuItems[i], getWidth() / 2, 80 + i * 24, 17, color, 5260129);
        }
    }

    /**
     * Skills tab: panel and slot icons from skillIconPositions (offset 86, 66), a highlight and
     * pulsing rings on the selection while editing, the selected skill's icon, points and level,
     * and its description; outside editing the details are shaded.
     */
    private void drawStatus(Graphics g) {
        g.drawImage(buttonImages[1], 81, 58, 20);
        drawSkillSlot(g, 0, 0, 92, 71, 20);
        for (int i = 0; i < skillIconPositions.length; i++) {
            for (int j = 0; j < skillIconPositions[i].length; j++) {
                drawSkillSlot(g, 4, 0, 86 + skillIconPositions[i][j][0], 66 + skillIconPositions[i][j][1], 20);
            }
        }
        if (skillEditing) {
            drawSkillSlot(g, 5, 0, 86 + skillIconPositions[cursorRow][cursorCol][0],
                    66 + skillIconPositions[cursorRow][cursorCol][1], 20);
            g.setColor(shakeColors[shakeIndex]);
            // Three concentric rings whose inset follows shakeOffsets, so they shrink and grow
            // again over four frames.
            g.drawArc(81 + shakeOffsets[shakeIndex] + skillIconPositions[cursorRow][cursorCol][0],
                    60 + shakeOffsets[shakeIndex] + skillIconPositions[cursorRow][cursorCol][1],
                    19 - (shakeOffsets[shakeIndex] << 1), 19 - (shakeOffsets[shakeIndex] << 1), 0, 360);
            g.setColor(0);
            g.drawArc(80 + shakeOffsets[shakeIndex] + skillIconPositions[cursorRow][cursorCol][0],
                    59 + shakeOffsets[shakeIndex] + skillIconPositions[cursorRow][cursorCol][1],
                    21 - (shakeOffsets[shakeIndex] << 1), 21 - (shakeOffsets[shakeIndex] << 1), 0, 360);
            g.drawArc(82 + shakeOffsets[shakeIndex] + skillIconPositions[cursorRow][cursorCol][0],
                    61 + shakeOffsets[shakeIndex] + skillIconPositions[cursorRow][cursorCol][1],
                    17 - (shakeOffsets[shakeIndex] << 1), 17 - (shakeOffsets[shakeIndex] << 1), 0, 360);
            if (shakeIndex++ >= shakeOffsets.length - 1) {
                shakeIndex = 0;
            }
        }
        drawSkillSlot(g, 1 + arrowFrame, 0, 229, 86, 20);
        if (skillEditing && arrowFrame++ >= 2) {
            arrowFrame = 0;
        }
        upgradeScreen.drawIcon(g, 4, 0, 82, 122, 20);
        upgradeScreen.drawIcon(g, 4, 0, 149, 122, 20);
        upgradeScreen.drawIcon(g, 4, 0, 178, 122, 20);
        g.setColor(6048888);
        g.fillRect(116, 125, 1, 90);
        // The cursor icon moves diagonally by cursorOffsets and animates only while editing with
        // an upgrade possible.
        upgradeScreen.drawIcon(g, 5 + upgradeScreen.cursorOffsets[upgradeScreen.cursor], 0, 93 + upgradeScreen.cursorOffsets[upgradeScreen.cursor],
                198 + upgradeScreen.cursorOffsets[upgradeScreen.cursor], 20);
        if (skillEditing && canUpgrade() && upgradeScreen.cursor++ >= 3) {
            upgradeScreen.cursor = 0;
        }
        // The skill icon comes from a grid of 20 px cells, 7 per row in hudImages[4]: frame 9 is
        // column 2, row 1, source 40, 20.
        g.drawRegion(hudImages[4], skillIconPositions[cursorRow][cursorCol][2] % 7 * 20,
                skillIconPositions[cursorRow][cursorCol][2] / 7 * 20, 20, 20, 0, 88, 169, 20);
        // Darkened when the level requirement or the skill points are missing.
        if (!canUpgrade()) {
            g.drawImage(hudImages[1], 88, 169, 20);
        }
        drawSkillSlot(g, 6, 0, 85, 138, 20);
        drawSkillSlot(g, 6, 2, 85 + spriteRects[6][2], 138, 20);
        // Skill points turn red at zero.
        if (noCharges()) {
            g.setColor(16711680);
        } else {
            g.setColor(16773120);
        }
        drawNumber(g, 98, 143, Hero.skillPoints, 3, 6, 3);
        g.setColor(16773120);
        drawNumber(g, 106, 186, Hero.skillLevels[cursorRow][cursorCol], 3, 5, 3);
        if (skillEditing) {
            String[] lines = new String[3];
            lines[0] = skillDescriptions[cursorRow][cursorCol][0];
            lines[1] = "\u9700\u6c42: \u7b49\u7ea7" + Hero.skillRequiredLevels[cursorRow][cursorCol];
            lines[2] = skillDescriptions[cursorRow][cursorCol][1];
            g.setColor(16777215);
            g.drawString(lines[0], 119, 132, 20);
            if (!hasEnoughSkill()) {
                g.setColor(16711680);
            }
            g.drawString(lines[1], 119, 154, 20);
            g.setColor(16777215);
            // Description marquee in a 127 px window; it starts moving after 11 frames and wraps
            // once fully scrolled out.
            g.setClip(119, 176, 127, 22);
            g.drawString(lines[2], 119 + scrollTextX, 176, 20);
            if (scrollTextTick++ > 10 && skillEditing) {
                scrollTextX -= 2;
            }
            if (scrollTextX < -font.stringWidth(lines[2])) {
                scrollTextX = 127;
            }
        }
        PetRenderer.clipToScreen(g);
        if (!skillEditing) {
            // drawRGB with alpha: offset 0, scan length 165, placed at 81, 125, size 165 x 91.
            g.drawRGB(skillShadePixels, 0, 165, 81, 125, 165, 91, true);
            g.setColor(16777215);
            g.drawString("\u6309\"5\"\u952e\u5347\u7ea7\u6280\u80fd", 160, 215, 17);
        }
    }

    /**
     * Needs both the level requirement and at least one skill point.
     */
    private boolean canUpgrade() {
        if (hasEnoughSkill() && !noCharges()) {
            return true;
        }
        return false;
    }

    /**
     * Compares properties[7], the first value on the stats page, with the selected skill's
     * required level.
     */
    private boolean hasEnoughSkill() {
        if (player.properties[7].value >= Hero.skillRequiredLevels[cursorRow][cursorCol]) {
            return true;
        }
        return false;
    }

    private static boolean noCharges() {
        if (Hero.skillPoints == 0) {
            return true;
        }
        return false;
    }

    /**
     * Clips to the size of spriteRects[rect] at x, y, draws that region there, then restores the
     * full-screen clip.
     */
    private void drawSkillSlot(Graphics g, int rect, int transform, int x, int y, int anchor) {
        g.setClip(x, y, spriteRects[rect][2], spriteRects[rect][3]);
        g.drawRegion(buttonImages[0], spriteRects[rect][0], spriteRects[rect][1], spriteRects[rect][2],
                spriteRects[rect][3], transform, x, y, 20);
        g.setClip(0, 0, 320, 240);
    }

    // draws a number as seven-segment lines, right-aligned at x
    private static void drawNumber(Graphics g, int x, int y, int value, int digits, int size, int spacing) {
        // Digits are drawn from least significant to most, each 5 px left of the previous, inside
        // a 4 px clip. Segments: 0 top, 1 upper left, 2 upper right, 3 middle, 4 lower left, 5
        // lower right, 6 bottom, so 1 lights 2 and 5. With size 5, half is 2, so a digit is 3 px
        // wide and 4 px tall. Value 42 draws 2 at x, then 4 at x - 5.
        String s = String.valueOf(value);
        int clipHeight = size + 1;
        int half = size >> 1;
        int cx = x;
        int[][] segments = {{x, y, x + 3, y}, {x, y, x, y + half}, {x + 3, y, x + 3, y + half},
                {x, y + half, x + 3, y + half}, {x, y + half, x, y + half + half},
                {x + 3, y + half, x + 3, y + half + half}, {x, y + (half << 1), x + 3, y + (half << 1)}};
        for (int i = 0; i < s.length(); i++) {
            g.setClip(cx, y, 4, clipHeight);
            for (int j = 0; j < digitSegments[value % 10].length; j++) {
                g.drawLine(segments[digitSegments[value % 10][j]][0] - i * 5, segments[digitSegments[value % 10][j]][1],
                        segments[digitSegments[value % 10][j]][2] - i * 5, segments[digitSegments[value % 10][j]][3]);
            }
            value /= 10;
            cx -= 5;
        }
        PetRenderer.clipToScreen(g);
    }

    /**
     * Quest tab: titles on the left with the selected one scrolling, detail lines of the selected
     * quest on the right, locked quests blanked.
     */
    private void drawQuests(Graphics g) {
        PetRenderer.clipToScreen(g);
        upgradeScreen.drawIcon(g, 0, 0, 148, 58, 20);
        upgradeScreen.drawIcon(g, 0, 0, 148, 96 + upgradeScreen.iconRects[0][3] - 38, 20);
        upgradeScreen.drawIcon(g, 0, 0, 148, 86 + (upgradeScreen.iconRects[0][3] << 1) - 38, 20);
        g.setClip(69, 58, 78, 164);
        for (int i = 0; i < questLines.length; i++) {
            questBuffers[i] = new StringBuffer[questLines[i].length];
            for (int j = 0; j < questLines[i].length; j++) {
                questBuffers[i][j] = new StringBuffer(questLines[i][j]);
            }
        }
        // hide quests that are not unlocked yet
        for (int i = 1; i < UpgradeScreen.slotMarks.length; i++) {
            if (UpgradeScreen.slotMarks[i] == 0) {
                for (int j = 0; j < questBuffers[i - 1].length; j++) {
                    questBuffers[i - 1][j].delete(0, questLines[i - 1][j].length());
                    questBuffers[i - 1][j].insert(0, "");
                }
            }
        }
        for (int i = 0; i < questBuffers.length; i++) {
            if (selectedRow == i) {
                drawShadowText(g, questBuffers[i][0].toString(), 74 + questScrollX, 68 + i * 21, 20, 16777215, 4997748);
            } else {
                drawShadowText(g, questBuffers[i][0].toString(), 74, 68 + i * 21, 20, 13619151, 1839684);
            }
        }
        // A blank selected quest shows no details and does not scroll; otherwise the title starts
        // moving after 8 frames.
        if (!questBuffers[selectedRow][0].toString().equals("")) {
            if (questScrollTick++ > 7) {
                questScrollX -= 2;
            }
            if (questScrollX < -font.stringWidth(questLines[selectedRow][0])) {
                questScrollX = 78;
            }
            g.setClip(153, 60, 82, 164);
            g.setColor(9532336);
            for (int i = 1; i < questBuffers[selectedRow].length; i++) {
                g.drawString(questBuffers[selectedRow][i].toString(), 155, 68 + 20 * (i - 1), 20);
            }
        }
    }

    /**
     * Stats tab: portrait and six values. The preview sprite sits 88 and 118 past the camera
     * corner, the same screen spot whatever the camera. The first three values go at x 182, y 62,
     * 85 and 108; the rest at x 142, y 137, 161 and 185, the sixth written as
     * value/Hero.scoreLevels[properties[7]].
     */
    private void drawCharacterStats(Graphics g) {
        g.setClip(0, 0, 320, 240);
        upgradeScreen.drawIcon(g, 17, 0, 128, 58, 20);
        upgradeScreen.drawIcon(g, 4, 0, 68, 119, 20);
        upgradeScreen.drawIcon(g, 16, 0, 124, 115, 20);
        previewSprite.visible = true;
        previewSprite.posX = 58 + cameraX + 30;
        previewSprite.posY = 158 + cameraY - 40;
        previewSprite.actionType = hero.actionType;
        previewSprite.draw(g);
        g.setClip(0, 0, 320, 240);
        drawShadowText(g, "\u7b49\u7ea7", 137, 61, 20, 16777215, 4997748);
        drawShadowText(g, "\u653b\u51fb", 137, 83, 20, 16777215, 4997748);
        drawShadowText(g, "\u9632\u5fa1", 137, 105, 20, 16777215, 4997748);
        upgradeScreen.drawIcon(g, 13, 0, 180, 79, 20);
        upgradeScreen.drawIcon(g, 13, 0, 180, 101, 20);
        upgradeScreen.drawIcon(g, 13, 0, 180, 123, 20);
        g.setClip(0, 0, 320, 240);
        drawShadowText(g, "\u751f\u547d", 75, 138, 20, 16777215, 4997748);
        drawShadowText(g, "\u9b54\u6cd5", 75, 160, 20, 16777215, 4997748);
        drawShadowText(g, "\u7ecf\u9a8c", 75, 182, 20, 16777215, 4997748);
        upgradeScreen.drawIcon(g, 14, 0, 125, 158, 20);
        upgradeScreen.drawIcon(g, 14, 0, 125, 180, 20);
        upgradeScreen.drawIcon(g, 14, 0, 125, 202, 20);
        g.setColor(15654726);
        int[] vals = {player.properties[7].value, hero.getAttackPower(0), player.properties[4].value,
                player.properties[0].value, player.properties[1].value, player.properties[5].value};
        for (int i = 0; i < 6; i++) {
            if (i < 3) {
                drawShadowText(g, "" + vals[i], 182, 102 + i * 23 - 40, 20, 16777215, 4997748);
            } else if (i == 5) {
                drawShadowText(g, "" + vals[i] + "/" + Hero.scoreLevels[player.properties[7].value], 142, 65 + i * 24, 20,
                        16777215, 4997748);
            } else {
                drawShadowText(g, "" + vals[i], 142, 65 + i * 24, 20, 16777215, 4997748);
            }
        }
    }

    /**
     * Pet tab: icon picked from the pet's actionType (12, 13, 14 give 7, 8, 9, anything else 8),
     * level and points, an animated cursor, a 96 px bar blacked out beyond
     * UpgradeScreen.investBar, two restore values and a marquee description.
     */
    private void drawFeed(Graphics g) {
        g.setClip(0, 0, 320, 240);
        int iconIndex = 8;
        switch (hero.pet.actionType) {
            case 12:
                iconIndex = 7;
                break;
            case 13:
                iconIndex = 8;
                break;
            case 14:
                iconIndex = 9;
                break;
            default:
                break;
        }
        upgradeScreen.drawIcon(g, 17, 0, 128, 58, 20);
        upgradeScreen.drawIcon(g, 4, 0, 68, 119, 20);
        upgradeScreen.drawIcon(g, 16, 0, 124, 115, 20);
        if (UpgradeScreen.unlocked[1] == 1) {
            upgradeScreen.drawIcon(g, 11, 0, 95, 113 + PetRenderer.nextFrame(13, 11), 20);
            upgradeScreen.drawIcon(g, 10, 0, 95, 66 + PetRenderer.nextFrame(14, 12), 20);
        }
        PetRenderer.nextSeqIndex(iconIndex + 10, iconIndex);
        PetRenderer.drawPetPart(g, 96, 105, iconIndex, iconIndex);
        PetRenderer.clipToScreen(g);
        drawShadowText(g, "\u7b49\u7ea7", 138, 61, 20, 16777215, 4997748);
        drawShadowText(g, "\u98df\u7269", 138, 91, 20, 16777215, 4997748);
        upgradeScreen.drawIcon(g, 13, 0, 181, 79, 20);
        upgradeScreen.drawIcon(g, 13, 0, 181, 109, 20);
        g.setColor(16777215);
        g.drawString("" + Hero.petLevels[hero.pet.actionType - 12], 188, 61, 20);
        g.drawString("" + player.points, 188, 91, 20);
        g.setClip(0, 0, 320, 240);
        drawShadowText(g, "\u5582\u517b", 70, 128, 20, 16777215, 4997748);
        upgradeScreen.drawIcon(g, 5 + upgradeScreen.cursorOffsets[upgradeScreen.cursor], 0, 110 + upgradeScreen.cursorOffsets[upgradeScreen.cursor],
                138 + upgradeScreen.cursorOffsets[upgradeScreen.cursor++], 20);
        if (upgradeScreen.cursor > 3) {
            upgradeScreen.cursor = 0;
        }
        upgradeScreen.drawIcon(g, 1, 0, 124, 138, 20);
        upgradeScreen.drawIcon(g, 1, 2, 124 + upgradeScreen.iconRects[1][2] - upgradeScreen.iconRects[3][2], 138, 20);
        for (int i = 0; i < 3; i++) {
            upgradeScreen.drawIcon(g, 3, 0, 125 + upgradeScreen.iconRects[2][2] * i, 139, 20);
        }
        // With investBar 40, black covers x 165 to 221, leaving the first 40 px of the bar filled.
        g.setClip(125, 139, 96, 8);
        g.setColor(0);
        g.fillRect(125 + UpgradeScreen.investBar, 139, 96 - UpgradeScreen.investBar, 8);
        upgradeScreen.drawIcon(g, 12, 0, 121 + UpgradeScreen.investBar, 134, 20);
        drawShadowText(g, "\u56de\u8840", 75, 155, 20, 16777215, 4997748);
        drawShadowText(g, "\u56de\u9b54", 149, 155, 20, 16777215, 4997748);
        upgradeScreen.drawIcon(g, 13, 0, 118, 175, 20);
        upgradeScreen.drawIcon(g, 13, 0, 118, 175, 20);
        upgradeScreen.drawIcon(g, 13, 0, 192, 175, 20);
        g.setColor(16777215);
        // Restore values are the selected pet's level times restoreScale[0] and [1]: level 3 with
        // scales 5 and 2 shows 15 and 6.
        g.drawString("" + Hero.petLevels[UpgradeScreen.selectedSlot] * hero.pet.restoreScale[0], 125, 155, 20);
        g.drawString("" + Hero.petLevels[UpgradeScreen.selectedSlot] * hero.pet.restoreScale[1], 199, 155, 20);
        g.setClip(71, 190, 163, 22);
        drawShadowText(g, skillNames[hero.pet.actionType - 12], 48 + feedScrollX + 30, 190, 20, 16777215, 4997748);
        if (feedScrollTick++ > 10) {
            feedScrollX -= 2;
        }
        if (feedScrollX < -font.stringWidth(skillNames[hero.pet.actionType - 12])) {
            feedScrollX = 163;
        }
    }

    /**
     * Menu frame 184 x 232 at 68, 4 with a rule under the header, 9 px higher in the in-game menu.
     */
    public final void drawFrame(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(4601189);
        g.drawRect(68, 4, 184, 232);
        g.setColor(5527126);
        g.fillRect(69, 5, 183, 231);
        g.setColor(4601189);
        g.drawRect(69, 5, 182, 230);
        g.setColor(16777215);
        int off = 0;
        if (gameState == 7) {
            off = 9;
        }
        g.drawLine(70, 66 - off, 251, 66 - off);
    }

    /**
     * Dialogue box: a 318 x 60 panel at the bottom, an outlined key prompt above it when
     * PetRenderer.nextSeqIndex(10, 10) returns 0, and lineCount wrapped lines from textPage, the
     * first led by the speaker title, each with a one-pixel shadow.
     */
    private void drawTextBox(Graphics g, int x, int y, String text, int lineCount, int lineHeight) {
        PetRenderer.clipToScreen(g);
        String[] lines = new String[30];
        g.setColor(7899236);
        g.drawRect(0, 178, 318, 60);
        g.setColor(4601897);
        g.fillRect(1, 179, 317, 59);
        PetRenderer.nextSeqIndex(6, 6);
        if (PetRenderer.nextSeqIndex(10, 10) == 0) {
            g.setColor(15726592);
            int hintX = (320 - (font.stringWidth("\u738b") << 1)) / 2;
            String hint = "5\u952e";
            g.setColor(16052489);
            g.drawString(hint, hintX - 1, 163, 0);
            g.drawString(hint, hintX + 1, 163, 0);
            g.drawString(hint, hintX, 162, 0);
            g.drawString(hint, hintX, 164, 0);
            g.setColor(15875354);
            g.drawString(hint, hintX, 163, 20);
        }
        // wrap at 16 characters; the first line leaves room for the speaker name
        int lineStart = 0;
        int count = 0;
        textLastLine = 0;
        // A new line starts before the character that would pass the limit; the first line's limit
        // is 16 minus the title width in glyphs, so a 3-glyph title leaves 13. textLastLine ends
        // as the last line used, which run() pages by.
        for (int i = 0; i < text.length(); i++) {
            if (textLastLine == 0) {
                if (count == 16 - font.stringWidth(characterTitles[speakerIndex]) / font.stringWidth("\u4efb")) {
                    textLastLine++;
                    lineStart = i;
                    count = 0;
                }
            } else if (count == 16) {
                textLastLine++;
                lineStart = i;
                count = 0;
            }
            lines[textLastLine] = text.substring(lineStart, i + 1);
            count++;
        }
        PetRenderer.clipToScreen(g);
        int nameWidth = font.stringWidth(characterTitles[speakerIndex]);
        for (int k = 0; k < lineCount; k++) {
            if (lines[textPage + k] != null) {
                if (textPage + k == 0) {
                    g.setColor(0);
                    g.drawString(characterTitles[speakerIndex], x + 1, y + k * lineHeight + 1, 20);
                    // Colour index 25 uses the fixed colour of nameColors[0] instead of indexing
                    // the table.
                    if (nameColorIndex != 25) {
                        g.setColor(nameColors[nameColorIndex]);
                        g.drawString(characterTitles[speakerIndex], x, y + k * lineHeight, 20);
                    } else {
                        g.setColor(10079487);
                        g.drawString(characterTitles[speakerIndex], x, y + k * lineHeight, 20);
                    }
                    g.setColor(0);
                    g.drawString(lines[textPage + k], x + 1 + nameWidth, y + k * lineHeight + 1, 20);
                    g.setColor(12306175);
                    g.drawString(lines[textPage + k], x + nameWidth, y + k * lineHeight, 20);
                } else {
                    g.setColor(0);
                    g.drawString(lines[textPage + k], x + 1, y + k * lineHeight + 1, 20);
                    g.setColor(12306175);
                    g.drawString(lines[textPage + k], x, y + k * lineHeight, 20);
                }
            }
        }
    }

    /**
     * Loading screen; stateTimer is the bar width, 9 to 294 px. Before loading completes it grows
     * 2 px per frame up to 264, then 2 px every tenth frame; once resources are loaded it grows 10
     * px per frame. At 294 it sets loadingDone to 10, which run() waits for. From 9, 264 is
     * reached after about 128 frames.
     */
    private void drawLoadingBar(Graphics g) {
        PetRenderer.clipToScreen(g);
        g.setColor(4540040);
        g.fillRect(0, 0, 320, 240);
        PetRenderer.clipToScreen(g);
        g.setClip(10 + stateTimer, 170, 214 - stateTimer, 57);
        g.setColor(16777215);
        if (stateTimer >= 294) {
            stateTimer = 294;
            loadingDone = 10;
        } else if (!resourcesLoaded) {
            // crawl near the end until loading has finished
            if (stateTimer >= 264) {
                if (loadTick++ % 10 == 0) {
                    stateTimer += 2;
                }
            } else {
                stateTimer += 2;
            }
        } else {
            stateTimer += 10;
            if (stateTimer >= 294) {
                stateTimer = 294;
            }
        }
        PetRenderer.clipToScreen(g);
        String[] texts = splitLines(ResourceLoader.loadingTips[tipIndex]);
        g.setColor(16777215);
        // Loads toward the map show a fixed notice instead of a random tip.
        if (nextMode == 18) {
            String[] notice = splitLines("\u53ef\u4ee5\u901a\u8fc7\u5927\u5730\u56fe\u8fd4\u56de\u4e3b\u57ce\u6765&\u5347\u7ea7\u6b66\u5668&");
            for (int i = 0; i < notice.length; i++) {
                g.drawString(notice[i], getWidth() / 2, 70 + i * 23 - 50, 17);
            }
        } else {
            for (int i = 0; i < texts.length; i++) {
                g.drawString(texts[i], getWidth() / 2, 70 + i * 23 - 50, 17);
            }
        }
        // drawCharacterStats offsets the preview by the camera; here the camera is zeroed instead
        // before drawing it at 140, 140.
        previewSprite.posX = 140;
        previewSprite.posY = 140;
        cameraX = 0;
        cameraY = 0;
        previewSprite.actionType = 18;
        previewSprite.facing = 1;
        previewSprite.nextFrame();
        previewSprite.draw(g);
        PetRenderer.clipToScreen(g);
        // The text colour steps through three colours every 25 px of progress.
        drawOutlinedText(g, "\u52a0\u8f7d\u4e2d...", 160, 170, 17,
                (new int[]{16776960, 65535, 16711680})[stateTimer / 25 % 3], 16777215);
        g.setColor(12298905);
        g.drawRect(13, 194, 295, 7);
        g.setColor(13382400);
        g.fillRect(14, 195, stateTimer, 6);
    }

    /**
     * Centres on x 160 with anchor 17 regardless of the x and anchor arguments: black copies
     * offset down and right, coloured copies at the four one-pixel neighbours, then the text in
     * white.
     */
    private static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int shadow) {
        g.setColor(0);
        g.drawString(s, 161, y + 1, 17);
        g.drawString(s, 162, y + 1, 17);
        g.drawString(s, 161, y + 2, 17);
        byte[] offsets = {-1, 0, 1, 0, 0, -1, 0, 1};
        for (int i = 1; i < 4; i++) {
            g.drawString(s, 160 + offsets[i] + 1, y + offsets[i + 1] + 1, 17);
        }
        for (int i = 0; i < offsets.length / 2; i++) {
            g.setColor(color);
            g.drawString(s, 160 + offsets[i << 1], y + offsets[(i << 1) + 1], 17);
        }
        g.setColor(16777215);
        g.drawString(s, 160, y, 17);
    }

    /**
     * Paged help: uiState 6 uses selectedIndex as the page, uiState 9 (help inside the in-game
     * menu) uses cursorCol.
     */
    private void drawListPage(Graphics g, String[] texts) {
        switch (uiState) {
            case 6: {
                g.setColor(4274261);
                g.fillRect(0, 0, 320, 240);
                PetRenderer.clipToScreen(g);
                drawShadowText(g, ResourceLoader.uiTexts[47], screenWidth / 2, 13, 17, 16777215, 4997748);
                drawPagedList(g, texts, selectedIndex);
                g.setColor(16777215);
                g.drawString(String.valueOf(selectedIndex + 1), 148, 217, 20);
                g.drawString("/", 160, 217, 20);
                g.drawString(String.valueOf(texts.length % itemsPerPage != 0 ? texts.length / itemsPerPage + 1
                        : texts.length / itemsPerPage), 170, 217, 20);
                int arrowShift;
                if (frameCounter <= 2) {
                    arrowShift = frameCounter++;
                } else {
                    arrowShift = 0;
                    frameCounter = 0;
                }
                PetRenderer.drawArrow(g, 86 - arrowShift + 40, 225, 2, 16777215);
                g.setClip(0, 0, 320, 240);
                PetRenderer.drawArrow(g, arrowShift + 156 + 40, 225, 3, 16777215);
                drawBackButton(g);
                return;
            }
            case 9: {
                PetRenderer.clipToScreen(g);
                g.setColor(4274261);
                g.fillRect(0, 0, 320, 240);
                PetRenderer.clipToScreen(g);
                drawShadowText(g, ResourceLoader.uiTexts[47], screenWidth / 2, 13, 17, 16777215, 4997748);
                drawPagedList(g, texts, cursorCol);
                g.setColor(16777215);
                g.drawString(String.valueOf(cursorCol + 1), 148, 217, 20);
                g.drawString("/", 160, 217, 20);
                g.drawString(String.valueOf(texts.length % itemsPerPage != 0 ? texts.length / itemsPerPage + 1
                        : texts.length / itemsPerPage), 170, 217, 20);
                int arrowShift;
                if (frameCounter <= 2) {
                    arrowShift = frameCounter++;
                } else {
                    arrowShift = 0;
                    frameCounter = 0;
                }
                PetRenderer.drawArrow(g, 86 - arrowShift + 40, 225, 2, 16777215);
                g.setClip(0, 0, 320, 240);
                PetRenderer.drawArrow(g, arrowShift + 156 + 40, 225, 3, 16777215);
                drawBackButton(g);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Back label at the bottom right, two glyph widths from the edge.
     */
    private void drawBackButton(Graphics g) {
        g.setColor(16777215);
        g.drawString("\u8fd4\u56de", 320 - (charWidth << 1), 240 - fontHeight, 20);
    }

    /**
     * The text drawn at its eight one-pixel neighbours in the shadow colour, then once in colour
     * on top.
     */
    static void drawShadowText(Graphics g, String s, int x, int y, int anchor, int color, int shadow) {
        byte[] offsets = {-1, -1, -1, 0, -1, 1, 0, 1, 1, 1, 1, 0, 1, -1, 0, -1};
        g.setColor(shadow);
        for (int i = 0; i < offsets.length >> 1; i++) {
            g.drawString(s, x + offsets[i << 1], y + offsets[(i << 1) + 1], anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws items page * itemsPerPage up to the end of that page or the array, 26 px apart,
     * centred with a 1 px black shadow; with 15 items, page 1 covers items 7 to 13. Each keyword
     * occurrence is then redrawn in highlight colours, left-aligned at the centred line's start
     * plus the width of the text before it.
     */
    private void drawPagedList(Graphics g, String[] items, int page) {
        g.setClip(0, 0, 320, 240);
        g.setColor(16777215);
        int end = (page + 1) * itemsPerPage > items.length ? items.length : (page + 1) * itemsPerPage;
        for (int j = page * itemsPerPage; j < end; j++) {
            g.setColor(0);
            g.drawString(items[j], screenWidth / 2 + 1, 31 + (j - page * itemsPerPage) * 26, 17);
            g.setColor(16777215);
            g.drawString(items[j], screenWidth / 2, 30 + (j - page * itemsPerPage) * 26, 17);
        }
        for (int j = page * itemsPerPage; j < end; j++) {
            for (int i = 0; i < keywords.length; i++) {
                for (int k = 0; k <= items[j].length() - keywords[i].length(); k++) {
                    String prefix = items[j].substring(0, k);
                    if (items[j].substring(k, k + keywords[i].length()).equals(keywords[i])) {
                        g.setColor(6293241);
                        g.drawString(items[j].substring(k, k + keywords[i].length()),
                                (320 - font.stringWidth(items[j])) / 2 + font.stringWidth(prefix) + 1,
                                31 + (j - page * itemsPerPage) * 26, 20);
                        g.setColor(16777215);
                        g.drawString(items[j].substring(k, k + keywords[i].length()),
                                (320 - font.stringWidth(items[j])) / 2 + font.stringWidth(prefix),
                                30 + (j - page * itemsPerPage) * 26, 20);
                    }
                }
            }
        }
    }

    public static void loadStageScript() {
        ResourceLoader.loadWater();
    }

    /**
     * Draws members in use whose box meets viewRect; null arrays and elements are skipped.
     * drawGame must have set viewRect first.
     */
    private void drawSpriteList(Graphics g, Actor[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null && array[i].inUse && intersects(array[i].getBox(), viewRect)) {
                    array[i].draw(g);
                }
            }
        }
    }

    /**
     * Like drawSpriteList but also requires visible, and every element must be non-null.
     */
    private void drawVisibleSprites(Graphics g, Actor[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i].inUse && array[i].visible && intersects(array[i].getBox(), viewRect)) {
                    array[i].draw(g);
                }
            }
        }
    }

    // parallax background layers
    private void drawTiles(Graphics g) {
        // Fills the sky colour, then tiles each layer across the screen from x = -(shift mod
        // width): width 200 and shift 250 give draws at -50 and 150, stopping at 350.
        PetRenderer.clipToScreen(g);
        g.setColor(12105928);
        g.fillRect(0, 0, 320, 240);
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null) {
                    tileWidths[i] = (short) -(tileShiftX[i] % tileImageWidths[i]);
                    while (tileWidths[i] < 320) {
                        // Speed -1: a fixed image at x 0, drawn on each pass of the loop; scene
                        // code 4 adds a copy mirrored with transform 2 (TRANS_MIRROR) right after
                        // it.
                        if (tileSpeed[i] == -1) {
                            g.drawImage(tileImages[i], 0, tileBaseY[i], 20);
                            if (ResourceLoader.sceneTable[currentStage][i + 1] == 4) {
                                g.drawRegion(tileImages[i], 0, 0, tileImages[i].getWidth(), tileImages[i].getHeight(), 2,
                                        tileImages[i].getWidth(), tileBaseY[i], 20);
                            }
                        } else if (ResourceLoader.sceneTable[currentStage].length > 1) {
                            switch (ResourceLoader.sceneTable[currentStage][i + 1]) {
                                case 13:
                                    // Scene code 13 alternates: copies whose index (shift + x) /
                                    // width is odd get transform 1. In the example above, (250 -
                                    // 50) / 200 = 1 is transformed and (250 + 150) / 200 = 2 is
                                    // plain.
                                    if ((tileShiftX[i] + tileWidths[i]) / tileImageWidths[i] % 2 != 0) {
                                        PetRenderer.drawRegionTransformed(g, 0, 0, tileImages[i].getWidth(),
                                                tileImages[i].getHeight(), tileWidths[i], tileBaseY[i], 1, tileImages[i]);
                                        break;
                                    }
                                    g.drawImage(tileImages[i], tileWidths[i], tileBaseY[i], 20);
                                    break;
                                default:
                                    g.drawImage(tileImages[i], tileWidths[i], tileBaseY[i], 20);
                                    break;
                            }
                        }
                        tileWidths[i] += tileImageWidths[i];
                    }
                }
            }
        }
    }

    private void drawMap(Graphics g) {
        // Visible tile range: cameraX 40 gives startCol 2 and endCol min(mapCols, 360 / 16 + 1) =
        // 23.
        int startCol = cameraX / 16 < 0 ? 0 : cameraX / 16;
        int startRow = cameraY / 16 < 0 ? 0 : cameraY / 16;
        int endCol = (cameraX + 320) / 16 + 1 > mapCols ? mapCols : (cameraX + 320) / 16 + 1;
        int endRow = (cameraY + 240) / 16 + 1 > mapRows ? mapRows : (cameraY + 240) / 16 + 1;
        if (startCol >= 0 && endCol <= mapCols && startRow >= 0 && endRow <= mapRows) {
            for (int row = startRow; row < endRow; row++) {
                int drawY = (row << 4) - cameraY;
                for (int col = startCol; col < endCol; col++) {
                    int drawX = (col << 4) - cameraX;
                    short cell;
                    int tile;
                    // negative cells are mirrored tiles
                    if ((cell = mapTiles[row * mapCols + col]) >= 0) {
                        // cell - 1 << 1 parses as (cell - 1) * 2, the even byte of the cell's
                        // record, since the shift binds looser than the minus.
                        tile = tileAttributes[cell - 1 << 1];
                    } else {
                        tile = -tileAttributes[Math.abs(cell) - 1 << 1];
                    }
                    // Ids strictly between -tileFrames.length and tileFrames.length, other than 0,
                    // draw one tile; ids at or below -tileFrames.length name a combo at index 127
                    // - |id|, so with 100 frames id -120 draws combo 7.
                    if (Math.abs(tile) < tileFrames.length && tile != 0) {
                        drawTile(g, tile, drawX, drawY);
                    } else if (tile <= -tileFrames.length) {
                        int combo = 127 - Math.abs(tile);
                        drawTile(g, tileCombos[combo][0], drawX, drawY);
                        drawTile(g, tileCombos[combo][1], drawX, drawY);
                    }
                }
            }
            return;
        }
    }

    /**
     * Frames are 1-based in a grid tilesPerRow wide: frame 13 with 8 per row is column 4, row 1,
     * source 64, 16. Negative ids use the same frame with transform 1.
     */
    private void drawTile(Graphics g, int tile, int x, int y) {
        if (tile > 0) {
            PetRenderer.drawRegionTransformed(g, (tileFrames[tile] - 1) % tilesPerRow << 4,
                    (tileFrames[tile] - 1) / tilesPerRow << 4, 16, 16, x, y, 0, tileset);
            return;
        }
        int srcX = (tileFrames[Math.abs(tile)] - 1) % tilesPerRow << 4;
        PetRenderer.drawRegionTransformed(g, srcX, (tileFrames[Math.abs(tile)] - 1) / tilesPerRow << 4, 16, 16, x, y, 1,
                tileset);
    }

    /**
     * Stages with boss health bars, whose exits lead straight to the map.
     */
    static boolean isBossStage() {
        byte[] stages = {4, 6, 32, 14, 23, 30, 40};
        for (int i = 0; i < stages.length; i++) {
            if (stages[i] == currentStage) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pixel to tile index; negatives are shifted down one, so -1 maps to -1 instead of 0, while 17
     * maps to 1.
     */
    public static int toTileX(int x) {
        if (x < 0) {
            return x / 16 - 1;
        }
        return x / 16;
    }

    public static int toTileY(int y) {
        if (y < 0) {
            return y / 16 - 1;
        }
        return y / 16;
    }

    /**
     * Collision attribute of a cell, the odd byte of its record. Rows above the map report 1000,
     * except in stage 3; any other cell outside the map reports 0.
     */
    public final int getTileAttribute(int col, int row) {
        if (currentStage != 3 && row < 0) {
            return 1000;
        }
        if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
            short cell = mapTiles[row * mapCols + col];
            return tileAttributes[(Math.abs(cell) - 1 << 1) + 1];
        }
        return 0;
    }

    // cell value last written by setTile; updateTile writes it again at other cells
    private short placedTile;

    /**
     * Cells are row-major at index row * mapCols + col; the value is kept so updateTile can write
     * it elsewhere.
     */
    public void setTile(int type, int col, int row) {
        placedTile = (short) type;
        mapTiles[row * mapCols + col] = placedTile;
    }

    public void updateTile(int col, int row) {
        mapTiles[row * mapCols + col] = placedTile;
    }

    /**
     * Every enabled enemy overlapping box that canInterrupt is told to attack, from both sprites
     * and the wave pool; the player is marked blocked and true returned if any was.
     */
    final boolean hitEnemies(int[] box) {
        boolean hit = false;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && Actor.rectsIntersect(sprites[i].getBoxAt(true), box) && sprites[i] instanceof Enemy
                        && sprites[i].enabled && ((Enemy) sprites[i]).canInterrupt()) {
                    hit = true;
                    player.blocked = true;
                    ((Enemy) sprites[i]).attack();
                }
            }
        }
        if (ResourceLoader.wavePools != null && enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].enabled && Actor.rectsIntersect(enemies[i].getBoxAt(true), box)
                        && enemies[i].canInterrupt()) {
                    hit = true;
                    player.blocked = true;
                    enemies[i].attack();
                }
            }
        }
        return hit;
    }

    /**
     * Damages the hero only when the player can act and its box overlaps.
     */
    final void hitPlayer(int[] box, int damage) {
        if (player.canAct() && Actor.rectsIntersect(player.getBoxAt(true), box)) {
            hero.takeDamage(damage);
        }
    }

    /**
     * Shows the loading screen, starts loading mode next and keeps it in nextMode for when loading
     * completes.
     */
    public final void requestTransition(byte next, byte unused) {
        setUiState((byte) 15, (byte) 15);
        ResourceLoader.startLoad(next);
        this.nextMode = next;
    }

    /**
     * Only in free play or the cutscene state. Exit rows hold x, y, w, h, target stage and spawn
     * index. Touching an exit returns at once; each exit missed before that clears the banner.
     */
    final void checkExits(int[] box) {
        if ((gameState == 0 || gameState == 4) && ResourceLoader.exitTable != null) {
            for (int i = 0; i < ResourceLoader.exitTable.length; i++) {
                int[] exitBox = new int[4];
                for (int j = 0; j < 4; j++) {
                    exitBox[j] = ResourceLoader.exitTable[i][j];
                }
                if (Actor.rectsIntersect(box, exitBox)) {
                    // Town: the exit works only once hintFlags[1] is 2; it shows the banner and
                    // opens the map when key 16 is pressed.
                    if (currentStage == 0) {
                        if (hintFlags[1] == 2) {
                            showPressHint = true;
                            if (currentKey == 16) {
                                changeState((byte) 18);
                                hintFlags[2] = 2;
                                return;
                            }
                        }
                    } else {
                        if (currentStage == 3) {
                            // Advances flagIndex only when its slot is unset: from the start,
                            // flagIndex 0 with flags[0] = -1 moves to 1 and sets flags[1] = 0.
                            if (flags[flagIndex] == -1) {
                                flagIndex++;
                                flags[flagIndex] = 0;
                            }
                            flags[2] = 0;
                            UpgradeScreen.slotMarks[1] = 2;
                            if (UpgradeScreen.slotMarks[2] == 0) {
                                UpgradeScreen.slotMarks[2] = 1;
                            }
                            changeState((byte) 18);
                            return;
                        }
                        if (isBossStage()) {
                            changeState((byte) 18);
                            return;
                        }
                        // Leaving stage 1 zeroes HP and properties 20 and 5 and restores the
                        // starting skill set.
                        if (currentStage == 1) {
                            player.setProValue(0, 0);
                            player.properties[20].value = 0;
                            player.properties[5].value = 0;
                            Hero.skillLevels = new byte[][]{{1, 0}, {1, 0}, {0, 0, 0, 0}};
                        }
                        // Ordinary exit: the new stage and spawn are recorded, and
                        // checkPendingStage starts loading on a later frame.
                        currentStage = pendingStage = (byte) ResourceLoader.exitTable[i][4];
                        pendingStageIndex = (byte) ResourceLoader.exitTable[i][5];
                        player.setBounds((Sprite) null);
                    }
                    return;
                }
                showPressHint = false;
            }
        }
    }

    /**
     * Contacts between box and active objects: kind 9 attaches the player and resolves the
     * collision, kind 12 hurts or, in state 14, ends the stage to the map, kind 8 does nothing,
     * other kinds hurt the unlocked player. An object the box no longer touches is detached if it
     * was the player's bound.
     */
    final void checkObjects(int[] box) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].inUse) {
                    if (Actor.rectsIntersect(objects[i].getBox(), box)) {
                        switch (objects[i].getKind()) {
                            case 8:
                                if (Actor.rectsIntersect(objects[i].getBox(), player.getBoxAt(true))) {}
                                break;
                            case 9:
                                if (player.getBounds() == null) {
                                    player.setBounds(objects[i]);
                                }
                                player.resolveCollision(objects[i].posX, objects[i].posY, objects[i].boxWidth, objects[i].getType());
                                break;
                            case 12:
                                if (hero.lockState == 0 && objects[i].getState() != 12 && objects[i].getState() != 14) {
                                    hero.takeDamage(objects[i].delay);
                                    break;
                                }
                                if (objects[i].getState() == 14) {
                                    if (currentStage == 23) {
                                        flags[6] = 0;
                                        UpgradeScreen.slotMarks[6] = 1;
                                    }
                                    changeState((byte) 18);
                                }
                                break;
                            default:
                                if (player.lockState == 0) {
                                    hero.takeDamage(objects[i].delay);
                                }
                                break;
                        }
                    } else if (player.getBounds() != null && player.getBounds() == objects[i]) {
                        player.setBounds((Sprite) null);
                    }
                }
            }
        }
    }

    /**
     * Plain attacks (player actionType 0) on kinds 10 and 13: each hit restarts the object's
     * ticker at 20 and spawns an effect unless its type is 2; every third hit raises its health by
     * 1, capped at 4, and the object is set active.
     */
    final void hitObjects(int[] box) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].inUse && Actor.rectsIntersect(objects[i].getBox(), box)) {
                    boolean struck = false;
                    if ((objects[i].getKind() == 10 || objects[i].getKind() == 13) && player.actionType == 0) {
                        hitCount++;
                        if (objects[i].getType() != 2) {
                            Missile.spawn(objects[i].posX, objects[i].posY + objects[i].boxHeight / 4, 1, 18, 0, 0, 0, 3);
                        }
                        objects[i].resetTicker(20);
                        // every third hit cracks the object further
                        if (hitCount == 3) {
                            int level = objects[i].getHealth();
                            level++;
                            objects[i].setHealth(level);
                            hitCount = 0;
                        }
                        if (objects[i].getHealth() >= 4) {
                            objects[i].setHealth(4);
                        }
                        struck = true;
                    }
                    if (struck) {
                        objects[i].setActive(true);
                    }
                }
            }
        }
    }

    /**
     * First array member in use whose box overlaps, or null.
     */
    static Actor findColliding(int[] box, Actor[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null && array[i].inUse && Actor.rectsIntersect(box, array[i].getBox())) {
                    return array[i];
                }
            }
        }
        return null;
    }

    /**
     * First effect in use of the given kind overlapping box, or null.
     */
    final Missile findEffect(int[] box, int type) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effects[i].inUse && effects[i].kind == type && Actor.rectsIntersect(box, effects[i].getBox())) {
                return effects[i];
            }
        }
        return null;
    }

    final PathActor findItem(int[] box) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                int[] itemBox;
                if (items[i] != null && (itemBox = items[i].getBox()) != null && items[i].inUse
                        && Actor.rectOverlaps(itemBox[0], itemBox[1], itemBox[2], itemBox[3], box)) {
                    return items[i];
                }
            }
        }
        return null;
    }

    /**
     * Type -1 means no drop; when all 20 pool entries are busy the drop is skipped.
     */
    final void spawnDrop(int x, int y, byte type) {
        Boss effect;
        if (type != -1 && (effect = (Boss) findInactive(enemyDrops)) != null) {
            effect.init(x, y, type, 1);
        }
    }

    /**
     * Applies an event action to actor index, -1 being ignored: 0 toggles an object open, 1
     * unpauses a paused item, 2 reverses a hotspot's path, 3 marks an object hit, 5 and 7 set
     * speeds, 10 steps an item's animId through waypoints[0] to [1] and wraps, so with 3 and 5 it
     * goes 3, 4, 5, 3.
     */
    public final void toggleObject(int action, int index) {
        if (index != -1) {
            switch (action) {
                case 0:
                    objects[index].setActive(!objects[index].isOpen());
                    return;
                case 1:
                    if (items[index].paused) {
                        items[index].paused = !items[index].paused;
                        return;
                    }
                    break;
                case 2: {
                    PathActor device;
                    (device = hotspots[index]).pathDir = (byte) (device.pathDir == 0 ? 1 : 0);
                    return;
                }
                case 3:
                    objects[index].markHit(true);
                    return;
                case 5:
                    objects[index].setSpeed(5);
                    return;
                case 7:
                    objects[index].setSpeed(1);
                    return;
                case 10:
                    if (items[index].animId >= items[index].waypoints[1]) {
                        items[index].animId = items[index].waypoints[0];
                        return;
                    }
                    items[index].animId++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reports whether box touches any enabled enemy, sprites first and then the wave pool,
     * returning at the first. Only mode 2 deals damage, once per pushReady.
     */
    public final boolean knockEnemies(int[] box, int mode) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && Actor.rectsIntersect(sprites[i].getBoxAt(true), box) && sprites[i].enabled
                        && sprites[i] instanceof Enemy) {
                    switch (mode) {
                        case 2:
                            if (pushReady) {
                                ((Enemy) sprites[i]).takeDamage(5, 4);
                                pushReady = false;
                            }
                            return true;
                        case 3:
                            return true;
                        default:
                            return true;
                    }
                }
            }
        }
        if (ResourceLoader.wavePools != null && enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].enabled && Actor.rectsIntersect(enemies[i].getBoxAt(true), box)) {
                    switch (mode) {
                        case 2:
                            if (pushReady) {
                                enemies[i].takeDamage(5, 4);
                                pushReady = false;
                            }
                            return true;
                        case 3:
                            return true;
                        default:
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Frees every enemy shot.
     */
    final void clearParticles() {
        for (int i = 0; i < enemyShots.length; i++) {
            enemyShots[i].inUse = false;
        }
    }

    /**
     * Frame loop until stopped: input pass, update pass, synchronous repaint, then sleep to fill a
     * 50 ms frame.
     */
    public final void run() {
        try {
            while (!stopped) {
                long frameStart = System.currentTimeMillis();
                if (keyEvent || continuousUpdate) {
                    // Input pass by uiState. It ends with keyReleased(0) so a press is handled
                    // once; paths that leave with break input skip that and keep currentKey for
                    // the next frame.
                    input: {
                        switch (uiState) {
                            // Title prompt: 4096 also starts music, 8192 goes to the title without
                            // it.
                            case 2:
                                switch (currentKey) {
                                    case 4096:
                                        ResourceLoader.playMusic();
                                        setUiState((byte) 18, (byte) 3);
                                        break;
                                    case 8192:
                                        setUiState((byte) 18, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                // Any key opens the title menu; keys act on it only after its
                                // two-frame opening has set startMenuDone.
                                if (currentKey != 0) {
                                    startMenuOpen = true;
                                    startMenuShown = true;
                                }
                                if (startMenuDone) {
                                    if (confirmRestart) {
                                        switch (currentKey) {
                                            case 16:
                                            case 4096:
                                                gameStarted = true;
                                                continueGame = false;
                                                UpgradeScreen.hasPermit = false;
                                                createPlayer();
                                                resetGameData();
                                                currentStage = 0;
                                                requestTransition((byte) 0, (byte) 15);
                                                break;
                                            case 8192:
                                                confirmRestart = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break input;
                                    }
                                    if (startMenuOpen) {
                                        switch (currentKey) {
                                            case 1:
                                            case 2:
                                                updateCursor(0, 5, currentKey);
                                                break;
                                            case 16:
                                            case 4096:
                                                switch (selectedRow) {
                                                    case 0:
                                                        // New game: when loadSceneInfo returns true, ask
                                                        // first through confirmRestart; otherwise create the
                                                        // player, wipe progress and load stage 0.
                                                        if (ResourceLoader.loadSceneInfo()) {
                                                            confirmRestart = true;
                                                            break;
                                                        }
                                                        continueGame = false;
                                                        gameStarted = true;
                                                        createPlayer();
                                                        resetGameData();
                                                        currentStage = 0;
                                                        requestTransition((byte) 0, (byte) 15);
                                                        break;
                                                    case 1:
                                                        // Continue: when loadSceneInfo returns true, the
                                                        // title ring images are dropped, a collection
                                                        // requested and continueGame set; either way the
                                                        // mosaic leads to state 4, handled in the update
                                                        // pass.
                                                        if (ResourceLoader.loadSceneInfo()) {
                                                            for (int i = 0; i < ringImages.length; i++) {
                                                                ringImages[i] = null;
                                                            }
                                                            System.gc();
                                                            continueGame = true;
                                                        }
                                                        setUiState((byte) 18, (byte) 4);
                                                        break;
                                                    case 2:
                                                        setUiState((byte) 18, (byte) 5);
                                                        break;
                                                    case 3:
                                                        setUiState((byte) 18, (byte) 6);
                                                        break;
                                                    case 4:
                                                        setUiState((byte) 18, (byte) 7);
                                                        break;
                                                    case 5:
                                                        setUiState((byte) 18, (byte) 8);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                switch (currentKey) {
                                    case 8192:
                                        setUiState((byte) 18, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                                switch (currentKey) {
                                    case 1:
                                    case 2:
                                        // Settings apply at once: row 0 turns music on, row 1 off.
                                        updateCursor(0, 1, currentKey);
                                        switch (selectedRow) {
                                            case 0:
                                                if (!musicOn) {
                                                    ResourceLoader.playMusic();
                                                }
                                                break;
                                            case 1:
                                                if (musicOn) {
                                                    ResourceLoader.stopMusic(true);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 8192:
                                        setUiState((byte) 18, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                            case 7:
                                switch (currentKey) {
                                    case 4:
                                    case 8:
                                        // Help has four pages (max 3), about two (max 1); left and
                                        // right page through them.
                                        if (uiState != 7) {
                                            updateCursor(0, 3, currentKey);
                                            break;
                                        }
                                        updateCursor(0, 1, currentKey);
                                        break;
                                    case 8192:
                                        setUiState((byte) 18, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 8:
                                // Exit: stopped is already set, so the loop ends after this pass.
                                ResourceLoader.stopMusic(true);
                                break;
                            case 9:
                                switch (gameState) {
                                    case 0: {
                                        switch (currentKey) {
                                            // The 4096 key opens the in-game menu and clears the
                                            // key at once, so the hero does not also receive it.
                                            case 4096:
                                                changeState((byte) 7);
                                                keyReleased(0);
                                                break;
                                            default:
                                                break;
                                        }
                                        // Action type 18, set when stage 3 is loaded, takes keys
                                        // through onKeyDown.
                                        if (player.actionType == 18) {
                                            hero.onKeyDown(currentKey);
                                        } else {
                                            hero.handleInput(currentKey);
                                        }
                                        // In stage 0, leaving with break input keeps currentKey
                                        // set, so the hero receives the key on later frames until
                                        // it is released.
                                        if (currentStage == 0) {
                                            break input;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (currentKey == 8192) {
                                            openTitleMenu();
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // Game-over menu: row 0 restarts the level, row 1 returns
                                        // to the title.
                                        int key = currentKey;
                                        switch (key) {
                                            case 1:
                                            case 2:
                                                updateCursor(0, 1, key);
                                                break;
                                            case 16:
                                            case 4096:
                                                switch (selectedRow) {
                                                    case 0:
                                                        hero.restartLevel();
                                                        changeState((byte) 0);
                                                        break;
                                                    case 1:
                                                        openTitleMenu();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 3:
                                    case 5: {
                                        switch (currentKey) {
                                            case 1:
                                            case 2:
                                            case 16:
                                                // Dialogue paging: two lines show, so another page
                                                // exists while textPage + 1 is below textLastLine.
                                                // Otherwise the window is marked done, and once the
                                                // whole body is shown the text closes; gameState 5
                                                // goes straight to 4 without changeState, gameState
                                                // 3 only ends the text and lets its update choose
                                                // what follows.
                                                if (textPage + 2 - 1 < textLastLine) {
                                                    textPage++;
                                                    textLineIndex++;
                                                    textDone = false;
                                                    break;
                                                }
                                                textDone = true;
                                                if (gameState == 5 && textIndex == textBody.length() && textDone) {
                                                    textActive = false;
                                                    gameState = 4;
                                                }
                                                if (gameState == 3 && textIndex == textBody.length() && textDone) {
                                                    textActive = false;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 7: {
                                        int key = currentKey;
                                        // Tab moves are locked while options, help or skill
                                        // editing own the keys. Keys 8 and 4 reach updateCursor
                                        // swapped, as 4 and 8, over tabs 0 to 4.
                                        if (subMenuState != 1 && subMenuState != 2 && !skillEditing) {
                                            if (key == 8) {
                                                selectedRow = 0;
                                                tabPrev = true;
                                                updateCursor(0, 4, 4);
                                            } else if (key == 4) {
                                                selectedRow = 0;
                                                tabNext = true;
                                                updateCursor(0, 4, 8);
                                            } else if (key == 8192) {
                                                ResourceLoader.loadGroupImages(7, false);
                                                selectedRow = 0;
                                                subMenuState = 4;
                                                changeState((byte) 0);
                                            } else if ((key == 4096 || key == 16) && subMode == 6) {
                                                if (!skillEditing) {
                                                    currentKey = 0;
                                                }
                                                skillEditing = true;
                                            }
                                        }
                                        // Tab index to subMode: 0 system, 1 quests (3), 2 pet (4),
                                        // 3 stats (5), 4 skills (6).
                                        if (tabPrev || tabNext) {
                                            tabNext = false;
                                            tabPrev = false;
                                            switch (selectedIndex) {
                                                case 0:
                                                    setSubMode(0);
                                                    break;
                                                case 1:
                                                    setSubMode(3);
                                                    break;
                                                case 2:
                                                    setSubMode(4);
                                                    break;
                                                case 3:
                                                    setSubMode(5);
                                                    break;
                                                case 4:
                                                    setSubMode(6);
                                                    break;
                                                case 5:
                                                    setSubMode(7);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        switch (subMode) {
                                            case 0:
                                                if (subMenuState == 4) {
                                                    switch (currentKey) {
                                                        case 1:
                                                            updateCursor(0, 3, 1);
                                                            break;
                                                        case 2:
                                                            updateCursor(0, 3, 2);
                                                            break;
                                                        case 16:
                                                        case 4096:
                                                            // Confirm copies the list row into subMenuState and
                                                            // swallows the key.
                                                            subMenuState = (byte) selectedRow;
                                                            currentKey = 0;
                                                            if (subMenuState == 1) {
                                                                cursorRow = musicOn ? 0 : 1;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                // Page actions: 0 resumes play, 1 music options with
                                                // wrapping rows applied at once, 2 help pages 0 to
                                                // 3, 3 back to the title. Back from a page returns
                                                // to the list with the cursor on that page's row.
                                                switch (subMenuState) {
                                                    case 0:
                                                        ResourceLoader.loadGroupImages(7, false);
                                                        subMenuState = 4;
                                                        changeState((byte) 0);
                                                        break;
                                                    case 1:
                                                        subMenuState = 1;
                                                        switch (currentKey) {
                                                            case 1: {
                                                                int row;
                                                                if (cursorRow != 0) {
                                                                    cursorRow = row = cursorRow - 1;
                                                                } else {
                                                                    row = 1;
                                                                }
                                                                cursorRow = row;
                                                                switch (cursorRow) {
                                                                    case 0:
                                                                        if (!musicOn) {
                                                                            ResourceLoader.playMusic();
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        if (musicOn) {
                                                                            ResourceLoader.stopMusic(true);
                                                                        }
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                break;
                                                            }
                                                            case 2: {
                                                                int row;
                                                                if (cursorRow != 1) {
                                                                    cursorRow = row = cursorRow + 1;
                                                                } else {
                                                                    row = 0;
                                                                }
                                                                cursorRow = row;
                                                                switch (cursorRow) {
                                                                    case 0:
                                                                        if (!musicOn) {
                                                                            ResourceLoader.playMusic();
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        if (musicOn) {
                                                                            ResourceLoader.stopMusic(true);
                                                                        }
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                break;
                                                            }
                                                            case 8192:
                                                                resetScroll(0, 1);
                                                                subMenuState = 4;
                                                                cursorRow = 0;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case 2:
                                                        subMenuState = 2;
                                                        switch (currentKey) {
                                                            case 4: {
                                                                int col;
                                                                if (cursorCol != 0) {
                                                                    cursorCol = col = cursorCol - 1;
                                                                } else {
                                                                    col = 3;
                                                                }
                                                                cursorCol = col;
                                                                break;
                                                            }
                                                            case 8: {
                                                                int col;
                                                                if (cursorCol != 3) {
                                                                    cursorCol = col = cursorCol + 1;
                                                                } else {
                                                                    col = 0;
                                                                }
                                                                cursorCol = col;
                                                                break;
                                                            }
                                                            case 8192:
                                                                resetScroll(0, 2);
                                                                subMenuState = 4;
                                                                cursorCol = 0;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case 3:
                                                        stageLoader.unloadImages();
                                                        stageLoader.loadStageImages(6, true);
                                                        stageLoader.loadStageImages(3, true);
                                                        subMenuState = 4;
                                                        setUiState((byte) 18, (byte) 3);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 3:
                                                switch (currentKey) {
                                                    case 1:
                                                    case 2:
                                                        previousRow = selectedRow;
                                                        updateCursor(0, 6, key);
                                                        // A move onto a blank, locked quest is undone; the
                                                        // marquee restarts either way.
                                                        if (questBuffers[selectedRow][0].toString().equals("")) {
                                                            selectedRow = previousRow;
                                                        }
                                                        questScrollX = 0;
                                                        questScrollTick = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 4:
                                                UpgradeScreen.handleSkillKey(currentKey);
                                                break;
                                            case 6:
                                                if (skillEditing) {
                                                    switch (currentKey) {
                                                        case 1:
                                                        case 4: {
                                                            // Up or left steps back through skillGrid, wrapping
                                                            // from 0 to the last entry, and restarts the
                                                            // description marquee.
                                                            int last = skillGrid.length - 1;
                                                            int index;
                                                            if (skillGridIndex != 0) {
                                                                skillGridIndex = index = skillGridIndex - 1;
                                                            } else {
                                                                index = last;
                                                            }
                                                            skillGridIndex = index;
                                                            // Entry 2 of the grid is skipped both ways: moving
                                                            // up from 3 lands on 2 and jumps on to 1, and moving
                                                            // down from 1 jumps on to 3.
                                                            if (skillGridIndex == 2) {
                                                                skillGridIndex = 1;
                                                            }
                                                            cursorRow = skillGrid[skillGridIndex][0];
                                                            cursorCol = skillGrid[skillGridIndex][1];
                                                            scrollTextTick = 0;
                                                            scrollTextX = 0;
                                                            break;
                                                        }
                                                        case 2:
                                                        case 8: {
                                                            int last = skillGrid.length - 1;
                                                            int index;
                                                            if (skillGridIndex != last) {
                                                                skillGridIndex = index = skillGridIndex + 1;
                                                            } else {
                                                                index = 0;
                                                            }
                                                            skillGridIndex = index;
                                                            if (skillGridIndex == 2) {
                                                                skillGridIndex = 3;
                                                            }
                                                            cursorRow = skillGrid[skillGridIndex][0];
                                                            cursorCol = skillGrid[skillGridIndex][1];
                                                            scrollTextTick = 0;
                                                            scrollTextX = 0;
                                                            break;
                                                        }
                                                        case 16:
                                                        case 4096:
                                                            // Spending a point needs one available and the level
                                                            // requirement met.
                                                            if (!noCharges() && player.properties[7].value
                                                                    >= Hero.skillRequiredLevels[cursorRow][cursorCol]) {
                                                                Hero.skillPoints--;
                                                                Hero.skillLevels[cursorRow][cursorCol]++;
                                                            }
                                                            break;
                                                        case 8192:
                                                            skillEditing = false;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            case 7:
                                                // holding 5 feeds the selected pet
                                                if (isKeyHeld(16)) {
                                                    // Each frame the key is held, 10 of properties[5]
                                                    // become 10 progress for the selected row, while
                                                    // below the threshold and level 4. Reaching the
                                                    // threshold exactly raises the level and restarts
                                                    // progress; row 0 at level 0 needs 100, which takes
                                                    // ten frames.
                                                    if (player.properties[5].value >= 10
                                                            && foodProgress[selectedRow] < foodThresholds[selectedRow][foodLevels[selectedRow]]
                                                            && foodLevels[selectedRow] < 4) {
                                                        player.properties[5].addIfNonNegative(-10);
                                                        foodProgress[selectedRow] += 10;
                                                    }
                                                    if (foodProgress[selectedRow] == foodThresholds[selectedRow][foodLevels[selectedRow]]) {
                                                        if (foodLevels[selectedRow] < 4) {
                                                            foodLevels[selectedRow]++;
                                                        } else {
                                                            foodLevels[selectedRow] = 4;
                                                        }
                                                        foodProgress[selectedRow] = 0;
                                                    }
                                                }
                                                switch (currentKey) {
                                                    case 1:
                                                    case 2:
                                                        updateCursor(0, 2, key);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 14:
                                        // Slot, map and weapon screens take keys themselves.
                                        slotScreen.onKey(currentKey);
                                        break;
                                    case 18:
                                        upgradeScreen.handleMapKey(currentKey);
                                        break;
                                    case 20:
                                        UpgradeScreen.handleWeaponKey(currentKey);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 16:
                                // Any key resumes, restarting music if it was on.
                                if (currentKey != 0) {
                                    if (musicOn) {
                                        ResourceLoader.playMusic();
                                    }
                                    gameState = savedGameState;
                                    uiState = savedUiState;
                                }
                                break;
                            default:
                                break;
                        }
                        keyReleased(0);
                    }
                    try {
                        switch (uiState) {
                            case 0:
                                // Splash: on the 52nd frame, prepare stage 0 at spawn 0 and run
                                // the mosaic to the title prompt.
                                if (stateTimer++ > 50) {
                                    currentStage = 0;
                                    pendingStageIndex = 0;
                                    setUiState((byte) 18, (byte) 2);
                                }
                                break;
                            case 9:
                                switch (gameState) {
                                    case 0:
                                        // Free-play update: effects, dormant-actor checks, enemy
                                        // count, a queued transition, the stage script and delayed
                                        // notices, then all actors, the camera, a pending stage
                                        // and the event queue.
                                        updateAll(effects);
                                        checkTriggers();
                                        updateEnemyCount();
                                        // A queued transition waits for the player's actionTimer
                                        // to reach 0; see queueEvent.
                                        if (pendingTransition != -1 && player.actionTimer == 0) {
                                            byte transition = pendingTransition;
                                            eventType = (byte) (transition - 1);
                                            if (eventType != 100) {
                                                if (eventType == 99) {
                                                    changeState((byte) 8);
                                                } else if (ResourceLoader.mapTable[eventType][0] == transition) {
                                                    changeState((byte) 8);
                                                }
                                            }
                                            toggleObject(eventParamA, eventParamB);
                                            pendingTransition = -1;
                                        }
                                        if (stageScript != -1) {
                                            EventScheduler.enqueue(17, stageScript, 0);
                                        }
                                        if (gameState == 0) {
                                            // Delayed notices: level-up, slot win and save each
                                            // queue their event once their counter has passed 5
                                            // frames.
                                            if (UpgradeScreen.levelUpPending && UpgradeScreen.levelUpDelay++ >= 5) {
                                                EventScheduler.enqueue(18, 0, 0);
                                            }
                                            if (SlotScreen.winFlag && SlotScreen.counter++ >= 5) {
                                                EventScheduler.enqueue(20, 0, 0);
                                            }
                                            if (Hero.hasPickedUp && Hero.saveNoticeTimer++ >= 5) {
                                                EventScheduler.enqueue(39, 0, 0);
                                            }
                                        }
                                        updateAll(bullets);
                                        updateAll(enemyShots);
                                        updateAll(npcs);
                                        updateAll(traps);
                                        updateAll(sprites);
                                        updatePet();
                                        updateAll(enemyDrops);
                                        updateAll(enemies);
                                        updateObjects();
                                        updateAll(boxes);
                                        updateAll(stageDrops);
                                        updateAll(effectsPool);
                                        updateAll(items);
                                        updateAll(hotspots);
                                        updateScroll();
                                        checkPendingStage();
                                        eventQueue.run();
                                        break;
                                    case 1:
                                        if (menuScroll < -50) {
                                            openTitleMenu();
                                            break;
                                        }
                                        menuScroll -= menuScrollSpeed;
                                        break;
                                    case 3:
                                        // After the text closes, wait 10 more frames, then act on
                                        // afterDialogAction.
                                        if (!textActive && stateTimer++ >= 10) {
                                            switch (afterDialogAction) {
                                                case 7:
                                                    // Action 7: free play when properties[16] is at most
                                                    // 0 and properties[6] below 200, otherwise the slot
                                                    // screen; tutorial hint 1 moves from 1 to 2.
                                                    if (player.properties[16].value <= 0 && player.properties[6].value < 200) {
                                                        changeState((byte) 0);
                                                    } else {
                                                        changeState((byte) 14);
                                                    }
                                                    if (hintFlags[1] == 1) {
                                                        hintFlags[1] = 2;
                                                    }
                                                    break;
                                                case 9:
                                                    // Action 9: weapon screen, and the first time it
                                                    // starts the tutorial chain with hint 0 done and
                                                    // hint 1 in progress.
                                                    changeState((byte) 20);
                                                    if (hintFlags[0] == 0) {
                                                        hintFlags[0] = 2;
                                                        hintFlags[1] = 1;
                                                    }
                                                    break;
                                                case 11:
                                                    changeState((byte) 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        updateAll(npcs);
                                        updateAll(sprites);
                                        updateAll(boxes);
                                        break;
                                    case 4:
                                        // Cutscene update, also updating the extra pet.
                                        updateAll(sprites);
                                        updateScroll();
                                        updatePet();
                                        if (hero.extraPet != null && hero.extraPet.visible) {
                                            hero.extraPet.update();
                                        }
                                        updateAll(bullets);
                                        updateAll(effectsPool);
                                        updateAll(effects);
                                        updateAll(enemies);
                                        updateAll(npcs);
                                        updateAll(enemyDrops);
                                        updateObjects();
                                        checkPendingStage();
                                        updateAll(boxes);
                                        eventQueue.run();
                                        // Stage 31 returns to the title after about 270 frames in
                                        // this state.
                                        if (currentStage == 31 && CharacterActor.counter++ > 270) {
                                            CharacterActor.counter = 0;
                                            stageLoader.unloadImages();
                                            stageLoader.loadStageImages(6, true);
                                            stageLoader.loadStageImages(3, true);
                                            subMenuState = 4;
                                            setUiState((byte) 18, (byte) 3);
                                        }
                                        break;
                                    case 5:
                                        updateAll(npcs);
                                        updateAll(sprites);
                                        updatePet();
                                        updateAll(boxes);
                                        break;
                                    case 7:
                                        switch (subMode) {
                                            case 4:
                                                UpgradeScreen.updateSkill();
                                                break;
                                            case 5:
                                                previewSprite.changeState((byte) 0);
                                                previewSprite.actionType = hero.actionType;
                                                break;
                                            case 7:
                                                if (animTick < 6) {
                                                    animTick++;
                                                    break;
                                                }
                                                animTick = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 8:
                                        updateAll(effects);
                                        break;
                                    case 14:
                                        slotScreen.updateReels();
                                        break;
                                    case 18:
                                        upgradeScreen.tick();
                                        break;
                                    case 20:
                                        UpgradeScreen.updateWeapon();
                                        break;
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                        // Message states close on their 41st frame.
                                        if (stateTimer++ >= 40) {
                                            stateTimer = 0;
                                            changeState((byte) 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 15:
                                updateAll(effects);
                                // Loading ends once resources are loaded and the bar is full.
                                // setUiState(9) runs first, then mode 0 builds the stage.
                                if (resourcesLoaded && loadingDone == 10) {
                                    resourcesLoaded = false;
                                    setUiState((byte) 9, (byte) 9);
                                    switch (nextMode) {
                                        case 0: {
                                            byte stage = currentStage;
                                            Vector vector = new Vector();
                                            cameraTarget = hero;
                                            player = hero;
                                            // spawn point packed as x:11 bits, y:11 bits, facing:1 bit
                                            player.posX = player.nextX = ResourceLoader.spawnPoints[pendingStageIndex] >> 21 & 0x7ff;
                                            player.posY = player.nextY = ResourceLoader.spawnPoints[pendingStageIndex] >> 10 & 0x7ff;
                                            player.setFlags((byte) 0,
                                                    (byte) (ResourceLoader.spawnPoints[pendingStageIndex] & 1));
                                            // The stage 3 chase starts the player in action type
                                            // 18, state 51.
                                            if (currentStage == 3) {
                                                player.actionType = 18;
                                                player.changeState((byte) 51);
                                            } else {
                                                player.actionType = 0;
                                                player.changeState((byte) 0);
                                            }
                                            // A continued game rebuilds the engaged pet; then any
                                            // engaged pet is placed 30 px above the player and 20
                                            // px to its left when facing is 1, to its right
                                            // otherwise.
                                            if (continueGame && hero.pet.engaged) {
                                                hero.pet.initialize(player.posX - (player.facing == 1 ? 20 : -20), player.posY - 30, 19,
                                                        hero.pet.actionType, 1, 37);
                                            }
                                            if (hero.pet.engaged) {
                                                hero.placePet(player.posX - (player.facing == 1 ? 20 : -20), player.posY - 30);
                                            }
                                            player.visible = true;
                                            confirmPressed = false;
                                            player.lockState = 0;
                                            loadingDone = 0;
                                            // Bosses whose column 5 names this stage come first,
                                            // then every enemy spawn; the hero is appended last.
                                            if (ResourceLoader.bossSpawns != null) {
                                                Enemy.activeCount = 0;
                                                for (int i = 0; i < ResourceLoader.bossSpawns.length; i++) {
                                                    if (stage == ResourceLoader.bossSpawns[i][5]) {
                                                        vector.addElement(new Enemy(1, i, 0));
                                                    }
                                                }
                                            }
                                            if (ResourceLoader.enemySpawns != null) {
                                                for (int i = 0; i < ResourceLoader.enemySpawns.length; i++) {
                                                    vector.addElement(new Enemy(2, i, 0));
                                                }
                                            }
                                            if (ResourceLoader.npcSpawns != null) {
                                                npcs = new DemoActor[ResourceLoader.npcSpawns.length];
                                                for (int i = 0; i < npcs.length; i++) {
                                                    npcs[i] = new DemoActor(i);
                                                }
                                            } else {
                                                npcs = null;
                                            }
                                            // The wave pool exists only for stages with wave
                                            // pools.
                                            if (ResourceLoader.wavePools != null) {
                                                enemies = new Enemy[maxCharacters];
                                                for (int i = 0; i < enemies.length; i++) {
                                                    if (enemies[i] == null) {
                                                        enemies[i] = new Enemy();
                                                    }
                                                }
                                            }
                                            vector.addElement(hero);
                                            sprites = new CharacterActor[vector.size()];
                                            for (int i = 0; i < sprites.length; i++) {
                                                sprites[i] = (CharacterActor) vector.elementAt(i);
                                            }
                                            // Pools and stage actors are built before enterStage,
                                            // which reads them; scene, spawn point and character
                                            // are then saved, except in stage 31.
                                            createTriggers();
                                            createObjects();
                                            createBullets();
                                            createEffects();
                                            createHitEffects();
                                            enterStage(stage);
                                            if (currentStage != 31) {
                                                ResourceLoader.saveSceneInfo();
                                                ResourceLoader.savePointInfo(player);
                                                ResourceLoader.savePersonInfo(player);
                                            }
                                            changeState((byte) 0);
                                            pendingStage = -1;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    loadingDone = 0;
                                }
                                break;
                            case 18:
                                // Mosaic: 8 frames while drawTileGrid grows the squares, then the
                                // target state.
                                if (textIndex < 8) {
                                    textIndex++;
                                    break;
                                }
                                // Continue builds the player from the save and loads the saved
                                // stage (load mode 0) at spawn 0. Without a save it shows the no-save screen.
                                if (nextMode == 4) {
                                    if (continueGame) {
                                        createEffects();
                                        gameStarted = true;
                                        createPlayer();
                                        pendingStageIndex = 0;
                                        requestTransition((byte) 0, (byte) 15);
                                        break;
                                    }
                                    setUiState(nextMode, nextMode);
                                    break;
                                }
                                setUiState(nextMode, nextMode);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        System.out.println("update error = " + e + "state " + uiState + "gameState= " + gameState);
                    }
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    keyEvent = false;
                }
                // Fill the rest of a 50 ms frame: a 30 ms frame sleeps 20 ms, and an overlong one
                // still sleeps 1 ms.
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
                    Thread.sleep(50L - elapsed);
                    continue;
                }
                Thread.sleep(1L);
            }
        } catch (InterruptedException e) {
            System.out.println("run error = " + e);
        }
        // Whether the loop stopped or was interrupted, the application is destroyed.
        Twin.instance.destroyApp(true);
    }
}
