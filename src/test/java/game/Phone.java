package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameEngine;

/**
 * Starts a MIDlet the way MicroEmulator starts it, headless inside the test JVM with RMS in memory,
 * and plays it by key codes. Each test class runs in a JVM of its own (see pom.xml).
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static final int K0 = 48, K1 = 49, K3 = 51, K5 = 53, K7 = 55, K9 = 57;
    private static GameEngine engine;

    public static void start(String midlet) {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", midlet});
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Starts the game and waits for its screen. */
    public static GameEngine game() throws Exception {
        start("game.GameMIDlet");
        for (int i = 0; i < 200 && !(current() instanceof GameScreen); i++) {
            Thread.sleep(50);
        }
        Field field = GameScreen.class.getDeclaredField("engine");
        field.setAccessible(true);
        return engine = (GameEngine) field.get(current());
    }

    /**
     * Holds a key until the game has taken it and finished that frame; a slow paint or update on
     * the emulator's event thread would swallow a press of fixed length. At least 200 ms.
     */
    public static void press(int key) throws InterruptedException {
        if (engine == null) {
            display().keyPressed(key);
            Thread.sleep(200);
            display().keyReleased(key);
            Thread.sleep(100);
            return;
        }
        for (int i = 0; i < 300 && get("keyHeld"); i++) {
            Thread.sleep(10);
        }
        long start = System.currentTimeMillis();
        display().keyPressed(key);
        for (int i = 0; i < 300 && !(get("keyHeld") && !get("keyFresh")); i++) {
            Thread.sleep(10);
        }
        int frame = engine.tick;
        for (int i = 0; i < 300 && (engine.tick == frame || System.currentTimeMillis() - start < 200); i++) {
            Thread.sleep(10);
        }
        display().keyReleased(key);
        Thread.sleep(100);
    }

    private static boolean get(String name) {
        try {
            Field field = GameEngine.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(engine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void hold(int key, long millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    /** Waits until the engine is in the state and no deferred change is pending. */
    public static boolean await(GameEngine engine, int state) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (engine.state == state && engine.pendingDelay == 0) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
