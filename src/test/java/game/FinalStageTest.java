package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameEngine;
import unnamed.Unit;

/**
 * Job 8: with stages 0..54 marked cleared by the test (the 正版验证 gate on stage 7 stays in
 * force), the last stage opens, and finishing it leads to the credits and back to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinalStageTest {
    private static GameEngine engine;

    @Test
    public void a_finishingTheLastStageRollsTheCredits() throws Exception {
        Arrays.fill(engine.stageProgress, 0, 55, 1);                    // 0..54 cleared, as after 正版验证 and play
        walk(Phone.LEFT, () -> engine.targetIndex >= 0);
        Phone.press(Phone.K5);
        assertTrue(settle(20));
        assertEquals(1, engine.tileStates[55]);                         // opened by 48..54

        pressUntil(Phone.DOWN, () -> engine.mapStage == 7);
        Phone.press(Phone.K5);                                          // 1星 row 8: stage 7
        assertEquals(28, engine.state);                                 // still the 正版验证 offer
        assertEquals(0, engine.subState);
        Phone.press(Phone.RSK);
        assertEquals(20, engine.state);

        pressUntil(Phone.RIGHT, () -> engine.mapWorld == 6);            // 7星 row 8: stage 55
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);                                          // 接受任务: deposit 100
        assertTrue(settle(5));
        assertEquals(55, engine.stageIndex);
        assertEquals(410, engine.money);

        walk(Phone.RIGHT, () -> engine.state != 5);
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(4));
        Phone.press(Phone.LSK);
        assertTrue(settle(5));
        weaken();
        fightUntil(() -> down() == engine.enemies.length);              // chapter 2: eight 混混
        engine.chapter = 6;                                             // the test skips chapters 3..6
        walk(Phone.RIGHT, () -> engine.state == 1);                     // chapter 7 loads 霍天豪
        assertTrue(settle(5));
        assertEquals(7, engine.chapter);
        weaken();
        assertTrue(waitFor(() -> engine.hero.state == 0, 2000));
        Phone.press(Phone.K3);                                          // the dagger outreaches 霍天豪
        assertEquals(1, engine.hero.kind);
        fightUntil(() -> engine.stunTimer > 0);
        assertTrue(waitFor(() -> engine.messageIndex == 3, 3000));     // 任务完成！
        assertTrue(settle(11));
        Phone.press(Phone.LSK);
        assertTrue(settle(9));                                          // the credits
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(15));                                         // the title
        assertEquals(1, engine.stageProgress[55]);
    }

    @Test
    public void b_aLaterTaskEndsBackInTheTown() throws Exception {
        Phone.press(Phone.K5);
        assertTrue(settle(2));
        Phone.press(Phone.K5);                                          // 继续
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(5));
        walk(Phone.LEFT, () -> engine.targetIndex >= 0);
        Phone.press(Phone.K5);
        assertTrue(settle(20));
        pressUntil(Phone.LEFT, () -> engine.mapWorld == 0);
        pressUntil(Phone.UP, () -> engine.mapStage == 0);
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);                                          // 初到盘龙街
        assertTrue(settle(5));
        walk(Phone.RIGHT, () -> engine.state != 5);
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(4));
        Phone.press(Phone.LSK);
        assertTrue(settle(5));
        weaken();
        fightUntil(() -> engine.stunTimer > 0);
        assertTrue(settle(11));
        Phone.press(Phone.LSK);
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(5));                                          // not the credits again
        assertEquals(1, engine.chapter);
    }

    /** Presses a key until the condition holds, letting each row scroll end first. */
    private static void pressUntil(int key, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            Phone.press(key);
            assertTrue(waitFor(() -> engine.animationState == 0, 1000));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Keeps pressing 5 (a hit taken drops the held key) until the condition holds. */
    private static void fightUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Phone.press(Phone.K5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Sets the chapter's enemies to 1 hp; the hits that take it still land through the engine. */
    private static void weaken() {
        for (Unit enemy : engine.enemies) {
            enemy.hp = 1;
        }
    }

    private static int down() {
        int down = 0;
        for (Unit enemy : engine.enemies) {
            down += enemy.hp <= 0 ? 1 : 0;
        }
        return down;
    }

    @BeforeClass
    public static void toTown() throws Exception {
        engine = Phone.game();
        assertTrue(Phone.await(engine, 12));
        Phone.press(Phone.RSK);                 // sound off
        assertTrue(Phone.await(engine, 15));
        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 2));
        Phone.press(Phone.K5);                  // 新的开始
        assertTrue(Phone.await(engine, 3));
        Phone.press(Phone.RSK);                 // skip the story
        assertTrue(Phone.await(engine, 1));
        assertTrue(Phone.await(engine, 5));
        Phone.press(Phone.RSK);                 // no tutorial
    }

    /** Holds a key until the condition holds, as a player watching the screen. */
    private static void walk(int key, BooleanSupplier done) throws InterruptedException {
        Phone.display().keyPressed(key);
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        Phone.display().keyReleased(key);
        Thread.sleep(200);
        assertTrue(done.getAsBoolean());
    }

    private static boolean waitFor(BooleanSupplier condition, int millis) throws InterruptedException {
        for (int i = 0; i < millis / 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Phone.await, then a second look, since one tick may pass through a state on its way. */
    private static boolean settle(int state) throws InterruptedException {
        for (int i = 0; i < 3 && Phone.await(engine, state); i++) {
            Thread.sleep(150);
            if (engine.state == state && engine.pendingDelay == 0) {
                return true;
            }
        }
        return false;
    }
}
