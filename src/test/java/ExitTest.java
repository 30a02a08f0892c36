import static org.junit.Assert.*;

import org.junit.Test;

/** Exit asks first; no returns to the main menu, yes ends the MIDlet through Session's quit path. */
public class ExitTest {
    @Test
    public void exitAsksThenEnds() throws Exception {
        GameHarness.start();
        GameHarness.waitScreen(74);
        // The right soft key on 74 asks on page 46; there the right key is no, which returns to
        // 74.
        GameHarness.softKey(false);
        GameHarness.waitScreen(46);
        GameHarness.softKey(false);
        GameHarness.waitScreen(74);
        GameHarness.softKey(false);
        GameHarness.waitScreen(46);
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                // Only the press is sent: key() would follow it with frames, and the display ends
                // under them.
                GameHarness.view().keyPressed(-6);
            }
        });
        // the MIDlet is gone once it ends, so the frames are waited for by the clock
        Thread.sleep(1500);
        assertTrue("yes ends the MIDlet", Session.getInstance().quitting);
        assertNotNull("the player is saved on the way out", Platform.readRecord("PLAYER"));
    }
}
