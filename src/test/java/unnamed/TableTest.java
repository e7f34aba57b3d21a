package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Codec;
import standin.GameServer;

/** A whole hand at the table, run in order on one MIDlet against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
    static GameServer server;
    private final Phone phone = Phone.get();

    @BeforeClass
    public static void standIn() throws Exception {
        // stand-ins fill a table 2 s after a person sits: long enough for a second person to join first
        server = new GameServer(4000, 2000, 100);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    DdzGameScreen table() {
        return (DdzGameScreen) Phone.peek(phone.midlet, "gameTable");
    }

    int get(String field) {
        return ((Number) Phone.peek(table(), field)).intValue();
    }

    byte[] hand() {
        return (byte[]) Phone.peek(table(), "handCards");
    }

    /** Waits for this seat's turn, then reacts as a person does, once the table has taken in the move before. */
    void awaitMyTurn() {
        do {
            Phone.waitFor(20000, "my turn", this::myTurn);
            Phone.pause(300);
        } while (!myTurn());
    }

    boolean myTurn() {
        return get("currentSeat") == get("mySeat") && !(Boolean) Phone.peek(table(), "timerPaused");
    }

    /** Bids from the buttons: 0 no bid, else 1 to 3 (above the current bid). */
    void bid(int point) {
        awaitMyTurn();
        int buttons = 4 - get("currentPoint");
        int target = point == 0 ? buttons - 1 : point - get("currentPoint") - 1;
        while (get("handCursor") != target) phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
    }

    static int value(int card) {
        return card < 52 ? card % 13 : card - 39;
    }

    boolean leading() {
        return get("maxLoc") == get("mySeat");
    }

    /** The cards of the high play on the table, which a follower must beat. */
    byte[] toBeat() {
        return (byte[]) ((java.util.Hashtable) Phone.peek(table(), "playerCards")).get("player" + get("maxLoc"));
    }

    /** Moves the card cursor to a card and toggles it with fire. */
    void select(int index) {
        while (get("cardCursor") != index) phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
    }

    /** One turn as a player takes it: lead the lowest card, or take the hint (which passes when nothing beats). */
    void takeTurn() {
        awaitMyTurn();
        if (leading()) {
            select(hand().length - 1);
        } else {
            phone.key('*');
        }
        if (get("selectedCount") > 0) phone.key('1');
    }

    @Test
    public void a_dealAndBidding() {
        phone.key(Phone.FIRE);
        phone.awaitScreen(16);
        phone.key(Phone.SOFT2);
        phone.awaitScreen(3);
        phone.key(Phone.FIRE);
        phone.awaitScreen(10);
        phone.key(Phone.FIRE);
        phone.awaitScreen(101);
        assertEquals(17, hand().length);
        assertEquals(0, get("mySeat"));

        bid(1);
        Phone.waitFor("the landlord's cards", () -> hand().length == 20);
        assertEquals(0, get("bossSeat"));
        // the stand-in who spoke last did not bid over it
        assertEquals(1, get("currentPoint"));
    }

    @Test
    public void b_playCardsByTheRules() {
        awaitMyTurn();
        assertTrue(leading());
        byte[] before = hand();
        select(0);
        select(before.length - 1);
        phone.key('1');
        assertTrue((Boolean) Phone.peek(table(), "invalidCards"));
        assertSame(before, hand());
        phone.key('0');
        assertEquals(0, get("selectedCount"));
        select(before.length - 1);
        phone.key('1');
        assertEquals(19, hand().length);

        // follow: a card no higher than the one on the table is refused, then pass
        while (true) {
            awaitMyTurn();
            if (!leading() && toBeat().length == 1) break;
            takeTurn();
        }
        int high = value(toBeat()[0]);
        int low = -1;
        for (int i = 0; i < hand().length; i++) if (value(hand()[i]) <= high) low = i;
        byte[] held = hand();
        if (low >= 0) {
            select(low);
            phone.key('1');
            assertTrue((Boolean) Phone.peek(table(), "invalidCards"));
            assertSame(held, hand());
            phone.key('0');
        }
        phone.key('3');
        Phone.waitFor("the pass", () -> ((boolean[]) Phone.peek(table(), "seatDone"))[0] || get("currentSeat") != 0);
        assertSame(held, hand());
    }

    @Test
    public void c_hintClearAndSound() {
        while (true) {
            awaitMyTurn();
            if (!leading()) break;
            takeTurn();
        }
        int cards = hand().length;
        phone.key('*');
        if (get("selectedCount") > 0) {
            // the hint marks a play that beats the table; 0 clears it
            phone.key('0');
            assertEquals(0, get("selectedCount"));
            assertEquals(cards, hand().length);
            phone.key('3');
        } else {
            // nothing beats: the hint passed
            assertTrue(((boolean[]) Phone.peek(table(), "seatDone"))[get("mySeat")]);
        }
        int sound = RecordStoreUtil.readInt(2);
        phone.key('#');
        assertEquals(1 - sound, RecordStoreUtil.readInt(2));
        phone.key('#');
        assertEquals(sound, RecordStoreUtil.readInt(2));
    }

    void playToTheResult() {
        long end = System.currentTimeMillis() + 120000;
        while (!(Boolean) Phone.peek(table(), "showingResult")) {
            assertTrue("the result in time", System.currentTimeMillis() < end);
            if (get("currentSeat") == get("mySeat")) takeTurn();
            else Phone.pause(50);
        }
    }

    static int firstTotal;

    @Test
    public void d_whenTheClockRunsOutTheTurnsPlayThemselves() {
        playToTheResult();
        firstTotal = ((int[]) Phone.peek(table(), "totalScores"))[0];
        phone.key(Phone.DOWN);
        Phone.waitFor("the score sheet", () -> get("state") == 3);
        phone.key(Phone.SOFT1);
        Phone.waitFor("the next hand", () -> get("state") == 1 && hand().length == 17);
        // this seat speaks last in this hand: passing last deals again
        byte[] dealt = hand();
        bid(0);
        Phone.waitFor("a new deal", () -> hand() != dealt);
        // the clock runs out in the bidding: the server passes for this seat, the stand-in who
        // speaks last bids 1
        Phone.waitFor(45000, "auto-play", () -> (Boolean) Phone.peek(table(), "autoPlay"));
        Phone.waitFor("a landlord", () -> get("state") == 2);
        assertEquals(1, get("bossSeat"));
        // the turns are played by the client itself
        Phone.waitFor(20000, "a play of its own", () -> hand().length < 17 || (Boolean) Phone.peek(table(), "showingResult"));
        phone.key(Phone.SOFT1);
        assertFalse((Boolean) Phone.peek(table(), "autoPlay"));
    }

    @Test
    public void e_theResultSheetAddsScoresAndLeavesTheTable() {
        playToTheResult();
        int[] totals = (int[]) Phone.peek(table(), "totalScores");
        int[] round = (int[]) Phone.peek(table(), "roundScores");
        assertEquals(firstTotal + round[0], totals[0]);
        assertEquals(0, round[0] + round[1] + round[2]);
        assertTrue(round[0] != 0);
        phone.key(Phone.DOWN);
        Phone.waitFor("the score sheet", () -> get("state") == 3);
        phone.key(Phone.SOFT2);
        phone.awaitScreen(3);
        Phone.waitFor("the seat to be freed", () -> phone.seatName(1, 0) == null);
    }

    /** Bids nothing when asked, until the landlord is known. */
    void passBidding() {
        while (get("state") != 2) {
            if (myTurn()) bid(0);
            else Phone.pause(50);
        }
    }

    @Test
    public void f_aMatchedHandWithASecondPersonWhoGoesAway() throws Exception {
        RawClient other = RawClient.seated(1, 1, 0);
        phone.menu(0);
        Phone.waitFor("the match", () -> phone.midlet.isAutoSeatOn());
        phone.awaitScreen(101);
        passBidding();
        playToTheResult();
        phone.key(Phone.DOWN);
        Phone.waitFor("the score sheet", () -> get("state") == 3);
        phone.key(Phone.SOFT1);
        Phone.waitFor("ready", () -> other.seen.contains("card/ready"));
        phone.key(Phone.SOFT1);
        Phone.waitFor("not ready", () -> other.seen.contains("card/unready"));
        phone.key(Phone.SOFT1);
        other.request(new Codec.Msg("card").with("subcmd", "ready"));
        // the other person bids 3 at once when he speaks first: the bidding may be over already
        Phone.waitFor("the next hand", () -> get("state") != 3 && !(Boolean) Phone.peek(table(), "showingResult"));

        other.close();
        Phone.waitFor("the player-left dialog", () -> (Boolean) Phone.peek(table(), "offlineFlag"));
        phone.key(Phone.FIRE);
        // auto-match is still on: it offers to go on matching
        phone.awaitScreen(5);
        phone.key(Phone.SOFT2);
        phone.awaitScreen(3);
        assertFalse(phone.midlet.isAutoSeatOn());
    }

    @Test
    public void g_watchAHandBeingPlayed() throws Exception {
        RawClient other = RawClient.seated(6, 0, 300);
        for (int i = 0; i < 5; i++) phone.key(Phone.DOWN);
        Phone.waitFor("a full table 6", () -> phone.seatName(6, 2) != null);
        phone.key(Phone.FIRE);
        phone.awaitScreen(10);
        phone.key(Phone.FIRE);
        phone.awaitScreen(101);
        assertTrue(table().isWatching());
        Phone.waitFor(30000, "plays", () -> {
            byte[] counts = (byte[]) Phone.peek(table(), "seatCardCounts");
            return counts != null && counts[0] + counts[1] + counts[2] > 0 && counts[0] + counts[1] + counts[2] < 54;
        });
        Phone.waitFor(60000, "the result", () -> (Boolean) Phone.peek(table(), "showingResult"));
        phone.key(Phone.DOWN);
        Phone.waitFor("the score sheet", () -> get("state") == 3);
        // the next hand: the other person holds his bid while the watcher leaves
        other.holdBids = true;
        other.request(new Codec.Msg("card").with("subcmd", "ready"));
        Phone.waitFor("the bidding", () -> get("state") == 1);
        phone.key(Phone.SOFT2);
        assertTrue((Boolean) Phone.peek(table(), "quitDialog"));
        phone.key(Phone.SOFT1);
        phone.awaitScreen(3);
        other.close();
    }
}
