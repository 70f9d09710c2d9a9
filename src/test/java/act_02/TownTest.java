package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The town (stage 0) and the world: NPC dialogs, the weapon shop, the mini game, the world map,
 * stage exits and the runner stage (3), played through the running MIDlet with keys. The town
 * holds the weapon master (x 160), the master (x 260), a ticket (x 420), the game master (x 480),
 * an enemy and the exit (x 920..960).
 */
public class TownTest extends GameFixture {

    /**
     * FLOOR_Y is the floor the hero stands on. EXIT_X lies inside the exit's 920..960 range.
     */
    private static final int FLOOR_Y = 304, EXIT_X = 935;


    // ---------------------------------------------------------------- the jobs

    /** 5 beside the weapon master opens his text box, 5 pages through it, then the weapon shop opens. */
    @Test
    public void talkingToTheWeaponMasterOpensTheShop() throws Exception {
        game.newGame();
        // walkTo stops within 8 pixels, so the hero ends between 162 and 178, beside the weapon
        // master at 160.
        walkTo(170);
        game.press(GameHost.FIRE);
        // gameState 3 is the open text box. The shop follows it as gameState 20.
        game.waitFor("gameState", 3, 2000);
        assertEquals("weapon master: opens the weapon shop", game.field("textBody"));
        closeDialog();
        assertTrue("the text was paged", game.number("textPage") > 0);
        game.waitFor("gameState", 20, 2000);
        assertEquals("next hint: the game master", 1, hintFlags()[1]);
    }

    /**
     * In the shop, holding 5 moves upgrade points into the sword until it levels up and hits
     * harder; points short of one step (100 / 50 at level 1) stay where they are.
     */
    @Test
    public void holdingFiveInTheWeaponShopLevelsTheSwordUp() throws Exception {
        openWeaponShop();
        // One point is short of a step, so ten presses must leave both the point and the bar
        // untouched.
        game.setProperty(20, 1);
        game.press(GameHost.FIRE, 10);
        assertEquals("short of a step", 1, game.property(20));
        assertEquals(0, ((int[]) game.staticField("UpgradeScreen", "upgradeProgress"))[0]);
        game.setProperty(20, 100);
        // The key is held, not tapped, because points move only while 5 stays down. It is released
        // once the level-up (state 1) shows.
        down(GameHost.FIRE);
        game.waitForStatic("UpgradeScreen", "state", 1, 6000);
        up(GameHost.FIRE);
        assertEquals("sword level", 2, ((byte[]) game.staticField("Hero", "weaponLevels"))[0]);
        // Each level adds 5 to the base attack: 5 + 2 * 5 = 15 at level 2.
        assertEquals("sword attack 5 + 2 * 5", 15, ((byte[]) game.staticField("Hero", "weaponAttack"))[0]);
        assertEquals("the points went into the bar", 0, game.property(20));
        // 5 dismisses the level-up, back to state 0 with an empty bar.
        game.press(GameHost.FIRE);
        game.waitForStatic("UpgradeScreen", "state", 0, 2000);
        assertEquals("the bar starts again", 0, ((int[]) game.staticField("UpgradeScreen", "upgradeProgress"))[0]);
        // Down selects entry 1, and right soft leaves the shop for play.
        game.press(GameHost.DOWN);
        game.waitForStatic("UpgradeScreen", "selected", 1, 2000);
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("gameState", 0, 2000);
    }

    /**
     * The hero walks over a ticket (its notice shows), the game master opens the slot machine, a
     * spin stops its reels one by one and pays a prize or 30 gold, and the ticket's two spins use
     * it up.
     */
    @Test
    public void aTicketBuysSpinsOnTheSlotMachine() throws Exception {
        game.newGame();
        // Walking to 430 carries the hero across the ticket at 420. Its notice (gameState 25)
        // closes by itself, with no key.
        walkTo(430);
        game.waitFor("gameState", 25, 3000);
        assertEquals("one ticket", 1, game.property(16));
        game.waitFor("gameState", 0, 5000);
        // 470 is within reach of the game master at 480.
        walkTo(470);
        game.press(GameHost.FIRE);
        game.waitFor("gameState", 3, 2000);
        closeDialog();
        game.waitFor("gameState", 14, 2000);
        assertEquals("two spins per ticket", 2, ((Number) game.staticField("SlotScreen", "spinsLeft")).intValue());
        // A snapshot taken before the spin lets the payout be checked as a difference, whatever
        // the starting gold.
        int[] before = properties();
        spin();
        boolean[] stopped = (boolean[]) game.staticField("SlotScreen", "reelStopped");
        assertTrue("the reels stopped", stopped[0] && stopped[1] && stopped[2]);
        assertEquals("one spin used", 1, ((Number) game.staticField("SlotScreen", "spinsUsed")).intValue());
        int[] reels = (int[]) game.staticField("SlotScreen", "reelResults");
        byte[][] prizes = (byte[][]) game.staticField("SlotScreen", "prizeTable");
        // The reels are random, so both outcomes are checked. A prize row holds (property index,
        // amount), and a loss puts 30 into gold (property 6).
        if (reels[0] == reels[1] && reels[1] == reels[2]) {
            byte[] prize = prizes[reels[0]];
            assertEquals("the prize is paid", before[prize[0]] + prize[1], game.property(prize[0]));
            assertTrue("its text names it", resultText().endsWith("+" + prize[1]));
        } else {
            assertEquals("a loss pays 30 gold", before[6] + 30, game.property(6));
            assertTrue("its text names the 30 gold", resultText().endsWith("+30"));
        }
        // every result (0..5 three alike, 6 a loss) names what it pays
        Class slot = game.loader.loadClass("act_02.SlotScreen");
        // Forcing winType checks every result's text through render, without waiting for the reels
        // to land on it.
        for (int result = 0; result <= 6; result++) {
            GameHost.set(slot, "winType", Integer.valueOf(result));
            assertTrue("result " + result, resultText().endsWith("+" + (result < 6 ? prizes[result][1] : 30)));
        }
        // 5 dismisses the first result, spin() plays the ticket's second spin, and 5 dismisses
        // that result too.
        game.press(GameHost.FIRE);
        spin();
        game.press(GameHost.FIRE);
        // The ticket may still count as held after its second result. One more 5 then uses it up,
        // and the pause lets the game thread apply it.
        if (game.property(16) == 1) {
            game.press(GameHost.FIRE);
            Thread.sleep(200);
            assertEquals("the ticket is used up", 0, game.property(16));
        }
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("gameState", 0, 2000);
    }

    /** With both NPCs heard, 5 at the town's exit opens the world map; the cursor picks the first place. */
    @Test
    public void theTownExitOpensTheWorldMap() throws Exception {
        game.newGame();
        // Value 2 in both hint flags marks both NPCs as heard, which the exit requires.
        hintFlags()[0] = 2;
        hintFlags()[1] = 2;
        // Starting at 880 keeps the walk to the exit short.
        placeHero(880);
        walkTo(EXIT_X);
        game.press(GameHost.FIRE);
        game.waitFor("gameState", 18, 2000);
        game.waitFor("uiState", 9, 10000);
        game.press(GameHost.RIGHT);
        // Right moves the cursor from place 0 to place 1, the tutorial.
        assertEquals(1, ((Number) GameHost.get(game.field("upgradeScreen"), "locationIndex")).intValue());
        game.press(GameHost.FIRE);
        // subMode 2 is the question before entering. Left soft accepts it, and uiState 15 is the
        // loading screen.
        game.waitForStatic("UpgradeScreen", "subMode", 2, 2000);
        game.press(GameHost.LEFT_SOFT);
        game.waitFor("uiState", 15, 2000);
        game.waitFor("uiState", 9, 10000);
        assertEquals("the tutorial", 1, game.number("currentStage"));
    }

    /**
     * A stage's exit loads, through the loading screen, the stage and spawn point its row names;
     * a place entered from the world map then starts at its first spawn, not at that one.
     */
    @Test
    public void anExitLeadsToTheSpawnItNamesAndTheMapToAPlacesFirst() throws Exception {
        game.newGame();
        // Exit row 0 of stage 9 names the town's spawn 1.
        game.toStage(9);
        game.throughExit(0);
        assertEquals("spawn 1: the town's right end", 880, game.number("player.posX"));
        assertEquals("facing left", 0, game.number("player.facing"));
        townExitToMap();
        ((byte[]) game.staticField("MainCanvas", "flags"))[2] = 0;
        game.press(GameHost.RIGHT);
        game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE);
        game.waitFor("uiState", 15, 2000);
        waitForStagePlay();
        assertEquals(5, game.number("currentStage"));
        assertEquals("its left end", 64, game.number("player.posX"));
    }

    /** 5 beside the master opens his line; play goes on after it. */
    @Test
    public void talkingToTheMasterOpensHisLine() throws Exception {
        game.newGame();
        walkTo(270);
        game.press(GameHost.FIRE);
        game.waitFor("gameState", 3, 2000);
        assertEquals("master: a word, then play goes on", game.field("textBody"));
        closeDialog();
        game.waitFor("gameState", 0, 2000);
    }

    /** The runner scrolls by itself, the arrows steer the hero, and its exit opens the next place. */
    @Test
    public void theRunnerScrollsAndItsExitOpensTheNextPlace() throws Exception {
        toWorldMap();
        game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE);
        game.waitForStatic("UpgradeScreen", "subMode", 2, 2000);
        // Here right soft goes on to the runner (stage 3), where left soft or 5 loads the tutorial
        // (stage 1).
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("uiState", 15, 2000);
        waitForStagePlay();
        assertEquals(3, game.number("currentStage"));
        int camera = game.number("cameraX");
        // No key is pressed, so any growth of cameraX is the runner's own scroll.
        Thread.sleep(500);
        assertTrue("the screen scrolls by itself", game.number("cameraX") > camera);
        int y = game.number("player.posY");
        game.press(GameHost.UP, 4);
        assertTrue("up steers the hero up", game.number("player.posY") < y);
        // Right is held for the whole run, up to 20 seconds, until the exit starts (gameState 18).
        down(GameHost.RIGHT);
        game.waitFor("gameState", 18, 20000);
        up(GameHost.RIGHT);
        game.waitFor("uiState", 9, 10000);
        assertEquals("the next place opens", 0, ((byte[]) game.staticField("MainCanvas", "flags"))[2]);
        assertEquals("and is marked on the map", 1, ((byte[]) game.staticField("UpgradeScreen", "slotMarks"))[2]);
    }

    // ---------------------------------------------------------------- the rules they rest on

    /**
     * The town's exit stays shut until the game master was heard after the weapon master; the
     * game master without ticket or 200 gold sends the hero back to play, with 200 gold he opens
     * the mini game, whose spin then costs the gold, and the next spin ends the game.
     */
    @Test
    public void theGameMasterNeedsTicketOrGoldAndTheExitBothTalks() throws Exception {
        game.newGame();
        hintFlags()[0] = 2;
        hintFlags()[1] = 1;
        placeHero(880);
        walkTo(EXIT_X);
        game.press(GameHost.FIRE);
        // The pause gives a 5 that would open the exit time to act. gameState must still read 0.
        Thread.sleep(300);
        assertEquals("the exit is shut", 0, game.number("gameState"));
        // 5 within the attack's chain window (21 frames) would go on attacking, not talk.
        Thread.sleep(1500);
        placeHero(500);
        walkTo(470);
        // With no gold and no ticket from the new game, the game master sends the hero back to
        // play, yet still counts as heard.
        game.setProperty(6, 0);
        talk();
        game.waitFor("gameState", 0, 3000);
        assertEquals("heard the game master", 2, hintFlags()[1]);
        game.setProperty(6, 200);
        // This waits out the chain window again before the next 5.
        Thread.sleep(1500);
        talk();
        game.waitFor("gameState", 14, 3000);
        // The first 5 starts a spin and takes the 200 gold at once. The three presses after it
        // stop the reels.
        game.press(GameHost.FIRE);
        Thread.sleep(200);
        assertEquals("the spin cost 200 gold", 0, game.property(6));
        for (int i = 0; i < 3; i++) {
            game.press(GameHost.FIRE);
        }
        game.waitFor("slotScreen.busy", 0, 10000);
        // The first 5 dismisses the result. The second would start a spin with neither ticket nor
        // gold, which ends the game.
        game.press(GameHost.FIRE);
        game.press(GameHost.FIRE);
        assertTrue("no ticket, no gold: game over", ((Boolean) GameHost.get(game.field("slotScreen"), "gameOver")).booleanValue());
    }

    /**
     * The sword's last level-up (5 to 6) marks it owned and shows the top-level notice; the bow
     * levels on its own cost, and at the top no points are taken.
     */
    @Test
    public void theLastLevelUpShowsTheTopLevelNotice() throws Exception {
        openWeaponShop();
        byte[] levels = (byte[]) game.staticField("Hero", "weaponLevels");
        // Level 5 is one step below the top, and 500 points cover that step.
        levels[0] = 5;
        game.setProperty(20, 500);
        down(GameHost.FIRE);
        game.waitForStatic("UpgradeScreen", "state", 1, 10000);
        up(GameHost.FIRE);
        assertEquals(6, levels[0]);
        game.press(GameHost.FIRE);
        // The top-level notice (state 2) follows once the level-up is dismissed.
        game.waitForStatic("UpgradeScreen", "state", 2, 2000);
        assertTrue("owned", ((boolean[]) game.staticField("UpgradeScreen", "owned"))[0]);
        game.press(GameHost.FIRE);
        game.waitForStatic("UpgradeScreen", "state", 0, 2000);
        // At the top, five presses must show the notice again and leave these points as they are.
        int points = game.property(20);
        game.press(GameHost.FIRE, 5);
        game.waitForStatic("UpgradeScreen", "state", 2, 2000);
        assertEquals("no points go into a weapon at the top", points, game.property(20));
        game.press(GameHost.FIRE);
        game.waitForStatic("UpgradeScreen", "state", 0, 2000);
        // Down selects the bow, whose first step 200 points cover.
        game.press(GameHost.DOWN);
        game.setProperty(20, 200);
        down(GameHost.FIRE);
        game.waitForStatic("UpgradeScreen", "state", 1, 10000);
        up(GameHost.FIRE);
        assertEquals("bow level", 2, levels[1]);
        // The bow's base is 20, plus 5 per level.
        assertEquals("bow attack 20 + 2 * 5", 30, ((byte[]) game.staticField("Hero", "weaponAttack"))[1]);
    }

    /**
     * On the world map a locked place says so, back asks whether to leave (no stays), and the
     * tutorial walks the hero into its exit, which leads on to the runner with full HP; after it
     * the first place loads its stage without asking.
     */
    @Test
    public void theWorldMapLocksPlacesAndTheTutorialLeadsToTheRunner() throws Exception {
        toWorldMap();
        game.press(GameHost.RIGHT);
        game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE);
        // Place 2 is locked, so the notice shows and the cursor stays in subMode 0.
        assertTrue("locked", ((Boolean) game.staticField("UpgradeScreen", "lockedNotice")).booleanValue());
        assertEquals(0, ((Number) game.staticField("UpgradeScreen", "subMode")).intValue());
        // Right soft asks whether to leave (subMode 1). Right soft again answers no and returns to
        // subMode 0.
        game.press(GameHost.RIGHT_SOFT);
        game.waitForStatic("UpgradeScreen", "subMode", 1, 2000);
        game.press(GameHost.RIGHT_SOFT);
        game.waitForStatic("UpgradeScreen", "subMode", 0, 2000);
        game.press(GameHost.LEFT);
        game.press(GameHost.FIRE);
        game.waitForStatic("UpgradeScreen", "subMode", 2, 2000);
        game.press(GameHost.FIRE);
        game.waitFor("uiState", 15, 2000);
        game.waitFor("uiState", 9, 10000);
        assertEquals(1, game.number("currentStage"));
        // The tutorial walks the hero into its exit by itself, so no key is pressed while the
        // stage becomes 3.
        game.waitFor("currentStage", 3, 30000);
        waitForStagePlay();
        // Property 0 (HP) must equal its BoundedValue max.
        assertEquals("full HP on the runner", ((Number) GameHost.get(((Object[]) game.field("player.properties"))[0], "max")).intValue(), game.property(0));
        assertTrue("the tutorial gave the permit", ((Boolean) game.staticField("UpgradeScreen", "hasPermit")).booleanValue());
    }

    /** The runner pushes a hero who lags behind with the screen's left edge. */
    @Test
    public void theRunnerPushesALaggingHero() throws Exception {
        toWorldMap();
        game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE);
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("uiState", 15, 2000);
        waitForStagePlay();
        // The screen keeps scrolling while left is held, so the left edge has to push the hero.
        down(GameHost.LEFT);
        Thread.sleep(2000);
        up(GameHost.LEFT);
        // The hero is held about 16 pixels right of the camera, within 12.
        assertEquals("held at the left edge", game.number("cameraX") + 16, game.number("player.posX"), 12);
        assertTrue(game.number("cameraX") > 0);
    }

    // ---------------------------------------------------------------- helpers

    private static void down(int keyCode) {
        // This presses without releasing, so the game sees the key held across frames. up() must
        // follow, or the key stays down for later steps.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    private static void up(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    private byte[] hintFlags() throws Exception {
        return (byte[]) game.staticField("MainCanvas", "hintFlags");
    }

    /** The hero's properties (BoundedValue.value): 0 HP, 6 gold, 7 level, 16 tickets, 20 upgrade points. */
    private int[] properties() throws Exception {
        int[] values = new int[((Object[]) game.field("player.properties")).length];
        for (int i = 0; i < values.length; i++) {
            values[i] = game.property(i);
        }
        return values;
    }

    /** After a stage load: its intro (gameState 4) is over and play holds for a second. */
    private void waitForStagePlay() throws Exception {
        game.waitForPlay(10000);
        long end = System.currentTimeMillis() + 10000;
        // This needs 20 polls in a row, 50 ms apart (about a second). Any break resets the count,
        // so a passing frame of play during the intro does not count.
        for (int stable = 0; stable < 20; Thread.sleep(50)) {
            stable = game.number("gameState") == 0 && game.number("uiState") == 9 ? stable + 1 : 0;
            assertTrue("play goes on after the intro", System.currentTimeMillis() < end);
        }
    }

    /** Puts the hero at x on the floor, skipping a walk that is not the job under test. */
    private void placeHero(int x) throws Exception {
        GameHost.call(game.canvas, "setPlayerLocation", Integer.valueOf(x), Integer.valueOf(FLOOR_Y));
    }

    /** Walks the hero with the arrow keys until he stands within 8 pixels of x. */
    private void walkTo(int x) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Short 50 ms taps instead of a held key let the hero stop within the 8-pixel tolerance
        // instead of overshooting.
        while (Math.abs(game.number("player.posX") - x) > 8) {
            assertTrue("the hero reaches x " + x + ", he is at " + game.number("player.posX"), System.currentTimeMillis() < end);
            int key = game.number("player.posX") < x ? GameHost.RIGHT : GameHost.LEFT;
            down(key);
            Thread.sleep(50);
            up(key);
        }
        // animId 0 is standing. A 5 pressed while the walk still plays would not be taken as talk.
        for (long idle = System.currentTimeMillis() + 2000; game.number("player.animId") != 0; Thread.sleep(20)) {
            assertTrue("the hero stands", System.currentTimeMillis() < idle);
        }
        Thread.sleep(200);
    }

    /** 5 beside an NPC: his text box opens. */
    private void talk() throws Exception {
        game.press(GameHost.FIRE);
        game.waitFor("gameState", 3, 2000);
        closeDialog();
    }

    /** Pages through the text box with 5 until it closes. */
    private void closeDialog() throws Exception {
        // This pages at most 12 times, 400 ms apart, so each press lands on a page that is already
        // shown.
        for (int i = 0; i < 12 && game.number("textActive") == 1; i++) {
            Thread.sleep(400);
            game.press(GameHost.FIRE);
        }
        assertFalse("the text box closed", game.number("textActive") == 1);
    }

    /** From the town (after the new game's intro), straight to the world map through its exit. */
    private void toWorldMap() throws Exception {
        game.newGame();
        townExitToMap();
    }

    /** With both NPCs heard, 5 at the town's exit opens the world map. */
    private void townExitToMap() throws Exception {
        hintFlags()[0] = 2;
        hintFlags()[1] = 2;
        // 920 is the exit's left end, so no walk is needed.
        placeHero(920);
        game.press(GameHost.FIRE);
        game.waitFor("gameState", 18, 2000);
        game.waitFor("uiState", 9, 10000);
    }

    private void openWeaponShop() throws Exception {
        game.newGame();
        walkTo(170);
        talk();
        game.waitFor("gameState", 20, 2000);
    }

    /** The text the slot machine draws over its result (SlotScreen.render, at y 125). */
    private String resultText() throws Exception {
        // An array lets the anonymous Graphics write the text. It stays empty if nothing is drawn
        // at y 125.
        final String[] text = {""};
        // Only drawString records anything. The other overrides let render run without drawing.
        GameHost.call(game.field("slotScreen"), "render", new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                if (y == 125) {
                    text[0] = s;
                }
            }
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setColor(int r, int g, int b) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawImage(Image image, int x, int y, int anchor) {}
            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {}
        });
        return text[0];
    }

    /** 5 starts a spin, three more stop the reels; waits until they come to rest. */
    private void spin() throws Exception {
        game.press(GameHost.FIRE);
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            game.press(GameHost.FIRE);
        }
        // busy drops to 0 once the reels have come to rest.
        game.waitFor("slotScreen.busy", 0, 10000);
    }
}
