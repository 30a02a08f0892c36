import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online jobs through the running MIDlet against the server stand-in on 127.0.0.1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineJobsTest {
    /**
     * On a list these digits move the focus and fire; on a text field they type multi-tap letters
     * instead, e.g. 2 is a, 3 is d, 5 is j, 6 is m.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
    /** The canvas's own down and fire keys, which do not type into a text field. */
    static final int DOWN_KEY = -2, FIRE_KEY = -5;
    /**
     * Started once for the class and stopped in shutDown; tests also read its port, set its news
     * and add handlers to its HTTP server.
     */
    static CafeServer server;

    @BeforeClass
    public static void boot() throws Exception {
        server = CafeServer.start(0);
        GameHarness.start("Cafe-13: http://127.0.0.1:" + server.port() + "/\n");
        GameHarness.waitScreen(74);
    }

    @AfterClass
    public static void shutDown() {
        // Guarded because boot may have failed before the server was assigned.
        if (server != null) server.stop();
    }

    static int screen() {
        return DCLassoWonder.menuScreen.screenId;
    }

    /** Waits (up to 20 s, requests included) until the menu shows page id. */
    static void waitPage(int id) throws Exception {
        // Wall-clock deadline, because requests finish outside the frame loop and a frame count
        // would not bound the wait.
        long end = System.currentTimeMillis() + 20000;
        while (screen() != id) {
            if (System.currentTimeMillis() > end) throw new AssertionError("expected screen " + id + " but was " + screen());
            GameHarness.frames(1);
        }
    }

    /** Waits for the map or page want after a transition; a notice on page 8 is dismissed. */
    static void pastNotice(int want) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (screen() != want) {
            if (System.currentTimeMillis() > end) throw new AssertionError("expected screen " + want + " but was " + screen());
            // On the notice page 8, the left soft key is pressed when slot 14 reports command 0,
            // otherwise the right one.
            if (screen() == 8) GameHarness.softKey(Platform.getSoftKey(14) == 0);
            GameHarness.frames(1);
        }
    }

    /** From the map or any page: the map cursor c (3 cafe, 4 my stuff), then fire. */
    static void openCursor(int c) throws Exception {
        // Setting nextScreen on the display thread makes the menu move to the map, page 1001, on a
        // later frame; on the map nothing is set.
        if (screen() != 1001) {
            GameHarness.onDisplay(new Runnable() {
                public void run() {
                    DCLassoWonder.menuScreen.nextScreen = 1001;
                }
            });
        }
        waitPage(1001);
        // cursor is private, so reflection reads it after each key press to decide the next move.
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("cursor");
        f.setAccessible(true);
        // At most four moves: for c 3, RIGHT when the cursor is at 4 and LEFT otherwise; for c 4,
        // LEFT when it is at 3 and RIGHT otherwise. The assertion after the loop checks that the
        // cursor got there.
        for (int i = 0; i < 4 && f.getInt(DCLassoWonder.menuScreen) != c; i++) {
            int cur = f.getInt(DCLassoWonder.menuScreen);
            GameHarness.key(c == 3 ? (cur == 4 ? RIGHT : LEFT) : (cur == 3 ? LEFT : RIGHT));
        }
        assertEquals(c, f.getInt(DCLassoWonder.menuScreen));
        GameHarness.key(FIRE);
    }

    /** Row n of the list page id. */
    static void row(int id, int n) throws Exception {
        waitPage(id);
        for (int i = 0; i < 8; i++) GameHarness.key(UP);
        for (int i = 0; i < n; i++) GameHarness.key(DOWN);
        GameHarness.key(FIRE);
    }

    /** Calls the stand-in as another phone would; returns its reply. */
    static java.util.Hashtable call(String endpoint, Object[] params) {
        java.util.Hashtable req = new java.util.Hashtable();
        // params alternate key and value, e.g. {"cid", 5, "ph", "555"} becomes {cid=5, ph=555}; an
        // odd length throws on the last key.
        for (int i = 0; i < params.length; i += 2) req.put(params[i], params[i + 1]);
        // The request is answered in this thread without HTTP, so the game's request worker is not
        // involved.
        return server.answer(endpoint, req);
    }

    static void left() throws Exception {
        GameHarness.softKey(true);
    }

    static void right() throws Exception {
        GameHarness.softKey(false);
    }

    /** From the map: cursor 0 first, then the given moves, then fire. */
    static void mapCursor(String moves) throws Exception {
        waitPage(1001);
        // moves are key characters pressed from the current cursor, e.g. "4" is one LEFT and "2"
        // one UP.
        GameHarness.keys(moves);
        GameHarness.key(FIRE);
    }

    @Test
    public void aRegisterAndCreateTheAvatar() throws Exception {
        // Six UPs, then one DOWN, select row 1 of the main menu, the map, which first sends a
        // player without an avatar through the tour.
        for (int i = 0; i < 6; i++) GameHarness.key(UP);
        GameHarness.key(DOWN);
        GameHarness.key(FIRE);
        waitPage(42);
        left();
        waitPage(80);
        GameHarness.key(FIRE);
        waitPage(16);
        right();
        waitPage(90);
        // The keys 2, 3, 2, 6, 5 type "adamj", the label checked at the end of this test.
        GameHarness.keys("23265"); // 5 types j on the name page; fire confirms
        assertEquals(90, screen());
        // The canvas fire key confirms without typing a letter into the name field.
        GameHarness.key(FIRE_KEY);
        waitPage(43);
        left();
        waitPage(44);
        left();
        // The cafe cursor: not in a cafe yet, go online.
        mapCursor("4");
        waitPage(45);
        left();
        waitPage(41);
        left();
        waitPage(76);
        assertTrue(RequestWorker.clientId != 0);
        assertEquals("1001", DCLassoWonder.getAccountId());
        left();
        waitPage(77);
        // 2, 3, 2, 6 type the café name "adam"; DOWN_KEY leaves the field so that FIRE acts on the
        // page rather than typing.
        GameHarness.keys("2326");
        GameHarness.key(DOWN_KEY);
        GameHarness.key(FIRE);
        pastNotice(21);
        assertEquals("adam", DCLassoWonder.world.name);
        assertTrue(DCLassoWonder.world.isActive());
        assertEquals("adamj", DCLassoWonder.player.label);
    }

    /** A second player, madam, with an avatar, a trophy and a PIN, joins the cafe. */
    static String otherPlayer(String cafe) {
        // The reply's cid identifies madam in the later calls.
        java.util.Hashtable r = call("reg/newAccount", new Object[]{"nm", "madam", "did", new Integer(9)});
        Integer cid = (Integer) r.get("cid");
        java.util.Hashtable av = new java.util.Hashtable();
        PlayerState ps = new PlayerState();
        ps.reset(true);
        // A freshly reset player state, written into av, serves as madam's avatar.
        ps.putState(av, true);
        java.util.Hashtable tag = new java.util.Hashtable();
        tag.put("tag", new Integer(2));
        // One trophy entry, tag 2 held twice.
        tag.put("count", new Integer(2));
        java.util.Vector tags = new java.util.Vector();
        tags.addElement(tag);
        call("avatar/createAvatar", new Object[]{"cid", cid, "av", av, "tags", tags});
        call("cafe/joinCafe", new Object[]{"cid", cid, "cf", cafe});
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream sms = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(sms));
        call("account/validateAccountWithPhoneNumber", new Object[]{"cid", cid, "ph", "555"});
        System.setOut(out);
        // The SMS reads "sms 555 " and then the PIN; that prefix has 8 characters, so substring(8)
        // leaves the PIN.
        return sms.toString().trim().substring(8);
    }

    /**
     * Set by b and read by h, so h needs b to have run in the same class run.
     */
    static String madamPin;

    @Test
    public void bSyncUploadsAndFetchesTheCafe() throws Exception {
        madamPin = otherPlayer("5001");
        // After the sync these 30000 points are expected as score, with points back at 0, and on
        // the server as the avatar's "scr".
        DCLassoWonder.player.points = 30000;
        // The third entry is the news link the sync is expected to store in
        // DCLassoWonder.newsLink.
        server.news = new String[]{"News", "Read", "http://127.0.0.1/news"};
        openCursor(3);
        row(68, 3);
        waitPage(69);
        left(); // Sync
        // Up to 2000 frames for the request to finish and the harness mode to return to 0.
        for (int i = 0; i < 2000 && GameHarness.mode() != 0; i++) GameHarness.frames(1);
        // Slot 11 reporting -1 means no command is bound to it after the reply.
        assertEquals("the loading after the reply has no Cancel", -1, Platform.getSoftKey(11));
        waitPage(100);
        assertEquals(0, DCLassoWonder.player.points);
        assertEquals(30000, DCLassoWonder.player.score);
        assertEquals(2, DCLassoWonder.world.memberCount);
        assertEquals("madam", DCLassoWonder.world.getMember(1).label);
        assertEquals(2, DCLassoWonder.world.level);
        assertTrue("the level rise is a bonus", DCLassoWonder.world.hasBonus(false));
        assertEquals("http://127.0.0.1/news", DCLassoWonder.newsLink);
        assertEquals("Quick thinker", ((java.util.Vector) DCLassoWonder.tagTable.get(new Integer(2))).elementAt(0));
        java.util.Hashtable own = call("avatar/getAvatar", new Object[]{"cid", new Integer(RequestWorker.clientId)});
        assertEquals(new Integer(30000), ((java.util.Hashtable) own.get("av")).get("scr"));

        // The bonus is kept with the café: a new start offers it, and its sync clears it.
        MenuScreen.firstRun = true;
        GameHarness.restart();
        CafeJobsTest.waitPage(8);
        assertEquals(Platform.format(Platform.getText(158), new String[]{" adamj"}), CafeJobsTest.rowText(8, 0));
        // Accepting the notice syncs on page 100, which clears the stored bonus.
        left();
        waitPage(100);
        assertFalse(DCLassoWonder.world.hasBonus(false));
    }

    @Test
    public void cStatusIsUploaded() throws Exception {
        // points a failed sync left to send go back to the points once, with the status's reply
        DCLassoWonder.player.carry = 100;
        int points = DCLassoWonder.player.points;
        openCursor(3);
        row(68, 1);
        waitPage(10);
        for (int i = 0; i < 12; i++) GameHarness.key(-3);
        // 3, 2, 3, 5 type "dadj", the group checked on the server and in the player after the
        // upload.
        GameHarness.keys("3235"); // 5 types j on the status page
        assertEquals(10, screen());
        left();
        waitPage(9);
        // Slot 1 returns to command 0 once the upload's reply has arrived.
        for (int i = 0; i < 200 && Platform.getSoftKey(1) != 0; i++) GameHarness.frames(1);
        assertEquals("page 9's OK is back after the upload", 0, Platform.getSoftKey(1));
        java.util.Hashtable own = call("avatar/getAvatar", new Object[]{"cid", new Integer(RequestWorker.clientId)});
        assertEquals("dadj", ((java.util.Hashtable) own.get("av")).get("gr"));
        assertEquals("dadj", DCLassoWonder.player.group);
        // The 100 carried points are added to the points once, and carry drops to 0.
        assertEquals(points + 100, DCLassoWonder.player.points);
        assertEquals(0, DCLassoWonder.player.carry);

        // A failed upload's message returns to page 9, the page it was sent from.
        String base = ServerClient.baseUrl;
        // Port 1 on localhost takes no connection, so this upload fails.
        ServerClient.baseUrl = "http://127.0.0.1:1/";
        try {
            openCursor(3);
            row(68, 1);
            waitPage(10);
            GameHarness.keys("2");
            left();
            for (int i = 0; i < 400 && Platform.getSoftKey(1) != 0; i++) GameHarness.frames(1);
            left(); // the message's OK
            GameHarness.frames(3);
            assertEquals(9, screen());
        } finally {
            ServerClient.baseUrl = base;
        }
    }

    @Test
    public void dValidateTheAccount() throws Exception {
        openCursor(3);
        row(68, 2);
        waitPage(82);
        // Slot 30 with command 0 shows that state 0 offers the phone page.
        assertEquals("state 0 offers the phone page", 0, Platform.getSoftKey(30));
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream sms = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(sms));
        try {
            left();
            waitPage(93);
            GameHarness.keys("5550101");
            GameHarness.key(DOWN_KEY);
            GameHarness.key(FIRE);
            waitPage(94);
        } finally {
            System.setOut(out);
        }
        assertEquals(2, DCLassoWonder.getAccountState());
        // The SMS begins "sms 5550101 "; everything after that prefix is the PIN typed below.
        String pin = sms.toString().trim().substring("sms 5550101 ".length());
        openCursor(3);
        row(68, 2);
        waitPage(82);
        assertEquals("states 1 and 2 continue to page 97", 0, Platform.getSoftKey(12));
        left();
        row(97, 1);
        waitPage(96);
        GameHarness.keys(pin);
        GameHarness.key(DOWN_KEY);
        GameHarness.key(FIRE);
        waitPage(95);
        // State 3 follows the correct PIN; with it, slots 30 and 12 both report -1 below.
        assertEquals(3, DCLassoWonder.getAccountState());
        openCursor(3);
        row(68, 2);
        waitPage(82);
        assertEquals(-1, Platform.getSoftKey(30));
        assertEquals(-1, Platform.getSoftKey(12));
    }

    @Test
    public void eChooseCreateAndJoinCafes() throws Exception {
        openCursor(3);
        row(68, 4);
        waitPage(67);
        // Rows: the other cafes (none yet), New cafe, Cancel.
        row(67, 1);
        waitPage(68);
        row(68, 4);
        row(67, 0);
        waitPage(89);
        // 4, 2, 3 type "gad", the name of the new café.
        GameHarness.keys("423");
        GameHarness.key(DOWN_KEY);
        GameHarness.key(FIRE);
        waitPage(47);
        assertTrue("opened, so page 47 says so", DCLassoWonder.cafeOpened);
        assertEquals("gad", DCLassoWonder.world.name);
        assertEquals(1, DCLassoWonder.world.memberCount);
        // Back to the first cafe from the list, which now holds it.
        openCursor(3);
        row(68, 4);
        row(67, 0);
        waitPage(47);
        assertEquals("adam", DCLassoWonder.world.name);
        assertEquals(2, DCLassoWonder.world.memberCount);
        // Join a third cafe by its code.
        java.util.Hashtable r = call("reg/newAccount", new Object[]{"nm", "wendy", "did", new Integer(11)});
        // wendy's café "jam" exists only on the server until this player joins it.
        call("cafe/createCafe", new Object[]{"cid", r.get("cid"), "cn", "jam"});
        openCursor(3);
        row(68, 5);
        waitPage(66);
        GameHarness.keys("526");
        GameHarness.key(DOWN_KEY);
        GameHarness.key(FIRE);
        waitPage(47);
        assertFalse("joined, not opened", DCLassoWonder.cafeOpened);
        assertEquals("jam", DCLassoWonder.world.name);
        openCursor(3);
        row(68, 3);
        waitPage(69);
        assertEquals("jam", DCLassoWonder.world.name);
        assertEquals("5003", DCLassoWonder.world.title);
    }

    @Test
    public void fRankings() throws Exception {
        // Cursor 4, then row 2 of page 85, leads to the rankings on page 91.
        openCursor(4);
        row(85, 2);
        waitPage(91);
        GameHarness.key(FIRE);
        waitPage(92);
        right();
        waitPage(91);
        right();
        waitPage(85);
    }

    @Test
    public void gFailedAndCancelledRequestsShowTheErrorPopup() throws Exception {
        // The handler sleeps 4 s before an empty 200 reply, leaving a request in flight long
        // enough to be cancelled.
        server.http().createContext("/slow/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                }
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        String base = ServerClient.baseUrl;
        // Two failing roots: port 1, which refuses the connection, and the slow handler, which is
        // cancelled.
        String[] roots = {"http://127.0.0.1:1/", "http://127.0.0.1:" + server.port() + "/slow/"};
        try {
            for (int k = 0; k < 2; k++) {
                openCursor(3);
                row(68, 3);
                waitPage(69);
                // Switched only once page 69 is shown, so the sync is the request that uses the
                // failing root.
                ServerClient.baseUrl = roots[k];
                DCLassoWonder.networkError = false;
                left(); // Sync
                if (k == 1) {
                    // Ten frames let the slow request start before the right soft key cancels it.
                    GameHarness.frames(10);
                    right(); // cancel
                }
                long end = System.currentTimeMillis() + 20000;
                while (Platform.getSoftKey(1) != 0 && System.currentTimeMillis() < end) GameHarness.frames(5);
                assertEquals("the message popup's OK", 0, Platform.getSoftKey(1));
                assertTrue(DCLassoWonder.networkError);
                // While the popup shows, the menu reports screen -1.
                assertEquals("the popup holds the menu", -1, screen());
                left();
                waitPage(69);
            }
        } finally {
            ServerClient.baseUrl = base;
        }
    }

    /** A new install: no records, no ids, and the game started again. */
    static void freshInstall() throws Exception {
        // Runs on the display thread, deleting both record stores and zeroing the ids so that the
        // restarted game starts with none.
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                try {
                    javax.microedition.rms.RecordStore.deleteRecordStore("PLAYER");
                    javax.microedition.rms.RecordStore.deleteRecordStore("ACCOUNT");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                RequestWorker.clientId = 0;
                RequestWorker.deviceId = 0;
            }
        });
        GameHarness.restart();
        waitPage(74);
        row(74, 1);
        waitPage(42);
        left();
        // Row 1 of page 80 leads to the login page 83.
        row(80, 1);
        waitPage(83);
    }

    static void typeLogin(String name, String pin) throws Exception {
        // The name goes into the first field and the PIN into the next, each left with DOWN_KEY;
        // "323" types "dad" and "62326" types "madam".
        for (int i = 0; i < 3; i++) GameHarness.key(-1);
        for (int i = 0; i < 12; i++) GameHarness.key(-3);
        GameHarness.keys(name);
        GameHarness.key(DOWN_KEY);
        for (int i = 0; i < 4; i++) GameHarness.key(-3);
        GameHarness.keys(pin);
        GameHarness.key(DOWN_KEY);
        GameHarness.key(FIRE);
    }

    @Test
    public void hLogInWithNameAndPin() throws Exception {
        // An account without an avatar: page 16 makes one (sub-state 18).
        java.util.Hashtable r = call("reg/newAccount", new Object[]{"nm", "dad", "did", new Integer(12)});
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream sms = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(sms));
        call("account/validateAccountWithPhoneNumber", new Object[]{"cid", r.get("cid"), "ph", "556"});
        System.setOut(out);
        freshInstall();
        // "sms 556 " is again 8 characters, so substring(8) gives dad's PIN.
        typeLogin("323", sms.toString().trim().substring(8));
        waitPage(16);
        right();
        pastNotice(1001);
        assertEquals(r.get("cid"), new Integer(RequestWorker.clientId));
        assertEquals("dad", DCLassoWonder.player.label);
        assertTrue(DCLassoWonder.player.isRegistered());
        assertTrue(((java.util.Hashtable) call("avatar/getAvatar", new Object[]{"cid", r.get("cid")}).get("av")).size() > 0);

        // madam has an avatar and a cafe; a wrong PIN first shows the server's message.
        freshInstall();
        DCLassoWonder.networkError = false;
        // A wrong PIN sets networkError and shows the server's message; its OK returns to page 83
        // for the second try.
        typeLogin("62326", "0000");
        long end = System.currentTimeMillis() + 20000;
        while (!DCLassoWonder.networkError && System.currentTimeMillis() < end) GameHarness.frames(5);
        assertTrue(DCLassoWonder.networkError);
        left();
        waitPage(83);
        typeLogin("62326", madamPin);
        pastNotice(1001);
        // the wardrobe's Done goes back to the map, not to the new-avatar pages
        mapCursor("2");
        waitPage(11);
        right();
        pastNotice(1001);
        assertEquals("madam", DCLassoWonder.player.label);
        assertTrue(DCLassoWonder.player.isRegistered());
        assertEquals("adam", DCLassoWonder.world.name);
        assertEquals(3, DCLassoWonder.getAccountState());
    }

    @Test
    public void zTheAccountComesBackAfterARestart() throws Exception {
        // Values from the earlier tests, compared after the restart.
        int cid = RequestWorker.clientId, did = RequestWorker.deviceId;
        String acc = DCLassoWonder.getAccountId();
        String cafe = DCLassoWonder.world.title;
        int members = DCLassoWonder.world.memberCount;
        assertTrue(cid != 0 && did != 0 && cafe != null);
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                // news from a sync that the start notice has not shown yet
                DCLassoWonder.newsText = "News";
                DCLassoWonder.newsAction = "Read";
                DCLassoWonder.hasNews = true;
                try {
                    // Records are saved with the pending news; the ids and hasNews are then
                    // cleared in memory, so the checks after the restart can only pass on values
                    // read back from the records.
                    DCLassoWonder.saveRecords(true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                RequestWorker.clientId = 0;
                RequestWorker.deviceId = 0;
                DCLassoWonder.hasNews = false;
            }
        });
        GameHarness.restart();
        GameHarness.waitScreen(8);
        // The unshown news becomes the first row of the start notice on page 8.
        assertEquals("News", CafeJobsTest.rowText(8, 0));
        assertEquals(cid, RequestWorker.clientId);
        assertEquals(did, RequestWorker.deviceId);
        assertEquals(acc, DCLassoWonder.getAccountId());
        assertEquals(3, DCLassoWonder.getAccountState());
        assertEquals("madam", DCLassoWonder.player.label);
        assertEquals(cafe, DCLassoWonder.world.title);
        assertEquals(members, DCLassoWonder.world.memberCount);
    }
}
