/*
 * Shows the player's skills in three groups from SkillManager (types 1, 0 and 2), lets keys or
 * touch move a selection across them, and opens a per-skill menu for upgrade, shortcut or reset.
 * An upgrade is sent as packet type 23; a reset first asks for confirmation and then runs through
 * onResult with code 27. onEnter loads the lists, builds the widgets, pauses the game and
 * subscribes to four events, and onExit undoes all of this. Event -700 reloads the lists through
 * command 19000.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillScreen extends UiScreen implements ResultListener, ResponseHandler {

	/**
	 * cursorX and cursorY are the running draw position. paintScreen and drawTab reset them on
	 * every paint, and drawSkills and drawSkillSlot advance them.
	 */
	private int x, y, height, cursorX, cursorY;
	private Vector mainSkills = null;
	private Vector passiveSkills = null;
	private Vector bookSkills = null;
	/**
	 * selectedTab 0, 1 or 2 picks the main, passive or book list, and selectedIndex is a position
	 * inside that list.
	 */
	private int selectedIndex = 0;
	private byte selectedTab = 0;
	/**
	 * listOffset is the left indent each row starts from; once cursorX passes listBottom,
	 * drawSkillSlot wraps it back to listOffset.
	 */
	private int listOffset, listBottom;
	private DialogWindow menu;
	private Image icon;
	private InfoPanel scrollBar;
	private Image image;
	private Sprite background2;
	/**
	 * Left edges of the four top tabs. Labels are centred 45 pixels to the right, and handleTouch
	 * tests a 90 by 30 box from each edge at y 18.
	 */
	private int[] tabX = new int[] { 60, 203, 345, 487 };
	private String[] tabLabels = new String[] { "人物", "背包", "装备", "技能" };

	/**
	 * Undoes onEnter: resumes the game it paused and drops the four event listeners it added.
	 */
	public final void onExit() {
		GameState.instance.resume();
		EventBus.removeListener((short) -700, this);
		EventBus.removeListener((short) -770, this);
		EventBus.removeListener((short) -780, this);
		EventBus.removeListener((short) -790, this);
	}

	public final void onKey(int commandId) {
		if (commandId == 29000) {
			showSkillMenu();
		}
		if (commandId == 580) {
			sendSkillAction();
		} else if (commandId == 590) {
			int resetItemCount;
			// A reset needs at least one of item 1700. With none, the mall prompt opens; otherwise
			// a confirmation popup tagged 27 waits for onResult.
			if ((resetItemCount = GameItemManager.countItems((byte) 0, 1700)) <= 0) {
				TeamManager.showMallPrompt("您身上的/Y0x00ff00清露洗髓散y/不足， 不能重置人物技能",
						new int[] { 0, 1700 });
			} else {
				UiManager.openCallbackPopup(
						new StringBuffer().append("重置人物角色技能将消耗清露洗髓散×1，")
								.append("您是否继续？").toString(), (short) 27,
						null, this, true);
			}
		} else if (commandId == 600) {
			UiManager.openUI("UISetShortCut");
		} else if (commandId == 19000) {
			loadSkillLists();
		}
		if (commandId == 21000) {
			hide();
			UiManager.openUI("UIKnapsack");
			return;
		}
		if (commandId == 22000) {
			hide();
			UiManager.openUI("Equip");
			return;
		}
		if (commandId == 20000) {
			hide();
			UiManager.openUI("UIRoleAttr");
			return;
		}
		if (commandId == 0) {
			menu.toggleButtonLabel();
		}
	}

	private void sendSkillAction() {
		Skill skill;
		if ((skill = getSelectedSkill()) == null) {
			System.out.println("技能空！");
			return;
		}
		UiManager.openMainScreen();
		PacketWriter packet;
		(packet = PacketWriter.obtain((short) 23)).writeInt((skill.skillId << 16)
				+ skill.level);
		NetworkClient.queuePacket(packet);
	}

	/**
	 * Returns null for a tab outside 0 to 2, or when selectedIndex is outside the chosen list.
	 */
	private Skill getSelectedSkill() {
		Skill skill = null;
		if (selectedTab == 0) {
			skill = skillAt(mainSkills, selectedIndex);
		} else if (selectedTab == 1) {
			skill = skillAt(passiveSkills, selectedIndex);
		} else if (selectedTab == 2) {
			skill = skillAt(bookSkills, selectedIndex);
		}
		return skill;
	}

	/**
	 * skills must not be null; an index outside the list gives null instead of throwing.
	 */
	private static Skill skillAt(Vector skills, int index) {
		if (index < 0 || index >= skills.size()) {
			return null;
		}
		return (Skill) skills.elementAt(index);
	}

	public final void paintScreen(Graphics g) {
		menu.paint(g);
		for (int i = 0; i < tabX.length; i++) {
			GraphicUtil.drawOutlinedString(g, tabLabels[i],
					tabX[i] + 45, 22,
					0xfc9b02, 0, ANCHOR_CENTER);
		}
		// Resetting cursorY on each paint makes drawTab stack the groups downward from the same
		// top, in the order main, passive, book.
		cursorY = 0;
		g.setColor(0x0);
		this.drawTab(g, (byte) 0);
		g.setColor(0x0);
		this.drawTab(g, (byte) 1);
		g.setColor(0x0);
		this.drawTab(g, (byte) 2);
		this.drawString(g, "可用点数：", 25, 280, ANCHOR_LEFT);
		GraphicUtil.drawPointBox(g, this.icon, 168, 281,
				60);
		if (GameState.instance.energy == 0) {
			GraphicUtil.setColor(g, 0xff0000);
		} else {
			GraphicUtil.setColor(g, 0x78ff00);
		}
		this.drawString(g,
				new StringBuffer().append(" ").append(GameState.instance.energy)
						.toString(), 192, 280,
				ANCHOR_CENTER);
	}

	private void drawTab(Graphics g, byte tab) {
		cursorX = 5;
		// Each group starts cellHeight + 9 pixels below the previous one, at cursorX 5 +
		// listOffset (55 with listOffset 50).
		cursorY += IconRenderer.cellHeight + 12 - 3;
		this.setColor(g, 0xffea00);
		if (tab == 0) {
			this.drawString(g, "主", this.x, this.y + cursorY + 6, ANCHOR_LEFT);
			this.cursorX += listOffset;
			drawSkills(g, tab, this.mainSkills);
		} else if (tab == 1) {
			this.drawString(g, "被", this.x, this.y + cursorY + 6, ANCHOR_LEFT);
			this.cursorX += listOffset;
			drawSkills(g, tab, this.passiveSkills);
		} else if (tab == 2) {
			this.drawString(g, "书", this.x, this.y + cursorY + 6, ANCHOR_LEFT);
			this.cursorX += listOffset;
			drawSkills(g, tab, this.bookSkills);
		}
	}

	private void drawSkills(Graphics g, byte tab, Vector skills) {
		if (skills == null) {
			return;
		}
		int i, skillCount = skills.size();
		// Skills are laid out in rows of five: the sixth skill starts a new row at listOffset + 5,
		// cellHeight + 12 pixels lower.
		this.cursorY += 3;
		for (i = 0; i < skillCount; i++) {
			if (tab == this.selectedTab) {
				if (i == 5) {
					this.cursorX = (this.listOffset + 5);
					this.cursorY += IconRenderer.cellHeight + 12;
				}
			} else if (i == 5 && i == 5) {
				this.cursorX = (this.listOffset + 5);
				this.cursorY += IconRenderer.cellHeight + 12;
			}
			Skill skill = (Skill) skills.elementAt(i);
			// Only the selected skill of the selected group is highlighted, and its title goes
			// into the info panel, which is painted here.
			if (selectedTab == tab && i == selectedIndex) {
				drawSkillSlot(g, skill, true);
				this.scrollBar.setText(skill.title);
				this.scrollBar.paint(g);
			} else {
				drawSkillSlot(g, skill, false);
			}
		}

	}

	private void drawSkillSlot(Graphics g, Skill skill, boolean isSelected) {
		int slotX = this.x + this.cursorX - 1;
		int y = this.y + this.cursorY - 1;
		background2.paint(g, slotX, y, ANCHOR_LEFT, false);
		// A skill at a maxLevel above zero draws its plain icon with the slot-panel frame at its
		// lower right. Any other skill draws an icon that carries learnable and level.
		if (skill.level > 0 && skill.level == skill.maxLevel) {
			IconRenderer.drawIcon(GameResources.iconType, g, this.x
					+ this.cursorX + 4, this.y + this.cursorY + 3, -1, 0,
					skill.parentId, true);
			if (this.image != null) {
				drawImage(g, this.image, this.x + this.cursorX
						+ IconRenderer.cellWidth + 2, this.y
						+ this.cursorY + IconRenderer.cellHeight + 2,
						ANCHOR_BOTTOM_RIGHT);
			}
		} else {
			IconRenderer.drawIconWithBadge(GameResources.iconType, g, this.x
					+ this.cursorX + 4, this.y + this.cursorY + 3, -1, 0,
					skill.parentId, skill.learnable, (byte) skill.level);
		}
		if (isSelected) {
			Animation anim;
			(anim = GameResources.getAnimation(GameResources.ANIM_HEAD)).draw(
					g, this.x + this.cursorX + 3, this.y + this.cursorY + 2,
					ANCHOR_LEFT, false);
			anim.advance();
		}
		if (skill.learnable && skill.level == 0) {
			IconRenderer.drawBadge(g,
					this.x + this.cursorX + IconRenderer.cellWidth, this.y
							+ this.cursorY + IconRenderer.cellHeight,
					(byte) skill.level);
		}
		// Each slot takes cellWidth + 15 pixels; past listBottom, cursorX returns to listOffset
		// without moving down a row.
		this.cursorX += IconRenderer.cellWidth + 10 + 5;
		if (this.cursorX > this.listBottom) {
			this.cursorX = this.listOffset;
		}
	}

	/**
	 * Lists load first. listBottom depends on height, so height must be set before it. pause()
	 * here is matched by resume() in onExit.
	 */
	public final void onEnter() {
		this.loadSkillLists();
		this.x = GraphicUtil.marginX + 20;
		this.y = 20;
		this.height = this.getWidth2();
		this.cursorX = 0;
		this.cursorY = 0;
		this.listOffset = 50;
		// With listOffset 50, a height of 400 gives listBottom 350.
		this.listBottom = this.height - this.listOffset;
		GameState.instance.pause();
		byte[] frameIds = new byte[] { DialogWindow.FRAME_3, DialogWindow.FRAME_4,
				DialogWindow.FRAME_5, DialogWindow.FRAME_6 };
		this.menu = new DialogWindow(frameIds, (byte) 3, "", this);
		this.menu.inSpecialMode = true;
		this.menu.text = "您可以点击选择需要操作的技能。重复点击可激活相关菜单。";
		this.scrollBar = new InfoPanel();
		// The info panel spans from marginY + 20 down to 50 pixels above the bottom of the view.
		this.scrollBar.x = 410;
		this.scrollBar.y = (short) (GraphicUtil.marginY + 20);
		this.scrollBar.width = 200;
		this.scrollBar.height = (short) (MainGameCanvas.viewHeight
				- GraphicUtil.marginY - 70);
		this.image = GameResources.getSprite(
				GameResources.SLOT_PANEL).getFrame(16);
		this.icon = GameResources.uiModel.images[1].getFrame(0);
		EventBus.addListener((short) -700, this);
		EventBus.addListener((short) -770, this);
		EventBus.addListener((short) -780, this);
		EventBus.addListener((short) -790, this);
		this.background2 = GameResources.uiModel.bones[DialogWindow.FRAME_8];
	}

	private void loadSkillLists() {
		this.mainSkills = SkillManager.getSkillsByType((byte) 1);
		this.passiveSkills = SkillManager.getSkillsByType((byte) 0);
		this.bookSkills = SkillManager.getSkillsByType((byte) 2);
	}

	public final void onUpdate() {
		this.menu.update();
		final SkillScreen screen = this;
		// Navigation, menu and upgrade keys act only while the main list has skills; the close key
		// 10 works regardless.
		if (screen.mainSkills != null
				&& screen.mainSkills.size() > 0) {
			// Key 0 moves up. In main it goes from the second row to the first, otherwise to the
			// previous group. Passive goes back to main at index + 5, in main's second row. From
			// main's first row the tab becomes -1, which is wrapped to book below.
			if (checkInput(0, true)) {
				if (screen.selectedTab == 0) {
					if (screen.selectedIndex >= 5) {
						screen.selectedIndex -= 5;
					} else {
						screen.selectedTab--;
					}
				} else if (screen.selectedTab == 1) {
					screen.selectedIndex += 5;
					screen.selectedTab--;
				} else if (screen.selectedTab == 2) {
					screen.selectedTab--;
				}
			}
			// Key 1 moves down: from main's first row to its second row, otherwise to the next
			// group, with book wrapping round to main.
			if (checkInput(1, true)) {
				if (screen.selectedTab == 0) {
					if (screen.selectedIndex < 5) {
						screen.selectedIndex += 5;
					} else {
						screen.selectedTab++;
					}
				} else if (screen.selectedTab == 1) {
					screen.selectedTab++;
				} else {
					if (screen.selectedTab == 2) {
						screen.selectedTab++;
					}
				}
			}
			if (screen.selectedTab < 0) {
				screen.selectedTab = 2;
			}
			if (screen.selectedTab > 2) {
				screen.selectedTab = 0;
			}
			if (checkInput(2, true)) {
				screen.selectedIndex--;
			}
			if (checkInput(3, true)) {
				screen.selectedIndex++;
			}
			// Each list wraps on its own size. In main with 7 skills, index 2 moved down becomes
			// 7, which is past the end and resets to 0.
			if (screen.selectedTab == 0) {
				if (screen.selectedIndex < 0) {
					screen.selectedIndex = (screen.mainSkills
							.size() - 1);
				}
				if (screen.selectedIndex >= screen.mainSkills
						.size()) {
					screen.selectedIndex = 0;
				}
			} else if (screen.selectedTab == 1) {
				if (screen.selectedIndex < 0) {
					screen.selectedIndex = (screen.passiveSkills.size() - 1);
				}
				if (screen.selectedIndex >= screen.passiveSkills
						.size()) {
					screen.selectedIndex = 0;
				}
			} else if (screen.selectedTab == 2) {
				if (screen.selectedIndex < 0) {
					screen.selectedIndex = (screen.bookSkills.size() - 1);
				}
				if (screen.selectedIndex >= screen.bookSkills
						.size()) {
					screen.selectedIndex = 0;
				}
			}
			if (checkInput(9, true)) {
				screen.showSkillMenu();
			}
			if (checkInput(4, true)) {
				screen.sendSkillAction();
			}
		}
		if (checkInput(10, true)) {
			screen.hide();
		}
		this.scrollBar.update();
		// Clearing key state makes each press act on one update only.
		KeyState.clearAll();
	}

	private void showSkillMenu() {
		Skill skill;
		if ((skill = getSelectedSkill()) == null) {
			return;
		}
		// Defaults to upgrade (580), shortcut (600) and reset (590). A maxed or unlearnable skill
		// drops 580, and a learnable skill at level 0 keeps 580 but labels it as learning.
		int[] commands = new int[] { 580, 600, 590 };
		String[] labels = new String[] { "升" + "　" + "　" + "级", "设快捷键",
				"洗" + "　" + "　" + "点" };
		if (skill.level == skill.maxLevel) {
			commands = new int[] { 600, 590 };
			labels = new String[] { "设快捷键", "洗" + "　" + "　" + "点" };
		} else {
			if (!skill.learnable) {
				commands = new int[] { 600, 590 };
				labels = new String[] { "设快捷键", "洗" + "　" + "　" + "点" };
			} else if (skill.level == 0) {
				labels = new String[] { "学" + "　" + "　" + "习", "设快捷键",
						"洗" + "　" + "　" + "点" };
			} else {
				labels[0] = "升" + "　" + "　" + "级";
			}

		}
		UiManager.pushWindow(new Menu2(commands, labels, this));
		this.menu.toggleButtonLabel();
	}

	public final void onResult(boolean result, int param, Object lResult) {
		if (result) {
			// Only a confirmed popup with code 27, the reset question from command 590, triggers
			// the reset.
			switch (param) {
			case 27:
				SkillManager.requestSkillReset();
				UiManager.openMainScreen();
			}
		}
	}

	public final void onEvent(int event, Object source) {
		// -790, -780 and -770 show popups for missing skill points, too low a level and a maxed
		// skill. -700 dispatches 19000, which onKey turns into a list reload. Every event closes
		// the loading indicator.
		switch (event) {
		case -790:
			UiManager.openSimplePopup("没有足够的技能点");
			break;
		case -780:
			UiManager.openSimplePopup("人物等级不足，不能学习");
			break;
		case -770:
			UiManager.openSimplePopup("技能已满级");
			break;
		case -700:
			UiManager.dispatchEvent(19000);
		default:

			break;
		}
		UiManager.closeLoading();
	}

	public final void onMessage(Packet lMessage) {
	}

	public final boolean handleTouch(int x, int y) {
		if (super.handleTouch(x, y)) {
			return true;
		}
		if (this.scrollBar.handleTouch(x, y)) {
			return true;
		}
		// Tab 3 is this screen, so touching it is consumed without change.
		for (int i = 0; i < tabX.length; i++) {
			if (GraphicUtil.isPointInRect(x, y, tabX[i],
					18, 90, 30)) {
				switch (i) {
				case 0:
					this.hide();
					UiManager.openUI("UIRoleAttr");
					return true;
				case 1:
					this.hide();
					UiManager.openUI("UIKnapsack");
					return true;
				case 2:
					this.hide();
					UiManager.openUI("Equip");
					return true;
				case 3:
					return true;
				}
			}
		}
		// Skill cells are 40 by 40 boxes, with x growing 55 per row and y 53 per column. row +
		// column * 5 puts columns 0 and 1 in main, column 2 in passive and column 3 in book; row
		// 3, column 2 gives passive index 3.
		for (int row = 0; row < 5; row++) {
			for (int column = 0; column < 4; column++) {
				if (GraphicUtil.isPointInRect(x, y, IconRenderer.cellHeight
						+ 12 + row * 40 + this.listOffset + row * 15,
						IconRenderer.cellHeight + 12 + column * 40 + column
								* 13 + 20, 40, 40)) {
					int index = row + column * 5;
					if (index < 10) {
						// Touching the cell that is already selected opens its menu; any other
						// cell just selects it.
						if (this.selectedIndex == index
								&& this.selectedTab == 0) {
							this.showSkillMenu();
						} else {
							this.selectedTab = 0;
							this.selectedIndex = index;
						}
					} else if (index >= 10 && index < 15) {
						if (this.selectedIndex == index - 10
								&& this.selectedTab == 1) {
							this.showSkillMenu();
						} else {
							this.selectedTab = 1;
							this.selectedIndex = index - 10;
						}
					} else {
						if (this.selectedIndex == index - 15
								&& this.selectedTab == 2) {
							this.showSkillMenu();
						} else {
							this.selectedTab = 2;
							this.selectedIndex = index - 15;
						}
					}
					return true;
				}
			}
		}
		// Touches outside every target are still reported as handled.
		return true;
	}

}
