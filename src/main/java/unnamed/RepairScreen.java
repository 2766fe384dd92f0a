/*
 * Offers three repair choices and sends the chosen one as a request. onEnter pushes a menu of ids
 * 1850, 1860 and 1870, passing this screen, and pauses the game, which onExit resumes. onKey maps
 * an id to target 0, 1 or 2. repairItems then either queues packet 104 carrying that target, or
 * shows a popup and sets state to 1, which makes onUpdate hide the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RepairScreen extends UiScreen {
   /**
    * Set to 1 when nothing can be repaired.
    */
   private byte state;
   private static byte TARGET_WORN = 0;
   private static byte TARGET_BAG = 1;
   private static byte TARGET_ALL = 2;

   public final void onEnter() {
      int[] ids = new int[]{1850, 1860, 1870};
      String[] labels = new String[]{"身上装备修理", "背包装备修理", "全部装备修理"};
      UiManager.pushWindow(new Menu2(ids, labels, this, true));
      GameState.instance.pause();
   }

   public final void onUpdate() {
      if(this.state == 1) {
         this.hide();
      }

   }

   public final void paintScreen(Graphics graphics) {
   }

   public final void onExit() {
      GameState.instance.resume();
   }

   /**
    * Key 0 and the three ids end by hiding the screen; any other key leaves it open.
    */
   public final void onKey(int key) {
      switch(key) {
      case 0:
         break;
      case 1850:
         this.repairItems((byte)0);
         break;
      case 1860:
         this.repairItems(TARGET_BAG);
         break;
      case 1870:
         this.repairItems(TARGET_ALL);
         break;
      default:
         return;
      }

      this.hide();
   }

   private void repairItems(byte target) {
      boolean hasEquipment = false;
      if(target == 0) {
         hasEquipment = hasWornEquipment();
         if(!hasEquipment) {
            UiManager.createPopup("您身上并没有装备，您要我怎么为您修理呀！", 3000);
         }
      } else if(target == TARGET_BAG) {
         hasEquipment = hasEquippedInBag();
         if(!hasEquipment) {
            UiManager.createPopup("您背包中没有装备，您要我修理什么呀！", 3000);
         }
      } else if(target == TARGET_ALL) {
         // The all case sends a request if either check finds something.
         hasEquipment = hasWornEquipment() || hasEquippedInBag();
         if(!hasEquipment) {
            UiManager.createPopup("您没有装备，不需要我为您修理。", 3000);
         }
      }

      if(!hasEquipment) {
         this.state = 1;
      } else {
         PacketWriter packet;
         (packet = PacketWriter.obtain((short)104)).writeByte((int)target);
         NetworkClient.queuePacket(packet);
      }
   }

   /**
    * True on the first ownedItems entry with a positive count that isEquipment accepts; false for
    * a null or empty array.
    */
   private static boolean hasEquippedInBag() {
      if(GameItemManager.ownedItems != null) {
         if(GameItemManager.ownedItems.length == 0) {
            return false;
         } else {
            for(int i = 0; i < GameItemManager.ownedItems.length; ++i) {
               Item item;
               if((item = GameItemManager.ownedItems[i]) != null && item.count > 0 && item.isEquipment()) {
                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Reads bagItems and, unlike hasEquippedInBag, accepts any entry with a positive count without
    * an equipment test.
    */
   private static boolean hasWornEquipment() {
      if(GameItemManager.bagItems != null) {
         if(GameItemManager.bagItems.length == 0) {
            return false;
         } else {
            for(int i = 0; i < GameItemManager.bagItems.length; ++i) {
               Item item;
               if((item = GameItemManager.bagItems[i]) != null && item.count > 0) {
                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }
}
