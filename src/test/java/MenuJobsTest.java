import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

/** The main menu's jobs through the running MIDlet: keys in, screen ids and records out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Phone digit keys; openRow also presses '2' to move up.
     */
    static final int DOWN = '8', FIRE = '5';

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.start();
        GameHarness.waitScreen(74);
    }

    /** Opens row n of the main menu (0 Play, 1 map, 2 message, 3 options, 4 help, 5 instructions). */
    static void openRow(int n) throws Exception {
        GameHarness.waitScreen(74);
        // Six up-presses, one per main-menu row, are meant to put focus on row 0 from any row, so
        // n down-presses then reach row n.
        for (int i = 0; i < 6; i++) GameHarness.key('2');
        for (int i = 0; i < n; i++) GameHarness.key(DOWN);
        GameHarness.key(FIRE);
    }

    static void back(int to) throws Exception {
        GameHarness.softKey(false);
        GameHarness.waitScreen(to);
    }

    /** From the options (page 78), the reset row and its Yes (page 37). */
    static void resetGame() throws Exception {
        // Down then fire on each row until the page leaves 78 finds the reset row without knowing
        // its position. After 12 tries without leaving, waitScreen(37) fails.
        for (int i = 0; i < 12 && DCLassoWonder.menuScreen.screenId == 78; i++) {
            GameHarness.key(DOWN);
            GameHarness.key(FIRE);
        }
        GameHarness.waitScreen(37);
        // The left soft key is Yes; the game then returns to the options page.
        GameHarness.softKey(true);
        GameHarness.waitScreen(78);
    }

    /**
     * Tests run in name order, and the z prefix keeps this one last: it ends on page 42 without
     * returning to the main menu.
     */
    @Test
    public void zMainMenuOpensItsPages() throws Exception {
        openRow(5);
        GameHarness.waitScreen(17);
        back(74);
        openRow(1);
        // A player without an avatar is first taken on the café tour, which ends on page 42.
        GameHarness.waitScreen(42);
    }

    @Test
    public void helpTopicsOpenAndReturn() throws Exception {
        // Help row i opens topics[i], so the rows map to 26, 27, 28, 29, 30, 23.
        int[] topics = {26, 27, 28, 29, 30, 23};
        for (int i = 0; i < topics.length; i++) {
            // Help is reopened on every pass, so its focus starts fresh and i down-presses reach
            // row i.
            openRow(4);
            GameHarness.waitScreen(75);
            for (int k = 0; k < i; k++) GameHarness.key(DOWN);
            GameHarness.key(FIRE);
            GameHarness.waitScreen(topics[i]);
            back(75);
            back(74);
        }
    }

    @Test
    public void optionsStoreTheVolumeAndDeleteTheSave() throws Exception {
        // A save record exists beforehand, so the null check below shows the reset removed it.
        Platform.writeRecord("GAME_SAVE", new byte[]{1});
        openRow(3);
        GameHarness.waitScreen(78);
        // With no GAME_SETS record yet, 3 is the value the stored volume must differ from.
        byte before = Platform.readRecord("GAME_SETS") == null ? 3 : Platform.readRecord("GAME_SETS")[0];
        // '4' is pressed on each row in turn until the first stored byte changes. This tries at
        // most 8 rows while the page stays 78.
        for (int i = 0; i < 8 && DCLassoWonder.menuScreen.screenId == 78; i++) {
            GameHarness.key('4');
            if (Platform.readRecord("GAME_SETS") != null && Platform.readRecord("GAME_SETS")[0] != before) break;
            GameHarness.key(DOWN);
        }
        assertNotNull("the volume is stored", Platform.readRecord("GAME_SETS"));
        assertTrue(Platform.readRecord("GAME_SETS")[0] != before);
        resetGame();
        assertNull("yes deletes the saved game", Platform.readRecord("GAME_SAVE"));
        // Back reports a sub-state, which leaves the menu without a page until the next frame; a
        // tap then is passed to no page.
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                GameHarness.view().keyPressed(-7);
                GameHarness.view().keyReleased(-7);
            }
        });
        final boolean[] tapped = {false};
        // Each check runs on the display thread, so the screenId test and the tap see the same
        // state. The loop stops once a tap lands, once the menu is back on 74, or after 200 tries.
        for (int i = 0; i < 200 && !tapped[0] && DCLassoWonder.menuScreen.screenId != 74; i++) {
            GameHarness.onDisplay(new Runnable() {
                public void run() {
                    if (DCLassoWonder.menuScreen.screenId == -1) {
                        GameHarness.view().pointerPressed(120, 160);
                        tapped[0] = true;
                    }
                }
            });
        }
        // The tap must have reached the no-page moment, and the menu must still arrive at 74
        // afterwards.
        assertTrue("a tap without a page", tapped[0]);
        GameHarness.waitScreen(74);
    }

    @Test
    public void pauseShowsPage99AndResumeReturns() throws Exception {
        openRow(4);
        GameHarness.waitScreen(75);
        GameHarness.pauseAndResume();
        GameHarness.waitScreen(99);
        GameHarness.softKey(true);
        GameHarness.waitScreen(75);
        back(74);
    }

}
