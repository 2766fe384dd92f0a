package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Items;
import standin.StandInServer;

/**
 * Equipment enhancement (装备强化) on the starting sword: a hole (first without a 打孔符, bought in
 * the mall the prompt opens), a gem inlaid and removed, star appraisal (高级 too dear, then 普通),
 * quality appraisal, a second hole and 宝石摘除 on it.
 */
public class ForgeEnhanceTest {
    private static final int GEM = 1501; // 一级红宝石, in the starting bag

    @Test(timeout = 180000)
    public void holesGemsAndAppraisal() throws Exception {
        StandInServer server = Phone.enterGame("forgeenh", "强化师");
        Phone.await(() -> GameItemManager.ownedItems != null && GameState.instance.gold == 10000);
        // The sword is the first owned item. Its detail object is kept, and the awaits below read
        // its fields, so the replies must update this same object.
        int sword = GameItemManager.ownedItems[0].code;
        EquipDetail detail = (EquipDetail) GameItemManager.itemSets.get(new Integer(sword)); // the record's block
        assertEquals(3, detail.holeMax);

        // 装备道具 → 装备强化, the sword from the picker
        HeroAttributeTest.menu('4', '3');
        EquipEnhanceScreen screen = (EquipEnhanceScreen) Phone.await(EquipEnhanceScreen.class);
        Phone.await(ItemPickerDialog.class);
        HeroMenuTest.lsk();
        Phone.await(() -> screen.curEquip != null && Phone.window(ItemPickerDialog.class) == null);

        // 装备打孔 without a 打孔符: the mall prompt; its yes opens the mall, whose 强化锻造 sells one
        choose('2');
        MarketUi.confirmPopup(); // 831: 打孔符X1，金币500，成功率100%
        Phone.await(() -> "打孔符不足，您是否进入商城购买？ ".equals(HeroAttributeTest.popupText()));
        MarketUi.confirmPopup();
        ItemsSteps.buy("强化锻造", 0, 1); // 打孔符 first
        // The 打孔符 is counted under the code GameItemManager.bagCapacity, as in the loop below.
        Phone.await(() -> GameItemManager.countItems((byte) 0, GameItemManager.bagCapacity) == 1);
        assertEquals(998, GameState.yuanbao);
        HeroMenuTest.rsk();
        Phone.await(() -> Phone.window(ShopScreen.class) == null);
        assertEquals(0, detail.holeCount);
        choose('2');
        MarketUi.confirmPopup();
        // 9500 is 10000 less the 500 named in the prompt. The bought 打孔符 is used up by the hole.
        Phone.await(() -> detail.holeCount == 1 && GameState.instance.gold == 9500);
        assertEquals(0, GameItemManager.countItems((byte) 0, GameItemManager.bagCapacity));
        MarketUi.closePopups();

        Items items = Items.of(server);
        items.give("强化师", GameItemManager.warehouseCapacity, 1); // 宝石镶嵌符
        items.give("强化师", GameItemManager.storeCapacity, 1);     // 宝石摘除符
        items.give("强化师", GameItemManager.maxStackSize, 3);      // 星级鉴定符
        items.give("强化师", GameItemManager.maxSlots, 1);          // 资质鉴定符
        Phone.await(() -> GameItemManager.countItems((byte) 0, GameItemManager.maxSlots) == 1);

        // 宝石镶嵌: the gem, after the potion in the picker; 829 asks, 835 puts it in the hole
        choose('3');
        Phone.await(ItemPickerDialog.class);
        // One -4 press moves the picker from the potion to the gem.
        MarketUi.press(-4);
        HeroMenuTest.lsk();
        MarketUi.confirmPopup();
        // 9200 is 9500 less 300 for inlaying.
        Phone.await(() -> detail.gemList.size() == 1 && GameState.instance.gold == 9200);
        assertEquals("一级红宝石  力量+5", String.valueOf(detail.gemList.elementAt(0)));
        assertEquals(0, GameItemManager.countItems((byte) 0, GEM));
        MarketUi.closePopups();

        // 宝石摘除: 841 asks, 843 gives it back
        choose('4');
        MarketUi.confirmPopup();
        // 9000 is 9200 less 200 for removal.
        Phone.await(() -> GameItemManager.countItems((byte) 0, GEM) == 1 && GameState.instance.gold == 9000);
        // Removal leaves null in the hole's place instead of taking the element out.
        assertNull(detail.gemList.elementAt(0));
        MarketUi.closePopups();

        // 星级鉴定 → 高级鉴定 (20000 gold): refused; → 普通鉴定: one to three stars, and their attributes
        choose('5');
        HeroAttributeTest.key('3');
        MarketUi.confirmPopup(); // 852
        Phone.await(() -> "金币不足，无法进行星级鉴定。".equals(HeroAttributeTest.popupText()));
        // The refused appraisal keeps all three 星级鉴定符.
        assertEquals(3, GameItemManager.countItems((byte) 0, GameItemManager.maxStackSize));
        MarketUi.closePopups();
        choose('5');
        HeroAttributeTest.key('1');
        MarketUi.confirmPopup();
        // 8800 is 9000 less 200. The stars are random, so only the range of one to three is
        // checked.
        Phone.await(() -> detail.starLevel > 0 && GameState.instance.gold == 8800);
        assertTrue(detail.starLevel <= 3);
        assertEquals("成功鉴定为" + detail.starLevel + "颗星。", HeroAttributeTest.popupText());
        // Strength rises by 2 per star, for example 3 stars give 6.
        assertEquals(detail.starLevel * 2, GameItemManager.getBonus(screen.curEquip, (short) 2)); // 力量
        MarketUi.closePopups();

        // 资质鉴定 → 手动鉴定: 846 asks, 839 grades two attributes
        choose('6');
        HeroAttributeTest.key('1');
        MarketUi.confirmPopup();
        // 8300 is 8800 less 500.
        Phone.await(() -> detail.gemQualities.length == 2 && GameState.instance.gold == 8300);
        assertEquals("恭喜您！装备资质鉴定结果为\n" + detail.text, HeroAttributeTest.popupText());
        // The grade of 物理攻击 follows the star level.
        assertTrue(detail.text.startsWith("物理攻击: " + detail.starLevel + "级 "));
        MarketUi.closePopups();

        // a second hole (80%: punched until it opens), the cursor right onto it, 宝石摘除: no gem
        // stored that far, a popup (the screen stays usable)
        while (detail.holeCount < 2) {
            items.give("强化师", GameItemManager.bagCapacity, 1); // 打孔符
            Phone.await(() -> GameItemManager.countItems((byte) 0, GameItemManager.bagCapacity) == 1);
            choose('2');
            MarketUi.confirmPopup();
            Phone.await(() -> String.valueOf(HeroAttributeTest.popupText()).contains("打孔")); // 833
            MarketUi.closePopups();
        }
        // One -4 press moves the cursor onto the second hole.
        MarketUi.press(-4);
        choose('4');
        Phone.await(() -> "此处没有宝石，无法摘除。".equals(HeroAttributeTest.popupText()));
        HeroAttributeTest.paint(screen);
        server.close();
    }

    /** The screen's menu (LSK), then an entry by its digit. */
    private static void choose(char entry) throws InterruptedException {
        HeroMenuTest.lsk();
        // This waits for Menu2 to be the modal page before the digit, so the key reaches the menu.
        Phone.await(() -> HeroAttributeTest.field(UiManager.class, "modalPage") instanceof Menu2);
        HeroAttributeTest.key(entry);
    }
}
