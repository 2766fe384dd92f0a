/*
 * Runs the guild screen: with no guild it shows a name form to create one, and with a guild it
 * shows a panel with a member list, info pages and upgrade requirements. Menu2 pop-ups send the
 * chosen entry ids back into onKey. onKey dispatches them to BangManager, FriendList, TeamManager
 * and the chat and mail windows. The state byte picks what is painted and which input applies, and
 * touches move it between list mode (1) and upgrade mode (2). The seven creation listeners are
 * added in onEnter only when no guild exists, but onExit always removes them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GuildScreen extends UiScreen implements BoolCallback, ResponseHandler, CommandListener {
    private InputForm createForm;  // 创建帮派表单
    private byte state;  // 0=创建表单 1=成员列表 2=升级需求 3=关闭
    private PagedList memberList;  // 帮派成员列表
    private DialogWindow guildPanel;

    private ChatPanel2 applyForm;  // 密语聊天窗

    private MailScreen appointForm;  // 邮件窗

    private int rowY;  // 当前绘制行 Y 坐标
    /**
     * Row index into the upgrade-requirement list and into BangManager.attrIds; touches set it to
     * 0..3.
     */
    private int selectedRow;
    private ConfirmTextBox contributeInput;
    private ConfirmTextBox nameInput;
    /**
     * 0 shows guild info and 1 shows upgrade requirements; each tap on the info area flips it.
     */
    private byte infoPage; //信息页
    /**
     * These four parallel column arrays are handed together to memberList.setColumns in initLists.
     */
    private int[] listX;  // 列表原始 X 坐标
    private int[] listColors;  // 列表颜色
    private int[] listY;  // 列表基准 Y 坐标
    private byte[] listFlags;  // 列表标志

    public GuildScreen()
    {
        selectedRow = 0;
    }

    public final void onExit()
    {
        // Resumes what onEnter paused, then removes every listener id onEnter can register.
        GameState.instance.resume();
        EventBus.removeListener((short) 373, this);
        EventBus.removeListener((short) -610, this);
        EventBus.removeListener((short) -620, this);
        EventBus.removeListener((short) -630, this);
        EventBus.removeListener((short) -640, this);
        EventBus.removeListener((short) -650, this);
        EventBus.removeListener((short) -950, this);
    }

    // 键响应
    public final void onKey(int keyCode)
    {
        // Read once before the switch so every action case uses the same selected member; case
        // 11000/29000 reassigns it.
        GuildMember player = getSelectedMember();
        switch(keyCode)
        {
            // Code 0 only flips the panel button label, the same flip done right after each menu
            // is pushed.
            case 0:
                guildPanel.toggleButtonLabel();
                break;

            // 打开操作菜单
            case 11000:
            case 29000:
                // In upgrade mode the menu offers contribute (1331), view item (1382) and guild
                // upgrade (1337); flags[2] belongs to the upgrade entry.
                if (state == 2) {
                    byte[] flags = {0, 0, 1};
                    // This reuses player for the local member's own entry. A player not found in
                    // the guild list keeps the upgrade entry's flag at 1.
                    if ((player = BangManager.bang.findItemById(GameState.instance.objectId)) != null && player.rankLevel == 4)
                    {
                        flags[2] = 0;
                    }
                    UiManager.pushWindow(new Menu2(new int[]{1331, 1382, 1337},
                            new String[]{"上缴物品", "查看物品", "帮派升级"},
                            flags, this));
                    guildPanel.toggleButtonLabel();
                } else {
                    if (BangManager.bang == null) {
                        break;
                    }
                    // Member menu: the flags start with only the first entry set, and a target
                    // whose tier is 0 also gets the whisper and team-invite entries set.
                    int[] param = {1280, 1290, 1300, 1310, 1350, 1360, 1333};
                    byte[] state2 = {1, 0, 0, 0, 0, 0, 0};
                    if ((player = getSelectedMember()) == null) break;
                    if (player.tier == 0) {
                        state2 = new byte[]{1, 1, 0, 1, 0, 0, 0};
                    }

                    String[] label = {"查看玩家", "密语聊天", "发送邮件", "组队邀请", "加为好友", "屏蔽玩家", "帮派指令"};
                    GuildMember me;
                    if ((me = BangManager.bang.findItemById(GameState.instance.objectId)) == null) {
                        param = new int[]{-1};
                        label = new String[]{"返回"};
                    } else if (player.score == me.score && me.rankLevel == 4) {
                        param = new int[]{1333};
                        label = new String[]{"帮派指令"};
                        state2 = new byte[]{0};
                    }

                    UiManager.pushWindow(new Menu2(param, label, state2, this));
                    this.guildPanel.toggleButtonLabel();
                }
                break;

            // 1280=查看玩家
            case 1280:
                break;

            // 1290=密语聊天
            case 1290:
                if (applyForm == null) {
                    // Built lazily once and reused on later whispers, so refreshFlag is set only
                    // at creation.
                    applyForm = new ChatPanel2();
                    applyForm.refreshFlag = 1;
                }
                if (player != null) {
                    UiManager.addWindow(applyForm);
                    applyForm.openInput(false, player.memberName, player.score);
                } else break;
                break;

            // 1300=发送邮件
            case 1300:
                if (appointForm == null) {
                    // Created once and reused, like the chat panel; autoReturn is set only at
                    // creation.
                    appointForm = new MailScreen();
                    appointForm.autoReturn = 1;
                }
                if (player != null) {
                    UiManager.addWindow(appointForm);
                    appointForm.showComposeForm(player.memberName);
                } else break;
                break;

            // 1310=组队邀请
            case 1310:
                if (player != null) {
                    TeamManager.sendInvite(-1, player.memberName);
                } else break;
                break;

            // 1320=阶级提升
            case 1320:
                if (player != null) {
                    // The second argument picks the direction: 0 for this entry, 1 for the
                    // lowering entry below.
                    BangManager.sendSetMemberRank(player.score, (byte) 0);
                } else break;
                break;

            // 1330=阶级降低
            case 1330:
                if (player != null) {
                    BangManager.sendSetMemberRank(player.score, (byte) 1);
                } else break;
                break;

            // 1331=邀请入帮 / 上缴物品 — 打开输入框
            case 1331:
                // The same id opens either the contribute or the invite dialog, chosen by state
                // inside openInputDialog.
                openInputDialog();
                break;

            // 1333 = 「帮派指令」 — 弹出 Menu2 帮派管理子菜单（7 项）
            case 1333:
            {
                int[] menuIds = {1331, 1340, 1320, 1330, 1380, 1337, 1370};
                String[] labels = {"邀请入帮", "移出帮派", "阶级提升", "阶级降低", "变更帮主", "帮派升级", "退出帮派"};
                // Flag table for the seven guild commands, indexed as menuIds; the rules below
                // overwrite it by the ranks of me and target.
                byte[] enabled = {0,0,0,0,0,0,0};

                GuildMember me = BangManager.bang.findItemById(GameState.instance.objectId);
                GuildMember target = getSelectedMember();
                if (me != null && target != null) {
                    // Targeting yourself: rank above 2 flags kick, raise, lower and change leader;
                    // rank 2 also flags upgrade; rank 1 or lower also flags invite.
                    if (target.score == me.score) {
                        if (me.rankLevel > 2) {
                            enabled = new byte[]{0, 1, 1, 1, 1, 0, 0};
                        } else if (me.rankLevel > 1) {
                            enabled = new byte[]{0, 1, 1, 1, 1, 1, 0};
                        } else {
                            enabled = new byte[]{1, 1, 1, 1, 1, 1, 0};
                        }
                    } else if (me.rankLevel > 1) {
                        // Another target with me above rank 1: a gap of two or more ranks leaves
                        // only change-leader flagged. Example: me 3, target 1 gives
                        // {0,0,0,0,1,0,0}, and no later rule changes it.
                        if (me.rankLevel > target.rankLevel + 1) {
                            enabled = new byte[]{0, 0, 0, 0, 1, 0, 0};
                        } else if (me.rankLevel > target.rankLevel) {
                            enabled = new byte[]{0, 0, 1, 0, 1, 0, 0};
                        } else {
                            enabled = new byte[]{0, 1, 1, 1, 1, 0, 0};
                        }

                        // Rank 4 clears the change-leader flag, while rank 2 sets the upgrade
                        // flag.
                        if (me.rankLevel == 4) {
                            enabled[4] = 0;
                        } else if (me.rankLevel == 2) {
                            enabled[5] = 1;
                        }

                        if (target.rankLevel == 0) {
                            enabled[3] = 1;
                        }
                    } else {
                        // Rank 1 or lower acting on another member flags every entry except
                        // leaving.
                        enabled = new byte[]{1, 1, 1, 1, 1, 1, 0};
                    }
                } else {
                    // Without both members the submenu collapses to a single return entry with id
                    // -1.
                    menuIds = new int[]{-1};
                    enabled = new byte[]{0};
                    labels = new String[]{"返回"};
                }
                // These adjustments apply only when both me and target were found, so enabled
                // has all seven entries.
                if (me != null && target != null && me.rankLevel == 4) {
                    enabled[6] = 1;
                }
                // A rankLevel 4 target flags kick, raise, lower and change leader, whatever the
                // earlier rules set.
                if (me != null && target != null && target.rankLevel == 4) {
                    enabled[1] = 1;
                    enabled[2] = 1;
                    enabled[3] = 1;
                    enabled[4] = 1;
                }
                UiManager.pushWindow(new Menu2(menuIds, labels, enabled, this));
                guildPanel.toggleButtonLabel();
                break;
            }
            // 1335=进入帮派升级模式
            case 1335:
                // Switches to upgrade mode without changing infoPage or the list's enabled state.
                state = 2;
                break;

            // 1337=帮派升级
            case 1337:
                BangManager.upgradeBang();
                break;

            // 1340=移出帮派
            case 1340:
                if (player != null) {
                    // Looks the selected member up again rather than using player; the result is
                    // the same entry.
                    BangManager.kickMember(this.getSelectedMember().score);
                } else break;
                break;

            // 1350=加为好友
            case 1350:
                if (player != null) {
                    // The char argument is the only difference from the blocking case below: 'F'
                    // here, 'B' there.
                    FriendList.sendAddByName(player.memberName, 'F');
                } else break;
                break;

            // 1360=屏蔽玩家
            case 1360:
                if (player != null) {
                    FriendList.sendAddByName(player.memberName, 'B');
                } else break;
                break;

            // 1370=退出帮派
            case 1370:
                BangManager.leaveBang();
                break;

            // 1380=变更帮主
            case 1380:
                if (player != null) {
                    // Unlike the other actions, the whole member object is passed, not just its
                    // name or score.
                    BangManager.abdicate(player);
                } else break;
                break;

            // 1382 = 「查看物品」— 查看所选物品
            case 1382:
                // Uses selectedRow as the index into attrIds, so it depends on the row last picked
                // in upgrade mode.
                GameItemManager.requestRollResult((byte)0, BangManager.attrIds[selectedRow], -1);
                break;
            // 18000=刷新成员列表, 无帮派时关闭界面
            case 18000:
                // Losing the guild sets state 3, and onUpdate hides the screen on its next frame.
                if (BangManager.bang == null) {
                    state = 3;
                    break;
                }
                if (memberList != null) {
                    // Rebuilt from BangManager, so getSelectedMember's index mapping stays aligned
                    // with bang.items.
                    memberList.setItems(BangManager.buildMemberList());
                }
                break;

        }
    }

    private GuildMember getSelectedMember()
    {
        // Maps the list's selected index straight into bang.items, so list rows must follow item
        // order. Returns null for no list, no guild, null items, a negative selection or an index
        // past the end.
        if (memberList == null)
        {
            return null;
        } else if (BangManager.bang != null && memberList.getSelectedIndex() >= 0) {
            if (BangManager.bang.items == null) return null;

            if (memberList == null) return null;
            else {
                if (memberList.getSelectedIndex() < BangManager.bang.items.length) {
                    return BangManager.bang.items[memberList.getSelectedIndex()];
                }
                return null;
            }
        } else {
            return null;
        }
    }

    // 绘制帮派界面 — 渲染帮派信息区域与成员/升级列表
    public final void paintScreen(Graphics g)
    {
        // State 0 relies on the native form and state 3 is about to hide, so only states 1 and 2
        // draw.
        if (state == 1 || state == 2) {
            this.guildPanel.paint(g);

            // 绘制成员列表
            if(BangManager.hasBang() && this.memberList != null)
            {
                this.memberList.paint(g);
            }

            //绘制基本信息
            ItemGroup bang;
            if ((bang = BangManager.bang) != null) {
                setClip(g, 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
                // Page indicator: infoPage 0 shows as 1 of 2.
                ScrollText.drawScoreBar(g, 410, 280, (byte)(this.infoPage + 1), 2);
                if (this.infoPage == 0) {
                    // rowY must be reset each frame because every drawLine call advances it.
                    this.rowY = GraphicUtil.marginY + 10;
                    setClip(g, 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
                    this.drawLine(g, new StringBuffer().append("帮派名称：").append(bang.name).append("\b\bLv\b").append(bang.typeCode).toString());
                    this.drawLine(g, new StringBuffer().append("帮派上周排名：").append(bang.index).toString());
                    this.drawLine(g, new StringBuffer().append("帮派上周积分：").append(bang.level).toString());
                    this.drawLine(g, new StringBuffer().append("帮派本周积分：").append(bang.count).toString());
                    this.drawLine(g, new StringBuffer().append("帮主名称：").append(bang.items[0].memberName).toString());
                    // The member count is followed by the guild's state field after the slash.
                    this.drawLine(g, new StringBuffer().append("帮派人数：").append(bang.items == null ? 0 : (int)(byte)bang.items.length).append("/").append(bang.state).toString());
                } else {
                    // Page 1 draws a heading line, then the requirement rows starting just below
                    // it.
                    this.rowY = GraphicUtil.marginY + 10;
                    this.drawLine(g, "升级所需");
                    this.paintMemberList(g);
                }
            }
        }
    }

    private void paintMemberList(Graphics g)
    {
        // Draws the upgrade requirements, not members: one row per rankTitles entry, each
        // comparing the current value with its cost.
        int x = MainGameCanvas.viewWidth >> 1;
        // The value column starts six CJK character widths right of the label, leaving room for
        // the title and colon.
        int attrLabelWidth = 6 * GraphicUtil.cjkCharWidth;

        for(int row = 0; row < BangManager.rankTitles.length; ++row)
        {
            // The highlight bar appears only in upgrade mode; it uses the same x+20 and 200 width
            // that handleTouch hit-tests.
            if(row == selectedRow && this.state == 2)
            {
                GraphicUtil.drawTitleBar(g, x + 20, rowY, 200, IconRenderer.cellHeight - 5);
                setColor(g, 16776960);
            } else {
                setColor(g, 10136064);
            }

            int value;
            int cost;
            value = BangManager.getAttributeValue(row);
            cost = BangManager.upgradeCosts[row];
            drawString(g, new StringBuffer().append(BangManager.rankTitles[row]).append("：").toString(), x + 30, rowY, ANCHOR_LEFT);
            // A shortfall switches the value text to a separate color; the label keeps the row
            // color.
            if(value < cost) {
                setColor(g, 16711680);
            }

            drawString(g, new StringBuffer().append(value).append("/").append(cost).toString(), x+20+attrLabelWidth, rowY, ANCHOR_LEFT);
            // Row pitch is cellHeight - 5, the same lineHeight handleTouch uses to locate the
            // rows.
            rowY += IconRenderer.cellHeight - 5;
        }

        // The last line compares the guild's maxValue with upgradeActivityNeeded, colored the same
        // way as the rows.
        int barFractionalX = BangManager.bang.maxValue;
        int barRightMargin = BangManager.upgradeActivityNeeded;
        setColor(g, 16776960);
        drawString(g, "活跃度：", x + 20, rowY, ANCHOR_LEFT);
        if (barFractionalX < barRightMargin) {
            setColor(g, 16711680);
        }
        drawString(g, new StringBuffer().append(barFractionalX).append("/").append(barRightMargin).toString(), x+110, rowY, ANCHOR_LEFT);
        
    }

    private void drawLine(Graphics g, String content)
    {
        // Writes one line in the right half, then moves rowY down by one font height for the next
        // call.
        setColor(g, 16776960);
        drawString(g, content, (MainGameCanvas.viewWidth >> 1) + 20, rowY, ANCHOR_LEFT);
        rowY += GraphicUtil.fontHeight;
    }

    // 进入回调 — 注册事件监听, 创建表单/初始化列表
    public final void onEnter()
    {
        // Paused here and resumed in onExit, whichever branch runs.
        GameState.instance.pause();
        if(!BangManager.hasBang())
        {
            EventBus.addListener((short) 373, this);
            EventBus.addListener((short) -610, this);
            EventBus.addListener((short) -620, this);
            EventBus.addListener((short) -630, this);
            EventBus.addListener((short) -640, this);
            EventBus.addListener((short) -650, this);
            EventBus.addListener((short) -950, this);
            this.createForm = new InputForm("创建帮派");
            this.createForm.addConfirmCommand();
            this.createForm.addBackCommand();
            // The name field allows at most 7 characters; commandAction reads it back as field 0.
            this.createForm.addTextField("帮派名称（请勿使用网络禁用关键词和特殊符号，最多7个字符）", "", 7, 0);
            this.createForm.setCommandListener(this);
            UiScreen.showDisplayable(this.createForm);
            state = 0;
        } else {
            initLists();
        }
    }

    private void initLists()
    {
        // List mode; called both on entry with a guild and after the creation reply.
        state = 1;
        this.guildPanel = new DialogWindow(DialogWindow.FRAME_7, "帮派管理");
        this.memberList = new PagedList(GraphicUtil.marginX, GraphicUtil.marginY, 240, 220, 218, 22, BangManager.buildMemberList(), this);
        this.memberList.pagerVisible = true;
        // 成员列表：3 列
        int cellWidth = (GraphicUtil.cjkCharWidth << 1) + 10;
        this.listX = new int[]{35, 150, 220};
        this.listColors = new int[]{16554754, 16554754, 16711680};
        this.listY = new int[]{100, cellWidth, cellWidth};
        this.listFlags = new byte[]{0, 0, 0};
        this.memberList.setColumns(this.listX, this.listColors, this.listY, this.listFlags);
    }

    // 帧更新 — 处理列表输入, 检测返回按键
    public final void onUpdate()
    {
        // State 3 hides; the check collapses to state 1, so list key handling stops in upgrade
        // mode and the creation form is dropped once the list exists.
        if(this.state == 3) {
            this.hide();
        } else if(this.state != 0 && this.state == 1) {
            if(this.createForm != null) {
                this.createForm = null;
            }

            if(this.memberList != null) {
                this.memberList.handleInput();
            }
        }

        // The back check runs in every state, including the creation form and upgrade mode.
        if(this.checkInput(10, true)) {
            this.hide();
        }
    }

    // 命令回调 — 响应表单确认/取消
    public final void commandAction(Command c, Displayable d)
    {
        // Only the creation form's commands are handled; other displayables are ignored.
        if(d == createForm) {
            if(createForm.isBack(c)) {
                showCoreScreen();
                hide();
                createForm = null;
                return;
            }

            if(createForm.isConfirm(c)) {
                String name = createForm.getFieldText(0);
                // A refused request hides this screen; otherwise it stays open for event 373. The
                // core screen returns either way.
                if (!BangManager.createBang(name)) hide();
                showCoreScreen();
                return;
            }
        }

    }

    // 消息回调 — 处理创建帮派结果
    public final void onMessage(Packet pk)
    {
        switch(pk.type)
        {
            // 创建帮派结果
            case 373:
                byte creationResult;
                // Only a first byte of 1 counts as success, and loadBangData then reads the rest
                // of the packet.
                if ((creationResult = pk.readByte()) == 1) {
                    BangManager.loadBangData(pk);
                    UiManager.createPopup("帮派创建成功！", 3000);
                } else {
                    hide();
                    BangManager.showErrorMessage(pk);
                }

                // Runs in both branches, so the panel and list are built even after a failed
                // creation.
                initLists();
                break;
        }
    }

    // 输入确认回调 — 处理贡献数量或邀请玩家
    public final void onConfirm(boolean confirmed)
    {
        if(confirmed) {
            // Upgrade mode parses the contribution amount, for example "0" gives the above-zero
            // popup and "abc" the number popup. List mode sends an invite by name.
            if (state == 2) {

                if (contributeInput != null) {
                    try {
                        int amount = Integer.parseInt(contributeInput.getString());
                        int itemId = BangManager.attrIds[this.selectedRow];
                        if (amount <= 0) {
                            UiManager.createPopup("请输入大于0的数字", 2000);
                        } else {
                            BangManager.donateItem(itemId, amount);
                        }
                    } catch (NumberFormatException e) {
                        UiManager.createPopup("您的输入有误，请输入数字", 2000);
                        e.printStackTrace();
                    }
                }
            } else if (state == 1) {
                // With no name dialog this returns before showCoreScreen, unlike every other path.
                if (nameInput == null) {
                    return;
                }

                String players;
                if ((players = nameInput.getString()) == null || players.trim().equals("")) {
                    UiManager.createPopup("玩家姓名不能为空", 3000);
                } else {
                    BangManager.invitePlayer(-1, players);
                }
            }
        }
        // Reached for cancel as well as confirm, restoring the game canvas after the text box.
        showCoreScreen();
    }

    // 打开输入对话框 — 邀请或贡献二选一
    private void openInputDialog()
    {
        // Upgrade mode needs at least one held item of the selected row's id; the title then shows
        // the range 1..count.
        if(this.state == 2) {
            int num;

            if ((num = GameItemManager.countItems((byte)0, BangManager.attrIds[this.selectedRow])) <= 0) {
                UiManager.createPopup("您没有该物品，不能贡献", 3000);
                return;
            }
            this.contributeInput = new ConfirmTextBox("贡献数量" + "1" + "~" + num, "1", 4, 2, this);
            showDisplayable(this.contributeInput);
        } else if(this.state == 1) {
            // Invite mode asks for a player name of up to 8 characters.
            this.nameInput = new ConfirmTextBox("请输入玩家姓名", "", 8, 0, this);
            showDisplayable(this.nameInput);
        }
    }


    // 事件回调 — 显示帮派相关错误提示
    public final void onEvent(int eventId, Object data)
    {
        // Handles the negative ids registered in onEnter, each showing one fixed popup; other ids
        // do nothing.
        switch (eventId) {
            case -950:
                UiManager.openSimplePopup("帮主不能退帮");
                return;
            case -650:
                UiManager.openSimplePopup("帮派名称过短，不能低于2个字");
                return;
            case -640:
                UiManager.openSimplePopup("帮派名称过长，不能超过16个字");
                return;
            case -630:
                UiManager.openSimplePopup("帮派名称不能空");
                return;
            case -620:
                UiManager.openSimplePopup("帮派名称不能含有敏感词");
                return;
            case -610:
                UiManager.openSimplePopup("帮派名称不能含有非法字符");
                return;
            default:
                return;
        }
    }

    // 指针回调 — 触发信息面板翻页或列表点击
    public final boolean handleTouch(int event_x, int event_y)
    {
        // Priority runs base class, then member list, then upgrade rows on page 1, then the info
        // area.
        if (super.handleTouch(event_x, event_y)) {
            return true;
        } else if (this.memberList.handlePointerPressed(event_x, event_y)) {
            // A list press switches back to list mode and re-enables the list that upgrade mode
            // disabled.
            this.state = 1;
            this.memberList.enabled = true;
            return true;
        } else {
            int startX;
            int startY;
            int lineHeight;
            if (this.infoPage == 1) {
                startX = MainGameCanvas.viewWidth >> 1;
                startY = GraphicUtil.marginY - 7;
                lineHeight = IconRenderer.cellHeight - 5;
                for(int idx = 0; idx < 4; ++idx) {
                    // Row idx spans startY+(idx+1)*lineHeight with height lineHeight; only four
                    // rows are tested.
                    if(GraphicUtil.isPointInRect(event_x, event_y, startX+20, startY+(idx+1)*lineHeight, 200, lineHeight)) {
                        this.state = 2;
                        this.memberList.disable();
                        // The first tap selects a row, and a second tap on the same row opens the
                        // contribute dialog.
                        if(this.selectedRow != idx) {
                            this.selectedRow = idx;
                        } else {
                            this.state = 2;
                            this.openInputDialog();
                        }
                        return true;
                    }
                }
            }

            if (GraphicUtil.isPointInRect(event_x, event_y, (MainGameCanvas.viewWidth >> 1) + 10, GraphicUtil.marginY + 10, 200, 250)) {
                // Each tap cycles infoPage 0→1→0, and every tap enters upgrade mode and disables
                // the list, even when returning to page 0.
                this.infoPage += 1;
                this.state = 2;
                this.memberList.disable();
                if (this.infoPage > 1) {
                    this.infoPage = 0;
                }
            }

            // Returns false even after an info-area tap changed the page.
            return false;
        }
    }
}
