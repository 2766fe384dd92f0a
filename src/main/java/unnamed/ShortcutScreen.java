/*
 * Edits the seven-slot shortcut bar in two modes. Mode 1 shows the current slots in itemGrid,
 * built from BuffManager.buildSnapshots. Mode 2 shows every assignable skill, item and horse in
 * horseGrid, built from buildAllSnapshots. A confirm key or the left button in mode 2 writes the
 * picked entry into the slot selected in mode 1, then returns to mode 1. showDescription refreshes
 * descBox after each change, and the game stays paused while the screen is open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShortcutScreen extends UiScreen {
	
    /**
     * 1 shows the bar and 2 the picker; for any other value update input, painting and
     * descriptions do nothing.
     */
    private byte mode;
    private InfoPanel descBox;
    private DialogWindow menu;
    private ItemGrid slotGrid;
    private String title;
    private int panelX;
    private int panelY;
    private ItemGrid itemGrid;
	/**
	 * Created on the first switch to mode 2 and reused afterwards, so its entries are built only
	 * once.
	 */
	private ItemGrid horseGrid;

    public ShortcutScreen() {
        mode = 1;
        title = "设快捷键";
    }

    public final void onEnter() {
        panelX = 20;
        panelY = GraphicUtil.marginY + 30;
        // A fixed row of seven placeholder slots drawn behind the bar icons.
        slotGrid = new ItemGrid(110, panelY, 24, IconRenderer.cellWidth, IconRenderer.cellHeight, 7, createSlots());
        slotGrid.scrollable = false;
        slotGrid.selectedIndex = -1;
        itemGrid = new ItemGrid(110, panelY + 20, 158, 200, IconRenderer.cellWidth, IconRenderer.cellHeight, 7, BuffManager.buildSnapshots(), this);
        itemGrid.scrollable = false;
        itemGrid.openList();
        // Paused here and resumed in onExit, so the two calls must stay paired.
        GameState.instance.pause();
        menu = new DialogWindow(DialogWindow.FRAME_10, title);
        menu.rightLabel = "确定";
        descBox = new InfoPanel();
        descBox.x = 430;
        descBox.y = GraphicUtil.marginY;
        descBox.width = 190;
        descBox.height = 240;
        // itemGrid must exist by now, because mode 1 reads its selected entry.
        showDescription();
    }

    public final void onExit() {
        GameState.instance.resume();
    }

    /**
     * Input 10 backs out one level: from mode 2 to mode 1, with the description cleared and
     * rebuilt, and from mode 1 it closes the screen.
     */
    public final void onUpdate() {
        if (mode != 1) {
            if (mode == 2) {
                if (horseGrid != null) {
                    horseGrid.update();
                }
                if (checkInput(10, true)) {
                    mode = 1;
                    descBox.setText("");
                    showDescription();
                    menu.caption = "设快捷键";
                }
            }
        } else {
            if (itemGrid != null) {
                itemGrid.update();
            }
            if (checkInput(10, true)) {
                hide();
            }
        }
        descBox.update();
        // Key state is cleared once this update has read it.
        KeyState.clearAll();
    }

    /**
     * Codes 12000, 13000 and 29000 confirm: they open the picker in mode 1 and apply the pick in
     * mode 2. Codes 14000 and 30000 only rebuild the description.
     */
    public final void onKey(int key) {
        switch (mode) {
            case 1:
                switch (key) {
                    case 12000:
                    case 13000:
                    case 29000:
                        if(horseGrid == null){
                            horseGrid = new ItemGrid(GraphicUtil.marginX - 3, GraphicUtil.marginY, 200, 200, IconRenderer.cellWidth, IconRenderer.cellHeight, 9, BuffManager.buildAllSnapshots(), this);
                        }
						horseGrid.scrollable = false;
						horseGrid.openList();
						mode = 2;
						menu.caption = "选择功能";
						showDescription();
                        break;
                    case 14000:
                    case 30000:
						descBox.setText("");
						showDescription();                            
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case 12000:
                    case 13000:
                    case 29000:
                        applyShortcut();
                        break;
                    case 14000:
                    case 30000:
						descBox.setText("");
						showDescription();                             
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * In mode 2, two 82×30 buttons at y 320 apply the pick (x 56) or return to mode 1 (x 501). The
     * tap then goes to the active grid and finally to descBox; false means nothing took it. The
     * base class sees taps only in mode 1.
     */
    public final boolean handleTouch(int xCoord, int yCoord) {
        if (mode == 1) {
            if (super.handleTouch(xCoord, yCoord)) {
                return true;
            }
        } else if (GraphicUtil.isPointInRect(xCoord, yCoord, 56, 320, 82, 30)) {
            applyShortcut();
        } else if (GraphicUtil.isPointInRect(xCoord, yCoord, 501, 320, 82, 30)) {
			mode = 1;
			descBox.setText("");
			showDescription();   
			menu.caption = "设快捷键";             
        }
        if (mode == 1) {
            if (itemGrid.handleTouch(xCoord, yCoord)) {
                return true;
            }
        } else if (horseGrid != null && horseGrid.handleTouch(xCoord, yCoord)) {
                return true;
        }
		if (descBox.handleTouch(xCoord, yCoord)) {
			return true;
		}
        return false;
    }

    public final void paintScreen(Graphics g) {
        menu.paint(g);
        if (mode == 1) {
            if (slotGrid != null) {
                slotGrid.paint(g);
				int idx = 0;
				// The frame depends on layout: a one-column bar uses frame idx + 1 and a
				// seven-column bar frame idx + 2, with cursorX added per cell as spacing. E.g.
				// with 7 columns, cell 3 draws frame 5 at originX + 3*cellWidth + 18 + 3*cursorX.
				SpriteSheet spriteSheetInstance = GameResources.sprites[GameResources.SLOT_SHORTCUT];
				while(idx < slotGrid.items.length){
					if(slotGrid.columns == 1){
						drawImage(g, spriteSheetInstance.getFrame(idx + 1), slotGrid.originX + 10, slotGrid.originY + idx * slotGrid.cellHeight + idx * slotGrid.cursorX, ANCHOR_LEFT);
					}
					else if(slotGrid.columns == 7){
						drawImage(g, spriteSheetInstance.getFrame(idx + 2), slotGrid.originX + idx * slotGrid.cellWidth + 18 + slotGrid.cursorX * idx, slotGrid.originY, ANCHOR_LEFT);                                    
					}
					idx++;
				}
            }
            setColor(g, 0xffea00);
            drawString(g, "技能栏", panelX + 10, panelY - 5, ANCHOR_LEFT);
            // Labels for the three bar rows.
            drawString(g, "[一]", panelX + 23, panelY + 29, ANCHOR_LEFT);
            drawString(g, "[二]", panelX + 23, panelY + 69, ANCHOR_LEFT);
            drawString(g, "[三]", panelX + 23, panelY + 114, ANCHOR_LEFT);
            if (itemGrid != null) {
                paintDescBox(g);
                itemGrid.paint(g);
            }
        } else if (mode == 2) {
            if (horseGrid != null) {
                paintDescBox(g);
                horseGrid.paint(g);
            }
        }
    }

    /**
     * In the picker, itemId is a list position rather than an id. It indexes learnedSkills for
     * kind 0 and ownedItems for kind 1, and is passed to HorseManager.findHorse for kind 2. An
     * empty picker cell clears the target slot. The bar is then rebuilt from BuffManager so the
     * change shows at once.
     */
    private void applyShortcut() {
        int selectedElementSlot = horseGrid.selectedIndex;
        byte selectedOwnedSlot = (byte) itemGrid.selectedIndex;
        ShortcutSlot shortcutSlot = this.horseGrid.items[selectedElementSlot];
        if (shortcutSlot == null) {
            BuffManager.addToSlot((byte) 0, null, selectedOwnedSlot);
        } else {
            byte kind;
            // kind must hold a Byte, or this cast throws ClassCastException. Kinds other than 0, 1
            // and 2 change no slot but still return to mode 1.
            kind = ((Byte)shortcutSlot.kind).byteValue();
            if(kind == 0){
                BuffManager.addToSlot(kind, SkillManager.learnedSkills.elementAt(shortcutSlot.itemId), selectedOwnedSlot);
            }
            else if(kind == 1){
                BuffManager.addToSlot(kind, GameItemManager.ownedItems[shortcutSlot.itemId], selectedOwnedSlot);
            }
            else if(kind == 2){
                BuffManager.addToSlot(kind, HorseManager.findHorse(shortcutSlot.itemId), selectedOwnedSlot);
            }
        }
        this.itemGrid.setItems(BuffManager.buildSnapshots());
        mode = 1;
        descBox.setText("");
        showDescription();
        menu.caption = title;        
    }

    /**
     * Takes the highlighted entry of the active grid and hands it to the describer for its kind.
     * An empty cell, or a mode-2 index past the list, leaves the current text unchanged.
     */
    private void showDescription() {
        ShortcutSlot shortcutSlot = null;
        Object obj;
        byte kind;
        int selectedIndex = 0;
        if (mode == 1) {
            shortcutSlot = itemGrid.items[this.itemGrid.selectedIndex];
            if(shortcutSlot == null){
                return;
            }
            obj = shortcutSlot.kind;
            kind = ((Byte)obj).byteValue();
        }
        else if (mode == 2) {
            selectedIndex = horseGrid.selectedIndex;
            if (selectedIndex >= horseGrid.items.length) {
                return;
            }
            shortcutSlot = horseGrid.items[selectedIndex];
            if (shortcutSlot == null) {
                return;
            }
            obj = shortcutSlot.kind;
            kind = ((Byte)obj).byteValue();
        }
        else{
            return;
        }

        switch (kind) {
            case 0:
                if (shortcutSlot != null) {
                    Skill instance = null;
                    int index = 0;
                    // Mode 1 matches itemId against skillId across allSkills; mode 2 uses it as an
                    // index into learnedSkills.
                    if (mode == 1) {
                        while(index < SkillManager.allSkills.size()){
                            instance = (Skill)SkillManager.allSkills.elementAt(index);
                            if (instance.skillId == shortcutSlot.itemId) {
                                // The hint is built once from the description, a newline and the
                                // cast info, then cached on the Skill. Here a freshly built hint
                                // returns at once, while an existing one is shown and the scan
                                // continues.
                                if (instance.hint.equals("")) {
                                    StringBuffer stringBuffer;
                                    (stringBuffer = new StringBuffer()).append(instance.description);
                                    stringBuffer.append("\n");
                                    instance.appendCastInfo(stringBuffer);
                                    instance.hint = stringBuffer.toString();
                                    descBox.setText(instance.hint);
                                    return;
                                }
                                descBox.setText(instance.hint);
                            }
                            index++;
                        }
                    }
                    else if(mode == 2 && shortcutSlot.itemId < SkillManager.learnedSkills.size()){
                        if((instance = (Skill)SkillManager.learnedSkills.elementAt(shortcutSlot.itemId)) != null){
                            if (instance.hint.equals("")) {
                                StringBuffer stringBuffer;
                                (stringBuffer = new StringBuffer()).append(instance.description);
                                stringBuffer.append("\n");
                                instance.appendCastInfo(stringBuffer);
                                instance.hint = stringBuffer.toString();
                                descBox.setText(instance.hint);
                            }
                            descBox.setText(instance.hint);
                        }
                        
                    }
                }
                break;
            case 1:
                initItemDesc(shortcutSlot);
                break;
            case 2:
                initHorseDesc(shortcutSlot);
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1 searches ownedItems for a matching item id; mode 2 uses itemId as the array index,
     * after a bounds check. Nothing is shown when no item is found.
     */
    private void initItemDesc(ShortcutSlot shortcutSlot) {
        if (shortcutSlot == null) {
            System.out.println("UISetShortCut.initItemDesc() grid  null");
            return;
        }
        Item item = null;
        if (mode == 1) {
            for (int i = 0; i < GameItemManager.ownedItems.length; i++) {
                Item tempItem = GameItemManager.ownedItems[i];
                if (tempItem != null && tempItem.id == shortcutSlot.itemId) {
                    item = tempItem;
                    break;
                }
            }
        } else if (mode == 2) {
            if (shortcutSlot.itemId >= GameItemManager.ownedItems.length) {
                return;
            }
            item = GameItemManager.ownedItems[shortcutSlot.itemId];
        }
        if (item == null) {
            System.out.println("UISetShortCut.initItemDesc()  item null");
            return;
        }
        descBox.setText(ItemInfoPanel.describeUsable(item));
    }

    private void initHorseDesc(ShortcutSlot shortcutSlot) {
        if (shortcutSlot == null) {
            System.out.println("UISetShortCut.initHorseDesc() grid null");
            return;
        }
        ItemData itemData = null;
        for (int i = 0; i < HorseManager.horses.length; i++) {
            ItemData tempItemData = HorseManager.horses[i];
            // Horses are matched on their quality field, not on an id.
            if (tempItemData != null && tempItemData.quality == shortcutSlot.itemId) {
                itemData = tempItemData;
                break;
            }
        }
        if (itemData == null) {
            return;
        }
        // Wraps the description between two marker strings; the opening one carries the same
        // 0xf5e2a8 value that paintDescBox sets.
        descBox.setText(new StringBuffer().append("/Y0xf5e2a8").append(itemData.description).append("y/").toString());
    }

    /**
     * Seven fresh slots, one per bar position, each with itemId -1 and empty text.
     */
    private static ShortcutSlot[] createSlots() {
        ShortcutSlot[] slots = new ShortcutSlot[7];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new ShortcutSlot();
        }
        return slots;
    }

    private void paintDescBox(Graphics g) {
        setColor(g, 0xf5e2a8);
        descBox.paint(g);
    }
}
