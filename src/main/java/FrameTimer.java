/**
 * The game clock that Session feeds with the raw duration of each frame; its last sample is the
 * animation delta the screens read as DCLassoWonder.frameTime.
 */
public class FrameTimer {
    public int delta;

    /**
     * Keeps only the latest sample; earlier frame durations are not accumulated.
     */
    public void update(int ms) {
        delta = ms;
    }
}
