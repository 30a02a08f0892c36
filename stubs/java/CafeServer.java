/*
 * Stand-in for the game's server. The game's real server is not here: this is a small
 * in-memory server for tests and local play, written from what the client sends and reads
 * (ServerClient, RequestWorker, PlayerState.putState/restoreState, MenuScreen.buildListPage/
 * buildTablePage). It runs on the desktop JDK only and is not part of the game jar.
 *
 * Usage: java CafeServer PORT [NEWS LABEL LINK] (0 = any free port). It prints "port N" once it
 * listens on 127.0.0.1:N; the game's server URL is then http://127.0.0.1:N/. The news text, its
 * soft-key label and its link, when given, go out with the bonus check.
 *
 * Requests are POSTed to /services/adapter/APP_ID/<endpoint>; both bodies use RequestWorker's
 * tagged format. A request holding "*chain*" runs every listed call in order with the same
 * parameters and one merged reply. A refused call stops the chain and the reply is only
 * "retc" (non-zero) and "msg".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Serves game requests over local HTTP from two in-memory lists, accounts and cafes, which last
 * only as long as the process. handle() accepts only POSTs to a listed endpoint, decodes the
 * tagged request and encodes the reply; any exception while doing so gives status 400. answer() is
 * synchronized, so one request at a time reads or changes the lists. The caller's account is
 * looked up from "cid", and a registration or login earlier in a chain replaces it for the calls
 * that follow. A cafe's level and score come from the summed scores of its members.
 */
public class CafeServer implements HttpHandler {
    static final String PREFIX = "/services/adapter/APP_ID/";
    static final String[] ENDPOINTS = {
        "reg/newAccount", "account/login", "account/validateAccountWithPhoneNumber",
        "avatar/getAvatar", "cafe/joinCafe", "avatar/createAvatar", "cafe/getCafe",
        "avatar/updateAvatar", "stats/reportStats", "cafe/createCafe", "misc/getHotChocolate",
        "cafe/getTrophyNames", "stats/getLeaderBoardList", "stats/getLeaderBoard",
        "account/isAccountValidated"
    };
    // Score a cafe needs for each level, as the client's MenuScreen.upgradeCosts.
    static final int[] LEVEL_COSTS = {0, 28500, 48000, 60000, 120000};
    static final int MAX_MEMBERS = 17;

    static class Account {
        int id;
        String name;
        int device;
        String pin;
        int state;
        Hashtable avatar;
        Vector tags = new Vector();
        int score;
        int bonus;
        Vector cafes = new Vector(); // joined cafes, the last one is the current cafe
    }

    static class Cafe {
        String id;
        String name;
        Vector members = new Vector(); // Account
    }

    static class Refused extends Exception {
        int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Vector accounts = new Vector();
    private final Vector cafes = new Vector();
    private final Random random = new Random();
    private HttpServer http;
    /** The news from the command line: text, label, link; null for none. */
    public String[] news;

    public static void main(String[] args) throws IOException {
        CafeServer server = start(Integer.parseInt(args[0]));
        if (args.length >= 4) server.news = new String[]{args[1], args[2], args[3]};
        System.out.println("port " + server.port());
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static CafeServer start(int port) throws IOException {
        CafeServer server = new CafeServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext(PREFIX, server);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public HttpServer http() {
        return http;
    }

    public void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring(PREFIX.length());
        byte[] body = null;
        int code = HttpURLConnection.HTTP_OK;
        try {
            if (!"POST".equals(ex.getRequestMethod()) || !isEndpoint(endpoint)) {
                code = HttpURLConnection.HTTP_NOT_FOUND;
            } else {
                Hashtable request = (Hashtable) RequestWorker.readValue(new DataInputStream(ex.getRequestBody()));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                RequestWorker.writeValue(new DataOutputStream(bytes), answer(endpoint, request));
                body = bytes.toByteArray();
            }
        } catch (Exception e) {
            code = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }

    static boolean isEndpoint(String name) {
        for (int i = 0; i < ENDPOINTS.length; ++i)
            if (ENDPOINTS[i].equals(name))
                return true;
        return false;
    }

    synchronized Hashtable answer(String endpoint, Hashtable req) {
        String[] chain = (String[]) req.get("*chain*");
        if (chain == null)
            chain = new String[]{"/" + endpoint};
        Hashtable reply = new Hashtable();
        Account[] current = {byId(req.get("cid"))};
        try {
            for (int i = 0; i < chain.length; ++i) {
                String name = chain[i].substring(1);
                if (!isEndpoint(name))
                    throw new Refused(99, "unknown call " + name);
                call(name, req, current, reply);
            }
        } catch (Refused r) {
            reply = new Hashtable();
            reply.put("retc", new Integer(r.code));
            reply.put("msg", r.getMessage());
            return reply;
        }
        // Avatars and the cafe are read after the whole chain, so they show its final scores.
        if (reply.containsKey("av"))
            reply.put("av", avatarOf(current[0]));
        if (reply.containsKey("cafe"))
            putCafe(reply, current[0]);
        reply.put("retc", new Integer(0));
        return reply;
    }

    private void call(String name, Hashtable req, Account[] current, Hashtable reply) throws Refused {
        Account a = current[0];
        if (name.equals("reg/newAccount")) {
            String nm = text(req, "nm", 1, "no name given");
            int device = number(req, "did");
            Account known = byName(nm);
            // The same device registering its name again gets its account back.
            if (known != null && known.device != device)
                throw new Refused(2, "name " + nm + " is taken");
            if (known == null) {
                known = new Account();
                known.id = 1001 + accounts.size();
                known.name = nm;
                known.device = device;
                accounts.addElement(known);
            }
            current[0] = known;
            putAccount(reply, known);
            return;
        }
        if (name.equals("account/login")) {
            String nm = text(req, "nm", 3, "no name given");
            String pin = text(req, "pin", 5, "no PIN given");
            Account known = byName(nm);
            if (known == null)
                throw new Refused(3, "unknown name " + nm);
            if (known.pin == null)
                throw new Refused(4, "account " + nm + " is not validated");
            if (!known.pin.equals(pin))
                throw new Refused(5, "wrong PIN");
            known.state = 3;
            known.device = number(req, "did");
            current[0] = known;
            putAccount(reply, known);
            return;
        }
        if (a == null)
            throw new Refused(6, "unknown account");
        if (name.equals("account/validateAccountWithPhoneNumber")) {
            String phone = text(req, "ph", 7, "no phone number given");
            a.pin = String.valueOf(1000 + random.nextInt(9000));
            a.state = 2;
            // Stands in for the text message carrying the PIN.
            System.out.println("sms " + phone + " " + a.pin);
            putAccount(reply, a);
        } else if (name.equals("account/isAccountValidated")) {
            putAccount(reply, a);
        } else if (name.equals("avatar/getAvatar")) {
            reply.put("nm", a.name);
            if (a.avatar != null) {
                reply.put("av", avatarOf(a));
                reply.put("tags", a.tags);
            }
        } else if (name.equals("avatar/createAvatar") || name.equals("avatar/updateAvatar")) {
            Object av = req.get("av");
            if (!(av instanceof Hashtable) || !(((Hashtable) av).get("cig") instanceof Integer)
                    || !(((Hashtable) av).get("sfg") instanceof Integer)
                    || !(((Hashtable) av).get("sc") instanceof Integer)
                    || !(((Hashtable) av).get("ta") instanceof String))
                throw new Refused(8, "no avatar given");
            Hashtable stored = new Hashtable();
            if (a.avatar != null && a.avatar.get("gr") != null)
                stored.put("gr", a.avatar.get("gr"));
            else
                stored.put("gr", "");
            for (Enumeration k = ((Hashtable) av).keys(); k.hasMoreElements();) {
                Object key = k.nextElement();
                stored.put(key, ((Hashtable) av).get(key));
            }
            stored.remove("scr");
            a.avatar = stored;
            if (req.get("tags") instanceof Vector)
                a.tags = (Vector) req.get("tags");
            reply.put("av", avatarOf(a));
            reply.put("tags", a.tags);
        } else if (name.equals("stats/reportStats")) {
            int points = number(req, "pts");
            if (points < 0)
                throw new Refused(9, "points must not be negative");
            int[] before = new int[a.cafes.size()];
            for (int i = 0; i < before.length; ++i)
                before[i] = level((Cafe) a.cafes.elementAt(i))[0];
            a.score += points;
            // Every member of a cafe that went up a level gets a hot chocolate.
            for (int i = 0; i < before.length; ++i) {
                Cafe c = (Cafe) a.cafes.elementAt(i);
                if (level(c)[0] > before[i])
                    for (int m = 0; m < c.members.size(); ++m)
                        ((Account) c.members.elementAt(m)).bonus++;
            }
            reply.put("scr", new Integer(a.score));
        } else if (name.equals("cafe/createCafe")) {
            String cn = text(req, "cn", 10, "no cafe name given");
            if (byCafe(cn) != null)
                throw new Refused(11, "cafe " + cn + " exists");
            Cafe c = new Cafe();
            c.id = String.valueOf(5001 + cafes.size());
            c.name = cn;
            cafes.addElement(c);
            join(a, c);
            reply.put("cafe", "");
        } else if (name.equals("cafe/joinCafe")) {
            String cf = text(req, "cf", 12, "no cafe given");
            Cafe c = byCafe(cf);
            if (c == null)
                throw new Refused(13, "unknown cafe " + cf);
            if (!c.members.contains(a) && c.members.size() >= MAX_MEMBERS)
                throw new Refused(14, "cafe " + c.name + " is full");
            join(a, c);
            reply.put("cafe", "");
        } else if (name.equals("cafe/getCafe")) {
            reply.put("cafe", "");
        } else if (name.equals("misc/getHotChocolate")) {
            reply.put("hc", new Integer(a.bonus));
            a.bonus = 0;
            if (news != null) {
                reply.put("nw", news[0]);
                reply.put("na", news[1]);
                reply.put("nl", news[2]);
            }
        } else if (name.equals("cafe/getTrophyNames")) {
            // Rows {tag, name}: every trophy of the game's trophy data (/res/524324.bin: a
            // count, then tag and name each) when it is on the class path, then each other tag
            // an avatar reported, named by its id.
            Hashtable names = new Hashtable();
            Vector tags = new Vector();
            try {
                DataInputStream in = new DataInputStream(CafeServer.class.getResourceAsStream("/res/524324.bin"));
                for (int n = in.readInt(); n > 0; --n) {
                    String tag = String.valueOf(in.readInt());
                    names.put(tag, in.readUTF());
                    tags.addElement(tag);
                }
            } catch (Exception e) {
            }
            for (int i = 0; i < accounts.size(); ++i) {
                Vector own = ((Account) accounts.elementAt(i)).tags;
                for (int t = 0; t < own.size(); ++t) {
                    String tag = String.valueOf(((Hashtable) own.elementAt(t)).get("tag"));
                    if (!tags.contains(tag))
                        tags.addElement(tag);
                }
            }
            String[][] tn = new String[tags.size()][];
            for (int i = 0; i < tn.length; ++i)
                tn[i] = new String[]{(String) tags.elementAt(i),
                    names.containsKey(tags.elementAt(i)) ? (String) names.get(tags.elementAt(i)) : "#" + tags.elementAt(i)};
            reply.put("tn", tn);
        } else if (name.equals("stats/getLeaderBoardList")) {
            Hashtable data = new Hashtable();
            Hashtable index = new Hashtable();
            String[] ids = a.cafes.isEmpty() ? new String[]{"pl", "cf"} : new String[]{"pl", "cf", "mb"};
            for (int i = 0; i < ids.length; ++i) {
                Hashtable board = new Hashtable();
                board.put("tl", boardTitle(ids[i], a));
                data.put(ids[i], board);
                index.put(String.valueOf(i), ids[i]);
            }
            reply.put("data", data);
            reply.put("index", index);
        } else if (name.equals("stats/getLeaderBoard")) {
            String id = text(req, "lb", 15, "no leaderboard given");
            if (!id.equals("pl") && !id.equals("cf") && !(id.equals("mb") && !a.cafes.isEmpty()))
                throw new Refused(15, "unknown leaderboard " + id);
            Hashtable board = new Hashtable();
            board.put("tl", boardTitle(id, a));
            board.put("td", table(id, a));
            Hashtable boards = new Hashtable();
            boards.put(id, board);
            reply.put("lb", boards);
        }
    }

    private String boardTitle(String id, Account a) {
        if (id.equals("pl"))
            return "Players";
        if (id.equals("cf"))
            return "Cafes";
        return current(a).name;
    }

    /** Header row, then the top five by score, then the asker's own row if it is lower. */
    private String[][] table(String id, Account a) {
        Vector names = new Vector();
        Vector scores = new Vector();
        String own = a.name;
        if (id.equals("cf")) {
            own = a.cafes.isEmpty() ? null : current(a).name;
            for (int i = 0; i < cafes.size(); ++i) {
                Cafe c = (Cafe) cafes.elementAt(i);
                insert(names, scores, c.name, cafeScore(c));
            }
        } else {
            Vector who = id.equals("pl") ? accounts : current(a).members;
            for (int i = 0; i < who.size(); ++i) {
                Account m = (Account) who.elementAt(i);
                insert(names, scores, m.name, m.score);
            }
        }
        Vector rows = new Vector();
        rows.addElement(new String[]{"rank", "name", "score"});
        for (int i = 0; i < names.size(); ++i)
            if (i < 5 || names.elementAt(i).equals(own))
                rows.addElement(new String[]{String.valueOf(i + 1), (String) names.elementAt(i),
                    String.valueOf(scores.elementAt(i))});
        String[][] td = new String[rows.size()][];
        rows.copyInto(td);
        return td;
    }

    private static void insert(Vector names, Vector scores, String name, int score) {
        int at = 0;
        while (at < scores.size() && ((Integer) scores.elementAt(at)).intValue() >= score)
            ++at;
        names.insertElementAt(name, at);
        scores.insertElementAt(new Integer(score), at);
    }

    private void putAccount(Hashtable reply, Account a) {
        reply.put("cid", new Integer(a.id));
        reply.put("acc", String.valueOf(a.id));
        reply.put("ast", new Integer(a.state));
        reply.put("nm", a.name);
    }

    private static Hashtable avatarOf(Account a) {
        if (a.avatar == null)
            return new Hashtable();
        Hashtable av = new Hashtable();
        for (Enumeration k = a.avatar.keys(); k.hasMoreElements();) {
            Object key = k.nextElement();
            av.put(key, a.avatar.get(key));
        }
        av.put("scr", new Integer(a.score));
        return av;
    }

    /** The current cafe with its members, and the list of the account's cafes. */
    private void putCafe(Hashtable reply, Account a) {
        String[] cn = new String[a.cafes.size()];
        String[] ci = new String[a.cafes.size()];
        for (int i = 0; i < cn.length; ++i) {
            cn[i] = ((Cafe) a.cafes.elementAt(i)).name;
            ci[i] = ((Cafe) a.cafes.elementAt(i)).id;
        }
        reply.put("cn", cn);
        reply.put("ci", ci);
        if (a.cafes.isEmpty()) {
            reply.remove("cafe");
            return;
        }
        Cafe c = current(a);
        int[] lv = level(c);
        Hashtable cafe = new Hashtable();
        cafe.put("id", c.id);
        cafe.put("nm", c.name);
        cafe.put("tt", c.id);
        cafe.put("lv", new Integer(lv[0]));
        cafe.put("lb", new Integer(lv[1]));
        cafe.put("cs", new Integer(cafeScore(c)));
        Vector mb = new Vector();
        for (int i = 0; i < c.members.size(); ++i) {
            Account m = (Account) c.members.elementAt(i);
            // Members without an avatar cannot be drawn, so they are left out.
            if (m.avatar == null)
                continue;
            Hashtable entry = new Hashtable();
            entry.put("id", new Integer(m.id));
            entry.put("nm", m.name);
            entry.put("av", avatarOf(m));
            entry.put("tags", m.tags);
            mb.addElement(entry);
        }
        cafe.put("mb", mb);
        reply.put("cafe", cafe);
    }

    private static void join(Account a, Cafe c) {
        if (!c.members.contains(a))
            c.members.addElement(a);
        a.cafes.removeElement(c);
        a.cafes.addElement(c);
    }

    private static Cafe current(Account a) {
        return (Cafe) a.cafes.lastElement();
    }

    private static int cafeScore(Cafe c) {
        int sum = 0;
        for (int i = 0; i < c.members.size(); ++i)
            sum += ((Account) c.members.elementAt(i)).score;
        return sum;
    }

    /** {level 1..5, score at which that level began} */
    private static int[] level(Cafe c) {
        int score = cafeScore(c);
        int lv = 1;
        int base = 0;
        while (lv < 5 && score - base >= LEVEL_COSTS[lv]) {
            base += LEVEL_COSTS[lv];
            ++lv;
        }
        return new int[]{lv, base};
    }

    private Account byId(Object cid) {
        for (int i = 0; i < accounts.size(); ++i)
            if (new Integer(((Account) accounts.elementAt(i)).id).equals(cid))
                return (Account) accounts.elementAt(i);
        return null;
    }

    private Account byName(String name) {
        for (int i = 0; i < accounts.size(); ++i)
            if (((Account) accounts.elementAt(i)).name.equalsIgnoreCase(name))
                return (Account) accounts.elementAt(i);
        return null;
    }

    /** A cafe by its id (the join code) or its name. */
    private Cafe byCafe(String key) {
        for (int i = 0; i < cafes.size(); ++i) {
            Cafe c = (Cafe) cafes.elementAt(i);
            if (c.id.equals(key) || c.name.equalsIgnoreCase(key))
                return c;
        }
        return null;
    }

    private static String text(Hashtable req, String key, int code, String msg) throws Refused {
        Object v = req.get(key);
        if (!(v instanceof String) || ((String) v).trim().length() == 0)
            throw new Refused(code, msg);
        return ((String) v).trim();
    }

    private static int number(Hashtable req, String key) {
        Object v = req.get(key);
        return v instanceof Integer ? ((Integer) v).intValue() : 0;
    }
}
