/*
 * Classifies card combinations for a card game and uses that classification to compare plays and
 * to suggest answers from a hand. Each card is a byte: a value below 52 is a ranked card whose
 * rank is value % 13, and 52 or 53 is a joker. classify picks a check by array length and returns
 * a type code. beats classifies two plays and compares them, and suggestMoves classifies the last
 * play, then searches the hand, returning arrays of hand positions rather than card values.
 * Classification stores its result in the cards field and may reorder the given array in place,
 * moving a found triple or four to the front; later reads of index 0 depend on that order.
 */
package unnamed;

import java.util.Vector;

/**
 * The only mutable state is cards, which every successful classification overwrites; all other
 * fields are constants.
 */
public class CardHandRules {

    //types of cards
    private final int SINGLE = 1;
    /**
     * classify returns one of these codes, or -1 when no pattern matches. Codes from different
     * plays are compared only for equality, apart from the joker and bomb codes that isSpecialBeat
     * tests by name.
     */
    private final int PAIR = 2;
    private final int TRIPLE = 3;
    private final int STRAIGHT = 4;
    private final int PAIR_STRAIGHT = 5;
    private final int TRIPLE_STRAIGHT = 6;
    private final int BOMB = 7;
    private final int FOUR_WITH_ONE = 8;
    private final int TRIPLE_STRAIGHT_WITH_SINGLES = 9;
    private final int FOUR_WITH_TWO = 10;
    private final int JOKER_PAIR = 11;
    private final int PAIR_WITH_JOKERS = 12;
    private final int PAIR_STRAIGHT_WITH_PAIRS = 13;
    private final int JOKER_BOMB = 15;

    /**
     * The three mode values are only ever compared for equality. MODE_LEAD enables the joker pair,
     * a triple with kickers, a two-triple straight and four with two. The other two modes enable
     * the four-joker bomb, and MODE_REPLY alone enables the triple-plus-pair types.
     */
    private final int MODE_LEAD = 33624065;
    private final int MODE_FOLLOW = 33624066;
    private final int MODE_REPLY = 33624067;

    /**
     * classify does not clear this when a result is -1, so after a failed classification it still
     * holds the earlier array.
     */
    private byte[] cards;

    /**
     * @param cardPlay  is the moves you want to make
     * @param cardGiven is the last player's moves
     * @param mode      whether you are leading, following, or replying
     * @return true if cardPlay beats cardGiven
     */
    public boolean beats(byte cardPlay[], byte cardGiven[], int mode) {
        // Check who wins
        int cardTypeGiven = classify(cardGiven, mode);
        // cardGiven is classified first, so after both calls cards refers to cardPlay's array.
        // Each call may reorder its array so the main group sits at index 0, which is the card
        // that beatsSameType reads.
        int cardTypePlay = classify(cardPlay, mode);
        // Plays of different type codes are never compared by rank; only isSpecialBeat's joker and
        // bomb rules can make them differ in outcome. Two unclassifiable plays both give -1 and so
        // reach beatsSameType.
        if (cardTypePlay == cardTypeGiven) {
            return beatsSameType(cardPlay, cardGiven, cardTypePlay, mode);
        } else {
            return isSpecialBeat(cardTypePlay, cardTypeGiven, mode);

        }
    }

    /**
     * Behaves exactly like classify, including the update of cards and any in-place reordering of
     * the argument, so getCards afterwards returns the array as classified.
     */
    public int getType(byte[] cards, int mode) {
        return classify(cards, mode);
    }


    /**
     * @return the cards that were last classified
     */
    public byte[] getCards() {
        return cards;
    }

    /**
     * The checks on the played type run before those on the given type, so a JOKER_BOMB or
     * JOKER_PAIR play returns true whatever was given. Next, a given joker type blocks everything.
     * A BOMB then beats any other remaining type, and every other mismatch loses.
     */
    private boolean isSpecialBeat(int cardTypePlay, int cardTypeGiven, int mode) {
        if (cardTypePlay == JOKER_BOMB) {
            return true;
        } else if (cardTypePlay == JOKER_PAIR) {
            return true;
        } else if (cardTypeGiven == JOKER_BOMB) {
            return false;
        } else if (cardTypeGiven == JOKER_PAIR) {
            return false;
        } else if (cardTypePlay == BOMB) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares two cards values of the same type.
     *
     * @param cardPlay  is the moves you want to make
     * @param cardGiven is the last player's moves
     * @return true if cardPlay beats cardGiven
     */
    private boolean beatsSameType(byte[] cardPlay, byte[] cardGiven, int type, int mode) {
        // Index 0 stands for the whole play: the top card of a descending straight, or the first
        // card of a triple, four or bomb moved to the front. Example: a bomb of five rank-3 cards
        // against four rank-9 cards fails the rank test, then wins on length because 5 > 4. If
        // either index 0 is a joker, raw values are compared: 52 and 53 exceed every ranked value,
        // so a joker beats a ranked card, 53 beats 52, and a ranked card never beats a joker.
        if (cardPlay[0] < 52 && cardGiven[0] < 52) {
            // For every type except BOMB, a length mismatch loses, so a six-card straight never
            // beats a five-card straight whatever its rank.
            if (cardPlay[0] % 13 > cardGiven[0] % 13 && (cardPlay.length == cardGiven.length)) {
                return true;
            } else if (type == BOMB) {
                if (cardPlay.length > cardGiven.length) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (cardPlay[0] > cardGiven[0]) {
            // jokers compare by value
            return true;
        } else {
            return false;
        }
    }

    /**
     * Classifies the cards based on Number of cards
     *
     * @param cardData is the collection of cards you want to look it up with
     * @return the cardtype
     */
    private int classify(byte[] cardData, int mode) {
        int cardType = -1;
        System.out.println("cardData =" + cardData.length);
        // Within the default branch the classifiers are tried in a fixed order, and the first
        // result other than -1 wins. Example: six cards ranked 9, 9, 8, 8, 7, 7 fail the bomb test
        // and are too long for the triple-with-kickers check. They then fail the straight test,
        // since 9 - 9 is 0, and match PAIR_STRAIGHT. An empty array fails every length guard and
        // yields -1.
        switch (cardData.length) {
            case 1:
                cardType = SINGLE;
                // A single is accepted without looking at its value, so any card, joker included,
                // counts.
                cards = cardData;
                break;
            case 2:
                cardType = classifyPair(cardData, mode);
                break;
            case 3:
                cardType = classifyTriple(cardData);
                break;
            case 4:
                // Four cards of one rank take the bomb code before the triple-with-kicker check is
                // tried. Outside lead mode, four jokers take the joker bomb code.
                cardType = classifyBomb(cardData, mode);
                if (cardType == -1) {
                    cardType = classifyFourWithKickers(cardData, mode);
                }
                break;
            default:
                cardType = classifyBomb(cardData, mode);
                if (cardType == -1) {
                    cardType = classifyFourWithKickers(cardData, mode);
                    if (cardType == -1) {
                        cardType = classifyStraight(cardData);
                        if (cardType == -1) {
                            cardType = classifyPairStraight(cardData);
                            if (cardType == -1) {
                                cardType = classifyTripleStraight(cardData, mode);
                                if (cardType == -1) {
                                    cardType = classifyFourWithTwo(cardData, mode);
                                    if (cardType == -1) {
                                        cardType = classifyTripleStraightWithKickers(cardData, mode);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
        System.out.println("cardType =" + cardType);
        return cardType;
    }


    /**
     * Classifies if cards can be paired
     * <p/>
     *
     * @param cardData is the cards you want to get the suggestion for
     * @return Returns PAIR if they are of the same value, JOKER_PAIR for two jokers when leading
     */
    private int classifyPair(byte[] cardData, int mode) {

        if (cardData.length != 2)
            return -1;
        // In lead mode any two jokers form JOKER_PAIR. In the other modes two jokers form only an
        // ordinary PAIR, and only when both have the same value, such as 53 and 53.
        if (mode == MODE_LEAD) {
            // The rank test alone would match 52 with a rank-0 card, because 52 % 13 is 0, so both
            // values are also required to be below 52.
            if (cardData[0] % 13 == cardData[1] % 13 && cardData[0] < 52 && cardData[1] < 52) {
                cards = cardData;
                return PAIR;
            } else if (cardData[0] >= 52 && cardData[1] >= 52) {
                cards = cardData;
                return JOKER_PAIR;
            }
        } else {
            if (cardData[0] % 13 == cardData[1] % 13 && cardData[0] < 52 && cardData[1] < 52) {
                cards = cardData;
                return PAIR;
            } else if (cardData[0] >= 52 && cardData[1] >= 52 && cardData[0] == cardData[1]) {
                cards = cardData;
                return PAIR;
            }
        }
        return -1;
    }

    /**
     * Classifies a triple (3 the same) of cards
     *
     * @param cardData is the cards you want to get the suggestion for
     * @return if not 3 cards are the same then return -1
     */
    private int classifyTriple(byte[] cardData) {
        if (cardData.length != 3)
            return -1;

        // Jokers are excluded before the rank comparison, because 52 and 53 share ranks 0 and 1
        // with ranked cards.
        for (int i = 0; i < cardData.length; i++) {
            if (cardData[i] >= 52) {
                return -1;
            }

        }
        if (cardData[0] % 13 == cardData[1] % 13 && cardData[0] % 13 == cardData[2] % 13) {
            cards = cardData;
            return TRIPLE;
        }
        return -1;
    }

    /**
     * Classifies a straight of 5 or more cards
     *
     * @param cardData are the cards you want to get the suggestion for
     * @return Returns STRAIGHT if at least 5 incremental cards
     */
    private int classifyStraight(byte[] cardData) {
        if (cardData.length < 5)
            return -1;
        // Jokers and rank-12 cards can never be part of a straight.
        for (int i = 0; i < cardData.length; i++)
            if (cardData[i] >= 52 || cardData[i] % 13 == 12)
                return -1;
        // Each card must be exactly one rank above the next, so the array must be in descending
        // order. Ranks 9, 8, 7, 6, 5 pass, while 5, 6, 7, 8, 9 fail at the first step because 5 -
        // 6 is -1.
        for (int i = 0; i < cardData.length - 1; i++)
            if (cardData[i] % 13 - cardData[i + 1] % 13 != 1) {
                return -1;
            }
        cards = cardData;
        return STRAIGHT;
    }

    /**
     * Classifies a pair of straight. Minimum of 3 pairs in a straight
     *
     * @param cardData are the cards you want a suggestion for
     * @return Returns PAIR_STRAIGHT if the pairs form a straight
     */
    private int classifyPairStraight(byte[] cardData) {
        if (cardData.length < 6 || cardData.length % 2 != 0)
            return -1;
        for (int i = 0; i < cardData.length; i++)
            if (cardData[i] >= 52 || cardData[i] % 13 == 12)
                return -1;
        // Pairs sit at positions i and i + 1, and each pair must be one rank above the following
        // pair. The i + 2 bound stops the comparison at the last pair. Example: 8, 8, 7, 7, 6, 6
        // passes.
        for (int i = 0; i < cardData.length; i += 2) {
            if (cardData[i] % 13 != cardData[i + 1] % 13)
                return -1;
            if (i + 2 < cardData.length && cardData[i] % 13 - cardData[i + 2] % 13 != 1)
                return -1;
        }
        cards = cardData;
        return PAIR_STRAIGHT;
    }

    /**
     * Classifies a triple straight
     *
     * @param cardData are the cards you want a suggestion for
     * @return Returns TRIPLE_STRAIGHT if a straight of 3 of a kind
     */
    private int classifyTripleStraight(byte[] cardData, int mode) {
        // Outside lead mode at least three triples are required. In lead mode two triples, such as
        // ranks 6, 6, 6, 5, 5, 5, are enough.
        if (mode == MODE_LEAD) {
            if (cardData.length < 6 || cardData.length % 3 != 0)
                return -1;
        } else {
            if (cardData.length < 9 || cardData.length % 3 != 0)
                return -1;
        }

        for (int i = 0; i < cardData.length; i++)
            if (cardData[i] >= 52 || cardData[i] % 13 == 12)
                return -1;
        for (int i = 0; i < cardData.length; i += 3) {
            if (cardData[i] % 13 != cardData[i + 1] % 13 || cardData[i] % 13 != cardData[i + 2] % 13) {
                return -1;
            }
            if (i + 3 < cardData.length && cardData[i] % 13 - cardData[i + 3] % 13 != 1) {
                return -1;
            }
        }
        cards = cardData;
        return TRIPLE_STRAIGHT;
    }

    /**
     * Classifies a bomb, 4 to 8 cards of the same rank
     *
     * @param cardData are the cards you have selected
     * @return Return BOMB if a bomb
     */
    private int classifyBomb(byte[] cardData, int mode) {
        // a bomb has 4 to 8 cards
        if (cardData.length < 4 || cardData.length > 8) {
            return -1;
        }
        // Four jokers are tested before the joker exclusion below, which would otherwise reject
        // them. In lead mode they get no code from this method.
        if (mode != MODE_LEAD && cardData.length == 4) {
            if (classifyJokerBomb(cardData) != -1) {
                cards = cardData;
                return JOKER_BOMB;
            }
        }
        for (int i = 0; i < cardData.length; i++)
            if (cardData[i] >= 52)
                return -1;
        // Comparing neighbours is enough, because if each card matches the next, all share one
        // rank. Since only four values below 52 share any rank, a bomb of more than four cards
        // must contain repeated byte values.
        for (int i = 0; i < cardData.length - 1; i++)
            if (cardData[i] % 13 != cardData[i + 1] % 13)
                return -1;
        cards = cardData;
        return BOMB;
    }

    /**
     * Classifies Joker bomb (4 jokers)
     *
     * @param cardData are the cards you have selected
     * @return JOKER_BOMB if all 4 cards are jokers
     */
    private int classifyJokerBomb(byte[] cardData) {
        // Counts values of 52 or more, so any mix of 52 and 53 across four cards qualifies. It
        // sets cards itself, and classifyBomb sets it again.
        if (cardData.length != 4)
            return -1;
        int count = 0;
        for (int i = 0; i < cardData.length; i++)
            if (cardData[i] >= 52) {
                count++;
            }
        if (count == 4) {
            cards = cardData;
            return JOKER_BOMB;
        }
        return -1;
    }

    /**
     * Returns the first index i where positions i, i + 1 and i + 2 share a rank and none is a
     * joker, or -1 if there is none. Example: ranks 9, 4, 4, 4, 2 give 1.
     */
    private int findTripleStart(byte[] cardData) {
        int tripleStart = -1;
        for (int i = 0; i < cardData.length - 2; ++i) {
            if (cardData[i] % 13 == cardData[i + 1] % 13 && cardData[i] % 13 == cardData[i + 2] % 13) {
                if (cardData[i] < 52 && cardData[i + 1] < 52 && cardData[i + 2] < 52) {
                    tripleStart = i;
                    break;
                }
            }
        }
        return tripleStart;
    }

    /**
     * Steps by three from tripleStart and counts every aligned triple without stopping at a gap.
     * Example: ranks 7, 7, 7, 6, 6, 6, 3, 2 counted from 0 give 2.
     */
    private int countTriples(byte cardData[], int tripleStart) {
        int count = 0;
        for (int i = tripleStart; i < cardData.length - 2; i += 3) {
            if (cardData[i] % 13 == cardData[i + 1] % 13 && cardData[i] % 13 == cardData[i + 2] % 13) {
                if (cardData[i] < 52 && cardData[i + 1] < 52 && cardData[i + 2] < 52) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Handles four or five cards made of a triple plus kickers. The code returned depends on mode,
     * and MODE_FOLLOW matches none of the branches below, so it gets -1.
     */
    private int classifyFourWithKickers(byte[] cardData, int mode) {
        if (cardData.length < 4 || cardData.length >= 6)
            return -1;

        int tripleStart = findTripleStart(cardData);
        if (tripleStart == -1) {
            return -1;
        }
        // The reorder is written back into the caller's array even when this method then returns
        // -1, so later classifiers in classify see the triple first. Example: ranks 5, 9, 9, 9
        // become 9, 9, 9, 5.
        if (tripleStart != 0) {
            cardData = moveToFront(tripleStart, 1, 3, cardData);
            // 0, 1, 2 = triple
            // 3, 4 = kickers
        }
        // With four cards in lead mode, the kicker at index 3 may be either joker or any ranked
        // card whose rank differs from the triple's.
        if (cardData.length == 4 && mode == MODE_LEAD) {
            if (cardData[3] == 53 || cardData[3] == 52) {
                cards = cardData;
                return FOUR_WITH_ONE;
            }
            if (cardData[3] % 13 != cardData[0] % 13) {
                cards = cardData;
                return FOUR_WITH_ONE;
            }
        } else if (cardData.length == 5 && mode == MODE_LEAD) {
            // With five cards in lead mode, the kickers must be a non-joker pair of a rank other
            // than the triple's, such as 9, 9, 9, 4, 4. The result reuses FOUR_WITH_ONE.
            if (cardData[3] < 52 && cardData[4] < 52) {
                if (cardData[3] % 13 == cardData[4] % 13 && cardData[3] % 13 != cardData[0] % 13) {
                    cards = cardData;
                    return FOUR_WITH_ONE;
                }
            } else {
                // cant have jokers for kickers
                return -1;
            }
        } else if (cardData.length == 5 && mode == MODE_REPLY) {
            // In MODE_REPLY a pair of identical jokers, or a ranked pair of another rank, gives
            // PAIR_WITH_JOKERS. One joker beside a ranked card is rejected.
            if (cardData[3] >= 52 && cardData[3] == cardData[4]) {
                cards = cardData;
                return PAIR_WITH_JOKERS;
            } else if (cardData[3] >= 52 || cardData[4] >= 52) {
                // invalid combination
                return -1;
            } else { // normal pair
                if (cardData[3] % 13 == cardData[4] % 13 && cardData[3] % 13 != cardData[0] % 13) {
                    cards = cardData;
                    return PAIR_WITH_JOKERS;
                }
            }
        }

        return -1;
    }

    private int classifyTripleStraightWithKickers(byte[] cardData, int mode) {
        // At least two triples plus kickers are required, so eight cards, two triples and two
        // singles, is the smallest size accepted.
        if (cardData.length < 8) {
            return -1;
        }
        //find triple stack
        int tripleStart = findTripleStart(cardData);
        if (tripleStart == -1) {
            return -1;
        }
        //count triples
        int count = countTriples(cardData, tripleStart);

        // at least two triples are needed
        if (count <= 1) {
            return -1;
        }
        if (tripleStart != 0) {
            cardData = moveToFront(tripleStart, count, 3, cardData);
        }
        //check that the triples are consecutive
        for (int i = 0; i < (count - 1) * 3; i += 3) {
            // Triples must descend one rank at a time. Testing rank 12 on only the first count - 1
            // triples is enough, because the last triple is one rank below its predecessor and so
            // below 12.
            if (cardData[i] % 13 - cardData[i + 3] % 13 != 1) {
                return -1;
            }
            // the highest rank cannot be part of a straight
            if (cardData[i] % 13 == 12) {
                return -1;
            }
        }

        int numOfJokers = 0;
        // This singles branch applies in lead mode only, and the kicker count must equal the
        // triple count, for example 9, 9, 9, 8, 8, 8, 4, 2. Only neighbouring kickers are compared
        // for rank. The jokers 52 and 53 side by side pass that test because their ranks differ,
        // so it is the joker count that rejects them.
        if (mode == MODE_LEAD && (cardData.length - (count * 3) == count)) {
            for (int j = count * 3; j < cardData.length - 1; j++) {
                if (cardData[j] >= 52) {
                    numOfJokers++;
                }

                if (cardData[j] % 13 == cardData[j + 1] % 13) {
                    return -1;
                }
            }
            if (cardData[cardData.length - 1] >= 52) {
                numOfJokers++;
            }
            if (numOfJokers >= 2) {
                return -1;
            }
            cards = cardData;
            return TRIPLE_STRAIGHT_WITH_SINGLES;
        } else if (cardData.length - (count * 3) == count * 2) {
            // In the pairs branch there are twice as many kickers as triples. In lead mode each
            // kicker pair must be non-joker, matched within itself and of a rank used by no later
            // pair. The result still uses TRIPLE_STRAIGHT_WITH_SINGLES.
            if (mode == MODE_LEAD) {
                for (int j = count * 3; j < cardData.length - 1; j += 2) {
                    if (cardData[j] >= 52 || cardData[j + 1] >= 52) {
                        return -1;
                    }
                    if (cardData[j] % 13 != cardData[j + 1] % 13) {
                        return -1;
                    }
                    // make sure no two pairs share a rank
                    for (int k = j + 2; k < cardData.length; k += 2) {
                        if (cardData[j] % 13 == cardData[k] % 13) {
                            return -1;
                        }
                    }

                }
                cards = cardData;
                return TRIPLE_STRAIGHT_WITH_SINGLES;
            } else if (mode == MODE_REPLY) {
                // In MODE_REPLY only the first kicker pair is checked in full, and this guard
                // always holds here, because count >= 2 gives at least four kicker cards. The card
                // after that pair must be exactly one rank lower, so the pairs continue downward.
                // Example: triples 9, 8 with kickers 5, 5, 4, 4 pass, since 5 - 4 is 1.
                // MODE_FOLLOW reaches neither branch and gets -1.
                if (count * 3 < cardData.length - 1) {

                    if (cardData[count * 3] < 52 && cardData[count * 3 + 1] < 52) {
                        // if it is not a pair, its not valid
                        if (cardData[count * 3] % 13 != cardData[count * 3 + 1] % 13) {
                            return -1;
                        }
                        // make sure no later pair shares its rank
                        for (int k = count * 3 + 2; k < cardData.length; k += 2) {
                            if (cardData[count * 3] % 13 == cardData[k] % 13) {
                                return -1;
                            }
                        }

                        // make sure the pair is not in the triple section
                        for (int k = 0; k < count * 3; k += 3) {
                            if (cardData[count * 3] % 13 == cardData[k] % 13) {
                                return -1;
                            }
                        }

                        // make sure pair + triple is also a double straight
                        if (cardData[count * 3] % 13 - cardData[count * 3 + 2] % 13 != 1) {
                            return -1;
                        }
                        cards = cardData;
                        return PAIR_STRAIGHT_WITH_PAIRS;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Accepts four of a kind plus two singles (six cards) or plus two pairs (eight cards). Seven
     * cards match neither branch and give -1.
     */
    private int classifyFourWithTwo(byte[] cardData, int mode) {
        // You can only lead with 4 with 2
        if (mode != MODE_LEAD) {
            return -1;
        }
        if (cardData.length < 6 || cardData.length > 8) {
            return -1;
        }
        // The first run of four neighbouring cards sharing a rank is taken and then moved to
        // positions 0 to 3 of the caller's array.
        int fourStart = -1;
        // find bomb
        for (int i = 0; i < cardData.length - 3; ++i) {
            if (cardData[i] % 13 == cardData[i + 1] % 13 && cardData[i] % 13 == cardData[i + 2] % 13 && cardData[i] % 13 == cardData[i + 3] % 13) {
                fourStart = i;
                break;
            }
        }
        if (fourStart != -1) {
            //move the cards around
            cardData = moveToFront(fourStart, 1, 4, cardData);
            // With six cards, two joker kickers are rejected, one joker with any ranked card is
            // accepted, and two ranked kickers must differ in rank: 7, 7, 7, 7, 3, 3 gives -1
            // while 7, 7, 7, 7, 5, 3 passes. With eight cards, positions 4-5 and 6-7 must be
            // ranked pairs of two different ranks.
            if (cardData.length == 6) {
                if (cardData[4] >= 52 && cardData[5] >= 52) {
                    // invalid kickers
                    return -1;
                } else if (cardData[4] >= 52 || cardData[5] >= 52) {
                    // one of the kickers is a joker
                    cards = cardData;
                    return FOUR_WITH_TWO;

                } else {
                    if (cardData[4] % 13 != cardData[5] % 13) {
                        cards = cardData;
                        return FOUR_WITH_TWO;
                    }
                }

            } else if (cardData.length == 8) {
                // no jokers allowed in the kicker pairs
                if (cardData[4] >= 52 || cardData[5] >= 52 || cardData[6] >= 52 || cardData[7] >= 52) {
                    return -1;
                } else if (cardData[4] % 13 == cardData[5] % 13 && cardData[6] % 13 == cardData[7] % 13) {
                    if (cardData[4] % 13 != cardData[6] % 13) {
                        cards = cardData;
                        return FOUR_WITH_TWO;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Moves count groups of groupSize adjacent cards, starting at start, to the front and keeps
     * the rest in their old order. Example: {3, 20, 33, 46, 7} with start 1, count 1 and
     * groupSize 3 gives {20, 33, 46, 3, 7}.
     */
    private byte[] moveToFront(int start, int count, int groupSize, byte[] cardData) {
        // -1 marks an empty slot. No card value is negative, so a marker can never be mistaken for
        // a card.
        byte[] newData = new byte[cardData.length];
        for (int i = 0; i < newData.length; i++) {
            newData[i] = -1;
        }
        // copy over the stuff
        for (int i = 0; i < count * groupSize; i++) {
            newData[i] = cardData[start + i];
            // Marking the moved slots -1 in the source lets the loop below skip them while
            // appending the remaining cards in order.
            cardData[start + i] = -1;
        }

        for (int i = 0; i < newData.length; i++) {
            System.out.print(newData[i] + ",");
        }
        System.out.println();
        int pos = count * groupSize;
        // the remaining cards follow the moved group
        for (int i = 0; i < newData.length; i++) {
            if (cardData[i] != -1) {
                newData[pos] = cardData[i];
                pos++;
            }
        }

        for (int i = 0; i < newData.length; i++) {
            System.out.print(newData[i] + ",");
        }
        System.out.println();
        // The result is copied back over the argument, so the caller's array is reordered as well
        // as the returned copy.
        System.arraycopy(newData, 0, cardData, 0, newData.length);
        return newData;
    }

    /**
     * Each suggestion is an array of indices into hand. lastPlay is classified first, which can
     * reorder it so its triple or four sits at index 0, and the branches below read lastPlay[0] to
     * lastPlay[2] on that basis. Type codes with no case here, including -1, produce only the bomb
     * list appended at the end.
     */
    public Vector suggestMoves(byte[] hand, byte[] lastPlay, int mode) {
        byte[][] suggestions = null;
        int cardType = classify(lastPlay, mode);
        System.out.println("cardType =" + cardType);
        Vector moveCollection = new Vector();

        switch (cardType) {
            case SINGLE:
                suggestions = findGroupsAbove(hand, lastPlay, mode, 0);
                break;
            case PAIR:
                suggestions = findGroupsAbove(hand, lastPlay, mode, 1);
                break;
            case TRIPLE:
                suggestions = findGroupsAbove(hand, lastPlay, mode, 2);
                break;
            case STRAIGHT:
                suggestions = findRunsAbove(hand, lastPlay, 0);
                break;
            case PAIR_STRAIGHT:
                suggestions = findRunsAbove(hand, lastPlay, 1);
                break;
            case TRIPLE_STRAIGHT:
                suggestions = findRunsAbove(hand, lastPlay, 2);
                break;
            case BOMB:
                // An answer to a BOMB is a same-rank run at least as long as lastPlay and of
                // higher rank. These runs go straight into the result vector.
                moveCollection = findSameRankGroups(hand, lastPlay, mode, true);
                break;
            case JOKER_PAIR:
                // A joker pair has no answer, and null is returned instead of an empty vector.
                return null;
            case FOUR_WITH_ONE:
                // find 3 of a kind and attach a kicker to it
                suggestions = findGroupsAbove(hand, lastPlay, mode, 2);
                // After classification lastPlay[0] belongs to the triple. A four-card last play
                // gets one single kicker per answer, and a five-card one gets a pair.
                if (suggestions != null) {
                    if (lastPlay.length == 4) {
                        suggestions = attachSingleKickers(suggestions, hand, 0);
                    } else {
                        suggestions = attachSingleKickers(suggestions, hand, 1);
                    }
                }
                break;

            // numTriples is counted from index 0 because classification has already moved the
            // triples of lastPlay to the front.
            case TRIPLE_STRAIGHT_WITH_SINGLES:
                // find maximum number of triples in lastPlay
                int numTriples = countTriples(lastPlay, 0);
                byte[][] tripleCombos = null;
                try {
                    // single triples above lastPlay's top triple, one per row, lowest first
                    tripleCombos = findRunsAbove(hand, new byte[] {lastPlay[0], lastPlay[1], lastPlay[2]}, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (tripleCombos == null) {
                    break;
                }
                // Rows of single triples are joined into blocks of numTriples consecutive ranks,
                // each block being one candidate answer.
                tripleCombos = findStraightBlocks(numTriples, tripleCombos, hand, lastPlay);
                if (tripleCombos == null) {
                    break;
                }
                // A kicker count equal to numTriples means the last play carried singles;
                // otherwise it carried pairs. The kicker set is chosen once and appended to every
                // block.
                if (lastPlay.length - (numTriples * 3) == numTriples) {
                    // find numTriples singles
                    byte[] singles = buildKickers(numTriples, findGroupsAbove(hand, lastPlay, mode, 0), tripleCombos, hand, 1);
                    if (singles == null) {
                        break;
                    }
                    // Each row holds the block's numTriples * 3 triple positions followed by the
                    // kicker positions.
                    suggestions = new byte[tripleCombos.length][numTriples * 3 + (numTriples * 1)];
                    for (int i = 0; i < tripleCombos.length; i++) {
                        for (int j = 0; j < tripleCombos[i].length; j++) {
                            suggestions[i][j] = tripleCombos[i][j];
                        }
                        for (int j = 0; j < singles.length; j++) {
                            suggestions[i][j + numTriples * 3] = singles[j];
                        }
                    }
                } else {
                    // find numTriples pairs
                    byte[] pairs = buildKickers(numTriples, findGroupsAbove(hand, lastPlay, mode, 1), tripleCombos, hand, 2);
                    if (pairs == null) {
                        break;
                    }
                    suggestions = new byte[tripleCombos.length][numTriples * 3 + (numTriples * 2)];
                    for (int i = 0; i < tripleCombos.length; i++) {
                        for (int j = 0; j < tripleCombos[i].length; j++) {
                            suggestions[i][j] = tripleCombos[i][j];
                        }
                        for (int j = 0; j < pairs.length; j++) {
                            suggestions[i][j + numTriples * 3] = pairs[j];
                        }
                    }
                }
                break;

            // Answers start from fours above lastPlay's four. A six-card last play gets two single
            // kickers, and an eight-card one gets two pairs.
            case FOUR_WITH_TWO:
                // lastPlay is our 4 of a kind
                suggestions = findGroupsAbove(hand, lastPlay, mode, 3);
                if (suggestions != null) {
                    if (lastPlay.length == 6) {
                        suggestions = attachKickers(suggestions, hand, 1);
                    } else {
                        suggestions = attachKickers(suggestions, hand, 2);
                    }
                }
                break;
        }

        if (suggestions != null) {
            for (int i = 0; i < suggestions.length; i++) {
                moveCollection.addElement(suggestions[i]);
            }

        }

        System.out.println("============BOMB==================");

        // Unless the last play was itself a bomb, every run of four or more same-rank cards and
        // any joker combination are offered as well. Hands of fewer than two cards skip this step.
        if (cardType != BOMB) {
            if (hand.length >= 2) {
                //identify cards that have the same rank
                Vector bombs = findSameRankGroups(hand, lastPlay, mode, false);
                for (int i = 0; i < bombs.size(); i++) {
                    moveCollection.addElement(bombs.elementAt(i));
                }
                suggestions = null;
            }
        }
        suggestions = null;
        return moveCollection;
    }

    /**
     * Each entry is a run of hand positions starting at i, so same-rank cards must be adjacent in
     * hand. rankCount counts the cards of i's rank from i onward, including i itself.
     */
    private Vector findSameRankGroups(byte[] hand, byte[] lastPlay, int mode, boolean addAll) {
        Vector moveCollection = new Vector();
        // A run is offered from every start position whose remaining count qualifies. Example:
        // with five rank-8 cards at positions 2 to 6 and four cards required, positions 2-6 and
        // 3-6 are both offered. Without addAll, lastPlay is not consulted and any run of four or
        // more is kept.
        for (int i = 0; i < hand.length; i++) {
            int rankCount = 0;
            for (int j = i; j < hand.length; j++) {
                if (hand[i] < 52 && hand[j] < 52 && hand[i] % 13 == hand[j] % 13) {
                    rankCount += 1;
                }
            }
            if (addAll && rankCount >= lastPlay.length && hand[i] < 52 && hand[i] % 13 > lastPlay[0] % 13) {
                byte bombCards[] = new byte[rankCount];
                for (int k = 0; k < bombCards.length; k++) {
                    bombCards[k] = (byte) (i + k);
                }
                moveCollection.addElement(bombCards);
            } else if (!addAll && rankCount >= 4) {
                byte bombCards[] = new byte[rankCount];
                for (int k = 0; k < bombCards.length; k++) {
                    bombCards[k] = (byte) (i + k);
                }
                moveCollection.addElement(bombCards);
            }
        }

        // The joker checks expect jokers at the front of hand, 53 before 52. Lead mode offers
        // positions 0 and 1 holding 53 and 52, which needs at least two cards. The other modes
        // need 53, 53, 52, 52 at positions 0 to 3, which needs at least four cards.
        if (mode == MODE_LEAD) {
            if (hand[0] == 53 && hand[1] == 52) {
                byte bombCards[] = new byte[2];
                bombCards[0] = 0;
                bombCards[1] = 1;
                moveCollection.addElement(bombCards);
            }
        } else if (mode == MODE_FOLLOW || mode == MODE_REPLY) {
            if (hand[0] == 53 && hand[1] == 53 && hand[2] == 52 && hand[3] == 52) {
                byte bombCards[] = new byte[4];
                bombCards[0] = 0;
                bombCards[1] = 1;
                bombCards[2] = 2;
                bombCards[3] = 3;
                moveCollection.addElement(bombCards);
            }
        }
        return moveCollection;
    }

    /**
     * Scans the candidates in order and takes each one whose first card's rank is absent from
     * every triple block and from the kickers already taken. It returns as soon as numberOfTriples
     * singles or pairs are filled, and null if the candidates run out first. Example: two triples
     * with size 2 fill four slots from two pairs.
     */
    private byte[] buildKickers(int numberOfTriples, byte[][] kickerCandidates, byte[][] tripleCandidates,
            byte[] hand, int size) {
        // size 1 for singles, 2 for pairs
        byte[] kickers = new byte[numberOfTriples * size];
        int kickerCount = 0;
        for (int i = 0; i < kickerCandidates.length; i++) {
            boolean fits = true;
            // check against tripleCandidates
            for (int j = 0; j < tripleCandidates.length; j++) {
                for (int k = 0; k < tripleCandidates[j].length; k++) {
                    // The rank is checked against all blocks, not just one, because the same
                    // kickers are attached to every block.
                    if (hand[kickerCandidates[i][0]] % 13 == hand[tripleCandidates[j][k]] % 13) {
                        fits = false;
                        break;
                    }
                }

                if (!fits) {
                    break;
                }
            }
            if (!fits) {
                continue;
            }
            // check against kickers
            fits = true;
            for (int k = 0; k < kickerCount; k++) {
                if (hand[kickers[k]] % 13 == hand[kickerCandidates[i][0]] % 13) {
                    fits = false;
                }
            }
            if (!fits) {
                continue;
            }
            if (size == 1) {
                kickers[kickerCount] = kickerCandidates[i][0];
                kickerCount++;
                if (kickerCount == numberOfTriples) {
                    return kickers;
                }
            } else {
                kickers[kickerCount] = kickerCandidates[i][0];
                kickers[kickerCount + 1] = kickerCandidates[i][1];
                kickerCount += 2;
                if (kickerCount == numberOfTriples * 2) {
                    return kickers;
                }
            }
        }
        return null;
    }

    /**
     * blockTriples is the number of triples per block, joined from blockTriples rows of single
     * triples of consecutive ascending ranks. Returns null when no window matches, or when the
     * first block's lowest rank does not exceed the rank of lastPlay[0].
     */
    private byte[][] findStraightBlocks(int blockTriples, byte[][] triples, byte[] hand, byte[] lastPlay) {
        byte[][] blocks;
        if (triples.length < blockTriples) {
            return null;
        }
        // Space is allocated for every possible window, and the result is trimmed later to the
        // number that matched.
        blocks = new byte[triples.length - blockTriples + 1][blockTriples * 3];
        int count = 0;
        // A window of blockTriples rows slides over the list, and row j + k must be exactly k
        // ranks above row j. Example: rows of ranks 5, 6, 7, 9 with blockTriples 2 keep windows
        // 5-6 and 6-7 and drop 7-9.
        for (int j = 0; j <= triples.length - blockTriples; ++j) {
            boolean ok = true;
            for (int k = 1; k < blockTriples; ++k) {
                if (hand[triples[j + k][0]] % 13 - hand[triples[j][0]] % 13 != k) {
                    ok = false;
                }
            }
            if (ok) {
                for (int k = 0; k < blockTriples; ++k) {
                    for (int m = 0; m < 3; ++m) {
                        blocks[count][k * 3 + m] = triples[j + k][m];
                    }

                }
                count++;
            }
        }

        // Only the first, lowest block is compared with lastPlay[0] below, since findRunsAbove
        // already looks above that rank.
        if (count == 0) {
            return null;
        }
        // only keep those that matter
        if (hand[blocks[0][0]] % 13 <= lastPlay[0] % 13) {
            return null;
        }
        byte[][] finalBlocks = new byte[count][blockTriples * 3];
        for (int j = 0; j < count; ++j) {
            for (int k = 0; k < blockTriples * 3; ++k) {
                finalBlocks[j][k] = blocks[j][k];
            }
        }
        blocks = null;
        return finalBlocks;
    }

    private byte[][] attachKickers(byte[][] suggestions, byte[] hand, int size) {
        // 1 adds two single kickers
        // 2 adds two pair kickers

        byte[][] newSuggestions = new byte[suggestions.length][4 + 2 * size];
        // The four positions of each row are copied here. Kickers are chosen once and written into
        // every row.
        for (int i = 0; i < newSuggestions.length; i++) {
            for (int j = 0; j < 4; j++) {
                newSuggestions[i][j] = suggestions[i][j];
            }
        }
        if (size == 1) {
            int count = 0;
            // The scan runs from the end of hand, so the last positions are tried first. A single
            // must differ in rank from every row's four, and the second single also from the
            // first.
            for (int i = hand.length - 1; i >= 0; i--) {
                boolean fits = true;
                for (int j = 0; j < suggestions.length; j++) {
                    if (count == 0 && hand[i] % 13 == hand[suggestions[j][0]] % 13) {
                        fits = false;
                        break;
                    } else if (count == 1 && (hand[i] % 13 == hand[suggestions[j][0]] % 13 || hand[i] % 13 == hand[newSuggestions[j][4]] % 13)) {
                        fits = false;
                        break;
                    }
                }
                if (fits) {
                    for (int j = 0; j < suggestions.length; j++) {
                        newSuggestions[j][count + 4] = (byte) i;
                    }
                    count++;
                    if (count == 2) {
                        break;
                    }
                }
            }
            return newSuggestions;
        } else {
            // pair kickers
            int count = 0;
            // A pair is taken as positions i and i - 1 of equal rank, so the loop stops at 1 to
            // keep i - 1 valid.
            for (int i=hand.length-1; i >= 1; i--) {
                boolean fits = true;
                for (int j=0; j<suggestions.length; j++) {
                    if (count == 0 && (hand[i] % 13 == hand[suggestions[j][0]] % 13 || hand[i] % 13 != hand[i-1] % 13)) {
                        // there must not be an overlap between the first pair and the bomb
                        fits= false;
                        break;
                    }
                     else if (count==1 && (hand[i] % 13 == hand[suggestions[j][0]] % 13 || hand[i] % 13 == hand[newSuggestions[j][4]] % 13 || hand[i]%13 != hand[i-1] % 13)) {
                        // there must not be an overlap between the second pair and bomb or first pair
                        fits = false;
                        break;
                    }
                }
                if (fits) {
                    for (int j=0; j < suggestions.length; j++) {
                        newSuggestions[j][count * 2 + 4] = (byte) i;
                        newSuggestions[j][count * 2 + 5] = (byte) (i - 1);
                    }
                    count++;
                    if (count == 2) {
                        break;
                    }

                }
            }
            return newSuggestions;
        }

    }


    /**
     * Each row answers lastPlay with the same shape shifted up by i ranks. size is the group size
     * minus one: 0 for a straight, 1 for pairs, 2 for triples. Rows come out in rising order of i,
     * lowest answer first. Example: for the straight 7, 6, 5, 4, 3, i runs from 1 to 4, first
     * looking for ranks 8, 7, 6, 5, 4 and keeping the top rank at most 11.
     */
    private byte[][] findRunsAbove(byte[] hand, byte[] lastPlay, int size) {
        // At most 11 rows can be filled, because i runs from 1 to 11 at most.
        byte[][] groupCandidates = new byte[12][lastPlay.length];
        int count = 0;

        for (int i = 1; i < 12 - lastPlay[0] % 13; i++) {
            int actualCards = 0;
            // j walks the first card of each group in lastPlay. For each, the first matching
            // position k in hand is taken, skipping jokers and rank-12 cards.
            for (int j = 0; j < lastPlay.length; j += size + 1) {
                if (j >= lastPlay.length) {
                    break;
                }
                // k stops size short of the end, so k + size stays inside hand.
                for (int k = 0; k < hand.length - size; k++) {
                    if (hand[k] == 52 || hand[k] == 53 || hand[k] % 13 == 12) {
                        continue;
                    } else {
                        if (size == 1) {
                            if (hand[k] % 13 == hand[k + 1] % 13 && hand[k] % 13 == lastPlay[j] % 13 + i) {
                                groupCandidates[count][j] = (byte) k;
                                groupCandidates[count][j + 1] = (byte) (k + 1);
                                actualCards += 2;
                                break;
                            }
                        } else if (size == 2) {
                            try {
                                if (hand[k] % 13 == hand[k + 1] % 13 && hand[k] % 13 == hand[k + 2] % 13
                                        && hand[k] % 13 == lastPlay[j] % 13 + i) {
                                    groupCandidates[count][j] = (byte) k;
                                    groupCandidates[count][j + 1] = (byte) (k + 1);
                                    groupCandidates[count][j + 2] = (byte) (k + 2);
                                    actualCards += 3;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            if (hand[k] % 13 == lastPlay[j] % 13 + i) {
                                groupCandidates[count][j] = (byte) k;
                                actualCards += 1;
                                break;
                            }
                        }
                    }
                }
            }
            // A row is kept only when every slot of lastPlay was matched; otherwise the next i
            // overwrites it. A pass that is kept writes every slot, so no stale index survives.
            if (actualCards == lastPlay.length) {
                count++;
            }
        }

        if (count == 0) {
            return null;
        }
        byte[][] finalGroup = new byte[count][lastPlay.length];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < lastPlay.length; j++) {
                finalGroup[i][j] = groupCandidates[i][j];
            }
        }
        groupCandidates = null;
        return finalGroup;
    }


    /**
     * size 0 appends one position to each triple, and size 1 appends a pair at j and j - 1. In
     * both cases hand is scanned from the end, and the first position outside the triple is used.
     */
    private byte[][] attachSingleKickers(byte[][] suggestions, byte[] hand, int size) {
        // 0 add a single kicker
        // 1 add a pair kicker
        byte[][] newSuggestions = new byte[suggestions.length][4 + size];
        boolean isPair = false;
        int found = -1;
        for (int i = 0; i < newSuggestions.length; i++) {
            // The loop stops at size, so j - 1 is valid whenever a pair is taken.
            for (int j = hand.length - 1; j >= size; j--) {
                if (size == 1) {
                    // the kicker must be a pair outside the triple
                    isPair = false;
                    if (hand[j] % 13 == hand[j - 1] % 13 && j != suggestions[i][0] && j != suggestions[i][1] && j != suggestions[i][2]) {
                        isPair = true;
                    }
                }
                // make sure it is not part of original
                if (j != suggestions[i][0] && j != suggestions[i][1] && j != suggestions[i][2]) {
                    if (isPair && size == 1) {
                        newSuggestions[i][0] = suggestions[i][0];
                        newSuggestions[i][1] = suggestions[i][1];
                        newSuggestions[i][2] = suggestions[i][2];
                        newSuggestions[i][3] = (byte) j;
                        newSuggestions[i][4] = (byte) (j - 1);
                        found = 0;
                        break;
                    }
                    if (size == 0) {
                        newSuggestions[i][0] = suggestions[i][0];
                        newSuggestions[i][1] = suggestions[i][1];
                        newSuggestions[i][2] = suggestions[i][2];
                        newSuggestions[i][3] = (byte) j;
                        found = 0;
                        break;
                    }
                }
            }
        }
        // found becomes 0 once any row receives a kicker, so null means no row received one.
        if (found == -1) {
            return null;
        }
        return newSuggestions;
    }

    /**
     * Returns rows of groupSize + 1 consecutive positions starting at each i whose group beats
     * lastPlay[0]. A group beats it with a higher rank when lastPlay[0] is ranked, with a
     * joker-led group against a ranked play, or with 53 against 52. Example: against a pair of
     * rank 5, a hand with three rank-8 cards at positions 2 to 4 gives rows {2, 3} and {3, 4}.
     */
    private byte[][] findGroupsAbove(byte[] hand, byte[] lastPlay, int mode, int groupSize) {
        /*
         * 0 for a single 1 for a pair 2 for a triple 3 for four of a kind
         */
        int count = 0;
        byte groupCandidates[][] = null;
        boolean groupMatch = true;
        // Each start position adds at most one match, so up to 27 matches fit.
        byte[][] storeMatchingCards = new byte[27][1];

        if (lastPlay[0] == 53) {
            // the highest single/pair/triple - there is no single/pair/triple above it
            return null;
        }
        // i stops groupSize short of the end, so hand[i + k] stays in range.
        for (int i = 0; i < hand.length - groupSize; i++) {

            if (groupSize > 0) {
                groupMatch = true;
                for (int k = 1; k <= groupSize; k++) {
                    // Ranks are compared only by % 13, so a group of jokers matches when its joker
                    // values are equal, as two 53s are.
                    if (hand[i] % 13 != hand[i + k] % 13) {
                        groupMatch = false;
                        break;
                    }
                }
            }
            // groupMatch stays true for singles, because it is only reset when groupSize > 0.
            if (groupSize <= 0) {
                if (groupMatch && lastPlay[0] < 52 && hand[i] % 13 > lastPlay[0] % 13) {
                    storeMatchingCards[count][0] = (byte) i;
                    count++;
                } else if (groupMatch && hand[i] >= 52 && lastPlay[0] < 52) {
                    storeMatchingCards[count][0] = (byte) i;
                    count++;
                } else if (groupMatch && hand[i] == 53 && lastPlay[0] == 52) {
                    storeMatchingCards[count][0] = (byte) i;
                    count++;
                }
            } else {
                // Only jokers beat a group of jokers.
                if (groupMatch && lastPlay[0] < 52 && hand[i] % 13 > lastPlay[0] % 13) {
                    storeMatchingCards[count][0] = (byte) i; // store the higher value card position
                    count++;
                } else if (groupMatch && hand[i] >= 52 && lastPlay[0] < 52) {
                    storeMatchingCards[count][0] = (byte) i; // store the higher value card position
                    count++;
                } else if (groupMatch && hand[i] >= 53) {
                    storeMatchingCards[count][0] = (byte) i;
                    count++;
                }

            }
        }
        if (count > 0) {

            groupCandidates = new byte[count][groupSize+1];
            for (int i = 0; i < count; i++) {
                for (int k = 0; k <= groupSize; k++) // include the group in moves
                    groupCandidates[i][k] = (byte) (storeMatchingCards[i][0] + k);
            }

            System.out.println();
        }
        storeMatchingCards = null;
        return groupCandidates;
    }
}
