/*
 * Tests whether a sprite's current frame or a point falls within MainGameCanvas's screen area.
 */
package unnamed;

public final class Collision {
    private static short viewWidth = 360;

    public static boolean collidesWithFrame(Animation animation, int x, int y) {
        AnimFrame pt = animation.frames[animation.frameIndex];

        Sprite b = pt.sprite;
        // The frame offset and the sprite's minimum corner shift the box away from the drawing
        // position (x, y).
        int px = pt.offsetX + b.minX + x;
        int py = pt.offsetY + b.minY + y;
        return GraphicUtil.intersectsClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, px, py,
                b.width, b.height);
    }

    public static boolean isOnScreen(int x, int y) {
        // Allows a 10-pixel margin on every side: the rectangle starts at (-10, -10) and is 20
        // wider and taller than the screen.
        return GraphicUtil.isPointInRect(x, y, -10, -10, MainGameCanvas.screenWidth + 20, MainGameCanvas.screenHeight + 20);
    }
}
