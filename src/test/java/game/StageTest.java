package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.Unit;

/** Job 2: play 后巷 (stage 3: chapters of 1, 2 and 2 混混, goal 5 混混) from the town and back. */
public class StageTest {
    @Test
    public void playAStageThroughItsChaptersToTheResult() throws Exception {
        GameEngine engine = Phone.game();
        Phone.toTown(engine);
        Phone.toTaskList(engine);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);                                          // 接受任务 on 简单: deposit 20
        assertTrue(Phone.settle(engine, 5));
        assertEquals(490, engine.money);

        Phone.walk(Phone.RIGHT, () -> engine.state != 5);               // off the right edge
        assertTrue(Phone.await(engine, 1));
        assertTrue(Phone.settle(engine, 4));
        String briefing = Phone.screen(1);
        assertTrue(briefing, briefing.contains("后巷") && briefing.contains("击败5个混混"));
        Phone.press(Phone.LSK);
        assertTrue(Phone.settle(engine, 5));
        assertTrue(engine.inStage);
        assertEquals(2, engine.chapter);

        Phone.weaken(engine, 400);                                      // half a 混混: several fist hits
        Unit first = engine.enemies[0];
        Phone.fightUntil(() -> engine.targetEnemy >= 0);                // hit once: the hp bar shows
        assertTrue(first.hp < 400);
        String fight = Phone.screen(1);
        assertTrue(fight, fight.contains("\n混混\n") && fight.contains("混混:0/5"));
        Phone.weaken(engine, 1);
        Phone.fightUntil(() -> first.hp <= 0);
        assertTrue(Phone.waitFor(() -> engine.money == 500));           // a 混混 pays 10 once it has blinked out

        engine.hero.energy = 100;                                       // as after five hits taken
        Phone.display().keyPressed(Phone.K9);
        assertTrue(Phone.waitFor(() -> engine.hero.state == 8));        // the special
        Phone.display().keyReleased(Phone.K9);
        assertEquals(0, engine.hero.energy);

        // On through the chapters until the goal is met.
        int felled = 0;
        for (int i = 0; i < 3; i++) {
            Phone.fightUntil(() -> Phone.enemiesDown(engine) == engine.enemies.length || engine.stunTimer > 0);
            int tick = engine.tick;
            Phone.waitFor(() -> engine.tick >= tick + 3);               // the goal is judged in the same tick
            if (engine.stunTimer > 0) {
                break;
            }
            felled += engine.enemies.length;
            int next = engine.chapter + 1;
            Phone.walk(Phone.RIGHT, () -> engine.chapter == next && engine.inBattle);
            Phone.weaken(engine, 1);
        }
        assertTrue(engine.chapter >= 3);
        felled += Phone.enemiesDown(engine);
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 3));      // 任务完成！
        assertTrue(Phone.settle(engine, 11));
        String result = Phone.screen(1);
        assertTrue(result, result.contains("任务奖励\n追加奖励\n退保证金\n合计\n200\n0\n20\n220\n"));
        int money = engine.money;
        assertEquals(490 + felled * 10 + 220, money);

        Phone.press(Phone.LSK);
        assertTrue(Phone.await(engine, 1));
        assertTrue(Phone.settle(engine, 5));
        assertEquals(1, engine.chapter);                                // the town
        assertEquals(-1, engine.stageIndex);
        assertEquals(money, engine.money);
        assertEquals(1, engine.stageProgress[3]);
        assertEquals(1, engine.taskCounts[3 * 3]);                      // the row's 1次
    }
}
