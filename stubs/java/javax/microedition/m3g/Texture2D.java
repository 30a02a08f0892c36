/*
 * Stand-in for the JSR-184 (M3G) class of the same name, which MicroEmulator does not have.
 * There is no renderer: it only holds the image Session's warm-up gives it.
 */
package javax.microedition.m3g;

public class Texture2D {
    private final Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        // Unlike M3G, image sizes need not be powers of two.
        this.image = image;
    }
}
