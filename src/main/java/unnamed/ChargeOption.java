/*
 * Data holder of public parallel arrays for one category, whose value stays -1 until assigned.
 */
package unnamed;

//充值菜单：一个充值分类的各行（名称、子菜单、动作、面值、支付类型）
public final class ChargeOption {
    public byte category = -1;
    public int[] prices;
    public String[] descriptions;
    public byte quality;
    public byte[] counts;
    public byte[] iconIds;
    public String[] names;

    public ChargeOption() {
    }
}
