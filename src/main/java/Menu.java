import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.io.HttpConnection;

public class Menu {
    public Menu() {}
    public int width;
    public int height;
    public int titleHeight;
    public int selection;
    public int itemCount;
    public static void fillGradient(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { }
    public void init(int a0, int a1, int a2) { }
    public void setSize(int a0, int a1) { }
    public void setTitle(String a0, Image a1, int a2) { }
    public void setItem(int a0, int a1, String a2, Image[] a3, int a4) { }
    public void addSpriteItem(int a0, int a1, String a2, AnimSprite a3, int a4) { }
    public void addTextField(int a0, int a1, String a2, String a3, Object a4, int a5, int a6) { }
    public void addChoice(int a0, String a1, Object a2, String[] a3, Object a4, int a5) { }
    public void addSelector(int a0, String a1, AnimSprite a2, String[] a3, int a4, int a5) { }
    public void setRow(int a0, int[] a1, int[] a2, String[] a3, Image[] a4) { }
    public void clearRow(int a0) { }
    public void setItemSprite(int a0, AnimSprite a1) { }
    public void setItemState(int a0, int a1) { }
    public int getItemState(int a0) { return 0; }
    public void setCommand(int a0, int a1) { }
    public void setCommandHandler(CommandHandler a0) { }
    public void setSkin(Object a0) { }
    public void pack() { }
    public void layout() { }
    public void open() { }
    public void release() { }
    public void resetScroll() { }
    public void setSelected(int a0) { }
    public void setInputActive(boolean a0) { }
    public boolean hasInputField() { return false; }
    public String getText(int a0) { return null; }
    public int getChoice(int a0) { return 0; }
    public int[] update(int a0) { return null; }
    public void paint(Graphics a0, int a1, int a2) { }
    public void handleKey(int a0, int a1) { }
    public void onPointer(int a0, int a1, int a2) { }
    public void addSpriteItem(int a0, int a1, String a2, Sprite a3, int a4) {}
}
