/*
 * A MIDlet base class that runs the game as a loop of frames. Each frame is one run() call that
 * queues the next through Display.callSerially, so frames are serialised with painting and input
 * events. The first frame sets up timing and the game. Later frames measure a smoothed frame time,
 * feed the platform timer and call onTick. pauseApp, startApp and destroyApp mostly change flags
 * that later frames act on. The scheduled flag, kept under the instance lock, tells startApp
 * whether a frame is already queued. Subclasses supply drawing, ticking, input and onState, which
 * receives 2 after setup, 1 on resume, 0 on pause and 3 on shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class Session extends MIDlet
        implements Runnable {
    private long lastFrameTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw frame times in ms, written at frameIndex; frameTimeSum holds the
     * sum of the same values, each capped at 500.
     */
    private int[] frameTimes;
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    public boolean quitting;
    private boolean forced;
    private boolean paused;
    /**
     * Set by startApp after a pause; the next frame runs the resume steps and clears it.
     */
    private boolean resumePending;
    /**
     * True while a frame is queued or the loop is running, and written only inside synchronized
     * (this) blocks.
     */
    private boolean scheduled;

    private static Session instance;
    private static Thread worker;
    /**
     * Static so suppressSample can set it from anywhere; it skips the timer update for one frame.
     */
    private static boolean suppressSampling;

    /**
     * The most recently constructed instance is the one that getInstance and the static helpers
     * use.
     */
    public Session() {
        instance = this;
        Platform.register(this);
    }

    public static Session getInstance() {
        return instance;
    }

    public void run() {
        try {
            if (!initialized) {
                // Touch the 3D and heap allocators once before the game starts.
                new Texture2D(new Image2D(Image2D.RGB, 256, 256));
                byte[] val = new byte[250000];
                val[0] = 0;
                System.gc();
                frameTimes = new int[8];
                resetTiming();
                Platform.initGame();
                onState(2);
                initialized = true;
            }
            // Resume steps run in the frame queued by startApp, before that frame's tick, so
            // onState(1) comes before the first tick after a pause.
            if (resumePending) {
                onState(1);
                Platform.setState(1);
                paused = false;
                resumePending = false;
                Platform.flush();
            }
            if (!paused && !quitting) {
                int dt = measureFrame();
                // The timer receives the raw last frame time, not the average from measureFrame.
                // The flag is cleared right after, so suppressSample skips only one update.
                if (!suppressSampling) {
                    Platform.getTimer()
                        .update(getLastFrameTime());
                }
                suppressSampling = false;

                onTick(dt);
                Platform.setState(2);
                Platform.flush();
            }
            Thread.sleep(10L);
        } catch (Exception ex) {
        } finally {
            // Reschedule unless quitting or paused; clearing scheduled lets startApp start the
            // loop again. A resume that came while this frame ran found scheduled still set, so
            // the loop goes on for it. Exceptions end only the current frame.
            if (!quitting && !paused) {
                Display.getDisplay(this)
                    .callSerially(this);
            } else {
                synchronized (this) {
                    scheduled = resumePending && !quitting;
                    if (scheduled) {
                        Display.getDisplay(this)
                            .callSerially(this);
                    }
                }
            }
        }

        // A non-forced destroyApp leaves shutdown to this point, after a frame ends. A forced one
        // has already called onState(3) itself, so this tail is skipped.
        if (!quitting || forced) return;
        Platform.pauseAll();
        Platform.releaseAll();
        onState(3);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Both modes call pauseAll and releaseAll at once; only an unconditional shutdown also
        // calls onState(3) here instead of waiting for run().
        Platform.pauseAll();
        Platform.releaseAll();
        forced = unconditional;
        quitting = true;
        if (forced) {
            onState(3);
            try {
                if (worker != null) {
                    worker.join();
                    worker = null;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The guard makes repeated calls run the pause steps once. The loop stops queuing frames once
     * a frame ends with paused set.
     */
    public void pauseApp() {
        if (!paused) {
            Platform.onPause();
            Platform.pauseAll();
            onState(0);
            Platform.setState(0);
            paused = true;
        }
    }

    public void startApp()
            throws MIDletStateChangeException {
        if (started && paused) {
            // Restarting the clock keeps the pause from counting as one long frame in the next
            // measureFrame.
            lastFrameTime =
                System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                // A frame still queued from before the pause will see resumePending, so a second
                // one is not queued.
                if (paused && !scheduled) {
                    scheduled = true;
                    Display.getDisplay(this)
                        .callSerially(this);
                }
            }
        } else if (!started) {
            Platform.setActive(true);
            synchronized (this) {
                if (!scheduled) {
                    scheduled = true;
                    Display.getDisplay(this)
                        .callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void paint(Graphics g);
    public abstract void onTick(int dt);
    public abstract void onKey(int keyCode,
        int eventType);
    public abstract void onPointer(int x, int y,
        int eventType);
    public abstract void onState(int state);

    public Menu createItem() {
        return new Menu();
    }

    /**
     * Seeds all eight slots with 40 ms, so the sum is 320 and measureFrame starts out averaging
     * 40.
     */
    public final void resetTiming() {
        lastFrameTime =
            System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        frameTimeSum = 320;
    }

    // Returns the average of the last eight frame times, each capped at 500 ms.
    public final int measureFrame() {
        // Example from a reset: the slot holds 40 and dt = 1000, so the sum becomes 320 - 40 + 500
        // = 780 and the result is 780 >> 3 = 97. The stored raw 1000 is capped again when it
        // leaves the ring, which keeps the sum consistent. "& 7" wraps the index over the eight
        // slots.
        long now = System.currentTimeMillis();
        int dt = (int)(now - lastFrameTime);
        lastFrameTime = now;
        frameTimeSum -=
            Math.min(frameTimes[frameIndex], 500);
        frameTimeSum += Math.min(dt, 500);
        frameTimes[frameIndex] = dt;
        frameIndex = (frameIndex + 1) & 7;
        return frameTimeSum >> 3;
    }

    /**
     * Reads the slot that measureFrame wrote last, wrapping from 0 to 7; the value is uncapped.
     */
    public final int getLastFrameTime() {
        int idx = frameIndex - 1;
        if (idx < 0) idx = 7;
        return frameTimes[idx];
    }

    public static void setScreen(Displayable d) {
        Display.getDisplay(instance)
            .setCurrent(d);
    }

    /**
     * Returns false if the request or the shutdown call throws. On success, the non-forced
     * shutdown then completes in run().
     */
    public static boolean launchUrl(String url) {
        try {
            instance.platformRequest(url);
            instance.destroyApp(false);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void suppressSample() {
        suppressSampling = true;
    }

    public static void clearPending() {
    }
}
