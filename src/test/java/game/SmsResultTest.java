package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameEngine;
import unnamed.PurchaseScreen;

/**
 * The engine's handling of a pay result. The stand-in never answers paid, so the test gives the
 * engine a paid answer (engine.onPayResult(true)) while the billing screen is up.
 */
public class SmsResultTest {
    @Test
    public void paidResultsGrantTheItems() throws Exception {
        GameEngine engine = Phone.game();
        GameScreen screen = (GameScreen) Phone.current();
        Phone.toTown(engine);

        // 正版验证: flag kept in Master_1_Sms; the eighth task no longer offers it
        Phone.toTaskList(engine);
        SmsGateTest.toEighthTask(engine);
        Phone.press(Phone.K5);
        assertEquals(0, engine.subState);
        payWith(engine, screen, true);
        assertTrue(Phone.screen(3).contains("此功能不再要求付费"));
        assertEquals(1, engine.purchasedFlags[0]);
        assertEquals(1, SmsGateTest.smsRecord()[0]);
        Phone.press(Phone.RSK);
        assertEquals(20, engine.state);
        Phone.press(Phone.K5);
        assertEquals(20, engine.state);

        // the first task, into its stage; death there: the revive offer, paid -> full hp and
        // 无敌, and the stage goes on
        for (int i = 0; i < 20 && engine.taskSelection > 0; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.K5);
        SmsGateTest.acceptAndEnterStage(engine);
        engine.hero.hp = 0;
        assertTrue(Phone.await(engine, 28));
        assertEquals(4, engine.subState);
        payWith(engine, screen, true);
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 5));
        assertEquals(engine.hero.maxHp, engine.hero.hp);
        assertTrue(engine.invincibleTimer > 0);
        assertTrue(Phone.screen(3).contains("无敌"));
        for (int i = 0; i < 200 && engine.stunTimer > 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(5, engine.state);
        assertTrue(engine.inStage);

        // 短信商店 -> 两万金钱: unpaid first (发送失败, RSK offers again), then paid, and saved
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 6));
        assertTrue(Phone.screen(3).contains("短信商店\n"));
        Phone.press(Phone.K5);
        assertEquals(7, engine.subState);
        Phone.press(Phone.K5);
        assertEquals(2, engine.subState);
        int money = engine.money;
        payWith(engine, screen, false);
        assertTrue(Phone.screen(3).contains("发送失败"));
        Phone.press(Phone.RSK);
        assertEquals(2, engine.subState);
        payWith(engine, screen, true);
        assertEquals(money + 20000, engine.money);
        assertEquals(engine.money, savedMoney());
        Phone.press(Phone.RSK);
        assertEquals(7, engine.subState);

        // 特殊道具: the motorbike, then key 0 rides it
        Phone.press(Phone.DOWN);
        Phone.press(Phone.K5);
        assertEquals(1, engine.subState);
        payWith(engine, screen, true);
        assertEquals(1, engine.purchasedFlags[1]);
        Phone.press(Phone.RSK);
        assertTrue(Phone.screen(3).contains("特殊道具(已购买)"));
        Phone.press(Phone.RSK);
        assertEquals(6, engine.state);
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 5));
        Phone.press(Phone.K0);
        assertEquals(7, engine.hero.kind);
    }

    /**
     * 是 on the offer puts up the billing screen. Unpaid is the stand-in's own answer; paid is
     * given by the test, which then shows the game again as the SDK would. Then 按5键返回 -> 5.
     */
    private static void payWith(GameEngine engine, GameScreen screen, boolean paid) throws Exception {
        Phone.press(Phone.LSK);
        Displayable billing = Phone.current();
        assertTrue(billing instanceof PurchaseScreen);
        if (paid) {
            engine.onPayResult(true);
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(screen);
        } else {
            ((CommandListener) billing).commandAction(null, billing);
        }
        Phone.awaitCurrent(screen);
        assertEquals(7, engine.state);
        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 28));
        assertEquals(6, engine.subState);
        assertEquals(paid ? 3 : 2, engine.sessionState);
        if (paid) {
            assertTrue(Phone.screen(3).contains("发送成功"));
        }
    }

    /** money, the second int of the game save (RecordStore "Master", record 1). */
    private static int savedMoney() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Master", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readInt();
        return in.readInt();
    }
}
