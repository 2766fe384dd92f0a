/*
 * Draws a vertical scroll bar whose thumb size and position follow a list of taskMax items, with a
 * wider layout when GameConfig.platform is 10. taskMax must be set before drawing; itemHeight, and
 * thumbY on that platform, are written by each draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar
{
	/**
	 * The value -1 means unset; any value of 0 or less makes drawScrollBar print a message and
	 * draw nothing.
	 */
	public int taskMax;
	public int itemHeight;
	public int thumbY;
	
	public ScrollBar()
	{
		this.taskMax = -1;
		this.itemHeight = 0;
		this.thumbY = 0;
	}
	
	public final void drawScrollBar(Graphics g, int scrollIndex, int x, int y, int height)
	{
		if (this.taskMax <= 0)
		{
			System.out.println("DrawTool.drawScrollBar() taskMax  没有赋值");
			return;
		}
		// The thumb height is the track less 12 pixels, split evenly: height 115 and taskMax 4
		// give 103 / 4 = 25.
		this.itemHeight = (height - 12) / this.taskMax;
		int pos = scrollIndex * this.itemHeight;
		if (pos == 0)
		{
			pos = 1;
		}
		// The last index is pinned to the track end so rounding cannot leave a gap: with the
		// numbers above, index 3 sits at 115 - 25 - 12 = 78 instead of 75.
		if (scrollIndex == this.taskMax - 1)
		{
			pos = height - this.itemHeight - 12;
		}
		if (GameConfig.platform == 10)
		{
			int thumbTop = y + pos;
			// Only this layout records the thumb's top edge in thumbY.
			this.thumbY = thumbTop;
			UiScreen.setClip(g, x, y, 30, height);
			Image image = GameResources.sprites[GameResources.scrollBarIndex].getFrame(2);
			int imageHeight = image.getHeight();
			int startX = x - 2;
			int startY = y;
			int yPos = startY;
			// The background frame is tiled downward under a clip that stops 8 pixels short of the
			// bottom.
			g.setClip(startX, startY, 34, height - 8);
			for (; yPos < startY + height - 10; yPos += imageHeight)
			{
				UiScreen.drawImage(g, image, x, yPos, UiScreen.ANCHOR_LEFT);
			}
			// The clip goes back to the full screen so the border lines and thumb are not cut off.
			g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
			g.setColor(0);
			g.drawLine(x - 1, y, x - 1, y + height - 4 - 4);
			g.drawLine(x - 3, y, x - 3, y + height - 4 - 4);
			g.setColor(5592405);
			g.drawLine(x + 30, y, x + 30, y + height - 4 - 4);
			g.drawLine(x + 32, y, x + 32, y + height - 4 - 4);
			g.setColor(940218);
			g.drawLine(x - 2, y, x - 2, y + height - 4 - 4);
			g.setColor(40176);
			g.drawLine(x + 31, y, x + 31, y + height - 4 - 4);
			g.setColor(24985);
			// The thumb is two 11-pixel halves in two colours with a one-pixel outline around
			// both.
			g.fillRect(x + 4, y + pos, 11, this.itemHeight);
			g.setColor(40176);
			g.fillRect(x + 4 + 11, y + pos, 11, this.itemHeight);
			g.setColor(45055);
			g.drawRect(x + 4 - 1, y + pos - 1, 23, this.itemHeight + 1);
		}
		else
		{
			UiScreen.setClip(g, x, y, 30, height);
			Image image = GameResources.sprites[GameResources.scrollBarIndex].getFrame(2);
			int imageHeight = image.getHeight();
			int startX = x - 2;
			int startY = y;
			int yPos = startY;
			g.setClip(startX, startY, 20, height - 8);
			for (; yPos < startY + height - 10; yPos += imageHeight)
			{
				UiScreen.drawImage(g, image, x, yPos, UiScreen.ANCHOR_LEFT);
			}
			g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
			g.setColor(0);
			g.drawLine(x - 1, y, x - 1, y + height - 4 - 4);
			g.drawLine(x - 3, y, x - 3, y + height - 4 - 4);
			g.setColor(5592405);
			g.drawLine(x + 16, y, x + 16, y + height - 4 - 4);
			g.drawLine(x + 18, y, x + 18, y + height - 4 - 4);
			g.setColor(940218);
			g.drawLine(x - 2, y, x - 2, y + height - 4 - 4);
			g.setColor(40176);
			g.drawLine(x + 17, y, x + 17, y + height - 4 - 4);
			g.setColor(24985);
			g.fillRect(x + 1, y + pos, 8, this.itemHeight);
			g.setColor(40176);
			g.fillRect(x + 1 + 7, y + pos, 7, this.itemHeight);
			g.setColor(45055);
			g.drawLine(x + 1, y + pos, x + 1, y + pos + this.itemHeight - 1);
			g.setColor(52223);
			g.drawLine(x + 1 + 14, y + pos, x + 1 + 14, y + pos + this.itemHeight - 1);
			// The thumb ends get frame 0, drawn as is at the top and with transform argument 1
			// anchored at the thumb's bottom edge.
			image = GameResources.sprites[GameResources.scrollBarIndex].getFrame(0);
			UiScreen.drawImage(g, image, x + 1, y + pos, UiScreen.ANCHOR_LEFT);
			UiScreen.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 1, x + 1, y + pos + this.itemHeight, UiScreen.ANCHOR_BOTTOM_LEFT);
		}
		// Both layouts finish with frame 1 caps above and below the track.
		UiScreen.setClip(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
		Image image = GameResources.sprites[GameResources.scrollBarIndex].getFrame(1);
		UiScreen.drawImage(g, image, x - 4, y - 5, UiScreen.ANCHOR_LEFT);
		UiScreen.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 1, x - 4, y + height - 5, UiScreen.ANCHOR_BOTTOM_LEFT);
	}
}
