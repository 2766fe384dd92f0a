/*
 * Draws three HUD pieces onto an LCDUI Graphics: a status row with an icon, a number and up to two
 * bars; the player's portrait with two bars and a rank number; and the selected target's model
 * with a banner. Each bar clips a full fill image to a width proportional to current over maximum
 * and then draws the whole image, so only that fraction shows. offsetX and offsetY are static
 * state that each draw method sets at its start. drawBanner installs defaultRenderer into
 * Sprite.renderer only while it paints the picture set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * HUD 渲染器: 状态行、玩家信息条和目标横幅
 */
public final class HudRenderer {

    /** 当前渲染 X 偏移 */
    private static int offsetX;

    /** 当前渲染 Y 偏移 */
    private static int offsetY;

    /**
     * Assigned to Sprite.renderer only for the duration of the banner paint in drawBanner.
     */
    private static EquipImageLoader defaultRenderer = new TargetInfoBar();

    /**
     * 渲染状态行
     *
     * @param stats 状态数据 (含图标键、数值、进度参数)
     */
    public static void drawStatusRow(Graphics graphics, int x, int y, Slot stats) {
        // A full-view clip means a clip left over from earlier drawing cannot cut off the frame,
        // icon or number.
        graphics.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);

        // 背景框
        GameResources.uiModel.bones[DialogWindow.FRAME_1].paint(graphics, 47, y, 20, false);

        // 状态图标
        IconRenderer.drawIcon(GameResources.statusIcon, graphics, 16, y - 16, -1, 20, getIconIndex(stats.state), true);

        // 数字
        GraphicUtil.drawNumber(graphics, 15, y + 10, stats.kind);

        // Zero denominators skip the remaining bars.
        if (stats.width == 0) return;

        // 进度条 1
        graphics.setClip(37, y - 11, stats.startX * GameResources.statusBarFill.getWidth() / stats.width, 5);
        // Anchor 20 is TOP|LEFT. The clip above shows startX/width of the fill, e.g. startX 30 of
        // width 60 on a 50 px image shows 25 px.
        graphics.drawImage(GameResources.statusBarFill, 37, y - 11, 20);

        // When the second denominator is zero, the second bar is skipped, but the full clip is
        // still restored before returning.
        if (stats.height == 0) {
            graphics.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
            return;
        }

        // 进度条 2
        graphics.setClip(37, y - 6, stats.startY * GameResources.statusBarFillAlt.getWidth() / stats.height, 5);
        graphics.drawImage(GameResources.statusBarFillAlt, 37, y - 6, 20);

        // Restores the full-view clip so that later drawing is not limited to the last bar's
        // strip.
        graphics.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
    }

    /**
     * Maps states 0..3 to icon indices 40, 41, 43, 42, so states 2 and 3 are not in index order.
     * Any other state gives -1, which is passed straight to drawIcon.
     */
    public static int getIconIndex(int state) {
        switch (state) {
            case 0:
                return 40;
            case 1:
                return 41;
            case 2:
                return 43;
            case 3:
                return 42;
            default:
                return -1;
        }
    }

    /**
     * 渲染玩家信息条 (左上角)
     */
    public static void drawPlayerBars(Graphics graphics) {
        // Reset here because drawBanner moves offsetX to the right side of the view.
        offsetX = 0;
        offsetY = 0;
        graphics.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);

        // 玩家头像
        GameState.instance.drawModel(graphics, offsetX + 15, 18);

        // HP 条
        int hpClipWidth = 0;
        // When maxHp is 0, the clip width stays 0 and no part of the bar shows. Example: hp 50,
        // maxHp 200 and an 80 px image give a 20 px clip.
        if (GameState.instance.maxHp != 0) {
            hpClipWidth = (GameState.instance.hp * GameResources.headIconA.getWidth()) / GameState.instance.maxHp;
        }
        graphics.setClip(offsetX + 50, 21, hpClipWidth, 7);
        graphics.drawImage(GameResources.headIconA, offsetX + 50, 21, 20);

        // MP 条
        int mpClipWidth = 0;
        if (GameState.instance.maxMp != 0) {
            // The numerator here is getLevel(), measured against maxMp.
            mpClipWidth = (GameState.instance.getLevel() * GameResources.headIconB.getWidth()) / GameState.instance.maxMp;
        }
        graphics.setClip(offsetX + 55, 32, mpClipWidth, 7);
        graphics.drawImage(GameResources.headIconB, offsetX + 55, 32, 20);

        // 剪裁恢复
        graphics.setClip(0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);

        // 数字
        GraphicUtil.drawNumber(graphics, offsetX + 40, 48, GameState.instance.rank);
    }

    /**
     * 渲染目标横幅
     */
    public static void drawBanner(Graphics graphics) {
        // Places the banner 180 px from the right edge; offsetY keeps whatever value it had
        // before.
        offsetX = MainGameCanvas.viewWidth - 180;
        GameObjectView target = GameState.selectedTarget;
        if (target != null) {
            // The model is drawn only when a target is selected, but the banner below is painted
            // either way.
            target.drawModel(graphics, (offsetX + 32), 22);
        }

        // Cleared right after painting so that other Sprite painting does not pick up this
        // renderer.
        Sprite.renderer = defaultRenderer;
        GameResources.pictureSets[0].paint(graphics, offsetX, 30, 20, false);
        Sprite.renderer = null;
    }
}
