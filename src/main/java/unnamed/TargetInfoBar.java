package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Draws the selected target's number and its two bars, each clipped to the
 * target's current value.
 */
final class TargetInfoBar extends EquipImageLoader
{

    public final void drawSprite(Graphics g, byte style, int slot, int x, int y, boolean active)
    {
        GameObjectView target = GameState.selectedTarget;
        if(target == null)
        {
            return;
        }
        int numberX = x + 22;
        int numberY = y + 12;
        GraphicUtil.drawNumber(g, numberX, numberY, target.rank);
        int backWidth = GameResources.barBack.getWidth();
        int fillWidth = GameResources.barFill.getWidth();
        int barOffset = 45;
        // The back bar is clipped to a fillWidth window whose x shifts by hp * fillWidth /
        // maxHp; maxHp 0 would throw ArithmeticException.
        int clipX = x + (backWidth - target.hp * fillWidth / target.maxHp) - barOffset;
        int clipY = y - 13;
        g.setClip(clipX, clipY, fillWidth, 1000);
        g.drawImage(GameResources.barBack, x - barOffset, clipY, 20);
        // maxMp is forced to at least 1 before it is used as a divisor; maxHp gets no
        // such guard.
        if(target.maxMp <= 0)
        {
            target.maxMp = 1;
        }
        // e.g. fillWidth 40, level 5, maxMp 20 gives an offset of 30, leaving 10 px of fill
        // visible within the window.
        clipX = x + (fillWidth - target.getLevel() * fillWidth / target.maxMp) - barOffset;
        clipY = y - 8;
        g.setClip(clipX, clipY, fillWidth, y + 4);
        g.drawImage(GameResources.barFill, x - barOffset, clipY, 20);
        g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
    }

    TargetInfoBar()
    {
    }
}
