package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    @Test
    public void a_takeATaskAtTheTaskDesk() throws Exception {
        walk(Phone.LEFT, () -> engine.targetIndex >= 0);
        assertEquals(20, engine.enemySpawns[engine.targetIndex][0]);   // the task keeper
        Phone.press(Phone.K5);
        assertTrue(settle(20));
        String list = screen();
        assertTrue(list, list.contains("1星") && list.contains("初到盘龙街") && list.contains("0次"));
        assertEquals(1, engine.tileStates[0]);                          // open
        assertEquals(0, engine.tileStates[7]);                          // locked until 0..6 are cleared

        Phone.press(Phone.RIGHT);                                       // 2星: all locked
        assertEquals(1, engine.mapWorld);
        Phone.press(Phone.K5);
        assertFalse(engine.selecting);
        assertTrue(waitFor(() -> engine.messageIndex == 29));          // 任务未开启
        Phone.press(Phone.LEFT);
        assertEquals(0, engine.mapWorld);

        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(3, engine.mapStage);                               // 后巷: beat 5 混混, base 200
        Phone.press(Phone.K5);
        assertTrue(engine.selecting);
        assertTrue(screen().contains("保证金:20(简单)"));
        Phone.press(Phone.DOWN);
        String detail = screen();
        assertTrue(detail, detail.contains("击败5个混混") && detail.contains("金钱+300")
                && detail.contains("保证金:40(正常)") && detail.contains("接受任务"));

        Phone.press(Phone.LSK);                                         // 接受任务
        assertTrue(settle(5));
        assertEquals(3, engine.stageIndex);
        assertEquals(510 - 40, engine.money);
        assertEquals(2, engine.tileStates[3]);                          // the row's 进行中
        assertTrue(engine.hasSaved);
        assertTrue(waitFor(() -> engine.messageIndex == 9));           // 游戏已保存！

        Phone.press(Phone.K5);                                          // the keeper again
        assertTrue(waitFor(() -> engine.messageIndex == 7));           // 已接受任务！
        assertEquals(5, engine.state);
    }

    @Test
    public void b_statusPanelShowsAndAbandonsTheTask() throws Exception {
        Phone.press(Phone.LSK);
        assertTrue(settle(18));
        assertEquals(2, engine.menuScroll);                             // 任务 tab after accepting
        String task = screen();
        assertTrue(task, task.contains("03 后巷") && task.contains("准备中") && task.contains("放弃任务"));

        Phone.press(Phone.LEFT);
        String skills = screen();
        assertTrue(skills, skills.contains("技能熟练度") && skills.contains("1级") && skills.contains("0/100"));
        Phone.press(Phone.LEFT);
        String stats = screen();
        assertTrue(stats, stats.contains("生命  :  1000/1000") && stats.contains("体力  :  0/100")
                && stats.contains("金钱  :  470"));

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LSK);                                         // 放弃任务
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(5));
        assertEquals(-1, engine.stageIndex);
        assertEquals(470, engine.money);                                // no refund
        Phone.press(Phone.LSK);
        assertTrue(settle(18));
        assertTrue(screen().contains("没有任务委托!"));
        Phone.press(Phone.RSK);
        assertTrue(settle(5));
        walk(Phone.LEFT, () -> engine.targetIndex >= 0);               // back at the spawn after the reload
        Phone.press(Phone.K5);                                          // the keeper takes tasks again
        assertTrue(settle(20));
    }

    /** Holds a key until the condition holds, as a player watching the screen. */
    private static void walk(int key, BooleanSupplier done) throws InterruptedException {
        Phone.display().keyPressed(key);
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        Phone.display().keyReleased(key);
        Thread.sleep(200);
        assertTrue(done.getAsBoolean());
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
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

    /** Paints the game screen once more on the event thread and returns the strings it draws. */
    private static String screen() throws Exception {
        StringBuilder text = new StringBuilder();
        Graphics recorder = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void drawChar(char c, int x, int y, int anchor) {
                text.append(c);
            }

            public void drawImage(Image image, int x, int y, int anchor) { }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }

            public void drawRect(int x, int y, int w, int h) { }

            public void fillRect(int x, int y, int w, int h) { }

            public void setClip(int x, int y, int w, int h) { }

            public void setColor(int rgb) { }

            public void setColor(int r, int g, int b) { }

            public void setFont(Font font) { }
        };
        CountDownLatch painted = new CountDownLatch(1);
        Phone.display().getDisplay().callSerially(() -> {
            try {
                ((GameScreen) Phone.current()).paint(recorder);
            } finally {
                painted.countDown();
            }
        });
        assertTrue(painted.await(2, TimeUnit.SECONDS));
        return text.toString();
    }
}
