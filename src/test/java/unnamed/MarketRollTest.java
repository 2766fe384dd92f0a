package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.Market;
import standin.StandInServer;

/** Loot roll: a drop offered to the role (130) opens the need panel; OK shows the item, need wins it, pass leaves it. */
public class MarketRollTest {
    @Test(timeout = 180000)
    public void needWinsTheDropPassLeavesIt() throws Exception {
        StandInServer server = Phone.enterGame("mkroll", "掷骰");
        Market market = Market.of(server);

        // roll returns the id the console gave, which rollWinner takes later.
        int sword = roll(server, "roll 玄铁剑 1 2 掷骰"); // the console: a drop to roll for
        DemandPanel panel = (DemandPanel) Phone.await(DemandPanel.class);
        // OK shows nothing until the roll display has been built.
        Phone.await(() -> GameItemManager.buildRollDisplay() != null);
        ItemsSteps.key(panel, 10000); // OK: the drop's item (90 → 91) in its panel
        Phone.await(() -> "玄铁剑".equals(MarketUi.shownItem()));
        HeroMenuTest.rsk(); // a key closes it
        Phone.await(() -> Phone.popup() == null);
        // The panel spans x 64 to 576 and y 72 to 288, so (100, 265) lands in its lower-left box.
        Phone.tap(100, 265); // 需求, the lower-left box of the panel (64, 72, 512 x 216)
        Phone.await(() -> market.rollWinner(sword) != null);
        assertEquals("掷骰", market.rollWinner(sword));
        assertTrue(market.received("掷骰").contains("玄铁剑"));
        Phone.await(() -> !UiManager.windows.contains(panel)); // no rolls left: the panel hides
        // With the only roll settled, no roll entries are left.
        assertEquals(0, GameItemManager.rollEntries.size());

        int robe = roll(server, "roll 锦袍 2 1 掷骰");
        Phone.await(() -> Phone.window(DemandPanel.class) != null && GameItemManager.buildRollDisplay() != null);
        // (540, 265) lands in the lower-right box of the same panel.
        Phone.tap(540, 265); // 放弃, the lower-right box
        Phone.await(() -> market.rollWinner(robe) != null);
        // An empty winner means nobody took the drop, and it does not reach the player's items.
        assertEquals("", market.rollWinner(robe));
        assertTrue(!market.received("掷骰").contains("锦袍"));
        server.close();
    }

    /** A console command that opens a roll; its id from the answer "roll ID". */
    static int roll(StandInServer server, String command) {
        // substring(5) drops the five characters of "roll ". Any other answer fails with
        // NumberFormatException.
        return Integer.parseInt(server.command(command).substring(5));
    }
}
