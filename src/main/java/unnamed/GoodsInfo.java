/*
 * Describes one goods entry: display text, price and stack data, attribute entries, and item
 * lists. applyAttributeUpdate changes the value of every matching attribute entry and may post a
 * chat bubble. compareTo orders entries by quality, then by tier, then by sortOrder.
 */
package unnamed;

public final class GoodsInfo
{
  public int id;
  public String name;
  public String iconPath;
  public String description;
  public String effectText;
  public String hintText;
  public int level;
  public int price;
  public int stackCount;
  public int cooldown;
  public byte quality = -126;
  public PhraseItem[] attributes;
  public SlotState[] requiredItems;
  public SlotState[] materialItems;
  /**
   * Shared zero-length array, so item-list fields can point at it when they hold no items.
   */
  public static final SlotState[] EMPTY_ITEMS = new SlotState[0];
  public TextEntry[] effects;
  public short sortOrder = 1;
  public byte tier = 0;
  public boolean locked = false;
  public boolean tradable = true;

  /**
   * Updates every non-null attribute entry whose kind and level both match, not just the first.
   * Entries with a null or empty tag, or an hp of zero or less after the update, get no bubble.
   */
  public final void applyAttributeUpdate(byte kind, int level, byte value)
  {
    if (this.attributes != null)
      for (int i = 0; i < this.attributes.length; i++)
      {
        PhraseItem localBonus;
        if (((localBonus = this.attributes[i]) == null) || (localBonus.kind != kind) || (localBonus.level != level))
          continue;
        // -123 restores the full value
        if (value == -123){
            localBonus.hp = localBonus.maxHp;
        }else{
          localBonus.hp = value;
        }
        if ((localBonus.tag == null) || (localBonus.tag.equals("")) || (localBonus.hp <= 0))
          continue;
        // The two numbers after /Z are appended back to back, so a padWidth of 20 writes /Z3014z/.
        ChatPanel.addBubble(new StringBuffer().append(localBonus.tag).append("/L").append(localBonus.hp).append("l/").append(" /Z"
        ).append(GameResources.padWidth + 10).append(14).append("z/").append("/L").append(localBonus.maxHp).append("l/").toString(), (byte)0);
      }
  }

  /**
   * Sorts by quality ascending, then by tier descending, then by sortOrder ascending. For example,
   * with equal quality, this tier 2 against other tier 1 returns -1, so the higher tier comes
   * first.
   */
  public final int compareTo(GoodsInfo other)
  {
    if (this.quality == other.quality){
        return (other.tier == this.tier) ? this.sortOrder - other.sortOrder : other.tier - this.tier;
    }else{
        return this.quality - other.quality;
    }

  }
}
