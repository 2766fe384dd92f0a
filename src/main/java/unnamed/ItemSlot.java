/*
 * Display slot filled according to kind: 0 reads a Skill, 1 reads an Item, 2 reads an ItemData.
 * Numeric fields start at -1 to mean unset. refresh re-reads live data and sets itemId to -1 when
 * a skill or ItemData can no longer be found. The bar fields hold a cooldown length that fillWidth
 * scales to a pixel width.
 */
package unnamed;

/**
 * Slot entry holding a skill, item or horse for display.
 */
public final class ItemSlot {
   public byte kind;
   public int itemId;
   public int quantity;
   public byte quality;
   public byte stackCount;
   public byte category;
   public String itemName;
   public byte subtype;
    public short barValue;
    public short barMax;
   public static int barScale;

   /**
    * Proportional fill. Example: barValue 50, barMax 100, barScale 40 gives 20 pixels. barMax must
    * be nonzero.
    */
   public final int fillWidth() {
      return barValue * barScale / barMax;
   }

   public ItemSlot(byte kind) {
      this.kind = -1;
      quantity = -1;
      quality = -1;
      stackCount = -1;
      category = -1;
      subtype = -1;
      this.kind = kind;
   }

   public ItemSlot(byte kind, Object sourceData) {
      this.kind = -1;
      quantity = -1;
      quality = -1;
      stackCount = -1;
      category = -1;
      subtype = -1;
      this.kind = kind;
      switch(kind) {
      case 0:
         // Kind 0 returns early; kind 1 breaks. Both end the constructor, so the effect is the
         // same.
         loadFromRecord(sourceData);
         return;
      case 1:
         loadFromItem(sourceData);
         break;
      case 2:
         ItemData horse = (ItemData)sourceData;
         itemId = horse.quality;
         itemName = horse.title;
         quantity = horse.category;
         quality = Item.iconTypeOf((byte)0);
         stackCount = horse.slotType;
      }

   }

   final void loadFromItem(Object sourceData) {
      Item item = (Item)sourceData;
      // An item with count 0 or less leaves every field at its -1 default.
      if (item.count > 0) {
         itemId = item.id;
         itemName = item.name;
         quantity = item.index;
         quality = item.getKind();
         int owned = GameItemManager.countItems(item.type, item.id);
         // Capped at 99 before the byte cast, so the stack count stays within two digits.
         if (owned > 99) {
            owned = 99;
         }

         stackCount = (byte)owned;
         category = item.type;
         subtype = item.subType;
         computeBar(item);
      }
   }

   public final void computeBar(Item item) {
      // Item cooldown is multiplied by 1000, then divided by 80. Example: cooldown 2 gives 25.
      barMax = (short)(item.cooldown * 1000 / 80);
   }

   public final void syncBar() {
      // Fills the bar to its full length.
      barValue = barMax;
   }

   public final void loadFromRecord(Object sourceData) {
      Skill skill = (Skill)sourceData;
      itemId = skill.skillId;
      itemName = skill.name;
      quantity = skill.parentId;
      quality = GameResources.defaultQuality;
      stackCount = (byte)skill.level;
      // Skill cooldown is divided by 80 with no 1000 factor. Example: 4000 gives 50.
      barMax = (short)(skill.cooldown / 80);
   }

   /**
    * Re-syncs the count from current game data according to kind. Setting itemId to -1 marks the
    * slot as empty when its skill or ItemData has gone.
    */
   public final void refresh() {
      Skill skill;
      if (kind == 0) {
         if ((skill = SkillManager.findLearnedSkill(itemId)) == null) {
            itemId = -1;
            return;
         }

         stackCount = (byte)skill.level;
      } else if (kind == 1) {
         int count = GameItemManager.countItems(category, itemId);
         if (count > 99) {
            count = 99;
         }

         stackCount = (byte)count;
         Item item;
         if ((item = GameItemManager.findItem(category, itemId)) != null) {
            subtype = item.subType;
         }
      } else if (kind == 2) {
         ItemData horse = HorseManager.findHorse(itemId);
         if (horse == null) {
            itemId = -1;
            return;
         }

         stackCount = horse.slotType;
      }
   }

   static {
      switch(GameConfig.platform) {
      case 10:
         barScale = 40;
      default:
      }
   }
}
