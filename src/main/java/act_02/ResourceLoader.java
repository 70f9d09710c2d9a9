/*
 * Loads game data tables, images and music on a background thread, and stores save data in RMS
 * record stores. startLoad records a mode and starts a thread on the instance registered by the
 * constructor; run then clears, reloads and parses resources for that mode and finally sets
 * MainCanvas.resourcesLoaded. Binary data files are read whole into buffer and parsed by the read
 * helpers, which share the readPos cursor, so only one parse may be in progress at a time; results
 * land in static tables that other classes read. Images go into arrays owned by MainCanvas, and
 * each save method writes its fields in the order its load method reads them.
 */
package act_02;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor overwrites the static instance and state fields, so the most recently built
 * object is the one startLoad runs on a new thread.
 */
public final class ResourceLoader implements Runnable {
    /**
     * Per-stage int list taken from the SpData file's second table; null when the stage's presence
     * flag is 0.
     */
    static int[] spawnPoints;
    /**
     * Four-level table from the PersonData file; every level's count is an unsigned byte, so each
     * level holds at most 255 entries.
     */
    static short[][][][] enemyCommands;
    static short[][][] wavePools;
    static short[][][] animSequences;
    /**
     * Whole contents of the data file currently being parsed; every read helper indexes it at
     * readPos, and each loader sets it back to null after parsing so the bytes can be collected.
     */
    private byte[] buffer;
    /**
     * Cursor into buffer; each read helper advances it by the bytes it consumes, and seekSection
     * moves it to the start of a table.
     */
    private int readPos;
    /**
     * Filled in run's one-time block; unlike objectParts, its middle and inner counts are two-byte
     * values.
     */
    static short[][][] objectClips;
    static short[][][] bossCommands;
    static short[][][] cutsceneScripts;
    static short[][][] enemyScripts;
    static short[][][] actorParts;
    /**
     * Assigned only by loadDrawData(true); run calls loadDrawData with false only.
     */
    static short[][][] heroParts;
    static short[][][] enemyParts;
    static short[][][] objectParts;
    public static short[][] objectSpawns;
    static short[][] actorRegions;
    static short[][] heroRegions;
    static short[][] exitTable;
    static short[][] pathTable;
    static short[][] triggerSpawns;
    static short[][] itemSpawns;
    static short[][] npcSpawns;
    static short[][] boxSpawns;
    static short[][] hotspotSpawns;
    static short[][] enemySpawns;
    static short[][] stageDropSpawns;
    static short[][] bossSpawns;
    static short[][] trapSpawns;
    static short[][] battleAreas;
    static short[][] platformTable;
    public static short[][] boxSizes;
    public static short[][][] objectAnims;
    static byte[][][] attackGrids;
    static short[][][] attackBoxes;
    static byte[][] animAliases;
    static byte[][] seqTable;
    static byte[][] dropTable;
    /**
     * Rows indexed by scene type; loadObjectSprites loads sprite file tN into sprite slot N for
     * each entry N of a row.
     */
    private static byte[][] itemTable;
    static byte[][] bodySizes;
    public static byte[][] boxOffsets;
    static byte[][] bodyOffsetsX;
    static byte[][] attackGridIds;
    static byte[][] mapTable;
    static short[][] slopeCurves;
    /**
     * Entry 0 of each row is a background image index and the remaining entries are scene types
     * that need that image; read by loadLinkedImages.
     */
    private static byte[][] placeTable;
    /**
     * Assigned only by loadOtherData(true); loadSceneImages indexes it by scene type, so that call
     * must come before any scene load.
     */
    static byte[][] sceneTable;
    static byte[][] rippleOffsets;
    static byte[] cosTable;
    static String[] creditLines;
    static String[] loadingTips;
    static String[] uiTexts;
    static String[] aboutPages;
    static String[] helpPages;
    /**
     * Sprite slots that run's mode 0 keeps and that loadObjectSprites loads for every scene type
     * other than 0; slot 22 is loaded from file t19 instead of t22.
     */
    private static final byte[] spriteIds = { (byte) 1, (byte) 2, (byte) 3, (byte) 5, (byte) 10, (byte) 11, (byte) 14, (byte) 19, (byte) 22, (byte) 35, (byte) 59, (byte) 62, (byte) 70, (byte) 74, (byte) 75, (byte) 115 };
    /**
     * Background slots that run's mode 0 keeps, and that loadSceneGraphics loads for stages other
     * than 0 and 3.
     */
    private static final byte[] mapSpriteIds = { (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 19, (byte) 23, (byte) 27, (byte) 28, (byte) 46 };
    /**
     * Sprite slots loadObjectSprites loads for scene type 0 in place of spriteIds.
     */
    private static final byte[] startStageSpriteIds = { (byte) 2, (byte) 3, (byte) 35, (byte) 75 };
    /**
     * Byte positions in the StringData file at which each string table starts; loadStringData
     * reads entries 1 to 5.
     */
    private static final short[] stringOffsets = { (short) 0, (short) 0, (short) 211, (short) 840, (short) 1504, (short) 2188, (short) 0 };
    /**
     * Indexed by number throughout: entry 0 is the root prefix added by resourcePath, entries 10
     * to 15, 18, 20 and 32 are complete resource paths, and the rest are name prefixes to which an
     * image number is appended.
     */
    private static final String[] resourcePaths = { "/res/", "act", "back/", "data/", "gm", "menu", "project/", "role/", "select/", "tell/", "/res/SpData", "/res/DrawActorData", "/res/DrawOtherData", "/res/OtherData", "/res/StringData", "/res/PersonData", "small", "tip", "/res/trackInfor", "house/", "/res/CgInfor", "gameloading/", "treasure/", "armament/", "map/", "world", "sta", "head/", "music/", "armLevel/", "pet/", "demo/", "/res/effectData" };
    /**
     * Mode for the next run: 0 performs the full stage load, 18 loads image group 18, and any
     * other value only toggles resourcesLoaded; -1 until startLoad is first called.
     */
    private static int loadMode = -1;
    private static MainCanvas state;
    /**
     * Created by loadStageImages case 2; playMusic and stopMusic require it to exist.
     */
    private static Player music;
    private static ResourceLoader instance;

    public ResourceLoader() {
        // Caches the canvas so the static loaders can reach its image arrays, and registers this
        // object as the Runnable that startLoad hands to each new thread.
        state = MainCanvas.getInstance();
        instance = this;
    }

    static ResourceLoader getInstance() {
        return instance;
    }

    static void startLoad(int i) {
        // Each call starts a separate thread running run; callers learn of completion through
        // MainCanvas.resourcesLoaded, which run clears first and sets only when no exception
        // escapes the mode's work.
        loadMode = i;
        new Thread(instance).start();
    }

    /**
     * sceneTable row layout: [0] tile sheet name, [1..len] background names, last entry the
     * MainCanvas.stageTable row passed to loadTileTable. A second entry of -1 means no background
     * layers.
     */
    private static void loadSceneImages(int sceneType) {
        // Entry 0 is a byte turned into a decimal file name, so a value of 7 loads /res/7.png as
        // the tile sheet.
        state.tileset = loadImage(resourcePath(String.valueOf(sceneTable[sceneType][0])));
        // Tiles are 16 pixels wide, so a 256-pixel sheet gives 16 tiles per row; the result is
        // cast to byte, so a sheet 2048 pixels or wider would wrap to a negative count.
        state.tilesPerRow = (byte)(state.tileset.getWidth() / 16);
        // A row holding only the tile sheet leaves all layer arrays untouched.
        if (sceneTable[sceneType].length > 1) {
            switch (sceneTable[sceneType][1]) {
                case -1:
                    return;
                default:
                    // The tile sheet and the trailing stage row are excluded: for a row {7, 3, 4,
                    // 2}, len is 2, the layers load from back3 and back4, and layerRow becomes 2.
                    int len = sceneTable[sceneType].length - 2;
                    state.tileImages = new Image[len];
                    state.tileWidths = new short[len];
                    state.tileImageWidths = new short[len];
                    state.tileSpeed = new short[len];
                    state.tileBaseY = new short[len];
                    state.tileShiftX = new short[len];
                    state.tileScrollShift = new byte[len];
                    state.tileAnimMode = new byte[len];
                    // len + 1 is the last index of the row.
                    state.layerRow = (short)sceneTable[sceneType][len + 1];
                    for (int i = 1; i < sceneTable[sceneType].length - 1; i++) {
                        state.tileImages[i - 1] = loadImage(resourcePath(new StringBuffer().append("back").append(sceneTable[sceneType][i]).toString()));
                    }
                    // Called only after every layer array has been sized to len and the layer
                    // images loaded.
                    state.loadTileTable(state.layerRow);
                    break;
            }
        }
    }

    private static String resourcePath(String str) {
        // For example "logo" becomes /res/logo; loadImage then appends .png.
        return new StringBuffer().append(resourcePaths[0]).append(str).toString();
    }

    private void loadObjectData(int stageId) {
        try {
            // The offset header sits at byte 0 of the file, so the cursor must restart there.
            this.readPos = 0;
            // The whole resource is copied into buffer using available() as its size; from here on
            // the read helpers work only on buffer.
            DataInputStream dataInData = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[10]));
            this.buffer = new byte[dataInData.available()];
            dataInData.readFully(this.buffer);
            // Header of 20 big-endian ints, each the byte position of one table; the indices not
            // used below are read but their tables are not loaded.
            int[] offsets = new int[20];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt();
            }
            // Each table is looked up by stage through seekSection, so a stage whose presence flag
            // is 0 gets null for that table.
            exitTable = readShort2Grid(stageId, offsets[0]);
            spawnPoints = readIntArray(stageId, offsets[1]);
            triggerSpawns = readShort2Grid(stageId, offsets[6]);
            stageDropSpawns = readShort2Grid(stageId, offsets[7]);
            boxSpawns = readShort2Grid(stageId, offsets[9]);
            objectSpawns = readShort2Grid(stageId, offsets[11]);
            itemSpawns = readShort2Grid(stageId, offsets[13]);
            hotspotSpawns = readShort2Grid(stageId, offsets[14]);
            pathTable = readShort2Grid(stageId, offsets[15]);
            platformTable = readShort2Grid(stageId, offsets[17]);
            npcSpawns = readShort2Grid(stageId, offsets[18]);
            trapSpawns = readShort2Grid(stageId, offsets[19]);
            this.buffer = null;
            dataInData.close();
        } catch(Exception ex) {
            System.out.println(new StringBuffer().append("loadObjectData error ex = ").append(ex).toString());
        }
    }

    private void loadTrackData(int trackSet) {
        try {
            // Same procedure as loadObjectData on the trackInfor file, with a three-int header and
            // every table selected by trackSet; run passes the current stage number as trackSet.
            this.readPos = 0;
            DataInputStream dataInData = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[18]));
            this.buffer = new byte[dataInData.available()];
            dataInData.readFully(this.buffer);
            int[] offsets = new int[3];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt();
            }
            enemySpawns = readShort2Grid(trackSet, offsets[0]);
            enemyScripts = readShort3GridB(trackSet, offsets[1]);
            wavePools = readShort3GridB(trackSet, offsets[2]);
            this.buffer = null;
            dataInData.close();
        } catch(Exception ex) {
            System.out.println(new StringBuffer().append("loadTrackData error ex = ").append(ex).append(" debug = ").append(0).toString());
        }
    }

    /**
     * Reads the DrawActorData file: false loads the actor and enemy part tables, whose counts are
     * all unsigned bytes, and true loads only heroParts, whose innermost counts are two-byte
     * values. The header holds 8 ints, of which entries 0, 1 and 3 are used. Both branches reset
     * the shared cursor and buffer, so this must not run while another parse is in progress.
     */
    final void loadDrawData(boolean isPerson) {
        try {
            this.readPos = 0;
            DataInputStream dataInData = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[11]));
            this.buffer = new byte[dataInData.available()];
            dataInData.readFully(this.buffer);
            int[] offsets = new int[8];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt();
            }
            if (!isPerson) {
                actorParts = readShort3GridB(-1, offsets[0]);
                enemyParts = readShort3GridB(-1, offsets[1]);
            } else {
                heroParts = readShort3GridC(-1, offsets[3]);
            }
            this.buffer = null;
            dataInData.close();
        } catch(Exception ex) {
            System.out.println(new StringBuffer().append("loadDrawData error ex = ").append(ex).toString());
        }
    }

    /**
     * Builds a three-level table: an unsigned-byte outer count, then for each entry a two-byte
     * count of rows, then for each row a two-byte length followed by that many shorts. A two-byte
     * count above 32767 reads as negative and makes the allocation throw
     * NegativeArraySizeException.
     */
    private short[][][] readShort3Grid(int section, int offset) {
        // Only readIntArray, readShort2Grid and readShort3GridB pass their section on; this reader
        // and the others call seekSection with -1, so they read straight from offset whatever
        // section is given.
        if (!seekSection(-1, offset)) {
            return null;
        }
        short[][][] grid = new short[readUnsignedByte()][][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new short[readShort()][];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = new short[readShort()];
                for (int k = 0; k < grid[i][j].length; k++) {
                    grid[i][j][k] = readShort();
                }
            }
        }
        return grid;
    }

    /**
     * Reads the OtherData file, whose header holds 22 ints. false loads the map, cos, placement,
     * slope, sequence, item, drop and battle tables; true loads the scene, region, animation,
     * alias and ripple tables. run only passes false, so sceneTable, which loadSceneImages needs,
     * is filled only by a call with true.
     */
    final void loadOtherData(boolean isPerson) {
        try {
            this.readPos = 0;
            DataInputStream dataInData = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[13]));
            this.buffer = new byte[dataInData.available()];
            dataInData.readFully(this.buffer);
            int[] offsets = new int[22];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt();
            }
            if (!isPerson) {
                mapTable = readByte2Grid(-1, offsets[0]);
                cosTable = readByteArray(-1, offsets[4]);
                placeTable = readByte2Grid(-1, offsets[5]);
            }
            if (isPerson) {
                sceneTable = readByte2Grid(-1, offsets[1]);
                actorRegions = readShort2GridJagged(-1, offsets[6]);
                animSequences = readShort3GridB(-1, offsets[7]);
                animAliases = readByte2Grid(-1, offsets[10]);
                rippleOffsets = readByte2GridJagged(-1, offsets[17]);
                heroRegions = readShort2GridJagged(-1, offsets[21]);
            }
            if (!isPerson) {
                slopeCurves = readShort2GridJagged(-1, offsets[8]);
                seqTable = readByte2Grid(-1, offsets[11]);
                itemTable = readByte2Grid(-1, offsets[12]);
                dropTable = readByte2Grid(-1, offsets[13]);
                battleAreas = readShort2Grid(-1, offsets[16]);
            }
            this.buffer = null;
            dataInData.close();
        } catch(Exception ex) {
            System.out.println(new StringBuffer().append("loadOtherData error ex = ").append(ex).toString());
        }
    }

    /**
     * Reads the PersonData file's five-int header and loads four of its tables, none selected by
     * section; enemyCommands is the only four-level table and uses readShort4Grid.
     */
    private void loadPersonData() {
        try {
            this.readPos = 0;
            DataInputStream dataInData = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[15]));
            this.buffer = new byte[dataInData.available()];
            dataInData.readFully(this.buffer);
            int[] offsets = new int[5];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt();
            }
            cutsceneScripts = readShort3GridB(-1, offsets[0]);
            bossCommands = readShort3GridB(-1, offsets[1]);
            enemyCommands = readShort4Grid(-1, offsets[2]);
            bossSpawns = readShort2Grid(-1, offsets[3]);
            this.buffer = null;
            dataInData.close();
        } catch(Exception ex) {
            System.out.println(new StringBuffer().append("loadPersonData error ex = ").append(ex).toString());
        }
    }

    /**
     * Opens its own stream instead of using buffer, so readPos is left alone. After skipping
     * offset bytes it expects a two-byte count followed by that many strings in the format written
     * by DataOutputStream.writeUTF. Any failure, including a missing resource, prints the path and
     * returns null, so callers must allow null tables.
     */
    private static String[] readStringTable(String path, int offset) {
        try {
            DataInputStream dataInData = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
            dataInData.skip(offset);
            String[] list = new String[dataInData.readShort()];
            for (int i = 0; i < list.length; i++) {
                list[i] = dataInData.readUTF();
            }
            dataInData.close();
            return list;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Read Dialog Error: ").append(ex).append(" path = ").append(path).toString());
            return null;
        }
    }

    /**
     * Reopens the StringData file once per table, starting each read at its entry in
     * stringOffsets; a failing table is null on its own, since readStringTable catches its own
     * errors.
     */
    static void loadStringData() {
        try {
            String path = resourcePaths[14];
            loadingTips = readStringTable(path, stringOffsets[1]);
            creditLines = readStringTable(path, stringOffsets[2]);
            uiTexts = readStringTable(path, stringOffsets[3]);
            helpPages = readStringTable(path, stringOffsets[4]);
            aboutPages = readStringTable(path, stringOffsets[5]);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadStringData error ex = ").append(ex).toString());
        }
    }

    /**
     * A loop count of -1 makes the player repeat without end. Requires music from loadStageImages
     * case 2; only MediaException is caught here, and musicOn is set only after start returns.
     */
    static void playMusic() {
        try {
            music.setLoopCount(-1);
            music.start();
            state.musicOn = true;
            System.out.println(new StringBuffer().append("player   ").append(state.musicOn).toString());
        } catch (MediaException ex) {
            System.out.println(new StringBuffer().append("playeMusic = ").append(ex).toString());
        }
    }

    /**
     * Passing false stops playback but leaves musicOn true, so the stored music setting survives
     * the stop; true also clears it.
     */
    static void stopMusic(boolean boolOn) {
        try {
            music.stop();
            if (boolOn) {
                state.musicOn = false;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("stopMusic = ").append(ex).toString());
        }
    }

    /**
     * Reads an unsigned-byte count, at most 255, then that many four-byte ints; returns null when
     * the chosen section is absent.
     */
    private int[] readIntArray(int section, int offset) {
        if (!seekSection(section, offset)) {
            return null;
        }
        int[] list = new int[readUnsignedByte()];
        for (int i = 0; i < list.length; i++) {
            list[i] = readInt();
        }
        return list;
    }

    /**
     * Unsigned-byte count followed by signed bytes, so values 128 to 255 in the file come back
     * negative.
     */
    private byte[] readByteArray(int section, int offset) {
        if (!seekSection(-1, offset)) {
            return null;
        }
        byte[] list = new byte[readUnsignedByte()];
        for (int i = 0; i < list.length; i++) {
            list[i] = readByte();
        }
        return list;
    }

    /**
     * Each of the four levels starts with an unsigned-byte count, and the innermost entries are
     * shorts.
     */
    private short[][][][] readShort4Grid(int section, int offset) {
        if (!seekSection(-1, offset)) {
            return null;
        }
        short[][][][] grid = new short[readUnsignedByte()][][][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new short[readUnsignedByte()][][];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = new short[readUnsignedByte()][];
                for (int k = 0; k < grid[i][j].length; k++) {
                    grid[i][j][k] = new short[readUnsignedByte()];
                    for (int n = 0; n < grid[i][j][k].length; n++) {
                        grid[i][j][k][n] = readShort();
                    }
                }
            }
        }
        return grid;
    }

    /**
     * Example: bytes 02 01 00 05 02 FF FF 00 03 give {{5}, {-1, 3}}, two rows, the first of one
     * short and the second of two. Returns null when seekSection reports the section absent.
     */
    private short[][] readShort2Grid(int section, int offset) {
        if (!seekSection(section, offset)) {
            return null;
        }
        short[][] grid = new short[readUnsignedByte()][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new short[readUnsignedByte()];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = readShort();
            }
        }
        return grid;
    }

    /**
     * Row count and each row length are unsigned bytes, so a row holds at most 255 signed bytes.
     */
    private byte[][] readByte2Grid(int section, int offset) {
        if (!seekSection(-1, offset)) {
            return null;
        }
        byte[][] grid = new byte[readUnsignedByte()][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new byte[readUnsignedByte()];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = readByte();
            }
        }
        return grid;
    }

    /**
     * Differs from readByte2Grid only in reading each row length as a two-byte value, allowing
     * rows longer than 255 bytes.
     */
    private byte[][] readByte2GridJagged(int section, int offset) {
        if (!seekSection(-1, offset)) {
            return null;
        }
        byte[][] grid = new byte[readUnsignedByte()][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new byte[readShort()];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = readByte();
            }
        }
        return grid;
    }

    /**
     * Row lengths are two-byte values; a length above 7FFF reads as negative and the allocation
     * throws.
     */
    private short[][] readShort2GridJagged(int section, int offset) {
        if (!seekSection(-1, offset)) {
            return null;
        }
        short[][] grid = new short[readUnsignedByte()][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new short[readShort()];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = readShort();
            }
        }
        return grid;
    }

    /**
     * All three counts are unsigned bytes; unlike readShort3Grid and readShort3GridC it passes
     * section on to seekSection, so per-stage tables can use it.
     */
    private short[][][] readShort3GridB(int section, int offset) {
        if (!seekSection(section, offset)) {
            return null;
        }
        short[][][] grid = new short[readUnsignedByte()][][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new short[readUnsignedByte()][];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = new short[readUnsignedByte()];
                for (int k = 0; k < grid[i][j].length; k++) {
                    grid[i][j][k] = readShort();
                }
            }
        }
        return grid;
    }

    /**
     * Same as readShort3GridB except that innermost lengths are two-byte values.
     */
    private short[][][] readShort3GridC(int section, int offset) {
        if (!seekSection(-1, offset)) {
            return null;
        }
        short[][][] grid = new short[readUnsignedByte()][][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new short[readUnsignedByte()][];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = new short[readShort()];
                for (int k = 0; k < grid[i][j].length; k++) {
                    grid[i][j][k] = readShort();
                }
            }
        }
        return grid;
    }

    /**
     * Unsigned-byte counts at every level, holding signed byte values.
     */
    private byte[][][] readByte3Grid(int section, int offset) {
        if (!seekSection(-1, offset)) {
            return null;
        }
        byte[][][] grid = new byte[readUnsignedByte()][][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new byte[readUnsignedByte()][];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = new byte[readUnsignedByte()];
                for (int k = 0; k < grid[i][j].length; k++) {
                    grid[i][j][k] = readByte();
                }
            }
        }
        return grid;
    }

    // Moves the cursor to offset; for a given section, reads the presence flags and
    // section offsets there and jumps into that section's data, or reports it absent.
    private boolean seekSection(int section, int offset) {
        // Section -1 means the table starts right at offset with no directory in front of it.
        this.readPos = offset;
        boolean isFind = section == -1;
        if (isFind) {
            return true;
        }
        int count;
        // Directory layout: a count byte, that many presence flags, then that many ints, each a
        // position relative to the end of the directory. Example: offset 100 and count 3 leave the
        // cursor at 116 after the directory, and a section offset of 40 moves it to 156.
        byte[] checkFlag = new byte[count = readUnsignedByte()];
        for (int i = 0; i < checkFlag.length; i++) {
            checkFlag[i] = readByte();
        }
        // A section number at or beyond count throws ArrayIndexOutOfBoundsException, which the
        // calling loader catches.
        if (checkFlag[section] == 0) {
            return false;
        }
        int[] sectionOffsets = new int[count];
        for (int i = 0; i < sectionOffsets.length; i++) {
            sectionOffsets[i] = readInt();
        }
        // Added to the cursor, which now sits just past the directory.
        this.readPos += sectionOffsets[section];
        isFind = true;
        return isFind;
    }

    private int readInt() {
        // Big-endian: bytes 00 00 01 2C give 300. Reading past the end of buffer throws
        // ArrayIndexOutOfBoundsException.
        return (buffer[this.readPos++] & 0xFF) << 24 | (buffer[this.readPos++] & 0xFF) << 16 | (buffer[this.readPos++] & 0xFF) << 8 | buffer[this.readPos++] & 0xFF;
    }

    private short readShort() {
        // Big-endian and signed: bytes FF 38 give -200.
        return (short) ((buffer[this.readPos++] & 0xFF) << 8 | buffer[this.readPos++] & 0xFF);
    }

    private byte readByte() {
        // Signed, so 0xC8 gives -56.
        return buffer[this.readPos++];
    }

    private int readUnsignedByte() {
        // Masks to 0..255, so 0xC8 gives 200 rather than -56; most counts in the data files are
        // read this way.
        return buffer[this.readPos++] & 0xFF;
    }

    /**
     * Loads or clears a fixed image set chosen by setType; values without a case do nothing. With
     * loadAsset false, slots are set to null, except in case 2 and for case 3's t35, tip0, scene
     * and script loads, which ignore the flag.
     */
    final void loadStageImages(int setType, boolean loadAsset) {
        switch (setType) {
            case 0:
                state.backgroundImages[0] = loadAsset ? loadImage(resourcePath("logo")) : null;
                state.backgroundImages[1] = loadAsset ? loadImage(resourcePath("logo1")) : null;
                System.out.println("load LOGO");
                return;
            case 2:
                state.backgroundImages[0] = null;
                state.backgroundImages[1] = null;
                // Case 2 releases both logo slots and builds the MIDI player; realize and prefetch
                // bring it to the prefetched state, from which playMusic's start begins playback.
                InputStream input = getClass().getResourceAsStream(resourcePath("music.mid"));
                try {
                    music = Manager.createPlayer(input, "audio/midi");
                    music.realize();
                    music.prefetch();
                    input.close();
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("loadMusic = ").append(ex).toString());
                }
                return;
            case 3:
                // t35 and tip0 are loaded only if missing and regardless of loadAsset.
                if (state.spriteImages[35] == null) {
                    state.spriteImages[35] = loadImage(resourcePath("t35"));
                }
                if (state.panelImages[0] == null) {
                    state.panelImages[0] = loadImage(resourcePath(new StringBuffer().append(resourcePaths[17]).append(0).toString()));
                }
                // Ring slots already holding an image are left alone even when loadAsset is false.
                for (int i = 0; i < state.ringImages.length; i++) {
                    if (state.ringImages[i] == null) {
                        state.ringImages[i] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[5]).append(i).toString())) : null;
                    }
                }
                // Scene type 0's images and the stage script load after the menu images;
                // loadSceneImages needs sceneTable already loaded.
                loadSceneImages(0);
                MainCanvas.loadStageScript();
                return;
            case 15:
                // Fills background slots 0, 1 and 27 from act0, act1 and act27, skipping any slot
                // that already holds an image.
                if (state.backgroundImages[0] == null) {
                    state.backgroundImages[0] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[1]).append(0).toString())) : null;
                }
                if (state.backgroundImages[1] == null) {
                    state.backgroundImages[1] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[1]).append(1).toString())) : null;
                }
                if (state.backgroundImages[27] == null) {
                    state.backgroundImages[27] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[1]).append(27).toString())) : null;
                    return;
                }
                return;
        }
    }

    /**
     * Group ids without a case return at once. In the slot loops guarded by null or !loadAsset,
     * loading fills only empty slots while unloading clears every slot.
     */
    static void loadGroupImages(int groupId, boolean loadAsset) {
        switch (groupId) {
            case 0:
                // Group 0 clears the tile sheet and four whole image arrays whatever loadAsset
                // says.
                state.tileset = null;
                for (int i = 0; i < state.backgroundImages.length; i++) {
                    state.backgroundImages[i] = null;
                }
                for (int i = 0; i < state.spriteImages.length; i++) {
                    state.spriteImages[i] = null;
                }
                for (int i = 0; i < state.hudImages.length; i++) {
                    state.hudImages[i] = null;
                }
                for (int i = 0; i < state.panelImages.length; i++) {
                    state.panelImages[i] = null;
                }
                return;
            case 7:
                for (int i = 0; i < state.singleImages.length; i++) {
                    if (state.singleImages[i] == null || !loadAsset) {
                        state.singleImages[i] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[4]).append(i).toString())) : null;
                    }
                }
                // Button i is loaded from file gm(i + 1), so button 0 shares its file with single
                // image 1.
                for (int i = 0; i < state.buttonImages.length; i++) {
                    if (state.buttonImages[i] == null || !loadAsset) {
                        state.buttonImages[i] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[4]).append(i + 1).toString())) : null;
                    }
                }
                // Ring slot 2 is replaced or cleared every time, without the empty-slot check.
                state.ringImages[2] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[5]).append(2).toString())) : null;
                return;
            case 14:
                for (int i = 0; i < state.smallImages.length; i++) {
                    if (state.smallImages[i] == null || !loadAsset) {
                        state.smallImages[i] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[16]).append(i).toString())) : null;
                    }
                }
                return;
            case 18:
                // Group 18 reassigns every slot each time, reloading images that were already
                // present.
                for (int i = 0; i < state.extraImages.length; i++) {
                    state.extraImages[i] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[25]).append(i).toString())) : null;
                }
                return;
            case 20:
                // Group 20 touches only single image 0.
                state.singleImages[0] = loadAsset ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[4]).append(0).toString())) : null;
                return;
            default:
                return;
        }
    }

    /**
     * Releases image groups with loadAsset false, then requests garbage collection so the dropped
     * images can be reclaimed.
     */
    final void unloadImages() {
        loadGroupImages(18, false);
        loadGroupImages(0, false);
        loadGroupImages(5, false);
        loadGroupImages(7, false);
        loadGroupImages(1, false);
        loadGroupImages(2, false);
        System.gc();
    }

    /**
     * Loading order: tile sheet and layers, the water image, stage backgrounds, panels, HUD, the
     * scene 0 extras, object sprites, then backgrounds listed in placeTable. The background choice
     * is keyed on MainCanvas.currentStage while the other steps use sceneType; run passes
     * currentStage for both.
     */
    private void loadSceneGraphics(int sceneType) {
        System.out.println(" <loadGameImage> ");
        loadSceneImages(sceneType);
        loadWater();
        byte[] actImageIds;
        int i;
        // Stages 0 and 3 load their own lists of act images and every other stage loads the
        // mapSpriteIds list; these loads do not check for an existing image, so each listed slot
        // is reloaded.
        switch (MainCanvas.currentStage) {
            case 0:
                actImageIds = new byte[]{ (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 23, (byte) 28, (byte) 46 };
                for (i = 0; i < actImageIds.length; i++) {
                    state.backgroundImages[actImageIds[i]] = loadImage(resourcePath(new StringBuffer().append(resourcePaths[1]).append(actImageIds[i]).toString()));
                }
                break;
            case 3:
                actImageIds = new byte[]{ (byte) 0, (byte) 1, (byte) 2, (byte) 23, (byte) 27 };
                for (i = 0; i < actImageIds.length; i++) {
                    state.backgroundImages[actImageIds[i]] = loadImage(resourcePath(new StringBuffer().append(resourcePaths[1]).append(actImageIds[i]).toString()));
                }
                break;
            default:
                for (i = 0; i < mapSpriteIds.length; i++) {
                    state.backgroundImages[mapSpriteIds[i]] = loadImage(resourcePath(new StringBuffer().append(resourcePaths[1]).append(mapSpriteIds[i]).toString()));
                }
                break;
        }
        loadPanelImages();
        loadHudImages();
        // Scene type 0 also loads single image 0 and the small images.
        if (sceneType == 0) {
            loadGroupImages(20, true);
            loadGroupImages(14, true);
        }
        loadObjectSprites(sceneType);
        loadLinkedImages(sceneType);
    }

    static void loadWater() {
        // Loads the water image only while extraImage is empty and a ripple background is wanted,
        // then hands it to PetRenderer; if loading fails, extraImage stays null and the next call
        // tries again.
        if (PetRenderer.hasRippleBackground() && state.extraImage == null) {
            state.extraImage = loadImage(resourcePath("water"));
            PetRenderer.initBuffer(state.extraImage);
        }
    }

    private static void loadPanelImages() {
        // Fills only empty panel slots, from tip0, tip1 and so on.
        for (int i = 0; i < state.panelImages.length; i++) {
            if (state.panelImages[i] == null) {
                state.panelImages[i] = loadImage(resourcePath(new StringBuffer().append(resourcePaths[17]).append(i).toString()));
            }
        }
    }

    private static void loadLinkedImages(int sceneType) {
        // Example: a placeTable row {12, 3, 5} loads act12 into background slot 12 when sceneType
        // is 3 or 5. Scanning starts at entry 1 so the image index is never matched as a scene,
        // and a scene type listed twice in a row loads the image twice.
        for (int i = 0; i < placeTable.length; i++) {
            for (int j = 1; j < placeTable[i].length; j++) {
                if (placeTable[i][j] == sceneType) {
                    state.backgroundImages[placeTable[i][0]] = loadImage(resourcePath(new StringBuffer().append(resourcePaths[1]).append(placeTable[i][0]).toString()));
                }
            }
        }
    }

    private static void loadObjectSprites(int sceneType) {
        // debug records whether a failure came from the fixed sprite lists (0) or from the
        // itemTable loop (1).
        int debug = 0;
        // Scene type 3 always reloads t14, even if the slot holds an image.
        if (sceneType == 3) {
            state.spriteImages[14] = loadImage(resourcePath("t14"));
        }
        try {
            switch (sceneType) {
                case 0:
                    for (int i = 0; i < startStageSpriteIds.length; i++) {
                        if (state.spriteImages[startStageSpriteIds[i]] == null) {
                            // Sprite slot 22 is loaded from file t19.
                            if (startStageSpriteIds[i] == 22) {
                                state.spriteImages[startStageSpriteIds[i]] = loadImage(resourcePath("t19"));
                            } else {
                                state.spriteImages[startStageSpriteIds[i]] = loadImage(resourcePath(new StringBuffer().append("t").append(startStageSpriteIds[i]).toString()));
                            }
                        }
                    }
                    break;
                default:
                    for (int i = 0; i < spriteIds.length; i++) {
                        if (state.spriteImages[spriteIds[i]] == null) {
                            if (spriteIds[i] == 22) {
                                state.spriteImages[spriteIds[i]] = loadImage(resourcePath("t19"));
                            } else {
                                state.spriteImages[spriteIds[i]] = loadImage(resourcePath(new StringBuffer().append("t").append(spriteIds[i]).toString()));
                            }
                        }
                    }
                    break;
            }
            debug = 1;
            // itemTable row entries are loaded in order and always replace the slot. The checks
            // below end the whole method at a fixed column for some scene types, so that column
            // and all later ones are skipped: scene 1 loads none of its row, scene 3 only its
            // first two, and scenes 14, 23 and 30 stop at columns 4, 3 and 3.
            for (int j = 0; j < itemTable[sceneType].length; j++) {
                if (sceneType == 30 && j == 3) {
                    return;
                }
                if (sceneType == 1 && j == 0) {
                    return;
                }
                if ((sceneType == 3 && j == 2) || (sceneType == 3 && j == 3)) {
                    return;
                }
                if (sceneType == 14 && j == 4) {
                    return;
                }
                if (sceneType == 23 && j == 3) {
                    return;
                }
                state.spriteImages[itemTable[sceneType][j]] = loadImage(resourcePath(new StringBuffer().append("t").append(itemTable[sceneType][j]).toString()));
            }
        } catch (Exception ex) {
            // Array errors, such as itemTable not yet loaded or a sprite index outside
            // spriteImages, end the method here; loadImage handles its own failures.
            System.out.println(new StringBuffer().append(" loadObjectImg er = ").append(ex).append(" debug ").append(debug).append(" sp = ").append(sceneType).toString());
        }
    }

    private static void loadHudImages() {
        for (int i = 0; i < state.hudImages.length; i++) {
            // Slot 5 is never loaded here; other empty slots load from sta0, sta1 and so on.
            if (state.hudImages[i] == null && i != 5) {
                state.hudImages[i] = loadImage(resourcePath(new StringBuffer().append(resourcePaths[26]).append(i).toString()));
            }
        }
    }

    /**
     * Map file layout: rows, cols, then int-counted blocks for map cell bytes (mapTiles), combo
     * pairs (tileCombos), tile frames (tileFrames) and per-cell attribute pairs (tileAttributes).
     */
    private void readMapData(int scene) {
        System.out.println(new StringBuffer().append(" <readMapData>  ").append(scene).toString());
        try {
            // Reads /res/data/newbig followed by the scene number and .bin straight from the
            // stream rather than through buffer, so readPos is unaffected.
            DataInputStream dataInData = new DataInputStream(getClass().getResourceAsStream(resourcePath(new StringBuffer().append(resourcePaths[3]).append("newbig").append(scene).append(".bin").toString())));
            state.mapRows = dataInData.readShort();
            state.mapCols = dataInData.readShort();
            // The cell count comes from the file and is not checked against mapRows times mapCols.
            int count = dataInData.readInt();
            state.mapTiles = new short[count];
            for (int i = 0; i < state.mapTiles.length; i++) {
                // Each cell is a signed byte widened to short, so a file byte 0xFF becomes -1, not
                // 255.
                state.mapTiles[i] = (short)dataInData.readByte();
            }
            count = dataInData.readInt();
            // The second count is in bytes; each combo takes a pair, so 10 bytes give 5 entries.
            state.tileCombos = new byte[count / 2][2];
            for (int i = 0; i < count / 2; i++) {
                dataInData.readFully(state.tileCombos[i]);
            }
            // Frame and attribute blocks are read whole with readFully, which throws EOFException
            // if the file is shorter than its counts say.
            state.tileFrames = new byte[count = dataInData.readInt()];
            dataInData.readFully(state.tileFrames);
            state.tileAttributes = new byte[count = dataInData.readInt()];
            dataInData.readFully(state.tileAttributes);
            dataInData.close();
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("readMapData error ex = ").append(ex).toString());
        }
    }

    /**
     * Stores the current stage as one byte in record 1 of the saveScene store, adding the record
     * on the first save and overwriting it afterwards; writeByte keeps only the low 8 bits of the
     * stage number.
     */
    static void saveSceneInfo() {
        try {
            ByteArrayOutputStream baOutData = new ByteArrayOutputStream();
            DataOutputStream dataOutData = new DataOutputStream(baOutData);
            dataOutData.writeByte(MainCanvas.currentStage);
            byte[] data = baOutData.toByteArray();
            RecordStore saveStore;
            if ((saveStore = RecordStore.openRecordStore("saveScene", true)).getNumRecords() == 0) {
                saveStore.addRecord(data, 0, data.length);
            } else {
                saveStore.setRecord(1, data, 0, data.length);
            }
            saveStore.closeRecordStore();
            baOutData.close();
            dataOutData.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("saveSceneInfor error = ").append(ex).toString());
        }
    }

    /**
     * Returns false both when nothing was saved and on any error; on success currentStage and
     * pendingStage both take the saved value. The byte is read signed, so a stored value above 127
     * comes back negative.
     */
    static boolean loadSceneInfo() {
        try {
            RecordStore saveStore;
            if ((saveStore = RecordStore.openRecordStore("saveScene", true)).getNumRecords() == 0) {
                saveStore.closeRecordStore();
                return false;
            }
            ByteArrayInputStream baInData = new ByteArrayInputStream(saveStore.getRecord(1));
            saveStore.closeRecordStore();
            DataInputStream dataInData = new DataInputStream(baInData);
            MainCanvas.currentStage = state.pendingStage = dataInData.readByte();
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getSceneId error ").append(ex).toString());
            return false;
        }
    }

    /**
     * Record 1 of savePoint holds five bytes: x and y as shorts and facing as a byte, in the order
     * loadPointInfo reads them.
     */
    static void savePointInfo(CharacterActor actor) {
        try {
            ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
            DataOutputStream dosStream = new DataOutputStream(baoStream);
            dosStream.writeShort(actor.posX);
            dosStream.writeShort(actor.posY);
            dosStream.writeByte(actor.facing);
            byte[] data = baoStream.toByteArray();
            RecordStore saveStore;
            if ((saveStore = RecordStore.openRecordStore("savePoint", true)).getNumRecords() == 0) {
                saveStore.addRecord(data, 0, data.length);
            } else {
                saveStore.setRecord(1, data, 0, data.length);
            }
            saveStore.closeRecordStore();
            baoStream.close();
            dosStream.close();
        } catch (RecordStoreException rse) {
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("savePointInfor error = ").append(ex).toString());
        }
    }

    /**
     * Returns false with the actor untouched when no record exists; a short record throws
     * EOFException partway, leaving the fields read before it already changed.
     */
    static boolean loadPointInfo(CharacterActor actor) {
        try {
            RecordStore savePoint;
            if ((savePoint = RecordStore.openRecordStore("savePoint", true)).getNumRecords() == 0) {
                savePoint.closeRecordStore();
                return false;
            }
            ByteArrayInputStream baInData = new ByteArrayInputStream(savePoint.getRecord(1));
            savePoint.closeRecordStore();
            DataInputStream dataInData = new DataInputStream(baInData);
            actor.nextX = actor.posX = dataInData.readShort();
            actor.nextY = actor.posY = dataInData.readShort();
            actor.facing = dataInData.readByte();
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getSavePointInfor error = ").append(ex).toString());
            return false;
        }
    }

    /**
     * Serializes the hero's full progress in a fixed order that loadPersonInfo reads back field by
     * field. No array lengths are stored, so every array must have the same length when saving and
     * loading; resizing any of them or reordering these writes shifts every later field of an
     * existing save. writeShort keeps only the low 16 bits of each value. Returns the bytes
     * written, or null on failure.
     */
    static byte[] savePersonInfo(CharacterActor actor) {

        int debug = 0;
        try {
            ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
            DataOutputStream dosStream = new DataOutputStream(baoStream);

            dosStream.writeShort(actor.posX);
            dosStream.writeShort(actor.posY);
            dosStream.writeByte(actor.facing);
            dosStream.writeByte(state.hero.pet.actionType);
            dosStream.writeShort(Hero.hpBarWidth);
            dosStream.writeByte(MainCanvas.flagIndex);

            // The count comes from PROPERTY_TABLE, so properties must have at least that many
            // entries.
            for (int i = 0; i < CharacterActor.PROPERTY_TABLE.length; i++) {
                dosStream.writeShort(actor.properties[i].value);
            }

            for (int i = 0; i < UpgradeScreen.upgradeProgress.length; i++) {
                dosStream.writeInt(UpgradeScreen.upgradeProgress[i]);
            }

            for (int i = 0; i < UpgradeScreen.investment.length; i++) {
                dosStream.writeInt(UpgradeScreen.investment[i]);
            }

            for (int i = 0; i < UpgradeScreen.owned.length; i++) {
                dosStream.writeBoolean(UpgradeScreen.owned[i]);
            }

            for (int i = 0; i < UpgradeScreen.purchased.length; i++) {
                dosStream.writeBoolean(UpgradeScreen.purchased[i]);
            }

            for (int i = 0; i < Hero.weaponAttack.length; i++) {
                dosStream.writeByte(Hero.weaponAttack[i]);
            }

            for (int i = 0; i < UpgradeScreen.unlocked.length; i++) {
                dosStream.writeByte(UpgradeScreen.unlocked[i]);
            }
            for (int i = 0; i < PetRenderer.scriptsPlayed.length; i++) {
                dosStream.writeByte(PetRenderer.scriptsPlayed[i]);
            }

            for (int i = 0; i < MainCanvas.hintFlags.length; i++) {
                dosStream.writeByte(MainCanvas.hintFlags[i]);
            }

            for (int i = 0; i < MainCanvas.flags.length; i++) {
                dosStream.writeByte(MainCanvas.flags[i]);
            }
            for (int i = 0; i < Hero.weaponLevels.length; i++) {
                dosStream.writeByte(Hero.weaponLevels[i]);
            }
            for (int i = 0; i < Hero.petLevels.length; i++) {
                dosStream.writeByte(Hero.petLevels[i]);
            }
            for (int i = 0; i < Hero.tickCounters.length; i++) {
                dosStream.writeShort(Hero.tickCounters[i]);
            }
            for (int i = 0; i < Hero.slotStates.length; i++) {
                dosStream.writeByte(Hero.slotStates[i]);
            }
            for (int i = 0; i < Hero.stacks.length; i++) {
                dosStream.writeByte(Hero.stacks[i]);
            }
            for (int i = 0; i < UpgradeScreen.slotMarks.length; i++) {
                dosStream.writeByte(UpgradeScreen.slotMarks[i]);
            }

            dosStream.writeByte(actor.actionType);
            dosStream.writeShort(SlotScreen.spinsLeft);
            dosStream.writeShort(SlotScreen.spinsUsed);
            dosStream.writeBoolean(actor.dirty);
            dosStream.writeBoolean(state.hero.pet.engaged);
            dosStream.writeShort(MainCanvas.hudBarLength);
            dosStream.writeByte(UpgradeScreen.bonusTotal);
            dosStream.writeInt(state.hero.points);
            dosStream.writeByte(Monster.attackBonus);
            dosStream.writeByte(Hero.skillPoints);

            // Skill levels are written row by row, using each row's own length.
            for (int i = 0; i < Hero.skillLevels.length; i++) {
                for (int k = 0; k < Hero.skillLevels[i].length; k++) {
                    dosStream.writeByte(Hero.skillLevels[i][k]);
                }
            }


            byte[] data = baoStream.toByteArray();
            RecordStore saveStore;
            // The first save adds record 1; later saves overwrite it in place.
            if ((saveStore = RecordStore.openRecordStore("savePer", true)).getNumRecords() == 0) {
                saveStore.addRecord(data, 0, data.length);
            } else {
                saveStore.setRecord(1, data, 0, data.length);
            }
            saveStore.closeRecordStore();
            baoStream.close();
            dosStream.close();
            return data;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("savePersonInfo error ").append(ex).append(" debug = ").append(debug).toString());
            return null;
        }
    }

    /**
     * Reads fields in exactly savePersonInfo's order. Values are assigned as they are read, so a
     * record shorter than the current layout ends in EOFException with everything before the break
     * already overwritten, and the method returns false. Unlike loadPointInfo it leaves nextX and
     * nextY unchanged.
     */
    static boolean loadPersonInfo(CharacterActor actor) {
        int debug = 0;
        try {
            RecordStore savePer;
            if ((savePer = RecordStore.openRecordStore("savePer", true)).getNumRecords() == 0) {
                savePer.closeRecordStore();
                return false;
            }
            ByteArrayInputStream baInData = new ByteArrayInputStream(savePer.getRecord(1));
            savePer.closeRecordStore();
            DataInputStream dataInData = new DataInputStream(baInData);
            actor.posX = dataInData.readShort();
            actor.posY = dataInData.readShort();
            actor.facing = dataInData.readByte();
            state.hero.pet.actionType = dataInData.readByte();
            Hero.hpBarWidth = dataInData.readShort();
            MainCanvas.flagIndex = dataInData.readByte();

            // Reads into the existing property objects, so every properties entry up to
            // PROPERTY_TABLE's length must already be non-null.
            for (int i = 0; i < CharacterActor.PROPERTY_TABLE.length; i++) {
                actor.properties[i].value = dataInData.readShort();
            }

            for (int i = 0; i < UpgradeScreen.upgradeProgress.length; i++) {
                UpgradeScreen.upgradeProgress[i] = dataInData.readInt();
            }

            for (int i = 0; i < UpgradeScreen.investment.length; i++) {
                UpgradeScreen.investment[i] = dataInData.readInt();
            }

            for (int i = 0; i < UpgradeScreen.owned.length; i++) {
                UpgradeScreen.owned[i] = dataInData.readBoolean();
            }

            for (int i = 0; i < UpgradeScreen.purchased.length; i++) {
                UpgradeScreen.purchased[i] = dataInData.readBoolean();
            }

            for (int i = 0; i < Hero.weaponAttack.length; i++) {
                Hero.weaponAttack[i] = dataInData.readByte();
            }

            for (int i = 0; i < UpgradeScreen.unlocked.length; i++) {
                UpgradeScreen.unlocked[i] = dataInData.readByte();
            }
            for (int i = 0; i < PetRenderer.scriptsPlayed.length; i++) {
                PetRenderer.scriptsPlayed[i] = dataInData.readByte();
            }

            for (int i = 0; i < MainCanvas.hintFlags.length; i++) {
                MainCanvas.hintFlags[i] = dataInData.readByte();
            }

            for (int i = 0; i < MainCanvas.flags.length; i++) {
                MainCanvas.flags[i] = dataInData.readByte();
            }
            for (int i = 0; i < Hero.weaponLevels.length; i++) {
                Hero.weaponLevels[i] = dataInData.readByte();
            }
            for (int i = 0; i < Hero.petLevels.length; i++) {
                Hero.petLevels[i] = dataInData.readByte();
            }
            for (int i = 0; i < Hero.tickCounters.length; i++) {
                Hero.tickCounters[i] = dataInData.readShort();
            }
            for (int i = 0; i < Hero.slotStates.length; i++) {
                Hero.slotStates[i] = dataInData.readByte();
            }
            for (int i = 0; i < Hero.stacks.length; i++) {
                Hero.stacks[i] = dataInData.readByte();
            }
            for (int i = 0; i < UpgradeScreen.slotMarks.length; i++) {
                UpgradeScreen.slotMarks[i] = dataInData.readByte();
            }

            actor.actionType = dataInData.readByte();
            SlotScreen.spinsLeft = dataInData.readShort();
            SlotScreen.spinsUsed = dataInData.readShort();
            actor.dirty = dataInData.readBoolean();
            state.hero.pet.engaged = dataInData.readBoolean();
            MainCanvas.hudBarLength = dataInData.readShort();
            UpgradeScreen.bonusTotal = dataInData.readByte();
            state.hero.points = dataInData.readInt();
            Monster.attackBonus = dataInData.readByte();
            Hero.skillPoints = dataInData.readByte();

            for (int i = 0; i < Hero.skillLevels.length; i++) {
                for (int k = 0; k < Hero.skillLevels[i].length; k++) {
                    Hero.skillLevels[i][k] = dataInData.readByte();
                }
            }
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getPersonInfo error = ").append(ex).append(" debug = ").append(debug).toString());
            return false;
        }
    }

    /**
     * resourcesLoaded is false while loading and set true only when the load finishes without an
     * exception.
     */
    public final void run() {
        // step marks which part of the mode-0 load was running when an exception escaped, for the
        // message printed at the end.
        int step = 0;
        try {
            MainCanvas.resourcesLoaded = false;
            switch (loadMode) {
                case 0:
                    step = 13;
                    // Mode 0 first drops every background not listed in mapSpriteIds; for example
                    // slot 23 is kept and slot 5 is cleared.
                    for (int i = 0; i < state.backgroundImages.length; i++) {
                        boolean keep = false;
                        for (int j = 0; j < mapSpriteIds.length; j++) {
                            if (mapSpriteIds[j] == i) {
                                keep = true;
                                break;
                            }
                        }
                        if (!keep) {
                            state.backgroundImages[i] = null;
                        }
                    }
                    // Sprites not listed in spriteIds are dropped the same way; the listed slots
                    // keep their images, and loadObjectSprites fills its fixed lists only into
                    // empty slots.
                    for (int i = 0; i < state.spriteImages.length; i++) {
                        boolean keep = false;
                        for (int j = 0; j < spriteIds.length; j++) {
                            if (spriteIds[j] == i) {
                                keep = true;
                                break;
                            }
                        }
                        if (!keep) {
                            state.spriteImages[i] = null;
                        }
                    }
                    // Releases the group 18 images and group 7's single, button and ring 2 images.
                    loadGroupImages(18, false);
                    loadGroupImages(7, false);
                    loadGroupImages(1, false);
                    loadGroupImages(2, false);
                    step = 11;
                    // The shared tables load only while gameStarted is true, and this block clears
                    // it, so later mode-0 runs skip them and reuse the tables already in memory
                    // until gameStarted is set again.
                    if (MainCanvas.gameStarted) {
                        MainCanvas.resetSlots();
                        loadDrawData(false);
                        int debug = 0;
                        try {
                            // Reads the DrawOtherData file inline with its own ten-int header,
                            // using the same shared buffer and cursor as the other loaders; debug
                            // marks how far it got for the error message.
                            this.readPos = 0;
                            DataInputStream dataInData = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[12]));
                            debug = 1;
                            this.buffer = new byte[dataInData.available()];
                            debug = 2;
                            dataInData.readFully(this.buffer);
                            debug = 3;
                            int[] offsets = new int[10];
                            debug = 4;
                            for (int i = 0; i < offsets.length; i++) {
                                offsets[i] = readInt();
                            }
                            debug = 5;
                            // objectClips uses the reader with two-byte middle and inner counts;
                            // the other three-level tables here use unsigned-byte counts.
                            objectClips = readShort3Grid(-1, offsets[0]);
                            objectParts = readShort3GridB(-1, offsets[1]);
                            objectAnims = readShort3GridB(-1, offsets[2]);
                            boxSizes = readShort2Grid(-1, offsets[3]);
                            boxOffsets = readByte2Grid(-1, offsets[4]);
                            bodySizes = readByte2Grid(-1, offsets[5]);
                            bodyOffsetsX = readByte2Grid(-1, offsets[6]);
                            debug = 6;
                            attackGrids = readByte3Grid(-1, offsets[7]);
                            attackBoxes = readShort3GridB(-1, offsets[8]);
                            attackGridIds = readByte2Grid(-1, offsets[9]);
                            this.buffer = null;
                            dataInData.close();
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("loadDrawData error ex = ").append(ex).append("          debug = ").append(debug).toString());
                        }
                        loadOtherData(false);
                        loadPersonData();
                        // The stage script lines come from /res/string, read from byte 0.
                        MainCanvas.scriptLines = readStringTable(resourcePath("string"), 0);
                        MainCanvas.gameStarted = false;
                    }
                    step = 10;
                    // The data-table loaders called in this mode catch their own errors, so an
                    // exception escaping to the handler below cannot come from them.
                    readMapData(MainCanvas.currentStage);
                    step = 1;
                    loadSceneGraphics(MainCanvas.currentStage);
                    step = 2;
                    loadObjectData(MainCanvas.currentStage);
                    step = 3;
                    loadTrackData(MainCanvas.currentStage);
                    break;
                case 18:
                    // Mode 18 only loads the group 18 images.
                    loadGroupImages(18, true);
                    break;
                default:
                    break;
            }
            // Reached only when no exception escaped; errors caught inside the individual loaders
            // still let this flag become true.
            MainCanvas.resourcesLoaded = true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("run  asaaaa  ").append(ex).append(" debug  ").append(step).toString());
        }
    }

    /**
     * Appends .png and loads through Image.createImage; any failure prints the path and returns
     * null, so the slot stays empty and loaders that fill only empty slots try it again on their
     * next call.
     */
    private static Image loadImage(String imageName) {
        try {
            return Image.createImage(new StringBuffer().append(imageName).append(".png").toString());
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("create image fail ex = ").append(ex).append(" path = ").append(imageName).toString());
            return null;
        }
    }
}
