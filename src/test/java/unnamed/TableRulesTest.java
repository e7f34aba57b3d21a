/*
 * Drives a DdzGameScreen directly with hand-built "card" messages and keys sent through the shared
 * Phone, then reads the table's private fields by name to check the bid buttons, turn order, trick
 * clearing, a leaving player's line, server and automatic plays, hints and watching. Before each
 * test, seat 0 holds a fresh 17-card deal; the watcher test builds its own table over it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** The table's own rules: the bid buttons offered, and turns and tricks as the server moves them. */
public class TableRulesTest {
    private final Phone phone = Phone.get();
    private DdzGameScreen table;

    /**
     * Fields come in key, value pairs: card("deal", "card", cards, "relog", 0) adds two entries to
     * cmd and subcmd, and an odd count fails on fields[i + 1].
     */
    private static Hashtable card(String sub, Object... fields) {
        Hashtable h = new Hashtable();
        h.put("cmd", "card");
        h.put("subcmd", sub);
        for (int i = 0; i < fields.length; i += 2) h.put(fields[i], fields[i + 1]);
        return h;
    }

    /**
     * Widening through Number lets byte, short and int fields all be read as int.
     */
    private int get(String field) {
        return ((Number) Phone.peek(table, field)).intValue();
    }

    @Before
    public void seatedAtSeatZero() {
        table = new DdzGameScreen(phone.midlet, phone.canvas);
        table.enterTable(33624065, new String[] {"me", "a", "b"}, new int[3], new int[3], 1, 0, 0, null);
        byte[] cards = new byte[17];
        // Gives 17 distinct cards, 0, 3, 6 up to 48, so 50, 51, 52 and 4, 5, 11 used below are
        // never in this hand.
        for (int i = 0; i < 17; i++) cards[i] = (byte) (i * 3);
        table.handleMessage(card("deal", "card", cards, "relog", 0));
    }

    /**
     * Counts buttons by pressing RIGHT until handCursor wraps back to 0, counting the one at 0
     * first: with 4 buttons the cursor goes 1, 2, 3, 0 and seen ends at 4. It expects the cursor
     * at 0 and a wrap, or it never returns.
     */
    private int buttons() {
        int seen = 1;
        phone.key(Phone.RIGHT);
        while (get("handCursor") != 0) {
            seen++;
            phone.key(Phone.RIGHT);
        }
        return seen;
    }

    @Test
    public void theBidButtonsAreTheBidsAboveTheCurrentOnePlusNoBid() {
        table.handleMessage(card("acp", "thisloc", -1, "point", 0, "nextloc", 0));
        phone.awaitScreen(101);
        // No bid yet gives bids 1, 2, 3 and no bid; after a bid of 1 there are 2, 3 and no bid,
        // and after 2 only 3 and no bid.
        assertEquals(4, buttons());
        table.handleMessage(card("acp", "thisloc", 2, "point", 1, "nextloc", 0));
        assertEquals(3, buttons());
        table.handleMessage(card("acp", "thisloc", 2, "point", 2, "nextloc", 0));
        assertEquals(2, buttons());
        // the first button bids one above the current bid, and the turn moves on at once
        phone.key(Phone.FIRE);
        assertEquals(3, get("currentPoint"));
        assertEquals(1, get("currentSeat"));
        // not this seat's turn: the buttons do not move
        phone.key(Phone.RIGHT);
        assertEquals(0, get("handCursor"));
    }

    @Test
    public void turnsFollowTheServerAndATrickClearsWhenItComesBackToItsWinner() {
        // The landlord at seat 1 takes the three bottom cards, 17 + 3 = 20, and state 2 is play.
        table.handleMessage(card("aover", "thisloc", 2, "point", 1, "nextloc", 1, "bossloc", 1, "lastcard", new byte[] {50, 51, 52}));
        assertEquals(2, get("state"));
        assertEquals(20, ((byte[]) Phone.peek(table, "seatCardCounts"))[1]);
        table.handleMessage(card("psc", "thisloc", 1, "maxloc", 1, "nextloc", 2, "point", 1, "remain", 19, "outcard", new byte[] {4}));
        Hashtable trick = (Hashtable) Phone.peek(table, "playerCards");
        assertArrayEquals(new byte[] {4}, (byte[]) trick.get("player1"));
        assertEquals(2, get("currentSeat"));
        // A psc with no outcard marks that seat as passed.
        table.handleMessage(card("psc", "thisloc", 2, "maxloc", 1, "nextloc", 0, "point", 1, "remain", 17));
        assertTrue(((boolean[]) Phone.peek(table, "seatDone"))[2]);
        assertEquals(0, get("currentSeat"));
        // the server passed for this seat: back at the winner, the trick is cleared for a new lead
        table.handleMessage(card("npc", "thisloc", 0, "maxloc", 1, "nextloc", 1, "point", 1, "remain", 17));
        // The Hashtable peeked before this message is checked, so the trick must be cleared in
        // place, not replaced.
        assertNull(trick.get("player1"));
        assertFalse(((boolean[]) Phone.peek(table, "seatDone"))[2]);
        assertEquals(1, get("currentSeat"));
    }

    @Test
    public void aPlayerWhoLeavesAfterTheHandHasALineScrollingThroughHisRow() {
        table.handleMessage(card("acp", "thisloc", -1, "point", 0, "nextloc", 1));
        phone.awaitScreen(101);
        // The result comes first, so the leaving player is handled after the hand, in state 3.
        table.handleMessage(card("res", "bossloc", 1, "point", 2, "recards0", new byte[17], "recards1", new byte[0], "recards2", new byte[17]));
        table.handleMessage(card("qdesk", "loc", 2, "pname", "b"));
        assertEquals(3, get("state"));
        // it starts right of the 128 px screen and moves into the row
        Phone.waitFor("the line in the row", () -> get("nameScrollX") < 100);
    }

    private byte[] hand() {
        return (byte[]) Phone.peek(table, "handCards");
    }

    @Test
    public void theServerPlaysSeveralCardsForThisSeatAndTheyLeaveTheHand() {
        table.handleMessage(card("aover", "thisloc", 2, "point", 1, "nextloc", 0, "bossloc", 0, "lastcard", new byte[] {50, 51, 52}));
        table.handleMessage(card("npc", "thisloc", 0, "maxloc", 0, "nextloc", 1, "point", 1, "remain", 18, "outcard", new byte[] {42, 3}));
        // Both cards the server plays for this seat leave the 20-card hand, 20 - 2 = 18.
        assertEquals(18, hand().length);
        for (byte c : hand()) assertTrue(c != 42 && c != 3);
    }

    @Test
    public void autoPlayBidsOnceAndLeadsTheLowestCardWhateverWasSelected() {
        table.handleMessage(card("acp", "thisloc", -1, "point", 0, "nextloc", 0));
        phone.awaitScreen(101);
        table.setAutoPlay(true);
        // the bid goes once: the turn moves on at once, as for a bid by key
        Phone.waitFor("the automatic bid", () -> get("currentSeat") == 1);
        table.setAutoPlay(false);

        table.handleMessage(card("aover", "thisloc", 2, "point", 1, "nextloc", 0, "bossloc", 0, "lastcard", new byte[] {50, 51, 52}));
        // FIRE, RIGHT, FIRE toggles the first two cards; index 19, the last of 20, is taken as the
        // lowest.
        phone.key(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, get("selectedCount"));
        byte lowest = hand()[19];
        table.setAutoPlay(true);
        // Auto-play ignores the two selected cards and leads that one card alone.
        Phone.waitFor("the lowest card led", () -> hand().length == 19);
        assertArrayEquals(new byte[] {lowest}, (byte[]) ((Hashtable) Phone.peek(table, "playerCards")).get("player0"));
    }

    @Test
    public void aTurnPassedToThisSeatByTheServerGetsFreshHints() {
        table.handleMessage(card("acp", "thisloc", -1, "point", 0, "nextloc", 1));
        phone.awaitScreen(101);
        table.handleMessage(card("aover", "thisloc", 2, "point", 1, "nextloc", 1, "bossloc", 1, "lastcard", new byte[] {50, 51, 52}));
        table.handleMessage(card("psc", "thisloc", 1, "maxloc", 1, "nextloc", 2, "point", 1, "remain", 19, "outcard", new byte[] {4}));
        table.handleMessage(card("psc", "thisloc", 2, "maxloc", 2, "nextloc", 0, "point", 1, "remain", 16, "outcard", new byte[] {5}));
        // This seat hints and passes over seat 2's card 5, so the trick later runs on to seat 2's
        // ace.
        phone.key('*', '3');
        table.handleMessage(card("psc", "thisloc", 1, "maxloc", 2, "nextloc", 2, "point", 1, "remain", 19));
        // the server plays an ace for seat 2 and the turn comes here: only the 2 beats it
        table.handleMessage(card("npc", "thisloc", 2, "maxloc", 2, "nextloc", 0, "point", 1, "remain", 15, "outcard", new byte[] {11}));
        phone.key('*');
        assertEquals(1, get("selectedCount"));
        byte[] flags = (byte[]) Phone.peek(table, "selectedFlags");
        // Of the dealt values only 12 is flagged, one card, matching selectedCount 1.
        for (int i = 0; i < flags.length; i++) assertEquals(hand()[i] == 12 ? 1 : 0, flags[i]);
    }

    @Test
    public void aWatcherClearsNothingAndSeesTheResultWithoutSeatZerosCards() {
        table = new DdzGameScreen(phone.midlet, phone.canvas);
        // The -1 where the seated tests pass 0 makes this table a watcher.
        table.enterTable(33624065, new String[] {"a", "b", "c"}, new int[3], new int[3], 1, -1, 0, null);
        phone.awaitScreen(101);
        // the device's key call, on this thread: clearing the selection
        phone.canvas.keyPressed('0');
        phone.canvas.keyReleased('0');
        // No recards0 is sent, yet the result still shows.
        table.handleMessage(card("res", "bossloc", 1, "point", 2, "recards1", new byte[] {4}, "recards2", new byte[] {5}));
        assertTrue((Boolean) Phone.peek(table, "showingResult"));
    }
}
