package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import standin.Hero;
import standin.StandInServer;

/** Attributes (人物属性): the stats on entry, points given and saved, then the reset. */
public class HeroAttributeTest {
    @Test(timeout = 180000)
    public void allocateSaveAndReset() throws Exception {
        StandInServer server = Phone.enterGame("heroattr", "力士");
        Hero.State role = Hero.of(server).state("力士");
        // Five points and strength 10 are the starting values that the reset must restore.
        Phone.await(() -> GameState.instance.attrPoints == 5 && GameState.instance.strength == 10); // 307

        menu('3', '1'); // Main menu → 人物坐骑 → 人物属性
        AttributeScreen screen = (AttributeScreen) Phone.await(AttributeScreen.class);
        String[][] rows = (String[][]) field(screen, "attrRows");
        // The rows fill in after the screen opens, so this waits for the cell first.
        Phone.await(() -> rows[1][1] != null); // 5 → 6
        assertEquals(" 23", rows[1][1]);
        paint(screen);       // 物防 as the stand-in counts: constitution × 2 + level × 3

        // right on strength three times, then 保存
        int[] allocated = (int[]) field(screen, "allocated");
        // three points on strength, one on constitution, through the touch rows
        for (int i = 0; i < 3; i++) {
            // Each touch adds one point, so three touches give allocated[0] == 3.
            screen.handleTouch(150 + 150, 159 + 5);
        }
        assertEquals(3, allocated[0]);
        // Saving gives strength 13, which is 10 + 3, and leaves 2 points, which is 5 - 3.
        screen.onKey(1830);
        Phone.await(() -> role.strength() == 13);
        Phone.await(() -> GameState.instance.strength == 13 && GameState.instance.attrPoints == 2);
        assertEquals(2, role.attrPoints());

        // 洗点, confirmed: the points come back for one 无极乾坤散
        screen.onKey(1840);
        // This is the confirmation's yes for the reset. Strength and points return to 10 and 5.
        screen.onResult(true, 29, null);
        Phone.await(() -> GameState.instance.strength == 10 && GameState.instance.attrPoints == 5);
        Phone.await(() -> ((Integer) field(screen, "freePoints")) == 5);
        assertEquals(5, role.attrPoints());
        server.close();
    }

    /**
     * Paints the screen as the canvas does, into an image, so that a fault in its painting shows:
     * on the display's event thread, where the canvas paints, since TextLayout keeps its state in statics.
     */
    static javax.microedition.lcdui.Image paint(ScreenLifecycle screen) throws InterruptedException {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(640, 360);
        Throwable[] thrown = new Throwable[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs the painting on the display's thread. The latch makes the test wait
        // for it, and the caught Throwable fails the test here.
        nox.midlet.JuiceMIDlet.dsp.callSerially(() -> {
            try {
                ((UiScreen) screen).paintScreen(image.getGraphics());
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                // This counts down in finally so that await returns even when painting throws.
                done.countDown();
            }
        });
        done.await();
        if (thrown[0] != null) {
            throw new AssertionError("painting threw", thrown[0]);
        }
        return image;
    }

    /** A key of the phone pressed and let go ('0'..'9', '#', '*'). */
    static void key(char c) throws InterruptedException {
        nox.midlet.JuiceMIDlet.coreThread.keyPressed(c);
        // The pauses give the core thread time to see the press before the release. Shorter waits
        // may lose keys.
        Thread.sleep(250);
        nox.midlet.JuiceMIDlet.coreThread.keyReleased(c);
        Thread.sleep(100);
    }

    /** Main menu ('1' opens it; a digit picks an entry, '0' the tenth) → entry → sub-entry. */
    static void menu(char entry, char sub) throws InterruptedException {
        key('1');
        // The digit is only sent once the menu is modal. Otherwise the key reaches the scene
        // instead.
        Phone.await(() -> field(UiManager.class, "modalPage") != null);
        key(entry);
        if (sub != 0) {
            key(sub);
        }
    }


    /** The text of the popup on top, or null. */
    static String popupText() {
        MessageBox box = Phone.popup();
        return box == null ? null : (String) field(box, "text");
    }

    static Object field(Object o, String name) {
        try {
            // A Class argument reads a static field from that class, because Field.get ignores its
            // argument for statics. Only declared fields are found, not inherited ones.
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This takes instances only. The value must already have the field's type: a byte field needs
     * a Byte, since Field.set will not narrow an Integer.
     */
    static void field(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
