package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import nox.midlet.JuiceMIDlet;
import org.junit.Test;
import standin.Market;
import standin.StandInServer;

/**
 * Change password (162 → 163), then the server drops the player (400, back to the title menu) and
 * the next login takes the new password only.
 */
public class MarketPasswordTest {
    @Test(timeout = 180000)
    public void changePasswordThenLogInAgainWithIt() throws Exception {
        StandInServer server = Phone.enterGame("mkpass", "改密");

        UiManager.openUI("ModifyPwd"); // main menu → 系统服务 → 更改密码 (375)
        ChangePasswordScreen screen = (ChangePasswordScreen) Phone.await(ChangePasswordScreen.class);
        Phone.submit(screen, "wrong", "newpw9", "newpw9");
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof Alert); // 原密码输入错误
        Phone.submit(screen, "pw123", "newpw9", "newpw9");
        Phone.await(() -> Phone.window(ChangePasswordScreen.class) == null); // ok: the screen closes

        Market.of(server).kick("改密");
        Phone.await(() -> Phone.window(HomeScreen.class) != null && GameState.instance == null);

        MarketUi.closePopups(); // 您已掉线，请重新登录！
        // 登录游戏: the first title entry; a first tap selects it, a second runs it
        int y = 165 + 10 + GraphicUtil.fontHeight / 2;
        Phone.await(() -> {
            Phone.tap(470, y);
            return Phone.window(LoginScreen.class) != null;
        });
        LoginScreen servers = (LoginScreen) Phone.window(LoginScreen.class);
        Phone.await(() -> servers.state == 2);
        Phone.tap(97, 335);
        Phone.await(() -> owner(JuiceMIDlet.dsp.getCurrent()) != null);
        Phone.submit(owner(JuiceMIDlet.dsp.getCurrent()), "mkpass", "pw123"); // the old password: refused (密码错误)
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof Alert);
        assertTrue(Phone.window(CharacterSelectScreen.class) == null);
        Phone.await(() -> { // the new one, in the form that comes back
            Displayable now = JuiceMIDlet.dsp.getCurrent();
            LoginScreen owner = owner(now);
            if (owner != null) {
                try {
                    Phone.submit(owner, "mkpass", "newpw9");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            } else if (now == JuiceMIDlet.coreThread && servers.state == 2) {
                Phone.tap(97, 335); // back on the server list: join again for the form
            }
            for (int i = 0; i < 30 && Phone.window(CharacterSelectScreen.class) == null; i++) {
                try {
                    Thread.sleep(100); // the reply
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return Phone.window(CharacterSelectScreen.class) != null;
        });
        server.close();
    }

    /** The login screen whose form is shown, if one is. */
    static LoginScreen owner(Displayable shown) {
        try {
            Field form = LoginScreen.class.getDeclaredField("loginForm");
            form.setAccessible(true);
            for (int i = 0; i < UiManager.windows.size(); i++) {
                Object w = UiManager.windows.elementAt(i);
                if (w instanceof LoginScreen && form.get(w) == shown) {
                    return (LoginScreen) w;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
