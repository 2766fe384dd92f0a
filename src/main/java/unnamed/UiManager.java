/*
 * Keeps the game's window stack and routes painting, per-frame updates, touches and key actions
 * through it. Ordinary screens sit in the windows vector in opening order. A Menu2 takes the
 * single modal slot, and a MessageBox becomes the current popup, pushing any earlier popup onto
 * popupStack until it closes. Each update lets the modal page, then the popup, then the windows
 * from top to bottom consume a pending touch; anything left goes to sprites and then to
 * click-to-move. paint draws windows, modal page, popup and loading screen in that order, then the
 * chat overlays.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 管理窗口
 * 
 */
public final class UiManager {
    /**
     * When false, paint draws nothing, chat overlays included; nothing in this class sets it.
     */
    private static boolean enabled = true;
    /**
     * Last element is on top; modal pages and popups are never added here, so closeAll, hasWindow
     * and dispatchEvent never see them.
     */
    public static Vector windows = new Vector(); // 窗口

    /**
     * Holds one page only: addWindow overwrites it without calling onExit on the old one, and
     * closing any Menu2 clears it.
     */
    private static UiScreen modalPage = null; // 模态(独占)页
    private static MessageBox popup = null; // 弹框
    /**
     * Popups covered by a newer one, oldest first; the current popup itself is kept in popup, not
     * here.
     */
    private static Vector popupStack = new Vector();

    public static void paint(Graphics g) {
        if (!enabled)
            return;

        int size = windows.size();

        UiScreen main = null;
        UiScreen topPriority = null;
        
        int i = 0;
        UiScreen ui;

        // Walks from the oldest window up, so dirty windows paint bottom-first and main ends up as
        // the topmost clean window.
        while (i < size) {
            ui = (UiScreen) windows.elementAt(i);
            
            // A LoadingScreen is held back to be drawn last; if several are present, only the
            // topmost is kept.
            if (ui instanceof LoadingScreen) // loading 最后绘制
                topPriority = ui;
            else if(ui.dirty) // 需要刷新的页面直接绘制
                ui.paintScreen(g); // 绘制窗口
            else // 记录最上层不需要刷新的页面
                main = ui;
            
            ++i;
        }

        // Only the topmost clean window is painted. With [A clean, B dirty, C clean], B is drawn
        // in the loop, then C, and A is not drawn.
        if(main != null)
            main.paintScreen(g);

        if (modalPage != null)
            modalPage.paintScreen(g);

        if (popup != null) // 画弹框
            popup.paintScreen(g);

        if (topPriority != null) // loading
            topPriority.paintScreen(g);

        // The red border and the chat height rule apply only while a game state exists.
        if (GameState.instance != null) {
            // spareCounter counts down once per painted frame and stops at zero.
            if (MainGameCanvas.spareCounter > 0)
                --MainGameCanvas.spareCounter;

            // Exactly three ordinary windows give the chat four lines and skip the border; any
            // other count gives two lines.
            if (size == 3)
                ChatPanel.setMaxLines((byte) 4);
            else {

                // The 5 px red frame is drawn only on even counts, so it blinks: counts 6, 4 and 2
                // draw it, while 5, 3 and 1 do not.
                if (MainGameCanvas.spareCounter > 0 && MainGameCanvas.spareCounter % 2 == 0) {
                    g.setColor(0xff0000);
                    
                    short width = MainGameCanvas.screenWidth;
                    short height = MainGameCanvas.screenHeight;
                    
                    g.fillRect(0, 0, width, 5); // 画上边
                    g.fillRect(0, height - 5, width, 5); // 画下边
                    g.fillRect(0, 0, 5, height); // 画左边
                    g.fillRect(width - 5, 0, 5, height); // 画右边
                }

                ChatPanel.setMaxLines((byte) 2);
            }
        }

        // Chat, system messages and bubbles go over every window, popup and loading screen.
        ChatPanel.paintChat(g);
        ChatPanel.paintSystemMessages(g);
        ChatPanel.paintBubbles(g);
    }

    public static void update() {
        // A pending touch becomes the focus point consumed below: x goes to focusIndex, y to
        // focusSubIndex.
        if (MainGameCanvas.touchX > 0) {
            MainGameCanvas.focusIndex = MainGameCanvas.touchX;
            MainGameCanvas.focusSubIndex = MainGameCanvas.touchY;
            MainGameCanvas.touchX = MainGameCanvas.touchX = -1;
        }

        // The modal page, then the popup, update and see the touch before any ordinary window, so
        // a touch either consumes never reaches the windows.
        if (modalPage != null) {
            modalPage.onUpdate();
            dispatchTouch(modalPage);
        }

        if (popup != null) {
            popup.onUpdate();
            dispatchTouch(popup);
        }
        
        int i;
        
        int size = windows.size();
        i = size - 1;

        UiScreen ui;
        
        // Walks from the top window down. The size check stops reads past the end when updates
        // close windows. A window added during the loop is not visited until the next frame.
        while (i >= 0 && i < windows.size()) {
            ui = (UiScreen) windows.elementAt(i);
            
            // Ordinary windows get the touch before onUpdate, the reverse of the modal and popup
            // order. A failure is printed and sent through sendClientLog, and the loop moves on to
            // the next window down.
            try {
                dispatchTouch(ui);
                ui.onUpdate();
            } catch (Exception e) {
                e.printStackTrace();
                NetworkClient.sendClientLog("UI " + ui + "ERROR " + e);
            }
            
            --i;
        }

        // A touch no window consumed goes to the sprites. If they ignore it while
        // GameState.instance.moving and GameController.ready are true, it becomes a navigation
        // target.
        if (MainGameCanvas.focusIndex >= 0) {
            final int px = MainGameCanvas.focusIndex;
            final int py = MainGameCanvas.focusSubIndex;
            
            boolean touchHandled = SpriteManager.handlePointerPressed(px, py);
            
            if (!touchHandled) {
                if (GameState.instance != null && GameState.instance.moving) { // 自动寻路
                    if (GameController.ready) {
                        PathNavigator.reset();
                        // The camera offset is subtracted to turn the screen point into a map
                        // point: a tap at x 240 with cameraX 100 targets x 140.
                        PathNavigator.navigateTo(px - CameraManager.cameraX,
                                py - CameraManager.cameraY);

                        // The tap effect appears only on platform 10, at the same map point.
                        if (GameConfig.platform == 10) { // 点击效果
                            AnimatedEffect.instance.addImpact(px - CameraManager.cameraX,
                                    py - CameraManager.cameraY);
                        }
                    }
                }
            }
            
            // The touch is cleared after this frame whether or not anything used it.
            MainGameCanvas.focusSubIndex = MainGameCanvas.focusIndex = -1;
        }
    }

    /**
     * Consumes the focus point when the window handles it. It is also consumed when the window
     * does not handle it, unless the window is the MainScene, ChatPanel or MainMenuScreen
     * instance, so any other window stops touches from reaching the windows below it and the map.
     */
    private static void dispatchTouch(UiScreen ui) {
        // ui is null when a popup or modal page closed itself in the onUpdate just before.
        if (MainGameCanvas.focusIndex < 0 || ui == null) {
            return;
        } else {
            boolean touchHandled = ui.handleTouch(MainGameCanvas.focusIndex, MainGameCanvas.focusSubIndex);
            
            if (!touchHandled) {
                if (ui != MainScene.instance && ui != ChatPanel.instance && ui != MainMenuScreen.instance) {
                    MainGameCanvas.focusSubIndex = MainGameCanvas.focusIndex = -1;
                }
            } else
                MainGameCanvas.focusSubIndex = MainGameCanvas.focusIndex = -1;
        }
    }

    /**
     * Every ordinary window gets the key from top to bottom and none can stop it; the modal page
     * and popup never receive it. The size check guards against windows closing inside onKey.
     */
    public static void dispatchEvent(int action) {
        int size = windows.size();

        int i = size - 1;

        ScreenLifecycle ui;
        
        while (i >= 0 && i < windows.size()) {
            ui = (ScreenLifecycle) windows.elementAt(i);
            ui.onKey(action);
            --i;
        }
    }

    /**
     * Only platform 10 maps names to screens; other platforms ignore every name. Each call builds
     * a fresh instance, so asking twice for one name opens two copies.
     */
    public static void openUI(String name) {
        switch (GameConfig.platform) {
            case 10: {
                String tag;
                
                if ((tag = name).equals("UINpcQuest")) { // NPC任务
                    NpcQuestScreen ui = new NpcQuestScreen(false);
                    addWindow(ui);
                } else if (tag.equals("UIQuest")) { // 任务
                    TaskListScreen ui = new TaskListScreen(false);
                    addWindow(ui);
                } else if (tag.equals("UIMainMenu")) { // 主菜单
                    MainMenuScreen screen = new MainMenuScreen(false);
                    addWindow(screen);
                } else if (tag.equals("UIRoleAttr")) { // 属性
                    AttributeScreen ui = new AttributeScreen(false);
                    addWindow(ui);
                } else if (tag.equals("UIScene")) {
                    ChatPanel chat = new ChatPanel(true);
                    addWindow(chat);
                } else if (tag.equals("UIRenownMgr")) { // 声望
                    RankMenu ui = new RankMenu();
                    addWindow(ui);
                } else if (tag.equals("UIChangeMap")) { // 切换地图
                    ChangeMapScreen ui = new ChangeMapScreen();
                    addWindow(ui);
                } else if (tag.equals("UISkill")) { // 技能
                    SkillScreen ui = new SkillScreen();
                    addWindow(ui);
                } else if (tag.equals("UIShortcut")) { // 快捷栏
                    MainScene skillBarScreen = new MainScene(true);
                    addWindow(skillBarScreen);
                } else if (tag.equals("UIFriend")) { // 好友
                    FriendScreen friend = new FriendScreen();
                    friend.onEnter();
                    addWindow(friend);
                } else if (tag.equals("UITeam")) { // 组队界面
                    TeamScreen ui = new TeamScreen();
                    addWindow(ui);
                } else if (tag.equals("UIStore")) { // 商店
                    ShopScreen2 ui = new ShopScreen2();
                    addWindow(ui);
                } else if (tag.equals("UIKnapsack")) { // 包裹
                    BagScreen ui = new BagScreen();
                    addWindow(ui);
                } else if (tag.equals("UIMail")) { // 邮件
                    MailScreen ui = new MailScreen();
                    addWindow(ui);
                } else if (tag.equals("UIAuction")) { // 寄卖
                    AuctionScreen ui = new AuctionScreen();
                    addWindow(ui);
                } else if (tag.equals("UIChat")) { // 聊天
                    ChatPanel2 ui = new ChatPanel2();
                    addWindow(ui);
                } else if (tag.equals("UISetShortCut")) { // 配置快捷技能
                    ShortcutScreen ui = new ShortcutScreen();
                    addWindow(ui);
                } else if (tag.equals("StyleBox")) {
                    MainMenuScreen2 ui = new MainMenuScreen2(true);
                    addWindow(ui);
                } else if (tag.equals("UIRoll")) { // 分配界面
                    DemandPanel ui = new DemandPanel();
                    addWindow(ui);
                } else if (tag.equals("UIRoleNature")) { // 性格
                    PlayerInfoPage ui = new PlayerInfoPage();
                    addWindow(ui);
                } else if (tag.equals("UIBang")) { // 帮派界面
                    GuildScreen ui = new GuildScreen();
                    addWindow(ui);
                } else if (tag.equals("Equip")) { // 装备界面
                    EquipmentScreen ui = new EquipmentScreen();
                    addWindow(ui);
                } else if (tag.equals("EquipForging")) { // 装备打造界面
                    CraftScreen ui = new CraftScreen();
                    addWindow(ui);
                } else if (tag.equals("Jewel")) { // 宝石
                    EquipEnhanceScreen ui = new EquipEnhanceScreen();
                    addWindow(ui);
                } else if (tag.equals("JewelSyn")) { // 宝石合成
                    GemSynthScreen ui = new GemSynthScreen();
                    addWindow(ui);
                } else if (tag.equals("UILoading")) { // 加载界面
                    SplashScreen ui = new SplashScreen();
                    addWindow(ui);
                } else if (tag.equals("UIRepair")) { // 维修界面
                    RepairScreen ui = new RepairScreen();
                    addWindow(ui);
                } else if (tag.equals("Horse")) { // 马界面
                    HorseListScreen ui = new HorseListScreen();
                    addWindow(ui);
                } else if (tag.equals("Help")) { // 帮助
                    HelpScreen ui = new HelpScreen();
                    addWindow(ui);
                } else if (tag.equals("RoleList")) { // 角色列表
                    CharacterSelectScreen ui = new CharacterSelectScreen();
                    addWindow(ui);
                } else if (tag.equals("UIServers")) { // 服务器列表
                    LoginScreen ui = new LoginScreen();
                    addWindow(ui);
                } else if (tag.equals("Netraffic")) { // 流量统计
                    OptimizationScreen ui = new OptimizationScreen();
                    addWindow(ui);
                } else if (tag.equals("ModifyPwd")) { // 改密
                    ChangePasswordScreen ui = new ChangePasswordScreen();
                    addWindow(ui);
                } else if (tag.equals("UIViewPlayer")) { // 查看玩家
                    PlayerViewScreen ui = new PlayerViewScreen();
                    addWindow(ui);
                } else if (tag.equals("mall")) { // 商城
                    ShopScreen ui = new ShopScreen();
                    addWindow(ui);
                } else if (tag.equals("UIYeePay")) { // 充值界面
                    ChargeScreen ui = new ChargeScreen();
                    addWindow(ui);
                } else if(tag.equals("UIAroundPlayer")) { // 附近玩家
                    PlayerListScreen2 ui = new PlayerListScreen2();
                    addWindow(ui);
                } else if(tag.equals("buff")) { // buff列表
                    BuffListScreen ui = new BuffListScreen();
                    addWindow(ui);
                } else if(tag.equals("NPCScene")) {
                    EventBus.sendCommand((short) 320);
                    return;
                } else if(tag.equals("battlefield")) { // 战场
                    BattleReportScreen ui = new BattleReportScreen();
                    addWindow(ui);
                } else
                    System.out.println("UIManager.openUI() ui not found :" + tag);
                break;
            }
        }
    }

    public static void pushWindow(ScreenLifecycle window) {
        addWindow(window);
    }
    
    public static MessageBox createPopup(String msg, int titleResId) {
        return openPopup(msg, titleResId);
    }

    /**
     * The int goes straight to the MessageBox constructor; openSimplePopup passes -1.
     */
    public static MessageBox openPopup(String msg, int params) {
        MessageBox popup = new MessageBox(msg, params);
        addWindow(popup);
        return popup;
    }

    public static MessageBox openSimplePopup(String msg) {
        return openPopup(msg, -1);
    }

    public static MessageBox openCallbackPopup(String msg, short type, Object data, ResultListener listener,
            boolean customRenderer) {
        return openFlaggedPopup(msg, type, data, listener, customRenderer, -1);
    }

    /**
     * customRenderer becomes flags value 1, and flag is passed on as the title resource id.
     */
    public static MessageBox openFlaggedPopup(String msg, short type, Object data, ResultListener listener, boolean customRenderer, int flag) {
        byte flags = 0;
        if (customRenderer)
            flags = 1;
        
        return createCallbackPopup(msg, type, data, listener, flags, flag);
    }

    public static MessageBox createCallbackPopup(String msg, short type, Object data, ResultListener listener,
            byte flags, int titleResId) {
        MessageBox popup;
        
        // Without a listener, a plain message popup is built, and type, data and flags are
        // dropped.
        if (listener != null) {
            popup = new MessageBox(msg, type, data, flags, titleResId);
            popup.listener = listener;
        } else
            popup = new MessageBox(msg, titleResId);

        addWindow(popup);
        return popup;
    }

    /**
     * The default text is replaced by an item info panel when GameItemManager.currentItem is set.
     */
    public static void openDescPopup(int titleResId) {
        MessageBox popup = new MessageBox("暂无描述", -1);
        
        if (GameItemManager.currentItem != null) {
            popup.customView = new ItemInfoPanel(GameItemManager.currentItem);
            popup.useCustomView = true;
        }
        
        addWindow(popup);
    }

    /**
     * A MessageBox is removed from popupStack, and if it was the current popup the one hidden last
     * returns. The windows vector is searched in every case, which finds nothing for modal pages
     * and popups, and onExit runs once for any non-null window.
     */
    public static void closeWindow(ScreenLifecycle window) {
        if (window == null)
            return;

        if (window instanceof Menu2)
            modalPage = null;
        else if (window instanceof MessageBox) {
            popupStack.removeElement(window);
            if (window == popup) {
                int size = popupStack.size();
                // Opening A, B and C leaves [A, B] stacked; closing C makes B current and leaves
                // [A].
                if (size > 0) {
                    popup = (MessageBox) popupStack.elementAt(size - 1);
                    popupStack.removeElementAt(size - 1);
                } else
                    popup = null;
            }
        }
        
        windows.removeElement(window);
        
        window.onExit();
    }

    /**
     * onEnter runs before the window is stored, so windows opened from inside it are placed before
     * it.
     */
    public static void addWindow(ScreenLifecycle window) {
        window.onEnter();
        
        if (window instanceof Menu2)
            modalPage = (UiScreen) window;
        else if (window instanceof MessageBox) {
            // The covered popup is pushed so closeWindow can bring it back; the new popup always
            // becomes current.
            if (popup != null)
                popupStack.addElement(popup);
            popup = (MessageBox) window;
        } else
            windows.addElement(window);
    }

    /**
     * Compares tags with equals against ordinary windows only; a modal page or popup with that tag
     * is not found.
     */
    public static boolean hasWindow(String name) {
        UiScreen ui;
        
        Enumeration enu = windows.elements();
        
        while (enu.hasMoreElements()) {
            ui = (UiScreen) enu.nextElement();
            if (ui.tag.equals(name))
                return true;
        }
        
        return false;
    }

    /**
     * The modal page, popup and popupStack are left as they are; onExit runs on each ordinary
     * window before the list is emptied.
     */
    public static void closeAll() {
        ScreenLifecycle ui;
        
        Enumeration enu = windows.elements();
        
        while (enu.hasMoreElements()) {
            ui = (ScreenLifecycle) enu.nextElement();
            ui.onExit();
        }
        
        windows.removeAllElements();
    }

    /**
     * Goes through addWindow; paint then draws the LoadingScreen after everything else.
     */
    public static void openMainScreen() {
        addWindow(LoadingScreen.getInstance());
    }

    /**
     * Closes only the topmost window tagged "loading"; an empty list does nothing.
     */
    public static void closeLoading() {
        String tag = "loading";
        int size = windows.size();

        UiScreen ui;
        
        int i = size - 1;
        while (i >= 0) {
            ui = (UiScreen) windows.elementAt(i);
            if (ui.tag.equals(tag)) {
                closeWindow(ui);
                break;
            }
            
            --i;
        }
    }

    /**
     * Returns true on every platform; only platform 10 passes the point to PagedList and ItemGrid.
     */
    public static boolean onPointer(int px, int py) {
        if (GameConfig.platform == 10) {
            PagedList.setTouchPoint(px, py);
            ItemGrid.setTouchPoint(px, py);
        }
        return true;
    }

    public static void openMall() {
        openUI("mall");
    }

    /**
     * Only platform 10 opens anything: a new HomeScreen.
     */
    public static void openFhPanel() {
        switch (GameConfig.platform) {
            case 10: {
                HomeScreen instance = new HomeScreen(false);
                addWindow(instance);
                break;
            }
        }
    }
}
