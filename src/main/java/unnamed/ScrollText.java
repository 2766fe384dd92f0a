/*
 * Lays out label and value strings in a grid of linesPerRow columns and pages through lists longer
 * than fit between top and bottom. Paging works by skipping: drawLabel counts calls in tick, draws
 * nothing before tick reaches delay, and advance raises delay by one page of items. reset rewinds
 * the position and turns the call count into pageCount. drawScoreBar draws only on platform 10.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText
{
	private int originX;
	private int curY;
	public int width;
	public int bottom;
	public int top;
	public int left;
	private int linesPerRow = 1;
	private byte rowIndex;
	private int stepX = 110;
	private byte stepY = (byte)GraphicUtil.fontHeight;
	private int delay = 1;
	private int speed;
	private int tick;
	public byte page = 1;
	public byte pageCount = 1;
	private int frames;
	
	public ScrollText(int x, int y, int bottom, int width, byte linesPerRow)
	{
		this.left = x;
		this.originX = x;
		this.top = y;
		this.tick = y;
		this.curY = y;
		this.width = width;
		this.linesPerRow = linesPerRow;
		this.bottom = bottom;
		if (GameConfig.platform == 10)
		{
			this.stepX = 150;
		}
	}
	
	public final void drawLabel(Graphics g, String label, String value)
	{
		this.tick++;
		this.frames++;
		if (this.tick < this.delay)
		{
			return;
		}
		if (this.curY > this.bottom)
		{
			// Past the bottom, speed becomes the items per page: top 0, stepY 12 and two columns
			// with curY 48 give 48 / 12 * 2 = 8.
			this.speed = (this.curY - this.top) / this.stepY * this.linesPerRow;
			return;
		}
		int lineY = this.curY;
		int textX = this.originX;
		String labelText = value;
		String valueText = label;
		// The label argument is drawn first in one colour, and value follows at the label's width
		// in another.
		g.setColor(16771584);
		if (valueText != null)
		{
			g.drawString(valueText, textX, lineY, UiScreen.ANCHOR_LEFT);
			int offset = GraphicUtil.font.stringWidth(valueText);
			textX += offset;
		}
		g.setColor(44799);
		if (labelText != null)
		{
			g.drawString(labelText, textX, lineY, UiScreen.ANCHOR_LEFT);
		}
		this.rowIndex++;
		if (this.rowIndex < this.linesPerRow)
		{
			this.originX += this.stepX;
			return;
		}
		this.originX = this.left;
		this.rowIndex = 0;
		this.curY += this.stepY;
	}
	
	/**
	 * When the last pass never ran past the bottom, or the page moves beyond pageCount, paging
	 * wraps back to page 1.
	 */
	public final void advance()
	{
		// Starting delay one page later makes the next pass skip the items already shown.
		this.delay += this.speed;
		this.page++;
		if (this.curY <= this.bottom || this.page > this.pageCount)
		{
			this.page = 1;
			this.delay = 1;
		}
		this.rowIndex = 0;
	}
	
	public final void reset()
	{
		byte visibleRows = (byte)((this.bottom - this.top) / this.stepY + 1);
		// frames counts every drawLabel call since the last reset, skipped ones included: 20
		// calls, 2 columns and 4 visible rows give 19 / 2 / 4 + 1 = 3 pages, while 0 calls give 1.
		this.pageCount = (byte)((this.frames - 1) / this.linesPerRow / visibleRows + 1);
		this.frames = 0;
		this.curY = this.top;
		this.originX = this.left;
		this.tick = 0;
		this.rowIndex = 0;
	}
	
	/**
	 * Value and maxValue are each placed at the x returned by the previous font-number call.
	 */
	public static void drawScoreBar(Graphics g, int startX, int startY, int value, int maxValue)
	{
		SpriteSheet sheet = GameResources.sprites[GameResources.scoreBarIndex];
		if (GameConfig.platform == 10)
		{
			Image leftCap = sheet.getFrame(6);
			UiScreen.drawImage(g, leftCap, startX - 20 - 10, startY, UiScreen.ANCHOR_LEFT);
			startX += 16 + 101;
			startY += 2;
			UiScreen.drawImage(g, sheet.getFrame(3), startX, startY, UiScreen.ANCHOR_LEFT);
			startX += 4;
			SpriteSheet fontSheet = GameResources.sprites[GameResources.fontIndex];
			int xAfterValue = GraphicUtil.drawNumberWithFont(g, fontSheet, startX + 2, startY, value);
			UiScreen.drawImage(g, sheet.getFrame(4), xAfterValue + 4, startY - 2, UiScreen.ANCHOR_LEFT);
			xAfterValue += 4 + 5 + 4;
			xAfterValue = GraphicUtil.drawNumberWithFont(g, fontSheet, xAfterValue + 2, startY, maxValue);
			Image trackImg = sheet.getFrame(3);
			UiScreen.drawRegion(g, trackImg, 0, 0, trackImg.getWidth(), trackImg.getHeight(), 2, xAfterValue, startY, UiScreen.ANCHOR_LEFT);
		}
	}
}
