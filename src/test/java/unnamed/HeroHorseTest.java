package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import nox.midlet.JuiceMIDlet;
import org.junit.Test;
import standin.Hero;
import standin.StandInServer;

/**
 * Horses (兽栏管理): the list, a refused ride, feed, ride, dismount, foster, pick up, release; fodder
 * and foster charms come from the bag. Then on 乌骓's page: a talent locked with a 凝心散 from the
 * mall, the others drawn anew with a 天命丸, a 马鞍 from the bag put on.
 */
public class HeroHorseTest {
    @Test(timeout = 180000)
    public void feedRideFosterAndRelease() throws Exception {
        StandInServer server = Phone.enterGame("herohorse", "骑手");
        Hero.State role = Hero.of(server).state("骑手");
        // Two horses arrive on entry: index 0 is 乌骓 and index 1 is 小白马.
        Phone.await(() -> HorseManager.horses != null && HorseManager.horses.length == 2); // 1026 on entry
        Phone.await(() -> GameItemManager.ownedItems != null); // the bag (600) on entry

        HeroAttributeTest.menu('3', '5'); // Main menu → 人物坐骑 → 兽栏管理
        HorseListScreen screen = (HorseListScreen) Phone.await(HorseListScreen.class);
        ItemData pony = HorseManager.horses[1];
        assertEquals("小白马", pony.title);
        // selectedIndex is static and set directly. It picks the horse that the menu actions below
        // apply to.
        HorseListScreen.selectedIndex = 1;
        HeroAttributeTest.paint(screen);

        // 查看坐骑: the horse's figure (/<icon>.hmb, 73 kind 5 → 74) comes from the stand-in; RSK back
        horseMenu('3');
        Phone.await(() -> HeroAttributeTest.field(screen, "horseRenderer") != null
                && ((AvatarView) HeroAttributeTest.field(screen, "horseRenderer")).animData != null);
        HeroMenuTest.rsk();

        // 坐骑骑乘 on a hungry horse: refused at once
        horseMenu('1');
        Phone.await(() -> "需要喂食才能骑乘".equals(HeroAttributeTest.popupText()));
        UiManager.closeWindow(Phone.popup());

        // 坐骑喂食: 1050 → 1130 (satiety popup), 1060
        horseMenu('2');
        // The horse's rarity field holds its satiety here, and it matches the server's value of
        // 35.
        Phone.await(() -> pony.rarity == 35);
        assertEquals(35, role.satiety(pony.quality));
        // The bag starts with three fodder and one is used.
        Phone.await(() -> GameItemManager.countItems((byte) 0, 1650) == 2); // one fodder of three
        Phone.await(() -> HeroAttributeTest.popupText() != null && HeroAttributeTest.popupText().contains("30"));
        UiManager.closeWindow(Phone.popup());

        // 坐骑骑乘: 1000 → 1005, 307; then 下马步行: 1022 → 1026, 307
        horseMenu('1');
        // quality holds the horse's id, the same value that mountId takes.
        Phone.await(() -> GameState.instance.mountId == pony.quality);
        assertEquals(pony.quality, role.mountId());
        horseMenu('1');
        // Dismounting replaces the array element. After this, horses[] is read afresh and never
        // through pony.
        Phone.await(() -> GameState.instance.mountId == 0 && HorseManager.horses[1] != pony);
        assertEquals(0, role.mountId());

        // 坐骑寄养 for 1 hour on 乌骓: 1070 → 1080; the list screen stays, the canvas comes back
        HorseListScreen.selectedIndex = 0;
        int steed = HorseManager.horses[0].quality;
        horseMenu('5');
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof TextBox);
        ((TextBox) JuiceMIDlet.dsp.getCurrent()).setString("1");
        screen.onConfirm(true);
        // A durability of 1 marks the horse as fostered, and 0 marks it as not fostered.
        Phone.await(() -> HorseManager.horses[0].durability == 1);
        assertTrue(role.fostered(steed));
        Phone.await(() -> GameItemManager.countItems((byte) 0, 1670) == 1); // one charm of two
        // Once the TextBox is done, the display shows the game canvas again.
        assertSame(JuiceMIDlet.coreThread, JuiceMIDlet.dsp.getCurrent());
        assertSame(screen, Phone.window(HorseListScreen.class));
        UiManager.closeWindow(Phone.popup()); // 寄养成功

        // 寄养终止, confirmed: 1083 → 1085
        horseMenu('5');
        // 23 and 21 are the codes the screen expects for ending the foster and for release.
        yes(screen, 23);
        Phone.await(() -> HorseManager.horses[0].durability == 0);
        assertTrue(!role.fostered(steed));
        UiManager.closeWindow(Phone.popup()); // 寄养已终止

        // 坐骑放生 of 小白马, confirmed: 1090 → 1100
        HorseListScreen.selectedIndex = 1;
        horseMenu('6');
        yes(screen, 21);
        // Only 乌骓 is left, now at index 0.
        Phone.await(() -> HorseManager.horses.length == 1);
        assertEquals(1, role.horseCount());
        assertEquals(steed, HorseManager.horses[0].quality);
        Phone.await(() -> "放生成功".equals(HeroAttributeTest.popupText()));
        UiManager.closeWindow(Phone.popup());

        // 查看坐骑 on 乌骓, its first trained talent (cursor 5): 锁定 without 凝心散 → the mall prompt
        HorseListScreen.selectedIndex = 0;
        // Kept so that the lock, reset and saddle checks below read the same object that the
        // replies update.
        ItemData steedData = HorseManager.horses[0];
        horseMenu('3');
        // The cast to byte is needed because Field.set will not narrow an Integer into a byte
        // field.
        HeroAttributeTest.field(screen, "cursor", (byte) 5);
        horseMenu('2');
        MarketUi.confirmPopup(); // 进入商城购买？
        ItemsSteps.buy("坐骑", 2, 1); // 凝心散
        ItemsSteps.buy("坐骑", 3, 1); // 天命丸
        ItemsSteps.buy("坐骑", 4, 0); // 马鞍
        // The bought 马鞍, item 4001, sits in bag 2.
        Phone.await(() -> GameItemManager.countItems((byte) 2, 4001) == 1);
        MarketUi.press(-7);
        horseMenu('2'); // 锁定: 1046 → 1048
        Phone.await(() -> HeroAttributeTest.popupText() != null && HeroAttributeTest.popupText().contains("已锁定"));
        UiManager.closeWindow(Phone.popup());
        assertEquals(1, steedData.statTypes[0]);
        String kept = steedData.gems[0].name, drawn = steedData.gems[1].name;
        horseMenu('3'); // 重置, confirmed: 1042 → 1044, the unlocked talent is another now
        MarketUi.confirmPopup();
        // This waits until the unlocked talent changes. The locked one at index 0 must stay the
        // same.
        Phone.await(() -> !drawn.equals(steedData.gems[1].name));
        assertEquals(kept, steedData.gems[0].name);
        // The 天命丸, item 1698, is used up by the reset.
        assertEquals(0, GameItemManager.countItems((byte) 0, 1698));
        Phone.await(() -> "洗技能成功".equals(HeroAttributeTest.popupText()));
        UiManager.closeWindow(Phone.popup());

        // the first gear slot: 装备, the bag's 马鞍 picked: 1032 → 1036 into its 鞍具 slot, attributes up by 5
        HeroAttributeTest.field(screen, "cursor", (byte) 0);
        horseMenu('1');
        Phone.await(ItemPickerDialog.class);
        Phone.tap(97, 335);
        // statValues[3] becomes nonzero once the saddle is in its slot. Bag 2 no longer holds it.
        Phone.await(() -> steedData.statValues[3] != 0);
        assertEquals(0, GameItemManager.countItems((byte) 2, 4001));
        assertEquals(15, steedData.attributes.get(2));
        server.close();
    }

    /** The confirmation popup's yes: the popup closes and tells its listener. */
    static void yes(ResultListener listener, int code) throws InterruptedException {
        // This waits for the popup first so there is one to close.
        Phone.await(() -> Phone.popup() != null);
        UiManager.closeWindow(Phone.popup());
        listener.onResult(true, code, null);
    }

    /** LSK opens the horse menu, a digit picks its entry. */
    static void horseMenu(char entry) throws InterruptedException {
        // LSK is held until the menu is modal and only then released, so the digit reaches the
        // menu.
        nox.midlet.JuiceMIDlet.coreThread.keyPressed(-6);
        Phone.await(() -> HeroAttributeTest.field(UiManager.class, "modalPage") != null);
        nox.midlet.JuiceMIDlet.coreThread.keyReleased(-6);
        HeroAttributeTest.key(entry);
    }
}
