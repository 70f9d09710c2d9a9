import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources (the /res folder of the MIDlet jar): the packed table files, the
 * stage maps, the text files, music.mid and a blank transparent PNG for every image the loaders
 * open. The layouts are those read by act_02.ResourceLoader; the content is the plainest that
 * lets each job of the game run. Run by the build: java ResourceBuilder.java OUTPUT_DIR
 */
public final class ResourceBuilder {

    /** Section headers hold one entry per stage id; the code reaches stage ids up to 42. */
    static final int STAGES = 43;
    /** Every stage shares one map: 22 rows x 60 columns, floor from row 19 (y = 304). */
    static final int ROWS = 22, COLS = 60, FLOOR_ROW = 19, FLOOR_Y = FLOOR_ROW * 16;
    /** Character and object sets, and the animation ids per set, that the tables cover. */
    static final int SETS = 24, ANIMS = 64, MODES = 40;

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        new File(out, "data").mkdirs();
        write("SpData", spData());
        write("trackInfor", trackInfor());
        write("DrawActorData", drawActorData());
        write("DrawOtherData", drawOtherData());
        write("OtherData", otherData());
        write("PersonData", personData());
        write("StringData", stringData());
        write("string", strings(scriptLines()));
        write("music.mid", music());
        for (int stage = 0; stage < STAGES; stage++) {
            write("data/newbig" + stage + ".bin", map());
        }
        images();
    }

    // ---------------------------------------------------------------- stages

    /** Stages that end in the world map when their exit is taken (MainCanvas.checkExits). */
    static boolean toWorldMap(int stage) {
        return stage == 0 || stage == 3 || stage == 4 || stage == 6 || stage == 14 || stage == 23 || stage == 30 || stage == 32 || stage == 40;
    }

    /** SpData: 20 offsets, tables selected by stage section (ResourceLoader.loadObjectData). */
    static byte[] spData() throws IOException {
        byte[][] tables = new byte[20][];
        byte[][] exits = new byte[STAGES][], spawns = new byte[STAGES][], npcs = new byte[STAGES][];
        for (int s = 0; s < STAGES; s++) {
            // {x, y, w, h, targetStage, spawnIndex}: the right end of the map.
            exits[s] = short2(new int[][] {{COLS * 16 - 40, 0, 40, ROWS * 16, 0, 0}});
            // Spawn points: x << 21 | y << 10 | facing (1 = right); 0 = left end, 1 = right end.
            spawns[s] = ints(new int[] {spawn(64, 1), spawn(COLS * 16 - 80, 0), spawn(64, 1), spawn(64, 1)});
        }
        // NPCs {x, y, anim, spriteSet, scriptId, facing, actionType, actionDuration}: the weapon
        // master (actionType 9) and the game master (7) in the town; stages 4 and 5 hide npcs[0]
        // when their intro ends, so they hold one too.
        npcs[0] = short2(new int[][] {{160, FLOOR_Y, 0, 1, 40, 1, 9, 0}, {480, FLOOR_Y, 0, 1, 40, 0, 7, 0}});
        npcs[4] = npcs[5] = short2(new int[][] {{480, FLOOR_Y, 0, 1, 40, 0, 11, 0}});
        byte[] none = sections(new byte[STAGES][]);
        for (int i = 0; i < tables.length; i++) {
            tables[i] = none;
        }
        tables[0] = sections(exits);
        tables[1] = sections(spawns);
        tables[18] = sections(npcs);
        return file(tables);
    }

    static int spawn(int x, int facing) {
        return x << 21 | FLOOR_Y << 10 | facing;
    }

    /** trackInfor: regular enemies, their scripts and the battle-area waves per stage. */
    static byte[] trackInfor() throws IOException {
        byte[][] enemies = new byte[STAGES][], scripts = new byte[STAGES][];
        // {x, y, hp, hitRow, type, clampMinX, clampMaxX}; the script waits while idle.
        enemies[0] = short2(new int[][] {{640, FLOOR_Y, 50, 0, 0, -1, -1}});
        scripts[0] = short3B(new int[][][] {{{100, 20}}});
        return file(new byte[][] {sections(enemies), sections(scripts), sections(new byte[STAGES][])});
    }

    // ---------------------------------------------------------------- drawing tables

    /** DrawActorData: character frames; one 32x48 body part (act0, region 1) per frame. */
    static byte[] drawActorData() throws IOException {
        int[][] body = {{0, 1, -16, -48}};
        int[][][] sets = new int[SETS][][];
        for (int s = 0; s < SETS; s++) {
            sets[s] = body;
        }
        byte[] others = short3B(sets);
        byte[] empty = bytes(new int[0]);
        return file(new byte[][] {others, others, empty, short3C(new int[][][] {body}), empty, empty, empty, empty});
    }

    /** DrawOtherData: object sets (clips, frames, animations, boxes) and character boxes. */
    static byte[] drawOtherData() throws IOException {
        int[][][] clips = new int[SETS][][], frames = new int[SETS][][], anims = new int[SETS][][];
        int[][] boxes = new int[SETS][], offsets = new int[SETS][], sizes = new int[SETS][], reach = new int[SETS][];
        for (int s = 0; s < SETS; s++) {
            clips[s] = new int[][] {{0, 0, 16, 16}};
            frames[s] = new int[][] {{}};
            anims[s] = fill(ANIMS, new int[] {0, 0, 0, 0});
            boxes[s] = repeat(ANIMS, 16, 16);
            offsets[s] = repeat(ANIMS, -8, -16);
            sizes[s] = repeat(ANIMS, 20, 48);
            reach[s] = repeat(ANIMS, -10, 0);
        }
        // Attack boxes: every mode (hero 0/18, enemy behaviour modes, pet 37) has one grid whose
        // frames all use box 0, in front of the feet.
        int[][][] grids = new int[MODES][][];
        int[][][] attackBoxes = new int[MODES][][];
        int[][] rules = new int[MODES][];
        for (int m = 0; m < MODES; m++) {
            grids[m] = new int[][] {new int[16]};
            attackBoxes[m] = new int[][] {{0, -40, 30, 40}};
            rules[m] = new int[ANIMS];
        }
        return file(new byte[][] {short3(clips), short3B(frames), short3B(anims), short2(boxes), byte2(offsets), byte2(sizes), byte2(reach), byte3(grids), short3B(attackBoxes), byte2(rules)});
    }

    /** OtherData: scenes, animations, region lists and the shared game tables. */
    static byte[] otherData() throws IOException {
        int[][] scenes = new int[STAGES][];
        for (int s = 0; s < STAGES; s++) {
            scenes[s] = new int[] {0, -1};
        }
        int[][][] anims = new int[SETS][][];
        int[][] regions = new int[SETS][], borrow = new int[SETS][];
        for (int s = 0; s < SETS; s++) {
            anims[s] = fill(ANIMS, new int[] {0, 0, 0, 0});
            regions[s] = new int[] {0, 0, 32, 48};
            borrow[s] = repeat(ANIMS, -1);
        }
        int[] cosine = new int[40];
        for (int i = 0; i < cosine.length; i++) {
            cosine[i] = (int) Math.round(64 * Math.cos(2 * Math.PI * i / 40));
        }
        int[][] ripples = new int[6][];
        for (int i = 0; i < ripples.length; i++) {
            ripples[i] = new int[279];
        }
        byte[] empty = bytes(new int[0]);
        byte[][] tables = new byte[22][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = empty;
        }
        tables[0] = byte2(new int[0][]);
        tables[1] = byte2(scenes);
        tables[4] = bytes(cosine);
        tables[5] = byte2(new int[0][]);
        tables[6] = short2J(regions);
        tables[7] = short3B(anims);
        tables[8] = short2J(new int[0][]);
        tables[10] = byte2(borrow);
        tables[11] = byte2(borrow);
        tables[12] = byte2(new int[STAGES][0]);
        tables[13] = byte2(new int[0][]);
        tables[16] = short2(new int[0][]);
        tables[17] = byte2J(ripples);
        tables[21] = short2J(new int[][] {regions[0]});
        return file(tables);
    }

    /** PersonData: cut-scene and NPC scripts, boss and enemy command lists, bosses. */
    static byte[] personData() throws IOException {
        // Every intro script waits 10 frames, then its stage's ending in Player2.onAdvance runs.
        int[][][] scripts = new int[41][][];
        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = new int[][] {{100, 10}};
        }
        // Script 40: the NPCs' idle wait.
        scripts[40] = new int[][] {{100, 30}};
        int[][] wait = {{100, 20}};
        // Regular-enemy behaviour [hitRow][action 0..6]: action 2 attacks (anim 8).
        int[][][][] behaviour = {{wait, wait, {{8}}, wait, wait, wait, wait}};
        return file(new byte[][] {short3B(scripts), short3B(new int[0][][]), short4(behaviour), short2(new int[0][]), bytes(new int[0])});
    }

    // ---------------------------------------------------------------- text

    /** StringData: five string tables at the fixed offsets ResourceLoader.stringOffsets names. */
    static byte[] stringData() throws IOException {
        String[] ui = new String[49];
        for (int i = 0; i < ui.length; i++) {
            ui[i] = "Text " + i;
        }
        ui[9] = "OK";
        ui[11] = "Back";
        ui[17] = "Music?";
        ui[18] = "Yes";
        ui[19] = "No";
        ui[25] = "Skip";
        ui[30] = "No saved game";
        ui[45] = "music on";
        ui[46] = "music off";
        ui[47] = "Help";
        ui[48] = "About";
        byte[][] parts = {
            strings(new String[] {"Loading tip&"}),
            strings(new String[] {"Credits"}),
            strings(ui),
            strings(new String[] {"Help page"}),
            strings(new String[] {"About page"})};
        int[] at = {0, 211, 840, 1504, 2188};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            while (bytes.size() < at[i]) {
                bytes.write(0);
            }
            bytes.write(parts[i]);
        }
        return bytes.toByteArray();
    }

    /** Dialog lines: [speaker a..o][colour a..n or z][text]; each says who speaks it. */
    static String[] scriptLines() {
        String[] lines = new String[164];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "aaDialog line " + i;
        }
        return lines;
    }

    static byte[] strings(String[] list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(list.length);
        for (int i = 0; i < list.length; i++) {
            data.writeUTF(list[i]);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- map, music, images

    /** newbigN.bin: cell 1 = empty (graphic 0, collision 1), cell 2 = floor (sheet cell 0, solid -2). */
    static byte[] map() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(ROWS);
        data.writeShort(COLS);
        data.writeInt(ROWS * COLS);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                data.writeByte(r >= FLOOR_ROW ? 2 : 1);
            }
        }
        data.writeInt(0);
        data.writeInt(2);
        data.write(new byte[] {0, 1});
        data.writeInt(4);
        data.write(new byte[] {0, 1, 1, -2});
        return bytes.toByteArray();
    }

    /** A standard MIDI file with one track holding one short note. */
    static byte[] music() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("MThd");
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(96);
        byte[] track = {0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
        data.writeBytes("MTrk");
        data.writeInt(track.length);
        data.write(track);
        return bytes.toByteArray();
    }

    /** Blank transparent images, each sized so every region the code draws from it fits. */
    static void images() throws IOException {
        image("logo", 120, 60);
        image("logo1", 120, 60);
        image("0", 16, 16);
        // water: its rows 0..278 are shifted for the ripple (PetRenderer.drawRippleRows).
        image("water", 16, 280);
        // tip*: MainCanvas.panelImages, [0] the 160x35 half text box, [1] a 19x14 pet part.
        image("tip0", 160, 35);
        image("tip1", 32, 32);
        // menu*: MainCanvas.ringImages, the title art and [3] the 89x111 menu panel quarter.
        image("menu0", 100, 100);
        image("menu1", 64, 64);
        image("menu2", 28, 14);
        image("menu3", 89, 111);
        // world*: MainCanvas.extraImages, the world map, its pin and 14x14 cursor cells.
        image("world0", 282, 180);
        image("world1", 32, 32);
        image("world2", 28, 14);
        image("gm0", 76, 60);
        image("gm1", 154, 54);
        image("gm2", 160, 150);
        image("small0", 168, 59);
        image("small1", 16, 16);
        int[][] hud = {{85, 99}, {20, 20}, {70, 8}, {24, 24}, {140, 40}, null, {32, 16}, {16, 16}, {160, 16}};
        for (int i = 0; i < hud.length; i++) {
            if (hud[i] != null) {
                image("sta" + i, hud[i][0], hud[i][1]);
            }
        }
        for (int i = 0; i < 49; i++) {
            image("act" + i, i == 23 ? 128 : 64, i == 23 ? 128 : 64);
        }
        for (int i = 0; i < 117; i++) {
            image("t" + i, 64, 64);
        }
    }

    static void image(String name, int w, int h) throws IOException {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", new File(out, name + ".png"));
    }

    // ---------------------------------------------------------------- table encoders

    /** A file of tables: one int offset per table from the file start, then the tables. */
    static byte[] file(byte[][] tables) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int at = tables.length * 4;
        for (int i = 0; i < tables.length; i++) {
            data.writeInt(at);
            at += tables[i].length;
        }
        for (int i = 0; i < tables.length; i++) {
            data.write(tables[i]);
        }
        return bytes.toByteArray();
    }

    /** A per-stage table: count, presence flags, section offsets, then the present sections. */
    static byte[] sections(byte[][] perStage) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(perStage.length);
        for (int i = 0; i < perStage.length; i++) {
            data.writeByte(perStage[i] == null ? 0 : 1);
        }
        int at = 0;
        for (int i = 0; i < perStage.length; i++) {
            data.writeInt(at);
            at += perStage[i] == null ? 0 : perStage[i].length;
        }
        for (int i = 0; i < perStage.length; i++) {
            if (perStage[i] != null) {
                data.write(perStage[i]);
            }
        }
        return bytes.toByteArray();
    }

    /** Rows of values: count and row lengths as bytes or shorts, values as bytes or shorts. */
    static byte[] grid(int[][] rows, boolean shortLength, boolean shortValues) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(rows.length);
        for (int i = 0; i < rows.length; i++) {
            row(data, rows[i], shortLength, shortValues);
        }
        return bytes.toByteArray();
    }

    static void row(DataOutputStream data, int[] row, boolean shortLength, boolean shortValues) throws IOException {
        if (shortLength) {
            data.writeShort(row.length);
        } else {
            data.writeByte(row.length);
        }
        for (int i = 0; i < row.length; i++) {
            if (shortValues) {
                data.writeShort(row[i]);
            } else {
                data.writeByte(row[i]);
            }
        }
    }

    static byte[] short2(int[][] rows) throws IOException {
        return grid(rows, false, true);
    }

    static byte[] byte2(int[][] rows) throws IOException {
        return grid(rows, false, false);
    }

    static byte[] short2J(int[][] rows) throws IOException {
        return grid(rows, true, true);
    }

    static byte[] byte2J(int[][] rows) throws IOException {
        return grid(rows, true, false);
    }

    /** Three levels; the middle count is a short in readShort3Grid, the row length a short there and in readShort3GridC. */
    static byte[] grid3(int[][][] grid, boolean shortMiddle, boolean shortLength, boolean shortValues) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(grid.length);
        for (int i = 0; i < grid.length; i++) {
            if (shortMiddle) {
                data.writeShort(grid[i].length);
            } else {
                data.writeByte(grid[i].length);
            }
            for (int j = 0; j < grid[i].length; j++) {
                row(data, grid[i][j], shortLength, shortValues);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] short3B(int[][][] grid) throws IOException {
        return grid3(grid, false, false, true);
    }

    static byte[] short3C(int[][][] grid) throws IOException {
        return grid3(grid, false, true, true);
    }

    static byte[] short3(int[][][] grid) throws IOException {
        return grid3(grid, true, true, true);
    }

    static byte[] byte3(int[][][] grid) throws IOException {
        return grid3(grid, false, false, false);
    }

    static byte[] short4(int[][][][] grid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(grid.length);
        for (int i = 0; i < grid.length; i++) {
            bytes.write(short3B(grid[i]));
        }
        return bytes.toByteArray();
    }

    static byte[] ints(int[] list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(list.length);
        for (int i = 0; i < list.length; i++) {
            data.writeInt(list[i]);
        }
        return bytes.toByteArray();
    }

    static byte[] bytes(int[] list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        row(data, list, false, false);
        return bytes.toByteArray();
    }

    static int[][] fill(int count, int[] row) {
        int[][] rows = new int[count][];
        for (int i = 0; i < count; i++) {
            rows[i] = row;
        }
        return rows;
    }

    /** count copies of the given values, one after another. */
    static int[] repeat(int count, int... values) {
        int[] list = new int[count * values.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = values[i % values.length];
        }
        return list;
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(out, name));
        file.write(data);
        file.close();
    }
}
