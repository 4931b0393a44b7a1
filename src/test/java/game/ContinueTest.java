package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import unnamed.GameEngine;

/**
 * One session: 继续 without a save, then a new game saved through the in-game 返回主菜单 (是),
 * 继续 back to the town with the saved money and stats, and 新的开始 over that save through the
 * warning screen.
 */
public class ContinueTest {
    private GameEngine engine;

    @Test
    public void continueRestoresTheGameSavedFromTheInGameMenu() throws Exception {
        continueWithoutSaveShowsTheBanner();
        newGameSavedThroughReturnToMainMenu();
        continueRestoresMoneyAndStats();
        newGameOverTheSaveGoesThroughTheWarning();
    }

    /** Without a save, 继续 only shows the banner 请选择新的开始. */
    private void continueWithoutSaveShowsTheBanner() throws Exception {
        engine = Phone.game();
        Phone.toMenu(engine);
        Phone.press(Phone.RIGHT);
        assertEquals("继续", 1, engine.menuFlag);
        Phone.press(Phone.K5);
        assertTrue("请选择新的开始", engine.showStartNotice);
        assertEquals("stays on the menu", 2, engine.state);
        assertEquals(0, engine.transitionState);
    }

    /** New game, earn money and a life level, then 返回主菜单 → 是 saves and shows the title. */
    private void newGameSavedThroughReturnToMainMenu() throws Exception {
        Phone.press(Phone.LEFT);
        Phone.press(Phone.K5);
        assertTrue("intro", Phone.await(engine, 3));
        Phone.press(Phone.RSK);
        assertTrue("town", Phone.await(engine, 5));
        Phone.press(Phone.RSK);
        assertEquals("tutorial skipped", 2, engine.phase);
        engine.money = 777;
        engine.stats[14] = 2;
        Phone.press(Phone.RSK);
        assertTrue("in-game menu", Phone.await(engine, 6));
        Phone.press(Phone.UP);
        assertEquals("返回主菜单 (wraps up)", 4, engine.subMenuIndex);
        Phone.press(Phone.K5);
        assertTrue("是否 返回主菜单", engine.confirmQuit);
        Phone.press(Phone.LSK);
        assertTrue("title", Phone.await(engine, 15));
    }

    /** The record holds the game (as the next launch reads it); 继续 brings it back. */
    private void continueRestoresMoneyAndStats() throws Exception {
        // The next launch reads the record with loadSave (openOrCreateSave), so forget the game
        // in memory and read it back the same way.
        engine.money = 0;
        engine.stats[14] = 0;
        engine.hasSaved = false;
        Method loadSave = GameEngine.class.getDeclaredMethod("loadSave");
        loadSave.setAccessible(true);
        loadSave.invoke(engine);
        assertTrue("record says saved", engine.hasSaved);
        assertEquals(777, engine.money);
        assertEquals(2, engine.stats[14]);

        engine.money = 0; // 继续 must take it from the record
        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 2));
        assertEquals("cursor on 继续", 1, engine.menuFlag);
        Phone.press(Phone.K5);
        assertEquals("loading", 1, engine.state);
        assertTrue("town", Phone.await(engine, 5));
        assertEquals(777, engine.money);
        assertEquals(2, engine.stats[14]);
        assertEquals("life level 2 hp", GameEngine.statFormula(13, 3), engine.hero.maxHp);
    }

    /** With a save, 新的开始 warns: right soft key goes back, left soft key wipes it into the intro. */
    private void newGameOverTheSaveGoesThroughTheWarning() throws Exception {
        // Back to the title: the in-game menu cursor is still on 返回主菜单.
        Phone.press(Phone.RSK);
        assertTrue(Phone.await(engine, 6));
        Phone.press(Phone.K5);
        Phone.press(Phone.LSK);
        assertTrue(Phone.await(engine, 15));
        Phone.press(Phone.K5);
        assertTrue(Phone.await(engine, 2));
        Phone.press(Phone.LEFT);
        assertEquals("新的开始", 0, engine.menuFlag);
        Phone.press(Phone.K5);
        assertTrue("warning", Phone.await(engine, 13));
        Phone.press(Phone.RSK);
        assertTrue("back to the menu", Phone.await(engine, 2));
        assertEquals("cursor on 继续", 1, engine.menuFlag);
        assertEquals(777, engine.money);

        Phone.press(Phone.LEFT);
        Phone.press(Phone.K5);
        assertTrue("warning", Phone.await(engine, 13));
        Phone.press(Phone.LSK);
        assertTrue("intro", Phone.await(engine, 3));
        assertEquals("save wiped", 510, engine.money);
        assertEquals(0, engine.stats[14]);
    }
}
