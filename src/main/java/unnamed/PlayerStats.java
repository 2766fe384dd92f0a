/*
 * Draws four attribute rows, each pairing a current value read from GameState.instance with a
 * pending change held in the shared PlayerStats.instance; reset clears those changes. On platform
 * 10 the rows form a two-by-two grid drawn with GraphicUtil, where each value has a status-bar
 * image and the change is drawn over it. On other platforms the rows are stacked through
 * TextLayout, 24 pixels apart. A change shows in green with a plus sign when positive and in red
 * when negative, and is left out when zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerStats {
	// Размеры для отрисовки
	private final int smallGap = 2 * GraphicUtil.cjkCharWidth;  // смещение значения от подписи
	/**
	 * Both offsets scale with GraphicUtil.cjkCharWidth. For example, a width of 12 gives smallGap
	 * 24 and barWidth 60, so in column one the value starts at 220+24+10=254 and the bar and
	 * change start at 220+60-10=270.
	 */
	private final int barWidth = 5 * GraphicUtil.cjkCharWidth;  // смещение значка и изменения
	
	// Положительное значение - рост, отрицательное - снижение, 0 - не изменился
	public int strength = 0;   	// сила  
	public int agility = 0;   	// тело  
	public int constitution = 0;// телосложение
	public int spirit = 0;     	// дух

	/**
	 * drawStats reads the change fields from this instance rather than from a parameter.
	 */
	public static PlayerStats instance = new PlayerStats();
	
	public static void drawStats(Graphics g, int infoX, int infoY) {
		if (GameConfig.platform == 10) {
			PlayerStats ctrl = PlayerStats.instance;

			int lft = 220;
			int col1 = lft;
			// The first column holds strength and agility; the second, at 220+200=420, holds
			// constitution and spirit.
			int col2 = lft + 200;

			// Данные
			Image imgStatusBar = GameResources.uiModel.images[1].getFrame(0);

			// Each stat below moves curRow by fontHeight, and the constitution block moves it back
			// up, so the second column reuses the two rows of the first.
			int curRow = 65;

			// 1. Сила
			g.setColor(16771584);
			GraphicUtil.drawText(g, "力量 ", col1, curRow, 20);
			g.setColor(44799);
			GraphicUtil.drawText(g, " " + GameState.instance.strength, col1 + ctrl.smallGap + 10, curRow, 20);
			// The change text is drawn at the same x as the bar image, 2 pixels higher, so it sits
			// over the bar.
			GraphicUtil.drawImageFrame(g, imgStatusBar, col1 + ctrl.barWidth - 10, curRow + 5, 70);
			if (ctrl.strength > 0) {
				g.setColor(65280);
				GraphicUtil.drawText(g, " +" + ctrl.strength, col1 + ctrl.barWidth - 10, curRow + 3, 20);
			} else if (ctrl.strength < 0) {
				g.setColor(16711680);
				GraphicUtil.drawText(g, " " + ctrl.strength, col1 + ctrl.barWidth - 10, curRow + 3, 20);
			}

			// 2. Тело
			curRow += GraphicUtil.fontHeight;
			g.setColor(16771584);
			GraphicUtil.drawText(g, "身法 ", col1, curRow, 20);
			g.setColor(44799);
			GraphicUtil.drawText(g, " " + GameState.instance.agility, col1 + ctrl.smallGap + 10, curRow, 20);
			GraphicUtil.drawImageFrame(g, imgStatusBar, col1 + ctrl.barWidth - 10, curRow + 5, 70);
			if (ctrl.agility > 0) {
				g.setColor(65280);
				GraphicUtil.drawText(g, " +" + ctrl.agility, col1 + ctrl.barWidth - 10, curRow + 3, 20);
			} else if (ctrl.agility < 0) {
				g.setColor(16711680);
				GraphicUtil.drawText(g, " " + ctrl.agility, col1 + ctrl.barWidth - 10, curRow + 3, 20);
			}

			// 3. Телосложение
			curRow -= GraphicUtil.fontHeight;
			g.setColor(16771584);
			GraphicUtil.drawText(g, "体质 ", col2, curRow, 20);
			g.setColor(44799);
			GraphicUtil.drawText(g, " " + GameState.instance.constitution, col2 + ctrl.smallGap + 10, curRow, 20);
			GraphicUtil.drawImageFrame(g, imgStatusBar, col2 + ctrl.barWidth - 10, curRow + 5, 70);
			if (ctrl.constitution > 0) {
				g.setColor(65280);
				GraphicUtil.drawText(g, " +" + ctrl.constitution, col2 + ctrl.barWidth - 10, curRow + 3, 20);
			} else if (ctrl.constitution < 0) {
				g.setColor(16711680);
				GraphicUtil.drawText(g, " " + ctrl.constitution, col2 + ctrl.barWidth - 10, curRow + 3, 20);
			}

			// 4. Дух
			curRow += GraphicUtil.fontHeight;
			g.setColor(16771584);
			GraphicUtil.drawText(g, "灵力 ", col2, curRow, 20);
			g.setColor(44799);
			GraphicUtil.drawText(g, " " + GameState.instance.spirit, col2 + ctrl.smallGap + 10, curRow, 20);
			GraphicUtil.drawImageFrame(g, imgStatusBar, col2 + ctrl.barWidth - 10, curRow + 5, 70);
			if (ctrl.spirit > 0) {
				g.setColor(65280);
				GraphicUtil.drawText(g, " +" + ctrl.spirit, col2 + ctrl.barWidth - 10, curRow + 3, 20);
			} else if (ctrl.spirit < 0) {
				g.setColor(16711680);
				GraphicUtil.drawText(g, " " + ctrl.spirit, col2 + ctrl.barWidth - 10, curRow + 3, 20);
			}
		} else {
			PlayerStats ctrl = PlayerStats.instance;
			
			int x;
			int y = 62;
			// Every row restarts at x=221, while y starts at 62 and grows by 24 per row.
			int x2 = 220;

			// 1. Сила
			x = x2 + 1;
			TextLayout.drawTextColored(g, "力量" + GameState.instance.strength, x, y, 200, 16771584);
			// Equivalent to x = TextLayout.curX, the position TextLayout holds after drawing the
			// label and value; the change text is placed there.
			x += TextLayout.curX - x;
			if (ctrl.strength > 0) {
				TextLayout.drawTextColored(g, " +" + ctrl.strength, x, y, 200, 65280);
			} else if (ctrl.strength < 0) {
				TextLayout.drawTextColored(g, " " + ctrl.strength, x, y, 200, 16711680);
			}

			// 2. Тело
			x = x2 + 1;
			y += 24;
			TextLayout.drawTextColored(g, "身法" + GameState.instance.agility, x, y, 200, 16771584);
			x += TextLayout.curX - x;
			if (ctrl.agility > 0) {
				TextLayout.drawTextColored(g, " +" + ctrl.agility, x, y, 200, 65280);
			} else if (ctrl.agility < 0) {
				TextLayout.drawTextColored(g, " " + ctrl.agility, x, y, 200, 16711680);
			}

			// 3. Телосложение
			x = x2 + 1;
			y += 24;
			TextLayout.drawTextColored(g, "体质" + GameState.instance.constitution, x, y, 200, 16771584);
			x += TextLayout.curX - x;
			if (ctrl.constitution > 0) {
				TextLayout.drawTextColored(g, " +" + ctrl.constitution, x, y, 200, 65280);
			} else if (ctrl.constitution < 0) {
				TextLayout.drawTextColored(g, " " + ctrl.constitution, x, y, 200, 16711680);
			}

			// 4. Дух
			x = x2 + 1;
			y += 24;
			TextLayout.drawTextColored(g, "灵力" + GameState.instance.spirit, x, y, 200, 16771584);
			x += TextLayout.curX - x;
			if (ctrl.spirit > 0) {
				TextLayout.drawTextColored(g, " +" + ctrl.spirit, x, y, 200, 65280);
			} else if (ctrl.spirit < 0) {
				TextLayout.drawTextColored(g, " " + ctrl.spirit, x, y, 200, 16711680);
			}
		}
	}
	
	/**
	 * Zeroes all four pending changes, so the next drawStats shows no plus or minus text.
	 */
	public final void reset() {
		strength = 0;
		agility = 0;
		constitution = 0;
		spirit = 0;
	}
}
