/*
 * Runs the dialog that opens on an NPC: it lists the NPC's quests and services, asks the server
 * for missing quest data and the NPC's service tree, and shows a detail view of one entry with
 * eight reward slots. onEnter adds the fixed service entries to the static pendingMenuItems,
 * registers ten event ids, and sends packet 81 and/or 750. onMessage and onEvent react to the
 * replies, and onExit unregisters the same ten ids and clears both lists. The state field drives
 * paintScreen and onUpdate: 5 and 10 wait, 15 and 17 show the list, 30 shows the selected entry,
 * and 50 closes. refreshMenu rebuilds menuItems from active tasks, the service tree and the
 * pending entries, in that order, and hands them to the shared static listView.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//! NPC任务主界面
public final class NpcQuestScreen extends UiScreen implements ResponseHandler {
    /// 当前状态
    public int state = 0x05;

    /**
     * Left edge for detail drawing; case 30 sets it to 0xA and then to 0x6A before drawing
     * rewards.
     */
    private int panelX;

    /**
     * paintScreen resets this to 0x3C every frame, and the detail view adds 9 to it.
     */
    private int panelY;

    private int panelWidth;

    private int panelHeight;

    /**
     * Vertical running offset for one frame: reset to 0, raised by 0x28 after the NPC header, then
     * by one line height in the detail view.
     */
    private int scrollOffset;

    /**
     * Horizontal offset for the level and cooldown icons; onEnter sets it to 12.
     */
    private int itemSpacing;

    /**
     * Text the selected entry contributes to infoPanel; applyActionLabel keeps the old value when
     * the entry's id does not match the selected target.
     */
    private String hintText = "";

    /**
     * GoodsInfo entries in list order; acceptQuest maps the list's selected index straight to an
     * index in this vector.
     */
    public Vector menuItems = new Vector();

    /// 商店、驿站、拍卖师等固定菜单项
    private static Vector pendingMenuItems = new Vector(3);

    /**
     * Entry shown in state 30; acceptQuest clears it before choosing a new one.
     */
    private GoodsInfo selectedEntry = null;

    /**
     * Reward slot 0 to 7; slots 0 to 3 are fixed rewards and 4 to 7 are optional ones, which
     * onActionPressed relies on.
     */
    private int selectedIndex;

    /**
     * Length of the selected entry's requiredItems; while it is nonzero, keys 2 and 3 step
     * selectedIndex in state 30.
     */
    private int optionCount = 0;

    /**
     * Service tree for this NPC; a -110 menu entry's id is an index into this array.
     */
    private TreeNode[] npcQuests;

    private DialogWindow buttonBar;

    /**
     * Static and shared; onEnter builds a new one on each entry.
     */
    private static PagedList listView;

    private InfoPanel infoPanel;

    /**
     * Pathfinding target menu; onKey 24000 reads its selectedIndex to index the selected entry's
     * effects.
     */
    public OptionMenu targetMenu;

    private Summon npc;

    /**
     * Y of the NPC portrait and name: 110 normally, 180 when updateButtonState moves the panel
     * down.
     */
    private int panelTop = 0x6E;

    /**
     * Together with touchTop, touchRight and touchBottom, forms the rectangle outside which a
     * touch closes the screen.
     */
    private int touchLeft;

    private int touchTop;

    private int touchRight;

    private int touchBottom;

    /**
     * With acceptButtonTop, the corner of an 0x55 by 0x1E hit area; getButtonAction resets both to
     * 0.
     */
    private int acceptButtonLeft;

    private int acceptButtonTop;

    /**
     * With menuButtonTop, the corner of the second 0x55 by 0x1E hit area, which runs
     * onActionPressed.
     */
    private int menuButtonLeft;

    private int menuButtonTop;

    /**
     * Labels read through the static getters at the end of the class; getButtonAction and the -123
     * and -1090 paths set them.
     */
    private String backLabel = "";

    private String actionLabel = "";

    /**
     * Installed as Sprite.renderer only while buttonBar paints.
     */
    private EquipImageLoader overlay = new OverlayPainter(this);

    /**
     * Only clears dirty; the NPC-dependent setup happens in onEnter.
     */
    public NpcQuestScreen(boolean flag) {
        this.dirty = false;
    }

    /**
     * Removes the same ten ids that onEnter adds and empties both lists, so the static pending
     * entries do not carry over to the next NPC.
     */
    public final void onExit() {
        EventBus.removeListener((short)-1092, this);
        EventBus.removeListener((short)-1093, this);
        EventBus.removeListener((short)-1090, this);
        EventBus.removeListener((short)-1091, this);
        EventBus.removeListener((short) 82, this);
        EventBus.removeListener((short) 84, this);
        EventBus.removeListener((short) 87, this);
        EventBus.removeListener((short) 751, this);
        EventBus.removeListener((short) 363, this);
        EventBus.removeListener((short) 1190, this);
        this.menuItems.removeAllElements();
        pendingMenuItems.removeAllElements();
    }

    /**
     * Draws the button bar, the info panel and the NPC portrait and name, then content chosen by
     * state and clipped to the panel rectangle.
     */
    public final void paintScreen(Graphics g) {
        buttonBar.centerY = MainGameCanvas.viewHeight >> 1;
        // The overlay is the renderer only for this call; setting it back to null keeps it from
        // applying to later sprite drawing.
        Sprite.renderer = overlay;
        buttonBar.paint(g);
        Sprite.renderer = null;

        // Offsets are reset each frame so the additions below do not grow across frames.
        scrollOffset = 0;
        panelY = 0x3C;
        setColor(g, 0xF5E2A8);
        infoPanel.paint(g);

        setClip(g, 0, 0, getWidth2(), getHeight2());
        Summon slot;
        if ((slot = npc) != null) {
            slot.messageSink.paint(g, 0x87, panelTop, false, false);
            drawText(g, slot.name, 0x87, panelTop + 0xA, 0xFC9B02, 0, ANCHOR_CENTER);
        }
        // Moves the running offset past the NPC header drawn above.
        scrollOffset += 0x28;
        setClip(g, 0, panelY, panelWidth, panelHeight);

        switch (state) {
            case 15:
            case 17:
                setColor(g, 0xFC9B02);
                listView.paint(g);
                break;

            case 10:
            case 5:
                setColor(g, 0xFC9B02);
                g.drawString("请稍等...", getWidth2() / 2, 0xA0, ANCHOR_CENTER);
                break;

            case 20:
            case 25:
                g.setColor(0);
                g.drawString("正在请求信息", panelX + 0xC, panelY + 30, ANCHOR_LEFT);
                break;


            case 30: {
                panelX = 0xA;
                GoodsInfo current;
                if ((current = selectedEntry) != null) {
                    setClip(g, 0, 0, getWidth2(), getHeight2());
                    setColor(g, 0xFFF000);
                    GoodsInfo entry = current;
                    Graphics gfx = g;
                    panelX = 0x6A;
                    // 只有当奖励数据不为空时才绘制详情面板
                    if (entry.requiredItems != null) {
                        panelY += 9;
                        int titleY;
                        int valueY;
                        int labelY;
                        // Stacks the rows from one base: titleY = panelY + 0x2D + scrollOffset,
                        // valueY = titleY + 2 + line height, labelY = valueY + line height, slotY
                        // = labelY + line height + 4. For example, panelY 69, scrollOffset 40 and
                        // line height 20 give 154, 176, 196 and 220.
                        int slotY = (labelY = (valueY = (titleY = panelY + 0x2D + scrollOffset) + 2 + getLineHeight()) + getLineHeight()) + getLineHeight() + 4;
                        // 绘制标题
                        gfx.drawString("获得奖励:", panelX + 0xC, titleY, ANCHOR_LEFT);
                        // The optional-rewards heading sits 0xD0 to the right, above slots 4 to 7,
                        // and the fixed-rewards heading sits above slots 0 to 3.
                        gfx.drawString("可选奖励", panelX + 0xD0, labelY, ANCHOR_LEFT);
                        gfx.drawString("固定奖励", panelX + 0xC, labelY, ANCHOR_LEFT);
                        scrollOffset += getLineHeight();
                        int slotX = panelX + 14;
                        // Level and cooldown are drawn only when nonzero, each as an icon followed
                        // by its number 3 pixels higher.
                        if (entry.level != 0) {
                            IconRenderer.drawIcon(GameResources.SLOT_REWARD, gfx, panelX + itemSpacing + 0x5F, valueY, -1, ANCHOR_LEFT, 4, true);
                            drawString(gfx, String.valueOf(entry.level), panelX + itemSpacing + 0x87, valueY - 3, ANCHOR_LEFT);
                        }

                        if (entry.cooldown != 0) {
                            IconRenderer.drawIcon(GameResources.SLOT_REWARD, gfx, panelX + itemSpacing, valueY, -1, ANCHOR_LEFT, 0, true);
                            drawString(gfx, String.valueOf(entry.cooldown), panelX + itemSpacing + 0x14, valueY - 3, ANCHOR_LEFT);
                        }

                        // 绘制物品槽 (共 8 格)
                        for (int i = 0; i < 8; i++) {
                            IconRenderer.drawIcon(GameResources.SLOT_REWARD, gfx, slotX - 1, slotY, -1, ANCHOR_LEFT, 35, true);
                            boolean optional = i >= 4;
                            SlotState slotState;
                            if ((slotState = TaskManager.getObjective(entry, i)) == null) {
                                // 空格子
                                drawSelectionFrame(gfx, i, slotX - 2, slotY - 1);
                                slotX += IconRenderer.cellWidth + 2;
                                if (i == 3) slotX += 0x1B;
                            } else {
                                if (optional && i < 4) {
                                    drawSelectionFrame(gfx, i, slotX - 2, slotY - 1);
                                    slotX += IconRenderer.cellWidth + 2;
                                    if (i == 3) slotX += 0x1B;
                                } else {
                                    if (slotState != null) {
                                        // 有物品
                                        byte iconType;
                                        // flagB equal to 1 selects the plain item icon; otherwise
                                        // flagA chooses the icon type.
                                        if (slotState.flagB == 1) {
                                            iconType = GameResources.SLOT_ITEM;
                                        } else {
                                            iconType = Item.iconTypeOf(slotState.flagA);
                                        }

                                        byte quality = Item.getImage(slotState.kind);
                                        byte badge = (byte) slotState.timer;
                                        // The timer value shows as a badge only when flagA is 0.
                                        if (slotState.flagA != 0) badge = 0;
                                        // 绘制物品框
                                        IconRenderer.drawIcon(GameResources.SLOT_STATE, gfx, slotX, slotY + 1, -1, ANCHOR_LEFT, quality, true);
                                        // 绘制物品图标
                                        IconRenderer.drawIconWithBadge(iconType, gfx, slotX, slotY, -1, ANCHOR_LEFT, slotState.flagC, true, badge);
                                    }
                                    // The frame is drawn after the item so it sits on top of the
                                    // icon.
                                    drawSelectionFrame(gfx, i, slotX - 2, slotY - 1);
                                    // After slot 3 a filled slot advances by cellWidth + 0x1E
                                    // instead of cellWidth + 2, which opens the gap before the
                                    // optional group.
                                    if (i == 3) slotX += IconRenderer.cellWidth + 0x1E;
                                    else slotX += IconRenderer.cellWidth + 2;
                                }
                            }
                        }
                    }

                    // The target menu is drawn last, over the reward slots.
                    if (targetMenu != null && targetMenu.visible) {
                        targetMenu.paint(gfx);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws and advances the head animation only at the selected slot, so it advances once per
     * frame in which that slot is painted.
     */
    private void drawSelectionFrame(Graphics g, int idx, int x, int y) {
        if (idx == selectedIndex) {
            Animation anim = GameResources.getAnimation(GameResources.ANIM_HEAD);
            anim.draw(g, x + 1, y + 1, ANCHOR_LEFT, false);
            anim.advance();
        }
    }

    /**
     * Builds one MenuItem per menuItems entry, with label "/Q<id>q/" plus the entry name, where
     * the id depends on quality. Unknown qualities, -107 included, get only the name.
     */
    private MenuItem[] buildListItems() {
        if (menuItems == null) {
            return null;
        } else {
            MenuItem[] items = new MenuItem[menuItems.size()];
            Enumeration elements = menuItems.elements();

            int index;
            for(index = 0; elements.hasMoreElements(); ++index) {
                MenuItem item = items[index] = new MenuItem();
                GoodsInfo entry = (GoodsInfo)elements.nextElement();
                String label;
                labelBuilt:
                {
                    int iconId;
                    switch(entry.quality) {
                        // Cases fall through. A -126 entry whose price does not match the selected
                        // target goes on to the -125 and -123 stackCount checks; if those fail too
                        // it ends at 45, the same tag as -105.
                        case -126:
                            if (entry.price == GameState.selectedTarget.objectId) {
                                iconId = 58;
                                // A matching -126 entry gets 58, or 59 when its tier is 2 or 3.
                                if (entry.tier != 3 && entry.tier != 2) {
                                    break;
                                }
                                iconId = 59;
                                break;
                            }
                        case -125:
                            if (entry.stackCount == GameState.selectedTarget.objectId) {
                                iconId = 61;
                                break;
                            }
                        case -123:
                            if (entry.stackCount == GameState.selectedTarget.objectId) {
                                iconId = 60;
                                break;
                            }
                        case -105:
                            iconId = 45;
                            break;
                        case -110:
                            iconId = 43;
                            break;
                        case -103:
                            iconId = 47;
                            break;
                        default:
                            label = "";
                            break labelBuilt;
                    }

                    label = (new StringBuffer()).append("/Q").append(iconId).append("q/").toString();
                }
                item.label = label;
                StringBuffer buffer = new StringBuffer();
                MenuItem current = items[index];
                // Appends the name after the icon tag set just above.
                current.label = buffer.append(current.label).append(entry.name).toString();
            }

            return items;

        }
    }

    /**
     * Hides at once unless the selected target is a Summon. Otherwise it builds the fixed service
     * entries, lays out the panels, pauses the game, registers listeners, creates the list, and
     * requests the service tree and uncached quest data.
     */
    public final void onEnter() {
        // 获取 NPC 实例
        if (!(GameState.selectedTarget instanceof Summon)) {
            this.hide();
            return;
        }
        this.npc = (Summon) GameState.selectedTarget;

        // 商店
        if (npc.optionValues != null) {
            GoodsInfo item = new GoodsInfo();
            item.name = "商店";
            item.quality = -105;
            pendingMenuItems.addElement(item);
        }

        // 驿站
        if (npc.interactive) {
            GoodsInfo item = new GoodsInfo();
            item.name = "驿站";
            item.quality = -103;
            pendingMenuItems.addElement(item);
        }

        // 拍卖师
        if (npc.hidden) {
            GoodsInfo item = new GoodsInfo();
            item.name = "拍卖师";
            item.quality = -107;
            pendingMenuItems.addElement(item);
        }

        // NPC 信息面板
        infoPanel = new InfoPanel();
        infoPanel.setText(this.npc.title);

        // Places the info panel relative to the view width: for a width of 640, x = 320 - 135 =
        // 185 and width = 640 - 185 - 100 = 355.
        infoPanel.x = (short) ((MainGameCanvas.viewWidth >> 1) - 0x87);
        infoPanel.y = 0x32;
        infoPanel.width = (short) (MainGameCanvas.viewWidth - infoPanel.x - 0x64);
        infoPanel.height = 0x50;

        panelTop = 110;
        panelX = 20;
        panelY = 20;
        panelWidth = 0xF0;
        panelHeight = 0x140;

        itemSpacing = 12;
        scrollOffset = 0;

        // Paired with resume in exitScreen and in handleTouch's outside-touch path.
        GameState.instance.pause();

        EventBus.addListener((short)-1092, this);
        EventBus.addListener((short)-1093, this);
        EventBus.addListener((short)-1090, this);
        EventBus.addListener((short)-1091, this);
        EventBus.addListener((short) 751, this);
        EventBus.addListener((short) 82, this);
        EventBus.addListener((short) 84, this);
        EventBus.addListener((short) 87, this);
        EventBus.addListener((short) 363, this);
        EventBus.addListener((short) 1190, this);

        listView = new PagedList(GraphicUtil.marginX + 90, 160, GraphicUtil.contentWidth - 0xD2, 140, 100, 20, buildListItems(), this);

        // 请求 NPC 任务列表 (协议号 750)
        try {
            Summon npc;
            if ((npc = this.npc).optionIds != null && npc.optionIds.length != 0) {
                // When the first option id is 1256, a one-node tree and a matching -110 entry with
                // id 0 are built locally, so no 750 request is sent.
                if (npc.optionIds[0] == 1256) {
                    TreeNode item = new TreeNode();
                    item.name = "治疗伤势";
                    item.id = 1256;
                    item.signature = "";
                    item.flagged = true;
                    item.leaf = true;

                    this.npcQuests = new TreeNode[1];
                    this.npcQuests[0] = item;

                    GoodsInfo service = new GoodsInfo();
                    service.name = "治疗伤势";
                    service.quality = -110;
                    service.id = 0;
                    this.menuItems.addElement(service);
                } else {
                    // Packet 750 carries a byte count followed by each option id as an int;
                    // onMessage handles the 751 reply as the service tree.
                    PacketWriter pkt = PacketWriter.obtain((short) 750);
                    pkt.writeByte(npc.optionIds.length);
                    for (int i = 0; i < npc.optionIds.length; i++) {
                        pkt.writeInt(npc.optionIds[i]);
                    }
                    this.show(pkt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 按钮栏
        this.buttonBar = new DialogWindow(DialogWindow.FRAME_25, "");

        // 请求尚未缓存的任务数据 (协议号 81)
        Vector ids = new Vector();
        addQuestIds(ids, this.npc.acceptTaskIds);
        addQuestIds(ids, this.npc.submitTaskIds);
        int count;
        if ((count = ids.size()) > 0) {
            PacketWriter pkt;
            (pkt = PacketWriter.obtain((short)81)).writeByte(count);

            for(int i = 0; i < count; ++i) {
                pkt.writeInt((Integer)ids.elementAt(i));
            }

            NetworkClient.queuePacket(pkt);
            setState(10);
        } else {
            setState(15);
            refreshMenu();
        }
        // The pager is enabled only after the first state change.
        listView.pagerVisible = true;
    }

    /**
     * Ignores 35. Entering 15 resets the info text and frame and rebuilds the menu, then opens
     * straight into detail state 30 if some -123 entry has a stackCount equal to this NPC's
     * objectId. Every other state is stored as given.
     */
    private void setState(int newState) {
        if (newState == 35) {
            return;
        }

        if (newState == 15) {
            this.infoPanel.setText(this.npc.title);
            this.buttonBar.setFrame(DialogWindow.FRAME_27);
            this.state = newState;
            this.refreshMenu();
            if (this.state == 15) {
                Vector entries = this.menuItems;
                GoodsInfo found = null;
                if (entries != null) {
                    for(int i = 0; i < entries.size(); ++i) {
                        GoodsInfo entry;
                        if ((entry = (GoodsInfo)entries.elementAt(i)) != null && entry.quality == -123 && entry.stackCount == this.npc.objectId) {
                            found = entry;
                            break;
                        }
                    }
                }

                if (found != null) {
                    this.selectedEntry = found;
                    // The recursive call takes the plain branch and only stores 30; the lines
                    // after it set the completion labels and panel layout.
                    setState(30);
                    this.buttonBar.setFrame(DialogWindow.FRAME_26);
                    this.actionLabel = "完成";
                    this.backLabel = "返回";
                    this.infoPanel.y = 60;
                    this.panelTop = 110;
                    applyActionLabel();
                    updateOptionCount();
                }
            }

        } else {
            this.state = newState;
        }
    }

    /**
     * Acts only in the list state with no visible target menu. The panel moves down with frame 27
     * only when markerId is -1 and the list is empty; otherwise frame 25 is used at the normal
     * height.
     */
    private void updateButtonState() {
        if (this.state == 15 && (this.targetMenu == null || !this.targetMenu.visible)) {
            boolean noPriority = this.npc.markerId == -1;
            boolean empty;
            if ((empty = noPriority) && this.menuItems.size() == 0) {
                empty = true;
            } else {
                empty = false;
            }

            if (empty) {
                this.buttonBar.setFrame(DialogWindow.FRAME_27);
                this.infoPanel.y = 120;
                this.panelTop = 180;

                return;
            }

            this.buttonBar.setFrame(DialogWindow.FRAME_25);
            this.infoPanel.y = 60;
            this.panelTop = 110;

        }
    }

    /**
     * Clears both recorded button rectangles, then picks the frame by quality: -126, -125 and -123
     * set their own action label with "返回" and use FRAME_26. Any other entry, or null, uses
     * FRAME_25 and leaves the labels as they were.
     */
    private byte getButtonAction(GoodsInfo entry) {
        this.menuButtonLeft = 0;
        this.menuButtonTop = 0;
        this.acceptButtonLeft = 0;
        this.acceptButtonTop = 0;
        if (entry != null) {
            if (entry.quality == -126) {
                this.actionLabel = "接受";
                this.backLabel = "返回";
                return DialogWindow.FRAME_26;
            }

            if (entry.quality == -125) {
                this.actionLabel = "菜单";
                this.backLabel = "返回";
                return DialogWindow.FRAME_26;
            }

            if (entry.quality == -123) {
                this.actionLabel = "完成";
                this.backLabel = "返回";
                return DialogWindow.FRAME_26;
            }
        }

        return DialogWindow.FRAME_25;
    }

    /**
     * Order matters: active tasks first, then the service tree entries, then the pending service
     * entries, and list indices follow this order.
     */
    private void refreshMenu() {
        this.menuItems.removeAllElements();
        TaskManager.collectActiveTasks(this.menuItems);

        this.loadQuestMenu();
        int count = pendingMenuItems.size();

        for(int i = 0; i < count; ++i) {
            this.menuItems.addElement(pendingMenuItems.elementAt(i));
        }

        // listView is static and may not exist yet on the first call.
        if (listView != null) {
            listView.setItems(this.buildListItems());
        }

        this.updateButtonState();
    }

    /**
     * Hides and resumes the game paused in onEnter.
     */
    private void exitScreen() {
        this.hide();
        GameState.instance.resume();
    }

    /**
     * Handles input per state and clears all key state after every update. With an empty menu, key
     * 9 or 4 closes the screen in any state.
     */
    public final void onUpdate() {
        if (this.menuItems.size() == 0 && (this.checkInput(9, true) || this.checkInput(4, true))) {
            this.exitScreen();
        }

        switch (this.state) {
            case 5:
                // First frame after entering: the waiting state advances from 5 to 10.
                this.setState(10);
                break;
            case 10:
                if (this.checkInput(10, true)) {
                    this.exitScreen();
                }
                // In state 10, key 10 exits, and a non-null menuItems moves the screen to the list
                // state.
                if (this.menuItems != null){
                    this.setState(15);
                }
                break;
            case 15:
            case 17:
                this.infoPanel.update();
                listView.handleInput();
                if (this.menuItems != null && this.menuItems.size() > 0) {
                    if (this.checkInput(9, true) || this.checkInput(4, true)) {
                        acceptQuest();
                    }
                }
                if (!this.checkInput(9, true)) {
                    this.checkInput(4, true);
                }
                if (this.checkInput(10, true)) {
                    exitScreen();
                }
                break;
            // In detail state 30, key 9 runs the action, key 10 goes back to the list and key 4
            // shows item info; with options present, keys 2 and 3 step the slot.
            case 30: {
                if(targetMenu != null && targetMenu.visible) {
                    targetMenu.update();
                }

                if (this.checkInput(9, true)) {
                    this.onActionPressed();
                } else if (this.checkInput(10, true)) {
                    this.enterMainMode();
                } else if (this.checkInput(4, true)) {
                    this.showItemInfo();
                }

                if (this.optionCount != 0) {
                    if (this.checkInput(2, true)) {
                        this.selectedIndex = this.nextOption(this.getOptions(), this.selectedIndex, -1);
                    } else if (this.checkInput(3, true)) {
                        this.selectedIndex = this.nextOption(this.getOptions(), this.selectedIndex, 1);
                    }

                }

                this.infoPanel.update();
                break;
            }
            // State 50 is set by onKey 24000 and by packet 1190; it closes the screen on the next
            // update.
            case 50:
                this.exitScreen();
        }

        KeyState.clearAll();
    }

    /**
     * Adds each id from source that is neither already in ids nor cached in TaskManager. Integer
     * equality is by value, so for source {5, 5, 7} with 7 cached only 5 is added. Each added id
     * is logged.
     */
    private static void addQuestIds(Vector ids, int[] source) {
        if (source != null && source.length > 0) {
            for(int i = 0; i < source.length; ++i) {
                Integer id = new Integer(source[i]);
                if (ids.indexOf(id) < 0 && !TaskManager.tasksById.containsKey(id)) {
                    ids.addElement(id);
                    StringBuffer buffer = new StringBuffer();
                    String prefix = "UINpcQuest.requestQuest() s id:";
                    System.out.println(buffer.append(prefix).append(source[i]).toString());
                }
            }
        }
    }

    /**
     * Returns silently when effects is null and shows a popup when it is empty. Otherwise it
     * builds value and text arrays in effects order, because onKey 24000 indexes effects by the
     * menu's selectedIndex.
     */
    private void showTargetMenu(GoodsInfo entry) {
        TextEntry[] targets;
        if ((targets = entry.effects) == null) {
            return;
        }
        int count;
        if ((count = targets.length) <= 0) {
            UiManager.createPopup("没有可寻路的目标", 3000);
            return;
        }

        int[] values = new int[count];
        String[] texts = new String[count];

        for(int i = 0; i < count; ++i) {
            values[i] = targets[i].value;
            texts[i] = targets[i].text;
        }

        targetMenu = new OptionMenu(values, texts, this);
        targetMenu.visible = true;
    }

    /**
     * Picks the hint field by quality when the entry's id matches the selected target: effectText
     * for -125, iconPath for -126, description for -123. A mismatch still sets the panel, with the
     * previous hintText.
     */
    private void applyActionLabel() {
        GoodsInfo entry;
        if ((entry = this.selectedEntry) == null) {
            return;
        }

        boolean changed = true;
        switch (entry.quality) {
            case -125:
                if (entry.stackCount == GameState.selectedTarget.objectId) {
                    this.hintText = entry.effectText;
                    break;
                }
                break;
            case -126:
                if (entry.price == GameState.selectedTarget.objectId) {
                    this.hintText = entry.iconPath;
                    break;
                }
                break;
            case -123:
                if (entry.stackCount == GameState.selectedTarget.objectId) {
                    this.hintText = entry.description;
                    break;
                }
                break;
            default:
                changed = false;
        }
        if(changed) {
            infoPanel.setText(hintText);
        }
    }

    /**
     * Leaves optionCount unchanged when no entry is selected; when requiredItems is null,
     * getOptions has already set it to 0.
     */
    private void updateOptionCount() {
        SlotState[] options;
        if ((options = this.getOptions()) == null) {
            return;
        }

        this.optionCount = options.length;
    }

    /**
     * Returns the selected entry's requiredItems, or null; as a side effect it zeroes optionCount
     * when requiredItems is null.
     */
    private SlotState[] getOptions() {
        GoodsInfo entry;
        if ((entry = this.selectedEntry) == null) {
            return null;
        } else {
            SlotState[] options;
            if ((options = entry.requiredItems) == null) {
                this.optionCount = 0;
                return null;
            } else {
                return options;
            }
        }
    }

    /**
     * Wraps current + step into 0 to 7 whatever the options length: 0 - 1 gives 7 and 7 + 1 gives
     * 0. When options is null it falls back to the list selection's requiredItems and returns -1
     * if those are null too.
     */
    private int nextOption(SlotState[] options, int current, int step) {
        if (options == null) {
            GoodsInfo entry = (GoodsInfo)this.menuItems.elementAt(listView.getSelectedIndex());
            if ((options = entry.requiredItems) == null) {
                return -1;
            }
        }

        int next;
        if ((next = current + step) < 0) {
            next = 7;
        }

        if (next > 7) {
            next = 0;
        }

        return next;
    }

    /**
     * Each case first releases the processing background. -1093 and -1091 show a failure popup
     * without changing state, and -1092 returns to the list. -1090 goes back to the list for a
     * locked entry, or opens the target menu with the "菜单" label, and then rebuilds the menu.
     */
    public final void onEvent(int eventId, Object data) {
        switch(eventId) {
            case -1093:
                this.releaseBackground();
                UiManager.openSimplePopup("提交任务失败");
                break;
            case -1092:
                this.releaseBackground();
                this.setState(15);
                this.updateButtonState();
                return;
            case -1091:
                this.releaseBackground();
                UiManager.openSimplePopup("接取任务失败");
                return;
            case -1090: {
                this.releaseBackground();
                if (this.selectedEntry.locked) {
                    setState(15);
                } else {
                    requestTargets();
                    this.buttonBar.setFrame(DialogWindow.FRAME_26);
                    this.actionLabel = "菜单";
                    this.backLabel = "返回";
                }

                refreshMenu();
            }
        }

    }

    /**
     * 24000 confirms a target from targetMenu, 11000 runs acceptQuest, 24001 returns to the detail
     * state, and 407, the "自动寻路" action from onActionPressed's menu, opens the target menu. Other
     * keys, 405 included, are ignored.
     */
    public final void onKey(int key) {
        switch (key) {
            case 24000:
                if (this.targetMenu != null) {
                    if (this.selectedEntry == null) {
                        UiManager.openSimplePopup("未找到寻路信息");
                        break;
                    }

                    // Sets the path target from the chosen effect, clears the selected target and
                    // closes the screen through state 50.
                    int targetId = this.selectedEntry.effects[this.targetMenu.selectedIndex].value;

                    PathNavigator.setTarget(targetId);

                    GameState.selectedTarget = null;

                    setState(50);

                }
                return;
            case 11000:
                this.acceptQuest();
                return;
            case 24_001:
                this.state = 30;
                return;
            case 407:
                this.requestTargets();
                return;
            default:
        }
    }

    /**
     * Acts on the list's selected entry, ignoring out-of-range indices. Service entries (-110)
     * close the screen and either open the talk screen on the node's subtree or run the node's own
     * action; shop, auction and post entries open their screens; every other entry opens in the
     * detail state.
     */
    private void acceptQuest() {
        int index;
        if((index = listView.getSelectedIndex()) < 0 || index >= menuItems.size()) {
            return;
        }
        GoodsInfo entry = (GoodsInfo)menuItems.elementAt(index);
        buttonBar.setFrame(getButtonAction(entry));
        selectedEntry = null;
        if(entry.quality == -110) {
            exitScreen();
            TreeNode node;
            // entry.id indexes npcQuests because loadQuestMenu and onEnter assign ids as tree
            // indices.
            if ((node = npcQuests[entry.id]).children != null && node.children.length != 0) {
                NpcTalkScreen.rootItems = this.npcQuests;
                NpcTalkScreen.currentItem = node;
                NpcTalkScreen talkScreen = new NpcTalkScreen();
                UiManager.addWindow(talkScreen);
            } else {
                switch (node.id) {
                    case 790:
                        UiManager.openUI("UIRepair");
                        break;
                    case 1256:
                        PacketWriter pkt;
                        (pkt = PacketWriter.obtain((short)760)).writeInt(1256);
                        pkt.writeInt(1);
                        pkt.writeInt(this.npc.objectId);
                        show(pkt);
                        break;
                }
            }
        } else if (entry.quality == -105) {
            // The shop reads the NPC's option values from a static field, so it is set before the
            // UI opens.
            ItemShop.pendingIds = this.npc.optionValues;
            UiManager.openUI("UIStore");
            this.hide();
        } else if (entry.quality == -107) {
            UiManager.openUI("UIAuction");
            this.hide();
        } else if (entry.quality == -103) {
            hide();
            if(GameState.selectedTarget == null) {
                return;
            }
            TeleportScreen.selectedId = GameState.selectedTarget.objectId;
            TeleportScreen teleportScreen = new TeleportScreen();
            UiManager.addWindow(teleportScreen);
        } else {
            this.selectedEntry = entry;
            this.setState(30);
            this.applyActionLabel();
            this.updateOptionCount();
        }

        this.buttonBar.setFrame(this.getButtonAction(entry));
    }

    /**
     * Opens the target menu only for an entry that exists and is not locked.
     */
    private void requestTargets() {
        if (this.selectedEntry == null) {
            return;
        }

        if (!this.selectedEntry.locked) {
            this.showTargetMenu(this.selectedEntry);
        }
    }

    /**
     * 82 returns to the list, but only from state 15 or 10; 363 rebuilds the menu; 751 reads the
     * service tree and adds its entries; 1190 closes. Types that reach the end of the switch, such
     * as 84 and 87, or 751 while in state 15, rebuild the list and the buttons.
     */
    public final void onMessage(Packet packet) {
        switch(packet.type) {
            case 82:
                if (this.state != 15 && this.state != 10) {
                    return;
                }

                this.setState(15);
                return;
            case 363:
                this.refreshMenu();
                return;
            case 751:
                this.npcQuests = TreeNode.readArray(packet);
                this.loadQuestMenu();
                if (this.state == 15) {
                    break;
                }

                return;
            case 1190:
                this.state = 50;
                return;
        }

        listView.setItems(this.buildListItems());
        this.updateButtonState();
    }

    /**
     * Appends one -110 entry per tree node, with id set to the node's index so acceptQuest can
     * look the node up again, then refreshes the list and buttons.
     */
    private void loadQuestMenu() {
        TreeNode[] quests;
        if ((quests = this.npcQuests) == null) {
            return;
        }

        if (this.menuItems == null) {
            this.menuItems = new Vector();
        }

        for(int i = 0; i < quests.length; ++i) {
            GoodsInfo entry = new GoodsInfo();
            entry.name = quests[i].name;
            entry.quality = -110;
            entry.id = i;
            this.menuItems.addElement(entry);
        }

        listView.setItems(this.buildListItems());
        this.updateButtonState();
    }

    /**
     * A touch outside the recorded rectangle closes the screen and resumes the game. Inside it,
     * the two button rectangles act only outside the list state; in state 30 the target menu and
     * reward slots are tested next, then the info panel, and the list only in state 15.
     */
    public final boolean handleTouch(int px, int py) {
        if (!GraphicUtil.isPointInRect(px, py, this.touchLeft, this.touchTop, this.touchRight - this.touchLeft, this.touchBottom - this.touchTop)) {
            this.hide();
            GameState.instance.resume();
            return true;
        } else {
            // This rectangle works as back: it hides a visible target menu, and otherwise returns
            // to the list.
            if (GraphicUtil.isPointInRect(px, py, this.acceptButtonLeft, this.acceptButtonTop, 0x55, 0x1E)) {
                if (this.state != 15) {
                    if (this.targetMenu != null && this.targetMenu.visible) {
                        this.targetMenu.visible = false;
                        return true;
                    } else {
                        this.enterMainMode();
                        return true;
                    }
                }
            } else if (GraphicUtil.isPointInRect(px, py, this.menuButtonLeft, this.menuButtonTop, 0x55, 0x1E) && this.state != 15) {
                this.onActionPressed();
                return true;
            }

            // The target menu gets the touch first, and while it is visible any other touch just
            // hides it.
            if (this.state == 30) {
                if (this.targetMenu != null && this.targetMenu.handleTouch(px, py)) {
                    return true;
                }

                if (this.targetMenu != null && this.targetMenu.visible) {
                    this.targetMenu.visible = false;
                    return true;
                }

                // Slot i spans from 0x76 + i * (cellWidth + 2), plus 30 for i of 4 or more, at y
                // 0xED. Tapping the selected slot shows its info and tapping another slot selects
                // it.
                int slotX = 0x76;

                for(int i = 0; i < 8; ++i) {
                    if (i == 4) {
                        slotX += 30;
                    }

                    if (GraphicUtil.isPointInRect(px, py, slotX, 0xED, IconRenderer.cellWidth, IconRenderer.cellHeight)) {
                        if (i == this.selectedIndex) {
                            this.showItemInfo();
                        } else {
                            this.selectedIndex = i;
                        }
                    }

                    slotX += IconRenderer.cellWidth + 2;
                }
            }

            if (this.infoPanel.handleTouch(px, py)) {
                return true;
            } else if (this.state == 15 && listView.handlePointerPressed(px, py)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns to the list, resets the info text and offset and rebuilds the menu.
     */
    private void enterMainMode() {
        this.state = 15;
        this.infoPanel.setText(this.npc.title);
        this.scrollOffset = 0;
        this.refreshMenu();
    }

    /**
     * Does nothing without a selected entry. -125 entries open the target menu, or, when the
     * selected slot index is between 1 and length - 1 and that slot's id is positive, a menu with
     * actions 407 and 405. -123 entries complete the quest, and any other quality, -126 included,
     * calls sendTaskAbandonRequest with the entry id under the accepting message.
     */
    private void onActionPressed() {
        GoodsInfo entry;
        if ((entry = this.selectedEntry) == null) {
            return;
        }

        if (entry.quality == -125) {
            if (entry.requiredItems == null) {
                showTargetMenu(entry);
                return;
            }

            if (this.selectedIndex <= 0 || this.selectedIndex >= entry.requiredItems.length) {
                showTargetMenu(entry);
                return;
            }

            SlotState slotState;
            if ((slotState = entry.requiredItems[this.selectedIndex]).id > 0) {
                int[] actions = new int[]{407, 405};
                String[] labels = new String[]{"自动寻路", "查看物品"};
                Menu2 menu;
                UiManager.pushWindow(menu = new Menu2(actions, labels, this));
                return;
            } else {
                showTargetMenu(entry);
                return;
            }

        }

        if (entry.quality == -123) {
            // A -123 entry belonging to another NPC opens pathfinding instead of completing.
            if (entry.stackCount != this.npc.objectId) {
                this.requestTargets();
                return;
            }

            // When material items exist and a fixed slot is selected, the player is asked to
            // choose an optional reward and the selection jumps to slot 4.
            if (entry.materialItems.length > 0 && this.selectedIndex < 4) {
                UiManager.openSimplePopup("请在可选奖励里选择一下吧");
                this.selectedIndex = 4;
                return;
            }

            int rewardIndex = -1;
            int optionIndex;
            if (entry.requiredItems != null) {
                // The reward index is relative to the optional group, so slot 6 sends 2; without
                // requiredItems it stays -1.
                optionIndex = this.selectedIndex - 4;
                rewardIndex = optionIndex;
            }

            TaskManager.sendTaskCompleteRequest(entry, rewardIndex);
            this.setBackground("正在处理，请稍后...");
        } else {
            TaskManager.sendTaskAbandonRequest(entry.id);
            this.setBackground("正在接取，请稍后...");
        }

    }

    /**
     * Requests details for the objective at the selected slot, using its flagA and id; an empty
     * slot does nothing.
     */
    private void showItemInfo() {
        SlotState slotState;
        if ((slotState = TaskManager.getObjective(this.selectedEntry, this.selectedIndex)) != null) {
            GameItemManager.requestRollResult(slotState.flagA, slotState.id, -1);
        }

    }

    /**
     * This and the other static setters below store one coordinate of the touch or button
     * rectangles used by handleTouch and return the value, so a caller can assign and use it in
     * one expression.
     */
    static int setTouchLeft(NpcQuestScreen screen, int value) {
        screen.touchLeft = value;
        return value;
    }

    static int setTouchTop(NpcQuestScreen screen, int value) {
        screen.touchTop = value;
        return value;
    }

    static int setTouchRight(NpcQuestScreen screen, int value) {
        screen.touchRight = value;
        return value;
    }

    static int setTouchBottom(NpcQuestScreen screen, int value) {
        screen.touchBottom = value;
        return value;
    }

    static int setMenuButtonLeft(NpcQuestScreen screen, int value) {
        screen.menuButtonLeft = value;
        return value;
    }

    static int setMenuButtonTop(NpcQuestScreen screen, int value) {
        screen.menuButtonTop = value;
        return value;
    }

    /**
     * The action and back labels are read through these static getters, as the fields are private.
     */
    static String getActionLabel(NpcQuestScreen screen) {
        return screen.actionLabel;
    }

    static int setAcceptButtonLeft(NpcQuestScreen screen, int value) {
        screen.acceptButtonLeft = value;
        return value;
    }

    static int setAcceptButtonTop(NpcQuestScreen screen, int value) {
        screen.acceptButtonTop = value;
        return value;
    }

    static String getBackLabel(NpcQuestScreen screen) {
        return screen.backLabel;
    }

}
