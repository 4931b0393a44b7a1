package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's start. The GameScreen runs its own loop thread from its constructor, so it is made
 * only once; a startApp after pauseApp leaves the current screen as it is.
 */
public final class GameMIDlet
extends MIDlet {
    // The running instance, for quitApp.
    private static GameMIDlet instance;
    /**
     * The three addresses openUrl passes to platformRequest, indexed 0..2. They are read from the
     * JAD or manifest properties Game-URL-1 to Game-URL-3; a missing property leaves its entry null,
     * and openUrl ignores the failed request.
     */
    public String[] gameurl;
    private GameScreen screen;

    protected final void startApp() {
        if (this.screen == null) {
            instance = this;
            this.gameurl = new String[]{this.getAppProperty("Game-URL-1"), this.getAppProperty("Game-URL-2"),
                    this.getAppProperty("Game-URL-3")};
            this.screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(this.screen);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
