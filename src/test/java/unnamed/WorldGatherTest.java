package unnamed;

import org.junit.Test;
import standin.StandInServer;

/**
 * Gathering against the stand-in: a double tap on the herb walks up to it and starts gathering
 * (40, the progress bar runs); when it is done a 金创药 comes into the bag (96).
 */
public class WorldGatherTest {
    @Test(timeout = 180000)
    public void gatherTheHerb() throws Exception {
        StandInServer server = Phone.enterGame("worldgather", "采药人");
        TaskGroup herb = (TaskGroup) WorldObjectsTest.await("草药");
        // The bag must have arrived before the baseline is read; an earlier read of 0 would leave
        // the +1 wait below hanging whenever the bag starts with potions.
        Phone.await(() -> GameItemManager.countItems((byte) 0, 1001) > 0); // the bag has come
        int potions = GameItemManager.countItems((byte) 0, 1001);

        WorldObjectsTest.tapOn(herb);
        // The first tap only selects, so the second must wait for the selection.
        Phone.await(() -> GameState.selectedTarget == herb);
        WorldObjectsTest.tapOn(herb); // again: walk up, then gather
        Phone.await(() -> MainGameCanvas.timerLimit == 2000); // the progress bar
        Phone.await(() -> GameItemManager.countItems((byte) 0, 1001) == potions + 1);
        Phone.await(() -> MainGameCanvas.timerLimit == -1); // the bar has run out
        server.close();
    }
}
