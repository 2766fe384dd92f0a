package unnamed;

// Reads lists of equipped items (another player's in message 1163, a role's in 301) with GameItemManager's item readers.
public final class ItemLoader {

    /**
     * Reads the rest of message 1163 into the player's 12 equipment slots.
     */
    public static void loadItems(Player player, Packet packet) {
        if (player.slots == null) {
            player.slots = new Item[12];
        } else {
            // The existing array is reused but emptied, so a slot not named in this message ends
            // up null rather than keeping an earlier item.
            for (int i = 0; i < player.slots.length; i++) {
                player.slots[i] = null;
            }
        }
        readItems(packet, player.slots);
    }

    /**
     * byte n, then n records laid out as in the bag list (message 600): int count, byte slot, the
     * GameItemManager.readItem fields and, for equippable items, the readItemDetails block. Each
     * item goes to slots[item.slot]; a slot outside the array is read and dropped.
     */
    public static void readItems(Packet packet, Item[] slots) {
        byte n = packet.readByte();
        // n is a signed byte, so a count above 127 reads as negative and no records are read.
        for (int i = 0; i < n; i++) {
            Item item = new Item();
            item.count = packet.readInt();
            item.slot = packet.readByte();
            GameItemManager.readItem(packet, item);
            if (item.isEquipment()) {
                GameItemManager.readItemDetails(packet, item);
            }
            if (item.slot >= 0 && item.slot < slots.length) {
                slots[item.slot] = item;
            }
        }
    }
}
