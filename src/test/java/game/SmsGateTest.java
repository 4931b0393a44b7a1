package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.PurchaseScreen;

/** The 正版验证 offer at the eighth 1星 task, answered unpaid by the billing stand-in. */
public class SmsGateTest {
    @Test
    public void unpaidGateStaysClosed() throws Exception {
        GameEngine engine = Phone.game();
        GameScreen screen = (GameScreen) Phone.current();
        byte[] stored = smsRecord();
        Phone.toTown(engine);

        // the task keeper's list, eighth row of 1星
        Phone.toTaskList(engine);
        toEighthTask(engine);
        Phone.press(Phone.K5);
        assertEquals(28, engine.state);
        assertEquals(0, engine.subState);
        assertTrue(Phone.screen(3).contains("只需4元开启后续全部剧情"));

        // 是 puts up the billing stand-in; it answers unpaid and gives the screen back
        Phone.press(Phone.LSK);
        Displayable billing = Phone.current();
        assertTrue(billing instanceof PurchaseScreen);
        ((CommandListener) billing).commandAction(null, billing);
        assertSame(screen, Phone.awaitCurrent(screen));
        assertEquals(7, engine.state);
        assertTrue(Phone.screen(3).contains("按5键返回"));

        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 28));
        assertEquals(6, engine.subState);
        assertEquals(2, engine.sessionState);
        assertTrue(Phone.screen(3).contains("发送失败"));
        Phone.press(Phone.RSK);
        assertEquals(0, engine.subState);
        Phone.press(Phone.RSK);
        assertEquals(20, engine.state);

        assertEquals(0, engine.purchasedFlags[0]);
        assertArrayEquals(stored, smsRecord());

        // the in-game menu: 短信商店 (未开启) opens nothing
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 5));
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 6));
        assertEquals(0, engine.subMenuIndex);
        assertTrue(Phone.screen(3).contains("短信商店(未开启)"));
        Phone.press(Phone.K5);
        assertEquals(6, engine.state);
        assertFalse(Phone.current() instanceof PurchaseScreen);
    }

    /** ▼ to the eighth row (taskSelection 7) of the 1星 page. */
    static void toEighthTask(GameEngine engine) throws Exception {
        for (int i = 0; i < 20 && engine.taskSelection < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(7, engine.taskSelection);
    }

    /** In the task details: accept, walk ▶ off the town's right edge, and start the stage. */
    static void acceptAndEnterStage(GameEngine engine) throws Exception {
        Phone.press(Phone.LSK);
        assertTrue(Phone.await(engine, 5));
        Phone.enterStage(engine);
        assertTrue(engine.inStage);
    }

    static byte[] smsRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Master_1_Sms", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
