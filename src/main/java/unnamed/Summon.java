package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Summon extends Character {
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

	public final void setLayer(int layer) {
		super.setLayer(layer);
	}

	public final void setLevel(int level) {
		super.setLevel(level);
	}

	public Summon() {
		// Layer 2 is how TaskManager and onSelected recognise summons among the sprites.
		layer = 2;
		stepSize = 2;
	}
	
	
	public final void update() {
		super.update();
		if (memberCount > 0 && (targetX > 0 || targetY > 0)) {
			boolean bool = PathNavigator.dequeuePath(this);
			int i = messageSink.pathPoints;
			if (stepSize != 4) {
				if (bool) {
					i = AvatarView.STATE_IDLE;
					if (targetY < priority)
						i++;
					if (targetX != posY) {
						walking = targetX < posY;
					}
				} else {
					i %= 2;
				}
			}
			messageSink.setLayer(i);
		}
	}

	public final void draw(Graphics graphics, int x, int y) {
		if (memberCount > 0) {
			super.draw(graphics, x, y);
			drawModel(graphics, x, y);
			// task marker above the head, raised past any stacked labels
			int markerY = y;
			Animation marker = null;
			// Only positive ids draw a marker. updateSlotState uses -1 for none.
			if (markerId > 0)
				marker = GameResources.getAnimation(markerId);
			if (marker != null) {
				if (messageSink.headAnchor != null)
					markerY += messageSink.headAnchor.offsetY;
				if (messageSink.labels != null) {
					int size = messageSink.labels.size();
					// The marker is raised one line per label. For example, two labels at a line
					// height of 12 lift it by 24.
					markerY -= TextStyle.lineHeight * size;
				}
				marker.draw(graphics, x + posY - 4, markerY + priority, 20, false);
				marker.nextFrame();
			}
		}
		if (label != null && label.label != null) {
			if (messageSink.currentLabel == null)
				messageSink.setLabel(label);
			messageSink.draw(graphics, x + posY, y + priority, walking);
		} else if (memberCount > 0) {
			loadModel();
			final int posX = x + posY;
			final int posY = y + priority;
			messageSink.drawPlaceholder(graphics, posX, posY - 40);
			ResourceLoader.huoSprite.draw(graphics, posX, posY, 0, false);
			return;
		}
	}


	public final void onSelected() {
		if (messageSink == null)
			return;
		if (layer == 2) {
			messageSink.resetSelection();
			Summon slot = this;
			// The message label is added only when the owner flag bit is set or this is the
			// target. On platform 10 it also needs to be the target.
			if (GameState.hasFlagBit(ownerId) || GameState.selectedTarget == this) {
				sendSelectionUpdate();
				if (slot.message != null && !slot.message.equals("")) {
					switch (GameConfig.platform) {
						case 10:
							if(GameState.selectedTarget == this){
								Label label = new Label();
								label.textAnchor = Label.LINE_HEIGHT;
								label.label = slot.message;
								label.color = 63231;
								messageSink.addLabel(label);
							}
							break;
						default:
							Label label = new Label();
							label.textAnchor = Label.LINE_HEIGHT;
							label.label = slot.message;
							label.color = 63231;
							messageSink.addLabel(label);
							break;
					}
				}
			}	
		}
	}
}
