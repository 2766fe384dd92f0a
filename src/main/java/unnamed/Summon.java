/*
 * A Character drawn on layer 2 that holds task id lists, a head marker and a message label.
 * TaskManager sets the id lists, markerId and iconIndex; draw shows the marker, update maps path
 * progress to an avatar state, and update2 rebuilds the name tags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Summon extends Character {
	/**
	 * Each change replaces the array with a new one rather than editing it in place; null means
	 * none.
	 */
	public int[] acceptTaskIds = null;
	public int[] submitTaskIds = null;
	public int markerId = -1;
	public byte iconIndex = -1;
	public String title;
	public int npcType;
	public int[] optionIds;
	public int[] optionValues;
	public boolean interactive;
	public boolean hidden;
	public String message = "";

	public final void setHp(int hp) {
		super.setHp(hp);
	}

	public final void setLevel(int level) {
		super.setLevel(level);
	}

	public Summon() {
		layer = 2;
		stepSize = 2;
	}
	
	
	public final void update() {
		super.update();
		// (0, 0) counts as no target, and a dead sprite is not steered.
		if (hp > 0 && (targetX > 0 || targetY > 0)) {
			boolean bool = PathNavigator.dequeuePath(this);
			int i = messageSink.state;
			// With stepSize 4 the current state is reapplied unchanged. Otherwise a dequeued step
			// gives idle, plus one when the target is above, and sets walking to whether the
			// target is to the left; without a step the state folds to 0 or 1, e.g. 3 becomes 1.
			if (stepSize != 4) {
				if (bool) {
					i = AvatarView.STATE_IDLE;
					if (targetY < posY)
						i++;
					if (targetX != posX) {
						walking = targetX < posX;
					}
				} else {
					i %= 2;
				}
			}
			messageSink.setState(i);
		}
	}

	public final void draw(Graphics graphics, int x, int y) {
		if (hp > 0) {
			super.draw(graphics, x, y);
			drawModel(graphics, x, y);
			// task marker above the head, raised past any stacked labels
			int markerY = y;
			Animation marker = null;
			if (markerId > 0)
				marker = GameResources.getAnimation(markerId);
			if (marker != null) {
				if (messageSink.currentFrame != null)
					markerY += messageSink.currentFrame.alphaMax;
				if (messageSink.nameTags != null) {
					int size = messageSink.nameTags.size();
					markerY -= GraphicUtil.fontHeight * size;
				}
				marker.draw(graphics, x + posX - 4, markerY + posY, 20, false);
				marker.advance();
			}
		}
		// A dead sprite that has a model is still painted; a living one without a model starts
		// loading it and shows its tags over a placeholder sprite.
		if (model != null && model.animations != null) {
			if (messageSink.animData == null)
				messageSink.setModel(model);
			messageSink.paint(graphics, x + posX, y + posY, walking);
		} else if (hp > 0) {
			loadModel();
			final int posX = x + this.posX;
			final int posY = y + this.posY;
			messageSink.drawNameTags(graphics, posX, posY - 40);
			ResourceLoader.huoSprite.draw(graphics, posX, posY, 0, false);
			return;
		}
	}


	public final void update2() {
		if (messageSink == null)
			return;
		if (layer == 2) {
			messageSink.clearNameTags();
			if (GameState.isTargetType(ownerId) || GameState.selectedTarget == this) {
				sendLabel();
				if (this.message != null && !this.message.equals("")) {
					// Platform 10 adds the message only for the selected target; other platforms
					// also add it for target-type owners.
					switch (GameConfig.platform) {
						case 10:
							if(GameState.selectedTarget == this){
								Label label = new Label();
								label.textAnchor = Label.TEXT_ANCHOR;
								label.label = this.message;
								label.color = 63231;
								messageSink.addNameTag(label);
							}
							break;
						default:
							Label label = new Label();
							label.textAnchor = Label.TEXT_ANCHOR;
							label.label = this.message;
							label.color = 63231;
							messageSink.addNameTag(label);
							break;
					}
				}
			}	
		}
	}
}
