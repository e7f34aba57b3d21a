package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class CardHandRulesTest {
    /** The mode the table passes: its service id. */
    private static final int MODE = 33624065;
    private final CardHandRules rules = new CardHandRules();

    private static byte[] cards(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void classifiesEachHandType() {
        assertEquals(1, rules.getType(cards(5), MODE));
        assertEquals(2, rules.getType(cards(5, 18), MODE));
        assertEquals(3, rules.getType(cards(5, 18, 31), MODE));
        assertEquals(4, rules.getType(cards(7, 6, 5, 4, 3), MODE));
        assertEquals(5, rules.getType(cards(5, 18, 4, 17, 3, 16), MODE));
        assertEquals(6, rules.getType(cards(5, 18, 31, 4, 17, 30), MODE));
        assertEquals(7, rules.getType(cards(5, 18, 31, 44), MODE));
        assertEquals(8, rules.getType(cards(5, 18, 31, 2), MODE));
        assertEquals(8, rules.getType(cards(5, 18, 31, 2, 15), MODE));
        assertEquals(11, rules.getType(cards(52, 53), MODE));
        assertEquals(-1, rules.getType(cards(5, 6), MODE));
        assertEquals(-1, rules.getType(cards(12, 11, 10, 9, 8), MODE));
    }

    @Test
    public void triplePlusKickerMovesTheTripleToTheFront() {
        assertEquals(8, rules.getType(cards(2, 5, 18, 31), MODE));
        assertEquals(5, rules.getCards()[0] % 13);
        assertTrue(rules.beats(cards(2, 6, 19, 32), cards(2, 5, 18, 31), MODE));
    }

    @Test
    public void sameTypeBeatsOnlyByHigherRankAndEqualLength() {
        assertTrue(rules.beats(cards(6), cards(5), MODE));
        assertFalse(rules.beats(cards(5), cards(6), MODE));
        assertFalse(rules.beats(cards(18), cards(5), MODE));
        assertTrue(rules.beats(cards(8, 7, 6, 5, 4), cards(7, 6, 5, 4, 3), MODE));
        assertFalse(rules.beats(cards(9, 8, 7, 6, 5, 4), cards(7, 6, 5, 4, 3), MODE));
        assertTrue(rules.beats(cards(53), cards(52), MODE));
        assertTrue(rules.beats(cards(52), cards(12), MODE));
    }

    @Test
    public void bombsAndTheRocketBeatAcrossTypes() {
        assertFalse(rules.beats(cards(6, 19), cards(5), MODE));
        assertTrue(rules.beats(cards(0, 13, 26, 39), cards(7, 6, 5, 4, 3), MODE));
        assertFalse(rules.beats(cards(7, 6, 5, 4, 3), cards(0, 13, 26, 39), MODE));
        assertTrue(rules.beats(cards(1, 14, 27, 40), cards(0, 13, 26, 39), MODE));
        assertTrue(rules.beats(cards(52, 53), cards(12, 25, 38, 51), MODE));
        assertFalse(rules.beats(cards(12, 25, 38, 51), cards(52, 53), MODE));
    }

    @Test
    public void suggestMovesGivesHandPositionsOfPlaysThatBeat() {
        byte[] hand = cards(53, 12, 9, 22, 4, 0, 13, 26, 39);
        Vector moves = rules.suggestMoves(hand, cards(8), MODE);
        assertFalse(moves.isEmpty());
        for (int i = 0; i < moves.size(); i++) {
            byte[] positions = (byte[]) moves.elementAt(i);
            byte[] play = new byte[positions.length];
            for (int j = 0; j < play.length; j++) play[j] = hand[positions[j]];
            assertTrue(rules.beats(play, cards(8), MODE));
        }
        assertTrue(rules.suggestMoves(cards(3, 2, 1), cards(11), MODE).isEmpty());
        assertNull(rules.suggestMoves(hand, cards(52, 53), MODE));
    }
}
