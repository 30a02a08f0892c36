import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** RequestWorker's tagged body format, which the game and the server stand-in both speak. */
public class WireFormatTest {
    private static Object roundTrip(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RequestWorker.writeValue(new DataOutputStream(bytes), value);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Object back = RequestWorker.readValue(in);
        assertEquals("the whole body is read", -1, in.read());
        return back;
    }

    @Test
    public void everyValueTypeComesBack() throws IOException {
        Hashtable tag = new Hashtable();
        tag.put("tag", new Integer(-7));
        Vector tags = new Vector();
        tags.addElement(tag);
        tags.addElement(null);
        tags.addElement("\u00e9\u4e2d\u0000");
        Hashtable request = new Hashtable();
        request.put("cid", new Integer(Integer.MAX_VALUE));
        request.put("nm", "");
        request.put("*chain*", new String[]{"/reg/newAccount", "/cafe/getCafe"});
        request.put("td", new String[][]{{"rank", "name"}, {}, {"1", "x"}});
        request.put("tags", tags);

        Hashtable back = (Hashtable) roundTrip(request);
        assertEquals(5, back.size());
        assertEquals(new Integer(Integer.MAX_VALUE), back.get("cid"));
        assertEquals("", back.get("nm"));
        assertArrayEquals(new String[]{"/reg/newAccount", "/cafe/getCafe"}, (String[]) back.get("*chain*"));
        assertArrayEquals(new String[][]{{"rank", "name"}, {}, {"1", "x"}}, (String[][]) back.get("td"));
        Vector list = (Vector) back.get("tags");
        assertEquals(3, list.size());
        assertEquals(new Integer(-7), ((Hashtable) list.elementAt(0)).get("tag"));
        assertNull(list.elementAt(1));
        assertEquals("\u00e9\u4e2d\u0000", list.elementAt(2));
    }

    @Test
    public void otherTypesAndUnknownTagsAreRefused() throws IOException {
        Hashtable request = new Hashtable();
        request.put("flag", Boolean.TRUE);
        try {
            roundTrip(request);
            fail("a Boolean was written");
        } catch (IOException expected) {
        }
        try {
            RequestWorker.readValue(new DataInputStream(new ByteArrayInputStream(new byte[]{9})));
            fail("tag 9 was read");
        } catch (IOException expected) {
        }
    }
}
