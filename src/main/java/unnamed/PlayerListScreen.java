/*
 * Shows a server-supplied list of players. onEnter queues a request packet with the id from the
 * constructor, then listens for packet 940, which carries a title, column labels, an update time,
 * the player records and an action type. The records are parsed into ItemSlot2 objects, turned
 * into MenuItems for a PagedList, and the state moves from loading (10) to loaded (20). Selecting
 * a row opens a Menu2 whose chosen id comes back through onKey, either to view the player or to
 * navigate to them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerListScreen extends UiScreen implements ResponseHandler {
	private DialogWindow dialog;
	private short targetId;
	private String updateTime = "";
	private String labels[];
	private int labelXs[];
	private PagedList playerList;
	private ItemSlot2 players[];
	private int panelX;
	private int panelY;
	private int labelY;
	/**
	 * 10 while waiting for packet 940; 20 once it has been parsed.
	 */
	private byte state = 10;
	/**
	 * Read from the last byte of packet 940. 0 makes showActions do nothing, 4 offers navigation
	 * and any other value offers viewing the player.
	 */
	private byte actionType;

	public PlayerListScreen(short targetId) {
		this.targetId = targetId;
	}

	public final void onExit() {
		EventBus.removeListener((short) 940, this);
		GameState.instance.resume();
	}

	/**
	 * Receives the ids that showActions gives to Menu2 (407, 1980) as well as the dialog keys
	 * 11000 and 29000.
	 */
	public final void onKey(int keyCode) {
		ItemSlot2 target = getSelectedPlayer();
		switch (keyCode) {
		case 11000:
		case 29000:
			showActions();
			break;
		case 1980:
			switch (GameConfig.platform) {
			case 10:
				PlayerViewScreen.playerId = target.index;
				UiManager.openUI("UIViewPlayer");
				refresh();
				return;
			}
			break;
		case 407:
			if (target == null)
				return;
			if (target == null || target.index < 0)
				UiManager.openSimplePopup("未找到寻路信息");
			PathNavigator.setTarget(target.index);
			hide();
			break;
		}
		refresh();
	}

	public final void paintScreen(Graphics g) {
		switch (GameConfig.platform) {
		case 10:
			dialog.paint(g);
			break;
		}
		switch (state) {
		case 10:
			setColor(g, 0xFF0000);
			drawString(g, "正在加载信息...", MainGameCanvas.screenWidth >> 1, MainGameCanvas.screenHeight >> 1,
					ANCHOR_CENTER);
			// Returning here skips the page indicator while the data is still loading.
			return;
		case 20:
			if (players != null && players.length == 0) {
				drawString(g, "无", MainGameCanvas.screenCenterX, 80, ANCHOR_CENTER);
			} else {
				if (labels != null)
					for (int i = 0; i < labels.length; i++)
						drawString(g, labels[i], labelXs[i], labelY, ANCHOR_LEFT);

				playerList.paint(g);
			}
			g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
			ScrollText.drawScoreBar(g, panelX, panelY - 20, (byte) playerList.currentPage, (byte) playerList.pageCount);
			break;
		}
	}

	public final void onEnter() {
		PacketWriter w = PacketWriter.obtain(targetId);
		NetworkClient.queuePacket(w);
		EventBus.addListener((short) 940, this);
		switch (GameConfig.platform) {
		case 10:
			panelX = 255;
			labelY = 65;
			panelY = MainGameCanvas.screenHeight - 40;
			dialog = new DialogWindow(DialogWindow.FRAME_7, "");
			// Created before any data arrives, so buildPlayerItems returns null here and the items
			// are set later in onMessage.
			playerList =
					new PagedList(GraphicUtil.marginX, GraphicUtil.marginY + 30, GraphicUtil.contentWidth, 160, 200,
							GraphicUtil.fontHeight, buildPlayerItems(), this);
			break;
		}
		layoutLabels();
	}

	/**
	 * The column count is the label count, or 3 before any labels arrive. For example, 2 columns
	 * give x 50 and 190 with widths 80 and 450. 3 columns give x 50, 180 and 545 with widths 80,
	 * 450 and 60. Any other count gives a single column at 60, width 500. It runs again after
	 * packet 940 because only then is the label count known.
	 */
	private void layoutLabels() {
		int count = 3;
		if (labels != null)
			count = labels.length;
		switch (GameConfig.platform) {
		case 10:
			switch (count) {
			case 2:
				labelXs = new int[]{50,190};
				break;
			case 3:
				labelXs = new int[]{50,180,545 };
				break;
			default:
				labelXs = new int[]{60};
				break;
			}
			break;
		default: labelXs = null; break;
		}
		int columnXs[] = labelXs;
		int columnWidths[];
		switch (GameConfig.platform) {
		case 10:
			switch (count) {
			case 2:
				columnWidths = new int[]{80,450 };
				break;
			case 3:
				columnWidths = new int[]{ 80,450,60};
				break;
			default:
				columnWidths = new int[]{ 500 };
				break;
			}
			break;
		default: columnWidths = null; break;
		}
		byte alignment[] = new byte[count];
		int color[] = new int[count];
		for (int i = 0; i < count; i++) {
			alignment[i] = 0;
			color[i] = 0;
		}

		if(playerList!=null){
			playerList.setColumns(columnXs, color, columnWidths, alignment);
		}
	}

	/**
	 * Returns null when there is no list or the selected row is past the end of the players array.
	 */
	private ItemSlot2 getSelectedPlayer() {
		if (playerList == null)
			return null;
		if (playerList.getSelectedIndex() >= players.length)
			return null;
		return players[playerList.getSelectedIndex()];
	}

	public final void onUpdate() {
		if (checkInput(9, true) || checkInput(4, true))
			showActions();
		else if (checkInput(10, true))
			hide();
		playerList.handleInput();
		KeyState.clearAll();
	}

	private void showActions() {
		if (actionType == 0)
			return;
		ItemSlot2 player = getSelectedPlayer();
		if(player==null)return;
		int ids[];
		String labels[];
		switch (actionType) {
		case 4:
			ids = new int[]{407 };
			labels = new String[]{"自动寻路" };
			break;
		default:
			ids = new int[]{1980 };
			labels = new String[]{"查看玩家" };
			break;
		}
		Menu2 menu2 = new Menu2(ids, labels, this);
		UiManager.pushWindow(menu2);
		refresh();
	}

	private void refresh() {
		switch (GameConfig.platform) {
		case 10:
			dialog.toggleButtonLabel();
			break;
		}
	}

	/**
	 * The reads must follow the packet's order: title, a field-count byte, that many label
	 * strings, a time string, a player-count short, then per player an int index and a string
	 * label, plus an int amount only when the field count is above 2, and finally the action byte.
	 * With 3 fields, each record is int, string, int.
	 */
	public final void onMessage(Packet pkt) {
		switch (pkt.type) {
		case 940:
			updateTime = "";
			String title = pkt.readString();
			byte fieldCount = pkt.readByte();
			labels = new String[fieldCount];
			for (int i = 0; i < fieldCount; i++)
				labels[i] = pkt.readString();

			String time = pkt.readString();
			// The update-time caption gets its prefix only when the server sends a non-empty time.
			if (!time.equals(""))
				updateTime = updateTime + "更新时间：" + time;
			short playerCount = pkt.readShort();
			players = new ItemSlot2[playerCount];
			for (int i = 0; i < playerCount; i++) {
				ItemSlot2 player = new ItemSlot2(this);
				player.index = pkt.readInt();
				player.label = pkt.readString();
				if (fieldCount > 2)
					player.amount = pkt.readInt();
				players[i] = player;
			}

			actionType = pkt.readByte();
			switch (actionType) {
			case 0:
				refresh();
				break;
			case 2:
				// With action type 2 and no players, the update time is cleared.
				if (playerCount == 0)
					updateTime = "";
				break;
			}
			switch (GameConfig.platform) {
			case 10:
				dialog.caption = title;
				dialog.text = updateTime;
				break;
			}
			// The list is refilled before the state becomes 20 and the columns are laid out again.
			playerList.setItems(buildPlayerItems());
			state = 20;
			layoutLabels();
			break;
		}
	}

	/**
	 * The base class gets the touch first, then the list. A touch inside the rectangle at (190,
	 * 286), 260 by 38, turns the page. The method returns true for any touch.
	 */
	public final boolean handleTouch(int x, int y) {
		if (super.handleTouch(x, y))
			return true;
		if (playerList.handlePointerPressed(x, y))
			return true;
		if (GraphicUtil.isPointInRect(x, y, 190, 286, 260, 38))
			playerList.nextPage();
		return true;
	}

	/**
	 * Returns null for a missing or empty player list. Each cell is wrapped in inline markup. 2
	 * columns hold a 1-based rank and the label; 3 add the amount; any other count shows the label
	 * alone.
	 */
	private MenuItem[] buildPlayerItems() {
		if (players == null)
			return null;
		int count = players.length;
		if (count == 0)
			return null;
		MenuItem items[] = new MenuItem[count];
		int itemIndex = 0;
		int colCount = 3;
		if(labels!=null)colCount = labels.length;
		for (int i = 0; i < count; i++) {
			ItemSlot2 player = players[i];
			if (player != null) {
				items[itemIndex] = new MenuItem();
				items[itemIndex].initCells(colCount);
				switch(colCount){
				case 2:
					items[itemIndex].setCell(0, "/Y0xfff000"+(i+1)+"y/");
					items[itemIndex].setCell(1, "/Y0xfff000" + player.label+"y/");
					itemIndex++;
					break;
				case 3:
					items[itemIndex].setCell(0, "/Y0xfff000"+(i+1)+"y/");
					items[itemIndex].setCell(1, "/Y0xfff000" + player.label+"y/");
					items[itemIndex].setCell(2, "/Y0xfff000"+player.amount+"y/");
					itemIndex++;
					break;
				default:
					items[itemIndex].setCell(0, "/Y0xfff000" + player.label+"y/");
					itemIndex++;
					break;
				}
			}
		}
		return items;
	}
}
