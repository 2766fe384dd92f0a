package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A teleport door on the map (layer 4): stepping into it opens the map-change screen.
 */
public final class DoorEntity extends GameObjectView {
	/** The door the player last stepped into; its id goes with the map-change request. */
	public static DoorEntity activeDoor;

	/** Set while the player stands in this door, so the screen opens once per visit. */
	public boolean inRange;

	public DoorEntity() {
		this.layer = 4;
	}

	/**
	 * Within 24 pixels of the door the map change starts, unless the player is walking a path to
	 * some other target.
	 */
	public final void update() {
		GameState player = GameState.instance;
		if (player == null) {
			return;
		}
		// Leaving the 24-pixel radius re-arms the door for the next visit.
		if (GraphicUtil.approxDistance(player.posX, player.posY, this.posX, this.posY) > 24) {
			this.inRange = false;
			return;
		}
		if (!this.inRange && GameController.ready && PathNavigator.isTargetReached(this)) {
			// inRange is set before the state change, so later updates inside the radius do not
			// open the screen again.
			this.inRange = true;
			activeDoor = this;
			GameController.setState((byte) 9);
		}
	}

	public final void draw(Graphics g, int x, int y) {
		loadModel();
		drawModel(g, x + this.posX, y + this.posY);
	}
}
