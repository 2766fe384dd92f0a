package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import standin.Items;
import standin.StandInServer;

/** Gem synthesis (宝石合成): five 一级红宝石 and a 宝石合成符 bought in the mall make one 二级红宝石. */
public class ItemsGemTest {
    @Test(timeout = 180000)
    public void combineFiveGems() throws Exception {
        StandInServer server = Phone.enterGame("itgem", "宝石匠");
        Phone.await(() -> GameItemManager.ownedItems != null);
        // The starting bag holds one 1501, so 4 more make the 5 that the recipe needs.
        Items.of(server).give("宝石匠", 1501, 4); // onto the gem of the starting bag: 5
        HeroAttributeTest.menu('1', '1'); // Main menu → 充值商城 → 元宝商城: 强化锻造 sells the 宝石合成符
        ItemsSteps.buy("强化锻造", 8, 1);
        // Both the gems and the charm must be counted in before synthesis starts, or the recipe
        // would lack inputs.
        Phone.await(() -> GameItemManager.countItems((byte) 0, 1501) == 5 && GameItemManager.countItems((byte) 0, 3220) == 1);
        MarketUi.press(-7);

        HeroAttributeTest.menu('4', '4'); // Main menu → 装备道具 → 宝石合成 (302)
        GemSynthScreen screen = (GemSynthScreen) Phone.await(GemSynthScreen.class);
        Phone.await(() -> ItemsSteps.staticField(GemSynthScreen.class, "recipes") != null); // 1380 → 1390
        PagedList recipes = (PagedList) ItemsSteps.field(screen, "leftList");
        Phone.await(() -> recipes.getSelectedItem() != null);
        assertEquals("红宝石", recipes.getSelectedItem().getCell(0));

        // OK on the recipe shows its levels; the second row (二级), then 宝石合成 and the popup's yes
        KeyState.setDown(4);
        // State 2 means the level list is shown. rightList is read only after that.
        Phone.await(() -> (Byte) ItemsSteps.field(screen, "state") == 2);
        PagedList levels = (PagedList) ItemsSteps.field(screen, "rightList");
        // The index is set on the game thread so that it does not change while the list is being
        // drawn.
        ItemsSteps.onGameThread(() -> ItemsSteps.setField(levels, "selectedIndex", 1));
        ItemsSteps.key(screen, 2160);
        ItemsSteps.onGameThread(() -> screen.onResult(true, -1, null));
        Phone.await(() -> GameItemManager.countItems((byte) 0, 1502) == 1);
        // All five gems and the charm are used up by the one synthesis.
        assertEquals(0, GameItemManager.countItems((byte) 0, 1501));
        assertEquals(0, GameItemManager.countItems((byte) 0, 3220));
        assertNotNull(GameItemManager.findItem((byte) 0, 1502));
        server.close();
    }
}
