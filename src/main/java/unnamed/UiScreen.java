/*
 * Provides a base for screens: static wrappers over MIDP Graphics, key polling, screen size,
 * display switching and packet queueing. Instances hold a background popup that hide and
 * releaseBackground close, plus default touch handling for two bottom buttons.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nox.midlet.JuiceMIDlet;

public abstract class UiScreen implements ScreenLifecycle {
    public boolean dirty = false;
    public String tag = "ui";
    // Graphics anchors; ANCHOR_LEFT, ANCHOR_RIGHT and ANCHOR_CENTER are at the top.
    public static int ANCHOR_LEFT = 20;
    public static int ANCHOR_RIGHT = 24;
    /**
     * These are sums of MIDP Graphics flags, for example 36 = BOTTOM 32 + LEFT 4 and 33 = BOTTOM
     * 32 + HCENTER 1.
     */
    public static int ANCHOR_BOTTOM_LEFT = 36;
    /**
     * A popup opened for this screen; subclasses may also assign it directly.
     */
    public MessageBox background;
    public static int ANCHOR_BOTTOM_RIGHT = 40;
    public static int ANCHOR_CENTER = 17;
    public static int ANCHOR_BOTTOM_CENTER = 33;

    // The outline is always black (0); the argument before the anchor is not used.
    public static void drawText(Graphics g, String text, int x, int y,
        int color, int unused, int anchor) {
        GraphicUtil.drawOutlinedString(g, text, x, y, color, 0, anchor);
    }

    /**
     * The fifth argument is passed to Graphics as the anchor, not used as a colour.
     */
    public static void drawString(Graphics g, String s, int tx, int ty,
        int colorTop) {
        g.drawString(s, tx, ty, colorTop);
    }

    public static int getWidth2() {
        return MainGameCanvas.screenWidth;
    }

    public static int getHeight2() {
        return MainGameCanvas.screenHeight;
    }

    public static int getLineHeight() {
        return GraphicUtil.fontHeight;
    }

    /**
     * Delegates to KeyState.consumeKey, passing clear through unchanged.
     */
    public static boolean checkInput(int key, boolean clear) {
        return KeyState.consumeKey(key, clear);
    }

    /**
     * Key code 10 is the cancel key, which CraftScreen also uses to go back.
     */
    public static boolean isCancelPressed() {
        return KeyState.consumeKey(10, true);
    }

    /**
     * Closes the popup first, then this screen.
     */
    public void hide() {
        UiManager.closeWindow(background);
        UiManager.closeWindow(this);
    }

    public void onEvent(int eventId, Object data) {
    }

    /**
     * The left area (40,320, 119x40) acts as key id 29000 through onKey. The right area (480,320,
     * 130x40) sets bits 0x300000 in KeyState.pressMask as though keys were pressed. Touches
     * elsewhere return false.
     */
    public boolean handleTouch(int px, int py) {
        if (GraphicUtil.isPointInRect(px, py, 40, 320, 119, 40)) {
            onKey(29000);

            return true;
        }

        if (GraphicUtil.isPointInRect(px, py, 480, 320, 130, 40)) {
            KeyState.pressMask |= 0x300000L;

            return true;
        }

        return false;
    }


    /**
     * Nothing is drawn; the packet is only queued for the network client.
     */
    public static void show(PacketWriter packet) {
        NetworkClient.queuePacket(packet);
    }

    public final void releaseBackground() {
        UiManager.closeWindow(background);
    }

    public final void setBackground(String text) {
        background = UiManager.openSimplePopup(text);
    }

    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void drawImage(Graphics g, Image image, int x, int y,
        int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    // the region is taken from srcX, srcY in the image
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY,
        int width, int height, int transform, int x, int y,
        int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Builds the path "/" + name + ".blz" and returns null if that resource is missing. Exceptions
     * thrown during load or close are ignored, and the sheet is still returned.
     */
    public static SpriteSheet loadBlz(String name) {
        SpriteSheet sheet = new SpriteSheet();
        String path = new StringBuffer().append("/").append(name).append(".blz").toString();
        InputStream inputStream = ResourceLoader.openResourceStream(path);
        if (inputStream == null) {
            System.out.println(new StringBuffer().append("UIEngine.creteBlz() res not found ").append(path).toString());
            return null;
        }
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            sheet.load(dataInputStream);
            dataInputStream.close();
            inputStream.close();
        } catch (Exception ioe) {
        }
        return sheet;
    }

    /**
     * A null argument leaves the current display unchanged.
     */
    public static void showDisplayable(Displayable d) {
        if (d == null) {
            return;
        }
        JuiceMIDlet.dsp.setCurrent(d);
    }

    public static void showCoreScreen() {
        showDisplayable(JuiceMIDlet.coreThread);
    }

    public static void showAlert(String msg) {
        Alert alert = new Alert("", msg, null, AlertType.INFO);
        // The alert closes by itself after 5000 milliseconds.
        alert.setTimeout(5000);
        showDisplayable(alert);
    }
}
