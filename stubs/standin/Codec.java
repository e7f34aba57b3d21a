/*
 * Stand-in side of the client's Hashtable codec (the format ChatHallUi.readHashtable and
 * writeHashtable use): a 4-byte body length, the "cmd" value as UTF, then per entry the key as
 * UTF, one type byte and the value. Used by the stand-in game server and gateway in stubs/.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Codec {

    /** A message: "cmd" plus typed fields, in the order they were put. */
    public static class Msg extends LinkedHashMap<String, Object> {
        public Msg(String cmd) {
            put("cmd", cmd);
        }

        public Msg with(String key, Object value) {
            put(key, value);
            return this;
        }

        public String cmd() {
            return (String) get("cmd");
        }

        public String str(String key) {
            Object v = get(key);
            return v == null ? null : v.toString();
        }

        public int num(String key) {
            return ((Number) get(key)).intValue();
        }
    }

    public static byte[] encode(Msg msg) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            for (Map.Entry<String, Object> e : msg.entrySet()) {
                if (e.getKey().equals("cmd")) continue;
                Object v = e.getValue();
                out.writeUTF(e.getKey());
                if (v instanceof Integer) {
                    out.writeByte(0);
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte(1);
                    out.writeLong((Long) v);
                } else if (v instanceof Boolean) {
                    out.writeByte(2);
                    out.writeBoolean((Boolean) v);
                } else if (v instanceof String) {
                    out.writeByte(4);
                    out.writeUTF((String) v);
                } else if (v instanceof byte[]) {
                    out.writeByte(5);
                    out.writeInt(((byte[]) v).length);
                    out.write((byte[]) v);
                } else if (v instanceof Byte) {
                    out.writeByte(8);
                    out.writeByte((Byte) v);
                } else if (v instanceof Short) {
                    out.writeByte(9);
                    out.writeShort((Short) v);
                } else {
                    throw new IllegalArgumentException("no type code for " + e.getKey());
                }
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream head = new DataOutputStream(all);
            head.writeInt(body.size());
            head.writeUTF(msg.cmd());
            body.writeTo(all);
            return all.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Msg decode(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        Msg msg = new Msg(in.readUTF());
        in.readFully(body);
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
        while (d.available() > 0) {
            String key = d.readUTF();
            int type = d.readByte();
            switch (type) {
                case 0: msg.put(key, d.readInt()); break;
                case 1: msg.put(key, d.readLong()); break;
                case 2: msg.put(key, d.readBoolean()); break;
                case 4: msg.put(key, d.readUTF()); break;
                case 8: msg.put(key, d.readByte()); break;
                case 9: msg.put(key, d.readShort()); break;
                case 7: break;
                default:
                    byte[] b = new byte[d.readInt()];
                    d.readFully(b);
                    msg.put(key, b);
            }
        }
        return msg;
    }

    /** Several messages back to back, as the client reads plrList, pnList and info. */
    public static byte[] concat(Iterable<Msg> msgs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Msg m : msgs) {
            byte[] b = encode(m);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
