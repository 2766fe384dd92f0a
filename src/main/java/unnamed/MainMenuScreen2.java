/*
 * Shows a three-column, four-row grid of twelve labelled cells over the game, which stays paused
 * while the menu is open. onEnter computes the centred layout and caches each cell's rectangle in
 * cellBounds; paintScreen redraws the grid with the selected cell highlighted. onUpdate and
 * handleTouch move or set the selection and call activate, which runs that cell's action and hides
 * the screen; onExit resumes the game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 主菜单
public final class MainMenuScreen2 extends UiScreen {
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int columns;
    private int cellHeight;
    private int cellWidth;
    private int gap;
    private int cursorX;
    private int cursorY;
    private int selected;
    private String[] labels = new String[]{
        "1 地图", 
        "2", 
        "3", 
        "4 任务", 
        "5 导航", 
        "6 小队", 
        "7 背包", 
        "8 邮件", 
        "9 需求", 
        "*", 
        "0 聊天", 
        "# 锁定"
    };
    /**
     * commands[i] is the UI name opened for labels[i] by activate's default case.
     */
    private String[] commands = new String[]{
        "1", "2", "3", "4", "NPCScene", "UITeam", "UIKnapsack", "UIMail", "UIRoll", "*", "UIChat", "#"
    };
    /**
     * Four ints per cell: x, y, width, height.
     */
    private int[] cellBounds;

    public MainMenuScreen2(boolean dirty) {
        // The argument is ignored; the screen always starts dirty.
        this.dirty = true;
    }

    public final void onExit() {
        GameState.instance.resume();
    }

    public final void onKey(int key) {
    }

    public final void paintScreen(Graphics g) {
        // The cursor restarts at the top-left gap each paint because the loop below advances it.
        this.cursorY = this.gap;
        this.cursorX = this.gap;
        GraphicUtil.drawDimmedFrame(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight);

        for (int i = 0; i < this.labels.length; i++) {
            if (this.selected == i) {
                Menu2.drawItemBackground(g, this.menuX + this.cursorX, this.menuY + this.cursorY, this.cellWidth - 9, this.cellHeight,
                    (byte) 0);
                GraphicUtil.drawOutlinedString(g, this.labels[i], this.menuX + this.cursorX + this.cellWidth / 2, this.menuY + this.cursorY,
                    16777215, 0, ANCHOR_CENTER);
            } else {
                Menu2.drawItemBackground(g, this.menuX + this.cursorX, this.menuY + this.cursorY, this.cellWidth - 9, this.cellHeight,
                    (byte) 1);
                GraphicUtil.drawOutlinedString(g, this.labels[i], this.menuX + this.cursorX + this.cellWidth / 2, this.menuY + this.cursorY,
                    16554754, 0, ANCHOR_CENTER);
            }

            this.cursorX += this.gap + this.cellWidth;
            // Every columns-th cell wraps the cursor to the next row.
            if ((i + 1) % this.columns == 0) {
                this.cursorX = this.gap;
                this.cursorY += this.gap + this.cellHeight;
            }
        }
    }

    public final void onEnter() {
        this.labels[1] = "2 状态";
        this.commands[1] = "buff";
        this.columns = 3;
        this.gap = 2;
        // A cell is four CJK characters wide: a char width of 12 gives 48, so menuWidth is 48*3+8
        // = 152; a font height of 14 gives cellHeight 16 and menuHeight 16*4+2*5 = 74.
        this.cellWidth = GraphicUtil.cjkCharWidth << 2;
        this.cellHeight = GraphicUtil.fontHeight + 2;
        this.menuWidth = this.cellWidth * 3 + 8;
        this.menuHeight = this.cellHeight * 4 + this.gap * 5;
        this.menuX = (getWidth2() - this.menuWidth) / 2;
        this.menuY = (getHeight2() - this.menuHeight) / 2;
        // Starts on cell 5, 6 小队.
        this.selected = 5;
        GameState.instance.pause();
        this.cursorX = this.cursorY = this.gap;
        this.cellBounds = new int[48];

        for (int i = 0; i < this.cellBounds.length; i += 4) {
            this.cellBounds[i] = this.menuX + this.cursorX;
            this.cellBounds[i + 1] = this.menuY + this.cursorY;
            this.cellBounds[i + 2] = this.cellWidth;
            this.cellBounds[i + 3] = this.cellHeight;
            this.cursorX += this.gap + this.cellWidth;
            // i steps by 4, yet (i+1)%3 is 0 only at i = 8, 20, 32 and 44, after the third, sixth,
            // ninth and twelfth cells, so rows match paintScreen.
            if ((i + 1) % this.columns == 0) {
                this.cursorX = this.gap;
                this.cursorY += this.gap + this.cellHeight;
            }
        }
    }

    public final boolean handleTouch(int x, int y) {
        int index = 0;
        // A touch outside the menu frame closes it and counts as handled.
        if (!GraphicUtil.isPointInRect(x, y, this.menuX, this.menuY, this.menuWidth, this.menuHeight)) {
            hide();
            return true;
        }

        // index counts cells in order, so it equals the label index; a touch inside the frame but
        // in a gap returns false.
        for (int i = 0; i < this.cellBounds.length; i += 4) {
            if (GraphicUtil.isPointInRect(x, y, this.cellBounds[i], this.cellBounds[i + 1], this.cellBounds[i + 2], this.cellBounds[i + 3])) {
                this.selected = index;
                this.activate();
                return true;
            }
            index++;
        }

        return false;
    }

    public final void onUpdate() {
        if (checkInput(2, true)) {
            this.selected--;
        } else if (checkInput(3, true)) {
            this.selected++;
        } else if (checkInput(0, true)) {
            this.selected -= this.columns;
        } else if (checkInput(1, true)) {
            this.selected += this.columns;
        }

        // Wraps through the ends, not by column: selected 1 moved up a row gives -2, which becomes
        // 11.
        if (this.selected < 0) {
            this.selected = this.labels.length - 1;
        } else if (this.selected >= this.labels.length) {
            this.selected = 0;
        }

        if (checkInput(9, true) || checkInput(4, true)) {
            this.activate();
        }

        // Inputs 13 to 20 pick cells 1 to 8 directly.
        for (int i = 1; i < 9; i++) {
            if (checkInput(i + 12, true)) {
                this.selected = i;
                this.activate();
            }
        }

        if (checkInput(12, true)) {
            this.selected = 0;
            this.activate();
        } else if (checkInput(11, true)) {
            this.selected = 10;
            this.activate();
        } else if (checkInput(22, true)) {
            this.selected = 9;
            this.activate();
        } else if (checkInput(21, true)) {
            this.selected = 11;
            this.activate();
        }

        // Input 21 was matched above too, so by here it has already toggled the lock through cell
        // 11.
        if (checkInput(10, true) || checkInput(21, true)) {
            this.hide();
        }

        // Clearing key state keeps these presses from being seen again on the next update.
        KeyState.clearAll();
    }

    private void activate() {
        switch (this.selected) {
            case 0:
                GameResources.resourcesReady = !GameResources.resourcesReady;
                break;
            case 3:
                EventBus.sendCommand((short) 1143);
                break;
            case 8:
                // With no roll entries a popup shows instead of the UI.
                if (GameItemManager.rollEntries.size() == 0) {
                    UiManager.openSimplePopup("没有待需求的东西");
                    this.hide();
                    break;
                }

                UiManager.openUI(this.commands[this.selected]);
                break;
            case 11:
                // Any mode other than 2 becomes 2; mode 2 becomes 0.
                if (GameState.lockMode == 2) {
                    GameState.lockMode = 0;
                } else {
                    GameState.lockMode = 2;
                }
                break;
            default:
                UiManager.openUI(this.commands[this.selected]);
        }

        // Every case ends by hiding the menu.
        this.hide();
    }
}
