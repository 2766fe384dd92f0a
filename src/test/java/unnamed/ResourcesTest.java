package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers of the bundled models and sprite sheets, on the shipped files. */
public class ResourcesTest {
    @BeforeClass
    public static void device() throws Exception {
        // The MIDlet is started, once per run, before any reader is used.
        Phone.start();
    }

    @Test(timeout = 60000)
    public void packedSheetGivesEveryFrame() {
        SpriteSheet sheet = UiScreen.loadBlz("fm2");
        // Frame 5 is the last of six, and it is 100 x 24.
        assertEquals(6, sheet.frameCount);
        assertEquals(100, sheet.getFrame(5).getWidth());
        assertEquals(24, sheet.getFrame(5).getHeight());
    }

    /** What the code takes from the class path alone and uses at once. */
    @Test(timeout = 60000)
    public void figuresAndEffectsUsedAtOnceAreShipped() {
        GameResources.loadDaoGuangModels(); // an attack facing down or up
        // Index 1 must have more than 26 animations.
        assertTrue(GameResources.daoGuangModels[1].animations.length > 26);
        EquipImageLoader body = new EquipImageLoader();
        body.reset();
        body.loadTbImage((byte) 1, (byte) 1); // the bare body, by gender and race
        // Slot 1 holds the body loaded for gender 1 and race 1.
        assertNotNull(body.sprites[1]);
        assertNotNull(GameResources.getQiModel((byte) 1).animations); // the role list's figure
        // the shared figure (形象资源优化) has the portrait a player's avatar draws
        assertNotNull(GameResources.loadModel("/huo.mdl").images[0].getFrame(0));
    }

    @Test(timeout = 60000)
    public void modelFindsItsSheetsOnTheClassPath() {
        AnimModel model = GameResources.loadModel("/fm.mdl");
        assertTrue(model.animations.length >= 4);
        assertTrue(model.images.length > 0);
        for (int i = 0; i < model.images.length; i++) {
            assertNotNull(model.images[i].frames);
        }
    }
}
