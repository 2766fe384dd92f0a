package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import standin.StandInServer;

/**
 * The quest log against the stand-in: for a new role its 可接任务 (1143 → 940) lists the elder's
 * two quests, and 自动寻路 on one walks to him (13 → 14), where his list opens; a hunt quest
 * accepted there is listed; its 自动寻路
 * asks the server for a path to the wolf (13 → 14) and the player walks it; 放弃任务 drops it
 * (92), after which the elder offers it again and the stand-in lets it be accepted again; after
 * a role switch the log has it again (95 on entry).
 */
public class WorldQuestLogTest {
    /**
     * The first tap selects the NPC; the second talks to it and opens its list.
     */
    static NpcQuestScreen talkTo(Summon npc) throws InterruptedException {
        WorldObjectsTest.tapOn(npc);
        Phone.await(() -> GameState.selectedTarget == npc);
        WorldObjectsTest.tapOn(npc);
        return (NpcQuestScreen) Phone.await(NpcQuestScreen.class);
    }

    /** In the elder's list: 清理野狼, 接受; then back out of the screen. */
    static void acceptHunt(NpcQuestScreen npc) throws Exception {
        // getTask gives null until the client knows quest 502, and the lambdas below would then
        // fail on a null hunt.
        Phone.await(() -> TaskManager.getTask(502) != null);
        GoodsInfo hunt = TaskManager.getTask(502);
        WorldNpcQuestTest.choose(npc, "清理野狼");
        // -125 is the quality of the hunt once it is accepted and still open, as it also is after
        // re-entry.
        WorldNpcQuestTest.press(9, () -> hunt.quality != -126 || Phone.popup() != null,
                () -> hunt.quality == -125); // 接受
        // The backing out only starts once the popup is gone.
        Phone.await(() -> Phone.popup() == null); // 正在接取 goes with the answer's event (-1090)
        // `pressed` is never true, so 10 is set on every poll until the screen closes. This covers
        // both backs: from the quest, then from the list.
        WorldNpcQuestTest.press(10, () -> false, () -> Phone.window(NpcQuestScreen.class) == null); // 返回, 返回
    }

    @Test(timeout = 180000)
    public void listWalkToTheTargetAndAbandon() throws Exception {
        StandInServer server = Phone.enterGame("worldlog", "猎手");
        Summon elder = (Summon) WorldObjectsTest.await("村长");
        Summon wolf = (Summon) WorldObjectsTest.await("野狼");
        // No quest is active yet, so the log is empty.
        HeroAttributeTest.menu('6', (char) 0); // 任务列表, empty: its menu's 可接任务
        ((TaskListScreen) Phone.await(TaskListScreen.class)).onKey(415);
        PlayerListScreen offered = (PlayerListScreen) Phone.await(PlayerListScreen.class);
        Phone.await(() -> HeroAttributeTest.field(offered, "players") != null);
        ItemSlot2[] rows = (ItemSlot2[]) HeroAttributeTest.field(offered, "players");
        assertEquals("拜见村长", rows[0].label);
        assertEquals("清理野狼", rows[1].label);
        offered.onKey(407); // 自动寻路 on the first
        Phone.await(() -> GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY,
                elder.posX, elder.posY) <= 35);
        acceptHunt((NpcQuestScreen) Phone.await(NpcQuestScreen.class)); // there his list opens

        HeroAttributeTest.menu('6', (char) 0); // Main menu → 任务列表 (70)
        TaskListScreen log = (TaskListScreen) Phone.await(TaskListScreen.class);
        // taskList is private and stays null until the log has arrived; the same Field is reused
        // for later TaskListScreen instances.
        Field list = TaskListScreen.class.getDeclaredField("taskList");
        list.setAccessible(true);
        Phone.await(() -> Phone.get(list, log) != null);
        assertEquals(1, log.tasks.length);
        assertEquals("清理野狼", log.tasks[0].name);

        // Key codes go straight to the screen's handler.
        log.onKey(403);   // 自动寻路: the quest's targets
        log.onKey(24000); // the first: the wolf
        Phone.await(() -> Phone.window(TaskListScreen.class) == null);
        Phone.await(() -> GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY,
                wolf.posX, wolf.posY) <= 30);

        HeroAttributeTest.menu('6', (char) 0);
        TaskListScreen again = (TaskListScreen) Phone.await(TaskListScreen.class);
        Phone.await(() -> Phone.get(list, again) != null);
        again.onKey(400); // 放弃任务 → the confirmation
        Phone.await(() -> Phone.popup() != null);
        // The popup going away shows that the confirmation took the press.
        WorldNpcQuestTest.press(9, () -> Phone.popup() == null, // 确定
                () -> TaskManager.activeTaskIds.length == 0);
        // The abandoned quest is still known, back at -126, so the elder can offer it again.
        assertEquals(-126, TaskManager.getTask(502).quality);
        WorldNpcQuestTest.press(10, () -> false, () -> Phone.window(TaskListScreen.class) == null); // 返回

        // The stand-in took the abandon: the quest can be accepted again.
        acceptHunt(talkTo(elder));
        assertEquals(502, TaskManager.activeTaskIds[0]);

        // 系统服务 → 更换角色 and in again: the open quest comes back with the entry (95).
        HeroAttributeTest.menu('0', '1');
        Phone.await(CharacterSelectScreen.class);
        GameState before = GameState.instance;
        Phone.await(() -> {
            // The 进入 tap is only repeated while the old GameState is still in place. A new
            // instance marks the re-entry.
            if (GameState.instance == before) {
                Phone.tap(97, 335); // 进入
            }
            // The map change screen must also be gone before the main menu is opened.
            return GameState.instance != before && Phone.window(ChangeMapScreen.class) == null;
        });
        HeroAttributeTest.menu('6', (char) 0); // 任务列表
        TaskListScreen back = (TaskListScreen) Phone.await(TaskListScreen.class);
        Phone.await(() -> Phone.get(list, back) != null);
        assertEquals("清理野狼", back.tasks[0].name);
        assertEquals(-125, back.tasks[0].quality);
        server.close();
    }
}
