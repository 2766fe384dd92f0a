package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import standin.StandInServer;

/**
 * Changing maps against the stand-in: a tap next to the door walks the player into it, the door
 * asks for the map behind it (310 → 311) and the new map's objects appear; then the guard's
 * teleport station (790 → 791 with price and level; 793 → -930 below the level, or the price
 * paid, 794, 312) takes the player back to the first map.
 */
public class WorldTravelTest {
    @Test(timeout = 180000)
    public void throughTheDoorAndBackByTheStation() throws Exception {
        StandInServer server = Phone.enterGame("worldtravel", "旅人");
        DoorEntity door = (DoorEntity) WorldObjectsTest.await("去落霞坡");
        // The door is only waited on until its model has loaded.
        Phone.await(() -> door.model != null && door.model.animations != null);

        // The bar's round right button (box 15) walks the player right while held; letting go
        // there stops it.
        int x = GameState.instance.posX, y = GameState.instance.posY;
        // The button walks right only while held; the release comes from a point away from it.
        HeroMenuTest.tapBarBox(15);
        Phone.await(() -> GameState.instance.posX > x + 20);
        // The release goes straight to the core thread.
        nox.midlet.JuiceMIDlet.coreThread.pointerReleased(20, 300);
        // A walk to the right only changes x.
        assertEquals(y, GameState.instance.posY);

        // A tap on the ground just below the door: the player walks there and the door opens
        // the map-change screen.
        Phone.tap(door.posX + CameraManager.cameraX, door.posY + CameraManager.cameraY + 10);
        // The guard only exists on the map behind the door, so its appearance marks the change of
        // map.
        Summon guard = (Summon) WorldObjectsTest.await("守卫");
        assertEquals(0x200, GameState.instance.previousMapId);
        assertEquals("落霞坡", GameState.instance.mapName);
        assertEquals(100, GameState.instance.posX);
        assertEquals(240, GameState.instance.posY);
        assertNull(WorldObjectsTest.named("村长"));
        // The map change screen must close before the guard is tapped.
        Phone.await(() -> Phone.window(ChangeMapScreen.class) == null);

        // The guard's 驿站: the list of places, then the first one.
        WorldObjectsTest.tapOn(guard);
        Phone.await(() -> GameState.selectedTarget == guard);
        WorldObjectsTest.tapOn(guard);
        NpcQuestScreen npc = (NpcQuestScreen) Phone.await(NpcQuestScreen.class);
        WorldNpcQuestTest.choose(npc, "驿站");
        TeleportScreen station = (TeleportScreen) Phone.await(TeleportScreen.class);
        java.lang.reflect.Field f = TeleportScreen.class.getDeclaredField("teleports");
        f.setAccessible(true);
        // The same Vector is filled later, so its size is polled.
        java.util.Vector<?> places = (java.util.Vector<?>) f.get(station);
        Phone.await(() -> places.size() == 3);
        assertEquals("新手村广场", ((NamedRef) places.elementAt(0)).name);
        NamedRef top = (NamedRef) places.elementAt(2); // 所需金钱 and 所需等级 in the x and y the list shows
        assertEquals(200, top.x);
        assertEquals(5, top.y);
        Phone.tap(130, 190); // the third row, level 5: 793 → -930
        HeroMenuTest.lsk();
        Phone.await(() -> HeroAttributeTest.popupText() != null && HeroAttributeTest.popupText().contains("修行不足"));
        // The level popup is closed before the next row is tapped.
        UiManager.closeWindow(Phone.popup());
        Phone.tap(130, 115); // the first row, 10 gold: paid, 794, 312
        HeroMenuTest.lsk();
        // The first place's fare of 10 is taken once: 9990 + 10 = 10000.
        Phone.await(() -> GameState.instance.gold == 9990);
        WorldObjectsTest.await("村长");
        Phone.await(() -> Phone.window(ChangeMapScreen.class) == null);
        assertEquals(0x100, GameState.instance.previousMapId);
        assertEquals(400, GameState.instance.posX);
        assertEquals(300, GameState.instance.posY);
        assertNull(WorldObjectsTest.named("守卫"));
        HeroAttributeTest.paint(ChatPanel.getInstance()); // the HUD: the player's own portrait, kept across maps
        server.close();
    }
}
