import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The café world: a floor of 24x12 px tiles, 110 object slots {type, x, y} in map pixels, and
 * the members seated on the seat objects. Member 0 is the player. The layout, name and level come
 * from a world data resource; online, the café data from the server sets name, title, level,
 * levelBaseScore, pendingCount, the bonus and the members (setMemberCount, then commit).
 *
 * World data, big-endian: name (UTF), level (int), width and height in tiles (int each), width *
 * height tile bytes row by row, x and y of cursors 0..4 (10 ints), object count (int), then per
 * object type, x, y (int each) and its two mark flags (byte each).
 */
public class SpriteMap {
    public int level;
    /**
     * The café's join code from the server; null for a world that is not a live online café.
     */
    public String title;
    public String name;
    public int width;
    public int height;
    public int memberCount;
    public int levelBaseScore;
    public int pendingCount;
    public boolean bonusChecked;
    public boolean showIntro;
    public boolean showWelcome;
    /**
     * 110 slots; tileFlags keeps two bytes for each, 220 in all.
     */
    public int[][] objects = new int[110][3];
    /**
     * Two marks per object slot, read for tables: 0 none, 1 and 2 their own mark, others a third.
     */
    public byte[] tileFlags = new byte[220];
    public TileMapRenderer tileLayer;

    private PlayerState[] members;
    private int[] cursors = new int[10];
    private byte[] tiles;
    private boolean bonus;

    /**
     * Reads the offline world, resource 524323, with a new player as member 0. The player's name
     * starts empty rather than null, since PlayerState.save writes it.
     */
    public SpriteMap() {
        // Member 0 exists before the world is read, so commit always has the player to seat.
        members = new PlayerState[] {new PlayerState("", 0, true)};
        memberCount = 1;
        DataInputStream in = Platform.openResource(524323);
        try {
            name = in.readUTF();
            level = in.readInt();
            width = in.readInt();
            height = in.readInt();
            tiles = new byte[width * height];
            in.readFully(tiles);
            for (int i = 0; i < cursors.length; i++) {
                cursors[i] = in.readInt();
            }
            int count = in.readInt();
            // count must not exceed 110, the number of object slots.
            for (int i = 0; i < count; i++) {
                objects[i][0] = in.readInt();
                objects[i][1] = in.readInt();
                objects[i][2] = in.readInt();
                tileFlags[i << 1] = in.readByte();
                tileFlags[(i << 1) + 1] = in.readByte();
            }
            // On a read error, the fields read so far stay and the rest keep their defaults.
            in.close();
        } catch (IOException e) {
        }
        // Seats the player and brings the offline level up to the score.
        commit();
    }

    /**
     * Object types 1..54 are drawn with the sprite of the same index; other types have none.
     */
    public static int getSpriteIndex(int type) {
        // Types 0, 55 and above all map to 0.
        return type > 0 && type < 55 ? type : 0;
    }

    /**
     * A world is the player's live online café once the server has given it a join code.
     */
    public boolean isActive() {
        return title != null;
    }

    public boolean hasBonus(boolean check) {
        return bonus;
    }

    public void setBonus(boolean on) {
        bonus = on;
    }

    public PlayerState getMember(int i) {
        return members[i];
    }

    public String getMemberName(int i) {
        return members[i].label;
    }

    public int getMemberX(int i) {
        // Only for seated members; marker -1 is not a slot index.
        return objects[members[i].marker][1];
    }

    public int getMemberY(int i) {
        return objects[members[i].marker][2];
    }

    /**
     * Seat types 45, 46 and 47 are seats 1, 2 and 3 facing left.
     */
    public boolean isMemberFlipped(int i) {
        int type = objects[members[i].marker][0];
        return type == 45 || type == 46 || type == 47;
    }

    /**
     * Keeps the first n members (member 0 stays the player) and adds new blank ones; commit
     * seats them.
     */
    public void setMemberCount(int n) {
        PlayerState[] list = new PlayerState[n];
        for (int i = 0; i < n; i++) {
            // Existing members keep their state; members past n are dropped.
            list[i] = i < members.length ? members[i] : new PlayerState();
        }
        members = list;
        memberCount = n;
    }

    /**
     * Seats member i on the i-th seat object in slot order (marker -1 once the seats run out),
     * and gives every member this world and the player's sprites.
     */
    public void commit() {
        int seat = 0;
        for (int m = 0; m < memberCount; m++) {
            // Seats are taken in slot order, each only once, because seat advances past a taken
            // one.
            while (seat < objects.length && !isSeat(objects[seat][0])) {
                seat++;
            }
            // Members left without a seat get marker -1 and have no map position.
            members[m].marker = seat < objects.length ? seat++ : -1;
            members[m].context = this;
            // Every member shares member 0's sprite array.
            members[m].sprites = members[0].sprites;
        }
        checkLevel();
    }

    private static boolean isSeat(int type) {
        return type == 1 || type == 2 || type == 3 || type == 45 || type == 46 || type == 47;
    }

    /**
     * Map pixel position of cursor c (0..4).
     */
    public int getCursorX(int c) {
        // Cursors are stored as x, y pairs: cursor 2 is at indices 4 and 5.
        return cursors[c << 1];
    }

    public int getCursorY(int c) {
        return cursors[(c << 1) + 1];
    }

    /**
     * The café score: the members' totals added up.
     */
    public int getScore() {
        int score = 0;
        for (int m = 0; m < memberCount; m++) {
            score += members[m].getTotal();
        }
        return score;
    }

    /**
     * Offline the level rises each time the score passes the level's cost in
     * MenuScreen.upgradeCredits, the scale page 69 shows for such worlds; online the server sets
     * the level.
     */
    private void checkLevel() {
        if (isActive()) return;
        // The level stops at 5, so upgradeCredits is read at 0..4. With costs 100 and 200 for
        // levels 0 and 1, a score of 320 from base 0 gives level 2 with base 300.
        while (level < 5 && getScore() - levelBaseScore >= MenuScreen.upgradeCredits[level]) {
            levelBaseScore += MenuScreen.upgradeCredits[level];
            level++;
        }
    }

    /**
     * Gives the members the sprites and builds the floor from tileset, whose 24x12 tiles are
     * numbered row by row.
     */
    public void loadGraphics(AnimSprite[] sprites, Image tileset) {
        for (int m = 0; m < memberCount; m++) {
            members[m].sprites = sprites;
        }
        tileLayer = new TileMapRenderer();
        // Tiles are 24x12 px; the screen size gives the visible part of the floor.
        tileLayer.initialize(tileset, 24, 12, width, height, Platform.getWidth(),
            Platform.getHeight(), tiles);
    }

    /**
     * Runs while the map is shown: the members' animation clocks advance, the intro tour counts
     * as seen, and the offline level catches up with the score.
     */
    public void update(int dt) {
        for (int m = 0; m < memberCount; m++) {
            members[m].advanceTime(dt);
        }
        // The intro counts as seen from the first update of the shown map onward.
        showIntro = false;
        checkLevel();
    }
}
