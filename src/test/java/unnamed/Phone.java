package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.selbevex.kjava.netplatform.hall.MoMoHall;

/** Runs MoMoHall in the headless emulator and works it as a user does: keys and soft commands. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public final MoMoHall midlet;
    public final DoudizhuCanvas canvas;
    public final DisplayAccess display;

    private static Phone phone;

    /** The one running MIDlet of this test JVM. */
    public static synchronized Phone get() {
        if (phone == null) phone = new Phone();
        return phone;
    }

    private Phone() {
        Emulator.boot(MoMoHall.class.getName());
        waitFor("the MIDlet shows its canvas", () -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof DoudizhuCanvas);
        midlet = (MoMoHall) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = (DoudizhuCanvas) display.getCurrent();
    }

    /** Presses and releases each key, held long enough for the canvas loop to see it. */
    public void key(int... codes) {
        for (int code : codes) {
            long pressed = System.currentTimeMillis();
            display.keyPressed(code);
            pause(120);
            // a busy phone's loop may not have read it yet: hold on, short of the 500 ms repeat
            while (screen() != 101 && (Boolean) peek(canvas, "keyPending") && System.currentTimeMillis() - pressed < 400) pause(10);
            display.keyReleased(code);
            pause(80);
        }
    }

    /** Opens the table list's function menu and runs an entry. */
    public void menu(int entry) {
        awaitScreen(3);
        key(SOFT1);
        awaitScreen(4);
        for (int i = 0; i < entry; i++) key(DOWN);
        key(FIRE);
    }

    public int screen() {
        return canvas.getScreenId();
    }

    public void awaitScreen(int id) {
        waitFor("screen " + id + " (now " + screen() + ")", () -> screen() == id);
    }

    public Displayable current() {
        return display.getCurrent();
    }

    public Form form(String title) {
        waitFor("form " + title, () -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    public static TextField field(Form form, String label) {
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) return (TextField) form.get(i);
        throw new AssertionError("no field " + label);
    }

    public static ChoiceGroup choice(Form form, String label) {
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof ChoiceGroup && label.equals(form.get(i).getLabel())) return (ChoiceGroup) form.get(i);
        throw new AssertionError("no choice " + label);
    }

    /** Picks an entry of a popup choice, which tells the form's item listener as the device does. */
    public static void choose(Form form, String label, int index) {
        ChoiceGroup choice = choice(form, label);
        choice.setSelectedIndex(index, true);
        javax.microedition.lcdui.ItemStateListener listener = (javax.microedition.lcdui.ItemStateListener) peek(form, "itemStateListener");
        if (listener != null) listener.itemStateChanged(choice);
    }

    public static boolean shows(Form form, String text) {
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem && ((StringItem) form.get(i)).getText().contains(text)) return true;
        return false;
    }

    /** Chooses the command with this label on the current screen, as its soft key does. */
    public void command(String label) {
        Displayable d = current();
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector commands = (Vector) m.invoke(d);
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                if (c.getLabel().equals(label)) {
                    display.commandAction(c, d);
                    pause(100);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** A private field of the program, read as a user reads it off the screen. */
    public static Object peek(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name the table list shows on a seat (tables numbered from 1), or null. */
    public String seatName(int table, int seat) {
        String[][][] seats = (String[][][]) peek(canvas, "tableSeats");
        return seats == null ? null : seats[table - 1][seat][0];
    }

    /** The lines of the dialog the canvas shows, as one text. */
    public String dialog() {
        return String.join("", (String[]) peek(canvas, "dialogLines"));
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(15000, what, condition);
    }

    public static void waitFor(long millis, String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(30);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
