/*
 * Holds a character's level, experience, twelve equipment slots and faction and profession bytes,
 * and looks up a profession name in NAMES, using type as the row (0 or 1) and professionIndex as
 * the column (0–3).
 */
package unnamed;

public final class EquipB {
  public int level;
  public String title = "";
  public int exp;
  public Item[] equips = new Item[12];
  public byte factionIndex;
  public byte type;
  public byte professionIndex;
  public String displayName;
  public static String[][] NAMES = {{"蛮巫", "巫法", "灵巫", "巫医"}, {"\u5996\u715e", "妖法", "\u5996\u566c", "妖祝"}};

  public final String getProfessionName() {
    return NAMES[type][professionIndex];
  }

  public final String getDisplayName() {
    return displayName;
  }

  /**
   * Maps profession codes 0–3 to 0, 3, 6 and 5, and any other code to -1.
   */
  public static byte mapProfession(byte profession) {
    switch (profession) {
      case 0:
        return 0;
      case 1:
        return 3;
      case 2:
        return 6;
      case 3:
        return 5;
      default:
        return -1;
    }
  }
}
