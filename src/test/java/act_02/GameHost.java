package act_02;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet the way a phone does: MicroEmulator's headless host loads act_02.Twin from
 * target/classes through its own MIDlet class loader (which maps the resource calls to the
 * MIDlet's /res), and the test presses keys through the host's display. The game's classes live
 * in that loader, so the test reads and calls them by name.
 */
final class GameHost {

    /**
     * Arrows, fire and soft keys have negative codes. Digit keys are pressed by their character,
     * such as '3'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final Object midlet;
    final Object canvas;
    final ClassLoader loader;

    private GameHost(Object midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        // Lookups by name go through this loader, so they reach the running game's classes, not
        // copies on the test's own classpath.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts a fresh MIDlet (new class loader, empty record stores) and waits for its canvas. */
    static GameHost start() throws Exception {
        // Captured first so that a MIDlet left from an earlier test is not taken for the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        // The game.classes system property overrides where the game's classes are read from.
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--appclasspath", System.getProperty("game.classes", "target/classes"), "act_02.Twin"});
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before) {
                Object canvas = get(midlet, "gameScreen");
                // The canvas stays null until the MIDlet has built it, so polling continues every
                // 20 ms for up to 10 s.
                if (canvas != null) {
                    return new GameHost(midlet, canvas);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Ends the game loop, so a later host runs alone. */
    void stop() throws Exception {
        set(canvas, "stopped", Boolean.TRUE);
        // Gives the game loop time to see the flag before the next host starts.
        Thread.sleep(100);
    }

    /** Presses and releases a key through the host display, holding it for the given frames. */
    void press(int keyCode, int frames) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // Each frame is held for 60 ms, so press(RIGHT, 30) holds the key for 1.8 s. The 120 ms
        // after release lets the game see the release before the next press.
        Thread.sleep(60L * frames);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(120);
    }

    void press(int keyCode) throws Exception {
        press(keyCode, 2);
    }

    /** A MainCanvas field (instance or static), or a dotted path from it such as "player.posX" or "objects.0.health". */
    Object field(String name) throws Exception {
        Object value = canvas;
        String[] names = name.split("\\.");
        for (int i = 0; i < names.length; i++) {
            // A numeric segment indexes an array: "objects.0.health" reads objects[0].health.
            value = names[i].matches("\\d+") ? Array.get(value, Integer.parseInt(names[i])) : get(value, names[i]);
        }
        return value;
    }

    /** The hero's property (0 HP, 1 MP, ...). */
    int property(int index) throws Exception {
        return number("player.properties." + index + ".value");
    }

    void setProperty(int index, int value) throws Exception {
        set(field("player.properties." + index), "value", Short.valueOf((short) value));
    }

    int number(String name) throws Exception {
        Object value = field(name);
        // Booleans read as 1 or 0, so waitFor("objects.0.inUse", 0, ...) works on flags.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    /** A static field of another game class. */
    Object staticField(String className, String name) throws Exception {
        return get(loader.loadClass("act_02." + className), name);
    }

    /** Waits until the MainCanvas field has the value, failing with what it holds instead. */
    void waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (number(name) == value) {
                return;
            }
            Thread.sleep(20);
        }
        // The value is read again for the message, so it may differ from the last value compared.
        throw new AssertionError(name + " stayed " + number(name) + ", expected " + value);
    }

    /** Waits until the field reaches the value (sign 0), goes below it (-1) or above it (1). */
    boolean until(String name, int sign, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int v = number(name);
            // Example: until("x", -1, 200, ...) returns true once x drops to 199.
            if (sign == 0 ? v == value : sign < 0 ? v < value : v > value) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits until a static field of a game class has the value. */
    void waitForStatic(String className, String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The value is compared before the deadline is checked, so a matching value never throws,
        // even when millis is 0.
        while (((Number) staticField(className, name)).intValue() != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(className + "." + name + " stayed " + staticField(className, name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for uiState 9 and gameState 0: the hero in play. */
    void waitForPlay(long millis) throws Exception {
        waitFor("uiState", 9, millis);
        waitFor("gameState", 0, millis);
    }

    /** From the start: answers the music question with no and waits for the title (uiState 3). */
    void toTitle() throws Exception {
        waitFor("uiState", 2, 10000);
        press(RIGHT_SOFT);
        waitFor("uiState", 3, 10000);
    }

    /** From the start: the title, its menu, "new game" (item 0), then play on stage 0. */
    void newGame() throws Exception {
        toTitle();
        press(FIRE);
        waitFor("startMenuDone", 1, 5000);
        press(FIRE);
        waitFor("uiState", 9, 20000);
        // the town's intro (script 0) plays first; its end marks it played
        long end = System.currentTimeMillis() + 10000;
        // This wait is bounded. If the intro never marks itself played, waitForPlay then fails.
        while (((byte[]) staticField("PetRenderer", "scriptsPlayed"))[0] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        waitForPlay(5000);
    }

    /**
     * Skips the world map: after the town's intro, loads the stage as the map's "enter" does, and
     * waits for play after the stage's own intro.
     */
    void toStage(int stage) throws Exception {
        waitFor("stageScript", -1, 5000);
        waitFor("gameState", 0, 5000);
        set(loader.loadClass("act_02.MainCanvas"), "currentStage", Byte.valueOf((byte) stage));
        call(canvas, "requestTransition", Byte.valueOf((byte) 0), Byte.valueOf((byte) 15));
        waitForIntro(stage);
    }

    /**
     * As a player leaves the stage: puts the hero just before its exit (the right end), walks him
     * in, and waits for play after the intro of the stage it leads to.
     */
    void throughExit(int next) throws Exception {
        intoExit(next);
        waitForIntro(next);
    }

    /** Puts the hero just before the stage's exit and walks him in, until it names the next stage. */
    void intoExit(int next) throws Exception {
        // Keeps the hero's current height and moves only x.
        place(900, number("player.posY"));
        press(RIGHT, 4);
        waitFor("currentStage", next, 5000);
    }

    /** Waits through the loading screen and the stage's intro (unless already played) to play. */
    void waitForIntro(int stage) throws Exception {
        waitFor("uiState", 15, 5000);
        waitFor("uiState", 9, 20000);
        int script = ((byte[]) staticField("PetRenderer", "stageScripts"))[stage];
        // A script of -1 means no intro. An intro already played is not waited for, since
        // gameState 4 would never come.
        if (script != -1 && ((byte[]) staticField("PetRenderer", "scriptsPlayed"))[script] == 0) {
            waitFor("gameState", 4, 5000);
            waitFor("stageScript", -1, 5000);
        }
        waitFor("gameState", 0, 5000);
        Thread.sleep(100);
    }

    /** Puts the hero at (x, y), as a walk there would. */
    void place(int x, int y) throws Exception {
        call(canvas, "setPlayerLocation", Integer.valueOf(x), Integer.valueOf(y));
    }

    /** Paints the canvas into an off-screen 320x240 image and returns its pixels. */
    int[] render() throws Exception {
        // Image is loaded through the game's loader so the Graphics it yields matches paint's
        // parameter type.
        Class imageClass = loader.loadClass("javax.microedition.lcdui.Image");
        Object image = call(imageClass, "createImage", 320, 240);
        call(canvas, "paint", call(image, "getGraphics"));
        int[] rgb = new int[320 * 240];
        call(image, "getRGB", rgb, 0, 320, 0, 0, 320, 240);
        return rgb;
    }

    static Object get(Object target, String name) throws Exception {
        Field f = find(target, name);
        // A Class target means a static field, which is read with a null receiver.
        return f.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = find(target, name);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Field find(Object target, String name) throws NoSuchFieldException {
        // Superclasses are searched because fields such as posX may be declared in Actor.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method by name (the first with that name and argument count). */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and the argument count are matched. Boxed arguments such as
                // Integer are unboxed by invoke for int parameters.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
