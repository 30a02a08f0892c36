import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the game's controller: it creates the world and the player, runs the menu's load
 * steps behind the loading screen, then drives the current screen every frame and acts on the
 * sub-states MenuScreen reports.
 */
public class DCLassoWonder extends GameEngine {
    /**
     * LINK and AVATAR are copied into pauseAction on a pause, so they must keep the values
     * LinkMenu and page 99 expect.
     */
    private static final int LOADING = 0;
    private static final int MENU = 1;
    /** The link menu; 12 is also the pauseAction and pendingStage value that brings it back. */
    private static final int LINK = 12;
    private static final int WORD = 2;
    /** The player's avatar on a screen of its own (sub-state 17); 5 is also its pauseAction. */
    private static final int AVATAR = 5;
    /**
     * Upper-case digits for percent-encoding.
     */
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
    public static boolean cafeOpened;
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
    /**
     * -1 means no stage is pending.
     */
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
    private static String accountId = "";

    private int mode = LOADING;
    private int step;
    private GameScreen word;
    private int wordStep;
    /**
     * Stays -1 until the word game has been started once.
     */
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
        GameScreen.drawBackground(g);
        // Example: a 240-pixel screen gives a 160-pixel bar starting at x 40. At 50 percent it
        // fills (158 * 50) / 100 = 79 pixels.
        int barW = w * 2 / 3;
        int x = (w - barW) / 2;
        int y = h / 2;
        g.setColor(0x000000);
        g.fillRect(x, y, barW, 8);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y + 1, (barW - 2) * Math.min(percent, 100) / 100, 6);
        // This is set after the first loading frame is painted and is never cleared here.
        loadingDone = true;
    }

    /** Writes the player, with the online café it is in, to its record store. */
    public static void saveRecords(boolean full) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The field order here must be exactly the order onState(2) reads back, or stored records
        // no longer load.
        player.save(out);
        // The live café until the next sync: its code, name, level, the other members and the bonus.
        out.writeUTF(world.isActive() ? world.title : "");
        if (world.isActive()) {
            out.writeUTF(world.name);
            out.writeInt(world.level);
            out.writeInt(world.levelBaseScore);
            out.writeInt(world.memberCount);
            // Starts at 1 because member 0 is the player, which is already written above.
            for (int i = 1; i < world.memberCount; i++) world.getMember(i).save(out);
            out.writeBoolean(world.hasBonus(false));
        }
        Platform.writeRecord("PLAYER", bytes.toByteArray());
        bytes = new ByteArrayOutputStream();
        DataOutputStream ids = new DataOutputStream(bytes);
        ids.writeInt(RequestWorker.clientId);
        ids.writeInt(RequestWorker.deviceId);
        // applyReply can set accountId to null when a reply has no "acc", so null is written as
        // "".
        ids.writeUTF(accountId == null ? "" : accountId);
        ids.writeInt(accountState);
        // News not shown yet waits in the record for the next start notice.
        ids.writeUTF(hasNews && newsText != null ? newsText : "");
        ids.writeUTF(newsAction == null ? "" : newsAction);
        ids.writeUTF(newsLink == null ? "" : newsLink);
        Platform.writeRecord("ACCOUNT", bytes.toByteArray());
    }

    /** Platform closes each record store as soon as it is written, so none is left open here. */
    public static void closeRecords() throws Exception {
    }

    public void onState(int s) {
        if (s == 2) {
            settings = new Settings();
            // The trophy catalogue, resource 524324: a count, then per trophy its tag (int) and
            // name (UTF); the row index is the icon index, and there are no icons.
            tagTable = new Hashtable();
            try {
                DataInputStream in = Platform.openResource(524324);
                // Rows are left null, because the catalogue has no icons.
                itemIcons = new Image[in.readInt()][];
                // If a read fails, the trophies read before it are kept, and itemIcons keeps its
                // old value if even the count fails.
                for (int i = 0; i < itemIcons.length; i++) putTrophy(in.readInt(), in.readUTF(), i);
            } catch (Exception e) {
            }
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
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
                player.load(in);
                // The café part has its own try block so that a record ending after the player
                // still loads the player. A failure partway leaves the fields read so far.
                try {
                    String code = in.readUTF();
                    if (code.length() > 0) {
                        world.title = code;
                        world.name = in.readUTF();
                        world.level = in.readInt();
                        world.levelBaseScore = in.readInt();
                        world.setMemberCount(in.readInt());
                        for (int i = 1; i < world.memberCount; i++) world.getMember(i).load(in);
                        world.setBonus(in.readBoolean());
                    }
                } catch (Exception e) {
                }
                // commit runs whether the café part was read or not.
                world.commit();
            }
            stored = Platform.readRecord("ACCOUNT");
            if (stored != null) {
                DataInputStream ids = new DataInputStream(new ByteArrayInputStream(stored));
                try {
                    RequestWorker.clientId = ids.readInt();
                    RequestWorker.deviceId = ids.readInt();
                    accountId = ids.readUTF();
                    accountState = ids.readInt();
                    String news = ids.readUTF();
                    newsAction = ids.readUTF();
                    newsLink = ids.readUTF();
                    // An empty string means no news; an empty action is kept as null.
                    if (news.length() > 0) {
                        newsText = news;
                        hasNews = true;
                    }
                    if (newsAction.length() == 0) newsAction = null;
                } catch (Exception e) {
                }
            }
            while (RequestWorker.deviceId == 0) RequestWorker.deviceId = GameScreen.s_random.nextInt();
            onlineEnabled = Platform.getProperty(13) != null;
            newsEnabled = onlineEnabled;
            extrasEnabled = Platform.getProperty(5) != null;
            portalMode = Platform.getPortal().getLabel() != null;
            messagingEnabled = true;
            menuScreen = new MenuScreen();
            // Every start of state 2 runs the menu's load steps again from 0.
            mode = LOADING;
            step = 0;
        } else if (s == 0) {
            if (mode == LINK || mode == AVATAR) {
                // Page 99's resume reports sub-state 3 again for pauseAction 12, 17 for 5.
                pauseAction = mode;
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

    /** Trophy tag's catalogue entry in tagTable: its name, then its row, which is its icon row. */
    private static void putTrophy(int tag, String name, int row) {
        Vector v = new Vector();
        v.addElement(name);
        v.addElement(new Integer(row));
        tagTable.put(new Integer(tag), v);
    }

    public void onTick(int dt) {
        // frameTime comes from the platform timer, not from dt.
        frameTime = Platform.getTimer().delta;
        if (quitRequested) quitting = true;
        if (mode == LOADING) {
            step = menuScreen.loadStep(step);
            // loadStep returns the next step; loading ends once it reaches getLoadSteps().
            if (step >= MenuScreen.getLoadSteps()) {
                mode = MENU;
                repaintBackground = true;
                Session.suppressSample();
                MenuScreen.playSoundEffect();
            }
        } else if (mode == LINK) {
            if (LinkMenu.update(dt) == 2) closeLinkMenu();
        } else if (mode == WORD) {
            tickWord(dt);
        } else if (mode == MENU) {
            // While a request is up, the menu does not update at all.
            if (updateRequest(dt)) return;
            // This is recorded before update, so startWord and startOnline see the page the user
            // acted on, not the next one.
            screenBefore = menuScreen.screenId;
            int sub = menuScreen.update(dt);
            // A new page may be smaller than the last one, so the map is drawn under it again.
            if (menuScreen.screenId != screenBefore) repaintBackground = true;
            if (sub == 1) startWord(screenBefore);
            else if (sub != 0 && !startOnline(sub)) onSubState(sub);
            else if (profileChanged && RequestWorker.clientId != 0) {
                // A new status (page 10) is uploaded with the avatar as soon as it is set.
                profileChanged = false;
                // Only a registered player (clientId != 0) uploads; sub-state 0 marks a status
                // upload.
                send(0, new int[]{7}, avatarParams());
            }
        }
    }

    // ---- online requests (ServerClient) ----
    private static ServerClient request;   // the request on screen, null when none
    private static int requestSub;         // the sub-state that sent it
    private static int requestScreen;      // the page the user acted on, reopened after a failure
    private static Hashtable boardIndex;   // leaderboard list: "0".."n-1" -> leaderboard id
    private int screenBefore = -1;

    /** Sends the endpoints as one chain sharing params; the status popup shows until it ends. */
    private void send(int sub, int[] endpoints, Hashtable params) {
        // A status upload changes no sub-state, so its failure reopens the current page.
        requestScreen = sub == 0 ? menuScreen.screenId : screenBefore; // a status upload: page 9
        ServerClient sc = new ServerClient();
        for (int i = 0; i < endpoints.length; i++) sc.queueRequest(endpoints[i], params);
        request = sc;
        requestSub = sub;
        requestPending = true;
        if (sc.openConnection() == 0) new Thread(sc).start();
    }

    /** The player's avatar and trophy counts, as createAvatar/updateAvatar take them. */
    private static Hashtable avatarParams() {
        Hashtable av = new Hashtable();
        player.putState(av, true);
        Vector tags = new Vector();
        player.exportTags(tags);
        Hashtable p = new Hashtable();
        p.put("av", av);
        p.put("tags", tags);
        p.put("nm", player.label);
        return p;
    }

    /** Starts the request for an online sub-state; false when the sub-state is not online. */
    private boolean startOnline(int sub) {
        String[] v = menuScreen.selectedValues;
        Hashtable p;
        switch (sub) {
            case 5: // sync: upload look and points, reload the cafe and the bonus
                p = avatarParams();
                // Points move into carry before the request is sent. Example: carry 30 and points
                // 12 give carry 42, points 0 and pts 42. A failed sync leaves them that way.
                player.carry += player.points;
                player.points = 0;
                p.put("pts", new Integer(player.carry));
                // Without a client id, the chain starts with endpoints 0 and 5 in place of 7.
                send(sub, RequestWorker.clientId == 0 ? new int[]{0, 5, 8, 6, 11, 12} : new int[]{7, 8, 6, 11, 12}, p);
                return true;
            case 6: // go online: register if needed, create the cafe named on page 77
            case 22: // finish the registration
            case 18: // avatar for a known name (after a login to an account without one)
                p = avatarParams();
                int cafe = 6;
                if (sub == 6 && screenBefore == 77) {
                    p.put("cn", MenuScreen.enteredName);
                    cafe = 9;
                }
                send(sub, RequestWorker.clientId == 0 ? new int[]{0, 5, cafe} : new int[]{5, cafe}, p);
                return true;
            case 7: // log in with name and PIN
                p = new Hashtable();
                p.put("nm", v[0]);
                p.put("pin", v[1]);
                send(sub, new int[]{1, 3, 6}, p);
                return true;
            case 8: // join a cafe by its code
            case 9: // join a known cafe, or create one named on page 89
                p = new Hashtable();
                if (sub == 9 && screenBefore == 89) {
                    p.put("cn", v[0]);
                    send(sub, new int[]{9}, p);
                } else {
                    p.put("cf", v[0]);
                    send(sub, new int[]{sub == 8 ? 4 : 10}, p);
                }
                return true;
            case 11: // send the phone number; the server texts a code (the PIN)
                p = new Hashtable();
                p.put("ph", v[0]);
                send(sub, new int[]{2}, p);
                return true;
            case 12:
                send(sub, new int[]{13}, null);
                return true;
            case 13:
                p = new Hashtable();
                // This needs boardIndex from an earlier sub-state 12 reply, and v[0] is one of its
                // keys "0".."n-1". After sub-state 15, boardIndex is null.
                p.put("lb", boardIndex.get(v[0]));
                send(sub, new int[]{14}, p);
                return true;
            case 14: // the code from the text message, with the player's name
                p = new Hashtable();
                p.put("nm", v[0]);
                p.put("pin", v[1]);
                send(sub, new int[]{15}, p);
                return true;
            case 16:
                send(sub, new int[]{16}, null);
                return true;
            case 15:
                boardIndex = null;
                return true;
            case 10:
                // No request is made here; returning true keeps onSubState from seeing sub-state
                // 10.
                menuScreen.nextScreen = 68;
                return true;
        }
        return false;
    }

    /** Takes a successful reply in, then opens the page that follows. */
    private void applyReply(int sub, Hashtable r) {
        if (r.get("cid") != null) {
            // A reply with "cid" must also carry "ast"; otherwise intValue() fails on null.
            RequestWorker.clientId = ((Integer) r.get("cid")).intValue();
            accountId = (String) r.get("acc");
            accountState = ((Integer) r.get("ast")).intValue();
            registrationPending = false;
        }
        if (r.get("av") != null && ((Hashtable) r.get("av")).size() > 0) {
            // An avatar that was made on another phone makes this one registered too.
            if (sub == 7) player.reset(true);
            // carryActive is true only while restoreState runs.
            carryActive = true;
            if (r.get("nm") != null) player.label = (String) r.get("nm");
            player.restoreState((Hashtable) r.get("av"), (Vector) r.get("tags"), true);
            carryActive = false;
        } else if (sub == 7) {
            pendingName = (String) r.get("nm"); // no avatar yet: page 16, then sub-state 18
        }
        if (r.get("cn") != null) {
            menuScreen.menuOptions = (String[]) r.get("cn");
            menuScreen.optionValues = (String[]) r.get("ci");
        }
        Hashtable cafe = (Hashtable) r.get("cafe");
        if (cafe != null) {
            world.name = (String) cafe.get("nm");
            world.title = (String) cafe.get("tt");
            world.level = ((Integer) cafe.get("lv")).intValue();
            world.levelBaseScore = ((Integer) cafe.get("lb")).intValue();
            Vector mb = (Vector) cafe.get("mb");
            // Index 0 is the player. The own entry is skipped by id, and the count grows before
            // each getMember. Three members including oneself give memberCount 3.
            int n = 1;
            for (int i = 0; i < mb.size(); i++) {
                Hashtable m = (Hashtable) mb.elementAt(i);
                if (((Integer) m.get("id")).intValue() == RequestWorker.clientId) continue;
                world.setMemberCount(n + 1);
                PlayerState member = world.getMember(n++);
                member.label = (String) m.get("nm");
                member.restoreState((Hashtable) m.get("av"), (Vector) m.get("tags"), true);
            }
            world.setMemberCount(n);
            world.commit();
            // The selection is checked against the new member count, which may be smaller.
            menuScreen.validateSelection(world.memberCount);
            MenuScreen.promptRegistration = false;
        }
        // Trophy names come as rows {tag, name}; tagTable keys them by the Integer tag, with the
        // row index as the icon index (no icons are sent, so the icon rows stay empty).
        String[][] tn = (String[][]) r.get("tn");
        if (tn != null) {
            tagTable = new Hashtable();
            itemIcons = new Image[tn.length][];
            for (int i = 0; i < tn.length; i++) putTrophy(Integer.parseInt(tn[i][0]), tn[i][1], i);
        }
        if (r.get("hc") != null) world.setBonus(((Integer) r.get("hc")).intValue() > 0);
        if (r.get("nw") != null) { // news for the next start notice, with its label and link
            newsText = (String) r.get("nw");
            newsAction = (String) r.get("na");
            newsLink = (String) r.get("nl");
            hasNews = true;
        }
        // "ast" may also come without "cid" and updates the state on its own.
        if (r.get("ast") != null) accountState = ((Integer) r.get("ast")).intValue();

        switch (sub) {
            case 0: // the status is stored online; its page gets its soft keys back
                menuScreen.refresh();
                break;
            case 7:
                // A restored avatar ends the reload as for any registered player.
                if (pendingName == null) menuScreen.canCancel = true;
                menuScreen.nextScreen = pendingName != null ? 16 : 1000;
                break;
            case 6:
            case 22:
            case 18:
                // Only when going online from a page other than 77, with no café in the reply.
                if (sub == 6 && requestScreen != 77 && cafe == null) {
                    // Just registered: page 76 (built while promptRegistration is set) offers a
                    // cafe of one's own. Declined there before: the cafe menu, to join one.
                    boolean registered = r.get("cid") != null;
                    MenuScreen.promptRegistration = registered;
                    menuScreen.nextScreen = registered ? 76 : 68;
                    break;
                }
                world.showWelcome = cafe != null;
                menuScreen.nextScreen = 1000;
                break;
            case 8:
            case 9:
                world.showIntro = true;
                cafeOpened = requestScreen == 89; // opened a café named on page 89, else joined one
                menuScreen.nextScreen = 1000;
                break;
            case 5:
                // A sync started from a page below 1000 goes on to page 100.
                menuScreen.nextScreen = requestScreen < 1000 ? 100 : 1000;
                break;
            case 11:
                menuScreen.nextScreen = 94;
                break;
            case 14:
            case 16:
                menuScreen.nextScreen = accountState == 3 ? 95 : 97;
                break;
            case 12:
                boardIndex = (Hashtable) r.get("index");
                menuScreen.buildListPage((Hashtable) r.get("data"), boardIndex);
                menuScreen.nextScreen = 91;
                break;
            case 13:
                menuScreen.buildTablePage((Hashtable) r.get("lb"), (String) boardIndex.get(menuScreen.selectedValues[0]));
                menuScreen.nextScreen = 92;
                break;
        }
        // Saved before the reload, so the reply survives even if loading is interrupted.
        save();
        // The pages are built for the player and cafe they show, so a reply that changed them
        // loads the menu again; the page queued above is entered after it.
        if (sub >= 5 && sub <= 9 || sub == 18 || sub == 22) {
            mode = LOADING;
            step = 0;
        }
    }

    /** Per frame while a request is up; true while it keeps the menu frozen. */
    private boolean updateRequest(int dt) {
        if (request == null) return false;
        request.forwardKey(dt); // Menu.update(dt) for the popup; also shows the message popup once the request failed
        Hashtable r = request.takeResponse();
        if (r != null) {
            request = null;
            Platform.clearSoftKeys(); // the popup's Cancel goes; the next page sets its own keys
            applyReply(requestSub, r);
        }
        // On a failure the message popup stays up until its command 1 (onKey).
        return true;
    }

    /** Sub-state 1: the café's resources are released and the word game takes the screen. */
    private void startWord(int from) {
        wordFrom = from;
        settings.playerName = player.label; // the high-score table's name for the player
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
            // Up to 5 load steps per frame. The loop stops early once the state leaves 1 or 3.
            for (int n = 0; n < 5 && (word.m_state == 1 || word.m_state == 3); n++) {
                word.advanceLoadStep(wordStep++);
            }
            // wordStep restarts at 0 for the next load phase.
            if (word.m_state == 2) {
                wordStep = 0;
                word.buildMenu();
            } else if (word.m_state == 4) {
                wordStep = 0;
                word.beginRound();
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
        // The earned steps are taken before the word game's resources are released.
        player.addSteps(word.takeTally(true));
        word.releaseResources();
        word.unloadMenus();
        GameScreen.resetInstance();
        word = null;
        Platform.clearSoftKeys();
        save();
        // Only a game started from page 74 returns there; otherwise the menu opens on its default
        // page.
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
                // A missing store is skipped, and the remaining one is still deleted.
                deleteRecords(new String[]{"PLAYER", "GAME_SAVE"});
                player.reset(false);
                menuScreen.nextScreen = 78;
                // the menu loads again, so it builds the pages of a player without an avatar
                Platform.clearSoftKeys();
                mode = LOADING;
                step = 0;
                break;
            case 20:
                save();
                break;
            case 21:
                MenuScreen.playSoundEffect();
                break;
            case 17: // My avatar, from page 85 or page 99's resume; Back returns to page 85
                // This clears a pending resume of the avatar screen, so it is used only once.
                pauseAction = 0;
                Platform.clearSoftKeys();
                // onKey leaves the avatar screen on command 5 with type 3.
                Platform.setSoftKey(5, 3);
                mode = AVATAR;
                break;
        }
    }

    private static void deleteRecords(String[] names) {
        for (int i = 0; i < names.length; i++) {
            try {
                // Each store has its own try block, so one missing store does not stop the rest.
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
    }

    private static void save() {
        // Save errors are dropped; the game goes on with the stored records unchanged.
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
        // -1 means nothing is queued; only then is the current page refreshed.
        if (menuScreen.nextScreen == -1) menuScreen.refresh();
    }

    /**
     * Hands the message to the phone as a mailto: request, whose subject and body fields match
     * MessageData's. The game keeps running; the menu has already queued the page to return to.
     */
    private static void sendMessage() {
        try {
            // If the phone refuses the request, the exception is dropped.
            instance.platformRequest("mailto:?subject=" + encode(MessageData.subject)
                + "&body=" + encode(MessageData.body));
        } catch (Exception e) {
        }
    }

    /** Percent-encodes the UTF-8 bytes of s, keeping letters, digits and -._~ as they are. */
    private static String encode(String s) throws Exception {
        // Example: "a b" gives "a%20b", and "é" (UTF-8 C3 A9) gives "%C3%A9".
        byte[] b = s.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || "-._~".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                // c is masked to 0..255, so both nibbles index HEX within range.
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public void paint(Graphics g) {
        if (mode == LOADING) {
            // Example: step 3 of 12 draws 25 percent.
            paintLoading(g, step * 100 / MenuScreen.getLoadSteps(), false);
        } else if (mode == LINK) {
            GameScreen.drawBackground(g);
            LinkMenu.paint(g);
        } else if (mode == AVATAR) {
            GameScreen.drawBackground(g);
            int x = Platform.getWidth() >> 1;
            // Because + binds before >>, this is (height - bar + avatar height) / 2. A 320 screen,
            // a 20 bar and a 40 avatar give 170.
            int y = Platform.getHeight() - Platform.getSoftKeyBarHeight() + player.getHeight() >> 1;
            player.draw(g, x, y, false, false, true);
            g.setColor(0xFFFFFF);
            // The name is drawn 4 pixels below y.
            MenuFactory.font.drawString(g, player.label, x, y + 4, Graphics.TOP | Graphics.HCENTER);
        } else if (mode == WORD) {
            if (word.m_state == 1 || word.m_state == 3) {
                paintLoading(g, wordStep * 100 / word.getLoadStepCount(), false);
            } else {
                word.paint(g);
            }
        } else {
            // A sub-state leaves the menu without a page (screenId -1) while its request is up;
            // the popup is then drawn over the last frame.
            if (request == null || menuScreen.screenId != -1) menuScreen.paint(g);
            if (request != null) request.paintPopup(g);
        }
    }

    public void onKey(int code, int type) {
        if (request != null) {
            // Command 11 stops a request still running (state below 3); command 1 dismisses the
            // message once it has ended.
            if (type == 3 && code == 11 && request.requestState < 3) {
                stopRequested = true;
            } else if (type == 3 && code == 1 && request.requestState >= 3) {
                // A registration that failed is finished later from page 101 (sub-state 22).
                if ((requestSub == 6 || requestSub == 18 || requestSub == 22) && RequestWorker.clientId == 0) {
                    registrationPending = true;
                }
                request = null;
                Platform.clearSoftKeys(); // the message's OK goes with it
                repaintBackground = true; // and the map is drawn again under the page
                // The page the user acted on opens again.
                menuScreen.nextScreen = requestScreen;
            }
            return;
        }
        if (mode == MENU) menuScreen.handleKey(type, code);
        else if (mode == LINK) LinkMenu.handleKey(code, type);
        else if (mode == WORD) word.onPressMenu(type, code);
        else if (mode == AVATAR && type == 3 && code == 5) {
            mode = MENU;
            repaintBackground = true;
            menuScreen.nextScreen = 85;
        }
    }

    public void onPointer(int x, int y, int type) {
        if (request != null) {
            // During a request, only type 0 pointer events reach the popup.
            if (type == 0) request.forwardPointer(x, y);
            return;
        }
        if (mode == MENU) menuScreen.handlePointer(x, y, type);
        else if (mode == LINK) LinkMenu.handlePointer(x, y, type);
        else if (mode == WORD) word.onPointer(x, y, type);
    }
}
