/*
 * Shows a ranking list fetched from the server. onEnter requests it with packet 900, reply 901
 * fills the shared rankData table, and paintScreen draws one 30-pixel row per entry. The
 * constructor adds listeners for 901 and 903, and onExit must remove them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RankMenu extends UiScreen implements ResponseHandler {

	private static int[][] rankData;

	public RankMenu() {
		EventBus.addListener((short) 901, this);
		EventBus.addListener((short) 903, this);
		// Rank names follow the player's side, and each row's second column indexes this 8-entry
		// array.
		if (GameState.instance.typeIndex == 0) {
			this.rankTitles = new String[] { "灵巫", "术巫", "巫兵", "巫使",
					"巫将" , "巫神" , "巫王" , "巫尊"};
		} else {
			this.rankTitles = new String[] { "灵妖", "幻妖", "妖兵", "妖魅",
					"妖帅", "妖神", "妖君", "妖皇"};
		}
	}

	public final void onExit() {
		EventBus.removeListener((short) 901, this);
		EventBus.removeListener((short) 903, this);
	}

	public final void onKey(int type) {
		PacketWriter alVar;
		switch (type) {
		case 1640:
			(alVar = PacketWriter.obtain((short) 902)).writeInt(10);
			NetworkClient.queuePacket(alVar);
			return;
		default:
			return;
		}
	}

	public final void paintScreen(Graphics graphics) {
		int i = 0;
		if (this.rankData != null) {
			while (i < this.rankData.length) {
				int i2 = (i * 30) + this.listY;
				if (i == this.selectedRow) {
					GraphicUtil.drawTitleBar(graphics, this.listX - 5, i2,
							getWidth2() - 40, 20);
				}
				drawText(graphics,
						new StringBuffer().append(this.rankData[i][0])
								.append("       ").append(
										this.rankTitles[this.rankData[i][1]])
								.append("       ").append(this.rankData[i][2])
								.append("/").append(this.rankData[i][3])
								.toString(), this.listX, i2, 16554754, 0,
						ANCHOR_LEFT);
				i++;
			}
		}
	}

	public final void onEnter() {
		PacketWriter alVar;
		NetworkClient.queuePacket(alVar = PacketWriter.obtain((short) 900));
		this.listX = 25;
		this.listY = 50;
	}

	public final void onUpdate() {
		if (checkInput(9, true)) {
			UiManager.pushWindow( new Menu2(new int[] {1640},
					new String[] { "查看信息" }, this));
		}
		if (checkInput(10, true)) {
			hide();
		}
		if (checkInput(0, true)) {
			this.selectedRow = (byte) (this.selectedRow - 1);
		} else if (checkInput(1, true)) {
			this.selectedRow = (byte) (this.selectedRow + 1);
		}
		// The selection is clamped to the list. With an empty list it ends at -1, so no bar is
		// drawn.
		if (this.selectedRow < 0) {
			this.selectedRow = (byte) 0;
		}
		if (this.rankData != null && this.selectedRow >= this.rankData.length) {
			this.selectedRow = (byte) (this.rankData.length - 1);
		}
	}

	public final void onMessage(Packet alVar) {
		Packet alVar2;
		switch (alVar.type) {
		case 901:
			byte hn;
			alVar2 = alVar;
			// The reply is a count byte, then two bytes and two ints per row. The table is static,
			// so the last list stays until the next reply.
			this.rankData = new int[hn = alVar.readByte()][4];
			for (int i = 0; i < hn; i++) {
				this.rankData[i][0] = alVar2.readByte();
				this.rankData[i][1] = alVar2.readByte();
				this.rankData[i][2] = alVar2.readInt();
				this.rankData[i][3] = alVar2.readInt();
			}
			return;
		case 903:
			alVar2 = alVar;
			// Reply 903 shows its two strings joined by "/////" in a popup.
			UiManager.openSimplePopup(new StringBuffer().append(
					alVar2.readString()).append("/////").append(
					alVar2.readString()).toString());
			return;
		default:
			return;
		}
	}

	private int listX;

	private int listY;

	private byte selectedRow;

	private String[] rankTitles;

}
