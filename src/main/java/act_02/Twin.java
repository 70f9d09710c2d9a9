/*
 * Starts the game as a MIDlet: the first start builds the MainCanvas, records itself in the static
 * instance and shows the canvas; a pause is passed to the canvas.
 */
package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Twin extends MIDlet {

    static Twin instance = null;
    private MainCanvas gameScreen = null;
    private Display display = null;

    public void startApp() {
        // startApp runs again after each resume, so this guard keeps a single canvas.
        if (gameScreen == null) {
            instance = this;
            gameScreen = new MainCanvas();
            display = Display.getDisplay(instance);
            display.setCurrent(gameScreen);
            System.getProperty("microedition.hostname");
        }
    }

    public void pauseApp() {
        gameScreen.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }
}
