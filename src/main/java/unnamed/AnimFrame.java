/*
 * One animation frame: draws its sprite offset from the anchor, mirroring the x offset when
 * flipped; AvatarView.update treats scale as the ticks the frame lasts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimFrame
{
    public Sprite sprite;
    public int       offsetX;
    public int       offsetY;
    int        scale;

    public AnimFrame()
    {
        scale = 1;
    }

    public final void draw(Graphics g, int x, int y, int frameNo, boolean xFlipped)
    {
        int i  = x + (xFlipped ? (-offsetX) : offsetX);
        int j  = y + offsetY;

        sprite.paint(g, i, j, frameNo, xFlipped);
    }
}
