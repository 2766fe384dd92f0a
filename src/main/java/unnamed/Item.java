/*
 * Holds one item's attributes in public fields and supplies static lookups that turn type, equip
 * and quality codes into icon slots, colors, titles, image ids and equip positions. getKind
 * combines isStackable with iconTypeOf, and copy duplicates most fields into a new Item.
 */
package unnamed;

/**
 * The constructor uses -1 as the unset value for several byte and short fields. stackLimit starts at
 * 1.
 */
public final class Item {

    public int id;
    public String name;
    public int count;
    public byte type;
    public byte equipSlot;
    public int code;
    public byte subType;
    public short itemCode;
    public int extraId;
    public int armor;
    public ResponseDetail detail;
    public byte index;
    public byte usageType;
    public byte tier;
    public byte equipType;
    public boolean bound;
    public boolean tradable;
    public short value;
    public byte useCount;
    public byte rarity;
    public byte profession;
    public short minDamage;
    public short maxDamage;
    public short minMagic;
    public short maxMagic;
    public byte requiredLevel;
    public boolean randomAttrs;
    public boolean starRated;
    public boolean qualityRated;
    public String description;
    public short maxDurability;
    public byte attr;
    public short cooldown;
    public short durability;
    public short setId;
    public byte stackLimit;
    public byte slot;
    public Item(){
        description="";
        subType=-1;
        index=-1;
        usageType=-1;
        name="";
        equipType=-1;
        useCount=-1;
        rarity = -1;
        profession = -1;
        requiredLevel = -1;
        setId = -1;
        stackLimit = 1;
        slot = -1;
    }
    /**
     * Stackable items (usageType 5) take GameResources.emptySlotValue whatever their type; others
     * go through iconTypeOf. A new Item, with type 0 and usageType -1, therefore gets
     * weaponEquipSlot.
     */
    public final byte getKind() {
        byte slot = -1;
        if (isStackable()) {
            slot = GameResources.emptySlotValue;
        } else {
            slot = iconTypeOf(type);
        }
        return slot;
    }

    /**
     * Types 0, 1 and 2 map to GameResources' weapon, armor and accessory slot values; any other
     * type returns -1.
     */
    public static byte iconTypeOf(byte type) {
        byte slot = -1;
        switch (type) {
            case 0: {
                slot = GameResources.weaponEquipSlot;
                break;
            }
            case 1: {
                slot = GameResources.armorEquipSlot;
                break;
            }
            case 2: {
                slot = GameResources.accessoryEquipSlot;
                break;
            }
        }
        return slot;
    }

    /**
     * 
     * @param quality
     *            1:绿2蓝3紫4金
     */
    public static int colorOf(byte quality) {
        // Qualities outside 0–4 return 0 here, whereas colorHexForQuality falls back to a
        // different value for them.
        int color = 0;
        switch (quality) {
            default:
                break;
            case 0:
                color = 16711678;
                break;
            case 1:
                color = 8322816;
                break;
            case 2:
                color = 54015;
                break;
            case 3:
                color = 15728895;
                break;
            case 4:
                color = 16764672;
                break;
        }
        return color;
    }

    /**
     * Returns the string form of the colors in colorOf. An unknown quality falls back to
     * "0xffffff".
     */
    public static String colorHexForQuality(byte quality) {
        // Each string is the matching colorOf value written in base 16: quality 2 gives 54015
        // there and "0x00d2ff" here.
        switch (quality) {
            default:
                break;
            case 0:
                return "0xfefffe";
            case 1:
                return "0x7eff00";
            case 2:
                return "0x00d2ff";
            case 3:
                return "0xf000ff";
            case 4:
                return "0xffcf00";
        }
        return "0xffffff";
    }

    /**
     * Title of an equipment panel by quality, the colours of colorOf (1:绿2蓝3紫4金); other
     * qualities give the plain title.
     */
    public static String categoryName(byte quality) {
        switch (quality) {
            case 1:
                return "绿色装备";
            case 2:
                return "蓝色装备";
            case 3:
                return "紫色装备";
            case 4:
                return "金色装备";
        }
        return "装备";
    }

    /**
     * True only for types 1 and 2; type 0, which iconTypeOf maps to the weapon slot, is not
     * counted.
     */
    public final boolean isEquipment() {
        return type == 2 || type == 1;
    }

    /**
     * The constructor's -1 makes a new Item non-stackable until usageType is set to 5.
     */
    public final boolean isStackable() {
        return usageType == 5;
    }

    /**
     * A type of 1 always gives position 7. Otherwise equipType 0–10 maps onto positions 0–6
     * and 8–11. An unmatched equipType is logged and returns 0, the same as equipType 3.
     */
    public final byte getEquipPos() {
        byte p = 0;
        if (type == 1) {
            p = 7;
        } else {
            // For example, type 2 with equipType 10 gives position 2, and equipType 0 gives 8.
            switch (equipType) {
                case 3:
                    p = 0;
                    break;
                case 7:
                    p = 6;
                    break;
                case 6:
                    p = 5;
                    break;
                case 8:
                    p = 4;
                    break;
                case 1:
                    p = 1;
                    break;
                case 10:
                    p = 2;
                    break;
                case 2:
                    p = 3;
                    break;
                case 0:
                    p = 8;
                    break;
                case 4:
                    p = 9;
                    break;
                case 5:
                    p = 10;
                    break;
                case 9:
                    p = 11;
                    break;

                default:
                    System
                            .out
                            .println(("GameItem.getEquipPos() type miss match "
                                    + equipType));
                    break;
            }
        }
        return p;
    }

    /**
     * Codes 1–4 map to 8–11 in order, so 3 gives 10; 0 and every other code give -1.
     */
    public static byte getImage(byte t) {
        switch (t) {
            case 1:
                return 8;
            case 2:
                return 9;
            case 3:
                return 10;
            case 4:

                return 11;
        }
        return -1;
    }

    /**
     * getEquipPos has no case for an equipType above 10, so it logs such items and places them at
     * position 0.
     */
    public final boolean isSpecial() {
        return type == 2 && equipType > 10;
    }

    /**
     * detail, cooldown, setId, stackLimit and slot are not copied, so
     * the copy keeps constructor defaults for them.
     */
    public final Item copy() {
        // name and description are copied as references, which is enough because Java strings
        // cannot be changed.
        Item item = new Item();

        item.equipType = equipType;
        item.extraId = extraId;
        item.armor = armor;
        item.useCount = useCount;
        item.qualityRated = qualityRated;
        item.bound = bound;
        item.tradable = tradable;
        item.starRated = starRated;
        item.rarity = rarity;
        item.count = count;
        item.description = description;
        item.durability = durability;
        item.subType = subType;
        item.attr = attr;
        item.code = code;
        item.randomAttrs = randomAttrs;
        item.index = index;
        item.maxDurability = maxDurability;
        item.usageType = usageType;
        item.tier = tier;
        item.maxMagic = maxMagic;
        item.minMagic = minMagic;
        item.itemCode = itemCode;
        item.name = name;
        item.requiredLevel = requiredLevel;
        item.minDamage = minDamage;
        item.maxDamage = maxDamage;
        item.equipSlot = equipSlot;
        item.value = value;
        item.id = id;
        item.type = type;
        item.profession = profession;
        return item;
    }
}
