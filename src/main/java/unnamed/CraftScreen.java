/*
 * Runs the crafting screen, which has a recipe list (mode 0) and a detail view (mode 1). The
 * detail view shows the selected recipe's material slots and product slot under a moving cursor.
 * The current recipe is always read from the list's selected index into BlockManager.entries. Menu
 * choices return through onKey as ids, and onKey turns them into BlockManager or GameItemManager
 * requests. Server replies come back through onMessage (packet 827) and through onEvent (-590
 * rebuilds the rows, -580 shows a recipe formula). onEnter registers those listeners and onExit
 * removes them, so the two must be called in pairs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CraftScreen extends UiScreen implements ResponseHandler {

    /**
     * 0 is the recipe list and 1 is the slot view; onUpdate, paintScreen, onKey and handleTouch
     * all branch on it. Menu id 1400 sets it to 1, and the cancel key or the right touch button
     * sets it back to 0.
     */
    private byte mode;
    /**
     * Its selected index is also the index into BlockManager.entries, so rows must stay in entries
     * order, which buildCraftItems keeps.
     */
    private PagedList listView;
    /**
     * Uses FRAME_7 in list mode and FRAME_11 in slot mode; each menu push toggles its button
     * label.
     */
    private DialogWindow bottomBar;
    /**
     * Built on first use and reused afterwards, whereas showItemMenu builds a new menu every time.
     */
    private Menu2 actionMenu;
    private Sprite frame;
    private int panelX;
    private int panelY;
    /**
     * 0 selects the product slot, and k > 0 selects material skills[k-1]; it also indexes
     * slotPositions for the cursor and tooltip.
     */
    private byte selectedIndex;
    /**
     * Stays null when typeIndex is neither 0 nor 1.
     */
    private String hintText;
    /**
     * Each row is an {x, y} screen position; handleTouch hit-tests a 40x40 box from each one.
     */
    private int[][] slotPositions;
    private AnimModel resources;

    /**
     * Subscribes before refreshing, so replies to refresh() cannot arrive unheard.
     */
    public final void onEnter() {
        EventBus.addListener((short)827, this);
        EventBus.addListener((short)-590, this);
        EventBus.addListener((short)-580, this);
        BlockManager.refresh();
        bottomBar = new DialogWindow(DialogWindow.FRAME_7, "锻造装备");
        // The list is built from whatever entries exist now; refresh's reply triggers event
        // -590, which rebuilds it.
        listView = new PagedList(GraphicUtil.marginX + 30, GraphicUtil.marginY, MainGameCanvas.viewWidth - 130, 200, 200, GraphicUtil.fontHeight, buildCraftItems(), this);
        listView.pagerVisible = true;
        // Must be set before slotPositions, because slot 0 is derived from them: y = 200 - 38 =
        // 162 and x = 190 - cellWidth/2.
        panelY = 200;
        panelX = 190;
        // slot 0 shows the crafted item, slots 1-5 the materials
        slotPositions = new int[][]{
                {panelX - (IconRenderer.cellWidth >> 1), panelY - 38},
                {329, 70},
                {329, 120},
                {329, 170},
                {329, 220},
                {329, 270}
        };
        resources = new AnimModel();
        resources.loadResource("/addJewel.mdl");
        frame = resources.bones[0];
        if (GameState.instance.typeIndex == 0) {
            hintText = "您可以到昊天城，从悦来(33,27)处购买配方。";
            return;
        }
        if (GameState.instance.typeIndex == 1) {
            hintText = "您可以到东皇城，从子宁(55,39)处购买配方。";
        }
    }

    /**
     * Mirrors onEnter's subscriptions so that a closed screen stops getting events.
     */
    public final void onExit() {
        EventBus.removeListener((short)827, this);
        EventBus.removeListener((short)-590, this);
        EventBus.removeListener((short)-580, this);
        GameState.instance.resume();
        resources.resetCache();
    }

    /**
     * Keys 9 and 10 are checked with clear=true, so a single press triggers a single action.
     */
    public final void onUpdate() {
        switch (mode) {
            case 0:
                // The recipe menu opens only when the selection resolves to an entry.
                if (CraftScreen.checkInput(9, true)) {
                    if (getSelectedRecipe() == null) {
                        // Returning here skips KeyState.clearAll(), so unconsumed keys carry over
                        // to the next frame.
                        return;
                    }
                    showRecipeMenu();
                }
                // hide() also closes any waiting popup held in background.
                if (CraftScreen.checkInput(10, true)) {
                    hide();
                }
                listView.handleInput();
                break;
            case 1:
                if (CraftScreen.checkInput(9, true)) {
                    showItemMenu();
                }
                if (CraftScreen.checkInput(10, true)) {
                    mode = 0;
                }
                // With no recipe, the cursor keys are ignored and clearAll is skipped as well.
                if (getSelectedRecipe() == null) {
                    return;
                }
                // Keys 2 and 3 move the cursor back or forward by one slot.
                if (CraftScreen.checkInput(2, true)) {
                    selectedIndex--;
                } else if (CraftScreen.checkInput(3, true)) {
                    selectedIndex++;
                }
                if (getSelectedRecipe() != null) {
                    // Going below 0 wraps to skills.length, the last material slot. For example,
                    // with 3 materials, pressing back on slot 0 gives -1, which becomes 3. Going
                    // up resets only past skills.length + 1: 4 is kept and 5 becomes 0, and
                    // paintScreen clamps the index again.
                    if (selectedIndex < 0) {
                        selectedIndex = (byte)getSelectedRecipe().skills.length;
                    }
                    if (getSelectedRecipe() != null && getSelectedRecipe().skills != null &&
                            selectedIndex > getSelectedRecipe().skills.length + 1) {
                        selectedIndex = 0;
                    }
                }
                break;
            default:
                break;
        }

        KeyState.clearAll();
    }

    /**
     * Handles the ids from both menus (1390/1400/1410 and 1550/1560/1570), key 0, and 29000/11000.
     * The selected recipe is resolved once, before the switch.
     */
    public final void onKey(int key) {
        PlayerInfo info;
        info = getSelectedRecipe();

        switch (key) {
            case 0:
                // Undoes the label toggle that was made when a menu was pushed.
                bottomBar.toggleButtonLabel();
                break;
            case 1550:
                if (info == null) {
                    return;
                }

                int value;
                byte type;

                // Slot 0 reads the product items[0], and other slots read skills[selectedIndex-1];
                // the type and value identify the item whose details are requested.
                if (selectedIndex == 0) {
                    value = info.items[0].value;
                    type = info.items[0].type;
                } else {
                    value = info.skills[selectedIndex - 1].value;
                    type = info.skills[selectedIndex - 1].type;
                }

                GameItemManager.requestRollResult(type, value, -1);
                break;
            case 1560:
                UiManager.openMall();
                break;
            case 1570:
                if (info == null) {
                    return;
                }
                // Recipes are keyed by their level field in every BlockManager call on this
                // screen.
                BlockManager.requestInfo(info.level);
                break;

            case 1390:
                if (info == null) {
                    return;
                }
                // When the entry is not cached, the waiting popup is kept in background so that
                // event -580 can close it before showFormula runs.
                if (BlockManager.hasEntry(info.level)) {
                    showFormula();
                } else {
                    String msg = "正在请求数据...";
                    background = UiManager.openSimplePopup(msg);
                }
                break;


            case 1400:
                if (info == null) {
                    return;
                }
                BlockManager.hasEntry(info.level);
                mode = 1;
                bottomBar.setFrame(DialogWindow.FRAME_11);
                break;
            case 1410:
                if (info == null) {
                    return;
                }
                // The server's reply, code -202, names the forgotten recipe in onMessage.
                BlockManager.remove(info.level);
                break;
            // Both ids reopen the menu for the current mode, which is the same action as the left
            // touch button.
            case 29000:
            case 11000:
                if (mode == 1) {
                    showItemMenu();
                } else {
                    showRecipeMenu();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The bar is drawn first so that mode content and the hint text paint over it.
     */
    public final void paintScreen(Graphics g) {
        bottomBar.paint(g);
        switch (mode) {
            case 0:
                // Forces row 0 whenever the list has no selection, so that getSelectedRecipe can
                // resolve an entry.
                if (listView.getSelectedIndex() < 0) {
                    listView.setSelectedIndex(0);
                }
                listView.paint(g);
                break;
            case 1:
                frame.paint(g, panelX, panelY, UiScreen.ANCHOR_CENTER, true);
                drawSlots: {
                    ChatMessage[] ingreds;
                    // Argument 0 returns the recipe's materials (skills) and 1 returns its outputs
                    // (items).
                    if ((ingreds = getIngredients((byte)0)) != null) {
                        // With n materials, an index above n becomes 0 and a negative index
                        // becomes n + 1.
                        if (selectedIndex > ingreds.length) {
                            selectedIndex = 0;
                        }
                        if (selectedIndex < 0) {
                            selectedIndex = (byte) (ingreds.length + 1);
                        }

                        // materials occupy slots 1..n
                        for (int k = 0; k < ingreds.length; ++k) {
                            // A null material ends all slot drawing, including outputs and the
                            // cursor, by leaving the labelled block.
                            if (ingreds[k] == null) {
                                break drawSlots;
                            }

                            int k2 = k + 1;
                            // The slot background comes first, then the quality image inset by 1
                            // pixel, then the state/channel icon centred (anchor 3 is
                            // HCENTER|VCENTER) at offset 20,20.
                            GraphicUtil.drawIcon(g, slotPositions[k2][0], slotPositions[k2][1]);
                            IconRenderer.drawIcon(GameResources.itemFrame, g, slotPositions[k2][0] + 1, slotPositions[k2][1] + 1, -1, UiScreen.ANCHOR_LEFT, Item.getImage(ingreds[k].flags), true);
                            IconRenderer.drawIcon(ingreds[k].state, g, slotPositions[k2][0] + 20, slotPositions[k2][1] + 20, -1, 3, ingreds[k].channel, true);
                        }

                        // Outputs start at slot 0, so items[0] fills the product slot and a second
                        // output would share slot 1 with the first material.
                        ChatMessage[] outputs = getIngredients((byte)1);

                        for (int k3 = 0; k3 < outputs.length; ++k3) {
                            if (outputs[k3] == null) {
                                break drawSlots;
                            }

                            GraphicUtil.drawIcon(g, slotPositions[k3][0], slotPositions[k3][1]);
                            IconRenderer.drawIcon(GameResources.itemFrame, g, slotPositions[k3][0] + 1, slotPositions[k3][1] + 1, -1, UiScreen.ANCHOR_LEFT, Item.getImage(outputs[k3].flags), true);
                            IconRenderer.drawIcon(outputs[k3].state, g, slotPositions[k3][0] + 20, slotPositions[k3][1] + 20, -1, 3, outputs[k3].channel, true);
                        }

                        // Drawn at the selected slot and advanced by one frame on every paint.
                        Animation spriteframe = GameResources.getAnimation(GameResources.selectorAnim);
                        spriteframe.draw(g, slotPositions[selectedIndex][0], slotPositions[selectedIndex][1], UiScreen.ANCHOR_LEFT, false);
                        spriteframe.advance();
                    }
                }

                PlayerInfo info;
                if ((info = getSelectedRecipe()) != null && info.items != null) {
                    String recipeName = info.items[0].text;
                    if (selectedIndex != 0) {
                        recipeName = info.skills[selectedIndex - 1].text;
                    }
                    // lastEventX is updated from the -204 success reply in onMessage.
                    drawString(g, new StringBuffer().append("锻造等级：").append(String.valueOf(GameState.instance.lastEventX)).toString(), 420, 80, UiScreen.ANCHOR_LEFT);
                    int y = 80 + GraphicUtil.fontHeight;
                    // The gold row appears only for a positive cost.
                    if (info.gold > 0) {
                        IconRenderer.drawIcon(GameResources.coinIcon, g, 420, y, -1, UiScreen.ANCHOR_LEFT, 0, true);
                        drawString(g, new StringBuffer().append("需要金钱 ").append(info.gold).toString(), 445, y, UiScreen.ANCHOR_LEFT);
                    }
                    // name tooltip next to the selected slot
                    int x = slotPositions[selectedIndex][0] + IconRenderer.cellWidth - 10;
                    y = slotPositions[selectedIndex][1] + IconRenderer.cellHeight + 10;
                    int w = recipeName.length() * GraphicUtil.cjkCharWidth + 10;
                    int h = GraphicUtil.fontHeight;
                    GraphicUtil.drawItemMessageBox(g, GameResources.tipSprite, x, y, w, h, false);
                    // Black text is drawn on the tooltip box.
                    setColor(g, 0);
                    drawString(g, recipeName, x + 5, y, UiScreen.ANCHOR_LEFT);
                }
                break;
            default:
                break;
        }

        // Drawn in either mode whenever no recipe resolves.
        if (getSelectedRecipe() == null) {
            GraphicUtil.drawShadowedText(g, hintText, (MainGameCanvas.viewWidth >> 1), 100, 16554754, 0, UiScreen.ANCHOR_CENTER, 500);
        }

    }

    /**
     * The chosen id returns through onKey: 1550 shows item details, 1570 requests recipe info, and
     * 1560 opens the mall.
     */
    private void showItemMenu() {
        int[] ids = new int[]{1550, 1570, 1560};
        String[] labels = new String[]{"查看物品", "打\u3000\u3000造", "进入商场"};
        Menu2 menu = new Menu2(ids, labels, this);
        UiManager.pushWindow(menu);
        bottomBar.toggleButtonLabel();
    }

    /**
     * Returns null when there are no entries or the list index is outside 0..size-1.
     */
    private PlayerInfo getSelectedRecipe() {
        if (BlockManager.entries == null || BlockManager.entries.size() <= 0) {
            return null;
        }
        if (listView.getSelectedIndex() < 0 || listView.getSelectedIndex() >= BlockManager.entries.size()) {
            return null;
        }
        return (PlayerInfo) BlockManager.entries.elementAt(listView.getSelectedIndex());
    }

    /**
     * Returns the first entry whose level matches the selected recipe's level, or null when none
     * does.
     */
    private ChatMessage[] getIngredients(byte mainType){
        for (int i = 0; i < BlockManager.entries.size(); i++) {
            PlayerInfo recipe = (PlayerInfo) BlockManager.entries.elementAt(i);
            if (recipe.level == getSelectedRecipe().level){
                if (mainType == 0) return recipe.skills;
                return recipe.items;
            }
        }
        return null;
    }

    private void showRecipeMenu() {
        if (actionMenu == null) {
            int[] ids = new int[]{1390, 1400, 1410};
            String[] labels = new String[]{"查\u3000\u3000看", "炼\u3000\u3000制", "遗\u3000\u3000忘"};
            actionMenu = new Menu2(ids, labels, this);
        }

        UiManager.pushWindow(actionMenu);
        bottomBar.toggleButtonLabel();
    }

    /**
     * Returns null when entries is null; otherwise it makes one row per entry, labelled with the
     * entry's title and in the same order. idx ends equal to entries.size(), so the copy has the
     * same length.
     */
    private static MenuItem[] buildCraftItems() {
        if (BlockManager.entries == null) {
            return null;
        }

        MenuItem[] tmp = new MenuItem[BlockManager.entries.size()];
        int idx = 0;
        for (int i = 0; i < tmp.length; ++i) {
            PlayerInfo batch = (PlayerInfo) BlockManager.entries.elementAt(i);
            tmp[idx] = new MenuItem();
            tmp[idx].label = batch.title;
            ++idx;
        }
        MenuItem[] copy = new MenuItem[idx];
        for (int i = 0; i < idx; ++i) {
            copy[i] = new MenuItem();
            copy[i].label = tmp[i].label;
        }
        return copy;
    }

    /**
     * Counts the materials whose required count is no more than GameItemManager.countItems for
     * their type and value. The ready text is returned only if every material qualifies; for
     * example, 2 of 3 gives the shortage text. An empty materials array counts as ready, since 0
     * >= 0.
     */
    private String getCraftStatus() {
        if (listView == null) {
            return "材料不足";
        }
        if (BlockManager.entries.size() <= listView.getSelectedIndex()) {
            return "材料不足";
        }

        PlayerInfo entries = (PlayerInfo) BlockManager.entries.elementAt(listView.getSelectedIndex());
        if (entries == null) {
            return "材料不足";
        }
        if (entries.skills != null) {
            int idx = 0;
            for(int i = 0; i < entries.skills.length; ++i){
                ChatMessage message = entries.skills[i];
                byte type = message.type;
                int value = message.value;


                boolean owned = message.count <= GameItemManager.countItems(type, value);

                if (owned){
                    ++idx;
                }
            }
            if (idx >= entries.skills.length) {
                return "合成";
            } else {
                return "材料不足";
            }
        }
        return "材料不足";
    }

    /**
     * Builds popup markup with /Z…z/ icon tokens and /Y…y/ coloured-text tokens. For example,
     * state 2 and channel 5 give "/Z1215z/". If the level is negative or no entry matches, null is
     * passed to the popup.
     */
    private void showFormula() {
        PlayerInfo recipe;
        if ((recipe = getSelectedRecipe()) == null) {
            return;
        }
        int targetId = recipe.level;
        String info;
        if (targetId < 0) {
            info = null;
        } else {
            StringBuffer buf = new StringBuffer();
            buf.append("原料\n");

            PlayerInfo match = null;
            // Keeps the last entry whose level matches, whereas getIngredients takes the first.
            for (int i = 0; i < BlockManager.entries.size(); ++i) {
                PlayerInfo e = (PlayerInfo) BlockManager.entries.elementAt(i);
                if (targetId == e.level) {
                    match = e;
                }
            }
            if (match == null) {
                info = null;
            } else {
                int count = 0;
                if (match.skills != null){
                    count = match.skills.length;
                }

                for (int k = 0; k < count; ++k) {
                    ChatMessage m = match.skills[k];
                    // Null materials are skipped; material lines also show the required count
                    // after "X".
                    if (m != null) {
                        buf.append("/Z").append(m.state + 10).append(m.channel + 10).append("z/");
                        buf.append("/Y").append(Item.colorHexForQuality(m.flags)).append(m.text).append("    X").append(m.count).append("y/\n");
                    }
                }

                buf.append("产出\n");
                if (match.items != null){
                    count = match.items.length;
                }
                for (int k = 0; k < count; ++k) {
                    ChatMessage m = match.items[k];
                    // Outputs with a negative channel are left out of the text.
                    if (m.channel >= 0) {
                        buf.append("/Z").append(m.state + 10).append(m.channel + 10).append("z/");
                        buf.append("/Y").append(Item.colorHexForQuality(m.flags)).append(m.text).append("y/\n");
                    }
                }
                // The final line comes from getCraftStatus, that is, whether all materials are
                // owned.
                buf.append(getCraftStatus());
                info = buf.toString();
            }
        }
        UiManager.openSimplePopup(info);
    }

    /**
     * Checks, in order, the two bottom buttons (82x30 at y 320), then list or roll touches in mode
     * 0, then slot touches in mode 1. It returns true in every case, so a touch never passes on to
     * other handlers.
     */
    public final boolean handleTouch(int x, int y) {
        int button1X = 56;
        int button2X = 501;
        int buttonY = 320;
        int buttonWidth = 82;
        int buttonHeight = 30;

        if (GraphicUtil.isPointInRect(x, y, button1X, buttonY, buttonWidth, buttonHeight)) {
            if (mode == 1) {
                showItemMenu();
            } else {
                showRecipeMenu();
            }
            return true;
        }

        if (GraphicUtil.isPointInRect(x, y, button2X, buttonY, buttonWidth, buttonHeight)) {
            if (mode == 1) {
                // Unlike the cancel key in onUpdate, this path also restores the list frame.
                mode = 0;
                bottomBar.setFrame(DialogWindow.FRAME_7);
            } else {
                hide();
            }
            return true;
        }

        if (mode == 0) {
            // The list gets the touch first; only missed touches reach the roll box.
            if (listView.handlePointerPressed(x, y)) {
                return true;
            }

            int roll = 420;
            int act = 80;
            int bw = 40;
            int bh = 40;
            PlayerInfo r;
            if (GraphicUtil.isPointInRect(x, y, roll, act, bw, bh) && (r = getSelectedRecipe()) != null) {
                // Requests item details for the recipe's exp value with type 0.
                GameItemManager.requestRollResult((byte)0, r.exp, -1);
                return true;
            }
        }

        if (mode == 1) {
            PlayerInfo r = getSelectedRecipe();
            int idx = 0;
            // Every slot is tested; a first tap selects the slot and a second tap on the selected
            // slot requests its item details.
            while (idx < slotPositions.length) {
                if (GraphicUtil.isPointInRect(x, y, slotPositions[idx][0], slotPositions[idx][1], 40, 40)) {
                    if (idx == 0) {
                        if (r != null && r.items != null && r.items[0] != null) {
                            if (idx == selectedIndex) {
                                GameItemManager.requestRollResult(r.items[idx].type, r.items[idx].value, -1);
                            } else {
                                selectedIndex = (byte)idx;
                            }
                        }
                    } else if (r != null && r.skills != null && idx <= r.skills.length && r.skills[idx - 1] != null) {
                        if (idx == selectedIndex) {
                            GameItemManager.requestRollResult(r.skills[idx - 1].type, r.skills[idx - 1].value, -1);
                        } else {
                            selectedIndex = (byte)idx;
                        }
                    }
                }
                ++idx;
            }
        }

        return true;
    }

    /**
     * Handles only packet type 827; the short it reads picks the reply. Each branch reads exactly
     * the fields for its code, so the read order must follow the packet layout.
     */
    public final void onMessage(Packet msg) {
        if (msg.type == 827) {
            short respId = msg.readShort();
            String txt;
            switch (respId) {
                case -211:
                    UiManager.openSimplePopup("很遗憾，合成失败！");
                    break;
                case -209:
                    UiManager.openSimplePopup("打造符不足");
                    return;
                case -208:
                    UiManager.openSimplePopup("材料不足");
                    return;
                case -207:
                    UiManager.openSimplePopup("活力值不足");
                    return;
                case -206:
                    UiManager.openSimplePopup("金币不足");
                    return;
                case -205:
                    UiManager.openSimplePopup("没有指定秘方");
                    return;
                case -204:
                    {
                        // The success text names items[0] of the recipe selected now, and the
                        // short after it is stored as the forging level.
                        PlayerInfo info = (PlayerInfo)BlockManager.entries.elementAt(listView.getSelectedIndex());
                        if (info == null || info.items == null) {
                            return;
                        }
                        txt = new StringBuffer().append("您成功炼制了【").append(info.items[0].text).append("】").toString();
                        UiManager.openFlaggedPopup(txt, (short)-1, null, null, false, 3000);
                        GameState.instance.lastEventX = msg.readShort();
                    }
                    return;
                case -203:
                    // Reads and discards a string field before showing a fixed message.
                    msg.readString();
                    txt = "您的配方是空的";
                    UiManager.openFlaggedPopup(txt, (short)-1, null, null, false, 3000);
                    return;
                case -202: {
                    String formula = msg.readString();
                    String remaining = new StringBuffer().append("您成功遗忘了配方：【").append(formula).append("】。").toString();
                    UiManager.openFlaggedPopup(remaining, (short)-1, null, null, false, 3000);
                    return;
                }
                case -201:
                    UiManager.openSimplePopup("秘方是null");
                    return;
                case -200:
                    UiManager.openSimplePopup("没有秘方");
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * -590 comes after the entry list changes, and -580 comes after recipe data has arrived.
     */
    public final void onEvent(int eventId, Object data) {
        switch (eventId) {
            case -590:
                listView.setItems(buildCraftItems());
                return;
            case -580:
                // In slot mode the data arrives, but no formula popup is opened.
                if (mode == 0) {
                    releaseBackground();
                    showFormula();
                }
                break;
            default:
                break;
        }
    }

}
