/*
 * Runs a shop screen that pages through item packages from ListPacketHandler.listItems and buys
 * items with yuanbao. onEnter registers for event -570 and shows loading text until that event
 * rebuilds the rows and names and sets state to 1. selectedIndex picks the package; keys 2 and 3
 * or touch regions move it, and each move rebuilds the PagedList rows from that package's parts. A
 * purchase goes through menu id 1940, an optional quantity box, and a confirmation popup whose
 * onResult calls ItemShop.buyItem. quantityInput is the state shared along that chain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends UiScreen implements BoolCallback,
        ResultListener, ResponseHandler {
    /**
     * Frame FRAME_36 (id 42) drawn behind everything; showMenu and onKey code 0 toggle its right
     * label.
     */
    private DialogWindow window;
    private PagedList itemList;
    private ConfirmTextBox quantityInput;
    /**
     * Index into ListPacketHandler.listItems of the package on show. nextPackage and
     * previousPackage keep it within the list size.
     */
    private int selectedIndex;
    /**
     * Names parallel to listItems, refreshed on enter and on event -570. paintScreen needs onEnter
     * to have filled this array.
     */
    private String[] packageNames = null;
    /**
     * 0 while waiting for event -570, which shows the loading text; 1 once the list is filled.
     */
    private byte state;

    /**
     * Removes the listener added in onEnter and calls resume on GameState.instance.
     */
    public final void onExit() {
        EventBus.removeListener((short) -570, this);
        GameState.instance.resume();
    }

    public final void onKey(int keyCode) {
        // Looked up for every key code, including codes that do not use it.
        Package pkg = ListPacketHandler.getEntry(this.selectedIndex);

        switch (keyCode) {
        // Code 0 applies the same label toggle that showMenu applies.
        case 0:
            this.window.toggleButtonLabel();
            return;
        // View: requests data for the selected item by quality and id. A missing package, part
        // list or item opens the error popup instead.
        case 1930: {
            int itemIndex = this.itemList.getSelectedIndex();
            if (pkg != null && pkg.parts != null && pkg.parts.length > itemIndex) {
                ItemInfo item;
                if ((item = pkg.parts[itemIndex]) == null) {
                    UiManager.openSimplePopup("系统错误，请您重新打开");
                    return;
                }

                GameItemManager.requestRollResult(item.quality, item.itemId, -1);
                return;
            }

            UiManager.openSimplePopup("系统错误，请您重新打开");
            return;
        }
        // Buy: the item's quality chooses the flow. Quality 0 asks for a quantity first, 1 and 2
        // go straight to a confirmation for one item, and any other quality does nothing.
        case 1940:
            if (pkg != null && pkg.parts != null && this.itemList != null) {
                int itemIndex = this.itemList.getSelectedIndex();
                if (itemIndex >= pkg.parts.length) {
                    UiManager.openSimplePopup("系统错误，请您重新打开");
                    return;
                }

                ItemInfo item;
                if ((item = pkg.parts[itemIndex]) == null) {
                    UiManager.openSimplePopup("系统错误，请您重新打开");
                    return;
                }

                byte quality = item.quality;
                switch (quality) {
                case 0:
                    // This text box is what onConfirm and onResult read the quantity from.
                    // onResult clears it afterwards, so a later single-item buy falls back to
                    // quantity 1.
                    this.quantityInput = new ConfirmTextBox("请输入数量", "1",
                            8, 2, this, (byte) -1);
                    this.showDisplayable(this.quantityInput);
                    break;
                case 1:
                case 2:
                    this.showPurchaseConfirm(1);
                }
            } else {
                UiManager.openSimplePopup("系统错误，请您重新打开");
            }
            break;
        // Codes 11000 and 29000 both open the view/buy menu.
        case 11000:
        case 29000:
            this.showMenu();
            break;
        default:
            return;
        }

    }

    public final void paintScreen(Graphics graphics) {
        this.window.paint(graphics);

        // names of the previous, current and next package, wrapping around
        for (int slot = 0; slot < 3; ++slot) {
            // Slots 0, 1 and 2 show selectedIndex - 1, selectedIndex and selectedIndex + 1 at x
            // 185, 320 and 455. With four packages and selectedIndex 0, they show 3, 0 and 1.
            int nameIndex = this.selectedIndex + slot - 1;
            if (nameIndex >= this.packageNames.length) {
                nameIndex = 0;
            }

            if (nameIndex < 0) {
                nameIndex = this.packageNames.length - 1;
            }

            // With an empty list the wrapped index is -1 or 0, so this check draws nothing. With
            // one package, all three slots repeat the same name.
            if (nameIndex >= 0 && nameIndex < this.packageNames.length) {
                drawText(graphics, this.packageNames[nameIndex],
                        185 + slot * 135, 22, 16554754, 0, ANCHOR_CENTER);
            }
        }

        if (this.state != 0) {
            if (this.state == 1) {
                this.itemList.paint(graphics);
                setClip(graphics, 0, 0, MainGameCanvas.viewWidth,
                        MainGameCanvas.viewHeight);
                setColor(graphics, 16773120);
                drawString(graphics, "背包", 55, 290, ANCHOR_LEFT);
                // Bag usage is shown as occupied slots over total slots, followed by the player's
                // yuanbao beside the money icon.
                String within = "[" + GameItemManager.itemCount + "/"
                        + GameItemManager.ownedItems.length + "]";
                drawString(graphics, within, 115, 290, ANCHOR_LEFT);
                IconRenderer.drawIcon(GameResources.ICON_MONEY, graphics,
                        500, 290, -1, UiScreen.ANCHOR_LEFT, 1, true);
                drawString(graphics, String.valueOf(GameState.yuanbao),
                        530, 290, ANCHOR_LEFT);
                Image img;
                // The page bar and arrows are drawn only when frame 29 of the second UI image is
                // available.
                if (GameResources.uiModel != null
                        && (img = GameResources.uiModel.images[1]
                                .getFrame(29)) != null) {
                    ScrollText.drawScoreBar(graphics, 250,
                            MainGameCanvas.viewHeight - 35,
                            (byte) this.itemList.currentPage,
                            (byte) this.itemList.pageCount);
                    // The same image is drawn with Sprite.TRANS_ROT90 (5) on the left and
                    // TRANS_MIRROR_ROT270 (4) on the right; the two transforms are horizontal
                    // mirrors of each other.
                    graphics.drawRegion(img, 0, 0, img.getWidth(),
                            img.getHeight(), 5,
                            (MainGameCanvas.viewWidth >> 2) + 20,
                            MainGameCanvas.viewHeight - 40, ANCHOR_CENTER);
                    graphics.drawRegion(
                            img,
                            0,
                            0,
                            img.getWidth(),
                            img.getHeight(),
                            4,
                            (MainGameCanvas.viewWidth >> 2) * 3 - 35,
                            MainGameCanvas.viewHeight - 40, ANCHOR_CENTER);
                }
            }
        } else {
            graphics.setColor(16711680);
            graphics.drawString("正在加载...",
                    MainGameCanvas.viewWidth >> 1,
                    MainGameCanvas.viewHeight >> 1, ANCHOR_CENTER);
        }
    }

    /**
     * Resets to the loading state on each entry. selectedIndex is not reset here, so the first
     * rows come from the package last shown.
     */
    public final void onEnter() {
        EventBus.addListener((short) -570, this);
        ListPacketHandler.isDone();
        this.state = 0;
        this.window = new DialogWindow(DialogWindow.FRAME_36, "");
        // Five columns match the five cells that buildItems gives each row, with widths 50, 50,
        // 50, 130 and 50.
        int[] labels = new int[] { 40, 41, 41, 100, 245 };
        byte[] align = new byte[] { 1, 1, 1, 0, 0 };
        int[] width = new int[] { 50, 50, 50, 130, 50 };
        int[] color = new int[] { 0, 0, 0, 16711680, 16711680 };
        this.itemList = new PagedList(GraphicUtil.marginX,
                GraphicUtil.marginY + 10, (GraphicUtil.contentWidth >> 1) - 20,
                150, 200, GraphicUtil.fontHeight + 5, this.buildItems(), this);
        this.itemList.setColumns(labels, color, width, align);
        this.itemList.highlightSelected = true;
        this.itemList.columnsPerPage = 2;
        this.itemList.columnGap = 30;
        this.loadPackageNames();
    }

    /**
     * Reallocates the array to the current list size; a null package leaves its name null.
     */
    private void loadPackageNames() {
        this.packageNames = new String[ListPacketHandler.listItems.size()];

        for (int i = 0; i < this.packageNames.length; ++i) {
            Package entry;
            if ((entry = (Package) ListPacketHandler.listItems.elementAt(i)) != null) {
                this.packageNames[i] = entry.name;
            }
        }

    }

    /**
     * Returns null when there is no list, when the selected index is past its end, or when the
     * package or its parts are null. A null part leaves a null row in its place, so row indices
     * stay equal to pkg.parts indices, which onKey and onResult rely on.
     */
    private MenuItem[] buildItems() {
        if (ListPacketHandler.listItems == null) {
            return null;
        } else if (ListPacketHandler.listItems.size() <= this.selectedIndex) {
            return null;
        } else {
            Package pkg;
            if ((pkg = (Package) ListPacketHandler.listItems
                    .elementAt(this.selectedIndex)) != null && pkg.parts != null) {
                MenuItem[] listItems = new MenuItem[pkg.parts.length];
                for (int i = 0; i < pkg.parts.length; ++i) {
                    ItemInfo item;
                    if ((item = pkg.parts[i]) != null) {
                        (listItems[i] = new MenuItem()).initCells(5);
                        // Each number is added to 10 before being appended as text, and 45 follows
                        // as plain digits: if ICON_MONEY were 3, this cell would read "/Z1345z/".
                        listItems[i].setCell(0, "/Z" + (GameResources.ICON_MONEY
                                + 10) + 45 + "z/");
                        byte enhance;
                        // The gem cell is filled only when Item.getImage returns a positive value
                        // for the item type; otherwise it holds empty text.
                        if ((enhance = Item.getImage(item.type)) > 0) {
                            listItems[i]
                                    .setCell(
                                            1,
                                            "/Z"
                                                    + (GameResources.ICON_GEM + 10)
                                                    + (enhance + 10) + "z/");
                        } else {
                            listItems[i].setCell(1, "");
                        }

                        // An item of level 5 in slot 2 gives "/Z1512z/".
                        listItems[i].setCell(2, "/Z" + (item.level + 10)
                                + (item.slotIndex + 10) + "z/");
                        // The name colour comes from passing the item's type to
                        // colorHexForQuality.
                        listItems[i]
                                .setCell(
                                        3,
                                        "/Y"
                                                + Item.colorHexForQuality(item.type)
                                                + item.name + "y/");
                        listItems[i].setCell(4, "/Y0xfff000"
                                + String.valueOf(item.yuanbao) + "y/");
                    }
                }

                return listItems;
            } else {
                return null;
            }
        }
    }

    /**
     * At most one of menu (9), hide (10), next (3) or previous (2) is acted on per update, checked
     * in that order. The list handles input on every update regardless.
     */
    public final void onUpdate() {
        if (this.checkInput(9, true)) {
            this.showMenu();
        } else if (this.checkInput(10, true)) {
            this.hide();
        } else if (this.checkInput(3, true)) {
            this.nextPackage();
        } else if (this.checkInput(2, true)) {
            this.previousPackage();
        }

        this.itemList.handleInput();
        KeyState.clearAll();
    }

    /**
     * Wraps to the first package past the end, then rebuilds the rows for the new package.
     */
    private void nextPackage() {
        ++this.selectedIndex;
        if (this.selectedIndex >= ListPacketHandler.listItems.size()) {
            this.selectedIndex = 0;
        }

        this.itemList.setItems(this.buildItems());
    }

    /**
     * Wraps from the first package to the last, then rebuilds the rows.
     */
    private void previousPackage() {
        --this.selectedIndex;
        if (this.selectedIndex < 0) {
            this.selectedIndex = ListPacketHandler.listItems.size() - 1;
        }

        this.itemList.setItems(this.buildItems());
    }

    /**
     * Ids 1930 and 1940 come back through onKey.
     */
    private void showMenu() {
        int[] ids = new int[] { 1930, 1940 };
        String[] labels = new String[] { "查　　看", "购　　买" };
        UiManager.pushWindow(new Menu2(ids, labels, this));
        this.window.toggleButtonLabel();
    }

    /**
     * When isOpen is true, the typed text is parsed as the quantity and the purchase summary is
     * shown. The core screen is restored in either case.
     */
    public final void onConfirm(boolean isOpen) {
        if (isOpen) {
            int quantity = 0;
            if (this.quantityInput != null) {
                quantity = Integer.parseInt(this.quantityInput.getString());
            }

            this.showPurchaseConfirm(quantity);
        }

        this.showCoreScreen();
    }

    /**
     * The total is price times quantity: 3 of an item priced 20 shows 60 yuanbao. A missing
     * package or item shows no popup.
     */
    private void showPurchaseConfirm(int quantity) {
        Package pkg = ListPacketHandler.getEntry(this.selectedIndex);
        int itemIndex = this.itemList.getSelectedIndex();
        ItemInfo item;
        if (pkg != null && pkg.parts != null
                && pkg.parts.length > itemIndex
                && (item = pkg.parts[itemIndex]) != null) {
            String name = item.name;
            short price = item.yuanbao;
            String message = "购入" + name + " X " + quantity + "总计花费"
                    + price * quantity + "元宝。";
            // Passing this as the callback routes the player's answer to onResult.
            UiManager.openCallbackPopup(message, (short) -1, null,
                    this, true);
        }
    }

    /**
     * Repeats the package and selection checks, because event -570 can rebuild the list while the
     * popup is open. The quantity is read again from the text box or defaults to 1, and the
     * package id is sent as the sceneId of a new MapData.
     */
    public final void onResult(boolean isConfirmed, int menuId, Object source) {
        if (isConfirmed) {
            Package pkg;
            if ((pkg = ListPacketHandler.getEntry(this.selectedIndex)) == null
                    || this.itemList == null || pkg.parts == null
                    || this.itemList.getSelectedIndex() >= pkg.parts.length) {
                UiManager.openSimplePopup("购买失败，请重新尝试");
            } else {
                int itemIndex = this.itemList.getSelectedIndex();
                int quantity = 1;
                if (this.quantityInput != null) {
                    quantity = Integer.parseInt(this.quantityInput.getString());
                }

                ItemInfo item = pkg.parts[itemIndex];
                MapData sceneObject;
                (sceneObject = new MapData()).sceneId = pkg.id;
                ItemShop.buyItem(sceneObject, itemIndex, item, quantity);
            }
        }

        this.quantityInput = null;
    }

    public final void onMessage(Packet packet) {
    }

    /**
     * On event -570, the rows and names are rebuilt, releaseBackground is called and state 1 makes
     * the list visible.
     */
    public final void onEvent(int eventId, Object eventData) {
        switch (eventId) {
        case -570:
            this.itemList.setItems(this.buildItems());
            this.loadPackageNames();
            this.releaseBackground();
            this.state = 1;
            break;
        default:
        }
    }

    /**
     * Touches go first to the base class, then to the list. Otherwise, fixed regions switch
     * package (top left, top right) or page (bottom); these return false except when the page
     * wraps to the last one.
     */
    public final boolean handleTouch(int x, int y) {
        if (super.handleTouch(x, y)) {
            return true;
        } else if (this.itemList != null
                && this.itemList.handlePointerPressed(x, y)) {
            return true;
        } else {
            if (GraphicUtil.isPointInRect(x, y, 65, 17, 207, 40)) {
                this.previousPackage();
            }

            if (GraphicUtil.isPointInRect(x, y, 380, 17, 200, 40)) {
                this.nextPackage();
            }

            if (GraphicUtil
                    .isPointInRect(x, y, 240, MainGameCanvas.viewHeight - 40,
                            220, 30)) {
                this.itemList.nextPage();
            }

            if (GraphicUtil.isPointInRect(x, y, 160,
                    MainGameCanvas.viewHeight - 40, 80, 30)) {
                // Pages are numbered from 1, so going back from page 1 wraps to pageCount.
                if (this.itemList.currentPage == 1) {
                    this.itemList.currentPage = this.itemList.pageCount;
                    return true;
                }

                this.itemList.previousPage();
            }

            return false;
        }
    }
}
