package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.StandInServer;

/**
 * Talking to an NPC against the stand-in: a double tap walks to the elder and opens its list
 * (750 → 751, 81 → 82); a quest is accepted (83 → 84, done at once: 85) and handed in with the
 * second of its optional rewards (86 → 87, 96); a talk node sends 760 and the answer shows (430).
 */
public class WorldNpcQuestTest {
    /**
     * Every row of the list is read as a GoodsInfo; a row of any other class fails this cast.
     */
    static GoodsInfo entry(NpcQuestScreen npc, int i) {
        return (GoodsInfo) npc.menuItems.elementAt(i);
    }

    /**
     * The first row with that name wins; -1 when no row has it.
     */
    static int indexOf(NpcQuestScreen npc, String name) {
        for (int i = 0; i < npc.menuItems.size(); i++) {
            if (name.equals(entry(npc, i).name)) {
                return i;
            }
        }
        return -1;
    }

    /** Picks a row of the list (on its first page) as a user does: a tap selects it, a second opens it. */
    static void choose(NpcQuestScreen npc, String name) throws Exception {
        Phone.await(() -> indexOf(npc, name) >= 0);
        Object list = HeroAttributeTest.field(NpcQuestScreen.class, "listView");
        // Rows start 2 below originY and are h + 8 apart; the tap goes to the middle of row i, 10
        // in from the left. With h = 20 and i = 2, y = originY + 2 + 56 + 10 = originY + 68.
        int i = indexOf(npc, name), h = (Integer) HeroAttributeTest.field(list, "itemHeight");
        int x = (Integer) HeroAttributeTest.field(list, "originX") + 10;
        int y = (Integer) HeroAttributeTest.field(list, "originY") + 2 + i * (h + 8) + h / 2;
        // A row that is already selected opens on the first tap, so the selecting tap is skipped
        // for it.
        if ((Integer) HeroAttributeTest.field(list, "selectedIndex") != i) {
            Phone.tap(x, y);
        }
        Phone.tap(x, y);
    }


    /**
     * Presses a key (as the canvas does) until done; a press can be lost when it lands between the
     * frame's latch and a screen's KeyState.clearAll, so it is repeated while nothing happened.
     */
    static void press(int key, java.util.function.BooleanSupplier pressed, java.util.function.BooleanSupplier done)
            throws InterruptedException {
        // `pressed` must turn true as soon as the key has taken effect, or the key is set again on
        // the next poll and can act twice.
        Phone.await(() -> {
            if (!pressed.getAsBoolean()) {
                KeyState.setDown(key);
            }
            return done.getAsBoolean();
        });
    }

    @Test(timeout = 180000)
    public void talkAcceptAndHandInAQuest() throws Exception {
        StandInServer server = Phone.enterGame("worldnpc", "求教者");
        Summon elder = (Summon) WorldObjectsTest.await("村长");
        WorldObjectsTest.tapOn(elder);
        Phone.await(() -> GameState.selectedTarget == elder);
        WorldObjectsTest.tapOn(elder); // the second tap on the target talks: walk up, then the list
        NpcQuestScreen npc = (NpcQuestScreen) Phone.await(NpcQuestScreen.class);
        assertTrue(GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY,
                elder.posX, elder.posY) <= 35);

        // Quests (82), the talk tree (751) and the station service are listed.
        Phone.await(() -> indexOf(npc, "拜见村长") >= 0 && indexOf(npc, "闲聊") >= 0);
        assertEquals(-126, entry(npc, indexOf(npc, "拜见村长")).quality);
        assertTrue(indexOf(npc, "清理野狼") >= 0);
        assertTrue(indexOf(npc, "驿站") >= 0);

        // Accept: the quest is done at once (85) and goes into the quest log.
        choose(npc, "拜见村长");
        assertEquals(30, npc.state);
        GoodsInfo greet = TaskManager.getTask(501);
        // A changed quality or a popup means the press arrived; -123 is the quality this quest has
        // once it is accepted and done.
        press(9, () -> greet.quality != -126 || Phone.popup() != null, // 接受
                () -> greet.quality == -123);
        assertEquals(501, TaskManager.activeTaskIds[0]);
        // Here the press and the goal are the same: being back on the list (state 15).
        press(10, () -> npc.state == 15, () -> npc.state == 15); // back to the list

        // Hand in: a tap on the second optional reward (slot 5), then 完成.
        choose(npc, "拜见村长");
        // The reward cells exist only once both rewards have arrived, so the tap waits for them.
        Phone.await(() -> npc.state == 30 && greet.materialItems.length == 2);
        // The x steps over five cells, each cellWidth plus a gap of 2, and then 5 more, so the tap
        // lands inside the cell at slot 5.
        Phone.tap(0x76 + 30 + 5 * (IconRenderer.cellWidth + 2) + 5, 0xED + 5);
        Phone.await(() -> Integer.valueOf(5).equals(HeroAttributeTest.field(npc, "selectedIndex")));
        press(9, () -> TaskManager.getTask(501) == null || Phone.popup() != null, // 完成
                () -> TaskManager.getTask(501) == null);
        Phone.await(() -> GameState.instance.rank == 5); // the reward, 500 experience: levels 2 to 5 (94 field 154, 307)
        Phone.await(() -> GameItemManager.countItems((byte) 0, 1002) == 2); // and 2 回城符, the one chosen
        assertEquals(1, elder.submitTaskIds.length); // only the hunt is left to hand in here
        assertEquals(502, elder.submitTaskIds[0]);
        Phone.await(() -> npc.state == 15 && indexOf(npc, "拜见村长") < 0);

        // A talk node: 760 → the answer in a text window (430).
        choose(npc, "闲聊");
        NpcTalkScreen talk = (NpcTalkScreen) Phone.await(NpcTalkScreen.class);
        // The key code goes straight to the screen's handler, not through a key press.
        talk.onKey(11000); // 打听野狼
        HelpScreen answer = (HelpScreen) Phone.await(HelpScreen.class);
        assertEquals("村长", answer.helpTitle);
        // Opening the answer closes the quest screen.
        assertNull(Phone.window(NpcQuestScreen.class));
        server.close();
    }
}
