/*
 * Runs the lobby client of a three-seat card game as one full-screen canvas driven by a screen-id
 * state machine. A 30 ms loop thread started by startThread polls held keys through handleInput,
 * repaints synchronously, and sends keep-alives and table-range requests through the MoMoHall that
 * owns it. The hall calls the show* methods and the table, room and seat update methods to switch
 * screens and push decoded server data; key callbacks and menu actions switch screens and issue
 * requests back through the hall. Everything is drawn in a 128x128 logical area centred on the
 * real display, using sprite regions and rectangle tables. Screen 101 hands painting and keys to a
 * DdzGameScreen overlay.
 */
package unnamed;

import com.selbevex.kjava.netplatform.hall.MoMoHall;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DoudizhuCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Sixteen images loaded from /hall.pak by the constructor; paint and drawTable pick them by
     * fixed index (0 table rows and seats, 1 menu labels, 2 menu item backgrounds, 4 and 15 room
     * list pieces, 12 blinking icon, 13 table digits, 14 seat popup frame).
     */
    public Image[] hallImages = null;
    /**
     * Table-list geometry used by drawTable and the tooltip and popup placement. Rows 4 to 10 are
     * source rectangles {x, y, w, h}; row 5 also sets the seat pitch (25) and, with 3 pixels of
     * gap, the row pitch (28 + 3 = 31). For example, seat 2 on the second visible row gets a clip
     * origin of x = 24 + 2 * 25 = 74 and y = 19 + 1 * 31 = 50.
     */
    private static final int[][] layoutRects = {{3, 19, 0, 0}, {24, 19, 0, 0}, {0, 14, 26, 14}, {0, 114, 26, 14}, {0, 0, 21, 28},
            {21, 0, 25, 28}, {46, 0, 27, 28}, {73, 0, 26, 28}, {99, 0, 18, 15}, {0, 0, 84, 17}, {0, 17, 84, 17},
            {4, 29, 4, 5}};
    /**
     * Source rectangles in hallImages[3]: entry 0 is drawn at the bottom of every table view,
     * entry 1 on the player-info screen.
     */
    public static final int[][] statusRects = {{0, 0, 26, 14}, {0, 14, 26, 14}, {0, 28, 26, 14}, {0, 42, 50, 14}};
    /**
     * Source rectangles {x, y, w, h} in hallImages[6]; entry 2 marks the local player's seat in
     * drawTable and entry 3 marks the seat being waited on by screen 11.
     */
    private static final int[][] cardRects = {{0, 0, 12, 12}, {12, 0, 11, 12}, {0, 4, 11, 7}, {11, 0, 10, 13}};
    /**
     * Source rectangle in hallImages[12] for the blinking auto-match icon; its width 48 also
     * right-aligns the icon at x = 128 - 48 = 80.
     */
    public static final int[] titleRect = {0, 0, 48, 14};
    /**
     * Player-info screen layout as {destX, destY, w, h, srcX, srcY}; row 7 is the clip box for the
     * player name marquee and row 8 the box for the scrolled info lines.
     */
    private static final int[][] panelRects = {{100, 114, 26, 14, 0, 0}, {0, 4, 154, 40, 0, 0}, {0, 28, 10, 10, 17, 11},
            {0, 104, 10, 10, 27, 11}, {0, 0, 0, 0, 0, 0}, {113, 97, 15, 17, 37, 11}, {4, 7, 25, 25, 0, 0},
            {28, 12, 97, 13, 0, 0}, {20, 32, 89, 84, 0, 0}};
    /**
     * Room-list sprites in the same {destX, destY, w, h, srcX, srcY} layout; rows 0 to 2 are drawn
     * once per visible room, shifted down 56 pixels per room, and row 3 is the cursor marker
     * placed at the cursor's visible slot.
     */
    private static final int[][] buttonRects = {{3, 1, 56, 11, 0, 0}, {3, 12, 3, 42, 0, 11}, {55, 12, 4, 42, 52, 11},
            {59, 24, 14, 11, 3, 11}, {69, 1, 56, 14, 0, 53}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0},
            {5, 112, 48, 13, 0, 0}, {75, 112, 49, 13, 48, 0}};
    /**
     * Background of the table list as {x, y, w, h, colour, mode} rows, handed unchanged to
     * ChatHallUi.drawBorderByMode in array order so later rows paint over earlier ones.
     */
    private static final int[][] tableRects = {{0, 0, 128, 128, 0, 0}, {0, 0, 128, 14, 4178431, 0},
            {0, 14, 128, 1, 1084366, 2}, {1, 113, 126, 1, 1084366, 2}, {0, 114, 1, 14, 1084366, 2},
            {2, 114, 124, 14, 4178431, 0}, {126, 114, 1, 14, 9951227, 2}, {1, 16, 125, 1, 4178431, 2},
            {1, 17, 1, 94, 4178431, 2}, {2, 17, 124, 94, 9951227, 0}, {1, 111, 126, 1, 1084366, 2},
            {126, 16, 1, 94, 1084366, 2}};
    /**
     * Background of the player-info screen, in the same {x, y, w, h, colour, mode} form drawn in
     * order.
     */
    private static final int[][] chairRects = {{0, 0, 128, 128, 4178431, 0}, {4, 28, 122, 85, 16763828, 0}, {0, 30, 1, 79, 0, 2},
            {1, 30, 2, 79, 13041437, 0}, {3, 30, 1, 79, 0, 2}, {124, 30, 1, 69, 0, 2}, {125, 29, 2, 69, 13041437, 0},
            {127, 30, 1, 69, 0, 2}, {7, 110, 107, 1, 0, 2}, {7, 111, 107, 2, 13041437, 0}, {7, 114, 107, 1, 0, 2}};
    /**
     * Room-list background in {x, y, w, h, colour, mode} form: row 0 fills the screen, rows 1 to 3
     * repeat per visible room at a 56-pixel pitch, row 2 only for the room under the cursor, and
     * row 4 also bounds the description text.
     */
    private static final int[][] roomRects = {{0, 0, 128, 128, 9951227, 0}, {6, 12, 49, 38, 5921624, 0},
            {6, 12, 49, 38, 16763828, 0}, {3, 48, 49, 1, 0, 2}, {72, 11, 49, 88, 16763828, 0},
            {70, 15, 1, 88, 246271, 0}, {69, 15, 1, 91, 0, 2}, {71, 15, 1, 91, 0, 2}, {122, 15, 1, 91, 16768842, 0},
            {121, 15, 1, 91, 0, 2}, {123, 15, 1, 91, 0, 2}, {71, 99, 50, 1, 0, 2}, {46, 27, 5, 21, 9951227, 0},
            {46, 27, 5, 21, 0, 1}, {46, 27, 5, 21, 16031676, 0}};
    /**
     * Background of the connection-progress screen (screen 2), in {x, y, w, h, colour, mode} rows
     * drawn in order.
     */
    private static final int[][] playerRects = {{0, 0, 128, 128, 0, 0}, {1, 1, 126, 111, 4178431, 0}, {1, 1, 1, 111, 16567298, 2},
            {1, 1, 126, 1, 16567298, 2}, {1, 113, 126, 15, 4178431, 0}, {13, 25, 102, 76, 3158064, 0},
            {65, 24, 50, 1, 0, 2}, {65, 25, 50, 3, 16773632, 0}, {65, 29, 50, 2, 10092032, 0}, {8, 24, 1, 77, 0, 2},
            {9, 24, 3, 77, 10092032, 0}, {12, 24, 1, 77, 0, 2}, {13, 101, 103, 1, 12511227, 2},
            {13, 102, 103, 2, 10092032, 0}, {13, 104, 103, 1, 8551168, 2}, {13, 105, 103, 1, 0, 2},
            {115, 31, 1, 71, 12511227, 2}, {116, 31, 2, 71, 10092032, 0}, {118, 31, 1, 71, 8551168, 2},
            {119, 31, 1, 71, 0, 2}, {120, 31, 2, 71, 16773632, 0}, {122, 31, 1, 71, 0, 2}};
    /**
     * Background of the title screen (screen 0), in {x, y, w, h, colour, mode} rows drawn in
     * order.
     */
    private static final int[][] backgroundRects = {{0, 0, 128, 4, 3815738, 0}, {0, 124, 128, 4, 3815738, 0},
            {0, 4, 128, 120, 10461087, 0}, {2, 6, 124, 116, 6603775, 0}, {2, 6, 1, 116, 11197951, 2},
            {125, 6, 1, 116, 1149902, 2}, {3, 6, 122, 1, 11197951, 2}, {3, 121, 122, 1, 1149902, 2}};
    /**
     * Title-screen sprites from the menu images as {destX, destY, w, h, srcX, srcY}; the first
     * four rows are static, the last is the highlight whose source y moves by its height 13 per
     * menu entry.
     */
    private static final int[][] menuRects = {{9, 8, 112, 68, 0, 0}, {29, 81, 71, 23, 0, 68}, {39, 109, 30, 10, 72, 68},
            {78, 109, 12, 12, 72, 79}, {47, 86, 35, 13, 0, 0}};
    /**
     * Unlike the six-int tables above, these rows are {destX, destY, srcX, srcY, w, h}, matching
     * the argument order of drawSpriteRegion, and so are scrollRects, numberRects and dealerRect.
     */
    private static final int[][] roomListRects = {{8, 7, 0, 0, 58, 25}, {8, 98, 0, 25, 8, 8}, {111, 98, 8, 25, 12, 8},
            {114, 24, 20, 25, 9, 9}};
    private static final int[][] scrollRects = {{87, 87, 0, 0, 41, 41}, {62, 7, 0, 0, 65, 13}, {3, 117, 0, 0, 77, 9}};
    /**
     * Rows 0 and 1 place the tens and units digits of the connection percentage; row 2 is a plain
     * sprite drawn after them.
     */
    private static final int[][] numberRects = {{98, 106, 0, 0, 7, 7}, {103, 103, 0, 0, 7, 7}, {108, 101, 100, 0, 10, 7}};
    private static final int[] dealerRect = {99, 114, 0, 14, 26, 14};
    /**
     * Seat fill colours in drawTable: index 0 for an occupied seat, 1 for the seat under the
     * cursor, 2 for an empty seat.
     */
    private static final int[] seatColors = {16763828, 4178431, 5855577};
    /**
     * Owner of this canvas; every network request, login and exit goes through it, and its isInGame
     * result blocks key handling.
     */
    private MoMoHall hall;
    /**
     * Game screen that takes over paint and key events while screenId is 101; it must be set
     * through setOverlay before that screen is entered.
     */
    private DdzGameScreen overlay;
    private Image[] menuImages = null;
    private int pageIndex;
    /**
     * Current screen: 0 title, 2 connecting, 3 table list, 4 function menu, 5 continue-matching
     * prompt, 6 text tip, 7 help index, 8 help page, 10 seat popup, 11 waiting for the server, 12
     * join prompt, 13 message, 14 room list, 15 player info, 16 and 17 dialogs, 101 game overlay.
     */
    private int screenId;
    /**
     * Screen that dialogs 6, 13 and 16 return to; a negative value on screen 6 stops the loop, and
     * 18 on screen 13 opens the profile and lands on screen 3.
     */
    private int returnScreenId;
    /**
     * Cursor shared by the title menu (0 to 4), the function menu and the help index, so each
     * switch between them resets it.
     */
    private int selectedIndex;
    private int seatMenuIndex;
    private String[] playerInfoLines;
    private String selectedPlayerName;
    private int selectedPlayerHead;
    /**
     * Loop flag for run; clearing it ends the loop, after which run calls hall.exitApp.
     */
    public boolean running;
    /**
     * One timestamp reused by several timers: the 3-second help scroll on screen 2, the one-second
     * timeout ticks on screen 11 and the auto-match bookkeeping.
     */
    private long lastFrameTime;
    /**
     * Time of the last up or down key release on the table list; together with idleSent it lets
     * run send exactly one table-range request per 3-second pause.
     */
    private long lastKeyTime;
    private boolean idleSent;
    private int retryCount;
    /**
     * Seconds spent on screen 11 waiting for a reply; counted in paint and reset whenever a
     * request switches to that screen.
     */
    private int progressTicks;
    private int dropCount;
    /**
     * Zero-based table and seat of the last sit, watch or stand request, used to place the waiting
     * marker on screen 11.
     */
    private int tableNo;
    private int seatNo;
    /**
     * Zero-based cursor position on the table list; the server's table numbers are one higher.
     */
    private int cursorTable;
    private int cursorSeat;
    private int cursorRoom;
    private int roomCapacity;
    private byte roomTotal;
    /**
     * One row per room: [0] the number parsed from "cmd", [1] the player count, [2] 0 when "acc"
     * is true and 1 otherwise.
     */
    private short[][] roomInfo;
    private String[] roomDescs;
    /**
     * Index of the first table row shown; at most visibleRows rows are drawn from here.
     */
    private int scrollOffset;
    private int visibleRows = 3;
    /**
     * Seat records indexed [table][seat][field]: 0 player name or null for a free seat, 1 score
     * text starting with "积分:", 2 head image index as a decimal string, 3 title, 4 games played, 5
     * win rate.
     */
    private String[][][] tableSeats;
    /**
     * Seat of a sit request still awaiting the server, or -1 for none; while set, drawTable paints
     * the local player's head there.
     */
    private int selectedTable = -1;
    private int selectedSeat = -1;
    private short tableCount;
    private byte seatCount;
    private String roomName;
    private byte roomId;
    /**
     * Action codes handed to runMenuAction by the function menu; chosen when the menu opens,
     * depending on whether auto-matching is on.
     */
    private byte[] menuActions;
    /**
     * Label rows for the function menu: entry i selects a 14-pixel row in hallImages[1]; the
     * alternate set differs only in the first label and is used while auto-matching.
     */
    private byte[] menuActionsDefault = {0, 1, 2, 4, 5, 6};
    private byte[] menuActionsAlt = {3, 1, 2, 4, 5, 6};
    /**
     * Indexed by action code, giving that action's digit shortcut (key code minus 48) or -1 for
     * none. With menuActions {0, 9, 4, 8, 6, 7} and the non-matching map, key 51 gives digit 3 and
     * the search stops at action 4, because keyMap[0] = 1, keyMap[9] = 2, keyMap[4] = 3.
     */
    private byte[] keyMap;
    /**
     * Action codes listed in the seat popup; each label row in hallImages[7] is the code minus 1,
     * except code 5 which uses row 3, so {3, 5} shows rows 2 and 3.
     */
    private byte[] seatMenuItems;
    /**
     * Scroll position and text of a server error shown as a marquee on the table list; the text is
     * cleared once it has fully scrolled past.
     */
    private int chatScroll;
    private String chatText;
    /**
     * Messages for the title bar, shown one at a time before the room name or tips; addChatMessage
     * keeps at most 10.
     */
    private Vector messageQueue = new Vector();
    private int messageX;
    private int headId;
    private int score;
    /**
     * Last pressed key or 0 for none; keyPending says whether handleInput still has to act on it.
     * Both are written by the event callbacks and the loop thread.
     */
    private int keyCode;
    private boolean keyPending;
    /**
     * Set when the user cancels auto-matching, which stops the blinking icon even if the hall
     * still reports matching.
     */
    private boolean autoMatchCancelled;
    /**
     * While true, the next table-players update switches to the table list and turns keep-alive
     * on, then clears itself.
     */
    private boolean firstRoomList;
    /**
     * Row of messageTexts shown by screen 6.
     */
    private byte textId;
    private String[] dialogLines;
    /**
     * Fixed dialog texts; row 2 is the continue-matching question of screen 5 and the rest are
     * picked by textId for screen 6.
     */
    private String[][] messageTexts =
            {{"正在为您匹配座位", "请稍候"}, {"正在为您取消匹配座位"}, {"是否继续匹配座位?"}, {"网络连接中断", ""},
                    {"...登陆失败...", "请检查用户名和密码"}, {"您已禁止访问网络!", "请重新开启游戏！"}};
    /**
     * Index into connStepNames, kept in 0 to 3 by setConnStep.
     */
    private byte connStep;
    /**
     * Percentage shown on screen 2, kept between the current step's floor and 99.
     */
    private int connProgress;
    private String[] connStepNames = {"连接服务器", "  验证身份", "  登陆房间", "  读取房间"};
    private int[][] iconRects =
            {{0, 105, 41, 41}, {41, 105, 41, 35}, {82, 105, 41, 40}, {123, 105, 41, 43},
                    {170, 80, 41, 40}, {0, 146, 32, 41}, {32, 147, 35, 38}, {67, 146, 41, 39},
                    {107, 150, 41, 33}, {172, 120, 40, 41}, {1, 74, 28, 29}, {29, 74, 29, 29},
                    {57, 74, 29, 29}, {85, 74, 25, 29}, {110, 76, 19, 27}, {129, 74, 29, 29},
                    {158, 58, 32, 22}, {190, 51, 29, 29}, {0, 0, 73, 74}, {73, 8, 72, 66}, {145, 0, 72, 51},
                    {0, 188, 27, 32}, {27, 186, 33, 38}, {60, 192, 36, 30}, {96, 189, 36, 34}, {159, 163, 41, 39}};
    private int[][][] cardMoves =
            {{{0, 22, 41}}, {{25, 21, 39}}, {{1, 20, 35}}, {{25, 21, 39}}, {{0, 22, 41}},
                    {{10, 7, 29}, {25, 21, 39}}, {{10, -4, 29}, {1, 20, 35}},
                    {{12, -6, 29}, {25, 21, 39}}, {{12, -6, 29}, {0, 21, 41}},
                    {{15, -6, 29}, {25, 21, 39}}, {{12, -6, 29}, {1, 21, 35}},
                    {{15, -6, 29}, {25, 21, 39}}, {{12, -6, 29}, {0, 22, 41}},
                    {{12, -6, 29}, {25, 21, 39}}, {{13, -10, 30}, {1, 20, 35}},
                    {{13, -19, 36}, {25, 21, 39}}, {{0, 22, 41}, {13, -21, 28}},
                    {{0, 22, 41}, {16, -18, 22}}, {{0, 22, 41}, {10, -21, 29}},
                    {{2, 22, 40}, {10, -21, 29}}, {{2, 22, 40}, {10, -21, 29}, {22, 48, 65}},
                    {{3, 22, 43}, {10, -21, 29}, {21, 45, 65}}, {{2, 22, 40}, {10, -21, 29}, {22, 48, 65}},
                    {{3, 22, 43}, {10, -21, 29}, {21, 45, 65}}, {{17, -20, 29}, {5, 17, 40}},
                    {{17, -20, 29}, {6, 14, 37}}, {{14, -39, 26}, {6, -11, 37}, {18, 61, 119}},
                    {{13, -51, 28}, {19, 58, 65}, {5, -21, 40}}, {{13, -57, 28}, {4, -16, 39}, {20, 58, 50}},
                    {{17, -57, 28}, {4, -16, 39}, {18, 61, 73}}, {{17, -57, 28}, {4, -16, 39}, {19, 60, 65}, {23, -27, 109}},
                    {{17, -56, 28}, {4, -15, 39}, {19, 60, 65}, {23, -26, 68}},
                    {{17, -56, 28}, {2, -15, 39}, {19, 60, 65}, {24, -29, 58}},
                    {{17, -56, 28}, {7, -15, 38}, {19, 60, 65}, {24, -28, 53}},
                    {{11, -56, 28}, {9, -15, 40}, {19, 60, 65}, {24, -28, 57}},
                    {{11, -54, 28}, {9, -15, 40}, {19, 60, 65}, {24, -28, 57}}};
    /**
     * Hints for the title bar: drawTable picks one of the first five at random, and entry 6 is the
     * prompt of the chat form.
     */
    public static final String[] tipMessages =
            {"您可以按左键打开功能菜单选择个人设置来更改您的ID和密码，然后在开始界面中的设置中输入您设置的ID和密码，下次便可以以该ID自动登录。",
                    "您可以按左键打开功能菜单选择开始速配来进行自动匹配。",
                    "您可以按左键打开功能菜单选择取消自动匹配。",
                    "您可以点击左软键打开功能菜单，从更改房间项中选择想要进入的房间。",
                    "您可以选择功能中的聊天功能进行聊天，界面下方滚动条显示最新聊天内容，另外您可以在在聊天界面中查看历史聊天记录。",
                    "方向键：移动选择.确认或5键：确认功能，选定及取消单张牌.左软键或1键：出牌。右软键：放弃或弹出功能菜单.3键：放弃.*键：提示.0键：取消所有选择的牌.#键：开关音效",
                    "您可以在聊天输入框下方选择预定义聊天内容。"};
    /**
     * tipTimer counts drawTable calls while positive and 0 stops it; tipPending and tipX drive the
     * tip marquee once the count passes 1800.
     */
    private boolean tipPending = false;
    private int tipX = 0;
    private int tipTimer = 0;
    private boolean autoMatchEnabled = true;
    /**
     * Set once an auto-match request has been sent for this room, so paint on screen 3 does not
     * send one each frame; resetRoomState and enterRoom clear it.
     */
    private boolean matchRequested = false;
    private byte previousScreenId;
    /**
     * One-based range of tables last loaded by the hall, reported through setVisibleRange and used
     * to decide when to fetch more.
     */
    private int visibleRangeStart;
    private int visibleRangeEnd;
    /**
     * Table ranges are fetched ten at a time (pageSize << 1) and a new fetch starts when the
     * cursor comes within pageMargin rows of the loaded range's edge.
     */
    private byte pageSize = 5;
    private byte pageMargin = 3;
    private int fireCount = 0;
    private int[] slideOffsets = {-56, -156, -256, -356, -456};
    private boolean[] tipShown = new boolean[5];
    private boolean loginFlag = false;
    /**
     * Loop iterations since the last keep-alive; at 200 iterations of at least 30 ms, one goes out
     * roughly every six seconds or more.
     */
    private int idleTicks = 0;
    /**
     * Number of room slots drawn on the room list, at most 2; roomScroll is the index of the first
     * room shown.
     */
    private int visibleRoomCount = 0;
    private int roomScroll = 0;
    private boolean keepAliveEnabled = false;
    /**
     * True until auto-matching is first seen on the table list, where the explanation dialog is
     * shown once instead of sending a request.
     */
    private boolean firstAutoMatch = false;
    private Thread gameThread;
    /**
     * Frame counter for drawBlinkingIcon, cycling from 0 to 16.
     */
    public byte blinkCounter = 0;
    /**
     * Marquee positions for a long name and score in the tooltip and for a long name on the
     * player-info screen; talkStartX starts at the right edge of the name box, 28 + 97 = 125.
     */
    private int nameScrollX = 30;
    private int scoreScrollX = 30;
    private int talkStartX = panelRects[7][0] + panelRects[7][2];
    private byte tipIndex = 0;
    /**
     * When set, screen 12 offers a single button that joins this room; when null it offers two and
     * both lead back to the title.
     */
    private String joinRoomName;
    /**
     * Wrapped hint text scrolled on the connection screen, filled by fetchHelpText.
     */
    private String[] helpLines;
    private Random random = new Random();
    private String[] helpText;
    /**
     * Help pages: element 0 of each row is the title listed on screen 7 and the rest are
     * paragraphs wrapped for screen 8; fetchHelpText also reuses the account paragraphs of row 1.
     */
    private String[][] helpPages =
            {{"游戏介绍",
                    "《momo斗地主》是momo系列游戏中的一款经典联网牌类对战游戏，斗地主游戏拥有较高的人气，是时下最流行的棋牌游戏之一。《momo斗地主》在游戏的总体设计上更加的人性化，以方便、体贴玩家为宗旨，只需要通过简洁的操作就能够快速的进行游戏，让玩家更充分的体验手机游戏灵活、便捷的优越性。"},
                    {"游戏说明", "1.帐号说明：",
                            "  如果您是第一次游戏，在主界面中选择“开始”，系统会自动为您分配一个帐号。该帐号可以在您进入座位列表后，在菜单中选择“个人资料”来修改。修改后的昵称将直接被保存并且可以作为登陆帐号。",
                            "  如果您已经拥有自己的MOMO帐号，可以在主界面的“设置”中切换用户。您可以登陆MOMO主页www.game-portal.example注册新的MOMO帐号。",
                            "2.与其他玩家一起游戏",
                            "  为了您尽快开始游戏，进入游戏房间后，系统将自动为您匹配座位。在匹配过程中您也可以取消自动匹配，自己寻找座位开始游戏。在空位上您可以点击OK或5键坐下，你可以选中并点击其他玩家观看游戏或者查看资料。点击自己可以离开座位和查看自己的资料。在功能菜单中选择“自动匹配”系统将再次为您自动寻找其他玩家一起开始游戏。"},
                    {"游戏规则", "1.规则",
                            "游戏由三个人玩,地主为一方，其余两家为另一方，双方对战，先出完牌的一方获胜。使用一副牌，留三张底牌，其他发给三家，按发牌顺序轮流开始叫牌，每人只能叫一次，叫牌可“1分”、“2分”、“3分”或不叫，所叫的分数为“叫牌的底分”，分数叫的高赢得多，输得也多。叫分最高者为地主；之后从地主开始按逆时针顺序依次出牌，轮到玩家跟牌时，选择要出的牌然后点击“出牌”或者按数字“1”键出牌；也可选择“放弃”或者按数字“3”键不出牌；同时，可以按“提示”或者按“*”键，自动查找合适的牌。直到某一方牌出完，这局就结束了。",
                            "2.牌型", "火箭：即双王",
                            "炸弹：四张大小相同的牌",
                            "单牌（一手牌）：单个牌",
                            "对牌（一手牌）：两张大小相同的牌",
                            "三张牌：三张大小相同的牌",
                            "三带一手：三张大小相同的牌加一张单牌或一对牌",
                            "单顺：五张或更多的连续单牌（不包括2点和双王，不分花色）",
                            "双顺：三对或更多的连续对牌（不包括2点和双王）",
                            "三顺：二个或更多的连续“三张牌”（不包括2点和双王）",
                            "飞机带翅膀：三顺＋同数量的一手牌",
                            "四带二：四张牌＋两手牌", "3.牌型大小",
                            "火箭＞炸弹＞一般牌型（单牌、对牌、三张牌、三带一手、单顺、双顺、三顺、飞机带翅膀、四带二）。"},
                    {"操作说明", "按键设置", "1：游戏界面",
                            "方向键：移动选择",
                            "确认或5键：确认功能，选定及取消单张牌",
                            "左软键或1键：出牌", "右软键：放弃",
                            "3键：放弃", "*键：提示",
                            "0键：取消所有选择的牌", "#键：音效开关",
                            "功能菜单前面的数字表示该菜单的快捷键",
                            "2：普通界面", "方向键：移动选择",
                            "确认键：选择确定功能",
                            "左软键：弹出菜单或选择确定功能",
                            "右软键：取消、返回", "#键：音效开关"},
                    {"客服信息", "MoMo网：", "客服电话：", "0000-00000000",
                            "客服邮箱：", "support@game-portal.example", "公司网址：", "www.game-portal.example",
                            "wap 网址：", "wap.game-portal.example"}};
    /**
     * X of the chat-history marquee; 226 starts it off screen, and sendChat uses 169 when the
     * first message arrives.
     */
    private int chatX;

    /**
     * Must be called once after construction; every call starts another thread running the same
     * loop over the same fields.
     */
    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loads the menu, game and hall images and the head images into this object and the shared
     * ChatHallUi fields, then starts on the title screen. Since autoMatchEnabled starts true,
     * tipTimer starts at 1 so title-bar tips begin counting.
     */
    public DoudizhuCanvas(MoMoHall hall) {
        autoMatchCancelled = false;
        firstAutoMatch = true;
        this.hall = hall;
        menuImages = ChatHallUi.loadImagesAt("/menu.pak", new int[]{0, 1});
        ChatHallUi.iconImages = ChatHallUi.loadImagesAt("/ddz.pak", new int[]{0, 1, 2, 3, 4, 5, 6, 7});
        hallImages = ChatHallUi.loadImagesAt("/hall.pak", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
        ChatHallUi.loadHeadImages();
        screenId = 0;
        chatX = 226;
        setFullScreenMode(true);
        running = true;
        firstRoomList = true;
        if (autoMatchEnabled) {
            tipTimer = 1;
        }
    }

    /**
     * Turning auto-matching off also stops the tip timer, and drawTable only scrolls tips while
     * this flag is on.
     */
    public void setAutoMatchEnabled(boolean enabled) {
        autoMatchEnabled = enabled;
        if (autoMatchEnabled) {
            tipTimer = 1;
        } else {
            tipTimer = 0;
        }
    }

    public boolean isAutoMatchEnabled() {
        return autoMatchEnabled;
    }

    public void setOverlay(DdzGameScreen overlay) {
        this.overlay = overlay;
    }

    /**
     * Called once per painted frame. The counter climbs by 1 per call and the icon is drawn on
     * counts 11 to 16, then the counter drops to 0, so it shows for 6 of every 16 frames. The
     * rectangle is filled with the given colour first so the icon does not pile up over the
     * previous frame. Nothing changes while not matching or after a cancel.
     */
    public void drawBlinkingIcon(Graphics graphics, int x, int y, int color) {
        if (hall.isAutoSeatOn() && !autoMatchCancelled) {
            blinkCounter++;
            if (blinkCounter > 10) {
                graphics.setColor(color);
                graphics.setClip(x, y, titleRect[2], titleRect[3]);
                graphics.fillRect(x, y, titleRect[2], titleRect[3]);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[12], x, y, titleRect[0], titleRect[1], titleRect[2], titleRect[3], 0);
            }
            if (blinkCounter > 15) {
                blinkCounter = 0;
            }
        }
    }

    /**
     * Direction 0 draws an upward triangle with its apex at (x, y) and the base height pixels
     * below; 1 draws it pointing down with the base above. Other values draw nothing. Two outline
     * edges are drawn, then a fill inset by one pixel per side and two at the apex.
     */
    public void drawArrow(Graphics graphics, int x, int y, int width, int height, byte direction) {
        if (direction == 0) {
            graphics.setClip(x - width / 2, y, width + 1, height + 1);
            graphics.setColor(6049295);
            graphics.drawLine(x, y, x - width / 2, y + height);
            graphics.drawLine(x, y, x + width / 2, y + height);
            graphics.setColor(16775385);
            graphics.fillTriangle(x, y + 2, x - (width / 2 - 1), y + height, x + (width / 2 - 1), y + height);
        } else if (direction == 1) {
            graphics.setClip(x - width / 2, y - height, width + 1, height + 1);
            graphics.setColor(6049295);
            graphics.drawLine(x, y, x - width / 2, y - height);
            graphics.drawLine(x, y, x + width / 2, y - height);
            graphics.setColor(16775385);
            graphics.fillTriangle(x, y - 2, x - (width / 2 - 1), y - height, x + (width / 2 - 1), y - height);
        }
    }

    /**
     * Draws a 63x34 bubble for an occupied seat next to the point (x, y). Above y 64 the point
     * moves down 8 and the box goes 8 below it, otherwise the box sits 38 above: y = 50 gives an
     * up arrow at 58 and a box at 66, while y = 81 gives a box from 43 and a down arrow. Names and
     * scores wider than 30 pixels scroll 3 pixels per frame. The indexes must lie inside
     * tableSeats.
     */
    public void drawPlayerTooltip(Graphics graphics, int x, int y, int tableIdx, int seatIdx) {
        if (tableSeats != null && tableSeats[tableIdx][seatIdx][0] != null) {
            int tipWidth = 30;
            int boxX = x - 30;
            int boxY;
            if (y < 64) {
                y += 8;
                boxY = y + 8;
            } else {
                boxY = y - 38;
            }
            graphics.setClip(boxX, boxY, 70, 60);
            graphics.setColor(16775385);
            graphics.fillRoundRect(boxX, boxY, 63, 34, 5, 3);
            graphics.setColor(6049295);
            graphics.drawRoundRect(boxX + 1, boxY + 1, 60, 31, 5, 3);
            graphics.setColor(0);
            if (y < 72) {
                drawArrow(graphics, x, y, 7, 9, (byte) 0);
            } else {
                drawArrow(graphics, x, y, 7, 9, (byte) 1);
            }
            graphics.setFont(ChatHallUi.smallFont);
            ChatHallUi.drawOutlinedText(graphics, "昵称", boxX + 3, boxY + 3, 1);
            ChatHallUi.drawOutlinedText(graphics, "积分", boxX + 3, boxY + 3 + 15, 1);
            graphics.setClip(boxX + 30, boxY + 3, tipWidth, 47);
            graphics.setFont(ChatHallUi.smallFont);
            // Names wider than the box scroll horizontally
            if (ChatHallUi.smallFont.stringWidth(tableSeats[tableIdx][seatIdx][0]) > tipWidth) {
                graphics.drawString(tableSeats[tableIdx][seatIdx][0], boxX + 32 + nameScrollX, boxY + 4, 0);
                nameScrollX -= 3;
                if (nameScrollX <= -ChatHallUi.smallFont.stringWidth(tableSeats[tableIdx][seatIdx][0])) {
                    nameScrollX = tipWidth;
                }
            } else {
                graphics.drawString(tableSeats[tableIdx][seatIdx][0], boxX + 32, boxY + 4, 0);
            }
            // The score field carries a three-character "积分:" prefix, which is stripped up to its
            // colon so only the number is shown beside the label; an offline seat's field is "2".
            if (ChatHallUi.smallFont.stringWidth(tableSeats[tableIdx][seatIdx][1].substring(tableSeats[tableIdx][seatIdx][1].indexOf(':') + 1)) > tipWidth) {
                graphics.drawString(tableSeats[tableIdx][seatIdx][1].substring(tableSeats[tableIdx][seatIdx][1].indexOf(':') + 1), boxX + 32 + scoreScrollX, boxY + 5 + 13,
                        0);
                scoreScrollX -= 3;
                if (scoreScrollX <= -ChatHallUi.smallFont.stringWidth(tableSeats[tableIdx][seatIdx][1])) {
                    scoreScrollX = tipWidth;
                }
            } else {
                graphics.drawString(tableSeats[tableIdx][seatIdx][1].substring(tableSeats[tableIdx][seatIdx][1].indexOf(':') + 1), boxX + 32, boxY + 4 + 13, 0);
            }
            return;
        }
    }

    /**
     * Blanks the bands above and below the 128-pixel area and moves the origin so the screens
     * below draw in 0 to 127. On a 176x208 display each band is 40 pixels high and the translation
     * is (24, 40). The sides are not cleared.
     */
    public void paint(Graphics graphics) {
        System.gc();
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, getWidth(), (getHeight() - 128) / 2);
        graphics.fillRect(0, 0, getWidth(), (getHeight() - 128) / 2);
        graphics.setClip(0, (getHeight() - 128) / 2 + 128, getWidth(), (getHeight() - 128) / 2);
        graphics.fillRect(0, (getHeight() - 128) / 2 + 128, getWidth(), (getHeight() - 128) / 2);
        graphics.translate((getWidth() - 128) / 2, (getHeight() - 128) / 2);
        // Each case paints one screen; counters and marquees advance here once per frame, since
        // run repaints and waits for the paint in every loop pass.
        switch (screenId) {
            case 0:
                for (int i = 0; i < backgroundRects.length; i++) {
                    ChatHallUi.drawBorderByMode(graphics, backgroundRects[i][0], backgroundRects[i][1], backgroundRects[i][2], backgroundRects[i][3], backgroundRects[i][4], backgroundRects[i][5]);
                }
                for (int i = 0; i < menuRects.length - 1; i++) {
                    ChatHallUi.drawSpriteRegion(graphics, menuImages[0], menuRects[i][0], menuRects[i][1], menuRects[i][4], menuRects[i][5], menuRects[i][2], menuRects[i][3], 0);
                }
                // The highlight strip holds rows 1 and 2 in swapped order, so index 1 reads the
                // third row and index 2 the second; other indexes use row index * 13, for example
                // 3 gives source y 39.
                if (selectedIndex == 1) {
                    ChatHallUi.drawSpriteRegion(graphics, menuImages[1], menuRects[4][0], menuRects[4][1], menuRects[4][4], menuRects[4][5] + 2 * menuRects[4][3], menuRects[4][2],
                            menuRects[4][3], 0);
                } else {
                    if (selectedIndex == 2) {
                        ChatHallUi.drawSpriteRegion(graphics, menuImages[1], menuRects[4][0], menuRects[4][1], menuRects[4][4], menuRects[4][5] + 1 * menuRects[4][3], menuRects[4][2],
                                menuRects[4][3], 0);
                    } else {
                        ChatHallUi.drawSpriteRegion(graphics, menuImages[1], menuRects[4][0], menuRects[4][1], menuRects[4][4], menuRects[4][5] + selectedIndex * menuRects[4][3], menuRects[4][2],
                                menuRects[4][3], 0);
                    }
                }
                break;
            case 2:
                for (int i = 0; i < playerRects.length; i++) {
                    ChatHallUi.drawBorderByMode(graphics, playerRects[i][0], playerRects[i][1], playerRects[i][2], playerRects[i][3], playerRects[i][4], playerRects[i][5]);
                }
                for (int i = 0; i < roomListRects.length; i++) {
                    ChatHallUi.drawSpriteRegion(graphics, hallImages[11], roomListRects[i][0], roomListRects[i][1], roomListRects[i][2], roomListRects[i][3], roomListRects[i][4], roomListRects[i][5], 0);
                }
                graphics.setColor(16777215);
                // The hint text on the connection screen moves one step every 3 seconds.
                ChatHallUi.drawScrollableList(graphics, helpLines, 13, 30, 95, 70, true);
                if (System.currentTimeMillis() - lastFrameTime > 3000L) {
                    lastFrameTime = System.currentTimeMillis();
                    ChatHallUi.incrementScroll();
                }
                ChatHallUi.drawSpriteRegion(graphics, hallImages[10], scrollRects[0][0], scrollRects[0][1], scrollRects[0][2], scrollRects[0][3], scrollRects[0][4], scrollRects[0][5], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[8], scrollRects[2][0], scrollRects[2][1], scrollRects[2][2], scrollRects[2][3], scrollRects[2][4], scrollRects[2][5], 0);
                graphics.setColor(5855577);
                // Paints over the unfinished part of the bar: at 50 percent it starts at x = 36 +
                // 50 * 41 / 100 = 56 and is 21 pixels wide.
                graphics.setClip(36 + connProgress * 41 / 100, 121, 41 - connProgress * 41 / 100, 2);
                graphics.fillRect(36 + connProgress * 41 / 100, 121, 41 - connProgress * 41 / 100, 2);
                // Progress creeps one percent per frame toward the ceiling of the current step,
                // 100 * (step + 1) / 4, so step 0 stops at 25 until setConnStep moves on.
                if (connProgress < 100 * (connStep + 1) / connStepNames.length) {
                    connProgress++;
                }
                if (connProgress >= 99) {
                    connProgress = 99;
                }
                // The tens digit is drawn only from 10 upward; the 99 cap keeps the value to two
                // digits.
                if (connProgress > 9) {
                    ChatHallUi.drawNumber(graphics, connProgress / 10, numberRects[0][0], numberRects[0][1], hallImages[9], numberRects[0][2], numberRects[0][2], numberRects[0][4], numberRects[0][5]);
                }
                ChatHallUi.drawNumber(graphics, connProgress % 10, numberRects[1][0], numberRects[1][1], hallImages[9], numberRects[1][2], numberRects[1][2], numberRects[1][4], numberRects[1][5]);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[9], numberRects[2][0], numberRects[2][1], numberRects[2][2], numberRects[2][3], numberRects[2][4], numberRects[2][5], 0);
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 128);
                graphics.setFont(ChatHallUi.smallFont);
                graphics.drawString(connStepNames[connStep], scrollRects[1][0] - 4, scrollRects[1][1], 0);
                break;
            case 3:
                drawTable(graphics);
                graphics.setClip(30, 110, 118, 19);
                graphics.setFont(ChatHallUi.smallFont);
                graphics.setColor(0);
                // A server error scrolls in from x = 169, moving 6 pixels per frame; once it has
                // travelled its width plus 173 pixels it is cleared. With no error and no chat
                // history, the user name is centred in the 96-pixel box starting at x = 32.
                if (chatText != null && !chatText.equals("")) {
                    graphics.drawString(chatText, 169 - chatScroll % (ChatHallUi.smallFont.stringWidth(chatText) + 128), 112 + (14 - ChatHallUi.fontHeight) / 2, 0);
                    chatScroll += 6;
                    if (chatScroll > ChatHallUi.smallFont.stringWidth(chatText) + 128 + 45) {
                        chatScroll = 0;
                        chatText = "";
                    }
                } else if (ChatHallUi.talkHistory == null || ChatHallUi.talkHistory.size() == 0) {
                    graphics.drawString(hall.getUserName(), 32 + (96 - ChatHallUi.smallFont.stringWidth(hall.getUserName())) / 2, 112 + (16 - ChatHallUi.fontHeight) / 2,
                            0);
                } else {
                    drawChatLine(graphics);
                }
                // The first time auto-matching is seen, showWaitDialog switches to screen 16 with
                // return screen 3 and no request is sent; later frames send one request, guarded
                // by matchRequested.
                if (hall.isAutoSeatOn()) {
                    if (firstAutoMatch) {
                        showWaitDialog(ChatHallUi.wrapText(90,
                                new String[]{"自动找位是MoMo提供的人性化服务，系统将为您寻找合适的玩家一起游戏，该状态会在右上角闪烁提示。您可以在功能菜单中开启或取消该功能，或在主界面的设置中设置该状态是否为默认状态。"}),
                                3);
                        firstAutoMatch = false;
                    } else {
                        System.out.println("*************line 1495*************");
                        if (!matchRequested) {
                            matchRequested = true;
                            System.out.println("================= send autoMatch=================");
                            hall.sendAutoMatch();
                        }
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    if (firstAutoMatch) {
                        firstAutoMatch = false;
                    }
                }
                drawBlinkingIcon(graphics, 128 - titleRect[2], 3, 1084366);
                // The tooltip point sits over the cursor seat: x = 10 + 24 + seat * 25 and y = 8 +
                // 19 + visible row * 31.
                drawPlayerTooltip(graphics, 10 + layoutRects[1][0] + cursorSeat * layoutRects[5][2], 8 + layoutRects[1][1] + (cursorTable - scrollOffset) * (layoutRects[5][3] + 3), cursorTable, cursorSeat);
                lastFrameTime = System.currentTimeMillis();
                break;
            case 4: {
                drawTable(graphics);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[3], dealerRect[0], dealerRect[1], dealerRect[2], dealerRect[3], dealerRect[4], dealerRect[5], 0);
                // Labels are chosen by the matching state at paint time, while menuActions was
                // fixed when the menu opened.
                byte[] actionSet = null;
                if (hall.isAutoSeatOn()) {
                    actionSet = menuActionsAlt;
                } else {
                    actionSet = menuActionsDefault;
                }
                // Entries are 17 pixels apart from y = 14; the selected one uses background row 9
                // and the others row 10, with the label drawn 4 pixels in and 2 down.
                for (int i = 0; i < menuActions.length; i++) {
                    if (i == selectedIndex) {
                        ChatHallUi.drawSpriteRegion(graphics, hallImages[2], layoutRects[2][0], layoutRects[2][1] + i * 17, layoutRects[9][0], layoutRects[9][1], layoutRects[9][2], layoutRects[9][3], 0);
                        ChatHallUi.drawSpriteRegion(graphics, hallImages[1], 4 + layoutRects[2][0], 2 + layoutRects[2][1] + i * 17, 0, actionSet[i] * 14, layoutRects[9][2], 14, 0);
                    } else {
                        ChatHallUi.drawSpriteRegion(graphics, hallImages[2], layoutRects[2][0], layoutRects[2][1] + i * 17, layoutRects[10][0], layoutRects[10][1], layoutRects[10][2], layoutRects[10][3], 0);
                        ChatHallUi.drawSpriteRegion(graphics, hallImages[1], 4 + layoutRects[2][0], 2 + layoutRects[2][1] + i * 17, 0, actionSet[i] * 14, layoutRects[10][2], 14, 0);
                    }
                }
                drawChatLine(graphics);
                drawBlinkingIcon(graphics, 128 - titleRect[2], 3, 1084366);
                break;
            }
            case 5:
                drawTable(graphics);
                ChatHallUi.drawChoiceMenu(graphics, 8, 20, 1, messageTexts[2]);
                drawChatLine(graphics);
                break;
            case 6:
                ChatHallUi.drawChoiceMenu(graphics, 8, 40, 2, messageTexts[textId]);
                break;
            case 7:
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(4178431);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(9951227);
                graphics.fillRoundRect(5, 5, 118, 118, 16, 13);
                graphics.setColor(4178431);
                // Help titles are 20 pixels apart from y = 13 and the highlight bar follows
                // selectedIndex.
                graphics.fillRoundRect(8, 13 + selectedIndex * 20, 88, ChatHallUi.fontHeight, 8, 8);
                graphics.setColor(0);
                for (int i = 0; i < helpPages.length; i++) {
                    graphics.drawString(helpPages[i][0], 10, 13 + i * 20, 0);
                }
                break;
            case 8:
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(4178431);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(9951227);
                graphics.fillRoundRect(5, 5, 118, 113, 16, 13);
                graphics.setColor(0);
                ChatHallUi.drawScrollableList(graphics, helpText, 8, 10, 106, 108, true);
                break;
            case 10: {
                drawTable(graphics);
                int i = 0;
                int j = 0;
                // The popup is anchored left of the next seat: for seat 0 on the first visible
                // row, menuX = -15 + 24 + 25 = 34 and menuY = -20 + 19 = -1.
                int menuX = -15 + layoutRects[1][0] + (cursorSeat + 1) * layoutRects[5][2];
                int menuY = -20 + layoutRects[1][1] + (cursorTable - scrollOffset) * (layoutRects[5][3] + 3);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[14], menuX, menuY, 0, 0, 52, 48, 0);
                for (int k = 0; k < seatMenuItems.length; k++) {
                    // A single entry is always drawn highlighted in the middle of the popup
                    if (seatMenuItems.length == 1) {
                        graphics.setClip(menuX + 5, menuY + 14, 38, 16);
                        graphics.setColor(16620035);
                        graphics.fillRect(menuX + 5, menuY + 14, 38, 16);
                        ChatHallUi.drawSpriteRegion(graphics, hallImages[7], menuX + 6, menuY + 15 + k * 15, 0,
                                (seatMenuItems[k] == 5 ? seatMenuItems[k] - 2 : seatMenuItems[k] - 1) * 14, 38, 14, 0);
                        break;
                    }
                    if (k == seatMenuIndex) {
                        graphics.setClip(menuX + 5, menuY + 5 + k * 16, 38, 16);
                        graphics.setColor(16620035);
                        graphics.fillRect(menuX + 5, menuY + 5 + k * 16, 38, 16);
                    }
                    ChatHallUi.drawSpriteRegion(graphics, hallImages[7], menuX + 6, menuY + 6 + k * 15, 0,
                            (seatMenuItems[k] == 5 ? seatMenuItems[k] - 2 : seatMenuItems[k] - 1) * 14, 38, 14, 0);
                }
                drawChatLine(graphics);
                drawBlinkingIcon(graphics, 128 - titleRect[2], 3, 1084366);
                break;
            }
            case 11:
                drawTable(graphics);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16711680);
                // The waiting marker uses its own spacing of 19 pixels per seat and 38 per row,
                // not drawTable's 25 and 31.
                ChatHallUi.drawSpriteRegion(graphics, hallImages[6], 40 + seatNo * 19, 26 + (tableNo - scrollOffset) * 38, cardRects[3][0], cardRects[3][1], cardRects[3][2], cardRects[3][3], 0);
                // progressTicks counts whole seconds from lastFrameTime; the equality test makes
                // exceptionOccurred fire once, at the 45th tick.
                if (System.currentTimeMillis() - lastFrameTime > 1000L) {
                    lastFrameTime = System.currentTimeMillis();
                    progressTicks++;
                    // Give up after waiting 45 seconds for the server
                    if (progressTicks == 45) {
                        hall.exceptionOccurred(new Exception());
                    }
                }
                drawChatLine(graphics);
                break;
            case 12:
                if (joinRoomName == null) {
                    ChatHallUi.drawChoiceMenu(graphics, 8, 40, 2, dialogLines);
                } else {
                    ChatHallUi.drawChoiceMenu(graphics, 8, 40, 1, dialogLines);
                }
                break;
            case 13:
                ChatHallUi.drawChoiceMenu(graphics, 8, 40, 2, dialogLines);
                break;
            case 14: {
                ChatHallUi.drawBorderByMode(graphics, roomRects[0][0], roomRects[0][1], roomRects[0][2], roomRects[0][3], roomRects[0][4], roomRects[0][5]);
                // At most two rooms are drawn, 56 pixels apart; room numbers and labels are
                // one-based, so the slot showing index roomScroll reads "房间" plus roomScroll + 1.
                for (int i = 0; i < visibleRoomCount; i++) {
                    ChatHallUi.drawBorderByMode(graphics, roomRects[1][0], roomRects[1][1] + i * 56, roomRects[1][2], roomRects[1][3], roomRects[1][4], roomRects[1][5]);
                    if (i + roomScroll == cursorRoom) {
                        ChatHallUi.drawBorderByMode(graphics, roomRects[2][0], roomRects[2][1] + i * 56, roomRects[2][2], roomRects[2][3], roomRects[2][4], roomRects[2][5]);
                    }
                    ChatHallUi.drawBorderByMode(graphics, buttonRects[0][0] + roomRects[3][0], buttonRects[0][1] + roomRects[3][1] + i * 56, roomRects[3][2], roomRects[3][3], roomRects[3][4],
                            roomRects[3][5]);
                    ChatHallUi.drawSpriteRegion(graphics, hallImages[4], buttonRects[0][0], buttonRects[0][1] + i * 56, buttonRects[0][4], buttonRects[0][5], buttonRects[0][2], buttonRects[0][3], 0);
                    ChatHallUi.drawSpriteRegion(graphics, hallImages[4], buttonRects[1][0], buttonRects[1][1] + i * 56, buttonRects[1][4], buttonRects[1][5], buttonRects[1][2], buttonRects[1][3], 0);
                    ChatHallUi.drawSpriteRegion(graphics, hallImages[4], buttonRects[2][0], buttonRects[2][1] + i * 56, buttonRects[2][4], buttonRects[2][5], buttonRects[2][2], buttonRects[2][3], 0);
                    ChatHallUi.drawNumber(graphics, i + roomScroll + 1, buttonRects[0][0] + 20, buttonRects[0][1] + i * 56 + 3, hallImages[4], layoutRects[11][0], layoutRects[11][1],
                            layoutRects[11][2], layoutRects[11][3]);
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawString("房间" + (i + roomScroll + 1), 8,
                            16 + i * 56, 0);
                    graphics.drawString("人数(" + roomInfo[i + roomScroll][1] + ")", 8, 30 + i * 56, 0);
                }
                for (int i = 4; i < 12; i++) {
                    ChatHallUi.drawBorderByMode(graphics, roomRects[i][0], roomRects[i][1], roomRects[i][2], roomRects[i][3], roomRects[i][4], roomRects[i][5]);
                }
                ChatHallUi.drawSpriteRegion(graphics, hallImages[4], buttonRects[5][0], buttonRects[5][1], buttonRects[5][4], buttonRects[5][5], buttonRects[5][2], buttonRects[5][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[4], buttonRects[6][0], buttonRects[6][1], buttonRects[6][4], buttonRects[6][5], buttonRects[6][2], buttonRects[6][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[4], buttonRects[4][0], buttonRects[4][1], buttonRects[4][4], buttonRects[4][5], buttonRects[4][2], buttonRects[4][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[4], buttonRects[3][0], buttonRects[3][1] + (cursorRoom - roomScroll) * 56, buttonRects[3][4], buttonRects[3][5], buttonRects[3][2], buttonRects[3][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[15], buttonRects[7][0], buttonRects[7][1], buttonRects[7][4], buttonRects[7][5], buttonRects[7][2], buttonRects[7][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[15], buttonRects[8][0], buttonRects[8][1], buttonRects[8][4], buttonRects[8][5], buttonRects[8][2], buttonRects[8][3], 0);
                // The description of the room under the cursor is wrapped to the side frame;
                // cursorRoom must be a valid index into roomDescs.
                ChatHallUi.drawScrollableList(graphics, ChatHallUi.wrapText(roomRects[4][2] - 8, new String[]{roomDescs[cursorRoom]}), roomRects[4][0] + 4, roomRects[4][1] + 10, roomRects[4][2] - 6,
                        roomRects[4][3] - 15, false);
                break;
            }
            case 15:
                for (int i = 0; i < chairRects.length; i++) {
                    ChatHallUi.drawBorderByMode(graphics, chairRects[i][0], chairRects[i][1], chairRects[i][2], chairRects[i][3], chairRects[i][4], chairRects[i][5]);
                }
                ChatHallUi.drawSpriteRegion(graphics, hallImages[3], panelRects[0][0], panelRects[0][1], statusRects[1][0], statusRects[1][1], statusRects[1][2], statusRects[1][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[5], panelRects[1][0], panelRects[1][1], panelRects[1][4], panelRects[1][5], panelRects[1][2], panelRects[1][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[4], panelRects[2][0], panelRects[2][1], panelRects[2][4], panelRects[2][5], panelRects[2][2], panelRects[2][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[4], panelRects[3][0], panelRects[3][1], panelRects[3][4], panelRects[3][5], panelRects[3][2], panelRects[3][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[4], panelRects[4][0], panelRects[4][1], panelRects[4][4], panelRects[4][5], panelRects[4][2], panelRects[4][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[4], panelRects[5][0], panelRects[5][1], panelRects[5][4], panelRects[5][5], panelRects[5][2], panelRects[5][3], 0);
                ChatHallUi.drawSpriteRegion(graphics, ChatHallUi.headImages[selectedPlayerHead], panelRects[6][0], panelRects[6][1], panelRects[6][4], panelRects[6][5], 16, 16, 0);
                graphics.setColor(0, 0, 0);
                graphics.setClip(panelRects[7][0], panelRects[7][1], panelRects[7][2], panelRects[7][3]);
                // A name fitting in 97 - 30 = 67 pixels is centred in the name box; a longer one
                // scrolls 4 pixels per frame and restarts at the box's right edge once it has left
                // on the left.
                if (ChatHallUi.smallFont.stringWidth(selectedPlayerName) <= panelRects[7][2] - 30) {
                    graphics.drawString(selectedPlayerName, panelRects[7][0] + panelRects[7][2] / 2 - ChatHallUi.smallFont.stringWidth(selectedPlayerName) / 2, panelRects[7][1], 0);
                } else {
                    graphics.drawString(selectedPlayerName, talkStartX, panelRects[7][1], 0);
                    talkStartX -= 4;
                    if (talkStartX < panelRects[7][0] - ChatHallUi.smallFont.stringWidth(selectedPlayerName)) {
                        talkStartX = panelRects[7][0] + panelRects[7][2];
                    }
                }
                graphics.setColor(0);
                ChatHallUi.drawScrollableList(graphics, playerInfoLines, panelRects[8][0], panelRects[8][1], panelRects[8][2], panelRects[8][3], true);
                break;
            case 16:
                drawTable(graphics);
                ChatHallUi.drawDialogByType(graphics, (byte) 2, 1, dialogLines);
                break;
            case 17:
                ChatHallUi.drawDialogByType(graphics, (byte) 1, 2, dialogLines);
                break;
            case 101:
                overlay.paint(graphics);
                if (overlay.isWatching()) {
                    drawBlinkingIcon(graphics, 128 - titleRect[2], 3, 1084366);
                }
                break;
            default:
                break;
        }
        // Set by showHelpDialog when chat is sent too soon; the warning stays for 500 ms after
        // ChatHallUi.timeStamp.
        if (ChatHallUi.roomState > 0) {
            ChatHallUi.drawCenteredTitle(graphics, "您说得太快了!", 0, 40, 128, 14);
            if (System.currentTimeMillis() - ChatHallUi.timeStamp > 500L) {
                ChatHallUi.roomState = 0;
            }
        }
    }

    /**
     * Clamps the step to the last name and jumps the bar to that step's floor: step 2 gives 100 *
     * 2 / 4 = 50, and paint then creeps toward 75. Any step of 3 or more shows the last name from
     * 75 up to the 99 cap.
     */
    public void setConnStep(int step) {
        connStep = (byte) step;
        if (connStep >= connStepNames.length) {
            connStep = (byte) (connStepNames.length - 1);
        }
        connProgress = 100 * connStep / connStepNames.length;
    }

    /**
     * Each pass sleeps 30 ms, acts on a held or pending key, then repaints and waits for the
     * paint, so every counter in paint and drawTable advances once per pass. Exceptions are
     * printed and the loop goes on; the hall quits only after running turns false.
     */
    public void run() {
        while (running) {
            try {
                Thread.sleep(30L);
                handleInput();
                repaint();
                serviceRepaints();
                idleTicks++;
                if (idleTicks > 200) {
                    // Keep-alives go only while connected to a room, never on the title screen.
                    if (keepAliveEnabled && screenId != 0) {
                        hall.sendTest();
                    }
                    idleTicks = 0;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Three seconds after scrolling stops, fetch the tables around the cursor
            if (screenId != 101 && !idleSent && System.currentTimeMillis() - lastKeyTime > 3000L) {
                idleSent = true;
                // Fetches ten tables centred on the cursor unless the loaded range already touches
                // an end the cursor is near: with pageSize 5 and cursorTable 12 the request is
                // tables 8 to 18.
                if ((visibleRangeStart != 1 || cursorTable > pageSize) && (visibleRangeEnd != tableCount || cursorTable < tableCount - pageSize)) {
                    hall.sendAttentionArea(cursorTable + 1 - pageSize, cursorTable + 1 + pageSize);
                }
            }
        }
        hall.exitApp();
    }

    public void setKeepAliveEnabled(boolean enabled) {
        keepAliveEnabled = enabled;
    }

    /**
     * Clears any pending key so nothing left over from the previous screen is replayed after login
     * starts.
     */
    public void startLogin() {
        keyCode = 0;
        keyPending = false;
        hall.connectServer(null);
        System.out.println("line 1758 over startLogin()");
    }

    /**
     * Runs from the loop every 30 ms and directly from keyPressed. Within 500 ms of a press the
     * key is handled once and keyPending is cleared at the end; after 500 ms of holding, the test
     * at the top makes it pending again, so the step repeats on every pass. While the hall is
     * busy, pending keys wait.
     */
    public void handleInput() {
        // A key held for 500 ms starts repeating
        if (System.currentTimeMillis() - ChatHallUi.startTime >= 500L && keyCode != 0) {
            keyPending = true;
        }
        if (!keyPending) {
            return;
        }
        if (hall.isInGame()) {
            return;
        }
        switch (screenId) {
            case 0:
                switch (keyCode) {
                    // Confirm on the title menu: entry 0 logs in, 1 opens settings, 2 the help
                    // index (returning here), 3 the about screen, and 4 clears running so the loop
                    // ends and the hall quits.
                    case -6:
                    case -5:
                    case 53:
                        switch (selectedIndex) {
                            case 0:
                                System.out.println("line 1968 start");
                                hall.connectServer(null);
                                break;
                            case 1:
                                hall.showGameSetting();
                                break;
                            case 2:
                                previousScreenId = (byte) screenId;
                                screenId = 7;
                                break;
                            case 3:
                                hall.checkVersion();
                                break;
                            case 4:
                                running = false;
                                break;
                            default:
                                break;
                        }
                        keyPending = false;
                        break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        // Wraps over five entries: moving forward from 4 gives 0, and moving back
                        // from 0 gives (0 + 4) % 5 = 4.
                        selectedIndex = (selectedIndex + 1) % 5;
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        selectedIndex = (selectedIndex + 4) % 5;
                        break;
                    // Key 48 resets the title state back to its starting values.
                    case 48:
                        fireCount = 0;
                        selectedIndex = 0;
                        tipShown = new boolean[5];
                        slideOffsets = new int[]{-56, -156, -256, -356, -456};
                        loginFlag = false;
                        break;
                    default:
                        break;
                }
                keyPending = false;
                keyCode = 0;
                break;
            case 2:
                switch (keyCode) {
                    case -2: {
                        ChatHallUi.incrementScroll();
                        break;
                    }
                    case -1: {
                        ChatHallUi.decrementScroll();
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -6:
                        // Opens the function menu; while matching, the first action becomes 10
                        // (cancel matching) with shortcut 1, otherwise 0 (start matching) with
                        // shortcut 1.
                        screenId = 4;
                        if (hall.isAutoSeatOn()) {
                            menuActions = new byte[]{10, 9, 4, 8, 6, 7};
                            keyMap = new byte[]{-1, -1, -1, -1, 3, -1, 5, 6, 4, 2, 1};
                        } else {
                            menuActions = new byte[]{0, 9, 4, 8, 6, 7};
                            keyMap = new byte[]{1, -1, -1, -1, 3, -1, 5, 6, 4, 2};
                        }
                        selectedIndex = 0;
                        keyCode = 0;
                        keyPending = false;
                        break;
                    case -5:
                    case 53:
                        // The popup offers sit on a free seat, stand and info on the local
                        // player's seat, watch and info on a full table, and only info otherwise.
                        if (tableSeats[cursorTable][cursorSeat][0] == null) {
                            screenId = 10;
                            seatMenuItems = new byte[]{1};
                        } else {
                            if (tableSeats[cursorTable][cursorSeat][0].equals(hall.getUserName())) {
                                screenId = 10;
                                seatMenuItems = new byte[]{3, 5};
                            } else {
                                if (tableSeats[cursorTable][0][0] != null && tableSeats[cursorTable][1][0] != null && tableSeats[cursorTable][2][0] != null) {
                                    screenId = 10;
                                    seatMenuItems = new byte[]{2, 5};
                                } else {
                                    screenId = 10;
                                    seatMenuItems = new byte[]{5};
                                }
                            }
                        }
                        keyPending = false;
                        keyCode = 0;
                        break;
                    case -4:
                    case 54:
                        // Seats wrap over three: moving right from 2 gives 0, moving left from 0
                        // gives (0 + 2) % 3 = 2.
                        cursorSeat = (cursorSeat + 1) % 3;
                        break;
                    case -3:
                    case 52:
                        cursorSeat = (cursorSeat + 2) % 3;
                        break;
                    case -2:
                    case 56:
                        cursorTable++;
                        // Scrolls once the cursor leaves the three visible rows, without letting
                        // the window run past the last table; the cursor is then clamped to the
                        // last table.
                        if (cursorTable - scrollOffset >= visibleRows) {
                            scrollOffset++;
                            if (scrollOffset + visibleRows >= tableSeats.length) {
                                scrollOffset = tableSeats.length - visibleRows;
                            }
                        }
                        if (cursorTable >= tableSeats.length) {
                            cursorTable = tableSeats.length - 1;
                        }
                        // When the cursor nears the end of the loaded range, the next ten tables
                        // are requested, or the last ten if fewer remain. With range 1 to 10 and
                        // cursor 8, 10 - 8 = 2 < 3 requests 10 to 20; with only 15 tables it
                        // requests 5 to 15, unless that range is already loaded.
                        if (visibleRangeEnd - cursorTable < pageMargin) {
                            if (visibleRangeEnd + (pageSize << 1) > tableCount) {
                                if (visibleRangeStart != tableCount - (pageSize << 1) && visibleRangeEnd != tableCount) {
                                    hall.sendAttentionArea(tableCount - (pageSize << 1), tableCount);
                                }
                            } else {
                                hall.sendAttentionArea(visibleRangeEnd, visibleRangeEnd + (pageSize << 1));
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        cursorTable--;
                        if (cursorTable < scrollOffset) {
                            scrollOffset = cursorTable;
                            if (scrollOffset < 0) {
                                cursorTable = 0;
                                scrollOffset = 0;
                            }
                        }
                        // Mirror of the downward fetch: with range 11 to 20 and cursor 12, 12 - 11
                        // < 3 and 11 - 10 = 1 is not below 1, so tables 1 to 11 are requested;
                        // nearer the start it asks for 1 to 10 once.
                        if (cursorTable - visibleRangeStart < pageMargin) {
                            if (visibleRangeStart - (pageSize << 1) < 1) {
                                if (visibleRangeStart != 1 && visibleRangeEnd != pageSize << 1) {
                                    hall.sendAttentionArea(1, pageSize << 1);
                                }
                            } else {
                                hall.sendAttentionArea(visibleRangeStart - (pageSize << 1), visibleRangeStart);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case -7:
                        screenId = 3;
                        break;
                    case -6:
                    case -5:
                        keyPending = false;
                        keyCode = 0;
                        // Key state is cleared before the action runs, since actions switch
                        // screens and may block.
                        runMenuAction(menuActions[selectedIndex]);
                        break;
                    case -2:
                        selectedIndex = (selectedIndex + 1) % menuActions.length;
                        break;
                    case -1:
                        selectedIndex = (selectedIndex + menuActions.length - 1) % menuActions.length;
                        break;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54: {
                        // Digit keys are shortcuts for menu entries
                        int i;
                        // Digit keys 1 to 6 look up the first menu action whose shortcut equals
                        // the digit; no match does nothing.
                        for (i = 0; i < menuActions.length && keyMap[menuActions[i]] != keyCode - 48; i++) {
                            ;
                        }
                        if (i == menuActions.length) {
                            break;
                        }
                        runMenuAction(menuActions[i]);
                        break;
                    }
                    default:
                        break;
                }
                keyPending = false;
                break;
            case 7:
                switch (keyCode) {
                    case -7:
                        screenId = previousScreenId;
                        selectedIndex = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        screenId = 8;
                        // Wraps the selected help page to 100 pixels for screen 8.
                        helpText = ChatHallUi.wrapText(100, helpPages[selectedIndex]);
                        break;
                    case -2:
                        selectedIndex = (selectedIndex + 1) % helpPages.length;
                        break;
                    case -1:
                        selectedIndex = (selectedIndex + helpPages.length - 1) % helpPages.length;
                        break;
                    default:
                        break;
                }
                keyCode = 0;
                keyPending = false;
                break;
            case 8:
                switch (keyCode) {
                    case -7:
                        screenId = 7;
                        selectedIndex = 0;
                        keyPending = false;
                        keyCode = 0;
                        break;
                    case -2: {
                        ChatHallUi.incrementScroll();
                        break;
                    }
                    case -1: {
                        ChatHallUi.decrementScroll();
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 10:
                switch (keyCode) {
                    case -7:
                        screenId = 3;
                        seatMenuIndex = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        runMenuAction(seatMenuItems[seatMenuIndex]);
                        keyPending = false;
                        keyCode = 0;
                        break;
                    case -2:
                    case 56:
                        seatMenuIndex = (seatMenuIndex + 1) % seatMenuItems.length;
                        break;
                    case -1:
                        seatMenuIndex = (seatMenuIndex + seatMenuItems.length - 1) % seatMenuItems.length;
                        break;
                    case 49:
                    case 50:
                        // Digits 1 and 2 run the first popup item; 3 runs the second if there is
                        // one, otherwise the first.
                        runMenuAction(seatMenuItems[0]);
                        break;
                    case 51:
                        if (seatMenuItems.length > 1) {
                            runMenuAction(seatMenuItems[1]);
                        } else {
                            runMenuAction(seatMenuItems[0]);
                        }
                        break;
                    default:
                        break;
                }
                keyPending = false;
                break;
            case 13:
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    screenId = returnScreenId;
                    keyPending = false;
                    keyCode = 0;
                    // Return target 18 is not a screen of its own; it opens the profile and then
                    // shows the table list.
                    if (screenId == 18) {
                        hall.showMyInfo();
                        screenId = 3;
                        repaint();
                    }
                }
                break;
            case 14:
                switch (keyCode) {
                    case -7:
                        screenId = 3;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Drops any pending seat before changing rooms and waits on screen 11;
                        // firstRoomList makes the next table update bring back the table list.
                        selectedSeat = -1;
                        selectedTable = -1;
                        System.out.println("line 1267 before roomChangeRequest");
                        hall.sendChangeRoom(cursorRoom);
                        System.out.println("line 1269 over roomChangeRequest");
                        lastFrameTime = System.currentTimeMillis();
                        screenId = 11;
                        progressTicks = 0;
                        firstRoomList = true;
                        break;
                    case -2:
                    case 56:
                        // Moving down keeps the cursor on the second visible slot once past the
                        // first two rooms: with five rooms, cursor 2 sets roomScroll 1 and cursor
                        // 4 sets 3.
                        if (cursorRoom < roomTotal - 1) {
                            cursorRoom++;
                            if (roomTotal > 2 && cursorRoom >= 2) {
                                roomScroll = cursorRoom - 1;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        // Moving up scrolls only while the cursor is below roomTotal - 2 and the
                        // list is scrolled: with five rooms and roomScroll 3, going to 3 keeps the
                        // scroll and going to 2 drops it to 2.
                        if (cursorRoom > 0) {
                            cursorRoom--;
                            if (roomTotal > 2 && cursorRoom < roomTotal - 2 && roomScroll > 0) {
                                roomScroll--;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (keyCode) {
                    case -7:
                        // Leaving player info clears its data so the next opening starts fresh.
                        playerInfoLines = null;
                        selectedPlayerHead = -1;
                        selectedPlayerName = "";
                        screenId = 3;
                        keyPending = false;
                        keyCode = 0;
                        break;
                    case -2:
                    case 56: {
                        ChatHallUi.incrementScroll();
                        break;
                    }
                    case -1:
                    case 50: {
                        ChatHallUi.decrementScroll();
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (System.currentTimeMillis() - ChatHallUi.startTime < 500L && keyCode != 0) {
            keyPending = false;
        }
    }

    /**
     * In the game the overlay gets the key and nothing else happens. Otherwise the press time is
     * taken only for a fresh press, so a held key keeps its first time for the 500 ms repeat test.
     * Dialog screens act right here; most other screens then run handleInput at once so the first
     * step does not wait for the loop.
     */
    public void keyPressed(int key) {
        switch (screenId) {
            case 101:
                overlay.onKey(key);
                return;
            default:
                break;
        }
        if (!keyPending) {
            ChatHallUi.startTime = System.currentTimeMillis();
        }
        keyCode = key;
        keyPending = true;
        switch (screenId) {
            case 3:
                switch (key) {
                    default:
                        break;
                }
                break;
            case 5:
                switch (keyCode) {
                    case -7:
                        // Declining keeps the table list, and the hall is told to stop matching.
                        hall.sendMatchCancel();
                        screenId = 3;
                        break;
                    case -6:
                        hall.sendAutoMatch();
                        keyPending = false;
                        keyCode = 0;
                        screenId = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    // A negative return target ends the loop, which closes the application through
                    // hall.exitApp.
                    if (returnScreenId < 0) {
                        running = false;
                    } else {
                        screenId = returnScreenId;
                    }
                    keyPending = false;
                    keyCode = 0;
                }
                break;
            case 12:
                if (keyCode == -6) {
                    // With a room name the left soft key joins it; otherwise either soft key goes
                    // back to the title.
                    if (joinRoomName != null) {
                        hall.openUrl(joinRoomName);
                    } else {
                        screenId = 0;
                        keyCode = 0;
                        keyPending = false;
                    }
                }
                if (keyCode == -7) {
                    screenId = 0;
                }
                keyPending = false;
                keyCode = 0;
                break;
            case 16:
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    // Confirming sends the request here and sets matchRequested so the table-list
                    // paint does not send it again.
                    hall.sendAutoMatch();
                    matchRequested = true;
                    screenId = returnScreenId;
                    keyPending = false;
                } else {
                    if (keyCode == -7) {
                        hall.disableAutoSeat();
                        screenId = returnScreenId;
                        keyPending = false;
                    } else {
                        if (keyCode == -1 || keyCode == 50) {
                            ChatHallUi.decrementScroll();
                        } else {
                            if (keyCode == -2 || keyCode == 56) {
                                ChatHallUi.incrementScroll();
                            }
                        }
                    }
                }
                keyPending = false;
                keyCode = 0;
                break;
            case 17:
                if (keyCode == -5 || keyCode == -6) {
                    // Closing this dialog drops the room data, stops keep-alives and returns to
                    // the title.
                    resetRoomState();
                    keepAliveEnabled = false;
                    showTitle();
                } else {
                    if (keyCode == -1 || keyCode == 50) {
                        ChatHallUi.decrementScroll();
                    } else {
                        if (keyCode == -2 || keyCode == 56) {
                            ChatHallUi.incrementScroll();
                        }
                    }
                }
                keyCode = 0;
                keyPending = false;
                break;
            default:
                break;
        }
        // Screens 0, 4 and 13 wait for the loop to handle the key; 6, 12 and 16 were fully handled
        // above.
        if (screenId != 0 && screenId != 4 && screenId != 13 && screenId != 6) {
            if (screenId != 12 && screenId != 16) {
                handleInput();
            }
        }
    }

    /**
     * Releasing always stops the repeat. On the table list, releasing up or down restarts the
     * 3-second quiet timer that run uses to fetch tables around the cursor. While the hall is busy
     * the release time is still taken but nothing else happens.
     */
    public void keyReleased(int key) {
        keyCode = 0;
        keyPending = false;
        switch (screenId) {
            case 101:
                overlay.clearHint(key);
                return;
            default:
                ChatHallUi.startTime = System.currentTimeMillis();
                if (hall.isInGame()) {
                    return;
                }
                switch (screenId) {
                    case 3:
                        switch (key) {
                            case -2:
                            case -1:
                            case 50:
                            case 56:
                                lastKeyTime = System.currentTimeMillis();
                                idleSent = false;
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Actions are 0 start matching, 1 sit, 2 watch, 3 stand, 4 profile, 5 player info, 6 help, 7
     * leave the hall, 8 room list, 9 chat, 10 cancel matching. Server table numbers are one-based
     * and seats zero-based. Every action ends by resetting the popup cursor and clearing key
     * state.
     */
    public void runMenuAction(int action) {
        System.out.println("opFctMenu:" + action);
        switch (action) {
            case 0:
                System.out.println("in opFctMenu 0");
                hall.sendAutoMatch();
                autoMatchCancelled = false;
                screenId = 3;
                break;
            case 1:
                // Remembering the seat makes drawTable show the local player there until the
                // server confirms or reports an error.
                selectedTable = cursorTable;
                selectedSeat = cursorSeat;
                System.out.println("opFctMenu(1) selectTableNo+1=" + (cursorTable + 1) + " selectSeatNo=" + cursorSeat);
                hall.sendSit(cursorTable + 1, cursorSeat);
                tableNo = cursorTable;
                seatNo = cursorSeat;
                screenId = 11;
                lastFrameTime = System.currentTimeMillis();
                progressTicks = 0;
                break;
            case 2:
                hall.sendWatch(cursorTable + 1);
                tableNo = cursorTable;
                seatNo = cursorSeat;
                screenId = 11;
                lastFrameTime = System.currentTimeMillis();
                progressTicks = 0;
                break;
            case 3:
                hall.sendLeave(cursorTable + 1, cursorSeat);
                tableNo = cursorTable;
                seatNo = cursorSeat;
                screenId = 11;
                lastFrameTime = System.currentTimeMillis();
                progressTicks = 0;
                break;
            case 4:
                keyCode = 0;
                keyPending = false;
                hall.showMyInfo();
                screenId = 3;
                break;
            case 5: {
                System.out.println("line 1596 plrinfo selectTableNo=" + cursorTable + " selectSeatNo=" + cursorSeat);
                // Fills the player-info lines from the seat record and parses the head index from
                // field 2, so this needs an occupied seat.
                playerInfoLines = new String[4];
                playerInfoLines[0] = tableSeats[cursorTable][cursorSeat][3];
                playerInfoLines[1] = tableSeats[cursorTable][cursorSeat][1];
                playerInfoLines[2] = tableSeats[cursorTable][cursorSeat][4];
                playerInfoLines[3] = tableSeats[cursorTable][cursorSeat][5];
                selectedPlayerHead = Integer.parseInt(tableSeats[cursorTable][cursorSeat][2]);
                selectedPlayerName = tableSeats[cursorTable][cursorSeat][0];
                playerInfoLines = ChatHallUi.wrapText(panelRects[8][2], playerInfoLines);
                screenId = 15;
                break;
            }
            case 6:
                previousScreenId = 3;
                screenId = 7;
                selectedIndex = 0;
                break;
            case 7:
                // Stops keep-alives before leaving, pauses the calling thread for 500 ms between
                // leaving the hall and disconnecting, and drops the room data and chat history on
                // the way back to the title.
                keepAliveEnabled = false;
                ChatHallUi.talkHistory.removeAllElements();
                hall.sendSeatQuit();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                resetRoomState();
                repaint();
                hall.onConnectionLost();
                screenId = 0;
                keepAliveEnabled = false;
                break;
            // Waits on screen 11 until setRoomList switches to the room list.
            case 8:
                for (int i = 0; i < 5; i++) {
                    System.out.println("********************");
                }
                System.out.println("line 1416 before roomListRequest()");
                hall.sendQueryRoomList();
                System.out.println("line 1418 over roomListRequest()");
                screenId = 11;
                progressTicks = 0;
                lastFrameTime = System.currentTimeMillis();
                keyPending = false;
                keyCode = 0;
                break;
            case 9:
                keyPending = false;
                keyCode = 0;
                // Opens the chat form, or the too-fast warning, and leaves the table list showing.
                showHelpDialog((byte) 1);
                screenId = 3;
                break;
            case 10:
                // Cancelling also clears the blinking icon through autoMatchCancelled.
                if (retryCount > 0) {
                    retryCount = 0;
                }
                if (hall.isAutoSeatOn()) {
                    hall.sendMatchCancel();
                    autoMatchCancelled = true;
                    dropCount = 0;
                    lastFrameTime = System.currentTimeMillis();
                }
                screenId = 3;
                keyPending = false;
                break;
            default:
                break;
        }
        seatMenuIndex = 0;
        keyPending = false;
        keyCode = 0;
    }

    /**
     * Called whenever the player leaves a room or falls back to a dialog; with tableSeats null,
     * drawTable paints only the title bar and the frame.
     */
    public void resetRoomState() {
        if (ChatHallUi.talkHistory.size() > 0) {
            ChatHallUi.talkHistory.removeAllElements();
        }
        tableSeats = (String[][][]) null;
        selectedTable = -1;
        selectedSeat = -1;
        selectedIndex = 0;
        pageIndex = 0;
        cursorTable = 0;
        cursorSeat = 0;
        scrollOffset = 0;
        autoMatchCancelled = false;
        connStep = 0;
        connProgress = 0;
        firstRoomList = true;
        matchRequested = false;
    }

    /**
     * Paints the title bar, the visible table rows and the status sprite. The title bar shows, in
     * order of priority, the first queued message, a scrolling tip, or the centred room name; for
     * a 40-pixel name x is (128 - 40) >> 1 = 44.
     */
    public void drawTable(Graphics graphics) {
        for (int i = 0; i < tableRects.length; i++) {
            ChatHallUi.drawBorderByMode(graphics, tableRects[i][0], tableRects[i][1], tableRects[i][2], tableRects[i][3], tableRects[i][4], tableRects[i][5]);
        }
        graphics.setColor(0);
        graphics.setFont(ChatHallUi.smallFont);
        int baseY = 1 + (14 - graphics.getFont().getHeight()) / 2;
        graphics.setClip(0, baseY, 128, 20);
        // The tip timer advances once per frame, so the 1800 limit is about 54 seconds of 30 ms
        // passes; it picks a tip from 0 to 4 and starts it at the right edge.
        if (tipTimer > 0) {
            tipTimer++;
        }
        // After a long quiet spell, scroll a random tip across the title bar
        if (tipTimer > 1800) {
            tipIndex = (byte) Math.abs(new Random().nextInt() % 5);
            tipPending = true;
            tipTimer = 0;
            tipX = 128;
        }
        // Messages scroll 8 pixels per frame and hold the tip timer at 0; when one has left the
        // bar it is removed and the timer restarts from 1.
        if (messageQueue != null && messageQueue.size() > 0) {
            graphics.setColor(0);
            graphics.drawString(messageQueue.elementAt(0).toString(), messageX, baseY, 0);
            messageX -= 8;
            tipTimer = 0;
            if (messageX < -graphics.getFont().stringWidth(messageQueue.elementAt(0).toString())) {
                if (messageQueue.size() > 0) {
                    messageQueue.removeElementAt(0);
                }
                messageX = 128;
                tipTimer = 1;
            }
        } else {
            if (messageQueue != null && messageQueue.size() != 0 || !tipPending || !autoMatchEnabled) {
                graphics.drawString(roomName, 128 - ChatHallUi.smallFont.stringWidth(roomName) >> 1, baseY, 0);
            } else {
                String tip = tipMessages[tipIndex];
                graphics.drawString(tip, tipX, baseY, 0);
                tipX -= 3;
                if (tipX < -graphics.getFont().stringWidth(tip)) {
                    tipPending = false;
                    tipX = 128;
                    tipTimer = 1;
                }
            }
        }
        if (tableSeats == null) {
            return;
        }
        // Rows are one-based on screen (row + 1) and 31 pixels apart; each seat is filled with its
        // colour before the frame and contents are drawn over it.
        for (int row = scrollOffset; row < Math.min(scrollOffset + visibleRows, tableSeats.length); row++) {
            ChatHallUi.drawSpriteRegion(graphics, hallImages[0], layoutRects[0][0], layoutRects[0][1] + (row - scrollOffset) * (layoutRects[4][3] + 3), layoutRects[4][0], layoutRects[4][1], layoutRects[4][2], layoutRects[4][3], 0);
            ChatHallUi.drawNumber(graphics, row + 1, 6, 32 + (row - scrollOffset) * (layoutRects[5][3] + 3), hallImages[13], 0, 0, 8, 11);
            ChatHallUi.drawSpriteRegion(graphics, hallImages[0], layoutRects[0][0] + 3 * layoutRects[5][2] + layoutRects[4][2], layoutRects[0][1] + (row - scrollOffset) * (layoutRects[6][3] + 3), layoutRects[6][0],
                    layoutRects[6][1], layoutRects[6][2], layoutRects[6][3], 0);
            for (int seat = 0; seat < tableSeats[row].length; seat++) {
                graphics.setClip(layoutRects[1][0] + seat * layoutRects[5][2], layoutRects[1][1] + (row - scrollOffset) * (layoutRects[5][3] + 3), layoutRects[5][2], layoutRects[5][3]);
                if (cursorTable == row && cursorSeat == seat) {
                    graphics.setColor(seatColors[1]);
                } else {
                    if (tableSeats[row][seat][0] != null) {
                        graphics.setColor(seatColors[0]);
                    } else {
                        graphics.setColor(seatColors[2]);
                    }
                }
                graphics.fillRect(layoutRects[1][0] + seat * layoutRects[5][2], 2 + layoutRects[1][1] + (row - scrollOffset) * (layoutRects[5][3] + 3), layoutRects[5][2], layoutRects[5][3]);
                ChatHallUi.drawSpriteRegion(graphics, hallImages[0], layoutRects[1][0] + seat * layoutRects[5][2], 19 + (row - scrollOffset) * (layoutRects[5][3] + 3), layoutRects[5][0], layoutRects[5][1],
                        layoutRects[5][2], layoutRects[5][3], 0);
                // The cursor frame is redrawn while painting each seat so it stays on top of seats
                // painted after it.
                ChatHallUi.drawSpriteRegion(graphics, hallImages[0], -2 + layoutRects[1][0] + cursorSeat * layoutRects[5][2], layoutRects[1][1] + (cursorTable - scrollOffset) * (layoutRects[5][3] + 3), layoutRects[7][0],
                        layoutRects[7][1], layoutRects[7][2], layoutRects[7][3], 0);
                if (tableSeats[row][seat][0] == null) {
                    ChatHallUi.drawSpriteRegion(graphics, hallImages[0], 3 + layoutRects[1][0] + seat * layoutRects[5][2], 8 + layoutRects[1][1] + (row - scrollOffset) * (layoutRects[5][3] + 3), layoutRects[8][0],
                            layoutRects[8][1], layoutRects[8][2], layoutRects[8][3], 0);
                } else {
                    // Field 2 holds the head index as a decimal string.
                    int portraitId = Integer.parseInt(tableSeats[row][seat][2]);
                    graphics.setClip(5 + layoutRects[1][0] + seat * layoutRects[5][2], 7 + layoutRects[1][1] + (row - scrollOffset) * (layoutRects[5][3] + 3), 16, 16);
                    graphics.drawImage(ChatHallUi.headImages[portraitId], 5 + layoutRects[1][0] + seat * layoutRects[5][2],
                            7 + layoutRects[1][1] + (row - scrollOffset) * (layoutRects[5][3] + 3), 0);
                    // The own-seat marker is suppressed while a sit request is pending, since the
                    // pending seat gets its own marker below.
                    if (selectedTable == -1 && selectedSeat == -1 && tableSeats[row][seat][0].equals(hall.getUserName())) {
                        ChatHallUi.drawSpriteRegion(graphics, hallImages[6], 5 + layoutRects[1][0] + seat * layoutRects[5][2] + 5,
                                7 + layoutRects[1][1] + (row - scrollOffset) * (layoutRects[5][3] + 3) + 10, cardRects[2][0], cardRects[2][1], cardRects[2][2], cardRects[2][3], 0);
                    }
                }
            }
        }
        // While a sit request is pending, draw the local player on the requested seat
        if (selectedTable != -1 && selectedSeat != -1 && selectedTable >= scrollOffset && selectedTable < scrollOffset + visibleRows) {
            int portrait = hall.getHeadId();
            graphics.setClip(5 + layoutRects[1][0] + selectedSeat * layoutRects[5][2], 7 + layoutRects[1][1] + (selectedTable - scrollOffset) * (layoutRects[5][3] + 3), 16, 16);
            graphics.drawImage(ChatHallUi.headImages[portrait], 5 + layoutRects[1][0] + selectedSeat * layoutRects[5][2], 7 + layoutRects[1][1] + (selectedTable - scrollOffset) * (layoutRects[5][3] + 3),
                    0);
            ChatHallUi.drawSpriteRegion(graphics, hallImages[6], 5 + layoutRects[1][0] + selectedSeat * layoutRects[5][2] + 5, 7 + layoutRects[1][1] + (selectedTable - scrollOffset) * (layoutRects[5][3] + 3) + 10,
                    cardRects[2][0], cardRects[2][1], cardRects[2][2], cardRects[2][3], 0);
        }
        ChatHallUi.drawSpriteRegion(graphics, hallImages[3], layoutRects[3][0], layoutRects[3][1], statusRects[0][0], statusRects[0][1], statusRects[0][2], statusRects[0][3], 0);
    }

    /**
     * Picks a new hint, restarts the progress at step 0 and shows the connection screen; like the
     * other show methods it always returns 0.
     */
    public int showNetworkStatus() {
        System.out.println("showNetConn");
        fetchHelpText();
        connProgress = 0;
        connStep = 0;
        lastFrameTime = System.currentTimeMillis();
        repaint();
        screenId = 2;
        return 0;
    }

    public int showJoinDialog(String[] dialogLines, String joinRoomName) {
        screenId = 12;
        this.dialogLines = dialogLines;
        this.joinRoomName = joinRoomName;
        System.out.println("==============" + screenId);
        return 0;
    }

    /**
     * A return target of 0 means going back to the title, so room data is dropped and keep-alives
     * stop.
     */
    public int showMessageDialog(String[] dialogLines, int returnScreenId) {
        System.out.println("22:" + textId);
        for (int i = 0; i < dialogLines.length; i++) {
            System.out.println("msg[" + i + "]=" + dialogLines[i]);
        }
        screenId = 13;
        this.dialogLines = dialogLines;
        this.returnScreenId = returnScreenId;
        if (this.returnScreenId == 0) {
            resetRoomState();
            keepAliveEnabled = false;
        }
        System.gc();
        return 0;
    }

    public int showWaitDialog(String[] dialogLines, int returnScreenId) {
        screenId = 16;
        this.dialogLines = dialogLines;
        this.returnScreenId = returnScreenId;
        return 0;
    }

    /**
     * Drops room data because this dialog leads back to the title.
     */
    public int showInfoDialog(String[] dialogLines) {
        screenId = 17;
        this.dialogLines = dialogLines;
        resetRoomState();
        return 0;
    }

    /**
     * Logs the old textId before storing the new one.
     */
    public int showTextTip(byte textId, int returnScreenId) {
        System.out.println("11:" + this.textId);
        System.out.println("text" + textId);
        screenId = 6;
        this.textId = textId;
        resetRoomState();
        this.returnScreenId = returnScreenId;
        return 0;
    }

    public int showHall() {
        screenId = 3;
        return 0;
    }

    public int showConfirmMatch() {
        screenId = 5;
        lastFrameTime = System.currentTimeMillis();
        return 0;
    }

    public void showTitle() {
        screenId = 0;
        keepAliveEnabled = false;
        selectedIndex = 0;
    }

    /**
     * Each new message restarts the head of the queue at the right edge; past ten entries the
     * oldest is dropped.
     */
    public void addChatMessage(String text) {
        messageQueue.addElement(text);
        messageX = 128;
        if (messageQueue.size() > 10) {
            messageQueue.removeElementAt(0);
        }
    }

    public void setVisibleRange(int start, int end) {
        visibleRangeStart = start;
        visibleRangeEnd = end;
    }

    /**
     * Allocates an empty seat grid of tblNum tables by seatNum seats with six fields each; missing
     * keys or other value types throw here.
     */
    public void setTableInfo(Hashtable table) {
        headId = ((Integer) table.get("headId")).intValue();
        score = ((Integer) table.get("score")).intValue();
        roomName = (String) table.get("rmName");
        tableCount = (Short) table.get("tblNum");
        seatCount = (Byte) table.get("seatNum");
        tableSeats = new String[tableCount][seatCount][6];
    }

    /**
     * Decodes plrNum records from the plrList bytes. Each record names a one-based table "tn" and
     * zero-based seat "sn"; an out-of-range position stops processing and skips the screen switch
     * at the end.
     */
    public void updateTablePlayers(Hashtable table) {
        int playerNum = ((Short) table.get("plrNum")).shortValue();
        byte[] playerList = (byte[]) table.get("plrList");
        Hashtable playerInfo;
        System.out.println("prllist" + playerList.length);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(playerList));
        System.out.println("alread player:" + playerNum);
        try {
            for (int i = 0; i < playerNum; i++) {
                playerInfo = ChatHallUi.readHashtable(stream);
                System.out.println(i + "*************playerinfo:" + playerInfo);
                // An empty name marks a free seat
                if (playerInfo.get("cmd").equals("")) {
                    System.out.println("line 2022");
                    short tableIdx = ((Short) playerInfo.get("tn")).shortValue();
                    byte seatIdx = ((Byte) playerInfo.get("sn")).byteValue();
                    if (tableIdx <= tableSeats.length && seatIdx < 3) {
                        tableSeats[tableIdx - 1][seatIdx] = new String[6];
                    } else {
                        return;
                    }
                } else {
                    System.out.println("line 2031");
                    System.out.println("tbleLst=" + tableSeats);
                    short tableIdx = ((Short) playerInfo.get("tn")).shortValue();
                    byte seatIdx = ((Byte) playerInfo.get("sn")).byteValue();
                    if (tableIdx <= tableSeats.length && seatIdx < 3) {
                        tableSeats[tableIdx - 1][seatIdx][0] = (String) playerInfo.get("cmd");
                        tableSeats[tableIdx - 1][seatIdx][1] = "积分:" + ((Integer) playerInfo.get("sc")).intValue();
                        tableSeats[tableIdx - 1][seatIdx][2] = "" + ((Byte) playerInfo.get("hd")).byteValue();
                        tableSeats[tableIdx - 1][seatIdx][3] = "称号：" + playerInfo.get("des");
                        tableSeats[tableIdx - 1][seatIdx][4] = "历史局数：" + ((Integer) playerInfo.get("tg")).intValue();
                        // The win rate keeps only the text before the first dot, so "66.7" becomes
                        // "胜率：66%". Without a dot, substring throws, the remaining records are
                        // skipped and the exception is printed.
                        tableSeats[tableIdx - 1][seatIdx][5] = "胜率：" + ((String) playerInfo.get("wg")).substring(0, ((String) playerInfo.get("wg")).indexOf(".")) + "%";
                    } else {
                        return;
                    }
                }
            }
            stream.close();
            playerInfo = null;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Only the first update after entering or changing rooms brings up the table list and
        // starts keep-alives.
        if (firstRoomList) {
            screenId = 3;
            keepAliveEnabled = true;
            firstRoomList = false;
        }
    }

    /**
     * Rebuilds the seat grid for the new room and asks for tables 1 to 3, the rows the list shows
     * first.
     */
    public void enterRoom(Hashtable table) {
        tableSeats = (String[][][]) null;
        matchRequested = false;
        roomName = (String) table.get("rmName");
        tableCount = (Short) table.get("tblNum");
        seatCount = (Byte) table.get("seatNum");
        tableSeats = new String[tableCount][seatCount][6];
        roomId = (Byte) table.get("rmid");
        System.gc();
        hall.sendAttentionArea(1, 3);
        screenId = 3;
    }

    /**
     * Decodes rn room records from the info bytes. A decoding error is printed and leaves the
     * remaining rows zero and their descriptions null. At most two rooms are shown, and the cursor
     * starts from the first room's number field.
     */
    public void setRoomList(Hashtable table) {
        roomInfo = (short[][]) null;
        roomDescs = null;
        System.gc();
        roomTotal = (Byte) table.get("rn");
        System.out.println("roomSum=" + roomTotal);
        roomCapacity = ((Short) table.get("rc")).shortValue();
        System.out.println("roomCapcity=" + roomCapacity);
        byte[] roomBytes = (byte[]) table.get("info");
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(roomBytes));
        roomInfo = new short[roomTotal][3];
        roomDescs = new String[roomTotal];
        try {
            Hashtable roomEntry;
            System.out.println("line 1836 entry try block");
            for (int i = 0; i < roomTotal; i++) {
                System.out.println("line 1838 entry for cycle");
                roomEntry = ChatHallUi.readHashtable(stream);
                roomInfo[i][0] = Short.parseShort((String) roomEntry.get("cmd"));
                roomInfo[i][1] = ((Short) roomEntry.get("no")).shortValue();
                roomInfo[i][2] = (short) (((Boolean) roomEntry.get("acc")).booleanValue() ? 0 : 1);
                roomDescs[i] = (String) roomEntry.get("des");
                System.out.println("roomInfo[" + i + "][ROOM_NO]=" + roomInfo[i][0]);
                System.out.println("roomInfo[" + i + "][ROOM_PLAYER_NO]=" + roomInfo[i][1]);
                System.out.println("roomInfo[" + i + "][ROOM_CAN_JOIN]=" + roomInfo[i][2]);
                System.out.println("roomDesInfo" + i + "]=" + roomDescs[i]);
            }
        } catch (Exception e1) {
            System.out.println("error e=" + e1);
        }
        if (roomTotal > 2) {
            visibleRoomCount = 2;
        } else {
            visibleRoomCount = roomTotal;
        }
        screenId = 14;
        cursorRoom = roomInfo[0][0];
        roomScroll = 0;
        System.out.println("line 1853 over setRoomInfo()");
    }

    /**
     * Applies one seat change from the server's subCmd: "sit" fills a seat, "lea" and "quit" empty
     * it, "offln" keeps the name and sets field 1 to "2", and "err" shows the message. A missing
     * subCmd matches none of them.
     */
    public void updateRoomSeat(Hashtable table) {
        System.out.println("line 2070 in upDataRoom table = " + table.toString());
        String subCmd = (String) table.get("subCmd");
        String cmd = subCmd == null ? "" : (String) subCmd;
        if (cmd.equals("sit")) {
            System.out.println("line 2069 upDataRoom receive sit");
            String user = (String) table.get("usr");
            short tableNo = ((Short) table.get("tblNo")).shortValue();
            byte seatNo = ((Byte) table.get("seatNo")).byteValue();
            if (tableNo <= tableSeats.length && seatNo < 3) {
                int headIdValue = ((Integer) table.get("headId")).intValue();
                int scoreValue = ((Integer) table.get("score")).intValue();
                System.out.println("tableno=" + tableNo + " seatno=" + seatNo + " tbleLst.length=" + tableSeats.length);
                System.out.println("tbleLst[0].length=" + tableSeats[0].length + " tbleLst[0][0].length=" + tableSeats[0][0].length);
                tableSeats[tableNo - 1][seatNo][0] = user;
                tableSeats[tableNo - 1][seatNo][1] = "积分:" + scoreValue;
                tableSeats[tableNo - 1][seatNo][2] = "" + headIdValue;
                tableSeats[tableNo - 1][seatNo][3] = "称号：" + table.get("des");
                tableSeats[tableNo - 1][seatNo][4] = "历史局数：" + ((Integer) table.get("tg")).intValue();
                tableSeats[tableNo - 1][seatNo][5] = "胜率：" + ((String) table.get("wg")).substring(0, ((String) table.get("wg")).indexOf(".")) + "％";
                // The server confirming the local player's sit ends the pending state and leaves
                // the waiting screen.
                if (user.equals(hall.getUserName())) {
                    System.out.println("line 2089");
                    selectedTable = -1;
                    selectedSeat = -1;
                    screenId = 3;
                }
                System.out.println("line 2089 upDataRoom receive sit over");
            } else {
                return;
            }
        } else {
            if (!cmd.equals("lea") && !cmd.equals("quit")) {
                if (cmd.equals("offln")) {
                    String user = (String) table.get("usr");
                    short tableNo = ((Short) table.get("tblNo")).shortValue();
                    byte seatNo = ((Byte) table.get("seatNo")).byteValue();
                    if (tableNo <= tableSeats.length && seatNo < 3) {
                        tableSeats[tableNo - 1][seatNo][0] = user;
                        tableSeats[tableNo - 1][seatNo][1] = "2";
                    } else {
                        return;
                    }
                } else {
                    if (cmd.equals("err")) {
                        selectedTable = -1;
                        selectedSeat = -1;
                        // The error text scrolls on the table list; a pending seat is dropped and
                        // the waiting screen is left.
                        chatText = (String) table.get("msg");
                        if (screenId == 11) {
                            screenId = 3;
                        }
                    }
                }
            } else {
                short tableNo = ((Short) table.get("tblNo")).shortValue();
                byte seatNo = ((Byte) table.get("seatNo")).byteValue();
                if (tableNo <= tableSeats.length && seatNo < 3) {
                    // Leaving the wait screen only when the emptied seat held the local player
                    // means a stand request has been answered.
                    if (screenId == 11 && tableSeats[tableNo - 1][seatNo][0] != null
                            && tableSeats[tableNo - 1][seatNo][0].equals(hall.getUserName())) {
                        screenId = 3;
                    }
                    tableSeats[tableNo - 1][seatNo] = new String[6];
                } else {
                    return;
                }
            }
        }
        System.out.println("line 2124 out upDataRoom");
    }

    public void fetchHelpText() {
        // (nextInt >>> 1) is never negative, so the record read is 7 to 10.
        String text = RecordStoreUtil.readString(7 + (random.nextInt() >>> 1) % 4);
        // Without a stored text, fall back to one of the built-in account hints
        if (text == null) {
            if ((Math.abs(random.nextInt() % 2) + 1) == 1) {
                // Either half of the account paragraphs is used, dropping the two-character
                // numbering of the section header.
                text = helpPages[1][1].substring(2, helpPages[1][1].length()) + helpPages[1][2] + helpPages[1][3];
            } else {
                text = helpPages[1][4].substring(2, helpPages[1][4].length()) + helpPages[1][5];
            }
        }
        helpLines = ChatHallUi.wrapText(90, new String[]{text});
    }

    public int getScreenId() {
        return screenId;
    }

    public void setScreenId(byte screenId) {
        this.screenId = screenId;
    }

    /**
     * Handles the chat form. Its text is kept in saveTalkText on every command and cleared only
     * after a send. A send records the time for the 10-second throttle and goes to the overlay in
     * the game or to sendChat in the hall. Back or return, like a send, brings back this canvas,
     * and outside the game also the table list.
     */
    public void commandAction(Command command, Displayable displayable) {
        ChatHallUi.saveTalkText = ChatHallUi.talkField.getString();
        if (screenId == 101) {
            if (command == ChatHallUi.sendCommand && ChatHallUi.talkField.getString() != null && ChatHallUi.talkField.getString().length() > 0) {
                ChatHallUi.lastSendTime = System.currentTimeMillis();
                ChatHallUi.timeStamp = System.currentTimeMillis();
                ChatHallUi.updateSendMode();
                ChatHallUi.fillDefaultTalk();
                overlay.say(ChatHallUi.talkField.getString());
                ChatHallUi.saveTalkText = "";
                Display.getDisplay(hall).setCurrent(this);
            } else {
                if (command == ChatHallUi.backCommand || command == ChatHallUi.returnCommand) {
                    Display.getDisplay(hall).setCurrent(this);
                }
            }
        } else {
            if (command == ChatHallUi.sendCommand && ChatHallUi.talkField.getString() != null && ChatHallUi.talkField.getString().length() > 0) {
                ChatHallUi.lastSendTime = System.currentTimeMillis();
                ChatHallUi.timeStamp = System.currentTimeMillis();
                ChatHallUi.fillDefaultTalk();
                sendChat(ChatHallUi.talkField.getString());
                screenId = 3;
                ChatHallUi.saveTalkText = "";
                Display.getDisplay(hall).setCurrent(this);
            } else {
                if (command == ChatHallUi.backCommand || command == ChatHallUi.returnCommand) {
                    screenId = 3;
                    Display.getDisplay(hall).setCurrent(this);
                }
            }
        }
    }

    /**
     * Sends to the "ddz_hall" channel and adds the same line to the local history; when it is the
     * only line, its marquee starts at x = 169 rather than off screen.
     */
    public void sendChat(String text) {
        System.out.println("sendTalkString called");
        hall.sendChannelMessage(hall.getUserName() + "说：" + text, "ddz_hall");
        ChatHallUi.addTalkMessage(hall.getUserName() + "说：" + text, (byte) 1);
        if (ChatHallUi.talkHistory.size() == 1) {
            chatX = 169;
        }
    }

    /**
     * Despite the name, opens the chat form with the chat prompt; within 10 seconds of the last
     * send it only raises the warning painted for 500 ms.
     */
    public void showHelpDialog(byte type) {
        // Chat is throttled to one message every 10 seconds
        if (System.currentTimeMillis() - ChatHallUi.lastSendTime >= 10000L) {
            ChatHallUi.showTalkForm(hall, tipMessages[6], this, type);
        } else {
            ChatHallUi.roomState = 1;
            ChatHallUi.timeStamp = System.currentTimeMillis();
        }
    }

    public void drawChatLine(Graphics graphics) {
        int offsetY = 0;
        if (screenId == 4) {
            offsetY = 25;
        }
        if (ChatHallUi.talkHistory != null && ChatHallUi.talkHistory.size() != 0) {
            if (((String) ChatHallUi.talkHistory.elementAt(0)).startsWith("-qwzzz")) {
                chatX = 226;
                ChatHallUi.talkHistory.removeElementAt(0);
                return;
            }
            graphics.setClip(35, 116, 92 - offsetY, 14);
            graphics.setColor(0);
            graphics.drawString(ChatHallUi.talkHistory.elementAt(0).toString(), chatX, 116, 0);
            chatX -= 8;
            if (graphics.getFont().stringWidth(ChatHallUi.talkHistory.elementAt(0).toString()) + chatX < 41) {
                chatX = 226;
                ChatHallUi.talkHistory.removeElementAt(0);
            }
        }
    }
}
