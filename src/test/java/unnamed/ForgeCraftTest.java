package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import standin.Items;
import standin.StandInServer;

/**
 * Crafting (锻造装备): a recipe learnt by using its scroll in the bag, its detail, one 精铁护腕 made
 * (a second try lacks the materials), the recipe forgotten.
 */
public class ForgeCraftTest {
    private static final int SCROLL = 5101, ORE = 5201, HIDE = 5202, BRACER = 3101;

    @Test(timeout = 180000)
    public void learnMakeAndForget() throws Exception {
        StandInServer server = Phone.enterGame("forgecraft", "铸匠");
        // This waits for the bag and the starting 10000 gold, so the 300 fee shows as exactly 9700
        // later.
        Phone.await(() -> GameItemManager.ownedItems != null && GameState.instance.gold == 10000);
        Items items = Items.of(server);
        items.give("铸匠", SCROLL, 1); // cell 6, after the starting bag (Items.stock)
        items.give("铸匠", ORE, 2);
        items.give("铸匠", HIDE, 1);
        Phone.await(() -> GameItemManager.countItems((byte) 0, HIDE) == 1);

        // 物品背包: the scroll, 使用物品 (93) teaches the recipe
        HeroAttributeTest.menu('2', (char) 0);
        Phone.await(BagScreen.class);
        // Six -4 presses step the bag cursor from cell 0 to cell 6, where the scroll lands.
        for (int i = 0; i < 6; i++) {
            MarketUi.press(-4);
        }
        HeroMenuTest.lsk();
        HeroAttributeTest.key('2');
        Phone.await(() -> GameItemManager.countItems((byte) 0, SCROLL) == 0);
        HeroMenuTest.rsk();
        Phone.await(() -> Phone.window(BagScreen.class) == null);

        // 装备道具 → 锻造装备: the recipe (820 → 821); 炼制 asks its detail (823 → 824)
        HeroAttributeTest.menu('4', '2');
        CraftScreen screen = (CraftScreen) Phone.await(CraftScreen.class);
        Phone.await(() -> BlockManager.entries.size() == 1);
        PlayerInfo recipe = (PlayerInfo) BlockManager.entries.elementAt(0);
        assertEquals("精铁护腕", recipe.title);
        assertEquals(300, recipe.gold);
        HeroMenuTest.lsk();
        HeroAttributeTest.key('2');
        // skills stays null until the detail reply arrives. The entry is read again after the wait
        // rather than kept from before.
        Phone.await(() -> ((PlayerInfo) BlockManager.entries.elementAt(0)).skills != null);
        recipe = (PlayerInfo) BlockManager.entries.elementAt(0);
        assertEquals(2, recipe.skills.length);
        assertEquals("铁矿石", recipe.skills[0].text);
        assertEquals(2, recipe.skills[0].count);
        assertEquals(BRACER, recipe.items[0].value);
        HeroAttributeTest.paint(screen);

        // the slot view's menu (left button) → 打造: materials and fee taken, the bracer made
        Phone.tap(97, 335);
        HeroAttributeTest.key('2');
        // 9700 is 10000 less the recipe's fee of 300.
        Phone.await(() -> GameItemManager.countItems((byte) 2, BRACER) == 1 && GameState.instance.gold == 9700);
        assertEquals("您成功炼制了【精铁护腕】", HeroAttributeTest.popupText());
        // Both kinds of material are used up: two ore and one hide, so the sum is zero.
        assertEquals(0, GameItemManager.countItems((byte) 0, ORE) + GameItemManager.countItems((byte) 0, HIDE));
        assertEquals(1, GameState.instance.lastEventX); // 锻造等级
        MarketUi.closePopups();

        // again: the materials are gone
        Phone.tap(97, 335);
        HeroAttributeTest.key('2');
        Phone.await(() -> "材料不足".equals(HeroAttributeTest.popupText()));
        // A refused craft takes no fee, so gold stays at 9700.
        assertEquals(9700, GameState.instance.gold);
        MarketUi.closePopups();

        // back to the list (right button), 遗忘
        Phone.tap(540, 335);
        HeroMenuTest.lsk();
        HeroAttributeTest.key('3');
        Phone.await(() -> "您成功遗忘了配方：【精铁护腕】。".equals(HeroAttributeTest.popupText()));
        // Forgetting the only recipe leaves the list empty.
        assertEquals(0, BlockManager.entries.size());
        server.close();
    }
}
