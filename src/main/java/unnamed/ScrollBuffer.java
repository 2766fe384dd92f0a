/*
 * Caches the tile map in an offscreen image one tile wider and taller than the screen, used as a
 * ring buffer. refresh redraws only the tile column or row newly exposed when the camera crosses a
 * 16-pixel tile boundary. drawBuffer reassembles the wrapped image on screen with the sub-tile
 * offset. ensureBuffer has to run before either, and resetTiles makes the next refresh redraw
 * every column.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBuffer {
   public static boolean updating = false;
   private static int bufferWidth;
   private static int bufferHeight;
   private static int tilesX;
   private static int tilesY;
   private static Image buffer;
   private static Graphics bufferGraphics;
   private static int offsetX;
   private static int offsetY;
   /**
    * Buffer column and row, in tiles, that hold the leftmost and topmost visible tile; -1 means
    * nothing has been drawn yet.
    */
   private static int tileColStart = -1;
   private static int tileRowStart = -1;
   /**
    * Map tile coordinates that the buffer currently covers from its logical top-left corner.
    */
   private static short lastTileX = -32768;
   public static short lastTileY = -32768;

   public static void ensureBuffer() {
      if(buffer == null) {
         // The extra tile keeps a partly scrolled view covered; a 240-pixel-wide screen gives 16
         // tiles and a 256-pixel buffer.
         tilesX = MainGameCanvas.screenWidth / 16 + 1;
         tilesY = MainGameCanvas.screenHeight / 16 + 1;
         bufferWidth = tilesX << 4;
         bufferHeight = tilesY << 4;
         bufferGraphics = (buffer = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
      }

   }

   public static void resetTiles() {
      tileColStart = -1;
      tileRowStart = -1;
      // These extreme values make the next refresh see a changed tileX, and tileColStart of -1
      // then makes it repaint all columns.
      lastTileY = 32767;
      lastTileX = 32767;
   }

   public static void drawBuffer(Graphics g) {
      int srcY;
      int i1;
      // Each wrap point splits the buffer into pieces drawn in swapped order. For tilesX 16 and
      // tileColStart 3, buffer x 48-255 goes to the left at -offsetX and x 0-47 follows at 208 -
      // offsetX.
      if(tileColStart == 0) {
         if(tileRowStart == 0) {
            g.drawImage(buffer, 0 - offsetX, 0 - offsetY, 0);
         } else {
            srcY = tileRowStart << 4;
            g.drawRegion(buffer, 0, srcY, bufferWidth, bufferHeight - srcY, 0, 0 - offsetX, 0 - offsetY, 0);
            g.drawRegion(buffer, 0, 0, bufferWidth, srcY, 0, 0 - offsetX, bufferHeight - srcY - offsetY, 0);
         }
      } else {
         srcY = tileColStart << 4;
         if(tileRowStart == 0) {
            g.drawRegion(buffer, srcY, 0, bufferWidth - srcY, bufferHeight, 0, 0 - offsetX, 0 - offsetY, 0);
            g.drawRegion(buffer, 0, 0, srcY, bufferHeight, 0, bufferWidth - srcY - offsetX, 0 - offsetY, 0);
         } else {
            i1 = tileRowStart << 4;
            g.drawRegion(buffer, srcY, i1, bufferWidth - srcY, bufferHeight - i1, 0, 0 - offsetX, 0 - offsetY, 0);
            g.drawRegion(buffer, 0, i1, srcY, bufferHeight - i1, 0, bufferWidth - srcY - offsetX, 0 - offsetY, 0);
            g.drawRegion(buffer, srcY, 0, bufferWidth - srcY, i1, 0, 0 - offsetX, bufferHeight - i1 - offsetY, 0);
            g.drawRegion(buffer, 0, 0, srcY, i1, 0, bufferWidth - srcY - offsetX, bufferHeight - i1 - offsetY, 0);
         }
      }

      g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
   }

   public static void refresh() {
      updating = true;
      int camX = -CameraManager.cameraX;
      int camY = -CameraManager.cameraY;
      short tileX = (short)(camX / 16);
      short tileY = (short)(camY / 16);
      // Pixel offset inside the first tile: a camera x of -37 gives camX 37, tileX 2 and offsetX
      // 5.
      offsetX = camX - (tileX << 4);
      offsetY = camY - (tileY << 4);
      TileMap tileMap = CameraManager.instance.entityManager.layer.layer;
      int width;
      int srcX;
      int srcY;
      int posX;
      int destY;
      int height;
      if(lastTileX != tileX) {
         width = 1;
         srcX = 0;
         // On the first draw every column is painted and the ring starts at zero; lastTileY is set
         // here, so the row step below finds nothing to do.
         if(tileColStart == -1) {
            tileColStart = 0;
            tileRowStart = 0;
            width = tilesX;
            lastTileY = tileY;
            lastTileX = tileX;
            srcY = tileX;
         } else if(tileX > lastTileX) {
            srcX = tileColStart;
            srcY = lastTileX + tilesX;
            tileColStart = (tileColStart + 1) % tilesX;
         } else {
            srcY = tileX;
            srcX = tileColStart = (tileColStart - 1 + tilesX) % tilesX;
         }

         // The column is filled with the background colour first so nothing from the slot's
         // previous column remains where no tile is drawn.
         bufferGraphics.setColor(9934743);
         destY = srcX << 4;
         bufferGraphics.fillRect(destY, 0, width << 4, bufferHeight);
         // When rows have wrapped, the column is drawn in two runs: rows from lastTileY go into
         // buffer rows tileRowStart onward, and the remaining tileRowStart rows go into the top of
         // the buffer.
         if(tileRowStart == 0) {
            tileMap.drawTiles(bufferGraphics, srcY, width, lastTileY, tilesY, destY, 0);
         } else {
            height = tileRowStart << 4;
            tileMap.drawTiles(bufferGraphics, srcY, width, lastTileY, tilesY - tileRowStart, destY, height);
            tileMap.drawTiles(bufferGraphics, srcY, width, lastTileY + tilesY - tileRowStart, tileRowStart, destY, 0);
         }

         lastTileX = tileX;
      }

      // Rows are handled the same way, using the lastTileX just updated above so the new row lines
      // up with the current columns.
      if(lastTileY != tileY) {
         width = 1;
         srcX = 0;
         srcY = 0;
         if(tileRowStart == -1) {
            tileRowStart = 0;
            width = tilesY;
         } else if(tileY > lastTileY) {
            srcX = tileRowStart;
            srcY = lastTileY + tilesY;
            tileRowStart = (tileRowStart + 1) % tilesY;
         } else {
            srcX = tileRowStart = (tileRowStart - 1 + tilesY) % tilesY;
            srcY = tileY;
         }

         bufferGraphics.setColor(9934743);
         destY = srcX << 4;
         bufferGraphics.fillRect(0, destY, bufferWidth, width << 4);
         if(tileColStart == 0) {
            tileMap.drawTiles(bufferGraphics, lastTileX, tilesX, srcY, width, 0, destY);
         } else {
            posX = tileColStart << 4;
            tileMap.drawTiles(bufferGraphics, lastTileX, tilesX - tileColStart, srcY, width, posX, destY);
            tileMap.drawTiles(bufferGraphics, lastTileX + tilesX - tileColStart, tileColStart, srcY, width, 0, destY);
         }

         lastTileY = tileY;
      }

      updating = false;
   }
}
