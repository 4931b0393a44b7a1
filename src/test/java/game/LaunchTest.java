/*
 * Checks that a fresh launch begins in state 0, the splash, and reaches state 12, the sound
 * prompt.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;

public class LaunchTest {
    @Test
    public void splashEndsOnTheSoundPrompt() throws Exception {
        GameEngine engine = Phone.game();
        assertEquals(0, engine.state);
        // Phone.await polls 600 times at 50 ms, so the prompt has about 30 s to appear.
        assertTrue(Phone.await(engine, 12));
    }
}
