import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.io.HttpConnection;

public class DCLassoWonder extends Session {
    public void paint(Graphics g) {}
    public void onTick(int dt) {}
    public void onKey(int code, int type) {}
    public void onPointer(int x, int y, int type) {}
    public void onState(int s) {}
    public static DCLassoWonder instance;
    public static PlayerState player;
    public static SpriteMap world;
    public static Settings settings;
    public static MenuScreen menuScreen;
    public static boolean onlineEnabled;
    public static boolean extrasEnabled;
    public static boolean messagingEnabled;
    public static boolean newsEnabled;
    public static boolean portalMode;
    public static boolean hasNews;
    public static boolean registrationPending;
    public static boolean profileChanged;
    public static boolean scoreChanged;
    public static boolean newRecord;
    public static boolean repaintBackground;
    public static boolean loadingDone;
    public static boolean saveDisabled;
    public static boolean carryActive;
    public static boolean shareGroup;
    public static boolean requestPending;
    public static boolean stopRequested;
    public static boolean networkError;
    public static int playMode;
    public static int pauseAction;
    public static int pendingStage;
    public static int visitCount;
    public static int frameTime;
    public static int barWidth;
    public static int errorState;
    public static String newsText;
    public static String newsAction;
    public static String newsLink;
    public static String pendingName;
    public static Hashtable tagTable;
    public static Image[][] itemIcons;
    public static Image logo;
    public static AnimSprite starFull;
    public static AnimSprite starEmpty;
    public static AnimSprite barFull;
    public static AnimSprite barEmpty;
    public boolean isReady() { return false; }
    public static int getAccountState() { return 0; }
    public static String getAccountId() { return null; }
    public static void openLink(String a0) { }
    public static void prepareOverlay() { }
    public static void paintLoading(Graphics a0, int a1, boolean a2) { }
    public static void saveRecords(boolean a0) { }
    public static void closeRecords() { }
}
