/*
 * Starts the headless device up to the title menu, then checks MainGameCanvas.running is set.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test(timeout = 120000)
    public void midletStartsToTheTitleMenu() throws Exception {
        Phone.start();
        assertTrue(MainGameCanvas.running);
    }
}
