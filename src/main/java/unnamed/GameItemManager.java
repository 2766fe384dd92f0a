/*
 * Keeps the client's item state in static tables: the owned inventory, the 12 worn slots, cached
 * item definitions, per-item attribute maps, equipment detail records and pending roll entries.
 * Constructing the one instance registers it on EventBus, and onMessage decodes each incoming
 * message type with readItem, readItemDetails, readAttributeMap and readSetInfo, which must
 * consume fields in exact wire order or every later field in the packet is misread. Screens then
 * read these tables through getDisplayItems, getItemsOfType, getUsableItems, getBonus and
 * buildRollDisplay, and requests for the list, item info, roll choices, discards and locks go out
 * through NetworkClient. clearAll empties the tables, so requestItemList will send its request
 * again afterwards.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameItemManager implements ResponseHandler {
    /**
     * Item shown by showCurrentItem; set either from the cache in requestRollResult or from a
     * freshly decoded definition in onMessage.
     */
    public static Item currentItem;

    /**
     * When true, a newly decoded item definition is popped up at once; requestRollResult sets it
     * back to true before each lookup.
     */
    private static boolean autoPopup = true;

    /**
     * Item definitions cached under makeKey(type, id, code), so requestRollResult can answer
     * repeat lookups without a network round trip.
     */
    private static Hashtable itemsByKey;

    /**
     * Pending RollEntry objects in arrival order; entries leave through removeRollEntry or when
     * buildRollDisplay finds them expired.
     */
    public static Vector rollEntries;

    /**
     * Inventory indexed by slot number, with null for empty slots; null also means the list has
     * not arrived yet, which is what requestItemList checks.
     */
    public static Item[] ownedItems;

    /**
     * Number of non-null inventory slots with a positive count, recomputed from ownedItems after
     * each change.
     */
    public static byte itemCount;

    /**
     * Same array object as the local player's slots once setEquipped creates it, so writes through
     * either reference are seen by both.
     */
    public static Item[] bagItems = null;

    /**
     * EquipDetail records keyed only by item code; a later item with the same code replaces the
     * earlier record.
     */
    public static Hashtable itemSets;

    /**
     * Attribute maps (attribute id to Integer value) keyed by makeKey(type, id, code), filled by
     * readItemAttributes.
     */
    public static Hashtable itemAttributes;

    /**
     * Equipment items keyed by code, taken both from worn items and from the inventory list.
     */
    public static Hashtable itemsById;

    public static GameItemManager instance;

    /**
     * Capacity and limit values; these starting numbers hold only until a capacity message
     * overwrites all five in one go.
     */
    public static int bagCapacity = 938;

    public static int warehouseCapacity = 950;

    public static int storeCapacity = 962;

    public static int maxStackSize = 974;

    public static int maxSlots = 986;

    /**
     * Container codes compared against the first byte of a durability update: 0 selects bagItems
     * and 1 selects ownedItems.
     */
    private static byte defaultType = 0;
    private static byte bagType = 1;

    // ids used as keys by readAttributeMap
    public static short[] slotIds = {
            2, 4, 6, 8, 90, 92, 14, 16, 18, 20, 22, 28, 32, 36, 40
    };

    static {
        // The tables are created once here and afterwards only cleared, so other classes may keep
        // references to them across clearAll.
        itemsByKey = new Hashtable();
        GameItemManager.rollEntries = new Vector();
        itemSets = new Hashtable();
        itemAttributes = new Hashtable();
        itemsById = new Hashtable();
    }
    /**
     * ownedItems is set to null rather than emptied, so the next requestItemList sends a fresh
     * request; itemCount and the capacity values are left unchanged.
     */
    public static void clearAll() {
        itemsByKey.clear();
        rollEntries.removeAllElements();
        ownedItems = null;
        bagItems = null;
        itemSets.clear();
        itemAttributes.clear();
        itemsById.clear();
    }

    public GameItemManager() {
        // Every code registered here except -320 has a matching case in onMessage, and -320 is
        // handled by onEvent; a new message type needs both a registration and a case.
        EventBus.addListener((short) 91, this);
        EventBus.addListener((short) 600, this);
        EventBus.addListener((short) 130, this);
        EventBus.addListener((short) 132, this);
        EventBus.addListener((short) 103, this);
        EventBus.addListener((short) -320, this);
        EventBus.addListener((short) 1361, this);
        EventBus.addListener((short) 848, this);
        EventBus.addListener((short) 650, this);
        // The newest instance replaces any earlier one in this static field.
        instance = this;
    }
    public final void onMessage(Packet packet) {
        switch (packet.type) {
            case 1361: {
                ResponseDetail detail = new ResponseDetail();
                // A detail reply is kept only if the info panel is still showing an item with the
                // same id; otherwise it is decoded and thrown away.
                detail.read(packet);
                ItemInfoPanel panel = ItemInfoPanel.instance;
                if (panel != null) {
                    final Item i = panel.item;
                    if (i != null && i.id == detail.id) {
                        i.detail = detail;
                        // Calling setItem again redraws the panel, now that the item carries its
                        // detail.
                        panel.setItem(i, (byte) -1);
                    }
                }
                break;
            }
            // The player's worn items (README 'Items', 650): every slot of the 12 is set or
            // emptied; the screens listening to 650 then rebuild their views from bagItems.
            case 650: {
                final Item[] worn = new Item[12];
                // A null entry after reading means that slot is empty; it is turned into a
                // placeholder below so setEquipped clears it.
                ItemLoader.readItems(packet, worn);
                // the player's avatar draws what it wears through its equipment loader
                GameState.instance.messageSink.ensureAnimState();
                GameState.instance.messageSink.animState.owner = GameState.instance;
                for (byte s = 0; s < worn.length; s++) {
                    Item item = worn[s];
                    if (item == null) {
                        // A type of -1 is the marker setEquipped treats as "unequip this slot".
                        item = new Item();
                        item.type = -1;
                        item.slot = s;
                    } else {
                        itemsById.put(new Integer(item.code), item);
                    }
                    setEquipped(GameState.instance, item);
                }
                break;
            }
            case 848: {
                // The five ints arrive in this fixed order; reading them in any other order would
                // swap the limits.
                bagCapacity = packet.readInt();
                warehouseCapacity = packet.readInt();
                storeCapacity = packet.readInt();
                maxStackSize = packet.readInt();
                maxSlots = packet.readInt();
                break;
            }
            case 130: {
                Packet reader = packet;

                int rollId = packet.readInt();
                final RollEntry entry = new RollEntry(rollId);
                // The fields must be read in exactly this order to match the message layout.
                entry.rollType = reader.readByte();
                entry.param1 = reader.readInt();
                entry.param2 = reader.readInt();
                entry.slot = reader.readByte();
                entry.label = reader.readString();
                // The timer byte is handed to startTimer, which drives getSecondsLeft;
                // buildRollDisplay later drops the entry once that value goes negative.
                entry.startTimer(reader.readByte());
                entry.category = reader.readByte();
                entry.flag = reader.readByte();
                // Flag 1 shows the shared default icon; any other flag value takes an icon chosen
                // from the roll type.
                if (entry.flag == 1) {
                    entry.posX = GameResources.defaultRollIcon;
                } else {
                    entry.posX = Item.iconTypeOf(entry.rollType);
                }
                rollEntries.addElement(entry);
                // Only one roll window is opened; when more entries arrive while it is open, they
                // are just appended for it to display.
                if (!UiManager.hasWindow("UIRoll")) {
                    UiManager.openUI("UIRoll");
                }
                return;
            }
            case 132: {
                int rollId = packet.readInt();
                // A roll id of -1 removes nothing; the result is printed to the console either
                // way.
                if (rollId != -1) {
                    GameItemManager.removeRollEntry(rollId);
                }
                System.out.println(new StringBuffer().append("GameItemManager.rollResult()").append(rollId).append("points").toString());
                break;
            }
            case 103: {
                byte type = packet.readByte();
                byte slot = packet.readByte();

                if (type == defaultType) {
                    // The durability short is read only when the slot holds equipment, so
                    // updateDurability may leave it unconsumed.
                    updateDurability(packet, slot, bagItems);
                } else {
                    if (type == bagType) {
                        updateDurability(packet, slot, ownedItems);
                    }
                }
                break;
            }
            case 91: {
                final Packet reader = packet;
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // Message type 91 carries one item definition. Type 0 items carry a flag byte
                    // (bit 0 bound, bit 1 tradable) and a description; all other types carry
                    // level, profession and sub-type fields followed by a full detail block.
                    final Item item = new Item();
                    byte itemType = reader.readByte();
                    int itemId = reader.readInt();
                    int itemCode = reader.readInt();
                    item.type = itemType;
                    item.id = itemId;
                    item.code = itemCode;
                    String key = GameItemManager.makeKey(itemType, itemId, itemCode);
                    String itemName = null;
                    if (itemType == 0) {
                        itemName = item.name = reader.readString();
                        item.description = reader.readString();
                        item.usageType = reader.readByte();
                        item.index = reader.readByte();
                        item.rarity = reader.readByte();
                        byte flags = reader.readByte();
                        item.bound = (flags & 1) != 0;
                        item.tradable = (flags & 2) != 0;
                        item.value = reader.readShort();
                    } else {
                        itemName = item.name = reader.readString();
                        item.index = reader.readByte();
                        item.tradable = (reader.readByte() == 1);
                        item.requiredLevel = reader.readByte();
                        item.rarity = reader.readByte();
                        item.profession = reader.readByte();
                        item.subType = reader.readByte();
                        item.bound = (reader.readByte() == 1);
                        item.value = reader.readShort();
                        GameItemManager.readItemDetails(reader, item);
                    }
                    // Caching under makeKey lets the next requestRollResult for the same triple
                    // skip the request.
                    itemsByKey.put(key, item);
                    // The popup only opens while autoPopup is set; the definition is cached either
                    // way.
                    if ((itemName != null) && (GameItemManager.autoPopup)) {
                        GameItemManager.currentItem = item;
                        showCurrentItem();
                    }
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            case 600: {
                byte slotCount = packet.readByte();
                System.out.println(new StringBuffer().append("GameItemManager.readOwenedItems() 背包大小").append(slotCount).toString());
                // A negative slot count would make the array constructor throw, so it is clamped
                // to an empty array.
                ownedItems = new Item[slotCount < 0 ? 0 : slotCount];
                byte count = packet.readByte();
                for (int i = 0; i < count; i++) {
                    final Item item = new Item();
                    item.count = packet.readInt();
                    item.slot = packet.readByte();
                    // The count and slot bytes come before the common item block that readItem
                    // decodes.
                    GameItemManager.readItem(packet, item);
                    // Equippable items also carry a detail block. They are indexed by code, or
                    // replaced by a copy for horse gear (isSpecial).
                    if (item.isEquipment()) {
                        GameItemManager.readItemDetails(packet, item);
                        if (item.isSpecial()) {
                            itemsById.put(new Integer(item.code), item.copy());
                        } else {
                            itemsById.put(new Integer(item.code), item);
                        }
                    }
                    // Items whose slot falls outside the new array are still read, which keeps the
                    // stream aligned, but they are not stored.
                    if ((item.slot >= 0) && (item.slot < ownedItems.length)) {
                        ownedItems[item.slot] = item;
                    }
                    GameItemManager.itemCount = GameItemManager.countOccupiedSlots();
                }
                // Listeners on -1100 are notified once, after the whole list has been stored.
                EventBus.postEvent((short) -1100, null);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing when the array is null or empty, when the index is out of range, or when the
     * slot is empty; in all these cases the durability short stays unread.
     */
    private static void updateDurability(Packet packet, byte index, Item[] items) {
        if (items == null) {
            return;
        }
        if (items.length == 0) {
            return;
        }

        if ((index < 0) || (index >= items.length)) {
            return;
        }

        final Item item = items[index];
        if (item == null) {
            return;
        }
        if (item.isEquipment()) {
            item.durability = packet.readShort();
            // When durability reaches zero, a system chat message names the broken item and bit 2
            // of ChatPanel.menuFlags is set.
            if (item.durability <= 0) {
                final String msg = new StringBuffer().append("您的[").append(item.name).append("]损坏了，赶紧去修修吧！").toString();
                ChatPanel.addSystemMessage(msg);
                ChatPanel.menuFlags |= 2;
            }
        }
    }

    /**
     * The cooldown short is present only for stackable items, so isStackable must be decided from the
     * fields read before it.
     */
    public static void readItem(Packet packet, Item item) {
        // Fields are read in wire order. readItemDetails, if called afterwards, continues from
        // where this method stops.
        item.type = packet.readByte();
        item.id = packet.readInt();
        item.code = packet.readInt();
        item.name = packet.readString();
        item.index = packet.readByte();
        item.bound = (packet.readByte() == 1);
        item.value = packet.readShort();
        item.itemCode = packet.readShort();
        item.useCount = packet.readByte();
        item.usageType = packet.readByte();
        item.tradable = (packet.readByte() == 1);

        //是否可叠加物品
        if (item.isStackable()) {
            item.cooldown = packet.readShort();
        }

        item.rarity = packet.readByte();
        item.requiredLevel = packet.readByte();
        item.subType = packet.readByte();
        item.profession = packet.readByte();
        item.description = packet.readString();
        item.setId = packet.readShort();
        item.stackLimit = packet.readByte();
        item.tier = packet.readByte();
    }

    /**
     * Grows the inventory to size slots and keeps existing items at the same indices. ownedItems
     * must not be null, and size must be at least its current length or arraycopy throws.
     */
    public static void expandItems(int size) {
        final Item[] dupItems = new Item[size];
        System.arraycopy(ownedItems, 0, dupItems, 0, ownedItems.length);
        ownedItems = dupItems;
        itemCount = countOccupiedSlots();
    }

    public static void readItemDetails(final Packet packet, final Item item) {
        // The extraId int comes first for every type. Type 2 then adds an equip type and armour,
        // type 1 adds an attribute byte and four damage/magic shorts, and other types add nothing
        // at this point.
        item.extraId = packet.readInt();
        if (item.type == 2) {
            item.equipType = packet.readByte();
            item.armor = packet.readInt();
        } else if (item.type == 1) {
            item.attr = packet.readByte();
            item.minDamage = packet.readShort();
            item.maxDamage = packet.readShort();
            item.minMagic = packet.readShort();
            item.maxMagic = packet.readShort();
        }
        item.durability = packet.readShort();
        item.maxDurability = packet.readShort();
        // Flag bits: 1 random attributes, 2 star rated, 4 quality rated.
        final byte flags = packet.readByte();
        item.randomAttrs = (flags & 1) != 0;
        item.starRated = (flags & 2) != 0;
        item.qualityRated = (flags & 4) != 0;
        byte isEquip = packet.readByte();
        // Only when this byte is 1 does an attribute map, an EquipDetail block and a gem list
        // follow; otherwise the item has no itemSets entry.
        if (isEquip == 1) {
            readItemAttributes(packet, item);
            final Packet packet1 = packet;
            final EquipDetail d = new EquipDetail();

            d.holeCount = packet1.readByte();
            d.holeMax = packet1.readByte();
            d.starLevel = packet1.readByte();
            // readSetInfo fills the array-based entries and then builds extraList and text from
            // them.
            readSetInfo(packet1, d);
            byte count = packet1.readByte();
            for (int i = 0; i < count; i++) {
                final byte slot = packet1.readByte();
                final int id = packet1.readInt();
                final LogEntry entry = new LogEntry(id);
                entry.kind = packet1.readInt();
                entry.offset = packet1.readInt();
                entry.name = packet1.readString();
                entry.flag = packet1.readByte();
                // gemList grows to slot+1 so an entry can be placed at its own slot index even
                // when earlier slots are empty. For example, slots 0 and 3 give a size of 4 with
                // nulls at 1 and 2.
                if (d.gemList.size() <= slot) {
                    d.gemList.setSize(slot + 1);
                }
                // Entries with a negative slot are read but not stored.
                if (slot >= 0) {
                    d.gemList.setElementAt(entry, slot);
                }
            }
            d.unusedList = d.getGemLines();
            // extraList and text are rebuilt here, after the gem entries are in place, so they
            // include what the loop added.
            d.extraList = d.getAttributeLines();
            d.text = d.describeAttributes();
            itemSets.put(new Integer(item.code), d);
        }
    }

    public static void readItemAttributes(Packet packet, Item item) {
        // A null map (flags were 0) leaves any earlier itemAttributes entry for this key in place.
        Hashtable attrMap = readAttributeMap(packet);

        if (attrMap != null) {
            byte type = item.type;
            int id = item.id;
            int code = item.code;
            String key = makeKey(type, id, code);
            itemAttributes.put(key, attrMap);
        }
    }

    public static Hashtable readAttributeMap(Packet packet) {
        // Each set bit is followed by one short, read in bit order from bit 0 up, and bit 15 is
        // never checked. For example, flags 0x0005 reads two shorts, the first for id 2 and the
        // second for id 6. Flags 0 means no values follow, and the method returns null.
        short flags = packet.readShort();

        if (flags == 0) {
            return null;
        }
        short value;
        Hashtable attrMap = new Hashtable();

        // 检查第0位 (bit 0)
        if ((flags & 1) == 1) {
            value = packet.readShort();
            attrMap.put(new Integer(2), new Integer(value));
        }

        // 检查第1位 (bit 1)
        if ((flags & 2) == 2) {
            value = packet.readShort();
            attrMap.put(new Integer(4), new Integer(value));
        }

        // 检查第2位 (bit 2)
        if ((flags & 4) == 4) {
            value = packet.readShort();
            attrMap.put(new Integer(6), new Integer(value));
        }

        // 检查第3位 (bit 3)
        if ((flags & 8) == 8) {
            value = packet.readShort();
            attrMap.put(new Integer(8), new Integer(value));
        }

        // 检查第4位 (bit 4)
        if ((flags & 16) == 16) {
            value = packet.readShort();
            attrMap.put(new Integer(14), new Integer(value));
        }

        // 检查第5位 (bit 5)
        if ((flags & 32) == 32) {
            value = packet.readShort();
            attrMap.put(new Integer(16), new Integer(value));
        }

        // 检查第6位 (bit 6)
        if ((flags & 64) == 64) {
            value = packet.readShort();
            attrMap.put(new Integer(18), new Integer(value));
        }

        // 检查第7位 (bit 7)
        if ((flags & 128) == 128) {
            value = packet.readShort();
            attrMap.put(new Integer(20), new Integer(value));
        }

        // 检查第8位 (bit 8)
        if ((flags & '\u0100') == 256) {
            value = packet.readShort();
            attrMap.put(new Integer(22), new Integer(value));
        }

        // 检查第9位 (bit 9)
        if ((flags & '\u0200') == 512) {
            value = packet.readShort();
            attrMap.put(new Integer(28), new Integer(value));
        }

        // 检查第10位 (bit 10)
        if ((flags & 1024) == 1024) {
            value = packet.readShort();
            attrMap.put(new Integer(32), new Integer(value));
        }

        // 检查第11位 (bit 11)
        if ((flags & 2048) == 2048) {
            value = packet.readShort();
            attrMap.put(new Integer(36), new Integer(value));
        }

        // 检查第12位 (bit 12)
        if ((flags & 4096) == 4096) {
            value = packet.readShort();
            attrMap.put(new Integer(40), new Integer(value));
        }

        // 检查第13位 (bit 13)
        if ((flags & 8192) == 8192) {
            value = packet.readShort();
            attrMap.put(new Integer(90), new Integer(value));
        }

        // 检查第14位 (bit 14)
        if ((flags & 16384) == 16384) {
            value = packet.readShort();
            attrMap.put(new Integer(92), new Integer(value));
        }


        return attrMap;
    }

    public static void readSetInfo(Packet packet, EquipDetail detail) {
        byte count = packet.readByte();
        // All four arrays share the count read just above and are filled in one pass; note that
        // the wire order per entry is quality, level, value, then id.
        detail.gemQualities = new byte[count];
        detail.gemLevels = new byte[count];
        detail.gemIds = new int[count];
        detail.gemValues = new int[count];

        for (int i = 0; i < count; i++) {
            detail.gemQualities[i] = packet.readByte();
            detail.gemLevels[i] = packet.readByte();
            detail.gemValues[i] = packet.readInt();
            detail.gemIds[i] = packet.readInt();
        }
        detail.extraList = detail.getAttributeLines();
        detail.text = detail.describeAttributes();
    }

    /**
     * Puts item into player.slots[item.slot], or clears that slot when item.type is -1, and then
     * updates the equipment sprites. item.slot must be in the range 0 to 11, and
     * player.messageSink.animState must already exist.
     */
    public static void setEquipped(Player player, Item item) {
        if (player.slots == null) {
            // The 12-slot array is created lazily; for the local player it also becomes bagItems,
            // so both names refer to the same slots.
            int dupLen = 0x0c;
            player.slots = new Item[dupLen];
            if (player == GameState.instance) {
                bagItems = player.slots;
            }
        }

        byte tmpAttrVal = -1;

        if (item.type == -1) {

            // 卸下装备

            final Item oldItem = player.slots[item.slot];
            if (oldItem != null) {
                // The equipSlot of the item being removed is remembered, so its sprites can be
                // found and cleared below.
                tmpAttrVal = oldItem.equipSlot;
            }
            player.slots[item.slot] = null;
        } else {

            // 装备

            player.slots[item.slot] = item;
        }

        final EquipImageLoader equipLoader = player.messageSink.animState;
        final byte slot = item.slot;
        final byte attr = item.attr;
        final byte equipSlot = item.equipSlot;

        byte previousEquipSlot = tmpAttrVal;
        byte targetAttr = attr;
        byte targetSlot = slot;
        Player owner = player;
        EquipImageLoader loader = equipLoader;

        if (owner.slots[targetSlot] == null) {
            // Slot 7 owns sprite 9 directly; any other emptied slot clears every sprite type
            // listed in the pack of the removed item.
            if (targetSlot == 7) {
                loader.sprites[9] = null;
            } else {
                if (previousEquipSlot >= 0) {
                    // drop the sprites of the removed equipment
                    ResourceLoader2 pack = loader.getEquipPack(targetSlot, targetAttr, previousEquipSlot);
                    if (pack != null) {
                        int length = pack.types.length;
                        for (int i = 0; i < length; i++) {
                            loader.sprites[pack.types[i]] = null;
                        }
                    }
                }
            }

            // When slot 1 is emptied, the base image for the player's gender and type index is
            // loaded again.
            if (targetSlot == 1) {
                loader.loadTbImage(owner.gender, owner.typeIndex);
                return;
            }
        } else {
            // An occupied slot loads the pack chosen by slot, attribute and equipSlot of the new
            // item.
            loader.loadSprites(loader.getEquipPack(targetSlot, targetAttr, equipSlot));
        }
    }

    public static void requestItemList() {
        // The request (type 88) is sent only while ownedItems is null, that is, before the first
        // list arrives or after clearAll.
        if (ownedItems != null) {
            return;
        }
        final PacketWriter writer = PacketWriter.obtain((short) 88);
        NetworkClient.queuePacket(writer);
    }

    /**
     * Builds one ShortcutSlot per array entry and lets fillItemInfos fill them in. For types 0 and
     * 1, selectItems returns an array, and a null array gives null here.
     */
    public static ShortcutSlot[] getItemsOfType(byte type) {
        final Object itemsObj = selectItems(type);
        if (itemsObj == null) {
            return null;
        }
        final Item[] items = (Item[]) itemsObj;
        final ShortcutSlot[] slots = new ShortcutSlot[items.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new ShortcutSlot();
        }

        fillItemInfos(type, slots);
        return slots;
    }

    public static ShortcutSlot[] getDisplayItems(byte type) {
        ShortcutSlot[] result = null;
        int i = 0;
        ShortcutSlot temp = null;
        Item item = null;
        Vector tempVector = new Vector();
        // Types 0 and 4 read ownedItems directly: type 4 keeps every item with a positive count
        // and type 0 keeps only items of type 0. Types 2 and 3 use the filtered Vectors from
        // selectItems.
        if (type != 0 && type != 4) {
            final Vector items = (Vector) selectItems(type);
            if (items == null) {
                return null;
            }

            for (i = 0; i < items.size(); i++) {
                item = (Item) items.elementAt(i);
                if (item != null && item.count > 0) {
                    temp = new ShortcutSlot();
                    temp.primaryHolder.index = item.index;
                    // The slot id means different things: type 3 stores the inventory slot and
                    // type 2 stores the item code.
                    if (type == 3) {
                        temp.itemId = item.slot;
                    } else if (type == 2) {
                        temp.itemId = item.code;
                    }
                    temp.primaryHolder.kind = item.getKind();
                    // The count is shown only for stackable items holding more than one. The byte
                    // cast wraps counts above 127, so a count of 200 shows as -56.
                    if ((item.stackLimit > 1) && (item.count > 1)) {
                        temp.primaryHolder.phase = (byte) item.count;
                    }
                    temp.text = item.name;
                    if (type == 2) {
                        temp.kind = ItemInfoPanel.describeSimple(item);
                    } else if (type == 3) {
                        temp.kind = ItemInfoPanel.describeUsable(item);
                    }
                    temp.secondaryHolder.kind = GameResources.defaultItemIcon;
                    temp.secondaryHolder.index = Item.getImage(item.rarity);
                    tempVector.addElement(temp);
                }
            }
        } else {
            if (ownedItems == null) {
                return null;
            }

            for (i = 0; i < ownedItems.length; ++i) {
                item = ownedItems[i];
                if (item != null && item.count > 0 && (type == 4 || item.type == 0)) {
                    temp = new ShortcutSlot();
                    temp.itemId = item.slot;
                    temp.primaryHolder.index = item.index;
                    temp.primaryHolder.kind = item.getKind();
                    if ((item.stackLimit > 1) && (item.count > 1)) {
                        temp.primaryHolder.phase = (byte) item.count;
                    }
                    temp.secondaryHolder.kind = GameResources.defaultItemIcon;
                    temp.secondaryHolder.index = Item.getImage(item.rarity);
                    temp.text = item.name;
                    if ((item.type == 1) || (item.type == 2)) {
                        temp.kind = ItemInfoPanel.describeSimple(item);
                    } else {
                        temp.kind = ItemInfoPanel.describeNamed(item);
                    }
                    tempVector.addElement(temp);
                }
            }
        }
        // Empty and zero-count items are skipped, so the result is packed, and its indices do not
        // line up with inventory slots.
        result = new ShortcutSlot[tempVector.size()];
        for (int i1 = 0; i1 < result.length; ++i1) {
            result[i1] = (ShortcutSlot) tempVector.elementAt(i1);
        }
        return result;
    }

    public static ShortcutSlot[] getUsableItems() {
        int count = 0;
        // ownedItems must not be null. Matches are written to the front of rawSlots and then
        // copied to an array of exactly count entries.
        final ShortcutSlot[] rawSlots = new ShortcutSlot[ownedItems.length];

        for (int i = 0; i < ownedItems.length; i++) {
            final Item item = ownedItems[i];
            if ((item != null) && (item.count > 0) && (item.useCount > 0 && item.useCount != 0)) {
                final ShortcutSlot slot = new ShortcutSlot();
                slot.primaryHolder.index = item.index;
                slot.primaryHolder.kind = item.getKind();
                if ((item.stackLimit > 1) && (item.count > 1)) {
                    slot.primaryHolder.phase = (byte) item.count;
                }
                slot.text = item.name;
                slot.itemId = item.slot;
                // Every usable entry is tagged with the same kind value, 1.
                slot.kind = new Byte((byte) 1);
                rawSlots[count] = slot;
                count++;
            }
        }
        if (count == 0) {
            return new ShortcutSlot[0];
        }

        final ShortcutSlot[] packed = new ShortcutSlot[count];
        System.arraycopy(rawSlots, 0, packed, 0, packed.length);
        return packed;
    }

    /**
     * Returns an Item[] for types 0 and 1, a Vector for types 2 (equipment) and 3 (stackables)
     * built fresh on each call, and null for any other type.
     */
    private static Object selectItems(byte type) {
        Object result = null;
        switch (type) {
            case 0:
                // ownedItems 全部物品
                return ownedItems;
            case 1:
                // Item[] bagItems
                return bagItems;
            case 2:
                // Vector 可穿戴部位
                result = new Vector();
                if (ownedItems != null) {
                    for (int i = 0; i < ownedItems.length; i++) {
                        if (ownedItems[i] != null && ownedItems[i].isEquipment()) {
                            ((Vector) result).addElement(ownedItems[i]);
                        }
                    }
                }
                break;
            case 3:
                // 可叠加物品
                result = new Vector();
                if (ownedItems != null) {
                    for (int i = 0; i < ownedItems.length; i++) {
                        if (ownedItems[i] != null && ownedItems[i].isStackable()) {
                            ((Vector) result).addElement(ownedItems[i]);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Fills slots[i] from the i-th item of the selected array, so that array must be at least as
     * long as slots. Empty or zero-count positions get a blank ShortcutSlot rather than null, so
     * callers can index every position.
     */
    public static void fillItemInfos(byte type, ShortcutSlot[] slots) {
        if (slots == null) {
            return;
        }
        final Item[] items;
        if ((items = (Item[]) selectItems(type)) == null) {
            return;
        }

        Item item = null;
        ShortcutSlot temp = null;

        Marker holder = null;
        int length = slots.length;

        for (int i = 0; i < length; i++) {
            temp = new ShortcutSlot();
            holder = temp.primaryHolder;
            item = items[i];
            if (item == null || item.count <= 0) {
                temp = new ShortcutSlot();
                slots[i] = null;
                slots[i] = temp;
            } else {
                temp.text = item.name;
                holder.index = item.index;
                holder.kind = item.getKind();
                if ((item.count > 1) && (item.stackLimit > 1)) {
                    holder.phase = (byte) item.count;
                }
                temp.primaryHolder = holder;
                // Unlike getDisplayItems, the entry here carries the item's id, not its slot or
                // code.
                temp.itemId = item.id;
                temp.secondaryHolder.kind = GameResources.defaultItemIcon;
                temp.secondaryHolder.index = Item.getImage(item.rarity);
                slots[i] = temp;
            }
        }
    }

    /**
     * Joins the three values as hex, separated by colons; for example, (1, 255, 16) gives
     * "1:ff:10". A byte of -1 is widened to an int first, so it appears as ffffffff.
     */
    public static String makeKey(byte part1, int part2, int part3) {
        final StringBuffer sb = new StringBuffer();
        final String a = Integer.toHexString(part1);
        final String b = Integer.toHexString(part2);
        final String c = Integer.toHexString(part3);
        sb.append(a).append(":").append(b).append(":").append(c);
        return sb.toString();
    }

    public static void requestRollResult(byte type, int id, int code) {
        autoPopup = true;
        String key = makeKey(type, id, code);
        Object cached = itemsByKey.get(key);
        // On a cache miss, a type 90 request goes out and the method returns. The reply arrives as
        // message 91, which caches the item and, since autoPopup is now true, shows it.
        if (cached == null) {
            final PacketWriter writer = PacketWriter.obtain((short) 90);
            try {
                writer.writeByte(type);
                writer.writeInt(id);
                writer.writeInt(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
            NetworkClient.queuePacket(writer);
            return;
        }
        GameItemManager.currentItem = (Item) cached;
        showCurrentItem();
    }

    /**
     * Shows only type-0 items and equipment; for any other item, or when there is no current item,
     * nothing opens.
     */
    private static void showCurrentItem() {
        if (currentItem == null) {
            return;
        }
        if (currentItem.type == 0) {
            UiManager.openDescPopup(-1);
            return;
        }
        if (currentItem.isEquipment()) {
            UiManager.openDescPopup(-1);
        }
    }

    /**
     * A negative roll id shows an error popup and sends nothing. Otherwise the choice is sent and
     * the entry is removed locally straight away, without waiting for a result message.
     */
    public static void rollItem(int rollId, byte choice) {
        if (rollId < 0) {
            UiManager.openCallbackPopup("需求无效！", (short) -1, null, null, false);
            System.out.println(new StringBuffer().append("GameItemManager.roll() wrong rollId : ").append(rollId).toString());
            return;
        }
        final PacketWriter writer = PacketWriter.obtain((short) 131);
        writer.writeInt(rollId);
        writer.writeByte(choice);
        NetworkClient.queuePacket(writer);
        GameItemManager.removeRollEntry(rollId);
    }

    /**
     * Removes only the first entry with a matching id and then stops, so the enumeration is never
     * advanced after the Vector has changed.
     */
    private static void removeRollEntry(int rollId) {
        Enumeration e = rollEntries.elements();
        do {
            if (!e.hasMoreElements()) {
                break;
            }
            final RollEntry entry = (RollEntry) e.nextElement();
            if (entry == null) {
                continue;
            }
            if (entry.rollId == rollId) {
                rollEntries.removeElement(entry);
                break;
            }
        } while (true);
    }

    public static MenuItem[] buildRollDisplay() {
        // Walking backwards keeps the remaining indices valid while expired entries are removed;
        // each removed entry's timer handle is freed.
        for (int k = rollEntries.size() - 1; k >= 0; k--) {
            final RollEntry old = (RollEntry) rollEntries.elementAt(k);
            if (old.getSecondsLeft() < 0) {
                rollEntries.removeElementAt(k);
                IntSlotTable.freeSlot(old.timerHandle);
            }
        }
        if (rollEntries.size() == 0) {
            return null;
        }
        final Enumeration e = rollEntries.elements();
        int i = 0;
        MenuItem item = null;
        final StringBuffer sb = new StringBuffer();
        RollEntry entry = null;
        final MenuItem[] menuItems = new MenuItem[rollEntries.size()];
        // Expired entries are removed before enumeration, so every remaining entry fills one
        // slot of menuItems.
        while (e.hasMoreElements()) {
            entry = (RollEntry) e.nextElement();
            item = new MenuItem();
            item.initCells(3);
            item.id = entry.rollId;
            sb.setLength(0);
            // The first cell is icon markup built from posX+10 and slot+10; for example, posX 3
            // and slot 2 give "/Z1312z/".
            sb.append("/Z").append(entry.posX + 10);
            sb.append(entry.slot + 10).append("z/");
            item.setCell(0, sb.toString());
            sb.setLength(0);
            // The label is wrapped in colour markup that uses the category colour written as six
            // hex digits.
            sb.append("/Y0x").append(TextList.formatHex(Item.colorOf(entry.category), 6));
            sb.append(entry.label).append("y/");
            item.setCell(1, sb.toString());
            sb.setLength(0);
            // The third cell shows the remaining time in whole seconds followed by "s".
            sb.append(entry.getSecondsLeft()).append("s");
            item.setCell(2, sb.toString());
            menuItems[i] = item;
            i++;
        }
        return menuItems;
    }

    /**
     * Finds the first entry with this roll id and asks for its item through requestRollResult; an
     * unknown id does nothing.
     */
    public static void selectRoll(int rollId) {
        RollEntry e = null;
        Enumeration e2 = rollEntries.elements();

        do {
            if (!e2.hasMoreElements()) {
                e = null;
                break;
            }
            e = (RollEntry) e2.nextElement();
            if (e.rollId != rollId) {
                continue;
            }
            break;
        } while (true);
        if (e == null) {
            return;
        }
        GameItemManager.requestRollResult(e.rollType, e.param1, e.param2);
    }

    /**
     * Only code -320 is acted on; it opens a short popup about bag space.
     */
    public final void onEvent(int i, Object object) {
        switch (i) {
            case -320:
                UiManager.openSimplePopup("包格不足");
                break;
            default:
                break;
        }
    }

    /**
     * After the bounds check, BuffManager is told about the item in that slot (which may be null)
     * before the type 93 request is queued; ownedItems itself is not changed here.
     */
    public static void discardItem(byte slot) {
        if ((slot < 0) || (slot >= ownedItems.length)) {
            return;
        }
        final Item item = ownedItems[slot];
        BuffManager.onItemUsed(item);
        final PacketWriter packet = PacketWriter.obtain((short) 93);
        packet.writeByte(slot);
        NetworkClient.queuePacket(packet);
    }

    /**
     * Sends the slot with request type 98 without checking it against ownedItems.
     */
    public static void lockItem(byte slot) {
        final PacketWriter packet = PacketWriter.obtain((short) 98);
        packet.writeByte(slot);
        NetworkClient.queuePacket(packet);
    }

    /**
     * Adds up the counts of every stack with this type and id; for example, stacks of 5 and 3 give
     * 8. ownedItems must not be null.
     */
    public static int countItems(byte type, int id) {
        int total = 0;
        for (int i = 0, len = ownedItems.length; i < len; i++) {
            final Item item = ownedItems[i];
            if ((item == null)) {
            } else if (item.type == type) {
                if (item.id == id) {
                    total += item.count;
                }
            }
        }
        return total;
    }

    /**
     * Returns the matching item in the lowest slot, or null if no slot matches.
     */
    public static Item findItem(byte type, int id) {
        Item item = null;
        for (int i = 0, len = ownedItems.length; (i < len); i++) {
            if ((ownedItems[i] == null) || (ownedItems[i].type != type)) {
                continue;
            }
            if (ownedItems[i].id != id) {
                continue;
            }
            item = ownedItems[i];
            break;
        }
        return item;
    }

    /**
     * A slot counts only if it is non-null with a positive count; a null ownedItems gives 0.
     */
    public static byte countOccupiedSlots() {
        byte count = 0;
        if (ownedItems != null) {
            for (int i = 0, size = ownedItems.length; i < size; i++) {
                if ((ownedItems[i] != null) && (ownedItems[i].count > 0)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True when ownedItems holds at least one equipment item with a positive count.
     */
    public static boolean hasRollableItems() {
        final ShortcutSlot[] items = getDisplayItems((byte) 2);
        if ((items != null) && (items.length > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the value from the item's attribute map to the two totals from its EquipDetail. For
     * example, a map value of 12 plus detail values of 3 and 5 gives 20. A null item or a negative
     * code gives 0.
     */
    public static int getBonus(Item item, short attrId) {
        if ((item == null) || (item.code < 0)) {
            return 0;
        }
        int total = 0;
        final String key = makeKey(item.type, item.id, item.code);
        Object attrTable = itemAttributes.get(key);
        if (attrTable != null) {
            Object value = ((Hashtable) attrTable).get(new Integer(attrId));
            if (value != null) {
                total += ((Integer) value).intValue();
            }
        }

        EquipDetail detail = (EquipDetail) itemSets.get(new Integer(item.code));
        if (detail != null) {
            total += detail.getValueById(attrId);
            total += detail.sumCountById(attrId);
        }
        return total;
    }

    public static boolean hasWeaponEquipped(Player player) {
        // True only when slot 7 is occupied and stunTimer is positive; a null slots array gives
        // false.
        boolean result = player.slots != null && player.slots[7] != null;
        result = result && player.stunTimer > 0;
        return result;
    }

}
