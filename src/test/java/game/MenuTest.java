package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameData;
import unnamed.GameEngine;

/**
 * One session on the main menu without a save: launch, the six menu entries, 游戏设置 (sound),
 * 帮助 and 关于, then 退出.
 */
public class MenuTest {
    private GameEngine engine;

    @Test
    public void aPlayerRunsTheMainMenu() throws Exception {
        launchWithSoundOn();
        soundSettingsFromTheMenu();
        helpAndAboutFromTheMenu();
        quitEndsTheMidlet();
    }

    /** Splash, 是否开启声音? (left soft key: on), loading, 按5键进入, the menu wrapping both ways. */
    private void launchWithSoundOn() throws Exception {
        engine = Phone.game();
        assertEquals("splash", 0, engine.state);
        assertTrue("sound prompt", Phone.await(engine, 12));
        Phone.press(Phone.LSK);
        assertEquals("loading", 1, engine.state);
        assertTrue("title 按5键进入", Phone.await(engine, 15));
        Phone.press(Phone.K5);
        assertTrue("main menu", Phone.await(engine, 2));
        assertTrue("music on", musicOn());
        assertEquals(2, engine.volumeLevel);
        assertEquals("no save: cursor on 新的开始", "新的开始", label());
        Phone.press(Phone.LEFT);
        assertEquals("wraps left", "退出", label());
        Phone.press(Phone.RIGHT);
        assertEquals("wraps right", "新的开始", label());
        Phone.press(Phone.RIGHT);
        assertEquals("继续", label());
    }

    /** Volume 0..5 with left/right; 0 stops the music, raising it starts it again; back to the menu. */
    private void soundSettingsFromTheMenu() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals("游戏设置", label());
        Phone.press(Phone.K5);
        assertTrue("sound settings", Phone.await(engine, 17));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, engine.volumeLevel);
        assertFalse("volume 0 stops the music", musicOn());
        Phone.press(Phone.LEFT);
        assertEquals("no lower than 0", 0, engine.volumeLevel);
        Phone.press(Phone.RIGHT);
        assertEquals(1, engine.volumeLevel);
        assertTrue("raising it restarts the music", musicOn());
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("no higher than 5", 5, engine.volumeLevel);
        Phone.press(Phone.RSK);
        assertTrue("back to the menu", Phone.await(engine, 2));
        assertEquals("游戏设置", label());
    }

    /** 帮助 has two pages (left/right), 关于 the contact screen; both go back to the menu. */
    private void helpAndAboutFromTheMenu() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals("帮助", label());
        Phone.press(Phone.K5);
        assertTrue("help", Phone.await(engine, 21));
        assertEquals("帮助 (1/2)", 0, engine.helpPage);
        Phone.press(Phone.RIGHT);
        assertEquals("帮助 (2/2)", 1, engine.helpPage);
        Phone.press(Phone.RIGHT);
        assertEquals("no third page", 1, engine.helpPage);
        Phone.press(Phone.LEFT);
        assertEquals(0, engine.helpPage);
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 2));

        Phone.press(Phone.RIGHT);
        assertEquals("关于", label());
        Phone.press(Phone.K5);
        assertTrue("about", Phone.await(engine, 16));
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 2));
        assertEquals("关于", label());
    }

    /** 退出 stops the loop, quits the app and the emulator destroys the MIDlet. */
    private void quitEndsTheMidlet() throws Exception {
        GameScreen screen = (GameScreen) Phone.current();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof GameMIDlet);
        Phone.press(Phone.RIGHT);
        assertEquals("退出", label());
        Phone.press(Phone.K5);
        assertTrue("the screen is exiting", screen.exiting);
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(50);
        }
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
        assertNotSame("the game's screen is gone", screen, Phone.current());
        int tick = engine.tick;
        Thread.sleep(200);
        assertEquals("the loop has ended", tick, engine.tick);
    }

    /** The entry drawStart shows, without its padding spaces. */
    private String label() {
        return GameData.menuTexts[engine.menuFlag].replace("\u3000", "");
    }

    /** The engine keeps a MIDI player only while music plays. */
    private boolean musicOn() throws Exception {
        return Phone.field("player").get(engine) != null;
    }
}
