/**
 * The message the player is about to send: its subject and body.
 */
public class MessageData {
    /**
     * Static, so one pending message is shared by the whole program.
     */
    public static String subject;
    public static String body;

    public static void setSubject(String s) {
        subject = s;
    }

    public static void setBody(String s) {
        body = s;
    }
}
