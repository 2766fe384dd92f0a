/*
 * Shows help text in an InfoPanel that fills the content area, with an extra button frame on
 * platform 10. The screen closes on input 9 or 10, on key event 29000, or through the base class
 * touch handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends UiScreen {
    private DialogWindow okButton;
    public InfoPanel panel;
    public String helpTitle = "游戏帮助";

    public final void onExit() {
    }

    public final void onKey(int key) {
        if (key == 29000) {
            this.hide();
        }

    }

    public final void paintScreen(Graphics g) {
        switch (GameConfig.platform) {
            case 10:
                this.okButton.paint(g);
        }

        this.panel.paint(g);
    }

    public final void onEnter() {
        this.panel = new InfoPanel();
        this.panel.x = GraphicUtil.marginX;
        this.panel.y = GraphicUtil.marginY;
        this.panel.width = (short) GraphicUtil.contentWidth;
        this.panel.height = (short) GraphicUtil.contentHeight;
        // Case 10 has no break: it shrinks the panel by 70 pixels for the button and then falls
        // into default. Every platform therefore gets text, with touch instructions on platform 10
        // and a key list elsewhere.
        switch (GameConfig.platform) {
            case 10:
                this.panel.height = (short) (GraphicUtil.contentHeight - 70);
                this.okButton = new DialogWindow(DialogWindow.FRAME_20, this.helpTitle);
                this.okButton.rightLabel = "确定";
            default:
                this.panel.setText(GameConfig.platform == 10 ? "1.游戏中点击相应的菜单选项，即可进入相应的操作界面。\n2.游戏中点击地图上任意位置，游戏角色会自动行走到该位置。\n3.游戏中点击可攻击目标，游戏角色会自动进行攻击。\n4.游戏中双击NPC，即可与NPC进行对话。" : "[左软键] 确定选择\n[右软键] 取消选择\n[中键 或 导航键] 进行普通攻击，采集物品，锁定玩家\n[方向键] 控制角色行进方向\n[ * 键] 切换选择目标\n[ # 键] 开启快捷菜单\n[ 0 键] 开启聊天窗口 \n[ 1 键] 开启游戏菜单\n[ 2 ~ 8 键] 自定义的技能物品快捷栏按键\n[ 9 键] 切换技能栏");
        }
    }

    public final void onUpdate() {
        this.panel.update();
        if (this.checkInput(9, true) || this.checkInput(10, true)) {
            this.hide();
        }

        // Clearing all key state after the checks means a press is read here at most once.
        KeyState.clearAll();
    }

    public final boolean handleTouch(int x, int y) {
        if (super.handleTouch(x, y)) {
            return true;
        } else {
            // A touch inside the content area that the base class did not take sets bits 42 and 43
            // of KeyState.pressMask; every touch is reported as handled.
            if (GraphicUtil.isPointInRect(x, y, GraphicUtil.marginX, GraphicUtil.marginY, GraphicUtil.contentWidth, GraphicUtil.contentHeight)) {
                KeyState.pressMask |= 0xc0000000000L;
            }

            return true;
        }
    }
}
