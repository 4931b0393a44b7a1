package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameEngine;
import unnamed.Unit;

/**
 * Starts a MIDlet the way MicroEmulator starts it, headless inside the test JVM with RMS in memory,
 * and plays it by key codes. Each test class runs in a JVM of its own (see pom.xml).
 *
 * <p>Waits are bounded generously: the suite runs on loaded machines, where the game's frames
 * come slowly. A wait that is met returns at once.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static final int K0 = 48, K1 = 49, K3 = 51, K5 = 53, K7 = 55, K9 = 57;
    private static GameEngine engine;
    private static GameScreen gameScreen;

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
        for (int i = 0; i < 600 && !(current() instanceof GameScreen); i++) {
            Thread.sleep(50);
        }
        gameScreen = (GameScreen) current();
        Field field = GameScreen.class.getDeclaredField("engine");
        field.setAccessible(true);
        return engine = (GameEngine) field.get(gameScreen);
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
            return field(name).getBoolean(engine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of GameEngine, private ones too, made accessible. */
    public static Field field(String name) throws NoSuchFieldException {
        Field field = GameEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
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
            if (engine.state == state && engine.transitionState == 0) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Phone.await, then a second look, since one tick may pass through a state on its way. */
    public static boolean settle(GameEngine engine, int state) throws InterruptedException {
        for (int i = 0; i < 3 && await(engine, state); i++) {
            Thread.sleep(150);
            if (engine.state == state && engine.transitionState == 0) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to 20 s until the condition holds; returns whether it holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Waits up to 10 s until the screen is shown; returns the screen shown. */
    public static Displayable awaitCurrent(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 200 && current() != screen; i++) {
            Thread.sleep(50);
        }
        return current();
    }

    /** From launch to the main menu: sound off, then 5 on the title. */
    public static void toMenu(GameEngine engine) throws InterruptedException {
        assertTrue(await(engine, 12));
        press(RSK);                 // sound off
        assertTrue(await(engine, 15));
        press(K5);
        assertTrue(await(engine, 2));
    }

    /** From launch to the town: 新的开始 without a save, skipping the story and the tutorial. */
    public static void toTown(GameEngine engine) throws InterruptedException {
        toMenu(engine);
        press(K5);                  // 新的开始
        assertTrue(await(engine, 3));
        press(RSK);                 // skip the story
        assertTrue(await(engine, 1));
        assertTrue(await(engine, 5));
        press(RSK);                 // no tutorial
        assertEquals(2, engine.phase);
    }

    /** From the town's spawn: LEFT into the task keeper's box, then 5 for the task list. */
    public static void toTaskList(GameEngine engine) throws InterruptedException {
        walk(LEFT, () -> engine.targetIndex >= 0);
        press(K5);
        assertTrue(settle(engine, 20));
    }

    /** With a task taken: RIGHT off the town's edge, then the left soft key on the briefing. */
    public static void enterStage(GameEngine engine) throws InterruptedException {
        walk(RIGHT, () -> engine.state != 5);
        assertTrue(await(engine, 1));
        assertTrue(settle(engine, 4));
        press(LSK);
        assertTrue(settle(engine, 5));
    }

    /**
     * Holds a key until the condition holds, as a player watching the screen. The game drops a
     * held key when the hero is hit, so the key is lifted and pressed again every 300 ms, as a
     * player would. Fails after 15 s, or if the condition no longer holds 200 ms after.
     */
    public static void walk(int key, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!holdsOverAFrame(done) && System.currentTimeMillis() < end) {
            display().keyPressed(key);
            long lift = System.currentTimeMillis() + 300;
            while (!done.getAsBoolean() && System.currentTimeMillis() < lift) {
                Thread.sleep(10);
            }
            display().keyReleased(key);
        }
        Thread.sleep(200);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Whether the condition holds, and still does once the game's frame in progress is over: a
     * look in the middle of a frame may see a change half made (a new chapter still in battle).
     */
    private static boolean holdsOverAFrame(BooleanSupplier condition) throws InterruptedException {
        if (!condition.getAsBoolean()) {
            return false;
        }
        int frame = engine.tick;
        for (int i = 0; i < 100 && engine.tick == frame; i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * As a player: steps up to the nearest standing enemy, faces it and presses 5 (a hit taken
     * drops the held key), until the condition holds; fails after 60 s.
     */
    public static void fightUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            stepUpToEnemy(engine);
            press(K5);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * One step toward the nearest standing enemy: into its row, then up to it, then turned to
     * face it. An enemy left 6 px off the hero's row neither strikes nor comes into line, so a
     * hero that only waits may wait for ever.
     */
    public static void stepUpToEnemy(GameEngine engine) throws InterruptedException {
        Unit hero = engine.hero;
        Unit target = null;
        for (Unit enemy : engine.enemies) {
            if (enemy.visible && enemy.hp > 0 && (target == null
                    || Math.abs(enemy.posX - hero.posX) < Math.abs(target.posX - hero.posX))) {
                target = enemy;
            }
        }
        int dx = target == null ? 0 : target.posX - hero.posX;
        int dy = target == null ? 0 : target.posY - hero.posY;
        if (Math.abs(dy) > 4) {
            hold(dy > 0 ? DOWN : UP, 80);
        } else if (Math.abs(dx) > 22 || dx != 0 && (dx > 0) != (hero.facing == 0)) {
            hold(dx > 0 ? RIGHT : LEFT, Math.abs(dx) > 22 ? 80 : 60);
        }
    }

    /** Sets the hp of the chapter's enemies; the hits that take it still land through the engine. */
    public static void weaken(GameEngine engine, int hp) {
        for (Unit enemy : engine.enemies) {
            enemy.hp = hp;
        }
    }

    /** How many of the chapter's enemies are down. */
    public static int enemiesDown(GameEngine engine) {
        int down = 0;
        for (Unit enemy : engine.enemies) {
            down += enemy.hp <= 0 ? 1 : 0;
        }
        return down;
    }

    /**
     * The strings the game screen draws, over paints run on the event thread a frame apart; more
     * than one paint catches text that flashes.
     */
    public static String screen(int paints) throws InterruptedException {
        StringBuilder text = new StringBuilder();
        Graphics recorder = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void drawChar(char c, int x, int y, int anchor) {
                text.append(c);
            }

            // the rest draws nothing
            public void drawImage(Image image, int x, int y, int anchor) { }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }

            public void drawRect(int x, int y, int w, int h) { }

            public void fillRect(int x, int y, int w, int h) { }

            public void setClip(int x, int y, int w, int h) { }

            public void setColor(int rgb) { }

            public void setColor(int r, int g, int b) { }

            public void setFont(Font font) { }
        };
        for (int i = 0; i < paints; i++) {
            if (i > 0) {
                Thread.sleep(70);
            }
            CountDownLatch painted = new CountDownLatch(1);
            display().getDisplay().callSerially(() -> {
                try {
                    gameScreen.paint(recorder);
                } finally {
                    painted.countDown();
                }
            });
            assertTrue(painted.await(10, TimeUnit.SECONDS));
        }
        return text.toString();
    }
}
