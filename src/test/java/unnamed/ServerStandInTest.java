package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import standin.StandInServer;

/** Title menu → register → role list → create a role → enter the game → standing on the map, against the server stand-in. */
public class ServerStandInTest {
    @Test(timeout = 180000)
    public void registerCreateARoleAndStandOnTheMap() throws Exception {
        StandInServer server = Phone.enterGame("tester", "勇士");
        assertTrue(Phone.window(CharacterSelectScreen.class) == null);
        assertEquals(StandInServer.START_MAP, GameState.instance.previousMapId); // hide() moved mapId here
        assertNotNull(CameraManager.instance.entityManager.layer);
        assertTrue(SpriteManager.sprites.contains(GameState.instance));

        // 更换角色, right onto an empty panel, 进入: role creation; left on the first class turns
        // to the last one (it gave -2 and the paint threw)
        HeroAttributeTest.menu('0', '1');
        CharacterSelectScreen roles = (CharacterSelectScreen) Phone.await(CharacterSelectScreen.class);
        // The role list must be back, with its one role, before the keys move in it.
        Phone.await(() -> ((java.util.Vector<?>) HeroAttributeTest.field(roles, "roles")).size() == 1);
        // -4 moves right onto the empty panel, and the left soft key presses 进入.
        HeroMenuTest.soft(-4);
        HeroMenuTest.lsk();
        CreateRoleScreen create = (CreateRoleScreen) Phone.await(CreateRoleScreen.class);
        // A new role starts on class 0.
        assertEquals((byte) 0, HeroAttributeTest.field(create, "classIndex"));
        // -3 moves left from class 0, which should wrap to the last class.
        HeroMenuTest.soft(-3);
        // The screen is painted before the check, so an index that breaks painting fails here.
        HeroAttributeTest.paint(create);
        assertEquals((byte) 3, HeroAttributeTest.field(create, "classIndex"));
        server.close();
    }
}
