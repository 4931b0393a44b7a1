package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
        toTown(engine);

        // the task keeper's list, eighth row of 1星
        toTaskList(engine);
        toEighthTask(engine);
        Phone.press(Phone.K5);
        assertEquals(28, engine.state);
        assertEquals(0, engine.subState);
        assertTrue(shown(screen).contains("只需4元开启后续全部剧情"));

        // 是 puts up the billing stand-in; it answers unpaid and gives the screen back
        Phone.press(Phone.LSK);
        Displayable billing = Phone.current();
        assertTrue(billing instanceof PurchaseScreen);
        ((CommandListener) billing).commandAction(null, billing);
        assertSame(screen, awaitCurrent(screen));
        assertEquals(7, engine.state);
        assertTrue(shown(screen).contains("按5键返回"));

        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 28));
        assertEquals(6, engine.subState);
        assertEquals(2, engine.sessionState);
        assertTrue(shown(screen).contains("发送失败"));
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
        assertTrue(shown(screen).contains("短信商店(未开启)"));
        Phone.press(Phone.K5);
        assertEquals(6, engine.state);
        assertFalse(Phone.current() instanceof PurchaseScreen);
    }

    /** Launch, sound off, 新的开始, skip the intro and the tutorial prompt. */
    static void toTown(GameEngine engine) throws Exception {
        assertTrue(Phone.await(engine, 12));
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 15));
        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 2));
        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 3));
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 5));
        Phone.press(Phone.RSK);
        assertEquals(2, engine.phase);
    }

    static Displayable awaitCurrent(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 40 && Phone.current() != screen; i++) {
            Thread.sleep(50);
        }
        return Phone.current();
    }

    /** From the spawn, LEFT into the task keeper's box, then 5. */
    static void toTaskList(GameEngine engine) throws Exception {
        for (int i = 0; i < 30 && engine.targetIndex < 0; i++) {
            Phone.hold(Phone.LEFT, 150);
        }
        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 20));
    }

    /** ▼ to the eighth row (mapStage 7) of the 1星 page. */
    static void toEighthTask(GameEngine engine) throws Exception {
        for (int i = 0; i < 20 && engine.mapStage < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(7, engine.mapStage);
    }

    /** In the task details: accept, walk ▶ off the town's right edge, and start the stage. */
    static void acceptAndEnterStage(GameEngine engine) throws Exception {
        Phone.press(Phone.LSK);
        assertTrue(Phone.await(engine, 5));
        for (int i = 0; i < 40 && engine.state == 5; i++) {
            Phone.hold(Phone.RIGHT, 300);
        }
        assertTrue(Phone.await(engine, 4));
        Phone.press(Phone.LSK);
        assertTrue(Phone.await(engine, 5));
        assertTrue(engine.inStage);
    }

    static byte[] smsRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Master_1_Sms", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /**
     * The text the screen draws, gathered over three paints a frame apart (the game loop paints
     * too, and some text flashes).
     */
    static String shown(GameScreen screen) throws InterruptedException {
        final StringBuffer text = new StringBuffer();
        Graphics recorder = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void drawChar(char c, int x, int y, int anchor) {
                text.append(c);
            }

            // the rest draws nothing
            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void setColor(int color) {
            }

            public void setFont(Font font) {
            }
        };
        for (int i = 0; i < 3; i++) {
            screen.paint(recorder);
            Thread.sleep(70);
        }
        return text.toString();
    }
}
