/*
 * Shows the player's horses as a paged list and, for one selected horse, a detail view with five
 * equipment slots and two rows of five skill icons, turning menu choices into outgoing packets.
 * The field mode picks the view: 0 is the list of up to six horses per page, and 1 is the detail
 * view opened by command 1710. onEnter registers listeners and builds the panels, and onExit
 * removes the same listeners. Keys in onUpdate and taps in handleTouch move selectedIndex or
 * cursor and open Menu2 popups whose command ids come back through onKey. Text input arrives in
 * onConfirm, popup confirmations in onResult, and replies for packet types 1060, 1080 and 1100 in
 * onMessage, which edits the shared static HorseManager.horses array in place.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class HorseListScreen extends UiScreen implements BoolCallback, ResultListener, ResponseHandler
{

    /**
     * Removes exactly the five ids that onEnter registers, so the two lists must be changed
     * together.
     */
    public final void onExit()
    {
        EventBus.removeListener((short)1060, this);
        EventBus.removeListener((short)1080, this);
        EventBus.removeListener((short)1100, this);
        EventBus.removeListener((short)1120, this);
        EventBus.removeListener((short)-421, this);
        GameState.instance.resume();
    }

    /**
     * Dispatches command ids: 1710 to 1820 match the commands arrays given to Menu2 in
     * showHorseMenu and openActionMenu, and the 25000 to 29000 codes and code 0 come from the
     * other controls of this screen.
     */
    public final void onKey(int i)
    {
        switch(i)
        {
        default:
        	break;
        
        case 0: // '\0'
        	// Flips the menu button label back, pairing with the toggleButtonLabel call made when
        	// a Menu2 popup is pushed.
        	menu.toggleButtonLabel();
        	break;

        // Both codes confirm the item picker: close it, look up the picked item among owned items,
        // send packet 1032 with the horse's quality and the item's bag slot, then restore the
        // detail frame.
        case 25000:
        case 27000:
        	// Cleared before the null check, so paintScreen and onUpdate return to the horse view
        	// even when no picker exists.
        	equipMode = false;
        	if(feedDialog != null)
        	{
        		UiManager.closeWindow(feedDialog);
        		int slotId = feedDialog.getSelectedSlot();
        		// The bag item with the picked code: the itemsById entry of horse gear is a copy
        		// without its bag slot.
        		Item item = null;
        		// The loop does not stop at a match, so if several owned items share the code, the
        		// one with the highest index is used.
        		for(int k = 0; k < GameItemManager.ownedItems.length; k++)
        			if(GameItemManager.ownedItems[k] != null && GameItemManager.ownedItems[k].code == slotId)
        				item = GameItemManager.ownedItems[k];
        		// A found item with a count of zero or less is reported the same way as no item.
        		if(item == null || item.count <= 0)
        		{
        			UiManager.createPopup("\u6CA1\u6709\u627E\u5230\u5750\u9A91\u88C5\u5907", 3000);
        		} else
        		{
        			ItemData horseitem = HorseManager.horses[selectedIndex];
        			PacketWriter packetwriter1 = PacketWriter.obtain((short)1032);
        			packetwriter1.writeInt(horseitem.quality);
        			packetwriter1.writeByte((int)item.slot);
        			NetworkClient.queuePacket(packetwriter1);
        		}
        		// Restores the frame and caption that command 1710 set, undoing the equip-mode
        		// ones set by 1790.
        		menu.setFrame(DialogWindow.FRAME_14);
        		menu.caption = "\u5750\u9A91\u5C5E\u6027";
        	}
        	break;

        // Cancels the picker with no packet sent, restoring the same frame, caption and flag as a
        // confirm.
        case 26000:
        	UiManager.closeWindow(feedDialog);
        	menu.setFrame(DialogWindow.FRAME_14);
        	menu.caption = "\u5750\u9A91\u5C5E\u6027";
        	equipMode = false;
        	break;

        // Opens the per-horse menu only from the list view.
        case 29000:
        	if(mode == 0)
        	{
        		showHorseMenu();
        		break;
        	}
        	break;

        // Enters detail mode. A new AvatarView is built on each entry, so the previous horse's
        // model is dropped. mode is set before the null check, so the detail view opens even for
        // an empty entry.
        case 1710: // '\u06AE'
        	mode = 1;
        	menu.setFrame(DialogWindow.FRAME_14);
        	menu.caption = "\u5750\u9A91\u5C5E\u6027";
        	horseRenderer = new AvatarView();
        	horseRenderer.ensureAnimState();
        	ItemData horse = HorseManager.horses[selectedIndex];
        	if(horse == null)
        	{
        		break;
        	}
            // For example, an iconName of "h3" gives the path "/h3.hmb".
            String resname = new StringBuffer().append("/").append(horse.iconName).append(".hmb").toString();
        	AnimModel horseresource = GameResources.loadCachedModel(resname);
        	if(horseresource == null)
        	{
        		// On a cache miss the load is requested with the renderer as receiver. setModel
        		// and setState are not called on this path, so the model is not drawn until the
        		// request completes.
        		ResourceLoader.requestResource(horseRenderer.animState, resname, horseRenderer);
        		break;
        	}
        	horseRenderer.setModel(horseresource);
        	horseRenderer.setState(1);
        	break;

        case 1720: // '\u06B8'
        	if(HorseManager.horses == null || HorseManager.horses.length < selectedIndex)
        	{
        		UiManager.createPopup("\u8BF7\u9009\u62E9\u5750\u9A91", 3000);
        	} else
        	{
        		// The horse object goes to HorseManager.rideHorse; no packet is built here.
        		ItemData horse2 = HorseManager.horses[selectedIndex];
        		HorseManager.rideHorse(horse2);
        		break;
        	}
        	break;

        case 1730: // '\u06C2'
        	// Appears in place of 1720 when showHorseMenu finds the horse is being ridden; here it
        	// only asks HorseManager for the horse list.
        	HorseManager.requestHorseList();
        	break;

        case 1740: // '\u06CC'
        	if(HorseManager.horses == null || selectedIndex >= HorseManager.horses.length)
        	{
        		break;
        	}
        	ItemData horse_idx = HorseManager.horses[selectedIndex];
        	if(horse_idx == null)
        	{
        		break;
        	}
        	// A rarity of 100 is treated as full: a popup is shown and no feed packet 1050 is
        	// sent. The 1060 reply later overwrites rarity with the new value.
        	if(horse_idx.rarity == 100)
        	{
        		UiManager.createPopup("\u60A8\u7684\u5750\u9A91\u5DF2\u7ECF\u5F88\u9971\u4E86", 3000);
        		break;
        	}
        	PacketWriter packet = PacketWriter.obtain((short)1050);
        	packet.writeInt(horse_idx.quality);
        	NetworkClient.queuePacket(packet);
        	break;

        case 1750: // '\u06D6'
        	UiManager.openUI("UISetShortCut");
        	break;

        case 1760: // '\u06E0'
        {
        	if(HorseManager.horses == null || selectedIndex >= HorseManager.horses.length)
        	{
        		UiManager.openSimplePopup("\u672A\u627E\u5230\u5750\u9A91");
        		break;
        	}
        	ItemData horseitem2 = HorseManager.horses[selectedIndex];
        	// The horse whose quality equals GameState's mountId is the ridden one and cannot be
        	// boarded.
        	if(horseitem2 != null && horseitem2.quality == GameState.instance.mountId)
        	{
        		UiManager.createPopup("\u9A91\u4E58\u4E2D\u7684\u5750\u9A91\u4E0D\u80FD\u5BC4\u517B\uFF0C\u8BF7\u5148\u4E0B\u9A91", 3000);
        	} else
        	{
        		// The count of owned items of type 0 and code 1670 is written into the prompt as
        		// the upper bound of the hours. onConfirm itself only checks that the number is a
        		// positive byte.
        		int itemsCount = GameItemManager.countItems((byte)0, 1670);
        		// The text box is built once and reused; its answer arrives in onConfirm.
        		if(inputBox == null)
        			inputBox = new ConfirmTextBox((new StringBuffer()).append("\u8BF7\u4F60\u8F93\u5165\u5BC4\u517B\u65F6\u95F4\uFF08\u5C0F\u65F6\uFF0C1~").append(itemsCount).append("\uFF09").toString(), "1", 2, 2, this);
        		showDisplayable(inputBox);
        	}
        	break;
        }
        case 1763:
        	if(HorseManager.horses == null || selectedIndex >= HorseManager.horses.length)
        	{
        		break;
        	}
        	ItemData horseitem3 = HorseManager.horses[selectedIndex];
        	if(horseitem3 == null)
        	{
        		break;
        	}
        	// Code 23 ties this confirmation to onResult, which sends packet 1083 to end boarding
        	// early.
        	UiManager.openCallbackPopup((new StringBuffer()).append("/Y0x00ff00").append(horseitem3.title).append("y/\u7684\u5BC4\u517B\u65F6\u95F4\u672A\u5230\uFF0C\u60A8\u82E5\u63D0\u524D\u9886\u53D6\uFF0C\u60A8\u5C06\u65E0\u6CD5\u5F97\u5230\u5168\u90E8\u5BC4\u517B\u7ECF\u9A8C\uFF0C\u4E0D\u8DB31\u5C0F\u65F6\u7684\u90E8\u5206\u5C06\u65E0\u5BC4\u517B\u7ECF\u9A8C\u3002\u60A8\u662F\u5426\u7EE7\u7EED\uFF1F").toString(), (short)23, null, this, true);
        	break;

        case 1770: // '\u06EA'
        	if(HorseManager.horses == null || selectedIndex >= HorseManager.horses.length)
        	{
        		break;
        	}
        	ItemData horseitem5 = HorseManager.horses[selectedIndex];
        	if(horseitem5 == null)
        	{
        		break;
        	}
        	// Releasing is blocked in two states: the ridden horse posts event -550, and a boarded
        	// horse (durability 1) posts event -560. Any other horse gets a confirmation with code
        	// 21.
        	if(horseitem5.quality == GameState.instance.mountId)
        	{
        		EventBus.postEvent((short)-550, null);
        	} else
        	if(horseitem5.durability == 1)
        	{
        		EventBus.postEvent((short)-560, null);
        	} else
        	{
        		UiManager.openCallbackPopup((new StringBuffer()).append("\u60A8\u771F\u7684\u8981\u5C06\u60A8\u7684/Y0x00ff00").append(horseitem5.title).append("y/\u653E\u751F\uFF1F\u4E00\u65E6\u653E\u751F\uFF0C\u60A8\u5C06\u6C38\u8FDC\u5931\u53BB\u5B83\uFF01\u4F60\u786E\u5B9A\u8981\u653E\u751F\uFF1F").toString(), (short)21, null, this, true);
        	}
        	break;

        case 1780: // '\u06F4'
        	// Cursor 0 to 4 is an equipment slot, whose item opens in the effects panel. Higher
        	// cursors are skill cells and get a text description instead.
        	if(cursor < 5)
        	{
        		Item hitem = getEquippedItem();
        		if(hitem == null)
        		{
        			UiManager.openSimplePopup("\u6CA1\u6709\u88C5\u5907\u3002");
        		} else
        		{
        			effects.setItem(hitem, (byte)-1);
        			// While effectsShown is set, onUpdate, paintScreen and handleTouch route to
        			// the effects panel first.
        			effectsShown = true;
        			break;
        		}
        	} else
        	{
        		showDescription();
        	}
        	break;

        case 1790: // '\u06FE'
        	// Turns on equip mode, which makes paintScreen and onUpdate drive the picker instead
        	// of the horse view. The picker, built with type 4, is created once and then refreshed
        	// on reuse.
        	equipMode = true;
        	menu.setFrame(DialogWindow.FRAME_7);
        	menu.caption = "\u7A7F\u6234\u9A6C\u5177";
        	if(feedDialog == null)
        		feedDialog = new ItemPickerDialog(this, (byte)4);
        	else
        		feedDialog.refreshItems();
        	UiManager.pushWindow(feedDialog);
        	break;

        case 1800: // '\u0708'
        	ItemData horseitem6 = HorseManager.horses[selectedIndex];
        	PacketWriter packet6 = PacketWriter.obtain((short)1038);
        	packet6.writeInt(horseitem6.quality);
        	// Unequip is offered only when cursor is below 5, so the byte sent is an equipment
        	// slot index from 0 to 4.
        	packet6.writeByte((int)cursor);
        	NetworkClient.queuePacket(packet6);
        	break;

        case 1810: // '\u0712'
        	// Only the trained row (cursor 5 to 9) can be locked. For example, cursor 7 gives
        	// gem_nr 2.
        	if(cursor <= 4 || cursor >= 10)
        		return;
        	byte gem_nr = (byte)(cursor - 5);
        	if(HorseManager.horses == null || selectedIndex >= HorseManager.horses.length)
        	{
        		break;
        	}
        	ItemData horse_ = HorseManager.horses[selectedIndex];
        	if(horse_ == null)
        	{
        		break;
        	}
        	PacketWriter packet8 = PacketWriter.obtain((short)1046);
        	packet8.writeInt(horse_.quality);
        	packet8.writeByte((int)gem_nr);
        	// Sends the slot's current statTypes value with the request. openActionMenu picks the
        	// lock or unlock caption from whether this value is 0.
        	packet8.writeByte((int)horse_.statTypes[gem_nr]);
        	NetworkClient.queuePacket(packet8);
        	break;

        case 1820: // '\u071C'
        	if(HorseManager.horses == null || selectedIndex >= HorseManager.horses.length)
        	{
        		break;
        	}
        	ItemData horse10 = HorseManager.horses[selectedIndex];
        	if(horse10 == null)
        	{
        		break;
        	}
        	// Code 25 ties this confirmation to onResult, which refuses while the horse is ridden
        	// and otherwise sends packet 1042.
        	UiManager.openCallbackPopup((new StringBuffer()).append("/Y0x00ff00").append(horse10.title).append("y/\u8EAB\u4E0A\u6240\u6709\u672A\u9501\u5B9A\u7684\u611F\u609F\u6280\u80FD\u5C06\u4F1A\u88AB\u91CD\u7F6E\uFF0C\u60A8\u662F\u5426\u7EE7\u7EED\uFF1F").toString(), (short)25, null, this, true);
        	break;
        }
    }

    /**
     * Maps the cursor onto a skill array: 5 to 9 index gems and 10 to 14 index sockets. For
     * example, cursor 12 reads sockets[2]. When there is no skill, a fixed text is shown.
     */
    private void showDescription()
    {
        if(getSelectedHorse() != null && cursor < 10 && getSelectedHorse().gems[cursor - 5] != null)
        {
            UiManager.openSimplePopup(getSelectedHorse().gems[cursor - 5].description);
        } else
        if(getSelectedHorse() != null && cursor >= 10 && getSelectedHorse().sockets[cursor - 10] != null)
        {
            UiManager.openSimplePopup(getSelectedHorse().sockets[cursor - 10].description);
        } else
        {
            UiManager.openSimplePopup("\u6682\u65E0\u63CF\u8FF0 ");
        }
    }

    /**
     * Returns the owned item in the equipment slot at cursor, or null when the horse list, horse,
     * stat array or item map is missing. statValues[cursor] holds the item id, and 0 means an
     * empty slot, as drawHorseSlots treats it.
     */
    private Item getEquippedItem()
    {
        if(HorseManager.horses == null || selectedIndex >= HorseManager.horses.length)
            return null;
        if(HorseManager.horses[selectedIndex] == null)
            return null;
        ItemData horse = HorseManager.horses[selectedIndex];
        if(horse.statValues == null || horse.statValues.length < cursor)
            return null;
        int id = horse.statValues[cursor];
        if(GameItemManager.itemsById == null)
            return null;
        Item hitem = (Item)GameItemManager.itemsById.get(new Integer(id));
        return hitem;
    }

    /**
     * Of the registered ids, only -421 is acted on here, with a fixed popup.
     */
    public final void onEvent(int event, Object obj)
    {
        switch(event)
        {
        default:
        	break;

        case -421: 
        	UiManager.openSimplePopup("\u5750\u9A91\u7B49\u7EA7\u4E0D\u591F\uFF0C\u65E0\u6CD5\u88C5\u914D");
        	break;
        }
    }

    public final void paintScreen(Graphics g)
    {
        menu.paint(g);
        switch(mode)
        {
        case 0: // '\0'
            if(HorseManager.horses != null)
            {
                // The page picks a window of six horses. For example, with 8 horses on page 1,
                // indices 6 and 7 are drawn into panels 0 and 1.
                byte startIndex = (byte)(page * 6);
                for(; startIndex < (page + 1) * 6 && startIndex < HorseManager.horses.length; startIndex++)
                {
                    // Each panel is reset every frame before its labels are drawn, so text does
                    // not pile up between frames.
                    infoPanels[startIndex - page * 6].reset();
                    ScrollText sc = infoPanels[startIndex - page * 6];
                    if(HorseManager.horses[startIndex] != null)
                    {
                        ItemData horse = HorseManager.horses[startIndex];
                        sc.drawLabel(g, horse.title, "");
                        sc.drawLabel(g, "\u7B49\u7EA7 ", (new StringBuffer()).append("").append(horse.slotType).toString());
                        sc.drawLabel(g, "\u9971\u98DF\u5EA6 ", (new StringBuffer()).append("").append(horse.rarity).toString());
                        sc.drawLabel(g, "", horse.quality == GameState.instance.mountId ? "\u9A91\u4E58\u4E2D" : horse.durability == 1 ? "\u5BC4\u517B\u4E2D" : "");
                        IconRenderer.drawIcon(GameResources.ICON_MARK, g, sc.left - 55, sc.top + 10, -1, ANCHOR_LEFT, 35, true);
                        IconRenderer.drawIcon(Item.iconTypeOf((byte)0), g, sc.left - 54, sc.top + 11, -1, ANCHOR_LEFT, HorseManager.horses[startIndex].category, true);
                    }
                }
            }

            // Every cell except the selected one is dimmed, which is how the selection is shown.
            // Column i/3 sits at x = 20 + 300 * column and row i%3 at y = 63 + 86 * row, the same
            // grid handleTouch tests.
            for(int i = 0; i < 6; i++)
                if(i != selectedIndex - page * 6)
                    GraphicUtil.fillColorRectOutline(g, 20 + (i / 3) * 300, 63 + (i % 3) * 86, 300, 80, 0x90000000, 0);

            // Never more than two pages are counted, however many horses there are.
            int maxPage = HorseManager.horses == null || HorseManager.horses.length <= 6 ? 1 : 2;
            ScrollText.drawScoreBar(g, 260, MainGameCanvas.viewHeight - 30, (byte)(page + 1), (byte)maxPage);
            break;

        case 1: // '\001'
            // In equip mode the picker is drawn in place of the horse, skills and slots.
            if(equipMode && feedDialog != null)
            {
                feedDialog.paintScreen(g);
            } else
            if(HorseManager.horses != null && selectedIndex < HorseManager.horses.length)
            {
                if(horseRenderer != null)
                    horseRenderer.paint(g, 110, panelY + 20, true);
                ItemData horse = HorseManager.horses[selectedIndex];
                drawHorseInfo(g, horse);
                drawSkills(g, horse);
                drawHorseSlots(g);
                int cursorX = 0;
                int cursorY = 0;
                // The cursor frame position follows the cursor ranges. For example, cursor 7 is at
                // panelX + 2 * (cellWidth + 5), panelY, and cursor 12 is at the same x but
                // cellHeight + 10 lower.
                if(cursor < 5)
                {
                    cursorX = slotPositions[cursor][0];
                    cursorY = slotPositions[cursor][1];
                } else
                if(cursor < 10)
                {
                    cursorX = panelX + (cursor - 5) * IconRenderer.cellWidth + (cursor - 5) * 5;
                    cursorY = panelY;
                } else
                if(cursor < 15)
                {
                    cursorX = panelX + (cursor - 10) * IconRenderer.cellWidth + (cursor - 10) * 5;
                    cursorY = panelY + IconRenderer.cellHeight + 10;
                }
                Animation anim = GameResources.getAnimation(GameResources.ANIM_HEAD);
                anim.draw(g, cursorX - 1, cursorY - 1, ANCHOR_LEFT, false);
                // The head animation is advanced once per paint, so its speed follows the frame
                // rate.
                anim.advance();
            }
            // Drawn last so the effects panel covers both the list and the detail view.
            if(effectsShown)
                effects.paint(g);
            break;
        }
    }

    /**
     * Draws the five equipment frames and their items, and records the cursor slot's description
     * as the tooltip. The -100 defaults and the empty text leave a small box off to the upper left
     * when the cursor is not on a filled slot.
     */
    private void drawHorseSlots(Graphics g)
    {
        ItemData horse = HorseManager.horses[selectedIndex];
        String statDesc = "";
        int descX = -100;
        int descY = -100;
        for(int i = 0; i < slotPositions.length; i++)
        {
            int slotX = slotPositions[i][0];
            int slotY = slotPositions[i][1];
            GraphicUtil.drawIcon(g, slotX, slotY);
            if(horse.statValues[i] != 0)
            {
                Item item = (Item)GameItemManager.itemsById.get(new Integer(horse.statValues[i]));
                slotX = slotPositions[i][0] + 1;
                slotY = slotPositions[i][1] + 1;
                if(item != null)
                    IconRenderer.drawIcon(Item.iconTypeOf(item.type), g, slotX, slotY, -1, ANCHOR_LEFT, item.index, true);
                if(cursor == i && item != null)
                {
                    statDesc = item.description;
                    descX = slotPositions[i][0] + 10;
                    descY = slotPositions[i][1] + 27;
                }
            }
        }

        drawTooltip(g, statDesc, descX, descY);
    }

    /**
     * The box width assumes full-width characters. For example, 4 characters with a cjkCharWidth
     * of 12 give 4 * 12 + 10 = 58. Cursors 1 and 3 always flip the box and shift it 32 left, and
     * 0, 2 and 4 never flip. Skill cursors flip only when the box would pass getWidth2().
     */
    private void drawTooltip(Graphics g, String text, int x, int y)
    {
        int boxWidth = text.length() * GraphicUtil.cjkCharWidth + 10;
        int boxHeight = GraphicUtil.fontHeight;
        boolean flipX = false;
        if(cursor == 1 || cursor == 3)
        {
            flipX = true;
            x -= 32;
        } else
        if(cursor == 0 || cursor == 2 || cursor == 4)
            flipX = false;
        else
        if(x + boxWidth > getWidth2())
            flipX = true;
        GraphicUtil.drawItemMessageBox(g, GameResources.tipSprite, x, y, boxWidth, boxHeight, flipX);
        setColor(g, 0);
        drawString(g, text, x + 4, y, ANCHOR_LEFT);
    }

    /**
     * Draws both skill rows and, while painting, hit-tests the last stored tap through
     * isTouchInside. The first tap on a cell moves the cursor there, and a tap on the cell already
     * under the cursor shows its description.
     */
    private void drawSkills(Graphics g, ItemData horse)
    {
        setColor(g, 0xffea00);
        drawString(g, "\u517B\u6210\u6280\u80FD", panelX - 10, panelY + 10, ANCHOR_RIGHT);
        drawString(g, "\u5929\u751F\u6280\u80FD", panelX - 10, panelY + IconRenderer.cellHeight + 20, ANCHOR_RIGHT);
        String skillDesc = "";
        int descX = -100;
        int descY = -100;
        if(horse.gems != null)
        {
            for(int i = 0; i < horse.gems.length; i++)
            {
                int slotX = panelX + i * IconRenderer.cellWidth + i * 5;
                if(isTouchInside(slotX, panelY))
                    if(i + 5 == cursor)
                        showDescription();
                    else
                        cursor = (byte)(i + 5);
                GraphicUtil.drawIcon(g, slotX, panelY);
                Skill skill = horse.gems[i];
                if(skill != null)
                    IconRenderer.drawIconWithBadge(GameResources.ICON_SKILL, g, slotX + 1, panelY + 2, -1, ANCHOR_LEFT, skill.parentId, true, (byte)skill.level);
                // A statTypes value of 1 adds a mark over the trained skill; this is the same
                // value 1810 sends and openActionMenu reads.
                if(horse.statTypes[i] == 1)
                    IconRenderer.drawIcon(GameResources.ICON_MARK, g, slotX + 10, panelY + 12, -1, ANCHOR_LEFT, 48, true);
                if(skill != null && cursor - 5 == i)
                {
                    skillDesc = skill.name;
                    descX = slotX;
                    descY = panelY;
                }
            }
        }
        if(horse.sockets != null)
        {
            for(int i = 0; i < horse.sockets.length; i++)
            {
                int slotX = panelX + i * IconRenderer.cellWidth + i * 5;
                if(isTouchInside(slotX, panelY + IconRenderer.cellHeight + 10))
                    if(i + 10 == cursor)
                        showDescription();
                    else
                        cursor = (byte)(i + 10);
                GraphicUtil.drawIcon(g, slotX, panelY + IconRenderer.cellHeight + 10);
                Skill skill = horse.sockets[i];
                if(skill != null)
                    IconRenderer.drawIconWithBadge(GameResources.ICON_SKILL, g, slotX + 1, panelY + IconRenderer.cellHeight + 12, -1, ANCHOR_LEFT, skill.parentId, true, (byte)skill.level);
                if(skill != null && cursor - 10 == i)
                {
                    skillDesc = skill.name;
                    descX = slotX;
                    descY = panelY + IconRenderer.cellHeight + 10;
                }
            }
        }
        // The +30 and +48 offsets place the name tip below and to the right of the chosen cell.
        drawTooltip(g, skillDesc, descX + 30, descY + 48);
    }

    private void drawHorseInfo(Graphics g, ItemData horse)
    {
        infoPanel.reset();
        infoPanel.drawLabel(g, "\u540D\u79F0 ", (new StringBuffer()).append("").append(horse.title).toString());
        String breed = "";
        // Values 0 and 1 map to the same text, and any value above 3 leaves the breed empty.
        switch(horse.enhanceLevel)
        {
        case 0: // '\0'
        	breed = "\u7F8A";
        	break;
        case 1: // '\001'
        	breed = "\u7F8A";
        	break;
        case 2: // '\002'
        	breed = "\u725B";
        	break;
        case 3: // '\003'
        	breed = "\u767D\u6CFD";
        	break;
        }
        infoPanel.drawLabel(g, "\u54C1\u79CD ", breed);
        infoPanel.drawLabel(g, "\u7B49\u7EA7 ", (new StringBuffer()).append("").append(horse.slotType).toString());
        infoPanel.drawLabel(g, "\u4F53\u529B ", (new StringBuffer()).append("").append(horse.rarity).toString());
        infoPanel.drawLabel(g, "\u7ECF\u9A8C ", (new StringBuffer()).append("").append(horse.quantity).append("/").append(horse.maxStack).toString());
        // The empty label leaves a blank line between the fixed fields and the attribute list.
        infoPanel.drawLabel(g, "", "");
        if(horse.attributes != null)
        {
            // Attribute keys are Integers looked up in AttributeNames, and they are listed in the
            // order the enumeration returns them.
            for(Enumeration keys = horse.attributes.keys(); keys.hasMoreElements();)
            {
                Integer key = (Integer)keys.nextElement();
                infoPanel.drawLabel(g, AttributeNames.attributeName(key.intValue()), (new StringBuffer()).append(" ").append(horse.attributes.get(key)).toString());
            }

        }
        // Shows which page of the info panel is visible; it is advanced by key 21 or by a tap on
        // the paging area.
        ScrollText.drawScoreBar(g, 360, 130, infoPanel.page, infoPanel.pageCount);
    }

    public final void onEnter()
    {
        EventBus.addListener((short)1060, this);
        EventBus.addListener((short)1080, this);
        EventBus.addListener((short)1100, this);
        EventBus.addListener((short)1120, this);
        EventBus.addListener((short)-421, this);
        menu = new DialogWindow(DialogWindow.FRAME_21, "\u517D\u680F\u7BA1\u7406");
        menu.rightLabel = "\u83DC\u5355";
        // The six list panels form two columns at x 80 and x 390, one panel per list cell on a
        // page.
        infoPanels[0] = new ScrollText(80, 70, 120, 100, (byte)2);
        infoPanels[1] = new ScrollText(80, 160, 200, 100, (byte)2);
        infoPanels[2] = new ScrollText(80, 250, 280, 100, (byte)2);
        infoPanels[3] = new ScrollText(390, 70, 120, 100, (byte)2);
        infoPanels[4] = new ScrollText(390, 150, 200, 100, (byte)2);
        infoPanels[5] = new ScrollText(390, 250, 280, 100, (byte)2);
        infoPanel = new ScrollText(250, GraphicUtil.marginY, 100, 100, (byte)3);
        // These fixed anchors position the skill rows, the cursor frames for cursors 5 to 14 and
        // the horse renderer.
        panelX = 350;
        panelY = 180;
        effects = new ItemInfoPanel();
    }

    public final void onUpdate()
    {
        // The effects panel is reset every update while it is shown.
        if(effectsShown)
            effects.reset();
        // The back key unwinds one layer at a time: first the effects panel, then equip mode, then
        // the detail view back to the list, and only from the list does it hide the screen.
        if(checkInput(10, true))
            if(!effectsShown)
            {
                if(mode == 1)
                    if(equipMode)
                    {
                        equipMode = false;
                        menu.setFrame(DialogWindow.FRAME_14);
                        menu.caption = "\u5750\u9A91\u5C5E\u6027";
                    } else
                    {
                        mode = 0;
                        menu.setFrame(DialogWindow.FRAME_7);
                        menu.caption = "\u517D\u680F\u7BA1\u7406";
                    }
                else
                    hide();
            } else
                effectsShown = false;
        // With no horse list, only the back key is honoured, and pending keys are still cleared.
        if(HorseManager.horses == null)
        {
            KeyState.clearAll();
            return;
        }
        switch(mode)
        {
        case 0: // '\0'
            if(checkInput(9, true))
                showHorseMenu();
            if(checkInput(0, true))
                selectedIndex--;
            else
            if(checkInput(1, true))
                selectedIndex++;
            // Selection wraps around. For example, with 5 horses, index -1 becomes 4 and index 5
            // becomes 0. page is not changed here.
            if(selectedIndex < 0)
            {
                selectedIndex = (byte)(HorseManager.horses.length - 1);
                break;
            }
            if(selectedIndex >= HorseManager.horses.length)
                selectedIndex = 0;
            break;

        case 1: // '\001'
            if(checkInput(21, true))
                infoPanel.advance();
            if(!effectsShown)
                if(equipMode)
                {
                    if(feedDialog != null)
                        feedDialog.onUpdate();
                } else
                {
                    if(horseRenderer != null)
                        horseRenderer.update();
                    if(checkInput(9, true))
                        openActionMenu();
                    // Keys 2 and 3 step through all 15 cells. Keys 0 and 1 jump between rows: for
                    // example, 1 from cursor 3 goes to 9, from 4 to 5, from 0 to 2 and from 6 to
                    // 11; 0 from 9 goes to 3, from 7 to 4 and from 1 to -1, which wraps to 14.
                    if(checkInput(2, true))
                        cursor--;
                    else
                    if(checkInput(3, true))
                        cursor++;
                    else
                    if(checkInput(0, true))
                    {
                        if(cursor == 5)
                            cursor--;
                        else
                        if(cursor == 7)
                            cursor -= 3;
                        else
                        if(cursor == 9)
                            cursor -= 6;
                        else
                        if(cursor < 5 || cursor == 6)
                            cursor -= 2;
                        else
                            cursor -= 5;
                    } else
                    if(checkInput(1, true))
                        if(cursor == 4)
                            cursor++;
                        else
                        if(cursor == 3)
                            cursor += 6;
                        else
                        if(cursor < 5)
                            cursor += 2;
                        else
                            cursor += 5;
                    // Cursor values outside 0 to 14 wrap around. For example, key 1 from cursor 12
                    // gives 17, which becomes 0.
                    if(cursor >= 15)
                        cursor = 0;
                    if(cursor < 0)
                        cursor = 14;
                }
            break;
        }
        // Clearing at the end makes each key press act only once, in a single update.
        KeyState.clearAll();
    }

    /**
     * Builds the action list for the cell under the cursor: an empty equipment slot offers 1790
     * only, a filled one offers 1780 and 1800, trained skills offer 1780, 1810 and 1820, and
     * innate skills offer 1780 only.
     */
    private void openActionMenu()
    {
        int commands[] = null;
        String captions[] = null;
        if(cursor < 5)
        {
            Item item = getEquippedItem();
            if(item == null)
            {
                commands = (new int[] {
                    1790
                });
                captions = (new String[] {
                    "\u88C5\u3000\u5907"
                });
            } else
            {
                commands = (new int[] {
                    1780, 1800
                });
                captions = (new String[] {
                    "\u67E5\u3000\u770B", "\u5378\u3000\u4E0B"
                });
            }
        } else
        if(cursor < 10)
        {
            // Both branches send the same command ids; only the middle caption changes, chosen by
            // whether the slot's statTypes value is 0.
            if(getSelectedHorse() != null && getSelectedHorse().statTypes[cursor - 5] == 0)
            {
                commands = (new int[] {
                    1780, 1810, 1820
                });
                captions = (new String[] {
                    "\u67E5\u3000\u3000\u770B", "\u9501\u3000\u3000\u5B9A", "\u91CD\u3000\u3000\u7F6E"
                });
            } else
            {
                commands = (new int[] {
                    1780, 1810, 1820
                });
                captions = (new String[] {
                    "\u67E5\u3000\u3000\u770B", "\u89E3\u3000\u3000\u9501", "\u91CD\u3000\u3000\u7F6E"
                });
            }
        } else
        if(cursor < 15)
        {
            commands = (new int[] {
                1780
            });
            captions = (new String[] {
                "\u67E5\u3000\u3000\u770B"
            });
        }
        Menu2 menuTmp = new Menu2(commands, captions, this);
        UiManager.pushWindow(menuTmp);
        menu.toggleButtonLabel();
    }

    /**
     * Static because it reads only the static list and the static selectedIndex.
     */
    private static ItemData getSelectedHorse()
    {
        if(HorseManager.horses == null || selectedIndex > HorseManager.horses.length)
            return null;
        else
            return HorseManager.horses[selectedIndex];
    }

    /**
     * Offers six commands for the selected horse. Position 0 becomes 1730 when HorseManager
     * reports the horse is being ridden, and position 4 becomes 1763 when durability is 1, the
     * state set by a successful 1080 reply.
     */
    private void showHorseMenu()
    {
        if(HorseManager.horses == null || HorseManager.horses.length == 0 || HorseManager.horses[selectedIndex] == null)
            return;
        int commands[] = {
            1720, 1740, 1710, 1750, 1760, 1770
        };
        String captions[] = {
            "\u5750\u9A91\u9A91\u4E58", "\u5750\u9A91\u5582\u98DF", "\u67E5\u770B\u5750\u9A91", "\u8BBE\u5FEB\u6377\u952E", "\u5750\u9A91\u5BC4\u517B", "\u5750\u9A91\u653E\u751F"
        };
        ItemData horse = HorseManager.horses[selectedIndex];
        if(horse != null && HorseManager.isRidingHorse(horse.quality))
        {
            commands[0] = 1730;
            captions[0] = "\u4E0B\u9A6C\u6B65\u884C";
        }
        if(horse.durability == 1)
        {
            commands[4] = 1763;
            captions[4] = "\u5BC4\u517B\u7EC8\u6B62";
        }
        Menu2 menuTmp = new Menu2(commands, captions, this);
        UiManager.pushWindow(menuTmp);
        menu.toggleButtonLabel();
    }

    public final void onMessage(Packet pkt)
    {
        switch(pkt.type)
        {
        case 1060: 
            int quality;
        	ItemData horse;
            // The horse is matched by its quality value, the same key written into every outgoing
            // packet. The following byte replaces rarity, the value labelled in the list and
            // checked against 100 by feeding.
            if((horse = HorseManager.findHorse(quality = pkt.readInt())) == null)
            {
                System.out.println("UIHorseList.readFeedHorse()\u627E\u4E0D\u5230\u76F8\u5E94\u7684\u9A6C");
            } else
            {
                byte stature = pkt.readByte();
                horse.rarity = stature;
            }
            break;

        case 1080: 
            int yes;
            ItemData horseitem;
            if((horseitem = HorseManager.findHorse(yes = pkt.readInt())) != null)
            {
                // The reply byte is stored as durability, and 1 both counts as success for the
                // popup and marks the horse as boarded elsewhere on this screen.
                byte success = pkt.readByte();
                horseitem.durability = success;
                UiManager.openSimplePopup(success == 1 ? "\u5BC4\u517B\u6210\u529F" : "\u5BC4\u517B\u5931\u8D25");
            }
            break;

        case 1100: 
            if(HorseManager.horses != null)
            {
                int nowid = pkt.readInt();
                // Removes the horse by copying the last entry over it and cutting the array by
                // one. For example, [A, B, C] with A released becomes [C, B, C] and then [C, B],
                // so list order changes after a release.
                for(int i = 0; i < HorseManager.horses.length; i++)
                    if(HorseManager.horses[i].quality == nowid)
                    {
                        HorseManager.horses[i] = HorseManager.horses[HorseManager.horses.length - 1];
                        break;
                    }

                ItemData tmp[] = new ItemData[HorseManager.horses.length - 1];
                System.arraycopy(HorseManager.horses, 0, tmp, 0, tmp.length);
                HorseManager.horses = tmp;
        		BuffManager.tickSlotsOfType((byte)2);
                UiManager.createPopup("\u653E\u751F\u6210\u529F", 3000);
            }
            break;
        }
    }

    public final void onConfirm(boolean ok)
    {
        // Returns from the text box to this screen before the answer is checked, whether or not it
        // was accepted.
        showCoreScreen();
        if(ok)
        {
            String t = inputBox.getString();
            if(t != null)
            {
                byte NUM = 0;
                try
                {
                    // Byte.parseByte limits the hours to -128 to 127. For example, "200" throws
                    // and shows the range popup, while "0" passes parsing and is refused just
                    // below.
                    NUM = Byte.parseByte(t);
                }
                catch(java.lang.NumberFormatException e)
                {
                    UiManager.createPopup("\u4F60\u8F93\u5165\u7684\u6570\u5B57\u4E0D\u6EE1\u8DB3\u8303\u56F4", 3000);
                    e.printStackTrace();
                    return;
                }
                if(NUM <= 0)
                {
                    UiManager.createPopup("\u8BF7\u8F93\u5165\u5927\u4E8E0\u6B63\u6574\u6570", 3000);
                    return;
                }
                // Packet 1070 carries the horse's quality and the hour count. For example, an
                // input of "5" sends the byte 5.
                PacketWriter packetwriter1 = PacketWriter.obtain((short)1070);
                packetwriter1.writeInt(HorseManager.horses[selectedIndex].quality);
                packetwriter1.writeByte((int)NUM);
                NetworkClient.queuePacket(packetwriter1);
            }
        }
    }

    /**
     * Handles the confirmations opened with codes 21, 23 and 25. A "no" answer does nothing.
     */
    public final void onResult(boolean yes, int code, Object extraData)
    {
        if(!yes)
            return;
        if(code == 21)
        {
            ItemData horse;
            if(HorseManager.horses == null || selectedIndex >= HorseManager.horses.length)
                return;
            if((horse = HorseManager.horses[selectedIndex]) == null)
                return;
            // Release is refused while any equipment slot holds an item id above 0, and a popup
            // asks for the gear to be removed first.
            if(horse.statValues != null)
            {
                for(int i = 0; i < horse.statValues.length; i++)
                    if(horse.statValues[i] > 0)
                    {
                        UiManager.createPopup((new StringBuffer()).append("\u8BF7\u5148\u5378\u4E0B/Y0x00ff00").append(horse.title).append("y/\u8EAB\u4E0A\u7684\u88C5\u5907\uFF0C\u624D\u80FD\u5C06\u5B83\u653E\u751F\u54E6\uFF01").toString(), 3000);
                        return;
                    }

            }
            PacketWriter packetwriter2 = PacketWriter.obtain((short)1090);
            packetwriter2.writeInt(horse.quality);
            NetworkClient.queuePacket(packetwriter2);
        } else
        if(code == 23)
        {
            ItemData horseitem = HorseManager.horses[selectedIndex];
            PacketWriter packetwriter = PacketWriter.obtain((short)1083);
            packetwriter.writeInt(horseitem.quality);
            NetworkClient.queuePacket(packetwriter);
        } else
        if(code == 25)
        {
            if(HorseManager.horses == null || selectedIndex >= HorseManager.horses.length)
                return;
            ItemData horse2 = HorseManager.horses[selectedIndex];
            if(horse2 == null)
                return;
            if(horse2.quality == GameState.instance.mountId)
            {
                UiManager.createPopup((new StringBuffer()).append("\u9A6E\u7740\u60A8\uFF0C/Y0x00ff00").append(horse2.title).append("y/\u53EF\u4E0D\u80FD\u91CD\u7F6E\u611F\u609F\u6280\u80FD\u54E6\uFF01\u4F60\u5F97\u5148\u4E0B\u6765\uFF0C\u4ED6\u624D\u597D\u91CD\u7F6E\u611F\u609F\u6280\u80FD\u3002").toString(), 3000);
            } else
            {
                PacketWriter packetwriter3 = PacketWriter.obtain((short)1042);
                packetwriter3.writeInt(horse2.quality);
                NetworkClient.queuePacket(packetwriter3);
            }
        }
    }

    public final boolean handleTouch(int x, int y)
    {
        // While the effects panel is shown it takes every tap, and a tap it does not handle closes
        // it.
        if(effectsShown)
        {
            if(!effects.handleClick(x, y))
                effectsShown = false;
            return true;
        }
        // In list mode the superclass gets the first chance at the tap.
        if(mode == 0 && super.handleTouch(x, y))
            return true;
        // The two fixed buttons at y 320 work in both modes: the left one opens the action menu,
        // and the right one returns to the list and resets the frame.
        if(GraphicUtil.isPointInRect(x, y, 56, 320, 82, 30))
        {
            openActionMenu();
            return true;
        }
        if(GraphicUtil.isPointInRect(x, y, 501, 320, 82, 30))
        {
            mode = 0;
            menu.setFrame(DialogWindow.FRAME_21);
            return true;
        }
        if(mode == 0)
        {
            for(int i = 0; i < 6; i++)
            {
                if(GraphicUtil.isPointInRect(x, y, 20 + (i / 3) * 300, 63 + (i % 3) * 86, 300, 80))
                {
                    if(HorseManager.horses == null)
                        return true;
                    // A tap on the cell already selected opens the horse menu, and a tap on
                    // another cell selects it. The clamp below keeps a tap on an empty cell on the
                    // last horse.
                    if(i == selectedIndex - page * 6)
                        showHorseMenu();
                    else
                    {
                        if(selectedIndex > HorseManager.horses.length)
                        {
                            System.out.println("UIHorseList5800.pointPressed()");
                            return true;
                        }
                        selectedIndex = (byte)(i + page * 6);
                    }
                    if(selectedIndex >= HorseManager.horses.length)
                        selectedIndex = (byte)(HorseManager.horses.length - 1);
                    return true;
                }
            }

        }
        // A tap on an equipment slot moves the cursor there, or opens the action menu if the
        // cursor is already on it.
        for(int i = 0; i < slotPositions.length; i++)
            if(GraphicUtil.isPointInRect(x, y, slotPositions[i][0], slotPositions[i][1], IconRenderer.cellWidth, IconRenderer.cellHeight))
            {
                if(i == cursor)
                    openActionMenu();
                else
                    cursor = (byte)i;
                return true;
            }

        if(HorseManager.horses != null && (GraphicUtil.isPointInRect(x, y, 214, 60, 412, 96) || GraphicUtil.isPointInRect(x, y, 260, MainGameCanvas.viewHeight - 30, 190, 30)))
        {
            // Paging wraps past horses.length / 6. For example, with 8 horses, 8 / 6 = 1, so page
            // goes 0 to 1 and then 2, which becomes 0. With 6 or fewer horses it stays at 0.
            page++;
            if(page > HorseManager.horses.length / 6)
                page = 0;
            int maxPage = HorseManager.horses.length <= 6 ? 1 : 2;
            if(maxPage < 2)
                page = 0;
            infoPanel.advance();
        }
        // Only taps that nothing else used are stored, so that drawSkills can hit-test them on the
        // next paint.
        lastTouchX = x;
        lastTouchY = y;
        return true;
    }

    /**
     * Using up the stored tap by resetting it to -1 lets one tap select at most one skill cell.
     */
    private boolean isTouchInside(int startX, int startY)
    {
        if(lastTouchX < 0)
            return false;
        if(GraphicUtil.isPointInRect(lastTouchX, lastTouchY, startX, startY, IconRenderer.cellWidth, IconRenderer.cellHeight))
        {
            lastTouchX = -1;
            lastTouchY = -1;
            return true;
        } else
        {
            return false;
        }
    }

    private DialogWindow menu;
    /**
     * Static, so the selection outlasts this screen instance and is shared with getSelectedHorse.
     */
    public static byte selectedIndex;
    private ConfirmTextBox inputBox;
    /**
     * One panel for each of the six list cells on a page.
     */
    private ScrollText infoPanels[] = new ScrollText[6];
    private ScrollText infoPanel;
    /**
     * Either 0 or 1, because at most two pages are counted.
     */
    private byte page;
    private byte mode;
    // 0-4: equipment slots, 5-9: trained skills, 10-14: innate skills
    private byte cursor;
    /**
     * Top-left corners of the five equipment slots, shared by painting, touch hit-testing and
     * cursor placement; the array index is the cursor value.
     */
    private int slotPositions[][] = {
        {
            35, 90
        }, {
            95, 90
        }, {
            155, 90
        }, {
            55, 230
        }, {
            125, 230
        }
    };
    private ItemInfoPanel effects;
    private int panelX;
    private int panelY;
    /**
     * True while the item picker replaces the horse view in mode 1.
     */
    private boolean equipMode;
    private boolean effectsShown;
    private AvatarView horseRenderer;
    /**
     * The item picker built on the first equip command and refreshed on later ones.
     */
    private ItemPickerDialog feedDialog;
    /**
     * -1 means no stored tap is waiting for the skill hit tests.
     */
    private int lastTouchX = -1;
    private int lastTouchY = -1;
}
