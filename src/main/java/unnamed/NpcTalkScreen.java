/*
 * Lets the player walk a tree of NPC dialogue choices for the Summon currently selected in
 * GameState. The position in the tree lives in the static currentItem, which every instance shares
 * and which persists between openings; null means the root list rootItems. The PagedList shows the
 * children of that position. Picking an entry descends one level and shows its signature. It sends
 * a packet for flagged nodes and closes the screen on leaves or when nothing is left to descend
 * into.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NpcTalkScreen extends UiScreen implements ResponseHandler {
    public static TreeNode[] rootItems;
    public static TreeNode currentItem;
    private DialogWindow backButton;
    private PagedList itemList;
    private InfoPanel panel;
    private Summon player;
    int areaX1;
    int areaY1;
    int areaX2;
    int areaY2;
    int buttonX1;
    int buttonY1;
    int buttonX2;
    int buttonY2;
    String backLabel = "";
    String okLabel = "";
    private EquipImageLoader inputHandler = new ItemPainter(this);

    public NpcTalkScreen() {
        // The entries come from the static tree state as it stands at construction, and chooseItem
        // rebuilds them after each move.
        this.itemList = new PagedList(120, 160, 370, 100, 100, 20, buildMenuEntries(), this);
        this.itemList.pagerVisible = true;
    }

    public final void onExit() {
        // Leaving resumes the game and drops the selected target, so reopening needs a new
        // selection.
        GameState.instance.resume();
        GameState.clearTarget();
    }

    public final void onKey(int key) {
        if (key == 11000) {
            this.chooseItem();
        }

    }


    public final void paintScreen(Graphics g) {
        // Setting renderer back to null right away limits the custom painter to the back button.
        Sprite.renderer = this.inputHandler;
        this.backButton.paint(g);
        Sprite.renderer = null;
        if (currentItem == null) {
            drawNpcText("这里是npc的闲话", rootItems, 30, 60, g);
        } else {
            drawNpcText("", currentItem.children, 30, 70, g);
        }

        setColor(g, 16114344);
        this.panel.paint(g);
        // The NPC's message sink is drawn at a fixed spot only when present, with player.name
        // centred 10 pixels below it.
        if (this.player.messageSink != null) {
            this.player.messageSink.paint(g, 135, 110, false, false);
            GraphicUtil.drawOutlinedString(g, this.player.name, 135, 120, 16554754, 0, UiScreen.ANCHOR_CENTER);
        }

    }

    private void drawNpcText(String label, TreeNode[] items, int tittle, int description, Graphics g) {
        // The label is drawn at x 30 and at the y given by the description argument, wrapped to
        // the screen width less 30 pixels on each side.
        int textWidth = this.getWidth2() - 30 * 2;
        g.setColor(16554754);
        TextLayout.drawText(g, label, 30, description, textWidth);
        // With no items the list is skipped and only the label shows.
        if (items == null) {
            return;
        }

        setColor(g, 16771584);
        this.itemList.paint(g);
    }

    public final void onEnter() {
        // Only a Summon target can be talked to. Any other target, or none, closes the screen at
        // once and leaves player null, which onUpdate also treats as a reason to hide.
        if (!(GameState.selectedTarget instanceof Summon)) {
            this.hide();
        } else {
            this.player = (Summon) GameState.selectedTarget;
            this.backButton = new DialogWindow(DialogWindow.FRAME_26, "");
            this.backLabel = "返回";
            this.okLabel = "确定";
            this.panel = new InfoPanel();
            // Reads currentItem.signature when a node is picked; the root level starts with empty
            // text.
            this.panel.setText(currentItem == null ? "" : currentItem.signature);
            this.panel.x = 190;
            this.panel.y = 55;
            this.panel.width = 350;
            this.panel.height = 90;
        }
    }

    public final void onUpdate() {
        if (this.player == null) {
            this.hide();
        } else {
            this.panel.update();
            this.itemList.handleInput();
            if (this.checkInput(10, true)) {
                this.hide();
            }

            if (this.checkInput(9, true) || this.checkInput(4, true)) {
                this.chooseItem();
            }

            KeyState.clearAll();
        }
    }

    private void chooseItem() {
        // At the root the index picks from rootItems without resetting the list selection. Deeper
        // down, an empty child list closes the screen instead of indexing into it.
        int index = this.itemList.getSelectedIndex();
        if (currentItem == null) {
            currentItem = rootItems[index];
        } else {
            if (currentItem.children == null || currentItem.children.length <= 0) {
                this.hide();
                return;
            }

            currentItem = currentItem.children[index];
            this.itemList.setSelectedIndex(0);
        }

        this.panel.setText(currentItem.signature);
        if (currentItem.flagged) {
            TreeNode contId;
            // walk up to the root of the dialogue tree
            for (contId = currentItem; contId.parent != null; contId = contId.parent) {
            }

            // The loop above climbs parent links to the tree root. Packet 760 carries that root's
            // id and the picked node's id, plus the NPC's object id when the root id is 1256.
            PacketWriter msg;
            (msg = PacketWriter.obtain((short) 760)).writeInt(contId.id);
            msg.writeInt(currentItem.id);
            if (contId.id == 1256) {
                msg.writeInt(this.player.objectId);
            }

            this.show(msg);
        }

        // Leaf nodes end the dialogue, yet the list entries below are still rebuilt from the new
        // position.
        if (currentItem.leaf) {
            this.hide();
        }

        this.itemList.setItems(buildMenuEntries());
    }

    /**
     * Returns one label per child (per root item at the root level), or a single "返回" entry when
     * there are none.
     */
    private static MenuItem[] buildMenuEntries() {
        MenuItem[] menuItems;
        // Reads the static state, so it has to run after every change to currentItem for the list
        // to match.
        TreeNode[] children = currentItem == null ? rootItems : currentItem.children;
        if (children == null || children.length == 0) {
            (menuItems = new MenuItem[1])[0] = new MenuItem();
            menuItems[0].label = "返回";
            return menuItems;
        } else {
            menuItems = new MenuItem[children.length];

            for (int i = 0; i < menuItems.length; ++i) {
                menuItems[i] = new MenuItem();
                menuItems[i].label = children[i].name;
            }

            return menuItems;
        }
    }

    public final void onMessage(Packet msg) {
    }

    public final void onEvent(int eventId, Object data) {
    }

    public final boolean handleTouch(int x, int y) {
        // Checks run in order: the panel first; then any touch outside the area rectangle closes
        // the screen, the first button closes it, the second runs chooseItem, and the rest goes to
        // the list. Every touch is consumed.
        if (this.panel.handleTouch(x, y)) {
            return true;
        } else if (!GraphicUtil.isPointInRect(x, y, this.areaX1, this.areaY1, this.areaX2 - this.areaX1, this.areaY2 - this.areaY1)) {
            this.hide();
            return true;
        } else if (GraphicUtil.isPointInRect(x, y, this.buttonX1, this.buttonY1, 85, 30)) {
            this.hide();
            return true;
        } else if (GraphicUtil.isPointInRect(x, y, this.buttonX2, this.buttonY2, 85, 30)) {
            this.chooseItem();
            return true;
        } else if (this.itemList.handlePointerPressed(x, y)) {
            return true;
        } else {
            return true;
        }
    }
}
