/*
 * Stand-in for the JSR-184 (M3G) class of the same name, which MicroEmulator does not have.
 * There is no renderer: it only keeps the format and size that Session's warm-up passes.
 */
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;

    private final int format;
    private final int width;
    private final int height;

    public Image2D(int format, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        // Format is unchecked here, unlike M3G, which rejects unknown formats.
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
