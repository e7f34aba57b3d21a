/*
 * Runs one three-seat card-game table on a 128 by 128 canvas, moving through a bidding state, a
 * playing state and a score screen. Server messages enter through handleMessage, which rewrites
 * the turn, stake, landlord, own hand and per-seat table cards. Keys enter through onKey, which
 * routes them to a per-state handler that edits the selection and sends requests through the
 * hall's sendRequest. paint draws from that shared state and also drives time: the turn countdown,
 * held-key repeat through dispatchKey, the chat tickers and, in autoplay, autoAct. enterTable must
 * run first, because it stores the seat names, avatars and scores and builds the per-round arrays
 * through resetRound.
 */
package unnamed;

import com.selbevex.kjava.netplatform.hall.MoMoHall;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Keeps all per-table state in instance fields; only the layout tables and constants are static.
 * Seat numbers 0 to 2 come from the server, while screen slots 0, 1 and 2 mean own seat, next seat
 * and previous seat, and the offset arithmetic in the draw methods converts between the two.
 */
public class DdzGameScreen {
    
    /**
     * paint, onKey and dispatchKey switch on these three values; exitGame sets state to -1 so that
     * none of them matches.
     */
    private static final int STATE_WAITING = 1; // 叫分阶段
    private static final int STATE_PLAYING = 2; // 出牌阶段
    private static final int STATE_RESULT = 3; // 结算界面
    
    /**
     * Raw key codes for the direction, fire and soft keys. The handlers match each direction or
     * fire code together with a Canvas number key (right with 6, left with 4, down with 8, up with
     * 2, fire with 5), so both kinds of keypad drive the same action.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int KEY_SOFT1 = -6;
    private static final int KEY_SOFT2 = -7;
    
    /**
     * Seconds on the turn clock. Ordinary turns restart at 30, and the aover message sets 40 for
     * seated players, so the first play after bidding starts from 40. drawCountdown subtracts
     * whole elapsed seconds and clamps the value at 0.
     */
    private static final int DOUDIZHU_COUNTDOWN_VALUE = 30;
    private static final int DOUDIZHU_COUNTDOWN_OVER_VALUE = 40;
    
    /**
     * Modes for showHint. HINT_NEXT moves hintIndex forward after selecting; every other mode,
     * HINT_NO_DEFAULT included, moves it backward. HINT_NO_DEFAULT only moves the index and marks
     * no cards.
     */
    private static final byte HINT_PREV = 0;
    private static final byte HINT_NEXT = 1;
    private static final byte HINT_NO_DEFAULT = 2; // 只切换提示，不选中牌
    
    // 图片切片表 [x, y, 源x, 源y, 宽度, 高度]
    private static final int[][] spriteRects = new int[][] {
            { 52, 39, 82, 25, 24, 20 }, { 0, 0, 0, 12, 11, 13 }, { 0, 0, 0, 61, 24, 14 },
            { 0, 0, 24, 61, 24, 14 }, { 0, 0, 48, 61, 24, 14 }, { 0, 0, 72, 61, 24, 14 }, { 0, 0, 38, 75, 26, 16 },
            { 0, 0, 39, 25, 13, 17 }, { 0, 0, 52, 31, 11, 9 }, { 0, 0, 0, 42, 5, 5 }, { 51, 7, 39, 25, 13, 17 },
            { 0, 0, 63, 31, 19, 15 }, { 0, 0, 0, 42, 5, 5 }, { 4, 61, 0, 0, 119, 15 }, { 45, 61, 34, 47, 34, 14 },
            { 83, 61, 68, 47, 34, 14 }, { 0, 0, 0, 75, 36, 16 }, { 0, 0, 100, 61, 10, 14 }, { 0, 0, 64, 75, 27, 14 },
            { 1, 112, 0, 0, 29, 15 }, { 42, 112, 31, 0, 79, 16 }, { 0, 0, 0, 0, 0, 0 }, { 0, 114, 0, 0, 52, 13 },
            { 0, 114, 104, 0, 52, 13 }, { 0, 114, 156, 0, 52, 13 }, { 76, 114, 52, 0, 52, 13 }, { 5, 3, 0, 0, 21, 11 },
            { 26, 3, 22, 0, 9, 18 }, { 5, 21, 0, 12, 22, 24 }, { 27, 28, 22, 19, 8, 23 }, { 5, 51, 0, 12, 22, 24 },
            { 27, 58, 22, 19, 8, 23 }, { 5, 81, 0, 12, 22, 24 }, { 27, 88, 22, 19, 8, 23 }, { 115, 3, 31, 24, 30, 35 },
            { 115, 33, 31, 24, 30, 35 }, { 115, 63, 31, 24, 30, 35 }, { 115, 93, 31, 24, 30, 35 }, { 0, 0, 0, 0, 0, 0 },
            { 150, 55, 14, 64, 10, 15 }, { 150, 70, 24, 69, 10, 10 }, { 150, 102, 14, 64, 10, 15 },
            { 150, 117, 24, 69, 10, 10 }, { 150, 147, 14, 64, 10, 15 }, { 150, 162, 24, 69, 10, 10 }, { 0, 0, 0, 0, 10, 10 },
            { 118, 0, 20, 0, 10, 10 }, { 0, 103, 0, 20, 10, 10 }, { 118, 103, 20, 20, 10, 10 }, { 0, 0, 10, 0, 10, 10 },
            { 0, 0, 0, 10, 10, 10 }, { 118, 0, 20, 10, 10, 10 }, { 0, 103, 10, 20, 10, 10 }, { 0, 41, 30, 0, 5, 29 },
            { 123, 41, 35, 0, 5, 29 }, { 13, 109, 10, 13, 9, 3 }, { 101, 109, 10, 13, 9, 3 }, { 98, 112, 0, 15, 29, 15 },
    };
    
    // 牌桌背景 [x, y, 宽度, 高度, 颜色, 模式]
    private static final int[][] tableRects = new int[][] {
            { 0, 0, 128, 128, 29238, 0 },
            { 1, 113, 126, 15, 4178431, 0 },
            { 0, 113, 1, 15, 12511227, 2 },
            { 1, 113, 128, 1, 4178431, 2 },
            { 0, 128, 128, 1, 12511227, 2 },
            { 128, 113, 1, 15, 1149902, 2 },
    };
    
    /**
     * Rows in the same [x, y, width, height, colour, mode] shape as tableRects, drawn by
     * drawBorderByMode on the score screen. They form four groups of 1-pixel lines around a
     * 12-pixel band, repeating every 30 pixels from y 3.
     */
    private static final int[][] seatRects = new int[][] {
            { 31, 3, 86, 1, 0, 2 }, { 31, 4, 86, 1, 13041437, 2 }, { 31, 5, 86, 1, 0, 2 },
            { 31, 6, 86, 12, 16763828, 0 }, { 31, 18, 86, 1, 0, 2 }, { 31, 19, 86, 1, 13041437, 2 }, { 31, 20, 86, 1, 0, 2 },
            { 31, 33, 86, 1, 0, 2 }, { 31, 34, 86, 1, 13041437, 2 }, { 31, 35, 86, 1, 0, 2 }, { 31, 36, 86, 12, 16763828, 0 },
            { 31, 48, 86, 1, 0, 2 }, { 31, 49, 86, 1, 13041437, 2 }, { 31, 50, 86, 1, 0, 2 }, { 31, 63, 86, 1, 0, 2 },
            { 31, 64, 86, 1, 13041437, 2 }, { 31, 65, 86, 1, 0, 2 }, { 31, 66, 86, 12, 16763828, 0 }, { 31, 78, 86, 1, 0, 2 },
            { 31, 79, 86, 1, 13041437, 2 }, { 31, 80, 86, 1, 0, 2 }, { 31, 93, 86, 1, 0, 2 }, { 31, 94, 86, 1, 13041437, 2 },
            { 31, 95, 86, 1, 0, 2 }, { 31, 96, 86, 12, 16763828, 0 }, { 31, 108, 86, 1, 0, 2 }, { 31, 109, 86, 1, 13041437, 2 },
            { 31, 110, 86, 1, 0, 2 },
    };
    
    // 叫分按钮位置
    private static final int[][] handPositions0 = new int[][] {
            { 11, 61 }, { 38, 61 }, { 65, 61 }, { 92, 61 },
    };
    
    /**
     * Bid button positions when currentPoint is 1: three buttons 27 pixels apart. drawCenterCards
     * and moveCursor both rely on the button count being 4 - currentPoint, so handPositions0, 1
     * and 2 hold 4, 3 and 2 entries.
     */
    private static final int[][] handPositions1 = new int[][] {
            { 25, 61 }, { 52, 61 }, { 79, 61 },
    };
    
    /**
     * Two buttons for currentPoint 2, the highest bid at which buttons are still drawn.
     */
    private static final int[][] handPositions2 = new int[][] {
            { 39, 61 }, { 66, 61 },
    };
    
    // 自己、下家、上家的头像位置
    private static final int[][] avatarPositions = new int[][] {
            { 6, 90 },
            { 82, 9 },
            { 28, 9 },
    };
    
    // 剩余牌数显示位置
    private static final int[][] playerInfoPositions = new int[][] {
            { 36, 88 },
            { 103, 5 },
            { 6, 5 },
    };
    
    // 已出牌的显示位置
    private static final int[][] lastCardsY = new int[][] {
            { 36, 60 },
            { 80, 25 },
            { 5, 25 },
    };
    
    // "不出"标志位置
    private static final int[][] tipPositions = new int[][] {
            { 52, 61 },
            { 82, 29 },
            { 14, 29 },
    };
    
    /**
     * Countdown badge positions by screen slot (own, next, previous), in the same slot order as
     * avatarPositions. drawCountdown picks the slot from the seat whose turn it is.
     */
    private static final int[][] countdownPositions = new int[][] {
            { 6, 80 },
            { 82, 9 },
            { 28, 9 },
    };
    
    /**
     * Name positions by screen slot. Slot 0 sits in the bottom strip at y 114, the same row the
     * chat ticker in drawMessages uses, and drawSeatNames hides the own name while a message or
     * warning scrolls there.
     */
    private static final int[][] namePositions = new int[][] {
            { 33, 114 },
            { 76, 25 },
            { 5, 25 },
    };
    
    /**
     * Card art regions as [dx, dy, srcX, srcY, width, height]. Rows 0 to 2 are whole 13 by 17
     * faces. Row 3 is the suit icon strip, 7 pixels per suit. Rows 4 and 5 are 7-pixel rank glyph
     * strips at sheet rows 0 and 6. drawCards adds the suit slot or the rank, times the width, to
     * srcX.
     */
    private static final int[][] cardFaceRects = new int[][] {
            // index 0: 牌面
            { 0, 0, 0, 25, 13, 17 },
            // index 1: 大王
            { 0, 0, 13, 25, 13, 17 },
            // index 2: 小王
            { 0, 0, 26, 25, 13, 17 },
            // index 3: 花色
            { 2, 9, 52, 25, 7, 6 },
            // index 4/5: 点数
            { 2, 2, 0, 0, 7, 6 },
            { 2, 2, 0, 6, 7, 6 },
    };
    
    /**
     * Score-screen background rows in drawBorderByMode's [x, y, width, height, colour, mode] form.
     * They are drawn in order, so the later border lines sit over the full-screen fill of the
     * first row.
     */
    private static final int[][] resultRects = new int[][] {
            { 0, 0, 128, 128, 0, 0 }, { 0, 0, 128, 112, 9951227, 0 }, { 0, 0, 128, 1, 12511227, 2 },
            { 0, 0, 0, 112, 12511227, 2 }, { 128, 0, 1, 112, 4178431, 2 }, { 1, 112, 127, 1, 4178431, 2 },
            { 0, 114, 128, 14, 9951227, 0 }, { 0, 114, 128, 1, 4178431, 2 }, { 0, 14, 0, 14, 4178431, 2 },
            { 128, 114, 1, 14, 1149902, 2 }, { 1, 128, 127, 1, 1149902, 2 },
    };
    
    /**
     * Server link. Every request goes out through sendRequest and chat goes out through
     * sendChannelMessage. exitGame hands control back with enterGameTable.
     */
    private MoMoHall hall;
    /**
     * Canvas that shows this screen. It supplies the screen id switch, the help dialog, the
     * auto-match setting and the hall images used for the autoplay badge.
     */
    private DoudizhuCanvas game;
    /**
     * Created once by resetRound and kept across rounds. It classifies a card set (getType),
     * compares a play against the lead (beats), lists candidate follows (suggestMoves) and
     * supplies the cards that discardCards records as the own table play.
     */
    private CardHandRules cardRules;
    
    /**
     * One of the three STATE_ values, or -1 after exitGame. It stays 0 until a server message or a
     * spectator entry sets it, and for any value outside 1 to 3 paint draws only the shared
     * overlays.
     */
    private int state;
    /**
     * Last key passed to onKey. paint replays it through dispatchKey on every frame so a held
     * direction key repeats, until clearHint(int) sets it back to 0.
     */
    private int lastKey;
    /**
     * Game variant id from enterTable, passed unchanged into every CardHandRules call.
     */
    private int serviceId;
    /**
     * Player names by seat number; they are also used as the chat speaker name and as the own name
     * when leaving.
     */
    private String[] seatNames;
    /**
     * Head image index per seat; qdesk sets the entry of a player who left to -1, and the score
     * screen checks for that value.
     */
    private int[] seatAvatars;
    /**
     * Running totals per seat. res adds each round score into this array in place, so the array
     * handed to enterTable changes as well.
     */
    private int[] totalScores;
    /**
     * Table number, sent as a Short in seat/watcel requests.
     */
    private int tableNo;
    /**
     * Own seat number 0 to 2, or a negative value for a spectator; most key and draw paths check
     * the sign first.
     */
    private int mySeat;
    /**
     * 0 lets playSound start players and any positive value mutes them. The # key flips it between
     * 0 and 1 and stores it with RecordStoreUtil.writeInt(2, ...).
     */
    private int soundOn;
    private String extraInfo;
    
    /**
     * Current bid and stake. Bidding raises it to 1, 2 or 3, playSelected doubles it for card
     * types 7 and 11, and server messages overwrite it. The forced-quit prompt shows four times
     * this value, so a stake of 6 shows 24.
     */
    private int currentPoint;
    /**
     * Seat whose turn it is. The own bids, plays and passes advance it locally at once, so a
     * second key press fails the mySeat == currentSeat checks. The next acp, npc, psc or scardok
     * message replaces it with the server's nextloc.
     */
    private int currentSeat;
    /**
     * Seat that made the move in the latest acp, aover, npc or psc message.
     */
    private int thisLoc;
    /**
     * Seat whose play currently leads the trick. When it equals currentSeat, the seat to move
     * leads freely: playSelected needs only a legal type, showHint offers nothing and the pass key
     * is refused for the own seat.
     */
    private int maxLoc;
    /**
     * Landlord seat, set by aover, by a reconnect deal, by watch or by res. During play it is
     * drawn with iconImages[3] instead of its head image, and seatCardCounts gives it 20 cards.
     */
    private int bossSeat;
    /**
     * Seconds left on the turn clock. drawCountdown counts it down, and it is reset whenever a
     * move is made or announced.
     */
    private int countdown;
    /**
     * Number of entries set to 1 in selectedFlags. playSelected sizes selectedCards from it, so
     * every path that clears the flags also sets it to zero.
     */
    private int selectedCount;
    /**
     * Position in hintList of the next suggestion that showHint will select.
     */
    private int hintIndex;
    /**
     * x of the first chat message in the bottom ticker. It starts at 226, past the right edge of
     * the 128-pixel screen, and drops by 8 on each paint.
     */
    private int scrollX;
    /**
     * Highlighted entry, 0 or 1, of the in-table menu; the soft1 and fire keys pass it to
     * onMenuSelect.
     */
    private int menuCursor;
    
    /**
     * Filled by aover or watch. It is shown as three card backs while bidding and face up to
     * seated players during play.
     */
    private byte[] lastCards; // 底牌
    /**
     * Own cards, sorted largest first by sortCards. It grows from 17 to 20 cards for the landlord
     * in aover and shrinks in discardCards and npc.
     */
    private byte[] handCards;
    /**
     * Must match handCards in length, so every method that replaces handCards reallocates it.
     * drawCards reads it by position in mode 10.
     */
    private byte[] selectedFlags; // 手牌的选中标记
    private byte[] trickCards;
    /**
     * Cards left per seat, shown as two-digit counters by drawSeatBars. deal sets each to 17,
     * aover sets the landlord to 20, and npc and psc update the mover from the server's remain
     * value.
     */
    private byte[] seatCardCounts;
    /**
     * Cards picked for the current play, copied from handCards in hand order and sorted before
     * they are checked and sent.
     */
    private byte[] selectedCards;
    /**
     * Score change per seat from the last res message.
     */
    private int[] roundScores;
    /**
     * Ready mark per seat, 1 meaning ready. Each res message allocates it fresh, and the score
     * screen reads it.
     */
    private int[] readyFlags;
    
    private boolean pendingZeroAnte;
    /**
     * Set just before sendAnte so that the bid sent is 0 (a pass) instead of currentPoint;
     * sendAnte clears it.
     */
    private boolean zeroAnte;
    private boolean cardsSent;
    private boolean needScard;
    /**
     * True while the end-of-hand banner shows in STATE_PLAYING. paint moves to STATE_RESULT five
     * seconds after res, and any key moves there sooner.
     */
    private boolean showingResult;
    /**
     * Shows the rule-violation banner; the next non-zero key clears it.
     */
    private boolean invalidCards;
    /**
     * When true, left and right move suitCursor instead of cardCursor and the hand cursor is
     * hidden; every turn message sets it back to false.
     */
    private boolean cardMode;
    /**
     * Whether hintList holds suggestions for the current turn. npc and psc clear it when the turn
     * passes to this seat, so showHint asks cardRules again.
     */
    private boolean hintsLoaded;
    /**
     * While true, a countdown that reaches zero sends no timeout, and the play and select keys are
     * refused. startTimer clears it and a timeout sets it again.
     */
    private boolean timerPaused;
    /**
     * Set by qdesk once the hand is over; soft1 on the score screen then leaves the table instead
     * of readying.
     */
    private boolean playerLeft;
    private boolean menuOpen;
    /**
     * Shows the leave-table confirmation. soft1 confirms, soft2 cancels, and the cursor keys do
     * nothing while it is open.
     */
    private boolean quitDialog;
    /**
     * Set by offline, or by qdesk during a hand. It shows which player left, and soft1 or fire
     * then leave the table.
     */
    private boolean offlineFlag;
    private boolean exiting;
    /**
     * drawPlayerCards reads it to show the pass marker in place of cards.
     */
    private boolean[] seatDone; // 各家本轮是否"不出"
    
    /**
     * Cards that each seat last put on the table, under the keys player0 to player2; the entry for
     * maxLoc is the play to beat. After res it holds each seat's remaining cards.
     */
    private Hashtable playerCards;
    /**
     * Suggested follows from cardRules.suggestMoves. Each entry is a byte array of positions in
     * handCards, not card values, because showHint uses the entries as indices into selectedFlags.
     */
    private Vector hintList;
    /**
     * Four MIDI players loaded by initSounds. Index 0 plays on the first acp of a hand, 1 on a
     * play, 2 on a pass, and 3 for the landlord's extra cards and when this seat's turn comes.
     */
    private Player[] sounds;
    /**
     * Index of the player last started, or -1. playSound stops it before starting a different one,
     * and releaseSounds stops it before closing all players.
     */
    private int currentSound = 0;
    private int requestedSound = -1;
    
    /**
     * Time of the last whole-second countdown step. Turn messages set it to now, so each new turn
     * starts counting from a fresh second.
     */
    private long lastTimerTick;
    /**
     * Time the res message arrived; paint leaves the banner for the score screen 5000 ms later.
     */
    private long resultStartTime;
    private String resultText;
    /**
     * Which score line the ticker shows; up and down on the score screen cycle it.
     */
    private int resultIndex;
    private boolean active;
    /**
     * One text line per seat, built by res from the name, round score and total.
     */
    private String[] resultLines;
    /**
     * x of the score-line ticker. It moves 4 pixels left on each paint and restarts at 167.
     */
    private int resultScroll;
    /**
     * Ready messages counted while spectating. At 3, the spectator's soft1 clears the table and
     * returns to the play view.
     */
    private int readyCount;
    /**
     * Selected bid button; moveCursor cycles it over 4 - currentPoint buttons.
     */
    private int handCursor;
    /**
     * Index into handCards under the cursor arrow. A hand of more than 10 cards shows two rows of
     * 10, so index 13 is row two, column 3; down adds 10 and up subtracts 10.
     */
    private int cardCursor;
    /**
     * Cursor over three choices, used only in cardMode.
     */
    private int suitCursor;
    
    /**
     * Name used by the player-left messages and passed to hall.enterGameTable. The quit paths set
     * it to the own seat name, and qdesk and offline set it to the player who left.
     */
    private String playerName = "";
    /**
     * Set by an exception message. paint overlays a connection notice, and the soft1, fire or 5
     * keys report it to the hall.
     */
    private boolean networkBroken;
    /**
     * Marks that this hand has already switched the canvas to screen 101. acp, aover, watch and a
     * reconnect deal check or set it, and res clears it for the next hand.
     */
    private boolean needInit;
    /**
     * Negated on every countdown draw.
     */
    private int blinkDir = 1;
    /**
     * x of the player-left line on the score screen. qdesk starts it at 176, and paint moves it 4
     * pixels left on each frame.
     */
    private int nameScrollX;
    private ChatHallUi spriteDrawer;
    /**
     * Shared scroll offset for other seats' names that are wider than 56 pixels. It drops by 3 on
     * each paint from 50 and wraps back once it falls below -96.
     */
    private int textScroll;
    
    /**
     * Gate for key repeat. onKey sets it and stamps ChatHallUi.startTime; dispatchKey lets
     * movement run while it is set and clears it again within the first 500 ms after that stamp.
     */
    private boolean keyBusy = false;
    /**
     * Set once sendOutCards has sent a play.
     */
    private boolean cardsOutSent = false;
    /**
     * Autoplay mode. While it is set, paint calls autoAct on every frame and playSound stays
     * silent; soft1 turns it off.
     */
    private boolean autoPlay = false;
    private byte timeoutCount = 0; // 超时次数，托管后清零
    /**
     * Asks autoAct for one action. It is stored only while autoPlay is on, and autoAct clears it
     * after a play or pass.
     */
    private boolean hintPending = false;
    /**
     * Shows the idle warning from DoudizhuCanvas.tipMessages[5] in the bottom strip once idleTicks
     * passes 1800.
     */
    private boolean timeoutWarn = false;
    /**
     * x of the idle warning text; it restarts at 226.
     */
    private int warnScrollX = 0;
    /**
     * Number of paints since the last chat message finished; 0 stops the count. Counting starts at
     * 1 in enterTable when auto-match is on, and again after each message or warning leaves the
     * strip. Without auto-match, drawMessages holds it at 0.
     */
    private int idleTicks = 0;
    /**
     * x offset of the own name when the name is wider than its strip. It drops by 3 on each paint
     * and wraps to 70 once the name is fully off the left.
     */
    private int textScrollX = 120;
    
    // 音效开关提示
    private String soundMsg;
    /**
     * Time the sound toast started, or -1 when none is showing; paint hides the toast after one
     * second.
     */
    private long soundMsgTime = -1;
    
    /**
     * npc rebuilds handCards from this copy. A new copy is taken in a reconnect deal, in aover, in
     * scardok and in psc when the turn comes to this seat.
     */
    private byte[] originalHand; // 出牌前的手牌备份
    
    /**
     * Registers this screen as the canvas overlay at once; the per-table state stays empty until
     * enterTable runs. scrollX starts at 226 so the first chat line enters from past the right
     * edge.
     */
    public DdzGameScreen(MoMoHall hall, DoudizhuCanvas game) {
        this.hall = hall;
        this.game = game;
        scrollX = 226;
        game.setOverlay(this);
    }

    /**
     * Stores the table data from the hall and resets the round. A spectator (negative seat) goes
     * straight to STATE_PLAYING and screen 101. A seated player keeps state unset until an acp,
     * aover or reconnect deal message chooses it. Returns 0 in every case.
     */
    public int enterTable(int svcId, String[] seatNames, int[] seatAvatars, int[] totalScores, int tableNo,
            int mySeatNo, int soundOn, String extraInfo) {
        this.serviceId = svcId;
        this.seatNames = seatNames;
        this.seatAvatars = seatAvatars;
        this.totalScores = totalScores;
        this.tableNo = tableNo;
        this.mySeat = mySeatNo;
        this.soundOn = soundOn;
        this.extraInfo = extraInfo;
        System.out.println("svcId =" + svcId);
        System.out.println("mySeatNo =" + mySeatNo);
        System.out.println("myTableNo =" + tableNo);
        if (this.mySeat < 0) {
            for (int i = 0; i < seatNames.length; i++) {
                System.out.println(seatNames[i]);
            }
            state = STATE_PLAYING;
            game.setScreenId((byte) 101);
        }
        needInit = false;
        spriteDrawer = new ChatHallUi();
        // With auto-match on, the idle counter starts here, so the idle warning can appear after
        // 1800 paints.
        if (game.isAutoMatchEnabled())
            idleTicks = 1;
        
        // Leaves the seat names, avatars and scores as stored above and rebuilds the per-hand
        // arrays, sound players and flags.
        resetRound();
        
        System.out.println("OK");
        return 0;
    }
    
    /**
     * Starts a table visit from a clean slate: new sound players, an empty chat history, fresh
     * card and seat arrays, no dialogs and a paused 30-second clock. An existing cardRules is
     * kept.
     */
    private void resetRound() {
        initSounds();

        if (ChatHallUi.talkHistory != null)
            ChatHallUi.talkHistory.removeAllElements();
        
        if (cardRules == null)
            cardRules = new CardHandRules();

        if (playerCards != null)
            playerCards = null;
        playerCards = new Hashtable();
        
        if (hintList != null)
            hintList = null;
        hintList = new Vector();
       
        if (seatDone != null)
            seatDone = null;
        seatDone = new boolean[3];
        
        lastCards = null;
        handCards = null;
        selectedFlags = null;
        trickCards = null;
        
        if (seatCardCounts != null)
            seatCardCounts = null;
        seatCardCounts = new byte[3];
        
        if (roundScores != null)
            roundScores = null;
        roundScores = new int[3];
        
        showingResult = false;
        invalidCards = false;
        
        handCursor = 0;
        cardCursor = 0;
        suitCursor = 0;
        currentPoint = 0;
        selectedCount = 0;
        hintsLoaded = false;
        handCursor = 0;
        cardMode = false;
        active = true;
        playerLeft = false;
        menuOpen = false;
        offlineFlag = false;
        quitDialog = false;
        networkBroken = false;
        exiting = false;
        
        // The clock starts paused. startTimer unpauses it when the server gives this seat a turn,
        // so no timeout can be sent before then.
        countdown = DOUDIZHU_COUNTDOWN_VALUE;
        timerPaused = true;
        needInit = false;
        timeoutCount = 0;
    }
    
    /**
     * Leaves the table. The hall's enterGameTable receives playerName, which is the name of whoever
     * left, set by the quit paths or by qdesk.
     */
    public void exitGame() {
        System.out.println("exitDDZ");
        // With active false, onKey drops later keys; with state -1, paint and dispatchKey skip
        // every state branch.
        active = false;
        state = -1;
        timeoutCount = 0;
        // The sound players are released before control returns to the hall.
        releaseSounds();
        System.gc();
        hall.enterGameTable(playerName);
    }
    
    /**
     * Loads the four MIDI resources and realizes each player. One try block wraps the whole loop,
     * so any error ends the loading and is only logged. currentSound and requestedSound start at
     * -1, so playSound treats any index as new.
     */
    private void initSounds() {
        try {
            currentSound = -1;
            requestedSound = -1;
            sounds = new Player[4];
            String[] srcs = new String[] {
                    "/beggin.mid",
                    "/out.mid",
                    "/pass.mid",
                    "/tishi.mid",
            };
            
            for (int i = 0; i < 4; i++) {
                InputStream is = getClass().getResourceAsStream(srcs[i]);
                sounds[i] = Manager.createPlayer(is, "audio/midi");
                sounds[i].realize();
            }
        } catch (Exception e) {
            System.out.println("initSound error e=" + e.toString());
        }
    }
    
    /**
     * Stops the player last started and closes every player before the array is dropped.
     */
    private void releaseSounds() {
        try {
            // The current player is stopped and deallocated first. Then every non-null player is
            // closed and the array is dropped, so playSound needs initSounds to run again before
            // it can play.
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
     * Stops any other player first and then returns if muted, so muting still silences a sound
     * that is already playing. A new index is realized, set to play once and prefetched; repeating
     * the current index skips that and restarts the same player. For example, currentSound 1 and
     * index 2 stops player 1, prepares player 2, starts it and sets currentSound to 2. In autoplay
     * nothing happens.
     */
    private synchronized void playSound(int index) {
        if (autoPlay)
            return;
        try {
            if (currentSound != -1 && currentSound != index) {
                sounds[currentSound].stop();
                sounds[currentSound].deallocate();
            }
            if (soundOn > 0) return;
            if (currentSound != index) {
                sounds[index].realize();
                sounds[index].setLoopCount(1);
                sounds[index].prefetch();
                requestedSound = index;
            }

            sounds[requestedSound].start();
            currentSound = requestedSound;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * 绘制主界面
     */
    public void paint(Graphics g) {
        g.setFont(ChatHallUi.smallFont);
        // Each playing state first replays lastKey through dispatchKey, so a held direction key
        // repeats at the paint rate. It then draws the table before the dialogs and messages, so
        // those sit on top.
        switch (state) {
        case STATE_WAITING:
            dispatchKey(lastKey);
            drawBackground(g);
            drawSeatNames(g);
            drawCenterCards(g);
            // While bidding, the clock is hidden once the bid reaches 2.
            if (currentPoint < 2) {
                drawCountdown(g);
            }
            drawMenu(g);
            
            if (quitDialog) {
                if (mySeat < 0) {
                    ChatHallUi.drawChoiceMenu(g, 8, 40, 1, new String[] {
                            "是否退出观战?",
                    });
                } else
                    ChatHallUi.drawChoiceMenu(g, 8, 40, 1, new String[] {
                            "是否退出游戏?",
                    });
            }
            
            if (offlineFlag) {
                ChatHallUi.drawChoiceMenu(g, 8, 40, 2,
                        new String[] {
                            "玩家" + playerName,
                            "离开游戏",
                        });
            }
            
            drawMessages(g);
            break;
            
        case STATE_PLAYING:
            dispatchKey(lastKey);
            drawBackground(g);
            drawSeatNames(g);
            drawPlayerCards(g);
            drawHandSection(g);
            drawCountdown(g);
            drawMenu(g);
            
            if (invalidCards) {
                ChatHallUi.drawCenteredTitle(g, "您出的牌不符合规则！", 0, 40, 128, 18);
            }
            
            // The banner leaves on its own after 5000 ms, and any key leaves sooner through
            // handlePlayKey. Setting resultIndex to 0 restarts the score ticker at the first seat.
            if (showingResult) {
                ChatHallUi.drawCenteredTitle(g, resultText, 0, 94, 128, 20);
                
                if (System.currentTimeMillis() - resultStartTime > 5000) {
                    resultIndex = 0;
                    state = STATE_RESULT;
                }
            }
            
            if (quitDialog) {
                if (mySeat >= 0) {
                    ChatHallUi.drawChoiceMenu(g, 8, 40, 1, new String[] {
                            "您是否要强行退",
                            "出?这会使您损失",
                            currentPoint * 4 + "分",
                    });
                } else
                    ChatHallUi.drawChoiceMenu(g, 8, 40, 1, new String[] {
                            "是否退出观战?",
                    });
            }
            
            if (offlineFlag) {
                ChatHallUi.drawChoiceMenu(g, 8, 40, 2,
                        new String[] {
                            "玩家" + playerName,
                            "离开游戏",
                        });
            }
            drawMessages(g);
            break;
        case STATE_RESULT:
            // The score screen is rebuilt from static rectangles and the sprite table on every
            // frame: the fill and borders, the seat bands, then the 13 frame sprites at
            // spriteRects 26 to 38.
            for (int i = 0; i < resultRects.length; i++) {
                ChatHallUi.drawBorderByMode(g,
                        resultRects[i][0], resultRects[i][1], resultRects[i][2],
                        resultRects[i][3], resultRects[i][4], resultRects[i][5]);
            }
            
            for (int i = 0; i < seatRects.length; i++) {
                ChatHallUi.drawBorderByMode(g,
                        seatRects[i][0], seatRects[i][1], seatRects[i][2],
                        seatRects[i][3], seatRects[i][4], seatRects[i][5]);
            }
            
            for (int i = 0; i < 13; i++) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[0],
                        spriteRects[26 + i][0], spriteRects[26 + i][1], spriteRects[26 + i][2],
                        spriteRects[26 + i][3], spriteRects[26 + i][4], spriteRects[26 + i][5], 0);
            }
            // A seated player sees button sprite 22 or 23, chosen by their own readyFlags entry. A
            // spectator gets a button only once three readies have been counted.
            if (mySeat >= 0) {
                if (readyFlags[mySeat] == 0) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[5],
                            spriteRects[22][0], spriteRects[22][1], spriteRects[22][2],
                            spriteRects[22][3], spriteRects[22][4], spriteRects[22][5], 0);
                } else {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[5],
                            spriteRects[23][0], spriteRects[23][1], spriteRects[23][2],
                            spriteRects[23][3], spriteRects[23][4], spriteRects[23][5], 0);
                }
            } else if (readyCount == 3) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[5],
                        spriteRects[22][0], spriteRects[24][1], spriteRects[24][2],
                        spriteRects[24][3], spriteRects[24][4], spriteRects[24][5], 0);
            }
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[5],
                    spriteRects[25][0], spriteRects[25][1], spriteRects[25][2],
                    spriteRects[25][3], spriteRects[25][4], spriteRects[25][5], 0);
            g.setColor(0x0);
            g.setFont(ChatHallUi.smallFont);
            g.setClip(0, 0, 128, 128);
            g.drawString("本局得分", 35, 7, 0);
            g.drawString("总分", 92, 7, 0);
          
            // Seat i's row is at y 20 + 30 * i, so the rows land at 20, 50 and 80. An avatar of
            // -1, set by qdesk, replaces the row with the player-left line clipped to that row.
            // Otherwise the row shows the avatar, the name centred in an 80-pixel column from x 35
            // (a 40-pixel name starts at x 55), both scores and, for a ready seat, a mark.
            for (int i = 0; i < seatAvatars.length; i++) {
                if (seatAvatars[i] == -1) {
                    // 该座位的玩家已离开
                    g.setClip(35, 20 + i * 30, 128, 16);
                    g.setColor(0x0);
                    g.drawString("玩家" + playerName + "离开了游戏!", nameScrollX, 20 + i * 30, 0);
                } else {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.headImages[seatAvatars[i]],
                            8, 23 + i * 30, 0, 0, 16, 16, 0);
                    
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0x0);
                    g.setClip(0, 0, 128, 128);
                    g.drawString(seatNames[i],
                            35 + (80 - ChatHallUi.smallFont.stringWidth(seatNames[i])) / 2,
                            20 + i * 30, 0);
                    g.drawString("" + roundScores[i], 45, 35 + i * 30, 0);
                    g.drawString("" + totalScores[i], 85, 35 + i * 30, 0);
                    
                    if (readyFlags[i] == 1) {
                        ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                                30, 20 + i * 30, 100, 78, 9, 13, 0);
                    }
                }
            }
            
            // The ticker moves 4 pixels per frame and restarts at 167 once its right edge passes x
            // 34. A 100-pixel line therefore restarts once resultScroll drops below -66.
            resultScroll -= 4;
            if (resultScroll + g.getFont().stringWidth(resultLines[resultIndex]) < 34) {
                resultScroll = 167;
            }
            // The "player left" line moves the same way through its row.
            nameScrollX -= 4;
            if (nameScrollX + g.getFont().stringWidth("玩家" + playerName + "离开了游戏!") < 34) {
                nameScrollX = 167;
            }
            break;
        default:
            break;
        }
        
        // These are drawn after every state, so the connection notice, the sound toast and the
        // autoplay badge sit above any screen.
        if (networkBroken) {
            ChatHallUi.drawChoiceMenu(g, 14, 50, 2, new String[] {
                    "...网络连接中断...",
            });
        }
        
        // 音效开关提示
        if (soundMsgTime > 0) {
            ChatHallUi.drawCenteredTitle(g, soundMsg, 0, 40, 128, 14);
            
            if (System.currentTimeMillis() - soundMsgTime > 1000) {
                soundMsgTime = -1;
            }
        }
        
        // Autoplay acts from paint. autoAct runs once per frame but does something only while
        // hintPending is set, so each pending request produces at most one automatic action.
        if (autoPlay) {
            autoAct();
            ChatHallUi.drawSpriteRegion(g, game.hallImages[3], 2, 80,
                    DoudizhuCanvas.statusRects[2][0],
                    DoudizhuCanvas.statusRects[2][1],
                    DoudizhuCanvas.statusRects[2][2],
                    DoudizhuCanvas.statusRects[2][3],
                    0);
        }
    }
    
    /**
     * Paints the table layer on every frame: the fill rectangles, a tiled 10-pixel border, the
     * bottom-left button, the base-point box and the bottom cards.
     */
    private void drawBackground(Graphics g) {
        // 牌桌背景
        for (int i = 0; i < tableRects.length; i++) {
            ChatHallUi.drawBorderByMode(g,
                    tableRects[i][0], tableRects[i][1], tableRects[i][2],
                    tableRects[i][3], tableRects[i][4], tableRects[i][5]);
        }
        
        // 四周边框
        for (int i = 0; i < 12; i++) {
            // Twelve 10-pixel tiles span 120 pixels along the top (y 0) and bottom (y 103) edges.
            // The left (x 0) and right (x 118) columns use 11 tiles, because the loop skips them
            // when i is 11.
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[1],
                    spriteRects[49][0] + spriteRects[49][4] * i, spriteRects[49][1],
                    spriteRects[49][2], spriteRects[49][3], spriteRects[49][4], spriteRects[49][5], 0);
            
            if (i != 11) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[1],
                        spriteRects[50][0], spriteRects[50][1] + spriteRects[50][5] * i,
                        spriteRects[50][2], spriteRects[50][3], spriteRects[50][4], spriteRects[50][5], 0);
            }
            
            if (i != 11) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[1],
                        spriteRects[51][0], spriteRects[51][1] + spriteRects[51][5] * i,
                        spriteRects[51][2], spriteRects[51][3], spriteRects[51][4], spriteRects[51][5], 0);
            }
            
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[1],
                    spriteRects[52][0] + spriteRects[52][4] * i, spriteRects[52][1],
                    spriteRects[52][2], spriteRects[52][3], spriteRects[52][4], spriteRects[52][5], 0);
        }
        
        // 边框的四角
        for (int i = 0; i < 4; i++) {
            // The corner tiles sit at (0,0), (118,0), (0,103) and (118,103). The second sprite in
            // each pass draws one of the four edge pieces from spriteRects 53 to 56.
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[1],
                    spriteRects[45 + i][0], spriteRects[45 + i][1], spriteRects[45 + i][2],
                    spriteRects[45 + i][3], spriteRects[45 + i][4], spriteRects[45 + i][5], 0);
            
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[1],
                    spriteRects[53 + i][0], spriteRects[53 + i][1], spriteRects[53 + i][2],
                    spriteRects[53 + i][3], spriteRects[53 + i][4], spriteRects[53 + i][5], 0);
        }
        
        // Outside autoplay, the bottom-left button uses its sheet region shifted 30 pixels down
        // while another seat is to move and during the own bid; spectators get a second button
        // drawn the same way. In autoplay, the status image from the hall images takes that corner
        // instead.
        if (!autoPlay) {
            if (currentSeat != mySeat) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[6],
                        spriteRects[19][0], spriteRects[19][1], spriteRects[19][2],
                        spriteRects[19][3] + 30, spriteRects[19][4], spriteRects[19][5], 0);
                if (mySeat < 0) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[6],
                            spriteRects[57][0], spriteRects[57][1], spriteRects[57][2],
                            spriteRects[57][3] + 30, spriteRects[57][4], spriteRects[57][5], 0);
                }
            } else if (state == STATE_WAITING) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[6],
                        spriteRects[19][0], spriteRects[19][1], spriteRects[19][2],
                        spriteRects[19][3] + 30, spriteRects[19][4], spriteRects[19][5], 0);
            }
        } else {
            ChatHallUi.drawSpriteRegion(g, game.hallImages[3], 1, 114,
                    DoudizhuCanvas.statusRects[3][0],
                    DoudizhuCanvas.statusRects[3][1],
                    DoudizhuCanvas.statusRects[3][2],
                    DoudizhuCanvas.statusRects[3][3],
                    0);
        }
        
        // 底分框
        ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                spriteRects[0][0], spriteRects[0][1], spriteRects[0][2],
                spriteRects[0][3], spriteRects[0][4], spriteRects[0][5], 0);
        
        // 底分数字
        if (currentPoint >= 10) {
            // Base points are drawn with 11-pixel digit glyphs from spriteRects[1], where srcX =
            // digit * 11. A two-digit value puts the tens at x 53 and the units at x 63, and a
            // single digit goes to x 59. For example, 12 takes the glyphs at srcX 11 and 22.
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                    spriteRects[0][0] + 1, spriteRects[0][1] + 4,
                    spriteRects[1][2] + currentPoint / 10 * spriteRects[1][4],
                    spriteRects[1][3], spriteRects[1][4], spriteRects[1][5], 0);
            
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                    spriteRects[0][0] + spriteRects[1][4], spriteRects[0][1] + 4,
                    spriteRects[1][2] + (currentPoint - currentPoint / 10 * 10) * spriteRects[1][4],
                    spriteRects[1][3], spriteRects[1][4], spriteRects[1][5], 0);
        } else {
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                    spriteRects[0][0] + 7, spriteRects[0][1] + 4,
                    spriteRects[1][2] + currentPoint * spriteRects[1][4],
                    spriteRects[1][3], spriteRects[1][4], spriteRects[1][5], 0);
        }

        // While bidding, the three bottom cards show as backs 8 pixels apart from x 51. During
        // play, seated players see them face up in one row, and spectators do not see them.
        if (state == STATE_WAITING) {
            // 叫分阶段底牌背面朝上
            for (int i = 0; i < 3; i++) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                        spriteRects[10][0] + i * 8, spriteRects[10][1],
                        spriteRects[10][2], spriteRects[10][3], spriteRects[10][4], spriteRects[10][5], 0);
            }
        } else if (state == STATE_PLAYING && mySeat >= 0) {
            drawCards(g, lastCards, spriteRects[10][0], spriteRects[10][1], 8, 0, 0);
        }
    }
    
    /**
     * 绘制叫分按钮或等待提示
     */
    private void drawCenterCards(Graphics g) {
        if (mySeat >= 0) {
            if (currentSeat == mySeat) {
                // The button row depends on the bid so far. With currentPoint p there are 4 - p
                // buttons using sprites 2 + p onward, and a frame sprite is drawn 1 pixel up and
                // left of the chosen one. For example, p = 1 gives three buttons at x 25, 52 and
                // 79 using sprites 3, 4 and 5; handleWaitKey treats the last of them as the pass.
                if (currentPoint == 0) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            handPositions0[handCursor][0] - 1,
                            handPositions0[handCursor][1] - 1,
                            spriteRects[6][2], spriteRects[6][3], spriteRects[6][4], spriteRects[6][5], 0);
                    for (int i = 0; i < handPositions0.length; i++) {
                        ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                                handPositions0[i][0], handPositions0[i][1],
                                spriteRects[2 + i][2], spriteRects[2 + i][3],
                                spriteRects[2 + i][4], spriteRects[2 + i][5], 0);
                    }
                } else if (currentPoint == 1) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            handPositions1[handCursor][0] - 1,
                            handPositions1[handCursor][1] - 1,
                            spriteRects[6][2], spriteRects[6][3], spriteRects[6][4], spriteRects[6][5], 0);
                    for (int i = 0; i < handPositions1.length; i++) {
                        ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                                handPositions1[i][0], handPositions1[i][1],
                                spriteRects[3 + i][2], spriteRects[3 + i][3],
                                spriteRects[3 + i][4], spriteRects[3 + i][5], 0);
                    }
                } else if (currentPoint == 2) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            handPositions2[handCursor][0] - 1,
                            handPositions2[handCursor][1] - 1,
                            spriteRects[6][2], spriteRects[6][3], spriteRects[6][4], spriteRects[6][5], 0);
                    for (int i = 0; i < handPositions2.length; i++) {
                        ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                                handPositions2[i][0], handPositions2[i][1],
                                spriteRects[4 + i][2], spriteRects[4 + i][3],
                                spriteRects[4 + i][4], spriteRects[4 + i][5], 0);
                    }
                }
            } else {
                g.setColor(0x0);
                g.setClip(0, 0, 128, 128);
                
                String waitingMessage;
                // While the bid is under 2, the text names the seat that is bidding; at 2 or more
                // it shows the wait-for-deal text. The text is centred on the 128-pixel width.
                if (currentPoint < 2) {
                    waitingMessage = "等待" + seatNames[currentSeat] + "叫分";
                } else {
                    waitingMessage = "等待服务器发牌...";
                }
                g.drawString(waitingMessage,
                        (128 - g.getFont().stringWidth(waitingMessage)) / 2,
                        65, 0);
            }
        }
    }
    
    /**
     * 绘制倒计时，超时后通知服务器并进入托管
     */
    private void drawCountdown(Graphics g) {
        if (showingResult) {
            return;
        }
        int offset = 0;
        // offset converts a seat number into a screen slot: slot = (offset + seat) % 3 puts the
        // own seat at 0, the next seat at 1 and the previous seat at 2. For example, mySeat 1
        // gives offset 2, so seat 1 goes to slot 0, seat 2 to slot 1 and seat 0 to slot 2.
        // Spectators keep offset 0, so their seat and slot numbers match.
        if (mySeat == 0) {
            offset = 0;
        } else if (mySeat == 1) {
            offset = 2;
        } else if (mySeat == 2) {
            offset = 1;
        }
        int idx = (offset + currentSeat) % 3;
        
        ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                countdownPositions[idx][0], countdownPositions[idx][1],
                spriteRects[11][2], spriteRects[11][3], spriteRects[11][4], spriteRects[11][5], 0);
        
        // The clock uses two 5-pixel digits from spriteRects[12], with the tens at +4 and the
        // units at +10. Below 10, the tens digit is the first glyph of the strip, so 7 is drawn as
        // 0 followed by 7.
        if (countdown >= 10) {
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                    countdownPositions[idx][0] + 6 - 2, countdownPositions[idx][1] + 7 - 2,
                    spriteRects[12][2] + countdown / 10 * spriteRects[12][4],
                    spriteRects[12][3], spriteRects[12][4], spriteRects[12][5], 0);
            
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                    countdownPositions[idx][0] + 12 - 2, countdownPositions[idx][1] + 7 - 2,
                    spriteRects[12][2] + (countdown - countdown / 10 * 10) * spriteRects[12][4],
                    spriteRects[12][3], spriteRects[12][4], spriteRects[12][5], 0);
        } else {
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                    countdownPositions[idx][0] + 6 - 2, countdownPositions[idx][1] + 7 - 2,
                    spriteRects[12][2],
                    spriteRects[12][3], spriteRects[12][4], spriteRects[12][5], 0);
            
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                    countdownPositions[idx][0] + 12 - 2, countdownPositions[idx][1] + 7 - 2,
                    spriteRects[12][2] + countdown * spriteRects[12][4],
                    spriteRects[12][3], spriteRects[12][4], spriteRects[12][5], 0);
        }
        blinkDir = -blinkDir;
        
        // 每秒更新
        if (countdown >= 0 && (System.currentTimeMillis() - lastTimerTick) > 1000) {
            // The clock steps by whole elapsed seconds and then restamps the tick, so a 2.4-second
            // gap takes off 2 and the remaining 0.4 s is dropped. The block runs only after more
            // than 1000 ms, so the paint rate does not change how fast the clock runs.
            countdown -= (System.currentTimeMillis() - lastTimerTick) / 1000;
            lastTimerTick = System.currentTimeMillis();
            // Only the seat whose turn it is, with its timer running, reports a timeout. It then
            // counts one overtime in timeoutCount and hands over to autoplay.
            if (!timerPaused && countdown < 0 && mySeat == currentSeat) {
                // The timeout request is card/time with time=end. The clock is then held at 0 and
                // paused, and autoplay starts. clearHint then drops the request that setAutoPlay
                // just queued, so autoAct does not act on it at once.
                Hashtable vars = new Hashtable();
                vars.put("cmd", "card");
                putField(vars, "subcmd", 4, "time");
                putField(vars, "time", 4, "end");
                hall.sendRequest(vars);
                vars = null;
                
                countdown = 0;
                timerPaused = true;
                timeoutCount += 1;
                setAutoPlay(true);
                clearHint();
            }
            
            if (countdown < 0)
                countdown = 0;
        }
    }
    
    private void drawSeatNames(Graphics g) {
        // Seated players get counters only for the two opponents (drawSeatBars from slot 1), while
        // spectators get all three. While bidding, the own hand is drawn here in rows of 10,
        // because drawHandSection runs only in STATE_PLAYING.
        if (mySeat < 0) {
            drawSeatBars(g, 0);
        } else
            drawSeatBars(g, 1);
        if (mySeat >= 0 && state == STATE_WAITING) {
            drawCards(g, handCards, 27, 80, 8, 15, 10);
        }
        
        int offset = 0;
        if (mySeat == 0) {
            offset = 0;
        } else if (mySeat == 1) {
            offset = 2;
        } else if (mySeat == 2) {
            offset = 1;
        }
        
        int xIndex;
        // xIndex is how far the own name shifts right in its strip. It is 3 outside autoplay while
        // bidding or while another seat is to move, and 25 otherwise; spectators always get 25.
        if (!autoPlay && currentSeat != mySeat || state == STATE_WAITING) {
            if (autoPlay && state == STATE_WAITING) {
                xIndex = 25;
            } else {
                xIndex = 3;
            }
        } else {
            xIndex = 25;
        }
        if (mySeat < 0)
            xIndex = 25;
        
        int nameWidth = 70;
        int step = 15;
        
        // Seat ii is drawn at screen slot offset, and offset advances with ii modulo 3, which
        // matches the slot mapping in drawCountdown. Once play starts, the landlord's avatar
        // switches to iconImages[3].
        for (int ii = 0; ii < seatAvatars.length; ii++) {
            if (ii == bossSeat && state == STATE_PLAYING) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[3],
                        avatarPositions[offset][0], avatarPositions[offset][1],
                        0, 0, ChatHallUi.iconImages[0].getWidth(), ChatHallUi.iconImages[0].getHeight(), 0);
            } else {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.headImages[seatAvatars[ii]],
                        avatarPositions[offset][0], avatarPositions[offset][1],
                        0, 0, 25, 25, 0);
            }
            
            // Opponents' names are drawn in white in 56-pixel strips and scroll with textScroll
            // when they are wider. The own name, and every name for a spectator, goes to the black
            // branch below.
            if (ii != mySeat && mySeat >= 0) {
                g.setClip(namePositions[offset][0], namePositions[offset][1], 56, step);
                g.setColor(0xFFFFFF);
                
                if (g.getFont().stringWidth(seatNames[ii]) > 56) {
                    g.drawString(seatNames[ii],
                            namePositions[offset][0] + textScroll,
                            namePositions[offset][1], 0);
                } else {
                    g.drawString(seatNames[ii],
                            namePositions[offset][0],
                            namePositions[offset][1], 0);
                }
            } else {
                g.setColor(0x0);
                // For slot 0 the clip starts xIndex pixels in, except on the own turn or for a
                // spectator when autoplay is off.
                if (offset == 0) {
                    if (currentSeat != mySeat && mySeat >= 0) {
                        g.setClip(namePositions[offset][0] + xIndex, namePositions[offset][1], nameWidth, step);
                    } else if (!autoPlay) {
                        g.setClip(namePositions[offset][0], namePositions[offset][1], nameWidth, step);
                    } else {
                        g.setClip(namePositions[offset][0] + xIndex, namePositions[offset][1], nameWidth, step);
                    }
                } else {
                    g.setClip(namePositions[offset][0], namePositions[offset][1], 56, step);
                }
                // 有聊天消息滚动时不显示自己的名字
                if ((ChatHallUi.talkHistory == null || ChatHallUi.talkHistory.size() == 0) && !timeoutWarn) {
                    if (offset != 0 && g.getFont().stringWidth(seatNames[ii]) > 56) {
                        g.drawString(seatNames[ii],
                                namePositions[offset][0] + textScroll,
                                namePositions[offset][1], 0);
                    } else if (offset != 0) {
                        g.drawString(seatNames[ii],
                                namePositions[offset][0],
                                namePositions[offset][1], 0);
                    } else if (g.getFont().stringWidth(seatNames[ii]) > nameWidth - xIndex) {
                        g.drawString(seatNames[ii],
                                namePositions[offset][0] + textScrollX,
                                namePositions[offset][1], 0);
                        textScrollX -= 3;
                        if (textScrollX < -g.getFont().stringWidth(seatNames[ii])) {
                            textScrollX = nameWidth;
                        }
                    } else {
                        g.drawString(seatNames[ii],
                                namePositions[offset][0] + xIndex,
                                namePositions[offset][1], 0);
                    }
                }
            }
            
            offset++;
            if (offset >= 3) offset = 0;
        }
        textScroll -= 3;
        if (textScroll < -96) {
            textScroll = 50;
        }
    }
    
    /**
     * 绘制各家剩余牌数
     */
    private void drawSeatBars(Graphics g, int countIndex) {
        // countIndex 1 (seated) draws frames in slots 1 and 2, and each pass fills both opponents'
        // counters from their seat numbers: the previous seat (mySeat + 2) % 3 in slot 2 and the
        // next seat (mySeat + 1) % 3 in slot 1. For example, mySeat 2 shows seat 1 in slot 2 and
        // seat 0 in slot 1. countIndex 0 (spectator) shows seat i in slot i.
        for (int i = countIndex; i < playerInfoPositions.length; i++) {
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                    playerInfoPositions[i][0], playerInfoPositions[i][1],
                    spriteRects[7][2], spriteRects[7][3], spriteRects[7][4], spriteRects[7][5], 0);
            
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                    playerInfoPositions[i][0] + 1, playerInfoPositions[i][1] + 6,
                    spriteRects[8][2], spriteRects[8][3], spriteRects[8][4], spriteRects[8][5], 0);
            
            if (countIndex == 1) {
                int leftSeat = mySeat + 2 >= 3 ? mySeat - 1 : mySeat + 2;
                
                // Counts use 5-pixel glyphs from spriteRects[9], with the tens at +1 and the units
                // at +6, and the first glyph as the tens digit below 10. So 17 draws 1 and 7, and
                // 5 draws 0 and 5.
                if (seatCardCounts[leftSeat] >= 10) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            playerInfoPositions[2][0] + 1, playerInfoPositions[2][1] + 8,
                            spriteRects[9][2] + seatCardCounts[leftSeat] / 10 * spriteRects[9][4],
                            spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                    
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            playerInfoPositions[2][0] + 6, playerInfoPositions[2][1] + 8,
                            spriteRects[9][2] + (seatCardCounts[leftSeat] - seatCardCounts[leftSeat] / 10 * 10) * spriteRects[9][4],
                            spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                } else {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            playerInfoPositions[2][0] + 1, playerInfoPositions[2][1] + 8,
                            spriteRects[9][2],
                            spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                    
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            playerInfoPositions[2][0] + 6, playerInfoPositions[2][1] + 8,
                            spriteRects[9][2] + seatCardCounts[leftSeat] * spriteRects[9][4],
                            spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                }
                
                int rightSeat = mySeat + 1 >= 3 ? mySeat - 2 : mySeat + 1;
                
                if (seatCardCounts[rightSeat] >= 10) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            playerInfoPositions[1][0] + 1, playerInfoPositions[1][1] + 8,
                            spriteRects[9][2] + seatCardCounts[rightSeat] / 10 * spriteRects[9][4],
                            spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                    
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            playerInfoPositions[1][0] + 6, playerInfoPositions[1][1] + 8,
                            spriteRects[9][2] + (seatCardCounts[rightSeat] - seatCardCounts[rightSeat] / 10 * 10) * spriteRects[9][4],
                            spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                } else {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            playerInfoPositions[1][0] + 1, playerInfoPositions[1][1] + 8,
                            spriteRects[9][2],
                            spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                    
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            playerInfoPositions[1][0] + 6, playerInfoPositions[1][1] + 8,
                            spriteRects[9][2] + seatCardCounts[rightSeat] * spriteRects[9][4],
                            spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                }
                
                continue;
            }
            
            if (seatCardCounts[i] >= 10) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                        playerInfoPositions[i][0] + 1, playerInfoPositions[i][1] + 8,
                        spriteRects[9][2] + seatCardCounts[i] / 10 * spriteRects[9][4],
                        spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                        playerInfoPositions[i][0] + 6, playerInfoPositions[i][1] + 8,
                        spriteRects[9][2] + (seatCardCounts[i] - seatCardCounts[i] / 10 * 10) * spriteRects[9][4],
                        spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
            } else {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                        playerInfoPositions[i][0] + 1, playerInfoPositions[i][1] + 8,
                        spriteRects[9][2],
                        spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
                
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                        playerInfoPositions[i][0] + 6, playerInfoPositions[i][1] + 8,
                        spriteRects[9][2] + seatCardCounts[i] * spriteRects[9][4],
                        spriteRects[9][3], spriteRects[9][4], spriteRects[9][5], 0);
            }
        }
    }

    /**
     * 绘制各家本轮出的牌或"不出"标志
     */
    private void drawPlayerCards(Graphics g) {
        // Uses the same seat-to-slot offset as drawCountdown. A seat that passed shows the pass
        // marker in place of cards. Own cards are centred in one row at x = (128 - 8n) / 2, so 3
        // cards start at x 52. Opponents' cards wrap every 5 cards with a 10-pixel line step.
        int offset = 0;
        if (mySeat == 0) {
            offset = 0;
        } else if (mySeat == 1) {
            offset = 2;
        } else if (mySeat == 2) {
            offset = 1;
        }

        for (int i = 0; i < 3; i++) {
            if (seatDone[i]) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                        tipPositions[offset][0], tipPositions[offset][1],
                        spriteRects[18][2], spriteRects[18][3],
                        spriteRects[18][4], spriteRects[18][5], 0);
            } else if (playerCards.get("player" + i) != null) {
                // The seated view picks the position by seat relation and the spectator view by
                // fixed seat number. The own slot stays empty while the result banner is up.
                if (mySeat >= 0) {
                    if (i == mySeat && !showingResult) {
                        drawCards(g, (byte[]) playerCards.get("player" + i),
                                (128 - ((byte[]) playerCards.get("player" + i)).length * 8) / 2,
                                lastCardsY[offset][1], 8, 10, 0);
                    } else if (i == (mySeat + 1) % 3) {
                        drawCards(g, (byte[]) playerCards.get("player" + i),
                                lastCardsY[offset][0], lastCardsY[offset][1], 8, 10, 5);
                    } else if (i == (mySeat + 2) % 3) {
                        drawCards(g, (byte[]) playerCards.get("player" + i),
                                lastCardsY[offset][0], lastCardsY[offset][1], 8, 10, 5);
                    }
                } else if (!showingResult) {
                    if (i == 1) {
                        drawCards(g, (byte[]) playerCards.get("player" + i),
                                lastCardsY[i][0], lastCardsY[i][1], 8, 10, 5);
                    } else if (i == 2) {
                        drawCards(g, (byte[]) playerCards.get("player" + i),
                                lastCardsY[i][0], lastCardsY[i][1], 8, 10, 5);
                    } else if (i == 0) {
                        if (showingResult) {
                            drawCards(g, (byte[]) playerCards.get("player" + i),
                                    36, 130, 12, 19, 10);
                        } else
                            drawCards(g, (byte[]) playerCards.get("player" + i),
                                    (128 - ((byte[]) playerCards.get("player" + i)).length * 8) / 2,
                                    lastCardsY[i][1], 8, 10, 0);
                    }
                }
            }

            offset += 1;
            if (offset >= 3)
                offset = 0;
        }

        // 观战者在结算时看各家剩余的牌
        if (showingResult && mySeat < 0) {
            drawCards(g, (byte[]) playerCards.get("player1"),
                    lastCardsY[1][0], lastCardsY[1][1], 8, 10, 5);

            drawCards(g, (byte[]) playerCards.get("player2"),
                    lastCardsY[2][0], lastCardsY[2][1], 8, 10, 5);

            drawCards(g, (byte[]) playerCards.get("player0"),
                    36, 130, 8, 15, 10);
        }
    }
    
    /**
     * 绘制自己的手牌及光标
     */
    private void drawHandSection(Graphics g) {
        // A hand of more than 10 cards takes two rows of 10 from y 80 with 15-pixel line spacing;
        // 10 or fewer cards take one row at y 90. Mode 10 raises selected cards by 5 pixels.
        if (mySeat < 0) {
            return;
        }
        if (handCards.length > 10) {
            drawCards(g, handCards, 27, 80, 8, 15, 10);
        } else {
            drawCards(g, handCards, 27, 90, 8, 15, 10);
        }
        
        // The play bar and buttons appear only on the own turn, before the own play for this trick
        // is on the table; autoplay hides the buttons.
        if (playerCards.get("player" + mySeat) == null && !showingResult) {
            if (mySeat == currentSeat) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[7],
                        spriteRects[13][0], spriteRects[13][1], spriteRects[13][2],
                        spriteRects[13][3], spriteRects[13][4], spriteRects[13][5], 0);
                if (!autoPlay) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[6],
                            spriteRects[19][0], spriteRects[19][1], spriteRects[19][2],
                            spriteRects[19][3], spriteRects[19][4], spriteRects[19][5], 0);
                    
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[6],
                            spriteRects[57][0], spriteRects[57][1], spriteRects[57][2],
                            spriteRects[57][3], spriteRects[57][4], spriteRects[57][5], 0);
                }
            }
        }
        
        if (cardMode || showingResult) {
            return;
        }
        
        // The cursor arrow sits over cardCursor at x = 25 + (index % 10) * 8, with y 68 on the
        // first row, 83 on the second row and 76 for a single row. For example, index 13 in a
        // 17-card hand gives x 49 and y 83.
        if (handCards.length > 10) {
            if (cardCursor < 10) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2], 25 + cardCursor * 8, 68,
                        spriteRects[17][2], spriteRects[17][3], spriteRects[17][4], spriteRects[17][5], 0);
            } else {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2], 25 + cardCursor % 10 * 8, 83,
                        spriteRects[17][2], spriteRects[17][3], spriteRects[17][4], spriteRects[17][5], 0);
            }
        } else {
            ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2], 25 + cardCursor % 10 * 8, 76,
                    spriteRects[17][2], spriteRects[17][3], spriteRects[17][4], spriteRects[17][5], 0);
        }
    }
    
    /**
     * 底部滚动显示聊天消息或超时提示
     */
    private void drawMessages(Graphics g) {
        // Without auto-match, the idle warning is switched off and its counter is held at 0. With
        // auto-match, idleTicks grows by one per paint once started, and after 1800 paints it
        // starts the warning ticker from x 226.
        if (!game.isAutoMatchEnabled()) {
            timeoutWarn = false;
            idleTicks = 0;
        }
        
        if (idleTicks > 0)
            idleTicks++;
        if (idleTicks > 1800) {
            timeoutWarn = true;
            idleTicks = 0;
            warnScrollX = 226;
        }
        
        int xOffset;
        int clipWidth;
        // Strip layout: on the own turn, xOffset is 25 after bidding and 0 while bidding, with a
        // 70-pixel clip. On other seats' turns it is 0 with a 95-pixel clip from x 30, or 25 with
        // a 70-pixel clip in autoplay and for spectators.
        if (mySeat == currentSeat) {
            if (state != STATE_WAITING) {
                xOffset = 25;
            } else {
                xOffset = 0;
            }
            clipWidth = 70;
        } else {
            xOffset = 0;
            clipWidth = 95;
            if (autoPlay || mySeat < 0) {
                xOffset = 25;
                clipWidth = 70;
            }
        }
        
        int clipX = 30;
        int clipY = 112;
        int clipHeight = 16;
        int textY = 114;
        if (ChatHallUi.talkHistory != null && ChatHallUi.talkHistory.size() != 0) {
            // 去掉消息的 "-qwzzz" 前缀
            if (((String) ChatHallUi.talkHistory.elementAt(0)).startsWith("-qwzzz")) {
                String record = (String) ChatHallUi.talkHistory.elementAt(0);
                String trimmed = record.substring(6, record.length());
                ChatHallUi.talkHistory.removeElementAt(0);
                ChatHallUi.talkHistory.insertElementAt(trimmed, 0);
            }
            
            // Any message on screen resets the idle count, so the warning cannot start in the
            // middle of a message.
            idleTicks = 0;
            
            if (currentSeat != mySeat && mySeat >= 0) {
                g.setClip(clipX + xOffset, clipY, clipWidth, clipHeight);
            } else if (!autoPlay) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                g.setClip(clipX + xOffset, clipY, clipWidth, clipHeight);
            }
            g.setColor(0x0);
            // The first message moves 8 pixels per paint from 226 and is dropped once its right
            // edge passes x 41. The next message then starts at 226 and idle counting restarts at
            // 1. For example, a 60-pixel message is dropped on the 31st paint, when scrollX
            // reaches -22.
            g.drawString(ChatHallUi.talkHistory.elementAt(0).toString(), scrollX, textY, 0);
            scrollX -= 8;
            if (g.getFont().stringWidth(ChatHallUi.talkHistory.elementAt(0).toString()) + scrollX < 41) {
                scrollX = 226;
                ChatHallUi.talkHistory.removeElementAt(0);
                idleTicks = 1;
            }
        } else if ((ChatHallUi.talkHistory == null || ChatHallUi.talkHistory.size() == 0)
                && timeoutWarn && game.isAutoMatchEnabled()) {
            if (mySeat == currentSeat) {
                if (!autoPlay) {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                } else {
                    g.setClip(clipX + xOffset, clipY, clipWidth, clipHeight);
                }
            } else {
                g.setClip(clipX + xOffset, clipY, clipWidth, clipHeight);
            }
            
            g.setColor(0x0);
            // The warning uses the same strip and speed and plays once: after it leaves the strip,
            // timeoutWarn clears and the idle count restarts.
            g.drawString(DoudizhuCanvas.tipMessages[5], warnScrollX, textY, 0);
            warnScrollX -= 8;
            if (g.getFont().stringWidth(DoudizhuCanvas.tipMessages[5]) + warnScrollX < 41) {
                warnScrollX = 226;
                timeoutWarn = false;
                idleTicks = 1;
            }
        }
    }
    
    private void drawMenu(Graphics g) {
        if (!menuOpen) {
            return;
        }
    }
    
    /**
     * 绘制牌组
     * @param g
     * @param drawCards 需绘制的牌
     * @param startX 起始坐标
     * @param startY 起始坐标
     * @param stepX 横向间隔
     * @param stepY 换行间隔
     * @param shift 排列方式：10 每行10张且选中的牌上移，5 每行5张，其他不换行
     */
    private void drawCards(Graphics g, byte[] drawCards, int startX, int startY,
            int stepX, int stepY, int shift) {
        if (drawCards == null)
            return;

        // topLeftX is the offset within the current row and resets when a row wraps. upY lifts a
        // card by 5 pixels only in mode 10 when its selectedFlags entry is 1, so in that mode
        // selectedFlags must be at least as long as the array being drawn.
        int topLeftX = 0, upY = 0;
        
        for (int i = 0; i < drawCards.length; i++) {
            if (shift == 10) {
                if (selectedFlags[i] == 1) {
                    upY = -5;
                } else {
                    upY = 0;
                }
                if (i != 0 && i % 10 == 0) {
                    topLeftX = 0;
                    startY += stepY;
                }
            } else if (shift == 5) {
                if (i != 0 && i % 5 == 0) {
                    topLeftX = 0;
                    startY += stepY;
                }
            }
            // Values 53 and 52 use the two joker faces, rows 1 and 2. Any other value gets a blank
            // face with a suit icon and a rank glyph on top, and a value outside 0 to 53 gets only
            // the blank face.
            if (drawCards[i] == 53) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                        startX + topLeftX, startY + upY,
                        cardFaceRects[1][2], cardFaceRects[1][3], cardFaceRects[1][4], cardFaceRects[1][5], 0);
            } else if (drawCards[i] == 52) {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                        startX + topLeftX, startY + upY,
                        cardFaceRects[2][2], cardFaceRects[2][3], cardFaceRects[2][4], cardFaceRects[2][5], 0);
            } else {
                ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                        startX + topLeftX, startY + upY,
                        cardFaceRects[0][2], cardFaceRects[0][3], cardFaceRects[0][4], cardFaceRects[0][5], 0);
                
                // Each block of 13 values picks a suit slot and a glyph row: 0-12 use slot 1 and
                // row 5, 13-25 slot 3 and row 4, 26-38 slot 0 and row 5, and 39-51 slot 2 and row
                // 4. The rank glyph is value % 13 steps of 7 pixels, so 30 uses suit srcX 52 and
                // glyph srcX 28 on row 5.
                if (drawCards[i] >= 0 && drawCards[i] <= 12) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            startX + cardFaceRects[3][0] + topLeftX,
                            startY + cardFaceRects[3][1] + upY,
                            cardFaceRects[3][2] + cardFaceRects[3][4],
                            cardFaceRects[3][3], cardFaceRects[3][4], cardFaceRects[3][5], 0);
                    
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            startX + cardFaceRects[5][0] + topLeftX,
                            startY + cardFaceRects[5][1] + upY,
                            cardFaceRects[5][2] + drawCards[i] % 13 * cardFaceRects[5][4],
                            cardFaceRects[5][3], cardFaceRects[5][4], cardFaceRects[5][5], 0);
                } else if (drawCards[i] >= 13 && drawCards[i] <= 25) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            startX + cardFaceRects[3][0] + topLeftX,
                            startY + cardFaceRects[3][1] + upY,
                            cardFaceRects[3][2] + 3 * cardFaceRects[3][4],
                            cardFaceRects[3][3], cardFaceRects[3][4], cardFaceRects[3][5], 0);
                    
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            startX + cardFaceRects[4][0] + topLeftX,
                            startY + cardFaceRects[4][1] + upY,
                            cardFaceRects[4][2] + drawCards[i] % 13 * cardFaceRects[4][4],
                            cardFaceRects[4][3], cardFaceRects[4][4], cardFaceRects[4][5], 0);
                } else if (drawCards[i] >= 26 && drawCards[i] <= 38) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            startX + cardFaceRects[3][0] + topLeftX,
                            startY + cardFaceRects[3][1] + upY,
                            cardFaceRects[3][2],
                            cardFaceRects[3][3], cardFaceRects[3][4], cardFaceRects[3][5], 0);
                    
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            startX + cardFaceRects[5][0] + topLeftX,
                            startY + cardFaceRects[5][1] + upY,
                            cardFaceRects[5][2] + drawCards[i] % 13 * cardFaceRects[5][4],
                            cardFaceRects[5][3], cardFaceRects[5][4], cardFaceRects[5][5], 0);
                } else if (drawCards[i] >= 39 && drawCards[i] <= 51) {
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            startX + cardFaceRects[3][0] + topLeftX,
                            startY + cardFaceRects[3][1] + upY,
                            cardFaceRects[3][2] + 2 * cardFaceRects[3][4],
                            cardFaceRects[3][3], cardFaceRects[3][4], cardFaceRects[3][5], 0);
                    
                    ChatHallUi.drawSpriteRegion(g, ChatHallUi.iconImages[2],
                            startX + cardFaceRects[4][0] + topLeftX,
                            startY + cardFaceRects[4][1] + upY,
                            cardFaceRects[4][2] + drawCards[i] % 13 * cardFaceRects[4][4],
                            cardFaceRects[4][3], cardFaceRects[4][4], cardFaceRects[4][5], 0);
                }
            }
            
            topLeftX += stepX;
        }
    }
    
    /**
     * 将牌从大到小排序
     */
    private void sortCards(byte[] aRoundCards) {
        // Selection sort into descending order: for each position j it finds the largest remaining
        // card by isCardLess and swaps it in, in place. For example, [13, 0, 52] becomes [52, 13,
        // 0]: 52 beats both cards by raw value, and 13 beats 0 because both have rank 0 and 13 is
        // in the higher block.
        for (int j = 0; j < aRoundCards.length - 1; j++) {
            int i = j;
            
            for (int k = j + 1; k < aRoundCards.length; k++) {
                byte copy = aRoundCards[i];
                
                if (isCardLess(copy, aRoundCards[k])) {
                    i = k;
                }
            }
            
            if (j != i) {
                // do the swapping
                byte tempCard = aRoundCards[j];
                aRoundCards[j] = aRoundCards[i];
                aRoundCards[i] = tempCard;
            }
        }
    }
    
    /**
     * 比较两张牌的大小
     */
    private boolean isCardLess(int cardA, int cardB) {
        // Regular cards (under 52) compare by rank, value % 13, and equal ranks compare by block,
        // value / 13. If either card is 52 or more, the raw values compare, which places 52 and 53
        // above every regular card. For example, 14 against 2 compares ranks 1 and 2, so 14 is
        // less.
        if (cardA < 52 && cardB < 52) {
            if (cardA % 13 == cardB % 13) {
                if (cardA / 13 < cardB / 13) {
                    return true;
                } else
                    return false;
            } else {
                if (cardA % 13 < cardB % 13) {
                    return true;
                } else
                    return false;
            }
        } else {
            // for special cards
            if (cardA < cardB) {
                return true;
            } else
                return false;
        }
    }

    /**
     * Entry point for key presses. It records the key in lastKey, routes it to the handler for the
     * current state, runs dispatchKey once so cursor keys move at once, and then handles # for
     * sound. A first press also stamps ChatHallUi.startTime, which dispatchKey uses as the base
     * for its 500 ms repeat delay.
     */
    public void onKey(int key) {
        // With the menu open, keys 1 and 2 pick menu entries 0 and 1 directly and nothing else
        // runs.
        if (menuOpen && (state == STATE_WAITING || state == STATE_PLAYING)
                && key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM2) {
            onMenuSelect(key - Canvas.KEY_NUM1);
            return;
        }
        
        if (!keyBusy) {
            ChatHallUi.startTime = System.currentTimeMillis();
        }
        keyBusy = true;
        
        // After exitGame, a key has already updated keyBusy and the time stamp but changes nothing
        // else.
        if (!active)
            return;
        
        if (networkBroken && (key == KEY_SOFT1 || key == KEY_FIRE || key == Canvas.KEY_NUM5)) {
            hall.onConnectionLost();
        }
        if (invalidCards && key != 0)
            invalidCards = false;
        this.lastKey = key;
        
        // In autoplay, soft1 only ends autoplay; the key goes to no handler.
        if (autoPlay && lastKey == KEY_SOFT1) {
            setAutoPlay(false);
            return;
        }
        
        switch (state) {
        case STATE_WAITING:
            handleWaitKey(lastKey);
            break;
        case STATE_PLAYING:
            handlePlayKey(lastKey);
            break;
        case STATE_RESULT:
            handleResultKey(lastKey);
            break;
        default:
            break;
        }

        dispatchKey(lastKey);
        
        // # 键切换音效
        if (key == Canvas.KEY_POUND) {
            // Each # press flips soundOn, stores the new value and shows a one-second toast
            // through soundMsgTime.
            if (soundOn == 1) {
                soundOn = 0;
                RecordStoreUtil.writeInt(2, soundOn);
                soundMsg = "音效开启";
                soundMsgTime = System.currentTimeMillis();
            } else {
                soundOn = 1;
                RecordStoreUtil.writeInt(2, soundOn);
                soundMsg = "音效关闭";
                soundMsgTime = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Entry 0 opens the help dialog and entry 1 opens the leave confirmation; both close the menu.
     */
    private void onMenuSelect(int itemIndex) {
        System.out.println("line entry 2312 menuSelect = " + itemIndex);
        switch (itemIndex) {
        case 0:
            game.showHelpDialog((byte) 0);
            menuOpen = false;
            break;
        case 1:
            quitDialog = true;
            menuOpen = false;
            break;
        default:
            break;
        }
    }
    
    /**
     * 处理方向键，按住时每500毫秒重复一次
     */
    private void dispatchKey(int key) {
        // Movement runs only while keyBusy is set. A press sets it in onKey, and this method
        // clears it again while less than 500 ms have passed since ChatHallUi.startTime, so the
        // key moves once. From 500 ms on, a non-zero lastKey sets it on every frame, and the
        // cursor then moves on every paint until clearHint(int) sets lastKey to 0.
        if (System.currentTimeMillis() - ChatHallUi.startTime >= 500 && key != 0) {
            keyBusy = true;
        }

        if (!keyBusy)
            return;

        switch (state) {
        case STATE_WAITING:
            moveCursor(key);
            break;
        case STATE_PLAYING:
            moveHandCursor(key);
            break;
        case STATE_RESULT:
            moveResultCursor(key);
            break;
        default:
            break;
        }
        
        if (System.currentTimeMillis() - ChatHallUi.startTime < 500 && key != 0) {
            keyBusy = false;
        }
    }
    
    /**
     * Left and right cycle handCursor over the 4 - currentPoint bid buttons, only on the own bid
     * and with no dialog open. For example, with currentPoint 2 there are two buttons, and right
     * from 1 wraps to 0.
     */
    private void moveCursor(int key) {
        if (quitDialog) {
            return;
        }
        
        switch (key) {
        case KEY_RIGHT:
        case Canvas.KEY_NUM6:
            if (offlineFlag || menuOpen || mySeat != currentSeat) {
                break;
            }
            handCursor++;
            if (handCursor >= 4 - currentPoint) {
                handCursor = 0;
            }
            break;
        case KEY_LEFT:
        case Canvas.KEY_NUM4:
            if (offlineFlag || menuOpen || mySeat != currentSeat) {
                break;
            }
            handCursor--;
            if (handCursor < 0) {
                handCursor = 4 - currentPoint - 1;
            }
            break;
        case KEY_DOWN:
        case Canvas.KEY_NUM8:
            if (offlineFlag || !menuOpen) {
                break;
            }
            menuCursor++;
            if (menuCursor > 1)
                menuCursor = 0;
            break;
        case KEY_UP:
        case Canvas.KEY_NUM2:
            if (offlineFlag || !menuOpen) {
                break;
            }
            menuCursor--;
            if (menuCursor < 0)
                menuCursor = 1;
            break;
        default:
            break;
        }
    }

    /**
     * Wraps cardCursor across the whole hand, so left from 0 goes to the last card. Up and down
     * rows are handled in handlePlayKey.
     */
    private void moveHandCursor(int key) {
        if (mySeat < 0) {
            return;
        }
        if (quitDialog) {
            return;
        }
        switch (key) {
        case KEY_RIGHT:
        case Canvas.KEY_NUM6:
            if (offlineFlag || menuOpen || showingResult) {
                break;
            }
            if (cardMode) {
                suitCursor++;
                if (suitCursor >= 3) {
                    suitCursor = 0;
                }
                break;
            }
            cardCursor++;
            if (cardCursor >= handCards.length) {
                cardCursor = 0;
            }
            break;
        case KEY_LEFT:
        case Canvas.KEY_NUM4:
            if (offlineFlag || menuOpen || showingResult) {
                break;
            }
            if (cardMode) {
                suitCursor--;
                if (suitCursor < 0) {
                    suitCursor = 2;
                }
                break;
            }
            cardCursor--;
            if (cardCursor < 0) {
                cardCursor = handCards.length - 1;
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Cycles resultIndex through the seats and restarts the score ticker at x 167 on each move.
     */
    private void moveResultCursor(int key) {
        switch (key) {
        case KEY_DOWN:
        case Canvas.KEY_NUM8:
            resultIndex += 1;
            if (resultIndex >= seatAvatars.length) {
                resultIndex = 0;
            }
            resultScroll = 167;
            break;
        case KEY_UP:
        case Canvas.KEY_NUM2:
            resultIndex -= 1;
            if (resultIndex < 0) {
                resultIndex = seatAvatars.length - 1;
            }
            resultScroll = 167;
            break;
        default:
            break;
        }
    }
    
    /**
     * Stops key repeat: with lastKey at 0, the paint-driven dispatchKey calls move nothing, and
     * the fresh stamp restarts the 500 ms delay.
     */
    public void clearHint(int keyCode) {
        keyBusy = false;
        lastKey = 0;
        ChatHallUi.startTime = System.currentTimeMillis();
    }
    
    /**
     * Keys during bidding. soft2 closes the leave prompt or, for a spectator, opens it. soft1
     * confirms leaving or else opens help. Fire or 5 places the bid under handCursor.
     */
    private void handleWaitKey(int key) {
        switch (key) {
        case KEY_SOFT2:
            if (offlineFlag) {
                break;
            }
            if (quitDialog) {
                quitDialog = false;
                break;
            }
            if (mySeat < 0) {
                quitDialog = true;
                menuOpen = false;
            }
            break;
        case KEY_SOFT1:
            if (menuOpen) {
                onMenuSelect(menuCursor);
                break;
            }

            if (offlineFlag) {
                exiting = true;
                exitGame();
                break;
            }

            // A seated player sends quit/desk, records its own name as the leaver and exits at
            // once. A spectator sends seat/watcel with the table number and stays until the
            // server's watcel answer reaches handleMessage, which calls exitGame.
            if (quitDialog) {
                if (mySeat >= 0) {
                    Hashtable cmdVars = new Hashtable();
                    cmdVars.put("cmd", "quit");
                    putField(cmdVars, "subcmd", 4, "desk");
                    hall.sendRequest(cmdVars);
                    cmdVars = null;
                    playerName = seatNames[mySeat];
                    exitGame();
                    break;
                }
                Hashtable cmdVars = new Hashtable();
                cmdVars.put("cmd", "seat");
                putField(cmdVars, "subCmd", 4, "watcel");
                putField(cmdVars, "tblNo", 9, new Short((short) tableNo));
                hall.sendRequest(cmdVars);
                cmdVars = null;
                break;
            }
            game.showHelpDialog((byte) 0);
            break;
        case KEY_FIRE:
        case Canvas.KEY_NUM5:
            if (offlineFlag) {
                exiting = true;
                exitGame();
                break;
            }
            
            if (quitDialog) {
                break;
            }
            
            if (menuOpen) {
                onMenuSelect(menuCursor);
                break;
            }
            
            if (mySeat != currentSeat)
                break;
            
            // The turn moves on locally before sending, so a repeated press fails the turn check
            // until acp sets currentSeat from the server.
            currentSeat += 1;
            if (currentSeat >= 3)
                currentSeat = 0;
            
            // 最后一个按钮是"不叫"
            if (handCursor == 4 - currentPoint - 1) {
                // The last button passes; any other button adds its position plus 1 to the bid.
                // From currentPoint 1, button 0 bids 2, button 1 bids 3 and button 2 passes; from
                // 0, button 2 bids 3 and button 3 passes.
                zeroAnte = true;
            } else {
                currentPoint = handCursor + currentPoint + 1;
            }
            sendAnte();
            break;
        case Canvas.KEY_NUM7:
            if (menuOpen) {
                game.showHelpDialog((byte) 0);
                menuOpen = false;
            }
            break;
        case Canvas.KEY_NUM8:
            if (menuOpen) {
                quitDialog = true;
                menuOpen = false;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Keys during play. While the result banner shows, any non-zero key jumps to the score screen.
     * On the own turn, soft1 acts as the play key (1) and soft2 as the pass key (3). Fire or 5
     * toggles the card under the cursor, star asks for a hint and 0 clears the selection.
     */
    private void handlePlayKey(int key) {
        if (showingResult && key != 0) {
            resultIndex = 0;
            state = STATE_RESULT;
            return;
        }
        
        switch (key) {
        case KEY_SOFT2:
            if (menuOpen) {
                menuOpen = false;
                break;
            }
            if (offlineFlag) {
                break;
            }
            if (quitDialog) {
                quitDialog = false;
                break;
            }
            // soft2 on the own turn is the pass key; the recursive call applies the same checks as
            // pressing 3.
            if (currentSeat == mySeat) {
                handlePlayKey(Canvas.KEY_NUM3);
            }
            if (mySeat < 0) {
                quitDialog = true;
                menuOpen = false;
            }
            break;
        case KEY_SOFT1:
            System.out.println("soft1");
            if (menuOpen) {
                onMenuSelect(menuCursor);
                break;
            }
            
            if (offlineFlag) {
                exiting = true;
                exitGame();
                break;
            }
            // Unlike during bidding, a spectator here leaves at once after sending watcel.
            if (quitDialog) {
                if (mySeat >= 0) {
                    Hashtable cmdVars = new Hashtable();
                    cmdVars.put("cmd", "quit");
                    putField(cmdVars, "subcmd", 4, "desk");
                    hall.sendRequest(cmdVars);
                    cmdVars = null;
                    playerName = seatNames[mySeat];
                    exitGame();
                    break;
                }
                Hashtable cmdVars = new Hashtable();
                cmdVars.put("cmd", "seat");
                putField(cmdVars, "subCmd", 4, "watcel");
                putField(cmdVars, "tblNo", 9, new Short((short) tableNo));
                hall.sendRequest(cmdVars);
                cmdVars = null;
                exitGame();
                break;
            }
            if (currentSeat == mySeat && !menuOpen) {
                handlePlayKey(Canvas.KEY_NUM1);
                break;
            }
            game.showHelpDialog((byte) 0);
            break;
        case KEY_FIRE:
        case Canvas.KEY_NUM5:
            if (offlineFlag) {
                exiting = true;
                exitGame();
                break;
            }
            
            if (quitDialog) {
                break;
            }
            
            if (menuOpen) {
                onMenuSelect(menuCursor);
                break;
            }
            
            // 选中或取消选中光标处的牌
            if (countdown > 0 && !timerPaused) {
                // Toggling keeps selectedCount equal to the number of flags that are set.
                if (selectedFlags[cardCursor] == 0) {
                    selectedFlags[cardCursor] = 1;
                    selectedCount += 1;
                } else {
                    selectedFlags[cardCursor] = 0;
                    selectedCount -= 1;
                }
                System.out.println("play_outCardNum =" + selectedCount);
            }
            break;
        case KEY_DOWN:
        case Canvas.KEY_NUM8:
            if (menuOpen && key == Canvas.KEY_NUM8) {
                quitDialog = true;
                menuOpen = false;
                break;
            }
            if (offlineFlag) {
                break;
            }
            if (menuOpen) {
                menuCursor += 1;
                if (menuCursor > 1)
                    menuCursor = 0;
                break;
            }
            // Down jumps one row of 10 and clamps to the last card. For example, a 17-card hand
            // with the cursor at 8 goes to 18, clamped to 16. Hands of fewer than 10 cards ignore
            // the key.
            if (showingResult || mySeat < 0 || handCards.length < 10) {
                break;
            }
            cardCursor += 10;
            if (cardCursor >= handCards.length) {
                cardCursor = handCards.length - 1;
            }
            break;
        case KEY_UP:
        case Canvas.KEY_NUM2:
            if (offlineFlag) {
                break;
            }
            if (menuOpen) {
                menuCursor -= 1;
                if (menuCursor < 0)
                    menuCursor = 1;
                break;
            }
            // Up moves back a row only from the second row, that is, with the cursor at 10 or
            // more.
            if (showingResult || cardCursor < 10 || mySeat != currentSeat && cardCursor < 10) {
                break;
            }
            cardCursor -= 10;
            break;
        case Canvas.KEY_STAR:
            // 提示出牌
            if (offlineFlag || showingResult || mySeat != currentSeat) {
                break;
            }
            showHint(HINT_PREV);
            break;
        case Canvas.KEY_NUM0:
            // 清除所有选中的牌 (a spectator holds no hand)
            if (offlineFlag || showingResult || handCards == null) {
                break;
            }
            selectedFlags = null;
            selectedFlags = new byte[handCards.length];
            selectedCount = 0;
            break;
        case Canvas.KEY_NUM1:
            if (menuOpen) {
                game.showHelpDialog((byte) 0);
                menuOpen = false;
                break;
            }
            // Playing needs the own turn, a running and unpaused clock, and no result banner.
            if (offlineFlag || showingResult || countdown <= 0 || timerPaused || mySeat != currentSeat) {
                break;
            }
            playSelected();
            break;
        case Canvas.KEY_NUM3:
            // 不出，自己是最大出牌方时不能不出
            if (offlineFlag || showingResult || mySeat != currentSeat || mySeat == maxLoc) {
                break;
            }
            // passTurn updates the local view first; sendShowCards then sends scard with no
            // outcard field.
            passTurn();
            sendShowCards();
            needScard = true;
            break;
        default:
            break;
        }
    }
    
    /**
     * Works only when following; when this seat leads it does nothing. The first call in a turn
     * asks cardRules.suggestMoves for the hand against maxLoc's play, and HINT_PREV starts from
     * the last suggestion. Each call clears the selection, marks one suggestion and then steps
     * hintIndex. With 3 suggestions, star selects 2, then 1, then 0, then 2 again. If there are no
     * suggestions at all, this seat passes.
     */
    private void showHint(byte mode) {
        // 只有跟牌时才有提示
        if (maxLoc == currentSeat) {
            return;
        }
        
        if (!hintsLoaded) {
            hintIndex = 0;
            hintList = cardRules.suggestMoves(handCards,
                    (byte[]) playerCards.get("player" + maxLoc), serviceId);
            if (mode == HINT_PREV && hintList != null) {
                hintIndex = hintList.size() - 1;
            }
            hintsLoaded = true;
        }

        if (hintList == null || hintList.size() == 0) {
            // 没有能压过的牌，不出
            passTurn();
            sendShowCards();
            needScard = true;
            return;
        }
        
        selectedCount = 0;
        selectedFlags = null;
        selectedFlags = new byte[handCards.length];

        byte[] hintCard = (byte[]) hintList.elementAt(hintIndex);
        
        if (mode != HINT_NO_DEFAULT) {
            for (int i = 0; i < hintCard.length; i++) {
                selectedFlags[hintCard[i]] = 1;
                selectedCount++;
            }
        }
        if (mode == HINT_NEXT) {
            hintIndex += 1;
            if (hintIndex >= hintList.size()) {
                hintIndex = 0;
            }
        } else {
            hintIndex -= 1;
            if (hintIndex < 0) {
                hintIndex = hintList.size() - 1;
            }
        }
    }
    
    /**
     * Turns the flagged cards into selectedCards, in hand order and then sorted. Leading needs
     * only a type from getType other than -1; following needs beats against maxLoc's play. A valid
     * play is removed from the hand by discardCards and then sent by sendOutCards, and an invalid
     * one raises the banner. With nothing selected, nothing happens.
     */
    private void playSelected() {
        selectedCards = null;
        if (selectedCount > 0) {
            selectedCards = new byte[selectedCount];
            int ii = 0;
            for (int k = 0; k < selectedFlags.length; k++) {
                if (selectedFlags[k] == 1) {
                    selectedCards[ii] = handCards[k];
                    ii++;
                }
            }
            sortCards(selectedCards);
        }

        int cardType = -1;
        if (maxLoc == currentSeat && selectedCount != 0 && selectedCards != null) {
            // 自己先出牌，只需牌型合法
            System.out.println("cardType=" + cardRules.getType(selectedCards, serviceId));
            if ((cardType = cardRules.getType(selectedCards, serviceId)) != -1) {
                // 炸弹牌型翻倍
                if (cardType == 7 || cardType == 11)
                    currentPoint *= 2;
                // For example, a stake of 3 becomes 6; the next npc or psc then sets the stake
                // from the server's point value.
                discardCards(selectedCards);
                sendOutCards(selectedCards);
                cardsSent = true;
            } else {
                invalidCards = true;
            }
        } else if (selectedCount != 0) {
            // 跟牌，需要压过最大的一手
            System.out.println("cardCompare=" + cardRules.beats(selectedCards,
                    (byte[]) playerCards.get("player" + maxLoc), serviceId));
            if (cardRules.beats(selectedCards,
                    (byte[]) playerCards.get("player" + maxLoc), serviceId)) {
                discardCards(selectedCards);
                sendOutCards(selectedCards);
                cardsSent = true;
            } else {
                invalidCards = true;
            }
        }
    }

    /**
     * 从手牌中移除已出的牌
     */
    private void discardCards(byte[] outCards) {
        byte[] remaining = null;
        // The new hand keeps every unflagged card in order, so it stays sorted. Its size is the
        // hand minus the played cards, for example 20 - 3 = 17, which requires outCards to be
        // exactly the flagged cards.
        remaining = new byte[handCards.length - outCards.length];
        int kept = 0;
        for (int k = 0; k < selectedFlags.length; k++) {
            if (selectedFlags[k] == 0) {
                remaining[kept] = handCards[k];
                kept++;
            }
        }

        handCards = null;
        handCards = remaining;
        remaining = null;
        
        // The own table slot is filled from cardRules.getCards(), not from outCards.
        byte[] remainCards = cardRules.getCards();
        playerCards.put("player" + mySeat, remainCards);
       
        selectedCount = 0;
        // The clock, selection, turn and cursor are then reset as though the move were already
        // confirmed; scardok later applies the server's view.
        countdown = DOUDIZHU_COUNTDOWN_VALUE;

        selectedFlags = null;
        selectedFlags = new byte[handCards.length];
        
        currentSeat++;
        if (currentSeat >= 3)
            currentSeat = 0;

        cardCursor = 0;
        
        playSound(1);
    }
    
    /**
     * Score-screen keys. soft2 leaves: a seated player sends quit/desk, a spectator sends
     * seat/watcel, and both exit. soft1 exits if a player has left. Otherwise a spectator may
     * resume once three readies have been counted, and a seated player toggles its ready mark and
     * sends ready or unready to match.
     */
    private void handleResultKey(int key) {
        switch (key) {
        case KEY_SOFT2:
            if (mySeat >= 0) {
                Hashtable cmdVars = new Hashtable();
                cmdVars.put("cmd", "quit");
                putField(cmdVars, "subcmd", 4, "desk");
                hall.sendRequest(cmdVars);
                cmdVars = null;
                // If a player has left, playerName already holds that name and is kept for
                // enterGameTable.
                if (!playerLeft)
                    playerName = seatNames[mySeat];
            } else {
                Hashtable cmdVars = new Hashtable();
                cmdVars.put("cmd", "seat");
                putField(cmdVars, "subCmd", 4, "watcel");
                putField(cmdVars, "tblNo", 9, new Short((short) tableNo));
                hall.sendRequest(cmdVars);
                cmdVars = null;
            }
            exiting = true;
            exitGame();
            break;
        case KEY_SOFT1:
            if (playerLeft) {
                exitGame();
                break;
            }
            // The spectator also sends ready, then clears the seat marks and table cards and
            // returns to the play view with the counter at 0.
            if (mySeat < 0 && readyCount == 3) {
                Hashtable cmdVars = new Hashtable();
                cmdVars.put("cmd", "card");
                putField(cmdVars, "subcmd", 4, "ready");
                hall.sendRequest(cmdVars);
                cmdVars = null;
                for (int i = 0; i < 3; i++) {
                    seatDone[i] = false;
                    playerCards.remove("player" + i);
                }
                showingResult = false;
                state = STATE_PLAYING;
                readyCount = 0;
                break;
            }
            if (mySeat < 0) {
                break;
            }
            if (readyFlags[mySeat] == 0) {
                readyFlags[mySeat] = 1;
                Hashtable cmdVars = new Hashtable();
                cmdVars.put("cmd", "card");
                putField(cmdVars, "subcmd", 4, "ready");
                hall.sendRequest(cmdVars);
                cmdVars = null;
                break;
            }
            readyFlags[mySeat] = 0;
            Hashtable cmdVars = new Hashtable();
            cmdVars.put("cmd", "card");
            putField(cmdVars, "subcmd", 4, "unready");
            hall.sendRequest(cmdVars);
            cmdVars = null;
            break;
        default:
            break;
        }
    }

    /**
     * 以 key + 类型字符 作为键写入消息
     */
    private void putField(Hashtable vars, Object key, int sep, Object value) {
        // The stored key is the field name followed by one character with code sep. This class
        // pairs 4 with strings, 0 with Integer, 5 with byte arrays and 9 with Short, so "subcmd"
        // with sep 4 is stored as subcmd plus char 4.
        StringBuffer fullKey = new StringBuffer("");
        fullKey.append(key);
        fullKey.append((char) sep);
        vars.put(fullKey.toString(), value);
        vars = null;
    }
    
    /**
     * Sends the bid as card/ante with an Integer point: 0 when zeroAnte marks a pass, otherwise
     * currentPoint. Both zero-bid flags are then cleared, so the next bid starts fresh.
     */
    private void sendAnte() {
        Hashtable cmdVars = new Hashtable();
        cmdVars.put("cmd", "card");
        putField(cmdVars, "subcmd", 4, "ante");
        if (zeroAnte) {
            putField(cmdVars, "point", 0, new Integer(0));
        } else {
            putField(cmdVars, "point", 0, new Integer(currentPoint));
        }
        hall.sendRequest(cmdVars);
        cmdVars = null;
        
        pendingZeroAnte = false;
        zeroAnte = false;
    }
    
    /**
     * The local side of a pass: it moves the turn on, clears the selection, restarts the clock at
     * 30 and marks the own seat as passed, so drawPlayerCards shows the marker. The caller then
     * sends scard.
     */
    private void passTurn() {
        currentSeat += 1;
        selectedFlags = null;
        selectedFlags = new byte[handCards.length];
        selectedCount = 0;
        countdown = DOUDIZHU_COUNTDOWN_VALUE;
        if (currentSeat >= 3)
            currentSeat = 0;
        seatDone[mySeat] = true;
        
        playSound(2);
    }
    
    /**
     * 通知服务器本轮不出
     */
    private void sendShowCards() {
        // Uses the same scard subcommand as sendOutCards, but without an outcard field.
        Hashtable cmdVars = new Hashtable();
        cmdVars.put("cmd", "card");
        putField(cmdVars, "subcmd", 4, "scard");
        hall.sendRequest(cmdVars);
        cmdVars = null;
        needScard = false;
    }
    
    /**
     * Sends the play as card/scard with the cards under outcard (type char 5) and logs them.
     */
    private void sendOutCards(byte[] outCards) {
        for (int i = 0; i < outCards.length; i++)
            System.out.print(outCards[i] + ",");
        System.out.println();
        
        Hashtable cmdVars = new Hashtable();
        cmdVars.put("cmd", "card");
        putField(cmdVars, "subcmd", 4, "scard");
        putField(cmdVars, "outcard", 5, outCards);
        hall.sendRequest(cmdVars);
        cmdVars = null;
        
        cardsSent = false;
        cardsOutSent = true;
    }
    
    /**
     * Chat. A spectator speaks under the hall user name and a seated player under its seat name.
     * Send mode 0 targets the desk channel and any other mode the ddz_hall channel. The line also
     * goes into the local history, and when it is the only entry the ticker starts at 169 instead
     * of 226, so it appears sooner.
     */
    public void say(String saying) {
        if (mySeat < 0) {
            if (ChatHallUi.getSendMode() == 0) {
                hall.sendChannelMessage(hall.getUserName() + "说：" + saying, "desk");
            } else {
                hall.sendChannelMessage(hall.getUserName() + "说：" + saying, "ddz_hall");
            }
            ChatHallUi.addTalkMessage(hall.getUserName() + "说：" + saying, (byte) 0);
            
            if (ChatHallUi.talkHistory.size() == 1) {
                scrollX = 169;
            }
        } else {
            if (ChatHallUi.getSendMode() == 0) {
                hall.sendChannelMessage(seatNames[mySeat] + "说：" + saying, "desk");
            } else {
                hall.sendChannelMessage(seatNames[mySeat] + "说：" + saying, "ddz_hall");
            }
            ChatHallUi.addTalkMessage(seatNames[mySeat] + "说：" + saying, (byte) 0);
            
            if (ChatHallUi.talkHistory.size() == 1) {
                scrollX = 169;
            }
        }
    }
    
    /**
     * 通知服务器开始计时
     */
    private void startTimer() {
        // Also unpauses the local clock, so a countdown that reaches zero now sends a timeout. It
        // pairs with the time/end request sent on a timeout and on reconnect.
        timerPaused = false;
        Hashtable cmdVars = new Hashtable();
        cmdVars.put("cmd", "card");
        putField(cmdVars, "subcmd", 4, "time");
        putField(cmdVars, "time", 4, "begin");
        hall.sendRequest(cmdVars);
        cmdVars = null;
    }
    
    /**
     * Applies one server message. Messages under cmd card are chosen by subcmd, seat/watcel ends
     * spectating, and exception marks the link as broken. Each subcommand reads its fields by name
     * with direct casts to Integer or byte[].
     */
    public void handleMessage(Hashtable vars) {
        if ("card".equals(vars.get("cmd"))) {
            if ("deal".equals(vars.get("subcmd"))) {
                System.out.println("======deal========");
                
                // A deal clears every seat's pass mark and table cards, resets the bid, takes the
                // new hand and sorts it, and sets every card count to 17.
                for (int i = 0; i < 3; i++) {
                    seatDone[i] = false;
                    playerCards.remove("player" + i);
                }
                currentPoint = 0;
                
                handCards = (byte[]) vars.get("card");
                for (int i = 0; i < handCards.length; i++) {
                    System.out.print(handCards[i] + ",");
                }
                System.out.println();
                
                selectedFlags = new byte[handCards.length];
                selectedCount = 0;
                sortCards(handCards);
                
                for (int i = 0; i < 3; i++) {
                    playerCards.remove("player" + i);
                }
                seatCardCounts[0] = seatCardCounts[1] = seatCardCounts[2] = 17;
               
                handCursor = 0;
                showingResult = false;
                pendingZeroAnte = false;
                zeroAnte = false;
                
                // 断线重连，恢复牌局
                if (((Integer) vars.get("relog")).intValue() == 1 && !needInit) {
                    // relog 1 on a first deal rebuilds an interrupted hand. The leader and its
                    // cards come back and the clock is ended with time/end. If bossloc is present,
                    // play had already started; otherwise nextloc puts the hand back into bidding.
                    // A copy of the hand is taken for npc.
                    if (vars.get("maxloc") != null)
                        maxLoc = ((Integer) vars.get("maxloc")).intValue();
                    if (vars.get("mcard") != null)
                        playerCards.put("player" + maxLoc, (byte[]) vars.get("mcard"));
                    Hashtable timeMsg = new Hashtable();
                    timeMsg.put("cmd", "card");
                    putField(timeMsg, "subcmd", 4, "time");
                    putField(timeMsg, "time", 4, "end");
                    hall.sendRequest(timeMsg);
                    
                    if (vars.get("bossloc") != null) {
                        bossSeat = ((Integer) vars.get("bossloc")).intValue();
                        state = STATE_PLAYING;
                    } else if (vars.get("nextloc") != null) {
                        currentSeat = ((Integer) vars.get("nextloc")).intValue();
                        state = STATE_WAITING;
                    }
                    originalHand = new byte[handCards.length];
                    System.arraycopy(handCards, 0, originalHand, 0, handCards.length);
                    needInit = true;
                    game.setScreenId((byte) 101);
                }
            } else if ("anteok".equals(vars.get("subcmd")) || "ante".equals(vars.get("subcmd"))) {
                // 无需处理
            } else if ("acp".equals(vars.get("subcmd"))) {
                // A bid was accepted. The stake, the next bidder and a fresh clock are set, and
                // the timer starts if the turn is this seat's. Only the first acp of a hand, while
                // needInit is false, switches to the bidding screen and plays sound 0.
                thisLoc = ((Integer) vars.get("thisloc")).intValue();
                currentPoint = ((Integer) vars.get("point")).intValue();
                currentSeat = ((Integer) vars.get("nextloc")).intValue();
                countdown = DOUDIZHU_COUNTDOWN_VALUE;
                lastTimerTick = System.currentTimeMillis();
                
                if (currentSeat == mySeat) {
                    startTimer();
                }

                pendingZeroAnte = false;
                if (!needInit) {
                    state = STATE_WAITING;
                    needInit = true;
                    game.setScreenId((byte) 101);
                    playSound(0);
                }
            } else if ("aover".equals(vars.get("subcmd"))) {
                // 叫分结束，确定地主
                thisLoc = ((Integer) vars.get("thisloc")).intValue();
                currentPoint = ((Integer) vars.get("point")).intValue();
                currentSeat = ((Integer) vars.get("nextloc")).intValue();
                bossSeat = ((Integer) vars.get("bossloc")).intValue();
                lastCards = (byte[]) vars.get("lastcard");
                maxLoc = bossSeat;
                System.out.println("=============================");
                for (int i = 0; i < lastCards.length; i++) {
                    System.out.print(lastCards[i] + ",");
                }
                System.out.println("=============================");
                
                if (mySeat >= 0) {
                    // Seated players get a 40-second clock for the first play.
                    countdown = DOUDIZHU_COUNTDOWN_OVER_VALUE;
                    if (bossSeat == mySeat) {
                        // 地主拿到三张底牌
                        byte[] fullHand = new byte[20];
                        for (int k = 0; k < handCards.length; k++) {
                            fullHand[k] = handCards[k];
                        }
                        // The landlord's 17 cards fill positions 0 to 16 and the bottom cards go
                        // to 17, 18 and 19 before sorting. fullHand has a fixed length of 20, so
                        // this expects a 17-card hand.
                        fullHand[17] = lastCards[0];
                        fullHand[18] = lastCards[1];
                        fullHand[19] = lastCards[2];
                        
                        handCards = null;
                        handCards = fullHand;
                        sortCards(handCards);
                        
                        countdown = DOUDIZHU_COUNTDOWN_OVER_VALUE;
                        playSound(3);
                    }
                    cardMode = false;
                    
                    selectedFlags = null;
                    selectedFlags = new byte[handCards.length];
                    
                    seatCardCounts[bossSeat] = 20;
                    lastTimerTick = System.currentTimeMillis();
                    
                    if (currentSeat == mySeat) {
                        startTimer();
                    }
                    
                    // setHintPending records the request only in autoplay, so autoAct can act when
                    // this seat is to move.
                    setHintPending(true);
                    
                    originalHand = new byte[handCards.length];
                    System.arraycopy(handCards, 0, originalHand, 0, handCards.length);
                } else {
                    // Spectators rebuild the counts as 17 each and 20 for the landlord.
                    seatCardCounts = new byte[3];
                    seatCardCounts[0] = seatCardCounts[1] = seatCardCounts[2] = 17;
                    seatCardCounts[bossSeat] = 20;
                }
                if (!needInit) {
                    needInit = true;
                    game.setScreenId((byte) 101);
                }
                state = STATE_PLAYING;
            } else if ("scardok".equals(vars.get("subcmd"))) {
                // The server confirmed the own scard. pcount 0 marks the own pass, and any other
                // count makes this seat the leader. The next seat's old table cards are cleared,
                // and when the next seat is the leader the whole table clears for a new trick. For
                // example, seat 0 plays, seats 1 and 2 pass, and nextloc 0 equals maxLoc 0, so all
                // three slots clear.
                currentPoint = ((Integer) vars.get("point")).intValue();
                int pcount = ((Integer) vars.get("pcount")).intValue();
                currentSeat = ((Integer) vars.get("nextloc")).intValue();
                if (pcount == 0) {
                    seatDone[mySeat] = true;
                    selectedFlags = null;
                    selectedFlags = new byte[handCards.length];
                    selectedCount = 0;
                } else {
                    maxLoc = mySeat;
                }
                seatDone[currentSeat] = false;
                playerCards.remove("player" + currentSeat);
                if (maxLoc == currentSeat) {
                    for (int i = 0; i < seatDone.length; i++) {
                        seatDone[i] = false;
                        playerCards.remove("player" + i);
                    }
                }
                
                // A copy of the hand is taken after the server's confirmation, so npc can restore
                // from it.
                originalHand = new byte[handCards.length];
                System.arraycopy(handCards, 0, originalHand, 0, handCards.length);
                
                countdown = DOUDIZHU_COUNTDOWN_VALUE;
                lastTimerTick = System.currentTimeMillis();
            } else if ("npc".equals(vars.get("subcmd"))) {
                // A move made for a seat, which may be this one. The stake, leader, next seat and
                // mover come from the server. The mover's table slot shows its cards or a pass
                // mark, and outside autoplay another seat's move is followed by a 100 ms pause.
                countdown = DOUDIZHU_COUNTDOWN_VALUE;
                lastTimerTick = System.currentTimeMillis();
                
                currentPoint = ((Integer) vars.get("point")).intValue();
                maxLoc = ((Integer) vars.get("maxloc")).intValue();
                currentSeat = ((Integer) vars.get("nextloc")).intValue();
                thisLoc = ((Integer) vars.get("thisloc")).intValue();
                
                int cardCount = ((Integer) vars.get("remain")).intValue();
                
                if (vars.get("outcard") != null) {
                    playerCards.put("player" + thisLoc, vars.get("outcard"));
                    
                    if (thisLoc != mySeat) {
                        // The play sound (1) or pass sound (2) is heard only for another seat's
                        // move when the turn is not passing to this seat.
                        if (currentSeat != mySeat)
                            playSound(1);
                        if (!autoPlay)
                            try {
                                Thread.currentThread();
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }
                } else {
                    playerCards.remove("player" + thisLoc);
                    seatDone[thisLoc] = true;
                    if (thisLoc == mySeat) {
                        selectedFlags = null;
                        selectedFlags = new byte[handCards.length];
                        selectedCount = 0;
                    }
                    
                    if (thisLoc != mySeat) {
                        if (currentSeat != mySeat)
                            playSound(2);
                        if (!autoPlay)
                            try {
                                Thread.currentThread();
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }
                }
                
                // Same trick reset as in scardok; a turn passed to this seat gets fresh hints, as in psc.
                seatDone[currentSeat] = false;
                playerCards.remove("player" + currentSeat);
                if (maxLoc == currentSeat) {
                    for (int i = 0; i < seatDone.length; i++) {
                        seatDone[i] = false;
                        playerCards.remove("player" + i);
                    }
                } else if (currentSeat == mySeat) {
                    hintsLoaded = false;
                }
                
                // 恢复出牌前的手牌
                handCards = new byte[originalHand.length];
                // The restore happens on every npc, so any local change to the hand since the last
                // copy is replaced by that copy.
                System.arraycopy(originalHand, 0, handCards, 0, originalHand.length);

                // 服务器替自己出了牌，从手牌中移除
                if (thisLoc == mySeat && vars.get("outcard") != null) {
                    // The new hand is sized from the server's remain count, and every outcard
                    // value is removed from the snapshot.
                    byte[] newCards = new byte[cardCount];
                    // Each copied card is kept unless an outcard value equals it. For example, a
                    // copy of 10 cards, an outcard of 2 and remain 8 leaves 8 cards in their
                    // order.
                    byte[] outCards = (byte[]) vars.get("outcard");
                    int kk = 0;
                    for (int k = 0; k < handCards.length; k++) {
                        int o = 0;
                        while (o < outCards.length && handCards[k] != outCards[o]) o++;
                        if (o == outCards.length) {
                            newCards[kk] = handCards[k];
                            kk++;
                        }
                    }

                    handCards = null;
                    handCards = newCards;
                    selectedFlags = null;
                    selectedFlags = new byte[handCards.length];
                    selectedCount = 0;
                }
                // The mover's counter takes the server's remain value.
                seatCardCounts[thisLoc] = (byte) cardCount;
                
                cardMode = false;
                cardsSent = false;
                needScard = false;
            } else if ("psc".equals(vars.get("subcmd"))) {
                // Another seat's move as broadcast by the server. A message about this seat's own
                // move returns right after the shared fields are stored.
                countdown = DOUDIZHU_COUNTDOWN_VALUE;
                lastTimerTick = System.currentTimeMillis();
                
                currentPoint = ((Integer) vars.get("point")).intValue();
                maxLoc = ((Integer) vars.get("maxloc")).intValue();
                currentSeat = ((Integer) vars.get("nextloc")).intValue();
                thisLoc = ((Integer) vars.get("thisloc")).intValue();
                
                int cardCount = ((Integer) vars.get("remain")).intValue();
                
                if (thisLoc == mySeat) {
                    return;
                }
                
                // When the turn comes to this seat, a copy of the hand is taken first, so a later
                // npc made for this seat restores the right cards.
                if (currentSeat == mySeat) {
                    originalHand = new byte[handCards.length];
                    System.arraycopy(handCards, 0, originalHand, 0, handCards.length);
                }
                
                if (vars.get("outcard") != null) {
                    playerCards.put("player" + thisLoc, vars.get("outcard"));
                    
                    if (thisLoc != mySeat) {
                        if (currentSeat != mySeat)
                            playSound(1);
                        if (!autoPlay)
                            try {
                                Thread.currentThread();
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }
                } else {
                    playerCards.remove("player" + thisLoc);
                    seatDone[thisLoc] = true;
                    if (thisLoc == mySeat) {
                        selectedFlags = null;
                        selectedFlags = new byte[handCards.length];
                        selectedCount = 0;
                    }
                    
                    if (thisLoc != mySeat) {
                        if (currentSeat != mySeat)
                            playSound(2);
                        if (!autoPlay)
                            try {
                                Thread.currentThread();
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }
                }
                
                seatDone[currentSeat] = false;
                playerCards.remove("player" + currentSeat);
                if (maxLoc == currentSeat) {
                    for (int i = 0; i < seatDone.length; i++) {
                        seatDone[i] = false;
                        playerCards.remove("player" + i);
                    }
                } else if (currentSeat == mySeat) {
                    // When the turn comes to this seat without starting a new trick, hints are
                    // reloaded and the own slot and cardMode are cleared.
                    hintsLoaded = false;
                    seatDone[mySeat] = false;
                    playerCards.remove("player" + mySeat);
                    cardMode = false;
                }
                
                seatCardCounts[thisLoc] = (byte) cardCount;

                // On this seat's turn the timer starts and sound 3 plays, and a hint request is
                // queued for autoplay. A timeout that leaving autoplay has not cleared switches
                // autoplay back on and is then cleared.
                if (currentSeat == mySeat) {
                    startTimer();
                    // 上一轮超时过，继续托管
                    if (timeoutCount > 0) {
                        timeoutCount = 0;
                        setAutoPlay(true);
                    }
                    setHintPending(true);
                    playSound(3);
                }

                cardMode = false;
                cardsSent = false;
                needScard = false;
            } else if ("res".equals(vars.get("subcmd"))) {
                // The landlord gets point, and each other seat gets -point / 2 with Java's
                // truncation toward zero. For example, point 6 gives +6, -3 and -3; point -4 gives
                // -4, +2 and +2; point 5 gives +5, -2 and -2. The round scores are then added into
                // the totals.
                bossSeat = ((Integer) vars.get("bossloc")).intValue();
                int point = ((Integer) vars.get("point")).intValue();
                
                roundScores[0] = -point / 2;
                roundScores[1] = -point / 2;
                roundScores[2] = -point / 2;
                roundScores[bossSeat] = point;
                
                for (int i = 0; i < totalScores.length; i++) {
                    totalScores[i] += roundScores[i];
                }
                if (point > 0)
                    resultText = "地主赢了！";
                else
                    resultText = "地主输了！";
                
                // The table map is refilled with each seat's remaining cards, sorted, for the
                // end-of-hand view; a spectator gets a new map first.
                playerCards.clear();
                if (mySeat < 0) {
                    playerCards = null;
                    playerCards = new Hashtable();
                }
                for (int i = 0; i < 3; i++) {
                    seatDone[i] = false;
                    if (vars.get("recards" + i) != null) {
                        byte[] recards = (byte[]) vars.get("recards" + i);
                        sortCards(recards);
                        playerCards.put("player" + i, recards);
                        System.out.println("========over111111111==============");
                    }
                }
                // drawCards in mode 10 reads selectedFlags for the spectator's seat 0 cards, so
                // the flags are sized to that array, when recards0 came.
                if (mySeat < 0 && playerCards.get("player0") != null) {
                    selectedFlags = new byte[((byte[]) playerCards.get("player0")).length];
                }
                
                System.out.println("========over==============");

                // Ready marks start at 0 for the next hand. The banner then runs for 5 s from
                // resultStartTime, and needInit false lets the next hand switch screens again.
                if (readyFlags != null)
                    readyFlags = null;
                readyFlags = new int[3];
                showingResult = true;
                if (resultLines != null)
                    resultLines = null;
                resultLines = new String[3];
                for (int i = 0; i < resultLines.length; i++) {
                    resultLines[i] = seatNames[i] + "所得分:" + roundScores[i]
                            + " 总分:" + totalScores[i];
                }
                resultScroll = 167;
                resultStartTime = System.currentTimeMillis();
                
                needInit = false;
            } else if ("watch".equals(vars.get("subcmd"))) {
                // A spectator joining mid-hand takes the stake, landlord, bottom cards and card
                // counts array straight from the server, then moves to the play screen.
                currentPoint = ((Integer) vars.get("point")).intValue();
                bossSeat = ((Integer) vars.get("bossloc")).intValue();
                lastCards = (byte[]) vars.get("lastcard");
                seatCardCounts = (byte[]) vars.get("remain");
                
                state = STATE_PLAYING;
                needInit = true;
                game.setScreenId((byte) 101);
                System.out.println("watch ok");
            } else if ("qdok".equals(vars.get("subcmd"))) {
                // 无需处理
            } else if ("qdesk".equals(vars.get("subcmd"))) {
                // 有玩家离开牌桌
                if (showingResult) {
                    // During the result banner or on the score screen, the leaver's row is blanked
                    // (avatar -1) and the player-left line starts at x 176; in the banner case the
                    // screen also jumps to the score screen. In the middle of a hand, the offline
                    // dialog shows instead and the leave prompt closes.
                    int loc = ((Integer) vars.get("loc")).intValue();
                    seatAvatars[loc] = -1;
                    playerName = vars.get("pname").toString();
                    playerLeft = true;
                    nameScrollX = 176;
                    state = STATE_RESULT;
                } else if (state == STATE_RESULT) {
                    int loc = ((Integer) vars.get("loc")).intValue();
                    seatAvatars[loc] = -1;
                    playerName = vars.get("pname").toString();
                    playerLeft = true;
                    nameScrollX = 176;
                } else {
                    playerName = vars.get("pname").toString();
                    offlineFlag = true;
                    quitDialog = false;
                }
            } else if ("offline".equals(vars.get("subcmd"))) {
                playerName = vars.get("pname").toString();
                offlineFlag = true;
                quitDialog = false;
            } else if ("ready".equals(vars.get("subcmd"))) {
                // ready and unready index readyFlags by the sender's loc. Spectators also keep
                // readyCount, which controls their soft1 on the score screen.
                readyFlags[((Integer) vars.get("loc")).byteValue()] = 1;
                if (mySeat < 0) {
                    readyCount++;
                }
            } else if ("unready".equals(vars.get("subcmd"))) {
                readyFlags[((Integer) vars.get("loc")).byteValue()] = 0;
                if (mySeat < 0) {
                    readyCount--;
                }
            }
        } else if ("seat".equals(vars.get("cmd")) && "watcel".equals(vars.get("subCmd"))) {
            // The server's answer to watcel: a spectator still at the table leaves now.
            if (active)
                exitGame();
        } else if ("exception".equals(vars.get("cmd"))) {
            // The exception command only sets the flag. paint shows the notice, and onKey reports
            // it to the hall on soft1, fire or 5.
            networkBroken = true;
        }
    }
    
    /**
     * True for spectators, whose seat number is negative.
     */
    public boolean isWatching() {
        return mySeat < 0;
    }
    
    /**
     * Entering autoplay queues one action through setHintPending, which stores it because autoPlay
     * is assigned first. Leaving autoplay clears timeoutCount, so psc does not switch autoplay
     * back on.
     */
    public void setAutoPlay(boolean enabled) {
        autoPlay = enabled;
        if (!autoPlay) {
            timeoutCount = 0;
        } else {
            setHintPending(true);
        }
    }
    
    /**
     * Ignored outside autoplay, so turn messages can call it in every case.
     */
    public void setHintPending(boolean pending) {
        if (autoPlay) {
            hintPending = pending;
        }
    }
    
    /**
     * Drops a queued autoplay action; the timeout path calls it right after setAutoPlay(true).
     */
    public void clearHint() {
        hintPending = false;
    }
    
    /**
     * 托管时自动叫分或出牌
     */
    public void autoAct() {
        switch (state) {
        case STATE_WAITING:
            // While bidding, autoplay passes when it is this seat's turn and a request is pending.
            // The turn then moves on locally, so the bid is sent only once.
            if (!hintPending || showingResult || offlineFlag || currentSeat != mySeat) {
                break;
            }
            // 托管时不叫分
            zeroAnte = true;
            // As for a bid by key, the turn is advanced locally, so the bid goes once. The next acp
            // sets it from the server.
            currentSeat += 1;
            if (currentSeat >= 3)
                currentSeat = 0;
            sendAnte();
            break;
        case STATE_PLAYING:
            if (!hintPending || currentSeat != mySeat) {
                break;
            }

            // When following, autoplay takes a hint and plays it, but only when the landlord leads
            // or this seat is the landlord; a non-landlord seat behind the other non-landlord seat
            // passes. If showHint finds nothing, it passes by itself and moves currentSeat on, so
            // the key-1 call that follows fails its turn check.
            if (maxLoc != currentSeat) {
                if (offlineFlag || showingResult) {
                    break;
                }
                if (maxLoc == bossSeat) {
                    showHint(HINT_PREV);
                    handlePlayKey(Canvas.KEY_NUM1);
                } else if (mySeat == bossSeat) {
                    showHint(HINT_PREV);
                    handlePlayKey(Canvas.KEY_NUM1);
                } else {
                    // 同为农民时不压队友
                    passTurn();
                    sendShowCards();
                    needScard = true;
                }
            } else {
                // 先出最小的一张牌
                selectedCount = 1;
                // The hand is sorted largest first, so the last index is the smallest card. The
                // selection is cleared and the count set to match before playing.
                selectedFlags = new byte[handCards.length];
                selectedFlags[selectedFlags.length - 1] = 1;
                playSelected();
            }
            
            // The request is used up after one attempt; the next psc that gives this seat the turn
            // queues another.
            hintPending = false;
            break;
        case STATE_RESULT:
            // Reaching the score screen ends autoplay.
            setAutoPlay(false);
            setHintPending(false);
            break;
        default:
            break;
        }
    }
}
