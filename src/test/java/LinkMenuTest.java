/*
 * Drives the link menu through the running MIDlet, with app property overrides and URL requests
 * caught in front of it. boot appends the links JAD to the game's JAD and wraps MicroEmulator's
 * emulator, so getAppProperty reads the props map first and platformRequest stores its URL in
 * request. Some tests build the menu directly and feed LinkMenu keys and taps on the display
 * thread. Others reach it from page 74 through the canvas. clear resets the shared overrides after
 * each test, so each test sees the JAD's own values unless it puts its own.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * The extras link menu built from app property 5, and the controller's link jobs: extras, pause
 * inside extras, the portal, About and news links, and sending an invite. The emulator in front of
 * the MIDlet records every platformRequest and then refuses it, so the game keeps running.
 */
public class LinkMenuTest {
    /**
     * Per-test overrides for app properties; a key mapped to null reads as a missing property.
     */
    private static final Map<String, String> props = new HashMap<String, String>();
    /**
     * The URL of the last platformRequest, or null if none has been made since the last clear.
     */
    private static String request;
    /**
     * When set, platformRequest pauses and resumes the Session before refusing, as a phone may do
     * while a frame hands it a link.
     */
    private static boolean pauseOnRequest;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.start(new String(Files.readAllBytes(Paths.get("src/main/jad/links.jad")), "UTF-8"));
        // Keeps the emulator set up by GameHarness, so the wrapper can pass every call except the
        // two overridden ones through to it.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return real.getRecordStoreManager();
            }

            public Launcher getLauncher() {
                return real.getLauncher();
            }

            public String getAppProperty(String key) {
                // containsKey, rather than a null check on get, lets a key mapped to null hide the
                // JAD value instead of falling back to it.
                return props.containsKey(key) ? props.get(key) : real.getAppProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                return real.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext c) {
                real.notifyDestroyed(c);
            }

            public void destroyMIDletContext(MIDletContext c) {
                real.destroyMIDletContext(c);
            }

            public int checkPermission(String permission) {
                return real.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                request = url;
                if (pauseOnRequest) {
                    Session.getInstance().pauseApp();
                    try {
                        Session.getInstance().startApp();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                // Throwing makes every request fail, so the game stays in front and the test can
                // go on.
                throw new IllegalStateException("refused");
            }
        });
    }

    @After
    public void clear() {
        props.clear();
        request = null;
        pauseOnRequest = false;
    }

    private static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int current() throws Exception {
        // A static field, so the receiver is null; it holds the index of the slot the link menu
        // shows.
        return (Integer) get(LinkMenu.class, null, "current");
    }

    private static void show(final int screen) throws Exception {
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                // Set on the display thread so the menu switches between frames, then waitScreen
                // polls until screenId matches.
                DCLassoWonder.menuScreen.nextScreen = screen;
            }
        });
        GameHarness.waitScreen(screen);
    }

    /** Fires row on page 74. */
    private static void choose(final int row) throws Exception {
        show(74);
        final Menu page = ((Menu[]) get(MenuScreen.class, DCLassoWonder.menuScreen, "pages"))[74];
        GameHarness.onDisplay(new Runnable() {
            // Selecting by index skips key navigation; the '5' key then fires that row.
            public void run() {
                page.setSelected(row);
            }
        });
        GameHarness.key('5');
    }

    /** Builds the link menu directly, as the controller does, and returns its slots. */
    private static Menu[] build() throws Exception {
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                // The stages run in this order on one display-thread turn, so the test reads items
                // after they have all run.
                LinkMenu.runStage(0);
                LinkMenu.runStage(1);
                LinkMenu.runStage(2);
                LinkMenu.runStage(3);
                LinkMenu.runStage(6);
                LinkMenu.focusItem();
            }
        });
        return (Menu[]) get(LinkMenu.class, null, "items");
    }

    private static void linkKey(final int code, final int type) throws Exception {
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                LinkMenu.handleKey(code, type);
                // One update step of 10 after the key lets the menu act on it before the test
                // reads current.
                LinkMenu.update(10);
            }
        });
    }

    @Test
    public void emptyAndMissingEntriesStillGetPagesThatShowTheLinkSlot() throws Exception {
        // Split on "!.!", this gives three entries: entry 0, an empty entry 1 and entry 2. Page 3
        // then has no entry at all, yet still gets a page.
        props.put("Cafe-5", "http://127.0.0.1/a?x=1!.!!.!http://127.0.0.1/c?x=3");
        Menu[] items = build();
        for (int i = 0; i < 4; i++) assertNotNull("page " + i, items[i]);
        assertEquals(0, current());
        // entry 1 is empty: the link slot (5) shows, and its back command returns to page 1
        linkKey('6', 0);
        linkKey('5', 0);
        assertEquals(5, current());
        assertNull(request);
        // Code 5 with type 3 stands for the page's back command, not a digit key.
        linkKey(5, 3);
        assertEquals(1, current());
        // entry 3 lies past the end of the property
        linkKey('6', 0);
        linkKey('6', 0);
        linkKey('5', 0);
        assertEquals(5, current());
    }

    @Test
    public void withoutThePropertyOnlyTheBackSlotIsLeft() throws Exception {
        // A null override makes the property read as missing, so no link page is built and only
        // slot 4 remains.
        props.put("Cafe-5", null);
        Menu[] items = build();
        for (int i = 0; i < 4; i++) assertNull("page " + i, items[i]);
        assertEquals(4, current());
        linkKey('6', 0);
        assertEquals(4, current());
    }

    @Test
    public void tapsOnTheDrawnArrowsTurnPages() throws Exception {
        props.put("Cafe-5", "http://127.0.0.1/a?x=1");
        final Menu item = build()[0];
        // The page is centred horizontally. The taps land 2 px outside its left and right edges,
        // at a height near the middle of a page drawn from y 28.
        final int left = (Platform.getWidth() - item.width) / 2;
        // For example, a page 40 px high gives y = 28 + 20 + 2 = 50.
        final int y = 28 + item.height / 2 + 2;
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                LinkMenu.handlePointer(left + item.width + 2, y, 0);
            }
        });
        assertEquals(1, current());
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                LinkMenu.handlePointer(left - 2, y, 0);
            }
        });
        assertEquals(0, current());
    }

    @Test
    public void extrasOpenALinkAndGoBack() throws Exception {
        choose(3);
        assertEquals(0, current());
        GameHarness.key('6');
        GameHarness.key('5');
        // The expected URL is the second entry of the links JAD with the app id, carrier and
        // language parameters added; car=null shows that no carrier property is set in this setup.
        assertEquals("http://127.0.0.1/fun?page=2&aid=YOUR_APP_ID&car=null&lng=" + Platform.getLanguage(), request);
        // a refused request leaves the menu up; its back command returns to page 74
        assertEquals(1, current());
        GameHarness.softKey(false);
        GameHarness.waitScreen(74);
        assertEquals(1, GameHarness.mode());
    }

    @Test
    public void pausingInExtrasResumesThere() throws Exception {
        // paused between frames, then while a frame hands the phone a link
        for (int inFrame = 0; inFrame < 2; inFrame++) {
            choose(3);
            GameHarness.key('6');
            if (inFrame == 0) {
                GameHarness.pauseAndResume();
            } else {
                pauseOnRequest = true;
                GameHarness.key('5');
            }
            GameHarness.waitScreen(99);
            GameHarness.softKey(true);
            GameHarness.frames(3);
            assertEquals(12, GameHarness.mode());
            assertEquals(1, current());
            GameHarness.softKey(false);
            GameHarness.waitScreen(74);
            assertEquals(1, GameHarness.mode());
        }
    }

    @Test
    public void portalAboutAndNewsLinksGoToThePhone() throws Exception {
        // the portal row: a refused link goes back to page 74
        choose(0);
        // The request is recorded before the refusal, and the menu then returns to page 74.
        assertEquals("http://127.0.0.1/portal", request);
        GameHarness.waitScreen(74);

        show(70);
        GameHarness.softKey(true);
        assertEquals("http://127.0.0.1/about", request);

        GameHarness.onDisplay(new Runnable() {
            public void run() {
                DCLassoWonder.hasNews = true;
                DCLassoWonder.newsEnabled = true;
                DCLassoWonder.newsText = "News";
                DCLassoWonder.newsAction = "Read";
                DCLassoWonder.newsLink = "http://127.0.0.1/news";
                // the notice step picks the news first
                DCLassoWonder.menuScreen.nextScreen = 1000;
            }
        });
        GameHarness.waitScreen(8);
        // the notice opens once the camera has panned to it
        for (int i = 0; i < 200 && Platform.getSoftKey(102) != 0; i++) GameHarness.frames(1);
        GameHarness.softKey(true);
        assertEquals("http://127.0.0.1/news", request);
        // the refused link turns the news off
        assertFalse(DCLassoWonder.newsEnabled);
    }

    @Test
    public void inviteGoesToThePhoneAsMail() throws Exception {
        choose(4);
        assertEquals("mailto:?subject=" + enc(Platform.getText(31)) + "&body=" + enc(Platform.getText(260)), request);
        GameHarness.waitScreen(74);
    }

    private static String enc(String s) throws Exception {
        // URLEncoder writes spaces as '+', so they become "%20" for the mailto URI. A literal '+'
        // is already "%2B" and is left alone, so "a b+" becomes "a%20b%2B".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }
}
