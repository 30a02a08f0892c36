import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.io.HttpConnection;

public class RequestWorker implements Runnable {
    public RequestWorker(HttpConnection a0, DataOutputStream a1, DataInputStream a2) {}
    public static String hostLabel;
    public static int clientId;
    public static int deviceId;
    public static int appId;
    public int state;
    public void run() { }
    public void sendParams(Hashtable a0) { }
    public Hashtable getResponse() { return null; }
    public void abort() { }
}
