/*
 * Builds and runs a small paged menu over the entries of a "!.!"-separated list read from platform
 * property 5. The items array holds one page item per selectable slot, then a back slot and a link
 * slot. runStage must run stages 0, 1, 2, 3 and 6 in that order, because each stage reads what the
 * earlier ones set up. focusItem picks the first built item. After that, handleKey and
 * handlePointer move current between pages and raise flags. update consumes those flags on the
 * next frame: it opens the chosen entry as a URL, switches to the link slot, or returns 2 to ask
 * the caller to leave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkMenu {
    /**
     * Number of true entries in selectable. items holds the pages at 0 to pageCount - 1, the back
     * item at backSlot = pageCount and the link item at linkSlot = pageCount + 1.
     */
    private static int        pageCount;
    private static int        backSlot;
    private static int        linkSlot;
    private static String     lastUrl;
    private static Sprite     leftArrow;
    private static Sprite     rightArrow;
    private static int        maxItemHeight;
    /**
     * Page slots that stage 3 leaves null are stepped over by every navigation loop; stage 6 fills
     * the back and link slots.
     */
    private static Menu[]           items;
    /**
     * Index into items of the item on screen; update treats -1 as a request to restart at slot 0.
     */
    private static int              current;
    /**
     * Set by handleKey and cleared by update when it acts on them, so a key press takes effect on
     * the next frame rather than inside the input call.
     */
    private static boolean          exitRequested;
    private static boolean          actionRequested;
    /**
     * Page that the back command returns to when it is used on the link slot.
     */
    private static int              savedIndex;
    private static int              linkCount;
    /**
     * Maps each page number to its position in selectable and pageTextIds; filled in stage 2.
     */
    private static int[]            selectableIndexes;
    private static final boolean[]  selectable = {
        false, true, true, true, true, false, false, false,
        false, false, false, false, false, false, false
    };
    /**
     * Only the entries at positions where selectable is true are read, through selectableIndexes,
     * as the text ids of the page items.
     */
    private static final int[]      pageTextIds;

    static {
        pageTextIds = new int[] {
            -1, 371, 373, 372, 378, -2, -1, -1,
            -1, -1, -1, -1, -2, -1, -1
        };
    }

    /**
     * Counts the true entries of selectable; with the table above this gives 4.
     */
    private static final int countSelectable() {
        int count = 0;
        for (int i = 0; i < selectable.length; i++) {
            if (selectable[i]) count++;
        }
        return count;
    }

    /**
     * Each call runs one setup stage, and stage numbers not listed do nothing. Stage 1 must come
     * before stages 3 and 6, because buildItem narrows items by the arrow width only once
     * leftArrow exists. Stage 2 must come before stage 3, which reads selectableIndexes.
     */
    public static void runStage(int stage) {
        switch (stage) {
        case 0:
            pageCount = countSelectable();
            backSlot = pageCount;
            linkSlot = pageCount + 1;
            // Two slots past the pages hold the back and link items.
            items = new Menu[pageCount + 2];
            linkCount = 0;
            Platform.getHeight();
            break;

        case 1:
            leftArrow = new Sprite(
                Sprite.loadImage(458764), false);
            rightArrow = new Sprite(
                Sprite.loadImage(458762), false);
            break;

        case 2: {
            selectableIndexes = new int[pageCount];
            int idx = 0;
            for (int i = 0; i < selectable.length; i++) {
                if (selectable[i])
                    selectableIndexes[idx++] = i;
            }
            break;
        }

        case 3: {
            for (int i = 0; i < pageCount; i++) {
                // parseLink answers "none" only when property 5 is absent, whatever the index. So
                // this loop builds either every page item or none, and linkCount ends as pageCount
                // or 0. An empty entry ("nolink") still gets a page.
                String url = parseLink(i);
                if (!url.equals("none")) {
                    linkCount++;
                    // 20 becomes the item's action command id and 5 its back command id; handleKey
                    // matches both values.
                    items[i] = buildItem(
                        pageTextIds[
                            selectableIndexes[i]],
                        20, 5);
                }
            }
            break;
        }

        case 6: {
            // The link item gets back id 5 but action id 0, so it carries only a back command.
            items[backSlot] = buildItem(374, 20, 5);
            items[linkSlot] = buildItem(375, 0, 5);
            // The tallest item height, which paint and handlePointer use to decide placement.
            maxItemHeight = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null
                        && maxItemHeight < items[i].height) {
                    maxItemHeight =
                        items[i].height;
                }
            }
            break;
        }
        }
    }

    /**
     * When DCLassoWonder.pendingStage is 12, the stage is cleared and current is kept as it was.
     * menuScreen.nextScreen then becomes 68 if savedScreen is 68, and 74 otherwise. In any other
     * case current moves to the first built item.
     */
    public static void focusItem() {
        if (DCLassoWonder.pendingStage == 12) {
            DCLassoWonder.pendingStage = -1;
            if (DCLassoWonder.menuScreen
                    .savedScreen == 68) {
                DCLassoWonder.menuScreen
                    .nextScreen = 68;
            } else {
                DCLassoWonder.menuScreen
                    .nextScreen = 74;
            }
        } else {
            current = 0;
            // Stops at backSlot at the latest, because stage 6 fills that slot.
            while (items[current] == null) {
                current++;
            }
        }
        items[current].open();
    }

    public static int update(int dt) {
        if (current == -1) {
            current = 0;
            items[current].open();
        }
        // Arrows animate only when pages exist, the same condition under which paint draws them.
        if (linkCount > 0) {
            leftArrow.update(dt);
            rightArrow.update(dt);
        }
        items[current].update(dt);

        if (exitRequested) {
            exitRequested = false;
            return 2;
        }
        // An empty entry switches to the link slot and keeps the page in savedIndex, so the back
        // command can return to it. Any other entry is opened as a URL.
        if (actionRequested) {
            actionRequested = false;
            String url =
                parseLink(current);
            if (url.equals("nolink")) {
                savedIndex = current;
                current = linkSlot;
                Platform.clearSoftKeys();
                items[current].open();
            } else {
                openUrl(url);
            }
        }
        return 0;
    }

    /**
     * Centres the current item horizontally and places it 28 pixels down. If the tallest item
     * would then reach the soft key bar, the item is lifted so that a content-height box ends 2
     * pixels above the bar. Example: h = 160, bar height 20, maxItemHeight 120; 28 + 120 = 148 >
     * 140, so y = 160 - 20 - contentHeight - 2.
     */
    public static void paint(Graphics g) {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        int x = (w - items[current].width) / 2;
        int y = 28;
        if (y + maxItemHeight
                > h - Platform.getSoftKeyBarHeight()) {
            y = h - Platform.getSoftKeyBarHeight()
                    - MenuScreen.contentHeight - 2;
        }
        int itemH = items[current].height;

        // The fill goes first, then the border, then the item's own content on top.
        g.setColor(0xB2B74E);
        g.fillRect(x, y,
            items[current].width, itemH);
        GameScreen.drawFrameBorder(g, x, y,
            items[current].width, itemH);
        items[current].paint(g, x, y);

        // Arrows appear on pages and the back slot only when at least one link exists. itemX
        // equals x, so the arrows hug the item's left and right edges.
        if (current != linkSlot && linkCount > 0) {
            int arrowY = y
                + (items[current].height >> 1);
            int itemX = (w
                    - items[current].width) >> 1;
            leftArrow.paint(g,
                itemX - leftArrow.getWidth(), arrowY);
            rightArrow.paint(g,
                itemX + items[current].width,
                arrowY);
        }
    }

    /**
     * For eventType 0, the game action of keyCode is compared with Canvas.KEY_NUM constants. NUM6
     * and NUM4 step forward and back, NUM8 and NUM2 are passed to the item, and NUM5 raises the
     * action. Event type 3 carries the command ids, and type 1 is passed to the item.
     */
    public static void handleKey(int keyCode,
            int eventType) {
        if (eventType == 0) {
            int ga = Platform.getGameAction(keyCode);
            if (current != linkSlot) {
                if (ga == Canvas.KEY_NUM6) {
                    do {
                        current++;
                        // Wrapping after backSlot rather than linkSlot keeps key navigation off
                        // the link slot; stepping forward from backSlot lands on 0.
                        if (current > backSlot) {
                            current = 0;
                        }
                    } while (items[current] == null);
                    items[current].open();
                } else if (ga == Canvas.KEY_NUM4) {
                    do {
                        current--;
                        if (current < 0) {
                            current = backSlot;
                        }
                    } while (items[current] == null);
                    items[current].open();
                }
            }
            if (ga == Canvas.KEY_NUM8 || ga == Canvas.KEY_NUM2) {
                items[current]
                    .handleKey(keyCode, eventType);
            }
            // On the link slot, NUM5 falls through and does nothing.
            if (ga == Canvas.KEY_NUM5) {
                if (current != linkSlot) {
                    actionRequested = true;
                    return;
                }
            }
        } else {
            // 20 and 5 are the action and back command ids set by buildItem. This action is raised
            // on any slot, the link slot included.
            if (eventType == 3 && keyCode == 20) {
                actionRequested = true;
                return;
            }
            // Back exits from the pages and the back slot; on the link slot it returns to the page
            // saved in savedIndex.
            if (eventType == 3 && keyCode == 5) {
                if (current != linkSlot) {
                    exitRequested = true;
                    return;
                }
                current = savedIndex;
                items[current].open();
                return;
            }
            if (eventType == 1) {
                items[current]
                    .handleKey(keyCode, eventType);
            }
        }
    }

    // Returns the index-th entry of property 5, whose entries are
    // separated by "!.!"; "none" if the property is missing and
    // "nolink" if the entry is empty.
    private static String parseLink(int index) {
        // Scans the property once, counting separators and keeping characters while the count
        // equals index; a "!" not followed by ".!" stays as text. Example: "a!.!!.!c" gives "a"
        // for index 0, "nolink" for 1 and "c" for 2. Any index past the last separator also gives
        // "nolink".
        int count = 0;
        String url = "";
        String prop =
            Platform.getProperty(5);
        if (Platform.getProperty(5) != null) {
            for (int i = 0;
                 i < prop.length(); i++) {
                boolean append = true;
                String ch = "" + prop.charAt(i);
                if (ch.equals("" + "!.!"
                        .charAt(0))) {
                    String seq = ch;
                    // Collects up to three characters starting at i; near the end of the string
                    // fewer are collected, so the sequence cannot match.
                    for (int j = 1;
                         j < "!.!".length()
                         && i + j < prop.length();
                         j++) {
                        seq += prop.charAt(
                            i + j);
                    }
                    if (seq.equals("!.!")) {
                        count++;
                        // Skips the rest of the separator; the loop's own i++ then moves past its
                        // last character.
                        i += "!.!".length() - 1;
                        append = false;
                    }
                }
                if (count == index && append) {
                    url += ch;
                }
            }
            if (url.equals("")) {
                url = "nolink";
            }
        } else {
            url = "none";
        }
        return url;
    }

    /**
     * Builds one item showing text textId, titled with text 28 and sized to the content area.
     * Width example: screen 176 and arrows 12 wide give available = 152. With contentWidth 160 the
     * item is then 152 wide, so both arrows fit beside it.
     */
    private static Menu buildItem(int textId,
            int actionId, int backId) {
        Menu m = new Menu();
        m.init(1, 2, 1);

        int textW = 0 + MenuScreen.contentWidth;
        if (leftArrow != null) {
            int available =
                Platform.getWidth()
                - leftArrow.getWidth() * 2;
            if (available < MenuScreen.contentWidth) {
                textW = available;
            }
        }
        m.setItem(1, 1,
            Platform.getText(textId),
            (Image[]) null, 0);
        m.setTitle(
            Platform.getText(28),
            (Image) null, 1);
        m.setSize(textW,
            MenuScreen.contentHeight);
        m.setCommandHandler(
            MenuScreen.commandListener);
        // A zero id adds no option; the link slot item is built with actionId 0.
        if (backId != 0) {
            m.setCommand(backId, 1);
        }
        if (actionId != 0) {
            m.setCommand(actionId, 0);
        }
        return m;
    }

    private static void openUrl(String baseUrl) {
        // The parameters are joined with "&" only; no "?" is added. lastUrl keeps the full URL.
        lastUrl = baseUrl
            + "&aid=" + "YOUR_APP_ID"
            + "&car=" + Platform.getProperty(2)
            + "&lng=" + Platform.getLanguage();

        try {
            // Session.destroyApp(false) only sets quitting, after which run() stops queuing frames
            // and calls onState(3) and notifyDestroyed when a frame ends. If either call throws,
            // the exception is dropped and the menu carries on.
            Session.getInstance().platformRequest(lastUrl);
            Session.getInstance().destroyApp(false);
        } catch (Exception e) {
        }
    }

    public static void handlePointer(int x, int y,
            int eventType) {
        // A press on an arrow moves current the same way NUM4 and NUM6 do.
        if (eventType == 0) {
            int arrowW = leftArrow.getWidth();
            int arrowH = leftArrow.getHeight();
            int h = Platform.getHeight();
            int startY = 28;
            if (startY + maxItemHeight
                    > h - Platform.getSoftKeyBarHeight()) {
                startY = h
                    - Platform.getSoftKeyBarHeight()
                    - MenuScreen.contentHeight - 2;
            }
            int itemX = (Platform.getWidth()
                    - items[current].width) >> 1;
            int centerY = startY
                + (items[current].height >> 1);
            // Arrows are hit only where paint draws them (off the link slot, with a link). Hit-tests
            // start from paint's top (28 or footer-adjusted), then test the band from the item's mid
            // height down one arrow height.
            if (current != linkSlot && linkCount > 0
                    && y >= centerY
                    && y <= centerY + arrowH) {
                if (x >= itemX - arrowW
                        && x <= itemX) {
                    do {
                        current--;
                        if (current < 0)
                            current = backSlot;
                    } while (items[current] == null);
                    items[current].open();
                }
                int rightX = itemX
                    + items[current].width;
                if (x >= rightX
                        && x <= rightX + arrowW) {
                    do {
                        current++;
                        if (current > backSlot)
                            current = 0;
                    } while (items[current] == null);
                    items[current].open();
                }
            }
        }
        // Every pointer event is then passed to the item that is now current, including a press
        // that just changed page.
        items[current].onPointer(x, y, eventType);
    }
}
