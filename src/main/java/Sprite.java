import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.io.HttpConnection;

public class Sprite {
    public Sprite(short[] a0, boolean a1) {}
    public static short[] loadImage(int a0) { return null; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public int getAnchorX() { return 0; }
    public int getAnchorY() { return 0; }
    public void setFrame(int a0) { }
    public void paint(Graphics a0, int a1, int a2) { }
    public void update(int a0) { }
}
