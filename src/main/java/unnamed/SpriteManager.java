// Registry of the objects on the current map: updates them, draws them in depth order, picks by touch.
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * sprites maps an Integer id to its Drawable: world objects under their objectId, effects under the
 * negative ids they take from Drawable.NONE. queue holds extra drawables (map decorations) for the
 * next paintEntities only.
 */
public final class SpriteManager implements ResponseHandler {
    public static Hashtable sprites = new Hashtable();
    public static Vector queue = new Vector();
    /**
     * Integer ids of the objects the player has attacked.
     */
    public static Vector attackedIds = new Vector();
    /**
     * Padding in pixels around an avatar's frame, for the selection box and for touch picking.
     */
    public static byte pickPadding = 2;
    /**
     * Class and attribute last chosen for a new role, as sent by the server (packet 291).
     */
    public static byte pendingState;
    public static byte lastState;

    private static Vector work = new Vector();
    private static Vector drawOrder = new Vector();

    public SpriteManager() {
        // The registries are static, so each new SpriteManager empties those the previous one
        // filled.
        sprites.clear();
        queue.removeAllElements();
        attackedIds.removeAllElements();
        EventBus.addListener((short) 11, this);
        EventBus.addListener((short) 12, this);
        EventBus.addListener((short) 18, this);
    }

    /**
     * 11: objects come into sight; 12: objects walk to a new point; 18: objects leave sight.
     * Layouts in README "Protocol notes".
     */
    public final void onMessage(Packet msg) {
        switch (msg.type) {
            case 11: {
                int count = msg.readShort();
                for (int i = 0; i < count; i++) {
                    GameObjectView sprite = readObject(msg);
                    // The record is read in full before it is skipped, so the next record starts
                    // in the right place. With no local player yet, every record is skipped.
                    if (GameState.instance == null || sprite.objectId == GameState.instance.objectId) {
                        continue;
                    }
                    Object old = sprites.get(new Integer(sprite.objectId));
                    // A record for an id already present replaces the old object, so a target
                    // pointing at the old object is cleared first.
                    if (old == GameState.selectedTarget && old != null) {
                        GameState.instance.setTarget(null);
                    }
                    addSprite(sprite);
                    if (sprite instanceof Summon) {
                        TaskManager.updateSlotState((Summon) sprite);
                    } else if (sprite instanceof TaskGroup) {
                        TaskManager.updateGroupState((TaskGroup) sprite);
                    }
                    // update2 runs only after the sprite is in the registry and the task state is
                    // updated.
                    sprite.update2();
                }
                break;
            }
            case 12: {
                int count = msg.readShort();
                for (int i = 0; i < count; i++) {
                    // x and y are read even for unknown ids, so later entries stay aligned.
                    GameObjectView sprite = getSprite(msg.readInt());
                    short x = msg.readShort();
                    short y = msg.readShort();
                    // Characters walk to the point; other objects are placed there at once.
                    if (sprite instanceof Character) {
                        ((Character) sprite).setDestination(x, y);
                    } else if (sprite != null) {
                        sprite.setPosition(x, y);
                    }
                }
                break;
            }
            case 18: {
                int count = msg.readShort();
                for (int i = 0; i < count; i++) {
                    int id = msg.readInt();
                    // The local player is never removed here, unless no local player exists yet.
                    if (GameState.instance == null || id != GameState.instance.objectId) {
                        attackedIds.removeElement(new Integer(id));
                        removeSprite(id);
                    }
                }
                break;
            }
        }
    }

    public final void onEvent(int eventCode, Object arg) {
    }

    /**
     * One object record of message 11: the fields every kind has, then those of its kind
     * (1 another player, 2 an NPC or monster, 3 a gather object, 4 a door).
     */
    private static GameObjectView readObject(Packet msg) {
        byte kind = msg.readByte();
        GameObjectView sprite;
        switch (kind) {
            case 1:
                sprite = new Player();
                break;
            case 3:
                sprite = new TaskGroup();
                break;
            case 4:
                sprite = new DoorEntity();
                break;
            default:
                // Kind 2 and any kind not listed are read as a Summon.
                sprite = new Summon();
                break;
        }
        sprite.objectId = msg.readInt();
        sprite.name = msg.readString();
        sprite.posX = msg.readShort();
        sprite.posY = msg.readShort();
        sprite.modelId = msg.readShort();
        // Only a negative modelId sets modelIndex; other values leave it as the sprite's default.
        if (sprite.modelId < 0) {
            sprite.modelIndex = -1;
        }
        sprite.ownerId = msg.readInt();
        if (kind == 1 || kind == 2) {
            Character being = (Character) sprite;
            being.linkedId = msg.readInt();
            being.rank = msg.readInt();
            being.setHp(msg.readInt());
            being.maxHp = msg.readInt();
            being.setLevel(msg.readInt());
            being.maxMp = msg.readInt();
            being.typeIndex = msg.readByte();
            being.subIndex = msg.readByte();
        }
        if (kind == 1) {
            Player player = (Player) sprite;
            // For players the linkedId field carries the account id, and linkedId itself becomes
            // -1.
            player.accountId = player.linkedId;
            player.linkedId = -1;
            player.gender = msg.readByte();
            player.title = msg.readString();
            player.facing = msg.readByte();
        } else if (kind == 3) {
            TaskGroup group = (TaskGroup) sprite;
            group.frameOrder = readIds(msg);
            group.nameOffset = msg.readInt();
        } else if (kind != 4) {
            Summon npc = (Summon) sprite;
            npc.title = msg.readString();
            npc.message = msg.readString();
            npc.npcType = msg.readInt();
            byte flags = msg.readByte();
            npc.interactive = (flags & 1) != 0;
            npc.hidden = (flags & 2) != 0;
            npc.acceptTaskIds = readIds(msg);
            npc.submitTaskIds = readIds(msg);
            npc.optionIds = readIds(msg);
            npc.optionValues = readIds(msg);
        }
        return sprite;
    }

    /**
     * byte n, n ints; n 0 gives null, which the readers take as "none".
     */
    private static int[] readIds(Packet msg) {
        int n = msg.readByte();
        // A negative n also returns null and reads no ints.
        if (n <= 0) {
            return null;
        }
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = msg.readInt();
        }
        return ids;
    }

    public static void addSprite(GameObjectView sprite) {
        // Replaces any entry already stored under the same id.
        sprites.put(new Integer(sprite.objectId), sprite);
    }

    /**
     * A removed object that is the current target is deselected.
     */
    public static void removeSprite(int id) {
        Object removed = sprites.remove(new Integer(id));
        if (removed != null && removed == GameState.selectedTarget && GameState.instance != null) {
            GameState.instance.setTarget(null);
        }
    }

    /**
     * Returns null for unknown ids and for ids held by effects.
     */
    public static GameObjectView getSprite(int id) {
        Object sprite = sprites.get(new Integer(id));
        if (sprite instanceof GameObjectView) {
            return (GameObjectView) sprite;
        }
        return null;
    }

    /**
     * Finds the NPC or monster (layer 2) with the given id.
     */
    public static GameObjectView findSpriteByX(int id) {
        for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
            Drawable sprite = (Drawable) e.nextElement();
            // The cast is made only for layer 2 entries, so they are taken to be GameObjectViews.
            if (sprite.layer == 2 && ((GameObjectView) sprite).objectId == id) {
                return (GameObjectView) sprite;
            }
        }
        return null;
    }

    /**
     * Called after each hp change. Another character whose hp reached 0 plays its death animation
     * once; AvatarView then turns nextState -10 into -11 and Character.update removes it.
     */
    public static void removeCharacter(Character character) {
        if (character == GameState.instance || character.hp > 0) {
            return;
        }
        AvatarView avatar = character.messageSink;
        // nextState at -10 or below means the death has already started, so later hp changes do
        // not restart it.
        if (avatar == null || avatar.nextState <= -10) {
            return;
        }
        // A dead object leaves attackedIds, so it does not hold a place in the target rotation.
        attackedIds.removeElement(new Integer(character.objectId));
        avatar.startDeath();
        avatar.looping = false;
        avatar.nextState = -10;
    }

    /**
     * Runs once per tick. Works on a copy, because an update may remove sprites.
     */
    public static void updateAll() {
        // work is reused across ticks, so updateAll must not be entered again from within an
        // update.
        Vector all = work;
        all.removeAllElements();
        for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
            all.addElement(e.nextElement());
        }
        for (int i = 0; i < all.size(); i++) {
            ((Drawable) all.elementAt(i)).update();
        }
        all.removeAllElements();
        if (GameState.pendingAction == 1 && GameState.instance != null) { // '*' (GameState.queueTalk)
            GameState.pendingAction = 0;
            GameObjectView next = nearestNotAttacked();
            if (next == null) { // every one had its turn: round again from the nearest
                attackedIds.removeAllElements();
                // The current target counts as attacked, so the new round starts with a different
                // object when there is one.
                if (GameState.selectedTarget != null) {
                    attackedIds.addElement(new Integer(GameState.selectedTarget.objectId));
                }
                next = nearestNotAttacked();
            }
            if (next != null) {
                GameState.instance.setTarget(next);
            }
        }
    }

    /**
     * The object nearest the player whose id is not in attackedIds, or null.
     */
    private static GameObjectView nearestNotAttacked() {
        GameObjectView nearest = null;
        int best = Integer.MAX_VALUE;
        for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
            Object sprite = e.nextElement();
            if (!(sprite instanceof GameObjectView) || sprite == GameState.instance) {
                continue;
            }
            GameObjectView view = (GameObjectView) sprite;
            int d = GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY, view.posX, view.posY);
            // Only a strictly smaller distance wins, so among equal distances the first one in
            // Hashtable order is kept.
            if (d < best && !attackedIds.contains(new Integer(view.objectId))) {
                nearest = view;
                best = d;
            }
        }
        return nearest;
    }

    /**
     * Draws every sprite and queued drawable sorted by y, then x, so nearer objects cover farther
     * ones, and empties the queue. camX and camY turn map positions into screen positions.
     */
    public static void paintEntities(Graphics g, int camX, int camY) {
        Vector order = drawOrder;
        order.removeAllElements();
        for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
            Record.insertSorted(order, (Drawable) e.nextElement());
        }
        for (int i = 0; i < queue.size(); i++) {
            Record.insertSorted(order, (Drawable) queue.elementAt(i));
        }
        // The queue is emptied on every paint, so decorations must be queued again before each
        // frame.
        queue.removeAllElements();
        for (int i = 0; i < order.size(); i++) {
            ((Drawable) order.elementAt(i)).draw(g, camX, camY);
        }
        order.removeAllElements();
    }

    /**
     * Picks the front-most object whose selection box holds the touched screen point. A new object
     * becomes the target; touching the current target again runs its action (talk, attack,
     * gather). Returns false when no object was touched.
     */
    public static boolean handlePointerPressed(int sx, int sy) {
        if (GameState.instance == null || !GameController.ready) {
            return false;
        }
        // Undoes the camera shift that paint applies. Example: cameraX -40 and a touch at x 100
        // give map x 140.
        int wx = sx - CameraManager.cameraX;
        int wy = sy - CameraManager.cameraY;
        GameObjectView picked = null;
        for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
            Object sprite = e.nextElement();
            if (!(sprite instanceof GameObjectView) || sprite == GameState.instance) {
                continue;
            }
            GameObjectView view = (GameObjectView) sprite;
            Animation frame = null;
            if (view instanceof TaskGroup) {
                frame = ((TaskGroup) view).currentFrame;
            } else if (view.messageSink != null) {
                frame = view.messageSink.currentFrame;
            }
            // alphaMin stays negative until the frame has been drawn once.
            if (frame == null || frame.alphaMin < 0) {
                continue;
            }
            // Example: alphaMin 30, alphaMax -50, pickPadding 2, object at (100, 200). The box
            // spans x 83 to 117 and y 148 to 202.
            int half = (frame.alphaMin >> 1) + pickPadding;
            int top = view.posY + frame.alphaMax - pickPadding;
            int bottom = view.posY + pickPadding;
            if (wx < view.posX - half || wx > view.posX + half || wy < top || wy > bottom) {
                continue;
            }
            // The largest posY wins, which matches the object drawn last. Equal posY keeps the one
            // found first.
            if (picked == null || view.posY > picked.posY) {
                picked = view;
            }
        }
        if (picked == null) {
            return false;
        }
        if (picked == GameState.selectedTarget) {
            ChatPanel.getInstance().performAction();
        } else {
            GameState.instance.setTarget(picked);
            if (picked instanceof Character) {
                ((Character) picked).resetBubble();
            } else if (picked instanceof TaskGroup) {
                ((TaskGroup) picked).flashCount = 10;
            }
        }
        return true;
    }
}
