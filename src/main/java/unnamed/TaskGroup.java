/*
 * Draws a fixed-stat scene object: an optional yellow name, the selection mark, and an animation,
 * falling back to a placeholder sprite until its model has animations. The second animation plays
 * while the name is shown. flashCount sets how many draws a red pick box stays visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TaskGroup extends GameObjectView
{
    public boolean    showName;
    public Animation  currentFrame;
    public int   flashCount;
    public int         nameOffset;

    public int[] frameOrder;

    /**
     * Preset full stats at 100 on layer 3.
     */
    public TaskGroup()
    {
        maxHp  = 100;
        maxMp = 100;
        setHp(100);
        setLevel(100);
        layer       = 3;
    }

    public final void draw(Graphics graphics, int x, int y)
    {
        if(showName)
            GraphicUtil.drawOutlinedString(graphics, name,
                                           x + posX,
                                           y + posY -70,
                                           16776960,
                                           0,
                                           17);     // HCENTER | TOP

        drawSelection(graphics, x, y);

        // Requests the model each draw until it has animations, drawing the placeholder sprite in
        // the meantime.
        if (model == null || model.animations == null)
        {
            loadModel();
            ResourceLoader.huoSprite.draw(graphics, x + posX,
                                           y + posY, 0, false);
            return;
        }

        Animation[] anim = model.animations;
        int drawState = 0;

        // the second animation is used while the name is shown
        if(showName && (anim.length > 1))
            drawState = 1;

        // Advancing inside draw ties the animation speed to the paint rate.
        anim[drawState].draw(graphics, x + posX, y + posY, 0, false);
        anim[drawState].advance();
        currentFrame = anim[drawState];

        // Same box geometry as AvatarView.drawCursor. Each draw uses up one flash.
        if (flashCount > 0)
        {
            int drawX = x + posX;
            int drawY = y + posY;

            graphics.setColor(0x00FF0000);

            // calculate red box size
            byte boxWidth  = (byte)(currentFrame.alphaMin + (SpriteManager.pickPadding << 1));
            byte boxHeight = (byte)(currentFrame.alphaMax - (SpriteManager.pickPadding << 1));

            byte drawPad = SpriteManager.pickPadding;

            graphics.drawRect(drawX - (boxWidth / 2),
                              drawY + boxHeight + drawPad,
                              boxWidth,
                              -boxHeight);
            --flashCount;
        }
    }

    public final void release()
    {
    }
}
