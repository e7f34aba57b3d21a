package unnamed;

import org.microemu.app.Headless;

/** Boots MicroEmulator's headless device once per test JVM, with an in-memory record store. */
public class Emulator {
    private static boolean booted;

    public static synchronized void boot(String... midlet) {
        if (booted) return;
        String[] args = new String[4 + midlet.length];
        args[0] = "--rms";
        args[1] = "memory";
        args[2] = "--appclassloader";
        args[3] = "system";
        System.arraycopy(midlet, 0, args, 4, midlet.length);
        Headless.main(args);
        booted = true;
    }
}
