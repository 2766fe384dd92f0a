/*
 * Draws a label as an optional icon followed by text with a one-pixel black drop shadow under the
 * chosen color. measure must be called after label changes, since draw shifts the icon left by the
 * cached half text width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Label {
   public static final int TEXT_ANCHOR = UiScreen.ANCHOR_BOTTOM_CENTER;
   public byte iconType = -1;
   public byte iconIndex = -1;
   public String label = "";
   public int textAnchor;
   public int color = 16777215;
   private int textWidth;

   public final void measure() {
      textWidth = GraphicUtil.stringWidth(label) / 2;
   }

   public final void draw(Graphics g, int x, int y) {
      int iconW = IconRenderer.drawIcon(iconType, g, x - textWidth, y - 4, -1, textAnchor, iconIndex, true);
      g.setColor(0);
      // The shadow is drawn first, one pixel right and down, so the colored text lands on top.
      g.drawString(label, x + iconW + 1, y + 1, textAnchor);
      g.setColor(color);
      g.drawString(label, x + iconW, y, textAnchor);
   }
}
