/*
 * Runs the auction house screen, where the player searches listings, pages and sorts them, filters
 * by level, bids, buys out, puts owned items up for sale and views their own auctions and bids.
 * refreshList gathers the keyword, quality tab, category tab, level filter, page and sort settings
 * and sends them through AuctionManager.sendAuction. The reply arrives in onMessage as type 120,
 * fills the items array, and buildListRows turns it into rows for the paged list. The items array,
 * the list selection index, the focus byte state and listMode are shared by the key, touch, menu
 * and reply handlers. The constructor registers sixteen event ids and onExit removes the same
 * sixteen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AuctionScreen extends UiScreen implements BoolCallback, ResultListener,
        ResponseHandler, CommandListener {
    /**
     * Header x positions, read through columnX when paintScreen draws the column titles.
     */
    private static final int COL_ICON_X    = 45;
    private static final int COL_NAME_X    = 150;
    private static final int COL_LEVEL_X   = 450;
    private static final int COL_PRICE_X   = 510;
    /**
     * Left edges of the quality and category tabs; they seed tabPositions and the TextList
     * positions in onEnter.
     */
    private static final int TAB_COLOR_X   = 304;
    private static final int TAB_CAT_X     = 464;

    /**
     * Action code handed to ItemPickerDialog when case 990 opens the picker for listing an item.
     */
    private static final byte PICKER_ACTION_BID   = 3;

    private DialogWindow titleBar;
    /**
     * One text box serves two uses: keyword search in mode 0 and bid price in mode 1. Each use
     * replaces it when the mode differs, so the typed keyword survives a bid only through
     * searchKeyword.
     */
    private ConfirmTextBox searchBox;
    private TextList colorTabs;
    private TextList categoryTabs;
    private ItemPickerDialog itemPicker;
    /**
     * Built anew by openBidForm for each listing and set to null once its confirm command is
     * handled.
     */
    private InputForm bidForm;         
    /**
     * Kept between openings, so the last level values are reused, until checkTabChange or a
     * confirmed filter sets it to null. After that, refreshes send -1 for both levels.
     */
    private InputForm filterForm;      

    private PagedList itemListView;
    /**
     * Indices match the list rows, so getSelectedItem looks an entry up directly by the list's
     * selected index. Replies that are not forced append to this array rather than replace it.
     */
    private AuctionItem[] items;
    private Image[] icons;
    /**
     * 0 is the keyword box, 1 the quality tab and 2 the category tab, matching the three focus
     * rectangles in paintScreen.
     */
    private byte selectedTab;
    // -1 = filter bar has focus, 1 = result list has focus
    private byte state = -1;

    /**
     * pageIndex is 1-based and wraps at both ends. pageCount comes from reply 120 or is computed
     * locally by showSellerList and showBidList.
     */
    private int pageCount = 2;
    private int pageIndex = 1;

    /**
     * sortMode is 1, 2 or 3 as set by menu ids 1040, 1060 and 1090. sortOrder is 1 or -1. Mode 3
     * with order -1 is the default, and checkTabChange restores it.
     */
    private byte sortMode  = 3;
    private byte sortOrder = -1;

    private int[] columnX = new int[] { COL_ICON_X, COL_NAME_X, COL_LEVEL_X, COL_PRICE_X };

    /**
     * Each row holds a tab's x and its hit width for handleTouch. Row 0 only supplies the x where
     * the keyword text is drawn, because the touch loop starts at row 1.
     */
    private int[][] tabPositions = {
            { GraphicUtil.marginX + 40, 260 },
            { TAB_COLOR_X, 88 },
            { TAB_CAT_X, 118 }
    };

    /**
     * Category and quality values (tab index minus 1) sent with the last query; checkTabChange
     * compares them with the tabs' current indices.
     */
    private byte   lastCategory = -1;
    private byte   lastColor    = -1;
    // 0 = search results, 1 = own auctions, 2 = own bids
    private byte   listMode     = 0;
    /**
     * Set by refreshList from its force flag and read by reply 120. When true the reply replaces
     * items; when false it is appended.
     */
    private boolean refreshing;
    private String searchKeyword = "";

    /**
     * Subscribes to the six reply types that onMessage switches on and to the ten negative error
     * ids shown by onEvent.
     */
    public AuctionScreen() {
        EventBus.addListener((short) 120, this);
        EventBus.addListener((short) 111, this);
        EventBus.addListener((short) 113, this);
        EventBus.addListener((short) 129, this);
        EventBus.addListener((short) 127, this);
        EventBus.addListener((short) 117, this);
        EventBus.addListener((short) -820, this);
        EventBus.addListener((short) -840, this);
        EventBus.addListener((short) -860, this);
        EventBus.addListener((short) -830, this);
        EventBus.addListener((short) -850, this);
        EventBus.addListener((short) -810, this);
        EventBus.addListener((short) -870, this);
        EventBus.addListener((short) -880, this);
        EventBus.addListener((short) -890, this);
        EventBus.addListener((short) -910, this);
    }

    /**
     * Sends the first query before any tab exists. refreshList therefore finds both tab lists null
     * and sends -1 for category and quality.
     */
    public final void onEnter() {
        refreshList(true);

        titleBar = new DialogWindow(DialogWindow.FRAME_23, "拍卖行");

        colorTabs = new TextList(
                new String[] { "全", "白", "绿", "蓝", "紫" },
                tabPositions[1][0] + 30, GraphicUtil.marginY + 15);

        categoryTabs = new TextList(
                new String[] { "全部", "物品", "武器", "防具" },
                tabPositions[2][0] + 22, GraphicUtil.marginY + 15);

        // Icon images are every frame of the sprite sheet selected by GameResources.spriteId.
        SpriteSheet sheet = GameResources.getSprite(GameResources.spriteId);
        this.icons = new Image[sheet.frameCount];
        for (int i = 0; i < this.icons.length; i++)
            this.icons[i] = sheet.getFrame(i);

        // The list starts from whatever items already holds. buildListRows returns null when no
        // reply has arrived yet.
        itemListView = new PagedList(
                GraphicUtil.marginX, 180,
                MainGameCanvas.viewWidth - 100, 120,
                100,
                GraphicUtil.fontHeight,
                buildListRows(),
                this);

        itemListView.pagerVisible = true;
        itemListView.highlightSelected = true;

        // Five cell columns that line up with the five cells buildListRows fills for each row.
        int[] cols = new int[] {
                GraphicUtil.marginX + 30,
                GraphicUtil.marginX + 30,
                GraphicUtil.marginX + 100,
                450, 500
        };
        byte[] colTypes = new byte[] { 1, 1, 0, 0, 0 };
        int[]  colWidths = new int[] { 45, 50, 300, 40, 60 };
        int[]  colColors = new int[] { 0, 0, 0, 16771584, 16771584 };
        itemListView.setColumns(cols, colColors, colWidths, colTypes);
    }

    /**
     * Builds one five-cell row per auction entry: quality frame, item icon, coloured name, level
     * and current price. A null entry leaves a null row at the same index, so row indices keep
     * matching items.
     */
    private MenuItem[] buildListRows() {
        if (this.items == null) return null;
        MenuItem[] rows = new MenuItem[this.items.length];
        for (int i = 0; i < this.items.length; i++) {
            AuctionItem item = this.items[i];
            if (item == null) continue;

            rows[i] = new MenuItem();
            rows[i].initCells(5);

            // Quality frames are numbered from 10 in the cell markup, so a quality of 2 (frame 9) becomes 19;
            // a negative result maps to -1.
            byte qualIcon = (byte)(Item.getImage(item.quality) + 10);
            if (qualIcon < 10) qualIcon = -1;
            rows[i].setCell(0, "/Z" + (GameResources.qualityBase + 10) + qualIcon + "z/");

            // Icon markup adds 10 to both the sheet number and the frame index, so an icon type of
            // 2 with iconIndex 5 becomes "/Z1215z/". Type 4 entries always use the default icon
            // sheet.
            byte ico = Item.iconTypeOf(item.type);
            if (item.type == 4) ico = GameResources.defaultIcon;

            rows[i].setCell(1, "/Z" + (ico + 10) + (item.iconIndex + 10) + "z/");
            rows[i].setCell(2, "/Y" + Item.colorHexForQuality(item.quality) + item.itemName + "y/");
            rows[i].setCell(3, "" + item.itemLevel);
            rows[i].setCell(4, "" + item.currentPrice);
        }
        return rows;
    }

    /**
     * Handles keys each frame. With the list focused (state 1), key 21 or 3 moves to the next
     * page, key 2 to the previous page and key 4 asks for the selected item's details. With the
     * filter bar focused on the keyword tab, key 4 opens the search box.
     */
    public final void onUpdate() {
        if (state == 1) {
            // On the first row, key 0 makes the method return before the list input, the exit
            // check and the key clearing below run.
            if (itemListView.getSelectedIndex() == 0 && checkInput(0, true)) {
                return;
            }
            if (checkInput(21, true)) {
                nextPage();
            } else if (checkInput(2, true)) {
                // Wraps backward, so page 1 of 2 becomes 0 and then wraps to page 2.
                pageIndex--;
                if (pageIndex > pageCount) pageIndex = 1;
                else if (pageIndex <= 0) pageIndex = pageCount;
                refreshList(false);
            } else if (checkInput(3, true)) {
                nextPage();
            } else if (checkInput(4, true)) {
                // Type 4 entries are requested as type 0, the same mapping openItemDetail uses.
                AuctionItem item = getSelectedItem();
                if (item != null)
                    GameItemManager.requestRollResult(
                            item.type == 4 ? (byte) 0 : item.type,
                            item.sourceBag,
                            item.sourceSlot);
            }
        } else if (state == -1 && selectedTab == 0 && checkInput(4, true)) {
            if (searchBox == null || searchBox.mode != 0)
                searchBox = new ConfirmTextBox("请输入查询关键字", "", 10, 0, this, (byte) 0);
            showDisplayable(searchBox);
        }

        if (itemListView != null) itemListView.handleInput();

        // Key 10 closes any loading indicator and leaves the screen.
        if (checkInput(10, true)) {
            UiManager.closeLoading();
            hide();
        }
        // Clears all keys so one press is not handled again on the next frame.
        KeyState.clearAll();
    }

    /**
     * Wraps forward, so page 2 of 2 becomes page 1. refreshList(false) only sends a query if that
     * page is not already held in items.
     */
    private void nextPage() {
        pageIndex++;
        if (pageIndex > pageCount) pageIndex = 1;
        else if (pageIndex <= 0) pageIndex = pageCount;
        this.refreshList(false);
    }

    /**
     * Requests the selected entry's item details. It does nothing when there are no results or the
     * selection is out of range.
     */
    private void openItemDetail() {
        if (this.items == null) return;
        AuctionItem item = getSelectedItem();
        if (item == null) return;
        GameItemManager.requestRollResult(
                item.type == 4 ? (byte) 0 : item.type,
                item.sourceBag,
                item.sourceSlot);
    }

    /**
     * Compares the tab indices with the values sent last. On a change it drops the level filter,
     * restores the default sort and forces a new query.
     */
    private void checkTabChange() {
        if (lastCategory != categoryTabs.selectedIndex - 1
                || lastColor != colorTabs.selectedIndex - 1) {
            filterForm = null;
            sortMode  = 3;
            sortOrder = -1;
            refreshList(true);
        }
    }

    /**
     * Draws the title, the column headers and the list. It then resets the clip to the whole view
     * before drawing the filter bar over it.
     */
    public final void paintScreen(Graphics g) {
        titleBar.paint(g);
        setColor(g, 0xFFFF00);
        drawString(g, "图标", columnX[0], 140, ANCHOR_LEFT);
        drawString(g, "名称", columnX[1], 140, ANCHOR_CENTER);
        drawString(g, "级别", columnX[2], 140, ANCHOR_CENTER);
        drawString(g, "价格", columnX[3], 140, ANCHOR_CENTER);

        itemListView.paint(g);
        setClip(g, 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);

        // The highlight rectangle marks the selected tab only while the filter bar has focus.
        if (state == -1) {
            setColor(g, 0xFFFF00);
            switch (selectedTab) {
                case 0:
                    drawRect(g, GraphicUtil.marginX + 30, GraphicUtil.marginY + 14, 158, 32);
                    break;
                case 1:
                    drawRect(g, GraphicUtil.marginX + 230, GraphicUtil.marginY + 14, 130, 32);
                    break;
                case 2:
                    drawRect(g, GraphicUtil.marginX + 390, GraphicUtil.marginY + 14, 130, 32);
                    break;
            }
        }

        colorTabs.paint(g);
        categoryTabs.paint(g);
        setColor(g, 0xFFFF00);

        // The keyword shown is the one refreshList sends: the search box's text, or the kept
        // keyword while the shared box holds a bid price.
        String keyword = searchKeyword;
        if (searchBox != null && searchBox.mode == 0)
            keyword = searchBox.getString();
        // An empty keyword shows the placeholder label a few pixels lower than entered text would
        // be drawn.
        if (!keyword.equals(""))
            drawString(g, keyword, tabPositions[0][0], GraphicUtil.marginY + 15, ANCHOR_LEFT);
        else
            drawString(g, "关键字", tabPositions[0][0], GraphicUtil.marginY + 18, ANCHOR_LEFT);

        drawString(g, "品质", tabPositions[1][0] - 40, GraphicUtil.marginY + 18, ANCHOR_LEFT);
        drawString(g, "类型", tabPositions[2][0] - 40, GraphicUtil.marginY + 18, ANCHOR_LEFT);
    }

    /**
     * Unsubscribes every id registered in the constructor and then resumes the game state.
     */
    public final void onExit() {
        EventBus.removeListener((short) 120, this);
        EventBus.removeListener((short) 111, this);
        EventBus.removeListener((short) 113, this);
        EventBus.removeListener((short) 129, this);
        EventBus.removeListener((short) 127, this);
        EventBus.removeListener((short) 117, this);
        EventBus.removeListener((short) -820, this);
        EventBus.removeListener((short) -840, this);
        EventBus.removeListener((short) -860, this);
        EventBus.removeListener((short) -830, this);
        EventBus.removeListener((short) -850, this);
        EventBus.removeListener((short) -810, this);
        EventBus.removeListener((short) -870, this);
        EventBus.removeListener((short) -880, this);
        EventBus.removeListener((short) -890, this);
        EventBus.removeListener((short) -910, this);
        GameState.instance.resume();
    }

    /**
     * Dispatches menu, popup and window action ids. Most cases are the ids that the Menu2 built in
     * case 11000/29000 sends back.
     */
    public final void onKey(int key) {
        AuctionItem item;
        switch (key) {
            case 0:
                titleBar.toggleButtonLabel();
                break;

            // Shows the player's own auctions if they are already loaded. Otherwise it requests
            // them, and reply 113 in onMessage shows the list later.
            case 993:
                if (AuctionManager.pendingAuctions != null)
                    showSellerList();
                else {
                    AuctionManager.requestAuctions();
                    UiManager.openMainScreen();
                }
                break;

            // Same pattern for the player's bids, with the data arriving in reply 129.
            case 995:
                if (AuctionManager.auctionList != null)
                    showBidList();
                else {
                    AuctionManager.requestBids();
                    UiManager.openMainScreen();
                }
                break;

            // Listing needs an owned item list. The picker is created once and then refreshed each
            // time it opens.
            case 990:
                if (GameItemManager.ownedItems == null) {
                    UiManager.createPopup("没有物品可以拍卖", 3000);
                    return;
                }
                if (itemPicker == null) itemPicker = new ItemPickerDialog(this, PICKER_ACTION_BID);
                itemPicker.refreshItems();
                if (itemPicker != null) UiManager.addWindow(itemPicker);
                break;

            // Switches the shared box to bid mode. This discards the keyword text, which
            // refreshList has already saved in searchKeyword.
            case 1010:
                if (searchBox == null || searchBox.mode != 1)
                    searchBox = new ConfirmTextBox("请出价", "", 10, 0, this, (byte) 1);
                showDisplayable(searchBox);
                break;

            case 1030:
                item = getSelectedItem();
                if (item == null) {
                    UiManager.openSimplePopup("您所竞拍的物品不存在，请重新查询。");
                    return;
                }
                // A buyout price of 0 means no buyout is set. The confirmation shows stackCount
                // times buyoutPrice, so 3 items at 50 each shows 150, and the answer returns
                // through onResult with id 37.
                if (item.buyoutPrice == 0) {
                    UiManager.openSimplePopup("此物品未设置一口价");
                    return;
                }
                if (item != null)
                    UiManager.openCallbackPopup(
                            "一口购入需要" + (item.stackCount * item.buyoutPrice) + "金钱",
                            (short) 37, null, this, true);
                break;

            // Choosing the active sort again flips its order; choosing a new one starts ascending
            // at 1. Both restart from page 1 with a forced query.
            case 1040:
                if (sortMode == 1) sortOrder = (byte) -sortOrder;
                else { sortMode = 1; sortOrder = 1; }
                pageIndex = 1;
                refreshList(true);
                break;

            case 1060:
                if (sortMode == 2) sortOrder = (byte) -sortOrder;
                else { sortMode = 2; sortOrder = 1; }
                pageIndex = 1;
                refreshList(true);
                break;

            // Besides sorting, this id is the "item search" entry of the filter bar menu. It
            // returns the list to search results (listMode 0) and keeps mode 3's default order at
            // -1.
            case 1090:
                if (sortMode == 3) sortOrder = (byte) -sortOrder;
                else { sortMode = 3; sortOrder = -1; }
                pageIndex = 1;
                itemListView.setSelectedIndex(1);
                listMode = 0;
                refreshList(true);
                break;

            // Both fields are three-digit text fields starting at 0 and 100. refreshList reads
            // them as bytes.
            case 1103:
                if (filterForm == null) {
                    filterForm = new InputForm("等级过滤");
                    filterForm.addConfirmCommand();
                    filterForm.addBackCommand();
                    filterForm.addTextField("最低级别", "0", 3, 2);
                    filterForm.addTextField("最高级别", "100", 3, 2);
                }
                filterForm.setCommandListener(this);
                showDisplayable(filterForm);
                break;

            case 1105:
                pageIndex = 1;
                refreshList(true);
                break;

            case 1023:
                openItemDetail();
                break;

            case 1020:
                if ((item = getSelectedItem()) != null)
                    AuctionManager.requestDetail(item.id);
                break;

            case 10000:
                openItemDetail();
                break;

            // Builds the options menu from the focus. The filter bar gets search and the own-list
            // entries. Search results get the full set of actions. Own auctions and own bids get
            // only the two view actions.
            case 11000:
            case 29000:
                int[] actionIds = null;
                String[] actionLabels = null;

                if (this.state == -1) {
                    actionIds = new int[] { 1090, 990, 993, 995 };
                    actionLabels = new String[] {
                            "物品查询", "发布拍卖", "我的拍卖", "我的竞拍" };
                } else if (listMode == 0) {
                    actionIds = new int[] {
                            1020, 1023, 1010, 1030, 1040, 1060, 1090, 1103, 1105
                    };
                    actionLabels = new String[] {
                            "查看详情", "查看物品", "出价竞拍", "一口购入",
                            "名称排序", "价格排序", "时间排序", "等级过滤", "刷新列表"
                    };
                } else if (listMode == 2) {
                    actionIds = new int[] { 1020, 1023 };
                    actionLabels = new String[] {
                            "查看详情", "查看物品"
                    };
                } else if (listMode == 1) {
                    actionIds = new int[] { 1020, 1023 };
                    actionLabels = new String[] {
                            "查看详情", "查看物品"
                    };
                }

                if (actionIds != null) {
                    UiManager.pushWindow(new Menu2(actionIds, actionLabels, this));
                    titleBar.toggleButtonLabel();
                }
                break;

            // Closes the item picker and then falls through to the empty case 11500.
            case 26000:
                UiManager.closeWindow(itemPicker);

            case 11500:
                break;

            case 11600:
            case 11800:
                nextPage();
                break;

            // Both picker results open the listing form before the picker window is closed,
            // because openBidForm reads the picker's selected slot.
            case 25000:
                openBidForm();
                UiManager.closeWindow(itemPicker);
                break;

            case 27000:
                openBidForm();
                UiManager.closeWindow(itemPicker);
                break;
        }
    }

    /**
     * Returns null when there are no results or the list selection lies outside the items array.
     */
    private AuctionItem getSelectedItem() {
        if (items == null) return null;
        int idx = itemListView.getSelectedIndex();
        AuctionItem item = null;
        if (idx >= 0 && idx < items.length) item = items[idx];
        return item;
    }

    /**
     * Builds the listing form for the picker's selected slot. Field 0 is the count, field 1 the
     * starting price and field 2 the buyout price, the order commandAction reads them in.
     */
    private void openBidForm() {
        Item def = getItemDef(itemPicker.getSelectedSlot());
        if (def == null) return;

        bidForm = new InputForm("拍卖物品");
        bidForm.addConfirmCommand();
        bidForm.addBackCommand();

        bidForm.addTextField("数量", "1", 3, 2);
        bidForm.addTextField("起拍价", "0", 6, 2);
        bidForm.addTextField("一口价", "0", 6, 2);

        bidForm.setFieldLabel(0, "数量1~" + def.name);
        bidForm.setFieldLabel(1, "起拍价（不小于0）");
        bidForm.setFieldLabel(2, "一口价（大于起拍价，为0表示不设置）");
        bidForm.setCommandListener(this);
        showDisplayable(bidForm);
    }

    /**
     * Handles server replies: bid result (117), own-auction and own-bid lists (113, 129), a new
     * auction entry (111), a detail update (127) and a search page (120).
     */
    public final void onMessage(Packet msg) {
        int status;
        switch (msg.type) {
            // The first int is the auction id that was bid on; a negative value skips the update.
            // The matching entry's price is taken from the bid text box, which still holds the
            // price the player confirmed.
            case 117:
                AuctionItem item = null;
                if ((status = msg.readInt()) < 0) break;
                for (int i = 0; i < items.length; i++) {
                    if ((item = items[i]) != null && item.id == status) {
                        item.currentPrice = Integer.parseInt(this.searchBox.getString());
                        item.bidderId   = GameState.instance.objectId;
                        item.bidder     = GameState.instance.name;
                        AuctionManager.addBid(item);
                        UiManager.createPopup("竞标成功\n" + item, -1);
                        break;
                    }
                }
                // Empties the box after any non-negative reply so the next bid starts blank.
                this.searchBox.setString("");
                break;

            case 113:
                AuctionManager.loadBids(msg);
                showSellerList();
                UiManager.closeLoading();
                break;

            case 129:
                AuctionManager.loadAuctions(msg);
                showBidList();
                UiManager.closeLoading();
                break;

            case 111:
                AuctionItem entry = AuctionManager.readAuctionItem(msg);
                AuctionManager.addAuction(entry);
                UiManager.createPopup(entry.toString(), 3000);
                break;

            // Applies the detail fields to whichever entry is selected now, in the order the reply
            // carries them.
            case 127:
                AuctionItem bid = getSelectedItem();
                if (bid != null) {
                    bid.bidCount = msg.readInt();
                    bid.endTime  = msg.readInt();
                    bid.bidderId = msg.readInt();
                    bid.itemLevel = msg.readByte();
                    UiManager.createPopup(bid.toString(), -1);
                }
                break;

            // Reads the page count and then an entry count. A count of 0 or less clears the list
            // and shows a no-results popup.
            case 120:
                // The list's current page is saved before setItems and restored after it, so the
                // pager does not jump.
                int savedPage = itemListView.currentPage;
                this.pageCount = msg.readInt();
                status = msg.readByte();
                if (status <= 0) {
                    items = null;
                    itemListView.setItems((MenuItem[]) null);
                    UiManager.createPopup("没有满足条件的查询结果", 3000);
                } else {
                    AuctionItem[] page2;
                    int offset = 0;
                    // A forced query replaces the results. Otherwise the new entries go after the
                    // old ones, so 10 held entries plus 10 received gives 20, with the new ones
                    // read into indices 10 to 19.
                    if (refreshing) {
                        items = null;
                    } else if (items != null) {
                        offset = items.length;
                    }
                    page2 = new AuctionItem[offset + status];
                    if (items != null) {
                        System.arraycopy(items, 0, page2, 0, items.length);
                    }
                    for (int i = offset; i < page2.length; i++)
                        page2[i] = AuctionManager.readAuctionItem(msg);

                    itemListView.setSelectedIndex(0);
                    items = null;
                    items = page2;
                    itemListView.setItems(this.buildListRows());
                    itemListView.currentPage = savedPage;
                    itemListView.pageCount = pageCount;
                }
                UiManager.closeLoading();
                break;
        }
    }

    /**
     * Shows a fixed error message for each of the ten negative ids registered in the constructor;
     * other ids are ignored.
     */
    public final void onEvent(int id, Object data) {
        switch (id) {
            case -820: UiManager.openSimplePopup("拍卖物品数量必须大于0."); return;
            case -830: UiManager.openSimplePopup("拍卖物品不存在。"); return;
            case -810: UiManager.openSimplePopup("邮箱已达上限，不能进行拍卖操作，请先清理邮箱。"); return;
            case -840: UiManager.openSimplePopup("不能拍卖绑定物品。"); return;
            case -850: UiManager.openSimplePopup("不能拍卖任务物品。"); return;
            case -860: UiManager.openSimplePopup("拍卖物品数量不足。"); return;
            case -870: UiManager.openSimplePopup("金币不足以支付拍卖所需物品管理费。"); return;
            case -880: UiManager.openSimplePopup("不能竞拍自己拍卖的物品。"); return;
            case -890: UiManager.openSimplePopup("所出价格低于起拍价格。"); return;
            case -910: UiManager.openSimplePopup("所出价格低于当前价格。"); return;
        }
    }

    /**
     * Copies the player's pending auctions into items and switches to listMode 1, so the menu
     * offers only the view actions.
     */
    private void showSellerList() {
        pageIndex = 1;
        if (AuctionManager.pendingAuctions == null)
            pageCount = 1;
        int count = AuctionManager.pendingAuctions.size();
        if (count > 0) {
            items = new AuctionItem[count];
            AuctionManager.pendingAuctions.copyInto(items);
            // The page count is the entry count divided by AuctionManager.auctionFlag and rounded
            // up. For example, 25 entries with 10 per page gives 3 pages.
            pageCount = (int) Math.ceil((double) count / (double) AuctionManager.auctionFlag);
        } else {
            items = null;
        }
        itemListView.setItems(this.buildListRows());
        listMode = 1;
    }

    /**
     * Same as showSellerList for the player's bids, but it sets listMode 2 and leaves pageIndex
     * unchanged.
     */
    private void showBidList() {
        if (AuctionManager.auctionList == null)
            pageCount = 1;
        int count = AuctionManager.auctionList.size();
        if (count > 0) {
            items = new AuctionItem[count];
            AuctionManager.auctionList.copyInto(items);
            pageCount = (int) Math.ceil((double) count / (double) AuctionManager.auctionFlag);
        } else {
            items = null;
        }
        itemListView.setItems(this.buildListRows());
        listMode = 2;
    }

    /**
     * Handles the shared text box. Mode 0 runs a new keyword search from page 1; mode 1 submits
     * the typed bid for the selected entry.
     */
    public final void onConfirm(boolean confirmed) {
        int priceVal;
        AuctionItem item;
        if (confirmed) {
            if (searchBox.mode == 0) {
                pageIndex = 1;
                listMode = 0;
                this.refreshList(true);
            } else if (searchBox.mode == 1) {
                String priceStr = this.searchBox.getString();
                // Text that is not a number leaves the price at -1, which the check below turns
                // into the positive-integer popup.
                priceVal = -1;
                try {
                    priceVal = Integer.parseInt(priceStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (priceVal <= 0)
                    UiManager.createPopup("请输入大于0的整数", 3000);
                else if ((item = this.getSelectedItem()) == null)
                    UiManager.createPopup("拍卖信息不存在", 3000);
                else
                    AuctionManager.submitBid(item, priceVal);
            }
        }
        // Returns to this screen whether the box was confirmed or cancelled.
        showCoreScreen();
    }

    /**
     * Sends a query unless force is false and the requested page is already covered by items. For
     * example, with 25 entries held, 10 per page and pageIndex 2, no request is made; pageIndex 4
     * makes one.
     */
    private void refreshList(boolean force) {
        this.refreshing = force;
        if (!(force || this.items == null || (double) pageIndex > Math.ceil((double) items.length
                / (double) AuctionManager.auctionFlag))) {
            return;
        }
        UiManager.openMainScreen();
        // Outside mode 0 the shared box holds a bid price, so the kept searchKeyword is sent
        // instead.
        String keyword = searchKeyword;
        if (searchBox != null && searchBox.mode == 0)
            keyword = searchKeyword = this.searchBox.getString();

        byte category = -1;
        if (this.categoryTabs != null) {
            // Tab index 0 ("all") is sent as -1, and each later tab as its index minus 1.
            category = (byte) (this.categoryTabs.selectedIndex - 1);
            if (lastCategory != category)
                lastCategory = category;
        }

        byte color = -1;
        if (this.colorTabs != null) {
            color = (byte) (this.colorTabs.selectedIndex - 1);
            if (lastColor != color) lastColor = color;
        }

        byte minLevel = -1;
        byte maxLevel = -1;
        if (filterForm != null) {
            try {
                // Values outside the byte range, such as "200", throw NumberFormatException. The
                // query then goes out with -1 for both levels and a popup asks for numbers.
                minLevel = Byte.parseByte(this.filterForm.getFieldText(0));
                maxLevel = Byte.parseByte(this.filterForm.getFieldText(1));
            } catch (NumberFormatException e) {
                minLevel = -1;
                maxLevel = -1;
                UiManager.createPopup("物品等级必须输入数字", 3000);
                e.printStackTrace();
            }
        }

        AuctionManager.sendAuction(
                keyword, minLevel, maxLevel, category, color,
                this.pageIndex, this.sortMode, this.sortOrder);
    }

    /**
     * Handles confirm commands from the listing form and the level filter form; any command ends
     * by returning to this screen.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        Item def;
        int selectedSlot, startPrice;
        if (this.bidForm != null && this.bidForm == disp
                && this.bidForm.isConfirm(cmd)) {

            String startPriceText = this.bidForm.getFieldText(1);
            String fixedPrice     = this.bidForm.getFieldText(2);
            String itemCount      = this.bidForm.getFieldText(0);

            if ((def = getItemDef(selectedSlot = itemPicker.getSelectedSlot())) != null) {
                startPrice = 0;
                if (!TextList.isBlank(startPriceText))
                    startPrice = Integer.parseInt(startPriceText);
                if (startPrice < 0) {
                    UiManager.createPopup("起拍价格不能小于0！", 3000);
                } else {
                    // A blank buyout stays -1. Any value of 0 or less passes, and a positive value
                    // must exceed the starting price, so a start of 100 with a buyout of 100 is
                    // rejected.
                    int fixedPriceVal = -1;
                    if (!TextList.isBlank(fixedPrice))
                        fixedPriceVal = Integer.parseInt(fixedPrice);
                    if (fixedPriceVal > 0 && fixedPriceVal <= startPrice) {
                        UiManager.createPopup("一口价格应该高于起拍价格！", 3000);
                    } else {
                        int count = 1;
                        if (!TextList.isBlank(itemCount)) count = Integer.parseInt(itemCount);

                        if (count <= 0) {
                            UiManager.createPopup("拍卖物品数量应该大于0！", 3000);
                        } else {
                            // The fee is the item definition's value times the count, so 4 items
                            // with value 5 ask to confirm 20. A positive fee waits for popup id
                            // 35; otherwise the listing is sent at once.
                            short fee = def.value;
                            int[] bidParams = new int[] {
                                    startPrice, fixedPriceVal, count, selectedSlot, fee
                            };

                            if (fee > 0)
                                UiManager.openCallbackPopup(
                                        "拍卖该物品需要扣除管理费" + (fee * count),
                                        (short) 35, bidParams, this, true);
                            else
                                AuctionManager.sendBid(
                                        startPrice, fixedPriceVal, count, selectedSlot, fee);
                        }
                    }
                }
            }
            // The form is dropped after any confirm, valid or not, so the next listing builds a
            // fresh one.
            this.bidForm = null;
        }

        // A confirmed filter forces a page 1 query with its levels. The form is then dropped, so
        // it applies to this query only.
        if (this.filterForm != null && this.filterForm == disp
                && this.filterForm.isConfirm(cmd)) {
            this.pageIndex = 1;
            this.refreshList(true);
            this.filterForm = null;
        }
        showCoreScreen();
    }

    /**
     * Returns the owned item in the slot. For a negative slot, a slot past the end of the list or
     * an empty slot it shows the same popup and returns null.
     */
    private static Item getItemDef(int selectedSlot) {
        Item def = null;
        if (selectedSlot < 0) {
            UiManager.createPopup("没有选择拍卖物品！", 3000);
        } else if (selectedSlot >= GameItemManager.ownedItems.length) {
            UiManager.createPopup("没有选择拍卖物品！", 3000);
        } else if ((def = GameItemManager.ownedItems[selectedSlot]) == null) {
            UiManager.createPopup("没有选择拍卖物品！", 3000);
        }
        return def;
    }

    /**
     * Id 35 carries the five listing values built in commandAction and sends them once confirmed.
     * Id 37 buys the selected entry at its buyout price and then forces a refresh.
     */
    public final void onResult(boolean status, int eventId, Object data) {
        int[] params = null;
        if (eventId != 37) {
            if (eventId == 35 && status) {
                params = (int[]) data;
                if (params == null) return;
                if (params.length < 5) return;
                AuctionManager.sendBid(
                        params[0], params[1], params[2], params[3], params[4]);
            }
            return;
        }
        if (status) {
            AuctionItem item = this.getSelectedItem();
            if (item != null)
                AuctionManager.bidAtFixedPrice(item);
            this.refreshList(true);
        }
    }

    /**
     * Touch handling in priority order: the base screen, an open quality or category tab list, the
     * tab headers, the keyword box, and then the result list. Every touch is reported as handled.
     */
    public final boolean handleTouch(int x, int y) {
        if (super.handleTouch(x, y)) return true;

        // A tap inside an expanded tab list may change its selection, which checkTabChange turns
        // into a new query.
        if (state == -1) {
            if (selectedTab == 1 && colorTabs.handlePointer(x, y)) {
                checkTabChange();
                return true;
            } else if (selectedTab == 2 && categoryTabs.handlePointer(x, y)) {
                checkTabChange();
                return true;
            }
        }

        // Tapping a tab header moves focus to the filter bar, disables list input and expands only
        // the chosen tab's list.
        for (int i = 1; i < tabPositions.length; i++) {
            if (GraphicUtil.isPointInRect(x, y, tabPositions[i][0],
                    GraphicUtil.marginY + 10, tabPositions[i][1], GraphicUtil.fontHeight + 10)) {
                selectedTab = (byte) i;
                state = -1;
                itemListView.disable();
                switch (selectedTab) {
                    case 0:
                        colorTabs.expanded = false;
                        categoryTabs.expanded = false;
                        break;
                    case 1:
                        categoryTabs.expanded = false;
                        colorTabs.expanded = true;
                        break;
                    case 2:
                        colorTabs.expanded = false;
                        categoryTabs.expanded = true;
                        break;
                }
                return true;
            }
        }

        // The first tap on the keyword box only selects it; a tap while it is already selected
        // opens the search box.
        if (GraphicUtil.isPointInRect(x, y, GraphicUtil.marginX + 30,
                GraphicUtil.marginY + 15, 158, 30)) {
            if (selectedTab == 0 && state == -1) {
                if (searchBox == null || searchBox.mode != 0)
                    searchBox = new ConfirmTextBox("请输入查询关键字", "", 10, 0, this, (byte) 0);
                showDisplayable(searchBox);
            }
            selectedTab = 0;
            state = -1;
            itemListView.disable();
            return true;
        }

        // A tap that the list accepts moves focus to the results and collapses both tab lists.
        if (itemListView.handlePointerPressed(x, y)) {
            colorTabs.expanded = false;
            categoryTabs.expanded = false;
            state = 1;
            return true;
        }
        return true;
    }
}
