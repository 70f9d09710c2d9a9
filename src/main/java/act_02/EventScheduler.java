/*
 * Runs a ring of game events, each a type and two parameters, and keeps five timers that feed
 * events back into that ring. Any code may call the static enqueue. run drains every pending slot
 * through a switch that changes game, HUD and actor state, then advances the tick counter and
 * checks timers, so timer events are handled one run later. checkTrigger is a separate check that
 * either closes the current battle area after its last wave or starts the next wave through event
 * 21. Queue and timer state is static and shared by every instance; the constructor resets the
 * tick counter and arms timer 3.
 */
package act_02;

public final class EventScheduler {
    /**
     * Holds 30 rows but at most 29 pending events: a 30th enqueue moves the tail onto the head,
     * and run then sees the queue as empty.
     */
    private static short[][] eventQueue = new short[30][3];   // 事件队列 30
    private static byte queueHead = 0;    // 队列头 0
    private static byte queueTail = 0;    // 队列尾 0
    private static boolean running;
    private static int tickStep;
    private static int tickCount;
    /**
     * Per timer: [0] remaining firings, [1] tick at which it was armed, [2] interval in ticks.
     */
    private static int[][] timers = new int[5][3];
    private static boolean[] timerActive = new boolean[5];
    private MainCanvas game;

    /**
     * Counts checkTrigger calls spent with all wave enemies gone before the next wave is started.
     */
    int idleTicks;

    /**
     * Waves started in the current battle area, compared with column 7 of that area's row.
     */
    int wave;

    private static int direction;


    public EventScheduler(MainCanvas game) {
        running = true;
        tickStep = 1;
        tickCount = 0;
        // Timer 3 gets a count of 0, so it fires once and goes inactive; event 14 with parameter 3
        // rearms it. From tick 0 it fires at 100, is rearmed at 100 when that event runs, and
        // fires again at 200.
        timers[3][0] = 0;
        timers[3][1] = tickCount;
        timers[3][2] = 100; // 间隔
        timerActive[3] = true;
        this.game = game;
    }

    public final void run() {
        while (queueTail != queueHead) {
            short eventType = eventQueue[queueHead][0];
            short param1 = eventQueue[queueHead][1];
            short param2 = eventQueue[queueHead][2];
            // Each event has its own try block, so a failing handler is only logged and the loop
            // still moves on to the next slot.
            try {
                switch (eventType) {
                    case 4:
                        direction = -direction;
                        break;

                    case 6:
                        // Column 6 of the cell row selects the track set used later by events 21
                        // and 22, column 5 whether event 21 starts its wave (17 to 19); columns 9
                        // and 10 stay free for the follow-up toggle.
                        MainCanvas.waveSet = (byte) ResourceLoader.battleAreas[param1][6];
                        MainCanvas.waveStartMode = (byte) ResourceLoader.battleAreas[param1][5];
                        MainCanvas.slotIndex = (byte) param1;
                        PetRenderer.areaStates[param1] = 0;
                        // The camera is held to the current 320-pixel-wide view until event 38 or
                        // checkTrigger sets both clamps back to -1.
                        MainCanvas.clampMinX = (short) game.cameraX;
                        MainCanvas.clampMaxX = (short) (game.cameraX + 320);
                        break;

                    case 14:
                        switch (param1) {
                            case 3:
                                timerActive[3] = true;
                                // The interval is measured from the tick at which this event runs,
                                // not from the previous firing.
                                timers[3][1] = tickCount;
                                break;
                        }
                        break;
                    case 15:
                        game.changeState((byte) 2);
                        break;
                    case 16:
                        Hero.inputLocked = true;
                        game.screenFlash = true;
                        game.displayModes[3] = 1;
                        break;
                    case 17:
                        // Only a script not yet played switches the game to state 4.
                        if (PetRenderer.scriptsPlayed[param1] == 0) {
                            game.changeState((byte) 4);
                            game.stageScript = -1;
                        }
                        break;
                    case 18:
                        game.changeState((byte) 23);
                        break;
                    case 19:
                        game.changeState((byte) 24);
                        break;
                    case 20:
                        game.changeState((byte) 25);
                        break;

                    case 21: {
                        // The pool's row count bounds the loop, so game.enemies needs at least
                        // that many slots; null slots are skipped.
                        short[][] rows = ResourceLoader.wavePools[MainCanvas.waveSet];
                        for (int i = 0; i < rows.length; i++) {
                            if (game.enemies[i] != null) {
                                game.enemies[i].setupCutscene(rows, i);
                            }
                        }
                        break;
                    }

                    case 22:
                        if (ResourceLoader.wavePools != null) {
                            short[][] rows = ResourceLoader.wavePools[MainCanvas.waveSet];
                            for (int i = 0; i < rows.length; i++) {
                                if (game.enemies[i] != null) {
                                    game.enemies[i].setupFromTable(rows, i);
                                    // Each configured enemy adds one to waveEnemyCount, which
                                    // re-enables the wave-clear test in checkTrigger.
                                    game.waveEnemyCount++;
                                }
                            }
                        }
                        else game.enemies = null;
                        break;

                    case 23:
                        game.items[param1].inUse = true;
                        break;

                    case 24:
                        // Post-increment compares the old value, so an item's timer starting at 0
                        // gets a fresh PathActor on the 36th such event.
                        if (game.items[param1].phaseTimer++ >= 35) {
                            game.items[param1] = new PathActor(param1 , 0);
                        }
                        break;

                    case 25:
                        game.hotspots[param1].inUse = true;
                        break;

                    case 26:
                        game.objects[param1].inUse = true;
                        break;

                    case 27:
                        // param1 is the current HP and param2 the amount healed; the HUD adds 2
                        // per frame while healTimer climbs from -param2 to 0, then sets healTarget.
                        MainCanvas.healTarget = (short) (param1 + param2);
                        MainCanvas.healTimer = (short) -param2;
                        break;

                    case 28:
                        SlotScreen.winFlag = true;
                        SlotScreen.counter = 0;
                        break;

                    case 29:
                        game.stageDrops[param1].idle();
                        break;

                    case 30:
                        game.stageScript = 24;
                        break;

                    case 31:
                        MainCanvas.effectTimer = 0;
                        MainCanvas.pulseIndex = 0;
                        break;

                    case 32:
                        game.player.changeProperty(param1, param2);
                        break;


                    case 35:
                        CharacterActor npc = game.npcs[param1];
                        byte npcPhase = game.npcs[param1].actionType;
                        npc.actionType = npcPhase;
                        // Copies the NPC's actionType into afterDialogAction and flags the NPC as
                        // triggered until event 36 clears the flag.
                        Actor.game.afterDialogAction = npcPhase;
                        game.npcs[param1].triggered = true;
                        break;

                    case 36:
                        if (game.npcs != null) {
                            game.npcs[param1].triggered = false;
                        }
                        break;

                    case 38:
                        MainCanvas.clampMinX = -1;
                        MainCanvas.clampMaxX = -1;
                        game.resetScrollEnd();
                        game.resetLevelFlags();
                        break;

                    case 39:
                        game.changeState((byte) 26);
                }

            } catch (Exception ex) {
                System.out.println("checkEvent error ex   " + ex + ", " + eventType);
            }

            // Wraps the head around the 30-slot ring.
            queueHead = (byte) (++queueHead % 30);
        }

        // The queue is empty here, so both indices restart at 0 and timer events queued below land
        // from slot 0.
        queueHead = queueTail = 0;
        // While running is false, ticks stop and no timer fires.
        if (running) {
            tickCount += tickStep;
        }

        tickTimers();
    }

    public static void enqueue(int type, int param1, int param2) { // 入队
        eventQueue[queueTail][0] = (short) type;
        eventQueue[queueTail][1] = (short) param1;
        eventQueue[queueTail][2] = (short) param2;
        queueTail = (byte) (++queueTail % 30);
    }

    private static void tickTimers() {
        if (running) {
            for (byte i = 0; i < 5; ++i) {
                // Fires once tickCount reaches the arming tick plus the interval. The arming tick
                // is not moved here, so a timer with count 3 fires on three runs in a row before
                // going inactive; one armed with 0 fires once.
                if (timerActive[i] && tickCount >= timers[i][1] + timers[i][2]) {
                    enqueue(14, i, timers[i][0]);
                    if (timers[i][0] > 0) {
                        --timers[i][0];
                    }

                    if (timers[i][0] == 0) {
                        timerActive[i] = false;
                    }
                }
            }
        }

    }




    public final void checkTrigger() {
        // Does nothing until event 22 has counted wave enemies, and then acts only once enemyCount
        // has dropped to 0 or below.
        if (this.game.waveEnemyCount > 0) {
            if (game.enemyCount <= 0) {
                // The area is cleared when started waves reach column 7; column 8 names an
                // optional follow-up event (-1 for none), with columns 9 and 10 as its parameters.
                if (wave >= ResourceLoader.battleAreas[MainCanvas.slotIndex][7]) {
                    this.wave = 0;
                    this.game.waveEnemyCount = 0;
                    PetRenderer.areaStates[MainCanvas.slotIndex] = 2;
                    MainCanvas.clampMinX = (MainCanvas.clampMaxX = -1);
                    this.game.scrollingToTarget = true;
                    this.game.scrollOffset = 0;
                    if (ResourceLoader.battleAreas[MainCanvas.slotIndex][8] != -1) {
                        this.game.queueEvent(ResourceLoader.battleAreas[MainCanvas.slotIndex][8], ResourceLoader.battleAreas[MainCanvas.slotIndex][9], ResourceLoader.battleAreas[MainCanvas.slotIndex][10]);
                    }
                    return;
                }

                // Post-increment: from 0, the next wave starts on the 21st consecutive call with
                // no enemies left. Zeroing waveEnemyCount pauses these checks until event 22
                // counts the new wave.
                if (this.idleTicks++ >= 20) {
                    this.wave++;
                    this.idleTicks = 0;
                    this.game.waveEnemyCount = 0;
                    enqueue(21, 0, 0);
                    return;
                }
            }
        } else {
            this.game.waveEnemyCount = 0;
        }
    }
}
