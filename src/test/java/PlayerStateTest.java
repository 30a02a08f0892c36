/*
 * Checks PlayerState's rules for step progress, reset, wardrobe slots, answer entries, saving and
 * merging. Players taken from world.getMember(0) have the world as their context, so the world's
 * level limits which item rows they can unlock. A bare new PlayerState is used where a test only
 * needs the player's own fields. Each test builds its own world and players, so nothing carries
 * over between tests except the booted game.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Avatar rules the menu jobs rest on. Item availability depends on the item labels, so the game
 * is booted for its texts; every test works on its own world and players.
 */
public class PlayerStateTest {
    @BeforeClass
    public static void boot() throws Exception {
        // The harness boots before any PlayerState is built, because unlocking a row depends on
        // whether its item has a label.
        GameHarness.start();
    }

    @Test
    public void stepsUnlockRowsUpToTheWorldLevelAndCountDaysPlayed() {
        SpriteMap world = new SpriteMap();
        PlayerState p = world.getMember(0);
        // A fresh offline world starts at level 1, and a new player's active row starts at 5.
        assertEquals(1, world.level);
        assertEquals(5, p.activeIndex());
        // 314 steps are one short of the first unlock, and step 315 makes row 6 ready and active.
        p.addSteps(314);
        assertFalse(p.hasReady());
        p.addSteps(1);
        assertTrue(p.hasReady());
        assertEquals(6, p.activeIndex());
        // After this call the total is 100315 steps, enough for every row, yet the active row
        // stops at 12, the last labelled row of level 1.
        p.addSteps(100000);
        // rows 11 and 12 have no label for kind 0; row 13 is tier 2
        assertEquals(12, p.activeIndex());
        // With level 1 exhausted there is no next row (-1). Raising the world's level to 2 makes
        // row 13 the next one, with no more steps added.
        assertEquals(-1, p.getNextRow());
        assertEquals(100315, p.getTotal());
        world.level = 2;
        assertEquals(13, p.getNextRow());

        assertEquals(1, p.getDaysPlayed());
        // Moving the stored play day back by one makes the next addSteps count a new day, even
        // with 0 steps, so days played goes from 1 to 2.
        p.playedDay--;
        p.addSteps(0);
        assertEquals(2, p.getDaysPlayed());
    }

    @Test
    public void resetStartsAFreshRegisteredAvatar() {
        PlayerState p = new SpriteMap().getMember(0);
        assertFalse(p.isRegistered());
        // Kind, a slot, points, an entry and a count are all set first, so the assertions show
        // that reset(true) clears each of them.
        p.kind = 1;
        p.setSlot(2, 6);
        p.points = 500;
        p.setEntry(5, 1);
        p.incrementCount(3);
        p.reset(true);
        assertTrue(p.isRegistered());
        // After a reset the five slots hold items 0 to 4 in order, and getRowSlot maps each item
        // back to its slot.
        for (int slot = 0; slot < 5; slot++) {
            assertEquals(slot, p.getRowSlot(p.getSlot(slot)));
            assertEquals(slot, p.getSlot(slot));
        }
        assertEquals(0, p.getTotal());
        assertFalse(p.hasEntry(5));
        assertEquals(0, p.getTotalCount());
        // reset(false) leaves the avatar unregistered again.
        p.reset(false);
        assertFalse(p.isRegistered());
    }

    @Test
    public void wardrobeChangesAreSeenAgainstTheSavedSlots() {
        PlayerState p = new PlayerState();
        // The snapshot is taken first, and slotsChanged compares the current slots with it.
        p.saveSlots();
        int worn = p.getSlot(2);
        p.setSlot(2, 6);
        assertTrue(p.slotsChanged());
        // Putting the worn item back clears the change, so the check compares values and is not a
        // flag set by setSlot.
        p.setSlot(2, worn);
        assertFalse(p.slotsChanged());
    }

    @Test
    public void ownAnswersFillEntriesFiveToTwentyFour() {
        PlayerState p = new PlayerState();
        // setEntry ignores entries 0 to 4, because those are rolled for each round.
        p.setEntry(3, 1);
        assertFalse("entries 0-4 are rolled per round", p.hasEntry(3));
        p.setEntry(5, 2);
        assertEquals(2, p.getEntry(5));
        // Fifty draws sample the random pick. With entry 5 filled, each pick must land in 6 to 24.
        for (int i = 0; i < 50; i++) {
            int q = p.pickEmptyEntry(false);
            assertTrue(q > 5 && q < 25);
        }
        // Once entries 6 to 24 are all answered, no empty entry is left and the pick returns -1.
        for (int q = 6; q < 25; q++) p.setEntry(q, 1);
        assertEquals(-1, p.pickEmptyEntry(false));
    }

    @Test
    public void saveAndLoadKeepTheAvatarAndItsDays() {
        SpriteMap world = new SpriteMap();
        PlayerState p = world.getMember(0);
        p.kind = 1;
        // The kind is set before reset(true), and the registered state and kind both survive the
        // save.
        p.reset(true);
        p.variant = 1;
        p.label = "Ann";
        p.group = "Hi";
        // lastDay is saved as it is. Days played stays 1 after loading.
        p.lastDay = 20000;
        p.setSlot(3, 7);
        p.setEntry(9, 2);
        p.incrementCount(4);
        p.incrementCount(4);
        p.addSteps(400);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The player is written in the binary format and read back into a player that was never
        // given a world.
        p.save(new DataOutputStream(bytes));

        PlayerState q = new PlayerState();
        q.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(q.isRegistered());
        assertEquals(20000, q.lastDay);
        assertEquals(1, q.getDaysPlayed());
        assertEquals(1, q.kind);
        assertEquals(1, q.variant);
        assertEquals("Ann", q.label);
        assertEquals("Hi", q.group);
        assertEquals(7, q.getSlot(3));
        assertEquals(2, q.getEntry(9));
        assertEquals(2, q.getCount(4));
        assertEquals(400, q.getTotal());
        // The loaded copy reaches the same active row as p from the 400 saved steps.
        assertEquals(p.activeIndex(), q.activeIndex());

        // an avatar put without its status comes back with none, and still saves and uploads
        java.util.Hashtable av = new java.util.Hashtable();
        // Passing false puts the avatar without its status. "scr" is then added by hand before
        // restoring with a null tag list.
        p.putState(av, false);
        av.put("scr", new Integer(0));
        q.restoreState(av, null, true);
        // The restored avatar must still save and put itself with status, and its missing group
        // comes out as the empty string.
        q.save(new DataOutputStream(new ByteArrayOutputStream()));
        q.putState(av, true);
        assertEquals("", av.get("gr"));
    }

    @Test
    public void mergingTakesMissingAnswersAndFurtherProgress() {
        SpriteMap world = new SpriteMap();
        PlayerState local = world.getMember(0);
        local.setEntry(5, 1);
        PlayerState server = new PlayerState();
        // The server copy gets the world as context so its 1000 steps unlock rows up to the
        // world's level.
        server.context = world;
        server.setEntry(5, 2);
        server.setEntry(6, 2);
        server.addSteps(1000);
        // Entry 5 exists on both sides and the local answer wins, while entry 6, missing locally,
        // is taken from the server, along with the server's further step progress.
        local.mergeFrom(server);
        assertEquals("own answer kept", 1, local.getEntry(5));
        assertEquals(2, local.getEntry(6));
        assertEquals(server.activeIndex(), local.activeIndex());
        // A null source must be accepted without throwing.
        local.mergeFrom(null);
    }
}
