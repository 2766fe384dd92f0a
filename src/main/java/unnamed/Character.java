/*
 * Represents a walking character. setDestination turns a target point into evenly spaced waypoints
 * in pathPoints, rebuilt from the current position on each call. draw layers overlay animations
 * chosen by drawMask bits plus a timed bubble. update drives the AvatarView in messageSink and
 * removes the sprite when it reports nextState -11.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Character extends GameObjectView {

	private static String[][] NAME_TABLE;

	private int bubbleTimer;

	public boolean walking = false;

	public byte drawMask;

	public byte dirX;

	public byte typeIndex;

	public byte subIndex;

	public byte stepSize = 5;

	public short targetX = -1;

	public short targetY = -1;

	public Vector pathPoints;

	public Character() {
		this.messageSink = new AvatarView();
	}

	static {
		// getTypeName picks the row by typeIndex and the column by subIndex, so those must stay
		// within 0..1 and 0..3.
		NAME_TABLE = new String[][] {
				new String[] { "蛮巫", "巫法", "灵巫", "巫医" },
				new String[] { "妖煞", "妖法", "妖噬", "妖祝" } };
	}

	public void setDestination(short x, short y) {
		this.targetX = x;
		this.targetY = y;
		// The waypoint list is made lazily and cleared on reuse. A negative coordinate leaves it
		// empty.
		if (this.pathPoints == null) {
			this.pathPoints = new Vector();
		} else {
			this.pathPoints.removeAllElements();
		}
		if (x >= 0 && y >= 0) {
			buildPath(this.posX, this.posY, this.targetX, this.targetY, this.stepSize);
		}
	}

	// Walks a Bresenham line and records every stepSize-th point
	private void buildPath(short startX, short startY, short endX, short endY,
			byte stepSize) {
		short signedStepSizeX;
		short signedStepSizeY;
		int diffX = endX - startX;
		int diffY = endY - startY;
		if (diffX < 0) {
			signedStepSizeX = -1;
		} else if (diffX > 0) {
			signedStepSizeX = 1;
		} else {
			signedStepSizeX = 0;
		}
		if (diffY < 0) {
			signedStepSizeY = -1;
		} else if (diffY > 0) {
			signedStepSizeY = 1;
		} else {
			signedStepSizeY = 0;
		}
		short u = 0;
		short u2 = 0;
		if (diffX < 0) {
			u = -1;
		} else if (diffX > 0) {
			u = 1;
		}
		int p = Math.abs(diffX);
		int q = Math.abs(diffY);
		// When y is the longer or equal axis, the axes swap, so non-diagonal steps move only along
		// y.
		if (p <= q) {
			p = Math.abs(diffY);
			q = Math.abs(diffX);
			if (diffY < 0) {
				u2 = -1;
			} else if (diffY > 0) {
				u2 = 1;
			}
			u = 0;
		}
		// A start equal to the target yields no waypoints.
		if (p == 0) {
			return;
		}
		int e = p >> 1;
		int count = 0;
		short cx = startX;
		short cy = startY;
		// Each pass adds q to the error term. Crossing p takes a diagonal step; otherwise the step
		// is along the major axis. A point is kept at each nonzero multiple of stepSize, so (0,0)
		// to (12,0) with step 5 yields (5,0) and (10,0). The end point is kept only when the
		// distance is a multiple of stepSize.
		while (count <= p) {
			if ((count % stepSize) == 0 && count != 0) {
				this.pathPoints.addElement(new short[] { cx, cy });
			}
			count++;
			e += q;
			if (e >= p) {
				e -= p;
				cx = (short) (cx + signedStepSizeX);
				cy = (short) (cy + signedStepSizeY);
			} else {
				cx = (short) (cx + u);
				cy = (short) (cy + u2);
			}
		}
	}

	/**
	 * Parts draw from bit 16 down to bit 1, so lower bits paint on top. Bit 16 has no case and
	 * draws nothing.
	 */
	public void draw(Graphics graphics, int x, int y) {
		drawMaskPart(graphics, x, y, (byte) 16);
		drawMaskPart(graphics, x, y, (byte) 8);
		drawMaskPart(graphics, x, y, (byte) 4);
		drawMaskPart(graphics, x, y, (byte) 2);
		drawMaskPart(graphics, x, y, (byte) 1);
		// resetBubble sets the timer to 10, so the bubble lasts ten draw calls.
		if (this.bubbleTimer > 0) {
			this.messageSink.drawCursor(graphics, this.posX + x, this.posY + y);
			this.bubbleTimer--;
		}
	}

	private void drawMaskPart(Graphics g, int x, int y, byte bit) {
		if ((this.drawMask & bit) != 0) {
			switch (bit) {
			case 1:
				GameResources.magicModels[2].animations[1].draw(g, this.posX + x,
						this.posY + y, 0, false);
				return;
			case 2:
				GameResources.magicModels[2].animations[2].draw(g, this.posX + x,
						this.posY + y, 0, false);
				return;
			case 4:
				GameResources.magicModels[2].animations[4].draw(g, this.posX + x,
						(this.posY + y) - 60, UiScreen.ANCHOR_BOTTOM_CENTER, false);
				return;
			case 8:
				GameResources.magicModels[2].animations[3].draw(g, this.posX + x,
						(this.posY + y) - 60, UiScreen.ANCHOR_BOTTOM_CENTER, false);
				return;
			default:
				return;
			}
		}
	}

	public void update() {
		this.messageSink.update();
		if (this.messageSink.nextState == -11) {
			SpriteManager.removeSprite(this.objectId);
		}
		this.messageSink.updateFloatTexts();
	}

	public final String getTypeName() {
		return NAME_TABLE[this.typeIndex][this.subIndex];
	}

	public final void resetBubble() {
		this.bubbleTimer = 10;
	}
}
