/*
 * Ends the given splash screen by calling its finishSplash when the timer fires.
 */
package unnamed;

import java.util.TimerTask;

public final class SplashTimerTask
extends TimerTask {
    private SplashScreen splash;

    public SplashTimerTask(SplashScreen splash) {
        this.splash = splash;
    }

    public final void run() {
        this.splash.finishSplash();
    }
}
