/*
 * Boots the MIDlet without a screen and checks that the first screen id is set and that a painted
 * frame is not one flat colour.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts headless, loads, and shows its first screen. */
public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.start();
    }

    @Test
    public void loadingEndsOnTheFirstScreen() throws Exception {
        int id = DCLassoWonder.menuScreen.screenId;
        assertTrue("a first screen is up: " + id, id >= 0);
        int[] rgb = GameHarness.paintFrame();
        boolean varied = false;
        // Stops at the first pixel that differs from pixel 0.
        for (int i = 1; i < rgb.length && !varied; i++) varied = rgb[i] != rgb[0];
        assertTrue("the frame is painted", varied);
    }
}
