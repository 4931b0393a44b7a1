package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The SMS pack demo: the splash, then the billing screen for one demo item. The billing screen
 * returns to the splash, where a key press shows the offer again.
 */
public final class SMSPackDemoMIDlet
extends MIDlet {
    private Display display;
    private SplashScreen splash;

    protected final void startApp() {
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            this.splash = new SplashScreen(this.display, this);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    // Called by the splash when it ends.
    public final void show() {
        PurchaseScreen purchaseScreen = new PurchaseScreen(this, this.splash, "406", "094", "01", null, 2,
                "演示道具", "尊敬的用户，您将获得演示道具，", "000-00000000");
        purchaseScreen.setListener(new PayResultHandler());
        this.display.setCurrent(purchaseScreen);
    }
}
