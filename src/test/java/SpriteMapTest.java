/*
 * Checks SpriteMap as built from its data resource: the offline world, its seats for members, how
 * its level follows the player's score, and how AnimSprite reads and steps through frame data.
 * SpriteMap's getSpriteIndex and a sprite resource table are used together to check that every
 * placed object, and each table type, has loadable frames. Each test builds its own world after
 * one game boot.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The café world read from its data resource, its members and level, and sprite frame data. The
 * game is booted first for its texts: PlayerState caches which items have labels.
 */
public class SpriteMapTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.start();
    }

    @Test
    public void offlineWorldSeatsThePlayerAndHasASpriteForEveryObject() throws Exception {
        SpriteMap world = new SpriteMap();
        // A world with no title is offline, and the later level test shows that setting a title
        // makes it active.
        assertFalse(world.isActive());
        assertTrue("page 69 divides by the level's cost", world.level >= 1);
        assertEquals(110, world.objects.length);
        assertTrue(world.tileFlags.length >= 220);
        // Map cells are 24 by 12 pixels, so these are the map's size in pixels.
        int w = world.width * 24;
        int h = world.height * 12;
        assertTrue("the camera clamps to a map at least a screen big", w >= 240 && h >= 320);
        // All five cursor positions lie inside the map.
        for (int c = 0; c < 5; c++) {
            assertTrue(world.getCursorX(c) >= 0 && world.getCursorX(c) < w);
            assertTrue(world.getCursorY(c) >= 0 && world.getCursorY(c) < h);
        }
        assertEquals(1, world.memberCount);
        // The player, member 0, is seated on a map object whose index is its marker, and is bound
        // to this world.
        int seat = world.getMember(0).marker;
        assertTrue(seat >= 0);
        assertSame(world, world.getMember(0).context);
        assertTrue(world.getMemberX(0) > 0 && world.getMemberX(0) < w);

        // The resource holds 229 ints read into slots 1 to 229, so slot 0 is never set and a
        // mapping of 0 counts as missing.
        DataInputStream in = Platform.openResource(524321);
        int[] mappings = new int[230];
        for (int i = 1; i < 230; i++) mappings[i] = in.readInt();
        for (int i = 0; i < 110; i++) {
            if (world.objects[i][0] != 0) {
                // Each placed object with a nonzero type must map to a sprite index whose resource
                // id is set and whose bytes load.
                int index = SpriteMap.getSpriteIndex(world.objects[i][0]);
                assertTrue("object " + i + " has a sprite", index > 0 && mappings[index] > 0);
                assertNotNull(Platform.loadBytes(mappings[index]));
            }
        }
    }

    @Test
    public void addedMembersGetTheirOwnSeatsAndThePlayerStaysMemberZero() {
        SpriteMap world = new SpriteMap();
        PlayerState player = world.getMember(0);
        // The player's sprite array is shared: members added by commit get the same array and the
        // same world.
        Sprite[] sprites = new Sprite[230];
        player.sprites = sprites;
        world.setMemberCount(3);
        world.commit();
        assertSame(player, world.getMember(0));
        int m0 = world.getMember(0).marker;
        int m1 = world.getMember(1).marker;
        int m2 = world.getMember(2).marker;
        // The three seat markers differ pairwise, so no two members share an object.
        assertTrue(m0 != m1 && m1 != m2 && m0 != m2);
        for (int m = 0; m < 3; m++) {
            int type = world.objects[world.getMember(m).marker][0];
            // Seats are objects of types 1 to 3 or 45 to 47, and a member is drawn flipped exactly
            // when its seat type is 45 or more.
            assertTrue("seat type " + type, type == 1 || type == 2 || type == 3 || type >= 45 && type <= 47);
            assertEquals(type >= 45, world.isMemberFlipped(m));
            assertSame(world, world.getMember(m).context);
            assertSame(sprites, world.getMember(m).sprites);
        }
        // Shrinking back to one member keeps the player object itself.
        world.setMemberCount(1);
        assertSame(player, world.getMember(0));
        assertEquals(1, world.memberCount);
    }

    @Test
    public void offlineLevelRisesWithTheScoreButAnOnlineLevelIsKept() {
        SpriteMap world = new SpriteMap();
        // upgradeCredits[level] is the cost of leaving the current level. One point short of it,
        // update keeps level 1.
        int cost = MenuScreen.upgradeCredits[world.level];
        world.getMember(0).points = cost - 1;
        world.update(10);
        assertEquals(1, world.level);
        // Points of upgradeCredits[1] + upgradeCredits[2] pay for two upgrades in one update, from
        // level 1 to 3, and levelBaseScore records that score.
        world.getMember(0).points = cost + MenuScreen.upgradeCredits[2];
        world.update(10);
        assertEquals(3, world.level);
        assertEquals(cost + MenuScreen.upgradeCredits[2], world.levelBaseScore);
        assertEquals(world.getMember(0).getTotal(), world.getScore());

        SpriteMap online = new SpriteMap();
        // Any title makes the world online, and there update leaves the level at 1 even with
        // 100000 points.
        online.title = "CODE";
        assertTrue(online.isActive());
        online.getMember(0).points = 100000;
        online.update(10);
        assertEquals(1, online.level);
    }

    @Test
    public void frameRecordsFollowTheFrameHeaderAndLoopingSpritesAdvance() {
        // no images; frame 0: a mark point and a 10x6 part; frame 1: one 4x4 part
        short[] data = {0, 2,
            2, 100, 3, -9, -1, 0, 0, -5, -6, 0, 10, 6,
            1, 50, -2, -4, 0, 4, 4};
        // Header {0 images, 2 frames}. Frame 0 starts at offset 2: 2 records, 100 ms, then five
        // shorts per record, a mark at (3, -9) and a part at (-5, -6) of 10x6. Frame 1 starts at
        // offset 14: 1 record, 50 ms. The part's offset gives anchor (5, 6), and the first
        // record's x and y sit two shorts past the frame offset.
        AnimSprite s = new AnimSprite(data, true);
        assertEquals(10, s.getWidth());
        assertEquals(6, s.getHeight());
        assertEquals(5, s.getAnchorX());
        assertEquals(6, s.getAnchorY());
        assertEquals(3, s.getFrameData()[s.getFrameOffset() + 2]);
        assertEquals(-9, s.getFrameData()[s.getFrameOffset() + 3]);
        // 99 ms stays on frame 0. One more ms reaches the 100 ms duration and moves to offset 14,
        // and frame 1's 50 ms wraps back to offset 2.
        s.animate(99);
        assertEquals(2, s.getFrameOffset());
        s.animate(1);
        assertEquals(14, s.getFrameOffset());
        s.animate(50);
        assertEquals("wraps to the first frame", 2, s.getFrameOffset());
        s.setFrame(1);
        assertEquals(14, s.getFrameOffset());

        // Built with false, the sprite still sits on frame 0 after 1000 ms.
        AnimSprite still = new AnimSprite(new short[][] {data, data, data}, false);
        still.animate(1000);
        assertEquals(2, still.getFrameOffset());
    }

    @Test
    public void tableSpritesHoldTwoMarkPoints() throws Exception {
        // The same mapping table as above, read from slot 1 on.
        DataInputStream in = Platform.openResource(524321);
        int[] mappings = new int[230];
        for (int i = 1; i < 230; i++) mappings[i] = in.readInt();
        for (int type = 18; type <= 20; type++) {
            AnimSprite table = new AnimSprite(AnimSprite.loadFrames(mappings[SpriteMap.getSpriteIndex(type)]), false);
            short[] frames = table.getFrameData();
            // The first two records of frame 0 are the marks: x must fall within the sprite's
            // width around the anchor, and y on or above the anchor line.
            int offset = table.getFrameOffset() + 2;
            for (int k = 0; k < 2; k++, offset += 5) {
                int x = frames[offset];
                int y = frames[offset + 1];
                assertTrue("mark " + k + " on the table", -table.getAnchorX() <= x
                    && x <= table.getWidth() - table.getAnchorX() && -table.getAnchorY() <= y && y <= 0);
            }
        }
    }
}
