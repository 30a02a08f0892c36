import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.io.HttpConnection;

public class MessageData {
    public static void setSubject(String a0) { }
    public static void setBody(String a0) { }
}
