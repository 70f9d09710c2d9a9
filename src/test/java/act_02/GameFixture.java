package act_02;

import org.junit.After;
import org.junit.Before;

/** Each test plays its own freshly started MIDlet. */
abstract class GameFixture {

    GameHost game;

    @Before
    public void start() throws Exception {
        // A new host per test brings a new class loader, so every game static starts over.
        game = GameHost.start();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }
}
