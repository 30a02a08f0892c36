import java.io.*;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Menu rules that need no display: replies, wrapping, scrolling, text entry, locked rows. */
public class MenuTest {
    /**
     * The second argument of handleKey: 3 passes the first argument as a command id. The
     * text-entry test passes 0 with a key code.
     */
    private static final int SELECT = 0;
    private static final int COMMAND = 3;

    private static Command testFont;
    /**
     * This is true only when this test installed testFont, so dropFont never clears a font a
     * running game set.
     */
    private boolean ownFont;

    /** A font whose glyphs are all 6 px wide and 10 px tall, so widths are exact. */
    @BeforeClass
    public static void makeFont() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This is the glyph count, one for each char from 32 to 126.
        out.writeShort(95);
        // Each glyph is its char, two zero shorts, width 6 and height 10.
        for (char c = 32; c < 127; c++) {
            out.writeChar(c);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(6);
            out.writeShort(10);
        }
        testFont = new Command(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
    }

    /**
     * Menus lay out with MenuFactory.font. When no game runs in this JVM there is no system font,
     * so the test font stands in, and is taken away again before a game could paint with it.
     */
    @Before
    public void setFont() {
        // A font that is already set, such as a running game's, is left alone.
        if (MenuFactory.font == null) {
            MenuFactory.font = testFont;
            ownFont = true;
        }
    }

    @After
    public void dropFont() {
        if (ownFont) MenuFactory.font = null;
    }

    /**
     * n plain rows, with row i reporting action 100 + i, so selecting row i replies {1, 100 + i}.
     */
    private static Menu list(int rows) {
        Menu m = new Menu();
        m.init(0, rows, 0);
        for (int i = 0; i < rows; i++) {
            m.setItem(i, 0, "row", (Image[]) null, 100 + i);
        }
        return m;
    }

    @Test
    public void repliesOnceAndSelectActivatesTheFocusedRow() {
        Menu m = new Menu();
        m.init(0, 3, 0);
        // Row 0 is kind 1, the static text row, so focus falls to row 1.
        m.setItem(0, 1, "text", (Image[]) null, 0);
        m.setItem(1, 0, "first", (Image[]) null, 7);
        m.setCommand(0, 0);
        m.setCommand(13, 1);
        final int[] told = new int[2];
        m.setCommandHandler(new CommandHandler() {
            public void onCommand(Menu menu, int kind, int id) {
                told[0] = kind;
                told[1] = id;
            }
        });
        m.setSize(200, 200);
        // the static row cannot take focus
        assertEquals(1, m.selection);

        m.handleKey(13, COMMAND);
        assertArrayEquals(new int[]{0, 13}, told);
        // update hands out the pending reply once: {kind 0, command 13}, then null.
        assertArrayEquals(new int[]{0, 13}, m.update(10));
        assertNull(m.update(10));

        // a command that is not this menu's is dropped
        m.handleKey(99, COMMAND);
        assertNull(m.update(10));

        // command 0 is "select": the focused row's action, never {0, 0}
        m.handleKey(SELECT, COMMAND);
        assertArrayEquals(new int[]{1, 7}, m.update(10));
    }

    @Test
    public void lockedRowStillReports() {
        Menu m = list(2);
        // State 1 locks the row. Selecting it must leave the state as it is and still report {1,
        // 101}.
        m.setItemState(1, 1);
        m.setSize(200, 200);
        m.setSelected(1);
        m.handleKey(SELECT, COMMAND);
        assertEquals(1, m.getItemState(1));
        assertArrayEquals(new int[]{1, 101}, m.update(10));
    }

    @Test
    public void wrapsAtSpacesAndAtBackslashN() {
        // 30 px hold 5 glyphs
        assertArrayEquals(new String[]{"ab cd", "ef"}, Menu.wrap(testFont, "ab cd\\nef", 30));
        // "abc d" would fit in 5 glyphs, but the break goes at the space, leaving "defg".
        assertArrayEquals(new String[]{"abc", "defg"}, Menu.wrap(testFont, "abc defg", 30));
        // With no space, the line breaks hard after 5 glyphs.
        assertArrayEquals(new String[]{"abcde", "fghij"}, Menu.wrap(testFont, "abcdefghij", 30));
    }

    @Test
    public void focusScrollsPastTheVisibleRows() {
        // 4 px padding above and below leaves a 48 px view: a few rows of ten.
        Menu m = list(10);
        // 56 − 2 × 4 = 48 px of view.
        m.setSize(100, 56);
        m.setSelected(9);
        // Row 9 is now at the bottom of the view, so a tap on the view's last line hits it, and a
        // tap on the focused row activates it. Unscrolled, that spot is an early row.
        m.onPointer(50, 56 - 4 - 1, 0);
        assertArrayEquals(new int[]{1, 109}, m.update(10));
    }

    @Test
    public void phoneKeysTypeUpToTheLimit() {
        Menu m = new Menu();
        m.init(0, 2, 0);
        m.setItem(0, 0, "ok", (Image[]) null, 504);
        m.addTextField(1, 0, null, "Name", null, 3, 0);
        m.setSize(200, 200);
        assertEquals("", m.getText(1));
        // Keys type into the field only while input is active.
        m.setInputActive(true);

        m.handleKey('2', 0);
        m.handleKey('2', 0);
        // Two quick presses of '2' step the same letter from a to b.
        assertEquals("b", m.getText(1));
        // after the multi-tap pause the same key starts a new letter
        m.update(1500);
        m.handleKey('2', 0);
        m.handleKey('3', 0);
        // the limit is 3
        m.handleKey('4', 0);
        assertEquals("bad", m.getText(1));
        // the text field's soft-key command 3 deletes the last letter
        m.handleKey(3, 3);
        assertEquals("ba", m.getText(1));
    }
}
