package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import nox.midlet.JuiceMIDlet;
import org.junit.Test;
import standin.Market;
import standin.StandInServer;

/**
 * What the server opens on its own, typed on the stand-in's console: a board (870 → cmd → 940), a
 * yes/no prompt (220), a reply form (881), help text (430); and scene navigation (320 → 940).
 */
public class MarketPushesTest {
    @Test(timeout = 180000)
    public void boardsPromptsHelpAndBattlefield() throws Exception {
        StandInServer server = Phone.enterGame("mkpush", "推送");
        Market market = Market.of(server);

        // The console pushes 870, and the client then asks for the level ranking itself.
        server.command("board 推送 " + Market.BOARD_LEVELS); // 870: the client asks for the level ranking
        PlayerListScreen board = (PlayerListScreen) Phone.await(PlayerListScreen.class);
        Field state = PlayerListScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        // The rows are read only once the screen's state reaches 20.
        Phone.await(() -> (Byte) Phone.get(state, board) == 20);
        Field players = PlayerListScreen.class.getDeclaredField("players");
        players.setAccessible(true);
        // The players field is private. Its first row is checked against the new role, whose level
        // is 1.
        ItemSlot2[] rows = (ItemSlot2[]) players.get(board);
        assertEquals("推送", rows[0].label);
        assertEquals(1, rows[0].amount); // level
        // -7 is the right soft key.
        MarketUi.press(-7); // RSK closes
        Phone.await(() -> Phone.window(PlayerListScreen.class) == null);

        HeroAttributeTest.menu('5', '2'); // 社交关系 → 场景导航: command 320
        PlayerListScreen nav = (PlayerListScreen) Phone.await(PlayerListScreen.class);
        Phone.await(() -> (Byte) Phone.get(state, nav) == 20);
        // Both the board and the navigation list are PlayerListScreen, so the dialog caption is
        // what shows which one opened.
        Field dialog = PlayerListScreen.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        assertEquals("场景导航", ((DialogWindow) dialog.get(nav)).caption);
        MarketUi.press(-7);
        Phone.await(() -> Phone.window(PlayerListScreen.class) == null);

        server.command("prompt 推送 是否接受挑战？"); // 220 → the answer goes to the id the prompt carried
        MarketUi.confirmPopup();
        Phone.await(() -> market.answers("推送").contains("yes"));

        server.command("form 推送 GM留言 请输入回复"); // 881 → a form whose text goes to the id given
        // Both must hold: the Form is on the display and its MessageForm window is open.
        Phone.await(() -> JuiceMIDlet.dsp.getCurrent() instanceof Form && Phone.window(MessageForm.class) != null);
        MessageForm reply = (MessageForm) Phone.window(MessageForm.class);
        assertEquals("GM留言", reply.title);
        Form form = (Form) JuiceMIDlet.dsp.getCurrent();
        ((TextField) form.get(0)).setString("谢谢");
        // The form's listener is called directly with an OK command labelled 发送, as if the key had
        // been pressed.
        reply.commandAction(new Command("发送", Command.OK, 1), form);
        Phone.await(() -> market.answers("推送").contains("GM: 谢谢"));

        server.command("help 推送 新手指南 点击地面行走。"); // 430
        HelpScreen help = (HelpScreen) Phone.await(HelpScreen.class);
        assertEquals("新手指南", help.helpTitle);
        // Popups that only inform are closed first, so the soft key reaches the help screen.
        MarketUi.closePopups();
        MarketUi.press(-7);
        Phone.await(() -> Phone.window(HelpScreen.class) == null);
        server.close();
    }
}
