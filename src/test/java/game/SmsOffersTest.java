package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;

/** The offers that need 正版验证: the motorbike on key 0, money when short, the revive on death. */
public class SmsOffersTest {
    @Test
    public void offersOpenWithTheGateOwned() throws Exception {
        GameEngine engine = Phone.game();
        Phone.toTown(engine);
        engine.purchasedFlags[0] = 1;

        // key 0: 是否购买摩托车 -> the chooser -> 特殊道具 -> the motorbike offer
        Phone.press(Phone.K0);
        assertTrue(engine.confirmPending);
        assertTrue(Phone.screen(3).contains("是否购买摩托车"));
        Phone.press(Phone.K5);
        assertEquals(28, engine.state);
        assertEquals(7, engine.subState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.K5);
        assertEquals(1, engine.subState);
        assertTrue(Phone.screen(3).contains("2元即可拥有"));
        Phone.press(Phone.RSK);
        assertEquals(7, engine.subState);
        Phone.press(Phone.RSK);
        assertEquals(6, engine.state);
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 5));

        // money short for the first task on 正常: the money offer; 否 returns to the task
        Phone.toTaskList(engine);
        Phone.press(Phone.K5);
        Phone.press(Phone.DOWN);
        int money = engine.money;
        engine.money = 0;
        Phone.press(Phone.LSK);
        assertEquals(28, engine.state);
        assertEquals(2, engine.subState);
        assertTrue(Phone.screen(3).contains("金钱20000"));
        Phone.press(Phone.RSK);
        assertEquals(20, engine.state);
        engine.money = money;

        // take it on 简单 (free), enter the stage and die there: the revive offer; 否 -> defeat
        Phone.press(Phone.UP);
        SmsGateTest.acceptAndEnterStage(engine);
        engine.hero.hp = 0;
        assertTrue(Phone.await(engine, 28));
        assertEquals(4, engine.subState);
        assertTrue(Phone.screen(3).contains("原地复活"));
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 10));
        assertTrue(Phone.screen(3).contains("你损失了一些金钱"));
    }
}
