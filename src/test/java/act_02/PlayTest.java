package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 5: playing a stage (uiState 9, gameState 0). The town (stage 0) holds one patrolling
 * enemy at x=640 and the one-way ledge (y=240, x=704..800) of the shared map; stage 5 holds a
 * melee enemy, a shooter at x=600, a checkpoint at x=250 and a battle area at x=700..760 whose
 * wave comes in from the right (see ResourceBuilder.trackInfor, battleContent, checkpoints).
 */
public class PlayTest extends GameFixture {

    /**
     * FLOOR is the hero's posY when standing on the ground. LEDGE is posY when standing on the
     * one-way ledge.
     */
    private static final int FLOOR = 304, LEDGE = 240;

    @Before
    public void start() throws Exception {
        super.start();
        game.newGame();
        // The town intro drops the hero from y=133.
        game.waitFor("player.posY", FLOOR, 5000);
        // Keys are sent only once the intro has dropped the hero and play has begun.
        game.waitForPlay(5000);
    }

    // ------------------------------------------------------------------ 1. the hero

    /** Arrows walk (the camera follows), up jumps, down crouches, 1 and 3 leap. */
    @Test(timeout = 90000)
    public void heroWalksJumpsCrouchesAndLeaps() throws Exception {
        // left, away from the town's ticket at x=420
        int camera = game.number("cameraX");
        hold(GameHost.LEFT, 800);
        // 352 is the intro x, so the hero must have walked at least 60 px left.
        assertTrue("walked left", game.number("player.posX") < 352 - 60);
        assertEquals("turned left", 0, game.number("player.facing"));
        assertTrue("the camera followed", game.number("cameraX") < camera - 40);

        // Each move starts from the idle anim (0), so a key is not taken mid-action.
        waitIdle();
        hold(GameHost.UP, 100);
        // y grows downward. A jump shows as posY reaching 264 (FLOOR - 40) within a second.
        assertTrue("jumped", game.until("player.posY", -1, FLOOR - 40, 1000));
        game.waitFor("player.posY", FLOOR, 2000);
        waitIdle();
        // up pressed by a hero who stands with an arrow just held jumps, and walks on landing
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHost.LEFT);
        hold(GameHost.UP, 100);
        assertTrue("jumped from a held arrow", game.until("player.posY", -1, FLOOR - 40, 1000));
        game.waitFor("player.posY", FLOOR, 2000);
        // The arrow is released here, so later steps start with no arrow held.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHost.LEFT);
        waitIdle();

        int x = game.number("player.posX");
        hold('3', 100);
        // Anim 4 is the leap.
        assertTrue("leap", game.until("player.animId", 0, 4, 500));
        assertEquals("3 leaps to the right", 1, game.number("player.facing"));
        game.waitFor("player.posY", FLOOR, 2000);
        assertTrue("leapt right", game.number("player.posX") > x + 30);
        waitIdle();
        x = game.number("player.posX");
        hold('1', 100);
        assertTrue("leap", game.until("player.animId", 0, 4, 500));
        assertEquals("1 leaps to the left", 0, game.number("player.facing"));
        game.waitFor("player.posY", FLOOR, 2000);
        assertTrue("leapt left", game.number("player.posX") < x - 30);
        waitIdle();

        game.press(GameHost.DOWN, 1);
        game.waitFor("player.animId", 2, 500);
    }

    /** The one-way ledge holds the hero who jumps onto it; down drops through it to the floor. */
    @Test(timeout = 90000)
    public void oneWayFloorHoldsTheHeroAndDownDropsThrough() throws Exception {
        // x=730 lies within the ledge's 704..800, so a jump from the floor lands on it.
        place(730, FLOOR);
        game.press(GameHost.UP, 1);
        game.waitFor("player.posY", LEDGE, 2000);
        waitIdle();
        // This waits past the landing, to show the ledge holds the hero rather than being passed
        // on the way down.
        Thread.sleep(300);
        assertEquals("the ledge holds", LEDGE, game.number("player.posY"));
        game.press(GameHost.DOWN, 1);
        game.waitFor("player.posY", FLOOR, 2000);
    }

    /** 5 starts the punch; pressing again during each hit chains 8 -> 9 -> 10 -> 52 -> 53. */
    @Test(timeout = 90000)
    public void attackComboChains() throws Exception {
        // Each anim id is wrapped in commas. This keeps 5 from matching inside ",52,".
        StringBuffer seen = new StringBuffer(",");
        // Twelve presses, each followed by a sample of animId, so every combo step should show at
        // least once.
        for (int i = 0; i < 12; i++) {
            game.press(GameHost.FIRE, 1);
            seen.append(game.number("player.animId")).append(',');
        }
        for (int anim : new int[] {8, 9, 10, 52, 53}) {
            assertTrue("combo step " + anim + " in " + seen, seen.indexOf("," + anim + ",") >= 0);
        }
    }

    /**
     * Learned skills on 7, 9, 0 and # start their anims; 7, 9 and 0 need a full MP bar and empty
     * it; every skill empties its hotbar slot, which then charges again.
     */
    @Test(timeout = 90000)
    public void learnedSkillsCostMpAndCoolDown() throws Exception {
        toStage(5);
        learnSkills();
        // Each row is {key, hotbar slot, anim}. Key # uses slot 4.
        int[][] skills = {{'7', 0, 54}, {'9', 1, 13}, {'0', 2, 18}, {'#', 4, 58}};
        for (int[] skill : skills) {
            // Slots and MP are restored before each skill, so one skill's cost cannot block the
            // next.
            chargeSlots();
            setMp(100);
            waitIdle();
            game.press(skill[0], 1);
            assertTrue("skill anim " + skill[2], game.until("player.animId", 0, skill[2], 1000));
            byte[] slots = (byte[]) game.staticField("Hero", "slotStates");
            // A slot state of 1 is emptied. chargeSlots sets 2 for charged.
            assertEquals("slot " + skill[1] + " emptied", 1, slots[skill[1]]);
            if (skill[0] != '#') {
                assertEquals("MP spent", 0, mp());
            } else {
                boolean arrow = false;
                // This polls up to 50 times at 20 ms, about one second.
                for (int i = 0; i < 50 && !arrow; i++, Thread.sleep(20)) {
                    arrow = activeShot("bullets");
                }
                assertTrue("# throws its arrow at frame step 8", arrow);
            }
        }
        Thread.sleep(600);
        // stacks[4] rises above 0 as the emptied slot charges again.
        assertTrue("slot 4 charges", ((byte[]) game.staticField("Hero", "stacks"))[4] > 0);
    }

    /** A skill is refused without a full MP bar, with its slot still charging, or unlearned. */
    @Test(timeout = 90000)
    public void skillNeedsFullMpAChargedSlotAndLearning() throws Exception {
        toStage(5);
        learnSkills();
        chargeSlots();
        // 99 is one short of the full bar of 100.
        setMp(99);
        game.press('7', 1);
        assertFalse(game.until("player.animId", 0, 54, 500));
        setMp(100);
        ((byte[]) game.staticField("Hero", "slotStates"))[0] = 1;
        game.press('7', 1);
        assertFalse(game.until("player.animId", 0, 54, 500));
        // These levels leave slot 1 (key 9) unlearned while the slots are charged.
        GameHost.set(game.loader.loadClass("act_02.Hero"), "skillLevels", new byte[][] {{1, 0}, {1, 0}, {0, 0, 0, 0}});
        chargeSlots();
        game.press('9', 1);
        assertFalse("slot 1 is not learned", game.until("player.animId", 0, 13, 500));
    }

    /** The town allows no skills. */
    @Test(timeout = 90000)
    public void skillsAreLockedInTheTown() throws Exception {
        learnSkills();
        chargeSlots();
        setMp(100);
        game.press('7', 1);
        assertFalse(game.until("player.animId", 0, 54, 500));
        // MP is untouched, so the refusal spent nothing.
        assertEquals(100, mp());
    }

    /** Falling below the map (y >= rows * 16 + 48) drains all HP. */
    @Test(timeout = 90000)
    public void fallingBelowTheMapDrainsHp() throws Exception {
        // y=380 is below the map, so HP (property 0) must reach 0 within 2 s.
        place(100, 380);
        waitProperty(0, 0, 2000);
    }

    // ------------------------------------------------------------------ 2. enemies

    /** The town enemy walks its script: to x=600, then to x=680. */
    @Test(timeout = 90000)
    public void enemyWalksItsScript() throws Exception {
        Object enemy = sprite(0);
        // min starts high and max low, so the first sample sets both.
        int min = 9999, max = 0;
        // 80 samples at 100 ms, about 8 s, cover one pass of the patrol.
        for (int i = 0; i < 80; i++) {
            int x = ((Number) GameHost.get(enemy, "posX")).intValue();
            min = Math.min(min, x);
            max = Math.max(max, x);
            Thread.sleep(100);
        }
        // The 5 px margin allows for the enemy moving between samples.
        assertTrue("reached 600: " + min, min <= 605);
        assertTrue("reached 680: " + max, max >= 675);
    }

    /**
     * The hero's punches hit the enemy (hit effect, hurt anim, damage and MP for the hero) until
     * it dies; its orbs fly to the hero and give experience and money.
     */
    @Test(timeout = 90000)
    public void heroKillsEnemyForExperience() throws Exception {
        Object enemy = sprite(0);
        // from the right of the enemy, away from the town's NPCs (fire next to them talks)
        place(((Number) GameHost.get(enemy, "posX")).intValue() + 40, FLOOR);
        int hp = value(enemy, 0);
        boolean effect = false, hurt = false;
        // At most 60 rounds. The loop stops as soon as the enemy is disabled.
        for (int i = 0; i < 60 && ((Boolean) GameHost.get(enemy, "enabled")).booleanValue(); i++) {
            approach(enemy);
            game.press(GameHost.FIRE, 1);
            // Missile sprite set 18 is the hit effect, and enemy anim 11 is hurt.
            effect |= activeMissile(18);
            hurt |= ((Number) GameHost.get(enemy, "animId")).intValue() == 11;
        }
        assertFalse("the enemy died", ((Boolean) GameHost.get(enemy, "enabled")).booleanValue());
        assertEquals(0, value(enemy, 0));
        assertTrue("it was hit from " + hp, hp > 0);
        assertTrue("hit effect", effect);
        assertTrue("hurt anim", hurt);
        assertTrue("direct hits give MP", mp() > 0);
        // type 0 leaves 5 orbs of properties[19] = 5 experience and 1 money each
        waitProperty(5, 25, 4000);
        waitProperty(20, 5, 1000);
    }

    /** The enemy's attack (anim 8) hurts the hero, who is knocked back (anim 11). */
    @Test(timeout = 90000)
    public void enemyAttackHurtsTheHero() throws Exception {
        Object enemy = sprite(0);
        int x = ((Number) GameHost.get(enemy, "posX")).intValue();
        // The hero is placed 25 px from the enemy, within its attack reach, so the hurt comes
        // without any key.
        place(x + 25, FLOOR);
        assertTrue("knocked back", game.until("player.animId", 0, 11, 4000));
        // HP starts full at 200.
        assertTrue(hp() < 200);
    }

    /** The stage-5 shooter fires (anim 13) when the hero is in its reach; the shot hurts. */
    @Test(timeout = 90000)
    public void shooterShotHurtsTheHero() throws Exception {
        toStage(5);
        Object shooter = sprite(1);
        // The hero is placed 80 px left of the shooter, inside its reach.
        place(((Number) GameHost.get(shooter, "posX")).intValue() - 80, FLOOR);
        boolean shot = false;
        // The loop ends once HP drops below 200, or after 40 rounds at 50 ms.
        for (int i = 0; i < 40 && hp() == 200; i++) {
            shot |= activeShot("enemyShots");
            Thread.sleep(50);
        }
        assertTrue("a shot flew", shot);
        assertTrue("the shot hurt", hp() < 200);
        assertEquals(13, ((Number) GameHost.get(shooter, "animId")).intValue());
    }

    // ------------------------------------------------------------------ 3. battle areas

    /**
     * Walking into stage 5's battle area starts its wave and locks the camera; killing the wave
     * marks the area done and frees the camera. The area does not start again.
     */
    @Test(timeout = 90000)
    public void battleAreaStartsItsWave() throws Exception {
        toStage(5);
        // x=660 is just left of the area at 700..760. Holding right walks the hero in.
        place(660, FLOOR);
        hold(GameHost.RIGHT, 400);
        game.waitFor("enemyCount", 2, 2000);
        int left = game.number("clampMinX");
        // clampMinX is -1 when the camera is free. Any other value is the locked left edge.
        assertNotEquals("camera locked", -1, left);
        // the hero is kept inside the locked view by its body half-width (bodySizes + bodyOffsetsX)
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHost.LEFT);
        int min = 9999;
        for (int i = 0; i < 100; i++) {
            min = Math.min(min, game.number("player.posX"));
            Thread.sleep(15);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHost.LEFT);
        // For example, a clampMinX of 600 holds the hero at 610.
        assertEquals("held at the left edge", left + 10, min);
        // Each round walks to the first enabled enemy and punches, for up to 80 rounds.
        for (int i = 0; i < 80 && game.number("enemyCount") > 0; i++) {
            Object[] enemies = (Object[]) game.field("enemies");
            for (Object e : enemies) {
                if (((Boolean) GameHost.get(e, "enabled")).booleanValue()) {
                    approach(e);
                    break;
                }
            }
            game.press(GameHost.FIRE, 1);
        }
        assertEquals("wave cleared", 0, game.number("enemyCount"));
        Thread.sleep(200);
        // An areaStates value of 2 marks the area done.
        assertEquals("area done", 2, ((byte[]) game.staticField("PetRenderer", "areaStates"))[0]);
        assertEquals(-1, game.number("clampMinX"));
        // The hero walks out and back in. The count must stay 0.
        hold(GameHost.LEFT, 300);
        hold(GameHost.RIGHT, 300);
        Thread.sleep(300);
        assertEquals("no second start", 0, game.number("enemyCount"));
    }

    // ------------------------------------------------------------------ 4. the HUD

    /** The HP bar (red) and MP bar are drawn to the hero's values; the hotbar marks learned skills. */
    @Test(timeout = 90000)
    public void hudDrawsHpAndMpBars() throws Exception {
        setHp(100);
        setMp(50);
        int[] screen = game.render();
        // HP: 100/200 of the bar (Hero.hpBarWidth wide) from x=59, rows 11..13 red
        int half = ((Number) game.staticField("Hero", "hpBarWidth")).intValue() / 2;
        // Only the pixels one short of and one past the half mark are checked, so either way of
        // rounding half passes.
        assertEquals(0xff0000, pixel(screen, 59, 12));
        assertEquals(0xff0000, pixel(screen, 59 + half - 1, 12));
        assertNotEquals(0xff0000, pixel(screen, 59 + half + 1, 12));
        // MP: 50/100 of 74 pixels from x=59 on rows 20..24
        assertEquals(6293241, pixel(screen, 59, 22));
        assertEquals(6293241, pixel(screen, 59 + 36, 22));
        assertNotEquals(6293241, pixel(screen, 59 + 38, 22));
        // hotbar: the learned skill of 7 (slot 0, x=138) shows its icon, unlearned 9 (slot 1,
        // x=166) a black box
        assertNotEquals(0, pixel(screen, 138 + 10, 225));
        assertEquals(0, pixel(screen, 166 + 10, 225));
    }

    /** Experience past the level's mark raises the level with its notice (gameState 23). */
    @Test(timeout = 90000)
    public void levelUpShowsItsNotice() throws Exception {
        Object[] props = (Object[]) game.field("player.properties");
        // Experience (property 5) is set to 190. The kill's 25 brings it to 215, which passes
        // level 1's mark.
        GameHost.set(props[5], "value", (short) 190);
        Object enemy = sprite(0);
        place(((Number) GameHost.get(enemy, "posX")).intValue() + 40, FLOOR);
        for (int i = 0; i < 60 && ((Boolean) GameHost.get(enemy, "enabled")).booleanValue(); i++) {
            approach(enemy);
            game.press(GameHost.FIRE, 1);
        }
        game.waitFor("gameState", 23, 5000);
        // The level (property 7) becomes 2 during the notice, then play resumes.
        waitProperty(7, 2, 1000);
        game.waitFor("gameState", 0, 5000);
    }

    // ------------------------------------------------------------------ 5. game over

    /** HP at zero ends the game (gameState 2); "try again" restarts at the saved point. */
    @Test(timeout = 90000)
    public void gameOverTryAgainRestarts() throws Exception {
        // Falling below the map empties HP, which opens the game-over menu.
        place(700, 380);
        game.waitFor("gameState", 2, 3000);
        // The game-over menu opens on row 0, "try again".
        assertEquals(0, game.number("selectedRow"));
        game.press(GameHost.FIRE);
        game.waitFor("gameState", 0, 2000);
        assertEquals(200, hp());
        assertEquals(1, game.number("player.visible"));
        // the town's load saved the intro spot (352, 133)
        assertEquals(352, game.number("player.posX"));
    }

    /** "Quit" on the game-over menu returns to the title. */
    @Test(timeout = 90000)
    public void gameOverQuitReturnsToTheTitle() throws Exception {
        place(700, 380);
        game.waitFor("gameState", 2, 3000);
        // One down selects row 1, Quit.
        game.press(GameHost.DOWN);
        assertEquals(1, game.number("selectedRow"));
        game.press(GameHost.FIRE);
        game.waitFor("uiState", 3, 5000);
    }

    // ------------------------------------------------------------------ 6. checkpoints and saves

    /** The checkpoint shows its notice (gameState 26) and saves the revive point there. */
    @Test(timeout = 90000)
    public void checkpointSavesTheRevivePoint() throws Exception {
        toStage(5);
        // Holding right for 1.5 s from the stage start reaches the checkpoint at x=250.
        hold(GameHost.RIGHT, 1500);
        game.waitFor("gameState", 26, 2000);
        game.waitFor("gameState", 0, 4000);
        // x=500 is past the checkpoint and below the map, so the hero dies after saving there.
        place(500, 380);
        game.waitFor("gameState", 2, 3000);
        game.press(GameHost.FIRE);
        game.waitFor("gameState", 0, 2000);
        // The revive point is the spot the checkpoint saved, not the stage start.
        assertEquals("revived at the checkpoint", 258, game.number("player.posX"));
        game.waitFor("player.posY", FLOOR, 1000);
    }

    /** Loading a stage saves it (and the hero), so Continue from the title resumes on that stage. */
    @Test(timeout = 90000)
    public void stageLoadAutosavesForContinue() throws Exception {
        // The points are set before the load, so the autosave holds them.
        GameHost.set(game.field("hero"), "points", 7);
        toStage(5);
        place(400, 380);
        game.waitFor("gameState", 2, 3000);
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        game.waitFor("uiState", 3, 5000);
        // The stage is reset to 0, so the 5 asserted below can come only from the save.
        GameHost.set(game.loader.loadClass("act_02.MainCanvas"), "currentStage", (byte) 0);
        // These move the cursor to row 1 from whichever row it is on.
        while (game.number("selectedRow") > 1) {
            game.press(GameHost.UP);
        }
        while (game.number("selectedRow") < 1) {
            game.press(GameHost.DOWN);
        }
        game.press(GameHost.FIRE);
        // uiState 15 is the load that comes before play.
        game.waitFor("uiState", 15, 5000);
        game.waitForPlay(20000);
        assertEquals(5, game.number("currentStage"));
        // x=64 is where the autosaving load put the hero on stage 5.
        assertEquals(64, game.number("player.posX"));
        assertEquals("the pet food points were saved", 7, game.number("hero.points"));
    }

    // ------------------------------------------------------------------ helpers

    /** Loads a stage the way an exit does (MainCanvas.checkExits), at its spawn 0. */
    private void toStage(int stage) throws Exception {
        Class canvas = game.loader.loadClass("act_02.MainCanvas");
        GameHost.set(canvas, "currentStage", (byte) stage);
        // The index is set before the stage, because the loop can take the request once
        // pendingStage is set, as its reset to -1 shows.
        GameHost.set(game.canvas, "pendingStageIndex", (byte) 0);
        GameHost.set(game.canvas, "pendingStage", (byte) stage);
        game.waitFor("uiState", 15, 3000);
        game.waitForPlay(20000);
        game.waitFor("pendingStage", -1, 1000);
        // Extra time lets the stage start settle before the test goes on.
        Thread.sleep(500);
        game.waitForPlay(3000);
    }

    private void hold(int key, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // The pause after release lets the loop see the key up before the next step.
        Thread.sleep(100);
    }


    private void waitIdle() throws Exception {
        game.waitFor("player.animId", 0, 3000);
    }

    private void place(int x, int y) throws Exception {
        Object player = game.field("player");
        // Both the position and next position are set, so the next update does not carry the hero
        // back.
        GameHost.set(player, "posX", x);
        GameHost.set(player, "nextX", x);
        GameHost.set(player, "posY", y);
        GameHost.set(player, "nextY", y);
        // The pause gives the loop time to take the new spot.
        Thread.sleep(200);
    }

    /** Walks the hero toward the target (arrow taps) until it is in reach and faces it. */
    private void approach(Object target) throws Exception {
        for (int i = 0; i < 10; i++) {
            int dx = ((Number) GameHost.get(target, "posX")).intValue() - game.number("player.posX");
            int facing = game.number("player.facing");
            // The target is in reach within 40 px. Facing 1 is right, so a target at dx > 0 needs
            // facing 1.
            if (Math.abs(dx) <= 40 && (dx > 0) == (facing == 1)) {
                return;
            }
            // One arrow tap per round, for at most 10 rounds.
            game.press(dx > 0 ? GameHost.RIGHT : GameHost.LEFT, 1);
        }
    }

    private Object sprite(int i) throws Exception {
        return ((Object[]) game.field("sprites"))[i];
    }

    private static int value(Object actor, int property) throws Exception {
        return ((Number) GameHost.get(((Object[]) GameHost.get(actor, "properties"))[property], "value")).intValue();
    }

    private int hp() throws Exception {
        return game.property(0);
    }

    private int mp() throws Exception {
        return game.property(1);
    }

    private void waitProperty(int property, int v, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // This polls at 20 ms, then asserts, so a timeout reports the last value.
        while (value(game.field("player"), property) != v && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("property " + property, v, value(game.field("player"), property));
    }

    private void setHp(int v) throws Exception {
        game.setProperty(0, v);
    }

    private void setMp(int v) throws Exception {
        game.setProperty(1, v);
    }

    /** Gives every skill slot its skill levels (as the skill screen does once learned). */
    private void learnSkills() throws Exception {
        Class player = game.loader.loadClass("act_02.Hero");
        GameHost.set(player, "skillLevels", new byte[][] {{1, 3}, {1, 5}, {2, 2, 3, 6}});
    }

    /** Skips the slots' charge time (Hero.update's regeneration). */
    private void chargeSlots() throws Exception {
        byte[] slots = (byte[]) game.staticField("Hero", "slotStates");
        for (int i = 0; i < slots.length; i++) {
            // 2 marks a slot as charged.
            slots[i] = 2;
        }
    }

    private boolean activeMissile(int spriteSet) throws Exception {
        for (Object m : (Object[]) game.field("effects")) {
            if (m != null && ((Boolean) GameHost.get(m, "inUse")).booleanValue()
                    && ((Number) GameHost.get(m, "spriteSet")).intValue() == spriteSet) {
                return true;
            }
        }
        return false;
    }

    /** An active shot in the pool: "enemyShots" the enemies', "bullets" the hero's. */
    private boolean activeShot(String pool) throws Exception {
        Object[] shots = (Object[]) game.field(pool);
        // The pool can be null, and that counts as no shot.
        if (shots != null) {
            for (Object m : shots) {
                if (m != null && ((Boolean) GameHost.get(m, "inUse")).booleanValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int pixel(int[] screen, int x, int y) {
        // The screen is 320 px wide and stored row by row, with alpha masked off. For example,
        // (59, 12) is index 12 * 320 + 59 = 3899.
        return screen[y * 320 + x] & 0xffffff;
    }
}
