package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Hero;
import standin.StandInServer;

/** Death and revive: life 0 through the stat sync opens DeathScreen; no 九转还魂丹; revive at the spawn point. */
public class HeroDeathTest {
    @Test(timeout = 180000)
    public void dieAndReviveAtTheSpawnPoint() throws Exception {
        StandInServer server = Phone.enterGame("herodeath", "勇士");
        Hero hero = Hero.of(server);
        Phone.await(() -> GameState.instance.widthUnits == 100 && GameState.instance.buffs.size() == 1); // 307, 1184

        hero.kill("勇士"); // 94 field 10, life 0
        DeathScreen death = (DeathScreen) Phone.await(DeathScreen.class);
        assertTrue(DeathScreen.dead);
        HeroAttributeTest.paint(death);

        // 确定 = use a 九转还魂丹: 863 (1) → -350, the "no item" popup; its 确定 shows the first prompt again
        death.onResult(true, 3, null);
        Phone.await(() -> "你没有相应的道具。".equals((death.background == null ? null : HeroAttributeTest.field(death.background, "text"))));
        death.onResult(true, 5, null);
        // 取消 = revive at the spawn point: 863 (0) → 94 (mp, life); the screen closes
        death.onResult(false, 3, null);
        Phone.await(() -> Phone.window(DeathScreen.class) == null);
        assertEquals(50, GameState.instance.layer2);
        assertEquals(50, hero.state("勇士").hp());
        Phone.await(() -> GameState.instance.buffs.size() == 2); // 复活虚弱
        assertEquals("复活虚弱", ((Buff) GameState.instance.buffs.elementAt(1)).name);
        server.close();
    }
}
