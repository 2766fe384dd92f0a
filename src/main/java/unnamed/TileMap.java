/*
 * Draws a window of a three-layer tile grid, 16 pixels per tile, clipped to the grid bounds. The
 * first index of tileFlags and tileImages steps the vertical pixel position cy, and the second
 * index steps the horizontal cx. tilesets supplies the frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public byte[][][] tileFlags;
    public byte[][][] tileImages;
    FrameData[] tilesets;

    public final void drawTiles(Graphics g, int dx, int count, int x, int dy, int startY, int startX) {
        // x picks the starting first index and dx the starting second index; dy and count give how
        // many to draw. tileFlags needs at least one entry so that tileFlags[0] exists.
        int startTileX = Math.min(x, this.tileFlags.length);
        int startTileY = Math.min(dx, this.tileFlags[0].length);
        if (startTileX < 0) {
            // A negative start skips off-grid tiles: x of -2 adds 32 to startX and drawing begins
            // at index 0.
            startX -= startTileX * 16;
            startTileX = 0;
        }

        if (startTileY < 0) {
            startY -= startTileY * 16;
            startTileY = 0;
        }

        int endTileX = Math.min(startTileX + dy, this.tileFlags.length);
        int endTileY = Math.min(startTileY + count, this.tileFlags[0].length);
        int cy = startX;
        int cx = startY;

        for (int tx = startTileX; tx < endTileX; cx = startY) {
            for (int ty = startTileY; ty < endTileY; cx += 16) {
                for (int layer = 0; layer < 3; ++layer) {
                    byte imageIndex;
                    // An image index of -1 leaves that layer empty; layers are drawn in order 0 to
                    // 2.
                    if ((imageIndex = this.tileImages[tx][ty][layer]) != -1) {
                        int type;
                        // high nibble selects the tileset, low nibble the transform
                        int type2 = (type = this.tileFlags[tx][ty][layer]) >> 4 & 15;
                        byte transform;
                        // Example: flags 0x23 select tileset 2 and pass 3 as the drawRegion
                        // transform, while transform 0 uses plain drawImage; anchor 20 is
                        // Graphics.TOP | Graphics.LEFT.
                        if ((transform = (byte) (type & 15)) == 0) {
                            g.drawImage(this.tilesets[type2].sprite.getFrame(this.tileImages[tx][ty][layer]), cx, cy, 0);
                        } else {
                            g.drawRegion(this.tilesets[type2].sprite.getFrame(this.tileImages[tx][ty][layer]), 0, 0, 16, 16, transform, cx, cy, 20);
                        }
                    }
                }

                ++ty;
            }

            cy += 16;
            ++tx;
        }

    }
}
