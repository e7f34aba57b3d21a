/*
 * Runs one three-seat Doudizhu table on a MIDP canvas: it keeps the hands, bids, trick and score
 * state, draws it each frame, turns keys into bids, card choices and plays, and applies the
 * server's "card" messages. The hall drives it through enterTable and then onServerMessage, while
 * the canvas calls paint every frame and onKey and onKeyRelease for input; requests go back as
 * Hashtables built with putCommand and sent by hall.sendRequest. The field state selects the
 * phase, 1 bidding, 2 play and 3 the result and ready screen, and the draw and key handlers branch
 * on it. Timed work lives in paint: the turn clock, held-key repeat and trustee moves advance only
 * as frames are drawn.
 */
package unnamed;

import com.selbevex.kjava.netplatform.hall.MoMoHall;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class DoudizhuTable {

    /**
     * Carries every outgoing call: sendRequest for table commands built with putCommand,
     * sendChannelMessage for chat, getUserName for a spectator's chat prefix, and enterGameTable
     * when leaveTable hands control back.
     */
    private MoMoHall hall;
    /**
     * The constructor hands this table to client.setGameScreen; the table reads isAutoMatch and
     * images from it, asks it for the chat hint, and calls setScreenId((byte) 101) when the table
     * screen is to be shown for a round.
     */
    private HallCanvas client;
    /**
     * Card logic for play checks: getType when leading, beats when following, suggestMoves for
     * hints and getCards for the cards shown as our own play. resetRound keeps an existing
     * instance and leaveTable drops it.
     */
    private CardHandRules cardRules;
    /**
     * Phase read by paint, onKey, dispatchKey and runTrustee: 1 bidding, 2 play, 3 result and
     * ready screen, -1 after leaveTable; other values fall to the empty default cases.
     */
    private int state;
    /**
     * Absolute code of the key held down, or 0 after onKeyRelease. paint hands it to dispatchKey
     * every frame in phases 1 and 2, which is how a held navigation key repeats.
     */
    private int lastKey;
    /**
     * Passed unchanged as the last argument of every cardRules call, so the rules follow the
     * service given to enterTable.
     */
    private int serviceId;
    private String[] playerNames;
    /**
     * Head image index per seat, used as HallUi.headImages[seatPlayers[i]]; its length sets how
     * many rows the seat and result loops draw. A departure reported at round end sets a seat to
     * -1, which the result screen shows as a leave message instead of a head.
     */
    private int[] seatPlayers;
    /**
     * Running totals per seat; each "res" adds scoreDeltas into them and the result lines show
     * both values.
     */
    private int[] totalScores;
    /**
     * Filled from the mySeatNo argument of enterTable; a spectator sends it as a Short under
     * "tblNo" with the "watcel" request when leaving.
     */
    private int tableNo;
    /**
     * Our seat 0..2, or negative when watching. The rotation in drawSeats, drawHands and
     * drawCountdown puts this seat at screen location 0; a spectator sees seat i at location i.
     */
    private int mySeat;
    /**
     * playSound returns early when this is above 0, so 0 lets sounds play and 1 mutes them. '#'
     * flips it between 0 and 1 and writes it to record 2 through RecordStoreUtil; enterTable takes
     * the first value from its audioBase argument.
     */
    private int soundOn;
    private String roomName;
    /**
     * The bid, then the stake: "deal" zeroes it, bids and the "acp", "aover", "scardok", "npc",
     * "psc" and "watch" messages set it, and a leading play of type 7 or 11 doubles it locally.
     * While bidding it also sets how many options are offered, 4 - pointLevel, and the forced-quit
     * warning shows pointLevel * 4 points.
     */
    private int pointLevel;
    /**
     * Seat to act. Our own bid, play or pass advances it at once, wrapping 2 to 0, so a second
     * press finds currentSeat != mySeat and does nothing; the next server message then overwrites
     * it from "nextloc".
     */
    private int currentSeat;
    /**
     * Seat that the latest "acp", "aover", "npc" or "psc" message reports on; "npc" and "psc" put
     * its cards or its pass mark under this seat.
     */
    private int thisLoc;
    /**
     * Seat whose cards lead the current trick and must be beaten. When it equals currentSeat the
     * trick has come back round: the table clears, the player may lead any valid type and may not
     * pass. "aover" starts it at the landlord.
     */
    private int maxLoc;
    /**
     * Landlord seat, set by "aover", "res", "watch" or a relog "deal"; drawn with the images[3]
     * sprite during play and used by runTrustee to choose between following and passing.
     */
    private int bossSeat;
    /**
     * Seconds left on the turn clock. Messages reset it to 30, or 40 after "aover" for a seated
     * player, and drawCountdown lowers it from elapsed time; selecting and playing need it above
     * 0.
     */
    private int countdown;
    /**
     * Number of 1 entries in selectedFlags, kept in step by toggles, hints and resets; playCards
     * sizes its buffer by it, so it must always match the flags.
     */
    private int selectedCount;
    /**
     * Position in hintList that selectHint applies next; each call moves it one step and it wraps
     * at both ends.
     */
    private int hintIndex;
    /**
     * X of the chat banner in drawMessage; it starts at 140, right of the 128 px screen, and moves
     * left 8 px per frame.
     */
    private int msgScrollX;
    /**
     * Menu choice, 0 or 1, handed to onMenuKey on confirm.
     */
    private int menuCursor;
    /**
     * The three bottom cards from "aover" or "watch", drawn face up beside the point value during
     * play; the landlord's hand takes their values.
     */
    private byte[] lastCards;
    /**
     * Our hand as card codes in sortCards order. "deal" fills it, "aover" grows it to 20 for the
     * landlord, removeCards and "npc" shrink it, and selectedFlags lines up with it position by
     * position.
     */
    private byte[] myCards;
    /**
     * One flag per card of myCards, 1 meaning raised for the next play. It is rebuilt at the new
     * length whenever myCards changes, because drawCardRow and playCards index it by card
     * position.
     */
    private byte[] selectedFlags;
    private byte[] pendingCards;
    /**
     * Cards left per seat for the count boxes: "deal" sets 17 each, "aover" 20 for the landlord,
     * "npc" and "psc" copy "remain" for the reporting seat, and "watch" replaces the whole array.
     */
    private byte[] seatCardCounts;
    /**
     * Selected cards gathered by playCards in hand order and then sorted, before they are checked
     * and sent.
     */
    private byte[] playBuffer;
    /**
     * Per-seat change from the last "res": the landlord gets the whole point value and each other
     * seat minus half of it.
     */
    private int[] scoreDeltas;
    /**
     * Ready flag per seat, 1 when ready. "res" replaces it with a zeroed array, so every seat must
     * ready again, and "ready" or "unready" sets the seat named by "loc".
     */
    private int[] readyFlags;
    private boolean tipSent;
    /**
     * Set when we choose not to bid, or when runTrustee bids for us; sendScore then sends point 0
     * instead of pointLevel and clears it.
     */
    private boolean tipPending;
    private boolean played;
    private boolean skipped;
    private boolean roundOver;
    /**
     * Makes paint show the rule caption; the next nonzero key clears it in onKey.
     */
    private boolean invalidPlay;
    /**
     * When true, left and right move passCursor over three places instead of moving handCursor.
     */
    private boolean inHandMode;
    private boolean hintLoaded;
    /**
     * True from resetRound and after a timeout until startTurnTimer runs on our turn. While set,
     * cards cannot be toggled or played and drawCountdown sends no timeout.
     */
    private boolean waitingStart;
    /**
     * Set by "qdesk" when a player leaves at or after the round end. The ready key on the result
     * screen then only leaves the table, and quitting keeps playerName as the departed player's
     * name.
     */
    private boolean leaving;
    private boolean menuOpen;
    /**
     * Exit confirmation is up: navigation is ignored, key 22 confirms and key 21 dismisses it.
     */
    private boolean exitPrompt;
    /**
     * Another player dropped out; the dialog names playerName, and keys 20, 53 or 22 leave the
     * table.
     */
    private boolean offlinePrompt;
    private boolean quitting;
    /**
     * Pass mark per seat for the current trick, drawn instead of cards. It is cleared for the seat
     * about to act, and for every seat when the trick returns to maxLoc.
     */
    private boolean passed[];
    /**
     * Cards shown on the table per seat under the keys "player0" to "player2". The entry for
     * maxLoc is what a follow must beat, and a missing entry means nothing is shown. After "res"
     * the entries hold each seat's remaining hand instead.
     */
    private Hashtable handCache;
    /**
     * Suggestions from cardRules.suggestMoves; each entry is a byte[] of positions in myCards, not
     * card codes.
     */
    private Vector hintList;
    /**
     * Four MIDI players in load order: "/beggin.mid", "/out.mid", "/pass.mid", "/tishi.mid". The
     * code plays 0 on the first bid message of a round, 1 on a play, 2 on a pass and 3 when the
     * landlord takes the bottom cards or a turn reaches us.
     */
    private Player sounds[];
    private int currentSound = 0;  //音乐的代号
    private int pendingSound = -1;  //下次准备播放的音乐
    /**
     * Time of the last countdown step; every message that restarts the clock also sets it to now.
     */
    private long lastTickTime;
    /**
     * Arrival time of "res"; paint moves from play to the result screen 5000 ms after it.
     */
    private long resultTime;
    private String resultText;
    /**
     * Which result line's width decides when the shared result scroll wraps.
     */
    private int resultIndex;
    private boolean active;
    /**
     * One text line per seat built by "res": name, this round's change and running total.
     */
    private String resultLines[];
    private int resultScrollX;
    /**
     * Spectator-only count of "ready" minus "unready" messages; at 3 the spectator may start
     * watching the next round.
     */
    private int readyCount;
    /**
     * Bid option under the cursor, 0 to 3 - pointLevel; the last option means no bid.
     */
    private int cardCursor;
    /**
     * Position in myCards under the hand cursor; rows hold ten cards, so 13 is the fourth card of
     * the second row.
     */
    private int handCursor;
    private int passCursor;
    /**
     * Name shown in the leave and offline dialogs, taken from "qdesk" or "offline". When we quit,
     * our own name is written here so leaveTable passes it to hall.enterGameTable.
     */
    private String playerName;
    /**
     * Set by an "exception" message; paint then draws the connection dialog over every phase.
     */
    private boolean networkError;
    /**
     * True once the table screen has been shown for the current round. It guards the setScreenId
     * call and the start sound so later "acp" and "aover" messages do not repeat them; "res"
     * clears it, and a true value makes "deal" skip reconnect handling.
     */
    private boolean syncing;
    private int blinkSign;
    /**
     * X of the leave message on the result screen; "qdesk" sets it to 176.
     */
    private int textX;
    private HallUi renderer;
    /**
     * Horizontal offset for other players' long names; drawSeats lowers it by 1 each frame and
     * wraps it from below -96 back to 56.
     */
    private int textScroll;
    /**
     * Key-repeat gate: set on each press, cleared by onKeyRelease and by dispatchKey during the
     * first 500 ms of a press, so a navigation key acts once and then repeats.
     */
    private boolean inputLocked;
    private boolean sentFlag;
    /**
     * Auto-play switch: paint calls runTrustee each frame and draws two button sprites while it is
     * on. Key 22 or reaching the result screen turns it off.
     */
    private boolean trusteeOn;
    /**
     * Counts our turn timeouts; each one also turns trustee on. When "psc" gives us the turn and
     * this is above 0, it is reset and trustee is turned on again; turning trustee off resets it.
     */
    private byte autoCount;
    /**
     * One armed automatic move; set when our turn begins while trustee is on and cleared once
     * runTrustee has played.
     */
    private boolean autoPending;
    /**
     * A timed tip is scrolling in the banner; our own name is hidden while it shows.
     */
    private boolean tipShown;
    private int tipX;
    /**
     * Frame counter for the tip while auto-matching: it counts up from 1, and past 1800 frames the
     * tip is shown and counting stops until the tip or a chat line finishes.
     */
    private int tipTimer;
    /**
     * Scroll offset for our own name when it is too wide for its slot; drawSeats moves it 3 px per
     * frame and wraps it back to the slot width.
     */
    private int scrollOffset;
    /**
     * Short caption shown by paint for about one second after toastTime; a toastTime of -1 means
     * none.
     */
    private String toastText;
    private long toastTime;
    /**
     * Copy of myCards taken at a relog, after bidding, on each "scardok" and when "psc" hands us
     * the turn. "npc" rebuilds myCards from it and then removes the cards the server says we
     * played, so the hand follows the server's record.
     */
    private byte lastSnapshot[];
    /**
     * Sprite table, one row of six ints per piece in drawSprite order: screen x and y where the
     * row gives them, source x and y in the image, width and height. Callers pick rows by index
     * and step digit strips by the row's width, so digit 7 of row 1 starts at source x 0 + 7 * 11
     * = 77.
     */
    private static final int layoutA[][] = {
        {
            52, 39, 82, 25, 24, 20
        }, {
            0, 0, 0, 12, 11, 13
        },
        {
            0, 0, 0, 61, 24, 14
        }, {
            0, 0, 24, 61, 24, 14
        },
        {
            0, 0, 48, 61, 24, 14
        }, {
            0, 0, 72, 61, 24, 14
        },
        {
            0, 0, 38, 75, 26, 16
        }, {
            0, 0, 39, 25, 13, 17
        },
        {
            0, 0, 52, 31, 11, 9
        }, {
            0, 0, 0, 42, 5, 5
        },
        {
            51, 7, 39, 25, 13, 17
        }, {
            0, 0, 63, 31, 19, 15
        },
        {
            0, 0, 0, 42, 5, 5
        }, {
            4, 61, 0, 0, 119, 15
        },
        {
            45, 61, 34, 47, 34, 14
        }, {
            83, 61, 68, 47, 34, 14
        },
        {
            0, 0, 0, 75, 36, 16
        }, {
            0, 0, 100, 61, 10, 14
        },
        {
            0, 0, 64, 75, 27, 14
        }, {
            98, 112, 0, 0, 29, 15
        },
        {
            42, 112, 31, 0, 79, 16
        }, {
            0, 0, 0, 0, 0, 0
        },
        {
            76, 103, 0, 0, 52, 13
        }, {
            76, 103, 104, 0, 52, 13
        },
        {
            76, 103, 156, 0, 52, 13
        }, {
            0, 103, 52, 0, 52, 13
        },
        {
            5, 8, 0, 0, 30, 23
        }, {
            115, 8, 31, 0, 8, 23
        },
        {
            5, 40, 0, 0, 30, 23
        }, {
            115, 40, 31, 0, 8, 23
        },
        {
            5, 72, 0, 0, 30, 23
        }, {
            115, 72, 31, 0, 8, 23
        },
        {
            0, 0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0, 0
        },
        {
            0, 0, 0, 0, 0, 0
        }, {
            150, 55, 14, 64, 10, 15
        },
        {
            150, 70, 24, 69, 10, 10
        }, {
            150, 102, 14, 64, 10, 15
        },
        {
            150, 117, 24, 69, 10, 10
        }, {
            150, 147, 14, 64, 10, 15
        },
        {
            150, 162, 24, 69, 10, 10
        }, {
            0, 0, 0, 0, 10, 10
        },
        {
            118, 0, 20, 0, 10, 10
        }, {
            0, 109, 0, 20, 10, 10
        },
        {
            118, 109, 20, 20, 10, 10
        }, {
            0, 0, 10, 0, 10, 10
        },
        {
            0, 3, 0, 10, 10, 10
        },
        {
            118, 6, 20, 10, 10, 10
        }, {
            0, 109, 10, 20, 10, 10
        },
        {
            0, 41, 30, 0, 5, 29
        }, {
            123, 41, 35, 0, 5, 29
        },
        {
            13, 115, 10, 13, 9, 3
        }, {
            101, 115, 10, 13, 9, 3
        },
        { 1, 112, 0, 15, 29, 15}};
    /**
     * Rectangles for HallUi.drawRectStyle as x, y, width, height, colour and style; this one
     * covers the 128 x 128 play area.
     */
    private static final int layoutB[][] = {
        {
            0, 0, 128, 128, 29238, 0
        }};
    /**
     * Rectangles in the same drawRectStyle order, drawn on the result screen as three score bars
     * 32 px apart.
     */
    private static final int cardLayout[][] = {
        {
            35, 8, 83, 1, 0, 2
        }, {
            34, 9, 83, 1, 0xc6ff1d, 2
        },
        {
            34, 10, 83, 1, 0, 2
        }, {
            34, 11, 83, 17, 0xffcbb4, 0
        },
        {
            34, 28, 86, 1, 0, 2
        }, {
            34, 29, 86, 1, 0xc6ff1d, 2
        },
        {
            34, 30, 86, 1, 0, 2
        }, {
            35, 40, 83, 1, 0, 2
        },
        {
            34, 41, 83, 1, 0xc6ff1d, 2
        }, {
            34, 42, 83, 1, 0, 2
        },
        {
            34, 43, 83, 17, 0xffcbb4, 0
        }, {
            34, 60, 86, 1, 0, 2
        },
        {
            34, 61, 86, 1, 0xc6ff1d, 2
        }, {
            34, 62, 86, 1, 0, 2
        },
        {
            35, 72, 83, 1, 0, 2
        }, {
            34, 73, 83, 1, 0xc6ff1d, 2
        },
        {
            34, 74, 83, 1, 0, 2
        }, {
            34, 75, 83, 17, 0xffcbb4, 0
        },
        {
            34, 92, 86, 1, 0, 2
        }, {
            34, 93, 86, 1, 0xc6ff1d, 2
        },
        { 34, 94, 86, 1, 0, 2}};
    /**
     * Screen positions of the bid options: four for pointLevel 0, and cardPosB and cardPosC hold
     * three and two for 1 and 2. The highlight is drawn one pixel up and left of the chosen entry.
     */
    private static final int cardPosA[][] = {
        {
            11, 61
        }, {
            38, 61
        }, {
            65, 61
        },
        {
            92, 61
        }};
    private static final int cardPosB[][] = {
        {
            25, 61
        }, {
            52, 61
        },
        {
            79, 61
        }};
    private static final int cardPosC[][] = {
        {
            39, 61
        }, {
            66, 61
        }
    };
    /**
     * Head positions by screen location: 0 is our own seat at the bottom, 1 and 2 are the other
     * two.
     */
    private static final int seatPosA[][] = {
        {
            6, 90
        }, {
            82, 9
        },
        {
            28, 9
        }
    };
    /**
     * Card-count box positions by screen location; seated players skip entry 0, their own.
     */
    private static final int seatPosB[][] = {
        {
            36, 88
        }, {
            103, 5
        },
        {
            6, 5
        }
    };
    /**
     * Where each screen location's current play is drawn.
     */
    private static final int seatPosC[][] = {
        {
            36, 60
        }, {
            80, 25
        },
        {
            5, 25
        }
    };
    /**
     * Where the pass mark is drawn for each screen location.
     */
    private static final int handPosA[][] = {
        {
            52, 61
        }, {
            82, 29
        },
        {
            14, 29
        }
    };
    /**
     * Where the turn clock is drawn for each screen location.
     */
    private static final int handPosB[][] = {
        {
            6, 80
        }, {
            82, 9
        },
        {
            28, 9
        }
    };
    /**
     * Top-left of each screen location's name text.
     */
    private static final int nameRects[][] = {
        {
            10, 120
        }, {
            76, 25
        },
        {
            5, 25
        }
    };
    /**
     * Card sprite rows in the layoutA order. Rows 0 to 2 are whole faces for ordinary cards, code
     * 53 and code 52. Row 3 is the suit mark, placed 2 px right and 9 px down, and rows 4 and 5
     * are 7 px wide rank strips at source y 0 and 6, placed 2 px in.
     */
    private static final int cardFaceRects[][] = {
        {
            0, 0, 0, 25, 13, 17
        }, {
            0, 0, 13, 25, 13, 17
        },
        {
            0, 0, 26, 25, 13, 17
        }, {
            2, 9, 52, 25, 7, 6
        },
        {
            2, 2, 0, 0, 7, 6
        }, {
            2, 2, 0, 6, 7, 6
        }
    };
    /**
     * Result-screen panel rectangles in drawRectStyle order.
     */
    private static final int messageRects[][] = {
        {
            0, 0, 128, 116, 0, 0
        }, {
            0, 0, 128, 98, 0x97d7fb, 0
        },
        {
            0, 0, 128, 1, 0xbee7fb, 2
        }, {
            0, 0, 0, 98, 0xbee7fb, 2
        },
        {
            128, 0, 1, 98, 0x118bce, 2
        }, {
            1, 98, 127, 1, 0x118bce, 2
        },
        {
            0, 99, 128, 13, 0x97d7fb, 0
        }, {
            0, 99, 128, 1, 0xbee7fb, 2
        },
        {
            0, 14, 0, 13, 0xbee7fb, 2
        }, {
            128, 99, 1, 14, 0x118bce, 2
        },
        { 1, 116, 127, 1, 0x118bce, 2}};

    /**
     * Gives every field its starting value and only then registers with the canvas, so the canvas
     * receives an instance whose fields are set. msgScrollX ends at 140 so the first chat line
     * enters from the right edge.
     */
    public DoudizhuTable(MoMoHall momoHall, HallCanvas canvas) {
        pointLevel = 0;
        currentSeat = 0;
        thisLoc = 0;
        maxLoc = 0;
        countdown = 0;
        selectedCount = 0;
        hintIndex = 0;
        msgScrollX = 0;
        menuCursor = 0;
        lastCards = null;
        myCards = null;
        selectedFlags = null;
        pendingCards = null;
        seatCardCounts = null;
        playBuffer = null;
        scoreDeltas = null;
        readyFlags = null;
        tipSent = false;
        tipPending = false;
        played = false;
        skipped = false;
        roundOver = false;
        invalidPlay = false;
        inHandMode = false;
        hintLoaded = false;
        waitingStart = false;
        leaving = false;
        menuOpen = false;
        exitPrompt = false;
        offlinePrompt = false;
        quitting = false;
        passed = null;
        readyCount = 0;
        cardCursor = 0;
        handCursor = 0;
        passCursor = 0;
        playerName = "";
        networkError = false;
        syncing = false;
        blinkSign = 1;
        textX = 0;
        textScroll = 20;
        inputLocked = false;
        sentFlag = false;
        trusteeOn = false;
        autoCount = 0;
        autoPending = false;
        tipShown = false;
        tipX = 0;
        tipTimer = 0;
        scrollOffset = 120;
        toastTime = -1L;
        hall = momoHall;
        client = canvas;
        msgScrollX = 140;
        client.setGameScreen(this);
    }

    /**
     * Stores the table description and loads assets. The fifth argument becomes tableNo and the
     * sixth mySeat. A spectator goes straight to the play phase and the table screen, while a
     * seated player keeps the current phase until a server message sets it. The old images are
     * released and the collector run before entries 0 to 7 of "/ddz.pak" are loaded; the return
     * value is 0 in every case.
     */
    public int enterTable(int svcId, String nameList[], int seatList[],
            int scoreList[], int mySeatNo, int mySeat, int audioBase, String context) {
        serviceId = svcId;
        playerNames = nameList;
        seatPlayers = seatList;
        totalScores = scoreList;
        tableNo = mySeatNo;
        this.mySeat = mySeat;
        soundOn = audioBase;
        roomName = context;
        System.out.println("svcId =" + svcId);
        System.out.println("mySeatNo =" + mySeat);
        System.out.println("myTableNo =" + mySeatNo);
        if (this.mySeat < 0) {
            for (int i = 0; i < nameList.length; i++) {
                System.out.println(nameList[i]);
            }
            state = 2;
            client.setScreenId((byte) 101);
        }
        syncing = false;
        renderer = new HallUi();
        // In auto-match the tip counter starts, so drawMessage shows the tip once 1800 frames have
        // passed.
        if (client.isAutoMatch()) {
            tipTimer = 1;
        }
        resetRound();
        // Dropping the old images before System.gc() lets their memory be reclaimed before the new
        // pack is read.
        HallUi.images = null;
        System.gc();
        HallUi.images = HallUi.loadImages("/ddz.pak", new int[]{0, 1, 2, 3, 4, 5, 6, 7});
        System.out.println("OK");
        return 0;

    }

    /**
     * Gives the round fresh state: empty handCache and hintList, three-seat passed, seatCardCounts
     * and scoreDeltas, no hand or selection, prompts closed, chat history cleared and sounds
     * loaded. The clock starts at 30 with waitingStart set, so no timeout can fire before
     * startTurnTimer.
     */
    private void resetRound() {
        System.gc();
        loadSounds();
        if (HallUi.talkHistory != null) {
            HallUi.talkHistory.removeAllElements();
        }
        // An existing cardRules is kept, so only the first call builds one.
        cardRules = cardRules == null ? new CardHandRules() : cardRules;
        if (handCache != null) {
            handCache = null;
        }
        handCache = new Hashtable();
        if (hintList != null) {
            hintList = null;
        }
        hintList = new Vector();
        if (passed != null) {
            passed = null;
        }
        passed = new boolean[3];
        lastCards = null;
        myCards = null;
        selectedFlags = null;
        pendingCards = null;
        if (seatCardCounts != null) {
            seatCardCounts = null;
        }
        seatCardCounts = new byte[3];
        if (scoreDeltas != null) {
            scoreDeltas = null;
        }
        scoreDeltas = new int[3];
        roundOver = false;
        invalidPlay = false;
        passCursor = 0;
        handCursor = 0;
        cardCursor = 0;
        pointLevel = 0;
        selectedCount = 0;
        hintLoaded = false;
        cardCursor = 0;
        inHandMode = false;
        active = true;
        leaving = false;
        menuOpen = false;
        offlinePrompt = false;
        exitPrompt = false;
        networkError = false;
        quitting = false;
        countdown = 30;
        waitingStart = true;
        syncing = false;
        autoCount = 0;
    }

    /**
     * Drops round data and images, stops sound and calls hall.enterGameTable with playerName.
     * state -1 makes paint and the key handlers do nothing further.
     */
    public void leaveTable() {
        System.out.println("exitDDZ");
        cardRules = null;
        handCache = null;
        hintList = null;
        passed = null;
        lastCards = null;
        myCards = null;
        selectedFlags = null;
        pendingCards = null;
        seatCardCounts = null;
        scoreDeltas = null;
        HallUi.images = null;
        active = false;
        state = -1;
        autoCount = 0;
        releaseSounds();
        System.gc();
        hall.enterGameTable(playerName);
    }

    /**
     * Builds four MIDI players from the jar resources and realizes each. Any exception stops the
     * loop and is only printed, leaving the later entries null; playSound catches the failure if
     * such a sound is requested.
     */
    private void loadSounds() {
        try {
            currentSound = -1;
            pendingSound = -1;
            sounds = new Player[4];
            String soundFiles[] = {
                "/beggin.mid", "/out.mid", "/pass.mid", "/tishi.mid"
            };
            for (int i = 0; i < 4; i++) {
                InputStream is = null;
                InputStream soundFile = getClass().getResourceAsStream(soundFiles[i]);
                sounds[i] = Manager.createPlayer(soundFile, "audio/midi");
                sounds[i].realize();
            }
        } catch (Exception e) {
            System.out.println("initSound error e=" + e.toString());
        }
    }

    /**
     * The player last started is stopped, and every player is closed before the array is dropped.
     * currentSound returns to -1, so the next playSound prepares its player afresh.
     */
    private void releaseSounds() {
        try {
            if (currentSound != -1) {
                sounds[currentSound].stop();
                sounds[currentSound].deallocate();
            }
            for (int i = 0; sounds != null && i < sounds.length; i++) {
                if (sounds[i] != null)
                    sounds[i].close();
            }

            currentSound = -1;
            sounds = null;
        } catch (Exception e) {
            System.out.println("release sound error e=" + e.toString());
        }

    }

    /**
     * Plays one sound, stopping a different sound first. A new sound is realized, set to play once
     * and prefetched before start; asking for the current sound again skips that and calls start
     * on it directly. With currentSound 2, playSound(1) stops and deallocates player 2, prepares
     * player 1, starts it and sets currentSound to 1. Synchronized so two callers cannot
     * interleave these steps; exceptions, such as a null player, are printed and ignored.
     */
    private synchronized void playSound(int soundNo) {
        try {
            if (currentSound != -1 && currentSound != soundNo) {
                sounds[currentSound].stop();
                sounds[currentSound].deallocate();
            }

            // The stop above runs even when muted, so muting silences a playing sound at the next
            // request.
            if (soundOn > 0) {
                return; // sound is switched off
            }
            if (currentSound != soundNo) {
                sounds[soundNo].realize();
                sounds[soundNo].setLoopCount(1);
                sounds[soundNo].prefetch();

                pendingSound = soundNo;

            }
            sounds[pendingSound].start();
            currentSound = pendingSound;


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one frame for the current phase and runs the frame-driven work. In phases 1 and 2 it
     * first replays the held key through dispatchKey, the countdown advances inside drawCountdown,
     * and with trustee on runTrustee may make a move. Phase graphics are drawn with the origin
     * moved up 2 px; the toast and trustee buttons come after it is restored.
     */
    public void paint(Graphics g) {
        g.setFont(HallUi.font);
        g.translate(0, -2);
        switch (state) {
            case 1:
                dispatchKey(lastKey);
                drawBackground(g);
                drawSeats(g);
                drawTurnHint(g);
                // During bidding the clock is drawn only while the bid is below 2.
                if (pointLevel < 2) {
                    drawCountdown(g);
                }
                drawOverlay(g);
                if (exitPrompt) {
                    if (mySeat < 0) {
                        HallUi.drawOptionDialog(g, 8, 20, 1, new String[]{"是否退出观战?"});
                    } else {
                        HallUi.drawOptionDialog(g, 8, 20, 1, new String[]{"是否退出游戏?"});
                    }
                }
                if (offlinePrompt) {
                    HallUi.drawOptionDialog(g, 8, 20, 2, new String[]{"玩家" + playerName, "离开游戏"});
                }
                drawMessage(g);
                break;
            case 2:
                dispatchKey(lastKey);
                drawBackground(g);
                drawSeats(g);
                drawHands(g);
                drawLastPlay(g);
                drawCountdown(g);
                drawOverlay(g);
                if (invalidPlay) {
                    HallUi.drawCaptionBox(g, "出牌不符合规则！", 0, 40, 128, 24);
                }
                // After "res" the result caption stays for 5 s and then the phase switches to the
                // result screen by itself; any key does it sooner through onPlayKey.
                if (roundOver) {
                    HallUi.drawCaptionBox(g, resultText, 0, 92, 128, 24);
                    if (System.currentTimeMillis() - resultTime > 5000L) {
                        resultIndex = 0;
                        state = 3;
                    }
                }
                if (exitPrompt) {
                    if (mySeat >= 0) {
                        // The warning shows what a forced quit costs, pointLevel * 4; at a bid of
                        // 3 it reads 12.
                        HallUi.drawOptionDialog(g, 8, 10, 1, new String[]{"是否强行退出?",
                                    "这会损失" + pointLevel * 4 + "分"});
                    } else {
                        HallUi.drawOptionDialog(g, 8, 20, 1, new String[]{"是否退出观战?"});
                    }
                }
                if (offlinePrompt) {
                    HallUi.drawOptionDialog(g, 8, 20, 2, new String[]{"玩家" + playerName, "离开游戏"});
                }
                drawMessage(g);
                break;
            case 3:
                for (int i = 0; i < messageRects.length; i++) {
                    HallUi.drawRectStyle(g, messageRects[i][0], messageRects[i][1], messageRects[i][2], messageRects[i][3],
                            messageRects[i][4], messageRects[i][5]);
                }
                for (int i = 0; i < cardLayout.length; i++) {
                    HallUi.drawRectStyle(g, cardLayout[i][0], cardLayout[i][1], cardLayout[i][2],
                            cardLayout[i][3], cardLayout[i][4], cardLayout[i][5]);
                }
                // The thirteen result sprites come from layoutA rows 26 to 38.
                for (int i = 0; i < 13; i++) {
                    HallUi.drawSprite(g, HallUi.images[0], layoutA[26 + i][0], layoutA[26 + i][1], layoutA[26 + i][2],
                            layoutA[26 + i][3], layoutA[26 + i][4], layoutA[26 + i][5], 0);
                }
                // A seated player sees the ready or unready button according to their own flag; a
                // spectator sees a button only when all three seats are ready.
                if (mySeat >= 0) {
                    if (readyFlags[mySeat] == 0) {
                        HallUi.drawSprite(g, HallUi.images[5], layoutA[22][0], layoutA[22][1], layoutA[22][2],
                                layoutA[22][3], layoutA[22][4], layoutA[22][5], 0);
                    } else {
                        HallUi.drawSprite(g, HallUi.images[5], layoutA[23][0], layoutA[23][1], layoutA[23][2],
                                layoutA[23][3], layoutA[23][4], layoutA[23][5], 0);
                    }
                } else if (readyCount == 3) {
                    HallUi.drawSprite(g, HallUi.images[5], layoutA[22][0], layoutA[24][1], layoutA[24][2],
                            layoutA[24][3], layoutA[24][4], layoutA[24][5], 0);
                }
                HallUi.drawSprite(g, HallUi.images[5], layoutA[25][0], layoutA[25][1], layoutA[25][2],
                        layoutA[25][3], layoutA[25][4], layoutA[25][5], 0);
                g.setColor(0);
                g.setFont(HallUi.font);
                g.setClip(0, 0, 128, 116);
                // Rows are 32 px apart; a seat set to -1 shows the leave text, offset by textX,
                // instead of its head and score line.
                for (int i = 0; i < seatPlayers.length; i++) {
                    if (seatPlayers[i] == -1) {
                        g.setClip(35, 10 + i * 32, 83, 18);
                        g.setColor(0);
                        g.drawString("玩家" + playerName + "离开了游戏!", textX, 10 + i * 32, 0);
                    } else {
                        HallUi.drawSprite(g, HallUi.headImages[seatPlayers[i]], 8, 11 + i * 32, 0, 0, 16, 16, 0);
                        g.setClip(0, 0, 128, 116);
                        g.setClip(34, 11 + i * 32, 83, 17);
                        g.drawString(resultLines[i], resultScrollX, 11 + i * 32, 0);
                        if (readyFlags[i] == 1) {
                            HallUi.drawSprite(g, HallUi.images[2], 30, 2 + i * 32, 100, 78, 9, 13, 0);
                        }
                    }
                }
                resultScrollX -= 4;
                if (resultScrollX + g.getFont().stringWidth(resultLines[resultIndex]) < 34) {
                    resultScrollX = 167;
                }
                break;
            default:
                break;
        }
        // Drawn in every phase, over the phase graphics.
        if (networkError) {
            HallUi.drawOptionDialog(g, 14, 50, 2, new String[]{"...网络连接中断..."});
        }
        // Restores the origin, so the toast and trustee buttons use unshifted coordinates.
        g.translate(0, 2);
        if (toastTime > 0L) {
            HallUi.drawCaptionBox(g, toastText, 0, 40, 128, 24);
            if (System.currentTimeMillis() - toastTime > 1000L) {
                toastTime = -1L;
            }
        }
        if (trusteeOn) {
            HallUi.drawSprite(g, client.images[3], 75, 100, HallCanvas.buttonRects[3][0], HallCanvas.buttonRects[3][1],
                    HallCanvas.buttonRects[3][2], HallCanvas.buttonRects[3][3], 0);
            runTrustee();
            HallUi.drawSprite(g, client.images[3], 2, 80, HallCanvas.buttonRects[2][0],
                    HallCanvas.buttonRects[2][1], HallCanvas.buttonRects[2][2], HallCanvas.buttonRects[2][3], 0);
        }
    }

    /**
     * Draws the border frame, the point value and the bottom cards. The frame tiles twelve pieces
     * along each edge plus the corner pieces. The point comes from the digit strip in layoutA row
     * 1: two digits from 10 up, so 12 takes source x 11 and then 22, otherwise one digit shifted 7
     * px right. While bidding three card backs stand for the bottom cards; in play a seated player
     * sees them face up.
     */
    private void drawBackground(Graphics g) {
        for (int i = 0; i < layoutB.length; i++) {
            HallUi.drawRectStyle(g, layoutB[i][0], layoutB[i][1], layoutB[i][2], layoutB[i][3], layoutB[i][4], layoutB[i][5]);
        }
        for (int i = 0; i < 12; i++) {
            HallUi.drawSprite(g, HallUi.images[1], layoutA[49][0] + layoutA[49][4] * i, layoutA[49][1], layoutA[49][2],
                    layoutA[49][3], layoutA[49][4], layoutA[49][5], 0);
            HallUi.drawSprite(g, HallUi.images[1], layoutA[50][0], layoutA[50][1] + layoutA[50][5] * i + 3, layoutA[50][2],
                    layoutA[50][3], layoutA[50][4], layoutA[50][5], 0);
            HallUi.drawSprite(g, HallUi.images[1], layoutA[51][0], layoutA[51][1] + layoutA[51][5] * i + 3, layoutA[51][2],
                    layoutA[51][3], layoutA[51][4], layoutA[51][5], 0);
            HallUi.drawSprite(g, HallUi.images[1], layoutA[52][0] + layoutA[52][4] * i, layoutA[52][1], layoutA[52][2],
                    layoutA[52][3], layoutA[52][4], layoutA[52][5], 0);
        }
        for (int i = 0; i < 4; i++) {
            HallUi.drawSprite(g, HallUi.images[1], layoutA[45 + i][0], layoutA[45 + i][1], layoutA[45 + i][2],
                    layoutA[45 + i][3], layoutA[45 + i][4], layoutA[45 + i][5], 0);
            HallUi.drawSprite(g, HallUi.images[1], layoutA[53 + i][0], layoutA[53 + i][1], layoutA[53 + i][2],
                    layoutA[53 + i][3], layoutA[53 + i][4], layoutA[53 + i][5], 0);
        }
        HallUi.drawSprite(g, HallUi.images[2], layoutA[0][0], layoutA[0][1], layoutA[0][2],
                layoutA[0][3], layoutA[0][4], layoutA[0][5], 0);
        if (pointLevel >= 10) {
            HallUi.drawSprite(g, HallUi.images[2], layoutA[0][0] + 1, layoutA[0][1] + 4, layoutA[1][2] + pointLevel / 10 * layoutA[1][4],
                    layoutA[1][3], layoutA[1][4], layoutA[1][5], 0);
            HallUi.drawSprite(g, HallUi.images[2], layoutA[0][0] + layoutA[1][4], layoutA[0][1] + 4, layoutA[1][2] +
                    (pointLevel - pointLevel / 10 * 10) * layoutA[1][4], layoutA[1][3], layoutA[1][4], layoutA[1][5], 0);
        } else {
            HallUi.drawSprite(g, HallUi.images[2], layoutA[0][0] + 7, layoutA[0][1] + 4, layoutA[1][2] + pointLevel * layoutA[1][4],
                    layoutA[1][3], layoutA[1][4], layoutA[1][5], 0);
        }
        if (state == 1) {
            for (int i = 0; i < 3; i++) {
                HallUi.drawSprite(g, HallUi.images[2], layoutA[10][0] + i * 8, layoutA[10][1], layoutA[10][2],
                        layoutA[10][3], layoutA[10][4], layoutA[10][5], 0);
            }
        } else if (state == 2 && mySeat >= 0) {
            drawCardRow(g, lastCards, layoutA[10][0], layoutA[10][1], 8, 0, 0);
        }
    }

    /**
     * On our bidding turn, draws the 4 - pointLevel options with a highlight under cardCursor.
     * Option sprites start at layoutA row 2 + pointLevel, so a higher current bid drops the lowest
     * options. Otherwise a seated player sees a centred waiting line: whose bid it is, or a wait
     * for dealing once the bid has reached 2. Spectators see nothing here.
     */
    private void drawTurnHint(Graphics g) {
        if (mySeat >= 0) {
            if (currentSeat == mySeat) {
                if (pointLevel == 0) {
                    HallUi.drawSprite(g, HallUi.images[2], cardPosA[cardCursor][0] - 1, cardPosA[cardCursor][1] - 1, layoutA[6][2],
                            layoutA[6][3], layoutA[6][4], layoutA[6][5], 0);
                    for (int i = 0; i < cardPosA.length; i++) {
                        HallUi.drawSprite(g, HallUi.images[2], cardPosA[i][0], cardPosA[i][1], layoutA[2 + i][2],
                                layoutA[2 + i][3], layoutA[2 + i][4], layoutA[2 + i][5], 0);
                    }
                } else if (pointLevel == 1) {
                    HallUi.drawSprite(g, HallUi.images[2], cardPosB[cardCursor][0] - 1, cardPosB[cardCursor][1] - 1, layoutA[6][2],
                            layoutA[6][3], layoutA[6][4], layoutA[6][5], 0);
                    for (int i = 0; i < cardPosB.length; i++) {
                        HallUi.drawSprite(g, HallUi.images[2], cardPosB[i][0], cardPosB[i][1], layoutA[3 + i][2],
                                layoutA[3 + i][3], layoutA[3 + i][4], layoutA[3 + i][5], 0);
                    }
                } else if (pointLevel == 2) {
                    HallUi.drawSprite(g, HallUi.images[2], cardPosC[cardCursor][0] - 1, cardPosC[cardCursor][1] - 1, layoutA[6][2],
                            layoutA[6][3], layoutA[6][4], layoutA[6][5], 0);
                    for (int i = 0; i < cardPosC.length; i++) {
                        HallUi.drawSprite(g, HallUi.images[2], cardPosC[i][0], cardPosC[i][1], layoutA[4 + i][2],
                                layoutA[4 + i][3], layoutA[4 + i][4], layoutA[4 + i][5], 0);
                    }
                }
            } else {
                g.setColor(0);
                g.setClip(0, 0, 128, 116);
                String tip = null;
                if (pointLevel < 2) {
                    tip = "等待" + playerNames[currentSeat] + "叫分";
                } else {
                    tip = "等待服务器发牌...";
                }
                // Centring on the 128 px screen: a 60 px line starts at (128 - 60) / 2 = 34.
                g.drawString(tip, (128 - g.getFont().stringWidth(tip)) / 2, 65, 0);
            }
        }
    }

    /**
     * Draws the clock at the acting seat and advances it. Seat to screen location: seatLoc is 0, 2
     * or 1 for mySeat 0, 1 or 2, and the location is (seatLoc + currentSeat) % 3. For mySeat 1 and
     * currentSeat 2 that is (2 + 2) % 3 = 1, the next seat; currentSeat 1 gives 0, our own. Once
     * the round is over nothing is drawn or counted.
     */
    private void drawCountdown(Graphics g) {
        if (roundOver) {
            return;
        }
        int seatLoc = 0;
        if (mySeat == 0) {
            seatLoc = 0;
        } else if (mySeat == 1) {
            seatLoc = 2;
        } else if (mySeat == 2) {
            seatLoc = 1;
        }
        int loc = (seatLoc + currentSeat) % 3;
        HallUi.drawSprite(g, HallUi.images[2], handPosB[loc][0], handPosB[loc][1], layoutA[11][2], layoutA[11][3],
                layoutA[11][4], layoutA[11][5], 0);
        // Two digits from layoutA row 12: 27 draws 2 then 7; below 10 a leading 0 is drawn.
        if (countdown >= 10) {
            HallUi.drawSprite(g, HallUi.images[2], handPosB[loc][0] + 6 - 2, handPosB[loc][1] + 7 - 2, layoutA[12][2] +
                    countdown / 10 * layoutA[12][4], layoutA[12][3], layoutA[12][4], layoutA[12][5], 0);
            HallUi.drawSprite(g, HallUi.images[2], handPosB[loc][0] + 12 - 2, handPosB[loc][1] + 7 - 2, layoutA[12][2] +
                    (countdown - countdown / 10 * 10) * layoutA[12][4], layoutA[12][3], layoutA[12][4], layoutA[12][5], 0);
        } else {
            HallUi.drawSprite(g, HallUi.images[2], handPosB[loc][0] + 6 - 2, handPosB[loc][1] + 7 - 2, layoutA[12][2],
                    layoutA[12][3], layoutA[12][4], layoutA[12][5], 0);
            HallUi.drawSprite(g, HallUi.images[2], handPosB[loc][0] + 12 - 2, handPosB[loc][1] + 7 - 2, layoutA[12][2] + countdown * layoutA[12][4],
                    layoutA[12][3], layoutA[12][4], layoutA[12][5], 0);
        }
        blinkSign = -blinkSign;
        if (countdown >= 0) {
            if (System.currentTimeMillis() - lastTickTime > 1000L) {
                // Whole elapsed seconds are subtracted and timing restarts from now, so the
                // fraction is dropped: after 2.6 s the clock falls by 2.
                countdown = (int) ((long) countdown - (System.currentTimeMillis() - lastTickTime) / 1000L);
                lastTickTime = System.currentTimeMillis();
                // On our started turn a clock below 0 ends the turn: the server gets time "end",
                // waitingStart stops further play, the timeout is counted and trustee turns on.
                // clearAutoPending then cancels the move setTrustee armed, so automatic play waits
                // until a message arms it again.
                if (!waitingStart && countdown < 0 && mySeat == currentSeat) {
                    Hashtable cmd = new Hashtable();
                    cmd.put("cmd", "card");
                    putCommand(cmd, "subcmd", 4, "time");
                    putCommand(cmd, "time", 4, "end"); //发送结束计时消息

                    hall.sendRequest(cmd);
                    cmd = null;
                    countdown = 0;
                    waitingStart = true;
                    autoCount++;
                    setTrustee(true);
                    clearAutoPending();
                }
                // Clocks for other seats stop at 0 rather than going negative.
                if (countdown < 0) {
                    countdown = 0;
                }
            }

        }

    }

    /**
     * Draws count boxes, heads and names, plus our own hand while bidding. Seats are visited 0..2
     * with startSeat as seat 0's screen location, 0, 2 or 1 for mySeat 0, 1 or 2, so our seat
     * lands at location 0. In play the landlord's head is replaced by the images[3] sprite. Our
     * own name, or every name for a spectator, is black and hidden while a chat line or tip
     * scrolls; other names are white.
     */
    private void drawSeats(Graphics g) {
        if (mySeat < 0) {
            drawCardCounts(g, 0);
        } else {
            drawCardCounts(g, 1);
        }
        if (mySeat >= 0 && state == 1) {
            drawCardRow(g, myCards, 27, 80, 8, 15, 10);
        }
        int startSeat = 0;
        if (mySeat == 0) {
            startSeat = 0;
        } else if (mySeat == 1) {
            startSeat = 2;
        } else if (mySeat == 2) {
            startSeat = 1;
        }
        int offsetX = 0;
        int nameAnchor = 3;
        // nameAnchor moves our own name 25 px right when an icon sits before it: on our play turn,
        // with trustee on, or as a spectator; otherwise the name starts 3 px in.
        if ((trusteeOn
                || currentSeat == mySeat) && state != 1) {
            nameAnchor = 20 + 5;
        } else if (trusteeOn && state == 1) {
            nameAnchor = 20 + 5;
        } else {
            nameAnchor = 3;
        }
        if (mySeat < 0) {
            nameAnchor = 25;
        }

        int headDX = 0;
        int clipX = 0;
        int nameWidth = 96 - 20 - 6;
        int nameHeight = 18;
        for (int i = 0; i < seatPlayers.length; i++) {
            if (i == bossSeat && state == 2) {
                HallUi.drawSprite(g, HallUi.images[3], seatPosA[startSeat][0], seatPosA[startSeat][1],
                        0, 0, HallUi.images[0].getWidth(), HallUi.images[0].getHeight(), 0);
            } else {
                HallUi.drawSprite(g, HallUi.headImages[seatPlayers[i]], seatPosA[startSeat][0], seatPosA[startSeat][1],
                        0, 0, 25, 25, 0);
            }
            if (i == mySeat || mySeat < 0) {
                g.setColor(0);
                if (startSeat == 0) {
                    if (currentSeat != mySeat && mySeat >= 0) {
                        g.setClip(nameRects[startSeat][0], nameRects[startSeat][1], nameWidth, nameHeight);
                    } else if (trusteeOn) {
                        g.setClip(nameRects[startSeat][0], nameRects[startSeat][1], nameWidth, nameHeight);
                    } else {
                        g.setClip(nameRects[startSeat][0] + nameAnchor, nameRects[startSeat][1], nameWidth, nameHeight);
                    }
                } else {
                    g.setClip(nameRects[startSeat][0], nameRects[startSeat][1], 56, nameHeight);
                }
                if ((HallUi.talkHistory == null || HallUi.talkHistory.size() == 0) && !tipShown) {
                    if (startSeat != 0 && g.getFont().stringWidth(playerNames[i]) > 56) {
                        g.drawString(playerNames[i], nameRects[startSeat][0] + textScroll, nameRects[startSeat][1], 0);
                    } else if (startSeat != 0) {
                        g.drawString(playerNames[i], nameRects[startSeat][0], nameRects[startSeat][1], 0);
                    } else {
                        // A name wider than nameWidth - nameAnchor scrolls 3 px per frame from
                        // scrollOffset and wraps to nameWidth once it has moved its own width past
                        // the slot's left edge.
                        if (g.getFont().stringWidth(playerNames[i]) > nameWidth - nameAnchor) {
                            g.drawString(playerNames[i], nameRects[startSeat][0] + scrollOffset, nameRects[startSeat][1], 0);
                            scrollOffset -= 3;
                            if (scrollOffset < -g.getFont().stringWidth(playerNames[i])) {
                                scrollOffset = nameWidth;
                            }
                        } else {
                            g.drawString(playerNames[i], nameRects[startSeat][0] + nameAnchor, nameRects[startSeat][1], 0);
                        }

                    }
                }
            } else {
                g.setClip(nameRects[startSeat][0], nameRects[startSeat][1], 56, nameHeight);
                g.setColor(0xffffff);
                if (g.getFont().stringWidth(playerNames[i]) > 56) {
                    g.drawString(playerNames[i], nameRects[startSeat][0] + textScroll, nameRects[startSeat][1], 0);
                } else {
                    g.drawString(playerNames[i], nameRects[startSeat][0], nameRects[startSeat][1], 0);
                }
            }
            startSeat++;
            if (startSeat >= 3) {
                startSeat = 0;
            }
        }
        // Moves once per frame and is shared by every other name wider than 56 px.
        textScroll--;
        if (textScroll < -96) {
            textScroll = 56;
        }

    }

    /**
     * Draws the count boxes with two-digit counts from layoutA rows 7 to 9. A spectator passes 0
     * and sees seat i in box i. A seated player passes 1, and each pass of the loop draws seat
     * mySeat + 2 into box 2 and seat mySeat + 1 into box 1, wrapping past seat 2; for mySeat 2
     * that is seat 1 in box 2 and seat 0 in box 1. A count of 17 draws the digits 1 and 7.
     */
    private void drawCardCounts(Graphics g, int startSeat) {
        for (int i = startSeat; i < seatPosB.length; i++) {
            HallUi.drawSprite(g, HallUi.images[2], seatPosB[i][0], seatPosB[i][1], layoutA[7][2],
                    layoutA[7][3], layoutA[7][4], layoutA[7][5], 0);
            HallUi.drawSprite(g, HallUi.images[2], seatPosB[i][0] + 1, seatPosB[i][1] + 6, layoutA[8][2],
                    layoutA[8][3], layoutA[8][4], layoutA[8][5], 0);
            if (startSeat == 1) {
                int leftSeat = mySeat + 2;
                if (leftSeat >= 3) {
                    leftSeat -= 3;
                }
                if (seatCardCounts[leftSeat] >= 10) {
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[2][0] + 1, seatPosB[2][1] + 8, layoutA[9][2] +
                            seatCardCounts[leftSeat] / 10 * layoutA[9][4], layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[2][0] + 6, seatPosB[2][1] + 8, layoutA[9][2] +
                            (seatCardCounts[leftSeat] - seatCardCounts[leftSeat] / 10 * 10) * layoutA[9][4],
                            layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                } else {
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[2][0] + 1, seatPosB[2][1] + 8, layoutA[9][2],
                            layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[2][0] + 6, seatPosB[2][1] + 8, layoutA[9][2] + seatCardCounts[leftSeat] * layoutA[9][4],
                            layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                }
                int rightSeat = mySeat + 1;
                if (rightSeat >= 3) {
                    rightSeat = 0;
                }
                if (seatCardCounts[rightSeat] >= 10) {
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[1][0] + 1, seatPosB[1][1] + 8, layoutA[9][2] +
                            seatCardCounts[rightSeat] / 10 * layoutA[9][4], layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[1][0] + 6, seatPosB[1][1] + 8, layoutA[9][2] +
                            (seatCardCounts[rightSeat] - seatCardCounts[rightSeat] / 10 * 10) * layoutA[9][4],
                            layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                } else {
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[1][0] + 1, seatPosB[1][1] + 8, layoutA[9][2],
                            layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[1][0] + 6, seatPosB[1][1] + 8, layoutA[9][2] + seatCardCounts[rightSeat] * layoutA[9][4],
                            layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                }
            } else {
                if (seatCardCounts[i] >= 10) {
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[i][0] + 1, seatPosB[i][1] + 8, layoutA[9][2] +
                            seatCardCounts[i] / 10 * layoutA[9][4], layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[i][0] + 6, seatPosB[i][1] + 8, layoutA[9][2] +
                            (seatCardCounts[i] - seatCardCounts[i] / 10 * 10) * layoutA[9][4], layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                } else {
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[i][0] + 1, seatPosB[i][1] + 8, layoutA[9][2],
                            layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], seatPosB[i][0] + 6, seatPosB[i][1] + 8, layoutA[9][2] + seatCardCounts[i] * layoutA[9][4],
                            layoutA[9][3], layoutA[9][4], layoutA[9][5], 0);
                }
            }
        }
    }

    /**
     * Draws each seat's pass mark or current play, rotated like drawSeats so our seat is location
     * 0. Our own play is centred: three 8 px cards start at (128 - 24) / 2 = 52. The other two
     * seats wrap every five cards. Our play is hidden once the round is over; a spectator then
     * sees all three remaining hands, seat 0's at the bottom in ten-card rows.
     */
    private void drawHands(Graphics g) {
        int seatLoc = 0;
        if (mySeat == 0) {
            seatLoc = 0;
        } else if (mySeat == 1) {
            seatLoc = 2;
        } else if (mySeat == 2) {
            seatLoc = 1;
        }
        for (int i = 0; i < 3; i++) {
            if (passed[i]) {
                HallUi.drawSprite(g, HallUi.images[2], handPosA[seatLoc][0], handPosA[seatLoc][1], layoutA[18][2],
                        layoutA[18][3], layoutA[18][4], layoutA[18][5], 0);
            } else if (handCache.get("player" + i) != null) {
                if (mySeat >= 0) {
                    if (i == mySeat && !roundOver) { // my played cards
                        drawCardRow(g, (byte[]) handCache.get("player" + i), (128 - ((byte[]) handCache.get("player" + i)).length * 8) / 2,
                                seatPosC[seatLoc][1], 8, 10, 0);
                    } else if (i == (mySeat + 1) % 3) {
                        drawCardRow(g, (byte[]) handCache.get("player" + i), seatPosC[seatLoc][0], seatPosC[seatLoc][1], 8, 10, 5);
                    } else if (i == (mySeat + 2) % 3) {
                        drawCardRow(g, (byte[]) handCache.get("player" + i), seatPosC[seatLoc][0], seatPosC[seatLoc][1], 8, 10, 5);
                    }
                } else if (!roundOver) {
                    if (i == 1) {
                        drawCardRow(g, (byte[]) handCache.get("player" + i), seatPosC[i][0], seatPosC[i][1], 8, 10, 5);
                    } else if (i == 2) {
                        drawCardRow(g, (byte[]) handCache.get("player" + i), seatPosC[i][0], seatPosC[i][1], 8, 10, 5);
                    } else if (i == 0) {
                        if (roundOver) {
                            drawCardRow(g, (byte[]) handCache.get("player" + i), 36, 130, 12, 19, 10);
                        } else {
                            drawCardRow(g, (byte[]) handCache.get("player" + i), (128 - ((byte[]) handCache.get("player" + i)).length * 8) / 2,
                                    seatPosC[i][1], 8, 10, 0);
                        }
                    }
                }
            }
            seatLoc++;
            if (seatLoc >= 3) {
                seatLoc = 0;
            }
        }
        if (roundOver && mySeat < 0) {
            drawCardRow(g, (byte[]) handCache.get("player1"), seatPosC[1][0], seatPosC[1][1], 8, 10, 5);
            drawCardRow(g, (byte[]) handCache.get("player2"), seatPosC[2][0], seatPosC[2][1], 8, 10, 5);
            drawCardRow(g, (byte[]) handCache.get("player0"), 36, 130, 8, 15, 10);
        }
    }

    /**
     * For a seated player, draws the hand in ten-card rows, at y 90 for up to ten cards and from y
     * 80 above that, with selected cards raised. On our turn before our play is cached it shows
     * the prompt sprite. The cursor sits above the card at x 25 + (handCursor % 10) * 8, so
     * position 13 in a long hand is drawn at x 49, y 83.
     */
    private void drawLastPlay(Graphics g) {
        // draw my hand
        if (mySeat < 0) {
            return;
        }
        if (myCards.length > 10) {
            drawCardRow(g, myCards, 27, 80, 8, 15, 10);
        } else {
            drawCardRow(g, myCards, 27, 90, 8, 15, 10);
        }
        if (handCache.get("player" + mySeat) == null && !roundOver && mySeat == currentSeat) {
            HallUi.drawSprite(g, HallUi.images[7], layoutA[13][0], layoutA[13][1], layoutA[13][2], layoutA[13][3], layoutA[13][4], layoutA[13][5], 0);
            if (!trusteeOn) {
            }
        }
        if (!inHandMode && !roundOver) {
            if (myCards.length > 10) {
                if (handCursor < 10) {
                    HallUi.drawSprite(g, HallUi.images[2], 25 + handCursor * 8, 68, layoutA[17][2],
                            layoutA[17][3], layoutA[17][4], layoutA[17][5], 0);
                } else {
                    HallUi.drawSprite(g, HallUi.images[2], 25 + handCursor % 10 * 8, 83,
                            layoutA[17][2], layoutA[17][3], layoutA[17][4], layoutA[17][5], 0);
                }
            } else {
                HallUi.drawSprite(g, HallUi.images[2], 25 + handCursor % 10 * 8, 76, layoutA[17][2],
                        layoutA[17][3], layoutA[17][4], layoutA[17][5], 0);
            }
        }
    }

    /**
     * Runs the one-line banner at the top. Queued chat lines in HallUi.talkHistory come first: the
     * head line scrolls left 8 px per frame from x 140 and is removed once its right end passes x
     * 41, which also restarts the tip counter. A line starting with "-qwzzz" loses those six
     * characters before display. With no chat in auto-match, HallCanvas.tips[5] scrolls the same
     * way; outside auto-match the tip is reset and never shown.
     */
    private void drawMessage(Graphics g) {

        if (!client.isAutoMatch()) {
            tipShown = false;
            tipTimer = 0;
        }
        if (tipTimer > 0) {
            tipTimer++;
        }

        // 30 * 60 = 1800 frames; the counter then stops until a banner finishes and sets it back
        // to 1.
        if (tipTimer > 30 * 60) {
            tipShown = true;
            tipTimer = 0;
            tipX = 140;
        }

        int msgY = 0;
        int msgWidth = 0;
        if (currentSeat == mySeat) {
            msgY = 92;
            if (state != 1) {
                msgWidth = 24 + 1;
            } else {
                msgWidth = 0;
            }
            if (trusteeOn) {
                msgWidth = 70;
            }
        } else {
            msgY = 0;
            msgWidth = 95;
            if (trusteeOn || mySeat < 0) {
                msgWidth = 24 + 1;
                msgWidth = 70;
            }
        }

        int handCardsX = 0;
        int statusIconX = 0;

        int dataTranX = 0;
        int dataTranY = 0;

        if (HallUi.talkHistory
                != null && HallUi.talkHistory.size() != 0) {
            if (((String) HallUi.talkHistory.elementAt(0)).startsWith("-qwzzz")) {
                String value = (String) HallUi.talkHistory.elementAt(0);
                value = value.substring(6, value.length());
                HallUi.talkHistory.removeElementAt(0);
                HallUi.talkHistory.insertElementAt(value, 0);
            }
            tipTimer = 0;
            g.setClip(0, 0, 128, 17);
            g.setColor(0);
            g.fillRect(0, 0, 128, 17);
            g.setColor(0xffffff);
            g.drawString(HallUi.talkHistory.elementAt(0).toString(), msgScrollX, 0, 0);
            msgScrollX -= 8;

            if (g.getFont().stringWidth(HallUi.talkHistory.elementAt(0).toString()) + msgScrollX < 41) {
                msgScrollX = 140;

                HallUi.talkHistory.removeElementAt(0);
                tipTimer = 1;

            }
        } else if ((HallUi.talkHistory == null || HallUi.talkHistory.size() == 0) && tipShown && client.isAutoMatch()) {
            g.setClip(0, 0, 128, 17);
            g.setColor(0);
            g.fillRect(0, 0, 128, 17);
            g.setColor(0xffffff);
            g.drawString(HallCanvas.tips[5], tipX, 0, 0);
            tipX -= 8;
            Font font = g.getFont();
            if (font.stringWidth(HallCanvas.tips[5]) + tipX < 41) {
                tipX = 140;
                tipShown = false;
                tipTimer = 1;

            }
        }
    }

    private void drawOverlay(Graphics g) {
        if (!menuOpen) {
            return;
        }
    }

    /**
     * Draws cards left to right, stepX apart. rowsCount 10 wraps every 10 cards and raises selected
     * cards 5 px by reading selectedFlags[i], so selectedFlags must be at least as long as cards.
     * rowsCount 5 wraps every 5 cards without raising them. Any other value keeps a single row.
     * Null cards draw nothing.
     */
    private void drawCardRow(Graphics g, byte[] cards, int startX, int y, int stepX, int stepY, int rowsCount) {

        if (cards == null) {
            return;
        }

        int x = 0;
        int extraY = 0;
        for (int i = 0; i < cards.length; i++) {
            if (rowsCount == 10) {
                // selected cards are raised; ten cards per row
                if (selectedFlags[i] == 1) {
                    extraY = -5;
                } else {
                    extraY = 0;
                }
                if (i != 0 && i % 10 == 0) {
                    x = 0;
                    y += stepY;
                }
            } else if (rowsCount == 5) {
                if (i != 0 && i % 5 == 0) {
                    x = 0;
                    y += stepY;
                }
            }

            // Codes 53 and 52 have their own whole-face sprites; other codes get a plain face,
            // then a suit mark and a rank picked from the code.
            if (cards[i] == 53) {
                HallUi.drawSprite(g, HallUi.images[2], startX + x, y + extraY, cardFaceRects[1][2], cardFaceRects[1][3],
                        cardFaceRects[1][4], cardFaceRects[1][5], 0);
            } else if (cards[i] == 52) {
                HallUi.drawSprite(g, HallUi.images[2], startX + x, y + extraY, cardFaceRects[2][2], cardFaceRects[2][3],
                        cardFaceRects[2][4], cardFaceRects[2][5], 0);
            } else {
                HallUi.drawSprite(g, HallUi.images[2], startX + x, y + extraY, cardFaceRects[0][2], cardFaceRects[0][3],
                        cardFaceRects[0][4], cardFaceRects[0][5], 0);

                // Codes 0 to 51 fall into four blocks of 13 that choose the suit sprite, and code
                // % 13 chooses the rank. Code 17 is in 13..25: suit at source x 52 + 3 * 7 = 73,
                // rank 17 % 13 = 4 at source x 4 * 7 = 28 in the row-4 strip.
                if (cards[i] >= 0 && cards[i] <= 12) {

                    HallUi.drawSprite(g, HallUi.images[2], startX + cardFaceRects[3][0] + x, y + cardFaceRects[3][1] + extraY,
                            cardFaceRects[3][2] + cardFaceRects[3][4], cardFaceRects[3][3], cardFaceRects[3][4], cardFaceRects[3][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], startX + cardFaceRects[5][0] + x, y + cardFaceRects[5][1] + extraY,
                            cardFaceRects[5][2] + cards[i] % 13 * cardFaceRects[5][4], cardFaceRects[5][3], cardFaceRects[5][4],
                            cardFaceRects[5][5], 0);
                } else if (cards[i] >= 13 && cards[i] <= 25) {
                    HallUi.drawSprite(g, HallUi.images[2], startX + cardFaceRects[3][0] + x, y + cardFaceRects[3][1] + extraY,
                            cardFaceRects[3][2] + 3 * cardFaceRects[3][4], cardFaceRects[3][3], cardFaceRects[3][4], cardFaceRects[3][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], startX + cardFaceRects[4][0] + x, y + cardFaceRects[4][1] + extraY,
                            cardFaceRects[4][2] + cards[i] % 13 * cardFaceRects[4][4], cardFaceRects[4][3], cardFaceRects[4][4],
                            cardFaceRects[4][5], 0);
                } else if (cards[i] >= 26 && cards[i] <= 38) {
                    HallUi.drawSprite(g, HallUi.images[2], startX + cardFaceRects[3][0] + x, y + cardFaceRects[3][1] + extraY,
                            cardFaceRects[3][2], cardFaceRects[3][3], cardFaceRects[3][4], cardFaceRects[3][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], startX + cardFaceRects[5][0] + x, y + cardFaceRects[5][1] + extraY,
                            cardFaceRects[5][2] + cards[i] % 13 * cardFaceRects[5][4], cardFaceRects[5][3], cardFaceRects[5][4],
                            cardFaceRects[5][5], 0);
                } else if (cards[i] >= 39 && cards[i] <= 51) {
                    HallUi.drawSprite(g, HallUi.images[2], startX + cardFaceRects[3][0] + x, y + cardFaceRects[3][1] + extraY,
                            cardFaceRects[3][2] + 2 * cardFaceRects[3][4], cardFaceRects[3][3], cardFaceRects[3][4], cardFaceRects[3][5], 0);
                    HallUi.drawSprite(g, HallUi.images[2], startX + cardFaceRects[4][0] + x, y + cardFaceRects[4][1] + extraY,
                            cardFaceRects[4][2] + cards[i] % 13 * cardFaceRects[4][4], cardFaceRects[4][3], cardFaceRects[4][4],
                            cardFaceRects[4][5], 0);
                }
            }
            x += stepX;
        }

    }

    /**
     * Orders cards in place, highest first, by selection sort; compareCards(a, b) is true when b
     * belongs before a. Codes 52 and up come first, larger code first; the rest go by code % 13
     * descending, and equal ranks by code / 13 descending. {5, 18, 53, 12} becomes {53, 12, 18,
     * 5}: 18 and 5 share rank 5, and 18 / 13 = 1 beats 0.
     */
    private void sortCards(byte[] cards) {
        for (int i = 0; i < cards.length - 1; i++) {
            int selected = i;
            for (int j = i + 1; j < cards.length; j++) {
                if (compareCards(cards[selected], cards[j])) {
                    selected = j;
                }
            }
            if (i != selected) {
                byte temp = cards[i];
                cards[i] = cards[selected];
                cards[selected] = temp;
            }
        }
    }

    private boolean compareCards(int iCard1, int iCard2) {
        boolean needSwap = false;
        if (iCard1 < 52 && iCard2 < 52) {
            if (iCard1 % 13 == iCard2 % 13) {

                if (iCard1 / 13 < iCard2 / 13) {
                    needSwap = true;
                }
            } else if (iCard1 % 13 < iCard2 % 13) {
                needSwap = true;
            }
        } else if (iCard1 < iCard2) {
            needSwap = true;
        }
        return needSwap;
    }

    /**
     * Entry for a key press. While the menu is open in phases 1 and 2, '1' and '2' pick menu items
     * directly. HallUi.tick is stamped only on a fresh press, so dispatchKey can measure how long
     * the key is held. Key 22 with trustee on only turns trustee off. Otherwise the phase handler
     * acts once, dispatchKey runs the first navigation step at once, and '#' toggles sound with a
     * toast.
     */
    public void onKey(int key) {

        if (menuOpen && (state == 1 || state == 2)) {
            if ((key >= '1') && (key <= '2')) {
                onMenuKey(key - '1');
                return;
            }

        }
        if (!inputLocked) {
            HallUi.tick = System.currentTimeMillis();
        }
        inputLocked = true;
        lastKey = Math.abs(key);
        // Before enterTable and after leaveTable the table is inactive: the key is recorded but
        // nothing is handled.
        if (!active) {
            return;
        }
        if (networkError && (lastKey == 22 || lastKey == 20 || lastKey == 53)) {
            hall.onConnectionLost();
        }
        if (invalidPlay && lastKey != 0) {
            invalidPlay = false;
        }
        if (trusteeOn && lastKey == 22) {
            setTrustee(false);
            return;
        }
        switch (state) {
            case 1:
                onActionKey(lastKey);
                break;
            case 2:
                onPlayKey(lastKey);
                break;
            case 3:
                onDealKey(lastKey);
                break;
            default:
                break;
        }
        dispatchKey(lastKey);

        if (key == 35) { // '#' toggles the sound
            if (soundOn == 1) {
                soundOn = 0;
                RecordStoreUtil.writeInt(2, soundOn);
                toastText = "音效开启";
                toastTime = System.currentTimeMillis();
            } else {
                soundOn = 1;
                RecordStoreUtil.writeInt(2, soundOn);
                toastText = "音效关闭";
                toastTime = System.currentTimeMillis();
            }

        }

    }

    /**
     * Item 0 asks the canvas for the chat hint and item 1 raises the exit prompt; either closes
     * the menu, and other values do nothing.
     */
    private void onMenuKey(int menuSelect) {
        System.out.println("line entry 2312 menuSelect = " + menuSelect);
        switch (menuSelect) {
            case 0:
                client.showChatHint((byte) 0);
                menuOpen = false;
                break;
            case 1:
                exitPrompt = true;
                menuOpen = false;
                break;
            default:
                break;
        }
    }

    /**
     * Runs the phase's navigation handler and makes held keys repeat. A press arrives with
     * inputLocked set, so the handler runs once and the trailing check clears inputLocked while
     * the key is younger than 500 ms; paint's calls in that window return early. From 500 ms after
     * HallUi.tick inputLocked is forced on and stays on, so the handler runs every frame until
     * onKeyRelease. Action keys are handled only in onKey and do not repeat.
     */
    private void dispatchKey(int lastKey) {
        if (System.currentTimeMillis() - HallUi.tick >= 500 && lastKey != 0) {
            inputLocked = true;
        }
        if (!inputLocked) {
            return;
        }
        switch (state) {
            case 1:
                onCursorKey(lastKey);
                break;

            case 2:
                onHandKey(lastKey);
                break;
            case 3:
                onResultKey(lastKey);
                break;
            default:
                break;
        }
        if (System.currentTimeMillis() - HallUi.tick < 500 && lastKey != 0) {
            inputLocked = false;
        }
    }

    private void onCursorKey(int key) {
        if (exitPrompt) {
            return;
        }
        // Each direction pairs a code with a digit key: 50, 52, 54 and 56 are the characters '2',
        // '4', '6' and '8'. Up and down cycle menuCursor while the menu is open; left and right
        // cycle cardCursor over the 4 - pointLevel options on our turn, so at pointLevel 1 left
        // from 0 goes to 2.
        switch (key) {
            case 1:
            case 50:
                if (offlinePrompt || !menuOpen) {
                    break;
                }
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 1;
                }
                break;
            case 2:
            case 52:
                if (offlinePrompt || menuOpen || mySeat != currentSeat) {
                    break;
                }
                cardCursor--;
                if (cardCursor < 0) {
                    cardCursor = 4 - pointLevel - 1;
                }
                break;
            case 5:
            case 54:
                if (offlinePrompt || menuOpen || mySeat != currentSeat) {
                    break;
                }
                cardCursor++;
                if (cardCursor >= 4 - pointLevel) {
                    cardCursor = 0;
                }
                break;
            case 6:
            case 56:
                if (offlinePrompt || !menuOpen) {
                    break;
                }
                menuCursor++;
                if (menuCursor > 1) {
                    menuCursor = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Play-phase left and right, repeated while held: in hand mode passCursor cycles 0..2,
     * otherwise handCursor wraps over the hand, so left from 0 in a 17-card hand goes to 16.
     * Spectators, the exit prompt, the offline dialog, the open menu and a finished round all
     * block it.
     */
    private void onHandKey(int key) {

        if (mySeat < 0) {
            return;
        }
        if (exitPrompt) {
            return;
        }
        switch (key) {
            case 2:
            case 52:
                if (offlinePrompt || menuOpen || roundOver) {
                    break;
                }
                if (inHandMode) {
                    passCursor--;
                    if (passCursor < 0) {
                        passCursor = 2;
                    }
                    break;
                }
                handCursor--;
                if (handCursor < 0) {
                    handCursor = myCards.length - 1;
                }
                break;
            case 5:
            case 54:
                if (offlinePrompt || menuOpen || roundOver) {
                    break;
                }
                if (inHandMode) {
                    passCursor++;
                    if (passCursor >= 3) {
                        passCursor = 0;
                    }
                    break;
                }
                handCursor++;
                if (handCursor >= myCards.length) {
                    handCursor = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Up and down choose the result line whose width governs the scroll wrap, cycling over the
     * seats, and restart the scroll at x 167.
     */
    private void onResultKey(int key) {

        switch (key) {

            case 1:
            case 50:
                resultIndex--;
                if (resultIndex < 0) {
                    resultIndex = seatPlayers.length - 1;
                }
                resultScrollX = 167;
                break;

            case 6:
            case 56:
                resultIndex++;
                if (resultIndex >= seatPlayers.length) {
                    resultIndex = 0;
                }
                resultScrollX = 167;
                break;
            default:
                break;
        }
    }

    /**
     * Ends repeat: inputLocked and lastKey are cleared so paint's dispatchKey calls do nothing,
     * and HallUi.tick is restamped.
     */
    public void onKeyRelease(int key) {
        inputLocked = false;
        lastKey = 0;
        HallUi.tick = System.currentTimeMillis();
    }

    /**
     * Bidding actions, once per press. Confirm (20 or '5') leaves on the offline dialog, picks the
     * menu item when the menu is open, and on our turn sends the bid under cardCursor. Key 21
     * dismisses the exit prompt or raises it for a spectator. Key 22 leaves on the offline dialog,
     * confirms the exit prompt with a quit or stop-watching request, or else opens the chat hint.
     * '7' and '8' pick the two menu items while it is open.
     */
    private void onActionKey(int key) {
        switch (key) {
            case 20:
            case 53:
                if (offlinePrompt) {
                    quitting = true;
                    leaveTable();
                    break;
                }
                if (exitPrompt) {
                    break;
                }
                if (menuOpen) {
                    onMenuKey(menuCursor);
                    break;
                }
                if (mySeat != currentSeat) {
                    break;
                }
                // The turn moves on before the request is sent, so a later confirm finds
                // currentSeat != mySeat and cannot bid twice.
                currentSeat++;
                if (currentSeat >= 3) {
                    currentSeat = 0;
                }
                // The last of the 4 - pointLevel options means no bid; the others raise the bid to
                // pointLevel + cardCursor + 1. At pointLevel 1, cursor 0 bids 2, cursor 1 bids 3
                // and cursor 2 declines.
                if (cardCursor == 4 - pointLevel - 1) { // last option: no bid
                    tipPending = true;
                } else {

                    pointLevel = cardCursor + pointLevel + 1;

                }
                sendScore();
                break;
            case 21:
                if (offlinePrompt) {
                    break;
                }
                if (exitPrompt) {
                    exitPrompt = false;
                    break;
                }
                if (mySeat < 0) {
                    exitPrompt = true;
                    menuOpen = false;
                }
                break;
            case 22:
                if (offlinePrompt) {
                    quitting = true;
                    leaveTable();
                    break;
                }
                if (exitPrompt) {
                    if (mySeat >= 0) {
                        Hashtable cmd = new Hashtable();
                        cmd.put("cmd", "quit");
                        putCommand(cmd, "subcmd", 4, "desk");
                        hall.sendRequest(cmd);
                        cmd = null;
                        // playerName carries our own name into leaveTable, which passes it to
                        // hall.enterGameTable.
                        playerName = playerNames[mySeat];
                        leaveTable();
                    } else {
                        // A spectator sends a "seat" request with subCmd "watcel" and tblNo as a
                        // Short instead of the seated "quit"/"desk" request.
                        Hashtable cmd = new Hashtable();
                        cmd.put("cmd", "seat");
                        putCommand(cmd, "subCmd", 4, "watcel");
                        putCommand(cmd, "tblNo", 9, new Short((short) tableNo));
                        hall.sendRequest(cmd);
                        cmd = null;
                        leaveTable();
                    }
                    break;
                }
                client.showChatHint((byte) 0);
                break;
            case 55:
                if (menuOpen) {
                    client.showChatHint((byte) 0);
                    menuOpen = false;
                }
                break;
            case 56:
                if (menuOpen) {
                    exitPrompt = true;
                    menuOpen = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Play-phase actions, once per press and also called from inside the class. Once the round is
     * over any key goes to the result screen. Up and down jump between the ten-card rows, '5'
     * toggles the card under the cursor, '*' applies a hint, '0' clears the selection, '1' passes
     * and '3' plays. On our turn key 21 acts as '1' and key 22 as '3'.
     */
    private void onPlayKey(int key) {
        if (roundOver && key != 0) {
            resultIndex = 0;
            state = 3;
            return;
        }

        switch (key) {
            case 1:
            case 50:
                if (offlinePrompt) {
                    break;
                }
                if (menuOpen) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 1;
                    }
                    break;
                }
                // Up moves back one row only from the second row, e.g. position 14 to 4; on the
                // first row it does nothing.
                if (roundOver || handCursor < 10 || mySeat != currentSeat && handCursor < 10) {
                    break;
                }
                handCursor -= 10;
                break;
            case 6:
            case 56:
                if (menuOpen && key == 56) {
                    exitPrompt = true;
                    menuOpen = false;
                    break;
                }
                if (offlinePrompt) {
                    break;
                }
                if (menuOpen) {
                    menuCursor++;
                    if (menuCursor > 1) {
                        menuCursor = 0;
                    }
                    break;
                }
                if (roundOver || mySeat < 0 || myCards.length < 10) {
                    break;
                }
                // Down moves ten ahead and clamps to the last card: in a 15-card hand position 8
                // goes to 14, not 18.
                handCursor += 10;
                if (handCursor >= myCards.length) {
                    handCursor = myCards.length - 1;
                }
                break;
            case 20:
            case 53:
                if (offlinePrompt) {
                    quitting = true;
                    leaveTable();
                    break;
                }
                if (exitPrompt) {
                    break;
                }
                if (menuOpen) {
                    onMenuKey(menuCursor);
                    break;
                }
                // A card can be toggled only while our started clock is running; selectedCount
                // follows each flip.
                if (countdown > 0 && !waitingStart) {
                    if (selectedFlags[handCursor] == 0) {
                        selectedFlags[handCursor] = 1;
                        selectedCount++;
                    } else {
                        selectedFlags[handCursor] = 0;
                        selectedCount--;
                    }
                    System.out.println("play_outCardNum =" + selectedCount);
                }
                break;
            case 21:
                if (menuOpen) {
                    menuOpen = false;
                    break;
                }
                if (offlinePrompt) {
                    break;
                }
                if (exitPrompt) {
                    exitPrompt = false;
                    break;
                }

                if (currentSeat == mySeat) {
                    onPlayKey(49);
                }
                if (mySeat < 0) {
                    exitPrompt = true;
                    menuOpen = false;
                }

                break;
            case 22:
                if (offlinePrompt) {
                    quitting = true;
                    leaveTable();
                    break;
                }
                if (exitPrompt) {
                    if (mySeat >= 0) {
                        Hashtable cmd = new Hashtable();
                        cmd.put("cmd", "quit");
                        putCommand(cmd, "subcmd", 4, "desk");
                        hall.sendRequest(cmd);
                        cmd = null;
                        playerName = playerNames[mySeat];
                        leaveTable();
                    } else {
                        Hashtable cmd = new Hashtable();
                        cmd.put("cmd", "seat");
                        putCommand(cmd, "subCmd", 4, "watcel");
                        putCommand(cmd, "tblNo", 9, new Short((short) tableNo));
                        hall.sendRequest(cmd);
                        cmd = null;
                        leaveTable();
                    }
                    break;
                }
                if (currentSeat == mySeat && !menuOpen) {
                    onPlayKey(51);
                    break;
                }
                client.showChatHint((byte) 0);
                break;
            case 42:
                if (offlinePrompt || roundOver || mySeat != currentSeat) {
                    break;
                }
                selectHint((byte) 0);
                break;
            case 48:
                if (offlinePrompt || roundOver || myCards == null) {
                    break;
                }
                selectedFlags = null;
                selectedFlags = new byte[myCards.length];
                selectedCount = 0;
                break;
            case 49:
                // Passing is refused when maxLoc is our seat, because then the lead is ours.
                if (offlinePrompt || roundOver || mySeat != currentSeat || mySeat == maxLoc) {
                    break;
                }
                skipTurn();
                sendPass();
                skipped = true;
                break;
            case 51:
                if (menuOpen) {
                    client.showChatHint((byte) 0);
                    menuOpen = false;
                    break;
                }
                // Playing needs our turn and a running started clock, with no dialog open and the
                // round not over.
                if (offlinePrompt || roundOver || countdown <= 0 || waitingStart || mySeat != currentSeat) {
                    break;
                }
                playCards();
                break;
            default:
                break;
        }
    }

    /**
     * Applies one cardRules suggestion as the selection. The list is loaded once per turn against
     * the cards of maxLoc; hintLoaded is cleared when a new turn reaches us. Index 0 starts at the
     * last suggestion and walks backwards, 1 walks forwards, 2 only clears the selection. With
     * three suggestions, index 0 selects the third, then the second, then the first, then the
     * third again. With no suggestions it passes for us; while leading it does nothing.
     */
    private void selectHint(byte index) {
        if (maxLoc == currentSeat) {
            return;
        }
        if (hintLoaded == false) {
            hintIndex = 0;
            hintList = cardRules.suggestMoves(myCards, (byte[]) handCache.get("player" + maxLoc), serviceId);
            if (index == 0 && hintList != null) {
                hintIndex = hintList.size() - 1;
            }
            hintLoaded = true;
        }
        if (hintList == null || hintList.size() == 0) {
            skipTurn();
            sendPass();
            skipped = true;
            return;
        }

        selectedCount = 0;
        selectedFlags = null;
        selectedFlags = new byte[myCards.length];

        byte[] hint = (byte[]) hintList.elementAt(hintIndex);
        if (index != 2) {
            for (int i = 0; i < hint.length; i++) {
                // Suggestion entries are positions in myCards, so they index selectedFlags
                // directly.
                selectedFlags[hint[i]] = 1;
                selectedCount++;
            }
        }
        if (index == 1) {
            hintIndex++;
            if (hintIndex >= hintList.size()) {
                hintIndex = 0;
            }
        } else {
            hintIndex--;
            if (hintIndex < 0) {
                hintIndex = hintList.size() - 1;
            }
        }
    }

    /**
     * Collects the selected cards, sorted, and sends them if legal. Leading, cardRules.getType
     * must not return -1, and types 7 and 11 double pointLevel; following, cardRules.beats must
     * accept them against the cards cached for maxLoc. A legal play leaves the hand, moves the
     * turn on and is sent as "outcard"; an illegal one raises invalidPlay and keeps the selection.
     * With nothing selected nothing happens.
     */
    private void playCards() {
        playBuffer = null;
        if (selectedCount > 0) {
            playBuffer = new byte[selectedCount];
            int count = 0;
            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i] == 1) {
                    playBuffer[count] = myCards[i];
                    count++;
                }
            }
            sortCards(playBuffer);
        }
        int type = -1;
        if (maxLoc == currentSeat && selectedCount != 0 && playBuffer != null) {
            System.out.println("cardType=" + cardRules.getType(playBuffer, serviceId));
            type = cardRules.getType(playBuffer, serviceId);
            if (type != -1) {
                if (type == 7 || type == 11) {
                    pointLevel *= 2;
                }
                removeCards(playBuffer);
                sendOutCards(playBuffer);
                played = true;
            } else {
                invalidPlay = true;

            }
        } else if (selectedCount != 0) {

            System.out.println("cardCompare=" + cardRules.beats(playBuffer, (byte[]) handCache.get("player" + maxLoc), serviceId));
            if (cardRules.beats(playBuffer, (byte[]) handCache.get("player" + maxLoc), serviceId)) {
                removeCards(playBuffer);
                sendOutCards(playBuffer);
                played = true;
            } else {
                invalidPlay = true;
            }
        }
    }

    /**
     * Keeps the unselected cards. selectedFlags must line up with myCards, and cards must be
     * exactly the selected ones, because the new array is sized myCards.length - cards.length. The
     * play we show for our seat is what cardRules.getCards() returns, not the argument. Afterwards
     * the selection and cursor are reset, the clock restarts at 30 and the turn moves on locally.
     */
    private void removeCards(byte[] cards) {

        byte[] buffer = null;
        buffer = new byte[myCards.length - cards.length];
        int count = 0;
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i] == 0) {
                buffer[count] = myCards[i];
                count++;
            }
        }
        myCards = null;
        myCards = buffer;
        buffer = null;
        buffer = cardRules.getCards();
        handCache.put("player" + mySeat, buffer);
        selectedCount = 0;
        countdown = 30;
        selectedFlags = null;
        selectedFlags = new byte[myCards.length];
        currentSeat++;
        if (currentSeat >= 3) {
            currentSeat = 0;
        }
        handCursor = 0;
        playSound(1);
    }

    /**
     * Result-screen actions. Key 21 sends the quit request for a seat, or the stop-watching
     * request for a spectator, and leaves. Key 22 leaves when a player has gone. A spectator with
     * all three seats ready sends ready, clears the trick display and returns to play; a seated
     * player toggles their own ready flag and sends "ready" or "unready".
     */
    private void onDealKey(int key) {
        switch (key) {
            case 21:
                if (mySeat >= 0) {
                    Hashtable cmd = new Hashtable();
                    cmd.put("cmd", "quit");
                    putCommand(cmd, "subcmd", 4, "desk");
                    hall.sendRequest(cmd);
                    cmd = null;
                    // With leaving set, playerName still holds the departed player's name and is
                    // passed on unchanged.
                    if (!leaving) {
                        playerName = playerNames[mySeat];
                    }
                } else {
                    Hashtable cmd = new Hashtable();
                    cmd.put("cmd", "seat");
                    putCommand(cmd, "subCmd", 4, "watcel");
                    putCommand(cmd, "tblNo", 9, new Short((short) tableNo));
                    hall.sendRequest(cmd);
                    cmd = null;
                }
                quitting = true;
                leaveTable();
                break;
            case 22: {
                if (leaving) {
                    leaveTable();
                    break;
                }
                if (mySeat < 0 && readyCount == 3) {
                    Hashtable cmd = new Hashtable();
                    cmd.put("cmd", "card");
                    putCommand(cmd, "subcmd", 4, "ready");
                    hall.sendRequest(cmd);
                    cmd = null;
                    for (int i = 0; i < 3; i++) {
                        passed[i] = false;
                        handCache.remove("player" + i);
                    }
                    roundOver = false;
                    state = 2;
                    readyCount = 0;
                    break;
                }
                if (mySeat < 0) {
                    break;
                }
                if (readyFlags[mySeat] == 0) {
                    readyFlags[mySeat] = 1;
                    Hashtable cmd = new Hashtable();
                    cmd.put("cmd", "card");
                    putCommand(cmd, "subcmd", 4, "ready");
                    hall.sendRequest(cmd);
                    cmd = null;
                    break;

                }
                readyFlags[mySeat] = 0;
                Hashtable cmd = new Hashtable();
                cmd.put("cmd", "card");
                putCommand(cmd, "subcmd", 4, "unready");
                hall.sendRequest(cmd);
                cmd = null;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores value under key followed by one character whose code is type, so "subcmd" with type 4
     * becomes "subcmd" plus (char) 4. The calls here pair 4 with String values, 0 with Integer, 5
     * with byte[] and 9 with Short.
     */
    private void putCommand(Hashtable cmd, Object key, int type, Object value) {
        StringBuffer buffer = new StringBuffer("");
        buffer.append(key);
        buffer.append((char) type);
        cmd.put(buffer.toString(), value);
        buffer = null;
    }

    /**
     * Sends our bid as an "ante" request, point 0 when declining and pointLevel otherwise, then
     * clears both bid flags.
     */
    private void sendScore() {
        Hashtable cmd = new Hashtable();
        cmd.put("cmd", "card");
        putCommand(cmd, "subcmd", 4, "ante");
        if (tipPending) {
            putCommand(cmd, "point", 0, new Integer(0));
        } else {
            putCommand(cmd, "point", 0, new Integer(pointLevel));
        }

        hall.sendRequest(cmd);
        cmd = null;
        tipSent = false;
        tipPending = false;
    }

    /**
     * Records our pass locally: the turn moves on, the selection clears, the clock restarts at 30,
     * our pass mark shows and sound 2 plays. It needs a hand and a seat; sendPass tells the
     * server.
     */
    private void skipTurn() {
        currentSeat++;
        selectedFlags = null;
        selectedFlags = new byte[myCards.length];
        selectedCount = 0;
        countdown = 30;
        if (currentSeat >= 3) {
            currentSeat = 0;
        }
        passed[mySeat] = true;
        playSound(2);
    }

    /**
     * Sends "scard" without an "outcard" entry; sendOutCards sends the same subcommand carrying
     * the cards.
     */
    private void sendPass() {
        Hashtable cmd = new Hashtable();
        cmd.put("cmd", "card");
        putCommand(cmd, "subcmd", 4, "scard");
        hall.sendRequest(cmd);
        cmd = null;
        skipped = false;
    }

    /**
     * Logs the cards, then sends them as "scard" with "outcard" typed 5.
     */
    private void sendOutCards(byte[] playBuffer) {
        for(int i=0;i<playBuffer.length;i++){
            System.out.print(playBuffer[i]+",");
        }
        System.out.println();
        Hashtable cmd = new Hashtable();
        cmd.put("cmd", "card");
        putCommand(cmd, "subcmd", 4, "scard");
        putCommand(cmd, "outcard", 5, playBuffer);
        hall.sendRequest(cmd);
        cmd = null;
        played = false;
        sentFlag = true;
    }

    public void sendChat(String msg) {

        // Spectators have no seat name, so their prefix comes from hall.getUserName(). Talk mode 0 goes to
        // "desk" and any other mode to "ddz_hall".
        if (mySeat < 0) {

            if (HallUi.getTalkMode() == 0) {
                hall.sendChannelMessage(hall.getUserName() + "说：" + msg, "desk");
            } else {
                hall.sendChannelMessage(hall.getUserName() + "说：" + msg, "ddz_hall");
            }
            HallUi.addTalkText(hall.getUserName() + "说：" + msg, (byte) 0);

            // The banner position is reset only when this is the only queued line, so a line
            // already scrolling is not restarted.
            if (HallUi.talkHistory.size() == 1) {
                msgScrollX = 140;

            }

        } else {
            if (HallUi.getTalkMode() == 0) {
                hall.sendChannelMessage(playerNames[mySeat] + "说：" + msg, "desk");
            } else {
                hall.sendChannelMessage(playerNames[mySeat] + "说：" + msg, "ddz_hall");
            }

            HallUi.addTalkText(playerNames[mySeat] + "说：" + msg, (byte) 0);

            if (HallUi.talkHistory.size() == 1) {
                msgScrollX = 140;

            }
        }
    }

    /**
     * Run when a turn reaches us: clearing waitingStart enables toggling, playing and the timeout
     * check, and the server is told time "begin".
     */
    private void startTurnTimer() {
        waitingStart = false;
        Hashtable cmd = new Hashtable();
        cmd.put("cmd", "card");
        putCommand(cmd, "subcmd", 4, "time");
        putCommand(cmd, "time", 4, "begin");
        hall.sendRequest(cmd);
        cmd = null;
    }

    /**
     * Applies "card" subcommands; "exception" raises the network error dialog, after which keys
     * 22, 20 and 53 call hall.onConnectionLost().
     */
    public void onServerMessage(Hashtable data) {
        if ("card".equals(data.get("cmd"))) {
            // "deal" starts a round: the trick display clears, the dealt cards are taken and
            // sorted with a fresh selection, and every seat's count becomes 17.
            if ("deal".equals(data.get("subcmd"))) {

                System.out.println("======deal========");
                for (int i = 0; i < 3; i++) {
                    passed[i] = false;
                    handCache.remove("player" + i);
                }
                pointLevel = 0;
                myCards = (byte[]) data.get("card");
                for(int i=0;i<myCards.length;i++){
                    System.out.print(myCards[i]+",");
                }
                System.out.println();
                selectedFlags = new byte[myCards.length];
                selectedCount = 0;
                sortCards(myCards);
                for (int i = 0; i < 3; i++) {
                    handCache.remove("player" + i);
                }

                seatCardCounts[2] = seatCardCounts[1] = seatCardCounts[0] = 17;
                cardCursor = 0;
                roundOver = false;
                tipSent = false;
                tipPending = false;

                // A "relog" of 1 restores a round after reconnecting, once per round: leader and
                // its cards, a time "end" request, then the play phase when "bossloc" is present
                // or bidding at "nextloc". The hand is snapshotted for later "npc" messages.
                if (((Integer) data.get("relog")).intValue() == 1 && !syncing) {
                    if (data.get("maxloc") != null) {
                        maxLoc = (Integer) data.get("maxloc");
                    }
                    if (data.get("mcard") != null) {
                        handCache.put("player" + maxLoc, (byte[]) data.get("mcard"));
                    }
                    Hashtable cmd = new Hashtable();
                    cmd.put("cmd", "card");
                    putCommand(cmd, "subcmd", 4, "time");
                    putCommand(cmd, "time", 4, "end");
                    hall.sendRequest(cmd);
                    cmd = null;

                    if (data.get("bossloc") != null) {
                        bossSeat = (Integer) data.get("bossloc");
                        state = 2;
                    } else if (data.get("nextloc") != null) {
                        currentSeat = (Integer) data.get("nextloc");
                        state = 1;
                    }
                    lastSnapshot = new byte[myCards.length];
                    System.arraycopy(myCards, 0, lastSnapshot, 0, myCards.length);
                    syncing = true;
                    client.setScreenId((byte) 101);
                }
            } else if ("anteok".equals(data.get("subcmd")) || "ante".equals(data.get("subcmd"))) {
            } else if ("acp".equals(data.get("subcmd"))) {
                // "acp" reports a bid: new point, next seat and a fresh 30 s clock, with our timer
                // started on our turn. The first such message of a round shows the bidding screen
                // and plays sound 0.
                thisLoc = ((Integer) data.get("thisloc")).intValue();
                pointLevel = ((Integer) data.get("point")).intValue();
                currentSeat = ((Integer) data.get("nextloc")).intValue();
                countdown = 30;
                lastTickTime = System.currentTimeMillis();
                if (currentSeat == mySeat) {
                    startTurnTimer();
                }
                tipSent = false;
                if (!syncing) {
                    state = 1;
                    syncing = true;
                    client.setScreenId((byte) 101);
                    playSound(0);
                }

            } else if ("aover".equals(data.get("subcmd"))) {
                // "aover" ends bidding: point, next seat, landlord and bottom cards arrive, and
                // the landlord leads.
                thisLoc = ((Integer) data.get("thisloc")).intValue();
                pointLevel = ((Integer) data.get("point")).intValue();
                currentSeat = ((Integer) data.get("nextloc")).intValue();
                bossSeat = ((Integer) data.get("bossloc")).intValue();
                lastCards = (byte[]) data.get("lastcard");
                maxLoc = bossSeat;
                System.out.println("=============================");
                for(int i=0;i<lastCards.length;i++)System.out.print(lastCards[i]+",");
                System.out.println("=============================");
                // Seated players get a 40 s first clock, a fresh selection, the landlord's count
                // set to 20, our timer if we lead, an armed trustee move and a new snapshot.
                // Spectators only reset counts to 17 each and 20 for the landlord.
                if (mySeat >= 0) {
                    countdown = 40;
                    byte[] newCards;
                    if (bossSeat == mySeat) {
                        // the landlord takes the three bottom cards
                        newCards = new byte[20];
                        // The landlord's 17 cards are copied and the bottom cards fill places 17
                        // to 19, so myCards must hold 17 cards here; the hand is then resorted.
                        for (int i = 0; i < myCards.length; i++) {
                            newCards[i] = myCards[i];
                        }
                        newCards[17] = lastCards[0];
                        newCards[18] = lastCards[1];
                        newCards[19] = lastCards[2];
                        myCards = null;
                        myCards = newCards;
                        newCards = null;
                        sortCards(myCards);
                        countdown = 40;
                        playSound(3);
                    }
                    inHandMode = false;
                    selectedFlags = null;
                    selectedFlags = new byte[myCards.length];
                    seatCardCounts[bossSeat] = 20;
                    lastTickTime = System.currentTimeMillis();
                    if (currentSeat == mySeat) {

                        startTurnTimer();
                    }
                    // setAutoPending arms the move only while trustee is on.
                    setAutoPending(true);
                    lastSnapshot = new byte[myCards.length];
                    System.arraycopy(myCards, 0, lastSnapshot, 0, myCards.length);
                } else {
                    seatCardCounts = new byte[3];
                    seatCardCounts[2] = seatCardCounts[1] = seatCardCounts[0] = 17;
                    seatCardCounts[bossSeat] = 20;
                }
                if (!syncing) {
                    syncing = true;
                    client.setScreenId((byte) 101);
                }
                state = 2;
            } else if ("scardok".equals(data.get("subcmd"))) {
                // "scardok" acknowledges our own action: pcount 0 marks our pass and clears the
                // selection, any other value makes us the leader.
                pointLevel = ((Integer) data.get("point")).intValue();
                int outcard = ((Integer) data.get("pcount")).intValue();
                currentSeat = ((Integer) data.get("nextloc")).intValue();
                if (outcard == 0) {
                    passed[mySeat] = true;
                    selectedFlags = null;
                    selectedFlags = new byte[myCards.length];
                    selectedCount = 0;
                } else {
                    maxLoc = mySeat;
                }

                // The seat about to act loses its old display; if the lead has come back to it,
                // every seat's display clears for a new trick.
                passed[currentSeat] = false;
                handCache.remove("player"+currentSeat);
                if (maxLoc == currentSeat) {
                    for (int i = 0; i < passed.length; i++) {
                        passed[i] = false;
                        handCache.remove("player" + i);
                    }
                }

                // The snapshot follows our play, which removeCards has already taken out of
                // myCards.
                lastSnapshot = new byte[myCards.length];
                System.arraycopy(myCards, 0, lastSnapshot, 0, myCards.length);
                countdown = 30;
                lastTickTime = System.currentTimeMillis();

            } else if ("npc".equals(data.get("subcmd"))) {

                // "npc" reports a play (when "outcard" is present) or a pass by thisLoc, with its
                // remaining count. Another seat's action sounds only when the next turn is not
                // ours, and the calling thread then sleeps 100 ms.
                countdown = 30;
                lastTickTime = System.currentTimeMillis();
                pointLevel = ((Integer) data.get("point")).intValue();
                maxLoc = ((Integer) data.get("maxloc")).intValue();
                currentSeat = ((Integer) data.get("nextloc")).intValue();
                thisLoc = ((Integer) data.get("thisloc")).intValue();
                int outcard = ((Integer) data.get("remain")).intValue();
                if (data.get("outcard") != null) {
                    handCache.put("player" + thisLoc, data.get("outcard"));
                    if (thisLoc != mySeat) {
                        if (currentSeat != mySeat) {
                            playSound(1);
                        }
                        try {

                            Thread.currentThread().sleep(100L);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    handCache.remove("player" + thisLoc);
                    passed[thisLoc] = true;
                    if (thisLoc == mySeat) {
                        selectedFlags = null;
                        selectedFlags = new byte[myCards.length];
                        selectedCount = 0;
                    }
                    if (thisLoc != mySeat) {
                        if (currentSeat != mySeat) {
                            playSound(2);
                        }
                        try {

                            Thread.currentThread().sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Same trick clearing as "scardok"; if the trick goes on and reaches us, hints are
                // reloaded against the new cards to beat.
                passed[currentSeat] = false;
                handCache.remove("player" + currentSeat);
                if (maxLoc == currentSeat) {
                    for (int i = 0; i < passed.length; i++) {
                        passed[i] = false;
                        handCache.remove("player" + i);
                    }
                } else if (currentSeat == mySeat) {
                    hintLoaded = false;
                }

                // myCards is rebuilt from lastSnapshot; when thisLoc is us, the played cards are
                // filtered out in order. Snapshot {12, 25, 5}, "outcard" {25} and "remain" 2 give
                // {12, 5}. "remain" sizes the result, so it must equal the snapshot size minus the
                // played cards.
                myCards =null;
                myCards=new byte[lastSnapshot.length];
                System.arraycopy(lastSnapshot, 0, myCards, 0, lastSnapshot.length);
                if (thisLoc == mySeat && data.get("outcard") != null) {

                    byte[] outcards = null;
                    outcards = new byte[outcard];
                    byte[] byteArray = (byte[]) data.get("outcard");
                    int count = 0;
                    for (int i = 0; i < myCards.length; i++) {
                        int o = 0;
                        while (o < byteArray.length && myCards[i] != byteArray[o]) o++;
                        if (o == byteArray.length) {
                            outcards[count] = myCards[i];
                            count++;
                        }
                    }
                    myCards = null;
                    myCards = outcards;
                    outcards = null;
                    selectedFlags = null;
                    selectedFlags = new byte[myCards.length];
                    selectedCount = 0;

                }
                seatCardCounts[thisLoc] = (byte) outcard;
                inHandMode = false;
                played = false;
                skipped = false;
            } else if ("psc".equals(data.get("subcmd"))) {

                // "psc" carries the same report as "npc" but is ignored for our own seat. When the
                // turn reaches us it snapshots the hand, clears our display, starts our timer,
                // turns trustee back on after earlier timeouts, arms a move and plays sound 3.
                countdown = 30;
                lastTickTime = System.currentTimeMillis();
                pointLevel = ((Integer) data.get("point")).intValue();
                maxLoc = ((Integer) data.get("maxloc")).intValue();
                currentSeat = ((Integer) data.get("nextloc")).intValue();
                thisLoc = ((Integer) data.get("thisloc")).intValue();
                int outcard = ((Integer) data.get("remain")).intValue();

                if (thisLoc == mySeat) {
                    return;
                }
                if (currentSeat == mySeat) {
                    lastSnapshot = new byte[myCards.length];
                    System.arraycopy(myCards, 0, lastSnapshot, 0, myCards.length);
                }
                if (data.get("outcard") != null) {
                    handCache.put("player" + thisLoc, data.get("outcard"));
                    if (thisLoc != mySeat) {
                        if (currentSeat != mySeat) {
                            playSound(1);
                        }
                        try {

                            Thread.currentThread().sleep(100L);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    handCache.remove("player" + thisLoc);
                    passed[thisLoc] = true;
                    if (thisLoc == mySeat) {
                        selectedFlags = null;
                        selectedFlags = new byte[myCards.length];
                        selectedCount = 0;
                    }
                    if (thisLoc != mySeat) {

                        if (currentSeat != mySeat) {
                            playSound(2);
                        }
                        try {

                            Thread.currentThread().sleep(100L);


                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                passed[currentSeat] = false;
                handCache.remove("player" + currentSeat);
                if (maxLoc == currentSeat) {
                    for (int i = 0; i < passed.length; i++) {
                        passed[i] = false;
                        handCache.remove("player" + i);
                    }
                } else if (currentSeat == mySeat) {
                    hintLoaded = false;
                    passed[mySeat] = false;
                    handCache.remove("player" + mySeat);
                    inHandMode = false;
                }
                seatCardCounts[thisLoc] = (byte) outcard;
                if (currentSeat == mySeat) {
                    startTurnTimer();
                    if(autoCount>0){
                        autoCount=0;
                        setTrustee(true);
                    }
                    setAutoPending(true);
                    playSound(3);

                }
                inHandMode = false;
                played = false;
                skipped = false;
            } else if ("res".equals(data.get("subcmd"))) {
                // "res" ends the round. The landlord gets "point" and each other seat -point / 2,
                // truncated: 6 gives +6 and -3 each, 5 gives +5 and -2 each, -4 gives -4 and +2
                // each. The sign of "point" picks the caption.
                bossSeat = ((Integer) data.get("bossloc")).intValue();
                int score = ((Integer) data.get("point")).intValue();
                scoreDeltas[0] = scoreDeltas[1] = scoreDeltas[2] = -score / 2;
                scoreDeltas[bossSeat] = score;
                for (int i = 0; i < totalScores.length; i++) {
                    totalScores[i] += scoreDeltas[i];
                }
                if (score > 0) {
                    resultText = "地主赢了！";
                } else {
                    resultText = "地主输了！";
                }
                roundOver = true;

                handCache.clear();
                if (mySeat < 0) {
                    handCache = null;
                    handCache = new Hashtable();
                }
                // "recards" plus a seat number holds that seat's remaining cards, sorted into
                // handCache for display; missing entries are skipped.
                for (int i = 0; i < 3; i++) {
                    passed[i] = false;
                    if (data.get("recards" + i) == null) {
                        continue;
                    }

                    byte[] buffer = (byte[]) data.get("recards" + i);
                    sortCards(buffer);
                    handCache.put("player" + i, buffer);
                    System.out.println("========over111111111==============");
                }
                // A spectator's seat-0 hand is drawn with ten-card rows, which read selectedFlags,
                // so the flags are sized to that hand.
                if (mySeat < 0 && handCache.get("player0") != null) {
                    selectedFlags = new byte[((byte[]) handCache.get("player0")).length];
                }
                System.out.println("========over==============");
                if (readyFlags != null) {
                    readyFlags = null;
                }
                readyFlags = new int[3];

                if (resultLines != null) {
                    resultLines = null;
                }
                // Each line reads name, "所得分:" with this round's change, then " 总分:" with the
                // total.
                resultLines = new String[3];
                for (int i = 0; i < resultLines.length; i++) {
                    resultLines[i] = playerNames[i] + "所得分:" + scoreDeltas[i] + " 总分:" + totalScores[i];
                }
                resultScrollX = 167;
                resultTime = System.currentTimeMillis();
                syncing = false;
            } else if ("watch".equals(data.get("subcmd"))) {
                // "watch" joins a round in progress as a spectator: point, landlord, bottom cards
                // and the per-seat counts from "remain", then the play screen.
                pointLevel = ((Integer) data.get("point")).intValue();
                bossSeat = ((Integer) data.get("bossloc")).intValue();
                lastCards = (byte[]) data.get("lastcard");
                seatCardCounts = (byte[]) data.get("remain");
                state = 2;
                syncing = true;
                client.setScreenId((byte) 101);
                System.out.println("watch ok");
            } else if ("qdok".equals(data.get("subcmd"))) {
            } else if ("qdesk".equals(data.get("subcmd"))) {
                // "qdesk" reports a departure. At round end or on the result screen the seat
                // becomes -1, the name is kept for the leave text and leaving is set, moving to
                // the result screen if needed; mid-round the offline dialog appears instead.
                if (roundOver) {
                    int loc = ((Integer) data.get("loc")).intValue();
                    seatPlayers[loc] = -1;
                    playerName = data.get("pname").toString();
                    leaving = true;
                    textX = 176;
                    state = 3;
                } else if (state == 3) {
                    int loc = ((Integer) data.get("loc")).intValue();
                    seatPlayers[loc] = -1;
                    playerName = data.get("pname").toString();
                    leaving = true;
                    textX = 176;
                } else {
                    playerName = data.get("pname").toString();
                    offlinePrompt = true;
                    exitPrompt = false;
                }
            } else if ("offline".equals(data.get("subcmd"))) {
                // "offline" raises the dialog naming the player and closes any exit prompt.
                playerName = data.get("pname").toString();
                offlinePrompt = true;
                exitPrompt = false;
            } else if ("ready".equals(data.get("subcmd"))) {
                // "loc" names the seat; only a spectator keeps the running readyCount.
                readyFlags[((Integer) data.get("loc")).byteValue()] = 1;
                if (mySeat < 0) {
                    readyCount++;
                }
            } else if ("unready".equals(data.get("subcmd"))) {
                readyFlags[((Integer) data.get("loc")).byteValue()] = 0;
                if (mySeat < 0) {
                    readyCount--;
                }
            }

        } else if ("exception".equals(data.get("cmd"))) {
            networkError = true;
        }

    }

    public boolean isWatcher() {
        return mySeat < 0;
    }

    /**
     * Turning trustee on arms one automatic move; turning it off resets the timeout count.
     */
    public void setTrustee(boolean isTrusteeOn) {
        this.trusteeOn = isTrusteeOn;
        if (!this.trusteeOn) {
            autoCount = 0;
        } else {
            setAutoPending(true);
        }

    }

    /**
     * Arms or disarms the automatic move, but only while trustee is on; calls made while it is off
     * are dropped.
     */
    public void setAutoPending(boolean isPending) {
        if (this.trusteeOn == true) {
            autoPending = isPending;

        }

    }

    public void clearAutoPending() {
        autoPending = false;
    }

    /**
     * The automatic move, called from paint each frame while trustee is on. Bidding: on our turn
     * it declines, and the local turn advance stops a repeat. Play: following, it plays the last
     * hint when the landlord leads or we are the landlord, else it passes; leading, it plays the
     * last card, the lowest after sortCards; autoPending is then cleared. On the result screen
     * trustee turns off.
     */
    public void runTrustee() {
        switch (state) {
            case 1:
                if (!autoPending) {
                    break;
                }
                if (roundOver) {
                    break;
                }
                if (offlinePrompt) {
                    break;
                }
                if (currentSeat != mySeat) {
                    break;
                }

                tipPending = true;
                // As for a bid by key, the turn moves on locally, so the bid goes once.
                currentSeat++;
                if (currentSeat >= 3) {
                    currentSeat = 0;
                }
                sendScore();
                break;
            case 2:

                if (!autoPending) {
                    break;
                }
                if (currentSeat != mySeat) {
                    break;
                }
                if (maxLoc != currentSeat) {
                    if (offlinePrompt) {
                        break;

                    }
                    if (roundOver) {
                        break;
                    }
                    // selectHint with index 0 selects the last suggestion; if there are none it
                    // passes for us, and the play key then finds the turn gone and does nothing.
                    if (maxLoc == bossSeat) {
                        selectHint((byte) 0);
                        onPlayKey(51);
                    } else if (mySeat == bossSeat) {
                        selectHint((byte) 0);
                        onPlayKey(51);
                    } else {
                        skipTurn();
                        sendPass();
                        skipped = true;
                    }
                } else {
                    // leading: play the last card of the hand
                    selectedCount = 1;
                    selectedFlags = new byte[myCards.length];
                    selectedFlags[selectedFlags.length - 1] = 1;
                    playCards();
                }
                autoPending = false;
                break;
            case 3:
                setTrustee(false);
                setAutoPending(false);
                break;
            default:
                break;
        }
    }
}
