/*
 * Runs the warehouse screen, where the player moves items between a bag grid and a storage grid
 * and sends deposit, withdraw, move, sort, discard and expand requests to the server. onEnter
 * requests the storage contents and waits in state 10, and the 143 reply fills items and switches
 * to state 20. Messages 146 and 148 patch storage and post event -1100, which rebuilds both grids,
 * while 600 refreshes only the bag. Menu choices come back through onKey by their ids, and a move
 * keeps its source slot in selectedIndex until a second confirm sends or cancels it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StorageScreen extends UiScreen implements ResultListener, ResponseHandler {
    /**
     * Title frame, created and painted only on platform 10.
     */
    private DialogWindow titleLabel;
    /**
     * Storage slots indexed by server slot number; the length is the capacity and null marks an
     * empty slot.
     */
    private Item[] items;
    /**
     * 0 before onEnter, 10 while waiting for the contents, 20 once they have arrived; paintScreen
     * and onUpdate do nothing for other values.
     */
    private byte state;
    /**
     * 1 means the storage grid has focus and 0 the bag grid; it decides which grid updates and
     * which move packet transferItem sends.
     */
    private byte activePane = 1;
    /**
     * Source slot of a pending move in the focused grid, or -1 when no move is pending.
     */
    private int selectedIndex;
    private ItemGrid bagGrid;
    private ItemGrid storeGrid;
    /**
     * -1 until the server sends a price; a value above 0 is the price of the next expansion, and 0
     * means the limit is reached.
     */
    private short expandCost = -1;
    /**
     * Screen positions for the currency row, expansion line and loading text, assigned only on
     * platform 10.
     */
    private int goldY;
    private int expandY;
    private int goldX;
    private int ingotX;
    private int expandX;
    private int expandLabelX;
    private int loadingX;
    private int loadingY;

    /**
     * Unregisters the same five message ids that onEnter registers.
     */
    public final void onExit() {
        EventBus.removeListener((short)143, this);
        EventBus.removeListener((short)-1100, this);
        EventBus.removeListener((short)146, this);
        EventBus.removeListener((short)148, this);
        EventBus.removeListener((short)600, this);
    }

    /**
     * Handles the Menu2 ids built in showItemMenu plus raw key codes; cases that end in break go
     * on to refreshTitle, and the others return without it.
     */
    public final void onKey(int i) {
        switch (i) {
            case 0:
                // Only on platform 10 does id 0 skip the title refresh.
                if (!(GameConfig.platform == 10)) {
                    break;
                } else {
                    return;
                }
            case 450:
                // The index is narrowed to a byte, so only slots 0 to 127 pass the range check.
                byte b = (byte) this.bagGrid.selectedIndex;
                if (b >= 0 && b < GameItemManager.ownedItems.length) {
                    Item item = GameItemManager.ownedItems[b];
                    if (item != null) {
                        // Equipment that still holds gems, or any item with rarity above 0, asks
                        // for confirmation under context 31, and onResult discards it only after
                        // the player agrees; other items are discarded at once.
                        if (item.isEquipment()) {
                            EquipDetail equipDetail = (EquipDetail) GameItemManager.itemSets.get(new Integer(item.code));
                            if (equipDetail != null && equipDetail.gemList.size() > 0) {
                                UiManager.openCallbackPopup("[" + item.name + "]上面可还有珍贵的宝石呢，您确定要丢弃它么？", (short) 31, null, this, true);
                                break;
                            }
                        }
                        if (item.rarity > 0) {
                            UiManager.openCallbackPopup("[" + item.name + "]是很稀有的物品，您确定要丢弃它么？", (short) 31, null, this, true);
                            break;
                        }
                        this.discardItem();
                    }
                }
                break;
            case 490:
                // Bag sort request with no payload.
                PacketWriter packet = PacketWriter.obtain((short) 106);
                NetworkClient.queuePacket(packet);
                break;
            case 493:
                // Starting a move in the bag records the cursor slot only if it holds a positive
                // count; otherwise any earlier mark is cleared.
                if (this.bagGrid.getSelectedItem() == null) {
                    this.selectedIndex = -1;
                    this.bagGrid.markedIndex = -1;
                    break;
                } else {
                    int bagIndex = this.bagGrid.selectedIndex;
                    Item bagItem = GameItemManager.ownedItems[bagIndex];
                    if (bagItem == null || bagItem.count <= 0) {
                        this.selectedIndex = -1;
                        this.bagGrid.markedIndex = -1;
                        break;
                    } else {
                        this.selectedIndex = this.bagGrid.selectedIndex;
                        break;
                    }
                }
            case 1990:
                if (this.bagGrid == null) {
                    UiManager.openSimplePopup("系统错误，请重新打开界面。");
                    break;
                } else {
                    byte b2 = (byte) this.bagGrid.selectedIndex;
                    if (b2 < 0) {
                        UiManager.openSimplePopup("系统错误，请重新打开界面。");
                        break;
                    } else {
                        // Deposit sends the bag slot under packet 144.
                        PacketWriter packet2 = PacketWriter.obtain((short) 144);
                        packet2.writeByte(b2);
                        NetworkClient.queuePacket(packet2);
                        break;
                    }
                }
            case 2000:
                Item viewed = null;
                if (this.activePane == 0) {
                    // Takes the item under the cursor of the focused grid and asks GameItemManager
                    // for its details; an empty pick shows the error popup and skips the title
                    // refresh.
                    if (GameItemManager.ownedItems != null && GameItemManager.ownedItems.length >= this.bagGrid.selectedIndex) {
                        viewed = GameItemManager.ownedItems[this.bagGrid.selectedIndex];
                    }
                } else if (this.activePane == 1 && this.items != null && this.items.length >= this.storeGrid.selectedIndex) {
                    viewed = this.items[this.storeGrid.selectedIndex];
                }
                if (viewed == null) {
                    UiManager.openSimplePopup("系统错误，请重新打开界面。");
                    return;
                }
                GameItemManager.requestRollResult(viewed.type, viewed.id, -1);
                break;
            case 2010:
                // Same rule as id 493, applied to the storage grid.
                if (this.storeGrid.getSelectedItem() == null) {
                    this.selectedIndex = -1;
                    this.storeGrid.markedIndex = -1;
                    break;
                } else {
                    int selectedIndex = this.storeGrid.selectedIndex;
                    if (items[selectedIndex] == null || items[selectedIndex].count <= 0) {
                        this.selectedIndex = -1;
                        this.storeGrid.markedIndex = -1;
                        break;
                    } else {
                        this.selectedIndex = this.storeGrid.selectedIndex;
                        break;
                    }
                }
            case 2030:
                // Storage sort request with no payload.
                NetworkClient.queuePacket(PacketWriter.obtain((short) 211));
                break;
            case 2040:
                // Expanding needs a positive price, and agreeing to the confirm under context 33
                // makes onResult send packet 147.
                if (this.expandCost > 0) {
                    UiManager.openCallbackPopup("扩充仓库需要元宝" + ((int) this.expandCost) + "，是否扩充？", (short) 33, null, this, true);
                    break;
                } else {
                    UiManager.openSimplePopup("仓库扩充已达上限。");
                    break;
                }
            case 2050:
                if (this.storeGrid == null) {
                    UiManager.openSimplePopup("系统错误，请重新打开界面。");
                    break;
                } else {
                    byte b3 = (byte) this.storeGrid.selectedIndex;
                    if (b3 >= 0) {
                        // Withdraw sends the storage slot under packet 145.
                        PacketWriter packet3 = PacketWriter.obtain((short) 145);
                        packet3.writeByte(b3);
                        NetworkClient.queuePacket(packet3);
                        break;
                    } else {
                        UiManager.openSimplePopup("系统错误，请重新打开界面。");
                        break;
                    }
                }
            case 29000:
            case 13000:
                // These menu keys only act once the contents have loaded.
                if (this.state == 20) {
                    showItemMenu();
                    return;
                }
                return;
            case 14000:
            case 12000:
                return;
            case 30000:
                // The confirm key completes a pending move and does nothing when none is pending.
                if (this.selectedIndex >= 0) {
                    transferItem();
                }
                return;
        }
        refreshTitle();
    }

    /**
     * Builds packet 97 carrying the bag cursor slot and passes it to show.
     */
    private void discardItem() {
        PacketWriter packet = PacketWriter.obtain((short) 97);
        if (this.bagGrid == null) {
            return;
        }
        packet.writeByte(this.bagGrid.selectedIndex);
        show(packet);
    }

    /**
     * Completes a move inside the focused grid, with selectedIndex as the source and the cursor as
     * the destination. For example, marking storage slot 3 and confirming on slot 7 sends packet
     * 210 with bytes 3 then 7, while confirming on the source slot itself cancels. Bag moves use
     * packet 108.
     */
    private void transferItem() {
        if (this.activePane == 1) {
            if (this.storeGrid.selectedIndex == this.selectedIndex) {
                this.selectedIndex = -1;
                this.storeGrid.markedIndex = -1;
                return;
            }
            PacketWriter packet = PacketWriter.obtain((short) 210);
            packet.writeByte(this.selectedIndex);
            packet.writeByte(this.storeGrid.selectedIndex);
            NetworkClient.queuePacket(packet);
            this.storeGrid.markedIndex = -1;
        } else if (this.activePane == 0) {
            if (this.bagGrid.selectedIndex == this.selectedIndex) {
                this.selectedIndex = -1;
                this.bagGrid.markedIndex = -1;
                return;
            }
            PacketWriter packet2 = PacketWriter.obtain((short) 108);
            packet2.writeByte(this.selectedIndex);
            packet2.writeByte(this.bagGrid.selectedIndex);
            NetworkClient.queuePacket(packet2);
            this.bagGrid.markedIndex = -1;
        }
        // Every path that did not cancel ends the pending move here.
        this.selectedIndex = -1;
    }

    public final void paintScreen(Graphics g) {
        // Paints only in states 10 and 20, drawing the title frame first on platform 10.
        switch (GameConfig.platform) {
            case 10:
                this.titleLabel.paint(g);
                break;
        }
        switch (this.state) {
            case 10:
                setColor(g, 16711680);
                drawString(g, "正在加载...", this.loadingX, this.loadingY, ANCHOR_CENTER);
                break;
            case 20:
                // Status icon frame 0 is drawn beside the gold, and frame 1 beside the ingots and
                // the expansion price.
                IconRenderer.drawIcon(GameResources.statusIcons, g, this.goldX, this.goldY, -1, ANCHOR_RIGHT, 0, true);
                drawText(g, String.valueOf(GameState.instance.gold), this.goldX, this.goldY, 16777215, 0, ANCHOR_LEFT);
                IconRenderer.drawIcon(GameResources.statusIcons, g, this.ingotX, this.goldY, -1, ANCHOR_RIGHT, 1, true);
                drawText(g, String.valueOf(GameState.yuanbao), this.ingotX, this.goldY, 16404561, 0, ANCHOR_LEFT);
                // A negative cost, as before the first reply, draws no expansion line.
                if (this.expandCost > 0) {
                    setColor(g, 16773120);
                    drawString(g, "下格仓库扩充：", this.expandX, this.expandY, ANCHOR_RIGHT);
                    IconRenderer.drawIcon(GameResources.statusIcons, g, this.expandX, this.expandY, -1, ANCHOR_LEFT, 1, true);
                    drawString(g, String.valueOf((int) this.expandCost), this.expandX + 30, this.expandY, ANCHOR_LEFT);
                } else if (this.expandCost == 0) {
                    setColor(g, 16773120);
                    drawString(g, "仓库扩充已达上限。", this.expandLabelX, this.expandY, ANCHOR_CENTER);
                }
                if (this.storeGrid != null) {
                    this.storeGrid.paint(g);
                    // The mark is set after the grid paints, so a new move shows from the next
                    // frame on, and it is reapplied every frame while the move is pending.
                    if (this.selectedIndex >= 0 && this.activePane == 1) {
                        this.storeGrid.markedIndex = this.selectedIndex;
                    }
                }
                if (this.bagGrid != null) {
                    this.bagGrid.paint(g);
                    if (this.selectedIndex >= 0 && this.activePane == 0) {
                        this.bagGrid.markedIndex = this.selectedIndex;
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Sends request 142 and registers for the replies before they can arrive. The storage grid
     * starts with focus, matching activePane 1, and if items is still null here, buildItemViews
     * yields null and that grid starts empty.
     */
    public final void onEnter() {
        PacketWriter packet = PacketWriter.obtain((short) 142);
        NetworkClient.queuePacket(packet);
        this.state = 10;
        EventBus.addListener((short)143, this);
        EventBus.addListener((short)-1100, this);
        EventBus.addListener((short)146, this);
        EventBus.addListener((short)148, this);
        EventBus.addListener((short)600, this);
        // Drops any pending move left from an earlier visit.
        this.selectedIndex = -1;
        switch (GameConfig.platform) {
            case 10:
                this.titleLabel = new DialogWindow(DialogWindow.FRAME_37, "仓库管理");
                ShortcutSlot[] shortcutSlots = GameItemManager.getItemsOfType((byte) 0);
                this.bagGrid = new ItemGrid(340, 70, 170, 210, IconRenderer.cellWidth, IconRenderer.cellHeight, 5, shortcutSlots, this);
                this.bagGrid.pageRows = 5;
                this.bagGrid.clearSelection();
                this.bagGrid.showArrows = true;
                this.storeGrid = new ItemGrid(35, 70, 170, 210, IconRenderer.cellWidth, IconRenderer.cellHeight, 5, this.buildItemViews(), this);
                this.storeGrid.pageRows = 5;
                this.storeGrid.openList();
                this.storeGrid.showArrows = true;
                this.expandY = 290;
                this.goldY = 290;
                this.goldX = 390;
                this.ingotX = 520;
                this.expandX = 160;
                // The loading text and the limit message are centered at a quarter of the view
                // width, on the storage side of the screen.
                this.expandLabelX = MainGameCanvas.viewWidth >> 2;
                this.loadingX = MainGameCanvas.viewWidth >> 2;
                this.loadingY = MainGameCanvas.viewHeight >> 1;
                return;
            default:
                return;
        }
    }

    /**
     * Turns storage items into grid slots in the same positions: empty slots stay null, and a null
     * items array yields null. A stack count is shown only when both count and stackLimit exceed
     * 1, and the secondary icon frame comes from the item's rarity.
     */
    private ShortcutSlot[] buildItemViews() {
        if (this.items == null) {
            return null;
        }
        ShortcutSlot[] views = new ShortcutSlot[this.items.length];
        for (int i = 0; i < views.length; i++) {
            Item item = this.items[i];
            if (item != null) {
                views[i] = new ShortcutSlot();
                views[i].text = item.name;
                views[i].primaryHolder.index = item.index;
                views[i].primaryHolder.kind = item.getKind();
                if (item.count > 1 && item.stackLimit > 1) {
                    // The count is narrowed to a byte for display.
                    views[i].primaryHolder.phase = (byte) item.count;
                }
                views[i].itemId = item.id;
                views[i].secondaryHolder.kind = GameResources.defaultItemIcon;
                views[i].secondaryHolder.index = Item.getImage(item.rarity);
            }
        }
        return views;
    }

    /**
     * KeyState.clearAll runs after every state, so a key press acts only in the frame that reads
     * it.
     */
    public final void onUpdate() {
        switch (this.state) {
            case 10:
                if (checkInput(10, true)) {
                    hide();
                    break;
                }
                break;
            case 20:
                // Key 9 opens the menu or finishes a pending move, and key 10 closes the screen.
                if (checkInput(9, true)) {
                    showItemMenu();
                } else if (checkInput(10, true)) {
                    hide();
                }
                // Key 21 switches focus between the grids and drops any pending move, since a move
                // stays within one grid.
                if (checkInput(21, true)) {
                    clearSelection();
                    if (this.activePane == 1) {
                        this.bagGrid.openList();
                        this.storeGrid.clearSelection();
                        this.activePane = 0;
                    } else if (this.activePane == 0) {
                        this.bagGrid.clearSelection();
                        this.storeGrid.openList();
                        this.activePane = 1;
                    }
                }
                if (this.activePane == 1) {
                    this.storeGrid.update();
                } else if (this.activePane == 0) {
                    this.bagGrid.update();
                }
                // Hand focus to the other grid when the cursor moves past its edge
                if (this.activePane == 0) {
                    // Leaving the last bag slot with direction 0 or 2 moves focus to storage slot
                    // 0 and resets the bag cursor and page; the bag direction is set to -1 so the
                    // check does not fire again.
                    if ((this.bagGrid.selectedIndex == this.bagGrid.items.length - 1 && this.bagGrid.direction == 0) || (this.bagGrid.selectedIndex == this.bagGrid.items.length - 1 && this.bagGrid.direction == 2)) {
                        this.activePane = 1;
                        this.bagGrid.clearSelection();
                        this.storeGrid.openList();
                        this.storeGrid.selectedIndex = 0;
                        this.bagGrid.direction = -1;
                        this.bagGrid.selectedIndex = 0;
                        this.bagGrid.pageIndex = 0;
                        this.clearSelection();
                    }
                } else if (this.activePane == 1) {
                    // Storage slot 0 with direction 1 or 3 sends focus back to bag slot 0.
                    if ((this.storeGrid.selectedIndex == 0 && this.storeGrid.direction == 1) || (this.storeGrid.selectedIndex == 0 && this.storeGrid.direction == 3)) {
                        this.activePane = 0;
                        this.storeGrid.clearSelection();
                        this.bagGrid.openList();
                        this.bagGrid.selectedIndex = 0;
                        this.storeGrid.direction = -1;
                        this.storeGrid.pageIndex = 0;
                        this.clearSelection();
                    }
                }
                break;
        }
        KeyState.clearAll();
    }

    /**
     * With no pending move, opens a Menu2 whose ids are the onKey cases for the focused grid, and
     * an empty slot, or one with itemId below 0, gets only sort and expand. With a pending move,
     * the same key completes it through transferItem instead.
     */
    private void showItemMenu() {
        if (this.selectedIndex < 0) {
            int[] ids = null;
            String[] names = null;
            ShortcutSlot focus = null;
            if (this.activePane == 0) {
                if (this.bagGrid != null) {
                    focus = this.bagGrid.getSelectedItem();
                }
            } else if (this.activePane == 1 && this.storeGrid != null) {
                focus = this.storeGrid.getSelectedItem();
            }
            switch (this.activePane) {
                case 0:
                    if (focus == null || focus.itemId < 0) {
                        ids = new int[]{490, 2040};
                        names = new String[]{"背包整理", "仓库扩充"};
                        break;
                    } else {
                        ids = new int[]{1990, 2000, 493, 450, 490, 2040};
                        names = new String[]{"存放物品 ", "查看物品", "移动物品", "丢弃物品", "背包整理", "仓库扩充"};
                        break;
                    }
                case 1:
                    if (focus == null || focus.itemId < 0) {
                        ids = new int[]{2030, 2040};
                        names = new String[]{"物品整理", "仓库扩充"};
                        break;
                    } else {
                        ids = new int[]{2050, 2000, 2010, 2030, 2040};
                        names = new String[]{"提取物品 ", "查看物品", "移动物品", "物品整理", "仓库扩充"};
                        break;
                    }
            }
            UiManager.pushWindow(new Menu2(ids, names, this));
            this.refreshTitle();
            return;
        }
        transferItem();
    }

    /**
     * Needs both grids to exist, and clears only the move marks, not the cursors.
     */
    private void clearSelection() {
        this.selectedIndex = -1;
        this.bagGrid.markedIndex = -1;
        this.storeGrid.markedIndex = -1;
    }

    /**
     * Only platform 10 has a title button to update.
     */
    private void refreshTitle() {
        switch (GameConfig.platform) {
            case 10:
                this.titleLabel.toggleButtonLabel();
                return;
            default:
                return;
        }
    }

    /**
     * Each case reads fields in the exact order the server writes them, so a skipped read would
     * misalign every later field.
     */
    public final void onMessage(Packet packet) {
        switch (packet.type) {
            case 143:
                // Reads from the start: a short expansion price, a byte capacity, a byte item
                // count, then for each item an int count, a byte slot, the common item fields and,
                // for equipment, its details.
                packet.rewind();
                this.expandCost = packet.readShort();
                byte capacity = packet.readByte();
                int count = packet.readByte();
                // A negative capacity gives an empty array.
                this.items = new Item[capacity < 0 ? 0 : capacity];
                for (int i2 = 0; i2 < count; i2++) {
                    Item item = new Item();
                    item.count = packet.readInt();
                    item.slot = packet.readByte();
                    GameItemManager.readItem(packet, item);
                    if (item.isEquipment()) {
                        GameItemManager.readItemDetails(packet, item);
                    }
                    // Items whose slot lies outside the capacity are still read, which keeps the
                    // stream aligned, but are not stored; with capacity 20, an item for slot 25 is
                    // dropped.
                    if (item.slot >= 0 && item.slot < this.items.length) {
                        this.items[item.slot] = item;
                    }
                }
                this.state = 20;
                EventBus.addListener((short)-1100, this);
                return;
            case 146:
                // Slot change: action 0 empties the slot, and action 1 skips one byte, then reads
                // a byte count and the item fields into the existing item or a new one.
                byte slot = packet.readByte();
                byte action = packet.readByte();
                Item[] it = this.items;
                boolean inRange = it != null && slot >= 0 && slot < it.length;
                if (action == 0) {
                    if (inRange) {
                        it[slot] = null;
                    }
                } else if (action == 1) {
                    packet.readByte();
                    byte count2 = packet.readByte();
                    Item item2 = inRange ? it[slot] : null;
                    if (item2 == null) {
                        item2 = new Item();
                        // An out-of-range slot is still parsed into a throwaway item, so the
                        // packet is fully consumed without touching the array.
                        if (inRange) {
                            it[slot] = item2;
                        }
                        item2.slot = slot;
                    }
                    item2.count = count2;
                    GameItemManager.readItem(packet, item2);
                    if (item2.isEquipment()) {
                        GameItemManager.readItemDetails(packet, item2);
                    }
                }
                // Both grids are rebuilt through onEvent.
                EventBus.postEvent((short)-1100, null);
                return;
            case 148:
                // The new price arrives as an int and is truncated to a short; the second int is
                // skipped, and the third is the number of added slots.
                this.expandCost = (short) packet.readInt();
                packet.readInt();
                int newLimit = packet.readInt();
                if (newLimit < 0) {
                    newLimit = 0;
                }
                int oldCapacity = this.items == null ? 0 : this.items.length;
                // Grows the array and keeps every slot in place: 20 slots plus 5 gives 25, with
                // slots 0 to 19 copied and 20 to 24 empty.
                Item[] newItems = new Item[oldCapacity + newLimit];
                for (int i3 = 0; i3 < oldCapacity; i3++) {
                    newItems[i3] = this.items[i3];
                }
                this.items = null;
                this.items = newItems;
                EventBus.postEvent((short)-1100, null);
                return;
            case 600:
                // Bag change: reloads the bag slots, fills in their details and replaces only the
                // bag grid.
                ShortcutSlot[] slots = GameItemManager.getItemsOfType((byte) 0);
                GameItemManager.fillItemInfos((byte) 0, slots);
                this.bagGrid.setItems(slots);
                return;
            default:
                return;
        }
    }

    public final void onEvent(int eventType, Object data) {
        switch (eventType) {
            // Rebuilds the storage grid from items and the bag grid from GameItemManager.
            case -1100:
                this.storeGrid.setItems(buildItemViews());
                ShortcutSlot[] items2 = GameItemManager.getItemsOfType((byte) 0);
                this.bagGrid.setItems(items2);
                return;
            default:
                return;
        }
    }

    /**
     * Acts only on confirmation: context 31 discards the bag cursor item, and 33 sends expansion
     * request 147.
     */
    public final void onResult(boolean confirmed, int contextId, Object data) {
        if (confirmed) {
            switch (contextId) {
                case 31:
                    discardItem();
                    return;
                case 33:
                    PacketWriter packet = PacketWriter.obtain((short) 147);
                    NetworkClient.queuePacket(packet);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * A touch on a grid gives it focus, clears the other grid and any pending move, and resets the
     * shared touch coordinates to -1, with storage checked first. Returns true for every touch,
     * even one outside both grids.
     */
    public final boolean handleTouch(int x, int y) {
        if (super.handleTouch(x, y)) {
            return true;
        }
        if (this.storeGrid != null && this.storeGrid.handleTouch(x, y)) {
            clearSelection();
            this.storeGrid.openList();
            this.bagGrid.clearSelection();
            ItemGrid.touchX = -1;
            ItemGrid.touchY = -1;
            this.activePane = 1;
            return true;
        } else if (this.bagGrid != null && this.bagGrid.handleTouch(x, y)) {
            clearSelection();
            this.bagGrid.openList();
            this.storeGrid.clearSelection();
            ItemGrid.touchX = -1;
            ItemGrid.touchY = -1;
            this.activePane = 0;
            return true;
        } else {
            return true;
        }
    }
}
