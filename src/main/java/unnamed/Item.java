package unnamed;

/**
 * The constructor uses -1 as the unset value for several byte and short fields. maxStack starts at
 * 1.
 */
public final class Item {

    public int templateId;
    public String displayName;
    public int count;
    public byte itemType;
    public byte equipSlot;
    public int price;
    public byte subType;
    public short iconId;
    public int level;
    public int durability;
    public ResponseDetail extraEffect;
    public byte nameColorIndex;
    public byte usageType;
    public byte tier;
    public byte equipType;
    public boolean bound;
    public boolean tradable;
    public short sellValue;
    public byte socketCount;
    public byte rarity;
    public byte enchantLevel;
    public short attackBonus;
    public short defenseBonus;
    public short hpBonus;
    public short mpBonus;
    public byte gradeLevel;
    public boolean expired;
    public boolean locked;
    public boolean identified;
    public String description;
    public short maxDurability;
    public byte sortOrder;
    public short strengthBonus;
    public short agilityBonus;
    public short intelligenceBonus;
    public byte maxStack;
    public byte ownerIndex;
    public Item(){
        description="";
        subType=-1;
        nameColorIndex=-1;
        usageType=-1;
        displayName="";
        equipType=-1;
        socketCount=-1;
        rarity = -1;
        enchantLevel = -1;
        gradeLevel = -1;
        intelligenceBonus = -1;
        maxStack = 1;
        ownerIndex = -1;
    }
    /**
     * A usage type of 5 overrides the type-based slot, and the item then gets
     * Resources.emptySlotValue.
     */
    public final byte resolveEquipSlot() {
        byte slot = -1;
        if (isSpecialUsage()) {
            slot = GameResources.emptySlotValue;
        } else {
            slot = slotForType(itemType);
        }
        return slot;
    }

    /**
     * Item types 0, 1 and 2 map to weapon, armor and accessory slots. Any other type returns -1.
     */
    public static byte slotForType(byte type) {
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
    public static int colorForQuality(byte quality) {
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
     * Returns the string form of the colors in colorForQuality. An unknown quality falls back to
     * "0xffffff".
     */
    public static String colorHexForQuality(byte quality) {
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

    public final boolean isEquipable() {
        return itemType == 2 || itemType == 1;
    }

    public final boolean isSpecialUsage() {
        return usageType == 5;
    }

    /**
     * An itemType of 1 always gives position 7. Otherwise equipType 0–10 maps onto positions 0–6
     * and 8–11. An unmatched equipType is logged and returns 0, the same as equipType 3.
     */
    public final byte getEquipPos() {
        byte p = 0;
        if (itemType == 1) {
            p = 7;
        } else {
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
     * Types 1–4 map to positions 8–11, which getEquipPos gives to equipTypes 0, 4, 5 and 9. Any
     * other type returns -1.
     */
    public static byte gemSlotForType(byte t) {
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

    public final boolean isHighLevelEquip() {
        return itemType == 2 && equipType > 10;
    }

    /**
     * extraEffect, strengthBonus, intelligenceBonus, maxStack and ownerIndex are not copied, so
     * the copy keeps constructor defaults for them.
     */
    public final Item copy() {
        Item item = new Item();

        item.equipType = equipType;
        item.level = level;
        item.durability = durability;
        item.socketCount = socketCount;
        item.identified = identified;
        item.bound = bound;
        item.locked = locked;
        item.rarity = rarity;
        item.count = count;
        item.description = description;
        item.agilityBonus = agilityBonus;
        item.subType = subType;
        item.sortOrder = sortOrder;
        item.price = price;
        item.expired = expired;
        item.nameColorIndex = nameColorIndex;
        item.maxDurability = maxDurability;
        item.usageType = usageType;
        item.tier = tier;
        item.mpBonus = mpBonus;
        item.hpBonus = hpBonus;
        item.iconId = iconId;
        item.displayName = displayName;
        item.gradeLevel = gradeLevel;
        item.attackBonus = attackBonus;
        item.defenseBonus = defenseBonus;
        item.equipSlot = equipSlot;
        item.sellValue = sellValue;
        item.templateId = templateId;
        item.itemType = itemType;
        item.enchantLevel = enchantLevel;
        return item;
    }
}
