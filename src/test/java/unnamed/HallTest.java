/*
 * Runs the hall MIDlet end to end through one shared Phone, against a GameServer on port 4000 and
 * a Gateway on port 8080 that points clients at that server and reports version 1.2.1. Tests run
 * in name order, and each starts on the screen, login and record-store fields the previous ones
 * left, so none can run alone or be reordered. Screens are awaited by numeric id, and the
 * program's private fields are read by reflection to check what it shows.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Codec;
import standin.GameServer;
import standin.Gateway;

/** The hall's jobs, run in order on one MIDlet against the stand-ins on loopback. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HallTest {
    /**
     * Started once for the class and closed by the last test.
     */
    static GameServer server;
    /**
     * Replaced by tests that need another target or version; the old one is closed before a new
     * one opens on the same port.
     */
    static Gateway gateway;
    private final Phone phone = Phone.get();

    @BeforeClass
    public static void standIns() throws Exception {
        server = new GameServer(4000, 600000, 50);
        gateway = new Gateway(8080, "127.0.0.1:4000", "1.2.1");
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.close();
    }

    @Test
    public void a_newUserLogsInAsAGuest() {
        phone.key(Phone.FIRE);
        phone.awaitScreen(2);
        // auto-match is on by default: the first table list explains it
        phone.awaitScreen(16);
        // Field 13 holds the assigned numeric id, which also becomes the user name in field 0 and
        // in the MIDlet, while field 1 gets a non-empty password.
        String id = RecordStoreUtil.readString(13);
        assertTrue(id.matches("\\d+"));
        assertEquals(id, RecordStoreUtil.readString(0));
        assertEquals(id, phone.midlet.getUserName());
        assertTrue(RecordStoreUtil.readString(1).length() > 0);
    }

    @Test
    public void b_newsIsStoredAndNoticesScroll() throws Exception {
        // Field 6 reads 1 and the news text lands in one of fields 7 to 10; String.valueOf turns a
        // null read into text that fails startsWith instead of throwing.
        assertEquals(1, RecordStoreUtil.readInt(6));
        boolean stored = false;
        for (int f = 7; f <= 10; f++) stored |= String.valueOf(RecordStoreUtil.readString(f)).startsWith("新功能");
        assertTrue(stored);
        RawClient other = new RawClient();
        // A second guest sends log/logAS, and the hall shows its arrival as a notice in the
        // canvas's messageQueue, built from that guest's id.
        other.request(new Codec.Msg("log").with("subCmd", "logAS"));
        Phone.waitFor("the notice", () -> ((Vector) Phone.peek(phone.canvas, "messageQueue")).contains(other.id + "进入了大厅"));
        other.close();
    }

    @Test
    public void c_autoMatchSeatsAndCancels() {
        // FIRE on the auto-match screen the first test left starts matching, which seats this user
        // at table 2, seat 1.
        phone.key(Phone.FIRE);
        String me = phone.midlet.getUserName();
        Phone.waitFor("a seat at table 2", () -> me.equals(phone.seatName(2, 1)));
        assertTrue(phone.midlet.isAutoSeatOn());
        // Function menu entry 0 cancels auto-match: the seat is freed and the flag turns off.
        phone.menu(0);
        Phone.waitFor("the seat to be freed", () -> phone.seatName(2, 1) == null);
        assertFalse(phone.midlet.isAutoSeatOn());
    }

    @Test
    public void d_tableListFetchesAsTheCursorMovesAndShowsPlayerInfo() {
        phone.awaitScreen(3);
        // Table 12 has no seat data until the cursor reaches it, so the list is fetched while
        // scrolling; eleven DOWN presses move from table 1 to table 12.
        assertNull(phone.seatName(12, 0));
        for (int i = 0; i < 11; i++) phone.key(Phone.DOWN);
        Phone.waitFor("table 12", () -> phone.seatName(12, 0) != null);
        // FIRE opens screen 10 on that table, FIRE again shows screen 15 with player info, and
        // SOFT2 returns to the list.
        phone.key(Phone.FIRE);
        phone.awaitScreen(10);
        phone.key(Phone.FIRE);
        phone.awaitScreen(15);
        phone.key(Phone.SOFT2);
        phone.awaitScreen(3);

        // the player under the cursor goes offline: his tooltip shows the status for a score
        Hashtable offline = new Hashtable();
        offline.put("cmd", "seat");
        offline.put("subCmd", "offln");
        offline.put("usr", phone.seatName(12, 0));
        offline.put("tblNo", new Short((short) 12));
        offline.put("seatNo", new Byte((byte) 0));
        // The offline message goes straight into handleMessage as the Hashtable the program
        // handles, without passing through the server.
        phone.midlet.handleMessage(offline);
        // Drawing onto an offscreen image passes as long as drawing the tooltip for the offline
        // player throws nothing.
        phone.canvas.drawPlayerTooltip(Image.createImage(128, 128).getGraphics(), 50, 50, 11, 0);
        // The cursor returns to table 1, where the next test sits down.
        for (int i = 0; i < 11; i++) phone.key(Phone.UP);
    }

    @Test
    public void e_sitDownAndStandUp() {
        String me = phone.midlet.getUserName();
        // FIRE on table 1 opens screen 10 and FIRE again takes seat 0; the same two presses on
        // that table later stand up.
        phone.key(Phone.FIRE);
        phone.awaitScreen(10);
        phone.key(Phone.FIRE);
        Phone.waitFor("the seat", () -> me.equals(phone.seatName(1, 0)));
        phone.awaitScreen(3);
        phone.key(Phone.FIRE);
        phone.awaitScreen(10);
        phone.key(Phone.FIRE);
        Phone.waitFor("the seat to be freed", () -> phone.seatName(1, 0) == null);
        phone.awaitScreen(3);
    }

    @Test
    public void f_roomListChangesRoomAndShowsARefusal() {
        // Entry 3 opens the room list, and DOWN then FIRE choose the second room.
        phone.menu(3);
        phone.awaitScreen(14);
        phone.key(Phone.DOWN, Phone.FIRE);
        // the new room's first table update brings the list back once more, closing a menu opened before it
        Phone.waitFor("the new room's tables", () -> "高手房".equals(Phone.peek(phone.canvas, "roomName"))
                && !(Boolean) Phone.peek(phone.canvas, "firstRoomList"));
        phone.awaitScreen(3);

        phone.menu(3);
        phone.awaitScreen(14);
        // down and back up to the first room keeps it in the first slot
        phone.key(Phone.DOWN, Phone.UP);
        // A step down and back leaves roomScroll at 0, so the first room stays in the first slot.
        assertEquals(0, Phone.peek(phone.canvas, "roomScroll"));
        // Two steps down choose the third room, which is full: screen 13 shows the refusal and
        // FIRE dismisses it.
        phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(13);
        assertTrue(phone.dialog().contains("已满"));
        phone.key(Phone.FIRE);
        phone.awaitScreen(3);

        // the list opens again at the first room, scrolled to the top
        phone.menu(3);
        phone.awaitScreen(14);
        assertEquals(0, Phone.peek(phone.canvas, "roomScroll"));
        phone.key(Phone.SOFT2);
        phone.awaitScreen(3);
    }

    @Test
    public void g_chatReachesTheHallAndIsThrottled() throws Exception {
        // The second client joins first so that it receives the line the hall sends.
        RawClient other = new RawClient();
        phone.menu(1);
        Form chat = phone.form("聊天");
        // Quick phrase 1 is picked through the form's item listener, as on the device, and then
        // sent.
        Phone.choose(chat, "快捷发言", 1);
        phone.command("发送");
        phone.awaitScreen(3);
        byte[] line = other.next(3);
        // Index 2 holds the channel length, so at = 3 + line[2] lands on the sender's length byte;
        // the text begins past the sender as a readUTF string.
        int at = 3 + line[2];
        assertEquals(phone.midlet.getUserName() + "说：" + ChatHallUi.getQuickPhrases()[1],
                new DataInputStream(new ByteArrayInputStream(line, at + 1 + line[at], line.length)).readUTF());
        other.close();

        // A second chat straight after the first is throttled: the menu entry leaves the canvas on
        // screen and roomState at 1.
        phone.menu(1);
        phone.awaitScreen(3);
        assertSame(phone.canvas, phone.current());
        assertEquals(1, ChatHallUi.roomState);
    }

    @Test
    public void h_personalInfoChecksAndSaves() {
        phone.menu(2);
        Form info = phone.form("个人设置");
        Phone.field(info, "昵称").setString("");
        phone.command("保存");
        assertTrue(Phone.shows(phone.form("个人设置"), "用户名不能修改为空"));

        // The form is looked up from the display again before each attempt, since each failed save
        // shows it anew with its error text.
        info = phone.form("个人设置");
        Phone.field(info, "昵称").setString("阿明");
        Phone.field(info, "密码").setString("pw1");
        Phone.field(info, "确认密码").setString("pw2");
        phone.command("保存");
        assertTrue(Phone.shows(phone.form("个人设置"), "修改密码与确认密码不同"));

        info = phone.form("个人设置");
        Phone.field(info, "密码").setString("");
        Phone.field(info, "确认密码").setString("");
        phone.command("保存");
        assertTrue(Phone.shows(phone.form("个人设置"), "密码不能修改为空"));

        info = phone.form("个人设置");
        Phone.field(info, "昵称").setString("阿明");
        // A valid save with matching passwords stores the name in field 0 and the password in
        // field 1, which the later login tests rely on.
        Phone.field(info, "密码").setString("pw34567890");
        Phone.field(info, "确认密码").setString("pw34567890");
        Phone.choose(info, "头像", 3);
        Phone.choose(info, "性别", 1);
        Phone.field(info, "地址").setString("北京");
        phone.command("保存");
        phone.awaitScreen(13);
        phone.key(Phone.FIRE);
        info = phone.form("个人设置");
        assertEquals("阿明", phone.midlet.getUserName());
        assertEquals("阿明", RecordStoreUtil.readString(0));
        assertEquals("pw34567890", RecordStoreUtil.readString(1));
        assertEquals(3, phone.midlet.getHeadId());
        assertEquals("北京", Phone.field(info, "地址").getString());
        phone.command("返回");
        phone.awaitScreen(3);
    }

    @Test
    public void i_leaveTheHallAndLogInAgain() {
        // Entry 5 leaves the hall for screen 0, and FIRE logs in again with the saved name and
        // password.
        phone.menu(5);
        phone.awaitScreen(0);
        phone.key(Phone.FIRE);
        phone.awaitScreen(3);
        assertEquals("阿明", phone.midlet.getUserName());
    }

    @Test
    public void j_wrongPasswordIsRefused() {
        phone.menu(5);
        phone.awaitScreen(0);
        // DOWN and FIRE on screen 0 open the game settings form, whose command leads to the
        // switch-user form.
        phone.key(Phone.DOWN, Phone.FIRE);
        phone.form("游戏设置");
        phone.command("切换用户");
        Form user = phone.form("切换用户");
        Phone.field(user, "密码").setString("wrong");
        // The server refuses the wrong password, and the canvas shows its text in a dialog.
        phone.command("开始游戏");
        phone.awaitScreen(13);
        assertTrue(phone.dialog().contains("密码错误"));
        phone.key(Phone.FIRE);
        phone.awaitScreen(0);
    }

    @Test
    public void k_checkForANewVersion() throws Exception {
        // '0', three DOWNs and FIRE reach the version check on screen 12; with the gateway at
        // 1.2.1, joinRoomName stays null.
        phone.key('0', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(12);
        assertNull(Phone.peek(phone.canvas, "joinRoomName"));
        phone.key(Phone.SOFT2);
        phone.awaitScreen(0);

        gateway.close();
        // A gateway reporting 1.3.0 makes the same check store a name ending in 1.3.0.jad in
        // joinRoomName.
        gateway = new Gateway(8080, "127.0.0.1:4000", "1.3.0");
        phone.key(Phone.FIRE);
        phone.awaitScreen(12);
        assertTrue(String.valueOf(Phone.peek(phone.canvas, "joinRoomName")).endsWith("1.3.0.jad"));
        phone.key(Phone.SOFT2);
        phone.awaitScreen(0);
    }

    @Test
    public void l_anUnansweredRequestEndsInTheWaitTimeout() throws Exception {
        Form user;
        phone.key('0', Phone.DOWN, Phone.FIRE);
        phone.form("游戏设置");
        phone.command("切换用户");
        user = phone.form("切换用户");
        // The password saved earlier logs in again to reach the table list.
        Phone.field(user, "密码").setString("pw34567890");
        phone.command("开始游戏");
        phone.awaitScreen(3);
        // the server hangs: it holds its lock and answers nothing
        Thread hang = new Thread(() -> {
            // The thread keeps the server's monitor until screen 17 appears or 60 seconds pass,
            // then releases it so later requests proceed.
            synchronized (server) {
                Phone.waitFor(60000, "the timeout dialog", () -> phone.screen() == 17);
            }
        });
        hang.start();
        // Opening a table and pressing FIRE again sends a request that gets no answer, and screen
        // 11 shows the wait.
        phone.key(Phone.FIRE);
        phone.awaitScreen(10);
        phone.key(Phone.FIRE);
        phone.awaitScreen(11);
        // the reader thread may report the session's own close just after, and a second dialog
        // replaces this one, so it is looked for without pause in the last seconds of the wait
        Phone.waitFor(60000, "the end of the wait", () -> (Integer) Phone.peek(phone.canvas, "progressTicks") >= 44);
        long end = System.currentTimeMillis() + 15000;
        while (!(phone.screen() == 17 && phone.dialog().contains("超时")))
            assertTrue("no timeout dialog: " + phone.dialog(), System.currentTimeMillis() < end);
        phone.key(Phone.FIRE);
        phone.awaitScreen(0);
    }

    @Test
    public void m_withNoGameServerTheGatewayIsAskedThenTheNetworkIsDown() throws Exception {
        // With the first server closed, login must go through the gateway to learn another
        // address.
        server.close();
        // the gateway names another server: it is reached (and knows no such user)
        GameServer other = new GameServer(4001, 600000, 50);
        gateway.close();
        gateway = new Gateway(8080, "127.0.0.1:4001", "1.2.1");
        phone.key(Phone.FIRE);
        phone.awaitScreen(13);
        assertTrue(phone.dialog().contains("用户名不存在"));
        assertEquals("127.0.0.1:4001", RecordStoreUtil.readString(4));
        phone.key(Phone.FIRE);
        phone.awaitScreen(0);

        // With that server closed too, the next login attempt ends on screen 6 with textId 3
        // within 30 seconds.
        other.close();
        phone.key(Phone.FIRE);
        Phone.waitFor(30000, "the network-down message", () -> phone.screen() == 6);
        assertEquals(3, ((Byte) Phone.peek(phone.canvas, "textId")).intValue());
    }
}
