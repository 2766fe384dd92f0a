package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Receives resource packets 74 and 141, stores the payloads in three record caches, and hands them
 * to callers registered through requestResource.
 */
public final class ResourceLoader implements ResponseHandler {
    /** Maps resource name -> Vector of pending Notice callbacks. */
    private static Hashtable pendingCallbacks = new Hashtable();

    private static RecordCache npcCache;
    public static RecordCache mapCache;
    public static RecordCache equipCache;

    /** The "huo" model and its first animation. */
    public static AnimModel huoModel;
    public static Animation huoSprite;

    /** Tracks which resource names have already been requested (prevent duplicates). */
    private static Vector pendingNames = new Vector();

    private static Class resourceClass;

    public ResourceLoader() {
        EventBus.addListener((short) 74, this);
        EventBus.addListener((short) 141, this);
        // The caches are created once and shared by all instances. The huo model is reloaded on
        // every construction.
        if (npcCache == null) {
            npcCache  = createCache((byte) 3, 200 * 1024, "NOX_NPCS_A");
            mapCache   = createCache((byte) 16, 300 * 1024, "NOX_MAP_A");
            equipCache = createCache((byte) 3, 200 * 1024, "NOX_EQUIP");
        }
        huoModel = GameResources.loadModel("/huo.mdl");
        huoSprite = huoModel.animations[0];
    }

    private static RecordCache createCache(byte id, int size, String filename) {
        RecordCache cache = new RecordCache(id, size, filename, false);
        cache.load();
        return cache;
    }

    public static void flushCaches() {
        npcCache.clear();
        mapCache.clear();
        equipCache.clear();
    }

    public final void onMessage(Packet p) {
        switch (p.type) {
            case 74: // resource update
                handleResourceUpdate(p);
                break;
            case 141: // batch of resource updates, then map change
                // A zero or negative count skips the updates, but the map-change UI still opens.
                short count = p.readShort();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        handleResourceUpdate(p);
                    }
                }
                UiManager.openUI("UIChangeMap");
                break;
        }
    }

    /**
     * Processes a resource-update sub-packet.
     * Subtype byte determines the resource kind:
     * 1 = map data (.mz), 2 = model (.mdl), 4 = map data (.mp),
     * 5 and 7 = named resources kept in the equip cache,
     * 3 = named resource kept in the NPC cache.
     */
    private void handleResourceUpdate(Packet stream) {
        byte subtype;
        try {
            // If the subtype byte cannot be read, this update is dropped without an error, and so
            // is each remaining iteration of a batch.
            subtype = stream.readByte();
        } catch (Exception e) {
            return;
        }
        int frameIdx;
        String resourceName;
        byte[] resourceData;

        switch (subtype) {
            case 1: // map data (.mz)
                short mapId = stream.readShort();
                // The cache key uses the high byte of the id, so 0x0305 is stored as "3.mz".
                // requestResource sends the same shift for ".mz" names.
                frameIdx = mapId >> 8;
                stream.readString();
                // The name string is read only to skip it.
                resourceData = new byte[stream.readInt()];
                stream.readFully(resourceData);
                mapCache.put(frameIdx + ".mz", resourceData, 0);
                mapCache.save();
                CameraManager.tileData = resourceData;
                break;

            case 2: // model (.mdl)
                short npcId = stream.readShort();
                int dataLen;
                // An Integer.MIN_VALUE length marks an embedded resource ahead of the real length.
                // That resource is read and passed to loadImage first.
                if ((dataLen = stream.readInt()) == Integer.MIN_VALUE) {
                    readResource(stream, false);
                    dataLen = stream.readInt();
                }
                resourceData = new byte[dataLen];
                stream.readFully(resourceData);
                resourceName = npcId + ".mdl";
                npcCache.put(resourceName, resourceData, 0);
                // notifyWaiters removes the waiters before the name is queued for pendingRemoval.
                notifyWaiters(resourceName, resourceData);
                GameResources.pendingRemoval.addElement(resourceName);
                break;

            case 5:
            case 7: // named resources for the equip cache
                resourceName = stream.readString();

                byte[] buf = new byte[stream.readInt()];
                stream.readFully(buf);
                equipCache.put(resourceName, buf, 0);
                // Map and equip caches are saved after each update. The NPC cache is saved only by
                // map definitions and saveCaches.
                equipCache.save();
                notifyWaiters(resourceName, buf);
                break;

            case 4: // map definition (.mp)
                short mapIdForMp = stream.readShort();
                stream.readString();
                resourceData = new byte[stream.readInt()];
                stream.readFully(resourceData);
                CameraManager.mapData = resourceData;
                mapCache.put(mapIdForMp + ".mp", resourceData, 0);
                mapCache.save();
                npcCache.save();
                break;

            case 3: // model referenced by path
                readResource(stream, true);
                break;
        }
    }

    /**
     * Reads a model resource. If {@code immediate} is true the data
     * is dispatched to waiting callbacks; otherwise it is passed to
     * {@link AnimModel#loadImage}.
     */
    private void readResource(Packet stream, boolean immediate) {
        String resourceName = stream.readString();
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        npcCache.put(resourceName, data, 0);

        if (immediate) {
            notifyWaiters(resourceName, data);
            GameResources.pendingRemoval.addElement(resourceName);
        } else {
            try {
                AnimModel.loadImage(resourceName, new ByteArrayInputStream(data));
            } catch (IOException e) {
            }
        }
    }

    /**
     * Dispatches downloaded resource data to all callbacks waiting for
     * {@code resourceName}. Clears the waiting list afterwards.
     */
    private static void notifyWaiters(String resourceName, byte[] data) {
        // Empty data leaves the waiters registered and the name still pending.
        if (data == null || data.length == 0) {
            return;
        }
        Vector waiters;
        if ((waiters = (Vector) pendingCallbacks.remove(resourceName)) == null) {
            return;
        }
        for (Enumeration e = waiters.elements(); e.hasMoreElements();) {
            Notice notice = (Notice) e.nextElement();
            // Each notice is cleared only after its owner has received the data.
            notice.owner.onData(data, notice);
            notice.owner = null;
            notice.payload = null;
            notice.text = null;
        }
        waiters.removeAllElements();
        // Removing the name lets a later requestResource send a new request.
        pendingNames.removeElement(resourceName);
    }

    /**
     * Loads a resource: checks the local cache first;
     * if not cached and netMode is 1, registers the caller for async fetch.
     *
     * @param caller        the callback to deliver data to
     * @param resourceName  the resource identifier
     * @param extra         request parameter (an Integer for .mdl and .mz names)
     * @return cached data, or null if not yet available
     */
    public static byte[] loadResource(Loadable caller, String resourceName, Object extra) {
        byte[] data = null;
        // Only the NPC cache is looked up. Before the first construction, every lookup counts as a
        // miss.
        if (npcCache == null || (data = npcCache.get(resourceName)) == null) {
            // Not in cache: request it from the server when netMode is 1
            if (GameState.trafficSetting == 1) {
                // When trafficSetting is not 1, a miss returns null and the caller is not
                // registered.
                requestResource(caller, resourceName, extra);
            }
        } else {
            // A cache hit is queued for pendingRemoval, the same as downloaded model data.
            GameResources.pendingRemoval.addElement(resourceName);
        }
        return data;
    }

    /**
     * Sends a resource-download request to the server.
     * The request type is derived from the last character of
     * {@code resourceName}; unknown kinds send nothing.
     */
    public static void requestResource(Loadable caller, String resourceName, Object extra) {
        Notice notice = new Notice();
        notice.text = resourceName;
        notice.owner = caller;
        notice.payload = extra;
        Vector callbacks;
        // Every caller is registered, even when a request is already pending. One response then
        // serves them all.
        if ((callbacks = (Vector) pendingCallbacks.get(resourceName)) == null) {
            callbacks = new Vector();
            pendingCallbacks.put(resourceName, callbacks);
        }
        callbacks.addElement(notice);

        if (!pendingNames.contains(resourceName)) {
            // Only send request if not already pending
            PacketWriter packet = PacketWriter.obtain((short) 73);

            // The last character of the name picks the request kind. For 'l' and 'z', extra must
            // be an Integer, or the cast throws. For example, "x.mz" with extra 0x0305 sends
            // subtype 3, the name and 3.
            switch (resourceName.charAt(resourceName.length() - 1)) {
                case 'b':
                    packet.writeByte(5);
                    packet.writeUTF(resourceName);
                    break;
                case 'l': // .mdl -- model data
                    packet.writeByte(2);
                    packet.writeShort(((Integer) extra).intValue());
                    break;
                case 'e':
                    packet.writeByte(7);
                    packet.writeUTF(resourceName);
                    break;
                case 'z': // .mz -- map data
                    int mapValue = ((Integer) extra).intValue();
                    packet.writeByte(3);
                    packet.writeUTF(resourceName);
                    packet.writeShort(mapValue >> 8);
                    break;
                default:
                    // For an unknown kind nothing is sent. The notice stays registered, and the
                    // name is not marked pending.
                    PacketWriter.recycle(packet);
                    return;
            }

            NetworkClient.queuePacket(packet);
            // The name is marked pending only after the packet is queued.
            pendingNames.addElement(resourceName);
        }
    }

    public final void onEvent(int eventType, Object param) {
    }

    public static InputStream openStream(String name) {
        byte[] data;
        // Reads only the equip cache and returns null on a miss.
        if ((data = equipCache.get(name)) != null) {
            return new ByteArrayInputStream(data);
        }
        return null;
    }

    /**
     * Opens an InputStream for a class-path resource through this class.
     */
    public static InputStream openResourceStream(String resourceName) {
        // The Class is resolved once and kept, and the name follows getResourceAsStream rules for
        // a leading slash.
        return (resourceClass == null ? (resourceClass = loadClass("unnamed.ResourceLoader")) : resourceClass)
                .getResourceAsStream(resourceName);
    }

    public static void saveCaches() {
        npcCache.save();
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as an Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
