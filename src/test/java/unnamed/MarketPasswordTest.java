package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import nox.midlet.JuiceMIDlet;
import org.junit.Test;
import standin.StandInServer;

/**
 * Change password (162 → 163), then the server drops the player (400, back to the title menu) and
 * the next login takes the new password only.
 */
public class MarketPasswordTest {
    /**
     * The role is named "改密", and the kick command and the player's own login below both use that
     * name.
     */
    @Test(timeout = 180000)
    public void changePasswordThenLogInAgainWithIt() throws Exception {
        StandInServer server = Phone.enterGame("mkpass", "改密");

        HeroAttributeTest.menu('0', '6'); // main menu → 系统服务 → 更改密码 (375)
        ChangePasswordScreen screen = (ChangePasswordScreen) Phone.await(ChangePasswordScreen.class);
        Phone.submit(screen, "wrong", "newpw9", "newpw9");
        // A wrong old password leaves the screen open behind an alert, so the same screen takes
        // the second, correct submission.
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof Alert); // 原密码输入错误
        Phone.submit(screen, "pw123", "newpw9", "newpw9");
        // The screen closes only once the change is accepted, so this wait is the success check.
        Phone.await(() -> Phone.window(ChangePasswordScreen.class) == null); // ok: the screen closes

        server.command("kick 改密");
        // After the kick the client is back at the title menu with no player state, so both
        // conditions must hold before logging in over raw sockets.
        Phone.await(() -> Phone.window(HomeScreen.class) != null && GameState.instance == null);

        // login returns the first byte of reply 202; 8 for the old password and 10 for the new one
        // are the codes this server gives.
        assertEquals(8, login(server, "mkpass", "pw123")); // 密码错误
        assertEquals(10, login(server, "mkpass", "newpw9"));

        // and the player himself: 登录游戏, the first title entry (a first tap selects, a second runs)
        MarketUi.closePopups(); // 您已掉线，请重新登录！
        // The first title entry sits at y = 165 + 10 plus half a font line. Phone.enterGame finds
        // the third entry by adding 2 * (fontHeight + 5).
        int y = 165 + 10 + GraphicUtil.fontHeight / 2;
        // The first tap only selects the entry and a later one runs it, so the tapping repeats
        // until the login screen opens.
        Phone.await(() -> {
            Phone.tap(470, y);
            return Phone.window(LoginScreen.class) != null;
        });
        // Each pass either fills the login form or joins from the server list, then waits up to 30
        // x 100 ms for the role list. The outer await repeats the pass if the list has not come.
        Phone.await(() -> {
            Displayable now = JuiceMIDlet.dsp.getCurrent();
            LoginScreen owner = owner(now);
            if (owner != null) {
                try {
                    Phone.submit(owner, "mkpass", "newpw9");
                } catch (Exception e) {
                    // BooleanSupplier cannot throw checked exceptions, so they are wrapped.
                    throw new IllegalStateException(e);
                }
            } else if (now == JuiceMIDlet.coreThread && ((LoginScreen) Phone.window(LoginScreen.class)).state == 2) {
                Phone.tap(97, 335); // the server list: join for the form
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

    /** Logs in over a socket of its own (170) and returns the result of 202. */
    static int login(StandInServer server, String account, String password) throws Exception {
        // This is a connection of its own, apart from the phone's session, so a wrong password
        // here leaves the phone untouched.
        try (Socket s = new Socket("127.0.0.1", server.port())) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.write(new byte[] {'6', '9'}); // the handshake's first two bytes
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(frame);
            f.writeShort(170);
            f.writeUTF(account);
            f.writeUTF(password);
            // The length counts the type and the body but not itself. For "mkpass" and "pw123"
            // that is 2 + (2 + 6) + (2 + 5) = 17.
            out.writeShort(frame.size());
            frame.writeTo(out);
            out.flush();
            // Other messages are skipped, and only the socket closing or the test timeout ends the
            // loop if 202 never comes.
            while (true) {
                // A server frame's four-byte length counts itself, so body holds the two-byte type
                // followed by the payload.
                byte[] body = new byte[in.readInt() - 4];
                in.readFully(body);
                // The type is big-endian, so 202 is a high byte of 0 and a low byte of 202. The
                // low byte is masked because Java bytes are signed.
                if (body[0] == 0 && (body[1] & 0xFF) == 202) {
                    return body[2];
                }
            }
        }
    }

    /** The login screen whose form is shown, if one is. */
    static LoginScreen owner(Displayable shown) {
        try {
            // loginForm is private. The screen is found by comparing its form with the shown
            // Displayable by identity.
            Field form = LoginScreen.class.getDeclaredField("loginForm");
            form.setAccessible(true);
            for (int i = 0; i < UiManager.windows.size(); i++) {
                Object w = UiManager.windows.elementAt(i);
                if (w instanceof LoginScreen && form.get(w) == shown) {
                    return (LoginScreen) w;
                }
            }
            // null means no login screen's form is shown, whether another form or the canvas is
            // up.
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
