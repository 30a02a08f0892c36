import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.io.HttpConnection;

public class SpriteMap {
    public int level;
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
    public int[][] objects;
    public byte[] tileFlags;
    public TileMapRenderer tileLayer;
    public static int getSpriteIndex(int a0) { return 0; }
    public boolean isActive() { return false; }
    public boolean hasBonus(boolean a0) { return false; }
    public void setBonus(boolean a0) { }
    public PlayerState getMember(int a0) { return null; }
    public String getMemberName(int a0) { return null; }
    public int getMemberX(int a0) { return 0; }
    public int getMemberY(int a0) { return 0; }
    public boolean isMemberFlipped(int a0) { return false; }
    public void setMemberCount(int a0) { }
    public void commit() { }
    public int getCursorX(int a0) { return 0; }
    public int getCursorY(int a0) { return 0; }
    public int getScore() { return 0; }
    public void loadGraphics(AnimSprite[] a0, Image a1) { }
    public void update(int a0) { }
}
