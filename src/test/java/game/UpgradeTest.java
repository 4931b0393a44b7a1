/*
 * Plays one game in town through two ordered tests on a shared static engine. First, weapon keys
 * switch hero.kind, and each weapon's hit damage is checked; the motorbike key is checked with and
 * without purchasedFlags[0]. Then the upgrade desk, the life row and the recovery desk are used
 * while the money is tracked: 510 - 320 = 190 after the fist upgrade, and 190 - 100 = 90 after
 * restoring energy. Two purchases are refused because the money is short (320 > 190 and 90 too
 * little), and nothing changes when they are refused.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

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
        Phone.toTown(engine);
    }

    @Test
    public void a_weaponKeysChangeTheHeroAndItsAttacks() throws Exception {
        // Each call pairs a key with the kind it sets and the damage of that weapon's first hit.
        // K1 last leaves the hero on the fist for the rest of the test.
        assertWeapon(Phone.K3, 1, 30);                                  // dagger
        assertWeapon(Phone.K7, 6, 60);                                  // nunchaku
        assertWeapon(Phone.K1, 0, 20);                                  // fist
        // The hero state is sampled every 10 ms, up to 1000 times (about 10 s), until states 2, 3
        // and 4 have all been seen. TreeSet keeps the failure message sorted.
        Set<Integer> chain = new TreeSet<>();
        Phone.display().keyPressed(Phone.K5);                           // held: the attack chain
        for (int i = 0; i < 1000 && !chain.containsAll(Arrays.asList(2, 3, 4)); i++) {
            chain.add(engine.hero.state);
            Thread.sleep(10);
        }
        Phone.display().keyReleased(Phone.K5);
        assertTrue(chain.toString(), chain.containsAll(Arrays.asList(2, 3, 4)));
        Phone.press(Phone.K0);                                          // motorbike
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 0));      // 功能未开启！
        assertEquals(0, engine.hero.kind);
        // The flag is set only to reach the confirm prompt, which RSK declines. It is then cleared
        // so that b_ runs with the motorbike locked.
        engine.purchasedFlags[0] = 1;                                   // with 正版验证 it offers the motorbike
        Phone.press(Phone.K0);
        assertTrue(engine.confirmPending);                              // 是否购买摩托车
        Phone.press(Phone.RSK);
        assertFalse(engine.confirmPending);
        engine.purchasedFlags[0] = 0;
    }

    @Test
    public void b_upgradeDeskRaisesALevelForItsPrice() throws Exception {
        // With progress at 100 the fist row can be upgraded. The hp of 400 lets the test check
        // that an upgrade refills hp to maxHp.
        engine.stats[1] = 100;                                          // fist progress full, as after 100 fist hits
        engine.hero.hp = 400;                                           // as after a fight
        // The walk goes left to x 50 or less and then down, to target the upgrade keeper (spawn
        // type 19).
        Phone.walk(Phone.LEFT, () -> engine.hero.posX <= 50);
        Phone.walk(Phone.DOWN, () -> engine.targetIndex >= 0);
        assertEquals(19, engine.enemySpawns[engine.targetIndex][0]);   // the upgrade keeper
        Phone.press(Phone.K5);
        assertTrue(Phone.settle(engine, 19));
        assertTrue(Phone.screen(1).contains("摩托  :  1  级 -> 2  级"));
        assertFalse(engine.shopAvailable[0]);                           // no 升级 while progress is short

        Phone.press(Phone.RIGHT);
        String fist = Phone.screen(1);
        assertTrue(fist, fist.contains("拳头  :  1  级 -> 2  级") && fist.contains("320"));
        assertTrue(engine.shopAvailable[1]);
        // The upgrade raises stats[0] to 1, resets the progress in stats[1] to 0, takes 320 (510
        // to 190) and refills hp. With the progress at 0, the row is no longer available.
        Phone.press(Phone.K5);                                          // 升级
        assertEquals(1, engine.stats[0]);
        assertEquals(0, engine.stats[1]);
        assertEquals(510 - 320, engine.money);
        assertEquals(engine.hero.maxHp, engine.hero.hp);
        assertFalse(engine.shopAvailable[1]);
        assertTrue(Phone.screen(1).contains("拳头  :  2  级 -> 3  级"));

        // From index 1, LEFT goes to 0, and the next LEFT wraps to 4.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);                                        // wraps to 生命, always ready, 320
        assertEquals(4, engine.shopIndex);
        // 生命 costs 320 but only 190 is left, so message 22 shows and stats[14] and the money stay
        // the same.
        Phone.press(Phone.K5);
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 22));     // 金钱不足
        assertEquals(0, engine.stats[14]);
        assertEquals(190, engine.money);
        // Leaving the desk returns the engine to state 5 and triggers the save message.
        Phone.press(Phone.RSK);
        assertTrue(Phone.settle(engine, 5));
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 9));      // 游戏已保存！

        Phone.walk(Phone.RIGHT, () -> engine.hero.posX >= 95);          // on to the recovery keeper
        Phone.walk(Phone.DOWN, () -> engine.targetIndex >= 0);
        Phone.press(Phone.K5);
        assertTrue(Phone.settle(engine, 22));
        // 恢复体力 fills energy to 100 for 100 money (190 to 90).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.K5);                                          // 恢复体力
        assertEquals(100, engine.hero.energy);
        assertEquals(90, engine.money);
        // hp is lowered again so that a refused 恢复生命 can be seen to leave it at 400.
        engine.hero.hp = 400;
        Phone.press(Phone.UP);
        Phone.press(Phone.K5);                                          // 恢复生命 with 90
        assertTrue(Phone.waitFor(() -> engine.messageIndex == 22));     // 金钱不足
        assertEquals(400, engine.hero.hp);
        assertEquals(90, engine.money);
    }

    /** Switches weapon when idle and attacks once: the hit it would land is that weapon's. */
    private static void assertWeapon(int key, int kind, int damage) throws InterruptedException {
        // The test waits for the idle state first, so that the key press switches the weapon and
        // is not lost during an attack.
        assertTrue(Phone.waitFor(() -> engine.hero.state == 0));
        Phone.press(key);
        assertEquals(kind, engine.hero.kind);
        Phone.press(Phone.K5);
        // The damage is polled because the hit lands some time after the K5 press.
        assertTrue(Phone.waitFor(() -> engine.hero.damage == damage));
    }
}
