/*
 * Shows a logo on a full-screen canvas and hands control to the MIDlet's show method through
 * finishSplash. The constructor loads the image, makes this canvas current and schedules a
 * SplashTimerTask that holds this canvas to run after 2000 ms. Any key press calls finishSplash
 * directly.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
extends Canvas {
    private SMSPackDemoMIDlet midlet;
    private Timer timer;
    private Image logo;
    private String logoPath = "/logo.png";

    public SplashScreen(Display display, SMSPackDemoMIDlet midlet) {
        this.timer = new Timer();
        try {
            this.logo = Image.createImage(this.logoPath);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.setFullScreenMode(true);
        this.midlet = midlet;
        display.setCurrent(this);
        this.timer.schedule(new SplashTimerTask(this), 2000L);
    }

    public final void finishSplash() {
        // Cancelling the Timer discards the scheduled SplashTimerTask if it has not run yet.
        this.timer.cancel();
        this.midlet.show();
    }

    protected final void paint(Graphics graphics) {
        // Only the vertical position is centred: x is 0, and anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        int y = (this.getHeight() - this.logo.getHeight()) / 2;
        graphics.drawImage(this.logo, 0, y, 20);
    }

    protected final void keyPressed(int keyCode) {
        this.finishSplash();
    }
}
