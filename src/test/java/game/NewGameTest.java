package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.GameEngine;

/**
 * One session from launch without a save: a new game into the town and its tutorial, a pause
 * while another screen is shown, and the in-game menu (返回游戏, 设置, 帮助, 返回主菜单 → 否).
 * 返回主菜单 → 是 is played in ContinueTest.
 */
public class NewGameTest {
    private GameEngine engine;

    @Test
    public void newGameThenPauseAndTheInGameMenu() throws Exception {
        newGameWithoutSaveReachesTheTownAndTutorial();
        pauseShowsPress5AndResumesTheTown();
        inGameMenuGoesAndComesBack();
    }

    /** 新的开始 → intro → loading → town with 是否开启教学; left soft key shows the tutorial, 5 closes it. */
    private void newGameWithoutSaveReachesTheTownAndTutorial() throws Exception {
        engine = Phone.game();
        Phone.toMenu(engine);
        assertEquals("cursor on 新的开始", 0, engine.menuFlag);
        Phone.press(Phone.K5);
        assertTrue("intro", Phone.await(engine, 3));
        Phone.press(Phone.RSK);
        assertEquals("loading", 1, engine.state);
        assertTrue("town", Phone.await(engine, 5));
        assertNotNull(engine.hero);
        assertEquals("new game money", 510, engine.money);
        assertEquals("no task", -1, engine.stageIndex);
        assertEquals("是否开启教学", 0, engine.phase);
        Phone.press(Phone.LSK);
        assertEquals("tutorial text", 1, engine.phase);
        Phone.press(Phone.K5);
        assertEquals("play", 2, engine.phase);
        assertEquals(5, engine.state);
    }

    /** Another screen over the game parks it on 按5键返回; only 5 resumes the town as it was. */
    private void pauseShowsPress5AndResumesTheTown() throws Exception {
        Phone.hold(Phone.RIGHT, 300);
        Displayable screen = Phone.current();
        Phone.display().setCurrent(new Form("call"));
        assertTrue("按5键返回", Phone.await(engine, 7));
        int x = engine.hero.posX;
        Phone.display().setCurrent(screen);
        Phone.awaitCurrent(screen);
        Phone.press(Phone.RSK);
        assertEquals("only 5 resumes", 7, engine.state);
        Phone.press(Phone.K5);
        assertEquals("back in the town", 5, engine.state);
        assertEquals(x, engine.hero.posX);
        assertEquals(2, engine.phase);
    }

    /** 返回游戏, 设置 and 帮助 come back to the menu, 返回主菜单 asks 是/否 and 否 stays. */
    private void inGameMenuGoesAndComesBack() throws Exception {
        Phone.press(Phone.RSK);
        assertTrue("in-game menu", Phone.await(engine, 6));
        assertEquals("短信商店", 0, engine.subMenuIndex);
        Phone.press(Phone.DOWN);
        assertEquals("返回游戏", 1, engine.subMenuIndex);
        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 5));

        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 6));
        Phone.press(Phone.DOWN);
        assertEquals("设置", 2, engine.subMenuIndex);
        Phone.press(Phone.K5);
        assertTrue("sound settings", Phone.await(engine, 17));
        Phone.press(Phone.RIGHT);
        assertEquals(1, engine.volumeLevel);
        Phone.press(Phone.RSK);
        assertTrue("back to the in-game menu", Phone.await(engine, 6));

        Phone.press(Phone.DOWN);
        assertEquals("帮助", 3, engine.subMenuIndex);
        Phone.press(Phone.K5);
        assertTrue("help", Phone.await(engine, 21));
        Phone.press(Phone.RIGHT);
        assertEquals("帮助 (2/2)", 1, engine.helpPage);
        Phone.press(Phone.RSK);
        assertTrue("back to the in-game menu", Phone.await(engine, 6));

        Phone.press(Phone.DOWN);
        assertEquals("返回主菜单", 4, engine.subMenuIndex);
        Phone.press(Phone.K5);
        assertTrue("是否 返回主菜单", engine.confirmQuit);
        Phone.press(Phone.RSK);
        assertFalse("否", engine.confirmQuit);
        assertEquals(6, engine.state);
        Phone.press(Phone.RSK);
        assertTrue("back in the town", Phone.await(engine, 5));
        assertEquals(510, engine.money);
    }
}
