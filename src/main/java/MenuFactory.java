/**
 * Theme of the word game's menus. font is the general UI font; Menu creates it on first use in
 * system-font-only mode when nothing has set it. skin is passed to Menu.setSkin.
 */
public class MenuFactory {
    /**
     * Shared by every Menu; stays null while creating it throws IOException, and is retried on the
     * next use.
     */
    public static Command font;
    public static Object skin;
}
