/*
 * Draws a single line, a rectangle outline or a filled rectangle in color, offset by the element's
 * own x and y from the given origin; any other shapeType sets the color but draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShapeElement extends ImageSprite {
    public byte shapeType;
    public int color;
    public short width;
    public short height;

    public final void draw(Graphics g, int x, int y, int flip, boolean animate) {
        int drawX = x + this.x;
        y += this.y;
        g.setColor(this.color);
        switch (this.shapeType) {
            case 0 -> g.drawLine(drawX, y, drawX + this.width, y + this.height);
            case 1 -> g.drawRect(drawX, y, this.width, this.height);
            case 2 -> g.fillRect(drawX, y, this.width, this.height);
        }
    }

}
