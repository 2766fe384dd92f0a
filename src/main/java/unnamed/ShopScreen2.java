/*
 * Shop screen for buying from an NPC's shops and selling from the player's bag. onEnter registers
 * for events, requests the shop list and pauses the game. onUpdate then steps state from 0
 * (waiting for the list) through 5 (waiting for the selected shop's data) to 8, where two
 * ItemGrids are shown. mode decides which grid has focus: 0 for the shop grid, 1 for the bag grid.
 * Menu keys in onKey send buy, sell and view requests through ItemShop and GameItemManager, and
 * message 716 reports the sale result. onExit must undo onEnter's registrations and pause.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen2 extends UiScreen
  implements BoolCallback, ResultListener, ResponseHandler
{
  /**
   * Both grids stay null until onUpdate sees the shop data in state 5. Every later path assumes
   * they exist.
   */
  private ItemGrid shopPanel = null;
  private ItemGrid bagPanel;
  private byte state;
  private int screenWidth;
  private int screenHeight;
  private ConfirmTextBox inputDialog;
  /**
   * 0 gives focus to the shop grid and 1 to the bag grid. It picks the detail text, the menu
   * entries and whether a quantity means buy or sell.
   */
  private byte mode = 0;
  /**
   * Index into ItemShop.pendingIds that selects which of up to three shops is shown.
   */
  private byte selectedIndex;
  private DialogWindow titleBar;

  /**
   * Removes the same three ids onEnter added, and resumes the GameState that onEnter paused.
   */
  public final void onExit()
  {
    EventBus.removeListener((short)716, this);
    EventBus.removeListener((short)-1100, this);
    EventBus.removeListener((short)-321, this);
    GameState.instance.resume();
  }

  /**
   * showCoreScreen takes the screen back from the text box before parsing. Blank input is dropped,
   * and the parsed number goes to submitQuantity, which buys or sells depending on mode.
   */
  public final void onConfirm(boolean confirmed)
  {
    showCoreScreen();
    if (confirmed)
    {
      String str = this.inputDialog.getString();
      if (TextList.isBlank(str))
        return;
      submitQuantity(Integer.parseInt(str));
    }
  }

  /**
   * Callback from the warning popups in the single-sale path, where data is the Item passed to the
   * popup. A count of one is sold at once with quantity 1; larger stacks open the quantity box
   * instead.
   */
  public final void onResult(boolean confirmed, int id, Object data)
  {
    if (confirmed)
    {
      Item itemObj = (Item)data;
      if (itemObj.count <= 1){
          ItemShop.sendTrigger(itemObj.slot, (byte)1);
      }else{
        showQuantityInput();
      }
    }else{
      return;
    }
  }

  public final void onMessage(Packet packet)
  {
    switch (packet.type)
    {
    // A first byte of 1 means the sale went through. A 0 is followed by an error byte, where 0 and
    // 1 have their own popups. Any other result or error code closes silently.
    case 716:
      byte result = packet.readByte();
      if (result == 1){
        UiManager.createPopup("出售物品成功！", 3000);
        return;
      }
      int errorCode = 0;
      if (result == 0)
      {
        errorCode = packet.readByte();
        switch (errorCode)
        {
        case 0:
          UiManager.createPopup("物品数量不足", 3000);
          return;
        case 1:
          UiManager.createPopup("物品不可出售", 3000);
          return;
        }
      }
      return;
    }
  }

  public final void onEvent(int eventId, Object data)
  {
    switch (eventId)
    {
    // Rebuilds the bag grid from the display items of category 4, the same list the grid is built
    // from in onUpdate.
    case -1100:
      if (this.bagPanel != null)
        this.bagPanel.setItems(GameItemManager.getDisplayItems((byte)4));
      return;
    case -321:
      UiManager.openSimplePopup("装备一次只能购买一件");
      return;
    }
  }

  /**
   * First draws the detail text of the focused grid's selected item at y 250. The index checks
   * keep a selection past the last item from indexing out of range. It then draws what the current
   * state shows.
   */
  public final void paintScreen(Graphics graphics)
  {
    this.titleBar.paint(graphics);
    setColor(graphics, 16771584);
    if (this.mode == 1)
    {
      if (this.bagPanel.selectedIndex < this.bagPanel.items.length)
        TextLayout.drawText(graphics, this.bagPanel.items[this.bagPanel.selectedIndex].text, GraphicUtil.marginX, 250, 300);
    }
    else if ((this.mode == 0) && (this.shopPanel != null) && (this.shopPanel.items != null) && (this.shopPanel.items != null) && (this.shopPanel.selectedIndex < this.shopPanel.items.length))
      TextLayout.drawText(graphics, this.shopPanel.items[this.shopPanel.selectedIndex].text, GraphicUtil.marginX, 250, 300);
    switch (this.state)
    {
    // Gold is drawn at x 430 and yuanbao near the bottom right. Each grid is replaced by a notice
    // when it has no items.
    case 8:
      if (this.shopPanel == null)
        return;
      graphics.setColor(16750848);
      IconRenderer.drawIcon(GameResources.coinIcon, graphics, 400, GraphicUtil.contentHeight - 20, -1, UiScreen.ANCHOR_LEFT, 0, true);
      graphics.drawString(String.valueOf(GameState.instance.gold), 430, GraphicUtil.contentHeight - 25, UiScreen.ANCHOR_LEFT);
      IconRenderer.drawIcon(GameResources.coinIcon, graphics, MainGameCanvas.viewWidth - 120, MainGameCanvas.viewHeight - 70, -1, UiScreen.ANCHOR_LEFT, 1, true);
      GraphicUtil.drawText(graphics, String.valueOf(GameState.yuanbao), MainGameCanvas.viewWidth - 90, MainGameCanvas.viewHeight - 70, UiScreen.ANCHOR_LEFT);
      graphics.setColor(16711680);
      if ((this.bagPanel.items == null) || (this.bagPanel.items.length == 0))
      {
        graphics.setColor(16777215);
        drawString(graphics, "没有可出售的物品", 20, 200, UiScreen.ANCHOR_LEFT);
      }
      else
      {
        this.bagPanel.paint(graphics);
      }
      if ((this.shopPanel.items == null) || (this.shopPanel.items.length == 0))
      {
        graphics.setColor(16777215);
        drawString(graphics, "这个栏目没有货物", 40, 80, UiScreen.ANCHOR_LEFT);
      }
      else
      {
        this.shopPanel.paint(graphics);
      }
      return;
    case 0:
      graphics.setColor(16777215);
      drawString(graphics, "正在获取商店列表", 40, 80, UiScreen.ANCHOR_LEFT);
      return;
    case 3:
      graphics.setColor(16777215);
      drawString(graphics, "正在请求物品信息", 40, 80, UiScreen.ANCHOR_LEFT);
      return;
    case 5:
      return;
    }
  }

  /**
   * The listeners are in place before the list request goes out. enterShopView can go straight to
   * state 5 when pendingIds is already filled; otherwise the state stays 0 and onUpdate polls
   * allLoaded.
   */
  public final void onEnter()
  {
    EventBus.addListener((short)716, this);
    EventBus.addListener((short)-1100, this);
    EventBus.addListener((short)-321, this);
    this.state = 0;
    ItemShop.requestItems();
    GameState.instance.pause();
    this.screenWidth = getWidth2();
    this.screenHeight = getHeight2();
    this.titleBar = new DialogWindow(DialogWindow.FRAME_22, "商店列表");
    enterShopView();
  }

  public final void onUpdate()
  {
    switch (this.state)
    {
    // Polls every frame until ItemShop reports everything loaded, then asks for the selected
    // shop's data.
    case 0:
      if (ItemShop.allLoaded())
        enterShopView();
      break;
    // Waits for the shop's flagged field. It then builds the bag grid (x 400, 4 columns, 5 rows
    // per page) and the shop grid (left side, 8 columns, 4 rows per page, given focus by
    // openList). Moving to state 8 makes this run once per enterShopView call.
    case 5:
      MapData shop = currentShop();
      if (shop.flagged)
      {
          this.bagPanel = new ItemGrid(400, 4 + GraphicUtil.marginY, 140, 210, IconRenderer.cellWidth, IconRenderer.cellHeight, 4, GameItemManager.getDisplayItems((byte)4), this);
          this.bagPanel.pageRows = 5;
          this.bagPanel.setPadding(2);
          this.bagPanel.clearSelection();
          this.bagPanel.showArrows = true;
          this.shopPanel = new ItemGrid(GraphicUtil.marginX, GraphicUtil.marginY, this.screenWidth - 2, (this.screenHeight / 3 + 45), IconRenderer.cellWidth, IconRenderer.cellHeight, 8, ItemShop.toMenuEntries(shop), this);
          this.shopPanel.pageRows = 4;
          this.shopPanel.scrollable = false;
          this.shopPanel.showArrows = true;
          this.shopPanel.openList();
          this.state = 8;
      }
      break;
    // Only the focused grid receives updates, so the other keeps its cleared selection.
    case 8:
      if ((this.mode == 0) && (this.shopPanel != null))
        this.shopPanel.update();
      else if ((this.mode == 1) && (this.bagPanel != null))
        this.bagPanel.update();
    }
    // Input 21 switches to the NPC's next shop, back to the first after the last (0..2).
    if (checkInput(21, true))
    {
      this.selectedIndex++;
      // Wrapping also happens when the next slot has no shop. With two pendingIds, index 1 becomes
      // 2, currentShop returns null, and the index goes back to 0.
      if (this.selectedIndex > 2 || currentShop() == null)
        this.selectedIndex = 0;
      else if (this.selectedIndex < 0)
        this.selectedIndex = 2;
      // Rebuilds both grids for the newly selected shop by going back through state 5.
      enterShopView();
    }
    // Input 10 closes the screen only while item info is requested or the grids are shown.
    if (checkInput(10, true))
    {
      switch (this.state)
      {
      case 3:
        hide();
        break;
      case 8:
        hide();
        break;
      }
    }
    KeyState.clearAll();
  }

  /**
   * Does nothing when there is no shop at selectedIndex, leaving state as it was. Otherwise it
   * sends the shop's sceneId and waits in state 5.
   */
  private void enterShopView()
  {
    MapData shop = currentShop();
    if (shop == null)
      return;
    this.state = 5;
    ItemShop.sendUseItem(shop.sceneId);
  }

  /**
   * Returns null when the shop list is missing or shorter than selectedIndex. Callers must check
   * for that.
   */
  private MapData currentShop()
  {
    if ((ItemShop.pendingIds != null) && (ItemShop.pendingIds.length > this.selectedIndex))
        return ItemShop.getItem(ItemShop.pendingIds[this.selectedIndex]);
    return null;
  }

  /**
   * Key ids 630, 640, 660 and 662 are the action ids that showOperationMenu passes to Menu2. 13000
   * and 29000 open that menu.
   */
  public final void onKey(int key)
  {
    if (key == 13000){
        switch (this.state)
        {
        case 8:
          showOperationMenu();
          break;
        default:
          break;
        }
    }else {
        switch(key){
        case 0:
            this.titleBar.toggleButtonLabel();
            break;
        case 630:
        {
            MapData mapData =currentShop();
            if (mapData == null)
                break;
            // findGoods rejects an index of -1 or one past the entries, so the array reads below
            // are inside bounds.
            int idx = shopPanel.selectedIndex;
            ItemInfo gooodsInfo = findGoods(mapData,idx);
            if (gooodsInfo == null){
                break;
            }

            // Quality 0 asks for a quantity first. Qualities 1 and 2 buy exactly one, and any
            // other quality does nothing.
            switch(gooodsInfo.quality)
            {
            case 0:
                showQuantityInput();
                break;
            case 1:
            case 2:
                ItemShop.buyItem(mapData,idx,gooodsInfo,1);
                break;
            }
            break;
        }
        case 640:
        {
            ShortcutSlot slotItem=null;
            Item item = null;
            // In the bag, the slot's itemId indexes GameItemManager.ownedItems. An empty or
            // zero-count entry stops the view request.
            if(this.mode ==1){
                slotItem = this.bagPanel.getSelectedItem();
                if (slotItem == null)
                    break;
                int itemId = slotItem.itemId;
                if (itemId < 0)
                    break;
                item = GameItemManager.ownedItems[itemId];
                if(item ==null || 0==item.count)
                    break;
            }else if(this.mode ==0){
                int idx = shopPanel.selectedIndex;
                if(idx<0)
                    break;
                // For shop entries, a fresh Item carries only the entry's quality and itemId, so
                // its code keeps the default Item value.
                item = new Item();
                MapData mapData =currentShop();
                if (findGoods(mapData, idx) == null)
                    break;
                // findGoods has checked idx against entries, so it is inside them.
                item.type = mapData.entries[idx].quality;
                item.id = mapData.entries[idx].itemId;
            }
            if (item !=null){
                // The item is stored in currentItem before the request, so the reply can be
                // matched to it.
                GameItemManager.currentItem = item;
                GameItemManager.requestRollResult(item.type,item.id,item.code);
            }
            break;
        }
        case 660://出售单个物品
        {
            ShortcutSlot slotItem = this.bagPanel.getSelectedItem();
            if(slotItem ==null)//没有选中的物品
                break;
            int itemId = slotItem.itemId;
            if (itemId < 0)
                break;
            Item item = GameItemManager.ownedItems[itemId];
            if(item ==null || 0==item.count)//没有选中的物品
                break;

            // Checks run in order. Equipment with gems in its EquipDetail asks for confirmation
            // first, then any rarity above 0 does. A stack above one opens the quantity box. Only
            // a plain single item is sold right away. The confirmations come back through
            // onResult.
            if(item.isEquipment()){
                EquipDetail gemslot = (EquipDetail)GameItemManager.itemSets.get(new Integer(item.code));
                if(gemslot!=null && gemslot.gemList.size()>0){
                    String summary = new StringBuffer().append("[").append(item.name).append("]上面可还有珍贵的宝石呢，您确定要出售该装备么？").toString();
                    UiManager.openCallbackPopup(summary, (short)-1, item, this, true);
                    break;
                }
            }

            if(item.rarity>0){
                if(item.isEquipment()){
                    String summary = new StringBuffer().append("[").append(item.name).append("]是很稀有的物品，您确定要出售该装备么？").toString();
                    UiManager.openCallbackPopup(summary, (short)-1, item, this, true);
                }else{
                    String summary = new StringBuffer().append("[").append(item.name).append("]是很稀有的物品，您确定要出售该物品么？").toString();
                    UiManager.openCallbackPopup(summary, (short)-1, item, this, true);
                }
                break;
            }
            if(item.count>1){
                //输入数量出售
                showQuantityInput();
                break;
            }
            ItemShop.sendTrigger(itemId,(byte)1);
            break;
        }
        case 662://出售整格物品
        {
            ShortcutSlot slotItem = this.bagPanel.getSelectedItem();
            if(slotItem ==null){
                UiManager.openSimplePopup("找不到要出售的物品");
                return;
            }
            int itemId = slotItem.itemId;
            // As in the single sale, a negative itemId marks an empty slot and is not used as an
            // index.
            if (itemId < 0)
                break;
            Item item = GameItemManager.ownedItems[itemId];
            if(item ==null){
                UiManager.openSimplePopup("找不到要出售的物品");
                return;
            }
            // Sells the whole stack by passing item.count to submitQuantity. That rejects counts
            // above 127 while the bag has focus.
            submitQuantity(item.count);
            break;
        }
        case 29000:
            showOperationMenu();
            break;
        }
    }


    
    // moves the focus between the shop list and the bag when navigating past a panel's edge
    if (key == 14000)
    {
      ShortcutSlot slotItem = this.bagPanel.getSelectedItem();
      if (slotItem == null){
        return;
      }
      int itemId = slotItem.itemId;
      if ((this.shopPanel.direction == 1) || (this.bagPanel.direction == 1))
      {
        if ((this.mode == 1) && ((itemId >= GameItemManager.ownedItems.length) || (itemId == 0)))
        {
            this.mode = 0;
            this.bagPanel.clearSelection();
            this.shopPanel.openList();
            this.bagPanel.direction = -1;
            return;
        }
        if ((this.mode == 0) && ((this.shopPanel.selectedIndex >= this.shopPanel.items.length) || (this.shopPanel.selectedIndex == 0))) {
            this.mode = 1;
            this.shopPanel.clearSelection();
            this.bagPanel.openList();
            this.shopPanel.direction = -1;
        }
      }
      else {
          // Direction 0 switches at the last item or last cell of a page. For the 8-column, 4-row
          // shop grid, index 31 or its final item moves focus to the bag, and the page and
          // selection of the grid being left reset to 0.
          if ((this.shopPanel.direction == 0) || (this.bagPanel.direction == 0))
          {
        if ((this.mode == 1) && ((itemId >= this.bagPanel.items.length - 1) || (itemId >= this.bagPanel.pageRows * this.bagPanel.columns - 1)))
        {
          this.mode = 0;
          this.bagPanel.clearSelection();
          this.shopPanel.openList();
          this.bagPanel.selectedIndex = 0;
          this.bagPanel.pageIndex = 0;
          this.bagPanel.direction = -1;
          return;
        }
        if ((this.mode == 0) && ((this.shopPanel.selectedIndex >= this.shopPanel.items.length - 1) || (this.shopPanel.selectedIndex >= this.shopPanel.pageRows * this.shopPanel.columns - 1))) {
            this.mode = 1;
            this.shopPanel.clearSelection();
            this.bagPanel.openList();
            this.shopPanel.selectedIndex = 0;
            this.shopPanel.pageIndex = 0;
            this.shopPanel.direction = -1;
        }
          }
      }
    }
  }
    /**
     * Rejects zero or negative amounts. With bag focus it sells the selected slot; with shop focus
     * it buys the selected entry.
     */
    private void submitQuantity(int quantity)
  {
    int itemId = -1;
    try{
        if (quantity <= 0){
          UiManager.createPopup("请输入大于0的正整数", 3000);
          return;
        }
    }catch (NumberFormatException e){
      UiManager.openCallbackPopup("请输入大于0的正整数", (short)-1, null, null, false);
      e.printStackTrace();
      return;
    }
    if (this.mode == 1)
    {
      ShortcutSlot slotItem = this.bagPanel.getSelectedItem();
      if (slotItem == null){
          UiManager.createPopup("请选择需要出售的物品", 3000);
        return;
      }
      // The amount is sent as a byte, and 127 is the largest byte. A larger count would turn
      // negative in the cast.
      if(quantity>127){
          UiManager.createPopup("出售物品数量不能大于99", 3000);
        return;
      }
      itemId = slotItem.itemId;
      ItemShop.sendTrigger(itemId,(byte)quantity);
    }else if(this.mode ==0){
        MapData mapData =currentShop();
        if (mapData == null)
            return;
        int idx = shopPanel.selectedIndex;
        ItemInfo gooodsInfo = findGoods(mapData,idx);
        if (gooodsInfo == null){
            return;
        }
        ItemShop.buyItem(mapData,idx,gooodsInfo,quantity);
    }
  }

    /**
     * Returns the entry at idx only when it exists. With 5 entries, idx 5 or -1 gives null, so
     * callers can index entries after a non-null result.
     */
    private static ItemInfo findGoods(MapData mapData, int idx)
    {
      if(idx <0)
            return null;
      if(mapData==null || null==mapData.entries || mapData.entries.length<=idx)
            return null;
      return mapData.entries[idx];
    }

    /**
     * The ids line up with the onKey cases. 650 is passed to Menu2 but has no case in onKey.
     * Toggling the title label here pairs with key 0 in onKey.
     */
    private void showOperationMenu()
    {
      int[] actionIds = null;
      String[] labels = null;
      if (this.mode == 0){
          actionIds = new int[] { 630, 640, 650 };
          labels = new String[] { "购　　买", "查　　看", "返　　回" };
      }else if (this.mode == 1){
          actionIds = new int[] { 660, 662, 640, 650 };
          labels = new String[] { "出　　售", "此格全卖", "查　　看", "返　　回" };
      }
      UiManager.pushWindow(new Menu2(actionIds, labels, this));
      this.titleBar.toggleButtonLabel();
    }

    /**
     * mode only picks the prompt. onConfirm reads the text and submitQuantity uses mode again to
     * decide between buy and sell.
     */
    private void showQuantityInput()
    {
      if (this.mode == 0){
          // Both dialogs get the same 4 and 2 arguments; the numbers the player types are parsed
          // later by onConfirm.
          this.inputDialog = new ConfirmTextBox("请输入购买数量", "", 4, 2, this);
          showDisplayable(this.inputDialog);
          return;
      }else if(this.mode==1){
          this.inputDialog = new ConfirmTextBox("请输入出售数量", "", 4, 2, this);
          showDisplayable(this.inputDialog);
      }
    }

    /**
     * The base class gets the touch first. After that, the bag grid is tested before the shop
     * grid, and a hit moves focus and mode to the touched grid.
     */
    public final boolean handleTouch(int x, int y) {
        if(super.handleTouch(x,y))
            return true;

        if(this.bagPanel!=null && this.bagPanel.handleTouch(x,y)){
          shopPanel.clearSelection();
          this.bagPanel.openList();
          mode = 1;
          return true;
        }else if(this.shopPanel!=null && this.shopPanel.handleTouch(x,y)){
          bagPanel.clearSelection();
          shopPanel.openList();
          mode = 0;
          return true;
        }

        return false;
    }
}
