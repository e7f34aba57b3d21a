/*
 * Drives the client sessions byte by byte. A ServerSocket on port 4000 plays the server for
 * GameSession, reading frames as a 4-byte length and then the body, while ServerSession is fed
 * packets directly. Both report to one GameListener that turns each callback into an Object array
 * in a bounded queue. next() takes those calls in arrival order with a 10-second limit, so each
 * step writes a frame and then waits for its callback.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GameSessionTest {
    /**
     * Holds up to 16 unread calls; add throws once it is full, so each test takes calls as they
     * arrive.
     */
    private final BlockingQueue<Object[]> calls = new ArrayBlockingQueue<Object[]>(16);

    private byte[] frame(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private Object[] next() throws InterruptedException {
        Object[] call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull("no listener call", call);
        return call;
    }

    private final GameListener listener = new GameListener() {
        public void validationDataRequest(String[] names) { calls.add(new Object[] {"names", names}); }
        public void loginAccepted(byte[] data) { calls.add(new Object[] {"data", data}); }
        public void loginRejected(String text) { calls.add(new Object[] {"text", text}); }
        public void userLoggedIn(byte[] key) {}
        public void userLoggedOut(byte[] info) {}
        public void joinedChannel(String event, byte[] data) { calls.add(new Object[] {"named", event, data}); }
        public void leftChannel(byte[] message) {}
        public void userJoinedChannel(byte[] id, byte[] payload) {}
        public void userLeftChannel(byte[] id, byte[] payload) {}
        public void dataArrived(byte[] channel, byte[] sender, Packet body) {
            // Only what the session has left unread in the body is copied, so the call records
            // just the payload after the headers.
            byte[] rest = new byte[body.remaining()];
            body.readBytes(rest);
            calls.add(new Object[] {"routed", channel, sender, rest});
        }
        public void recvServerID(byte[] id) { calls.add(new Object[] {"echo", id}); }
        public void exceptionOccurred(Exception e) { calls.add(new Object[] {"error", e}); }
    };

    @Test
    public void talksToTheServerOverLoopback() throws Exception {
        Emulator.boot();
        try (ServerSocket server = new ServerSocket(4000)) {
            // accept gives up after ten seconds instead of hanging the run if the session never
            // connects.
            server.setSoTimeout(10000);
            GameSession session = new GameSession("ddz", "transport", "127.0.0.1:4000");
            session.setListener(listener);
            session.connect();
            Socket client = server.accept();
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            // After connecting, the session first sends the single byte 7 as a frame.
            assertArrayEquals(new byte[] {7}, frame(in));

            // Length 4, opcode 24, then a one-byte length 2 and the id s1, which arrives through
            // recvServerID.
            out.write(new byte[] {0, 0, 0, 4, 24, 2, 's', '1'});
            Object[] call = next();
            assertEquals("echo", call[0]);
            assertArrayEquals("s1".getBytes(), (byte[]) call[1]);

            // The frame starts with opcode 11, and the null name goes out as an empty string, as
            // StringArrayCodec writes it.
            session.sendValidation(new String[] {"guest", null});
            Packet sent = Packet.wrapArray(frame(in));
            assertEquals(11, sent.readByte());
            assertArrayEquals(new String[] {"guest", ""}, StringArrayCodec.read(sent));

            // Length 10: opcode 3, a byte 1, channel h with length 1, sender s1 with length 2, and
            // the remaining abc passed on as the body.
            out.write(new byte[] {0, 0, 0, 10, 3, 1, 1, 'h', 2, 's', '1', 'a', 'b', 'c'});
            call = next();
            assertEquals("routed", call[0]);
            assertArrayEquals("h".getBytes(), (byte[]) call[1]);
            assertArrayEquals("s1".getBytes(), (byte[]) call[2]);
            assertArrayEquals("abc".getBytes(), (byte[]) call[3]);

            // a one-byte length reads up to 255
            out.write(routedFrame(200));
            call = next();
            assertEquals("routed", call[0]);
            assertEquals(200, ((byte[]) call[1]).length);
            // a name or channel id longer than that cannot be sent
            byte[] tooLong = new byte[300];
            // A 300-byte value does not fit a one-byte length, so both sends throw
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> session.sendNotice(new String(tooLong)));
            assertThrows(IllegalArgumentException.class, () -> session.sendBroadcast(tooLong, Packet.allocate(1)));

            // a refusal carries a 4-byte length and UTF-8 text
            byte[] reason = "密码错误".getBytes("UTF-8");
            // The frame length counts the opcode byte, the 4-byte text length and the text; the
            // text is multi-byte UTF-8, so its byte count is what is sent.
            out.writeInt(5 + reason.length);
            out.write(13);
            out.writeInt(reason.length);
            out.write(reason);
            call = next();
            assertEquals("text", call[0]);
            assertEquals("密码错误", call[1]);
            client.close();
        }
    }

    /** An opcode-3 frame whose channel id has the given length, from sender "s1", body "abc". */
    private static byte[] routedFrame(int channelLength) {
        // For a 200-byte channel: 4 prefix bytes, opcode, the byte 1, the channel length, 200
        // channel bytes, sender length, s1 and abc give 213, so 209 goes in the last prefix byte,
        // read back as 209 by readInt.
        byte[] b = new byte[4 + 3 + channelLength + 3 + 3];
        b[3] = (byte) (b.length - 4);
        b[4] = 3;
        b[5] = 1;
        b[6] = (byte) channelLength;
        // The channel bytes stay zero; only their count is checked.
        b[7 + channelLength] = 2;
        System.arraycopy("s1abc".getBytes(), 0, b, 8 + channelLength, 5);
        return b;
    }

    @Test
    public void packetsAndTheOtherVersionsSession() throws Exception {
        Emulator.boot();
        // a wrapped part of an array starts at its first byte
        Packet part = Packet.wrap(new byte[] {1, 2, 3, 4}, 1, 2);
        assertEquals(2, part.readByte());
        assertEquals(3, part.readByte());
        // a worker that never connected closes quietly
        new SocketClient().close();

        ServerSession session = new ServerSession("ddz", "transport", "127.0.0.1:4000");
        session.setCallback(listener);
        byte[] frame = routedFrame(200);
        // The wrapped packet skips the 4-byte length prefix, so handlePackets gets the frame from
        // its opcode on.
        session.handlePackets(new Packet[] {Packet.wrap(frame, 4, frame.length - 4)});
        Object[] call = next();
        assertEquals("routed", call[0]);
        assertEquals(200, ((byte[]) call[1]).length);
        // ServerSession refuses an overlong text the same way.
        assertThrows(IllegalArgumentException.class, () -> session.sendText(new String(new byte[300])));
    }
}
