/*
 * Plays the word game through the running MIDlet with keys, soft keys and taps, starting from the
 * café's page 74, and reads back screen ids and game fields. The tests run in name order, a to h,
 * and each one starts where the one before stopped: b begins on the main list a reached, c
 * continues the round b's tutorial opened, e relies on the achievement c's three wins earned, and
 * h checks what all of them saved. The game's record stores are deleted in boot, so the first
 * round has a tutorial, and the player name set there is searched for in the high scores.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The word game's jobs through the running MIDlet: entered from the café's page 74, then keys,
 * soft keys and taps as a player gives them; screen ids and the game's fields are read back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WordJobsTest {
    /**
     * Keypad digits used as directions and fire.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.start();
        // Record stores are files under the user's home and outlive a run: start as a new player.
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                String[] names = {"GAME_SAVE", "GAME_SETS"};
                for (int i = 0; i < names.length; i++) {
                    try {
                        RecordStore.deleteRecordStore(names[i]);
                    } catch (Exception e) {
                    }
                }
            }
        });
        DCLassoWonder.player.label = "Zed";
        // Play starts on the café's main list.
        GameHarness.waitScreen(74);
    }

    static GameScreen word() throws Exception {
        // The static instance is null whenever the word game is not running, which is what test g
        // checks.
        Field f = GameScreen.class.getDeclaredField("s_instance");
        f.setAccessible(true);
        return (GameScreen) f.get(null);
    }

    static Object get(String name) throws Exception {
        return WordGameTest.field(name).get(word());
    }

    static int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        WordGameTest.field(name).set(word(), value);
    }

    static int state() throws Exception {
        return num("screenState");
    }

    static Menu menu(int id) throws Exception {
        return ((Menu[]) get("menus"))[id];
    }

    /** Runs frames until the game field reaches value, or fails. */
    static void until(String name, int value) throws Exception {
        // A null instance counts as not yet reached. After 600 frames the assertion fails with the
        // field's name.
        for (int i = 0; i < 600 && (word() == null || num(name) != value); i++) GameHarness.frames(1);
        assertEquals(name, value, num(name));
    }

    /** The text of a menu row: its label, or its columns joined by spaces. */
    static String rowText(Menu m, int row) throws Exception {
        Field rows = Menu.class.getDeclaredField("rows");
        rows.setAccessible(true);
        // Each row object has a label and a column array. The label is used only when the columns
        // are null, and joined columns each end with a space.
        Object r = ((Object[]) rows.get(m))[row];
        Field text = r.getClass().getDeclaredField("text");
        Field texts = r.getClass().getDeclaredField("texts");
        text.setAccessible(true);
        texts.setAccessible(true);
        String[] cols = (String[]) texts.get(r);
        if (cols == null) return (String) text.get(r);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cols.length; i++) sb.append(cols[i]).append(' ');
        return sb.toString();
    }

    /** From the café's main list (page 74), the play row; the word game's menus load. */
    static void enter() throws Exception {
        GameHarness.waitScreen(74);
        // Eight presses up reach the top row, which is the play row.
        for (int i = 0; i < 8; i++) GameHarness.key(UP);
        GameHarness.key(FIRE);
        // Waits for the menus to be built (m_state 2), and then for the main list.
        for (int i = 0; i < 300 && (word() == null || word().m_state != 2); i++) GameHarness.frames(1);
        until("screenState", 1);
    }

    /** Focuses row n of the menu on screen (from its top) and fires it. */
    static void pick(int n) throws Exception {
        // Twelve presses up reach the top row of any menu used here, so n presses down select row
        // n.
        for (int i = 0; i < 12; i++) GameHarness.key(UP);
        for (int i = 0; i < n; i++) GameHarness.key(DOWN);
        GameHarness.key(FIRE);
    }

    static int keyOf(char c) throws Exception {
        String[] letters = (String[]) get("letters");
        // Finds the key whose label starts with c. A missing letter fails the test.
        for (int k = 0; k < letters.length; k++) if (letters[k].charAt(0) == c) return k;
        throw new AssertionError("no key " + c);
    }

    /** Moves the cursor to the letter's key with the right key and selects it. */
    static void typeKey(char c) throws Exception {
        int k = keyOf(c);
        int n = ((String[]) get("letters")).length;
        // The cursor only moves right and wraps. With 26 keys, cursor 24 and target 1, (1 - 24 +
        // 26) % 26 gives 3 presses.
        for (int i = (k - num("cursorIndex") + n) % n; i > 0; i--) GameHarness.key(RIGHT);
        GameHarness.key(FIRE);
    }

    /** Taps the letter's key twice: the first tap moves there, the second selects. */
    static void tapKey(char c) throws Exception {
        int k = keyOf(c);
        // The key's y is shifted by the current scroll, so the tap lands where the key is drawn.
        int x = ((int[]) get("letterX"))[k], y = ((int[]) get("letterY"))[k] + num("scrollCur");
        GameHarness.tap(x, y);
        GameHarness.tap(x, y);
    }

    /** A guess ends when the board waits for a letter again, or the round is over. */
    static void settle() throws Exception {
        // 89 means waiting for a letter and 26 means the round is over.
        for (int i = 0; i < 600 && state() != 89 && state() != 26; i++) GameHarness.frames(1);
    }

    static String wrongLetters() throws Exception {
        String w = (String) get("currentWord"), out = "";
        String alphabet = Platform.getText(451);
        // Goes from the end of the alphabet and keeps up to six letters not in the word, enough to
        // lose a round.
        for (int i = alphabet.length() - 1; i >= 0 && out.length() < 6; i--) {
            if (w.indexOf(alphabet.charAt(i)) < 0) out += alphabet.charAt(i);
        }
        return out;
    }

    /** Result screen 26 → 27 → saved → (classic) high scores 59 → categories 2. */
    static void finishClassicRound() throws Exception {
        until("screenState", 26);
        // Two fire presses move the result screen on. Screen 27 is confirmed whenever it shows,
        // until the high scores (59) appear.
        GameHarness.key(FIRE);
        GameHarness.key(FIRE);
        for (int i = 0; i < 600 && state() != 59; i++) {
            if (state() == 27) GameHarness.key(FIRE);
            else GameHarness.frames(1);
        }
        until("screenState", 59);
        GameHarness.key(FIRE);
        until("screenState", 2);
    }

    /** Classic, first category; the first round ever starts with the tutorial. */
    static void startClassic() throws Exception {
        until("screenState", 1);
        // The first row of the main list, then the first category, and then the wait for the round
        // state.
        pick(0);
        until("screenState", 2);
        pick(0);
        until("m_state", 4);
    }

    @Test
    public void aEnterFromTheCafeReachesTheMainMenu() throws Exception {
        enter();
        assertEquals("the word game's menus are up", 2, word().m_state);
        Menu main = menu(1);
        // The main list shows texts 400 to 405 in order.
        for (int i = 0; i < 6; i++) assertEquals(Platform.getText(400 + i), rowText(main, i));
    }

    @Test
    public void bTutorialRunsOnTheFirstRound() throws Exception {
        startClassic();
        // The first round opens with the tutorial on screen 14 and plays text 430 as its word.
        until("screenState", 14); // the tutorial opens first
        assertEquals(Platform.getText(430), get("currentWord"));
        // Each fire moves the tutorial on to the next screen in this list.
        int[] steps = {15, 17, 19, 21, 23, 24};
        for (int i = 0; i < steps.length; i++) {
            GameHarness.key(FIRE);
            until("screenState", steps[i]);
        }
        // The tutorial plays one miss and ends with the lives restored and a real word in play.
        assertEquals("one miss", 5, num("remaining"));
        GameHarness.key(FIRE);
        until("screenState", 89);
        assertFalse("the tutorial is done", ((Boolean) get("tutorialPending")).booleanValue());
        assertEquals("the round has its lives back", 6, num("remaining"));
        assertFalse(Platform.getText(430).equals(get("currentWord")));
    }

    @Test
    public void cRoundsAreWonAndLostWithKeysAndTaps() throws Exception {
        until("screenState", 89);
        String w = (String) get("currentWord");
        int wins = num("winsTotal");
        set("winStreak", new Integer(2));
        int before = num("p_tally_a");
        // A wrong letter by keys, then the first letter by taps.
        typeKey(wrongLetters().charAt(0));
        settle();
        assertEquals("a wrong letter adds a part", 5, num("remaining"));
        tapKey(w.charAt(0));
        settle();
        assertTrue("a tapped letter is shown", ((boolean[]) get("tileDone"))[0]);
        boolean combo = false;
        for (int i = 1; i < w.length(); i++) {
            if (!((boolean[]) get("tileDone"))[i]) {
                typeKey(w.charAt(i));
                // Screen 97 is the combo banner, reached on the second right letter in a row.
                for (int f = 0; f < 600 && !combo && state() != 97 && state() != 89; f++) GameHarness.frames(1);
                if (!combo && state() == 97) {
                    // the second right letter in a row: the banner counts combos as the statistic does
                    combo = true;
                    // The banner shows one less than streakCount, the same combo count the
                    // statistic keeps.
                    assertEquals("Combo x" + (num("streakCount") - 1), Platform.getText(num("msgId")));
                    settle();
                    // Once the banner is gone, command 9 is on the left soft key (0) and command
                    // 27 on soft key 2.
                    assertEquals("after the banner, Pause", 0, Platform.getSoftKey(9));
                    assertEquals("and Menu", 2, Platform.getSoftKey(27));
                    command(9);
                    assertTrue("Pause acts", word().m_menu_open);
                    // Fire on the pause menu resumes the round.
                    GameHarness.key(FIRE);
                }
                settle();
            }
        }
        assertTrue("a combo banner showed", combo);
        until("winsTotal", wins + 1);
        int[] parts = (int[]) get("scoreParts");
        // scoreParts[2] is the word bonus, 20.
        assertEquals("a word solved", 20, parts[2]);
        // the parts count from the tutorial on, as the tally does since the game was entered
        assertEquals("the score count is the tally", parts[0] + parts[1] + parts[2] + parts[3], num("p_tally_a"));
        assertTrue(num("p_tally_a") > before);
        finishClassicRound();
        assertEquals(3, num("winStreak"));

        // After the result screens the categories list is up again, and its first row starts the
        // next round.
        pick(0);
        until("screenState", 89);
        assertEquals("three wins in a row raise the difficulty", 1, num("difficultyLevel"));
        // Word indexes run in blocks of 200, and difficulty 1 picks from entries 50 to 149 of a
        // block.
        int entry = num("wordIndex") % 200;
        assertTrue("a word of the middle range: " + entry, entry >= 50 && entry < 150);
        String wrong = wrongLetters();
        for (int i = 0; i < 6; i++) {
            typeKey(wrong.charAt(i));
            settle();
        }
        assertEquals(0, num("remaining"));
        assertEquals("the streak is broken", 0, num("winStreak"));
        assertEquals(1, num("lossStreak"));
        finishClassicRound();
    }

    /** Confirms the editor's word; it is stored and the slots show again. */
    static void storeWord() throws Exception {
        // The left soft key confirms the word. Screen 27 is confirmed whenever it shows, until the
        // slot list (5) is back.
        GameHarness.softKey(true);
        for (int i = 0; i < 600 && state() != 5; i++) {
            if (state() == 27) GameHarness.key(FIRE);
            else GameHarness.frames(1);
        }
        until("screenState", 5);
    }

    @Test
    public void dCustomWordsAreEditedAndPlayed() throws Exception {
        // Back to the main list. Row 3, then row 1 and row 0, lead to the slot list, and slot 0
        // opens the editor.
        GameHarness.softKey(false);
        until("screenState", 1);
        pick(3);
        until("screenState", 3);
        pick(1);
        until("screenState", 4);
        pick(0);
        until("screenState", 5);
        pick(0);
        until("m_state", 4);
        // The editor runs as puzzle type 42.
        assertEquals("the editor", 42, num("puzzleType"));
        typeKey('C');
        typeKey('A');
        typeKey('B');
        storeWord();
        // The word is stored in slot 0, and slotLetters[0] becomes 1.
        assertEquals("CAB", ((String[]) get("wordList"))[0]);
        assertEquals(1, ((int[]) get("slotLetters"))[0]);

        // A stored word with a letter past its first that the editor does not allow is refused.
        ((String[]) get("wordList"))[0] = "CABÉ";
        pick(0);
        until("m_state", 4);
        until("screenState", 89);
        GameHarness.softKey(true);
        until("screenState", 58);
        assertEquals(Platform.getText(470), rowText(menu(58), 0));
        GameHarness.key(FIRE);
        until("screenState", 89);
        // Command 8 removes that letter, so the word can be stored again as CAB.
        command(8); // clears the É
        storeWord();
        assertEquals("CAB", ((String[]) get("wordList"))[0]);

        // The editor has no accented keys; a stored word with one plays its base letter's key.
        ((String[]) get("wordList"))[0] = "CAFÉ";
        GameHarness.softKey(false);
        until("screenState", 4);
        GameHarness.softKey(false);
        until("screenState", 3);
        pick(0);
        until("screenState", 4);
        pick(0);
        until("m_state", 4);
        until("screenState", 89);
        assertEquals("CAFÉ", get("currentWord"));
        typeKey('E');
        settle();
        assertTrue("E shows É", ((boolean[]) get("tileDone"))[3]);
        typeKey('C');
        settle();
        typeKey('A');
        settle();
        tapKey('F');
        settle();
        until("screenState", 26);
        GameHarness.key(FIRE);
        // The results are confirmed until the game is back on the menus (m_state 2) at the groups
        // list, screen 4.
        for (int i = 0; i < 600 && (word().m_state != 2 || state() != 4); i++) {
            if (state() == 27) GameHarness.key(FIRE);
            else GameHarness.frames(1);
        }
        assertEquals("back on the groups", 4, state());
    }

    @Test
    public void eAchievementsAndHighScoresWithTheName() throws Exception {
        // Command 5 goes back one list at a time, from the groups (4) to 3 and then to the main
        // list.
        command(5);
        until("screenState", 3);
        command(5);
        until("screenState", 1);
        // Row 5 is the achievements list (60). Its first item is earned, and its detail screen 81
        // shows text 562.
        pick(5);
        until("screenState", 60);
        assertEquals("three wins in a row earned the first one", 1, menu(60).getItemState(0));
        GameHarness.key(FIRE);
        until("screenState", 81);
        assertEquals(Platform.getText(562), rowText(menu(81), 0));
        command(5);
        until("screenState", 60);
        command(5);
        until("screenState", 1);

        // Row 4 is the high scores (59). The joined columns of nine rows must hold the name set in
        // boot.
        pick(4);
        until("screenState", 59);
        String rows = "";
        for (int i = 0; i < 9; i++) rows += rowText(menu(59), i) + "|";
        assertTrue(rows, rows.indexOf(" Zed ") >= 0);
        GameHarness.key(FIRE);
        until("screenState", 1);
    }

    /** The soft key (true left) that shows command c. */
    static void command(int c) throws Exception {
        // The left soft key is pressed when Platform shows the command on soft key 0, otherwise
        // the right one.
        GameHarness.softKey(Platform.getSoftKey(c) == 0);
    }

    /**
     * The middle of the soft-key band as the canvas shows it after a frame, and as the game drew it
     * under the soft keys.
     */
    static int[][] bandMiddle() throws Exception {
        // After a flush, the canvas is painted into one image and the game's session into another,
        // with the soft keys left out of the second.
        final Image shown = Image.createImage(240, 320), drawn = Image.createImage(240, 320);
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                Platform.flush();
                GameHarness.view().paint(shown.getGraphics());
                Session.getInstance().paint(drawn.getGraphics());
            }
        });
        int h = Platform.getSoftKeyBarHeight();
        // Both are read from x 80 to 159 over the bottom h rows, 320 - h to 319, as 80-pixel
        // lines.
        int[][] rgb = new int[2][80 * h];
        shown.getRGB(rgb[0], 0, 80, 80, 320 - h, 80, h);
        drawn.getRGB(rgb[1], 0, 80, 80, 320 - h, 80, h);
        return rgb;
    }

    @Test
    public void fPauseMenuResumesSetsTheVolumeAndGivesUp() throws Exception {
        // Row 2 of the main list is time attack, and its first category is played.
        pick(2); // Time attack
        until("screenState", 2);
        pick(0);
        until("m_state", 4);
        until("screenState", 89);
        int[][] band = bandMiddle();
        // The countdown the game draws under the soft keys shows unchanged between them, and it is
        // more than one colour.
        assertArrayEquals("the countdown shows between the soft keys", band[1], band[0]);
        assertTrue("the countdown is drawn there", java.util.Arrays.stream(band[1]).distinct().count() > 1);
        command(9);
        assertTrue("paused", word().m_menu_open);
        GameHarness.key(FIRE);
        assertFalse("resumed", word().m_menu_open);
        assertEquals(89, state());

        command(9);
        // The second pause row is the volume: left lowers it, right raises it, so one of them
        // changes it whatever its current value.
        GameHarness.key(DOWN);
        int volume = Platform.getVolume();
        GameHarness.key(volume > 0 ? LEFT : RIGHT);
        assertTrue(Platform.getVolume() != volume);
        // The new volume is saved at once as the first byte of GAME_SETS.
        assertEquals("GAME_SETS holds the volume", Platform.getVolume(), Platform.readRecord("GAME_SETS")[0]);

        int played = num("gamesPlayed"), losses = num("lossStreak");
        // The third pause row gives up. That counts as a game played and a loss, and it ends on
        // the result screen.
        GameHarness.key(DOWN);
        GameHarness.key(FIRE);
        until("screenState", 26);
        assertEquals(played + 1, num("gamesPlayed"));
        assertEquals(losses + 1, num("lossStreak"));

        // Command 10000 opens the stats screen (83), whose third row is text 476 filled with the
        // games played.
        command(10000);
        until("screenState", 83);
        assertEquals(Platform.format(Platform.getText(476), new String[]{"" + (played + 1)}), rowText(menu(83), 2));
        // Command 10 returns to the result screen, and the round is then finished as a classic
        // one.
        command(10);
        until("screenState", 26);
        finishClassicRound();
    }

    @Test
    public void gLeavingCreditsTheTallyAndReturnsToTheCafe() throws Exception {
        GameHarness.softKey(false);
        until("screenState", 1);
        // The tally earned in the game is added to the player's points on leaving, and the
        // instance is dropped.
        int tally = num("p_tally_a"), points = DCLassoWonder.player.points;
        assertTrue(tally > 0);
        GameHarness.softKey(false);
        GameHarness.waitScreen(74);
        assertNull("the word game is gone", word());
        assertEquals(points + tally, DCLassoWonder.player.points);
    }

    @Test
    public void hSavedGameSurvivesARestart() throws Exception {
        // The settings bytes are read before restarting, so the reloaded game can be compared with
        // them.
        byte[] sets = Platform.readRecord("GAME_SETS");
        enter();
        int wins = num("winsTotal"), bonus = num("bonusPoints"), played = num("gamesPlayed");
        assertTrue(wins > 0 && bonus > 0);
        GameHarness.softKey(false);
        GameHarness.waitScreen(74);

        // After a restart, the games played, the wins, the bonus points, the slot word, the first
        // achievement, the tutorial flag and the settings must all come back from the record
        // stores.
        GameHarness.restart();
        GameHarness.waitScreen(74);
        enter();
        assertEquals(wins, num("winsTotal"));
        assertEquals(played, num("gamesPlayed"));
        assertEquals(bonus, num("bonusPoints"));
        assertEquals("CAFÉ", ((String[]) get("wordList"))[0]);
        assertTrue("achievement kept", ((boolean[]) get("achievementsEarned"))[0]);
        assertFalse("no tutorial again", ((Boolean) get("tutorialPending")).booleanValue());
        assertEquals("settings kept", sets[0], word().m_general[0]);
        GameHarness.softKey(false);
        GameHarness.waitScreen(74);
    }
}
