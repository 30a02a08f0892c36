/*
 * Runs ServerClient request chains inside the booted MIDlet against a local CafeServer and checks
 * the requestState each one ends in: 0 after a good chain, 8 with a resultCode after a refusal, 7
 * after an empty reply, 9 after a stop, and 6 when the connection cannot open. Each request runs
 * on its own thread through the send helper, which first resets the static baseUrl and
 * DCLassoWonder.networkError that the client reads. RequestWorker's static deviceId and clientId
 * carry the account from one chain to the next, so the chained test puts clientId back to 0 when
 * done.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** ServerClient's request states against the server stand-in on 127.0.0.1, inside the MIDlet. */
public class ServerClientTest {
    private static CafeServer server;
    private static String root;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.start();
        // Port 0 lets the system choose a free port, and the base URL is built from the port
        // actually bound.
        server = CafeServer.start(0);
        root = "http://127.0.0.1:" + server.port() + "/";
        // The extra /empty/ context answers 200 with a length of -1, which HttpServer sends as a
        // reply with no body.
        server.http().createContext("/empty/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
    }

    @AfterClass
    public static void shutDown() {
        // Clearing the static base URL keeps later classes from sending to a server that is
        // stopped.
        ServerClient.baseUrl = null;
        if (server != null) server.stop();
    }

    private static ServerClient send(String path, int[] endpoints, Hashtable params, boolean stop)
            throws Exception {
        // The client reads its endpoint from the static base URL, so each call sets it before
        // building the client.
        ServerClient.baseUrl = root + path;
        DCLassoWonder.networkError = false;
        ServerClient sc = new ServerClient();
        // Every queued endpoint gets the same params table, which is how the calls of one chain
        // share parameters.
        for (int i = 0; i < endpoints.length; i++) sc.queueRequest(endpoints[i], params);
        // openConnection must report 0 before the thread starts, otherwise run has nothing to
        // send.
        assertEquals(0, sc.openConnection());
        Thread t = new Thread(sc);
        t.start();
        // The stop flag is raised only after the thread has started, so the client sees it in the
        // middle of its request.
        if (stop) DCLassoWonder.stopRequested = true;
        // The wait is bounded at 40 seconds, and the finished flag then shows whether run returned
        // rather than timing out.
        t.join(40000);
        assertTrue("the request thread ended", sc.finished);
        return sc;
    }

    @Test
    public void chainedCallsShareParametersAndMergeReplies() throws Exception {
        Hashtable av = new Hashtable();
        av.put("gen", new Integer(1));
        av.put("cig", new Integer(0));
        av.put("sfg", new Integer(0));
        av.put("sc", new Integer(1));
        av.put("gr", "hello");
        av.put("ta", "0120");
        Hashtable p = new Hashtable();
        p.put("nm", "Ann");
        p.put("av", av);
        p.put("cn", "Corner");
        // The first chain runs with client id 0, and the cid it returns becomes the id for the
        // next chain.
        RequestWorker.deviceId = 77;
        RequestWorker.clientId = 0;
        // Endpoints 0, 5 and 9 go out as one chain carrying the name, the avatar table and a café
        // name.
        ServerClient sc = send("services/adapter/APP_ID/", new int[]{0, 5, 9}, p, false);
        assertEquals(0, sc.requestState);
        Hashtable r = sc.takeResponse();
        RequestWorker.clientId = ((Integer) r.get("cid")).intValue();

        // The score reported first is in the avatars the same chain returns.
        p = new Hashtable();
        p.put("pts", new Integer(120));
        // Score 120 is reported by endpoint 8 first, so endpoint 6 in the same chain already
        // returns it in both "scr" and the member's avatar.
        sc = send("services/adapter/APP_ID/", new int[]{8, 6}, p, false);
        r = sc.takeResponse();
        assertEquals(new Integer(120), r.get("scr"));
        Hashtable cafe = (Hashtable) r.get("cafe");
        assertEquals("Corner", cafe.get("nm"));
        assertArrayEquals(new String[]{"Corner"}, (String[]) r.get("cn"));
        Hashtable member = (Hashtable) ((Vector) cafe.get("mb")).elementAt(0);
        assertEquals("Ann", member.get("nm"));
        // The member avatar returned by the server is restored into a new player with the booted
        // world as context, and it keeps the first chain's group text.
        PlayerState ps = new PlayerState();
        ps.context = DCLassoWonder.world;
        ps.restoreState((Hashtable) member.get("av"), (Vector) member.get("tags"), true);
        assertEquals(120, ps.score);
        assertEquals("hello", ps.group);
        // The id is put back to 0 so later tests start as a new client.
        RequestWorker.clientId = 0;
    }

    @Test
    public void aRefusalEndsInStateEightWithItsCode() throws Exception {
        Hashtable p = new Hashtable();
        p.put("nm", "Nobody");
        p.put("pin", "1234");
        // The server refuses this name and pin with code 3. The client ends in state 8, raises the
        // global network error and keeps no response.
        ServerClient sc = send("services/adapter/APP_ID/", new int[]{1, 3}, p, false);
        assertEquals(8, sc.requestState);
        assertEquals(3, sc.resultCode);
        assertTrue(DCLassoWonder.networkError);
        assertNull(sc.takeResponse());
    }

    @Test
    public void anEmptyReplyEndsInStateSeven() throws Exception {
        // No params are sent, and the body-less reply from the /empty/ context gives state 7.
        ServerClient sc = send("empty/", new int[]{6}, null, false);
        assertEquals(7, sc.requestState);
        assertNull(sc.takeResponse());
    }

    @Test
    public void stoppingAnAvatarUploadEndsInStateNine() throws Exception {
        // Stopping during endpoint 7 gives state 9, and the client clears the stop request again
        // while raising the network error.
        ServerClient sc = send("services/adapter/APP_ID/", new int[]{7}, null, true);
        assertEquals(9, sc.requestState);
        assertFalse(DCLassoWonder.stopRequested);
        assertTrue(DCLassoWonder.networkError);
        assertNull(sc.takeResponse());
    }

    @Test
    public void aConnectionThatCannotOpenPaintsItsMessage() throws Exception {
        // An unknown URL scheme makes openConnection return -1 and leaves the request in state 6.
        ServerClient.baseUrl = "nosuch://x/";
        final ServerClient sc = new ServerClient();
        sc.queueRequest(6, null);
        assertEquals(-1, sc.openConnection());
        assertEquals(6, sc.requestState);
        final Throwable[] failure = {null};
        // The popup is painted on the display thread into an off-screen 240x320 image. Any
        // throwable is captured and shown as the assertion message.
        GameHarness.onDisplay(new Runnable() {
            public void run() {
                try {
                    sc.paintPopup(Image.createImage(240, 320).getGraphics());
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        assertNull(String.valueOf(failure[0]), failure[0]);
    }
}
