package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import nox.midlet.JuiceMIDlet;
import org.junit.Test;
import standin.Market;
import standin.StandInServer;

/** 系统服务: feedback (35), password protection (1280 / 1290), traffic settings (1155 / 1156). */
public class MarketAccountTest {
    @Test(timeout = 180000)
    public void feedbackProtectionAndTraffic() throws Exception {
        StandInServer server = Phone.enterGame("mkacct", "账号");
        Market market = Market.of(server);

        HeroAttributeTest.menu('0', '4'); // 系统服务 → 客服服务 (350)
        FeedbackScreen feedback = (FeedbackScreen) Phone.await(FeedbackScreen.class);
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof Form);
        Form form = (Form) JuiceMIDlet.dsp.getCurrent();
        ((TextField) form.get(0)).setString("无法进入副本");
        feedback.commandAction(new Command("发送", Command.OK, 1), form);
        Phone.await(() -> market.feedback().contains("账号: 无法进入副本"));

        protect((byte) 0, "13800138000"); // 密码保护 → 手机信息 (364)
        protect((byte) 1, "110101199003071234"); // 证件信息 (366)
        // Waiting for both entries before comparing keeps the order check from racing the second
        // submission; mode 0 comes first.
        Phone.await(() -> market.protection("mkacct").size() == 2);
        assertEquals(Arrays.asList("13800138000", "110101199003071234"), market.protection("mkacct"));

        MarketUi.closePopups();
        HeroAttributeTest.menu('0', '2'); // 系统服务 → 流量控制 (330)
        OptimizationScreen traffic = (OptimizationScreen) Phone.await(OptimizationScreen.class);
        traffic.onKey(2120); // row 1's menu: 优化：10人 → 1155
        MarketUi.closePopups();
        MarketUi.press(-2); // down: row 2
        MarketUi.press(-6); // LSK: generic avatars on / off
        MarketUi.closePopups();
        MarketUi.press(-7); // RSK saves and closes: 1156
        Phone.await(() -> Phone.window(OptimizationScreen.class) == null);
        Phone.await(() -> market.traffic("账号")[1] == GameState.trafficSetting);
        // Row 1's menu choice gives 10; the second value is whatever the LSK toggle left in
        // GameState.trafficSetting.
        assertArrayEquals(new int[] {10, GameState.trafficSetting}, market.traffic("账号"));
        server.close();
    }

    /** 系统服务 → 密码保护 → 手机信息 (mode 0) / 证件信息 (1): the number typed into the form. */
    static void protect(byte mode, String digits) throws Exception {
        MarketUi.closePopups();
        HeroAttributeTest.menu('0', '8');
        // The submenu key is '1' + mode: mode 0 gives '1', mode 1 gives '2'.
        HeroAttributeTest.key((char) ('1' + mode));
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof InputForm);
        // The form's listener is read from the private Displayable field so the submission reaches
        // the form's own handler.
        Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // a NUMERIC field would refuse the digits: they are no int
        Phone.submit((CommandListener) listener.get(JuiceMIDlet.dsp.getCurrent()), digits);
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() == JuiceMIDlet.coreThread);
    }
}
