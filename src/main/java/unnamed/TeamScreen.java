/*
 * Team management screen: the list shows TeamManager.buildTeamDisplay, and menu keys push a Menu2
 * whose chosen ids come back through onKey. Remove, disband and set-captain are sent directly as
 * packets 504, 507 and 508 through PacketWriter and NetworkClient. Leaving and dungeon reset go
 * through TeamManager. showMenu sets the panel's right label to "确定", and onKey sets it back to
 * "菜单" after any command code below 10000.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 组队管理界面
 * <p>显示当前队伍成员列表，并提供队伍操作
 * （设为队长/移除队员/解散队伍/离开队伍/重置副本）。</p>
 *
 * @see TeamManager
 */
public final class TeamScreen extends UiScreen
{
    private PagedList memberList;  // 队员列表控件
    private DialogWindow panel;
    private int[] columnX;         // 列 X 坐标
    private int[] colorTable;       // 列颜色
    private int[] rowY;            // 行 Y 基准坐标
    private byte[] enabledFlags;   // 列启用标志

    public TeamScreen()
    {
    }

    /**
     * 退出回调
     * <p>重置玩家状态。</p>
     */
    public final void onExit()
    {
        GameState.instance.resume();
    }

    /**
     * 键事件与菜单命令处理
     * <p>10000/11000/29000=打开操作菜单, 16000=刷新队员列表。</p>
     */
    public final void onKey(int keyCode)
    {
        MenuItem selectedMember;

        switch(keyCode)
        {
            case 770:
                // Reads the item at the selected index; a null item returns early, and an id of 0
                // or less sends nothing.
                if ((selectedMember = this.memberList.getItems()[this.memberList.getSelectedIndex()]) == null) {
                    return;
                }

                int targetId;
                if ((targetId = selectedMember.id) > 0) {
                    PacketWriter kickPkt;
                    (kickPkt = PacketWriter.obtain((short)504)).writeByte(1);
                    kickPkt.writeInt(targetId);
                    NetworkClient.queuePacket(kickPkt);
                }
                break;

            case 780:
                PacketWriter disbandPkt;
                // Disband is packet 507 with no payload.
                NetworkClient.queuePacket(disbandPkt = PacketWriter.obtain((short)507));
                break;

            case 790:
                // A negative id is only logged; id 0 passes this check, although removal needs an
                // id above 0.
                if ((targetId = this.memberList.getItems()[this.memberList.getSelectedIndex()].id) < 0) {
                    System.out.println("TeamManager.authCaptain() 设队长参数 instID<0");
                    break;
                }

                // Setting yourself as captain is refused locally with a system message and sends
                // no packet.
                if (targetId == GameState.instance.objectId) {
                    ChatPanel.addSystemMessage("不能再设置自己为队长");
                    break;
                }

                PacketWriter authPkt;
                (authPkt = PacketWriter.obtain((short)508)).writeInt(targetId);
                NetworkClient.queuePacket(authPkt);
                break;
            case 760:
                // The screen closes only when leaveTeam reports success.
                if (TeamManager.leaveTeam()) {
                    this.hide();
                }
                break;
            case 810:
                TeamManager.requestTeamList();
                break;

            case 10000:
                this.showMenu();
                break;

            case 11000:
                this.showMenu();
                break;

            case 29000:
                this.showMenu();
                break;
            // 16000 — 刷新队员列表
            case 16000:
                this.memberList.setItems(TeamManager.buildTeamDisplay());
                break;
        }

        // Codes below 10000 are menu commands, so the label is reset after the menu closes; 10000
        // and above leave showMenu's label in place.
        if(keyCode < 10000) {
            panel.rightLabel = "菜单";
        }
    }

    private void showMenu()
    {
        // 无列表或无队伍时只提供重置副本
        if ((this.memberList == null || TeamManager.teamMembers == null)) {
            String[] labels;
            int[] param;
            labels = new String[]{"重置副本"};
            param = new int[]{810};
            UiManager.pushWindow(new Menu2(param, labels, this));
            panel.rightLabel = "确定";
            return;
        }
        boolean isCaptain = false;
        if (TeamManager.teamMembers != null && TeamManager.teamMembers[0] != null) {
            // Captain status compares teamLeaderId with the local object id and is checked only
            // when the first member slot is filled.
            isCaptain =TeamManager.teamLeaderId == GameState.instance.objectId;
        }

        int[] param;
        String[] label;
        byte[] state;
        if (isCaptain) {
            param = new int[]{790, 770, 780, 760, 810};
            state = new byte[]{0, 0, 0, 0, 0};
            MenuItem member = this.memberList.getItems()[this.memberList.getSelectedIndex()];
            // A captain who selects themselves gets the remove entry flagged, and selecting index
            // 0 flags set-captain. Example: captain on row 0 gives {1,1,0,0,0}.
            if (member.id == GameState.instance.objectId) {
                state = new byte[]{0, 1, 0, 0, 0};
            }
            if (this.memberList.getSelectedIndex() == 0) {
                state[0] = 1;
            }
            label = new String[]{"设为队长", "移除队员", "解散队伍", "离开队伍", "重置副本"};
        } else {
            param = new int[]{790, 770, 780, 760};
            // Non-captains get set-captain, remove and disband flagged, leave unflagged, and no
            // dungeon reset entry.
            state = new byte[]{1, 1, 1, 0};
            label = new String[]{"设为队长", "移除队员", "解散队伍", "离开队伍"};
        }

        UiManager.pushWindow(new Menu2(param, label, state, this));
        panel.rightLabel = "确定";
    }
    /**
     * 绘制队伍界面
     * <p>设置裁剪区域，绘制面板，再绘制队员列表。</p>
     */
    public final void paintScreen(Graphics g)
    {
        setClip(g,0,0,getWidth2(), getHeight2());
        panel.paint(g);
        memberList.paint(g);
    }


    /**
     * 进入回调
     * <p>创建面板和队员列表控件。</p>
     */
    public final void onEnter()
    {
        this.panel = new DialogWindow(DialogWindow.FRAME_7, "队伍管理");
        // 队员列表：5 列
        this.memberList = new PagedList(
                GraphicUtil.marginX + 10, GraphicUtil.marginY,
                MainGameCanvas.viewWidth - 120, GraphicUtil.contentHeight - 100,
                200, 20,
                TeamManager.buildTeamDisplay(), this);
        this.memberList.pagerVisible = true;

        this.columnX = new int[]{GraphicUtil.marginX + 20, 100, 350, 400, 450};
        this.colorTable = new int[]{0, 16554754, 0, 0, 16554754};
        this.rowY = new int[]{50, 250, 100, 150, 200};
        this.enabledFlags = new byte[]{1, 0, 1, 1, 0};

        // Page layout is set before setColumns so the five column arrays apply with it.
        this.memberList.columnsPerPage = 2;
        this.memberList.columnGap = 20;

        this.memberList.setColumns(this.columnX, this.colorTable, this.rowY, this.enabledFlags);
    }

    /**
     * 帧更新回调
     * <p>处理列表输入, 检测返回按键。</p>
     */
    public final void onUpdate()
    {
        if(this.memberList != null) {
            this.memberList.handleInput();
        }

        if(this.checkInput(10, true)) {
            this.hide();
        }
    }

    /**
     * 触按事件处理
     * <p>将触点交给列表处理，触按总是被消费。</p>
     */
    public final boolean handleTouch(int event_x, int event_y)
    {
        if(super.handleTouch(event_x, event_y)) {
            return true;
        } else {
            if (this.memberList.handlePointerPressed(event_x, event_y)) {
                return true;
            }

            return true;
        }
    }
}
