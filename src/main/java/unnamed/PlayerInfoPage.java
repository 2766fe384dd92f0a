/*
 * Shows a two-column sheet of the player's details inside a dialog frame, reading most values from
 * GameState at each paint. onEnter caches the race, gender and profession text and builds the
 * panel. Any of the close keys, or key code 29000, hides the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerInfoPage extends UiScreen
{
    private String race;
    private String gender;
    private String profession;
    private DialogWindow extPanel;
    private int rowY;
    private int startX;

    public final void onExit()
    {
    }

    public final void onKey(int keyCode)
    {
        if (keyCode == 29000)
            hide();
    }

    /**
     * The row cursor and column x are reset on every paint. The second column starts 300 px to the
     * right, with rows restarting at the same y.
     */
    public final void paintScreen(Graphics g)
    {
        rowY = 70;
        startX = 80;
        extPanel.paint(g);
        setClip(g, 0, 0, getWidth2(), getHeight2());
        drawRow(g, "姓名：", GameState.instance.name);
        drawRow(g, "种族：", String.valueOf(race));
        drawRow(g, "姓别：", String.valueOf(gender));
        drawRow(g, "职业：", String.valueOf(profession));
        drawRow(g, "等级：", String.valueOf(GameState.instance.rank));
        drawRow(g, "帮会名称：", String.valueOf(BangManager.bang == null ? " 无" : BangManager.bang.name));
        startX += 300;
        rowY = 70;
        drawRow(g, "角色称号：", "未开放");
        drawRow(g, "配偶名称：", GameState.spouseName);
        drawRow(g, "锻造等级：", "" + GameState.instance.lastEventX + " /300");
        drawRow(g, "阵营声望：", "未开放");
        drawRow(g, "收到鲜花：", String.valueOf(GameState.flowerCount));
        drawRow(g, "灵誉：", String.valueOf(GameState.instance.inspiration));
    }

    /**
     * Moves down one font height before drawing, so the first row sits at 70 + fontHeight. The
     * value is placed directly after the label's measured width.
     */
    private void drawRow(Graphics g, String label, String value)
    {
        rowY += GraphicUtil.fontHeight;
        drawText(g, label, startX, rowY, 16554754, 0, ANCHOR_LEFT);

        if(value == null)
            return;

        drawText(g, value, startX + GraphicUtil.stringWidth(label), rowY,
                 16114344, 0, ANCHOR_LEFT);
    }

    /**
     * Must run before paintScreen, because paintScreen uses extPanel without a null check.
     */
    public final void onEnter()
    {
        race = GameState.instance.typeIndex == 0 ? "巫族" : "妖族";
        gender = GameState.instance.gender == 0 ? "男" : "女";
        profession = GameState.instance.getTypeName();
        extPanel = new DialogWindow(DialogWindow.FRAME_7, "扩展信息");
        extPanel.rightLabel = "确定";
    }

    public final void onUpdate()
    {
        if(checkInput(9, true) || checkInput(4, true))
            hide();
        else if(checkInput(10, true))
            hide();
        // Clears all remaining key input so nothing reaches screens underneath.
        KeyState.clearAll();
    }

    /**
     * Returns true in every case, so touches never pass through this screen.
     */
    public final boolean handleTouch(int x, int y)
    {
        if (super.handleTouch(x, y))
            return true;
        return true;
    }
}
