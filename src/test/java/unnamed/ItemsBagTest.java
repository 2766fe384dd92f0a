package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import standin.StandInServer;

/** The bag (物品背包): its items and worn equipment, an item's detail, use, equip, unequip, move, drop and sort. */
public class ItemsBagTest {
    @Test(timeout = 180000)
    public void useEquipUnequipMoveDropAndSort() throws Exception {
        StandInServer server = Phone.enterGame("itbag", "背包客");
        HeroAttributeTest.menu('2', (char) 0); // Main menu → 物品背包 (20)
        BagScreen bag = (BagScreen) Phone.await(BagScreen.class);
        // The grid and the bag arrays are filled at different times, so both must be there before
        // any cell is indexed.
        Phone.await(() -> grid(bag) != null && GameItemManager.bagItems != null); // 88 → 650, 600
        assertEquals("布衣", GameItemManager.bagItems[3].name); // worn on the chest
        assertEquals("青铜剑", GameItemManager.ownedItems[0].name);
        assertEquals(5, GameItemManager.ownedItems[1].count);

        // 查看物品 on the sword: the detail stays while the panel is open; a key closes it
        grid(bag).selectedIndex = 0;
        ItemsSteps.key(bag, 430);
        // The detail is read once after a fixed pause, so a slower fill fails the assertion
        // instead of waiting for it.
        Thread.sleep(500);
        String detail = (String) ItemsSteps.field(ItemsSteps.field(ItemInfoPanel.instance, "infoPanel"), "text");
        assertTrue(detail, detail.contains("普通的青铜剑。") && detail.contains("武器伤害:  5 ~ 9")
                && detail.contains("耐久度:"));
        HeroMenuTest.rsk();
        Phone.await(() -> !(Boolean) ItemsSteps.field(bag, "popupOpen"));

        // 使用物品 on the potions
        grid(bag).selectedIndex = 1;
        ItemsSteps.key(bag, 440);
        Phone.await(() -> GameItemManager.ownedItems[1].count == 4);

        // 装配装备 on the sword: it goes to the weapon slot (7)
        grid(bag).selectedIndex = 0;
        ItemsSteps.key(bag, 460);
        // Both sides are awaited so the check does not pass on a half-applied equip, with the
        // sword in the slot but still in cell 0.
        Phone.await(() -> GameItemManager.bagItems[7] != null && GameItemManager.ownedItems[0] == null);
        assertEquals("青铜剑", GameItemManager.bagItems[7].name);

        // the weapon cell: a first tap selects it, a second opens its menu; 卸下
        Phone.await(() -> Phone.window(LoadingScreen.class) == null);
        ItemsSteps.touch(bag, 170, 150);
        ItemsSteps.touch(bag, 170, 150);
        ItemsSteps.key(bag, 470);
        Phone.await(() -> GameItemManager.bagItems[7] == null && GameItemManager.ownedItems[0] != null);
        assertEquals("青铜剑", GameItemManager.ownedItems[0].name);

        // 移动物品: the gem from cell 2 to cell 6
        Phone.await(() -> Phone.window(LoadingScreen.class) == null);
        grid(bag).selectedIndex = 2;
        ItemsSteps.key(bag, 493);
        grid(bag).selectedIndex = 6;
        // The second move key uses whatever cell is selected now, so cell 6 must be selected
        // between the two keys.
        ItemsSteps.key(bag, 29000);
        Phone.await(() -> GameItemManager.ownedItems[2] == null && GameItemManager.ownedItems[6] != null);
        assertEquals("一级红宝石", GameItemManager.ownedItems[6].name);

        // 丢弃物品 on the gem: it is rare, so a popup asks first
        ItemsSteps.key(bag, 450);
        // The popup's yes is given by calling onResult on the game thread, as a press on it would.
        ItemsSteps.onGameThread(() -> bag.onResult(true, -1, null)); // the popup's yes
        Phone.await(() -> GameItemManager.ownedItems[6] == null);

        // 背包整理: potions, fodder, foster charms, 无极乾坤散 (type 0, by id) before the sword (type 1)
        ItemsSteps.key(bag, 490);
        // After the sort, the four type 0 stacks take cells 0 to 3, so the sword is in cell 4 and
        // cell 5 is empty because the gem was dropped.
        Phone.await(() -> GameItemManager.ownedItems[0] != null && "金创药".equals(GameItemManager.ownedItems[0].name));
        assertEquals("青铜剑", GameItemManager.ownedItems[4].name);
        assertNull(GameItemManager.ownedItems[5]);
        server.close();
    }

    /**
     * Reads the private itemList, so renaming that field makes every call throw
     * IllegalStateException.
     */
    static ItemGrid grid(BagScreen bag) {
        try {
            Field f = BagScreen.class.getDeclaredField("itemList");
            f.setAccessible(true);
            return (ItemGrid) f.get(bag);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
