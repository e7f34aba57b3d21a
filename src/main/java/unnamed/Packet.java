package unnamed;

/**
 * This class is a container for various types of binary IO. The general idea is that the packet class could be
 * used for both encoding and decoding using native Java byte manipulation.
 */
public class Packet {
    private byte[] data;

    private int sequence;
    private int mark = -1;
    private int position = 0;
    private int limit;
    private int capacity;
    private boolean ready = true;

    public Packet() {
    }

    /**
     * Initialize a new packet from existing state
     */
    public Packet(int mark, int position, int limit, int capacity, byte[] data, int sequence) {
        if (capacity < 0)
            throw new IllegalArgumentException();
        this.capacity = capacity;
        this.limit = limit;
        this.position = position;
        if (mark > 0) {
            if (mark > position)
                throw new IllegalArgumentException();
            this.mark = mark;
        }
        this.data = data;
        this.sequence = sequence;
    }

    /**
     * Initialize a new packet with a copy of part of the given data
     */
    public Packet(byte[] data, int start, int len) {
        this.data = new byte[len];
        System.arraycopy(data, start, this.data, 0, len);
        position = 0;
        capacity = len;
        limit = len;
    }

    /**
     * Initialize a new empty packet of the given size
     */
    public Packet(int size) {
        capacity = size;
        limit = size;
        data = new byte[size];
    }

    /**
     * Create a new packet
     *
     * @param size - Size of the packet
     * @return - Resulting packet
     */
    public static Packet allocate(int size) {
        if (size < 0)
            throw new IllegalArgumentException();
        return new Packet(size);
    }

    public static Packet wrap(byte[] data, int start, int len) {
        return new Packet(data, start, len);
    }

    public static Packet wrapArray(byte[] data) {
        return wrap(data, 0, data.length);
    }

    /**
     * Create a packet sharing this packet's data and state
     */
    public Packet copy() {
        return new Packet(mark, position, limit, capacity, data, sequence);
    }

    /**
     * Return the raw data behind the packet
     */
    public byte[] getBytes() {
        return data;
    }

    /**
     * Return the current position and move it forward by one
     */
    public final int advance() {
        if (position < limit)
            return position++;
        else
            throw new RuntimeException();
    }

    /**
     * Read the next byte in the packet
     */
    public byte readByte() {
        return data[advance()];
    }

    /**
     * Write a byte to the packet at the current location
     */
    public Packet writeByte(byte value) {
        data[advance()] = value;
        return this;
    }

    /**
     * Write the first len bytes of the buffer; the offset is not used
     */
    public Packet writeBytes(byte[] buffer, int off, int len) {
        for(int i=0;i < len;i++) {
            writeByte(buffer[i]);
        }
        return this;
    }

    /**
     * Write all bytes of the buffer at the current position
     */
    public Packet writeBytesAll(byte[] buffer) {
        return writeBytes(buffer, position, buffer.length);
    }

    /**
     * Fill a given buffer from the packet
     */
    public Packet readBytes(byte[] buffer) {
        System.arraycopy(data, position, buffer, 0, buffer.length);
        position += buffer.length;
        return this;
    }

    /**
     * Return the capacity of the packet
     */
    public final int getCapacity() {
        return capacity;
    }

    public final Packet flip() {
        limit = position;
        position = 0;
        mark = -1;
        return this;
    }

    public final int remaining() {
        return limit - position;
    }

    public final Packet setPosition(int newPosition) {
        if (newPosition > limit || newPosition < 0)
            throw new IllegalArgumentException();
        position = newPosition;
        if (mark > position)
            mark = -1;
        return this;
    }

    /**
     * Write a signed integer at the current position
     */
    public Packet writeInt(int value) {
        writeByte(topByte(value));
        writeByte(secondByte(value));
        writeByte(thirdByte(value));
        writeByte(lowByte(value));
        return this;
    }

    /**
     * Read an int at the current position
     */
    public int readInt() {
        int retVal = combineInt(data[position + 0], data[position + 1],
                data[position + 2], data[position + 3]);
        position += 4;
        return retVal;
    }

    /**
     * Read a long off the segment
     */
    public long readLong() {
        long retVal = combineLong(data[position + 0], data[position + 1],
                data[position + 2], data[position + 3], data[position + 4],
                data[position + 5], data[position + 6], data[position + 7]);
        position += 8;
        return retVal;
    }

    private int combineInt(byte b1, byte b2, byte b3, byte b4) {
        return (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8
                | (b4 & 0xFF) << 0;
    }

    private static long combineLong(byte b1, byte b2, byte b3, byte b4,
                                    byte b5, byte b6, byte b7, byte b8) {
        return (b1 & 0xFFL) << 56 | (b2 & 0xFFL) << 48 | (b3 & 0xFFL) << 40
                | (b4 & 0xFFL) << 32 | (b5 & 0xFFL) << 24 | (b6 & 0xFFL) << 16
                | (b7 & 0xFFL) << 8 | (b8 & 0xFFL) << 0;
    }

    private byte topByte(int value) {
        return (byte) (value >> 24);
    }

    private byte secondByte(int value) {
        return (byte) (value >> 16);
    }

    private byte thirdByte(int value) {
        return (byte) (value >> 8);
    }

    private byte lowByte(int value) {
        return (byte) (value >> 0);
    }
}
