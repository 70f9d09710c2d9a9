/*
 * Runs the player character frame by frame. update() first ends a finished animation by choosing
 * the next state, then plays per-frame effects and resolves contact with npcs, drops, platforms,
 * hotspots, hazards and save points. It then applies gravity and tile collision and ticks timers
 * and skill-slot charge. Key presses reach onKeyDown and handleInput, which pick states through
 * changeState; changeState sets velocity and loads the target animation's frames. Cutscenes feed
 * commands through onAdvance, while isActionDone is polled to tell when the current command has
 * finished. Combo flags, counters and slot charge live in static fields, so handleInput, update
 * and changeState all read and write the same values, and the constructor re-initialises some of
 * them.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled actor: reads keys in onKeyDown/handleInput, advances one animation step per
 * update(), and plays scripted cutscene steps through onAdvance/isActionDone. Many fields are
 * static, so their values are shared by every Hero instance and survive a new instance being
 * built.
 */
public final class Hero extends CharacterActor {

    /**
     * The hotspot the hero stands on and is registered with through setListener. update sets it
     * when the hero's box meets a hotspot at or above its posY, and drops it, unregistering, once
     * the boxes stop overlapping. isHolding reports whether it is set, which also blocks the fall
     * check in scanTiles.
     */
    private PathActor heldItem = null;
    /**
     * Companion created in the constructor. handleDeath hides it with the hero, restartLevel
     * repositions it through placePet when it is engaged, and update clears its attackFlags[0] on
     * every frame.
     */
    Monster pet;
    /**
     * Second companion, handled only by the cutscene frame hooks in onAction: cutscene 7
     * initialises it once, and frames of cutscenes 6 and 7 hide it.
     */
    Monster extraPet = new Monster();

    /**
     * Countdown shared by the punch and kick ready flags. handleInput takes the chain shortcut
     * only while it is above 0, and the tail of handleInput decrements it once per set flag,
     * resetting it to 20 when it goes negative.
     */
    private byte chainTimer = 20;
    /**
     * Air attacks made since the last reset. handleInput refuses another air attack (state 21)
     * once this reaches maxAirJumps, so with 3 a fourth press in the same airtime does nothing.
     * changeState 0 and 12 set it back to 0.
     */
    private byte airJumpsUsed= 0;
    private byte maxAirJumps = 3;
    /**
     * Zero means idle. Dropping through a floor tile with attribute 5 sets it to 1, and
     * handleInput counts it up from there.
     */
    static int dropThroughTimer = 0;
    /**
     * Chooses where animation 24 goes when it ends: 0 to state 5, 1 to state 4, 2 to state 12.
     * Direction keys set 1, and landing on a moveType 1 item sets 2.
     */
    private byte swingType;
    /**
     * Remaining frozen calls for stepFrame while blocked is set; it is refilled to 1 each time a
     * freeze ends.
     */
    private byte pauseFrames = 1;
    /**
     * Set when the attack key arrives during a chain animation. When that animation finishes,
     * update consumes it to enter the next chain step instead of returning to idle.
     */
    private static boolean attackPressed = false;
    /**
     * When true, onKeyDown and handleInput return at once, and update skips every contact, pickup,
     * damage, trap and exit check, although physics and timers keep running. restartLevel clears
     * it.
     */
    static boolean inputLocked = false;
    /**
     * Ready flags raised by changeState for states 8, 9, 10 and 52. handleInput reads them in idle
     * or while walking to jump straight to the following chain state (9, 10, 52 or 53) while
     * chainTimer is positive.
     */
    private static boolean punchReady = false;
    private static boolean kickReady = false;
    private static boolean uppercutReady = false;
    private static boolean sweepReady = false;
    /**
     * Command row stored by script opcode 108. isActionDone ends that command when
     * MainCanvas.lastKey matches element 1, then clears lastKey and sets this back to null.
     */
    static short []activeScript;
    /**
     * Set to 74 by the constructor.
     */
    static short hpBarWidth;
    /**
     * Indexes 0 and 1 cap counters 5 and 6 while idle; index 5 is the invincibility length that
     * update compares against.
     */
    private static short []actionLimits = {4,4,3,6,20,30,200};
    static final short []scoreLevels = {0, 200, 500, 1400, 2500, 3700, 5000, 6500, 8000, 9999};
    /**
     * Shared counters. Index 0 counts entries into state 5 and is zeroed by idle and by landing on
     * a moveType 1 item. Index 3 is zeroed on restart, index 4 counts down once per update and
     * stops at 0, and indexes 5 and 6 cycle while idle.
     */
    private static short []counters = new short[7];
    /**
     * Base attack per weapon index, used by getAttackPower. The constructor replaces it with a
     * fresh array of the same values, so changes made to it elsewhere do not survive a new Hero.
     * Index 1 also powers the animation 58 projectile.
     */
    static byte []weaponAttack = {5,20,30};
    static short []weaponCostFactors = {100, 200, 300};

    static short []petCostFactors = {30, 30, 30};
    /**
     * Both level tables are set to 1 for every entry by the constructor.
     */
    static byte []weaponLevels = new byte[3];
    static byte []petLevels = new byte[3];


    /**
     * Slot charge state, one entry per skill slot 0..4. On each update, a slot in state 1 advances
     * its tick counter; when the counter's old value reaches tickIntervals, the slot gains one
     * stack and the counter restarts. Because the test reads the value before incrementing, an
     * interval of 10 yields one stack every 11 updates, and an interval of 1 yields one every 2.
     */
    static short [] tickCounters = new short[5];
    private static short []tickIntervals = {10, 20, 10, 8, 1};
    /**
     * Slot state: 1 while charging, 2 once the stack hits its cap. handleInput needs 2 to fire a
     * special, and resetSlot returns the slot to 1 with an empty stack.
     */
    static byte []slotStates = new byte[5];
    static byte []stacks = new byte[5];
    /**
     * Base stack cap. Each slot's real cap is this value minus its getTuning value.
     */
    static byte maxStack = 20;

    /**
     * Set when a drop grants reward kind 12, 13 or 14.
     */
    static boolean bonusFlag;
    static int []offsetTable = {-2,-52,21,52};
    /**
     * Launch state for script opcodes 11 and 35. Opcode 11 seeds launchSpeed from computeJump.
     * isActionDone adds getLayer() to it on each poll and moves the hero sideways by launchDrift
     * against its facing until the hero lands at posY 448 or below.
     */
    private static int launchSpeed = 0;
    private static int launchDrift = 0;

    /**
     * Set once the hero is carried by a trap ride in update.
     */
    static boolean hasPickedUp;
    static int saveNoticeTimer;


    /**
     * Counts air-state calls in which a jump or direction key is held. At 2 it sets quickReady and
     * restarts, and a call with none of those keys held sets it back to 0.
     */
    private int inputStreak;

    /**
     * While set, animations 4 and 5 fall with gravity 2 instead of 3. changeState 0 clears it.
     */
    private boolean quickReady;

    /**
     * firstPress starts true. The first press of a special key whose slot is locked zeroes
     * idleCounter and clears firstPress, so later locked presses change neither.
     */
    static boolean firstPress=true;
    static int idleCounter;

    /**
     * Half-width of the shadow drawn while the hero is above the top of the world.
     */
    private int shadowHalfWidth;

    /**
     * Ground Y recorded whenever update snaps the hero to groundY; draw places the shadow here.
     */
    static int lastGroundY;

    /**
     * Counts updates toward the next health regeneration tick.
     */
    private int regenTimer = 0;

    /**
     * Raised by 10 for each reward of kind 12, 13 or 14.
     */
    int points;

    /**
     * 0 while hits can land. Otherwise it counts up each update until it reaches actionLimits[5],
     * then returns to 0.
     */
    int invincibleFrames;

    /**
     * Counts consecutive calls with left or right held in animation 12, stopping at 4. Releasing
     * the keys or making an air attack resets it.
     */
    private int runFrames;

    static byte skillPoints = 0;


    /**
     * Every PROPERTY_TABLE slot gets a new BoundedValue before resetProperties is called. Weapon
     * and pet levels start at 1 for each entry, every slot starts charging, and weaponAttack gets
     * a fresh array. tickCounters and stacks keep whatever values they already hold.
     */
    public Hero() {
        this.layerKind = 0;
        this.actionType = 0;
        this.points = 0;
        hpBarWidth = 74;
        for (int i = 0; i < PROPERTY_TABLE.length; i++) {
            this.properties[i] = new BoundedValue();
        }
        resetProperties();
        weaponAttack = new byte[]{5,20,30};

        for (int i = 0; i < weaponLevels.length; i++) {
            weaponLevels[i] = 1;
        }
        for (int i = 0; i < petLevels.length; i++) {
            petLevels[i] = 1;
        }
        for (int i = 0; i < slotStates.length; i++) {
            slotStates[i] = 1;
        }
        pet = new Monster();
    }

    /**
     * Per-frame driver. Finishing an animation comes first, so the rest of the frame runs on the
     * new state. frameStep is advanced only at the end by stepFrame, so the end-of-animation check
     * sees the overrun one update after the last frame was shown. Physics and collision run only
     * when uiState is 9.
     */
    public final void update() {
        // A frameStep past the sequence means the animation has ended: it goes back to 0, and the
        // switch below picks the next state. The attack chain runs 8, 9, 10, 52, 53 when
        // attackPressed was set during the animation, with each step consuming the flag; without
        // it the chain returns to idle. Animations 8 and 9 only move on for actionType 0 or 18.
        if (this.frameStep >= this.frameSequence.length) {
            this.frameStep = 0;
            switch (this.animId) {
                case 8:
                    switch (this.actionType) {
                        case 0:
                        case 18:
                            if (attackPressed) {
                                this.changeState((byte) 9);
                                attackPressed = false;
                                break;
                            }
                            this.changeState((byte) 0);
                            break;
                    }
                    break;
                case 9:
                    switch (this.actionType) {
                        case 0:
                        case 18:
                            if (attackPressed) {
                                this.changeState((byte) 10);
                                attackPressed = false;
                                break;
                            }
                            this.changeState((byte) 0);
                            break;
                    }
                    break;
                case 10:
                    if (attackPressed) {
                        this.changeState((byte) 52);
                        attackPressed = false;
                        break;
                    }
                    this.changeState((byte) 0);
                    break;
                case 11:
                    if (this.actionType == 18) {
                        this.changeState((byte) 0);
                    }
                    break;
                case 13:
                // Specials end in idle and clear displayModes[1], which changeState sets to 1 when
                // they start.
                case 18:
                case 54:
                case 55:
                case 58:
                    this.changeState((byte) 0);
                    Actor.game.displayModes[1] = 0;
                    break;
                // With actionType 18, animation 14 goes on to 22, and the end of 22 calls
                // handleDeath.
                case 14:
                    if (this.actionType == 18) {
                        this.changeState((byte) 22);
                    }
                    break;
                // Animation 16 chains into 9 on a queued press, otherwise it returns to crouch
                // state 2.
                case 16:
                    if (attackPressed) {
                        this.changeState((byte) 9);
                        attackPressed = false;
                        break;
                    }
                    this.changeState((byte) 2);
                    break;
                case 21:
                    this.changeState((byte) 3);
                    break;
                case 22:
                    this.handleDeath();
                    break;
                case 23:
                case 40:
                    this.changeState((byte) 0);
                    break;
                // Ends in the state chosen by swingType; any other value lets the animation replay
                // from frame 0.
                case 24:
                    switch (this.swingType) {
                        case 0:
                            this.changeState((byte) 5);
                            break;
                        case 1:
                            this.changeState((byte) 4);
                            break;
                        case 2:
                            this.changeState((byte) 12);
                            break;
                    }
                    break;
                case 41:
                    this.changeState((byte) 2);
                    break;
                case 50:
                    this.changeState((byte) 0);
                    break;
                case 52:
                    if (attackPressed) {
                        this.changeState((byte) 53);
                        attackPressed = false;
                        break;
                    }
                    this.changeState((byte) 0);
                    break;
                case 53:
                    this.changeState((byte) 0);
                    break;
            }
        }
        // Read after the wrap above, so frameStep is within the sequence that is now current.
        this.frameId = this.frameSequence[this.frameStep];
        switch (this.animId) {
            // Idle winds counters 5 and 6 back to 0. A non-zero value rises by one per idle frame
            // and becomes 0 once it is at or above its limit. With limit 4, a counter at 2 goes 3,
            // 4, then 0; a counter already at 0 stays there.
            case 0:
                if (counters[5] != 0) {
                    counters[5] = counters[5] >= actionLimits[0] ? 0 : (short) (counters[5] + 1);
                }
                if (counters[6] != 0) {
                    counters[6] = counters[6] >= actionLimits[1] ? 0 : (short) (counters[6] + 1);
                }
                break;
            case 8:
            case 9:
            case 10:
            case 16:
            case 21:
            case 52:
            case 53:
                // Normal attack frames strike only for actionType 0; other action types play the
                // animation without a hitbox.
                switch (this.actionType) {
                    case 0:
                        this.pushHitboxAll();
                        break;
                }
                break;
            // Animation 13 hits on every frame and also runs playSpecialEffects. As a result,
            // frame 2 calls setMoveOffset from both places, and frames 10 and 15 each set
            // displayModes[1] to 2.
            case 13: {
                this.pushHitboxAll();
                this.playSpecialEffects();
                switch (this.frameStep) {
                    case 2:
                        Actor.game.setMoveOffset(-1, 0, -1, 7);
                        break;
                    case 15:
                        Actor.game.displayModes[1] = 2;
                        break;
                }
                // The last frame of 13 restores the display modes and sets a full fade alpha.
                if (this.frameStep >= this.frameSequence.length - 1) {
                    Actor.game.displayModes[1] = 0;
                    Actor.game.displayModes[0] = 1;
                    PetRenderer.fadeAlpha = 255;
                }
                // sparks cycle through the offset pairs every 16 frames
                if (this.frameStep >= 16 && this.frameStep % 16 < PetRenderer.coordPairs.length / 2) {
                    // Example: at frameStep 17 the index is 1, so the spark uses coordPairs[2] and
                    // coordPairs[3] shifted by the camera. Frames whose remainder is at or past
                    // half the table length spawn nothing.
                    Missile.spawn(PetRenderer.coordPairs[this.frameStep % 16 << 1] + Actor.game.cameraX, PetRenderer.coordPairs[(this.frameStep % 16 << 1) + 1] + Actor.game.cameraY, 1, 2, 0, 0, 0, 25);
                }
                break;
            }
            case 18: {
                this.pushHitboxAll();
                switch (this.frameStep) {
                    case 2:
                        Actor.game.setMoveOffset(-1, 0, -1, 7);
                        break;
                    case 18:
                        Actor.game.displayModes[1] = 2;
                        break;
                }
                // Fires four frames before the end of the animation, matching playSpecialEffects, rather
                // than on the last frame as animation 13 does.
                if (this.frameStep == this.frameSequence.length - 4) {
                    Actor.game.displayModes[1] = 0;
                    Actor.game.displayModes[0] = 1;
                    PetRenderer.fadeAlpha = 255;
                }
                break;
            }
            // Animation 54 hits every frame and calls setMoveOffset at frame 21. It also shares
            // the frame 2, frame 10 and length-minus-4 steps of playSpecialEffects.
            case 54:
                this.pushHitboxAll();
                switch (this.frameStep) {
                    case 21:
                        Actor.game.setMoveOffset(-1, 0, -1, 7);
                        break;
                }
                this.playSpecialEffects();
                break;
            // Animation 55 launches three linked projectiles at frames 62, 70 and 77. Each starts
            // 20 pixels ahead of the hero in its facing direction and 10 above it, with power 90
            // plus property 17. PetRenderer.active stays on from frame 38 until the last shot.
            case 55: {
                int offset = this.facing == 1 ? 20 : -20;
                switch (this.frameStep) {
                    case 38:
                        PetRenderer.active = true;
                        PetRenderer.dirty = true;
                        break;
                    case 62:
                        Projectile.spawnLinked(0, this.applyFacing(17), 90 + this.properties[17].value, this.posX + offset, this.posY - 10, 3, 2, Actor.game.bullets, 0, this.facing);
                        break;
                    case 70:
                        Projectile.spawnLinked(0, this.applyFacing(17), 90 + this.properties[17].value, this.posX + offset, this.posY - 10, 3, 2, Actor.game.bullets, 0, this.facing);
                        break;
                    case 77:
                        PetRenderer.active = false;
                        Projectile.spawnLinked(0, this.applyFacing(17), 90 + this.properties[17].value, this.posX + offset, this.posY - 10, 3, 2, Actor.game.bullets, 0, this.facing);
                        break;
                }
                break;
            }
            // Animation 58 fires one projectile at frame 8 from the same spawn point as animation
            // 55. Its power is property 17 plus weaponAttack[1], which is 20 by default.
            case 58: {
                int offset = this.facing == 1 ? 20 : -20;
                switch (this.frameStep) {
                    case 8:
                        Projectile.spawnLinked(0, this.applyFacing(23), this.properties[17].value + weaponAttack[1], this.posX + offset, this.posY - 10, 3, 2, Actor.game.bullets, 0, this.facing);
                        break;
                }
                break;
            }
            // On stage 4, animation 59 follows a scripted path by frame. Frames 0 to 12 drop
            // straight at 10, 13 to 17 move left at 15 while rising by 5, 18 to 29 drift left at 4
            // while falling at 10, and later frames drift right at 2 while falling. Frames 13 to
            // 29 also call setMoveOffset.
            case 59:
                if (MainCanvas.currentStage == 4) {
                    if (this.frameStep < 13) {
                        this.velX = 0;
                        this.velY = 10;
                    } else if (this.frameStep < 18) {
                        Actor.game.setMoveOffset(-1, 3, -1, 11);
                        this.velX = -15;
                        this.velY = -5;
                    } else if (this.frameStep < 30) {
                        Actor.game.setMoveOffset(-1, 3, -1, 11);
                        this.velX = -4;
                        this.velY = 10;
                    } else {
                        this.velX = 2;
                        this.velY = 10;
                    }
                }
                break;
        }

        // The move is first proposed in nextX and nextY. Grounding, platform landing and tile
        // collision below may rewrite them before they are copied into posX and posY. prevX keeps
        // the pre-move X for the crossing test in isActionDone.
        this.nextX = this.posX + this.velX;
        this.nextY = this.posY + this.velY;
        this.prevX = this.posX;
        if (this.pet.attackFlags[0]) {
            this.pet.attackFlags[0] = false;
        }
        // When grounded and not moving upward, snap onto groundY, except during animation 4, which
        // would otherwise lose its upward launch on the frame it starts. The falling and jumping
        // animations also land to idle here.
        if (this.findPlatform() == 0) {
            if ((this.animId == 3 || this.animId == 15 || this.animId == 4 || this.animId == 5) && this.velY >= 0) {
                this.changeState((byte) 0);
            }
            if (this.animId != 4 && this.velY >= 0) {
                this.nextY = this.groundY;
                lastGroundY = this.nextY;
            }
        } else {
            // Off the ground, the hero drops its platform index and flag.
            this.platformIndex = -1;
            this.onPlatform = false;
        }

        // Contact checks are skipped in animations 14 and 22 and while inputLocked is set.
        if (this.animId != 14 && this.animId != 22 && !inputLocked) {
            // talking range of the npcs
            if (Actor.game.npcs != null && MainCanvas.currentStage != 1) {
                // Every npc gets an event each frame. It is 35 when the hero's box meets the npc
                // box widened by 10 on each side and extended 10 downward, and 36 otherwise,
                // including for disabled npcs. Stage 1 sends neither.
                for (int i = 0; i < Actor.game.npcs.length; i++) {
                    if (Actor.game.npcs[i].enabled) {
                        int[] box = this.getBoxAt(true);
                        int[] other = Actor.game.npcs[i].getBoxAt(false);
                        if (Actor.rectsIntersect(box, new int[]{other[0] - 10, other[1], other[2] + 20, other[3] + 10})) {
                            EventScheduler.enqueue(35, i, 0);
                            continue;
                        }
                    }
                    EventScheduler.enqueue(36, i, 0);
                }
            }

            if (Actor.game.stageDrops != null) {
                for (int i = 0; i < Actor.game.stageDrops.length; i++) {
                    // Pickups with state[1] == 3 are never collected by contact.
                    if (Actor.game.stageDrops[i].inUse && Actor.rectsIntersect(this.getBoxAt(false), Actor.game.stageDrops[i].getBox()) && Actor.game.stageDrops != null && Actor.game.stageDrops[i].state[1] != 3) {
                        // Boss.rewards rows hold (kind, amount) pairs followed by three entries
                        // this loop does not read. A row of 7 gives count 4 and two pairs; a row
                        // of 8 gives count 5, and the shift still yields two pairs.
                        short[] effects = Boss.rewards[Actor.game.stageDrops[i].state[2]];
                        int count = effects.length - 3;
                        for (int j = 0; j < count >> 1; j++) {
                            // Kind 0 sends event 27 with the current property 0 value and the
                            // amount. Kind 15 sends event 30 with the drop index. Kind 16 sends
                            // event 28, then carries on into the default and also sends event 32.
                            // Kind 6 and any unlisted kind send event 32 with the kind and amount.
                            switch (effects[j << 1]) {
                                case 0:
                                    EventScheduler.enqueue(27, this.properties[0].value, effects[(j << 1) + 1]);
                                    break;
                                case 6:
                                    EventScheduler.enqueue(32, effects[j << 1], effects[(j << 1) + 1]);
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                    bonusFlag = true;
                                    this.points += 10;
                                    MainCanvas.blinkCounter = 0;
                                    MainCanvas.floatOffset = 0;
                                    break;
                                case 15:
                                    EventScheduler.enqueue(30, i, 0);
                                    break;
                                case 16:
                                    EventScheduler.enqueue(28, 0, 0);
                                default:
                                    EventScheduler.enqueue(32, effects[j << 1], effects[(j << 1) + 1]);
                                    break;
                            }
                        }
                        // Event 29 follows for the drop after its effects, once per frame of
                        // contact while the drop stays inUse.
                        EventScheduler.enqueue(29, i, 0);
                    }
                }
            }

            // Battle areas trigger only in game states 0 and 4.
            if (Actor.game.gameState == 0 || Actor.game.gameState == 4) {
                int[] box = this.getBoxAt(true);
                byte trigger = -1;
                // battleAreas rows are {stage, x, y, w, h}. The first match on the current stage
                // wins.
                for (int i = 0; i < ResourceLoader.battleAreas.length; i++) {
                    if (ResourceLoader.battleAreas[i][0] == MainCanvas.currentStage && Actor.rectsIntersect(box, new int[]{ResourceLoader.battleAreas[i][1], ResourceLoader.battleAreas[i][2], ResourceLoader.battleAreas[i][3], ResourceLoader.battleAreas[i][4]})) {
                        trigger = (byte) i;
                        break;
                    }
                }
                // Events 6 and 21 fire only while areaStates for the matched area is still -1.
                if (trigger != -1 && PetRenderer.areaStates[trigger] == -1) {
                    EventScheduler.enqueue(6, trigger, 0);
                    EventScheduler.enqueue(21, 0, 0);
                }
            }

            // Item platforms. With no holder, a landing needs all three conditions: velY of 0 or
            // more, the hero's box clear of the item box moved down 5, and posY no more than 5
            // below the item's top. A landing sets nextY one pixel below that top edge.
            if (Actor.game.items != null) {
                if (!this.hasHolder()) {
                    PathActor platform;
                    if ((platform = Actor.game.findItem(this.getBox(true))) != null) {
                        boolean falling = this.velY >= 0;
                        boolean clear = !Actor.rectOverlaps(platform.getBox()[0], platform.getBox()[1] + 5, platform.getBox()[2], platform.getBox()[3], this.getBoxAt(false));
                        boolean above = this.posY <= platform.getBox()[1] + 5;
                        if (falling && clear && above) {
                            this.setHolder(platform);
                            // moveType 1 zeroes counters[0], sets swingType to 2, launches the
                            // hero through state 12 and moves the item to its next frame. moveType
                            // 11 is skipped while its animation is 18. Otherwise dropPhase 1
                            // becomes 2 and the item steps a frame, and item animation 1 also
                            // calls setMoveOffset.
                            switch (platform.moveType) {
                                case 1:
                                    this.nextY = platform.getBox()[1] + 1;
                                    counters[0] = 0;
                                    this.swingType = 2;
                                    this.changeState((byte) 12);
                                    platform.setFrame(platform.animId + 1);
                                    break;
                                case 11:
                                    if (platform.animId != 18) {
                                        if (platform.dropPhase == 1) {
                                            platform.dropPhase = 2;
                                            if (platform.animId != 18) {
                                                platform.setFrame(platform.animId + 1);
                                            }
                                        }
                                        if (platform.animId == 1) {
                                            Actor.game.setMoveOffset(-1, 4, -1, 11);
                                        }
                                        this.changeState(this.getSign((byte) 0));
                                        this.nextY = platform.getBox()[1] + 1;
                                    }
                                    break;
                                default:
                                    this.changeState(this.getSign((byte) 0));
                                    this.nextY = platform.getBox()[1] + 1;
                                    break;
                            }
                        }
                    }
                } else if (this.animId == 1) {
                    for (int i = 0; i < Actor.game.items.length; i++) {
                        if (Actor.rectsIntersect(Actor.game.items[i].getBox(), this.getBox(true))) {
                            Actor.game.items[i].itemIndex = (byte) i;
                            Actor.game.items[i].dropPhase = 2;
                            this.setHolder(Actor.game.items[i]);
                        } else if (this.holder != null && (!Actor.rectsIntersect(this.getBox(true), this.holder.getBox()) || this.posY > this.holder.getBox()[1] + 5)) {
                            this.clearHolder();
                        }
                    }
                } else if (this.holder != null && (!Actor.rectsIntersect(this.getBox(true), this.holder.getBox()) || this.posY > this.holder.getBox()[1] + 5)) {
                    this.clearHolder();
                }
            }

            if (Actor.game.hotspots != null) {
                if (!this.isHolding()) {
                    PathActor item;
                    // A hotspot is taken only while the hero's posY is at or above the hotspot's
                    // posY. An air state that lands this way goes to idle.
                    if ((item = (PathActor) MainCanvas.findColliding(this.getBoxAt(true), Actor.game.hotspots)) != null && this.posY <= item.posY) {
                        this.heldItem = item;
                        item.setListener(this);
                        if (this.animId == 3 || this.animId == 15 || this.animId == 4 || this.animId == 5) {
                            this.changeState((byte) 0);
                        }
                    }
                } else if (!Actor.rectsIntersect(this.getBoxAt(false), this.heldItem.getBox())) {
                    this.heldItem.setListener(null);
                    this.heldItem = null;
                }
            }

            if (this.canAct()) {
                int[] box = this.getBoxAt(true);
                // invincibleFrames is tested once for the whole block. Several sources met in the
                // same frame therefore each apply their damage, even though the first hit sets
                // invincibility.
                if (this.invincibleFrames == 0) {
                    Projectile shot;
                    if ((shot = (Projectile) MainCanvas.findColliding(box, Actor.game.enemyShots)) != null) {
                        this.takeDamage(shot.power);
                    }
                    Pickup hazard;
                    // Trigger hazards are ignored during animation 11.
                    if (Actor.game.triggers != null && (hazard = (Pickup) MainCanvas.findColliding(box, Actor.game.triggers)) != null && this.animId != 11) {
                        this.takeDamage(hazard.damage);
                    }
                    // Effect kinds 24, 26, 33 and 34 deal fixed damage of 30, 45, 50 and 50.
                    if (Actor.game.findEffect(box, 24) != null) {
                        this.takeDamage(30);
                    }
                    if (Actor.game.findEffect(box, 26) != null) {
                        this.takeDamage(45);
                    }
                    if (Actor.game.findEffect(box, 33) != null) {
                        this.takeDamage(50);
                    }
                    if (Actor.game.findEffect(box, 34) != null) {
                        this.takeDamage(50);
                    }
                }
                // Objects and exits are still checked while invincible.
                Actor.game.checkObjects(box);
            }
            Actor.game.checkExits(this.getBoxAt(true));

            Pickup ride;
            // A trap ride is taken when it is in animation 0 and not yet visited for its current
            // extraState. The hero moves to its horizontal centre, 8 pixels below its bottom edge.
            // The ride is marked and moved to frame 1, and the position is saved through
            // savePointInfo.
            if (Actor.game.traps != null && (ride = (Pickup) MainCanvas.findColliding(this.getBoxAt(true), Actor.game.traps)) != null && !ride.visited[ride.extraState] && ride.animId == 0) {
                this.posX = ride.posX + ride.boxWidth / 2;
                this.posY = ride.posY + ride.boxHeight + 8;
                ride.visited[ride.extraState] = true;
                ride.setFrame(1);
                hasPickedUp = true;
                ResourceLoader.savePointInfo(this);
            }
        }
        if (Actor.game.gameState == 4) {
            this.updateFrame();
        }

        // Physics runs only in uiState 9. Falling states add 3 per frame, capped at 20. Jump
        // states 4 and 5 add 3, or 2 once quickReady is set, so a velY of -12 stops rising after 4
        // frames, or after 6 with quickReady.
        if (Actor.game.uiState == 9) {
            // gravity per animation
            switch (this.animId) {
                case 3:
                case 14:
                case 15:
                    this.velY += 3;
                    this.capSpeed();
                    break;
                case 4:
                case 5:
                    if (!this.quickReady) {
                        this.velY += 3;
                    } else {
                        this.velY += 2;
                    }
                    this.capSpeed();
                    break;
                case 8:
                case 9:
                case 10:
                case 21:
                case 52:
                case 53:
                    // Attacks in the air damp rising speed by 8 per frame and let falling speed
                    // grow by 1 until it passes 18, when it is set back to 18. For example, -12
                    // becomes -4, then 4, then 5; once past 18, the speed moves between 18 and 19.
                    if (this.velY < 0) {
                        this.velY = this.velY + 8;
                    } else if (this.velY > 0) {
                        this.velY = this.velY > 18 ? 18 : this.velY + 1;
                    }
                    break;
                case 11:
                    this.velY += 2;
                    this.capSpeed();
                    break;
                // State 12 adds getLayer() per frame while rising and 6 while falling, capped at
                // 20.
                case 12:
                    if (this.velY < 0) {
                        this.velY += this.getLayer();
                    } else {
                        this.velY += 6;
                    }
                    this.capSpeed();
                    break;
            }
            this.hitsWall();
            // Falling, crouching and animation 14 resolve vertical movement first; other states
            // resolve horizontal first. State 4 picks the order by whether the tile at anchor 6 is
            // walkable for the current velY. Stage 3 and animations 57 and 59 skip tile collision.
            if (MainCanvas.currentStage != 3 && this.animId != 57 && this.animId != 59) {
                switch (this.animId) {
                    case 2:
                    case 3:
                    case 5:
                    case 14:
                    case 15:
                        this.resolveVertical();
                        this.resolveCollision();
                        break;
                    case 4: {
                        int[] anchor = this.getAnchor(6);
                        if (CharacterActor.isWalkable(Actor.game.getTileAttribute(anchor[0], anchor[1]), this.velY)) {
                            this.resolveVertical();
                            this.resolveCollision();
                            break;
                        }
                        this.resolveCollision();
                        this.resolveVertical();
                        break;
                    }
                    default:
                        this.resolveCollision();
                        this.resolveVertical();
                        break;
                }
            }
            this.posX = this.nextX;
            this.posY = this.nextY;
            // A clamp value of -1 means no limit on that side. inset is the body width plus the x
            // offset for the animation, so with clampMaxX 320 and inset 20, posX stops at 300. The
            // max side is tested first.
            if (MainCanvas.clampMinX != -1 || MainCanvas.clampMaxX != -1) {
                int inset = ResourceLoader.bodySizes[this.layerKind][this.animId << 1] + ResourceLoader.bodyOffsetsX[this.layerKind][this.animId << 1];
                if (this.posX >= MainCanvas.clampMaxX - inset) {
                    this.posX = this.nextX = MainCanvas.clampMaxX - inset;
                } else if (this.posX <= MainCanvas.clampMinX + inset) {
                    this.posX = this.nextX = MainCanvas.clampMinX + inset;
                }
            }
            // Stage 3 keeps posY between 56 and 340.
            if (MainCanvas.currentStage == 3) {
                if (this.posY <= 56) {
                    this.nextY = 56;
                    this.posY = 56;
                } else if (this.posY >= 340) {
                    this.nextY = 340;
                    this.posY = 340;
                }
            }
        }

        // invincibility countdown after a hit
        if (this.invincibleFrames != 0) {
            this.invincibleFrames++;
            // invincibleFrames counts up from 1 while non-zero; once it reaches actionLimits[5] (30) it
            // drops back to 0 and hits register again. canAct only checks projectiles and
            // hazards while invincibleFrames is 0.
            if (this.invincibleFrames >= actionLimits[5]) {
                this.invincibleFrames = 0;
            }
        }
        // The test reads the value before incrementing, so from 0 the timer passes on the 71st
        // update and then restarts. Each pass adds skillLevels[2][1] to property 0, which is 0 in
        // the initial table.
        if (this.regenTimer++ >= 70) {
            this.regenTimer = 0;
            this.changeProperty(0, skillLevels[2][1]);
        }
        // skill charge regeneration
        for (int i = 0; i < slotStates.length; i++) {
            // A full slot (state 2) stops charging until resetSlot puts it back to 1.
            if (slotStates[i] == 1 && tickCounters[i]++ >= tickIntervals[i]) {
                stacks[i]++;
                tickCounters[i] = 0;
                if (stacks[i] >= maxStack - getTuning(i)) {
                    // Clamp so the stack never rises above maxStack minus the slot's skill level. With
                    // maxStack 20 and a skill level of 3, the stack stops at 17 and the slot switches
                    // to state 2 (full).
                    stacks[i] = (byte) (maxStack - getTuning(i));
                    slotStates[i] = 2;
                }
            }
        }
        // The frame advances last, so the end-of-animation check at the top of the next update
        // sees the new step.
        this.stepFrame();
        // fell below the map
        if (this.posY >= (Actor.game.mapRows << 4) + 48) {
            this.velY = 0;
            this.velX = 0;
            if (this.getProValue(0) > 0) {
                // Drains the whole total of stat 0, not just its current value, so the property is
                // driven to or below zero before handleDeath runs.
                this.changeProperty(0, -this.getProLimit(0));
                this.handleDeath();
            }
        }
        // Counts down toward 0 and never below it.
        if (counters[4] != 0) {
            counters[4]--;
            if (counters[4] <= 0) {
                counters[4] = 0;
            }
        }
    }

    /**
     * Cycles frames without the state logic in update: it wraps to 0, shows the current frame,
     * then advances, with no blocked pause.
     */
    final void nextFrame() {
        if (this.frameStep >= this.frameSequence.length) {
            this.frameStep = 0;
        }
        this.frameId = this.frameSequence[this.frameStep];
        this.frameStep++;
    }

    /**
     * Empties a slot after its special is used and sets it back to charging.
     */
    private static void resetSlot(int idx) {
        tickCounters[idx] = 0;
        stacks[idx] = 0;
        slotStates[idx] = 1;
    }

    /**
     * The visible guard makes this run once per death, until restartLevel shows the hero again.
     * Property 2 loses 1; when changeProperty returns 0 or less, event 15 is sent, otherwise event
     * 16.
     */
    private void handleDeath() {
        if(this.visible)
        {
            this.visible = false;
            this.pet.visible = false;
            if(this.changeProperty(2,-1)<=0)
            {
                EventScheduler.enqueue(15, 0, 0);
            }
            else
            {
                EventScheduler.enqueue(16, 0, 0);
            }
        }
    }

    /**
     * Respawns the hero. State is reset before loadPointInfo, which reads the saved point. Stage 4
     * then calls setPlayerLocation(49, 496), and the pet is placed only after both, from the
     * hero's posX and posY at that point.
     */
    public final void restartLevel() {
        this.visible = true;

        dropThroughTimer = 0;

        this.onPlatform = false;

        inputLocked = false;
        // A fresh start begins with invincibleFrames 1, so the player gets a full invincibility window
        // after respawn.
        this.invincibleFrames = 1;

        if (MainCanvas.currentStage != 4) {
            // Outside stage 4 the horizontal clamps are removed; stage 4 keeps them.
            MainCanvas.clampMaxX = -1;
            MainCanvas.clampMinX = -1;
        }

        // Adds property 0's max, refilling it.
        this.changeProperty(0, this.properties[0].max);
        counters[3] = 0;
        this.changeState((byte) 0);

        ResourceLoader.loadPointInfo(this);
        if (MainCanvas.currentStage == 4) {
            Actor.game.setPlayerLocation(49, 496);
        }

        if (this.pet.engaged) {
            this.placePet(this.posX, this.posY);
        }

        Actor.game.resetLevelFlags();
        Actor.game.resetScrollEnd();
    }

    /**
     * While blocked is set, frame advance is held back: the pause counter drops each call and the
     * frame moves again once it goes below 0. With pauseFrames 1, the frame freezes for 2 calls
     * before advancing on the next.
     */
    public final void stepFrame() {
        if (this.blocked) {
            this.pauseFrames--;
            if (this.pauseFrames >= 0) {
                return;
            }
            this.blocked = false;
            this.pauseFrames = 1;
        }

        ++this.frameStep;
    }

    /**
     * Enters a new state. Each case sets velocity and any state flags, then loadActionFrames loads
     * the target animation using animAliases for the current actionType. Case 5 can return before
     * that load, which leaves the old animation in place.
     */
    final void changeState(byte targetAnim) {
        switch (targetAnim) {
            case 0:
                // Under actionType 18, idle keeps moving at autoScrollSpeed outside game state 4.
                if (this.actionType == 18) {
                    if (Actor.game.gameState != 4) {
                        this.velX = MainCanvas.autoScrollSpeed;
                    } else {
                        this.velX = 0;
                    }
                    this.velY = 0;
                } else {
                    this.velY = 0;
                    this.velX = 0;
                }
                this.quickReady = false;
                Actor.game.displayModes[1] = 0;
                Actor.game.displayModes[0] = 0;
                counters[0] = 0;
                this.airJumpsUsed = 0;
                break;

            case 1:
                if (this.actionType != 18) {
                    this.velX = this.applyFacing(6);
                    this.velY = 0;
                }
                break;
            // Falling keeps forward motion at speed 3 if the hero was moving, and starts the
            // descent with velY 1.
            case 3:
                if (this.velX != 0) {
                    this.velX = this.applyFacing(3);
                } else {
                    this.velX = 0;
                }
                this.velY = 1;

                Actor.game.resetFade();
                break;
            // The first jump from the ground (counters[0] at 0) uses computeJump with 80 on stage
            // 1 in game state 4, and 60 otherwise. Later entries use a fixed velY of -25 in game
            // state 4, or -12 otherwise.
            case 4:
                if (counters[0] == 0) {
                    this.velX = this.applyFacing(6);
                    this.setLayer(4);
                    if (Actor.game.gameState == 4 && MainCanvas.currentStage == 1) {
                        this.velY = this.computeJump(this.getLayer(), 80);
                        break;
                    }
                    this.velY = this.computeJump(this.getLayer(), 60);
                    break;
                }
                this.velX = this.applyFacing(6);

                if(Actor.game.gameState == 4)
                    this.velY = -25;
                else
                    this.velY = -12;
                break;
            // counters[0] counts entries. The first, with the counter at 1, launches with
            // computeJump 60 and sets animId; the second and later return at once without loading
            // frames. The -8 branch needs a negative counter. State 5 therefore starts once until
            // idle or a moveType 1 landing zeroes the counter.
            case 5:

                if (++counters[0] > 2) {
                    return;
                } else if (counters[0] == 2) {
                    return;
                } else if (counters[0] == 1) {
                    this.setLayer(4);
                    this.velY = this.computeJump(this.getLayer(), 60);
                } else {
                    this.velY = -8;
                }
                this.animId =(short) targetAnim;
                break;

            case 7:
                this.velX = this.applyFacing(5);
                this.velY = 0;
                break;
            case 8:
                this.velY = 0;
                this.velX = 0;
                punchReady = true;

                break;
            case 9:
                this.velY = 0;
                this.velX = 0;
                kickReady = true;
                break;
            case 10:
                this.velY = 0;
                this.velX = 0;
                uppercutReady = true;
                break;
            // Hit reaction: invincibility starts at 1, pulseIndex and the fade reset, and the hero
            // is pushed back against its facing at 5. Unless actionType is 18, the hero also hops
            // with computeJump 25.
            case 11:
                this.invincibleFrames = 1;
                MainCanvas.pulseIndex = 0;

                Actor.game.resetFade();
                this.velX = -this.applyFacing(5);
                if (this.actionType != 18) {
                    this.setLayer(2);
                    this.velY = this.computeJump(this.getLayer(), 25);
                } else {
                    this.velY = 0;
                }
                break;
            // Launch: air attacks are restored, game state 4 adds a forward speed of 8, and the
            // jump uses computeJump 120.
            case 12:
                this.airJumpsUsed = 0;
                if (Actor.game.gameState == 4) {
                    this.velX = 8;
                }
                this.setLayer(2);
                this.velY = this.computeJump(this.getLayer(), 120);
                break;
            // Specials set property 1 to 0 and displayModes[1] to 1. On stage 31, special 18 keeps
            // a forward speed of 2.
            case 13:
            case 18:
            case 54:
            case 55:

                if (MainCanvas.currentStage == 31 && targetAnim == 18) {
                    this.velX = this.applyFacing(2);
                    this.velY = 0;
                } else {
                    this.velY = 0;
                    this.velX = 0;
                }
                this.setProValue(1, 0);
                Actor.game.displayModes[1] = 1;

                break;
            // Knockback moves away from the facing at 4, or not at all against a wall. The hero
            // hops with 40 unless actionType is 18, and any holder is released.
            case 14:

                Actor.game.resetFade();
                this.velX = this.hitsWall() ? 0 : -this.applyFacing(4);
                if (this.actionType != 18) {
                    this.setLayer(2);
                    this.velY = this.computeJump(this.getLayer(), 40);
                } else {
                    this.velY = 0;
                }
                if (this.holder != null) {
                    this.clearHolder();
                }
                break;
            case 15:
                this.velX = this.applyFacing(7);
                this.velY = 1;

                Actor.game.resetFade();
                break;
            case 22:
                this.velY = 0;
                this.velX = 0;
                break;
            case 52:
                this.velY = 0;
                this.velX = 0;
                sweepReady = true;
                break;
            case 57:
                this.velX = 0;
                this.velY = 10;
                break;
            case 58:
                this.velY = 0;
                this.velX = 0;
                break;

            default:
                this.velY = 0;
                this.velX = 0;
                break;
        }
        this.loadActionFrames(targetAnim, ResourceLoader.animAliases[this.actionType]);
    }

    /**
     * Shared special timeline: frame 2 calls setMoveOffset, frame 10 sets displayModes[1] to 2,
     * and the frame four before the end restores display modes and fade. Because the first two
     * steps return early, a sequence of 6 or 14 frames never runs the last step.
     */
    private void playSpecialEffects() {
        if (frameStep == 2) {
            Actor.game.setMoveOffset(-1, 0, -1, 7);
            return;
        }
        if (frameStep == 10) {
            Actor.game.displayModes[1] = 2;
            return;
        }

        if (this.frameStep == this.frameSequence.length - 4) {
            Actor.game.displayModes[1] = 0;
            Actor.game.displayModes[0] = 1;
            PetRenderer.fadeAlpha = 255;
        }
    }

    /**
     * Horizontal step: when the hero is moving and tryMove(0) returns true, vertical resolution
     * runs again. The wall scan then runs in every case to push nextX out of blocking tiles.
     */
    private void resolveCollision() {
        if (this.velX != 0 && this.tryMove(0)) {
            this.resolveVertical();
        }

        this.scanTiles(0);
    }

    /**
     * Rising into a block (tryMove(1) true) turns jumps 4 and 5 into a fall with velY 1. Falling
     * onto one lands the hero: air states go to 23, crawl 7 to crouch 2, and animation 14 to 22.
     * With velY 0, the ground scan checks for a lost floor, except under actionType 18.
     */
    private void resolveVertical() {
        if (this.velY < 0) {
            if (this.tryMove(1)) {
                switch (this.animId) {
                    case 4:
                    case 5:
                        this.velY = 1;
                }
                return;
            }
        } else if (this.velY > 0) {
            if (this.tryMove(1)) {
                switch (this.animId) {
                    default:
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 11:
                    case 12:
                    case 15:
                        this.changeState((byte) 23);
                        break;
                    case 7:
                        this.changeState((byte) 2);
                        break;
                    case 14:
                        this.changeState((byte) 22);
                }
                return;
            }
        } else if (this.actionType != 18) {
            this.scanTiles(1);
        }
    }

    /**
     * Mode 0 walks the tile rows between the two side anchors, in the anchor column on the facing
     * side. For a blocking tile it sets nextX so the body edge meets the tile edge. Facing 1 with
     * column 10 and wallInset 12 gives 160 - 12 = 148; facing the other way, (10 + 1) << 4 plus 12
     * gives 188.
     */
    private void scanTiles(int mode) {
        if (mode == 0) {
            int wallInset = ResourceLoader.bodySizes[this.layerKind][this.animId << 1] + ResourceLoader.bodyOffsetsX[this.layerKind][this.animId << 1];
            int rightBottom = this.getAnchor(2)[1];
            int rightTop = this.getAnchor(3)[1];
            int rightFeetX = this.getAnchor(2)[0];
            if (this.facing != 1) {
                int leftBottom = this.getAnchor(0)[1];
                int leftTop = this.getAnchor(1)[1];
                int leftFeetX = this.getAnchor(0)[0];
                for (int ty = leftBottom; ty <= leftTop; ++ty) {
                    if (!CharacterActor.isBlocking(Actor.game.getTileAttribute(leftFeetX, ty), this)) continue;
                    this.nextX = (leftFeetX + 1 << 4) + wallInset;
                }
                return;
            }
            for (int ty = rightBottom; ty <= rightTop; ++ty) {
                if (!CharacterActor.isBlocking(Actor.game.getTileAttribute(rightFeetX, ty), this)) continue;
                this.nextX = (rightFeetX << 4) - wallInset;
            }
        } else if (mode == 1) {
            // Mode 1: grounded states fall (state 3) when all of these hold: not on a platform,
            // tryMove(1) returns false, no bounds, no holder, no held item, and the tile at anchor
            // 5 is neither 5 nor -5. Idle and crouch also fall when they have a holder and the
            // tile at anchor 6 is walkable and neither 5 nor -5.
            int blockId;
            switch (this.animId) {
                case 0:
                case 1:
                case 2:
                case 7:
                case 22:
                case 48:
                    int[] anchor = this.getAnchor(5);
                    if (!this.onPlatform && !this.tryMove(1) && !this.hasBounds() && !this.hasHolder() && !this.isHolding() && Actor.game.getTileAttribute(anchor[0], anchor[1]) != 5 && Actor.game.getTileAttribute(anchor[0], anchor[1]) != -5) {
                        this.changeState((byte) 3);
                    }
            }

            switch (this.animId) {
                case 0:
                case 2:
                    int[] left = this.getAnchor(6);
                    if ((blockId = Actor.game.getTileAttribute(left[0], left[1])) != 5 &&
                            blockId != -5 && isWalkable(blockId, this.velY) && this.hasHolder()) {
                        this.changeState((byte) 3);
                    }
            }
        }
    }

    private void capSpeed() {
        if (this.velY > 20) {
            this.velY = 20;
        }
    }

    /**
     * Moves to the next step of the current cutscene script (cutsceneScripts[actionId]). Past the last
     * step, the stage and actionId decide the ending; otherwise the step's opcode in element 0 is
     * run.
     */
    final void onAdvance() {
        this.scriptStep += 1;
        // Most endings call endDialog and set a game state. Stage 2, and stage 4 with actionId 4,
        // instead set currentStage and request a transition. Stages not listed end with no action.
        if (this.scriptStep >= ResourceLoader.cutsceneScripts[this.actionId].length) {
            switch (MainCanvas.currentStage) {
                // Stage 0 sets the pet's action, clears flags 0 and 1, marks upgrade slots 0 and
                // 1, and unlocks entry 0.
                case 0: {
                    this.pet.setAction(12, (byte) 2);
                    Actor.game.endDialog();
                    MainCanvas.flags[0] = 0;
                    MainCanvas.flags[1] = 0;
                    UpgradeScreen.slotMarks[0] = 2;
                    UpgradeScreen.slotMarks[1] = 1;
                    Actor.game.changeState((byte) 0);
                    // scriptsPlayed[actionId] = 1 marks this cutscene as played.
                    PetRenderer.scriptsPlayed[this.actionId] = 1;
                    UpgradeScreen.unlocked[0] = 1;

                    break;
                }
                case 2: {
                    Actor.game.endDialog();
                    MainCanvas.currentStage = 4;
                    Actor.game.requestTransition((byte) 0, (byte) 15);
                    return;
                }
                case 3: {
                    Actor.game.confirmPressed = true;
                    break;
                }
                case 4: {
                    switch (this.actionId) {
                        case 3: {
                            Actor.game.endDialog();
                            Actor.game.changeState((byte) 0);
                            PetRenderer.scriptsPlayed[this.actionId] = 1;
                            Actor.game.sprites[0].visible = true;
                            Actor.game.npcs[0].visible = false;
                            MainCanvas.clampMaxX = 320;

                            break;
                        }
                        case 4: {
                            MainCanvas.currentStage = 3;
                            Actor.game.requestTransition((byte) 0, (byte) 15);
                            return;
                        }
                    }
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 24: {
                    Actor.game.endDialog();
                    Actor.game.changeState((byte) 0);
                    PetRenderer.scriptsPlayed[this.actionId] = 1;
                    Actor.game.npcs[0].visible = false;

                    return;
                }
                // Stage 10: actionId 12 passes confirm and advances sprite 0's script, 13
                // activates object 1, and 36 only sets confirmPressed.
                case 10: {
                    switch (this.actionId) {
                        case 12: {
                            Actor.game.confirmPressed = true;
                            Actor.game.sprites[0].onAdvance();
                            break;
                        }
                        case 13: {
                            Actor.game.endDialog();
                            Actor.game.objects[1].setActive(true);
                            Actor.game.changeState((byte) 0);
                            break;
                        }
                        case 36: {
                            Actor.game.confirmPressed = true;
                            return;
                        }
                    }
                    break;
                }
                case 14: {
                    switch (this.actionId) {
                        case 12: {
                            Actor.game.endDialog();
                            Actor.game.changeState((byte) 0);
                            Actor.game.sprites[0].visible = false;
                            PetRenderer.scriptsPlayed[this.actionId] = 1;
                            Actor.game.stageScript = 13;
                            break;
                        }
                        case 13: {
                            Actor.game.endDialog();
                            PetRenderer.scriptsPlayed[this.actionId] = 1;
                            MainCanvas.flags[5] = 0;
                            UpgradeScreen.slotMarks[4] = 2;
                            UpgradeScreen.slotMarks[5] = 1;
                            Actor.game.changeState((byte) 18);
                            return;
                        }
                    }
                    break;
                }
                // These stages share endings by actionId. Id 35 goes to game state 1 rather than
                // 0, and ids not listed end without closing the dialog.
                case 15:
                case 18:
                case 26:
                case 32: {
                    switch (this.actionId) {
                        case 6: {
                            Actor.game.endDialog();
                            Actor.game.changeState((byte) 0);
                            PetRenderer.scriptsPlayed[this.actionId] = 1;
                            break;
                        }
                        case 7: {
                            Actor.game.npcs[0].visible = false;
                            Actor.game.endDialog();
                            Actor.game.changeState((byte) 0);
                            return;
                        }
                        case 11:
                        case 15:
                        case 16:
                        case 18:
                        case 19:
                        case 22:
                        case 26:
                        case 31: {
                            if (this.actionId == 11) {
                                Actor.game.npcs[0].visible = false;
                            }
                            Actor.game.endDialog();
                            Actor.game.changeState((byte) 0);
                            break;
                        }
                        case 35: {
                            Actor.game.endDialog();
                            Actor.game.changeState((byte) 1);
                            break;
                        }
                    }
                    break;
                }
                case 23: {
                    Actor.game.endDialog();
                    Actor.game.changeState((byte) 0);
                    PetRenderer.scriptsPlayed[this.actionId] = 1;
                    Actor.game.sprites[1].inUse = false;
                    Actor.game.sprites[1].visible = false;
                    Actor.game.sprites[1].enabled = false;
                    Actor.game.npcs[0].visible = false;
                    return;
                }
                case 30: {
                    switch (this.actionId) {
                        case 19: {
                            Actor.game.endDialog();
                            PetRenderer.scriptsPlayed[this.actionId] = 1;
                            Actor.game.changeState((byte) 1);
                            return;
                        }
                    }
                    Actor.game.endDialog();
                    Actor.game.changeState((byte) 0);
                    PetRenderer.scriptsPlayed[this.actionId] = 1;
                    return;
                }
            }
            return;
        }
        // A step row holds the opcode in element 0 and its arguments after it. Non-negative
        // opcodes not handled below go straight to changeState, and negative ones start another
        // script.
        this.command = ResourceLoader.cutsceneScripts[this.actionId][this.scriptStep];
        switch (this.command[0]) {
            // Opcode 1 walks toward x = command[1]: speed 6 along the facing if the hero is left
            // of it, otherwise 0. isActionDone then turns the hero and stops it at the target.
            case 1: {
                if (this.posX < this.command[1]) {
                    this.velX = this.applyFacing(6);
                    this.velY = 0;
                } else {
                    this.velX = this.applyFacing(0);
                    this.velY = 0;
                }
                break;
            }
            case 13: {
                this.changeState((byte)this.command[0]);
                break;
            }
            // Timer opcodes set actionTimer to 1 and a limit, which isActionDone compares. Opcode
            // 101 also sets flag 0 from command[1], and 107 also marks the cutscene active.
            case 100: {
                this.actionTimer = 1;
                this.actionTimerLimit = this.command[1];
                break;
            }
            case 101: {
                this.setFlags((byte)0, (byte)this.command[1]);
                this.actionTimer = 1;
                this.actionTimerLimit = this.command[2];
                break;
            }
            // Camera pan to (command[1], command[2]) at speeds command[3] and command[4].
            // isActionDone ends it when either axis reaches its target.
            case 106: {
                this.targetX = this.command[1];
                this.targetY = this.command[2];
                this.scrollSpeedX = this.command[3];
                this.scrollSpeedY = this.command[4];
                MainCanvas.cutsceneActive = true;
                break;
            }
            case 107: {
                this.actionTimer = 1;
                this.actionTimerLimit = this.command[1];
                MainCanvas.cutsceneActive = true;
                break;
            }
            // Opcode 4 enters state 4 and, if an argument is given, ends after command[1] timer
            // ticks.
            case 4: {
                this.changeState((byte)this.command[0]);
                if (this.command.length <= 1) break;
                this.actionTimer = 1;
                this.actionTimerLimit = this.command[1];
                break;
            }
            case 108: {
                activeScript = this.command;
                break;
            }
            // Opcode 11 sets flag 0 from command[1] and seeds launchSpeed by computeJump with
            // command[2]; the arc itself runs in isActionDone.
            case 11: {
                this.setFlags((byte)0, (byte)this.command[1]);
                this.setLayer(4);
                this.launchSpeed = (short)this.computeJump(this.getLayer(), this.command[2]);
                break;
            }
            // Opcode 115 walks right; isActionDone sets velX from command[2] until posX reaches
            // command[1].
            case 115: {
                this.actionTimer = 1;
                break;
            }
            default: {
                if (this.command[0] >= 0) {
                    this.changeState((byte)this.command[0]);
                    return;
                }
                // negative entries start a script
                int scriptIndex = Math.abs(this.command[0]) - 1;
                // Example: opcode -3 sets game state 5 and loads script 2.
                Actor.game.changeState((byte)5);
                Actor.game.loadScript(scriptIndex);
            }
        }
    }

    /**
     * The attack box comes from getAttackBorder for the current actionType. Enemies are hit on
     * every call, objects only during animations 8, 9, 10, 16, 52 and 53.
     */
    private void pushHitboxAll() {
        int[] attackBox = this.getAttackBorder(this.actionType);
        Actor.game.hitEnemies(attackBox);
        switch (this.animId) {
            case 8: case 9: case 10: case 16: case 52: case 53: {
                Actor.game.hitObjects(attackBox);
                break;
            }
        }
    }

    /**
     * Zero damage and stage 31 ignore the hit entirely. Otherwise event 37 is sent and the hero
     * enters state 11. A hit equal to the defence leaves damage at 0: 12 against 12 takes nothing
     * from property 0 but still triggers the reaction.
     */
    final void takeDamage(int v) {
        if (v != 0 && MainCanvas.currentStage != 31) {
            EventScheduler.enqueue(37, 0, 0);
            int damage;
            // Damage minus (property 4 + skillLevels[2][0]). A blocked or negative result still costs
            // 1. For example, a hit of 30 against a defence of 12 costs 18, and a hit of 5 against
            // 12 costs 1.
            if ((damage = v - (this.properties[4].value + skillLevels[2][0])) >= 0) {
                damage = Math.abs(v - (this.properties[4].value + skillLevels[2][0]));
            } else {
                damage = 1;
            }
            this.changeState((byte) 11);
            // Enters state 11 first, then overrides it with state 14 if the hit empties property
            // 0. invincibleFrames is cleared on that path, undoing the 1 set by state 11.
            if (this.changeProperty(0, -damage) <= 0) {
                this.changeState((byte) 14);
                this.invincibleFrames = 0;
            }
            return;
        }

    }

    /**
     * Builds the hero's feet box at the predicted position nextX, nextY, with the body width from
     * bodySizes, a fixed height of 14 and a yOff chosen per animation. The x offset mirrors with
     * facing: width 20 and offset 4 give x + 4 when facing 1, and x - 24 otherwise.
     */
    private int[] getBox(boolean b) {
        int x = this.nextX;
        int y = this.nextY;
        int xOff = 0;
        int width = 0;
        int height = 0;
        if (this.getFacing((byte)0) == 1) {
            xOff = ResourceLoader.bodyOffsetsX[this.layerKind][this.animId << 1];
        } else {
            xOff -= ResourceLoader.bodySizes[this.layerKind][this.animId << 1] + ResourceLoader.bodyOffsetsX[this.layerKind][this.animId << 1];
        }
        int yOff = 25;
        if (this.animId == 41 || this.animId == 2 || this.animId == 7 || this.animId == 40) {
            yOff = 9;
        } else if (this.animId == 3) {
            yOff = 30;
        } else if (this.animId == 4) {
            yOff = 40;
        }
        int boxX = x + xOff;
        int boxY = y - ResourceLoader.bodySizes[this.layerKind][(this.animId << 1) + 1] + yOff;
        width = ResourceLoader.bodySizes[this.layerKind][this.animId << 1];
        height = 14;
        return new int[]{boxX, boxY, width, height};
    }

    /**
     * Handles presses for animations 0, 1 and 8. From idle, any held direction starts walking;
     * while walking, held keys set velocity from autoScrollSpeed. With autoScrollSpeed 4, key 1
     * gives velY -8, key 2 velY 8, key 4 velX -2 and key 8 velX 8.
     */
    final void onKeyDown(int keyMask) {
    	if(inputLocked) return;//锁定控制 无法移动

        switch (this.animId) {
            case 0: {
                if (MainCanvas.isKeyHeld(1)) {
                    this.changeState((byte) 1);
                    return;
                }
                if (MainCanvas.isKeyHeld(2)) {
                    this.changeState((byte) 1);
                    return;
                }
                if (MainCanvas.isKeyHeld(4)) {
                    this.changeState((byte) 1);
                    return;
                }
                if (MainCanvas.isKeyHeld(8)) {
                    this.changeState((byte) 1);
                    return;
                }
                break;
            }
            // frameCount is set to -1 first and both vertical branches return. The horizontal
            // branches therefore always find -1 and zero velY.
            case 1: {
                this.frameCount = -1;
                if (MainCanvas.isKeyHeld(1)) {
                    this.velY = -MainCanvas.autoScrollSpeed - 4;
                    ++this.frameCount;
                    this.prevFrame = -1;
                    return;
                }
                if (MainCanvas.isKeyHeld(2)) {
                    this.velY = MainCanvas.autoScrollSpeed + 4;
                    ++this.frameCount;
                    this.prevFrame = -1;
                    return;
                }
                if (MainCanvas.isKeyHeld(4)) {
                    this.velX = -MainCanvas.autoScrollSpeed / 2;
                    ++this.prevFrame;
                    if (this.frameCount == -1) {
                        this.velY = 0;
                        return;
                    }
                } else if (MainCanvas.isKeyHeld(8)) {
                    this.velX = MainCanvas.autoScrollSpeed + 4;
                    ++this.prevFrame;
                    if (this.frameCount == -1) {
                        this.velY = 0;
                        return;
                    }
                } else {
                    this.changeState((byte) 0);
                    return;
                }
                break;
            }
            // The attack key during animation 8 queues the next chain step.
            case 8: {
                switch (keyMask) {
                    case 16: {
                        punchReady = false;
                        attackPressed = true;
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Per-call input for the current animation: keyMask carries single presses and isKeyHeld
     * reports held keys. From idle, 1 jumps (state 5), 2 drops through a tile of attribute 5 or
     * crouches, 16 attacks, and 64 and 128 set facing 0 or 1 and enter state 4. Keys 32, 256, 512
     * and 2048 fire specials 18, 54, 13 and 58 from slots 2, 0, 1 and 4, except on stage 0.
     */
    final void handleInput(int keyMask) {
    	if(inputLocked) return;//锁定控制 无法移动

        // dropThroughTimer, once started, counts up and clears after 4 further calls. This gives a
        // window after a drop-through: the fall (1, 4, 7, 10 pixels) clears a 16-pixel floor tile.
        if (dropThroughTimer != 0 && dropThroughTimer++ >= 4) {
            dropThroughTimer = 0;
        }
        switch (this.animId) {
            case 0:
                switch (keyMask) {
                    case 1: {
                        this.changeState((byte) 5);
                        break;
                    }
                    case 2: {
                        final int[] tileAt = this.getAnchor(5);
                        if (Actor.game.getTileAttribute(tileAt[0], tileAt[1]) == 5) {
                            this.changeState((byte) 3);
                            dropThroughTimer = 1;
                            break;
                        }
                        this.changeState((byte) 2);
                        break;
                    }
                    case 16: {
                        // A punch or kick flag set by a previous attack skips to the next chain
                        // step, but only while chainTimer is still positive.
                        if (this.punchReady) {
                            if (this.chainTimer > 0) {
                                this.changeState((byte) 9);
                                this.punchReady = false;
                            }
                            break;
                        }
                        if (this.kickReady) {
                            if (this.chainTimer > 0) {
                                this.changeState((byte) 10);
                                this.kickReady = false;
                            }
                            break;
                        }
                        this.changeState((byte) 8);
                        break;
                    }
                    case 32: {
                        if(MainCanvas.currentStage!=0)
                        {
                            if (isTriggered(2))
                            {
                                // A special needs a non-zero skill level (isTriggered), a full slot
                                // (state 2) and property 1 at its max. Slot 4 (case 2048) skips
                                // the property 1 check.
                                if (slotStates[2] == 2 && this.properties[1].value >= this.properties[1].max)
                                {
                                    resetSlot(2);
                                    this.changeState((byte) 18);
                                }
                            }
                            else if (firstPress) {
                                idleCounter = 0;
                                firstPress = false;
                            }
                        }
                        break;
                    }
                    case 64: {
                        if (this.getFacing((byte) 0) == 1) {
                            this.setFlags((byte) 0, (byte) 0);
                        }
                        this.swingType = (byte) 1;
                        this.changeState((byte) 4);
                        break;
                    }
                    case 128: {
                        if (this.getFacing((byte) 0) == 0) {
                            this.setFlags((byte) 0, (byte) 1);
                        }
                        this.swingType = (byte) 1;
                        this.changeState((byte) 4);
                        break;
                    }
                    case 256: {
                        if(MainCanvas.currentStage!=0)
                        {
                            if (isTriggered(0))
                            {
                                if (slotStates[0] == 2 && this.properties[1].value >= this.properties[1].max)
                                {
                                    resetSlot(0);
                                    this.changeState((byte) 54);
                                }
                            }
                            else if (firstPress) {
                                idleCounter = 0;
                                firstPress = false;
                            }
                        }
                        break;
                    }
                    case 512: {
                        if(MainCanvas.currentStage!=0)
                        {
                            if (isTriggered(1))
                            {
                                if (slotStates[1] == 2 && this.properties[1].value >= this.properties[1].max)
                                {
                                    resetSlot(1);
                                    this.changeState((byte) 13);
                                }
                            }
                            else if (firstPress) {
                                idleCounter = 0;
                                firstPress = false;
                            }
                        }
                        break;
                    }
                    case 2048: {
                        if(MainCanvas.currentStage!=0)
                        {
                            if (isTriggered(4)) {
                                if (slotStates[4] == 2) {
                                    resetSlot(4);
                                    this.changeState((byte) 58);
                                }
                            }
                            else if (firstPress) {
                                idleCounter = 0;
                                firstPress = false;
                            }

                        }
                        break;
                    }
                }
                // A key above that started another state keeps it; only a still idle hero walks.
                if (this.animId != 0) {
                    break;
                }

                if(MainCanvas.isKeyHeld(4)) {
                    if(this.getFacing((byte)0)==1)
                    {
                        this.setFlags((byte)0,(byte)0);
                    }
                    this.changeState((byte)1);

                }
                else if (MainCanvas.isKeyHeld(8)) {
                    if (this.getFacing((byte)0) == 0)
                    {
                        this.setFlags((byte)0, (byte)1);
                    }
                    this.changeState((byte)1);
                }
                break;

            // Walking: a held left or right moves at 6 and faces that way; otherwise the hero
            // returns to idle. Under actionType 3, a held right returns before any press is
            // handled. The press switch still runs after the return to idle, so a jump or attack
            // press takes effect.
            case 1:
                if (MainCanvas.isKeyHeld(4)) {
                    if (this.getFacing((byte)0) == 1) {
                        this.setFlags((byte) 0, (byte) 0);
                    }
                    this.velX = -6;
                } else if (MainCanvas.isKeyHeld(8)) {
                    if (this.actionType == 3) { return; }
                    if (this.getFacing((byte)0) == 0) {
                        this.setFlags( (byte) 0, (byte) 1);
                    }
                    this.velX = 6;
                } else {
                    this.changeState((byte) 0);
                }
                switch (keyMask) {
                    case 1:{
                        this.changeState((byte) 5);
                        break;
                    }
                    // Walking checks all four ready flags in chain order, so the step after 8, 9,
                    // 10 or 52 can start from a walk.
                    case 16: {
                        if (this.punchReady) {
                            if (this.chainTimer > 0) {
                                this.changeState((byte) 9);
                                this.punchReady = false;
                            }
                            break;
                        }
                        if (this.kickReady) {
                            if (this.chainTimer > 0) {
                                this.changeState((byte) 10);
                                this.kickReady = false;
                            }
                            break;
                        }
                        if (this.uppercutReady) {
                            if (this.chainTimer > 0) {
                                this.changeState((byte) 52);
                                this.uppercutReady = false;
                            }
                            break;
                        }
                        if (this.sweepReady) {
                            if (this.chainTimer > 0) {
                                this.changeState((byte) 53);
                                this.sweepReady = false;
                            }
                            break;
                        }
                        this.changeState((byte) 8);
                        break;
                    }
                    case 64: {
                        if (this.getFacing((byte) 0) == 1) {
                            this.setFlags((byte) 0, (byte) 0);
                        }
                        this.swingType = 1;
                        this.changeState((byte) 4);
                        break;
                    }
                    case 128: {
                        if (this.getFacing((byte) 0) == 0) {
                            this.setFlags((byte) 0, (byte) 1);
                        }
                        this.swingType = 1;
                        this.changeState((byte) 4);
                        break;
                    }
                }
                break;

            // Crouch: key 1 stands unless the tile at anchor 4 is 2 or -2, and key 2 falls through
            // when the hero has a holder. A held direction then crawls (state 7), or a held attack
            // key enters 16.
            case 2:
                switch (keyMask) {
                    case 1:{
                        final int[] tileAt = this.getAnchor(4);
                        if (Actor.game.getTileAttribute(tileAt[0], tileAt[1]) == 2 || Actor.game.getTileAttribute(tileAt[0], tileAt[1]) == -2) { return; }
                        this.changeState((byte) 0); break;
                    }
                    case 2:{
                        if (this.hasHolder()) {
                            this.changeState((byte) 3);
                            break;
                        }
                        break;
                    }
                }
                if(MainCanvas.isKeyHeld(4)){
                    if(this.getFacing((byte)0)==1){
                        this.setFlags((byte)0,(byte)0);
                    }
                    this.changeState((byte)7);
                }else if(MainCanvas.isKeyHeld(8)){
                    if(this.getFacing((byte)0)==0){
                        this.setFlags((byte)0,(byte)1);
                    }
                    this.changeState((byte)7);
                }else if(MainCanvas.isKeyHeld(16)){

                    this.changeState((byte)16);
                }
                break;

            // Crawls at 5 in the held direction, or returns to crouch with no direction held. Key
            // 1 leaves through state 40 unless a tile of 2 or -2 at anchor 4 blocks it.
            case 7:
                switch (keyMask) {
                    case 1:{
                        final int[] tileAt = this.getAnchor(4);
                        if (Actor.game.getTileAttribute(tileAt[0], tileAt[1]) == 2 || Actor.game.getTileAttribute(tileAt[0], tileAt[1]) == -2) { return; }
                        this.changeState((byte) 40); break;
                    }
                }
                if (MainCanvas.isKeyHeld(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFlags((byte) 0, (byte) 0);
                    }
                    this.velX = -5;
                    break;
                }
                if (MainCanvas.isKeyHeld(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFlags((byte) 0, (byte) 1);
                    }
                    this.velX = 5;
                    break;
                }
                this.changeState((byte) 2);
                break;

            // During chain animations the attack key only queues the next step, and update
            // performs it when the animation ends. Animation 10 can also be cancelled into walking
            // by a held direction.
            case 8:
                switch (keyMask) {
                    case 16: {
                        this.punchReady = false;
                        this.attackPressed = true;
                        break;
                    }
                }
                break;

            case 9:
                switch (keyMask) {
                    case 16: {
                        this.kickReady = false;
                        this.attackPressed = true;
                        break;
                    }
                }
                break;
            case 10:
                switch (keyMask) {
                    case 16: {
                        this.uppercutReady = false;
                        this.attackPressed = true;
                        break;
                    }
                }
                if (MainCanvas.isKeyHeld(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFlags((byte) 0, (byte) 0);
                    }
                    this.changeState((byte) 1);
                    break;
                }
                if (MainCanvas.isKeyHeld(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFlags((byte) 0, (byte) 1);
                    }
                    this.changeState((byte) 1);
                    break;
                }
                break;

            // Air control: a held direction steers at 6 unless a wall blocks. Each held key among
            // 64, 128 and 1 adds to inputStreak, so holding two of them reaches 2 in one call and
            // sets quickReady at once.
            case 3:
            case 4:
            case 5:
            case 15:
            case 24:
                if (MainCanvas.isKeyHeld(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFlags((byte) 0, (byte) 0);
                    }
                    this.velX = this.hitsWall() ? 0 : -6;
                }
                if (MainCanvas.isKeyHeld(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFlags((byte) 0, (byte) 1);
                    }
                    this.velX = this.hitsWall() ? 0 : 6;
                }
                byte heldKey = 0;
                if (MainCanvas.isKeyHeld(64)) {
                    if (!this.quickReady && ++this.inputStreak >= 2) {
                        this.quickReady = true;
                        this.inputStreak = 0;
                    }
                    heldKey = 1;
                }
                if (MainCanvas.isKeyHeld(128)) {
                    if (!this.quickReady && ++this.inputStreak >= 2) {
                        this.quickReady = true;
                        this.inputStreak = 0;
                    }
                    heldKey = 2;
                }
                if (MainCanvas.isKeyHeld(1)) {
                    if (!this.quickReady && ++this.inputStreak >= 2) {
                        this.quickReady = true;
                        this.inputStreak = 0;
                    }
                    heldKey = 3;
                }
                if (heldKey == 0) {
                    this.inputStreak = 0;
                }
                // An attack in the air enters state 21 and uses up one air jump.
                switch (keyMask) {
                    case 16: {
                        if (this.airJumpsUsed >= this.maxAirJumps) { return; }
                        this.changeState((byte) 21);
                        ++this.airJumpsUsed;
                        break;
                    }
                }
                break;

            // State 12 steers at 5, zeroes velX when no direction is held, and counts runFrames up
            // to 4.
            case 12:
                if (MainCanvas.isKeyHeld(4)) {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFlags((byte) 0, (byte) 0);
                    }
                    if (++this.runFrames >= 4) {
                        this.runFrames = 4;
                    }
                    this.velX = this.hitsWall() ? 0 : -5;
                } else if (MainCanvas.isKeyHeld(8)) {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFlags( (byte) 0, (byte) 1);
                    }
                    if (++this.runFrames >= 4) {
                        this.runFrames = 4;
                    }
                    this.velX = this.hitsWall() ? 0 : 5;
                } else {
                    this.velX = 0;
                    this.runFrames = 0;
                }
                switch (keyMask) {
                    case 16: {
                        if (this.airJumpsUsed >= this.maxAirJumps) { return; }
                        this.changeState((byte) 21);
                        ++this.airJumpsUsed;
                        this.runFrames = 0;
                        break;
                    }
                }
                break;

            case 52:
                switch (keyMask) {
                    case 16: {
                        this.sweepReady = false;
                        this.attackPressed = true;
                        break;
                    }
                }
                break;

        }
        // A chain window lasts 21 input calls: chainTimer counts down from 20 and, once below 0,
        // drops the ready flag and resets. Both punch and kick share this one timer.
        if (this.punchReady) {
            if (--this.chainTimer < 0) {
                this.punchReady = false;
                this.chainTimer = 20;
            }
        }
        if (this.kickReady) {
            if (--this.chainTimer < 0) {
                this.kickReady = false;
                this.chainTimer = 20;
            }
        }
    }

    /**
     * Draws the sprite, then a black ellipse shadow at lastGroundY. The shadow is drawn only on
     * stages 0, 2 and 4, outside the listed animations, game state 7, uiState 15 and holder rides.
     */
    public final void draw(final Graphics graphics) {
        super.draw(graphics);
        if (Actor.game.uiState != 15 && (MainCanvas.currentStage == 0 || MainCanvas.currentStage == 2 || MainCanvas.currentStage == 4) && this.animId != 4 && this.animId != 5 && this.animId != 57 && this.animId != 59 && Actor.game.gameState != 7 && !this.hasHolder()) {
            int n = 0;
            final int shadowWidth = 20;
            // shadow on the ground below the player
            PetRenderer.clipToScreen(graphics);
            graphics.setColor(0);
            // Above the top of the world the shadow width comes from shadowHalfWidth. Both branches
            // clamp it, so it stays at 10.
            if (this.posY < 0) {
                if (this.velY > 0) {
                    ++this.shadowHalfWidth;
                    if (this.shadowHalfWidth > 10) {
                        this.shadowHalfWidth = 10;
                    }
                }
                else {
                    --this.shadowHalfWidth;
                    if (this.shadowHalfWidth < 10) {
                        this.shadowHalfWidth = 10;
                    }
                }
                // The shadow sits at the last ground Y (lastGroundY), not at the player, so it stays
                // on the floor during jumps.
                graphics.fillArc(this.posX - Actor.game.cameraX - this.shadowHalfWidth, Hero.lastGroundY - 3 - Actor.game.cameraY, this.shadowHalfWidth << 1, 4, 0, 360);
                return;
            }

            // The usual shadow is 20 wide and 6 tall, centred on posX and 3 above lastGroundY in
            // screen coordinates.
            graphics.fillArc(this.posX - shadowWidth / 2 - Actor.game.cameraX, Hero.lastGroundY - 3 - Actor.game.cameraY, shadowWidth, 6, 0, 360);
        }
    }

    /**
     * Polled while a script command runs. It returns true once the command in this.command is
     * done, and may move or turn the hero while waiting.
     */
    final boolean isActionDone() {
        // ARROW_KEY_TABLE maps the expected codes 50, 52, 54 and 56 to entries 0..3 through % 50 /
        // 2. For example, 54 gives index 2, so lastKey must be -4.
        byte[] ARROW_KEY_TABLE = { -1, -3, -4, -2 };
        final int opcode = this.command[0];
        switch (opcode) {
            case 0: {
                // Opcode 0 ends at once when it has arguments, otherwise on the last frame.
                if (this.command.length > 1 || this.command[0] < 0 || this.frameStep >= this.frameSequence.length - 1) {
                    return true;
                }
                break;
            }
            // Walks to destX; the command is done when the hero is exactly on it or steps across
            // it.
            case 1:
            case 7:  {
                final short destX;
                if (this.posX == (destX = this.command[1])) {
                    this.changeState((byte)0);
                    return true;
                }
                if (this.prevX < destX && this.getFacing((byte) 0) != 1) {
                    this.setFlags((byte) 0, (byte) 1);
                } else if (this.prevX > destX && this.getFacing((byte) 0) != 0) {
                    this.setFlags((byte) 0, (byte) 0);
                }
                this.velX = this.applyFacing(this.velX);
                if (this.animId == 0) {
                    this.changeState((byte)1);
                }
                // A negative product means destX lies strictly between prevX and nextX: prevX 95,
                // nextX 101 and destX 100 give 1 × -5 = -5, so the hero is snapped to 100.
                if ((this.nextX - destX) * (this.prevX - destX) < 0) {
                    this.posX = this.command[1];
                    this.changeState((byte)0);
                    return true;
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            case 15: {
                // States 3, 4, 5 and 15 end when the hero is idle again or, with arguments, when
                // actionTimer passes its limit.
                if (this.animId == 0 || (this.command.length > 1 && this.actionTimer > this.actionTimerLimit)) {
                    return true;
                }
                break;
            }
            case 11:
            case 35: {
                if (this.command.length > 1) {
                    this.launchDrift = this.command[3];
                }
                // launchSpeed grows by getLayer() on each poll and drives velY. The command ends
                // on reaching posY 448 while falling, and both launch values then reset.
                this.velY = (this.launchSpeed += this.getLayer());
                this.velX = -this.applyFacing(launchDrift);
                if (this.posY >= 448 && this.launchSpeed > 0) {
                    this.velY = 0;
                    this.velX = 0;
                    this.launchSpeed = 0;
                    this.launchDrift = 0;
                    return true;
                }
                break;
            }
            case 100:
            case 107: {
                // stepCameraY runs first on every poll, so the camera keeps moving while the timer
                // counts.
                if (Actor.game.stepCameraY() && this.actionTimer >= this.actionTimerLimit) {
                    return true;
                }
                break;
            }
            case 101: {
                if (Actor.game.stepCameraY()) {
                    return true;
                }
                break;
            }
            case 106: {
                // A product of zero or less means the camera is on or past the target. With
                // originX 0, target 100 and cameraX 104, the product is -100 × 4, so the camera is
                // snapped to 100. A target of 0 or less leaves that axis unchecked, and both
                // targets reset to -1 when done.
                if (this.targetX > 0 && (Actor.game.originX - this.targetX) * (Actor.game.cameraX - this.targetX) <= 0) {
                    Actor.game.cameraX = this.targetX;
                    this.targetX = -1;
                    this.targetY = -1;
                    return true;
                }
                if (this.targetY > 0 && (Actor.game.originY - this.targetY) * (Actor.game.cameraY - this.targetY) <= 0) {
                    Actor.game.cameraY = this.targetY;
                    this.targetX = -1;
                    this.targetY = -1;
                    return true;
                }
                break;
            }
            case 108: {
                if ((this.activeScript[1] == 50 || this.activeScript[1] == 52 || this.activeScript[1] == 54 || this.activeScript[1] == 56) && MainCanvas.lastKey == ARROW_KEY_TABLE[this.activeScript[1] % 50 / 2]) {
                    MainCanvas.lastKey = 0;
                    this.activeScript = null;
                    return true;
                }
                // Otherwise, element 1 must equal lastKey directly.
                if (this.activeScript[1] == MainCanvas.lastKey) {
                    MainCanvas.lastKey = 0;
                    this.activeScript = null;
                    return true;
                }
                break;
            }
            default: {
                // Other states end on their last frame; negative opcodes end at once.
                if (this.command[0] < 0 || this.frameStep >= this.frameSequence.length - 1) {
                    return true;
                }
                break;
            }
            // Walks right at command[2] until posX reaches command[1], then stops.
            case 115: {
                if (this.posX >= this.command[1]) {
                    this.velX = 0;
                    return true;
                }
                this.velX = this.command[2];
                break;
            }
        }
        return false;
    }

    /**
     * Frame hooks for cutscene actions, called with the frame index. Action 3 shows sprite 0 at
     * frame 6, 6 hides extraPet at 5, 7 spawns extraPet at 10 and hides it at 13, and 13 hides npc
     * 0 at 8.
     */
    final void onAction(final int frameIndex) {
        switch (this.actionId) {
            case 3: {
                if (frameIndex == 6) {
                    Actor.game.sprites[0].visible = true;
                    break;
                }
                break;
            }
            case 6: {
                if (frameIndex == 5) {
                    this.extraPet.visible = false;
                    break;
                }
                break;
            }
            case 7: {
                switch (frameIndex) {
                    case 10: {
                        // unlocked[2] limits the spawn to one time; later plays of cutscene 7 skip
                        // it.
                        if (UpgradeScreen.unlocked[2] == 0) {
                            this.extraPet.initialize(342, this.posY - 30, 19, 14, 1, 37);
                            UpgradeScreen.unlocked[2] = 1;
                            break;
                        }
                        break;
                    }
                    case 13: {
                        this.extraPet.visible = false;
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (frameIndex) {
                    case 8: {
                        Actor.game.npcs[0].visible = false;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * True while a hotspot is held.
     */
    private boolean isHolding() {
        if (this.heldItem != null) {
            return true;
        }
        return false;
    }

    /**
     * Attack total for a weapon index 0..2: property 3 plus weaponAttack plus a bonus. For weapon
     * 0 in special 13, property 3 of 10, weaponAttack 5 and property 18 of 3 give 10 + 5 + 15 + 3
     * = 33.
     */
    final int getAttackPower(int weapon) {
        switch (weapon) {
            case 0: {
                switch (this.animId) {
                    default: {
                        // Anchor 0 adds a per-animation bonus: Monster.attackBonus for normal
                        // attacks, or fixed 15/10 plus property 18 for the specials 13 and 54.
                        return this.properties[3].value + weaponAttack[weapon] + Monster.attackBonus + skillLevels[0][1];
                    }
                    case 13: {
                        return this.properties[3].value + weaponAttack[weapon] + 15 + this.properties[18].value;
                    }
                    case 54: {
                        return this.properties[3].value + weaponAttack[weapon] + 10 + this.properties[18].value;
                    }
                }
            }
            default: {
                return this.properties[3].value + weaponAttack[weapon] + skillLevels[0][1];
            }
        }
    }

    /**
     * Puts the pet 20 pixels left of and 30 above the given point, and shows it.
     */
    final void placePet(final int posX, final int posY) {
        this.pet.posX = posX - 20;
        this.pet.posY = posY - 30;
        this.pet.visible = true;
    }

    /**
     * A slot is usable when its skill level is above 0; with the initial table, only slots 0 and 4
     * are.
     */
    static boolean isTriggered(int slot) {
        if (getTuning(slot) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps a skill slot 0..4 to its skillLevels byte; any other slot returns 0, so isTriggered is false
     * for it.
     */
    static byte getTuning(int slot) {
        switch (slot) {
            case 0: {
                return skillLevels[0][0];
            }
            case 1: {
                return skillLevels[2][3];
            }
            case 2: {
                return skillLevels[2][2];
            }
            case 3: {
                return skillLevels[1][1];
            }
            case 4: {
                return skillLevels[1][0];
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Active skill-level rows. The zero entries leave slots 1, 2 and 3 locked, and regeneration uses
     * maxStack minus these values.
     */
    static byte[][] skillLevels = {
            { 1, 0 },
            { 1, 0 },
            { 0, 0, 0, 0 }
    };

    /**
     * Same row shape as skillLevels: 2, 2 and 4 entries.
     */
    static byte[][] skillRequiredLevels = {
            { 1, 3 },
            { 1, 5 },
            { 2, 2, 3, 6 }
    };

}
