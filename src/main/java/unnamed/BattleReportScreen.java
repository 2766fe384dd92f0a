/*
 * Shows a per-player battle report: a paged list of units from
 * BattlefieldHandler.battlefieldUnits, with name and luck columns, and a text panel of the
 * selected unit's statistics. The static state switches between the list (2) and the detail panel
 * (4); onUpdate, onKey and touch input move between them, and the painting and the input handling
 * follow whichever is current. Leaving the screen resumes GameState and drops the unit array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleReportScreen extends UiScreen {

	private DialogWindow dialog;
	private PagedList roleList;
	private int listY;
	private InfoPanel reportView;
	/**
	 * Starts at 2, the list view; 4 is the detail view. It is static and onEnter does not reset
	 * it, so it keeps its last value between openings.
	 */
	public static byte state = 2;

	public final void onExit() {
		GameState.instance.resume();
		// Once this is cleared, buildRoleItems and showRoleDetail find no data until the array is
		// filled again.
		BattlefieldHandler.battlefieldUnits = null;
	}

	public final void onKey(int keyCode) {
		switch (keyCode) {

		// Takes the same path as the select input in onUpdate's state 2.
		case 11000:
			showRoleDetail();
			updateButtons();
			state = 4;
			break;
		}
	}

	public final void paintScreen(Graphics g) {
		switch (GameConfig.platform) {
		case 10:
			dialog.paint(g);
			break;
		}
		switch (state) {
		case 2:
			roleList.paint(g);
			// The page indicator is drawn only when the list spans two or more pages.
			if (roleList.pageCount > 1) {
				g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
				ScrollText.drawScoreBar(g, (MainGameCanvas.screenWidth >> 1) - 60, listY, roleList.currentPage, roleList.pageCount);
			}
			break;
		case 4:
			setColor(g, 0xFFF000);
			reportView.paint(g);
			break;
		}
	}

	public final void onEnter() {
		int columnWidths[] = null;
		int columnX[] = null;
		byte alignment[] = {0, 0};
		int color[] = {0x6FFF, 0xFFF000};
		reportView = new InfoPanel();
		reportView.x = GraphicUtil.marginX;
		reportView.y = GraphicUtil.marginY;
		reportView.width = (short) GraphicUtil.contentWidth;
		reportView.height = (short) GraphicUtil.contentHeight;
		// The column layout, dialog and list are built only for platform 10; on any other platform
		// roleList stays null when setColumns is called.
		switch (GameConfig.platform) {
		case 10:
			listY = -190;
			dialog = new DialogWindow(DialogWindow.FRAME_7, "战报");
			dialog.rightLabel = "查看";
			dialog.leftLabel = "离开";
			roleList =
					new PagedList(GraphicUtil.marginX, GraphicUtil.marginY, GraphicUtil.contentWidth - 50,
							GraphicUtil.contentHeight - 130, 100, getLineHeight(), buildRoleItems(), this);
			roleList.pagerVisible = true;
			columnWidths = new int[]{35, 420};
			columnX = new int[]{350, 170};
			break;
		}
		roleList.setColumns(columnWidths, color, columnX, alignment);
	}

	/**
	 * Returns null when there is no unit array. Null units are skipped, so the array keeps its
	 * full length and any unused trailing entries stay null.
	 */
	private static MenuItem[] buildRoleItems() {
		if (BattlefieldHandler.battlefieldUnits == null)
			return null;
		int count = BattlefieldHandler.battlefieldUnits.length;
		MenuItem items[] = new MenuItem[count];
		int itemIndex = 0;
		for (int i = 0; i < count; i++) {
			ProfileData unit = BattlefieldHandler.battlefieldUnits[i];
			if (unit != null) {
				items[itemIndex] = new MenuItem();
				items[itemIndex].initCells(2);
				// Units of type 0 have their name wrapped in inline markup; the others show the
				// plain name.
				if (unit.type == 0)
					items[itemIndex].setCell(0, "/Y0xff4200" + BattlefieldHandler.battlefieldUnits[i].name + "y/");
				else
					items[itemIndex].setCell(0, BattlefieldHandler.battlefieldUnits[i].name);
				items[itemIndex].setCell(1, String.valueOf(BattlefieldHandler.battlefieldUnits[i].luck));
				itemIndex++;
			}
		}

		return items;
	}

	public final void onUpdate() {
		switch (state) {
		case 0:
			hide();
			break;
		case 2:
			// In the list view, input 10 queues packet 1253 and closes the screen. Input 9 or 4
			// opens the detail panel.
			if (checkInput(10, true)) {
				PacketWriter w = PacketWriter.obtain((short) 1253);
				NetworkClient.queuePacket(w);
				hide();
			}
			if (checkInput(9, true) || checkInput(4, true)) {
				showRoleDetail();
				// updateButtons runs before state changes, so it reads the old state: leaving 2
				// sets the detail-view labels, and leaving 4 sets the list labels.
				updateButtons();
				state = 4;
			}
			roleList.handleInput();
			break;
		case 4:
			if (checkInput(10, true)) {
				updateButtons();
				state = 2;
			}
			reportView.update();
			break;
		}
		// Pending key state is cleared every tick, whatever the state.
		KeyState.clearAll();
	}

	private void showRoleDetail() {
		if (BattlefieldHandler.battlefieldUnits == null) {
			UiManager.openSimplePopup("您所查看的角色不存在");
			return;
		}
		if (roleList == null) {
			UiManager.openSimplePopup("您所查看的角色不存在");
			return;
		}
		// The selected list row is used directly as an index into battlefieldUnits.
		int index = roleList.getSelectedIndex();
		if (BattlefieldHandler.battlefieldUnits.length > index && BattlefieldHandler.battlefieldUnits[index] != null) {
			ProfileData unit = BattlefieldHandler.battlefieldUnits[index];
			StringBuffer sb = new StringBuffer();
			sb.append(unit.name);
			sb.append("\n");
			// The statistics come from ProfileData fields under labels that differ from the field
			// names: id is printed as kills, hp as assists, mp as deaths, attack as raids, defense
			// as total damage, speed as total healing and luck as total honour.
			sb.append("击杀：");
			sb.append(unit.id);
			sb.append("\n");
			sb.append("助攻：");
			sb.append(unit.hp);
			sb.append("\n");
			sb.append("死亡：");
			sb.append(unit.mp);
			sb.append("\n");
			sb.append("突袭：");
			sb.append(unit.attack);
			sb.append("\n");
			sb.append("总伤害：");
			sb.append(unit.defense);
			sb.append("\n");
			sb.append("总治疗：");
			sb.append(unit.speed);
			sb.append("\n");
			sb.append("共计灵誉：");
			sb.append(unit.luck);
			sb.append("\n");
			reportView.setText(sb.toString());
		} else {
			UiManager.openSimplePopup("您所查看的角色不存在");
			return;
		}
	}

	private void updateButtons() {
		switch (GameConfig.platform) {
		case 10:
			if (state == 2) {
				dialog.rightLabel = "确定";
				dialog.leftLabel = "返回";
			} else {
				dialog.rightLabel = "查看";
				dialog.leftLabel = "离开";
			}
			break;
		}
	}

	public final boolean handleTouch(int x, int y) {
		// Two fixed rectangles at y 320 (x 40, width 119 and x 480, width 130) set bits in
		// KeyState.pressMask directly. The method returns true for any touch.
		if (GraphicUtil.isPointInRect(x, y, 40, 320, 119, 40)) {
			KeyState.pressMask |= 0xc0000L;
			return true;
		} else if (GraphicUtil.isPointInRect(x, y, 480, 320, 130, 40)) {
			KeyState.pressMask |= 0x300000L;
			return true;
		}
		switch (state) {
		case 2:
			if (roleList.handlePointerPressed(x, y))
				return true;
			break;
		case 4:
			if (reportView.handleTouch(x, y))
				return true;
			break;
		}

		return true;
	}
}
