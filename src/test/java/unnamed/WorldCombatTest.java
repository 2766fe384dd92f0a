package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Hero;
import standin.Market;
import standin.StandInServer;

/**
 * Fighting against the stand-in: with the hunt quest taken and 基础攻击 learnt, the wolf is picked,
 * OK walks into range and hits it with the default attack (the list's first skill), then the bar's
 * first slot ('2') hits it until it dies (21 → 10, hp through 94); its death completes the quest
 * (85) and gives experience: level 3, where 回春术 can be learnt; the prompt to walk back takes the
 * player to the elder (13 → 14), whose screen opens on arrival; the wolf comes back later (11). The
 * console's battle report (1250, 1251) shows the kill, the damage and the 灵誉 in the fields
 * labelled so.
 */
public class WorldCombatTest {
    @Test(timeout = 180000)
    public void huntTheWolfAndWalkBack() throws Exception {
        StandInServer server = Phone.enterGame("worldfight", "武者");
        Summon elder = (Summon) WorldObjectsTest.await("村长");
        Summon wolf = (Summon) WorldObjectsTest.await("野狼");
        WorldQuestLogTest.acceptHunt(WorldQuestLogTest.talkTo(elder));

        // Loops rather than closing once, so every stacked notice is gone before the menu keys.
        while (Phone.popup() != null) { // the quest's notice
            UiManager.closeWindow(Phone.popup());
        }
        HeroAttributeTest.menu('3', '2'); // 人物坐骑 → 技能列表; the first skill: 基础攻击
        SkillScreen skills = (SkillScreen) Phone.await(SkillScreen.class);
        Phone.await(() -> SkillManager.allSkills.size() > 0);
        skills.onKey(580); // 学习
        Phone.await(() -> BuffManager.findSlot((byte) 0, 1) != null); // on the bar
        WorldNpcQuestTest.press(10, () -> Phone.window(SkillScreen.class) == null,
                () -> Phone.window(SkillScreen.class) == null); // close the skill list

        WorldObjectsTest.tapOn(wolf);
        Phone.await(() -> GameState.selectedTarget == wolf);
        HeroMenuTest.soft(-5); // OK: the default attack, from wherever the player stands
        Phone.await(() -> wolf.hp < 30);
        // No bound of its own: only the 180-second timeout ends this if the wolf survives.
        while (wolf.hp > 0) { // '2': the first bar slot, again once the skill is ready
            KeyState.setDown(13);
            Thread.sleep(300);
        }
        Phone.await(() -> SpriteManager.getSprite(wolf.objectId) == null); // died and went
        GoodsInfo hunt = TaskManager.getTask(502);
        Phone.await(() -> hunt.quality == -123);
        Phone.await(() -> GameState.instance.rank == 3); // 300 experience: 110 to level 2, 120 to 3
        // 300 − 110 − 120 leaves 70, short of the 130 that level 3 needs.
        assertEquals(70, GameState.instance.exp);
        assertEquals(130, GameState.instance.maxExp);

        // 是否自动寻路回去提交？ yes: the server's path to the elder.
        Phone.await(() -> Phone.popup() != null);
        WorldNpcQuestTest.press(9, () -> Phone.popup() == null, () -> Phone.popup() == null);
        // The distance is approximate, so arrival counts anywhere within 30 of the elder.
        Phone.await(() -> GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY,
                elder.posX, elder.posY) <= 30);
        UiManager.closeWindow(Phone.await(NpcQuestScreen.class)); // arrived: the elder's screen

        Summon back = (Summon) WorldObjectsTest.await("野狼");
        // The respawned wolf is a new object; the old reference still holds the dead one.
        assertNotSame(wolf, back);
        // Back at full hp, 30, which is also the total damage on the report.
        assertEquals(30, back.hp);
        assertTrue(!GameState.isTargetType(back.ownerId));

        // 技能列表: 回春术 (role level 3) is learnt now
        HeroAttributeTest.menu('3', '2');
        SkillScreen list = (SkillScreen) Phone.await(SkillScreen.class);
        // Index 2 is the third entry; learning it must show on the server as skill 3 at level 1.
        HeroAttributeTest.field(list, "selectedIndex", 2);
        list.onKey(580);
        Phone.await(() -> Hero.of(server).state("武者").skillLevel(3) == 1);
        Phone.await(() -> Phone.window(LoadingScreen.class) == null);
        list.hide();

        assertEquals("ok", server.command("battle 武者"));
        Phone.await(BattleReportScreen.class);
        // The first entry must be the player's own side, which type 0 confirms.
        ProfileData me = BattlefieldHandler.battlefieldUnits[0];
        assertEquals(0, me.type); // the own side
        assertEquals(1, me.id); // 击杀
        assertEquals(0, me.mp); // 死亡
        assertEquals(30, me.defense); // 总伤害
        assertEquals(120, me.luck); // 灵誉
        Phone.await(() -> DigitDisplay.valueFirst == 1 && DigitDisplay.valueSecond == 0); // 1251 after 1250
        MarketUi.press(-7); // RSK leaves: 1253
        Phone.await(() -> Market.of(server).leftBattle().contains("武者"));
        server.close();
    }
}
