package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoreAndCodecTest {
    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    @Test(timeout = 20000)
    public void hashtableCodecCarriesEachValueType() throws Exception {
        Hashtable h = new Hashtable();
        h.put("cmd", "logAS");
        h.put("headId\0", new Integer(-70000));
        h.put("stamp\1", new Long(1L << 40));
        h.put("last\2", Boolean.TRUE);
        h.put("un\u0004", "玩家一");
        h.put("sex\b", new Byte((byte) 2));
        h.put("tblNum\t", new Short((short) 300));
        h.put("small\n", new Integer(1000));
        h.put("negative\n", new Integer(-5));
        h.put("large\n", new Integer(1 << 30));
        h.put("pnList\u0005", new byte[] {1, 2, 3});
        Hashtable inner = new Hashtable();
        inner.put("cmd", "p1");
        inner.put("sc\0", new Integer(7));
        h.put("inner\u000b", inner);

        Hashtable r = ChatHallUi.readHashtable(ChatHallUi.encodeHashtable(h));
        assertEquals("logAS", r.get("cmd"));
        assertEquals(new Integer(-70000), r.get("headId"));
        assertEquals(new Long(1L << 40), r.get("stamp"));
        assertEquals(Boolean.TRUE, r.get("last"));
        assertEquals("玩家一", r.get("un"));
        assertEquals(new Byte((byte) 2), r.get("sex"));
        assertEquals(new Short((short) 300), r.get("tblNum"));
        assertEquals(new Integer(1000), r.get("small"));
        assertEquals(new Integer(-5), r.get("negative"));
        assertEquals(new Integer(1 << 30), r.get("large"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) r.get("pnList"));
        assertEquals(new Integer(7), ((Hashtable) r.get("inner")).get("sc"));
        assertEquals(0, ChatHallUi.encodeHashtable(new Hashtable()).length);

        // a message that ends inside a small int is read up to there
        Hashtable cut = new Hashtable();
        cut.put("cmd", "x");
        cut.put("small\n", new Integer(300));
        byte[] b = ChatHallUi.encodeHashtable(cut);
        assertEquals("x", ChatHallUi.readHashtable(Arrays.copyOf(b, b.length - 1)).get("cmd"));

        // the other version's codec writes and reads small ints the same way
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HallUi.writeVarInt(-5, out);
        assertEquals(-5, HallUi.readVarInt(new ByteArrayInputStream(out.toByteArray())));
        HallUi.readVarInt(new ByteArrayInputStream(new byte[] {(byte) 0x82}));
    }

    @Test
    public void recordStoreFieldsSurviveAReopen() throws Exception {
        assertTrue(RecordStoreUtil.initStore(15));
        assertNull(RecordStoreUtil.readString(0));
        assertEquals(0, RecordStoreUtil.readInt(2));
        RecordStoreUtil.writeString(0, "小明");
        RecordStoreUtil.writeInt(2, 1);
        RecordStoreUtil.writeString(13, "10086");

        RecordStoreUtil.store.closeRecordStore();
        RecordStoreUtil.store = null;
        RecordStoreUtil.index = null;
        assertTrue(RecordStoreUtil.initStore(15));
        assertEquals("小明", RecordStoreUtil.readString(0));
        assertEquals(1, RecordStoreUtil.readInt(2));
        assertEquals("10086", RecordStoreUtil.readString(13));

        // a different field count starts the store afresh
        RecordStoreUtil.store = null;
        assertTrue(RecordStoreUtil.initStore(16));
        assertNull(RecordStoreUtil.readString(0));
    }
}
