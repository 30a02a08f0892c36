/**
 * The player's profile as the word game sees it: the name for the high-score table.
 */
public class Settings {
    /**
     * The name written to the high-score table for this player.
     */
    public String playerName;
}
