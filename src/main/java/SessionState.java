/**
 * The account's access code (PIN) for the running session; null until the player logs in.
 */
public class SessionState {
    /**
     * Null until login; readers must allow for a logged-out session.
     */
    public static String accessCode;
}
