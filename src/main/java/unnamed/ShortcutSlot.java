/*
 * One shortcut entry: kind must be a Byte (0 skill, 1 item, 2 horse); itemId starts at -1.
 */
package unnamed;

public final class ShortcutSlot {

    public int itemId;
    public Object kind;
    public String text;
    public Marker primaryHolder;
    public Marker secondaryHolder;

    public ShortcutSlot() {
        text = "";
        itemId = -1;
        primaryHolder = new Marker();
        secondaryHolder = new Marker();
    }
}
