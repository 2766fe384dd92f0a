package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless device and waits for the title menu. */
public class StartupTest {
    @Test(timeout = 120000)
    public void midletStartsToTheTitleMenu() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "640", "360",
                "nox.midlet.JuiceMIDlet"});
        while (!titleMenuShown()) {
            Thread.sleep(200);
        }
        assertTrue(MainGameCanvas.running);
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
