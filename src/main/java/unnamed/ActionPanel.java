/*
 * Draws a sixteen-slot action panel that shows one of three pages of seven items. The first
 * drawing pass only records slot positions. After that, on tab FRAME_0, slots 7 to 11 draw fixed
 * scene-icon frames and slots 0 to 6 draw the current page's items with a shaded overlay and a
 * stack count. findNonEmptyTab picks the page by scanning BuffManager.slots in groups of seven.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionPanel extends EquipImageLoader {

	public byte index = 0;
	public Sprite background;
	public DialogWindow menu;
	public ItemSlot[] items;
	private SpriteSheet sceneIcon;
	private boolean recordPositions = true;

	/**
	 * Screen x and y for each of the 16 slot indices, written only during the first drawing pass.
	 */
	public int[][] slotPositions = new int[16][2];

	public ActionPanel() {
		this.menu = new DialogWindow(DialogWindow.FRAME_0, "");
		this.background = GameResources.uiModel.bones[DialogWindow.FRAME_2];
		index = findNonEmptyTab(index);
		this.sceneIcon = UiScreen.loadBlz("sceneIcon");
	}

	public final void drawSprite(Graphics g, byte tab, int index, int x, int y,
			boolean vertical) {
		// the first pass only records the slot positions
		if (recordPositions) {
			this.slotPositions[index][0] = x;
			this.slotPositions[index][1] = y;
			// Slot 15 ends the recording pass and is never drawn; slots 0 to 14 recorded in that
			// pass still fall through and draw normally.
			if (index == 15) {
				if (recordPositions) {
					recordPositions = false;
				}
				return;
			}
		}
		if (tab != DialogWindow.FRAME_0) {
			return;
		}
		if (index > 11) {
			return;
		}
		switch (index) {
		case 7:
			g.drawImage(sceneIcon.getFrame(6), x, y, 20);
			return;
		case 8:
			g.drawImage(sceneIcon.getFrame(5), x + 1, y + 2,
					20);
			return;
		case 9:
			g.drawImage(sceneIcon.getFrame(0), x - 1, y, 20);
			return;
		case 10:
			g.drawImage(sceneIcon.getFrame(3), x - 3, y, 20);
			return;
		case 11:
			g.drawImage(sceneIcon.getFrame(2), x - 2, y + 4, 20);
			return;
		default:
			ItemSlot item = null;
			byte itemIndex;
			// Page 2, slot 3 gives item 17; an index past items.length leaves item null and the
			// slot draws nothing. items is not set in the constructor, so it must be assigned
			// before slots 0 to 6 are drawn.
			if ((itemIndex = (byte) (index + this.index
					* 7)) < this.items.length) /* 0-6,7-13,14-20 */{
				item = this.items[itemIndex];
			}
			if (index < 7) {
				if (item != null) {
					int iconY = y + 2;
					int iconX = x + 1;
					int anchor = 20;
					if (item != null) {
						IconRenderer.drawIcon(item.quality, g, iconX,
								iconY, -1, anchor, item.quantity, true);
					}
					int fillHeight = 0;
					int barY = y + 5;
					int barX = x + 6;
					// The overlay height comes from the item's own fillWidth when barValue is
					// positive. Otherwise, for a kind 0 item whose id differs from lastHitY, it
					// comes from the shared skill scale.
					if (item.barValue > 0) {
						fillHeight = item.fillWidth();
						GraphicUtil.fillTiledColor(
								g,
								barX - 5,
								barY - fillHeight + IconRenderer.cellWidth - 2,
								IconRenderer.cellHeight - 2, fillHeight - 2,
								0x7F000000);
					} else if (item.kind == 0 && SkillManager.skillFlag > 0) {
						if (item.itemId != GameState.instance.lastHitY) {
							fillHeight = SkillManager.getSkillScale();
							GraphicUtil.fillTiledColor(
									g,
									barX - 5,
									barY - fillHeight + IconRenderer.cellWidth - 2,
									IconRenderer.cellHeight - 2, fillHeight, 0x7F000000);
						}
					}
					if (GameState.instance != null
							&& GameState.instance.tradeMode == 1
							&& item.kind == 0
							&& item.itemId == GameState.instance.lastHitY) {
						GraphicUtil.drawBodyWindow(g, x + 1 + 10, y + 2 + 10,
								UiScreen.ANCHOR_LEFT);
					}
				}
				if (item != null && item.stackCount >= 0) {
					if (item.kind == 1) {
						GraphicUtil.drawNumber(g, x + IconRenderer.cellWidth
								- 3, y + IconRenderer.cellHeight,
								item.stackCount);
					}
				}
			}
		}
	}

	public static void switchPage() {
		ChatPanel.updateBubbles();
		UiManager.openUI("StyleBox");
	}

	public final void nextPage() {
		this.index++;
		this.index = findNonEmptyTab(this.index);
	}

	private byte findNonEmptyTab(byte candidate) {
		byte currentTab = 0;
		byte tabIndex = candidate;
		if (tabIndex > 2) {
			tabIndex = 0;
		}
		// Tries at most three pages, wrapping after page 2. For example, a start of 2 with pages 2
		// and 0 empty returns 1, and if every page is empty it returns 0.
		for (int count = 0; count < 3; count++) {
			currentTab = tabIndex;
			final byte size = (byte) (currentTab * 7);
			boolean hasItem = false;
			for (int slot = 0; slot < 7; slot++) {
				if (BuffManager.slots[slot + size] != null) {
					hasItem = true;
					break;
				}
			}
			if (hasItem) {
				return currentTab;
			}
			if (++tabIndex >= 3) {
				tabIndex = 0;
			}
		}
		return 0;
	}
}
