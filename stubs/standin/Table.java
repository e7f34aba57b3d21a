/*
 * Stand-in for a game server table: three seats, spectators, and the hands played there (deal,
 * bidding, plays relayed, result, ready). Free seats of a table a person sits at are taken by
 * stand-in players, who bid nothing (1 when they speak last and nobody has bid), lead their lowest
 * single, follow a single with their lowest higher single and otherwise pass. The server also acts
 * so for a person whose clock ran out.
 * Called with the GameServer's lock held.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.GameServer.Account;
import standin.GameServer.Conn;

class Table {
    private static final int SERVICE_ID = 33624065;
    private enum Phase { IDLE, STARTING, BIDDING, PLAYING, RESULT }

    private static class Seat {
        Account account;
        Conn conn; // null for a stand-in player
        boolean filler, started, ready;
        List<Integer> hand = new ArrayList<>();
    }

    final GameServer server;
    final GameServer.Room room;
    final int no;
    private final Seat[] seats = new Seat[3];
    private final List<Conn> spectators = new ArrayList<>();
    private Phase phase = Phase.IDLE;
    private int hands, moves, bid, bidder, bids, turn, boss, maxloc, multiplier;
    private byte[] bottom, lastPlay;

    Table(GameServer server, GameServer.Room room, int no) {
        this.server = server;
        this.room = room;
        this.no = no;
    }

    String channelId() {
        return "d" + room.no + "_" + no;
    }

    Account account(int seat) {
        return seats[seat] == null ? null : seats[seat].account;
    }

    boolean idle() {
        return phase == Phase.IDLE;
    }

    int free() {
        int n = 0;
        for (Seat s : seats) if (s == null) n++;
        return n;
    }

    private boolean hasPerson() {
        for (Seat s : seats) if (s != null && s.conn != null) return true;
        return false;
    }

    /** Seats an account at the given seat, or at the first free one when seat is -1. */
    void seat(Account account, Conn conn, boolean filler, int s) {
        if (s < 0) {
            s = 0;
            while (seats[s] != null) s++;
        }
        Seat seat = new Seat();
        seat.account = account;
        seat.conn = conn;
        seat.filler = filler;
        seats[s] = seat;
        if (conn != null) {
            conn.table = this;
            conn.seat = s;
            conn.frame(GameServer.joined(channelId(), "GameChannel" + room.no + "_" + no));
            server.later(this::fill, server.standInDelay);
        }
        server.announceSit(this, s);
        if (free() == 0 && hasPerson()) start();
    }

    /** Stand-in players take the free seats if a person still waits here. */
    private void fill() {
        if (phase != Phase.IDLE || !hasPerson()) return;
        while (free() > 0) seat(server.standIn(), null, true, -1);
    }

    void stand(Conn c, String how) {
        int s = c.seat;
        seats[s] = null;
        c.table = null;
        c.seat = -1;
        server.announceLeave(this, s, how);
        if (!hasPerson()) {
            for (int i = 0; i < 3; i++) {
                if (seats[i] != null && seats[i].filler) {
                    seats[i] = null;
                    server.announceLeave(this, i, "lea");
                }
            }
        }
    }

    private void start() {
        phase = Phase.STARTING;
        for (int i = 0; i < 3; i++) {
            if (seats[i].conn != null) {
                seats[i].started = false;
                seats[i].conn.send(new Codec.Msg("seat").with("subCmd", "start").with("tblNo", (short) no).with("seatNo", (byte) i));
            }
        }
    }

    /** A person's client echoed seat/start: once all have, the table opens and the first hand is dealt. */
    void started(Conn c) {
        if (phase != Phase.STARTING) return;
        seats[c.seat].started = true;
        for (Seat s : seats) if (s.conn != null && !s.started) return;
        for (Seat s : seats) if (s.conn != null) s.conn.send(play());
        deal();
    }

    private Codec.Msg play() {
        List<Codec.Msg> list = new ArrayList<>();
        for (Seat s : seats) {
            list.add(new Codec.Msg("player").with("un", s.account.name).with("hd", (byte) s.account.head).with("score", s.account.score));
        }
        return new Codec.Msg("svcUp").with("subCmd", "play").with("svcId", SERVICE_ID).with("pnNum", (short) 3)
                .with("tblNo", (short) no).with("pnList", Codec.concat(list));
    }

    void watch(Conn c) {
        spectators.add(c);
        c.table = this;
        c.seat = -1;
        c.frame(GameServer.joined(channelId(), "GameChannel" + room.no + "_" + no));
        c.send(play());
        if (phase == Phase.PLAYING) {
            byte[] remain = new byte[3];
            for (int i = 0; i < 3; i++) remain[i] = (byte) seats[i].hand.size();
            c.send(card("watch").with("point", bid * multiplier).with("bossloc", boss).with("lastcard", bottom).with("remain", remain));
        }
    }

    void unwatch(Conn c) {
        spectators.remove(c);
        c.table = null;
    }

    private static Codec.Msg card(String sub) {
        return new Codec.Msg("card").with("subcmd", sub);
    }

    /** To every person seated here and every spectator, except one seat (-1 for none). */
    private void tell(Codec.Msg msg, int except) {
        for (int i = 0; i < 3; i++) {
            if (i != except && seats[i] != null && seats[i].conn != null) seats[i].conn.send(msg);
        }
        for (Conn c : spectators) c.send(msg);
    }

    private void deal() {
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 54; i++) deck.add(i);
        Collections.shuffle(deck, server.random);
        for (int i = 0; i < 3; i++) {
            seats[i].hand = new ArrayList<>(deck.subList(i * 17, i * 17 + 17));
            seats[i].ready = false;
            if (seats[i].conn != null) seats[i].conn.send(card("deal").with("card", bytes(seats[i].hand)).with("relog", 0));
        }
        bottom = bytes(deck.subList(51, 54));
        phase = Phase.BIDDING;
        moves++;
        bid = 0;
        bidder = -1;
        bids = 0;
        multiplier = 1;
        lastPlay = null;
        turn = hands++ % 3;
        tell(card("acp").with("thisloc", -1).with("point", 0).with("nextloc", turn), -1);
        standInTurn();
    }

    private static byte[] bytes(List<Integer> cards) {
        byte[] b = new byte[cards.size()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (int) cards.get(i);
        return b;
    }

    void request(Conn c, Codec.Msg m) {
        int s = c.seat;
        if (s < 0) return; // a spectator's "ready" needs no answer
        switch (m.str("subcmd")) {
            case "ante":
                if (phase == Phase.BIDDING && turn == s) ante(s, m.num("point"));
                break;
            case "scard":
                if (phase == Phase.PLAYING && turn == s) play(s, (byte[]) m.get("outcard"), false);
                break;
            case "time":
                if ("end".equals(m.str("time")) && turn == s) act(s, true);
                break;
            case "ready":
            case "unready":
                if (phase != Phase.RESULT) break;
                seats[s].ready = m.str("subcmd").equals("ready");
                tell(card(m.str("subcmd")).with("loc", s), -1);
                nextHandIfReady();
                break;
            default:
                break;
        }
    }

    private void ante(int s, int point) {
        moves++;
        if (point > bid && point <= 3) {
            bid = point;
            bidder = s;
        }
        bids++;
        if (bid == 3 || bids == 3) {
            if (bidder < 0) {
                deal(); // nobody bid: deal again
                return;
            }
            boss = bidder;
            seats[boss].hand.addAll(toList(bottom));
            turn = boss;
            maxloc = boss;
            phase = Phase.PLAYING;
            tell(card("aover").with("thisloc", s).with("point", bid).with("nextloc", boss).with("bossloc", boss)
                    .with("lastcard", bottom), -1);
        } else {
            turn = (s + 1) % 3;
            tell(card("acp").with("thisloc", s).with("point", bid).with("nextloc", turn), -1);
        }
        standInTurn();
    }

    private static List<Integer> toList(byte[] cards) {
        List<Integer> list = new ArrayList<>();
        for (byte b : cards) list.add((int) b);
        return list;
    }

    /** A play or, with null cards, a pass; the server's own moves for a seat go as npc to it. */
    private void play(int s, byte[] cards, boolean byServer) {
        Seat seat = seats[s];
        if (cards == null && maxloc == s) return; // the lead cannot pass
        moves++;
        if (cards != null) {
            List<Integer> played = toList(cards);
            List<Integer> rest = new ArrayList<>(seat.hand);
            for (Integer card : played) if (!rest.remove(card)) return;
            seat.hand = rest;
            lastPlay = cards;
            maxloc = s;
            if (cards.length == 2 && value(cards[0]) >= 13 && value(cards[1]) >= 13
                    || cards.length == 4 && value(cards[0]) == value(cards[1]) && value(cards[0]) == value(cards[2])
                            && value(cards[0]) == value(cards[3])) {
                multiplier *= 2; // a bomb or the rocket
            }
        }
        turn = (s + 1) % 3;
        Codec.Msg move = card("psc").with("point", bid * multiplier).with("maxloc", maxloc).with("nextloc", turn)
                .with("thisloc", s).with("remain", seat.hand.size());
        if (cards != null) move.with("outcard", cards);
        if (seat.conn != null) {
            if (byServer) {
                Codec.Msg npc = card("npc");
                for (java.util.Map.Entry<String, Object> e : move.entrySet()) if (!e.getKey().equals("subcmd")) npc.put(e.getKey(), e.getValue());
                seat.conn.send(npc);
            } else {
                seat.conn.send(card("scardok").with("point", bid * multiplier).with("pcount", cards == null ? 0 : cards.length)
                        .with("nextloc", turn));
            }
        }
        tell(move, s);
        if (seat.hand.isEmpty()) result(s);
        else standInTurn();
    }

    /** Rank order of a card: 3 lowest, 2 highest, then the two jokers. */
    static int value(int card) {
        return card < 52 ? card % 13 : card - 39;
    }

    private void result(int winner) {
        boolean bossWon = winner == boss;
        int point = (bossWon ? 2 : -2) * bid * multiplier;
        Codec.Msg res = card("res").with("bossloc", boss).with("point", point);
        for (int i = 0; i < 3; i++) {
            res.with("recards" + i, bytes(seats[i].hand));
            Account a = seats[i].account;
            a.games++;
            a.score += i == boss ? point : -point / 2;
            if ((i == boss) == bossWon) a.wins++;
        }
        phase = Phase.RESULT;
        tell(res, -1);
        for (int i = 0; i < 3; i++) {
            if (seats[i].conn == null) {
                final int loc = i;
                server.later(() -> {
                    if (phase != Phase.RESULT || seats[loc] == null || seats[loc].conn != null) return;
                    seats[loc].ready = true;
                    tell(card("ready").with("loc", loc), -1);
                    nextHandIfReady();
                }, server.standInPace);
            }
        }
    }

    private void nextHandIfReady() {
        for (Seat s : seats) if (s == null || !s.ready) return;
        deal();
    }

    /** A stand-in player whose turn it is acts after a short pause. */
    private void standInTurn() {
        if (seats[turn].conn != null) return;
        final int move = moves, seat = turn;
        server.later(() -> {
            if (moves == move && turn == seat) act(seat, false);
        }, server.standInPace);
    }

    /** Acts for a seat as a stand-in player would. */
    private void act(int s, boolean forPerson) {
        if (phase == Phase.BIDDING) {
            ante(s, bids == 2 && bidder < 0 ? 1 : 0); // bids 1 only when it speaks last and nobody has bid
        } else if (phase == Phase.PLAYING) {
            play(s, standInMove(s), forPerson);
        }
    }

    private byte[] standInMove(int s) {
        int best = -1;
        boolean lead = maxloc == s;
        if (!lead && lastPlay.length != 1) return null;
        for (int card : seats[s].hand) {
            if (!lead && value(card) <= value(lastPlay[0])) continue;
            if (best < 0 || value(card) < value(best)) best = card;
        }
        return best < 0 ? null : new byte[] {(byte) best};
    }

    /**
     * A seated person leaves a table that is in a game (quit/desk, or the client went away): the
     * others are told (qdesk or offline) and everyone is unseated.
     */
    void leaveGame(Conn c, String how) {
        String name = c.account.name;
        moves++;
        tell(card(how).with("loc", c.seat).with("pname", name), c.seat);
        phase = Phase.IDLE;
        for (int i = 0; i < 3; i++) {
            if (seats[i] == null) continue;
            if (seats[i].conn != null) {
                seats[i].conn.table = null;
                seats[i].conn.seat = -1;
            }
            seats[i] = null;
            server.announceLeave(this, i, "lea");
        }
        for (Conn w : spectators) w.table = null;
        spectators.clear();
    }
}
