/*
 * Drives the word game inside the booted MIDlet the way the host does: load steps are run until
 * m_state leaves 1 and 3, and then onKeyPress with a frame time returns a transition code (2 loads
 * a round, 4 goes back to the menus). Private fields of WordGameScreen or GameScreen are read and
 * written by reflection, by name. Every call that touches the game is made on the display thread
 * through onDisplay. The singleton word is built once in boot and shared by all tests, so each
 * test first sets the fields it depends on.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The word game inside the headless MIDlet, driven through GameScreen's own API as the host does:
 * load steps, onKeyPress(dt) and its transition codes. Its private state is read by reflection.
 */
public class WordGameTest {
    /**
     * The one game instance, built on the display thread in boot and kept for every test.
     */
    static GameScreen word;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.start();
        onDisplay(new Step() {
            public void run() throws Exception {
                word = GameScreen.getInstance();
                load();
                word.buildMenu();
            }
        });
        // m_state 2 means the menus are built, and screenState 1 is the main list.
        assertEquals("the menus are up", 2, word.m_state);
        assertEquals("on the main list", 1, get("screenState"));
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs s on the display thread, between frames, and rethrows what it threw. */
    static void onDisplay(final Step s) throws Exception {
        // A one-slot array carries the throwable out of the anonymous Runnable, since the display
        // thread cannot throw it to the caller.
        final Throwable[] thrown = {null};
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                try {
                    s.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        });
        // Checked exceptions and Errors are rethrown as they are. Any other throwable is an Error,
        // so the cast holds.
        if (thrown[0] instanceof Exception) throw (Exception) thrown[0];
        if (thrown[0] != null) throw (Error) thrown[0];
    }

    /** The host's load loop: every step of state 1 (menus) or 3 (a round). */
    static void load() {
        // The steps are run again while the state is still 1 or 3, because a pass may not leave
        // those states.
        while (word.m_state == 1 || word.m_state == 3) {
            int count = word.getLoadStepCount();
            for (int i = 0; i < count; i++) word.advanceLoadStep(i);
        }
    }

    static Field field(String name) throws Exception {
        Field f;
        try {
            // Fields declared on the subclass are looked up first, then those on GameScreen. A
            // name found on neither throws NoSuchFieldException.
            f = WordGameScreen.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            f = GameScreen.class.getDeclaredField(name);
        }
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(word);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(word, value);
    }

    static Object call(String name) throws Exception {
        // Only methods WordGameScreen itself declares with no parameters can be called this way.
        Method m = WordGameScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(word);
    }

    /** Entry `entry` of the block that starts with marker in the word table 524322. */
    static int wordTextId(int marker, int entry) throws Exception {
        DataInputStream in = Platform.openResource(524322);
        // Skips ints until the marker. The marker's block then follows, and entry 0 is the marker
        // itself.
        while (in.readInt() != marker) {
        }
        int id = marker;
        // Entry n is the n-th int after the marker, so entry 77 of block 584 is the 77th read.
        for (int i = 0; i < entry; i++) id = in.readInt();
        in.close();
        return id;
    }

    /** Category 38 (bank 3, marker 584) in classic mode. */
    static void classic(boolean earned) throws Exception {
        set("gameMode", 0);
        set("puzzleType", -1);
        set("selectedItem", 38);
        ((boolean[]) get("earnedFlags"))[3] = earned;
    }

    @Test
    public void wordChoiceFollowsDifficultyAndUsedMarks() throws Exception {
        // Marks words 600 to 799 of bank 3 as used except 677. With 3 wins and difficulty 0, the
        // pick raises the difficulty to 1 and must take 677, the one free word of range 50-149
        // (650-749).
        classic(true);
        set("winStreak", 3);
        set("lossStreak", 0);
        set("difficultyLevel", 0);
        boolean[] used = (boolean[]) get("usedSlots");
        for (int i = 600; i < 800; i++) used[i] = i != 677;
        call("pickWord");
        assertEquals("three wins in a row raise the difficulty", 1, get("difficultyLevel"));
        assertEquals("the one unused word of range 50-149 of bank 3", 677, get("wordIndex"));
        // Word 677 is entry 77 of the block, 677 - 600, and the current word is its text
        // upper-cased and trimmed.
        assertEquals(Platform.getText(wordTextId(584, 77)).toUpperCase().trim(), get("currentWord"));

        // Once 677 is also used, range 650-749 is full. Its marks are cleared and a word is picked
        // from it, while 600 and 799 outside the range keep their marks.
        used[677] = true;
        set("winStreak", 4);
        call("pickWord");
        int index = ((Integer) get("wordIndex")).intValue();
        assertTrue("a word of the range once all were used: " + index, index >= 650 && index < 750);
        for (int i = 650; i < 750; i++) assertFalse("the used marks of the range are cleared", used[i]);
        assertTrue("other ranges keep their marks", used[600] && used[799]);
    }

    @Test
    public void unearnedCategoryGetsItsFirstWord() throws Exception {
        // A category that is not earned gives its first word, index 600, whatever the streaks are.
        classic(false);
        call("pickWord");
        assertEquals(600, get("wordIndex"));
    }

    /** Starts a classic round (from the menus, or after a round) on the word c0 c1 c0 of the alphabet. */
    static String startRound() throws Exception {
        // Text 451 is the alphabet. The word made from its first two letters, c0 c1 c0, has a
        // repeated letter, so one guess reveals two cells.
        final String alphabet = Platform.getText(451);
        final String w = "" + alphabet.charAt(0) + alphabet.charAt(1) + alphabet.charAt(0);
        onDisplay(new Step() {
            public void run() throws Exception {
                // After a round (m_state 4), option two returns code 4 back to the menus, and the
                // menus are rebuilt before a new round is chosen.
                if (word.m_state == 4) {
                    word.chooseOptionTwo();
                    assertEquals("code 4: back to the menus", 4, word.onKeyPress(0));
                    word.buildMenu();
                }
                classic(false);
                set("tutorialPending", Boolean.FALSE);
                word.chooseOptionTwo();
                assertEquals("code 2: load a round", 2, word.onKeyPress(0));
                load();
                set("currentWord", w);
                word.beginRound();
            }
        });
        assertEquals(4, word.m_state);
        // Screen 89 is the board waiting for a letter.
        assertEquals("waiting for a letter", 89, get("screenState"));
        return alphabet;
    }

    /** Selects key `key` and runs frames of 50 ms until the board waits for a letter again. */
    static void guess(final int key, final String until, final int value) throws Exception {
        onDisplay(new Step() {
            public void run() throws Exception {
                set("cursorIndex", key);
                set("screenState", 90);
                // Runs at most 400 frames of 50 ms, 20 s of game time, and the assertion below
                // reports a field that never reached its value.
                for (int i = 0; i < 400 && ((Integer) get(until)).intValue() != value; i++) {
                    word.onKeyPress(50);
                }
            }
        });
        assertEquals(until, value, get(until));
    }

    @Test
    public void roundGuessesWinAndLose() throws Exception {
        startRound();
        int wins = ((Integer) get("winsTotal")).intValue();
        boolean[] done = (boolean[]) get("tileDone");
        // Key 0 is c0: cells 0 and 2 show, cell 1 stays hidden, and the six lives are untouched.
        guess(0, "screenState", 89);
        assertTrue("a right letter reveals both of its cells", done[0] && done[2] && !done[1]);
        assertEquals(6, get("remaining"));

        // Key 2 is c2, which is not in the word, so a life is lost (6 to 5).
        guess(2, "remaining", 5);
        assertFalse("a wrong letter reveals nothing", done[1]);

        // Key 1 completes the word. The tally is two right letters at 5 each plus 20 for the word,
        // 30.
        guess(1, "winsTotal", wins + 1);
        assertTrue("the word is complete", ((Boolean) call("wordComplete")).booleanValue());
        assertEquals("points for the letters and the word", 5 + 5 + 20, word.takeTally(true));

        startRound();
        int losses = ((Integer) get("lossStreak")).intValue();
        set("remaining", 1);
        guess(2, "lossStreak", losses + 1);
        assertEquals(0, get("remaining"));
        assertEquals("no win streak after a loss", 0, get("winStreak"));
    }

    @Test
    public void saveChunksReadBack() throws Exception {
        onDisplay(new Step() {
            public void run() throws Exception {
                set("bonusPoints", 4321);
                ((boolean[]) get("usedSlots"))[999] = true;
                ((String[]) get("wordList"))[49] = "LASSO";
                ((int[]) get("slotLetters"))[49] = 1;
                ((boolean[]) get("achievementsEarned"))[19] = true;
                set("playerTwoWins", 7);
                set("chunkCounter", 0);
                while (!((Boolean) callSave()).booleanValue()) {
                }
                assertNotNull("GAME_SAVE written", Platform.readRecord("GAME_SAVE"));

                set("bonusPoints", 0);
                ((boolean[]) get("usedSlots"))[999] = false;
                ((String[]) get("wordList"))[49] = null;
                ((int[]) get("slotLetters"))[49] = -4;
                ((boolean[]) get("achievementsEarned"))[19] = false;
                set("playerTwoWins", 0);
                set("m_scores", Platform.readRecord("GAME_SAVE"));
                call("loadSaveData");
            }
        });
        assertEquals(4321, get("bonusPoints"));
        assertTrue(((boolean[]) get("usedSlots"))[999]);
        assertEquals("LASSO", ((String[]) get("wordList"))[49]);
        assertEquals(1, ((int[]) get("slotLetters"))[49]);
        assertTrue(((boolean[]) get("achievementsEarned"))[19]);
        // playerTwoWins is written in the final chunk, so its value shows the whole record was
        // read.
        assertEquals("the last chunk's fields", 7, get("playerTwoWins"));
    }

    static Object callSave() throws Exception {
        Method m = WordGameScreen.class.getDeclaredMethod("saveStep", boolean.class);
        m.setAccessible(true);
        // false is passed as saveStep's one boolean argument.
        return m.invoke(word, Boolean.FALSE);
    }

    @Test
    public void spriteFramesMakeAFixedStrideGrid() throws Exception {
        // rows each sprite's callers play, and the images its load steps store
        int[][] needs = {{65538, 6, 3}, {65539, 22, 3}, {65540, 7, 1}, {65541, 6, 5},
            {65542, 5, 1}, {65543, 4, 1}, {65544, 3, 1}, {65545, 2, 1}};
        final int[] sets = new int[needs.length];
        onDisplay(new Step() {
            public void run() throws Exception {
                Method m = WordGameScreen.class.getDeclaredMethod("loadSprite", int.class);
                m.setAccessible(true);
                // loadSprite is static and returns the set index under which the sprite's frames
                // are stored.
                for (int i = 0; i < sets.length; i++) sets[i] = ((Integer) m.invoke(null, 65538 + i)).intValue();
            }
        });
        int[][] table = (int[][]) get("frameTable");
        int[] stride = (int[]) get("frameCount");
        Object[] images = (Object[]) get("spriteSets");
        byte[][] data = (byte[][]) get("spriteData");
        for (int i = 0; i < needs.length; i++) {
            int set = sets[i];
            String id = "sprite " + needs[i][0];
            assertTrue(id + " rows", table[set].length >= needs[i][1]);
            assertTrue(id + " image slots", ((Object[]) images[set]).length >= needs[i][2]);
            for (int row = 0; row < needs[i][1]; row++) {
                assertTrue(id + " row " + row + " has frames", table[set][row] > 0);
                // Frames are 6 bytes each and every row takes frameCount[set] frames, so row r's
                // first frame starts at stride * r * 6.
                int first = stride[set] * row * 6;
                // Byte 2 of a frame must be nonzero for it to be drawn, and byte 4, read unsigned,
                // picks an image that must be among those stored.
                assertTrue(id + " row " + row + " frame 0 is drawn", data[set][first + 2] != 0);
                assertTrue(id + " frame 0 shows a stored image", (data[set][first + 4] & 0xff) < needs[i][2]);
            }
        }
        // Row 0 of set sets[1], sprite 65539, has at least 3 frames.
        assertTrue("a lasso row runs past its half while running", table[sets[1]][0] >= 3);
    }
}
