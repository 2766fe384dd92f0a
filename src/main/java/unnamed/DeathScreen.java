/*
 * Runs the death screen. It shows a revive prompt and a countdown, and it sends packet 863 with a
 * revive type byte when the player confirms, cancels, accepts another player's revive offer, or
 * when the countdown expires. Each popup it opens becomes the background, which painting, updates
 * and touches go through. The popups report back to onResult by their id (3, 4, 5 or 15). Packet
 * 860 (a revive offer) and event -350 (missing item) replace the current popup. The screen closes
 * as soon as GameState's hp is above zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DeathScreen extends UiScreen implements ResultListener,
		ResponseHandler {
	public static boolean dead = false;
	/**
	 * Counts ticks at 12 per second: 720 gives 60 seconds.
	 */
	private int reviveCountdown = 720;
	private byte reviveState;

	public final void onExit() {
		dead = false;
		EventBus.removeListener((short) 860, this);
		EventBus.removeListener((short) -350, this);
		releaseBackground();
	}

	public final void onKey(int keyCode) {

	}

	public final void onEvent(int eventId, Object data) {
		switch (eventId) {
		case -350:
			String msg = "你没有相应的道具。";
			releaseBackground();
			reviveState = 0;
			setDialog(UiManager.openCallbackPopup(msg, (short) 5, null, this,
					true));
			break;
		}
	}

	public final void paintScreen(Graphics g) {
		if (background == null)
			return;
		background.paintScreen(g);
		int x = MainGameCanvas.screenCenterX;
		int y = background.top + background.height;
		// For example, 720 / 12 = 60 gives tens digit 6 and ones digit 0. The two digits are
		// anchored bottom-right and bottom-left at the centre x, so they sit side by side. A
		// countdown of -1 also gives 0, through integer division.
		int totalSeconds = reviveCountdown / 12;
		int tensDigit = totalSeconds / 10 % 10;
		IconRenderer.drawIcon(GameResources.NUMBER_SHEET, g, x, y, -1, ANCHOR_BOTTOM_RIGHT,
				tensDigit, true);
		int onesDigit = totalSeconds % 10;
		IconRenderer.drawIcon(GameResources.NUMBER_SHEET, g, x, y, -1,
				ANCHOR_BOTTOM_LEFT, onesDigit, true);
	}

	public final void onEnter() {
		dead = true;
		dirty = true;
		EventBus.addListener((short) 860, this);
		EventBus.addListener((short) -350, this);
		showDeathDialog();
	}

	private void showDeathDialog() {
		String msg = "你已经死亡。使用/C4九转还魂丹c/复活？按【取消】在复活点复活。";
		setDialog(UiManager.openCallbackPopup(msg, (short) 3, null, this, true));
	}

	public final void onUpdate() {
		if (background != null)
			background.onUpdate();
		// The counter stops at -1, so the equality check below fires sendRevive(0) only once.
		if (reviveCountdown >= 0)
			reviveCountdown--;
		GameState state = GameState.instance;
		if (state.hp > 0) {
			GameState.instance.resume();
			hide();
		} else {
			if (reviveCountdown == 0) {
				sendRevive(0);
			}
			KeyState.clearAll();
		}
	}

	public final void onMessage(Packet pkt) {
		switch (pkt.type) {
		case 860:
			String caption = pkt.readString();
			String msg = caption + "想要复活你。是否同意？";
			setDialog(UiManager.openCallbackPopup(msg, (short) 4, null, this,
					true));
			reviveState = 0;
			break;
		}
	}

	/**
	 * Frees the old background's cache slot in IntSlotTable before replacing it.
	 */
	private void setDialog(MessageBox dialog) {
		if (background != null)
			IntSlotTable.freeSlot(background.cacheId);
		UiManager.closeWindow(dialog);
		background = dialog;
	}

	public final void onResult(boolean result, int id, Object data) {
		// Id 3 is the death prompt (confirm sends type 1, cancel sends type 0). Id 4 is another
		// player's offer (accept sends 2, refuse shows the prompt again). Id 5 is the missing-item
		// notice. Id 15 is the waiting popup, which does nothing.
		switch (id) {
		case 3:
			if (result)
				sendRevive(1);
			else
				sendRevive(0);
			break;
		case 4:
			if (result)
				sendRevive(2);
			else
				showDeathDialog();
			break;
		case 5:
			showDeathDialog();
			break;
		case 15:
			break;
		}
	}

	private void sendRevive(int type) {
		PacketWriter w = PacketWriter.obtain((short) 863);
		w.writeByte(type);
		NetworkClient.queuePacket(w);
		setDialog(UiManager.openCallbackPopup("正在请求复活~", (short) 15, null,
				this, true));
		reviveState = 10;
	}

	public final boolean handleTouch(int x, int y) {
		if (background != null)
			return background.handleTouch(x, y);
		else
			return false;
	}
}
