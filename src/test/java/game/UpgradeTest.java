package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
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

/** Jobs 3 and 6 in one game in the town: switch weapons, then upgrade at the desk (and run short at recovery). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest {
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
    public void a_weaponKeysChangeTheHeroAndItsAttacks() throws Exception {
        assertWeapon(Phone.K3, 1, 30);                                  // dagger
        assertWeapon(Phone.K7, 6, 60);                                  // nunchaku
        assertWeapon(Phone.K1, 0, 20);                                  // fist
        Set<Integer> chain = new TreeSet<>();
        Phone.display().keyPressed(Phone.K5);                           // held: the attack chain
        for (int i = 0; i < 150; i++) {
            chain.add(engine.hero.state);
            Thread.sleep(10);
        }
        Phone.display().keyReleased(Phone.K5);
        assertTrue(chain.toString(), chain.containsAll(Arrays.asList(2, 3, 4)));
        Phone.press(Phone.K0);                                          // motorbike
        assertTrue(waitFor(() -> engine.messageIndex == 0));           // 功能未开启！
        assertEquals(0, engine.hero.kind);
        engine.purchasedFlags[0] = 1;                                   // with 正版验证 it offers the motorbike
        Phone.press(Phone.K0);
        assertTrue(engine.confirmPending);                              // 是否购买摩托车
        Phone.press(Phone.RSK);
        assertFalse(engine.confirmPending);
        engine.purchasedFlags[0] = 0;
    }

    @Test
    public void b_upgradeDeskRaisesALevelForItsPrice() throws Exception {
        engine.stats[1] = 100;                                          // fist progress full, as after 100 fist hits
        engine.hero.hp = 400;                                           // as after a fight
        walk(Phone.LEFT, () -> engine.hero.posX <= 50);
        walk(Phone.DOWN, () -> engine.targetIndex >= 0);
        assertEquals(19, engine.enemySpawns[engine.targetIndex][0]);   // the upgrade keeper
        Phone.press(Phone.K5);
        assertTrue(settle(19));
        assertTrue(screen().contains("摩托  :  1  级 -> 2  级"));
        assertFalse(engine.shopAvailable[0]);                           // no 升级 while progress is short

        Phone.press(Phone.RIGHT);
        String fist = screen();
        assertTrue(fist, fist.contains("拳头  :  1  级 -> 2  级") && fist.contains("320"));
        assertTrue(engine.shopAvailable[1]);
        Phone.press(Phone.K5);                                          // 升级
        assertEquals(1, engine.stats[0]);
        assertEquals(0, engine.stats[1]);
        assertEquals(510 - 320, engine.money);
        assertEquals(engine.hero.maxHp, engine.hero.hp);
        assertFalse(engine.shopAvailable[1]);
        assertTrue(screen().contains("拳头  :  2  级 -> 3  级"));

        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);                                        // wraps to 生命, always ready, 320
        assertEquals(4, engine.shopIndex);
        Phone.press(Phone.K5);
        assertTrue(waitFor(() -> engine.messageIndex == 22));          // 金钱不足
        assertEquals(0, engine.stats[14]);
        assertEquals(190, engine.money);
        Phone.press(Phone.RSK);
        assertTrue(settle(5));
        assertTrue(waitFor(() -> engine.messageIndex == 9));           // 游戏已保存！

        walk(Phone.RIGHT, () -> engine.hero.posX >= 95);                // on to the recovery keeper
        walk(Phone.DOWN, () -> engine.targetIndex >= 0);
        Phone.press(Phone.K5);
        assertTrue(settle(22));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.K5);                                          // 恢复体力
        assertEquals(100, engine.hero.energy);
        assertEquals(90, engine.money);
        engine.hero.hp = 400;
        Phone.press(Phone.UP);
        Phone.press(Phone.K5);                                          // 恢复生命 with 90
        assertTrue(waitFor(() -> engine.messageIndex == 22));          // 金钱不足
        assertEquals(400, engine.hero.hp);
        assertEquals(90, engine.money);
    }

    /** Switches weapon when idle and attacks once: the hit it would land is that weapon's. */
    private static void assertWeapon(int key, int kind, int damage) throws InterruptedException {
        assertTrue(waitFor(() -> engine.hero.state == 0));
        Phone.press(key);
        assertEquals(kind, engine.hero.kind);
        Phone.press(Phone.K5);
        assertTrue(waitFor(() -> engine.hero.damage == damage));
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
