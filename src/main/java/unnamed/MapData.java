/*
 * Plain holder pairing a scene id with its ItemInfo entries and a flag.
 */
package unnamed;

public final class MapData {

    public int sceneId;

    public ItemInfo[] entries;

    public boolean flagged = false;
}
