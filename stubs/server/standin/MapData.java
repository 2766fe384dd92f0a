// A stand-in for the game's server, which can't be had: it makes up the map data the client asks
// for with 73: the tiles (74 subtype 1) in the unpacked layout TileMap2.load reads, and the area map.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A plain walkable field of grass for any map id; one layer per possible layer index. */
final class MapData {
    static final int WIDTH = 800, HEIGHT = 480; // pixels; tiles are 16 × 16, collision cells 8 × 8

    private MapData() {
    }

    /**
     * The .mz of map {@code mapId}'s zone ({@code mapId >> 8}). The client shows layer
     * {@code mapId & 0xFF}, so the file holds that many layers plus one (at most 15).
     */
    static byte[] tiles(int mapId) {
        int layers = Math.min((mapId & 0xFF) + 1, 15);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        try {
            o.writeByte(layers);
            o.writeByte(1 << 4); // one tileset, no sprite groups
            o.writeByte(0);
            tileset(o);
            for (int l = 0; l < layers; l++) {
                o.writeShort(WIDTH);
                o.writeShort(HEIGHT);
                o.writeByte(3); // three object groups (group 2 = overlay), all empty
                o.writeByte(0);
                o.writeByte(0);
                o.writeByte(0);
                for (int row = 0; row < HEIGHT >> 4; row++) {
                    for (int col = 0; col < WIDTH >> 4; col++) {
                        // flags (tileset << 4 | transform) for the three tile levels, then frames (-1 empty)
                        o.write(new byte[] {0, 0, 0, (byte) ((row + col) % 2), -1, -1});
                    }
                }
            }
            for (int l = 0; l < layers; l++) {
                o.write(new byte[(WIDTH * HEIGHT / 64 + 7) / 8]); // nothing blocked
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buf.toByteArray();
    }

    /** The area map (74 subtype 4): a plain PNG of the map at one pixel per 8 × 8 cell. */
    static byte[] picture() {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(WIDTH >> 3, HEIGHT >> 3,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0x3a, 0x7d, 0x2c)); // the grass of the tiles
        g.fillRect(0, 0, WIDTH >> 3, HEIGHT >> 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /**
     * A paletted sprite sheet (SpriteSheet.load, format 0): two colours, two 16 × 16 frames of
     * speckled grass; then one byte per frame for the tile animation (slot 0, delay 0).
     */
    private static void tileset(DataOutputStream o) throws IOException {
        o.writeByte(0);
        o.writeByte(3);
        o.write(new byte[] {0x3a, 0x7d, 0x2c, 0x4a, (byte) 0x93, 0x38, 0x2e, 0x61, 0x22});
        o.writeByte(2);
        for (int f = 0; f < 2; f++) {
            o.writeByte(16);
            o.writeByte(16);
            for (int i = 0; i < 256; i++) {
                int x = i & 15, y = i >> 4;
                o.writeByte((x * 7 + y * 5 + f * 3) % 11 == 0 ? 1 : (x * 3 + y * 11 + f) % 13 == 0 ? 2 : 0);
            }
        }
        o.writeByte(0);
        o.writeByte(0);
    }
}
