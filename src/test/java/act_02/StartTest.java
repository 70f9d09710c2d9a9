package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameFixture {


    /** The host starts Twin, which shows MainCanvas, whose thread runs the splash (uiState 0). */
    @Test
    public void midletStartsOnTheSplash() throws Exception {
        // A non-null static instance shows the host created the MIDlet class itself before any
        // screen is checked.
        assertNotNull(GameHost.get(game.loader.loadClass("act_02.Twin"), "instance"));
        assertEquals(0, game.number("uiState"));
        assertNotNull("the splash loaded its logo", ((Object[]) game.field("backgroundImages"))[0]);
    }

    /** Splash, music question, title; a key opens the menu, whose four panel images are loaded. */
    @Test
    public void startReachesTheTitleMenu() throws Exception {
        game.toTitle();
        game.press(GameHost.FIRE);
        game.waitFor("startMenuDone", 1, 5000);
        Object[] menuImages = (Object[]) game.field("ringImages");
        for (int i = 0; i < menuImages.length; i++) {
            assertNotNull("menu image " + i, menuImages[i]);
        }
        // The menu opens with its first entry selected.
        assertEquals(0, game.number("selectedIndex"));
    }

    /** "New game" loads stage 0 and plays it, the hero standing on the floor at the town spawn. */
    @Test
    public void newGameReachesPlayOnStageZero() throws Exception {
        game.newGame();
        assertEquals(0, game.number("currentStage"));
        // The hero is waited for, not asserted, because he reaches the floor (y 304) only some
        // time after the stage loads.
        game.waitFor("player.posY", 304, 3000);
        assertEquals(352, game.number("player.posX"));
    }
}
