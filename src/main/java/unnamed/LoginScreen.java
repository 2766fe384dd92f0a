/*
 * Runs the login flow: it starts a connection on a background thread, receives the server list,
 * lets the user pick a server, asks to connect to it, then shows a login or registration form and,
 * once the server accepts, opens the role list. A single byte `state` ties the parts together.
 * Message handlers and the form and command callbacks set it, `onUpdate` acts on it, and
 * `paintScreen` picks the status text from it. `onEnter` registers the screen for the same sixteen
 * event codes that `onExit` removes. The static `CharacterSelectScreen.enterPending` flag makes
 * the screen connect and log in with stored credentials without asking the user.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends UiScreen implements ResponseHandler, CommandListener {
	/**
	 * Starts at -10. The first paint moves it to 0, and the next update then starts connecting
	 * (8). Other values: 2 is the server list, 5 connecting to a server, 6 logging in, 7
	 * registering, 3 opening the role list and 4 hiding.
	 */
	byte state = (byte) -10;
	private PagedList serverList;
	/**
	 * Holds one record per row of `serverList`, in the same order, so a list index is also an
	 * index into this array.
	 */
	private StringRecord[] servers;
	/**
	 * Set to the listed server whose name equals the stored account token. While `enterPending` is
	 * set, `onUpdate` uses it to connect automatically.
	 */
	private StringRecord selectedServer;
	private InputForm loginForm;
	private InputForm registerForm;
	/**
	 * Chooses the form shown after a server accepts the connection: 0 shows the login form and 1
	 * builds a new registration form.
	 */
	public static byte registerMode;
	private DialogWindow serverDialog;
	private ScrollingText statusBar;
	/**
	 * Holds the x of the previous-page button, the y shared by both page buttons, and the x offset
	 * from the previous to the next button. `handleTouch` reads it.
	 */
	private int[] buttonLayout = {45, 180, 520};

	public final void onEnter() {
		EventBus.addListener((short) 10000, this);
		EventBus.addListener((short) 10002, this);
		EventBus.addListener((short) 202, this);
		EventBus.addListener((short) 206, this);
		EventBus.addListener((short) -610, this);
		EventBus.addListener((short) -620, this);
		EventBus.addListener((short) -630, this);
		EventBus.addListener((short) -640, this);
		EventBus.addListener((short) -650, this);
		EventBus.addListener((short) -660, this);
		EventBus.addListener((short) -670, this);
		EventBus.addListener((short) -680, this);
		EventBus.addListener((short) -692, this);
		EventBus.addListener((short) -693, this);
		EventBus.addListener((short) -694, this);
		EventBus.addListener((short) -1300, this);

		// Loads the account first so the login form below can be pre-filled with the stored name
		// and password.
		GameController.loadAccount();

		this.loginForm = new InputForm("登  录");
		this.loginForm.addConfirmCommand();
		this.loginForm.addBackCommand();
		this.loginForm.addTextField("账号", GameController.accountName, 25,
				TextField.ANY);
		this.loginForm.addTextField("密码", GameController.accountPassword, 25,
				TextField.PASSWORD);
		this.loginForm.setCommandListener(this);

		serverDialog = new DialogWindow(DialogWindow.FRAME_7, "服务器登录");
		serverDialog.rightLabel = "确定";

		statusBar = new ScrollingText("", 24, 280, 592,
				0xffff00);

	}

	/**
	 * The task gets this screen. The shown code does not set state 1 itself, so that value and the
	 * server list request come from outside this class.
	 */
	private void startConnect() {
		state = 8;
		Thread connector = new Thread(new StartupTask(this));
		connector.start();
	}

	public final void onUpdate() {
		// `showHome` sets state 4, so later updates fall into case 4 and keep hiding the screen.
		if (checkInput(10, true)) {
			hide();
			showHome();
		}
		switch (state) {
			case 0:
				startConnect();
				return;
			case 1:
				return;
			case 2:
				// During automatic entry the server list takes no input. `connectServer` moves the
				// state to 5, so the connect request goes out once and is not repeated every
				// frame.
				if (serverList != null) {
					if (CharacterSelectScreen.enterPending == true
							&& selectedServer != null) {
						connectServer(GameController.accountToken);
						return;
					} else {
						serverList.handleInput();
					}
				} else if (checkInput(9, true)) {
					startConnect();
					return;
				}
				break;
			case 5:
				return;
			case 6:
				return;
			case 7:
				return;
			// Opens the role list once, then moves to 4 so later updates only hide this screen.
			case 3:
				UiManager.openUI("RoleList");
				state = 4;
				return;
			case 4:
				hide();
				break;
		}
	}

	private void showHome() {
		state = 4;
		HomeScreen ins = new HomeScreen(false);
		UiManager.addWindow(ins);
	}

	/**
	 * Draws in layers. The dialog frame goes first, then the account and last-server line when a
	 * server is selected, then the list or the failure text, and last the status text for the
	 * current state over the full-screen clip.
	 */
	public final void paintScreen(Graphics g) {
		serverDialog.paint(g);

		LoginScreen _this = this;
		Graphics gg = g;
		if (_this.selectedServer != null) {
			StringBuffer s = new StringBuffer("/Y0xff0000账户名称：y//Y0x00ff00");
			s.append(GameController.accountName);
			s.append(" y/");
			gg = g;
			_this = this;

			TextLayout.drawText(gg, s.toString(), 130,
					GraphicUtil.marginY, 200);
			TextLayout.drawTextColored(gg, "上次登录：", 130, 100, 500,
					0xffff00);
			// Draws right after the previous text, starting where `TextLayout.curX` was left, so
			// the server description follows the label on the same line.
			TextLayout.drawTextColored(gg, _this.selectedServer.description,
					TextLayout.curX, 100, 500, 0xffff00);
		}

		gg = g;
		_this = this;
		if (_this.serverList != null) {
			_this.serverList.paint(gg);
			GraphicUtil.drawSideIcons(gg, (byte) 0, 60, 180, 520);
			_this.statusBar.draw(gg);
		} else {
			if (_this.state == 2) {
				TextLayout.drawTextColored(gg, "获取服务器列表失败，请点击左软键重试。", 20, 120, 600, 0xff0000);
			}
		}

		gg.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
		switch (state) {
			// Painting the first frame is what moves the state to 0. Connecting therefore starts
			// on the update after something has been drawn.
			case -10:
				state = 0;
				drawString(g, "正在连接", 320,
						180, ANCHOR_CENTER);
				return;
			case 0:
			case 8:
				drawString(g, "正在连接...", 320,
						180, ANCHOR_CENTER);
				return;
			case 1:
				drawString(g, "正在请求服务器列表", 320,
						180, ANCHOR_CENTER);
				return;
			case 2:
				break;
			case 5:
				drawString(g, "正在连接游戏服务器", 320,
						180, ANCHOR_CENTER);
				return;
			case 6:
				drawString(g, "正在登录", 320,
						180, ANCHOR_CENTER);
				return;
			case 7:
				drawString(g, "正在注册", 320,
						180, ANCHOR_CENTER);
				return;
			default:
				return;
		}
	}

	public final void onExit() {
		EventBus.removeListener((short) 10000, this);
		EventBus.removeListener((short) 10002, this);
		EventBus.removeListener((short) 202, this);
		EventBus.removeListener((short) 206, this);
		EventBus.removeListener((short) -610, this);
		EventBus.removeListener((short) -620, this);
		EventBus.removeListener((short) -630, this);
		EventBus.removeListener((short) -640, this);
		EventBus.removeListener((short) -650, this);
		EventBus.removeListener((short) -660, this);
		EventBus.removeListener((short) -670, this);
		EventBus.removeListener((short) -680, this);
		EventBus.removeListener((short) -692, this);
		EventBus.removeListener((short) -693, this);
		EventBus.removeListener((short) -694, this);
		EventBus.removeListener((short) -1300,
				this);

	}


	/**
	 * Codes 10000, 11000 and 29000 all connect to the highlighted server. 11500 only refreshes the
	 * detail text for the new selection.
	 */
	public final void onKey(int keyCode) {
		switch (keyCode) {
			case 10000:
				connectServer(null);
				return;
			case 11000:
				connectServer(null);
				return;
			case 11500:
				updateSelectedInfo();
				break;
			case 29000:
				connectServer(null);
				return;
		}
	}

	/**
	 * Shows the detail string of the highlighted server in the status bar. It also measures that
	 * string with the shared font, so the bar knows how wide the text is.
	 */
	private void updateSelectedInfo() {
		if (serverList == null)
			return;
		int p;
		if ((p = serverList.getSelectedIndex()) < 0)
			return;

		StringRecord r;
		if ((r = servers[p]) != null) {
			statusBar.text = r.detail;
			statusBar.textWidth = GraphicUtil.font
					.stringWidth(r.detail);
		}
	}

	/**
	 * Each case maps one server message type to its handler. Other types are ignored.
	 */
	public final void onMessage(Packet msg) {
		switch (msg.type) {
			case 202:
				this.enterServer(msg);
				return;
			case 206:
				register(msg);
				return;
			case 10000:
				this.listServers(msg);
				return;
			case 10002:
				this.chooseServer(msg);
				break;
		}
	}

	private void chooseServer(Packet msg) {
		byte flag;
		// Flag 1 means the server accepted the connection. During automatic entry, login goes
		// straight on with the stored name and password, with no form.
		if ((flag = msg.readByte()) == 1) {
			if (CharacterSelectScreen.enterPending == true) {
				login(GameController.accountName,
						GameController.accountPassword,
						"SH");
				return;
			} else if (registerMode == 0) {
				showDisplayable(loginForm);
			} else if (registerMode == 1) {
				this.registerForm = new InputForm("注  册");
				this.registerForm.addConfirmCommand();
				this.registerForm.addBackCommand();
				this.registerForm
						.addTextField("账号（2~16个字符，支持英文、数字和“_”，不区分大小写）", "",
								16, TextField.ANY);
				this.registerForm
						.addTextField("密码（2~16个字符，支持英文、数字和“_”，区分大小写）", "",
								16, TextField.PASSWORD);
				this.registerForm.addTextField("确认密码", "", 16,
						TextField.PASSWORD);
				this.registerForm.setCommandListener(this);
				showDisplayable(this.registerForm);
			}
		} else {
			CharacterSelectScreen.enterPending = false;
			UiManager.openSimplePopup("不能连接到该服务器，请重试");
			state = 2;
		}
	}

	/**
	 * Reads a count byte, then one record per server: description, name, detail and a kind byte.
	 * Matching records become `selectedServer`, and automatic entry is turned off when none
	 * matched.
	 */
	private void listServers(Packet msg) {
		byte x;
		System.out.println("UIServers.listServers() server cnt " + (x = msg.readByte()));
		servers = new StringRecord[x];
		for (int i = 0; i < x; i++) {
			StringRecord rec = new StringRecord();
			rec.description = msg.readString();
			rec.name = msg.readString();
			rec.detail = msg.readString();
			rec.kind = msg.readByte();
			servers[i] = rec;
			if (rec.name.equals(GameController.accountToken)) {
				selectedServer = rec;
			}
		}
		if (selectedServer == null) {
			CharacterSelectScreen.enterPending = false;
		}
		refreshServerList();
		updateSelectedInfo();
	}

	/**
	 * Result 1 means success. Codes 0 and 2 to 6 reopen the form with a matching alert, 7 means
	 * registration is closed, and any other value shows a general failure.
	 */
	private void register(Packet msg) {
		LoginScreen _this = this;
		String info;
		switch (msg.readByte()) {
			case 1:
				_this.state = 3;
				showCoreScreen();
				// Stores the new account with the name of the highlighted server, or an empty
				// server name when no list was received.
				if (_this.registerForm != null) {
					String serverName = "";
					if (_this.servers != null)
						serverName = _this.servers[_this.serverList.getSelectedIndex()].name;

					GameController.saveAccount(
							_this.registerForm.getFieldText(0),
							_this.registerForm.getFieldText(1), serverName);
				}
				return;
			case 0:
				showDisplayable(_this.registerForm);
				info = "账号名称不能空";
				showAlert(info);
				return;
			case 2:
				showDisplayable(registerForm);
				info = "账号名称已被使用";
				showAlert(info);
				return;
			case 7:
				info = "注册尚未开放。";
				showAlert(info);
				_this.state = 2;
				// Registration being closed also schedules KeyState.setDown(10), unlike the other
				// results.
				KeyState.setDown(10);
				return;
			case 3:
				showDisplayable(_this.registerForm);
				info = "账号名称不能含有非法字符";
				showAlert(info);
				return;
			case 4:
				showDisplayable(_this.registerForm);
				info = "账号名称不能含有敏感词";
				showAlert(info);
				return;
			case 5:
				showDisplayable(_this.registerForm);
				info = "密码为空";
				showAlert(info);
				return;
			case 6:
				showDisplayable(registerForm);
				info = "密码不一致";
				showAlert(info);
				return;
			default:
				showDisplayable(registerForm);
				info = "注册失败！";
				showAlert(info);
				return;
		}
	}

	/**
	 * Every result except 10 ends below: the server's text is shown, automatic entry is cleared,
	 * and the state returns to 2. Codes 7 to 9 and 11 and unknown codes reopen the login form, and
	 * 12 to 15 return to the core screen.
	 */
	private void enterServer(Packet msg) {
		LoginScreen _this = this;
		byte result = msg.readByte();
		// the server sends the text shown to the user
		String info = msg.readString();
		switch (result) {
			case 7:
			case 8:
			case 9:
			case 11:
				showDisplayable(_this.loginForm);
				break;
			case 10:
				_this.state = 3;
				showCoreScreen();
				if (_this.loginForm != null)
					try {
						String s = "";
						if (_this.servers != null)
							s = _this.servers[_this.serverList.getSelectedIndex()].name;
						GameController.saveAccount(
								_this.loginForm.getFieldText(0),
								_this.loginForm.getFieldText(1), s);
					} catch (Exception exception1) {
						exception1.printStackTrace();
					}
				return;
			case 12:
			case 13:
			case 14:
			case 15:
				showCoreScreen();
				break;
			default:
				showDisplayable(_this.loginForm);
				break;
		}
		showAlert(info);
		CharacterSelectScreen.enterPending = false;
		_this.state = 2;
	}

	private void connectServer(String key) {
		// State is set to 5 only after the checks, so an early return with no list or no
		// selection leaves the screen in the state it was in.
		StringRecord record = null;
		// A non-empty key, such as the stored token during automatic entry, skips every list check
		// and is sent as the server name as it is.
		if (key == null || key.equals("")) {
			if (serverList == null) {
				return;
			} else if (serverList.getSelectedIndex() < 0
					|| (record = servers[serverList
					.getSelectedIndex()]) == null) {
				UiManager.openSimplePopup("请先选择登录服务器。");
				return;
			} else if (record.kind == 0) {
				UiManager.openSimplePopup("该服务器正在维护，请稍后登录。");
				CharacterSelectScreen.enterPending = false;
				state = 2;
				return;
			}
		}

		state = 5;
		// Message 10001 carries the server name, followed by 40 bytes from a freshly allocated
		// array.
		PacketWriter msg = PacketWriter.obtain((short) 10001);
		if (key != null && !key.equals("")) {
			msg.writeUTF(key);
		} else {
			msg.writeUTF(record.name);
		}
		msg.writeBytes(new byte[40]);
		NetworkClient.queuePacket(msg);
		System.out.println("UIServers.conn2Server() 正在连接服务器"
				+ this.hashCode());
		return;
	}

	/**
	 * The first call builds the list at a fixed position with three columns and highlights the row
	 * whose name matches the stored token. Later calls only swap in new rows and listener. Both
	 * paths end in state 2.
	 */
	private void refreshServerList() {
		if (serverList == null) {
			byte[] aligns = {0, 0, 0};
			int[] offsets = {130, 330, 430};
			int[] widths = {200, 100, 100};
			int[] spritesH = {16554754, 16554754, 16711680};

			serverList = new PagedList(100, 125, 440, 160, 200, 20,
					buildServerItems(), this);
			serverList.setColumns(offsets, spritesH, widths, aligns);
			if (GameController.accountToken != null) {
				for (int j = 0; j < servers.length; j++) {
					if (servers[j].name.equals(GameController.accountToken)) {
						serverList.setSelectedIndex(j);
						break;
					}
				}
			}
		} else {
			serverList.setItems(buildServerItems());
			serverList.setListener(this);
		}
		state = 2;
	}

	/**
	 * Returns null when no list has arrived. Otherwise each row has three cells: the description,
	 * an empty cell and a status tag chosen by kind.
	 */
	private MenuItem[] buildServerItems() {
		if (servers == null)
			return null;

		MenuItem[] items = new MenuItem[servers.length];
		for (int i = 0; i < servers.length; i++) {
			StringRecord record = servers[i];
			MenuItem item = new MenuItem();
			item.initCells(3);
			item.setCell(0, record.description);
			item.setCell(1, "");
			// Kind 3 and any kind not listed below keep this default tag, which is the same one
			// used for kind 0.
			String tag = "/Y0x7F7F7F维护y/";
			switch (record.kind) {
				case 0:
					tag = "/Y0x7F7F7F维护y/";
					break;
				case 1:
					tag = "/Y0xB5E61D良好y/";
					break;
				case 2:
					tag = "测试";
					break;
				case 4:
					tag = "/Y0xED1C24爆满y/";
					break;
				case 5:
					tag = "/Y0xB5E61D良好y/";
					break;
				case 6:
					tag = "/Y0x22B14C推荐y/";
					break;
			}
			item.setCell(2, tag);
			items[i] = item;
		}
		return items;
	}

	public final void commandAction(Command com, Displayable dis) {
		// Each form is checked separately, and a command is handled only when it comes from the
		// form that owns it.
		if (loginForm != null) {
			if (loginForm.isConfirm(com) && dis == loginForm) {
				login(loginForm.getFieldText(0),
						loginForm.getFieldText(1), "SH");
			} else if (loginForm.isBack(com) && dis == loginForm) {
				showCoreScreen();
				state = 2;
			}
		}

		if (registerForm != null) {
			if (registerForm.isConfirm(com) && dis == registerForm) {
				String accName = registerForm.getFieldText(0);
				String pwd = registerForm.getFieldText(1);
				String confirmPwd = registerForm.getFieldText(2);
				// Checks locally for blank fields and for matching passwords before sending
				// anything, so message 203 goes out only with both fields filled and equal.
				if (!isEmptyCredential(accName, pwd)) {
					if (pwd.equals(confirmPwd)) {
						state = 7;
						PacketWriter msg = PacketWriter
								.obtain((short) 203);
						msg.writeUTF(accName);
						msg.writeUTF(pwd);
						msg.writeUTF(confirmPwd);
						// Along with the account name, password and confirmation, message 203
						// carries the theme code byte.
						msg.writeByte(GameConfig.themeCode);
						NetworkClient.queuePacket(msg);
						System.out.println("UIServers.regist()正在注册");
					} else {
						showAlert("两次密码输入不一致");
					}
				} else {
					showAlert("账号或密码不能为空！");
				}
			} else if (registerForm.isBack(com) && dis == registerForm) {
				showCoreScreen();
				state = 2;
			}
		}
	}

	/**
	 * If a credential is blank during automatic entry, that entry is cancelled and the login form
	 * is shown. Otherwise only an alert appears, and the state does not change.
	 */
	private void login(String accName, String pwd, String platform) {
		if (isEmptyCredential(accName, pwd)) {
			if (CharacterSelectScreen.enterPending == true) {
				CharacterSelectScreen.enterPending = false;
				showAlert("快速登录失败，未存储登录账号密码信息，请重新登录！");
				showDisplayable(loginForm);
			} else {
				showAlert("账号或密码不能为空！");
			}
			return;
		}
		state = 6;
		showCoreScreen();
		PacketWriter msg = PacketWriter.obtain((short) 170);
		msg.writeUTF(accName);
		msg.writeUTF(pwd);
		msg.writeByte(GameConfig.themeCode);
		// The platform property can be missing, so it is replaced with an empty string before it
		// is written.
		String platformName = System.getProperty("microedition.platform");
		if (platformName == null) {
			platformName = "";
		}
		msg.writeUTF(platformName);
		msg.writeUTF("5800");
		msg.writeUTF(platform);

		NetworkClient.queuePacket(msg);
		System.out.println("UIServers.login()正在登录");
	}

	/**
	 * Returns true when either value is blank, according to `TextList.isBlank`.
	 */
	private static boolean isEmptyCredential(String s, String s1) {
		return TextList.isBlank(s) || TextList.isBlank(s1);
	}

	/**
	 * Touch is ignored during automatic entry. The two bottom buttons are checked before the list:
	 * the left one acts like key 29000 and the right one goes home.
	 */
	public final boolean handleTouch(int x, int y) {
		if (CharacterSelectScreen.enterPending == true) {
			return false;
		}

		if (GraphicUtil.isPointInRect(x, y, 56, 320, 82, 30)) {
			onKey(29000);
			return true;
		}
		if (GraphicUtil.isPointInRect(x, y, 501, 320, 82, 30)) {
			showHome();
			return true;
		}
		if (serverList == null)
			return false;
		else if (GraphicUtil.isPointInRect(x, y, this.buttonLayout[0],
				this.buttonLayout[1], 30, 30)) {
			this.serverList.previousPage();
			return true;
		} else if (GraphicUtil.isPointInRect(x, y, this.buttonLayout[0]
				+ this.buttonLayout[2], this.buttonLayout[1], 30, 30)) {
			this.serverList.nextPage();
			return true;
		} else {
			if (this.serverList.handlePointerPressed(x, y))
				return true;
			return false;
		}
	}

	/**
	 * Each listed code shows a message, then cancels automatic entry and goes back to the server
	 * list. Any other code leaves the state unchanged.
	 */
	public final void onEvent(int eventType, Object obj) {
		boolean needHide = true;
		switch (eventType) {
			case -1300:
				// The cast assumes event -1300 always arrives with an `Integer` error code.
				Integer code = (Integer) obj;
				UiManager
						.openSimplePopup("连接服务器失败，请检查您的网络设置并重试。ERROR CODE:"
								+ code.intValue());
				break;
			case -694:
				showAlert("两次密码输入不一致");
				break;
			case -693:
				showAlert("账号密码不能使用中文");
				break;
			case -692:
				showAlert("账号名称不能使用中文");
				break;
			case -680:
				showAlert("密码过短，不能低于2个字");
				break;
			case -670:
				showAlert("密码过长，不能超过16个字");
				break;
			case -660:
				showAlert("密码为空");
				break;
			case -650:
				showAlert("账号名称过短，不能低于2个字");
				break;
			case -640:
				showAlert("账号名称过长，不能超过16个字");
				break;
			case -620:
				showAlert("账号名称或密码不能含有敏感词");
				break;
			case -630:
				showAlert("账号名称不能空");
				break;
			case -610:
				showAlert("账号名称或密码不能含有非法字符");
				break;
			default:
				needHide = false;
		}
		if (needHide) {
			CharacterSelectScreen.enterPending = false;
			state = 2;
		}
	}

}
