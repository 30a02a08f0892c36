/**
 * The operator portal entry of the main menu: its label is app property 11, its address app
 * property 12. Without a label there is no portal row.
 */
public class Portal {
    public String getLabel() {
        // App property 11; without it the main menu shows no portal row.
        return Platform.getProperty(11);
    }

    public String getUrl() {
        return Platform.getProperty(12);
    }
}
