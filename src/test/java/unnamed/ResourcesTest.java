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
        Phone.start();
    }

    @Test(timeout = 60000)
    public void packedSheetGivesEveryFrame() {
        SpriteSheet sheet = UiScreen.loadBlz("fm2");
        assertEquals(6, sheet.frameCount);
        assertEquals(100, sheet.getFrame(5).getWidth());
        assertEquals(24, sheet.getFrame(5).getHeight());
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
