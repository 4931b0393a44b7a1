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
        Phone.toTaskList(engine);
        assertEquals(1, engine.taskStates[55]);                         // opened by 48..54

        pressUntil(Phone.DOWN, () -> engine.taskSelection == 7);
        Phone.press(Phone.K5);                                          // 1星 row 8: stage 7
        assertEquals(28, engine.state);                                 // still the 正版验证 offer
        assertEquals(0, engine.subState);
        Phone.press(Phone.RSK);
        assertEquals(20, engine.state);

        pressUntil(Phone.RIGHT, () -> engine.taskCategory == 6);            // 7星 row 8: stage 55
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);                                          // 接受任务: deposit 100
        assertTrue(Phone.settle(engine, 5));
        assertEquals(55, engine.stageIndex);
        assertEquals(410, engine.money);

        Phone.enterStage(engine);
        Phone.weaken(engine, 1);
        Phone.fightUntil(() -> Phone.enemiesDown(engine) == engine.enemies.length); // chapter 2: eight 混混
        engine.chapter = 6;                                             // the test skips chapters 3..6
        Phone.walk(Phone.RIGHT, () -> engine.state == 1);               // chapter 7 loads 霍天豪
        assertTrue(Phone.settle(engine, 5));
        assertEquals(7, engine.chapter);
        Phone.weaken(engine, 1);
        assertTrue(Phone.waitFor(() -> engine.hero.state == 0));
        Phone.press(Phone.K3);                                          // the dagger outreaches 霍天豪
        assertEquals(1, engine.hero.kind);
        Phone.fightUntil(() -> engine.stunTimer > 0);
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 3));      // 任务完成！
        assertTrue(Phone.settle(engine, 11));
        Phone.press(Phone.LSK);
        assertTrue(Phone.settle(engine, 9));                            // the credits
        assertTrue(Phone.await(engine, 1));
        assertTrue(Phone.settle(engine, 15));                           // the title
        assertEquals(1, engine.stageProgress[55]);
    }

    @Test
    public void b_aLaterTaskEndsBackInTheTown() throws Exception {
        Phone.press(Phone.K5);
        assertTrue(Phone.settle(engine, 2));
        Phone.press(Phone.K5);                                          // 继续
        assertTrue(Phone.await(engine, 1));
        assertTrue(Phone.settle(engine, 5));
        Phone.toTaskList(engine);
        pressUntil(Phone.LEFT, () -> engine.taskCategory == 0);
        pressUntil(Phone.UP, () -> engine.taskSelection == 0);
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);                                          // 初到盘龙街
        assertTrue(Phone.settle(engine, 5));
        Phone.enterStage(engine);
        Phone.weaken(engine, 1);
        Phone.fightUntil(() -> engine.stunTimer > 0);
        assertTrue(Phone.settle(engine, 11));
        Phone.press(Phone.LSK);
        assertTrue(Phone.await(engine, 1));
        assertTrue(Phone.settle(engine, 5));                            // not the credits again
        assertEquals(1, engine.chapter);
    }

    /** Presses a key until the condition holds, letting each row scroll end first. */
    private static void pressUntil(int key, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            Phone.press(key);
            assertTrue(Phone.waitFor(() -> engine.animationState == 0));
        }
        assertTrue(done.getAsBoolean());
    }

    @BeforeClass
    public static void toTown() throws Exception {
        engine = Phone.game();
        Phone.toTown(engine);
    }
}
