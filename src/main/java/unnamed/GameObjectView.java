/*
 * Holds the shared state of a drawable world object (ids, name, stats, level) and renders it.
 * loadModel fetches its animation model through a shared cache and a frame-based throttle, and
 * drawModel paints either that model or the one from the attached AvatarView. drawSelection paints
 * the target marker when this object is the selected target. update2 rebuilds the AvatarView's
 * name tags each update from team membership and selection, using sendEvent and sendLabel.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameObjectView extends Drawable {
    /**
     * Background colour, settable per object.
     */
    public int backColor = 0xEEEEEE;

    public AnimModel model;
    private boolean modelLoaded;
    public int ownerId;
    public int objectId;
    public String name;
    /**
     * Starts at -1 from the constructor.
     */
    public int linkedId;
    public byte typeCode;
    public int rank;
    public int hp;
    protected int level;
    public int maxHp;
    public int maxMp;
    /**
     * When set, drawModel and the name-tag methods use this view's animation data and tag list
     * instead of this object's own model.
     */
    public AvatarView messageSink;
    public short modelId;
    /**
     * Static, so the 18-frame load throttle in loadModel is shared by every instance, not kept per
     * object.
     */
    private static int lastLoadTick;

    public GameObjectView() {
        super();
        // Maximum values start at 1 instead of the default 0.
        this.maxHp = 1;
        this.maxMp = 1;
        this.name = "";
        this.modelLoaded = false;
        this.linkedId = -1;
    }

    public void setPosition(final short n, final short n2) {
        this.posX = n;
        this.posY = n2;
    }

    public void setHp(final int hp) {
        this.hp = hp;
    }

    public final int getLevel() {
        return this.level;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    /**
     * Does nothing once modelLoaded is set. When trafficSetting is 0, it always uses the shared
     * huoModel and never touches the cache or the throttle.
     */
    public final void loadModel() {
        if (GameState.trafficSetting == 0) {
            this.model = ResourceLoader.huoModel;
            return;
        }
        // Objects with a negative modelIndex load no model, and modelLoaded stops repeat work after
        // the first success or cache hit.
        if (this.modelIndex >= 0 && !this.modelLoaded) {
            // The cache key is the model id plus ".mdl", so objects with the same modelId share
            // one AnimModel instance.
            final String string = this.modelId + ".mdl";
            final Object value;
            if ((value = GameResources.modelCache.get(string)) != null) {
                this.model = (AnimModel) value;
            } else {
                // While stepping or path navigation is active, loading is skipped and the throttle
                // clock is reset, so a load can happen no sooner than 18 frames after movement
                // ends.
                if (GameState.stepping || PathNavigator.isActive()) {
                    GameObjectView.lastLoadTick = MainGameCanvas.frameCounter;
                    return;
                }
                // load at most one model every 18 frames
                if (MainGameCanvas.frameCounter - GameObjectView.lastLoadTick < 18) {
                    return;
                }
                GameObjectView.lastLoadTick = MainGameCanvas.frameCounter;
                this.model = new AnimModel();
                final AnimModel model = this.model;
                model.mainIndex = this.modelIndex;
                model.groupIndex = this.modelId;
                final String string2 = model.groupIndex + ".mdl";
                final byte[] loadResource;
                // If the resource bytes are null, the empty AnimModel is still cached and
                // modelLoaded is set, so this object and any later one with the same key keep that
                // unfilled model.
                if ((loadResource = ResourceLoader.loadResource(model, string2, new Integer(this.modelId))) != null) {
                    model.load(null, new ByteArrayInputStream(loadResource));
                    // Cached keys are also queued in pendingRemoval, so whatever processes that
                    // list can later drop them from the cache.
                    GameResources.pendingRemoval.addElement(string2);
                    GameResources.modelCache.put(string2, model);
                }
                GameResources.modelCache.put(string, this.model);
                GameResources.pendingRemoval.addElement(string);
            }
            this.modelLoaded = true;
        }
    }

    /**
     * Draws only when the chosen model has at least one bone. Layers 8 and 1 draw the first frame
     * of images[0], plus the AvatarView's animState sprite offset by (6,2). Every other layer
     * paints bones[0].
     */
    public final void drawModel(final Graphics graphics, int n, int n2) {
        final AnimModel animModel;
        if (this.messageSink == null) {
            animModel = this.model;
        } else {
            animModel = this.messageSink.animData;
        }
        if (animModel == null) {
            return;
        }
        if (animModel.bones != null && animModel.bones.length > 0) {
            if (this.layer == 8) {
                graphics.drawImage(animModel.images[0].getFrame(0), n, n2, 0);
                if (this.messageSink.animState != null) {
                    this.messageSink.animState.drawSprite(graphics, (byte) 0, 0, n + 6, n2 + 2, false);
                }
            } else if (this.layer == 1) {
                final Image image = animModel.images[0].getFrame(0);
                // Layer 1 first shifts the origin 8 left and 10 up, so both the image and the
                // overlay sprite move together.
                n -= 8;
                n2 -= 10;
                graphics.drawImage(image, n, n2, 0);
                if (this.messageSink.animState != null) {
                    this.messageSink.animState.drawSprite(graphics, (byte) 0, 0, n + 6, n2 + 2, false);
                }
            } else {
                animModel.bones[0].paint(graphics, n, n2, 0, false);
            }
        }
    }

    /**
     * The origin is offset by this object's position. The marker animation advances one step per
     * call, so it animates only while drawSelection is called each frame.
     */
    protected final void drawSelection(final Graphics graphics, final int n, final int n2) {
        if (GameState.selectedTarget == this) {
            int n3;
            // Objects whose owner is not of the target type get the SLOT_WEAPON_FRAME marker, and
            // all others get animation 0.
            if (!GameState.isTargetType(GameState.selectedTarget.ownerId)) {
                n3 = GameResources.SLOT_WEAPON_FRAME;
            } else {
                n3 = 0;
            }
            if (this.layer == 2) {
                final Summon gu;
                // A layer-2 object is treated as a Summon. It gets the foreign marker only if its
                // npcType is positive, is not the local player's objectId, and is not a team
                // member.
                if (!GameState.isTargetType((gu = (Summon)this).ownerId) && gu.npcType > 0 && gu.npcType != GameState.instance.objectId && TeamManager.findMember(gu.npcType) == null) {
                    n3 = GameResources.foreignTargetFrame;
                }
            }
            final Animation animation;
            (animation = GameResources.getAnimation(n3)).draw(graphics, n + this.posX, n2 + this.posY, 0, false);
            animation.advance();
        }
    }

    /**
     * Only layer-1 objects (treated as Player) get tags. The list is cleared first, so each call
     * rebuilds it from scratch.
     */
    public void update2() {
        if (this.messageSink == null) {
            return;
        }
        if (this.layer == 1) {
            this.messageSink.clearNameTags();
            if (TeamManager.teamMembers != null) {
                if (TeamManager.teamLeaderId == this.objectId) {
                    this.sendEvent((byte) 18);
                    // The selected target's name label is added by the check below, so skipping it
                    // here keeps a team member from showing the name twice.
                    if (GameState.selectedTarget != this) {
                        this.sendLabel();
                    }
                } else if (TeamManager.findMember(this.objectId) != null) {
                    this.sendEvent((byte) 19);
                    if (GameState.selectedTarget != this) {
                        this.sendLabel();
                    }
                }
            }
            if (GameState.selectedTarget == this) {
                this.sendLabel();
            }
            final String title = ((Player)this).title;
            if (GameState.selectedTarget == this && title != null && !title.equals("")) {
                final Label label;
                (label = new Label()).textAnchor = Label.TEXT_ANCHOR;
                final byte facing;
                // A positive facing adds an icon: 16 for facing 1, 17 for facing 2, and the Label
                // default index for other values. It then shows the bare title. A zero or negative
                // facing shows the title wrapped as "< title >".
                if ((facing = ((Player)this).facing) > 0) {
                    label.iconType = GameResources.iconSheet;
                    if (facing == 1) {
                        label.iconIndex = 16;
                    } else if (facing == 2) {
                        label.iconIndex = 17;
                    }
                    label.label = title;
                } else {
                    final StringBuffer sb = new StringBuffer();
                    label.label = sb.append("< ").append(title).append(" >").toString();
                }

                this.messageSink.addNameTag(label);
            }
        }
    }

    /**
     * Adds an icon-only tag whose icon index is the given byte (18 for the team leader, 19 for
     * other members in update2).
     */
    private void sendEvent(final byte b) {
        final Label label;
        (label = new Label()).textAnchor = Label.TEXT_ANCHOR;
        label.iconType = GameResources.iconSheet;
        label.iconIndex = b;
        this.messageSink.addNameTag(label);
    }

    public final void sendLabel() {
        // A null or empty name adds no tag.
        if (this.name != null && !this.name.equals("")) {
            final Label label;
            (label = new Label()).textAnchor = Label.TEXT_ANCHOR;
            if (this.layer == 1) {
                label.iconType = GameResources.iconSheet;
                final Player player;
                // Players get an icon from their subIndex through EquipB.mapProfession.
                label.iconIndex = EquipB.mapProfession((player = (Player) this).subIndex);
            }
            if (!GameState.isTargetType(this.ownerId)) {
                // 16711680 is 0xFF0000, so names of objects whose owner is not of the target type
                // are drawn in red.
                label.color = 16711680;
            }
            label.label = this.name;
            this.messageSink.addNameTag(label);
        }
    }

    static {
        GameObjectView.lastLoadTick = 0;
    }
}
