/*
 * Tracks shops and their item lists from server packets and sends shop requests. ItemShop
 * registers for message types 705, 709, 714 and 717. Type 705 fills the static itemsById table
 * with MapData entries keyed by sceneId, and type 709 attaches the item list parsed by readItems
 * to an entry already known. requestItems and allLoaded use pendingIds to ask only for shops not
 * yet in the table. buyItem checks the player's currencies before sending a purchase, and results
 * come back as popups from 714 and 717.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class ItemShop implements ResponseHandler {
    /**
     * Static, so the shop table outlives any single ItemShop instance and is shared by all the
     * static helpers.
     */
    private static Hashtable itemsById = new Hashtable();
    /**
     * Shop ids the client wants. Null means nothing is wanted, and allLoaded then reports true.
     */
    public static int[] pendingIds;

    public ItemShop() {
        EventBus.addListener((short) 705, this);
        EventBus.addListener((short) 709, this);
        EventBus.addListener((short) 714, this);
        EventBus.addListener((short) 717, this);
    }

    public final void onEvent(final int n, final Object o) {
    }

    public final void onMessage(final Packet packet) {
        switch (packet.type) {
            case 705: { // shop list
                final byte byte1;
                // Reads a count byte, then for each shop an int id and a string that is read and
                // discarded. A zero or negative count adds nothing, and a repeated id replaces the
                // earlier entry.
                if ((byte1 = packet.readByte()) > 0) {
                    for (int i = 0; i < byte1; ++i) {
                        final MapData mapData;
                        (mapData = new MapData()).sceneId = packet.readInt();
                        packet.readString();
                        ItemShop.itemsById.put(new Integer(mapData.sceneId), mapData);
                    }
                    break;
                }
                break;
            }
            case 709: { // shop entries
                try {
                    // keeps the IOException handler valid for the compiler
                    if (false) {
                        throw (IOException) null;
                    }
                    final MapData item;
                    // If the shop id is unknown, the rest of the packet is left unread.
                    if ((item = getItem(packet.readInt())) == null) {
                        break;
                    }
                    // If the entries are already present, the new list is not parsed. The shop is
                    // only marked flagged.
                    if (item.entries != null) {
                        item.flagged = true;
                        break;
                    }
                    item.entries = readItems(packet);
                    item.flagged = true;
                } catch (IOException ex) {
                }
                break;
            }
            case 714: { // buy result
                // Result codes other than 0 and 1 show no popup.
                switch (packet.readByte()) {
                    case 0: {
                        UiManager.createPopup("购买物品失败", 3000);
                        break;
                    }
                    case 1: {
                        UiManager.createPopup("购买物品成功", 3000);
                        break;
                    }
                }
                break;
            }
            case 717: { // paid item purchase result
                switch (packet.readByte()) {
                    case 0: {
                        UiManager.createPopup("消费点数错误", 3000);
                        break;
                    }
                    case 1: {
                        UiManager.createPopup("购买付费道具成功", 3000);
                        break;
                    }
                    case 2: {
                        UiManager.createPopup("非法用户", 3000);
                        break;
                    }
                    case 3: {
                        UiManager.createPopup("付费点数不足", 3000);
                        break;
                    }
                    // Code -1 and any unlisted code show the same failure message.
                    case -1: {
                        UiManager.createPopup("购买付费道具失败", 3000);
                        break;
                    }
                    default: {
                        UiManager.createPopup("购买付费道具失败", 3000);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Layout: a presence byte (0 gives null), a count byte (zero or negative gives null), then per
     * item quality, id, name, level, slot and type, and then a mask byte that says which optional
     * fields follow.
     */
    public static ItemInfo[] readItems(final Packet packet) {
        if (packet.readByte() == 0) {
            return null;
        }
        final byte byte1;
        if ((byte1 = packet.readByte()) > 0) {
            final ItemInfo[] array = new ItemInfo[byte1];
            for (int i = 0; i < array.length; ++i) {
                final ItemInfo itemInfo;
                (itemInfo = new ItemInfo()).quality = packet.readByte();
                itemInfo.itemId = packet.readInt();
                itemInfo.name = packet.readString();
                itemInfo.level = packet.readByte();
                itemInfo.slotIndex = packet.readByte();
                itemInfo.type = packet.readByte();
                try {
                    // keeps the IOException handler valid for the compiler
                    if (false) {
                        throw (IOException) null;
                    }
                    final byte byte2;
                    // Optional fields are read in bit order: 0x1 money (int), 0x2 yuanbao, 0x4
                    // reputation and 0x8 inspiration (shorts), 0x10 a name string plus a count
                    // byte. Example: mask 0x05 reads money and then reputation. Fields whose bits
                    // are not set keep their defaults.
                    if (((byte2 = packet.readByte()) & 0x1) > 0) {
                        itemInfo.money = packet.readInt();
                    }
                    if ((byte2 & 0x2) > 0) {
                        itemInfo.yuanbao = packet.readShort();
                    }
                    if ((byte2 & 0x4) > 0) {
                        itemInfo.reputation = packet.readShort();
                    }
                    if ((byte2 & 0x8) > 0) {
                        itemInfo.inspiration = packet.readShort();
                    }
                    if ((byte2 & 0x10) > 0) {
                        itemInfo.itemName = packet.readString();
                        itemInfo.count = packet.readByte();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                array[i] = itemInfo;
            }
            return array;
        }
        return null;
    }

    /**
     * Sends message 700 with a count byte followed by every pending id, and only when at least one
     * pending shop is missing from itemsById.
     */
    public static void requestItems() {
        if (allLoaded()) {
            return;
        }
        final PacketWriter obtain = PacketWriter.obtain((short)700);
        try {
            obtain.writeByte(ItemShop.pendingIds.length);
            for (int i = 0; i < ItemShop.pendingIds.length; ++i) {
                obtain.writeInt(ItemShop.pendingIds[i]);
            }
            NetworkClient.queuePacket(obtain);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only if every id in pendingIds has an entry in itemsById.
     */
    public static boolean allLoaded() {
        if (ItemShop.pendingIds == null) {
            return true;
        }
        if (ItemShop.itemsById == null) {
            return false;
        }
        for (int i = 0; i < ItemShop.pendingIds.length; ++i) {
            if (ItemShop.itemsById.get(new Integer(ItemShop.pendingIds[i])) == null) {
                return false;
            }
        }
        return true;
    }

    public static MapData getItem(final int n) {
        return (MapData)ItemShop.itemsById.get(new Integer(n));
    }

    public static void sendUseItem(final int n) {
        final PacketWriter obtain;
        (obtain = PacketWriter.obtain((short) 707)).writeInt(n);
        NetworkClient.queuePacket(obtain);
    }

    public static void buyItem(final MapData mapData, final int n, final ItemInfo itemInfo, final int n2) {
        if (mapData == null) {
            return;
        }
        if (itemInfo == null) {
            return;
        }
        int n3 = 0;
        // Money and yuanbao costs are per unit and are multiplied by the quantity n2. For example,
        // money 50 with n2 = 3 needs 150 gold.
        if (GameState.instance.gold < itemInfo.money * n2) {
            UiManager.createPopup("对不起，您的钱币不足", -1);
            n3 = 0;
        } else if (GameState.yuanbao < itemInfo.yuanbao * n2) {
            UiManager.createPopup("对不起，您的元宝不足", -1);
            n3 = 0;
        } else if (GameState.instance.inspiration < itemInfo.inspiration) {
            UiManager.createPopup("对不起，您的灵誉点数不足", -1);
            n3 = 0;
        } else if (GameState.instance.reputation >= itemInfo.reputation * n2 && GameState.instance.inspiration >= itemInfo.inspiration * n2 && GameState.instance.inspiration >= itemInfo.inspiration) {
            n3 = 1;
        } else {
            n3 = 0;
        }
        if (n3 == 0) {
            return;
        }
        final PacketWriter obtain;
        (obtain = PacketWriter.obtain((short) 711)).writeInt(mapData.sceneId);
        obtain.writeInt(n);
        obtain.writeInt(n2);
        NetworkClient.queuePacket(obtain);
    }

    /**
     * Builds one menu slot per entry, with the item's text, a marker made from its level and
     * slotIndex, and an item-sheet icon chosen by its type. It returns null for a null shop or a
     * shop with no entries yet.
     */
    public static ShortcutSlot[] toMenuEntries(final MapData mapData) {
        if (mapData == null) {
            return null;
        }
        if (mapData.entries != null) {
            final ShortcutSlot[] array = new ShortcutSlot[mapData.entries.length];
            for (int i = 0; i < mapData.entries.length; ++i) {
                array[i] = new ShortcutSlot();
                array[i].text = mapData.entries[i].toString();
                final Marker primaryHolder;
                (primaryHolder = new Marker()).kind = mapData.entries[i].level;
                primaryHolder.index = mapData.entries[i].slotIndex;
                array[i].primaryHolder = primaryHolder;
                array[i].secondaryHolder.kind = GameResources.itemIconSheet;
                array[i].secondaryHolder.index = Item.getImage(mapData.entries[i].type);
            }
            return array;
        }
        return null;
    }

    /**
     * Message 715 carries n and b, each as a single byte.
     */
    public static void sendTrigger(final int n, final byte b) {
        final PacketWriter obtain;
        (obtain = PacketWriter.obtain((short) 715)).writeByte(n);
        obtain.writeByte(b);
        NetworkClient.queuePacket(obtain);
    }
}
