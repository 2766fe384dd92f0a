package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import standin.Items;
import standin.StandInServer;

/** Storage (仓库) at the keeper: his talk node asks for 882, which opens it; deposit, sort, take back, expand for 500 元宝. */
public class ItemsStorageTest {
    @Test(timeout = 180000)
    public void depositAndWithdraw() throws Exception {
        StandInServer server = Phone.enterGame("itstore", "库管");
        Phone.await(() -> GameItemManager.ownedItems != null);
        WorldNpcQuestTest.choose(WorldQuestLogTest.talkTo((Summon) WorldObjectsTest.await("仓库管理员")), "仓库");
        ((NpcTalkScreen) Phone.await(NpcTalkScreen.class)).onKey(11000); // 打开仓库: 760 → 882
        StorageScreen store = (StorageScreen) Phone.await(StorageScreen.class);
        Phone.await(() -> ((Byte) ItemsSteps.field(store, "state")) == 20); // 142 → 143

        // 存放物品: the gem (bag cell 2), then the potions (bag cell 1)
        ItemGrid bag = (ItemGrid) ItemsSteps.field(store, "bagGrid");
        // Cell 2 first, so the gem takes storage cell 0 and the potions cell 1.
        for (int cell = 2; cell > 0; cell--) {
            // Copied so that the lambdas capture an effectively final value.
            int c = cell;
            ItemsSteps.onGameThread(() -> bag.selectedIndex = c);
            ItemsSteps.key(store, 1990);
            Phone.await(() -> GameItemManager.ownedItems[c] == null);
        }
        // Wait for the second stored item so that both deposits are done before cell 0 is checked.
        Phone.await(() -> ((Item[]) ItemsSteps.field(store, "items"))[1] != null);
        assertEquals("一级红宝石", ((Item[]) ItemsSteps.field(store, "items"))[0].name);
        // The server's record of the storage must match the client's.
        assertEquals("一级红宝石", Items.of(server).storage("库管").get(0));

        // 物品整理: by type and id, the potions first; the grid shows them there (146 each cell)
        ItemGrid stored = (ItemGrid) ItemsSteps.field(store, "storeGrid");
        ItemsSteps.key(store, 2030);
        // The grid's text is checked, not the items array, because the grid is redrawn separately.
        Phone.await(() -> stored.items[0] != null && "金创药".equals(stored.items[0].text)
                && stored.items[1] != null && "一级红宝石".equals(stored.items[1].text));

        // 提取物品 on the first cell: the potions, back into the first free bag cell
        ItemsSteps.onGameThread(() -> stored.selectedIndex = 0);
        ItemsSteps.key(store, 2050);
        // Both deposits emptied cells 1 and 2, so cell 1 is the first free one.
        Phone.await(() -> GameItemManager.ownedItems[1] != null);
        assertEquals("金创药", GameItemManager.ownedItems[1].name);
        Phone.await(() -> stored.items[0] == null); // redrawn on the event 146 posts
        // The server reports the emptied cell as an empty string.
        assertEquals("", Items.of(server).storage("库管").get(0));

        // 仓库扩充, confirmed: 147 → 148, eight more cells for 500 yuanbao
        ItemsSteps.key(store, 2040);
        MarketUi.confirmPopup(); // 扩充仓库需要元宝500，是否扩充？
        // 24 cells are the 16 from before plus the 8 bought.
        Phone.await(() -> ((Item[]) ItemsSteps.field(store, "items")).length == 24 && GameState.yuanbao == 500);
        server.close();
    }
}
