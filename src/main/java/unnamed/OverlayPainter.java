/*
 * Hooks sprite drawing for an NpcQuestScreen to capture screen positions. On frames FRAME_25,
 * FRAME_26 and FRAME_27 it stores where sprites 12 and 13 land as corners of the owner's touch
 * area. While the owner's state is 30 it stores sprites 14 and 15 as button origins and draws the
 * action and back labels on them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class OverlayPainter extends EquipImageLoader {

	// 引用父对象
	private final NpcQuestScreen owner;

	OverlayPainter(NpcQuestScreen ui) {
		owner = ui;
	}

	public final void drawSprite(Graphics g, byte frameId, int spriteId, int x,
			int y, boolean flipX) {
		if ((frameId == DialogWindow.FRAME_27)
				|| (frameId == DialogWindow.FRAME_25)
				|| (frameId == DialogWindow.FRAME_26)) {
			if (spriteId == 12) {
				NpcQuestScreen.setTouchLeft(owner, x);
				NpcQuestScreen.setTouchTop(owner, y);
			} else if (spriteId == 13) {
				NpcQuestScreen.setTouchRight(owner, x);
				NpcQuestScreen.setTouchBottom(owner, y);
			} 
			if (owner.state == 30) 
			{
				if (spriteId == 14) {
					NpcQuestScreen.setMenuButtonLeft(owner, x);
					NpcQuestScreen.setMenuButtonTop(owner, y);
					// Labels sit 42 right of and 3 below the sprite's origin.
					UiScreen.drawText(g, NpcQuestScreen
							.getActionLabel(owner), x + 42, y + 3, 16554754, 0, UiScreen.ANCHOR_CENTER);
				} else {
					if (spriteId == 15) {
						NpcQuestScreen.setAcceptButtonLeft(owner, x);
						NpcQuestScreen.setAcceptButtonTop(owner, y);
						UiScreen.drawText(g, NpcQuestScreen
								.getBackLabel(owner), x + 42, y + 3, 16554754, 0,
								UiScreen.ANCHOR_CENTER);
					}
				}
			} 
		}
	}
}
