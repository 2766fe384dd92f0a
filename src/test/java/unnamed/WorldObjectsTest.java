package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;
import standin.StandInServer;

/**
 * Objects on the map against the stand-in: the map's NPCs, monster, door and gather object appear
 * (11) with their models; a tap on an object makes it the target, and '*' moves the target from
 * one object to the next; the area map shows; another player appears, walks (12), is walked to
 * from 场景导航, is picked by a tap and leaves through a door (18).
 */
public class WorldObjectsTest {
    /**
     * All sprites are scanned and the first GameObjectView with that name is returned, or null.
     * Names the tests look up must be unique on the map.
     */
    static GameObjectView named(String name) {
        for (Enumeration e = SpriteManager.sprites.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof GameObjectView && name.equals(((GameObjectView) o).name)) {
                return (GameObjectView) o;
            }
        }
        return null;
    }

    static GameObjectView await(String name) throws InterruptedException {
        // The name is looked up again after the wait. If the object leaves in between, the result
        // is null.
        Phone.await(() -> named(name) != null);
        return named(name);
    }

    /**
     * Taps the object on the screen once its model has been drawn (so it can be picked). An object
     * near the screen's edge, under the HUD, is first walked towards by tapping the ground.
     */
    static void tapOn(GameObjectView o) throws InterruptedException {
        // At most 10 walks. After that the object is tapped where it stands, even outside the box.
        for (int i = 0; i < 10; i++) {
            int sx = o.posX + CameraManager.cameraX, sy = o.posY + CameraManager.cameraY;
            // Only objects inside the box 120..520 × 110..290 on the screen are tapped directly.
            if (sx >= 120 && sx <= 520 && sy >= 110 && sy <= 290) {
                break;
            }
            // Taps halfway between the object and (320, 180), clamped to the box (y from 130).
            // With sx = 600 and sy = 100 the tap goes to (460, 140).
            Phone.tap(Math.max(120, Math.min(520, (sx + 320) / 2)), Math.max(130, Math.min(290, (sy + 180) / 2)));
            // The camera moves while walking, so sx and sy are only worked out again once the walk
            // has stopped.
            Phone.await(() -> !PathNavigator.isActive());
        }
        Phone.await(() -> {
            // A TaskGroup has its own frame; other objects have theirs through messageSink, which
            // is null until a model is attached.
            Animation frame = o instanceof TaskGroup ? ((TaskGroup) o).currentFrame
                    : o.messageSink == null ? null : o.messageSink.currentFrame;
            return frame != null && frame.alphaMin >= 0;
        });
        // Taps 20 above the object's position rather than at it.
        Phone.tap(o.posX + CameraManager.cameraX, o.posY + CameraManager.cameraY - 20);
    }

    @Test(timeout = 180000)
    public void objectsAppearMoveAndLeave() throws Exception {
        StandInServer server = Phone.enterGame("worldobjects", "观光客");

        Summon elder = (Summon) await("村长");
        assertEquals(300, elder.posX);
        assertEquals(200, elder.posY);
        assertEquals(2, elder.layer);
        assertTrue(GameState.isTargetType(elder.ownerId)); // friendly: talks
        assertTrue(elder.interactive);                     // 驿站
        assertEquals(2001, elder.optionIds[0]);
        assertEquals(2, elder.acceptTaskIds.length);
        Summon wolf = (Summon) await("野狼");
        assertTrue(!GameState.isTargetType(wolf.ownerId)); // hostile: attacked
        assertEquals(30, wolf.hp);
        assertTrue(await("去落霞坡") instanceof DoorEntity);
        assertTrue(await("草药") instanceof TaskGroup);
        // The elder's model comes from the stand-in (73 → 74) and is drawn.
        Phone.await(() -> elder.model != null && elder.model.animations != null);

        // A tap on the elder makes it the target.
        tapOn(elder);
        Phone.await(() -> GameState.selectedTarget == elder);

        // '*' moves the target on, nearest first, once to every object, then round again.
        long objects = SpriteManager.sprites.values().stream()
                .filter(o -> o instanceof GameObjectView && o != GameState.instance).count();
        // The player's own sprite is left out of the count. The elder is counted as already
        // picked.
        java.util.Set<GameObjectView> picked = new java.util.HashSet<>();
        picked.add(elder);
        for (int i = 0; i < objects; i++) {
            GameObjectView before = GameState.selectedTarget;
            HeroAttributeTest.key('*');
            // Waits for the target to change; a press is only counted once it has moved the target
            // off the one before.
            Phone.await(() -> GameState.selectedTarget != before && GameState.selectedTarget != null);
            picked.add(GameState.selectedTarget);
        }
        // With 4 objects: the elder plus 3 presses reach the others, and the 4th press comes back
        // to the elder, so the set holds 4.
        assertEquals(objects, picked.size()); // the last press began the next round

        // Main menu → 场景地图: the area map (73 kind 4 → 74, a PNG at one pixel per 8 × 8) is drawn.
        HeroAttributeTest.menu('7', (char) 0);
        Phone.await(() -> ImageAsset.loaded);
        assertEquals(100, ImageAsset.image.getWidth());
        HeroAttributeTest.paint(ChatPanel.instance);

        // Another player comes into the map, walks and leaves through the door.
        try (Peer peer = new Peer(server.port(), "worldpeer", "路人")) {
            peer.send(16, o -> { // its map is loaded
                o.writeInt(peer.objectId);
                o.writeShort(640);
                o.writeShort(360);
            });
            Phone.await(() -> SpriteManager.getSprite(peer.objectId) != null);
            Player other = (Player) SpriteManager.getSprite(peer.objectId);
            assertEquals("路人", other.name);
            assertEquals(1, other.layer);
            peer.send(27, o -> {
                o.writeShort(450);
                o.writeShort(260);
                o.writeByte(0);
                o.writeInt(0);
                o.writeInt(0);
            });
            // The walk's target is set at once; the position reaches it only after the walk.
            Phone.await(() -> other.targetX == 450 && other.targetY == 260);
            Phone.await(() -> other.posX == 450 && other.posY == 260); // walked there

            // 社交关系 → 场景导航 (320 → 940), LSK, 自动寻路: a path to the player (13 → 14)
            assertTrue(GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY, 450, 260) > 30);
            HeroAttributeTest.menu('5', '2');
            PlayerListScreen nav = (PlayerListScreen) Phone.await(PlayerListScreen.class);
            Phone.await(() -> HeroAttributeTest.field(nav, "players") != null);
            HeroMenuTest.lsk();
            HeroAttributeTest.key('1');
            Phone.await(() -> GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY,
                    other.posX, other.posY) <= 30);
            // arrived: the walk's target is acted on, its menu (invite, view, whisper, guild, friend,
            // block, flowers) opens; RSK in the scene then clears the target
            Phone.await(() -> HeroAttributeTest.field(UiManager.class, "modalPage") instanceof Menu2);
            // The menu is closed before RSK so that RSK reaches the scene and clears the target.
            UiManager.closeWindow((Menu2) HeroAttributeTest.field(UiManager.class, "modalPage"));
            HeroMenuTest.rsk();
            Phone.await(() -> GameState.selectedTarget == null);

            // It is drawn (its model, 73 → 74) and so picked by a tap; a second tap opens its menu.
            tapOn(other);
            Phone.await(() -> GameState.selectedTarget == other);
            tapOn(other);
            Phone.await(() -> HeroAttributeTest.field(UiManager.class, "modalPage") instanceof Menu2);
            UiManager.closeWindow((Menu2) HeroAttributeTest.field(UiManager.class, "modalPage"));
            peer.send(310, o -> o.writeInt(70004));
            assertEquals(0x200, peer.await(311, m -> true).readInt());
            // The peer's sprite goes only after the server has answered its 311.
            Phone.await(() -> SpriteManager.getSprite(peer.objectId) == null);
        }
        // Only the peer left the map; the elder is still there.
        assertNotNull(SpriteManager.getSprite(elder.objectId));
        assertNull(SpriteManager.getSprite(GameState.instance.objectId + 100000));
        server.close();
    }
}
