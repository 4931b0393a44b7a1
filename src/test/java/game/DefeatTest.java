package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.GameEngine;

/**
 * Job 4, defeat in a stage (the goal fails, the defeat screen, the retry), then job 7's recovery
 * desk with the hp the retry leaves.
 */
public class DefeatTest {
    private static GameEngine engine;

    @Test
    public void defeatInAStageThenRecoverAtTheDesk() throws Exception {
        toTown();
        walk(Phone.LEFT, () -> engine.targetIndex >= 0);
        Phone.press(Phone.K5);
        assertTrue(settle(20));
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);                                          // 初到盘龙街, free on 简单
        assertTrue(settle(5));
        walk(Phone.RIGHT, () -> engine.state != 5);
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(4));
        Phone.press(Phone.LSK);
        assertTrue(settle(5));

        engine.hero.hp = 1;                                             // worn down: the 混混's next hit is the last
        assertTrue(waitFor(() -> engine.hero.hp <= 0, 15000));
        assertTrue(waitFor(() -> engine.messageIndex == 4, 3000));     // 任务失败！
        assertTrue(settle(10));                                         // 你损失了一些金钱！
        assertEquals(510, engine.money);

        Phone.press(Phone.RSK);                                         // retry
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(5));
        assertEquals(1, engine.chapter);                                // the town
        assertEquals(460, engine.money);
        assertEquals(50, engine.hero.hp);
        assertEquals(0, engine.stageIndex);                             // the task is kept

        walk(Phone.LEFT, () -> engine.hero.posX <= 105);
        walk(Phone.DOWN, () -> engine.targetIndex >= 0);
        assertEquals(22, engine.enemySpawns[engine.targetIndex][0]);   // the recovery keeper
        Phone.press(Phone.K5);
        assertTrue(settle(22));
        Phone.press(Phone.K5);                                          // 恢复生命
        assertEquals(1000, engine.hero.hp);
        assertEquals(360, engine.money);
        Phone.press(Phone.K5);
        assertTrue(waitFor(() -> engine.messageIndex == 26, 2000));    // 血量已满
        assertEquals(360, engine.money);
        Phone.press(Phone.DOWN);                                        // 恢复体力
        Phone.press(Phone.K5);
        assertEquals(100, engine.hero.energy);
        assertEquals(260, engine.money);
        Phone.press(Phone.K5);
        assertTrue(waitFor(() -> engine.messageIndex == 27, 2000));    // 体力已满
        assertEquals(260, engine.money);
        Phone.press(Phone.RSK);
        assertTrue(settle(5));
        assertTrue(waitFor(() -> engine.messageIndex == 9, 2000));     // 游戏已保存！
    }

    private static void toTown() throws Exception {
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
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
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
