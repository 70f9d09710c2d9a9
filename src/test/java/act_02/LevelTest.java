package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Level objects (stage 8), the bosses of each place, the pet, the in-game menu and the scripted scenes,
 * played through keys. Hero positions are set directly only to skip the walk between objects.
 */
public class LevelTest extends GameFixture {


    // ------------------------------------------------------------------ level objects

    /**
     * The door blocks a walk and a leap; walking up to it starts the battle area in front of it,
     * and its wave cleared queues the toggle (3) that opens the door (mode 0 vanishes).
     */
    @Test
    public void doorOpensWhenTheBattleAreaBeforeItIsCleared() throws Exception {
        play();
        game.toStage(8);
        game.press(GameHost.RIGHT, 30);
        assertEquals("stopped in front of the door at x 160", 150, game.number("player.posX"));
        // The one-second wait lets the leap finish before x is checked.
        game.press('3');
        Thread.sleep(1000);
        assertTrue("a leap does not clear it", game.number("player.posX") < 160);
        game.waitFor("enemyCount", 1, 2000);
        // Property 0 is HP, so setting it to 1 lets a single hit clear the wave.
        GameHost.set(game.field("enemies.0.properties.0"), "value", Short.valueOf((short) 1));
        game.press(GameHost.RIGHT);
        // At most 40 strikes. The loop stops as soon as no enemy is left.
        for (int i = 0; i < 40 && game.number("enemyCount") > 0; i++) {
            game.press(GameHost.FIRE, 1);
        }
        // The door is objects[0]. Its mode 0 vanishing shows as inUse 0.
        game.waitFor("objects.0.inUse", 0, 3000);
        game.press(GameHost.RIGHT, 10);
        assertTrue(game.number("player.posX") > 170);
    }

    /** Struck with the sword to full health, a trap plays its target anim and writes its cell. */
    @Test
    public void trapStruckFourTimesWritesItsCellIntoTheMap() throws Exception {
        play();
        game.toStage(8);
        game.place(215, 304);
        assertEquals("cell (3, 17) starts empty", 1, cell(3, 17));
        // At most 8 strikes, 150 ms apart, so the four hits the trap needs can land.
        for (int i = 0; i < 8 && cell(3, 17) == 1; i++) {
            game.press(GameHost.FIRE);
            Thread.sleep(150);
        }
        assertEquals("the trap's cell 2 (solid) is written", 2, cell(3, 17));
        assertEquals(4, game.number("objects.1.health"));
    }

    /**
     * A struck switch (sprite Pickup) loses its health again every 20 frames unless struck on to
     * full (4); only full health writes its cell.
     */
    @Test
    public void switchHealthDecaysUnlessStruckToFull() throws Exception {
        play();
        game.toStage(8);
        game.place(275, 304);
        game.press(GameHost.FIRE);
        // Health 1 after one strike, then back to 0 through decay alone.
        game.waitFor("objects.2.health", 1, 2000);
        game.waitFor("objects.2.health", 0, 3000);
        assertEquals("not written", 1, cell(6, 16));
        for (int i = 0; i < 8 && cell(6, 16) == 1; i++) {
            game.press(GameHost.FIRE);
            Thread.sleep(150);
        }
        assertEquals(2, cell(6, 16));
    }

    /** A moving platform carries its damage: the hero standing in its path is hurt. */
    @Test
    public void movingPlatformHurtsTheHeroItMeets() throws Exception {
        play();
        game.toStage(8);
        int x = game.number("objects.3.posX");
        Thread.sleep(300);
        assertTrue("it moves", game.number("objects.3.posX") != x);
        game.place(400, 304);
        // The hero starts this stage at 200 HP, so any hit shows as a value below it.
        assertTrue("HP drops below 200", game.until("player.properties.0.value", -1, 200, 3000));
    }

    /** A falling platform shakes once the hero touches it, then drops out of the stage. */
    @Test
    public void fallingPlatformDropsAwayAfterTheHeroTouchesIt() throws Exception {
        play();
        game.toStage(8);
        game.place(440, 304);
        game.press(GameHost.RIGHT, 3);
        game.waitFor("objects.4.inUse", 0, 5000);
        assertTrue(game.number("objects.4.posY") > 290 + 200);
    }

    /**
     * The unseen hazard area (triggerSpawns) hurts the hero by its damage less his defence; the box
     * (boxSpawns) next to it is scenery.
     */
    @Test
    public void hazardAreaHurtsTheHero() throws Exception {
        play();
        game.toStage(8);
        game.place(535, 304);
        assertTrue("HP drops below 200", game.until("player.properties.0.value", -1, 200, 3000));
        // 200 - 11 + 5 = 194, which allows one hit of 11 and 5 to spare.
        assertTrue("15 less the defence 4", game.number("player.properties.0.value") <= 200 - 11 + 5);
        boolean animates = false;
        // The box must change frameStep within ten 60 ms waits.
        for (int i = 0, step = game.number("boxes.0.frameStep"); i < 10 && !animates; i++) {
            Thread.sleep(60);
            animates = game.number("boxes.0.frameStep") != step;
        }
        assertTrue("the drawn box beside it only animates", animates);
    }

    /** A strip (dir 1) carries the hero standing on it to the right. */
    @Test
    public void stripCarriesTheHero() throws Exception {
        play();
        game.toStage(8);
        game.place(650, 304);
        Thread.sleep(1000);
        assertTrue("carried right from 650: " + game.number("player.posX"), game.number("player.posX") > 680);
    }

    /**
     * The hero jumps from the floor onto a waypoint mover (steering under it) and rides along,
     * keeping his place on it through a waypoint it overshoots (moved to 879, off its 2-pixel step).
     */
    @Test
    public void moverCarriesTheHeroAlongItsWaypoints() throws Exception {
        play();
        game.toStage(8);
        ((short[]) game.field("items.0.waypoints"))[2] = 879;
        game.place(game.number("items.0.posX"), 304);
        game.press(GameHost.UP, 2);
        // The hero stands on the mover when his posY is its posY less 15. He is steered by short
        // taps while in the air, up to 20 times.
        for (int i = 0; i < 20 && game.number("player.posY") != game.number("items.0.posY") - 15; i++) {
            int key = game.number("player.posX") < game.number("items.0.posX") ? GameHost.RIGHT : GameHost.LEFT;
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            Thread.sleep(40);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        assertEquals("standing on the mover's top", game.number("items.0.posY") - 15, game.number("player.posY"));
        int x = game.number("player.posX");
        Thread.sleep(500);
        assertTrue(game.number("player.posX") != x);
        game.waitFor("items.0.posX", 820, 10000);
        Thread.sleep(100);
        // The hero's offset from the mover is taken at 820 and compared again at 879.
        int dx = game.number("player.posX") - 820;
        game.waitFor("items.0.posX", 879, 10000);
        Thread.sleep(100);
        assertEquals("his place on the mover", dx, game.number("player.posX") - 879);
    }

    /** A falling mover drops away after the hero jumps onto it and comes back (event 24). */
    @Test
    public void fallingMoverDropsAndComesBack() throws Exception {
        play();
        game.toStage(8);
        game.place(560, 304);
        game.press(GameHost.UP, 2);
        game.waitFor("items.1.dropPhase", 3, 3000);
        game.waitFor("items.1.inUse", 0, 3000);
        game.waitFor("items.1.inUse", 1, 5000);
        assertEquals(270, game.number("items.1.posY"));
    }

    /** Pickups (Boss mode 2): heal, a coin that flies to the HUD, experience. */
    @Test
    public void pickupsHealPayAndTeach() throws Exception {
        play();
        game.toStage(8);
        // HP is lowered to 100 so that the heal's +50 shows as 150.
        GameHost.set(game.field("player.properties.0"), "value", Short.valueOf((short) 100));
        game.place(725, 304);
        game.press(GameHost.RIGHT, 20);
        game.waitFor("player.properties.0.value", 150, 3000);
        assertTrue("MP 10 (and the pet's)", game.number("player.properties.1.value") >= 10);
        assertEquals(1, game.number("player.properties.6.value"));
        assertEquals(10, game.number("player.properties.5.value"));
        assertEquals("the coin flies to the HUD", 3, game.number("stageDrops.1.state.1"));
        game.waitFor("stageDrops.1.inUse", 0, 3000);
        assertFalse(((Boolean) game.field("stageDrops.0.inUse")).booleanValue());
    }

    // ------------------------------------------------------------------ bosses

    /**
     * Place 1: stage 2's intro leads on to stage 4, whose intro shows its boss (type 17) and
     * holds the hero in the first screen; the boss struck down lifts the hold, and the stage's
     * exit opens the world map.
     */
    @Test
    public void stage4BossHoldsTheHeroInItsScreenUntilItFalls() throws Exception {
        play();
        // Stage 2 is loaded directly. Its intro then moves on to stage 4, hence the long wait.
        GameHost.set(canvasClass(), "currentStage", Byte.valueOf((byte) 2));
        GameHost.call(game.canvas, "requestTransition", Byte.valueOf((byte) 0), Byte.valueOf((byte) 15));
        game.waitFor("currentStage", 4, 20000);
        game.waitForIntro(4);
        assertEquals(17, bossType(0));
        assertEquals("shown by the intro", 1, game.number("sprites.0.visible"));
        // clampMaxX 320 holds the hero in the first screen, and -1 means no hold.
        assertEquals(320, game.number("clampMaxX"));
        strikeDown(0);
        assertEquals("the hold is lifted", -1, game.number("clampMaxX"));
        game.place(900, 512);
        game.press(GameHost.RIGHT, 4);
        // gameState 18 is the world map.
        game.waitFor("gameState", 18, 3000);
    }

    /**
     * Place 2: stage 5's exit leads to its boss (type 18), with its bar. Struck down it drops its
     * reward, gives the second pet, opens place 3 and wakes the portal to the world map.
     */
    @Test
    public void stage6GuardianGivesThePetAndOpensPlace3() throws Exception {
        play();
        game.toStage(5);
        game.throughExit(6);
        assertEquals(18, bossType(0));
        assertEquals("its bar's full value", 100, game.number("sprites.0.properties.0.max"));
        assertEquals("the portal is hidden", 0, game.number("objects.0.inUse"));
        strikeDown(0);
        game.waitFor("objects.0.inUse", 1, 3000);
        assertEquals("the second pet", 1, ((byte[]) game.staticField("UpgradeScreen", "unlocked"))[1]);
        // A flag of 0 marks a place open.
        assertEquals("place 3 opens", 0, flags()[3]);
        game.waitFor("player.properties.5.value", 5, 5000);
        assertTrue("the hits pay coins", game.number("player.properties.6.value") >= 1);
        game.waitFor("gameState", 0, 5000);
        toPortal();
    }

    /**
     * Place 3: stage 7's exit leads to its boss (type 19); struck down it opens place 4, its
     * scene (script 7) gives the third pet, and the portal opens the world map.
     */
    @Test
    public void stage32BossScenesTheThirdPetAndOpensPlace4() throws Exception {
        play();
        game.toStage(7);
        game.throughExit(32);
        assertEquals(19, bossType(0));
        strikeDown(0);
        game.waitFor("gameState", 4, 3000);
        assertEquals("place 4 opens", 0, flags()[4]);
        game.waitFor("gameState", 0, 10000);
        assertEquals("the third pet", 1, ((byte[]) game.staticField("UpgradeScreen", "unlocked"))[2]);
        toPortal();
    }

    /** Place 4: stage 8's exit leads to stage 14, whose intro leads into script 13: place 5 opens, then the map. */
    @Test
    public void stage14ScenesOpenPlace5() throws Exception {
        play();
        game.toStage(8);
        game.intoExit(14);
        game.waitFor("gameState", 18, 30000);
        byte[] played = (byte[]) game.staticField("PetRenderer", "scriptsPlayed");
        assertEquals("its intro", 1, played[12]);
        assertEquals("and script 13", 1, played[13]);
        assertEquals("place 5 opens", 0, flags()[5]);
    }

    /**
     * Place 5: stage 15's exit leads to stage 23's two bosses; its intro sends the second off, so
     * only the first's bar shows. The first (type 22) struck down opens place 6 and its portal.
     */
    @Test
    public void stage23BossOpensPlace6() throws Exception {
        play();
        game.toStage(15);
        game.throughExit(23);
        assertEquals(22, bossType(0));
        assertEquals("the second is sent off", 0, game.number("sprites.1.enabled"));
        int[] screen = game.render();
        // Pixels are row-major at 320 per row: (304, 64) is the first bar. Masking drops alpha
        // before comparing the colour.
        assertEquals("the first bar", 0xebebeb, screen[64 * 320 + 304] & 0xffffff);
        // At row 230 the pixel under a second bar would differ from the background at x 200.
        assertEquals("no second bar below it", screen[230 * 320 + 200], screen[230 * 320 + 304]);
        strikeDown(0);
        assertEquals("place 6 opens", 0, flags()[6]);
        game.waitFor("objects.0.inUse", 1, 3000);
        game.waitFor("gameState", 0, 5000);
        toPortal();
    }

    /** Place 6: stage 24's exit leads to the last boss (type 20): his fall plays script 19, whose credits roll back to the title. */
    @Test
    public void lastBossRollsTheCreditsBackToTheTitle() throws Exception {
        play();
        game.toStage(24);
        game.throughExit(30);
        assertEquals(20, bossType(0));
        strikeDown(0);
        // gameState 1 is the credits roll. menuScroll falls as it moves up.
        game.waitFor("gameState", 1, 5000);
        int scroll = game.number("menuScroll");
        Thread.sleep(500);
        assertTrue("the credits scroll up", game.number("menuScroll") < scroll);
        // skip the roll's end: its top near -50
        GameHost.set(game.canvas, "menuScroll", Short.valueOf((short) -45));
        game.waitFor("uiState", 3, 5000);
    }

    /** Right soft ("Skip") ends the credits at once. */
    @Test
    public void creditsSkipToTheTitle() throws Exception {
        play();
        game.toStage(30);
        // changeState(1) starts the credits directly, without a boss fight.
        GameHost.call(game.canvas, "changeState", Byte.valueOf((byte) 1));
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("uiState", 3, 5000);
    }

    // ------------------------------------------------------------------ the pet

    /** The town intro's pet follows the hero and restores HP and MP by its level (5 a level). */
    @Test
    public void petFollowsTheHeroAndRestoresHpAndMp() throws Exception {
        play();
        game.waitFor("hero.pet.engaged", 1, 5000);
        game.press(GameHost.LEFT, 20);
        Thread.sleep(1500);
        assertTrue("beside the hero", Math.abs(game.number("hero.pet.posX") - game.number("player.posX")) < 40);
        GameHost.set(game.field("player.properties.0"), "value", Short.valueOf((short) 100));
        // A level 1 pet restores 5 a tick: 100 + 5.
        game.waitFor("player.properties.0.value", 105, 3000);
        assertEquals(5, game.number("player.properties.1.value"));
    }

    /** Pet tab: holding 5 feeds the pet food until a level; its notice waits for 5. */
    @Test
    public void holdingFiveInThePetTabFeedsAndLevelsThePet() throws Exception {
        play();
        // 40 food covers one level costing 30, which leaves the 10 checked below.
        GameHost.set(game.field("player"), "points", Integer.valueOf(40));
        openMenuTab(2);
        assertEquals(4, game.number("subMode"));
        game.press(GameHost.FIRE, 20);
        assertEquals("pet level 2", 2, ((byte[]) game.staticField("Hero", "petLevels"))[0]);
        assertEquals("30 food eaten", 10, game.number("player.points"));
        assertEquals("level-up notice", 1, ((Number) game.staticField("UpgradeScreen", "state")).intValue());
        game.press(GameHost.FIRE);
        assertEquals(0, ((Number) game.staticField("UpgradeScreen", "state")).intValue());
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("gameState", 0, 2000);
        GameHost.set(game.field("player.properties.0"), "value", Short.valueOf((short) 100));
        // At pet level 2 the restore is 10 a tick.
        game.waitFor("player.properties.0.value", 100 + 2 * 5, 3000);
    }

    /** The pet tab changes the pet only to an unlocked one (a boss's defeat unlocks the second). */
    @Test
    public void petTabSwitchesOnlyToUnlockedPets() throws Exception {
        play();
        openMenuTab(2);
        game.press(GameHost.DOWN);
        // actionType 12 is the first pet and 13 the second.
        assertEquals("locked: still the first pet", 12, game.number("hero.pet.actionType"));
        ((byte[]) game.staticField("UpgradeScreen", "unlocked"))[1] = 1;
        // UP then DOWN re-selects the slot once it is unlocked.
        game.press(GameHost.UP);
        game.press(GameHost.DOWN);
        assertEquals(13, game.number("hero.pet.actionType"));
        assertEquals(1, ((Number) game.staticField("UpgradeScreen", "selectedSlot")).intValue());
    }

    // ------------------------------------------------------------------ the in-game menu

    /** System tab: continue, settings (music), help pages, end game to the title. */
    @Test
    public void systemTabContinuesSetsHelpsAndEndsTheGame() throws Exception {
        play();
        openMenuTab(0);
        game.press(GameHost.FIRE);
        game.waitFor("gameState", 0, 2000);
        openMenuTab(0);
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        assertEquals("settings", 1, game.number("subMenuState"));
        game.press(GameHost.UP);
        assertEquals("music on", 1, game.number("musicOn"));
        game.press(GameHost.DOWN);
        assertEquals("music off", 0, game.number("musicOn"));
        game.press(GameHost.RIGHT_SOFT);
        assertEquals(4, game.number("subMenuState"));
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        assertEquals("help", 2, game.number("subMenuState"));
        game.press(GameHost.RIGHT);
        assertEquals("page 2", 1, game.number("cursorCol"));
        game.press(GameHost.RIGHT_SOFT);
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        game.waitFor("uiState", 3, 5000);
    }

    /** Left and right turn the tabs: system, quests, pet, status, skills, and round. */
    @Test
    public void menuTabsTurnRound() throws Exception {
        play();
        openMenuTab(0);
        // subMode after each left turn: quests 3, pet 4, status 5, skills 6, then system 0.
        int[] subModes = {3, 4, 5, 6, 0};
        for (int i = 0; i < subModes.length; i++) {
            game.press(GameHost.LEFT);
            assertEquals(subModes[i], game.number("subMode"));
        }
        game.press(GameHost.RIGHT);
        assertEquals("back to skills", 6, game.number("subMode"));
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("gameState", 0, 2000);
    }

    /** Quests: the cursor only moves onto quests that are open. */
    @Test
    public void questCursorSkipsClosedQuests() throws Exception {
        play();
        openMenuTab(1);
        game.press(GameHost.DOWN);
        assertEquals("quest 2 is closed", 0, game.number("selectedRow"));
        ((byte[]) game.staticField("UpgradeScreen", "slotMarks"))[2] = 1;
        // The pause lets the menu see the opened quest before the cursor moves.
        Thread.sleep(200);
        game.press(GameHost.DOWN);
        assertEquals(1, game.number("selectedRow"));
    }

    /** Skills: 5 edits; points go to skills the hero's level allows; a locked one takes none. */
    @Test
    public void skillPointsGoOnlyToUnlockedSkills() throws Exception {
        play();
        // Two points: one for skill row 0, one for row 1. The locked skill must take none.
        GameHost.set(game.loader.loadClass("act_02.Hero"), "skillPoints", Byte.valueOf((byte) 2));
        openMenuTab(4);
        game.press(GameHost.FIRE);
        assertEquals(1, game.number("skillEditing"));
        game.press(GameHost.FIRE);
        byte[][] skillLevels = (byte[][]) game.staticField("Hero", "skillLevels");
        assertEquals(2, skillLevels[0][0]);
        assertEquals(1, ((Number) game.staticField("Hero", "skillPoints")).intValue());
        game.press(GameHost.UP);
        assertEquals("on the level-3 skill", 1, game.number("cursorCol"));
        game.press(GameHost.FIRE);
        assertEquals("locked: no point spent", 1, ((Number) game.staticField("Hero", "skillPoints")).intValue());
        assertEquals(0, skillLevels[0][1]);
        game.press(GameHost.DOWN);
        game.press(GameHost.DOWN);
        assertEquals("row 1", 1, game.number("cursorRow"));
        game.press(GameHost.FIRE);
        assertEquals(2, skillLevels[1][0]);
        assertEquals(0, ((Number) game.staticField("Hero", "skillPoints")).intValue());
    }

    // ------------------------------------------------------------------ scripted scenes

    /**
     * Each stage's intro plays (gameState 4) and hands back to play; all but stage 32's are
     * marked played (its ending, actionId 11, does not mark it, so it plays on every visit).
     */
    @Test
    public void introScriptsPlayAndHandBackToPlay() throws Exception {
        play();
        int[] stages = {5, 6, 7, 24, 30, 32};
        byte[] scripts = (byte[]) game.staticField("PetRenderer", "stageScripts");
        byte[] played = (byte[]) game.staticField("PetRenderer", "scriptsPlayed");
        for (int i = 0; i < stages.length; i++) {
            game.toStage(stages[i]);
            // Stage 32's script stays unplayed, and every other stage's is marked played.
            assertEquals("stage " + stages[i], stages[i] == 32 ? 0 : 1, played[scripts[stages[i]]]);
            if (stages[i] != 30) {
                assertEquals("its intro's end sends the NPC off", 0, game.number("npcs.0.visible"));
            }
            int x = game.number("player.posX");
            game.press(GameHost.RIGHT, 5);
            assertTrue("the hero walks again", game.number("player.posX") > x);
        }
    }

    /** The demo stage (31) plays its scene and returns to the title when its time is up. */
    @Test
    public void demoReturnsToTheTitle() throws Exception {
        play();
        GameHost.set(canvasClass(), "currentStage", Byte.valueOf((byte) 31));
        GameHost.call(game.canvas, "requestTransition", Byte.valueOf((byte) 0), Byte.valueOf((byte) 15));
        game.waitFor("uiState", 15, 5000);
        game.waitFor("uiState", 9, 20000);
        game.waitFor("gameState", 4, 5000);
        // skip most of its 270 frames
        GameHost.set(game.loader.loadClass("act_02.CharacterActor"), "counter", Short.valueOf((short) 250));
        game.waitFor("uiState", 3, 5000);
    }

    // ------------------------------------------------------------------ helpers

    /** A new game, past the town's intro (which gives the pet). */
    private void play() throws Exception {
        game.newGame();
        game.waitFor("stageScript", -1, 5000);
        game.waitFor("gameState", 0, 5000);
        game.waitFor("hero.pet.engaged", 1, 5000);
    }

    /** Opens the in-game menu (left soft) and turns left to the tab: 0 system .. 4 skills. */
    private void openMenuTab(int tab) throws Exception {
        game.press(GameHost.LEFT_SOFT);
        game.waitFor("gameState", 7, 2000);
        for (int i = 0; i < tab; i++) {
            game.press(GameHost.LEFT);
        }
    }

    /** The map cell at (col, row). */
    private int cell(int col, int row) throws Exception {
        // The map is stored row-major, mapCols cells per row.
        return ((short[]) game.field("mapTiles"))[row * game.number("mapCols") + col];
    }

    /** The boss's type (Enemy stats[17]). */
    private int bossType(int i) throws Exception {
        return ((short[]) game.field("sprites." + i + ".stats"))[17];
    }

    /** Skips most of the fight (one hit left), then walks up to the boss and strikes it down. */
    private void strikeDown(int i) throws Exception {
        GameHost.set(game.field("sprites." + i + ".properties.0"), "value", Short.valueOf((short) 1));
        // 40 pixels left of the boss at its height, so strikes reach it.
        game.place(game.number("sprites." + i + ".posX") - 40, game.number("sprites." + i + ".posY"));
        // At most 10 strikes, ending once the boss is disabled.
        for (int k = 0; k < 10 && game.number("sprites." + i + ".enabled") == 1; k++) {
            game.press(GameHost.FIRE);
        }
        game.waitFor("sprites." + i + ".enabled", 0, 3000);
    }

    /** The portal (objects[0], x 240) a boss woke: the hero walks into it and the world map opens. */
    private void toPortal() throws Exception {
        // Starts right of the portal at x 240 and walks left into it.
        game.place(260, 304);
        game.press(GameHost.LEFT, 6);
        game.waitFor("gameState", 18, 3000);
    }

    private byte[] flags() throws Exception {
        return (byte[]) game.staticField("MainCanvas", "flags");
    }

    private Class canvasClass() throws Exception {
        return game.loader.loadClass("act_02.MainCanvas");
    }
}
