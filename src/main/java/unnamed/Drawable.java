/*
 * Base for drawable objects with a layer and a position; subclasses must implement draw, and
 * update does nothing by default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
   public byte layer;
   public short posX;
   public short posY;
   public short modelIndex;
   public static int NONE = -1;

   public void update() {
   }

   public abstract void draw(Graphics g, int x, int y);
}
