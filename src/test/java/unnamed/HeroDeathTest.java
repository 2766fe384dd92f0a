package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Hero;
import standin.StandInServer;

/**
 * Death and revive: a deadly blow (the console's kill) opens DeathScreen; no 九转还魂丹; revive at the
 * spawn point, at half life, which 医师's 治疗伤势 makes full; then a 九转还魂丹 from the mall, another
 * death and a revive in place with it.
 */
public class HeroDeathTest {
    @Test(timeout = 180000)
    public void dieAndReviveAtTheSpawnPoint() throws Exception {
        StandInServer server = Phone.enterGame("herodeath", "勇士");
        Hero hero = Hero.of(server);
        // maxHp 100 and one buff are the baseline. Reviving at the spawn point adds the second
        // buff.
        Phone.await(() -> GameState.instance.maxHp == 100 && GameState.instance.buffs.size() == 1); // 307, 1184

        server.command("kill 勇士"); // 94 field 10, life 0
        DeathScreen death = (DeathScreen) Phone.await(DeathScreen.class);
        assertTrue(DeathScreen.dead);
        // its popup names 九转还魂丹 in the gold of its quality (/C4...c/); the text is smoothed over
        // the box's grey, which keeps gold's hue: r - g to g - b as 0x30 to 0xcf
        javax.microedition.lcdui.Image shot = HeroAttributeTest.paint(death);
        int[] rgb = new int[640 * 360];
        shot.getRGB(rgb, 0, 640, 0, 0, 640, 360);
        // The product check compares the ratio (r - g) / (g - b) with 0x30 / 0xcf without
        // dividing. The 0x300 slack allows for the smoothing.
        assertTrue(java.util.stream.IntStream.of(rgb).anyMatch(p -> (p >> 8 & 255) - (p & 255) > 0x60
                && Math.abs(((p >> 16 & 255) - (p >> 8 & 255)) * 0xcf - ((p >> 8 & 255) - (p & 255)) * 0x30) < 0x300));

        // 确定 = use a 九转还魂丹: 863 (1) → -350, the "no item" popup; its 确定 shows the first prompt again
        death.onResult(true, 3, null);
        // The background popup may be null until the reply comes, and its text is read by
        // reflection.
        Phone.await(() -> "你没有相应的道具。".equals((death.background == null ? null : HeroAttributeTest.field(death.background, "text"))));
        death.onResult(true, 5, null);
        // 取消 = revive at the spawn point: 863 (0) → 94 (mp, life); the screen closes
        death.onResult(false, 3, null);
        Phone.await(() -> Phone.window(DeathScreen.class) == null);
        // 50 is half of the maximum of 100.
        assertEquals(50, GameState.instance.hp);
        assertEquals(50, hero.state("勇士").hp());
        Phone.await(() -> GameState.instance.buffs.size() == 2); // 复活虚弱
        assertEquals("复活虚弱", ((Buff) GameState.instance.buffs.elementAt(1)).name);
        // 医师 → 治疗伤势: 760 → 94 field 10, Hero's full life
        WorldNpcQuestTest.choose(WorldQuestLogTest.talkTo((Summon) WorldObjectsTest.await("医师")), "治疗伤势");
        Phone.await(() -> GameState.instance.hp == 100);
        assertEquals(100, hero.state("勇士").hp());

        HeroAttributeTest.menu('1', '1'); // Main menu → 充值商城 → 元宝商城: 道具, the third goods
        ItemsSteps.buy("道具", 2, 1);
        // Item 1693 is the bought 九转还魂丹. The second revive uses it up, which brings the count back
        // to 0.
        Phone.await(() -> GameItemManager.countItems((byte) 0, 1693) == 1);
        // -7, the right soft key, closes the mall before the second death.
        MarketUi.press(-7);
        server.command("kill 勇士");
        DeathScreen again = (DeathScreen) Phone.await(DeathScreen.class);
        again.onResult(true, 3, null); // 确定: 863 (1), the item is used, full life
        Phone.await(() -> Phone.window(DeathScreen.class) == null && GameState.instance.hp == 100);
        assertEquals(0, GameItemManager.countItems((byte) 0, 1693));
        server.close();
    }
}
