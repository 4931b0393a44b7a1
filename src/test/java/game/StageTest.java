package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.Unit;

/** Job 2: play 后巷 (stage 3: chapters of 1, 2 and 2 混混, goal 5 混混) from the town and back. */
public class StageTest {
    private static GameEngine engine;

    @Test
    public void playAStageThroughItsChaptersToTheResult() throws Exception {
        toTown();
        walk(Phone.LEFT, () -> engine.targetIndex >= 0);
        Phone.press(Phone.K5);
        assertTrue(settle(20));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);                                          // 接受任务 on 简单: deposit 20
        assertTrue(settle(5));
        assertEquals(490, engine.money);

        walk(Phone.RIGHT, () -> engine.state != 5);                     // off the right edge
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(4));
        String briefing = screen();
        assertTrue(briefing, briefing.contains("后巷") && briefing.contains("击败5个混混"));
        Phone.press(Phone.LSK);
        assertTrue(settle(5));
        assertTrue(engine.inStage);
        assertEquals(2, engine.chapter);

        weaken(400);                                                    // half a 混混: several fist hits
        Unit first = engine.enemies[0];
        fightUntil(() -> engine.targetEnemy >= 0);                      // hit once: the hp bar shows
        assertTrue(first.hp < 400);
        String fight = screen();
        assertTrue(fight, fight.contains("\n混混\n") && fight.contains("混混:0/5"));
        weaken(1);
        fightUntil(() -> first.hp <= 0);
        assertTrue(waitFor(() -> engine.money == 500));                 // a 混混 pays 10 once it has blinked out

        engine.hero.energy = 100;                                       // as after five hits taken
        Phone.display().keyPressed(Phone.K9);
        assertTrue(waitFor(() -> engine.hero.state == 8));             // the special
        Phone.display().keyReleased(Phone.K9);
        assertEquals(0, engine.hero.energy);

        // On through the chapters until the goal is met (a hit on a falling 混混 may count it again).
        int felled = 0;
        for (int i = 0; i < 3; i++) {
            fightUntil(() -> down() == engine.enemies.length || engine.stunTimer > 0);
            Thread.sleep(200);                                          // the goal is judged in the same tick
            if (engine.stunTimer > 0) {
                break;
            }
            felled += engine.enemies.length;
            int next = engine.chapter + 1;
            walk(Phone.RIGHT, () -> engine.chapter == next && engine.inBattle);
            weaken(1);
        }
        assertTrue(engine.chapter >= 3);
        felled += down();
        assertTrue(waitFor(() -> engine.messageIndex == 3));           // 任务完成！
        assertTrue(settle(11));
        String result = screen();
        assertTrue(result, result.contains("任务奖励\n追加奖励\n退保证金\n合计\n200\n0\n20\n220\n"));
        int money = engine.money;
        assertEquals(490 + felled * 10 + 220, money);

        Phone.press(Phone.LSK);
        assertTrue(Phone.await(engine, 1));
        assertTrue(settle(5));
        assertEquals(1, engine.chapter);                                // the town
        assertEquals(-1, engine.stageIndex);
        assertEquals(money, engine.money);
        assertEquals(1, engine.stageProgress[3]);
        assertEquals(1, engine.stageKills[3 * 3]);                      // the row's 1次
    }

    /** Sets the hp of the chapter's enemies; the hits that take it still land through the engine. */
    private static void weaken(int hp) {
        for (Unit enemy : engine.enemies) {
            enemy.hp = hp;
        }
    }

    private static int down() {
        int down = 0;
        for (Unit enemy : engine.enemies) {
            down += enemy.hp <= 0 ? 1 : 0;
        }
        return down;
    }

    /** Keeps pressing 5 (a hit taken drops the held key) until the condition holds. */
    private static void fightUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Phone.press(Phone.K5);
        }
        assertTrue(done.getAsBoolean());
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

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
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
