import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet XConnection the way the host does, in MicroEmulator headless with its MIDlet
 * class loader on the built classes and resources, presses the phone's keys and reads what the
 * canvas shows.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    final Object midlet;
    final Object canvas;
    final DisplayAccess display;

    private Game() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = field(midlet, "canvas");
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Game start() throws Exception {
        return start(240, 320);
    }

    static Game start(int width, int height) throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "" + width,
                "" + height, "--appclasspath", "target/classes", "XConnection" });
        return new Game();
    }

    /** Ends the game through its own exit: the loop stops and the MIDlet is destroyed. */
    void stop() throws Exception {
        Field f = find(canvas.getClass(), "running");
        f.set(canvas, Boolean.FALSE);
        Thread.sleep(300);
    }

    /** Starts the MIDlet afresh in the same emulator, over the record store that this start wrote. */
    Game restart() throws Exception {
        stop();
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Game();
    }

    static Field find(Class<?> c, String name) {
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object field(Object o, String name) throws Exception {
        return find(o.getClass(), name).get(o);
    }

    /** A value of the canvas: "heroes.0.posX" reads heroes[0].posX. */
    Object get(String path) throws Exception {
        Object o = canvas;
        for (String part : path.split("\\.")) {
            if (o == null) {
                return null;
            }
            o = part.matches("\\d+") ? Array.get(o, Integer.parseInt(part))
                    : part.equals("length") ? Integer.valueOf(Array.getLength(o)) : field(o, part);
        }
        return o;
    }

    int i(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    boolean b(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    String s(String path) throws Exception {
        return String.valueOf(get(path));
    }

    /** Calls a method of the canvas, as the game itself does. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** One of the game's classes, loaded by the game's class loader. */
    Class<?> type(String name) throws Exception {
        return canvas.getClass().getClassLoader().loadClass(name);
    }

    /** Reads a static of one of the game's classes, loaded by the game's class loader. */
    Object statics(String className, String name) throws Exception {
        Field f = type(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + get("gameState") + " at " + get("heroes.0.posX") + ","
                        + get("heroes.0.posY") + " with message \"" + get("pendingMessage") + "\"");
            }
            Thread.sleep(20);
        }
    }

    void press(int key) throws Exception {
        display.keyPressed(key);
        Thread.sleep(120);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    /** Presses the key, every half second, until the check holds. */
    void pressUntil(int key, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            press(key);
            Thread.sleep(350);
        }
    }

    /** Holds the key until the check holds, as a player walks until he gets there. */
    void hold(int key, Check check) throws Exception {
        display.keyPressed(key);
        try {
            waitFor(check, 20000);
        } finally {
            display.keyReleased(key);
            Thread.sleep(150);
        }
    }

    void tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        Thread.sleep(120);
        display.pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** Waits for the sound prompt at the end of the logo chain and turns the music on. */
    void toTitle() throws Exception {
        waitFor(() -> b("hintFlag") && b("logoReady") && !b("busy"), 20000);
        press(LSK);
        waitFor(() -> b("bootFlag") && !b("busy") && i("menuSlideY") == i("menuRestY"), 5000);
    }

    /** From the sound prompt: New game, then the story skipped, standing on the first map. */
    void newGame() throws Exception {
        toTitle();
        press(FIRE);
        waitFor(() -> i("gameState") == 7 && b("firstRun"), 20000);
        press(RSK);
        waitFor(() -> !b("firstRun") && !b("busy"), 5000);
    }

    /** Walks up into the first scene and plays it to its end. */
    void openingScene() throws Exception {
        hold(UP, () -> b("fastMode"));
        waitFor(() -> i("gameState") == 9, 10000);
        pressUntil(FIRE, () -> !b("fastMode") && i("gameState") == 7);
    }

    /** The way to the quest: the switch opens the gate, the chest gives the herb, the village head takes it. */
    void fetchHerb() throws Exception {
        hold(DOWN, () -> i("heroes.0.posY") >= 260);
        hold(LEFT, () -> i("heroes.0.posX") <= 52);
        press(DOWN);
        press(FIRE);
        pressUntil(FIRE, () -> !b("fastMode") && s("pendingMessage").isEmpty());
        hold(RIGHT, () -> i("heroes.0.posX") >= 244);
        hold(DOWN, () -> i("heroes.0.posY") >= 340);
        press(FIRE);
        pressUntil(FIRE, () -> s("pendingMessage").isEmpty());
        hold(UP, () -> i("heroes.0.posY") <= 116);
        hold(LEFT, () -> i("heroes.0.posX") <= 100);
        press(UP);
        press(FIRE);
        waitFor(() -> i("gameState") == 9, 3000);
        pressUntil(FIRE, () -> i("gameState") == 7);
    }

    /** From the end of the opening scene to the chest with the money, opened. */
    void openGoldChest() throws Exception {
        hold(RIGHT, () -> i("heroes.0.posX") >= 284);
        hold(DOWN, () -> i("heroes.0.posY") >= 148);
        press(FIRE);
        pressUntil(FIRE, () -> s("pendingMessage").isEmpty());
    }

    /** Presses fire on a fight's commands until the enemies are down. */
    void winFight() throws Exception {
        pressUntil(FIRE, () -> b("coinFlag"));
    }
}
