/*
 * Walks the player toward a destination and along server-supplied routes, one step per tick.
 * moveTo sets the destination and passes it to GameState; a type-14 packet delivers x,y points
 * that tick hands to moveTo one pair at a time as each leg's steps run out, plus a table that,
 * when the player's move counter matches an entry, selects a sprite and sends a type-13 request
 * with its id. At a route's end the selected target is acted on if it is still the requested one,
 * and a range walk ends by pressing a stored key. All state is static apart from the single
 * instance's destination.
 */
package unnamed;

public final class PathNavigator implements ResponseHandler {
    /**
     * Built during class initialization while instance is still null, so the constructor registers
     * it; any later construction throws.
     */
    private static PathNavigator instance = new PathNavigator();
    /**
     * Flat x,y pairs from the last type-14 packet; pathIndex points at the next x.
     */
    private static short[] path;
    /**
     * Parallel to waypoints: when the player's moveCounter equals waypoints[i], pauses[i] is
     * passed to setTarget as a sprite id and then set to -1 so it fires once.
     */
    private static int[] pauses;
    private static int[] waypoints;
    private static int targetId = -1;
    private static short pathIndex = -1;
    /**
     * Distance at which a range walk ends by pressing the moveType key; 0 walks to the exact
     * point.
     */
    private static int stopRange;
    private static byte moveType = -1;
    /**
     * Id sent in the last type-13 request; compared with the selected target on arrival.
     */
    private static int requestedId;
    /**
     * Current destination; -1 for both means no walk.
     */
    private int targetX;
    private int targetY;

    private PathNavigator() {
        targetX = -1;
        targetY = -1;
        if (instance != null) {
            throw new RuntimeException("重复创建。");
        } else {
            EventBus.addListener((short)14, this);
            instance = this;
        }
    }

    /**
     * Clears the destination; the route is dropped and a type-56 packet queued only when a route
     * exists, so repeated calls send it once.
     */
    public static void reset() {
        if (instance == null) return;
        instance.targetX = -1;
        instance.targetY = -1;
        if (path == null) return;
        pathIndex = -1;
        path = null;
        PacketWriter msg = PacketWriter.obtain((short)56);
        NetworkClient.queuePacket(msg);
    }

    public static void navigateTo(int i, int i2) {
        // A plain walk: no stop range and no key to press.
        moveTo(0, (byte)-1, i, i2);
    }

    public static void tick() {
        if (instance == null) return;
        if (GameState.instance != null && GameState.instance.hp > 0) {
            // With no destination the waypoint table is checked instead; at most one entry fires
            // per tick.
            if (instance.targetX < 0 || instance.targetY < 0) {
                if (waypoints == null || pauses == null) return;
                for (int i = 0; i < pauses.length; i++) {
                    if (waypoints[i] == GameState.instance.moveCounter && pauses[i] > 0) {
                        setTarget(pauses[i]);
                        pauses[i] = -1;
                        // The tables are dropped once the last entry fires, even if earlier
                        // entries never matched.
                        if (i == waypoints.length - 1) {
                            waypoints = null;
                            pauses = null;
                        }
                        return;
                    }
                }
                return;
            }

            // One queued step of the player's own path is applied per tick; false means the
            // current leg is finished or was blocked.
            boolean dequeued = dequeuePath(GameState.instance);
            if (!dequeued) {
                if (path == null) {
                    // moveType >= 0 means a range walk was pending, so its failure is reported
                    // before stopping.
                    if (moveType >= 0) {
                        ((GameState)GameState.instance).messageSink.showMessage("目标不在视野范围内");
                        moveType = -1;
                    }
                    moveTo(0, (byte)-1, -1, -1);
                    return;
                }

                if (pathIndex >= 0 && pathIndex < path.length) {
                    // Both increments run left to right, so this reads x then y and advances
                    // pathIndex by 2; the route array always has even length.
                    moveTo(0, (byte)-1, path[pathIndex++], path[pathIndex++]);
                    return;
                }

                reset();
                moveTo(0, (byte)-1, -1, -1);
                // Arrival at the end of the path counts as reaching the requested target only when
                // it is still the selected target.
                if (GameState.selectedTarget != null && GameState.selectedTarget.objectId == requestedId) {
                    ChatPanel.getInstance().performAction();
                    return;
                }
            } else {
                CameraManager.updateCamera();
                // A pendingAction of 3 is cleared once the player actually moves.
                if (GameState.pendingAction == 3) {
                    GameState.pendingAction = 0;
                }

                GameState.instance.sendPosition();
                // Within stopRange by the approximate distance, the moveType key is marked down
                // and the range walk and destination are cleared.
                if (stopRange > 0 && GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY, instance.targetX, instance.targetY) <= stopRange) {
                    KeyState.setDown(moveType);
                    moveType = -1;
                    stopRange = 0;
                    instance.targetX = -1;
                    instance.targetY = -1;
                    ImageAsset.frameCount = 18;
                    return;
                }
            }
        } else {
            reset();
        }
    }

    /**
     * Pops the first queued step and applies it when stepSize is 2 or the tile is walkable. A
     * blocked step discards the whole queue, so tick moves on to the next route point or stops.
     * Returns true only when the position changed.
     */
    public static boolean dequeuePath(Character entity) {
        boolean moved = false;
        if (entity.pathPoints != null && entity.pathPoints.size() > 0) {
            short[] step = (short[])entity.pathPoints.elementAt(0);
            entity.pathPoints.removeElementAt(0);
            short sx = step[0];
            short sy = step[1];
            if (entity.stepSize == 2 || CameraManager.instance.entityManager.isWalkable(sx, sy)) {
                entity.posX = sx;
                entity.posY = sy;
                moved = true;
            } else {
                entity.pathPoints.removeAllElements();
            }
        }
        return moved;
    }

    public static boolean isActive() {
        if (instance == null) return false;
        // Active unless both coordinates are negative, which is how a stop is stored.
        if (instance.targetX < 0 && instance.targetY < 0) {
            return false;
        }
        return true;
    }

    public static void setTarget(int id) {
        // The walk's target is selected, so that arriving there acts on it (tick).
        GameState.instance.setTarget(SpriteManager.getSprite(id));
        targetId = id;
        GameState.instance.sendPosition();
        // The player's position goes out before the type-13 request; the id is kept in targetId
        // for isTargetReached and in requestedId for the arrival check.
        PacketWriter msgOut = PacketWriter.obtain((short)13);
        msgOut.writeInt(id);
        requestedId = id;
        NetworkClient.queuePacket(msgOut);
    }

    public final void onEvent(int event, Object data) {

    }

    /**
     * Type 14 holds a point count, the x,y shorts, then a table count with int pairs. The walk to
     * the first point starts at once, leaving pathIndex at 2: a count of 3 gives a 6-element array
     * with points[0], points[1] as the first destination.
     */
    public final void onMessage(Packet msg) {
        switch(msg.type) {
            case 14:
                GameState.pendingAction = 0;
                short pointCount = msg.readShort();
                // A negative count is read as an empty route.
                if (pointCount < 0) {
                    pointCount = 0;
                }
                short[] points = new short[(pointCount << 1)];
                short index = 0;
                for (int i = 0; i < pointCount; i++) {
                    short i2 = (short)(index + 1);
                    points[index] = msg.readShort();
                    index = (short)(i2 + 1);
                    points[i2] = msg.readShort();
                }
                pathIndex = 0;
                if (points.length >= 2) {
                    moveTo(0, (byte)-1, points[pathIndex++], points[pathIndex++]);
                }
                path = points;
                byte segmentCount;
                if ((segmentCount = msg.readByte()) > 0) {
                    waypoints = new int[segmentCount];
                    pauses = new int[segmentCount];
                    for (int i = 0; i < segmentCount - 1; i++) {
                        waypoints[i] = msg.readInt();
                        pauses[i] = msg.readInt();
                    }
                    waypoints[segmentCount - 1] = msg.readInt();
                    pauses[segmentCount - 1] = msg.readInt();
                }

            // Case 14 falls through to here; other types are ignored.
            default:
                return;
        }
    }

    /**
     * With a destination set (both coordinates above 0), only the entity whose objectId equals
     * targetId counts as reached; otherwise every entity does.
     */
    public static boolean isTargetReached(DoorEntity npc) {
        if (instance.targetX > 0 && instance.targetY > 0) {
            if(npc.objectId == targetId) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Runs at most twice: an unwalkable destination shows a message and loops once more as a stop
     * request. stopRange and moveType are stored before the early returns, so they change even
     * when the destination is unchanged or the player is dead.
     */
    public static void moveTo(int range, byte type, int x, int y) {
        while (true) {
            if (GameState.instance == null) {
                return;
            }

            // A key walk (type >= 0) sets pendingAction to 2; other calls reset it to 0 unless it
            // is already 2.
            if (type >= 0) {
                GameState.pendingAction = 2;
            } else if (GameState.pendingAction != 2) {
                GameState.pendingAction = 0;
            }

            stopRange = range;
            moveType = type;
            if (instance == null) {
                new PathNavigator();
            }

            // Same destination: GameState is not told again.
            if (instance.targetX == x && instance.targetY == y) {
                return;
            }

            if (GameState.instance != null && GameState.instance.hp <= 0) {
                return;
            }

            GameState.flushPendingTrade();
            // Only both coordinates negative count as a stop.
            if (x < 0 && y < 0) {
                if (type < 0 && GameState.pendingAction != 2) {
                    GameState.pendingAction = 0;
                }

                ImageAsset.frameCount = 18;
                break;
            }

            // Without a camera or entity manager the destination is accepted unchecked.
            if (CameraManager.instance == null || CameraManager.instance.entityManager == null || CameraManager.instance.entityManager.isWalkable(x, y)) {
                break;
            }

            // unreachable destination: retry as a stop request
            ((GameState)GameState.instance).messageSink.showMessage("目的地不可到达");
            x = y = -1;
            type = -1;
            range = 0;
        }

        instance.targetX = x;
        instance.targetY = y;
        GameState.instance.setDestination((short)x, (short)y);
    }
}
