/*
 * Encodes outgoing operations as packets that start with an opcode byte, hands them to a
 * MessageDispatcher, and decodes incoming packets by their first byte into calls on the
 * ServerSession. Most fields on the wire are a one-byte unsigned length followed by that many
 * bytes; two use a four-byte big-endian length that newBlock checks against the bytes remaining.
 * The send methods leave each packet's position at the end of what they wrote, and SocketClient's
 * flip turns that position into the length sent. setSession must be called before handlePacket or
 * sendNames's error path, because both call the session directly.
 */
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
        // The bytes use the platform's default charset, so the 255 limit counts encoded bytes, not
        // characters.
        byte[] buf = message.getBytes();
        // a one-byte length: at most 255
        if (buf.length > 255) throw new IllegalArgumentException("Text too long: " + buf.length);
        // Lengths of 128 to 255 become negative bytes; for example, 200 is written as -56, and
        // readers mask with 0xFF to get 200 back.
        packet.writeByte((byte) buf.length);
        // writeBytesAll copies from index 0 of buf and advances the packet's position by
        // buf.length.
        packet.writeBytesAll(buf);
        sendPacket(packet);
    }

    /**
     * OpCode 2: broadcast
     */
    public void sendBroadcast(byte[] channelId, Packet message) {
        Packet packet = Packet.allocate(2048);
        Packet[] array = new Packet[2];

        packet.writeByte((byte) 2);
        // The second byte is a flag; incoming opcodes 1, 2, 3 and 5 read a byte in this place as
        // messagePassed.
        packet.writeByte((byte) 1);
        if (channelId.length > 255) throw new IllegalArgumentException("Data too long: " + channelId.length);
        packet.writeByte((byte) channelId.length);
        packet.writeBytesAll(channelId);
        // Setting the payload's position to its capacity makes flip send the whole payload.
        // setPosition throws IllegalArgumentException if the payload's limit has already dropped
        // below its capacity.
        message.setPosition(message.getCapacity());

        array[0] = packet;
        array[1] = message;
        // Both packets go out as one frame under a single size prefix that sums each packet's
        // remaining bytes after flip; for example, a 3-byte header, a 4-byte channel id and a
        // 100-byte payload give a size of 107.
        sendPackets(array);
    }

    /**
     * OpCode 6: send message
     */
    public void sendReply(Packet message) {
        Packet packet = Packet.allocate(2048);
        Packet[] array = new Packet[2];

        packet.writeByte((byte) 6);
        packet.writeByte((byte) 1);
        message.setPosition(message.getCapacity());
        array[0] = packet;
        array[1] = message;
        sendPackets(array);
    }

    /**
     * OpCode 7: heartbeat
     */
    public void sendHeartbeat() {
        Packet packet = Packet.allocate(2048);
        packet.writeByte((byte) 7);
        // After flip this frame holds one byte, and its size prefix is 1.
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
            // If encoding fails, the error is reported to the session, and the packet is still
            // sent afterwards with whatever was already written.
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
        // Each queue element is a Packet array, and SocketClient writes each array as one
        // size-prefixed frame.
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
        // A zero-length packet makes readByte throw a RuntimeException, which reaches the caller.
        byte operation = packet.readByte();

        System.out.println("OPCode = " + operation);
        System.out.println();

        switch (operation) {
            case 0:
            case 4:
            case 8:
            case 22:
            // Opcodes 0, 4, 8 and 22 are grouped with the default and only print a warning, while
            // opcode 9 is accepted silently.
            default:
                System.out.println("WARNING:Invalid op recieved: " + operation + " ignored.");
                break;
            case 9:
                break;
            /* send text format */
            case 13:
                // The four-byte length goes through newBlock because readBytes copies without
                // checking the limit. For example, a length of 10 with 12 bytes remaining passes,
                // while -1 or 13 throws IllegalArgumentException.
                byte[] reason = newBlock(packet, packet.readInt());
                packet.readBytes(reason);
                try {
                    session.deliverLoginRejected(new String(reason, "UTF-8"));
                } catch (UnsupportedEncodingException ex2) {
                    ex2.printStackTrace();
                }
                break;
            case 12:
                // Masking with 0xFF gives a length from 0 to 255 instead of a negative array size.
                // readBytes does not check the limit, so a length past the end of the backing
                // array raises an index exception from arraycopy.
                byte[] loginPayload = new byte[packet.readByte() & 0xFF];
                packet.readBytes(loginPayload);
                session.deliverLoginAccepted(loginPayload);
                break;
            case 16:
                byte[] endPayload = new byte[packet.readByte() & 0xFF];
                packet.readBytes(endPayload);
                session.deliverEnd(endPayload);
                break;
            case 14:
                byte[] loggedInId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(loggedInId);
                session.deliverUserLoggedIn(loggedInId);
                break;
            case 15:
                byte[] loggedOutId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(loggedOutId);
                session.deliverUserLoggedOut(loggedOutId);
                break;
            case 23:
                byte[] leftChannelId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(leftChannelId);
                session.deliverLeftChannel(leftChannelId);
                break;
            case 17:
                byte[] joinId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(joinId);

                // Opcodes 17, 18 and 19 carry two length-prefixed fields in a row, and each one is
                // read in turn from the current position.
                byte[] joinData = new byte[packet.readByte() & 0xFF];
                packet.readBytes(joinData);
                session.deliverUserJoinedChannel(joinId, joinData);
                break;
            case 10:
                try {
                    String[] account = StringArrayCodec.read(packet);
                    session.deliverValidationRequest(account);
                } catch (UnsupportedEncodingException ex4) {
                    ex4.printStackTrace();
                }
                break;
            case 18:
                byte[] leaveId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(leaveId);

                byte[] leaveData = new byte[packet.readByte() & 0xFF];
                packet.readBytes(leaveData);
                session.deliverUserLeftChannel(leaveId, leaveData);
                break;
            case 19:
                byte[] timedId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(timedId);

                byte[] timedData = new byte[packet.readByte() & 0xFF];
                packet.readBytes(timedData);
                // readLong combines the next eight bytes big-endian, and the session method that
                // receives the value does nothing with it.
                long time = packet.readLong();

                session.ignoreTimedMessage(timedId, timedData, time);
                break;
            case 21:
                byte[] joinedChannelId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(joinedChannelId);

                byte[] joinedChannelName = newBlock(packet, packet.readInt());
                packet.readBytes(joinedChannelName);

                // The name is decoded with the platform default charset, while opcode 13 decodes
                // its text as UTF-8.
                session.deliverJoinedChannel(new String(joinedChannelName), joinedChannelId);
                break;
            case 24:
                byte[] serverId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(serverId);
                session.deliverServerId(serverId);
                break;
            case 2:
                boolean messagePassed = packet.readByte() == 1;
                // Opcode 2 consumes a flag byte and one length-prefixed field, then continues into
                // opcode 1's parsing from the next byte.
                packet.readBytes(new byte[packet.readByte() & 0xFF]);
                packet.copy();
                // falls through to opcode 1
            case 1:
                messagePassed = packet.readByte() == 1;
                byte[] channelId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(channelId);
                byte[] senderId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(senderId);

                // The count is not masked, so a byte of 0x80 or above gives a negative size, and
                // the next line throws NegativeArraySizeException.
                byte arraySize = packet.readByte();
                byte[][] targets = new byte[arraySize][];

                for (int i = 0; i < arraySize; i++) {
                    targets[i] = new byte[packet.readByte() & 0xFF];
                    packet.readBytes(targets[i]);
                }


                // The copy shares the data and the current position, so the session's packet
                // starts at the first payload byte. For example, in a 20-byte block with a 9-byte
                // header, the copy has position 9 and 11 bytes remaining.
                Packet data = packet.copy();
                session.relayArray(channelId, senderId, targets, data);
                break;
            case 3:

                messagePassed = packet.readByte() == 1;
                byte[] pairChannelId = new byte[packet.readByte() & 0xFF];

                packet.readBytes(pairChannelId);
                byte[] pairSenderId = new byte[packet.readByte() & 0xFF];

                packet.readBytes(pairSenderId);
                Packet pairData = packet.copy();

                session.relayPair(pairChannelId, pairSenderId, pairData);
                break;
            case 5:
                messagePassed = packet.readByte() == 1;

                byte[] tagChannelId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(tagChannelId);

                byte[] groupId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(groupId);

                byte[] playerId = new byte[packet.readByte() & 0xFF];
                packet.readBytes(playerId);
                Packet tagData = packet.copy();

                // relayTriple passes only the channel id, the group id and the packet on to the
                // callback.
                session.relayTriple(tagChannelId, groupId, playerId, tagData);

                break;
        }
    }

    private static byte[] newBlock(Packet packet, int size) {
        // Rejects negative sizes and sizes larger than the bytes left between the position and the
        // limit.
        if (size < 0 || size > packet.remaining()) {
            throw new IllegalArgumentException("Invalid block size: " + size);
        }
        return new byte[size];
    }

    public void setSession(ServerSession session) {
        this.session = session;
    }

    public void stop() {
        // The queue is cleared at once, but closing happens on another thread, so this returns
        // before the socket is closed.
        dispatcher.flushAndStop();
    }

    public void awaitResponse() {
        // Blocks the calling thread, which for opcode 13 is the socket reader thread, until the
        // client's write loop notifies.
        dispatcher.awaitReady();
    }
}
