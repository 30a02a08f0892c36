import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet headless in MicroEmulator, in this JVM and on the system class loader, so tests
 * read the game's statics directly, with record stores in memory, so each test class starts as a new
 * install. Input goes through the real canvas on the display thread.
 */
public class GameHarness {
    /**
     * The MIDlet boots once per JVM; later start calls only wait for the menu.
     */
    private static boolean started;

    public static void start() throws Exception {
        start("");
    }

    /**
     * Starts the MIDlet once per JVM, with the game's JAD plus the given attribute lines, and waits
     * until the menu has finished loading.
     */
    public static synchronized void start(String attributes) throws Exception {
        if (!started) {
            started = true;
            File jad = File.createTempFile("test", ".jad");
            jad.deleteOnExit();
            String text = new String(Files.readAllBytes(Paths.get("src/main/jad/cafe.jad")), "UTF-8");
            Files.write(jad.toPath(), (text + attributes).getBytes("UTF-8"));
            // The system class loader puts the game's statics in this JVM for tests to read.
            // Record stores live in memory, and the 240×320 screen matches the coordinates the
            // tests tap.
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "DCLassoWonder", "--propertiesjad", jad.getPath()});
        }
        waitMenu();
    }

    /**
     * A new launch of the game in this JVM: the start state (2) builds the world, the player and the
     * menu again from the record stores, and the menu loads.
     */
    public static void restart() throws Exception {
        onDisplay(new Runnable() {
            public void run() {
                DCLassoWonder.instance.onState(2);
            }
        });
        waitMenu();
    }

    private static void waitMenu() throws Exception {
        // The first load gets up to 60 s. && binds tighter than ||, so the wait lasts while there
        // is no menu, or while neither a page nor a next page is set.
        long end = System.currentTimeMillis() + 60000;
        while (DCLassoWonder.menuScreen == null || DCLassoWonder.menuScreen.screenId == -1
                && DCLassoWonder.menuScreen.nextScreen == -1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the menu did not load");
            Thread.sleep(20);
        }
        frames(3);
    }

    /** Runs r on the display thread, between two frames, and waits for it. */
    public static void onDisplay(final Runnable r) throws Exception {
        final Object done = new Object();
        final boolean[] ran = {false};
        // callSerially runs r on the display thread between events and frames. The finally block
        // signals even if r throws, so the test thread never waits for the full timeout.
        Display.getDisplay(Session.getInstance()).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) done.wait(100);
        }
        if (!ran[0]) throw new AssertionError("the display thread did not run");
    }

    /** Lets n frames pass. */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            onDisplay(new Runnable() {
                public void run() {
                }
            });
            // Each frame is one empty trip through the display queue plus 15 ms, letting the
            // game's own frame work run in between.
            Thread.sleep(15);
        }
    }

    static Platform.View view() {
        return (Platform.View) Display.getDisplay(Session.getInstance()).getCurrent();
    }

    /** Presses and releases a raw key code on the canvas, then lets the game take it. */
    public static void key(final int code) throws Exception {
        onDisplay(new Runnable() {
            public void run() {
                // Press and release run in one display-thread call, so no frame sees the key held
                // down.
                view().keyPressed(code);
                view().keyReleased(code);
            }
        });
        frames(4);
    }

    public static void keys(String digits) throws Exception {
        // Each char widens to its own code, so "22" sends the code of '2' twice.
        for (int i = 0; i < digits.length(); i++) key(digits.charAt(i));
    }

    /** The left (-6) or right (-7) soft key. */
    public static void softKey(boolean left) throws Exception {
        key(left ? -6 : -7);
    }

    public static void tap(final int x, final int y) throws Exception {
        onDisplay(new Runnable() {
            public void run() {
                view().pointerPressed(x, y);
                view().pointerReleased(x, y);
            }
        });
        frames(4);
    }

    /** Waits until the menu shows page id, or fails. */
    public static void waitScreen(int id) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (DCLassoWonder.menuScreen.screenId != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + id + " but was " + DCLassoWonder.menuScreen.screenId);
            }
            frames(1);
        }
    }

    /** The phone pauses the MIDlet and resumes it. */
    public static void pauseAndResume() throws Exception {
        onDisplay(new Runnable() {
            public void run() {
                // Pause and resume run in one call, so no frame runs in between.
                Session.getInstance().pauseApp();
                try {
                    Session.getInstance().startApp();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** The game's mode: 0 loading, 1 menu, 2 word game, 5 avatar, 12 link menu. */
    public static int mode() throws Exception {
        java.lang.reflect.Field f = DCLassoWonder.class.getDeclaredField("mode");
        f.setAccessible(true);
        return f.getInt(DCLassoWonder.instance);
    }

    /** Paints the current frame into an image, as the canvas would show it. */
    public static int[] paintFrame() throws Exception {
        // An off-screen image the size the game reports; paint fills it as the canvas would.
        final Image img = Image.createImage(Platform.getWidth(), Platform.getHeight());
        onDisplay(new Runnable() {
            public void run() {
                Session.getInstance().paint(img.getGraphics());
            }
        });
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }
}
