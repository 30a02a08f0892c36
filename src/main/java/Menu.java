/*
 * Lays out and draws a scrollable, titled box of rows, and turns key and pointer input into focus
 * moves, text entry, value changes and replies. Setters fill the rows array and mark the layout
 * dirty. layout() then wraps text, gives each row its y and height, centres or tops the content,
 * and clamps scroll and focus; every input and paint entry calls it first. Input methods change
 * the focused row and store a two-int reply: update() hands it out once, and the command handler
 * also receives it at once. paint() records its origin so that later taps can be mapped back to
 * rows.
 */
import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;

/**
 * A titled box of rows: list items, static text and images, text fields, choices, selectors and
 * multi-column rows. Rows are addressed by index; rows never set or cleared take no space and
 * cannot take focus.
 *
 * The host drives it with handleKey(code, type) and onPointer(x, y, type) for input, update(dt)
 * once a frame (it returns each reply once: {0, command} for a soft-key command, {1, action} for
 * a row that was activated or changed), and paint(g, x, y) after drawing the box background.
 */
public class Menu {
    /**
     * Outer size of the box in pixels, title included; pack() can lower height.
     */
    public int width;
    public int height;
    /**
     * Height of the title band, or 0 without a title; layout() sets it.
     */
    public int titleHeight;
    /**
     * Index of the focused row. When it points at an empty, static or column row, layout() moves
     * it to the first focusable row.
     */
    public int selection;
    /**
     * Number of row slots; init and put keep it equal to the rows array length.
     */
    public int itemCount;

    /**
     * PAD is the padding around the title and the content and beside icons; GAP is the space
     * between stacked rows.
     */
    private static final int PAD = 4;
    private static final int GAP = 2;
    /**
     * Row kinds. setItem and addSpriteItem map kind 0 to ITEM and any other kind to STATIC.
     */
    private static final int ITEM = 1;
    private static final int STATIC = 2;
    private static final int FIELD = 3;
    private static final int CHOICE = 4;
    private static final int SELECTOR = 5;
    private static final int COLUMNS = 6;
    /**
     * Colours as 0xRRGGBB: normal text, dimmed text for state 1, the focused-row fill, and the
     * outline and scroll arrows.
     */
    private static final int TEXT_COLOR = 0x3c2814;
    private static final int DIM_COLOR = 0x8c7a5a;
    private static final int FOCUS_COLOR = 0xfff0c8;
    private static final int EDGE_COLOR = 0xc47723;
    // Multi-tap letters of the phone keys 0..9 for text fields of type 0 and 1; a key pressed
    // again within TAP_TIME ms replaces the last letter with the next one on that key.
    private static final String[] KEYS = {" 0", ".,?!-'1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private static final int TAP_TIME = 1000;

    /**
     * One row of any kind. Only the fields its kind uses are set; measure fills lines, labelLines
     * and h during layout.
     */
    private static final class Row {
        int type;
        String text;
        Image[] icons;
        Sprite sprite;
        int action;
        int state;
        String label;
        String[] options;
        int value;
        int steps;
        int fieldType;
        int maxSize;
        int[] widths;
        int[] aligns;
        String[] texts;
        String[] lines;
        String[] labelLines;
        /**
         * Top of the row within the content, before offsetY and scrollY are applied, and its
         * measured height.
         */
        int y;
        int h;
    }

    /**
     * Row slots by index; layout and paint skip null slots.
     */
    private Row[] rows = new Row[0];
    private int align;
    private String title;
    private String[] titleLines = new String[0];
    /**
     * Commands this menu puts on the soft keys when opened, or -1 for none.
     */
    private int leftCommand = -1;
    private int rightCommand = -1;
    private CommandHandler handler;
    /**
     * Pending {kind, id} reply. A newer reply overwrites one that update() has not yet returned.
     */
    private int[] reply;
    /**
     * Set by every change that can affect sizes; layout() does nothing while it is false.
     */
    private boolean dirty;
    /**
     * Sum of row heights plus the gaps between them, without a trailing gap.
     */
    private int contentHeight;
    /**
     * Top margin that centres short content when align has VCENTER.
     */
    private int offsetY;
    /**
     * Pixels of content scrolled past, kept between 0 and maxScroll().
     */
    private int scrollY;
    /**
     * Where the last paint put the box, used to turn tap coordinates into menu coordinates.
     */
    private int originX;
    private int originY;
    /**
     * Last pointer y of a press or drag; each drag scrolls by the difference from it.
     */
    private int dragY;
    /**
     * Multi-tap state: the digit last typed (-1 for none), the index of the letter it produced on
     * its key, and the ms since then, advanced by update(dt).
     */
    private int tapKey = -1;
    private int tapIndex;
    private int tapTime;

    public Menu() {}

    /** Vertical gradient from top to bottom colour in bands of band px; restores the colour. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int band) {
        // Nothing is drawn for an empty or negative height.
        if (h <= 0) return;
        int color = g.getColor();
        // The band count rounds up, and the last band is cut to what is left; for example, h 10
        // and band 4 give bands of 4, 4 and 2 px.
        int steps = (h + band - 1) / band;
        for (int i = 0; i < steps; i++) {
            int r = mix(top >> 16 & 255, bottom >> 16 & 255, i, steps);
            int gr = mix(top >> 8 & 255, bottom >> 8 & 255, i, steps);
            int b = mix(top & 255, bottom & 255, i, steps);
            g.setColor(r, gr, b);
            g.fillRect(x, y + i * band, w, Math.min(band, h - i * band));
        }
        g.setColor(color);
    }

    /**
     * Linear blend of one colour channel: step 0 gives a and step steps-1 gives b. For example, a
     * 0, b 200, steps 3 and i 1 give 100; with one step the top colour is used.
     */
    private static int mix(int a, int b, int i, int steps) {
        return steps < 2 ? a : a + (b - a) * i / (steps - 1);
    }

    /** Full reset: no title, no rows (rows slots), no commands, no handler, focus on row 0. */
    public void init(int layout, int rows, int align) {
        this.align = align;
        // rows is the number of slots, and every slot starts empty.
        this.rows = new Row[rows];
        itemCount = rows;
        title = null;
        leftCommand = -1;
        rightCommand = -1;
        handler = null;
        reply = null;
        selection = 0;
        scrollY = 0;
        tapKey = -1;
        dirty = true;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        dirty = true;
        // Laid out at once, so titleHeight and the scroll range match the new size.
        layout();
    }

    public void setTitle(String text, Image icon, int align) {
        title = text;
        dirty = true;
    }

    public void setItem(int row, int kind, String text, Image[] icons, int action) {
        // put replaces any row already in the slot with a fresh one, so the old state, value or
        // sprite is lost.
        Row r = put(row, kind == 0 ? ITEM : STATIC);
        r.text = text;
        r.icons = icons;
        r.action = action;
    }

    public void addSpriteItem(int row, int kind, String text, Sprite icon, int action) {
        Row r = put(row, kind == 0 ? ITEM : STATIC);
        r.text = text;
        r.sprite = icon;
        r.action = action;
    }

    /** A text field typed with the phone keys; type 2 and 3 take digits only, 3 shows them masked. */
    public void addTextField(int row, int type, String text, String label, String inputMode, int maxSize, int flags) {
        Row r = put(row, FIELD);
        // A null start text becomes empty, so the length checks and deletes work.
        r.text = text == null ? "" : text;
        r.label = label;
        r.fieldType = type;
        r.maxSize = maxSize;
    }

    public void addChoice(int row, String label, Sprite icon, String[] options, Image[] optionIcons, int action) {
        Row r = put(row, CHOICE);
        r.label = label;
        r.sprite = icon;
        r.options = options;
        // A choice has one step per option and wraps around; its value starts at 0.
        r.steps = options.length;
        r.action = action;
    }

    public void addSelector(int row, String label, Sprite icon, String[] options, int steps, int action) {
        Row r = put(row, SELECTOR);
        r.label = label;
        r.sprite = icon;
        r.options = options;
        r.steps = steps;
        r.action = action;
        // The selector starts at the current volume step. steps bounds the value, and options only
        // label it.
        r.value = Platform.getVolume();
    }

    /**
     * A multi-column row. widths are percent of the inner width, -1 the rest (the whole row when
     * nothing is left); aligns bit 0 centres a cell, bit 2 right-aligns it, otherwise left.
     */
    public void setRow(int row, int[] widths, int[] aligns, String[] texts, Image[] icons) {
        Row r = put(row, COLUMNS);
        r.widths = widths;
        r.aligns = aligns;
        r.texts = texts;
        r.icons = icons;
    }

    public void clearRow(int row) {
        // Indexes past the array are ignored; a cleared slot takes no space.
        if (row < rows.length) {
            rows[row] = null;
            dirty = true;
        }
    }

    public void setItemSprite(int row, Sprite icon) {
        Row r = row(row);
        if (r != null) {
            r.sprite = icon;
            dirty = true;
        }
    }

    /** State 1 is the alternative look (icons[2], or dimmed text); the row stays selectable. */
    public void setItemState(int row, int state) {
        Row r = row(row);
        // No dirty flag is set, because state changes only what paint draws, not any size.
        if (r != null) r.state = state;
    }

    public int getItemState(int row) {
        Row r = row(row);
        return r == null ? 0 : r.state;
    }

    /** side 0 is the left soft key, 1 the right; -1 clears it. Command 0 selects the focused row. */
    public void setCommand(int command, int side) {
        // Any side other than 0 sets the right command.
        if (side == 0) leftCommand = command;
        else rightCommand = command;
    }

    public void setCommandHandler(CommandHandler handler) {
        this.handler = handler;
    }

    /** Nothing sets MenuFactory.skin, so every menu keeps the one look. */
    public void setSkin(Object skin) {
    }

    /** Shrinks height to the title and the content. */
    public void pack() {
        layout();
        // Full height needed: the title band, the content, and padding above and below. For
        // example, titleHeight 20 and content 60 give 88.
        int h = titleHeight + contentHeight + 2 * PAD;
        // Only shrinks: taller content keeps the set height and scrolls. Layout runs again because
        // the visible height changed.
        if (h < height) {
            height = h;
            dirty = true;
            layout();
        }
    }

    public void layout() {
        // Measures only after a change, so repeated calls from input and paint are cheap.
        if (!dirty) return;
        dirty = false;
        Command f = font();
        int lh = f.getHeight();
        int inner = width - 2 * PAD;
        titleHeight = 0;
        titleLines = new String[0];
        if (title != null) {
            // The title wraps to the inner width and gets PAD above and below.
            titleLines = wrap(f, title, inner);
            titleHeight = titleLines.length * lh + 2 * PAD;
        }
        int y = 0;
        int first = -1;
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (r == null) continue;
            // Remembers the first row that can take focus, as the fallback selection.
            if (first < 0 && focusable(r)) first = i;
            r.y = y;
            measure(f, r, inner);
            y += r.h + GAP;
        }
        // Drops the gap after the last row; with no rows the height is 0.
        contentHeight = y > 0 ? y - GAP : 0;
        int view = viewHeight();
        // For example, view 100 and content 60 give offsetY 20 when centred; content at least as
        // tall as the view is never offset.
        offsetY = (align & Graphics.VCENTER) != 0 && contentHeight < view ? view - contentHeight >> 1 : 0;
        // Focus leaves an empty, static or column row for the first focusable one; with no
        // focusable row it stays where it is.
        if (first >= 0 && !focusable(row(selection))) selection = first;
        // Clamps the old scroll to the new range, then brings a focusable selection fully into
        // view.
        scrollTo(scrollY);
        if (focusable(row(selection))) showRow(selection);
    }

    private void measure(Command f, Row r, int inner) {
        int lh = f.getHeight();
        switch (r.type) {
        case ITEM: {
            int iw = iconWidth(r);
            // Text wraps beside the icon: the inner width less 4 px and, when there is an icon,
            // less its width plus PAD.
            r.lines = r.text == null ? new String[0] : wrap(f, r.text, inner - 4 - (iw > 0 ? iw + PAD : 0));
            // The taller of text and icon, plus 2 px above and below.
            r.h = Math.max(r.lines.length * lh, iconHeight(r)) + 4;
            break;
        }
        case STATIC: {
            r.lines = r.text == null ? new String[0] : wrap(f, r.text, inner);
            int ih = iconHeight(r);
            // The icon sits above the text, with GAP between them only when both exist.
            r.h = ih + r.lines.length * lh + (ih > 0 && r.lines.length > 0 ? GAP : 0);
            break;
        }
        case FIELD:
            r.labelLines = r.label == null ? new String[0] : wrap(f, r.label, inner);
            // Label lines, a gap, then the one-line input box, which paint draws lh + 3 high.
            r.h = r.labelLines.length * lh + GAP + lh + 4;
            break;
        case CHOICE:
        case SELECTOR: {
            int iw = iconWidth(r);
            r.labelLines = r.label == null ? new String[0] : wrap(f, r.label, inner - 4 - (iw > 0 ? iw + PAD : 0));
            // The label sits beside the icon, then one line holds the value and its arrows.
            r.h = Math.max(r.labelLines.length * lh, iconHeight(r)) + lh + 4;
            break;
        }
        default: {
            // A column row is one text line or its tallest icon, plus 4.
            int h = lh;
            for (int i = 0; r.icons != null && i < r.icons.length; i++) {
                if (r.icons[i] != null) h = Math.max(h, r.icons[i].getHeight());
            }
            r.h = h + 4;
        }
        }
    }

    /** Makes this the active menu: its commands go on the soft keys; focus and scroll stay. */
    public void open() {
        // The previous menu's soft keys are dropped. The left command goes on as kind 1 (left) and
        // the right one as kind 3 (right).
        Platform.clearSoftKeys();
        if (leftCommand >= 0) Platform.setSoftKey(leftCommand, 1);
        if (rightCommand >= 0) Platform.setSoftKey(rightCommand, 3);
        // A reply left from before and a half-typed multi-tap letter are discarded.
        reply = null;
        tapKey = -1;
    }

    public void release() {
        // Empties the menu: no rows, title, commands or handler.
        init(0, 0, 0);
    }

    /** Back to the top, focus on the first selectable row. */
    public void resetScroll() {
        scrollY = 0;
        selection = 0;
        // If row 0 cannot take focus, the next layout moves the selection to the first focusable
        // row.
        dirty = true;
    }

    public void setSelected(int row) {
        selection = row;
        // A newly selected row starts a new letter instead of cycling the old one.
        tapKey = -1;
        layout();
        showRow(row);
    }

    /** Focuses the first text field, where the phone keys then type. */
    public void setInputActive(boolean active) {
        // Does nothing when active is false or when there is no field.
        for (int i = 0; active && i < rows.length; i++) {
            if (rows[i] != null && rows[i].type == FIELD) {
                setSelected(i);
                return;
            }
        }
    }

    public boolean hasInputField() {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null && rows[i].type == FIELD) return true;
        }
        return false;
    }

    public String getText(int row) {
        Row r = row(row);
        // Rows that are not fields give an empty string.
        return r != null && r.type == FIELD ? r.text : "";
    }

    public int getChoice(int row) {
        Row r = row(row);
        // The value of a choice or selector; other rows keep 0.
        return r == null ? 0 : r.value;
    }

    /** Returns the pending reply once, else null. */
    public int[] update(int dt) {
        // Multi-tap timing advances only here. A second press counts as a cycle while less than
        // TAP_TIME ms of updates have passed.
        tapTime += dt;
        int[] r = reply;
        reply = null;
        return r;
    }

    /**
     * type 0 pressed or 2 repeated: up/down move the focus (or scroll a page without selectable
     * rows), left/right change a choice or selector (left deletes in a text field), fire activates,
     * digit keys type into a focused text field. type 3 is a soft-key command: 0 activates the
     * focused row, 3 deletes a letter of a focused text field, 4 changes a focused choice, this
     * menu's own commands are replied as {0, command}.
     */
    public void handleKey(int code, int type) {
        // Sizes and selection must be current before the focused row is looked up.
        layout();
        Row r = row(selection);
        if (type == 3) {
            // Soft-key commands: code 0 works whatever commands the menu set.
            if (code == 0) {
                activate(r);
            } else if (code == 3 && r != null && r.type == FIELD && r.text.length() > 0) {
                deleteLetter(r);
            } else if (code == 4 && r != null && r.type == CHOICE) {
                change(r, 1);
            } else if (code != -1 && (code == leftCommand || code == rightCommand)) {
                reply(0, code);
            }
            return;
        }
        // Releases (type 1) and other types are ignored.
        if (type != 0 && type != 2) return;
        // Digits reach a focused field before game-action mapping, so 2, 4, 6 and 8 type letters
        // there instead of moving.
        if (r != null && r.type == FIELD && code >= '0' && code <= '9') {
            typeKey(r, code);
            return;
        }
        // Platform maps directions and fire onto KEY_NUM2, 8, 4, 6 and 5, so arrow keys and number
        // keys behave alike.
        int action = Platform.getGameAction(code);
        if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8) {
            move(action == Canvas.KEY_NUM2 ? -1 : 1);
        } else if (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) {
            if (r != null && (r.type == CHOICE || r.type == SELECTOR)) {
                change(r, action == Canvas.KEY_NUM6 ? 1 : -1);
            } else if (r != null && r.type == FIELD && action == Canvas.KEY_NUM4 && r.text.length() > 0) {
                deleteLetter(r);
            }
        } else if (action == Canvas.KEY_NUM5 && type == 0) {
            activate(r);
        }
    }

    /**
     * Taps (type 0) against the last paint origin: an unfocused row gets the focus, the focused
     * row is activated, a choice or selector steps back on its left half and on on its right half.
     * Drags (type 2) scroll.
     */
    public void onPointer(int x, int y, int type) {
        layout();
        if (type == 2) {
            // Content follows the finger: dragging down 10 px scrolls 10 px back up, clamped to
            // the range.
            scrollTo(scrollY - (y - dragY));
            dragY = y;
            return;
        }
        if (type != 0) return;
        dragY = y;
        int lx = x - originX;
        // Converts to coordinates inside the visible row area, below the title and the top
        // padding.
        int ly = y - originY - titleHeight - PAD;
        // Taps on the title, the padding or outside the box do nothing.
        if (lx < 0 || lx >= width || ly < 0 || ly >= viewHeight()) return;
        // Converts back to content coordinates, in which r.y is stored. For example, ly 30,
        // scrollY 40 and offsetY 0 give cy 70.
        int cy = ly + scrollY - offsetY;
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (focusable(r) && cy >= r.y && cy < r.y + r.h) {
                if (r.type == CHOICE || r.type == SELECTOR) {
                    setSelected(i);
                    // A tap on a choice or selector focuses it and steps it at once: back on the
                    // left half, on on the right half.
                    change(r, lx < width >> 1 ? -1 : 1);
                } else if (selection != i) {
                    setSelected(i);
                } else if (r.type == ITEM) {
                    reply(1, r.action);
                }
                return;
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        layout();
        // Remembered so onPointer can map taps.
        originX = x;
        originY = y;
        Command f = font();
        int lh = f.getHeight();
        // The caller's clip and colour are saved here and restored at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int color = g.getColor();
        g.clipRect(x, y, width, height);
        if (title != null) {
            // Title band: a gradient between two fixed colours in 4 px bands, with white centred
            // text.
            fillGradient(g, x, y, width, titleHeight, 6985735, 10341940, 4);
            g.setColor(0xffffff);
            for (int i = 0; i < titleLines.length; i++) {
                f.drawString(g, titleLines[i], x + (width >> 1), y + PAD + i * lh, Graphics.TOP | Graphics.HCENTER);
            }
        }
        int top = y + titleHeight + PAD;
        int view = viewHeight();
        // Rows are clipped to the view, so rows partly scrolled out are cut at its edges.
        g.clipRect(x, top, width, view);
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (r == null) continue;
            // Screen y of the row after centring and scrolling; rows wholly outside the view are
            // skipped.
            int ry = top + offsetY + r.y - scrollY;
            if (ry + r.h > top && ry < top + view) {
                paintRow(g, f, r, i == selection, x + PAD, ry, width - 2 * PAD);
            }
        }
        g.setColor(EDGE_COLOR);
        // Scroll arrows at the right edge: up while content is scrolled past, down while more lies
        // below.
        int ax = x + width - PAD - 4;
        if (scrollY > 0) {
            g.fillTriangle(ax - 4, top + 5, ax + 4, top + 5, ax, top + 1);
        }
        if (scrollY < maxScroll()) {
            g.fillTriangle(ax - 4, top + view - 6, ax + 4, top + view - 6, ax, top + view - 2);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(color);
    }

    private void paintRow(Graphics g, Command f, Row r, boolean focused, int x, int y, int w) {
        int lh = f.getHeight();
        // Static rows never show focus; a column row shows it when the selection points at it.
        focused = focused && (focusable(r) || r.type == COLUMNS);
        if (focused) {
            g.setColor(FOCUS_COLOR);
            // The fill spans 2 px beyond the row on each side, and the outline is drawn inside the
            // fill.
            g.fillRect(x - 2, y, w + 4, r.h);
            g.setColor(EDGE_COLOR);
            g.drawRect(x - 2, y, w + 3, r.h - 1);
        }
        g.setColor(TEXT_COLOR);
        switch (r.type) {
        case ITEM: {
            Image img = null;
            if (r.icons != null) {
                // Icon choice: icons[0], icons[1] while focused, icons[2] in state 1. State 1
                // without a third icon dims the text instead.
                img = r.icons[0];
                if (focused && r.icons.length > 1 && r.icons[1] != null) img = r.icons[1];
                if (r.state == 1 && r.icons.length > 2 && r.icons[2] != null) img = r.icons[2];
                else if (r.state == 1) g.setColor(DIM_COLOR);
            } else if (r.state == 1) {
                g.setColor(DIM_COLOR);
            }
            int iw = iconWidth(r);
            // The icon and the text block are each centred vertically in the row.
            paintIcon(g, r, img, x + 2, y + (r.h - iconHeight(r) >> 1));
            int tx = x + 2 + (iw > 0 ? iw + PAD : 0);
            int ty = y + (r.h - r.lines.length * lh >> 1);
            for (int i = 0; i < r.lines.length; i++) {
                f.drawString(g, r.lines[i], tx, ty + i * lh, Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
        case STATIC: {
            int ih = iconHeight(r);
            // Static rows centre the icon and each text line horizontally.
            paintIcon(g, r, r.icons != null ? r.icons[0] : null, x + (w - iconWidth(r) >> 1), y);
            int ty = y + ih + (ih > 0 && r.lines.length > 0 ? GAP : 0);
            for (int i = 0; i < r.lines.length; i++) {
                f.drawString(g, r.lines[i], x + (w >> 1), ty + i * lh, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        }
        case FIELD: {
            for (int i = 0; i < r.labelLines.length; i++) {
                f.drawString(g, r.labelLines[i], x, y + i * lh, Graphics.TOP | Graphics.LEFT);
            }
            int by = y + r.labelLines.length * lh + GAP;
            g.setColor(0xffffff);
            g.fillRect(x, by, w, lh + 3);
            g.setColor(EDGE_COLOR);
            g.drawRect(x, by, w - 1, lh + 3);
            String t = r.text;
            // Type 3 shows one asterisk per character.
            if (r.fieldType == 3) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < t.length(); i++) sb.append('*');
                t = sb.toString();
            }
            // Long entries show their end.
            int tw = f.stringWidth(t);
            // Text wider than the box is shifted left. For example, w 100 and tw 120 give tx = x -
            // 24, so the last characters stay visible.
            int tx = x + 2 + Math.min(0, w - 6 - tw);
            g.setColor(TEXT_COLOR);
            f.drawString(g, t, tx, by + 2, Graphics.TOP | Graphics.LEFT);
            // A 1 px caret after the text marks the focused field.
            if (focused) g.fillRect(tx + tw + 1, by + 2, 1, lh);
            break;
        }
        case CHOICE:
        case SELECTOR: {
            int iw = iconWidth(r);
            int labelHeight = r.labelLines.length * lh;
            paintIcon(g, r, null, x + 2, y + 2);
            for (int i = 0; i < r.labelLines.length; i++) {
                f.drawString(g, r.labelLines[i], x + 2 + (iw > 0 ? iw + PAD : 0), y + 2 + i * lh, Graphics.TOP | Graphics.LEFT);
            }
            // Shows the option label for the value, or the number when no label exists for it.
            String v = r.options != null && r.value < r.options.length ? r.options[r.value] : String.valueOf(r.value);
            int vy = y + 2 + Math.max(labelHeight, iconHeight(r));
            f.drawString(g, v, x + (w >> 1), vy, Graphics.TOP | Graphics.HCENTER);
            // Choices wrap, so both arrows always show; a selector hides the arrow at its first
            // and last step.
            if (r.type == CHOICE || r.value > 0) f.drawString(g, "<", x + 4, vy, Graphics.TOP | Graphics.LEFT);
            if (r.type == CHOICE || r.value < r.steps - 1) f.drawString(g, ">", x + w - 4, vy, Graphics.TOP | Graphics.RIGHT);
            break;
        }
        default: {
            int cx = x + 2;
            int used = 0;
            int inner = w - 4;
            for (int i = 0; i < r.widths.length; i++) {
                // Cell width is a percent of the inner width; for example, inner 200 with widths
                // {30, -1} gives cells of 60 and 140 px.
                int cw = r.widths[i] * inner / 100;
                if (r.widths[i] < 0) {
                    cw = inner - used;
                    // When nothing is left, the cell spans the whole row from its left edge.
                    if (cw <= 0) {
                        cw = inner;
                        cx = x + 2;
                    }
                }
                Image img = r.icons != null ? r.icons[i] : null;
                String t = r.texts != null ? r.texts[i] : null;
                int iw = img != null ? img.getWidth() : 0;
                int tw = t != null ? f.stringWidth(t) : 0;
                // The icon and text are placed as one block with GAP between them.
                int total = iw + tw + (iw > 0 && tw > 0 ? GAP : 0);
                int a = r.aligns[i];
                // Bit 0 centres the block, bit 2 right-aligns it, and otherwise it starts at the
                // cell's left.
                int px = (a & 1) != 0 ? cx + (cw - total >> 1) : (a & 4) != 0 ? cx + cw - total : cx;
                if (img != null) g.drawImage(img, px, y + (r.h - img.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                // The text sits at the block's right end, after the icon; both are centred
                // vertically.
                if (t != null) f.drawString(g, t, px + total - tw, y + (r.h - lh >> 1), Graphics.TOP | Graphics.LEFT);
                cx += cw;
                used += cw;
            }
        }
        }
    }

    /**
     * An explicit image wins; otherwise the row's sprite is painted at x, y shifted by its anchor.
     */
    private static void paintIcon(Graphics g, Row r, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (r.sprite != null) {
            r.sprite.paint(g, x + r.sprite.getAnchorX(), y + r.sprite.getAnchorY());
        }
    }

    /**
     * Size of icons[0] when set, else of the sprite, else 0; layout uses only these sizes.
     */
    private static int iconWidth(Row r) {
        if (r.icons != null && r.icons[0] != null) return r.icons[0].getWidth();
        return r.sprite != null ? r.sprite.getWidth() : 0;
    }

    private static int iconHeight(Row r) {
        if (r.icons != null && r.icons[0] != null) return r.icons[0].getHeight();
        return r.sprite != null ? r.sprite.getHeight() : 0;
    }

    /**
     * Splits text into lines no wider than width, breaking at spaces where it can; the two
     * characters backslash-n force a break.
     */
    static String[] wrap(Command f, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            // The two-character marker is searched for literally, and each segment between markers
            // is wrapped on its own.
            int nl = text.indexOf("\\n", start);
            String s = text.substring(start, nl < 0 ? text.length() : nl);
            int pos = 0;
            int n = s.length();
            // Runs at least once, so an empty segment still yields one empty line.
            do {
                // Take whole words while they fit; a first word wider than the line is cut.
                int end = -1;
                int scan = pos;
                while (true) {
                    int sp = s.indexOf(' ', scan);
                    int wordEnd = sp < 0 ? n : sp;
                    // Stops at the first word that would overflow, and end keeps the last word end
                    // that fit. For example, if 'ab cd' fits but 'ab cd ef' does not, the lines
                    // are 'ab cd' and 'ef'.
                    if (f.stringWidth(s.substring(pos, wordEnd)) > width) break;
                    end = wordEnd;
                    if (sp < 0) break;
                    scan = sp + 1;
                }
                if (end < 0) {
                    // No word fits: take as many characters as fit, but at least one, so the loop
                    // always advances.
                    end = Math.min(n, pos + 1);
                    while (end < n && f.stringWidth(s.substring(pos, end + 1)) <= width) end++;
                    lines.addElement(s.substring(pos, end));
                    pos = end;
                } else {
                    lines.addElement(s.substring(pos, end));
                    // Skips the space the line broke at.
                    pos = end < n ? end + 1 : n;
                }
            } while (pos < n);
            if (nl < 0) break;
            // Skips both characters of the break marker.
            start = nl + 2;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * One font is shared by every menu through MenuFactory.font and built on first use from the
     * medium plain system font. After an IOException it stays null and is tried again on the next
     * call.
     */
    private static Command font() {
        if (MenuFactory.font == null) {
            try {
                MenuFactory.font = new Command(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            } catch (IOException e) {
            }
        }
        return MenuFactory.font;
    }

    /**
     * Grows the slot array to row + 1 when needed, keeping existing rows; the slot always gets a
     * new Row.
     */
    private Row put(int row, int type) {
        if (row >= rows.length) {
            Row[] grown = new Row[row + 1];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            rows = grown;
            itemCount = rows.length;
        }
        Row r = new Row();
        r.type = type;
        rows[row] = r;
        dirty = true;
        return r;
    }

    private Row row(int row) {
        // Out-of-range indexes read as empty rows.
        return row >= 0 && row < rows.length ? rows[row] : null;
    }

    private static boolean focusable(Row r) {
        return r != null && r.type != STATIC && r.type != COLUMNS;
    }

    private void activate(Row r) {
        // Items reply {1, action}, a choice steps forward, and other rows ignore activation.
        if (r != null && r.type == ITEM) {
            reply(1, r.action);
        } else if (r != null && r.type == CHOICE) {
            change(r, 1);
        }
    }

    private void deleteLetter(Row r) {
        // Callers check that the text is not empty. Ending multi-tap here makes the next press add
        // a new letter.
        r.text = r.text.substring(0, r.text.length() - 1);
        tapKey = -1;
    }

    private void change(Row r, int step) {
        int v = r.value + step;
        if (r.type == CHOICE) {
            // A choice wraps: steps 3, value 0 and step -1 give 2.
            v = (v + r.steps) % r.steps;
        } else {
            // A selector clamps to 0..steps-1, so a step past an end changes nothing and sends no
            // reply.
            v = Math.max(0, Math.min(r.steps - 1, v));
        }
        if (v != r.value) {
            r.value = v;
            reply(1, r.action);
        }
    }

    private void typeKey(Row r, int code) {
        // Digit fields add the pressed digit itself; other fields use the key's letter list.
        String keys = r.fieldType >= 2 ? String.valueOf((char) code) : KEYS[code - '0'];
        String t = r.text;
        // The same key within TAP_TIME drops the last character and puts the next letter of the
        // key, so 2 then 2 gives 'b'. A one-letter list never cycles.
        if (code == tapKey && tapTime < TAP_TIME && keys.length() > 1 && t.length() > 0) {
            tapIndex = (tapIndex + 1) % keys.length();
            t = t.substring(0, t.length() - 1);
        } else if (t.length() >= r.maxSize) {
            return;
        } else {
            tapIndex = 0;
        }
        r.text = new StringBuffer(t).append(keys.charAt(tapIndex)).toString();
        tapKey = code;
        tapTime = 0;
    }

    private void move(int dir) {
        // Skips rows that cannot take focus in that direction.
        int i = selection + dir;
        while (i >= 0 && i < rows.length && !focusable(rows[i])) i += dir;
        // Moves only if a focusable row lies that way and the current row is focusable; otherwise
        // it scrolls one line.
        if (i >= 0 && i < rows.length && focusable(row(selection))) {
            setSelected(i);
        } else {
            scrollTo(scrollY + dir * font().getHeight());
        }
    }

    /**
     * Brings the row into view with the smallest scroll. A row taller than the view ends up
     * aligned at its top, because that check runs last.
     */
    private void showRow(int row) {
        Row r = row(row);
        if (r == null) return;
        int top = offsetY + r.y;
        if (top + r.h > scrollY + viewHeight()) scrollTo(top + r.h - viewHeight());
        if (top < scrollY) scrollTo(top);
    }

    private void scrollTo(int y) {
        scrollY = Math.max(0, Math.min(maxScroll(), y));
    }

    private int maxScroll() {
        // The centring margin counts as content, so short centred content gives 0.
        return Math.max(0, offsetY + contentHeight - viewHeight());
    }

    private int viewHeight() {
        // Space for rows below the title and inside the top and bottom padding; never negative.
        return Math.max(0, height - titleHeight - 2 * PAD);
    }

    private void reply(int kind, int id) {
        // Stored for update() and also sent to the handler at once.
        reply = new int[]{kind, id};
        if (handler != null) handler.onCommand(this, kind, id);
    }
}
