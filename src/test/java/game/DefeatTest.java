package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;

/**
 * Job 4, defeat in a stage (the goal fails, the defeat screen, the retry), then job 7's recovery
 * desk with the hp the retry leaves.
 */
public class DefeatTest {
    @Test
    public void defeatInAStageThenRecoverAtTheDesk() throws Exception {
        GameEngine engine = Phone.game();
        Phone.toTown(engine);
        Phone.toTaskList(engine);
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);                                          // 初到盘龙街, free on 简单
        assertTrue(Phone.settle(engine, 5));
        Phone.enterStage(engine);

        engine.hero.hp = 1;                                             // worn down: the 混混's next hit is the last
        long end = System.currentTimeMillis() + 60000;
        while (engine.hero.hp > 0 && System.currentTimeMillis() < end) {
            Phone.stepUpToEnemy(engine);                                // into its reach
            Thread.sleep(50);
        }
        assertTrue(engine.hero.hp <= 0);
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 4));      // 任务失败！
        assertTrue(Phone.settle(engine, 10));                           // 你损失了一些金钱！
        assertEquals(510, engine.money);

        Phone.press(Phone.RSK);                                         // retry
        assertTrue(Phone.await(engine, 1));
        assertTrue(Phone.settle(engine, 5));
        assertEquals(1, engine.chapter);                                // the town
        assertEquals(460, engine.money);
        assertEquals(50, engine.hero.hp);
        assertEquals(0, engine.stageIndex);                             // the task is kept

        Phone.walk(Phone.LEFT, () -> engine.hero.posX <= 105);
        Phone.walk(Phone.DOWN, () -> engine.targetIndex >= 0);
        assertEquals(22, engine.enemySpawns[engine.targetIndex][0]);   // the recovery keeper
        Phone.press(Phone.K5);
        assertTrue(Phone.settle(engine, 22));
        Phone.press(Phone.K5);                                          // 恢复生命
        assertEquals(1000, engine.hero.hp);
        assertEquals(360, engine.money);
        Phone.press(Phone.K5);
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 26));     // 血量已满
        assertEquals(360, engine.money);
        Phone.press(Phone.DOWN);                                        // 恢复体力
        Phone.press(Phone.K5);
        assertEquals(100, engine.hero.energy);
        assertEquals(260, engine.money);
        Phone.press(Phone.K5);
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 27));     // 体力已满
        assertEquals(260, engine.money);
        Phone.press(Phone.RSK);
        assertTrue(Phone.settle(engine, 5));
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 9));      // 游戏已保存！
    }
}
