import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.io.HttpConnection;

public class AnimSprite extends Sprite {
    public AnimSprite(short[] a0, boolean a1) { super(null, a1); }
    public AnimSprite(short[][] a0, boolean a1) { super(null, a1); }
    public static short[] loadFrames(int a0) { return null; }
    public static Image loadImage(int a0, int a1, int a2) { return null; }
    public short[] getFrameData() { return null; }
    public int getFrameOffset() { return 0; }
    public void animate(int a0) { }
}
