package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import nox.midlet.JuiceMIDlet;
import org.junit.Test;
import standin.Market;
import standin.StandInServer;

/** Recharge with a card (17300): the stand-in has no payment service, so it is refused and nothing is credited. */
public class MarketRechargeTest {
    @Test(timeout = 180000)
    public void aCardIsRefusedAndListedAsUnpaid() throws Exception {
        StandInServer server = Phone.enterGame("mkpay", "充值");
        Market market = Market.of(server);
        // This pause comes before the balance is taken as the baseline for the two checks below.
        Thread.sleep(500);
        int yuanbao = GameState.yuanbao;

        HeroAttributeTest.menu('1', '2'); // main menu → 充值商城 → 元宝充值 (140)
        ChargeScreen screen = (ChargeScreen) Phone.await(ChargeScreen.class);
        // 11000 is the key code the screen takes to run the selected entry: here the card type,
        // then the 10元 amount.
        screen.onKey(11000); // 移动充值卡充值
        screen.onKey(11000); // 10元: the card form
        // A 17-digit card number and an 18-digit card password.
        Phone.submit(screen, "12345678901234567", "123456789012345678");
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() == JuiceMIDlet.coreThread); // the summary shows
        assertTrue(Phone.window(ChargeScreen.class) == screen);
        MarketUi.press(-6); // LSK: 确定 / 重新输入 / 返回
        MarketUi.press(-6); // LSK on the first entry: 确定
        Phone.await(() -> market.recharges("mkpay").size() == 1);
        assertEquals("SZX 12345678901234567 10", market.recharges("mkpay").get(0));
        Phone.await(() -> Phone.popup() != null && Phone.window(ChargeScreen.class) == null);
        // The refused card credits nothing, so the balance is the same as before.
        assertEquals(yuanbao, GameState.yuanbao);

        // 充值明细查询: the attempt, unpaid
        MarketUi.closePopups();
        HeroAttributeTest.menu('1', '2');
        ChargeScreen again = (ChargeScreen) Phone.await(ChargeScreen.class);
        Field list = ChargeScreen.class.getDeclaredField("itemList");
        list.setAccessible(true);
        ((PagedList) list.get(again)).setSelectedIndex(4);
        again.onKey(11000);
        // The message arrives with the reply, so it is checked for null before contains.
        Phone.await(() -> ChargeCatalog.message != null && ChargeCatalog.message.contains("未支付"));
        assertTrue(ChargeCatalog.message.contains("10元"));
        assertEquals(yuanbao, GameState.yuanbao);
        server.close();
    }
}
