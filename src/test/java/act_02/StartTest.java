package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest {

    private GameHost game;

    @Before
    public void start() throws Exception {
        game = GameHost.start();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** The host starts Twin, which shows MainCanvas, whose thread runs the splash (uiState 0). */
    @Test
    public void midletStartsOnTheSplash() throws Exception {
        assertNotNull(GameHost.get(game.loader.loadClass("act_02.Twin"), "instance"));
        assertEquals(0, game.number("uiState"));
        assertNotNull("the splash loaded its logo", ((Object[]) game.field("backgroundImages"))[0]);
    }
}
