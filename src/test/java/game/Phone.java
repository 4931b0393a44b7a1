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
        return (GameEngine) field.get(current());
    }

    /** Holds a key for a few frames, long enough for the 60 ms loop to see it. */
    public static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(200);
        display().keyReleased(key);
        Thread.sleep(100);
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
