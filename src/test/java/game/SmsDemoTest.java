/*
 * Starts the SMS pack demo MIDlet and follows its screens. The splash comes first with its logo
 * loaded, and about two seconds later the purchase screen replaces it. Answering that screen's
 * command prints the unpaid report and returns to the same splash. A key press on the splash then
 * brings up a new purchase screen at once.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import unnamed.PurchaseScreen;
import unnamed.SplashScreen;

/** The SMS pack demo: the splash, the billing stand-in, and PayResultHandler's report. */
public class SmsDemoTest {
    @Test
    public void splashThenOfferThenUnpaidReport() throws Exception {
        Phone.start("unnamed.SMSPackDemoMIDlet");
        Displayable splash = awaitCurrent(SplashScreen.class);
        // Timed from when the splash is first seen, so the lower bound of 1500 ms allows for
        // polling delay against the two-second wait.
        long shown = System.currentTimeMillis();
        Field logo = SplashScreen.class.getDeclaredField("logo");
        logo.setAccessible(true);
        assertNotNull(logo.get(splash));

        // after two seconds the billing stand-in comes up
        Displayable billing = awaitCurrent(PurchaseScreen.class);
        assertTrue(System.currentTimeMillis() - shown >= 1500);

        // Captures System.out in UTF-8 so the Chinese report compares exactly. The finally block
        // puts the stream back even if commandAction throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ((CommandListener) billing).commandAction(null, billing);
        } finally {
            System.setOut(out);
        }
        assertEquals("callback-----未完成支付", printed.toString("UTF-8").trim());
        // Checked with == because it must be the same splash instance, not a new one.
        assertTrue(awaitCurrent(SplashScreen.class) == splash);

        // back on the splash a key shows the offer again at once
        long pressed = System.currentTimeMillis();
        Phone.press(Phone.K5);
        // A different instance from the first purchase screen.
        assertTrue(awaitCurrent(PurchaseScreen.class) != billing);
        assertTrue(System.currentTimeMillis() - pressed < 1000);
    }

    /**
     * Polls every 50 ms, up to 200 times (about 10 s), then asserts so a timeout fails with the
     * wrong screen.
     */
    private static Displayable awaitCurrent(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 200 && !type.isInstance(Phone.current()); i++) {
            Thread.sleep(50);
        }
        assertTrue(type.isInstance(Phone.current()));
        return Phone.current();
    }
}
