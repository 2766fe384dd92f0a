package unnamed;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test run in MicroEmulator's headless device, as start.sh does with a window. */
final class Phone {
    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "640", "360",
                    "nox.midlet.JuiceMIDlet"});
        }
        while (!titleMenuShown()) {
            Thread.sleep(200);
        }
    }

    private static boolean titleMenuShown() {
        for (int i = 0; i < UiManager.windows.size(); i++) {
            if (UiManager.windows.elementAt(i) instanceof HomeScreen) {
                return true;
            }
        }
        return false;
    }
}
