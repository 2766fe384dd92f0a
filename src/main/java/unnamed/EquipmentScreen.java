package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the current equipment information, and includes a reference to the avatar view inside of it.
 */
public final class EquipmentScreen extends UiScreen implements ResultListener, ResponseHandler
{
    /** Stores the typical width of a screen (sans border).  */
    private int screenWidth;
    /** Stores the typical height of a screen (sans border).  */
    private int screenHeight;
    /** Stores the backpack list of items.  */
    private ItemGrid bagList;
    /** Stores the views of the items in the backpack.  */
    private ShortcutSlot[] bagItems;
    /** Stores the views of the equipped items.  */
    private ShortcutSlot[] roleItems;
    /** Mode: browsing the backpack list.  */
    private static byte MODE_BROWSE = 0;
    /** Mode: selecting an equipment slot.  */
    private static byte MODE_SLOT_SELECT = 1;
    /** Mode: showing details.  */
    private static byte MODE_DETAIL = 2;
    /** The current mode of the component, used to jump between motions. */
    private byte mode = MODE_BROWSE;
    /** The message dialog object, containing the key bindings and select slot display.  */
    private DialogWindow tipDialog;
    /** Stores the names of slots. */
    private String[] slotNames;
    /** Stores the icon frames of the empty slots. */
    private byte[] slotIcons;
    /** Stores the selected slot. */
    private String selectedName;
    /** Stores the selected x coordinate. */
    private int tipX;
    /** Stores the selected y coordinate. */
    private int tipY;
    /** Stores the X/Y grid coordinates for the screen layout. */
    private int[][] slotPositions =
    {
        {28, 88}, {72, 88}, {116, 88}, {160, 88},
        {28, 141}, {160, 141},
        {28, 193}, {160, 193},
        {28, 248}, {72, 248}, {116, 248}, {160, 248}
    };
    /** Stores the cursor item. */
    private int cursor = 0;
    /** Whether the item info panel is shown.  */
    private boolean popupOpen = false;
    /** The panel showing the details of an item.  */
    private ItemInfoPanel popupMenu;
    /** Stores the avatar preview. */
    private AvatarView statPanel;
    /** Stores the slot identifiers (for corresponding with items). */
    private byte[] slotItemIds;
    /** The X coordinate of the tabs. */
    private int[] tabX = { 60, 203, 345, 487 };
    /** The titles of the tabs. */
    private String[] tabNames = { "人物", "背包", "装备", "技能" };
    /** The names of the statistics. */
    private String[] statNames;
    /** The integer values of the equipment statistics. Preserved for formatting. */
    private int[] statValues;
    /** The difference from the current values. */
    private int[] statDiffs;
    /** The X position for the statistic names. */
    private int nameX;
    /** The X position for the statistic values. */
    private int valueX;
    /** The X position for the statistic differences. */
    private int diffX;
    /** The Y position of statistic text. */
    private int textY;
    /** The page index. */
    private byte pageIndex;
    /** The page count. */
    private byte pageCount;

    /**
     * Handles cleaning up from this operation.
     */
    public final void onExit()
    {
        // Each listener removed here must match one registered in onEnter. Keep both lists in
        // sync, or a closed screen keeps getting events.
        GameState.instance.resume();
        // Unregister the event listeners.
        EventBus.removeListener((short) 650, this);
        EventBus.removeListener((short) -900, this);
        EventBus.removeListener((short) -800, this);
        EventBus.removeListener((short) -1100, this);
        EventBus.removeListener((short) 600, this);
        EventBus.removeListener((short) -420, this);
        EventBus.removeListener((short) -430, this);
        EventBus.removeListener((short) -432, this);
        EventBus.removeListener((short) -434, this);
        EventBus.removeListener((short) -421, this);
    }

    /** Intercepts and reacts to key messages. */
    public final void onKey(int key)
    {
        if(key == 20000) //角色
        {
            hide();
            UiManager.openUI("UIRoleAttr");
        }
        else if(key == 21000)
        {
            hide();
            UiManager.openUI("UIKnapsack");
        }
        else if(key == 23000) // Jump to the skills screen.
        {
            hide();
            UiManager.openUI("UISkill");
        }
        else if(key == 0)
        {
            tipDialog.toggleButtonLabel();
        }

        // Keys 29000 and 12000 skip the switch entirely and fall through to showItemMenu at the
        // end.
        if(key != 29000 && key != 12000)
        {
            switch(key)
            {
                case 430: // View details - show the item popup.
                    if(mode == MODE_BROWSE) // If in the browse menu.
                    {
                        if(bagItems != null && bagItems.length >= bagList.selectedIndex && bagList.getSelectedItem() != null)
                        {
                            // Items are keyed by a boxed Integer, so the lookup must wrap the int
                            // id.
                            Item item = (Item) GameItemManager.itemsById.get(new Integer(bagList.getSelectedItem().itemId));
                            // Show the item panel with the item information.
                            popupMenu.setItem(item, (byte) 2);
                            if(item != null) popupOpen = true;
                        }
                        return;
                    }
                    if(mode == MODE_SLOT_SELECT && GameItemManager.bagItems != null && GameItemManager.bagItems.length >= cursor) // If in slot select.
                    {
                        // Get the item equipped here.
                        Item item = GameItemManager.bagItems[slotItemIds[cursor]];
                        // Show the item panel with this item's information.
                        popupMenu.setItem(item, (byte) 1);
                        if(item != null) popupOpen = true;
                    }
                    return;
                case 450: // Discard.
                {
                    // The list index is narrowed to a byte before the bounds check against
                    // bagItems.
                    byte index = (byte) bagList.selectedIndex;
                    if(index >= 0 && index < bagItems.length && bagList.getSelectedItem() != null)
                    {
                        Item item = (Item) GameItemManager.itemsById.get(new Integer(bagList.getSelectedItem().itemId));
                        if(item != null)
                        {
                            EquipDetail detail;
                            // An equipment item that still holds gems, or any item with quality
                            // above 0, asks for confirmation first. The item travels as the
                            // popup's extra object, and onResult discards it only on a yes.
                            if(item.isEquipment() && (detail = (EquipDetail) GameItemManager.itemSets.get(new Integer(item.code))) != null
                                    && detail.gemList.size() > 0) // If it still holds gems...
                            {
                                // Show a popup first confirming whether or not they wanted to do this.
                                UiManager.openCallbackPopup("[" + item.name + "]上面可还有珍贵的宝石呢，您确定要丢弃它么",
                                    (short)-1, item, this, true);
                                // Returning here defers the discard until onResult is called.
                                return;
                            }
                            // Next, for items with quality...
                            if(item.rarity > 0)
                            {
                                // Show a popup first confirming whether or not they wanted to do this.
                                UiManager.openCallbackPopup("[" + item.name + "]是很稀有的物品，您确定要丢弃它么",
                                    (short)-1, item, this, true);
                                return;
                            }
                            // Carry on with the discard action if it wasn't intercepted.
                            discardItem(item);
                        }
                    }
                    return;
                }
                case 460: // Wear.
                {
                    ShortcutSlot view;
                    Item item;
                    if((view = bagList.getSelectedItem()) != null
                            && (item = (Item) GameItemManager.itemsById.get(new Integer(view.itemId))) != null)
                    {
                        // Send the call to wield the remote item.
                        GameItemManager.lockItem(item.slot);
                        // The wear request is sent before leaving for the main screen. Any
                        // rejection arrives later as one of the -420 to -434 events.
                        UiManager.openMainScreen();
                    }
                    return;
                }
                case 470: // Takeoff
                {
                    if(GameItemManager.bagItems != null)
                    {
                        // Remove whatever is in the designated slot by sending a remove message.
                        byte slot = slotItemIds[cursor];
                        Item item = GameItemManager.bagItems[slot]; // Get the slot item.
                        if(item != null)
                        {
                            // Packet 99 carries the equipped-slot index, written as a byte, to
                            // take that item off.
                            PacketWriter packet = PacketWriter.obtain((short)99);
                            packet.writeByte((int)slot);
                            show(packet);
                            UiManager.openMainScreen();
                        }
                    }
                    return;
                }
                case 480:
                    return;
                case 500: // Enhance.
                {
                    // If no bag item is selected, the check below skips the lookup.
                    if(bagItems != null && bagItems.length >= bagList.selectedIndex && bagList.getSelectedItem() != null)
                    {
                        Item curEquip = (Item) GameItemManager.itemsById.get(new Integer(bagList.getSelectedItem().itemId));
                        if(curEquip != null && curEquip.isEquipment())
                        {
                            EquipEnhanceScreen enhanceScreen = new EquipEnhanceScreen();
                            enhanceScreen.curEquip = curEquip;
                            // Open the enhancement screen as a new window.
                            UiManager.addWindow(enhanceScreen);
                            return;
                        }
                        UiManager.createPopup("只有装备才能进行打造", 2000);
                        return;
                    }
                    UiManager.createPopup("物品不能打造", 2000);
                    return;
                }
                // In browse mode this opens the item menu. In any other mode it breaks out of the
                // switch, which sends the screen back to browse mode.
                case 13000:
                    if(mode == MODE_BROWSE)
                    {
                        showItemMenu();
                        return;
                    }
                    break;
                case 14000:
                    computeStatDiff(); // Fill the slot results with info.
                    return;
                case 30000:
                    // Only browse mode refreshes in place. Other modes break out and are reset to
                    // browse below.
                    if(mode != MODE_BROWSE) break;
                    computeStatDiff(); // Fill the slot results with info.
                    return;
                default:
                    return;
            }
            // Go back to browse mode.
            mode = MODE_BROWSE;
            computeStatDiff();
            bagList.openList();
            return;
        }
        // Show the menu.
        showItemMenu();
    }

    /**
	 * Cross-references the current item with what's in the slot to create a
	 * 'difference' set.
	 */
    private void computeStatDiff() // Compute the difference.
    {
        // Bail out of this in slot mode, as it can't be determined.
		if(mode == MODE_SLOT_SELECT) return;

        Item curItem = null; // Create the item shortcut.
        if(bagItems != null && bagItems.length > bagList.selectedIndex)
        {
            // A negative itemId marks a grid cell with no item, so there is nothing to compare.
            int itemId = bagItems[bagList.selectedIndex].itemId;
            if(itemId < 0) return;
            curItem = (Item) GameItemManager.itemsById.get(new Integer(itemId));
        }
		// Skip if empty or with random attributes.
		if(curItem == null || curItem.count <= 0 || curItem.randomAttrs) return;

        // Get the item currently equipped in the same slot.
		byte type = curItem.getEquipPos();
		// The bag index of the candidate item is used as the equipped-slot index, so the
		// comparison is always against the piece it would replace. A null here contributes its
		// bonus through getBonus.
		Item dbgEquip = GameItemManager.bagItems[type];

		// Temporary parallel arrays over all statistics.
		String[] tmpNames = new String[GameItemManager.slotIds.length];
		int[] tmpBaseValue = new int[tmpNames.length]; // Parallel array.
		int[] tmpOpValue = new int[tmpNames.length]; // Parallel array.

		// Keep only the statistics that differ.
		int matches = 0;
		for(int i = 0; i < tmpNames.length; i++) {
            short stat = GameItemManager.slotIds[i];
            // The base is the equipped bonus, and the new value is turned into a delta. For
            // example, an equipped bonus of 10 and a candidate bonus of 15 give a base of 10 and a
            // diff of +5.
            tmpBaseValue[i] = GameItemManager.getBonus(dbgEquip, stat); // store base value.
            tmpOpValue[i] = GameItemManager.getBonus(curItem, stat); // store new value.
            tmpOpValue[i] -= tmpBaseValue[i]; // Fix the difference now for correct +/- info.
            // A zero delta leaves tmpNames[i] null, which is how the second pass tells changed
            // statistics apart.
            if(tmpOpValue[i] != 0) { // Only grab +/- items.
                tmpNames[i] = AttributeNames.attributeName(stat); // Get the associated name.
                matches++; // Say that we have a match.
            }
        }
		// The result arrays are sized exactly to the changed statistics. The second loop keeps
		// their original statIds order.
		statNames = new String[matches];
		statValues = new int[matches];
		statDiffs = new int[matches];
		int matchIndex = 0;
		for(int i = 0; i < tmpNames.length; i++) {
            // Null entries are the unchanged statistics from the first pass.
            if(tmpNames[i] == null || tmpNames[i].equals("")) continue; // Skip unchanged statistics.
            statNames[matchIndex] = tmpNames[i];
            statValues[matchIndex] = tmpBaseValue[i];
            statDiffs[matchIndex] = tmpOpValue[i];
            matchIndex++;
        }
		// Store the page count (four statistics per page).
		if (matchIndex % 4 == 0) pageCount = (byte) (matchIndex / 4);
		else pageCount = (byte) (matchIndex / 4 + 1);
		// The page index resets after every recompute, so it never points past the new pageCount.
		pageIndex = 0; // Reset page index.
    }

    /**
     * Throws away the proposed item.
     * @param item The item to throw away
     */
    private static void discardItem(Item item) {
        // A null item only logs. No packet is sent.
        if(item == null) {
            System.out.println("没有物品"); // No item to show.
            return;
        }
        // Send the discard request to the server.
        UiManager.openMainScreen();
        PacketWriter packet = PacketWriter.obtain((short)97);
        packet.writeByte((int)item.slot);
        show(packet);
    }

    /**
     * Intercepts paint calls.
     * @param graphics The 2D graphics handle for graphic operations
     */
    public final void paintScreen(Graphics graphics)
    {
    	// Paint the top bar.
    	tipDialog.paint(graphics);

        for(int i = 0; i < tabX.length; i++) {
            GraphicUtil.drawOutlinedString(graphics, tabNames[i], tabX[i] + 45, 22, 0xFC9B02, 0x000000, ANCHOR_CENTER);
        }

        // Table for the statistics.
        if(mode != MODE_SLOT_SELECT && statNames != null && statValues != null && statDiffs != null) {
            // paint each statistic.
            for(int i = pageIndex << 2; i < statNames.length && i < (((pageIndex + 1) << 2)); i++) {
                // The row offset is relative to the page, so the first row of each page sits at
                // textY.
                int y = ((i - (pageIndex << 2))) * GraphicUtil.fontHeight;
                setColor(graphics, 0xFFF000);
                if(statNames[i] != null) graphics.drawString(statNames[i], nameX, textY + y, ANCHOR_LEFT);
                graphics.drawString(String.valueOf(statValues[i]), valueX, textY + y, ANCHOR_LEFT);
                // A positive diff is drawn green with an explicit "+". Negative values already
                // carry their sign and are drawn red.
                if(statDiffs[i] > 0) { // Show +/- differences.
                    setColor(graphics, 0x54FF00);
                    graphics.drawString("+" + String.valueOf(statDiffs[i]), diffX, textY + y, ANCHOR_LEFT);
                } else {
                    setColor(graphics, 0xFF0000);
                    graphics.drawString(String.valueOf(statDiffs[i]), diffX, textY + y, ANCHOR_LEFT);
                }
            }
            // Draw the page indicator, if applicable.
            if(pageCount > 1) ScrollText.drawScoreBar(graphics, 340, 175, pageIndex + 1, pageCount);
        }

        // paint the statpanel.
        statPanel.paint(graphics, 115, 220, false);

        // Draw each of the icon slots.
        drawSlots(graphics);

        // paint the bagList.
        graphics.setColor(0xFFFFFF);
        // The grid is painted only when it has items. Otherwise a red empty-bag message takes its
        // place.
        if(bagList != null && bagList.items != null && bagList.items.length > 0) bagList.paint(graphics);
        else {
            graphics.setColor(0xFF0000);
            graphics.drawString("您的背包中暂时没有装备",
            		(MainGameCanvas.screenWidth >> 2) + 70, MainGameCanvas.screenHeight - 160, ANCHOR_LEFT); // No items here.
        }

        // Paint the name of the selected slot.
        if(mode == MODE_SLOT_SELECT && selectedName != null) {
            // Print the image and the message.
            graphics.setColor(0xFFFFFF);
            // The tip box is sized from the measured name width plus 10 pixels of padding. tipX
            // and tipY are set by drawSlots or handleTouch.
            GraphicUtil.drawItemMessageBox(graphics, GameResources.tipSprite, tipX - 10, tipY + 10,
                    GraphicUtil.font.stringWidth(selectedName) + 10, GraphicUtil.fontHeight, false);
            graphics.setColor(0x000000);
            graphics.drawString(selectedName, tipX - 5, tipY + 10, ANCHOR_LEFT);
        }

        // Draw the popup menu if it's activated.
        if(popupOpen) popupMenu.paint(graphics);

        // Reset the clip.
        setClip(graphics, 0, 0, getWidth2(), getHeight2());
    }

    /**
     * Draws each of the slot items.
     */
    private void drawSlots(Graphics graphics) {
        // For each of the items...
        Animation animation;
        // The 12 display positions must line up index by index with slotPositions, slotIcons,
        // slotNames and slotItemIds.
        for(int i = 0; i < 12; i++) {
            GraphicUtil.drawIcon(graphics, slotPositions[i][0], slotPositions[i][1]);
        	// First, draw the backing.
        	byte slot = slotItemIds[i]; // Fetch the appropriate slot.
        	Item item = GameItemManager.bagItems[slot]; // Fetch the item equipped.
        	if(item == null) { // If there is no item, draw the empty slot icon.
        		// Position 5 draws its empty slot with equipFrameSprite. Its icon frame is chosen
        		// from bodyType in onEnter.
        		if(i == 5) { // Weapon
        			IconRenderer.drawIcon(GameResources.equipFrameSprite, graphics, slotPositions[i][0] + 1,
                            slotPositions[i][1] + 1, -1, ANCHOR_LEFT, slotIcons[i], false);
                } else IconRenderer.drawIcon(GameResources.boxSlotSprite, graphics, slotPositions[i][0] + 2,
                        slotPositions[i][1] + 1, -1, ANCHOR_LEFT, slotIcons[i], false);
            }
        	else IconRenderer.drawIconWithBadge(GameResources.equipFrameSprite, graphics, slotPositions[i][0] + 1,
                    slotPositions[i][1] + 1, -1, 0, Item.getImage(item.rarity), true, (byte) 0);

        	if(roleItems != null) {
        		// Only slots within the fetched roleItems array get an item icon drawn.
        		if(slot < roleItems.length) {
        			ShortcutSlot view = roleItems[slot]; // Fetch the child view we need.
        			IconRenderer.drawIcon(view.primaryHolder.kind, graphics, slotPositions[i][0], slotPositions[i][1], -1,
                            ANCHOR_LEFT, view.primaryHolder.index, true);
                }

        		// Also, remember the name of the current slot.
        		if(i == cursor && mode == MODE_SLOT_SELECT) {
                    if(item == null) {
                        selectedName = slotNames[i];
                        tipX = slotPositions[i][0] + IconRenderer.cellWidth;
                        tipY = slotPositions[i][1] + IconRenderer.cellHeight;
                    } else {
                        selectedName = item.name;
                        tipX = slotPositions[i][0] + IconRenderer.cellWidth;
                        tipY = slotPositions[i][1] + IconRenderer.cellHeight;
                    }
                }
        		// The selection animation advances once per paint, so its speed follows the paint
        		// rate.
        		if(i == cursor && mode == MODE_SLOT_SELECT && mode == MODE_SLOT_SELECT) {
        			// Draw the selection animation on the slot.
        			animation = GameResources.getAnimation(GameResources.ANIM_HEAD);
        			animation.draw(graphics, slotPositions[i][0], slotPositions[i][1], UiScreen.ANCHOR_LEFT, false);
    				animation.advance();
        		}
            }
        }
    }

    /**
     * Executes work when the machine notifies the component to activate.
     */
    public final void onEnter()
    {
        screenWidth = (MainGameCanvas.screenWidth - 2);
        screenHeight = (MainGameCanvas.screenHeight - 2);

        // Initialize bagList.
        bagItems = GameItemManager.getDisplayItems((byte) 2);
        // The grid is placed relative to the border-less screen size, 150 pixels above the bottom
        // edge, with 8 columns.
        bagList = new ItemGrid(214, screenHeight - 150, screenWidth - 40,
            80, IconRenderer.cellWidth, IconRenderer.cellHeight, 8, bagItems, this);
        bagList.pageRows = 2; // Not too many rows for this one.
        bagList.showArrows = true; // Show arrows.
        bagList.setPadding(3);
        bagList.iconOffset = 1;
        bagList.openList();

        // Initialize components.
        statPanel = new AvatarView(); // The instance of the avatar.
        // The avatar preview is built from the current avatar id and player gender and starts at
        // action 0.
        statPanel.setModel(GameResources.getArtistModel(GameState.instance.artistId));
        statPanel.animState = GameState.instance.messageSink.animState;
        statPanel.setState(0);
        // Entry 5 of -1 is always replaced by the bodyType switch below.
        slotIcons = new byte[] // Slot icons.
        {
            3, 7, 2, 8, 11, -1, 9, 5, 0, 4, 6, 10
        };
        switch(GameState.instance.subIndex) { // Assign weapon icon.
            case 0: slotIcons[5] = 0; break;
            case 1: slotIcons[5] = 4; break;
            case 2: slotIcons[5] = 6; break;
            case 3: slotIcons[5] = 2; break;
            default: slotIcons[5] = 0; break;
        }
        slotNames = new String[] // Generate names for all of the slots.
        {
            "肩部", "手腕", "法宝", "头盔", "胸甲", "武器", "项链", "裤子", "盾牌", "戒指", "披风", "鞋子"
        };
        // Each entry is the equipped index for that display position. The order follows
        // slotPositions, not slot numbers.
        slotItemIds = new byte[]
        {
            0, 5, 2, 1, 3, 7, 4, 9, 8, 11, 6, 10
        };

        // The item list is requested before loading. Its reply arrives through onMessage 600 and
        // 650, which rebuild the views.
        GameItemManager.requestItemList(); // Hit us up with an update.
		GameState.instance.pause();

        // Initialize the title text component.
        byte[] buttons = { DialogWindow.FRAME_3, DialogWindow.FRAME_4, // Functional buttons
                DialogWindow.FRAME_5, DialogWindow.FRAME_6 };
        // The title bar takes the four function-button frames. Its text is replaced right after
        // construction.
        tipDialog = new DialogWindow(buttons, (byte) 2, "", this);
        tipDialog.text = "您可以点击选择需要操作的装备。重复点击可激活相关菜单。";
        tipDialog.inSpecialMode = true; // Toggle special mode for message display.

        // Build the item info panel.
        popupMenu = new ItemInfoPanel();

        // Assign positional information for the statistics table.
        nameX = 250;
        valueX = 390;
        diffX = 510;
        textY = 70;

        // Register packet events.
        EventBus.addListener((short) 650, this);
        EventBus.addListener((short) -900, this);
        EventBus.addListener((short) -800, this);
        EventBus.addListener((short) -1100, this);
        EventBus.addListener((short) 600, this);
        EventBus.addListener((short) -420, this);
        EventBus.addListener((short) -430, this);
        EventBus.addListener((short) -432, this);
        EventBus.addListener((short) -434, this);
        EventBus.addListener((short) -421, this);

        // Show the equip information in the background...
        computeStatDiff();
    }

    /**
     * Handles all of the update work for the screen.
     */
    public final void onUpdate()
    {
        // Update application data.
        statPanel.update();
        tipDialog.update();

        // Update the inner popup.
        if(popupOpen)
        {
            // The panel turns its page on '#' while open. Any other key press closes it.
            popupMenu.reset();
            // Any key dismisses the popup.
            if(KeyState.consumeAny()) popupOpen = false;
        }

        // Fetch the equipped item views once the equipment is known.
        if(roleItems == null && GameItemManager.bagItems != null) {
            // Equipped views are fetched lazily, on the first frame after GameItemManager.bagItems
            // becomes available.
            roleItems = GameItemManager.getItemsOfType((byte) 1);
        }

        // Handle the primary key logic for this screen.
        if(mode == MODE_BROWSE && bagList != null) { // Browse mode...
            // From the top cell, input 0 or 2 leaves the grid for the slots, starting at cursor
            // 11.
            if(bagList.selectedIndex == 0) { // Top-most cell.
                cursor = 11;
                if(checkInput(0, true)) {
                    mode = MODE_SLOT_SELECT;
                    // Grid mode 2 stops the list cursor and menu commands while the slots have
                    // focus.
                    bagList.mode = 2; // Shut down cursor and menu commands.
                    bagList.clearSelection(); // Remove selection because you can't see it.
                }
                if(checkInput(2, true)) {
                    mode = MODE_SLOT_SELECT;
                    bagList.mode = 2; // Shut down cursor and menu commands.
                    bagList.clearSelection(); // Remove selection because you can't see it.
                }
            }
            bagList.update(); // Update the item list for scrolling, etc.
        } else if(mode == MODE_SLOT_SELECT) {
            if(checkInput(9, true)) {
                showItemMenu();
            }
            if(checkInput(2, true)) { // Move a row back, switch over to browse possibly.
                // Vertical moves step the cursor by 3. Going below 0 returns to browse mode at the
                // top cell.
                cursor -= 3;
                if(cursor < 0) {
                    mode = MODE_BROWSE;
                    bagList.selectedIndex = 0;
                    resetSelection();
                }
            } else if(checkInput(3, true)) { // Move a row forward.
                cursor += 3;
                // Stepping past the last display position hands focus back to the grid.
                if(cursor >= slotItemIds.length) resetSelection();
            }
            if(checkInput(0, true)) {
                cursor--;
                if(cursor < 0) resetSelection(); // Return to browse mode if it goes negative.
            } else if(checkInput(1, true)) {
                cursor++;
                // Crossing a multiple of 3 to the right also returns to the grid. For example,
                // moving from 2 to 3 resets the selection.
                if(cursor >= slotItemIds.length) resetSelection(); // Go back if we're done.
                else if(cursor % 3 == 0) resetSelection(); // Go back if we're wrapping.
            }
            // Fix cursor to 0 if it's negative.
            if(cursor < 0) cursor = 0;
        } else if(mode == MODE_DETAIL) {
            tipDialog.update(); // Update animation.
        }

        // Handle enter key logic.
        if(checkInput(22, true)) {
            // Switch between slot mode and browse mode.
            if(mode == MODE_BROWSE) { // Goto slot mode.
                bagList.mode = 2; // Shut down cursor and menu commands.
                mode = MODE_SLOT_SELECT;
                cursor = 0; // Start off with the zeroeth element.
                bagList.clearSelection(); // Remove the selection from the list.
            } else {  // Go back to browse mode.
                // Grid mode 0 restores the normal list behavior when browsing again.
                bagList.mode = 0;
                mode = MODE_BROWSE;
                bagList.selectedIndex = 0; // Press the top cell.
                bagList.openList();
                computeStatDiff();
            }
        }

        // Handle escape key logic.
        if(checkInput(10, true)) {
            hide(); // Shut down this window.
        }

        // All key state is cleared each frame, so one press is handled at most once.
        KeyState.clearAll();
    }

    /**
     * Returns from slot selection to the top of the backpack list.
     */
    private void resetSelection() {
        mode = MODE_BROWSE; // Go back to browse mode.
        bagList.selectedIndex = 0; // Go to the topmost cell.
        bagList.mode = 0;
        bagList.openList();
        computeStatDiff();
    }

    /**
     * Displays the menu for the selected item.
     */
    private void showItemMenu() {
        Item item;
        if(mode == MODE_BROWSE) {
            if(bagList.getSelectedItem() != null) {
                item = (Item) GameItemManager.itemsById.get(new Integer(bagList.getSelectedItem().itemId));
                // The menu opens only for equipment with a non-zero count.
                if(item != null && item.count != 0 && item.isEquipment()) {
                    // These keys come back through onKey as 430 view, 460 wear, 450 discard and
                    // 500 enhance.
                    int[] keys = { 430, 460, 450, 500 };
                    String[] values = { "查看装备", "装配装备", "丢弃装备", "装备强化" };
                    Menu2 menu = new Menu2(keys, values, this);
                    UiManager.pushWindow(menu); // Push the menu on as a child window.
                    tipDialog.toggleButtonLabel();
                }
            }
        } else if(mode == MODE_SLOT_SELECT) {
            // Get the slot item.
            item = GameItemManager.bagItems[slotItemIds[cursor]];
            if(item != null) {
                // An equipped slot only offers 430 view and 470 take off, and only when an item
                // occupies it.
                int[] keys = { 430, 470 };
                String[] values = { "查　　看", "卸　　下" };
                Menu2 menu = new Menu2(keys, values, this);
                UiManager.pushWindow(menu); // Push the menu on as a child window.
                tipDialog.toggleButtonLabel();
            }
        }
    }

    /**
     * Custom events.
     */
    public final void onEvent(int id, Object event)
    {
        switch(id) {
            case -1100:
                // Event -1100 replaces the grid contents and recomputes the diff against the new
                // selection.
                bagItems = GameItemManager.getDisplayItems((byte) 2);
                bagList.setItems(bagItems);
                computeStatDiff();
                break;
            case -800:
                computeStatDiff();
                break;
            case -434: // Broken.
                UiManager.openSimplePopup("该装备已损坏，赶紧去修理一下吧");
                break;
            case -432: // Expired.
                UiManager.openSimplePopup("这个装备已经过期了，您不能装配了。");
                break;
            case -430: // Wrong career.
                UiManager.openSimplePopup("这个装备并不属于您的职业，不能装配哦");
                break;
            case -421: // Lack of mount practice.
                UiManager.openSimplePopup("您的坐骑修行不足，不能佩戴此物品。");
                break;
            case -420: // Level too low.
                UiManager.openSimplePopup("您的级别不足，等您提升历练后再来装配该物品吧。");
                break;
            default:
                break;
        }
        // The loading indicator closes after every event, including ids with no case.
        UiManager.closeLoading();
    }

    /**
     * Invokes when data is available.
     */
    public final void onMessage(Packet packet)
    {
        switch(packet.type)
        {
            case 600:
                // Refresh the backpack item list.
                bagItems = GameItemManager.getDisplayItems((byte) 2);
                // bagList may not exist yet, so only the array is refreshed.
                if(bagList != null) bagList.setItems(bagItems);
                computeStatDiff(); // This may have changed something.
                break;
            case 650:
                // Refresh the equipped items.
                GameItemManager.fillItemInfos((byte) 1, roleItems);
                if(roleItems != null) roleItems = GameItemManager.getItemsOfType((byte) 1); // Equipped.
                computeStatDiff();
                return;
            default:
                break;
        }
    }

    /**
     * Called with the answer of the discard confirmation.
     */
    public final void onResult(boolean yes, int action, Object extra) {
		// Returns extra as the object being acted upon.
    	if (yes) discardItem((Item) extra);
	}

    /**
     * Handles touch operations from the user
     */
    public final boolean handleTouch(int x, int y)
    {
        // Handle determining whether or not they selected something in the popup.
        if(popupOpen) {
            // While the popup is open it takes every touch. A touch it does not handle closes it.
            if(!popupMenu.handleClick(x, y)) popupOpen = false; // If it wasn't intercepted, close it.
            return true; // No other interpretation of this matters anymore.
        }
        if(super.handleTouch(x, y)) return true;

        // Check for the bagitems.
        if(bagList.handleTouch(x, y)) return true;

        // Handle page turns for the differentials area.
        if(GraphicUtil.isPointInRect(x, y, 217, 60, 400, 130)) {
            pageIndex++;
            if(pageIndex >= pageCount) pageIndex = 0;
            return true;
        }

        // Check each of the tabs.
        for(int i = 0; i < tabX.length; i++) {
            // Tab hit boxes are 90 by 30, starting at each tabX. Tab 2 is this screen, so it only
            // consumes the touch.
            if(GraphicUtil.isPointInRect(x, y, tabX[i], 18, 90, 30)) {
                switch(i) {
                    case 0:
                        hide(); // Switch to the role attribute screen.
                        UiManager.openUI("UIRoleAttr");
                        return true;
                    case 1:
                        hide(); // Switch to the knapsack screen.
                        UiManager.openUI("UIKnapsack");
                        return true;
                    case 2: // Consume this case.
                        return true;
                    case 3:
                        hide(); // Switch to the skills screen.
                        UiManager.openUI("UISkill");
                        return true;
                }
            }
        }

        // Handle interception of the paperdoll slot clicks.
        for(int i = 0; i < slotPositions.length; i++) {
            if(GraphicUtil.isPointInRect(x, y, slotPositions[i][0], slotPositions[i][1], IconRenderer.cellWidth, IconRenderer.cellHeight)) {
                // A second tap on the slot that is already selected opens its menu. The first tap
                // only selects it.
                if(mode == MODE_SLOT_SELECT && i == cursor) {
                    showItemMenu(); // Show the menu if the cursor was already on it.
                    return true;
                }
                cursor = i;
                mode = MODE_SLOT_SELECT;
                selectedName = slotNames[i];
                tipX = slotPositions[i][0] + IconRenderer.cellWidth;
                tipY = slotPositions[i][1] + IconRenderer.cellHeight;
                // The grid selection is cleared so only the chosen slot looks selected.
                bagList.clearSelection(); // Stop the other list from highlighting anything.
                return true;
            }
        }
        // Every touch is reported as handled, even one that hits nothing.
        return true;
    }
}
