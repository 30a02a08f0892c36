/**
 * The running game; quitRequested is set when the player confirms Exit, and the next frame ends the
 * MIDlet through Session's quit path.
 */
public abstract class GameEngine extends Session {
    public boolean quitRequested;

    /**
     * Only valid when the registered Session is a GameEngine; otherwise the cast throws.
     */
    public static GameEngine getInstance() {
        return (GameEngine) Session.getInstance();
    }
}
