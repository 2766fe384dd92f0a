package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import standin.Hero;
import standin.StandInServer;

/**
 * The skill list (技能列表): the list on entry, learning, a refusal, the reset with its item check;
 * then the shortcut bar (设快捷键): a horse put on the bar and used from it with key 3.
 */
public class HeroSkillTest {
    @Test(timeout = 180000)
    public void learnResetAndTheShortcutBar() throws Exception {
        StandInServer server = Phone.enterGame("heroskill", "剑客");
        Hero.State role = Hero.of(server).state("剑客");
        // The list holds five skills, and energy counts skill points, starting at three.
        Phone.await(() -> SkillManager.allSkills.size() == 5 && GameState.instance.energy == 3); // 20, 307

        HeroAttributeTest.menu('3', '2'); // Main menu → 人物坐骑 → 技能列表
        SkillScreen screen = (SkillScreen) Phone.await(SkillScreen.class);

        // 学习 the first main skill: 23 → 24, one point spent, the skill goes on the bar
        HeroAttributeTest.field(screen, "selectedIndex", 0);
        // Learning costs one point, so energy goes from 3 to 2 and the server's points go the same
        // way.
        screen.onKey(580);
        Phone.await(() -> SkillManager.learnedSkills.size() == 1 && Phone.window(LoadingScreen.class) == null);
        assertEquals(1, role.skillLevel(1));
        assertEquals(2, GameState.instance.energy);
        assertEquals(2, role.skillPoints());
        assertEquals(1, ((Skill) SkillManager.learnedSkills.elementAt(0)).level);
        // Kind 0 in bar slot 0 is the newly learned skill.
        assertEquals(0, BuffManager.slots[0].kind);
        HeroAttributeTest.paint(screen);

        // 回春术 needs role level 3: refused with -780, a popup
        HeroAttributeTest.field(screen, "selectedIndex", 2);
        screen.onKey(580);
        Phone.await(() -> "人物等级不足，不能学习".equals(HeroAttributeTest.popupText()));
        assertEquals(0, role.skillLevel(3));
        UiManager.closeWindow(Phone.popup());

        // 洗点 without 清露洗髓散 in the bag: the mall prompt, nothing sent
        Phone.await(() -> GameItemManager.ownedItems != null); // the bag (600) on entry
        screen.onKey(590);
        Phone.await(() -> HeroAttributeTest.popupText() != null && HeroAttributeTest.popupText().contains("清露洗髓散"));
        assertEquals(1, role.skillLevel(1));
        // its yes opens the mall: one 清露洗髓散 (道具, the first goods); then 洗点 again, whose yes
        // sends 25: the item is used, every point comes back, the list arrives anew
        MarketUi.confirmPopup();
        ItemsSteps.buy("道具", 0, 1);
        Phone.await(() -> GameItemManager.countItems((byte) 0, 1700) == 1);
        MarketUi.press(-7); // the mall closes
        screen.onKey(590);
        MarketUi.confirmPopup();
        // Every point comes back, so energy is 3 again and no skill is left learned.
        Phone.await(() -> SkillManager.learnedSkills.size() == 0 && GameState.instance.energy == 3);
        assertEquals(0, role.skillLevel(1));
        assertEquals(0, GameItemManager.countItems((byte) 0, 1700));
        Phone.await(() -> Phone.window(LoadingScreen.class) == null);
        // Closing the skill screen first lets the main menu open the shortcut screen.
        screen.hide();

        // 设快捷键: bar slot 1 gets the horse 乌骓
        HeroAttributeTest.menu('3', '3'); // Main menu → 人物坐骑 → 设快捷键
        ShortcutScreen shortcuts = (ShortcutScreen) Phone.await(ShortcutScreen.class);
        ItemGrid bar = (ItemGrid) HeroAttributeTest.field(shortcuts, "itemGrid");
        bar.selectedIndex = 1;
        // The first 29000 opens the chooser for bar slot 1. The second 29000 below puts the chosen
        // horse there.
        shortcuts.onKey(29000);
        ItemGrid choices = (ItemGrid) HeroAttributeTest.field(shortcuts, "horseGrid");
        for (int i = 0; i < choices.items.length; i++) {
            // kind is a boxed Byte, and 2 marks a horse. Empty cells are skipped.
            if (choices.items[i] != null && ((Byte) choices.items[i].kind).byteValue() == 2) {
                choices.selectedIndex = i; // the first horse
                break;
            }
        }
        shortcuts.onKey(29000);
        // Kind 2 on the bar slot means a horse, and itemId holds its id, the same one mountId
        // takes.
        assertEquals(2, BuffManager.slots[1].kind);
        HeroAttributeTest.paint(shortcuts);
        int horse = HorseManager.horses[0].quality;
        assertEquals(horse, BuffManager.slots[1].itemId);
        shortcuts.hide();
        Phone.await(() -> Phone.window(ShortcutScreen.class) == null);

        // key 3 uses bar slot 1: ride (1000 → 1005, 307)
        HeroAttributeTest.key('3');
        Phone.await(() -> GameState.instance.mountId == horse);
        assertEquals(horse, role.mountId());
        server.close();
    }
}
