package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import nox.midlet.JuiceMIDlet;
import org.junit.Test;
import standin.StandInServer;

/** The mall (元宝商城): packages from 1170 / 1171, buy two 回城符 with yuanbao. */
public class ItemsMallTest {
    @Test(timeout = 180000)
    public void buyWithYuanbao() throws Exception {
        StandInServer server = Phone.enterGame("itmall", "阔少");
        // Start from 1000 yuanbao so that 996 later proves exactly 2 × 2 was paid.
        Phone.await(() -> GameItemManager.ownedItems != null && GameState.yuanbao == 1000); // pushed on entry
        HeroAttributeTest.menu('1', '1'); // Main menu → 充值商城 → 元宝商城 (130)
        ShopScreen mall = (ShopScreen) Phone.await(ShopScreen.class);
        Phone.await(() -> ((Byte) ItemsSteps.field(mall, "state")) == 1); // -570 after 1171
        assertEquals("热卖", ((String[]) ItemsSteps.field(mall, "packageNames"))[0]);

        // 购买 the first goods of 热卖 (回城符, 2 yuanbao): quantity 2, then confirm the total
        ItemsSteps.key(mall, 1940);
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof ConfirmTextBox);
        ((TextBox) JuiceMIDlet.dsp.getCurrent()).setString("2");
        // Confirming the box brings up the total popup. Its yes, on the next line, makes the
        // purchase.
        ItemsSteps.onGameThread(() -> mall.onConfirm(true)); // 购入回城符 X 2总计花费4元宝。
        ItemsSteps.onGameThread(() -> mall.onResult(true, -1, null)); // the popup's yes
        Phone.await(() -> GameState.yuanbao == 996);
        // Two 回城符 stack into one cell with count 2.
        Phone.await(() -> GameItemManager.ownedItems[6] != null); // the first free cell
        assertEquals("回城符", GameItemManager.ownedItems[6].name);
        assertEquals(2, GameItemManager.ownedItems[6].count);
        server.close();
    }
}
