/*
 * Checks CardHandRules on small hands built as byte arrays of card values, where values with the
 * same remainder mod 13 share a rank and 52 and 53 are the jokers. getType classifies a play and
 * leaves its reordered cards for getCards. beats compares a play with the one on the table, and
 * suggestMoves returns hand positions of beating plays. beatingMoves replays every suggestion
 * through beats, so suggestions are held to the same rules. One shared rules object serves all
 * tests, so getCards is read right after the getType call it belongs to.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class CardHandRulesTest {
    /** The mode the table passes: its service id. */
    private static final int MODE = 33624065;
    private final CardHandRules rules = new CardHandRules();

    /**
     * A second mode; under it a hand may hold each joker twice, as the two-deck suggestions below
     * use.
     */
    private static final int MODE_FOLLOW = 33624066;

    /**
     * Each int is narrowed to a byte, so values above 127 would wrap; every card here stays at 53
     * or below.
     */
    private static byte[] cards(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void classifiesEachHandType() {
        assertEquals(1, rules.getType(cards(5), MODE));
        // 18 has rank 5 (18 - 13), so 5 and 18 form a pair; likewise 5,18,4,17,3,16 is three
        // consecutive pairs of ranks 5, 4 and 3.
        assertEquals(2, rules.getType(cards(5, 18), MODE));
        assertEquals(3, rules.getType(cards(5, 18, 31), MODE));
        assertEquals(4, rules.getType(cards(7, 6, 5, 4, 3), MODE));
        assertEquals(5, rules.getType(cards(5, 18, 4, 17, 3, 16), MODE));
        assertEquals(6, rules.getType(cards(5, 18, 31, 4, 17, 30), MODE));
        assertEquals(7, rules.getType(cards(5, 18, 31, 44), MODE));
        assertEquals(8, rules.getType(cards(5, 18, 31, 2), MODE));
        // The same triple of rank 5 with a pair of rank 2 (2 and 15) is still type 8.
        assertEquals(8, rules.getType(cards(5, 18, 31, 2, 15), MODE));
        assertEquals(11, rules.getType(cards(52, 53), MODE));
        // 5 and 6 differ in rank, so they make no pair; the run 8 to 12 is refused although 3 to 7
        // is accepted.
        assertEquals(-1, rules.getType(cards(5, 6), MODE));
        assertEquals(-1, rules.getType(cards(12, 11, 10, 9, 8), MODE));
        // every card of a triple, pair straight and triple straight is checked
        assertEquals(-1, rules.getType(cards(0, 13, 52), MODE));
        // The third pair is 3 and 2, two different ranks, so the pair straight fails on its last
        // pair.
        assertEquals(-1, rules.getType(cards(5, 18, 4, 17, 3, 2), MODE));
        // Ranks are 6,6,6 then 5,9,1: only the first group is a triple.
        assertEquals(-1, rules.getType(cards(6, 19, 32, 5, 9, 1), MODE));
        // triples with singles: all triples consecutive, at most one joker among the singles
        assertEquals(-1, rules.getType(cards(9, 22, 35, 8, 21, 34, 5, 18, 31, 3, 2, 1), MODE));
        // Two consecutive triples whose two singles are both jokers.
        assertEquals(-1, rules.getType(cards(6, 19, 32, 5, 18, 31, 53, 52), MODE));
    }

    @Test
    public void triplePlusKickerMovesTheTripleToTheFront() {
        // The single 2 comes first, yet after getType the rank-5 triple leads, so beats compares
        // rank 6 with rank 5 and ignores the kickers.
        assertEquals(8, rules.getType(cards(2, 5, 18, 31), MODE));
        assertEquals(5, rules.getCards()[0] % 13);
        assertTrue(rules.beats(cards(2, 6, 19, 32), cards(2, 5, 18, 31), MODE));
    }

    @Test
    public void sameTypeBeatsOnlyByHigherRankAndEqualLength() {
        assertTrue(rules.beats(cards(6), cards(5), MODE));
        assertFalse(rules.beats(cards(5), cards(6), MODE));
        // 18 has rank 5 like 5, and an equal rank does not beat.
        assertFalse(rules.beats(cards(18), cards(5), MODE));
        assertTrue(rules.beats(cards(8, 7, 6, 5, 4), cards(7, 6, 5, 4, 3), MODE));
        // The six-card run is higher but one card longer, so it is refused.
        assertFalse(rules.beats(cards(9, 8, 7, 6, 5, 4), cards(7, 6, 5, 4, 3), MODE));
        assertTrue(rules.beats(cards(53), cards(52), MODE));
        assertTrue(rules.beats(cards(52), cards(12), MODE));
    }

    @Test
    public void bombsAndTheRocketBeatAcrossTypes() {
        assertFalse(rules.beats(cards(6, 19), cards(5), MODE));
        // The lowest four of a kind beats a straight, while the straight never beats it back.
        assertTrue(rules.beats(cards(0, 13, 26, 39), cards(7, 6, 5, 4, 3), MODE));
        assertFalse(rules.beats(cards(7, 6, 5, 4, 3), cards(0, 13, 26, 39), MODE));
        assertTrue(rules.beats(cards(1, 14, 27, 40), cards(0, 13, 26, 39), MODE));
        // The joker pair beats even the highest four of a kind.
        assertTrue(rules.beats(cards(52, 53), cards(12, 25, 38, 51), MODE));
        assertFalse(rules.beats(cards(12, 25, 38, 51), cards(52, 53), MODE));
    }

    /**
     * The suggestions, each checked as the table plays it: distinct hand positions, the cards
     * taken in hand order (the hand is sorted largest first), and a play that beats the table.
     */
    private Vector beatingMoves(byte[] hand, byte[] lastPlay, int mode) {
        // Each call gets its own copy of lastPlay, so nothing suggestMoves or beats does to the
        // array carries into the next check or the message.
        Vector moves = rules.suggestMoves(hand, lastPlay.clone(), mode);
        for (int i = 0; i < moves.size(); i++) {
            byte[] positions = ((byte[]) moves.elementAt(i)).clone();
            // Sorting puts equal positions side by side, so checking neighbours finds a repeat,
            // and the play is built in ascending position order.
            Arrays.sort(positions);
            byte[] play = new byte[positions.length];
            for (int j = 0; j < play.length; j++) {
                if (j > 0) assertNotEquals("a position twice", positions[j - 1], positions[j]);
                play[j] = hand[positions[j]];
            }
            assertTrue(Arrays.toString(play) + " beats " + Arrays.toString(lastPlay), rules.beats(play, lastPlay.clone(), mode));
        }
        return moves;
    }

    private static boolean hasMoveOf(Vector moves, int length) {
        for (int i = 0; i < moves.size(); i++) if (((byte[]) moves.elementAt(i)).length == length) return true;
        return false;
    }

    @Test
    public void suggestMovesGivesHandPositionsOfPlaysThatBeat() {
        byte[] hand = cards(53, 12, 9, 22, 4, 0, 13, 26, 39);
        assertFalse(beatingMoves(hand, cards(8), MODE).isEmpty());
        // Nothing in 3, 2, 1 beats 11, and the result is an empty vector rather than null.
        assertTrue(rules.suggestMoves(cards(3, 2, 1), cards(11), MODE).isEmpty());
        // With the joker pair on the table the result is null, not an empty vector.
        assertNull(rules.suggestMoves(hand, cards(52, 53), MODE));
    }

    @Test
    public void suggestionsWithKickersAndJokersBeatTheTable() {
        // four with two singles, then with two pairs: kickers outside the four, of other ranks
        assertTrue(hasMoveOf(beatingMoves(cards(49, 36, 23, 10, 7, 0), cards(4, 17, 30, 43, 9, 2), MODE), 6));
        // Here the kickers are pairs: 20/7 (rank 7) and 14/1 (rank 1) join the four of rank 10
        // against four 4s with pairs of 9 and 2.
        assertTrue(hasMoveOf(beatingMoves(cards(49, 36, 23, 10, 20, 7, 14, 1), cards(4, 17, 30, 43, 9, 22, 2, 15), MODE), 8));
        // consecutive triples above the table's, with two singles
        Vector moves = beatingMoves(cards(12, 11, 35, 22, 9, 34, 21, 8, 33, 20, 7), cards(6, 19, 32, 5, 18, 31, 9, 0), MODE);
        assertEquals(2, moves.size());
        // with two decks: four jokers make a bomb, and no ordinary pair beats a pair of jokers
        assertTrue(hasMoveOf(beatingMoves(cards(53, 53, 52, 52, 3), cards(12), MODE_FOLLOW), 4));
        // Against a pair of 52s the hand's pairs of rank 11 and rank 3 have nothing.
        assertTrue(beatingMoves(cards(11, 24, 3, 16), cards(52, 52), MODE_FOLLOW).isEmpty());
    }
}
