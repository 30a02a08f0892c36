import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the game's controller: it creates the world and the player, runs the menu's load
 * steps behind the loading screen, then drives the current screen every frame and acts on the
 * sub-states MenuScreen reports.
 */
public class DCLassoWonder extends GameEngine {
    private static final int LOADING = 0;
    private static final int MENU = 1;
    /** The link menu; 12 is also the pauseAction and pendingStage value that brings it back. */
    private static final int LINK = 12;
    private static final int WORD = 2;
    private static final String HEX = "0123456789ABCDEF";

    public static DCLassoWonder instance;
    public static PlayerState player;
    public static SpriteMap world;
    public static Settings settings;
    public static MenuScreen menuScreen;

    public static boolean onlineEnabled;
    public static boolean extrasEnabled;
    public static boolean messagingEnabled;
    public static boolean newsEnabled;
    public static boolean portalMode;
    public static boolean hasNews;
    public static boolean registrationPending;
    public static boolean profileChanged;
    public static boolean scoreChanged;
    public static boolean newRecord;
    public static boolean repaintBackground;
    public static boolean loadingDone;
    public static boolean saveDisabled;
    public static boolean carryActive;
    public static boolean shareGroup;
    public static boolean requestPending;
    public static boolean stopRequested;
    public static boolean networkError;
    public static int playMode;
    public static int pauseAction;
    public static int pendingStage = -1;
    public static int visitCount;
    public static int frameTime;
    public static int barWidth;
    public static int errorState;
    public static String newsText;
    public static String newsAction;
    public static String newsLink;
    public static String pendingName;
    public static Hashtable tagTable;
    public static Image[][] itemIcons;
    public static Image logo;
    public static AnimSprite starFull;
    public static AnimSprite starEmpty;
    public static AnimSprite barFull;
    public static AnimSprite barEmpty;

    private static int accountState;
    private static String accountId;

    private int mode = LOADING;
    private int step;
    private GameScreen word;
    private int wordStep;
    private int wordFrom = -1;

    public DCLassoWonder() {
        instance = this;
    }

    /** Online play needs a server address. */
    public boolean isReady() {
        return onlineEnabled;
    }

    public static int getAccountState() {
        return accountState;
    }

    public static String getAccountId() {
        return accountId;
    }

    /** Hands the address to the phone and ends the game, as the phone asks; throws when it cannot. */
    public static void openLink(String url) {
        if (!Session.launchUrl(url)) throw new IllegalStateException(url);
    }

    /** The map now covers the screen, so the next menu page repaints its backdrop. */
    public static void prepareOverlay() {
        repaintBackground = true;
    }

    /** The loading or saving screen at the given percent. */
    public static void paintLoading(Graphics g, int percent, boolean clear) {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        Menu.fillGradient(g, 0, 0, w, h, 11890982, 9913351, 4);
        int barW = w * 2 / 3;
        int x = (w - barW) / 2;
        int y = h / 2;
        g.setColor(0x000000);
        g.fillRect(x, y, barW, 8);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y + 1, (barW - 2) * Math.min(percent, 100) / 100, 6);
        loadingDone = true;
    }

    /** Writes the player to its record store. */
    public static void saveRecords(boolean full) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        player.save(new DataOutputStream(bytes));
        Platform.writeRecord("PLAYER", bytes.toByteArray());
    }

    public static void closeRecords() throws Exception {
    }

    public void onState(int s) {
        if (s == 2) {
            settings = new Settings();
            tagTable = new Hashtable();
            world = new SpriteMap();
            player = world.getMember(0);
            logo = Platform.loadImage(524298);
            starFull = new AnimSprite(AnimSprite.loadFrames(327910), false);
            starEmpty = new AnimSprite(AnimSprite.loadFrames(327911), false);
            barFull = new AnimSprite(AnimSprite.loadFrames(327912), false);
            barEmpty = new AnimSprite(AnimSprite.loadFrames(327913), false);
            barWidth = barFull.getWidth();
            byte[] stored = Platform.readRecord("PLAYER");
            if (stored != null) {
                player.load(new DataInputStream(new ByteArrayInputStream(stored)));
                world.commit();
            }
            onlineEnabled = Platform.getProperty(13) != null;
            newsEnabled = onlineEnabled;
            extrasEnabled = Platform.getProperty(5) != null;
            portalMode = Platform.getPortal().getLabel() != null;
            messagingEnabled = true;
            menuScreen = new MenuScreen();
            mode = LOADING;
            step = 0;
        } else if (s == 0) {
            if (mode == LINK) {
                // Page 99's resume reports sub-state 3 again for pauseAction 12.
                pauseAction = LINK;
                mode = MENU;
            }
            if (mode == MENU) menuScreen.pauseScreen();
            if (mode == WORD) word.refreshSoftKeys(true);
        } else if (s == 1) {
            repaintBackground = true;
        } else if (s == 3) {
            save();
        }
    }

    public void onTick(int dt) {
        frameTime = Platform.getTimer().delta;
        if (quitRequested) quitting = true;
        if (mode == LOADING) {
            step = menuScreen.loadStep(step);
            if (step >= MenuScreen.getLoadSteps()) {
                mode = MENU;
                Session.suppressSample();
                MenuScreen.playSoundEffect();
            }
        } else if (mode == LINK) {
            if (LinkMenu.update(dt) == 2) closeLinkMenu();
        } else if (mode == WORD) {
            tickWord(dt);
        } else {
            int from = menuScreen.screenId;
            int sub = menuScreen.update(dt);
            if (sub == 1) startWord(from);
            else if (sub != 0) onSubState(sub);
        }
    }

    /** Sub-state 1: the café's resources are released and the word game takes the screen. */
    private void startWord(int from) {
        wordFrom = from;
        menuScreen.releaseResources();
        Platform.clearSoftKeys();
        word = GameScreen.getInstance();
        wordStep = 0;
        mode = WORD;
    }

    /**
     * Runs the word game's load steps (menus in state 1, a round in state 3), then its frame.
     * onKeyPress reports 1 to go back to the café, 2 and 3 when loading starts again, 4 when a
     * saved round ends on the menu.
     */
    private void tickWord(int dt) {
        if (word.m_state == 1 || word.m_state == 3) {
            for (int n = 0; n < 5 && (word.m_state == 1 || word.m_state == 3); n++) {
                word.advanceMenuStep(wordStep++);
            }
            if (word.m_state == 2) {
                wordStep = 0;
                word.buildMenu();
            } else if (word.m_state == 4) {
                wordStep = 0;
                word.showWaitIndicator();
            }
            return;
        }
        switch (word.onKeyPress(dt)) {
            case 1:
                leaveWord();
                break;
            case 2:
            case 3:
                wordStep = 0;
                break;
            case 4:
                word.buildMenu();
                break;
        }
    }

    /** Credits the steps the word game earned, saves, and reloads the café. */
    private void leaveWord() {
        player.addSteps(word.takeTally(true));
        word.releaseResources();
        word.unloadMenus();
        GameScreen.resetInstance();
        word = null;
        Platform.clearSoftKeys();
        save();
        if (wordFrom == 74) {
            menuScreen.nextScreen = 74;
        }
        mode = LOADING;
        step = 0;
    }

    /** Acts on the sub-state MenuScreen reported this frame. */
    private void onSubState(int sub) {
        switch (sub) {
            case 2:
                sendMessage();
                break;
            case 3:
                openLinkMenu();
                break;
            case 31:
                try {
                    openLink(Platform.getPortal().getUrl());
                } catch (Exception e) {
                    menuScreen.nextScreen = 74;
                }
                break;
            case 4:
                deleteRecords(new String[]{"PLAYER", "GAME_SAVE"});
                player.reset(false);
                menuScreen.nextScreen = 78;
                break;
            case 20:
                save();
                break;
            case 21:
                MenuScreen.playSoundEffect();
                break;
        }
    }

    private static void deleteRecords(String[] names) {
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
    }

    private static void save() {
        try {
            saveRecords(true);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the link menu over the page it was chosen on. After a pause it keeps its page, and
     * LinkMenu queues the return page from savedScreen.
     */
    private void openLinkMenu() {
        if (pauseAction == LINK) {
            pauseAction = 0;
            pendingStage = LINK;
        } else {
            menuScreen.savedScreen = menuScreen.screenId;
        }
        LinkMenu.runStage(0);
        LinkMenu.runStage(1);
        LinkMenu.runStage(2);
        LinkMenu.runStage(3);
        LinkMenu.runStage(6);
        LinkMenu.focusItem();
        mode = LINK;
    }

    /** Back to page 68 or 74; a page queued by the menu or by LinkMenu is entered on its own. */
    private void closeLinkMenu() {
        mode = MENU;
        repaintBackground = true;
        if (menuScreen.nextScreen == -1) menuScreen.refresh();
    }

    /**
     * Hands the message to the phone as a mailto: request, whose subject and body fields match
     * MessageData's. The game keeps running; the menu has already queued the page to return to.
     */
    private static void sendMessage() {
        try {
            instance.platformRequest("mailto:?subject=" + encode(MessageData.subject)
                + "&body=" + encode(MessageData.body));
        } catch (Exception e) {
        }
    }

    /** Percent-encodes the UTF-8 bytes of s, keeping letters, digits and -._~ as they are. */
    private static String encode(String s) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || "-._~".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public void paint(Graphics g) {
        if (mode == LOADING) {
            paintLoading(g, step * 100 / MenuScreen.getLoadSteps(), false);
        } else if (mode == LINK) {
            Menu.fillGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), 11890982, 9913351, 4);
            LinkMenu.paint(g);
        } else if (mode == WORD) {
            if (word.m_state == 1 || word.m_state == 3) {
                paintLoading(g, wordStep * 100 / Math.max(1, word.getResumeMenuCount()), false);
            } else {
                word.paint(g);
            }
        } else {
            menuScreen.paint(g);
        }
    }

    public void onKey(int code, int type) {
        if (mode == MENU) menuScreen.handleKey(type, code);
        else if (mode == LINK) LinkMenu.handleKey(code, type);
        else if (mode == WORD) word.onPressMenu(type, code);
    }

    public void onPointer(int x, int y, int type) {
        if (mode == MENU) menuScreen.handlePointer(x, y, type);
        else if (mode == LINK) LinkMenu.handlePointer(x, y, type);
        else if (mode == WORD) word.onPointer(x, y, type);
    }
}
