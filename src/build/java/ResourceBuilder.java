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
    /** Stage 4 is deeper: a replay puts the hero at (32, 512) (MainCanvas.enterStage). */
    static final int DEEP_STAGE = 4, DEEP_ROWS = 35, DEEP_FLOOR_Y = (DEEP_ROWS - 3) * 16;
    /** Character and object sets, and the animation ids per set, that the tables cover. */
    static final int SETS = 24, ANIMS = 64, MODES = 40;

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        // Creates OUTPUT_DIR and its data folder first, because the writes below do not create
        // folders.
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
            // Only stage 4 gets the 35-row map.
            write("data/newbig" + stage + ".bin", map(stage == DEEP_STAGE ? DEEP_ROWS : ROWS));
        }
        images();
    }

    // ---------------------------------------------------------------- stages

    /**
     * The stage an exit leads to: the tutorial (1) to the runner, each world-map place's first
     * stage (UpgradeScreen.slotGroups) to its boss stage (MainCanvas.isBossStage), any other to
     * the town. The town, the runner and the boss stages open the world map instead.
     */
    static int exitTo(int stage) {
        // Parallel arrays: from[i] leads to to[i]. A stage not listed leads to 0.
        int[] from = {1, 5, 7, 8, 15, 24}, to = {3, 6, 32, 14, 23, 30};
        for (int i = 0; i < from.length; i++) {
            if (from[i] == stage) {
                return to[i];
            }
        }
        return 0;
    }

    /** Boss stages left only by the portal their boss wakes, or by the credits (30). */
    static boolean portalOnly(int stage) {
        return stage == 6 || stage == 23 || stage == 30 || stage == 32;
    }

    /** SpData: 20 offsets, tables selected by stage section (ResourceLoader.loadObjectData). */
    static byte[] spData() throws IOException {
        byte[][] tables = new byte[20][];
        byte[][] exits = new byte[STAGES][], spawns = new byte[STAGES][], npcs = new byte[STAGES][];
        for (int s = 0; s < STAGES; s++) {
            // {x, y, w, h, targetStage, spawnIndex}: the right end of the map (exitTo), entered
            // at the left end (spawn 0), or at the town's right end (spawn 1).
            int y = s == DEEP_STAGE ? DEEP_FLOOR_Y : FLOOR_Y;
            // The exit box spans x 920..960 at the right edge of the 960-pixel map, from y 0 to 48
            // below the floor. Stages 0 and 3 also lead to 0 but enter at spawn 0. Any other stage
            // leading to the town enters at the town's right end.
            exits[s] = portalOnly(s) ? null : short2(new int[][] {{COLS * 16 - 40, 0, 40, y + 48, exitTo(s), exitTo(s) == 0 && s != 0 && s != 3 ? 1 : 0}});
            // Spawn points: x << 21 | y << 10 | facing (1 = right); 0 = left end, 1 = right end.
            spawns[s] = ints(new int[] {spawn(64, y, 1), spawn(COLS * 16 - 80, y, 0), spawn(64, y, 1), spawn(64, y, 1)});
        }
        // NPCs {x, y, anim, spriteSet, scriptId, facing, actionType, actionDuration}: the weapon
        // master (actionType 9), the game master (7) and the master (11, whose line and talk key
        // are the town's) in the town; the intros and boss scenes of stages 4-7, 14, 23, 24, 30
        // and 32 show or hide npcs[0] (Hero.onAdvance and onAction, Enemy, enterStage).
        npcs[0] = short2(new int[][] {{160, FLOOR_Y, 0, 1, 40, 1, 9, 0}, {480, FLOOR_Y, 0, 1, 40, 0, 7, 0}, {260, FLOOR_Y, 0, 1, 40, 0, 11, 0}});
        npcs[4] = short2(new int[][] {{480, DEEP_FLOOR_Y, 0, 1, 40, 0, 11, 0}});
        npcs[5] = short2(new int[][] {{480, FLOOR_Y, 0, 1, 40, 0, 11, 0}});
        // These stages share the same encoded bytes; sections writes a copy of them for each
        // stage.
        npcs[6] = npcs[7] = npcs[14] = npcs[23] = npcs[24] = npcs[30] = npcs[32] = npcs[5];
        // A sections table with all 43 stages absent. Slots left on it still parse but hold
        // nothing.
        byte[] none = sections(new byte[STAGES][]);
        for (int i = 0; i < tables.length; i++) {
            tables[i] = none;
        }
        tables[0] = sections(exits);
        tables[1] = sections(spawns);
        tables[18] = sections(npcs);
        tables[7] = pickups();
        tables[19] = checkpoints();
        // levelObjects runs after the fill loop, so its tables replace the blank ones.
        levelObjects(tables);
        return file(tables);
    }

    /** The stage that holds one of each level object. */
    static final int OBJECT_STAGE = 8;
    /** Mover tops (y - 16) within a jump from the floor: the hero's feet reach y 227. */
    static final int MOVER_Y = FLOOR_Y - 34;

    /**
     * Level objects on OBJECT_STAGE (no intro script), left to right from the hero's start, and
     * the boss stages' exit portal. objectSpawns (11) rows by class code [3]:
     * Door 9 {x, y, anim, 9, mode}: solid (MainCanvas.checkObjects), mode 0 vanishes when the
     * toggle 3 that its battle area queues once cleared hits it (battleContent);
     * Trap 13 {x, y, col, 13, row, lastRow, anim, targetAnim, endAnim, -, cell} and Pickup 10
     * {x, y, col, 10, row, cell, anim, targetAnim, endAnim}: struck to health 4 (every third
     * attack frame adds 1), they write the cell into the map;
     * Platform 12/16 {x, y, anim, code, -, -, damage, speed, moveType, ...}: 9 moves left and
     * right over [9] and hurts, 11 shakes and falls [11] when touched (box [9] x [10]), 14 is the
     * hidden exit portal that a boss's defeat wakes (objects[0]) and that opens the world map.
     * triggerSpawns (6) {x, y, w, h, damage}: an unseen hazard area; boxSpawns (9) {x, y, anim}:
     * a drawn box; itemSpawns (13) movers {anim, moveType, -, x, y, speed, paused, -, ...}:
     * 3 rides its waypoint pairs, 11 drops away after a landing and comes back; hotspotSpawns (14)
     * strips {x, y, w, h - 1, dir, speed, codes...} carry the hero (dir 1 = right), drawn at the
     * pathTable (15) points. Checkpoints (19) and pickups (7) are added in checkpoints() and
     * pickups().
     */
    static void levelObjects(byte[][] tables) throws IOException {
        byte[][] objects = new byte[STAGES][], hazards = new byte[STAGES][], boxes = new byte[STAGES][];
        byte[][] movers = new byte[STAGES][], strips = new byte[STAGES][], stripPoints = new byte[STAGES][];
        objects[OBJECT_STAGE] = short2(new int[][] {
            {160, FLOOR_Y - 4, 0, 9, 0, 0, 0, 0},
            {240, FLOOR_Y, 3, 13, 17, 17, 0, 1, 2, 0, 2},
            {300, FLOOR_Y, 6, 10, 16, 2, 0, 1, 2},
            {380, FLOOR_Y - 4, 0, 16, 0, 0, 10, 2, 9, 40},
            {460, FLOOR_Y - 14, 0, 12, 0, 0, 0, 0, 11, 16, 16, 200}});
        objects[6] = objects[23] = objects[32] = short2(new int[][] {{240, FLOOR_Y, 0, 12, 0, 0, 0, 0, 14}});
        hazards[OBJECT_STAGE] = short2(new int[][] {{520, FLOOR_Y - 48, 30, 48, 15}});
        boxes[OBJECT_STAGE] = short2(new int[][] {{560, FLOOR_Y, 0}});
        // The first mover rides between its waypoints (820, 270) and (880, 270) at speed 2.
        movers[OBJECT_STAGE] = short2(new int[][] {{0, 3, 0, 820, MOVER_Y, 2, 0, 0, 820, MOVER_Y, 880, MOVER_Y}, {0, 11, 0, 560, MOVER_Y, 0, 0, 0}});
        strips[OBJECT_STAGE] = short2(new int[][] {{640, FLOOR_Y, 48, 3, 1, 2, 20, 20, 20}});
        // Three path points 16 pixels apart along the strip's 48-pixel width, one row above the
        // floor.
        stripPoints[OBJECT_STAGE] = short2(new int[][] {{640, FLOOR_Y - 16, 656, FLOOR_Y - 16, 672, FLOOR_Y - 16}});
        tables[6] = sections(hazards);
        tables[9] = sections(boxes);
        tables[11] = sections(objects);
        tables[13] = sections(movers);
        tables[14] = sections(strips);
        tables[15] = sections(stripPoints);
    }

    /**
     * trapSpawns (SpData 19): checkpoints {x, y} (Pickup kind 6, set 9, a 16x16 box above
     * (x, y)). Touching one puts the hero at (x + 8, y + 24), saves it as the revive point
     * (Hero: savePointInfo) and shows the new-revive-point notice. One on stage 5.
     */
    static byte[] checkpoints() throws IOException {
        byte[][] points = new byte[STAGES][];
        // The hero lands at (258, 304): x + 8 and y + 24 put him on the floor at FLOOR_Y.
        points[5] = short2(new int[][] {{250, FLOOR_Y - 24}});
        points[OBJECT_STAGE] = short2(new int[][] {{600, FLOOR_Y - 24}});
        return sections(points);
    }

    /**
     * stageDropSpawns (SpData 7): pickups {x, y, kind} (Boss mode 2). Kind 15 (Boss.rewards[15]) is a
     * mini-game ticket: property 16 + 1 and the ticket notice. One in the town, on the way from
     * the hero's start to the game master.
     */
    static byte[] pickups() throws IOException {
        byte[][] pickups = new byte[STAGES][];
        pickups[0] = short2(new int[][] {{420, FLOOR_Y, 15}});
        // OBJECT_STAGE: kinds 0 (HP 50 and MP 10), 1 (a coin that flies to the HUD), 2 (exp 10).
        pickups[OBJECT_STAGE] = short2(new int[][] {{740, FLOOR_Y - 4, 0}, {770, FLOOR_Y - 4, 1}, {800, FLOOR_Y - 4, 2}});
        return sections(pickups);
    }

    static int spawn(int x, int y, int facing) {
        // Packs x into bits 21 and up, y into bits 10..20 and facing into bits 0..9. So y must
        // stay below 2048, facing below 1024, and an x of 1024 or more sets the sign bit. Example:
        // spawn(64, 304, 1) = 134217728 + 311296 + 1 = 134529025.
        return x << 21 | y << 10 | facing;
    }

    /** trackInfor: regular enemies, their scripts and the battle-area waves per stage. */
    static byte[] trackInfor() throws IOException {
        byte[][] enemies = new byte[STAGES][], scripts = new byte[STAGES][], waves = new byte[STAGES][];
        // {x, y, hp, hitRow, type, clampMinX, clampMaxX} (hp +100 off stage 1); the script
        // ({1, x} walk to x, {100, n} wait) runs while the enemy idles (action 3).
        enemies[0] = short2(new int[][] {{640, FLOOR_Y, 50, 0, 0, -1, -1}});
        int[][] patrol = {{1, 600}, {100, 10}, {1, 680}, {100, 10}};
        scripts[0] = short3B(new int[][][] {patrol});
        // Stage 5: a melee enemy (type 0, hitRow 0) and a shooter (type 1, hitRow 9: it shoots
        // at anim 13's frame step 8 when the hero is within its 100-pixel reach).
        enemies[5] = short2(new int[][] {{420, FLOOR_Y, 50, 0, 0, -1, -1}, {600, FLOOR_Y, 50, 9, 1, -1, -1}});
        scripts[5] = short3B(new int[][][] {{{1, 380}, {100, 10}, {1, 460}, {100, 10}}, {{100, 20}}});
        // Stage 5's battle area (battleAreas row 0) sets track set 0: two enemies that come in
        // from the right edge of the view (mode 2) with 20 + 100 hp.
        waves[5] = short3B(new int[][][] {{{2, FLOOR_Y, 20, 0, 0, -1, -1}, {2, FLOOR_Y, 20, 0, 0, -1, -1}}});
        // Stage 8's battle area in front of the door: one such enemy.
        waves[OBJECT_STAGE] = short3B(new int[][][] {{{2, FLOOR_Y, 20, 0, 0, -1, -1}}});
        return file(new byte[][] {sections(enemies), sections(scripts), sections(waves)});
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
            // Two values per anim id, 128 in all.
            boxes[s] = repeat(ANIMS, 16, 16);
            // Example: the row reads -8, -16, -8, -16, ... for 128 values.
            offsets[s] = repeat(ANIMS, -8, -16);
            sizes[s] = repeat(ANIMS, 20, 48);
            reach[s] = repeat(ANIMS, -10, 0);
        }
        // The hero (set 0) is 36 high: Hero.getBox(true), the feet box that keeps him on a
        // mover, starts 25..30 pixels below his top and must reach his feet.
        sizes[0] = repeat(ANIMS, 20, 36);
        // The door (set 7) stands 112 high, above the reach of a jump or leap.
        boxes[7] = repeat(ANIMS, 16, 112);
        // The offset lifts the 112-pixel box so its bottom stays at the door's feet; -112 still
        // fits a signed byte in byte2.
        offsets[7] = repeat(ANIMS, -8, -112);
        // Attack boxes: every mode (hero 0/18, enemy behaviour modes, pet 37) has one grid whose
        // frames (as many as the longest hero anim, heroAnims) all use box 0, in front of the feet.
        int[][][] grids = new int[MODES][][];
        int[][][] attackBoxes = new int[MODES][][];
        int[][] rules = new int[MODES][];
        for (int m = 0; m < MODES; m++) {
            // 80 entries, at least as many as the longest hero anim (55, with 80 frames). All are
            // 0, so every frame uses box 0.
            grids[m] = new int[][] {new int[80]};
            attackBoxes[m] = new int[][] {{0, -40, 30, 40}};
            rules[m] = new int[ANIMS];
        }
        attackRules(attackBoxes, rules);
        return file(new byte[][] {short3(clips), short3B(frames), short3B(anims), short2(boxes), byte2(offsets), byte2(sizes), byte2(reach), byte3(grids), short3B(attackBoxes), byte2(rules)});
    }

    /**
     * The hero (modes 0, 18) hits only in its attack and skill anims, the regular enemies' modes
     * (typeStats column 4: 3..8, 11, 12) only in anim 8; both reach 50 pixels, as far as the
     * enemies' contact box (Enemy.hitBoxes row 0) that starts their attack.
     */
    static void attackRules(int[][][] attackBoxes, int[][] rules) {
        int[] hero = {8, 9, 10, 13, 16, 18, 21, 52, 53, 54, 58};
        int[] enemy = {3, 4, 5, 6, 7, 8, 11, 12};
        // 50 pixels ahead of the feet and 48 high for the hero; the enemies' boxes below are 40
        // high.
        attackBoxes[0] = attackBoxes[18] = new int[][] {{0, -48, 50, 48}};
        rules[0] = rules[18] = only(hero);
        for (int i = 0; i < enemy.length; i++) {
            attackBoxes[enemy[i]] = new int[][] {{0, -40, 50, 40}};
            rules[enemy[i]] = only(new int[] {8});
        }
    }

    /** A rule row: grid 0 for the given anims, -1 (no attack box) for the rest. */
    static int[] only(int[] anims) {
        // 64 entries, one per anim id, so every anim passed in must be below ANIMS.
        int[] row = repeat(ANIMS, -1);
        for (int i = 0; i < anims.length; i++) {
            row[anims[i]] = 0;
        }
        return row;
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
            // One turn in 40 steps of 9 degrees, scaled to 64 so each value fits a signed byte. i
            // = 0 gives 64, i = 10 gives 0 and i = 20 gives -64.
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
        tables[8] = short2J(new int[0][]);
        tables[10] = byte2(borrow);
        tables[11] = byte2(borrow);
        // 43 empty rows, one per stage.
        tables[12] = byte2(new int[STAGES][0]);
        battleContent(anims, tables);
        // A row length of 279 does not fit a byte, so these rows need the short lengths of byte2J.
        // The water image's 280 rows cover indices 0..278.
        tables[17] = byte2J(ripples);
        tables[21] = short2J(new int[][] {regions[0]});
        return file(tables);
    }

    /**
     * Battle content in OtherData: the shooter's anim 13 (set 2) runs 10 frames, so its shot at
     * frame step 8 leaves; the hero's anims run as many frames as the frame steps they act on
     * (heroAnims); each fighting boss drops an HP and MP orb, a coin and exp (dropTable
     * {dx, dy, kind} by personData's bosses() row); battle areas {stage, x, y, w, h, start,
     * trackSet, waves after the first, followEvent, pA, pB}: start 17 makes each placed enemy
     * start its wave (Enemy.setupCutscene). Stage 5's holds the camera; stage 8's, in front of
     * the door, queues toggle 3 on the door (event 100 + 1: no fade) when cleared.
     */
    static void battleContent(int[][][] anims, byte[][] tables) throws IOException {
        anims[2] = anims[2].clone();
        // Entry 13 is replaced rather than written into, because all of set 2's anims share one
        // row array (fill).
        anims[2][13] = new int[10];
        anims[0] = heroAnims();
        tables[7] = short3B(anims);
        // Three drops as {dx, dy, kind}: kind 0 under the boss, kind 1 16 pixels to the right,
        // kind 2 16 pixels to the left.
        int[] drops = {0, 0, 0, 16, 0, 1, -16, 0, 2};
        // One row per row of bosses(). Row 4, the boss whose intro sends it off, drops nothing.
        tables[13] = byte2(new int[][] {drops, drops, drops, drops, {}, drops});
        // Both areas span the map's full height of 352 (ROWS x 16).
        tables[16] = short2(new int[][] {{5, 700, 0, 60, ROWS * 16, 17, 0, 0, -1, 0, 0}, {OBJECT_STAGE, 96, 0, 32, ROWS * 16, 17, 0, 0, 101, 3, 0}});
    }

    /**
     * The hero's anims: 4 frames, but as many as the frame steps Hero.update acts on: the
     * skills 13 (sparks from step 16), 18 (step 18), 54 (step 21), 58 (its arrow at step 8),
     * the scripted 55 (shots at steps 62-77) and 59 (stage 4's fall, to step 30).
     */
    static int[][] heroAnims() {
        int[][] anims = fill(ANIMS, new int[] {0, 0, 0, 0});
        int[] skills = {13, 18, 54, 55, 58, 59};
        // Parallel to skills. 80 frames for anim 55 cover its shots at steps 62..77. Each length
        // must stay at most 255 for the byte row lengths of short3B.
        int[] lengths = {24, 24, 24, 80, 12, 32};
        for (int i = 0; i < skills.length; i++) {
            anims[skills[i]] = new int[lengths[i]];
        }
        return anims;
    }

    /** PersonData: cut-scene and NPC scripts, boss and enemy command lists, bosses. */
    static byte[] personData() throws IOException {
        // Every intro script waits 10 frames and stands the hero idle ({0}), then its stage's
        // ending in Hero.onAdvance runs. Ending on a state, not on the wait, lets the hero's
        // actionTimer run out (CharacterActor.updateFrame), which queued toggles wait for (MainCanvas.run).
        int[][][] scripts = new int[41][][];
        for (int i = 0; i < scripts.length; i++) {
            // 41 scripts, each defaulting to a 10-frame wait followed by idle.
            scripts[i] = new int[][] {{100, 10}, {0}};
        }
        // Script 40: the NPCs' idle wait.
        scripts[40] = new int[][] {{100, 30}};
        // The tutorial (stage 1, script 1) has no ending in Hero.onAdvance: it walks the hero
        // ({115, x, speed}) into its exit, which checkExits takes in gameState 4 too. The runner
        // (stage 3, script 25) puts the hero from its entry anim 51 into idle (0) to steer.
        scripts[1] = new int[][] {{100, 10}, {115, COLS * 16 - 20, 6}};
        scripts[25] = new int[][] {{100, 10}, {0}};
        // Scripts whose steps Hero.onAction acts on run past them: 3 shows stage 4's boss at
        // step 6, 6 and 7 hide the freed pet at steps 5 and 13 (7 gives the third at 10), and
        // 13 (chained by stage 14's intro, 12) sends its NPC off at step 8.
        scripts[3] = scene(8);
        scripts[6] = scene(7);
        scripts[7] = scene(15);
        scripts[13] = scene(10);
        int[][] wait = {{100, 20}};
        // Regular-enemy behaviour [hitRow][action 0..6] (Enemy.onAdvance): 0 idle, 1 chase after
        // a hit and 5 pursue (anim 36 walks the way it faces), 2 attack on contact, 6 attack and
        // back off when near. Melee rows (anim 8 hits) for hitRows 0..8; row 9 shoots (anim 13).
        int[][] walk = {{36}};
        int[][][] melee = {wait, walk, {{8}}, wait, wait, walk, {{8}, {100, 15}}};
        int[][][] shooter = {wait, {{100, 10}}, {{13}}, wait, wait, {{100, 10}}, wait};
        // Indexed by hitRow: rows 0..8 are melee and row 9 is the shooter. Each row holds 7
        // actions.
        int[][][][] behaviour = {melee, melee, melee, melee, melee, melee, melee, melee, melee, shooter};
        return file(new byte[][] {short3B(scripts), bossCommands(), short4(behaviour), bosses(), bytes(new int[0])});
    }

    /** A scene of the given number of steps: short waits, then the hero stands idle. */
    static int[][] scene(int steps) {
        int[][] scene = fill(steps, new int[] {100, 5});
        // steps must be at least 1. The last step becomes the idle state, so scene(8) first waits
        // 7 x 5 frames.
        scene[steps - 1] = new int[] {0};
        return scene;
    }

    /**
     * bossCommands: boss command lists [actionId] (Enemy.onAdvance): {100, n} waits n frames,
     * {16} plays anim 16, whose attack box hurts the hero by the boss's attack; list 1 only
     * waits. On the boss stages a finished list starts over at bossSpawns [6].
     */
    static byte[] bossCommands() throws IOException {
        return short3B(new int[][][] {{{100, 30}, {16}}, {{100, 30}}});
    }

    /**
     * bossSpawns: bosses {x, y, hp (+100), actionId, type, stage, actionId after the list, stage
     * 4's actionId}, facing left, each on its boss stage (dropTable row = index). Their defeat
     * (Enemy.update, anim 14) opens the way on: 0 type 17 on stage 4 lifts the clamp its intro
     * set, so the hero reaches the stage's exit; 1 type 18 on stage 6 wakes the
     * portal objects[0] and gives the second pet (script 6); 2 type 19 on stage 32 wakes the
     * portal and plays script 7 (the third pet); 3 type 22 on stage 23 wakes the portal (script
     * 15), and 4 stands in its intro until its end sends it off (only the first bar shows);
     * 5 type 20 on stage 30, the last boss, plays script 19, whose end rolls the credits.
     */
    static byte[] bosses() throws IOException {
        // Boss 0 stands on stage 4's deeper floor (y 512).
        return short2(new int[][] {{240, DEEP_FLOOR_Y, 0, 0, 17, 4, 0, 0}, {560, FLOOR_Y, 0, 0, 18, 6, 0, 0},
            {560, FLOOR_Y, 0, 0, 19, 32, 0, 0}, {560, FLOOR_Y, 0, 0, 22, 23, 0, 0}, {640, FLOOR_Y, 0, 1, 22, 23, 1, 0},
            {560, FLOOR_Y, 0, 0, 20, 30, 0, 0}});
    }

    // ---------------------------------------------------------------- text

    /** StringData: five string tables at the fixed offsets ResourceLoader.stringOffsets names. */
    static byte[] stringData() throws IOException {
        String[] ui = new String[49];
        for (int i = 0; i < ui.length; i++) {
            ui[i] = "Unused " + i;
        }
        // [9] and [11] are the world map's soft keys; [17]-[19], [45] and [46] the music question.
        ui[9] = "OK";
        ui[11] = "Back";
        ui[17] = "Play music?";
        ui[18] = "Yes";
        ui[19] = "No";
        ui[25] = "Skip";
        ui[30] = "No saved game";
        ui[45] = "Yes: music on";
        ui[46] = "No: music off";
        ui[47] = "Help";
        ui[48] = "About";
        byte[][] parts = {
            strings(new String[] {"Loading tip&"}),
            strings(new String[] {"Credits"}),
            strings(ui),
            strings(pagedList("Help", 4)),
            strings(pagedList("About", 2))};
        // Start of each table; the first starts at 0.
        int[] at = {0, 211, 840, 1504, 2188};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            // Each table must end at or before the next fixed offset. The gap is padded with zero
            // bytes, and an overlong table stops the build instead of shifting every table after
            // it.
            if (bytes.size() > at[i]) {
                throw new IOException("StringData table " + (i - 1) + " overruns offset " + at[i]);
            }
            while (bytes.size() < at[i]) {
                bytes.write(0);
            }
            bytes.write(parts[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * The help and about lists: full pages of MainCanvas.itemsPerPage (7) lines. The help pages
     * turn over 4 pages (selectedIndex / cursorCol 0..3), the about pages over 2.
     */
    static String[] pagedList(String name, int pages) {
        String[] lines = new String[pages * 7];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = name + " page " + (i / 7 + 1) + ", line " + (i % 7 + 1);
        }
        return lines;
    }

    /**
     * Dialog lines: [speaker a..o][colour a..n or z][text]; speaker k has no title, m is the
     * weapon merchant. Script command -(i + 1) shows line i; the NPCs read line 163 (the master,
     * actionType 11) and, counted from the end, length - 4 (weapon master, 9) and length - 1
     * (game master, 7), so 165 lines keep the three apart.
     */
    static String[] scriptLines() {
        String[] lines = new String[165];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "kzcut-scene line " + i;
        }
        // length - 4 and length - 1 move with the length while 163 does not. With 165 lines the
        // weapon master reads 161 and the game master 164, on either side of 163. With 164 or 167
        // lines, two of the three would read the same line.
        lines[lines.length - 4] = "mzweapon master: opens the weapon shop";
        lines[163] = "kzmaster: a word, then play goes on";
        lines[lines.length - 1] = "kzgame master: opens the mini game with a ticket or 200 gold";
        return lines;
    }

    static byte[] strings(String[] list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // A short count, then each line in writeUTF's modified UTF-8 with its own 2-byte length,
        // so one line may take at most 65535 encoded bytes.
        data.writeShort(list.length);
        for (int i = 0; i < list.length; i++) {
            data.writeUTF(list[i]);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- map, music, images

    /**
     * newbigN.bin: cell 1 = empty (graphic 0, collision 1), cell 2 = floor (sheet cell 0, solid -2),
     * cell 3 = one-way floor (sheet cell 0, collision 5: landed on from above, down drops through),
     * a ledge 4 rows above the floor (y = 240 on the 22-row maps, a jump up), x = 704..800.
     */
    static final int LEDGE_ROW = 15, LEDGE_FROM = 44, LEDGE_TO = 50;

    static byte[] map(int rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(rows);
        data.writeShort(COLS);
        // The cell count must equal rows x COLS, because exactly that many cell bytes follow: 1320
        // on the 22-row maps, 2100 on stage 4's.
        data.writeInt(rows * COLS);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < COLS; c++) {
                // rows - ROWS moves the ledge and the floor down on a taller map. On stage 4's
                // 35-row map the floor starts at row 32 (y = 512, DEEP_FLOOR_Y) and the ledge sits
                // at row 28, still 4 rows above it.
                boolean ledge = r == rows - ROWS + LEDGE_ROW && c >= LEDGE_FROM && c < LEDGE_TO;
                data.writeByte(r >= rows - ROWS + FLOOR_ROW ? 2 : ledge ? 3 : 1);
            }
        }
        data.writeInt(0);
        data.writeInt(2);
        data.write(new byte[] {0, 1});
        // Six bytes, a pair for each cell value 1..3, whose second bytes are the collisions listed
        // above: 1, -2 and 5.
        data.writeInt(6);
        data.write(new byte[] {0, 1, 1, -2, 1, 5});
        return bytes.toByteArray();
    }

    /** A standard MIDI file with one track holding one short note. */
    static byte[] music() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("MThd");
        data.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(96);
        // Delta 0 note-on channel 1 key 60 velocity 64; delta 96 note-off; delta 0 end of track.
        // The note lasts one quarter.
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
        image("water", 1, 280);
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
        // Width and height per sta image. Index 5 is null, so no sta5 is written.
        int[][] hud = {{85, 99}, {20, 20}, {70, 8}, {24, 24}, {140, 40}, null, {32, 16}, {16, 16}, {160, 16}};
        for (int i = 0; i < hud.length; i++) {
            if (hud[i] != null) {
                image("sta" + i, hud[i][0], hud[i][1]);
            }
        }
        for (int i = 0; i < 49; i++) {
            // act23 is 128x128; all others are 64x64.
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
        // Offsets count from the file start, so the first table begins right after the header of
        // four bytes per table. Example: tables of 10, 20 and 5 bytes get offsets 12, 22 and 42.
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
        // A single byte, so more than 255 stages would wrap; STAGES is 43.
        data.writeByte(perStage.length);
        for (int i = 0; i < perStage.length; i++) {
            data.writeByte(perStage[i] == null ? 0 : 1);
        }
        // Section offsets count from the first section, not from the table start. An absent stage
        // adds no bytes, so it shares its offset with the next stage.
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
        // The count, byte lengths and byte values keep only their low 8 bits, and shorts their low
        // 16. Every number written here must fit its width.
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
        // A one-byte count: write(int) keeps only the low 8 bits, so behaviour's 10 rows write 10.
        bytes.write(grid.length);
        for (int i = 0; i < grid.length; i++) {
            bytes.write(short3B(grid[i]));
        }
        return bytes.toByteArray();
    }

    static byte[] ints(int[] list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The count is a single byte and the values are full 4-byte ints, which the packed spawn
        // points need.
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
            // Every entry is the same array. Callers replace an entry, as heroAnims and
            // battleContent do, and never write into one, since that would change all of them at
            // once.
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
