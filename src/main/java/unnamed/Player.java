package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Another player on the map (layer 1); GameState, the local player, extends it.
 */
public class Player extends Character {
	/** Role id used for team invites and TeamManager.isMember. */
	public int accountId;

	public String title;

	/** Title style: 1 or 2 show icon 16 or 17 beside the title, otherwise it is bracketed. */
	public byte facing;

	/** 0 or 1. */
	public byte gender;

	/** Equipment by body part, 12 slots; created when the first item is set. */
	public Item[] slots;

	public Vector buffs = new Vector();

	/** Facing: 0 down, 1 sideways (mirrored by walking), 2 up. */
	public byte direction;

	public boolean hasLight;

	/** Combat stance in ms: the weapon is shown while it is positive. */
	public int stunTimer;

	/** The attack effect currently attached to the avatar. */
	public AvatarView target;

	public byte colorIndex;

	/** Avatar artist model id. */
	public byte artistId;

	public Player() {
		// Layer 1 is how other code tells players apart, as in requestTeam and findSpriteByX,
		// which looks for layer 2.
		this.layer = 1;
	}

	/**
	 * Faces dir (mirrored when heading left) and plays the walk animation for it; the states with
	 * the weapon drawn are 15 higher.
	 */
	public final void setState(boolean mirrored, byte dir) {
		this.walking = mirrored;
		this.direction = dir;
		// For dir 0 to 2 the walk states are 3 to 5, or 18 to 20 with a weapon equipped.
		int state = 3 + dir;
		if (GameItemManager.hasWeaponEquipped(this)) {
			state += 15;
		}
		this.messageSink.setState(state);
	}

	/**
	 * Drops the local player's attack effect from its avatar.
	 */
	public static void clearTarget() {
		GameState player = GameState.instance;
		if (player != null && player.target != null) {
			// The effect leaves the avatar's children before the field is cleared, so the avatar
			// stops holding it.
			player.messageSink.children.removeElement(player.target);
			player.target = null;
		}
	}

	public void update() {
		super.update();
		if (this.stunTimer > 0) {
			// Counts down 80 per update and may end below zero, which still counts as not
			// positive.
			this.stunTimer -= 80;
		}
		// The local player's path is stepped by PathNavigator.tick.
		if (this.layer == 1 && this.hp > 0 && this.pathPoints != null && this.pathPoints.size() > 0) {
			PathNavigator.dequeuePath(this);
			// When the last path point is used, the avatar's state is set again from this player.
			if (this.pathPoints.size() == 0) {
				this.messageSink.setStateForPlayer(this);
			}
		}
	}

	public void draw(Graphics g, int x, int y) {
		// Another player's avatar is its object's model (11), fetched as an NPC's is (Summon.draw);
		// the own player's is set on entry.
		if (this.messageSink.animData == null) {
			loadModel();
			if (this.model != null && this.model.animations != null) {
				this.messageSink.setModel(this.model);
			}
		}
		drawSelection(g, x, y);
		this.messageSink.paint(g, x + this.posX, y + this.posY, this.walking);
		super.draw(g, x, y);
	}
}
