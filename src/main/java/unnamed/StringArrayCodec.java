package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Writes and reads a string array in a packet: the count as one byte, then for each string
 * a 4-byte big-endian byte length and its UTF-8 bytes. A null string is written as "".
 */
public class StringArrayCodec {

    public static void write(Packet packet, String[] strings) throws UnsupportedEncodingException {
        packet.writeByte((byte) strings.length);
        for (int i = 0; i < strings.length; i++) {
            byte[] bytes = (strings[i] == null ? "" : strings[i]).getBytes("UTF-8");
            packet.writeInt(bytes.length);
            packet.writeBytesAll(bytes);
        }
    }

    public static String[] read(Packet packet) throws UnsupportedEncodingException {
        String[] strings = new String[packet.readByte()];
        for (int i = 0; i < strings.length; i++) {
            byte[] bytes = new byte[packet.readInt()];
            packet.readBytes(bytes);
            strings[i] = new String(bytes, "UTF-8");
        }
        return strings;
    }
}
