/*
 * Holds the contents of one item or reward and renders it as multi-line text, with the name first.
 */
package unnamed;

public final class ItemInfo {
    public String name = "";
    public byte level = -1;
    public byte quality;
    public byte slotIndex = -1;
    public byte type;
    public int money;
    public short yuanbao;
    public short reputation;
    public short inspiration;
    public int itemId;
    public String itemName;
    public byte count;

    public ItemInfo() {
        // -1 marks quality and type as unset, as the field initializers do for level and
        // slotIndex.
        this.quality = -1;
        this.type = -1;
    }

    public final String toString() {
        String info = this.name;
        // Each amount is listed only when positive, and the item line only when itemName is set;
        // with nothing set the result is just name.
        if (this.money > 0) {
            info = info + "\n金钱：" + this.money;
        }

        if (this.yuanbao > 0) {
            info = info + "\n元宝：" + this.yuanbao;
        }

        if (this.reputation > 0) {
            info = info + "\n声望：" + this.reputation;
        }

        if (this.inspiration > 0) {
            info = info + "\n灵誉：" + this.inspiration;
        }

        if (this.itemName != null) {
            info = info + "\n物品：" + this.itemName + " X " + this.count;
        }

        return info;
    }
}
