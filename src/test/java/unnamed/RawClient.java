package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import standin.Codec;

/** A second client on the game server, speaking the wire protocol directly. */
public class RawClient {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    String id;

    /** Connects as a new guest and joins the hall channel. */
    public RawClient() throws IOException {
        socket = new Socket("127.0.0.1", 4000);
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        frame(new byte[] {7});
        next(24);
        Packet p = Packet.allocate(64);
        p.writeByte((byte) 11);
        StringArrayCodec.write(p, new String[] {"guest", ""});
        byte[] b = new byte[64 - p.remaining()];
        System.arraycopy(p.getBytes(), 0, b, 0, b.length);
        frame(b);
        Packet names = Packet.wrapArray(next(10));
        names.readByte();
        id = StringArrayCodec.read(names)[0];
        next(12);
        frame(new byte[] {20, 8, 'd', 'd', 'z', '_', 'h', 'a', 'l', 'l'});
        next(21);
    }

    /** A second person in the hall, seated at a table and playing there (see play). */
    static RawClient seated(int table, int seat, long wait) throws IOException {
        RawClient c = new RawClient();
        c.request(new Codec.Msg("log").with("subCmd", "logAS"));
        c.request(new Codec.Msg("seat").with("subCmd", "sit").with("tblNo", (short) table).with("seatNo", (byte) seat));
        c.play(wait);
        return c;
    }

    void frame(byte[] body) throws IOException {
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    void request(Codec.Msg msg) throws IOException {
        byte[] h = Codec.encode(msg);
        byte[] b = new byte[h.length + 2];
        b[0] = 6;
        b[1] = 1;
        System.arraycopy(h, 0, b, 2, h.length);
        frame(b);
    }

    /** Skips frames up to the next one with this opcode and returns it. */
    byte[] next(int op) throws IOException {
        while (true) {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            if (b[0] == op) return b;
        }
    }

    /** The next message from the server with this cmd (and subcmd or subCmd, when given). */
    Codec.Msg message(String cmd, String sub) throws IOException {
        while (true) {
            byte[] b = next(3);
            int at = 3 + b[2];
            String sender = new String(b, at + 1, b[at]);
            if (!sender.equals("svr01")) continue;
            at += 1 + b[at];
            Codec.Msg m = Codec.decode(new DataInputStream(new java.io.ByteArrayInputStream(b, at, b.length - at)));
            Object s = m.get("subcmd") != null ? m.get("subcmd") : m.get("subCmd");
            if ((cmd == null || m.cmd().equals(cmd)) && (sub == null || sub.equals(s))) return m;
        }
    }

    volatile int seat = -1;
    volatile boolean holdBids;
    final java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Takes part in hands on its own thread: echoes seat/start, bids 3 when asked (unless holdBids),
     * and on each turn to play waits, then lets its clock run out so that the server plays for it.
     */
    void play(long wait) {
        Thread t = new Thread(() -> {
            try {
                boolean bidding = false;
                while (true) {
                    Codec.Msg m = message(null, null);
                    String sub = String.valueOf(m.get("subcmd") != null ? m.get("subcmd") : m.get("subCmd"));
                    seen.add(m.cmd() + "/" + sub);
                    if (m.cmd().equals("seat") && sub.equals("start")) {
                        seat = m.num("seatNo");
                        request(new Codec.Msg("seat").with("subCmd", "start").with("tblNo", m.get("tblNo"))
                                .with("seatNo", m.get("seatNo")));
                    }
                    if (!m.cmd().equals("card") || m.get("nextloc") == null) continue;
                    if (sub.equals("acp")) bidding = true;
                    if (sub.equals("aover")) bidding = false;
                    if (m.num("nextloc") != seat || sub.equals("scardok")) continue;
                    if (bidding) {
                        if (!holdBids) request(new Codec.Msg("card").with("subcmd", "ante").with("point", 3));
                    } else {
                        Thread.sleep(wait);
                        request(new Codec.Msg("card").with("subcmd", "time").with("time", "end"));
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    void close() throws IOException {
        socket.close();
    }
}
