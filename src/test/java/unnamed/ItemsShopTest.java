package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import nox.midlet.JuiceMIDlet;
import org.junit.Test;
import standin.StandInServer;

/** The merchant's shop (商店, the NPC's shop ids): buy potions with money, sell the sword; '#' goes to his next shop; taps on the scene after it. */
public class ItemsShopTest {
    /**
     * True only once the goods are loaded (state 8) and the first cell names the expected item.
     * That tells the shops apart.
     */
    static boolean shows(ShopScreen2 shop, String first) {
        return (Byte) ItemsSteps.field(shop, "state") == 8
                && ((ItemGrid) ItemsSteps.field(shop, "shopPanel")).items[0].text.startsWith(first);
    }

    @Test(timeout = 180000)
    public void buyAndSell() throws Exception {
        StandInServer server = Phone.enterGame("itshop", "小贩");
        Phone.await(() -> GameItemManager.ownedItems != null && GameState.instance.gold == 10000); // pushed on entry
        WorldNpcQuestTest.choose(WorldQuestLogTest.talkTo((Summon) WorldObjectsTest.await("商人")), "商店");
        ShopScreen2 shop = (ShopScreen2) Phone.await(ShopScreen2.class);
        Phone.await(() -> ((Byte) ItemsSteps.field(shop, "state")) == 8); // 700 → 705, 707 → 709
        ItemGrid goods = (ItemGrid) ItemsSteps.field(shop, "shopPanel");
        assertEquals(3, goods.items.length);

        // 购买 金创药 (10 a piece): the quantity box, 3, 确定
        goods.selectedIndex = 0;
        ItemsSteps.key(shop, 630);
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof ConfirmTextBox);
        ((TextBox) JuiceMIDlet.dsp.getCurrent()).setString("3");
        ItemsSteps.onGameThread(() -> shop.onConfirm(true));
        // 5 + 3 = 8 on the same stack, and 3 × 10 = 30 gold, so 10000 → 9970.
        Phone.await(() -> GameItemManager.ownedItems[1].count == 8); // onto the stack of 5
        Phone.await(() -> GameState.instance.gold == 9970);

        // the bag grid (a tap on it gives it focus); 出售 the sword, sell price 50
        ItemGrid bag = (ItemGrid) ItemsSteps.field(shop, "bagPanel");
        // The selection and mode 1 are set together on the game thread, standing in for the
        // focusing tap, so the sell key sees the bag grid.
        ItemsSteps.onGameThread(() -> {
            bag.selectedIndex = 0;
            ItemsSteps.setField(shop, "mode", (byte) 1);
        });
        ItemsSteps.key(shop, 660);
        Phone.await(() -> GameItemManager.ownedItems[0] == null);
        // 9970 + 50 for the sword = 10020.
        Phone.await(() -> GameState.instance.gold == 10020);

        // '#': the merchant's second shop (铁匠铺, 707 → 709), then his first again
        WorldNpcQuestTest.press(21, () -> (Byte) ItemsSteps.field(shop, "selectedIndex") == 1, () -> shows(shop, "青铜剑"));
        WorldNpcQuestTest.press(21, () -> (Byte) ItemsSteps.field(shop, "selectedIndex") == 0, () -> shows(shop, "金创药"));

        // RSK closes the shop; then a tap on the open ground (300, 300) walks there, and a double tap
        // on the merchant opens him again
        HeroMenuTest.rsk();
        Phone.await(() -> Phone.window(ShopScreen2.class) == null);
        // The camera offset is added so that the walk target checked below is the point (300,
        // 300).
        Phone.tap(300 + CameraManager.cameraX, 300 + CameraManager.cameraY);
        Phone.await(() -> GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY, 300, 300) <= 10);
        // named, not await: the merchant is already in the scene.
        WorldQuestLogTest.talkTo((Summon) WorldObjectsTest.named("商人"));
        server.close();
    }
}
