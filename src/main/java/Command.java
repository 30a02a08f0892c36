import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.io.HttpConnection;

public class Command {
    public Command(Image a0, DataInputStream a1, Font a2) throws IOException {}
    public int getHeight() { return 0; }
    public int stringWidth(String a0) { return 0; }
    public int charWidth(char a0) { return 0; }
    public void drawString(Graphics a0, String a1, int a2, int a3, int a4) { }
}
