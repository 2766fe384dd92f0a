/*
 * Holds the local player's state and drives it each frame. update reads the direction keys and
 * moves by stepSize plus fractional and odd-frame bonuses when the map allows. It then clamps to
 * the view, reports the position, cancels any running timer and settles pendingAction. The
 * constructor stores the one live object in the static instance, and static fields such as
 * selectedTarget and pendingAction are shared through the class. sendPosition throttles reports by
 * distance and call count.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState extends Player {

	public static GameState instance;

	public Vector pendingTrades = new Vector();

	private float moveSpeedFactor = 0.8F;
	private float moveAccumulator = 0.0F;

	public byte tradeMode;

	public String mapName = "";

	public String mapTitle = "";

	public short destX0 = -1;

	public short destY0 = -1;

	public short lastEventX;

	public int rowHeight;

	public boolean moving = true;

	public int stepCounter;

	public int lastTick;

	public int mapWidth;

	public int mapHeight;

	public int selectedIndex = -1;

	public int bonusTimer;

	public static boolean stepping;

	public static GameObjectView selectedTarget;

	public static byte pendingAction = 0;

	public int spriteFrame;

	public int mapLevel;

	public int hpBarLength;

	public int cameraX;

	public int cameraY;

	public int energy;

	public int routeIndex;

	public int lastNpcId = -1;

	public byte curveMode;

	public int speed;

	// Counts calls since the last position packet; a packet is forced after 20
	private static int idleCounter;

	public short lastSentX = -1;

	public short lastSentY = -1;

	private GameObjectView previousTarget;

	public short lastEventY;

	/** The default attack's skill id: the first of the skill list (20). */
	public short lastHitY;

	public int moveCounter;

	public int highestRank;

	public static byte displayMode;

	public static byte trafficSetting = 1;

	public static String currentMapKey;

	public static int sessionCounter;

	public static int sceneTick;

	/** Players shown around the local player: 20, 15, 10, 5 or 0. */
	public static byte playerCountSetting = 20;

	public static byte lockMode;

	/** Premium currency (元宝). */
	public static int yuanbao;

	public static String spouseName;

	public static int flowerCount;

	public int mapId;

	public int previousMapId;

	public int gold;

	public int exp;

	public int maxExp;

	public int attrPoints;

	public int strength;

	public int agility;

	public int constitution;

	public int spirit;

	public int physMin;

	public int physMax;

	public int magicMin;

	public int magicMax;

	/** 灵誉 points. */
	public int inspiration;

	public int reputation;

	public int mountId;

	public int extraSlots;

	/** 精气, spent by skills. */
	public int mana;

	/**
	 * After the inherited call, this faces the sprite toward the target, and the wider axis wins.
	 * Horizontal gives state 1 (flipped when moving left), up gives 2, down gives 0. From
	 * (100,100) to (40,120), dx=-60 beats dy=20, giving state 1 flipped.
	 */
	public final void setDestination(short x, short y) {
		super.setDestination(x, y);
		if (x >= 0 && this.posY >= 0) {
			int i = x - this.posX;
			int i2 = y - this.posY;
			int i3 = i < 0 ? -i : i;
			int i4 = i2 < 0 ? -i2 : i2;
			int i5 = 0;
			boolean z = false;
			if (i3 >= i4) {
				i5 = 1;
				z = i < 0;
			} else if (i2 < 0) {
				i5 = 2;
			}
			this.setState(z, (byte) i5);
		}
	}

	public GameState() {
		instance = this;
		this.layer = 8;
	}

	protected final void checkHazard() {
	}

	public final void checkTriggers() {
	}

	public final boolean hasFlagBit() {
		if ((this.drawMask & 16) != 0) {
			return true;
		}
		return false;
	}

	public final void setHp(int i) {
		super.setHp(i);
		// Death clears the target and opens the death screen at once. On later frames update
		// checks DeathScreen.dead before opening another.
		if (i <= 0) {
			setTarget(null);
			EventBus.addListener((short) -1000, null);
			DeathScreen alVar;
			UiManager.addWindow(alVar = new DeathScreen());
		}
	}

	public final void sendStatus() {
		Label alVar;
		(alVar = new Label()).textAnchor = Label.TEXT_ANCHOR;
		alVar.label = this.name;
		alVar.iconType = GameResources.statusIconType;
		alVar.iconIndex = (byte) HudRenderer.getIconIndex(this.subIndex);
		this.messageSink.addNameTag(alVar);
	}

	public final void setTarget(GameObjectView target) {
		// The old target is recoloured to 0xEEEEEE and the new one to 0xFF0000, and both get
		// update2. With tradeMode 1 the choice goes out as packet 63, with -1 meaning no target.
		if (this.selectedTarget != null) {
			this.previousTarget = this.selectedTarget;
			this.selectedTarget.backColor = 15658734;
		}
		this.selectedTarget = target;
		if (this.previousTarget != null) {
			this.previousTarget.update2();
		}
		if (this.selectedTarget != null) {
			this.selectedTarget.update2();
			this.selectedTarget.backColor = 16711680;
		}
		PacketWriter alVar;
		if (this.tradeMode == 1) {
			alVar = PacketWriter.obtain((short) 63);
			if (this.selectedTarget == null) {
				alVar.writeInt(-1);
			} else {
				alVar.writeInt(this.selectedTarget.objectId);
			}
			NetworkClient.queuePacket(alVar);
		}
	}

	public final void addEnergy(int addEnergy) {
		// Energy is clamped at zero from below, with no upper bound.
		this.energy += addEnergy;
		if (this.energy < 0) {
			this.energy = 0;
		}
	}

	/**
	 * The mounted horse's speed is added to the base step of 5 pixels a frame.
	 */
	public final void setMoveSpeed(int speed) {
		this.speed = speed;
		// The cast to byte wraps once 5 + speed passes 127.
		this.stepSize = (byte) (5 + speed);
	}

	public final void pause() {
		this.moving = false;
	}

	public final void resume() {
		this.moving = true;
	}

	public final short getIconId() {
		int i = -1;
		switch (this.subIndex) {
			case 0:
				i = 84;
				break;
			case 1:
				i = 24;
				break;
			case 2:
				i = 42;
				break;
			case 3:
				i = 62;
				break;
		}
		return (short) i;
	}

	public final void update() {
		super.update();
		if (instance != null) {
			if (instance.hp > 0) {
				if (this.moving) {
					// Key 22 runs queueTalk, which adds the selected target to attackedIds.
					if (KeyState.consumeKey(22, true)) {
						queueTalk();
					}
					stepping = true;
					boolean z = false;
					boolean z2 = true;
					byte b = 0;
					short i = this.posX;
					short i2 = this.posY;
					int i3 = this.stepSize;
					// The step gains one when the accumulator, raised by 0.8 per moving frame,
					// exceeds 1 (about four frames in five). It gains one more on odd frames, so a
					// stepSize of 5 moves 5 to 7 pixels.
					if (this.moveAccumulator > 1.0F) {
						i3++;
						this.moveAccumulator -= 1.0F;
					}
					if (MainGameCanvas.frameCounter % 2 == 1) {
						i3++;
					}
					// Only one direction applies per frame, checked in the order left, right, up,
					// down. Left also sets the flip flag.
					if (KeyState.consumeKey(2, false)) {
						b = 1;
						z = true;
						i -= i3;
					} else if (KeyState.consumeKey(3, false)) {
						b = 1;
						i += i3;
					} else if (KeyState.consumeKey(0, false)) {
						b = 2;
						i2 -= i3;
					} else if (KeyState.consumeKey(1, false)) {
						i2 += i3;
					} else {
						stepping = false;
						z2 = false;
					}
					if (instance != null && z2) {
						PathNavigator.reset();
						// A blocked step keeps the old position but still turns the sprite.
						// stepping goes false, so no clamp or packet follows.
						if (CameraManager.instance.entityManager.isWalkable(i, i2)) {
							this.posX = i;
							this.posY = i2;
						} else {
							stepping = false;
						}
						setState(z, b);
					} else {
						// When idle, with no navigation, no running timer and a negative
						// nextState, the avatar is given the player's state.
						if (this.messageSink.nextState < 0 && !PathNavigator.isActive() && MainGameCanvas.timerLimit <= 0) {
							this.messageSink.setStateForPlayer(this);
						}
					}
					// This runs only after an actual move: clamp into 0..viewWidth and
					// 0..viewHeight, then update the camera and report.
					if (stepping) {
						this.posX = (short) Math.max(0, this.posX);
						this.posY = (short) Math.max(0, this.posY);
						this.posX = (short) Math.min(CameraManager.viewWidth, this.posX);
						this.posY = (short) Math.min(CameraManager.viewHeight, this.posY);
						CameraManager.updateCamera();
						sendPosition();
						flushPendingTrade();
						clearTarget();
						MiniMap.messageTimer = 18;
						// A move settles pending actions. Action 2 drops a target that is null or
						// beyond 160, 3 is simply cleared, and 4 also empties attackedIds.
						switch (pendingAction) {
							case 2:
								if (selectedTarget == null) {
									pendingAction = 0;
									selectedTarget = null;
								} else if (!GraphicUtil.isWithinDistance(this.posX, this.posY, selectedTarget.posX, selectedTarget.posY, 160)) {
									pendingAction = 0;
									selectedTarget = null;
								}
								break;
							case 3:
								pendingAction = 0;
								break;
							case 4:
								SpriteManager.attackedIds.removeAllElements();
								pendingAction = 0;
								break;
						}
					}
					this.moveAccumulator += this.moveSpeedFactor;
				}
			} else {
				// At zero hp the path and any running timer are cancelled. DeathScreen.dead
				// keeps the death screen from opening every frame.
				if (pathPoints != null) {
					pathPoints.removeAllElements();
				}
				flushPendingTrade();
				if(!DeathScreen.dead) {
					setTarget(null);
					UiManager.addWindow(new DeathScreen());
				}
			}
			// Once a report has been skipped, the counter keeps rising each frame, so the last
			// position still goes out within 20 counts after the player stops.
			if (idleCounter > 0) {
				idleCounter++;
				if (idleCounter >= 20) {
					sendPosition();
				}
			}
		}
	}

	public static void queueTalk() {
		pendingAction = 1;
		if (selectedTarget != null) {
			SpriteManager.attackedIds.addElement(new Integer(selectedTarget.objectId));
		}
	}

	public static boolean isTargetType(int targetType) {
		if (instance == null) {
			return false;
		}
		// Types 4 and 3 always match; otherwise only the player's own ownerId does.
		if (targetType == 4 || targetType == 3 || targetType == instance.ownerId) {
			return true;
		}
		return false;
	}

	public static void tryInteractTarget() {
		if (selectedTarget == null || selectedTarget.layer != 2) {
			return;
		}
		// A layer-2 target further than 35 is walked to instead. The quest UI opens only on a
		// later call made within range.
		if (GraphicUtil.approxDistance(
				instance.posX,
				instance.posY, selectedTarget.posX, selectedTarget.posY) > 35) {
			PathNavigator.moveTo(35, (byte) 4, selectedTarget.posX, selectedTarget.posY);
		} else if (isTargetType(selectedTarget.ownerId)) {
			UiManager.openUI("UINpcQuest");
		}
	}

	public final void draw(Graphics graphics, int x, int y) {
		// Colour 255 is set before the inherited draw. The overlay sits 60 pixels above posY, and
		// its animation advances once per draw.
		this.backColor = 255;
		super.draw(graphics, x, y);
		if (GameResources.shadowImage != null) {
			GameResources.getAnimation(GameResources.SLOT_EQUIP_FRAME).draw(graphics, x + this.posX,
					y + (this.posY - 60), 0, false);
			GameResources.getAnimation(GameResources.SLOT_EQUIP_FRAME).advance();
		}
	}

	public final void sendPosition() {
		idleCounter++;
		// Nothing is sent while fewer than 20 calls have passed and the player is under 30 from
		// the last sent point. For example, a 12-pixel move after 3 calls sends nothing.
		if (idleCounter < 20 && GraphicUtil.approxDistance(this.posX, this.posY, this.lastSentX, this.lastSentY) < 30) {
			return;
		}
		idleCounter = 0;
		PacketWriter alVar;
		(alVar = PacketWriter.obtain((short) 27)).writeShort(this.posX);
		alVar.writeShort(this.posY);
		alVar.writeByte(this.messageSink.state);
		alVar.writeInt(this.posX ^ this.posY ^ this.objectId);
		alVar.writeInt(MainGameCanvas.gameTimeMillis);
		NetworkClient.queuePacket(alVar);
		this.lastSentX = this.posX;
		this.lastSentY = this.posY;
	}

	public static void flushPendingTrade() {
		// A running timer is cancelled by sending packet 41 and resetting elapsed to 0 and limit
		// to -1. With no timer running, nothing is sent.
		if (MainGameCanvas.timerLimit > 0) {
			PacketWriter alVar;
			NetworkClient.queuePacket(alVar = PacketWriter.obtain((short) 41));
			MainGameCanvas.timerElapsed = 0;
			MainGameCanvas.timerLimit = -1;
		}
	}
}
