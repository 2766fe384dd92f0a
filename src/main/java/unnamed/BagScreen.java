/*
 * Shows the bag screen: twelve equipment cells, an ItemGrid of bag items, tab labels, a stat
 * preview and currency, and turns key codes, touches and menu choices into packets for the server.
 * onEnter fills the layout tables, requests the item list, registers on EventBus and pauses
 * GameState. onUpdate builds equipSlots, bagItems and itemList once GameItemManager has data, and
 * onExit removes the registrations and resumes. Focus moves between the bag list (MODE_IDLE) and
 * the equipment cells (MODE_SELECT), and onKey, showItemMenu, handleTouch and onUpdate all branch
 * on mode. Server replies arrive through onMessage and onEvent, which refresh slot data, clear a
 * pending move or show a popup.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//*************Bag界面****************
public final class BagScreen
  extends UiScreen
  implements ResultListener, ResponseHandler
{
  /**
   * Screen size minus 2, taken in onEnter; used to size and place itemList when onUpdate builds
   * it.
   */
  private int panelWidth;
  private int panelHeight;
  /**
   * Bag index picked with the move action, or -1 when none; while it is set, confirm keys call
   * toggleEquip instead of opening the menu, and paintScreen copies it into itemList.markedIndex.
   */
  private int pendingIndex;
  /**
   * Kept within 0..11 by onUpdate and indexes slotPositions, slotNames, slotOffsets and
   * slotIndexMap together.
   */
  private int selectedSlot;//当前所选装备格子
  /**
   * Values of mode: MODE_IDLE gives keys to the bag list, MODE_SELECT gives them to the equipment
   * cells, and in MODE_BUSY onUpdate only updates tipBox.
   */
  private static byte MODE_IDLE = 0;
  private static byte MODE_SELECT = 1;
  private static byte MODE_BUSY = 2;
  private byte mode = 0;//当前模式
  private DialogWindow tipBox;//提示框
  /**
   * Label for the focused cell, set inside the paint loop and drawn later in the same paint at
   * hoverX, hoverY; it is drawn only in MODE_SELECT.
   */
  private String hoverName;
  private String[] slotNames;
  private int hoverX;
  private int hoverY;
  private Image bagImage;
  private byte[] slotOffsets;//空装备格的图标索引
  private int[][] slotPositions;//装备格子坐标位置
  /**
   * Null until onUpdate sees GameItemManager.ownedItems, and rebuilt whenever bagItems is set back
   * to null.
   */
  private ItemGrid itemList;
  /**
   * Built from getItemsOfType((byte)1) on the first frame GameItemManager.bagItems exists, and
   * read again on packet 650.
   */
  private ShortcutSlot[] equipSlots;//已装备物品栏
  private ShortcutSlot[] bagItems;//包裹物品栏
  /**
   * Maps an on-screen cell (0..11) to its index in GameItemManager.bagItems and equipSlots.
   * For example, cell 1 ("手腕") reads equipped index 5, and cell 5 ("武器") reads index 7.
   */
  private byte[] slotIndexMap;//格子对应的装备栏索引
  /**
   * While true, paintScreen draws popupMenu, touches go only to it, and any key press in onUpdate
   * closes it.
   */
  private boolean popupOpen;
  private ItemInfoPanel popupMenu;
  /**
   * Left edges of the four tabs; labels are centred at x+45 and hit boxes are 90 by 30 from y 18,
   * so tab 2 covers x 345 to 435.
   */
  private int[] tabX = { 60, 203, 345, 487 };
  private String[] tabNames = { "人物", "背包", "装备", "技能" };
  
  
  /**
   * Removes the listeners added in onEnter. 109 is added in onEnter but never removed here, so
   * this list does not fully mirror that one.
   */
  public final void onExit()
  {
    // Pairs with the pause at the end of onEnter.
    GameState.instance.resume();
    EventBus.removeListener((short)650, this);
    EventBus.removeListener((short)-900, this);
    EventBus.removeListener((short)-800, this);
    EventBus.removeListener((short)-1100, this);
    EventBus.removeListener((short)600, this);
    EventBus.removeListener((short)-420, this);
    EventBus.removeListener((short)-421, this);
    EventBus.removeListener((short)-430, this);
    EventBus.removeListener((short)-432, this);
    EventBus.removeListener((short)-434, this);
    EventBus.removeListener((short)-730, this);
    EventBus.removeListener((short)-13, this);
    EventBus.removeListener((short)-450, this);
    EventBus.removeListener((short)-452, this);
    EventBus.removeListener((short)-451, this);
    EventBus.removeListener((short)-740, this);
    EventBus.removeListener((short)-100, this);
    EventBus.removeListener((short)-750, this);
    EventBus.removeListener((short)-760, this);
    EventBus.removeListener((short)-435, this);
    EventBus.removeListener((short)-60, this);
  }
  
  /**
   * Handles both raw key codes and the menu ids built in showItemMenu. Codes 20000, 22000 and
   * 23000 switch to the other tabs; 29000 and 12000 skip the switch and either open the item menu
   * or, with a move pending, call toggleEquip; every other code goes through the switch and
   * returns.
   */
  public final void onKey(int typeId)
  {
    EquipDetail detail;
    if (typeId == 20000)
    {
      hide();
      UiManager.openUI("UIRoleAttr");
    }
    else if (typeId == 22000)
    {
      hide();
      UiManager.openUI("Equip");
    }
    else if (typeId == 23000)
    {
      hide();
      UiManager.openUI("UISkill");
    }
    else if ((typeId == 0) || (typeId == 31000)) {
      tipBox.toggleButtonLabel();
    }
    if ((typeId != 29000) && (typeId != 12000))
    {
      switch (typeId)
      {
      default: 
        break;
      case 490: 
        // Packet 106 carries no body, and the screen is left as soon as it is queued.
        NetworkClient.queuePacket(PacketWriter.obtain((short)106));
        UiManager.openMainScreen();
        return;
      case 460: 
        // Passes the selected bag index to lockItem, then returns to the main screen.
        GameItemManager.lockItem((byte)itemList.selectedIndex);
        UiManager.openMainScreen();
        return;
      case 450: 
        byte dropIndex = (byte)itemList.selectedIndex;
        // Checks the byte index against both ends of ownedItems before reading it.
        if ((dropIndex < 0) || (dropIndex >= GameItemManager.ownedItems.length)) {
          break;
        }
        Item dropItem = GameItemManager.ownedItems[dropIndex];
        if (dropItem == null) {
          break;
        }
        // Equipment whose EquipDetail, looked up by item code in itemSets, lists at least one gem
        // needs confirmation; the popup answers through onResult, which calls useItem only on yes.
        if ((dropItem.isEquipment()) && ((detail = (EquipDetail)GameItemManager.itemSets.get(new Integer(dropItem.code))) != null)
            && (detail.gemList.size() > 0))
        {
          UiManager.openCallbackPopup("/Y0x00ff00" + dropItem.name + "y/上面可还有珍贵的宝石呢，您确定要丢弃它么？", (short)-1, null, this, true);
          
          break;
        }
        // A rarity above 0 also needs confirmation, so only common items without gems reach
        // useItem directly.
        if (dropItem.rarity > 0)
        {
          UiManager.openCallbackPopup("/Y0x00ff00" + dropItem.name + "y/是很稀有的物品，您确定要丢弃它么？", (short)-1, null, this, true);
          
          break;
        }
        useItem();
        break;
      case 440: 
        // useIndex indexes bagItems directly; a negative value shows a popup and stops.
        byte useIndex = (byte)itemList.selectedIndex;
        if (useIndex < 0)
        {
          UiManager.createPopup("未选中物品!", -1);
          break;
        }
        ShortcutSlot useSlot = bagItems[useIndex];
        if (useSlot.itemId < 0) {
          UiManager.createPopup("请先选择物品!", -1);
        }
        GameItemManager.discardItem(useIndex);
        
        break;
      case 430: 
        popupOpen = true;
        
        if (mode == MODE_IDLE)
        {
          if ((GameItemManager.ownedItems == null) || (GameItemManager.ownedItems.length < this.itemList.selectedIndex)) {
            break;
          }
          Item viewItem = GameItemManager.ownedItems[itemList.selectedIndex];
          if ((viewItem == null) || (viewItem.count <= 0)) {
            break;
          }
          
          // Mode 2 shows the item as a bag item; the equipped branch below passes 1.
          popupMenu.setItem(viewItem, (byte)2);
          
          break;
        }
        if ((mode != MODE_SELECT) || (GameItemManager.bagItems == null) || (GameItemManager.bagItems.length < selectedSlot)) {
          break;
        }
        // The focused cell is mapped through slotIndexMap before the equipped array is read.
        Item viewEquip = GameItemManager.bagItems[slotIndexMap[selectedSlot]];
        if ((viewEquip == null) || (viewEquip.count <= 0)) {
          break;
        }
        
        popupMenu.setItem(viewEquip, (byte)1);
        
        break;
      case 500: 
        if ((GameItemManager.ownedItems == null) || (GameItemManager.ownedItems.length < itemList.selectedIndex)) {
          UiManager.createPopup("物品不能打造", 2000);
          break;
        }
        Item forgeItem = GameItemManager.ownedItems[itemList.selectedIndex];
        if ((forgeItem == null) || (!forgeItem.isEquipment()))
        {
          UiManager.createPopup("只有装备才能进行打造", 2000);
        }
        else
        {
          // The enhance window receives the chosen item through curEquip and is stacked above this
          // screen.
          EquipEnhanceScreen enhanceScreen = new EquipEnhanceScreen();
          enhanceScreen.curEquip = forgeItem;
          UiManager.addWindow(enhanceScreen);
        }
        break;
      case 470: 
        if (GameItemManager.bagItems == null) {
          break;
        }
        Item unequipItem = GameItemManager.bagItems[slotIndexMap[selectedSlot]];
        if (unequipItem == null) {
          break;
        }
        // Packet 99 carries the equipped index of the focused cell, so cell 5 sends 7.
        PacketWriter unequipPacket = PacketWriter.obtain((short)99);
        unequipPacket.writeByte(slotIndexMap[selectedSlot]);
        show(unequipPacket);
        UiManager.openMainScreen();
        
        break;
      case 480: 
        break;
      case 433: 
        UiManager.openUI("UISetShortCut");
        break;
      case 13000: 
        // Confirm in the list opens the item menu; in slot mode it hands focus back to the list
        // and refreshes the preview.
        if (mode == MODE_IDLE) {
          showItemMenu();
        } else {
          mode = MODE_IDLE;
          updateStatPanel();
          itemList.openList();
        }
        break;
      case 30000: 
        // With no move pending this only leaves slot mode; with one pending it completes or
        // cancels the move.
        if (pendingIndex < 0)
        {
          if (mode != MODE_IDLE)
          {
            mode = MODE_IDLE;
            itemList.openList();
            PlayerStats.instance.reset();
            updateStatPanel();
          }
          else
          {
            updateStatPanel();
          }
        }
        else {
          toggleEquip();
        }
        break;
      case 14000: 
        PlayerStats.instance.reset();
        updateStatPanel();
        break;
      case 493: 
        // Marks the selected bag index as the source of a move only when it holds an item with
        // count above 0, otherwise clears any mark; the next confirm on another index sends the
        // move.
        if (itemList.getSelectedItem() == null)
        {
          pendingIndex = -1;
          itemList.markedIndex = -1;
        }
        else
        {
          Item moveItem = GameItemManager.ownedItems[itemList.selectedIndex];
          if ((moveItem == null) || (moveItem.count <= 0))
          {
            pendingIndex = -1;
            itemList.markedIndex = -1;
          }
          else
          {
            pendingIndex = itemList.selectedIndex;
          }
        }
        break;
      }
      return;
    }
    if (pendingIndex < 0)
    {
      showItemMenu();
      return;
    }
    toggleEquip();
  }
  
  /**
   * Fills PlayerStats with the change the selected bag item would make over what is equipped at
   * its position: each stat is the item's bonus minus the equipped item's bonus. A strength bonus
   * of 12 against an equipped 8 gives 4, and with nothing equipped it gives 12. In slot mode, on
   * empty or non-equipment items, or on items with randomAttrs, the preview is reset instead.
   */
  private void updateStatPanel()
  {
    int spirit = 0;int constitution = 0;int agility = 0;int strength = 0;
    if (mode == MODE_SELECT)
    {
      PlayerStats.instance.reset();
      return;
    }
    Item item = null;
    // If ownedItems is null the if is skipped and item stays null; the stats are then reset.
    if ((GameItemManager.ownedItems != null) && (GameItemManager.ownedItems.length >= itemList.selectedIndex))
    {
      item = GameItemManager.ownedItems[itemList.selectedIndex];
      if ((item == null) || (item.count <= 0) || (!item.isEquipment()) || (item.randomAttrs))
      {
        PlayerStats.instance.reset();
        return;
      }
    }
    if (item == null)
    {
      PlayerStats.instance.reset();
      return;
    }
    byte st = item.getEquipPos();
    
    // bagItems is indexed by the item's slot type, the same index space as slotIndexMap
    // values.
    Item equip = GameItemManager.bagItems[st];
    if (equip != null)
    {
      // Bonus keys 2, 4, 6 and 8 feed strength, agility, constitution and spirit in that order.
      strength = GameItemManager.getBonus(item, (short)2) - GameItemManager.getBonus(equip, (short)2);
      agility = GameItemManager.getBonus(item, (short)4) - GameItemManager.getBonus(equip, (short)4);
      constitution = GameItemManager.getBonus(item, (short)6) - GameItemManager.getBonus(equip, (short)6);
      spirit = GameItemManager.getBonus(item, (short)8) - GameItemManager.getBonus(equip, (short)8);
    }
    else
    {
      strength = GameItemManager.getBonus(item, (short)2);
      agility = GameItemManager.getBonus(item, (short)4);
      constitution = GameItemManager.getBonus(item, (short)6);
      spirit = GameItemManager.getBonus(item, (short)8);
    }
    PlayerStats.instance.strength = strength;
    PlayerStats.instance.agility = agility;
    PlayerStats.instance.constitution = constitution;
    PlayerStats.instance.spirit = spirit;
  }
  
  /**
   * Selecting the pending index again cancels the move. Otherwise packet 108 carries the source
   * and then the destination index, and pendingIndex stays set until packet 109 arrives in
   * onMessage and clears it.
   */
  private void toggleEquip()
  {
    if (itemList.selectedIndex == pendingIndex)
    {
      pendingIndex = -1;
      itemList.markedIndex = -1;
      return;
    }
    PacketWriter movePacket = PacketWriter.obtain((short)108);
    movePacket.writeByte(pendingIndex);
    movePacket.writeByte(itemList.selectedIndex);
    NetworkClient.queuePacket(movePacket);
  }
  
  /**
   * Sends packet 97 with the selected bag index and returns to the main screen; onKey case 450 and
   * a yes in onResult both end here.
   */
  private void useItem()
  {
    PacketWriter dropPacket = PacketWriter.obtain((short)97);
    if (itemList == null) {
      return;
    }
    dropPacket.writeByte(itemList.selectedIndex);
    show(dropPacket);
    UiManager.openMainScreen();
  }
  
  /**
   * Draws the background image, cells, currency, then the item list, hover label and popup, so
   * later layers overlap earlier ones. The clip is reset to the full screen at the end so later
   * drawing is not confined to the label box.
   */
  public final void paintScreen(Graphics graphics)
  {
    tipBox.paint(graphics);
    for (int i = 0; i < tabX.length; i++) {
      GraphicUtil.drawOutlinedString(graphics, tabNames[i], tabX[i] + 45, 22, 16554754, 0, ANCHOR_CENTER);
    }
    PlayerStats.drawStats(graphics, 220, 62);
    
    if (bagImage != null) {
      drawImage(graphics, bagImage, 70, 140, UiScreen.ANCHOR_LEFT);
    }
    
    int[][] slots = slotPositions;
    
    // Each of the 12 cells draws its frame, then either the empty-cell hint icon from slotOffsets
    // or a badge for the equipped item's rarity, then the item icon from equipSlots.
    for (int j = 0; j < 12; j++)
    {
      GraphicUtil.drawIcon(graphics, slots[j][0], slots[j][1]);
      byte slotIdx = slotIndexMap[j];
      Item item = GameItemManager.bagItems == null ? null : GameItemManager.bagItems[slotIdx];
      if (item == null)
      {
        // Cell 5 uses the other frame and a 1-pixel offset for its empty hint, with the icon index
        // set from subIndex in onEnter.
        if (j == 5) {
          IconRenderer.drawIcon(GameResources.SLOT_FRAME_EMPTY, graphics, slots[j][0] + 1, slots[j][1] + 1, -1, UiScreen.ANCHOR_LEFT, slotOffsets[j], false);
        } else {
          IconRenderer.drawIcon(GameResources.SLOT_FRAME_FULL, graphics, slots[j][0] + 2, slots[j][1] + 1, -1, UiScreen.ANCHOR_LEFT, slotOffsets[j], false);
        }
      }
      else {
        IconRenderer.drawIconWithBadge(GameResources.SLOT_FRAME_EMPTY, graphics, slots[j][0] + 1, slots[j][1] + 1, -1, 0, Item.getImage(item.rarity), true, (byte)0);
      }
      ShortcutSlot item2;
      if (equipSlots == null) {
        continue;
      }
      // A mapped index at or past the end of equipSlots draws no item icon for that cell.
      if (slotIdx < equipSlots.length)
      {
        item2 = equipSlots[slotIdx];
        IconRenderer.drawIcon(item2.primaryHolder.kind, graphics, slots[j][0] + 1, slots[j][1], -1, UiScreen.ANCHOR_LEFT, item2.primaryHolder.index, true);
      }
      if ((j == selectedSlot) && (mode == MODE_SELECT))
      {
        if (item == null)
        {
          hoverName = slotNames[j];
          hoverX = (slots[j][0] + IconRenderer.cellWidth);
          hoverY = (slots[j][1] + IconRenderer.cellHeight);
        }
        else
        {
          hoverName = item.name;
          hoverX = (slots[j][0] + IconRenderer.cellWidth);
          hoverY = (slots[j][1] + IconRenderer.cellHeight);
        }
      }
      if ((j == selectedSlot) && (mode == MODE_SELECT))
      {
        // The head animation advances one frame per paint, so it moves only while slot mode is on.
        Animation frame = GameResources.getAnimation(GameResources.ANIM_HEAD);
        frame.draw(graphics, slots[j][0], slots[j][1], UiScreen.ANCHOR_LEFT, false);
        frame.advance();
      }
    }
    graphics.setColor(16777215);
    
    if (GameState.instance != null)
    {
      IconRenderer.drawIcon(GameResources.ICON_CURRENCY, graphics, 240, 295, -1, UiScreen.ANCHOR_LEFT, 0, true);
      setColor(graphics, 16776960);
      GraphicUtil.drawText(graphics, String.valueOf(GameState.instance.gold), 260, 290, UiScreen.ANCHOR_LEFT);
      IconRenderer.drawIcon(GameResources.ICON_CURRENCY, graphics, 420, 295, -1, UiScreen.ANCHOR_LEFT, 1, true);
      drawText(graphics, String.valueOf(GameState.yuanbao), 440, 290, 7929600, 0, UiScreen.ANCHOR_LEFT);
      
      if (GameItemManager.ownedItems != null) {
        // Shows the used count over base capacity plus extra slots; with 40 entries and extraSlots
        // 8 the capacity reads 32(+8).
        GraphicUtil.drawText(graphics, 
          "[" + GameItemManager.itemCount + "/" + (GameItemManager.ownedItems.length - GameState.instance.extraSlots) + "(+" + GameState.instance.extraSlots + ")]", 600, 290, UiScreen.ANCHOR_RIGHT);
      }
    }
    if (itemList != null)
    {
      itemList.paint(graphics);
      // The mark is set after painting, so it shows from the next frame.
      if (pendingIndex >= 0) {
        itemList.markedIndex = pendingIndex;
      }
    }
    if ((mode == MODE_SELECT) && (hoverName != null))
    {
      int x = hoverX;
      int y = hoverY;
      String name = hoverName;
      
      graphics.setColor(16777215);
      // The box is the label width plus 10 pixels wide, and the clip keeps it to 20 pixels high.
      int messageX = GraphicUtil.font.stringWidth(name) + 10;
      int lineHeight = GraphicUtil.fontHeight;
      graphics.setClip(x, y, messageX, 20);
      GraphicUtil.drawItemMessageBox(graphics, GameResources.tipSprite, x - 10, y + 10, messageX, lineHeight, false);
      graphics.setColor(0);
      graphics.drawString(name, x - 5, y + 10, UiScreen.ANCHOR_LEFT);
      
      setClip(graphics, 0, 0, getWidth2(), getHeight2());
    }
    if (popupOpen)
    {
      popupMenu.paint(graphics);
    }
    setClip(graphics, 0, 0, getWidth2(), getHeight2());
  }
  
  /**
   * Sets up the layout tables, requests the item list and subscribes to the ids this screen
   * handles; the lists themselves are built later in onUpdate once the reply fills
   * GameItemManager.
   */
  public final void onEnter()
  {
    slotPositions = new int[][] { { 28, 88 }, { 72, 88 }, { 116, 88 }, { 160, 88 }, { 28, 141 }, { 160, 141 }, { 28, 193 }, { 160, 193 }, { 28, 248 }, { 72, 248 }, { 116, 248 }, { 160, 248 } };
    
    // Hint icon per cell; entry 5 is overwritten below from GameState.instance.subIndex.
    slotOffsets = new byte[] { 3, 7, 2, 8, 11, -1, 9, 5, 0, 4, 6, 10 };
    
    byte weaponIcon = 0;
    // subIndex 1, 2 and 3 select hint icons 4, 6 and 2; 0 and any other value give 0.
    switch (GameState.instance.subIndex)
    {
    default: 
      weaponIcon = 0;
      break;
    case 1: 
      weaponIcon = 4;
      break;
    case 0: 
      weaponIcon = 0;
      break;
    case 2: 
      weaponIcon = 6;
      break;
    case 3: 
      weaponIcon = 2;
    }
    slotOffsets[5] = weaponIcon;
    slotNames = new String[] { "肩部", "手腕", "法宝", "头盔", "胸甲", "武器", "项链", "裤子", "盾牌", "戒指", "披风", "鞋子" };
    
    slotIndexMap = new byte[] { 0, 5, 2, 1, 3, 7, 4, 9, 8, 11, 6, 10 };
    try
    {
      // A failed load only prints the trace, and paintScreen skips a null image.
      bagImage = Image.createImage("/bagR.png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    panelWidth = (MainGameCanvas.screenWidth - 2);
    panelHeight = (MainGameCanvas.screenHeight - 2);
    
    // No move is pending on entry.
    pendingIndex = -1;
    
    GameItemManager.requestItemList();
    
    EventBus.addListener((short)650, this);
    EventBus.addListener((short)-900, this);
    EventBus.addListener((short)-800, this);
    EventBus.addListener((short)-1100, this);
    EventBus.addListener((short)109, this);
    EventBus.addListener((short)600, this);
    EventBus.addListener((short)-420, this);
    EventBus.addListener((short)-421, this);
    EventBus.addListener((short)-430, this);
    EventBus.addListener((short)-432, this);
    EventBus.addListener((short)-434, this);
    EventBus.addListener((short)-730, this);
    EventBus.addListener((short)-13, this);
    EventBus.addListener((short)-450, this);
    EventBus.addListener((short)-452, this);
    EventBus.addListener((short)-451, this);
    EventBus.addListener((short)-740, this);
    EventBus.addListener((short)-100, this);
    EventBus.addListener((short)-750, this);
    EventBus.addListener((short)-760, this);
    EventBus.addListener((short)-435, this);
    EventBus.addListener((short)-60, this);
    
    GameState.instance.pause();
    byte[] frameIds = { 
      DialogWindow.FRAME_3, 
      DialogWindow.FRAME_4, 
      DialogWindow.FRAME_5, 
      DialogWindow.FRAME_6 };
    // tipBox shows the help text, and its button label is toggled whenever a menu opens.
    tipBox = new DialogWindow(frameIds, (byte)1, "", this);
    tipBox.text = "您可以点击选择需要操作的物品。重复点击可激活相关菜单。";
    tipBox.inSpecialMode = true;
    popupMenu = new ItemInfoPanel();
  }
  
  /**
   * Runs once per frame: updates tipBox and the popup, builds the lists when data arrives, routes
   * keys by mode, handles the focus toggle and close keys, then clears all key state so no press
   * is seen twice.
   */
  public final void onUpdate()
  {
    tipBox.update();
    if (popupOpen)
    {
      // While the popup is open it is reset every frame, and any key press closes it.
      popupMenu.reset();
      if (KeyState.consumeAny()) {
        popupOpen = false;
      }
    }
    if ((equipSlots == null) && (GameItemManager.bagItems != null))
    {
      equipSlots = GameItemManager.getItemsOfType((byte)1);
    }
    // Built once per screen; -900 in onEvent clears bagItems, so the next frame rebuilds bagItems
    // and the grid.
    if ((bagItems == null) && (GameItemManager.ownedItems != null))
    {
      bagItems = GameItemManager.getItemsOfType((byte)0);
      // The grid starts at x 225 and a third of the panel height plus 28, is 128 pixels tall and
      // uses icon-sized cells.
      itemList = new ItemGrid(225, panelHeight / 3 + 28, panelWidth - 50, 128, IconRenderer.cellWidth, IconRenderer.cellHeight, 8, bagItems, this);
      
      itemList.scrollable = true;
      itemList.pageRows = 3;
      itemList.showArrows = true;
      itemList.setPadding(3);
      itemList.iconOffset = 1;
      itemList.openList();
      updateStatPanel();
    }
    // leaving the equipment slots hands focus back to the bag list
    slotInput:
    {
      if ((mode == MODE_IDLE) && (itemList != null))
      {
        itemList.update();
      }
      else if (mode == MODE_SELECT)
      {
        // Key 9 opens the menu for the focused cell, and the movement checks below still run in
        // the same frame.
        if (checkInput(9, true)) {
          showItemMenu();
        }
        if (checkInput(2, true))
        {
          selectedSlot -= 1;
        }
        else if (checkInput(3, true))
        {
          // Moving past cell 11 leaves slot mode and selects the first bag item.
          if (selectedSlot + 1 >= slotPositions.length)
          {
            mode = MODE_IDLE;
            itemList.selectedIndex = 0;
            mode = MODE_IDLE;
            itemList.selectedIndex = 0;
            itemList.mode = 0;
            itemList.openList();
            break slotInput;
          }
          selectedSlot += 1;
        }
        if (checkInput(0, true))
        {
          // Key 0 moves back 3 from cells 3, 10 and 11 and back 2 otherwise, so cell 10 goes to 7;
          // negative results are clamped to 0 below.
          if ((selectedSlot == 10) || (selectedSlot == 11) || (selectedSlot == 3)) {
            selectedSlot -= 3;
          } else {
            selectedSlot -= 2;
          }
        }
        else if (checkInput(1, true))
        {
          // Key 1 from cell 9 or higher leaves for the bag list; otherwise it moves forward 3 from
          // cells 0 and 8 and forward 2 from the rest, so 4 goes to 6 and 8 to 11.
          if (selectedSlot + 3 >= slotPositions.length)
          {
            mode = MODE_IDLE;
            itemList.selectedIndex = 0;
            
            itemList.mode = 0;
            itemList.openList();
            updateStatPanel();
            
            break slotInput;
          }
          if ((selectedSlot == 0) || (selectedSlot == 8)) {
            selectedSlot += 3;
          } else {
            selectedSlot += 2;
          }
        }
        if (selectedSlot < 0) {
          selectedSlot = 0;
        }
      }
      else if (mode == MODE_BUSY)
      {
        tipBox.update();
      }
    }
    // Key 22 toggles focus: entering slot mode starts at cell 0, clears the list selection and
    // resets the preview, while leaving selects bag index 0 and recomputes the preview.
    if (checkInput(22, true))
    {
      if (mode == MODE_IDLE)
      {
        itemList.mode = 2;
        mode = MODE_SELECT;
        selectedSlot = 0;
        itemList.clearSelection();
        PlayerStats.instance.reset();
      }
      else
      {
        itemList.mode = 0;
        mode = MODE_IDLE;
        itemList.selectedIndex = 0;
        itemList.openList();
        updateStatPanel();
      }
    }
    if (checkInput(10, true)) {
      hide();
    }
    KeyState.clearAll();
  }
  
  /**
   * Pushes a Menu2 whose ids come back through onKey. In list mode an empty cell offers only 490,
   * other items get six actions and equipment seven, adding 460 and 500; in slot mode a filled
   * cell offers 430 and 470, and an empty one opens nothing.
   */
  private void showItemMenu()
  {
    Menu2 menu = null;
    
    Item item = null;
    
    if (mode == MODE_IDLE)
    {
      item = GameItemManager.ownedItems[itemList.selectedIndex];
      if ((item == null) || (item.count == 0))
      {
        int[] sortIds = { 490 };
        String[] sortLabels = { "背包整理" };
        menu = new Menu2(sortIds, sortLabels, this);UiManager.pushWindow(menu);
        tipBox.toggleButtonLabel();
        return;
      }
      if (!item.isEquipment())
      {
        int[] itemIds = { 430, 440, 450, 493, 433, 490 };
        String[] itemLabels = { "查看物品", "使用物品", "丢弃物品", "移动物品", "设快捷键", "背包整理" };
        menu = new Menu2(itemIds, itemLabels, this);UiManager.pushWindow(menu);
        tipBox.toggleButtonLabel();
        return;
      }
      int[] equipIds = { 430, 460, 450, 493, 500, 433, 490 };
      String[] equipLabels = { "查看装备", "装配装备", "丢弃装备", "移动物品", "装备强化", "设快捷键", "背包整理" };
      menu = new Menu2(equipIds, equipLabels, this);UiManager.pushWindow(menu);
      tipBox.toggleButtonLabel();
      return;
    }
    if (mode != MODE_SELECT) {
      return;
    }
    item = GameItemManager.bagItems[slotIndexMap[selectedSlot]];
    if (item == null) {
      return;
    }
    int[] slotIds = { 430, 470 };
    String[] slotLabels = { "查　　看", "卸　　下" };
    
    menu = new Menu2(slotIds, slotLabels, this);
    UiManager.pushWindow(menu);
    
    tipBox.toggleButtonLabel();
  }
  
  /**
   * -1100 refills bag slot data and the grid, -900 drops bagItems so it is rebuilt, -800
   * recomputes the preview, and the other listed ids show a message. Every id, listed or not, ends
   * by closing the loading indicator.
   */
  public final void onEvent(int eventId, Object arg)
  {
    String msg;
    switch (eventId)
    {
    case -1100: 
      GameItemManager.fillItemInfos((byte)0, bagItems);
      itemList.setItems(bagItems);
      updateStatPanel();
      break;
    case -13: 
      msg = "包格数量已达到最大值";
      UiManager.openSimplePopup(msg);
      break;
    case -900: 
      bagItems = null;
      break;
    case -800: 
      updateStatPanel();
      break;
    case -100: 
      msg = "物品不可使用";
      UiManager.openSimplePopup(msg);
      break;
    case -730: 
      msg = "物品不足";
      UiManager.openSimplePopup(msg);
      break;
    case -740: 
      msg = "双倍经验状态尚未消失，不能再次使用双倍经验符";
      UiManager.openSimplePopup(msg);
      break;
    case -430: 
      msg = "这个装备并不属于您的职业，不能装配哦";
      UiManager.openSimplePopup(msg);
      break;
    case -432: 
      msg = "这个装备已经过期了，您不能装配了。";
      UiManager.openSimplePopup(msg);
      break;
    case -434: 
      msg = "该装备已损坏，赶紧去修理一下吧";
      UiManager.openSimplePopup(msg);
      break;
    case -435: 
      msg = "您的装备都好好的，不需要修理哦！";
      UiManager.createPopup(msg, 3000);
      break;
    case -420: 
      msg = "您的级别不足，等您提升历练后再来装配该物品吧。";
      UiManager.openSimplePopup(msg);
      break;
    case -421: 
      msg = "您的坐骑修行不足，不能佩戴此物品。";
      UiManager.openSimplePopup(msg);
      break;
    case -450: 
      msg = "您没有骑乘坐骑，不能在此装配坐骑装备";
      UiManager.openSimplePopup(msg);
      break;
    case -451: 
      msg = "您没有骑乘坐骑，不能在此喂养坐骑";
      UiManager.openSimplePopup(msg);
      break;
    case -452: 
      msg = "您没有骑乘坐骑，不能在此增加坐骑经验";
      UiManager.openSimplePopup(msg);
      break;
    case -750: 
      msg = "你的职业职业不能使用此物品。";
      UiManager.openSimplePopup(msg);
      break;
    case -760: 
      msg = "你的等级还不能使用此物品。";
      UiManager.openSimplePopup(msg);
      break;
    case -60: 
      msg = "你刚使用过此类物品，请再等一会儿。";
      UiManager.openSimplePopup(msg);
    }
    UiManager.closeLoading();
  }
  
  /**
   * 650 refreshes equipped slot data and reads equipSlots again, 109 ends a move started by
   * toggleEquip, and 600 refreshes bag slot data in place.
   */
  public final void onMessage(Packet packet)
  {
    switch (packet.type)
    {
    case 650: 
      GameItemManager.fillItemInfos((byte)1, equipSlots);
      if (equipSlots != null) {
        equipSlots = GameItemManager.getItemsOfType((byte)1);
      }
      updateStatPanel();
      break;
    case 109: 
      pendingIndex = -1;
      itemList.markedIndex = -1;
      updateStatPanel();
      break;
    case 600: 
      GameItemManager.fillItemInfos((byte)0, bagItems);
      break;
    }
  }
  
  /**
   * Answer to the confirmation popups from onKey case 450; id and userData are ignored.
   */
  public final void onResult(boolean yes, int id, Object userData)
  {
    if (yes) {
      useItem();
    }
  }
  
  /**
   * Always reports the touch as consumed. The order is popup, base class, tabs, item list, then
   * equipment cells; touching the cell already focused in slot mode opens its menu, and any other
   * cell becomes focused and clears the list selection.
   */
  public final boolean handleTouch(int x, int y)
  {
    if (popupOpen)
    {
      if (popupMenu != null)
      {
        if (!popupMenu.handleClick(x, y)) {
          popupOpen = false;
        }
      }
      // A click the popup does not take closes it; either way nothing underneath sees the touch.
      return true;
    }
    if (super.handleTouch(x, y)) {
      return true;
    }
    for (int i = 0; i < tabX.length; i++) {
      if (GraphicUtil.isPointInRect(x, y, tabX[i], 18, 90, 30)) {
        switch (i)
        {
        case 0: 
          hide();
          UiManager.openUI("UIRoleAttr");
          return true;
        // Tab 1 is this screen, so it only consumes the touch.
        case 1: 
          return true;
        case 2: 
          hide();
          UiManager.openUI("Equip");
          return true;
        case 3: 
          hide();
          UiManager.openUI("UISkill");
          return true;
        }
      }
    }
    if ((itemList != null) && (itemList.handleTouch(x, y))) {
      return true;
    }
    if (slotPositions != null) {
      for (int i = 0; i < slotPositions.length; i++) {
        // Cells are hit-tested as 36 by 36 from their slotPositions corner.
        if (GraphicUtil.isPointInRect(x, y, slotPositions[i][0], slotPositions[i][1], 36, 36))
        {
          if ((i == selectedSlot) && (mode == MODE_SELECT))
          {
            showItemMenu();
            return true;
          }
          PlayerStats.instance.reset();
          selectedSlot = i;
          mode = MODE_SELECT;
          itemList.clearSelection();
          return true;
        }
      }
    }
    return true;
  }
}
