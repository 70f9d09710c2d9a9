package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The title menu (MainCanvas uiState 3) and the system jobs around it: new game over a save,
 * continue, settings (music), help, about, exit, and pause / resume. Each test plays the job with
 * keys through the running MIDlet.
 */
public class MenuTest extends GameFixture {

    /** javax.microedition.media.Player states. */
    private static final int PREFETCHED = 300, STARTED = 400;

    // ---------------------------------------------------------------- the jobs

    /** With a save, "new game" asks first: cancel stays on the title, OK starts stage 0 afresh. */
    @Test
    public void newGameOverASaveAsksBeforeOverwriting() throws Exception {
        // This starts a fresh game so the title menu below has a save to warn about.
        game.newGame();
        // Progress and level are set to values that are not the start values, so the reset after
        // OK shows in the asserts.
        setStatic("flagIndex", Integer.valueOf(3));
        game.setProperty(7, 4);
        endGameToTitle();
        game.press(GameHost.FIRE);
        game.waitFor("confirmRestart", 1, 2000);
        // The right soft key cancels the question. The menu must stay on the title (uiState 3).
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("confirmRestart", 0, 2000);
        assertEquals(3, game.number("uiState"));
        game.press(GameHost.FIRE);
        game.waitFor("confirmRestart", 1, 2000);
        // The left soft key confirms, which starts stage 0 with a new hero at level 1.
        game.press(GameHost.LEFT_SOFT);
        game.waitForPlay(20000);
        assertEquals(0, game.number("currentStage"));
        assertEquals("progress reset", 0, game.number("flagIndex"));
        assertEquals("a new hero", 1, game.property(7));
    }

    /** Continue restores the saved stage, the hero and the progress, and play goes on there. */
    @Test
    public void continueResumesTheSavedGame() throws Exception {
        game.newGame();
        saveOnStage(2, 4, 321);
        endGameToTitle();
        // These clear the live stage and progress after the save, so the asserts below pass only
        // if continue read them back from the save.
        setStatic("flagIndex", Integer.valueOf(0));
        setStatic("currentStage", Byte.valueOf((byte) 0));
        // Row 1 of the title menu is Continue.
        press(GameHost.DOWN, "selectedRow", 1);
        game.press(GameHost.FIRE);
        game.waitForPlay(20000);
        assertEquals(2, game.number("currentStage"));
        assertEquals(1, game.number("continueGame"));
        assertEquals(3, game.number("flagIndex"));
        assertEquals(4, game.property(7));
        assertEquals(321, game.property(6));
        // The hero lands on the floor (y=304), which shows the loop runs on the restored stage.
        game.waitFor("player.posY", 304, 3000);
    }

    /** Continue without a save shows the no-save page; back returns to the menu on that item. */
    @Test
    public void continueWithoutASaveShowsTheNoSavePage() throws Exception {
        openTitleMenu();
        press(GameHost.DOWN, "selectedRow", 1);
        game.press(GameHost.FIRE);
        // uiState 4 is the no-save page, and continueGame stays 0.
        game.waitFor("uiState", 4, 3000);
        assertEquals(0, game.number("continueGame"));
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("uiState", 3, 3000);
        // Back returns with the cursor still on Continue.
        assertEquals(1, game.number("selectedRow"));
    }

    /** Settings: up turns the music on, down turns it off; the choice holds after back. */
    @Test
    public void settingsTurnTheMusicOnAndOff() throws Exception {
        openTitleMenu();
        selectMenuItem(2, 5);
        // openTitleMenu answered the music question with no, so music starts off.
        assertEquals(0, game.number("musicOn"));
        press(GameHost.UP, "musicOn", 1);
        assertEquals(STARTED, musicState());
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("uiState", 3, 3000);
        assertEquals(1, game.number("musicOn"));
        assertEquals(STARTED, musicState());
        game.press(GameHost.FIRE);
        game.waitFor("uiState", 5, 3000);
        press(GameHost.DOWN, "musicOn", 0);
        // Turning music off leaves the player PREFETCHED (300), not STARTED (400). It is stopped,
        // not released.
        assertEquals(PREFETCHED, musicState());
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("uiState", 3, 3000);
        assertEquals(0, game.number("musicOn"));
    }

    /** "Yes" at the music question after the splash starts music.mid. */
    @Test
    public void musicQuestionYesStartsTheMusic() throws Exception {
        // uiState 2 is the music question after the splash. The left soft key answers yes.
        game.waitFor("uiState", 2, 10000);
        game.press(GameHost.LEFT_SOFT);
        game.waitFor("uiState", 3, 10000);
        assertEquals(1, game.number("musicOn"));
        assertEquals(STARTED, musicState());
    }

    /** Help: right and left turn its pages, back returns to the menu. */
    @Test
    public void helpTurnsItsPages() throws Exception {
        openTitleMenu();
        selectMenuItem(3, 6);
        assertEquals(0, game.number("selectedIndex"));
        press(GameHost.RIGHT, "selectedIndex", 1);
        press(GameHost.RIGHT, "selectedIndex", 2);
        press(GameHost.LEFT, "selectedIndex", 1);
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("uiState", 3, 3000);
        assertEquals(3, game.number("selectedRow"));
    }

    /** About: right turns its page, back returns to the menu. */
    @Test
    public void aboutTurnsItsPages() throws Exception {
        openTitleMenu();
        selectMenuItem(4, 7);
        press(GameHost.RIGHT, "selectedIndex", 1);
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("uiState", 3, 3000);
        assertEquals(4, game.number("selectedRow"));
    }

    /** Exit ends the game loop and the MIDlet: notifyDestroyed hands the host back its launcher. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        openTitleMenu();
        // Five downs from row 0 reach row 5, Exit.
        for (int i = 0; i < 5; i++) {
            press(GameHost.DOWN, "selectedRow", i + 1);
        }
        game.press(GameHost.FIRE);
        // Exit finishes on the game thread, so this polls for up to 5 s in 20 ms steps.
        long end = System.currentTimeMillis() + 5000;
        while (!destroyed() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("notifyDestroyed", destroyed());
        assertEquals(1, game.number("stopped"));
        // After notifyDestroyed, the emulator's current MIDlet is no longer this one.
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Pausing in play shows the pause screen and stops the music; a key resumes both. */
    @Test
    public void pauseStopsPlayAndAKeyResumes() throws Exception {
        game.waitFor("uiState", 2, 10000);
        game.press(GameHost.LEFT_SOFT);
        game.waitFor("uiState", 3, 10000);
        game.press(GameHost.FIRE);
        game.waitFor("startMenuDone", 1, 5000);
        game.press(GameHost.FIRE);
        game.waitForPlay(20000);
        // This calls the host's pause directly. uiState is checked at once, with no wait, so the
        // switch to 16 happens inside pauseApp.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(16, game.number("uiState"));
        assertEquals(PREFETCHED, musicState());
        // musicOn keeps the choice, so resume knows to start the music again.
        assertEquals("music stays chosen", 1, game.number("musicOn"));
        // posX is unchanged after resume, so the key that resumes is not also taken as a move.
        int x = game.number("player.posX");
        game.press(GameHost.RIGHT_SOFT);
        game.waitForPlay(2000);
        assertEquals(x, game.number("player.posX"));
        assertEquals(STARTED, musicState());
    }

    // ---------------------------------------------------------------- the rules they rest on

    /**
     * The hero save (savePer) reads back exactly what it wrote: every field in the same order and
     * size, so continue restores all of the hero and the progress, not only the first fields.
     */
    @Test
    public void heroSaveReadsBackWhatItWrote() throws Exception {
        game.newGame();
        MIDletBridge.getMIDletAccess().pauseApp();
        game.waitFor("uiState", 16, 2000);
        Class loader = game.loader.loadClass("act_02.ResourceLoader");
        Object hero = game.field("player");
        // Each kind of saved field gets a value that is not its default: static progress, hint
        // flags, flags, class-wide skill points, hero points, level and coins.
        setStatic("flagIndex", Integer.valueOf(3));
        ((byte[]) game.staticField("MainCanvas", "hintFlags"))[2] = 2;
        ((byte[]) game.staticField("MainCanvas", "flags"))[7] = 5;
        GameHost.set(game.loader.loadClass("act_02.Hero"), "skillPoints", Byte.valueOf((byte) 6));
        GameHost.set(hero, "points", Integer.valueOf(42));
        game.setProperty(7, 4);
        game.setProperty(6, 321);
        byte[] saved = (byte[]) GameHost.call(loader, "savePersonInfo", hero);
        // Every field is then overwritten, so loadPersonInfo must restore all of them.
        setStatic("flagIndex", Integer.valueOf(0));
        ((byte[]) game.staticField("MainCanvas", "hintFlags"))[2] = 0;
        ((byte[]) game.staticField("MainCanvas", "flags"))[7] = -1;
        GameHost.set(game.loader.loadClass("act_02.Hero"), "skillPoints", Byte.valueOf((byte) 0));
        GameHost.set(hero, "points", Integer.valueOf(0));
        game.setProperty(7, 1);
        game.setProperty(6, 0);
        assertEquals(Boolean.TRUE, GameHost.call(loader, "loadPersonInfo", hero));
        assertEquals(42, ((Number) GameHost.get(hero, "points")).intValue());
        // Saving again must give the same bytes. A field read in the wrong order or size would
        // shift the rest.
        assertTrue(java.util.Arrays.equals(saved, (byte[]) GameHost.call(loader, "savePersonInfo", hero)));
    }

    /**
     * Pause keeps the screen of the first pause: a hide followed by the host's pauseApp still
     * resumes the title, and music that was off stays off.
     */
    @Test
    public void aSecondPauseKeepsTheScreenToResume() throws Exception {
        openTitleMenu();
        // hideNotify pauses first. The pauseApp that follows must not replace the screen to resume
        // with the pause screen itself.
        GameHost.call(game.canvas, "hideNotify");
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(16, game.number("uiState"));
        game.press(GameHost.FIRE);
        game.waitFor("uiState", 3, 2000);
        assertEquals(0, game.number("musicOn"));
        assertEquals(PREFETCHED, musicState());
    }

    /**
     * The help and about lists fill exactly the pages their keys turn through: help wraps from
     * its first page to its fourth, about from its second page back to its first.
     */
    @Test
    public void helpAndAboutPagesWrapWithinTheirLists() throws Exception {
        openTitleMenu();
        selectMenuItem(3, 6);
        // Left from page 0 wraps to page 3, the last of 4.
        press(GameHost.LEFT, "selectedIndex", 3);
        assertEquals(4, pages("helpPages"));
        // Right from the last page wraps back to 0.
        press(GameHost.RIGHT, "selectedIndex", 0);
        game.press(GameHost.RIGHT_SOFT);
        game.waitFor("uiState", 3, 3000);
        // Back from help keeps row 3, so one down reaches About at row 4.
        press(GameHost.DOWN, "selectedRow", 4);
        game.press(GameHost.FIRE);
        game.waitFor("uiState", 7, 3000);
        press(GameHost.RIGHT, "selectedIndex", 1);
        // With 2 pages, right from page 1 wraps to 0.
        press(GameHost.RIGHT, "selectedIndex", 0);
        press(GameHost.LEFT, "selectedIndex", 1);
        assertEquals(2, pages("aboutPages"));
    }

    // ---------------------------------------------------------------- helpers

    /** Presses a key and waits for its effect on a MainCanvas field. */
    private void press(int key, String field, int value) throws Exception {
        game.press(key);
        game.waitFor(field, value, 2000);
    }

    /** Answers the music question with no, opens the title menu. */
    private void openTitleMenu() throws Exception {
        game.toTitle();
        game.press(GameHost.FIRE);
        // startMenuDone 1 marks the title menu as ready for keys.
        game.waitFor("startMenuDone", 1, 5000);
    }

    /** From the title menu on item 0: down to the item, fire, wait for its screen. */
    private void selectMenuItem(int item, int uiState) throws Exception {
        for (int i = 0; i < item; i++) {
            press(GameHost.DOWN, "selectedRow", i + 1);
        }
        game.press(GameHost.FIRE);
        game.waitFor("uiState", uiState, 3000);
    }

    /** In play: the in-game menu (left soft), its system page, "end game" (row 3): the title. */
    private void endGameToTitle() throws Exception {
        game.press(GameHost.LEFT_SOFT);
        // gameState 7 is the in-game menu. Rows 1 to 3 are then walked one press at a time.
        game.waitFor("gameState", 7, 2000);
        for (int i = 0; i < 3; i++) {
            press(GameHost.DOWN, "selectedRow", i + 1);
        }
        game.press(GameHost.FIRE);
        game.waitFor("uiState", 3, 5000);
    }

    /**
     * Skips reaching another stage: with the game paused (its loop idle), sets the stage and the
     * hero's level and coins, then loads the stage the way an exit does; the load autosaves.
     */
    private void saveOnStage(int stage, int level, int coins) throws Exception {
        // The game is paused first so the loop is idle while the statics below change.
        MIDletBridge.getMIDletAccess().pauseApp();
        game.waitFor("uiState", 16, 2000);
        setStatic("currentStage", Byte.valueOf((byte) stage));
        setStatic("flagIndex", Integer.valueOf(3));
        game.setProperty(7, level);
        game.setProperty(6, coins);
        GameHost.call(game.canvas, "requestTransition", Byte.valueOf((byte) 0), Byte.valueOf((byte) 15));
        // uiState 9 is play, which is reached once the autosaving load is done.
        game.waitFor("uiState", 9, 20000);
    }

    private void setStatic(String name, Object value) throws Exception {
        GameHost.set(game.loader.loadClass("act_02.MainCanvas"), name, value);
    }

    private int musicState() throws Exception {
        Object music = game.staticField("ResourceLoader", "music");
        // getState returns a Player state such as PREFETCHED or STARTED.
        return ((Number) GameHost.call(music, "getState")).intValue();
    }

    /** The page count the list screens draw: itemsPerPage lines a page, rounded up. */
    private int pages(String table) throws Exception {
        int lines = ((Object[]) game.staticField("ResourceLoader", table)).length;
        int perPage = game.number("itemsPerPage");
        // This rounds up. For example, 7 lines at 3 per page give (7 + 2) / 3 = 3 pages.
        return (lines + perPage - 1) / perPage;
    }

    private boolean destroyed() throws Exception {
        return ((Boolean) GameHost.get(game.midlet, "destroyed")).booleanValue();
    }
}
