import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The café's jobs through the running MIDlet, offline: the map and its cursors, the first avatar,
 * the wardrobe, the quiz, trophies, the start and absence notices and the café info page. The
 * tests run in name order on one player, as a new user would go.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CafeJobsTest {
    /**
     * Raw key codes are the keypad digits' characters, as the canvas receives them: 2, 8, 4 and 6
     * move the cursor and 5 fires.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    /** Random draws that are always r modulo 9, so showNotice's tip draw (% 9) is fixed. */
    static class TipRandom extends Random {
        int r = 8;

        /**
         * Only nextInt() is overridden; draws through other Random methods stay random.
         */
        public int nextInt() {
            // The mask keeps 24 bits, so v is never negative and adding r cannot overflow. The
            // result is then congruent to r modulo 9 for r in 0..8. For example, v = 100 gives 100
            // - 1 + 8 = 107, and 107 % 9 = 8.
            int v = super.nextInt() & 0x0FFFFFF;
            return v - v % 9 + r;
        }
    }

    static final TipRandom random = new TipRandom();

    @BeforeClass
    public static void boot() throws Exception {
        // Installed before the MIDlet boots, so every draw through s_random, from the first start
        // on, uses it.
        GameScreen.s_random = random;
        GameHarness.start();
        // A new install lands on page 74, and each test starts from the state the previous one
        // left.
        GameHarness.waitScreen(74);
    }

    /**
     * Reads a private field of the live menu screen, so each call returns the value it holds now.
     */
    static Object field(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(DCLassoWonder.menuScreen);
    }

    static int cursor() throws Exception {
        return ((Integer) field("cursor")).intValue();
    }

    static int screen() {
        return DCLassoWonder.menuScreen.screenId;
    }

    /** Waits until the map shows, dismissing a start notice on the way. */
    static void toMap() throws Exception {
        // Page 8 is dismissed only once no next page is queued (nextScreen -1). The loop gives up
        // after 600 frames and leaves the failure to waitScreen.
        for (int i = 0; i < 600 && screen() != 1001; i++) {
            if (screen() == 8 && DCLassoWonder.menuScreen.nextScreen == -1) GameHarness.softKey(true);
            GameHarness.frames(1);
        }
        GameHarness.waitScreen(1001);
    }

    /** Moves the map cursor to c (0 play, 1 visit, 2 wardrobe, 3 café, 4 my stuff). */
    static void cursorTo(int c) throws Exception {
        // Key paths from cursor 0, taken from test b's table: UP goes 0→2→1, LEFT goes 0→3 and
        // RIGHT goes 0→4.
        String path = c == 0 ? "" : c == 1 ? "22" : c == 2 ? "2" : c == 3 ? "4" : "6";
        // UP walks 2→1→0. The loop stops as soon as the cursor reads 0 and never presses more than
        // three times.
        for (int i = 0; i < 3 && cursor() != 0; i++) GameHarness.key(UP);
        GameHarness.keys(path);
        assertEquals(c, cursor());
    }

    /** Saves the player as leaving the game does (onState 3), then starts the game again. */
    static void saveAndRestart() throws Exception {
        // The save runs on the display thread so it cannot interleave with a frame. The checked
        // exception is wrapped because Runnable.run cannot throw it.
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                try {
                    DCLassoWonder.saveRecords(true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // restart() rebuilds the player from the record stores, so only what was saved here
        // survives.
        GameHarness.restart();
    }

    static PlayerState stored() throws Exception {
        PlayerState p = new PlayerState();
        // Reads the stored record directly, independent of the player held in memory.
        p.load(new DataInputStream(new ByteArrayInputStream(Platform.readRecord("PLAYER"))));
        return p;
    }

    @Test
    public void aFirstRunCreatesTheAvatarAndKeepsIt() throws Exception {
        // Row 1 of page 74 leads to page 42, whose left soft key opens the avatar page 16.
        MenuJobsTest.openRow(1);
        GameHarness.waitScreen(42);
        GameHarness.softKey(true);
        GameHarness.waitScreen(16);
        // gender on the first row, skin on the second; the sidebar draws the player as they change
        GameHarness.key(RIGHT);
        assertEquals(1, DCLassoWonder.player.kind);
        GameHarness.key(DOWN);
        GameHarness.softKey(true); // Change
        assertEquals(1, DCLassoWonder.player.variant);
        // The sidebar's draw path runs with the new look; only the absence of an exception is
        // checked.
        GameHarness.paintFrame();
        // The player is registered only once the avatar page is left, which the next two asserts
        // pin down.
        assertFalse(DCLassoWonder.player.isRegistered());
        GameHarness.softKey(false);
        GameHarness.waitScreen(43);
        assertTrue(DCLassoWonder.player.isRegistered());
        GameHarness.softKey(true);
        GameHarness.waitScreen(44);
        GameHarness.softKey(true);
        GameHarness.waitScreen(1001);
        assertEquals("saved on the way to the map", 1, stored().variant);

        // No explicit save before this restart: the save made on the way to the map must be
        // enough.
        GameHarness.restart();
        toMap();
        assertTrue(DCLassoWonder.player.isRegistered());
        assertEquals(1, DCLassoWonder.player.kind);
        assertEquals(1, DCLassoWonder.player.variant);
    }

    @Test
    public void bMapCursorsFollowTheTablesByKeyAndByTap() throws Exception {
        toMap();
        cursorTo(0);
        // Each key acts on the previous cursor, starting from 0. The expected walk is: UP 0→2→1→0,
        // LEFT 0→3, RIGHT 3→0 and 0→4, DOWN 4→1, LEFT 1→3, DOWN 3→1, RIGHT 1→4, UP 4→2.
        int[] keys = {UP, UP, UP, LEFT, RIGHT, RIGHT, DOWN, LEFT, DOWN, RIGHT, UP};
        int[] expect = {2, 1, 0, 3, 0, 4, 1, 3, 1, 4, 2};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.key(keys[i]);
            assertEquals("after key " + i, expect[i], cursor());
            // Three frames let the camera pan finish. viewX and viewY are fixed-point values, so
            // they are compared after fixedToInt.
            GameHarness.frames(3);
            assertEquals(DCLassoWonder.world.getCursorX(expect[i]), GameScreen.fixedToInt(((Integer) field("viewX")).intValue()));
            assertEquals(DCLassoWonder.world.getCursorY(expect[i]), GameScreen.fixedToInt(((Integer) field("viewY")).intValue()));
        }
        // the arrows around the cursor label: up, down, left, right
        Menu label = ((Menu[]) field("itemMenus"))[cursor()];
        // The shift binds looser than the minus, so this is (240 - width) / 2, the centred label
        // on the 240×320 screen. For example, width 100 gives left 70. The label's title ends 25
        // px above the bottom edge.
        int left = 240 - label.width >> 1;
        int top = 320 - 25 - label.titleHeight;
        int mid = top + (label.titleHeight >> 1);
        // Taps 10 px outside the label hit its arrows. From cursor 2, up goes to 1, left from 1
        // goes to 3 and right from 3 goes to 0.
        GameHarness.tap(left + (label.width >> 1), top - 10);
        assertEquals(1, cursor());
        GameHarness.tap(left - 10, mid);
        assertEquals(3, cursor());
        GameHarness.tap(left + label.width + 10, mid);
        assertEquals(0, cursor());
        // the soft-key bar covers all but the top 6 px of the down arrow's box
        GameHarness.tap(left + (label.width >> 1), top + label.titleHeight + 4);
        assertEquals(1, cursor());
        // fire acts on the cursor: offline, visiting needs a café online first
        GameHarness.key(FIRE);
        GameHarness.waitScreen(22);
        // The left soft key keeps page 22 up; only the right one returns to the map, with the
        // cursor unchanged.
        GameHarness.softKey(true);
        GameHarness.frames(5);
        assertEquals(22, screen());
        GameHarness.softKey(false);
        toMap();
        assertEquals(1, cursor());
        // RIGHT moves 1→4, and a tap on the label itself acts as fire, opening page 85.
        GameHarness.key(RIGHT);
        GameHarness.tap(left + 5, top + 2);
        GameHarness.waitScreen(85);
        GameHarness.softKey(false);
        toMap();
        assertEquals(4, cursor());
    }

    /** Page row (1-based) of item row i on its slot page: the labelled rows of that slot in order. */
    static int pageRow(PlayerState p, int item) {
        int n = 0;
        for (int i = 0; i <= item; i++) {
            if (p.getLabel(i).length() > 0 && p.getRowSlot(i) == p.getRowSlot(item)) n++;
        }
        return n;
    }

    /** Focuses page row n of the open page and fires it. */
    static void pick(int n) throws Exception {
        // Sixteen UP presses put the focus on the top row, so the count down starts from row 1
        // whatever was focused before.
        for (int i = 0; i < 16; i++) GameHarness.key(UP);
        for (int i = 1; i < n; i++) GameHarness.key(DOWN);
        GameHarness.key(FIRE);
    }

    @Test
    public void cWardrobeEquipsAnItemPerSlotAndKeepsThem() throws Exception {
        // points from the word game unlock the level-1 items of every slot; the café reloads
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                DCLassoWonder.player.addSteps(2500);
            }
        });
        saveAndRestart();
        toMap();
        PlayerState p = DCLassoWonder.player;
        // Item rows up to activeIndex() are taken as unlocked, and the rows after it as locked.
        int unlocked = p.activeIndex();
        assertTrue(unlocked >= 10);
        cursorTo(2);
        GameHarness.key(FIRE);
        GameHarness.waitScreen(11);
        int[] chosen = new int[5];
        for (int slot = 0; slot < 5; slot++) {
            // Slot pages are 11 to 15 in slot order. RIGHT moves to the next one, and from 15 it
            // comes back to 11.
            GameHarness.waitScreen(11 + slot);
            // the last unlocked item of this slot that is not worn
            for (int i = 0; i <= unlocked; i++) {
                // Skipping the worn item makes every pick a real change, so the assert below
                // proves the pick took effect.
                if (p.getLabel(i).length() > 0 && p.getRowSlot(i) == slot && p.getSlot(slot) != i) chosen[slot] = i;
            }
            pick(pageRow(p, chosen[slot]));
            assertEquals(chosen[slot], p.getSlot(slot));
            if (slot == 0) {
                // a locked item shows page 104, whose back returns here
                for (int i = unlocked + 1; i < 41; i++) {
                    if (p.getLabel(i).length() > 0 && p.getRowSlot(i) == 0) {
                        pick(pageRow(p, i));
                        break;
                    }
                }
                GameHarness.waitScreen(104);
                // Picking a locked item leaves the worn item in place.
                assertEquals(chosen[0], p.getSlot(0));
                GameHarness.softKey(false);
                GameHarness.waitScreen(11);
            }
            GameHarness.key(RIGHT);
        }
        GameHarness.waitScreen(11);
        GameHarness.key(LEFT);
        GameHarness.waitScreen(15);
        GameHarness.softKey(false);
        toMap();
        for (int slot = 0; slot < 5; slot++) assertEquals("saved", chosen[slot], stored().getSlot(slot));

        // No explicit save here: the way back to the map has to have stored all five slots.
        GameHarness.restart();
        toMap();
        for (int slot = 0; slot < 5; slot++) assertEquals(chosen[slot], DCLassoWonder.player.getSlot(slot));
    }

    /** The text of a row of a page, as the page shows it. */
    static String rowText(int page, int row) throws Exception {
        Menu m = ((Menu[]) field("pages"))[page];
        // Menu rows are private and reached by reflection; a null row means the page has no row at
        // that index.
        Field rows = Menu.class.getDeclaredField("rows");
        rows.setAccessible(true);
        Object r = ((Object[]) rows.get(m))[row];
        if (r == null) return null;
        Field text = r.getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(r);
    }

    /** Row 2 opens the trophy page, whose first row names the trophy and how many are held. */
    static void trophyRowOpens(int page, Integer tag, String count) throws Exception {
        pick(2);
        GameHarness.waitScreen(page);
        // tagTable maps a tag to a Vector whose element 0 is the trophy name; text 197 is
        // formatted with that name and the count.
        String name = (String) ((java.util.Vector) DCLassoWonder.tagTable.get(tag)).elementAt(0);
        assertEquals(Platform.format(Platform.getText(197), new String[]{name, count}), rowText(page, 0));
    }

    @Test
    public void dTrophiesListTheTrophiesThePlayerHolds() throws Exception {
        toMap();
        cursorTo(4);
        GameHarness.key(FIRE);
        GameHarness.waitScreen(85);
        // My avatar: the avatar on a screen of its own, back after a pause, Back to page 85
        pick(1);
        // Mode 5 is the avatar screen. After a pause, page 99 shows; its left soft key goes back
        // to that screen, and Back returns to page 85 in mode 1.
        assertEquals(5, GameHarness.mode());
        GameHarness.pauseAndResume();
        GameHarness.waitScreen(99);
        GameHarness.softKey(true);
        GameHarness.frames(3);
        assertEquals(5, GameHarness.mode());
        GameHarness.softKey(false);
        GameHarness.waitScreen(85);
        assertEquals(1, GameHarness.mode());
        pick(2);
        GameHarness.waitScreen(48);
        // With no trophies held, page 48's first row is text 318.
        assertEquals(Platform.getText(318), rowText(48, 0));
        GameHarness.softKey(false);
        GameHarness.waitScreen(85);
        GameHarness.softKey(false);
        toMap();

        // a trophy, as the server reports it, shows with its name and count after the reload
        final Integer tag = (Integer) DCLassoWonder.tagTable.keys().nextElement();
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                // Two increments make the count shown "2".
                DCLassoWonder.player.incrementCount(tag.intValue());
                DCLassoWonder.player.incrementCount(tag.intValue());
            }
        });
        saveAndRestart();
        toMap();
        cursorTo(4);
        GameHarness.key(FIRE);
        GameHarness.waitScreen(85);
        trophyRowOpens(48, tag, "2");
        GameHarness.softKey(false);
        GameHarness.waitScreen(85);
        GameHarness.softKey(false);
        toMap();
    }

    @Test
    public void eStartAndAbsenceNoticesShowOnTheWayToTheMap() throws Exception {
        // tip 6 of showNotice's draw: page 8, after the camera pans to the companion it creates
        random.r = 6;
        GameHarness.restart();
        GameHarness.waitScreen(8);
        random.r = 8;
        while (((Boolean) field("animating")).booleanValue()) GameHarness.frames(1);
        // The tip creates member 1, the companion, labelled with text 175.
        assertEquals(2, DCLassoWonder.world.memberCount);
        assertEquals(Platform.getText(175), DCLassoWonder.world.getMember(1).label);
        assertEquals(Platform.format(Platform.getText(279), new String[]{""}), rowText(8, 0));
        GameHarness.softKey(true);
        GameHarness.waitScreen(1001);

        // three days away
        final int today = (int) (System.currentTimeMillis() / 86400000L);
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                DCLassoWonder.player.lastDay = today - 3;
            }
        });
        saveAndRestart();
        GameHarness.waitScreen(65);
        assertEquals(Platform.format(Platform.getText(266), new String[]{Platform.getText(GameScreen.getAbsenceTextId(3))}),
            rowText(65, 0));
        GameHarness.softKey(true);
        GameHarness.waitScreen(1001);
        // The way to the map stores today's day, which the last restart relies on to show no
        // notice.
        assertEquals(today, DCLassoWonder.player.lastDay);
        // leaving the game saves the day: no second notice on the next start
        saveAndRestart();
        toMap();
    }

    @Test
    public void fCafeInfoShowsTheNameAndTheLevelsProgress() throws Exception {
        toMap();
        cursorTo(3);
        GameHarness.key(FIRE);
        GameHarness.waitScreen(69);
        Menu page = ((Menu[]) field("pages"))[69];
        Field title = Menu.class.getDeclaredField("title");
        title.setAccessible(true);
        // Page 69's title is the café name.
        assertEquals(DCLassoWonder.world.name, title.get(page));
        assertTrue(DCLassoWonder.world.level < 5);
        // Below level 5, row 3 holds the progress text 258.
        assertEquals(Platform.getText(258), rowText(69, 3));
        assertNull("offline there is no café code to show or sync", rowText(69, 5));
        GameHarness.softKey(true);
        // Offline there is no row 5, so the left soft key leaves page 69 up.
        assertEquals(69, screen());
        GameHarness.softKey(false);
        toMap();
        assertEquals(3, cursor());

        // at level 5 all stars are full and the bar goes
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                // 400000 steps are enough to reach level 5 once the café reloads.
                DCLassoWonder.player.addSteps(400000);
            }
        });
        saveAndRestart();
        toMap();
        assertEquals(5, DCLassoWonder.world.level);
        cursorTo(3);
        GameHarness.key(FIRE);
        GameHarness.waitScreen(69);
        assertNull(rowText(69, 3));
        GameHarness.softKey(false);
        toMap();
    }

    /** Waits for page id and for the camera pan before it to end. */
    static void waitPage(int id) throws Exception {
        GameHarness.waitScreen(id);
        while (((Boolean) field("animating")).booleanValue()) GameHarness.frames(1);
        // Two more frames after the pan let the page take keys.
        GameHarness.frames(2);
    }

    /** Answers the open question page (5 or 6) yes (left soft key) or no, and waits out the delay. */
    static void answer(boolean yes) throws Exception {
        int page = screen();
        GameHarness.softKey(yes);
        // Waits up to 300 frames for the page to change after the answer's delay.
        for (int i = 0; i < 300 && screen() == page; i++) GameHarness.frames(1);
    }

    /**
     * A joined café, as the server's reply leaves it (join code, a member, a bonus, the welcome),
     * with no server: the banner, welcome and bonus notice, a visit with the quiz, and the members'
     * trophy pages.
     */
    @Test
    public void gJoinedCafeWelcomesAndItsMembersPlayTheQuiz() throws Exception {
        final Integer tag = (Integer) DCLassoWonder.tagTable.keys().nextElement();
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                // Start state 2 rebuilds the world. The café fields are set in the same
                // display-thread call, so the first frame of the new menu already sees them.
                DCLassoWonder.instance.onState(2);
                DCLassoWonder.onlineEnabled = true;
                SpriteMap w = DCLassoWonder.world;
                w.title = "C4FE";
                w.showWelcome = true;
                w.setBonus(true);
                w.setMemberCount(2);
                PlayerState kim = w.getMember(1);
                kim.label = "Kim";
                // Kim's answers to questions 5..24: odd q gives 2 and even q gives 1, so q = 6
                // gives 1.
                for (int q = 5; q < 25; q++) kim.setEntry(q, q % 2 + 1);
                kim.incrementCount(tag.intValue());
                w.commit();
                // a new avatar a few steps short of its next item
                DCLassoWonder.player.reset(true);
                DCLassoWonder.player.addSteps(200);
            }
        });
        waitPage(8);
        // Page 8 with text 158 shows first; its right soft key leads to page 21, and page 21's
        // left soft key leads to the map.
        assertEquals(Platform.format(Platform.getText(158), null), rowText(8, 0));
        GameHarness.softKey(false);
        waitPage(21);
        GameHarness.softKey(true);
        GameHarness.waitScreen(1001);
        assertTrue("the café name banner", ((Boolean) field("showOverlay")).booleanValue());
        assertEquals(1, DCLassoWonder.visitCount);

        cursorTo(1);
        GameHarness.key(FIRE);
        GameHarness.waitScreen(1002);
        GameHarness.key(RIGHT);
        GameHarness.key(LEFT);
        GameHarness.key(LEFT);
        // Index 1 is Kim, the member set up above.
        assertEquals(1, ((Integer) field("selectedIndex")).intValue());
        GameHarness.key(FIRE);
        waitPage(0);
        GameHarness.softKey(true);
        PlayerState kim = DCLassoWonder.world.getMember(1);
        int asked = 0;
        // Each round: question page 5 about Kim, result page 3, and sometimes page 6 asking the
        // player's own answer. The loop ends on page 2.
        while (screen() != 2) {
            waitPage(5);
            asked++;
            int q = ((Integer) field("questionIndex")).intValue();
            // Yes exactly when Kim's stored answer is 1, so every answer matches hers.
            answer(kim.getEntry(q) == 1);
            assertEquals(3, screen());
            GameHarness.softKey(true);
            GameHarness.frames(2);
            if (screen() == 6) {
                int own = ((Integer) field("questionIndex")).intValue();
                answer(true);
                // A yes on page 6 stores 1 as the player's own answer to that question.
                assertEquals(1, DCLassoWonder.player.getEntry(own));
            }
        }
        assertEquals(5, asked);
        int before = DCLassoWonder.player.getTotal();
        int items = DCLassoWonder.player.activeIndex();
        GameHarness.softKey(true);
        GameHarness.waitScreen(1002);
        // Five questions at 25 points each.
        assertEquals(before + 5 * 25, DCLassoWonder.player.getTotal());
        assertEquals(items + 1, DCLassoWonder.player.activeIndex());
        GameHarness.softKey(false);
        toMap();

        // my stuff: the trophies of the members who hold some
        cursorTo(4);
        GameHarness.key(FIRE);
        GameHarness.waitScreen(85);
        // With a member holding trophies, row 2 opens the member list 86 instead of page 48.
        pick(2);
        GameHarness.waitScreen(86);
        // rowText counts from 0 while pick counts from 1, so Kim on row index 1 is page row 2,
        // which trophyRowOpens fires.
        assertEquals("Kim", rowText(86, 1));
        trophyRowOpens(49, tag, "1");
        GameHarness.softKey(false);
        GameHarness.waitScreen(86);
        GameHarness.softKey(false);
        GameHarness.waitScreen(85);
        GameHarness.softKey(false);
        toMap();
        // The café built by hand here is rebuilt from the record stores before the next test.
        GameHarness.restart();
    }

    /** Reset game, by a player who had an avatar at the start: the map then makes a new one. */
    @Test
    public void hResetGameMakesANewAvatar() throws Exception {
        toMap();
        GameHarness.softKey(false);
        // Row 3 of page 74 leads to page 78, where resetGame deletes the stored player.
        MenuJobsTest.openRow(3);
        GameHarness.waitScreen(78);
        MenuJobsTest.resetGame();
        assertNull(Platform.readRecord("PLAYER"));
        assertFalse(DCLassoWonder.player.isRegistered());
        GameHarness.softKey(false);
        MenuJobsTest.openRow(1);
        GameHarness.waitScreen(42);
        GameHarness.softKey(true);
        GameHarness.waitScreen(16);
        GameHarness.key(RIGHT);
        // RIGHT alone would set kind 1, as in test a; after LEFT it must read 0 again.
        GameHarness.key(LEFT);
        assertEquals("the avatar page takes its keys", 0, DCLassoWonder.player.kind);
    }
}
