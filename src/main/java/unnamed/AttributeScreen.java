/*
 * Runs the character attribute screen. It shows the avatar, health and second-stat bars, level and
 * experience, the four base stats with their pending point allocations, and a paged list of
 * derived stats. onEnter requests data from the network, pauses the game state and loads the icon
 * frames. Each update or touch sets selectedIndex and pendingAction, then calls allocatePoint,
 * which moves points between freePoints and allocated. Saving sends packet 330 with the four
 * allocations, and a confirmed reset sends 332. Bus events report the reset outcome, and onExit
 * unregisters the 331, 6, -710, -720 and -715 listeners and resumes the game state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AttributeScreen extends UiScreen implements ResultListener, ResponseHandler {
	
	
	/**
	 * Listens for message 331 from construction onward; onEnter adds the other listeners, and the
	 * flag argument is not read.
	 */
	public AttributeScreen(boolean flag) {
		this.dirty = false;
		EventBus.addListener((short)331, this);
	}

	public void onExit() {
		EventBus.removeListener((short)331, this);
		EventBus.removeListener((short)6, this);
		EventBus.removeListener((short)-710, this);
		EventBus.removeListener((short)-720, this);
		EventBus.removeListener((short)-715, this);
		// Undoes the pause taken in onEnter.
		GameState.instance.resume();
	}

	/**
	 * Action ids come from the menu pushed by openSaveMenu (1830, 1840) and from other windows;
	 * 29000 is not part of the else-if chain, but it matches none of its branches anyway.
	 */
	public void onKey(int actionId) {
		if(actionId == 29000) {
			this.openSaveMenu();
		}

		if(actionId == 21000) {
			this.hide();
			UiManager.openUI("UIKnapsack");
		} else if(actionId == 22000) {
			this.hide();
			UiManager.openUI("Equip");
		} else if(actionId == 23000) {
			this.hide();
			UiManager.openUI("UISkill");
		} else if(actionId == 1830) {
			// The unspent count is committed before the request is built; with 5 free points and 2
			// placed in strength, attrPoints becomes 3 and the packet carries the ints 2, 0, 0, 0
			// in stat order.
			GameState.instance.attrPoints = this.freePoints;
			PacketWriter packet = PacketWriter.obtain((short)330);

			for(int i = 0; i < this.allocated.length; ++i) {
				packet.writeInt(this.allocated[i]);
			}

			this.show(packet);
		} else if(actionId == 1840) {
			// Request id 29 ties the confirmation to onResult, which performs the reset.
			UiManager.openCallbackPopup("洗点需要消耗[无极乾坤散] X 1,确定洗点？", (short)29, (Object)null, this, true);
		} else if(actionId == 0) {
			this.menu.toggleButtonLabel();
		}

	}

	/**
	 * originX and originY are reassigned on every frame and changed partway through (to 30, then
	 * 84), so the stat rows and arrows depend on the order of the calls below.
	 */
	public void paintScreen(Graphics g) {
		this.originX = 50;
		this.originY = 100;
		this.menu.paint(g);

		for(int i = 0; i < this.tabX.length; ++i) {
			GraphicUtil.drawOutlinedString(g, this.tabNames[i], this.tabX[i] + 45, 22, 16554754, 0, ANCHOR_CENTER);
		}
		
		int r = 60;
		int baseX = originX;
		int baseY = originY;
		int textX = baseX + 40 + r + 100;
		final int COLOR_RED = 0xff0000;
		this.infoPanel.paint(g, baseX, baseY + 20, false, false);
		int barY = baseY - 10;
		int barX = baseX + 20;
		// The filled width is the current value scaled to the bar image width against the maximum.
		int barWidth = this.icons[7].getWidth();
		setClip(g, 0, 0, this.getWidth2(), this.getHeight2());
		drawImage(g, this.icons[7], barX, barY, ANCHOR_LEFT);
		drawImage(g, this.icons[7], barX, barY + 15, ANCHOR_LEFT);
		// The clip width shrinks the fill image to the current share; hp 50 of maxHp 200 on a 120
		// px bar clips to 30 px, and Math.max keeps a zero maximum from dividing by zero.
		setClip(g, barX, barY, GameState.instance.hp * barWidth / Math.max(1, GameState.instance.maxHp), barY + 30);
		drawImage(g, this.icons[5], barX + 2, barY + 2, ANCHOR_LEFT);
		setClip(g, barX, barY, GameState.instance.getLevel() * barWidth / Math.max(1, GameState.instance.maxMp), barY + 30);
		drawImage(g, this.icons[6], barX + 2, barY + 15 + 2, ANCHOR_LEFT);
		baseY += -50;
		baseX += 50;
		setColor(g, 0xffffff);
		// The clip is widened back to the full screen so the text below is not cut to the last
		// bar's fill width.
		setClip(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
		GraphicUtil.drawOutlinedString(g, " " + GameState.instance.rank + "级", baseX - 50, baseY + 78, 16554754, 0, ANCHOR_CENTER);
		// baseY was moved up 50 above, so the first text line sits one font height below that
		// shifted point.
		int lineY = 0 + GraphicUtil.fontHeight;
		setColor(g, 16114344);
		UiScreen.drawString(g, " " + GameState.instance.hp + " /", baseX + 140, baseY + lineY, ANCHOR_RIGHT);
		setColor(g, 16554754);
		UiScreen.drawString(g, " " + GameState.instance.maxHp, baseX + 140, baseY + lineY, ANCHOR_LEFT);
		setColor(g, 16114344);
		lineY += GraphicUtil.fontHeight;
		UiScreen.drawString(g, " " + GameState.instance.getLevel() + " /", baseX + 140, baseY + lineY, ANCHOR_RIGHT);
		setColor(g, 16554754);
		UiScreen.drawString(g, " " + GameState.instance.maxMp, baseX + 140, baseY + lineY, ANCHOR_LEFT);
		lineY += GraphicUtil.fontHeight;
		setColor(g, 7929600);
		setColor(g, 16114344);
		UiScreen.drawText(g, "经验：", baseX + 50, baseY + lineY, 16554754, 0, ANCHOR_RIGHT);
		UiScreen.drawString(g, " " + GameState.instance.exp + "/", baseX + 142, baseY + lineY, ANCHOR_RIGHT);
		setColor(g, 16554754);
		UiScreen.drawString(g, " " + GameState.instance.maxExp, baseX + 142, baseY + lineY, ANCHOR_LEFT);
		
		setClip(g, 0, 0, this.getWidth2(), this.getHeight2());
		this.originX = 30;
		// The selected row and pending action are passed so the pressed arrow on the selected row
		// is drawn with its highlighted icon.
		this.drawRegionRow(g, this.selectedIndex, this.pendingAction, textX - 30 - 4, this.originY + 64, r);
		
		setClip(g, 0, 0, MainGameCanvas.viewWidth, MainGameCanvas.viewHeight);
		
		// Rows start 64 px below originY and advance by fontHeight + 3, the same step
		// drawRegionRow uses for the arrows.
		int lineCursor = 64;

		this.paintAttributeRow(g, "力量", GameState.instance.strength, this.allocated[0], this.originX, this.originY + lineCursor, textX);
		lineCursor += GraphicUtil.fontHeight + 3;
		this.paintAttributeRow(g, "身法", GameState.instance.agility, this.allocated[1], this.originX, this.originY + lineCursor, textX);
		lineCursor += GraphicUtil.fontHeight + 3;
		this.paintAttributeRow(g, "体质", GameState.instance.constitution, this.allocated[2], this.originX, this.originY + lineCursor, textX);
		lineCursor += GraphicUtil.fontHeight + 3;
		this.paintAttributeRow(g, "灵力", GameState.instance.spirit, this.allocated[3], this.originX, this.originY + lineCursor, textX);
		lineCursor += GraphicUtil.fontHeight + 3;
		
		setColor(g, 16771584);
		drawString(g, "可分配点数", this.originX, this.originY + lineCursor, ANCHOR_LEFT);
		this.originX = 84;
		GraphicUtil.drawImageFrame(g, this.pointsIcon, textX - 30 - 4, this.originY + lineCursor + 2, 60);
		// The count turns red once every point has been placed.
		int pointsColor = this.freePoints == 0 ? COLOR_RED : 7929600;
		GraphicUtil.drawOutlinedString(g, " " + this.freePoints, textX - 5, this.originY + lineCursor, pointsColor, 0, ANCHOR_CENTER);
		
		this.paintDetails(g);

		g.setColor(COLOR_RED);
	}

	/**
	 * Draws the derived-stat list, or a waiting message until the first type 6 message has filled
	 * row 0's label; the list is reset every frame and all rows are redrawn into it.
	 */
	private void paintDetails(Graphics g) {
		this.scrollList.reset();
		setColor(g, 0xff0000);
		String[][] attrs = this.attrRows;
		if(attrs != null && attrs[0][0] != null) {
			for(int i = 0; i < this.attrRows.length; ++i) {
				this.scrollList.drawLabel(g, this.attrRows[i][0], this.attrRows[i][1]);
			}

			ScrollText.drawScoreBar(g, MainGameCanvas.screenWidth - 200, MainGameCanvas.screenHeight - 40 - 19, this.scrollList.page, this.scrollList.pageCount);
		} else {
			drawString(g, "正在请求数据...", 480, 240, ANCHOR_CENTER);
		}

	}

	/**
	 * pendingAction 1 takes a point back from the selected stat, but only if that stat has one; 2
	 * spends a free point on it, but only if one is left; 0 does nothing. For example, with
	 * freePoints 3 and allocated[1] 0 on row 1, action 1 is ignored and action 2 gives freePoints
	 * 2 and allocated[1] 1. Only a failed increase shows a popup.
	 */
	private void allocatePoint() {
		boolean cond = false;
		if(this.pendingAction == 1) {
			if(this.allocated[this.selectedIndex] > 0) {
				cond = true;
			}
		} else if(this.pendingAction == 2) {
			if(this.freePoints > 0) {
				cond = true;
			}
		}

		if(!cond) {
			if(this.pendingAction == 2) {
				UiManager.createPopup("您暂时没有属性点可分配。", 3000);
			}
			return;
		}

		if(this.pendingAction == 1) {
			++this.freePoints;
			switch(this.selectedIndex) {
			case 0:
				this.allocated[0] += -1;
				break;
			case 1:
				this.allocated[1] += -1;
				break;
			case 2:
				this.allocated[2] += -1;
				break;
			case 3:
				this.allocated[3] += -1;
				break;
			}
		} else if(this.pendingAction == 2) {
			--this.freePoints;
			switch(this.selectedIndex) {
			case 0:
				++this.allocated[0];
				break;
			case 1:
				++this.allocated[1];
				break;
			case 2:
				++this.allocated[2];
				break;
			case 3:
				++this.allocated[3];
				break;
			}
		}
	}

	/**
	 * The value is in tenths; 125 gives whole 12 and fraction 5, so "12.5%".
	 */
	private static String formatPercent(short value, int decimals) {
		int whole = value / 10;
		int fraction = value % 10;
		String text = new StringBuffer().append(whole).append(".").append(fraction).append("%").toString();
		return text;
	} 

	/**
	 * Draws the label at x, the current value two CJK character widths plus 10 px to the right,
	 * and the pending allocation centred on column.
	 */
	private void paintAttributeRow(Graphics g, String label, int value, int points, int x, int baseY, int column) {
		setColor(g, 16771584);
		UiScreen.drawString(g, label, x, baseY, ANCHOR_LEFT);
		setColor(g, 16114344);
		UiScreen.drawString(g, " " + value, x + (GraphicUtil.cjkCharWidth << 1) + 10, baseY, ANCHOR_LEFT);
		setColor(g, 7929600);
		UiScreen.drawString(g, points + " ", column, baseY, ANCHOR_CENTER);
	}

	/**
	 * The icon sheet is copied frame by frame and then disposed, and painting uses frames 1 to 7,
	 * so roleAttributes must supply at least eight frames.
	 */
	public void onEnter() {
		this.infoPanel = new AvatarView();
		this.infoPanel.setModel(GameResources.getArtistModel(GameState.instance.artistId));
		this.infoPanel.animState = GameState.instance.messageSink.animState;
		this.infoPanel.setState(0);
		this.originX = 0;
		this.originY = 0;
		PacketWriter statsRequest;
		(statsRequest = PacketWriter.obtain((short)302)).writeInt(GameState.instance.objectId);
		NetworkClient.queuePacket(statsRequest);
		GameState.instance.pause();
		// Starts from the server's count; allocations stay local until saved.
		this.freePoints = GameState.instance.attrPoints;
		byte[] frames = new byte[]{DialogWindow.FRAME_3, DialogWindow.FRAME_4, DialogWindow.FRAME_5, DialogWindow.FRAME_6};
		this.menu = new DialogWindow(frames, (byte)0, "", this);
		this.menu.inSpecialMode = true;
		this.menu.text = this.descriptions[0];
		EventBus.addListener((short)6, this);
		EventBus.addListener((short)-600, this);
		EventBus.addListener((short)-710, this);
		EventBus.addListener((short)-720, this);
		EventBus.addListener((short)-715, this);
		// Passes a type 5 packet to show, in the same way the save path passes packet 330.
		this.show(PacketWriter.obtain((short)5));
		this.scrollList = new ScrollText((MainGameCanvas.screenWidth >> 1) + 90, 70, 280, 240, (byte)1);
		SpriteSheet sheet;
		this.icons = new Image[(sheet = UiScreen.loadBlz("roleAttributes")).frameCount];

		for(int i = 0; i < this.icons.length; ++i) {
			this.icons[i] = sheet.getFrame(i);
		}

		// Disposed only after every frame has been stored in icons.
		sheet.dispose();
		this.pointsIcon = GameResources.uiModel.images[1].getFrame(1);
	}

	public void onUpdate() {
		this.infoPanel.update();
		this.menu.update();
		if(this.checkInput(21, true)) {
			this.scrollList.advance();
		}

		// Cleared on every tick, so a single press applies at most one point per update.
		this.pendingAction = 0;
		if(this.checkInput(10, true)) {
			this.hide();
		} else if(this.checkInput(9, true)) {
			this.openSaveMenu();
		} else if(this.checkInput(0, true)) {
			--this.selectedIndex;
			if(this.selectedIndex < 0) {
				// Moving up from row 0 gives -1, which wraps to the last row, 3.
				this.selectedIndex = (byte)(this.descriptions.length - 1);
			}

			this.menu.text = this.descriptions[this.selectedIndex];
			this.menu.scrollX = DialogWindow.defaultFrame;
		} else if(this.checkInput(1, true)) {
			++this.selectedIndex;
			if(this.selectedIndex >= this.descriptions.length) {
				this.selectedIndex = 0;
			}

			this.menu.text = this.descriptions[this.selectedIndex];
			this.menu.scrollX = DialogWindow.defaultFrame;
		} else if(this.checkInput(2, true)) {
			this.pendingAction = 1;
		} else if(this.checkInput(3, true)) {
			this.pendingAction = 2;
		}

		// Keeps the index within the four rows that allocated and drawRegionRow index.
		if(this.selectedIndex < 0) {
			this.selectedIndex = 3;
		} else if(this.selectedIndex > 3) {
			this.selectedIndex = 0;
		}

		// Runs every tick; it returns at once when no arrow was pressed.
		this.allocatePoint();
		KeyState.clearAll();
	}

	/**
	 * Pushes a two-entry menu whose actions 1830 (save) and 1840 (reset) come back through onKey.
	 */
	private void openSaveMenu() {
		this.menu.toggleButtonLabel();
		int[] actions = new int[2];
		actions[0] = 1830;
		actions[1] = 1840;
		String[] labels = new String[]{"保　　存", "洗　　点"};
		UiManager.pushWindow(new Menu2(actions, labels, this));
	}

	/**
	 * Events -720, -715 and -710 report the outcome of the reset request sent by onResult; -600
	 * reloads the unspent count from game state.
	 */
	public void onEvent(int eventId, Object data) {
		switch(eventId) {
		case -720:
			UiManager.createPopup("您的属性点已成功重置！", 3000);
			break;
		case -715:
			UiManager.createPopup("您还没有分配属性点呢，不用进行重置。", 3000);
			break;
		case -710:
			TeamManager.showMallPrompt("您身上可没有/Y0x00ff00无极乾坤散y/，不能重置人物属性点数呀", new int[]{0, 1702});
			break;
		case -600:
			this.freePoints = GameState.instance.attrPoints;
			break;
		}

	}

	/**
	 * Type 6 fields are read in a fixed order that must match the sender: attack first comes from
	 * GameState rather than the message, then fifteen shorts fill rows 1 to 15.
	 */
	public void onMessage(Packet msg) {
		switch(msg.type) {
		case 6:
			// subIndex 0 and 2 show the physical attack range, and any other value shows the magic
			// range.
			if(GameState.instance.subIndex != 0 && GameState.instance.subIndex != 2) {
				this.attrRows[0][1] = " " + GameState.instance.magicMin + "~" + GameState.instance.magicMax;
				this.attrRows[0][0] = "法攻";
			} else {
				this.attrRows[0][0] = "物攻";
				this.attrRows[0][1] = " " + GameState.instance.physMin + "~" + GameState.instance.physMax;
			}

			// Rows 1 to 4 are shown as plain integers, and rows 5 to 15 go through formatPercent.
			this.attrRows[1][1] = " " + msg.readShort();
			this.attrRows[1][0] = "物防";
			this.attrRows[2][1] = " " + msg.readShort();
			this.attrRows[2][0] = "法防";
			this.attrRows[3][1] = " " + msg.readShort();
			this.attrRows[3][0] = "护甲";
			this.attrRows[4][1] = " " + msg.readShort();
			this.attrRows[4][0] = "破甲";
			// A short of 37 is shown as " 3.7%".
			this.attrRows[5][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[5][0] = "物免";
			// Like the other percentage rows, the value arrives in tenths.
			this.attrRows[6][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[6][0] = "致命";
			this.attrRows[7][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[7][0] = "命中";
			this.attrRows[8][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[8][0] = "闪避";
			this.attrRows[9][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[9][0] = "暴击";
			this.attrRows[10][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[10][0] = "免暴";
			this.attrRows[11][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[11][0] = "减速";
			this.attrRows[12][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[12][0] = "定身";
			this.attrRows[13][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[13][0] = "眩晕";
			this.attrRows[14][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[14][0] = "狂乱";
			this.attrRows[15][1] = " " + formatPercent(msg.readShort(), 1);
			this.attrRows[15][0] = "封咒";
			break;
		case 331:
			// Rewinds so the point count is read from the start of the message.
			msg.rewind();
			GameState.instance.attrPoints = msg.readShort();
			// Pending allocations are cleared, but freePoints is left alone; it follows attrPoints
			// only through event -600 or onResult.
			this.allocated[3] = 0;
			this.allocated[2] = 0;
			this.allocated[1] = 0;
			this.allocated[0] = 0;
			break;
		}

	}

	/**
	 * Draws four rows of slot background, a right increase arrow, a mirrored left decrease arrow
	 * and two decorative icons. patternType is the selected row and rowSet the pending action, and
	 * the arrow matching both is drawn with the highlighted icon.
	 */
	private void drawRegionRow(Graphics g, int patternType, int rowSet, int x, int y, int patternWidth) {
		final int Y_STEP = 3;
		for (int col = 0; col <= 3; col++) {
			// y also grows by fontHeight each pass, so row n lands at the start y plus n times
			// (fontHeight + 3); row 2 sits 2 * fontHeight + 6 below.
			int rowY = y + col * Y_STEP;
			// slot background
			GraphicUtil.drawImageWithRightCorner(g, GameResources.uiModel.images[1].getFrame(0), x, rowY, patternWidth);
			int rightEdgeX = x + patternWidth;

			// right arrow (increase)
			setClip(g, 0, 0, getWidth2(), getHeight2());
			if (col == patternType && rowSet == 2) {
				UiScreen.drawImage(g, icons[4], rightEdgeX, rowY, ANCHOR_LEFT);
			} else {
				UiScreen.drawImage(g, icons[3], rightEdgeX, rowY, ANCHOR_LEFT);
			}

			// left arrow, mirrored (decrease)
			if (col == patternType && rowSet == 1) {
				// Transform 2 is the MIDP mirror, so the same arrow image points left.
				drawRegion(g, icons[4], 0, 0, icons[4].getWidth(), icons[4].getHeight(), 2, x - 36, rowY, ANCHOR_LEFT);
			} else {
				drawRegion(g, icons[3], 0, 0, icons[3].getWidth(), icons[3].getHeight(), 2, x - 36, rowY, ANCHOR_LEFT);
			}

			drawImage(g, icons[2], x - 25, rowY + 10, ANCHOR_LEFT);
			drawImage(g, icons[1], rightEdgeX + 10, rowY + 1 + 5, ANCHOR_LEFT);
			if (col == patternType) {
				setColor(g, 16773120);
				// Outlines the selected row's 60 by 23 slot.
				drawRect(g, x, rowY, 60, 23);
			}

			y += GraphicUtil.fontHeight;
		}

	}

	/**
	 * A confirmed reset discards local allocations, restores the unspent count and sends 332; the
	 * server answers with event -720, -715 or -710.
	 */
	public void onResult(boolean confirmed, int requestId, Object data) {
		if(confirmed && requestId == 29) {
			this.allocated = new int[4];
			this.freePoints = GameState.instance.attrPoints;
			NetworkClient.queuePacket(PacketWriter.obtain((short)332));
		}

	}

	public boolean handleTouch(int x, int y) {
		if(super.handleTouch(x, y)) {
			return true;
		}

		// A touch anywhere in the list area turns to its next page.
		if(GraphicUtil.isPointInRect(x, y, this.scrollList.left, this.scrollList.top, this.scrollList.width, this.scrollList.bottom - this.scrollList.top)) {
			this.scrollList.advance();
			return true;
		}

		for (int i = 0; i < this.tabX.length; i++) {
			// Tab hit boxes are 90 by 30 at y 18 starting from each tabX; tab 0 is this screen, so
			// it only consumes the touch.
			if (GraphicUtil.isPointInRect(x, y, this.tabX[i], 18, 90, 30)) {
				switch (i) {
				case 0:
					return true;
				case 1: // 背包
					this.hide();
					UiManager.openUI("UIKnapsack");
					return true;
				case 2: // 装备
					this.hide();
					UiManager.openUI("Equip");
					return true;
				case 3: // 技能
					this.hide();
					UiManager.openUI("UISkill");
					return true;
				default:
					break;
				}
			}
		}

		for (int row = 0; row < 4; row++) {
			// menuBounds holds x, y, width and row height; with y 159 and height 30, a touch at y
			// 200 falls in row 1.
			if (GraphicUtil.isPointInRect(x, y, this.menuBounds[0], this.menuBounds[1] + this.menuBounds[3] * row, this.menuBounds[2], this.menuBounds[3])) {
				if(row == this.selectedIndex) {
					// On the already selected row, the right half adds and the left half removes;
					// the split is at 150 + 190 / 2 = 245.
					if(x > this.menuBounds[0] + (this.menuBounds[2] >> 1)) {
						this.pendingAction = 2;
					} else {
						this.pendingAction = 1;
					}
				} else {
					// Touching another row only selects it and shows its description.
					this.selectedIndex = (byte)row;
					this.menu.text = this.descriptions[row];
					this.menu.scrollX = DialogWindow.defaultFrame;
				}

				this.allocatePoint();
				return true;
			}
		}

		// Every touch is consumed, even one that hits nothing.
		return true;
	}

	

	/**
	 * Drawing anchor, rewritten during each paint.
	 */
	private int originX;
	private int originY;
	private DialogWindow menu;
	private ScrollText scrollList;
	/**
	 * Selected stat row, 0 to 3, also the index into descriptions and allocated.
	 */
	private byte selectedIndex;
	/**
	 * 0 for none, 1 to remove a point, 2 to add one.
	 */
	private byte pendingAction;
	/**
	 * Points not yet placed; it is written back to game state only on save.
	 */
	private int freePoints;
	private Image[] icons;
	private AvatarView infoPanel;
	/**
	 * Left edges of the four tabs; labels are centred 45 px to the right.
	 */
	private int[] tabX = {60, 203, 345, 487};
	private String[] tabNames = {"人物", "背包", "装备", "技能"};
	/**
	 * Sixteen label and value pairs filled by the type 6 message.
	 */
	private String[][] attrRows = new String[16][2];
	private String[] descriptions = {"可影响角色的物理攻击和少量精气值。点击箭头 可以配置属性点。", "可以影响命中率、闪避率、暴击率。点击箭头 可以配置属性点。", "可以影响血气值、免暴率、物理防御力。点击箭头 可以配置属性点。", "可以影响精气值、法术攻击力、法术防御力。点击箭头 可以配置属性点。"};
	/**
	 * Pending points per stat, in the same order as the rows and the save packet.
	 */
	private int[] allocated = new int[]{0, 0, 0, 0};
	private Image pointsIcon;
	
	/**
	 * Hit area of the four stat rows, as x, y, width and row height.
	 */
	private int[] menuBounds = new int[]{150, 159, 190, 30};

}
