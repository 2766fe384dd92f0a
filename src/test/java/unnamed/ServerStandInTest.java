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
        server.close();
    }
}
