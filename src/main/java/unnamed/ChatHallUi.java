/*
 * Static helpers for a MIDP chat hall screen: a chat Form that collects outgoing text and keeps
 * recent incoming messages, custom-drawn dialogs and lists on a Graphics, and a binary codec
 * between Hashtables and byte streams. The chat Form is built lazily by initTalkForm, shown by
 * showTalkForm and fed by addTalkMessage, which inserts messages just below its four fixed items.
 * The dialog painters compute a capped body height, draw a frame and icon regions from dia.png,
 * then hand the text to drawScrollableList. That list shares scrollIndex with wrapText and the
 * increment and decrement calls. writeHashtable and readHashtable use a length-prefixed frame
 * holding a command string followed by typed key-value records.
 */
package unnamed;

import com.selbevex.kjava.netplatform.hall.MoMoHall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class ChatHallUi {
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Cached height of smallFont; with gap it sets the line pitch (fontHeight + gap) used to size
	 * dialog bodies.
	 */
	public static final int fontHeight = smallFont.getHeight();

	private static Image dialogImage;
	/**
	 * Filled by loadHeadImages and null until then.
	 */
	public static Image[] headImages;
	public static Image[] iconImages;
	public static long startTime = 0;
	/**
	 * Recent messages from addTalkMessage, oldest first, trimmed to 10 entries after each add;
	 * entries from type -1 calls carry the -qwzzz marker prefix.
	 */
	public static Vector talkHistory = new Vector();
	/**
	 * 0 sends to the table and 1 to the hall, matching the indices of sendModeGroup.
	 */
	public static byte sendMode = 0;
	public static long lastSendTime = 0;
	public static long timeStamp = 0;
	public static byte roomState = 0;

	private static Form talkForm;
	public static TextField talkField = new TextField("", "", 50,
			TextField.ANY);
	public static Command sendCommand;
	public static Command backCommand;
	public static Command returnCommand;

	private static ChoiceGroup quickTalkGroup;
	public static ChoiceGroup sendModeGroup = new ChoiceGroup("发送方式",
			Choice.POPUP, new String[] { "发送到同桌", "发送到大厅" }, null);

	/**
	 * Copied back into talkField every time showTalkForm runs, so a draft can be carried across
	 * screens.
	 */
	public static String saveTalkText = "";

	/**
	 * Index 0 is a single space, so picking it leaves the field blank after trimming and
	 * fillDefaultTalk treats it as empty.
	 */
	private static String[] quickPhrases = { " ", "快点吧，我等到花儿也谢了",
			"大家好，很高兴见到各位", "你好，能告诉我你的联系方式么？", "你好，能交个朋友么？", "再见啦，我会想念大家的",
			"你的牌打得太好啦", "下次再玩吧，我要走了" };

	/**
	 * First visible line for drawScrollableList; wrapText resets it to 0 and the increment and
	 * decrement calls move it, with clamping left to the next draw.
	 */
	private static int scrollIndex;

	/**
	 * Pixels added below each text line and used as padding around list text.
	 */
	private static byte gap = 4;

	public static byte getSendMode() {

		return sendMode;
	}

	/**
	 * Needs initTalkForm to have run, since it reads quickTalkGroup. Only a null or
	 * whitespace-only field is replaced by the selected quick phrase, so typed text is kept.
	 */
	public static void fillDefaultTalk() {

		if (talkField.getString() == null
				|| talkField.getString().trim().equals(""))
			talkField.setString(quickPhrases[quickTalkGroup.getSelectedIndex()]);

	}

	// 更新聊天方式
	public static void updateSendMode() {

		// Needed after programmatic selection changes, because MIDP does not call an
		// ItemStateListener for changes made by the application.
		sendMode = sendModeGroup.getSelectedIndex() == 0 ? (byte) 0 : (byte) 1;
	}

	/**
	 * Builds the form with four leading items in this order: talkField, quickTalkGroup,
	 * sendModeGroup and the history header string; addTalkMessage inserts at index 4 and relies on
	 * that layout.
	 */
	public static void initTalkForm() {

		talkForm = new Form("聊天");
		quickTalkGroup = new ChoiceGroup("快捷发言", Choice.POPUP,
				quickPhrases, null);
		sendCommand = new Command("发送", Command.OK, 1);
		returnCommand = new Command("返回", Command.OK, 2);
		backCommand = new Command("返回", Command.BACK, 2);

		talkForm.addCommand(sendCommand);
		talkForm.addCommand(backCommand);
		talkForm.addCommand(returnCommand);

		System.out.println("line 209 over set talkField");

		talkForm.append(talkField);

		System.out.println("line 211 over append talkField");
		talkForm.append(quickTalkGroup);
		// The form starts with hall mode selected; showTalkForm overrides the selection per call.
		sendModeGroup.setSelectedIndex(1, true);
		talkForm.append(sendModeGroup);
		talkForm.append("聊天记录:\n");
	}

	// 在桌面显示聊天界面
	public static void showTalkForm(final MoMoHall hall, String title,
			final CommandListener listener, byte type) {

		try {
			if (talkForm == null) {
				initTalkForm();
			}

			System.out.println("line 220 before set talkField saveTalkText="
					+ saveTalkText);
			// Restores the saved draft each time the form is shown, replacing whatever the field
			// held.
			talkField.setString(saveTalkText);
			System.out.println("line 223 over set talkField saveTalkText="
					+ saveTalkText);

			// Type values other than 0 and 1 leave the previously set item listener, selection and
			// sendMode untouched.
			switch (type) {
			// Type 0 lets the user switch between table and hall; picking a quick phrase
			// overwrites the field text.
			case 0:
				talkForm.setItemStateListener(new ItemStateListener() {

					public void itemStateChanged(Item item) {

						if (item.equals(getQuickTalkGroup())) {
							talkField.setString(getQuickPhrases()[getQuickTalkGroup()
									.getSelectedIndex()]);
						}

						if (item.equals(sendModeGroup)) {
							sendMode = sendModeGroup.getSelectedIndex() == 0 ? (byte) 0
									: (byte) 1;
						}

					}

				});
				// Selecting table here does not fire the listener, so sendMode keeps its earlier
				// value until the user changes the choice or updateSendMode runs.
				sendModeGroup.setSelectedIndex(0, true);
				break;
			// Type 1 pins hall mode: any change the user makes to sendModeGroup is reverted
			// straight back to index 1.
			case 1:
				talkForm.setItemStateListener(new ItemStateListener() {

					public void itemStateChanged(Item item) {

						if (item.equals(getQuickTalkGroup())) {
							talkField.setString(getQuickPhrases()[getQuickTalkGroup()
									.getSelectedIndex()]);
						}

						if (item.equals(sendModeGroup)) {
							sendMode = 1;
							sendModeGroup.setSelectedIndex(1, true);
						}
					}

				});
				sendMode = 1;
				sendModeGroup.setSelectedIndex(1, true);
				break;
			}
			Display.getDisplay(hall).setCurrent(talkForm);
			talkForm.setCommandListener(listener);

			System.out.println("line 237 over talkForm");

		} catch (Exception e) {

			// Any exception while building or showing the form is reported as an error Alert
			// instead of propagating.
			Alert alert = new Alert("err", e.toString(), null, AlertType.ERROR);
			Display.getDisplay(hall).setCurrent(alert);
		}

	}

	/**
	 * Draws a 2-pixel red frame with a white interior and the title centred horizontally 2 pixels
	 * below the top; for w = 100 and a 40-pixel title the text starts at x + 30. The clip is reset
	 * to a 176 by 208 area first so earlier clipping does not cut the box.
	 */
	public static void drawCenteredTitle(Graphics g, String title, int x,
			int y, int w, int h) {

		g.setClip(0, 0, 176, 208);
		g.setColor(0xFF0000);
		g.fillRect(x, y, w, h);

		g.setColor(0xffffff);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);

		g.setColor(0x000000);
		g.setFont(smallFont);
		g.drawString(title, x + (w - smallFont.stringWidth(title)) / 2, y + 2, 0);

	}

	// 新的聊天记录
	public static void addTalkMessage(String str, byte type) {

		// Type 0 is a table message: history stores the raw text, while the form shows it with the
		// 同桌: prefix.
		if (type == 0) {
			talkHistory.addElement(str);
			str = "同桌:" + str;
			if (talkForm == null) {
				initTalkForm();
				// Index 4 is right after the four fixed items, so the newest message appears first
				// in the list.
				talkForm.insert(4, new StringItem("", str));
			} else {
				talkForm.insert(4, new StringItem("", str));
			}
		} else if (type == 1) {
			System.out.println("line 198 add hall talkstring");
			talkHistory.addElement(str);
			// Hall text that already has the 大厅: prefix is shown as is, so the prefix is never
			// doubled.
			if (str.startsWith("大厅:")) {
				if (talkForm == null) {
					initTalkForm();
				}
				talkForm.insert(4, new StringItem("", str));
			} else {
				str = "大厅:" + str;
				if (talkForm == null) {
					initTalkForm();
				}
				talkForm.insert(4, new StringItem("", str));
			}
			System.out.println("line 263 over add hall talkstring");
		} else if (type == -1) {
			talkHistory.addElement("-qwzzz" + str);
			if (talkForm == null) {
				initTalkForm();
			}
			talkForm.insert(4, new StringItem("", str));
		}

		// History keeps at most 10 entries; each add beyond that drops the oldest.
		if (talkHistory.size() > 10) {
			talkHistory.removeElementAt(0);
		}

		// Once the form reaches 14 items, item 13 is the oldest message, so the form settles at 13
		// items: the 4 fixed ones plus the 9 newest messages.
		if (talkForm != null && talkForm.size() >= 14) {
			talkForm.delete(13);
		}

	}

	// 读取头像图片
	public static void loadHeadImages() {
		try {
			// head.png is cut into 16 cells of 16 by 16; i / 4 picks the column and i % 4 the row,
			// so i = 1 takes the cell at (0, 16) and i = 5 the one at (16, 16). If head.png fails
			// to load, the error is printed and headImages is left unchanged.
			Image img = Image.createImage("/head.png");
			headImages = new Image[16];
			for (int i = 0; i < 16; i++) {
				headImages[i] = Image
						.createImage(img, i / 4 * 16, i % 4 * 16, 16, 16, 0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// 画出大菜单
	public static void drawChoiceMenu(Graphics g, int x, int y, int drawType,
			String[] msg) {
		// dia.png is loaded once and shared with drawDialogByType; its 25 by 13 region at (0, 0)
		// is drawn in the frame's top-left corner and other regions supply the button icons.
		if (dialogImage == null) {
			try {
				dialogImage = Image.createImage("/dia.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Body height is one line pitch per message plus a top gap, plus one more pitch when
		// drawType is 1, capped at 55. With a 12-pixel font, two messages give 2 * 16 + 4 = 36, or
		// 52 with the extra line.
		int height = msg.length * (fontHeight + gap) + gap;
		if (drawType == 1)
			height += fontHeight + gap;
		if (height > 55)
			height = 55;

		// The frame is the body plus 36 pixels: an 18-pixel strip above the body and a button row
		// below it.
		g.setClip(x, y, 110, height + 40);
		g.setColor(0x5F5CA7);
		g.fillRoundRect(x, y, 108, height + 36, 20, 17);
		g.setColor(0x7DA7D9);
		g.fillRect(x, y + 18, 108, height);
		g.setColor(0x0);
		g.drawRoundRect(x, y, 108, height + 36, 20, 17);
		g.setFont(smallFont);

		drawSpriteRegion(g, dialogImage, x + 7, y + 3, 0, 0, 25, 13,
				Sprite.TRANS_NONE);
		// Button icons sit 3 pixels below the body; any other drawType draws no buttons, but the
		// message list is still drawn.
		switch (drawType) {
		case 0:
			// 确定
			drawSpriteRegion(g, dialogImage, x + 8, y + 18 + height + 3, 61,
					1, 12, 12, Sprite.TRANS_NONE);
			drawSpriteRegion(g, dialogImage, x + 22, y + 18 + height + 3, 25,
					0, 24, 13, Sprite.TRANS_NONE);
			g.setColor(0x0);
			g.setClip(x, y, 108, 95);
			break;
		case 1:
			// 选是否
			drawSpriteRegion(g, dialogImage, x + 80, y + 18 + height + 3, 61,
					1, 12, 12, Sprite.TRANS_NONE);
			drawSpriteRegion(g, dialogImage, x + 8, y + 18 + height + 3, 49, 1,
					12, 12, Sprite.TRANS_NONE);
			g.setClip(x, y, 108, 95);
			g.drawString("是", x + 20, y + 20 + height, 0);
			g.drawString("否", x + 68, y + 20 + height, 0);
			break;
		case 2:
			// 取消
			drawSpriteRegion(g, dialogImage, x + 8, y + 18 + height + 3, 49, 1,
					12, 12, Sprite.TRANS_NONE);
			drawSpriteRegion(g, dialogImage, x + 22, y + 18 + height + 3, 73,
					0, 25, 13, Sprite.TRANS_NONE);
			g.setClip(x, y, 108, 95);
			break;
		}

		// Message text starts 5 pixels in from the frame edge and one gap below the top strip.
		drawScrollableList(g, msg, x + 5, y + 18 + gap, 138, height, true);
	}

	public static void drawDialogByType(Graphics g, byte drawType,
			int buttonMode, String[] msg) {
		// Same frame layout as drawChoiceMenu but at fixed x = 14 and shifted up 6 pixels, with
		// vertical placement chosen by drawType and buttons by buttonMode.
		int y = 0, x = 14;
		if (dialogImage == null) {
			try {
				dialogImage = Image.createImage("/dia.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		int height = msg.length * (fontHeight + gap) + gap;
		if (buttonMode == 1)
			height += fontHeight + gap;
		if (height > 55)
			height = 55;

		// drawType 0 puts the body's bottom at 92, 1 centres it on 62 and 2 pins it at 10; with
		// height 36 these give y = 56, 44 and 10. Any other value prints a message and draws
		// nothing.
		if (drawType == 0) {
			y = 92 - height;
		} else if (drawType == 1) {
			y = 62 - height / 2;
		} else if (drawType == 2)
			y = 10;
		else {
			System.out.println("argument drawType error:drawType must >=0&&<=2");
			return;
		}

		g.setClip(x, y - 6, 108, height + 36);
		g.setColor(0x6369B8);
		g.fillRoundRect(x, y - 6, 108, height + 36, 20, 17);
		g.setColor(0xffffff);
		g.fillRect(x, y + 18 - 6, 108, height);
		g.setColor(0x0);
		g.drawRoundRect(x, y - 6, 108, height + 36, 20, 17);
		g.setFont(smallFont);

		drawSpriteRegion(g, dialogImage, x + 7, y + 3 - 6, 0, 0, 25, 13,
				Sprite.TRANS_NONE);
		switch (buttonMode) {
		case 0:
			// 确定
			drawSpriteRegion(g, dialogImage, x + 8, y + 13 + height + 3, 61, 1,
					12, 12, Sprite.TRANS_NONE);
			drawSpriteRegion(g, dialogImage, x + 22, y + 13 + height + 3, 25,
					0, 24, 13, Sprite.TRANS_NONE);
			g.setColor(0x0);
			g.setClip(x, y, 108, 71);
			break;
		case 1:
			// 选是否
			drawSpriteRegion(g, dialogImage, x + 80, y + 13 + height + 3, 61,
					1, 12, 12, Sprite.TRANS_NONE);
			drawSpriteRegion(g, dialogImage, x + 8, y + 13 + height + 3, 49, 1,
					12, 12, Sprite.TRANS_NONE);
			g.setClip(x, y, 108, 101);
			g.drawString("是", x + 20, y + 16 + height, 0);
			g.drawString("否", x + 68, y + 16 + height, 0);
			break;
		case 2:
			// 取消
			drawSpriteRegion(g, dialogImage, x + 8, y + 13 + height + 3, 49, 1,
					12, 12, Sprite.TRANS_NONE);
			drawSpriteRegion(g, dialogImage, x + 22, y + 13 + height + 3, 73,
					0, 25, 13, Sprite.TRANS_NONE);
			g.setClip(x, y, 108, 71);
			break;
		}

		drawScrollableList(g, msg, x + 5, y + 18 + gap, 138, height, true);
	}

	// 根据指定图片绘制精灵特定区域，trans 为 0 时直接绘制，为 1 时镜像绘制
	public static void drawSpriteRegion(Graphics g, Image src, int dstX,
			int dstY, int srcX, int srcY, int w, int h, int trans) {
		// Clipping to the destination cell makes only the w by h source region visible. With
		// TRANS_NONE the whole image is drawn shifted by (srcX, srcY); with 1, drawRegion applies
		// transform 2, which is Sprite.TRANS_MIRROR. Other values set the clip and draw nothing.
		g.setClip(dstX, dstY, w, h);
		if (trans == Sprite.TRANS_NONE) {
			g.drawImage(src, dstX - srcX, dstY - srcY, 0);
		} else if (trans == 1) {
			g.drawRegion(src, srcX, srcY, w, h, 2, dstX, dstY, 0);
		}
	}

	// 绘制数字
	public static void drawNumber(Graphics g, int num, int x, int y,
			Image image, int topX, int topY, int width, int height) {
		// Digit n is taken from a horizontal strip at topX + n * width, and digits are laid left
		// to right; 305 draws cells 3, 0 and 5 at x, x + width and x + 2 * width. num must not be
		// negative, since parseInt throws on the lone minus sign.
		String number = Integer.toString(num);

		for (int i = 0; i < number.length(); i++) {
			int n = Integer.parseInt(number.substring(i, i + 1));
			drawSpriteRegion(g, image, x + i * width, y, topX + n * width,
					topY, width, height, Sprite.TRANS_NONE);
		}
	}

	// 将字符串数组根据给定的宽度拆分成新的字符串数组
	public static String[] wrapText(int width, String[] strings) {
		// Resets scrolling so newly wrapped text is shown from its first line.
		scrollIndex = 0;
		Vector stringVector = new Vector(10, 5);
		int startXLocation = 0;
		int charEndLocation = 0;

		for (int ii = 0; ii < strings.length; ii++) {
			startXLocation = 0;
			charEndLocation = 0;

			// Cut a line at the end of the string, or where adding one more
			// character would exceed the given width.
			for (int i = 1; i <= strings[ii].length(); i++) {
				// Example with 7-pixel characters and width 30: four characters take 28 and five
				// take 35, so 'abcdefghij' becomes 'abcd', 'efgh' and 'ij'. An empty string
				// produces no line at all.
				if (i == strings[ii].length()
						|| smallFont.stringWidth(strings[ii].substring(
								startXLocation, i)) <= width
						&& smallFont.stringWidth(strings[ii].substring(
								startXLocation, i + 1)) > width) {
					stringVector.addElement(strings[ii].substring(
							startXLocation, i));
					startXLocation = i;
				}

			}
		}
		stringVector.trimToSize();
		String[] s = new String[stringVector.size()];
		for (int c = 0; c < s.length; c++) {
			s[c] = (String) stringVector.elementAt(c);
		}
		return s;
	}

	/**
	 * Both return the value before the change; drawScrollableList enforces the bounds on the next
	 * draw.
	 */
	public static int decrementScroll() {
		return scrollIndex--;
	}

	public static int incrementScroll() {
		return scrollIndex++;
	}

	public static void drawScrollableList(Graphics g, String[] msg, int x,
			int y, int width, int height, boolean hasScroll) {
		g.setFont(smallFont);
		int lineHeight = g.getFont().getHeight();
		g.setClip(x, y, width, height);
		// Number of rows that fit at one pitch each; with a 12-pixel font and gap 4, a height of
		// 55 shows 3 rows.
		byte maxLines = (byte) (height / (lineHeight + gap));
		byte decidor = (byte) msg.length;

		// With more lines than rows, scrollIndex is clamped to 0 .. length - maxLines so the
		// window never runs past the array; for 5 lines and 3 rows it ranges 0 to 2.
		if (decidor > maxLines) {
			if (scrollIndex > decidor - maxLines) {
				scrollIndex = (byte) (decidor - maxLines);
			}
			if (scrollIndex < 0)
				scrollIndex = 0;

			for (byte iii = 0; iii < maxLines; iii++) {
				// Each row's clip is one pitch plus an extra gap tall.
				g.setClip(x, y + iii * (lineHeight + gap), width, lineHeight
						+ gap + gap);
				g.drawString(msg[iii + scrollIndex], x, y + iii * (lineHeight + gap), 20);
			}

			if (hasScroll) {
				int a = width + 2;
				g.setColor(0xFD9A03);
				g.setClip(0, 0, 128, 128);
				// The thumb, two-thirds of a line tall, sits 2 pixels right of the text and moves
				// from y to y + height - thumb as scrollIndex goes from 0 to its maximum; with
				// height 55, thumb 8 and maximum 2, index 1 places it at y + 23.
				g.fillRect(x + a, (y + (height - lineHeight * 2 / 3)
						* scrollIndex / ((decidor - maxLines))), 3,
						lineHeight * 2 / 3);
				g.setColor(0xffffff);
				g.drawRoundRect(x + a - 1,
						(y + (height - lineHeight * 2 / 3) * scrollIndex
								/ ((decidor - maxLines))), 3, lineHeight * 2
								/ 3, 2, 2);
			}
			g.setColor(0x0);
		} else {
			for (byte iii = 0; iii < decidor; iii++) {
				g.setClip(x, y + iii * (lineHeight + gap), width, lineHeight
						+ gap);
				g.drawString(msg[iii], x, y + iii * (lineHeight + gap), 20);
			}
		}
	}

	// 画白色字体带有黑色边框
	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int gap) {
		// Each character advances by its own width plus 2 + gap; with 6-pixel characters and gap 1
		// the second character starts 9 pixels after the first. The clip is 20 pixels tall and as
		// wide as the text plus that spacing.
		g.setClip(x, y, g.getFont().stringWidth(text)
				+ text.length() * (2 + gap), 20);
		x += 1;
		y += 1;
		// Four black copies shifted one pixel left, right, up and down, then a white copy on top,
		// give each glyph a one-pixel outline; the +1 shift above keeps the left and top outline
		// inside the clip.
		for (int i = 0; i < text.length(); i++) {
			String content = text.substring(i, i + 1);

			g.setColor(0x0);// 边框
			g.drawString(content, x - 1 + (2 + gap + g.getFont()
					.stringWidth(content))
					* i, y, 0);
			g.drawString(content, x + 1 + (2 + gap + g.getFont()
					.stringWidth(content))
					* i, y, 0);
			g.drawString(content, x + (2 + gap + g.getFont().stringWidth(content))
					* i, y - 1, 0);
			g.drawString(content, x + (2 + gap + g.getFont().stringWidth(content))
					* i, y + 1, 0);

			g.setColor(255, 255, 255);// 主体
			g.drawString(content, x + (2 + gap + g.getFont().stringWidth(content))
					* i, y, 0);
		}

		// Leaves the colour black for whatever is drawn next.
		g.setColor(0x0);
	}

	public static Hashtable readHashtable(byte[] b) throws IOException {

		return readHashtable(new ByteArrayInputStream(b));
	}

	/**
	 * 将数据流转换成一个Hashtable,要求被转换的数据必须是打包过的。
	 * 
	 * @param stream
	 *            输入数据流
	 * @return 转换后的Hashtable
	 * @throws IOException
	 */
	public static Hashtable readHashtable(InputStream stream) throws IOException {
		String key;
		DataInputStream in = new DataInputStream(stream);
		Hashtable hashtable = new Hashtable();

		// Frame layout: an int body length, the command string stored under cmd, then that many
		// body bytes.
		int length = in.readInt();
		System.out.println(length);
		key = in.readUTF();
		hashtable.put("cmd", key);
		System.out.println(key);
		// The body is read into its own buffer so the record loop can run to the body's end
		// without consuming later data from stream.
		byte b[] = readBytes(in, length);
		ByteArrayInputStream bais = new ByteArrayInputStream(b);

		DataInputStream dis = new DataInputStream(bais);

		boolean alive = true;
		int valueLength = 0;
		// Each record is a UTF key, a type byte and a value; an EOFException from the body ends
		// the loop, and whatever was read before it is kept.
		while (alive) {
			try {
				key = dis.readUTF();
				byte valueType = dis.readByte();
				switch (valueType) {
				case 0: // int
					hashtable.put(key, new Integer(dis.readInt()));
					break;
				case 1: // long
					hashtable.put(key, new Long(dis.readLong()));
					break;
				case 2: // boolean
					hashtable.put(key, new Boolean(dis.readBoolean()));
					break;
				case 4: // String
					hashtable.put(key, dis.readUTF());
					break;
				case 5: // byte[]
					valueLength = dis.readInt();
					b = readBytes(dis, valueLength);
					hashtable.put(key, b);
					break;
				case 6: // img
					valueLength = dis.readInt();
					b = readBytes(dis, valueLength);
					hashtable.put(key, Image.createImage(b, 0, b.length));
					break;
				case 8: // byte
					hashtable.put(key, new Byte(dis.readByte()));
					break;
				case 9:// short
					hashtable.put(key, new Short(dis.readShort()));
					break;
				case 10: // int_small
					hashtable.put(key, new Integer(readVarInt(dis)));
					break;
				// A nested table carries a full frame of its own, including its own cmd entry,
				// read from the body stream.
				case 11: // Hashtable
					hashtable.put(key, readHashtable(dis));
					break;
				// Sound bytes are played as WAV right away and the started Player is stored; if
				// creation fails, the key is left out.
				case 16: // sound
					valueLength = dis.readInt();
					b = readBytes(dis, valueLength);
					try {
						Player player = Manager.createPlayer(
								new ByteArrayInputStream(b), "audio/wav");
						player.realize();
						player.prefetch();
						player.start();
						hashtable.put(key, player);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (MediaException e) {
						e.printStackTrace();
					}
					break;
				// Type 7 stores nothing, because a Hashtable cannot hold null values.
				case 7: // null
					break;
				// Unknown types are read as int-length-prefixed bytes, the same layout the default
				// branch of writeHashtable writes.
				default:
					valueLength = dis.readInt();
					b = readBytes(dis, valueLength);
					hashtable.put(key, b);

				}
			} catch (EOFException e) {

				alive = false;
			}
		}

		return hashtable;
	}

	private static byte[] readBytes(DataInputStream in, int length)
			throws IOException {
		// Buffers at most 4096 bytes at a time so a large declared length is not allocated up
		// front. A negative length throws; a stream that ends early yields a shorter array rather
		// than an exception; zero gives an empty array.
		if (length < 0)
			throw new IOException("invalid length: " + length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length,
				4096));
		byte[] buf = new byte[Math.min(length, 4096)];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0)
				break;
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public static byte[] encodeHashtable(Hashtable h) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeHashtable(baos, h);
		return baos.toByteArray();
	}

	public static void writeHashtable(OutputStream output, Hashtable h)
			throws IOException {
		// A table without cmd writes nothing to output.
		if (!h.containsKey("cmd"))
			return;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// Records follow Hashtable enumeration order, which is unspecified; readHashtable does not
		// depend on order.
		Enumeration keys = h.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equals("cmd")) {
				continue;
			}

			ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();
			DataOutputStream fieldOut = new DataOutputStream(fieldBytes);

			// 键的最后一个字符表示值的类型
			int length = key.length();
			// The code is the numeric value of the last char, so a key ending in the char with
			// value 4 carries a String. That char is stripped before writing, so decoded keys are
			// one character shorter. Every key other than cmd needs at least one character and a
			// value of the matching class.
			char type = key.charAt(length - 1);
			String newkey = key.substring(0, length - 1);
			byte[] bytes = null;
			Object value = null;
			switch (type) {
			case 0:// integer
				value = h.get(key);
				fieldOut.writeUTF(newkey);
				fieldOut.writeByte(type);
				fieldOut.writeInt(((Integer) value).intValue());
				break;
			case 1:// long
				value = h.get(key);
				fieldOut.writeUTF(newkey);
				fieldOut.writeByte(type);
				fieldOut.writeLong(((Long) value).longValue());
				break;
			case 2: // boolean
				value = h.get(key);
				fieldOut.writeUTF(newkey);
				fieldOut.writeByte(type);
				fieldOut.writeBoolean(((Boolean) value).booleanValue());
				break;
			case 4: // String
				value = h.get(key);
				fieldOut.writeUTF(newkey);
				fieldOut.writeByte(type);
				fieldOut.writeUTF((String) value);
				break;
			case 8: // byte
				value = h.get(key);
				fieldOut.writeUTF(newkey);
				fieldOut.writeByte(type);
				fieldOut.writeByte(((Byte) value).byteValue());
				break;
			case 9: // short
				value = h.get(key);
				fieldOut.writeUTF(newkey);
				fieldOut.writeByte(type);
				fieldOut.writeShort(((Short) value).shortValue());
				break;
			case 10:
				value = h.get(key);
				fieldOut.writeUTF(newkey);
				fieldOut.writeByte(type);
				// Written as a variable-length int, which readVarInt reads back under type 10.
				writeVarInt(((Integer) value).intValue(), fieldOut);
				break;
			case 11: // Hashtable
				value = h.get(key);
				fieldOut.writeUTF(newkey);
				fieldOut.writeByte(type);
				writeHashtable(fieldOut, (Hashtable) value);
				break;
			// Every other code, including 5, 6 and 16, expects a byte[] and writes it with an int
			// length prefix, which readHashtable's matching cases consume.
			default:
				bytes = (byte[]) h.get(key);
				fieldOut.writeUTF(newkey);
				fieldOut.writeByte(type);
				fieldOut.writeInt(bytes.length);
				fieldOut.write(bytes);
			}

			dos.write(fieldBytes.toByteArray());
		}

		// The body is built completely first because its length has to be written before the cmd
		// string.
		DataOutputStream out = new DataOutputStream(output);
		out.writeInt(baos.toByteArray().length);
		out.writeUTF((String) h.get("cmd"));
		out.write(baos.toByteArray());
	}

	public static void writeVarInt(int value, OutputStream output) {
		// Packs 7-bit groups into a long: the low group goes in first without the continuation
		// bit, and each higher group is shifted in below it with 0x80 set. Writing the low byte
		// first then emits the most significant group first, so 300 becomes 0x82 0x2C. Negative
		// values take 5 bytes because the shift is unsigned.
		long packed = value & 0x7f;
		while ((value >>>= 7) != 0)
			packed = (packed << 8) | ((value & 0x7f) | 0x80);
		try {
			while (true) {
				output.write((int) packed);
				if ((packed & 0x80) == 0)
					break;
				packed >>= 8;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses writeVarInt: a first byte below 0x80 is the whole value; otherwise its low 7 bits
	 * start the value and each following byte shifts in 7 more bits until one is below 0x80. For
	 * 0x82 0x2C: 2, then 2 * 128 + 44 = 300. I/O errors are printed and the value so far is
	 * returned.
	 */
	public static int readVarInt(InputStream input) {
		int value = 0;
		int next = 0;
		try {
			value = input.read();

			if (value >= 0x80) {
				value &= 0x7f;
				do {
					value = (value << 7) + ((next = input.read()) & 0x7f);
				} while (next >= 0x80);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	// 从打包的资源文件中按序号加载图片
	public static Image[] loadImagesAt(String src, int[] ids) {
		Image[] img = null;

		System.out.println("load image" + src);

		try {
			// The resource holds a byte count n followed by n records of an int length and that
			// many image bytes. ids must be ascending; each listed record is decoded into img at
			// its own record index and the rest stay null. For n = 5 and ids {1, 3}, records 0 and
			// 2 are skipped, 1 and 3 decoded, and reading stops before record 4.
			InputStream in = MoMoHall.class.getResourceAsStream(src);
			DataInputStream dis = new DataInputStream(in);
			byte n = dis.readByte();
			System.out.println(n);
			img = new Image[n];

			for (int i = 0, id = 0; i < n && id < ids.length; i++) {
				System.out.println(i + "," + ids[id]);
				if (i == ids[id]) {
					int length = dis.readInt();
					System.out.println(length);
					byte[] b = new byte[length];
					dis.readFully(b);

					System.out.println("img id:" + id + "," + img.length);
					img[i] = Image.createImage(b, 0, b.length);

					id++;
				} else
					dis.skip(dis.readInt());
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();

		return img;
	}

	public static void drawBorderByMode(Graphics g, int x, int y, int w, int h,
			int color, int mode) {

		// Mode 0 fills the rectangle, 1 outlines it within w by h (hence w - 1 and h - 1), and 2
		// draws a line only when h or w is 1; other modes draw nothing.
		switch (mode) {
		case 0:
			g.setClip(x, y, w, h);
			g.setColor(color);
			g.fillRect(x, y, w, h); 
			break;

		case 1:
			g.setClip(x, y, w, h);
			g.setColor(color);
			g.drawRect(x, y, w - 1, h - 1); 
			break;

		case 2:
			g.setClip(x, y, w, h);
			g.setColor(color);
			if (h == 1)
				g.drawLine(x, y, x + w, y); 
			if (w == 1)
				g.drawLine(x, y, x, y + h); 
			break;
		}

	}

	/**
	 * Null until initTalkForm has run.
	 */
	public static ChoiceGroup getQuickTalkGroup() {

		return quickTalkGroup;
	}

	public static String[] getQuickPhrases() {

		return quickPhrases;
	}

}
