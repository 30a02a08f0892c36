import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.io.HttpConnection;

public class Platform {
    public static void register(Session a0) { }
    public static void initGame() { }
    public static void setState(int a0) { }
    public static void flush() { }
    public static FrameTimer getTimer() { return null; }
    public static void pauseAll() { }
    public static void releaseAll() { }
    public static void onPause() { }
    public static void setActive(boolean a0) { }
    public static int getWidth() { return 0; }
    public static int getHeight() { return 0; }
    public static int getSoftKeyBarHeight() { return 0; }
    public static int getGameAction(int a0) { return 0; }
    public static int getSoftKey(int a0) { return 0; }
    public static void clearSoftKeys() { }
    public static void setSoftKey(int a0, int a1) { }
    public static void defineCommand(int a0, int a1, int a2) { }
    public static void setCommandLabel(int a0, String a1) { }
    public static Object findCommand(int a0, int a1) { return null; }
    public static String getText(int a0) { return null; }
    public static String format(String a0, String[] a1) { return null; }
    public static String getProperty(int a0) { return null; }
    public static String getLanguage() { return null; }
    public static Portal getPortal() { return null; }
    public static Image loadImage(int a0) { return null; }
    public static byte[] loadBytes(int a0) { return null; }
    public static DataInputStream openResource(int a0) { return null; }
    public static byte[] readRecord(String a0) { return null; }
    public static void writeRecord(String a0, byte[] a1) { }
    public static void playSound(int a0, int a1) { }
    public static void stopSound() { }
    public static void stopMusic() { }
    public static void updateSound() { }
    public static void setVolume(int a0) { }
    public static void storeVolume(int a0) { }
    public static String[] getVolumeOptions() { return null; }
}
