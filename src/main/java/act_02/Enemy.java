/*
 * Simulates one enemy per instance, boss or regular, by stepping through lists of short-array
 * commands. onAdvance reads the next command, copies its parameters into stats and calls
 * changeState, which sets velocity and loads that action's frame sequence. update then plays the
 * frames, fires timed shots, applies contact and bullet damage, gravity and tile movement, and
 * runs per-command decisions that call onAdvance or setState when a command or animation ends;
 * isActionDone reports whether the current command has finished. The stats array carries
 * per-instance state between these methods, while static fields such as activeCount, chargeEndTime
 * and dashFrameCount are shared by every enemy, and takeDamage fills damage popups that
 * advanceFrame ages and draw renders.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game enemy actor. layerKind selects the mode: 1 runs a boss driven by ResourceLoader.bossCommands
 * commands, 2 runs a regular enemy driven by ResourceLoader.enemyCommands or its own script. Any
 * other kind is inert in update, changeState and onAdvance.
 */
public final class Enemy extends CharacterActor {
    /**
     * Per-instance state by slot: 1 home Y, 2 and 3 the action and step saved before an attack, 4
     * to 8 movement parameters from commands, 9 last damage, 10 a value reset to 3, 11 and 12 left
     * and right X bounds (-1 turns one off), 13 drop count, 14 shot counter, 15 walk speed, 16
     * spawn index, 17 type row of typeStats, 18 and 19 a wait threshold and its counter, 20 spawn
     * path (1 constructor, 2 table), 21 boss restart action, 22 command row, 23 direction for
     * command 2.
     */
    private short[] stats = new short[24];
    /**
     * Set when an attack list or a knock-back landing finishes. While chasing it lets the enemy
     * start action 6 (or 5 for table spawns) once within 10 pixels of the player; during action 2
     * it ends the attack when the reach box stops touching the player. A new attack clears it.
     */
    private boolean hitPending = false;
    /**
     * Raised by moveVertical when a command-39 drop touches ground; isActionDone reports command
     * 39 done only while it is true, and setupFromTable clears it.
     */
    private boolean landed = false;
    /**
     * Static and shared by all enemies; update clears it when an enemy's cooldown counts down to
     * zero.
     */
    private static boolean lockFlag = false;
    /**
     * Frames spent in boss animation 1, shared by all enemies and reset by changeState(1); type 18
     * fires its volley when it reaches exactly 2, so once per dash.
     */
    private static int dashFrameCount;
    /**
     * Frames left before lockFlag is cleared; update decrements it only while non-zero, and the
     * constructor starts it at 0.
     */
    private byte cooldown;
    /**
     * Counts down frames after being hit. At -1 it is idle, and advanceFrame resets stats[10] once
     * the count reaches 0.
     */
    private byte idleTimer = -1;
    /**
     * Command list read only while actionId is 3; the constructor takes the spawn's own script and
     * setupFromTable uses defaultScript.
     */
    private short[][] script = null;
    /**
     * Walks with state 36 until that animation ends, then waits 10 frames through command 100;
     * when action 3's list runs out onAdvance calls setState(0).
     */
    private static final short[][] defaultScript = {
        {36}, {100,10}
    };
    /**
     * Y shift applied before each type-20 shot in animation 15, indexed by stats[14]: the first
     * shot keeps posY, each later one subtracts 30 so the boss climbs.
     */
    private static final byte[] rowOffsets = {
        0,-30,-30,-30,-30
    };
    /**
     * Reach box per command row stats[22], as {x offset, y offset, width, height} from posX and
     * posY for facing 1; getHitBox mirrors x for facing 0. The null row gives no box, so an enemy
     * on row 4 never starts an attack from the reach check in update.
     */
    private static final short[][] hitBoxes = {
        {10,-40,40,31},
        {-130,-43,260,60},
        {15,-36,80,30},
        {-30,-20,60,150},
        null,
        {10,-50,20,31},
        {-2,-32,50,32},
        {0,-30,48,31},
        {-10,-30,50,30},
        {10,-40,90,31},
        {10,-40,25,31}
    };
    /**
     * Per-type rows indexed by stats[17] and read by applyStats: column 0 and 1 go to properties 3
     * and 4, 2 to spriteSet, 3 to the wait threshold stats[18], 4 to actionDuration, 5 to walk
     * speed stats[15], 6 to drop count stats[13]. Empty rows have no columns, so a type pointing
     * at one makes stat throw ArrayIndexOutOfBoundsException.
     */
    private static final short[][] typeStats = {
        {22,0,2,8, 3,2,5},
        {22,0,2,20, 4,3,3},
        {26,0,2,8, 5,2,3},
        {26,0,4,5, 6,3,5},
        {28,0,4,5, 7,2,5},
        {24,0,4,5, 8,3,5},
        {},
        {},
        {22,0,1,8, 11,2,3},
        {22,0,1,8, 12,2,3},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {20,0,8,-1, 20,-1,10},
        {20,0,9,-1, 21,-1,10},
        {35,0,10,-1, 22,-1,10},
        {35,0,11,-1, 23,-1,10},
        {},
        {50,0,1,-1, 25,-1,10},
    };
    /**
     * Value of actionTimer when a boss charge animation (10 or 11) last ended, -1 until one has;
     * command 50 dashes on the following tick and clamps at the arena edges only after it. Static,
     * so all bosses share it.
     */
    private static short chargeEndTime = -1;
    /**
     * Random 0 or 1 drawn on command 50's second tick: 0 pairs charge 10 with dash 1, 1 pairs
     * charge 11 with dash 9.
     */
    private static short lastChoice = 0;
    // pairs of (frame step, x offset)
    private static byte[] effectTable = {
        4,60,10,40,16,20,22,0,25,-30,
    };
    /**
     * frameStep values of type-20 animation 15 that fire a shot; its five entries match the five
     * rowOffsets entries that stats[14] walks through.
     */
    private static byte[] attackFrames = {
        18,24,30,36,42
    };
    /**
     * frameStep values of type-20 animation 16 that each release one projectile.
     */
    private static byte[] smokeFrames = {
        16,26,36,46,56
    };
    /**
     * X columns for the missiles dropped five steps before boss animation 10 or 11 ends; each
     * missile spawns 11 pixels left of its column.
     */
    private static short[] dropXs = {
        306,226,146,76
    };
    /**
     * Number of live bosses, raised by the boss constructor and lowered on defeat or on falling
     * off the map; particles are cleared once it reaches 0 or below.
     */
    static byte activeCount;
    /**
     * Landings near y 288 counted for types 20 and 22 during a bouncing command 7; the command
     * ends once the count exceeds 1.
     */
    private byte bounceCount;
    /**
     * Pattern picked by command 25's second value; animation 25 plays pattern 1 or 2 and nothing
     * for any other value.
     */
    private int variant;
    /**
     * Scratch copy of one part's four actorRegions values, refilled for every part in paintFrames.
     */
    private short[] frameBuf = new short[4];
    // damage number popups: active, x, y, timer, value
    private int[][] popups = new int[30][5];
    /**
     * Slot most recently filled by takeDamage.
     */
    private int popupIndex = 0;

    /**
     * Leaves the enemy disabled until setupFromTable fills it and applyStats enables it.
     */
    public Enemy() {
        this.enabled = false;
    }

    /**
     * Spawns from a table row: kind 1 reads ResourceLoader.bossSpawns and counts one more live
     * boss, kind 2 reads enemySpawns plus its own script and starts in action 3. The third
     * argument is not read.
     */
    public Enemy(int kind, int index, int unused) {
        short[] spawn = null;
        this.layerKind = (byte)kind;
        switch(kind) {
            case 1:
                // Spawn rows hold {x, y, base HP, start action or command row, type, left bound,
                // right bound or restart action, alternate start action}; applyStats reads columns
                // 2 to 6.
                spawn = ResourceLoader.bossSpawns[index];
                // On stage 4, the boss starts from spawn[7] instead of spawn[3] when
                // PetRenderer.scriptsPlayed[3] is 1.
                if (MainCanvas.currentStage == 4) {
                    if (PetRenderer.scriptsPlayed[3] == 1) {
                        this.actionId = spawn[7];
                    } else {
                        this.actionId = spawn[3];
                    }
                } else {
                    this.actionId = spawn[3];
                }

                // Action the boss restarts when its list runs out on the stages listed in
                // onAdvance; applyStats also copies this value into the right bound stats[12],
                // which bosses never check.
                this.stats[21] = spawn[6];
                this.facing = this.stats[16] == 0 ? (byte)0 : (byte)1;
                ++activeCount;
                break;
            case 2:
                spawn = ResourceLoader.enemySpawns[index];
                this.script = ResourceLoader.enemyScripts[index];
                this.actionId = 3;
                break;
            default:
                break;
        }

        // Spawn index, later used to pick the drop row and the per-spawn differences of type 17,
        // spawn 0's landing shake and spawn 6's fixed contact damage.
        this.stats[16] = (byte)index;
        this.nextX = this.posX = spawn[0];
        this.nextY = this.posY = spawn[1];
        this.applyStats(spawn);
        // Marks a constructor spawn: with stats[20] 1, regular enemies fall back to action 3 and
        // attack again with action 6, where table spawns use action 5 for both.
        this.stats[20] = 1;
        // Sets velocity and frames for state 0 before onAdvance reads the first command.
        // scriptStep -1 makes that first read index 0.
        this.changeState((byte)0);
        this.scriptStep = -1;
        this.cooldown = 0;
        this.onAdvance();
    }

    /**
     * Resets all properties and loads HP, bounds, command row, type and the typeStats columns from
     * a spawn-shaped row, then enables the enemy. posY must already be set because it becomes the
     * home row.
     */
    private void applyStats(short[] spawn) {
        for(int i = 0; i < this.properties.length; ++i) {
            this.properties[i] = new BoundedValue();
        }

        this.stats[1] = (short)this.posY;
        // Stage 1 uses the row's HP as is and every other stage adds 100, so a base of 200 gives
        // 200 on stage 1 and 300 elsewhere, for value and max alike.
        if (MainCanvas.currentStage == 1) {
            this.properties[0].value = spawn[2];
            this.properties[0].max = spawn[2];
        } else {
            this.properties[0].value = (short)(spawn[2] + 100);
            this.properties[0].max = (short)(spawn[2] + 100);
        }

        // Command row, type, then left and right X bounds; -1 in a bound disables that clamp in
        // update.
        this.stats[22] = spawn[3];
        this.stats[17] = spawn[4];
        this.stats[11] = spawn[5];
        this.stats[12] = spawn[6];
        this.properties[3].value = this.stat(0);
        this.properties[4].value = this.stat(1);
        this.spriteSet = this.stat(2);
        this.stats[18] = this.stat(3);
        this.actionDuration = (byte)this.stat(4);
        this.stats[15] = this.stat(5);
        this.stats[13] = this.stat(6);
        this.enabled = true;
        // Baseline value of stats[10]; advanceFrame restores it every time idleTimer runs out.
        this.stats[10] = 3;
    }

    /**
     * Reads one typeStats column for this enemy's type, so stats[17] must be set first, as
     * applyStats does before its first call.
     */
    private short stat(int column) {
        return typeStats[this.stats[17]][column];
    }

    /**
     * Reinitialises this object as a regular table-spawned enemy, placed by the row's first value,
     * then starts action 5 from the first command of its command row.
     */
    final void setupFromTable(short[][] table, int index) {
        short[] entry;
        // Mode 1 lines enemies up just left of the camera, 5 pixels apart per index; mode 2 starts
        // past the right edge of the 320-pixel view, 10 apart, so cameraX 100 and index 2 give x
        // 445; both take y from entry[1]. Mode 3 drops at x entry[1] from the top of the view, and
        // any other first value is used as x itself.
        switch((entry = table[index])[0]) {
            case 1:
                this.posX = Actor.game.cameraX - 5 - index * 5;
                this.posY = entry[1];
                break;
            case 2:
                this.posX = Actor.game.cameraX + 320 + 5 + index * 10;
                this.posY = entry[1];
                break;
            case 3:
                this.posX = entry[1];
                this.posY = Actor.game.cameraY;
                break;
            default:
                this.posX = entry[0];
                this.posY = entry[1];
                break;
        }

        // defaultScript only matters once a later setState(3) switches to action 3.
        this.script = defaultScript;
        this.actionId = 5;
        this.applyStats(entry);
        // Table spawns take the stats[20] 2 branches, such as setState(5) where constructor spawns
        // use 3 or 6.
        this.stats[20] = 2;
        this.layerKind = 2;
        this.scriptStep = -1;
        // Clears the last damage value and the landing flag so nothing from an earlier setup
        // carries over.
        this.stats[9] = 0;
        this.landed = false;
        // onAdvance runs before changeState(0), so the first command's state is replaced by idle
        // state 0 while scriptStep already points at that command.
        this.onAdvance();
        this.changeState((byte)0);
    }

    /**
     * Computes the same position as setupFromTable but leaves stats and state unchanged. It queues
     * event 22 only when MainCanvas.waveStartMode is 17 to 18 or 19.
     */
    final void setupCutscene(short[][] table, int index) {
        short[] entry;
        switch((entry = table[index])[0]) {
            case 1:
                this.posX = Actor.game.cameraX - 5 - index * 5;
                this.posY = entry[1];
                break;
            case 2:
                this.posX = Actor.game.cameraX + 320 + 5 + index * 10;
                this.posY = entry[1];
                break;
            case 3:
                this.posX = entry[1];
                this.posY = Actor.game.cameraY;
                break;
            default:
                this.posX = entry[0];
                this.posY = entry[1];
                break;
        }

        switch(MainCanvas.waveStartMode) {
            case 17:
            case 18:
            case 19:
                EventScheduler.enqueue(22, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Enters an action: sets velocity for this kind and action, may spawn effects or drops, then
     * loads the action's frames from ResourceLoader.seqTable for the enemy's type. Velocity a case
     * does not assign is kept from the previous state.
     */
    final void changeState(byte action) {
        switch(this.layerKind) {
            case 1:
                switch(action) {
                    case 1:
                        // Boss dash at 10 pixels per frame forward with the command's vertical
                        // speed, except type 19, which keeps its current velocity; dashFrameCount
                        // restarts so type 18's volley fires once per dash.
                        if (this.stats[17] != 19) {
                            this.velX = this.applyFacing(10);
                            this.velY = this.stats[5];
                        }

                        dashFrameCount = 0;
                        break;
                    case 2:
                        // Command 2 movement at speed stats[4]; with direction stats[23] -1 the
                        // velocity is reversed so the boss moves backward without turning.
                        this.velX = this.stats[23] == -1 ? -this.applyFacing(this.stats[4]) : this.applyFacing(this.stats[4]);
                        this.velY = this.stats[5];
                        break;
                    // Falling straight down from 2; gravity in update adds 2 per frame up to 24.
                    case 4:
                        this.velX = 0;
                        this.velY = 2;
                        break;
                    case 7:
                    case 8:
                    case 12:
                        // Moves at the speed and vertical velocity stored by the latest command 1,
                        // 7, 8 or 12.
                        this.velX = this.applyFacing(this.stats[4]);
                        this.velY = this.stats[5];
                        break;
                    // Like state 1 but without restarting dashFrameCount; type 21 stands still
                    // instead.
                    case 9:
                        if (this.stats[17] != 19) {
                            this.velX = this.applyFacing(10);
                            this.velY = this.stats[5];
                        }

                        if (this.stats[17] == 21) {
                            this.velX = 0;
                            this.velY = 0;
                        }
                        break;
                    case 13:
                        // Type 17 advances 5 per frame except for spawns 0, 4 and 6, which hold
                        // still; other types drift forward 3 and head for their home row, rising 1
                        // per frame when below it (larger posY) and dropping 4 otherwise.
                        switch(this.stats[17]) {
                            case 17:
                                if (this.stats[16] != 4 && this.stats[16] != 0 && this.stats[16] != 6) {
                                    this.velX = this.applyFacing(5);
                                    break;
                                }
                                this.velX = 0;
                                break;
                            default:
                                this.velX = this.applyFacing(3);
                                if (this.posY > this.stats[1]) {
                                    this.velY = -1;
                                    break;
                                }
                                this.velY = 4;
                                break;
                        }
                        break;
                    case 14:
                        // Defeat effect only; velocity is left as it was.
                        Missile.spawn(this.posX, this.posY, 1, 15, 4, 0, 1, 13);
                        break;
                    default:
                        this.velY = 0;
                        this.velX = 0;
                        break;
                }
                break;
            case 2:
                switch(action) {
                    case 0:
                        this.velX = 0;
                        this.velY = 0;
                        break;
                    // Walks at the type's speed stats[15].
                    case 1:
                        this.velX = this.applyFacing(this.stats[15]);
                        this.velY = 0;
                        break;
                    // Starts a fall; update adds 6 per frame up to 28.
                    case 3:
                        this.velX = 0;
                        this.velY = 1;
                        break;
                    // Jump on layer 3: computeJump gives the initial vertical speed for a height
                    // of 60, animId is set directly, and landing in moveVertical calls onAdvance.
                    case 4:
                        this.setLayer(3);
                        this.velX = this.applyFacing(3);
                        this.velY = (short)this.computeJump(this.getLayer(), 60);
                        this.animId = 4;
                        break;
                    // Hurt: when the enemy and the player face the same way, the enemy's facing is
                    // flipped; only horizontal motion stops.
                    case 11:
                        if (this.getFacing((byte)0) == Actor.game.player.facing) {
                            if (this.getFacing((byte)0) == 1) {
                                this.setFlags((byte)0, (byte)0);
                            } else {
                                this.setFlags((byte)0, (byte)1);
                            }
                        }

                        this.velX = 0;
                        break;
                    // Defeat disables the enemy at once and, except on stage 31, scatters
                    // stats[13] drops. Drop i sits i random steps from randomRange(10, 20) left
                    // and randomRange(10, 30) down, drawn anew per drop, so drop 0 is at the enemy
                    // and drop 2 with steps 15 and 20 lands at (x - 30, y + 40).
                    case 14:
                        this.velY = 0;
                        this.velX = 0;
                        this.enabled = false;
                        Missile.spawn(this.posX, this.posY, 1, 15, 4, 0, 1, 13);

                        for(int i = 0; i < this.stats[13]; ++i) {
                            int stepX = PetRenderer.randomRange(10, 20);
                            int stepY = PetRenderer.randomRange(10, 30);
                            if (MainCanvas.currentStage != 31) {
                                Actor.game.spawnDrop(this.posX - i * stepX, this.posY + i * stepY, (byte)2);
                            }
                        }
                        break;
                    // Keeps its velocity; gravity adds 1 per frame and the end of the animation
                    // switches to 35.
                    case 34:
                        break;
                    // Knock-back away from the player: 4 right when the player is to the left,
                    // else 4 left, falling with 3 added per frame and no cap; landing turns it
                    // into state 22.
                    case 35:
                        this.velX = Actor.game.player.posX < this.posX ? 4 : -4;
                        this.velY = 2;
                        break;
                    // Types 3 and 5 walk 5 faster than their walk speed, type 20 stands still,
                    // others walk at stats[15].
                    case 36:
                        switch(this.stats[17]) {
                            case 3:
                            case 5:
                                this.velX = this.applyFacing(this.stats[15] + 5);
                                this.velY = 0;
                                break;
                            case 20:
                                this.velX = 0;
                                this.velY = 0;
                                break;
                            default:
                                this.velX = this.applyFacing(this.stats[15]);
                                this.velY = 0;
                                break;
                        }
                        break;
                    // Steps back 4 per frame against the facing; type 20 keeps its current
                    // velocity.
                    case 37:
                        if (this.stats[17] != 20) {
                            this.velX = -this.applyFacing(4);
                            this.velY = 0;
                        }
                        break;
                    // Restarts the counter stats[19] that the end of animation 38 compares with
                    // stats[18].
                    case 38:
                        this.stats[19] = 0;
                        this.velY = 0;
                        this.velX = 0;
                        break;
                    // Drops at 9 per frame; landing sets landed, which ends command 39.
                    case 39:
                        this.velX = 0;
                        this.velY = 9;
                        break;
                    default:
                        this.velY = 0;
                        this.velX = 0;
                        break;
                }
                break;
            default:
                break;
        }

        // seqTable is indexed by type; any exception while loading frames is printed and
        // swallowed, so the velocity set above still stands and the caller goes on.
        try {
            this.loadActionFrames(action, ResourceLoader.seqTable[this.stats[17]]);
        } catch (Exception e) {
            System.out.println("changeFrame sssssssssssssssssss=  " + e + " enemyType = " + this.stats[17] + " action = " + action);
        }
    }

    /**
     * Reports whether the current animation may be cut short: bosses not during 14 or 24, regular
     * enemies not during 14, 22, 33, 34, 35 or 39, and any other kind never.
     */
    final boolean canInterrupt() {
        switch(this.layerKind) {
            case 1:
                if (this.animId != 14 && this.animId != 24) {
                    return true;
                }

                return false;
            case 2:
                if (this.animId != 14 && this.animId != 22 && this.animId != 34 && this.animId != 35 && this.animId != 39 && this.animId != 33) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * Handles a hit from the player's own attack: a regular enemy flips away from the player's
     * facing when both match and leaves its idle list 3 for the chase list 1, a hit effect spawns
     * when player.actionType is 0, and takeDamage applies the hero's attack power as kind 1.
     * Exceptions are printed and swallowed.
     */
    final void attack() {
        try {
            switch(this.layerKind) {
                case 2:
                    if (this.getFacing((byte)0) == Actor.game.player.facing) {
                        if (this.getFacing((byte)0) == 1) {
                            this.setFlags((byte)0, (byte)0);
                        } else {
                            this.setFlags((byte)0, (byte)1);
                        }
                    }

                    if (this.actionId == 3) {
                        this.setState(1);
                    }
                    break;
                default:
                    break;
            }

            switch(Actor.game.player.actionType) {
                case 0:
                    Missile.spawn(this.posX, this.posY, 1, 18, 0, 0, 0, 26);
                    break;
                default:
                    break;
            }
            this.takeDamage(Actor.game.hero.getAttackPower(Actor.game.player.actionType), 1);
        } catch (Exception e) {
            System.out.println("attack err-r " + e + " bug = " + 0);
        }
    }

    /**
     * Sets facing flag 0 to 1 when x is at or right of posX and to 0 otherwise, the values
     * applyFacing and the anchor choice in checkFloor go by.
     */
    private void turnToward(int x) {
        if (this.posX <= x) {
            this.setFlags((byte)0, (byte)1);
        } else {
            this.setFlags((byte)0, (byte)0);
        }
    }

    /**
     * Per-frame step: handles animation ends and frame-specific effects for this kind, then,
     * outside game states 3 and 5 and hero scripts, applies damage, bullet hits, ground and
     * bounds, gravity and movement (uiState 9 only) and command decisions, and finally advances
     * the frame and removes enemies that fell off the map.
     */
    public final void update() {
        if (!this.enabled) {
            return;
        }
        // frameStep grows at the end of each update, so a value past the last index here means the
        // animation has just finished.
        int lastFrame = this.frameSequence.length - 1;
        switch(this.layerKind) {
            case 1:
                // Boss animation end: the frame index wraps to 0 and the finished animation
                // decides what happens next.
                if (this.frameStep > lastFrame) {
                    this.frameStep = 0;
                    switch(this.animId) {
                        // Dash animations 1 and 9 end the command; on stage 31 the rest of this
                        // update, advanceFrame included, is skipped for this frame.
                        case 1:
                        case 9:
                            if (MainCanvas.currentStage == 31) {
                                return;
                            }
                            switch(this.stats[17]) {
                                case 17:
                                case 18:
                                case 19:
                                case 22:
                                    this.onAdvance();
                                    break;
                                default:
                                    this.onAdvance();
                                    break;
                            }
                            break;
                        // Attacks 6 and 12 return to idle, except on stage 31, where this update
                        // stops here.
                        case 6:
                        case 12:
                            if (MainCanvas.currentStage == 31) {
                                return;
                            }

                            this.changeState((byte)0);
                            break;
                        case 7:
                            this.onAdvance();
                            break;
                        // Records the tick the charge finished; command 50 dashes on the next
                        // tick.
                        case 10:
                        case 11:
                            chargeEndTime = this.actionTimer;
                            break;
                        // Only type 17 ends its move command here; other types replay animation
                        // 13.
                        case 13:
                            if (this.stats[17] == 17) {
                                this.onAdvance();
                            }
                            break;
                        case 14:
                            // Defeat finished: the boss leaves play, the player's property 0
                            // changes by the boss's maximum property 0, and type-specific progress
                            // is written below.
                            --activeCount;
                            this.enabled = false;
                            this.inUse = false;
                            Actor.game.player.changeProperty(0, this.properties[0].max);

                            // Each branch sets its slotMarks entry to 2 and the following entry to
                            // 1 if still 0. objects[0].onWake(true) after the switch runs only for
                            // branches that leave with a plain break, namely type 19 off stage 31
                            // and both type-22 paths; type 18 calls it inside its own branch.
                            bossDefeated: {
                                switch(this.stats[17]) {
                                    case 17:
                                        // The flag at flagIndex moves on only while it is still
                                        // -1, so a second defeat does not advance it again.
                                        if (MainCanvas.flags[MainCanvas.flagIndex] == -1) {
                                            MainCanvas.flagIndex++;
                                            Actor.game.npcs[0].visible = true;
                                            Actor.game.npcs[0].facing = 0;
                                            Actor.game.stageScript = 4;
                                            MainCanvas.flags[MainCanvas.flagIndex] = 0;
                                            MainCanvas.flags[2] = 0;
                                        }

                                        UpgradeScreen.slotMarks[1] = 2;
                                        if (UpgradeScreen.slotMarks[2] == 0) {
                                            UpgradeScreen.slotMarks[2] = 1;
                                        }

                                        MainCanvas.clampMaxX = -1;
                                        break bossDefeated;
                                    case 18:
                                        if (MainCanvas.flags[MainCanvas.flagIndex] == -1) {
                                            MainCanvas.flagIndex++;
                                            MainCanvas.flags[MainCanvas.flagIndex] = 0;
                                        }
                                        Actor.game.objects[0].onWake(true);
                                        // unlocked[1] guards the pet reward so it is granted once;
                                        // the pet appears 30 pixels above the boss.
                                        if (UpgradeScreen.unlocked[1] == 0) {
                                            Actor.game.stageScript = 6;
                                            Actor.game.hero.extraPet.initialize(this.posX, this.posY - 30, 19, 13, 1, 37);
                                            UpgradeScreen.unlocked[1] = 1;
                                        }

                                        MainCanvas.flags[3] = 0;
                                        UpgradeScreen.slotMarks[2] = 2;
                                        if (UpgradeScreen.slotMarks[3] == 0) {
                                            UpgradeScreen.slotMarks[3] = 1;
                                        }
                                        break bossDefeated;
                                    case 19:
                                        MainCanvas.flags[4] = 0;
                                        // On stage 31 the NPC stays hidden and onWake is skipped.
                                        if (MainCanvas.currentStage != 31) {
                                            Actor.game.npcs[0].visible = true;
                                        }
                                        Actor.game.stageScript = 7;
                                        UpgradeScreen.slotMarks[3] = 2;
                                        if (UpgradeScreen.slotMarks[4] == 0) {
                                            UpgradeScreen.slotMarks[4] = 1;
                                        }
                                        if (MainCanvas.currentStage != 31) {
                                            break;
                                        }
                                        break bossDefeated;
                                    case 20:
                                        MainCanvas.flags[7] = 0;
                                        UpgradeScreen.slotMarks[6] = 2;
                                        Actor.game.stageScript = 19;
                                        break bossDefeated;
                                    case 22:
                                        // On stage 32 type 22 writes the same progress as type 19;
                                        // elsewhere it completes slot 5, opens slot 6 and shows
                                        // the NPC.
                                        switch(MainCanvas.currentStage) {
                                            case 32:
                                                MainCanvas.flags[4] = 0;
                                                if (MainCanvas.currentStage != 31) {
                                                    Actor.game.npcs[0].visible = true;
                                                }

                                                Actor.game.stageScript = 7;
                                                UpgradeScreen.slotMarks[3] = 2;
                                                if (UpgradeScreen.slotMarks[4] == 0) {
                                                    UpgradeScreen.slotMarks[4] = 1;
                                                }

                                                if (MainCanvas.currentStage != 31) {
                                                    break;
                                                }
                                                break bossDefeated;
                                            default:
                                                MainCanvas.flags[6] = 0;
                                                Actor.game.npcs[0].visible = true;
                                                Actor.game.stageScript = 15;
                                                UpgradeScreen.slotMarks[5] = 2;
                                                if (UpgradeScreen.slotMarks[6] == 0) {
                                                    UpgradeScreen.slotMarks[6] = 1;
                                                }
                                                break;
                                        }
                                        break;
                                    default:
                                        break bossDefeated;
                                }

                                Actor.game.objects[0].onWake(true);
                            }

                            // Drops rewards from dropTable in triples {dx, dy, value}, raised 20
                            // pixels. Spawn indices past the table drop nothing.
                            if (MainCanvas.currentStage != 31 && this.stats[16] < ResourceLoader.dropTable.length) {
                                for(int i = 0; i < ResourceLoader.dropTable[this.stats[16]].length / 3; ++i) {
                                    Actor.game.spawnDrop(this.posX + ResourceLoader.dropTable[this.stats[16]][i * 3], this.posY + ResourceLoader.dropTable[this.stats[16]][i * 3 + 1] - 20, ResourceLoader.dropTable[this.stats[16]][i * 3 + 2]);
                                }
                            }

                            // Once no boss is left alive, particles are cleared.
                            if (activeCount <= 0) {
                                Actor.game.clearParticles();
                            }
                            break;
                        // Animation 15 end: type 18 returns to idle before its next command, type
                        // 20 resets its shot counter and falls back down in state 4 after its
                        // climbing volley, others just move on.
                        case 15:
                            switch(this.stats[17]) {
                                case 18:
                                    this.changeState((byte)0);
                                    this.onAdvance();
                                    break;
                                case 20:
                                    this.stats[14] = 0;
                                    this.changeState((byte)4);
                                    break;
                                default:
                                    this.onAdvance();
                                    break;
                            }
                            break;
                        case 16:
                            this.onAdvance();
                            break;
                        case 17:
                            this.changeState((byte)0);
                            break;
                        // Animation 24 ends in defeat state 14 when HP is 0 or less, otherwise in
                        // idle.
                        case 24:
                            if (this.properties[0].value <= 0) {
                                this.changeState((byte)14);
                                break;
                            }
                            this.changeState((byte)0);
                            break;
                        case 26:
                            this.onAdvance();
                            break;
                        default:
                            break;
                    }
                }

                // frameId is the sprite frame for this step; the effects below key on animId plus
                // frameStep or frameId.
                this.frameId = this.frameSequence[this.frameStep];
                switch(this.animId) {
                    case 1:
                        switch(this.stats[17]) {
                            case 18:
                                // Type 18 dash: on its second frame four linked projectiles start
                                // at x 100, 180, 260 and 340.
                                if (++dashFrameCount == 2) {
                                    for(int i = 0; i < 4; ++i) {
                                        Projectile.spawnLinked(30, 30, 28, 100 + i * 80, 80, 1, 1, Actor.game.enemyShots, 3, 0);
                                    }
                                }
                                break;
                            case 22:
                                {
                                    // Type 22: at step 8 missiles appear at y 266, 11 pixels left
                                    // of each of three columns; at step 12 projectiles drop from
                                    // the top of the view at the same columns and the screen
                                    // shakes.
                                    short[] columns = {240, 336, 416};
                                    if (this.frameStep == 8) {
                                        for(int i = 0; i < columns.length; ++i) {
                                            Missile.spawn(columns[i] - 11, 266, 7, 20, 2, 0, 0, 23);
                                        }
                                        break;
                                    }
                                    if (this.frameStep == 12) {
                                        for(int i = 0; i < columns.length; ++i) {
                                            Projectile.spawnLinked(30, 18, 45, columns[i], Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                        }
                                        Actor.game.setMoveOffset(1, 1, PetRenderer.shakeOffsetsX[1].length - 1, PetRenderer.shakeOffsetsY[1].length - 1);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch(this.stats[17]) {
                            // Type 17: step 17 starts a shake; frames 62, 66 and 70 lunge left at
                            // 20 per frame whatever the facing, and frames 64, 68 and 72 stop
                            // horizontal motion.
                            case 17:
                                switch(this.frameStep) {
                                    case 17:
                                        Actor.game.setMoveOffset(1, -1, PetRenderer.shakeOffsetsX.length - 1, -1);
                                        break;
                                    default:
                                        break;
                                }
                                if (this.frameId != 62 && this.frameId != 66 && this.frameId != 70) {
                                    if (this.frameId != 64 && this.frameId != 68 && this.frameId != 72) {
                                        break;
                                    }
                                    this.velX = 0;
                                    break;
                                }
                                this.velX = -20;
                                this.velY = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        switch(this.stats[17]) {
                            // Type 19: during steps 1 to 22 it moves 7 per frame against its
                            // facing when scriptStep is 24, 8 forward in action 23, and otherwise
                            // holds still horizontally.
                            case 19:
                                if (this.scriptStep == 24 && this.frameStep > 0 && this.frameStep < 23) {
                                    if (this.facing == 1) {
                                        this.velX = -7;
                                        break;
                                    }
                                    this.velX = 7;
                                    break;
                                }
                                if (this.actionId == 23 && this.frameStep > 0 && this.frameStep < 23) {
                                    this.velX = this.applyFacing(8);
                                    break;
                                }
                                this.velX = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                    case 11:
                        // Five steps before the end of charge animation 10 or 11 (step 15 of a
                        // 20-step sequence) one missile falls at each dropXs column.
                        if (this.frameStep == this.frameSequence.length - 5) {
                            for(int i = 0; i < dropXs.length; ++i) {
                                Missile.spawn(dropXs[i] - 11, 266, 7, 20, 2, 0, 0, 23);
                            }
                        }
                        break;
                    case 15:
                        switch(this.stats[17]) {
                            case 18:
                                // Type 18 fires one forward shot at step 6, 37 ahead of and 27
                                // above its origin.
                                if (this.frameStep == 6) {
                                    Projectile.spawnFromPool(0, this.applyFacing(10), 0, 28, this.posX + this.applyFacing(37), this.posY - 27, 1, 1, Actor.game.enemyShots, 2);
                                }
                                break;
                            case 20:
                                // Type 20 fires at each attackFrames step after shifting posY by
                                // rowOffsets[stats[14]]; from posY 300 the shots leave at y 272,
                                // 242, 212, 182 and 152 as the boss climbs 30 per shot.
                                for(int i = 0; i < attackFrames.length; ++i) {
                                    if (this.frameStep == attackFrames[i]) {
                                        this.posY += rowOffsets[this.stats[14]];
                                        Projectile.spawnFromPool(0, this.applyFacing(10), this.applyFacing(6), 15, this.posX + this.applyFacing(45), this.posY - 28, 1, 10, Actor.game.enemyShots, 0);
                                        ++this.stats[14];
                                    }
                                }
                                break;
                            case 22:
                                // Type 22 in frame 11 fires three shots at steps 5, 16 and 27,
                                // each faster (10, 18, 26) and higher (14, 28, 42 above posY).
                                if (this.frameId == 11 && this.frameStep == 5) {
                                    Projectile.spawnFromPool(0, this.applyFacing(10), 0, 16, this.posX + this.applyFacing(37), this.posY - 14, 1, 2, Actor.game.enemyShots, 2);
                                }

                                if (this.frameId == 11 && this.frameStep == 16) {
                                    Projectile.spawnFromPool(0, this.applyFacing(18), 0, 16, this.posX + this.applyFacing(37), this.posY - 28, 1, 2, Actor.game.enemyShots, 2);
                                }

                                if (this.frameId == 11 && this.frameStep == 27) {
                                    Projectile.spawnFromPool(0, this.applyFacing(26), 0, 10, this.posX + this.applyFacing(37), this.posY - 42, 1, 2, Actor.game.enemyShots, 2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 16:
                        switch(this.stats[17]) {
                            case 17:
                                // Type 17 at frame 40, step 11 fires five linked projectiles;
                                // their first argument rises by 2 per shot from 30 for spawn 0 or
                                // 20 otherwise, and the third is 0, or 30 for spawn 4, or 45 for
                                // spawn 6.
                                if (this.frameId == 40 && this.frameStep == 11) {
                                    int baseSpeed = this.stats[16] == 0 ? 30 : 20;
                                    int spread = 0;
                                    if (this.stats[16] == 4) {
                                        spread = 30;
                                    } else if (this.stats[16] == 6) {
                                        spread = 45;
                                    }

                                    for(int i = 0; i < 5; ++i) {
                                        Projectile.spawnLinked((i << 1) + baseSpeed, 10, spread, this.posX + this.applyFacing(55), this.posY - 23 + 10, 1, 12, Actor.game.enemyShots, 3, 0);
                                    }
                                }
                                break;
                            case 20:
                                // Type 20 releases one projectile at each smokeFrames step.
                                for(int i = 0; i < smokeFrames.length; ++i) {
                                    if (this.frameStep == smokeFrames[i]) {
                                        Projectile.spawnFromPool(0, -1, 12, 20, this.posX + this.applyFacing(45), this.posY - 28, 1, 15, Actor.game.enemyShots, 5);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 25:
                        // Command 25's variant picks a fixed timeline of missiles and projectiles
                        // at absolute map positions; other variants spawn nothing.
                        switch(this.variant) {
                            case 1:
                                switch(this.frameStep) {
                                    case 10:
                                        Missile.spawn(10, 476, 7, 20, 2, 0, 0, 23);
                                        break;
                                    case 50:
                                        Missile.spawn(0, 446, 1, 12, 9, 0, 0, 33);
                                        break;
                                    case 70:
                                        Missile.spawn(0, 416, 1, 12, 9, 0, 0, 33);
                                        break;
                                    case 90:
                                        Missile.spawn(0, 436, 1, 12, 9, 0, 0, 33);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch(this.frameStep) {
                                    case 30:
                                        Missile.spawn(0, 240, 1, 12, 10, 0, 0, 34);
                                        break;
                                    case 55:
                                        Missile.spawn(110, 476, 3, 20, 2, 0, 0, 23);
                                        Missile.spawn(50, 476, 3, 20, 2, 0, 0, 23);
                                        Missile.spawn(170, 476, 3, 20, 2, 0, 0, 23);
                                        break;
                                    case 70:
                                        Projectile.spawnLinked(30, 18, 34, 110, Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                        Projectile.spawnLinked(30, 18, 34, 50, Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                        Projectile.spawnLinked(30, 18, 34, 170, Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 26:
                        switch(this.stats[17]) {
                            case 17:
                                // Type 17 moves 28 left and 5 down per frame while right of x 547
                                // during steps 0 to 6, then stops with posX pinned at 750; from
                                // step 6 the screen shakes. Type 17 skips tile movement, so these
                                // velocities reach posX only through nextX.
                                if (this.posX > 547 && this.frameStep <= 6) {
                                    this.velX = -28;
                                    this.velY = 5;
                                } else {
                                    this.velX = 0;
                                    this.velY = 0;
                                    this.posX = 750;
                                }

                                if (this.frameStep > 5) {
                                    Actor.game.setMoveOffset(-1, 3, -1, 5);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Regular animation end: the finished animation picks the next state.
                if (this.frameStep > lastFrame) {
                    this.frameStep = 0;
                    switch(this.animId) {
                        case 8:
                        case 11:
                        case 13:
                        // Animations 8, 11, 13 and 33 return to idle.
                        case 33:
                            this.changeState((byte)0);
                            break;
                        // Attacks 31 and 32 re-arm hitPending and move on to the next command.
                        case 31:
                        case 32:
                            this.hitPending = true;
                            this.changeState((byte)0);
                            this.onAdvance();
                            break;
                        // Knock-back rise 34 turns into the fall 35.
                        case 34:
                            this.changeState((byte)35);
                            break;
                        case 38:
                            // Post-increment: with stats[18] 8, counter values 0 to 7 replay
                            // animation 38 and the ninth end (value 8) returns to idle and chase
                            // list 1; a threshold of -1 ends after the first play.
                            if (this.stats[19]++ >= this.stats[18]) {
                                this.changeState((byte)0);
                                if (this.actionId == 2) {
                                    this.hitPending = true;
                                }
                                this.setState(1);
                            }
                            break;
                        default:
                            break;
                    }
                }

                this.frameId = this.frameSequence[this.frameStep];
                switch(this.animId) {
                    case 8:
                        switch(this.stats[17]) {
                            case 20:
                                if (this.frameStep == 6) {
                                    Actor.game.setMoveOffset(-1, 5, -1, PetRenderer.shakeOffsetsY[5].length - 1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        // One frame before the end the enemy is disabled and an effect spawns 20
                        // below it.
                        if (this.frameStep == lastFrame - 1) {
                            this.enabled = false;
                            Missile.spawn(this.posX, this.posY + 20, 1, 12, 8, 0, 0, 26);
                        }
                        break;
                    case 13:
                        // Ranged types fire from animation 13: type 1 at step 8, type 5 at step 6,
                        // type 9 on every step that shows frame 11.
                        switch(this.stats[17]) {
                            case 1:
                                if (this.frameStep == 8) {
                                    Projectile.spawnFromPool(0, this.applyFacing(10), 0, 28, this.posX + this.applyFacing(16), this.posY - 23, 1, 0, Actor.game.enemyShots, 0);
                                }
                                break;
                            case 5:
                                if (this.frameStep == 6) {
                                    Projectile.spawnFromPool(0, this.applyFacing(10), 0, 28, this.posX + this.applyFacing(37), this.posY - 27, 1, 1, Actor.game.enemyShots, 2);
                                }
                                break;
                            case 9:
                                if (this.frameId == 11) {
                                    Projectile.spawnFromPool(0, this.applyFacing(10), 0, 28, this.posX + this.applyFacing(37), this.posY - 17, 1, 2, Actor.game.enemyShots, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                this.applyContactDamage();
                break;
            default:
                break;
        }

        // Game states 3 and 5 and active hero scripts freeze damage, movement and decisions; on
        // stage 1 an enemy is instead put back into idle state 0.
        if (Actor.game.gameState != 3 && Actor.game.gameState != 5 && Hero.activeScript == null) {
            this.applyContactDamage();
            // nextX and nextY are the intended position that tile movement corrects and uiState 9
            // commits; prevX keeps this frame's start for the overshoot test in isActionDone.
            this.nextX = this.posX + this.velX;
            this.nextY = this.posY + this.velY;
            this.prevX = this.posX;

            Projectile hitter;
            // One bullet per frame is found with the enemy's box; whether it counts depends on
            // kind, animation and, for regular enemies, the bullet's spriteSet.
            if ((hitter = (Projectile)MainCanvas.findColliding(this.getBoxAt(true), Actor.game.bullets)) != null) {
                boolean canBeHit;
                switch(this.layerKind) {
                    case 1:
                        canBeHit = this.animId != 14 && this.animId != 24;
                        break;
                    case 2:
                        switch(hitter.spriteSet) {
                            case 1:
                            case 3:
                                // Bullets of spriteSet 1 and 3 also pass enemies in 11 or 22, so
                                // they cannot hit again during that stagger.
                                canBeHit = this.animId != 14 && this.animId != 3 && this.animId != 39 && this.animId != 33 && this.animId != 11 && this.animId != 22;
                                break;
                            default:
                                canBeHit = this.animId != 14 && this.animId != 3 && this.animId != 39 && this.animId != 33;
                                break;
                        }
                        break;
                    default:
                        canBeHit = false;
                        break;
                }

                if (canBeHit) {
                    // A counted hit restarts the 20-frame idleTimer and marks the player blocked.
                    this.idleTimer = 20;
                    Actor.game.player.blocked = true;
                    switch(hitter.data[5]) {
                        case 0:
                            // Data slot 5 of 0 shows a hit effect and removes a spriteSet 1 bullet
                            // unless its animId is 7.
                            if (hitter.spriteSet == 1 && hitter.animId != 7) {
                                hitter.inUse = false;
                            }

                            Missile.spawn(this.posX, this.posY, 1, 18, 0, 0, 0, 26);
                            break;
                        default:
                            break;
                    }
                    // Bosses ignore bullets while falling (4) and pass the bullet's animId as
                    // kind; regular enemies pass -1, so their popup always shows.
                    switch(this.layerKind) {
                        case 1:
                            if (this.animId != 4) {
                                this.takeDamage(hitter.power, hitter.animId);
                            }
                            break;
                        case 2:
                            this.takeDamage(hitter.power, -1);
                            break;
                        default:
                            break;
                    }
                }
            }

            // findPlatform 0 means the enemy is on ground. Landing snaps nextY to groundY unless
            // it is moving up or jumping (4).
            if (this.findPlatform() == 0) {
                // A falling enemy that is on ground returns to idle.
                if (this.animId == 3 && this.velY >= 0) {
                    this.changeState((byte)0);
                }

                if (this.animId != 4 && this.velY >= 0) {
                    this.nextY = this.groundY;
                }
            } else {
                this.platformIndex = -1;
                this.onPlatform = false;
            }

            // Regular enemies are clamped to their X bounds: left bound 100 and nextX 95 give posX
            // = nextX = 100.
            if (this.layerKind != 1) {
                if (this.stats[11] != -1 && this.nextX <= this.stats[11]) {
                    this.posX = this.nextX = this.stats[11];
                }

                if (this.stats[12] != -1 && this.nextX >= this.stats[12]) {
                    this.posX = this.nextX = this.stats[12];
                }
            }

            // Gravity and tile movement only run in uiState 9.
            if (Actor.game.uiState == 9) {
                switch(this.layerKind) {
                    case 1:
                        // Boss gravity per animation: fall 4 adds 2 up to 24, 7 adds stats[7] up
                        // to 16, 12 adds 3 up to 16.
                        switch(this.animId) {
                            case 4:
                                this.velY += 2;
                                if (this.velY >= 24) {
                                    this.velY = 24;
                                }
                                break;
                            case 7:
                                this.velY += this.stats[7];
                                if (this.velY >= 16) {
                                    this.velY = 16;
                                }
                                break;
                            case 12:
                                this.velY += 3;
                                if (this.velY >= 16) {
                                    this.velY = 16;
                                }
                                break;
                            default:
                                break;
                        }

                        // Type 17 skips the wall check and tile movement, so only its velocities
                        // move it.
                        if (this.stats[17] != 17) {
                            this.hitsWall();
                        }
                        break;
                    case 2:
                        // Regular gravity: fall 3 adds 6 up to 28, jump 4 adds 4 up to 20, 34 adds
                        // 1 and knock-back 35 adds 3 with no cap.
                        switch(this.animId) {
                            case 3:
                                this.velY += 6;
                                if (this.velY >= 28) {
                                    this.velY = 28;
                                }
                                break;
                            case 4:
                                this.velY += 4;
                                if (this.velY >= 20) {
                                    this.velY = 20;
                                }
                                break;
                            case 34:
                                ++this.velY;
                                break;
                            case 35:
                                this.velY += 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // Falling and jumping animations move vertically first, so a landing handled in
                // moveVertical, which may change state and velX, happens before the horizontal
                // step; other animations move horizontally first.
                switch(this.layerKind) {
                    case 1:
                        if (this.stats[17] != 17) {
                            switch(this.animId) {
                                case 4:
                                case 12:
                                    this.moveVertical();
                                    this.moveHorizontal();
                                    break;
                                default:
                                    this.moveHorizontal();
                                    this.moveVertical();
                                    break;
                            }
                        }
                        break;
                    case 2:
                        switch(this.animId) {
                            case 3:
                            case 4:
                            case 35:
                            case 39:
                                this.moveVertical();
                                this.moveHorizontal();
                                break;
                            default:
                                this.moveHorizontal();
                                this.moveVertical();
                                break;
                        }
                        break;
                    default:
                        break;
                }

                this.posX = this.nextX;
                this.posY = this.nextY;
            }

            // debugStep records how far the decision code got, for the exception message.
            int debugStep = 0;
            try {
                boolean thinking;
                // Decisions pause during animations 3, 11, 14, 22, 34 and 35 for regular enemies
                // and 14, 17 and 24 for bosses.
                if (this.layerKind == 2) {
                    thinking = this.animId != 34 && this.animId != 35 && this.animId != 22 && this.animId != 11 && this.animId != 3 && this.animId != 14;
                } else {
                    thinking = this.layerKind != 1 || this.animId != 17 && this.animId != 14 && this.animId != 24 && this.animId != 14;
                }

                if (thinking) {
                    debugStep = 1;
                    this.updateFrame();
                    debugStep = 2;
                    switch(this.layerKind) {
                        case 1:
                            switch(this.command[0]) {
                                case 50:
                                    // Command 50, a random charge and dash: on tick 2 it picks
                                    // charge 10 or 11; when the charge ended on tick t, it dashes
                                    // on tick t + 1 in the matching animation at 10 per frame.
                                    if (this.actionTimer == 2) {
                                        switch(lastChoice = (byte)PetRenderer.randomBelow(2)) {
                                            case 0:
                                                this.changeState((byte)10);
                                                break;
                                            case 1:
                                                this.changeState((byte)11);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (this.actionTimer == chargeEndTime + 1) {
                                        this.velX = this.applyFacing(10);
                                        switch(lastChoice) {
                                            case 0:
                                                this.changeState((byte)1);
                                                break;
                                            case 1:
                                                this.changeState((byte)9);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // During the dash each effectTable step spawns a projectile
                                    // from the top of the view at posX minus the entry's offset,
                                    // plus 28 on the offset for facing 1 on step 25 and in
                                    // animation 9; step 25 (offset -30) lands at posX + 2 facing 1
                                    // and posX + 30 facing 0. Animation 1 off step 25 uses
                                    // applyFacing instead, 35 further left for facing 1.
                                    if (this.animId == 9 || this.animId == 1) {
                                        for(int i = 0; i < effectTable.length >> 1; ++i) {
                                            if (this.frameStep == effectTable[i << 1]) {
                                                if (this.frameStep == 25) {
                                                    int offset = this.facing == 1 ? effectTable[(i << 1) + 1] + 28 : (int)effectTable[(i << 1) + 1];
                                                    if (this.animId == 9) {
                                                        Projectile.spawnLinked(30, 18, 34, this.posX - offset, Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                                    } else {
                                                        Projectile.spawnLinked(30, 18, 34, this.posX - offset, Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                                    }
                                                } else if (this.animId == 9) {
                                                    int offset = this.facing == 1 ? effectTable[(i << 1) + 1] + 28 : (int)effectTable[(i << 1) + 1];
                                                    if (this.facing == 0) {
                                                        Projectile.spawnLinked(30, 18, 34, this.posX - offset, Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                                    } else {
                                                        Projectile.spawnLinked(30, 18, 34, this.posX - offset, Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                                    }
                                                } else if (this.facing == 0) {
                                                    Projectile.spawnLinked(30, 18, 34, this.posX - this.applyFacing(effectTable[(i << 1) + 1]), Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                                } else {
                                                    Projectile.spawnLinked(30, 18, 34, this.posX - this.applyFacing(effectTable[(i << 1) + 1]) - 35, Actor.game.cameraY, 1, 14, Actor.game.enemyShots, 3, 0);
                                                }
                                            }
                                        }
                                    }

                                    // After the dash starts, reaching x 45 facing 0 or x 299
                                    // facing 1 clamps the boss there and ends the command.
                                    if (chargeEndTime != -1 && this.actionTimer > chargeEndTime + 1) {
                                        if (this.posX < 45 && this.facing == 0) {
                                            this.posX = 45;
                                            this.onAdvance();
                                        }

                                        if (this.posX >= 299 && this.facing == 1) {
                                            this.posX = 299;
                                            this.onAdvance();
                                        }
                                    }
                                    break;
                                // Command 51 turns toward the player and moves on in the same
                                // frame.
                                case 51:
                                    this.turnToward(Actor.game.player.posX);
                                    this.onAdvance();
                                    break;
                                case 53:
                                    // Command 53: on tick 3 a boss right of x 125 attacks with
                                    // state 15, otherwise the command ends at once; otherwise it
                                    // ends once actionTimer passes the 60 set in onAdvance.
                                    switch(this.actionTimer) {
                                        case 3:
                                            if (this.posX > 125) {
                                                this.changeState((byte)15);
                                                break;
                                            }
                                            this.onAdvance();
                                            break;
                                        default:
                                            if (this.actionTimer > this.actionTimerLimit) {
                                                this.onAdvance();
                                            }
                                            break;
                                    }
                                    break;
                                case 54:
                                    if (this.stats[17] == 19) {
                                        switch(this.actionTimer) {
                                            case 3:
                                                // Type 19 attacks (6) when hero.posX is within 30
                                                // on timer 3, or within 40 on any tick. Otherwise it
                                                // moves (13), tracking hero.posX.
                                                if (Math.abs(Actor.game.hero.posX - this.posX) <= 30) {
                                                    this.changeState((byte)6);
                                                    break;
                                                }
                                                this.changeState((byte)13);
                                                break;
                                            default:
                                                break;
                                        }
                                        if (Math.abs(Actor.game.hero.posX - this.posX) <= 40) {
                                            this.changeState((byte)6);
                                        }
                                        this.turnToward(Actor.game.hero.posX);
                                        if (this.actionTimer > this.actionTimerLimit) {
                                            this.onAdvance();
                                        }
                                        break;
                                    }
                                    // Other types start attack 16 on tick 3 and end the command
                                    // after tick 60.
                                    switch(this.actionTimer) {
                                        case 3:
                                            this.changeState((byte)16);
                                            break;
                                        default:
                                            if (this.actionTimer > this.actionTimerLimit) {
                                                this.onAdvance();
                                            }
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch(this.actionId) {
                                case 1:
                                case 3:
                                    // In chase list 1 the enemy faces the player and gives up
                                    // beyond 100 pixels, back to list 3 for constructor spawns or
                                    // 5 for table spawns.
                                    if (this.actionId == 1) {
                                        this.turnToward(Actor.game.player.posX);
                                        if (Math.abs(this.posX - Actor.game.player.posX) >= 100) {
                                            if (this.stats[20] == 1) {
                                                this.setState(3);
                                            } else {
                                                this.setState(5);
                                            }
                                        }
                                    }

                                    // Below its home row it switches to list 5.
                                    if (this.posY > this.stats[1]) {
                                        this.setState(5);
                                    }

                                    // Re-armed by a finished attack, it starts list 6 (or 5) once
                                    // within 10 pixels.
                                    if (this.hitPending && Math.abs(Actor.game.player.posX - this.posX) <= 10) {
                                        if (this.stats[20] == 1) {
                                            this.setState(6);
                                        } else {
                                            this.setState(5);
                                        }
                                    }

                                    // Attacks when the reach box from getHitBox touches the
                                    // visible player; actionId and scriptStep go to stats[2] and
                                    // stats[3] so onAdvance can resume there when list 2 ends.
                                    if (this.getHitBox() != null) {
                                        debugStep = 4;
                                        if (Actor.rectsIntersect(this.getHitBox(), Actor.game.player.getBoxAt(true)) && Actor.game.player.visible) {
                                            this.turnToward(Actor.game.player.posX);
                                            this.hitPending = false;
                                            this.stats[2] = this.actionId;
                                            this.stats[3] = this.scriptStep;
                                            this.setState(2);
                                        }
                                    }
                                    break;
                                case 2:
                                    // Constructor-spawned types 0 and 18 leave the attack for list
                                    // 6 within 50 pixels.
                                    switch(this.stats[17]) {
                                        case 0:
                                        case 18:
                                            if (Math.abs(Actor.game.player.posX - this.posX) <= 50 && this.stats[20] == 1) {
                                                this.setState(6);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    // A re-armed attack ends when the reach box no longer touches
                                    // the player.
                                    if (this.getHitBox() != null) {
                                        debugStep = 5;
                                        if (this.hitPending && !Actor.rectsIntersect(this.getHitBox(), Actor.game.player.getBoxAt(true))) {
                                            if (this.stats[20] == 1) {
                                                this.setState(3);
                                            } else {
                                                this.setState(5);
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    // List 5 turns toward the player only when 30 or more pixels
                                    // away.
                                    if (Math.abs(this.posX - Actor.game.player.posX) >= 30) {
                                        this.turnToward(Actor.game.player.posX);
                                    }
                                    debugStep = 6;
                                    if (this.getHitBox() != null && Actor.rectsIntersect(this.getHitBox(), Actor.game.player.getBoxAt(true)) && Actor.game.player.visible) {
                                        // While overlapping, stats[19] counts up to stats[18] with
                                        // idle between, then the enemy attacks as in the chase
                                        // branch and the count restarts.
                                        if (this.stats[19]++ >= this.stats[18]) {
                                            this.stats[19] = 0;
                                            this.turnToward(Actor.game.player.posX);
                                            this.hitPending = false;
                                            this.stats[2] = this.actionId;
                                            this.stats[3] = this.scriptStep;
                                            this.setState(2);
                                        } else {
                                            this.changeState((byte)0);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                System.out.println(" thinking ex = " + e + " debug = " + debugStep);
            }
        } else if (MainCanvas.currentStage == 1 && this.animId != 0) {
            this.changeState((byte)0);
        }

        // advanceFrame runs even when the frozen-state branch above skipped everything else.
        this.advanceFrame();
        // height is the body height for this animation and mapRows << 4 the map height at 16
        // pixels per tile; with 30 rows an enemy at posY 500 and height 20 is removed, since 480
        // >= 480.
        byte height = ResourceLoader.bodySizes[this.spriteSet][(this.animId << 1) + 1];
        // fell below the bottom of the map
        if (this.posY - height >= Actor.game.mapRows << 4) {
            this.enabled = false;
            if (this.layerKind == 1) {
                --activeCount;
                Actor.game.clearParticles();
            }
        }

        // cooldown counts down once per update and clears the shared lockFlag on reaching 0.
        if (this.cooldown != 0) {
            this.cooldown--;
            if (this.cooldown <= 0) {
                this.cooldown = 0;
                lockFlag = false;
            }
        }
    }

    /**
     * Advances the animation one step and ages popups and the hit timer: each popup's timer counts
     * down from 5 and one step after reaching 0 the slot is freed with its timer reset to 5 and
     * its value to 0.
     */
    public final void advanceFrame() {
        ++this.frameStep;
        for(int i = 0; i < this.popups.length; ++i) {
            if (this.popups[i][0] != 0) {
                if (this.popups[i][3] > 0) {
                    this.popups[i][3]--;
                } else {
                    this.popups[i][0] = 0;
                    this.popups[i][3] = 5;
                    this.popups[i][4] = 0;
                }
            }
        }

        // While idleTimer is positive it only counts down; at 0 or at -1 it resets stats[10] to 3
        // and parks at -1.
        if (this.idleTimer > 0) {
            --this.idleTimer;
            return;
        }
        this.stats[10] = 3;
        this.idleTimer = -1;
    }

    /**
     * Moves along x through tryMove(0) when velX is non-zero; when that returns false,
     * checkFloor(0) snaps nextX against any blocking tile in the leading column.
     */
    private void moveHorizontal() {
        switch(this.layerKind) {
            case 1:
            case 2:
                if (this.velX != 0 && !this.tryMove(0)) {
                    this.checkFloor(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves along y and handles landing, where tryMove(1) returning true while moving down counts
     * as touching ground.
     */
    private void moveVertical() {
        switch(this.layerKind) {
            case 1:
                // A rising boss skips the floor check.
                if (this.velY < 0) {
                    this.tryMove(1);
                    return;
                }

                if (this.velY > 0) {
                    if (this.tryMove(1)) {
                        // Landing from 4, 7 or 12 shakes the screen for spawn 0 and again for
                        // animation 7.
                        switch(this.animId) {
                            case 4:
                            case 7:
                            case 12:
                                if (this.stats[16] == 0) {
                                    Actor.game.setMoveOffset(-1, 1, -1, 5);
                                }

                                if (this.animId == 7) {
                                    Actor.game.setMoveOffset(-1, 1, -1, 5);
                                }

                                // Type 20 with bounce mode stats[8] 0 (from command 7) hops 4
                                // forward and 2 up when landing within 20 of y 288 and counts the
                                // hop, advancing after more than one; a non-zero mode advances at
                                // once. Execution then continues to the checks below.
                                if (this.stats[17] == 20) {
                                    switch(this.stats[8]) {
                                        case 0:
                                            if (Math.abs(288 - this.posY) < 20) {
                                                if (this.facing == 0) {
                                                    this.velX = -4;
                                                    this.velY = -2;
                                                    ++this.bounceCount;
                                                } else {
                                                    this.velX = 4;
                                                    this.velY = -2;
                                                    ++this.bounceCount;
                                                }
                                            }

                                            if (this.bounceCount > 1) {
                                                this.onAdvance();
                                            }
                                            break;
                                        default:
                                            this.onAdvance();
                                            break;
                                    }
                                }

                                // Type 22 follows the same bounce rule and returns here.
                                if (this.stats[17] == 22) {
                                    switch(this.stats[8]) {
                                        case 0:
                                            if (Math.abs(288 - this.posY) < 20) {
                                                if (this.facing == 0) {
                                                    this.velX = -4;
                                                    this.velY = -2;
                                                    ++this.bounceCount;
                                                } else {
                                                    this.velX = 4;
                                                    this.velY = -2;
                                                    ++this.bounceCount;
                                                }
                                            }

                                            if (this.bounceCount > 1) {
                                                this.onAdvance();
                                                return;
                                            }
                                            return;
                                        default:
                                            this.onAdvance();
                                            return;
                                    }
                                }

                                // Every landing that reaches this point ends the command.
                                if (this.stats[17] == 17) {
                                    this.onAdvance();
                                    return;
                                }

                                this.onAdvance();
                                return;
                            default:
                                // Landing in any other animation returns to idle.
                                this.changeState((byte)0);
                                return;
                        }
                    }
                    break;
                }
                // With no vertical speed, checkFloor(1) starts a fall when the ground is gone.
                this.checkFloor(1);
                return;
            case 2:
                // A rising regular enemy also reaches the floor check below.
                if (this.velY < 0) {
                    this.tryMove(1);
                }

                if (this.velY > 0) {
                    // A regular enemy that lands finishes its fall or jump. Landing 35 becomes 22
                    // and sets hitPending, and landing 39 sets landed, which ends command 39.
                    if (this.tryMove(1)) {
                        switch(this.animId) {
                            case 3:
                                this.changeState((byte)0);
                                this.velY = 0;
                                return;
                            case 4:
                                this.onAdvance();
                                return;
                            case 35:
                                if (this.stats[17] == 2 || this.stats[17] == 3 || this.stats[17] == 4) {
                                    Actor.game.setMoveOffset(-1, 1, -1, 5);
                                }

                                this.changeState((byte)22);
                                this.hitPending = true;
                                this.velY = 0;
                                break;
                            case 39:
                                this.landed = true;
                                this.velY = 0;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    // Moving down without ground starts fall state 3 unless already falling,
                    // jumping or knocked back.
                    if (this.animId != 3 && this.animId != 34 && this.animId != 35 && this.animId != 4) {
                        this.changeState((byte)3);
                        return;
                    }
                    break;
                }
                this.checkFloor(1);
                break;
            default:
                break;
        }
    }

    /**
     * Axis 0 pushes nextX out of a blocking tile in the leading edge column; axis 1 starts a fall
     * from standing or walking animations when no ground, platform or holder supports the enemy.
     */
    private void checkFloor(int axis) {
        switch(this.layerKind) {
            case 1:
                if (axis == 0) {
                    // halfWidth combines body width and offset for this animation; anchors 2 and 3
                    // are the right edge for facing 1, anchors 0 and 1 the left edge.
                    int halfWidth = ResourceLoader.bodySizes[this.spriteSet][this.animId << 1] + ResourceLoader.bodyOffsetsX[this.spriteSet][this.animId << 1];
                    int[] top;
                    int[] bottom;
                    if (this.getFacing((byte)0) == 1) {
                        top = this.getAnchor(2);
                        bottom = this.getAnchor(3);
                    } else {
                        top = this.getAnchor(0);
                        bottom = this.getAnchor(1);
                    }

                    // Rows below the top anchor down to the bottom one are checked; facing 1 with
                    // tile column 10 and halfWidth 12 puts nextX at 160 - 12 + 1 = 149, facing 0
                    // at 160 + 16 + 12 - 2 = 186.
                    for(int row = top[1] + 1; row <= bottom[1]; ++row) {
                        if (CharacterActor.isBlocking(Actor.game.getTileAttribute(top[0], row), this)) {
                            if (this.getFacing((byte)0) == 1) {
                                this.nextX = (top[0] << 4) - halfWidth + 1;
                            } else {
                                this.nextX = (top[0] << 4) + 16 + halfWidth - 2;
                            }
                        }
                    }

                    return;
                }

                if (axis == 1) {
                    switch(this.animId) {
                        case 0:
                            // Only an idle boss (0) starts falling, in state 4.
                            if (!this.tryMove(1) && !this.onPlatform && !this.hasHolder()) {
                                this.changeState((byte)4);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                if (axis == 0) {
                    int halfWidth = ResourceLoader.bodySizes[this.spriteSet][this.animId << 1] + ResourceLoader.bodyOffsetsX[this.spriteSet][this.animId << 1];
                    int[] top;
                    int[] bottom;
                    if (this.getFacing((byte)0) == 1) {
                        top = this.getAnchor(2);
                        bottom = this.getAnchor(3);
                    } else {
                        top = this.getAnchor(0);
                        bottom = this.getAnchor(1);
                    }

                    for(int row = top[1] + 1; row <= bottom[1]; ++row) {
                        if (CharacterActor.isBlocking(Actor.game.getTileAttribute(top[0], row), this)) {
                            if (this.getFacing((byte)0) == 1) {
                                this.nextX = (top[0] << 4) - halfWidth + 1;
                            } else {
                                this.nextX = (top[0] << 4) + 16 + halfWidth - 2;
                            }
                        }
                    }

                    return;
                }

                if (axis == 1) {
                    switch(this.animId) {
                        case 0:
                        case 1:
                        case 11:
                        case 30:
                        case 36:
                            // Regular enemies fall into state 3 from idle, walk, hurt, 30 and 36.
                            if (!this.tryMove(1) && !this.onPlatform && !this.hasHolder() && !this.tryMove(1) && !this.onPlatform && !this.hasHolder()) {
                                this.changeState((byte)3);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adjusts screenX for the part about to be drawn, 1 right on even frameSteps and 1 left on odd
     * ones.
     */
    final void prepareDraw() {
        switch(this.layerKind) {
            case 2:
                switch(this.animId) {
                    case 11:
                        // shake while hurt
                        if (this.frameStep % 2 == 0) {
                            ++this.screenX;
                            return;
                        }
                        --this.screenX;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Moves to the next command of the current list and starts it.
     */
    final void onAdvance() {
        switch(this.layerKind) {
            case 1: {
                // Boss lists come from bossCommands[actionId]. When one ends, scriptStep returns
                // to -1; on stages 2, 4, 6, 14, 23, 30, 31 and 32 the list of action stats[21]
                // restarts, elsewhere nothing restarts until another onAdvance or setState.
                this.scriptStep++;
                if (this.scriptStep >= ResourceLoader.bossCommands[this.actionId].length) {
                    this.scriptStep = -1;
                    switch(MainCanvas.currentStage) {
                        case 2:
                        case 4:
                        case 6:
                        case 14:
                        case 23:
                        case 30:
                        case 31:
                        case 32:
                            this.setState(this.stats[21]);
                            break;
                        default:
                            break;
                    }
                    return;
                }

                this.command = ResourceLoader.bossCommands[this.actionId][this.scriptStep];
                // Commands 50, 53 and 54 start timers read by update's decisions; 100 waits
                // command[1] ticks; 101 sets the facing flag; 106 starts a camera pan to
                // (command[1], command[2]) at the given speeds, which isActionDone finishes.
                if (this.command[0] >= 0) {
                    switch(this.command[0]) {
                        case 50:
                            this.actionTimer = 1;
                            this.actionTimerLimit = 100;
                            return;
                        case 51:
                            return;
                        case 53:
                        case 54:
                            this.actionTimer = 1;
                            this.actionTimerLimit = 60;
                            return;
                        case 100:
                            this.actionTimer = 1;
                            this.actionTimerLimit = this.command[1];
                            return;
                        case 101:
                            this.setFlags((byte)0, (byte)this.command[1]);
                            return;
                        case 106:
                            this.targetX = this.command[1];
                            this.targetY = this.command[2];
                            this.scrollSpeedX = this.command[3];
                            this.scrollSpeedY = this.command[4];
                            MainCanvas.cutsceneActive = true;
                            return;
                        default:
                            switch(this.command[0]) {
                                // Movement commands store parameters before the state starts: 1
                                // and 8 are {id, target x, speed, vertical speed} and face the
                                // target; 2 is {id, target x, speed, direction} and keeps facing
                                // for direction -1; 7 is {id, speed, height, layer, bounce mode};
                                // 12 is {id, speed, height} on layer 2; 25 picks the variant.
                                case 1:
                                case 8:
                                    this.stats[6] = this.command[1];
                                    this.stats[4] = this.command[2];
                                    this.stats[5] = this.command[3];
                                    this.turnToward(this.stats[6]);
                                    break;
                                case 2:
                                    this.stats[6] = this.command[1];
                                    this.stats[4] = this.command[2];
                                    this.stats[5] = 0;
                                    this.stats[23] = this.command[3];
                                    if (this.stats[23] != -1) {
                                        this.turnToward(this.stats[6]);
                                    }
                                    break;
                                case 7: {
                                    this.stats[4] = this.command[1];
                                    short jumpHeight = this.command[2];
                                    this.stats[7] = this.command[3];
                                    this.setLayer(this.stats[7]);
                                    this.stats[5] = (short)this.computeJump(this.getLayer(), jumpHeight);
                                    this.velY = this.stats[5];
                                    this.stats[8] = this.command[4];
                                    break;
                                }
                                case 12: {
                                    this.stats[4] = this.command[1];
                                    short jumpHeight = this.command[2];
                                    this.setLayer(2);
                                    this.velY = this.stats[5] = (short)this.computeJump(this.getLayer(), jumpHeight);
                                    break;
                                }
                                case 25:
                                    this.variant = this.command[1];
                                    break;
                                default:
                                    break;
                            }

                            this.changeState((byte)this.command[0]);
                            return;
                    }
                }

                // negative commands start a script
                int scriptId = Math.abs(this.command[0]) - 1;
                // Command -1 loads script 0 and -3 loads script 2, after switching the game to
                // state 5.
                Actor.game.changeState((byte)5);
                Actor.game.loadScript(scriptId);
                return;
            }
            case 2: {
                this.scriptStep++;
                int debugStep = 0;
                try {
                    debugStep = 100;
                    // Action 3 reads from the enemy's own script. Other actions read the
                    // enemyCommands row chosen by stats[22].
                    if (this.actionId != 3 && this.scriptStep >= ResourceLoader.enemyCommands[this.stats[22]][this.actionId].length || this.actionId == 3 && this.scriptStep >= this.script.length) {
                        debugStep = 2;
                        // At a list's end, 0 and 6 go to 3, 3 goes to 0 and 4 to 5; attack list 2
                        // re-arms hitPending and resumes the saved list at stats[3] - 1, since
                        // onAdvance increments first, so saved step 4 is read again; any other
                        // list loops from its start.
                        switch(this.actionId) {
                            case 0:
                                this.setState(3);
                                break;
                            case 2:
                                this.hitPending = true;
                                this.actionId = this.stats[2];
                                this.scriptStep = (short)(this.stats[3] - 1);
                                debugStep = 3;
                                this.onAdvance();
                                break;
                            case 3:
                                this.setState(0);
                                break;
                            case 4:
                                this.setState(5);
                                break;
                            case 6:
                                this.setState(3);
                                break;
                            default:
                                this.scriptStep = -1;
                                debugStep = 4;
                                this.onAdvance();
                                break;
                        }
                        return;
                    }

                    try {
                        debugStep = 10;
                        // Command 39 drops with a timer of command[1], 100 waits, 101 sets facing,
                        // other non-negative ids become states, and negative ids start a script as
                        // for bosses.
                        this.command = this.actionId == 3 ? this.script[this.scriptStep] : ResourceLoader.enemyCommands[this.stats[22]][this.actionId][this.scriptStep];
                        switch(this.command[0]) {
                            case 39:
                                this.actionTimer = 1;
                                this.actionTimerLimit = this.command[1];
                                this.changeState((byte)this.command[0]);
                                break;
                            case 100:
                                this.actionTimer = 1;
                                this.actionTimerLimit = this.command[1];
                                break;
                            case 101:
                                this.setFlags((byte)0, (byte)this.command[1]);
                                break;
                            default:
                                debugStep = 11;
                                if (this.command[0] >= 0) {
                                    this.changeState((byte)this.command[0]);
                                    break;
                                }
                                int scriptId = Math.abs(this.command[0]) - 1;
                                Actor.game.changeState((byte)5);
                                Actor.game.loadScript(scriptId);
                                return;
                        }
                    } catch (Exception e) {
                        System.out.println("  FIND_WAY_DEMO ex " + e + " ap = " + this.scriptStep);
                    }
                    return;
                } catch (Exception e) {
                    System.out.println(" ex1 = " + e + " dp " + this.actionId + " demoType = " + this.stats[22] + "  bug = " + debugStep + " ap = " + this.scriptStep);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the touch damage of attacking animations to the hero. Spawn 6
     * always deals 70.
     */
    private void applyContactDamage() {
        switch(this.layerKind) {
            case 1:
                switch(this.animId) {
                    // Boss attack animations hit with the box from getEnemyAttackBorder for
                    // getProValue(3).
                    case 1:
                    case 4:
                    case 6:
                    case 7:
                    case 9:
                    case 12:
                    case 13:
                    case 16:
                    case 25:
                    case 26:
                        if (this.stats[16] == 6) {
                            Actor.game.hitPlayer(this.getEnemyAttackBorder(), 70);
                            return;
                        }

                        Actor.game.hitPlayer(this.getEnemyAttackBorder(), this.getProValue(3));
                        return;
                    case 15:
                        switch(this.stats[17]) {
                            // Type 17's animation 15 builds 25-by-25 boxes from the attack grid
                            // for actionDuration and this frameStep, one per 25 pixels of the
                            // part's width (width 100 gives 4), each dealing 30. Facing 1 keeps
                            // one x and stacks them by y using jumpSteps and jumpCurve; facing 0
                            // also spreads them 25 apart in x, starting 150 further left.
                            case 17: {
                                byte sequence;
                                if (ResourceLoader.attackGridIds != null && (sequence = ResourceLoader.attackGridIds[this.actionDuration][this.animId]) != -1 && ResourceLoader.attackGrids[this.actionDuration][sequence][this.frameStep] != -1) {
                                    int[] area = new int[4];
                                    byte part = ResourceLoader.attackGrids[this.actionDuration][sequence][this.frameStep];
                                    for(int i = 0; i < ResourceLoader.attackBoxes[this.actionDuration][part][2] / 25; ++i) {
                                        area[0] = this.posX + ResourceLoader.attackBoxes[this.actionDuration][part][0];
                                        area[1] = this.posY + ResourceLoader.attackBoxes[this.actionDuration][part][1] + i * (12 - CharacterActor.jumpSteps[this.frameStep]) + CharacterActor.jumpCurve[this.frameStep];
                                        area[2] = 25;
                                        area[3] = 25;
                                        if (this.getFacing((byte)0) == 0) {
                                            area[0] = this.posX - ResourceLoader.attackBoxes[this.actionDuration][part][0] - area[2] + i * 25 - 150;
                                        }
                                        Actor.game.hitPlayer(area, 30);
                                    }
                                }
                                return;
                            }
                            default:
                                Actor.game.hitPlayer(this.getEnemyAttackBorder(), this.getProValue(3));
                                return;
                        }
                    default:
                        break;
                }
                return;
            case 2:
                // Regular enemies deal damage during animations 4, 8, 13, 31, 32 and 36.
                switch(this.animId) {
                    case 4:
                    case 8:
                    case 13:
                    case 31:
                    case 32:
                    case 36:
                        Actor.game.hitPlayer(this.getEnemyAttackBorder(), this.getProValue(3));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the reach box that lets a regular enemy start its attack, or null for bosses and
     * rows without a box; row {10, -40, 40, 31} at (100, 200) gives (110, 160, 40, 31) facing 1
     * and (50, 160, 40, 31) facing 0.
     */
    final int[] getHitBox() {
        if (this.layerKind == 1) {
            return null;
        }
        int[] box = new int[4];
        if (hitBoxes[this.stats[22]] != null) {
            box[0] = this.posX + hitBoxes[this.stats[22]][0];
            box[1] = this.posY + hitBoxes[this.stats[22]][1];
            box[2] = hitBoxes[this.stats[22]][2];
            box[3] = hitBoxes[this.stats[22]][3];
            if (this.getFacing((byte)0) == 0) {
                box[0] = this.posX - hitBoxes[this.stats[22]][0] - box[2];
            }

            return box;
        }
        return null;
    }

    /**
     * Draws every part of the current frame, mirrored by the facing.
     */
    final void paintFrames(Graphics graphics) {
        short[] parts = ResourceLoader.enemyParts[this.spriteSet][this.frameId];
        int camX = Actor.game.cameraX;
        int camY = Actor.game.cameraY;

        // Each drawn part takes four shorts: {image index with sign, region id with sign, x, y}.
        // The two signs feed Actor.quadrant, and region id minus 1 picks four actorRegions values.
        for(int i = 0; i < parts.length / 4; ++i) {
            int base = i << 2;
            int region = (Math.abs(parts[base + 1]) - 1) << 2;

            for(int k = 0; k < 4; ++k) {
                this.frameBuf[k] = ResourceLoader.actorRegions[this.spriteSet][region + k];
            }

            // Facing 1 places the part at its x offset; otherwise the offset and the region width
            // are subtracted so the part mirrors around posX; both are camera-relative.
            this.screenX = this.getFacing((byte)0) == 1 ? this.posX + parts[base + 2] - camX : this.posX - parts[base + 2] - this.frameBuf[2] - camX;
            this.screenY = this.posY + parts[base + 3] - camY;
            byte transform = Actor.quadrant(parts[base], parts[base + 1]);
            Math.abs(parts[base]);
            Image image = Actor.game.backgroundImages[Math.abs(parts[base])];
            // Called per part, after screenX is set, so the shift applies to each part.
            this.prepareDraw();
            if (this.getFacing((byte)0) == 1) {
                PetRenderer.drawPart(graphics, this.frameBuf, this.screenX, this.screenY, transform, image);
            } else {
                PetRenderer.drawPartMirrored(graphics, this.frameBuf, this.screenX, this.screenY, transform, image);
            }
        }
    }

    /**
     * Draws the body, then, except on stage 31, each active popup at its stored screen position;
     * its y is base + timer × (timer - 1), so timer 5 draws 20 below the base, 3 draws 6 below and
     * 1 or 0 at it. The digit width is the hudImages[8] width divided by 10.
     */
    public final void draw(Graphics graphics) {
        this.paintFrames(graphics);
        if (MainCanvas.currentStage != 31) {
            for(int i = 0; i < this.popups.length; ++i) {
                if (this.popups[i][0] != 0) {
                    PetRenderer.drawNumber(graphics, Actor.game.hudImages[8], this.popups[i][1], this.popups[i][2] + this.popups[i][3] * (this.popups[i][3] - 1), PetRenderer.getImageWidth(Actor.game.hudImages[8]) / 10, PetRenderer.getImageHeight(Actor.game.hudImages[8]), this.popups[i][4], 17);
                }
            }
        }
    }

    /**
     * Tells whether the current command has finished, and may snap position or restart the
     * command's state while checking.
     */
    final boolean isActionDone() {
        switch(this.layerKind) {
            case 1:
                switch(this.command[0]) {
                    case 1:
                        // Command 1 ends when the boss reaches or passes stats[6] in its facing:
                        // on stage 31 for any type, on stage 32 only facing 1, elsewhere only for
                        // types other than 17 to 20 and 22; posX then snaps to the target and the
                        // boss idles.
                        if (MainCanvas.currentStage == 31 && (this.getFacing((byte)0) == 1 && this.posX >= this.stats[6] || this.getFacing((byte)0) == 0 && this.posX <= this.stats[6])) {
                            this.posX = this.stats[6];
                            this.changeState((byte)0);
                            return true;
                        }

                        if (MainCanvas.currentStage == 32 && this.getFacing((byte)0) == 1 && this.posX >= this.stats[6]) {
                            this.posX = this.stats[6];
                            this.changeState((byte)0);
                            return true;
                        }

                        if (this.stats[17] != 17 && this.stats[17] != 18 && this.stats[17] != 19 && this.stats[17] != 20 && this.stats[17] != 22 && (this.getFacing((byte)0) == 1 && this.posX >= this.stats[6] || this.getFacing((byte)0) == 0 && this.posX <= this.stats[6])) {
                            this.posX = this.stats[6];
                            this.changeState((byte)0);
                            return true;
                        }
                        break;
                    case 2:
                        // Command 2 with direction -1 moves against the facing, so the pass test
                        // is mirrored.
                        switch(this.stats[23]) {
                            case -1:
                                if (this.getFacing((byte)0) == 0 && this.posX >= this.stats[6] || this.getFacing((byte)0) == 1 && this.posX <= this.stats[6]) {
                                    this.posX = this.stats[6];
                                    this.changeState((byte)0);
                                    return true;
                                }
                                break;
                            default:
                                if (this.getFacing((byte)0) == 1 && this.posX >= this.stats[6] || this.getFacing((byte)0) == 0 && this.posX <= this.stats[6]) {
                                    this.posX = this.stats[6];
                                    this.changeState((byte)0);
                                    return true;
                                }
                                break;
                        }
                        break;
                    case 4:
                        // Falling ends once moving down with the foot anchor's tile or the one
                        // above walkable, or with a platform or holder.
                        if (this.velY >= 0) {
                            int[] foot = this.getAnchor(5);
                            int fromRow = foot[1] - 1;
                            int toRow = foot[1];
                            int column = foot[0];
                            for(int row = fromRow; row <= toRow; ++row) {
                                if (CharacterActor.isWalkable(Actor.game.getTileAttribute(column, row), this.velY) || this.onPlatform || this.hasHolder()) {
                                    return true;
                                }
                            }
                        }
                        break;
                    case 7:
                        // Command 7 ends here only for type 19 on stage 31 at y 480 or more;
                        // otherwise it falls into 12 and never reports done, since landing in
                        // moveVertical advances it.
                        if (MainCanvas.currentStage == 31 && this.stats[17] == 19 && this.posY >= 480) {
                            return true;
                        }
                    case 12:
                        return false;
                    // Charge animations report nothing here; update records their end instead.
                    case 10:
                    case 11:
                        break;
                    // Decision commands are ended by update through onAdvance.
                    case 50:
                    case 51:
                    case 53:
                    case 54:
                        return false;
                    case 100:
                        if (this.actionTimer > this.actionTimerLimit) {
                            return true;
                        }
                        break;
                    case 106:
                        // Done when the camera sits on the target; from originX 100 toward 200,
                        // cameraX 210 gives (100 - 200) × (210 - 200) = -1000, so the test below
                        // snaps cameraX to 200.
                        if (this.targetX == Actor.game.cameraX && this.targetY == Actor.game.cameraY) {
                            return true;
                        }

                        // A negative product means the previous and the current camera position
                        // sit on opposite sides of the target, so the camera is snapped to the
                        // target and the pan ends.
                        if (this.targetX != -1 && (Actor.game.originX - this.targetX) * (Actor.game.cameraX - this.targetX) <= 0) {
                            Actor.game.cameraX = this.targetX;
                            this.targetX = -1;
                            this.targetY = -1;
                            return true;
                        }

                        if (this.targetY != -1 && (Actor.game.originY - this.targetY) * (Actor.game.cameraY - this.targetY) <= 0) {
                            Actor.game.cameraY = this.targetY;
                            this.targetX = -1;
                            this.targetY = -1;
                            return true;
                        }
                        break;
                    default:
                        // Any other command ends on its animation's last frame.
                        if (this.frameStep >= this.frameSequence.length - 1) {
                            return true;
                        }
                        break;
                }

                // If the boss was put back to idle 0 during a command other than 0, 100 or 101,
                // the command's state is restarted.
                if (this.animId == 0 && this.animId != this.command[0] && this.command[0] != 100 && this.command[0] != 101) {
                    this.changeState((byte)this.command[0]);
                }
                break;
            case 2:
                // Regular commands do not finish while wait animation 38 plays.
                if (this.animId != 38) {
                    switch(this.command[0]) {
                        case 1: {
                            // Command 1 {1, destination x} turns toward the target, starts walking
                            // from idle and ends on reaching it.
                            short destX = this.command[1];
                            if (this.posX == destX) {
                                this.changeState((byte)0);
                                return true;
                            }

                            if (this.prevX <= destX && this.getFacing((byte)0) == 0) {
                                this.setFlags((byte)0, (byte)1);
                            } else if (this.prevX >= destX && this.getFacing((byte)0) == 1) {
                                this.setFlags((byte)0, (byte)0);
                            }

                            this.velX = this.applyFacing(this.velX);
                            if (this.animId == 0) {
                                this.changeState((byte)1);
                            }

                            // walked past the target this frame
                            if ((this.prevX - destX) * (this.posX - destX) < 0) {
                                // With prevX 95, posX 105 and destX 100 the product is -25, so
                                // posX snaps to 100.
                                this.posX = this.command[1];
                                this.changeState((byte)0);
                                return true;
                            }
                            break;
                        }
                        case 39:
                            if (this.landed) {
                                return true;
                            }
                            return false;
                        case 100:
                            if (this.actionTimer > this.actionTimerLimit) {
                                return true;
                            }
                            break;
                        default:
                            if (this.frameStep >= this.frameSequence.length - 1) {
                                return true;
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Starts list st from its first command; regular enemies are first reset to idle 0.
     */
    private void setState(int st) {
        switch(this.layerKind) {
            case 1:
                this.scriptStep = -1;
                this.actionId = (short)st;
                this.onAdvance();
                return;
            case 2:
                this.scriptStep = -1;
                this.actionId = (short)st;
                this.changeState((byte)0);
                this.onAdvance();
                break;
            default:
                break;
        }
    }

    /**
     * Applies damage of a kind: positive damage may add to the player's property 1 and staggers
     * regular enemies, a popup shows it except for kind 2 on regular enemies, and HP at 0 or
     * below, or any call on stage 31, clears popups and starts defeat 14. rewardCount grows on
     * every call, even with zero damage.
     */
    public final void takeDamage(int damage, int kind) {
        if (damage > 0) {
            // Kind 1 with the player's actionType 0 and animId other than 13 adds 6 to player
            // property 1.
            if (kind == 1 && Actor.game.player.animId != 13) {
                switch(Actor.game.player.actionType) {
                    case 0:
                        Actor.game.player.changeProperty(1, 6);
                        break;
                    default:
                        break;
                }
            }

            switch(this.layerKind) {
                case 2:
                    this.changeState((byte)11);
                    break;
                default:
                    break;
            }
        }

        if (kind != 2 || this.layerKind == 1) {
            // The first free popup slot takes the value, stored in screen coordinates 70 above the
            // enemy.
            int freeSlot = -1;
            for(int i = 0; i < this.popups.length; ++i) {
                if (this.popups[i][0] == 0) {
                    freeSlot = i;
                    break;
                }
            }

            this.popupIndex = freeSlot;
            this.popups[this.popupIndex][0] = 1;
            this.popups[this.popupIndex][1] = this.posX - Actor.game.cameraX;
            this.popups[this.popupIndex][2] = this.posY - Actor.game.cameraY - 70;
            this.popups[this.popupIndex][3] = 5;
            this.stats[9] = (short)damage;
            this.popups[this.popupIndex][4] = this.stats[9];
        }

        if (this.changeProperty(0, -damage) <= 0 || MainCanvas.currentStage == 31) {
            for(int i = 0; i < this.popups.length; ++i) {
                for(int k = 0; k < this.popups[i].length; ++k) {
                    this.popups[i][k] = 0;
                }
            }

            switch(this.layerKind) {
                case 1:
                    this.changeState((byte)14);
                    break;
                case 2:
                    this.changeState((byte)14);
                    break;
                default:
                    break;
            }
        }

        ++Actor.game.rewardCount;
    }

    /**
     * A boss in action 16 at frameStep 6 sends the player to state 57 on action type 5; every
     * other case is ignored.
     */
    final void onAction(int actionType) {
        switch(this.layerKind) {
            case 1:
                switch(this.actionId) {
                    case 16:
                        switch(actionType) {
                            case 5:
                                switch(this.frameStep) {
                                    case 6:
                                        Actor.game.player.changeState((byte)57);
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }
}
