import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from frame data, a short[] laid out as:
 *
 *   imageCount, imageCount x {idHigh, idLow}       image resource ids, id = idHigh << 16 | idLow
 *   frameCount, frameCount x frame
 *   frame:      partCount, duration, partCount x {dx, dy, image, w, h}
 *
 * A part draws image number image with its top-left corner at (x + dx, y + dy), where (x, y) is
 * the point given to paint, the sprite's anchor. A part with image -1 is only a point (the table
 * sprites keep their mark positions this way) and is not drawn. w and h are the part's size; the
 * box around all drawn parts of all frames gives getWidth/getHeight, and the anchor's distance
 * from the box's left and top edges gives getAnchorX/getAnchorY. duration is the frame's time in
 * ms; frames advance only in a looping sprite.
 */
public class Sprite {
    protected short[] data;
    protected int[] frameOffsets;
    protected int frame;
    private int time;
    private boolean loop;
    private Image[] images;
    private int anchorX;
    private int anchorY;
    private int width;
    private int height;

    /**
     * loop makes update cycle through the frames; otherwise the frame changes only with setFrame.
     */
    public Sprite(short[] data, boolean loop) {
        this.data = data;
        this.loop = loop;
        int pos = 0;
        images = new Image[data[pos++]];
        for (int i = 0; i < images.length; i++) {
            // idLow is masked so its sign bit cannot spill into the high half: idHigh 8, idLow
            // -32768 gives 0x88000.
            images[i] = Platform.loadImage(data[pos] << 16 | data[pos + 1] & 0xFFFF);
            pos += 2;
        }
        frameOffsets = new int[data[pos++]];
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int f = 0; f < frameOffsets.length; f++) {
            // Each offset points at the frame's partCount; its duration is at offset + 1.
            frameOffsets[f] = pos;
            int parts = data[pos];
            pos += 2;
            for (int p = 0; p < parts; p++, pos += 5) {
                // Parts with image -1 are only points and do not widen the box.
                if (data[pos + 2] < 0) continue;
                left = Math.min(left, data[pos]);
                top = Math.min(top, data[pos + 1]);
                right = Math.max(right, data[pos] + data[pos + 3]);
                bottom = Math.max(bottom, data[pos + 1] + data[pos + 4]);
            }
        }
        // With no drawn part left stays above right, so the anchor and the size stay 0.
        if (left <= right) {
            // Parts from dx -10 to dx 20 with w 5 give anchorX 10 and width 35.
            anchorX = -left;
            anchorY = -top;
            width = right - left;
            height = bottom - top;
        }
    }

    /**
     * Frame data for a sprite of one image with one frame, anchored at its top-left corner.
     */
    public static short[] loadImage(int id) {
        Image img = Platform.loadImage(id);
        // One frame with duration 0 and one part: image 0 at offset 0,0, the full image size.
        return new short[] {1, (short) (id >> 16), (short) id, 1,
            1, 0, 0, 0, 0, (short) img.getWidth(), (short) img.getHeight()};
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getAnchorY() {
        return anchorY;
    }

    /**
     * Shows frame f from its start.
     */
    public void setFrame(int f) {
        // f must lie in 0..frameCount-1, because paint indexes frameOffsets with it.
        frame = f;
        time = 0;
    }

    public void paint(Graphics g, int x, int y) {
        int pos = frameOffsets[frame];
        int parts = data[pos];
        pos += 2;
        for (int p = 0; p < parts; p++, pos += 5) {
            if (data[pos + 2] >= 0) {
                g.drawImage(images[data[pos + 2]], x + data[pos], y + data[pos + 1],
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Advances a looping sprite by dt ms, wrapping from the last frame to the first. A frame with
     * duration 0 holds.
     */
    public void update(int dt) {
        if (!loop) return;
        time += dt;
        int duration;
        // A large dt can pass several frames; a 0 duration stops the loop, so the frame holds.
        while ((duration = data[frameOffsets[frame] + 1]) > 0 && time >= duration) {
            time -= duration;
            frame = (frame + 1) % frameOffsets.length;
        }
    }
}
