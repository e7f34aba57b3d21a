/*
 * Encodes outgoing requests into opcode-prefixed packets and queues them on a PacketSender, and
 * decodes incoming packets by their first byte into calls on GameSession. Each send method
 * allocates a 2048-byte packet, writes the opcode and its fields, and enqueues it. Broadcast and
 * server messages queue a header packet and the caller's packet together in one batch. dispatch
 * reads the opcode and then length-prefixed fields, each size checked by newArray against the
 * bytes that remain. setSession must be called before dispatch or a failing sendValidation, since
 * both call the session.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Interprets data streams transmitted to or from this system.
 */
public class BinaryProtocol {
    // The session that this protocol sends events to.
    private GameSession session;

    // The utility that will send events on the behalf of this
    // protocol over the network.
    private PacketSender sender;

	/**
	 * Constructs a new BinaryProtocol session.
	 * @param server Passed on to the sender, which does not use it.
	 */
	public BinaryProtocol(String server) {
		// Each protocol owns its own sender, which creates the packet queue and the worker that
		// drains it.
		sender = new PacketSender(server);
	}

	public void setGameName(String gameName) {
		sender.setGameName(gameName);
	}

	public void setInterval(long interval) {
		sender.setInterval(interval);
	}

	public void setHost(String host) {
		sender.setHost(host);
	}

	public void setPort(String port) {
		sender.setPort(port);
	}

	public void sendNotice(String text) {
        // Opcode 20 followed by the length-prefixed text.
        Packet noticePacket = Packet.allocate(2048);
        // For a text that encodes to two bytes, the packet holds 20, then 2, then those two bytes.
        noticePacket.writeByte((byte) 20);
        byte[] value = text.getBytes();
        // The length is a single byte read as 0 to 255, so a longer text cannot be sent. getBytes
        // uses the platform default encoding.
        if (value.length > 255) throw new IllegalArgumentException("Text too long: " + value.length);
        noticePacket.writeByte((byte)value.length);
        noticePacket.writeBytesAll(value);
		sendPacket(noticePacket);
	}

	/**
	 * Sends opcode 2, a flag byte of 1 and the length-prefixed data, followed by the caller's
	 * packet; GameSession passes a channel id as packetData. Both packets reach the sender in a
	 * single enqueue call, header first.
	 */
	public void sendBroadcast(byte[] packetData, Packet packet) {
        Packet broadcastPacket = Packet.allocate(2048);
        Packet[] dispatchList = new Packet[2];
        broadcastPacket.writeByte((byte) 2);
        broadcastPacket.writeByte((byte) 1);
        if (packetData.length > 255) throw new IllegalArgumentException("Data too long: " + packetData.length);
        broadcastPacket.writeByte((byte)packetData.length);
        broadcastPacket.writeBytesAll(packetData);
        packet.setPosition(packet.getCapacity());
        dispatchList[0] = broadcastPacket;
		dispatchList[1] = packet;
		sendPackets(dispatchList);
	}

	/**
	 * Uses the same two-packet layout as sendBroadcast, with opcode 6 and a flag byte of 1 but no
	 * data field.
	 */
	public void sendServerMessage(Packet message) {
        Packet messagePacket = Packet.allocate(2048);
        Packet[] dispatchList = new Packet[2];
        messagePacket.writeByte((byte) 6);
        messagePacket.writeByte((byte) 1);
        message.setPosition(message.getCapacity());
        dispatchList[0] = messagePacket;
		dispatchList[1] = message;
		sendPackets(dispatchList);
	}

	/**
	 * A bare opcode 7. connect queues it last, and the sender starts its worker thread on the
	 * first enqueue while idle, so this is what starts sending.
	 */
	public void sendReset() {
        Packet resetPacket = Packet.allocate(2048);
        resetPacket.writeByte((byte) 7);
        sendPacket(resetPacket);
	}

	/**
	 * Opcode 11 followed by the account strings in the format StringArrayCodec writes.
	 */
	public void sendValidation(String[] account) {
        Packet accountPacket = Packet.allocate(2048);
        accountPacket.writeByte((byte) 11);
		try {
			StringArrayCodec.write(accountPacket, account);
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the error reaches the listener through the session, and the
			// packet is still queued with whatever was written after the opcode.
			session.reportError(e);
			e.printStackTrace();
		}
		sendPacket(accountPacket);

	}

	/**
	 * A single packet is wrapped as a one-element batch so every send goes through the same
	 * enqueue path.
	 */
	private void sendPacket(Packet pkt) {
		sender.enqueue(new Packet[]{pkt});
	}

	private void sendPackets(Packet[] packets) {
		sender.enqueue(packets);
	}

	/**
	 * Allocates a buffer for a length read from the packet, which must
	 * fit within the bytes that remain in it.
	 */
	private static byte[] newArray(Packet packet, int length) {
		// Lengths come from single bytes, read as 0 to 255 (& 0xFF), so a length byte of 0xC8 is
		// 200.
		if (length < 0 || length > packet.remaining()) {
			throw new IllegalArgumentException("Invalid length: " + length);
		}
		return new byte[length];
	}

	/**
	 * Decodes a received packet by its opcode and dispatches it
	 * to the session.
	 */
	public void dispatch(Packet packet) {
		if (packet == null) {
			System.out.println("JMEBinaryPktProtocol Error: Packet contains no data");
			return;
		}

		// Bytes are signed, so a first byte of 0x80 or above is negative and can only reach the
		// default case.
		byte operation = packet.readByte();
		System.out.println("OPCode = " + operation);
		System.out.println();
		switch (operation) {
        case 10:
            try {
                String[] account = StringArrayCodec.read(packet);
                session.deliverValidationRequest(account);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return;
        case 2:
        {
            // Opcode 2 reads a flag and a one-byte-prefixed data field, then continues into case
            // 1, which reads its own flag and header from where this left off; the values read
            // here are not passed on.
            boolean encrypt = packet.readByte() == 1;
            byte[] packetdata = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(packetdata);
            Packet rawPacket = packet.copy();
            // falls through to case 1
        }
        case 1:
        {
            boolean encrypt = packet.readByte() == 1;
            byte[] channelId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(channelId);
            byte[] senderId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(senderId);
            // The count is a signed byte, so 0x80 and above are negative and rejected, which caps
            // targets at 127. For example, 0x03 means three length-prefixed ids follow.
            byte targetSize = packet.readByte();
            if (targetSize < 0 || targetSize > packet.remaining()) {
                throw new IllegalArgumentException("Invalid target count: " + targetSize);
            }
            byte[][] targets = new byte[targetSize][];
            for (int i = 0; i < targetSize; i++) {
                targets[i] = newArray(packet, packet.readByte() & 0xFF);
                packet.readBytes(targets[i]);
            }

            // The copy is taken only after every header field has been read; GameSession hands it
            // to dataArrived without the targets.
            Packet rawPacket = packet.copy();

            session.relayToMany(channelId, senderId, targets, rawPacket);
            return;
        }
        case 3:
        {
            boolean encrypt = packet.readByte() == 1;
            byte[] channelId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(channelId);
            byte[] senderId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(senderId);
            Packet rawPacket = packet.copy();
            session.relayTo(channelId, senderId, rawPacket);
            return;
        }
        case 5:
        {
            boolean encrypt = packet.readByte() == 1;
            byte[] channelId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(channelId);
            byte[] groupId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(groupId);
            byte[] playerId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(playerId);
            Packet rawPacket = packet.copy();
            // GameSession forwards groupId in the sender position and does not pass playerId on.
            session.relayWithTag(channelId, groupId, playerId, rawPacket);
            return;
        }
        // Opcode 9 is accepted and its body is left unread.
        case 9:
            return;
        case 12:
        {
            byte[] payload = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(payload);
            session.deliverLoginAccepted(payload);
            return;
        }
        case 13:
        {
            // This length is a four-byte int rather than a single byte; newArray rejects negative
            // values and any value larger than what remains. The reason is decoded as UTF-8.
            byte[] payload = newArray(packet, packet.readInt());
            packet.readBytes(payload);
            try {
                session.deliverLoginRejected(new String(payload, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return;
        }
        case 14:
        {
            byte[] transmittedSenderId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(transmittedSenderId);
            session.deliverUserLoggedIn(transmittedSenderId);
            return;
        }
        case 15:
        {
            byte[] transmittedPayload = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(transmittedPayload);
            session.deliverUserLoggedOut(transmittedPayload);
            return;
        }
        case 16:
        {
            byte[] transmittedPayload = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(transmittedPayload);
            session.deliverEnd(transmittedPayload);
            return;
        }
        case 17:
        {
            byte[] senderId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(senderId);
            byte[] ttl = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(ttl);
            session.deliverUserJoinedChannel(senderId, ttl);
            return;
        }
        case 18:
        {
            byte[] peerId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(peerId);
            byte[] ttl = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(ttl);
            session.deliverUserLeftChannel(peerId, ttl);
            return;
        }
        case 19:
        {
            byte[] ttl = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(ttl);
            byte[] senderId = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(senderId);
            // Eight bytes follow the two fields. GameSession's deliverTimed has an empty body, so
            // nothing reaches the listener.
            long time = packet.readLong();
            session.deliverTimed(ttl, senderId, time);
            return;
        }

        case 21:
        {
            byte[] value = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(value);
            // The second field has a four-byte length and is decoded with the platform default
            // charset. It is passed on as the channel name, and the first field as the channel id.
            byte[] keyBytes = newArray(packet, packet.readInt());
            packet.readBytes(keyBytes);
            session.deliverJoinedChannel(new String(keyBytes), value);
            return;
        }
        case 23:
        {
            byte[] payload = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(payload);
            session.deliverLeftChannel(payload);
            return;
        }
        case 24:
        {
            byte[] payload = newArray(packet, packet.readByte() & 0xFF);
            packet.readBytes(payload);
            session.deliverServerId(payload);
            return;
        }
        // Unknown opcodes, including negative ones, are logged, and the rest of the packet is left
        // unread.
        default:
            System.out.println("WARNING:Invalid op recieved: " + operation + " ignored.");
		}
	}

	/**
	 * Associates an application session that the
	 * binary protocol will send protocol events to.
	 */
	public void setSession(GameSession session) {
		this.session = session;
	}
	
	/**
	 * The sender clears its queue and stops and closes the worker on a separate thread, so this
	 * returns at once.
	 */
	public void stop() {
		sender.stop();
	}
	
	/**
	 * Blocks the calling thread until the worker is notified; GameSession calls this after
	 * delivering a login rejection.
	 */
	public void pause() {
		sender.pause();
	}
}
