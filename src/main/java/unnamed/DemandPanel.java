/*
 * Shows the items currently up for roll as a paged list, pausing GameState while open and resuming
 * it in onExit. Every update rebuilds the list from GameItemManager.buildRollDisplay and restores
 * the selection from lastIndex, closing the panel once the list is null. Requesting an item
 * removes it from the list and calls GameItemManager.rollItem, with demand type 1 from the
 * bottom-left "需求" zone and type 0 from the bottom-right "放弃" zone or input 10. Touches outside
 * the panel hide it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 需求物品面板（掷骰子界面）
 */
public final class DemandPanel extends UiScreen {

    private byte phase;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private PagedList itemList;
    private ScrollingText hintBox = null;
    /**
     * Column layout arrays handed to itemList.setColumns, one entry per column, set for platform
     * 10.
     */
    private int[] colX;
    private int[] colAlign;
    private int[] colWidth;
    private byte[] colStyle;
    /**
     * Selection index kept across the per-update rebuilds of the list.
     */
    private int lastIndex;

    public final void onExit() {
        GameState.instance.resume();
    }

    /**
     * Key 11000 rolls directly on platform 10 and requests with demand type 1 elsewhere. Key 11600
     * stores (currentPage - 1) * itemsPerPage, for example 10 for page 3 with 5 per page.
     */
    public final void onKey(int keyCode) {
        switch (keyCode) {
            case 11000:
                if (GameConfig.platform == 10) {
                    useItem();
                    return;
                } else {
                    requestItem((byte) 1);
                    return;
                }
            case 11500:
                this.lastIndex = this.itemList.getSelectedIndex();
                return;
            case 10000:
                useItem();
                return;
            case 11600:
                this.lastIndex = (this.itemList.currentPage - 1) * this.itemList.itemsPerPage;
                return;
            default:
                return;
        }
    }

    /**
     * Passes the selected item's id to GameItemManager.selectRoll, or shows a popup when there is
     * no list or no selection.
     */
    private void useItem() {
        MenuItem selectedItem;
        if (this.itemList.getItems() == null) {
            UiManager.openSimplePopup("没有物品！");
        } else if ((selectedItem = this.itemList.getSelectedItem()) == null) {
            UiManager.openSimplePopup("没有选中物品！");
        } else {
            GameItemManager.selectRoll(selectedItem.id);
        }
    }

    private void requestItem(byte demandType) {
        if (this.itemList.getItems() == null) {
            UiManager.openSimplePopup("没有需求物品！");
            return;
        }
        MenuItem selectedItem;
        if ((selectedItem = this.itemList.getSelectedItem()) == null) {
            UiManager.openSimplePopup("没有选中需求物品！");
        } else {
            // The item is removed before rollItem is called, and lastIndex is then read back from
            // the list so the next rebuild keeps the shifted selection.
            this.itemList.removeItem(this.itemList.getSelectedIndex());
            GameItemManager.rollItem(selectedItem.id, demandType);
            this.lastIndex = this.itemList.getSelectedIndex();
        }
    }

    public final void paintScreen(Graphics g) {
        // A dark fill one pixel larger on every side sits behind the frame.
        setColor(g, 11324);
        fillRect(g, this.panelX - 1, this.panelY - 1, this.panelWidth + 2, this.panelHeight + 2);
        GraphicUtil.drawOuterFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        g.setColor(0);
        if (this.itemList != null) {
            this.itemList.paint(g);
        }
        g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        switch (GameConfig.platform) {
            case 10:
                int min = (2 * GraphicUtil.cjkCharWidth);
                // On platform 10, two button backgrounds two CJK characters wide are drawn at the
                // bottom corners, matching the touch zones in handleTouch.
                Menu2.drawItemBackground(g, this.panelX + 5, ((this.panelY + this.panelHeight) - 12) - GraphicUtil.fontHeight + 3, min + 5, GraphicUtil.fontHeight + 8, (byte) 1);
                GraphicUtil.drawOutlinedString(g, "需求", this.panelX + 10, ((this.panelY + this.panelHeight) + 3) - 12, 16554754, 0, 68);
                Menu2.drawItemBackground(g, (this.panelX + this.panelWidth) - min - 15, ((this.panelY + this.panelHeight) - 12) - GraphicUtil.fontHeight + 3, min + 5, GraphicUtil.fontHeight + 8, (byte) 1);
                GraphicUtil.drawOutlinedString(g, "放弃", (this.panelX + this.panelWidth) - min - 10, ((this.panelY + this.panelHeight) + 3) - 12, 16554754, 0, 68);
                break;
        }
        this.hintBox.draw(g);
        g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
    }


    public final void onEnter() {
        this.tag = "UIRoll";
        this.phase = (byte) 0;
        // The panel is inset 10% horizontally and 20% vertically and spans 80% by 60%; on a 640 by
        // 360 screen that is x 64, y 72, 512 by 216.
        this.panelX = getWidth2() / 10;
        this.panelY = getHeight2() / 5;
        this.panelWidth = (getWidth2() * 4) / 5;
        this.panelHeight = (getHeight2() * 3) / 5;
        switch (GameConfig.platform) {
            case 10:
                this.itemList = new PagedList(this.panelX + 5, this.panelY + 4, this.panelWidth - 60, this.panelHeight - 50, this.panelWidth - 12, 20, GameItemManager.buildRollDisplay(), this);
                this.itemList.pagerVisible = true;
                this.colX = new int[]{this.panelX + 6, this.panelX + 50, this.panelX + 400};
                this.colAlign = new int[]{0, 0, 16776960};
                this.colWidth = new int[]{50, 400, 50};
                this.colStyle = new byte[]{1, 0, 0};
                this.hintBox = new ScrollingText("点击框体外，可暂时隐藏需求界面,随后可通过\"快捷\"--\"需求\"打开。", (this.panelX + 104), (this.panelY + this.panelHeight) - GraphicUtil.fontHeight - 3, this.panelWidth - 208, 16711680);
                break;
        }
        this.itemList.setColumns(this.colX, this.colAlign, this.colWidth, this.colStyle);
        GameState.instance.pause();
    }

    public final void onUpdate() {
        // Rebuilding every update drops removed items; re-selecting lastIndex keeps the cursor in
        // place.
        this.itemList.setItems(GameItemManager.buildRollDisplay());
        this.itemList.setSelectedIndex(this.lastIndex);
        if (this.phase == 0) {
            this.phase = (byte) 1;
        }
        // Input 21 hides the panel, adding a chat hint on how to reopen it when items remain.
        if (checkInput(21, true)) {
            if (this.itemList.getItems() != null) {
                ChatPanel.addBubble("按#键打开物品需求列表", (byte) 0);
            }
            hide();
        }
        this.itemList.handleInput();
        if (this.itemList.getItems() == null) {
            hide();
        }
        // Input 10 requests with demand type 0, or closes the panel when the list is empty.
        if (checkInput(10, true)) {
            if (this.itemList.getItems() == null || this.itemList.getItems().length <= 0) {
                hide();
            } else {
                requestItem((byte) 0);
            }
        }
    }

    public final boolean handleTouch(int x, int y) {
        // The list gets the touch first, then outside-the-panel, then the two 104 by 56 corner
        // zones; reordering these would change which action wins.
        if (this.itemList.handlePointerPressed(x, y)) {
            this.lastIndex = this.itemList.getSelectedIndex();
            return true;
        } else if (!GraphicUtil.isPointInRect(x, y, this.panelX, this.panelY, this.panelWidth, this.panelHeight)) {
            hide();
            return true;
        } else if (GraphicUtil.isPointInRect(x, y, this.panelX, (this.panelY + this.panelHeight) - 56, 104, 56)) {
            requestItem((byte) 1);
            return true;
        } else if (GraphicUtil.isPointInRect(x, y, (this.panelX + this.panelWidth) - 104, (this.panelY + this.panelHeight) - 56, 104, 56)) {
            requestItem((byte) 0);
            return true;
        } else {
            // A touch inside the panel that hits nothing re-pauses the game and reports the touch
            // as unhandled.
            GameState.instance.pause();
            return false;
        }
    }
}
