/*
 * Shows text in a fixed box one page at a time. The first paint after setText measures the text
 * and splits it into pages, and later paints draw the current page clipped to the box. Key 21 or a
 * touch inside the box turns the page, wrapping back to the first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoPanel {

	private String text = "";

	public short x;

	public short y;

	public short width;

	public short height;

	private int textX;

	private int textY;

	private int pageHeight = -1;

	private int scrollOffset = 0;

	private byte currentPage = 1;

	private byte pageCount = -2;

	public final void setText(String text) {
		// Texts are compared by reference: the same String object keeps the current page, while an
		// equal copy resets to page 1.
		if (text == this.text) {
			return;
		}
		this.text = text;
		this.pageCount = -2;
		this.currentPage = 1;
		this.scrollOffset = 0;
	}

	public final void paint(Graphics g) {
		if (this.text == null) {
			return;
		}
		// First paint after a text change: measure with an empty clip to work out the pages
		if (this.pageCount == -2) {
			this.pageCount = -1;
			g.setClip(0, 0, 0, 0);
			TextLayout.maxY = Integer.MAX_VALUE;
			TextLayout.spare = 0;
			int i = TextLayout.drawText(g, this.text, this.x, 0,
					this.width);
			// Example: height 100 and font height 20 give 5 rows and a 100-pixel page. Text 230
			// high needs 3 pages, so one row is given up for the page bar, making 80-pixel pages,
			// still 3.
			int j = this.height / GraphicUtil.fontHeight;
			if (j < 2) {
				j = 2;
			}
			this.pageHeight = GraphicUtil.fontHeight * j;
			if (this.pageHeight != 0) {
				this.pageCount = (byte) ((this.pageHeight + i - 1) / this.pageHeight);
			}
			if (this.pageCount > 1) {
				this.pageHeight = GraphicUtil.fontHeight * (j - 1);
				if (this.pageHeight != 0) {
					this.pageCount = (byte) ((this.pageHeight + i - 1) / this.pageHeight);
				}
			}
			g.setClip(0, 0, 9000, 9000);
		}
		TextLayout.spare = 0;
		// TextLayout keeps its limits in static fields, so they are set for this draw and reset
		// afterwards.
		TextLayout.maxY = this.y + this.pageHeight;
		g.setClip(this.x, this.y, this.width, this.pageHeight);
		TextLayout.drawText(g, this.text, this.x, this.y
				- this.scrollOffset, this.width);
		g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
		TextLayout.maxY = 0;
		TextLayout.spare = 0;
		if (this.pageCount > 1) {
			this.textX = this.x + (this.width >> 1) - 65;
			this.textY = (this.y + this.height) - 15;
			ScrollText.drawScoreBar(g, this.textX, this.textY,
					this.currentPage, this.pageCount);
		}
	}

	public final void update() {
		if (KeyState.consumeKey(21, true)) {
			nextPage();
		}
	}

	public final boolean handleTouch(int x, int y) {
		boolean flag;
		if (GraphicUtil.isPointInRect(x, y, this.x, this.y,
				this.width, this.height)) {
			nextPage();
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

	public final void nextPage() {
		if (this.currentPage < this.pageCount) {
			this.currentPage = (byte) (this.currentPage + 1);
			this.scrollOffset += this.pageHeight;
		} else {
			this.currentPage = 1;
			this.scrollOffset = 0;
		}
	}
}
