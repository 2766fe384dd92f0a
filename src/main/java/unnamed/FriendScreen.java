/*
 * Shows a four-tab social window: tabs 0 and 2 share one list filled with type 70 or 66 rows, tab
 * 1 has its own list, and tab 3 lists recent players. The constructor asks FriendList for data and
 * shows a loading popup; onEnter builds the lists and listens for event 519, whose arrival reloads
 * the active tab and closes the popup. Menu commands pushed by showMenu come back through onKey
 * and act on the row getSelectedPlayer resolves, while name dialogs return through onConfirm.
 * onExit drops the listener and resumes GameState.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import nox.midlet.JuiceMIDlet;

/**
 * 好友界面
 */
public final class FriendScreen extends UiScreen implements BoolCallback,ResponseHandler {
	
	//通用信息
	private int[] tabX=new int[]{60, 203, 345, 487};
	private String[] tabLabels=new String[]{"\u597d\u53cb", "\u592b\u59bb", "\u5c4f\u853d", "\u4e34\u65f6"};
	private DialogWindow tabBar;
	private PagedList friendList;
	private PagedList blockedList;
	private PagedList spouseList;
	private ConfirmTextBox dialog;
	private ChatPanel2 chatWindow;
	private MailScreen mailWindow;
	private String hintText;
	/**
	 * Set to 'F' or 'B' just before showDialog; onConfirm sends the typed name with it as the list
	 * kind.
	 */
	private char actionType;
	private String dialogText;

	public FriendScreen() {
		FriendList.requestFriendList();
		// Kept as background so onEvent can release it once event 519 is received.
		this.background = UiManager.openSimplePopup("\u6b63\u5728\u52a0\u8f7d\u597d\u53cb\u4fe1\u606f");
	}
	
	public final void onExit() {
		GameState.instance.resume();
		// Undoes the registration made in onEnter.
		EventBus.removeListener((short)519, this);
	}
	
	public final void onKey(int key) {
		//获取选中的好友信息
		FriendEntry friend = this.getSelectedPlayer();
		switch(key) {
		
			case 0:
				// showMenu toggles this label when it pushes a menu; command 0 toggles it again.
				this.tabBar.toggleButtonLabel();
				break;
				
			case 28000:
				//刷新
				refreshList();
				break;
				
			// 11000 falls through, so it opens the same menu as 29000.
			case 11000:
				
			case 29000:
				//显示菜单
				showMenu();
				break;
			
			case 610:
				// On tabs 0 to 2 the name is typed into a dialog; on tab 3 the selected recent
				// player is added directly as kind 'F'.
				if (tabBar.getIndex() != 3) {
					//非临时表，添加好友用弹窗
				    this.actionType='F';
				    this.dialogText="\u8f93\u5165\u73a9\u5bb6\u59d3\u540d";
				    this.showDialog();
				}else {
					//临时表，添加好友直接添加
					FriendList.sendAddByName(friend.name, 'F');
				}
				break;
				
			case 616: {
				//屏蔽
			    //在单个玩家列表下，并且不在黑名单的情况下，屏蔽直接使用当前选择的玩家对象
				byte tab = tabBar.getIndex();
				// Tab 2 and an empty or unselected friend list always ask for a name, while tab 3
				// always uses the selection. E.g. tab 0 with row 1 selected blocks that row's
				// player directly.
				if (tab!=3&&(friendList==null||friendList.getItems()==null||friendList.getSelectedIndex()<0||tab==2)){
				    //其他情况,是弹窗
				    this.actionType='B';
				    this.dialogText="\u8f93\u5165\u73a9\u5bb6\u59d3\u540d";
				    this.showDialog();
				}else {
					//选中的玩家直接添加到黑名单中
				    FriendList.sendAddByName(friend.name, 'B');
				}
				break;
			}
			
			case 614:
				if(friend != null) {
					//直接邀请
				    TeamManager.sendInvite(-1, friend.name);
				}
			    break;

			case 617:
				//加为好友
			    FriendList.sendAddByName(friend.name, 'F');
				break;
				
			case 752:
				//发送鲜花
				//未选择好友
				if(friend == null) {
				    return;
				}else if(friend.status == 1) {
					//不在线
					UiManager.openSimplePopup("ta\u4e0d\u5728\u7ebf\u54e6\uff01\u8fd8\u662f\u7b49ta\u4e0a\u7ebf\u540e\uff0c\u60a8\u518d\u8868\u8fbe\u60a8\u7684\u503e\u6155\u4e4b\u60c5\u5427\uff01");
					return;
				}
				// Reached only for a selected player whose status is not 1, the offline marker.
				ChatPanel.instance.promptFlowerCount(friend.id);
				break;
				
			case 622:
				//传送
				//未选择好友
				if(friend == null) {
					return;
				}else if(friend.status == 1) {
					//未上线
					UiManager.openSimplePopup("\u60a8\u7684\u914d\u5076\u4e0d\u5728\u7ebf\u5440\uff0c\u60a8\u8fd8\u662f\u7b49ta\u5728\u7ebf\u518d\u5c1d\u8bd5\u4f20\u9001\u5427\u3002");
					return;
				}
				FriendList.requestOnlineList();
				break;
				
			case 615:
				//帮派邀请
				BangManager.invitePlayer(-1, friend.name);
				break;
				
			case 611:
				// Created on first use and reused afterwards; refreshFlag is set only at creation.
				if(chatWindow == null) {
					chatWindow = new ChatPanel2();
					chatWindow.refreshFlag = 1;
				}
				//密语聊天
				UiManager.addWindow(this.chatWindow);
				chatWindow.openInput(false, friend.name, friend.id);
				break;
				
			case 620: {
				//在好友或屏蔽列表中，移除选中的玩家
				//遍历列表，找到选中的玩家并执行删除
				byte tabType;
				Vector summarylist;
				// Type 70 picks the friends vector, any other the blacklist; 70 is 'F' and 66 is
				// 'B', so kind compares against the same code.
				if ((tabType=this.getActiveType())==70){
					summarylist=FriendList.friends;
				}else{
					summarylist=FriendList.blacklist;
				}
				// The selection does not change inside the loop, so the remove request goes out at
				// most once, when the selected index is below the vector size and the entry kind
				// matches the tab.
				for(int i=0;i<summarylist.size();++i) {
					friend=this.getSelectedPlayer();
					if (friend != null && friend.kind == tabType&&this.friendList.getSelectedIndex()==i) {
			            // Stored as background so event 519 can close it.
			            this.background=UiManager.openSimplePopup("\u6b63\u5728\u5220\u9664");
				        FriendList.sendRemoveById(friend.id);

					}
				}
				break;
			}

				
			case 612:
				// Created once; later calls reuse it and only refill the compose form with the
				// name.
				if(mailWindow == null) {
					mailWindow = new MailScreen();
					mailWindow.autoReturn = 1;
				}
				UiManager.addWindow(this.mailWindow);
				this.mailWindow.showComposeForm(friend.name);
				break;
				
			case 613:
			    //查看玩家信息
				PlayerViewScreen.playerId = friend.id;
				UiManager.openUI("UIViewPlayer");
				break;
		}

	}
	
	public final void paintScreen(Graphics canvas) {
		//绘制对话框
		this.tabBar.paint(canvas);
		
		//绘制选项卡
		for (int i=0;i<this.tabX.length;++i){
			
			// Each label is centred at tabX + 45, y 18, e.g. tab 1 at x 248.
			short labelX=45;
			short labelY=18;
			GraphicUtil.drawOutlinedString(canvas, this.tabLabels[i], tabX[i]+labelX, labelY, 16554754, 0, ANCHOR_CENTER);
		}
		
		//根据当前的菜单项判断如何绘制
		byte tabId = tabBar.getIndex();
		
		// Tabs 0 and 2 draw the same friendList, whose rows refreshList reloads for the active
		// tab's type.
		switch (tabId) {
			case 0:
			case 2:
			    //绘制好友列表
				if(friendList != null) {
					friendList.paint(canvas);
					MenuItem[] menuItems=this.friendList.getItems();
					// The hint appears only over an empty list, and drawHint skips it if it was
					// never set.
					if (menuItems==null||menuItems.length<=0){
						this.drawHint(canvas);
					}
				}
				break;
				
			case 3:
			    //临时列表
				if(blockedList != null) {
					blockedList.paint(canvas);
					MenuItem[] menuItems = this.blockedList.getItems();
					if(menuItems == null || menuItems.length <= 0) {
					    //绘制提示信息
						this.drawHint(canvas);
					}
				}
				break;
				
			case 1:
			    //夫妻界面
				if(spouseList != null) {
					spouseList.paint(canvas);
					MenuItem[] menuItems = this.spouseList.getItems();
					if(menuItems == null || menuItems.length <= 0) {
					    //绘制提示信息
						this.drawHint(canvas);
					}
				}
				break;
				
			default:
				break;
		}
		
	}
	
	private void drawHint(Graphics canvas) {
		if(this.hintText == null) {
		    return;
		}
		//按行绘制提示
		GraphicUtil.drawWrappedText(canvas, hintText, GraphicUtil.marginX, MainGameCanvas.viewHeight >> 2, ANCHOR_LEFT, GraphicUtil.contentWidth);
	}	
	
	public final void onEnter() {
		// tabBar must exist before the lists, since loadFriendList and loadBlockedList read its
		// index.
		this.tabBar = new DialogWindow(DialogWindow.FRAME_16, "");
		//列表各列的位置、对齐、宽度和颜色
		int[] x= new int[]{35, 310, 360, 420, 500};
		byte[] align= new byte[]{0, 1, 0, 0, 0};
		int[] width= new int[]{200, 40, 100, 100, 100};
		int[] color= new int[]{0xf5e2a8, 0, 0xf5e2a8, 16554754, 0};
		//创建好友列表
		this.friendList = new PagedList(GraphicUtil.marginX,
				                               GraphicUtil.marginY,
				                               MainGameCanvas.viewWidth-100,
				                               200,
				                               200,
				                               GraphicUtil.fontHeight,
				                               this.loadFriendList(),
				                               this);
		this.friendList.setColumns(x, color, width, align);
		this.friendList.pagerVisible = true;
		//创建夫妻列表
		this.spouseList = new PagedList(GraphicUtil.marginX,
				                               GraphicUtil.marginY, 
				                               MainGameCanvas.viewWidth-100, 
				                               200,
				                               200,
				                               GraphicUtil.fontHeight,
				                               this.loadFriendList(),
				                               this);
		spouseList.setColumns(x, color, width, align);
		
		//重置一下数据
		x=new int[]{70, 405};
		align=new byte[]{0, 0};
		width=new int[]{320, 150};
		color=new int[]{0xf5e2a8, 0};
		//创建临时列表
		this.blockedList = new PagedList(GraphicUtil.marginX,
				                                GraphicUtil.marginY,
				                                MainGameCanvas.viewWidth-100, 
				                                200,
				                                200,
				                                GraphicUtil.fontHeight,
				                                this.loadBlockedList(),
				                                this);
		this.blockedList.pagerVisible = true;
		// Registered here and removed in onExit.
		EventBus.addListener((short)519, this);
		this.blockedList.setColumns(x, color, width, align);

	}
	
	public final void onUpdate() {
		this.tabBar.update();
		// Input 9 opens the menu and 10 hides the window; the active list still handles input in
		// the same frame.
		if(checkInput(9, true)){
			//打开菜单
            this.showMenu();
		}else if(checkInput(10, true)){
            //关闭窗体
			this.hide();
		}	  
		//其他情况下，根据当前选项卡交给对应的列表处理
		byte tabId = this.tabBar.getIndex();
		switch(tabId) {
			case 0:
			case 2:
			    //table0 & table2, use friendlist
				this.friendList.handleInput();
				break;
			case 1:
				//table1, use spouselist
				this.spouseList.handleInput();
				break;
			case 3:
				//table3,use blockedList
				this.blockedList.handleInput();
				break;
		}
		// Key state is cleared after the list has read it, so nothing carries into the next frame.
		KeyState.clearAll();
	}
	
	private void showMenu() {
		// commandList, lableList and disabledList are parallel; disabledList stays null when
		// nothing is disabled.
		int[] commandList = null;
		String[] lableList= null;
		byte[] disabledList= null;
		byte tabId = this.tabBar.getIndex();
		//根据当前选中的选项卡，展示不同的菜单
		switch(tabId) {
			case 0:
			    //0号菜单-好友
				if (this.canAddFriend(tabId)){
					//需要绘制添加好友
					commandList= new int[]{610};
					lableList= new String[]{"\u6dfb\u52a0\u597d\u53cb"};
				}else{
					FriendEntry friendEntry = this.getSelectedPlayer();
					if(friendEntry != null && friendEntry.status==1) {
						//好友离线，部分功能不可用
				        commandList = new int[]{611, 612, 613, 614, 615, 610, 620, 616, 752};
				        lableList = new String[]{"\u5bc6\u8bed\u804a\u5929", "\u53d1\u9001\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u7ec4\u961f\u9080\u8bf7", "\u5e2e\u6d3e\u9080\u8bf7", "\u6dfb\u52a0\u597d\u53cb", "\u5220\u9664\u597d\u53cb", "\u5c4f\u853d\u73a9\u5bb6", "\u8d60\u9001\u9c9c\u82b1"};
				        // For an offline friend, 1 marks the entries for commands 611, 613, 614
				        // and 615.
				        disabledList = new byte[]{1, 0, 1, 1, 1, 0, 0, 0, 0};
					}else {
						commandList = new int[]{611, 612, 613, 614, 615, 610, 620, 616, 752};
						lableList = new String[]{"\u5bc6\u8bed\u804a\u5929", "\u53d1\u9001\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u7ec4\u961f\u9080\u8bf7", "\u5e2e\u6d3e\u9080\u8bf7", "\u6dfb\u52a0\u597d\u53cb", "\u5220\u9664\u597d\u53cb", "\u5c4f\u853d\u73a9\u5bb6", "\u8d60\u9001\u9c9c\u82b1"};
					}
				}
				// 好友
				break;
			case 1:
				//伴侣的各种功能
				
				FriendEntry spouseFriendEntry = this.getSelectedPlayer();
				if(spouseFriendEntry != null && spouseFriendEntry.status==1) {
				    //离线不可传送
					commandList= new int[]{611, 612, 613, 614, 615, 752, 622};
					lableList= new String[]{"\u5bc6\u8bed\u804a\u5929", "\u53d1\u9001\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u7ec4\u961f\u9080\u8bf7", "\u5e2e\u6d3e\u9080\u8bf7", "\u8d60\u9001\u9c9c\u82b1", "\u592b\u59bb\u4f20\u9001"};
					// For an offline spouse, commands 611, 613, 614, 615 and 622 are marked.
					disabledList= new byte[]{1, 0, 1, 1, 1, 0, 1};
				}else {
					commandList= new int[]{611, 612, 613, 614, 615, 752, 622};
					lableList= new String[]{"\u5bc6\u8bed\u804a\u5929", "\u53d1\u9001\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u7ec4\u961f\u9080\u8bf7", "\u5e2e\u6d3e\u9080\u8bf7", "\u8d60\u9001\u9c9c\u82b1", "\u592b\u59bb\u4f20\u9001"};
				}

				//夫妻
				break;
			case 2:
			    //菜单2-屏蔽
				if (this.canAddFriend(tabId)){
					commandList= new int[]{616};
					lableList= new String[]{"\u5c4f\u853d\u73a9\u5bb6"};
				}else {
					commandList = new int[]{616, 620, 617};
					lableList = new String[]{"\u5c4f\u853d\u73a9\u5bb6", "\u53d6\u6d88\u5c4f\u853d", "\u52a0\u4e3a\u597d\u53cb"};
				}
				
				//屏蔽
				break;
			case 3:
				// An empty tab 3 list sets no arrays, so no menu opens.
				if (!this.canAddFriend(tabId)){
					//临时列表
					commandList= new int[]{611, 612, 613, 614, 615, 610, 616};
					lableList= new String[]{"\u5bc6\u8bed\u804a\u5929", "\u53d1\u9001\u90ae\u4ef6", "\u67e5\u770b\u73a9\u5bb6", "\u7ec4\u961f\u9080\u8bf7", "\u5e2e\u6d3e\u9080\u8bf7", "\u6dfb\u52a0\u597d\u53cb", "\u5c4f\u853d\u73a9\u5bb6"};
				}
		}
		// Both arrays stay null only for an empty tab 3 list or an unknown tab.
		if(commandList != null && lableList != null) {
			UiManager.pushWindow(new Menu2(commandList, lableList, disabledList, this));
			this.tabBar.toggleButtonLabel();
		}
	}
	
	/**
	 * True only when tab 0, 2 or 3 has a null or empty list; tab 1 and any other index give false.
	 */
	private boolean canAddFriend(int tabId) {
		//列表为空时返回 true
		MenuItem[] items;
		switch(tabId) {
			case 0:
			case 2:
				if ((items = (MenuItem[])this.friendList.getItems()) !=null&&items.length >0) {
					return false;
				}else {
					return true;
				}
			case 1:
				//夫妻
				return false;
			case 3:
				if ((items = (MenuItem[])this.blockedList.getItems()) !=null&&items.length >0) {
					return false;
				}else {
					return true;
				}
		}
		return false;
	}
	
	private void showDialog() {
		// This screen is the callback, so the result arrives in onConfirm.
		this.dialog=new ConfirmTextBox(this.dialogText,null,100,0, this);
		this.showDisplayable(dialog);
	}
	
	public final void onConfirm(boolean success) {
		
		// The typed name is sent with actionType; the display returns to the core thread whether
		// or not it was confirmed.
		if (success){
			String friendName=this.dialog.getString();
			FriendList.sendAddByName(friendName, actionType);
		}
		this.showDisplayable(JuiceMIDlet.coreThread);
	}
	
	private FriendEntry getSelectedPlayer() {
		byte tabId;
		// Tabs 0 to 2 go through getActiveType; tab 3 reads recentPlayers with the tab 3 list's
		// selection.
		if ((tabId=tabBar.getIndex())!=3){
			byte activeType = getActiveType();
			Vector summaryList=new Vector();
			int selectedIndex  =-1;
			switch (activeType){
			    case 70:
			        summaryList=FriendList.friends;
			        selectedIndex=friendList.getSelectedIndex();
			        break;
			    case 67:
			        // The spouse tab builds a one-element vector from FriendList.self, so only
			        // index 0 resolves; with self null the result is null.
			        if (FriendList.self!=null){
			        	summaryList.addElement(FriendList.self);
			        }
			        selectedIndex=spouseList.getSelectedIndex();
			        break;
			    case 66:
			        summaryList=FriendList.blacklist;
			        selectedIndex=friendList.getSelectedIndex();
			        break;
			    default:
			        break;
			}
			int summaryLength=summaryList.size();
			// Out-of-range or -1 selections return null, e.g. index 3 in a three-entry vector.
			if (summaryLength>0&&selectedIndex<summaryLength&&selectedIndex>=0){
				return (FriendEntry)summaryList.elementAt(selectedIndex);
			}else{
				return null;
			}
		}else{
			//临时好友
			int selectedIndex=blockedList.getSelectedIndex();
			int summaryLength=FriendList.recentPlayers.size();
			if (selectedIndex>=0 &&selectedIndex<summaryLength){
				return (FriendEntry)FriendList.recentPlayers.elementAt(selectedIndex);
			}else{
				return null;
			}
		}
	}
	
	public final void onMessage(Packet packet) {
		
	}
	
	public final void onEvent(int eventId, Object data) {
		switch(eventId) {
			case 519:
				refreshList();
				// Releases the popup saved in background.
				releaseBackground();
				break;
			default:
				break;
		}	
	}
	
	public final boolean handleTouch(int mx, int my) {
		// The base class gets the touch first, then the active list, then the tab hit rects.
		boolean touch = super.handleTouch(mx, my);
		if(touch) {
			return true;
		}
		//拦截落在表格内的事件
		byte tabId = tabBar.getIndex();
		switch(tabId) {
			case 0:
			case 2:
				if(friendList != null && friendList.handlePointerPressed(mx, my)) {
					return true;
				}
				break;
			case 1:
				if(spouseList != null && spouseList.handlePointerPressed(mx, my)) {
					return true;
				}
				break;
			case 3:
				if(blockedList != null && blockedList.handlePointerPressed(mx, my)) {
					return true;
				}
				break;
			default:
				break;
		}
		
		for(int i=0;i<this.tabX.length;++i) {
			// Hit rect starts at tabX[i], y 18, with 90 and 30 passed as its extent.
			if (GraphicUtil.isPointInRect(mx, my, tabX[i], 18, 90, 30)) {
				switch(i) {
					case 0:
					    // Only a real tab change sets frame and index and reloads; tapping the
					    // current tab is consumed without a reload.
					    if (this.tabBar.frameType != DialogWindow.FRAME_16) {
					    	this.tabBar.setFrame(DialogWindow.FRAME_16);
				            this.tabBar.index = 0;
				            refreshList();
				            return true;
				        }
						return true;
					case 1:
					    if (this.tabBar.frameType != DialogWindow.FRAME_17) {
					    	this.tabBar.setFrame(DialogWindow.FRAME_17);
				            this.tabBar.index = 1;
				            refreshList();
				            return true;
				        }else {
				        	return true;
				        }
					case 2:
					    if (this.tabBar.frameType != DialogWindow.FRAME_18) {
					    	this.tabBar.setFrame(DialogWindow.FRAME_18);
				            this.tabBar.index = 2;
				            refreshList();
				            return true;
				        }else {
				        	return true;
				        }
					case 3:
					    if (this.tabBar.frameType != DialogWindow.FRAME_19) {
					    	this.tabBar.setFrame(DialogWindow.FRAME_19);
				            this.tabBar.index = 3;
				            refreshList();
				            return true;
				        }else {
				        	return true;
				        }
			      }
			}
		}
		// Every path returns true, so this screen consumes any touch.
		return true;
	}
	
	private void refreshList() {
		// Cleared first because the load methods set a hint only when the list is empty; otherwise
		// a stale hint would remain.
		this.hintText="";
		this.hintText="";
		byte tabId = this.tabBar.getIndex();
		switch(tabId) {
		case 0:
			// Tabs 0 and 2 both refill friendList; getActiveType makes the difference, 70 versus
			// 66.
			friendList.setItems(this.loadFriendList());
			break;
		case 1:
			spouseList.setItems(this.loadFriendList());
			break;
		case 2:
			friendList.setItems(this.loadFriendList());
			break;
		case 3:
			blockedList.setItems(this.loadBlockedList());
			break;
		}	
	}
	
	private MenuItem[] loadFriendList() {
		byte typeCode=this.getActiveType();
		// typeCode is 70, 67 or 66, or 0 on tab 3.
		MenuItem[] menuItems=FriendList.buildRows(typeCode);
		byte tabId = tabBar.getIndex();
		if(menuItems == null || menuItems.length == 0) {
			switch(tabId) {
			
				case 0:
				      this.hintText="\u60a8\u6682\u65f6\u8fd8\u6ca1\u6709\u597d\u53cb\uff0c\u7ed3\u8bc6\u4f19\u4f34\u53ef\u4ee5\u795d\u60a8\u5728\u4fee\u4ed9\u9053\u8def\u4e0a\u4e8b\u534a\u529f\u500d\u3002 ";
					  break;
				case 1:
				    // On the spouse tab the hint depends on whether GameState typeIndex is 1.
				    if (GameState.instance.typeIndex==1){
				        this.hintText="\u60a8\u6ca1\u6709\u627e\u5230\u7f18\u5b9a\u4eca\u751f\u7684\u4f34\u4fa3\uff0c\u63a8\u8350\u62dc\u8bbf\u4e0b\u4e1c\u7687\u57ce\uff0870\uff0c57\uff09\u82b1\u5a92\u5a46\u3002";
				    }else{
				    	this.hintText="\u60a8\u6ca1\u6709\u627e\u5230\u7f18\u5b9a\u4eca\u751f\u7684\u4f34\u4fa3\uff0c\u63a8\u8350\u62dc\u8bbf\u4e0b\u660a\u5929\u57ce\uff0859\uff0c57\uff09\u5218\u5a92\u5a46\u3002";
				    }
				    break;
				case 2:
				    this.hintText="\u60a8\u6ca1\u6709\u5c4f\u853d\u4efb\u4f55\u73a9\u5bb6\uff0c\u60a8\u53ef\u4ee5\u5c06\u90a3\u4e9b\u8ba8\u538c\u6363\u4e71\u7684\u4eba\u653e\u5230\u6b64\u5217\u8868\u4e2d\u3002 ";
				    break;
			}
		}
		return menuItems;
	}
	
	private MenuItem[] loadBlockedList() {
		MenuItem[] menuItems=FriendList.buildRecentRows();
		// The hint is set only when tab 3 is active, since onEnter calls this on any tab.
		if (menuItems.length<=0){
			byte tabId = tabBar.getIndex();
			if (tabId==3){
				this.hintText="\u4e0e\u60a8\u53d1\u751f\u8fc7\u4ea4\u4e92\u7684\u73a9\u5bb6\u4f1a\u6682\u65f6\u6dfb\u52a0\u81f3\u6b64\uff0c\u60a8\u53ef\u4ee5\u8fdb\u884c\u66f4\u591a\u4ea4\u4e92\u3002";
			}
		}
		return menuItems;
	}
	
	private byte getActiveType() {
		//选项卡对应的列表类型
		byte tabId = tabBar.getIndex();
		// The codes equal chars 'F', 'C' and 'B', matching FriendEntry.kind; tab 3 gives 0 and is
		// handled separately in getSelectedPlayer.
		switch (tabId){
		    case 0:
		    	return 70;
		    case 1:
		    	return 67;
		    case 2:
		    	return 66;
		}
		return 0;
	}
}
