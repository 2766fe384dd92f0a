/*
 * Draws a popup menu whose entries are columns of vertical text placed side by side and centered
 * on the view, and tracks which entry is selected. The constructor loads a shared animation model
 * once and calls layout, which sizes the box from font metrics and the item count. selectNext puts
 * the selection on the first enabled entry. paint draws the frame and the entries, and indexAt
 * hit-tests touches against the same column positions that paint uses. The disabled and itemValues
 * arrays are indexed in step with items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
   public int x;
   public int y;
   public int width;
   public int height;
   public byte[] disabled;
   public int selectedIndex;
   private int baseline;
   private String[] items;
   private int[] itemValues;
   private int itemHeight;
   /**
    * Loaded on the first construction and shared by every menu.
    */
   private static AnimModel sharedModel;
   private int rowHeight;
   public boolean compact;
   private Sprite normalBg;
   private Sprite selectedBg;
   private Image frameTile;
   private Image cornerImage;
   private int[] itemY;

   public Menu(int[] itemValues, String[] items, byte[] disabled, boolean compact) {
      if(sharedModel == null) {
         sharedModel = new AnimModel();
         sharedModel.loadResource("/menu.mdl");
      }

      // A null items array is only logged, which leaves the images, sizes and layout unset.
      if((this.items = items) == null) {
         System.out.println("Menu.Menu()  values  null");
      } else {
         this.itemValues = itemValues;
         this.disabled = disabled;
         this.compact = compact;
         SpriteSheet sheet = sharedModel.images[0];
         this.frameTile = sheet.getFrame(12);
         this.cornerImage = sheet.getFrame(19);
         this.layout();
      }
   }

   /**
    * Compact menus use bones 2 and 3, seven font heights per row, and sit 20 pixels above center;
    * other menus use bones 0 and 1 and five font heights. itemHeight serves as each column's
    * width: with cjkCharWidth 12 it is 27, so three items give a width of 27*3 + 30 + 40 = 151,
    * and on a 240-wide view x = (240 - 151) >> 1 = 44.
    */
   public final void layout() {
      if(this.compact) {
         if(sharedModel.bones != null) {
            this.selectedBg = sharedModel.bones[3];
            this.normalBg = sharedModel.bones[2];
         }

         this.baseline = GraphicUtil.cjkCharWidth;
         this.itemHeight = this.baseline + 15;
         this.rowHeight = GraphicUtil.fontHeight * 7 + 5;
         this.width = this.itemHeight * this.items.length + this.items.length * 10 + 40;
         this.height = this.rowHeight + 20;
         this.x = MainGameCanvas.viewWidth - this.width >> 1;
         this.y = (MainGameCanvas.viewHeight - this.height >> 1) - 20;
      } else {
         if(sharedModel.bones != null) {
            this.selectedBg = sharedModel.bones[1];
            this.normalBg = sharedModel.bones[0];
         }

         this.baseline = GraphicUtil.cjkCharWidth;
         this.itemHeight = this.baseline + 15;
         this.rowHeight = GraphicUtil.fontHeight * 5 + 5;
         this.width = this.itemHeight * this.items.length + this.items.length * 10 + 40;
         this.height = this.rowHeight + 20;
         this.x = MainGameCanvas.viewWidth - this.width >> 1;
         this.y = MainGameCanvas.viewHeight - this.height >> 1;
      }
   }

   /**
    * Also pauses the running GameState and records a y for each item, each one rowHeight + 4 below
    * the last, starting 5 below the top.
    */
   public final void selectNext() {
      if(GameState.instance != null) {
         GameState.instance.pause();
      }

      if(this.items != null) {
         int rowY = this.y + 5;
         this.itemY = new int[this.items.length];

         for(int index = 0; index < this.items.length; ++index) {
            this.itemY[index] = rowY;
            rowY += this.rowHeight + 4;
         }
      }

      // Starting at -1 makes the first step land on 0. Without a disabled array, entry 0 is
      // chosen; with one, the loop wraps from past the end back to 0.
      this.selectedIndex = -1;
      if(this.disabled == null) {
         ++this.selectedIndex;
      } else {
         // advance to the first entry that is not disabled
         do {
            ++this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = this.itemValues.length - 1;
            }

            if(this.selectedIndex > this.itemValues.length - 1) {
               this.selectedIndex = 0;
            }
         } while(this.disabled[this.selectedIndex] != 0);

      }
   }

   public final void paint(Graphics g) {
      g.setClip(this.x, this.y, this.width, this.height);
      int tileWidth = this.frameTile.getWidth();
      int tileHeight = this.frameTile.getHeight();

      // Each step draws the frame tile and then its horizontally mirrored copy (transform 2)
      // beside it, so x advances by two tile widths.
      for(int tileX = this.x; tileX < this.x + this.width; tileX += tileWidth << 1) {
         for(int tileY = this.y; tileY < this.y + this.height; tileY += tileHeight) {
            g.drawImage(this.frameTile, tileX, tileY, 20);
            g.drawRegion(this.frameTile, 0, 0, tileWidth, tileHeight, 2, tileX + tileWidth, tileY, 20);
         }
      }

      int cornerWidth = this.cornerImage.getWidth();
      int cornerHeight = this.cornerImage.getHeight();
      g.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
      // Two transformed copies of the corner image go on each of the four corners. They are drawn
      // partly outside the box, which is why the clip was first widened to the whole view.
      g.drawImage(this.cornerImage, this.x + this.width - 19, this.y - 7, 20);
      g.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, 7, this.x + this.width - 16, this.y - 5, 20);
      g.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, 2, this.x - 5, this.y - 7, 20);
      g.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, 6, this.x - 7, this.y - 5, 20);
      g.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, 3, this.x - 5, this.y + this.height - 16, 20);
      g.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, 4, this.x - 7, this.y + this.height - 19, 20);
      g.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, 1, this.x + this.width - 19, this.y + this.height - 16, 20);
      g.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, 5, this.x + this.width - 16, this.y + this.height - 19, 20);
      g.setColor(3, 198, 255);
      // Solid bars run along the four edges between the corner pieces.
      g.fillRect(this.x + 16, this.y - 5, this.width - 32, 5);
      g.fillRect(this.x - 5, this.y + 18, 5, this.height - 35);
      g.fillRect(this.x + this.width, this.y + 18, 5, this.height - 35);
      g.fillRect(this.x + 16, this.y + this.height, this.width - 35, 5);
      int itemX = this.x + 29;
      g.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);

      for(int index = 0; index < this.items.length; ++index) {
         int color = 16554754;
         if(this.compact) {
            if(index == this.selectedIndex) {
               this.selectedBg.paint(g, itemX - 4, this.y + 55, 20, false);
               color = 16777215;
            } else {
               this.normalBg.paint(g, itemX - 4, this.y + 55, 20, false);
            }
         } else if(index == this.selectedIndex) {
            this.selectedBg.paint(g, itemX - 4, this.y + 15, 20, false);
            color = 16777215;
         } else {
            this.normalBg.paint(g, itemX - 4, this.y + 15, 20, false);
         }

         // Only a value of exactly 1 gets the disabled color, overriding the selected color, while
         // selectNext skips any nonzero value.
         if(this.disabled != null && this.disabled[index] == 1) {
            color = 8947848;
         }

         g.setColor(color);
         g.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
         String text = this.items[index];
         int charY = this.y;

         // labels are written vertically, one character per line
         for(int pos = 0; pos < text.length(); ++pos) {
            charY += GraphicUtil.fontHeight;
            g.drawSubstring(text, pos, 1, itemX, charY, 20);
         }

         // Columns are itemHeight + 10 apart, matching the spacing that indexAt tests.
         itemX += this.itemHeight + 10;
      }

   }

   /**
    * Tapping an enabled column that is not selected moves the selection there and returns -1;
    * tapping the column that is already selected returns its index, so choosing an entry takes two
    * taps. The hit box is itemHeight + 10 wide and rowHeight - 30 tall, and starts 28 below the
    * top.
    */
   public final int indexAt(int px, int py) {
      int itemX = this.x + 29;

      for(int index = 0; index < this.items.length; ++index) {
         if(GraphicUtil.isPointInRect(px, py, itemX - 4, this.y + 28, this.itemHeight + 10, this.rowHeight - 30) && (this.disabled == null || this.disabled[index] != 1)) {
            if(index == this.selectedIndex) {
               return index;
            }

            this.selectedIndex = index;
         }

         itemX += this.itemHeight + 10;
      }

      return -1;
   }
}
