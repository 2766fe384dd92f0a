package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import standin.StandInServer;

/** The equipment screen (管理装备): view a worn piece, wear a sword from the bag, take it off again. */
public class ItemsEquipTest {
    @Test(timeout = 180000)
    public void viewWearAndTakeOff() throws Exception {
        StandInServer server = Phone.enterGame("itequip", "披甲人");
        server.command("give 披甲人 3002 1"); // a 皮帽, as loot
        // The given cap goes to cell 6. Wait for it before opening the screen so that its bag list
        // includes the cap.
        Phone.await(() -> GameItemManager.ownedItems != null && GameItemManager.ownedItems[6] != null);
        HeroAttributeTest.menu('4', '1'); // Main menu → 装备道具 → 管理装备 (280)
        EquipmentScreen screen = (EquipmentScreen) Phone.await(EquipmentScreen.class);
        // A selected item with an id above 0 shows that the list holds real items and not empty
        // cells.
        Phone.await(() -> GameItemManager.bagItems != null && grid(screen) != null
                && grid(screen).getSelectedItem() != null && grid(screen).getSelectedItem().itemId > 0);

        // the chest cell (display 4 = worn slot 3): a first tap selects it, a second opens its menu; 查看
        ItemsSteps.touch(screen, 38, 151);
        ItemsSteps.touch(screen, 38, 151);
        ItemsSteps.key(screen, 430);
        assertEquals("布衣", ItemInfoPanel.instance.item.name);
        assertEquals("(胸甲) ", ItemsSteps.field(ItemInfoPanel.instance, "itemDesc"));

        // back to the bag list; 装配装备 on the cap: under 头盔 (worn slot 1); then on the sword
        grid(screen).selectedIndex = 1;
        // Key 30000 returns the focus to the bag list. Without it, 460 would act on the worn
        // cells.
        ItemsSteps.key(screen, 30000);
        ItemsSteps.key(screen, 460);
        Phone.await(() -> GameItemManager.bagItems[1] != null);
        assertEquals("皮帽", GameItemManager.bagItems[1].name);
        grid(screen).selectedIndex = 0;
        ItemsSteps.key(screen, 30000);
        ItemsSteps.key(screen, 460);
        Phone.await(() -> GameItemManager.bagItems[7] != null);
        assertEquals("青铜剑", GameItemManager.bagItems[7].name);
        // The bag cell is cleared separately from the worn slot, so it gets its own wait.
        Phone.await(() -> GameItemManager.ownedItems[0] == null);
        // the avatar's weapon pack (.pe, 73 kind 7 → 74) comes from the stand-in
        Phone.await(() -> GameState.instance.messageSink.animState.sprites[7] != null);

        // the weapon cell (display 5 = worn slot 7); 卸下
        Phone.await(() -> Phone.window(LoadingScreen.class) == null);
        ItemsSteps.touch(screen, 600, 200); // a tap beside the item panel still open from 查看 closes it
        ItemsSteps.touch(screen, 170, 150); // selects the cell
        // Cursor 5 is the display index of the weapon cell, so 卸下 acts on worn slot 7.
        assertEquals(5, ItemsSteps.field(screen, "cursor"));
        ItemsSteps.key(screen, 470);
        Phone.await(() -> GameItemManager.bagItems[7] == null && GameItemManager.ownedItems[0] != null);
        assertEquals("青铜剑", GameItemManager.ownedItems[0].name);
        server.close();
    }

    /**
     * Reads the private bagList by reflection. If it is renamed, every call throws
     * IllegalStateException.
     */
    static ItemGrid grid(EquipmentScreen screen) {
        try {
            Field f = EquipmentScreen.class.getDeclaredField("bagList");
            f.setAccessible(true);
            return (ItemGrid) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

