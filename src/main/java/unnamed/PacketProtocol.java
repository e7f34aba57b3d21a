package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Core handler for incoming data. This object will parse a multi-part assembled packet block and then dispatch
 * various notifications to the 'calling' session.
 */
public class PacketProtocol {
    private MessageDispatcher dispatcher;
    private ServerSession session;

    public PacketProtocol(String hostname) {
        dispatcher = new MessageDispatcher(hostname);
    }

    public void setGameName(String gameName) {
        dispatcher.setGameName(gameName);
    }

    public void setInterval(long interval) {
        dispatcher.setInterval(interval);
    }

    public void setHost(String host) {
        dispatcher.setHost(host);
    }

    public void setPort(String port) {
        dispatcher.setPort(port);
    }

    /**
     * OpCode 20: text
     */
    public void sendText(String message) {
        Packet packet = Packet.allocate(2048);
        packet.writeByte((byte) 20);
        byte[] buf = message.getBytes();
        // a one-byte length: at most 255
        if (buf.length > 255) throw new IllegalArgumentException("Text too long: " + buf.length);
        packet.writeByte((byte) buf.length);
        packet.writeBytesAll(buf);
        sendPacket(packet);
    }

    /**
     * OpCode 2: broadcast
     */
    public void sendBroadcast(byte[] one, Packet two) {
        Packet packet = Packet.allocate(2048);
        Packet[] array = new Packet[2];

        packet.writeByte((byte) 2);
        packet.writeByte((byte) 1);
        if (one.length > 255) throw new IllegalArgumentException("Data too long: " + one.length);
        packet.writeByte((byte) one.length);
        packet.writeBytesAll(one);
        two.setPosition(two.getCapacity());

        array[0] = packet;
        array[1] = two;
        sendPackets(array);
    }

    /**
     * OpCode 6: send message
     */
    public void sendReply(Packet two) {
        Packet packet = Packet.allocate(2048);
        Packet[] array = new Packet[2];

        packet.writeByte((byte) 6);
        packet.writeByte((byte) 1);
        two.setPosition(two.getCapacity());
        array[0] = packet;
        array[1] = two;
        sendPackets(array);
    }

    /**
     * OpCode 7: heartbeat
     */
    public void sendHeartbeat() {
        Packet packet = Packet.allocate(2048);
        packet.writeByte((byte) 7);
        sendPacket(packet);
    }

    /**
     * OpCode 11: list of names
     */
    public void sendNames(String[] names) {
        Packet packet = Packet.allocate(2048);
        Packet[] array = new Packet[2];

        packet.writeByte((byte) 11);

        try {
            StringArrayCodec.write(packet, names);
        } catch (UnsupportedEncodingException ex) {
            session.reportError(ex);

            ex.printStackTrace();
        }
        sendPacket(packet);
    }

    private void sendPacket(Packet packet) {
        Packet[] packetArray = new Packet[1];
        packetArray[0] = packet;
        dispatcher.enqueue(packetArray);
    }

    private void sendPackets(Packet[] packet) {
        dispatcher.enqueue(packet);
    }

    /**
     * Parse packet and dispatch notifications
     */
    public void handlePacket(Packet packet) {
        if (packet == null) {
            System.out.println("JMEBinaryPktProtocol Error: Packet contains no data");
            return;
        }
        byte data = packet.readByte();

        System.out.println("OPCode = " + data);
        System.out.println();

        switch (data) {
            case 0:
            case 4:
            case 8:
            case 22:
            default:
                System.out.println(new StringBuffer().append("WARNING:Invalid op recieved: ").append(data).append(" ignored.")
                        .toString());
                break;
            case 9:
                break;
            /* send text format */
            case 13:
                byte[] newBuffer0 = newBlock(packet, packet.readInt());
                packet.readBytes(newBuffer0);
                try {
                    session.notifyText(new String(newBuffer0, "UTF-8"));
                } catch (UnsupportedEncodingException ex2) {
                    ex2.printStackTrace();
                }
                break;
            case 12:
                byte[] newBuffer1 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer1);
                session.deliverValidation(newBuffer1);
                break;
            case 16:
                byte[] newBuffer15 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer15);
                session.deliverAck(newBuffer15);
                break;
            case 14:
                byte[] newBuffer2 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer2);
                session.deliverKeys(newBuffer2);
                break;
            case 15:
                byte[] newBuffer3 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer3);
                session.deliverDigest(newBuffer3);
                break;
            case 23:
                byte[] newBufferSlot = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBufferSlot);
                session.deliverSlot(newBufferSlot);
                break;
            case 17:
                byte[] newBuffer4 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer4);

                byte[] newBuffer4a = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer4a);
                session.relayPairData(newBuffer4, newBuffer4a);
                break;
            case 10:
                try {
                    String[] temp = StringArrayCodec.read(packet);
                    session.deliverNames(temp);
                } catch (UnsupportedEncodingException ex4) {
                    ex4.printStackTrace();
                }
                break;
            case 18:
                byte[] newBuffer5 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer5);

                byte[] newBuffer5a = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer5a);
                session.relayPairBoth(newBuffer5, newBuffer5a);
                break;
            case 19:
                byte[] newBuffer5c = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer5c);

                byte[] newBuffer5aa = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer5aa);
                long time = packet.readLong();

                session.ignoreTimedMessage(newBuffer5c, newBuffer5aa, time);
                break;
            case 21:
                byte[] newBuffer5bb = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer5bb);

                byte[] newBuffer5aaa = newBlock(packet, packet.readInt());
                packet.readBytes(newBuffer5aaa);

                session.relayNamed(new String(newBuffer5aaa), newBuffer5bb);
                break;
            case 24:
                byte[] newBuffer5b = new byte[packet.readByte() & 0xFF];
                packet.readBytes(newBuffer5b);
                session.deliverData(newBuffer5b);
                break;
            case 2:
                boolean messagePassed = packet.readByte() == 1;
                packet.readBytes(new byte[packet.readByte() & 0xFF]);
                packet.copy();
                // falls through to opcode 1
            case 1:
                messagePassed = packet.readByte() == 1;
                byte[] buffer_1 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(buffer_1);
                byte[] buffer_2 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(buffer_2);

                byte arraySize = packet.readByte();
                byte[][] buffer_3 = new byte[arraySize][];

                for (int i = 0; i < arraySize; i++) {
                    buffer_3[i] = new byte[packet.readByte() & 0xFF];
                    packet.readBytes(buffer_3[i]);
                }


                Packet other = packet.copy();
                session.relayArray(buffer_1, buffer_2, buffer_3, other);
                break;
            case 3:

                messagePassed = packet.readByte() == 1;
                byte[] buffer_4 = new byte[packet.readByte() & 0xFF];

                packet.readBytes(buffer_4);
                byte[] buffer_5 = new byte[packet.readByte() & 0xFF];

                packet.readBytes(buffer_5);
                Packet ae = packet.copy();

                session.relayPair(buffer_4, buffer_5, ae);
                break;
            case 5:
                messagePassed = packet.readByte() == 1;

                byte[] buffer_6 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(buffer_6);

                byte[] buffer_7 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(buffer_7);

                byte[] buffer_8 = new byte[packet.readByte() & 0xFF];
                packet.readBytes(buffer_8);
                Packet ae0 = packet.copy();

                session.relayTriple(buffer_6, buffer_7, buffer_8, ae0);

                break;
        }
    }

    private static byte[] newBlock(Packet packet, int size) {
        if (size < 0 || size > packet.remaining()) {
            throw new IllegalArgumentException("Invalid block size: " + size);
        }
        return new byte[size];
    }

    public void setSession(ServerSession session) {
        this.session = session;
    }

    public void start() {
        dispatcher.flushAndStop();
    }

    public void awaitResponse() {
        dispatcher.awaitReady();
    }
}
