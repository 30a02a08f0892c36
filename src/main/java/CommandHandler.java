/**
 * Told about every reply a Menu produces, at the moment it is produced and in addition to the
 * reply that Menu.update(dt) returns once. kind 0 is a soft-key command with id id, kind 1 the
 * action id of a row that was activated or changed.
 */
public interface CommandHandler {
    /**
     * The same reply also comes back once from update(dt), so a handler must not act on it a
     * second time.
     */
    void onCommand(Menu menu, int kind, int id);
}
