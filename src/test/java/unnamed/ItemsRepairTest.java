package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import standin.StandInServer;

/** Repair (修理) at the smith, his talk service 790: mend the worn robe, pay for it. */
public class ItemsRepairTest {
    @Test(timeout = 180000)
    public void repairWornEquipment() throws Exception {
        StandInServer server = Phone.enterGame("itrepair", "补衣人");
        Phone.await(() -> GameItemManager.bagItems != null && GameState.instance.gold == 10000);
        // 20 to 50 is 30 points, and at one gold a point the gold goes 10000 → 9970.
        assertEquals(20, GameItemManager.bagItems[3].durability); // the robe is worn down
        WorldNpcQuestTest.choose(WorldQuestLogTest.talkTo((Summon) WorldObjectsTest.await("铁匠")), "修理装备");
        RepairScreen repair = (RepairScreen) Phone.await(RepairScreen.class);
        ItemsSteps.key(repair, 1850); // 身上装备修理
        Phone.await(() -> GameItemManager.bagItems[3].durability == 50); // 103
        Phone.await(() -> GameState.instance.gold == 9970); // one per point
        server.close();
    }
}
