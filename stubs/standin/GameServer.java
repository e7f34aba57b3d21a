/*
 * Stand-in for the game server the client reaches on port 4000. It keeps accounts, rooms,
 * tables, seats and channels in memory and answers the client's frames: each frame is a 4-byte
 * big-endian length and one opcode message (login 7/24/11/10/12/13, channels 20/21, chat 2
 * relayed as 3, requests 6 answered as 3 from the server id). Tables and their hands are in
 * Table.java.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.Packet;
import unnamed.StringArrayCodec;

public class GameServer {
    static final String SERVER_ID = "svr01";
    static final String HALL_ID = "hall";
    static final String HALL_NAME = "ddz_hall";
    static final String NEWS = "新功能：游戏中按*键可查看出牌提示，按#键开关音效。";
    static final int NEWS_ID = 1;

    final Random random = new Random();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Conn> conns = new ArrayList<>();
    final Room[] rooms;
    /** How long before stand-in players take the free seats of a table a person sits at. */
    final long standInDelay;
    /** How long a stand-in player takes for a bid or a play. */
    final long standInPace;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in players");
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket listener;
    private int nextId = 10001;

    static class Account {
        String id, password, name;
        boolean nameChanged, standIn;
        int head, score, games, wins;
        byte sex;
        String realName = "", mobile = "", recommender = "", address = "", postCode = "";

        String winRate() {
            return (games == 0 ? 0 : wins * 100 / games) + ".0";
        }
    }

    class Room {
        final int no, capacity;
        final String name, description;
        final Table[] tables;

        Room(int no, String name, int capacity, int tableCount, String description) {
            this.no = no;
            this.name = name;
            this.capacity = capacity;
            this.description = description;
            tables = new Table[tableCount];
            for (int i = 0; i < tableCount; i++) tables[i] = new Table(GameServer.this, this, i + 1);
        }

        List<Conn> members() {
            List<Conn> list = new ArrayList<>();
            for (Conn c : conns) if (c.room == this) list.add(c);
            return list;
        }

        void broadcast(Codec.Msg msg) {
            for (Conn c : members()) c.send(msg);
        }
    }

    /** One connected client. */
    class Conn implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        Account account;
        boolean inHall;
        Room room;
        Table table;
        int seat = -1;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        String name() {
            return account == null ? "" : account.name;
        }

        synchronized void frame(byte[] body) {
            try {
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** A request's answer or a notice: opcode 3 on the hall channel, from the server id. */
        void send(Codec.Msg msg) {
            frame(routed(HALL_ID, SERVER_ID, Codec.encode(msg)));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    synchronized (GameServer.this) {
                        receive(this, body);
                    }
                }
            } catch (IOException e) {
                // the client closed (it writes a lone 0 byte first) or the socket failed
            } finally {
                synchronized (GameServer.this) {
                    disconnect(this);
                }
                close();
            }
        }
    }

    public GameServer(int port, long standInDelay, long standInPace) throws IOException {
        this.standInDelay = standInDelay;
        this.standInPace = standInPace;
        rooms = new Room[] {
                new Room(0, "新手房", 100, 20, "初学者的乐园，底分1分"),
                new Room(1, "高手房", 100, 20, "高手过招，底分1分"),
                new Room(2, "比赛房", 0, 20, "比赛期间开放"),
        };
        // a few stand-in players wait in the hall from the start
        for (Room room : rooms) {
            for (int t : new int[] {2, 5, 12}) {
                Table table = room.tables[t - 1];
                table.seat(standIn(), null, false, -1);
            }
        }
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Conn c = new Conn(listener.accept());
                    synchronized (this) {
                        conns.add(c);
                    }
                    new Thread(c, "stand-in client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in game server");
        accept.start();
    }

    public void close() throws IOException {
        listener.close();
        synchronized (this) {
            for (Conn c : new ArrayList<>(conns)) c.close();
        }
        timer.shutdownNow();
    }

    Account standIn() {
        Account a = newAccount();
        a.standIn = true;
        a.name = "电脑" + a.id.substring(3);
        return a;
    }

    private Account newAccount() {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.name = a.id;
        a.password = String.valueOf(100000 + random.nextInt(900000));
        a.head = random.nextInt(16);
        a.score = 100;
        accounts.put(a.id, a);
        return a;
    }

    private Account find(String idOrName) {
        for (Account a : accounts.values())
            if (!a.standIn && (a.id.equals(idOrName) || a.name.equals(idOrName))) return a;
        return null;
    }

    static byte[] routed(String channel, String sender, byte[] payload) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(3);
        b.write(1);
        b.write(channel.length());
        b.write(channel.getBytes(), 0, channel.length());
        b.write(sender.length());
        b.write(sender.getBytes(), 0, sender.length());
        b.write(payload, 0, payload.length);
        return b.toByteArray();
    }

    static byte[] joined(String id, String name) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeByte(21);
            d.writeByte(id.length());
            d.writeBytes(id);
            d.writeInt(name.length());
            d.writeBytes(name);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    private void receive(Conn c, byte[] body) throws IOException {
        switch (body[0]) {
            case 7: // connect: the server names itself
                c.frame(concat(new byte[] {24, (byte) SERVER_ID.length()}, SERVER_ID.getBytes()));
                break;
            case 11: // validation response: user and password
                Packet p = Packet.wrap(body, 0, body.length);
                p.readByte();
                login(c, StringArrayCodec.read(p));
                break;
            case 20: { // join a channel by name
                String name = new String(body, 2, body[1]);
                if (name.equals(HALL_NAME)) {
                    c.inHall = true;
                    c.frame(joined(HALL_ID, HALL_NAME));
                }
                break;
            }
            case 2: { // chat to a channel: relayed to its other members
                String channel = new String(body, 3, body[2]);
                byte[] text = new byte[body.length - 3 - body[2]];
                System.arraycopy(body, 3 + body[2], text, 0, text.length);
                byte[] frame = routed(channel, c.account.id, text);
                for (Conn other : channelMembers(channel)) if (other != c) other.frame(frame);
                break;
            }
            case 6: // a request to the server
                request(c, Codec.decode(new DataInputStream(new java.io.ByteArrayInputStream(body, 2, body.length - 2))));
                break;
            default:
                break;
        }
    }

    private List<Conn> channelMembers(String channel) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns) {
            if (channel.equals(HALL_ID) ? c.inHall : c.table != null && c.table.channelId().equals(channel)) list.add(c);
        }
        return list;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private void login(Conn c, String[] credentials) throws IOException {
        Account a;
        if (credentials[0].equals("guest")) {
            a = newAccount();
            Packet names = Packet.allocate(256);
            names.writeByte((byte) 10);
            StringArrayCodec.write(names, new String[] {a.id, a.password});
            byte[] frame = new byte[256 - names.remaining()];
            System.arraycopy(names.getBytes(), 0, frame, 0, frame.length);
            c.frame(frame);
        } else {
            a = find(credentials[0]);
            String reason = a == null ? "用户名不存在" : a.password.equals(credentials[1]) ? null : "密码错误，请重新输入";
            if (reason != null) {
                byte[] text = reason.getBytes("UTF-8");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeByte(13);
                d.writeInt(text.length);
                d.write(text);
                c.frame(b.toByteArray());
                return;
            }
        }
        c.account = a;
        c.frame(concat(new byte[] {12, (byte) a.id.length()}, a.id.getBytes()));
    }

    private void request(Conn c, Codec.Msg m) {
        String sub = m.str("subCmd");
        switch (m.cmd()) {
            case "log":
                logIn(c, m);
                break;
            case "query":
                c.send(new Codec.Msg("query").with("subCmd", "id").with("id", c.account.id));
                break;
            case "plrInfo":
                c.send(players(c.room, m.num("bg"), m.num("ed")));
                break;
            case "seat":
                seat(c, sub, m);
                break;
            case "qrm":
                roomList(c);
                break;
            case "cm":
                changeRoom(c, m.num("rno"));
                break;
            case "myInfo":
                updateInfo(c, m);
                break;
            case "card":
                if (c.table != null) c.table.request(c, m);
                break;
            case "quit":
                if (c.table != null && c.seat >= 0) c.table.leaveGame(c, "qdesk");
                break;
            default: // "test" keeps the connection alive and needs no answer
                break;
        }
    }

    private void logIn(Conn c, Codec.Msg m) {
        Account a = c.account;
        c.room = rooms[0];
        c.send(new Codec.Msg("logAS").with("subCmd", "ok").with("headId", a.head).with("sex", a.sex)
                .with("change", a.nameChanged ? "y" : "n").with("un", a.name).with("score", a.score)
                .with("rmName", c.room.name).with("tblNum", (short) c.room.tables.length).with("seatNum", (byte) 3));
        if (m.get("nd") == null || m.num("nd") < NEWS_ID) {
            c.send(new Codec.Msg("news").with("ct", NEWS).with("id", NEWS_ID));
        }
        int online = 0;
        for (Conn o : conns) if (o.room != null) online++;
        c.send(notice("欢迎" + a.name + "，当前在线" + online + "人"));
        for (Conn o : conns) if (o != c && o.room != null) o.send(notice(a.name + "进入了大厅"));
    }

    static Codec.Msg notice(String text) {
        return new Codec.Msg("sys").with("subCmd", "ntc").with("msg", text);
    }

    private Codec.Msg players(Room room, int from, int to) {
        List<Codec.Msg> list = new ArrayList<>();
        for (int t = Math.max(1, from); t <= Math.min(room.tables.length, to); t++) {
            for (int s = 0; s < 3; s++) list.add(seatRecord(room.tables[t - 1], s));
        }
        return new Codec.Msg("plrInfo").with("plrNum", (short) list.size()).with("plrList", Codec.concat(list));
    }

    private Codec.Msg seatRecord(Table table, int seat) {
        Account a = table.account(seat);
        Codec.Msg r = new Codec.Msg(a == null ? "" : a.name).with("tn", (short) table.no).with("sn", (byte) seat);
        if (a != null) {
            r.with("sc", a.score).with("hd", (byte) a.head).with("des", title(a)).with("tg", a.games).with("wg", a.winRate());
        }
        return r;
    }

    static String title(Account a) {
        return a.standIn ? "电脑玩家" : a.score >= 200 ? "高手" : "新手";
    }

    /** Tells the room that a seat was taken. */
    void announceSit(Table table, int seat) {
        Account a = table.account(seat);
        table.room.broadcast(new Codec.Msg("seat").with("subCmd", "sit").with("usr", a.name)
                .with("tblNo", (short) table.no).with("seatNo", (byte) seat).with("headId", a.head)
                .with("score", a.score).with("des", title(a)).with("tg", a.games).with("wg", a.winRate()));
    }

    /** Tells the room that a seat was freed. */
    void announceLeave(Table table, int seat, String how) {
        table.room.broadcast(new Codec.Msg("seat").with("subCmd", how).with("tblNo", (short) table.no)
                .with("seatNo", (byte) seat));
    }

    private Codec.Msg seatError(String text) {
        return new Codec.Msg("seat").with("subCmd", "err").with("msg", text);
    }

    private void seat(Conn c, String sub, Codec.Msg m) {
        switch (sub) {
            case "sit": {
                Table t = table(c, m);
                int s = m.num("seatNo");
                if (t == null || s < 0 || s > 2) c.send(seatError("没有这个座位"));
                else if (c.table != null) c.send(seatError("您已经在座位上了"));
                else if (!t.idle()) c.send(seatError("该桌正在游戏"));
                else if (t.account(s) != null) c.send(seatError("该座位已经有人了"));
                else t.seat(c.account, c, false, s);
                break;
            }
            case "lea": {
                Table t = table(c, m);
                if (t != null && t == c.table && c.seat == m.num("seatNo") && t.idle()) t.stand(c, "lea");
                else c.send(seatError("您不在这个座位上"));
                break;
            }
            case "watch": {
                Table t = table(c, m);
                if (t == null || c.table != null || t.idle()) c.send(seatError("该桌没有在游戏"));
                else t.watch(c);
                break;
            }
            case "watcel":
                if (c.table != null && c.seat < 0) c.table.unwatch(c);
                c.send(new Codec.Msg("seat").with("subCmd", "watcel"));
                break;
            case "mat":
                if (c.table == null) {
                    Table t = matchTable(c.room);
                    if (t == null) {
                        c.send(seatError("暂时没有空座位"));
                        break;
                    }
                    t.seat(c.account, c, false, -1);
                }
                c.send(new Codec.Msg("seat").with("subCmd", "match").with("autoSeat", (byte) 0));
                break;
            case "mcel":
                if (c.table != null && c.seat >= 0 && c.table.idle()) c.table.stand(c, "lea");
                c.send(new Codec.Msg("seat").with("subCmd", "match").with("autoSeat", (byte) 1));
                break;
            case "start":
                if (c.table != null && c.seat >= 0) c.table.started(c);
                break;
            case "quit":
                leaveTable(c, "quit");
                c.room = null;
                c.inHall = false;
                break;
            default:
                break;
        }
    }

    private Table table(Conn c, Codec.Msg m) {
        int no = m.num("tblNo");
        return c.room == null || no < 1 || no > c.room.tables.length ? null : c.room.tables[no - 1];
    }

    /** A table with a free seat, preferring one where someone already waits. */
    private Table matchTable(Room room) {
        Table empty = null;
        for (Table t : room.tables) {
            if (!t.idle() || t.free() == 0) continue;
            if (t.free() < 3) return t;
            if (empty == null) empty = t;
        }
        return empty;
    }

    private void leaveTable(Conn c, String how) {
        if (c.table == null) return;
        if (c.seat < 0) c.table.unwatch(c);
        else if (c.table.idle()) c.table.stand(c, how);
        else c.table.leaveGame(c, "qdesk");
    }

    private void roomList(Conn c) {
        List<Codec.Msg> info = new ArrayList<>();
        for (Room r : rooms) {
            int n = r.members().size();
            info.add(new Codec.Msg(String.valueOf(r.no)).with("no", (short) n).with("acc", n < r.capacity)
                    .with("des", r.name + "：" + r.description));
        }
        c.send(new Codec.Msg("rqm").with("rn", (byte) rooms.length).with("rc", (short) 100).with("info", Codec.concat(info)));
    }

    private void changeRoom(Conn c, int no) {
        if (no < 0 || no >= rooms.length) {
            c.send(new Codec.Msg("cm").with("subCmd", "err").with("id", 1).with("msg", "没有这个房间"));
            return;
        }
        Room r = rooms[no];
        if (r != c.room && r.members().size() >= r.capacity) {
            c.send(new Codec.Msg("cm").with("subCmd", "err").with("id", 2).with("msg", r.name + "已满，请选择其他房间"));
            return;
        }
        leaveTable(c, "lea");
        c.room = r;
        c.send(new Codec.Msg("cm").with("subCmd", "ok").with("rmName", r.name).with("tblNum", (short) r.tables.length)
                .with("seatNum", (byte) 3).with("rmid", (byte) r.no));
    }

    private void updateInfo(Conn c, Codec.Msg m) {
        Account a = c.account;
        String name = m.str("usr");
        if (name != null) {
            String error = a.nameChanged ? "昵称只能修改一次" : name.isEmpty() ? "昵称不能为空"
                    : find(name) != null ? "昵称" + name + "已被使用" : null;
            if (error != null) {
                c.send(new Codec.Msg("myInfo").with("subCmd", "err").with("msg", error));
                return;
            }
            a.name = name;
            a.nameChanged = true;
        }
        if (m.get("pwd") != null) a.password = m.str("pwd");
        if (m.get("sex") != null) a.sex = (Byte) m.get("sex");
        if (m.get("head") != null) a.head = (Byte) m.get("head");
        if (m.get("name") != null) a.realName = m.str("name");
        if (m.get("mobNo") != null) a.mobile = m.str("mobNo");
        if (m.get("recom") != null) a.recommender = m.str("recom");
        if (m.get("adres") != null) a.address = m.str("adres");
        if (m.get("pc") != null) a.postCode = m.str("pc");
        Codec.Msg ok = new Codec.Msg("myInfo").with("subCmd", "ok");
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (!e.getKey().equals("cmd") && !e.getKey().equals("subCmd")) ok.put(e.getKey(), e.getValue());
        }
        c.send(ok);
    }

    private void disconnect(Conn c) {
        if (!conns.remove(c)) return;
        if (c.table != null) {
            if (c.seat >= 0 && !c.table.idle()) c.table.leaveGame(c, "offline");
            else leaveTable(c, "lea");
        }
    }

    void later(Runnable action, long delay) {
        timer.schedule(() -> {
            synchronized (this) {
                action.run();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
}
