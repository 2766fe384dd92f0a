/*
 * Holds layout settings for a text label, with alignment 0 and line height 12 by default, and
 * draws the label icon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Label2 {

    public byte alignment;
    public String text;
    public byte lineHeight;
    public byte width;
    public byte height;
    public byte marginX;
    public byte marginY;
    byte visible;
    public byte level;

    public Label2() {
        this.alignment = 0;
        this.lineHeight = 12;
    }

    /**
     * Passes width and height as drawIcon's third and fourth arguments, and passes x + y summed
     * into one argument.
     */
    static void drawLabel(Graphics graphics, int x, int y, int width, int height) {
        IconRenderer.drawIcon(GameResources.ICON_LABEL, graphics, width, height, -1, 17, x + y, true);
    }
}
