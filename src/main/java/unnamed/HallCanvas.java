/*
 * Runs the lobby of a three-seat card game on a full-screen MIDP canvas 128 pixels wide, as a
 * state machine keyed by screenId: paint draws one screen per id, while handleInput, keyPressed
 * and keyReleased change the id and the cursors. A worker thread started by startWorker loops
 * every 30 ms, calling handleInput, repaint and serviceRepaints, and also sends a periodic
 * sendTest and table-range requests through hallHost. Server results arrive through the apply* and
 * show* methods, which fill the shared tables, room and dialog fields and pick the next screen.
 * While screenId is 101, painting and keys go to gameScreen instead.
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

/**
 * Key state is shared between threads: keyPressed and keyReleased write keyCode and keyPending on
 * the event thread, and the run loop reads and clears them in handleInput every 30 ms. The layout
 * arrays below are hard-coded pixel rectangles, and most screens fill 128 by 116 pixels.
 */
public class HallCanvas extends Canvas implements Runnable, CommandListener {

	// Absolute key codes of the select key and the two soft keys
	private static final int KEY_SELECT = 20;
	/**
	 * keyPressed stores Math.abs of the raw code, so a device that reports negative soft-key codes
	 * still matches these constants.
	 */
	private static final int KEY_LEFT_SOFT = 21;
	private static final int KEY_RIGHT_SOFT = 22;

	// 房间背景，按钮、桌子等资源
	public Image[] images = null;

	// 主界面菜单资源
	private Image[] menuImages = null;

	/**
	 * Row 0 and row 1 are the origins of the table sprite and the first seat. Row 2 offsets the
	 * function-menu items and row 3 places buttonRects[0]. Row 4 is drawn once per table row, and
	 * row 5 once per seat; its width 25 and height 28 also set seat and row spacing. Row 6 follows
	 * the third seat, row 7 is the selection frame and row 8 the empty-seat mark. Rows 9 and 10
	 * are the selected and plain menu items, and row 11 is the digit cell for room numbers.
	 */
	private final static int[][] tableLayout =
	{
		{3, 27, 0, 0},
		{24, 27, 0, 0},
		{0, 10, 26, 14},
		{102, 102, 26, 14},
		{0, 0, 21, 28},
		{21, 0, 25, 28},
		{46, 0, 27, 28},
		{73, 0, 26, 28},
		{99, 0, 18, 15},
		{0, 0, 84, 17},
		{0, 17, 84, 17},
		{0, 31, 4, 5}
	};

	/**
	 * Row 0 is drawn at tableLayout[3] on every table-list frame; row 1 is drawn at roomLayout[0]
	 * on the player-info screen.
	 */
	public static final int[][] buttonRects =
	{
		{0, 0, 26, 14},
		{0, 14, 26, 14},
		{0, 28, 26, 14},
		{0, 42, 50, 14}
	};

	/**
	 * Row 2 marks the player's own seat or pending seat in the table list; row 3 is the marker
	 * drawn over the chosen seat while screen 11 waits.
	 */
	private final static int[][] cardLayout =
	{
		{0, 0, 12, 12},
		{12, 0, 11, 12},
		{0, 4, 11, 7},
		{11, 0, 10, 13}
	};

	/**
	 * Size 48 by 14 of the blinking corner badge; callers place it at x = 128 - 48 = 80.
	 */
	public static final int[] titleRect = { 0, 0, 48, 14};

	/**
	 * Player-info layout: row 0 positions the back button, row 1 the header sprite, row 6 the
	 * 16x16 head, row 7 the name box at x 28 with width 97, and row 8 the text area whose width
	 * minus 5 is also used to wrap the details.
	 */
	private final static int[][] roomLayout =
	{
		{5, 102, 26, 14, 0, 0},
		{0, 0, 128, 22, 0, 0},
		{0, 0, 0, 0, 0, 0},             // 不使用
		{0, 0, 0, 0, 0, 0},             // 不使用
		{0, 0, 0, 0, 0, 0},             // 不使用
		{0, 0, 0, 0, 0, 0},             // 不使用
		{4, 3, 16, 16, 0, 0},           //头像
		{28, 2, 97, 17, 0, 0},          //名字
		{4, 23, 120, 78, 0, 0},         //详细资料
	};

	/**
	 * Room-selection layout. Rows are drawn from images[4], except rows 7 and 8, which come from
	 * images[15]. Row 3 is the highlight, moved down 56 pixels per row between roomCursor and
	 * roomScrollTop.
	 */
	private final static int[][] lobbyLayout =
	{
		{3, 2, 33, 11, 0, 0},
		{115, 5, 10, 10, 0, 11},
		{0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0},
		{3, 51, 34, 10, 0, 21},
		{115, 52, 10, 10, 0, 11},
		{0, 0, 0, 0, 0, 0},
		{76, 104, 46, 11, 0, 0},
		{7, 104, 46, 11, 0, 11}
	};

//背景资源
	private final static int[][] bgLayout =
	{
		{0, 0, 128, 128, 0, 0},
		{0, 0, 128, 17, 0x3fc1ff, 0},
		{1, 18, 126, 82, 0xfccc02, 0},
		{2, 19, 124, 80, 0x97d7fb, 0},
		{125, 18, 1, 81, 0x108bce, 2},
		{1, 99, 126, 1, 0x108bce, 2},
		{1, 101, 126, 15, 0x97d7fb, 0},
	};

	/**
	 * Backdrop rectangles of the player-info screen; each row is passed whole to drawRectStyle as
	 * x, y, width, height, color and a style value.
	 */
	private final static int[][] menuLayout =
	{
		{0, 0, 128, 116, 0x99fe00, 0},
		{4, 23, 120, 82, 0, 0},
		{5, 24, 118, 80, 0xffcbb4, 0}
	};

	/**
	 * Backdrop of the room-selection screen; case 14 draws rows 0 through 14.
	 */
	private final static int[][] helpLayout =
	{
		{0, 0, 128, 116, 0x97d7fb, 0},
		{5, 12, 118, 90, 0xffcbb4, 0},
		{6, 58, 115, 44, 0xffcbb4, 0},
		{36, 5, 85, 1, 0, 2},
		{36, 6, 85, 1, 0xffdf4a, 2},
		{36, 7, 85, 1, 0, 2},
		{36, 8, 85, 4, 0x03c1ff, 0},
		{36, 52, 85, 1, 0, 2},
		{36, 53, 85, 1, 0xffdf4a, 2},
		{36, 54, 85, 1, 0, 2},
		{36, 55, 85, 3, 0x03c1ff, 0},
		{3, 12, 1, 91, 0, 2},
		{4, 12, 1, 91, 0x03c1ff, 2},
		{122, 12, 2, 91, 0xffdf4a, 0},
		{124, 12, 1, 91, 0, 2},
		{0, 0, 0, 0, 0x03c1ff, 0},
		{0, 0, 0, 0, 0, 1},
		{0, 0, 0, 0, 0xffdf4a, 0}
	};

	/**
	 * Backdrop of the connection-progress screen (2).
	 */
	private final static int[][] seatLayout =
	{
		{0, 0, 128, 116, 0, 0},
		{1, 1, 126, 99, 0x3fc1ff, 0},
		{1, 1, 1, 99, 0xfccc02, 2},
		{1, 1, 124, 1, 0xfccc02, 2},
		{1, 101, 126, 15, 0x3fc1ff, 0},
		{11, 22, 102, 68, 0x303030, 0},
		{63, 21, 50, 1, 0, 2},
		{63, 22, 50, 3, 0xfff200, 0},
		{63, 26, 50, 2, 0x99fe00, 0},
		{6, 24 , 1, 64, 0, 2},
		{7, 24 , 3, 64, 0x99fe00, 0},
		{10, 24 , 1, 64, 0, 2},
		{13, 90, 98, 1, 0xbee7fb, 2},
		{13, 91, 98, 2, 0x99fe00, 0},
		{13, 93, 98, 1, 0x827b00, 2},
		{13, 94, 98, 1, 0, 2},
		{113, 29, 1, 64, 0xbee7fb, 2},
		{114, 29, 2, 64, 0x99fe00, 0},
		{116, 29, 1, 64, 0x827b00, 2},
		{117, 29, 1, 64, 0, 2},
		{118, 29, 2, 64, 0xfff200, 0},
		{120, 29, 1, 64, 0, 2}
	};

	/**
	 * Backdrop of the main menu (0).
	 */
	private final static int[][] loginLayout =
	{
		{0, 0, 128, 116, 0x64c3ff, 0},
		{2, 0, 1, 116, 0xaaddff, 2},
		{125, 0, 1, 116, 0x118bce, 2},
		{3, 0, 122, 1, 0xaaddff, 2},
		{3, 115, 122, 1, 0x118bce, 2}
	};

	/**
	 * Main-menu sprites: rows 0 to 3 come from menuImages[0]. Row 4 is the cursor highlight from
	 * menuImages[1], whose sixth column is offset by 13 pixels, its own height, per menu entry.
	 * Rows are passed to drawSprite as columns 0, 1, 4, 5, 2, 3.
	 */
	private final static int[][] roomListLayout =
	{
		{9, 2, 112, 68, 0, 0},
		{29, 75, 71, 23, 0, 68},
		{39, 103, 30, 10, 72, 68},
		{78, 103, 12, 12, 72, 79},
		{47, 80, 35, 13, 0, 0}
	};

	/**
	 * Progress-screen sprites from images[11], passed to drawSprite in stored column order, unlike
	 * the six-column layouts above, which are passed as columns 0, 1, 4, 5, 2, 3.
	 */
	private final static int[][] matchLayout =
	{
		{6, 4, 0, 0, 58, 25},
		{6, 87, 0, 25, 8, 8},
		{109, 87, 8, 25, 12, 8},
		{112, 21, 20, 25, 9, 9}
	};

	/**
	 * Rows 0 and 2 are progress-screen sprites from images[10] and images[8]; row 1 only anchors
	 * the step caption, drawn 8 pixels left of it and 4 pixels above.
	 */
	private final static int[][] waitLayout =
	{
		{87, 75, 0, 0, 41, 41},
		{62, 7, 0, 0, 65, 13},
		{5, 105, 0, 0, 77, 9}
	};

//数字资源
	private final static int[][] countLayout =
	{
		{98, 94, 0, 0, 7, 7},
		{103, 91, 0, 0, 7, 7},
		{108, 89, 100, 0, 10, 7}
	};

	/**
	 * Function-menu overlay sprite from images[3], passed in stored column order.
	 */
	private final static int[] msgRect =
	{
		1, 102, 0, 14, 26, 14
	};

	// 座位背景色：有人、当前选中、空位
	private final static int[] colors =
	{
		0xffcbb4, 0x3fc1ff, 0x595959
	};

	/**
	 * Host through which the lobby sends its server requests; it is also the MIDlet passed to
	 * Display.getDisplay.
	 */
	private MoMoHall hallHost;

	/**
	 * Set through setGameScreen; receives paint and key events while screenId is 101, so it has to
	 * be set before that id is used.
	 */
	private DoudizhuTable gameScreen;

	/**
	 * Each call starts a new thread running run; the loop stops when running becomes false.
	 */
	public void startWorker() {
		workerThread = new Thread(this);
		workerThread.start();
	}

	/**
	 * Field initializers have already run, so autoMatchEnabled is true here. minLead and rangeSize
	 * are overwritten with 1 and 2, which are the values the prefetch calculations use.
	 */
	public HallCanvas(MoMoHall m) {
		super();
		screenId = 0;
		hallHost = m;
		minLead = 1;
		rangeSize = 2;

		autoMatching = false;


		firstMatchPrompt = true;

		// Loads the two main-menu images and the sixteen hall images; the paint code indexes
		// images 0 to 15 directly.
		menuImages = HallUi.loadImages("/menu.pak", new int[]
									   {0, 1});
		images = HallUi.loadImages("/hall.pak", new int[]
								   {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,	14,15});
		if (assetsLoaded) {
			HallUi.headImages = null;
			assetsLoaded = false;
			System.gc();
		}
		// Start position 140, 12 pixels past the right edge, for the first chat line scrolled by
		// drawTalkBar.
		talkScroll = 128 + 12;

		setFullScreenMode(true);
		running = true;
		needRefresh = true;
		// A nonzero idleTicks starts the idle counter that drawTableList advances each frame
		// toward the scrolling tip.
		if (autoMatchEnabled)
			idleTicks = 1;
	}

	/**
	 * Turning auto-match off zeroes idleTicks, which stops the idle counter until a finished
	 * message sets it back to 1.
	 */
	public void setAutoMatch(boolean v) {
		autoMatchEnabled = v;
		if (autoMatchEnabled)
			idleTicks = 1;
		else
			idleTicks = 0;
	}

	public boolean isAutoMatch() {
		return autoMatchEnabled;
	}

	public void setGameScreen(DoudizhuTable gs) {
		gameScreen = gs;
	}

	/**
	 * Clears any held key so the old press cannot repeat on the next screen, then asks the host to
	 * connect. Head images load only once: assetsLoaded is cleared wherever they are dropped, so
	 * the next login reloads them.
	 */
	public void startLogin() {
		keyCode = 0;
		keyPending = false;
		hallHost.connectServer(null);
		if (!assetsLoaded) {
			HallUi.loadHeadImages();
			assetsLoaded = true;
		}
		System.out.println("line 1758 over startLogin()");
	}

	/**
	 * Frame counter of the blinking badge, advanced once per paint while the badge is active.
	 */
	public byte blinkTick = 0;

	// 自动匹配状态时在右上角闪烁提示
	public void drawBlinkCorner(Graphics g, int x, int y, int bgColor) {
		// Active while the host reports auto-seat on and no cancel is in progress. The counter
		// runs 1 to 16, one step per frame; the badge is drawn on frames 11 to 16 and the counter
		// then resets, so it shows for 6 of every 16 paints.
		if (hallHost.isAutoSeatOn() && !autoMatching) {
			blinkTick++;
			if (blinkTick > 10) {
				g.setColor(bgColor);
				g.setClip(x, y, titleRect[2], titleRect[3]);
				g.fillRect(x, y, titleRect[2], titleRect[3]);
				HallUi.drawSprite(g, images[12], x, y,
								  titleRect[0], titleRect[1], titleRect[2], titleRect[3], 0);
			}
			if (blinkTick > 15)
				blinkTick = 0;
		}
	}

	/**
	 * Runs a garbage collection before every frame, then draws the screen for screenId. Many
	 * branches also advance animation counters, so the repaint rate of the run loop sets scroll
	 * and blink speeds.
	 */
	public void paint(Graphics g) {
		System.gc();
		switch (screenId) {
			case 101:
				// 游戏桌
				gameScreen.paint(g);
				if (gameScreen.isWatcher())
					drawBlinkCorner(g, 128 - titleRect[2], 3, 0x108bce);
				break;
			// Shows the table list with a marker on the seat being joined until a server reply
			// changes screenId.
			case 11:
				// 等待服务器回应
				drawTableList(g);
				g.setClip(0, 0, 176, 208);
				g.setColor(0xff0000);

				// Marker position is x = 40 + 19 * selectedSeatCol and y = 26 + 28 * visible row;
				// for seat 1 in the second visible row that gives (59, 54).
				HallUi.drawSprite(g, images[6],
								  40 + selectedSeatCol * 19, 14 + 12 + (selectedTableRow - scrollTop) * 28, cardLayout[3][0], cardLayout[3][1],
								  cardLayout[3][2], cardLayout[3][3], 0);

				// Counts whole seconds of waiting; after 30 of them the host is handed a new
				// Exception, which acts as the timeout for an unanswered request.
				long t = System.currentTimeMillis();
				if (t - lastActionTime > 1000) {
					lastActionTime = t;
					loadingTicks++;
					if (loadingTicks == 30) {
						hallHost.exceptionOccurred(new java.lang.Exception());

					}
				}
				drawTalkBar(g);

				break;

				// Main menu: drops the lobby and head images, and reloads the menu images if
				// releaseImages or returnToStart left them null.
				case 0:
					// 主菜单
					HallUi.images = null;
					if (assetsLoaded) {
						HallUi.headImages = null;
						assetsLoaded = false;
						System.gc();
					} else {
						System.gc();
					}

					if (menuImages == null || menuImages[0] == null) {
						menuImages = HallUi.loadImages("/menu.pak", new int[]
								{0, 1});
					}

					for (int i = 0; i < loginLayout.length; i++) {
						HallUi.drawRectStyle(g,
								loginLayout[i][0], loginLayout[i][1],
								loginLayout[i][2], loginLayout[i][3],
								loginLayout[i][4], loginLayout[i][5]);
					}
					for (int i = 0; i < roomListLayout.length - 1; i++) {
						HallUi.drawSprite(g, (Image) menuImages[0],
								roomListLayout[i][0],
								roomListLayout[i][1],
								roomListLayout[i][4],
								roomListLayout[i][5],
								roomListLayout[i][2],
								roomListLayout[i][3], 0);
					}

					// Cursor 1 highlights sprite row 2 and cursor 2 highlights row 1; other
					// cursors use their own row. For cursor 1 the offset is 0 + 2 * 13 = 26.
					if (menuCursor == 1) {
						HallUi.drawSprite(g, (Image) menuImages[1],
								roomListLayout[4][0],
								roomListLayout[4][1],
								roomListLayout[4][4],
								roomListLayout[4][5] +
								2 * roomListLayout[4][3],
								roomListLayout[4][2],
								roomListLayout[4][3], 0);
					} else if (menuCursor == 2) {
						HallUi.drawSprite(g, (Image) menuImages[1],
								roomListLayout[4][0],
								roomListLayout[4][1],
								roomListLayout[4][4],
								roomListLayout[4][5] +
								1 * roomListLayout[4][3],
								roomListLayout[4][2],
								roomListLayout[4][3], 0);
					} else {
						HallUi.drawSprite(g, (Image) menuImages[1],
								roomListLayout[4][0],
								roomListLayout[4][1],
								roomListLayout[4][4],
								roomListLayout[4][5] +
								menuCursor * roomListLayout[4][3],
								roomListLayout[4][2],
								roomListLayout[4][3], 0);
					}
					break;

			// Connection progress: backdrop, rotating hint, bar, percentage and the caption of the
			// current step.
			case 2:
					// 连接进度
					for (int i = 0; i < seatLayout.length; i++) {
						HallUi.drawRectStyle(g,
								seatLayout[i][0], seatLayout[i][1],
								seatLayout[i][2], seatLayout[i][3],
								seatLayout[i][4], seatLayout[i][5]);
					}

					for (int i = 0; i < matchLayout.length; i++) {
						HallUi.drawSprite(g, images[11],
								matchLayout[i][0], matchLayout[i][1],
								matchLayout[i][2], matchLayout[i][3],
								matchLayout[i][4], matchLayout[i][5], 0);
					}

					g.setColor(0xffffff);

					HallUi.drawScrollableList(g, netHint,
							13, 28,
							95, 50,
							true);

					// Moves the hint list one step every 3 seconds; lastActionTime is shared with
					// other screens, which reset it when they switch.
					t = System.currentTimeMillis();
					if (t - lastActionTime > 3000) {
						lastActionTime = t;
						HallUi.incrementScroll();
					}

					HallUi.drawSprite(g, images[10],
							waitLayout[0][0], waitLayout[0][1],
							waitLayout[0][2], waitLayout[0][3],
							waitLayout[0][4], waitLayout[0][5], 0);

					HallUi.drawSprite(g, images[8],
							waitLayout[2][0], waitLayout[2][1],
							waitLayout[2][2], waitLayout[2][3],
							waitLayout[2][4], waitLayout[2][5], 0);

					// Greys out the unfinished part of a 41-pixel bar starting at x 38. At
					// progress 50, the grey part starts at 38 + 20 = 58 and is 21 pixels wide.
					g.setColor(0x595959);
					g.setClip(38 + progress * 41 / 100, 109,
							41 - progress * 41 / 100, 2);

					g.fillRect(38 + progress * 41 / 100, 109,
							41 - progress * 41 / 100, 2);

					// Creeps by one percent per frame toward the ceiling of the current step, 100
					// * (step + 1) / 4; at step 1 it can climb to 50.
					if (progress < 100 * (serverProgress + 1) /
						connectSteps.length) {
						progress++;
					}
					// Capped at 99, so at most two digits are drawn.
					if (progress >= 99)
						progress = 99;
					// The tens digit is drawn only from 10 upward; the units digit and the sign
					// sprite follow in every frame.
					if (progress > 9) {
						HallUi.drawNumber(g, progress / 10,
								countLayout[0][0], countLayout[0][1],
								images[9],
								countLayout[0][2], countLayout[0][2],
								countLayout[0][4], countLayout[0][5]);
					}
					HallUi.drawNumber(g, progress % 10,
							countLayout[1][0], countLayout[1][1],
							images[9],
							countLayout[1][2], countLayout[1][2],
							countLayout[1][4], countLayout[1][5]);

					HallUi.drawSprite(g, images[9],
							countLayout[2][0], countLayout[2][1],
							countLayout[2][2], countLayout[2][3],
							countLayout[2][4], countLayout[2][5], 0);

					g.setColor(0x0);
					g.setClip(0, 0, 128, 116);
					g.setFont(HallUi.font);
					// Caption of the current step; setProgress keeps serverProgress inside
					// connectSteps.
					g.drawString(connectSteps[serverProgress],
							waitLayout[1][0] - 8,
							waitLayout[1][1] - 4,
							0);

					break;
			// Table list. The bottom line shows, in priority order, a server error message, the
			// user name when no chat is queued, or the scrolling chat line.
			case 3:
					// 桌子列表
					drawTableList(g);
					g.setClip(0, 100, 102, 20 - 1);
					g.setFont(HallUi.font);
					g.setColor(0x0);
					// pendingMsg scrolls left 6 pixels per frame from x 169. Once it has moved its
					// width plus 173 pixels it is cleared, so each error is shown once.
					if (pendingMsg != null && !pendingMsg.equals("")) {
						g.drawString(pendingMsg,
								169 - textScroll %
								(HallUi.font.stringWidth(pendingMsg) +
								 128),
								100,
								0);
						textScroll += 6;
						if (textScroll > HallUi.font.stringWidth(pendingMsg) +
							128 + 45) {
							textScroll = 0;
							pendingMsg = "";
						}
					} else if (HallUi.talkHistory == null || HallUi.talkHistory.size() == 0) {

						// Centered in the 102 pixels left of the button, shifted 2 pixels left of
						// center.
						g.drawString(hallHost.getUserName(),
								(102 -
								 HallUi.font.stringWidth(hallHost.getUserName())) /
								2 -
								2,
								100, 0x0);
					} else {
						drawTalkBar(g);
					}

					// With auto-seat on, the first visit shows the explanation dialog (screen 16,
					// returning to 3). Later visits send one auto-match request, guarded by
					// matchSent until resetRoomState or applyRoomEntered clears it.
					if (hallHost.isAutoSeatOn()) {
						if (firstMatchPrompt) {
							String[] helpMsg = {"自动找位是MoMo提供的人性化服务，系统将为您寻找合适的玩家一起游戏，该状态会在右上角闪烁提示。您可以在功能菜单中开启或取消该功能，或在主界面的设置中设置该状态是否为默认状态。"
											   };

							showConfirmDialog(HallUi.wrapText(90, helpMsg),
									3);
							firstMatchPrompt = false;

						} else {
							System.out.println("*************line 1495*************");
							if (!matchSent) {
								matchSent = true;
								System.out.println("================= send autoMatch=================");
								hallHost.sendAutoMatch();

							}
						}
						lastActionTime = System.currentTimeMillis();
					} else if (firstMatchPrompt)
						firstMatchPrompt = false;
					drawBlinkCorner(g, 128 - titleRect[2], 3, 0x108bce);
					lastActionTime = System.currentTimeMillis();
					break;

			// Function menu over the table list. Item images come from fcts; the item count and
			// actions come from seatMenuIds, which the right soft key filled when the menu opened.
			case 4:
					// 功能菜单
					drawTableList(g);
					HallUi.drawSprite(g, images[3],
							msgRect[0], msgRect[1],
							msgRect[2], msgRect[3],
							msgRect[4], msgRect[5], 0);

					// Rows of images[1], 14 pixels each; the auto-seat set replaces the first
					// item's image with row 3.
					byte[] fcts = null;
					if (hallHost.isAutoSeatOn()) {
						fcts = autoMenuIds;
					} else
						fcts = defaultMenuIds;

					// Items are 17 pixels apart from y 10 at x 128 - 84 + 0 = 44. The selected
					// item uses background row 9; the others use row 10 with a 4-pixel indent for
					// the label.
					for (int i = 0; i < seatMenuIds.length; i++) {
						if (i == menuCursor) {
							HallUi.drawSprite(g, images[2],
									128 - tableLayout[9][2] + tableLayout[2][0],
									tableLayout[2][1] + i * 17,
									tableLayout[9][0], tableLayout[9][1],
									tableLayout[9][2], tableLayout[9][3], 0);

							HallUi.drawSprite(g, images[1],
									128 - tableLayout[9][2] + tableLayout[2][0],
									tableLayout[2][1] + 2 + i * 17,
									0, fcts[i] * 14,
									tableLayout[9][2], 14, 0);
						} else {
							HallUi.drawSprite(g, images[2],
									128 - tableLayout[9][2] + tableLayout[2][0],
									tableLayout[2][1] + i * 17,
									tableLayout[10][0], tableLayout[10][1],
									tableLayout[10][2], tableLayout[10][3], 0);
							HallUi.drawSprite(g, images[1],
									128 - tableLayout[9][2] + 4 + tableLayout[2][0],
									tableLayout[2][1] + 2 + i * 17,
									0, fcts[i] * 14,
									tableLayout[10][2], 14, 0);
						}
					}

					drawTalkBar(g);
					drawBlinkCorner(g, 128 - titleRect[2], 3, 0x108bce);

					break;
			// Asks whether to keep matching; keyPressed handles its two soft keys.
			case 5:
					// 是否继续匹配
					drawTableList(g);

					HallUi.drawOptionDialog(g, 8, 20, 1, alertTexts[2]);
					drawTalkBar(g);

					break;
			// System notice; serverMsgType selects its lines from alertTexts.
			case 6:
					HallUi.drawOptionDialog(g, 8, 10, 2, alertTexts[serverMsgType]);
					break;
			// Help index: one topic title every 20 pixels, with a rounded highlight at y 8 + 20 *
			// menuCursor.
			case 7:
					// 帮助目录
					g.setClip(0, 0, 176, 220);
					g.setColor(0x3FC1FF);
					g.fillRect(0, 0, 128, 116);
					g.setColor(0x97d7fb);
					g.fillRoundRect(5, 5, 118, 108, 16, 13);
					g.setColor(0x3FC1FF);
					g.fillRoundRect(8, 8 + menuCursor * 20, 88,
							HallUi.lineHeight, 8, 8);

					g.setColor(0);
					for (int h = 0; h < helpTexts.length; h++) {
						g.drawString(helpTexts[h][0],
								10, 8 + h * 20, 0);
					}


					break;
			// Help topic text, prepared in helpLines by handleInput.
			case 8:
					// 帮助内容
					g.setClip(0, 0, 176, 220);
					g.setColor(0x3FC1FF);
					g.fillRect(0, 0, 128, 116);
					g.setColor(0x97d7fb);
					g.fillRoundRect(5, 5, 118, 101, 16, 13);
					g.setColor(0);
					HallUi.drawScrollableList(g, helpLines,
							8, 10,
							106,
							108,
							true);

					break;

			// The seat popup is placed beside the chosen seat at dx = 9 + 25 * (seatIndex + 1) and
			// dy = -1 + 31 * visible row; seat 0 in the top row puts it at (34, -1).
			case 10:
					// 座位菜单
					drawTableList(g);

					int dw = 0,
							dh = 0,
							dx = -15 + tableLayout[1][0] +
							(seatIndex + 1) * tableLayout[5][2],
							dy = -28 + tableLayout[1][1] +
							(tableIndex - scrollTop) * (tableLayout[5][3] + 3)
							;

					HallUi.drawSprite(g, images[14],
							dx, dy, 0, 0, 52, 48, 0);
					for (int i = 0; i < seatMenuOptions.length; i++) {

						// With several options, rows are 16 pixels apart and the current one is
						// highlighted; a single option is drawn highlighted in the middle, at dy +
						// 14.
						if (seatMenuOptions.length != 1) {
							if (i == seatMenuIndex) {
								g.setClip(dx + 5, dy + 5 + i * 16, 13 + 25, 15 + 1);
								g.setColor(0xfd9a03); //seat menu highlight
								g.fillRect(dx + 5, dy + 5 + i * 16, 13 + 25, 15 + 1);
							}

							// The sprite row is option - 1, except option 5, which uses row 3;
							// options 1, 2, 3 and 5 map to rows 0, 1, 2 and 3.
							HallUi.drawSprite(g, images[7],
									dx + 6, dy + 6 + i * 3 * 5,
									0, (seatMenuOptions[i] == 5 ? seatMenuOptions[i] - 2 :
										seatMenuOptions[i] - 1) * 14,
									13 + 25, 14, 0);
						} else {
							g.setClip(dx + 5, dy + 14, 13 + 25, 15 + 1);
							g.setColor(0xfd9a03); //seat menu highlight
							g.fillRect(dx + 5, dy + 14, 13 + 25, 15 + 1);

							HallUi.drawSprite(g, images[7],
									dx + 6, dy + 15 + i * 3 * 5,
									0, (seatMenuOptions[i] == 5 ? seatMenuOptions[i] - 2 :
										seatMenuOptions[i] - 1) * 14, 13 + 25, 14, 0);

						}

					}
					drawTalkBar(g);
					drawBlinkCorner(g, 128 - titleRect[2], 3, 0x108bce);
					break;
			// A dialog without a target is drawn with mode 2 and one with a target with mode 1;
			// keyPressed opens the target on the right soft key.
			case 12:
					if (dialogTarget == null) {
						HallUi.drawOptionDialog(g, 8, 20, 2, dialogLines);
					} else {
						HallUi.drawOptionDialog(g, 8, 20, 1, dialogLines);
					}
					break;
			case 13:
					HallUi.drawOptionDialog(g, 8, 20, 2, dialogLines);
					break;
			// Room selection; only visibleRoomCount rooms are listed, starting at roomScrollTop.
			case 14:
					// 选择房间
					HallUi.drawRectStyle(g,
							helpLayout[0][0],
							helpLayout[0][1],
							helpLayout[0][2],
							helpLayout[0][3],
							helpLayout[0][4],
							helpLayout[0][5]);

					for (int i = 1; i < 15; i++) {
						HallUi.drawRectStyle(g,
								helpLayout[i][0],
								helpLayout[i][1],
								helpLayout[i][2],
								helpLayout[i][3],
								helpLayout[i][4],
								helpLayout[i][5]);
					}

					for (int i = 0; i < visibleRoomCount; i++) {
						HallUi.drawSprite(g, images[4],
								lobbyLayout[0][0],
								lobbyLayout[0][1],
								lobbyLayout[0][4],
								lobbyLayout[0][5],
								lobbyLayout[0][2],
								lobbyLayout[0][3], 0);
						HallUi.drawSprite(g, images[4],
								lobbyLayout[1][0],
								lobbyLayout[1][1],
								lobbyLayout[1][4],
								lobbyLayout[1][5],
								lobbyLayout[1][2],
								lobbyLayout[1][3], 0);
						HallUi.drawSprite(g, images[4],
								lobbyLayout[2][0],
								lobbyLayout[2][1],
								lobbyLayout[2][4],
								lobbyLayout[2][5],
								lobbyLayout[2][2],
								lobbyLayout[2][3], 0);
						// Room numbers shown are 1-based positions in the list, not roomStatus
						// column 0.
						HallUi.drawNumber(g,
								i + roomScrollTop + 1,
								lobbyLayout[0][0] + 4 * 5,
								lobbyLayout[0][1] + 3,
								images[4],
								tableLayout[0xB][0],
								tableLayout[0xB][1],
								tableLayout[0xB][2],
								tableLayout[0xB][3]);

						g.setColor(0);
						g.setClip(0, 0, 128, 116);
						g.drawString("房间" + (i + roomScrollTop + 1),
								7 + 8,
								12 + 3,
								0);
						// Column 1 of roomStatus is the player count read by applyRoomList.
						g.drawString("人数(" + roomStatus[(i + roomScrollTop)][1] + ")",
								8, 33, 0);
					}

					HallUi.drawSprite(g, images[4],
							lobbyLayout[5][0],
							lobbyLayout[5][1],
							lobbyLayout[5][4],
							lobbyLayout[5][5],
							lobbyLayout[5][2],
							lobbyLayout[5][3], 0);

					HallUi.drawSprite(g, images[4],
							lobbyLayout[6][0],
							lobbyLayout[6][1],
							lobbyLayout[6][4],
							lobbyLayout[6][5],
							lobbyLayout[6][2],
							lobbyLayout[6][3], 0);

					HallUi.drawSprite(g, images[4],
							lobbyLayout[4][0],
							lobbyLayout[4][1],
							lobbyLayout[4][4],
							lobbyLayout[4][5],
							lobbyLayout[4][2],
							lobbyLayout[4][3], 0);
					// 高亮当前选择的房间
					HallUi.drawSprite(g, images[4],
							lobbyLayout[3][0],
							lobbyLayout[3][1] +
							(roomCursor - roomScrollTop) * 56,
							lobbyLayout[3][4],
							lobbyLayout[3][5],
							lobbyLayout[3][2],
							lobbyLayout[3][3], 0);

					HallUi.drawSprite(g, images[15],
							lobbyLayout[7][0],
							lobbyLayout[7][1],
							lobbyLayout[7][4],
							lobbyLayout[7][5],
							lobbyLayout[7][2],
							lobbyLayout[7][3], 0);

					HallUi.drawSprite(g, images[15],
							lobbyLayout[8][0],
							lobbyLayout[8][1],
							lobbyLayout[8][4],
							lobbyLayout[8][5],
							lobbyLayout[8][2],
							lobbyLayout[8][3], 0);

					// 显示当前房间的描述
					String tip = null;

					// roomCursor indexes roomDescs directly, so it has to stay between 0 and
					// roomCount - 1, which the up and down keys in handleInput enforce.
					tip = roomDescs[roomCursor];

					String[] tipFinal = HallUi.wrapText(128 - 13, new String[]
														{tip});
					HallUi.drawScrollableList(g, tipFinal,
							9,
							63,
							110,
							35,
							false);

					break;
			// Player details, filled by runMenuAction(5).
			case 15:
					// 玩家资料
					for (int i = 0; i < menuLayout.length; i++) {
						HallUi.drawRectStyle(g,
								menuLayout[i][0],
								menuLayout[i][1],
								menuLayout[i][2],
								menuLayout[i][3],
								menuLayout[i][4],
								menuLayout[i][5]);
					}

					HallUi.drawSprite(g, images[3],
							roomLayout[0][0],
							roomLayout[0][1],
							buttonRects[1][0],
							buttonRects[1][1],
							buttonRects[1][2],
							buttonRects[1][3], 0);

					HallUi.drawSprite(g, images[5],
							roomLayout[1][0],
							roomLayout[1][1],
							roomLayout[1][4],
							roomLayout[1][5],
							roomLayout[1][2],
							roomLayout[1][3], 0);

					HallUi.drawSprite(g, images[4],
							roomLayout[2][0],
							roomLayout[2][1],
							roomLayout[2][4],
							roomLayout[2][5],
							roomLayout[2][2],
							roomLayout[2][3], 0);

					HallUi.drawSprite(g, images[4],
							roomLayout[3][0],
							roomLayout[3][1],
							roomLayout[3][4],
							roomLayout[3][5],
							roomLayout[3][2],
							roomLayout[3][3], 0);

					HallUi.drawSprite(g, images[4],
							roomLayout[4][0],
							roomLayout[4][1],
							roomLayout[4][4],
							roomLayout[4][5],
							roomLayout[4][2],
							roomLayout[4][3], 0);

					HallUi.drawSprite(g, images[4],
							roomLayout[5][0],
							roomLayout[5][1],
							roomLayout[5][4],
							roomLayout[5][5],
							roomLayout[5][2],
							roomLayout[5][3], 0);

					// playerHeadId is parsed from the seat's head string and has to index
					// HallUi.headImages, which login loads.
					HallUi.drawSprite(g, HallUi.headImages[playerHeadId],
							roomLayout[6][0],
							roomLayout[6][1],
							roomLayout[6][4],
							roomLayout[6][5], 16, 16,

							0);

					g.setColor(0, 0, 0);
					g.setClip(roomLayout[7][0], roomLayout[7][1] - 1,
							roomLayout[7][2], roomLayout[7][3] + 2);
					// Names that fit in 97 pixels are centered. Longer names scroll 4 pixels per
					// frame from x 125 and restart once the whole name has moved left of x 28.
					if (HallUi.font.stringWidth(playerName) <= roomLayout[7][2]) {
						g.drawString(playerName,
								roomLayout[7][0] + roomLayout[7][2] / 2 -
								HallUi.font.stringWidth(playerName) / 2,
								roomLayout[7][1] - 1, 0x0);
					} else {
						// 名字过长时滚动显示
						g.drawString(playerName, scrollX, roomLayout[7][1] - 1, 0x0);
						scrollX -= 4;
						if (scrollX < roomLayout[7][0] - HallUi.font.stringWidth(playerName)) {
							scrollX = roomLayout[7][0] + roomLayout[7][2];
						}
					}

					g.setColor(0x0);

					HallUi.drawScrollableList(g, playerInfoLines,
							roomLayout[8][0],
							roomLayout[8][1],
							roomLayout[8][2] - 5,
							roomLayout[8][3] + 20, false);

					break;

			// Confirm dialog over the table list; keyPressed handles its keys.
			case 16:

					drawTableList(g);
					HallUi.drawDialogPanel(g, (byte) 1, 1, dialogLines);
					break;

			// Alert shown after resetRoomState; confirming returns to the main menu.
			case 17:

					HallUi.drawDialogPanel(g, (byte) 1, 2, dialogLines);
					break;

			default:
					break;
		}

		// Chat-throttle notice: showChatHint sets state and serial, and the box stays until 500 ms
		// after serial.
		if (HallUi.state > 0) {
			HallUi.drawCaptionBox(g, "您说得太快了!", 0, 40, 128, 24);
			if (System.currentTimeMillis() - HallUi.serial > 500) {
				HallUi.state = 0;
			}
		}
	}


	/**
	 * Clamps the step to the last of the four captions and jumps the bar to that step's floor:
	 * step 2 gives 100 * 2 / 4 = 50, and paint then creeps toward 75.
	 */
	public void setProgress(int state) {
		serverProgress = (byte) state;
		if (serverProgress >= connectSteps.length)
			serverProgress = (byte) (connectSteps.length - 1);
		progress = 100 * serverProgress / connectSteps.length;
	}

	/**
	 * Worker loop. An exception in one pass is printed and the loop continues; once running is
	 * false, the host is told to exit.
	 */
	public void run() {
		while (running) {

			try {
				// Each pass sleeps 30 ms, so tick passes 200 after at least 6 seconds plus
				// painting time.
				Thread.sleep(30);
				handleInput();

				repaint();
				serviceRepaints();
				tick++;
				if (tick > 200) {
					// Keep-alive, sent once pollEnabled is set and only outside the main menu.
					if (pollEnabled && screenId != 0) {
						hallHost.sendTest();
					}
					tick = 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// 停止按键3秒后请求当前桌子附近的数据
			if (screenId != 101 &&
				!requestSent && System.currentTimeMillis() - lastKeyTime >
				3000) {
				requestSent = true;
				if (!(reqTableLow == 1 && tableIndex <= rangeSize) &&
					!(reqTableHigh == tableCount &&
					  tableIndex >= tableCount - rangeSize)) {
					hallHost.sendAttentionArea(tableIndex + 1 - rangeSize,
							tableIndex + 1 + rangeSize);
				}
			}
		}

		hallHost.exitApp();
	}

	/**
	 * Both defaults are replaced by 2 and 1 in the constructor; ranges requested while scrolling
	 * span rangeSize << 1 = 4 tables.
	 */
	private byte rangeSize = 5; // 每次查询的范围
	private byte minLead = 3;// 最少提前查询空间
	/**
	 * 1-based bounds of the range last reported through setRequestRange; the prefetch checks in
	 * handleInput compare them with tableIndex.
	 */
	private int reqTableLow; // 下次查询的起始
	private int reqTableHigh; // 下次查询的结束

	/**
	 * Set when an up or down key is released on the table list; the run loop measures its 3-second
	 * pause from here.
	 */
	private long lastKeyTime;
	/**
	 * Cleared together with lastKeyTime and set once the delayed range request is made, so each
	 * pause triggers one request.
	 */
	private boolean requestSent;
	private int talkTicks = 0;
	/**
	 * Restored to these values by key 0 on the main menu, together with talkTicks, seatClaimed and
	 * resetPending.
	 */
	private int[] scrollOffsets =
			{-4 * 14, -156, -256, -356, -456};
	private boolean[] seatClaimed = new boolean[5];
	private boolean resetPending = false;
	/**
	 * True after the user cancels auto-match; it hides the blink badge until runMenuAction(0)
	 * starts matching again.
	 */
	private boolean autoMatching = false;
	/**
	 * Whether HallUi.headImages is loaded. It is checked before each load here, so the images are
	 * read once per session, and it is cleared wherever they are dropped.
	 */
	private boolean assetsLoaded = false;
	private int tick = 0;
	/**
	 * 1 when the room list holds more than one room, otherwise roomCount.
	 */
	private int visibleRoomCount = 0;
	private int roomScrollTop = 0;
	/**
	 * Gates the keep-alive in run. It is set by setPollEnabled and applyPlayerList, and cleared
	 * when leaving the room or returning to the menu.
	 */
	private boolean pollEnabled = false;
	/**
	 * Set in the constructor so that the first table-list frame with auto-seat on shows the
	 * explanation dialog; cleared after that frame either way.
	 */
	private boolean firstMatchPrompt = false;

	public void setPollEnabled(boolean b) {
		pollEnabled = b;
	}

	/**
	 * Shared cursor of the main menu (5 items), the function menu (6) and the help index (5);
	 * these screens reset it to 0 when entered.
	 */
	private int menuCursor;

	/**
	 * Timestamp reused by the wait timeout, the hint rotation and the matching screens; callers
	 * reset it when they switch screens.
	 */
	private long lastActionTime;
	private int sessionStep;
	private int pendingCount;
	private int hintX = 47;

	private int hintY = 47;
	/**
	 * Starts just right of the name box, at 28 + 97 = 125.
	 */
	private int scrollX = roomLayout[7][0] + roomLayout[7][2];

	/**
	 * Screen to resume after dialogs 6, 13 and 16. A value of 0 also clears room state in
	 * showServerMessage and showSystemNotice; a negative value makes screen 6 stop the loop; 18
	 * makes screen 13 open the user's own info.
	 */
	private int returnScreen;
	/**
	 * Seconds spent on screen 11, reset whenever a request switches to it.
	 */
	private int loadingTicks;

	/**
	 * Cleared to end the run loop, which then calls exitApp.
	 */
	public boolean running;
	private Thread workerThread;
	private byte tipIndex = 0;

	/**
	 * Scrolling tips: drawTableList picks among the first five, and the seventh is passed to the
	 * chat form by showChatHint.
	 */
	public static final String[] tips =
	{
		"您可以按右键打开功能菜单选择个人设置来更改您的ID和密码，然后在开始界面中的设置中输入您设置的ID和密码，下次便可以以该ID自动登录。",
		"您可以按右键打开功能菜单选择开始速配来进行自动匹配。",
		"您可以按右键打开功能菜单选择取消自动匹配。",
		"您可以点击右软键打开功能菜单，从更改房间项中选择想要进入的房间。",
		"您可以选择功能中的聊天功能进行聊天，界面下方滚动条显示最新聊天内容，另外您可以在在聊天界面中查看历史聊天记录。",
		"方向键：移动选择.确认或5键：确认功能，选定及取消单张牌.右软键或1键：出牌。左软键：放弃或弹出功能菜单.3键：放弃.*键：提示.0键：取消所有选择的牌.#键：开关音效",
		"您可以在聊天输入框下方选择预定义聊天内容。"
	};

	/**
	 * Target of the info dialog. When non-null, the right soft key passes it to hallHost.openUrl;
	 * when null, both soft keys return to the main menu.
	 */
	private String dialogTarget;
	private String[] dialogLines;
	/**
	 * Index into alertTexts for screen 6, set by showSystemNotice.
	 */
	private byte serverMsgType;

	/**
	 * Two- or three-line texts; row 2 is used by screen 5, and serverMsgType selects any row for
	 * screen 6.
	 */
	private String[][] alertTexts =
	{
		{"正在为您匹配座位", "请稍候"},
		{"正在为您取消匹配", "座位"},
		{"是否继续匹配", "座位?"},
		{"网络连接中断", ""},
		{"...登陆失败...", "请检查用户名和密", "码"},
		{"禁止访问网络!", "请重新启动！"}
	};

	// 随机数
	private Random rng = new Random();

	/**
	 * Action ids of the function menu in display order, set by the right soft key on the table
	 * list.
	 */
	private byte[] seatMenuIds;
	/**
	 * Image rows of the function-menu items; index i belongs to seatMenuIds[i].
	 */
	private byte[] defaultMenuIds =
			{0, 1, 2, 4, 5, 6};
	private byte[] autoMenuIds =
			{3, 1, 2, 4, 5, 6};
	// 数字键到菜单项的对应
	private byte[] keyToMenu;

	/**
	 * Actions offered by the seat popup, chosen from the seat's state when the popup opens.
	 */
	private byte[] seatMenuOptions;
	private int seatMenuIndex;
	private String[] playerInfoLines;
	private String playerName;
	private int playerHeadId;
	private String[] helpLines;

	/**
	 * Number of tables and seats per table from the server; tables is allocated with exactly these
	 * sizes.
	 */
	private short tableCount;
	private byte seatsPerTable;
	private int tableIndex;
	private int seatIndex;
	private int roomCursor;
	private byte roomCount;
	private int roomCapacity;
	private byte roomId;
	/**
	 * One row per room: room number, player count, and 0 if it can be entered or 1 if not.
	 */
	private short[][] roomStatus;
	private String[] roomDescs;
	/**
	 * Index of the first of the visibleRows table rows on screen; scrolling keeps tableIndex
	 * inside this window.
	 */
	private int scrollTop;
	/**
	 * Two table rows fit on screen.
	 */
	private int visibleRows = 2;
	private int[][] logoRects =
	{
		{0, 105, 41, 41}, {41, 105, 41, 35}, {82, 105, 41, 40},
		{123, 105, 41, 43}, {170, 80, 41, 40},
		{0, 146, 32, 41}, {32, 147, 35, 38}, {67, 146, 41, 39},
		{107, 150, 41, 33},
		{172, 120, 40, 41},
		{1, 74, 28, 29}, {29, 74, 29, 29}, {57, 74, 29, 29},
		{85, 74, 25, 29}, {110, 76, 19, 27},
		{129, 74, 29, 29}, {158, 58, 32, 22},
		{190, 51, 29, 29},
		{0, 0, 73, 74}, {73, 8, 72, 66}, {145, 0, 72, 51},
		{0, 188, 27, 32}, {27, 186, 33, 38},
		{60, 192, 36, 30}, {96, 189, 36, 34},
		{159, 163, 41, 39}
	};

	private int[][][] animTracks =
	{
		{{0, 22, 41}},
		{{25, 21, 39}},
		{{1, 20, 35}},
		{{25, 21, 39}},
		{{0, 22, 41}},
		{{10, 7, 29}, {25, 21, 39}},
		{{10, -4, 29}, {1, 20, 35}},
		{{12, -6, 29}, {25, 21, 39}},
		{{12, -6, 29}, {0, 21, 41}},
		{{15, -6, 29}, {25, 21, 39}},
		{{12, -6, 29}, {1, 21, 35}},
		{{15, -6, 29}, {25, 21, 39}},
		{{12, -6, 29}, {0, 22, 41}},
		{{12, -6, 29}, {25, 21, 39}},
		{{13, -10, 30}, {1, 20, 35}},
		{{13, -19, 36}, {25, 21, 39}},
		{{0, 22, 41}, {13, -21, 28}},
		{{0, 22, 41}, {16, -18, 22}},
		{{0, 22, 41}, {10, -21, 29}},
		{{2, 22, 40}, {10, -21, 29}},
		{{2, 22, 40}, {10, -21, 29}, {22, 48, 65}},
		{{3, 22, 43}, {10, -21, 29}, {21, 45, 65}},
		{{2, 22, 40}, {10, -21, 29}, {22, 48, 65}},
		{{3, 22, 43}, {10, -21, 29}, {21, 45, 65}},
		{{17, -20, 29}, {5, 17, 40}},
		{{17, -20, 29}, {6, 14, 37}},
		{{14, -39, 26}, {6, -11, 37}, {18, 61, 119}},
		{{13, -51, 28}, {19, 58, 65}, {5, -21, 40}},
		{{13, -57, 28}, {4, -16, 39}, {20, 58, 50}},
		{{17, -57, 28}, {4, -16, 39}, {18, 61, 73}},
		{{17, -57, 28}, {4, -16, 39}, {19, 60, 65}, {23, -27, 109}},
		{{17, -56, 28}, {4, -15, 39}, {19, 60, 65}, {23, -26, 68}},
		{{17, -56, 28}, {2, -15, 39}, {19, 60, 65}, {24, -29, 58}},
		{{17, -56, 28}, {7, -15, 38}, {19, 60, 65}, {24, -28, 53}},
		{{11, -56, 28}, {9, -15, 40}, {19, 60, 65}, {24, -28, 57}},
		{{11, -54, 28}, {9, -15, 40}, {19, 60, 65}, {24, -28, 57}}
	};

	/**
	 * Each topic's first entry is the title listed in the help index, and the whole row is wrapped
	 * for the topic page; loadNetHint also reuses entries of topic 1.
	 */
	private String[][] helpTexts =
	{
		{"游戏介绍",
		 "《momo斗地主》是momo系列游戏中的一款经典联网牌类对战游戏，斗地主游戏拥有较高的人气，是时下最流行的棋牌游戏之一。《momo斗地主》在游戏的总体设计上更加的人性化，以方便、体贴玩家为宗旨，只需要通过简洁的操作就能够快速的进行游戏，让玩家更充分的体验手机游戏灵活、便捷的优越性。"
		},
		{"游戏说明",

		 "1.帐号说明：",
		 "  如果您是第一次游戏，在主界面中选择“开始”，系统会自动为您分配一个帐号。该帐号可以在您进入座位列表后，在菜单中选择“个人资料”来修改。修改后的昵称将直接被保存并且可以作为登陆帐号。",
		 "  如果您已经拥有自己的MOMO帐号，可以在主界面的“设置”中切换用户。您可以登陆MOMO主页www.game-portal.example注册新的MOMO帐号。",
		 "2.与其他玩家一起游戏",
		 "  为了您尽快开始游戏，进入游戏房间后，系统将自动为您匹配座位。在匹配过程中您也可以取消自动匹配，自己寻找座位开始游戏。在空位上您可以点击OK或5键坐下，你可以选中并点击其他玩家观看游戏或者查看资料。点击自己可以离开座位和查看自己的资料。在功能菜单中选择“自动匹配”系统将再次为您自动寻找其他玩家一起开始游戏。"
		},
		{"游戏规则", "1.规则",
		 "游戏由三个人玩,地主为一方，其余两家为另一方，双方对战，先出完牌的一方获胜。使用一副牌，留三张底牌，其他发给三家，按发牌顺序轮流开始叫牌，每人只能叫一次，叫牌可“1分”、“2分”、“3分”或不叫，所叫的分数为“叫牌的底分”，分数叫的高赢得多，输得也多。叫分最高者为地主；之后从地主开始按逆时针顺序依次出牌，轮到玩家跟牌时，选择要出的牌然后点击“出牌”或者按数字“1”键出牌；也可选择“放弃”或者按数字“3”键不出牌；同时，可以按“提示”或者按“*”键，自动查找合适的牌。直到某一方牌出完，这局就结束了。",
		 "2.牌型",
		 "火箭：即双王", "炸弹：四张大小相同的牌",
		 "单牌（一手牌）：单个牌",
		 "对牌（一手牌）：两张大小相同的牌",
		 "三张牌：三张大小相同的牌",
		 "三带一手：三张大小相同的牌加一张单牌或一对牌",
		 "单顺：五张或更多的连续单牌（不包括2点和双王，不分花色）",
		 "双顺：三对或更多的连续对牌（不包括2点和双王）",
		 "三顺：二个或更多的连续“三张牌”（不包括2点和双王）",
		 "飞机带翅膀：三顺＋同数量的一手牌",
		 "四带二：四张牌＋两手牌",
		 "3.牌型大小",
		 "火箭＞炸弹＞一般牌型（单牌、对牌、三张牌、三带一手、单顺、双顺、三顺、飞机带翅膀、四带二）。"
		},
		{"操作说明", "按键设置", "1：游戏界面",
		 "方向键：移动选择",
		 "确认或5键：确认功能，选定及取消单张牌",
		 "右软键或3键：出牌", "左软键：放弃",
		 "1键：放弃", "*键：提示",
		 "0键：取消所有选择的牌", "#键：音效开关",
		 "功能菜单前面的数字表示该菜单的快捷键",
		 "2：普通界面", "方向键：移动选择",
		 "确认键：选择确定功能",
		 "右软键：弹出菜单或选择确定功能",
		 "左软键：取消、返回", "#键：音效开关"
		},
		{"客服信息", "MoMo网：",

		 "客服电话：", "0000-00000000",

		 "客服邮箱：", "support@game-portal.example", "公司网址：", "www.game-portal.example",
		 "wap 网址：", "wap.game-portal.example"}
	};

	/**
	 * Absolute value of the last pressed key code, 0 when none; the run loop and the event thread
	 * both read and clear it.
	 */
	private int keyCode;
	/**
	 * Set while a key waits to be handled; handleInput returns at once unless it is set.
	 */
	private boolean keyPending;

	private int tipX = 0;
	/**
	 * Frames counted while the top line is idle; 0 stops the count.
	 */
	private int idleTicks = 0;
	private int idleCount;
	/**
	 * Also gates the idle tips in drawTableList.
	 */
	private boolean autoMatchEnabled = true;
	// 已发送过自动匹配座位请求
	private boolean matchSent = false;

	/**
	 * Handles the pending key for the current screen. A press acts once; after the key has been
	 * held 500 ms since HallUi.tick, it repeats on every 30 ms loop pass until keyReleased clears
	 * it.
	 */
	public void handleInput()

	{
		// After 500 ms a held key is marked pending again on every pass, which produces the
		// auto-repeat.
		if (System.currentTimeMillis() - HallUi.tick >= 500 && keyCode != 0) {
			keyPending = true;
		}

		if (!keyPending)
			return;


		// Game input goes to gameScreen, so nothing is handled here while in game.
		if (hallHost.isInGame()) {
			return;
		}

		switch (screenId) {
			// Scrolls the hint on the progress screen.
			case 2:
					switch (keyCode) {
						case Canvas.UP:
							HallUi.decrementScroll();
							break;

						case Canvas.DOWN:
							HallUi.incrementScroll();
							break;
					}
					break;
			case 4:
					switch (keyCode) {
						case Canvas.UP:
							// Adding length - 1 before the modulo moves up without going negative:
							// from 0 with 6 items, the cursor goes to 5.
							menuCursor = (menuCursor + seatMenuIds.length - 1) %
									seatMenuIds.length;
							break;

						case Canvas.DOWN:
							menuCursor = (menuCursor + 1) % seatMenuIds.length;
							break;
						// Clears the key first so the action, which may switch screens, does not
						// see it again.
						case KEY_SELECT:
						case KEY_RIGHT_SOFT:
							keyPending = false;
							keyCode = 0;
							runMenuAction(seatMenuIds[menuCursor]);
							break;
						case KEY_LEFT_SOFT:
							screenId = 3;
							break;
						// Digit shortcuts: the first item whose keyToMenu entry equals the digit
						// runs; with no match the key is ignored.
						case Canvas.KEY_NUM1:
						case Canvas.KEY_NUM2:
						case Canvas.KEY_NUM3:
						case Canvas.KEY_NUM4:
						case Canvas.KEY_NUM5:
						case Canvas.KEY_NUM6:
							// 快捷键
							int i = 0;
							for (; i < seatMenuIds.length; i++) {
								if (keyToMenu[seatMenuIds[i]] == keyCode - Canvas.KEY_NUM0) {
									break;
								}
							}
							if (i == seatMenuIds.length)
								break;
							runMenuAction(seatMenuIds[i]);
							break;
					}
					keyPending = false;
					break;
			// Table list: up and down move between tables and prefetch ranges near the edge of the
			// requested range; left and right cycle through three seats.
			case 3:
					switch (keyCode) {
						case Canvas.UP:
						case Canvas.KEY_NUM2:
							// Moving above the window scrolls it; going past table 0 clamps both
							// the index and the window to 0.
							tableIndex--;
							if (tableIndex < scrollTop) {
								scrollTop = tableIndex;
								if (scrollTop < 0) {
									tableIndex = 0;
									scrollTop = 0;
								}
							}
							// 预查询视图之前的区域
							if (tableIndex - reqTableLow <
									minLead) {
								// Once tableIndex is within minLead of reqTableLow, asks for the
								// four tables before it; with reqTableLow 9 and tableIndex 9 that
								// is 5 to 9. Near the start it asks for 1 to 4 instead, unless the
								// stored range already starts at 1 or ends at 4.
								if (reqTableLow - (rangeSize << 1) < 1) {
									if (reqTableLow != 1 && reqTableHigh != rangeSize << 1) {
										hallHost.sendAttentionArea(1, rangeSize << 1);
									}
								} else {
									hallHost.sendAttentionArea(reqTableLow -
											(rangeSize << 1),
											reqTableLow);
								}
							}
							break;

						case Canvas.LEFT:
						case Canvas.KEY_NUM4:
							// Adding 2 modulo 3 moves one seat left with wrap, so seat 0 goes to
							// seat 2.
							seatIndex = (seatIndex + 2) % 3;
							break;

						case Canvas.RIGHT:
						case Canvas.KEY_NUM6:
							seatIndex = (seatIndex + 1) % 3;
							break;

						case Canvas.DOWN:
						case Canvas.KEY_NUM8:
							// Scrolls once the index leaves the two visible rows and keeps the
							// window inside the list; with 3 tables, scrollTop stops at 1.
							tableIndex = tableIndex + 1;
							if (tableIndex - scrollTop >= visibleRows) {
								scrollTop++;
								if (scrollTop + visibleRows >= tables.length)
									scrollTop = tables.length - visibleRows;
							}

							// Clamped to the last table.
							if (tableIndex >= tables.length) {
								tableIndex = tables.length - 1;
							}
							// 预查询视图之后的区域
							if (reqTableHigh - tableIndex <
									minLead) {
								// Mirrors the upward prefetch. It asks for reqTableHigh to
								// reqTableHigh + 4, or for the last four tables when that would
								// pass tableCount, unless the stored range already starts or ends
								// there.
								if (reqTableHigh + (rangeSize << 1) > tableCount) {
									if (reqTableLow != tableCount - (rangeSize << 1) &&
											reqTableHigh != tableCount) {
										hallHost.sendAttentionArea(tableCount -
												(rangeSize << 1),
												tableCount);
									}
								} else {
									hallHost.sendAttentionArea(reqTableHigh,
											reqTableHigh +
											(rangeSize << 1));
								}
							}
							break;

						// Popup options by seat state: an empty seat offers sit (1); the user's
						// own seat offers leave (3) and info (5); a full table offers watch (2)
						// and info; any other seat offers only info.
						case KEY_SELECT:
						case Canvas.KEY_NUM5:
							if (tables[tableIndex][seatIndex][0] == null) {
								screenId = 10;
								seatMenuOptions =
										new byte[]
										{1};
							} else {
								if (tables[tableIndex][seatIndex][0].
										equals(hallHost.getUserName())) {
									screenId = 10;
									seatMenuOptions =
											new byte[]
											{3, 5};
								} else {
									if (tables[tableIndex][0][0] != null &&
											tables[tableIndex][1][0] != null &&
											tables[tableIndex][2][0] != null) {
										screenId = 10;
										seatMenuOptions =
												new byte[]
												{2, 5};
									} else {
										screenId = 10;
										seatMenuOptions =
												new byte[]
												{5};
									}
								}
							}

							keyPending = false;
							keyCode = 0;
							break;

						// Opens the function menu. The action list and digit map depend on
						// auto-seat, with cancel-match (10) replacing start-match (0) as the first
						// item.
						case KEY_RIGHT_SOFT:
							screenId = 4;

							if (hallHost.isAutoSeatOn()) {
								seatMenuIds = new byte[]
										{10, 9, 4, 8, 6, 7};
								// keyToMenu is indexed by action id and gives that action's digit
								// key, or -1 for none. Here action 10 uses key 1, 9 key 2, 4 key
								// 3, 8 key 4, 6 key 5 and 7 key 6.
								keyToMenu = new byte[]
										{-1, -1, -1, -1, 3, -1, 5, 6, 4, 2, 1};
							} else {

								seatMenuIds =
										new byte[]
										{0, 9, 4, 8, 6, 7};

								keyToMenu =
										new byte[]
										{1, -1, -1, -1, 3, -1, 5, 6, 4, 2};
							}
							menuCursor = 0;

							keyCode = 0;
							keyPending = false;
							break;
					}
					break;
			// Help index: select wraps the chosen topic into helpLines and opens it; left returns
			// to the screen saved in returnMenu.
			case 7:
					switch (keyCode) {
						case Canvas.UP:
							menuCursor = (menuCursor +
									helpTexts.length - 1) %
									helpTexts.length;
							break;

						case Canvas.DOWN:
							menuCursor =
									(menuCursor + 1)
									% helpTexts.length;
							break;
						case KEY_SELECT:
						case KEY_RIGHT_SOFT:
						case Canvas.KEY_NUM5:
							screenId = 8;
							helpLines = HallUi.wrapText(
									100,
									helpTexts[menuCursor]);
							break;
						case KEY_LEFT_SOFT:
							screenId = returnMenu;
							menuCursor = 0;
							break;
					}
					keyCode = 0;
					keyPending = false;
					break;
			case 8:
					switch (keyCode) {
						case Canvas.UP:
							HallUi.decrementScroll();
							break;

						case Canvas.DOWN:
							HallUi.incrementScroll();
							break;
						case KEY_LEFT_SOFT:
							screenId = 7;
							menuCursor = 0;
							keyPending = false;
							keyCode = 0;
							break;
					}
					break;

			// Server message: confirming resumes returnScreen. 18 is not a screen paint draws;
			// instead it opens the user's own info and lands on the table list.
			case 13:
					if (keyCode == KEY_RIGHT_SOFT ||
							keyCode == KEY_SELECT ||
							keyCode == Canvas.KEY_NUM5) {
						screenId = returnScreen;
						keyPending = false;
						keyCode = 0;

						if (screenId == 18) {
							hallHost.showMyInfo();
							screenId = 3;
							repaint();
						}
					}
					break;

			// 主菜单
			case 0:
					// Main menu, handled only from the run loop because keyPressed skips
					// handleInput on screen 0.
					switch (keyCode) {
						// Key 0 resets the menu cursor and restores the scroll and seat arrays to
						// their initial values.
						case Canvas.KEY_NUM0:
							talkTicks = 0;
							menuCursor = 0;
							seatClaimed = new boolean[5];
							scrollOffsets = new int[]
									{-4 * 14, -156, -256, -356, -456};
							resetPending = false;
							break;

						case Canvas.UP:
						case Canvas.LEFT:
						case Canvas.KEY_NUM2:
						case Canvas.KEY_NUM4:
							// Five entries; adding 4 modulo 5 steps back one with wrap.
							menuCursor = (menuCursor +
									4) % 5;
							break;

						case Canvas.RIGHT:
						case Canvas.DOWN:
						case Canvas.KEY_NUM6:
						case Canvas.KEY_NUM8:
							menuCursor = (menuCursor + 1) % 5;
							break;

						case KEY_SELECT:
						case KEY_RIGHT_SOFT:
						case Canvas.KEY_NUM5:
							// Entries: 0 connects, 1 opens settings, 2 opens help, 3 checks the
							// version, and 4 ends the run loop and with it the application.
							switch (menuCursor) {
								case 0:
									System.out.println("line 1968 start");
									hallHost.connectServer(null);
									if (!assetsLoaded) {
										HallUi.loadHeadImages();
										assetsLoaded = true;
									}
									break;
								case 1:
									hallHost.showGameSetting();
									break;
								case 2:
									// Remembers the main menu so leaving help returns here.
									returnMenu = (byte) screenId;
									screenId = 7;
									break;
								case 3:
									hallHost.checkVersion();
									break;
								case 4:
									running = false;
									break;
							}
							keyPending = false;
							break;

						default:
							break;

					}
					keyPending = false;
					keyCode = 0;
					break;

			// Seat popup: digit 1 or 2 runs the first option, 3 runs the second option (or the
			// only one), select runs the highlighted option and left closes the popup.
			case 10:
					// 座位菜单
					switch (keyCode) {
						case Canvas.UP:
							seatMenuIndex = (seatMenuIndex +
									seatMenuOptions.length - 1) %
									seatMenuOptions.length;
							break;

						case Canvas.DOWN:
						case Canvas.KEY_NUM8:
							seatMenuIndex = (seatMenuIndex + 1) %
									seatMenuOptions.length;
							break;


						// 首项
						case Canvas.KEY_NUM1:
						case Canvas.KEY_NUM2:
							runMenuAction(seatMenuOptions[0]);
							break;
						// 次项
						case Canvas.KEY_NUM3:
							if (seatMenuOptions.length > 1) {
								runMenuAction(seatMenuOptions[1]);
							} else {
								runMenuAction(seatMenuOptions[0]);
							}
							break;

						case KEY_SELECT:
						case KEY_RIGHT_SOFT:
						case Canvas.KEY_NUM5:
							runMenuAction(seatMenuOptions[seatMenuIndex]);
							keyPending = false;
							keyCode = 0;
							break;
						case KEY_LEFT_SOFT:
							screenId = 3;
							seatMenuIndex = 0;
							break;
					}
					keyPending = false;
					break;

			// Room selection: roomCursor stays within 0 to roomCount - 1, and roomScrollTop
			// follows it for the single visible row.
			case 14:
					// 选择房间
					switch (keyCode) {
						case Canvas.UP:
						case Canvas.KEY_NUM2:
							// When there is more than one room, moving up also moves roomScrollTop
							// up by one.
							if (roomCursor > 0) {
								roomCursor--;

								if (roomCount > 1) {
									if (roomCursor < roomCount - 1) {
										roomScrollTop--;
									}
								}
							}
							break;

						case Canvas.DOWN:
						case Canvas.KEY_NUM8:
							// Moving down sets roomScrollTop to the cursor, so the highlighted
							// room is the one listed.
							if (roomCursor < roomCount - 1) {
								roomCursor++;
								if (roomCount > 1) {
									if (roomCursor >= 1) {
										roomScrollTop = roomCursor;
									}
								}

							}
							break;

						case KEY_SELECT:
						case KEY_RIGHT_SOFT:
						case Canvas.KEY_NUM5:
							// Clears any pending-seat marker, requests the room change and waits
							// on screen 11; needRefresh makes the next player list switch back to
							// the table list.
							selSeatCol = -1;
							selTableRow = -1;

							System.out.println("line 1267 before roomChangeRequest");
							hallHost.sendChangeRoom(roomCursor);

							System.out.println("line 1269 over roomChangeRequest");

							lastActionTime = System.currentTimeMillis();

							screenId = 11;
							loadingTicks = 0;
							needRefresh = true;
							break;
						case KEY_LEFT_SOFT:
							screenId = 3;
							break;
					}
					break;

				// Player info: up and down scroll the details; left clears them and returns to the
				// table list.
				case 15:
					// 玩家资料
					switch (keyCode) {
						case Canvas.UP:
						case Canvas.KEY_NUM2:
							HallUi.decrementScroll();
							break;

						case Canvas.DOWN:
						case Canvas.KEY_NUM8:
							HallUi.incrementScroll();
							break;
						case KEY_LEFT_SOFT:
							playerInfoLines = null;
							playerHeadId = -1;
							playerName = "";
							screenId = 3;
							keyPending = false;
							keyCode = 0;
							break;
					}
					break;

				default:
					break;
		}
		// Within 500 ms of the press the key is consumed, so it does not act again until the
		// repeat delay passes or it is pressed anew.
		if (System.currentTimeMillis() - HallUi.tick < 500 && keyCode != 0) {
			keyPending = false;
		}
	}

	/**
	 * In game, keys go straight to gameScreen. Otherwise the key is recorded for handleInput,
	 * dialog screens 5, 6, 12, 16 and 17 are handled here, and handleInput is then called at once
	 * except on screens left to the run loop.
	 */
	public void keyPressed(int keyCode) {
		switch (screenId) {
			case 101:
					gameScreen.onKey(keyCode);
					return;
			default:
					if (!keyPending) {
						// HallUi.tick marks the start of a fresh press; the repeat delay in
						// handleInput is measured from it.
						HallUi.tick = System.currentTimeMillis();
					}
					this.keyCode = Math.abs(keyCode);
					keyPending = true;
					switch (screenId) {
						// Continue-matching prompt: left cancels matching and right asks for
						// another match; both return to the table list.
						case 5:
								switch (this.keyCode) {
									case KEY_LEFT_SOFT:
										hallHost.sendMatchCancel();
										screenId = 3;
										break;
									case KEY_RIGHT_SOFT:
										hallHost.sendAutoMatch();
										keyPending = false;
										this.keyCode = 0;
										screenId = 3;
										break;
									default:
										break;
								}
								break;

						// A negative returnScreen stops the run loop and so exits. Otherwise
						// needRefresh is set, so the next player list returns to the table list.
						case 6:
								if (this.keyCode == KEY_RIGHT_SOFT ||
										this.keyCode == KEY_SELECT ||
										this.keyCode == Canvas.KEY_NUM5) {
									if (returnScreen < 0) {
										running = false;
									} else {
										needRefresh = true;
										screenId = returnScreen;
									}
									keyPending = false;
									this.keyCode = 0;
								}

								break;
						// The right soft key opens dialogTarget when there is one. Otherwise, like
						// the left soft key, it returns to the main menu and drops the head
						// images.
						case 12:
								if (this.keyCode == KEY_RIGHT_SOFT) {
									if (dialogTarget != null) {
										hallHost.openUrl(dialogTarget);

									} else {
										screenId = 0;
										if (assetsLoaded) {
											HallUi.headImages = null;
											assetsLoaded = false;
											System.gc();
										}
										this.keyCode = 0;
										keyPending = false;
									}
								}
								if (this.keyCode == KEY_LEFT_SOFT) {
									screenId = 0;
									if (assetsLoaded) {
										HallUi.headImages = null;
										assetsLoaded = false;
										System.gc();
									}
								}
								keyPending = false;
								this.keyCode = 0;
								break;
						// Confirming sends the auto-match request and sets matchSent so the table
						// list does not send it again; left turns auto-seat off; up and down
						// scroll the text.
						case 16:
								// 首次自动匹配说明
								if (this.keyCode != KEY_RIGHT_SOFT && this.keyCode != KEY_SELECT
										&& this.keyCode != Canvas.KEY_NUM5) {
									if (this.keyCode == KEY_LEFT_SOFT) {
										hallHost.disableAutoSeat();
										screenId = returnScreen;
										keyPending = false;
									} else if (this.keyCode == Canvas.UP || this.keyCode == Canvas.KEY_NUM2) {
										HallUi.decrementScroll();
									} else if (this.keyCode == Canvas.DOWN || this.keyCode == Canvas.KEY_NUM8) {
										HallUi.incrementScroll();
									}
								} else {
									hallHost.sendAutoMatch();
									matchSent = true;
									screenId = returnScreen;
									keyPending = false;
								}
								keyPending = false;
								this.keyCode = 0;
								break;
						// After a disconnect alert, confirming clears the room and reloads the
						// main menu.
						case 17:
								if (this.keyCode == KEY_SELECT || this.keyCode == KEY_RIGHT_SOFT) {
									// 掉线后回到主菜单
									resetRoomState();
									pollEnabled = false;
									returnToStart();
								} else if (this.keyCode == Canvas.UP || this.keyCode == Canvas.KEY_NUM2) {
									HallUi.decrementScroll();
								} else if (this.keyCode == Canvas.DOWN || this.keyCode == Canvas.KEY_NUM8) {
									HallUi.incrementScroll();
								}
								this.keyCode = 0;
								keyPending = false;
								break;
						default:
								break;
					}
					// Screens 0, 4 and 13 are left to the run loop; screens 6, 12 and 16 have
					// already consumed the key above.
					if (screenId != 0 && screenId != 4 && screenId != 13 && screenId != 6
							&& screenId != 12 && screenId != 16) {
						handleInput();
					}
					return;
		}
	}

	/**
	 * Ends the press and its repeat in every case. On the table list, releasing an up or down key
	 * starts the 3-second wait for the range request in run.
	 */
	public void keyReleased(int keyCode) {
		this.keyCode = 0;
		keyPending = false;
		switch (screenId) {
		 case 101:
			 gameScreen.onKeyRelease(keyCode);
			 return;
			 default:
		// HallUi.tick is also reset on release.
		HallUi.tick = System.currentTimeMillis();
		if (hallHost.isInGame()) {
			return;
		}

		switch (screenId) {

			case 3:
						switch (Math.abs(keyCode)) {
							case Canvas.UP:
							case Canvas.DOWN:
							case Canvas.KEY_NUM2:
							case Canvas.KEY_NUM8:
								lastKeyTime = System.currentTimeMillis();
								requestSent = false;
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
	 * Performs a menu action id shared by the function menu and the seat popup. Every path ends by
	 * clearing the key and the popup index, so one press triggers one action.
	 */
	public void runMenuAction(int menuIndex) {
		System.out.println("opFctMenu:" + menuIndex);
		switch (menuIndex) {
			case 0: // 开始自动匹配
					System.out.println("in opFctMenu 0");
					hallHost.sendAutoMatch();
					autoMatching = false;
					screenId = 3;
					break;
			// Sends a 1-based table number with a 0-based seat and shows the user's head on that
			// seat through selTableRow and selSeatCol. It then waits on screen 11 with the
			// 30-second timer reset.
			case 1: // 坐下
					selTableRow = tableIndex;
					selSeatCol = seatIndex;
					System.out.println("opFctMenu(1) selectTableNo+1=" + (tableIndex + 1) + " selectSeatNo=" + seatIndex);
					hallHost.sendSit(tableIndex + 1, seatIndex);

					selectedTableRow = tableIndex;
					selectedSeatCol = seatIndex;
					screenId = 11;
					lastActionTime = System.currentTimeMillis();
					loadingTicks = 0;
					break;

			// Watching and leaving wait the same way on screen 11 but leave the pending-seat
			// marker unset.
			case 2: // 观看游戏
					hallHost.sendWatch(tableIndex + 1);
					selectedTableRow = tableIndex;
					selectedSeatCol = seatIndex;
					screenId = 11;
					lastActionTime = System.currentTimeMillis();
					loadingTicks = 0;
					break;

			case 3: // 离开座位
					hallHost.sendLeave(tableIndex + 1, seatIndex);
					selectedTableRow = tableIndex;
					selectedSeatCol = seatIndex;
					screenId = 11;
					lastActionTime = System.currentTimeMillis();
					loadingTicks = 0;
					break;
			// Opens the user's own info through the host and stays on the table list.
			case 4:
					keyCode = 0;
					keyPending = false;
					hallHost.showMyInfo();
					screenId = 3;
					break;

			// Copies the seat's title, score, games and win-rate strings for display and parses
			// the head index from field 2; this needs an occupied seat.
			case 5: // 查看玩家资料
					System.out.println("line 1596 plrinfo selectTableNo=" + tableIndex + " selectSeatNo=" + seatIndex);
					playerInfoLines = new String[4];
					playerInfoLines[0] = tables[tableIndex][seatIndex][3];
					playerInfoLines[1] = tables[tableIndex][seatIndex][1];
					playerInfoLines[2] = tables[tableIndex][seatIndex][4];
					playerInfoLines[3] = tables[tableIndex][seatIndex][5];
					playerHeadId = Integer.parseInt(tables[tableIndex][seatIndex][2]);
					playerName = tables[tableIndex][seatIndex][0];
					playerInfoLines = HallUi.wrapText(roomLayout[8][2] - 5, playerInfoLines);

					screenId = 15;
					break;

			// Help opened from here returns to the table list.
			case 6: // 帮助
					returnMenu = 3;
					screenId = 7;
					menuCursor = 0;
					break;

			// Stops the keep-alive and calls sendSeatQuit. It then pauses the calling thread for
			// 500 ms before clearing room state and reporting the lost connection to the host.
			case 7: // 退出
					pollEnabled = false;
					HallUi.talkHistory.removeAllElements();
					hallHost.sendSeatQuit();

					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					resetRoomState();

					repaint();
					hallHost.onConnectionLost();
					break;

			// Requests the room list and waits on screen 11 until applyRoomList switches to room
			// selection.
			case 8: // 更改房间
					for (int i = 0; i < 5; i++) {
						System.out.println("********************");
					}
					System.out.println("line 1416 before roomListRequest()");
					hallHost.sendQueryRoomList();

					System.out.println("line 1418 over roomListRequest()");

					screenId = 11;
					loadingTicks = 0;
					lastActionTime = System.currentTimeMillis();
					keyPending = false;
					keyCode = 0;

					break;

			// showChatHint opens the chat form or raises the too-fast notice.
			case 9: // 聊天
					keyPending = false;
					keyCode = 0;
					showChatHint((byte) 1);
					screenId = 3;
					break;
			// Cancels only while the host reports auto-seat on; autoMatching then hides the blink
			// badge.
			case 10: // 取消自动匹配
					if (pendingCount > 0) {
						pendingCount = 0;
					}
					if (hallHost.isAutoSeatOn()) {

						hallHost.sendMatchCancel();
						autoMatching = true;
						idleCount = 0;
						lastActionTime = System.currentTimeMillis();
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
	 * Lets the menu images be collected; screen 0 and returnToStart reload them.
	 */
	public void releaseImages() {
		menuImages = null;
		System.gc();
	}

	/**
	 * Returns the lobby to an empty state: no tables, no pending seat, and cursors and progress at
	 * 0. needRefresh makes the next applyPlayerList reopen the table list and restart polling, and
	 * clearing matchSent allows a new auto-match request.
	 */
	public void resetRoomState() {
		if (HallUi.talkHistory.size() > 0)
			HallUi.talkHistory.removeAllElements();
		tables = null;
		selTableRow = -1;
		selSeatCol = -1;

		menuCursor = 0;
		sessionStep = 0;
		tableIndex = 0;
		seatIndex = 0;
		scrollTop = 0;
		autoMatching = false;
		serverProgress = 0;
		progress = 0;
		needRefresh = true;
		matchSent = false;

	}

	private boolean showTip = false;

	/**
	 * Draws the top message line and the visible table rows with their seats and heads; each call
	 * also advances the idle and scroll counters by one frame.
	 */
	public void drawTableList(Graphics g) {
		for (int i = 0; i < bgLayout.length; i++) {
			HallUi.drawRectStyle(g,
								 bgLayout[i][0], bgLayout[i][1],
								 bgLayout[i][2], bgLayout[i][3],
								 bgLayout[i][4], bgLayout[i][5]);
		}
		g.setColor(0);
		g.setFont(HallUi.font);
		// Centers the text vertically in the 18-pixel title bar.
		int y = (18 - g.getFont().getHeight()) / 2;
		g.setClip(0, 1 + y, 128, 20);
		if (idleTicks > 0)
			idleTicks++;
		// 空闲一段时间后滚动显示一条提示
		if (idleTicks > 1800) {

			// After 1800 idle frames (at least 54 seconds of 30 ms passes), one of the first five
			// tips is chosen and restarted at x 128.
			tipIndex = (byte) Math.abs(new Random().nextInt() % 5);
			showTip = true;
			idleTicks = 0;
			tipX = 128;
		}
		// Queued messages take priority. The head message scrolls 8 pixels per frame and is
		// dropped once its right end leaves the screen, after which the idle counter restarts at
		// 1.
		if (messages != null && messages.size() > 0) {
			g.setColor(0x0);
			g.drawString(messages.elementAt(0).toString(),
						 msgX,
						1 + y,
						0);
			msgX -= 8;
			idleTicks = 0;
			if (msgX < -g.getFont().stringWidth(messages.elementAt(0).toString())) {

				if (messages.size() > 0) {
					messages.removeElementAt(0);
				}
				msgX = 128;
				idleTicks = 1;
			}
		} else if (messages == null || messages.size() == 0) {
			// Tips scroll 3 pixels per frame; with no tip showing, the room name is centered.
			if (showTip && autoMatchEnabled) {
				String s = tips[tipIndex];
				g.drawString(s, tipX, 1 + y, 0);
				tipX -= 3;
				if (tipX < -g.getFont().stringWidth(s)) {
					showTip = false;
					tipX = 128;
					idleTicks = 1;
				}
			} else {
				g.drawString(roomName, 128 - HallUi.font.stringWidth(roomName) >> 1, 1 + y, 0);
			}
		}

		// Nothing more is drawn until applyRoomInfo or applyRoomEntered allocates the grid.
		if (tables == null) {
			return;
		}

		// Rows are 31 pixels apart (seat height 28 plus 3); the loop stops at the last table when
		// fewer than two remain.
		for (int i = scrollTop; i < Math.min(scrollTop + visibleRows, tables.length); i++) { // 开始到结束桌子数
			HallUi.drawSprite(g, images[0],
							  tableLayout[0][0], tableLayout[0][1] +
							  (i - scrollTop) * (tableLayout[4][3] + 3),
							  tableLayout[4][0],
							  tableLayout[4][1],
							  tableLayout[4][2],
							  tableLayout[4][3], 0);
			// Table numbers are shown 1-based.
			HallUi.drawNumber(g,
							  i + 1, // table id
							  6,
							  40 + (i - scrollTop) * (tableLayout[5][3] + 3),
							  images[13],
							  0,
							  0,
							  8,
							  11);
			HallUi.drawSprite(g, images[0],
							  tableLayout[0][0] + 3 * tableLayout[5][2] + tableLayout[4][2],
							  tableLayout[0][1] +
							  (i - scrollTop) * (tableLayout[6][3] + 3),
							  tableLayout[6][0],
							  tableLayout[6][1],
							  tableLayout[6][2],
							  tableLayout[6][3], 0);
			// Each seat sits 25 pixels right of the previous one, starting at x 24; seat 2 of the
			// second visible row starts at (74, 58).
			for (int k = 0; k < tables[i].length; k++) {
				g.setClip(tableLayout[1][0] +
						  k * tableLayout[5][2],
						  tableLayout[1][1] + (i - scrollTop) *
						  (tableLayout[5][3] + 3),
						  tableLayout[5][2],
						  tableLayout[5][3]);

				// The fill color is chosen in this order: the cursor seat first, then an occupied
				// seat, then an empty one.
				if (tableIndex == i && seatIndex == k) {
					g.setColor(colors[1]);
				} else if (tables[i][k][0] != null) {
					g.setColor(colors[0]);
				} else {
					g.setColor(colors[2]);
				}

				g.fillRect(tableLayout[1][0] +
						   k * tableLayout[5][2],
						   tableLayout[1][1] + 2 +
						   (i - scrollTop) *
						   (tableLayout[5][3] + 3),
						   tableLayout[5][2],
						   tableLayout[5][3]);
				HallUi.drawSprite(g, images[0],
								  tableLayout[1][0] +
								  k * tableLayout[5][2], 25 + 1 + 1 +
								  (i - scrollTop) * (tableLayout[5][3] + 3),
								  tableLayout[5][0],
								  tableLayout[5][1],
								  tableLayout[5][2],
								  tableLayout[5][3],
								  0);

				// 选择框
				HallUi.drawSprite(g, images[0],
								  -2 + tableLayout[1][0] + seatIndex *
								  tableLayout[5][2], tableLayout[1][1] +
								  (tableIndex - scrollTop) *
								  (tableLayout[5][3] + 3),
								  tableLayout[7][0],
								  tableLayout[7][1],
								  tableLayout[7][2],
								  tableLayout[7][3], 0);
				if (tables[i][k][0] == null) {
					// 空位
					HallUi.drawSprite(g, images[0],
									  3 + tableLayout[1][0] + k *
									  tableLayout[5][2], 8 + tableLayout[1][1] +
									  (i - scrollTop) * (tableLayout[5][3] + 3),
									  tableLayout[8][0],
									  tableLayout[8][1],
									  tableLayout[8][2],
									  tableLayout[8][3],
									  0);
				} else {
					// Field 2 of a seat holds its head index as a string and has to index
					// HallUi.headImages.
					int headIndex = Integer.parseInt(tables[i][k][2]);

					g.setClip(4 + tableLayout[1][0] +
							  k * tableLayout[5][2],
							  5 + tableLayout[1][1] +
							  (i - scrollTop) * (tableLayout[5][3] + 3),
							  16, 16);

					g.drawImage(HallUi.headImages[headIndex],
								4 + tableLayout[1][0] +
								k * tableLayout[5][2],
								7 + tableLayout[1][1] +
								(i - scrollTop) * (tableLayout[5][3] + 3), 0);

					// 标记自己的座位
					if (selTableRow == -1 && selSeatCol == -1 &&
							tables[i][k][0].equals(hallHost.getUserName())) {
						// The own-seat marker is hidden while a sit request is pending, because
						// the pending seat gets its own marker below.
						HallUi.drawSprite(g, images[6],
										  6 + tableLayout[1][0] +
										  k * tableLayout[5][2] + 11 - 6, 7 + tableLayout[1][1] +
										  (i - scrollTop) *
										  (tableLayout[5][3] + 3) + 10,
										  cardLayout[2][0],
										  cardLayout[2][1],
										  cardLayout[2][2],
										  cardLayout[2][3],
										  0);
					}
				}
			}
		}
		// 正在请求坐下的座位用自己的头像表示
		if (selTableRow != -1 && selSeatCol != -1 && selTableRow >= scrollTop &&
			selTableRow < scrollTop + visibleRows) {
			// The pending seat shows the user's own head, drawn only when its row is on screen.
			int headIndex = hallHost.getHeadId();
			g.setClip(4 + tableLayout[1][0] +
					  selSeatCol * tableLayout[5][2],
					  5 + tableLayout[1][1] +
					  (selTableRow - scrollTop) * (tableLayout[5][3] + 3),
					  16, 16);

			g.drawImage(HallUi.headImages[headIndex],
						4 + tableLayout[1][0] +
						selSeatCol * tableLayout[5][2],
						5 + tableLayout[1][1] +
						(selTableRow - scrollTop) * (tableLayout[5][3] + 3), 0);

			HallUi.drawSprite(g, images[6],
							  6 + tableLayout[1][0] +
							  selSeatCol * tableLayout[5][2] + 11 - 6, 5 + tableLayout[1][1] +
							  (selTableRow - scrollTop) *
							  (tableLayout[5][3] + 3) + 10,
							  cardLayout[2][0],
							  cardLayout[2][1],
							  cardLayout[2][2],
							  cardLayout[2][3],
							  0);

		}
		// Draws buttonRects[0] at (102, 102).
		HallUi.drawSprite(g, images[3],
						  tableLayout[3][0],
						  tableLayout[3][1],
						  buttonRects[0][0],
						  buttonRects[0][1],
						  buttonRects[0][2],
						  buttonRects[0][3],
						  0);

	}

	/**
	 * Picks a new hint, restarts the bar at 0 and switches to the progress screen.
	 */
	public int showNetworkStatus() {
		System.out.println("showNetConn");
		loadNetHint();
		progress = 0;
		serverProgress = 0;
		lastActionTime = System.currentTimeMillis();
		repaint();
		screenId = 2;

		return 0;
	}

	/**
	 * Sets up the info dialog; role becomes dialogTarget, which decides what its right soft key
	 * does.
	 */
	public int showInfoDialog(String[] message, String role) {
		screenId = 12;
		dialogLines = message;
		dialogTarget = role;

		System.out.println("==============" + screenId);
		return 0;
	}

	/**
	 * A type of 0 means the dialog leads back to the main menu, so room state and head images are
	 * dropped now and polling stops.
	 */
	public int showServerMessage(String[] message, int type) {
		System.out.println("22:" + serverMsgType);
		for (int i = 0; i < message.length; i++) {
			System.out.println("msg[" + i + "]=" + message[i]);
		}
		screenId = 13;

		dialogLines = message;
		returnScreen = type;
		if (returnScreen == 0) {
			if (assetsLoaded) {
				HallUi.headImages = null;
				assetsLoaded = false;
			}
			resetRoomState();
			pollEnabled = false;
		}
		System.gc();
		return 0;
	}

	/**
	 * type is the screen resumed after the dialog; the table list passes 3.
	 */
	public int showConfirmDialog(String[] message, int type) {
		screenId = 16;
		dialogLines = message;
		returnScreen = type;
		return 0;
	}

	/**
	 * Clears room state before showing the alert, so the tables are gone when the user returns.
	 */
	public int showAlertDialog(String[] message) {
		screenId = 17;
		dialogLines = message;
		resetRoomState();
		return 0;
	}

	/**
	 * message is a byte index into alertTexts, not text. Room state is cleared in every case, and
	 * the head images too when type is 0.
	 */
	public int showSystemNotice(byte message, int type) {
		System.out.println("11:" + serverMsgType);
		System.out.println("text" + message);
		screenId = 6;
		serverMsgType = message;
		resetRoomState();

		returnScreen = type;
		if (returnScreen == 0) {
			if (assetsLoaded) {
				HallUi.headImages = null;
				assetsLoaded = false;
			}
		}
		System.gc();
		return 0;
	}

	public int showTableScreen() {
		screenId = 3;
		return 0;
	}

	/**
	 * Starts the timing for the continue-matching prompt.
	 */
	public int showMatchWaiting() {
		screenId = 5;
		lastActionTime = System.currentTimeMillis();
		return 0;
	}

	/**
	 * Clears chat and all lobby images, reloads the menu images and shows the main menu with
	 * polling off. The next login reloads the head images because assetsLoaded is now false.
	 */
	public void returnToStart() {
		HallUi.talkHistory.removeAllElements();
		HallUi.images = null;
		if (assetsLoaded) {
			HallUi.headImages = null;
			assetsLoaded = false;
			System.gc();
		}

		menuImages = null;
		System.gc();
		menuImages = HallUi.loadImages("/menu.pak", new int[]
									   {0, 1});
		screenId = 0;
		pollEnabled = false;
		menuCursor = 0;
	}

	/**
	 * X position of the message at the head of messages, reset to 128 for each new message.
	 */
	private int msgX;
	/**
	 * Current screen: 0 main menu, 2 connection progress, 3 table list, 4 function menu, 5
	 * continue-matching prompt, 6 system notice, 7 help index, 8 help topic, 10 seat popup, 11
	 * waiting for a reply, 12 info dialog, 13 server message, 14 room selection, 15 player info,
	 * 16 confirm dialog, 17 alert, 101 game table.
	 */
	private int screenId;
	private int headId;
	private int score;
	/**
	 * Screen that help returns to, either 0 or 3.
	 */
	private byte returnMenu;
	/**
	 * Percentage shown on the progress screen, 0 to 99.
	 */
	private int progress;
	/**
	 * Scroll distance of pendingMsg in pixels.
	 */
	private int textScroll;
	/**
	 * Table row and seat marked on screen 11 while a reply is awaited.
	 */
	private int selectedTableRow;
	private int selectedSeatCol;
	/**
	 * When set, the next applyPlayerList opens the table list, frees the menu images and starts
	 * polling; it is cleared after that.
	 */
	private boolean needRefresh;

	/**
	 * Index of the current connection step in connectSteps.
	 */
	private byte serverProgress;
	/**
	 * Error text from a room update, scrolled once on the table list.
	 */
	private String pendingMsg;
	/**
	 * Queued top-line messages, at most 10.
	 */
	private Vector messages = new Vector();

	/**
	 * Four step captions; their count sets each step's share of the bar, 25 percent each.
	 */
	private String connectSteps[] =
	{
		"连接服务器", "  验证身份", "  登陆房间", "  读取房间"
	};


	/**
	 * Appends the message and drops the oldest beyond 10; resetting msgX restarts the message
	 * currently scrolling.
	 */
	public void addTalkMessage(String message) {
		messages.addElement(message);
		msgX = 128;
		if (messages.size() > 10) {
			messages.removeElementAt(0);
		}
	}

	private String roomName;
	/**
	 * Indexed [table][seat][field]: field 0 is the name (null when empty), 1 the score, 2 the head
	 * index, 3 the title, 4 the games played and 5 the win rate. Table numbers from the server are
	 * 1-based and stored at number - 1.
	 */
	private String[][][] tables; // 所有桌子的信息
	/**
	 * Table and seat of a pending sit request, -1 when none; drawTableList shows the user's head
	 * there.
	 */
	private int selTableRow = -1;
	private int selSeatCol = -1;

	/**
	 * Records the requested range so handleInput knows when to prefetch the next one.
	 */
	public void setRequestRange(int low, int high) {
		reqTableLow = low;
		reqTableHigh = high;
	}

	/**
	 * Reads the room header; each key has to be present with the cast type. The table grid is
	 * recreated empty, discarding all seats.
	 */
	public void applyRoomInfo(Hashtable info) {
		headId = ( (Integer) info.get("headId")).intValue();
		score = ( (Integer) info.get("score")).intValue();
		roomName = (String) info.get("rmName");
		tableCount = ( (Short) info.get("tblNum")).shortValue();
		seatsPerTable = ( (Byte) info.get("seatNum")).byteValue();
		tables = new String[tableCount][seatsPerTable][6];
	}

	/**
	 * Decodes plrNum player records from the plrList bytes into tables; a record with an empty cmd
	 * vacates its seat, and any other record fills it.
	 */
	public void applyPlayerList(Hashtable info) {

		short playerCount = ( (Short) info.get("plrNum")).shortValue();
		byte prllist[] = (byte[]) info.get("plrList");
		System.out.println("prllist" + prllist.length);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				prllist));
		System.out.println("alread player:" + playerCount);
		int tableno = 0, seatno = 0;
		try {
			for (int i = 0; i < playerCount; i++) {
				Hashtable infoData = HallUi.readTable(dis);
				System.out.println("" + i + "*************playerinfo:" + infoData);
				if (infoData.get("cmd").equals("")) {
					System.out.println("line 2022");
					tableno = ( (Short) infoData.get("tn")).shortValue();
					seatno = ( (Byte) infoData.get("sn")).byteValue();
					// An out-of-range table or seat stops the whole decode at that record,
					// skipping the remaining records and the needRefresh step below.
					if (tableno < 1 || tableno > tables.length || seatno < 0 || seatno >= 3
							|| seatno >= tables[tableno - 1].length)
						return;
					tables[tableno - 1][seatno] = new String[6];
				} else {
					System.out.println("line 2031");
					System.out.println("tbleLst=" + tables);
					tableno = ( (Short) infoData.get("tn")).shortValue();
					seatno = ( (Byte) infoData.get("sn")).byteValue();
					if (tableno < 1 || tableno > tables.length || seatno < 0 || seatno >= 3
							|| seatno >= tables[tableno - 1].length)
						return;
					tables[tableno - 1][seatno][0] = (String) infoData.get("cmd");
					tables[tableno - 1][seatno][1] = "积分:" + ( (Integer) infoData.get("sc")).intValue();
					tables[tableno - 1][seatno][2] =
							"" + ( (Byte) infoData.get("hd")).byteValue();

					tables[tableno - 1][seatno][3] = "称号：" + (String) infoData.get("des");
					tables[tableno - 1][seatno][4] = "历史局数：" + ( (Integer) infoData.get("tg")).intValue();
					// Keeps the win-rate text up to its first dot, so 66.7 becomes 66%.
					tables[tableno - 1][seatno][5] =
							"胜率：" + ( (String) infoData.get("wg")).substring(0,
							( (String) infoData.get("wg")).indexOf(".")) + "%";
				}

			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The first list after entering a room, or after resetRoomState, opens the table list and
		// starts polling.
		if (needRefresh) {
			screenId = 3;
			releaseImages();
			pollEnabled = true;
			needRefresh = false;
		}

	}

	/**
	 * Builds an empty grid for the new room, allows a new auto-match request, asks for tables 1 to
	 * 3 and shows the table list.
	 */
	public void applyRoomEntered(Hashtable info) {
		tables = null;
		matchSent = false;
		roomName = (String) info.get("rmName");
		tableCount = ( (Short) info.get("tblNum")).shortValue();
		seatsPerTable = ( (Byte) info.get("seatNum")).byteValue();
		tables = new String[tableCount][seatsPerTable][6];
		roomId = ( (Byte) info.get("rmid")).byteValue();

		System.gc();
		hallHost.sendAttentionArea(1, 3);
		screenId = 3;
	}

	/**
	 * Decodes rn room records into roomStatus and roomDescs. A decoding error is printed and
	 * leaves the remaining rows as allocated.
	 */
	public void applyRoomList(Hashtable info) {
		roomStatus = null;
		roomDescs = null;
		System.gc();
		roomCount = ( (Byte) info.get("rn")).byteValue();
		System.out.println("roomSum=" + roomCount);
		roomCapacity = ( (Short) info.get("rc")).shortValue();
		System.out.println("roomCapcity=" + roomCapacity);

		byte infoByte[] = (byte[]) info.get("info");

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				infoByte));
		roomStatus = new short[roomCount][3];

		roomDescs = new String[roomCount];
		try {
			System.out.println("line 1836 entry try block");
			for (int i = 0; i < roomCount; i++) {
				System.out.println("line 1838 entry for cycle");
				Hashtable roomInfoHash = HallUi.readTable(dis);
				// The room number arrives as a string under cmd and is parsed to a short.
				roomStatus[i][0] = Short.parseShort( (String)
												  roomInfoHash.get("cmd"));
				roomStatus[i][1] = ( (Short) roomInfoHash.get("no")).shortValue();
				// 0 能进入 1不能进入
				roomStatus[i][2] = (short) ( ( (Boolean) (roomInfoHash.get("acc"))).
									booleanValue() ? 0 : 1);
				roomDescs[i] = (String) roomInfoHash.get("des");
				System.out.println("roomInfo[" + i + "][ROOM_NO]=" +
								   roomStatus[i][0]);
				System.out.println("roomInfo[" + i +
								   "][ROOM_PLAYER_NO]=" + roomStatus[i][1]);
				System.out.println("roomInfo[" + i +
								   "][ROOM_CAN_JOIN]=" + roomStatus[i][2]);
				System.out.println("roomDesInfo" + i + "]=" +
								   roomDescs[i]);
			}
		} catch (Exception ex) {
			System.out.println("error e=" + ex);
		}


		// 只显示一个房间
		if (roomCount > 1) {
			// When there are several rooms, only one is listed at a time.
			visibleRoomCount = 1;
		}
		else {
			visibleRoomCount = roomCount;
		}
		screenId = 14;

		// The cursor starts at the number of the first room in the list.
		roomCursor = roomStatus[0][0];
		System.out.println("line 1853 over setRoomInfo()");

	}

	/**
	 * Applies one room event selected by subCmd: sit fills a seat, lea and quit empty it, offln
	 * marks it, and err shows a message. A missing subCmd matches none of them.
	 */
	public void applyRoomUpdate(Hashtable info) {
		System.out.println("line 2070 in upDataRoom table = " + info.toString());

		String cmd = (String) info.get("subCmd");
		if (cmd == null)
			cmd = "";
		if (cmd.equals("sit")) {
			System.out.println("line 2069 upDataRoom receive sit");

			String nname = (String) info.get("usr");
			short tableno = ( (Short) info.get("tblNo")).shortValue();
			byte seatno = ( (Byte) info.get("seatNo")).byteValue();

			// Seats outside the grid or beyond the third are ignored.
			if (tableno < 1 || tableno > tables.length || seatno < 0 || seatno >= 3
					|| seatno >= tables[tableno - 1].length)
				return;
			int headId = ( (Integer) info.get("headId")).intValue();
			int score = ( (Integer) info.get("score")).intValue();
			System.out.println("tableno=" + tableno + " seatno=" + seatno +
							   " tbleLst.length=" + tables.length);
			System.out.println("tbleLst[0].length=" + tables[0].length +
							   " tbleLst[0][0].length=" + tables[0][0].length);

			tables[tableno - 1][seatno][0] = nname;
			tables[tableno - 1][seatno][1] = "积分:" + score;
			tables[tableno - 1][seatno][2] = "" + headId;
			tables[tableno - 1][seatno][3] = "称号：" + (String) info.get("des");
			tables[tableno - 1][seatno][4] = "历史局数：" +
					( (Integer) info.get("tg")).intValue();
			tables[tableno - 1][seatno][5] =
					"胜率：" + ( (String) info.get("wg")).substring(0,
					( (String) info.get("wg")).indexOf(".")) + "％";

			// The user's own sit ends the pending marker and returns to the table list.
			if (nname.equals(hallHost.getUserName())) {
				System.out.println("line 2089");
				selTableRow = -1;
				selSeatCol = -1;
				screenId = 3;
			}
			System.out.println("line 2089 upDataRoom receive sit over");
		} else if (cmd.equals("lea") || cmd.equals("quit")) {

			short tableno = ( (Short) info.get("tblNo")).shortValue();
			byte seatno = ( (Byte) info.get("seatNo")).byteValue();
			if (tableno < 1 || tableno > tables.length || seatno < 0 || seatno >= 3
					|| seatno >= tables[tableno - 1].length) {
				return;
			}

			// If the user is waiting on screen 11 and this was their seat, the wait ends.
			if (screenId == 11)
			{
				if (tables[tableno - 1][seatno][0] != null &&
					tables[tableno - 1][seatno][0].equals(hallHost.getUserName())) {
					screenId = 3;
				}

			}
			// A fresh, empty seat record replaces the old one.
			tables[tableno - 1][seatno] = new String[6];

		} else if (cmd.equals("offln")) { // 坐下玩家掉线
			String nname = (String) info.get("usr");
			short tableno = ( (Short) info.get("tblNo")).shortValue();
			byte seatno = ( (Byte) info.get("seatNo")).byteValue();

			if (tableno < 1 || tableno > tables.length || seatno < 0 || seatno >= 3
					|| seatno >= tables[tableno - 1].length)
				return;

			// Only the name and field 1 change; the other fields keep their previous values.
			tables[tableno - 1][seatno][0] = nname;
			tables[tableno - 1][seatno][1] = "" + 2;
		} else if (cmd.equals("err")) {
			// A failed request clears the pending seat, queues the error for the bottom line and
			// ends any wait.
			selTableRow = -1;
			selSeatCol = -1;
			pendingMsg = (String) info.get("msg");
			if (screenId == 11)
			{
				screenId = 3;
			}

		}

		System.out.println("line 2124 out upDataRoom");
	}

	private String[] netHint;

	/**
	 * Chooses the hint for the progress screen: 7 plus a value from 0 to 3 selects a stored
	 * string. If none is stored, one of two texts is built from help topic 1.
	 */
	public void loadNetHint() {
		// 随机得到一条游戏信息
		int idx = 7;
		// The unsigned right shift makes the random value non-negative, so the remainder is 0 to
		// 3.
		idx += (rng.nextInt() >>> 1) % 4;
		String hint = RecordStoreUtil.readString(idx);
		// A random 1 or 2 picks the fallback; each option drops the first two characters of its
		// heading.
		if (hint == null) {
			int idx1 = java.lang.Math.abs(rng.nextInt() % 2) + 1;
			if (idx1 == 1) {
				hint = helpTexts[1][1].substring(2, helpTexts[1][1].length()) + helpTexts[1][2] + helpTexts[1][3];
			} else {
				hint = helpTexts[1][4].substring(2, helpTexts[1][4].length()) + helpTexts[1][5];
			}
		}
		netHint = HallUi.wrapText(90, new String[]
								  {hint});

	}

	public int getScreenId() {
		return screenId;
	}

	public void setScreenId(byte screenId) {
		this.screenId = screenId;
	}

	/**
	 * Chat form commands: saves the typed text, then either sends it or just returns to this
	 * canvas. In game the text is sent through gameScreen, otherwise through sendTalk. Sending
	 * also stamps HallUi.stamp, which starts the 10-second throttle in showChatHint.
	 */
	public void commandAction(Command command, Displayable displayable) {
		HallUi.saveTalkText = HallUi.talkField.getString();
		if (screenId == 101) {

			if (command == HallUi.sendCommand && HallUi.talkField.getString() != null &&
				HallUi.talkField.getString().length() > 0) {
				HallUi.stamp = System.currentTimeMillis();
				HallUi.serial = System.currentTimeMillis();
				HallUi.updateSendWay();
				HallUi.applyQuickPhrase();

				gameScreen.sendChat(HallUi.talkField.getString());
				HallUi.saveTalkText = "";
				Display.getDisplay(hallHost).setCurrent(this);
			} else if (command == HallUi.backCommand || command == HallUi.returnCommand) {
				Display.getDisplay(hallHost).setCurrent(this);
			}

		} else if (command == HallUi.sendCommand && HallUi.talkField.getString() != null &&
				   HallUi.talkField.getString().length() > 0) {
			HallUi.stamp = System.currentTimeMillis();
			HallUi.serial = System.currentTimeMillis();
			HallUi.applyQuickPhrase();

			sendTalk(HallUi.talkField.getString());
			screenId = 3;
			HallUi.saveTalkText = "";
			Display.getDisplay(hallHost).setCurrent(this);
		} else if (command == HallUi.backCommand || command == HallUi.returnCommand) {
			screenId = 3;
			Display.getDisplay(hallHost).setCurrent(this);
		}
	}

	/**
	 * Sends the line to the channel and adds it to the local history; when it is the only entry,
	 * its scroll restarts beyond the right edge.
	 */
	public void sendTalk(String str) {
		System.out.println("sendTalkString called");
		hallHost.sendChannelMessage(hallHost.getUserName() + "说：" + str, "ddz_hall");
		HallUi.addTalkText(hallHost.getUserName() + "说：" + str, (byte) 1);
		if (HallUi.talkHistory.size() == 1) {
			talkScroll = 128 + 12;
		}
	}


	// 两次发言至少间隔10秒
	public void showChatHint(byte type) {
		// Opens the chat form only when 10 seconds have passed since the last send; earlier
		// attempts raise the notice drawn at the end of paint.
		if (System.currentTimeMillis() - HallUi.stamp >= 10000) {
			HallUi.showTalkForm(hallHost, tips[6], this, type);
		} else {
			HallUi.state = 1;
			HallUi.serial = System.currentTimeMillis();

		}

	}

	private int talkScroll;

	public void drawTalkBar(Graphics g) {
		int from = 0;
		if (screenId == 4) {
			from = 1 + 6 * 4;
		}
		if (HallUi.talkHistory != null && HallUi.talkHistory.size() != 0) {
			// An entry starting with this prefix is removed without being drawn, and the scroll
			// position is reset.
			if ( ( (String) HallUi.talkHistory.elementAt(0)).startsWith("-qwzzz")) {
				talkScroll = 128 + 12;
				HallUi.talkHistory.removeElementAt(0);
				return;
			}
			g.setClip(0 + from,
					  99, 100 - from, 20 - 3);
			g.setColor(0x0);
			g.drawString(HallUi.talkHistory.elementAt(0).toString(),
						 talkScroll, 99, 0);
			talkScroll -= 8;

			if (g.getFont().stringWidth(HallUi.talkHistory.elementAt(0).toString()) +
				talkScroll < 41) {
				talkScroll = 128 + 12;
				HallUi.talkHistory.removeElementAt(0);
			}
		}

	}


};
