/*
 * Draws sprite frames from GameResources.sprites as cell-sized icons, either in original color or
 * as a grayscale copy built once and kept in a shared static cache, with an optional border and
 * count badge. drawIconWithBadge calls drawIcon and then drawBadge, and the cell size fixed at
 * class load places both the border and the badge. clearCache drops every grayscale copy, so the
 * next gray draw rebuilds it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//图标渲染器类
public final class IconRenderer {
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Gray copies per sprite type and frame, null until drawIcon first needs one.
     */
    private static Image[][] imageCache;

    static {
        // Cells are 18 pixels square by default and 40 on platform 10.
        cellWidth = 18;
        cellHeight = 18;
        if (GameConfig.platform == 10) {
            cellWidth = 40;
            cellHeight = 40;
        }
    }

    /**
     * The badge goes at the cell's bottom-right corner, only for a count above zero, and no border
     * is drawn.
     */
    public static void drawIconWithBadge(byte type, Graphics g, int x, int y, int index, int anchor, int maxWidth, boolean flag, byte count) {
        drawIcon(type, g, x, y, -1, anchor, maxWidth, flag);
        if (count > 0) {
            drawBadge(g, x + cellWidth, y + cellHeight, count);
        }
    }

    public static void drawBadge(Graphics g, int x, int y, byte count) {
        // Platform 10 right-aligns the number 8 pixels left of x; elsewhere the number starts 4
        // pixels left.
        if (GameConfig.platform == 10) {
            GraphicUtil.drawNumberRightAligned(g, x - 8, y, count);
        } else {
            GraphicUtil.drawNumber(g, x - 4, y, count);
        }
    }

    /**
     * maxWidth is used as the frame index: when it is negative, at or past frameCount, or the
     * sprite is missing, the method returns 0 and draws nothing. Otherwise it returns the frame
     * width even when g is null, so the gray cache can fill without drawing.
     */
    public static int drawIcon(byte iconType, Graphics g, int x, int y, int borderColor, int anchor, int maxWidth, boolean useCache) {
        if (maxWidth < 0) {
            return 0;
        }
        if (GameResources.sprites.length <= iconType || GameResources.sprites[iconType] == null) {
            return 0;
        }
        if (maxWidth >= GameResources.sprites[iconType].frameCount) {
            return 0;
        }
        Image image = GameResources.sprites[iconType].getFrame(maxWidth);
        if (image == null) {
            return 0;
        }
        if (useCache) {
            if (g != null) {
                g.drawImage(image, x, y, anchor);
            }
        } else {
            // Each gray frame is converted only once; the rows are sized by sprite count and frame
            // count on first use.
            if (imageCache == null) {
                imageCache = new Image[GameResources.sprites.length][];
                imageCache[iconType] = new Image[GameResources.sprites[iconType].frameCount];
                imageCache[iconType][maxWidth] = toGrayscale(image);
            } else if (imageCache[iconType] == null) {
                imageCache[iconType] = new Image[GameResources.sprites[iconType].frameCount];
                imageCache[iconType][maxWidth] = toGrayscale(image);
            } else if (imageCache[iconType][maxWidth] == null) {
                imageCache[iconType][maxWidth] = toGrayscale(image);
            }
            if (g != null) {
                g.drawImage(imageCache[iconType][maxWidth], x, y, anchor);
            }
        }
        if (borderColor >= 0 && g != null) {
            g.setColor(borderColor);
            g.drawRect(x, y, cellWidth, cellHeight);
        }
        return image.getWidth();
    }

    /**
     * A null frame reports 18, the default cell size.
     */
    public static int getIconWidth(int type, int frame) {
        Image image = GameResources.sprites[type].getFrame(frame);
        if (image == null) {
            return 18;
        }
        return image.getWidth();
    }

    /**
     * Uses the same 18 fallback as getIconWidth.
     */
    public static int getIconHeight(int type, int frame) {
        Image image = GameResources.sprites[type].getFrame(frame);
        if (image == null) {
            return 18;
        }
        return GameResources.sprites[type].getFrame(frame).getHeight();
    }

    public static void clearCache() {
        imageCache = null;
    }

    private static Image toGrayscale(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        try {
            int[] rgb = new int[(w * h)];
            img.getRGB(rgb, 0, w, 0, 0, w, h);
            int len = rgb.length;
            for (int i = 0; i < len; i++) {
                int r = (rgb[i] >> 16) & 255;
                int g = (rgb[i] >> 8) & 255;
                int b = rgb[i] & 255;
                // For example, pure red 255 gives 255*0.3 = 76.5, which is truncated to 76.
                int n = (int) ((((double) r) * 0.3d) + (((double) g) * 0.59d) + (((double) b) * 0.11d));
                // Writes the gray value into all three channels and keeps the original alpha.
                rgb[i] = (n << 8) + (n << 16) + n + (rgb[i] & -16777216);
            }
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Error e) {
            return img;
        } catch (Exception e2) {
            e2.printStackTrace();
            return img;
        }
    }
}
