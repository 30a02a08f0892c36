import java.io.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;

/**
 * Bitmap font. The glyphs are cut from one image by a metrics table; characters the table does
 * not map are drawn with the fallback system font in the current colour.
 *
 * Metrics format (big-endian, DataInputStream): u16 count, then per glyph
 * char c, s16 x, s16 y, s16 w, s16 h (the glyph's cell in the image; w is also its advance).
 */
public class Command {
    private Image glyphs;
    private Font fallback;
    /**
     * With no metrics these stay empty, so every character is drawn and measured by the fallback
     * font.
     */
    private String chars = "";
    private short[] cells = new short[0];
    private int glyphHeight;

    public Command(Image glyphs, DataInputStream metrics, Font fallback) throws IOException {
        this.glyphs = glyphs;
        this.fallback = fallback;
        if (metrics != null) {
            int count = metrics.readUnsignedShort();
            StringBuffer sb = new StringBuffer();
            // Each glyph takes four shorts in the order x, y, w, h, and glyph i starts at cells[i
            // * 4].
            cells = new short[count * 4];
            for (int i = 0; i < count; i++) {
                sb.append(metrics.readChar());
                for (int j = 0; j < 4; j++) {
                    cells[i * 4 + j] = metrics.readShort();
                }
                // The line height is the tallest glyph, and shorter glyphs are drawn
                // bottom-aligned to it.
                glyphHeight = Math.max(glyphHeight, cells[i * 4 + 3]);
            }
            chars = sb.toString();
            metrics.close();
        }
    }

    public int getHeight() {
        if (fallback == null) return glyphHeight;
        return Math.max(glyphHeight, fallback.getHeight());
    }

    public int charWidth(char c) {
        // If a character is listed twice in the table, its first cell is used.
        int i = chars.indexOf(c);
        // A null fallback works only for strings whose characters are all in the table.
        if (i < 0) return fallback.charWidth(c);
        return cells[i * 4 + 2];
    }

    public int stringWidth(String s) {
        int w = 0;
        int runStart = 0;
        int n = s.length();
        // Runs of unmapped characters are measured by the fallback font in one call.
        for (int i = 0; i <= n; i++) {
            // At i == n the 0 only forces the last unmapped run to be flushed; no cell is read
            // then.
            int g = i < n ? chars.indexOf(s.charAt(i)) : 0;
            if (i == n || g >= 0) {
                if (i > runStart) w += fallback.substringWidth(s, runStart, i - runStart);
                if (i < n) w += cells[g * 4 + 2];
                runStart = i + 1;
            }
        }
        return w;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        int h = getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the width, rounded down: a 41-pixel string starts 20 pixels left of x.
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // If the glyphs are no taller than the fallback font, the font's baseline is used;
            // otherwise the baseline is the bottom of the line.
            y -= fallback != null && glyphHeight <= fallback.getHeight() ? fallback.getBaselinePosition() : h;
        }
        Font old = g.getFont();
        g.setFont(fallback);
        int runStart = 0;
        int n = s.length();
        for (int i = 0; i <= n; i++) {
            int c = i < n ? chars.indexOf(s.charAt(i)) : 0;
            if (i == n || c >= 0) {
                if (i > runStart) {
                    // Fallback text is bottom-aligned to the line height, as the glyphs are.
                    g.drawSubstring(s, runStart, i - runStart, x, y + h - fallback.getHeight(), Graphics.TOP | Graphics.LEFT);
                    x += fallback.substringWidth(s, runStart, i - runStart);
                }
                if (i < n) {
                    int k = c * 4;
                    g.drawRegion(glyphs, cells[k], cells[k + 1], cells[k + 2], cells[k + 3], 0,
                        x, y + h - cells[k + 3], Graphics.TOP | Graphics.LEFT);
                    x += cells[k + 2];
                }
                runStart = i + 1;
            }
        }
        g.setFont(old);
    }
}
