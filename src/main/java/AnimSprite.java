import javax.microedition.lcdui.Image;

/**
 * A Sprite loaded from a frame data resource, with access to the current frame's records (the
 * map reads the table sprites' mark positions from them).
 */
public class AnimSprite extends Sprite {
    public AnimSprite(short[] frames, boolean loop) {
        super(frames, loop);
    }

    /**
     * The menu passes the same frame data once per item state; the first set is drawn.
     */
    public AnimSprite(short[][] sets, boolean loop) {
        // Only the first set is kept, so every item state draws the same frames.
        super(sets[0], loop);
    }

    /**
     * The frame data resource id as shorts, each read big-endian from two bytes.
     */
    public static short[] loadFrames(int id) {
        byte[] b = Platform.loadBytes(id);
        // An odd trailing byte is dropped, so 7 bytes give 3 shorts.
        short[] frames = new short[b.length >> 1];
        for (int i = 0; i < frames.length; i++) {
            // The low byte is masked so that its sign does not spread into the high byte. Bytes
            // 0x01, 0xFF give 511, not -1.
            frames[i] = (short) (b[i << 1] << 8 | b[(i << 1) + 1] & 0xFF);
        }
        return frames;
    }

    /**
     * The two extra arguments are always 0 and 1 at the only call site and change nothing.
     */
    public static Image loadImage(int id, int a, int b) {
        return Platform.loadImage(id);
    }

    public short[] getFrameData() {
        return data;
    }

    /**
     * Index in getFrameData() of the current frame: its part count, its duration, then its part
     * records of 5 shorts each.
     */
    public int getFrameOffset() {
        return frameOffsets[frame];
    }

    public void animate(int dt) {
        update(dt);
    }
}
