package unnamed;

//物品模板类
public final class ItemTemplate {
    /**
     * -1 until a category is assigned.
     */
    public byte category = -1;
    public int[] prices;
    public String[] descriptions;
    public byte quality;
    public byte[] counts;
    public byte[] iconIds;
    public String[] names;

    public ItemTemplate() {
    }
}
