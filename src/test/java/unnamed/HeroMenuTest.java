package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import standin.Hero;
import standin.StandInServer;

/**
 * The main menu and what hangs on it: 扩展信息, 脱离卡死, the quick menu ('#') with its buff list,
 * the renown list, 更换角色 back to the role list and into the game again, and 退出游戏.
 */
public class HeroMenuTest {
    @Test(timeout = 180000)
    public void menuEntriesQuickMenuBuffsRenownSwitchRoleAndQuit() throws Exception {
        StandInServer server = Phone.enterGame("heromenu", "游侠");
        // Rank 1 and one buff, 新手祝福, are the state on entry.
        Phone.await(() -> GameState.instance.rank == 1 && GameState.instance.buffs.size() == 1); // 307, 1184

        // the scene bar's menu box (box 8, placed by the UI model) opens the main menu;
        // 人物坐骑 → 扩展信息: local data; RSK closes it, and then a tap on the ground walks
        tapBarBox(8);
        Phone.await(() -> HeroAttributeTest.field(UiManager.class, "modalPage") != null);
        HeroAttributeTest.key('3');
        HeroAttributeTest.key('4');
        Phone.await(PlayerInfoPage.class);
        assertEquals("巫族", HeroAttributeTest.field(Phone.window(PlayerInfoPage.class), "race"));
        HeroAttributeTest.paint(Phone.window(PlayerInfoPage.class));
        rsk();
        Phone.await(() -> Phone.window(PlayerInfoPage.class) == null);
        // Taps are in screen space. Adding the camera offset lands on world point (300, 300).
        Phone.tap(300 + CameraManager.cameraX, 300 + CameraManager.cameraY);
        Phone.await(() -> GameState.instance.posX == 300 && GameState.instance.posY == 300);

        // 系统服务 → 脱离卡死 on open grass: a hint, no move
        int x = GameState.instance.posX;
        // '0' picks the tenth entry, 系统服务.
        HeroAttributeTest.menu('0', '3');
        Phone.await(() -> hint("你可以向右走"));
        assertEquals(x, GameState.instance.posX);

        // '#' opens the quick menu, RSK closes it, '#' opens it again; its '2 状态' the buff list;
        // LSK asks for the detail (1182 → 1183)
        HeroAttributeTest.key('#');
        Phone.await(MainMenuScreen2.class);
        rsk();
        Phone.await(() -> Phone.window(MainMenuScreen2.class) == null);
        HeroAttributeTest.key('#');
        Phone.await(MainMenuScreen2.class);
        HeroAttributeTest.key('2');
        HeroAttributeTest.paint(Phone.await(BuffListScreen.class));
        lsk();
        Phone.await(() -> "新手祝福：一小时内获得的经验提高10%。".equals(HeroAttributeTest.popupText()));
        assertEquals("新手祝福", ((Buff) GameState.instance.buffs.elementAt(0)).name);
        UiManager.closeWindow(Phone.popup());
        rsk();
        Phone.await(() -> Phone.window(BuffListScreen.class) == null);

        // 人物坐骑 → 声望管理 (391, "UIRenownMgr"): 900 → 901; LSK 查看信息: 902 → 903
        HeroAttributeTest.menu('3', '6');
        Phone.await(() -> HeroAttributeTest.field(RankMenu.class, "rankData") != null);
        // The renown reply brings two rows.
        assertEquals(2, ((int[][]) HeroAttributeTest.field(RankMenu.class, "rankData")).length);
        HeroAttributeTest.paint(Phone.window(RankMenu.class));
        lsk();
        HeroAttributeTest.key('1');
        Phone.await(() -> HeroAttributeTest.popupText() != null && HeroAttributeTest.popupText().contains("术巫"));
        UiManager.closeWindow(Phone.popup());
        rsk();
        Phone.await(() -> Phone.window(RankMenu.class) == null);

        // 系统服务 → 更换角色: 150, the role list (300 → 301), and in again (304 → 305, 307);
        // meanwhile 新手祝福's hour has run out on the server, so 1184 brings no buff
        ((java.util.List<?>) HeroAttributeTest.field(Hero.of(server).state("游侠"), "buffs")).clear();
        HeroAttributeTest.menu('0', '1');
        CharacterSelectScreen roles = (CharacterSelectScreen) Phone.await(CharacterSelectScreen.class);
        Phone.await(() -> ((Vector<?>) HeroAttributeTest.field(roles, "roles")).size() == 1);
        assertTrue(Phone.window(MainScene.class) == null);
        // Re-entering replaces GameState.instance, and the comparison by reference spots the new
        // one.
        GameState before = GameState.instance;
        Phone.await(() -> {
            if (GameState.instance == before) {
                // The tap repeats on each poll until a new state exists, because a tap sent before
                // the list is ready does nothing.
                Phone.tap(97, 335); // 进入
            }
            return GameState.instance != before && GameState.instance.rank == 1
                    && Phone.window(ChangeMapScreen.class) == null && Phone.window(MainScene.class) != null;
        });
        assertEquals("游侠", GameState.instance.name);

        // the empty buff list: up, then LSK closes it (it threw at selection -1)
        HeroAttributeTest.key('#');
        Phone.await(MainMenuScreen2.class);
        HeroAttributeTest.key('2');
        HeroAttributeTest.paint(Phone.await(BuffListScreen.class));
        // With no buffs, the list is empty when the soft keys are pressed.
        assertEquals(0, GameState.instance.buffs.size());
        soft(-1);
        lsk();
        Phone.await(() -> Phone.window(BuffListScreen.class) == null);

        // 系统服务 → 退出游戏: 151 on the way out, the game loop ends
        java.lang.reflect.Field open = StandInServer.class.getDeclaredField("sessions");
        open.setAccessible(true);
        java.util.List<?> sessions = (java.util.List<?>) open.get(server);
        HeroAttributeTest.menu('0', '7');
        Phone.await(() -> sessions.isEmpty() && !MainGameCanvas.running);
        server.close();
    }

    static boolean hint(String text) {
        Vector<?> labels = (Vector<?>) HeroAttributeTest.field(GameState.instance.messageSink, "floatTexts");
        // floatTexts may be null before the first hint.
        for (int i = 0; labels != null && i < labels.size(); i++) {
            if (text.equals(((Label2) labels.elementAt(i)).text)) {
                return true;
            }
        }
        return false;
    }

    /** A tap inside box i of the scene bar, where ActionPanel recorded it from the UI model. */
    static void tapBarBox(int i) {
        int[] at = ((ActionPanel) HeroAttributeTest.field(MainScene.instance, "panel")).slotPositions[i];
        // Boxes 0 to 11 are tapped 20 px inside their recorded point. Boxes above 11 are tapped at
        // the point itself.
        Phone.tap(at[0] + (i > 11 ? 0 : 20), at[1] + (i > 11 ? 0 : 20));
    }

    static void lsk() throws InterruptedException {
        soft(-6);
    }

    static void rsk() throws InterruptedException {
        soft(-7);
    }

    static void soft(int code) throws InterruptedException {
        nox.midlet.JuiceMIDlet.coreThread.keyPressed(code);
        // Same timing as HeroAttributeTest.key: the pause between press and release lets the core
        // thread see the press.
        Thread.sleep(250);
        nox.midlet.JuiceMIDlet.coreThread.keyReleased(code);
        Thread.sleep(100);
    }
}
