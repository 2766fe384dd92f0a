// A map decoration from the overlay tile group, drawn in y order among the entities.
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * posX and posY hold the map position. srcX is the tile set (sprite group) index, with
 * bit 7 asking for a horizontal flip, and srcY the animation within that set.
 */
public final class Bubble extends Drawable {
    public short srcX;
    public short srcY;

    public final void draw(Graphics g, int x, int y) {
        // x and y are the screen position of the map origin, and posX and posY are added to place
        // the decoration.
        CameraManager.instance.entityManager.paintSprites(g, srcX, srcY, x + posX, y + posY);
    }
}
