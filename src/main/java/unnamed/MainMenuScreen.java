/*
 * The game's main menu screen. onEnter builds a ten-entry top-level Menu2 once, and onUpdate
 * pushes that menu when input 9 or 12 fires, or opens chat on input 11. Selections come back as
 * ids through onKey, which runs two switches one after another: the first turns top-level ids into
 * sub-menus or screens, the second runs sub-menu actions. No id appears in both switches, so each
 * selection triggers at most one branch. The "脱离卡死" action first looks for a walkable neighbour
 * one step away, then searches further along each direction and moves the player.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// ============================================================
// Main menu screen (主菜单)
// ============================================================
public final class MainMenuScreen extends UiScreen {

    // Instance fields
    private int[] menuIds = null;
    private String[] menuLabels = null;
    private Menu2 menu;                      // reference to current main menu
    public static MainMenuScreen instance;

    /**
     * Constructor
     */
    public MainMenuScreen(boolean isEvil)
    {
        this.dirty = false;

        // The static always points at the most recently constructed screen.
        instance = this;
    }

    public final void onExit() {
        // Screen lifecycle callback
        System.out.println("MainMenu.destroy()");
    }

    public final void paintScreen(Graphics graphics)
    {
        // Nothing to draw
    }

    public final void onEnter()
    {
        // Initialization
        if (menu == null)
        {
            // Id 250 sits between 70 and 90. The first switch in onKey has no case for it; the
            // second switch handles it by toggling a map flag.
            this.menuIds = new int[] { 10, 20, 30, 50, 60, 70, 250, 90, 100, 110 };
            this.menuLabels = new String[] {
                    "充值商城",
                    "物品背包",
                    "人物坐骑",
                    "装备道具",
                    "社交关系",
                    "任务列表",
                    "场景地图",
                    "队伍设置",
                    "聊天频道",
                    "系统服务"
                    };

            // Create new Menu2 with the main options
            this.menu =  new Menu2(this.menuIds, this.menuLabels, this);
        }
    }

    public final void onUpdate()
    {
        // Frame update
        if (GameState.instance != null && GameState.instance.hp <= 0) {
            // Nothing on the menu screen reacts while the player's hp value is zero or below.
            return;
        }

        // Handle key input (each key triggers sub-menu or action)
        if (checkInput(9, true) || checkInput(12, true)) {
            // Reconstruct menu if it doesn't exist
            if (menu == null) {
                // The menu is rebuilt from the arrays filled in onEnter.
                menu = new Menu2(menuIds, menuLabels, this);
            }
            // Open Menu2 via UiManager
            UiManager.pushWindow(menu);
        } else if (checkInput(11, true)) {
            UiManager.openUI("UIChat");
        }
    }

    public final void onKey(int keyCode)
    {
        // Menu command handling: first opens sub-menus, then runs actions
        // --- Level 1 menu selections ---
        // Each case: create sub-menu, push to UiManager
        switch (keyCode) {
        case 10: // 充值商城
        {
            int[] sub = new int[] { 130, 140 };
            String[] subText = new String[] { "元宝商城", "元宝充值" };
            UiManager.pushWindow(new Menu2(sub, subText, this));
            break;
        }
        case 20: // 物品背包
        {
            UiManager.openUI("UIKnapsack");
            break;
        }
        case 30: // 人物坐骑
        {
            int[] sub;
            String[] subText;
            sub = new int[] { 170, 160, 120, 310, 200, 391 };
            subText = new String[] { "人物属性", "技能列表", "设快捷键", "扩展信息", "兽栏管理", "声望管理" };
            UiManager.pushWindow(new Menu2(sub, subText, this));
            break;
        }
        case 50: // 装备道具
        {
            int[] sub = new int[] { 280, 290, 300, 302 };
            String[] subText = new String[] { "管理装备", "锻造装备", "装备强化", "宝石合成" };
            UiManager.pushWindow(new Menu2(sub, subText, this));
            break;
        }
        case 60: // 社交关系
        {
            int[] sub = new int[] { 220, 225, 230, 240, 390 };
            String[] subText = new String[] { "周围玩家", "场景导航", "邮件管理", "好友管理","帮派管理" };

            UiManager.pushWindow(new Menu2(sub, subText, this));
            break;
        }
        case 70: // 任务列表
        {
            UiManager.openUI("UIQuest");
            break;
        }
        case 90: // 队伍设置
        {
            int[] sub = null;
            String[] subText = null;
            // sub3 holds one flag byte per entry, matched by index with sub and subText and passed
            // to Menu2.
            byte[] sub3;

            // A leader of a team with more than one member gets all four flags at 0. Any other
            // team member gets flag 1 on the third entry. With no team, or only one member, the
            // second and fourth entries get flag 1.
            if (TeamManager.teamMembers != null && TeamManager.teamMembers.length > 1) {
                if (TeamManager.teamMembers[0] != null && TeamManager.teamLeaderId == GameState.instance.objectId) {
                    sub3 = new byte[] { 0, 0, 0, 0 };
                } else {
                    sub3 = new byte[] { 0, 0, 1, 0 };
                }
            } else {
                sub3 = new byte[] { 0, 1, 0, 1 };
            }

            sub = new int[] { 670, 760, 810, 800 };
            subText = new String[] { "邀请组队", "离开队伍", "副本管理", "查看队伍" };

            UiManager.pushWindow(new Menu2(sub, subText, sub3, this));
            break;
        }
        case 100: // 聊天频道
        {
            UiManager.openUI("UIChat");
            break;
        }
        case 110: // 系统服务
        {
            int[] sub = new int[] { 320, 330, 340, 350, 360, 375, 380, 362 };
            String[] subText = new String[] { "更换角色", "流量控制", "脱离卡死", "客服服务", "游戏帮助", "更改密码","退出游戏","密码保护" };

            UiManager.pushWindow(new Menu2(sub, subText, this));
            break;
        }
        default:
            break;
        }

        // --- Level 2 menu actions ---
        switch (keyCode) {

        case 120:
            UiManager.openUI("UISetShortCut");
            break;

        case 130:
            UiManager.openUI("mall");
            break;

        case 140:
            UiManager.openUI("UIYeePay");
            break;

        case 160: // 技能列表
            UiManager.openUI("UISkill");
            break;

        case 170:
            UiManager.openUI("UIRoleAttr");
            break;

        case 180:
        case 190:
            showNotOpen(keyCode);
            break;

        case 200:
            UiManager.openUI("Horse");
            break;

        case 220: // 周围玩家
            UiManager.openUI("UIAroundPlayer");
            break;

        case 225: // 场景导航
            EventBus.sendCommand((short) 320);
            break;

        case 230: // 邮件管理
            UiManager.openUI("UIMail");
            break;

        case 240: // 好友管理
            UiManager.openUI("UIFriend");
            break;

        case 250: // 场景地图
            // Platform 10 toggles ImageAsset.loaded; every other platform toggles
            // MiniMap.mapVisible.
            switch (GameConfig.platform) {
            case 10:
                {
                    // toggle global flag
                    ImageAsset.loaded = !ImageAsset.loaded;
                    break;
                }
            default:
            {
                // toggle global flag
                MiniMap.mapVisible = !MiniMap.mapVisible;
            }

            }
            break;

        case 260:
        case 270:
            showNotOpen(keyCode);
            break;

        case 280:
            UiManager.openUI("Equip");
            break;

        case 290: // 锻造装备
            UiManager.openUI("EquipForging");
            break;

        case 300: // 装备强化
            // The "Jewel" screen opens only when hasRollableItems is true. Otherwise a popup shows
            // for 3000.
            if (GameItemManager.hasRollableItems()) {
                UiManager.openUI("Jewel");
            } else {
                UiManager.createPopup("对不起，您没有装备可以打造，无法进入强化界面", 3000);
            }
            break;

        case 302: // 宝石合成
            UiManager.openUI("JewelSyn");
            break;

        case 310: // 扩展信息
            UiManager.openUI("UIRoleNature");
            break;

        case 320: // 更换角色
        {
            {
                // The packet is queued before the scene is unloaded.
                PacketWriter pkt = PacketWriter.obtain((short)0x96);
                NetworkClient.queuePacket(pkt);
            }

            GameController.unloadScene();

            // platform-dependent code
            {
                // Only platform 10 clears the team members and adds a character select screen. The
                // default branch does nothing.
                switch (GameConfig.platform) {
                case 10:
                    TeamManager.teamMembers = null;
                    CharacterSelectScreen csScreen = new CharacterSelectScreen();
                    CharacterSelectScreen.enterPending = false;
                    UiManager.addWindow(csScreen);
                    break;

                default:
                }
            }

            // Hide parent UI
            hide();
            break;
        }

        case 330: // 流量控制
            UiManager.openUI("Netraffic");
            break;

        case 340: // 脱离卡死
        {
            // Get step size from player
            int stepSize = (int)GameState.instance.stepSize;

            // Check walkability in 4 directions
            boolean moved = tryMove(stepSize, 0, "你可以向右走")
                   || tryMove(-stepSize, 0, "你可以向左走")
                   || tryMove(0, stepSize, "你可以向下走")
                   || tryMove(0, -stepSize, "你可以向上走");

            if (!moved) {
                // Still stuck: pick the direction with the fewest steps to a walkable tile
                int maxRange = CameraManager.instance.entityManager.layer.height;
                int bestSteps = maxRange;
                int bestDx = 0, bestDy = 0;

                int steps;
                // Try right
                steps = countSteps(stepSize, 0, maxRange);
                if (steps < bestSteps) { bestSteps = steps; bestDx = stepSize; bestDy = 0; }

                // Try left
                steps = countSteps(-stepSize, 0, maxRange);
                if (steps < bestSteps) { bestSteps = steps; bestDx = -stepSize; bestDy = 0; }

                // Try down
                steps = countSteps(0, stepSize, maxRange);
                if (steps < bestSteps) { bestSteps = steps; bestDx = 0; bestDy = stepSize; }

                // Try up
                steps = countSteps(0, -stepSize, maxRange);
                if (steps < bestSteps) { bestSteps = steps; bestDx = 0; bestDy = -stepSize; }

                // Apply best movement
                GameState.instance.posX += bestDx * (bestSteps + 1);
                GameState.instance.posY += bestDy * (bestSteps + 1);

                ScrollBuffer.resetTiles();
                CameraManager.updateCamera();
                GameState.instance.sendPosition();
            }
        }

        // This break ends case 340 and sits outside its block.
        break;
        case 350: // 客服服务
            FeedbackScreen feedbackScreen = new FeedbackScreen();
            UiManager.addWindow(feedbackScreen);
            break;
        case 360: // 游戏帮助
            UiManager.openUI("Help");
            break;
        case 362:
            {
                int[] sub_ = new int[] { 364, 366 };
                String[] subText_ = new String[] { "手机信息", "证件信息" };
                UiManager.pushWindow(new Menu2(sub_, subText_, this));
            }
            break;
        case 364:
        {
            // The screen is constructed with variant 0 and the reference is not kept. Id 366 does
            // the same with variant 1.
            new AccountInfoScreen((byte) 0);
        }
            break;
        case 366:
        {
            new AccountInfoScreen((byte) 1);
        }
            break;
        case 370:
            showNotOpen(keyCode);
            break;
        case 375:
            UiManager.openUI("ModifyPwd");
            break;
        case 380: // 退出游戏
            MainGameCanvas.exitApp();
            break;

        case 390: // 帮派管理
            BangManager.tryCreateBang();
            break;
        case 391:
            UiManager.openUI("UIRenownMgr");
            break;
        case 670: // 邀请组队
            TeamManager.requestTeam();
            break;
        case 760: // 离开队伍
            TeamManager.leaveTeam();
            break;
        case 800: // 查看队伍
            UiManager.openUI("UITeam");
            break;
        case 810: // 副本管理
            TeamManager.requestTeamList();
            break;
         default:
            break;
        }
    }

    /**
     * Count how many steps in a direction until a walkable tile is reached.
     */
    private static int countSteps(int dx, int dy, int maxRange) {
        // The walk starts at the player's current position and adds one step per iteration before
        // each walkability test.
        int cx = GameState.instance.posX;
        int cy = GameState.instance.posY;
        TileMap2 em = CameraManager.instance.entityManager;

        int steps;
        for (steps = 0; steps < maxRange; steps++)
        {
            cx += dx;
            cy += dy;

            if (em.isWalkable(cx, cy) == true)
            {
                break;
            }
        }

        // 0 means the very first step is walkable. maxRange means none within range was walkable.
        return steps;
    }

    /**
     * Show a hint if the given direction is walkable.
     */
    private static boolean tryMove(int dx, int dy, String message) {
        int newX = GameState.instance.posX + dx;
        int newY = GameState.instance.posY + dy;

        // Only the hint is shown; the player's position is not changed here.
        if (CameraManager.instance.entityManager.isWalkable(newX, newY))
        {
            GameState.instance.messageSink.showMessage(message);
            return true;
        }
        return false;
    }

    /**
     * Show "暂未开启此功能" popup for options that are not open yet.
     */
    private static void showNotOpen(int keyCode) {
        // Every caller passes an id below 10000, so the popup always shows for them.
        if (keyCode < 10000)
        {
            UiManager.createPopup("暂未开启此功能", 3000);
        }
    }

    @Override
    public boolean handleTouch(int button, int param) {
        return false;
    }
}
