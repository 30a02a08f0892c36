/*
 * Turns a request Hashtable into one binary POST and turns the reply back into a Hashtable.
 * sendParams encodes the request into body with writeValue. On the worker thread, run posts body,
 * checks for HTTP 200, reads the whole reply with readAll and decodes it with readValue into
 * response. Another thread polls state and may call abort, which closes the streams and connection
 * under run and turns any unfinished request into a failure. sendParams must come before run:
 * while body is still null, run fails at once and ends in state 3.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Sends one request to the server and reads its reply, on its own thread.
 *
 * Both bodies are one tagged value, big-endian, written with DataOutputStream. Tags: 0 null,
 * 1 Integer (int), 2 String (writeUTF), 3 String[] (int n + n writeUTF), 4 String[][] (int n +
 * n String[] bodies), 5 Hashtable (int n + n pairs of writeUTF key and tagged value), 6 Vector
 * (int n + n tagged values). The top level of a request and of a reply is a Hashtable.
 *
 * state is 0 before run, 1 while running, 2 when the reply was read, 3 on any failure.
 */
public class RequestWorker implements Runnable {
    public static String hostLabel;
    public static int clientId;
    public static int deviceId;
    public static int appId;

    /**
     * Volatile, so a thread polling for 2 or 3 sees the values that run and abort write from other
     * threads.
     */
    public volatile int state;

    private HttpConnection connection;
    private DataOutputStream out;
    private DataInputStream in;
    private byte[] body;
    private boolean aborted;
    /**
     * Starts as an empty table, so callers never see null, even when run fails or the reply is
     * empty.
     */
    private Hashtable response = new Hashtable();

    /**
     * The streams may be null; run opens them on the connection then.
     */
    public RequestWorker(HttpConnection connection, DataOutputStream out, DataInputStream in) {
        this.connection = connection;
        this.out = out;
        this.in = in;
    }

    /**
     * Encodes the request only; run sends it.
     */
    public void sendParams(Hashtable request) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each call replaces body, so only the last request encoded before run is sent.
        writeValue(new DataOutputStream(bytes), request);
        body = bytes.toByteArray();
    }

    public void run() {
        state = 1;
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            if (out == null)
                out = connection.openDataOutputStream();
            // Closing the output ends the request body before getResponseCode waits for the
            // server's answer.
            out.write(body);
            out.close();
            // Any status other than 200 counts as a failure, and the reply is not read.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                state = 3;
                return;
            }
            if (in == null)
                in = connection.openDataInputStream();
            byte[] reply = readAll(in);
            // An empty body leaves the empty response, which ServerClient reports as such.
            if (reply.length > 0)
                response = (Hashtable) readValue(new DataInputStream(new ByteArrayInputStream(reply)));
            // A reply that finishes after abort still ends in 3. A top-level value that is not a
            // Hashtable throws ClassCastException, which also ends in 3.
            state = aborted ? 3 : 2;
        } catch (Throwable t) {
            // Catches I/O errors, unknown tags, bad casts and the failures caused by abort closing
            // the streams mid-read.
            state = 3;
        }
    }

    /**
     * Never null: empty until a reply was read.
     */
    public Hashtable getResponse() {
        return response;
    }

    /**
     * Keeps state 2 if the reply was already read and otherwise forces 3. Each close has its own
     * try, so one failing close does not skip the rest.
     */
    public void abort() {
        aborted = true;
        if (state != 2)
            state = 3;
        try {
            if (in != null)
                in.close();
        } catch (Throwable t) {
        }
        try {
            if (out != null)
                out.close();
        } catch (Throwable t) {
        }
        try {
            if (connection != null)
                connection.close();
        } catch (Throwable t) {
        }
        in = null;
        out = null;
        connection = null;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        // Reads 512-byte chunks until read returns 0 or -1.
        while ((n = is.read(buf)) > 0)
            bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    /**
     * Recurses through nested tables and vectors. For example, Integer 7 encodes as the five bytes
     * 01 00 00 00 07.
     */
    public static void writeValue(DataOutputStream dos, Object value) throws IOException {
        if (value == null) {
            dos.writeByte(0);
        } else if (value instanceof Integer) {
            dos.writeByte(1);
            dos.writeInt(((Integer) value).intValue());
        } else if (value instanceof String) {
            dos.writeByte(2);
            dos.writeUTF((String) value);
        } else if (value instanceof String[]) {
            dos.writeByte(3);
            writeStrings(dos, (String[]) value);
        } else if (value instanceof String[][]) {
            String[][] rows = (String[][]) value;
            dos.writeByte(4);
            dos.writeInt(rows.length);
            for (int i = 0; i < rows.length; ++i)
                writeStrings(dos, rows[i]);
        } else if (value instanceof Hashtable) {
            Hashtable table = (Hashtable) value;
            dos.writeByte(5);
            dos.writeInt(table.size());
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                // Keys must be Strings; any other key throws ClassCastException.
                String key = (String) keys.nextElement();
                dos.writeUTF(key);
                writeValue(dos, table.get(key));
            }
        } else if (value instanceof Vector) {
            Vector list = (Vector) value;
            dos.writeByte(6);
            dos.writeInt(list.size());
            for (int i = 0; i < list.size(); ++i)
                writeValue(dos, list.elementAt(i));
        } else {
            // Types outside the tag list, such as Long or Boolean, cannot be encoded.
            throw new IOException("type");
        }
    }

    private static void writeStrings(DataOutputStream dos, String[] list) throws IOException {
        dos.writeInt(list.length);
        for (int i = 0; i < list.length; ++i)
            dos.writeUTF(list[i]);
    }

    public static Object readValue(DataInputStream dis) throws IOException {
        // readByte is signed, so bytes 128..255 arrive negative and fall through to the tag error.
        int tag = dis.readByte();
        switch (tag) {
            case 0:
                return null;
            case 1:
                return new Integer(dis.readInt());
            case 2:
                return dis.readUTF();
            case 3:
                return readStrings(dis);
            case 4: {
                String[][] rows = new String[dis.readInt()][];
                for (int i = 0; i < rows.length; ++i)
                    rows[i] = readStrings(dis);
                return rows;
            }
            case 5: {
                Hashtable table = new Hashtable();
                // A zero or negative count gives an empty table.
                for (int n = dis.readInt(); n > 0; --n) {
                    String key = dis.readUTF();
                    Object value = readValue(dis);
                    // Hashtable cannot hold null, so a key sent with tag 0 is simply absent from
                    // the decoded table.
                    if (value != null)
                        table.put(key, value);
                }
                return table;
            }
            case 6: {
                int n = dis.readInt();
                Vector list = new Vector(n);
                for (int i = 0; i < n; ++i)
                    list.addElement(readValue(dis));
                return list;
            }
        }
        throw new IOException("tag");
    }

    private static String[] readStrings(DataInputStream dis) throws IOException {
        String[] list = new String[dis.readInt()];
        for (int i = 0; i < list.length; ++i)
            list[i] = dis.readUTF();
        return list;
    }
}
