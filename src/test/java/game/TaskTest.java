package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameEngine;

/** Jobs 1 and 5 in one game: take a task at the task desk, then see and abandon it in the status panel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest {
    private static GameEngine engine;

    @BeforeClass
    public static void toTown() throws Exception {
        engine = Phone.game();
        Phone.toTown(engine);
    }

    @Test
    public void a_takeATaskAtTheTaskDesk() throws Exception {
        // The walk stops as soon as targetIndex turns non-negative, which means some spawn is
        // targeted, so the next line checks that it is the right one.
        Phone.walk(Phone.LEFT, () -> engine.targetIndex >= 0);
        assertEquals(20, engine.enemySpawns[engine.targetIndex][0]);   // the task keeper
        Phone.press(Phone.K5);
        // The list text is read only after settle returns true, so the screen is known to be up.
        assertTrue(Phone.settle(engine, 20));
        String list = Phone.screen(1);
        assertTrue(list, list.contains("1星") && list.contains("初到盘龙街") && list.contains("0次"));
        assertEquals(1, engine.taskStates[0]);                          // open
        assertEquals(0, engine.taskStates[7]);                          // locked until 0..6 are cleared

        // A locked category must not open a task detail, so selecting stays false and only message
        // 29 shows.
        Phone.press(Phone.RIGHT);                                       // 2星: all locked
        assertEquals(1, engine.taskCategory);
        Phone.press(Phone.K5);
        assertFalse(engine.selecting);
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 29));     // 任务未开启
        Phone.press(Phone.LEFT);
        assertEquals(0, engine.taskCategory);

        // Each DOWN moves the selection one row, so three presses take row 0 to row 3.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(3, engine.taskSelection);                               // 后巷: beat 5 混混, base 200
        Phone.press(Phone.K5);
        assertTrue(engine.selecting);
        assertTrue(Phone.screen(1).contains("保证金:20(简单)"));
        // DOWN in the detail changes the difficulty. The deposit goes from 20 to 40, and the
        // reward shown for this row is 300.
        Phone.press(Phone.DOWN);
        String detail = Phone.screen(1);
        assertTrue(detail, detail.contains("击败5个混混") && detail.contains("金钱+300")
                && detail.contains("保证金:40(正常)") && detail.contains("接受任务"));

        // Accepting does several things at once: stageIndex becomes the row (3), the deposit comes
        // off the money (510 - 40 = 470), the row moves to state 2, and the game saves.
        Phone.press(Phone.LSK);                                         // 接受任务
        assertTrue(Phone.settle(engine, 5));
        assertEquals(3, engine.stageIndex);
        assertEquals(510 - 40, engine.money);
        assertEquals(2, engine.taskStates[3]);                          // the row's 进行中
        assertTrue(engine.hasSaved);
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 9));      // 游戏已保存！

        // With a task already running, the keeper only shows message 7 and the engine stays in
        // state 5.
        Phone.press(Phone.K5);                                          // the keeper again
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 7));      // 已接受任务！
        assertEquals(5, engine.state);
    }

    @Test
    public void b_statusPanelShowsAndAbandonsTheTask() throws Exception {
        Phone.press(Phone.LSK);
        // Opening the panel right after accepting lands on the task tab (2) and not on tab 0.
        assertTrue(Phone.settle(engine, 18));
        assertEquals(2, engine.statusTab);                             // 任务 tab after accepting
        String task = Phone.screen(1);
        assertTrue(task, task.contains("03 后巷") && task.contains("准备中") && task.contains("放弃任务"));

        // Two LEFT presses go from tab 2 to tab 0. The money shown there is the 470 left after the
        // deposit in a_.
        Phone.press(Phone.LEFT);
        String skills = Phone.screen(1);
        assertTrue(skills, skills.contains("技能熟练度") && skills.contains("1级") && skills.contains("0/100"));
        Phone.press(Phone.LEFT);
        String stats = Phone.screen(1);
        assertTrue(stats, stats.contains("生命  :  1000/1000") && stats.contains("体力  :  0/100")
                && stats.contains("金钱  :  470"));

        // Two RIGHT presses return to the task tab, so that LSK hits 放弃任务.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LSK);                                         // 放弃任务
        // Abandoning waits on await(engine, 1) and then on settle back to 5. After that,
        // stageIndex returns to -1.
        assertTrue(Phone.await(engine, 1));
        assertTrue(Phone.settle(engine, 5));
        assertEquals(-1, engine.stageIndex);
        assertEquals(470, engine.money);                                // no refund
        Phone.press(Phone.LSK);
        assertTrue(Phone.settle(engine, 18));
        assertTrue(Phone.screen(1).contains("没有任务委托!"));
        // RSK leaves the panel, so toTaskList can walk back to the keeper and check that a new
        // task can be taken.
        Phone.press(Phone.RSK);
        assertTrue(Phone.settle(engine, 5));
        // back at the spawn after the reload: the keeper takes tasks again
        Phone.toTaskList(engine);
    }
}
