/*
 * Drives an equipment enhancement screen where the player picks an equipment item, then punches
 * gem holes, inlays or removes gems, and runs star or quality appraisals on it. Menu choices reach
 * onKey, and most actions send a request packet through NetworkClient. Server replies come back to
 * onMessage under the message types registered in the constructor. Cost replies open confirmation
 * popups whose callback codes return through onResult, which sends the commit packet and sets a
 * waiting mode. Result replies update the EquipDetail held in GameItemManager.itemSets and put
 * mode back to 1. onEnter must run before painting or updating, because it creates titleBar,
 * infoPanel and jewelImages.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipEnhanceScreen
        extends UiScreen
        implements ResultListener, ResponseHandler {

    /**
     * Appraisal levels written as the single byte of packet 851 by sendEnhanceRequest, chosen
     * through menu ids 1450, 1460 and 1470.
     */
    private static byte LEVEL_NORMAL = 0;
    private static byte LEVEL_MIDDLE = 1;
    private static byte LEVEL_HIGH = 2;
    /**
     * Created in onEnter; refreshTitle resets its caption after each mode change, and key 0 and
     * showMainMenu toggle its button label.
     */
    private DialogWindow titleBar;
    /**
     * Equipment picker (kind 1), created lazily by onUpdate in mode 3 or by key 1500;
     * showEnhanceInfo and showItemInfo read its current selection.
     */
    private ItemPickerDialog itemMenu;
    /**
     * Gem picker (kind 2), created by openJewelPicker or by onUpdate in mode 5; its selected slot
     * id is the gem byte in packets 828 and 834.
     */
    private ItemPickerDialog jewelMenu;
    // 1: equipment details, 3: choosing equipment, 5: choosing a jewel; 7, 9, 13, 15: waiting for the server
    private byte mode = 3;
    /**
     * When set before onEnter, the screen opens straight in mode 1 and its detail is looked up in
     * itemSets by curEquip.code.
     */
    public Item curEquip = null;
    /**
     * Set only by key 14000 in mode 3; once non-null, infoPanel is painted in modes 3 and 5.
     */
    private Item previewEquip = null;
    /**
     * Hole, gem, star and quality data for curEquip, or null when itemSets has no entry;
     * paintScreen, startInlay and the remove paths read gemList at selectedIndex.
     */
    private EquipDetail equipJewels = null;
    /**
     * Four frames filled in onEnter: 0 for holes not yet punched, 1 for punched holes, 2 for stars
     * up to starLevel, 3 for the rest of the eight star slots.
     */
    private Image[] jewelImages = null;
    /**
     * Gates cursor movement and picker creation in onUpdate; cleared when a remove or inlay
     * request goes out, and set again by the result handlers or by a cancelled popup in onResult.
     */
    private boolean inputEnabled = true;
    /**
     * Hole cursor; onUpdate wraps it inside 0..holeMax-1, handleTouch sets it, and it indexes
     * gemList and the highlighted gem line.
     */
    private byte selectedIndex;
    /**
     * Origin of the equipment block: the hole row starts 250 pixels right of it, star appraisal
     * sits 70 below and quality appraisal 100 below.
     */
    private int panelX = GraphicUtil.marginX;
    private int panelY = GraphicUtil.marginY + 8;
    private InfoPanel infoPanel;

    /**
     * Registers this screen for ten server message types; onExit removes the same ten, so a screen
     * left without onExit keeps receiving them.
     */
    public EquipEnhanceScreen() {
        EventBus.addListener((short) 831, this);
        EventBus.addListener((short) 833, this);
        EventBus.addListener((short) 829, this);
        EventBus.addListener((short) 835, this);
        EventBus.addListener((short) 837, this);
        EventBus.addListener((short) 839, this);
        EventBus.addListener((short) 841, this);
        EventBus.addListener((short) 843, this);
        EventBus.addListener((short) 846, this);
        EventBus.addListener((short) 852, this);
    }

    /**
     * Resumes the GameState that onEnter paused.
     */
    public final void onExit() {
        EventBus.removeListener((short) 831, this);
        EventBus.removeListener((short) 833, this);
        EventBus.removeListener((short) 829, this);
        EventBus.removeListener((short) 835, this);
        EventBus.removeListener((short) 837, this);
        EventBus.removeListener((short) 839, this);
        EventBus.removeListener((short) 841, this);
        EventBus.removeListener((short) 843, this);
        EventBus.removeListener((short) 846, this);
        EventBus.removeListener((short) 852, this);
        GameState.instance.resume();
    }

    public final void onKey(int key) {
        // Keys 0 and 29000 have no case in the switch below, so after this step they fall through
        // to the mode-specific checks.
        if (key == 0) {
            titleBar.toggleButtonLabel();
        } else if (key == 29000) {
            showMainMenu();
        }
        switch (key) {
            // Opens the level submenu; its ids 1450–1470 come back to this method and go to
            // sendEnhanceRequest.
            case 1420:
                if (curEquip != null) {
                    int[] ids = {1450, 1460, 1470};
                    String[] labels = {"普通鉴定", "中级鉴定", "高级鉴定"};
                    UiManager.addWindow(new Menu2(ids, labels, this, true));
                }
                break;
            case 1430:
                requestInlayCost();
                break;
            // Gem removal request: packet 840 carries the equipment code and the gem's code; reply
            // 841 builds the confirmation with callback 13, and onResult then sends 842.
            case 1440:
                if (curEquip != null) {
                    if (equipJewels == null || equipJewels.gemList.size() == 0) {
                        UiManager.createPopup("该装备上没有宝石，无法摘除", 2000);
                        return;
                    }
                    // Input stays off until the 843 result or a cancelled popup restores it; the
                    // no-gem branch below restores it at once.
                    inputEnabled = false;
                    LogEntry entry;
                    // selectedIndex can run up to holeMax - 1 while gemList may be shorter, so a
                    // cursor past the last stored entry counts as a hole without a gem.
                    if (selectedIndex >= equipJewels.gemList.size()
                            || (entry = (LogEntry) equipJewels.gemList.elementAt(selectedIndex)) == null) {
                        UiManager.createPopup("此处没有宝石，无法摘除。", 3000);
                        inputEnabled = true;
                        return;
                    }
                    PacketWriter packet;
                    (packet = PacketWriter.obtain((short) 840)).writeInt(curEquip.code);
                    packet.writeInt(entry.code);
                    NetworkClient.queuePacket(packet);
                }
                break;
            case 1450:
                sendEnhanceRequest(LEVEL_NORMAL);
                break;
            case 1460:
                sendEnhanceRequest(LEVEL_MIDDLE);
                break;
            case 1470:
                sendEnhanceRequest(LEVEL_HIGH);
                break;
            case 1480:
                showItemInfo();
                break;
            case 1490:
                showEnhanceInfo();
                break;
            // A picker that already exists is refreshed instead of rebuilt, then shown again.
            case 1500:
                if (itemMenu == null) {
                    itemMenu = new ItemPickerDialog(this, (byte) 1);
                } else {
                    itemMenu.refreshItems();
                }
                UiManager.addWindow(itemMenu);
                break;
            case 1520:
                showItemInfo();
                break;
            case 1530:
                startInlay();
                break;
            // Shows how many of each of the five materials the player holds.
            case 1580: {
                // Each count uses a GameItemManager field as the item key under group 0; the same fields
                // are passed to MessageBox.show when the matching material runs short.
                int punch = GameItemManager.countItems((byte) 0, GameItemManager.bagCapacity);
                int inlay = GameItemManager.countItems((byte) 0, GameItemManager.warehouseCapacity);
                int remove = GameItemManager.countItems((byte) 0, GameItemManager.storeCapacity);
                int star = GameItemManager.countItems((byte) 0, GameItemManager.maxStackSize);
                int quality = GameItemManager.countItems((byte) 0, GameItemManager.maxSlots);
                UiManager.openPopup("打孔符X" + punch + "\n镶嵌符X" + inlay
                        + "\n摘除符X" + remove + "\n星级鉴定符X" + star + "\n资质鉴定符X"
                        + quality, -1);
                break;
            }
            // Punch request: the hole cap is checked locally before packet 830; reply 831 opens a
            // popup with callback 9, and onResult sends 832 after checking the cap again.
            case 1590: {
                if (curEquip == null) {
                    System.err.println("curEquip is null");
                    return;
                }
                if (equipJewels != null
                        && equipJewels.holeCount >= equipJewels.holeMax) {
                    UiManager.createPopup("宝石孔数已达到上限，装备无法继续打孔。", 2000);
                    return;
                }
                PacketWriter packet;
                (packet = PacketWriter.obtain((short) 830)).
                        writeInt(curEquip.code);
                NetworkClient.queuePacket(packet);
                break;
            }
            // Ids pair with labels by position: 1610 is manual, 1630 auto up to excellent (hint
            // level 3), 1620 auto up to perfect (hint level 4).
            case 1600:
                if (curEquip != null) {
                    int[] ids = {1610, 1630, 1620};
                    String[] labels = {"手动鉴定", "鉴定至卓越", "鉴定至完美"};
                    for (int i = 0; i < labels.length; i++) {
                        int width = GraphicUtil.stringWidth(labels[i]);
                    }
                    UiManager.addWindow(new Menu2(ids, labels, this, true));
                }
                break;
            // Manual quality appraisal asks for its cost with packet 845; reply 846 opens a popup
            // whose callback 17 carries level -1.
            case 1610: {
                if (curEquip == null) {
                    System.err.println("curEquip is null");
                    return;
                }
                PacketWriter packet = PacketWriter.obtain((short) 845);
                packet.writeInt(curEquip.code);
                NetworkClient.queuePacket(packet);
                break;
            }
            case 1620:
                showAutoEnhanceHint(new Byte((byte) 4));
                break;
            case 1630:
                showAutoEnhanceHint(new Byte((byte) 3));
                break;
        }
        // In mode 1, keys 25000 and 27000 reload the equipment chosen in itemMenu through
        // showEnhanceInfo; 26000 does nothing.
        if (mode == 1) {
            switch (key) {
                case 25000:
                    showEnhanceInfo();
                    break;
                case 26000:
                    return;
                case 27000:
                    showEnhanceInfo();
                    break;
            }
        }
        // Every key handled in mode 3 returns from this block, so the mode 5 block below is
        // reached only in other modes.
        if (mode == 3) {
            ShortcutSlot slot;
            switch (key) {
                // Previews the highlighted equipment in infoPanel without making it the current
                // equipment.
                case 14000:
                    if ((slot = itemMenu.itemList.getSelectedItem()) != null) {
                        previewEquip = (Item) GameItemManager.itemsById.get(new Integer(slot.itemId));
                        if (previewEquip != null) {
                            if (previewEquip.count > 0) {
                                // Items with a count of 0 or less keep the old panel contents.
                                infoPanel.setText(ItemInfoPanel.describeItem(previewEquip));
                            }
                        }
                    }
                    return;
                // showEnhanceInfo switches to mode 1 before the picker closes, and it keeps the
                // old mode when the lookup fails.
                case 25000:
                    showEnhanceInfo();
                    UiManager.closeWindow(itemMenu);
                    return;
                // Cancelling the equipment picker also leaves the screen.
                case 26000:
                    UiManager.closeWindow(itemMenu);
                    hide();
                    return;
                case 27000:
                    showEnhanceInfo();
                    UiManager.closeWindow(itemMenu);
                    return;
            }
            return;
        }
        if (mode == 5) {
            ShortcutSlot slot;
            Item item;
            switch (key) {
                // Shows the highlighted gem in infoPanel; the packet for it is built later from
                // the same selection.
                case 14000:
                    if ((slot = jewelMenu.itemList.getSelectedItem()) != null) {
                        if ((item = GameItemManager.ownedItems[slot.itemId]) != null) {
                            if (item.count > 0) {
                                infoPanel.setText(ItemInfoPanel.describeSimple(item));
                            }
                        }
                        return;
                    }
                    break;
                // Asks the cost of inlaying the highlighted gem; the 829 reply reads jewelMenu's
                // selection again to name it.
                case 25000:
                    requestInlayCost();
                    UiManager.closeWindow(jewelMenu);
                    mode = 1;
                    return;
                case 26000:
                    if (jewelMenu != null) {
                        UiManager.closeWindow(jewelMenu);
                        mode = 1;
                    }
                    return;
                case 27000:
                    requestInlayCost();
                    UiManager.closeWindow(jewelMenu);
                    mode = 1;
                    return;
            }
        }
    }

    /**
     * Level 4 gives the "perfect" wording and any other level "excellent"; the Byte rides through
     * callback 17 and becomes the first byte of packet 838, e.g. menu id 1630 passes 3 and sends
     * 838 with 3.
     */
    private void showAutoEnhanceHint(Byte level) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("此自动鉴定可鉴定至");
        if (level.byteValue() == 4) {
            buffer.append("完美");
        } else {
            buffer.append("卓越");
        }
        buffer.append("等级，虽过程中消耗资质鉴定符与金币不定，但可减少您的操作次数。");
        UiManager.openCallbackPopup(buffer.toString(), (short) 17, level, this, true);
    }

    /**
     * Refuses locally once starLevel is above 0; with no detail loaded the request goes out, and
     * the server answers 852 with the cost, whose popup callback 19 sends packet 836.
     */
    private void sendEnhanceRequest(byte level) {
        if (equipJewels != null
                && equipJewels.starLevel > 0) {
            UiManager.createPopup("该装备已鉴定，无法重复鉴定。", 3000);
            return;
        }
        PacketWriter packet;
        (packet = PacketWriter.obtain((short) 851)).writeByte(level);
        NetworkClient.queuePacket(packet);
    }

    /**
     * Picks the item to inspect by mode: the equipment picker's selection in mode 3, the gem
     * picker's in mode 5 (group 0, code -1), or curEquip in mode 1.
     */
    private void showItemInfo() {
        ShortcutSlot slot;
        Item item;
        if (mode == 3) {
            if ((slot = itemMenu.itemList.getSelectedItem()) != null) {
                if ((item = (Item) GameItemManager.itemsById.get(new Integer(slot.itemId))) != null) {
                    GameItemManager.requestRollResult(item.type, item.id, item.code);
                }
            }
        } else if (mode == 5) {
            if ((slot = jewelMenu.itemList.getSelectedItem()) != null) {
                if ((item = GameItemManager.ownedItems[slot.itemId]) != null) {
                    GameItemManager.requestRollResult((byte) 0, item.id, -1);
                }
            }
        } else if (mode == 1 && curEquip != null) {
            GameItemManager.requestRollResult(curEquip.type,
                    curEquip.id,
                    curEquip.code);
        }
    }

    /**
     * Opens the gem picker only when an empty hole can be found. If the cursor is inside gemList,
     * a null entry or a code of 0 or less at the cursor or anywhere in the list counts as empty.
     * Otherwise fewer stored entries than punched holes means a free hole. Example: holeMax 5,
     * holeCount 3, gemList [A, B] gives size 2 < 3 and opens the picker; with [A, B, C] it is 3 >=
     * 3 and 3 < 5, so the player is told to punch first.
     */
    private void startInlay() {
        if (curEquip == null) {
            return;
        }
        if (equipJewels != null) {
            int size = equipJewels.gemList.size();
            LogEntry entry;
            if (selectedIndex < size) {
                if ((entry = (LogEntry) equipJewels.gemList.elementAt(selectedIndex)) == null
                        || entry.code <= 0) {
                    openJewelPicker();
                    return;
                }
                for (int i = 0; i < size; i++) {
                    if ((entry = (LogEntry) equipJewels.gemList.elementAt(i)) == null
                            || entry.code <= 0) {
                        openJewelPicker();
                        return;
                    }
                }
            }
            if (equipJewels.gemList.size() >= equipJewels.holeCount) {
                if (equipJewels.holeCount < equipJewels.holeMax) {
                    UiManager.createPopup("没有可镶嵌宝石的宝石孔，请先打孔。", 2000);
                } else {
                    UiManager.createPopup("已无法镶嵌宝石，请先摘除宝石后再镶嵌。", 2000);
                }
            } else {
                openJewelPicker();
            }
        } else {
            openJewelPicker();
        }
    }

    /**
     * Gem list group 3 feeds the picker; with no gems the screen stays in mode 1, otherwise an
     * existing dialog gets the fresh array before it is shown and mode becomes 5.
     */
    private void openJewelPicker() {
        ShortcutSlot[] itemGrid;
        if ((itemGrid = GameItemManager.getDisplayItems((byte) 3)) == null
                || itemGrid.length == 0) {
            UiManager.createPopup("您没有宝石", 3000);
            mode = 1;
            refreshTitle();
        } else {
            if (jewelMenu == null) {
                jewelMenu = new ItemPickerDialog(this, (byte) 2);
            } else {
                jewelMenu.itemList.items = itemGrid;
            }
            UiManager.addWindow(jewelMenu);
            mode = 5;
        }
    }

    /**
     * The selected slot's itemId keys both itemsById and itemSets; curEquip is overwritten before
     * the null check, so a failed lookup leaves curEquip null while mode is unchanged.
     */
    private void showEnhanceInfo() {
        ShortcutSlot gridItem;
        if ((gridItem = itemMenu.itemList.getSelectedItem()) == null) {
            System.out.println("UIJewelMgr.showEnhanceInfo() griditem not found");
            return;
        }
        curEquip = (Item) GameItemManager.itemsById.get(new Integer(gridItem.itemId));
        if (curEquip == null) {
            System.out.println("UIJewelMgr.showEnhanceInfo() equip not found");
            return;
        }
        equipJewels = (EquipDetail) GameItemManager.itemSets.get(new Integer(gridItem.itemId));
        mode = 1;
        refreshTitle();
    }

    /**
     * Mode 1 draws the full equipment details; then modes 3 and 5 draw the preview panel, and
     * modes 7, 9 and 13 draw a waiting caption.
     */
    public final void paintScreen(Graphics graphics) {
        titleBar.paint(graphics);
        Item item;
        switch (mode) {
            case 1:
                if (curEquip != null) {

                    GraphicUtil.drawIcon(graphics, panelX, panelY);
                    // Rarities 1–3 get a frame from frame 7 + rarity, e.g. rarity 2 uses frame 9.
                    if (curEquip.rarity == 1
                            || curEquip.rarity == 2
                            || curEquip.rarity == 3) {
                        IconRenderer.drawIcon(GameResources.equipFrameSprite,
                                graphics,
                                panelX + 1, panelY + 1, -1, ANCHOR_LEFT,
                                7 + curEquip.rarity, true);
                    }
                    IconRenderer.drawIcon(curEquip.getKind(),
                            graphics,
                            panelX + 1, panelY + 1, -1, ANCHOR_LEFT,
                            curEquip.index, true);
                    drawTitle(graphics, Item.categoryName((item = curEquip).rarity));
                    drawString(graphics, curEquip.name,
                            panelX + IconRenderer.cellWidth + 10,
                            panelY, ANCHOR_LEFT);
                    Graphics g3 = graphics;
                    EquipDetail equipmentData = equipJewels;
                    // Hole slots sit at panelX + 250 + 70·i for i below holeMax; e.g. holeMax 4,
                    // holeCount 2 puts punched frames at offsets 250 and 320 and unpunched frames
                    // at 390 and 460.
                    int offsetX = 250;
                    if (equipmentData != null) {
                        for (int i = 0; i < equipmentData.holeMax; i++) {
                            if (i < equipmentData.holeCount) {
                                drawImage(g3, jewelImages[1],
                                        panelX + offsetX,
                                        panelY,
                                        ANCHOR_LEFT);
                            } else {
                                drawImage(g3, jewelImages[0],
                                        panelX + offsetX,
                                        panelY,
                                        ANCHOR_LEFT);
                            }
                            // The cursor animation is drawn and advanced only on the slot matching
                            // selectedIndex.
                            if (i == selectedIndex) {
                                Animation sprite;
                                (sprite = GameResources.getAnimation(GameResources.ANIM_HEAD)).draw(g3,
                                        panelX + offsetX - 2,
                                        panelY - 2,
                                        ANCHOR_LEFT, false);
                                sprite.advance();
                            }
                            offsetX += 70;
                        }
                        // Null gem entries still advance 70 pixels, so the gem at gemList index k
                        // lands on hole k.
                        offsetX = 250;
                        if (equipmentData.gemList != null) {
                            if (equipmentData.gemList.size() > 0) {
                                Enumeration iter;
                                iter = equipmentData.gemList.elements();
                                LogEntry entry;
                                while (iter.hasMoreElements()) {
                                    if ((entry = (LogEntry) iter.nextElement()) == null) {
                                        offsetX += 70;
                                    } else {
                                        IconRenderer.drawIcon(GameResources.jewelIcon,
                                                g3,
                                                panelX + offsetX, panelY, -1, ANCHOR_LEFT,
                                                entry.flag,
                                                true);
                                        offsetX += 70;
                                    }
                                }
                            }
                        }
                    }
                    // Star and quality rows need the detail record; without it only the icon,
                    // caption and name are drawn.
                    if (equipJewels != null) {
                        Graphics g4 = graphics;
                        setColor(g4, 16554754);
                        drawString(g4, "星级鉴定",
                                panelX,
                                panelY + 70,
                                ANCHOR_LEFT);
                        // The value column begins after the width of four CJK characters plus 15
                        // pixels.
                        offsetX = panelX + GraphicUtil.cjkCharWidth * 4 + 15;
                        if (!curEquip.starRated) {
                            drawString(g4, "不允许",
                                    offsetX, panelY + 70, ANCHOR_LEFT);
                        } else {
                            if (equipJewels.starLevel <= 0) {
                                setColor(g4, 16711680);
                                drawString(g4, "尚未鉴定",
                                        offsetX, panelY + 70, ANCHOR_LEFT);
                            } else {
                                // Eight star slots: e.g. starLevel 5 draws five frame-2 images
                                // then three frame-3 images, each step the width of frame 2 plus
                                // 1.
                                for (int i = 0; i < 8; i++) {
                                    if (i < equipJewels.starLevel) {
                                        drawImage(g4, jewelImages[2],
                                                offsetX,
                                                panelY + 70 + 5,
                                                ANCHOR_LEFT);
                                    } else {
                                        drawImage(g4, jewelImages[3],
                                                offsetX,
                                                panelY + 70 + 5,
                                                ANCHOR_LEFT);
                                    }
                                    offsetX += jewelImages[2].getWidth() + 1;
                                }
                            }
                        }

                        // Gem description lines use fixed screen coordinates (x 330, y marginY +
                        // 80) rather than panel-relative ones.
                        Graphics g5 = graphics;
                        Vector lines;
                        boolean noGems = true;
                        offsetX = 330;
                        int offsetY = GraphicUtil.marginY + 80;

                        if ((lines = equipJewels.unusedList) != null) {
                            Enumeration iter;
                            String line;
                            int index = 0;
                            iter = lines.elements();

                            while (iter.hasMoreElements()) {
                                line = (String) iter.nextElement();
                                // index counts blank entries too, so line k keeps the highlight
                                // for hole k, while y advances only for lines actually drawn.
                                if (index == selectedIndex) {
                                    setColor(g5, 16776192);
                                } else {
                                    setColor(g5, 11184640);
                                }
                                if (!TextList.isBlank(line)
                                        && !line.equals("null")) {
                                    if (noGems) {
                                        noGems = false;
                                    }
                                    drawString(g5, line,
                                            offsetX, offsetY, ANCHOR_LEFT);
                                    offsetY += GraphicUtil.fontHeight;
                                    index++;
                                } else {
                                    index++;
                                }
                            }
                        } else {
                            setColor(g5, 16711680);
                            drawString(g5, "未镶嵌宝石",
                                    offsetX, offsetY, ANCHOR_LEFT);
                        }
                        // noGems stays true when unusedList is empty or holds only blank or "null"
                        // lines, and then the placeholder is drawn.
                        if (noGems) {
                            setColor(g5, 16711680);
                            drawString(g5, "未镶嵌宝石",
                                    offsetX, offsetY, ANCHOR_LEFT);
                        }

                        // Quality results list each extraList entry on its own line, starting one
                        // font height below the heading.
                        Graphics g6 = graphics;
                        setColor(g6, 16554754);
                        drawString(g6, "资质鉴定",
                                panelX,
                                panelY + 100,
                                ANCHOR_LEFT);
                        offsetX = panelX + GraphicUtil.cjkCharWidth * 4 + 15;
                        if (!curEquip.qualityRated) {
                            drawString(g6, "不允许",
                                    offsetX, panelY + 100, ANCHOR_LEFT);
                        } else {
                            setColor(g6, 65280);
                            Vector quality;
                            if ((quality = equipJewels.extraList) != null) {
                                Enumeration iter1;
                                Object attr;
                                iter1 = quality.elements();
                                offsetY = panelY + 100 + GraphicUtil.fontHeight;

                                while (iter1.hasMoreElements()) {
                                    attr = iter1.nextElement();
                                    drawString(g6, attr.toString(),
                                            panelX,
                                            offsetY,
                                            ANCHOR_LEFT);
                                    offsetY += GraphicUtil.fontHeight;
                                }
                            } else {
                                setColor(g6, 16711680);
                                drawString(g6, "尚未鉴定",
                                        offsetX, panelY + 100, ANCHOR_LEFT);
                            }
                        }
                    }
                }
            default:
                break;
        }
        if (previewEquip != null) {
            switch (mode) {
                case 3:
                    infoPanel.paint(graphics);
                    break;
                case 5:
                    infoPanel.paint(graphics);
                    break;
            }
        }

        // Mode 15, set while a quality appraisal is pending, shows no caption.
        switch (mode) {
            case 7:
                drawTitle(graphics, "正在镶嵌...");
                break;
            case 9:
                drawTitle(graphics, "正在打孔...");
                break;
            case 13:
                drawTitle(graphics, "正在摘除...");
                break;
        }
    }

    /**
     * Shared by the rarity caption in mode 1 and the waiting captions.
     */
    private void drawTitle(Graphics graphics, String title) {
        setColor(graphics, 16771584);
        // drawString is given ANCHOR_CENTER as its last argument where other calls pass ANCHOR_LEFT.
        drawString(graphics, title, MainGameCanvas.screenCenterX, 180, ANCHOR_CENTER);
    }

    /**
     * Loads four frames from the current sprite set, builds the title bar and info panel, picks
     * mode 3 or 1 depending on whether curEquip was preset, and pauses GameState until onExit
     * resumes it.
     */
    public final void onEnter() {
        jewelImages = new Image[4];
        jewelImages[0] = GameResources.sprites[GameResources.spriteSet].getFrame(0);
        jewelImages[1] = GameResources.sprites[GameResources.spriteSet].getFrame(1);
        jewelImages[2] = GameResources.sprites[GameResources.spriteSet].getFrame(2);
        jewelImages[3] = GameResources.sprites[GameResources.spriteSet].getFrame(3);
        titleBar = new DialogWindow(DialogWindow.FRAME_12, "装备强化");
        refreshTitle();
        infoPanel = new InfoPanel();
        infoPanel.x = 25;
        infoPanel.y = 170;
        infoPanel.width = 190;
        infoPanel.height = 120;
        if (curEquip == null) {
            mode = 3;
        } else {
            equipJewels = (EquipDetail) GameItemManager.itemSets.get(new Integer(curEquip.code));
            mode = 1;
            refreshTitle();
        }
        GameState.instance.pause();
    }

    private void refreshTitle() {
        titleBar.caption = "装备强化";
    }

    /**
     * With input enabled, mode 1 moves the hole cursor and wraps it, e.g. holeMax 4: 0 minus one
     * becomes 3, 3 plus one becomes 0; wrapping applies only when a detail record is loaded.
     */
    public final void onUpdate() {
        if (inputEnabled) {
            switch (mode) {
                case 1:
                    if (checkInput(2, true)) {
                        selectedIndex--;
                    } else if (checkInput(3, true)) {
                        selectedIndex++;
                    }
                    if (equipJewels != null) {
                        if (selectedIndex < 0) {
                            selectedIndex = (byte) (equipJewels.holeMax - 1);
                        } else if (selectedIndex >= equipJewels.holeMax) {
                            selectedIndex = 0;
                        }
                    }
                    break;
                // Builds the equipment picker once if equipment exists; when the list is empty the
                // popup appears and itemMenu stays null.
                case 3:
                    if (itemMenu == null) {
                        ShortcutSlot[] itemGrid;
                        if ((itemGrid = GameItemManager.getDisplayItems((byte) 2)) == null
                                || itemGrid.length == 0) {
                            UiManager.createPopup("您没有装备", 3000);
                        } else {
                            itemMenu = new ItemPickerDialog(this, (byte) 1);
                            itemMenu.insertLabel = "选择装备";
                            UiManager.addWindow(itemMenu);
                            break;
                        }
                    }
                    break;
                case 5:
                    if (jewelMenu == null) {
                        jewelMenu = new ItemPickerDialog(this, (byte) 2);
                        UiManager.addWindow(jewelMenu);
                    }
                    break;
            }
        }
        // Inputs 9 and 4 open the main menu; input 10 leaves the screen from mode 1 or when no
        // equipment is chosen, and otherwise returns to mode 1.
        if (checkInput(9, true) || checkInput(4, true)) {
            showMainMenu();
        }
        if (checkInput(10, true)) {
            if (mode == 1) {
                hide();
            } else if (curEquip == null) {
                hide();
            } else {
                mode = 1;
                refreshTitle();
            }
        }
        KeyState.clearAll();
    }

    /**
     * Ids pair with labels by position and each is a case in onKey: view, punch, inlay, remove,
     * star appraisal, quality appraisal, change equipment, materials.
     */
    private void showMainMenu() {
        int[] ids = {1480, 1590, 1530, 1440, 1420, 1600, 1500, 1580};
        String[] labels = {"查看装备", "装备打孔", "宝石镶嵌",
                "宝石摘除", "星级鉴定", "资质鉴定",
                "更换装备", "材料查看"};
        UiManager.addWindow(new Menu2(ids, labels, this));
        titleBar.toggleButtonLabel();
    }

    /**
     * Packet 828 carries the equipment code and the gem slot id; reply 829 opens a popup with
     * callback 11, and onResult then sends 834 and waits in mode 7. Input is turned off before the
     * selection check, and 835 or a cancelled popup turns it back on.
     */
    private void requestInlayCost() {
        if (curEquip == null) {
            System.err.println("curEquip is null");
            return;
        }
        PacketWriter packet;
        ShortcutSlot slot;
        inputEnabled = false;
        if ((slot = jewelMenu.itemList.getSelectedItem()) == null) {
            return;
        }
        (packet = PacketWriter.obtain((short) 828)).writeInt(curEquip.code);
        packet.writeByte(slot.itemId);
        NetworkClient.queuePacket(packet);
    }

    /**
     * Each case reads fields in the order the server wrote them; string concatenation runs left to
     * right, so the reads inside one expression follow that order.
     */
    public final void onMessage(Packet message) {
        switch (message.type) {
            case 829: {
                ShortcutSlot g;
                Item i;
                if ((g = jewelMenu.itemList.getSelectedItem()) != null) {
                    if ((i = GameItemManager.ownedItems[g.itemId]) != null) {
                        // Gem cost: byte for inlay tokens, then int gold; the two numbers after /Z
                        // are jewelIcon + 10 and the gem index + 10 printed back to back, e.g. 2
                        // and 7 give "/Z1217z/".
                        UiManager.openCallbackPopup("镶嵌/Z" + (GameResources.jewelIcon + 10) + (i.index + 10) + "z/[" + i.name + "]，将消耗宝石镶嵌符X" + message.readByte() + "，金币" + message.readInt() + "。是否镶嵌？", (short) 11, null, this, true);
                    }
                }
                return;
            }
            case 831:
                // Punch cost: byte token count, int gold, byte success percent; callback 9 goes to
                // onResult.
                UiManager.openCallbackPopup("本次打孔消耗打孔符X" + message.readByte() + "，金币" + message.readInt() + "。打孔成功率" + message.readByte() + "%，您是否确定打孔？", (short) 9, null, this, true);
                return;
            case 833: {
                Packet m = message;
                EquipDetail e;
                byte result;
                // Result 0 is success followed by the equipment id; holeCount rises by one but
                // never past holeMax, and non-zero results go to showErrorTip (punch codes 1, 3,
                // 4).
                if ((result = m.readByte()) == 0) {
                    int id = m.readInt();
                    if ((e = (EquipDetail) GameItemManager.itemSets.get(new Integer(id))) == null) {
                        mode = 1;
                        refreshTitle();
                        return;
                    }
                    if (e.holeCount < e.holeMax) {
                        ++e.holeCount;
                    }
                    UiManager.createPopup("恭喜您！您打孔成功，您可用的宝石孔数+1。", 3000);
                } else {
                    EquipEnhanceScreen.showErrorTip(result);
                }
                mode = 1;
                refreshTitle();
                return;
            }
            case 835: {
                Packet m = message;
                EquipDetail e;
                int id;
                byte index;
                byte result;
                // Success carries the hole index and equipment id, then the gem's code, kind,
                // offset, name and flag.
                if ((result = m.readByte()) == 0) {
                    index = m.readByte();
                    if ((e = (EquipDetail) GameItemManager.itemSets.get(new Integer(id = m.readInt()))) == null) {
                        inputEnabled = true;
                        mode = 1;
                        refreshTitle();
                        return;
                    }
                    LogEntry entry;
                    (entry = new LogEntry(m.readInt())).kind = m.readInt();
                    entry.offset = m.readInt();
                    entry.name = m.readString();
                    entry.flag = m.readByte();
                    // Growing with setSize pads with nulls, e.g. size 1 and index 3 give size 4
                    // with slots 1 and 2 null, which keeps gems aligned to their holes.
                    if (index >= e.gemList.size()) {
                        e.gemList.setSize(index + 1);
                    }
                    e.gemList.setElementAt(entry, index);
                    // The gem lines painted in mode 1 are regenerated from gemList after each
                    // change.
                    e.unusedList = e.getGemLines();
                    UiManager.openSimplePopup("恭喜您！您成功镶嵌了/Z" + (GameResources.jewelIcon + 10) + (entry.flag + 10) + "z/[" + entry.name + "]。");
                    EventBus.postEvent((short) -800, null);
                } else {
                    EquipEnhanceScreen.showErrorTip(result);
                }
                inputEnabled = true;
                mode = 1;
                refreshTitle();
                return;
            }
            // Result byte, then id and star level; the item attributes are read before the detail
            // lookup, so the packet is read in full whether or not a detail exists, and a missing
            // detail is created to hold the star level.
            case 837: {
                Packet m = message;
                EquipDetail e;
                byte index;
                if ((index = m.readByte()) == 0) {
                    int id = m.readInt();
                    byte starLevel = m.readByte();
                    GameItemManager.readItemAttributes(m, (Item) GameItemManager.itemsById.get(new Integer(id)));
                    if ((e = (EquipDetail) GameItemManager.itemSets.get(new Integer(id))) != null) {
                        e.starLevel = starLevel;
                        UiManager.createPopup("成功鉴定为" + starLevel + "颗星。", 2000);
                    } else {
                        EquipDetail d;
                        (d = new EquipDetail()).starLevel = starLevel;
                        GameItemManager.itemSets.put(new Integer(id), d);
                        UiManager.createPopup("成功鉴定为" + starLevel + "颗星。", 2000);
                    }
                    EventBus.postEvent((short) -800, null);
                } else {
                    EquipEnhanceScreen.showErrorTip(index);
                }
                return;
            }
            // A first byte of 0 is a manual result whose second byte is 1 on success or an error
            // code (23, 25, 27, 29); a first byte of 1 is an auto result with stop code, token
            // count, short gold cost, id and the new set info.
            case 839: {
                Packet m = message;
                EquipDetail e;
                byte index;
                if ((index = m.readByte()) == 0) {
                    if ((index = m.readByte()) == 1) {
                        if ((e = (EquipDetail) GameItemManager.itemSets.get(new Integer(m.readInt()))) == null) {
                            return;
                        }
                        GameItemManager.readSetInfo(m, e);
                        UiManager.createPopup("恭喜您！装备资质鉴定结果为\n" + e.text, -1);
                        EventBus.postEvent((short) -800, null);
                    } else {
                        switch (index) {
                            case 23:
                                UiManager.createPopup("对不起，该装备不能进行资质鉴定。", 3000);
                                break;
                            case 25:
                                UiManager.createPopup("请先进行星级鉴定，再来进行资质鉴定。", 3000);
                                break;
                            case 27:
                                TeamManager.showMallPrompt("资质鉴定符不足", new int[]{0, GameItemManager.maxSlots});
                                break;
                            case 29:
                                UiManager.createPopup("金币不足，无法进行资质鉴定。", 3000);
                                break;
                        }
                    }
                } else if (index == 1) {
                    byte stopCode = m.readByte(), count = m.readByte();
                    short cost = m.readShort();
                    if ((e = (EquipDetail) GameItemManager.itemSets.get(new Integer(m.readInt()))) == null) {
                        return;
                    }
                    GameItemManager.readSetInfo(m, e);
                    // Stop code 1 is success; a zero count means the auto run never started; other
                    // runs build a summary with the reason, sent to the mall prompt for 27 or a
                    // plain popup for 29.
                    if (stopCode == 1) {
                        UiManager.createPopup("恭喜您！自动鉴定成功，装备资质鉴定结果为\n" + e.describeAttributes() + "共计消耗 资质鉴定符X" + count + " 金币 " + cost, -1);
                        EventBus.postEvent((short) -800, null);
                    } else if (count == 0) {
                        TeamManager.showMallPrompt("您身上资质鉴定符不足，无法开启自动鉴定", new int[]{0, GameItemManager.maxSlots});
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("自动鉴定终止，");
                        switch (stopCode) {
                            case 27:
                                buffer.append("资质鉴定符不足，");
                                break;
                            case 29:
                                buffer.append("金币不足，");
                                break;
                        }
                        buffer.append("装备资质鉴定结果为\n");
                        buffer.append(e.describeAttributes());
                        buffer.append("共计消耗 资质鉴定符X");
                        buffer.append(count);
                        buffer.append(" 金币 ");
                        buffer.append(cost);
                        switch (stopCode) {
                            case 27:
                                TeamManager.showMallPrompt(buffer.toString(), new int[]{0, GameItemManager.maxSlots});
                                break;
                            case 29:
                                UiManager.openSimplePopup(buffer.toString());
                                break;
                        }
                    }
                }
                // Mode returns to 1 on every path here except the early returns when no detail is
                // found.
                mode = 1;
                return;
            }
            // Names the gem at the cursor from equipJewels, then reads byte token count and int
            // gold; gold appears only when above 0, and callback 13 leads to packet 842.
            case 841: {
                LogEntry entry;
                Packet m = message;
                if (equipJewels != null) {
                    if ((entry = (LogEntry) equipJewels.gemList.elementAt(selectedIndex)) == null) {
                        return;
                    }
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append("摘除/Z");
                    buffer.append(GameResources.jewelIcon + 10);
                    buffer.append(entry.flag + 10);
                    buffer.append("z/[");
                    buffer.append(entry.name);
                    buffer.append("]，将消耗摘除符X");
                    buffer.append(m.readByte());
                    int fee;
                    if ((fee = m.readInt()) > 0) {
                        buffer.append("，金币");
                        buffer.append(fee);
                    }
                    buffer.append("。是否摘除？");
                    UiManager.openCallbackPopup(buffer.toString(),
                            (short) 13, null, this, true);
                }
                return;
            }
            case 843:
                handleRemoveResult(message);
                return;
            // Manual quality cost: byte token count then short gold; callback 17 carries -1, which
            // becomes the level byte of packet 838.
            case 846: {
                UiManager.openCallbackPopup("消耗 资质鉴定符X" + message.readByte() + "，金币 " + message.readShort() + "，是否开始鉴定？", (short) 17, new Byte((byte) -1), this, true);
                return;
            }
            // Echoes the requested level (0–2), then byte token count, int gold and byte lowest
            // and highest star; callback 19 sends packet 836 with that level.
            case 852: {
                Packet m = message;
                byte type = m.readByte();
                StringBuffer buffer = new StringBuffer();
                switch (type) {
                    case 0:
                        buffer.append("普通鉴定");
                        break;
                    case 1:
                        buffer.append("中级鉴定");
                        break;
                    case 2:
                        buffer.append("高级鉴定");
                        break;
                }
                buffer.append("消耗星级鉴定符X");
                buffer.append(m.readByte());
                buffer.append("，金币");
                buffer.append(m.readInt());
                buffer.append("。可以鉴定出");
                buffer.append(m.readByte());
                buffer.append("星至");
                buffer.append(m.readByte());
                buffer.append("星的装备。");
                UiManager.openCallbackPopup(buffer.toString(), (short) 19, new Byte(type), this, true);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Codes come in groups: punch 1, 3, 4; inlay 5, 7, 8; remove 9, 11, 13; star 15, 17, 19, 21.
     * Shortages open a mall prompt keyed by the same GameItemManager fields that the material
     * counts use, and any other code shows nothing.
     */
    private static void showErrorTip(byte errorCode) {
        switch (errorCode) {
            case 1:
                TeamManager.showMallPrompt("打孔符不足", new int[]{0, GameItemManager.bagCapacity});
                return;
            case 3:
                UiManager.createPopup("金币不足，无法进行打孔。", 3000);
                return;
            case 4:
                UiManager.createPopup("亲，很遗憾，您打孔失败了！请加油吧！", 3000);
                break;
            case 5:
                TeamManager.showMallPrompt("镶嵌符不足 ", new int[]{0, GameItemManager.warehouseCapacity});
                return;
            case 7:
                UiManager.createPopup("金币不足，无法进行镶嵌。", 3000);
                return;
            case 8:
                UiManager.createPopup("此类宝石已镶嵌，请选择其他类别。", 3000);
                return;
            case 9:
                TeamManager.showMallPrompt("宝石摘除符不足", new int[]{0, GameItemManager.storeCapacity});
                return;
            case 11:
                UiManager.createPopup("金币不足，无法进行摘除。", 3000);
                return;
            case 13:
                UiManager.createPopup("背包没有足够的空间放置宝石，摘除失败", 3000);
                return;
            case 15:
                UiManager.createPopup("对不起，该装备不能进行星级鉴定。", 3000);
                return;
            case 17:
                UiManager.createPopup("该装备已鉴定，无法重复鉴定。", 3000);
                return;
            case 19:
                TeamManager.showMallPrompt("星级鉴定符不足", new int[]{0, GameItemManager.maxStackSize});
                return;
            case 21:
                UiManager.createPopup("金币不足，无法进行星级鉴定。", 3000);
                return;
        }
    }

    /**
     * Packet order on success is result, equipment id, gem code, gem level and gem name. The first
     * entry with a matching code is set to null rather than removed, so the remaining gems keep
     * their hole positions.
     */
    private void handleRemoveResult(Packet message) {
        byte index;
        if ((index = message.readByte()) == 0) {
            EquipDetail e;
            int id = message.readInt(),
                    jewelId = message.readInt();
            if ((e = (EquipDetail) GameItemManager.itemSets.get(new Integer(id))) != null) {
                if (e.gemList != null) {
                    if (e.gemList.size() > 0) {
                        Enumeration iter = e.gemList.elements();
                        LogEntry entry;
                        int i = 0;
                        while (iter.hasMoreElements()) {
                            if ((entry = (LogEntry) iter.nextElement()) != null) {
                                if (entry.code == jewelId) {
                                    e.gemList.setElementAt(null, i);
                                    break;
                                }
                            }
                            ++i;
                        }
                    }
                }
            }
            // e is null when itemSets had no record for the id, and then only the popup and event
            // follow.
            if (e != null) {
                (e).unusedList = e.getGemLines();
            }
            EventBus.postEvent((short) -800, null);
            int lv = message.readByte();
            UiManager.createPopup("恭喜您！摘除宝石/Z" + (GameResources.jewelIcon + 10) + (lv + 10) + "z/[" + message.readString() + "]成功。", 3000);
        } else {
            EquipEnhanceScreen.showErrorTip(index);
        }
        inputEnabled = true;
        mode = 1;
        refreshTitle();
    }

    /**
     * Callback codes come from this screen's popups: 9 punch, 11 inlay, 13 remove, 17 quality
     * appraisal, 19 star appraisal. Confirming sends the commit packet and, except for 19, sets a
     * waiting mode; cancelling only turns input back on.
     */
    public final void onResult(boolean result, int code, Object data) {
        if (result) {
            if (code == 9) {
                PacketWriter packet;
                if (curEquip == null) {
                    System.err.println("curEquip is null");
                    return;
                }
                // Same hole-cap check as key 1590, applied again before committing.
                if (equipJewels != null
                        && equipJewels.holeCount >= equipJewels.holeMax) {
                    UiManager.createPopup("宝石孔数已达到上限，装备无法继续打孔。", 2000);
                    return;
                }
                (packet = PacketWriter.obtain((short) 832)).writeInt(curEquip.code);
                NetworkClient.queuePacket(packet);
                mode = 9;
                return;
            }
            if (code == 11) {
                if (curEquip == null) {
                    System.err.println("curEquip is null");
                    return;
                }
                PacketWriter packet;
                (packet = PacketWriter.obtain((short) 834)).writeByte(selectedIndex);
                packet.writeInt(curEquip.code);
                packet.writeByte((jewelMenu.itemList.getSelectedItem()).itemId);
                NetworkClient.queuePacket(packet);
                mode = 7;
                return;
            }
            if (code == 13) {
                if (curEquip == null) {
                    return;
                }
                LogEntry entry;
                PacketWriter packet;
                if (equipJewels != null) {
                    // Removal commits the gem at the cursor hole; packet 842 carries the equipment
                    // code and that gem's code.
                    if ((entry = (LogEntry) equipJewels.gemList.elementAt(selectedIndex)) == null) {
                        UiManager.createPopup("此处没有宝石，无法摘除。", 3000);
                        return;
                    }
                    (packet = PacketWriter.obtain((short) 842)).writeInt(curEquip.code);
                    packet.writeInt(entry.code);
                    NetworkClient.queuePacket(packet);
                    mode = 13;
                }
                return;
            }
            if (code == 17) {
                // data is the Byte from showAutoEnhanceHint (3 or 4) or from the 846 reply (-1).
                byte optionCode = ((Byte) data).byteValue();
                if (curEquip == null) {
                    return;
                }
                PacketWriter packet;
                (packet = PacketWriter.obtain((short) 838)).writeByte(optionCode);
                packet.writeInt(this.curEquip.code);
                NetworkClient.queuePacket(packet);
                mode = 15;
                return;
            }
            if (code == 19) {
                // data is the level echoed by the 852 reply.
                byte quality = ((Byte) data).byteValue();
                PacketWriter packet;
                (packet = PacketWriter.obtain((short) 836)).writeInt(curEquip.code);
                packet.writeByte(quality);
                NetworkClient.queuePacket(packet);
                return;
            }
        } else {
            inputEnabled = true;
        }
    }

    /**
     * Tests five slots at the painted hole positions (panelX + 250 + 70·i, one icon cell each);
     * e.g. a tap inside offset 320 hits slot 1. Tapping the slot already selected opens the main
     * menu, another slot moves the cursor, and every path returns true.
     */
    public final boolean handleTouch(int screenX, int screenY) {
        if (super.handleTouch(screenX, screenY)) {
            return true;
        }
        int offsetX;
        offsetX = 250 + panelX;
        for (int i = 0; i < 5; i++) {
            if (GraphicUtil.isPointInRect(screenX, screenY, offsetX + i * 70, panelY, IconRenderer.cellWidth, IconRenderer.cellHeight)) {
                if (i == selectedIndex) {
                    showMainMenu();
                } else {
                    selectedIndex = (byte) i;
                }
            }
        }
        return true;
    }
}
