/*
 * Walks the title menu through the shared Phone with no server: settings saved to record store
 * fields 2, 3 and 5, the switch-user form writing fields 0 and 1 with its warnings, help index and
 * page, and exit. The tests run in name order so that exit, which ends the MIDlet, comes last.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title menu, its forms, help and exit, before any server is reached. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    private final Phone phone = Phone.get();

    /**
     * Every test expects title screen 0 with the cursor on the first entry; the '0' key is pressed
     * first for that.
     */
    @Before
    public void fromTheFirstEntry() {
        phone.awaitScreen(0);
        phone.key('0');
    }

    @Test
    public void a_settingsAreSavedAndReadBack() {
        // the cursor wraps: up from the first entry reaches the last, down twice gives entry 1
        phone.key(Phone.UP, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Form settings = phone.form("游戏设置");
        Phone.choice(settings, "声音").setSelectedIndex(1, true);
        Phone.choice(settings, "自动匹配").setSelectedIndex(1, true);
        phone.command("返回");
        phone.awaitScreen(0);
        assertSame(phone.canvas, phone.current());
        // Choice index 1 is stored as 1 in field 2 for sound and field 3 for auto-match, while
        // field 5 stays 0.
        assertEquals(1, RecordStoreUtil.readInt(2));
        assertEquals(1, RecordStoreUtil.readInt(3));
        assertEquals(0, RecordStoreUtil.readInt(5));

        // The cursor is still on entry 1, so FIRE reopens settings, which must show the saved
        // choices.
        phone.key(Phone.FIRE);
        settings = phone.form("游戏设置");
        assertEquals(1, Phone.choice(settings, "声音").getSelectedIndex());
        assertEquals(1, Phone.choice(settings, "自动匹配").getSelectedIndex());
        phone.command("返回");
        phone.awaitScreen(0);
    }

    @Test
    public void b_switchUserFormChecksNameAndPassword() {
        phone.key(Phone.DOWN, Phone.FIRE);
        phone.form("游戏设置");
        phone.command("切换用户");
        Form user = phone.form("切换用户");
        Phone.field(user, "密码").setString("secret");
        phone.command("保存");
        // A form is shown again with a missing-name warning, yet the password has already gone to
        // field 1.
        user = phone.form("切换用户");
        assertTrue(Phone.shows(user, "请输入用户名"));
        assertEquals("secret", RecordStoreUtil.readString(1));

        Phone.field(user, "登陆名").setString("alice");
        Phone.field(user, "密码").setString("");
        phone.command("保存");
        user = phone.form("切换用户");
        assertTrue(Phone.shows(user, "请输入一个密码"));
        assertEquals("alice", RecordStoreUtil.readString(0));

        // With both emptied, both fields are saved as empty strings and no warning is shown, so 返回
        // is found on the same form.
        Phone.field(user, "登陆名").setString("");
        Phone.field(user, "密码").setString("");
        phone.command("保存");
        assertEquals("", RecordStoreUtil.readString(0));
        assertEquals("", RecordStoreUtil.readString(1));
        phone.command("返回");
        phone.form("游戏设置");
        phone.command("返回");
        phone.awaitScreen(0);
    }

    @Test
    public void c_helpShowsTheIndexAndEachPage() {
        phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(7);
        phone.key(Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(8);
        phone.key(Phone.SOFT2);
        phone.awaitScreen(7);
        phone.key(Phone.SOFT2);
        phone.awaitScreen(0);
    }

    @Test
    public void d_exitEndsTheMidlet() {
        // UP from the first entry wraps to the last, exit; the wait ends once MIDletBridge no
        // longer reports this MIDlet as current.
        phone.key(Phone.UP, Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
