package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Market;
import standin.StandInServer;

/** The auction house, the auctioneer's 拍卖师 entry: search, view an item, bid, buy out, list an item, my lists, a search after them, the level filter. */
public class MarketAuctionTest {
    @Test(timeout = 180000)
    public void searchBidBuyOutAndListAnItem() throws Exception {
        StandInServer server = Phone.enterGame("mkauction", "拍客");
        Market market = Market.of(server);
        // Two listings exist before entry, so the first search lists both.
        server.command("sell 老卖家 铁剑 1 2 10 100 0"); // the console: listings by a role not on line
        server.command("sell 老卖家 皮甲 2 1 8 50 300");
        Phone.await(() -> GameState.instance.gold == 10000); // the money, pushed on entry
        // The listing picker draws on the bag arrays, which opening the bag loads.
        HeroAttributeTest.menu('2', (char) 0); // a look into the bag first: the auction lists from it
        Phone.await(BagScreen.class);
        Phone.await(() -> GameItemManager.ownedItems != null);
        MarketUi.press(-7); // RSK closes it
        Phone.await(() -> Phone.window(BagScreen.class) == null);

        WorldNpcQuestTest.choose(WorldQuestLogTest.talkTo((Summon) WorldObjectsTest.await("拍卖师")), "拍卖师");
        AuctionScreen screen = (AuctionScreen) Phone.await(AuctionScreen.class);
        // Newest first: 皮甲, listed second, is row 0.
        Phone.await(() -> MarketUi.rows(screen) != null && MarketUi.rows(screen).length == 2); // 119 → 120, newest first
        assertEquals("皮甲", MarketUi.rows(screen)[0].itemName);

        // 查看物品 on 铁剑, a listing the stand-in made: 90 → 91, the item's panel
        MarketUi.select(screen, 1);
        screen.onKey(1023);
        Phone.await(() -> "铁剑".equals(MarketUi.shownItem()));
        HeroMenuTest.rsk(); // a key closes it
        Phone.await(() -> Phone.popup() == null);

        // 出价竞拍 on 铁剑: the price box, then 确定
        screen.onKey(1010);
        MarketUi.confirmTextBox("150");
        Phone.await(() -> market.listings().contains("铁剑 老卖家 150 拍客"));
        // 10000 − 150 = 9850. The bid is held until the auction ends.
        Phone.await(() -> GameState.instance.gold == 9850); // the bid is held
        assertEquals(150, MarketUi.rows(screen)[1].currentPrice);
        // 117: the 竞标成功 popup names the one who bid
        Phone.await(() -> String.valueOf(HeroAttributeTest.popupText()).contains("当前竞标者：拍客"));

        // 一口购入 on 皮甲: confirm the cost popup
        MarketUi.select(screen, 0);
        screen.onKey(1030);
        MarketUi.confirmPopup();
        // The buyout cost 300: 9850 → 9550.
        Phone.await(() -> GameState.instance.gold == 9550);
        Phone.await(() -> GameItemManager.ownedItems[6] != null); // into the bag's first free cell
        assertEquals("皮甲", GameItemManager.ownedItems[6].name);
        // The bought-out listing is gone, and only 铁剑 remains.
        assertEquals(1, market.listings().size());

        // 我的竞拍
        screen.onKey(995);
        assertEquals("铁剑", MarketUi.rows(screen)[0].itemName);

        // 发布拍卖: pick the second bag item (金创药 ×5, fee 5 a piece), 2 of them, start 20, buyout 60
        MarketUi.closePopups();
        screen.onKey(990);
        ItemPickerDialog picker = (ItemPickerDialog) Phone.await(ItemPickerDialog.class);
        Phone.await(() -> picker.itemList != null);
        // Index 1 is the stack of five 金创药.
        picker.itemList.selectedIndex = 1;
        Phone.tap(97, 335); // the left button: take the selected item
        // The quantity, the start price and the buyout, in that order.
        Phone.submit(screen, "2", "20", "60");
        MarketUi.confirmPopup(); // 拍卖该物品需要扣除管理费10
        Phone.await(() -> market.listings().contains("金创药 拍客 20 "));
        // The fee is 2 × 5 = 10, so 9550 → 9540.
        Phone.await(() -> GameState.instance.gold == 9540);
        // 5 − 2 = 3 stay in the bag.
        Phone.await(() -> GameItemManager.ownedItems[1].count == 3); // the rest stays in the bag

        // 我的拍卖
        screen.onKey(993);
        Phone.await(() -> MarketUi.rows(screen) != null && MarketUi.rows(screen).length == 1
                && MarketUi.rows(screen)[0].itemName.equals("金创药"));

        // 物品查询 then: a tap on the keyword box (a first one may only focus it), no keyword; two taps
        // on the second row select it and open its menu, with 出价竞拍 and 一口购入 again
        Phone.await(() -> {
            Phone.tap(GraphicUtil.marginX + 40, GraphicUtil.marginY + 30);
            return nox.midlet.JuiceMIDlet.dsp.getCurrent() instanceof ConfirmTextBox;
        });
        // With no keyword the search lists every open listing: 铁剑 and 金创药.
        MarketUi.confirmTextBox("");
        Phone.await(() -> MarketUi.rows(screen) != null && MarketUi.rows(screen).length == 2);
        // The taps are repeated until the menu shows: the first selects the row, the next opens
        // its menu.
        Phone.await(() -> {
            Phone.tap(GraphicUtil.marginX + 20, 182 + GraphicUtil.fontHeight * 3 / 2 + 23);
            return HeroAttributeTest.field(UiManager.class, "modalPage") instanceof Menu2;
        });
        String[] entries = (String[]) HeroAttributeTest.field(HeroAttributeTest.field(UiManager.class, "modalPage"), "itemLabels");
        assertTrue(String.join(" ", entries).contains("出价竞拍 一口购入"));

        // 等级过滤, the menu's eighth entry: its form (levels 0 to 100), then 10 to 100 leaves 铁剑 (level 10)
        HeroAttributeTest.key('8');
        Phone.await(() -> nox.midlet.JuiceMIDlet.dsp.getCurrent() instanceof InputForm);
        // Field 1 is the upper level, which starts at 100.
        assertEquals("100", ((InputForm) nox.midlet.JuiceMIDlet.dsp.getCurrent()).getFieldText(1));
        Phone.submit(screen, "10", "100");
        // Levels 10 to 100 leave out 金创药, so only 铁剑 remains.
        Phone.await(() -> MarketUi.rows(screen) != null && MarketUi.rows(screen).length == 1
                && MarketUi.rows(screen)[0].itemName.equals("铁剑"));
        server.close();
    }
}
