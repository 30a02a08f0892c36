/*
 * Runs the game's front-end menus: it loads sprites over many steps, builds an array of Menu pages
 * indexed by page id, routes key and pointer input, and paints either a framed page, a slot page
 * over a sidebar, or the scrolling world map with a title box. Screen ids below 1000 index pages,
 * while ids from 1000 up are map and camera modes driven by handleResult. Handlers never switch
 * screens directly; they set nextScreen, and the next update call applies it through enterScreen,
 * so a change shows one frame later. Hand-offs to the caller go through nextSubState, which update
 * commits and returns. loadStep must run from step 0 through the last step before update, paint or
 * input, because that sequence creates sprites, pages and itemMenus.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Ids from here up are modes, not page indexes; every screenId < SCREEN_TRANSITION test and
     * isMenuScreen split menu pages from these modes on this boundary.
     */
    private static final int SCREEN_TRANSITION = 1000;
    private static final int SCREEN_MAP = 1001;
    private static final int SCREEN_VISIT = 1002;
    private static final int SCREEN_CAM_TOUR = 1003;
    private static final int SCREEN_CAM_AVATAR = 1004;
    private static final int SCREEN_CAM_NEW_CAFE = 1005;

    /**
     * -1 in either field means none: no current screen, or no pending change; update applies a
     * pending nextScreen and then clears it back to -1.
     */
    public int screenId = -1;
    public int nextScreen = -1;
    /**
     * Written by pauseScreen and read back when the pause page's command 15 resumes play.
     */
    public int pauseScreenId;
    /**
     * When true, enterScreen keeps the entered page's scroll position instead of resetting it;
     * several command cases set it before choosing the next page.
     */
    private boolean selectionChanged;
    /**
     * Static and shared with the player object, which loadStep points at this same array; 230
     * slots indexed by sprite id, with null where nothing is loaded.
     */
    public static AnimSprite[] sprites;
    /**
     * Per-sprite load state: 0 not wanted, 1 requested, 4 requested as optional, 2 and 5 loaded
     * from those requests; step 0 of loadStep turns 3 back into 0, and releaseResources frees only
     * state 2.
     */
    private byte[] m_spriteStates;
    /**
     * Score needed to finish the world's current level, indexed by that level while it is below 5;
     * used as the full width of the progress bar on the cafe page.
     */
    public static int[] upgradeCosts = {0, 28500, 48000, 60000, 120000};
    /**
     * The same level thresholds used in play mode 1 or when the world is not active.
     */
    public static int[] upgradeCredits = {0, 2700, 4500, 5600, 11100};
    private String[] m_cursorLabels;

    /**
     * Cursor navigation tables, indexed by the current cursor 0 to 4 and giving the next one. From
     * cursor 0, up gives 2, and up again gives 1; in play mode 1, cursor 1 is skipped by applying
     * the same table once more, so that 1 becomes 0.
     */
    private static final byte[] CURSOR_LEFT_TABLE =  {3, 3, 3, 4, 0};
    private static final byte[] CURSOR_RIGHT_TABLE = {4, 4, 4, 0, 3};
    private static final byte[] CURSOR_UP_TABLE =    {2, 0, 1, 2, 2};
    private static final byte[] CURSOR_DOWN_TABLE =  {1, 2, 0, 1, 1};

    /**
     * Index into itemMenus; 0 to 4 come from the navigation tables, 8 and 10 from
     * handleCursorAction, and 11 is the visit screen's member label.
     */
    private int cursor;
    /**
     * Progress of the current camera pass from 0 to 102; 102 means the pass is done and no more
     * movement is pending.
     */
    private int animProgress;
    /**
     * Camera centre and pan target, stored in GameScreen fixed point; paintMap converts viewX and
     * viewY back to ints.
     */
    private int viewX;
    private int viewY;
    private int targetX;
    private int targetY;
    /**
     * nextSubState is requested by handlers; update copies it into currentSubState when they
     * differ and returns the result to the caller.
     */
    private int nextSubState = 0;
    private int currentSubState = 0;
    /**
     * Page table indexed by page id, 108 entries; many slots stay null when the features that use
     * them are off.
     */
    private Menu[] pages;
    private int sidebarOffset;
    private static Image tilesetImage;
    private static Image backgroundImage;
    /**
     * Number of the selected member's answers matched in the current quiz round.
     */
    private int correctCount;
    /**
     * Member index in the world for the visit screen, wrapped into 0 to memberCount - 1 by the
     * left and right handlers.
     */
    private int selectedIndex;
    private int questionIndex;
    /**
     * Shared size for most pages, set in the constructor from the screen size.
     */
    public static int contentWidth;
    public static int contentHeight;
    private int headerY;
    /**
     * Filled from outside before buildChoicePage; optionValues is indexed by the same row index as
     * menuOptions when a choice is made on page 67.
     */
    public String[] menuOptions;
    public String[] optionValues;
    /**
     * Direction the focused member faces; focusCamera puts the camera on the opposite side of
     * them.
     */
    private boolean memberFlipped;
    /**
     * Delay in ms before an answer resolves; -1 or below means no answer is pending.
     */
    private int timerLeft = -1;
    /**
     * 1 or 2, set by the left or right command on the question pages and compared with or stored
     * as a player entry.
     */
    private int chosenAnswer;
    /**
     * Values handed to the caller along with a sub-state, such as typed names or a chosen option
     * value.
     */
    public String[] selectedValues = new String[3];
    /**
     * For each of the five slot groups, the row on its slot page that carries the equipped marker.
     */
    private int[] slotIndexes;
    /**
     * Resource id for each sprite index, read at load step 0; 0 or -1 means no sprite to load.
     */
    private int[] mappings;

    /**
     * Camera stops in tile units; they are scaled by 24 and 12 to pixels, so the first stop is at
     * 552, 252.
     */
    private static final int[][] CAM_WAYPOINTS = {
        {23, 21}, {19, 23}, {13, 25}, {9, 26},
    };
    private int cameraWaypoint;
    /**
     * Time spent in the current camera mode; the avatar pass ends once it reaches 4000 ms.
     */
    private int camTransTimer;
    /**
     * Title boxes shown on the map screen, one per cursor value; buildLabels creates 15 slots and
     * fills 14.
     */
    private Menu[] itemMenus;
    private Menu overlayMenu;
    private boolean showOverlay;
    /**
     * Remaining ms for the top overlay; update counts it down and hides the overlay at zero or
     * below.
     */
    private int dialogCount;
    /**
     * Two mark flags per map object, taken from the world; objects of type 18 to 20 draw a mark
     * for each non-zero flag.
     */
    private byte[] m_tileFlags;
    private static Image helpImage;
    private int questionCount;
    /**
     * Left arrow x, y and right arrow x, y on slot pages, written by paintSlotPage and read by
     * handlePointer, so taps are tested against the last painted positions.
     */
    private static int[] hitBoxes = new int[4];
    public static String enteredName;
    public int savedScreen;
    /**
     * Makes the map count toward visitCount at most once for this instance.
     */
    private boolean mapVisitCounted;
    /**
     * Set when the account page 93 was reached from the prompt page 102, so that going back
     * returns there instead of to page 82.
     */
    private boolean fromAccountPrompt;
    /**
     * Slot page to return to after the locked-item notice page 104 closes.
     */
    private int returnScreen;
    private String noticeActionLabel;
    /**
     * Action bound to the notice page's extra command 102: 5, 6 or 25, or -1 for none.
     */
    private int noticeAction;
    /**
     * True while focusCamera's pass runs; during it, progress advances twice as fast and menus and
     * the map title box are not painted.
     */
    private boolean animating;
    /**
     * Set by the select key or a tap on the map's title box, and consumed by handleResult on the
     * next update, which runs handleCursorAction.
     */
    private static boolean frozen;
    private int barSize;
    /**
     * When false, leaving the avatar pass goes to page 43 instead of back to the map.
     */
    public boolean canCancel = true;
    private int cameraShift;
    public static boolean promptRegistration;
    /**
     * Static, so the bonus check in showNotice happens only on the first notice of the process.
     */
    public static boolean firstRun = true;
    public static CommandHandler mainHandler;
    public static CommandHandler commandListener;
    /**
     * Tracks whether the sidebar drew its dialog background, so paintDialog runs once per change
     * of sidebarOffset from zero to positive.
     */
    private static boolean sidebarDrawn = true;

    /**
     * Content size reserves 28 px of width and the soft key bar plus 56 px of height; a 240 by 320
     * screen with a 20 px bar gives 212 by 244.
     */
    public MenuScreen() {
        contentWidth = Platform.getWidth() - 28;
        contentHeight = Platform.getHeight() - Platform.getSoftKeyBarHeight() - 56;
    }

    /**
     * Marks the sprites the menus and map need; the loading steps later load only sprites in a
     * requested state. Must run after m_spriteStates exists, as in load step 0.
     */
    private void preloadSprites() {
        PlayerState.requestSprites(this);
        requestSprite(3);

        requestSprite(207);
        requestSprite(199);
        requestSprite(200);

        requestSprite(201);

        requestSprite(202);
        requestSprite(203);
        requestSprite(204);

        requestSprite(210);
        requestSprite(211);

        requestSprite(208);
        requestSprite(209);

        requestSprite(212);
        requestSprite(213);

        requestSprite(217);
        requestSprite(216);
        requestSprite(225);
        requestOptionalSprite(215);
        requestSprite(224);
        requestSprite(221);
        requestOptionalSprite(222);

        requestSprite(218);
        requestSprite(214);

        requestSprite(219);
        requestSprite(223);

        requestOptionalSprite(226);
        requestSprite(227);
    }

    /**
     * Picks at most one message for the notice page 8, in order: the first-run bonus, pending
     * news, a registration-related prompt when the random value is even, then a random tip. It
     * always sets nextScreen, either to page 8 or to the map through openItemMenu, so the
     * transition mode that calls it runs it once.
     */
    private void showNotice() {
        String statusMsg = null;
        noticeActionLabel = null;
        noticeAction = -1;

        if (DCLassoWonder.onlineEnabled && DCLassoWonder.playMode != 1) {
            // The bonus check runs once per world; with no bonus, the world's bonus flag is
            // cleared.
            if (firstRun && !DCLassoWonder.world.bonusChecked) {
                if (DCLassoWonder.world.hasBonus(true)) {
                    statusMsg = Platform.getText(158);
                    noticeActionLabel = Platform.getText(20);
                    noticeAction = 5;
                } else {
                    DCLassoWonder.world.setBonus(false);
                }
                DCLassoWonder.world.bonusChecked = true;
            }
            firstRun = false;
        }

        if (statusMsg == null && DCLassoWonder.hasNews) {
            DCLassoWonder.hasNews = false;
            statusMsg = DCLassoWonder.newsText;
            if (DCLassoWonder.newsAction != null) {
                noticeActionLabel = DCLassoWonder.newsAction;
                noticeAction = 25;
            }
        }
        if (DCLassoWonder.onlineEnabled && statusMsg == null && DCLassoWonder.player.isRegistered()
                && DCLassoWonder.playMode != 1 && !DCLassoWonder.world.isActive()
                && GameScreen.nextRandom() % 2 == 0) {
            statusMsg = Platform.getText(283);
            noticeActionLabel = Platform.getText(4);
            noticeAction = 6;
        }

        if (statusMsg == null) {
            // Tips 0 to 7 each have a branch, subject to feature flags; any other value, or a tip
            // whose flag is off, leaves statusMsg null and goes straight to the map.
            int tip = GameScreen.nextRandom() % 9;
            if (DCLassoWonder.extrasEnabled && tip == 0) {
                statusMsg = Platform.getText(274);
            } else if (DCLassoWonder.onlineEnabled && DCLassoWonder.world.isActive()
                    && DCLassoWonder.messagingEnabled && tip == 1) {
                if (DCLassoWonder.world.pendingCount > 0) {
                    statusMsg = Platform.getText(275);
                } else {
                    statusMsg = Platform.getText(276);
                }
            } else if (DCLassoWonder.newsEnabled && tip >= 2 && tip <= 4) {
                statusMsg = DCLassoWonder.newsText;
                if (DCLassoWonder.newsAction != null) {
                    noticeActionLabel = DCLassoWonder.newsAction;
                    noticeAction = 25;
                }
            } else if (DCLassoWonder.onlineEnabled && DCLassoWonder.world.isActive() && tip == 5) {
                statusMsg = Platform.getText(280);
            } else if (tip == 6) {
                statusMsg = Platform.getText(279);
            } else if (tip == 7) {
                statusMsg = Platform.getText(278);
            }
        }

        // A non-empty player label gets a leading space before it is put into the message; a null
        // or empty label is passed as it is.
        if (statusMsg != null && statusMsg.length() > 0) {
            String name = DCLassoWonder.player.label;
            if (DCLassoWonder.player.label != null && DCLassoWonder.player.label.length() > 0) {
                name = " " + name;
            }
            String msg = Platform.format(statusMsg, new String[]{name});
            // Page 8 is rebuilt for every notice, so its text and commands always match the
            // current message.
            pages[8] = createPage(2, 1, -1);
            pages[8].setItem(0, 1, msg, (Image[]) null, 0);
            pages[8].setCommand(14, 0);
            // With an action, the left soft key carries command 102, handled by noticeAction in
            // updateScreen, and the close command 14 moves to the right key.
            if (noticeActionLabel != null) {
                Platform.setCommandLabel(102, noticeActionLabel);
                pages[8].setCommand(102, 0);
                pages[8].setCommand(14, 1);
            }
            pages[8].setSize(contentWidth, (Platform.getHeight() >> 1) + 0);
            nextScreen = 8;
        } else {
            openItemMenu(0, false);
        }
    }

    /**
     * Builds page groups by scope: -1 builds all, 1 to 7 build one group each. pages is replaced
     * at the start of every call, so pages outside the chosen scope are lost unless the common
     * part below rebuilds them.
     */
    private void buildPages(int scope) {
        pages = new Menu[108];
        if (scope == -1 || scope == 2) {
            buildSlotPages();
        }
        if (scope == -1 || scope == 4) {
            buildEquipPage();
        }
        if (scope == -1 || scope == 1) {
            buildStatusPages();
        }
        if (scope == -1 || scope == 3) {
            buildSettingsPages();
        }
        if (scope == -1 || scope == 6) {
            buildHelpPage();
        }
        if (scope == -1 || scope == 5) {
            buildSummaryPage();
        }
        if (scope == -1 || scope == 7) {
            buildInfoPage();
        }
        // The options flow starting at page 36 exists only for players who are not registered.
        if (!DCLassoWonder.player.isRegistered() && pages[36] == null) {
            buildOptionsMenu();
        }
        pages[46] = createMenuPage(46, 47, null, 2, 7);
        if (DCLassoWonder.onlineEnabled) {
            pages[21] = createMenuPage(164, 163, null, 1, 0);
            // Pages 40 and 41 are built only when there is no active world or in play mode 1.
            if (!DCLassoWonder.world.isActive() || DCLassoWonder.playMode == 1) {
                pages[40] = createMenuPage(167, 168, null, 2, 7);
                pages[41] = createMenuPage(167, 169, null, 2, 7);
            }
        }
        pages[65] = createMenuPage(265, -1, null, 1, 0);

        // ni counts rows on the main page 74; the optional portal row pushes every later row down
        // by one.
        int ni = 0;
        if (DCLassoWonder.portalMode) {
            pages[74] = createPage(0, 8, 281);
        } else {
            pages[74] = createPage(0, 8, -1);
        }
        // In portal mode, the portal's label, when present, becomes the first row with action 518,
        // which updateScreen turns into sub-state 31.
        if (DCLassoWonder.portalMode) {
            AnimSprite pi = sprites[224];
            String pageName;
            if ((pageName = Platform.getPortal().getLabel()) != null) {
                Menu menu = pages[74];
                ni++;
                menu.addSpriteItem(0, 0, pageName, pi, 518);
            }
        }
        if (DCLassoWonder.portalMode)
            pages[74].addSpriteItem(ni++, 0, Platform.getText(282), sprites[218], 508);
        else
            pages[74].addSpriteItem(ni++, 0, Platform.getText(127), sprites[218], 508);
        pages[74].addSpriteItem(ni++, 0, Platform.getText(135), sprites[216], SCREEN_MAP);
        if (DCLassoWonder.extrasEnabled) {
            pages[74].addSpriteItem(ni++, 0, Platform.getText(28), sprites[224], 507);
        }
        if (DCLassoWonder.messagingEnabled) {
            pages[74].addSpriteItem(ni++, 0, Platform.getText(33), sprites[223], 502);
        }
        pages[74].addSpriteItem(ni++, 0, Platform.getText(44), sprites[214], 78);
        pages[74].addSpriteItem(ni++, 0, Platform.getText(184), sprites[221], 75);
        pages[74].addSpriteItem(ni, 0, Platform.getText(132), sprites[217], 17);

        // Page 74 fills the height left under the logo: screen height minus the logo, 18 px of
        // margins and the soft key bar; paintPage places it just below the logo.
        pages[74].setSize(contentWidth - 30,
                Platform.getHeight() - DCLassoWonder.logo.getHeight() - 10 - 8 - Platform.getSoftKeyBarHeight());
        pages[74].setCommand(0, 0);
        pages[74].setCommand(6, 1);

        if (DCLassoWonder.onlineEnabled) {
            pages[42] = createMenuPage(213, 214, null, 12, 13);
        } else {
            pages[42] = createMenuPage(213, 215, null, 12, 13);
        }
        pages[43] = createMenuPage(216, 217, null, 12, 0);
        pages[44] = createMenuPage(218, 219, null, 1, 0);

        // The registration prompt page 76 and its name page 77 exist only when online and
        // promptRegistration is set.
        if (DCLassoWonder.onlineEnabled && promptRegistration) {
            pages[76] = createMenuPage(205, 206, null, 2, 7);
            pages[77] = createPage(0, 2, 208);
            pages[77].addTextField(0, 0, "", Platform.getText(254), null, 20, 0);
            pages[77].setItem(1, 0, Platform.getText(253), (Image[]) null, 504);
            pages[77].setCommand(1, 0);
            pages[77].setCommand(5, 1);
            pages[77].setSize(contentWidth, contentHeight);
        }

        if (DCLassoWonder.onlineEnabled) {
            pages[19] = createMenuPage(204, 157, null, 2, 7);
            pages[20] = createMenuPage(270, 156, null, 2, 7);
            pages[100] = createMenuPage(314, 315, null, 1, 0);
            pages[101] = createMenuPage(204, 317, null, 1, 5);
            pages[102] = createMenuPage(286, 319, null, 2, 7);
            pages[103] = createMenuPage(286, 60, null, 1, 0);
        }

        // The pause page: command 15 on the left resumes, and -1 leaves the right key empty;
        // updateScreen does not run the answer timer while this page is up.
        pages[99] = new Menu();
        pages[99].init(1, 1, 3);
        pages[99].setItem(0, 1, Platform.getText(56), (Image[]) null, 0);
        pages[99].setSize(contentWidth, contentHeight);
        pages[99].setCommand(15, 0);
        pages[99].setCommand(-1, 1);
        pages[99].setCommandHandler(commandListener);

        // Property 10 decides whether the portal page 70 offers link command 20; a missing value
        // or the value nolink gives it no link command.
        if (DCLassoWonder.portalMode) {
            String prop;
            if ((prop = Platform.getProperty(10)) != null
                && !prop.equals("nolink")) {
                pages[70] = createMenuPage(29, 30, null, 20, 5);
            } else {
                pages[70] = createMenuPage(29, 43, null, 0, 5);
            }
        }
    }

    /**
     * Builds the first-time profile pages: page 16 has two choices whose changes are stored in
     * updateScreen (row 0 action 501 to kind, row 1 action 500 to variant), and the online name
     * and account pages 90, 80 and 83.
     */
    private void buildOptionsMenu() {
        pages[36] = createMenuPage(165, 166, null, 1, 5);

        pages[16] = createPage(0, 3, 119);
        pages[16].addChoice(0, Platform.getText(123), null,
            new String[]{Platform.getText(124), Platform.getText(125)}, null, 501);
        String[] ts = {Platform.getText(121), Platform.getText(122)};
        // Subtraction binds tighter than the shift, so this is half of the height above the bar:
        // 320 - 20 gives 150.
        int halfHeight = Platform.getHeight() - Platform.getSoftKeyBarHeight() >> 1;
        pages[16].addChoice(1, Platform.getText(120), null, ts, null, 500);
        pages[16].setSize(contentWidth, halfHeight);
        pages[16].setCommand(4, 0);
        pages[16].setCommand(10, 1);

        if (DCLassoWonder.onlineEnabled) {
            pages[90] = createPage(0, 1, 227);
            pages[90].addTextField(0, 0, null, Platform.getText(207), null, 12, 0);
            pages[90].setSize(contentWidth, contentHeight);
            pages[90].setCommand(3, 0);
            pages[90].setCommand(5, 1);

            pages[80] = createPage(0, 2, 213);
            pages[80].setItem(0, 0, Platform.getText(220), (Image[]) null, 16);
            pages[80].setItem(1, 0, Platform.getText(221), (Image[]) null, 83);
            pages[80].setSize(contentWidth, contentHeight);
            pages[80].setCommand(0, 0);
            pages[80].setCommand(5, 1);

            pages[83] = new Menu();
            pages[83].init(0, 3, 0);
            pages[83].setTitle(Platform.getText(245), (Image) null, 1);
            pages[83].addTextField(0, 0, "", Platform.getText(207), null, 12, 0);
            pages[83].addTextField(1, 3, "", Platform.getText(246), null, 4, 0);
            pages[83].setItem(2, 0, Platform.getText(245), (Image[]) null, 509);
            pages[83].setCommand(0, 0);
            pages[83].setCommand(5, 1);
            // Page 83 is shorter than the usual content height: the screen minus twice the bar
            // height plus 4.
            pages[83].setSize(contentWidth, Platform.getHeight() - (Platform.getSoftKeyBarHeight() + 4) * 2);
            pages[83].pack();
        }
    }

    /**
     * Builds the instructions page 17 with a text row, an image row and a second text row; in
     * portal mode the first text gets an extra line.
     */
    private void buildInfoPage() {
        Menu man = new Menu();
        man.init(1, 3, 0);
        man.setTitle(Platform.getText(132), (Image) null, 1);
        String instruction;
        if (DCLassoWonder.portalMode) {
            instruction = Platform.getText(133);
            // The inserted text begins with a backslash and n, two characters, not a newline
            // character; the text is passed on as is.
            instruction = Platform.format(instruction, new String[]{"\\n" + Platform.getText(376)});
        } else {
            instruction = Platform.getText(133);
            instruction = Platform.format(instruction, new String[]{""});
        }
        man.setItem(0, 1, instruction, (Image[]) null, 0);
        String ins2 = Platform.getText(134);
        Image[] ft = new Image[1];

        // The help image is cached in a static field and set back to null by releaseResources,
        // after which the next build loads it again.
        if (helpImage == null) {
            helpImage = Platform.loadImage(262156);
        }
        ft[0] = helpImage;
        man.setItem(1, 1, null, ft, 0);
        man.setItem(2, 1, "\\n" + ins2, (Image[]) null, 0);
        man.setCommandHandler(commandListener);
        man.setCommand(5, 1);
        man.setSize(contentWidth + 0, contentHeight);
        pages[17] = man;
    }

    /**
     * Builds the settings page 78 with the volume selector at row 4 and a row at 8 that opens the
     * confirmation page 37.
     */
    private void buildSummaryPage() {
        Menu page;
        addVolumeSelector(page = createPage(0, 20, 44));
        page.addSpriteItem(8, 0, Platform.getText(53), sprites[226], 37);
        if (DCLassoWonder.onlineEnabled) {
            pages[37] = createMenuPage(25, 54, null, 2, 7);
        } else {
            pages[37] = createMenuPage(25, 55, null, 2, 7);
        }
        GameScreen.applySettings();
        page.setSize(contentWidth, contentHeight);
        page.setCommand(0, 0);
        page.setCommand(5, 1);
        pages[78] = page;
    }

    /**
     * Builds the help list page 75: up to five topics from title and body id pairs, then rows 10
     * to 12 for further help pages, added according to feature flags.
     */
    private void buildHelpPage() {
        pages[75] = createPage(0, 13, 184);
        int[] topicTextIds = {
            387, 386, 389, 388, 391, 390, 393, 392,
            395, 394, 397, 396, -2, -2, -2, 398, -2, -2, -2, -2};
        // Topic i reads its title at 2i and its body at 2i + 1, so topic 2 uses 389 and 388; the
        // loop reads only indices 0 to 9.
        for (int i = 0; i < 5; ++i)
            buildHelpTopic(i, topicTextIds[i << 1], topicTextIds[(i << 1) | 1]);
        pages[75].addSpriteItem(10, 0, Platform.getText(185), sprites[221], 23);
        if (DCLassoWonder.onlineEnabled) {
            pages[23] = createMenuPage(185, 186, null, 0, 5);
        } else {
            pages[23] = createMenuPage(185, 187, null, 0, 5);
        }
        if (DCLassoWonder.messagingEnabled && DCLassoWonder.onlineEnabled) {
            pages[75].addSpriteItem(11, 0, Platform.getText(188), sprites[221], 24);
            pages[24] = createMenuPage(188, 189, null, 0, 5);
        }
        if (DCLassoWonder.onlineEnabled) {
            pages[75].addSpriteItem(12, 0, Platform.getText(190), sprites[221], 25);
            pages[25] = createMenuPage(190, 191, null, 0, 5);
        }

        pages[75].setSize(contentWidth, contentHeight);
        pages[75].setCommand(0, 0);
        pages[75].setCommand(5, 1);
    }

    /**
     * Builds the pages of the visit and quiz flow: 0 introduces a member, 5 asks about a member, 6
     * asks the player, 3 and 4 follow an answer, 2 shows the result, and 10 and 9 edit and confirm
     * the group text.
     */
    private void buildStatusPages() {
        pages[22] = createMenuPage(128, 170, null, DCLassoWonder.onlineEnabled ? 12 : 0, 5);
        pages[0] = createMenuPage(128, -1, null, 2, 7);
        pages[0].setSize(contentWidth, Platform.getHeight() >> 1);
        pages[1] = createPage(2, 1, 172);
        pages[1].setItem(0, 1, Platform.format(Platform.getText(173),
            new String[]{"" + DCLassoWonder.player.label, "" + DCLassoWonder.player.getGroup()}), (Image[]) null, 0);
        pages[1].setCommand(1, 0);
        pages[1].setSize(contentWidth, Platform.getHeight() >> 1);
        pages[5] = createMenuPage(174, -1, null, 2, 7);
        pages[5].setSize(contentWidth, Platform.getHeight() >> 1);
        pages[6] = createMenuPage(176, -1, null, 2, 7);
        pages[6].setSize(contentWidth, Platform.getHeight() >> 1);
        pages[3] = createMenuPage(177, 178, null, 12, 28);
        pages[3].setSize(contentWidth, Platform.getHeight() >> 1);
        pages[4] = createMenuPage(179, 180, null, 12, 28);
        pages[4].setSize(contentWidth, Platform.getHeight() >> 1);
        pages[2] = createMenuPage(183, -1, null, 1, 0);
        pages[2].setSize(contentWidth, Platform.getHeight() >> 1);
        pages[10] = createPage(0, 2, 137);
        pages[10].addTextField(0, 1, DCLassoWonder.player.getGroup(), Platform.getText(149), null, 255, 1);
        pages[10].setSize(contentWidth, (Platform.getHeight() >> 1) + 0);
        pages[10].setCommand(1, 0);
        pages[9] = createMenuPage(148, 151, null, 1, 0);
    }

    /**
     * Builds the online settings page 68 and the pages it leads to; rows use fixed positions 0 to
     * 6, so a row whose condition fails leaves a gap rather than shifting the others.
     */
    private void buildSettingsPages() {
        pages[45] = createMenuPage(130, 171, null, 12, 5);

        pages[68] = createPage(0, 8, 194);
        if (DCLassoWonder.onlineEnabled) {
            if (DCLassoWonder.messagingEnabled && DCLassoWonder.playMode != 1 && DCLassoWonder.world.isActive()) {
                pages[68].setItem(0, 0, Platform.getText(138), (Image[]) null, 502);
            }
            if (DCLassoWonder.playMode == 1) {
                // True when the access code is null or non-empty, so only an empty code hides the
                // row.
                if (SessionState.accessCode != null && SessionState.accessCode.length() > 0
                        || SessionState.accessCode == null) {
                    pages[68].setItem(1, 0, Platform.getText(270), (Image[]) null, 41);
                }
            } else {
                pages[68].setItem(1, 0, Platform.getText(142), (Image[]) null, 10);
                pages[68].setItem(2, 0, Platform.getText(285), (Image[]) null, 513);
                pages[98] = createMenuPage(286, 301, null, 2, 7);
                pages[94] = createMenuPage(286, 295, null, 1, 0);
                pages[95] = createMenuPage(286, 296, null, 1, 0);
                pages[97] = new Menu();
                pages[97].init(0, 2, 0);
                pages[97].setTitle(Platform.getText(286), (Image) null, 1);
                pages[97].setItem(0, 0, Platform.getText(297), (Image[]) null, 93);
                pages[97].setItem(1, 0, Platform.getText(298), (Image[]) null, 96);
                pages[97].setCommand(0, 0);
                pages[97].setCommand(5, 1);
                pages[97].setSize(contentWidth, contentHeight);

                pages[93] = new Menu();
                pages[93].init(0, 3, 0);
                pages[93].setTitle(Platform.getText(286), (Image) null, 1);
                pages[93].addTextField(0, 2, Platform.getProperty(8), Platform.getText(244), null, 12, 0);
                pages[93].setItem(1, 0, Platform.getText(243), (Image[]) null, 510);
                pages[93].setCommand(0, 0);
                pages[93].setCommand(5, 1);
                pages[93].setSize(contentWidth, contentHeight);

                pages[96] = new Menu();
                pages[96].init(0, 3, 0);
                pages[96].setTitle(Platform.getText(286), (Image) null, 1);
                pages[96].addTextField(0, 3, "", Platform.getText(246), null, 4, 0);
                pages[96].setItem(1, 0, Platform.getText(243), (Image[]) null, 514);
                pages[96].setCommand(0, 0);
                pages[96].setCommand(5, 1);
                pages[96].setSize(contentWidth, contentHeight);

                pages[68].setItem(4, 0, Platform.getText(140), (Image[]) null, 504);
                pages[68].setItem(5, 0, Platform.getText(139), (Image[]) null, 66);
                pages[66] = createPage(0, 2, 139);
                pages[66].addTextField(0, 1, "", Platform.getText(144), null, 24, 0);
                pages[66].setCommand(1, 0);
                pages[66].setCommand(5, 1);
                pages[66].setItem(1, 0, Platform.getText(139), (Image[]) null, 503);
                pages[66].setSize(contentWidth, contentHeight);

                pages[38] = createMenuPage(146, 147, null, 2, 7);
                buildChoicePage();
            }
        }
        pages[68].setItem(3, 0, Platform.getText(141), (Image[]) null, 69);
        buildCafeInfoPage();
        if (DCLassoWonder.extrasEnabled) {
            pages[68].setItem(6, 0, Platform.getText(28), (Image[]) null, 507);
        }

        pages[68].setCommand(0, 0);
        pages[68].setCommand(5, 1);
        pages[68].setSize(contentWidth, contentHeight);
    }

    /**
     * Adds the help topic only when its body text exists and is non-empty, so a topic with no text
     * leaves a gap in page 75 and page 26 + topic stays unset. Topic 4 gets extra online and
     * messaging paragraphs.
     */
    private void buildHelpTopic(int topic, int titleId, int bodyId) {
        String label;
        if ((label = Platform.getText(bodyId)) != null && label.length() > 0) {
            if (topic == 4) {
                if (DCLassoWonder.onlineEnabled) label += Platform.getText(193);
                if (DCLassoWonder.onlineEnabled && DCLassoWonder.messagingEnabled) label += Platform.getText(192);
            }
            pages[75].addSpriteItem(topic, 0, Platform.getText(titleId), sprites[221], 26 + topic);
            pages[26 + topic] = createMenuPage(titleId, -1, null, 0, 5);
            pages[26 + topic].setItem(0, 1, label, (Image[]) null, 0);
            pages[26 + topic].setSize(contentWidth, contentHeight);
        }
    }

    /**
     * Row 4 with action 102; picking a volume there is applied and stored by updateScreen's
     * handling of page 78.
     */
    public static void addVolumeSelector(Menu man) {
        man.addSelector(4, Platform.getText(49), sprites[222], Platform.getVolumeOptions(), 5, 102);
    }

    /**
     * Builds a one-row text page; textId -1 leaves it without a body, args are passed to
     * Platform.format when given, and a command of 0 leaves that soft key without a command. The
     * left key is slot 0, the right key slot 1.
     */
    public static Menu createMenuPage(int titleId, int textId, String[] args, int leftCommand, int rightCommand) {
        Menu page = createPage(1, 1, titleId);
        if (textId != -1) {
            String text = Platform.getText(textId);
            if (args != null) {
                text = Platform.format(text, args);
            }
            page.setItem(0, 1, text, (Image[]) null, 0);
        }
        page.setSize(contentWidth, contentHeight);
        page.setCommandHandler(commandListener);
        if (rightCommand != 0) {
            page.setCommand(rightCommand, 1);
        }
        if (leftCommand != 0) {
            page.setCommand(leftCommand, 0);
        }
        return page;
    }

    /**
     * Builds the records page 85 and the trophy pages. Online, page 86 lists the player at row 0
     * and each other member with any records at row i, whose trophy page is 48 + i; members
     * without records leave a gap.
     */
    public final void buildEquipPage() {
        pages[85] = createPage(0, 5, 209);
        pages[85].setItem(0, 0, Platform.getText(271), (Image[]) null, 516);
        pages[48] = createTrophyPage(0);
        if (DCLassoWonder.onlineEnabled) {
            pages[85].setItem(1, 0, Platform.getText(211), (Image[]) null, 86);
            pages[86] = createPage(0, 2 + DCLassoWonder.world.memberCount, 0);
            pages[86].setTitle(Platform.getText(248), (Image) null, 1);
            pages[86].setItem(0, 0, Platform.getText(252), (Image[]) null, 48);
            if (DCLassoWonder.world.isActive())
            {
                for (int i = 1; i < DCLassoWonder.world.memberCount; ++i)
                {
                    if (DCLassoWonder.world.getMember(i).getTotalCount() > 0)
                    {
                        pages[86].setItem(i, 0, DCLassoWonder.world.getMember(i).label, (Image[]) null, 48 + i);
                        pages[48 + i] = createTrophyPage(i);
                    }
                }
            }
            pages[86].setCommand(0, 0);
            pages[86].setCommand(5, 1);
            pages[86].setSize(contentWidth, contentHeight);
        } else {
            pages[85].setItem(1, 0, Platform.getText(252), (Image[]) null, 48);
        }
        if (DCLassoWonder.onlineEnabled && DCLassoWonder.playMode != 1) {
            pages[85].setItem(2, 0, Platform.getText(247), (Image[]) null, 511);
        }
        pages[85].setCommand(0, 0);
        pages[85].setCommand(5, 1);
        pages[85].setSize(contentWidth, contentHeight);
    }

    /**
     * Builds a trophy page in two passes over the tag table: the first counts two rows for each
     * tag the member holds, an icon row and a text row, and the second fills them. A member with 3
     * tags gives nm 8 and a page of 9 rows; a tag without an icon uses only its text row. nm 2
     * means no tags, and for the player that shows the empty-record text.
     */
    private static Menu createTrophyPage(int member) {
        Menu man = new Menu();
        int nm = 2;
        if (DCLassoWonder.tagTable != null) {
            Enumeration enums = DCLassoWonder.tagTable.keys();
            while (enums.hasMoreElements()) {
                Integer key = (Integer) enums.nextElement();
                Vector vec;
                if ((vec = (Vector) DCLassoWonder.tagTable.get(key)) != null) {
                    if (DCLassoWonder.world.getMember(member).getCount(key.intValue()) > 0) {
                        nm++;
                        nm++;
                    }
                }
            }
        }

        man.init(2, nm + 1, 0);
        if (member == 0)
        {
            man.setTitle(Platform.getText(252), (Image) null, 1);
            if (nm == 2) man.setItem(0, 1, Platform.getText(318), (Image[]) null, 0);
        } else
            man.setTitle(DCLassoWonder.world.getMemberName(member), (Image) null, 1);

        if (DCLassoWonder.tagTable != null) {
          if (nm > 2)
          {
            Enumeration enums = DCLassoWonder.tagTable.keys();
            int ni = 0;
            while (enums.hasMoreElements()) {
                Integer key = (Integer) enums.nextElement();
                Vector vec;
                if ((vec = (Vector) DCLassoWonder.tagTable.get(key)) != null) {
                    String name = (String) vec.elementAt(0);
                    int index = ((Integer) vec.elementAt(1)).intValue();
                    String line1;
                    int n2;
                    if ((n2 = DCLassoWonder.world.getMember(member).getCount(key.intValue())) > 0) {
                        if (DCLassoWonder.itemIcons[index] != null) man.setItem(ni++, 1, "", DCLassoWonder.itemIcons[index], 0);
                        line1 = Platform.format(Platform.getText(197), new String[]{name, "" + n2});
                        man.setItem(ni++, 1, line1, (Image[]) null, 0);
                    }
                }
            }
          }
        }
        man.setSize(contentWidth, contentHeight);
        man.setCommand(5, 1);
        return man;
    }

    /**
     * Builds the cafe page 69: a strip of five stars filled up to the world level, and below level
     * 5 a progress bar clipped to the share of the current level's threshold still left.
     */
    private void buildCafeInfoPage() {
        pages[69] = new Menu();
        pages[69].init(1, 7, 1);
        if (DCLassoWonder.playMode != 1) {
            pages[69].setTitle(DCLassoWonder.world.name, (Image) null, 1);
        } else {
            pages[69].setTitle(Platform.getText(261), (Image) null, 1);
        }

        int n = DCLassoWonder.world.level;
        Image img;
        Graphics g;
        // Each star gets its width plus 2 px, so 10 px stars make a 60 px strip.
        img = Image.createImage((DCLassoWonder.starFull.getWidth() + 2) * 5 + 0,
            DCLassoWonder.starFull.getHeight() + 3);
        g = img.getGraphics();
        g.setColor(11712334);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        int xpos = DCLassoWonder.starFull.getAnchorX();
        for (int i = 0; i < 5; i++) {
            if (i < n) {
                DCLassoWonder.starFull.paint(g, xpos, 0);
            } else {
                DCLassoWonder.starEmpty.paint(g, xpos, 0);
            }
            xpos += DCLassoWonder.starFull.getWidth() + 2;
        }
        pages[69].setItem(2, 1, null, new Image[]{img}, 0);

        if (n < 5) {
            pages[69].setItem(3, 1, Platform.getText(258), (Image[]) null, 0);
            img = Image.createImage(DCLassoWonder.barEmpty.getWidth() + 2,
                DCLassoWonder.barEmpty.getHeight() + 3);
            // earned is the score earned since the current level began. The filled width is
            // barWidth * (cost - earned) / cost. With a barWidth of 100 and 28500 - 10000 earned,
            // w = 100 * 18500 / 28500 = 64.
            int earned = DCLassoWonder.world.getScore()
                - DCLassoWonder.world.levelBaseScore;
            int w;
            if (DCLassoWonder.playMode != 1 && DCLassoWonder.world.isActive()) {
                w = DCLassoWonder.barWidth * (upgradeCosts[n] - earned) / upgradeCosts[n];
            } else {
                w = DCLassoWonder.barWidth * (upgradeCredits[n] - earned)
                    / upgradeCredits[n];
            }
            g = img.getGraphics();
            g.setColor(11712334);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            DCLassoWonder.barEmpty.paint(g, DCLassoWonder.barEmpty.getAnchorX(), 0);
            // The clip keeps the full bar to the first w pixels, so only that part of the full
            // image covers the empty one.
            g.setClip(0, 0, w, DCLassoWonder.barEmpty.getHeight());
            DCLassoWonder.barFull.paint(g, DCLassoWonder.barEmpty.getAnchorX(), 0);
            pages[69].setItem(4, 1, null, new Image[]{img}, 0);
        }

        if (DCLassoWonder.playMode != 1 && DCLassoWonder.onlineEnabled) {
            pages[69].setItem(5, 1, Platform.format(Platform
                    .getText(257), new String[]{DCLassoWonder.world.title}), (Image[]) null,
                0);
            pages[69].setItem(6, 1, Platform.getText(377), (Image[]) null, 0);
            pages[69].setCommand(29, 0);
        }

        pages[69].setCommand(5, 1);
        pages[69].setSize(contentWidth, contentHeight);
    }

    /**
     * Builds page 67 from menuOptions, one row per option with the option's index as its action,
     * skipping the current world's name (which leaves a gap), plus two fixed rows at the end, and
     * the name entry page 89.
     */
    private void buildChoicePage() {
        int nm = 2;
        if (menuOptions != null)
            nm += menuOptions.length;
        pages[67] = createPage(0, nm, 150);
        if (menuOptions != null)
            for (int i = 0; i < menuOptions.length; ++i)
            {
                if (!menuOptions[i].equals(DCLassoWonder.world.name))
                    pages[67].setItem(i, 0, menuOptions[i], (Image[]) null, i);
            }
        // With 3 options nm is 5, so the fixed rows sit at 3 and 4, after every option row.
        pages[67].setItem(nm - 2, 0, Platform.getText(155), (Image[]) null, 89);
        pages[67].setItem(nm - 1, 0, Platform.getText(256), (Image[]) null, 505);
        pages[67].setCommand(0, 0);
        pages[67].setCommand(5, 1);
        pages[67].setSize(contentWidth, contentHeight);

        pages[89] = createPage(0, 2, -1);
        pages[89].setTitle(Platform.getText(253), (Image) null, 1);
        pages[89].addTextField(0, 0, "", Platform.getText(254), null, 24, 0);
        pages[89].setItem(1, 0, Platform.getText(253), (Image[]) null, 504);
        pages[89].setCommand(0, 0);
        pages[89].setCommand(5, 1);
        pages[89].setSize(contentWidth, contentHeight);
    }

    /**
     * Builds the five slot pages 11 to 15, one per slot group. Each item with a non-empty label
     * goes on its group's page; a group's rows start at 1 because its count is raised before use.
     * Items past activeIndex are locked and shown with sprite 201; the equipped item gets marker
     * sprite 200 and its row is stored in slotIndexes. With items 4 and 9 in group 2 and item 9
     * equipped, the rows are 1 and 2, and slotIndexes[2] is 2.
     */
    private void buildSlotPages() {
        if (slotIndexes == null) slotIndexes = new int[5];
        int[] slotCounts = new int[5];
        for (int i = 11; i < 16; ++i)
        {
            pages[i] = createPage(0, 15, 0);
            pages[i].setCommandHandler(commandListener);
            pages[i].setTitle(PlayerState.nameOf(i - 11), (Image) null, 1);
        }
        for (int i = 0; i < PlayerState.getItemTableSize(); ++i)
        {
            String name;
            if ((name = DCLassoWonder.player.getLabel(i)).length() > 0)
            {
                int groupId = DCLassoWonder.player.getRowSlot(i);
                slotCounts[groupId]++;
                if (i > DCLassoWonder.player.activeIndex()) {
                    pages[11 + groupId].addSpriteItem(slotCounts[groupId], 0,
                        name, sprites[201], i);
                    pages[11 + groupId].setItemState(slotCounts[groupId], 1);
                } else {
                    int nb = 0;
                    if (DCLassoWonder.player.getSlot(groupId) == i)
                    {
                        slotIndexes[groupId] = slotCounts[groupId];
                        nb = 1;
                    }
                    pages[11 + groupId].addSpriteItem(slotCounts[groupId], 0,
                        name, nb == 1 ? sprites[200] : null, i);
                }
            }
        }

        for (int i = 11; i < 16; ++i) {
            // The slot pages take half the height above the soft key bar; paintSlotPage draws them
            // just above the bar.
            int hh = Platform.getHeight() - Platform.getSoftKeyBarHeight() >> 1;
            pages[i].setSize(contentWidth, hh);
            pages[i].setCommand(0, 0);
            pages[i].setCommand(10, 1);
        }
        pages[104] = createMenuPage(272, 273, null, 0, 5);
    }

    /**
     * Creates an empty page with the given layout and row count; titleId -1 means no title.
     */
    public static Menu createPage(int layout, int rows, int titleId) {
        Menu man;
        (man = new Menu()).init(layout, rows, 0);
        if (titleId != -1) {
            man.setTitle(Platform.getText(titleId), (Image) null, 1);
        }
        return man;
    }

    /**
     * 3 setup steps, 230 sprite steps for indices 0 to 229 at steps 3 to 232, and the last step
     * 233 that builds pages.
     */
    public static int getLoadSteps() {
        return 234;
    }

    // Performs one loading step and returns the index of the next one.
    public final int loadStep(int step) {
        if (step == 0) {
            // The array is static, so sprites loaded by an earlier run of the loading steps stay
            // and are reused.
            if (sprites == null) sprites = new AnimSprite[230];

            DCLassoWonder.player.sprites = sprites;
            // The resource holds 229 ints for sprites 1 to 229; slot 0 stays 0. A read error is
            // ignored and leaves the rest at 0, so those sprites are skipped.
            DataInputStream dis = Platform.openResource(524321);
            try
            {
                mappings = new int[230];
                m_spriteStates = new byte[230];
                for (int i1 = 1; i1 < 230; i1++)
                    mappings[i1] = dis.readInt();
                dis.close();
            }
            catch (IOException e) {}

            for (int j = 0; j < sprites.length; j++) {
                if (m_spriteStates[j] == 3) {
                    sprites[j] = null;
                    m_spriteStates[j] = 0;
                }
            }

            // Requests must be marked before the sprite steps below, which load only requested
            // sprites.
            preloadSprites();
        } else if (step == 1) {
            if (tilesetImage == null)
            {
                tilesetImage = AnimSprite.loadImage(458761, 0, 1);
            }
            if (backgroundImage == null) {
                backgroundImage = AnimSprite.loadImage(458759, 0, 1);
            }
        } else if (step == 2) {
            // The object list is scanned here so that the sprite of every placed object type is
            // requested before the sprite steps run.
            DCLassoWonder.world.loadGraphics(sprites, tilesetImage);

            m_tileFlags = DCLassoWonder.world.tileFlags;

            int[][] items = DCLassoWonder.world.objects;
            for (int i1 = 0; i1 < 110; ++i1)
                if (items[i1][0] != 0)
                    requestSprite(SpriteMap.getSpriteIndex(items[i1][0]));
        } else {
            if (step < getLoadSteps() - 1)
            {
                int index = step - 3;
                // Indices with nothing to load are skipped inside this one call by advancing step,
                // so a call can cover several indices. Reaching the last step returns it directly,
                // so the next call runs the page-building step.
                while (true)
                {
                    if (mappings[index] == -1 || mappings[index] == 0)
                    {
                        // nothing to load here, skip to the next sprite
                        ++step;
                        sprites[index] = null;
                        index = step - 3;
                        if (step == getLoadSteps() - 1)
                        {
                            return step;
                        }
                    }
                    else
                    {
                        if (mappings[index] == -1)
                        {
                            sprites[index] = null;
                        }
                        else if (index != 200 && index != 217 && index != 216 && index != 225 && index != 215
                            && index != 224 && index != 221 && index != 220 && index != 222 && index != 218
                            && index != 214 && index != -1 && index != 219 && index != 226 && index != 227
                            && index != 223 && index != 200 && index != 201 && index != -1)
                        {
                            // Unrequested sprites are not loaded even when they have a resource;
                            // states 1 and 4 become 2 and 5, and releaseResources later frees only
                            // state 2, so optional sprites stay loaded.
                            if (m_spriteStates[index] == 1 || m_spriteStates[index] == 4)
                            {
                                // These are the overlay arrows, slot markers and tile marks; they
                                // get the AnimSprite loop flag.
                                boolean loop = index == 213 || index == 212 || index == 210 || index == 211
                                    || index == 209 || index == 208 || index == 202 || index == 203
                                    || index == 204;
                                if (sprites[index] == null)
                                    sprites[index] = new AnimSprite(AnimSprite.loadFrames(mappings[index]), loop);
                                if (m_spriteStates[index] == 1)
                                    m_spriteStates[index] = 2;
                                else m_spriteStates[index] = 5;
                            }
                        } else {
                            if (m_spriteStates[index] == 1 || m_spriteStates[index] == 4)
                            {
                                if (sprites[index] == null) {
                                    short[] bin = AnimSprite.loadFrames(mappings[index]);
                                    sprites[index] = new AnimSprite(new short[][]{bin, bin, bin},
                                            index == 219);
                                }
                                if (m_spriteStates[index] == 1)
                                    m_spriteStates[index] = 2;
                                else m_spriteStates[index] = 5;
                            }
                        }
                        break;
                    }
                }
            } else {
                // Last step: header and bar sizes come from the player's drawn height, then every
                // page and the map title boxes are built.
                headerY = DCLassoWonder.player.getHeight() + 20;
                barSize = (DCLassoWonder.player.getHeight() >> 1) + 5;

                buildPages(-1);
                buildLabels();

                // A screen set before loading wins. Otherwise an unregistered player starts on the
                // main page 74 with cancelling off, and a registered one passes through the
                // notice.
                if (nextScreen == -1) {
                    if (!DCLassoWonder.player.isRegistered()) {
                        canCancel = false;
                        nextScreen = 74;
                    } else {
                        canCancel = true;
                        nextScreen = SCREEN_TRANSITION;
                    }
                }

                // A world with its intro pending starts with a camera pass instead of the screen
                // chosen above.
                if (DCLassoWonder.world.showIntro) {
                    if (DCLassoWonder.onlineEnabled && DCLassoWonder.player.isRegistered()) {
                        nextScreen = SCREEN_CAM_NEW_CAFE;
                    } else {
                        nextScreen = SCREEN_CAM_TOUR;
                    }
                    dialogCount = 0;
                } else {
                    // Progress at 102 means no pan is pending: the camera starts on the point of
                    // cursor 0.
                    animProgress = 102;
                    cursor = 0;
                    itemMenus[cursor].resetScroll();
                    viewX = GameScreen.intToFixed(DCLassoWonder.world.getCursorX(0));
                    viewY = GameScreen.intToFixed(DCLassoWonder.world.getCursorY(0));

                    if (DCLassoWonder.world.isActive()) {
                        showSelectedName();
                        showOverlay = true;
                        // The overlay with the world name then stays for 10000 ms, counted down by
                        // update.
                        dialogCount = 10000;
                    }
                }
            }
        }

        return step + 1;
    }

    /**
     * Builds the full-screen overlay whose title shows the world name and level; only for an
     * active world.
     */
    private void showSelectedName() {
        if (DCLassoWonder.world.isActive()) {
            overlayMenu = null;
            overlayMenu = new Menu();
            overlayMenu.init(1, 1, 1);
            overlayMenu.setTitle(Platform.format(Platform.getText(267),
                new String[]{DCLassoWonder.world.name, "" + DCLassoWonder.world.level}), (Image) null, 1);
            overlayMenu.setSize(Platform.getWidth(), Platform.getHeight());
        }
    }

    /**
     * Creates the map title boxes. Labels 0 to 4 come from text ids; later indices get no label.
     * The box width is the smaller of two thirds of the screen and the screen less two arrow
     * widths: on a 240 px screen with 16 px arrows that is min(160, 208) = 160.
     */
    private void buildLabels() {
        m_cursorLabels = new String[14];
        m_cursorLabels[0] = Platform.getText(127);
        m_cursorLabels[2] = Platform.getText(129);
        m_cursorLabels[3] = Platform.getText(130);
        m_cursorLabels[4] = Platform.getText(131);
        m_cursorLabels[1] = Platform.getText(128);
        int maxWidth = Platform.getWidth() / 3 << 1;
        int menuWidth;
        if (sprites[210] != null) {
            menuWidth = Math.min(maxWidth, Platform.getWidth() - (sprites[210].getWidth() << 1));
        } else {
            menuWidth = Platform.getWidth() - (Platform.getWidth() >> 4);
        }
        itemMenus = new Menu[15];
        for (int i = 0; i < 14; ++i)
        {
            itemMenus[i] = new Menu();
            itemMenus[i].init(2, 1, 1);
            itemMenus[i].setTitle(m_cursorLabels[i], (Image) null, 1);
            itemMenus[i].setSize(menuWidth, 100);
        }
        // Slot 11 is rebuilt with an empty title; the visit screen sets its title to the selected
        // member's label.
        itemMenus[11] = new Menu();
        itemMenus[11].init(2, 1, 1);
        itemMenus[11].setTitle("", (Image) null, 1);
        itemMenus[11].setSize(menuWidth, 100);
    }

    /**
     * Only a sprite in state 0 becomes requested, so an already requested or loaded sprite keeps
     * its state; index 0 and indices outside the array are ignored.
     */
    public final void requestSprite(int i) {
        if (i > 0 && i < 230 && m_spriteStates[i] == 0)
            m_spriteStates[i] = 1;
    }

    private void requestOptionalSprite(int n) {
        if (n > 0 && n < 230 && m_spriteStates[n] == 0)
            m_spriteStates[n] = 4;
    }

    /**
     * Routes one input event. Nothing is handled while a screen change is pending. Menu pages get
     * the key unless a slot page, name page or status page handles it first; the map, visit and
     * camera modes use the key to move the cursor, pick a member or skip the pass.
     */
    public final void handleKey(int type, int value) {
        if (nextScreen != -1) return;
        int action = Platform.getGameAction(value);

        // Fire (game action 53) counts as the left soft key. noLabel is true when fire has no
        // command bound to that key, and the name pages treat that as a confirm; the digit 5 (code
        // 53) is not a confirm, so it types its letters there.
        boolean skLeft = type == 0 && action == Canvas.KEY_NUM5;
        boolean noLabel = skLeft && value != Canvas.KEY_NUM5 && Platform.findCommand(value, 1) == null;
        boolean altSkRight = false;

        // For soft key events, soft key 0 counts as left, and 2 or 3 as right.
        if (type == 3) {
            int softKey = Platform.getSoftKey(value);
            skLeft |= softKey == 0;
            altSkRight = softKey == 2 || softKey == 3;
        }

        if (screenId < SCREEN_TRANSITION) {
            // Left and right on a slot page switch to the neighbouring slot page instead of
            // reaching the menu.
            if (type == 0 && isSlotScreen(screenId) && (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6)) {
                cycleScreen(action);
                return;
            }

            // On the name page, a confirm takes the typed name only if it has 3 or more
            // characters; a shorter name is ignored and the page stays.
            if ((noLabel || (type == 3 && value == 1)) && screenId == 90) {
                String answer;
                if ((answer = pages[90].getText(0)).length() >= 3) {
                    applyName(answer);
                }
                return;
            }
            if ((noLabel || (type == 3 && value == 1)) && screenId == 10) {
                submitStatus();
                return;
            }

            // Keys are not passed to the page while sub-state 19 is requested or sub-state 21 is
            // current.
            if (nextSubState != 19 && currentSubState != 21 && screenId != -1) {
                pages[screenId].handleKey(value, type);
            }
            return;
        }

        if (screenId == SCREEN_MAP) {
            // Select does not act at once; it sets frozen, and the map branch of handleResult runs
            // handleCursorAction on the next update.
            if (skLeft) {
                frozen = true;
            } else if (type == 0) {
                if (action == Canvas.KEY_NUM2) {
                    cursor = CURSOR_UP_TABLE[cursor];
                    if (DCLassoWonder.playMode == 1 && cursor == 1) {
                        cursor = CURSOR_UP_TABLE[cursor];
                    }
                } else if (action == Canvas.KEY_NUM8) {
                    cursor = CURSOR_DOWN_TABLE[cursor];
                    if (DCLassoWonder.playMode == 1 && cursor == 1) {
                        cursor = CURSOR_DOWN_TABLE[cursor];
                    }
                } else if (action == Canvas.KEY_NUM4) {
                    cursor = CURSOR_LEFT_TABLE[cursor];
                    if (DCLassoWonder.playMode == 1 && cursor == 1) {
                        cursor = CURSOR_LEFT_TABLE[cursor];
                    }
                } else if (action == Canvas.KEY_NUM6) {
                    cursor = CURSOR_RIGHT_TABLE[cursor];
                    if (DCLassoWonder.playMode == 1 && cursor == 1) {
                        cursor = CURSOR_RIGHT_TABLE[cursor];
                    }
                }
                // Every direction key restarts the pan from the current view to the new cursor's
                // point, even when the tables leave the cursor unchanged.
                setTargetView(GameScreen.fixedToInt(viewX), GameScreen.fixedToInt(viewY),
                    DCLassoWonder.world.getCursorX(cursor), DCLassoWonder.world.getCursorY(cursor));
                itemMenus[cursor].resetScroll();
            } else if (altSkRight) {
                nextScreen = 74;
            }
        } else if (screenId == SCREEN_VISIT) {
            // No input is taken while the focus animation on a member runs.
            if (animating) {
                return;
            } else if (skLeft && !animating) {
                showItemDetail();
            } else if (altSkRight && !animating) {
                openItemMenu(1, false);
            } else if (type == 0 && !animating && (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6)) {
                // Left and right wrap around the members: with 3 members, left from 0 gives 2 and
                // right from 2 gives 0.
                if (action == Canvas.KEY_NUM4) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = DCLassoWonder.world.memberCount - 1;
                    }
                    updateSelectionLabel();
                } else {
                    selectedIndex++;
                    if (selectedIndex >= DCLassoWonder.world.memberCount) {
                        selectedIndex = 0;
                    }
                    updateSelectionLabel();
                }
                setTargetView(GameScreen.fixedToInt(viewX), GameScreen.fixedToInt(viewY),
                    DCLassoWonder.world.getMemberX(selectedIndex), DCLassoWonder.world.getMemberY(selectedIndex));
            }
        } else {
            // Left soft key skips the camera pass and goes where the pass would go when it ends.
            if (skLeft) {
                if (screenId == SCREEN_CAM_TOUR) {
                    nextScreen = 42;
                } else if (screenId == SCREEN_CAM_AVATAR) {
                    if (!canCancel) {
                        nextScreen = 43;
                    } else {
                        openItemMenu(0, false);
                    }
                } else if (screenId == SCREEN_CAM_NEW_CAFE) {
                    if (DCLassoWonder.messagingEnabled) {
                        nextScreen = 47;
                    } else {
                        openItemMenu(0, false);
                    }
                }
            }
        }
    }

    /**
     * Takes plain pixel positions, stores them in fixed point, and restarts the pass at progress
     * 0; advanceProgress then moves the view.
     */
    private void setTargetView(int x, int y, int tx, int ty) {
        viewX = GameScreen.intToFixed(x);
        viewY = GameScreen.intToFixed(y);
        targetX = GameScreen.intToFixed(tx);
        targetY = GameScreen.intToFixed(ty);
        animProgress = 0;
    }

    /**
     * Steps through slot pages 11 to 15 with wrap-around: right from 15 gives 11, left from 11
     * gives 15.
     */
    private void cycleScreen(int action) {
        int screen = screenId;

        if (action == Canvas.KEY_NUM6) {
            if (++screen > 15) {
                screen = 11;
            }
        } else if (action == Canvas.KEY_NUM4) {
            if (--screen < 11) {
                screen = 15;
            }
        }
        nextScreen = screen;
    }

    /**
     * Handles a pointer press (button 0) by hit-testing the same shapes paintOverlay and
     * paintSlotPage draw, then passes the event on to the current menu page.
     */
    public final void handlePointer(int x, int y, int button) {
        if (button == 0) {
            if (screenId == SCREEN_MAP) {
                int width = itemMenus[cursor].width;
                int height = itemMenus[cursor].titleHeight;
                int left = Platform.getWidth() - width >> 1;
                int up = Platform.getHeight() - 25 - height + cameraShift;
                // A tap on the title box acts like the select key.
                if (x >= left && y >= up && x <= left + width && y <= up + itemMenus[cursor].titleHeight) {
                    frozen = true;
                }

                // The four arrow zones are 20 by 20 boxes just outside the middle of each edge of
                // the title box: above and below for up and down, left and right for the sides.
                int cx = left + (width >> 1);
                int cy = up - 2;
                int cx2 = cx, cy2 = up + height + 2;
                int cx3 = left - 2, cy3 = up + (height >> 1);
                int cx4 = left + width + 2, cy4 = up + (height >> 1);
                boolean moved = false;

                if (x >= cx - 10 && y >= cy - 20 && x <= cx + 10 && y <= cy) {
                    cursor = CURSOR_UP_TABLE[cursor];
                    if (DCLassoWonder.playMode == 1 && cursor == 1) {
                        cursor = CURSOR_UP_TABLE[cursor];
                    }
                    moved = true;
                }
                if (x >= cx2 - 10 && y >= cy2 && x <= cx2 + 10 && y <= cy2 + 20) {
                    cursor = CURSOR_DOWN_TABLE[cursor];
                    if (DCLassoWonder.playMode == 1 && cursor == 1) {
                        cursor = CURSOR_DOWN_TABLE[cursor];
                    }
                    moved = true;
                }
                if (x >= cx3 - 20 && y >= cy3 - 10 && x <= cx3 && y <= cy3 + 10) {
                    cursor = CURSOR_LEFT_TABLE[cursor];
                    if (DCLassoWonder.playMode == 1 && cursor == 1) {
                        cursor = CURSOR_LEFT_TABLE[cursor];
                    }
                    moved = true;
                }
                if (x >= cx4 && y >= cy4 - 10 && x <= cx4 + 20 && y <= cy4 + 10) {
                    cursor = CURSOR_RIGHT_TABLE[cursor];
                    if (DCLassoWonder.playMode == 1 && cursor == 1) {
                        cursor = CURSOR_RIGHT_TABLE[cursor];
                    }
                    moved = true;
                }

                if (moved) {
                    setTargetView(GameScreen.fixedToInt(viewX), GameScreen.fixedToInt(viewY),
                        DCLassoWonder.world.getCursorX(cursor), DCLassoWonder.world.getCursorY(cursor));
                }
                itemMenus[cursor].resetScroll();
            }

            // Slot page arrows are hit-tested against the positions stored in hitBoxes at the last
            // paint.
            if (isSlotScreen(screenId)) {
                int width = sprites[210].getWidth(), hei = sprites[210].getHeight();
                if (x > hitBoxes[0] && y > hitBoxes[1] && x < hitBoxes[0] + width && y < hitBoxes[1] + hei) {
                    cycleScreen(Canvas.KEY_NUM4);
                }
                if (x > hitBoxes[2] && y > hitBoxes[3] && x < hitBoxes[2] + width && y < hitBoxes[3] + hei) {
                    cycleScreen(Canvas.KEY_NUM6);
                }
            }
            if (screenId == SCREEN_VISIT) {
                int width = itemMenus[cursor].width;
                int height = itemMenus[cursor].titleHeight;
                int left = Platform.getWidth() - width >> 1;
                int up = Platform.getHeight() - 25 - height + cameraShift;
                // On the visit screen, a tap on the title box opens the member's details; taps
                // elsewhere are ignored while the focus animation runs.
                if (x >= left && y >= up && x <= left + width && y <= up + itemMenus[cursor].titleHeight) {
                    showItemDetail();
                } else if (!animating) {
                    int cx3 = left - 2, cy3 = up + (height >> 1);
                    int cx4 = left + width + 2, cy4 = up + (height >> 1);
                    if (x >= cx3 - 20 && y >= cy3 - 10 && x <= cx3 && y <= cy3 + 10) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = DCLassoWonder.world.memberCount - 1;
                        }
                        updateSelectionLabel();
                    }
                    if (x >= cx4 && y >= cy4 - 10 && x <= cx4 + 20 && y <= cy4 + 10) {
                        selectedIndex++;
                        if (selectedIndex >= DCLassoWonder.world.memberCount) {
                            selectedIndex = 0;
                        }
                        updateSelectionLabel();
                    }
                    setTargetView(GameScreen.fixedToInt(viewX), GameScreen.fixedToInt(viewY),
                        DCLassoWonder.world.getMemberX(selectedIndex), DCLassoWonder.world.getMemberY(selectedIndex));
                }
            }
        }
        // Menu pages always get the pointer event as well, after any special handling above.
        if (screenId != -1 && screenId < SCREEN_TRANSITION && pages[screenId] != null) {
            pages[screenId].onPointer(x, y, button);
        }
    }

    /**
     * Pans from the current view to cursor i's map point and switches to the map. checkAbsence
     * runs after nextScreen is set, so its absence page, when due, replaces the map.
     */
    private void openItemMenu(int i, boolean order) {
        setTargetView(GameScreen.fixedToInt(viewX), GameScreen.fixedToInt(viewY),
            DCLassoWonder.world.getCursorX(i), DCLassoWonder.world.getCursorY(i));
        nextScreen = SCREEN_MAP;
        checkAbsence();
        cursor = i;
        itemMenus[cursor].resetScroll();
    }

    /**
     * Fills page 0 with the member's group text and starts focusCamera; the page opens only when
     * the focus animation ends, through update.
     */
    private void showItemDetail() {
        PlayerState m = DCLassoWonder.world.getMember(selectedIndex);
        String info = Platform.format(Platform.getText(228),
            new String[]{m.getGroup()});
        pages[0].setTitle(m.label, (Image) null, 1);
        pages[0].setItem(0, 1, info, (Image[]) null, 0);
        pages[0].setSize(contentWidth, Platform.getHeight() >> 1);
        focusCamera();
        correctCount = 0;
    }

    private void updateSelectionLabel() {
        itemMenus[11].setTitle(DCLassoWonder.world.getMember(selectedIndex).label, (Image) null, 1);
        itemMenus[11].setSize(Platform.getWidth() >> 1, 100);
        sprites[212].setFrame(0);
    }

    /**
     * Chooses the result text by whether the member is shown and whether exactly one answer
     * matched: with correctCount 1 and a shown member, text 232 is used, with 2, text 231.
     */
    private void showSelectionResult() {
        PlayerState player = DCLassoWonder.world.getMember(selectedIndex);
        String info = null;
        if (player.isShown())
        {
            if (correctCount == 1)
                info = Platform.format(Platform.getText(232),
                    new String[]{"" + correctCount});
            else
                info = Platform.format(Platform.getText(231),
                    new String[]{"" + correctCount});
        } else {
            if (correctCount == 1)
                info = Platform.format(Platform.getText(230),
                    new String[]{"" + correctCount});
            else
                info = Platform.format(Platform.getText(229),
                    new String[]{"" + correctCount});
        }

        pages[2].setTitle(player.label, (Image) null, 1);
        pages[2].setItem(0, 1, info, (Image[]) null, 0);
        pages[2].setSize(contentWidth, Platform.getHeight() >> 1);
        nextScreen = 2;
    }

    public static boolean isSlotScreen(int i) {
        if (i >= 11 && i <= 15)
            return true;
        return false;
    }

    /**
     * Turns the map cursor into its destination: a page, a camera or map mode, or a sub-state for
     * the caller. Unregistered players are sent to the options page 36 for cursors 2 to 4.
     */
    private void handleCursorAction() {
        selectionChanged = false;
        switch (cursor) {
        case 0:
            nextScreen = SCREEN_MAP;
            nextSubState = 1;
            break;
        case 1:
            questionIndex = 0;
            if (!DCLassoWonder.world.isActive()) {
                nextScreen = 22;
            } else {
                nextScreen = SCREEN_VISIT;
            }
            break;
        case 2:
            if (!DCLassoWonder.player.isRegistered()) {
                nextScreen = 36;
            } else {
                DCLassoWonder.player.saveSlots();
                nextScreen = 11;
            }
            break;
        case 3:
            // The order of these tests sets the priority: registration first, then the no-feature
            // cafe page, play mode 1, a pending registration prompt (shown once, as the flag is
            // cleared), and an inactive world.
            if (!DCLassoWonder.player.isRegistered()) {
                nextScreen = 36;
            } else if (!DCLassoWonder.extrasEnabled && !DCLassoWonder.onlineEnabled) {
                nextScreen = 69;
            } else if (DCLassoWonder.playMode == 1) {
                nextScreen = 68;
            } else if (promptRegistration) {
                nextScreen = 76;
                promptRegistration = false;
            } else if (DCLassoWonder.onlineEnabled && !DCLassoWonder.world.isActive()) {
                nextScreen = 45;
            } else {
                nextScreen = 68;
            }
            break;
        case 4:
            if (!DCLassoWonder.player.isRegistered()) {
                nextScreen = 36;
            } else {
                nextScreen = 85;
            }
            break;
        case 5:
            nextScreen = 78;
            break;
        case 6:
            nextScreen = 75;
            break;
        case 7:
            nextScreen = 17;
            break;
        case 8:
            openItemMenu(8, false);
            nextSubState = 3;
            break;
        case 9:
            nextSubState = 31;
            break;
        case 10:
            setMessage(Platform.getText(31), Platform.getText(260));
            openItemMenu(10, false);
            nextSubState = 2;
            break;
        default:
            break;
        }
    }

    /**
     * Asks the next question in a round, up to 5. questionCount is raised before the test, so the
     * sixth call, or a member with no unused entry, ends the round and shows the result.
     */
    private void askNextQuestion() {
        PlayerState player = DCLassoWonder.world.getMember(selectedIndex);
        questionIndex = player.pickUnusedEntry();

        questionCount++;
        if (questionIndex != -1 && questionCount <= 5)
        {
            pages[5].setTitle(DCLassoWonder.world.getMemberName(selectedIndex), (Image) null, 1);
            String question = Platform.getText(PlayerState.questionTextIds[questionIndex]);
            // For these three questions, the text names the member's real item when the member's
            // entry is 1, and some other item otherwise.
            if (questionIndex == 3)
            {
                if (player.getEntry(questionIndex) == 1)
                    question = Platform.format(question, new String[]{player.getSlotLabel(4)});
                else question = Platform.format(question, new String[]{player.randomOtherLabel(4)});
            } else if (questionIndex == 0)
            {
                boolean cur = player.getEntry(questionIndex) == 1;
                question = Platform.format(question, new String[]{player.pickTagName(cur)});
            } else if (questionIndex == 1)
            {
                if (player.getEntry(questionIndex) == 1)
                    question = Platform.format(question, new String[]{player.getSlotLabel(2)});
                else question = Platform.format(question, new String[]{player.randomOtherLabel(2)});
            }

            pages[5].setItem(0, 1, question, (Image[]) null, 0);
            pages[5].setSize(contentWidth, Platform.getHeight() >> 1);
            nextScreen = 5;
        } else
        {
            questionCount = 0;
            showSelectionResult();
        }
    }

    /**
     * One frame: apply a pending screen, run the focus animation or the current screen, count down
     * the overlay, animate the shared sprites, then commit any requested sub-state and return it.
     */
    public final int update(int dt) {
        if (nextScreen != -1) {
            enterScreen(nextScreen);
            nextScreen = -1;
        }

        if (animating) {
            if (animProgress < 102) {
                advanceProgress(dt);
            } else {
                // When focus ends, page 8 is entered while animating is still true, so enterScreen
                // opens the page instead of starting another focus; otherwise page 1 follows for
                // member 0 and page 0 for the others.
                if (screenId == 8)
                    enterScreen(8);
                else if (selectedIndex == 0)
                    nextScreen = 1;
                else
                    nextScreen = 0;
                animating = false;
            }
        } else if (screenId < SCREEN_TRANSITION) {
            updateScreen(dt);
        } else handleResult(dt);

        // The overlay timer counts down by dt, while the sprite animations use the global frame
        // time.
        if (isOverlayShowing()) {
            overlayMenu.update(DCLassoWonder.frameTime);
            dialogCount -= dt;
            if (dialogCount <= 0) {
                showOverlay = false;
            }
        } else if (DCLassoWonder.world.hasBonus(false)) {
            sprites[219].animate(DCLassoWonder.frameTime);
        }

        sprites[213].animate(DCLassoWonder.frameTime);
        sprites[212].animate(DCLassoWonder.frameTime);

        sprites[202].animate(DCLassoWonder.frameTime);
        sprites[203].animate(DCLassoWonder.frameTime);
        sprites[204].animate(DCLassoWonder.frameTime);

        // A new sub-state replaces the current one and the request is cleared; for any sub-state
        // other than 0, 2, 3 and 17, screenId becomes -1 so the caller's mode takes over.
        if (nextSubState != currentSubState) {
            currentSubState = nextSubState;
            nextSubState = 0;
            if (currentSubState != 3 && currentSubState != 2 &&
                currentSubState != 0 && currentSubState != 17) {
                screenId = -1;
            }
        }

        return currentSubState;
    }

    /**
     * Runs the non-page modes: the transition shows the notice, the map and visit modes update the
     * world and their title box, and the camera modes move the pass and then choose the next
     * screen.
     */
    private void handleResult(int dt) {
        switch (screenId) {
        case SCREEN_TRANSITION:
            showNotice();
            break;
        case SCREEN_MAP:
            DCLassoWonder.world.update(DCLassoWonder.frameTime);
            itemMenus[cursor].update(DCLassoWonder.frameTime);

            if (animProgress < 102) {
                advanceProgress(dt);
            }
            if (frozen) {
                handleCursorAction();
                frozen = false;
            }
            break;
        case SCREEN_VISIT:
            DCLassoWonder.world.update(DCLassoWonder.frameTime);
            itemMenus[11].update(DCLassoWonder.frameTime);
            advanceProgress(dt);
            break;
        case SCREEN_CAM_NEW_CAFE:
        case SCREEN_CAM_TOUR:
            // camTransTimer is increased here but only tested in the avatar case. This pass ends
            // as soon as the pan reaches its target.
            camTransTimer += dt;
            if (animProgress < 102) {
                advanceProgress(dt);
            } else
            {
                ++cameraWaypoint;
                if (screenId == SCREEN_CAM_TOUR) {
                    nextScreen = 42;
                } else {
                    if (DCLassoWonder.messagingEnabled)
                        nextScreen = 47;
                    else {
                        openItemMenu(0, false);
                    }
                }
            }
            break;
        case SCREEN_CAM_AVATAR:
            if (animProgress < 102) {
                advanceProgress(dt);
            } else {
                camTransTimer += dt;
                // The avatar camera pass holds for 4000 ms after arriving, unless enterScreen preset
                // the timer to 4000, which ends it on the first frame after arrival.
                if (camTransTimer >= 4000) {
                    if (!canCancel) {
                        nextScreen = 43;
                    } else {
                        openItemMenu(0, false);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs a menu page: the answer timer, the tour camera under page 42, the page's own update,
     * and then the page's command or item result.
     */
    private void updateScreen(int dt) {
        // After an answer, the result waits 1500 ms. On page 5 the answer is compared with the
        // member's entry, going to page 3 when it matches and page 4 otherwise; on page 6 it
        // becomes the player's own entry and the next question follows.
        if (timerLeft >= 0) {
            if (screenId != 99)
                timerLeft -= dt;
            if (timerLeft < 0) {
                if (screenId == 5) {
                    if (DCLassoWonder.world.getMember(selectedIndex).getEntry(questionIndex)
                        == chosenAnswer) {
                        correctCount++;
                        nextScreen = 3;
                    } else {
                        nextScreen = 4;
                    }
                } else {
                    DCLassoWonder.player.setEntry(questionIndex, chosenAnswer);
                    askNextQuestion();
                }
            }
        }
        // While page 42 is up, the camera walks the remaining waypoints and stops at the last one,
        // index 3.
        if (screenId == 42) {
            if (animProgress < 102) {
                advanceProgress(dt);
            } else if (cameraWaypoint < CAM_WAYPOINTS.length - 1) {
                ++cameraWaypoint;
                setTargetView(GameScreen.fixedToInt(viewX), GameScreen.fixedToInt(viewY),
                    CAM_WAYPOINTS[cameraWaypoint][0] * 24,
                    CAM_WAYPOINTS[cameraWaypoint][1] * 12);
            }
        }

        int[] code;
        // A non-null result is a pair: code[0] 0 means a soft key command with id code[1]; code[0]
        // 1 means an item was chosen with action code[1].
        if ((code = pages[screenId].update(DCLassoWonder.frameTime)) != null) {
            selectionChanged = false;
        }

        if (code != null && code[0] == 0) {
            // set when the command confirms a slot page or the name page
            boolean confirm = false;
            switch (code[1]) {
            case 1:
                // Command 1 usually confirms a page: page 44 turns on cancelling and returns to
                // the map; page 2 awards the round's bonus and returns to the visit screen.
                if (screenId == 44) {
                    canCancel = true;
                    openItemMenu(0, false);
                    nextSubState = 20;
                } else if (screenId == 7) {
                    nextScreen = 68;
                } else if (screenId == 9) {
                    nextScreen = 68;
                } else if (screenId == 36) {
                    if (DCLassoWonder.onlineEnabled) {
                        nextScreen = 80;
                    } else {
                        nextScreen = 16;
                    }
                } else if (screenId == 1) {
                    nextScreen = SCREEN_VISIT;
                } else if (screenId == 2) {
                    if (correctCount > 0) {
                        DCLassoWonder.scoreChanged = true;
                    }
                    DCLassoWonder.player.awardBonus(correctCount);
                    if (DCLassoWonder.player.hasReady()) {
                        buildSlotPages();
                    }
                    nextScreen = SCREEN_VISIT;
                } else if (screenId == 101) {
                    nextSubState = 22;
                } else if (screenId == 65) {
                    nextScreen = SCREEN_MAP;
                } else if (screenId != 83 && screenId != 16 && screenId != 82
                    && screenId != 66 && screenId != 89
                    && (screenId < 48 || screenId > 64)) {
                    openItemMenu(cursor, true);
                }
                break;
            case 2:
                if (screenId == 46) {
                    GameEngine.getInstance().quitRequested = true;
                } else if (screenId == 19) {
                    setSubState(5);
                    return;
                } else if (screenId == 18) {
                    setSubState(5);
                } else if (screenId == 47) {
                    setMessage(Platform.format(Platform.getText(233), new String[]{DCLassoWonder.world.title}),
                        Platform.format(Platform.getText(259), new String[]{DCLassoWonder.world.title}));
                    openItemMenu(0, false);
                    nextSubState = 2;
                } else if (screenId == 40 || screenId == 41 || screenId == 20) {
                    DCLassoWonder.playMode = 0;
                    DCLassoWonder.registrationPending = false;
                    nextSubState = 6;
                } else if ((screenId == 5 || screenId == 6) && timerLeft <= 0) {
                    timerLeft = 1500;
                    chosenAnswer = 1;
                    Platform.getText(4);
                    Platform.clearSoftKeys();
                } else if (screenId == 0) {
                    // The left command on a member's page starts a quiz round against that member.
                    DCLassoWonder.world.getMember(selectedIndex).prepareRound(DCLassoWonder.player);
                    askNextQuestion();
                } else if (screenId == 37) {
                    overlayMenu = null;
                    showOverlay = false;
                    nextSubState = 4;
                } else if (screenId == 76) {
                    nextScreen = 77;
                } else if (screenId == 102) {
                    buildStatsPage();
                    fromAccountPrompt = true;
                    nextScreen = 93;
                }
                break;
            case 5:
                // Command 5 is back; each page names its parent, and any page not listed returns
                // to the map.
                selectionChanged = true;
                if (screenId == 90) {
                    nextScreen = 16;
                } else if (screenId == 80) {
                    nextScreen = 42;
                } else if (screenId == 78) {
                    nextScreen = 74;
                    nextSubState = 21;
                } else if (screenId == 17 || screenId == 75 || screenId == 70) {
                    nextScreen = 74;
                } else if (screenId == 89) {
                    nextScreen = 67;
                } else if (DCLassoWonder.onlineEnabled && (screenId == 67 || screenId == 82
                    || screenId == 69 || screenId == 66)) {
                    nextScreen = 68;
                } else if (!DCLassoWonder.onlineEnabled && screenId == 69) {
                    if (!DCLassoWonder.extrasEnabled) {
                        openItemMenu(cursor, true);
                    } else {
                        nextScreen = 68;
                    }
                } else if (screenId == 97 || screenId == 98) {
                    nextScreen = 82;
                } else if (screenId == 96) {
                    nextScreen = 97;
                } else if (screenId == 93) {
                    // Account state 0 goes back to the prompt page 102 or the stats page 82,
                    // depending on how page 93 was reached; other states go to page 97.
                    if (DCLassoWonder.getAccountState() == 0) {
                        if (fromAccountPrompt) {
                            fromAccountPrompt = false;
                            nextScreen = 102;
                        } else {
                            nextScreen = 82;
                        }
                    } else {
                        nextScreen = 97;
                    }
                } else if (screenId == 23 || screenId == 24 || screenId == 25
                    || (screenId >= 26 && screenId <= 35)) {
                    nextScreen = 75;
                } else if (screenId == 86) {
                    nextScreen = 85;
                } else if (screenId >= 48 && screenId <= 64) {
                    if (DCLassoWonder.onlineEnabled && DCLassoWonder.playMode != 1) {
                        nextScreen = 86;
                    } else {
                        nextScreen = 85;
                    }
                } else if (screenId == 36) {
                    nextScreen = 42;
                } else if (screenId == 104) {
                    nextScreen = returnScreen;
                } else if (screenId == 83) {
                    nextScreen = 80;
                } else if (screenId == 92) {
                    nextScreen = 91;
                } else if (screenId == 101) {
                    nextScreen = savedScreen;
                } else if (screenId == 91) {
                    nextSubState = 15;
                    nextScreen = 85;
                } else {
                    openItemMenu(cursor, true);
                }
                break;
            case 6:
                nextScreen = 46;
                break;
            case 7:
                if (screenId == 46) {
                    nextScreen = 74;
                } else if (screenId == 37) {
                    nextScreen = 78;
                } else if (screenId == 19 || screenId == 20) {
                    nextScreen = SCREEN_CAM_AVATAR;
                    nextSubState = 20;
                } else if ((screenId == 5 || screenId == 6) && timerLeft <= 0) {
                    timerLeft = 1500;
                    Platform.getText(9);
                    chosenAnswer = 2;
                    Platform.clearSoftKeys();
                } else if (screenId == 76) {
                    if (!DCLassoWonder.player.isRegistered()) {
                        nextScreen = 36;
                    } else if (!DCLassoWonder.world.isActive()) {
                        nextScreen = 41;
                    }
                } else if (screenId == 0) {
                    nextScreen = SCREEN_VISIT;
                } else if (screenId == 102) {
                    nextScreen = 103;
                } else {
                    if (screenId == 41) {
                        nextSubState = 20;
                    }
                    openItemMenu(cursor, true);
                    return;
                }
                break;
            case 10:
                confirm = true;
                break;
            case 12:
                if (screenId == 22) {
                    nextScreen = 40;
                } else if (screenId == 45) {
                    nextScreen = 41;
                } else if (screenId == 42) {
                    if (DCLassoWonder.onlineEnabled) {
                        nextScreen = 80;
                    } else {
                        nextScreen = 16;
                    }
                } else if (screenId == 43) {
                    nextScreen = 44;
                } else if (screenId == 3 || screenId == 4) {
                    if (questionIndex < 5) {
                        questionIndex = DCLassoWonder.player.pickEmptyEntry(false);
                        if (questionIndex != -1) {
                            pages[6].setItem(0, 1,
                                Platform.getText(PlayerState.questionTextIds[questionIndex] + 1),
                                (Image[]) null, 0);
                            pages[6].setSize(contentWidth, Platform.getHeight() >> 1);
                            nextScreen = 6;
                        } else {
                            askNextQuestion();
                        }
                    } else {
                        if (!DCLassoWonder.player.hasEntry(questionIndex)) {
                            pages[6].setItem(0, 1,
                                Platform.getText(PlayerState.questionTextIds[questionIndex] + 1),
                                (Image[]) null, 0);
                            pages[6].setSize(contentWidth, Platform.getHeight() >> 1);
                            nextScreen = 6;
                        } else {
                            askNextQuestion();
                        }
                    }
                } else if (screenId == 82) {
                    nextScreen = 97;
                }
                break;
            case 13:
                nextScreen = 74;
                break;
            case 14:
                if (screenId == 8) {
                    openItemMenu(0, true);
                }
                break;
            case 15:
                selectionChanged = true;
                if (screenId == 99) {
                    // Resuming from pause restores pauseScreenId; pause action 12 also requests
                    // sub-state 3, and 5 requests sub-state 17 with screenId set to 85 first.
                    if (DCLassoWonder.pauseAction == 12) {
                        nextSubState = 3;
                        nextScreen = pauseScreenId;
                    } else if (DCLassoWonder.pauseAction == 5) {
                        nextSubState = 17;
                        screenId = 85;
                        nextScreen = pauseScreenId;
                        playSoundEffect();
                    } else {
                        nextScreen = pauseScreenId;
                        if (pauseScreenId != 78 && pauseScreenId != 37
                            && pauseScreenId != 79 && pauseScreenId != 105) {
                            playSoundEffect();
                        }
                    }
                }
                break;
            case 20:
            {
                String prop;
                if (screenId == 70 && !(prop = Platform.getProperty(10)).equals("nolink")) {
                    DCLassoWonder.openLink(prop);
                }
                break;
            }
            // Command 30 on page 82 opens page 93; on any other page it falls through and is
            // handled like command 28.
            case 30:
                if (screenId == 82) {
                    nextScreen = 93;
                    break;
                }
            case 28:
                if (screenId == 3 || screenId == 4) {
                    questionCount = 0;
                    showSelectionResult();
                } else {
                    confirm = true;
                }
                break;
            case 29:
                setSubState(5);
                break;
            case 102:
                if (noticeAction == 5) {
                    setSubState(5);
                } else if (noticeAction == 6) {
                    DCLassoWonder.playMode = 0;
                    DCLassoWonder.registrationPending = false;
                    nextSubState = 6;
                } else if (noticeAction == 25) {
                    // If the news link cannot be opened, news is turned off so it is not offered
                    // again.
                    try {
                        DCLassoWonder.openLink(DCLassoWonder.newsLink);
                    } catch (Exception e) {
                        DCLassoWonder.newsEnabled = false;
                        DCLassoWonder.hasNews = false;
                    }
                }
                break;
            default:
                break;
            }

            if (confirm) {
                // Confirming the profile page: online, the name page follows unless a name is
                // already pending, which is applied at once; offline, the profile resets and the
                // avatar pass starts.
                if (screenId == 16) {
                    if (DCLassoWonder.onlineEnabled) {
                        if (DCLassoWonder.pendingName == null) {
                            nextScreen = 90;
                            return;
                        }
                        applyName(DCLassoWonder.pendingName);
                        DCLassoWonder.pendingName = null;
                        nextSubState = 18;
                        return;
                    }
                    DCLassoWonder.player.reset(true);
                    buildSlotPages();
                    nextScreen = SCREEN_CAM_AVATAR;
                    return;
                }
                // Confirming a slot page with changed slots goes online to page 19 for an active
                // world or page 20 otherwise; offline, sub-state 20 is requested. The avatar pass
                // follows in every other case.
                if (isSlotScreen(screenId)) {
                    if (DCLassoWonder.onlineEnabled && DCLassoWonder.player.slotsChanged()
                        && DCLassoWonder.world.isActive() && DCLassoWonder.playMode != 1) {
                        nextScreen = 19;
                        return;
                    }
                    if (DCLassoWonder.onlineEnabled && DCLassoWonder.player.slotsChanged()
                        && DCLassoWonder.playMode != 1) {
                        nextScreen = 20;
                        return;
                    }
                    if (DCLassoWonder.player.slotsChanged()) {
                        nextSubState = 20;
                    }
                    nextScreen = SCREEN_CAM_AVATAR;
                    return;
                }
            }
        }

        if (code != null && code[0] == 1) {
            if (screenId >= 11 && screenId <= 15)
            {
                int si = screenId - 11;
                // Locked items, past activeIndex, open the notice page 104, which returns here
                // afterwards.
                if (code[1] > DCLassoWonder.player.activeIndex())
                {
                    returnScreen = screenId;
                    nextScreen = 104;
                    return;
                }
                if (code[1] != DCLassoWonder.player.getSlot(si))
                {
                    DCLassoWonder.player.setSlot(si, code[1]);
                    // Moves the equipped marker from the old row to the chosen one, then resizes
                    // and reopens the page so the change shows.
                    int oldRow = slotIndexes[screenId - 11];
                    int newRow = pages[screenId].selection;
                    pages[screenId].setItemSprite(newRow, sprites[200]);
                    pages[screenId].setItemSprite(oldRow, null);
                    slotIndexes[screenId - 11] = newRow;
                    pages[screenId].setSelected(newRow);
                    pages[screenId].setSize(pages[screenId].width, pages[screenId].height);
                    pages[screenId].open();
                    return;
                }
            } else {
                switch (screenId) {
                case 16:
                    if (code[1] == 500) {
                        DCLassoWonder.player.variant = pages[16].getChoice(1);
                        return;
                    }
                    if (code[1] == 501) {
                        DCLassoWonder.player.kind = pages[16].getChoice(0);
                        return;
                    }
                    break;
                case 66:
                    if (code[1] == 503) {
                        setSubState(8);
                        selectedValues[0] = pages[66].getText(0);
                        return;
                    }
                    break;
                case 67:
                    if (code[1] == 89) {
                        nextScreen = code[1];
                        return;
                    }
                    if (code[1] == 505) {
                        setSubState(10);
                        return;
                    }
                    // Option rows carry their own index as action, which selects the matching
                    // option value.
                    setSubState(9);
                    selectedValues[0] = optionValues[code[1]];
                    return;
                case 68:
                    if (code[1] == 504) {
                        if (DCLassoWonder.registrationPending) {
                            savedScreen = screenId;
                            nextScreen = 101;
                            return;
                        }
                        buildChoicePage();
                        nextScreen = 67;
                        return;
                    }
                    if (DCLassoWonder.messagingEnabled && code[1] == 502) {
                        setMessage(Platform.format(Platform.getText(233), new String[]{DCLassoWonder.world.title}),
                            Platform.format(Platform.getText(259), new String[]{DCLassoWonder.world.title}));
                        nextScreen = 68;
                        nextSubState = 2;
                        return;
                    }
                    if (DCLassoWonder.extrasEnabled && code[1] == 507) {
                        nextScreen = 68;
                        nextSubState = 3;
                        return;
                    }
                    if (code[1] == 513) {
                        buildStatsPage();
                        nextScreen = 82;
                        return;
                    }
                    if (code[1] == 66) {
                        if (DCLassoWonder.registrationPending) {
                            savedScreen = screenId;
                            nextScreen = 101;
                            return;
                        }
                        nextScreen = code[1];
                        return;
                    }
                    nextScreen = code[1];
                    return;
                case 74:
                    if (code[1] == 506) {
                        setSubState(5);
                        return;
                    }
                    if (DCLassoWonder.extrasEnabled && code[1] == 507) {
                        nextScreen = 74;
                        nextSubState = 3;
                        return;
                    }
                    if (DCLassoWonder.messagingEnabled && code[1] == 502) {
                        setMessage(Platform.getText(31), Platform.getText(260));
                        nextScreen = 74;
                        nextSubState = 2;
                        selectionChanged = true;
                        return;
                    }
                    if (code[1] == 508) {
                        nextScreen = 74;
                        nextSubState = 1;
                        return;
                    }
                    if (code[1] == 518) {
                        nextSubState = 31;
                        return;
                    }
                    // An unregistered player who picks the map is sent on the intro tour instead.
                    if (code[1] == SCREEN_MAP && !DCLassoWonder.player.isRegistered()) {
                        nextScreen = SCREEN_CAM_TOUR;
                        return;
                    }
                    nextScreen = code[1];
                    return;
                case 75:
                    nextScreen = code[1];
                    return;
                case 77:
                    if (code[1] == 504 && pages[77].getText(0).length() > 0) {
                        setSubState(6);
                        enteredName = pages[77].getText(0);
                        return;
                    }
                    break;
                case 78:
                    if (code[1] == 102) {
                        Platform.setVolume(pages[78].getChoice(4));
                        Platform.storeVolume(pages[78].getChoice(4));
                        Platform.playSound(65553, 1);
                        return;
                    }
                    if (code[1] == 37) {
                        nextScreen = 37;
                        return;
                    }
                    GameScreen.applySettings();
                    return;
                case 79:
                case 97:
                    if (code[1] == 515) {
                        if (DCLassoWonder.getAccountState() == 2) {
                            nextScreen = 96;
                            return;
                        }
                        setSubState(16);
                        return;
                    }
                    nextScreen = code[1];
                    return;
                case 83:
                    if (code[1] == 509) {
                        selectedValues[0] = pages[83].getText(0);
                        selectedValues[1] = pages[83].getText(1);
                        nextSubState = 7;
                        DCLassoWonder.registrationPending = false;
                        promptRegistration = false;
                        return;
                    }
                    break;
                case 85:
                    if (code[1] == 511) {
                        requestRankings();
                        return;
                    }
                    if (code[1] == 516) {
                        nextScreen = 85;
                        nextSubState = 17;
                        return;
                    }
                    nextScreen = code[1];
                    return;
                case 89:
                    if (code[1] == 504 && pages[89].getText(0).length() > 0) {
                        setSubState(9);
                        selectedValues[0] = pages[89].getText(0);
                        return;
                    }
                    break;
                case 91:
                    if (code[1] == 512) {
                        setSubState(13);
                        selectedValues[0] = "" + pages[91].selection;
                        return;
                    }
                    break;
                case 93:
                    if (code[1] == 510) {
                        selectedValues[0] = pages[93].getText(0);
                        nextSubState = 11;
                        return;
                    }
                    break;
                case 96:
                    if (code[1] == 514) {
                        selectedValues[0] = DCLassoWonder.player.label;
                        selectedValues[1] = pages[96].getText(0);
                        nextSubState = 14;
                        return;
                    }
                    break;
                default:
                    // On any other page, a positive item action is the id of the page to open.
                    if (code[1] > 0) {
                        nextScreen = code[1];
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rankings need a registered player and an active world; otherwise the registration or
     * no-world page opens instead.
     */
    private void requestRankings() {
        if (!DCLassoWonder.player.isRegistered()) {
            nextScreen = 36;
        } else if (!DCLassoWonder.world.isActive()) {
            nextScreen = 40;
        } else {
            setSubState(12);
        }
    }

    /**
     * Accepts the status only if it holds a non-space character; blank or all-space input leaves
     * the page open.
     */
    private void submitStatus() {
        String status = pages[10].getText(0);
        if (!isNonBlank(status)) return;

        DCLassoWonder.player.group = status;
        String info = Platform
            .format(Platform.getText(151), new String[]{DCLassoWonder.player.getGroup()});
        pages[9].setItem(0, 1, info, (Image[]) null, 0);
        pages[9].setSize(contentWidth, Platform.getHeight() + 0 >> 1);
        nextScreen = 9;
        DCLassoWonder.profileChanged = true;
    }

    /**
     * Only the space character counts as blank, so an empty string gives false and a tab gives
     * true.
     */
    private static boolean isNonBlank(String s)
    {
        for (int i = 0; i < s.length(); ++i)
            if (s.charAt(i) != ' ')
                return true;
        return false;
    }

    /**
     * Starts the animated pan to a member: for page 8, member 1, first adding a default second
     * member when the world has fewer than 2; for the visit screen, the selected member. The
     * target sits a third of the screen to the side the member faces.
     */
    private void focusCamera() {
        int px = 0, py = 0;
        if (screenId == 8)
        {
            if (DCLassoWonder.world.memberCount < 2)
            {
                DCLassoWonder.world.setMemberCount(2);
                DCLassoWonder.world.getMember(1).kind = 0;
                DCLassoWonder.world.getMember(1).label = Platform.getText(175);
                DCLassoWonder.world.getMember(1).setSlot(0, 10);
                DCLassoWonder.world.getMember(1).setSlot(1, 0);
                DCLassoWonder.world.getMember(1).setSlot(2, 3);
                DCLassoWonder.world.getMember(1).setSlot(3, 4);
                DCLassoWonder.world.getMember(1).setSlot(4, 5);
                DCLassoWonder.world.commit();
            }
            px = DCLassoWonder.world.getMemberX(1);
            py = DCLassoWonder.world.getMemberY(1);
            memberFlipped = DCLassoWonder.world.isMemberFlipped(1);
        } else if (cursor == 11)
        {
            px = DCLassoWonder.world.getMemberX(selectedIndex);
            py = DCLassoWonder.world.getMemberY(selectedIndex);
            memberFlipped = DCLassoWonder.world.isMemberFlipped(selectedIndex);
        }
        int tx = px + Platform.getWidth() / 3;
        if (memberFlipped) tx = px - Platform.getWidth() / 3;
        int half = Platform.getHeight() >> 1;
        // Shift binds last: with player height 40 on a 320 px screen, ty is py minus (40 + 160) /
        // 2, that is py - 100.
        int ty = py - (DCLassoWonder.player.getHeight() + half >> 1);
        // The pass starts from the current view with its y raised to at least 0.
        setTargetView(GameScreen.fixedToInt(viewX), Math.max(GameScreen.fixedToInt(viewY), 0), tx, ty);
        animating = true;
        Platform.clearSoftKeys();
    }

    /**
     * Applies a screen: modes set up their camera pass and soft keys, and menu pages are opened
     * and scrolled. screenId changes first, so the map branch can redirect it to another page.
     */
    private void enterScreen(int i)
    {
        int prev = screenId;
        screenId = i;

        if (i == SCREEN_MAP) {
            // An active world's map counts one visit per instance, up to 5.
            if (DCLassoWonder.world.isActive() && !mapVisitCounted) {
                mapVisitCounted = true;
                if (DCLassoWonder.visitCount < 5) {
                    DCLassoWonder.visitCount++;
                }
            }

            if (DCLassoWonder.world.showWelcome) {
                DCLassoWonder.world.showWelcome = false;
                screenId = 21;
            } else if (DCLassoWonder.visitCount == 5
                && DCLassoWonder.getAccountState() == 0) {
                screenId = 102;
                DCLassoWonder.visitCount++;
            } else {
                itemMenus[cursor].open();
                Platform.clearSoftKeys();
                Platform.setSoftKey(0, 0);
                Platform.setSoftKey(13, 0);
            }
        } else if (i == SCREEN_CAM_TOUR)
        {
            Platform.clearSoftKeys();
            cameraWaypoint = 1;
            camTransTimer = 0;
            setTargetView(
                CAM_WAYPOINTS[0][0] * 24,
                CAM_WAYPOINTS[0][1] * 12,
                CAM_WAYPOINTS[cameraWaypoint][0] * 24,
                CAM_WAYPOINTS[cameraWaypoint][1] * 12);
        } else if (i == SCREEN_CAM_NEW_CAFE) {
            Platform.clearSoftKeys();
            int resId = DCLassoWonder.cafeOpened ? 264 : 263;
            pages[47] = createMenuPage(262, resId, new String[]{DCLassoWonder.world.name}, 2, 7);
            cameraWaypoint = 1;
            camTransTimer = 0;
            setTargetView(
                CAM_WAYPOINTS[0][0] * 24,
                CAM_WAYPOINTS[0][1] * 12,
                CAM_WAYPOINTS[cameraWaypoint][0] * 24,
                CAM_WAYPOINTS[cameraWaypoint][1] * 12);
        } else if (i == SCREEN_CAM_AVATAR)
        {
            Platform.clearSoftKeys();
            // Coming from the name page, the avatar pass holds for 4000 ms; from anywhere else its
            // timer is already full and it ends on arrival.
            if (prev == 90) {
                camTransTimer = 0;
            } else {
                camTransTimer = 4000;
            }
            setTargetView(GameScreen.fixedToInt(viewX),
                GameScreen.fixedToInt(viewY),
                DCLassoWonder.world.getMemberX(0), DCLassoWonder.world.getMemberY(0) - DCLassoWonder.player.getHeight());
        } else if (i == SCREEN_VISIT)
        {
            setTargetView(GameScreen.fixedToInt(viewX), GameScreen.fixedToInt(viewY),
                DCLassoWonder.world.getMemberX(selectedIndex), DCLassoWonder.world.getMemberY(selectedIndex));
            Platform.clearSoftKeys();
            Platform.setSoftKey(0, 0);
            Platform.setSoftKey(5, 0);
            updateSelectionLabel();
            cursor = 11;
            itemMenus[cursor].resetScroll();
        } else if (i != prev && (i == 78 || i == 37 || i == 79))
            Platform.stopMusic();
        // Page 8 outside an animation starts the focus pass first; the page opens when it ends.
        if (screenId == 8 && !animating) {
            focusCamera();
        } else if (screenId < SCREEN_TRANSITION) {
            if (!selectionChanged) {
                pages[screenId].resetScroll();
            } else if (screenId != 78 && currentSubState != 2)
            {
                selectionChanged = false;
            }
            pages[screenId].open();

            // The name and group pages, and any page with an input field, start with input active.
            if (i == 10 || i == 90) {
                pages[screenId].setInputActive(true);
            } else if (pages[screenId].hasInputField())
            {
                pages[screenId].setInputActive(true);
            }
        }
    }

    /**
     * Advances the pass, twice as fast during focus; with dt 30 a normal pass reaches 102 after 4
     * calls and a focus pass after 2. The view is put on the target on each call, so the progress
     * only times the pass.
     */
    private void advanceProgress(int dt) {
        if (animating) {
            animProgress += dt << 1;
        } else {
            animProgress += dt;
        }
        if (animProgress < 102) {
            viewX = targetX;
            viewY = targetY;
        } else {
            viewX = targetX;
            viewY = targetY;

            animProgress = 102;
        }
    }

    /**
     * Paints nothing while a screen change is pending. Menu pages are drawn on their background;
     * modes draw the map, with the title box outside camera passes and animations; the overlay or
     * the bonus sprite goes on top.
     */
    public final void paint(Graphics g) {
        if (nextScreen != -1) return;
        if (screenId <= SCREEN_TRANSITION
            && !animating) {
            if (!isSlotScreen(screenId) && screenId != 16) {
                if (screenId == 104)
                {
                    Menu.fillGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), 12285730, 10699793, 4);
                } else if (DCLassoWonder.repaintBackground)
                {
                    DCLassoWonder.repaintBackground = false;
                    paintMap(g, true);
                }
                paintPage(g);
            } else {
                paintSlotPage(g);
            }
        } else {
            paintMap(g, false);
            if ((screenId != SCREEN_CAM_TOUR && screenId != SCREEN_CAM_AVATAR
                && screenId != SCREEN_CAM_NEW_CAFE) && !animating) {
                paintOverlay(g);
            }
        }

        if (isOverlayShowing()) {
            GameScreen.drawFrameBorder(g, 0, 0, Platform.getWidth(), overlayMenu.titleHeight);
            overlayMenu.paint(g, 0, 0);
        } else if (DCLassoWonder.world.hasBonus(false)) {
            sprites[219].paint(g, sprites[219].getAnchorX(), sprites[219].getAnchorY());
        }
    }

    public final boolean isOverlayShowing() {
        return showOverlay && !isMenuScreen();
    }

    /**
     * Centres the page; the main page 74 is placed just under the logo, which is drawn centred 4
     * px from the top.
     */
    private void paintPage(Graphics g) {
        Menu menu = pages[screenId];
        int cx = menu.width;
        int cy = menu.height;
        int sx = Platform.getWidth() - cx >> 1;
        int sy = Platform.getHeight() - cy >> 1;

        if (screenId == 74)
        {
            g.drawImage(DCLassoWonder.logo, Platform.getWidth() >> 1, 4, 17);
            sy = DCLassoWonder.logo.getHeight() + 10 + 4;
        }
        paintFrame(g, sx, sy, cx, cy, 0);
        menu.paint(g, sx, sy);
    }

    /**
     * Draws a slot page above the soft key bar over the sidebar, with a tab sprite whose frame is
     * the slot group and arrows on both sides. The left arrow's hit box starts one arrow width to
     * the left of where it is drawn, and the right one starts where it is drawn.
     */
    private void paintSlotPage(Graphics g) {
        Menu menu = pages[screenId];
        int cx = menu.width;
        int cy = menu.height;
        int sx = Platform.getWidth() - cx >> 1;
        int sy = Platform.getHeight() - Platform.getSoftKeyBarHeight() - cy - 5;
        paintSidebar(g);
        if (screenId >= 11 && screenId <= 15)
        {
            int pg = screenId - 11;
            int tx = sx + cx + 0;
            sprites[199].setFrame(pg);
            sprites[199].paint(g, tx, sy - 3);
            tx = tx - sprites[199].getAnchorX();
            int ty = sy - 3 - sprites[199].getAnchorY();
            ty += (sprites[199].getHeight() >> 1);
            sprites[210].paint(g, tx, ty);
            hitBoxes[0] = tx - sprites[210].getWidth();
            hitBoxes[1] = ty - (sprites[210].getHeight() >> 1);
            tx = tx + sprites[199].getWidth();
            sprites[211].paint(g, tx, ty);
            hitBoxes[2] = tx;
            hitBoxes[3] = ty - (sprites[210].getHeight() >> 1);
        }
        paintFrame(g, sx, sy, cx, cy, 0);
        menu.paint(g, sx, sy);
    }

    /**
     * Draws the visible part of the map: tiles, then each placed object with its members and
     * marks, then, when shaded, the background image tiled over the whole screen.
     */
    public final void paintMap(Graphics g, boolean shaded) {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        int left = GameScreen.fixedToInt(viewX) - (screenW >> 1);
        int top = GameScreen.fixedToInt(viewY) - (screenH >> 1);
        // The camera is kept inside the world: a world 40 tiles wide is 960 px, so on a 240 px
        // screen camX stays between 0 and 720.
        int camX = Math.min(Math.max(left, 0), DCLassoWonder.world.width * 24 - screenW);
        int camY = Math.min(Math.max(top, 0), DCLassoWonder.world.height * 12 - screenH);
        DCLassoWonder.world.tileLayer.draw(g, 0, 0, screenW, screenH, camX, camY);
        int[][] objects = DCLassoWonder.world.objects;
        for (int i = 0; i < 110; i++) {
            int[] obj;
            if ((obj = objects[i])[0] != 0) {
                int spriteId = SpriteMap.getSpriteIndex(obj[0]);
                AnimSprite sprite;
                if ((sprite = sprites[spriteId]) != null) {
                    int sy = obj[2] - camY;
                    int sx;
                    // Objects whose sprite box lies fully off screen are skipped.
                    if ((sx = obj[1] - camX) - sprite.getAnchorX() < screenW && sy - sprite.getAnchorY() < screenH
                            && sx - sprite.getAnchorX() > -sprite.getWidth()
                            && sy - sprite.getAnchorY() > -sprite.getHeight()) {
                        sprite.paint(g, sx, sy);
                    }
                    switch (obj[0]) {
                    case 1:
                    case 2:
                    case 3:
                    case 45:
                    case 46:
                    case 47:
                        for (int m = 0; m < DCLassoWonder.world.memberCount; m++) {
                            PlayerState member;
                            // Members are drawn at the object they are marked on; those on objects
                            // 45 to 47 get the third argument true, and the selected member on the
                            // visit screen is highlighted.
                            if ((member = DCLassoWonder.world.getMember(m)).marker == i) {
                                member.draw(g, sx, sy, obj[0] == 45 || obj[0] == 46 || obj[0] == 47,
                                        screenId == SCREEN_VISIT && m == selectedIndex, false);
                            }
                        }
                        break;
                    case 18:
                    case 19:
                    case 20:
                    {
                        // The mark positions come from the object sprite's frame data: two points,
                        // five shorts apart, starting two shorts into the current frame.
                        short[] frames = sprite.getFrameData();
                        int offset = sprite.getFrameOffset();
                        offset += 2;
                        int flagIndex = i << 1;
                        for (int k = 0; k < 2; k++) {
                            if (m_tileFlags[flagIndex] != 0) {
                                AnimSprite mark = sprites[204];
                                switch (m_tileFlags[flagIndex]) {
                                case 1:
                                    mark = sprites[202];
                                    break;
                                case 2:
                                    mark = sprites[203];
                                    break;
                                default:
                                    break;
                                }
                                int my = sy + frames[offset + 1];
                                int mx;
                                if ((mx = sx + frames[offset]) - mark.getAnchorX() < screenW
                                        && my - mark.getAnchorY() < screenH
                                        && mx - mark.getAnchorX() > -mark.getWidth()
                                        && my - mark.getAnchorY() > -mark.getHeight()) {
                                    mark.paint(g, mx, my);
                                }
                            }
                            flagIndex++;
                            offset += 5;
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
        if (shaded) {
            for (int x = 0; x < Platform.getWidth(); x += backgroundImage.getWidth()) {
                for (int y = 0; y < Platform.getHeight(); y += backgroundImage.getHeight()) {
                    g.drawImage(backgroundImage, x, y, 20);
                }
            }
        }
    }

    /**
     * Draws the slot page background: a gradient, two orange bands around the player's feet line,
     * and, for slot pages and the profile page, the player on a stand a fifth of the way across.
     */
    private void paintSidebar(Graphics g) {
        boolean slot = screenId >= 11 && screenId <= 15;
        int midx = Platform.getWidth() / 5 - sidebarOffset;
        // Shift binds last: with a 320 px screen, a 20 px bar and player height 40, cy is (300 +
        // 80) / 4 = 95.
        int cy = Platform.getHeight() - Platform.getSoftKeyBarHeight() + (DCLassoWonder.player.getHeight() << 1) >> 2;

        int bandY = cy - barSize - 5;
        if (sidebarOffset > 0 && sidebarDrawn)
        {
            paintDialog(g);
            sidebarDrawn = false;
        }

        if (sidebarOffset <= 0 && !sidebarDrawn)
        {
            sidebarDrawn = true;
        }

        Menu.fillGradient(g, 0, 0, Platform.getWidth(),
            Platform.getHeight() - (sidebarOffset << 1), 12285730,
            10699793, 4);
        g.setColor(196, 119, 35);
        g.fillRect(0, cy - barSize, Platform.getWidth(), 3);

        g.fillRect(0, bandY, Platform.getWidth(), barSize - 5);
        if (slot || screenId == 16) {
            sprites[3].paint(g, midx, cy);
            DCLassoWonder.player.draw(g, midx, cy, false, false, true);
        }
    }

    private static void paintFrame(Graphics g, int sx, int sy, int cx, int cy, int tick) {
        Menu.fillGradient(g, sx, sy, cx, cy, 10397814,
            12632627, 4);
        GameScreen.drawFrameBorder(g, sx, sy, cx, cy);
    }

    /**
     * Draws the map's title box 25 px above the bottom edge with its arrows; the visit screen gets
     * only the left and right arrows.
     */
    private void paintOverlay(Graphics g) {
        DCLassoWonder.prepareOverlay();
        int width = itemMenus[cursor].width;
        int height = itemMenus[cursor].titleHeight;
        int left = Platform.getWidth() - width >> 1;
        int up = Platform.getHeight() - 25 - height;

        GameScreen.drawFrameBorder(g, left, up, width, itemMenus[cursor].titleHeight);

        itemMenus[cursor].paint(g, left, up);

        sprites[210].paint(g, left - 2, up + (height >> 1));
        sprites[211].paint(g, left + width + 2, up + (height >> 1));
        if (screenId != SCREEN_VISIT) {
            sprites[209].paint(g, left + (width >> 1), up - 2);
            sprites[208].paint(g, left + (width >> 1), up + height + 2);
        }
        if (screenId == SCREEN_VISIT) return;
        sprites[209].paint(g, left + (width >> 1), up - 2);
        sprites[208].paint(g, left + (width >> 1), up + height + 2);
    }

    /**
     * Frees requested sprites and the cached images; optional sprites stay. The next run of the
     * loading steps reloads the null images and builds sprites again.
     */
    public final void releaseResources() {
        for (int i = 0; i < sprites.length; i++)
        {
            if (m_spriteStates[i] == 2 && sprites[i] != null)
            {
                sprites[i] = null;
                m_spriteStates[i] = 0;
            }
        }

        backgroundImage = null;
        tilesetImage = null;
        helpImage = null;
    }

    public final boolean isMenuScreen() {
        return screenId < SCREEN_TRANSITION;
    }

    /**
     * Once per day for a registered player, shows page 65 with a text chosen from the days since
     * the last visit; the first call only records today. Updating lastDay keeps the page to one
     * showing per day.
     */
    private void checkAbsence() {
        if (DCLassoWonder.player.isRegistered()) {
            if (DCLassoWonder.player.lastDay == 0) {
                DCLassoWonder.player.lastDay = currentDay();
            }
            int textId;
            if (DCLassoWonder.player.lastDay != currentDay()
                    && (textId = GameScreen.getAbsenceTextId(currentDay() - DCLassoWonder.player.lastDay)) != -1) {
                String info = Platform.format(Platform.getText(266),
                    new String[]{Platform.getText(textId)});
                pages[65].setItem(0, 1, info, (Image[]) null, 0);
                pages[65].setSize(contentWidth, contentHeight);
                nextScreen = 65;
                DCLassoWonder.player.lastDay = currentDay();
            }
        }
    }

    /**
     * Plays one of three sounds chosen by a random remainder; a remainder with no case keeps the
     * first id.
     */
    public static void playSoundEffect() {
        int id = 65550;
        int idx = GameScreen.nextRandom();
        idx %= 3;
        switch (idx) {
            case 0:
                id = 65550;
                break;
            case 1:
                id = 65551;
                break;
            case 2:
                id = 65552;
                break;
        }
        Platform.playSound(id, -1);
        Platform.updateSound();
    }

    /**
     * Whole days since the Unix epoch in UTC: 86400000 ms gives day 1.
     */
    private static int currentDay() {
        return (int) (System.currentTimeMillis() / (1000L * 60L * 60L * 24L));
    }

    /**
     * Builds the list page 91: index maps the strings 0 to n - 1 to keys into data, and each
     * entry's tl value becomes a row with action 512, which returns the row's selection.
     */
    public final void buildListPage(Hashtable data, Hashtable index) {
        int num = index.size();
        pages[91] = new Menu();
        pages[91].init(0, num, 0);
        pages[91].setTitle(Platform.getText(247), (Image) null, 1);
        for (int i = 0; i < num; ++i)
        {
            Hashtable ts = (Hashtable) data.get(index.get("" + i));
            pages[91].setItem(i, 0, (String) ts.get("tl"), (Image[]) null, 512);
        }
        pages[91].setCommand(0, 0);
        pages[91].setCommand(5, 1);
        pages[91].setSize(contentWidth, contentHeight);
    }

    /**
     * Builds the table page 92 from the entry for id: row 0 of td is the header and locates the
     * rank column; each later row is joined into one line.
     */
    public final void buildTablePage(Hashtable ht, String id) {
        boolean gapAllowed = true;
        Hashtable ts = (Hashtable) ht.get(id);
        String[][] wt = (String[][]) ts.get("td");
        pages[92] = new Menu();
        pages[92].init(1, wt.length + 1, 0);
        pages[92].setTitle((String) ts.get("tl"), (Image) null, 1);

        int rankLoc = -1;
        for (int i = 0; i < wt[0].length; ++i)
        {
            if (wt[0][i].equals("rank"))
            {
                rankLoc = i;
                break;
            }
        }
        String wts = "";

        int prevRank = 1, rank;
        int cnt = 0;
        for (int i = 1; i < wt.length; ++i)
        {
            wts = "";
            // Parts are joined with a period after the rank, a colon after the second-to-last
            // column and a space after others: a row of 3, A and 120 with the rank first gives 3.
            // A: 120.
            for (int j = 0; j < wt[i].length; ++j)
            {
                if (j == rankLoc)
                    wts = wts + wt[i][j] + ". ";
                else if (j == wt[i].length - 2)
                    wts = wts + wt[i][j] + ": ";
                else if (j == wt[i].length - 1)
                    wts = wts + wt[i][j];
                else
                    wts = wts + wt[i][j] + " ";
            }
            // At the first jump of more than one rank, a single ellipsis row is inserted; prevRank
            // starts at 1, so ranks 1, 2 and 7 get the ellipsis before 7. The extra row in the
            // page's size leaves room for it.
            if (rankLoc > -1 && gapAllowed)
            {
                if ((rank = Integer.parseInt(wt[i][rankLoc])) > prevRank + 1) {
                    pages[92].setItem(cnt++, 1,
                        "...", (Image[]) null, 0);
                    gapAllowed = false;
                }
                prevRank = rank;
            }
            pages[92].setItem(cnt++, 1, wts, (Image[]) null, 0);
        }

        pages[92].setCommand(5, 1);
        pages[92].setSize(contentWidth, contentHeight);
    }

    /**
     * Builds the stats page 82 from the player's label, account id, totals and days played. The
     * last row and left command follow the account state: 0 offers command 30 to page 93, 1 or 2
     * offer command 12 to page 97, and 3 has no command.
     */
    public final void buildStatsPage() {
        pages[82] = new Menu();
        pages[82].init(1, 5, 0);
        pages[82].setTitle(Platform.getText(285),
            (Image) null, 1);

        String info = Platform.format(Platform.getText(287),
            new String[]{DCLassoWonder.player.label});
        pages[82].setItem(0, 1, info, (Image[]) null, 0);
        // An account id shorter than 4 characters is replaced by a fixed text.
        if (DCLassoWonder.getAccountId().length() >= 4) {
            info = Platform.format(Platform.getText(288),
                new String[]{"" + DCLassoWonder.getAccountId()});
        } else {
            info = Platform.format(Platform.getText(288),
                new String[]{Platform.getText(302)});
        }
        pages[82].setItem(1, 1, info, (Image[]) null, 0);
        info = Platform.format(Platform.getText(289),
            new String[]{"" + DCLassoWonder.player.getTotal()});
        pages[82].setItem(2, 1, info, (Image[]) null, 0);
        info = Platform.format(Platform.getText(290),
            new String[]{"" + DCLassoWonder.player.getDaysPlayed()});
        pages[82].setItem(3, 1, info, (Image[]) null, 0);

        switch (DCLassoWonder.getAccountState()) {
            case 0:
                pages[82].setItem(4, 1, "\\n" + Platform.getText(291), (Image[]) null, 0);
                pages[82].setCommand(30, 0);
                break;
            case 1:
            case 2:
                pages[82].setItem(4, 1, "\\n" + Platform.getText(292), (Image[]) null, 0);
                pages[82].setCommand(12, 0);
                break;
            case 3:
                pages[82].setItem(4, 1, "\\n" + Platform.getText(293), (Image[]) null, 0);
                break;
            default:
                break;
        }

        pages[82].setCommand(5, 1);
        pages[82].setSize(contentWidth, contentHeight);
    }

    /**
     * Re-enters the current screen so it is set up again with current data.
     */
    public final void refresh() {
        if (screenId != -1) {
            enterScreen(screenId);
        }
    }

    /**
     * Resets the player's profile, names it, rebuilds the slot pages for the reset profile and
     * starts the avatar pass.
     */
    private void applyName(String newName) {
        DCLassoWonder.player.reset(true);
        DCLassoWonder.player.label = newName;
        buildSlotPages();
        nextScreen = SCREEN_CAM_AVATAR;
    }

    /**
     * Pauses by remembering the current screen and opening page 99; does nothing on no screen, on
     * the pause page, or with the pause page already pending.
     */
    public final void pauseScreen() {
        if (screenId != 99 && screenId != -1 && nextScreen != 99) {
            animating = false;
            pauseScreenId = screenId;
            nextScreen = 99;
        }
    }

    /**
     * Draws the shaded map with an empty content frame centred on it.
     */
    private void paintDialog(Graphics g) {
        paintMap(g, true);
        int mx = Platform.getWidth() - contentWidth >> 1;
        int my = Platform.getHeight() - contentHeight >> 1;

        Menu.fillGradient(g, mx, my, contentWidth, contentHeight,
            10397814,
            12632627, 4);
        GameScreen.drawFrameBorder(g, mx, my, contentWidth, contentHeight);
    }

    /**
     * While registration is pending, any sub-state but 5 is held back: the current screen is saved
     * and page 101 opens, whose back command returns to it.
     */
    private void setSubState(int subScreen) {
        if (DCLassoWonder.registrationPending && subScreen != 5) {
            savedScreen = screenId;
            nextScreen = 101;
        } else {
            nextSubState = subScreen;
        }
    }

    /**
     * Clears the pages and title boxes; itemMenus stays null until the last loading step builds it
     * again.
     */
    public final void reset() {
        m_cursorLabels = null;
        itemMenus = null;
        pages = new Menu[108];
    }

    /**
     * Moves the selection back to member 0 when the member count shrinks below it.
     */
    public final void validateSelection(int count)
    {
        if (selectedIndex >= count) selectedIndex = 0;
    }

    private static void setMessage(String subject, String body) {
        MessageData.setSubject(subject);
        MessageData.setBody(body);
    }
}
